/*
 * Keeps one process-wide count in a public static field, which PlayerTest sets back to 0.
 */
package com.music.player;

/**
 * Counts the screen's clicks across activity instances; every seventh loads an interstitial.
 */
public class AdCounter {
    public static int clickCount = 0;
}
