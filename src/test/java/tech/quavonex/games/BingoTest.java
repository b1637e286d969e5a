/*
 * Drives bingo rounds on a scripted TestServer. bingo starts a three-player round in the given
 * mode, runs an optional party command, and leaves alice's card open. give then reads square items
 * off that card and hands them to a player. The tests check the chat for team messages and for the
 * round's end. Each server sits in try-with-resources, so it is closed even when an assertion
 * fails.
 */
package tech.quavonex.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.IntStream;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bingo: teams by party share a card, opened from the card item; a line or the full card wins. */
class BingoTest {
    @TempDir Path dir;

    /** A started round of alice, bob and carol, with alice's card open. */
    static TestServer bingo(Path dir, String mode, String... party) throws Exception {
        TestServer s = new TestServer(dir);
        s.config("games:\n  bingo:\n    countdown: 1\n    mode: " + mode + "\n");
        // The party command runs after everyone connects but before anyone joins the game.
        s.run("connect alice", "connect bob", "connect carol", "op alice").run(party);
        // Holding slot 8 and using it opens the card, which give later reads from alice's top
        // inventory.
        s.run("wait 2", "cmd alice games join bingo", "cmd bob games join bingo", "cmd carol games join bingo",
                "cmd alice games start bingo", "wait 2", "hold alice 8", "use alice");
        return s;
    }

    /** Gives a player the items of these squares, read off alice's open card. */
    static void give(TestServer s, String who, int... squares) {
        Inventory card = s.player("alice").getOpenInventory().getTopInventory();
        // Square i of the 5 by 5 card sits in chest row i / 5 at column 2 + i % 5 of a 9-wide row.
        // For example, square 12 maps to 2 * 9 + 2 + 2 = slot 22, and square 24 maps to slot 42.
        for (int i : squares) s.run("give " + who + " " + card.getItem(i / 5 * 9 + 2 + i % 5).getType());
        s.run("wait 1");
    }

    @Test
    void aPartyPlaysOneCardToALine() throws Exception {
        try (TestServer s = bingo(dir, "line", "party alice bob")) {
            assertTrue(s.said("[bob] [GAMES] Games » You're on team Red with your party."));
            assertTrue(s.said("[carol] [GAMES] Games » You're on team Blue."));
            assertEquals(54, s.player("alice").getOpenInventory().getTopInventory().getSize());
            // nothing can be taken off the card
            s.run("click alice 2");
            assertNull(s.player("alice").getItemOnCursor());
            // bob completes alice's top row, and both are named winners because the party shares
            // one card.
            give(s, "bob", 0, 1, 2, 3, 4);
            assertTrue(s.said("[QuavonexGames] bingo ended: alice, bob won (3 started)"));
        }
    }

    @Test
    void columnsAndBothDiagonalsWinButFourInALineDoesNot() throws Exception {
        // Column 1, the main diagonal and the anti-diagonal, as square indices.
        for (int[] line : new int[][] {{1, 6, 11, 16, 21}, {0, 6, 12, 18, 24}, {4, 8, 12, 16, 20}}) {
            // Each case gets its own server folder, named from its first two squares: 16, 06 and
            // 48.
            try (TestServer s = bingo(dir.resolve("" + line[0] + line[1]), "line")) {
                give(s, "alice", line[0], line[1], line[2], line[3]);
                assertFalse(s.said("ended"));
                give(s, "alice", line[4]);
                assertTrue(s.said("[QuavonexGames] bingo ended: alice won (3 started)"), "line from " + line[0]);
            }
        }
    }

    @Test
    void fullModeNeedsTheWholeCard() throws Exception {
        try (TestServer s = bingo(dir, "full")) {
            give(s, "alice", 0, 1, 2, 3, 4);
            assertFalse(s.said("ended"));
            // bob's items are read off alice's card, so bob winning also relies on his card
            // holding the same squares.
            give(s, "bob", IntStream.range(0, 25).toArray());
            assertTrue(s.said("[QuavonexGames] bingo ended: bob won (3 started)"));
        }
    }
}
