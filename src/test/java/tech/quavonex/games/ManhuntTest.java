/*
 * Tests the classic, infection and assassin Manhunt variants on a scripted server. start
 * configures a variant by its game id, joins the players, makes two parties when there are four,
 * and starts from the console. runners parses who runs from the chat, and other picks the opponent
 * in two-player rounds. The tests script portals, hits with damage, facing moves, kills and the
 * dragon command. They check chat, health, positions and the tracker compass in Manhunt.SLOT.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Manhunt's three variants: classic, infection and assassin. */
class ManhuntTest {
    @TempDir Path dir;

    /** A round two seconds past GO; alice and bob, and carol and dave, are parties. */
    private TestServer start(String id, int headStart, String... names) throws Exception {
        TestServer s = new TestServer(dir);
        // The id also names the worlds used below, such as manhunt_the_end.
        s.config("games:\n  " + id + ":\n    countdown: 1\n    head-start-seconds: " + headStart + "\n    infection-minutes: 1\n");
        // the start-up sweep of old world folders would take a new arena too
        s.run("wait 2");
        for (String n : names) s.run("connect " + n, "cmd " + n + " games join " + id);
        if (names.length == 4) s.run("party alice bob", "party carol dave");
        // After the 1-second countdown, this wait leaves the round about two seconds past GO.
        return s.run("console games start " + id, "wait 3");
    }

    /** The runners, as everyone is told. */
    private static List<String> runners(TestServer s) {
        // Matches both "Runner: alice." and "Runners: alice, bob." anywhere in the newline-joined
        // output. The captured names are then split on ", ".
        Matcher m = Pattern.compile("» Runners?: ([\\w, ]+)\\.").matcher(String.join("\n", s.out));
        assertTrue(m.find());
        return List.of(m.group(1).split(", "));
    }

    /**
     * Meant for two-player rounds of alice and bob.
     */
    private static String other(String r) { return r.equals("alice") ? "bob" : "alice"; }

    @Test
    void classicRunnersWinByTheDragon() throws Exception {
        try (TestServer s = start("manhunt", 1, "alice", "bob", "carol", "dave")) {
            List<String> run = runners(s);
            // the chosen runner's party runs with them
            assertTrue(run.size() == 2 && (run.containsAll(List.of("alice", "bob")) || run.containsAll(List.of("carol", "dave"))));
            for (String n : List.of("alice", "bob", "carol", "dave")) {
                // A runner's tracker slot is empty. A hunter's compass lodestone must equal some
                // runner's exact location.
                ItemStack t = s.player(n).getInventory().getItem(Manhunt.SLOT);
                if (run.contains(n)) assertNull(t);
                else assertTrue(run.stream().anyMatch(r -> s.player(r).getLocation().equals(((CompassMeta) t.getItemMeta()).getLodestone())),
                        "a hunter's tracker points at a runner");
            }
            // The first runner goes to the End and the dragon there dies, which wins the round for
            // the runners' party.
            s.run("portal " + run.getFirst() + " end", "dragon manhunt_the_end", "wait 1");
            assertTrue(s.said("manhunt ended: " + (run.contains("alice") ? "alice, bob" : "carol, dave") + " won (4 started)"));
        }
    }

