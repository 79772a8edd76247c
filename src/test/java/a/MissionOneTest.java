package a;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Mission 1 played from the title with the keys, in order: selection, load, the in-game menu,
 * walking, the switch, the fight, the hostage, the end screens, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionOneTest extends Phone {
    @BeforeClass
    public static void startGame() throws Exception {
        // Passing no save bytes means no save file exists before the MIDlet starts, so selection
        // and progress begin from a fresh game.
        start();
    }

    @Test
    public void a_selectionMovesOverUnlockedMissionsOnly() throws Exception {
        menu("Start");
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        press(DOWN, UP);
        assertEquals(1, R6Kernel.selectedMission);
        // the last row drawn, mission 3, shows the locked text
        assertEquals(R6Assistant.infoTexts[20][1], R6Kernel.barWidth[0]);
    }

    @Test
    public void b_missionLoadsObjectivesThenPreMissionScreenThenPlay() throws Exception {
        press(FIRE);
        waitFor("objectives", () -> R6Kernel.mainState == 17);
        assertEquals(1, R6Assistant.missionNumber);
        // Sequence 4 is the objectives of mission 1 under the info-page numbering 2 + 2k, with k =
        // 1.
        assertEquals(4, R6Assistant.helpIndex);
        assertEquals(2, R6Assistant.helpCount);
        press(DOWN, DOWN);
        waitFor("pre-mission screen", () -> R6Kernel.mainState == 71 && !R6Kernel.gaming);
        press(FIRE);
        waitFor("play", () -> R6Kernel.mainState == 6 && R6Kernel.gaming);
        // The man starts on mission 1's START place at 12,88.
        assertEquals(12, Man.manx);
        assertEquals(88, Man.many);
        // Goal bits are 8 for hostages and 2 for enemies, so mission 1 starts with 8 | 2 = 10.
        assertEquals(10, R6Assistant.goalsLeft);
        assertEquals(1, R6Assistant.totalEnemies);
        assertEquals(1, R6Assistant.totalHostages);
        assertEquals(30, R6Assistant.shotCount[0]);
    }

    @Test
    public void c_inGameMenuResumesTogglesShowsObjectivesAndHelpAndStartsAgain() throws Exception {
        menu("Resume");
        waitFor("play", () -> R6Kernel.mainState == 6);
        menu("Sound is on");
        assertFalse(R6Assistant.SoundOn);
        assertEquals(20, R6Kernel.mainState);
        press(SOFT);
        assertTrue(R6Assistant.SoundOn);
        press(DOWN, SOFT);
        assertFalse(R6Assistant.VibratorOn);
        press(SOFT);
        assertTrue(R6Assistant.VibratorOn);
        press(UP, UP, SOFT);    // Objectives: the pre-mission page
        waitFor("objectives", () -> R6Kernel.mainState == 17);
        assertEquals(R6Assistant.helpCount, R6Kernel.infoIndex);
        press(DOWN);
        waitFor("play", () -> R6Kernel.mainState == 6);
        menu("Help");
        waitFor("help", () -> R6Kernel.mainState == 17 && R6Assistant.helpIndex == 0);
        press(SOFT);
        waitFor("play", () -> R6Kernel.mainState == 6);
        // Moving the man by hand first lets the last assert show that Start again reloads the
        // mission and puts him back at x 12.
        Man.manx = 30;
        menu("Start again");
        waitFor("objectives", () -> R6Kernel.mainState == 17);
        // Three SOFT presses page through the objectives, then FIRE leaves the pre-mission screen
        // for play.
        press(SOFT, SOFT, SOFT, FIRE);
        waitFor("play", () -> R6Kernel.mainState == 6);
        assertEquals(12, Man.manx);
    }

    @Test
    public void d_manWalksEightWaysIsStoppedByWallsAndTheViewScrolls() throws Exception {
        // Key codes are the digit characters, with '0' as 48, so these are 2 3 6 9 8 7 4 1. That
        // is clockwise from up, matching facing 0..7 and the rows of Direction.
        int[] keys = {UP, 51, RIGHT, 57, DOWN, 55, LEFT, 49};
        for (int d = 0; d < 8; d++) {
            int x = Man.manx, y = Man.many;
            hold(keys[d], "a step", () -> Man.manx != x || Man.many != y);
            assertEquals(d, Man.facing);
            assertEquals(R6Assistant.Direction[d][0], Integer.signum(Man.manx - x));
            assertEquals(R6Assistant.Direction[d][1], Integer.signum(Man.many - y));
        }
        assertEquals(0, R6Kernel.BackShowX);
        int y = Man.many;
        // the wall at x 64 stops him at 52; pushing on, he slides down along it
        hold(RIGHT, "the wall", () -> Man.many > y + 8);
        assertEquals(52, Man.manx);
        assertEquals(12, R6Kernel.BackShowX);
    }

    @Test
    public void e_actionKeyAtTheSwitchOpensTheDoor() throws Exception {
        // The switch place lies at 40,52 left of the wall. Stopping at x 44 or less and y 52 or
        // less puts the man close enough for ACTION.
        hold(LEFT, "the switch's column", () -> Man.manx <= 44);
        hold(UP, "the switch", () -> Man.many <= 52);
        assertEquals(0, R6Assistant.doorState[0]);
        press(ACTION);
        assertTrue(R6Assistant.doorState[0] > 0);
        assertEquals(R6Assistant.infoData[1][2], R6Kernel.barWidth[1]);    // "the door is open"
    }

    @Test
    public void f_guardShootsTheManWhoFiresBackWithTheGunHeFaces() throws Exception {
        hold(RIGHT, "the far room", () -> Man.manx >= 80);
        Enemy guard = enemyOfType(3);
        waitFor("a hit", () -> Man.lifeCount < 100);
        assertTrue(Man.blinkTimer > 0);
        // Two STAR presses return to gun 0, so the cycle here covers only guns 0 and 1.
        press(STAR);
        assertEquals(1, R6Assistant.gunIndex);
        press(STAR);
        assertEquals(0, R6Assistant.gunIndex);
        waitFor("aim", () -> R6Assistant.aimedEnemy == guard.Index);
        press(FIRE);
        // One shot takes gun 0's count from 30 to 29.
        assertEquals(29, R6Assistant.shotCount[0]);
        waitFor("a hit on the guard", () -> guard.health < 100);
        // Firing is capped at 20 shots, so a guard who never falls fails the asserts below instead
        // of looping. Downing him clears goal bit 2, leaving 8.
        for (int shot = 0; shot < 20 && R6Assistant.goalsLeft != 8; shot++)
            press(FIRE);
        assertEquals(0, R6Assistant.enemiesLeft);
        assertEquals(8, R6Assistant.goalsLeft);
    }

    @Test
    public void g_reachingTheHostageWinsAndTheEndScreensFollow() throws Exception {
        hold(DOWN, "the hostage's row", () -> Man.many >= 92);
        hold(RIGHT, "the hostage", () -> R6Assistant.hostagesLeft == 0);
        waitFor("the results", () -> R6Kernel.resultShown);
        assertFalse(R6Assistant.Dead);
        // In text 16, offset 19 holds the ones digit of the accuracy, as glyph digit + 4. For
        // example, 66% stores 6 + 4 = 10 there.
        int accuracy = R6Assistant.hitCount * 100 / R6Assistant.shotsFired;
        assertEquals(accuracy % 10 + 4, R6Assistant.infoTexts[16][19]);
        assertEquals(5, R6Assistant.infoTexts[17][17]);    // enemies 1/ 1
        assertEquals(5, R6Assistant.infoTexts[17][20]);
        assertTrue(Man.missionEnabled[2]);
        press(FIRE);
        // Sequence 5 is mission 1's debrief: 3 + 2k with k = 1.
        waitFor("the debrief", () -> R6Kernel.mainState == 17 && R6Assistant.helpIndex == 5);
        press(DOWN);
        waitFor("completed missions", () -> R6Kernel.mainState == 81);
        assertEquals(2, Man.missionsDone);
        press(SOFT);
        waitFor("mission selection", () -> R6Kernel.mainState == 3);
        // Mission 2 is now unlocked, so DOWN moves the selection onto it.
        press(DOWN);
        assertEquals(2, R6Kernel.selectedMission);
    }

    @Test
    public void h_exitSavesProgress() throws Exception {
        menu("Exit");
        File save = new File(saves, "0");
        waitFor("the save", () -> save.length() == 2);
        // The save's second byte, 2, matches missionsDone after the win.
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(save.toPath()));
    }
}
