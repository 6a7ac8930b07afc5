/*
 * Builds small boards from strings and checks the stone, push, item, life and exit rules one
 * update at a time, through Board's static flags and the GameScreen that GameScreenTest starts.
 * Each test gets a new GameScreen on an empty record store. map puts the game in state 10, the
 * state play runs in, so a hit or an exit shows up as a change of gameState.
 */
package tjge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's rules on small maps: '#' wall, 'o' stone, 'a' 'b' 'c' the items, '.' empty.
 */
public class BoardTest {

	/**
	 * The low bits movePlayer reads for the four directions; the key-code bits it also accepts are
	 * not used here.
	 */
	static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8;

	GameScreen gs;
	Board board;

	@Before
	public void start() throws Exception {
		new GameScreenTest().start();
		this.gs = GameScreenTest.gs;
	}

	// The player starts at (x, y)
	void map(int x, int y, String rows) {
		String cells = rows.replace("|", "");
		Info info = new Info();
		info.x = x;
		info.y = y;
		info.data = new byte[cells.length() + 1];
		// The width is the index of the first '|', so every row must be that long;
		// "#####|#.o.#|..." gives width 5.
		info.data[0] = (byte) rows.indexOf('|');
		for (int i = 0; i < cells.length(); i++) {
			// The index in ".#oabc" is the cell value: '.' 0, '#' 1, 'o' 2 and 'a' to 'c' 3 to 5,
			// as in Board's constants.
			info.data[i + 1] = (byte) ".#oabc".indexOf(cells.charAt(i));
		}
		this.board = new Board(0, info, this.gs);
		this.gs.resetLevelFlags();
		this.gs.gameState = 10;
	}

	char at(int x, int y) {
		// Reads a cell back as a char: FALLING (6) also reads 'o', and the player (7) is '@'.
		return ".#oabco@".charAt(this.board.map[this.board.cell(x, y)]);
	}

	@Test
	public void stoneFallsOneCellAFrameAndRests() {
		// Frame 1 moves the stone from (2, 1) to (2, 2) as FALLING, frame 2 to (2, 3), and frame 3
		// finds the wall below and turns it back into a resting STONE.
		map(1, 3, "#####|#.o.#|#...#|#...#|#####|");
		this.board.update(0);
		assertEquals('o', at(2, 2));
		assertTrue(Board.falling);
		this.board.update(0);
		this.board.update(0);
		assertEquals('o', at(2, 3));
		assertEquals(Board.STONE, this.board.map[this.board.cell(2, 3)]);
		assertFalse(Board.falling);
	}

	@Test
	public void stoneOnStoneRollsToAFreeSide() {
		// On the first map the stone at (2, 1) sits on a stone with (1, 1) and (1, 2) free, so it
		// rolls left. On the second map the left is blocked below, so it rolls right to (3, 1). On
		// the third map (3, 2) is a wall, so it stays put.
		map(4, 3, "######|#.o..#|#.o..#|#.#..#|######|");
		this.board.update(0);
		assertEquals('o', at(1, 1));
		assertTrue(Board.rolling);
		map(4, 3, "######|#.o..#|#oo..#|#o#..#|######|");
		this.board.update(0);
		assertEquals('o', at(3, 1));
		map(4, 3, "######|#.o..#|#oo#.#|#o#..#|######|");
		this.board.update(0);
		assertEquals('o', at(2, 1));
		assertFalse(Board.rolling);
	}

	@Test
	public void playerPushesOneStoneSidewaysIntoEmptyCellOnly() {
		// Each push moves the stone one cell and the player after it, up to (3, 2) with the stone
		// at (4, 2). The third push fails because a wall lies past the stone.
		map(1, 2, "######|#....#|#.o..#|######|");
		this.board.update(RIGHT);
		assertEquals('o', at(3, 2));
		assertEquals(2, this.board.playerX);
		assertTrue(Board.pushing);
		this.board.update(RIGHT);
		this.board.update(RIGHT);
		assertEquals(3, this.board.playerX);
		assertTrue(Board.blocked);
		// Moving up into a stone is blocked, since only sideways moves push. The stone rests on
		// the player without falling, so this costs no life.
		map(2, 2, "######|#.o..#|#....#|######|");
		this.board.update(UP);
		assertEquals(2, this.board.playerY);
		assertTrue(Board.blocked);
		assertFalse(Board.moving);
	}

