/*
 * Holds the player's position, facing and progress as static state; it moves, draws and fires for
 * the player, and saves and loads progress. It also keeps a 32×32 grid of 4-pixel cells that the
 * collision, area-id and line-of-sight tests read. Each cell byte keeps a solid flag in bit 0 and
 * an area id in bits 1 to 6. initFixData resets every cell, the Build and Clear methods write
 * rectangles into it, and the other tests only read it. MoveMan tries a 4-pixel step, falls back
 * to 2-pixel side steps when blocked, and scrolls the view with the man.
 */
package a;

import com.siemens.mp.io.File;

public class Man {
    /**
     * Map pixel position of the man's top-left; drawMan subtracts BackShowX and BackShowY to place
     * him on screen.
     */
    static short manx = 20;
    static short many = 50;
    /**
     * Values 0 to 7 pick a row of R6Assistant.Direction; any other value, such as the initial -1,
     * means no move.
     */
    static byte keyControl = -1;
    /**
     * Odd values hide the sprite in drawMan, which counts this down once per draw.
     */
    static byte blinkTimer;//闪烁时间
    static short facing;
    static short MoveCount;
    static byte lifeCount = 100;
    /**
     * Only entries 2 and 3 are saved and loaded by RecordFile; 0 and 1 start enabled.
     */
    static boolean[] missionEnabled = {true, true, false, false};
    static byte missionsDone = 0;
    static byte[] saveData = new byte[2];
    static boolean thirdGun;
    static boolean extraLife;
    static boolean eliteUnlocked;

    public static final void MoveMan() {
        int slideStep = 0;
        short warpX = manx, warpY = many, Speed = 4;
        boolean NoGood;

        // Resetting MoveCount makes drawMan show frame 0 of the current facing while standing.
        if ((keyControl < 0) || (keyControl > 7)) {
            MoveCount = 0;
            return;
        }
        // facing takes the key even if the step fails; the slide branches below may override it.
        warpX += R6Assistant.Direction[facing = keyControl][0] * Speed;
        warpY += R6Assistant.Direction[keyControl][1] * Speed;
        NoGood = checkManMove(warpX, warpY);
        if (NoGood) {
            // blocked: try sliding sideways by a smaller step
            slideStep = 2;
            // For a purely vertical key, the full 4-pixel vertical step is kept and x is nudged by
            // 2.
            if (R6Assistant.Direction[keyControl][0] == 0) {
                facing = (R6Assistant.Direction[keyControl][1] > 0 ? (short) 3 : (short) 1);
                warpX = (short) (Man.manx + slideStep);
                NoGood = checkManMove(warpX, warpY);
            } else if (R6Assistant.Direction[keyControl][1] == 0) {
                // For a purely horizontal key, x stays put and only y moves down by 2.
                facing = (R6Assistant.Direction[keyControl][0] > 0 ? (short) 3 : (short) 5);
                warpY = (short) (Man.many + slideStep);
                warpX = Man.manx;
                NoGood = checkManMove(warpX, warpY);
            } else {
                // For a diagonal key, the vertical 2-pixel part is tried first, then the
                // horizontal part alone.
                warpX = Man.manx;
                warpY = (short) (Man.many + R6Assistant.Direction[keyControl][1] * slideStep);
                NoGood = checkManMove(warpX, warpY);
                if (NoGood) {
                    warpX = (short) (Man.manx + R6Assistant.Direction[keyControl][0] * slideStep);
                    warpY = Man.many;
                    NoGood = checkManMove(warpX, warpY);
                }
            }
        }
        if (!NoGood) {
            int currentview_X = warpX - R6Kernel.BackShowX; 
            int currentview_Y = warpY - R6Kernel.BackShowY;
            // In mainState 6 the view follows the man, so his on-screen x stays within 37 to 40
            // and y within 23 to 29. For example, screen x 44 raises BackShowX by 4.
            if (R6Kernel.mainState == 6) {
                if (currentview_X >= 40)
                    R6Kernel.BackShowX += currentview_X - 40; 
                else if (currentview_X <= 37) {
                    R6Kernel.BackShowX -= 37 - currentview_X;
                }
                if (currentview_Y >= 29)
                    R6Kernel.BackShowY += currentview_Y - 29; 
                else if (currentview_Y <= 23) {
                    R6Kernel.BackShowY -= 23 - currentview_Y;
                }
            }
            // The view offset is clamped to 0..38 and 0..64 in every state.
            if (R6Kernel.BackShowX > 38) {
                R6Kernel.BackShowX = 38;
            } else if (R6Kernel.BackShowX < 0) {
                R6Kernel.BackShowX = 0;
            }
            if (R6Kernel.BackShowY > 64) {
                R6Kernel.BackShowY = 64;
            } else if (R6Kernel.BackShowY < 0) {
                R6Kernel.BackShowY = 0; 
            }
            manx = warpX;
            many = warpY;
        }
        // These run, and MoveCount rises, even when no step was taken, so the walk animation keeps
        // cycling against a wall.
        R6Assistant.CheckSwitchMap();
        R6Assistant.checkHostageReached();
        MoveCount++;
    }

