package a;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the game as the start command does, in MicroEmulator's headless device, with saves in a
 * fresh folder. Each test class gets a JVM of its own (see pom.xml), so one game per class.
 */
class Phone {
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, ACTION = 48, STAR = 42, SOFT = -4;
    static File saves;
    static R6Kernel kernel;

    /**
     * Starts the MIDlet with the given save file ("0") and waits for the title screen.
     */
    static void start(byte... saved) throws Exception {
        saves = Files.createTempDirectory("saves").toFile();
        System.setProperty("siemens.files", saves.getPath());
        if (saved.length > 0)
            Files.write(new File(saves, "0").toPath(), saved);
        Thread phone = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--device", "device/phone.xml", "a.Rainbow6"}));
        phone.setDaemon(true);
        phone.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        waitFor("the title", () -> R6Kernel.mainState == 2 && R6Kernel.gameReady);
        kernel = (R6Kernel) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waiting for " + what + " in state " + R6Kernel.mainState + " at " + Man.manx + "," + Man.many);
            Thread.sleep(5);
        }
    }

    /**
     * Presses and releases each key, a frame apart.
     */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            kernel.keyPressed(key);
            kernel.keyReleased(key);
            Thread.sleep(300);
        }
    }

    /**
     * Holds a key until the condition holds.
     */
    static void hold(int key, String what, BooleanSupplier until) throws InterruptedException {
        kernel.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            kernel.keyReleased(key);
        }
    }

    /**
     * Opens the options menu and chooses the entry whose label is shown.
     */
    static void menu(String label) throws InterruptedException {
        press(SOFT);
        for (int i = 0; i < 8 && !label.equals(R6Kernel.menuStr[R6Kernel.menuStrIndex[R6Kernel.menuGroup][R6Kernel.menuIndex]]); i++)
            press(DOWN);
        press(SOFT);
    }

    // ---- frame by frame, with the game's loop held (disableDraw) ------------------------------

    /**
     * Holds the game's loop, so that a test runs play frame by frame.
     */
    static void holdLoop() throws InterruptedException {
        R6Kernel.disableDraw = true;
        Thread.sleep(400);
    }

    /**
     * Loads mission n and starts play, as states 12 and 71 do.
     */
    static void mission(int n) {
        R6Assistant.missionNumber = (short) n;
        R6Kernel.mainState = 6;
        R6Assistant.init();
        R6Kernel.keyHeld = 0;
        Man.keyControl = -1;
    }

    /**
     * One frame of play, as state 6 runs it.
     */
    static void tick() throws Exception {
        R6Assistant.update();
        if (drawScreen == null) {
            drawScreen = R6Kernel.class.getDeclaredMethod("DrawScreen");
            drawScreen.setAccessible(true);
        }
        drawScreen.invoke(null);
    }

    private static Method drawScreen;

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++)
            tick();
    }

    /**
     * Walks in direction dir (0 up, clockwise) for n frames.
     */
    static void walk(int dir, int n) throws Exception {
        Man.keyControl = (byte) dir;
        ticks(n);
        Man.keyControl = -1;
    }

    static void standAt(int x, int y) {
        Man.manx = (short) x;
        Man.many = (short) y;
        R6Kernel.CalcShowArea();
    }

    static int placeOf(int type) {
        for (int n = 0; n < R6Assistant.placeCount; n++)
            if (R6Assistant.placeType[n] == type)
                return n;
        return -1;
    }

    static Enemy enemyOfType(int type) {
        for (int n = 0; n < R6Assistant.activeEnemies; n++)
            if (R6Assistant.enemies[n].type == type)
                return R6Assistant.enemies[n];
        return null;
    }
}
