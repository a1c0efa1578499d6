/*
 * Exercises each job of the mod end to end through the harness: startup defaults and storage, the
 * vote listener's lifecycle, V1 and V2 votes, rewards for online and offline voters, rank expiry,
 * the vote party, the player and admin commands, and storage across a restart. Each test starts
 * from a config directory that ServerTestBase has cleared, boots a fresh server, and drives it
 * with console lines and ticks. It then checks the captured output lines and the storage object;
 * files written with write before boot act as earlier state.
 */
package fr.drasatix.votifierrewarded;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test for each job of the mod, run as the launcher runs it. */
class JobsTest extends ServerTestBase {

    @Test
    void startWritesTheDefaultsAndLoadsStorage() throws Exception {
        // Written before boot, so reading back a global count of 7 proves that storage is loaded
        // at start; every config file in the list below must then be created with its defaults.
        write("data/global.json", "{\"globalVoteCount\": 7}");
        boot();
        for (String file : List.of("general.json", "tokens.json", "rewards.json", "sites.json", "lang/en_us.json", "lang/fr_fr.json")) {
            assertTrue(Files.exists(CONFIG.resolve(file)), file);
        }
        // The port comes from the general.json the harness writes. stackMode is absent from that
        // file, so it keeps its STACK default.
        assertEquals(port, VotifierRewarded.getInstance().getGeneralConfig().getPort());
        assertEquals("STACK", VotifierRewarded.getInstance().getGeneralConfig().getStackMode());
        assertEquals(7, storage().getGlobalVoteCount());
    }

    @Test
    void listenerOpensWithTheKeysAndClosesWithStorageSaved() throws Exception {
        boot();
        assertTrue(Files.exists(CONFIG.resolve("keys/public.key")));
        // The listener greets each connection at once, and the first byte of its greeting is 'V'.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertEquals('V', socket.getInputStream().read());
        }
        stop();
        // A connection may still be taken while the accept thread leaves, but not for long.
        boolean refused = false;
        // Up to 50 tries, each holding its connection for 20 ms, give the listener about a second
        // to stop accepting.
        for (int attempt = 0; attempt < 50 && !refused; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                Thread.sleep(20);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
        // history.json exists after stop, which shows that storage is saved on the stopping event.
        assertTrue(Files.exists(CONFIG.resolve("data/history.json")));
    }

    @Test
    void v1VoteIsAccepted() throws Exception {
        boot();
        // A V1 block is a set of newline-separated lines: VOTE, service, username, address and
        // timestamp.
        sendV1("VOTE\nTopSite\nAlice\n1.2.3.4\n1700000000000\n");
        assertTrue(storage().hasPending("Alice"));
        // The vote is kept as pending because the player is offline, and it is counted under its
        // service.
        assertEquals(1, storage().getHistory("Alice").votesByService.get("TopSite"));
    }

    @Test
    void v2VoteIsAccepted() throws Exception {
        write("tokens.json", "{\"defaultToken\": \"default-secret\", \"services\": {\"SiteA\": \"site-a-secret\"}}");
        boot();
        // The reply to an accepted V2 vote is exactly this JSON line, ending in CRLF.
        assertEquals("{\"status\":\"ok\"}\r\n", sendV2("SiteA", "site-a-secret", true));
        assertTrue(storage().hasPending("Alice"));
    }

    @Test
    void onlineVoterGetsEachRewardAndOthersTheBroadcastInTheirLanguage() throws Exception {
        boot();
        // Marie's client language is fr_fr, so her broadcast line comes from the French texts.
        console("join Alice");
        console("join Marie fr_fr");
        console("votifier test Alice");
        List<String> lines = out().lines().toList();
        assertTrue(lines.contains("[Alice receives] 2 minecraft:diamond"));
        // The golden apple's nbt {VoteReward:1b} shows up as a custom_data component on the stack.
        assertTrue(lines.contains("[Alice receives] 1 minecraft:golden_apple {minecraft:custom_data={\"VoteReward\":\"1b\"}}"));
        // The default 2h duration reaches LuckPerms as 2 × 3600 = 7200s.
        assertTrue(lines.contains("[server runs] lp user Alice parent addtemp vip 7200s"));
        assertTrue(lines.contains("[to Alice] Alice, you got the rank vip for 2h!"));
        assertTrue(lines.contains("[server runs] xp add Alice 100"));
        assertTrue(lines.contains("[to Alice] Thank you for voting on testService, Alice!"));
        assertTrue(lines.contains("[to Marie] Alice a voté sur testService ! Tapez /vote pour voter aussi."));
        // The voter gets the thank-you line but not the broadcast meant for the other players.
        assertEquals(0, count("[to Alice] Alice voted"));
    }

