package tjge;

/**
 * One record of a level's data: its screen id, its position and the bytes that follow it.
 */
public final class Info {

	public int id;
	public int x;
	public int y;
	public byte[] data;
}