    public static final boolean checkManMove(int x, int y) {
        // True means blocked. For example, x 116 gives 116 + 13 = 129 > 128, so the move is
        // refused. The body box is 12×13 pixels at offset (2, 6).
        return ((x < -2) || (y < -2)
                || (x + 13 > 128) || (y + 16 > 128))
                || (CheckTouch(x + 2, y + 6, 12, 13));
    }

    public static final void drawMan() {
        int X = manx - R6Kernel.BackShowX, Y = many - R6Kernel.BackShowY;
        // There are four frames per facing: facing 3 with MoveCount 5 gives frame 13.
        int manFrame = (facing << 2) + (MoveCount & 3);
        // A blinkTimer of 6 draws the sprite only on the calls that see 6, 4 and 2, so it flashes
        // until the timer reaches 0.
        if ((blinkTimer & 1) == 0) {
            R6Kernel.DrawAnimationObj(0, manFrame, X, Y, 16, 19);
        }
        if (blinkTimer > 0)
            blinkTimer--;
    }

    public static final void Fire() {

        // No shot while frameCounter <= nextShotFrame or while the current gun's count is 0.
        if ((R6Assistant.frameCounter <= R6Assistant.nextShotFrame) || (R6Assistant.shotCount[R6Assistant.gunIndex] == 0)) {
            return;
        }
        // An aimedEnemy other than 0xFF means a target point (nearestX, nearestY) is set, and the man
        // turns toward it first.
        if (R6Assistant.aimedEnemy != 0xFF) {
            facing = (short) directionOf(facing, R6Assistant.nearestX - manx - 8, R6Assistant.nearestY - many - 9, true);
        }
        // This origin, 8 and 4 pixels into the man, is only used to aim; the muzzle offsets below
        // replace it.
        int fromX = manx + 8, fromY = many + 4, speedX, speedY;
        if (R6Assistant.aimedEnemy != 0xFF) {
            int deltaX = R6Assistant.nearestX - fromX, deltaY = R6Assistant.nearestY - fromY;
            int Total = (deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY);
            // Each component is divided by |dx| + |dy|, so |speedX| + |speedY| is about 20. For
            // example, deltas 30 and 10 give Total 40 and speeds 15 and 5, truncated toward zero.
            speedX = 10 * 2 * (R6Assistant.nearestX - fromX) / Total;
            speedY = 10 * 2 * (R6Assistant.nearestY - fromY) / Total;
        } else {
            // Without a target the shot flies at 10 times the facing's Direction row.
            speedX = 10 * R6Assistant.Direction[facing][0];
            speedY = 10 * R6Assistant.Direction[facing][1];
        }
        // The shot starts at row 0 of the muzzle tables for the facing. The third argument is the
        // height from the muzzle up to the man's y + 4.
        fromX = manx + R6Assistant.muzzleX[0][facing];
        fromY = many + R6Assistant.muzzleY[0][facing];
        R6Assistant.fireBullet(fromX, fromY, many + 4 - fromY, speedX, speedY, 255);

        R6Assistant.shotCount[R6Assistant.gunIndex]--;
        R6Kernel.DrawShotCount(R6Assistant.shotCount[R6Assistant.gunIndex]);
        // The next shot waits until frameCounter passes this nextShotFrame.
        R6Assistant.nextShotFrame = R6Assistant.frameCounter + R6Assistant.waitTable[R6Assistant.difficulty][R6Assistant.gunIndex];
        R6Assistant.aimedEnemy = 0xFF;
        R6Assistant.shotsFired++;
        if (R6Assistant.SoundOn)
            R6Assistant.sound[8].play();
    }

