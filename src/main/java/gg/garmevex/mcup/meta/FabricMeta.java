/*
 * Fetches Fabric loader launch profiles from Fabric's meta servers, trying three mirrors in the
 * listed order. Every constructor chains down to the three-argument one. The forms without an
 * executor use the common fork-join pool for callbacks.
 */
package gg.garmevex.mcup.meta;

import com.github.mizosoft.methanol.Methanol;

import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import mjson.Json;

public class FabricMeta extends AbstractMeta {
    private static final String[] DEFAULT_META_SERVERS = {
            "https://meta.fabricmc.net/",
            "https://meta2.fabricmc.net/",
            "https://meta3.fabricmc.net/",
    };

    public FabricMeta(Executor executor) {
        this(DEFAULT_META_SERVERS, executor);
    }

    public FabricMeta() {
        this(DEFAULT_META_SERVERS);
    }

    public FabricMeta(String[] metaServers) {
        this(makeMethanol().build(), metaServers);
    }

    public FabricMeta(String[] metaServers, Executor executor) {
        this(makeMethanol().executor(executor).build(), metaServers, executor);
    }

    public FabricMeta(Methanol methanol, String[] metaServers) {
        this(methanol, metaServers, ForkJoinPool.commonPool());
    }

    public FabricMeta(HttpClient httpClient, String[] metaServers, Executor executor) {
        super(httpClient, metaServers, executor);
    }

    /**
     * For example, "1.20.1" and "0.15.0" request base +
     * "v2/versions/loader/1.20.1/0.15.0/profile/json" and parse the body into Json. A parse error
     * fails the returned future.
     */
    public CompletableFuture<Json> getProfile(String mcVersion, String loaderVersion) {
        return getWithFallbacks(
            base -> base + ("v2/versions/loader/%s/%s/profile/json".formatted(mcVersion, loaderVersion))
        ).thenApply(Json::read);
    }
}
