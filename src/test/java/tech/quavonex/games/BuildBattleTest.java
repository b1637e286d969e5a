/*
 * Plays Build Battle rounds between alice and bob, started by admin. round sets a four-second
 * build and a one-second vote on 5-wide plots 3 high, and at reads blocks back from the
 * buildbattle world. The tests place and break blocks and cast ratings by holding a hotbar slot
 * and using it. They then check the world and the chat for plot limits, the vote and the winner.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildBattleTest {
    @TempDir Path dir;

    /** alice builds on the plot at x 0, bob on the one at x 40. */
    TestServer round() throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  buildbattle:\n    countdown: 1\n    build-seconds: 4\n    vote-seconds: 1\n"
                + "    plot-size: 5\n    build-height: 3\n");
        // past the startup sweep of leftover world folders, which would take this round's world
        s.run("wait 2", "op admin", "connect admin", "connect alice", "connect bob",
                "cmd alice games join buildbattle", "cmd bob games join buildbattle", "cmd admin games start buildbattle", "wait 2");
        return s;
    }

    /**
     * Reads the block type at these coordinates in the buildbattle world.
     */
    static Material at(int x, int y, int z) {
        return Bukkit.getWorld("buildbattle").getBlockAt(x, y, z).getType();
    }

    @Test
    void bestRatedBuildWins() throws Exception {
        try (TestServer s = round()) {
            s.run("place alice 1 64 1 stone");
            // On each pass bob rates with slot 5, worth 6 points, and alice uses her held item.
            // Eight passes span both the build and the vote.
            for (int i = 0; i < 8; i++) s.run("wait 1", "hold bob 5", "use bob", "use alice");
            assertEquals(Material.STONE, at(1, 64, 1));
            assertTrue(s.said("1. alice - 6 points"));
            assertTrue(s.said("buildbattle ended: alice won (2 started)"));
        }
    }

    @Test
    void buildOnlyOnYourOwnPlotUntilTheVote() throws Exception {
        try (TestServer s = round()) {
            // The accepted and refused placements show that alice's plot spans x and z from -2 to
            // 2 and reaches y 67 but not 68. The floor at y 63 can be broken.
            s.run("place alice 2 67 -2 stone", "break alice 0 63 0", "place alice 3 64 0 stone",
                    "place alice 40 64 0 stone", "place alice 0 68 0 stone", "place alice 1 64 0 water",
                    "place alice 0 64 -3 water", "move alice 6.5 64 0.5", "wait 1", "look alice");
            assertEquals(Material.STONE, at(2, 67, -2));
            assertEquals(Material.AIR, at(0, 63, 0));
            assertEquals(Material.WATER, at(1, 64, 0));
            assertEquals(Material.AIR, at(3, 64, 0));
            assertEquals(Material.AIR, at(40, 64, 0));
            assertEquals(Material.AIR, at(0, 68, 0));
            assertEquals(Material.AIR, at(0, 64, -3));
            // more than 3 blocks off the plot sends you back to it
            assertTrue(s.said("look alice: buildbattle 0.5 65.0 0.5"));
            // Three more seconds end the build time, so even a placement on her own plot is
            // refused.
            s.run("wait 3", "place alice 0 64 1 stone");
            assertEquals(Material.AIR, at(0, 64, 1));
            // Nobody cast a rating, so the round ends with no winner.
            s.run("wait 6");
            assertTrue(s.said("buildbattle ended with no winner"));
        }
    }

    @Test
    void ownBuildIsNotRatedAndTheLastRatingCounts() throws Exception {
        try (TestServer s = round()) {
            // every second alice rates 1, bob 6 then 1
            for (int i = 0; i < 8; i++) s.run("wait 1", "use alice", "hold bob 5", "use bob", "hold bob 0", "use bob");
            // each got 1: bob's 6 was replaced, and nobody's own vote counted
            assertTrue(s.said("buildbattle ended: alice, bob won"));
            // alice is shown her own build with this title, and her vote on it does not count.
            assertTrue(s.said("[alice] title: alice's build | that's yours!"));
        }
    }
}
