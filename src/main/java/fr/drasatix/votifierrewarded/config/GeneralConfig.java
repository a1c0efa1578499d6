package fr.drasatix.votifierrewarded.config;

import java.io.IOException;
import java.nio.file.Path;

/**
 * general.json: where the vote listener binds, which protocols it takes, and how temporary ranks
 * are given.
 */
public class GeneralConfig {

    private String host = "0.0.0.0";
    private int port = 8192;
    private boolean enableV1 = true;
    private boolean enableV2 = true;
    private boolean debug = false;
    /** IGNORE, RESET or STACK: what a RANK_TEMP reward does when the player already has the rank. */
    private String stackMode = "STACK";
    /** LUCKPERMS, or NONE to leave the rank to the reward's own commands. */
    private String rankProvider = "LUCKPERMS";

    public static GeneralConfig load(Path configDir) throws IOException {
        return JsonConfig.load(configDir, "general.json", GeneralConfig.class, GeneralConfig::new);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isEnableV1() { return enableV1; }
    public boolean isEnableV2() { return enableV2; }
    public boolean isDebug() { return debug; }
    public String getStackMode() { return stackMode; }
    public String getRankProvider() { return rankProvider; }
}
