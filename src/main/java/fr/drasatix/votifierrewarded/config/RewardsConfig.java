/*
 * Holds rewards.json as a list of rewards and one vote party setting, which JsonConfig.load reads
 * and first writes out when the file is missing. Gson fills the public fields of the nested
 * classes by name, so each JSON key matches a field, and any key left out of the file keeps the
 * initializer value given here.
 */
package fr.drasatix.votifierrewarded.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** rewards.json: what a vote gives, and the vote party. */
public class RewardsConfig {

    private List<Reward> rewards = new ArrayList<>();
    private VotePartyConfig voteParty = new VotePartyConfig();

    /** The file's defaults give one reward of each type and a vote party. */
    public static RewardsConfig load(Path configDir) throws IOException {
        // The supplier runs only when the file is missing or reads as null: its result becomes the
        // file's first contents, or stands in for an empty file without rewriting it.
        return JsonConfig.load(configDir, "rewards.json", RewardsConfig.class, () -> {
            Reward items = new Reward("vote_items", "ITEM");
            items.items.add(new RewardItem("minecraft:diamond", 2, ""));
            items.items.add(new RewardItem("minecraft:golden_apple", 1, "{VoteReward:1b}"));
            Reward rank = new Reward("vip_temp", "RANK_TEMP");
            rank.rank = "vip";
            // A duration of 2h reaches LuckPerms as 7200s, as the jobs test expects in its lp
            // addtemp line.
            rank.duration = "2h";
            // %player% and %rank% are filled in when the command runs, giving for example "tell
            // Alice Your vip rank has expired" once the rank expires.
            rank.commandsOnExpire.add("tell %player% Your %rank% rank has expired, vote again to get it back!");
            Reward command = new Reward("vote_xp", "COMMAND");
            command.commandsOnGive.add("xp add %player% 100");
            RewardsConfig config = new RewardsConfig();
            config.rewards.addAll(List.of(items, rank, command));
            config.voteParty.commands.add("give @a minecraft:diamond 1");
            return config;
        });
    }

    public List<Reward> getRewards() { return rewards; }
    public VotePartyConfig getVoteParty() { return voteParty; }

    public static class Reward {
        public String id = "";
        public boolean enabled = true;
        /** Percent: 100 always gives the reward, 0 never. */
        public int chance = 100;
        public int cooldownSeconds = 0;
        /** COMMAND, ITEM or RANK_TEMP. */
        public String type = "COMMAND";
        public String rank = "";
        /** Such as 30s, 10m, 2h or 7d; a bare number counts as hours. */
        public String duration = "";
        public String messageKey = "";
        /**
         * An ITEM reward gives one stack per entry; an entry with an unknown item id gives
         * nothing.
         */
        public List<RewardItem> items = new ArrayList<>();
        public List<String> commandsOnGive = new ArrayList<>();
        public List<String> commandsOnExpire = new ArrayList<>();

        /**
         * Gson builds each entry through this constructor, which lets the field initializers above
         * fill in whatever a JSON entry leaves out.
         */
        public Reward() {}

        Reward(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    public static class RewardItem {
        public String itemId = "";
        public int amount = 1;
        /** Optional SNBT compound, stored on the stack as custom data. */
        public String nbt = "";

        public RewardItem() {}

        RewardItem(String itemId, int amount, String nbt) {
            this.itemId = itemId;
            this.amount = amount;
            this.nbt = nbt;
        }
    }

    public static class VotePartyConfig {
        public boolean enabled = true;
        /**
         * The party fires when the global count reaches neededVotes. With resetAfter true the
         * count then goes back to 0; with false it keeps rising, so with neededVotes 1 each
         * further vote fires the party again.
         */
        public int neededVotes = 50;
        public String messageKey = "";
        public List<String> commands = new ArrayList<>();
        public boolean resetAfter = true;
    }
}
