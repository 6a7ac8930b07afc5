package tjge;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the counter (the lives) in two digits at its position.
 */
public final class Credits extends Screen {

	public Credits(int id, Info info, GameScreen gs) {
		super(id, info, gs);
		gs.credits = this;
	}

	public void draw(Graphics g, int x, int y) {
		x += this.info.x;
		y += this.info.y;
		Level.sprites.drawFrame(g, x, y, 27 + this.gs.board.countTens, 0, 0);
		Level.sprites.drawFrame(g, x + 10, y, 27 + this.gs.board.countOnes, 0, 0);
	}
}