    /**
     * True saves and false loads two bytes in file "0". Byte 0 holds 0x01 missionEnabled[2], 0x02
     * missionEnabled[3], 0x04 thirdGun and 0x08 extraLife; byte 1 holds missionsDone. Any
     * exception is swallowed, and close is then skipped.
     */
    public static final void RecordFile(boolean save) {
        int handle = -1;
        // Bytes a short read leaves untouched stay zero, which decodes as every saved flag cleared
        // and missionsDone 0.
        saveData[0] = saveData[1] = 0;
        try {
            File file = new File();
            handle = file.open("0");
            if (save) {
                saveData[0] = (byte) ((missionEnabled[2] ? 0x01 : 0) | (missionEnabled[3] ? 0x02 : 0)
                        | (thirdGun ? 0x04 : 0) | (extraLife ? 0x08 : 0));
                saveData[1] = missionsDone;
                file.write(handle, saveData, 0, 2);
            } else {
                file.read(handle, saveData, 0, 2);
                missionEnabled[2] = (saveData[0] & 0x01) != 0;
                // On load a flag counts only if the one before it is set: [3] needs [2], extraLife
                // needs [3], and thirdGun needs extraLife. eliteUnlocked copies extraLife.
                missionEnabled[3] = missionEnabled[2] ? (saveData[0] & 0x02) != 0 : false;
                eliteUnlocked = extraLife = missionEnabled[3] ? (saveData[0] & 0x08) != 0 : false;
                thirdGun = extraLife ? (saveData[0] & 0x04) != 0 : false;
                missionsDone = saveData[1];
            }
            file.close(handle);
        } catch (Exception e) {
        }

        // Runs after every save or load, whether or not an exception was caught.
        Runtime.getRuntime().gc();
    }

    public static final int directionOf(int dirDefault, int dx, int dy, boolean snap) {
        int absY, absX, sum;
        // A component whose size times 4 is below |dx| + |dy| + 1 is zeroed, snapping near-axis
        // aims. With dx 30 and dy 5, 20 < 36, so the result is right (2). This also stores dx² +
        // dy² + 1 in R6Assistant.curDist.
        if (snap) {
            absY = dy < 0 ? -dy : dy;
            absX = dx < 0 ? -dx : dx;
            R6Assistant.curDist = absY * absY + absX * absX + 1;
            sum = absY + absX + 1;
            if ((absX << 2) < sum)
                dx = 0;
            if ((absY << 2) < sum)
                dy = 0;
        }
        // Signs map to 0 (dy<0), 1 (dx>0, dy<0), 2 (dx>0), 3 (dx>0, dy>0), 4 (dy>0), 5 (dx<0,
        // dy>0), 6 (dx<0) and 7 (dx<0, dy<0). When both are 0, dirDefault comes back, so Fire
        // keeps the current facing.
        return dx > 0 ? (dy > 0 ? 3 : (dy < 0 ? 1 : 2)) : dx < 0 ? (dy > 0 ? 5 : (dy < 0 ? 7 : 6)) : dy > 0 ? 4 : dy < 0 ? 0 : dirDefault;
    }

