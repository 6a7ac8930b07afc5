/*
 * Runs the whole game as a frame-driven state machine on one canvas. The constructor starts a
 * thread that requests a repaint about every frameDelay milliseconds whenever no paint is in
 * progress. paint then dispatches on gameState to the intro, menu, text pages, level loading,
 * play, score tally, ending, story and save-loading screens. Key events become bit codes that are
 * ORed into keysHeld and queued in a small ring buffer, which the draw methods drain with pollKey,
 * so all input is handled inside paint. Settings and progress live in the "GoGoStone" record
 * store: records 1 to 8 hold per-level completion and rating, and record 9 holds the saved level,
 * a count and the sound flag.
 */
package tjge;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

	/**
	 * Labels are picked through the indices in menuOrder, so index 7 appears only when hideNotify
	 * adds it to the rotation. Entry 2 is rewritten at runtime: its first five characters are kept
	 * and " 开" or " 关" is appended.
	 */
	public static final String[] menuLabels = { "新的游戏", "载入游戏", "声音模式:", "帮   助",
			"关   于", "关卡选择", "退   出", "返回游戏" };
	/**
	 * Filled with one rating label per level, "关卡 n 评价:" followed by 优秀, 良好 or 未知, each time the
	 * level-select entry is chosen from the menu.
	 */
	public String[] recordTexts = new String[8];
	public static int screenWidth = 176;
	/**
	 * The constructor sets this to 204; most drawing code uses literal sizes rather than these
	 * fields.
	 */
	public static int screenHeight = 208;
	public static GameMIDlet midlet;
	public static GameScreen instance;
	/**
	 * Values paint handles: 1 intro, 2 loading a level, 4 and 23 main menu, 6 help and 7 about
	 * pages, 10 playing, 11 ending, 18 game over, 22 level select, 24 score tally, 25 loading a
	 * save, 27 story.
	 */
	public int gameState;
	/**
	 * Bit mask of keys currently down, built from mapKeyCode bits; a press sets its bit and a
	 * release clears only that bit.
	 */
	public int keysHeld;
	/**
	 * Code of the latest press, reset to 0 on any release; drawEnding and drawStory read it to
	 * speed up scrolling while a down key is held.
	 */
	public int lastKey;
	public Level level;
	public Loader loader;
	public Board board;
	public Credits credits = null;
	public ScoreScreen score = null;

	/**
	 * Target milliseconds between repaint requests in run; every frame countdown in this class is
	 * counted in these frames.
	 */
	protected long frameDelay = 100L;
	// Volatile: run() polls these while the host's thread paints and stop clears them
	protected volatile Thread thread;
	protected volatile boolean running;
	protected volatile boolean painting;

	/**
	 * Shared counter: loadLevel steps it from 0 to 5, the loading bar is loadStep * 16 pixels
	 * wide, and the game-over state reuses it to count frames before the menu returns.
	 */
	public int loadStep;
	/**
	 * Zero-based level index from 0 to 7; its record in the store is selectedLevel + 1.
	 */
	public int selectedLevel;
	public boolean hasSave = false;
	/**
	 * Frames the "no save" message stays up before drawLoadScreen returns to the menu.
	 */
	public int loadTimeout = 10;

	private Image imageTop;
	private Image imageBottom;

	private Image titleLogo1;
	private Image titleLogo2;
	private Image titleLogo3;
	private Image titleLogo4;
	private Image titleLogo5;

	/**
	 * Current help or about page, from 0 to lastPage.
	 */
	private int pageIndex;
	private String pageText;

	/**
	 * Mirrors byte 2 of record 9: read in initRecordStore, flipped by the sound menu entry, and
	 * checked by playSound before any player starts.
	 */
	private static boolean soundOn;
	/**
	 * Counts painted frames; drawIntroLogos fires each splash on an exact value and resets it to 0
	 * when it hands over to the menu.
	 */
	private long frameCount;

	/**
	 * playSound sets this to 2 and each paint decrements it, so paint deallocates a stopped player
	 * no earlier than the third paint after the start.
	 */
	public static int soundTimer;
	/**
	 * 1 when record 1 shows a completed level and the selector is drawn, 3 when nothing is
	 * completed and a message is shown; drawLevelSelect draws nothing for other values.
	 */
	public int levelStatus;
	/**
	 * Frames the "no completed level" message stays before the level selector returns to the menu.
	 */
	public int noRecordTimer = 10;
	/**
	 * Per level, [0] is 1 once completed and [1] is 1 when rated excellent; copied from records 1
	 * to 8.
	 */
	public int[][] levelStats = new int[8][2];
	/**
	 * When true, the next menu-style screen repaints the whole display, including the header and
	 * footer images. Otherwise those screens clip to the band from y 65 to 158 and draw only
	 * there.
	 */
	public boolean needRedraw = true;

	/**
	 * menuState equals menuTarget while the menu is idle and takes menuScrollState during a
	 * scroll. menuScrollDir 1 scrolls down with menuScrollSpeed -3; direction 2 scrolls up with
	 * +3.
	 */
	public int menuState = 1;
	public int menuTarget = 1;
	public int menuScrollState = 2;
	public int menuScrollSpeed = 3;
	public int menuScrollDir = 0;
	/**
	 * Window of five label indices. Slot 2 is the highlighted entry acted on when confirmed, slots
	 * 1 to 3 are drawn when idle, and scrolling shifts the window with wrap between 0 and
	 * menuLastIndex.
	 */
	public int[] menuOrder = new int[] { 5, 6, 0, 1, 2 };
	/**
	 * A downward scroll finishes once menuOffset drops to menuLimit - 3 or lower.
	 */
	public int menuLimit = 65;
	/**
	 * Vertical base of the top menu row during a scroll; 90 is the idle position.
	 */
	public int menuOffset;
	/**
	 * Highest label index in the rotation: 6 normally, 7 when the "return to game" entry is
	 * included.
	 */
	public int menuLastIndex = 6;

	public int lastPage;
	public int selectedStage = 0;
	public static int keyBufferSize = 3;
	/**
	 * Three-slot ring buffer. Equal read and write indices mean empty, so at most two keys wait;
	 * pushKey drops the oldest when a third arrives.
	 */
	protected static int[] keyBuffer = new int[keyBufferSize];
	protected static int keyWriteIndex = 0;
	protected static int keyReadIndex = 0;

	public static int maxPlayers = 4;
	/**
	 * One MIDI player per entry of u.bin, filled by loadSounds; playingIndex is the one last
	 * started, or -1 when none is held.
	 */
	public static Player[] players = new Player[maxPlayers];
	public static int playingIndex = -1;
	/**
	 * Set by drawLoadScreen with the saved counts; resetLevelFlags copies the counts into the
	 * board after the level finishes loading and clears the flag.
	 */
	public static boolean pendingLevelLoad = false;
	public static int pendingCountOnes;
	public static int pendingCountTens;
	/**
	 * scoreStep is the phase of drawScoreScreen (0 snapshot, 1 first count, 2 second count, 3
	 * prompt), and stepTimer is its frame countdown, 5 at the start of each tally.
	 */
	public int scoreStep = 0;
	public int targetScore;
	public int currentScore;
	public int scoreHundredsShown;
	public int scoreTensShown;
	public int scoreOnes;
	public int stepTimer = 5;
	/**
	 * Set after the game-over screen has been drawn once; from then on state 18 only counts
	 * frames.
	 */
	public boolean gameOver = false;
	/**
	 * 1 when every level record is rated excellent, 2 otherwise; selects the ending text, how far
	 * it scrolls and whether the final image appears.
	 */
	public int endingType;
	public int endingStep;
	public int endingTimer;
	public String endingText;
	/**
	 * Per-frame change of endingY. It is -1 normally and falls by 2 each frame while a down key is
	 * held, so the scroll speeds up: -3, -5, -7 and so on.
	 */
	public int scrollY;
	public int endingY;
	public Image endingImage;
	public String storyText;
	/**
	 * Same scheme as the ending fields, for the opening story: storyY moves by storyScroll each
	 * frame.
	 */
	public int storyStep;
	public int storyY;
	public int storyScroll;

	/**
	 * The thread starts before running is set, so run spins without repainting until running
	 * becomes true a few lines later. The first painted frame is state 1, the intro.
	 */
	public GameScreen(GameMIDlet midlet) {
		try {
			setFullScreenMode(true);
			GameScreen.midlet = midlet;
			GameScreen.instance = this;
			GameScreen.screenWidth = 176;
			GameScreen.screenHeight = 204;
			gameState = 1;
			thread = new Thread(this);
			thread.start();
			running = true;
			painting = false;
			loadStep = 0;
		} catch (Exception e) {
			System.out.println("GameScreen::loadImages failed");
		}
		setFullScreenMode(true);
	}

	/**
	 * Maps a screen id to a new object bound to this canvas: 0 gives a Board, 6 a Credits, 15 a
	 * ScoreScreen, and any other id a Transition.
	 */
	public final Screen createScreen(int screenId, Info info) {
		switch (screenId) {
		case 0:
			return new Board(screenId, info, this);
		case 6:
			return new Credits(screenId, info, this);
		case 15:
			return new ScoreScreen(screenId, info, this);
		default:
			return new Transition(screenId, info, this);
		}
	}

	/**
	 * painting stays true for the whole call, so run requests no further repaint in the meantime.
	 * A state that throws is printed and skips the frameCount increment, so drawIntroLogos retries
	 * the same step on the next frame.
	 */
	public final void paint(Graphics g) {
		painting = true;
		soundTimer--;
		// The player is released only after at least three paints and once it no longer reports
		// STARTED; clearing playingIndex lets playSound start another.
		if (playingIndex >= 0
				&& soundTimer < 0
				&& players[playingIndex].getState() != Player.STARTED) {
			players[playingIndex].deallocate();
			playingIndex = -1;
		}
		// Every frame starts with the large bold system font; screens that want small text set it
		// themselves.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		try {
			switch (gameState) {
			case 1:
				this.drawIntroLogos(g);
				break;
			case 2:
				// While loading, the title music on player 0 is stopped, and loadLevel advances
				// one step per frame.
				if (players[0].getState() == Player.STARTED) {
					players[0].stop();
				}
				this.loadLevel(selectedLevel);
				g.setClip(0, 0, 176, 208);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);
				g.setColor(255, 204, 0);
				g.drawString("游戏读取中,", 10, 60, Graphics.TOP | Graphics.LEFT);
				g.drawString("请等待一会. . . . .", 50, 90, Graphics.TOP | Graphics.LEFT);
				g.setColor(16293888);
				g.drawRect(46, 190, 83, 6);
				g.setColor(3282701);
				g.fillRect(47, 191, 82, 5);
				// The fill grows 16 pixels per step, so loadStep 5 gives 80 pixels inside the
				// 82-pixel trough.
				g.setColor(255);
				g.fillRect(48, 192, loadStep * 16, 2);
				g.setColor(136);
				g.drawLine(48, 194, 47 + loadStep * 16, 194);
				break;
			case 4:
			case 23:
				this.drawMainMenu(g);
				break;
			case 6:
			case 7:
				g.setClip(0, 65, 176, 93);
				GameScreen.fillBackground(g, 0);
				g.setColor(255, 255, 255);
				// Each page shows three lines starting at line pageIndex * 3.
				this.drawWrappedText(g, this.pageText, 11, 76,
						20, pageIndex * 3, 3, 39423);
				g.setColor(255, 204, 0);
				g.drawString("返回", 10, 158, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("翻页", 166, 158, Graphics.BOTTOM
						| Graphics.RIGHT);
				// The bit mapKeyCode gives codes 22 and -22 turns the page; the one for 21 and -21
				// drops the text and returns to the menu.
				int key = this.pollKey();
				if (key == 1073741824) {
					this.pageIndex += 1;
					// Pages run from 0 to lastPage and then wrap, so help has 11 pages and the
					// about text has 4.
					if (this.pageIndex > this.lastPage) {
						this.pageIndex = 0;
					}
				} else if (key == -2147483648) {
					this.pageText = null;
					this.gameState = 4;
					this.needRedraw = true;
				}
				break;
			case 10:
				// The level updates before it draws, once per frame.
				level.tick();
				level.draw(g);
				break;
			case 11:
				// The background and the header and footer images are drawn once after needRedraw
				// is set; drawEnding then clips to the middle band.
				if (this.needRedraw) {
					GameScreen.fillBackground(g, 0);
					g.drawImage(imageTop, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(imageBottom, 0, 158,
							Graphics.TOP | Graphics.LEFT);
					this.needRedraw = false;
				}
				this.drawEnding(g);
				break;
			case 18:
				// The first frame draws the message and sets gameOver. Every later frame only
				// counts loadStep until it passes 16, so starting from 0 the message holds for 17
				// more frames.
				if (!gameOver) {
					this.drawGameOver(g);
					break;
				}
				this.loadStep += 1;
				if (this.loadStep > 16) {
					this.gameState = 4;
					this.needRedraw = true;
				}
				break;
			case 22:
				this.drawLevelSelect(g);
				break;
			case 24:
				this.drawScoreScreen(g);
				break;
			case 25:
				this.drawLoadScreen(g);
				break;
			case 27:
				this.drawStory(g);
				break;
			}

			this.frameCount += 1L;
		} catch (Exception e) {
			System.out.println("painting error " + e);
		}
		painting = false;
	}

	/**
	 * Up keys (bits 4 and 256) move to the previous level only if it is completed, and wrap from
	 * the first level to the last only if the last is completed. Down keys (8 and 16384) move to
	 * the next level if it is completed, but wrap from the last level back to the first without a
	 * check. Confirm keys start loading the shown level through state 2 with loadStep 0.
	 */
	public final void drawLevelSelect(Graphics g) {
		g.setClip(0, 65, 176, 93);
		GameScreen.fillBackground(g, 0);
		if (this.levelStatus == 1) {
			g.setColor(255, 204, 0);
			g.drawString("关 卡", 25, 100, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("" + (selectedStage + 1), 60, 100, Graphics.TOP
					| Graphics.LEFT);
			if (levelStats[selectedStage][1] == 1) {
				g.drawString("评 价 : 优 秀", 70, 100, Graphics.TOP
						| Graphics.LEFT);
			} else {
				g.drawString("评 价 : 良 好", 70, 100, Graphics.TOP
						| Graphics.LEFT);
			}
			// Up and down arrows around the level number
			g.drawLine(59, 98, 66, 98);
			g.drawLine(60, 97, 65, 97);
			g.drawLine(61, 96, 64, 96);
			g.drawLine(62, 95, 63, 95);
			g.drawLine(59, 118, 66, 118);
			g.drawLine(60, 119, 65, 119);
			g.drawLine(61, 120, 64, 120);
			g.drawLine(62, 120, 63, 120);
			g.drawString("返回", 10, 158, Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawString("确定", 166, 158, Graphics.BOTTOM
					| Graphics.RIGHT);
			int key = this.pollKey();
			if (key == 4 || key == 256) {
				if (selectedStage - 1 >= 0
						&& levelStats[(selectedStage - 1)][0] == 1) {
					selectedStage -= 1;
					return;
				}
				if (selectedStage - 1 < 0 && levelStats[7][0] == 1) {
					selectedStage = 7;
					return;
				}
			} else if ((key == 8) || (key == 16384)) {
				if ((selectedStage + 1 <= 7)
						&& (levelStats[(selectedStage + 1)][0] == 1)) {
					selectedStage += 1;
					return;
				}
				if (selectedStage + 1 > 7) {
					selectedStage = 0;
					return;
				}
			} else if (key == 16 || key == 2048
					|| key == 1073741824) {
				selectedLevel = selectedStage;
				loadStep = 0;
				gameState = 2;
				return;
			} else if (key == -2147483648) {
				gameState = 4;
				this.needRedraw = true;
				return;
			}
		} else {
			// With no completed level, the message counts noRecordTimer down from 10 and then
			// switches back to the menu.
			if (this.levelStatus == 3) {
				noRecordTimer -= 1;
				g.setColor(255, 204, 0);
				g.drawString("没有完成关卡记录!", 30, 100, Graphics.TOP
						| Graphics.LEFT);
				if (noRecordTimer <= 0) {
					gameState = 4;
				}
			}
		}
	}

	/**
	 * When idle, the entries in menuOrder slots 1 to 3 are drawn 30 pixels apart, with slot 2
	 * large and yellow. Up keys start an upward scroll from offset 65 and down keys a downward one
	 * from 90, while confirm keys act on menuOrder[2]. During a scroll, drawMenuScroll animates it
	 * and the key buffer is emptied every frame, so presses made during the animation are dropped.
	 */
	public final void drawMainMenu(Graphics g) {
		if (this.needRedraw) {
			GameScreen.fillBackground(g, 0);
			g.drawImage(imageTop, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(imageBottom, 0, 158, Graphics.TOP | Graphics.LEFT);
			this.needRedraw = false;
		}
		g.setClip(0, 65, 176, 93);
		GameScreen.fillBackground(g, 0);
		if (menuState == menuTarget) {
			for (int i = 0; i < 3; i++) {
				if (i == 1) {
					g.setColor(255, 204, 0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							Font.SIZE_LARGE));
					g.drawString(menuLabels[menuOrder[i + 1]], 88, 90 + i * 30,
							Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.setColor(0, 153, 255);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							Font.SIZE_SMALL));
					g.drawString(menuLabels[menuOrder[i + 1]], 88, 90 + i * 30,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			switch (this.pollKey()) {
			case 4:
			case 256:
				menuState = menuScrollState;
				menuScrollDir = 2;
				menuScrollSpeed = 3;
				menuOffset = 65;
				break;
			case 8:
			case 16384:
				menuState = menuScrollState;
				menuScrollDir = 1;
				menuScrollSpeed = -3;
				menuOffset = 90;
				break;
			case 16:
			case 2048:
			case 1073741824:
				switch (menuOrder[2]) {
				case 0:
					this.gameState = 27;
					this.storyStep = 0;
					Level.paused = false;
					break;
				case 1: {
					byte[] record;
					// Byte 0 of record 9 holds the saved level plus one. The first-run value -1,
					// or any value up to 0, counts as no save, and drawLoadScreen then reports
					// this for 10 frames.
					this.gameState = 25;
					if ((record = GameScreen.instance.loadRecord(9)) != null
							&& record[0] > 0) {
						this.hasSave = true;
						Level.paused = false;
						break;
					}
					this.hasSave = false;
					this.loadTimeout = 10;
					break;
				}
				case 2:
					// Flips soundOn, rewrites the label, stores the flag in byte 2 of record 9 and
					// stops whatever is playing. Any exception is printed, and the remaining steps
					// are skipped.
					try {
						soundOn = !soundOn;
						menuLabels[2] = menuLabels[2].substring(0, 5)
								+ (soundOn ? " 开" : " 关");
						byte[] record = loadRecord(9);
						if (soundOn) {
							record[2] = 1;
						} else {
							record[2] = 0;
						}
						saveRecord(9, record);
						if (playingIndex >= 0) {
							if (players[playingIndex].getState() == Player.STARTED) {
								players[playingIndex].stop();
							}
						}
					} catch (Exception e1) {
						System.out.println("err" + e1);
					}
					break;
				case 3:
					// Help is entry 0 of g.bin and about is entry 1; both always open at their
					// first page.
					this.pageText = this.loadText(0, "/res/g.bin");
					this.gameState = 6;
					this.lastPage = 10;
					this.pageIndex = 0;
					break;
				case 4:
					this.pageText = this.loadText(1, "/res/g.bin");
					this.gameState = 7;
					this.lastPage = 3;
					this.pageIndex = 0;
					break;
				case 5: {
					// Keys queued so far are discarded, and the stats are cleared and reread from
					// records 1 to 8. If record 1 shows no completion, the loop stops at once with
					// the "no record" state. Otherwise each existing record fills levelStats and
					// its rating label.
					this.gameState = 22;
					resetKeyBuffer();
					this.selectedStage = 0;
					for (int i = 0; i < 8; i++) {
						for (int j = 0; j < 2; j++) {
							this.levelStats[i][j] = 0;
						}
					}
					for (int i = 1; i < 9; i++) {
						byte[] record = this.loadRecord(i);
						this.recordTexts[(i - 1)] = (" 关卡 " + i + " 评价:");
						if (i == 1) {
							if (record[0] == 0) {
								this.levelStatus = 3;
								this.noRecordTimer = 10;
								break;
							}
							this.levelStatus = 1;
						}
						if (record != null) {
							this.levelStats[(i - 1)][0] = record[0];
							this.levelStats[(i - 1)][1] = record[1];
							if (record[0] == 1) {
								if (record[1] == 1) {
									this.recordTexts[(i - 1)] = new StringBuffer()
											.append(this.recordTexts[(i - 1)])
											.append("优秀").toString();
								} else {
									this.recordTexts[(i - 1)] = new StringBuffer()
											.append(this.recordTexts[(i - 1)])
											.append("良好").toString();
								}
							} else {
								this.recordTexts[(i - 1)] = new StringBuffer()
										.append(this.recordTexts[(i - 1)])
										.append("未知").toString();
							}
						}
					}
					break;
				}
				case 6:
					midlet.destroyApp(false);
					break;
				case 7:
					// Resumes play in state 10 with the current level object kept; this entry is
					// only in the rotation after hideNotify.
					gameState = 10;
				}
				break;
			}
		} else {
			if (menuState == menuScrollState) {
				// drawMenuScroll sets menuState back to menuTarget when the window shifts, which
				// ends the animation.
				this.drawMenuScroll(g);
				this.resetKeyBuffer();
			}
		}
	}

	/**
	 * Splashes keyed on exact frameCount values. At 0 all five logos load and the first shows; 26
	 * shows the second pair; 40 reads the store settings and shows the fourth; 52 draws the fifth
	 * over it. At 70 the logos are freed, sounds load, music 0 starts, the menu images load and
	 * the state becomes 4. Frames between these values draw nothing. Reading the store at 40 makes
	 * soundOn known before playSound runs at 70.
	 */
	public final void drawIntroLogos(Graphics g) {
		try {
			if (this.frameCount == 0L) {
				titleLogo1 = loadImage(2, "/res/t.bin");
				this.titleLogo2 = loadImage(3, "/res/t.bin");
				this.titleLogo3 = loadImage(4, "/res/t.bin");
				this.titleLogo4 = loadImage(5, "/res/t.bin");
				this.titleLogo5 = loadImage(6, "/res/t.bin");

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleLogo1, screenWidth / 2, 55,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(15407393);
				g.drawString("移动互连 无限可能", screenWidth / 2, 128,
						Graphics.TOP | Graphics.HCENTER);

			} else if (this.frameCount == 26L) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleLogo2, 12, 12, Graphics.TOP | Graphics.LEFT);
				g.drawImage(titleLogo3, 17, 95, Graphics.TOP | Graphics.LEFT);
				g.setColor(10135212);
				g.drawString("星河互动代理发行", 35, 144,
						Graphics.TOP | Graphics.LEFT);

			} else if (this.frameCount == 40L) {

				this.initRecordStore();
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleLogo4, screenWidth / 2, 45,
						Graphics.TOP | Graphics.HCENTER);

			} else if (this.frameCount == 52L) {

				g.drawImage(titleLogo5, screenWidth / 2, 0,
						Graphics.TOP | Graphics.HCENTER);

			} else if (this.frameCount == 70L) {
				titleLogo1 = null;
				this.titleLogo2 = null;
				this.titleLogo3 = null;
				this.titleLogo4 = null;
				this.titleLogo5 = null;
				loadSounds();
				playSound(0, 255);
				imageTop = loadImage(7, "/res/t.bin");
				imageBottom = loadImage(8, "/res/t.bin");

				// Keys gathered during the splashes are discarded so they do not act on the menu.
				this.frameCount = 0L;
				this.keysHeld = 0;
				this.resetKeyBuffer();
				this.gameState = 4;
			}
		} catch (Exception e) {
			System.out.println("GameScreen loadGlobal:" + e);
		}
	}

	// Loads a level over several frames so the progress bar can be drawn
	public final void loadLevel(int level) {
		// Step 0 releases the old level, 2 creates the new one, 3 takes Level.currentLoader and
		// initialises the level, and 5 enters play and resets the board flags. Steps 1 and 4 only
		// advance. An exception leaves loadStep unchanged, so the same step is retried on the next
		// frame.
		try {
			switch (loadStep) {
			case 0:
				if (this.level != null) {
					this.level.release();
				}
				this.level = null;
				this.loadStep = 1;
				break;
			case 1:
				loadStep = 2;
				break;
			case 2:
				this.level = Level.create(this, level);
				loadStep = 3;
				break;
			case 3:
				this.loader = Level.currentLoader;
				this.level.init();
				loadStep = 4;
				break;
			case 4:
				loadStep = 5;
				break;
			case 5:
				gameState = 10;
				resetLevelFlags();
				return;
			}
		} catch (Exception e) {
			System.out.println("Level load err at:" + loadStep + e);
		}
	}

	/**
	 * Clearing thread ends run's loop at its next check, and running false stops repaint requests
	 * at once.
	 */
	public final void stop() {
		running = false;
		thread = null;
	}

	/**
	 * Measures the time since the last repaint request, sleeps the rest of frameDelay, then
	 * requests a repaint. While painting is true or running is false, the loop spins without
	 * sleeping. Any exception, such as an interrupted sleep, ends the thread silently.
	 */
	public final void run() {
		try {
			long then = System.currentTimeMillis();
			while (thread != null) {
				if (running) {
					if (!painting) {
						long elapsed = System.currentTimeMillis() - then;
						if (elapsed < frameDelay) {
							Thread.sleep(frameDelay - elapsed);
						}
						repaint();
						then = System.currentTimeMillis();
					}

				}
			}
		} catch (Exception ex) {
		}
	}

	// Maps a converted key code to the bit used in the key buffer
	public final int mapKeyCode(int keyCode) {
		// Positive and negative forms of each code give the same bit, and digit keys arrive as
		// character values. Unknown codes give 0, which pollKey later returns exactly as it does
		// for an empty buffer.
		int i = 0;
		switch (keyCode) {
		case -22:
		case 22:
			i = 1073741824;
			return i;
		case -21:
		case 21:
			i = -2147483648;
			return i;
		case -20:
		case 20:
			i = 16;
			return i;
		case -6:
		case 6:
			i = 8;
			return i;
		case -5:
		case 5:
			i = 2;
			return i;
		case -2:
		case 2:
			i = 1;
			return i;
		case -1:
		case 1:
			i = 4;
			return i;
		case '#':
			i = 32;
			return i;
		case '0':
			i = 64;
			return i;
		case '1':
			i = 128;
			return i;
		case '2':
			i = 256;
			return i;
		case '3':
			i = 512;
			return i;
		case '4':
			i = 1024;
			return i;
		case '5':
			i = 2048;
			return i;
		case '6':
			i = 4096;
			return i;
		case '7':
			i = 8192;
			return i;
		case '8':
			i = 16384;
			return i;
		case '9':
			i = 32768;
			return i;
		default:

			return i;
		}
	}

	/**
	 * Codes go through GameMIDlet.minisoyoKeyConvert first. A result of -11 calls destroyApp, and
	 * the press is still mapped and queued afterwards.
	 */
	public final void keyPressed(int c) {
		int k = GameMIDlet.minisoyoKeyConvert(c);
		if (k == -11) {
			midlet.destroyApp(false);
		}
		k = mapKeyCode(k);
		keysHeld |= k;
		lastKey = k;
		pushKey(k, false);
	}

	/**
	 * Converted and mapped the same way as a press, so the bit removed matches the bit that was
	 * added.
	 */
	public final void keyReleased(int c) {
		int k = GameMIDlet.minisoyoKeyConvert(c);
		k = mapKeyCode(k);
		// Only this key's bit is cleared. Clearing lastKey also stops
		// the faster scrolling in drawEnding and drawStory.
		keysHeld &= ~k;
		lastKey = 0;
	}

	/**
	 * Discards every queued key by making both indices equal.
	 */
	protected final void resetKeyBuffer() {
		keyReadIndex = 0;
		keyWriteIndex = 0;
	}

	/**
	 * From an empty buffer with both indices 0, pushing A, B and C moves write to 1, 2 and back to
	 * 0. Write then equals read, so read moves to 1, dropping A and leaving B and C. With repeat
	 * set, the top bit is ORed into the code.
	 */
	protected final void pushKey(int code, boolean repeat) {
		if (repeat) {
			code |= -2147483648;
		}
		GameScreen.keyBuffer[GameScreen.keyWriteIndex] = code;
		GameScreen.keyWriteIndex += 1;
		if (GameScreen.keyWriteIndex >= GameScreen.keyBufferSize) {
			GameScreen.keyWriteIndex = 0;
		}
		// Buffer full: drop the oldest key
		if (GameScreen.keyWriteIndex == GameScreen.keyReadIndex) {
			GameScreen.keyReadIndex += 1;
			if (GameScreen.keyReadIndex >= GameScreen.keyBufferSize) {
				GameScreen.keyReadIndex = 0;
			}
		}
	}

	/**
	 * Returns 0 when read equals write; otherwise returns the oldest code and advances read,
	 * wrapping at keyBufferSize.
	 */
	protected final int pollKey() {
		if (GameScreen.keyWriteIndex == GameScreen.keyReadIndex) {
			return 0;
		}
		int c = GameScreen.keyBuffer[GameScreen.keyReadIndex];
		GameScreen.keyReadIndex += 1;
		if (GameScreen.keyReadIndex == GameScreen.keyBufferSize) {
			GameScreen.keyReadIndex = 0;
		}
		return c;
	}

	/**
	 * Each player is built from entry i of u.bin as MIDI, realized, and set to volume 60 where a
	 * VolumeControl exists. A failing entry is printed and the loop carries on, and the stream is
	 * closed in every case.
	 */
	public final void loadSounds() {
		for (int i = 0; i < maxPlayers; i++) {
			InputStream is = null;
			try {
				is = GameMIDlet.openResource(
						"/res/u.bin", i);
				GameScreen.players[i] = Manager
						.createPlayer(is, "audio/midi");
				GameScreen.players[i].realize();
				VolumeControl vc = (VolumeControl) GameScreen.players[i]
						.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(60);
				}
			} catch (Exception e) {
				System.out.println("load sounds:i:" + i + e);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Starts player id with loop count 1, only if sound is on, the slot is filled and no other
	 * player reports STARTED. Otherwise the request is dropped rather than queued. On start it
	 * records playingIndex and sets soundTimer to 2, so paint keeps the player for the next
	 * frames.
	 */
	public static final void playSound(int id, int times) {
		if ((GameScreen.soundOn) && (GameScreen.players != null)) {
			if (GameScreen.players[id] != null) {
				try {
					if (GameScreen.soundOn) {
						if ((GameScreen.playingIndex >= 0)
								&& (GameScreen.players[GameScreen.playingIndex]
										.getState() == Player.STARTED)) {
							return;
						}
						GameScreen.players[id].setLoopCount(1);
						GameScreen.players[id].start();
						soundTimer = 2;
						GameScreen.playingIndex = id;
					} else {
						return;
					}
				} catch (Exception e) {
					System.out.println("playSound  " + id + "  err : "
							+ e);
				}
			} else {

				return;
			}
		}
	}

	// Text resources are stored as two-byte characters
	public final String loadText(int id, String path) {
		String s = null;
		byte[] raw = GameMIDlet.readResource(path, id);
		if (raw != null) {
			char[] c = new char[raw.length / 2];
			for (int i = 0; i < raw.length / 2; i++) {
				c[i] = (char) GameMIDlet.readInt(raw,
						i * 2, 2);
			}
			s = new String(c);
			System.gc();
			return s;
		}
		return s;
	}

	/**
	 * Decodes entry id of a packed resource file. If the read fails, the resulting exception
	 * reaches the caller's catch, or paint's.
	 */
	public static final Image loadImage(int id, String path) {
		byte[] raw = GameMIDlet.readResource(path, id);
		return Image.createImage(raw, 0, raw.length);
	}

	// Draws up to maxLines lines separated by "\r\n", starting at line start;
	// a negative x centres the text horizontally
	public final void drawWrappedText(Graphics g, String text, int x, int y,
			int lineHeight, int start, int maxLines, int color) {
		g.setColor(color);
		int line = 0;
		int lineStart = 0;
		int eol = 0;
		int anchor = 0;
		if (x < 0) {
			anchor = Graphics.TOP | Graphics.HCENTER;
			x = -x;
		} else {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		do {
			eol = text.indexOf('\r', lineStart);
			if (line >= start) {
				if (eol == -1) {
					g.drawString(text.substring(lineStart), x, y, anchor);
				} else {
					g.drawString(text.substring(lineStart, eol), x, y, anchor);
				}
				y += lineHeight;
				maxLines--;
			}
			lineStart = eol + 2;
			line++;
		} while ((eol >= 0) && (maxLines > 0));
	}

	/**
	 * Opens the store without creating it and returns null when the store or the record does not
	 * exist; the store is still closed when only the record read fails.
	 */
	public final byte[] loadRecord(int id) {
		byte[] rc = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("GoGoStone", false);
			try {
				rc = rs.getRecord(id);
			} catch (Exception e) {
				System.out.println("load rec error " + e);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("load data " + id + " error " + e);
		}
		return rc;
	}

	/**
	 * The enumeration covers only the records present when it was made, and it is walked id - 1
	 * times. Wherever it runs out, a copy of data is appended so that lower ids exist; then the
	 * record is set if one remains, or else appended. On a store holding records 1 to 3, saving 9
	 * steps past those three, appends 4 to 8, and finally appends 9.
	 */
	public final void saveRecord(int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("GoGoStone", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			for (int i = 1; i < id; i++) {
				if (re.hasNextElement()) {
					re.nextRecord();
				} else {
					rs.addRecord(data, 0, data.length);
				}
			}
			if (re.hasNextElement()) {
				rs.setRecord(id, data, 0, data.length);
			} else {
				id = rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save data " + id + " error " + e);
		}
	}

	/**
	 * Fills the fixed 176 by 208 area; only the current clip is affected.
	 */
	public static final void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 176, 208);
	}

	/**
	 * Clears the board's static flags for a fresh level. When a save is being continued, the saved
	 * counts are copied into the board and the flag is cleared, so later loads do not apply them
	 * again.
	 */
	public final void resetLevelFlags() {
		for (int i = 0; i < 3; i++) {
			Board.itemTaken[i] = false;
			Board.itemShown[i] = false;
			Board.itemUsed[i] = false;
		}
		Board.levelDone = false;
		Board.firstUpdate = true;
		Board.moving = false;
		Board.blocked = false;
		if (pendingLevelLoad) {
			instance.board.countOnes = pendingCountOnes;
			instance.board.countTens = pendingCountTens;
			pendingLevelLoad = false;
		}
		Level.paused = false;
		Board.pushing = false;
		Board.falling = false;
		Board.rolling = false;
	}

	/**
	 * Phase 0 draws the board once at a fixed camera, waits 5 frames and takes targetScore from
	 * the board's two counters. Phases 1 and 2 count up one step per frame, drawing digit sprite
	 * 27 plus the digit. Phase 3 shows the prompt, after which a key loads the next level or,
	 * after the eighth, starts the ending.
	 */
	public final void drawScoreScreen(Graphics g) {
		switch (this.scoreStep) {
		case 0:
			if (this.stepTimer == 5) {
				GameScreen.fillBackground(g, 0);
				this.board.cameraX = 40960;
				this.board.cameraY = 61440;
				this.board.update(0);
				this.board.draw(g, 0, 0);
				g.setClip(0, 0, 176, 204);
				g.setColor(255, 204, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_LARGE));
				g.drawString(" 关 卡:" + (selectedLevel + 1), 100, 60,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			this.stepTimer -= 1;
			if (this.stepTimer <= 0) {
				this.targetScore = (this.board.countTens * 10 + this.board.countOnes);
				this.scoreTensShown = 0;
				this.scoreOnes = 0;
				Level.sprites.drawFrame(g, 35, 80, 37, 0, 0);
				this.scoreStep = 1;
				this.stepTimer = 5;
				return;
			}
			break;
		case 1:
			// Count the first value up digit by digit
			if (this.scoreOnes > 9) {
				this.scoreOnes = 0;
				this.scoreTensShown += 1;
			}
			g.setColor(0);
			g.fillRect(100, 70, 130, 100);
			Level.sprites.drawFrame(g, 120, 80, this.scoreOnes + 27, 0, 0);
			this.scoreOnes += 1;
			if (this.scoreTensShown != 0) {
				Level.sprites.drawFrame(g, 110, 80,
						this.scoreTensShown + 27, 0, 0);
			}
			// Stops once the next value would pass the target. For a target of 12, the ones digit
			// runs 0 to 9, then tens becomes 1 and ones runs 0, 1, 2. After 12 is drawn, the value
			// 13 exceeds 12 and phase 2 begins, leaving 12 on screen.
			if (this.scoreTensShown * 10 + this.scoreOnes > this.targetScore) {
				this.scoreOnes = 0;
				this.scoreTensShown = 0;
				this.scoreHundredsShown = 0;
				this.currentScore = ((this.board.scoreHundreds * 100) + (this.board.scoreTens * 10) + this.board.scoreOnes);
				Level.sprites.drawFrame(g, 35, 110, 40, 0, 0);
				this.scoreStep = 2;
			}
			break;
		case 2:
			if (scoreOnes > 9) {
				scoreOnes = 0;
				scoreTensShown++;
			}
			g.setColor(0);
			g.fillRect(100, 105, 130, 120);
			Level.sprites.drawFrame(g, 120, 110, this.scoreOnes + 27, 0, 0);
			this.scoreOnes += 1;
			if ((this.scoreTensShown != 0) || (this.scoreHundredsShown != 0)) {
				// Hundreds roll over only when tens has passed 9, which is checked just before the
				// tens digit is drawn.
				if (this.scoreTensShown > 9) {
					this.scoreTensShown = 0;
					this.scoreHundredsShown += 1;
				}
				Level.sprites.drawFrame(g, 110, 110,
						this.scoreTensShown + 27, 0, 0);
			}
			if (this.scoreHundredsShown != 0) {
				Level.sprites.drawFrame(g, 100, 110, 
						this.scoreHundredsShown + 27, 0, 0);
			}
			if (this.scoreHundredsShown * 100 + this.scoreTensShown * 10
					+ this.scoreOnes > this.currentScore) {
				g.setClip(0, 0, 176, 204);
				if (Board.excellent) {
					g.setColor(255, 204, 0);
					g.drawString(" 评 价:优秀 ", 90, 150,
							Graphics.BOTTOM | Graphics.HCENTER);
					Board.excellent = false;
				} else {
					g.setColor(255, 204, 0);
					g.drawString(" 评 价:良好 ", 90, 150,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
				this.scoreStep = 3;
			}
			break;
		case 3:
			// The prompt is drawn unless the millisecond clock is a multiple of 5 at that frame,
			// which makes it flicker.
			if (System.currentTimeMillis() % 5L != 0L) {
				g.setColor(255, 0, 0);
				g.drawString(" 按任意键继续 ", 90, 180, Graphics.BOTTOM
						| Graphics.HCENTER);
			} else {
				g.setColor(0);
				g.fillRect(0, 160, 176, 190);
			}
			// stepTimer is still 5 from phase 0, so keys are discarded for five frames before the
			// prompt accepts one.
			if (this.stepTimer != 0) {
				this.stepTimer -= 1;
				this.resetKeyBuffer();
				return;
			}
			if (this.pollKey() != 0) {
				this.stepTimer = 5;
				this.scoreStep = 0;
				this.selectedLevel += 1;
				if (this.selectedLevel <= 7) {
					this.loadStep = 0;
					this.gameState = 2;
				} else {
					// All levels rated excellent unlocks the better ending
					boolean complete = true;
					// Byte 1 of each level record is the excellent flag; the first 0 found selects
					// the plain ending.
					for (int i = 1; i < 9; i++) {
						if (this.loadRecord(i)[1] == 0) {
							complete = false;
							break;
						}
					}
					gameState = 11;
					this.endingStep = 0;
					this.endingTimer = 10;
					this.needRedraw = true;
					// The level object is released before the ending starts.
					if (GameScreen.instance.level != null) {
						GameScreen.instance.level.release();
						GameScreen.instance.level = null;
					}
					if (complete) {
						this.endingType = 1;
					} else {
						this.endingType = 2;
					}
				}
			}
			break;

		default:
			break;
		}
		return;
	}

	/**
	 * Draws the failure message in the menu band and sets gameOver, which switches paint's state
	 * 18 to its countdown.
	 */
	public final void drawGameOver(Graphics g) {
		if (this.needRedraw) {
			g.setClip(0, 0, 176, 208);
			GameScreen.fillBackground(g, 0);
			g.drawImage(imageTop, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(imageBottom, 0, 158, Graphics.TOP | Graphics.LEFT);
			this.needRedraw = false;
		}
		g.setColor(255, 204, 0);
		g.setClip(0, 65, 176, 93);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString("游 戏 失 败", 88, 124, Graphics.BOTTOM | Graphics.HCENTER);
		this.gameOver = true;
	}

	/**
	 * Writes {1, excellent flag} to the current level's record, so a later clear without
	 * excellence replaces an earlier excellent rating. Indexes outside 0 to 7 write nothing.
	 */
	public final void saveSelectedLevel() {
		try {
			byte[] record = new byte[] { 0, 0 };
			record[0] = 1;
			if (Board.excellent) {
				record[1] = 1;
			} else {
				record[1] = 0;
			}
			if ((selectedLevel >= 0) && (selectedLevel <= 7)) {
				this.saveRecord(selectedLevel + 1, record);
			} else {
				return;
			}
		} catch (Exception e) {
			System.out.println("GameScreen saveSlecet():" + e);
		}
	}

	/**
	 * For example, level index 2 with board counts of 3 tens and 7 ones, with sound on, stores {3,
	 * 37, 1} as record 9.
	 */
	public final void saveContinue() {
		try {
			byte[] record = { 1, 0, 1 };
			if (!soundOn) {
				record[2] = 0;
			}
			record[0] = (byte) (selectedLevel + 1);
			record[1] = (byte) (board.countTens * 10 + board.countOnes);
			this.saveRecord(9, record);
		} catch (Exception e) {
			System.out.println("GameScreen saveContinue():" + e);
		}
	}

	/**
	 * On first run, when the store has no records, eight {0, 0} level records and record 9 {-1, 3,
	 * 1} are written: no save, sound on. Otherwise the sound flag is read from byte 2 of record 9
	 * and shown in the menu label.
	 */
	public final void initRecordStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore("GoGoStone", true);
			if (rs.getNumRecords() == 0) {
				byte[] record = { 0, 0 };
				for (int i = 1; i < 9; i++) {
					saveRecord(i, record);
				}
				record = new byte[] { -1, 3, 1 };
				saveRecord(9, record);
				menuLabels[2] = "声音模式: 开";
				soundOn = true;
			} else {
				if (loadRecord(9)[2] == 1) {
					soundOn = true;
					menuLabels[2] = "声音模式: 开";
				} else {
					soundOn = false;
					menuLabels[2] = "声音模式: 关";
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("GameScreen starRMS:" + e);
		}
	}

	/**
	 * With a save, byte 0 of record 9 becomes selectedLevel (0 if above 7), and loading runs
	 * through state 2. Without one, the message stays until loadTimeout runs out.
	 */
	public final void drawLoadScreen(Graphics g) {
		try {
			if (this.hasSave) {
				byte[] record = instance.loadRecord(9);
				selectedLevel = record[0];
				if (selectedLevel > 7) {
					selectedLevel = 0;
				}
				// A stored 37 gives pendingCountOnes 7 and pendingCountTens 3. resetLevelFlags applies
				// both once loading finishes.
				pendingCountOnes = (record[1] % 10);
				pendingCountTens = (record[1] / 10);
				pendingLevelLoad = true;
				loadStep = 0;
				gameState = 2;
			} else {
				loadTimeout -= 1;
				g.setClip(0, 65, 176, 93);
				fillBackground(g, 0);
				g.setColor(255, 204, 0);
				g.drawString(" 没有存档记录!!! ", 88, 114, Graphics.BOTTOM | Graphics.HCENTER);
				if (this.loadTimeout <= 0) {
					gameState = 4;
				}
			}
		} catch (Exception e) {
			System.out.println(" GameScreen load()" + e);
		}
	}

	/**
	 * Moving down (direction 1), menuOffset falls by 3 from 90 and reaches 60 on the tenth frame,
	 * at or below menuLimit - 3. Slots 0 to 3 then take the next slot's index, and slot 4 advances
	 * by one, wrapping past menuLastIndex to 0. Moving up (direction 2), menuOffset rises by 3
	 * from 65 and reaches 92 on the ninth frame; slots 1 to 4 take the previous slot's index, and
	 * slot 0 steps back, wrapping below 0 to menuLastIndex. Either shift restores menuState and
	 * menuOffset 90, which ends the scroll.
	 */
	public final void drawMenuScroll(Graphics g) {
		try {
			if (menuScrollDir == 1) {
				g.setClip(0, 65, 176, 85);
				menuOffset += menuScrollSpeed;
				for (int i = 0; i < 4; i++) {
					if ((i == 0) && (menuOffset <= menuLimit - 3)) {
						for (int j = 0; j < 5; j++) {
							if (j < 4) {
								menuOrder[j] = menuOrder[(j + 1)];
							} else {
								menuOrder[j] += 1;
								if (menuOrder[j] > menuLastIndex) {
									menuOrder[j] = 0;
								}
							}
						}
						menuState = menuTarget;
						menuOffset = 90;
					}
					g.setColor(0, 153, 255);
					// The row leaving the middle stays yellow until menuOffset drops to 80; after
					// that the row below takes the highlight.
					if (i + 1 == 2) {

						if (menuOffset - 65 > 15) {
							g.setColor(255, 204, 0);
							g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						} else {
							g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						}
					} else if (i + 1 == 3) {
						if (menuOffset - 65 > 15) {
							g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						} else {
							g.setColor(255, 204, 0);
							g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						}
					} else {

						g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
								menuOffset + i * 30, Graphics.BOTTOM
										| Graphics.HCENTER);
					}
				}
			} else if (menuScrollDir == 2) {
				g.setClip(0, 65, 176, 85);
				menuOffset += menuScrollSpeed;
				for (int i = 0; i < 4; i++) {
					if (i == 0 && menuOffset - 65 >= 25) {
						for (int j = 4; j >= 0; j--) {
							if (j != 0) {
								menuOrder[j] = menuOrder[(j - 1)];
							} else {
								menuOrder[j] -= 1;
								if (menuOrder[j] < 0) {
									menuOrder[j] = menuLastIndex;
								}
							}
						}
						menuState = menuTarget;
						menuOffset = 90;
					}
					g.setColor(0, 153, 255);
					// Until the shift, rows are drawn from menuOrder[i], one slot above the idle
					// layout. In the shifting frame menuState already equals menuTarget, so
					// menuOrder[i + 1] is used to match the new order.
					if (i == 2) {
						if (menuOffset - 65 < 15) {
							g.setColor(255, 204, 0);
							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_LARGE));
							g.drawString(menuLabels[menuOrder[i]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						} else {

							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_SMALL));
							if (menuState == menuTarget) {
								g.drawString(menuLabels[menuOrder[i + 1]], 88,
										menuOffset + i * 30, Graphics.BOTTOM
												| Graphics.HCENTER);
							} else {
								g.drawString(menuLabels[menuOrder[i]], 88,
										menuOffset + i * 30, Graphics.BOTTOM
												| Graphics.HCENTER);
							}
						}
					} else if (i == 1) {
						if (menuOffset - 65 < 15) {

							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_SMALL));
							g.drawString(menuLabels[menuOrder[i]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						} else {
							g.setColor(255, 204, 0);
							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_LARGE));
							if (menuOffset - 65 == 15) {
								g.drawString(menuLabels[menuOrder[i]], 88,
										menuOffset + i * 30, Graphics.BOTTOM
												| Graphics.HCENTER);
							} else if ((menuOffset - 65 > 15)
									&& (menuOffset - 65 < 20)) {
								g.drawString(menuLabels[menuOrder[i]], 88,
										menuOffset + i * 30, Graphics.BOTTOM
												| Graphics.HCENTER);
							} else {
								if (menuState == menuTarget) {
									g.drawString(menuLabels[menuOrder[i + 1]],
											88, menuOffset + i * 30, Graphics.BOTTOM
													| Graphics.HCENTER);
								} else {

									g.drawString(menuLabels[menuOrder[i]], 88,
											menuOffset + i * 30, Graphics.BOTTOM
													| Graphics.HCENTER);
								}
							}
						}
					} else {

						if (menuState != menuTarget) {
							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_SMALL));
							g.drawString(menuLabels[menuOrder[i]], 88, menuOffset
									+ i * 30, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
									Font.SIZE_SMALL));
							g.drawString(menuLabels[menuOrder[(i + 1)]], 88,
									menuOffset + i * 30, Graphics.BOTTOM
											| Graphics.HCENTER);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(" GameScreen GameMenuMove:" + e);
		}
	}

	/**
	 * Step 0 shows the congratulation for 10 frames, then loads g.bin entry 3 for type 1 or entry
	 * 2 for type 2. Step 1 scrolls that text up from y 158, step 2 holds the closing screen for
	 * endingTimer frames, and step 3 drops the image and returns to the menu.
	 */
	public final void drawEnding(Graphics g) {
		// Holding down scrolls the text faster
		if (this.lastKey == 8 || this.lastKey == 16384) {
			this.scrollY -= 2;
		} else {
			this.scrollY = -1;
		}
		switch (this.endingStep) {
		case 0:
			// Resetting the window removes the "return to game" entry that hideNotify may have
			// added.
			instance.menuLastIndex = 6;
			instance.menuOrder[0] = 5;
			instance.menuOrder[1] = 6;
			instance.menuOrder[2] = 0;
			instance.menuOrder[3] = 1;
			instance.menuOrder[4] = 2;
			g.setClip(0, 65, 176, 93);
			GameScreen.fillBackground(g, 0);
			g.setColor(255, 204, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			g.drawString(" 恭 喜 通 关 ", 88, 114, Graphics.BOTTOM
					| Graphics.HCENTER);
			this.endingTimer -= 1;
			if (this.endingTimer <= 0) {
				if (this.endingType == 2) {
					this.endingText = this.loadText(2, "/res/g.bin");
				}
				if (this.endingType == 1) {
					this.endingText = this.loadText(3, "/res/g.bin");
				}
				this.endingStep = 1;
				this.scrollY = -1;
				this.endingY = 158;
				return;
			}
			break;
		case 1:
			g.setClip(0, 65, 176, 93);
			GameScreen.fillBackground(g, 0);
			if (this.endingType == 2) {
				this.drawWrappedText(g, this.endingText, 0, this.endingY,
						18, 0, 10, 39423);
			}
			if (this.endingType == 1) {
				this.drawWrappedText(g, this.endingText, 0, this.endingY,
						18, 0, 12, 39423);
			}
			// At the normal -1 per frame, type 2 ends once endingY is below -115, which is 274
			// frames after starting at 158; a thank-you then shows for 20 frames.
			this.endingY += this.scrollY;
			if (this.endingType == 2 && this.endingY + 180 < 65) {
				GameScreen.fillBackground(g, 0);
				g.setColor(255, 204, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_LARGE));
				g.drawString(" 感 谢 您 的 支 持 ", 88, 114, Graphics.BOTTOM
						| Graphics.HCENTER);
				g.drawString("   祝 您 愉 快 ", 88, 134, Graphics.BOTTOM
						| Graphics.HCENTER);
				this.endingTimer = 20;
				this.endingStep = 2;
				this.endingText = null;
			}
			if (this.endingType == 1) {
				// Called every frame here, but it only starts when nothing else is playing.
				playSound(3, 255);
				// Type 1 ends once endingY is below -151, 310 frames at normal speed, and then
				// shows image entry 9 of t.bin for 30 frames.
				if (this.endingY + 216 < 65) {
					this.endingImage = loadImage(9, "/res/t.bin");
					g.setClip(0, 0, 176, 208);
					g.drawImage(this.endingImage, 0, 0, Graphics.TOP
							| Graphics.LEFT);
					this.endingTimer = 30;
					this.endingStep = 2;
					this.endingText = null;
				} else {

					return;
				}
			}
			break;
		case 2:
			this.endingTimer -= 1;
			if (this.endingTimer <= 0) {
				this.endingStep = 3;
				return;
			} else {

				return;
			}
		case 3:
			if (this.endingImage != null) {
				this.endingImage = null;
			}
			this.needRedraw = true;
			gameState = 4;
			break;
		}
	}

	/**
	 * Step 0 loads g.bin entry 4 and places it at y 158. Step 1 moves it by storyScroll each frame
	 * and draws up to 15 lines. At -1 per frame, the end comes after 364 frames.
	 */
	public final void drawStory(Graphics g) {
		if (lastKey == 8 || lastKey == 16384) {
			storyScroll -= 2;
		} else {
			this.storyScroll = -1;
		}
		switch (this.storyStep) {
		case 0:
			this.storyText = this.loadText(4, "/res/g.bin");
			this.storyStep = 1;
			this.storyY = 158;
			this.storyScroll = -1;
			return;
		case 1:
			g.setClip(0, 65, 176, 93);
			GameScreen.fillBackground(g, 0);
			this.storyY += this.storyScroll;
			this.drawWrappedText(g, this.storyText, 0, this.storyY,
					18, 0, 15, 39423);
			// The story ends once storyY is below −205. Level 1 then starts through the loading
			// state.
			if (this.storyY + 270 < 65) {
				GameScreen.fillBackground(g, 0);
				this.selectedLevel = 0;
				this.loadStep = 0;
				this.gameState = 2;
				this.storyText = null;
				return;
			} else {

				return;
			}
		default:

			break;
		}
	}

	/**
	 * Called by the platform when the canvas is hidden. The next visible frame redraws fully, and
	 * any sound still playing is stopped here; paint deallocates it later.
	 */
	public final void hideNotify() {
		this.needRedraw = true;
		if (this.gameState == 10) {
			// Interrupted during play: return to the menu with "back to game" entry
			this.gameState = 4;
			// menuLastIndex 7 keeps the resume entry in the rotation, and placing it in slot 2
			// highlights it.
			this.menuLastIndex = 7;
			this.menuOrder[0] = 5;
			this.menuOrder[1] = 6;
			this.menuOrder[2] = 7;
			this.menuOrder[3] = 0;
			this.menuOrder[4] = 1;
		}
		if (playingIndex == -1) {
			return;
		}
		if ((players[playingIndex].getState() != Player.STARTED)) {
			return;
		}
		try {
			players[playingIndex].stop();
		} catch (Exception e) {
		}
	}
}
