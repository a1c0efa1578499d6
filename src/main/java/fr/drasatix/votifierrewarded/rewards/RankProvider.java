package fr.drasatix.votifierrewarded.rewards;

import fr.drasatix.votifierrewarded.VotifierRewarded;
import fr.drasatix.votifierrewarded.config.GeneralConfig;

import net.minecraft.server.MinecraftServer;

/**
 * Gives and removes temporary ranks through the backend named in general.json: LUCKPERMS runs its
 * lp commands as the server; NONE does nothing itself and leaves the rank to the reward's
 * commandsOnGive and commandsOnExpire.
 */
public class RankProvider {

    private final boolean luckPerms;

    private RankProvider(boolean luckPerms) {
        this.luckPerms = luckPerms;
    }

    public static RankProvider create(GeneralConfig generalConfig) {
        return new RankProvider("LUCKPERMS".equalsIgnoreCase(generalConfig.getRankProvider()));
    }

    public void addTempRank(MinecraftServer server, String player, String rank, long durationMs) {
        if (luckPerms) run(server, "lp user " + player + " parent addtemp " + rank + " " + durationMs / 1000 + "s");
    }

    public void removeRank(MinecraftServer server, String player, String rank) {
        if (luckPerms) run(server, "lp user " + player + " parent remove " + rank);
    }

    private void run(MinecraftServer server, String command) {
        try {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput().withPermission(4), command);
        } catch (Exception e) {
            VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to execute rank command {}: {}", command, e.getMessage());
        }
    }
}
