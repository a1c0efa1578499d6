/*
 * Checks the finer rules behind the jobs one case at a time: duration parsing, chance and
 * cooldown, stack modes, the NONE rank backend, item edge cases, the vote party without reset,
 * refused V1 and V2 messages, and text fallback. Most tests go through voteWith, which writes
 * rewards.json, boots, logs a player in and sends test votes. The stack mode test boots and stops
 * once per mode itself.
 */
package fr.drasatix.votifierrewarded;

import fr.drasatix.votifierrewarded.lang.I18n;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends ServerTestBase {

    /** Boots with these rewards, logs Alice in and gives her the number of test votes. */
    void voteWith(String rewards, int votes) throws Exception {
        // The vote party is turned off, so its broadcasts and commands add nothing to the lines
        // the tests count.
        write("rewards.json", "{\"rewards\": [" + rewards + "], \"voteParty\": {\"enabled\": false}}");
        boot();
        console("join Alice");
        for (int i = 0; i < votes; i++) console("votifier test Alice");
    }

    @Test
    void durationsTakeTheirUnitAndFallBackToTwoHours() throws Exception {
        String[] durations = {"30s", "10m", "2h", "1d", "3", "", "abc", "30 minutes"};
        // The units s, m, h and d multiply by 1, 60, 3600 and 86400, so a bare 3 gives 3 × 3600 =
        // 10800. An empty or unreadable value gives 7200, and "30 minutes" gives 1800.
        long[] seconds = {30, 600, 7200, 86400, 10800, 7200, 7200, 1800};
        StringBuilder rewards = new StringBuilder();
        for (int i = 0; i < durations.length; i++) {
            rewards.append(i > 0 ? "," : "").append("{\"type\": \"RANK_TEMP\", \"rank\": \"r").append(i).append("\", \"duration\": \"").append(durations[i]).append("\"}");
        }
        voteWith(rewards.toString(), 1);
        for (int i = 0; i < durations.length; i++) {
            // Each reward carries its own rank r<i>, so a count of 1 ties each addtemp line to
            // exactly one duration.
            assertEquals(1, count("[server runs] lp user Alice parent addtemp r" + i + " " + seconds[i] + "s"), durations[i]);
        }
    }

    @Test
    void chanceAndCooldownDecideWhetherARewardIsGiven() throws Exception {
        voteWith("{\"id\": \"never\", \"chance\": 0, \"commandsOnGive\": [\"say never\"]},"
                + "{\"id\": \"always\", \"chance\": 100, \"commandsOnGive\": [\"say always\"]},"
                + "{\"id\": \"hourly\", \"cooldownSeconds\": 3600, \"commandsOnGive\": [\"/say hourly %votes_total%\"]}", 2);
        // After two votes, chance 0 has never run and chance 100 has run twice. The one-hour
        // cooldown blocks the second vote, so the hourly command runs once, with %votes_total%
        // reading 1 and its leading slash dropped.
        assertEquals(0, count("say never"));
        assertEquals(2, count("[server runs] say always"));
        assertEquals(1, count("[server runs] say hourly 1"));
    }

    @Test
    void stackModesDecideWhatASecondRankDoes() throws Exception {
        // mode: rank given, rank removed, "already" messages, ranks stored after two votes
        Map<String, List<Integer>> expected = Map.of(
                "IGNORE", List.of(1, 0, 1, 1), "RESET", List.of(2, 1, 0, 1), "STACK", List.of(2, 0, 0, 2));
        // @BeforeEach runs only once per test, so each mode clears the config, empties the
        // captured output and stops its own server. After two votes, IGNORE gives the rank once
        // and sends the "already" message. RESET removes the rank and gives it again, leaving one
        // stored rank, and STACK gives it twice and keeps two entries.
        for (var mode : expected.entrySet()) {
            cleanConfig();
            output.reset();
            general("\"stackMode\": \"" + mode.getKey() + "\"");
            voteWith("{\"type\": \"RANK_TEMP\", \"rank\": \"vip\", \"duration\": \"1h\"}", 2);
            List<Integer> seen = List.of((int) count("parent addtemp vip"), (int) count("parent remove vip"),
                    (int) count("you already have this rank"), storage().getActiveRanks("Alice").size());
            assertEquals(mode.getValue(), seen, mode.getKey());
            stop();
        }
    }

    @Test
    void rankBackendNoneLeavesTheRankToTheRewardCommands() throws Exception {
        // With NONE no lp command runs, yet the reward's own command still runs and the rank is
        // still recorded as active.
        general("\"rankProvider\": \"NONE\"");
        voteWith("{\"type\": \"RANK_TEMP\", \"rank\": \"vip\", \"commandsOnGive\": [\"team join vip %player%\"]}", 1);
        assertEquals(0, count("lp user"));
        assertEquals(1, count("[server runs] team join vip Alice"));
        assertTrue(storage().hasActiveRank("Alice", "vip"));
    }

    @Test
    void unknownItemIsSkippedAndBadNbtGivesThePlainItem() throws Exception {
        voteWith("{\"type\": \"ITEM\", \"commandsOnGive\": [\"say items\"], \"items\": [{\"itemId\": \"minecraft:unobtainium\"},"
                + " {\"itemId\": \"minecraft:diamond\", \"amount\": 3, \"nbt\": \"not nbt\"}, {\"itemId\": \"emerald\", \"nbt\": \"{Vote:1b}\"}]}", 1);
        List<String> lines = out().lines().toList();
        // An unknown id gives nothing. An nbt string that does not parse still gives the item with
        // its amount, and an id without a namespace is read as minecraft:. The reward's commands
        // run as well.
        assertEquals(0, count("unobtainium"));
        assertTrue(lines.contains("[Alice receives] 3 minecraft:diamond"));
        assertTrue(lines.contains("[Alice receives] 1 minecraft:emerald {minecraft:custom_data={\"Vote\":\"1b\"}}"));
        assertEquals(1, count("[server runs] say items"));
    }

    @Test
    void votePartyWithoutResetFiresAgain() throws Exception {
        // The rewards key is left out, so no reward runs and only the party shows. With
        // neededVotes 1 and no reset each vote reaches the goal, giving two parties and a count of
        // 2.
        write("rewards.json", "{\"voteParty\": {\"neededVotes\": 1, \"resetAfter\": false}}");
        boot();
        console("join Alice");
        console("votifier test Alice");
        console("votifier test Alice");
        assertEquals(2, count("[to Alice] Vote party!"));
        assertEquals(2, storage().getGlobalVoteCount());
    }

    @Test
    void badV1BlocksAreRefused() throws Exception {
        boot();
        // The seeded Random makes the same noise on each run. The four messages are 256 random
        // bytes, 10 zero bytes, a block whose first line is not VOTE, and a block with too few
        // lines; none may be counted.
        byte[] noise = new byte[256];
        new Random(1).nextBytes(noise);
        exchange(challenge -> noise);
        exchange(challenge -> new byte[10]);
        sendV1("HELLO\nTopSite\nAlice\n1.2.3.4\n0");
        sendV1("VOTE\nTopSite\nAlice");
        assertEquals(0, storage().getGlobalVoteCount());
    }

    @Test
    void v2NeedsTheSignatureOfTheServiceOrDefaultTokenAndTheChallenge() throws Exception {
        write("tokens.json", "{\"defaultToken\": \"default-secret\", \"services\": {\"SiteA\": \"site-a-secret\"}}");
        boot();
        sendV2("SiteA", "wrong-secret", true);
        sendV2("SiteA", "site-a-secret", false);
        assertEquals(0, storage().getGlobalVoteCount());
        // SiteB has no token of its own, so it is checked against the default token; the test also
        // expects SiteA signed with the default token to be accepted.
        sendV2("SiteB", "default-secret", true);
        sendV2("SiteA", "default-secret", true);
        assertEquals(Map.of("SiteA", 1, "SiteB", 1), storage().getHistory("Alice").votesByService);
    }

    @Test
    void textsFallBackToEnglishThenToTheKey() throws IOException {
        // Written before load, so the bundled fr_fr is not copied over it, while en_us is still
        // copied because it is missing.
        write("lang/fr_fr.json", "{\"vote.thanks\": \"Merci %player% !\"}");
        I18n.load(CONFIG);
        assertTrue(Files.exists(CONFIG.resolve("lang/en_us.json")));
        assertEquals("Merci Marie !", I18n.format(I18n.get("fr_fr", "vote.thanks"), Map.of("player", "Marie")));
        // vote.offline is absent from this fr_fr, de_de has no file, and no.such.key exists
        // nowhere, so the answers come from en_us, then en_us again, then the key itself.
        assertEquals(I18n.getWithFallback("vote.offline"), I18n.get("fr_fr", "vote.offline"));
        assertEquals(I18n.getWithFallback("vote.thanks"), I18n.get("de_de", "vote.thanks"));
        assertEquals("no.such.key", I18n.get("fr_fr", "no.such.key"));
    }
}
