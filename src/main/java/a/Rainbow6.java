/*
 * Runs the game as a MIDlet. The constructor shows the kernel canvas, loads saved progress and
 * resources, and starts the kernel on its own thread with drawing off until startApp turns it on.
 */
package a;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rainbow6 extends MIDlet {
    private static R6Kernel pKernel = new R6Kernel();
    private Thread mainthread;
    public Rainbow6() {
        Runtime.getRuntime().gc();
        Light.setLightOn();
        Display.getDisplay(this).setCurrent(pKernel);
        Man.RecordFile(false);
        R6Assistant.ReadRes();
        R6Kernel.mainState = 11;
        mainthread = new Thread(pKernel);
        Runtime.getRuntime().gc();
        R6Kernel.disableDraw = true;
        mainthread.start();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        System.gc();
    }

    protected void pauseApp() {
        // Pausing only stops drawing; the kernel thread keeps running.
        R6Kernel.disableDraw = true;
        notifyPaused();
    }

    protected void startApp() {
        R6Kernel.disableDraw = false;
        while (R6Kernel.inGame && mainthread.isAlive());
        Man.RecordFile(true);
        Display.getDisplay(this).setCurrent(null);
        mainthread = null;
        pKernel = null;
        Light.setLightOff();
        destroyApp(true);
    }
}
