/*
 * Provides static helpers for a Canvas whose own paint draws nothing: outlined text, pixel-width
 * word wrapping whose rules switch on Game.langDir, tilde-separated token lookup, resource
 * loading, and image regions drawn with Nokia DirectGraphics transforms. Token reads go through
 * getTokenAt, which relies on splitField and through it on indexOfNth and endOfNth; isTrueToken
 * and getIntToken convert the result. loadCompressedResource reads an 8-byte header holding a
 * signature and the body length, and sends signed bodies to the LZSS decoder in decompress. Of the
 * screen, key and tile-map fields, only screenWidth and screenHeight are read here, to reset the
 * clip.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public static boolean keyPressPending;

	public static boolean keyReleasePending;

	public static boolean upHeld;

	public static boolean downHeld;

	public static boolean leftHeld;

	public static boolean rightHeld;

	public static boolean loadingLock;

	/**
	 * textWrap measures every candidate line with this font, so the wrap points depend on its
	 * metrics.
	 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// header of compressed resources
	public static final byte[] COMPRESSED_SIGNATURE = new byte[] { 115, 108, 104, 33 };

	// header of resources stored without compression
	public static final byte[] STORED_SIGNATURE = new byte[] { 115, 108, 104, 46 };

	public static int screenWidth;

	public static int screenHeight;

	public static boolean useMapBuffer;

	public Image mapBuffer;

	public int bufferCol;

	public int bufferRow;

	public int viewCols;

	public int viewRows;

	public int splitX;

	public int splitY;

	public int wrappedX;

	public int wrappedY;

	public int bufferX;

	public int bufferY;

	public int srcX;

	public int srcY;

	public int cellX;

	public int cellY;

	public int slotCount;

	public int colsMoved;

	public int rowsMoved;

	public int[] tileSrcX;

	public int[] tileSrcY;

	public boolean mapBufferStale = true;

	public int[] slotColumns;

	public int[] slotRows;

	public int wrapCol;

	public int wrapRow;

	public Graphics mapBufferGraphics;

	public static int viewX;
	
	public static int viewY;
	
	public static int tileNumber;
	
	public static int tilesetCols;
	
	public static byte[][] groundLayer;
	
	public static byte[][] upperLayer;
	
	public static byte[][] tileTransforms;

	public GameCanvas() {
		// The flag is static, so creating any instance turns map buffering on for all code that
		// reads it.
		useMapBuffer = true;
	}
	
	public void paint(final Graphics g) {}

	/**
	 * The text is drawn in bg one pixel left, right, above and below, then in fg on top, which
	 * gives a one-pixel outline; anchor 20 is TOP|LEFT.
	 */
	public static void drawStroke(
			final Graphics g, final String text, final int x, final int y,
			final int bg, final int fg) {
		g.setColor(bg);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(fg);
		g.drawString(text, x, y, 20);
	}

	public static String[] textWrap(
			final String text, final int width) {
		int k = 0, lineStart = 0;
		final Vector lines = new Vector();
		// A two-character backslash-n marker is added, so the scan always ends on a forced break
		// and the last line is flushed; the same marker inside the text forces a break.
		String str = text + '\\';
		str += 'n';
		for (k = 0; k < str.length(); k++) {
			boolean wrap = (str.charAt(k) == '\\'
					&& (k + 1) < str.length() && str.charAt(k + 1) == 'n');
			// For en/ only letters are tested against the width, so a width break never lands on a
			// space or punctuation; other languages test every character.
			if (!Game.langDir.equals("en/")
					|| (str.charAt(k) >= 'A' && str.charAt(k) <= 'Z')
					|| (str.charAt(k) >= 'a' && str.charAt(k) <= 'z')) {
				// The limit is the width less 10 pixels, or the full width for cn/; with width
				// 100, a non-cn line breaks once the text through k measures 90 pixels or more.
				wrap = wrap || 
						(font.substringWidth(str, lineStart, k - lineStart + 1) >= width
							- (Game.langDir.equals("cn/") ? 0 : 10));
			}
			if (wrap) {
				boolean hyphenate = false;
				if (str.charAt(k) == '\\' && str.charAt(k + 1) == 'n') {
					// A forced break stays where it is; only a width break looks for a space.
				} else if (Game.langDir.equals("sp/")) {
					// Spanish steps back m characters until the text before k-m ends in a space,
					// or the character at k is a space or backslash, then moves k back by m.
					for (int m = 0; m < width - 1; m++) {
						if (str.substring(lineStart, k - m).endsWith(" ")
								|| str.substring(k, k + 1).endsWith(" ")
								|| str.substring(k, k + 1).endsWith("\\")) {
							k -= m;
							break;
						}
					}
				} else if (str.charAt(k - 1) == ' ') {
					k--;
				} else if (str.charAt(k - 2) == ' ') {
					k -= 2;
				} else if (k < str.length() - 1 && str.charAt(k + 1) == ' ') {
					k += 2;
				} else if (k < str.length() - 2 && str.charAt(k + 2) == ' ') {
					k += 3;
				} else if (k < str.length() - 3 && str.charAt(k + 3) == ' ') {
					// The three-ahead case moves only if a letter follows the space; otherwise k
					// stays and the word is cut without a hyphen.
					if (k < str.length() - 4
							&& ((str.charAt(k + 4) >= 'A' && str.charAt(k + 4) <= 'Z') || (str
									.charAt(k + 4) >= 'a' && str.charAt(k + 4) <= 'z'))) {
						k += 4;
					}
				} else if (!Game.langDir.equals("cn/")
						&& !str.substring(lineStart, k).endsWith(" ")
						&& !(str.substring(k, k + 1)).endsWith(" ")
						&& !str.substring(k, k + 1).endsWith("\\")) {
					hyphenate = true;
				}

				lines.addElement(str.substring(lineStart, k) + (hyphenate ? "-" : ""));
				lineStart = k;
				// A space at the break point is left out of both lines.
				if (str.charAt(k) == ' ')
					lineStart++;
				// At a forced break lineStart skips both marker characters, and k++ here plus the
				// loop increment moves the scan past the n.
				if (str.charAt(k) == '\\' && (k + 1) < str.length()
						&& str.charAt(k + 1) == 'n') {
					lineStart += 2;
					k++;
				}
			}
		}
		final String[] wrappedTextStrings = new String[lines.size()];
		lines.copyInto(wrappedTextStrings);
		return wrappedTextStrings;
	}

	/**
	 * Reads one modified-UTF string, which DataInputStream expects to begin with a two-byte
	 * length; any failure leaves the result null.
	 */
	public static String readUtfResource(
			final String path) {
		String s = null;
		// Lookup goes through String's Class object, so a path without a leading slash is taken
		// relative to that class's package.
		final InputStream is = "o".getClass().getResourceAsStream(path);
		final DataInputStream dis = new DataInputStream(is);

		try {
			s = dis.readUTF();
			is.close();
		} catch (final Exception ex) {}

		System.gc();
		return s;
	}

	public static void drawRegion(
			final Graphics g, final Image image, final int srcX, final int srcY,
			final int width, final int height, final int transform, final int x, final int y,
			final int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/**
	 * DirectGraphics has no source rectangle, so the whole image is drawn, offset so the chosen
	 * region lands at x,y, and the clip hides the rest; transforms 4 and up swap width and height
	 * for the clip.
	 */
	public static void drawRotatedRegion(
			final Graphics g, final Image image, final int srcX, final int srcY,
			final int width, final int height, final int transform, final int x, final int y,
			final int anchor) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if (transform < 4) {
			g.setClip(x, y, width, height);
			g.clipRect(x, y, width, height);
		} else {
			g.setClip(x, y, height, width);
			g.clipRect(x, y, height, width);
		}

		switch (transform) {
		case 1:
			// 16384 is FLIP_VERTICAL; after the flip the region starts image height minus height
			// minus srcY from the top, e.g. 64-16-16=32 for a 16-pixel strip at srcY 16, so the
			// image is drawn 32 pixels higher.
			dg.drawImage(image, x - srcX, y - (image.getHeight() - height - srcY), anchor, 16384);
			break;

		case 2:
			// 8192 is FLIP_HORIZONTAL, and the x offset mirrors the region in the same way.
			dg.drawImage(image, x - (image.getWidth() - width - srcX), y - srcY, anchor, 8192);
			break;

		case 3:
			dg.drawImage(image, x - (image.getWidth() - width - srcX), y
					- (image.getHeight() - height - srcY), anchor, 180);
			break;

		case 5:
			dg.drawImage(image, x - (image.getHeight() - height - srcY), y - srcX, anchor, 270);
			break;

		case 6:
			dg.drawImage(image, x - srcY, y - (image.getWidth() - width - srcX), anchor, 90);
			break;

		default:
			dg.drawImage(image, x - srcX, y - srcY, 20, 0);
			break;
		}
		// The clip is reset to the full screen, so any clip the caller set before is lost.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Drops the first character, trims, and adds a closing tilde; for "#a~b~c" and n 2 the string
	 * becomes "a~b~c~" and the result is "b". A null string gives null.
	 */
	public static String getTokenAt(
			String s, final int n) {
		try {
			s = new String(s.substring(1, s.length()).trim());
			s = new String(s + "~");
			return splitField(s, n, "~");
		}

		catch (final Exception e) {
			return null;
		}
	}

	public final boolean isTrueToken(
			final String s, final int n) {
		try {
			// A missing token makes equals throw on null, which the catch turns into false.
			if (!(getTokenAt(s, n)).equals("T"))
				return false;
			else
				return true;
		}

		catch (final Exception e) {
			return false;
		}
	}

	public final int getIntToken(
			final String s, final int n) {
		try {
			// Missing or non-numeric tokens both give 0.
			return parseIntSafe(getTokenAt(s, n));
		}

		catch (final Exception e) {
			return 0;
		}
	}

	public static String splitField(
			final String inputString, final int n, final String separator) {
		int startIndex;

		if ((startIndex = indexOfNth(inputString, n, separator)) == -1)
			return null;
		return new String(inputString.substring(startIndex, endOfNth(inputString,
				n, separator)));
	}

	/**
	 * Returns the index just after the (n-1)th separator, 0 for n 1, or -1 when there are fewer
	 * separators.
	 */
	public static int indexOfNth(
			final String inputString, final int n, final String separator) {
		if (n == 1)
			return 0;
		int startIndex = 0;
		int counter = 1;
		while (true) {
			if ((startIndex = inputString.indexOf(separator, startIndex)) == -1)
				break;
			startIndex += separator.length();
			if (++counter == n)
				break;
		}
		return startIndex;
	}

	/**
	 * Returns the index of the nth separator, or the string length when there are fewer than n.
	 */
	public static int endOfNth(
			final String inputString, final int n, final String separator) {
		int startIndex = 0;
		int counter = 0;
		int fin = -1;

		while (true) {
			fin = inputString.indexOf(separator, startIndex);
			counter++;

			if (fin == -1)
				break;

			if (counter == n)
				return fin;

			startIndex = fin + separator.length();
		}

		return inputString.length();
	}

	public static int parseIntSafe(
			final String s) {
		try {
			// Null or non-numeric text throws NumberFormatException, which the catch turns into 0.
			return Integer.valueOf(s);
		}

		catch (final Exception e) {
			return 0;
		}
	}

	public static byte[] loadCompressedResource(
			final String inputFile) {
		// Null names and names of at most one non-blank character return null without opening a
		// stream.
		if (inputFile == null || inputFile.trim().length() <= 1)
			return null;

		final InputStream is = "o".getClass().getResourceAsStream(inputFile);
		byte[] body = null;
		byte[] header = new byte[8];
		int orgLen = 0;

		try {
			is.read(header);

			// Header bytes 4 to 7 are the body length, big-endian; bytes 0,0,1,0 give 256.
			orgLen = ((header[4] & 0xff) << 24) | ((header[5] & 0xff) << 16)
			| ((header[6] & 0xff) << 8) | (header[7] & 0xff);
			
			body = new byte[orgLen];
			new DataInputStream(is).readFully(body);
			is.close();
		} catch (final Exception ex) {}

		// The first four header bytes are put back in front of the body, so data always starts with
		// the signature. A stream that is not compressed is therefore returned with its 4-byte
		// signature still in front.
		byte[] data = new byte[4 + body.length];
		System.arraycopy(header, 0, data, 0, 4);
		System.arraycopy(body, 0, data, 4, body.length);

		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		boolean failed = false;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			final byte[] head = new byte[4];
			bais.read(head, 0, head.length);
			
			for (int i = 2; i >= 0; i--)
				if (head[i] != COMPRESSED_SIGNATURE[i])
					failed = true;
			
			if (!failed && head[3] != COMPRESSED_SIGNATURE[3]) {
				// stored data and unknown headers are both returned as read
				failed = true;
			}

			if (!failed) {
				// The signature has already been read from bais, so decoding starts at the body,
				// and the output replaces data without any header.
				decompress(bais, baos, 0);
				data = baos.toByteArray();
			}
			bais.close();
			baos.close();
		} catch (final Exception ex) {}
		return data;
	}

	public static int decompress( // LZSS decompression; mode is not used
			final ByteArrayInputStream input, final ByteArrayOutputStream output,
			final int mode) {
		final int N = 4096;
		final int F = 18;
		final int R = N - F;
		final byte[] buffer = new byte[N + F - 1];

		int count = 0;
		int state = 0;
		// The 4096-byte ring starts writing at N-F, 4078; unwritten slots are zero, so early
		// matches into them yield zero bytes.
		int currPos = R;
		int flags = 0;
		int matchIndex = 0;
		int matchPos = 0;
		int matchLen = 0;

		while (state != 3) { // state 3: end of stream
			if (state == 2 && matchIndex <= matchLen) {
				// Addition binds tighter than &, so (matchPos+matchIndex) wraps round the ring.
				final int tmp = matchPos + matchIndex & (N - 1);
				buffer[currPos++] = buffer[tmp];
				output.write(buffer[tmp]);
				currPos &= (N - 1);
				matchIndex++;
				count++;
			} else {
				int next;

				// Each flag byte is ORed with 0xFF00, so bit 8 stays set for eight shifts; when it
				// clears, a new flag byte is read. Set bits mean literals, clear bits mean
				// matches.
				if (((flags >>>= 1) & 256) == 0) {
					if ((next = input.read()) == (-1)) {
						state = 3;
						break;
					}

					flags = next | 65280;
				}

				if ((flags & 1) == 1) {
					if ((next = input.read()) != (-1)) {
						buffer[currPos++] = (byte) next;
						currPos &= (N - 1);
						output.write(next);
						count++;
						state = 1;
					} else
						state = 3;
				} else {
					int n1;
					int n2;

					if ((n1 = input.read()) != (-1) && (n2 = input.read()) != (-1)) {
						// A match holds a 12-bit position, the low byte n1 plus n2's high nibble,
						// and a length nibble plus 2; since copying runs while matchIndex <=
						// matchLen, n1 0x34 and n2 0x5A copy 13 bytes from 0x534.
						matchPos = n1 | (n2 & 240) << 4;
						matchLen = (n2 & 15) + 2;
						state = 2;
						matchIndex = 0;
					} else
						state = 3;
				}
			}
		}
		// The count of bytes written is returned, or -1 when nothing was written.
		if (count == 0) {
			count = (-1);
		}
		return count;
	}
	
	/**
	 * Returns null when createImage throws, for example on a missing path.
	 */
	public static Image loadImage(
			final String path) {
		try {
			return Image.createImage(path);
		} catch (final Exception ex) {}
		return null;
	}

	public static void fillRectColor(
			final Graphics g, final int argb, final int x, final int y,
			final int w, final int h) {
		// A full w*h array is allocated on every call, and drawRGB is used with alpha processing
		// enabled so that the alpha byte of argb is applied.
		final int[] pixels = new int[w * h];

		for (int i = 0; i < pixels.length; i++)
			pixels[i] = argb;
		// Offset 0 and scan length w map the array row by row onto the w by h rectangle.
		g.drawRGB(pixels, 0, w, x, y, w, h, true);
	}
}
