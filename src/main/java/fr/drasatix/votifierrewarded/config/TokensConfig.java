package fr.drasatix.votifierrewarded.config;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * tokens.json: the HMAC tokens of protocol V2, one per vote site by its service name, and the
 * default token for the others.
 */
public class TokensConfig {

    private String defaultToken = "";
    private Map<String, String> services = new HashMap<>();

    /** The default token is made at random when the file is first written. */
    public static TokensConfig load(Path configDir) throws IOException {
        return JsonConfig.load(configDir, "tokens.json", TokensConfig.class, () -> {
            TokensConfig config = new TokensConfig();
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            config.defaultToken = Base64.getUrlEncoder().encodeToString(bytes);
            return config;
        });
    }

    public String getTokenForService(String serviceName) {
        return services.getOrDefault(serviceName, defaultToken);
    }

    public String getDefaultToken() { return defaultToken; }
}