	@Test
	public void fallingStoneCostsALifeRestingStoneDoesNot() {
		// A resting STONE above the player is not a hit, so the state stays 10.
		map(2, 2, "#####|#.o.#|#...#|#####|");
		this.board.update(0);
		assertEquals(10, this.gs.gameState);
		// The stone falls to (2, 2) on the first frame and hits on the second. The count 1 * 10 +
		// 0 - 1 = 9 splits into ones 9 and tens 0, and the level reloads through state 2.
		map(2, 3, "#####|#.o.#|#...#|#...#|#####|");
		this.board.countTens = 1;
		this.board.countOnes = 0;
		this.board.update(0);
		this.board.update(0);
		assertEquals(2, this.gs.gameState);
		assertTrue(GameScreen.pendingLevelLoad);
		assertEquals(9, GameScreen.pendingCountOnes);
		assertEquals(0, GameScreen.pendingCountTens);
		assertTrue(Level.paused);
		// The flag is cleared here so that the final assertion shows the game-over hit did not set
		// it.
		GameScreen.pendingLevelLoad = false;
		// The new board has tens 0, and ones is set to 1, so the count drops to 0 and the game
		// goes to state 18.
		map(2, 3, "#####|#.o.#|#...#|#...#|#####|");
		this.board.countOnes = 1;
		this.gs.gameOver = true;
		this.board.update(0);
		this.board.update(0);
		assertEquals(18, this.gs.gameState);
		assertFalse(this.gs.gameOver);
		assertFalse(GameScreen.pendingLevelLoad);
	}

	@Test
	public void takenItemScoresTenAndLeavesTheBoard() {
		// Every update adds one to scoreTens for each item taken, ten points each. After the first
		// two items the digit is set to 9, and taking 'c' at (1, 2) makes it 10, which carries to
		// hundreds 1 and tens 0.
		map(1, 1, "#####|#.ab#|#c..#|#####|");
		this.board.update(0);
		assertTrue(Board.itemShown[0] && Board.itemShown[1] && Board.itemShown[2]);
		this.board.update(RIGHT);
		this.board.update(RIGHT);
		assertTrue(Board.itemTaken[0] && Board.itemTaken[1]);
		assertFalse(Board.itemShown[1]);
		assertTrue(Board.itemShown[2]);
		assertEquals(2, this.board.scoreTens);
		this.board.scoreTens = 9;
		this.board.update(LEFT);
		this.board.update(DOWN);
		this.board.update(LEFT);
		assertEquals(1, this.board.scoreHundreds);
		assertEquals(0, this.board.scoreTens);
	}

	/**
	 * The route takes the items in the bottom row left to right and steps up onto the exit at (3,
	 * 1). The final LEFT is ignored because the exit has paused play.
	 */
	void exit(String rows) {
		map(1, 1, rows);
		Info info = new Info();
		info.x = 3;
		info.y = 1;
		Transition exit = new Transition(1, info, this.gs);
		int[] moves = { DOWN, RIGHT, RIGHT, UP, LEFT };
		for (int i = 0; i < moves.length; i++) {
			this.board.update(moves[i]);
			exit.update(0);
		}
	}

	@Test
	public void exitSavesLevelWithRatingOfItemsCarriedOut() {
		exit("#####|#...#|#abc#|#####|");
		assertEquals(24, this.gs.gameState);
		assertTrue(Board.levelDone && Level.paused && Board.excellent);
		assertTrue(Board.itemUsed[2]);
		// Record 1 holds level 0 as done, with rating 1. Record 9's first byte, the level to
		// continue, becomes 1.
		assertArrayEquals(new byte[] { 1, 1 }, this.gs.loadRecord(1));
		assertEquals(1, this.gs.loadRecord(9)[0]);
		// Without 'c' the third item is not taken, so the rating is 0. This second run also
		// depends on the new map starting unpaused with no items taken.
		exit("#####|#...#|#ab.#|#####|");
		assertEquals(3, this.board.playerX);
		assertFalse(Board.excellent);
		assertArrayEquals(new byte[] { 1, 0 }, this.gs.loadRecord(1));
	}
}
