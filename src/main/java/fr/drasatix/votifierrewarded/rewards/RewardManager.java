/*
 * Hands out configured rewards when a vote arrives and later takes back temporary ranks when they
 * expire. handleVote records the vote in history, then either queues it in VoteStorage for an
 * offline player or passes it to giveRewards and the vote-party check; givePendingRewards replays
 * the queue when the player is back online. giveRewards filters each enabled reward by chance and
 * by a per-player cooldown, then dispatches by type to the rank, item or command handler, all of
 * which end in executeCommands running console commands. tick has to be called repeatedly for
 * temporary ranks to expire. VoteStorage, the rank provider and the in-memory cooldown map are the
 * state shared between these paths.
 */
package fr.drasatix.votifierrewarded.rewards;

import fr.drasatix.votifierrewarded.VotifierRewarded;
import fr.drasatix.votifierrewarded.config.GeneralConfig;
import fr.drasatix.votifierrewarded.config.RewardsConfig;
import fr.drasatix.votifierrewarded.lang.I18n;
import fr.drasatix.votifierrewarded.storage.VoteStorage;
import fr.drasatix.votifierrewarded.votifier.Vote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RewardManager {

    private final MinecraftServer server;
    private final RewardsConfig config;
    private final VoteStorage storage;
    private final GeneralConfig generalConfig;
    private final RankProvider rankProvider;
    private final Random random = new Random();
    // "player:rewardId" -> timestamp of last use
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public RewardManager(MinecraftServer server, RewardsConfig config, VoteStorage storage, GeneralConfig generalConfig) {
        this.server = server;
        this.config = config;
        this.storage = storage;
        this.generalConfig = generalConfig;
        // The rank backend is chosen once from the general config, so a config change only takes
        // effect for a newly built manager.
        this.rankProvider = RankProvider.create(generalConfig);
    }

    /**
     * Traite un vote.
     */
    public void handleVote(Vote vote) {
        // History is incremented before the online check, so votes for offline players are counted
        // too and are visible to the %votes_total% placeholder when the pending vote is later
        // delivered.
        storage.incrementHistory(vote.username(), vote.serviceName());

        ServerPlayer player = server.getPlayerList().getPlayerByName(vote.username());

        if (player == null) {
            // joueur hors ligne
            VotifierRewarded.LOGGER.info("[VotifierRewarded] Player {} offline, storing pending vote", vote.username());
            // The vote-party check below is reached only on the online path; queued votes, and
            // their later delivery in givePendingRewards, never trigger it.
            storage.addPendingVote(vote);
            return;
        }

        giveRewards(player, vote, false);
        checkVoteParty();
    }

    /**
     * Donne les pending votes au joueur.
     */
    public void givePendingRewards(ServerPlayer player) {
        // The queue is fetched and cleared in one storage call, so votes are removed from storage
        // before any reward is handed out; a failure part-way through does not put them back.
        List<Vote> pending = storage.getAndClearPending(player.getName().getString());
        if (pending.isEmpty()) return;

        VotifierRewarded.LOGGER.info("[VotifierRewarded] Giving {} pending votes to {}", pending.size(), player.getName().getString());
        for (Vote vote : pending) {
            giveRewards(player, vote, true);
        }
    }

    private void giveRewards(ServerPlayer player, Vote vote, boolean isPending) {
        String language = "en_us";
        try {
            language = (String) player.getClass().getMethod("getLanguage").invoke(player); // fallback safe
        } catch (Exception ignored) {
            try { language = player.clientInformation().language(); } catch (Exception e) { language = "en_us"; }
        }

        String playerName = player.getName().getString();

        // Rewards are evaluated independently in config order, so one vote can grant several
        // rewards, or none if every chance roll or cooldown check fails.
        for (RewardsConfig.Reward reward : config.getRewards()) {
            if (!reward.enabled) continue;

            // Check chance
            if (reward.chance < 100 && random.nextInt(100) >= reward.chance) {
                continue;
            }

            // Check cooldown
            if (reward.cooldownSeconds > 0) {
                // The key uses the lower-cased name, so case differences in the voting username
                // share one cooldown. With cooldownSeconds 60 and a previous grant 30 000 ms ago,
                // 30 000 < 60 000 and the reward is skipped.
                String cooldownKey = playerName.toLowerCase() + ":" + reward.id;
                long now = System.currentTimeMillis();
                Long lastUsed = cooldowns.get(cooldownKey);
                if (lastUsed != null && (now - lastUsed) < reward.cooldownSeconds * 1000L) {
                    if (generalConfig.isDebug()) {
                        VotifierRewarded.LOGGER.info("[VotifierRewarded] Reward {} on cooldown for {}", reward.id, playerName);
                    }
                    continue;
                }
            }

            // Apply reward
            switch (reward.type.toUpperCase()) {
                case "RANK_TEMP":
                    handleRankTemp(player, vote, reward);
                    break;
                case "ITEM":
                    handleItem(player, vote, reward);
                    break;
                case "COMMAND":
                default:
                    handleCommand(player, vote, reward);
                    break;
            }

            // Set cooldown
            if (reward.cooldownSeconds > 0) {
                // The timestamp is taken after the reward ran and lives only in this map, so
                // cooldowns restart empty whenever the manager is rebuilt.
                cooldowns.put(playerName.toLowerCase() + ":" + reward.id, System.currentTimeMillis());
            }
        }

        // Message de remerciement
        String thanks = isPending ? "vote.offline" : "vote.thanks";
        player.sendSystemMessage(Component.literal(
            I18n.format(I18n.get(player, thanks), Map.of(
                "player", playerName,
                "service", vote.serviceName()
            ))
        ));

        // Broadcast
        String broadcastKey = "vote.broadcast";
        // Each other online player gets the broadcast in their own language via their own I18n
        // lookup; the voter is skipped by UUID because they already received the thanks message.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.getUUID().equals(player.getUUID())) continue;
            String msg = I18n.format(I18n.get(online, broadcastKey), Map.of(
                "player", playerName,
                "service", vote.serviceName()
            ));
            online.sendSystemMessage(Component.literal(msg));
        }
    }

    private void handleRankTemp(ServerPlayer player, Vote vote, RewardsConfig.Reward reward) {
        String playerName = player.getName().getString();
        String rank = reward.rank;
        String stackMode = generalConfig.getStackMode();

        // Gérer le cumul si déjà actif
        if (storage.hasActiveRank(playerName, rank)) {
            switch (stackMode) {
                case "IGNORE":
                    player.sendSystemMessage(Component.literal(
                        I18n.format(I18n.get(player, "reward.already_vip"), Map.of("player", playerName))));
                    VotifierRewarded.LOGGER.info("[VotifierRewarded] Player {} already has rank {}, ignoring (IGNORE mode)", playerName, rank);
                    // IGNORE returns before the duration is parsed, so neither the rank grant, the
                    // storage record nor the give commands happen.
                    return;
                case "RESET":
                    // RESET drops both the stored record and the provider's rank so the grant
                    // below starts a fresh period.
                    storage.removeActiveRank(playerName, rank);
                    rankProvider.removeRank(server, playerName, rank);
                    VotifierRewarded.LOGGER.info("[VotifierRewarded] Resetting rank {} for {}", rank, playerName);
                    break;
                case "STACK":
                    // On ajoute la durée ci-dessous
                    VotifierRewarded.LOGGER.info("[VotifierRewarded] Stacking rank {} for {}", rank, playerName);
                    break;
                default:
                    break;
            }
        }

        // Example: a duration of "30 minutes" becomes 1 800 000 ms, which is passed to the rank
        // provider and stored with the active rank that tick later checks for expiry.
        long durationMs = parseDuration(reward.duration);
        rankProvider.addTempRank(server, playerName, rank, durationMs);

        // Enregistrer
        VoteStorage.ActiveRank activeRank = new VoteStorage.ActiveRank(playerName, rank, durationMs, vote.serviceName());
        // For STACK and any unrecognised mode, a further ActiveRank is added next to the existing
        // one; how the overlapping periods combine is up to VoteStorage and the rank provider.
        storage.addActiveRank(playerName, activeRank);

        // Exécuter commandes
        executeCommands(reward.commandsOnGive, player, vote, reward);

        // Message spécifique
        String msgKey = reward.messageKey.isEmpty() ? "reward.vip" : reward.messageKey;
        String msg = I18n.format(I18n.get(player, msgKey), Map.of(
            "player", playerName,
            "rank", rank,
            "duration", reward.duration
        ));
        // No message is sent if the formatted text is identical to the configured key string. With
        // an empty key the comparison is against "", so only an empty result is suppressed.
        if (!msg.equals(reward.messageKey)) {
            player.sendSystemMessage(Component.literal(msg));
        }
    }

    private void handleItem(ServerPlayer player, Vote vote, RewardsConfig.Reward reward) {
        // Each item is handled inside its own try, so one bad entry is logged and skipped without
        // stopping the others or the commands after the loop.
        for (RewardsConfig.RewardItem rItem : reward.items) {
            try {
                ResourceLocation rl = ResourceLocation.parse(rItem.itemId);
                Item item = null;
                try {
                    // If this lookup throws, the registry's getValue method is tried by
                    // reflection; if both fail, item stays null and the check below rejects it.
                    item = BuiltInRegistries.ITEM.get(rl);
                } catch (NoSuchMethodError | Exception ignored) {
                    // getValue fallback
                    try {
                        Object opt = BuiltInRegistries.ITEM.getClass().getMethod("getValue", ResourceLocation.class).invoke(BuiltInRegistries.ITEM, rl);
                        if (opt instanceof Item i) item = i;
                    } catch (Exception e2) {
                        // ignore
                    }
                }

                // The item registry answers an unknown id with air rather than null.
                if (item == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
                    VotifierRewarded.LOGGER.warn("[VotifierRewarded] Unknown item {}", rItem.itemId);
                    continue;
                }

                // The configured amount becomes the stack size directly.
                ItemStack stack = new ItemStack(item, rItem.amount);

                // NBT optionnel stocké en custom data
                if (rItem.nbt != null && !rItem.nbt.isEmpty()) {
                    try {
                        // A parse failure is only logged; the item is still given, without the
                        // custom data.
                        CompoundTag tag = TagParser.parseTag(rItem.nbt);
                        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                    } catch (Exception e) {
                        VotifierRewarded.LOGGER.warn("[VotifierRewarded] Failed to parse NBT {}: {}", rItem.nbt, e.getMessage());
                    }
                }

                // When the inventory cannot take the whole stack, the stack is dropped into the
                // world at the player instead of being lost.
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
            } catch (Exception e) {
                VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to give item {} to {}", rItem.itemId, player.getName().getString(), e);
            }
        }

        // The reward's commands run after the item loop, even when every item failed.
        executeCommands(reward.commandsOnGive, player, vote, reward);
    }

    private void handleCommand(ServerPlayer player, Vote vote, RewardsConfig.Reward reward) {
        executeCommands(reward.commandsOnGive, player, vote, reward);
    }

    private void executeCommands(List<String> commands, ServerPlayer player, Vote vote, RewardsConfig.Reward reward) {
        if (commands == null || commands.isEmpty()) return;
        String playerName = player.getName().getString();
        VoteStorage.VoteHistory hist = storage.getHistory(playerName);
        // A player with no stored history gets 1, the vote being processed.
        int votesTotal = hist != null ? hist.totalVotes : 1;

        for (String cmd : commands) {
            // The player name comes from the server, while username, service and address come from
            // the vote itself and are passed through commandArgument before being spliced in. Rank
            // and duration are replaced with "" when they are null.
            String processed = cmd
                .replace("%player%", playerName)
                .replace("%username%", commandArgument(vote.username()))
                .replace("%service%", commandArgument(vote.serviceName()))
                .replace("%address%", commandArgument(vote.address()))
                .replace("%rank%", reward.rank != null ? reward.rank : "")
                .replace("%duration%", reward.duration != null ? reward.duration : "")
                .replace("%votes_total%", String.valueOf(votesTotal))
                .replace("%votes_day%", String.valueOf(votesTotal)) // simplifié
                .replace("%uuid%", player.getStringUUID());

            // enlève / si en début
            if (processed.startsWith("/")) {
                // A leading slash is stripped so config entries may be written either as chat
                // commands or without the slash.
                processed = processed.substring(1);
            }

            try {
                // Commands run as the server source at permission level 4 with output suppressed,
                // so they can use operator commands without echoing to the console.
                CommandSourceStack source = server.createCommandSourceStack()
                    .withSuppressedOutput()
                    .withPermission(4);
                server.getCommands().performPrefixedCommand(source, processed);
                if (generalConfig.isDebug()) {
                    VotifierRewarded.LOGGER.info("[VotifierRewarded] Executed: {}", processed);
                }
            } catch (Exception e) {
                // Each command has its own try, so a failing command is logged and the remaining
                // ones still run.
                VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to execute command {}: {}", processed, e.getMessage());
            }
        }
    }

    /**
     * Removes control characters, quotes, backslashes, braces and brackets from vote-supplied
     * text, so that text cannot open or close quoting or JSON/NBT structures inside a command.
     * Null becomes an empty string.
     */
    private static String commandArgument(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isISOControl(c) || "\"'\\{}[]".indexOf(c) >= 0) continue;
            sb.append(c);
        }
        return sb.toString();
    }

    private long parseDuration(String duration) {
        // A missing or empty duration means 2 hours, i.e. 7 200 000 ms.
        if (duration == null || duration.isEmpty()) return 2 * 3600 * 1000L;
        String d = duration.toLowerCase().trim();
        try {
            // All non-digit characters are dropped before parsing, so "2h" yields 2; text with no
            // digits at all makes parseLong throw, which falls back to 2 hours below.
            long num = Long.parseLong(d.replaceAll("[^0-9]", ""));
            // s, m, h, d: the unit's first letter, so "30 minutes" or "2 hours" are read whole.
            String unit = d.replaceAll("[^a-z]", "");
            if (unit.startsWith("s")) {
                return num * 1000L;
            } else if (unit.startsWith("m")) {
                return num * 60L * 1000L;
            } else if (unit.startsWith("h")) {
                return num * 3600L * 1000L;
            } else if (unit.startsWith("d")) {
                return num * 24L * 3600L * 1000L;
            }
            // A number with no recognised unit letter is read as hours: "3" becomes 10 800 000 ms.
            return num * 3600L * 1000L; // default hours
        } catch (Exception e) {
            VotifierRewarded.LOGGER.warn("[VotifierRewarded] Failed to parse duration {}, using 2h", d);
            return 2 * 3600 * 1000L;
        }
    }

    /**
     * Expire les ranks.
     */
    public void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Expired entries are removed through the iterator from the lists of the map returned by
        // storage, so storage's own data changes in place before saveAll persists it.
        Map<String, List<VoteStorage.ActiveRank>> all = storage.getAllActiveRanks();
        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, List<VoteStorage.ActiveRank>> entry : all.entrySet()) {
            String username = entry.getKey();
            List<VoteStorage.ActiveRank> ranks = entry.getValue();
            Iterator<VoteStorage.ActiveRank> it = ranks.iterator();
            while (it.hasNext()) {
                VoteStorage.ActiveRank ar = it.next();
                if (ar.isExpired()) {
                    VotifierRewarded.LOGGER.info("[VotifierRewarded] Rank {} expired for {}", ar.rankName, ar.username);
                    // The provider rank is removed whether or not the player is online.
                    rankProvider.removeRank(server, ar.username, ar.rankName);

                    // Commandes expiration
                    for (RewardsConfig.Reward rew : config.getRewards()) {
                        // Every RANK_TEMP reward naming this rank, matched case-insensitively, has
                        // its expire commands run.
                        if (rew.type.equalsIgnoreCase("RANK_TEMP") && rew.rank.equalsIgnoreCase(ar.rankName)) {
                            ServerPlayer p = server.getPlayerList().getPlayerByName(ar.username);
                            if (p != null) {
                                // An online player gets the full placeholder set via
                                // executeCommands, using a synthetic vote built from the stored
                                // source service with a fixed address and the current time.
                                executeCommands(rew.commandsOnExpire, p, new Vote(ar.sourceService, ar.username, "0.0.0.0", String.valueOf(now)), rew);
                            } else {
                                // joueur offline: commandes sans player target
                                for (String cmd : rew.commandsOnExpire) {
                                    // Offline players only get %player% and %rank% substituted,
                                    // because the other placeholders need a live player object.
                                    String processed = cmd.replace("%player%", ar.username).replace("%rank%", ar.rankName);
                                    if (processed.startsWith("/")) processed = processed.substring(1);
                                    try {
                                        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput().withPermission(4), processed);
                                    } catch (Exception e) {
                                        VotifierRewarded.LOGGER.warn("Failed to execute expire command {}", processed);
                                    }
                                }
                            }
                        }
                    }
                    it.remove();
                    // This list only feeds the emptiness check below, so storage is written only
                    // on ticks where something expired.
                    toRemove.add(username + ":" + ar.rankName);
                }
            }
        }

        if (!toRemove.isEmpty()) {
            storage.saveAll();
        }
    }

    private void checkVoteParty() {
        RewardsConfig.VotePartyConfig vp = config.getVoteParty();
        if (!vp.enabled) return;

        // The party fires whenever the stored global count is at or above neededVotes. Without
        // resetAfter the count stays above the threshold, so the announcement and commands repeat
        // on every later online vote.
        int current = storage.getGlobalVoteCount();
        if (generalConfig.isDebug()) {
            VotifierRewarded.LOGGER.info("[VotifierRewarded] VoteParty {}/{}", current, vp.neededVotes);
        }

        if (current >= vp.neededVotes) {
            VotifierRewarded.LOGGER.info("[VotifierRewarded] VoteParty reached! {} votes", current);

            // Message chat global
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Each online player receives the announcement in their own language, with needed
                // and current filled in.
                String msgKey = vp.messageKey.isEmpty() ? "voteparty.reached" : vp.messageKey;
                String msg = I18n.format(I18n.get(p, msgKey), Map.of(
                    "needed", String.valueOf(vp.neededVotes),
                    "current", String.valueOf(current)
                ));
                p.sendSystemMessage(Component.literal(msg));
            }

            // Commandes globales
            for (String cmd : vp.commands) {
                // Only %needed% and %current% are replaced here; there is no target player for
                // party commands.
                String processed = cmd.replace("%needed%", String.valueOf(vp.neededVotes))
                    .replace("%current%", String.valueOf(current));
                if (processed.startsWith("/")) processed = processed.substring(1);
                try {
                    server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withSuppressedOutput().withPermission(4), processed);
                } catch (Exception e) {
                    VotifierRewarded.LOGGER.error("Failed to execute VoteParty command {}: {}", processed, e.getMessage());
                }
            }

            if (vp.resetAfter) {
                // Resetting happens after the commands ran, so %current% in them still shows the
                // count that triggered the party.
                storage.resetGlobalCount();
            }
        }
    }
}
