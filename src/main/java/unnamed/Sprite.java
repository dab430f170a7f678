/*
 * Parses a binary sprite package into three tables and then animates and draws from them: source
 * rectangles in a sheet image, frames made of parts placed on those rectangles, and sequences that
 * list frames with optional per-frame delays. Construction runs load, which fills the tables and
 * attaches the image. Sequence choice (setSequence, playSequence, stop) resets the shared playback
 * fields sequence, frameIndex, timerStarted, finished and stopped. Each draw call first runs
 * update, which advances frameIndex by wall-clock time, then drawFrame, which maps the current
 * position to a frame and draws its parts through drawRegion using the Nokia DirectGraphics API.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite rendering helper for the archive-backed sprite package.
 *
 * <p>Loads sprite data from a package path plus image key, stores the image rectangle table,
 * sprite frame descriptors and sequence metadata, then provides sequence selection plus
 * frame-timed playback and drawing helpers.</p>
 */
public final class Sprite {
    // Resulting transform for a part transform (row) combined with a sequence transform (column).
    private static final byte[][] TRANSFORMS = {
        {0,1,2,3,4,5,6,7},
        {1,0,3,2,5,4,7,6},
        {2,3,0,1,6,7,4,5},
        {3,2,1,0,7,6,5,4},
        {4,6,5,7,0,2,1,3},
        {5,7,4,6,1,3,0,2},
        {6,4,7,5,2,0,3,1},
        {7,5,6,4,3,1,2,0},
    };

    static {
        // Built but never used.
        byte[][] table = {{6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4},
                {2, 1, 6, 5}};
    }

    /**
     * Package path and image key given at construction; copied by the copy constructor and printed
     * by nextFrame when advancing fails.
     */
    private String resourcePath;
    private String resourceKey;

    /**
     * One array per sequence: [0] array length, [1] entry count, [2] 1 when entries are (frame,
     * delay) pairs, [3] the sequence transform code used when drawing, then the entries from index
     * 4.
     */
    private short[][] sequences;
    private int sequenceCount;

    /**
     * One array per frame: [0] array length, [1] part count, [2] box count, [3] point count,
     * [4..7] four header values, then 4 shorts per part (rect index, x, y, transform), 4 per box
     * and 2 per point.
     */
    private short[][] frames;
    private int frameCount;

    /**
     * Source rectangles in the sheet as (x, y, width, height); only one of the two arrays is
     * filled, chosen by byteRectsFlag.
     */
    private short[][] shortRects;
    private byte[][] byteRects;
    private int rectCount;

    /**
     * Both start true and load only clears them from the header's flag byte, so a package without
     * those flag bits keeps the one-byte encodings.
     */
    private boolean byteFrames = true;
    private boolean byteRectsFlag = true;

    /**
     * sequence indexes sequences (-1 after stop); frameIndex is a position inside that sequence's
     * entry list, not an index into frames.
     */
    private int sequence;
    private int frameIndex = 0;

    private Image image;
    /**
     * Set by drawSprite before drawing; the width and height getters add them to both bounds, so
     * they cancel out of those results.
     */
    private int offsetX;
    private int offsetY;
    private boolean loaded;

    /**
     * Wall-clock time in ms when the current entry started showing; meaningful only while
     * timerStarted is true.
     */
    private long frameTime;
    private boolean timerStarted;
    private boolean stopped;
    public boolean finished;
    /**
     * Archive name most recently passed to load.
     */
    private String loadedPath;

    /**
     * Only the sheet reference is dropped; the parsed tables stay in place.
     */
    public final void releaseImage() {
        this.image = null;
    }

    /**
     * Parses the package at path twice: the first pass attaches no image, the second attaches the
     * image PackageLoader loads for key, so image is set only when the second pass reaches its
     * end.
     */
    public Sprite(String path, String key) {
        this.resourcePath = path;
        this.resourceKey = key;
        this.load(path, null);
        this.load(path, PackageLoader.loadImage(key));
    }

