/*
 * Loads three images when built and keeps fixed arrays of Fish and Bubble slots that start empty.
 * paintEffects and paintOverlay skip null slots and draw only entries whose inFront flag is set.
 * release clears every slot and reference. GameBoard.reloadLevel releases the old Stage and builds
 * a new one on each reload.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GraphicsUtil;

/**
 * Holds the stage images plus six fish and six bubble slots.
 */
public final class Stage {

    Fish[] fishes = null;
    Bubble[] bubbles = null;
    public Image[] images = null;
    int spawnInterval = 100;
    public int tick = 0;
    byte[] fishSizes = new byte[]{
        39, 29, 31, 24, 31, 24
    };
    boolean canSpawn = false;

    /**
     * Images are indexed 0 stage, 1 num2 and 2 arrow. Every fish and bubble slot stays null until
     * filled, so the paint loops skip it.
     */
    public Stage() {
        this.images = new Image[3];
        this.images[0] = GraphicsUtil.loadImage("/ui/stage.png");
        this.images[1] = GraphicsUtil.loadImage("/menu/num2.png");
        this.images[2] = GraphicsUtil.loadImage("/ui/arrow.png");
        this.fishes = new Fish[6];
        this.bubbles = new Bubble[6];
    }

    public final void paintEffects(Graphics g, GameScene gs) {
        for (int i = 0; i < this.bubbles.length; i++) {
            // Bubbles with inFront false are not drawn by this method.
            if ((this.bubbles[i] != null) && (this.bubbles[i].inFront)) {
                this.bubbles[i].draw(g, gs);
            }
        }
    }

    public final void paintOverlay(Graphics g, GameScene gs) {
        for (int i = 0; i < this.fishes.length; i++) {
            // Only fishes in front of the board are drawn.
            if ((this.fishes[i] != null) && (this.fishes[i].inFront)) {
                this.fishes[i].draw(g, gs);
            }
        }
    }

    /**
     * Each step is null-checked, so calling this twice is harmless. Fishes are reset before their
     * slots are cleared.
     */
    public final void release() {
        if (this.fishes != null) {
            for (int i = 0; i < this.fishes.length; i++) {
                if (this.fishes[i] != null) {
                    this.fishes[i].frame = 0;
                    this.fishes[i].state = 0;
                    this.fishes[i].variant = 0;
                    this.fishes[i].frameIndex = 0;
                    this.fishes[i] = null;
                }
            }
            this.fishes = null;
        }
        if (this.bubbles != null) {
            for (int i = 0; i < this.bubbles.length; i++) {
                if (this.bubbles[i] != null) {
                    this.bubbles[i] = null;
                }
            }
            this.bubbles = null;
        }
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                // Each image slot is nulled before the array itself is dropped.
                this.images[i] = null;
            }
            this.images = null;
        }
        // Asks the VM to collect the dropped images and sprites. Both slot arrays are now null, so
        // the paint methods can no longer be called.
        System.gc();
    }
}
