/*
 * Runs the in-game screen: it loads the game images, creates the GameBoard and the Stage of
 * bubbles and fish, and steps a state machine. The states are 0 play, 1 option menu, 2 level
 * passed, 3 help, 5 sound toggle, 6 died and 7 back-to-menu prompt. paint layers the play field
 * and then adds the overlay for the current state. update moves the decorations and the board only
 * in state 0, and handleKey routes keys by state. A nonzero pauseState overrides all three. level,
 * soundOn and music are static and shared with MenuScene.
 */
package unnamed;

import abcd.GraphicsUtil;
import abcd.ScreenManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	/**
	 * Size of one tile in the menu words image; the option box is laid out from it.
	 */
	private int[] menuItemSize = {75, 24}; //menu item width and height
	/**
	 * Reset to zero by release.
	 */
	public static int boardX = 0;
    
	public static int boardY = 0;
    /**
     * Zero-based level index, wrapped to 0..19 here and in MenuScene; shown on screen as level +
     * 1.
     */
    public static int level = 0;
    
    /**
     * Created by the MenuScene constructor and shared by both scenes.
     */
    public static MidiPlayer music = null;
    public static boolean soundOn = false; // default is off
    /********** Images for game ***************/
    public Image background = null;
    public Image brick = null;
    public Image box = null;
    public Image wall = null;
    public Image trap = null;
    public Image lift = null;
    
    /********* For cursors **********/
    public Image[] cursors = null;
    
    /******* Decorations **********/
    public Image bubble = null;
    public Image[] fishes = null; //for drawing fishes
    
    public Image smoke = null;
    /**
     * Indices 1, 3 and 6 are never loaded and stay null.
     */
    private Image[] uiImages = null; //0: menu words; 2: arrow; 4: dead; 5: pass; 7: help
    
    public GameBoard board = null;
    public Stage stage = null;
    private ScreenManager navigator = null;
    /**
     * 0 play, 1 option menu, 2 pass, 3 help, 5 sound, 6 die, 7 back to main menu.
     */
    public int state = 0;
    /**
     * Counts update calls and wraps past 1000000; its parity makes the level-count frames jitter.
     */
    public int tick = 0;
    
    public int selectedOption = 0;
    /**
     * Position i is the action index matched in handleKey state 1, so reordering rows here changes
     * which action each entry runs.
     */
    private int[] menuOptions = { //rows of the menu words image
    	6, //continue
    	4, //replay
    	1, //help
    	7, //sound
    	5 //main menu
    };
    
    private byte pauseState = 0; //0: running; 1: paused; 2: paused, right soft key resumes
    /**
     * Images are loaded before the board is created, and the board is handed this scene.
     */
    public GameScene(ScreenManager screenManager) {
    	navigator = screenManager;
    	wall = GraphicsUtil.loadImage("/game/wall.png");
    	box = GraphicsUtil.loadImage("/game/box_2.png");
    	background = GraphicsUtil.loadImage("/game/gamebg.png");
    	trap = GraphicsUtil.loadImage("/game/trap.png");
    	lift = GraphicsUtil.loadImage("/game/lift.png");
    	
    	cursors = new Image[2];
    	cursors[0] = GraphicsUtil.loadImage("/game/cursor0.png");
    	cursors[1] = GraphicsUtil.loadImage("/game/cursor1.png");
    	
    	bubble = GraphicsUtil.loadImage("/game/paopao_1.png");
    	fishes = new Image[3];
    	fishes[0] = GraphicsUtil.loadImage("/game/fish1.png");
    	fishes[1] = GraphicsUtil.loadImage("/game/fish2.png");
    	fishes[2] = GraphicsUtil.loadImage("/game/fish3.png");
    	
    	smoke = GraphicsUtil.loadImage("/game/smoke.png");
    	
    	uiImages = new Image[8];
    	uiImages[0] = GraphicsUtil.loadImage("/menu/word.png");
    	uiImages[2] = GraphicsUtil.loadImage("/ui/arrow.png");
    	uiImages[4] = GraphicsUtil.loadImage("/ui/dead.png");
    	uiImages[5] = GraphicsUtil.loadImage("/ui/pass.png");
    	uiImages[7] = GraphicsUtil.loadImage("/menu/help.png");
    	
    	///***Create InGame Board
    	board = new GameBoard(this);
    	
     	stage = new Stage();
	    state = 0;
	}
    
    public final void paint(final Graphics g) {
    	// The pause screen replaces the whole frame and returns early, so nothing underneath is
    	// drawn.
    	if(pauseState > 0) {
    		g.setClip(0, 0, 240, 320);
    		g.setColor(0x00000000); //black
    		g.fillRect(0, 0, 240, 320);
    		g.setColor(0x00ffffff); //white
    		g.drawString("暂停中", 120, 160, Graphics.TOP | Graphics.HCENTER);
    		GraphicsUtil.drawButtons(g, false, true, 0, 1);
    		return;
    	}
    	// Help (3) and back-to-menu (7) paint a full black screen instead, so the play field is
    	// skipped for them.
    	if(state == 0 || state == 1 || state == 2 || state == 5 || state == 6) {
    		
    		if(stage != null) {
    			drawBackground(g, stage, this);
    			stage.paintEffects(g, this);
    			stage.paintOverlay(g, this);
    		}
    		if(board != null)
    			board.draw(g, this);
    		// Effects and overlay are painted again after the board, so the board sits between two
    		// passes of them, with the level counter last on top.
    		if(stage != null) {
    			stage.paintEffects(g, this);
    			stage.paintOverlay(g, this);
    			drawLevelCount(g, stage, this);
    		}
    	}
    	switch(state) {
    		//***IN GAME
	    	case 0:
	    		GraphicsUtil.drawButtons(g, true, false, 0, 0);
	    		break;
	    		//***IN GAME ENDS
	    		
	    		
	    		//***DESELECT OPTION MENU
	    	case 1:
	    		drawOptionMenu(g, this);
	    		break;
	    	case 2: //pass
	    		drawPassUI(g, this);
	    		break;
	    	case 3: //help
	    		drawHelpUI(g, this);
	    		break;
	    	case 5: //sound opt
	    		drawSoundUI(g, soundOn);
	    		break;
	    		
	    	case 6: //die
	    		drawDieUI(g, this);
	    		break;
	    	case 7: //back to main menu
	    		drawBackToMenuUI(g);
	    		break;
    	}
    }
    
    //background, bubbles and fishes
    private static void drawBackground(final Graphics g, final Stage stage, final GameScene scene) {
    	g.drawImage(scene.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    	// Only decorations not marked inFront are drawn behind the board here.
    	for(int i = 0; i < stage.bubbles.length; i++) {
    		if(stage.bubbles[i] != null && !stage.bubbles[i].inFront)
    			stage.bubbles[i].draw(g, scene);
    	}
    	for(int i = 0; i < stage.fishes.length; i++) {
    		if(stage.fishes[i] != null && !stage.fishes[i].inFront)
    			stage.fishes[i].draw(g, scene);
    	}
    }
    
    private static void drawLevelCount(final Graphics g, final Stage stage, final GameScene scene) {
    	// Restores the full-screen clip before the counter is drawn.
    	g.setClip(0, 0, 240, 320);
    	g.drawImage(stage.images[0], 215, 3, Graphics.TOP | Graphics.RIGHT);
    	// level + 1 is drawn, so index 0 shows as 1 and index 19 as 20.
    	GraphicsUtil.drawNumber(g, stage.images[1], 215, 5, 11, 16, 2, level + 1, 2);
    	// On indices 10 and 19 two frames are drawn at each side, shifted one pixel by tick % 2 on
    	// alternate updates; they are hidden while the die overlay is up.
    	if(level == 10 || level == 19) {
    		if(scene.state != 6) {
    			GraphicsUtil.drawFrame(g, stage.images[2], 1, 32, 32, 206 + scene.tick % 2, 20);
    			GraphicsUtil.drawFrame(g, stage.images[2], 0, 32, 32, 2 + scene.tick % 2, 20);
    		}
    	}
    }
    
    private static void drawOptionMenu(final Graphics g, final GameScene scene) {
    	g.setClip(0, 0, 240, 320);
    	g.setColor(0x00000000);
    	// With five 24-pixel rows the outline is 78 by 123 at (86,139), and the fill is inset one
    	// pixel.
    	g.drawRect(86, 139, scene.menuItemSize[0] + 3, scene.menuOptions.length * scene.menuItemSize[1] + 3);
    	g.setColor(0x00ef8b02);
    	g.fillRect(87, 140, scene.menuItemSize[0] + 2, scene.menuOptions.length * scene.menuItemSize[1] + 2);
    	g.setColor(0x00ffffff);
    	// The highlight row sits at 141 + selectedOption * 24; for example option 2 gives y = 189.
    	g.fillRect(88, 141 + scene.selectedOption * scene.menuItemSize[1], scene.menuItemSize[0], scene.menuItemSize[1]);
    	for(int i = 0; i < scene.menuOptions.length; i++) {
    		GraphicsUtil.drawTile(g, scene.uiImages[0], 0, scene.menuOptions[i], scene.menuItemSize[0], scene.menuItemSize[1], 88, 141 + i * scene.menuItemSize[1]);
    	}
    	GraphicsUtil.drawButtons(g, true, true, 4, 10);
    }
    
    private static void drawPassUI(final Graphics g, final GameScene scene) {
    	g.drawImage(scene.uiImages[5], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
    	GraphicsUtil.drawButtons(g, true, false, 4, 0);
    }
    
    private static void drawHelpUI(final Graphics g, final GameScene scene) {
    	g.setClip(0, 0, 240, 320);
    	g.setColor(0x00000000);
    	g.fillRect(0, 0, 240, 320);
    	g.drawImage(scene.uiImages[7], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    	GraphicsUtil.drawButtons(g, true, true, 4, 1);
    }
    
    private static void drawSoundUI(final Graphics g, final boolean on) {
    	g.setColor(0x00000000);
    	g.fillRect(0, 0, 240, 320);
    	g.setColor(0x00ffffff);
    	if(on) {
    		g.drawString("声音：关闭？", 120, 160, Graphics.TOP | Graphics.HCENTER);
    	} else {
    		g.drawString("声音：开启？", 120, 160, Graphics.TOP | Graphics.HCENTER);
    	}
    	GraphicsUtil.drawButtons(g, true, true, 4, 1);
    }
    
    private static void drawDieUI(final Graphics g, final GameScene scene) {
    	g.drawImage(scene.uiImages[4], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
    	GraphicsUtil.drawButtons(g, true, true, 2, 3);
    }
    
    private static void drawBackToMenuUI(final Graphics g) {
    	g.setColor(0x00000000);
    	g.fillRect(0, 0, 240, 320);
    	g.setColor(0x00ffffff);
    	g.drawString("返回主菜单", 120, 160, Graphics.TOP | Graphics.HCENTER);
    	GraphicsUtil.drawButtons(g, true, true, 8, 9);
    }
    
	/**
	 * While paused the method returns before tick advances, so all animation freezes.
	 */
	public final void update() {
		if(pauseState > 0)
			return;
		switch(state) {
			//***GAME LOOPING LOGIC
			case 0:
				//***LOGIC EQUALS
				if(stage != null) {
					updateStage(stage);
					
				}
				if(board != null) {
					board.update();
				}
				//***LOGIC ENDS
				break;
			//***GAME LOOPING LOGIC ENDS
			
		}
		if(++tick > 1000000)
			tick = 0;
	}
	
	//spawns and moves bubbles and fishes
	private static void updateStage(final Stage stage) {
		// canSpawn is true only on ticks where stage.tick is a multiple of spawnInterval. The
		// interval is re-rolled at that moment, so with interval 90 at tick 90 and a new interval
		// of 100, the next spawn comes at tick 100 rather than 190.
		if(stage.tick % stage.spawnInterval == 0) {
			stage.spawnInterval = GraphicsUtil.randomRange(90, 120);
			stage.canSpawn = true;
		} else {
			stage.canSpawn = false;
		}
		for(int i = 0; i < stage.bubbles.length; i++) {
			// The break after filling the first empty slot stops the loop, so bubbles in later
			// slots are not moved on a spawn tick.
			if(stage.bubbles[i] == null && stage.canSpawn) {
				stage.bubbles[i] = new Bubble();
				break;
			}
			if(stage.bubbles[i] != null) {
				Bubble b = stage.bubbles[i];
				if(b.state == 1) {
					// Bubbles rise 3 pixels per tick below y = 160 and 4 above it. Once y goes
					// below 0 the state becomes 0, and the slot is freed on the same pass.
					if(b.y > 160) {
						b.y -= 3;
					} else if(b.y < 0) {
						b.state = 0;
					} else {
						b.y -= 4;
					}
					// Advances the bubble frame every fourth tick, cycling 0..3.
					if(b.tick % 4 == 0) {
						b.frame = ++b.frame > 3 ? (byte) 0 : b.frame;
					}
					if(++b.tick > 100000) {
						b.tick = 0;
					}
				}
				if(stage.bubbles[i].state == 0) {
					stage.bubbles[i] = null;
				}
			}
		}
		for(int i = 0; i < stage.fishes.length; i++) {
			if(stage.fishes[i] == null && stage.canSpawn) {
				byte kind = (byte) GraphicsUtil.randomRange(1, 3);
				// Each kind uses two consecutive fishSizes entries; kind 2 uses indices 2 and 3.
				stage.fishes[i] = new Fish(kind, stage.fishSizes[kind - 1 << 1], stage.fishSizes[(kind - 1 << 1) + 1], GraphicsUtil.randomRange(1, 3));
				// As with bubbles, a spawn ends the loop for this tick.
				break;
			}
			if(stage.fishes[i] != null) {
				Fish fish = stage.fishes[i];
				switch(fish.state) {
					case 1:
						// fish.frame counts ticks; every fifth one steps frameIndex, wrapping to 0
						// after the last entry of frameSequence.
						if(fish.frame % 5 == 0) {
							fish.frameIndex = ++fish.frameIndex > fish.frameSequence.length - 1 ? (byte) 0 : fish.frameIndex;
						}
						// Variant 1 moves left until x < -50, and variant 2 moves right until x >
						// 240. Either exit sets state 0, which frees the slot below; any other
						// variant leaves x unchanged.
						switch(fish.variant) {
							case 1: //swimming left
								fish.x -= fish.speed;
								if(fish.x < -50) {
									fish.frame = 0;
									fish.state = 0;
								}
								break;
							case 2: //swimming right
								fish.x += fish.speed;
								if(fish.x > 240) {
									fish.frame = 0;
									fish.state = 0;
								}
								break;
						}
						break;
				}
				if(++fish.frame > 100000) {
					fish.frame = 0;
				}
				if(stage.fishes[i].state == 0) {
					stage.fishes[i] = null;
				}
			}
		}
		if(++stage.tick > 100000) {
			stage.tick = 0;
		}
	}
	
	//key codes: -1 up, -2 down, -5 fire, -6 left soft key, -7 right soft key
	public final void handleKey(final int key) {
		// Only the dialog pause (2) leaves on the right soft key, restarting music from the start
		// when sound is on. Pause state 1 swallows every key here.
		if(pauseState > 0) {
			if(pauseState == 2 && key == -7) { //popup
				if(soundOn) {
					music.stop();
					music.play();
					pauseState = 0;
				}
				pauseState = 0; //resume
			}
			return;
		}
		
		switch(state) {
		
			//***LOGIC EQUALS
			case 0:
				switch(key) {
					// The left soft key opens the option menu with its first entry selected; any
					// other key goes to the board.
					case -6:
						selectedOption = 0;
						state = 1;
						break;
					default:
						if(board != null) {
							board.handleKey(key, this);
						}
				}
				//***LOGIC ENDS
				break;
			//***LOGIC EQUALS ENDS
			
			//***MENU OPTS LOGIC
			case 1:
				switch(key) {
					case -2:
						// Selection wraps at both ends: down from 4 goes to 0, and up from 0 goes
						// to 4.
						selectedOption = ++selectedOption > menuOptions.length - 1 ? 0 : selectedOption;
						break;
					case -1:
						selectedOption = --selectedOption < 0 ? menuOptions.length - 1 : selectedOption;
						break;
					case -5:
					case -6:
						switch(selectedOption) {
							case 0: //continue
								selectedOption = 0;
								state = 0;
								break;
							case 1: //replay
								if(board != null) {
									board.reloadLevel();
								}
								break;
							case 2: //help
								state = 3;
								break;
							case 3: //sound
								state = 5;
								break;
							case 4: //main menu
								state = 7;
								break;
						}
						break;
					// The right soft key closes the menu from any selection.
					case -7:
						selectedOption = 0;
						state = 0;
						break;
				}
				break;
			//***MENU OPTS LOGIC ENDS
			//***PASS LOGIC
			case 2:
				switch(key) {
					case -5:
					case -6:
						// Advances the level, wrapping 19 to 0, and then reloads the board for it.
						level = ++level > 19 ? 0 : level;
						if(board != null) {
							board.reloadLevel();
						}
						break;
				}
				break;
			//***PASS LOGIC ENDS
			//***HELP
			case 3:
				// Fire and both soft keys return from help to the option menu.
				switch(key) {
					case -5:
					case -6:
					case -7:
					
								state = 1;
								break;
				
				}
				break;
			//***HELP ENDS
			
			case 4:
				switch(key) {
					case -5:
					case -6:
					case -7:
						state = 1;
				
						break;
				}
				break;
				//***SELECT POP UP SOUND OPT
			case 5:
				switch(key) {
					case -5:
					case -6:
						// The assignment toggles soundOn first and then branches on the new value:
						// turning on restarts playback from a stop, and turning off only stops.
						if(soundOn = !soundOn) {
							music.stop();
							music.play();
						} else {
							music.stop();
						}
						break;
					case -7:
						state = 1;
						break;
				}
				break;
				//***SELECT POP UP SOUND OPT ENDS
				//***DIE STATE
			case 6:
				switch(key) {
					case -7:
						// The right soft key leaves through the ScreenManager with setState(4, 3),
						// the same call state 7 uses.
						navigator.setState(4, 3);
						break;
						
					case -6:
						
								board.reloadLevel();
								break;
				}
				break;
				//***DIE STATE ENDS
				//***BACK TO MAIN MENU
			case 7:
				switch(key) {
					case -7:
						state = 1;
						break;
					case -6:
						
								navigator.setState(4, 3);
								break;
				}
				
				
		}
	}
	
	/**
	 * Only the two bottom corner regions react, spanning y 295 to 320: x 0 to 44 acts as the left
	 * soft key and x 196 to 240 as the right; other taps are ignored.
	 */
	public final void handlePointer(final int x, final int y) {
		//left soft key area
		if( GraphicsUtil.contains(x, y, 0, 295, 44, 320)) {
			handleKey(-6);
			return;
		}
		//right soft key area
		if( GraphicsUtil.contains(x, y, 196, 295, 240, 320)) {
			handleKey(-7);
			return;
		}
		
	}
	/****************** MEMORY MANAGE ****************************/
	public final void release() {
		System.gc();
		wall = null;
		brick = null;
		background = null;
		trap = null;
		lift = null;
		cursors[0] = null; cursors[1] = null; cursors = null;
		bubble = null;
		smoke = null; 
		if(fishes != null) {
			for(int i = 0; i < fishes.length; i++)
				fishes[i] = null;
			fishes = null;
		}
		if(uiImages != null) {
			for(int i = 0; i < uiImages.length; i++)
				uiImages[i] = null;
			uiImages = null;
		}
		boardX = 0;
		boardY = 0;
		
		System.gc();
		
		if(board != null) {
			board.release();
			board = null;
		}
		
		if(stage != null) {
			stage.release();
			stage = null;
		}
		navigator = null;
		System.gc();
	}

	/**
	 * State 2 lets the right soft key resume in handleKey.
	 */
	public final void showDialog() {
		pauseState = 2;
	}
	
	/**
	 * State 1 stops music when sound is on; handleKey does not clear this state.
	 */
	public final void pause() {
		pauseState = 1;
		if(soundOn && music != null) {
			music.stop();
		}
	}
}
