import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation of animation.bin: actions made of frames, each frame one region of the sheet.
 * File: i2 count; i4 offsets[count+1] (relative to the end of this table, [count] = data size);
 * per animation: i4 pngLength, png (the sheet), u1 actionCount; per action u1 frameCount;
 * per frame 13 x i2: ticks, key, hit, sx, sy, w, h, dx, dy, x1, y1, x2, y2
 * (region in the sheet, its top-left relative to the origin, contact box relative to the origin).
 */
public final class Animation {
    /**
     * Field offsets within one 13-short frame record; SX+2/SX+3 are w/h, DX+1 is dy, BOX..BOX+3 is
     * x1,y1,x2,y2.
     */
    private static final int TICKS = 0;
    private static final int KEY = 1;
    private static final int HIT = 2;
    private static final int SX = 3;
    private static final int DX = 7;
    private static final int BOX = 9;
    private static final int FIELDS = 13;

    private final Image sheet;
    // [action][frame * FIELDS + field]
    private final short[][] actions;

    private Animation(final Image sheet, final short[][] actions) {
        this.sheet = sheet;
        this.actions = actions;
    }

    // GameCore.loadAnimation: creates anims[id] and sheets[id] for the listed ids not loaded yet
    static void load(final String file, final int[] ids, final Animation[] anims, final Image[] sheets) {
        DataInputStream in = null;
        try {
            in = GameCore.openResource(file);
            final int count = in.readShort();
            final int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; ++i) {
                offsets[i] = in.readInt();
            }
            int pos = 0;    // relative to the end of the offset table
            // Ids run in ascending order, so skip() below only ever moves forward; ids beyond the
            // caller's table are never read.
            for (int id = 0; id < count && id < anims.length; ++id) {
                boolean wanted = false;
                for (int k = 0; k < ids.length; ++k) {
                    wanted |= ids[k] == id;
                }
                // An entry that is already loaded is kept as it is; unloadAnimations must null it
                // before it can be read again.
                if (!wanted || anims[id] != null) {
                    continue;
                }
                // pos is where the stream stands, relative to the same origin as the offsets, so
                // this skips the unwanted entries in between.
                in.skip(offsets[id] - pos);
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                sheets[id] = Image.createImage(png, 0, png.length);
                png = null;
                anims[id] = read(in, sheets[id]);
                // Assumes read() consumed exactly this entry, so the next entry starts at
                // offsets[id + 1].
                pos = offsets[id + 1];
            }
        } catch (Exception e) {
            // On a failure the entries read so far stay loaded and the rest stay null.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    static Animation read(final DataInputStream in, final Image sheet) throws IOException {
        final short[][] actions = new short[in.readUnsignedByte()][];
        for (int a = 0; a < actions.length; ++a) {
            // frameCount frames of FIELDS shorts each, flattened into one array per action.
            final short[] frames = actions[a] = new short[in.readUnsignedByte() * FIELDS];
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = in.readShort();
            }
        }
        return new Animation(sheet, actions);
    }

    public final void drawFrame(final Graphics g, final int action, final int frame, final int x, final int y, final boolean flipX) {
        final short[] f = this.actions[action];
        final int o = frame * FIELDS;
        final int w = f[o + SX + 2];
        final int h = f[o + SX + 3];
        if (flipX) {
            // Mirrored about the origin: the left edge moves to x - dx - w. With dx 2 and w 10 at
            // x 100, the frame covers 102..112 unflipped and 88..98 flipped.
            g.drawRegion(this.sheet, f[o + SX], f[o + SX + 1], w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - f[o + DX] - w, y + f[o + DX + 1], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.sheet, f[o + SX], f[o + SX + 1], w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + f[o + DX], y + f[o + DX + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getFrameCount(final int action) {
        return this.actions[action].length / FIELDS;
    }

    public final int getFrameTicks(final int action, final int frame) {
        return this.actions[action][frame * FIELDS + TICKS];
    }

    // st = {frame, tick}; wraps to {0,0} after the last tick of the last frame
    public final void advance(final int action, final short[] st) {
        // A frame lasts its tick count of calls; a count of 0 or 1 still lasts one call.
        if (++st[1] >= this.getFrameTicks(action, st[0])) {
            st[1] = 0;
            if (++st[0] >= this.getFrameCount(action)) {
                st[0] = 0;
            }
        }
    }

    public final boolean isLastTick(final int action, final short[] st) {
        // True on the call just before advance() wraps back to {0,0}.
        return st[0] >= this.getFrameCount(action) - 1 && st[1] >= this.getFrameTicks(action, st[0]) - 1;
    }

    public final boolean isKeyFrame(final int action, final int frame) {
        return this.actions[action][frame * FIELDS + KEY] != 0;
    }

    public final int getHitValue(final int action, final int frame) {
        return this.actions[action][frame * FIELDS + HIT];
    }

    // a new {x1,y1,x2,y2} relative to the origin; one box per frame serves every kind (2 = contact)
    public final short[] getBox(final byte kind, final short action, final short frame) {
        final short[] box = new short[4];
        System.arraycopy(this.actions[action], frame * FIELDS + BOX, box, 0, 4);
        return box;
    }
}
