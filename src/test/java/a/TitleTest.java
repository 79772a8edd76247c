/*
 * Checks the title screen of a game started from a saved state: the flags and resources loaded at
 * start, the options menu, the help and about pages, and mission selection. The tests share a
 * single game started once, and the name prefixes a_ to e_ fix their order. Each test starts from
 * the screen the previous one left, and the menu settings it changes carry on into the later
 * tests.
 */
package a;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The start with a saved game, the options menu on the title, and the help and about pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        // mission 2, the third gun and 125 life saved, but not mission 3, which they need
        start((byte) 0x0D, (byte) 5);
    }

    /**
     * Runs first, before any key press, so it sees the state exactly as loaded from the save.
     */
    @Test
    public void a_startLoadsSavedFlagsAndResourcesAndTheIntroLeadsToTheTitle() {
        assertTrue(Man.missionEnabled[2]);
        assertFalse(Man.missionEnabled[3]);
        assertFalse(Man.extraLife);
        assertFalse(Man.thirdGun);
        assertFalse(Man.eliteUnlocked);
        // The second save byte, 5, comes straight back as missionsDone.
        assertEquals(5, Man.missionsDone);
        // These counts come from the resource files read at start.
        assertEquals(13, R6Assistant.sound.length);
        assertEquals(10, R6Assistant.seqLengths.length);
        assertEquals("POWER STATION".length(), R6Assistant.missionNames[2][0]);
        assertNotNull(R6Assistant.enemies[7]);
        assertTrue(R6Kernel.gameReady);
        assertTrue(R6Kernel.introShown);
    }

    @Test
    public void b_optionsMenuWrapsAndTogglesSkillSoundAndVibrator() throws Exception {
        press(SOFT);
        assertEquals(20, R6Kernel.mainState);
        // SOFT on the title opens the options menu, state 20, in menu group 0. UP from the first
        // item wraps around to Back.
        assertEquals(0, R6Kernel.menuGroup);
        press(UP);
        assertEquals("Back", R6Kernel.menuStr[R6Kernel.menuStrIndex[0][R6Kernel.menuIndex]]);
        press(DOWN, DOWN, SOFT);
        assertEquals(1, R6Assistant.difficulty);
        // While elite is locked, skill only goes back and forth between 0 and 1. Once it is
        // unlocked, the cycle is 0, 1, 2, 0.
        press(SOFT);    // elite is not earned yet
        assertEquals(0, R6Assistant.difficulty);
        Man.eliteUnlocked = true;
        press(SOFT, SOFT);
        assertEquals(2, R6Assistant.difficulty);
        assertEquals("Skill: elite", R6Kernel.menuStr[R6Kernel.menuStrIndex[0][1]]);
        press(SOFT);
        assertEquals(0, R6Assistant.difficulty);
        // Each SOFT on a menu item flips that item's setting and its label.
        press(DOWN, SOFT);
        assertFalse(R6Assistant.SoundOn);
        assertEquals("Sound is off", R6Kernel.menuStr[R6Kernel.menuStrIndex[1][3]]);
        press(SOFT, DOWN, SOFT);
        assertTrue(R6Assistant.SoundOn);
        assertFalse(R6Assistant.VibratorOn);
        press(SOFT);
        assertTrue(R6Assistant.VibratorOn);
        // Four UPs reach Back, which returns to the title, state 2.
        press(UP, UP, UP, UP, SOFT);    // Back
        assertEquals(2, R6Kernel.mainState);
    }

    @Test
    public void c_helpPagesTurnWithTwoAndEightAndTheSoftKeyLeaves() throws Exception {
        menu("Help");
        waitFor("help", () -> R6Kernel.mainState == 17);
        assertEquals(0, R6Assistant.helpIndex);
        assertEquals(0, R6Kernel.infoIndex);
        // UP on the first help page stays on page 0 and does not wrap.
        press(UP);
        assertEquals(0, R6Kernel.infoIndex);
        press(DOWN, DOWN);
        assertEquals(2, R6Kernel.infoIndex);
        press(UP);
        assertEquals(1, R6Kernel.infoIndex);
        press(SOFT);
        waitFor("the title", () -> R6Kernel.mainState == 2);
        assertTrue(R6Kernel.gaming);
    }

    @Test
    public void d_aboutPagesEndPastTheLastPage() throws Exception {
        menu("About");
        // Help and About share state 17. helpIndex 1 shows that the about pages are open.
        waitFor("about", () -> R6Kernel.mainState == 17 && R6Assistant.helpIndex == 1);
        press(DOWN);
        assertEquals(1, R6Kernel.infoIndex);
        // DOWN on the last about page, index 1, leaves for the title.
        press(DOWN);
        waitFor("the title", () -> R6Kernel.mainState == 2);
    }

    @Test
    public void e_startOpensSelectionAndExitEndsTheGame() throws Exception {
        menu("Start");
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        press(DOWN);
        assertEquals(2, R6Kernel.selectedMission);
        // DOWN stops at mission 2 because mission 3 is not enabled in the save.
        press(DOWN);    // mission 3 is locked
        assertEquals(2, R6Kernel.selectedMission);
        menu("Exit");
        // Exit clears inGame.
        assertFalse(R6Kernel.inGame);
    }
}
