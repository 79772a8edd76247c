/*
 * Stand-in for the Siemens phone API's com.siemens.mp.game.Light, which no registry serves. The
 * emulator has no backlight, so switching it does nothing.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