    /**
     * Shares the parsed tables and the sheet by reference with other, so both sprites read the
     * same arrays; finished and frameTime are not copied and start at their defaults.
     */
    public Sprite(Sprite other) {
        this.loadedPath = other.loadedPath;
        this.resourcePath = other.resourcePath;
        this.resourceKey = other.resourceKey;
        this.sequenceCount = other.sequenceCount;
        this.frameCount = other.frameCount;
        this.rectCount = other.rectCount;
        this.sequences = other.sequences;
        this.frames = other.frames;
        this.shortRects = other.shortRects;
        this.byteRectsFlag = other.byteRectsFlag;
        this.byteRects = other.byteRects;
        this.byteFrames = other.byteFrames;
        this.sequence = other.sequence;
        this.frameIndex = other.frameIndex;
        // Overrides the copied position so the new sprite starts at the beginning of the copied
        // sequence.
        this.frameIndex = 0;
        this.image = other.image;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.loaded = other.loaded;
        this.timerStarted = other.timerStarted;
        this.stopped = other.stopped;
    }

    /**
     * Reads the stream in a fixed order: a skipped int, a version byte, a flag byte, the rectangle
     * table, the frame table and the sequence table. Any exception, including a failed version
     * check, ends parsing in the catch with loaded not set by this call, and tables read so far
     * stay filled.
     */
    private void load(String archiveName, Image img) {
        this.loadedPath = archiveName;
        try {
            DataInputStream in = PackageLoader.loadStream(archiveName);
            // The leading int is read only to skip it.
            in.readInt();
            byte version;
            // Only format 34 is accepted; anything else throws into the catch below.
            if ((version = in.readByte()) != 34) {
                throw new Exception("version no matching\n");
            }
            // The second byte reuses version as a flag set: bit 1 selects short rectangles, bit 2
            // selects short frame data.
            if (((version = in.readByte()) & 1) != 0) {
                this.byteRectsFlag = false;
            }
            if ((version & 2) != 0) {
                this.byteFrames = false;
            }
            this.rectCount = in.readInt();
            int i;
            // Byte rectangles are stored raw and read as unsigned (& 255) when drawing, so each
            // value ranges 0..255; short rectangles are signed shorts.
            if (this.byteRectsFlag) {
                this.byteRects = new byte[this.rectCount][4];
                for (i = 0; i < this.rectCount; ++i) {
                    in.read(this.byteRects[i]);
                }
            } else {
                this.shortRects = new short[this.rectCount][4];
                for (i = 0; i < this.rectCount; ++i) {
                    this.shortRects[i][0] = in.readShort();
                    this.shortRects[i][1] = in.readShort();
                    this.shortRects[i][2] = in.readShort();
                    this.shortRects[i][3] = in.readShort();
                }
            }
            this.frameCount = in.readInt();
            int length;
            int i2;
            if (this.byteFrames) {
                this.frames = new short[this.frameCount][];
                for (i = 0; i < this.frameCount; ++i) {
                    byte partCount = in.readByte();
                    byte boxCount = in.readByte();
                    byte pointCount = in.readByte();
                    // Length is the 8-slot header plus 4 per part, 4 per box and 2 per point; e.g.
                    // 2 parts, 1 box and 3 points give 8 + 8 + 4 + 6 = 26 shorts.
                    length = 8 + (partCount << 2) + (boxCount << 2) + (pointCount << 1);
                    this.frames[i] = new short[length];
                    this.frames[i][0] = (short)length;
                    this.frames[i][1] = (short)partCount;
                    this.frames[i][2] = (short)boxCount;
                    this.frames[i][3] = (short)pointCount;
                    // Each signed byte is widened, so header values and part offsets range
                    // -128..127.
                    this.frames[i][4] = (short)in.readByte();
                    this.frames[i][5] = (short)in.readByte();
                    this.frames[i][6] = (short)in.readByte();
                    this.frames[i][7] = (short)in.readByte();
                    // i2 is the write cursor; parts, boxes and points are packed back to back
                    // after the header, in this order.
                    i2 = 8;
                    for (int part = 0; part < partCount; ++part) {
                        this.frames[i][i2 + 0] = (short)in.readByte();
                        this.frames[i][i2 + 1] = (short)in.readByte();
                        this.frames[i][i2 + 2] = (short)in.readByte();
                        this.frames[i][i2 + 3] = (short)in.readByte();
                        i2 += 4;
                    }
                    for (int box = 0; box < boxCount; ++box) {
                        this.frames[i][i2 + 0] = (short)in.readByte();
                        this.frames[i][i2 + 1] = (short)in.readByte();
                        this.frames[i][i2 + 2] = (short)in.readByte();
                        this.frames[i][i2 + 3] = (short)in.readByte();
                        i2 += 4;
                    }
                    for (int point = 0; point < pointCount; ++point) {
                        this.frames[i][i2 + 0] = (short)in.readByte();
                        this.frames[i][i2 + 1] = (short)in.readByte();
                        i2 += 2;
                    }
                }
            } else {
                // Same layout as the byte branch, with every count and value read as a signed
                // short.
                this.frames = new short[this.frameCount][];
                for (i = 0; i < this.frameCount; ++i) {
                    short partCount = in.readShort();
                    short boxCount = in.readShort();
                    short pointCount = in.readShort();
                    length = 8 + (partCount << 2) + (boxCount << 2) + (pointCount << 1);
                    this.frames[i] = new short[length];
                    this.frames[i][0] = (short)length;
                    this.frames[i][1] = partCount;
                    this.frames[i][2] = boxCount;
                    this.frames[i][3] = pointCount;
                    this.frames[i][4] = in.readShort();
                    this.frames[i][5] = in.readShort();
                    this.frames[i][6] = in.readShort();
                    this.frames[i][7] = in.readShort();
                    i2 = 8;
                    for (int part = 0; part < partCount; ++part) {
                        this.frames[i][i2 + 0] = in.readShort();
                        this.frames[i][i2 + 1] = in.readShort();
                        this.frames[i][i2 + 2] = in.readShort();
                        this.frames[i][i2 + 3] = in.readShort();
                        i2 += 4;
                    }
                    for (int box = 0; box < boxCount; ++box) {
                        this.frames[i][i2 + 0] = in.readShort();
                        this.frames[i][i2 + 1] = in.readShort();
                        this.frames[i][i2 + 2] = in.readShort();
                        this.frames[i][i2 + 3] = in.readShort();
                        i2 += 4;
                    }
                    for (int point = 0; point < pointCount; ++point) {
                        this.frames[i][i2 + 0] = in.readShort();
                        this.frames[i][i2 + 1] = in.readShort();
                        i2 += 2;
                    }
                }
            }
            this.sequenceCount = in.readInt();
            this.sequences = new short[this.sequenceCount][];
            for (i = 0; i < this.sequenceCount; ++i) {
                // Each sequence starts with a short entry count and a byte marking pairs (1) or
                // single frame indexes (any other value).
                short count = in.readShort();
                byte interleaved;
                if ((interleaved = in.readByte()) == 1) {
                    // Pairs take two slots per entry: e.g. 3 entries give 4 + 6 = 10 shorts, while
                    // 3 single entries give 7.
                    length = 4 + (count << 1);
                } else {
                    length = count + 4;
                }
                this.sequences[i] = new short[length];
                this.sequences[i][0] = (short)length;
                this.sequences[i][1] = count;
                this.sequences[i][2] = (short)interleaved;
                // Slot 3 holds the sequence transform that getSequenceFlags returns and drawFrame
                // applies to the whole frame.
                this.sequences[i][3] = in.readShort();
                i2 = 4;
                if (interleaved == 1) {
                    for (int entry = 0; entry < count; ++entry) {
                        // Frame index, then its display delay in ms; update reads the delay from
                        // the slot after 4 + 2 * position.
                        this.sequences[i][i2] = in.readShort();
                        this.sequences[i][i2 + 1] = in.readShort();
                        i2 += 2;
                    }
                } else {
                    for (int entry = 0; entry < count; ++entry) {
                        this.sequences[i][i2] = in.readShort();
                        ++i2;
                    }
                }
            }
            // Preserve the loaded image handle on the sprite object for later rendering calls.
            this.image = img;
            // Set only after every table has been read without an exception.
            this.loaded = true;
        } catch (Exception e) {
        }
    }

