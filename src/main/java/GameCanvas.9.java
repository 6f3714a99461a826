import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, Config
{
	public static Animation currentScreen, activeItem, cancelButton;
	public static int timer;
	private static int[] valueTable;
	private static byte[] cellFlags;
	private static int[] indexTable;
	static boolean stateFlag;
	public static Actor[] entityList;
	private static byte[][] byteBlocks;
	public static int bgOffsetY;
	public static int bgOffsetY2;
	static Event activeEntry;
	private static Image[] images;
	public static SpriteSheet[] spriteSheets;
	public static Actor activeUnit;
	public static String titleText;
	public static short[] keyIndexTable;
	public static Graphics screenGraphics = null;
	private static Graphics activeGraphics = null;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static InputStream assetStream;
	private static byte[][] packedData;
	private static int bytesRead = 0;
	private static String textEncoding = "UTF-8";
	private static int[] slotIndices;
	private static byte[][] textData;
	private static int[] textCounts;
	private static int[][] textOffsets;
	private static String[][] textLines;

	private static String langEnglish = "EN";
	private static String langGerman = "DE";
	private static String langFrench = "FR";
	private static String langItalian = "IT";
	private static String langSpanish = "ES";
	private static String langBrazilian = "BR";
	private static String langPortuguese = "PT";
	private static String langJapanese = "JP";
	private static String langChinese = "CN";
	private static String langKorean = "KR";
	private static String langRussian = "RU";
	private static String langTurkish = "TR";
	private static String langPolish = "PL";
	private static String langCzech = "CZ";
	private static String langDutch = "NL";

	private static RecordStore recordStore;
	private static int fillColor;
	private static int[] fillColorBuffer;

	/**
	 * Load data from the game's data file.
	 * @param fileName the path of the data file
	 */
	private static void loadPackedData(String fileName)
	{
		// Loads only once; later calls keep the first table. The count and each length are single
		// bytes, so there are at most 255 strings of at most 255 bytes each.
		if (packedData == null)
		{
			InputStream previousStream = assetStream;
			int count;
			int length;

			assetStream = openResourceStream(fileName);

			count = readUnsignedByte();

			packedData = new byte[count][];

			for (int i = 0; i < count; i++)
			{
				length = readUnsignedByte();
				packedData[i] = new byte[length];
				readFully(packedData[i], 0, length);
			}

			try
			{
				assetStream.close();
			} catch (Exception e)
			{
			}

			// The previous stream is restored so a caller in the middle of reading its own stream
			// can continue.
			assetStream = previousStream;
		}
	}

	/**
	 * Get a string at the selected index from the game's data file.
	 * @param index the index of the wanted string
	 * @return the selected string
	 */
	static String readArchiveString(int index)
	{
		// packedData must have been loaded first. Indices past the table, and undecodable entries,
		// give "".
		if (index >= packedData.length)
		{
			return "";
		}
		else
		{
			try
			{
				return new String(packedData[index], "UTF-8");
			} catch (Exception e)
			{
				return "";
			}
		}
	}

	/**
	 * Get screen width.
	 * @return the screen width
	 */
	static final int getScreenWidth()
	{
		return screenWidth;
	}

	/**
	 * Get screen height.
	 * @return the screen height
	 */
	static final int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * Clean game's memory.
	 */
	static final void runGarbageCollector()
	{
		System.gc();
	}

	/**
	 * Set drawing color.
	 * @param color the wanted color
	 */
	static final void setDrawColor(int color)
	{
		screenGraphics.setColor(color);
	}

	/**
	 * Set drawing color.
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 */
	private static void setDrawColorRgb(int r, int g, int b)
	{
		// Each component must be in 0 to 255, or it spills into the neighbouring channel.
		screenGraphics.setColor(0xff000000 | r << 16 | g << 8 | b);
	}

	/**
	 * Set clip for drawing.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void setClipRect(int x, int y, int width, int height)
	{
		replaceClip(screenGraphics, x, y, width, height);
	}

	/**
	 * Get clip X coord.
	 * @return the clip X coord
	 */
	static final int getClipX(Graphics graphics)
	{
		return graphics.getClipX();
	}

	/**
	 * Get clip Y coord.
	 * @return the clip Y coord
	 */
	static final int getClipY(Graphics graphics)
	{
		return graphics.getClipY();
	}

	/**
	 * Get clip width.
	 * @return the clip width
	 */
	static final int getClipWidth(Graphics graphics)
	{
		return graphics.getClipWidth();
	}

	/**
	 * Get clip height.
	 * @return the clip height
	 */
	static final int getClipHeight(Graphics graphics)
	{
		return graphics.getClipHeight();
	}

	/**
	 * Intersect the actual clip with a selected one.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void intersectClip(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Modify the actual clip.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void replaceClip(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Check the graphics context.
	 * @param graphics 
	 * @return true if not null
	 */
	static final boolean isNotNull(Graphics graphics)
	{
		return (graphics != null);
	}

	/**
	 * Draw a line on screen.
	 * @param x1 the X coord. of the first point
	 * @param y1 the Y coord. of the first point
	 * @param x2 the X coord. of the second point
	 * @param y2 the Y coord. of the second point
	 */
	static final void drawLineOnScreen(int x1, int y1, int x2, int y2)
	{
		drawLine(screenGraphics, x1, y1, x2, y2);
	}

	/**
	 * Draw a line.
	 * @param graphics 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fill a full-width band using screen graphics context
	 * (the X coord. and the width are not used).
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void drawHorizontalLine(int x, int y, int width, int height)
	{
		fillRect(screenGraphics, 0, y, 240, height);
	}

	/**
	 * Fill a rectangle using a selected graphics context.
	 * @param graphics
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void fillRect(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Draw a rectangle using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	static final void drawRectangle(int x, int y, int width, int height)
	{
		screenGraphics.drawRect(x, y, width, height);
	}

	/**
	 * Draw a filled arc using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param startAngle the starting angle
	 * @param arcAngle the angular extent of the arc
	 */
	static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		screenGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Draw an arc using screen graphics context.
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param startAngle the starting angle
	 * @param arcAngle the angular extent of the arc
	 */
	static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		screenGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Draw a string using screen graphics context.
	 * @param text the string to draw
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param anchor not used; the text is always anchored top-left
	 */
	static final void drawText(String text, int x, int y, int anchor)
	{
		int textAnchor = Graphics.TOP | Graphics.LEFT;

		if ((textAnchor & Graphics.VCENTER) != 0)
		{
			textAnchor &= ~Graphics.VCENTER;
			textAnchor |= Graphics.BASELINE;
		}
		try
		{
			screenGraphics.drawString(text, x, y, textAnchor);
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Draw an image.
	 * @param graphics the context where the image will be drawn
	 * @param image the image to draw
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param anchor the anchor (left justify, centered, etc...)
	 */
	static final void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor)
	{
		try
		{
			graphics.drawImage(image, x, y, anchor);
		} catch (Exception exception)
		{
		}
	}

	/**
	 * Fill a triangle using screen graphics context.
	 * @param x1 the X coord. of the first point
	 * @param y1 the Y coord. of the first point
	 * @param x2 the X coord. of the second point
	 * @param y2 the Y coord. of the second point
	 * @param x3 the X coord. of the third point
	 * @param y3 the Y coord. of the third point
	 */
	static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Create an image from RGB data.
	 * @param rgbdata RGB data
	 * @param width the image width
	 * @param height the image height
	 * @param processAlpha
	 * @return the selected image
	 */
	static final Image createRgbImage(int[] rgbdata, int width, int height, boolean processAlpha)
	{
		Image image;
		image = Image.createRGBImage(rgbdata, width, height, processAlpha);
		return image;
	}

	/**
	 * Draw RGB data without transformation.
	 * @param graphics the context where the data will be drawn
	 * @param pixels RGB data
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord. on the target
	 * @param y the Y coord. on the target
	 * @param width the width of the region
	 * @param height the height of the region
	 * @param processAlpha
	 */
	static final void applyEffects(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) 
	{
		applyEffects(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha, true, 0);
	}

	/**
	 * Draw RGB data, applying a transformation first.
	 * @param graphics the context where the data will be drawn
	 * @param pixels RGB data
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord. on the target
	 * @param y the Y coord. on the target
	 * @param width the width of the region
	 * @param height the height of the region
	 * @param processAlpha
	 * @param reserved not used
	 * @param transform the transformation type to apply
	 */
	static final void applyEffects(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform) 
	{
		if (transform != 0)
		{
			// Transforms with bit 4 set swap the region's dimensions
			if ((transform & 4) != 0)
			{
				int swap = width;
				width = height;
				height = swap;
				scanLength = width;
			}
			pixels = SpriteSheet.transform(pixels, width, height, transform);
		}
		if (graphics == activeGraphics)
		{
			// offset is split into a column and a row of the source. For the active context the
			// screen size is the limit; other contexts use the right and bottom edges of their
			// clip.
			drawRgbClipped(graphics, screenWidth, screenHeight, pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
			return;
		}
		drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
	}

	private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] pixels, int scanLength, int startX, int startY, int x, int y, int width, int height, boolean processAlpha)
	{
		int offset = startX + startY * scanLength;
		
		// Clip manually against the target bounds when drawing to the active context
		if (graphics == activeGraphics)
		{
			// Regions entirely off the target are skipped. For example, x = -5 with width 20 moves
			// offset 5 pixels right, leaves width 15 and draws at x = 0.
			if (x >= limitX || x + width <= 0 || y >= limitY || y + height <= 0) return;
			if (x <= 0)
			{
				offset -= x;
				width += x;
				x = 0;
			}
			if (x + width >= limitX) width = limitX - x;
			if (y + height >= limitY) height = limitY - y;
			if (y <= 0)
			{
				// A negative y skips -y whole source rows, so offset moves by -y * scanLength.
				offset -= y * scanLength;
				height += y;
				y = 0;
			}
		}
		graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
	}

	/**
	 * Get RGB data from image (fill pixels array).
	 * @param image the wanted image
	 * @param rgbdata where RGB data will be saved
	 * @param offset offset in RGB data
	 * @param scanLength RGB data scan length
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	public static final void getImageRgb(Image image, int[] rgbdata, int offset, int scanLength, int x, int y, int width, int height)
	{
		image.getRGB(rgbdata, offset, scanLength, x, y, width, height);
	}

	/**
	 * Deserialize an object from the data file.
	 * @param stream the stream using to read data
	 * @return the deserialized object
	 */
	private static Object readObject(InputStream stream)
	{
		int flags;
		int elementSize;
		int type;
		int count;
		Object object = null;

		try
		{
			// Flag byte layout: the high nibble is the stored element size, bit 3 picks a 16-bit
			// count and the low three bits the array type. Types 0 to 2 are flat arrays and 3 to 7
			// nested ones. For example, 0x1A means size 1, a 16-bit count and type 2, so an int[]
			// of 16-bit values.
			elementSize = (flags = readUnsignedByte(stream)) >> 4; // Stored element size
			type = flags & 7; // Array type

			// Bit 3 selects a 16-bit length
			if ((flags & 8) != 0)
			{
				count = readUnsignedShort(stream);
			}
			else
			{
				count = readUnsignedByte(stream);
			}

			switch (type)
			{
				case 0: // BYTE
				{
					byte[] data = new byte[count];

					for (int i = 0; i < count; i++)
					{
						data[i] = (byte) readUnsignedByte(stream);
					}

					object = data; // byte[]
				}
				break;

				case 1: // SHORT
				{
					short[] data = new short[count];

					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							// With element size 0, each stored byte is sign-extended, so 0xFF
							// becomes -1 rather than 255.
							data[i] = (byte) readUnsignedByte(stream);
						}
					}
					else
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (short) readUnsignedShort(stream);
						}
					}

					object = data; // short[]
				}
				break;

				case 2: // INT
				{
					int[] data = new int[count];

					if (elementSize == 0)
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = (byte) readUnsignedByte(stream);
						}
					}
					else if (elementSize == 1)
					{
						for (int i = 0; i < count; i++)
						{
							// Casting to short sign-extends 16-bit values, so 0xFFFF becomes -1 in
							// the int array.
							data[i] = (short) readUnsignedShort(stream);
						}
					}
					else
					{
						for (int i = 0; i < count; i++)
						{
							data[i] = readInt(stream);
						}
					}

					object = data; // int[]
				}
				break;

				default: // Nested arrays
				{
					Object[] data;

					// Only the low two bits choose the element kind of a nested array. Element
					// size 2 gives a two-level array; any other size gives three levels. Each
					// child is read by a recursive call.
					switch (type & 3)
					{
						case 0: // BYTE
							if (elementSize == 2)
							{
								data = new byte[count][];
							}
							else
							{
								data = new byte[count][][];
							}
						break;

						case 1: // SHORT
							if (elementSize == 2)
							{
								data = new short[count][];
							}
							else
							{
								data = new short[count][][];
							}
						break;

						default: // INT
							if (elementSize == 2)
							{
								data = new int[count][];
							}
							else
							{
								data = new int[count][][];
							}
						break;
					}

					for (int i = 0; i < count; i++)
					{
						// A child that fails returns null and is stored as null. A child of the
						// wrong array type raises ArrayStoreException, which makes this whole call
						// return null.
						data[i] = readObject(stream);
					}

					object = data;
				}
			}
		}
		catch (Exception ex)
		{
		}

		// The object is assigned only after all of its elements are read, so a read error returns
		// null rather than a partly filled flat array.
		return object;
	}

	/**
	 * Read an unsigned byte from input stream.
	 * @param stream the stream
	 * @return the unsigned byte
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readUnsignedByte(InputStream stream) throws IOException
	{
		int value;

		// At end of stream -1 is returned and not counted in bytesRead.
		if ((value = stream.read()) >= 0)
		{
			bytesRead++;
		}

		return value;
	}

	/**
	 * Read an unsigned short (16 bits) from input stream.
	 * @param stream the stream
	 * @return the unsigned short (16 bits)
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readUnsignedShort(InputStream stream) throws IOException
	{
		// Little-endian: the bytes 0x34 0x12 give 0x1234.
		return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8;
	}

	/**
	 * Read an int (32 bits) from input stream.
	 * @param stream the stream
	 * @return the int (32 bits)
	 * @throws java.io.IOException if an error occurred
	 */
	private static int readInt(InputStream stream) throws IOException
	{
		// Little-endian: the bytes 01 00 00 80 give 0x80000001, which is negative.
		return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8 | ((readUnsignedByte(stream) & 255) << 16 | (readUnsignedByte(stream) & 255) << 24);
	}

	/**
	 * Read an array of bytes from input stream.
	 * @param stream the stream
	 * @param buffer the buffer where bytes will be saved
	 * @param off not used; reading always starts at index 0
	 * @param len length to read
	 * @return bytes read
	 */
	private static int readBytes(InputStream stream, byte[] buffer, int off, int len)
	{
		int reads = 0;
		int total = len;

		try
		{
			while (total > 0)
			{
				int read = stream.read(buffer, reads, total);
				total -= read;
				reads += read;
			}
		}
		catch (Exception ex)
		{
		}

		bytesRead += len;
		return len;
	}

	/**
	 * Get language code.
	 * @param code the language index
	 * @return the 2 chars country code
	 */
	private static String getLanguageCode(int code)
	{
		switch (code)
		{
			case 0:// English
			return langEnglish;

			case 1:// German
			return langGerman;

			case 2:// French
			return langFrench;

			case 3:// Italian
			return langItalian;

			case 4:// Spanish
			return langSpanish;

			case 5:// Brazilian
			return langBrazilian;

			case 6:// Portuguese
			return langPortuguese;

			case 7:// Japanese
			return langJapanese;

			case 8:// Chinese
			return langChinese;

			case 9:// Korean
			return langKorean;

			case 10:// Russian
			return langRussian;

			case 11:// Turkish
			return langTurkish;

			case 12:// Polish
			return langPolish;

			case 13:// Czech
			return langCzech;

			case 14:// Dutch
			return langDutch;
		}

		// Only indices 0 to 14 have a code; any other index gives null.
		return null;
	}

	/**
	 * Load text table from the game's data file.
	 * @param fileName the path of the data file
	 * @param slot the text slot to fill
	 */
	private static void loadTextSlot(String fileName, int slot)
	{
		// The slot is unloaded before the seek so its old strings can be collected before the new
		// block is read.
		unloadTextSlot(slot);
		setResourcePath(fileName);
		seekToBlock(slot);

		if (slotIndices == null)
		{
			slotIndices = new int[32];

			for (int i = 0; i < 32; i++)
			{
				slotIndices[i] = -1;
			}

			textData = new byte[32][];
			textOffsets = new int[32][];
			textCounts = new int[32];
			textLines = new String[32][];
		}

		// slotIndices maps the requested slot to the slot number stored in the block, and
		// unloadTextSlot clears through this mapping. Slots must be in 0 to 31.
		slotIndices[slot] = readTextBlock(assetStream);
		closeResourceAndGc();
		buildTextLines(slotIndices[slot]);
	}

	/**
	 * Load text table from the game's data file (part of this file).
	 * @param stream the stream using to read data in the game's data file
	 * @return the index of the table that was read
	 */
	private static int readTextBlock(InputStream stream)
	{
		int slot = 0;

		try
		{
			// Block layout: a slot byte, an int count, count int end offsets (offset 0 is
			// implied), then the text bytes. For example, count 3 with offsets 5, 9, 12 is
			// followed by 12 bytes.
			slot = readUnsignedByte(stream);
			textCounts[slot] = readInt(stream);

			// The cap keeps every entry index within the 11 bits that lookupString reserves for
			// it.
			if (textCounts[slot] > 2048)
			{
				textCounts[slot] = 2048;
			}

			textOffsets[slot] = new int[textCounts[slot] + 1];

			for (int i = 1; i < (textCounts[slot] + 1); i++)
			{
				textOffsets[slot][i] = readInt(stream);
			}

			textData[slot] = new byte[textOffsets[slot][textCounts[slot]]];
			readBytes(stream, textData[slot], 0, textData[slot].length);
		}
		catch (Exception exception)
		{
		}

		// The stored slot byte is returned, not the requested slot. It is 0 if the first read
		// fails, and an error leaves that slot partly filled.
		return slot;
	}

	/**
	 * Reload text slot.
	 * @param fileName
	 * @param slot
	 */
	private static void reloadTextSlot(String fileName, int slot)
	{
		// Does nothing until a first loadTextSlot has created the tables. It replaces the slot
		// without unloading it first.
		if (slotIndices == null || textData == null)
		{
			return;
		}

		setResourcePath(fileName);
		seekToBlock(slot);
		slotIndices[slot] = readTextBlock(assetStream);
		closeResourceAndGc();
		buildTextLines(slotIndices[slot]);
	}

	private static String decodeUtf8(byte[] data, int offset, int length)
	{
		// Every decoded char uses at least one byte, so length chars always suffice. Four-byte
		// sequences and malformed input make the whole string "".
		char[] chars = new char[length];
		int pos2 = 0;
		int offset2 = offset;
		int end = offset + length;

		while (offset2 < end)
		{
			// 00000000 0xxxxxxx 0x7F
			if ((data[offset2] & 0x80) == 0)
			{
				chars[pos2++] = (char) (data[offset2++]);
			}
			// 00000000 zzzzyyyy yyxxxxxx (0xFFFF)
			else if ((((data[offset2] & 0xE0) == 0xE0)) && offset2 + 2 < end
					&& (((data[offset2 + 1] & 0xC0) == 0x80))
					&& (((data[offset2 + 2] & 0xC0) == 0x80)))
			{
				chars[pos2++] = (char) (((data[offset2] & 0xF) << 12)
						| ((data[offset2 + 1] & 0x3F) << 6)
						| (data[offset2 + 2] & 0x3F));
				offset2 += 3;
			}
			// 00000000 00000yyy yyxxxxxx (0x7FF)
			else if ((((data[offset2] & 0xC0) == 0xC0)) && offset2 + 1 < end
					&& (((data[offset2 + 1] & 0xC0) == 0x80)))
			{
				chars[pos2++] = (char) (((data[offset2] & 0x1F) << 6)
						| ((data[offset2 + 1] & 0x3F)));
				offset2 += 2;
			}
			else
			{
				return "";
			}
		}

		return new String(chars, 0, pos2);
	}

	/**
	 * Get a string from the text table.
	 * @param idx the slot (upper bits) and index (lower 11 bits) of the wanted string
	 * @return the selected string
	 */
	static String lookupString(int idx)
	{
		// The slot sits above bit 11 and the entry index in the low 11 bits. For example, slot 2
		// entry 5 is 2 << 11 | 5 = 4101.
		int slot = idx >> 11;
		int index = idx & 2047;

		if (textLines != null && textLines[slot] != null)
		{
			return textLines[slot][index];
		}
		else
		{
			try
			{
				int len = textOffsets[slot][index + 1] - textOffsets[slot][index];

				// An empty entry reads as null, not "". Only this raw-data path catches lookup
				// errors.
				if (len == 0)
				{
					return null;
				}

				return !textEncoding.equals("UTF-8") ? new String(textData[slot],
						textOffsets[slot][index], len, textEncoding)
						: decodeUtf8(textData[slot], textOffsets[slot][index], len);
			}
			catch (Exception ex)
			{
				return null;
			}
		}
	}

	/**
	 * Convert a text table to an array of strings and release its raw data.
	 * @param slot the wanted slot by index
	 */
	private static void buildTextLines(int slot)
	{
		// A zero count leaves the raw arrays in place and textLines[slot] null.
		if (textCounts[slot] == 0)
		{
			return;
		}

		// This runs while textLines[slot] is still null, so lookupString decodes from the raw
		// offsets and data. Setting textLines[slot] first would make each lookup read from the
		// new, empty array.
		String[] lines = new String[textCounts[slot]];

		for (int i = 0; i < textCounts[slot]; i++)
		{
			lines[i] = lookupString(i + (slot << 11));
		}

		textLines[slot] = lines;
		textOffsets[slot] = null;
		textData[slot] = null;
		System.gc();
	}

	/**
	 * Unload text slot.
	 * @param slot
	 */
	private static void unloadTextSlot(int slot)
	{
		if (slotIndices == null)
		{
			return;
		}

		int idx = slotIndices[slot];

		if (idx == -1)
		{
			return;
		}

		if (textLines[idx] != null)
		{
			for (int i = 0; i < textCounts[idx]; i++)
			{
				textLines[idx][i] = null;
			}

			textLines[idx] = null;
		}

		textOffsets[idx] = null;
		textData[idx] = null;
		textCounts[idx] = 0;
		slotIndices[slot] = -1;
	}
	
	/**
	 * Format a message by replacing %s0..%s9 by elements of another array.
	 * @param text the text to format
	 * @param params the array using to replace %
	 * @return the text after conversion/replace
	 */
	private static String formatString(String text, String[] params)
	{
		String result = "";
		
		// Text without '%' is returned as the same object.
		if (text.indexOf('%') < 0)
		{
			return text;
		}
		
		int last = 0;
		int i = 0;
		int j;
		
		do
		{
			// A '%' as the last character ends the scan, and the remaining text is copied as is.
			if ((j = text.indexOf('%', i)) < 0 || j == text.length() - 1)
			{
				result = new StringBuffer().append(result).append(text.substring(last)).toString();
				j = -1;
			}
			else if (text.charAt(j + 1) == 's')
			{
				int k = -1;
				
				if (j + 2 < text.length())
				{
					k = text.charAt(j + 2) - 48;
				}
				
				if (k >= 0 && k <= 9)
				{
					result = new StringBuffer().append(result).append(text.substring(last, j)).toString();
					// Only %s followed by a digit 0 to 9 is replaced, so params must hold an entry
					// for every digit used. For example, "Lv %s0" with {"7"} gives "Lv 7". Other %
					// sequences are copied unchanged.
					result = new StringBuffer().append(result).append(params[k]).toString();
					j += 3;
					last = j;
				}
				else
				{
					j++;
				}
			}
			else
			{
				j++;
			}
			
			i = j;
		}
		while (i >= 0);
		
		return result;
	}

	/**
	 * Close the record store object.
	 */
	private static void closeRecordStore()
	{
		if (recordStore == null)
		{
			return;
		}

		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException recordstoreexception)
		{
		}

		recordStore = null;
	}

	/**
	 * Create/Open a record store.
	 * @param recordStoreName the record store name
	 */
	private static void openRecordStore(String recordStoreName) throws RecordStoreException
	{
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}

	/**
	 * Read data in a record store.
	 * @param recordStoreName the record store name
	 * @return bytes saved in the record store
	 */
	private static byte[] readRecordStore(String recordStoreName)
	{
		byte[] bytes = null;

		try
		{
			openRecordStore(recordStoreName);

			if (recordStore.getNumRecords() > 0)
			{
				// The store holds a single record with id 1. A store with no records reads as
				// null, and so does any store error.
				bytes = recordStore.getRecord(1);
			}
		}
		catch (RecordStoreException recordstoreexception)
		{
			bytes = null;
		}

		// The store is closed after every access, even after a failure, so nothing stays open
		// between calls.
		closeRecordStore();
		return bytes;
	}

	/**
	 * Write data in a record store.
	 * @param recordStoreName the record store name
	 * @param data the data to write
	 * @param offset not used; data is always written from index 0
	 * @param length length to write
	 */
	private static void writeRecordStore(String recordStoreName, byte[] data, int offset, int length)
	{
		try
		{
			openRecordStore(recordStoreName);

			// The first write adds record 1; later writes overwrite it.
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, data, 0, length);
			}
			else
			{
				recordStore.addRecord(data, 0, length);
			}
		}
		catch (RecordStoreException recordstoreexception)
		{
		}

		closeRecordStore();
	}

	/**
	 * Fill the cached color buffer used for area fills.
	 * @param color the wanted color
	 */
	public static void fillCacheColor(int color)
	{
		if (color != fillColor || fillColorBuffer == null)
		{
			fillColor = color;

			if (fillColorBuffer == null)
			{
				// 256 entries make one 16x16 tile for fillClippedArea. The buffer is refilled only
				// when the color changes, and it is drawn with alpha, so the top byte of color
				// matters.
				fillColorBuffer = new int[256];
			}

			for (int i = 256; i > 0;)
			{
				fillColorBuffer[--i] = color;
			}
		}
	}

	/**
	 * Fill an area with the cached color, limited to the current clip.
	 * @param graphics the graphics context where the fill will be apply
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 */
	public static void fillClippedArea(Graphics graphics, int x, int y, int width, int height)
	{
		int clip_x = graphics.getClipX();
		int clip_y = graphics.getClipY();
		int clip_width = graphics.getClipWidth();
		int clip_height = graphics.getClipHeight();
		int real_x = (x > clip_x) ? x : clip_x;
		int real_y = (y > clip_y) ? y : clip_y;
		int real_w = ((x + width) < (clip_x + clip_width)) ? (x + width)
				: (clip_x + clip_width);
		int real_h = ((y + height) < (clip_y + clip_height)) ? (y + height)
				: (clip_y + clip_height);

		if ((real_w -= real_x) <= 0 || (real_h -= real_y) <= 0)
		{
			return;
		}

		replaceClip(graphics, real_x, real_y, real_w, real_h);

		// Areas under 256 pixels fit the buffer in one draw with scan length real_w, for example
		// 10x20 = 200. fillCacheColor must have been called first so the buffer exists.
		if (real_w * real_h < 256)
		{
			applyEffects(graphics, fillColorBuffer, 0, real_w, real_x, real_y, real_w, real_h, true);
		}
		else
		{
			// Larger areas are covered with 16x16 tiles of the 256-entry buffer
			int max_x = real_x + real_w;
			int max_y = real_y + real_h;

			// Edge tiles can extend past the area, but the clip set above trims them. The original
			// clip is restored afterwards.
			for (int cur_x = real_x; cur_x < max_x; cur_x += 16)
			{
				for (int cur_y = real_y; cur_y < max_y; cur_y += 16)
				{
					applyEffects(graphics, fillColorBuffer, 0, 16, cur_x, cur_y, 16, 16, true);
				}
			}
		}

		replaceClip(graphics, clip_x, clip_y, clip_width, clip_height);
	}

	/**
	 * Draw the outline of a box with gradient lines.
	 * @param graphics the graphics context where the box will be drawn
	 * @param x the X coord.
	 * @param y the Y coord.
	 * @param width the width
	 * @param height the height
	 * @param color the wanted color (alpha byte holds the gradient value)
	 */
	static void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int color)
	{
		// The top byte goes to drawGradientLine as both gradient parameters. For example,
		// 0x80FF0000 gives per = 128 and rgb = 0xFF0000.
		int per = color >>> 24;
		int rgb = color & 0xffffff;

		drawGradientLine(graphics, x + 1, y, x + width, y, rgb, per, per);
		drawGradientLine(graphics, x, y, x, y + height, rgb, per, per);
		drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, per, per);
		drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, per, per);
	}
}