    @Test
    void classicHeadStartTrackerAndHuntersWin() throws Exception {
        try (TestServer s = start("manhunt", 4, "alice", "bob", "carol", "dave")) {
            List<String> run = runners(s);
            // r2 is the other runner, and h is a hunter from the other party.
            String r = run.getFirst(), r2 = run.getLast(), h = r.equals("alice") || r.equals("bob") ? "carol" : "alice";
            double x = s.player(h).getLocation().getX();
            // Both the move and the hit fall inside the 4-second head start.
            s.run("move " + h + " " + (x + 3) + " 64 0", "hit " + h + " " + r);
            // the head start blinds and holds the hunters and stops their hits
            assertTrue(s.player(h).getActivePotionEffects().toString().contains("BLINDNESS"));
            assertEquals(x, s.player(h).getLocation().getX());
            assertEquals(20, s.player(r).getHealth());
            // With the head start over, a runner hits his partner and the hunter tries to drop the
            // tracker from slot 8. Then the runner kills the hunter with 20 damage.
            s.run("wait 3", "hit " + r + " " + r2, "hold " + h + " 8", "drop " + h, "hit " + r + " " + h + " 20");
            assertEquals(20, s.player(r2).getHealth(), "no team damage");
            // the tracker can't be dropped and isn't among a dead hunter's drops; the hunter stays in
            assertTrue(s.host.getWorld("manhunt").getEntities().stream().noneMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.COMPASS));
            // The hunter, still in the game, kills both runners, which gives the round to the
            // hunters' party.
            s.run("hit " + h + " " + r + " 20", "hit " + h + " " + r2 + " 20", "wait 1");
            assertTrue(s.said("☠ " + r + " (runner) was killed by " + h));
            assertTrue(s.said("manhunt ended: " + (run.contains("alice") ? "carol, dave" : "alice, bob") + " won (4 started)"));
        }
    }

    @Test
    void infectionCatcherBecomesTheRunnerAndWinsAtTimeUp() throws Exception {
        try (TestServer s = start("manhunt_infection", 1, "alice", "bob")) {
            String r = runners(s).getFirst(), h = other(r);
            // The first 15 damage leaves 5 of 20 health. The second would kill, so it becomes a
            // catch instead.
            s.run("hit " + h + " " + r + " 15");
            assertEquals(5, s.player(r).getHealth(), "a blow that doesn't kill is an ordinary hit");
            s.run("hit " + h + " " + r + " 15");
            assertTrue(s.said("manhunt_infection: " + h + " caught " + r));
            assertEquals(20, s.player(r).getHealth());
            // h is now the runner, so his tracker slot is empty.
            assertNull(s.player(h).getInventory().getItem(Manhunt.SLOT));
            // With infection-minutes 1, this wait reaches the end of the minute, and the runner at
            // that point wins.
            s.run("wait 58");
            assertTrue(s.said("Time is up!"));
            assertTrue(s.said("manhunt_infection ended: " + h + " won (2 started)"));
        }
    }

    @Test
    void infectionSwapGraceAndADeadRunnerStaysTheRunner() throws Exception {
        try (TestServer s = start("manhunt_infection", 1, "alice", "bob")) {
            String r = runners(s).getFirst(), h = other(r);
            // h catches r with a killing blow, and r at once hits back just as hard.
            s.run("hit " + h + " " + r + " 20", "hit " + r + " " + h + " 20");
            // the new runner can't be caught back at once
            assertFalse(s.said(r + " caught " + h));
            // h dies as the runner and stays the runner, so the dragon's death still wins it for
            // him.
            s.run("kill " + h, "wait 1", "dragon manhunt_infection_the_end", "wait 1");
            assertTrue(s.said("manhunt_infection ended: " + h + " won"));
        }
    }

    @Test
    void assassinSeenHuntersFreezeAndAnUnseenHitKills() throws Exception {
        try (TestServer s = start("manhunt_assassin", 1, "alice", "bob")) {
            String r = runners(s).getFirst(), h = other(r);
            // the runner looks up, the hunter walks in front, the runner looks at him
            s.run("move " + r + " 0.5 64 0.5 0 -90", "wait 0.1", "move " + h + " 0.5 64 6.5",
                    "move " + r + " 0.5 64 0.5 0 0", "wait 0.1", "move " + h + " 0.5 64 3.5", "hit " + h + " " + r);
            // While the runner looks at him, the hunter cannot reach z 3.5 and his hit does not
            // kill.
            assertEquals(6.5, s.player(h).getLocation().getZ());
            assertFalse(s.said("(runner) was killed"));
            // Yaw 180 faces -z, away from the hunter, so he moves freely and a 1-damage hit kills.
            s.run("move " + r + " 0.5 64 0.5 180 0", "wait 0.1", "move " + h + " 0.5 64 3.5", "hit " + h + " " + r + " 1", "wait 1");
            assertEquals(3.5, s.player(h).getLocation().getZ());
            assertTrue(s.said("☠ " + r + " (runner) was killed by " + h));
            assertTrue(s.said("manhunt_assassin ended: " + h + " won (2 started)"));
        }
    }
}
