/*
 * Drives the real missions one frame at a time and checks the game's static state (R6Assistant,
 * R6Kernel, Man and the Enemy objects) after each step. The game is started once for the class,
 * and each test then loads its mission, places the man with standAt and advances with tick or
 * ticks. Because every setting is static and lasts from test to test, fresh pins skill and sound
 * before each one. Numbers that the game writes into its info texts are read back through digits.
 */
package a;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Play frame by frame on the real missions, with the game's loop held: enemies, the action key,
 * bombs, areas, hostages, messages, and the rules under them.
 */
public class PlayRulesTest extends Phone {
    /**
     * Runs once for the whole class. Every test except the last one loads its own mission first,
     * so no test relies on where an earlier one left the man.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        holdLoop();
    }

    @Before
    public void fresh() {
        // Skill and sound are statics that another test can change, and the damage and pause
        // values asserted below are read from the game's tables while these settings hold.
        R6Assistant.difficulty = 0;
        R6Assistant.SoundOn = false;
    }

    /**
     * Reads a two-digit number written into a text row, where each digit byte is its value plus 4:
     * the bytes 6 and 5 give (6-4)*10 + 5-4 = 21. Both at and at+1 must lie inside the row.
     */
    static int digits(byte[] text, int at) {
        return (text[at] - 4) * 10 + text[at + 1] - 4;
    }

    @Test
    public void walkerFollowsItsLoopAndPausesAtEachPlace() throws Exception {
        mission(2);
        standAt(8, 104);
        Enemy walker = enemyOfType(1);
        // Row 0 of placeLinks, indexed by the walker's previous place, names the place the walker
        // is heading for.
        int a = R6Assistant.placeLinks[0][walker.prevPlace];
        int paused = 0;
        // Waits until the walker targets a and is in state 3. The asserts that follow put it at
        // (84, 12) when that happens.
        while (walker.targetPlace != a || walker.state != 3)
            tick();
        assertEquals(84, walker.xloc);
        assertEquals(12, walker.yloc);
        // Counts frames until the target moves on. That count must equal a's pause, so placePause
        // is measured in frames.
        while (walker.targetPlace == a) {
            tick();
            paused++;
        }
        assertEquals(R6Assistant.placePause[a], paused);
        // After the pause, row 1 of placeLinks for a gives the walker's next target.
        assertEquals(R6Assistant.placeLinks[1][a], walker.targetPlace);
        // Ten frames later the walker has left along the same column: x is still 84 and y has
        // grown.
        ticks(10);
        assertEquals(84, walker.xloc);
        assertTrue(walker.yloc > 12);
    }

    @Test
    public void guardSweepsSeesTheManTurnsShootsAndRaisesTheAlarm() throws Exception {
        mission(1);
        Enemy guard = enemyOfType(3);
        int facing = guard.facing;
        ticks(10);
        // The sweep steps the facing by one of eight every ten frames and wraps with & 7 (7
        // becomes 0). Ten frames later the guard is back at its first facing.
        assertEquals((facing + 1) & 7, guard.facing);
        ticks(10);
        assertEquals(facing, guard.facing);
        standAt(72, 19);    // left of the guard, in range and in sight
        tick();
        // A single frame after the man comes into sight, the guard has turned to 6, toward him,
        // and has become the chased enemy.
        assertEquals(6, guard.facing);
        assertEquals(guard.Index, R6Assistant.chasedEnemy);
        while (!R6Assistant.alarmOn)
            tick();
        // Once the alarm is on, its state reads 2.
        assertEquals(2, R6Assistant.alarmState);
        while (Man.lifeCount == 100)
            tick();
        // The first hit takes damageTable[0][2] off the man's life of 100 and starts his blink
        // timer.
        assertEquals(100 - R6Assistant.damageTable[0][2], Man.lifeCount);
        assertTrue(Man.blinkTimer > 0);
        standAt(12, 88);    // out of sight: the alarm runs out
        // Forty-one frames without seeing the man end the alarm, and the chase index goes back to
        // -1.
        ticks(41);
        assertFalse(R6Assistant.alarmOn);
        assertEquals(-1, R6Assistant.chasedEnemy);
    }

