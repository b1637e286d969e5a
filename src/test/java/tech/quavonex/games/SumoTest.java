/*
 * Plays Sumo rounds on a scripted test server, each test with a short countdown config. Besides
 * knock-offs, punches, arrows, water and late knockback sticks, the tests cover the loop each
 * arena runs: waiting at Y 118 until two players are there, a countdown that holds them on the
 * ring, late joiners spectating, and the next round starting on its own.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sumo, and the frame every looping arena runs in. */
class SumoTest {
    @TempDir Path dir;

    @Test
    void knockedOffLosesTheRound() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  sumo: {countdown: 1, between-rounds: 1}\n");
            s.run("wait 2", "connect alice", "connect bob", "cmd alice games join sumo", "cmd bob games join sumo",
                    "wait 2", "hit alice bob", "shoot alice bob arrow");
            // A punch only pushes; an arrow is no part of Sumo.
            assertEquals(19.9999, s.player("bob").getHealth(), 1e-9);
            // Y 94 is below the ring at Y 100, so bob is out and alice wins.
            s.run("move bob 0.5 94 0.5", "wait 1");
            assertTrue(s.said("bob fell off - 1 left"));
            assertTrue(s.said("[QuavonexGames] sumo ended: alice won (2 started)"));
            // closed while the round ends and joined again, the new round is not put out by the old end
            s.run("op alice", "cmd alice games stop sumo", "cmd alice games join sumo", "cmd bob games join sumo", "wait 8.5");
            assertEquals(Game.State.RUNNING, s.game("sumo").state);
        }
    }

    @Test
    void arenaWaitsForPlayersFreezesTheCountdownAndLoops() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  sumo: {countdown: 3, between-rounds: 2, end-seconds: 1}\n");
            s.run("wait 2", "connect alice", "connect bob", "connect carol", "cmd alice games join sumo", "wait 3",
                    "move alice 0.5 90 0.5");
            assertTrue(s.said("[alice] [GAMES] Games » You're in! A round starts once 2 players are here."));
            assertFalse(s.said("Next round"));
            // Whoever drops out of the waiting box is put back in it.
            assertEquals(118, s.player("alice").getLocation().getY());
            // Bob's move during the countdown is undone.
            s.run("cmd bob games join sumo", "wait 3", "move bob 0.5 100 3");
            // Spawned on the ring facing the middle, and held there until GO.
            Location a = s.player("alice").getLocation();
            // Spawns sit 6 blocks from the centre at 0.5 on opposite sides, alice at X 6.5 and bob
            // at X -5.5, facing inward.
            assertEquals(new Location(a.getWorld(), 6.5, 100, 0.5, 90, 0), a);
            assertEquals(-5.5, s.player("bob").getLocation().getX(), 1e-9);
            s.run("wait 2", "cmd carol games join sumo");
            assertTrue(s.said("[carol] [GAMES] Games » A round is on - you're in the next one."));
            assertEquals(GameMode.SPECTATOR, s.player("carol").getGameMode());
            // Bob falls and the round ends. Carol is told the 2-second break and then plays,
            // making 3 alive in adventure mode.
            s.run("move bob 0.5 90 0.5", "wait 4");
            assertTrue(s.said("[carol] [GAMES] Games » Next round in 2s."));
            assertEquals(3, s.game("sumo").alive.size());
            assertEquals(GameMode.ADVENTURE, s.player("carol").getGameMode());
        }
    }

    @Test
    void waterIsAFallSticksComeLateAndTimeUpSharesTheWin() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  sumo: {countdown: 1, between-rounds: 1, sticks-after-seconds: 1, max-seconds: 2}\n");
            s.run("wait 2", "connect alice", "connect bob", "connect carol", "cmd alice games join sumo",
                    "cmd bob games join sumo", "cmd carol games join sumo", "wait 2",
                    "move carol 0.5 100 0.5", "setblock sumo 0 100 0 water", "wait 1", "look alice");
            assertTrue(s.said("carol fell off - 2 left"));
            assertTrue(s.said("inventory [0: STICK x1 \"Knockback stick\" {KNOCKBACK=2}]"));
            s.run("wait 1");
            // At the 2-second limit, the two still standing share the win.
            assertTrue(s.said("[QuavonexGames] sumo ended: alice, bob won (3 started)"));
        }
    }
}
