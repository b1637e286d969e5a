/*
 * Drives the plugin through TestServer scripts (connect, op, cmd, tab, tp, wait) and checks the
 * chat it records, game states, player worlds and modes, and world folders under
 * world/dimensions/minecraft. Most tests start from server(), where only alice is opped, and close
 * the server with try-with-resources. The disable test calls close itself because closing is what
 * it checks.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the server loads it, and /games. */
class PluginTest {
    @TempDir Path dir;

    /** Two admins and a player, after the start-up clean-up. */
    private TestServer server() {
        // Waiting 2 s first lets the start-up clean-up of leftover worlds finish, since that
        // clean-up happens between 0.9 s and 1.1 s.
        return new TestServer(dir).run("wait 2", "connect alice", "op alice", "connect bob", "connect carol");
    }

    private File dims() {
        // The dimension folders of the temp server's worlds. A world made or removed by the plugin
        // shows up or disappears here.
        return new File(dir.toFile(), "world/dimensions/minecraft");
    }

    @Test
    void enableRegistersGamesAndRemovesLeftoverWorlds() {
        // These folders exist before the server starts. Four are named after a game, a game copy
        // or a nether, and keepme matches no game.
        for (String n : List.of("spleef", "spleef_abc", "spleef_abc_nether", "uhc_nether", "keepme")) new File(dims(), n + "/region").mkdirs();
        try (TestServer s = new TestServer(dir)) {
            assertEquals(16, s.plugin().games().size());
            // At 0.9 s the leftovers are still there. By 1.1 s every game-named folder is gone and
            // keepme remains.
            s.run("wait 0.9");
            assertTrue(new File(dims(), "spleef").exists());
            s.run("wait 0.2");
            for (String n : List.of("spleef", "spleef_abc", "spleef_abc_nether", "uhc_nether")) assertFalse(new File(dims(), n).exists(), n);
            assertTrue(new File(dims(), "keepme").exists());
            s.run("connect alice", "cmd alice games");
            // Plain /games prints 16 lines, the same count as the games registered.
            assertEquals(16, s.lines("[alice]").size());
        }
    }

    @Test
    void statusShowsAllGamesOrTheOneAsked() {
        try (TestServer s = server()) {
            s.run("cmd bob games status", "cmd bob games status uhc", "cmd carol games join uhc", "cmd carol games");
            // All 16 games from the first status call plus uhc alone from the second, which is the
            // last line.
            assertEquals(16, s.lines("[bob]").size() - 1);
            assertTrue(s.lines("[bob]").getLast().contains("UHC - idle · 0 in"));
            // After joining, carol's /games shows only the game she is in, counting her as 1 in.
            assertEquals(List.of("[carol] [GAMES] Games » You're in UHC. It starts when the event starts.",
                    "[carol] [GAMES] Games » UHC - idle · 1 in, 0 playing"), s.lines("[carol]"));
        }
    }

    @Test
    void joinBuildsLoopingArenasAndCopies() {
        try (TestServer s = server()) {
            s.run("cmd bob games join uhc", "cmd bob games join spleef");
            assertFalse(s.game("uhc").has(s.player("bob")), "left the other game first");
            assertEquals("spleef", s.player("bob").getWorld().getName());
            // Y 118 is the waiting height above the arena.
            assertEquals(118, s.player("bob").getLocation().getY());
            s.run("cmd carol games join spleef abc");
            assertEquals("spleef_abc", s.player("carol").getWorld().getName());
            assertTrue(new File(dims(), "spleef_abc").isDirectory());
            // Copy names are lower-cased in the reply; "Bad!" is refused and an unknown game gets
            // the usage line.
            s.run("cmd carol games join spleef Bad!", "cmd carol games join chess", "cmd carol games join uhc nether");
            assertTrue(s.said("[carol] [GAMES] Games » No copy 'bad!' of spleef is running."));
            // its world would be uhc's own nether
            assertTrue(s.said("[carol] [GAMES] Games » No copy 'nether' of uhc is running."));
            assertTrue(s.said("[carol] [GAMES] Games » Usage: /games join <blockshuffle|itemrace|"));
        }
    }

