/*
 * Checks rules shared by all games against a scripted test server: how Maps lists and picks a
 * game's maps, how Worlds parses places and finds or lays a floor to stand on, and when a round's
 * end runs the win commands. Map folders are made on disk before the server starts, and the map
 * config is then written through the server.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the games share: maps, places in worlds, and the end of a round. */
class RulesTest {
    @TempDir Path dir;

    @Test
    void mapsAreConfiguredFirstThenBareAndStayInTheirFolder() throws Exception {
        Path maps = dir.resolve("plugins/QuavonexGames/maps/sumo");
        // Five sumo map folders with region data, one without any, and a folder outside sumo
        // reached only through "../evil".
        for (String f : List.of("x", "shut", "zbare", "abare", "evil")) Files.createDirectories(maps.resolve(f + "/region"));
        Files.createDirectories(maps.resolve("noregion"));
        Files.createDirectories(dir.resolve("plugins/QuavonexGames/maps/evil/region"));
        try (TestServer s = new TestServer(dir)) {
            // "one" uses folder x with radius 9, "shut" is disabled, "up" points outside the sumo
            // folder and "gone" names a missing folder.
            s.config("maps:\n  sumo:\n    one:\n      folder: x\n      radius: 9\n    shut:\n      enabled: false\n"
                    + "    up:\n      folder: ../evil\n    gone:\n      folder: missing\n");
            List<Maps> all = Maps.of(s.plugin(), "sumo");
            // The configured map comes first, then bare folders sorted by name. Folder x is listed
            // only as "one"; shut, noregion, up and gone are left out.
            assertEquals(List.of("one", "abare", "evil", "zbare"), all.stream().map(Maps::name).toList());
            assertEquals(9, all.getFirst().radius(40));
            // radius(default) returns a map's configured radius, otherwise the default given.
            assertEquals(40, all.get(1).radius(40), "a bare map keeps the defaults");
            // Without a maps folder for uhc, the list is empty and pick returns null.
            assertTrue(Maps.of(s.plugin(), "uhc").isEmpty());
            assertNull(Maps.pick(s.plugin(), "uhc", new Random()));
        }
    }

    @Test
    void placesAreParsedAndFoundSafe() {
        try (TestServer s = new TestServer(dir)) {
            World w = Bukkit.getWorlds().getFirst();
            Location fb = new Location(w, 1, 2, 3);
            // Numbers may be split by commas, semicolons or spaces. Five numbers add yaw and
            // pitch; four drop the lone yaw.
            assertEquals(new Location(w, 1, 64, 2), Worlds.parse(w, "1, 64, 2", fb));
            assertEquals(new Location(w, 1, 64, 2, 90, 10), Worlds.parse(w, "1;64;2;90;10", fb));
            assertEquals(new Location(w, 1, 64, 2), Worlds.parse(w, "1 64 2 90", fb), "yaw only with pitch");
            // Null, blank, too few or non-numeric input returns the fallback object itself.
            for (String bad : new String[] {null, " ", "1 2", "a b c"}) assertSame(fb, Worlds.parse(w, bad, fb));

            Location near = Worlds.near(w, 10, 10, new Random(1));
            assertEquals(64, near.getY());
            assertTrue(Worlds.standable(near.getBlock()));
            // An empty world has nothing to stand on, so near lays a stone floor, checked here one
            // block down and diagonal.
            World empty = Worlds.empty(s.plugin(), "spleef");
            Location floor = Worlds.near(empty, 0.5, 0.5, new Random(1));
            assertEquals(Material.STONE, floor.getBlock().getRelative(1, -1, 1).getType(), "nowhere safe: a floor is laid");
        }
    }

    @Test
    void onlyRealRoundsOfTwoOrMoreRunWinCommands() throws Exception {
        try (TestServer s = new TestServer(dir).run("wait 2", "connect alice", "op alice", "connect bob")) {
            s.config("win-commands: ['reward {winners}']\ngames:\n  blockshuffle:\n    countdown: 3\n    max-rounds: 0\n    end-seconds: 1\n");
            // With the solo start forced, alice wins after the 3 s countdown. The title says
            // "wins" and no reward runs for one player.
            s.run("cmd alice games join blockshuffle", "cmd alice games start blockshuffle force", "wait 4");
            assertTrue(s.said("[alice] title: alice | wins blockshuffle!"));
            assertFalse(s.said("reward"), "a solo round rewards nobody");

            // Waiting 5 s lets the solo round finish. The next one is stopped 1 s into its
            // 3-second countdown, so it ends with no winner and no reward.
            s.run("wait 5", "cmd alice games join blockshuffle", "cmd bob games join blockshuffle",
                    "cmd alice games start blockshuffle", "wait 1", "cmd alice games stop blockshuffle", "wait 1.1");
            assertFalse(s.said("Round over"), "a round stopped in its countdown is not real");
            assertFalse(s.said("reward"));
            assertTrue(s.said("blockshuffle ended with no winner (2 started)"));
            s.run("wait 4");
            assertEquals(Game.State.IDLE, s.game("blockshuffle").state);
        }
    }
}
