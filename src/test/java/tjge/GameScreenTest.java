/*
 * Drives the game from outside, as the host does: it sends key codes, paints one frame per call
 * and then checks gameState, the saved records and the pixels of an offscreen 176 by 208 image.
 * Frame counts in the tests are therefore the game's own timings. Record 9 holds the level to
 * continue, the two-digit lives count and the sound flag. Records 1 to 8 hold a done flag and a
 * rating for levels 0 to 7.
 */
package tjge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, each from the MIDlet's start in MicroEmulator's headless host. The screen's own thread
 * is stopped and the test paints frame by frame, pressing the host's key codes.
 */
public class GameScreenTest {

	/**
	 * The host's raw codes. play adds the index of a letter in "RLDU" to RIGHT, so these four must
	 * stay consecutive in that order.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;
	/**
	 * The route that finishes level 0, one held key per letter.
	 */
	static final String LEVEL1 = "DDDURRRRRRRRRRRUUDDRDDDLLRRDDDD";

	static GameScreen gs;
	static Image screen;
	static Graphics g;

	// Starts the MIDlet once, then gives each test a new GameScreen on an empty record store
	@Before
	public void start() throws Exception {
		// A null midlet means the host has not been started in this JVM. The loop waits up to 500
		// times 10 ms for the screen to appear.
		if (GameScreen.midlet == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"tjge.GameMIDlet" });
			for (int i = 0; i < 500 && GameScreen.instance == null; i++) {
				Thread.sleep(10);
			}
			screen = Image.createImage(176, 208);
			g = screen.getGraphics();
			// Stops the first instance's thread so that it does not paint alongside the test's
			// frames.
			GameScreen.instance.stop();
		}
		try {
			// Throws when no store exists yet, which is ignored.
			RecordStore.deleteRecordStore("GoGoStone");
		} catch (Exception e) {
		}
		restart();
	}

	static void restart() {
		gs = new GameScreen(GameScreen.midlet);
		gs.stop();
		// 70 frames leave the intro in state 1, and the 71st reaches the menu in state 4.
		frames(71);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			gs.paint(g);
		}
	}

	// Holds the key for one frame
	static void key(int code) {
		// Presses, paints and releases, so the key is held for exactly one frame.
		gs.keyPressed(code);
		gs.paint(g);
		gs.keyReleased(code);
	}

	static void play(String route) {
		for (int i = 0; i < route.length(); i++) {
			// R gives -4, L -3, D -2 and U -1, matching RIGHT, LEFT, DOWN and UP.
			key(RIGHT + "RLDU".indexOf(route.charAt(i)));
		}
	}

	// Scrolls the menu down until the entry is in the middle, then confirms with the given key
	static void choose(int entry, int confirm) {
		// menuOrder[2] is the middle entry, and 10 frames pass between presses.
		while (gs.menuOrder[2] != entry) {
			key(DOWN);
			frames(10);
		}
		key(confirm);
	}

	static void untilState(int state, int max) {
		// Stops early once the state is reached. Otherwise the assertion reports the state reached
		// after max frames.
		for (int i = 0; i < max && gs.gameState != state; i++) {
			gs.paint(g);
		}
		assertEquals(state, gs.gameState);
	}

	static int bandPixels(int color) {
		// 93 rows from y 65 across the full width; alpha is masked off before the exact colour is
		// compared.
		int[] rgb = new int[176 * 93];
		screen.getRGB(rgb, 0, 176, 0, 65, 176, 93);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == color) {
				n++;
			}
		}
		return n;
	}

	static void loadLevel(int level) {
		// Loading from step 0 in state 2 goes straight into a level, and it must reach play (state
		// 10) within 7 frames.
		gs.selectedLevel = level;
		gs.loadStep = 0;
		gs.gameState = 2;
		untilState(10, 7);
	}

	@Test
	public void startShowsIntroThenMenuWithNewStoreAndTitleTrack() {
		gs = new GameScreen(GameScreen.midlet);
		gs.stop();
		frames(70);
		assertEquals(1, gs.gameState);
		// A fresh record 9 is {-1, 3, 1}: no level to continue, lives 3, sound on. With that -1,
		// Load Game shows a message instead.
		assertArrayEquals(new byte[] { -1, 3, 1 }, gs.loadRecord(9));
		assertArrayEquals(new byte[] { 0, 0 }, gs.loadRecord(8));
		frames(1);
		assertEquals(4, gs.gameState);
		assertEquals("声音模式: 开", GameScreen.menuLabels[2]);
		assertEquals(0, GameScreen.playingIndex);
	}

	@Test
	public void menuScrollsOneEntryAPressAndWraps() {
		// Two presses on consecutive frames scroll only one entry, from 0 to 1. '2' and UP scroll
		// up and wrap from 0 to 6, '8' scrolls down back to 0, and '5' selects the new game, state
		// 27.
		key(DOWN);
		key(DOWN);
		frames(10);
		assertEquals(1, gs.menuOrder[2]);
		key('2');
		frames(10);
		key(UP);
		frames(10);
		assertEquals(6, gs.menuOrder[2]);
		key('8');
		frames(10);
		key('5');
		assertEquals(27, gs.gameState);
	}

	@Test
	public void newGameRunsStoryThenPlaysLevelOne() {
		// The story stays in state 27 without input. Holding DOWN moves it on to loading, and play
		// starts with the player at x 2.
		key(RIGHT_SOFT);
		assertEquals(27, gs.gameState);
		frames(100);
		assertEquals(27, gs.gameState);
		gs.keyPressed(DOWN);
		untilState(2, 100);
		gs.keyReleased(DOWN);
		untilState(10, 7);
		assertEquals(0, gs.selectedLevel);
		assertEquals(2, gs.board.playerX);
	}

	@Test
	public void loadGameWithoutSaveShowsMessageThenMenu() {
		choose(1, SELECT);
		assertEquals(25, gs.gameState);
		frames(9);
		assertEquals(25, gs.gameState);
		frames(1);
		assertEquals(4, gs.gameState);
	}

	@Test
	public void loadGameContinuesSavedLevelWithSavedCounter() {
		// {3, 12, 1} continues level 3 with the count 12, read as tens 1 and ones 2.
		gs.saveRecord(9, new byte[] { 3, 12, 1 });
		choose(1, SELECT);
		untilState(10, 8);
		assertEquals(3, gs.selectedLevel);
		assertEquals(1, gs.board.countTens);
		assertEquals(2, gs.board.countOnes);
	}

	@Test
	public void soundModeTogglesAndIsKeptForNextStart() {
		// The sound flag is saved as record 9's third byte and read back on restart. With sound
		// off, playSound leaves playingIndex unchanged.
		choose(2, SELECT);
		assertEquals("声音模式: 关", GameScreen.menuLabels[2]);
		assertEquals(0, gs.loadRecord(9)[2]);
		restart();
		assertEquals("声音模式: 关", GameScreen.menuLabels[2]);
		GameScreen.playingIndex = -1;
		GameScreen.playSound(1, 1);
		assertEquals(-1, GameScreen.playingIndex);
	}

	// Pages through a text: each page shows new text, the last one wraps to the first
	static void readPages(int entry, int state, int pages) {
		// Each RIGHT_SOFT must change the text band until pages presses bring back the first page.
		// LEFT_SOFT returns to the menu.
		choose(entry, SELECT);
		assertEquals(state, gs.gameState);
		frames(1);
		int[] first = new int[176 * 93];
		screen.getRGB(first, 0, 176, 0, 65, 176, 93);
		assertTrue(bandPixels(0x0099FF) > 0);
		int[] page = new int[176 * 93];
		for (int i = 1; i <= pages; i++) {
			key(RIGHT_SOFT);
			frames(1);
			screen.getRGB(page, 0, 176, 0, 65, 176, 93);
			assertEquals(i == pages, java.util.Arrays.equals(first, page));
		}
		key(LEFT_SOFT);
		assertEquals(4, gs.gameState);
	}

	@Test
	public void helpHasElevenPages() {
		readPages(3, 6, 11);
	}

	@Test
	public void aboutHasFourPages() {
		readPages(4, 7, 4);
	}

	@Test
	public void levelSelectWithoutRecordShowsMessageThenMenu() {
		choose(5, SELECT);
		assertEquals(22, gs.gameState);
		frames(10);
		assertEquals(4, gs.gameState);
	}

	@Test
	public void levelSelectMovesOverCompletedLevelsAndLoadsOne() {
		// Records 1 and 2 mark levels 0 and 1 as done, and level 0's rating shows in
		// levelStats[0][1]. The cursor stops at the last completed stage in both directions.
		gs.saveRecord(1, new byte[] { 1, 1 });
		gs.saveRecord(2, new byte[] { 1, 0 });
		choose(5, SELECT);
		assertEquals(1, gs.levelStats[0][1]);
		key(DOWN);
		key(DOWN);
		assertEquals(1, gs.selectedStage);
		key(UP);
		key(UP);
		assertEquals(0, gs.selectedStage);
		key(DOWN);
		key(RIGHT_SOFT);
		untilState(10, 7);
		assertEquals(1, gs.selectedLevel);
	}

	@Test
	public void exitDestroysTheMIDlet() {
		assertNotNull(MIDletBridge.getMIDletContext(GameScreen.midlet));
		choose(6, SELECT);
		assertEquals(null, MIDletBridge.getMIDletContext(GameScreen.midlet));
	}

	@Test
	public void tracksAreMidiPlayers() {
		for (int i = 0; i < 4; i++) {
			assertEquals("audio/midi", GameScreen.players[i].getContentType());
		}
	}

	@Test
	public void playMovesPlayerAndDrawsBoard() {
		// The camera clamps to 0 on this map, so the centre of cell (3, 2) is at pixel (56, 40).
		loadLevel(0);
		key(RIGHT);
		assertEquals(3, gs.board.playerX);
		int[] px = new int[1];
		screen.getRGB(px, 0, 1, 3 * 16 + 8, 2 * 16 + 8, 1, 1);
		assertEquals(0xFADC00, px[0] & 0xFFFFFF);
		// The counter's ones digit, 3, at the level's credits position
		screen.getRGB(px, 0, 1, 4 + 10, 4, 1, 1);
		assertEquals(0x787878, px[0] & 0xFFFFFF);
	}

	@Test
	public void finishedLevelIsSavedScoredAndLeadsToNextLevel() {
		loadLevel(0);
		// The route's last step onto the exit saves level 0 and sets the continue level to 1.
		// After 40 frames the score count has reached 30. The first SELECT keeps state 24, and the
		// second loads level 1.
		play(LEVEL1);
		assertEquals(24, gs.gameState);
		assertArrayEquals(new byte[] { 1, 1 }, gs.loadRecord(1));
		assertArrayEquals(new byte[] { 1, 3, 1 }, gs.loadRecord(9));
		frames(40);
		assertEquals(3, gs.scoreStep);
		assertEquals(3, gs.targetScore);
		assertEquals(30, gs.currentScore);
		key(SELECT);
		frames(4);
		assertEquals(24, gs.gameState);
		key(SELECT);
		untilState(10, 7);
		assertEquals(1, gs.selectedLevel);
	}

	@Test
	public void losingEveryLifeEndsOnGameOverThenMenu() {
		loadLevel(0);
		// A FALLING cell placed above the player costs one life on the next frame. Each loss but
		// the last reloads the level with the count one lower. The last loss gives state 18, which
		// lasts 18 frames before the menu.
		for (int lives = 3; lives > 0; lives--) {
			assertEquals(lives, gs.board.countOnes);
			Board b = gs.board;
			b.map[b.cell(b.playerX, b.playerY - 1)] = Board.FALLING;
			frames(1);
			if (lives > 1) {
				untilState(10, 7);
			}
		}
		assertEquals(18, gs.gameState);
		frames(17);
		assertEquals(18, gs.gameState);
		frames(1);
		assertEquals(4, gs.gameState);
	}

	// Plays level 8 after the records given, then returns the ending type
	static int ending(int rating) {
		// Records 1 to 7 carry the given rating for the earlier levels before level 7 is finished.
		// After its score, SELECT leads to state 11 instead of the next level.
		for (int i = 1; i < 9; i++) {
			gs.saveRecord(i, new byte[] { 1, (byte) (i == 8 ? 1 : rating) });
		}
		loadLevel(7);
		play("DRRRRRDRRRRRRDDDDLLLLLLLLLLLRRRRRRRRRRRRDDDDRDD");
		assertEquals(24, gs.gameState);
		frames(45);
		key(SELECT);
		assertEquals(11, gs.gameState);
		untilState(4, 400);
		return gs.endingType;
	}

	@Test
	public void endingFollowsTheRatingsEarned() {
		// All ratings 1 give ending 1, while rating 0 on the earlier levels gives ending 2.
		assertEquals(1, ending(1));
		assertEquals(2, ending(0));
	}

	@Test
	public void interruptedPlayReturnsToTheSameLevel() {
		loadLevel(2);
		key(DOWN);
		Level level = gs.level;
		// Pausing during play shows the menu but keeps the Level. SELECT then resumes that same
		// Level object, with the player where the last move left it and play unpaused.
		GameScreen.midlet.pauseApp();
		assertEquals(4, gs.gameState);
		frames(1);
		key(SELECT);
		assertEquals(10, gs.gameState);
		assertTrue(level == gs.level);
		assertEquals(2, gs.board.playerY);
		assertFalse(Level.paused);
	}
}
