/*
 * A bubble sprite that starts at y 320, at an x from GraphicsUtil.randomRange(20, 200), on a
 * random front or back layer, and draws one frame of gs.bubble.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import abcd.GraphicsUtil;

final class Bubble {

    private int x;
    public int y;
    public byte state = 0;
    byte tick = 0;
    byte frame = 0;
    /* order of the sprite frames */
    private byte[] frameOffsets = null;
    boolean inFront = false;

    public Bubble() {
        this.frameOffsets = new byte[]{0, 1, 2, 3};

        this.inFront = false;
        this.x = GraphicsUtil.randomRange(20, 200);
        this.y = 320;
        this.state = 1;
        // In front only when randomBelow1000 returns more than 500.
        if (GraphicsUtil.randomBelow1000(1000) > 500) {
            this.inFront = true;
        } else {
            this.inFront = false;
        }
    }

    public final void draw(Graphics graphics, GameScene gs) {
        graphics.setClip(this.x, this.y, 25, 41);
        // Shifting the strip 25 pixels per offset puts one frame in the clip: frame 2 draws the
        // image at x - 50. frame must stay 0–3 to index frameOffsets.
        graphics.drawImage(gs.bubble, this.x - this.frameOffsets[this.frame] * 25, this.y, Graphics.TOP | Graphics.LEFT);
    }
}
