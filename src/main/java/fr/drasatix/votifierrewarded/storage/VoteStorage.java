/*
 * Keeps the plugin's vote state in memory and mirrors it to JSON files in a data folder: votes
 * waiting to be rewarded, timed ranks, per-player vote history and a global vote counter. Each
 * category has its own map or field and its own file. loadAll reads every file once, and the
 * matching save method rewrites a category's whole file after each change to it, while saveAll
 * writes all four. Player names are lowercased before use as map keys, so lookups ignore case. The
 * nested ActiveRank and VoteHistory classes are the values that Gson stores and reads back.
 */
package fr.drasatix.votifierrewarded.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import fr.drasatix.votifierrewarded.VotifierRewarded;
import fr.drasatix.votifierrewarded.votifier.Vote;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoteStorage {

    /**
     * Resolved once from the server folder; all four JSON files sit directly inside it.
     */
    private final Path dataDir;

    /**
     * Pretty printing indents the saved files; the same instance reads and writes every file.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // ── États en mémoire ──────────────────────────────────────────────────
    /** Votes reçus, en attente de récompense */
    private final Map<String, List<Vote>> pendingVotes = new ConcurrentHashMap<>();
    /** Rangs actifs par joueur */
    private final Map<String, List<ActiveRank>> activeRanks = new ConcurrentHashMap<>();
    /** Historique de votes par joueur */
    private final Map<String, VoteHistory> history = new ConcurrentHashMap<>();
    /** Total global de votes reçus */
    private int globalVoteCount = 0;

    public VoteStorage(Path serverDir) {
        this.dataDir = serverDir.resolve("data");
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    public void loadAll() {
        // Each file loads in its own try, so a file that fails to load does not keep the others
        // from loading.
        try {
            // Creates the data folder on first start so later writes have a target; if this
            // throws, none of the four loads run and the maps stay empty.
            Files.createDirectories(dataDir);
            try { loadPending(); } catch (Exception e) { VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to load pending votes", e); }
            try { loadActiveRanks(); } catch (Exception e) { VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to load active ranks", e); }
            try { loadHistory(); } catch (Exception e) { VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to load history", e); }
            try { loadGlobal(); } catch (Exception e) { VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to load global count", e); }
        } catch (Exception e) {
            VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to load storage", e);
        }
    }

    /**
     * The four saves share one try, so an exception from one skips the saves after it and is only
     * logged.
     */
    public void saveAll() {
        try {
            savePending();
            saveActiveRanks();
            saveHistory();
            saveGlobal();
        } catch (Exception e) {
            VotifierRewarded.LOGGER.error("[VotifierRewarded] Failed to save storage", e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Pending votes
    // ─────────────────────────────────────────────────────────────────────

    private void loadPending() throws IOException {
        Path file = dataDir.resolve("pending_votes.json");
        if (!Files.exists(file)) return;
        String json = Files.readString(file);
        Type type = new TypeToken<Map<String, List<Vote>>>() {}.getType();
        Map<String, List<Vote>> loaded = gson.fromJson(json, type);
        // putAll merges into what is already in memory instead of replacing it, and a file that
        // parses to null leaves the map untouched.
        if (loaded != null) pendingVotes.putAll(loaded);
    }

    private void savePending() throws IOException {
        // Serializes the whole map each time, so the file holds every player's pending list, not
        // only the one just changed.
        Files.writeString(dataDir.resolve("pending_votes.json"), gson.toJson(pendingVotes));
    }

    public void addPendingVote(Vote vote) {
        String key = vote.username().toLowerCase();
        // The first vote for a player creates the list and later votes append, so votes from
        // "Steve" and "steve" end up in the same list under "steve".
        pendingVotes.computeIfAbsent(key, k -> new ArrayList<>()).add(vote);
        try { savePending(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save pending", e); }
    }

    /** Retourne et supprime tous les votes en attente pour ce joueur */
    public List<Vote> getAndClearPending(String username) {
        String key = username.toLowerCase();
        // Removing the entry gives the caller the list itself; the file is rewritten even when
        // nothing was removed.
        List<Vote> votes = pendingVotes.remove(key);
        try { savePending(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save pending", e); }
        // Never returns null: a player with no pending votes gets a fresh empty list.
        return votes != null ? votes : new ArrayList<>();
    }

    public boolean hasPending(String username) {
        return pendingVotes.containsKey(username.toLowerCase());
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Active Ranks
    // ─────────────────────────────────────────────────────────────────────

    private void loadActiveRanks() throws IOException {
        Path file = dataDir.resolve("active_ranks.json");
        if (!Files.exists(file)) return;
        String json = Files.readString(file);
        Type type = new TypeToken<Map<String, List<ActiveRank>>>() {}.getType();
        Map<String, List<ActiveRank>> loaded = gson.fromJson(json, type);
        if (loaded != null) activeRanks.putAll(loaded);
    }

    private void saveActiveRanks() throws IOException {
        Files.writeString(dataDir.resolve("active_ranks.json"), gson.toJson(activeRanks));
    }

    public void addActiveRank(String username, ActiveRank rank) {
        String key = username.toLowerCase();
        activeRanks.computeIfAbsent(key, k -> new ArrayList<>()).add(rank);
        try { saveActiveRanks(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save ranks", e); }
    }

    public List<ActiveRank> getActiveRanks(String username) {
        // Returns the stored list itself when present, so a caller that changes it changes storage
        // without a save; an unknown player gets a new empty list that is not stored.
        return activeRanks.getOrDefault(username.toLowerCase(), new ArrayList<>());
    }

    public void removeActiveRank(String username, String rankName) {
        String key = username.toLowerCase();
        List<ActiveRank> list = activeRanks.get(key);
        if (list != null) {
            // Removes every entry with that rank name, ignoring case, whether expired or not.
            list.removeIf(r -> r.rankName.equalsIgnoreCase(rankName));
            // Dropping the emptied list keeps players with no ranks out of the map and out of
            // active_ranks.json.
            if (list.isEmpty()) activeRanks.remove(key);
            try { saveActiveRanks(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save ranks", e); }
        }
    }

    public Map<String, List<ActiveRank>> getAllActiveRanks() {
        // Exposes the live concurrent map rather than a copy; changes made through it reach the
        // file only at the next rank save.
        return activeRanks;
    }

    public boolean hasActiveRank(String username, String rankName) {
        List<ActiveRank> ranks = getActiveRanks(username);
        long now = System.currentTimeMillis();
        // Requires expireAt strictly after now, so a rank whose expireAt equals the current
        // millisecond no longer counts here, although isExpired still reports false for it.
        return ranks.stream().anyMatch(r ->
                r.rankName.equalsIgnoreCase(rankName) && r.expireAt > now);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  History
    // ─────────────────────────────────────────────────────────────────────

    private void loadHistory() throws IOException {
        Path file = dataDir.resolve("history.json");
        if (!Files.exists(file)) return;
        String json = Files.readString(file);
        Type type = new TypeToken<Map<String, VoteHistory>>() {}.getType();
        Map<String, VoteHistory> loaded = gson.fromJson(json, type);
        if (loaded != null) history.putAll(loaded);
    }

    private void saveHistory() throws IOException {
        Files.writeString(dataDir.resolve("history.json"), gson.toJson(history));
    }

    public void incrementHistory(String username, String site) {
        String key = username.toLowerCase();
        // The record keeps the name's casing from the first vote; later votes under another casing
        // update the same record without changing that name.
        VoteHistory h = history.computeIfAbsent(key, k -> new VoteHistory(username));
        h.totalVotes++;
        h.lastVoteTime = System.currentTimeMillis();
        // merge starts a site at 1 and adds 1 after that, so a third vote from one site turns 2
        // into 3.
        h.votesByService.merge(site, 1, Integer::sum);
        try { saveHistory(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save history", e); }
        // Global
        globalVoteCount++;
        // Every recorded vote also raises the global counter, which is saved to its own file right
        // after history.
        try { saveGlobal(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save global", e); }
    }

    public VoteHistory getHistory(String username) {
        // Returns null, not an empty record, for a player who has never voted.
        return history.get(username.toLowerCase());
    }

    /** Top N votants triés par totalVotes en descendant */
    public List<VoteHistory> getTopVoters(int limit) {
        List<VoteHistory> all = new ArrayList<>(history.values());
        // Sorts a copy by totalVotes, highest first, because it compares b to a.
        all.sort((a, b) -> Integer.compare(b.totalVotes, a.totalVotes));
        // Caps the result at the number of known players: a limit of 10 with 3 players returns all
        // 3, and a limit of 0 returns an empty list.
        return all.subList(0, Math.min(limit, all.size()));
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Global
    // ─────────────────────────────────────────────────────────────────────

    private void loadGlobal() throws IOException {
        Path file = dataDir.resolve("global.json");
        if (!Files.exists(file)) return;
        String json = Files.readString(file);
        JsonObject obj = gson.fromJson(json, JsonObject.class);
        // A file without the field leaves the counter at its current value.
        if (obj.has("globalVoteCount"))
            globalVoteCount = obj.get("globalVoteCount").getAsInt();
    }

    private void saveGlobal() throws IOException {
        Path file = dataDir.resolve("global.json");
        JsonObject obj = new JsonObject();
        // Stored as a one-field object such as {"globalVoteCount": 42}, the shape loadGlobal reads
        // back.
        obj.addProperty("globalVoteCount", globalVoteCount);
        Files.writeString(file, gson.toJson(obj));
    }

    public int getGlobalVoteCount() {
        return globalVoteCount;
    }

    public void setGlobalVoteCount(int count) {
        // Overwrites the count rather than adding to it, and saves at once.
        this.globalVoteCount = count;
        try { saveGlobal(); } catch (IOException e) { VotifierRewarded.LOGGER.warn("Failed save global", e); }
    }

    public void resetGlobalCount() {
        setGlobalVoteCount(0);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Inner classes
    // ─────────────────────────────────────────────────────────────────────

    public static class ActiveRank {
        public String username;
        public String rankName;
        public long startAt;
        public long expireAt;
        public String sourceService;

        /**
         * This no-argument constructor lets Gson build instances when reading active_ranks.json.
         */
        public ActiveRank() {}

        public ActiveRank(String username, String rankName, long durationMs, String sourceService) {
            this.username = username;
            this.rankName = rankName;
            this.startAt = System.currentTimeMillis();
            // Absolute end time in epoch milliseconds: a duration of 3600000 started at 1000
            // expires at 3601000.
            this.expireAt = this.startAt + durationMs;
            this.sourceService = sourceService;
        }

        public boolean isExpired() {
            // Only a time strictly after expireAt counts as expired, so at exactly expireAt the
            // rank is not yet expired by this test.
            return System.currentTimeMillis() > expireAt;
        }

        public long getRemainingMs() {
            // Clamped at zero so an expired rank reports 0 remaining instead of a negative span.
            return Math.max(0, expireAt - System.currentTimeMillis());
        }
    }

    public static class VoteHistory {
        public String username;
        public int totalVotes = 0;
        public long lastVoteTime = 0;
        /**
         * Initialized here so a record read from JSON without this field still has a usable map,
         * because Gson runs the no-argument constructor.
         */
        public Map<String, Integer> votesByService = new HashMap<>();

        public VoteHistory() {}
        public VoteHistory(String username) {
            this.username = username;
        }
    }
}
