/*
 * Draws the Board's score as three digits, 10 pixels apart, at the record's position plus the
 * given origin; digit d is sprite frame 27 + d.
 */
package tjge;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the score in three digits at its position.
 */
public final class ScoreScreen extends Screen {

	public ScoreScreen(int id, Info info, GameScreen gs) {
		super(id, info, gs);
		gs.score = this;
	}

	public void draw(Graphics g, int x, int y) {
		Board board = this.gs.board;
		x += this.info.x;
		y += this.info.y;
		Level.sprites.drawFrame(g, x, y, 27 + board.scoreHundreds, 0, 0);
		Level.sprites.drawFrame(g, x + 10, y, 27 + board.scoreTens, 0, 0);
		Level.sprites.drawFrame(g, x + 20, y, 27 + board.scoreOnes, 0, 0);
	}
}
