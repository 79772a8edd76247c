/*
 * Runs the game screen as a Canvas with a fixed-rate loop that dispatches on mainState. Each pass
 * draws a state into the 104 by 64 off-screen ExScreenImg through Exg, then copies it to the
 * display with blitToScreen. The options menu is the exception: it draws straight onto the
 * Graphics that paint stored. Key callbacks never draw game screens except a few selection and
 * page redraws. They mostly change mainState or raise flags such as advanceFlag, cancelFlag and
 * startMission, which the loop reads and clears on later passes. All state is static and shared
 * with R6Assistant and Man, which hold the level data, text records and player.
 */
package a;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Input arrives through the Canvas key callbacks, while run() loops on its own thread until inGame
 * is cleared; the two sides talk only through the static fields below.
 */
class R6Kernel extends Canvas implements Runnable {
    /**
     * Cleared by key -12, the Exit menu item, or the right soft key on the registration screen;
     * run() then leaves its loop.
     */
    static boolean inGame = true;
    /**
     * While set, run() skips every state, so no frame is drawn or advanced; keyPressed sets it for
     * the duration of its handling and hideNotify/showNotify toggle it.
     */
    static boolean disableDraw = false;
    /**
     * Last key code handled outside the options menu; keyReleased and the level load reset it to
     * 0.
     */
    static long keyHeld;
    /**
     * Read by DrawResult, which prints it with up to four decimal digits.
     */
    static long missionSeconds;
    /**
     * Set the first time state 11 runs, so the intro slides (states 31 to 33) play once and later
     * visits go straight to the main menu.
     */
    static boolean introShown = false;
    /**
     * Raised by DrawScreen once a closing wipe covers the screen; state 10 waits for it before
     * leaving the map.
     */
    static boolean EnableSwitchMap;
    /**
     * False until the intro finishes; until then keyPressed handles only -11, -12, the result flag
     * and the exit on state 61.
     */
    static boolean gameReady = false;
    /**
     * True while the result screen (state 19) is up; any key press then sets advanceFlag.
     */
    static boolean resultShown = false;
    /**
     * Current state for run(); values are spread over the switch there and keyPressed. nextState
     * is where the info pages go when they are left.
     */
    static int mainState;
    /**
     * Page shown on the info screen; paging keeps it in 0..helpCount - 1.
     */
    static int infoIndex;
    static int nextState;
    /**
     * Set when the info pages are opened from the Objectives item; in this mode up and down leave
     * the pages instead of turning them.
     */
    static boolean helpMode = false;
    /**
     * When true, the right soft key opens the options menu (state 20); SetMenu sets it and screens
     * without a menu clear it.
     */
    static boolean gaming = false;
    /**
     * Graphics of ExScreenImg, assigned in the constructor; every static draw method below writes
     * through it.
     */
    static Graphics Exg;
    /**
     * advanceFlag asks the current screen to move on; cancelFlag is raised by key -11 in any state
     * and lets several screens skip ahead.
     */
    static boolean advanceFlag;
    static boolean cancelFlag;
    /**
     * Set by fire or the Start item on mission selection; state 3 then loads selectedMission.
     */
    static boolean startMission;
    /**
     * Each flag queues one picture for state 50, which shows them in the order 35, 34, 36 and
     * clears each as it is shown.
     */
    static boolean pendingImg34 = false;
    static boolean pendingImg35 = false;
    static boolean pendingImg36 = false;
    /**
     * Mission chosen on the selection screen, kept in 1..3 by the up and down handlers.
     */
    static int selectedMission;
    /**
     * Top-left map pixel shown at the screen origin; every world drawing subtracts it.
     */
    static int BackShowX = 0;
    static int BackShowY = 0;

    /**
     * Centres the view on Man so he sits at (40, 29) on screen, then clamps so a 90 by 64 window
     * stays inside the 128 by 128 map. Example: manx 100 gives 60, clamped to 38; many 50 gives
     * 21.
     */
    public static void CalcShowArea() {
        BackShowX = BackShowY = 0;
        if (Man.manx >= 40)
            BackShowX = Man.manx - 40;
        if (Man.many >= 29)
            BackShowY = Man.many - 29;
        if (BackShowX > 38)
            BackShowX = 38;
        else if (BackShowX < 0)
            BackShowX = 0;
        if (BackShowY > 64)
            BackShowY = 64;
        else if (BackShowY < 0)
            BackShowY = 0;
    }

    /**
     * Whole level background, 128 by 128, drawn scrolled by BackShowX and BackShowY.
     */
    static ExtendedImage AllMap = new ExtendedImage(Image.createImage(128, 128));
    /**
     * Packed one-bit pixels for the 104 by 64 main menu picture: 104 * 64 / 8 = 832 bytes.
     */
    static byte[] MainDraw = new byte[832];
    /**
     * Packed pixels for the 104 by 31 heading on every info screen: 104 * 31 / 8 = 403 bytes.
     */
    static byte[] InfoTitle = new byte[403];
    /**
     * 8 by 16 picture, one byte per row, placed in the boxes on the completed missions screen.
     */
    static byte[] iconDots = {0, 114, 102, 78, 28, -71, -45, -25, -1, -25, -61, 8, -107, -61, -103, -67};
    /**
     * 8 by 7 picture, one byte per row, drawn on the first page of help set 1.
     */
    static byte[] marker = {-57, -69, 69, 93, 69, -69, -57};

    /**
     * Builds one info page in the buffer without showing it; state 17 blits it each frame. Lines
     * sit 7 pixels apart from y 34. A header byte with the high bit set centres the line at x = 51
     * - len * 2, since each glyph is 4 pixels wide. For example, len 10 gives x 31, spanning to
     * 71. Otherwise the line starts at x 8.
     */
    public static void DrawGameInfo(int page) {
        int len, x;
        ExScreenImg.clear((byte) -1);
        ExScreenImg.setPixels(InfoTitle, 0, 0, 104, 31);
        // Page record in R6Assistant.seqBytes: a line count, then per line a header byte followed by that
        // many glyph codes.
        int k = R6Assistant.seqData[R6Assistant.helpIndex][page];
        int lines = R6Assistant.seqBytes[k++];
        for (int i = 0; i < lines; i++) {
            // Low seven bits are the glyph count; the high bit selects centring.
            len = R6Assistant.seqBytes[k] & 0x7f;
            if ((R6Assistant.seqBytes[k] & 0x80) == 0)
                x = 8;
            else
                x = 51 - (len << 1);
            k++;
            // An empty line still uses its row slot, because i advances; k needs no step since no
            // glyphs follow.
            if (len == 0)
                continue;
            // A null array makes BuildInfoBar read the glyphs from R6Assistant.seqBytes at k.
            BuildInfoBar(null, k, len, false, 0);
            Exg.drawImage(InfoBarImg[0].getImage(), x, 34 + i * 7, Graphics.TOP | Graphics.LEFT);
            k += len;
        }
        // Only the first page of help set 1 gets the marker at (16, 54).
        if ((R6Assistant.helpIndex == 1) && (page == 0))
            ExScreenImg.setPixels(marker, 16, 54, 8, 7);
        DrawInfoBoard();
        // DrawInfoBoard leaves the colour white, so black is restored for later drawing.
        Exg.setColor(0);
    }