    @Test
    public void manAimsAtTheEnemyHeFacesAndHitsIt() throws Exception {
        mission(1);
        standAt(84, 60);
        Man.facing = 0;    // up: the guard is up and right
        Enemy guard = enemyOfType(3);
        tick();
        // Aiming is worked out during the frame, so the tick is needed before aimedEnemy names the
        // guard.
        assertEquals(guard.Index, R6Assistant.aimedEnemy);
        Man.Fire();
        // Firing turns the man from 0 to 1, toward the aimed guard, before the shot leaves.
        assertEquals(1, Man.facing);
        ticks(3);
        // Three frames carry the bullet to the guard. His health drops by damageTable[0][3], and
        // the hit is counted.
        assertEquals(100 - R6Assistant.damageTable[0][3], guard.health);
        assertEquals(1, R6Assistant.hitCount);
        Man.facing = 6;    // facing away: no aim, the shot flies left
        tick();
        // 255 means that no enemy is aimed at.
        assertEquals(255, R6Assistant.aimedEnemy);
    }

    @Test
    public void shotsArePacedStopAtWallsAndAtTheirRange() throws Exception {
        mission(1);
        standAt(40, 80);
        Man.facing = 2;
        tick();
        Man.Fire();
        // Two Fire calls in one frame, and the pacing lets only one of them through.
        Man.Fire();
        assertEquals(29, R6Assistant.shotCount[0]);
        ticks(2);
        // A start x of 0 marks bullet slot 0 as empty, here because the bullet stopped at the
        // wall.
        assertEquals(0, R6Assistant.bulletStartX[0]);    // the wall at x 64
        // Waits out the gun's pause from waitTable before the next shot.
        ticks(R6Assistant.waitTable[0][0]);
        standAt(12, 20);
        Man.facing = 4;
        Man.Fire();
        assertEquals(28, R6Assistant.shotCount[0]);
        // The bullet is still flying after seven frames and gone after eight, which is the range
        // limit.
        ticks(7);
        assertTrue(R6Assistant.bulletStartX[0] > 0);
        tick();
        assertEquals(0, R6Assistant.bulletStartX[0]);    // 80 pixels is past the gun's reach
        // With no shots left, Fire launches nothing, so both bullet slots keep a start x of 0.
        R6Assistant.shotCount[0] = 0;
        ticks(5);
        Man.Fire();
        assertEquals(0, R6Assistant.bulletStartX[0] + R6Assistant.bulletStartX[1]);
    }

    @Test
    public void actionKeyWorksWithinThirteenPixelsOfTheNearestPlace() throws Exception {
        mission(1);
        standAt(45, 64);    // 5 and 12 from the switch: 169, too far
        R6Assistant.Action();
        assertEquals(0, R6Assistant.doorState[0]);
        // One pixel nearer gives 5 and 11, and 25 + 121 = 146. That is under 169 (13 squared), so
        // the action now works on the switch.
        standAt(45, 63);
        R6Assistant.Action();
        assertEquals(1, R6Assistant.doorState[0]);
        ticks(6);
        // The door counts from state 1 up to 5 over six frames, and after that the tile at (64,
        // 56) no longer blocks the man.
        assertEquals(5, R6Assistant.doorState[0]);
        assertFalse(Man.isBlocked(64, 56));
    }

    @Test
    public void holdingActionDefusesOnlyWhenHeldThroughWithCountdownAndTally() throws Exception {
        mission(2);
        standAt(12, 88);
        // Twenty frames of holding are not enough. The one-frame release then restarts the defuse
        // count.
        R6Kernel.keyHeld = 48;
        ticks(20);
        R6Kernel.keyHeld = 0;
        tick();
        R6Kernel.keyHeld = 48;
        ticks(17);
        assertEquals(2, digits(R6Assistant.infoTexts[6], 19));
        assertEquals(5, R6Assistant.tmrBomb[0].place);    // letting go started the count over
        ticks(17);
        R6Kernel.keyHeld = 0;
        assertEquals(255, R6Assistant.tmrBomb[0].place);
        assertEquals(1, R6Assistant.timerBombsLeft);
        // The tally text now reads 1 and 2, and the status bar width matches text 7's first length
        // byte, which shows that text 7 is on display.
        assertEquals(1, digits(R6Assistant.infoTexts[7], 15));
        assertEquals(2, digits(R6Assistant.infoTexts[7], 18));
        assertEquals(R6Assistant.infoTexts[7][1], R6Kernel.barWidth[1]);
    }

