package a;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The last mission won: elite skill and 125 life with their pictures; then won on elite, the
 * third gun.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RewardTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        // missions 2 and 3 open, missions 1 and 2 done
        start((byte) 0x03, (byte) 6);
    }

    /**
     * From the selection, starts mission n and goes on through its pages into play.
     */
    static void play(int n) throws Exception {
        for (int i = 1; i < n; i++)
            press(DOWN);
        press(FIRE);
        waitFor("objectives", () -> R6Kernel.mainState == 17);
        press(SOFT);
        waitFor("pre-mission screen", () -> R6Kernel.mainState == 71 && !R6Kernel.gaming);
        press(FIRE);
        waitFor("play", () -> R6Kernel.mainState == 6 && R6Kernel.gaming);
    }

    /**
     * Starts mission 3 from the selection and wins it (all its goals done at once).
     */
    static void winMissionThree() throws Exception {
        menu("Start");
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        play(3);
        R6Assistant.goalsLeft = 0;
        waitFor("the results", () -> R6Kernel.resultShown);
        press(FIRE);
        waitFor("the debrief", () -> R6Kernel.mainState == 17);
        press(SOFT);
    }

    @Test
    public void a_lastMissionEarnsEliteAnd125LifeWithTheirPictures() throws Exception {
        assertFalse(Man.eliteUnlocked);
        winMissionThree();
        assertTrue(Man.eliteUnlocked);
        assertTrue(Man.extraLife);
        // the second line of record 26: all three done
        waitFor("completed missions", () -> R6Kernel.mainState == 81 && R6Kernel.barWidth[0] == R6Assistant.infoTexts[26][2 + R6Assistant.infoTexts[26][1]]);
        assertEquals(0, Man.missionsDone);    // all three done: the set starts over
        press(SOFT);
        waitFor("elite picture", () -> R6Kernel.mainState == 51 && !R6Kernel.pendingImg34);
        press(SOFT);
        waitFor("125 life picture", () -> R6Kernel.mainState == 51 && !R6Kernel.pendingImg36);
        press(SOFT);
        waitFor("mission selection", () -> R6Kernel.mainState == 3 && R6Kernel.menuBackState == 3);
    }

    @Test
    public void b_eliteStartsWith125LifeAndAWinOnEliteEarnsTheThirdGun() throws Exception {
        menu("Skill: recruit");
        press(SOFT);
        assertEquals(2, R6Assistant.difficulty);
        press(UP, UP, SOFT);    // Start
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        play(3);
        assertEquals(125, Man.lifeCount);
        press(STAR, STAR);
        assertEquals(0, R6Assistant.gunIndex);    // no third gun yet
        R6Assistant.goalsLeft = 0;
        waitFor("the results", () -> R6Kernel.resultShown);
        assertTrue(Man.thirdGun);
        assertTrue(R6Kernel.pendingImg35);
        press(FIRE);
        waitFor("the debrief", () -> R6Kernel.mainState == 17);
        press(SOFT);
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        play(1);
        press(STAR, STAR);
        assertEquals(2, R6Assistant.gunIndex);
    }

    @Test
    public void c_failedMissionShowsItsPictureAndReasonThenTheSelection() throws Exception {
        R6Kernel.barWidth[0] = 0;
        R6Assistant.deathReason = 2;
        R6Assistant.Dead = true;
        waitFor("the failed picture", () -> R6Kernel.mainState == 25);
        // "you were shot", built after the state is set
        waitFor("the reason", () -> R6Kernel.mainState == 13 && R6Kernel.barWidth[0] == R6Assistant.infoTexts[5][1]);
        waitFor("the results", () -> R6Kernel.resultShown);
        press(FIRE);
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
    }

    @Test
    public void d_mainMenuLeavesPlayForTheTitle() throws Exception {
        play(1);
        menu("Main Menu");
        waitFor("the title", () -> R6Kernel.mainState == 2);
        assertEquals(0, R6Assistant.placeCount);
    }
}
