import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the sequences of a SpriteSheet at a position. The statics hold the map layers, the
// off-screen buffers and the two sound channels (0 music, 1 effects).
final class Animation {
	static final int STATE_IDLE = 0;
	static int globalState;
	// Per layer: scrollX, scrollY, columns, rows, tile width, tile height, tile sheet index.
	static int[][] mapDims = new int[4][7];
	static short[][] layers = new short[4][];
	static Player[] channels = new Player[2];
	static Image[] buffers = new Image[2];

	SpriteSheet frames;
	int x;
	int y;
	int flags;
	int alpha = -1;
	private int sequence;
	private int index;
	private int time;
	private int loops;
	private int requested;
	private int speed = 100;
	private boolean finished;
	private boolean stepped;

	Animation(SpriteSheet sheet, int x, int y) {
		this.frames = sheet;
		this.x = x;
		this.y = y;
	}

	final void setSprite(SpriteSheet sheet) {
		frames = sheet;
	}

	// count is how many times the sequence runs; -1 (or 0) repeats it for ever. Asked again for the
	// sequence it is running, it runs on: callers that play a sequence every frame wait for its end.
	final void play(int seq, int count) {
		if (seq == sequence && count == requested && !finished)
			return;
		sequence = seq;
		loops = count;
		requested = count;
		index = 0;
		time = 0;
		finished = false;
	}

	final void setFrame(int i) {
		index = i;
		time = 0;
	}

	final void setSpeed(int percent) {
		speed = percent;
	}

	final int getFrame() {
		return sequence;
	}

	final int currentFrame() {
		return frames.rows[1 + sequence][index * 2];
	}

	final boolean isFinished() {
		return finished;
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void update(int ms) {
		stepped = true;
		short[] seq = frames.rows[1 + sequence];
		time += ms * speed / 100;
		while (!finished && time >= seq[index * 2 + 1]) {
			time -= seq[index * 2 + 1];
			if (++index * 2 >= seq.length) {
				if (loops > 0 && --loops == 0) {
					finished = true;
					--index;
				} else {
					index = 0;
				}
			}
		}
	}

	// An animation that nobody steps with update moves on by one frame time each draw.
	final void draw() {
		if (!stepped) {
			update(GameCanvas.frameDelta);
		}
		stepped = false;
		frames.drawFrame(GameCanvas.screenGraphics, currentFrame(), x, y, flags);
	}

	// Map layers: row 0 of the data is the header, row 1 the cells.
	static void setLayer(int layer, short[][] data) {
		mapDims[layer] = new int[] {0, 0, data[0][0], data[0][1], data[0][2], data[0][3], data[0][4]};
		layers[layer] = data[1];
	}

	static void clearSlot(int layer) {
		mapDims[layer] = new int[7];
		layers[layer] = null;
	}

	static void setLayerPos(int layer, int x, int y) {
		mapDims[layer][0] = x;
		mapDims[layer][1] = y;
	}

	// The tiles are drawn straight from the cells, so there is no cache to rebuild.
	static void resetLayer(int layer) {
	}

	// Cells outside the grid read as -1 (not walkable).
	static int tileAt(int layer, int tx, int ty) {
		int[] d = mapDims[layer];
		return tx < 0 || ty < 0 || tx >= d[2] || ty >= d[3] ? -1 : layers[layer][ty * d[2] + tx];
	}

	// px and py are pixels; last is not used.
	static void setTile(int layer, int px, int py, int value, int last) {
		int[] d = mapDims[layer];
		layers[layer][py / d[5] * d[2] + px / d[4]] = (short) value;
	}

	static void drawLayer(Graphics g, int x, int y, int layer) {
		int[] d = mapDims[layer];
		if (layers[layer] == null || d[6] < 0) {
			return;
		}
		SpriteSheet sheet = GameCanvas.spriteSheets[d[6]];
		for (int ty = d[1] / d[5]; ty < d[3] && ty * d[5] - d[1] < g.getClipY() + g.getClipHeight(); ++ty) {
			for (int tx = d[0] / d[4]; tx < d[2] && tx * d[4] - d[0] < g.getClipX() + g.getClipWidth(); ++tx) {
				if (layers[layer][ty * d[2] + tx] > 0) {
					sheet.drawFrame(g, layers[layer][ty * d[2] + tx], x + tx * d[4] - d[0], y + ty * d[5] - d[1], 0);
				}
			}
		}
	}

	// Off-screen buffers.
	static Image bufferImage(int i) {
		if (buffers[i] == null) {
			buffers[i] = Image.createImage(640, 360);
		}
		return buffers[i];
	}

	static Graphics bufferGraphics(int i) {
		return bufferImage(i).getGraphics();
	}

	static void releaseGroup(int i) {
		buffers[i] = null;
	}

	static void resetGroup(int i) {
		buffers[i] = Image.createImage(640, 360);
	}

	// Sound: id is the WAV file "/s" + id; loop 0 repeats for ever, 1 plays once.
	static void play(int layer, int id, int loop, int volume, int unused) throws Exception {
		stop(layer);
		InputStream in = Animation.class.getResourceAsStream("/s" + id);
		if (in == null) {
			return;
		}
		try {
			channels[layer] = Manager.createPlayer(in, "audio/x-wav");
		} catch (IllegalArgumentException e) {
			// MicroEmulator throws this where the machine has no audio line: nothing plays.
			in.close();
			return;
		}
		channels[layer].setLoopCount(loop == 0 ? -1 : loop);
		channels[layer].start();
	}

	static boolean isPlaying(int layer) {
		return channels[layer] != null && channels[layer].getState() == Player.STARTED;
	}

	static void stop(int layer) {
		if (channels[layer] != null) {
			channels[layer].close();
			channels[layer] = null;
		}
	}

	static void pauseAll() {
		for (int i = 0; i < channels.length; ++i) {
			stop(i);
		}
	}

	// Frees the channels whose sound has ended.
	static void updateAll() {
		for (int i = 0; i < channels.length; ++i) {
			if (channels[i] != null && !isPlaying(i)) {
				stop(i);
			}
		}
	}
}
