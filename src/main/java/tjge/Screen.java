package tjge;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the parts a level is made of. Level.tick updates each one with the held keys, and
 * Level.draw draws each one.
 */
public class Screen {

	public int id;
	public Info info;
	public GameScreen gs;

	public Screen(int id, Info info, GameScreen gs) {
		this.id = id;
		this.info = info;
		this.gs = gs;
	}

	public void update(int keys) {
	}

	public void draw(Graphics g, int x, int y) {
	}
}