    @Test
    void joinDuringCountdownWatches() {
        try (TestServer s = server()) {
            // By the time alice joins, the start has counted down for 2 s, so she is put in the
            // uhc world as a spectator.
            s.run("cmd bob games join uhc", "cmd carol games join uhc", "cmd alice games start uhc", "wait 2", "cmd alice games join uhc");
            assertEquals(Game.State.STARTING, s.game("uhc").state);
            assertTrue(s.said("[alice] [GAMES] Games » UHC has started - you're watching this one."));
            assertEquals("uhc", s.player("alice").getWorld().getName());
            assertEquals(GameMode.SPECTATOR, s.player("alice").getGameMode());
            // at a looping arena they wait for the next round
            s.run("cmd bob games join spleef", "cmd carol games join spleef", "wait 12", "cmd alice games join spleef");
            assertEquals(Game.State.STARTING, s.game("spleef").state);
            assertTrue(s.said("[alice] [GAMES] Games » A round is on - you're in the next one."));
            assertEquals(GameMode.SPECTATOR, s.player("alice").getGameMode());
        }
    }

    @Test
    void leaveRestoresModeAndSendsHome() {
        try (TestServer s = server()) {
            Player bob = s.player("bob");
            bob.setGameMode(GameMode.CREATIVE);
            // A leave restores the earlier game mode at once, but the player stays in the arena
            // world until the delayed send-home, which brings them to the main world's spawn.
            s.run("cmd bob games join sumo", "cmd bob games leave");
            assertEquals(GameMode.CREATIVE, bob.getGameMode());
            assertEquals("sumo", bob.getWorld().getName());
            s.run("wait 2", "cmd bob games leave");
            assertEquals(Bukkit.getWorlds().getFirst().getSpawnLocation(), bob.getLocation());
            assertTrue(s.said("[bob] [GAMES] Games » You're not in a game."));
            // back in before the leave's send-home, which then leaves them be
            s.run("cmd bob games join sumo", "cmd bob games leave", "cmd bob games join sumo", "wait 2");
            assertTrue(s.game("sumo").has(bob));
            // teleported out of the arena by something else
            s.run("tp bob world 0 64 0");
            assertFalse(s.game("sumo").has(bob));
            assertEquals(GameMode.CREATIVE, bob.getGameMode());
        }
    }

    @Test
    void startChecksPlayersAndCountsDown() {
        try (TestServer s = server()) {
            // Checks refusal without permission, 0/2 players, 1/2 with the force hint, spleef not
            // startable by hand, a forced start, and a second force while the first is already
            // starting.
            s.run("cmd bob games start uhc", "cmd alice games start uhc", "cmd alice games join uhc", "cmd alice games start uhc",
                    "cmd alice games start spleef", "cmd alice games start uhc force", "cmd alice games start uhc force");
            assertTrue(s.said("[bob] [GAMES] Games » You don't have permission."));
            assertTrue(s.said("[alice] [GAMES] Games » Not enough players (0/2)."));
            assertTrue(s.said("Not enough players (1/2). /games start uhc force starts anyway."));
            assertTrue(s.said("Spleef starts its own rounds when 2 players are at the arena."));
            assertTrue(s.said("UHC is already starting."));
            s.run("wait 1");
            assertNotNull(Bukkit.getWorld("uhc"));
            assertEquals(Game.State.STARTING, s.game("uhc").state);
            // The countdown ends with a "1" title then GO, and the state becomes RUNNING.
            s.run("wait 10");
            assertTrue(s.said("[alice] title: 1 | UHC"));
            assertTrue(s.said("[alice] title: GO! |"));
            assertEquals(Game.State.RUNNING, s.game("uhc").state);
            s.run("wait 1", "look alice");
            // About 2 s into the round, the scoreboard shows the PvP timer and the boss bar shows
            // border, alive count and elapsed time.
            assertTrue(s.said("  | PvP in 4:58"));
            assertTrue(s.said("  bossbar UHC · border ±500 · 1 alive · 0:02"));
        }
    }