    public static final void initFixData() {
        for (int i = 0; i < 32; i++)
            for (int j = 0; j < 32; j++) {
                // 126 is 0x7E: the solid bit is clear and all area bits are set, so an unassigned
                // cell reads as area 0x3F, the same value CheckMapLimit returns off the map.
                FixData[i][j] = (126);
            }
    }

    /**
     * Covers 128×128 pixels in 4-pixel cells, indexed [y][x].
     */
    static byte FixData[][] = new byte[32][32];//障碍物

    public static final void BuildFixData(int startX, int startY, int oSizeW, int oSizeH) {
        // The cell range is inclusive of the last pixel: startX 10 and width 8 cover pixels 10 to
        // 17, so cells 2 to 4. Ranges are clamped to 0..31.
        short fromX = (short) (startX >> 2), fromY = (short) (startY >> 2),
                toX = (short) ((startX + oSizeW - 1) >> 2),
                toY = (short) ((startY + oSizeH - 1) >> 2);
        fromX = fromX < 0 ? 0 : fromX > 31 ? 31 : fromX;
        fromY = fromY < 0 ? 0 : fromY > 31 ? 31 : fromY;
        toX = toX < 0 ? 0 : toX > 31 ? 31 : toX;
        toY = toY < 0 ? 0 : toY > 31 ? 31 : toY;
        for (short y = fromY; y <= toY; y++)
            for (short x = fromX; x <= toX; x++) {

                // Keeps the area id bits and sets the solid bit.
                FixData[y][x] &= 0x7E;
                FixData[y][x] |= 0x01;

            }
    }

    /**
     * Clears only the solid bit, so an id written by BuildAreaData survives.
     */
    public static final void ClearDoorData(int startX, int startY, int oSizeW, int oSizeH) {
        short fromX = (short) (startX >> 2), fromY = (short) (startY >> 2),
                toX = (short) ((startX + oSizeW - 1) >> 2),
                toY = (short) ((startY + oSizeH - 1) >> 2);
        fromX = fromX < 0 ? 0 : fromX > 31 ? 31 : fromX;
        fromY = fromY < 0 ? 0 : fromY > 31 ? 31 : fromY;
        toX = toX < 0 ? 0 : toX > 31 ? 31 : toX;
        toY = toY < 0 ? 0 : toY > 31 ? 31 : toY;
        for (short y = fromY; y <= toY; y++)
            for (short x = fromX; x <= toX; x++) {
                FixData[y][x] &= 0x7E;
            }
    }

    public static final void BuildAreaData(int areaId, int startX, int startY, int oSizeW, int oSizeH) {
        // Only ids 0 to 62 are written; 63 is left for unassigned and off-map cells.
        if ((areaId < 0) || (areaId > (0x03E))) {
            return;
        }
        // Without the -1 used in BuildFixData, the range reaches one cell further when the right
        // edge lands on a cell boundary. For example, startX 0 and width 8 cover cells 0 to 2 here
        // but 0 to 1 there.
        short fromX = (short) (startX >> 2), fromY = (short) (startY >> 2),
                toX = (short) ((startX + oSizeW) >> 2),
                toY = (short) ((startY + oSizeH) >> 2);
        fromX = fromX < 0 ? 0 : fromX > 31 ? 31 : fromX;
        fromY = fromY < 0 ? 0 : fromY > 31 ? 31 : fromY;
        toX = toX < 0 ? 0 : toX > 31 ? 31 : toX;
        toY = toY < 0 ? 0 : toY > 31 ? 31 : toY;
        areaId = (areaId << 1);
        for (short y = fromY; y <= toY; y++)
            for (short x = fromX; x <= toX; x++) {

                // Keeps the solid bit and replaces the id bits.
                FixData[y][x] &= 0x01;
                FixData[y][x] |= areaId;

            }
    }

    public static final int CheckMapLimit(int atX, int atY) {
        atX = (short) (atX >> 2);
        atY = (short) (atY >> 2);
        if ((atX < 0) || (atX > 31)) {
            return (0x003F);
        }
        if ((atY < 0) || (atY > 31)) {
            return (0x003F);
        }
        // The grid writers leave bit 7 clear, so this yields an id from 0 to 63.
        return (FixData[atY][atX] >>> 1);
    }

