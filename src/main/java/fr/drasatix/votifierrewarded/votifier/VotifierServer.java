/*
 * Listens on a TCP port for vote notifications in two wire formats and hands each accepted vote to
 * the consumer given at construction. start must run first: it loads or creates the RSA keys,
 * binds the socket, builds a daemon client pool and starts a daemon accept thread that passes each
 * connection to handleClient on that pool. handleClient sends a random challenge, peeks at two
 * bytes to choose a protocol, then calls handleV1 (an RSA-encrypted block) or handleV2 (a JSON
 * frame signed with HMAC-SHA256). stop clears the shared volatile running flag and closes the
 * socket, which ends the accept loop.
 */
package fr.drasatix.votifierrewarded.votifier;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.drasatix.votifierrewarded.VotifierRewarded;
import fr.drasatix.votifierrewarded.config.GeneralConfig;
import fr.drasatix.votifierrewarded.config.TokensConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VotifierServer {

    private final GeneralConfig generalConfig;
    private final TokensConfig tokensConfig;
    /**
     * Called on a client pool thread once per accepted vote; votes from separate connections can
     * reach it at the same time.
     */
    private final Consumer<Vote> voteConsumer;
    /**
     * Only built here; its keys are loaded or generated in start, before the socket accepts
     * anything.
     */
    private final RSAKeyManager keyManager;
    private final Gson gson = new Gson();

    private ServerSocket serverSocket;
    private ExecutorService executor;
    private Thread acceptThread;
    /**
     * Volatile so the accept thread sees the false written by stop on another thread.
     */
    private volatile boolean running = false;
    private final SecureRandom random = new SecureRandom();

    public VotifierServer(GeneralConfig generalConfig, TokensConfig tokensConfig, Consumer<Vote> voteConsumer) {
        this.generalConfig = generalConfig;
        this.tokensConfig = tokensConfig;
        this.voteConsumer = voteConsumer;
        this.keyManager = new RSAKeyManager(getConfigDir());
    }

    private Path getConfigDir() {
        // The first candidate is always accepted as the default
        for (String dir : new String[]{"config/votifierrewarded", "./config/votifierrewarded",
                "run/config/votifierrewarded"}) {
            Path p = Paths.get(dir);
            if (Files.exists(p) || dir.equals("config/votifierrewarded")) {
                return p;
            }
        }
        return Paths.get("config/votifierrewarded");
    }

    public void start() throws Exception {
        keyManager.loadOrGenerate();

        String host = generalConfig.getHost();
        int port = generalConfig.getPort();

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        if (host.equals("0.0.0.0")) {
            serverSocket.bind(new InetSocketAddress(port));
        } else {
            serverSocket.bind(new InetSocketAddress(host, port));
        }

        // A cached pool gives each concurrent client a thread and reuses idle ones; daemon threads
        // do not keep the JVM alive on shutdown.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VotifierRewarded-Client");
            t.setDaemon(true);
            return t;
        });
        // Must be set before the accept thread starts, or its loop condition is false at once and
        // the thread exits.
        running = true;

        acceptThread = new Thread(this::acceptLoop, "VotifierRewarded-Accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        VotifierRewarded.LOGGER.info("[VotifierRewarded] Votifier server listening on {}:{}", host, port);
        if (generalConfig.isDebug()) {
            VotifierRewarded.LOGGER.info("[VotifierRewarded] Public key file: {}", keyManager.getPublicKeyFile());
        }
    }

    private void acceptLoop() {
        // Once stop closes the socket, accept throws IOException; running is already false then,
        // so the loop exits without logging a warning.
        while (running && !serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                // Bounds each read at 5 seconds, so a client that goes silent gets a
                // SocketTimeoutException in handleClient instead of holding a pool thread.
                client.setSoTimeout(5000);
                executor.submit(() -> handleClient(client));
            } catch (IOException e) {
                if (running) {
                    VotifierRewarded.LOGGER.warn("[VotifierRewarded] Accept failed", e);
                }
            }
        }
    }

    /**
     * The try-with-resources closes the socket and both streams on every path. Any exception from
     * either handler ends in the catch, is logged only in debug mode, and the client sees the
     * connection close with no reply.
     */
    private void handleClient(Socket socket) {
        String remote = socket.getRemoteSocketAddress().toString();
        // Made fresh for each connection; handleV2 rejects a payload whose challenge differs from
        // this one.
        String challenge = generateChallenge();
        try (socket;
             InputStream in = socket.getInputStream();
             OutputStream out = socket.getOutputStream()) {

            // Envoi challenge
            String greeting = "VOTIFIER 2 " + challenge + "\n";
            out.write(greeting.getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (generalConfig.isDebug()) {
                VotifierRewarded.LOGGER.info("[VotifierRewarded] Sent challenge {} to {}", challenge, remote);
            }

            socket.setSoTimeout(5000);
            // A pushback capacity of 2 lets both peeked bytes be returned, so handleV2 rereads
            // them as its magic short and handleV1 as the first two bytes of its block.
            PushbackInputStream pbin = new PushbackInputStream(in, 2);
            byte[] head = new byte[2];
            // One read can return fewer than two bytes, for example a single byte, and that
            // connection is then dropped.
            int read = pbin.read(head);
            if (read < 2) {
                VotifierRewarded.LOGGER.warn("[VotifierRewarded] Client {} sent too little data", remote);
                return;
            }
            pbin.unread(head);

            // V2 commence par 's' ':' => 0x73 0x3A
            boolean isV2 = head[0] == 's' && head[1] == ':';

            if (isV2) {
                if (!generalConfig.isEnableV2()) {
                    VotifierRewarded.LOGGER.warn("[VotifierRewarded] V2 vote from {} rejected (V2 disabled)", remote);
                    return;
                }
                handleV2(pbin, challenge, remote);
                // handleV2 throws on every refusal, so reaching here means the vote was taken.
                out.write("{\"status\":\"ok\"}\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else {
                if (!generalConfig.isEnableV1()) {
                    VotifierRewarded.LOGGER.warn("[VotifierRewarded] V1 vote from {} rejected (V1 disabled)", remote);
                    return;
                }
                // Unlike v2, a v1 vote gets no reply on the socket.
                handleV1(pbin, remote);
            }
        } catch (Exception e) {
            if (generalConfig.isDebug()) {
                VotifierRewarded.LOGGER.warn("[VotifierRewarded] Error handling client {}: {}", remote, e.getMessage());
            }
        }
    }

    // -------- V1 --------
    private void handleV1(InputStream in, String remote) throws Exception {
        byte[] block = new byte[256];
        int offset = 0, r;
        // read may return part of the block, so the loop keeps filling until 256 bytes arrive or
        // the stream ends.
        while (offset < 256 && (r = in.read(block, offset, 256 - offset)) != -1) {
            offset += r;
        }
        if (offset != 256) {
            throw new IOException("V1 block not 256 bytes, got " + offset);
        }

        Cipher cipher;
        byte[] decrypted;
        try {
            // A decryption failure is logged and returns rather than throwing, so it is reported
            // even when debug is off.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyManager.getPrivateKey());
            decrypted = cipher.doFinal(block);
        } catch (Exception e) {
            VotifierRewarded.LOGGER.warn("[VotifierRewarded] Failed to decrypt V1 vote from {}: {}", remote, e.getMessage());
            return;
        }

        // trim drops leading and trailing whitespace, so a final newline does not create an empty
        // field. For example, "VOTE\na\nb\nc\nd\n" splits into 5 fields, and fields 1 to 4 go to
        // Vote in order; any fields past the fifth are ignored.
        String data = new String(decrypted, StandardCharsets.UTF_8).trim();
        String[] fields = data.split("\n");
        if (fields.length < 5) {
            VotifierRewarded.LOGGER.warn("[VotifierRewarded] V1 vote from {} malformed: not enough fields ({})", remote, fields.length);
            return;
        }
        if (!"VOTE".equals(fields[0])) {
            VotifierRewarded.LOGGER.warn("[VotifierRewarded] V1 vote from {} missing VOTE opcode: {}", remote, fields[0]);
            return;
        }

        Vote vote = new Vote(fields[1], fields[2], fields[3], fields[4]);
        VotifierRewarded.LOGGER.info("[VotifierRewarded] V1 Vote OK: {} on {} from {}", vote.username(), vote.serviceName(), remote);
        voteConsumer.accept(vote);
    }

    // -------- V2 --------
    private void handleV2(InputStream in, String expectedChallenge, String remote) throws Exception {
        // The frame is a 2-byte magic, an unsigned big-endian 16-bit length of at most 8192, then
        // that many UTF-8 JSON bytes; readFully throws if the stream ends early.
        DataInputStream din = new DataInputStream(in);
        short magic = din.readShort();
        if (magic != 0x733A) {
            throw new IOException("Invalid V2 magic");
        }
        int length = din.readUnsignedShort();
        if (length > 8192) {
            throw new IOException("V2 message too large: " + length);
        }
        byte[] jsonBytes = new byte[length];
        din.readFully(jsonBytes);

        String jsonString = new String(jsonBytes, StandardCharsets.UTF_8);
        if (generalConfig.isDebug()) {
            VotifierRewarded.LOGGER.info("[VotifierRewarded] V2 raw JSON from {}: {}", remote, jsonString);
        }

        // The outer object carries payload as a JSON string and signature as Base64; the HMAC
        // covers the payload string exactly as received, not a re-serialised payloadObj.
        JsonObject root = gson.fromJson(jsonString, JsonObject.class);
        if (!root.has("payload") || !root.has("signature")) {
            throw new IOException("V2 missing payload/signature");
        }

        String payload = root.get("payload").getAsString();
        String signatureB64 = root.get("signature").getAsString();

        JsonObject payloadObj = gson.fromJson(payload, JsonObject.class);

        if (!payloadObj.has("challenge")) {
            throw new IOException("V2 missing challenge in payload");
        }
        String challenge = payloadObj.get("challenge").getAsString();
        // Tying the payload to this connection's challenge means a captured message fails on any
        // other connection.
        if (!challenge.equals(expectedChallenge)) {
            throw new IOException("V2 challenge mismatch. Expected " + expectedChallenge + " got " + challenge);
        }

        // A missing timestamp counts as 0. The limit is 10 * 60 * 1000 = 600000 ms; a larger gap
        // either way is only logged, and only in debug mode.
        long ts = payloadObj.has("timestamp") ? payloadObj.get("timestamp").getAsLong() : 0L;
        long now = System.currentTimeMillis();
        if (Math.abs(now - ts) > 10 * 60 * 1000L) {
            if (generalConfig.isDebug()) {
                VotifierRewarded.LOGGER.warn("[VotifierRewarded] V2 timestamp diff large: now={} vote={}", now, ts);
            }
        }

        // A missing serviceName becomes "unknown", and the token is looked up under that name.
        String serviceName = payloadObj.has("serviceName") ? payloadObj.get("serviceName").getAsString() : "unknown";
        String token = tokensConfig.getTokenForService(serviceName);

        // Invalid Base64 throws IllegalArgumentException, which reaches the catch in handleClient.
        byte[] signatureBytes = Base64.getDecoder().decode(signatureB64);
        boolean valid = verifyHmac(payload.getBytes(StandardCharsets.UTF_8), signatureBytes, token);

        // When the service token fails, the default token is tried next, unless the service token
        // already is the default, which would only repeat the same check. Either failure throws,
        // so no ok reply is sent.
        if (!valid) {
            if (token.equals(tokensConfig.getDefaultToken())) {
                throw new IOException("V2 signature invalid for service " + serviceName);
            }
            String defaultToken = tokensConfig.getDefaultToken();
            if (!verifyHmac(payload.getBytes(StandardCharsets.UTF_8), signatureBytes, defaultToken)) {
                throw new IOException("V2 signature invalid for service " + serviceName);
            } else {
                VotifierRewarded.LOGGER.info("[VotifierRewarded] V2 vote for {} verified with default token (fallback)", serviceName);
            }
        }

        Vote vote = new Vote(payloadObj);
        VotifierRewarded.LOGGER.info("[VotifierRewarded] V2 Vote OK: {} on {} from {}", vote.username(), vote.serviceName(), remote);
        voteConsumer.accept(vote);
    }

    /**
     * The key is the token's UTF-8 bytes. MessageDigest.isEqual compares the computed and received
     * MACs, and any exception returns false, so a key the Mac rejects counts as a bad signature.
     */
    private boolean verifyHmac(byte[] data, byte[] signature, String token) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(data);
            return MessageDigest.isEqual(expected, signature);
        } catch (Exception e) {
            VotifierRewarded.LOGGER.warn("[VotifierRewarded] HMAC verify error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Each character is drawn from 62 symbols with SecureRandom, so 48 characters give about 48 ×
     * 5.95 ≈ 285 bits of randomness.
     */
    private String generateChallenge() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(48);
        for (int i = 0; i < 48; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * running is cleared before the close so the accept loop treats the resulting exception as
     * shutdown. shutdownNow interrupts the client threads, and the null checks make stop harmless
     * before start.
     */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (IOException ignored) {}
        if (executor != null) executor.shutdownNow();
        if (acceptThread != null) acceptThread.interrupt();
    }
}
