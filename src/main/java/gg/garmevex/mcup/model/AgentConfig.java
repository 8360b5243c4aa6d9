/*
 * Carries the settings handed to the agent as one Base64 string. parseB64 decodes the Base64,
 * reads the bytes as UTF-8 text, parses that as JSON and builds the record, and toBase64 runs the
 * same steps in reverse. The subchannel fields are read from and written into the same flat JSON
 * object as installName, so both records share one set of keys. The with methods return changed
 * copies and leave this record as it is.
 */
package gg.garmevex.mcup.model;

import gg.garmevex.mcup.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import mjson.Json;

public record AgentConfig(
    String installName,
    Optional<String> installDisplayName,
    String subchannelName,
    SubchannelInfo subchannelInfo,
    Optional<String> workingDir
) {
    public static AgentConfig parseB64(String agentArgs) throws JsonUtil.JsonParseException {
        try {
            // Any Base64 error surfaces as IllegalArgumentException and is rewrapped as a parse
            // error. This covers the outer string and also the nested unsupConfig value that
            // SubchannelInfo decodes.
            return AgentConfig.parseBytes(Base64.getDecoder().decode(agentArgs));
        } catch (IllegalArgumentException e) {
            throw new JsonUtil.JsonParseException("Could not parse encoded config", e);
        }
    }

    private static AgentConfig parseBytes(byte[] bytes) throws JsonUtil.JsonParseException {
        return parseJsonString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static AgentConfig parseJsonString(String string) throws JsonUtil.JsonParseException {
        try {
            return parseJson(Json.read(string));
        } catch (Json.MalformedJsonException e) {
            throw new JsonUtil.JsonParseException("Could not parse config", e);
        }
    }

    public static AgentConfig parseJson(Json json) throws JsonUtil.JsonParseException {
        String installName = JsonUtil.getStringOrFail(json, "installName");
        String subchannelName = JsonUtil.getStringOrFail(json, "subchannel");
        // Reads mcVersion and the other subchannel keys from this same top-level object, not from
        // a nested one.
        SubchannelInfo subchannelInfo = SubchannelInfo.parseJson(json);
        Optional<String> workingDir = JsonUtil.getOptionalString(json, "workingDir");
        Optional<String> installDisplayName = JsonUtil.getOptionalString(json, "installDisplayName");

        return new AgentConfig(installName, installDisplayName, subchannelName, subchannelInfo, workingDir);
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(this.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    private Json toJson() {
        Json json = Json.object();
        json.set("installName", installName);
        // map is used only for its side effect. An empty Optional leaves the key out, which
        // getOptionalString reads back as empty.
        installDisplayName.map(n -> json.set("installDisplayName", n));
        json.set("subchannel", subchannelName);
        subchannelInfo.toJson(json);
        workingDir.map(w -> json.set("workingDir", w));

        return json;
    }

    public AgentConfig withWorkingDir(Path dir) {
        return new AgentConfig(installName, installDisplayName, subchannelName, subchannelInfo, Optional.of(dir.toString()));
    }

    /**
     * Always makes the display name present, even when the config had none.
     */
    public AgentConfig withInstallName(String installName, String installDisplayName) {
        return new AgentConfig(installName, Optional.of(installDisplayName), subchannelName, subchannelInfo, workingDir);
    }
}
