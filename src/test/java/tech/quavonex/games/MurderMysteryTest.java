/*
 * Plays Murder Mystery rounds started by admin. round configures an eight-second round with
 * knife-seconds of 1 and joins the named players. shown reads back who got each role's title, as
 * roles are dealt at random. The tests give the game a map folder or another plugin's maps.yml.
 * They then script knife hits, arrows, gold and pickups, and check the chat, inventories and the
 * alive set for kills and winners.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MurderMysteryTest {
    @TempDir Path dir;

    /** The players shown this role's title (roles are dealt at random). */
    static List<String> shown(TestServer s, String role) {
        // The regex keeps the bracketed player name at the start of each matching line.
        return s.lines("title: " + role + " |").stream().map(l -> l.replaceAll("^\\[(\\w+)].*", "$1")).toList();
    }

    TestServer round(String... names) throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  murdermystery:\n    countdown: 1\n    knife-seconds: 1\n    seconds: 8\n");
        // past the startup sweep of leftover world folders, which would take this round's world
        s.run("wait 2", "op admin", "connect admin");
        for (String n : names) s.run("connect " + n, "cmd " + n + " games join murdermystery");
        return s;
    }

    @Test
    void detectiveShootsTheMurdererAfterAKnifeKill() throws Exception {
        // The region folder gives the game a map named m1.
        new File(dir.toFile(), "plugins/QuavonexGames/maps/murdermystery/m1/region").mkdirs();
        try (TestServer s = round("alice", "bob", "carol")) {
            s.run("cmd admin games start murdermystery", "wait 3");
            String m = shown(s, "MURDERER").getFirst(), d = shown(s, "DETECTIVE").getFirst(), i = shown(s, "INNOCENT").getFirst();
            // The murderer's knife and the detective's bow both sit in hotbar slot 1.
            assertEquals(Material.IRON_SWORD, s.player(m).getInventory().getItem(1).getType());
            assertEquals(Material.BOW, s.player(d).getInventory().getItem(1).getType());
            // The murderer switches to the knife before striking.
            s.run("hold " + m + " 1", "hit " + m + " " + i, "shoot " + d + " " + m + " arrow", "wait 0.1");
            assertTrue(s.said(i + " was murdered"));
            assertTrue(s.said(m + " - the murderer - was shot by " + d));
            assertTrue(s.said("murdermystery ended: " + d + " won (3 started)"));
        }
    }

    @Test
    void knifeGoldAndBowRules() throws Exception {
        new File(dir.toFile(), "plugins/QuavonexGames/maps/murdermystery/m1/region").mkdirs();
        try (TestServer s = round("ann", "ben", "cat", "dan")) {
            s.run("cmd admin games start murdermystery", "wait 3");
            String m = shown(s, "MURDERER").getFirst(), d = shown(s, "DETECTIVE").getFirst();
            String i1 = shown(s, "INNOCENT").get(0), i2 = shown(s, "INNOCENT").get(1);
            // 10 gold buys an innocent a bow; the murderer never trades it
            s.run("give " + m + " gold_ingot 10", "give " + i1 + " gold_ingot 10", "wait 1");
            assertTrue(s.player(i1).getInventory().contains(Material.BOW));
            assertFalse(s.player(m).getInventory().contains(Material.BOW));
            assertTrue(s.player(m).getInventory().contains(Material.GOLD_INGOT));
            // only the murderer's knife kills
            s.run("hit " + d + " " + m, "hit " + m + " " + i2, "wait 0.1");
            assertEquals(4, s.game("murdermystery").alive.size());
            // the dead detective's bow can't go to the murderer, but to an innocent
            s.run("hold " + m + " 1", "hit " + m + " " + d, "pickup " + m, "pickup " + i2);
            assertTrue(s.said("The bow was dropped"));
            assertFalse(s.player(m).getInventory().contains(Material.BOW));
            assertTrue(s.player(i2).getInventory().contains(Material.BOW));
            // a shot arrow comes back a few seconds later
            s.run("shoot " + i1 + " " + d + " arrow");
            assertFalse(s.player(i1).getInventory().contains(Material.ARROW));
            s.run("wait 3");
            assertTrue(s.player(i1).getInventory().contains(Material.ARROW));
            // shooting an innocent costs the shooter's life too
            s.run("shoot " + i1 + " " + i2 + " arrow", "wait 0.1");
            assertTrue(s.said(i1 + " shot an innocent"));
            assertTrue(s.said("murdermystery ended: " + m + " won"));
        }
    }

    @Test
    void needsAMapElseTakesHideAndSeeksAndTimesOutToTheInnocents() throws Exception {
        try (TestServer s = round("alice", "bob")) {
            // With no map folder and no maps.yml, setup fails and the game stays IDLE.
            s.run("cmd admin games start murdermystery", "wait 1");
            assertTrue(s.said("murdermystery could not be set up"));
            assertEquals(Game.State.IDLE, s.game("murdermystery").state);
            Path yml = dir.resolve("plugins/KenshinsHideAndSeek/maps.yml");
            Files.createDirectories(yml.getParent());
            Files.writeString(yml, "maps:\n  town:\n    world: hns_town\n    spawns: {game: {x: 10.5, y: 70, z: -3.5}}\n"
                    + "    bounds: {min: {x: 0, z: -10}, max: {x: 20, z: 5}}\n");
            // The retry uses the town map and spawns players at its game spawn.
            s.run("cmd admin games start murdermystery", "wait 3", "look alice");
            assertTrue(s.said("on the Hide and Seek map 'town'"));
            assertTrue(s.said("look alice: murdermystery 10.5 70.0 -3.5"));
            // two players: a murderer and an innocent, no detective
            assertFalse(s.said("title: DETECTIVE"));
            // The innocent survives to the end of the 8-second round, so the innocents win.
            s.run("wait 6");
            assertTrue(s.said("murdermystery ended: " + shown(s, "INNOCENT").getFirst() + " won"));
            assertTrue(s.said("The innocents win!"));
        }
    }
}
