/*
 * Tests that an AgentConfig encoded with toBase64 and read back with parseB64 keeps its install
 * name, display name, subchannel name, subchannel info and working dir. They also check that
 * parseB64 refuses input that is not base64 or that lacks an install name.
 */
package gg.garmevex.mcup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gg.garmevex.mcup.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AgentConfigTest {
    @Test
    void base64RoundTripKeepsWhatTheAgentReads() {
        var info = new SubchannelInfo("1.21.1", "0.16.5", "http://localhost/updates/", "source=x\n", Optional.of("KEY"));
        var config = new AgentConfig("pack", Optional.of("The Pack"), "3", info, Optional.empty())
                .withWorkingDir(Path.of("/games/pack"));

        var read = AgentConfig.parseB64(config.toBase64());

        assertEquals("pack", read.installName());
        assertEquals(Optional.of("The Pack"), read.installDisplayName());
        assertEquals("3", read.subchannelName());
        assertEquals(info, read.subchannelInfo());
        // The working dir is set as a Path but read back as its string form.
        assertEquals(Optional.of(Path.of("/games/pack").toString()), read.workingDir());
    }

    @Test
    void brokenConfigsAreRefused() {
        // Text that is not base64 at all is also reported as a JsonParseException.
        assertThrows(JsonUtil.JsonParseException.class, () -> AgentConfig.parseB64("not base64!"));
        String noInstallName = Base64.getEncoder().encodeToString(
                "{\"subchannel\": \"1\"}".getBytes(StandardCharsets.UTF_8));
        // Valid base64 of well-formed JSON is still refused when it has no install name.
        assertThrows(JsonUtil.JsonParseException.class, () -> AgentConfig.parseB64(noInstallName));
    }
}
