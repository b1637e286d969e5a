package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the server loads it, and /games. */
class PluginTest {
    @TempDir Path dir;

    @Test
    void enableRegistersGamesAndRemovesLeftoverWorlds() {
        File dims = new File(dir.toFile(), "world/dimensions/minecraft");
        for (String n : List.of("spleef", "spleef_abc", "spleef_abc_nether", "uhc_nether", "keepme")) new File(dims, n + "/region").mkdirs();
        try (TestServer s = new TestServer(dir)) {
            assertEquals(16, s.plugin().games().size());
            s.run("wait 2");
            assertFalse(new File(dims, "spleef").exists());
            assertFalse(new File(dims, "spleef_abc").exists());
            assertFalse(new File(dims, "spleef_abc_nether").exists());
            assertFalse(new File(dims, "uhc_nether").exists());
            assertTrue(new File(dims, "keepme").exists());
            s.run("connect alice", "cmd alice games");
            assertEquals(16, s.lines("[alice]").size());
        }
    }
}
