/*
 * Stand-in for the Siemens phone API's com.siemens.mp.game.MelodyComposer, which no registry
 * serves: collects notes for a Melody. A note is a MIDI note number (0 is a rest); a length n
 * lasts 1/n of a whole note, four beats at the set BPM.
 */
package com.siemens.mp.game;

import java.util.Vector;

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
        notes.addElement(new int[]{note, 240000 / (bpm * Math.max(length, 1))});
    }

    public Melody getMelody() {
        int[][] melody = new int[notes.size()][];
        notes.copyInto(melody);
        return new Melody(melody);
    }
}
