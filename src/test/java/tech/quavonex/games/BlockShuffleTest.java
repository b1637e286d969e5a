/*
 * Checks Block Shuffle on a scripted server. shuffle configures the game, joins alice and bob plus
 * any extra commands, starts the round and parks bob on bedrock so he never stands on his target.
 * targets recovers each announced block from chat, so a test can place that block under a player
 * and stand them on it. Assertions then read the chat and the game's player set for finds,
 * eliminations, round timing and winners.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Block Shuffle: stand on your block each round or be out; last one in wins. */
class BlockShuffleTest {
    @TempDir Path dir;

    /** A round just past GO, with bob on bedrock, which no round asks for. */
    TestServer shuffle(String settings, String... more) throws Exception {
        TestServer s = new TestServer(dir);
        // A countdown of 1 and a floor of 2 seconds per round keep rounds short enough for the
        // waits below.
        s.config("games:\n  blockshuffle:\n    countdown: 1\n    min-seconds: 2\n" + settings);
        // 1.5 s after the start is GO, before the first check finds anyone on the grass
        s.run("connect alice", "connect bob", "op alice", "wait 2", "cmd alice games join blockshuffle",
                "cmd bob games join blockshuffle");
        // Extra commands run before the start, so a player connected here is in the same round.
        s.run(more);
        s.run("cmd alice games start blockshuffle", "wait 1.5",
                "place bob 50 63 50 bedrock", "move bob 50.5 64 50.5");
        return s;
    }

    /** The blocks a player was told to stand on, round by round. */
    static List<Material> targets(TestServer s, String who) {
        // Takes the text after the last period of each round line and upper-cases it with
        // Locale.ROOT, so it matches a Material constant whatever the JVM's locale. For example, a
        // tail of stone gives STONE.
        return s.lines("[" + who + "] [GAMES] blockshuffle » Round").stream()
                .map(l -> Material.valueOf(l.substring(l.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT))).toList();
    }

    @Test
    void whoDoesNotFindTheirBlockIsOut() throws Exception {
        try (TestServer s = shuffle("    round-seconds: 5\n")) {
            // no player-on-player, not even with a bow
            s.run("shoot bob alice arrow");
            assertEquals(20, s.player("alice").getHealth());
            // alice's first target is placed at 40 63 40 and she stands on it. The five-second
            // wait then ends the round.
            s.run("place alice 40 63 40 " + targets(s, "alice").getFirst(), "move alice 40.5 64 40.5", "wait 5");
            assertTrue(s.said("alice found their"));
            assertTrue(s.said("bob didn't find"));
            assertTrue(s.said("[QuavonexGames] blockshuffle ended: alice won (2 started)"));
        }
    }

    @Test
    void aFinderWhoLeavesDoesNotPutTheOthersOut() throws Exception {
        try (TestServer s = shuffle("    round-seconds: 5\n", "connect carol", "cmd carol games join blockshuffle")) {
            // carol is parked on bedrock like bob, and alice leaves one second after finding hers.
            // With the only finder gone, the round ends as if nobody found theirs, so nobody is
            // out.
            s.run("place carol 60 63 60 bedrock", "move carol 60.5 64 60.5",
                    "place alice 40 63 40 " + targets(s, "alice").getFirst(), "move alice 40.5 64 40.5", "wait 1", "cmd alice games leave", "wait 5");
            assertTrue(s.said("Nobody found their block - everyone stays in!"));
            assertTrue(s.game("blockshuffle").playing(s.player("carol")));
        }
    }

    @Test
    void roundsShortenToTheFloorAndHardenUntilMaxRoundsLetsEveryoneWin() throws Exception {
        // Round lengths go 4, then 3, then stay at the min-seconds floor of 2 for the rest of the
        // six rounds.
        try (TestServer s = shuffle("    round-seconds: 4\n    shorter-by: 1\n    max-rounds: 6\n")) {
            // alice and bob both stand on bedrock, so nobody finds a block and all six rounds are
            // played.
            s.run("place alice 40 63 40 bedrock", "move alice 40.5 64 40.5", "wait 5", "look alice", "wait 35");
            // the pause between rounds shows an empty bar, as its time shows 0:00
            assertTrue(s.said("  bossbar Block Shuffle · round 1 · 0:00 (0.0)"));
            // The last four characters of each Find title are its m:ss time.
            assertEquals(List.of("0:04", "0:03", "0:02", "0:02", "0:02", "0:02"), s.lines("[alice] title: Find:").stream()
                    .map(l -> l.substring(l.length() - 4)).toList());
            List<Material> t = targets(s, "alice");
            // The pool expected for each round: two easy, three medium, then hard.
            List<List<Material>> pools = List.of(BlockShuffle.EASY, BlockShuffle.EASY, BlockShuffle.MEDIUM,
                    BlockShuffle.MEDIUM, BlockShuffle.MEDIUM, BlockShuffle.HARD);
            for (int r = 0; r < 6; r++) assertTrue(pools.get(r).contains(t.get(r)), "round " + (r + 1) + ": " + t.get(r));
            // nobody found theirs, so nobody was out
            assertEquals(6, s.lines("[alice] [GAMES] Games » Nobody found their block").size());
            assertTrue(s.said("[QuavonexGames] blockshuffle ended: alice, bob won (2 started)"));
        }
    }

    @Test
    void forcedSoloGameGoesOnUntilMaxRoundsPass() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // With max-rounds 2 and 2-second rounds, the twelve-second wait below spans both
            // rounds.
            s.config("games:\n  blockshuffle:\n    countdown: 1\n    round-seconds: 2\n    min-seconds: 2\n    max-rounds: 2\n");
            s.run("connect alice", "op alice", "wait 2", "cmd alice games join blockshuffle", "cmd alice games start blockshuffle force",
                    "wait 1.5", "place alice 40 63 40 bedrock", "move alice 40.5 64 40.5", "wait 12");
            // One announced target per round, so exactly two.
            assertEquals(2, targets(s, "alice").size());
            assertTrue(s.said("[QuavonexGames] blockshuffle ended: alice won (1 started)"));
        }
    }
}
