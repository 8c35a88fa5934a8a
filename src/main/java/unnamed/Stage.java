package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GraphicsUtil;

/**
 * Holds the stage images plus six enemy and six bubble slots.
 */
public final class Stage {

    Fish[] enemies = null;
    Bubble[] obstacles = null;
    public Image[] images = null;
    int spawnInterval = 100;
    public int tick = 0;
    byte[] fishFrames = new byte[]{
        39, 29, 31, 24, 31, 24
    };
    boolean canSpawn = false;

    public Stage() {
        (new int[1])[0] = 156;
        this.images = new Image[3];
        this.images[0] = GraphicsUtil.loadImage("/ui/stage.png");
        this.images[1] = GraphicsUtil.loadImage("/menu/num2.png");
        this.images[2] = GraphicsUtil.loadImage("/ui/arrow.png");
        this.enemies = new Fish[6];
        // Slots start null, and the draw loops skip empty ones.
        this.obstacles = new Bubble[6];
    }

    public final void paintEffects(Graphics g, GameScene gs) {
        for (int i = 0; i < this.obstacles.length; i++) {
            if ((this.obstacles[i] != null) && (this.obstacles[i].active)) {
                this.obstacles[i].draw(g, gs);
            }
        }
    }

    public final void paintOverlay(Graphics g, GameScene gs) {
        for (int i = 0; i < this.enemies.length; i++) {
            // Only enemies with flipped set are drawn.
            if ((this.enemies[i] != null) && (this.enemies[i].flipped)) {
                this.enemies[i].draw(g, gs);
            }
        }
    }

    /**
     * Each step is null-checked, so calling this twice is harmless. Enemies are reset before their
     * slots are cleared.
     */
    public final void release() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i] != null) {
                    this.enemies[i].frame = 0;
                    this.enemies[i].state = 0;
                    this.enemies[i].variant = 0;
                    this.enemies[i].frameIndex = 0;
                    this.enemies[i] = null;
                }
            }
            this.enemies = null;
        }
        if (this.obstacles != null) {
            for (int i = 0; i < this.obstacles.length; i++) {
                if (this.obstacles[i] != null) {
                    this.obstacles[i] = null;
                }
            }
            this.obstacles = null;
        }
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
            this.images = null;
        }
        System.gc();
    }
}
