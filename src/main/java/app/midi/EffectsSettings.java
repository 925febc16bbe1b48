/*
 * Static reverb and chorus switches and levels, both levels starting at 50.
 */
package app.midi;

public class EffectsSettings {
    public static boolean reverb, chorus;
    public static int reverbLevel = 50, chorusLevel = 50;
}