    private boolean isPlaying() {
        return !this.stopped;
    }

    /**
     * finished becomes true when update advances onto the last entry of a timed sequence and is
     * cleared by any sequence change.
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Marks the sprite as loaded.
     *
     * @param isLoaded ignored; the sprite is always marked as loaded.
     */
    public final void markLoaded(boolean isLoaded) {
        this.loaded = true;
    }

    /**
     * Restarts playback only when the index differs from the current one, so calling it every
     * frame with the same index, as drawSprite does, keeps the animation running; passing -1 after
     * stop returns early and leaves the sprite stopped.
     */
    public final void setSequence(int sequence) {
        if (sequence == this.sequence) {
            return;
        }
        this.sequence = sequence;
        this.frameIndex = 0;
        this.timerStarted = false;
        this.finished = false;
        this.stopped = false;
    }

    /**
     * Always restarts from position 0, even for the sequence already playing.
     */
    public final void playSequence(int sequence) {
        this.sequence = sequence;
        this.frameIndex = 0;
        this.timerStarted = false;
        this.finished = false;
        this.stopped = false;
    }

    /**
     * Index -1 marks no sequence; stopped makes update and drawFrame return at once until
     * setSequence or playSequence clears it.
     */
    public final void stop() {
        this.sequence = -1;
        this.frameIndex = 0;
        this.timerStarted = false;
        this.finished = false;
        this.stopped = true;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    /**
     * Slot 3 of the current sequence, the transform code combined with every part's own transform.
     */
    private int getSequenceFlags() {
        return this.sequences[this.sequence][3];
    }

    /**
     * Wraps to position 0 after the last entry; e.g. with 4 entries, position 3 goes to 0. A count
     * of 0 or an out-of-range sequence throws, which is caught and only logs the path and key.
     */
    private void nextFrame() {
        try {
            this.frameIndex = (this.frameIndex + 1) % this.getFrameCount();
            this.timerStarted = false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("name  ").append(this.resourcePath).append(" ").append(this.resourceKey).toString());
        }
    }

