package tjge;

import javax.microedition.lcdui.Graphics;

/**
 * The level's exit, at its cell. The player on it ends the level: the items carried out are used,
 * the level and the continue point are saved, and the score screen follows.
 */
public final class Transition extends Screen {

	public static final int FRAME = 8;

	public Transition(int id, Info info, GameScreen gs) {
		super(id, info, gs);
	}

	public void update(int keys) {
		Board board = this.gs.board;
		if (Level.paused || board.playerX != this.info.x
				|| board.playerY != this.info.y) {
			return;
		}
		Board.excellent = true;
		for (int i = 0; i < 3; i++) {
			Board.itemUsed[i] = Board.itemTaken[i];
			Board.excellent = Board.excellent && Board.itemUsed[i];
		}
		Board.levelDone = true;
		Level.paused = true;
		this.gs.saveSelectedLevel();
		this.gs.saveContinue();
		this.gs.gameState = 24;
	}

	public void draw(Graphics g, int x, int y) {
		Board board = this.gs.board;
		Level.sprites.drawFrame(g, x + this.info.x * 16 - (board.cameraX >> 8),
				y + this.info.y * 16 - (board.cameraY >> 8), FRAME, 0, 0);
	}
}
