package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item Race: get your target item for points; skips and the nether portal. */
class ItemRaceTest {
    @TempDir Path dir;

    TestServer race(String skips) throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  itemrace:\n    countdown: 1\n    minutes: 1\n    skips: " + skips + "\n");
        s.run("connect alice", "connect bob", "op alice", "wait 2", "cmd alice games join itemrace",
                "cmd bob games join itemrace", "cmd alice games start itemrace", "wait 2");
        return s;
    }

    /** The item a player was last told to get. */
    static Material target(TestServer s, String who) {
        String l = s.lines("[" + who + "] [GAMES] itemrace » Next item:").getLast();
        return Material.valueOf(l.substring(l.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
    }

    @Test
    void mostPointsWhenTimeIsUpWins() throws Exception {
        try (TestServer s = race("3")) {
            // no PvP, not even with a bow
            s.run("hit bob alice", "shoot bob alice arrow");
            assertEquals(20, s.player("alice").getHealth());
            Material m = target(s, "alice");
            // a named stack counts as well
            ItemStack named = new ItemStack(m, 2);
            named.editMeta(x -> x.displayName(Component.text("mine")));
            s.player("alice").getInventory().addItem(named);
            s.run("wait 1");
            assertTrue(s.said("+1 alice got"));
            // one of the two is taken for the point
            assertEquals(1, Arrays.stream(s.player("alice").getInventory().getContents())
                    .filter(i -> i != null && i.getType() == m).mapToInt(ItemStack::getAmount).sum());
            s.run("wait 60");
            assertTrue(s.said("[QuavonexGames] itemrace ended: alice won (2 started)"));
        }
    }

    @Test
    void skipsByCommandAndItemUntilNoneAreLeft() throws Exception {
        try (TestServer s = race("2")) {
            s.run("connect carol", "cmd carol games skip", "give alice GOLD_BLOCK 5", "click alice 44 0", "cmd alice games skip");
            assertTrue(s.said("[carol] [GAMES] Games » Skips are for Item Race."));
            assertTrue(s.said("[alice] [GAMES] Games » Skipped"));
            assertEquals(2, s.lines("[alice] [GAMES] itemrace » Next item:").size());
            // the skip moved out of slot 8 comes back in a free slot, and what took its place stays
            assertEquals(5, s.player("alice").getInventory().getItem(8).getAmount());
            assertEquals(1, s.player("alice").getInventory().getItem(0).getAmount());
            // the skip item can't be dropped, but a right-click uses it
            s.run("hold alice 0", "drop alice", "use alice");
            assertTrue(s.said("0 left."));
            assertNull(s.player("alice").getInventory().getItem(0));
            s.run("cmd alice games skip");
            assertTrue(s.said("[alice] [GAMES] Games » No skips left."));
            assertEquals(3, s.lines("[alice] [GAMES] itemrace » Next item:").size());
        }
    }

    @Test
    void netherPortalLinksTheRaceWorlds() throws Exception {
        try (TestServer s = race("3")) {
            s.run("portal alice nether");
            assertEquals("itemrace_nether", s.player("alice").getWorld().getName());
            s.run("portal alice nether");
            assertEquals("itemrace", s.player("alice").getWorld().getName());
            assertTrue(s.game("itemrace").playing(s.player("alice")));
        }
    }
}
