/*
 * Holds a file path and its SHA-256 text, read from and written to JSON. A missing or non-string
 * sha256 becomes an empty string, while path is required.
 */
package gg.garmevex.mcup.model;

import gg.garmevex.mcup.util.JsonUtil;

import mjson.Json;

public record McupDownloadInfo(
    String sha256,
    String path
) {
    public static McupDownloadInfo parseJson(Json json) {
        String sha256 = JsonUtil.getStringOrEmpty(json, "sha256");
        String path = JsonUtil.getStringOrFail(json, "path");

        return new McupDownloadInfo(sha256, path);
    }

    public void toJson(Json json) {
        json.set("sha256", sha256);
        json.set("path", path);
    }
}