    @Test
    void stopEndsRoundsClosesArenasAndLetsWaitingGo() {
        try (TestServer s = server()) {
            // stopped in its last second of countdown, the next start counts down from the top
            s.run("cmd bob games join uhc", "cmd carol games join uhc", "cmd alice games start uhc", "wait 9.6", "cmd alice games stop uhc",
                    "wait 6", "cmd bob games join uhc", "cmd carol games join uhc", "cmd alice games start uhc", "wait 0.4");
            assertFalse(s.said("[bob] title: GO! |"));
            s.run("wait 12", "cmd alice games stop uhc");
            assertTrue(s.said("[bob] title: Round over | nobody won"));
            assertTrue(s.said("uhc ended with no winner (2 started)"));
            // Stopping an arena where players only wait closes it and unloads its world.
            s.run("cmd bob games join sumo", "cmd alice games stop sumo", "cmd carol games join tntrun", "cmd alice games stop tntrun",
                    "cmd alice games join parkour", "cmd alice games stop parkour");
            assertTrue(s.said("Sumo closed."));
            assertNull(Bukkit.getWorld("sumo"));
            // closed mid-round and joined again, the arena waits for its next round
            s.run("cmd bob games join sumo", "cmd carol games join sumo", "wait 17", "cmd alice games stop sumo",
                    "cmd bob games join sumo", "cmd carol games join sumo", "wait 1");
            assertEquals(Game.State.IDLE, s.game("sumo").state);
            s.run("cmd alice games stop sumo");
            // made again before the background delete runs, the new world keeps its folder
            s.run("cmd bob games join sumo", "wait 0.1");
            assertTrue(new File(dims(), "sumo").isDirectory());
            assertFalse(List.of(dims().list()).stream().anyMatch(n -> n.startsWith("sumo_old")));
            s.run("cmd alice games stop sumo");
            // With no round on, stop releases the one player waiting. Alice was already taken out
            // of parkour by the earlier stop.
            assertTrue(s.said("[alice] [GAMES] Games » No game is on; the 1 waiting were let go."));
            assertFalse(s.game("parkour").has(s.player("alice")));
            // stopped in the same tick as the start, the round does not go on: idle, players home
            s.run("cmd bob games join bingo", "cmd carol games join bingo", "cmd alice games start bingo", "cmd alice games stop bingo", "wait 5");
            assertEquals(Game.State.IDLE, s.game("bingo").state);
            assertEquals(Bukkit.getWorlds().getFirst(), s.player("bob").getWorld());
            assertNull(Bukkit.getWorld("bingo_game"));
        }
    }

    @Test
    void worldTestBuildsReportsAndRemoves() {
        try (TestServer s = server()) {
            // Builds a spleef test world and reports its snow count and out line; the unknown map
            // nomap is refused.
            s.run("cmd alice games worldtest spleef", "cmd alice games worldtest spleef nomap", "cmd alice games worldtest bingo", "cmd bob games join bingo");
            assertTrue(s.said("Spleef world made in"));
            assertTrue(s.said("1226 snow blocks, out below Y 85"));
            assertTrue(s.said("No map 'nomap' for Spleef."));
            assertNotNull(Bukkit.getWorld("spleef"));
            // The test world is removed after about 5 s, folder included.
            s.run("wait 5.1");
            assertNull(Bukkit.getWorld("spleef"));
            // waiting for a game that doesn't loop keeps no test world up
            assertNull(Bukkit.getWorld("bingo_game"));
            assertFalse(new File(dims(), "spleef").exists());
            assertTrue(s.said("Spleef test world removed."));
        }
    }

    @Test
    void chosenMapBuildsTheNextRound() throws Exception {
        // The ice map has a region file to copy; Bare has an empty region folder.
        File maps = new File(dir.toFile(), "plugins/QuavonexGames/maps/spleef");
        Files.createDirectories(maps.toPath().resolve("ice/region"));
        Files.writeString(maps.toPath().resolve("ice/region/r.0.0.mca"), "blocks");
        Files.createDirectories(maps.toPath().resolve("Bare/region"));
        try (TestServer s = server()) {
            s.config("maps:\n  spleef:\n    ice:\n      credit: Builders\n      center: 10, 70, 20\n");
            s.run("cmd alice games maps", "tab alice games map spleef ", "tab alice games map spleef b", "cmd alice games map spleef nope", "cmd alice games map spleef ice");
            // The configured map comes before the bare one.
            assertTrue(s.said("spleef: ice, Bare"));
            // A trailing space lists all maps plus random; the prefix "b" matches Bare regardless
            // of case.
            assertTrue(s.said("tab: ice, Bare, random"));
            assertTrue(s.said("tab: Bare"));
            assertTrue(s.said("No map 'nope' for spleef."));
            assertTrue(s.said("The next spleef game is on ice."));
            // After 11 s the round is built on ice: its credit is shown, its region file copied,
            // and the spawn X taken from its center.
            s.run("cmd bob games join spleef", "cmd carol games join spleef", "wait 11");
            assertTrue(s.said("[bob] [GAMES] Games » Map: Builders"));
            assertTrue(new File(dims(), "spleef/region/r.0.0.mca").isFile());
            assertEquals(10, s.player("bob").getWorld().getSpawnLocation().getX());
            assertEquals("ice", s.game("spleef").map.name());
        }
    }

