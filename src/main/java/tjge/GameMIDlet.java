package tjge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the one GameScreen and reads the packed /res files: each
 * entry is a 4-byte big-endian length followed by that many bytes.
 */
public final class GameMIDlet extends MIDlet {

	protected void startApp() {
		if (GameScreen.instance == null) {
			new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(GameScreen.instance);
	}

	// The host pauses the MIDlet when its window is minimised, without hiding the canvas
	protected void pauseApp() {
		GameScreen.instance.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if (GameScreen.instance != null) {
			GameScreen.instance.stop();
		}
		notifyDestroyed();
	}

	// Converts the host's key codes to the codes mapKeyCode reads
	public static int minisoyoKeyConvert(int keyCode) {
		switch (keyCode) {
		case -2:
			return -6;
		case -3:
			return -2;
		case -4:
			return -5;
		case -5:
			return -20;
		case -6:
			return -21;
		case -7:
			return -22;
		default:
			return keyCode;
		}
	}

	// Returns entry id of a packed resource, or null when it cannot be read
	public static byte[] readResource(String path, int id) {
		try {
			DataInputStream in = new DataInputStream(
					GameMIDlet.class.getResourceAsStream(path));
			byte[] data;
			do {
				data = new byte[in.readInt()];
				in.readFully(data);
			} while (id-- > 0);
			in.close();
			return data;
		} catch (Exception e) {
			System.out.println("read " + path + " " + e);
			return null;
		}
	}

	public static InputStream openResource(String path, int id) {
		return new ByteArrayInputStream(readResource(path, id));
	}

	// Reads n bytes from off as an unsigned big-endian number
	public static int readInt(byte[] data, int off, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | (data[off + i] & 0xFF);
		}
		return v;
	}
}
