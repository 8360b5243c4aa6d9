/*
 * Holds the subchannel settings and moves them between the record and a shared JSON object.
 * unsupConfig is Base64 in the JSON but plain UTF-8 text in the record, so parseJson decodes it
 * and toJson encodes it again.
 */
package gg.garmevex.mcup.model;

import gg.garmevex.mcup.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import mjson.Json;

public record SubchannelInfo(
    String mcVersion,
    String loaderVersion,
    String updateUriPrefix,
    String unsupConfig,
    Optional<String> publicKey
) {
    public static SubchannelInfo parseJson(Json json) throws JsonUtil.JsonParseException {
        String mcVersion = JsonUtil.getStringOrFail(json, "mcVersion");
        String loaderVersion = JsonUtil.getStringOrFail(json, "loaderVersion");
        String updateUriPrefix = JsonUtil.getStringOrFail(json, "updateUriPrefix");
        // Malformed Base64 here throws IllegalArgumentException from the decoder, not
        // JsonParseException.
        String unsupConfig = new String(
            Base64.getDecoder().decode(
                JsonUtil.getStringOrFail(json, "unsupConfig")
            ),
            StandardCharsets.UTF_8
        );
        Optional<String> publicKey = JsonUtil.getOptionalString(json, "publicKey");

        return new SubchannelInfo(mcVersion, loaderVersion, updateUriPrefix, unsupConfig, publicKey);
    }

    /**
     * Writes into the caller's object and returns that same object. An empty publicKey leaves its
     * key out.
     */
    public Json toJson(Json json) {
        json.set("mcVersion", mcVersion);
        json.set("loaderVersion", loaderVersion);
        json.set("updateUriPrefix", updateUriPrefix);
        json.set("unsupConfig", Base64.getEncoder().encodeToString(unsupConfig.getBytes(StandardCharsets.UTF_8)));
        publicKey.ifPresent(s -> json.set("publicKey", s));
        return json;
    }
}
