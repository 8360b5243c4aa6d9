/*
 * Base for HTTP metadata clients that holds a client, an ordered list of base URLs and an
 * executor. It fetches a resource by trying each base URL in turn until one answers with status
 * 200. Subclasses supply a function that appends a resource path to a base URL. getWithFallbacks
 * chains one future per server, so each request is sent only after every earlier one failed.
 */
package gg.garmevex.mcup.meta;

import com.github.mizosoft.methanol.Methanol;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMeta {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractMeta.class);

    protected final HttpClient httpClient;
    protected final String[] metaServers;
    protected final Executor executor;


    public AbstractMeta(HttpClient httpClient, String[] metaServers, Executor executor) {
        this.httpClient = httpClient;
        // Each base URL is normalised to end in "/", so "meta" becomes "meta/" and "meta/" stays
        // the same. This lets url makers append relative paths directly.
        this.metaServers = new String[metaServers.length];
        this.executor = executor;
        for (int i = 0; i < metaServers.length; i++) {
            var metaServer = metaServers[i];
            if (metaServer.endsWith("/")) {
                this.metaServers[i] = metaServer;
            } else {
                this.metaServers[i] = metaServer + "/";
            }
        }
    }



    /**
     * This is the builder the subclass constructors share. It follows every redirect and asks for
     * JSON by default.
     */
    protected static Methanol.Builder makeMethanol() {
        return Methanol.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .userAgent("Garmevex MCUp (https://updater.example)")
                .defaultHeader("Accept", "application/json");
    }

    protected CompletableFuture<String> getWithFallbacks(UnaryOperator<String> urlMaker) {
        return getWithFallbacks(urlMaker, HttpResponse.BodyHandlers.ofString());
    }
    protected CompletableFuture<byte[]> getBytesWithFallbacks(UnaryOperator<String> urlMaker) {
        return getWithFallbacks(urlMaker, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Returns the body from the first server that answers with 200. If none does, it returns the
     * last server's failure.
     */
    protected <T> CompletableFuture<T> getWithFallbacks(UnaryOperator<String> urlMaker, HttpResponse.BodyHandler<T> bodyHandler) {
        List<CompletableFuture<T>> futures = new ArrayList<>();
        for (String s : metaServers) {
            URI uri = URI.create(urlMaker.apply(s));
            // The chain is seeded with an already-failed future so the first server goes through
            // the same exceptionallyCompose path. The seed Throwable has a null message, which the
            // logging check below uses to skip it.
            CompletableFuture<T> lastFuture = futures.isEmpty()
                    ? CompletableFuture.failedFuture(new Throwable())
                    : futures.getLast();
            // Once an earlier stage succeeds, its value passes through untouched and no further
            // request is sent.
            futures.add(lastFuture.exceptionallyCompose(err -> {
                if(err.getMessage() != null) LOGGER.error("HTTP request failed", err);
                LOGGER.info("Sending HTTP request to {} ", uri);
                var res = httpClient.sendAsync(
                        HttpRequest.newBuilder(uri).GET().build(), bodyHandler
                );
                return res.thenApply(hr -> {
                    LOGGER.info("Got response from {} (status {}) ", uri, hr.statusCode());
                    // Any status other than 200, such as 404 or 500, fails this stage and so moves
                    // on to the next server.
                    if (hr.statusCode() != 200) {
                        throw new RuntimeException("HTTP status " + hr.statusCode() + " for URL " + uri);
                    }
                    return hr.body();
                });
            }));
        }
        // futures only contains 1 element if metaServers is 1 element long...
        return futures.getLast();
    }
}
