package gg.garmevex.mcup.model;

import gg.garmevex.mcup.util.JsonUtil;

import mjson.Json;

public record McupDownloadInfo(
    String sha256,
    String path
) {
    public static McupDownloadInfo parseJson(Json json) {
        String versionKey = JsonUtil.getStringOrEmpty(json, "sha256");
        String downloadUri = JsonUtil.getStringOrFail(json, "path");

        return new McupDownloadInfo(versionKey, downloadUri);
    }

    public void toJson(Json json) {
        json.set("sha256", sha256);
        json.set("path", path);
    }
}
