package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spleef: dig the snow floor, fall below the line and you're out. */
class SpleefTest {
    @TempDir Path dir;

    private static final String[] JOIN = {"wait 2", "connect alice", "connect bob",
            "cmd alice games join spleef", "cmd bob games join spleef"};

    @Test
    void roundEndsWhenOneFallsAndFloorIsRebuilt() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  spleef: {countdown: 1, between-rounds: 1, end-seconds: 1}\n");
            s.run(JOIN).run("wait 2", "break alice 0 99 0", "block spleef 0 99 0");
            assertTrue(s.said("block spleef 0 99 0 AIR"));
            // Through the top layer onto the lower one is still in; under the lower one is out.
            s.run("move bob 3 90 0", "wait 1");
            assertFalse(s.said("bob fell off"));
            s.run("move bob 3 84 0", "wait 1");
            assertTrue(s.said("bob fell off - 1 left"));
            assertTrue(s.said("[QuavonexGames] spleef ended: alice won (2 started)"));
            s.run("wait 1", "block spleef 0 99 0");
            assertTrue(s.said("block spleef 0 99 0 SNOW_BLOCK"));
        }
    }

    @Test
    void onlyFloorSnowBreaksAndOnlyInTheRound() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  spleef: {countdown: 1, between-rounds: 1, radius: 3}\n");
            s.run(JOIN).run("break alice 0 99 0", "wait 2", "break alice 3 99 1", "place alice 1 100 1 snow_block",
                    "break alice 0 89 0", "hit alice bob");
            World w = s.game("spleef").world;
            // Before GO the floor is kept; the glass wall and placing are refused, the lower layer digs.
            assertEquals(Material.SNOW_BLOCK, w.getBlockAt(0, 99, 0).getType());
            assertEquals(Material.BLUE_STAINED_GLASS, w.getBlockAt(3, 99, 1).getType());
            assertEquals(Material.AIR, w.getBlockAt(1, 100, 1).getType());
            assertEquals(Material.AIR, w.getBlockAt(0, 89, 0).getType());
            // Dug snow drops nothing.
            assertFalse(w.getEntities().stream().anyMatch(e -> e instanceof Item));
            // Punches do nothing; snowballs hit (for their knockback) but don't hurt.
            assertEquals(20, s.player("bob").getHealth());
            s.run("shoot alice bob snowball");
            assertEquals(19.9999, s.player("bob").getHealth(), 1e-9);
        }
    }

    @Test
    void floorMeltsThenTimeLimitGivesEveryoneLeftTheWin() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  spleef: {countdown: 1, between-rounds: 1, radius: 3,"
                    + " melt-after-seconds: 1, melt-per-second: 5, max-seconds: 3}\n");
            s.run(JOIN).run("wait 5");
            assertEquals(2, s.lines("The floor is melting!").size());
            assertTrue(s.said("spleef ended: alice, bob won (2 started)"));
            // 29 snow blocks a layer, five melted in each of seconds 2 and 3.
            s.run("block spleef -3 89 -3 3 99 3");
            assertEquals(48, s.lines("SNOW_BLOCK").size());
        }
    }
}
