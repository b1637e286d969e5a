/*
 * Plays TNT Run rounds through TestServer console lines and reads the arena blocks straight from
 * the world. The first round checks that the floor under a standing player turns to air a moment
 * later, that dropping below the layers ends the round, and that the floor is rebuilt afterwards.
 * The second checks that double jumps are spent one item at a time, with a wait between uses. The
 * third checks who wins when everyone drops in the same tick, and that a lone player who falls
 * leaves no winner.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TNT Run: the floor falls under your feet; double jumps. */
class TntRunTest {
    @TempDir Path dir;

    private static final String[] JOIN = {"wait 2", "connect alice", "connect bob",
            "cmd alice games join tntrun", "cmd bob games join tntrun"};

    @Test
    void floorDropsUnderFeetUntilOneIsLeft() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  tntrun: {countdown: 1, between-rounds: 1, end-seconds: 1}\n");
            // After the 1-second countdown, the extra 0.2 s is early enough that bob's sand is
            // still there.
            s.run(JOIN).run("wait 2", "wait 0.2");
            // Bob spawns at -11.5 100 0.5: his sand goes a little after he steps on it.
            World w = s.game("tntrun").world;
            assertEquals(Material.SAND, w.getBlockAt(-12, 99, 0).getType());
            s.run("wait 0.3");
            assertEquals(Material.AIR, w.getBlockAt(-12, 99, 0).getType());
            // Y 98 is the TNT under that sand, and it goes with it, as the rebuilt layer further
            // down shows with TNT at Y 90 under red sand at Y 91.
            assertEquals(Material.AIR, w.getBlockAt(-12, 98, 0).getType());
            // Moving bob down onto the next layer makes its top block at Y 91 drop in the same
            // way.
            s.run("move bob -11.5 92 0.5", "wait 0.5");
            assertEquals(Material.AIR, w.getBlockAt(-12, 91, 0).getType());
            // Y 77 is below every layer, so this counts as falling off, and alice, still standing,
            // is the only one left.
            s.run("move bob -11.5 77 0.5", "wait 1");
            assertTrue(s.said("bob fell off - 1 left"));
            assertTrue(s.said("[QuavonexGames] tntrun ended: alice won (2 started)"));
            // Rebuilt with each layer's own top over TNT.
            s.run("wait 1");
            assertEquals(Material.SAND, w.getBlockAt(-12, 99, 0).getType());
            assertEquals(Material.RED_SAND, w.getBlockAt(-12, 91, 0).getType());
            assertEquals(Material.TNT, w.getBlockAt(-12, 90, 0).getType());
        }
    }

    @Test
    void doubleJumpsRunOutWithAWaitBetween() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.config("games:\n  tntrun: {countdown: 1, between-rounds: 1, double-jumps: 3}\n");
            s.run(JOIN).run("wait 2", "use alice", "use alice");
            // double-jumps 3 fills slot 0 with three; two quick uses leave 2, so the second use,
            // made within the wait, cost nothing.
            assertEquals(2, s.player("alice").getInventory().getItem(0).getAmount());
            s.run("wait 1", "use alice", "wait 1", "use alice");
            // Two more uses, each a second apart, spend the rest and empty the slot, so getItem
            // gives null.
            assertNull(s.player("alice").getInventory().getItem(0));
            s.run("wait 1", "use alice", "wait 1", "look alice");
            // A further use with none left keeps the count at 0.
            assertTrue(s.said("actionbar Double jumps 0 · 2 left"));
        }
    }

    @Test
    void lastStandingWinOrNobodyWhenAlone() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // min-players 1 lets a round start again after bob leaves, with alice alone.
            s.config("games:\n  tntrun: {countdown: 1, between-rounds: 1, end-seconds: 1, min-players: 1}\n");
            // Both drop out in the same tick: those standing just before win together.
            s.run(JOIN).run("wait 2", "move alice 0.5 70 0.5", "move bob 0.5 70 0.5", "wait 1");
            assertTrue(s.said("tntrun ended: alice, bob won (2 started)"));
            // The 3-second wait covers the end, rebuild and countdown before alice falls on her
            // own.
            s.run("cmd bob games leave", "wait 3", "move alice 0.5 70 0.5", "wait 1");
            assertTrue(s.said("tntrun ended with no winner (1 started)"));
        }
    }
}
