package tjge;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a packed /res file, read in order. For a sprite sheet the entry is its frame table
 * (x, y, width and height of each frame, two bytes each) and image holds the sheet.
 */
public final class Loader {

	public byte[] data;
	public int pos;
	public Image image;

	public Loader(String path, int id) {
		this.data = GameMIDlet.readResource(path, id);
	}

	public final int read(int n) {
		this.pos += n;
		return GameMIDlet.readInt(this.data, this.pos - n, n);
	}

	public final void drawFrame(Graphics g, int x, int y, int frame,
			int transform, int anchor) {
		this.pos = frame * 8;
		g.drawRegion(this.image, read(2), read(2), read(2), read(2), transform,
				x, y, anchor);
	}
}
