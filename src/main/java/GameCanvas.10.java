import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Config {
	public static Animation currentScreen;
	public static Animation imageLogo;
	public static Animation backButton;
	public static int imgcounter;
	private static short[] mapIndex;
	private static String currentLabel;
	static boolean flagGroup;
	public static int cameraY2;
	public static Graphics screenGraphics = null;
	private static Display display;
	private static int scrollX;
	private static int[][] effectParams;
	static boolean effectsEnabled;
	static int effectWidth;
	static int effectHeight;
	private static int logoX;

	// Copies the red channel into green and blue.
	static final int redToGray(final int rgb) {
		final int g = (((rgb >> 16) & 0xFF) & 0xFF) & 0xFF;
		return ((rgb) & 0xFFFF0000) | (g << 8) | g;
	}

	// Draws the pixels starting at index 0; the given offset is not used.
	private static final void drawPixels(final Graphics g, final int[] pixels, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean hasAlpha) {
		drawRgb(g, pixels, 0, scanLength, x, y, width, height, hasAlpha);
	}

	/**
	 * Each case seeds the effectParams row of the flag bit with the same number. A -1 in column 0
	 * leaves the alpha mode to the caller.
	 */
	private static void initEffectDefaults(final int stageId) {
		switch (stageId) {
		case 0:
			break;
		case 1:
			break;
		case 7:
			effectParams[7][1] = -1;
			effectParams[7][0] = -1;
			effectParams[7][2] = 0;
			break;
		case 8:
			effectParams[8][1] = 0;
			effectParams[8][2] = 40;
			// 16777215 is 0xFFFFFF, white.
			effectParams[8][3] = 16777215;
			effectParams[8][4] = 0;
			effectParams[8][5] = 8;
			effectParams[8][0] = -1;
			break;
		case 9:
			break;
		case 10:
			effectParams[10][1] = 255;
			effectParams[10][0] = -1;
			break;
		case 11:
			effectParams[11][1] = 100;
			effectParams[11][2] = -1;
			effectParams[11][0] = -1;
			effectParams[11][3] = 100;
			effectParams[11][4] = 100;
			break;
		case 12:
			effectParams[12][0] = -16777216;
			break;
		default:
			break;
		}
	}

	static final void setStateFlag(final int flag) {
		scrollX |= 1 << flag;
		if ((0x27F & (1 << flag)) != 0) {
			scrollX &= ~0x27F;
		}
		// Flags 0 to 4 are also recorded in logoX.
		if ((0x1F & (1 << flag)) != 0) {
			logoX |= 1 << flag;
		}
	}

	static final void clearStateFlag(final int flag) {
		scrollX &= ~(1 << 11);
		if ((0x1F & (1 << 11)) != 0) {
			logoX &= ~(1 << 11);
		}
	}

	/**
	 * flag must be 0..31, because Java masks the shift count (1 << 32 == 1).
	 */
	static final boolean hasStateFlag(final int flag) {
		return (scrollX & (1 << flag)) != 0;
	}

	/**
	 * 0x1DE0 is bits 5–8 and 10–12, the effect bits tested in applyEffects.
	 */
	static final int getActiveFlags() {
		return scrollX & 0x1DE0;
	}

	static final void clearActiveFlags() {
		scrollX &= ~0x1DE0;
	}

	static final void setEffectParam(final int stage, final int idx, final int val) {
		effectParams[stage][idx] = val;
	}

	static final int getEffectParam(final int stage, final int idx) {
		return effectParams[stage][idx];
	}

	/**
	 * A value other than 100 in [11][1] scales both axes alike. At 100, each axis uses its own
	 * value from [11][3] or [11][4].
	 */
	static final int getFadeLevelA() {
		final int lvl = effectParams[11][1];
		return (lvl != 100) ? lvl : effectParams[11][3];
	}

	static final int getFadeLevelB() {
		final int lvl = effectParams[11][1];
		return (lvl != 100) ? lvl : effectParams[11][4];
	}

	static final void setFadeLevel(final int lvl) {
		setEffectParam(11, 1, lvl);
		setEffectParam(11, 3, lvl);
		setEffectParam(11, 4, lvl);
	}

	/**
	 * Mode 1 forces alpha blending off and 2 forces it on. Any other value, including the default
	 * -1, keeps the caller's hasAlpha.
	 */
	private static final boolean mergeAlphaSrcAlpha(boolean hasAlpha, final int flipV) {
		switch (flipV) {
		case 1:
			hasAlpha = false;
			break;
		case 2:
			hasAlpha = true;
			break;
		}
		return hasAlpha;
	}

	static final int[] applyEffectToImage(final Graphics g, final Image image,
			final int pixelX, final int pixelY, final int pixelDistLR,
			final int pixelDistUD, final int method,
			final boolean fill, final boolean hasAlpha) {
		// Reads a width-by-height block from the image's top-left corner with scan length equal to
		// the width.
		final int[] rgb = SpriteSheet.allocate((int[]) null);
		getImageRgb(image, rgb, 0, pixelDistLR, 0, 0, pixelDistLR, pixelDistUD);
		return applyEffects(g, rgb, pixelX, pixelY, pixelDistLR, pixelDistUD, method, fill, hasAlpha);
	}

	static final int[] applyEffects(final Graphics g, int[] pixelColors,
			final int pixelX, final int pixelY, int pixelDistLR,
			int pixelDistUD, final int method,
			final boolean fill, final boolean hasAlpha) {
		// effectsEnabled starts as the caller's fill value. Effects that write their own alpha
		// into the result force it to true.
		effectsEnabled = fill;
		effectWidth = pixelDistLR;
		effectHeight = pixelDistUD;
		// Bits 7, 8, 10, 11 and 12 run the pixels through the transform first. Bits 5 and 6 do
		// not.
		if ((scrollX & 0x1D80) != 0) {
			if ((method & 4) != 0) {
				// transform swaps width and height
				effectWidth = pixelDistUD;
				effectHeight = pixelDistLR;
				pixelDistLR = effectWidth;
				pixelDistUD = effectHeight;
			}
			pixelColors = SpriteSheet.transform(pixelColors, pixelDistLR,
					pixelDistUD, method);
		}
		final int[] buf = SpriteSheet.reshape(pixelColors, pixelDistLR,
				pixelDistUD);
		// Only the first matching bit is applied, in the order 11, 10, 7, 8, 5/6, 12. Each bit
		// reads the effectParams row with the same number.
		if ((scrollX & 0x800) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[11][0]);
			// At 100 % on both axes with alpha -1, the input comes back unscaled and nothing is
			// drawn.
			if (getFadeLevelA() == 100 && getFadeLevelB() == 100 && effectParams[11][2] == -1) {
				return pixelColors;
			}
			final int scaleX = getFadeLevelA();
			final int scaleY = getFadeLevelB();
			final int alpha = effectParams[11][2];
			final int srcLength = pixelColors.length;
			int dst = 0;
			// scaled size from percentages, rounded up
			final int scaledWidth = pixelDistLR * scaleX / 100 + (pixelDistLR * scaleX % 100 != 0 ? 1 : 0);
			final int scaledHeight = pixelDistUD * scaleY / 100 + (pixelDistUD * scaleY % 100 != 0 ? 1 : 0);
			if (scaledWidth > 0 && scaledHeight > 0) {
				// number of rows that fit into the buffer at once
				final int bandRows = buf.length / scaledWidth;
				if (bandRows > 0) {
					int rowsLeft = bandRows;
					int drawY = pixelY;
					// Source positions are in 1/256 pixel units, as the >> 8 reads below show.
					// Each output pixel advances stepX through the source row.
					final int stepX = fixedDiv(pixelDistLR << 8, scaledWidth << 8);
					final int stepY = fixedDiv(pixelDistUD << 8, scaledHeight << 8);
					if (alpha < 0) {
						// fills the buffer backwards and draws bands from the bottom up
						final int fullBand = bandRows * scaledWidth;
						final int lastColumnPos = (scaledWidth - 1) * stepX;
						// The first band drawn is the leftover at the bottom. For example, 10
						// scaled rows with 4 rows per band gives bandLeft 2, so rows 8–9 are drawn
						// first, then 4–7, then 0–3.
						int bandLeft = scaledHeight - scaledHeight / bandRows * bandRows;
						if (bandLeft == 0) {
							bandLeft = bandRows;
						}
						int bandHeight = bandLeft;
						int out = bandLeft * scaledWidth;
						int bandY = pixelY + scaledHeight - bandLeft;
						int row = scaledHeight;
						int srcYPos = scaledHeight * stepY;
						while (--row >= 0) {
							srcYPos -= stepY;
							int srcPos = (((srcYPos >> 8) * pixelDistLR) << 8) + lastColumnPos;
							int col = scaledWidth;
							while (--col >= 0) {
								out--;
								buf[out] = pixelColors[srcPos >> 8];
								srcPos -= stepX;
							}
							if (--bandLeft == 0) {
								drawPixels(g, buf, 0, scaledWidth, pixelX, bandY, scaledWidth, bandHeight, fill);
								bandHeight = bandRows;
								bandY -= bandRows;
								bandLeft = bandRows;
								out = fullBand;
							}
						}
					} else {
						if (!blendAlpha && !fill) {
							final int alphaBits = alpha << 24;
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										buf[dst++] = alphaBits | pixelColors[src] & 0xFFFFFF;
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						} else if (!blendAlpha && fill) {
							final int alphaBits = alpha << 24;
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										final int rgb = pixelColors[src] & 0xFFFFFF;
										// magenta is the transparent colour key
										if (rgb != 0xFF00FF) {
											buf[dst++] = alphaBits | rgb;
										} else {
											buf[dst++] = 0;
										}
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						} else {
							for (int row = 0, srcYPos = 0; row < scaledHeight; row++, srcYPos += stepY) {
								final int rowStart = (srcYPos >> 8) * pixelDistLR;
								for (int col = 0, srcXPos = 0; col < scaledWidth; col++, srcXPos += stepX) {
									final int src = rowStart + (srcXPos >> 8);
									if (src < srcLength) {
										final int alphaBits = ((pixelColors[src] >>> 24) * alpha >> 8 & 0xFF) << 24;
										buf[dst++] = alphaBits | pixelColors[src] & 0xFFFFFF;
									} else {
										buf[dst++] = 0;
									}
								}
								if (--rowsLeft == 0) {
									drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows, true);
									drawY += bandRows;
									rowsLeft = bandRows;
									dst = 0;
								}
							}
						}
						// Flushes the last rows that did not fill a whole band.
						if (rowsLeft != bandRows) {
							drawPixels(g, buf, 0, scaledWidth, pixelX, drawY, scaledWidth, bandRows - rowsLeft, true);
						}
					}
				}
				// Scaling draws straight to g, so a null result means the work is already done.
				return null;
			}
			return null;
		}
		if ((scrollX & 0x400) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[10][0]);
			final int level = effectParams[10][1];
			int i = pixelDistLR * pixelDistUD;
			// Clamps the level to 0..255 before it is shifted into the alpha byte.
			final int alpha = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xFF;
			if (blendAlpha) {
				while (i > 0) {
					i--;
					// Scales the existing alpha by level/256. For example, source alpha 255 at
					// level 128 gives 127.
					final int alphaBits = ((pixelColors[i] >>> 24) * alpha >> 8 & 0xFF) << 24;
					buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
				}
			} else if (fill) {
				final int alphaBits = alpha << 24;
				while (i > 0) {
					i--;
					if ((pixelColors[i] & 0xFFFFFF) != 0xFF00FF) {
						buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
						continue;
					}
					buf[i] = 0;
				}
			} else {
				final int alphaBits = alpha << 24;
				while (i > 0) {
					i--;
					buf[i] = pixelColors[i] & 0xFFFFFF | alphaBits;
				}
			}
			effectsEnabled = true;
			return buf;
		}
		if ((scrollX & 0x80) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[7][0]);
			final int saturation = effectParams[7][2];
			final int alpha = effectParams[7][1];
			int[] out = buf;
			int i = pixelDistLR * pixelDistUD;
			// A negative alpha keeps each pixel's own alpha and only recolours it.
			if (alpha < 0) {
				if (saturation <= 0) {
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						final int red = color >> 16 & 0xFF;
						out[i] = color & ~0xFFFF | red << 8 | red;
					}
				} else if (saturation < 255) {
					// moves green and blue towards red by the saturation level
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						final int red = color >> 16 & 0xFF;
						out[i] = color & ~0xFFFF;
						// saturation 0 gives pure red grey and 255 would keep the original colour.
						// For example, red 200, green 100 at saturation 128 gives green 200 +
						// (-100*128 >> 8) = 150.
						out[i] |= ((red + (((color >> 8 & 0xFF) - red) * saturation >> 8)) & 0xFF) << 8;
						out[i] |= (red + (((color & 0xFF) - red) * saturation >> 8)) & 0xFF;
					}
				} else {
					// At full saturation the input array itself is returned unchanged.
					out = pixelColors;
				}
			} else {
				effectsEnabled = true;
				if (blendAlpha) {
					while (i != 0) {
						i--;
						final int red = pixelColors[i] >> 16 & 0xFF;
						out[i] = ((pixelColors[i] >>> 24) * alpha >> 8 & 0xFF) << 24 | red << 16 | red << 8 | red;
					}
				} else if (fill) {
					final int alphaBits = alpha << 24;
					while (i != 0) {
						i--;
						final int color = pixelColors[i];
						if ((color & 0xFFFFFF) != 0xFF00FF) {
							final int red = color >> 16 & 0xFF;
							out[i] = alphaBits | red << 16 | red << 8 | red;
							continue;
						}
						out[i] = 0;
					}
				} else {
					final int alphaBits = alpha << 24;
					while (i != 0) {
						i--;
						final int red = pixelColors[i] >> 16 & 0xFF;
						out[i] = alphaBits | red << 16 | red << 8 | red;
					}
				}
			}
			return out;
		}
		if ((scrollX & 0x100) != 0) {
			final boolean blendAlpha = mergeAlphaSrcAlpha(hasAlpha, effectParams[8][0]);
			int bandStart = effectParams[8][1];
			final int bandWidth = effectParams[8][2];
			final int color = effectParams[8][3] & 0xFFFFFF;
			final int shift = effectParams[8][5];
			final int maxLevel = (1 << shift) - 1;
			int i = 0;
			if (effectParams[8][4] != 0) {
				// When [8][4] is set, bandStart is taken as the screen x of the band centre and
				// converted to an image column.
				bandStart = bandStart - pixelX - (bandWidth >> 1);
			}
			// The original image is drawn first. The returned buffer is only the glow overlay to
			// draw on top of it.
			drawPixels(g, pixelColors, 0, pixelDistLR, pixelX, pixelY, pixelDistLR, pixelDistUD, true);
			final int halfWidth = bandWidth >> 1;
			final int center = bandStart + halfWidth;
			// glow band overlay: strongest at the band centre, fading to its edges
			if (!blendAlpha) {
				for (int row = 0; row < pixelDistUD; row++) {
					for (int col = 0; col < pixelDistLR; col++) {
						int level = 0;
						// Only pixels with non-zero alpha strictly inside the band glow. All
						// others get alpha 0.
						if (col > bandStart && col < bandStart + bandWidth && (pixelColors[i] & ~0xFFFFFF) != 0) {
							final int distance = col - center < 0 ? -(col - center) : col - center;
							// With the defaults shift 8 and width 40, a pixel 10 columns from the
							// centre gets 255 - (2560 - 1) / 20 = 128.
							level = maxLevel - ((distance << shift) - 1) / halfWidth;
						}
						buf[i] = (level & 0xFF) << 24 | color;
						i++;
					}
				}
			} else {
				for (int row = 0; row < pixelDistUD; row++) {
					for (int col = 0; col < pixelDistLR; col++) {
						int level = 0;
						if (col > bandStart && col < bandStart + bandWidth && (pixelColors[i] & ~0xFFFFFF) != 0) {
							final int distance = col - center < 0 ? -(col - center) : col - center;
							level = maxLevel - (distance << shift) / halfWidth;
						}
						buf[i] = ((pixelColors[i] >>> 24) * level >> 8 & 0xFF) << 24 | color;
						i++;
					}
				}
			}
			effectsEnabled = true;
			return buf;
		}
		if ((scrollX & 0x20) != 0 || (scrollX & 0x40) != 0) {
			// These bits produce no pixel result.
			return null;
		}
		if ((scrollX & 0x1000) != 0) {
			// replaces every non-transparent pixel with one colour
			final int fillColor = effectParams[12][0];
			int i = pixelDistLR * pixelDistUD;
			while (i > 0) {
				i--;
				if ((pixelColors[i] & ~0xFFFFFF) != 0) {
					buf[i] = fillColor;
					continue;
				}
				buf[i] = pixelColors[i];
			}
			// -16777216 is 0xFF000000. A fully opaque fill does not turn effectsEnabled on.
			if ((fillColor & ~0xFFFFFF) != -16777216) {
				effectsEnabled = true;
			}
			return buf;
		}
		return null;
	}

	public static void drawGradientRect(final int x, final int y, final int w, final int h,
			final int colorFrom, final int colorTo, final int direction) {
		int rFrom = colorFrom >> 16 & 0xFF;
		int gFrom = colorFrom >> 8  & 0xFF;
		int bFrom = colorFrom       & 0xFF;
		final int rTo = colorTo >> 16 & 0xFF;
		final int gTo = colorTo >> 8  & 0xFF;
		final int bTo = colorTo       & 0xFF;
		final int rDelta = rTo - rFrom;
		final int gDelta = gTo - gFrom;
		final int bDelta = bTo - bFrom;
		final int right  = x + w - 1;
		final int bottom = y + h - 1;
		// Channels are accumulated in 16.16 fixed point. Dividing by w - 1 makes the last line
		// reach colorTo. For example, w 5 gives steps of delta/4.
		int rAccum = rFrom << 16;
		int gAccum = gFrom << 16;
		int bAccum = bFrom << 16;

		// 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom. Any other
		// value draws nothing.
		if (direction == 4) {
			final int lineSpan = right - x;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int col = right; col >= x; --col) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLine(col, y, col, bottom);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 8) {
			final int lineSpan = right - x;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int col = x; col <= right; ++col) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLine(col, y, col, bottom);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 16) {
			final int lineSpan = bottom - y;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int row = bottom; row >= y; --row) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLine(x, row, right, row);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		} else if (direction == 32) {
			final int lineSpan = bottom - y;
			final int rStep = (rDelta << 16) / lineSpan;
			final int gStep = (gDelta << 16) / lineSpan;
			final int bStep = (bDelta << 16) / lineSpan;
			for (int row = y; row <= bottom; ++row) {
				setDrawColorRgb(rAccum >> 16, gAccum >> 16, bAccum >> 16);
				drawLine(x, row, right, row);
				rAccum += rStep;
				gAccum += gStep;
				bAccum += bStep;
			}
		}
	}

	// Anti-aliased line whose alpha goes from alphaStart to alphaEnd.
	private static void drawGradientLine(final Graphics g, int x1, int y1, int x2,
			int y2, final int color, int alphaStart, int alphaEnd) {
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		int stepY, stepWeight;
		// Steps along the longer axis and splits each step between two pixels by the fractional
		// position.
		if (((dx < 0) ? -dx : dx) > ((dy < 0) ? -dy : dy)) {
			if (x2 < x1) {
				int tmp = x1; x1 = x2; x2 = tmp;
				tmp = y1; y1 = y2; y2 = tmp;
				// The alphas are swapped with the endpoints so the fade still runs from the first
				// point to the second.
				tmp = alphaStart; alphaStart = alphaEnd; alphaEnd = tmp;
			}
			final int spanX = x2 - x1;
			final int spanY = y2 - y1;
			stepY = 0;
			if (spanX != 0) {
				stepY = (spanY << 16) / spanX;
			}
			int yFixedPart = (y1 << 16) + stepY;
			stepWeight = 0;
			if (spanX != 0) {
				stepWeight = ((alphaEnd - alphaStart) << 16) / spanX;
			}
			final int[] tmpColors = SpriteSheet.allocate((int[]) null);
			int weightAccum = alphaStart << 16;
			// The end point itself is not drawn.
			for (int x = x1; x < x2; ++x) {
				final int yHi = yFixedPart >> 16;
				final int frac = yFixedPart & 0xFFFF;
				// Coverage (0..255) times alpha << 16 puts the product's high byte into the alpha
				// byte. For example, coverage 255 and alpha 255 give alpha 254.
				tmpColors[0] = ((65535 - frac) >> 8) * weightAccum & ~0xFFFFFF | color;
				tmpColors[1] = (frac >> 8) * weightAccum & ~0xFFFFFF | color;
				drawRgb(g, tmpColors, 0, 1, x, yHi, 1, 2, true);
				yFixedPart += stepY;
				weightAccum += stepWeight;
			}
		} else {
			if (y2 < y1) {
				int tmp = x1; x1 = x2; x2 = tmp;
				tmp = y1; y1 = y2; y2 = tmp;
				tmp = alphaStart; alphaStart = alphaEnd; alphaEnd = tmp;
			}
			final int spanX = x2 - x1;
			final int spanY = y2 - y1;
			stepY = 0;
			if (spanY != 0) {
				stepY = (spanX << 16) / spanY;
			}
			int xFixedPart = (x1 << 16) + stepY;
			stepWeight = 0;
			if (spanY != 0) {
				stepWeight = ((alphaEnd - alphaStart) << 16) / spanY;
			}
			int weightAccum = alphaStart << 16;
			final int[] tmpColors = SpriteSheet.pixelBuffer;
			for (int y = y1; y < y2; ++y) {
				final int xHi = xFixedPart >> 16;
				final int frac = xFixedPart & 0xFFFF;
				tmpColors[0] = ((65535 - frac) >> 8) * weightAccum & ~0xFFFFFF | color;
				tmpColors[1] = (frac >> 8) * weightAccum & ~0xFFFFFF | color;
				drawRgb(g, tmpColors, 0, 2, xHi, y, 2, 1, true);
				xFixedPart += stepY;
				weightAccum += stepWeight;
			}
		}
	}
}
