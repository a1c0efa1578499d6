/*
 * Supplies the server's RSA key pair for vote handling and keeps it as base64 files, public.key
 * and private.key, in a keys folder. loadOrGenerate must be called first. It reads both files when
 * both exist, and otherwise, or when reading fails, it generates a new 2048-bit pair and writes it
 * out. The getters read the pair held in memory, which stays null until that call succeeds.
 */
package fr.drasatix.votifierrewarded.votifier;

import fr.drasatix.votifierrewarded.VotifierRewarded;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSAKeyManager {

    private final Path keysDir;
    private KeyPair keyPair;

    public RSAKeyManager(Path serverDir) {
        this.keysDir = serverDir.resolve("keys");
    }

    public void loadOrGenerate() throws Exception {
        Files.createDirectories(keysDir);
        Path pubFile = keysDir.resolve("public.key");
        Path privFile = keysDir.resolve("private.key");

        // Try to load existing keys
        if (Files.exists(pubFile) && Files.exists(privFile)) {
            try {
                keyPair = load();
                VotifierRewarded.LOGGER.info("[VotifierRewarded] Loaded existing RSA keypair from {}", keysDir);
                return;
            } catch (Exception e) {
                // A failed load falls through to generation, and save() then overwrites both
                // existing key files with the new pair.
                VotifierRewarded.LOGGER.warn("[VotifierRewarded] Failed to load existing keys, generating new ones", e);
            }
        }

        // Generate new keypair
        VotifierRewarded.LOGGER.info("[VotifierRewarded] Generating new 2048-bit RSA keypair...");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A regenerated pair changes the public key that vote sites must be given.
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        save();
        VotifierRewarded.LOGGER.info("[VotifierRewarded] RSA keypair generated! Public key at {}", pubFile);
        VotifierRewarded.LOGGER.info("[VotifierRewarded] IMPORTANT: Share public.key content with vote sites for V1!");
    }

    private void save() throws Exception {
        PublicKey pub = keyPair.getPublic();
        PrivateKey priv = keyPair.getPrivate();

        // Save public key in X.509 format (base64)
        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pub.getEncoded());
        // Wrapping the encoded bytes in a spec and unwrapping them leaves them unchanged, so the
        // file holds plain base64 of the X.509 form with no PEM header or line breaks.
        String pubBase64 = Base64.getEncoder().encodeToString(pubSpec.getEncoded());
        Files.writeString(keysDir.resolve("public.key"), pubBase64);

        // Save private key in PKCS8 format (base64)
        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(priv.getEncoded());
        String privBase64 = Base64.getEncoder().encodeToString(privSpec.getEncoded());
        Files.writeString(keysDir.resolve("private.key"), privBase64);
    }

    private KeyPair load() throws Exception {
        Path pubFile = keysDir.resolve("public.key");
        Path privFile = keysDir.resolve("private.key");

        String pubContent = Files.readString(pubFile).trim();
        String privContent = Files.readString(privFile).trim();

        // Strip PEM headers/footers if present
        pubContent = cleanPem(pubContent, "PUBLIC");
        // Accepts both the bare base64 that save() writes and PEM text with BEGIN/END lines, since
        // cleanPem strips those lines and all whitespace before decoding.
        privContent = cleanPem(privContent, "PRIVATE");

        byte[] pubBytes = Base64.getDecoder().decode(pubContent);
        byte[] privBytes = Base64.getDecoder().decode(privContent);

        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(pubBytes));
        // The public file must hold an X.509 encoding and the private file a PKCS#8 one; any other
        // format throws and sends loadOrGenerate to generation.
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(privBytes));

        return new KeyPair(pub, priv);
    }

    private String cleanPem(String content, String type) {
        // Removes header and footer lines, then every whitespace character including line breaks,
        // leaving one continuous base64 string.
        return content
                .replaceAll("-----BEGIN.*-----", "")
                .replaceAll("-----END.*-----", "")
                .replaceAll("\\s", "");
    }

    public PrivateKey getPrivateKey() {
        // Throws if called before loadOrGenerate has set keyPair.
        return keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /** Returns the path to the public key file for sharing with vote sites */
    public Path getPublicKeyFile() {
        // Resolves the same path that save() writes and load() reads.
        return keysDir.resolve("public.key");
    }
}