    /**
     * Timed sequences advance one entry once the current entry's delay has elapsed; untimed
     * sequences advance on every call unless the clock reads earlier than frameTime. On the first
     * call after a reset the timer starts at now, so elapsed is 0 and an untimed sequence advances
     * at once.
     */
    private void update() {
        if (!this.isPlaying()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!this.isPlaying()) {
            return;
        }
        if (this.isInterleaved()) {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.frameTime = now;
            }
            // The delay is the second slot of the current pair; e.g. position 2 reads slot 4 + 4 +
            // 1 = 9.
            short delay = this.sequences[this.sequence][4 + (this.frameIndex << 1) + 1];
            if (now - this.frameTime >= delay) {
                this.nextFrame();
                // Set as the last entry comes on screen and cleared by the advance that wraps to
                // 0; e.g. with 4 entries it is true only at position 3.
                this.finished = this.frameIndex == this.getFrameCount() - 1;
                this.frameTime = now;
            }
        } else {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.frameTime = now;
            }
            long elapsed = now - this.frameTime;
            if (elapsed >= 0) {
                this.nextFrame();
                this.frameTime = now;
            }
        }
    }

    /**
     * Maps the current position to an index into frames, stepping over delay slots when entries
     * are pairs.
     */
    private int getCurrentFrame() {
        if (this.isInterleaved()) {
            return this.sequences[this.sequence][4 + (this.frameIndex << 1)];
        }
        return this.sequences[this.sequence][4 + this.frameIndex];
    }

    /**
     * Entry count of the current sequence, which bounds frameIndex.
     */
    public final int getFrameCount() {
        return this.sequences[this.sequence][1];
    }

    private boolean isInterleaved() {
        return this.sequences[this.sequence][2] == 1;
    }

    /**
     * Tests whether two rectangles given as x, y, width, height overlap, with shared edges
     * counting: e.g. (0,0,10,10) and (10,0,5,5) intersect because 10 <= 0 + 10.
     */
    private static boolean intersects(int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstW, int dstH) {
        return dstY + dstH >= srcY && dstY <= srcY + srcH && dstX + dstW >= srcX && dstX <= srcX + srcW;
    }

    /**
     * Returns the current frame bounding-box height after applying the sprite's offset.
     *
     * @return The rendered frame height in pixels.
     */
    public final int getCurrentHeight() {
        // Reads header slots 5 and 4 of the frame the current position selects; the offsetY terms
        // cancel, so the result is slot 5 minus slot 4.
        return this.frames[this.getCurrentFrame()][5] + this.offsetY - (this.frames[this.getCurrentFrame()][4] + this.offsetY);
    }

    public final int getWidth(int dy) {
        // Measures frame 0 from header slots 7 and 6; the offsetX terms cancel.
        return this.frames[0][7] + this.offsetX - (this.frames[0][6] + this.offsetX);
    }

    public final int getHeight(int dx) {
        // Measures frame 0 from header slots 5 and 4; the offsetY terms cancel.
        return this.frames[0][5] + this.offsetY - (this.frames[0][4] + this.offsetY);
    }

    /**
     * Draws each part of the current frame at the origin plus the part's offset, skipping parts
     * whose drawn box misses the current clip. With sequence transform 0 each part keeps its own
     * transform; otherwise the part's transform is combined through TRANSFORMS and its position is
     * mirrored or swapped around the origin. The parameters shadow the offset fields.
     */
    private void drawFrame(Graphics graphics, int offsetX, int offsetY) {
        if (!this.loaded || this.stopped) {
            return;
        }
        int originX = offsetX;
        int originY = offsetY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int sequenceFlags = this.getSequenceFlags();
        int frame;
        int frameOffset;
        int partTransform;
        int frameX;
        int frameY;
        int axis3;
        int axis2;
        int axis1;
        int decodeX2;
        int decodeY2;
        short decodeX1;
        short decodeY1;
        int rectIndex;
        // Transform 0 needs no repositioning, so parts are drawn with their own transform at their
        // stored offsets.
        if (sequenceFlags == 0) {
            // This rectCount is the frame's part count from slot 1, not the size of the rectangle
            // table.
            int rectCount = this.frames[frame = this.getCurrentFrame()][1];
            frameOffset = 8;
            for (rectIndex = 0; rectIndex < rectCount; ++rectIndex) {
                // Each part holds a rectangle index, x and y offsets from the origin, and a
                // transform code; the rectangle gives source x, y, width and height in the sheet.
                decodeX1 = this.frames[frame][frameOffset + 0];
                decodeX2 = this.frames[frame][frameOffset + 1] + originX;
                decodeY2 = this.frames[frame][frameOffset + 2] + originY;
                partTransform = this.frames[frame][frameOffset + 3];
                if (this.byteRectsFlag) {
                    decodeY1 = (short)(this.byteRects[decodeX1][0] & 255);
                    axis1 = (short)(this.byteRects[decodeX1][1] & 255);
                    axis2 = (short)(this.byteRects[decodeX1][2] & 255);
                    axis3 = (short)(this.byteRects[decodeX1][3] & 255);
                } else {
                    decodeY1 = this.shortRects[decodeX1][0];
                    axis1 = this.shortRects[decodeX1][1];
                    axis2 = this.shortRects[decodeX1][2];
                    axis3 = this.shortRects[decodeX1][3];
                }
                // Transforms with bit 4 set turn the rectangle a quarter turn, so the on-screen
                // width is the source height and the reverse.
                if ((partTransform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                if (Sprite.intersects(decodeX2, decodeY2, frameX, frameY, clipX, clipY, clipW, clipH)) {
                    Sprite.drawRegion(graphics, this.image, decodeY1, axis1, axis2, axis3, partTransform, decodeX2, decodeY2, Graphics.TOP | Graphics.LEFT);
                }
                frameOffset += 4;
            }
        } else {
            int rectCount = this.frames[frame = this.getCurrentFrame()][1];
            frameOffset = 8;
            for (rectIndex = 0; rectIndex < rectCount; ++rectIndex) {
                decodeX1 = this.frames[frame][frameOffset + 0];
                decodeX2 = this.frames[frame][frameOffset + 1] + originX;
                decodeY2 = this.frames[frame][frameOffset + 2] + originY;
                partTransform = this.frames[frame][frameOffset + 3];
                if (this.byteRectsFlag) {
                    decodeY1 = (short)(this.byteRects[decodeX1][0] & 255);
                    axis1 = (short)(this.byteRects[decodeX1][1] & 255);
                    axis2 = (short)(this.byteRects[decodeX1][2] & 255);
                    axis3 = (short)(this.byteRects[decodeX1][3] & 255);
                } else {
                    decodeY1 = this.shortRects[decodeX1][0];
                    axis1 = this.shortRects[decodeX1][1];
                    axis2 = this.shortRects[decodeX1][2];
                    axis3 = this.shortRects[decodeX1][3];
                }
                if ((partTransform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                // dx and dy are the negated part offsets, so the cases below can mirror or swap
                // each offset around the origin.
                int dx = originX - decodeX2;
                int dy = originY - decodeY2;
                // Combined transform; e.g. a part with code 2 inside a sequence with code 2 gives
                // TRANSFORMS[2][2] = 0, so it is drawn unflipped.
                byte xform = TRANSFORMS[partTransform][sequenceFlags];
                // Each case moves the part's top-left corner so the whole frame is transformed
                // about the origin; e.g. case 2 with originX 100, part offset 10 and width 20: the
                // part spans 110..130, dx is -10 and the new x is 100 - (20 + 10) = 70, so it
                // spans 70..90.
                switch (sequenceFlags) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        decodeY2 = originY - (frameY - dy);
                        break;
                    }
                    case 2: {
                        decodeX2 = originX - (frameX - dx);
                        break;
                    }
                    case 3: {
                        decodeX2 = originX - (frameX - dx);
                        decodeY2 = originY - (frameY - dy);
                        break;
                    }
                    // Codes 4 to 7 swap the axes, so the x position comes from dy and the y
                    // position from dx, and the size subtracted on each axis is the part's extent
                    // on the other axis.
                    case 4: {
                        decodeX2 = originX - dy;
                        decodeY2 = originY - dx;
                        break;
                    }
                    case 5: {
                        decodeX2 = originX - (frameY - dy);
                        decodeY2 = originY - dx;
                        break;
                    }
                    case 6: {
                        decodeX2 = originX - dy;
                        decodeY2 = originY - (frameX - dx);
                        break;
                    }
                    case 7: {
                        decodeX2 = originX - (frameY - dy);
                        decodeY2 = originY - (frameX - dx);
                    }
                }
                // Sizes are recomputed for the combined transform so the clip test uses the box
                // actually drawn.
                if ((xform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                if (Sprite.intersects(decodeX2, decodeY2, frameX, frameY, clipX, clipY, clipW, clipH)) {
                    Sprite.drawRegion(graphics, this.image, decodeY1, axis1, axis2, axis3, xform, decodeX2, decodeY2, Graphics.TOP | Graphics.LEFT);
                }
                frameOffset += 4;
            }
        }
    }

    /**
     * Same drawing as drawFrame, but for an explicit index into frames instead of the current
     * sequence position, without the stopped check and without calling update. It still reads the
     * current sequence's transform code, so a valid current sequence is needed (not -1 as left by
     * stop).
     */
    public final void drawFrameAt(Graphics graphics, int offsetX, int offsetY, int frame) {
        if (!this.loaded) {
            return;
        }
        int originX = offsetX;
        int originY = offsetY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int sequenceFlags = this.getSequenceFlags();
        int frameOffset;
        int partTransform;
        int frameX;
        int frameY;
        int axis3;
        int axis2;
        int axis1;
        int decodeX2;
        int decodeY2;
        short decodeX1;
        short decodeY1;
        int rectIndex;
        if (sequenceFlags == 0) {
            int rectCount = this.frames[frame][1];
            frameOffset = 8;
            for (rectIndex = 0; rectIndex < rectCount; ++rectIndex) {
                decodeX1 = this.frames[frame][frameOffset + 0];
                decodeX2 = this.frames[frame][frameOffset + 1] + originX;
                decodeY2 = this.frames[frame][frameOffset + 2] + originY;
                partTransform = this.frames[frame][frameOffset + 3];
                if (this.byteRectsFlag) {
                    decodeY1 = (short)(this.byteRects[decodeX1][0] & 255);
                    axis1 = (short)(this.byteRects[decodeX1][1] & 255);
                    axis2 = (short)(this.byteRects[decodeX1][2] & 255);
                    axis3 = (short)(this.byteRects[decodeX1][3] & 255);
                } else {
                    decodeY1 = this.shortRects[decodeX1][0];
                    axis1 = this.shortRects[decodeX1][1];
                    axis2 = this.shortRects[decodeX1][2];
                    axis3 = this.shortRects[decodeX1][3];
                }
                if ((partTransform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                if (Sprite.intersects(decodeX2, decodeY2, frameX, frameY, clipX, clipY, clipW, clipH)) {
                    Sprite.drawRegion(graphics, this.image, decodeY1, axis1, axis2, axis3, partTransform, decodeX2, decodeY2, Graphics.TOP | Graphics.LEFT);
                }
                frameOffset += 4;
            }
        } else {
            int rectCount = this.frames[frame][1];
            frameOffset = 8;
            for (rectIndex = 0; rectIndex < rectCount; ++rectIndex) {
                decodeX1 = this.frames[frame][frameOffset + 0];
                decodeX2 = this.frames[frame][frameOffset + 1] + originX;
                decodeY2 = this.frames[frame][frameOffset + 2] + originY;
                partTransform = this.frames[frame][frameOffset + 3];
                if (this.byteRectsFlag) {
                    decodeY1 = (short)(this.byteRects[decodeX1][0] & 255);
                    axis1 = (short)(this.byteRects[decodeX1][1] & 255);
                    axis2 = (short)(this.byteRects[decodeX1][2] & 255);
                    axis3 = (short)(this.byteRects[decodeX1][3] & 255);
                } else {
                    decodeY1 = this.shortRects[decodeX1][0];
                    axis1 = this.shortRects[decodeX1][1];
                    axis2 = this.shortRects[decodeX1][2];
                    axis3 = this.shortRects[decodeX1][3];
                }
                if ((partTransform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                int dx = originX - decodeX2;
                int dy = originY - decodeY2;
                byte xform = TRANSFORMS[partTransform][sequenceFlags];
                switch (sequenceFlags) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        decodeY2 = originY - (frameY - dy);
                        break;
                    }
                    case 2: {
                        decodeX2 = originX - (frameX - dx);
                        break;
                    }
                    case 3: {
                        decodeX2 = originX - (frameX - dx);
                        decodeY2 = originY - (frameY - dy);
                        break;
                    }
                    case 4: {
                        decodeX2 = originX - dy;
                        decodeY2 = originY - dx;
                        break;
                    }
                    case 5: {
                        decodeX2 = originX - (frameY - dy);
                        decodeY2 = originY - dx;
                        break;
                    }
                    case 6: {
                        decodeX2 = originX - dy;
                        decodeY2 = originY - (frameX - dx);
                        break;
                    }
                    case 7: {
                        decodeX2 = originX - (frameY - dy);
                        decodeY2 = originY - (frameX - dx);
                    }
                }
                if ((xform & 4) != 0) {
                    frameX = axis3;
                    frameY = axis2;
                } else {
                    frameX = axis2;
                    frameY = axis3;
                }
                if (Sprite.intersects(decodeX2, decodeY2, frameX, frameY, clipX, clipY, clipW, clipH)) {
                    Sprite.drawRegion(graphics, this.image, decodeY1, axis1, axis2, axis3, xform, decodeX2, decodeY2, Graphics.TOP | Graphics.LEFT);
                }
                frameOffset += 4;
            }
        }
    }

    /**
     * Draws a clipped sprite region onto a graphics context using a transform code.
     *
     * @param graphics destination graphics
     * @param img full sprite sheet image to copy from
     * @param srcX source rectangle x coordinate inside {@code img}
     * @param srcY source rectangle y coordinate inside {@code img}
     * @param width source rectangle width in pixels
     * @param height source rectangle height in pixels
     * @param transform render transform identifier
     * @param x destination x coordinate in the graphics context
     * @param y destination y coordinate in the graphics context
     * @param anchor anchor flags used to position the source rectangle
     */
    public static void drawRegion(Graphics graphics, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // The clip is saved so that each path can restore it after drawing the whole sheet clipped
        // to one rectangle.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // With bit 4 set the drawn region is height wide and width tall, so the anchor adjustments
        // and the clip use the swapped sizes.
        if ((4 & transform) != 0) {
            if (anchor != 0) {
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= width;
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= height;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= height / 2;
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    y -= width / 2;
                }
            }
            // clipRect intersects with the saved clip, so nothing lands outside the caller's clip
            // either.
            graphics.clipRect(x, y, height, width);
        } else {
            if (anchor != 0) {
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= height;
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= width;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= width / 2;
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    y -= height / 2;
                }
            }
            graphics.clipRect(x, y, width, height);
        }
        // px and py are where the source rectangle's top-left lands inside the transformed sheet;
        // drawing the sheet at (x - px, y - py) puts that corner at (x, y).
        int trans = 0;
        int px = 0;
        int py = 0;
        switch (transform) {
            case 0:
                // Untransformed, the sheet is just shifted so (srcX, srcY) falls on (x, y); e.g.
                // srcX 10 and x 50 draw the sheet at x 40.
                graphics.drawImage(img, x - srcX, y - srcY, 0);
                graphics.setClip(clipX, clipY, clipW, clipH);
                return;
            case 1:
                // DirectGraphics.FLIP_HORIZONTAL (8192) plus ROTATE_180 (180) together flip
                // vertically, so only y is mirrored: e.g. sheet height 64, srcY 8 and height 16
                // give py = 64 - 24 = 40.
                trans = 8372;
                px = srcX;
                py = img.getHeight() - (srcY + height);
                break;
            case 2:
                // FLIP_HORIZONTAL alone: e.g. sheet width 100, srcX 10 and width 20 give px = 70,
                // since the flipped region spans 70..90.
                trans = 8192;
                px = img.getWidth() - (srcX + width);
                py = srcY;
                break;
            case 3:
                // ROTATE_180 mirrors both axes, so both positions are measured from the far edges.
                trans = 180;
                px = img.getWidth() - (srcX + width);
                py = img.getHeight() - (srcY + height);
                break;
            case 4:
                // FLIP_HORIZONTAL plus ROTATE_270; the sheet's axes swap, so px comes from the
                // source y and py from the source x.
                trans = 8462;
                px = srcY;
                py = srcX;
                break;
            case 5:
                // Quarter turns swap the axes, so each position comes from the other axis,
                // measured from the sheet's far edge where that axis is reversed.
                trans = 270;
                px = img.getHeight() - (srcY + height);
                py = srcX;
                break;
            case 6:
                trans = 90;
                px = srcY;
                py = img.getWidth() - (srcX + width);
                break;
            case 7:
                // FLIP_HORIZONTAL plus ROTATE_90, with both swapped axes measured from the far
                // edges.
                trans = 8282;
                px = img.getHeight() - (srcY + height);
                py = img.getWidth() - (srcX + width);
        }
        // Codes outside 0..7 leave trans, px and py at 0 and draw the sheet untransformed at (x,
        // y).
        DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        g.drawImage(img, x - px, y - py, 0, trans);
        // Restores the caller's clip that clipRect narrowed.
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Updates this sprite's timer-driven animation state and then draws the current frame.
     *
     * @param graphics Clipped graphics context used for rendering.
     * @param offsetX Horizontal sprite offset.
     * @param offsetY Vertical sprite offset.
     */
    public final void updateAndDraw(Graphics graphics, int offsetX, int offsetY) {
        // Because update runs first, the frame drawn is the one after any advance made in this
        // call.
        this.update();
        this.drawFrame(graphics, offsetX, offsetY);
    }

    /**
     * Stores the offsets on the sprite and selects a sequence; frame is a sequence index here, and
     * repeating the same one keeps playback going. It then advances and draws as updateAndDraw
     * does.
     */
    public static void drawSprite(Graphics graphics, Sprite sprite, int offsetX, int offsetY, int frame) {
        sprite.offsetX = offsetX;
        sprite.offsetY = offsetY;
        sprite.setSequence(frame);
        sprite.update();
        sprite.drawFrame(graphics, sprite.offsetX, sprite.offsetY);
    }

}
