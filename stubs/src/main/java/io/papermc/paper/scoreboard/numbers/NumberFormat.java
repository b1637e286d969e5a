// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package io.papermc.paper.scoreboard.numbers;

/** How an objective shows its score numbers. */
public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {}

    /** No numbers at all. */
    public static NumberFormat blank() { return BLANK; }
}
