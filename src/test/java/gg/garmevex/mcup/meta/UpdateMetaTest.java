/*
 * Serves files from a temporary directory over loopback HTTP to test UpdateMeta. Subchannel info
 * must carry a valid Ed25519 signature from the given key, and a downloaded agent must match its
 * stated SHA-256. Each test starts and stops its own server.
 */
package gg.garmevex.mcup.meta;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import gg.garmevex.mcup.model.McupDownloadInfo;
import gg.garmevex.mcup.util.ShaUtils;
import gg.garmevex.mcup.util.Verifier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateMetaTest {
    /**
     * The signature covers these exact UTF-8 bytes, so any change to the text breaks verification.
     */
    private static final String INFO = """
            {"mcVersion": "1.21.1", "loaderVersion": "0.16.5", "updateUriPrefix": "http://localhost/", "unsupConfig": ""}""";

    @TempDir
    Path served;

    private static byte[] sign(KeyPair keys, String text) throws GeneralSecurityException {
        // Signs the UTF-8 bytes with the private key of the pair.
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    private HttpServer serve() throws Exception {
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served, SimpleFileServer.OutputLevel.NONE);
        server.start();
        return server;
    }

    private void serveInfo(String subchannel, byte[] signature) throws Exception {
        // The info and its .sig file are placed under subchannel/<id>/.
        Path dir = Files.createDirectories(served.resolve("subchannel/" + subchannel));
        Files.writeString(dir.resolve("info.json"), INFO);
        Files.write(dir.resolve("info.json.sig"), signature);
    }

    @Test
    void subchannelInfoIsVerifiedWithTheSubchannelsKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        serveInfo("2", sign(keys, INFO));
        // Subchannel 3's signature covers altered text, so the served info does not match it.
        serveInfo("3", sign(keys, INFO.replace("1.21.1", "1.21")));
        HttpServer server = serve();
        try {
            var meta = new UpdateMeta(new String[]{"http://localhost:" + server.getAddress().getPort() + "/"});
            // The verifier gets the base64 of the public key's standard encoded form.
            var verifier = Optional.of(Verifier.create(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));

            assertEquals("1.21.1", meta.getSubchannelInfo("2", verifier).join().mcVersion());
            // The verification failure surfaces as the cause of the CompletionException thrown by
            // join.
            var failure = assertThrows(CompletionException.class, () -> meta.getSubchannelInfo("3", verifier).join());
            assertEquals("Invalidly-signed subchannel info", failure.getCause().getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadedAgentMustMatchItsSha256() throws Exception {
        byte[] agent = "served agent".getBytes(StandardCharsets.UTF_8);
        Path jar = Files.write(served.resolve("mcup.jar"), agent);
        HttpServer server = serve();
        try {
            var meta = new UpdateMeta(new String[]{"http://localhost:" + server.getAddress().getPort() + "/"});

            // The expected hash is computed from the served file, so the download must succeed.
            Path saved = meta.downloadAgent(new McupDownloadInfo(ShaUtils.computeSha256(jar), "mcup.jar")).join();
            assertArrayEquals(agent, Files.readAllBytes(saved));
            var failure = assertThrows(CompletionException.class,
                    () -> meta.downloadAgent(new McupDownloadInfo("0".repeat(64), "mcup.jar")).join());
            assertEquals("Downloaded mcup agent doesn't match its sha256", failure.getCause().getMessage());
        } finally {
            server.stop(0);
        }
    }
}
