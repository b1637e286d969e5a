/*
 * Plays Infinite Parkour on a scripted test server with a one-minute round. Players are moved from
 * block to block along their own concrete path, and the tests then check the titles, the resets
 * after a fall and the winner announced when time runs out. parkour() leaves the round already
 * running. hop() reads each player's current location before every jump, so successive calls
 * continue along the same path.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Infinite Parkour: an endless path per player; the best run when time is up wins. */
class ParkourTest {
    @TempDir Path dir;

    /**
     * Sets a 1-second countdown and a 1-minute limit. Only alice is opped, so she is the one who
     * can start the round. The final wait of 2 s outlasts the countdown, so the round is running
     * when the caller gets the server, which the caller must close.
     */
    TestServer parkour() throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  parkour:\n    countdown: 1\n    minutes: 1\n");
        s.run("connect alice", "connect bob", "op alice", "wait 2", "cmd alice games join parkour",
                "cmd bob games join parkour", "cmd alice games start parkour", "wait 2");
        return s;
    }

    /** Jumps onto the next blocks of the player's path, the nearest ones ahead: a hop is 2 to 4 forward, 3 to 5 off the pad. */
    static Block hop(TestServer s, String who, int hops) {
        Player p = s.player(who);
        Block next = null;
        for (int k = 0; k < hops; k++) {
            Location at = p.getLocation();
            next = null;
            // Scans z from 1 to 5 past the player, x within ±14 and y 60 to 140, and takes the
            // first block whose material name ends in _CONCRETE, so the nearest z wins. For
            // example, a player standing at z 10 is searched from z 11 to z 15.
            for (int z = at.getBlockZ() + 1; z <= at.getBlockZ() + 5 && next == null; z++)
                for (int x = at.getBlockX() - 14; x <= at.getBlockX() + 14 && next == null; x++)
                    for (int y = 60; y <= 140 && next == null; y++)
                        if (p.getWorld().getBlockAt(x, y, z).getType().name().endsWith("_CONCRETE")) next = p.getWorld().getBlockAt(x, y, z);
            assertNotNull(next, "no block ahead of " + who + " at " + at);
            // Lands on the top centre of the block (x+0.5, y+1, z+0.5). The short wait lets the
            // server react before the next search reads the new location.
            s.run("move " + who + " " + (next.getX() + 0.5) + " " + (next.getY() + 1) + " " + (next.getZ() + 0.5), "wait 0.1");
        }
        // The last block landed on; it is null only when hops is 0.
        return next;
    }

    @Test
    void furthestRunWhenTimeIsUpWins() throws Exception {
        try (TestServer s = parkour()) {
            hop(s, "alice", 2);
            hop(s, "bob", 1);
            // Alice has made 2 hops and bob 1. Waiting 60 s uses up the one-minute limit.
            s.run("wait 60");
            assertTrue(s.said("[QuavonexGames] parkour ended: alice won (2 started)"));
        }
    }

    @Test
    void aFallStartsANewRunAndTheBestRunCounts() throws Exception {
        try (TestServer s = parkour()) {
            Block first = hop(s, "alice", 1);
            // the path grows ahead and is taken away well behind
            hop(s, "alice", 4);
            assertEquals(Material.AIR, first.getType());
            // Y 80 is well below the path, so this counts as a fall. The title shows the run that
            // just ended (1 + 4 = 5 hops) and the best run so far.
            s.run("move alice 0.5 80 30", "wait 0.1");
            assertTrue(s.said("[alice] title: 5 | best 5"));
            assertEquals(new Location(s.player("alice").getWorld(), 0.5, 100, 0.5), s.player("alice").getLocation());
            hop(s, "alice", 1);
            s.run("move alice 0.5 80 10", "wait 0.1");
            // The new run of 1 does not lower the best of 5, which still beats bob's 3 when time
            // is up.
            assertTrue(s.said("[alice] title: 1 | best 5"));
            hop(s, "bob", 3);
            s.run("wait 60");
            assertTrue(s.said("[QuavonexGames] parkour ended: alice won (2 started)"));
        }
    }
}
