/*
 * Stand-in for the Siemens phone API's com.siemens.mp.game.Vibrator, which no registry serves: hands
 * on to MIDP 2's Display.vibrate for the running MIDlet.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(duration);
    }
}
