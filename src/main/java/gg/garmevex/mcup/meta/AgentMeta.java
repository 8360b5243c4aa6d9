/*
 * Supplies the unsup jar and its license from bundled resources via
 * DownloadUtil.copyFileFromResources, not from the network. The resulting path is wrapped in an
 * already-completed future, and an IOException becomes a failed future, so callers handle both
 * outcomes through join or composition.
 */
package gg.garmevex.mcup.meta;

import gg.garmevex.mcup.util.DownloadUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public class AgentMeta {

    public CompletableFuture<Path> downloadUnsup() {
        try {
            return CompletableFuture.completedFuture(DownloadUtil.copyFileFromResources("/unsup/jar", "unsup.jar"));
        }catch(IOException err) {
            return CompletableFuture.failedFuture(err);
        }
    }

    public CompletableFuture<Path> downloadUnsupLicense() {
        try {
            return CompletableFuture.completedFuture(DownloadUtil.copyFileFromResources("/unsup/license", "unsup_license.txt"));
        }catch(IOException err) {
            return CompletableFuture.failedFuture(err);
        }
    }
}