    @Test
    public void guardStartsItsBombHoldsTheManInTheAreaAndTheBombKills() throws Exception {
        mission(2);
        // Sets the sub-map directly and redraws it, without walking through the switching area.
        R6Assistant.MapIndex = 1;
        R6Assistant.DrawMap();
        standAt(60, 44);    // below the guard, who faces his bomb
        tick();
        TimerBomb bomb = R6Assistant.tmrBomb[0];
        // On the first frame the guard faces his bomb and starts it with 149 left. Switching maps
        // is refused while the bomb runs.
        assertEquals(149, bomb.leftTime);
        assertFalse(R6Assistant.mapSwitchReady);
        assertEquals(R6Assistant.infoTexts[8][1], R6Kernel.barWidth[1]);
        standAt(12, 40);
        Man.keyControl = 6;    // into the switching area: held by the bomb
        tick();
        // The bomb holds the man: MapPlace stays 255 and no switch begins.
        assertEquals(255, R6Assistant.MapPlace);
        Man.keyControl = -1;
        standAt(56, 88);    // defusing it blinks the count, which still runs every frame
        R6Kernel.keyHeld = 48;
        int left = bomb.leftTime;
        ticks(16);
        R6Kernel.keyHeld = 0;
        // Holding the action key on a running bomb does not slow its countdown, which drops by
        // exactly one each frame.
        assertEquals(left - 16, bomb.leftTime);
        standAt(12, 40);
        while (!R6Assistant.Dead)
            tick();
        // One more frame after Dead lets the game move on to state 10 with death reason 0, the
        // bomb.
        tick();
        assertEquals(0, R6Assistant.deathReason);
        assertEquals(10, R6Kernel.mainState);
    }

    @Test
    public void switchingAreasJoinTheSubMapsBothWaysWithTheWipe() throws Exception {
        mission(2);
        standAt(100, 40);
        walk(2, 3);
        // Crossing the edge starts the wipe in mode 1. The sub-map is loaded only after the wipe
        // has covered the screen.
        assertEquals(1, R6Assistant.wipeMode);
        while (R6Assistant.MapIndex == 0)
            tick();
        assertEquals(12, Man.manx);
        // The man enters the second sub-map at (12, 40).
        assertEquals(40, Man.many);
        assertEquals(6, R6Assistant.infoTexts[1][7]);    // area 2
        assertEquals(6, R6Assistant.infoTexts[1][12]);   // of 2
        assertEquals(2, R6Assistant.wipeMode);
        // After the map switch, the wipe in mode 2 opens again until its size reaches 0 and
        // MapPlace returns to 255.
        while (R6Assistant.MapPlace != 255)
            tick();
        assertEquals(0, R6Assistant.wipeSize);
        assertNotNull(enemyOfType(2));
        walk(6, 2);
        while (R6Assistant.MapIndex == 1)
            tick();
        assertEquals(100, Man.manx);
        // Walking back lands at x 100 on the first sub-map, and its walker is there again.
        assertNotNull(enemyOfType(1));
    }

    @Test
    public void keyPlaceClearsTheKeyGoalAndShowsItsTextOnce() throws Exception {
        mission(3);
        standAt(100, 96);
        walk(4, 1);
        // Reaching the key place clears the key goal's bit and leaves only bits 8 and 2.
        assertEquals(8 | 2, R6Assistant.goalsLeft);
        assertEquals(R6Assistant.infoData[2][2], R6Kernel.barWidth[1]);
        // The place's info entry is set to -1, so its text cannot show a second time.
        assertEquals(-1, R6Assistant.placeInfo[placeOf(6)]);
    }

    @Test
    public void touchingTheHostageCountsHerAndFreesHerFromTheGuard() throws Exception {
        mission(3);
        standAt(88, 14);
        walk(2, 2);
        assertEquals(0, R6Assistant.hostagesLeft);
        assertEquals(101, enemyOfType(101).type);
        // The hostage line reads 1 and 1 in text 11.
        assertEquals(1, digits(R6Assistant.infoTexts[11], 16));
        assertEquals(1, digits(R6Assistant.infoTexts[11], 19));
        assertEquals(2 | 1, R6Assistant.goalsLeft);
        // After the rescue, no next map place leads on from place 2.
        assertEquals(255, R6Assistant.getNextMapPlace(placeOf(2), 255));
    }

