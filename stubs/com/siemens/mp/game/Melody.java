package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API's Melody, written for this suite. Length code n is 1/2^n of a
 * whole note, four beats at the tempo. play() stands in for the handset speaker: no audio output
 * here; it keeps the melody it last played.
 */
public class Melody {
    private static Melody lastPlayed;

    private final int bpm;
    private final int[] notes;
    private final int[] durations;

    Melody(int bpm, int[] notes, int[] lengths) {
        this.bpm = bpm;
        this.notes = notes;
        this.durations = new int[lengths.length];
        for (int i = 0; i < lengths.length; i++) {
            durations[i] = (4 * 60000 / bpm) >> lengths[i];
        }
    }

    public void play() {
        lastPlayed = this;
    }
}
