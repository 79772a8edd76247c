/*
 * Loads shared game resources and per-mission data from resource streams into static tables, then
 * rebuilds the current map's collision, area, enemy and timer-bomb state and runs the per-frame
 * game rules. ReadRes fills the shared text, image, sequence and melody tables and creates the
 * pooled Enemy and TimerBomb objects. init reads a mission with ReadMission and builds the first
 * map with DrawMap. update then runs each frame to move the player, enemies and bullets, switch
 * maps, count the alarm down, disarm timer bombs and end the mission. Places are the central
 * table: index n across LocX, LocY, placeMap, placeType, placeLinks and the other place arrays
 * describes one spot, and doors, enemies and bombs refer back to it by that index, with 255 mostly
 * meaning none.
 */
package a;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class R6Assistant {
    /**
     * Indexes alarmTimes, damageTable, waitTable and sightTable, so it must stay in 0 to 2.
     */
    static byte difficulty = 0;
    /**
     * initpara sets this to 0 and startAlarm sets it to 3. fireBullet adds it to an enemy's
     * rangeTable index, so during an alarm enemy shots use entries 6 to 8 instead of 3 to 5.
     */
    static byte phase = 0;
    static boolean alarmOn = false;
    /**
     * Counted down once per update while alarmOn is set or chasedEnemy is not -1. It starts at
     * alarmTimes[difficulty] and becomes 40 when the alarm starts.
     */
    static int alarmTimer = 0;
    /**
     * Holds -1 when no enemy is chasing. update clears it when that enemy is killed.
     */
    static int chasedEnemy = -1;
    static short alarmState = 0;
    /**
     * Selects which of the eight MapOff cells is loaded, and is compared with placeMap, areaMap
     * and doorMap.
     */
    static int MapIndex = 0;
    static int mapTotal = 0;
    /**
     * CheckSwitchMap starts a map switch only while this is true. DrawMap sets it, and so does
     * disarming a bomb whose leftTime is not 65535.
     */
    static boolean mapSwitchReady = true;
    static int picCount;
    /**
     * Scratch buffer for one object bitmap copied out of picData before setPixels, so w * h / 8
     * must fit in 512 bytes. ReadRes also reads 7 bytes into it, which DrawMap later overwrites.
     */
    static byte[] mapdata = new byte[512];
    /**
     * Holds image bitmaps while ReadRes runs, then the current mission's object pictures, which
     * begin with a table of big-endian offsets.
     */
    static byte[] picData = new byte[5250];
    /**
     * Byte offset of each drawable object type's bitmap inside picData.
     */
    static short[] PicOff = new short[256];
    static short ObjectCount;
    /**
     * Three bytes per placed object: type, x / 4 and y / 4 in world coordinates. That allows at
     * most 720 objects.
     */
    static byte[] ObjectInfo = new byte[2160];
    static boolean SoundOn = true;
    static boolean VibratorOn = true;
    static short objTypeCount;
    /**
     * Per object type size in pixels, always a multiple of 4. In ObjFlag, bit 1 adds the object to
     * collision data and bit 8 means it has no picture.
     */
    static byte[] ObjWidth = new byte[190];
    static byte[] ObjHeight = new byte[190];
    static byte[] ObjFlag = new byte[190];
    static short nearestX;
    static short nearestY;
    static long aimDist;
    static long curDist;
    static byte cooldown;
    static short aimedEnemy;
    static int gunIndex;
    static short MapPlace;
    static short frameCounter;
    /**
     * Ammunition per gun, indexed by gunIndex. init refills it to 30, 48 and 20.
     */
    static byte[] shotCount = new byte[3];
    /**
     * Pool of four bombs that DrawMap fills from the current map's type 9 places. timerBombCount
     * is the number of slots in use.
     */
    static TimerBomb[] tmrBomb = new TimerBomb[4];
    static short timerBombCount;
    static short holdTicks;
    /**
     * Index into tmrBomb of the bomb being disarmed, or 255 when none is.
     */
    static short activeBomb;
    /**
     * Mission messages: byte 0 is the line count, byte 1 is the kind, and length-prefixed lines
     * follow from byte 2. There are at most 16 messages of 64 bytes each.
     */
    static byte[][] infoData = new byte[16][64];
    static short placeCount;
    static byte[] placeMap = new byte[110];
    static short[] LocX = new short[110];
    static short[] LocY = new short[110];
    /**
     * Four link slots per place. Each slot holds another place index or 255, and links are
     * expected to point both ways, as unlinkPlace clears them from both ends.
     */
    static short[][] placeLinks = new short[4][110];
    /**
     * Set for doors, types 7 and 8 and the key place. CheckPlace measures these by distance, while
     * the other places match only through placeBomb.
     */
    static boolean[] notBomb = new boolean[110];
    /**
     * Holds the tmrBomb slot of a type 9 place on the loaded map. ReadMission starts every entry
     * at 255.
     */
    static short[] placeBomb = new short[110];
    static short[] placePause = new short[110];
    /**
     * Index into infoData of a one-time message for the place, or -1 for none. It is cleared to -1
     * once shown.
     */
    static byte[] placeInfo = new byte[110];
    static byte[] placeType = new byte[110];
    static byte[] placeValue = new byte[110];
    /**
     * Pool of eight created by createObjects. DrawMap fills the first activeEnemies entries with
     * the current map's hostages, live enemies and bodies.
     */
    static Enemy[] enemies = new Enemy[8];
    static int activeEnemies;
    static byte infoTimer;
    static final byte spareByte = 6;
    static final byte[][] doorSize = {{24, 24}, {16, 24}, {24, 32}, {16, 24}, {24, 32}, {16, 24}};
    /**
     * Per door kind, the first value moves the door's collision box down and the second shortens
     * its height.
     */
    static final byte[][] doorInset = {{0, 8}, {0, 8}, {8, 17}, {0, 8}, {10, 18}, {0, 4}};
    static short doorCount;
    static boolean infoShown = false;
    static byte[] doorMap = new byte[10];
    static short[] DoorX = new short[10];
    static short[] DoorY = new short[10];
    static byte[] doorInsetIdx = new byte[10];
    static byte[] doorState = new byte[10];
    static short[] doorPlace = new short[10];
    /**
     * Object type used to draw and collide a door. Closed kinds map to objTypeCount - 12 through
     * objTypeCount - 7, and OpenDoor adds 6 to reach the open variant.
     */
    static short[] doorObj = new short[10];
    static short areaCount;
    /**
     * Area rectangles, local to the map cell named in areaMap. There are at most 33.
     */
    static short[] areaX = new short[33];
    static short[] areaY = new short[33];
    static byte[] areaWidth = new byte[33];
    static byte[] areaHeight = new byte[33];
    static boolean[] switchArea = new boolean[33];
    static boolean[] areaDisabled = new boolean[33];
    static byte[] areaMap = new byte[33];
    /**
     * wipeMode is 1 when a map switch starts, 2 once the new map is built, and 3 when the mission
     * ends. update finishes a switch when wipeSize reads 0.
     */
    static byte wipeSize;
    static byte wipeStep;
    static short wipeMode;
    static short[] bulletHeight = new short[10];
    static short[] bulletX = new short[10];
    static short[] bulletY = new short[10];
    static short[] bulletPrevX = new short[10];
    static short[] bulletPrevY = new short[10];
    // start x of the bullet; a value above zero also marks the slot as in use
    static short[] bulletStartX = new short[10];
    static short[] bulletStartY = new short[10];
    /**
     * Per-update step of each bullet, added to bulletX and bulletY.
     */
    static byte[] bulletDx = new byte[10];
    static byte[] bulletDy = new byte[10];
    /**
     * Holds 255 for player shots, which test live enemies. Otherwise it holds the index of the
     * shooting enemy, and the shot tests the player and hostages instead.
     */
    static short[] bulletTarget = new short[10];
    static short[] bulletDamage = new short[10];
    /**
     * Squared maximum travel distance, taken from rangeTable.
     */
    static int[] bulletRange = new int[10];
    /**
     * Per-map copy of goalsLeft made by DrawMap. A bit is cleared when this map has no goals of
     * that kind left, and update shows message 7 on the last map once it reaches 0 while goalsLeft
     * is still nonzero.
     */
    static short goalMask;
    static short enemiesOnMap;
    static short timerBombsOnMap;
    static short hostagesOnMap;
    /**
     * This is a bit set of unfinished goal kinds: 8 hostages, 4 timer bombs, 2 enemies and 1 key.
     * The masks 7, 11, 13 and 14 each clear one bit, and update ends the mission once the value
     * is 0.
     */
    static short goalsLeft;
    static short enemiesLeft;
    static short timerBombsLeft;
    static short hostagesLeft;
    static short totalEnemies;
    static short totalTimerBombs;
    static short totalHostages;
    static short shotsFired;
    static short hitCount;
    static short keyPlace;
    static boolean Dead;
    /**
     * infoData index for message kinds 1 to 4, or 255 when the mission has no message of that
     * kind.
     */
    static short[] infoIndices = new short[4];
    static int tickCount;
    static int nextShotFrame;
    static short missionNumber;
    static short manDir;
    /**
     * Byte 0 holds the name length and the text follows, so names can be at most 31 bytes.
     */
    static byte[][] missionNames = new byte[4][32];
    /**
     * Eight (dx, dy) unit steps in clockwise order, starting from (0, -1).
     */
    static final byte[][] Direction = {
        {0, -1},
        {1, -1},
        {1, 0},
        {1, 1},
        {0, 1},
        {-1, 1},
        {-1, 0},
        {-1, -1}};
    /**
     * Entries 0 to 26 are text records, 27 to 32 and 33 to 39 come from the later ReadRes blocks.
     * Text records start with a line count followed by length-prefixed lines, and BuildInfo writes
     * digits into them as value + 4.
     */
    static byte[][] infoTexts = new byte[40][];
    static byte deathReason = 0;
    static byte[][] muzzleX = new byte[4][8];
    static byte[][] muzzleY = new byte[4][8];
    /**
     * Row is difficulty. Columns 0 to 2 give enemy damage by type - 1, and columns 3 to 5 give
     * player damage by gunIndex + 3.
     */
    static byte[][] damageTable = new byte[3][6];
    static byte[][] waitTable = new byte[3][6];
    /**
     * sightTable is indexed by difficulty and gunIndex. rangeTable uses entries 0 to 2 for the
     * player's gun and entries 3 to 8 for enemy type + 2 + phase.
     */
    static final short[][] sightTable = new short[3][9];
    static final short[] rangeTable = new short[9];
    static Image[] gamepic = new Image[18];
    /**
     * World origin of each map cell: four across and two down in steps of 192. getBelongMap
     * accepts only the first 128 pixels of each cell.
     */
    static final short[][] MapOff = {{0, 0}, {192, 0}, {384, 0}, {576, 0}, {0, 192}, {192, 192}, {384, 192}, {576, 192}};
    static int soundCount;
    static Melody[] sound;
    public static byte[] seqLengths;
    public static short[][] seqData;
    public static byte[] seqBytes;
    /**
     * Chosen by LoadHelp: the seqData row to show and how many of its entries to use.
     */
    public static byte helpIndex;
    public static byte helpCount;
    static final byte[] alarmTimes = {15, 10, 7};
    /**
     * startAlarm sets this to 25 at the same moment it turns SoundOn off.
     */
    static int pendingSound = -1;

    /**
     * Reads the one shared resource stream in a fixed order, so each block must follow the one
     * before it. Any exception is printed and loading stops, which leaves the later tables
     * unfilled.
     */
    public static final void ReadRes() {
        try {
            DataInputStream stream = Connector.openDataInputStream("resource:a\\res\\r.bin");

            // Each of the 27 text records is a length byte and that many bytes, followed by one
            // byte that is read and dropped.
            for (int n = 0; n < 27; n++) {
                int len = stream.readUnsignedByte();
                infoTexts[n] = new byte[len];
                stream.read(infoTexts[n], 0, len);
                stream.readUnsignedByte();
            }

            for (int n = 0; n < 4; n++) {
                stream.read(muzzleX[n], 0, 8);
                stream.read(muzzleY[n], 0, 8);
            }

            for (int n = 0; n < 3; n++) {
                stream.read(damageTable[n], 0, 6);
                stream.read(waitTable[n], 0, 6);
            }

            for (int n = 0; n < 3; n++) {
                for (int m = 0; m < 9; m++) {
                    sightTable[n][m] = (short)stream.readUnsignedShort();
                }
            }

            for (int n = 0; n < 9; n++) {
                rangeTable[n] = (short)stream.readUnsignedShort();
            }

            // The first read is overwritten by the second, so it only moves past 7 header bytes.
            // The same holds for the 7 bytes read into mapdata and MainDraw.
            stream.read(R6Kernel.InfoTitle, 0, 7);
            stream.read(R6Kernel.InfoTitle, 0, 403);
            stream.read(mapdata, 0, 7);

            for (int n = 0; n < 53; n++) {
                stream.read(R6Kernel.CharDot[n], 0, 5);
            }

            R6Kernel.DrawLoadProgress(0);
            stream.read(R6Kernel.MainDraw, 0, 7);
            stream.read(R6Kernel.MainDraw, 0, 832);
            R6Kernel.DrawLoadProgress(5);

            for (int n = 0; n < 25; n++) {

                // Each record header is a flag byte whose bit 128 marks transparency, followed by
                // little-endian 16-bit width, height and size. For example, the bytes 0x20 0x01
                // give 288.
                int transparent = (stream.readUnsignedByte() & 128) != 0 ? 1 : 0;
                int width = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);
                int height = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);
                int size = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);

                // Records 18 to 24 are kept as raw bytes in infoTexts 33 to 39 rather than turned
                // into images.
                if (n >= 18) {
                    infoTexts[n + 15] = new byte[size];
                    stream.read(infoTexts[n + 15], 0, size);
                } else {

                    stream.read(picData, 0, size);

                    if (transparent != 0) {
                        gamepic[n] = com.siemens.mp.ui.Image.createTransparentImageFromBitmap(picData, width, height);
                    } else {
                        gamepic[n] = com.siemens.mp.ui.Image.createImageFromBitmap(picData, width, height);
                    }
                }

                R6Kernel.DrawLoadProgress(n * 2);
            }

            // Six more records with the same header are stored raw in infoTexts 27 to 32.
            for (int n = 0; n < 6; n++) {

                int transparent = (stream.readUnsignedByte() != 0) ? 1 : 0;
                int width = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);
                int height = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);
                int size = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);

                infoTexts[n + 27] = new byte[size];
                stream.read(infoTexts[n + 27], 0, size);

                R6Kernel.DrawLoadProgress(60 + (n * 3));
            }

            R6Kernel.DrawLoadProgress(80);

            // Sequence block: a big-endian total length, then a count byte, then for each sequence
            // a length byte and that many big-endian shorts.
            int seqTotal = stream.readUnsignedShort();
            seqBytes = new byte[seqTotal];

            stream.read(seqBytes, 0, seqTotal);

            int cursor = 0;
            byte seqCount = seqBytes[cursor++];

            seqLengths = new byte[seqCount];
            seqData = new short[seqCount][];

            for (int n = 0; n < seqCount; n++) {

                seqLengths[n] = seqBytes[cursor++];
                seqData[n] = new short[seqLengths[n]];

                for (int m = 0; m < seqLengths[n]; m++) {
                    // Combines two bytes big-endian. For example, 0x01 0x2C gives 300.
                    seqData[n][m] = (short)(((seqBytes[cursor] & 0xFF) << 8) + (seqBytes[cursor + 1] & 0xFF));
                    cursor += 2;
                }
            }

            R6Kernel.DrawLoadProgress(90);

            // Melodies are stored as a count, then per melody a note count, a BPM and one pair of
            // bytes per note for appendNote.
            MelodyComposer composer = new MelodyComposer();
            soundCount = (byte)stream.readUnsignedByte();
            sound = new Melody[soundCount];

            for (int n = 0; n < soundCount; n++) {

                composer.resetMelody();

                short noteCount = (short)stream.readUnsignedShort();

                composer.setBPM(stream.readUnsignedShort());

                for (int m = 0; m < noteCount; m++) {
                    composer.appendNote(stream.readUnsignedByte(), stream.readUnsignedByte());
                }

                sound[n] = composer.getMelody();
            }

            composer = null;
            
            for (int n = 0; n < 4; n++) {
                missionNames[n][0] = (byte)stream.readUnsignedByte();
                stream.read(missionNames[n], 1, missionNames[n][0]);
            }

            // Creating the pools here means enemies and tmrBomb exist before DrawMap writes into
            // them.
            createObjects();

            R6Kernel.DrawLoadProgress(100);
            stream.close();

            stream = null;
            Runtime.getRuntime().gc();

        } catch (Exception e) {
            System.out.println("e = ".concat(String.valueOf(e)));
        }
    }

    /**
     * Returns the cell whose top-left 128 by 128 region holds the point, or -1. For example, (200,
     * 10) lies in cell 1, which starts at x 192, while x 150 falls in the 128 to 191 gap and gives
     * -1.
     */
    public static final byte getBelongMap(int x, int y) {
        for (int n = 0; n < 8; n++) {
            if (x >= MapOff[n][0] && x < MapOff[n][0] + 128
                    && y >= MapOff[n][1] && y < MapOff[n][1] + 128) {
                return (byte) n;
            }
        }
        return -1;
    }

    /**
     * Kind 0 selects sequence 0, and kind 3 selects sequence 1. Kinds 1 and 2 select the mission
     * pair 2 + 2m and 3 + 2m; for mission 2 that is 6 and 7. Kind 1 leaves out the last entry.
     */
    public static final void LoadHelp(int kind) {
        switch (kind) {
            case 0:
                helpIndex = 0;
                helpCount = seqLengths[helpIndex];
                break;

            case 1:
                helpIndex = (byte)(2 + (missionNumber << 1));
                helpCount = (byte)(seqLengths[helpIndex] - 1);
                break;

            case 2:
                helpIndex = (byte)(3 + (missionNumber << 1));
                helpCount = seqLengths[helpIndex];
                break;

            case 3:
                helpIndex = 1;
                helpCount = seqLengths[helpIndex];
                break;

            default:
                helpIndex = -1;
                helpCount = 0;
                return;
        }
    }

    /**
     * Ends any alarm or chase and restarts the countdown from the difficulty value. DrawMap and
     * update call it.
     */
    public static final void initpara() {
        alarmOn = false;
        alarmTimer = alarmTimes[difficulty];
        phase = 0;
        chasedEnemy = -1;
        alarmState = 0;
        Melody.stop();
    }

    /**
     * Runs only once per alarm. The alarm lasts 40 updates, plays sound 12 and turns SoundOn off.
     */
    public static final void startAlarm() {
        if (alarmOn) {
            return;
        }

        alarmOn = true;
        alarmTimer = 40;
        phase = 3;
        alarmState = 2;

        if (SoundOn) {
            pendingSound = 25;
            SoundOn = false;
            sound[12].play();
        }
    }

    /**
     * Reads the mission stream named by missionNumber in a fixed order. Exceptions are swallowed,
     * so a short stream leaves the tables partly loaded.
     */
    public static final void ReadMission() {
        try {
            DataInputStream stream = Connector.openDataInputStream("resource:a\\res\\".concat(String.valueOf(missionNumber)));

            gunIndex = 0;

            // Header: the number of maps, the goal bit set and the number of object types.
            mapTotal = stream.readByte();
            goalsLeft = (short)stream.readUnsignedByte();
            objTypeCount = (short)stream.readUnsignedShort();


            for (int n = 0; n < objTypeCount; n++) {
                // The high nibble is width / 4 and the low nibble is height / 4. For example, 0x36
                // gives 12 by 24.
                short packed = (short)stream.readUnsignedByte();

                ObjWidth[n] = (byte)((packed >> 4) << 2);
                ObjHeight[n] = (byte)((packed & 15) << 2);
                ObjFlag[n] = stream.readByte();
            }


            areaCount = (short)stream.readUnsignedByte();
            R6Kernel.DrawLoadProgress(25);

            for (int n = 0; n < areaCount; n++) {
                // Coordinates are stored divided by 4. They are scaled back and made local to
                // their map cell, and stay in world coordinates when no cell holds them.
                areaX[n] = (short)(stream.readUnsignedByte() << 2);
                areaY[n] = (short)(stream.readUnsignedByte() << 2);
                areaMap[n] = getBelongMap(areaX[n], areaY[n]);

                if (areaMap[n] >= 0) {
                    areaX[n] -= MapOff[areaMap[n]][0];
                    areaY[n] -= MapOff[areaMap[n]][1];
                }

                areaWidth[n] = (byte)(stream.readUnsignedByte() << 2);
                areaHeight[n] = (byte)(stream.readUnsignedByte() << 2);

                int flags = stream.readUnsignedByte();
                // Bit 0 marks an area that switches maps in CheckSwitchMap. Bit 1 disables the
                // area for CheckLimitArea and getAreaIndex.
                switchArea[n] = (flags & 1) != 0;
                areaDisabled[n] = (flags & 2) != 0;
            }


            placeCount = (short)stream.readUnsignedByte();

            timerBombsLeft = 0;
            hostagesLeft = 0;
            enemiesLeft = 0;
            activeEnemies = 0;
            doorCount = 0;
            timerBombCount = 0;

            for (int n = 0; n < placeCount; n++) {
                LocX[n] = (short)(stream.readUnsignedByte() << 2);
                LocY[n] = (short)(stream.readUnsignedByte() << 2);
                placeMap[n] = getBelongMap(LocX[n], LocY[n]);

                if (placeMap[n] >= 0) {
                    LocX[n] -= MapOff[placeMap[n]][0];
                    LocY[n] -= MapOff[placeMap[n]][1];
                }

                placeLinks[0][n] = (short)stream.readUnsignedByte();
                placeLinks[1][n] = (short)stream.readUnsignedByte();
                placeLinks[2][n] = (short)stream.readUnsignedByte();
                placeLinks[3][n] = (short)stream.readUnsignedByte();

                notBomb[n] = false;
                placeBomb[n] = 255;

                short packed = (short)stream.readUnsignedByte();

                // The low nibble times 8 gives the pause, and the high nibble minus 1 gives the
                // message index. For example, 0x35 gives a pause of 40 and message 2, while a high
                // nibble of 0 gives -1.
                placePause[n] = (short)((packed & 15) << 3);
                placeInfo[n] = (byte)((packed >>> 4) - 1);

                short type = (short)stream.readUnsignedByte();
                placeType[n] = (byte) type;
                placeValue[n] = (byte)stream.readUnsignedByte();

                // Type 4 counts toward hostagesLeft and 1 to 3 toward enemiesLeft. Type 5 sets the
                // player start, 9 counts toward timerBombsLeft, and 10 to 15 are doors. Types 100
                // and 101 are written later for defeated and finished entries.
                if (type == 4) {
                    hostagesLeft++;
                } else if (type >= 1 && type <= 3) {
                    enemiesLeft++;
                } else if (type == 5) {
                    // When several type 5 places exist, the last one read sets the start.
                    Man.manx = LocX[n];
                    Man.many = LocY[n];
                    R6Kernel.CalcShowArea();
                } else if (type == 9) {
                    timerBombsLeft++;
                } else if (type >= 10 && type < 16) {
                    doorCount++;
                }
            }

            totalHostages = hostagesLeft;
            totalTimerBombs = timerBombsLeft;
            totalEnemies = enemiesLeft;
            hitCount = 0;
            shotsFired = 0;

            R6Kernel.DrawLoadProgress(35);

            int doorIndex = 0;

            // A second pass fills the door tables in place order. Kind is type - 10, so with 40
            // object types a type 12 place gets kind 2 and object 30.
            for (int n = 0; n < placeCount; n++) {
                short type = placeType[n];

                if (type >= 10 && type < 16) {
                    DoorX[doorIndex] = LocX[n];
                    DoorY[doorIndex] = LocY[n];
                    doorMap[doorIndex] = placeMap[n];
                    short inset = (short)(doorInsetIdx[doorIndex] = (byte)(type - 10));

                    doorObj[doorIndex] = (short)(objTypeCount - 12 + inset);
                    doorState[doorIndex] = 0;
                    doorPlace[doorIndex] = (short) n;
                    notBomb[n] = true;
                    doorIndex++;
                } else if (type == 7 || type == 8) {
                    notBomb[n] = true;
                }
            }

            R6Kernel.DrawLoadProgress(40);

            ObjectCount = (short)stream.readUnsignedShort();
            stream.read(ObjectInfo, 0, ObjectCount * 3);

            // Reads the picture block: a table of 2-byte offsets, one for each type without flag
            // 8, followed by the bitmaps.
            int picBytes = stream.readUnsignedShort() - 2;

            picCount = 0;

            for (int n = 0; n < objTypeCount; n++) {
                if ((ObjFlag[n] & 8) == 0) {
                    picCount++;
                }
            }

            stream.read(picData, 0, picBytes);

            int p = 0;

            for (int n = 0; n < objTypeCount; n++) {
                if ((ObjFlag[n] & 8) == 0) {
                    // Takes the p-th big-endian table entry plus 1. For example, 0x0040 gives
                    // offset 65.
                    PicOff[n] = (short)(((picData[p * 2] & 0xFF) << 8) + (picData[p * 2 + 1] & 0xFF) + 1);
                    p++;
                }
            }

            // Kinds the mission lacks stay at 255, and their messages are never shown.
            for (int n = 0; n < 4; n++) {
                infoIndices[n] = 255;
            }

            R6Kernel.DrawLoadProgress(55);

            int infoCount = stream.readUnsignedByte();

            for (int n = 0; n < infoCount; n++) {
                int infoLen = stream.readUnsignedByte();

                stream.read(infoData[n], 0, infoLen);

                // Kinds 1 to 4 in byte 1 fill infoIndices 0 to 3. These are shown when all timer
                // bombs, hostages or enemies are done, and at mission start.
                short kind = (short)(infoData[n][1] - 1);

                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    infoIndices[kind] = (short) n;
                }
            }

            stream.close();

            stream = null;

        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the loaded map from the mission tables. It draws objects, adds collision and area
     * data, then fills the enemy and bomb pools. It returns 1, or 0 if an exception occurs.
     */
    public static final int DrawMap() {
        try {
            initpara();
            activeBomb = 255;
            mapSwitchReady = true;
            Runtime.getRuntime().gc();

            Man.initFixData();
            R6Kernel.AllMap.clear((byte)0);

            // Only objects whose top-left point lies in the MapIndex cell are drawn; a -1 cell
            // never matches.
            for (int n = 0; n < ObjectCount; n++) {
                int type = ObjectInfo[n * 3] & 255;
                int x = (ObjectInfo[n * 3 + 1] & 255) << 2;
                int y = (ObjectInfo[n * 3 + 2] & 255) << 2;
                byte belongMap = getBelongMap(x, y);

                if (belongMap == MapIndex) {
                    int localX = x - MapOff[belongMap][0];
                    int localY = y - MapOff[belongMap][1];
                    byte w = ObjWidth[type];
                    byte h = ObjHeight[type];

                    if ((ObjFlag[type] & 1) != 0) {
                        Man.BuildFixData(localX, localY, w, h);
                    }

                    if ((ObjFlag[type] & 8) == 0) {
                        // Bitmaps use one bit per pixel, so a 16 by 24 object copies 48 bytes.
                        System.arraycopy(picData, PicOff[type], mapdata, 0, w * h >> 3);
                        R6Kernel.AllMap.setPixels(mapdata, localX, localY, w, h);
                    }
                }
            }

            // Door collision uses the current doorObj, so a door opened off-map gets its open
            // object here. For kind 2 the box moves down 8 and loses 17 in height.
            for (int n = 0; n < doorCount; n++) {
                if (doorMap[n] == MapIndex) {
                    short obj = doorObj[n];

                    if ((ObjFlag[obj] & 1) != 0) {
                        Man.BuildFixData(
                            DoorX[n],
                            DoorY[n] + doorInset[doorInsetIdx[n]][0],
                            ObjWidth[obj],
                            ObjHeight[obj] - doorInset[doorInsetIdx[n]][1]);
                    }
                }
            }

            for (int n = 0; n < areaCount; n++) {
                if (areaMap[n] == MapIndex) {
                    Man.BuildAreaData(n, areaX[n], areaY[n], areaWidth[n], areaHeight[n]);
                }
            }

            Runtime.getRuntime().gc();
            activeEnemies = 0;
            timerBombCount = 0;
            goalMask = goalsLeft;
            enemiesOnMap = 0;
            timerBombsOnMap = 0;
            hostagesOnMap = 0;

            // This counting pass and the filling pass below take entries in the same place order
            // and skip type 101 in the same way, so enemySlot ends equal to activeEnemies.
            for (int m = 0; m < placeCount; m++) {
                if (MapIndex == placeMap[m]) {
                    short type = placeType[m];

                    if (type == 4) {
                        activeEnemies++;
                        hostagesOnMap++;
                    } else if (type >= 1 && type <= 3) {
                        activeEnemies++;
                        enemiesOnMap++;
                    } else if (type == 100) {
                        activeEnemies++;
                    } else if (type == 9) {
                        timerBombCount++;
                        timerBombsOnMap++;
                    }
                }
            }

            if (hostagesOnMap == 0) {
                goalMask &= 7;
            }

            if (timerBombsOnMap == 0) {
                goalMask &= 11;
            }

            if (enemiesOnMap == 0) {
                goalMask &= 13;
            }

            // bombSlot indexes tmrBomb, and enemySlot indexes enemies.
            short bombSlot = 0;
            short enemySlot = 0;

            for (int m = 0; m < placeCount; m++) {
                if (MapIndex == placeMap[m]) {
                    short type = placeType[m];

                    if (type == 101) {
                        continue;
                    }

                    // Type 1 starts unguarded and pausing, types 2 and 3 start guarding and
                    // moving. Hostages get 1 health and enemies 100. Facing and homeDir both come
                    // from placeValue.
                    if (type >= 1 && type <= 4) {
                        enemies[enemySlot].Index = (short) enemySlot;
                        enemies[enemySlot].xloc = LocX[m];
                        enemies[enemySlot].yloc = LocY[m];
                        enemies[enemySlot].map = placeMap[m];
                        enemies[enemySlot].xdir = 0;
                        enemies[enemySlot].ydir = 0;
                        enemies[enemySlot].type = type;
                        enemies[enemySlot].place = (short) m;

                        if (type == 4) {
                            enemies[enemySlot].health = 1;
                        } else {
                            if (type == 1) {
                                enemies[enemySlot].guarding = false;
                                enemies[enemySlot].state = Enemy.PAUSING;
                            } else {
                                enemies[enemySlot].guarding = true;
                                enemies[enemySlot].state = Enemy.MOVING;
                            }

                            enemies[enemySlot].health = 100;
                        }

                        enemies[enemySlot].prevPlace = (short) m;
                        enemies[enemySlot].targetPlace = (short) m;
                        enemies[enemySlot].counter = (short) m;
                        enemies[enemySlot].turnState = 0;
                        enemies[enemySlot].distSq = 0;
                        enemies[enemySlot].speed = 1;
                        enemies[enemySlot].timer = 0;
                        enemies[enemySlot].lastArea = (short) getAreaIndex(
                            enemies[enemySlot].map,
                            enemies[enemySlot].xloc,
                            enemies[enemySlot].yloc);
                        enemies[enemySlot].facing = placeValue[m];
                        enemies[enemySlot].homeDir = placeValue[m];
                        enemies[enemySlot].aimBlink = 0;
                        enemySlot++;
                        continue;
                    }

                    // Type 100 entries are bodies left by earlier kills. They are rebuilt with -1
                    // health and counter 5.
                    if (type == 100) {
                        enemies[enemySlot].Index = (short) enemySlot;
                        enemies[enemySlot].xloc = LocX[m];
                        enemies[enemySlot].yloc = LocY[m];
                        enemies[enemySlot].map = placeMap[m];
                        enemies[enemySlot].type = type;
                        enemies[enemySlot].health = -1;
                        enemies[enemySlot].aimBlink = 0;
                        enemies[enemySlot].counter = 5;
                        enemySlot++;
                        continue;
                    }

                    if (type == 9) {
                        tmrBomb[bombSlot].xloc = LocX[m];
                        tmrBomb[bombSlot].yloc = LocY[m];
                        tmrBomb[bombSlot].drawCount = 0;
                        tmrBomb[bombSlot].leftTime = 65535;
                        tmrBomb[bombSlot].place = (short) m;
                        tmrBomb[bombSlot].Index = (short) bombSlot;
                        // placeBomb ties the place to its bomb slot, which makes it reachable in
                        // CheckPlace.
                        placeBomb[m] = bombSlot;
                        bombSlot++;
                    } else if (type == 6) {
                        keyPlace = (short) m;
                        notBomb[m] = true;
                    }
                }
            }

            R6Kernel.CalcShowArea();
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static final void createObjects() {
        for (int n = 0; n < 8; n++) {
            enemies[n] = new Enemy();
        }

        for (int n = 0; n < 4; n++) {
            tmrBomb[n] = new TimerBomb();
        }
    }

    /**
     * Runs while the player stands in a switch area. The place nearest that area's corner gives
     * its first link as the target place, and update then performs the switch through MapPlace.
     */
    public static final void CheckSwitchMap() {
        int limit = CheckLimitArea(Man.manx, Man.many);

        if (limit != 255 && switchArea[limit]) {
            int place = CheckPlace(areaX[limit], areaY[limit]);

            if (place != 255) {
                int nextMapPlace = getNextMapPlace(place, 255);

                if (nextMapPlace != 255 && mapSwitchReady) {
                    MapPlace = (short) nextMapPlace;
                    wipeSize = 5;
                    wipeStep = 5;
                    wipeMode = 1;

                    if (SoundOn) {
                        sound[4].play();
                    }
                } else if (place == keyPlace) {
                    // A switch place with no usable link or while switching is blocked counts as
                    // the key goal when it is keyPlace.
                    goalsLeft &= 14;
                }

                if (placeInfo[place] >= 0) {
                    BuildInfo(placeInfo[place], false);
                    placeInfo[place] = -1;
                }
            }
        }
    }

    /**
     * Rescues at most one hostage per call. The player must be within x from xloc - 8 to xloc and
     * y from yloc - 9 to yloc - 1; for xloc 50 and yloc 40 that means manx 42 to 50 and many 31 to
     * 39.
     */
    public static final void checkHostageReached() {
        int n = 0;

        while (n < activeEnemies) {
            if (enemies[n].type == 4 && Man.manx >= enemies[n].xloc - 8 && Man.manx <= enemies[n].xloc + 0 && Man.many >= enemies[n].yloc - 9 && Man.many <= enemies[n].yloc - 1) {
                enemies[n].type = 101;
                // Setting 101 in placeType keeps the entry out of DrawMap on later visits.
                placeType[enemies[n].place] = 101;
                hostagesLeft--;
                hostagesOnMap--;

                if (SoundOn) {
                    sound[6].play();
                }

                unlinkPlace(enemies[n].prevPlace);

                if (hostagesLeft <= 0) {
                    goalsLeft &= 7;
                }

                if (hostagesOnMap <= 0) {
                    goalMask &= 7;
                }

                // Message priority: message 7 on the last map, then the all-hostages message, then
                // the place's own message, then the hostage tally.
                if (MapIndex == mapTotal - 1 && goalMask == 0 && goalsLeft != 0) {
                    BuildInfo((short)7, true);
                } else if (hostagesLeft == 0 && infoIndices[1] != 255) {
                    BuildInfo(infoIndices[1], false);
                } else if (placeInfo[enemies[n].prevPlace] >= 0) {
                    BuildInfo(placeInfo[enemies[n].prevPlace], false);
                } else {
                    BuildInfo((short)5, true);
                }
                break;
            }

            n++;
        }
    }

    /**
     * Man.CheckMapLimit reports no area as 63. This turns that, and any disabled area, into 255.
     */
    public static final int CheckLimitArea(int x, int y) {
        int idx = Man.CheckMapLimit(x, y);

        if (idx != 63 && !areaDisabled[idx]) {
            return idx;
        }

        return 255;
    }

    /**
     * Bounds are inclusive, and the first enabled area on the given map that holds the point wins.
     */
    public static final int getAreaIndex(int map, int x, int y) {
        for (int n = 0; n < areaCount; n++) {
            if (map == areaMap[n] && !areaDisabled[n] && x >= areaX[n] && x <= areaX[n] + areaWidth[n] && y >= areaY[n] && y <= areaY[n] + areaHeight[n]) {
                return n;
            }
        }

        return 255;
    }

    /**
     * Returns the first link that is neither 255 nor skip. With skip 255 it returns 255 when the
     * place has no links.
     */
    public static final int getNextMapPlace(int place, int skip) {
        for (int n = 0; n < 4; n++) {
            short link = placeLinks[n][place];

            if (link != 255 && link != skip) {
                return link;
            }
        }

        return skip;
    }

    /**
     * Takes the first free slot of ten, and the shot is dropped when all are busy. Height is
     * halved plus 1, so 20 gives 11. An enemy of type 2 during an alarm gets range entry 7 and
     * damage column 1.
     */
    public static final void fireBullet(int x, int y, int height, int dx, int dy, int target) {
        int n = 0;

        while (n < 10) {
            if (bulletStartX[n] <= 0) {
                bulletHeight[n] = (short)((height >> 1) + 1);
                bulletX[n] = (short) x;
                bulletY[n] = (short) y;
                bulletPrevX[n] = bulletX[n];
                bulletPrevY[n] = bulletY[n];
                bulletStartX[n] = (short) x;
                bulletStartY[n] = (short) y;
                bulletDx[n] = (byte) dx;
                bulletDy[n] = (byte) dy;
                bulletTarget[n] = (short) target;

                if (target == 255) {
                    bulletRange[n] = rangeTable[gunIndex];
                    bulletDamage[n] = damageTable[difficulty][gunIndex + 3];
                } else {
                    bulletRange[n] = rangeTable[enemies[target].type + 2 + phase];
                    bulletDamage[n] = damageTable[difficulty][enemies[target].type - 1];
                }
                return;
            }

            n++;
        }
    }

    /**
     * With player true it tests hostages only, in a 16 by 19 box. Otherwise it tests live enemies
     * in the inner box from xloc + 2 to xloc + 13 and from yloc + 2 to yloc + 16. It returns the
     * first index or 255.
     */
    public static final int findEnemyAt(int x, int y, boolean player) {
        for (int n = 0; n < activeEnemies; n++) {
            if (player) {
                if (enemies[n].type == 4 && x >= enemies[n].xloc && x <= enemies[n].xloc + 16 && y >= enemies[n].yloc && y <= enemies[n].yloc + 19) {
                    return n;
                }
            } else if (enemies[n].type != 4 && enemies[n].type != 100 && enemies[n].type != 101 && x >= enemies[n].xloc + 2 && x <= enemies[n].xloc + 13 && y >= enemies[n].yloc + 2 && y <= enemies[n].yloc + 16) {
                return n;
            }
        }

        return 255;
    }

    /**
     * Clears each link of the place and, in each neighbour, the first slot that points back at it.
     */
    public static final void unlinkPlace(int place) {
        for (int n = 0; n < 4; n++) {
            short link = placeLinks[n][place];

            if (link != 255) {
                for (int m = 0; m < 4; m++) {
                    if (placeLinks[m][link] == place) {
                        placeLinks[m][link] = 255;
                        break;
                    }
                }

                placeLinks[n][place] = 255;
            }
        }
    }

    public static final void resetState() {
        MapIndex = 0;
        objTypeCount = 0;
        placeCount = 0;
        areaCount = 0;
        activeEnemies = 0;
        doorCount = 0;
        timerBombCount = 0;
        Runtime.getRuntime().gc();
    }

    /**
     * ReadMission must run before DrawMap, because DrawMap reads the place, object and area
     * tables. Exceptions are swallowed.
     */
    public static final void init() {
        try {
            MapIndex = 0;
            ReadMission();
            R6Kernel.DrawLoadProgress(60);

            infoTimer = 0;
            frameCounter = 0;
            aimDist = 1000;
            wipeSize = 0;
            MapPlace = 255;
            tickCount = 0;
            nextShotFrame = 0;
            aimedEnemy = 255;
            activeBomb = 255;

            DrawMap();
            R6Kernel.DrawLoadProgress(80);

            shotCount[0] = 30;
            shotCount[1] = 48;
            shotCount[2] = 20;
            R6Kernel.DrawShotCount(shotCount[gunIndex]);

            Man.MoveCount = 0;
            // init reads Man.extraLife, which update sets after the first win of mission 3.
            Man.lifeCount = Man.extraLife ? (byte)125 : (byte)100;
            Man.facing = 2;
            Man.blinkTimer = 0;
            R6Kernel.DrawLifeCount(Man.lifeCount);

            Dead = false;

            if (infoIndices[3] != 255) {
                BuildInfo(infoIndices[3], false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * infoTimer counts down once per update. Lines are handed to R6Kernel.BuildInfoBar as bars 1
     * and 2, and a one-line text zeroes bar 2's width.
     */
    public static final void BuildInfo(short index, boolean dynamic) {
        infoTimer = 22;

        if (dynamic) {
            if (index < 0 || index > 7) {
                return;
            }

            // Dynamic messages sit in infoTexts 6 to 13. Index 0 is the arming countdown, 1 the
            // timer bomb tally, 5 the hostage tally and 6 the remaining enemies; the other indexes
            // are shown unchanged.
            short slot = index;
            slot += 6;

            switch (slot) {
                /* arming countdown */ case 6:

                    // Subtraction binds tighter than the shift, so holdTicks 0 gives 4 and stores
                    // codes 4 and 8. Digits are written as digit + 4, and values are assumed to
                    // stay below 100.
                    int value = 32 - holdTicks >> 3;

                    infoTexts[slot][19] = (byte)((value / 10) + 4);

                    infoTexts[slot][20] = (byte)(value % 10 + 4);
                    break;

                /* timer bomb count info */ case 7:

                    value = R6Assistant.totalTimerBombs - timerBombsLeft;
                    infoTexts[slot][15] = (byte)((value / 10) + 4);
                    infoTexts[slot][16] = (byte)(value % 10 + 4);

                    infoTexts[slot][18] = (byte)((R6Assistant.totalTimerBombs / 10) + 4);
                    infoTexts[slot][19] = (byte)(R6Assistant.totalTimerBombs % 10 + 4);
                    break;

                /* hostage count info */ case 11:

                    value = R6Assistant.totalHostages - hostagesLeft;
                    infoTexts[slot][16] = (byte)((value / 10) + 4);
                    infoTexts[slot][17] = (byte)(value % 10 + 4);

                    infoTexts[slot][19] = (byte)((R6Assistant.totalHostages / 10) + 4);
                    infoTexts[slot][20] = (byte)(R6Assistant.totalHostages % 10 + 4);
                    break;

                /* remaining enemy count info */ case 12:

                    infoTexts[slot][11] = (byte)((R6Assistant.enemiesLeft / 10) + 4);
                    infoTexts[slot][12] = (byte)(R6Assistant.enemiesLeft % 10 + 4);
                    break;
            }

            int pos = 1;

            for (int n = 0; n < infoTexts[slot][0] && n < 2; n++) {
                byte len = infoTexts[slot][pos++];
                R6Kernel.BuildInfoBar(infoTexts[slot], pos, len, false, n + 1);
                pos += len;
            }

            if (infoTexts[slot][0] <= 1) {
                R6Kernel.barWidth[2] = 0;
            }
        } else {
            // infoData lines start at byte 2 because byte 1 holds the message kind.
            int pos = 2;

            for (int n = 0; n < infoData[index][0] && n < 2; n++) {
                byte len = infoData[index][pos++];
                R6Kernel.BuildInfoBar(infoData[index], pos, len, false, n + 1);
                pos += len;
            }

            if (infoData[index][0] <= 1) {
                R6Kernel.barWidth[2] = 0;
            }
        }
    }

    public static final int findDoorIndex(int place) {
        for (int n = 0; n < doorCount; n++) {
            if (doorPlace[n] == place) {
                return n;
            }
        }

        return 255;
    }

    /**
     * Acts only on closed doors and switches doorObj to the open object. On the loaded map it
     * clears collision using the open size and shows the place message; infoShown keeps the bomb
     * tally from replacing it. Off-map doors are marked 5 and pick up the change in DrawMap.
     */
    public static final void OpenDoor(int door) {
        if (door != 255 && doorState[door] == 0) {
            doorObj[door] += 6;

            if (MapIndex == doorMap[door]) {
                doorState[door] = 1;
                Man.ClearDoorData(
                    DoorX[door],
                    DoorY[door],
                    ObjWidth[doorObj[door]],
                    ObjHeight[doorObj[door]]);

                if (placeInfo[doorPlace[door]] >= 0) {
                    infoShown = true;
                    BuildInfo(placeInfo[doorPlace[door]], false);
                }
            } else {
                doorState[door] = 5;
            }
        }
    }

    /**
     * Returns the best score under 169; for a distance place that means within 13 pixels. For
     * example, an offset of (5, 11) scores 146 and matches, while (5, 12) scores 169 and does not.
     * A bomb scores 100, and ties keep the earlier place.
     */
    public static final int CheckPlace(int x, int y) {
        int best = 255;
        int bestDist = 5000;

        for (int n = 0; n < placeCount; n++) {
            if (MapIndex == placeMap[n]) {
                int dist = 5000;

                // Non-bomb places use the squared distance. A timer bomb on this map (placeBomb not
                // 255) scores 100 when its spot lies strictly between x-5 and x+10 and between y-7
                // and y+21.
                if (notBomb[n]) {
                    dist = (LocX[n] - x) * (LocX[n] - x) + (LocY[n] - y) * (LocY[n] - y);
                } else if (placeBomb[n] != 255 && x + 10 > LocX[n] && x - 5 < LocX[n] && y + 21 > LocY[n] && y - 7 < LocY[n]) {
                    dist = 100;
                }

                if (dist < bestDist) {
                    bestDist = dist;
                    best = n;
                }
            }
        }

        if (bestDist < 169) {
            return best;
        } else {
            return 255;
        }
    }

    /**
     * Near a non-bomb place this opens every door linked from it. holdTicks is reset whenever any
     * place matches.
     */
    public static final void Action() {
        short place = (short)CheckPlace(Man.manx, Man.many);

        if (place != 255) {

            if (notBomb[place]) {
                for (int n = 0; n < 4; n++) {
                    short link = placeLinks[n][place];

                    if (link != 255) {
                        for (int m = 0; m < doorCount; m++) {
                            if (doorPlace[m] == link) {
                                OpenDoor(m);
                                break;
                            }
                        }
                    }
                }
            }

            holdTicks = 0;
        }
    }

    public static final short countLinks(short place) {
        int count = 0;

        for (int n = 0; n < 4; n++) {
            if (placeLinks[n][place] != 255) {
                count++;
            }
        }

        return (short) count;
    }

    /**
     * Per-frame order: player movement, then either the map switch or enemies, bullets and alarm,
     * then the end check, timers and bomb disarming.
     */
    public static final void update() {
        if (MapPlace == 255) {
            Man.MoveMan();
        }

        // While MapPlace is set, movement, enemies and bullets pause. The new map loads once
        // R6Kernel.EnableSwitchMap turns true, and the switch ends when wipeSize is 0.
        if (MapPlace != 255) {
            if (R6Kernel.EnableSwitchMap) {
                MapIndex = placeMap[MapPlace];
                // Writes the map number and total as digit + 4, units digit only. For example,
                // MapIndex 2 shows code 7.
                R6Assistant.infoTexts[1][7] = (byte)((MapIndex + 1) % 10 + 4);
                R6Assistant.infoTexts[1][12] = (byte)(mapTotal % 10 + 4);

                R6Kernel.BuildInfoBar(infoTexts[1], 2, infoTexts[1][1], false, 0);
                // The bar is centred around x 51 at two pixels per character.
                R6Kernel.Exg.drawImage(R6Kernel.InfoBarImg[0].getImage(), 51 - (infoTexts[1][1] << 1), 30, Graphics.TOP | Graphics.LEFT);
                R6Kernel.ExScreenImg.blitToScreen(0, 0);

                Man.manx = LocX[MapPlace];
                Man.many = LocY[MapPlace];

                R6Kernel.CalcShowArea();
                DrawMap();

                wipeStep = -5;
                wipeMode = 2;
                R6Kernel.EnableSwitchMap = false;
            } else if (wipeSize == 0) {
                MapPlace = 255;
            }
        } else {
            // aimDist and aimedEnemy are reset before the enemy updates, which run after this.
            aimDist = sightTable[difficulty][gunIndex];
            cooldown = 3;

            short prevHit = aimedEnemy;
            aimedEnemy = 255;

            for (int n = 0; n < activeEnemies; n++) {
                enemies[n].update();
            }

            // aimedEnemy is cleared before the enemy pass. When its value changes, flag aimBlink moves
            // from the previous enemy to the new one.
            if (aimedEnemy != prevHit) {
                if (prevHit != 255) {
                    enemies[prevHit].aimBlink = 0;
                }

                if (aimedEnemy != 255) {
                    enemies[aimedEnemy].aimBlink = 1;
                }
            }

            for (int n = 0; n < 10; n++) {
                if (bulletStartX[n] > 0) {
                    bulletPrevX[n] = bulletX[n];
                    bulletPrevY[n] = bulletY[n];
                    bulletX[n] += bulletDx[n];
                    bulletY[n] += bulletDy[n];

                    // The probe is the midpoint of the step. With dx 6 and a previous x of 10, the
                    // new x is 16 and the probe is 13.
                    short probeX = (short)(bulletPrevX[n] + (bulletDx[n] >> 1));
                    short probeY = (short)(bulletPrevY[n] + (bulletDy[n] >> 1));

                    // The bullet goes on only if both the probe and the previous point fail
                    // Man.isBlocked, either at the top or at the top plus bulletHeight. Otherwise the
                    // else branch frees the slot.
                    if ((!Man.isBlocked(probeX, probeY) && !Man.isBlocked(bulletPrevX[n], bulletPrevY[n])) || (!Man.isBlocked(probeX, probeY + bulletHeight[n]) && !Man.isBlocked(bulletPrevX[n], bulletPrevY[n] + bulletHeight[n]))) {
                        short hit;

                        // Player shots test the probe, the new point and the previous point in
                        // turn, so a fast bullet cannot step past an enemy box.
                        if (bulletTarget[n] == 255) {
                            hit = (short)findEnemyAt(probeX, probeY, false);

                            if (hit == 255) {
                                hit = (short)findEnemyAt(bulletX[n], bulletY[n], false);

                                if (hit == 255) {
                                    hit = (short)findEnemyAt(bulletPrevX[n], bulletPrevY[n], false);
                                }
                            }

                            if (hit != 255) {
                                hitCount++;
                            }
                        } else {
                            // A player hit needs Man.blinkTimer to be 0. Setting it to 10 below lets
                            // further hits pass for as long as it stays nonzero.
                            if (probeX > Man.manx && probeX < Man.manx + 16 && probeY > Man.many && probeY < Man.many + 19 && Man.blinkTimer == 0) {
                                Man.blinkTimer = 10;
                                Man.lifeCount -= bulletDamage[n];
                                bulletStartX[n] = 0;

                                if (VibratorOn) {
                                    Vibrator.triggerVibrator(250);
                                }

                                if (SoundOn) {
                                    sound[10].play();
                                }

                                if (Man.lifeCount <= 0) {
                                    Dead = true;
                                    Man.lifeCount = 0;
                                    deathReason = 2;
                                } else {
                                    R6Kernel.DrawLifeCount(Man.lifeCount);
                                }
                            }

                            // Enemy bullets can also strike type 4 entries. These start with
                            // health at 1, so any damage ends the game below with deathReason 1.
                            hit = (short)findEnemyAt(probeX, probeY, true);
                        }

                        if (hit != 255) {
                            enemies[hit].health -= bulletDamage[n];

                            if (enemies[hit].health <= 0) {
                                if (enemies[hit].type == 4) {
                                    unlinkPlace(enemies[hit].prevPlace);
                                    Dead = true;
                                    deathReason = 1;
                                } else {
                                    enemiesLeft--;
                                    enemiesOnMap--;

                                    // The remaining-enemy message appears only when 1 to 5 enemies
                                    // are left.
                                    if (enemiesLeft > 0 && enemiesLeft <= 5) {
                                        BuildInfo((short)6, true);
                                    }

                                    if (chasedEnemy == hit) {
                                        chasedEnemy = -1;
                                    }
                                }

                                enemies[hit].type = 100;
                                enemies[hit].counter = 0;
                                enemies[hit].aimBlink = 0;
                                // Writing 100 into placeType and the death spot into LocX and LocY
                                // keeps the body in place when DrawMap rebuilds this map later.
                                placeType[enemies[hit].place] = 100;
                                LocX[enemies[hit].place] = enemies[hit].xloc;
                                LocY[enemies[hit].place] = enemies[hit].yloc;

                                if (SoundOn) {
                                    sound[9].play();
                                }

                                if (enemiesLeft <= 0) {
                                    goalsLeft &= 13;
                                }

                                if (enemiesOnMap <= 0) {
                                    goalMask &= 13;
                                }

                                if (MapIndex == mapTotal - 1 && goalMask == 0 && goalsLeft != 0) {
                                    BuildInfo((short)7, true);
                                } else if (enemiesLeft == 0 && infoIndices[2] != 255) {
                                    BuildInfo(infoIndices[2], false);
                                }
                            } else {
                                // A surviving enemy switches to TARGETTING.
                                enemies[hit].state = Enemy.TARGETTING;
                            }

                            bulletStartX[n] = 0;
                        }
                    } else {
                        bulletStartX[n] = 0;
                    }

                    // bulletStartX holds the start x, so dx is the distance travelled along x. The
                    // test compares the squared distance with bulletRange, so rangeTable holds
                    // squared values: dx 6 and dy 8 give 100.
                    short dx = (short)(bulletX[n] - bulletStartX[n]);
                    short dy = (short)(bulletY[n] - bulletStartY[n]);

                    if (dx * dx + dy * dy > bulletRange[n]) {
                        bulletStartX[n] = 0;
                    }
                }
            }

            // A chase reaching zero starts the alarm for 40 updates, and an alarm reaching zero
            // clears both. Either also clears at once when no live enemies remain on the map.
            if (alarmOn || chasedEnemy != -1) {
                if (alarmTimer <= 0) {
                    if (alarmOn) {
                        initpara();
                    } else {
                        startAlarm();
                    }
                } else {
                    alarmTimer--;

                    if (enemiesOnMap == 0) {
                        initpara();
                    }
                }
            }
        }

        frameCounter++;

        // Runs on every frame while the goals are done or the player is dead. Wins on missions 0
        // to 2 unlock the next mission. The first win of mission 3 unlocks elite and extra life,
        // and a later win there on difficulty 2 unlocks the third gun.
        if (goalsLeft == 0 || Dead) {
            R6Kernel.gaming = false;
            R6Kernel.mainState = 10;
            wipeStep = 2;
            wipeSize = 2;
            wipeMode = 3;

            if (!Dead && missionNumber <= 2) {
                Man.missionEnabled[missionNumber + 1] = true;
            }

            // This is the elapsed time in seconds since R6Kernel.missionStartTime, which is taken as
            // milliseconds.
            R6Kernel.missionSeconds = (System.currentTimeMillis() - R6Kernel.missionStartTime) / 1000;

            if (!Dead && missionNumber == 3) {
                if (!Man.eliteUnlocked) {
                    R6Kernel.pendingImg34 = true;
                    Man.eliteUnlocked = true;
                    R6Kernel.pendingImg36 = true;
                    // Setting Man.extraLife makes init start lives at 125 instead of 100.
                    Man.extraLife = true;
                } else if (!Man.thirdGun && difficulty == 2) {
                    R6Kernel.pendingImg35 = true;
                    Man.thirdGun = true;
                }
            }

            if (SoundOn) {
                sound[5].play();
            }
        }

        tickCount++;

        if (infoTimer != 0) {
            infoTimer--;
        }

        // Holding while R6Kernel.keyHeld is KEY_NUM0 builds up holdTicks. Any other value drops the
        // pending bomb.
        if (R6Kernel.keyHeld == Canvas.KEY_NUM0) {
            infoShown = false;
            holdTicks++;

            if (activeBomb == 255) {
                short place = (short)CheckPlace(Man.manx, Man.many);

                if (place != 255) {
                    for (int n = 0; n < timerBombCount; n++) {
                        if (tmrBomb[n].place == place) {
                            activeBomb = (short) n;
                            holdTicks = 0;

                            if (SoundOn) {
                                sound[1].play();
                            }
                            break;
                        }
                    }
                }
            }

            if (activeBomb != 255) {
                // The bomb is disarmed on the 33rd update of holding after it was found. Before
                // that the countdown message refreshes whenever 32 - holdTicks is a multiple of 8,
                // showing 4, 3, 2, 1 and 0.
                if (holdTicks > 32) {
                    // Only doors whose single remaining link is this bomb's place are opened.
                    for (int n = 0; n < 4; n++) {
                        short link = placeLinks[n][tmrBomb[activeBomb].place];

                        if (link != 255) {
                            for (int m = 0; m < doorCount; m++) {
                                if (doorPlace[m] == link && countLinks(link) == 1) {
                                    OpenDoor(m);
                                    break;
                                }
                            }
                        }
                    }

                    if (tmrBomb[activeBomb].leftTime != 65535) {
                        mapSwitchReady = true;
                    }

                    unlinkPlace(tmrBomb[activeBomb].place);
                    // Setting 101 makes DrawMap skip the place on later loads, and setting place
                    // to 255 below stops this bomb from matching again.
                    placeType[tmrBomb[activeBomb].place] = 101;
                    timerBombsLeft--;
                    timerBombsOnMap--;

                    if (SoundOn) {
                        sound[2].play();
                    }

                    if (timerBombsLeft <= 0) {
                        goalsLeft &= 11;
                    }

                    if (timerBombsOnMap <= 0) {
                        goalMask &= 11;
                    }

                    if (MapIndex == mapTotal - 1 && goalMask == 0 && goalsLeft != 0) {
                        BuildInfo((short)7, true);
                    } else if (timerBombsLeft == 0 && infoIndices[0] != 255) {
                        BuildInfo(infoIndices[0], false);
                    } else {
                        short place = tmrBomb[activeBomb].place;

                        if (placeInfo[place] >= 0) {
                            BuildInfo(placeInfo[place], false);
                        } else if (!infoShown) {
                            // The tally is skipped when an opened door has just shown its own
                            // message.
                            BuildInfo((short)1, true);
                        }
                    }

                    tmrBomb[activeBomb].place = 255;
                    activeBomb = 255;
                } else if ((32 - holdTicks & 7) == 0) {
                    BuildInfo((short)0, true);
                }
            }
        } else {
            // Releasing the key drops the bomb, so disarming starts over from holdTicks 0 the next
            // time it is found.
            activeBomb = 255;
        }
    }
}
