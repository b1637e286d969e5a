// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.potion;

/** An effect of a type for a number of ticks. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }

    public PotionEffect withDuration(int d) {
        return new PotionEffect(type, d, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() { return type + " " + (amplifier + 1) + " " + duration + "t"; }
}