    @Test
    void offlineVoteIsRewardedAtLogin() throws Exception {
        boot();
        console("votifier test Bob");
        assertTrue(storage().hasPending("Bob"));
        long start = System.nanoTime();
        console("join Bob");
        // The login must return within 500 ms, so the pending reward is given on later ticks
        // rather than during the join.
        assertTrue(System.nanoTime() - start < 500_000_000L, "the login held the server thread");
        // Up to 100 ticks, 50 ms apart, allow about five seconds; the loop stops as soon as the
        // pending vote is cleared.
        for (int tick = 0; tick < 100 && storage().hasPending("Bob"); tick++) {
            Thread.sleep(50);
            server.tickServer();
        }
        assertTrue(out().contains("[to Bob] Thank you for voting on testService while you were away, Bob!"));
        assertTrue(out().contains("[Bob receives] 2 minecraft:diamond"));
        assertFalse(storage().hasPending("Bob"));
    }

    @Test
    void expiredRankIsRemovedAfterAMinuteOfTicks() throws Exception {
        // With startAt 0 and expireAt 1 the rank has long expired at boot, so only the check
        // schedule decides when it is removed.
        write("data/active_ranks.json", "{\"alice\": [{\"username\": \"Alice\", \"rankName\": \"vip\", \"startAt\": 0, \"expireAt\": 1, \"sourceService\": \"SiteA\"}]}");
        boot();
        // No removal happens over the first 1199 ticks; the 1200th tick runs it, and the default
        // reward's commandsOnExpire run with it.
        for (int tick = 1; tick < 1200; tick++) server.tickServer();
        assertEquals(0, count("parent remove"));
        server.tickServer();
        assertEquals(1, count("[server runs] lp user Alice parent remove vip"));
        assertEquals(1, count("[server runs] tell Alice Your vip rank has expired"));
        assertTrue(storage().getActiveRanks("Alice").isEmpty());
    }

    @Test
    void votePartyRewardsEveryoneAndResets() throws Exception {
        write("rewards.json", "{\"rewards\": [], \"voteParty\": {\"neededVotes\": 2, \"commands\": [\"say party %current%/%needed%\"]}}");
        boot();
        console("join Alice");
        console("join Marie fr_fr");
        console("votifier test Alice");
        // The first vote makes 1/2, so nothing containing "party" is printed yet.
        assertEquals(0, count("party"));
        console("votifier test Alice");
        assertTrue(out().contains("[to Alice] Vote party! 2/2 votes reached"));
        assertTrue(out().contains("[to Marie] Vote party ! 2/2 votes atteints"));
        assertEquals(1, count("[server runs] say party 2/2"));
        // resetAfter defaults to true, so the count goes back to 0 after the party.
        assertEquals(0, storage().getGlobalVoteCount());
    }

    @Test
    void voteListsTheEnabledSitesWithLinks() throws Exception {
        write("sites.json", "{\"sites\": [{\"name\": \"SiteA\", \"url\": \"https://a.example/vote\", \"protocol\": \"V2\"},"
                + " {\"name\": \"SiteB\", \"url\": \"https://b.example/vote\", \"protocol\": \"V1\", \"enabled\": false}]}");
        boot();
        console("vote");
        List<String> lines = out().lines().toList();
        assertTrue(lines.contains("SiteA (V2): https://a.example/vote [OPEN_URL: https://a.example/vote]"));
        // SiteB is disabled, so none of its text appears; the last line shows the global count.
        assertFalse(out().contains("SiteB"));
        assertTrue(lines.contains("VoteParty: 0 votes"));
    }

