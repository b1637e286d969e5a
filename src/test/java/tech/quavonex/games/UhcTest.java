/*
 * Plays UHC rounds through TestServer and checks both world state and printed lines. In the first
 * round, natural regeneration is off in the overworld and its Nether, a killed player leaves a
 * player head on the ground, and the last one alive wins. The second round checks that hits and
 * arrows from players do nothing during grace, and that mined iron ore gives an iron ingot. It
 * also checks that the border shrink at one minute sends a Nether player back, keeps the portal
 * shut and ends grace.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UHC: no regeneration, grace, cut-clean ores, the Nether closing at the border shrink. */
class UhcTest {
    @TempDir Path dir;

    // Rounds start after 2 s: the start-up sweep of old world folders would take a new arena too.
    private static final String[] JOIN = {"wait 2", "connect alice", "connect bob", "cmd alice games join uhc",
            "cmd bob games join uhc", "console games start uhc"};

    @Test
    void lastOneAliveWins() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // grace-minutes 0 lets the hit land at once, and 20 damage takes all of alice's 20
            // health.
            s.config("games:\n  uhc:\n    countdown: 1\n    grace-minutes: 0\n    radius: 100\n");
            s.run(JOIN).run("wait 3", "hit bob alice 20", "wait 1");
            for (String w : new String[] {"uhc", "uhc_nether"})
                assertEquals(false, s.host.getWorld(w).getGameRuleValue(GameRules.NATURAL_HEALTH_REGENERATION));
            assertTrue(s.host.getWorld("uhc").getEntities().stream()
                    .anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.PLAYER_HEAD));
            assertTrue(s.said("[bob] [GAMES] uhc » ☠ alice was killed by bob - 1 left"));
            assertTrue(s.said("uhc ended: bob won (2 started)"));
        }
    }

    @Test
    void graceCutCleanAndNetherClosing() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  uhc:\n    countdown: 1\n    grace-minutes: 1\n    shrink-after-minutes: 1\n"
                    + "    final-radius: 30\n    radius: 100\n");
            // wait 2 covers the 1-second countdown, so both attacks fall inside the one-minute
            // grace.
            s.run(JOIN).run("wait 2", "hit alice bob", "shoot alice bob arrow");
            Player bob = s.player("bob");
            assertEquals(20, bob.getHealth(), "no hits or arrows from players in grace");
            Location at = bob.getLocation();
            // Y 63 is the grass layer of the flat generated ground, so the ore goes just under
            // bob's column.
            String xz = at.getBlockX() + " 63 " + at.getBlockZ();
            s.run("setblock uhc " + xz + " iron_ore", "break bob " + xz, "pickup bob", "portal bob nether");
            // An ingot, not ore or raw iron, in bob's inventory shows that the drop was smelted.
            assertTrue(bob.getInventory().contains(Material.IRON_INGOT));
            assertEquals("uhc_nether", bob.getWorld().getName());
            // the shrink at one minute brings bob back and shuts the portal; grace is over too
            s.run("wait 59", "portal bob nether", "hit alice bob", "look bob");
            assertTrue(s.said("[bob] [GAMES] Games » The Nether has closed - you're back in the overworld."));
            assertEquals("uhc", bob.getWorld().getName());
            assertTrue(s.said("  | Border ±30"));
            // The hit that grace stopped before now lands: 20 health down to 16.
            assertEquals(16, bob.getHealth());
        }
    }
}
