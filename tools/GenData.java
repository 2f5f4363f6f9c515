/*
 * Builds every binary resource the game loads from tables and small shape helpers, writing each to
 * a file in the folder named by the first argument. main writes the text and the packed sprite and
 * sound file first, then fills two insertion-ordered maps: levels gets one lev_ entry per level
 * plus a shared ent_00, and models gets the hero meshes, the other meshes and the cutscene
 * scripts, in that order. Each hero also gets its own frame catalog. Number tables become 16-bit
 * words through shorts, and each map becomes one catalog file in the order its entries were put.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's data files from the readable tables below: the text file, the packed sprite
 * and sound file /i, the level catalog, the model and script catalog and the heroes' frame
 * catalogs. The art is a plain placeholder. Run by the build: java tools/GenData.java OUTDIR
 */
public class GenData {

    /**
     * Level numbers, not indices: position i picks the hero, the string block at LINES + i * 6 and
     * the script portrait, while the number names the lev_ and cut entries, zero-padded below 10,
     * and picks the case in objects.
     */
    static final int[] LEVELS = {2, 3, 4, 5, 6, 7, 10};
    // Hero (player kind) of each level, the same order as LEVELS.
    static final int[] HEROES = {0, 1, 2, 3, 0, 1, 3};
    static final String[] HERO_NAMES = {"F", "H", "I", "T"};
    /**
     * Seven levels times six texts fill strings 80 to 121, and the won and lost scripts take 122
     * to 125, all below SIGNS.
     */
    static final int LINES = 80;     // strings 80.. hold the cutscene lines, two a script
    static final int SIGNS = 130;    // strings 130.. hold the sign texts
    static final int ROBOTS = 134;   // the kill-goal label

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(new File(out, "en_utf.txt"), strings());
        write(new File(out, "i"), packed());
        Map<String, byte[]> levels = new LinkedHashMap<>();
        Map<String, byte[]> models = new LinkedHashMap<>();
        levels(levels);
        // Each hero's mesh goes into models under its one-letter name, and its frame catalog with
        // the single keyframe into its own file such as XmenF.cat.
        for (int h = 0; h < 4; h++) {
            models.put(HERO_NAMES[h], shorts(hero(h)));
            Map<String, byte[]> frames = new LinkedHashMap<>();
            // One keyframe of the one bone: the unit matrix (1024, 0) and the root at 0, 0.
            frames.put(HERO_NAMES[h] + "_00", shorts(new int[] {1, 1, 1024, 0, 0, 0}));
            write(new File(out, "Xmen" + HERO_NAMES[h] + ".cat"), catalog(frames));
        }
        // meshes and scripts add to the same models map after the heroes, so Xmen.cat, written
        // last, holds heroes, meshes and scripts in that order.
        meshes(models);
        scripts(models);
        write(new File(out, "XmenLvl.cat"), catalog(levels));
        write(new File(out, "Xmen.cat"), catalog(models));
    }

    // ---- Text ----------------------------------------------------------------------------

    static byte[] strings() throws IOException {
        // 287 slots, 0 to 286; slots never set stay null and become empty strings below, so each
        // text keeps its index.
        String[] s = new String[287];
        s[0] = "SELECT";
        s[2] = "NEW GAME";
        s[3] = "OPTIONS";
        s[5] = "HELP";
        s[6] = "CREDITS";
        s[7] = "CONTINUE";
        s[8] = "BACK";
        s[9] = "EXIT";
        s[10] = "SOUND";
        s[13] = "QUIT";
        s[15] = "ON";
        s[16] = "OFF";
        s[18] = "GAME OVER";
        s[20] = "MENU";
        s[21] = "ARE YOU SURE?";
        s[22] = "NO";
        s[23] = "YES";
        s[24] = "HOW TO PLAY";
        s[25] = "CONTROLS";
        s[27] = "PLAY";
        s[28] = "CONTINUE GAME";
        s[30] = "CHEATS ON";
        s[31] = "VIBRATION";
        s[32] = "OFF";
        s[33] = "ON";
        s[34] = "STRONG";
        s[35] = "HIGH SCORE";
        s[36] = "HIGH SCORE";
        s[37] = "SCORE";
        s[38] = "LIVES";
        s[39] = "RESET GAME";
        s[44] = "POWER";
        s[54] = "Try the level again.";
        s[55] = "Level complete! Here is your bonus.";
        s[56] = "You lose a quarter.";
        s[57] = "You win a quarter!";
        s[58] = "Four quarters: your score times four!";
        s[59] = "You lose a life.";
        s[60] = "Four quarters: an extra life!";
        s[63] = "On to the next level!";
        s[66] = "The harbour: find the exit.";
        s[67] = "The rooftops: beat the clock.";
        s[68] = "The plant: stop two robots.";
        s[69] = "The bridge: mind the gap.";
        s[70] = "The tunnels: watch out.";
        s[71] = "The tower: hurry up!";
        s[74] = "The core: stop three robots.";
        s[135] = "Thanks for playing!";
        s[136] = "See you soon.";
        s[137] = "Goodbye.";
        s[138] = "TIME";
        s[141] = "LEVEL COMPLETE";
        s[142] = "TIME UP";
        s[144] = "PLEASE WAIT";
        String[] controls = {"Left, right: walk", "Up: jump or fly up", "Down: fly down",
            "Select or 5: fire", "Left soft key: power", "  when the bar is full", "Right soft key: menu",
            "Select: next page", "  in the stories"};
        // The nine control texts fill strings 145 to 153.
        System.arraycopy(controls, 0, s, 145, controls.length);
        String[] help = {"Robots have taken", "over the city.", "", "Lead your hero", "through each level",
            "and reach the exit.", "", "Some levels have", "a clock: reach the", "exit before the",
            "time runs out.", "", "Others ask you to", "stop a number of", "robots: the count", "is at the left.",
            "", "Shots aim at the", "marked robot.", "Up to three shots", "fly at once.", "", "A sleeping robot",
            "wakes when shot.", "Some robots come", "back after a while.", "", "The red robots", "shoot back.",
            "", "The right bar is", "your energy. Robots", "and their shots", "lower it. At zero,", "or after a fall,",
            "you start over at", "the level start.", "", "The left bar is", "your power. When it", "is full, press the",
            "left soft key:", "no harm comes to", "you until it runs", "out. Then it fills", "up again.", "",
            "Green crosses fill", "your energy, yellow", "stars your power.", "", "Touch a sign to", "read it, then",
            "press select.", "", "The arrow at the", "right points to the", "exit while it is", "out of sight.", "",
            "Each level you win", "gives you its points", "and a quarter. Four", "quarters double your", "score twice and",
            "give a life.", "", "Run out of lives", "and the game ends.", "", "Good luck!", "", ""};
        // The 73 help texts fill strings 161 to 233, below the reset texts at 258.
        System.arraycopy(help, 0, s, 161, help.length);
        s[258] = "The game is reset.";
        s[259] = "All progress is gone.";
        s[260] = "PAUSED";
        s[261] = "PRESS ANY KEY";
        s[262] = "A new game";
        s[263] = "erases the";
        s[264] = "saved game.";
        s[265] = "Go on?";
        String[] ending = {"The city is safe.", "", "The last robot", "has stopped, and", "the core is quiet.",
            "", "The heroes meet", "on the tower roof", "and watch the", "lights come back", "on, street by",
            "street.", "", "Well done!", "", "Thanks for", "playing.", ""};
        // The 18 ending texts fill strings 266 to 283.
        System.arraycopy(ending, 0, s, 266, ending.length);
        s[286] = "POWER ON";
        // Each level owns six strings as three pairs, intro, success and failure, which scripts
        // reads with k * 2; level 4, at index 2, uses 92 to 97.
        for (int i = 0; i < LEVELS.length; i++) {
            int l = LEVELS[i];
            s[LINES + i * 6] = "Level " + l + ". The robots are close.";
            s[LINES + i * 6 + 1] = "Stay sharp and find the way out!";
            s[LINES + i * 6 + 2] = "Level " + l + " is clear.";
            s[LINES + i * 6 + 3] = "That went well. On we go!";
            s[LINES + i * 6 + 4] = "The robots held level " + l + ".";
            s[LINES + i * 6 + 5] = "We will be back.";
        }
        s[LINES + 42] = "The last robot is down.";
        s[LINES + 43] = "The city is ours again!";
        s[LINES + 44] = "The robots have won.";
        s[LINES + 45] = "No hero is left to stop them.";
        s[SIGNS] = "Jump onto the blocks with up.";
        s[SIGNS + 1] = "Shoot the sleeping robot to wake it.";
        s[SIGNS + 2] = "Mind the gap in the bridge.";
        s[ROBOTS] = "ROBOTS";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String text : s) {
            // writeUTF puts a two-byte length before each string's modified UTF-8 bytes, so the
            // strings can be walked in order; a string over 65535 encoded bytes would throw.
            data.writeUTF(text == null ? "" : text);
        }
        return bytes.toByteArray();
    }

    // ---- /i: blank sprites and empty sounds -------------------------------------------------

    /**
     * Two header bytes (entries, palette size 0), then each entry's absolute offset as two bytes,
     * low first. Sprites are 8 by 8 with no pixel data (type 0), so they draw blank; sounds 11-19
     * are a zero length.
     */
    static byte[] packed() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each offset is taken before its entry is written and counts the 2 header bytes and 44
        // offset bytes: entry 0 starts at 46, a sprite takes 3 bytes and a sound 2, so entry 11
        // starts at 79, entry 20 at 97, and the file ends at 103 bytes.
        int entries = 22;
        int[] offsets = new int[entries];
        for (int i = 0; i < entries; i++) {
            offsets[i] = 2 + entries * 2 + body.size();
            if (i >= 11 && i <= 19) {
                body.write(0);
                body.write(0);
            } else {
                body.write(8);
                body.write(8);
                body.write(0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries);
        out.write(0);
        for (int offset : offsets) {
            // write keeps only the low eight bits of its argument, so these give the offset's low
            // and high bytes; the entry count above is likewise a single byte.
            out.write(offset & 255);
            out.write(offset >> 8);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    // ---- Models and meshes --------------------------------------------------------------------

    /**
     * One part record as ModelRenderer reads it: frame slot, parent (255 none), extra-point
     * distance, joint circle, fill colour, extra circle, its colour, vertex count, offset from the
     * parent, the vertices, then the polygons as colour, count and vertex indices. Coordinates are
     * given in world units and stored times 128, the scale the renderers draw them at.
     */
    static int[] part(int[][] polygons, int[] colors) {
        List<Integer> out = new ArrayList<>();
        // Polygons share no corners: every polygon's points become new vertices, so polygon p uses
        // consecutive indices after all earlier polygons' points; the hero's five polygons give 4,
        // 4, 4, 4 and 8 points, 24 vertices, with the head at 16 to 23.
        int vertices = 0;
        for (int[] polygon : polygons) {
            vertices += polygon.length / 2;
        }
        int[] head = {1, 0, 255, 0, 0, 0, 0, 0, vertices, 0, 0};
        for (int v : head) {
            out.add(v);
        }
        for (int[] polygon : polygons) {
            for (int v : polygon) {
                // Scaled values must fit 16 bits once shorts writes them: 255 * 128 = 32640 fits a
                // signed word while 256 * 128 = 32768 does not; the hero's highest point, 188,
                // gives 24064.
                out.add(v * 128);
            }
        }
        out.add(polygons.length);
        int first = 0;
        for (int p = 0; p < polygons.length; p++) {
            out.add(colors[p]);
            out.add(polygons[p].length / 2);
            for (int k = 0; k < polygons[p].length / 2; k++) {
                out.add(first + k);
            }
            first += polygons[p].length / 2;
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    static int rgb(int r, int g, int b) {
        // Packs 5 bits per channel into 15 bits: rgb(240, 110, 20) is 30 << 10 | 13 << 5 | 2 =
        // 31138, and white is 32767, so every colour fits a positive short.
        return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
    }

    static int[] octagon(int cx, int cy, int r) {
        // 7/10 is close to one over root two, so the diagonal points lie near the circle; with
        // integer division r = 18 gives d = 12.
        int d = r * 7 / 10;
        return new int[] {cx + r, cy, cx + d, cy + d, cx, cy + r, cx - d, cy + d, cx - r, cy, cx - d, cy - d,
            cx, cy - r, cx + d, cy - d};
    }

    /** A hero facing right: two legs, body, arm and head, in the hero's colours. */
    static int[] hero(int h) {
        int[] suit = {rgb(40, 90, 220), rgb(240, 110, 20), rgb(150, 200, 255), rgb(200, 120, 50)};
        // The flying hero's flame is magenta, which ModelRenderer swaps for its pulsing colour.
        int[] trim = {rgb(255, 255, 255), rgb(255, 0, 255), rgb(255, 255, 255), rgb(120, 70, 30)};
        int w = h == 3 ? 26 : 18;
        // From the feet at y 0 up: legs to 80, body to 150, an arm reaching right to x 38, and the
        // head centred at 170.
        int[][] polygons = {
            {-w + 4, 0, -4, 0, -4, 80, -w + 4, 80},
            {4, 0, w - 4, 0, w - 4, 80, 4, 80},
            {-w, 80, w, 80, w + 2, 150, -w - 2, 150},
            {8, 125, 38, 125, 38, 135, 8, 140},
            octagon(0, 170, 18),
        };
        return part(polygons, new int[] {suit[h], suit[h], trim[h], suit[h], rgb(240, 200, 160)});
    }

    static void meshes(Map<String, byte[]> models) throws IOException {
        int[] robot = {rgb(150, 150, 160), rgb(90, 100, 120), rgb(210, 40, 40)};
        for (int b = 0; b < 3; b++) {
            int[][] polygons = {{-24, -20, 24, -20, 28, 10, 16, 26, -16, 26, -28, 10}, {-22, 4, -6, 4, -6, 14, -22, 14}};
            models.put("bot" + (b + 1), shorts(part(polygons, new int[] {robot[b], rgb(255, 230, 0)})));
        }
        // The exit: a door with a star, drawn at a fixed size of about 24 pixels.
        int[][] exit = {{-40, -48, 40, -48, 40, 48, -40, 48}, {0, 30, 10, 0, 0, -30, -10, 0}};
        models.put("marvellogo", shorts(part(exit, new int[] {rgb(40, 200, 90), rgb(255, 255, 255)})));
        int[][] cross = {{-5, -15, 5, -15, 5, 15, -5, 15}, {-15, -5, 15, -5, 15, 5, -15, 5}};
        models.put("health", shorts(part(cross, new int[] {rgb(40, 230, 40), rgb(40, 230, 40)})));
        int[][] star = {{0, 16, 5, 5, 16, 0, 5, -5, 0, -16, -5, -5, -16, 0, -5, 5}};
        models.put("powermax", shorts(part(star, new int[] {rgb(255, 220, 0)})));
        int[][] sign = {{-3, -28, 3, -28, 3, 10, -3, 10}, {-20, 10, 12, 10, 22, 19, 12, 28, -20, 28}};
        models.put("arrow", shorts(part(sign, new int[] {rgb(140, 100, 60), rgb(230, 230, 230)})));
    }

    // ---- Cutscene scripts ---------------------------------------------------------------------

    /** A caption page, then the portrait beside the speech, then the end. */
    static byte[] script(int portrait, int caption, int speech) {
        // Text indices go in as two bytes, high first, so they may reach 65535; each (byte) cast
        // keeps the low eight bits, so a portrait above 255 would wrap.
        return new byte[] {0, (byte) portrait, 1, (byte) (caption >> 8), (byte) caption, 4,
            0, (byte) portrait, 2, (byte) (speech >> 8), (byte) speech, 5};
    }

    static void scripts(Map<String, byte[]> models) {
        String[] suffixes = {"i", "s", "f"};
        for (int i = 0; i < LEVELS.length; i++) {
            for (int k = 0; k < 3; k++) {
                // Names are cut, the level padded to two digits, then i, s or f; k also picks the
                // string pair, so level 3 (i = 1) with k = 2 gives cut03f with strings 90 and 91.
                String name = "cut" + (LEVELS[i] < 10 ? "0" : "") + LEVELS[i] + suffixes[k];
                models.put(name, script(i, LINES + i * 6 + k * 2, LINES + i * 6 + k * 2 + 1));
            }
        }
        // The won and lost scripts use portraits 7 and 6; 6 is also the portrait index of level
        // 10, the seventh level.
        models.put("cutwon", script(7, LINES + 42, LINES + 43));
        models.put("cutlost", script(6, LINES + 44, LINES + 45));
    }

    // ---- Levels -------------------------------------------------------------------------------

    /**
     * Boxes (left, bottom, right, top) and objects (kind, x, y, two parameters) of each level, in
     * the order of LEVELS. Each starts from a floor between two walls and two blocks; kind 0 is the
     * spawn, 1 the zoom, 2 the exit parameter, 3-5 the background colour.
     */
    static int[][][] boxes() {
        // Shared by every level: walls at both ends, two blocks 140 high and a platform from 250
        // to 280; each level adds either the whole floor or the two floor pieces that leave a gap
        // from 1000 to 1200.
        int[][] base = {{-300, 0, -250, 600}, {2250, 0, 2300, 600}, {600, 0, 700, 140}, {1300, 0, 1400, 140},
            {900, 250, 1150, 280}};
        int[][] floor = {{-300, -100, 2300, 0}};
        // Level 5 has a gap in its floor.
        int[][] bridge = {{-300, -100, 1000, 0}, {1200, -100, 2300, 0}};
        int[][][] levels = new int[LEVELS.length][][];
        for (int i = 0; i < LEVELS.length; i++) {
            // So level 5 has 7 boxes and the others 6.
            levels[i] = concat(base, LEVELS[i] == 5 ? bridge : floor);
        }
        return levels;
    }

    static int[][] objects(int level, int hero) {
        // Every level gets the spawn, with the hero as its first parameter, the zoom, exit,
        // background and kind 30 objects; the kind 5 value 64 + level * 8 gives 80 for level 2 and
        // 144 for level 10.
        int[][] common = {{0, 0, 40, hero, 0}, {1, 0, 0, 100, 1}, {2, 0, 0, level, 0}, {3, 0, 0, 16, 0},
            {4, 0, 0, 24, 0}, {5, 0, 0, 64 + level * 8, 0}, {30, 2100, 60, 0, 0}};
        int[][] own;
        switch (level) {
            case 2: own = new int[][] {{55, 300, 40, SIGNS, 0}, {10, 1000, 100, 1, 0}, {25, 1500, 30, 0, 0}}; break;
            case 3: own = new int[][] {{40, 0, 0, 60, 0}, {11, 1000, 100, 2, 1}, {25, 1020, 320, 1, 0}}; break;
            case 4: own = new int[][] {{41, 0, 0, 2, ROBOTS}, {10, 900, 100, 1, 0}, {10, 1200, 100, 1, 0},
                {32, 1800, 100, 1, 0}, {55, 300, 40, SIGNS + 1, 0}}; break;
            case 5: own = new int[][] {{12, 1000, 100, 2, 0}, {55, 300, 40, SIGNS + 2, 0}, {25, 1600, 30, 1, 0}}; break;
            case 6: own = new int[][] {{12, 1000, 100, 2, 0}, {32, 1800, 100, 2, 0}, {25, 1500, 30, 0, 0}}; break;
            case 7: own = new int[][] {{40, 0, 0, 90, 0}, {10, 900, 100, 1, 1}, {12, 1200, 100, 2, 0}}; break;
            // Among LEVELS only level 10 reaches the default case.
            default: own = new int[][] {{41, 0, 0, 3, ROBOTS}, {12, 900, 100, 2, 1}, {11, 1200, 100, 2, 1},
                {32, 1800, 100, 1, 0}, {25, 1500, 30, 0, 0}}; break;
        }
        return concat(common, own);
    }

    static void levels(Map<String, byte[]> levels) throws IOException {
        int[][][] boxes = boxes();
        // ent_00: one shape list per rectangle size, a filled rectangle with its top left corner
        // at the entity's position; boxes are drawn in pieces of at most 120 units, so no piece
        // is dropped while part of it is on screen.
        List<Integer> ent = new ArrayList<>();
        // shapes and ent live outside the level loop, so a rectangle size used by several levels
        // is stored once, and ent_00, written after the loop, serves every level.
        Map<String, Integer> shapes = new LinkedHashMap<>();
        for (int i = 0; i < LEVELS.length; i++) {
            List<Integer> records = new ArrayList<>();
            for (int[] b : boxes[i]) {
                // Each box is cut from its left and top edges into pieces at most 120 wide and
                // high, the last column and row clipped: the floor from -300 to 2300 gives 21
                // pieces 120 wide and one 80 wide at x 2220, each 100 high, and a wall 50 wide and
                // 600 high gives five 50 by 120 pieces.
                for (int x = b[0]; x < b[2]; x += 120) {
                    for (int y = b[3]; y > b[1]; y -= 120) {
                        int w = Math.min(120, b[2] - x);
                        int h = Math.min(120, y - b[1]);
                        Integer at = shapes.get(w + "x" + h);
                        if (at == null) {
                            at = ent.size();
                            shapes.put(w + "x" + h, at);
                            int[] shape = {1, 0, -h, w, 0, 1, 0, 0, rgb(110, 120, 150), w, h};
                            for (int v : shape) {
                                ent.add(v);
                            }
                        }
                        records.add(at * 4);
                        records.add(x);
                        records.add(y);
                    }
                }
            }
            int[][] objects = objects(LEVELS[i], HEROES[i]);
            // The header holds the piece count, 0, the object count, the box count and 20; the
            // pieces follow as shape, x and y, then the objects as five values each and the boxes
            // as four.
            List<Integer> lev = new ArrayList<>(List.of(records.size() / 3, 0, objects.length, boxes[i].length, 20));
            lev.addAll(records);
            for (int[] o : objects) {
                for (int v : o) {
                    lev.add(v);
                }
            }
            for (int[] b : boxes[i]) {
                for (int v : b) {
                    lev.add(v);
                }
            }
            levels.put("lev_" + (LEVELS[i] < 10 ? "0" : "") + LEVELS[i], shorts(lev.stream().mapToInt(v -> v).toArray()));
        }
        levels.put("ent_00", shorts(ent.stream().mapToInt(v -> v).toArray()));
    }

    // ---- Files --------------------------------------------------------------------------------

    static int[][] concat(int[][] a, int[][] b) {
        // Only the row references are copied, so the result shares its inner arrays with a and b.
        int[][] all = new int[a.length + b.length][];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] shorts(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int v : values) {
            // writeShort writes the low 16 bits, high byte first, so a value outside the 16-bit
            // range is cut without an error.
            data.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Two ignored ints, then each entry as the hash of "/name.bin", the byte length and the bytes.
     */
    static byte[] catalog(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The second header int is the entry count; names are not stored, only the String hash of
        // /name.bin, followed by the big-endian length and the bytes, in the map's order.
        data.writeInt(0);
        data.writeInt(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            data.writeInt(("/" + entry.getKey() + ".bin").hashCode());
            data.writeInt(entry.getValue().length);
            data.write(entry.getValue());
        }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails; an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
