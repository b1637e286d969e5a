package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Survival Games: loot chests, the grace period, the border, the last one alive. */
class SurvivalGamesTest {
    @TempDir Path dir;

    // Rounds start after 2 s: the start-up sweep of old world folders would take a new arena too.
    private static final String[] JOIN = {"wait 2", "connect alice", "connect bob", "cmd alice games join survivalgames",
            "cmd bob games join survivalgames", "console games start survivalgames"};

    @Test
    void lastOneAliveWins() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  survivalgames:\n    countdown: 1\n    grace-seconds: 1\n    radius: 30\n");
            s.run(JOIN).run("wait 3", "block survivalgames 3 64 0", "hit bob alice 20", "wait 1");
            // one of the eight chests around the middle, filled before GO
            assertTrue(s.lines("3 64 0 CHEST [").getFirst().contains(" x"));
            assertTrue(s.said("[bob] [GAMES] survivalgames » ☠ alice was killed by bob - 1 left"));
            assertTrue(s.said("[alice] title: bob | wins survivalgames!"));
            assertTrue(s.said("survivalgames ended: bob won (2 started)"));
        }
    }

    @Test
    void graceRefillAndBorder() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  survivalgames:\n    countdown: 1\n    grace-seconds: 4\n    refill-seconds: 4\n"
                    + "    shrink-after-seconds: 4\n    final-radius: 5\n    radius: 30\n");
            s.run(JOIN).run("wait 2", "hit bob alice", "move alice 0.5 -200 0.5");
            // in grace only a player's hit is stopped; the void still hurts
            assertEquals(16, s.player("alice").getHealth());
            s.run("setblock survivalgames 3 64 0 chest", "wait 3", "block survivalgames 3 64 0", "hit bob alice", "look bob");
            assertTrue(s.lines("3 64 0 CHEST [").getFirst().contains(" x"), "an emptied chest is refilled");
            assertEquals(12, s.player("alice").getHealth());
            assertTrue(s.said("The border is closing in!"));
            assertTrue(s.said("  | Border 5"));
            // the refill comes once
            s.run("setblock survivalgames 3 64 0 chest", "wait 2", "block survivalgames 3 64 0");
            assertTrue(s.said("3 64 0 CHEST []"));
        }
    }
}