    @Test
    public void guardWhoSeesTheManShootsHisHostageAndTheMissionFails() throws Exception {
        mission(3);
        standAt(80, 30);
        while (!R6Assistant.Dead)
            tick();
        assertEquals(1, R6Assistant.deathReason);
        // The mission fails with reason 1 while the man's life is still 100, so his own health
        // plays no part in this failure.
        assertEquals(100, Man.lifeCount);
    }

    @Test
    public void clearingTheLastAreaWhileGoalsRemainElsewhereSaysSo() throws Exception {
        mission(2);
        R6Assistant.MapIndex = 1;
        R6Assistant.DrawMap();
        standAt(60, 0);    // behind the guard
        Man.facing = 4;
        Enemy guard = enemyOfType(2);
        // Fires every four frames from behind the guard, until his type changes when he dies.
        while (guard.type == 2) {
            ticks(4);
            Man.Fire();
        }
        assertEquals(1, R6Assistant.enemiesLeft);
        // Text 12, which reports the 1 enemy left, is the one on the status bar.
        assertEquals(1, digits(R6Assistant.infoTexts[12], 11));
        assertEquals(R6Assistant.infoTexts[12][1], R6Kernel.barWidth[1]);
        standAt(56, 88);
        R6Kernel.keyHeld = 48;
        // Thirty-four frames of holding, the length that defused the bomb in the earlier test.
        ticks(34);
        R6Kernel.keyHeld = 0;
        assertEquals(0, R6Assistant.goalMask);
        assertEquals(6, R6Assistant.goalsLeft);
        assertEquals(R6Assistant.infoTexts[13][1], R6Kernel.barWidth[1]);
        // Text 13 has two lines. The byte just after the first line holds the second line's width,
        // and that width is the one the bar shows.
        assertEquals(R6Assistant.infoTexts[13][2 + R6Assistant.infoTexts[13][1]], R6Kernel.barWidth[2]);
    }

    @Test
    public void facingsSnapToTheAxesAndWallsBlockTheLineOfSight() throws Exception {
        mission(1);
        // With the flag set, an offset of 30 by 5 snaps to facing 2, but 30 by -25 gives the
        // diagonal 1.
        assertEquals(2, Man.directionOf(0, 30, 5, true));
        assertEquals(1, Man.directionOf(0, 30, -25, true));
        // With the flag clear and no offset, the facing passed in (7) comes back unchanged.
        assertEquals(7, Man.directionOf(7, 0, 0, false));
        // A horizontal line at y 90 from x 40 to x 100 is blocked by a wall, while the vertical
        // line at x 40 is clear.
        assertFalse(Man.hasLineOfSight(40, 90, 100, 90));
        assertTrue(Man.hasLineOfSight(40, 10, 40, 100));
    }

    @Test
    public void resultRowsWriteTheirDigitsAndAccuracyNeedsShots() {
        R6Kernel.DrawResultRow(3, 12, 17, 44);
        // Digits use the same plus-4 bytes: 7 is 3, and 5, 6 is 12. The byte at 18 is left as the
        // row already had it.
        assertArrayEquals(new byte[]{0x32, 7, R6Assistant.infoTexts[17][18], 5, 6},
                java.util.Arrays.copyOfRange(R6Assistant.infoTexts[17], 16, 21));
        R6Assistant.hitCount = 0;
        R6Assistant.shotsFired = 0;
        // 347 seconds are written as the digits 3, 4, 7.
        R6Kernel.missionSeconds = 347;
        R6Kernel.DrawResult();
        assertArrayEquals(new byte[]{0x32, 7, 8, 11}, java.util.Arrays.copyOfRange(R6Assistant.infoTexts[15], 17, 21));
        // With no shots fired, accuracy is written as 0, with no division.
        assertArrayEquals(new byte[]{0x32, 0x32, 4}, java.util.Arrays.copyOfRange(R6Assistant.infoTexts[16], 17, 20));
    }
}
