/*
 * Static drawing helpers shared by the screens: random numbers, loading packed PNG resources, and
 * drawing cells of sprite sheets, two-digit numbers and soft key buttons. Cell drawing clips to
 * the target rectangle and draws the whole sheet shifted so the wanted cell falls inside the clip.
 * It then restores the full 240x320 clip. The soft key images are loaded once, in the static
 * initializer, when the class is first used.
 */
package abcd;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil {

    private static Random random = new Random();
    private static int[] pngHeader = {
        137, 80, 78, 71
    };
    private static int[] pngTrailer = {
        73, 69, 78, 68, 174, 66, 96, 130
    };
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int fontHeight;
    private static Image softBack;
    private static Image softText;

    /**
     * Shifting right by one clears the sign bit, so the remainder runs from 0 to max - min;
     * randomRange(1, 2) gives 1 or 2.
     */
    public static int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    public static int randomBelow1000(int seed) {
        return (random.nextInt() >>> 1) % 1000;
    }

    public static Image loadImage(String src) {
        InputStream png;
        byte[] fileBuf = null;
        int fi = 0;
        int index = src.indexOf('.');
        // The resource name is the text before the first dot plus .png, so "/ui/softBack.png" is
        // read unchanged.
        String str = new StringBuffer().append(src.substring(0, index)).append(".png").toString();
        try {
            // stored images start with a 4-byte total length and lack the first
            // signature bytes and the IEND trailer, which are put back here
            png = new Object().getClass().getResourceAsStream(str);
            // The four length bytes are big-endian, so 0, 0, 1, 0 gives a 256-byte buffer.
            int length = (png.read() << 24 & 0xff000000) | (png.read() << 16 & 0xff0000) | (png.read() << 8 & 0xff00) | (png.read() & 0xff);
            fileBuf = new byte[length];
            int c;
            for (int k = 0; k < 4; k++) {
                fileBuf[k] = (byte) pngHeader[k];
                fi++;
            }
            while ((c = png.read()) != -1) {
                fileBuf[fi++] = (byte) c;
            }
            // Steps back one byte so the trailer overwrites the last byte read from the stream.
            fi--;
            png.close();
            for (int k = 0; k < 8; k++) {
                fileBuf[fi++] = (byte) pngTrailer[k];
            }
        } catch (Exception ee) {
            System.out.println(new StringBuffer().append("eeeeeeeee导入图片x文件错误 路径 ").append(str).toString());
        }
        return Image.createImage(fileBuf, 0, fileBuf.length);
    }

    public static boolean contains(int x, int y, int x1, int y1, int x2, int y2) {
        // x must lie from x1 to x2, and y from y1 down to the screen bottom at 320.
        return (x >= x1) && (x <= x2) && (y >= y1) && (y <= 320);
    }

    public static void drawRegionPart(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        // Draws the region mirrored horizontally, taking source y as 0 and anchoring at top left.
        g.drawRegion(img, x_src, 0, width, height, Sprite.TRANS_MIRROR, x_dest, y_dest, 0);
    }

    public static void drawTile(Graphics g, Image sprite, int frameIndex, int row, int frameWidth, int frameHeight, int startX, int startY) {
        g.setClip(startX, startY, frameWidth, frameHeight);
        // Drawing the sheet at startX - frameIndex * frameWidth puts cell (frameIndex, row) inside
        // the clip; frame 2 of 26 px cells shifts the sheet 52 px left.
        g.drawImage(sprite, startX - frameIndex * frameWidth, startY - row * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The clip is frameWidth wide and frameHeight high at (x, y), and the sheet is shifted left by
     * frame cells.
     */
    public static void drawFrame(Graphics g, Image src, int frame, int frameWidth, int frameHeight, int x, int y) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(src, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the last two decimal digits of n from a strip of digitWidth-wide digit cells with a 2 px
     * gap. For n = 47, 47 % 100 / 10 gives 4, then 47 % 10 / 1 gives 7. digitCount and gap are not
     * read.
     */
    public static void drawNumber(Graphics g, Image img, int x, int y, int digitWidth, int digitHeight, int digitCount, int n, int gap) {
        int scale = 100;
        for (int digits = 0; digits < 2; ++digits) {
            // The digits << 1 term adds the 2 px gap, so the second digit's clip starts at x +
            // digitWidth + 2.
            g.setClip(x + digits * digitWidth + (digits << 1), y, digitWidth, digitHeight);
            g.drawImage(img, x + digits * digitWidth - digitWidth * (n % scale / (scale / 10)) + (digits << 1), y, Graphics.TOP | Graphics.LEFT);
            scale /= 10;
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void drawButtons(Graphics g, boolean showLeft, boolean showRight, int leftFrame, int rightFrame) {
        if (showLeft) {
            // The soft key backgrounds sit in the bottom corners; the label is a row of softText
            // in 26x12 cells, chosen by leftFrame or rightFrame.
            g.drawImage(softBack, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            drawTile(g, softText, 0, leftFrame, 26, 12, 9, 305);
        }
        if (showRight) {
            g.drawImage(softBack, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            drawTile(g, softText, 0, rightFrame, 26, 12, 205, 305);
        }
    }

    static {
        fontHeight = font.getHeight() + 1;
        softBack = loadImage("/ui/softBack.png");
        softText = loadImage("/ui/softText.png");
    }
}