    @Test
    void votesShowsThePlayersTotalAndRefusesTheConsole() throws Exception {
        // History keys are lower-case names, while username keeps the case that players see.
        write("data/history.json", "{\"alice\": {\"username\": \"Alice\", \"totalVotes\": 3}}");
        boot();
        console("join Alice");
        console("as Alice votes");
        console("votes");
        assertTrue(out().contains("[to Alice] Tes votes: 3"));
        assertTrue(out().lines().toList().contains("Commande joueur uniquement"));
    }

    @Test
    void votesTopShowsAtMostTenVoters() throws Exception {
        StringBuilder history = new StringBuilder("{");
        for (int i = 1; i <= 12; i++) {
            // Twelve players, p1 to p12, with totals 1 to 12 make a ranking with P12 first.
            history.append(i > 1 ? "," : "").append("\"p").append(i).append("\": {\"username\": \"P").append(i).append("\", \"totalVotes\": ").append(i).append("}");
        }
        write("data/history.json", history + "}");
        boot();
        console("votes top");
        assertTrue(out().contains("=== Top voters ==="));
        // Each listed line contains " votes" and the header does not, so ten such lines means the
        // list stops at ten.
        assertEquals(10, count(" votes"));
        assertEquals(1, count("#1 P12 - 12 votes"));
    }

    @Test
    void reloadTellsOfTheRestartToOperatorsOnly() throws Exception {
        boot();
        console("votifier reload");
        console("join Alice");
        console("as Alice votifier reload");
        // Only the console's reload is answered. The player, who has no operator level, gets the
        // unknown-command reply instead.
        assertEquals(1, count("Reload requested"));
        assertTrue(out().contains("[to Alice] Unknown or incomplete command"));
    }

    @Test
    void testVoteRewardsAnOnlinePlayerOnceAndKeepsAnOfflineOne() throws Exception {
        boot();
        console("join Alice");
        console("votifier test Alice SiteA");
        assertTrue(out().contains("[to Alice] Thank you for voting on SiteA, Alice!"));
        // A test vote for an online player is rewarded and counted once; one for an offline player
        // is counted and kept pending.
        assertEquals(1, storage().getHistory("Alice").totalVotes);
        console("votifier test Bob");
        assertTrue(storage().hasPending("Bob"));
        assertEquals(1, storage().getHistory("Bob").totalVotes);
    }

    @Test
    void keyShowsThePublicKeyOrTheFailure() throws Exception {
        boot();
        console("votifier key");
        String key = Files.readString(CONFIG.resolve("keys/public.key"));
        // The key is shown cut to its first 100 characters, followed by "...".
        assertTrue(out().contains(key.substring(0, 100) + "..."));
        Files.delete(CONFIG.resolve("keys/public.key"));
        console("votifier key");
        assertTrue(out().contains("Public key not found at"));
    }

    @Test
    void storageIsReadBackAfterARestart() throws Exception {
        boot();
        console("join Alice");
        // Alice is online and gets the default vip rank, Bob is offline and stays pending, and the
        // global count reaches 2.
        console("votifier test Alice");
        console("votifier test Bob");
        stop();
        for (String file : List.of("history.json", "pending_votes.json", "active_ranks.json", "global.json")) {
            assertTrue(Files.exists(CONFIG.resolve("data").resolve(file)), file);
        }
        boot();
        assertEquals(1, storage().getHistory("Alice").totalVotes);
        assertTrue(storage().hasPending("Bob"));
        assertTrue(storage().hasActiveRank("Alice", "vip"));
        assertEquals(2, storage().getGlobalVoteCount());
        // A name with no votes has no history entry at all.
        assertNull(storage().getHistory("Carol"));
        stop();
        // A broken pending_votes.json must not stop the other storage files from loading at the
        // next boot.
        write("data/pending_votes.json", "{");
        boot();
        assertEquals(1, storage().getHistory("Alice").totalVotes);
    }
}
