import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's data in plain words and numbers. The build runs this file to write what ReadRes and
 * ReadMission read: a/res/r.bin and the mission files a/res/1, 2 and 3, in the order the two
 * read them. Every picture is a placeholder: a one-pixel outline around each frame.
 */
class MakeRes {
    /**
     * Glyph code n draws the n-th character here; the digits sit at n + 4 and the blank at 50.
     */
    static final String GLYPHS = ".,!?0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:-/%'()*+= <>";

    /**
     * The 3x5 font, one glyph a line in code order: '#' is ink.
     */
    static final String FONT = """
            . ... ... ... ... .#.
            , ... ... ... .#. #..
            ! .#. .#. .#. ... .#.
            ? ##. ..# .#. ... .#.
            0 ### #.# #.# #.# ###
            1 .#. ##. .#. .#. ###
            2 ##. ..# .#. #.. ###
            3 ##. ..# .#. ..# ##.
            4 #.# #.# ### ..# ..#
            5 ### #.. ##. ..# ##.
            6 .## #.. ### #.# ###
            7 ### ..# .#. .#. .#.
            8 ### #.# ### #.# ###
            9 ### #.# ### ..# ##.
            A .#. #.# ### #.# #.#
            B ##. #.# ##. #.# ##.
            C .## #.. #.. #.. .##
            D ##. #.# #.# #.# ##.
            E ### #.. ##. #.. ###
            F ### #.. ##. #.. #..
            G .## #.. #.# #.# .##
            H #.# #.# ### #.# #.#
            I ### .#. .#. .#. ###
            J ..# ..# ..# #.# .#.
            K #.# #.# ##. #.# #.#
            L #.. #.. #.. #.. ###
            M #.# ### ### #.# #.#
            N ##. #.# #.# #.# #.#
            O .#. #.# #.# #.# .#.
            P ##. #.# ##. #.. #..
            Q .#. #.# #.# ##. .##
            R ##. #.# ##. #.# #.#
            S .## #.. .#. ..# ##.
            T ### .#. .#. .#. .#.
            U #.# #.# #.# #.# ###
            V #.# #.# #.# #.# .#.
            W #.# #.# ### ### #.#
            X #.# #.# .#. #.# #.#
            Y #.# #.# .#. .#. .#.
            Z ### ..# .#. #.. ###
            : ... .#. ... .#. ...
            - ... ... ### ... ...
            / ..# ..# .#. #.. #..
            % #.# ..# .#. #.. #.#
            ' .#. .#. ... ... ...
            ( ..# .#. .#. .#. ..#
            ) #.. .#. .#. .#. #..
            * ... #.# .#. #.# ...
            + ... .#. ### .#. ...
            = ... ### ... ### ...
              ... ... ... ... ...
            < ..# .#. #.. .#. ..#
            > #.. .#. ..# .#. #..
            """;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(new File(dir, "r.bin"), resources());
        write(new File(dir, "1"), mission1());
        write(new File(dir, "2"), mission2());
        write(new File(dir, "3"), mission3());
    }

    static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // ---- texts -------------------------------------------------------------------------------

    /**
     * Glyph codes for plain words; '#' stands for a digit the game writes in (stored as 0).
     */
    static byte[] glyphs(String text) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = Character.toUpperCase(text.charAt(i));
            int code = c == '#' ? 4 : GLYPHS.indexOf(c);
            if (code < 0)
                throw new IllegalArgumentException("no glyph for '" + c + "' in " + text);
            codes[i] = (byte) code;
        }
        return codes;
    }

    /**
     * [lines] then [len][glyphs] a line.
     */
    static byte[] lines(String... lines) {
        Bytes b = new Bytes().u8(lines.length);
        for (String line : lines)
            b.u8(line.length()).add(glyphs(line));
        return b.bytes();
    }

    /**
     * A text record whose '#' digit places must be the given byte offsets.
     */
    static byte[] text(String[] lines, int... digits) {
        byte[] record = lines(lines);
        List<Integer> found = new ArrayList<>();
        int pos = 1;
        for (String line : lines) {
            pos++;
            for (int i = 0; i < line.length(); i++, pos++)
                if (line.charAt(i) == '#')
                    found.add(pos);
        }
        List<Integer> wanted = new ArrayList<>();
        for (int d : digits)
            wanted.add(d);
        if (!found.equals(wanted))
            throw new IllegalStateException(String.join("|", lines) + ": digits at " + found + ", wanted " + wanted);
        return record;
    }

    static byte[] text(String line, int... digits) {
        return text(new String[]{line}, digits);
    }

    static byte[][] texts() {
        return new byte[][]{
                /* 0 */ text("LOADING..."),
                /* 1 */ text("AREA # OF #", 7, 12),
                /* 2 */ text("MISSION FAILED"),
                /* 3 */ text("THE BOMB WENT OFF"),
                /* 4 */ text("A HOSTAGE WAS KILLED"),
                /* 5 */ text("YOU WERE SHOT"),
                /* 6 */ text("DEFUSING BOMB... ##", 19, 20),
                /* 7 */ text("BOMB DEFUSED ##/##", 15, 16, 18, 19),
                /* 8 */ text(new String[]{"A GUARD HAS STARTED", "THE BOMB TIMER!"}),
                /* 9 */ text(""),
                /* 10 */ text(new String[]{"A GUARD", "HAS SEEN YOU!"}),
                /* 11 */ text("HOSTAGES SAFE ##/##", 16, 17, 19, 20),
                /* 12 */ text("ENEMIES: ## LEFT", 11, 12),
                /* 13 */ text(new String[]{"GOALS REMAIN", "IN OTHER AREAS"}),
                /* 14 */ text("SELECT MISSION"),
                /* 15 */ text("TIME TAKEN     ####S", 17, 18, 19, 20),
                /* 16 */ text("ACCURACY       ###%", 17, 18, 19),
                /* 17 */ text("ENEMIES       ##/##", 16, 17, 19, 20),
                /* 18 */ text("BOMBS         ##/##", 16, 17, 19, 20),
                /* 19 */ text("HOSTAGES      ##/##", 16, 17, 19, 20),
                /* 20 */ text("LOCKED"),
                /* 21 */ text(new String[]{"A NEW GUN:", "PRESS * IN PLAY"}),
                /* 22 */ text(new String[]{"ELITE SKILL", "IS OPEN TO YOU"}),
                /* 23 */ text(new String[]{"YOU NOW START", "WITH 125 LIFE"}),
                /* 24 */ text(new String[]{"MISSION", "COMPLETED"}),
                /* 25 */ text(new String[]{"NO NEW MISSION", "COMPLETED"}),
                /* 26 */ text(new String[]{"ALL THREE MISSIONS", "COMPLETED!"}),
        };
    }

    // ---- info pages: help 0, about 1, objectives 2 + 2k, debrief 3 + 2k -----------------------

    /**
     * [lines] then [len | 0x80 to centre][glyphs] a line; a line starting with '^' is centred.
     */
    static byte[] page(String... lines) {
        Bytes b = new Bytes().u8(lines.length);
        for (String line : lines) {
            boolean centred = line.startsWith("^");
            String words = centred ? line.substring(1) : line;
            b.u8(words.length() | (centred ? 0x80 : 0)).add(glyphs(words));
        }
        return b.bytes();
    }

    static byte[][][] sequences() {
        return new byte[][][]{
                /* 0 help */ {
                page("^HOW TO PLAY", "2 4 6 8  MOVE", "1 3 7 9  MOVE ACROSS", "5        FIRE"),
                page("^THE 0 KEY", "HOLD IT BY A BOMB", "TO DEFUSE IT, PRESS", "IT BY A SWITCH."),
                page("^MORE KEYS", "*   CHANGE GUN", "SOFT KEY  MENU", "2 AND 8   TURN PAGES")},
                /* 1 about */ {
                page("^ABOUT", "A TACTICAL GAME FOR", "A SMALL PHONE.", "    2026"),
                page("^THANKS", "FOR PLAYING.")},
                /* 2 mission 0, never offered */ {
                page("^TRAINING"), page("^TRAINING", "NOTHING TO DO.")},
                /* 3 */ {page("^DEBRIEF")},
                /* 4 mission 1 */ {
                page("^MISSION 1", "A HOSTAGE IS HELD IN", "THE EAST ROOM, BEHIND", "A LOCKED DOOR."),
                page("^ORDERS", "PRESS 0 AT THE SWITCH", "TO OPEN THE DOOR, THEN", "DOWN THE GUARD."),
                page("^OBJECTIVES", "FREE THE HOSTAGE", "DOWN THE GUARD")},
                /* 5 */ {
                page("^DEBRIEF", "THE HOSTAGE IS SAFE", "AND THE GUARD IS DOWN.", "WELL DONE.")},
                /* 6 mission 2 */ {
                page("^MISSION 2", "TWO BOMBS ARE SET IN", "THE STATION. ONE GUARD", "CAN START A TIMER."),
                page("^ORDERS", "HOLD 0 AT EACH BOMB.", "THE EAST WING LIES", "THROUGH THE EAST EXIT."),
                page("^OBJECTIVES", "DEFUSE TWO BOMBS", "DOWN ALL GUARDS")},
                /* 7 */ {
                page("^DEBRIEF", "THE STATION IS SAFE.", "GOOD WORK.")},
                /* 8 mission 3 */ {
                page("^MISSION 3", "A GUARD WATCHES OVER", "A HOSTAGE. IF HE SEES", "YOU, HE SHOOTS HER."),
                page("^ORDERS", "COME FROM BEHIND,", "DOWN THE GUARD, FREE", "HER AND TAKE THE KEY."),
                page("^OBJECTIVES", "FREE THE HOSTAGE", "DOWN THE GUARD", "TAKE THE KEY")},
                /* 9 */ {
                page("^DEBRIEF", "THE HARBOUR IS OURS.", "ALL MISSIONS DONE.")},
        };
    }

    static byte[] sequenceBytes() {
        byte[][][] seqs = sequences();
        int header = 1;
        for (byte[][] seq : seqs)
            header += 1 + 2 * seq.length;
        Bytes index = new Bytes().u8(seqs.length), pages = new Bytes();
        for (byte[][] seq : seqs) {
            index.u8(seq.length);
            for (byte[] p : seq) {
                index.u16(header + pages.size());
                pages.add(p);
            }
        }
        return index.add(pages.bytes()).bytes();
    }

    // ---- sounds: beats a minute, then [MIDI note, length (n for 1/n)] pairs -------------------

    static final int[][] SOUNDS = {
            /* 0 title */ {140, 60, 8, 64, 8, 67, 8, 72, 4},
            /* 1 defusing starts */ {160, 72, 16, 76, 16},
            /* 2 bomb done */ {160, 76, 16, 79, 16, 84, 8},
            /* 3 failed */ {100, 67, 8, 63, 8, 60, 4},
            /* 4 area switch */ {160, 60, 16, 67, 16},
            /* 5 mission over */ {140, 72, 8, 72, 8},
            /* 6 hostage reached */ {160, 72, 16, 79, 8},
            /* 7 won */ {140, 60, 8, 64, 8, 67, 8, 72, 8, 76, 4},
            /* 8 shot */ {200, 84, 32},
            /* 9 enemy down */ {140, 55, 16, 48, 8},
            /* 10 man hit */ {160, 40, 16},
            /* 11 */ {160, 60, 16},
            /* 12 alarm */ {160, 80, 8, 70, 8, 80, 8, 70, 8},
    };

    // ---- pictures ----------------------------------------------------------------------------

    /**
     * A w x h bitmap (1 bit black) with a one-pixel outline around each cw x ch cell.
     */
    static byte[] outline(int w, int h, int cw, int ch) {
        byte[] bits = new byte[w * h / 8];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x % cw == 0 || x % cw == cw - 1 || y % ch == 0 || y % ch == ch - 1)
                    bits[(y * w + x) >> 3] |= (byte) (0x80 >> ((y * w + x) & 7));
        return bits;
    }

    static final int TRANSPARENT = 0x80;

    /**
     * [flags][w][h][size], little-endian, then the bitmap.
     */
    static byte[] picture(int flags, int w, int h, int cw, int ch) {
        byte[] bits = outline(w, h, cw, ch);
        return new Bytes().u8(flags).le16(w).le16(h).le16(bits.length).add(bits).bytes();
    }

    static byte[] sprite(int w, int h, int columns, int rows) {
        return picture(TRANSPARENT, w * columns, h * rows, w, h);
    }

    static byte[] plain(int w, int h) {
        return picture(0, w, h, w, h);
    }

    /**
     * Door frames by inset: R6Assistant.doorSize.
     */
    static final int[][] DOOR_SIZE = {{24, 24}, {16, 24}, {24, 32}, {16, 24}, {24, 32}, {16, 24}};

    static byte[] resources() {
        Bytes b = new Bytes();
        for (byte[] t : texts())
            b.u8(t.length).add(t).u8(0);

        // muzzleX then muzzleY, by shooter (0 the man, 1..3 enemy type): muzzle x and y by facing
        int[] muzzleX = {8, 13, 15, 13, 8, 2, 0, 2}, muzzleY = {2, 4, 8, 12, 14, 12, 8, 4};
        for (int shooter = 0; shooter < 4; shooter++)
            b.u8s(muzzleX).u8s(muzzleY);

        // by difficulty: damageTable (enemy bullet by type 1..3, man's by gun 0..2), then
        // waitTable (frames between the man's shots by gun, frames an enemy waits by type)
        b.u8s(6, 8, 10, 25, 15, 50).u8s(3, 1, 5, 14, 16, 12);
        b.u8s(9, 12, 15, 25, 15, 50).u8s(3, 1, 5, 10, 12, 9);
        b.u8s(12, 16, 20, 20, 12, 40).u8s(3, 1, 5, 7, 8, 6);

        // sightTable by difficulty, squared pixels: aim range by gun, sight by type, sight in alarm
        b.u16s(3600, 2500, 6400, 1600, 1600, 1600, 2500, 2500, 2500);
        b.u16s(3600, 2500, 6400, 2025, 2025, 2025, 3025, 3025, 3025);
        b.u16s(3600, 2500, 6400, 2500, 2500, 2500, 3600, 3600, 3600);
        // rangeTable, squared pixels: bullet reach by gun, by enemy type, by type in alarm
        b.u16s(4900, 3600, 8100, 3600, 3600, 3600, 4900, 4900, 4900);

        b.add(new byte[7]).add(outline(104, 31, 104, 31));
        b.add(new byte[7]);
        String[] font = FONT.split("\n");
        for (int n = 0; n < 53; n++) {
            String line = font[n];
            if (line.charAt(0) != GLYPHS.charAt(n))
                throw new IllegalStateException("font line " + n + " is not '" + GLYPHS.charAt(n) + "'");
            String[] rows = line.substring(2).split(" ");
            for (String row : rows) {
                int bits = 0xF0;
                for (int x = 0; x < 3; x++)
                    if (row.charAt(x) == '#')
                        bits &= ~(0x80 >> x);
                b.u8(bits);
            }
        }
        b.add(new byte[7]).add(outline(104, 64, 104, 64));

        b.add(sprite(16, 19, 4, 8));   // 0 the man
        b.add(sprite(16, 16, 1, 8));   // 1 type-3 enemy
        b.add(sprite(16, 17, 5, 8));   // 2 type-1 enemy
        b.add(sprite(16, 17, 1, 8));   // 3 type-2 enemy
        b.add(sprite(8, 9, 1, 1));     // 4 hostage
        b.add(sprite(16, 13, 1, 3));   // 5 fallen enemy
        b.add(sprite(16, 12, 1, 2));   // 6 timer bomb
        b.add(sprite(8, 10, 1, 1));    // 7..9 gun icons
        b.add(sprite(8, 14, 1, 1));
        b.add(sprite(8, 18, 1, 1));
        b.add(plain(8, 64));           // 10 side panel
        b.add(sprite(16, 8, 1, 1));    // 11 title-screen blink
        for (int[] door : DOOR_SIZE)   // 12..17 doors, 3 frames each
            b.add(sprite(door[0], door[1], 1, 3));
        b.add(plain(40, 11));          // 18 alarm
        b.add(plain(40, 40));          // 19 reward: elite skill
        b.add(plain(88, 32));          // 20 reward: third gun
        b.add(plain(40, 40));          // 21 reward: 125 life
        b.add(plain(72, 7));           // 22..24 mission titles
        b.add(plain(40, 7));
        b.add(plain(56, 7));
        for (int won = 0; won < 4; won++)  // mission 1..3 won, failed
            b.add(plain(104, 64));
        b.add(plain(104, 49));         // intro slides
        b.add(plain(104, 28));

        byte[] seq = sequenceBytes();
        b.u16(seq.length).add(seq);

        b.u8(SOUNDS.length);
        for (int[] s : SOUNDS) {
            b.u16((s.length - 1) / 2).u16(s[0]);
            for (int i = 1; i < s.length; i++)
                b.u8(s[i]);
        }

        for (String name : new String[]{"TRAINING", "THE OLD HOUSE", "POWER STATION", "HARBOUR"})
            b.u8(name.length()).add(glyphs(name));
        return b.bytes();
    }

    // ---- missions ----------------------------------------------------------------------------

    static final int SOLID = 1, NO_PICTURE = 8;
    static final int HOSTAGES = 8, BOMBS = 4, ENEMIES = 2, KEY = 1;
    /**
     * Object types: w, h, flags. The last 12 are the doors, closed by inset then open.
     */
    static final int[][] TYPES = {
            {32, 8, SOLID}, {8, 32, SOLID}, {16, 16, SOLID}, {8, 8, SOLID},
            {24, 24, SOLID | NO_PICTURE}, {16, 24, SOLID | NO_PICTURE}, {24, 32, SOLID | NO_PICTURE},
            {16, 24, SOLID | NO_PICTURE}, {24, 32, SOLID | NO_PICTURE}, {16, 24, SOLID | NO_PICTURE},
            {24, 24, NO_PICTURE}, {16, 24, NO_PICTURE}, {24, 32, NO_PICTURE},
            {16, 24, NO_PICTURE}, {24, 32, NO_PICTURE}, {16, 24, NO_PICTURE}};
    static final int WALL_ACROSS = 0, WALL_DOWN = 1, CRATE = 2;
    /**
     * Place types.
     */
    static final int WAYPOINT = 0, WALKER = 1, GUARD = 2, GUARD_B = 3, HOSTAGE = 4, START = 5, KEY_PLACE = 6,
            AREA_LINK = 7, SWITCH = 8, TIMER_BOMB = 9, DOOR = 10;
    /**
     * Where each sub-map lies in the world: R6Assistant.MapOff.
     */
    static final int[][] MAP_OFF = {{0, 0}, {192, 0}};
    static final int NONE = 255;
    static final int SWITCHES_AREA = 1;

    static class Mission {
        final int maps, goals;
        final Bytes areas = new Bytes(), objects = new Bytes();
        final List<int[]> places = new ArrayList<>();
        final List<byte[]> infos = new ArrayList<>();
        int areaCount, objectCount;

        Mission(int maps, int goals) {
            this.maps = maps;
            this.goals = goals;
        }

        void area(int map, int x, int y, int w, int h, int flags) {
            areas.u8((MAP_OFF[map][0] + x) / 4).u8((MAP_OFF[map][1] + y) / 4).u8(w / 4).u8(h / 4).u8(flags);
            areaCount++;
        }

        void object(int map, int type, int x, int y) {
            objects.u8(type).u8((MAP_OFF[map][0] + x) / 4).u8((MAP_OFF[map][1] + y) / 4);
            objectCount++;
        }

        /**
         * A place; pause in ticks (multiples of 8), info an index of info() or -1. Returns its index.
         */
        int place(int map, int x, int y, int type, int value, int pause, int info) {
            places.add(new int[]{(MAP_OFF[map][0] + x) / 4, (MAP_OFF[map][1] + y) / 4, NONE, NONE, NONE, NONE,
                    pause / 8 | (info + 1) << 4, type, value});
            return places.size() - 1;
        }

        int place(int map, int x, int y, int type) {
            return place(map, x, y, type, 0, 0, -1);
        }

        /**
         * Links two places both ways, each in its first free slot.
         */
        void link(int a, int b) {
            linkTo(a, b);
            linkTo(b, a);
        }

        void linkTo(int from, int to) {
            int[] p = places.get(from);
            int slot = 2;
            while (p[slot] != NONE)
                slot++;
            p[slot] = to;
        }

        /**
         * Kind 1 all bombs done, 2 all hostages, 3 all enemies, 4 at the start, 0 a place's text.
         */
        int info(int kind, String... lines) {
            byte[] text = lines(lines);
            infos.add(new Bytes().u8(text.length + 1).u8(text[0]).u8(kind).add(java.util.Arrays.copyOfRange(text, 1, text.length)).bytes());
            return infos.size() - 1;
        }

        byte[] bytes() {
            Bytes b = new Bytes().u8(maps).u8(goals).u16(TYPES.length);
            for (int[] t : TYPES)
                b.u8(t[0] / 4 << 4 | t[1] / 4).u8(t[2]);
            b.u8(areaCount).add(areas.bytes());
            b.u8(places.size());
            for (int[] p : places)
                b.u8s(p);
            b.u16(objectCount).add(objects.bytes());
            Bytes table = new Bytes(), bitmaps = new Bytes();
            int drawn = 0;
            for (int[] t : TYPES)
                if ((t[2] & NO_PICTURE) == 0)
                    drawn++;
            for (int[] t : TYPES)
                if ((t[2] & NO_PICTURE) == 0) {
                    table.u16(2 * drawn + bitmaps.size() - 1);
                    bitmaps.add(outline(t[0], t[1], t[0], t[1]));
                }
            b.u16(table.size() + bitmaps.size() + 2).add(table.bytes()).add(bitmaps.bytes());
            b.u8(infos.size());
            for (byte[] info : infos)
                b.add(info);
            return b.bytes();
        }
    }

    /**
     * One room behind a locked door: a switch opens it, a guard and a hostage wait inside.
     */
    static byte[] mission1() {
        Mission m = new Mission(1, HOSTAGES | ENEMIES);
        m.info(4, "OPEN THE DOOR AND", "FREE THE HOSTAGE");
        int doorText = m.info(0, "THE DOOR IS OPEN");
        m.info(2, "THE HOSTAGE IS SAFE");
        for (int y : new int[]{0, 16, 72, 96})
            m.object(0, WALL_DOWN, 64, y);
        m.object(0, CRATE, 24, 16);
        m.place(0, 12, 88, START);
        int door = m.place(0, 60, 48, DOOR + 1, 0, 0, doorText);
        m.link(m.place(0, 40, 52, SWITCH), door);
        m.place(0, 104, 20, GUARD_B, 5, 0, -1);
        m.place(0, 108, 100, HOSTAGE);
        return m.bytes();
    }

    /**
     * Two wings joined both ways: a walker on a loop and a bomb in the west, a guard who starts
     * the other bomb in the east.
     */
    static byte[] mission2() {
        Mission m = new Mission(2, BOMBS | ENEMIES);
        m.info(4, "DEFUSE THE TWO BOMBS", "AND DOWN THE GUARDS");
        m.info(1, "BOTH BOMBS ARE SAFE");
        m.area(0, 0, 0, 128, 128, 0);
        m.area(0, 112, 40, 16, 24, SWITCHES_AREA);
        m.area(1, 0, 40, 8, 24, SWITCHES_AREA);
        m.object(0, WALL_ACROSS, 0, 72);
        m.object(0, CRATE, 60, 48);
        m.object(1, WALL_DOWN, 100, 40);
        m.place(0, 8, 44, START);
        int walker = m.place(0, 40, 12, WALKER, 4, 16, -1);
        int a = m.place(0, 84, 12, WAYPOINT, 0, 8, -1);
        int b = m.place(0, 84, 100, WAYPOINT, 0, 24, -1);
        int c = m.place(0, 40, 100, WAYPOINT, 0, 8, -1);
        m.link(walker, a);
        m.link(a, b);
        m.link(b, c);
        m.link(c, walker);
        m.place(0, 16, 96, TIMER_BOMB);
        m.link(m.place(0, 100, 40, AREA_LINK), m.place(1, 12, 40, AREA_LINK));
        m.link(m.place(1, 60, 16, GUARD, 4, 0, -1), m.place(1, 60, 96, TIMER_BOMB));
        return m.bytes();
    }

    /**
     * A guard watches over a hostage and shoots her if he sees the man; the key lies in a corner.
     */
    static byte[] mission3() {
        Mission m = new Mission(1, HOSTAGES | ENEMIES | KEY);
        m.info(4, "FREE THE HOSTAGE", "AND TAKE THE KEY");
        m.info(3, "THE GUARD IS DOWN");
        int keyText = m.info(0, "YOU HAVE THE KEY");
        m.area(0, 100, 100, 16, 16, SWITCHES_AREA);
        m.object(0, CRATE, 28, 60);
        m.object(0, WALL_ACROSS, 72, 56);
        m.place(0, 8, 100, START);
        m.link(m.place(0, 56, 20, GUARD, 2, 0, -1), m.place(0, 100, 20, HOSTAGE));
        m.place(0, 100, 100, KEY_PLACE, 0, 0, keyText);
        return m.bytes();
    }

    /**
     * A growing byte array; 16-bit values big-endian unless named le16.
     */
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int v) {
            if (v < -128 || v > 255)
                throw new IllegalArgumentException("byte " + v);
            out.write(v);
            return this;
        }

        Bytes u8s(int... vs) {
            for (int v : vs)
                u8(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v >> 8 & 0xFF).u8(v & 0xFF);
        }

        Bytes u16s(int... vs) {
            for (int v : vs)
                u16(v);
            return this;
        }

        Bytes le16(int v) {
            return u8(v & 0xFF).u8(v >> 8 & 0xFF);
        }

        Bytes add(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
