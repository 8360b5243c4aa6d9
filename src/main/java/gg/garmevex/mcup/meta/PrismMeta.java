/*
 * Resolves component metadata from the Prism Launcher meta service. An extra server can be tried
 * before the default. getComponents fetches one component's JSON, then fetches every requirement
 * recursively in parallel and flattens them into one list.
 */
package gg.garmevex.mcup.meta;

import com.github.mizosoft.methanol.Methanol;

import gg.garmevex.mcup.model.PrismMetaInfo;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import mjson.Json;

public class PrismMeta extends AbstractMeta {
    private static final String[] DEFAULT_META_SERVERS = {
            "https://meta.prismlauncher.org/v1/",
    };

    public PrismMeta(Executor executor) {
        this(DEFAULT_META_SERVERS, executor);
    }

    public PrismMeta() {
        this(DEFAULT_META_SERVERS);
    }

    /**
     * The extra server goes first, so it is tried before the default and the default serves only
     * as a fallback.
     */
    public PrismMeta(String extraMetaServer) {
        this(makeMethanol().build(), prepend(extraMetaServer, DEFAULT_META_SERVERS));
    }

    public PrismMeta(String extraMetaServer, Executor executor) {
        this(prepend(extraMetaServer, DEFAULT_META_SERVERS), executor);
    }

    public PrismMeta(String[] metaServers) {
        this(makeMethanol().build(), metaServers);
    }

    public PrismMeta(String[] metaServers, Executor executor) {
        this(makeMethanol().executor(executor).build(), metaServers, executor);
    }

    public PrismMeta(Methanol methanol, String[] metaServers) {
        this(methanol, metaServers, ForkJoinPool.commonPool());
    }

    public PrismMeta(HttpClient httpClient, String[] metaServers, Executor executor) {
        super(httpClient, metaServers, executor);
    }

    /**
     * Builds a new array with the item in front, so ("x", ["a"]) gives ["x", "a"]. The input array
     * is not modified.
     */
    private static String[] prepend(String item, String[] array) {
        var result = new String[array.length + 1];
        System.arraycopy(array, 0, result, 1, array.length);
        result[0] = item;
        return result;
    }

    /**
     * The requested component comes first, followed by each requirement's subtree in the order the
     * requirements are listed. A requirement's version is its own if present, otherwise
     * defaultVersions' entry for its uid, otherwise empty. A requirement shared by several
     * components is fetched and listed once per occurrence.
     */
    public CompletableFuture<List<PrismMetaInfo.Component>> getComponents(String uid, Optional<String> version, Map<String, String> defaultVersions) {
        // The uid is appended directly to the base, so each component lives at <base><uid>.
        return getWithFallbacks(base -> base + uid)
                .thenApply(Json::read)
                .thenApply(j -> PrismMetaInfo.Component.parseJson(j, version))
                .thenCompose(c -> {
                    List<PrismMetaInfo.Component> results = new ArrayList<>();
                    results.add(c);
                    List<CompletableFuture<List<PrismMetaInfo.Component>>> reqs = c.requirements()
                            .stream()
                            .map(req -> this.getComponents(
                                    req.uid(),
                                    req.version().or(() -> Optional.ofNullable(defaultVersions.get(req.uid()))),
                                    defaultVersions
                            )).toList();
                    // Waits for every requirement subtree. Any failing one fails the whole result.
                    // After allOf completes normally, resultNow cannot throw.
                    return CompletableFuture.allOf(reqs.toArray(new CompletableFuture[0])).thenApply(v -> {
                        results.addAll(
                                reqs.stream()
                                        .map(CompletableFuture::resultNow)
                                        .flatMap(Collection::stream)
                                        .toList()
                        );
                        return results;
                    });
                });
    }
}
