package tjge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level: the screens made from its records in /res/l.bin. Each record is a screen id, x and
 * y (one byte each), a two-byte length and that many bytes.
 */
public final class Level {

	public static Loader currentLoader;
	public static Loader sprites;
	// Set while play is frozen: after a hit and at the exit
	public static boolean paused;

	private GameScreen gs;
	private Vector screens = new Vector();

	public static Level create(GameScreen gs, int n) {
		Level level = new Level();
		level.gs = gs;
		Loader loader = new Loader("/res/l.bin", n);
		Level.currentLoader = loader;
		while (loader.pos < loader.data.length) {
			Info info = new Info();
			info.id = loader.read(1);
			info.x = loader.read(1);
			info.y = loader.read(1);
			info.data = new byte[loader.read(2)];
			System.arraycopy(loader.data, loader.pos, info.data, 0,
					info.data.length);
			loader.pos += info.data.length;
			level.screens.addElement(gs.createScreen(info.id, info));
		}
		return level;
	}

	// The sprite sheet is t.bin image 0, with its frame table in entry 1. It is loaded once.
	public void init() {
		if (Level.sprites == null) {
			Level.sprites = new Loader("/res/t.bin", 1);
			Level.sprites.image = GameScreen.loadImage(0, "/res/t.bin");
		}
	}

	// Play reads the held keys, so the keys buffered for the menus are dropped
	public void tick() {
		this.gs.resetKeyBuffer();
		for (int i = 0; i < this.screens.size(); i++) {
			((Screen) this.screens.elementAt(i)).update(this.gs.keysHeld);
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < this.screens.size(); i++) {
			((Screen) this.screens.elementAt(i)).draw(g, 0, 0);
		}
	}

	public void release() {
		this.screens.removeAllElements();
	}
}