    /**
     * Draws the loading screen and shows it at once, because state 12 calls it between loading
     * steps and no other blit happens until loading ends. The bar frame is 60 pixels wide and is
     * filled 60 * percent / 100, so 15 percent fills 9 pixels.
     */
    public static void DrawLoadProgress(int percent) {
        ExScreenImg.clear((byte) -1);
        ExScreenImg.setPixels(InfoTitle, 0, 0, 104, 31);
        // infoTexts records used with offset 2 keep their glyph count in byte 1 and their glyphs
        // from byte 2 on.
        BuildInfoBar(R6Assistant.infoTexts[0], 2, R6Assistant.infoTexts[0][1], false, 0);
        int x = 51 - (R6Assistant.infoTexts[0][1] << 1);
        Exg.drawImage(InfoBarImg[0].getImage(), x, 41, Graphics.TOP | Graphics.LEFT);
        DrawInfoBoard();
        Exg.drawRect(20, 48, 60, 8);
        Exg.fillRect(20, 48, 60 * percent / 100, 8);
        ExScreenImg.blitToScreen(0, 0);
    }

    /**
     * State that a menu choice returns to unless the chosen item sets another; it also tells which
     * screen the menu was opened from.
     */
    static int menuBackState;

    /**
     * Only keeps the Graphics, so the options menu in run() can draw text on it; all other output
     * goes through ExScreenImg.blitToScreen.
     */
    public void paint(Graphics g) {
        canvasGraphics = g;
    }

    /**
     * Clears the off-screen buffer, takes its Graphics and makes the three 104 by 5 text bar
     * images. Any exception is swallowed, leaving whatever was not yet assigned as null.
     */
    public R6Kernel() {
        try {
            ExScreenImg.clear((byte) 0);
            Exg = ExScreenImg.getImage().getGraphics();
            InfoBarImg[0] = new ExtendedImage(Image.createImage(104, 5));
            InfoBarImg[1] = new ExtendedImage(Image.createImage(104, 5));
            InfoBarImg[2] = new ExtendedImage(Image.createImage(104, 5));
        } catch (Exception e) {
        }
    }

    static Font SysFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font BoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static byte menuGroup = 0;
    static byte menuIndex;
    /**
     * Per menu group, the menuStr index shown in each slot. Group 0 serves the main menu and
     * mission selection; group 1 serves gameplay. The skill, sound and vibrator slots are
     * rewritten in place when those items toggle.
     */
    static byte[][] menuStrIndex = {{1, 13, 4, 7, 8, 12, 9, 11}, {0, 2, 5, 4, 7, 10, 8, 9}};
    static byte[] menuCount = {8, 8};
    /**
     * Slot highlighted when the right soft key opens a group.
     */
    static byte[] defmenuIndex = {0, 0};
    static final String[] menuStr = {"Resume", "Start", "Start again", "Sound is off", "Sound is on", "Objectives", "Vibrator is off", "Vibrator is on", "Help", "Exit", "Main Menu", "Back", "About", "Skill: recruit", "Skill: veteran", "Skill: elite"};

    /**
     * Frame counter shared by the menu and alarm blinks; blinkOn flips when the counter is a
     * multiple of 4, so each phase lasts four frames.
     */
    static long blinkTick = 0;
    static byte blinkOn = 0;
    /**
     * Set when gameplay starts after the pre-mission box.
     */
    static long missionStartTime;

    /**
     * Picks the menu group, starts at slot 0, records the return state and arms the right soft
     * key. It does not change mainState; callers do that themselves.
     */
    public static void SetMenu(int g, int ns) {
        menuGroup = (byte) g;
        menuIndex = 0;
        menuBackState = ns;
        gaming = true;
    }

