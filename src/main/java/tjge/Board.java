package tjge;

import javax.microedition.lcdui.Graphics;

/**
 * The level's map seen from the side, 16 pixels a cell. The record's data is the map's width
 * followed by its rows of cells, and its position is the player's start. A cell is drawn as the
 * sprite frame of its value.
 */
public final class Board extends Screen {

	public static final int EMPTY = 0;
	public static final int WALL = 1;
	public static final int STONE = 2;
	// Cells 3 to 5 hold items 0 to 2
	public static final int ITEM = 3;
	public static final int FALLING = 6;
	public static final int PLAYER = 7;

	public static boolean excellent;
	public static boolean levelDone;
	public static boolean firstUpdate;
	public static boolean moving;
	public static boolean blocked;
	public static boolean pushing;
	public static boolean falling;
	public static boolean rolling;
	public static boolean[] itemTaken = new boolean[3];
	public static boolean[] itemShown = new boolean[3];
	public static boolean[] itemUsed = new boolean[3];

	// The lives, two digits
	public int countTens = 0;
	public int countOnes = 3;
	public int scoreHundreds;
	public int scoreTens;
	public int scoreOnes;
	// Top left of the view, in 1/256 pixel
	public int cameraX;
	public int cameraY;
	public int playerX;
	public int playerY;
	public int width;
	public int height;
	// Cell (x, y) is map[1 + y * width + x]
	public byte[] map;

	public Board(int id, Info info, GameScreen gs) {
		super(id, info, gs);
		this.map = info.data;
		this.width = this.map[0];
		this.height = (this.map.length - 1) / this.width;
		this.playerX = info.x;
		this.playerY = info.y;
		this.map[this.cell(info.x, info.y)] = PLAYER;
		gs.board = this;
	}

	public final int cell(int x, int y) {
		return 1 + y * this.width + x;
	}

	public void update(int keys) {
		if (Board.firstUpdate) {
			for (int i = 1; i < this.map.length; i++) {
				if (this.map[i] >= ITEM && this.map[i] < ITEM + 3) {
					Board.itemShown[this.map[i] - ITEM] = true;
				}
			}
			Board.firstUpdate = false;
		}
		if (!Level.paused) {
			this.movePlayer(keys);
			this.moveStones();
			this.cameraX = (this.playerX * 16 - 80) << 8;
			this.cameraY = (this.playerY * 16 - 94) << 8;
		}
		this.cameraX = Math.max(0,
				Math.min(this.cameraX, (this.width * 16 - 176) << 8));
		this.cameraY = Math.max(0,
				Math.min(this.cameraY, (this.height * 16 - 204) << 8));
	}

	// Left, right, up or down (arrows or 4, 6, 2, 8) moves the player one cell
	private void movePlayer(int keys) {
		int dx = 0;
		int dy = 0;
		if ((keys & (1 | 1024)) != 0) {
			dx = -1;
		} else if ((keys & (2 | 4096)) != 0) {
			dx = 1;
		} else if ((keys & (4 | 256)) != 0) {
			dy = -1;
		} else if ((keys & (8 | 16384)) != 0) {
			dy = 1;
		}
		Board.moving = false;
		Board.blocked = false;
		Board.pushing = false;
		if (dx == 0 && dy == 0) {
			return;
		}
		int to = this.cell(this.playerX + dx, this.playerY + dy);
		if (this.map[to] == STONE && dy == 0 && this.map[to + dx] == EMPTY) {
			this.map[to + dx] = STONE;
			this.map[to] = EMPTY;
			Board.pushing = true;
		}
		int c = this.map[to];
		if (c >= ITEM && c < ITEM + 3) {
			Board.itemTaken[c - ITEM] = true;
			Board.itemShown[c - ITEM] = false;
			this.scoreTens += 1;
			if (this.scoreTens > 9) {
				this.scoreTens = 0;
				this.scoreHundreds += 1;
			}
			GameScreen.playSound(1, 1);
		} else if (c != EMPTY) {
			Board.blocked = true;
			return;
		}
		this.map[this.cell(this.playerX, this.playerY)] = EMPTY;
		this.map[to] = PLAYER;
		this.playerX += dx;
		this.playerY += dy;
		Board.moving = true;
	}

	// Scans from the bottom up so each stone moves at most one cell a frame
	private void moveStones() {
		Board.falling = false;
		Board.rolling = false;
		for (int y = this.height - 2; y > 0; y--) {
			for (int x = 1; x < this.width - 1; x++) {
				int i = this.cell(x, y);
				int c = this.map[i];
				if (c != STONE && c != FALLING) {
					continue;
				}
				int below = this.map[i + this.width];
				this.map[i] = STONE;
				if (below == EMPTY) {
					this.map[i] = EMPTY;
					this.map[i + this.width] = FALLING;
					Board.falling = true;
				} else if (below == PLAYER) {
					if (c == FALLING) {
						this.hit();
					}
				} else if (below == STONE || below == FALLING) {
					for (int side = -1; side <= 1; side += 2) {
						if (this.map[i + side] == EMPTY
								&& this.map[i + side + this.width] == EMPTY) {
							this.map[i] = EMPTY;
							this.map[i + side] = FALLING;
							Board.rolling = true;
							// Skip the cell it rolled into
							x += (side + 1) / 2;
							break;
						}
					}
				}
			}
		}
	}

	// A falling stone landed on the player: one life less, then the level again or game over
	private void hit() {
		GameScreen.playSound(2, 1);
		Level.paused = true;
		int count = this.countTens * 10 + this.countOnes - 1;
		if (count <= 0) {
			this.gs.gameOver = false;
			this.gs.gameState = 18;
		} else {
			GameScreen.pendingCountOnes = count % 10;
			GameScreen.pendingCountTens = count / 10;
			GameScreen.pendingLevelLoad = true;
			this.gs.gameState = 2;
		}
		this.gs.loadStep = 0;
		this.gs.needRedraw = true;
	}

	public void draw(Graphics g, int x, int y) {
		g.setClip(0, 0, 176, 208);
		GameScreen.fillBackground(g, 0);
		int left = x - (this.cameraX >> 8);
		int top = y - (this.cameraY >> 8);
		for (int cy = 0; cy < this.height; cy++) {
			for (int cx = 0; cx < this.width; cx++) {
				int c = this.map[this.cell(cx, cy)];
				if (c != EMPTY) {
					Level.sprites.drawFrame(g, left + cx * 16, top + cy * 16, c,
							0, 0);
				}
			}
		}
	}
}
