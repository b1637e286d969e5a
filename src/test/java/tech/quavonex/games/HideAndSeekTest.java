/*
 * Runs Hide and Seek rounds started by admin. round writes the config and joins the named players,
 * and shown reads back who got the SEEKER or HIDER title, since roles are random. Each test first
 * gives the game a map, either an h1 region folder under the plugin's maps directory or another
 * plugin's maps.yml. It then drives hits, arrows, moves and waits, and checks the chat,
 * inventories and glowing.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HideAndSeekTest {
    @TempDir Path dir;

    TestServer round(String yaml, String... names) throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  hideandseek:\n    countdown: 1\n" + yaml);
        // past the startup sweep of leftover world folders, which would take this round's world
        s.run("wait 2", "op admin", "connect admin");
        for (String n : names) s.run("connect " + n, "cmd " + n + " games join hideandseek");
        return s;
    }

    /** The players shown this role's title (seekers are picked at random). */
    static List<String> shown(TestServer s, String role) {
        // The regex keeps the bracketed name at the start of each matching line, so "[bob] title:
        // HIDER | ..." yields bob.
        return s.lines("title: " + role + " |").stream().map(l -> l.replaceAll("^\\[(\\w+)].*", "$1")).toList();
    }

    @Test
    void seekerTagsTheLastHider() throws Exception {
        // The region folder gives the game a map named h1.
        new File(dir.toFile(), "plugins/QuavonexGames/maps/hideandseek/h1/region").mkdirs();
        try (TestServer s = round("    hide-seconds: 1\n", "alice", "bob")) {
            s.run("cmd admin games start hideandseek", "wait 3");
            String seeker = shown(s, "SEEKER").getFirst(), hider = shown(s, "HIDER").getFirst();
            assertEquals(Material.WOODEN_SWORD, s.player(seeker).getInventory().getItem(0).getType());
            // With two players, tagging the single hider leaves 0 hiding and wins the round for
            // the seeker.
            s.run("hit " + seeker + " " + hider, "wait 0.1");
            assertTrue(s.said(hider + " was found by " + seeker + ". 0 hiding."));
            assertTrue(s.said("hideandseek ended: " + seeker + " won (2 started)"));
        }
    }

    @Test
    void partySeeksTogetherAndOnlySeekersTagOnceSeeking() throws Exception {
        new File(dir.toFile(), "plugins/QuavonexGames/maps/hideandseek/h1/region").mkdirs();
        try (TestServer s = round("    hide-seconds: 3\n", "ann", "ben", "cat", "dan", "eve", "fay")) {
            s.run("party ann ben", "party cat dan", "party eve fay", "cmd admin games start hideandseek", "wait 2");
            // six players: two seekers at most, and they are one party
            List<String> seekers = shown(s, "SEEKER"), hiders = shown(s, "HIDER");
            // The seekers must be exactly one of the three parties.
            assertTrue(List.of(Set.of("ann", "ben"), Set.of("cat", "dan"), Set.of("eve", "fay")).contains(Set.copyOf(seekers)));
            String s1 = seekers.get(0), h1 = hiders.get(0), h2 = hiders.get(1);
            // The first hit lands during the three hiding seconds. After the wait, a hider hits
            // another hider and then the seeker. None of these tag anyone.
            s.run("hit " + s1 + " " + h1, "wait 3", "hit " + h1 + " " + h2, "hit " + h1 + " " + s1, "wait 0.1");
            assertFalse(s.said("was found"));
            // a found hider seeks too, and arrows tag
            s.run("hit " + s1 + " " + h1, "shoot " + h1 + " " + h2 + " arrow", "wait 0.1");
            // Tagging one of four hiders leaves 3 hiding. h1 then seeks too, so his arrow tags h2.
            assertTrue(s.said(h1 + " was found by " + s1 + ". 3 hiding."));
            assertTrue(s.said(h2 + " was found by " + h1 + ". 2 hiding."));
            assertTrue(s.player(h2).getInventory().contains(Material.WOODEN_SWORD));
        }
    }

    @Test
    void takesHideAndSeeksMapsKeepsHidersInBoundsAndTimesOutToTheHiders() throws Exception {
        // Maps are also read from this maps.yml, which gives a spawn at 10.5 70 -3.5 and bounds of
        // x 0 to 20 and z -10 to 5.
        Path yml = dir.resolve("plugins/KenshinsHideAndSeek/maps.yml");
        Files.createDirectories(yml.getParent());
        Files.writeString(yml, "maps:\n  town:\n    world: hns_town\n    spawns: {game: {x: 10.5, y: 70, z: -3.5}}\n"
                + "    bounds: {min: {x: 0, z: -10}, max: {x: 20, z: 5}}\n");
        try (TestServer s = round("    hide-seconds: 2\n    seek-seconds: 3\n    glow-last-seconds: 1\n", "alice", "bob")) {
            s.run("cmd admin games start hideandseek", "wait 1.5");
            String seeker = shown(s, "SEEKER").getFirst(), hider = shown(s, "HIDER").getFirst();
            // the seeker waits in the box 8 above the map's spawn
            s.run("look " + seeker);
            // 78 is the spawn's y of 70 plus 8.
            assertTrue(s.said("look " + seeker + ": hideandseek 10.5 78.0 -3.5"));
            // x 21.5 is past the max of 20, so the hider is warned and sent back to the spawn.
            s.run("move " + hider + " 21.5 70 0", "wait 1", "look " + hider);
            assertTrue(s.lines("outside the map").getFirst().startsWith("[" + hider + "]"));
            assertTrue(s.said("look " + hider + ": hideandseek 10.5 70.0 -3.5"));
            // The 3 seek seconds run out within this wait, and the glow starts 1 second before the
            // end.
            s.run("wait 4");
            assertTrue(s.said("The hiders glow for the last 1 seconds!"));
            assertTrue(s.player(hider).isGlowing());
            // The hider outlasted the seek time, so the hider wins.
            assertTrue(s.said("hideandseek ended: " + hider + " won"));
        }
    }
}
