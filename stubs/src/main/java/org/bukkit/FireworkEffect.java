// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import java.util.List;

/** A firework's burst: its shape, colours, fade colours and trail. */
public record FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean trail) {
    public enum Type { BALL_LARGE, BURST }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Type type = Type.BALL_LARGE;
        private final java.util.ArrayList<Color> colors = new java.util.ArrayList<>();
        private final java.util.ArrayList<Color> fades = new java.util.ArrayList<>();
        private boolean trail;

        public Builder with(Type t) { type = t; return this; }
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }
        public Builder trail(boolean t) { trail = t; return this; }
        public FireworkEffect build() { return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), trail); }
    }
}
