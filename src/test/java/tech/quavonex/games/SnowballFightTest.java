/*
 * Plays Snowball Fight rounds on a scripted test server after writing a short config for each
 * test. Every test joins two players with JOIN and then checks lives lost to snowball hits and
 * falls, the hit cooldown, ammo refills and who wins when lives or time run out.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Snowball Fight: lives lost to snowball hits and falls. */
class SnowballFightTest {
    @TempDir Path dir;

    /**
     * Waiting 2 s first, then both players join the snowball arena; each test sets its config
     * before running this.
     */
    private static final String[] JOIN = {"wait 2", "connect alice", "connect bob",
            "cmd alice games join snowball", "cmd bob games join snowball"};

    @Test
    void lastOneWithLivesWins() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  snowball: {countdown: 1, between-rounds: 1, lives: 2}\n");
            // With 2 lives, one hit leaves bob 1; falling to Y 90 costs the last, so alice wins.
            s.run(JOIN).run("wait 2", "shoot alice bob snowball", "look bob", "move bob 0.5 90 0.5", "wait 1");
            assertTrue(s.said("actionbar Hit by alice! 1 life left"));
            assertTrue(s.said("bob fell out - 1 left"));
            assertTrue(s.said("[QuavonexGames] snowball ended: alice won (2 started)"));
        }
    }

    @Test
    void hitsAndFallsEachCostOneLife() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  snowball: {countdown: 1, between-rounds: 1, lives: 3}\n");
            // Own snowballs don't count, nor a second hit within 600 ms.
            s.run(JOIN).run("wait 2", "shoot alice bob snowball", "shoot alice bob snowball",
                    "shoot alice alice snowball", "look bob", "look alice");
            assertTrue(s.said("actionbar Hit by alice! 2 lives left"));
            assertEquals(1, s.lines("actionbar Hit by").size());
            // A fall with lives left puts you back on the ring.
            s.run("move bob 0.5 90 0.5", "look bob");
            assertTrue(s.said("actionbar You fell - 1 life left"));
            assertEquals(100, s.player("bob").getLocation().getY());
            // Waiting a real 600 ms clears the cooldown, so this third counted loss takes bob's
            // last life.
            Thread.sleep(600);
            s.run("shoot alice bob snowball");
            assertTrue(s.said("bob was snowed under by alice - 1 left"));
        }
    }

    @Test
    void ammoRefillsToSixteenAndTimeUpGoesToMostLives() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  snowball: {countdown: 1, between-rounds: 1, max-seconds: 4}\n");
            // After alice throws, her stack refills over time up to 16. At the 4-second limit
            // alice has lost no life and bob one, so alice wins.
            s.run(JOIN).run("wait 2", "shoot alice bob snowball", "drop alice", "wait 4", "look alice", "look bob");
            // Two snowballs every other second.
            assertTrue(s.said("inventory [0: SNOWBALL x4]"));
            assertTrue(s.said("inventory [0: SNOWBALL x16]"));
            assertTrue(s.said("[QuavonexGames] snowball ended: alice won (2 started)"));
        }
    }
}
