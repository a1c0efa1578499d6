/*
 * Shared JUnit harness. Before each test it clears the config directory except its keys, picks a
 * free port, writes general.json for loopback and redirects System.out into a buffer. Tests then
 * call boot, drive the server with console lines, read the buffer through out and count, and reach
 * storage through the mod instance. exchange, sendV1 and sendV2 talk to the vote listener over a
 * socket. stop must run before the next boot, and tearDown calls it when a test leaves a server
 * running.
 */
package fr.drasatix.votifierrewarded;

import com.google.gson.JsonObject;

import fr.drasatix.votifierrewarded.storage.VoteStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts the mod as the launcher does, in the tests' own working directory, with the vote listener
 * on a free loopback port; reads back what the stand-in server printed.
 */
abstract class ServerTestBase {

    /**
     * Resolved against the working directory, so each run writes under the tests' own config
     * folder.
     */
    static final Path CONFIG = Path.of("config", VotifierRewarded.MODID).toAbsolutePath();
    private final PrintStream console = System.out;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    MinecraftServer server;
    int port;

    @BeforeEach
    void cleanConfig() throws IOException {
        // The key pair stays from one test to the next: making one takes a while.
        if (Files.exists(CONFIG)) {
            try (Stream<Path> files = Files.walk(CONFIG)) {
                // Reverse order lists children before their directory, so each directory is
                // already empty when it is deleted; anything under keys is skipped.
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.startsWith(CONFIG.resolve("keys")))
                        .forEach(p -> p.toFile().delete());
            }
        }
        // Binding port 0 and closing it at once gives a port the OS has just handed out, which
        // general.json then passes to the listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        general("");
        // Autoflush keeps out() current after each println without an explicit flush.
        System.setOut(new PrintStream(output, true, UTF_8));
    }

    @AfterEach
    void tearDown() {
        if (server != null) stop();
        System.setOut(console);
    }

    static void write(String file, String json) throws IOException {
        Files.createDirectories(CONFIG.resolve(file).getParent());
        Files.writeString(CONFIG.resolve(file), json);
    }

    /** general.json with the test's host and port, and any other fields given. */
    void general(String fields) throws IOException {
        // Host and port come first, and any extra fields are appended after a comma, so the caller
        // must pass valid JSON members.
        write("general.json", "{\"host\": \"127.0.0.1\", \"port\": " + port + (fields.isEmpty() ? "" : ", " + fields) + "}");
    }

    void boot() throws Exception {
        server = Main.start(VotifierRewarded.class.getName());
    }

    void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Without this the previous instance would stay on the bus and also receive the next
        // boot's events.
        NeoForge.EVENT_BUS.unregister(VotifierRewarded.getInstance());
        server = null;
    }

    /** A console line, then one server tick, which runs what the line queued. */
    void console(String line) {
        Main.console(server, line);
        server.tickServer();
    }

    String out() {
        return output.toString(UTF_8);
    }

    long count(String text) {
        return out().lines().filter(line -> line.contains(text)).count();
    }

    VoteStorage storage() {
        return VotifierRewarded.getInstance().getStorage();
    }

    /** Reads the greeting, sends what is made of its challenge, and returns the reply once the server closes. */
    String exchange(Function<String, byte[]> message) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            InputStream in = socket.getInputStream();
            StringBuilder greeting = new StringBuilder();
            // Reads the greeting byte by byte up to its newline, or up to end of stream if the
            // server closes first.
            for (int c; (c = in.read()) != '\n' && c != -1; ) greeting.append((char) c);
            // The greeting's third space-separated word is taken as the challenge; a greeting with
            // fewer words throws ArrayIndexOutOfBoundsException.
            socket.getOutputStream().write(message.apply(greeting.toString().split(" ")[2]));
            // Half-closing the output marks the end of the message; readAllBytes then waits until
            // the server closes its side.
            socket.shutdownOutput();
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    void sendV1(String text) throws Exception {
        // public.key holds the Base64 of an X.509 RSA public key. The text is encrypted into one
        // PKCS#1 block, and the challenge is not used.
        byte[] key = Base64.getDecoder().decode(Files.readString(CONFIG.resolve("keys/public.key")));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        byte[] block = cipher.doFinal(text.getBytes(UTF_8));
        exchange(challenge -> block);
    }

    /** A V2 vote by Alice on the service, signed with the token, answering the greeting's challenge or not. */
    String sendV2(String service, String token, boolean answerChallenge) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(UTF_8), "HmacSHA256"));
        return exchange(challenge -> {
            JsonObject payload = new JsonObject();
            payload.addProperty("serviceName", service);
            payload.addProperty("username", "Alice");
            payload.addProperty("address", "1.2.3.4");
            payload.addProperty("timestamp", System.currentTimeMillis());
            payload.addProperty("challenge", answerChallenge ? challenge : "not-the-challenge");
            JsonObject message = new JsonObject();
            message.addProperty("payload", payload.toString());
            // The signature is HMAC-SHA256 over the exact payload string, Base64-encoded. The
            // payload travels as a JSON string, so the bytes that were signed are the bytes
            // received.
            message.addProperty("signature", Base64.getEncoder().encodeToString(mac.doFinal(payload.toString().getBytes(UTF_8))));
            byte[] json = message.toString().getBytes(UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(bytes)) {
                // The frame is a 16-bit marker, then the 16-bit byte length of the JSON, then the
                // JSON itself.
                data.writeShort(0x733A);
                data.writeShort(json.length);
                data.write(json);
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        });
    }
}