    @Test
    void reloadChangesPrefixAndNames() throws Exception {
        try (TestServer s = server()) {
            // After a reload, the new prefix and game name apply without a restart.
            Files.writeString(dir.resolve("plugins/QuavonexGames/config.yml"), "prefix: '<red>[X]</red> '\ngames:\n  uhc:\n    name: Ultra\n");
            s.run("cmd alice games reload", "cmd alice games status uhc");
            assertTrue(s.said("[alice] [X] Games » Ultra - idle"));
        }
    }

    @Test
    void tabCompletesForWhoAsks() {
        try (TestServer s = server()) {
            // A non-op sees four subcommands and alice ten. "st" narrows to matching names, a game
            // prefix lists its variants, and start takes force.
            s.run("tab bob games ", "tab alice games ", "tab alice games st", "tab bob games join manhunt", "tab alice games start uhc ");
            assertEquals(List.of("tab: join, leave, status, skip", "tab: join, leave, status, skip, start, stop, maps, map, worldtest, reload",
                    "tab: status, start, stop", "tab: manhunt, manhunt_infection, manhunt_assassin", "tab: force"), s.lines("tab: "));
        }
    }

    @Test
    void idleCopyIsLetGo() {
        try (TestServer s = server()) {
            // A copy with a player in it stays after 70 s. Once empty it is still there 63 s later
            // but gone by 68 s, with its world unloaded.
            s.run("cmd bob games join sumo abc", "wait 70");
            assertNotNull(s.plugin().game("sumo", "abc", false), "a busy copy stays");
            s.run("cmd bob games leave", "wait 63");
            assertNotNull(s.plugin().game("sumo", "abc", false));
            s.run("wait 5");
            assertNull(s.plugin().game("sumo", "abc", false));
            assertTrue(s.said("[QuavonexGames] Let go of the copy sumo abc"));
            assertNull(Bukkit.getWorld("sumo_abc"));
        }
    }

    @Test
    void disableShutsEverythingDown() {
        // Not in try-with-resources: close is the step under test, and the players are checked
        // after it.
        TestServer s = server();
        s.run("cmd bob games join spleef", "cmd carol games join sumo xyz");
        s.close();
        for (String p : List.of("bob", "carol")) assertEquals("world", s.player(p).getWorld().getName());
        assertNull(Bukkit.getWorld("spleef"));
        assertNull(Bukkit.getWorld("sumo_xyz"));
        // Closing sends both players to "world", unloads the arena and copy worlds, and deletes
        // the copy's folder.
        assertFalse(new File(dims(), "sumo_xyz").exists());
    }

    @Test
    void realRoundEndsWithWinnersCommandsAndCleanUp() throws Exception {
        try (TestServer s = server()) {
            // A win command with placeholders, a 1-second countdown, and max-rounds 0.
            s.config("win-commands: ['give {winners} of {players} in {game}']\n"
                    + "games:\n  blockshuffle:\n    countdown: 1\n    max-rounds: 0\n    name: Shuffle\n");
            s.run("cmd bob games join blockshuffle", "cmd carol games join blockshuffle", "cmd alice games start blockshuffle", "wait 2.1");
            assertTrue(s.said("[bob] title: bob, carol | win Shuffle!"));
            // The placeholders become both winners, the player count 2 and the game id (not its
            // name Shuffle). The console runs the command and reports it unknown.
            assertTrue(s.said("[console] Unknown command: give bob carol of 2 in blockshuffle"));
            assertTrue(Bukkit.getWorld("blockshuffle").getEntities().stream().anyMatch(e -> e instanceof Firework));
            s.run("wait 12");
            // After the end phase, the leave command runs as each player, the arena world is
            // removed and the game returns to IDLE.
            assertTrue(s.said("[bob] Unknown command: event leave"), "the leave command runs as each player");
            assertEquals("world", s.player("bob").getWorld().getName());
            assertNull(Bukkit.getWorld("blockshuffle"));
            assertEquals(Game.State.IDLE, s.game("blockshuffle").state);
        }
    }
}
