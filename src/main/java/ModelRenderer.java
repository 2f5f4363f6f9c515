/*
 * Loads skeletal models and keyframe animations from packed resource files, poses the bones for
 * the current time in fixed point (1024 = 1.0), and draws them as polygons and circles through
 * Nokia DirectGraphics; it also runs a shared pool of 96 particles. The usual order is
 * setResourcePath, loadModel (which builds the bone slot, draw-order and extra-point tables),
 * loadFrames, setFrame, then advanceTime and render once per game frame. render draws the back
 * particle rows, poses the model with drawFrame, computeBonePosition and drawBone, seeds sparks
 * from the vertices just produced, then draws the front particle rows. The animation frames,
 * vertex and polygon buffers, particle pool and sprite cache are static, so every instance shares
 * them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ModelRenderer {

    static FantasticFour game;

    /**
     * Static draw target used by updateParticles; each render call replaces it with the graphics
     * passed in.
     */
    static Graphics graphics;
    /**
     * Index into vertexX/vertexY of each bone's first transformed vertex, written by drawBone and
     * read when a polygon refers to another bone's vertices; sized for 22 bones.
     */
    private static int[] boneVertexStart = new int[22];
    /**
     * Number of transformed vertices written so far by the current drawFrame or drawMesh;
     * spawnSparks picks its vertices from below this count.
     */
    private static int vertexCount;
    /**
     * Screen-pixel vertex positions shared by every model; drawMesh restarts at index 0 and
     * overwrites what drawFrame left here.
     */
    private static int[] vertexX = new int[2048];
    private static int[] vertexY = new int[2048];
    /**
     * Scratch point lists for one polygon at a time, so a polygon may have at most 256 points.
     */
    private static int[] polyX = new int[256];
    private static int[] polyY = new int[256];
    /**
     * Animation slots filled by loadFrames, 17 entries, with null for slots the catalog lacks.
     * Each holds keyframes, bones, then keyframes × bones value pairs, then one root-offset pair
     * per keyframe.
     */
    private static short[][] frames;
    private static int frameCount;
    /**
     * Four ints per bone (22 × 4) holding the bone's scaled 2×2 matrix for the current keyframe,
     * indexed by bone number.
     */
    private static int[] boneMatrix = new int[88];
    /**
     * Name of the pack resource that openStream scans; it must be set before any loadShorts or
     * loadBytes call.
     */
    protected static String resourcePath;
    /**
     * Static flag, so the particle pool is cleared only on the first initParticles call and
     * survives later constructors.
     */
    static boolean initialized = false;
    // 96 particles, 8 ints each: type, x, y, vx, vy, color index, size, life
    static int[] particles = new int[768];
    /**
     * Counts spawns; its low four bits choose which of the two slot cursors the next spawn takes.
     */
    private static int spawnTick;
    private static int recycleIndex;
    private static int spawnIndex;
    /**
     * Raised on every spawn and lowered whenever updateParticles retires a slot.
     */
    private static int activeParticles;
    long mask;
    GameState state;
    /**
     * Drawing bits: 1 fills, 2 draws a solid darkened outline, 4 draws a dotted overlay-colored
     * outline, and 8 makes render spawn sparks. Joint and extra-point circles get an outline when
     * bit 2 or 4 is set.
     */
    int renderFlags;
    /**
     * Model layout: entry b is the offset of bone b's record, and entry 0 doubles as the bone
     * count, so bone 0's record starts right after the offset table. A record holds matrix slot,
     * parent (255 = none), extra distance, joint size, fill color, extra size, line color, vertex
     * count and a parent offset pair, then the vertices and polygons.
     */
    short[] modelData;
    /**
     * Shared sprite cache; cachedIndex tells which blendTable entry it holds, and -1 means nothing
     * is loaded.
     */
    private static short[] sprite;
    private int offsetX;
    /**
     * When nonzero, replaces every fill, line and polygon color drawn by drawBone.
     */
    int colorOverride;
    /**
     * Fixed-point x,y of each bone relative to the screen origin (1024 per pixel), followed by one
     * pair per extra point in extraBones order.
     */
    private int[] screenPositions;
    short[] frame;
    int frameIndex;
    /**
     * Playback position; each keyframe lasts GameCanvas.mediumDelay units, so the whole clip lasts
     * frame[0] × mediumDelay.
     */
    int frameTime;
    /**
     * Playback rate in 1/1024 steps, so 1024 is normal speed and 512 is half speed.
     */
    int speed;
    boolean forward;
    boolean loop;
    /**
     * Set from the state's attrs[2] on each render; when true the pose is mirrored horizontally.
     */
    private boolean startFacingRight;
    private int boneCount;
    /**
     * Model size factor where 1024 draws at natural size.
     */
    public int scale;
    private int extraPointCount;
    /**
     * Cursor for writing extra-point slots; drawFrame resets it before drawing the bones.
     */
    private int extraIndex;
    private int[] extraBones;
    /**
     * Bone numbers sorted by depth in the hierarchy, so each parent comes before its children and
     * entry 0 is a root.
     */
    private int[] boneOrder;
    /**
     * Matrix slot that each bone takes from the frame data, read from field 0 of its record.
     */
    private int[] boneIndex;

    /**
     * Maps a setIndex argument (0 to 7) to the sprite number that drawSprite loads.
     */
    private static final byte[] blendTable = new byte[]{0, 1, 3, 5, 9, 10, 20, 21};
    static byte cachedIndex = -1;
    byte currentIndex = 0;

    /**
     * Letter used both for the catalog name "/Xmen<letter>.cat" and for the frame entry names
     * inside it.
     */
    static final String[] prefixes = {"F", "H", "I", "T"};

    /**
     * Particle palette, picked by a particle's color index field; spawnParticle chooses ranges
     * 0..7, 8..15, 16..23 and 24..31 depending on type and state.
     */
    static final int[] colors = {-43775, -22527, -31642, -24302, -46033, -46055, -59368, -59882, -16689665, -16668417,
            -13204225, -15556097, -13677313, -15119105, -15197953, -15329537, -14540254, -15658735, -15329770,
            -16250872, -14145496, -15724528, -15198184, -13619152, -985839, -2031, -61167, -3823, -1007, -1007, -2031,
            -2543, -12517536};
    /**
     * Written into the size field of every new type 0 particle.
     */
    static int particleLife = 18;
    /**
     * Added to a type 0 particle's y every update, on top of its own vertical speed.
     */
    static int gravity = 5120;
    /**
     * Added to a type 0 particle's size every update, so it shrinks by 3.
     */
    static int sizeStep = -3;
    static int particleColor = 16777215;

    /**
     * Binds the game and the level's graphics to the shared statics and sets up the particle pool
     * on first use.
     */
    public ModelRenderer(FantasticFour fantasticFour) {
        this.mask = 1879048192L;
        this.mask += 1879048192L;
        this.mask += 536870912L;
        game = fantasticFour;
        graphics = GameLevel.gfx;
        initParticles();
    }

    /**
     * Drops this model's tables and the shared sprite; resetting cachedIndex forces the next
     * drawSprite to reload, whichever instance calls it.
     */
    public final void clearData() {
        this.modelData = null;
        this.boneOrder = null;
        this.boneIndex = null;
        this.screenPositions = null;
        this.extraBones = null;
        sprite = null;
        cachedIndex = -1;
        System.gc();
    }

    /**
     * index must be 0..7, the length of blendTable; drawSprite picks up the change on its next
     * call.
     */
    final void setIndex(int index) {
        this.currentIndex = blendTable[index];
    }

    /**
     * boneCount must be set before the three build steps, and screenPositions can only be sized
     * once buildExtraPoints has counted the extra points. If the entry is missing, loadShorts
     * returns null and the read of modelData[0] throws NullPointerException.
     */
    final void loadModel(String path, String prefix, int index) {
        this.modelData = loadShorts(path);
        this.speed = 1024;
        this.boneCount = this.modelData[0];
        this.forward = true;
        this.colorOverride = 0;
        this.buildBoneIndex();
        this.buildDrawOrder();
        this.buildExtraPoints();
        this.screenPositions = new int[(this.boneCount + this.extraPointCount) * 2];
        this.scale = 1024;
    }

    /**
     * Callers pass four times the slot number, so 8 selects slot 2. An empty slot falls back to
     * slot 0, and a value past the 17 slots throws. loadFrames must have run first.
     */
    final void setFrame(int frameIndex, boolean loop) {
        this.frameIndex = frameIndex / 4;
        this.frame = frames[this.frameIndex];
        if (this.frame == null) {
            this.frame = frames[0];
            this.frameIndex = 0;
        }
        this.loop = loop;
    }

    /**
     * On the first call it moves the time to the end of the clip and switches to backward
     * playback; later calls find forward false and leave the time alone.
     */
    final void resetTime() {
        if (this.forward) {
            this.frameTime = this.frame[0] * GameCanvas.mediumDelay;
        }
        this.forward = false;
    }

    static final void setResourcePath(String resourcePath) {
        ModelRenderer.resourcePath = resourcePath;
        System.gc();
    }

    // Positions the pack stream at the entry whose path hash matches the given name
    public static final DataInputStream openStream(String name) throws IOException {
        // The hash is taken over "/" + name, the same form loadFrames hashes, because entries are
        // found by hash rather than by name.
        String path = "/" + name;
        int stringHash = path.hashCode();
        InputStream is = ModelRenderer.resourcePath.getClass().getResourceAsStream(ModelRenderer.resourcePath);
        DataInputStream dataInputStream = new DataInputStream(is);
        // Skips the two-int pack header; each entry that follows is a hash int, a byte-length int
        // and that many bytes.
        dataInputStream.readInt();
        dataInputStream.readInt();
        // On a mismatch the next int is the entry length, which is skipped. On a match the stream
        // is left at the length int, so callers read or skip it first. A name that is absent runs
        // into end of file, which throws EOFException.
        while (dataInputStream.readInt() != stringHash) {
            dataInputStream.skipBytes(dataInputStream.readInt());
        }
        return dataInputStream;
    }


    /**
     * The 4 skipped bytes are the entry length. For 3 keyframes and 10 bones the array has 2 +
     * 3×10×2 + 3×2 = 68 entries, and the loop fills everything after the two header values from
     * the stream.
     */
    public static final short[] readFrame(String name, DataInputStream dataInputStream) throws IOException {
        dataInputStream.skip(4L);
        int pos = 0;
        int keyframes = dataInputStream.readShort();
        int bones = dataInputStream.readShort();
        short[] shorts = new short[keyframes * bones * 2 + 2 + keyframes * 2];
        shorts[pos++] = (short)keyframes;
        shorts[pos++] = (short)bones;
        for (int m = 2; m < shorts.length; m++)
            shorts[pos++] = dataInputStream.readShort();
        return shorts;
    }

    /**
     * The entry's byte length is halved to get the short count. Any IOException, including a name
     * that is not in the pack, yields null.
     */
    public static final short[] loadShorts(String name) {
        short[] shorts = null;

        try {
            DataInputStream dis = openStream(name + ".bin");
            int i = dis.readInt() >> 1;
            shorts = new short[i];
            for (int j = 0; j < i; j++)
                shorts[j] = dis.readShort();
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
        return shorts;
    }

    /**
     * Same lookup as loadShorts, but keeps the length as a byte count; it returns null on any
     * IOException.
     */
    public static final byte[] loadBytes(String name) {
        byte[] bytes = null;

        try {
            DataInputStream dis = openStream(name + ".bin");
            int i = dis.readInt();
            bytes = new byte[i];
            for (int j = 0; j < i; j++)
                bytes[j] = dis.readByte();
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
        return bytes;
    }


    /**
     * Maps each bone to the frame matrix slot named in field 0 of its record.
     */
    public final void buildBoneIndex() {
        this.boneIndex = new int[this.boneCount];
        for (int bone = 0; bone < this.boneCount; bone++) {
            short off = modelData[bone];
            this.boneIndex[bone] = modelData[off + 0];
        }
    }


    /**
     * Depth is found by walking the parent chain until a 255 parent is reached. Bones are then
     * grouped by depth, lowest first, keeping index order within a depth. For example, parents
     * none, 0, 1, 0 give depths 0, 1, 2, 1 and the order 0, 1, 3, 2. computeBonePosition relies on
     * this order so that a parent's position exists before its child's.
     */
    public final void buildDrawOrder() {
        short parent;
        int[] order = new int[this.boneCount];
        for (int i = 0; i < this.boneCount; i++) {
            short off = modelData[i];
            if ((parent = modelData[off + 1]) == 255)
                parent = -1;
            order[i] = 0;
            while (parent != -1) {
                order[i]++;
                if ((parent = modelData[modelData[parent] + 1]) == 255)
                    parent = -1;
            }
        }
        int depth = 0;
        int placed = 0;
        this.boneOrder = new int[this.boneCount];
        do {
            for (int n = 0; n < this.boneCount; n++)
                if (order[n] == depth)
                    this.boneOrder[placed++] = n;
            depth++;
        } while (placed < this.boneCount);
    }

    /**
     * Two passes: the first counts bones with a nonzero extra size so the array can be sized, and
     * the second records those bone numbers in index order. That matches the order in which
     * drawBone writes the extra slots.
     */
    private void buildExtraPoints() {
        this.extraPointCount = 0;
        for (int bone = 0; bone < this.boneCount; bone++) {
            short off = modelData[bone];
            if (modelData[off + 5] != 0)
                this.extraPointCount++;
        }
        if (this.extraPointCount != 0) {
            this.extraBones = new int[this.extraPointCount];
            this.extraIndex = 0;
            for (int bone = 0; bone < this.boneCount; bone++) {
                short off = modelData[bone];
                if (modelData[off + 5] != 0)
                    this.extraBones[this.extraIndex++] = bone;
            }
        }
    }


    /**
     * The name argument is not read; the frames come from the catalog chosen by index.
     */
    public static final void loadFrames(String name, int index) {
        try {
            String path = "/Xmen" + prefixes[index] + ".cat";
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(is);
            dataInputStream.readInt();
            dataInputStream.readInt();
            frames = new short[17][];
            frameCount = 0;
            int pendingHash = 0;
            int i = 0;
            // Each slot's name is the prefix, "_" and a two-digit number, such as "F_03" or
            // "F_12". A catalog hash is read only after the previous one was used. A hash that
            // does not match the current slot is therefore kept for later slots, and those slots
            // stay null. The catalog must list its entries in ascending slot order.
            while (i < 17) {
                String frameName;
                if (i < 10)
                    frameName = prefixes[index] + "_0" + Integer.toString(i);
                else
                    frameName = prefixes[index] + "_" + Integer.toString(i);
                int hash = ("/" + frameName + ".bin").hashCode();
                if (pendingHash == 0)
                    pendingHash = dataInputStream.readInt();
                if (hash == pendingHash) {
                    frames[i] = readFrame(frameName, dataInputStream);
                    pendingHash = 0;
                } else
                    frames[i] = null;
                frameCount++;
                i++;
            }
            // Reaching end of file early throws an IOException, which is swallowed; the remaining
            // slots stay null.
            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    public static final void unloadFrames() {
        for (int j = 0; j < frameCount; j++)
            frames[j] = null;
        frames = null;
    }

    /**
     * Returns true when the clip wrapped or hit an end this step, and also when no frame is set.
     * The step is frameDelta × speed / 1024, so a delta of 50 at speed 512 moves the time by 25.
     */
    public final boolean advanceTime() {
        if (this.frame == null)
            return true;
        boolean result = false;
        int step = FantasticFour.frameDelta * this.speed >> 10;
        this.frameTime += (this.forward ? step : -step);
        short keyframes = this.frame[0];
        // Past the end a looping clip wraps, so with a clip length of 4 × mediumDelay a time 20
        // past the end becomes 20. Otherwise it holds at the last unit. If the step was longer
        // than the whole clip, the wrapped time is still out of range and the next check resets it
        // to 0.
        if (this.frameTime >= keyframes * GameCanvas.mediumDelay) {
            if (this.loop)
                this.frameTime -= (keyframes * GameCanvas.mediumDelay);
            else
                this.frameTime = (keyframes * GameCanvas.mediumDelay - 1);
            result = true;
            if (this.frameTime >= keyframes * GameCanvas.mediumDelay)
                this.frameTime = 0;
        } else if (this.frameTime < 0) {
            if (this.forward)
                this.frameTime += (keyframes * GameCanvas.mediumDelay);
            else
                this.frameTime = 0;
            result = true;
        }
        return result;
    }

    /**
     * Particle rows 0..63 are drawn before the model so they appear behind it, and rows 64..95
     * after it so they appear in front. Sparks are spawned after drawing because they sample the
     * vertices that drawFrame just wrote. Every render call advances the shared pool, whichever
     * instance makes it.
     */
    final void render(Graphics graphics) {
        ModelRenderer.graphics = graphics;
        this.startFacingRight = this.state.attrs[2] == 1;
        updateParticles(0, 64);
        drawFrame(graphics, 0, this.frameTime, this.state.posX, this.state.posY, this.startFacingRight, false);
        spawnSparks();
        updateParticles(64, 96);
    }

    private static final void setDrawColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    /**
     * Nothing is drawn without a frame or when the origin pixel lies outside the -16..144 by
     * -16..256 window. The time must not exceed the clip length; otherwise this throws.
     */
    public final void drawFrame(Graphics graphics, int index, int time, int x, int y, boolean startFacingRight, boolean dontCare) {
        if (this.frame == null)
            return;
        if (time >> 10 > this.frame[0])
            throw new ArrayIndexOutOfBoundsException("Specified frame for render_model is beyond the duration of the animation");
        int originX = GameLevel.toScreenX(x);
        int originY = GameLevel.toScreenY(y);
        int renderX = originX >> 10;
        int renderY = originY >> 10;
        if (renderX < -16 || renderX > 144)
            return;
        if (renderY < -16 || renderY > 256)
            return;
        // drawScale holds scale × zoom with 1024 = 1.0. For example, scale 1024 at zoom 512 gives
        // 512, which is half size.
        int drawScale = this.scale * GameLevel.projScale >> 10;
        // Keyframe k's matrix pairs start at 2 + 2 × boneCount × k; with 10 bones at keyframe 2
        // that is 42.
        int matrixStart = 2 * (this.boneCount * (time / GameCanvas.mediumDelay)) + 2;
        int matrixPos = 0;
        int bone = 0;
        int currentBone = 0;
        // per-bone 2x2 rotation/scale matrix for this frame
        for (int pair = matrixStart; pair < matrixStart + 2 * this.boneCount; pair += 2) {
            currentBone = this.boneIndex[bone];
            int pairOffset = matrixStart + currentBone * 2;
            this.boneMatrix[matrixPos++] = (this.frame[pairOffset + 0] * drawScale >> 10);
            this.boneMatrix[matrixPos++] = (this.frame[pairOffset + 1] * drawScale >> 10);
            this.boneMatrix[matrixPos++] = (-(this.frame[pairOffset + 1] * drawScale >> 10));
            this.boneMatrix[matrixPos++] = (this.frame[pairOffset + 0] * drawScale >> 10);
            if (startFacingRight) {
                this.boneMatrix[matrixPos - 4] = (-this.boneMatrix[matrixPos - 4]);
                this.boneMatrix[matrixPos - 2] = (-this.boneMatrix[matrixPos - 2]);
            }
            bone++;
        }
        // The root offsets follow all matrix pairs, one pair per keyframe. y is negated for screen
        // orientation and x is negated when mirrored. Both are then shifted left 3, the same shift
        // drawBone applies to raw vertex coordinates.
        int rootStart = this.frame[0] * this.frame[1] * 2 + 2;
        int rootPair = rootStart + 2 * (time / GameCanvas.mediumDelay);
        this.screenPositions[this.boneOrder[0] * 2 + 0] = (startFacingRight ? -this.frame[rootPair + 0] : this.frame[rootPair + 0]) * drawScale >> 10;
        this.screenPositions[this.boneOrder[0] * 2 + 1] = (-this.frame[rootPair + 1] * drawScale >> 10);
        this.screenPositions[this.boneOrder[0] * 2 + 0] <<= 3;
        this.screenPositions[this.boneOrder[0] * 2 + 1] <<= 3;
        // Entry 0 of boneOrder is the root placed above; every other bone is placed after its
        // parent, as boneOrder guarantees.
        for (int i = 1; i < this.boneCount; i++) {
            short parentBone = this.modelData[this.modelData[this.boneOrder[i]] + 1];
            computeBonePosition(graphics, this.boneOrder[i], parentBone, startFacingRight);
        }
        // Resetting vertexCount makes this model's vertices start at 0, so spawnSparks samples
        // only them. Bones are drawn in index order, so higher-numbered bones paint over lower
        // ones.
        vertexCount = 0;
        extraIndex = 0;
        for (int i = 0; i < this.boneCount; i++)
            drawBone(graphics, drawScale, startFacingRight, modelData, i, originX, originY);
    }

    /**
     * Adds the parent's matrix applied to the record's parent offset (fields 8 and 9) to the
     * parent's position; b and d are negated to flip y for the screen. With a = 1024 and c = 0, an
     * offset of 10 gives 10240, which is 10 pixels after the final shift by 10.
     */
    final void computeBonePosition(Graphics graphics, int bone, int parent, boolean startFacingRight) {
        int dx = this.modelData[this.modelData[bone] + 8] << 10;
        int dy = this.modelData[this.modelData[bone] + 9] << 10;
        int a = this.boneMatrix[parent * 4 + 0];
        int b = -this.boneMatrix[parent * 4 + 1];
        int c = this.boneMatrix[parent * 4 + 2];
        int d = -this.boneMatrix[parent * 4 + 3];
        this.screenPositions[bone * 2 + 0] = (dx * a >> 10) + (dy * c >> 10);
        this.screenPositions[bone * 2 + 1] = (dx * b >> 10) + (dy * d >> 10);
        this.screenPositions[bone * 2 + 0] += this.screenPositions[parent * 2 + 0];
        this.screenPositions[bone * 2 + 1] += this.screenPositions[parent * 2 + 1];
    }

    /**
     * Moves each 5-bit channel to the top of its 8-bit byte; subtracting 2^24 fills the alpha
     * byte, since no bit above 23 is set. For example 0x7FFF becomes 0xFFF8F8F8.
     */
    private static int rgb555ToArgb(short rgb555) {
        return ((0x7c00 & rgb555) << 9) + ((0x3e0 & rgb555) << 6) + ((0x1f & rgb555) << 3) - 16777216;
    }

    /**
     * Each channel keeps the rounded-up half of its value, so 255 becomes 128 and 1 stays 1; the
     * alpha byte is forced full.
     */
    private static int darken(int color) {
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = color & 0xff;
        int halfRed = red - (red >> 1);
        int halfGreen = green - (green >> 1);
        int halfBlue = blue - (blue >> 1);
        return ((halfRed < 0 ? 0 : halfRed) << 16) + ((halfGreen < 0 ? 0 : halfGreen) << 8) + (halfBlue < 0 ? 0 : halfBlue) - 16777216;
    }

    /**
     * Raw vertices are copied to the free end of the buffer and transformed in place to pixels:
     * (bone position + matrix × local) / 1024. boneVertexStart records where this bone's vertices
     * begin.
     */
    public final void drawBone(Graphics graphics, int scale, boolean skip, short[] data, int bone, int originX, int originY) {
        int localX = 0;
        int fillColor = 0;
        int lineColor = 0;
        if (scale == 0)
            return;
        int savedFlags = this.renderFlags;
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        int initialOffset = data[bone];
        int pos = initialOffset;
        short extraDistance = data[pos + 2];
        short jointSize = data[pos + 3];
        short extraSize = data[pos + 5];
        fillColor = rgb555ToArgb(data[pos + 4]);
        lineColor = rgb555ToArgb(data[pos + 6]);
        short vertices = data[pos + 7];
        pos += 10;
        // local vertices are staged at the end of the buffer, then transformed in place
        int vertexCopyIdx = vertexCount;
        for (int v = 0; v < vertices; v++) {
            vertexX[vertexCopyIdx] = data[pos++] << 3;
            vertexY[vertexCopyIdx] = data[pos++] << 3;
            ++vertexCopyIdx;
        }
        int posX = this.screenPositions[bone * 2 + 0] + originX;
        int posY = this.screenPositions[bone * 2 + 1] + originY;
        int a = this.boneMatrix[bone * 4 + 0];
        int b = -this.boneMatrix[bone * 4 + 1];
        int c = this.boneMatrix[bone * 4 + 2];
        int d = -this.boneMatrix[bone * 4 + 3];
        this.boneVertexStart[bone] = vertexCount;
        for (int v = 0; v < vertices; v++) {
            localX = this.vertexX[vertexCount];
            int localY = this.vertexY[vertexCount];
            this.vertexX[vertexCount] = posX + (localX * a >> 10) + (localY * c >> 10) >> 10;
            this.vertexY[vertexCount] = posY + (localX * b >> 10) + (localY * d >> 10) >> 10;
            ++vertexCount;
        }
        if (this.colorOverride != 0)
            fillColor = lineColor = this.colorOverride;
        if (jointSize != 0) {
            int centerX = (posX >> 10);
            int centerY = (posY >> 10);
            // The circle size scales with the draw scale, so a joint size of 12 at scale 512 gives
            // a 6-pixel circle centred on the bone.
            int diameter = jointSize * scale >> 10;
            if ((this.renderFlags & 1) != 0) {
                setDrawColor(graphics, fillColor);
                graphics.fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
            }
            if ((this.renderFlags & 6) != 0) {
                setDrawColor(graphics, darken(fillColor));
                // Stroke style 0 is solid and 1 is dotted, so bit 2 gives a solid outline and bit
                // 4 on its own gives a dotted one.
                if ((this.renderFlags & 2) != 0)
                    graphics.setStrokeStyle(0);
                else
                    graphics.setStrokeStyle(1);
                graphics.drawArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
            }
        }
        int polygons = data[pos++];
        int firstVertex = 0;
        for (int p = 0; p < polygons; p++) {
            int color = rgb555ToArgb(data[pos++]);
            if (this.colorOverride != 0) {
                color = this.colorOverride;
            } else if (GameLevel.player.kind == 1 && color == -524040) {
                if (GameLevel.player.state != 9)
                    color = GameLevel.overlayColorA;
                else
                    color = -16777216;
            }
            int points = data[pos++];
            firstVertex = this.boneVertexStart[bone];
            for (int point = 0; point < points; point++) {
                int vertex = data[pos++];
                // A packed index such as -0x0203 resolves to boneVertexStart[1] + 3. It reads
                // whatever that bone's most recent drawBone call recorded, so the referenced bone
                // should already have been drawn this frame.
                if (vertex < 0) {
                    // negative index: high byte is (bone + 1), low byte is the vertex within that bone
                    int packed = -vertex;
                    vertex = this.boneVertexStart[(packed >> 8) - 1] + (packed & 0xff);
                    this.polyX[point] = this.vertexX[vertex];
                    this.polyY[point] = this.vertexY[vertex];
                } else {
                    vertex += firstVertex;
                    this.polyX[point] = this.vertexX[vertex];
                    this.polyY[point] = this.vertexY[vertex];
                }
            }
            if ((this.renderFlags & 1) != 0)
                dg.fillPolygon(this.polyX, 0, this.polyY, 0, points, color);
            if ((this.renderFlags & 2) != 0) {
                graphics.setStrokeStyle(0);
                dg.drawPolygon(this.polyX, 0, this.polyY, 0, points, darken(color));
            }
            // Draws the outline in the level overlay color with a dotted stroke, then restores a
            // solid stroke.
            if ((this.renderFlags & 4) != 0) {
                setDrawColor(graphics, GameLevel.overlayColorA);
                drawPolyline(graphics, this.polyX, this.polyY, points, 1);
                graphics.setStrokeStyle(0);
            }
        }
        if (extraSize != 0) {
            int boneX = this.screenPositions[bone * 2 + 0];
            int boneY = this.screenPositions[bone * 2 + 1];
            // The extra point lies extraDistance units back along the bone's second matrix column.
            // It is stored relative to the model origin, after the bone slots, in the same order
            // as extraBones.
            posX = boneX + -c * extraDistance;
            posY = boneY + -d * extraDistance;
            int extraSlot = (this.boneCount + this.extraIndex) * 2;
            // The offset is stored before the screen origin is added, matching the other
            // screenPositions entries.
            this.screenPositions[extraSlot + 0] = posX;
            this.screenPositions[extraSlot + 1] = posY;
            extraIndex++;
            posX += originX;
            posY += originY;
            int centerX = (posX >> 10);
            int centerY = (posY >> 10);
            int diameter = extraSize * scale >> 10;
            if ((this.renderFlags & 1) != 0) {
                // Extra points use the record's line color, not the fill color used for joints.
                setDrawColor(graphics, lineColor);
                graphics.fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
            }
            if ((this.renderFlags & 6) != 0) {
                setDrawColor(graphics, darken(lineColor));
                if ((this.renderFlags & 2) != 0)
                    graphics.setStrokeStyle(0);
                else
                    graphics.setStrokeStyle(1);
                graphics.drawArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
            }
        }
        this.renderFlags = savedFlags;
    }

    /**
     * Draws a single mesh taken from the first record of data, with no joints or extra points.
     * visible acts as the scale, and 0 skips drawing. The mesh is rotated by angle, and skip
     * negates the terms that multiply local x. Because vertexCount restarts at 0, this overwrites
     * any model vertices in the shared buffers.
     */
    public static final void drawMesh(Graphics graphics, int visible, boolean skip, short[] data, int x, int y, int angle, int paintMode, int colorMode) {
        if (visible == 0)
            return;
        int firstVertex = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        int initialOffset = data[0];
        short vertices = data[initialOffset + 7];
        initialOffset += 10;
        vertexCount = 0;
        int vertexCopyIdx = 0;
        for (int v = 0; v < vertices; v++) {
            vertexX[vertexCopyIdx] = data[initialOffset++] << 3;
            vertexY[vertexCopyIdx] = data[initialOffset++] << 3;
            vertexCopyIdx++;
        }
        int originX = GameLevel.toScreenX(x);
        int originY = GameLevel.toScreenY(y);
        int sin = GameLevel.sinFixed(angle);
        int cos = GameLevel.cosFixed(angle);
        int meshScale = visible * GameLevel.projScale >> 10;
        int a = sin * meshScale >> 10;
        int scaledCos = cos * meshScale >> 10;
        int b = -a;
        int c = scaledCos;
        if (skip) {
            a = -a;
            scaledCos = -scaledCos;
        }
        boneVertexStart[0] = vertexCount;
        for (int v = 0; v < vertices; v++) {
            int localX = vertexX[vertexCount];
            int localY = vertexY[vertexCount];
            vertexX[vertexCount] = originX + (localX * a >> 10) + (localY * c >> 10) >> 10;
            vertexY[vertexCount] = originY + (localX * scaledCos >> 10) + (localY * b >> 10) >> 10;
            vertexCount++;
        }
        short polygons = data[initialOffset++];
        for (int p = 0; p < polygons; p++) {
            int color = rgb555ToArgb(data[initialOffset++]);
            // colorMode 1 paints every polygon one fixed color; the outline value also differs
            // between colorMode 0 and the other modes.
            if (colorMode == 1)
                color = -65536;
            int points = data[initialOffset++];
            firstVertex = boneVertexStart[0];
            for (int point = 0; point < points; point++) {
                int vertex = data[initialOffset++] + firstVertex;
                polyX[point] = vertexX[vertex];
                polyY[point] = vertexY[vertex];
            }
            if ((paintMode & 1) != 0)
                dg.fillPolygon(polyX, 0, polyY, 0, points, color);
            if ((paintMode & 2) != 0) {
                graphics.setStrokeStyle(0);
                int outline = -16777216;
                if (colorMode == 0)
                    outline = -1;
                dg.drawPolygon(polyX, 0, polyY, 0, points, outline);
            }
            if ((paintMode & 4) != 0) {
                setDrawColor(graphics, -16777216);
                drawPolyline(graphics, polyX, polyY, points, 1);
                graphics.setStrokeStyle(0);
            }
        }
    }


    /**
     * The old sprite reference is dropped and collected before the new one loads, so both are
     * never held at once. The clip stays set to 128×128 after the call. Anchor 20 is Graphics.TOP
     * | LEFT.
     */
    public final void drawSprite(Graphics g, int x, int y) {
        if (cachedIndex != currentIndex) {
            sprite = null;
            System.gc();
            sprite = FantasticFour.loadSprite(currentIndex);
            cachedIndex = currentIndex;
        }
        g.setClip(0, 0, 128, 128);
        FantasticFour.drawSprite(g, sprite, x - offsetX, y, 20);
    }

    /**
     * Marks every slot free: type -1 and life 0.
     */
    static final void initParticles() {
        if (!initialized) {
            for (int i = 0; i < 96; i++) {
                particles[i * 8 + 7] = 0;
                particles[i * 8 + 0] = -1;
            }
            spawnIndex = 0;
            recycleIndex = 0;
            spawnTick = 0;
            activeParticles = 0;
            initialized = true;
        }
    }

    /**
     * In each run of 16 spawns, the 5 whose tick has low bits 0..4 take the spawnIndex cursor and
     * the other 11 take the recycleIndex cursor; both wrap at 96. Type 0 gives up (returns -1) if
     * its slot is occupied, while other types overwrite it. The slot's offset into particles is
     * returned.
     */
    public static final int spawnParticle(int type, int x, int y) {
        int index;
        spawnTick++;
        int size;
        if ((spawnTick & 15) < 5)
            index = spawnIndex++ % 96;
        else
            index = recycleIndex++ % 96;
        int slot = index * 8;
        if (type == 0 && particles[slot + 0] != -1)
            return -1;
        particles[slot + 0] = type;
        particles[slot + 1] = x;
        particles[slot + 2] = y;
        if (type == 0) {
            if (GameLevel.player.state == 9)
                particles[slot + 5] = 16 + (GameLevel.nextNoise() & 7);
            else
                particles[slot + 5] = GameLevel.nextNoise() & 7;
            particles[slot + 4] = particles[slot + 3] = 0;
            particles[slot + 6] = particleLife;
            // noise & 5 can only be 0, 1, 4 or 5, so type 0 lives 7, 8, 11 or 12 updates.
            particles[slot + 7] = 7 + (GameLevel.nextNoise() & 5);
        } else if (type == 1) {
            // At zoom 1024 this is 17..21 for a non-negative x and 13..17 for a negative one.
            size = (17 + x % 5) * GameLevel.projScale >> 10;
            particles[slot + 3] = GameLevel.nextNoise() - 128 << 4;
            particles[slot + 4] = -GameLevel.nextNoise() << 1;
            particles[slot + 5] = 8 + (GameLevel.nextNoise() & 7);
            particles[slot + 6] = size;
            // slot is index × 8, so slot 16 gives 10 + 7 = 17 updates of life.
            particles[slot + 7] = 10 + slot % 9;
        } else if (type == 2) {
            size = (17 + x % 5) * GameLevel.projScale >> 10;
            particles[slot + 3] = GameLevel.nextNoise() - 128 << 7;
            particles[slot + 4] = GameLevel.nextNoise() << 5;
            particles[slot + 5] = 16 + (GameLevel.nextNoise() & 7);
            particles[slot + 6] = size;
            particles[slot + 7] = 10 + slot % 9;
        } else if (type == 3) {
            size = (17 + x % 5) * GameLevel.projScale >> 10;
            particles[slot + 3] = GameLevel.nextNoise() - 128 << 8;
            particles[slot + 4] = GameLevel.nextNoise() - 128 << 8;
            particles[slot + 5] = 24 + (GameLevel.nextNoise() & 7);
            particles[slot + 6] = size;
            particles[slot + 7] = 10 + slot % 9;
        }
        activeParticles += 1;
        return slot;
    }

    /**
     * Runs only when bit 8 is set. Each of the 7 sparks scales a noise value by vertexCount/256 to
     * pick a vertex; with 40 vertices, noise 128 picks vertex 20. The pixel is shifted back to
     * 1024-per-unit fixed point, reduced by 65536, divided by projScale and offset by the camera.
     * y is also negated.
     */
    final void spawnSparks() {
        if ((this.renderFlags & 8) == 0)
            return;
        for (int n = 0; n < 7; n++) {
            int noise = GameLevel.nextNoise();
            int verticesIdx = vertexCount * noise >> 8;
            int x = vertexX[verticesIdx];
            int y = vertexY[verticesIdx];
            x = (x << 10) - 65536;
            int xInter = GameLevel.divFixed(x, GameLevel.projScale);
            y = (y << 10) - 65536;
            int yInter = GameLevel.divFixed(y, GameLevel.projScale);
            spawnParticle(0, xInter + GameLevel.camX, -(yInter - GameLevel.camY));
        }
    }

    /**
     * Handles rows startRow..endRow-1. A slot is live while its life is positive. Position and
     * size are read before this update's motion is applied, so the drawing shows the previous
     * state. A color index past the palette draws with a fixed fallback color.
     */
    final void updateParticles(int startRow, int endRow) {
        for (int currentP = startRow; currentP < endRow; currentP++) {
            int particleChunkIdx = currentP * 8;
            if (particles.length <= particleChunkIdx + 7) {
                continue;
            }
            if (particles[particleChunkIdx + 7] > 0) {
                int size = particles[particleChunkIdx + 6];
                int type = particles[particleChunkIdx + 0];
                int worldX = particles[particleChunkIdx + 1];
                int worldY = particles[particleChunkIdx + 2];
                if (colors.length <= particles[particleChunkIdx + 5]) {
                    setDrawColor(graphics, 16777215);
                }else {
                    particleColor = colors[particles[particleChunkIdx + 5]];
                    setDrawColor(graphics, particleColor);
                }
                // Type 0 size is scaled by zoom. At zoom 1024, a particle starting at 18 is drawn
                // at 18, 15, 12, 9, 6, 3 and then 0, and is retired on that seventh update unless
                // its life runs out first.
                if (type == 0) {
                    particles[particleChunkIdx + 2] += gravity;
                    particles[particleChunkIdx + 6] += sizeStep;
                    particles[particleChunkIdx + 1] += particles[particleChunkIdx + 3];
                    particles[particleChunkIdx + 2] += particles[particleChunkIdx + 4];
                    int x = GameLevel.toScreenX(worldX) >> 10;
                    int y = GameLevel.toScreenY(worldY) >> 10;
                    int sizeFixed = size * GameLevel.projScale >> 10;
                    if (sizeFixed >= 3) {
                        graphics.fillArc(x - (sizeFixed >> 1), y - (sizeFixed >> 1), sizeFixed, sizeFixed, 0, 360);
                    }else {
                        graphics.fillRect(x - (sizeFixed >> 1), y - (sizeFixed >> 1), sizeFixed, sizeFixed);
                    }
                    if (sizeFixed <= 2) {
                        particles[particleChunkIdx + 7] = 0;
                        activeParticles -= 1;
                        particles[particleChunkIdx + 0] = -1;
                    }else if (--particles[particleChunkIdx + 7] <= 0) {
                        activeParticles -= 1;
                        particles[particleChunkIdx + 0] = -1;
                    }
                }else {
                    // Every type except 2 adds the level's jumpBoost to its vertical speed each
                    // update. These sizes are not scaled by zoom, and circles are used from 4
                    // pixels up.
                    if (type != 2) {
                        particles[particleChunkIdx + 4] += GameLevel.jumpBoost;
                    }
                    particles[particleChunkIdx + 1] += particles[particleChunkIdx + 3];
                    particles[particleChunkIdx + 2] += particles[particleChunkIdx + 4];
                    int x = GameLevel.toScreenX(worldX) >> 10;
                    int y = GameLevel.toScreenY(worldY) >> 10;
                    int sizeFixed = size;
                    if (sizeFixed >= 4) {
                        graphics.fillArc(x - (sizeFixed >> 1), y - (sizeFixed >> 1), sizeFixed, sizeFixed, 0, 360);
                    }else {
                        graphics.fillRect(x - (sizeFixed >> 1), y - (sizeFixed >> 1), sizeFixed, sizeFixed);
                    }
                    if (--particles[particleChunkIdx + 7] <= 0) {
                        particles[particleChunkIdx + 0] = -1;
                        activeParticles -= 1;
                    }
                }
            }else {
                particles[particleChunkIdx + 0] = -1;
            }
        }
    }

    /**
     * Draws a closed outline edge by edge, from the last point back to the first, so count must be
     * at least 1. The stroke style is left set, so callers restore it themselves.
     */
    private static void drawPolyline(Graphics graphics, int[] x, int[] y, int count, int strokeStyle) {
        graphics.setStrokeStyle(strokeStyle);
        for (int i = 0; i < count - 1; i++)
            graphics.drawLine(x[i + 0], y[i + 0], x[i + 1], y[i + 1]);
        graphics.drawLine(x[count - 1], y[count - 1], x[0], y[0]);
    }


}
