/*
 * Talks to the update server: it fetches the latest subchannel name, subchannel info, the mcup
 * download info, and the agent jar itself. When a verifier is given, JSON documents are checked
 * against detached .sig files. The jar is checked against its published SHA-256. System properties
 * can force a subchannel name or make the running jar serve as the agent.
 */
package gg.garmevex.mcup.meta;

import com.github.mizosoft.methanol.Methanol;

import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.model.McupDownloadInfo;
import gg.garmevex.mcup.model.SubchannelInfo;
import gg.garmevex.mcup.util.DownloadUtil;
import gg.garmevex.mcup.util.SelfJarUtil;
import gg.garmevex.mcup.util.ShaUtils;
import gg.garmevex.mcup.util.SystemProperties;
import gg.garmevex.mcup.util.Verifier;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

import mjson.Json;

public class UpdateMeta extends AbstractMeta {
    /**
     * The only server is the subchannel's updateUriPrefix, so these requests have no fallback.
     */
    public UpdateMeta(AgentConfig config, ExecutorService executor) {
        this(new String[]{
                        config.subchannelInfo().updateUriPrefix()
                },
                executor);
    }

    public UpdateMeta(String[] metaServers) {
        this(makeMethanol().build(), metaServers);
    }

    public UpdateMeta(String[] metaServers, Executor executor) {
        this(makeMethanol().executor(executor).build(), metaServers, executor);
    }

    public UpdateMeta(Methanol methanol, String[] metaServers) {
        this(methanol, metaServers, ForkJoinPool.commonPool());
    }

    public UpdateMeta(HttpClient httpClient, String[] metaServers, Executor executor) {
        super(httpClient, metaServers, executor);
    }

    public CompletableFuture<String> getLatestSubchannel() {
        // An override skips the network entirely; only surrounding whitespace is trimmed.
        if (SystemProperties.LATEST_SUBCHANNEL_OVERRIDE != null) {
            return CompletableFuture.completedFuture(SystemProperties.LATEST_SUBCHANNEL_OVERRIDE.trim());
        }
        return getWithFallbacks(base -> base + "latest_subchannel").thenApply(String::trim);
    }

    public CompletableFuture<SubchannelInfo> getSubchannelInfo(String subchannel, Optional<Verifier> verifier) {
        // The signature check runs before parsing, so an invalidly signed info.json is never
        // parsed.
        return getWithFallbacks(
                base -> base + "subchannel/%s/info.json".formatted(subchannel)
        ).thenCompose(
                verifySignature(verifier,
                        "subchannel/%s/info.json.sig".formatted(subchannel),
                        "Invalidly-signed subchannel info"
                )
        ).thenApply(Json::read).thenApply(SubchannelInfo::parseJson);
    }

    public CompletableFuture<Path> downloadAgent(Optional<Verifier> verifier) {
        // Failing to locate the running jar here throws at once instead of returning a failed
        // future.
        if (SystemProperties.DONT_DOWNLOAD_AGENT) {
            try {
                return CompletableFuture.completedFuture(SelfJarUtil.getThisJarPath());
            } catch (SelfJarUtil.CannotAccessJarException e) {
                throw new RuntimeException(e);
            }
        }
        return getMcupDownloadInfo(verifier).thenCompose(this::downloadAgent);
    }

    public CompletableFuture<McupDownloadInfo> getMcupDownloadInfo(Optional<Verifier> verifier) {
        return getWithFallbacks(base -> base + "latest_mcup.json")
                .thenCompose(verifySignature(verifier, "latest_mcup.json.sig", "Invalidly-signed latest_mcup.json"))
                .thenApply(Json::read)
                .thenApply(McupDownloadInfo::parseJson);
    }

    /**
     * Hashes the running jar. If the hash equals the published sha256, that jar is reused;
     * otherwise the published path is downloaded. Failing to read or hash the running jar also
     * leads to the download.
     */
    public CompletableFuture<Path> downloadAgent(McupDownloadInfo mcupDownloadInfo) {
        try {
            var selfPath = SelfJarUtil.getThisJarPath();
            var hash = ShaUtils.computeSha256(selfPath);
            if (hash.equals(mcupDownloadInfo.sha256())) {
                LOGGER.info("We have the latest mcup jar, no need to download it");
                return CompletableFuture.completedFuture(selfPath);
            }
        } catch (SelfJarUtil.CannotAccessJarException | IOException | NoSuchAlgorithmException e) {
            LOGGER.info("Couldn't use self jar, going to download mcup", e);
            return downloadAgent(mcupDownloadInfo.path(), mcupDownloadInfo.sha256());
        }
        return downloadAgent(mcupDownloadInfo.path(), mcupDownloadInfo.sha256());
    }

    public CompletableFuture<Path> downloadAgent(String path, String sha256) {
        return getBytesWithFallbacks(base -> base + path)
                .thenApplyAsync(bytes -> {
                    try {
                        // An empty sha256 skips the check. The hashing and the write run on this
                        // instance's executor rather than the HTTP callback thread.
                        if (!sha256.isEmpty() && !sha256.equals(ShaUtils.computeSha256(bytes))) {
                            throw new RuntimeException("Downloaded mcup agent doesn't match its sha256");
                        }
                        return DownloadUtil.writeBytes(bytes, "updated_mcup_agent.jar");
                    } catch (IOException | NoSuchAlgorithmException e) {
                        throw new RuntimeException("Failed to save downloaded mcup agent", e);
                    }
                }, executor);
    }

    /**
     * Returns a function for thenCompose that, given fetched content, downloads the signature at
     * path and checks it against that content. A mismatch fails with the given message. Without a
     * verifier the content passes through unchanged. The signature is requested only after the
     * content has arrived.
     */
    private Function<String, CompletionStage<String>> verifySignature(Optional<Verifier> verifier, String path, String message) {
        return content -> verifier.map(v -> getBytesWithFallbacks(base -> base + path).thenApply(sig -> {
            if (!v.verify(content, sig)) {
                throw new RuntimeException(message);
            }
            return content;
        })).orElseGet(() -> CompletableFuture.completedFuture(content));
    }


}
