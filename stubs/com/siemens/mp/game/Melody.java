/*
 * Stand-in for the Siemens phone API's com.siemens.mp.game.Melody, which no registry serves: plays
 * its notes one after another through MIDP's Manager.playTone on a background thread. One melody
 * sounds at a time; where the machine has no sound device, it stays silent.
 */
package com.siemens.mp.game;

import javax.microedition.media.Manager;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class Melody implements Runnable {
    private static final boolean SOUND_DEVICE = AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
    private static Thread playing;
    private final int[][] notes;

    Melody(int[][] notes) {
        this.notes = notes;
    }

    public void play() {
        stop();
        playing = new Thread(this);
        playing.setDaemon(true);
        playing.start();
    }

    public static void stop() {
        if (playing != null)
            playing.interrupt();
        playing = null;
    }

    public void run() {
        try {
            for (int i = 0; i < notes.length && !Thread.currentThread().isInterrupted(); i++) {
                if (notes[i][0] > 0 && SOUND_DEVICE)
                    Manager.playTone(notes[i][0], notes[i][1], 80);
                Thread.sleep(notes[i][1]);
            }
        } catch (Throwable silent) {
        }
    }
}
