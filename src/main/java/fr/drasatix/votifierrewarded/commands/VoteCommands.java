/*
 * Registers the /vote, /votes and /votifier command trees with Brigadier and runs them against
 * shared state fetched through the mod's static instance. /vote lists enabled sites as clickable
 * links plus the global vote count. /votes shows the caller's total, or a leaderboard with top.
 * /votifier, limited to permission level 4, answers reload with a message only, injects test
 * votes, or shows the public key file. Text is looked up per player through I18n when the source
 * is a player, with a fallback lookup otherwise.
 */
package fr.drasatix.votifierrewarded.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.drasatix.votifierrewarded.VotifierRewarded;
import fr.drasatix.votifierrewarded.config.SitesConfig;
import fr.drasatix.votifierrewarded.lang.I18n;
import fr.drasatix.votifierrewarded.storage.VoteStorage;
import fr.drasatix.votifierrewarded.votifier.Vote;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commands:
 * - /vote : list configured vote sites
 * - /votes : own votes count
 * - /votes top : leaderboard
 * - /votifier : admin commands (reload, test, key) with permission
 * - /votifier test <player> [service]
 */
public class VoteCommands {

    /**
     * The config captured by the /vote lambda is the object given at registration. The requires
     * check on the votifier root gates every subcommand under it. The test branch accepts either a
     * player alone, which uses the default service, or a player plus a service.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, SitesConfig config) {
        // /vote : list all configured vote sites
        dispatcher.register(Commands.literal("vote")
                .executes(ctx -> executeVoteList(ctx, config)));

        // /votes : show own votes + top
        dispatcher.register(Commands.literal("votes")
                .executes(ctx -> executeVotesSelf(ctx))
                .then(Commands.literal("top").executes(ctx -> executeTop(ctx))));

        // /votifier with subcommands + permission check
        dispatcher.register(Commands.literal("votifier")
                .requires(source -> source.hasPermission(4)) // OP permission level 4
                .then(Commands.literal("reload").executes(ctx -> executeReload(ctx)))
                .then(Commands.literal("test")
                        .then(Commands.argument("player", StringArgumentType.string())
                                .then(Commands.argument("service", StringArgumentType.string())
                                        .executes(ctx -> executeTest(ctx)))
                                .executes(ctx -> executeTestWithDefaultService(ctx))))
                .then(Commands.literal("key").executes(ctx -> executeKey(ctx))));
    }

    /**
     * player stays null for console or command-block sources, which switches every text lookup to
     * getWithFallback.
     */
    private static int executeVoteList(CommandContext<CommandSourceStack> ctx, SitesConfig config) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = null;
        // getPlayerOrException throws for non-player sources; the exception is swallowed so the
        // console can still list sites.
        try { player = source.getPlayerOrException(); } catch (Exception ignored) {}
        String header = player != null ? I18n.get(player, "vote.list.header") : I18n.getWithFallback("vote.list.header");
        String footer = player != null ? I18n.get(player, "vote.list.footer") : I18n.getWithFallback("vote.list.footer");
        source.sendSuccess(() -> Component.literal(header), false);

