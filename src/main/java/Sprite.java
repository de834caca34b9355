import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object of map.bin (tile sheets, house parts): an image and its frame regions.
 * Record: i2 frameCount; frameCount x {i2 sx, sy, w, h}; i4 pngLength; png bytes.
 */
public final class Sprite {
    private Image image;
    private final short[] rects;

    private Sprite(final short[] rects, final Image image) {
        this.rects = rects;
        this.image = image;
    }

    // reads exactly one object's bytes
    static Sprite load(final DataInputStream in) throws IOException {
        final short[] rects = new short[in.readShort() * 4];
        for (int i = 0; i < rects.length; ++i) {
            rects[i] = in.readShort();
        }
        final byte[] png = new byte[in.readInt()];
        in.readFully(png);
        return new Sprite(rects, Image.createImage(png, 0, png.length));
    }

    // transform is a javax.microedition.lcdui.game.Sprite TRANS_* value
    public final void draw(final Graphics g, final int frame, final int x, final int y, final int anchor, final int transform) {
        final int o = frame * 4;
        g.drawRegion(this.image, this.rects[o], this.rects[o + 1], this.rects[o + 2], this.rects[o + 3], transform, x, y, anchor);
    }

    public final void release() {
        this.image = null;
    }
}