    public static final boolean isBlocked(int atX, int atY) {
        atX = (short) (atX >> 2);
        atY = (short) (atY >> 2);

        // Points off the grid count as blocked.
        if ((atX < 0) || (atX > 31)) {
            return true;
        }
        if ((atY < 0) || (atY > 31)) {
            return true;
        }
        return (FixData[atY][atX] & 0x01) != 0;
    }

    public static final boolean CheckTouch(int startX, int startY, int oSizeW, int oSizeH) {
        short fromX = (short) (startX >> 2), fromY = (short) (startY >> 2);
        // Edge cells are rounded inward: a cell counts only if the box covers at least 3 of its 4
        // pixels. For example, the man at x 20 tests x 22 to 33, and 22 & 3 = 2 moves the start
        // from cell 5 to 6.
        if (((startX & 0x03) >= 2)) {
            fromX++;
        }
        if (((startY & 0x03) >= 2)) {
            fromY++;
        }
        if ((fromX < 0) || (fromX > 31)) {
            return true;
        }
        if ((fromY < 0) || (fromY > 31)) {
            return true;
        }
        startX = startX + oSizeW - 1;
        startY = startY + oSizeH - 1;
        short toX = (short) (startX >> 2), toY = (short) (startY >> 2);
        // Continuing that example, 33 & 3 = 1 moves the end from cell 8 to 7, so columns 6 and 7
        // are tested.
        if ((startX & 0x03) <= 1) {
            toX--;
        }
        if ((startY & 0x03) <= 1) {
            toY--;
        }
        if ((toX < 0) || (toX > 31)) {
            return true;
        }
        if ((toY < 0) || (toY > 31)) {
            return true;
        }
        // If rounding leaves the start past the end, no cell is tested and the box counts as free.
        for (short y = fromY; y <= toY; y++)
            for (short x = fromX; x <= toX; x++) {
                if ((FixData[y][x] & 0x01) != 0) {
                    return true;
                }
            }
        return false;
    }

    public static final boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        // Works in cells. Both points must map to cells 0 to 31, since the walk indexes FixData
        // without clamping.
        x1 = x1 >> 2;
        y1 = y1 >> 2;
        x2 = x2 >> 2;
        y2 = y2 >> 2;

        // The same cell counts as visible even if it is solid.
        if (x1 == x2 && y1 == y2)
            return true;

        int deltaX, deltaY;
        deltaY = y2 - y1;
        int stepY = 1;

        if (deltaY < 0) {
            deltaY = -deltaY;
            stepY = -1;
        }

        int stepX = 1;
        deltaX = x2 - x1;
        if (deltaX < 0) {
            deltaX = -deltaX;
            stepX = -1;
        }

        int deltaX2 = deltaX << 1, deltaY2 = deltaY << 1, err;
        // Bresenham walk along the longer axis, where err decides when the shorter axis also
        // steps.
        if (deltaX2 > deltaY2) {
            err = (deltaY2 - (deltaX2 >> 1));
            do {
                // Reaching the target on the long axis means every stepped-into cell was free. The
                // start cell is never tested, but the target cell is, so a solid target gives
                // false.
                if (x1 == x2) {
                    return true;
                }
                if (err >= 0) {
                    y1 += stepY;
                    err -= deltaX2;
                }

                x1 += stepX;
                err += deltaY2;
            } while ((FixData[y1][x1] & 0x01) == 0);
        } else {
            err = (deltaX2 - (deltaY2 >> 1));
            do {
                if (y1 == y2) {
                    return true;
                }
                if (err >= 0) {
                    x1 += stepX;
                    err -= deltaY2;
                }

                y1 += stepY;
                err += deltaX2;
            } while ((FixData[y1][x1] & 0x01) == 0);
        }
        return false;
    }

}