        for (SitesConfig.VoteSite site : config.getSites()) {
            // Disabled sites are skipped and send no line.
            if (!site.enabled) continue;
            String entryRaw = player != null ? I18n.get(player, "vote.list.entry") : I18n.getWithFallback("vote.list.entry");
            // Fills the site, url and protocol placeholders. Map.of rejects null values, so a site
            // missing any of these makes the command throw.
            String entry = I18n.format(entryRaw, Map.of("site", site.name, "url", site.url, "protocol", site.protocol));
            // Clicking the line asks the client to open site.url.
            MutableComponent comp = Component.literal(entry)
                    .withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, site.url)));
            source.sendSuccess(() -> comp, false);
        }
        source.sendSuccess(() -> Component.literal(footer), false);

        // VoteParty progress
        VoteStorage storage = VotifierRewarded.getInstance().getStorage();
        // Storage is null when configs never loaded; the VoteParty line is then omitted.
        if (storage != null) {
            int current = storage.getGlobalVoteCount();
            source.sendSuccess(() -> Component.literal("§7VoteParty: " + current + " votes"), false);
        }
        return 1;
    }

    private static int executeVotesSelf(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            ServerPlayer player = source.getPlayerOrException();
            VoteStorage storage = VotifierRewarded.getInstance().getStorage();
            // History is looked up by name; a player with no history, or missing storage, shows 0.
            VoteStorage.VoteHistory history = storage != null ? storage.getHistory(player.getName().getString()) : null;
            int total = history != null ? history.totalVotes : 0;
            source.sendSuccess(() -> Component.literal("§aTes votes: §e" + total), false);
        } catch (Exception e) {
            // Reached for non-player sources and also for any other exception thrown inside the
            // try.
            source.sendFailure(Component.literal("§cCommande joueur uniquement"));
        }
        return 1;
    }

    private static int executeTop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        VoteStorage storage = VotifierRewarded.getInstance().getStorage();
        if (storage == null) { source.sendFailure(Component.literal("Storage not loaded")); return 0; }
        // Ranks are numbered by list position: the first entry is rank 1, the second rank 2, and
        // so on.
        var top = storage.getTopVoters(10);
        ServerPlayer player = null; try { player = source.getPlayerOrException(); } catch (Exception ignored) {}
        String header = player != null ? I18n.get(player, "command.top.header") : I18n.getWithFallback("command.top.header");
        source.sendSuccess(() -> Component.literal(header), false);
        int rank = 1;
        for (var h : top) {
            // The entry template is re-read on every iteration before its rank, player and votes
            // placeholders are filled.
            String line = I18n.format(player != null ? I18n.get(player, "command.top.entry") : I18n.getWithFallback("command.top.entry"),
                    Map.of("rank", String.valueOf(rank), "player", h.username, "votes", String.valueOf(h.totalVotes)));
            source.sendSuccess(() -> Component.literal(line), false);
            rank++;
        }
        return 1;
    }

    /**
     * Re-reads nothing and changes no state. The true flag also broadcasts the message to other
     * operators.
     */
    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        // Only informs that a full server restart is needed (to rebind port/token).
        ctx.getSource().sendSuccess(() -> Component.literal("§a[VotifierRewarded] Reload requested - in V1 this needs server restart for port changes. Config files re-read on next startup."), true);
        return 1;
    }

    private static int executeTest(CommandContext<CommandSourceStack> ctx) {
        String player = StringArgumentType.getString(ctx, "player");
        String service = StringArgumentType.getString(ctx, "service");
        return sendTestVote(ctx, player, service);
    }

    private static int executeTestWithDefaultService(CommandContext<CommandSourceStack> ctx) {
        String player = StringArgumentType.getString(ctx, "player");
        // Without a service argument the test vote uses "testService".
        return sendTestVote(ctx, player, "testService");
    }

    private static int sendTestVote(CommandContext<CommandSourceStack> ctx, String playerName, String service) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        var rewardManager = VotifierRewarded.getInstance().getRewardManager();
        // Returns 0 so Brigadier treats the command as failed when no reward manager exists yet.
        if (rewardManager == null) { source.sendFailure(Component.literal("RewardManager not ready")); return 0; }

        // Create fake vote and trigger on server thread
        Vote testVote = new Vote(service, playerName, "127.0.0.1", System.currentTimeMillis(), null, "testChallenge");
        // Runs later on the server thread. The command returns before this task runs, so the
        // success message below does not mean the vote was processed.
        server.execute(() -> {
            // Online check uses an exact name lookup; any other result falls through to the
            // offline branch.
            if (server.getPlayerList().getPlayerByName(playerName) != null) {
                // online: hand the vote to handleVote via reflection; handleVote counts it in the
                // history, once.
                try {
                    // The returned method is not used, but the lookup must succeed. If giveRewards
                    // with this signature is not declared, the exception skips handleVote and is
                    // only logged.
                    rewardManager.getClass().getDeclaredMethod("giveRewards", ServerPlayer.class, Vote.class, boolean.class);
                    // getMethod finds only public methods, so handleVote must stay public for this
                    // reflective call to work.
                    rewardManager.getClass().getMethod("handleVote", Vote.class).invoke(rewardManager, testVote);
                } catch (Exception ex) {
                    VotifierRewarded.LOGGER.error("Test vote invoke failed", ex);
                }
            } else {
                // test vote even offline: store pending + history
                VoteStorage storage = VotifierRewarded.getInstance().getStorage();
                // Stored as pending so onPlayerLoggedIn delivers it at next login. History is
                // incremented here because handleVote is not called on this path.
                storage.addPendingVote(testVote);
                storage.incrementHistory(playerName, service);
            }
        });

        // English default used when the source is not a player or the localized lookup throws.
        String msg = "Test vote sent for " + playerName + " on " + service;
        try {
            msg = I18n.format(I18n.get(source.getPlayerOrException(), "command.test.sent"), Map.of("player", playerName, "service", service));
        } catch (Exception ignored) {}
        // Copied into a final local because the lambda cannot capture the reassigned msg.
        final String output = msg;
        source.sendSuccess(() -> Component.literal("§a[VotifierRewarded] " + output), true);
        return 1;
    }

    private static int executeKey(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            // Built from the server directory rather than the mod's configDir, so it can differ
            // from where configs were loaded when FMLPaths points elsewhere.
            Path pubKey = source.getServer().getServerDirectory().resolve("config").resolve(VotifierRewarded.MODID).resolve("keys").resolve("public.key");
            if (Files.exists(pubKey)) {
                String content = Files.readString(pubKey);
                source.sendSuccess(() -> Component.literal("§aPublic key (share with vote sites for V1):"), false);
                // Shows at most 100 characters followed by "..."; a 450-character key shows its
                // first 100, and a shorter key shows in full plus "...".
                source.sendSuccess(() -> Component.literal("§7" + content.substring(0, Math.min(100, content.length())) + "..."), false);
                source.sendSuccess(() -> Component.literal("§7Full key in file: " + pubKey.toString()), false);
            } else {
                source.sendFailure(Component.literal("Public key not found at " + pubKey));
            }
        } catch (Exception e) {
            source.sendFailure(Component.literal("Error reading key: " + e.getMessage()));
        }
        // Returns 1 even after a failure message, so callers cannot tell success from failure by
        // the result.
        return 1;
    }
}
