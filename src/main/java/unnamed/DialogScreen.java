/*
 * Runs a timed splash-and-prompt sequence. The constructor picks a mode, which decides which
 * images load and which state starts. Each paint call then redraws the whole screen for the
 * current state and advances frameCounter, switching state when a count runs out. A sound yes/no
 * prompt is answered through keyPressed, or through pointerPressed, which maps taps on the bottom
 * corners to the same soft-key codes. setSoundEnabled then picks the next state for each mode.
 * Every path ends in screenManager.setState(1, 3), and release drops the images, the music player
 * and the manager reference.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import abcd.ScreenManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class DialogScreen {

    /**
     * The five int arguments are not read. Each mode value picks an image set and, for modes 4 to
     * 6, a starting state other than 0. Modes 0 and 1 also compute the offsets used by state 2,
     * and only mode 0 prepares music.
     */
    public DialogScreen(ScreenManager manager, int leftSoftKey, int rightSoftKey, int width, int height, int startMode) {
        this.mode = 0;

        screenManager = manager;
        // The soft-key codes that keyPressed compares against, and that pointerPressed passes in
        // for corner taps.
        softLeftKey = -6;
        softRightKey = -7;
        canvasWidth = 240;
        canvasHeight = 320;
        // Shifting right by one halves the size, so a 240x320 canvas gives a centre of (120, 160).
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;

        switch (mode) {
            case 2:
                loadLogoImages();
                break;

            case 0:
                loadAllImages();
                computeOffsets();
                startMusic();
                break;

            case 3:
                loadLogoImages();
                break;

            case 1:
                loadAllImages();
                computeOffsets();
                break;

            case 5:
                loadMenuImages();
                state = 15;
                break;

            case 4:
                loadMenuImages();
                state = 20;
                break;

            case 6:
                state = 30;
                break;
        }
    }

    /**
     * Every frame starts with a full black fill, so each state draws on a clean background and
     * leaves nothing from the previous state.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        switch (state) {
            // The pre-increment means the first call sees 1. Calls 1 to 29 show images[0] and
            // calls 30 to 59 show images[1]. On call 60 the counter is reset and control goes back
            // to the manager, with nothing drawn that frame.
            case 20:
                if (++frameCounter < 30) {
                    g.drawImage(images[0], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (frameCounter >= 30 && frameCounter < 60) {
                    g.drawImage(images[1], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    frameCounter = 0;
                    screenManager.setState(1, 3);
                }
                break;

            case 0:
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                // The state changes on the 21st call. Mode 1 goes to the animation, mode 3 to the
                // logo run, and modes 0 and 2 to the sound prompt. Modes 4 to 6 never sit in state
                // 0, because the constructor gives them another state.
                if (++frameCounter > 20) {
                    frameCounter = 0;
                    switch (mode) {
                        case 1:
                            state = 2;
                            break;

                        case 3:
                            state = 10;
                            break;

                        case 0:
                        case 2:
                            state = 1;
                            break;
                    }
                }
                // The image is centred on (centerX, centerY).
                g.drawImage(images[9], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;

            // The prompt stays in this state until keyPressed or pointerPressed moves it on; paint
            // never advances it.
            case 1:
                g.drawImage(images[9], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(images[11], centerX, canvasHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
                // Tiles images[10] every 16 pixels (i << 4 is i * 16). A 240-wide canvas gets 15
                // tiles, at x = 0 through 224.
                for (int i = 0; i < canvasWidth / 16; i++) {
                    g.drawImage(images[10], i << 4, canvasHeight - 32, 0);
                }

                // Cell 0 of the strip goes in the bottom-left corner and cell 1 at x = 210 in the
                // bottom-right. These line up with the touch rectangles in pointerPressed.
                drawClippedSprite(g, images[12], 0, 30, 24, 0, canvasHeight - 24);
                drawClippedSprite(g, images[12], 1, 30, 24, canvasWidth - 30, canvasHeight - 24);
                break;


            case 2:
                g.drawImage(images[6], offsetX, offsetY, 0);
                // Sprites show only inside a 150x74 window at clipX/clipY, shifted by the layout
                // offset. On 240x320 that window starts at (43, 126).
                g.setClip(clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
                switch (animPhase) {
                    case 0:
                        // Counting starts at 1, so yOffsets indices 1 to 11 are drawn, with the
                        // drop of 18 appearing on index 11. When the counter reaches 12 (length -
                        // 1), the phase switches and this call draws nothing.
                        frameCounter++;
                        if (frameCounter == yOffsets.length - 1) {
                            animPhase = 1;
                            frameCounter = 0;
                            return;
                        }
                        g.drawImage(images[2], anchors[0][0] + offsetX, anchors[0][1] + offsetY + yOffsets[frameCounter], 0);
                        g.drawImage(images[0], anchors[1][0] + offsetX, anchors[1][1] + offsetY + yOffsets[frameCounter], 0);
                        g.drawImage(images[1], anchors[2][0] + offsetX, anchors[2][1] + offsetY + yOffsets[frameCounter], 0);
                        break;

                    case 1:
                        // Each frames row is {x, y, image index}, and one paint draws three
                        // consecutive rows. With 96 rows this phase lasts 32 calls, drawing rows
                        // 93 to 95 last. After that the counter reaches 96, which is greater than
                        // 93, and phase 2 starts.
                        g.drawImage(images[frames[0 + frameCounter][2]], frames[0 + frameCounter][0] + offsetX, frames[0 + frameCounter][1] + offsetY, 0);
                        g.drawImage(images[frames[1 + frameCounter][2]], frames[1 + frameCounter][0] + offsetX, frames[1 + frameCounter][1] + offsetY, 0);
                        g.drawImage(images[frames[2 + frameCounter][2]], frames[2 + frameCounter][0] + offsetX, frames[2 + frameCounter][1] + offsetY, 0);
                        frameCounter += 3;
                        if (frameCounter > frames.length - 3) {
                            frameCounter = 0;
                            animPhase = 2;
                        }
                        break;

                    case 2:
                        // Holds the final three rows of frames for 10 calls, then hands back to
                        // the manager on the 11th.
                        if (++frameCounter > 10) {
                            frameCounter = 0;
                            screenManager.setState(1, 3);
                            return;
                        }
                        g.drawImage(images[frames[frames.length - 3][2]], frames[frames.length - 3][0] + offsetX, frames[frames.length - 3][1] + offsetY, 0);
                        g.drawImage(images[frames[frames.length - 2][2]], frames[frames.length - 2][0] + offsetX, frames[frames.length - 2][1] + offsetY, 0);
                        g.drawImage(images[frames[frames.length - 1][2]], frames[frames.length - 1][0] + offsetX, frames[frames.length - 1][1] + offsetY, 0);
                        break;
                }
                g.setClip(0, 0, canvasWidth, canvasHeight);
                break;

            case 15:
            case 30:
                // setColor uses only the low 24 bits, so -1 gives white. The two single-character
                // strings are anchored bottom-left and bottom-right, above the two soft keys.
                g.setColor(-1);
                g.drawString("\u662F\u5426\u5F00\u542F\u58F0\u97F3", centerX, centerY, 1 | 16);
                g.drawString("\u662F", 0, canvasHeight, 4 | 32);
                g.drawString("\u5426", canvasWidth, canvasHeight, 8 | 32);
                break;

            case 10:
                frameCounter++;
                // Three images are shown for 30 calls each: 1 to 29, 30 to 59 and 60 to 89. Call
                // 90 hands back to the manager.
                if (frameCounter < 30) {
                    g.drawImage(images[2], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(-1);
                    // The caption sits 4 pixels below the bottom edge of the centred images[2],
                    // because half its height is added to centerY.
                    g.drawString("\u624B\u673A\u6E38\u620F", centerX, centerY + (images[2].getHeight() >> 1) + 4, 1 | 16);
                } else if (frameCounter >= 30 && frameCounter < 60) {
                    g.drawImage(images[3], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else if (frameCounter >= 60 && frameCounter < 90) {
                    g.drawImage(images[4], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    frameCounter = 0;
                    screenManager.setState(1, 3);
                    return;
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Only states 1, 15 and 30 react to keys. State 30 sets the flag itself and hands off at
        // once. Every other state ignores input.
        if (state != 1 && state != 15) {
            if (state == 30) {
                if (keyCode == softLeftKey) {
                    GameScene.soundOn = true;
                    frameCounter = 0;
                    screenManager.setState(1, 3);
                } else if (keyCode == softRightKey) {
                    GameScene.soundOn = false;
                    frameCounter = 0;
                    screenManager.setState(1, 3);
                }
            }
            return;
        }
        // In states 1 and 15 any key clears the flag and the counter. A key that is neither soft
        // key leaves the state unchanged.
        GameScene.soundOn = false;
        frameCounter = 0;

        if (keyCode == softLeftKey) {
            setSoundEnabled(true);
            try {
                // musicPlayer is non-null only when startMusic ran in the constructor, which
                // happens in mode 0 alone. A MediaException on start is ignored, so the sequence
                // continues without sound.
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } catch (MediaException _ex) {
            }
            return;
        }
        if (keyCode == softRightKey) {
            setSoundEnabled(false);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (state == 1) {
            // The rectangles are inclusive. On 240x320 the left area is x 0 to 35 and the right
            // area is x 205 to 240, both for y 290 to 320.
            if (inRect(x, y, 0, canvasHeight - 32 + 2, 35, canvasHeight)) {
                keyPressed(softLeftKey);
            } else if (inRect(x, y, canvasWidth - 32 - 3, canvasHeight - 32 + 2, canvasWidth, canvasHeight)) {
                keyPressed(softRightKey);
            }
        }
    }

    private void startMusic() {
        try {
            // realize and prefetch are done here so that the later start call in keyPressed only
            // has to begin playback. setLoopCount(1) plays the tune once. If createPlayer fails,
            // musicPlayer stays null.
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo/logo.mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(1);
            return;
        } catch (IOException _ex) {
        } catch (MediaException _ex) {
        }
    }

    private void drawClippedSprite(Graphics g, Image img, int index, int w, int h, int x, int y) {
        // The clip is fixed at 30x24, and w and h are not read. Shifting the image left by index *
        // 30 puts that cell of a horizontal strip at x. The full clip is restored afterwards so
        // later draws are not cut.
        g.setClip(x, y, 30, 24);
        g.drawImage(img, x - index * 30, y, 0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private static boolean inRect(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    private void setSoundEnabled(boolean sound) {
        GameScene.soundOn = sound;
        frameCounter = 0;
        // Mode 0 goes to the animation, with animPhase reset so it starts from phase 0. Mode 2
        // goes to the logo run and mode 5 to state 20. Any other mode keeps its current state.
        switch (mode) {
            case 2:
                state = 10;
                break;

            case 0:
                state = 2;
                animPhase = 0;
                break;

            case 5:
                state = 20;
                break;
        }
    }

    private void loadLogoImages() {
        // Sized 13 so the slot numbers match loadAllImages. Slots 10 to 12 are used only by the
        // state 1 prompt, which mode 3 skips, so they load only for mode 2.
        images = new Image[13];
        images[2] = loadImage("/logo/logo2.png");
        images[3] = loadImage("/logo/logo3.png");
        images[4] = loadImage("/logo/logo4.png");
        images[9] = loadImage("/logo/gameLogo.png");
        if (mode == 2) {
            images[10] = loadImage("/logo/logoLine.png");
            images[11] = loadImage("/logo/logoWord.png");
            images[12] = loadImage("/logo/logoYesNo.png");
        }
    }

    private void loadMenuImages() {
        // State 20 uses these two slots. States 15 and 30 draw text only, so mode 6 loads nothing.
        images = new Image[2];
        images[0] = loadImage("/logo/QQlogo.png");
        images[1] = loadImage("/logo/sky.png");
    }

    private void computeOffsets() {
        // Centres a 176x208 layout. On 240x320 this gives offsetX 32 and offsetY 56. A canvas
        // narrower than 176 gives a negative offsetX (for example 128 gives -24). Vertical
        // centring applies only when the canvas is taller than 208.
        offsetX = (canvasWidth - 176) >> 1;
        if (canvasHeight > 208) {
            offsetY = (canvasHeight - 208) >> 1;
        } else {
            offsetY = 0;
        }
    }

    private void loadAllImages() {
        images = new Image[13];
        for (int i = 0; i < 6; i++) {
            // Builds the names /logo/logo0.png through /logo/logo5.png for slots 0 to 5.
            images[i] = loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        }

        images[6] = loadImage("/logo/bg.png");
        images[7] = loadImage("/logo/logo51.png");
        images[8] = loadImage("/logo/logo52.png");
        images[9] = loadImage("/logo/gameLogo.png");
        images[10] = loadImage("/logo/logoLine.png");
        images[11] = loadImage("/logo/logoWord.png");
        images[12] = loadImage("/logo/logoYesNo.png");
    }

    // The resource starts with a 4-byte length in place of the PNG signature;
    // the signature start and the IEND trailer are written back before decoding.
    private Image loadImage(String path) {
        // Keeps everything before the first '.' and appends .png. The path must contain a '.',
        // because this runs before the try block and its exceptions are not caught.
        String fileName = new StringBuffer().append(path.substring(0, path.indexOf('.'))).append(".png").toString();
        int value = 0;
        byte bytes[] = null;

        try {
            // The path starts with '/', so it is resolved from the root of the resources,
            // whichever class is used to open it.
            InputStream stream = (new Object()).getClass().getResourceAsStream(fileName);
            // Reads a big-endian 32-bit length. For example, bytes 00 00 01 2C give 300. This
            // value sizes the whole buffer that is decoded.
            int length = stream.read() << 24 & 0xff000000 | stream.read() << 16 & 0xff0000 | stream.read() << 8 & 0xff00 | stream.read() & 0xff;
            bytes = new byte[length];

            int pos;
            for (pos = 0; pos < 4; pos++) {
                bytes[pos] = (byte) pngHeader[pos];
            }

            while ((value = stream.read()) != -1) {
                bytes[pos++] = (byte) value;
            }
            // Steps back one, so the 8 trailer bytes overwrite the last byte copied. With n bytes
            // left in the stream after the length, the writes end at index n + 10, so length must
            // be at least n + 11 (n = 100 needs 111). A shorter length throws, and the catch below
            // handles it.
            pos--;
            stream.close();
            for (int i = 0; i < 8; i++) {
                bytes[pos] = (byte) pngTrailer[i];
                pos++;
            }

        } catch (Exception _ex) {
            // A failure is only printed with the resolved file name. Execution still continues to
            // createImage on the buffer as it stands.
            System.out.println(new StringBuffer().append("eeeeeeeee\u5BFC\u5165\u56FE\u7247x\u6587\u4EF6\u9519\u8BEF \u8DEF\u5F84 ").append(fileName).toString());
        }
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * After this call, images and screenManager are null, so paint and the input handlers must not
     * be called again.
     */
    public final void release() {
        images = new Image[13];
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }

            images = null;
        }
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } catch (MediaException _ex) {
            }
        }
        screenManager = null;
    }

    /**
     * Receives setState(1, 3) whenever a path through the sequence finishes.
     */
    private ScreenManager screenManager = null;
    private Player musicPlayer = null;
    private int mode = 0;
    /**
     * Shared by every timed state and phase. Each state change resets it to 0, so each state
     * counts from the start.
     */
    private int frameCounter = 0;
    private int canvasWidth = 240;
    private int canvasHeight = 320;
    private int centerX = canvasWidth >> 1;
    private int centerY = canvasHeight >> 1;
    private int softLeftKey = -6;
    private int softRightKey = -7;

    private Image images[] = null;
    /**
     * States used: 0 (game logo), 1 (image prompt), 2 (animation), 10 (logo run), 15/30 (text
     * prompt) and 20 (menu images).
     */
    private int state = 0;
    private int animPhase = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * The clip window and the anchors below are in 176x208 layout coordinates. paint adds offsetX
     * and offsetY to them.
     */
    private int clipWidth = 150;
    private int clipHeight = 74;
    private int clipX = 11;
    private int clipY = 70;

    /**
     * The {x, y} positions of images[2], [0] and [1] during animation phase 0.
     */
    private int anchors[][] = {
            {
                    11, 78
            }, {
            64, 86
    }, {
            114, 86
    }
    };
    /**
     * Indexed by frameCounter in phase 0. Its length sets how many calls that phase lasts.
     */
    private int yOffsets[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 18, 18
    };
    /**
     * Rows are {x, y, image index} and are read three at a time. Being bytes, each value must stay
     * within -128 to 127, and the index must name a slot filled by loadAllImages.
     */
    private byte frames[][] = {
            {
                    0, 0, 5
            }, {
            64, 75, 5
    }, {
            0, 0, 5
    }, {
            0, 0, 5
    }, {
            62, 72, 7
    }, {
            0, 0, 5
    }, {
            0, 0, 5
    }, {
            62, 72, 8
    }, {
            118, 74, 5
    }, {
            10, 72, 8
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            10, 72, 7
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            10, 72, 8
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            10, 72, 7
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            10, 72, 8
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            10, 72, 7
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            10, 72, 8
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            10, 72, 7
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            13, 95, 3
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            13, 71, 3
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            13, 90, 3
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            13, 76, 3
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            13, 82, 3
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            13, 84, 3
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            13, 82, 3
    }, {
            64, 75, 5
    }, {
            114, 72, 7
    }, {
            13, 82, 3
    }, {
            0, 0, 5
    }, {
            114, 72, 8
    }, {
            13, 82, 3
    }, {
            64, 95, 2
    }, {
            114, 72, 7
    }, {
            13, 82, 3
    }, {
            64, 71, 2
    }, {
            114, 72, 8
    }, {
            13, 82, 3
    }, {
            64, 90, 2
    }, {
            118, 74, 5
    }, {
            13, 82, 3
    }, {
            64, 76, 2
    }, {
            114, 72, 7
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            114, 72, 8
    }, {
            13, 82, 3
    }, {
            64, 84, 2
    }, {
            118, 74, 5
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 90, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 66, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 85, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 71, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 83, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 77, 4
    }, {
            13, 82, 3
    }, {
            64, 82, 2
    }, {
            118, 83, 4
    }
    };

    /**
     * Written into the first four bytes of every decoded buffer.
     */
    private int pngHeader[] = {
            137, 80, 78, 71
    };
    /**
     * Written over the end of every decoded buffer.
     */
    private int pngTrailer[] = {
            73, 69, 78, 68, 174, 66, 96, 130
    };
}
