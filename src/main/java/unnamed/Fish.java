/*
 * One background fish owned by GameScene, drawn from the sheet gameScene.fishes[kind - 1] in width
 * x height cells. variant picks both the entering side and the drawing: variant 1 starts at the
 * right and is drawn mirrored, variant 2 starts at the left and is drawn as is. Only state 1 is
 * drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import abcd.GraphicsUtil;

final class Fish {

    public int x;
    private int y;
    private int width;
    private int height;
    public int speed;
    public int frame = 0;
    public byte state = 0;
    public byte variant = 0;
    private byte kind = 0;
    public byte frameIndex = 0;
    /**
     * frameIndex indexes this sequence, so it must stay from 0 to 3; the cells cycle 0, 1, 0, 2.
     */
    public byte[] frameSequence = {
        0, 1, 0, 2
    };
    boolean inFront = false;

    /**
     * Spawns off screen: variant 1 at x 240, variant 2 at x -50, with y between 60 and 200.
     * inFront, drawn over the board, is set about half the time.
     */
    public Fish(byte kind, int width, int height, int speed) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.variant = (byte) GraphicsUtil.randomRange(1, 2);
        if (variant == 1) {
            x = 240;
        } else {
            x = -50;
        }
        y = GraphicsUtil.randomRange(60, 200);
        if (GraphicsUtil.randomBelow1000(1000) > 500) {
            inFront = true;
        } else {
            inFront = false;
        }
        state = 1;
    }

    public final void draw(Graphics g, GameScene gameScene) {
        g.setClip(0, 0, 240, 320);
        if (state == 1) {
            switch (variant) {
                case 1:
                    // kind starts at 1, so kind 1 uses fishes[0].
                    GraphicsUtil.drawRegionPart(g, gameScene.fishes[kind - 1], frameSequence[frameIndex] * width, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                    break;
                case 2:
                    GraphicsUtil.drawFrame(g, gameScene.fishes[kind - 1], frameSequence[frameIndex], width, height, x, y);
                    break;
            }
        }
    }
}
