package com.siemens.mp.game;

import java.util.Vector;

/**
 * Stand-in for the Siemens game API's MelodyComposer, written for this suite: collects notes and
 * their length codes at a tempo and composes them into a Melody.
 */
public class MelodyComposer {
    private final Vector notes = new Vector();
    private int bpm = 120;

    public void resetMelody() {
        notes.removeAllElements();
    }

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes.addElement(new int[] {note, length});
    }

    public Melody getMelody() {
        int[] pitches = new int[notes.size()];
        int[] lengths = new int[notes.size()];
        for (int i = 0; i < pitches.length; i++) {
            int[] note = (int[]) notes.elementAt(i);
            pitches[i] = note[0];
            lengths[i] = note[1];
        }
        return new Melody(bpm, pitches, lengths);
    }
}
