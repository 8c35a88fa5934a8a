/*
 * Runs the main menu as a screen state machine. States are 2 for the six-item main carousel, 0
 * level picker, 3 sound toggle, 4 help, 5 about, 6 exit confirm and 8 exit screen. The constructor
 * loads the images and creates or restarts the shared GameScene.music. update animates the fish
 * and the arrows and counts inputDelay, which handleKey uses to drop keys arriving fewer than four
 * updates after the last accepted one. Changes to GameScene.level and soundOn carry over into the
 * game scene.
 */
package unnamed;

import abcd.GraphicsUtil;
import abcd.ScreenManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene {
	private ScreenManager navigator = null;
    /**
     * Vertical positions: index 0 for the logo and index 1 for the item row and its arrows.
     */
    private int[] yPositions = { 60, 253}; //for logo, then cursorbox
    private int tick = 0;
    private byte fishFrame = 0; //0..4
    /**
     * Updates since the last accepted key; wraps past 10000.
     */
    private int inputDelay = 0;
    private int pauseState = 0;
    
    public Image[] images = null; //0: back; 1: word; 2: arrow; 3: number; 4: fish; 5: popup back; 6: ps; 7: about; 8: help;  9: word2 10: popupback2 11: last word
    private int screenState = 0; // 0: level pick; 2: main; 3: sound option; 4: help; 5: about; 6: exit confirm; 8: exit screen
    private int selectedItem = 0;
    /**
     * Row of the words image for each main-menu item. Its order must match the selectedItem cases
     * in handleKey.
     */
    private int[] itemFrames = {0, 8, 1, 7, 2, 3};
    
    public MenuScene(final ScreenManager screenManager) {
    	navigator = screenManager;
    	images = new Image[12];
    	images[0] = GraphicsUtil.loadImage("/menu/back.png");
    	images[1] = GraphicsUtil.loadImage("/menu/word.png");
    	images[2] = GraphicsUtil.loadImage("/menu/arrow.png");
    	images[3] = GraphicsUtil.loadImage("/menu/num.png");
    	images[4] = GraphicsUtil.loadImage("/menu/fish.png");
    	images[5] = GraphicsUtil.loadImage("/menu/passBack.png");
    	images[6] = GraphicsUtil.loadImage("/logo/ps.png");
    	images[7] = GraphicsUtil.loadImage("/menu/about.png");
    	images[8] = GraphicsUtil.loadImage("/menu/help.png");
    	images[9] = GraphicsUtil.loadImage("/menu/word2.png");
        images[10] = GraphicsUtil.loadImage("/menu/passBack2.png");
        images[11] = GraphicsUtil.loadImage("/logo/last.png");
        // The player is created only once; when it already exists and sound is on, it is stopped
        // and restarted from the beginning.
        if(GameScene.music != null) {
        	if(GameScene.soundOn) {
        		GameScene.music.stop();
        		GameScene.music.play();
        	}
        } else{
        	GameScene.music = new MidiPlayer("/sound/game.mid", 0, -1);
			if(GameScene.soundOn) {
				GameScene.music.play();
			}
        }
        screenState = 2;
    	fishFrame = 0;
    	tick = 0;
    }
    
    public final void paint(final Graphics g) {
    	if(pauseState > 0) {
    		g.setClip(0, 0, 240, 320);
    		g.setColor(0x00000000); //black
    		g.fillRect(0, 0, 240, 320);
    		g.setColor(0x00ffffff); //white
    		g.drawString("暂停中", 120, 160, Graphics.TOP | Graphics.HCENTER);
    		GraphicsUtil.drawButtons(g, false, true, 0, 1);
    		return;
    	}
    	switch(screenState) {
    		case 0:
    			clearScreen(g, 0x00000000);
    			
    			GraphicsUtil.drawFrame(g, images[4], fishFrame, 47, 36, 15, 260);
    			g.drawImage(images[5], 126, 70, Graphics.TOP | Graphics.HCENTER);
    			// Digits sit between the two backing images; the level is shown as level + 1.
    			GraphicsUtil.drawNumber(g, images[3], 60, 154, 46, 53, 2, GameScene.level+1, 2);
    			g.drawImage(images[10], 126, 70, Graphics.TOP | Graphics.HCENTER);
    			GraphicsUtil.drawButtons(g, true, true, 4, 1);
    			break;
    		case 2:
    			g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP );
    			g.drawImage(images[6], 120, yPositions[0], Graphics.TOP | Graphics.HCENTER);
    			g.drawImage(images[9] , 56, yPositions[1], 0);
    			// Only the selected item's word is drawn, in 75 by 24 tiles.
    			GraphicsUtil.drawTile(g, images[1], 0,itemFrames[selectedItem], 75, 24, 82, yPositions[1]);
    			// The arrows jitter in opposite directions. When tick % 10 is 6..9 they sit at 42
    			// and 163, and when it is 0..5 they sit at 43 and 162.
    			GraphicsUtil.drawTile(g, images[2], 0, 0, 33, 24, 42 +  (tick % 10 > 5 ? 0 : 1), yPositions[1]);
    			GraphicsUtil.drawTile(g, images[2], 1, 0, 33, 24, 162 + (tick % 10 > 5 ? 1 : 0), yPositions[1]);
    			break;
    		case 3:
    			clearScreen(g, 0x00000000);
    			g.setColor(0x00ffffff);
    		
    			if(GameScene.soundOn) {
					g.drawString("声音：关闭？", 120, 160, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("声音：开启？", 120, 160, Graphics.TOP | Graphics.HCENTER);
				}
    			GraphicsUtil.drawButtons(g, true, true, 4, 1);
    			
    			break;
    		case 4:
    			clearScreen(g, 0x00000000);
    			g.drawImage(images[8], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    			GraphicsUtil.drawButtons(g, true, true, 4, 1);
    		
    			break;
    		case 5:
    			clearScreen(g, 0x00000000);
    			g.drawImage(images[7], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    			GraphicsUtil.drawButtons(g, true, true, 4, 1);
    			break;
    		case 6:
    			clearScreen(g, 0x00000000);
    			g.setColor(0x00ffffff);
    			g.drawString("是否退出", 120, 160, Graphics.TOP | Graphics.HCENTER);
    		
    			GraphicsUtil.drawButtons(g, true, true, 8, 9);
    			break;
    		case 8:
    			clearScreen(g, 0x00000000);
    			g.setColor(0x00ffffff);
    		
    			g.drawImage(images[11], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    			GraphicsUtil.drawButtons(g, true, true, 8, 9);
    			break;
    	}
    	
    }
    
    public final void update() {
    	if(pauseState > 0)
			return;
    	// Steps the fish frame every fourth tick, cycling 0..4.
    	if( tick % 4 == 0 ) {
    		fishFrame = ++fishFrame > 4 ? 0 : fishFrame;
    	}
        inputDelay = ++inputDelay >  10000 ? 0 : inputDelay;
        tick = ++tick > 1000000 ? 0 : tick;
    }
    
    //key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key
    public final void handleKey(final int key) {
    	if(pauseState > 0) {
			// Same pause handling as the game scene: only state 2 resumes, on the right soft key.
			if(pauseState == 2 && key == -7) { //popup
				if(GameScene.soundOn && GameScene.music != null) {
					GameScene.music.stop();
					GameScene.music.play();
					pauseState = 0;
				}
				pauseState = 0; //resume
			}
			return;
		}
    	// The counter is reset only when a key gets through. For example, a key accepted at count
    	// 7 resets it to 0, so keys during the next three updates are dropped.
    	if(inputDelay < 4)
    		return;
    	inputDelay = 0;
    	switch(screenState) {
	    	case 0: //level pick part
                switch(key) {
					case -6:
					case -5:
						// Fire or the left soft key starts the game through setState(3, 4).
						navigator.setState(3, 4);
						break;
					case -4:
					case -2:
						// Right or down moves to the next level and left or up to the previous
						// one, wrapping across 0..19.
						GameScene.level = ++GameScene.level > 19 ? 0 : GameScene.level;
						break;
					case -3:
					case -1:
						GameScene.level = --GameScene.level < 0 ? 19 : GameScene.level;
						break;
					case -7:
					    // Backing out also resets the chosen level to 0.
					    GameScene.level = 0;
					    screenState = 2;	
						break;
				}
                break;
	    	case 1: 
				break;
	    	case 2: //main menu
	    		switch(key) {
					case -6:
					case -5:
						switch(selectedItem) {
							case 0: //level
								screenState = 0;
								break;
							case 1: //more games
								ScreenManager.midlet.showWap();
							    break;
							case 2: //help
								screenState = 4;
								break;
							case 3: //sound
								screenState = 3;
								break;
							case 4 : //about
								screenState = 5;
								break;
							case 5: //exit
							    screenState = 6;
							    break;
						}
						break;
					case -4:
					case -2:
						// Wraps across all six items, so down from 5 returns to 0.
						selectedItem = ++selectedItem > itemFrames.length - 1 ? 0 : selectedItem;
						break;
					case -3:
					case -1:
						selectedItem = --selectedItem < 0 ? itemFrames.length - 1 : selectedItem;
						break;
				}
	    		break;
	    	case 3: //direct sound toggle
	    		switch(key) {
					case -6:	
					case -5:
						// Toggles soundOn and then acts on the new value, as in the game scene.
						if(GameScene.soundOn = !GameScene.soundOn) {
							GameScene.music.stop();
							GameScene.music.play();
						} else {
							GameScene.music.stop();
						}
					
						break;
					case -7:
						screenState = 2;
						break;
				}
	    		break;
	    	case 4: //help
	    		switch(key) {
					case -6:
					case -7:
					case -5:
						// Resets tick so the arrow jitter restarts in the same phase.
						showMainMenu();
						break;
					
				}
	    		break;
	    	case 5: //about
                switch(key) {
					case -6:
					case -7:
					case -5:
						showMainMenu();
						break;
					
				}
                break;
	    	case 6: //exit confirm
	    	    switch(key) {
					case -6:
						// Stops, releases and clears the shared player; a later MenuScene would
						// create a new one.
						if(GameScene.music != null) {
							GameScene.music.stop();
							GameScene.music.release();
							GameScene.music = null;
						}
						screenState = 8;
						break;
					case -7:
						screenState = 2; //return back to main menu
						break;
				}
	    	    break;
	    	case 8: //exit screen
	    	    switch(key) {
					// Right soft key exits; left soft key calls showWap and then exits. The return
					// skips the rest of the method.
					case -7:
					    ScreenManager.exit();
					    return;
					case -6:
						ScreenManager.midlet.showWap();
						ScreenManager.exit();
						return;
				}
	    	    break;
    	}
    }
    /**
     * Fills the full 240 by 320 screen without changing the clip.
     */
    private static void clearScreen(Graphics gfx, final int color) {
		gfx.setColor(color);
		gfx.fillRect(0, 0, 240, 320);
	}
    
    private void showMainMenu() {
    	tick = 0;
    	screenState = 2;
    }
    public final void showDialog() {
		pauseState = 2;
	}
    public final void pause() {
		pauseState = 1;
		if(GameScene.soundOn && GameScene.music != null) {
			GameScene.music.stop();
		}
	}
}