    /**
     * Maps keys to game actions or state changes. Codes -59 to -62 are handled exactly like
     * KEY_NUM2, 8, 4 and 6, and -1 like KEY_NUM5.
     */
    protected void keyPressed(int keyCode) {
        int dir = -1;
        boolean go = false;
        // On the registration screen the right soft key exits even before gameReady is set.
        if (mainState == 61 && keyCode == -4) {
            advanceFlag = true;
            return;
        }
        if (keyCode == -11)
            cancelFlag = true;
        // On the result screen any key, even one ignored below, moves it on.
        if (resultShown)
            advanceFlag = true;
        if (keyCode == -12) {
            inGame = false;
            return;
        }
        // Until gameReady is set, only -11, -12, the result flag and the state 61 exit are
        // handled. While a wipe runs, KEY_NUM6 is dropped entirely.
        if ((gameReady) && ((!wipeActive) || (keyCode != KEY_NUM6))) {
            // Stops run() from drawing while this handler changes state; it is cleared again at
            // the end of this block.
            disableDraw = true;
            // State 20 is the options menu, handled by the second switch.
            if (mainState != 20) {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM5:                                             // Fire - Shoot
                        // Fire shoots during gameplay and confirms the choice on mission
                        // selection.
                        if (mainState == 6)
                            Man.Fire();
                        else if (mainState == 3)
                            startMission = true;
                        break;
                    case -11:                                                  // Change weapon
                    case KEY_STAR:
                        if (mainState == 6) {
                            // Weapons cycle 0, 1, 2. Without Man.thirdGun, slot 2 is skipped,
                            // giving 0, 1, 0.
                            R6Assistant.gunIndex = (R6Assistant.gunIndex + 1) % 3;
                            if ((!Man.thirdGun) && (R6Assistant.gunIndex == 2))
                                R6Assistant.gunIndex = 0;
                            // Refreshes the ammo digits for the newly chosen weapon.
                            DrawShotCount(R6Assistant.shotCount[R6Assistant.gunIndex]);
                        }
                        break;
                    case KEY_NUM6:
                    case -62:
                        if (mainState == 6) dir = 2;
                        break;
                    case KEY_NUM4:
                    case -61:
                        if (mainState == 6) dir = 6;
                        break;
                    case KEY_NUM8:
                    case -60:
                        if (mainState == 6) dir = 4;
                        else if (mainState == 3) {
                            // Down moves to the next mission only when it exists (at most 3) and
                            // is enabled; the screen is redrawn either way.
                            if ((selectedMission < 3) && (Man.missionEnabled[selectedMission + 1])) {
                                selectedMission++;
                            }
                            DrawMissionSel();
                        } else if (mainState == 17) {
                            // In help mode up and down do not turn pages; they leave the info
                            // pages.
                            if (helpMode) {
                                go = true;
                            } else {
                                // Paging past the last page (helpCount - 1) leaves the info pages. Paging
                                // before page 0 just stays there.
                                infoIndex++;
                                if (infoIndex >= R6Assistant.helpCount) {
                                    infoIndex = R6Assistant.helpCount - 1;
                                    go = true;
                                } else
                                    DrawGameInfo(infoIndex);
                            }
                        }
                        break;
                    case KEY_NUM2:
                    case -59:
                        if (mainState == 6) dir = 0;
                        else if (mainState == 3) {
                            // Up stops at mission 1 and at a disabled mission.
                            if ((selectedMission > 1) && (Man.missionEnabled[selectedMission - 1])) {
                                selectedMission--;
                            }
                            DrawMissionSel();
                        } else if (mainState == 17) {
                            if (helpMode) {
                                go = true;
                            } else {
                                infoIndex--;
                                if (infoIndex < 0) {
                                    infoIndex = 0;
                                } else
                                    DrawGameInfo(infoIndex);
                            }
                        }
                        break;
                    case KEY_NUM0:
                        if (mainState == 6)
                            R6Assistant.Action();
                        break;
                    case KEY_NUM1:
                        if (mainState == 6) dir = 7;
                        break;
                    case KEY_NUM3:
                        if (mainState == 6) dir = 1;
                        break;
                    case KEY_NUM7:
                        if (mainState == 6) dir = 5;
                        break;
                    case KEY_NUM9:
                        if (mainState == 6) dir = 3;
                        break;
                    // Right soft key opens the current menu group when armed; on info pages
                    // without a menu it leaves the pages.
                    case -4:    // right soft key
                        if (gaming) {
                            mainState = 20;
                            menuIndex = defmenuIndex[menuGroup];
                        } else if (mainState == 17)
                            go = true;
                        break;
                }
                // dir numbers the eight keypad directions clockwise: 2 is 0, 3 is 1, 6 is 2, 9 is
                // 3, 8 is 4, 7 is 5, 4 is 6 and 1 is 7. -1 leaves direction unchanged.
                if ((mainState == 6) && (dir >= 0)) {
                    Man.keyControl = (byte) dir;
                    Man.facing = (short) dir;
                }
                // In state 6, facing keeps its last value when the key is released, while
                // keyControl is reset.
                keyHeld = keyCode;
                // The right soft key advances states 13, 19, 25, 51 and 81; in state 71 any key
                // does. The && binds before ||, so the key test does not apply to 71.
                if (((mainState == 13) || (mainState == 19) || (mainState == 25) || (mainState == 51) || (mainState == 81)) && keyCode == -4 || (mainState == 71))
                    advanceFlag = true;
                // Leaving the info pages re-arms the menu: group 1 when returning to gameplay,
                // group 0 otherwise, both returning to nextState.
                if (go || ((mainState == 17) && cancelFlag)) {
                    if (nextState == 6) {
                        SetMenu(1, 6);
                    } else {
                        SetMenu(0, nextState);
                    }
                    mainState = nextState;
                    helpMode = false;
                    cancelFlag = false;
                }
            } else {
                // Down wraps from the last slot to 0. For example, with 8 items, slot 7 goes to 0.
                switch (keyCode) {
                    case KEY_NUM8:
                    case -60:
                        menuIndex++;
                        if (menuIndex >= menuCount[menuGroup])
                            menuIndex = 0;
                        break;
                    case KEY_NUM2:
                    case -59:
                        // menuIndex is a signed byte, so stepping up from slot 0 gives -1, which
                        // wraps to the last slot.
                        menuIndex--;
                        if (menuIndex < 0)
                            menuIndex = (byte) (menuCount[menuGroup] - 1);
                        break;
                    case -4:
                        // By default a choice closes the menu and returns to the state it was
                        // opened from.
                        mainState = menuBackState;
                        switch (menuStrIndex[menuGroup][menuIndex]) {
                            case 1:
                                // Start on mission selection begins the chosen mission; from the
                                // main menu it goes to the pick-mission setup, state 14.
                                if (menuBackState == 3) {
                                    startMission = true;
                                } else
                                    mainState = 14;
                                break;
                            // Start again reloads R6Assistant.missionNumber through the load
                            // state.
                            case 2:
                                mainState = 12;
                                break;
                            case 3:
                            case 4:
                                // The label shows the current state: choosing "Sound is off" (3)
                                // turns sound on. The label then becomes 7 - 3 = 4, and vice
                                // versa. Both groups' copies are updated, and mainState 20 keeps
                                // the menu open.
                                R6Assistant.SoundOn = (menuStrIndex[0][2] == 3);
                                if (!R6Assistant.SoundOn) {
                                    // -1 blocks the countdown at the end of run() from turning
                                    // sound back on.
                                    R6Assistant.pendingSound = -1;
                                }
                                menuStrIndex[0][2] = menuStrIndex[1][3] = (byte) (7 - menuStrIndex[0][2]);
                                mainState = 20;
                                break;
                            case 5:
                                // Objectives opens help set 1 in help mode and returns to the
                                // menu's state afterwards. From the info pages themselves (17)
                                // nothing loads, and the menu simply closes.
                                if (menuBackState != 17) {
                                    nextState = menuBackState;
                                    R6Assistant.LoadHelp(1);
                                    mainState = 16;
                                    helpMode = true;
                                }
                                break;
                            case 6:
                            case 7:
                                // Same toggle as sound: label 6 turns the vibrator on and becomes
                                // 13 - 6 = 7.
                                R6Assistant.VibratorOn = (menuStrIndex[0][3] == 6);
                                menuStrIndex[0][3] = menuStrIndex[1][4] = (byte) (13 - menuStrIndex[0][3]);
                                mainState = 20;
                                break;
                            case 8:
                                if (menuBackState != 17) {
                                    nextState = menuBackState;
                                    R6Assistant.LoadHelp(0);
                                    mainState = 16;
                                }
                                break;
                            case 9:
                                inGame = false;
                                break;
                            case 10:
                                // Main Menu resets the level state and goes through state 11,
                                // which re-arms group 0.
                                R6Assistant.resetState();
                                mainState = 11;
                                break;
                            case 12:
                                if (menuBackState != 17) {
                                    nextState = menuBackState;
                                    R6Assistant.LoadHelp(3);
                                    mainState = 16;
                                }
                                break;
                            case 13:
                            case 14:
                            case 15:
                                // Skill labels cycle 13, 14, 15 and back to 13. 15 is skipped
                                // unless Man.eliteUnlocked is set, so difficulty is 0, 1 or 2.
                                menuStrIndex[0][1]++;
                                if (menuStrIndex[0][1] > 15 ||
                                        (menuStrIndex[0][1] == 15 && !Man.eliteUnlocked))
                                    menuStrIndex[0][1] = 13;
                                R6Assistant.difficulty = (byte) (menuStrIndex[0][1] - 13);
                                mainState = 20;
                                break;
                        }
                        // Any choice that closes the menu also asks for garbage collection.
                        if (mainState != 20)
                            System.gc();
                        break;
                }
            }
            disableDraw = false;
        }
    }

    /**
     * Releases are ignored inside the menu. During gameplay, releasing any key stops movement,
     * which keyControl = -1 signals.
     */
    protected void keyReleased(int keyCode) {
        if (mainState != 20) {
            keyHeld = 0;
            if (mainState == 6) {
                Man.keyControl = -1;
            }
        }
    }

    /**
     * Renders len glyph codes into InfoBarImg[index]. Each 8-pixel byte column holds two glyphs,
     * one per nibble, using the top nibble of each of the five CharDot rows. barWidth keeps the
     * unpadded count, which callers use to centre at 51 - barWidth * 2. An index outside 0..2 or a
     * length over 60 returns at once, leaving the image and barWidth unchanged.
     */
    public static final void BuildInfoBar(byte[] dt, int ofs, int len, boolean lighted, int index) {
        if ((index < 0) || (index > 2) || (len > 60))
            return;

        barWidth[index] = 0;
        // A null array reads the text from R6Assistant.seqBytes.
        if (dt == null)
            dt = R6Assistant.seqBytes;
        // Glyphs are copied to barBuf, so the padding below never writes into the caller's array.
        System.arraycopy(dt, ofs, barBuf, 0, len);
        InfoBarImg[index].clear((byte) (lighted ? 0 : -1));
        barWidth[index] = len;
        // An odd count gets code 0x32 added to fill the last byte. For example, 5 glyphs become 6,
        // drawn as three bytes, 24 pixels wide.
        if ((len & 1) != 0) {
            len++;
            barBuf[len - 1] = 0x32;
        }
        int x = 0, i = 0;
        if (lighted)
            while (i < len) {
                // ofs is reused as the left glyph of the pair.
                ofs = barBuf[i++];
                int d = barBuf[i++];
                for (int j = 0; j < 5; j++)
                    drawDot[j] = (byte) ((~CharDot[ofs][j] & 0xf0) | ((~CharDot[d][j] & 0xf0) >> 4));
                InfoBarImg[index].setPixels(drawDot, x, 0, 8, 5);
                x += 8;
            }
        else
            while (i < len) {
                ofs = barBuf[i++];
                int d = barBuf[i++];
                for (int j = 0; j < 5; j++)
                    drawDot[j] = (byte) ((CharDot[ofs][j] & 0xf0) | ((CharDot[d][j] & 0xf0) >> 4));
                InfoBarImg[index].setPixels(drawDot, x, 0, 8, 5);
                x += 8;
            }
    }

    /**
     * Draws 0..99 into the 8 by 5 ammo image; digit d uses CharDot[d + 4]. Values outside that
     * range leave the image as it was. Example: 42 draws CharDot[8] and CharDot[6]. Below 10, the
     * left nibble is 0xf0 instead of a digit, so 7 draws only CharDot[11] on the right.
     */
    public static final void DrawShotCount(int value) {
        int i;
        if ((value < 0) || (value > 99))
            return;
        if (value > 9) {
            for (i = 0; i < 5; i++)
                drawDot[i] = (byte) ((CharDot[value / 10 + 4][i] & 0xf0) | ((CharDot[value % 10 + 4][i] & 0xf0) >> 4));
        } else
            for (i = 0; i < 5; i++)
                drawDot[i] = (byte) (0xf0 | ((CharDot[value + 4][i] & 0xf0) >> 4));
        ShotCntImg.setPixels(drawDot, 0, 0, 8, 5);
    }

    /**
     * Always two digits, so 5 shows as 05; it builds a new 5-byte array instead of using drawDot.
     */
    public static final void drawTimer(int value) {
        byte[] digits;
        int i;

        if ((value < 0) || (value > 99))
            return;
        digits = new byte[5];
        for (i = 0; i < 5; i++)
            digits[i] = (byte) ((CharDot[value / 10 + 4][i] & 0xf0) | ((CharDot[value % 10 + 4][i] & 0xf0) >> 4));
        TimerBombImg.setPixels(digits, 0, 0, 8, 5);
    }

    /**
     * Above 99 only the last two digits are drawn, so 137 shows 37. DrawScreen marks the hundreds
     * with an extra line and moves the image one pixel right. Values above 999 or below 0 leave
     * the image unchanged.
     */
    public static final void DrawLifeCount(int value) {
        int i, j;

        if ((value < 0) || (value > 999))
            return;
        if (value > 99) {
            j = value % 100;
            for (i = 0; i < 5; i++)
                drawDot[i] = (byte) ((CharDot[j / 10 + 4][i] & 0xf0) | ((CharDot[j % 10 + 4][i] & 0xf0) >> 4));
        } else if (value > 9)
            for (i = 0; i < 5; i++)
                drawDot[i] = (byte) ((CharDot[value / 10 + 4][i] & 0xf0) | ((CharDot[value % 10 + 4][i] & 0xf0) >> 4));
        else
            for (i = 0; i < 5; i++)
                drawDot[i] = (byte) (0xf0 | ((CharDot[value + 4][i] & 0xf0) >> 4));
        LifeCntImg.setPixels(drawDot, 0, 0, 8, 5);
    }

    /**
     * Composes one gameplay frame, back to front: map, doors, timer bombs, enemies, Man, bullets,
     * alarm, wipe bars, message banner and side panel. It ends with a blit. Later layers cover
     * earlier ones, so the wipe hides the world but not the banner.
     */
    private static void DrawScreen() {
        byte pic;
        Exg.setColor(0);
        Exg.drawImage(AllMap.getImage(), 0 - BackShowX, 0 - BackShowY, Graphics.TOP | Graphics.LEFT);
        for (int n = 0; n < R6Assistant.doorCount; n++) {
            // Only entries whose R6Assistant.doorMap matches the current MapIndex are drawn.
            if (R6Assistant.MapIndex != R6Assistant.doorMap[n])
                continue;
            // Picture index is doorInsetIdx + 12. R6Assistant.doorSize is indexed by the same value minus 12
            // for width and height.
            pic = (byte) (R6Assistant.doorInsetIdx[n] + 12);
            DrawAnimationObj(pic, R6Assistant.doorState[n] >> 1, R6Assistant.DoorX[n] - BackShowX, R6Assistant.DoorY[n] - BackShowY, R6Assistant.doorSize[pic - 12][0], R6Assistant.doorSize[pic - 12][1]);
            // R6Assistant.doorState steps once per frame while it is in 1..4 and stops at 5. The frame
            // passed in is doorState >> 1, so 0 to 2.
            if ((R6Assistant.doorState[n] > 0) && (R6Assistant.doorState[n] < 5))
                R6Assistant.doorState[n]++;
        }
        for (int n = 0; n < R6Assistant.timerBombCount; n++)
            R6Assistant.tmrBomb[n].DrawTimerBomb();
        for (int n = 0; n < R6Assistant.activeEnemies; n++)
            R6Assistant.enemies[n].draw();
        Man.drawMan();
        // A slot with bulletStartX above 0 is drawn as a line from the bullet's previous to its
        // current position; there are 10 slots.
        for (int n = 0; n < 10; n++)
            if (R6Assistant.bulletStartX[n] > 0)
                Exg.drawLine(R6Assistant.bulletX[n] - BackShowX, R6Assistant.bulletY[n] - BackShowY, R6Assistant.bulletPrevX[n] - BackShowX, R6Assistant.bulletPrevY[n] - BackShowY);
        // Recomputed every frame. While it holds, the side panel is not drawn and keyPressed
        // ignores KEY_NUM6.
        wipeActive = false;
        if (R6Assistant.alarmOn) {
            // The alarm picture (record 33, 40 by 11 at (24, 0)) blinks: four frames on, four off.
            if ((blinkTick & 3) == 0)
                blinkOn = (byte) (1 - blinkOn);
            if (blinkOn == 1)
                ExScreenImg.setPixels(R6Assistant.infoTexts[33], 24, 0, 40, 11);
            blinkTick++;
        }
        // R6Assistant.wipeSize is the bar thickness. Bit 0 of R6Assistant.wipeMode closes bars from the sides,
        // and bit 1 from top and bottom. It grows by R6Assistant.wipeStep per frame; once wipeStep is positive
        // and wipeSize passes 55, growth stops and EnableSwitchMap is raised for state 10.
        if (R6Assistant.wipeSize > 0) {
            wipeActive = true;
            if ((R6Assistant.wipeMode & 1) > 0) {
                Exg.fillRect(0, 0, R6Assistant.wipeSize, 64);
                Exg.fillRect(104 - R6Assistant.wipeSize, 0, R6Assistant.wipeSize, 64);
            }
            if ((R6Assistant.wipeMode & 2) > 0) {
                Exg.fillRect(0, 0, 104, R6Assistant.wipeSize);
                Exg.fillRect(0, 64 - R6Assistant.wipeSize, 104, R6Assistant.wipeSize);
            }
            if ((R6Assistant.wipeStep > 0) && (R6Assistant.wipeSize > 55)) {
                EnableSwitchMap = true;
            } else {
                R6Assistant.wipeSize += R6Assistant.wipeStep;
            }
        }

        if (R6Assistant.infoTimer != 0) {
            // Two banner lines (barWidth[2] non-zero) give a black box from y 48 (0x30). One line
            // gives a box from y 55 (0x37), enough for a 5-pixel row.
            byte top = (byte) ((barWidth[2] != 0 ? 0x2 : 0x1) != 1 ? 0x30 : 0x37);
            Exg.fillRect(0, top, 90, 64 - top);
            for (int j = 0; j < 2; j++)
                Exg.drawImage(InfoBarImg[j + 1].getImage(), ((101 - (barWidth[j + 1] << 2)) >> 1), top + 2 + (j * 7), Graphics.TOP | Graphics.LEFT);
        }

        // The side panel is drawn only when no wipe runs, so a wipe covers the whole screen.
        if (!wipeActive) {
            Exg.drawLine(90, 0, 90, 64);
            Exg.drawLine(99, 0, 99, 64);
            Exg.drawLine(100, 0, 100, 64);
            Exg.setColor(0xffffff);
            Exg.drawImage(R6Assistant.gamepic[10], 91, 0, Graphics.TOP | Graphics.LEFT);
            // The weapon icon blinks when its ammo is 0: frameCounter >> 1 & 1 gives two frames
            // shown, two hidden.
            if ((R6Assistant.shotCount[R6Assistant.gunIndex] != 0) || ((R6Assistant.frameCounter >> 1 & 1) != 0))
                Exg.drawImage(R6Assistant.gamepic[7 + R6Assistant.gunIndex], 91, 0, Graphics.TOP | Graphics.LEFT);
            if (Man.lifeCount > 99) {
                Exg.drawLine(91, 52, 91, 56);
                Exg.drawImage(LifeCntImg.getImage(), 93, 52, Graphics.TOP | Graphics.LEFT);
            } else
                Exg.drawImage(LifeCntImg.getImage(), 92, 52, Graphics.TOP | Graphics.LEFT);
            Exg.drawImage(ShotCntImg.getImage(), 92, 37, Graphics.TOP | Graphics.LEFT);
        }
        ExScreenImg.blitToScreen(0, 0);
        Exg.setColor(0);
    }

    /**
     * Pausing while hidden keeps run() from drawing; showNotify resumes it.
     */
    public void hideNotify() {
        disableDraw = true;
    }

    public void showNotify() {
        disableDraw = false;
    }

    /**
     * Fills the digit slots of the result templates (records 15 to 19) and draws them, without
     * blitting; state 19 blits. Digit d is written as code d + 4, and leading slots take 0x32.
     * Example: 125 seconds gives 0x32, 5, 6, 9 in slots 17 to 20.
     */
    public static void DrawResult() {
        int i, j, k;

        ExScreenImg.clear((byte) -1);
        ExScreenImg.setPixels(InfoTitle, 0, 0, 104, 31);
        k = 15;
        i = j = (int) (missionSeconds);
        R6Assistant.infoTexts[k][17] = (i < 1000) ? 0x32 : (byte) (i / 1000 + 4);
        j %= 1000;
        R6Assistant.infoTexts[k][18] = (i < 100) ? 0x32 : (byte) (j / 100 + 4);
        j %= 100;
        R6Assistant.infoTexts[k][19] = (i < 10) ? 0x32 : (byte) (j / 10 + 4);
        j %= 10;
        R6Assistant.infoTexts[k][20] = (byte) (j + 4);
        BuildInfoBar(R6Assistant.infoTexts[k], 2, R6Assistant.infoTexts[k][1], false, 0);
        Exg.drawImage(InfoBarImg[0].getImage(), 8, 32, Graphics.TOP | Graphics.LEFT);
        k++;
        // Whole percent, 0 when R6Assistant.shotsFired is 0. Example: 7 of 9 gives 700 / 9 = 77. Three
        // slots hold up to 100.
        i = j = (R6Assistant.shotsFired == 0) ? 0 : ((R6Assistant.hitCount) * 100) / (R6Assistant.shotsFired);
        R6Assistant.infoTexts[k][17] = (i < 100) ? 0x32 : (byte) (i / 100 + 4);
        j %= 100;
        R6Assistant.infoTexts[k][18] = (i < 10) ? 0x32 : (byte) (j / 10 + 4);
        j %= 10;
        R6Assistant.infoTexts[k][19] = (byte) (j + 4);
        BuildInfoBar(R6Assistant.infoTexts[k], 2, R6Assistant.infoTexts[k][1], false, 0);
        Exg.drawImage(InfoBarImg[0].getImage(), 8, 38, Graphics.TOP | Graphics.LEFT);

        // k is pre-incremented, so records 17, 18 and 19 give enemies, timer bombs and hostages
        // done out of total, at y 44, 50 and 56.
        DrawResultRow(R6Assistant.totalEnemies - R6Assistant.enemiesLeft, R6Assistant.totalEnemies, ++k, 44);
        DrawResultRow(R6Assistant.totalTimerBombs - R6Assistant.timerBombsLeft, R6Assistant.totalTimerBombs, ++k, 50);
        DrawResultRow(R6Assistant.totalHostages - R6Assistant.hostagesLeft, R6Assistant.totalHostages, ++k, 56);

        DrawInfoBoard();

    }

    /**
     * Writes two-digit done and total counts into slots 16-17 and 19-20 of record row, leaving
     * slot 18 as the template has it. Example: 3 of 12 writes 0x32, 7 and 5, 6. It then draws the
     * row at x 8, y.
     */
    public static void DrawResultRow(int down, int max, int row, int y) {
        int i, j;
        i = j = down;
        R6Assistant.infoTexts[row][16] = (i < 10) ? 0x32 : (byte) (i / 10 + 4);
        i = j %= 10;
        R6Assistant.infoTexts[row][17] = (byte) (i + 4);
        i = j = max;
        R6Assistant.infoTexts[row][19] = (i < 10) ? 0x32 : (byte) (i / 10 + 4);
        j %= 10;
        R6Assistant.infoTexts[row][20] = (byte) (j + 4);
        BuildInfoBar(R6Assistant.infoTexts[row], 2, R6Assistant.infoTexts[row][1], false, 0);
        Exg.drawImage(InfoBarImg[0].getImage(), 8, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the mission list into the buffer; state 3 blits it. For the selected row, the name is
     * drawn inverted and the bar is filled for 50 pixels to the right of the text. A white frame
     * surrounds the text. Example: an 8-glyph name has width 31 and starts at x 35.
     */
    public static void DrawMissionSel() {
        Exg.setColor(0);
        ExScreenImg.clear((byte) -1);//0xff
        ExScreenImg.setPixels(InfoTitle, 0, 0, 104, 31);
        BuildInfoBar(R6Assistant.infoTexts[14], 2, R6Assistant.infoTexts[14][1], false, 0);
        int k = 51 - (barWidth[0] << 1);
        Exg.drawImage(InfoBarImg[0].getImage(), k, 34, Graphics.TOP | Graphics.LEFT);
        // Rows 1..3 sit at y 41, 48 and 55. An enabled mission shows its name from
        // R6Assistant.missionNames[k] (length in byte 0, text from byte 1); a disabled one shows record 20.
        for (k = 1; k < 4; k++) {
            if (Man.missionEnabled[k])
                BuildInfoBar(R6Assistant.missionNames[k], 1, R6Assistant.missionNames[k][0], (selectedMission == k), 0);
            else
                BuildInfoBar(R6Assistant.infoTexts[20], 2, R6Assistant.infoTexts[20][1], false, 0);
            int width = (barWidth[0] << 2) - 1;
            int x = 51 - (barWidth[0] << 1);
            int y = 34 + k * 7;
            Exg.drawImage(InfoBarImg[0].getImage(), x, y, Graphics.TOP | Graphics.LEFT);
            if (selectedMission == k) {
                Exg.fillRect(x + width, y, 50, 5);
                Exg.setColor(0xffffff);
                Exg.drawRect(x - 1, y - 1, width + 1, 6);
                Exg.setColor(0);
            }
        }
        DrawInfoBoard();
    }

    /**
     * Draws one frame of the sprite sheet gamepic[imgIndex] at (x, y), clipped to the frame
     * rectangle, and skips it when nothing lies in the 101 by 64 view. The sheet is shifted so the
     * wanted frame lands on (x, y). For images 0 and 2, shift / 8 picks the column and shift & 7
     * the row. For example, shift 11 moves left one width and up three heights. Other images are a
     * single column.
     */
    static final void DrawAnimationObj(int imgIndex, int shift, int x, int y, int width, int height) {
        if (((x + width) > 0) && ((y + height) > 0) && (x < 101) && (y < 64)) {
            int clx, cly, clw, clh;
            if (x < 0) {
                clx = 0;
                clw = x + width;
            } else {
                clx = x;
                clw = width;
            }
            if (y < 0) {
                cly = 0;
                clh = y + height;
            } else {
                cly = y;
                clh = height;
            }
            Exg.setClip(clx, cly, clw, clh);
            if ((imgIndex == 0) || (imgIndex == 2)) {
                x -= (shift / 8) * width;
                y -= (shift & 7) * height;
            } else y -= shift * height;
            Exg.drawImage(R6Assistant.gamepic[imgIndex], x, y, Graphics.TOP | Graphics.LEFT);
            // The clip is restored to the 101 by 64 area, which also limits later drawing through
            // Exg.
            Exg.setClip(0, 0, 101, 64);
        }
    }

    /**
     * Glyph bitmaps, five rows each, with only the top nibble of each row drawn; codes 4 to 13 are
     * the digits 0 to 9.
     */
    static byte[][] CharDot = new byte[53][5];
    /**
     * Holds up to 60 glyph codes plus one padding code.
     */
    static final byte[] barBuf = new byte[64];
    /**
     * Slot 0 is the general text line. Slots 1 and 2 are the two lines of the in-game banner.
     */
    static ExtendedImage[] InfoBarImg = new ExtendedImage[3];
    static byte[] drawDot = new byte[5];
    /**
     * Glyph count last built into each InfoBarImg slot.
     */
    static int[] barWidth = new int[3];
    static ExtendedImage ShotCntImg = new ExtendedImage(Image.createImage(8, 5));
    static ExtendedImage LifeCntImg = new ExtendedImage(Image.createImage(8, 5));
    static ExtendedImage TimerBombImg = new ExtendedImage(Image.createImage(8, 5));

    /**
     * Draws the white frame 1 pixel inside the info screens. The colour stays white afterwards, so
     * callers reset it.
     */
    public static void DrawInfoBoard() {
        Exg.setColor(0xffffff);
        Exg.drawRect(1, 1, 98, 61);
    }

    /**
     * True for a frame in which wipe bars were drawn; read by keyPressed.
     */
    static boolean wipeActive;
    static ExtendedImage ExScreenImg = new ExtendedImage(Image.createImage(104, 64));
    /**
     * nextFrameTime is when the next frame may start, in System.currentTimeMillis units.
     */
    long nextFrameTime, now;
    /**
     * Frame number at which a timed screen began; frame - stateTick counts its frames. 29 frames
     * at 140 ms is about 4 seconds.
     */
    int stateTick;

    static Graphics canvasGraphics;

    /**
     * Each pass yields, skips everything while disableDraw is set, and runs the state for
     * mainState. It then steps the sound countdown and waits out the frame. frame counts only
     * passes that ran a state.
     */
    public void run() {
        int frame = 0;
        while (inGame) {
            Thread.yield();
            if (disableDraw) continue;
            frame++;
            switch (mainState) {
                case 2:    // Menu screen
                    // The main menu picture is reloaded each frame, so the blinking gamepic[11] at
                    // (80, 51) is erased on its off phase.
                    ExScreenImg.setPixels(MainDraw, 0, 0, 104, 64);
                    if ((blinkTick & 3) == 0)
                        blinkOn = (byte) (1 - blinkOn);
                    if (blinkOn == 1)
                        Exg.drawImage(R6Assistant.gamepic[11], 80, 51, Graphics.TOP | Graphics.LEFT);
                    blinkTick++;
                    ExScreenImg.blitToScreen(0, 0);
                    break;

                // Draws on top of the last blitted frame. The previous slot is shown at y 23 and
                // the next at y 49. The chosen slot sits between them in white on a black band at
                // y 35. Example: slot 0 of 8 shows slot 7 above and slot 1 below.
                case 20: {  // Options - play, start again, sound off, help...
                    int j = 23;
                    ExScreenImg.blitToScreen(0, 0);
                    canvasGraphics.setFont(BoldFont);
                    canvasGraphics.setColor(0);
                    canvasGraphics.drawRect(4, 7, 91, 54);
                    canvasGraphics.drawRect(5, 8, 91, 54);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(5, 8, 90, 53);
                    canvasGraphics.setColor(0);
                    canvasGraphics.drawString("Options", 5, 9, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.drawLine(4, j - 2, 95, j - 2);
                    canvasGraphics.setFont(SysFont);
                    canvasGraphics.drawString(menuStr[menuStrIndex[menuGroup][(menuIndex != 0) ? menuIndex - 1 : menuCount[menuGroup] - 1]], 5, j, Graphics.TOP | Graphics.LEFT);
                    j += 26;
                    canvasGraphics.drawString(menuStr[menuStrIndex[menuGroup][(menuIndex < menuCount[menuGroup] - 1) ? menuIndex + 1 : 0]], 5, j, Graphics.TOP | Graphics.LEFT);

                    canvasGraphics.fillRect(5, j - 14, 90, 13);
                    canvasGraphics.fillRect(57, 67, 44, 13);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.setFont(BoldFont);
                    canvasGraphics.drawString(menuStr[menuStrIndex[menuGroup][menuIndex]], 5, j - 13, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.drawString("Select", 62, 68, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.setColor(0);
                    break;
                }

                case 6:    // gameplay
                    R6Assistant.update();
                    DrawScreen();
                    break;

                // Loads the level in steps with progress updates. It then shows help set 1 from
                // page 0, with nextState 70, so the pre-mission box follows the pages.
                case 12:                                            // load level
                    gaming = false;
                    DrawLoadProgress(0);
                    R6Assistant.resetState();
                    DrawLoadProgress(10);
                    keyHeld = 0;
                    EnableSwitchMap = false;
                    DrawLoadProgress(15);
                    Runtime.getRuntime().gc();
                    R6Assistant.init();
                    DrawLoadProgress(85);
                    CalcShowArea();
                    DrawLoadProgress(90);
                    Runtime.getRuntime().gc();
                    nextState = 70;
                    R6Assistant.LoadHelp(1);
                    mainState = 16;
                    DrawLoadProgress(100);
                    break;

                // Shows the picture chosen in state 10. After 29 frames or the right soft key, it
                // builds the results and moves to 19. Key -11 jumps to 19 at once without
                // DrawResult, and 19 then sees cancelFlag still set and leaves on its next pass.
                case 13:    // end-of-mission screen
                    if (cancelFlag) {
                        mainState = 19;
                        break;
                    } else {
                        ExScreenImg.blitToScreen(0, 0);
                    }
                    if ((advanceFlag) || (frame - stateTick >= 29)) {
                        mainState = 19;
                        DrawResult();
                        resultShown = true;
                        stateTick = frame;
                        advanceFlag = false;
                    }
                    break;

                case 14:    // Pick mission
                    // Always starts the choice at mission 1; the menu is armed to return to
                    // selection.
                    selectedMission = 1;
                    startMission = false;
                    mainState = 3;
                    SetMenu(0, 3);
                    DrawMissionSel();
                    if (R6Assistant.SoundOn)
                        R6Assistant.sound[0].play();
                    break;

                // Help mode opens past the last normal page, and any up or down key leaves.
                case 16:    // prepares the info pages
                    gaming = false;
                    // Help mode opens at page helpCount, one past the last page normal paging reaches.
                    infoIndex = helpMode ? R6Assistant.helpCount : 0;
                    DrawGameInfo(infoIndex);
                    mainState = 17;
                    break;

                case 17:
                    ExScreenImg.blitToScreen(0, 0);
                    break;

                // Keeps drawing the world while the wipe closes. Mission 0 then returns to
                // selection. Other missions show the death picture (record 30) or the finish
                // picture (record 27, 28 or 29 for missions 1 to 3).
                case 10:    // map switch, ends the mission when needed
                    DrawScreen();
                    if (EnableSwitchMap) {
                        R6Assistant.resetState();
                        if (R6Assistant.missionNumber == 0) {
                            mainState = 14;
                            SetMenu(0, 14);
                            break;
                        }
                        mainState = R6Assistant.Dead ? 25 : 13;
                        advanceFlag = false;
                        stateTick = frame;
                        gaming = false;
                        if (R6Assistant.Dead)
                            ExScreenImg.setPixels(R6Assistant.infoTexts[30], 0, 0, 104, 64);
                        else
                            ExScreenImg.setPixels(R6Assistant.infoTexts[27 + R6Assistant.missionNumber - 1], 0, 0, 104, 64);
                        if (R6Assistant.SoundOn)
                            if (R6Assistant.Dead) R6Assistant.sound[3].play();
                            else R6Assistant.sound[7].play();
                    }
                    break;

                // Shows the death picture for 29 frames or until the right soft key. It then
                // builds a page with record 2 and the reason record 3 + deathReason, and goes to
                // 13. stateTick is reset, so 13 waits its full count before the results.
                case 25: {  // You are dead
                    int k;
                    if (cancelFlag) {
                        mainState = 19;
                        break;
                    } else {
                        ExScreenImg.blitToScreen(0, 0);
                    }
                    if ((advanceFlag) || (frame - stateTick >= 29)) {
                        mainState = 13;
                        ExScreenImg.clear((byte) 0xff);
                        ExScreenImg.setPixels(InfoTitle, 0, 0, 104, 31);
                        BuildInfoBar(R6Assistant.infoTexts[2], 2, R6Assistant.infoTexts[2][1], false, 0);
                        k = 51 - (R6Assistant.infoTexts[2][1] << 1);
                        Exg.drawImage(InfoBarImg[0].getImage(), k, 37, Graphics.TOP | Graphics.LEFT);
                        BuildInfoBar(R6Assistant.infoTexts[3 + R6Assistant.deathReason], 2, R6Assistant.infoTexts[3 + R6Assistant.deathReason][1], false, 0);
                        k = 51 - (R6Assistant.infoTexts[3 + R6Assistant.deathReason][1] << 1);
                        Exg.drawImage(InfoBarImg[0].getImage(), k, 47, Graphics.TOP | Graphics.LEFT);
                        Exg.setColor(0xffffff);
                        DrawInfoBoard();
                        stateTick = frame;
                        advanceFlag = false;
                    }
                    break;
                }

                // Shows a picture from state 50. Key -11 goes to mission selection; the right soft
                // key or 29 frames return to 50 for the next picture.
                case 51:
                    if (cancelFlag) {
                        mainState = 14;
                        SetMenu(0, 14);
                        cancelFlag = false;
                        break;
                    } else {
                        ExScreenImg.blitToScreen(0, 0);
                    }
                    if ((advanceFlag) || (frame - stateTick >= 29)) {
                        mainState = 50;
                        advanceFlag = false;
                    }
                    break;

                case 19:    // result screen
                    ExScreenImg.blitToScreen(0, 0);
                    if ((advanceFlag) || (cancelFlag)) {
                        cancelFlag = false;
                        resultShown = false;
                        // next is 80 only when alive, with no third gun, and either pendingImg36
                        // set, elite not unlocked, or difficulty 2; otherwise it is 14. So when
                        // Dead it is always 14.
                        int next = ((!R6Assistant.Dead) && (((pendingImg36) || (!Man.eliteUnlocked)) || (R6Assistant.difficulty == 2)) && (!Man.thirdGun)) ? 80 : 14;
                        if (next == 14)
                            SetMenu(0, 14);
                        // Dead goes straight on; alive first shows help set 2 from page 0, then
                        // goes to next.
                        if (R6Assistant.Dead) mainState = next;
                        else {
                            nextState = next;
                            R6Assistant.LoadHelp(2);
                            mainState = 16;
                            advanceFlag = false;
                        }
                    }
                    break;

                // Shows at most one queued picture per entry, with text record 21, 22 or 23. It
                // then waits in 51 and returns, so 50 and 51 alternate until no flag is left and
                // selection follows. Text records hold a line count in byte 0, then a length and
                // glyphs for each line.
                case 50: {  // pending pictures, one per pass
                    int k, a;
                    ExScreenImg.clear((byte) 0xff);
                    k = -1;
                    if (pendingImg35) {
                        ExScreenImg.setPixels(R6Assistant.infoTexts[35], 8, 12, 88, 32);
                        pendingImg35 = false;
                        k = 21;
                    } else if (pendingImg34) {
                        ExScreenImg.setPixels(R6Assistant.infoTexts[34], 32, 4, 40, 40);
                        pendingImg34 = false;
                        k = 22;
                    } else if (pendingImg36) {
                        ExScreenImg.setPixels(R6Assistant.infoTexts[36], 32, 4, 40, 40);
                        pendingImg36 = false;
                        k = 23;
                    }
                    if (k > 0) {
                        a = 1;
                        for (int j = 0; j < R6Assistant.infoTexts[k][0]; j++) {
                            byte len = R6Assistant.infoTexts[k][a++];
                            BuildInfoBar(R6Assistant.infoTexts[k], a, len, false, 0);
                            a += len;
                            Exg.drawImage(InfoBarImg[0].getImage(), 51 - (barWidth[0] << 1), 47 + j * 7, Graphics.TOP | Graphics.LEFT);
                        }
                        DrawInfoBoard();
                        mainState = 51;
                        advanceFlag = false;
                        stateTick = frame;
                        gaming = false;
                        break;
                    }
                    mainState = 14;
                    SetMenu(0, 14);
                    cancelFlag = false;
                    break;
                }

                // Intro: each slide is held for 11 frames, about 1.5 seconds, before the next
                // state.
                case 31:    // intro slides
                    ExScreenImg.clear((byte) 0xff);
                    ExScreenImg.setPixels(R6Assistant.infoTexts[31], 0, 0 + 6, 104, 64 - 15);
                    stateTick = frame;
                    mainState = 32;
                    break;

                case 32:    // intro slides
                    ExScreenImg.blitToScreen(0, 0);
                    if (frame - stateTick >= 11) {
                        ExScreenImg.clear((byte) 0xff);
                        ExScreenImg.setPixels(R6Assistant.infoTexts[32], 0, 0 + 17, 104, 64 - 36);
                        stateTick = frame;
                        mainState = 33;
                    }
                    break;

                case 33:    // intro slides
                    ExScreenImg.blitToScreen(0, 0);
                    if (frame - stateTick >= 11) {
                        mainState = 2;
                        // From here on keyPressed handles all keys.
                        gameReady = true;
                        R6Assistant.sound[0].play();
                    }
                    break;

                // Draws the world with a black box, the mission title, and the last page of the
                // mission's sequence (2 + 2 * missionNumber). It skips that page's first line,
                // then waits in 71. Title widths 72, 40 and 56 at x 16, 32 and 24 all centre on x
                // 52.
                case 70: {  // Pre-mission info
                    int i, a, k;
                    Exg.setColor(0);
                    DrawScreen();
                    Exg.setClip(13, 13, 76, 38);
                    Exg.fillRect(13, 13, 76, 38);
                    Exg.setColor(0xffffff);
                    switch (R6Assistant.missionNumber) {
                        case 1:
                            ExScreenImg.setPixels(R6Assistant.infoTexts[37], 16, 16, 72, 7);
                            break;
                        case 2:
                            ExScreenImg.setPixels(R6Assistant.infoTexts[38], 32, 16, 40, 7);
                            break;
                        case 3:
                            ExScreenImg.setPixels(R6Assistant.infoTexts[39], 24, 16, 56, 7);
                            break;
                    }
                    i = 2 + (R6Assistant.missionNumber << 1);
                    a = R6Assistant.seqData[i][R6Assistant.seqLengths[i] - 1];
                    // k is the number of lines after the first, times 7, so the loop steps once
                    // per line. For example, 4 lines give k = 21 and rows at y 28, 35 and 42.
                    k = (R6Assistant.seqBytes[a++] - 1) * 7;
                    int h = R6Assistant.seqBytes[a] & 0x7f;
                    // Skips the first line: its header byte plus its h glyphs.
                    int pos = a + (h + 1);
                    for (i = 0; i < k; i += 7) {
                        byte len = (byte) (R6Assistant.seqBytes[pos++] & 0x7f);
                        if (len == 0)
                            continue;
                        BuildInfoBar(null, pos, len, false, 0);
                        Exg.drawImage(InfoBarImg[0].getImage(), 16, 28 + i, Graphics.TOP | Graphics.LEFT);
                        pos += len;
                    }
                    Exg.drawRect(14, 14, 73, 35);
                    Exg.setClip(0, 0, 101, 64);
                    Exg.setColor(0);
                    mainState = 71;
                    stateTick = frame;
                    advanceFlag = false;
                    gaming = false;
                    break;
                }

                case 71:    // Pre-mission info
                    ExScreenImg.blitToScreen(0, 0);
                    // The box stays for at least 9 frames; a key pressed earlier stays in
                    // advanceFlag and counts once the time is up.
                    if ((advanceFlag) && (frame - stateTick >= 9)) {
                        cancelFlag = false;
                        advanceFlag = false;
                        mainState = 6;
                        SetMenu(1, 6);
                        missionStartTime = System.currentTimeMillis();
                    }
                    break;

                case 80: {  // completed missions screen
                    ExScreenImg.clear((byte) 0xff);
                    byte text;
                    // Man.missionsDone holds one bit per mission, bit missionNumber, so missions 1..3 give 2, 4 and
                    // 8, and all three give 14. Record 25 shows for a repeat, 26 when the set
                    // becomes complete, otherwise 24.
                    if ((R6Assistant.Dead) || ((Man.missionsDone & (1 << R6Assistant.missionNumber)) != 0))
                        text = 25;
                    else {
                        Man.missionsDone |= (1 << R6Assistant.missionNumber);
                        text = (byte) ((Man.missionsDone == 14) ? 26 : 24);
                    }
                    int pos = 1;
                    for (int line = 0; line < R6Assistant.infoTexts[text][0]; line++) {
                        byte len = R6Assistant.infoTexts[text][pos++];
                        BuildInfoBar(R6Assistant.infoTexts[text], pos, len, false, 0);
                        pos += len;
                        Exg.drawImage(InfoBarImg[0].getImage(), 51 - (barWidth[0] << 1), 35 + line * 7, Graphics.TOP | Graphics.LEFT);
                    }
                    DrawInfoBoard();
                    Exg.drawRect(32, 10, 7, 15);
                    Exg.drawRect(48, 10, 7, 15);
                    Exg.drawRect(64, 10, 7, 15);
                    // Falls through on purpose. 14 fills all three boxes and clears the set, 6
                    // fills the first two, and 2 fills the first. Other sets, such as 4 or 10,
                    // fill none.
                    switch (Man.missionsDone) {
                        case 14:
                            Man.missionsDone = 0;
                            ExScreenImg.setPixels(iconDots, 64, 10, 8, 16);
                        case 6:
                            ExScreenImg.setPixels(iconDots, 48, 10, 8, 16);
                        case 2:
                            ExScreenImg.setPixels(iconDots, 32, 10, 8, 16);
                        case 0:
                    }
                    mainState = 81;
                    advanceFlag = false;
                    gaming = false;
                    break;
                }

                // Key -11 goes to selection; the right soft key goes to 50 to show any queued
                // pictures first.
                case 81:
                    if (cancelFlag) {
                        mainState = 14;
                        SetMenu(0, 14);
                        cancelFlag = false;
                        break;
                    } else {
                        ExScreenImg.blitToScreen(0, 0);
                    }
                    if (advanceFlag) {
                        mainState = 50;
                        advanceFlag = false;
                    }
                    break;

                // Blits the list drawn by DrawMissionSel; startMission loads the chosen mission.
                case 3:    // Mission selection
                    ExScreenImg.blitToScreen(0, 0);
                    if (startMission) {
                        R6Assistant.missionNumber = (short) selectedMission;
                        mainState = 12;
                        DrawLoadProgress(0);
                    }
                    break;

                // Re-arms group 0 to return to the main menu; only the first visit plays the
                // intro.
                case 11:    // From ingame menu to MAIN MENU
                    SetMenu(0, 2);
                    if (introShown) {
                        mainState = 2;
                        if (R6Assistant.SoundOn)
                            R6Assistant.sound[0].play();
                        break;
                    }
                    introShown = true;
                    mainState = 31;
                    break;

                // Draws a message and an Exit label into the buffer once; state 61 shows it until
                // the right soft key ends the loop.
                case 60: {  // registration error screen
                    ExScreenImg.clear((byte) 0);
                    String wrongGame = "This game is not\nregistred for your\nphone. Please visit\nwww.shop.example\nto buy your own\ncopy.";

                    Exg.setColor(0);
                    Exg.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    Exg.drawString(wrongGame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    Exg.fillRect(57, 51, 44, 13);
                    Exg.setColor(0xffffff);
                    Exg.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    Exg.drawString("Exit", 79, 52, Graphics.TOP | Graphics.HCENTER);
                    mainState = 61;
                    advanceFlag = false;
                    gaming = false;
                    break;
                }

                case 61:    // Exit
                    ExScreenImg.blitToScreen(0, 0);
                    if (advanceFlag)
                        inGame = false;
                    break;
            }
            // While R6Assistant.pendingSound is positive it drops by one per frame, and reaching 0 turns
            // sound on. -1 holds it off.
            if ((R6Assistant.pendingSound > 0) && (--R6Assistant.pendingSound == 0))
                R6Assistant.SoundOn = true;

            // Wait for the next frame to start
            now = System.currentTimeMillis();
            while (now < nextFrameTime)
                now = System.currentTimeMillis();

            // The next target is measured from the end of the wait, so frames start about 140 ms
            // apart, roughly seven per second.
            nextFrameTime = now + 140L;
        }
    }

}
