/*
 * An actor whose level, stats and direction hooks do nothing. Each update runs its script with
 * false and returns 0, and painting draws the current animation frame, if there is one, at the
 * given screen position.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker extends Actor {
    public final byte updateState() {
        this.runScript(false);
        return 0;
    }

    public final byte[][] getFrameData() {
        return new byte[][] { Actor.CLASS_IDS, null };
    }

    public final void onDirectionChanged() {
    }

    public final void applyLevel(final int level, final boolean initial) {
    }

    public final void initStats() {
    }

    public final void paint(final Graphics graphics, final int x, final int y) {
        final Animation animation;
        if ((animation = this.getAnimation()) == null) {
            return;
        }
        // The frame comes from attrs[7] and animPos[0], and the last argument is true when
        // attrs[15] is 1.
        animation.drawFrame(graphics, this.attrs[7], this.animPos[0], x, y, this.attrs[15] == 1);
    }
}
