/*
 * Calls the game canvas's parsing and loading methods by name through the emulator to pin down
 * their formats: '~'-separated script fields, text wrapping, the "slh" resource container in
 * compressed and stored forms, and the act files a Sprite is built from. compressed() wraps a body
 * in a literal-only container, so the act test can write its file field by field. Each test writes
 * its own resource before loading it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the scripts, texts, maps and animations of every job are read by. */
public class GameCanvasTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static Object canvas(String method, Object... args) throws Exception {
        return Emulator.call(Emulator.game(), method, args);
    }

    @Test
    public void scriptFieldsDropTheCommandAndCountFromOne() throws Exception {
        // The leading command letter is not a field, so index 1 is "6" and index 4 is "12". One
        // past the last field gives an empty string and beyond that null. getIntToken gives 0 for
        // a non-number or a missing field.
        String line = "E6~2~10~12";
        assertEquals("6", canvas("getTokenAt", line, 1));
        assertEquals("12", canvas("getTokenAt", line, 4));
        assertEquals("", canvas("getTokenAt", line, 5));
        assertNull(canvas("getTokenAt", line, 6));
        assertEquals(10, canvas("getIntToken", line, 3));
        assertEquals(0, canvas("getIntToken", "Htext~T", 1));
        assertEquals(0, canvas("getIntToken", line, 9));
        // Only "T" counts as true; "F" and a missing field both give false.
        assertTrue((Boolean) canvas("isTrueToken", "Htext~T", 2));
        assertFalse((Boolean) canvas("isTrueToken", "Htext~F", 2));
        assertFalse((Boolean) canvas("isTrueToken", "Htext", 2));
    }

    @Test
    public void textWrapBreaksAtBackslashNAndHyphenatesALongWord() throws Exception {
        assertArrayEquals(new String[] {"one", "two"}, (String[]) canvas("textWrap", "one\\ntwo", 200));
        // a space just before a break, or at the end, and a one-letter word on either side of it
        assertArrayEquals(new String[] {"one ", "two "}, (String[]) canvas("textWrap", "one \\ntwo ", 200));
        assertArrayEquals(new String[] {"a b", "I am"}, (String[]) canvas("textWrap", "a b\\nI am", 200));
        // At width 60 the 52-letter word cannot fit on one line, so every line but the last must
        // end in a hyphen. The word has no hyphen of its own, so removing them must give it back
        // whole.
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        String[] lines = (String[]) canvas("textWrap", word, 60);
        assertTrue(lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            assertEquals(i < lines.length - 1, lines[i].endsWith("-"));
            joined.append(lines[i].replace("-", ""));
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void compressedResourceCopiesABackReference() throws Exception {
        // flags 0000 0111: three literals, then offset 0xFEE (where writing began) and length 3 + 3
        Emulator.write("t/ref.slh", new byte[] {'s', 'l', 'h', '!', 0, 0, 0, 6, 7, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3});
        assertEquals("abcabcabc", new String((byte[]) canvas("loadCompressedResource", "/t/ref.slh")));
    }

    @Test
    public void storedResourceComesBackWithItsHeader() throws Exception {
        // With '.' in place of '!' nothing is decompressed: the result keeps the four tag bytes
        // and the body but drops the length field, so it reads "slh.xyz".
        Emulator.write("t/stored.slh", new byte[] {'s', 'l', 'h', '.', 0, 0, 0, 3, 'x', 'y', 'z'});
        assertEquals("slh.xyz", new String((byte[]) canvas("loadCompressedResource", "/t/stored.slh")));
    }

    /** The same literal-only form the game's maps and animations are stored in. */
    static byte[] compressed(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each group of up to eight bytes gets a flag byte with its low n bits set, marking every
        // byte as a literal. A 13-byte body gives 0xFF plus eight bytes, then 0x1F plus five: a
        // 15-byte stream.
        for (int i = 0; i < body.length; i += 8) {
            int n = Math.min(8, body.length - i);
            out.write((1 << n) - 1);
            out.write(body, i, n);
        }
        byte[] stream = out.toByteArray();
        byte[] file = new byte[8 + stream.length];
        System.arraycopy(new byte[] {'s', 'l', 'h', '!'}, 0, file, 0, 4);
        // The stream length fills bytes 4 to 7, most significant byte first.
        for (int i = 0; i < 4; i++) {
            file[4 + i] = (byte) (stream.length >> (24 - 8 * i));
        }
        System.arraycopy(stream, 0, file, 8, stream.length);
        return file;
    }

    @Test
    public void actFileIsReadIntoASpritesFramesAndSequences() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream act = new DataOutputStream(bytes);
        act.writeByte(1);                                      // one layer
        act.writeShort(2);                                     // of two tiles
        for (int tile = 0; tile < 2; tile++) {
            act.writeShort(tile * 16); act.writeShort(0); act.writeShort(16); act.writeShort(12);
        }
        act.writeShort(2);                                     // two frames
        for (int frame = 0; frame < 2; frame++) {
            act.writeByte(1);                                  // one part: layer 0, tile = frame
            // Each part is a layer byte, a tile short, a transform byte and offsets -1 and 3; the
            // four shorts after it are the attack box.
            act.writeByte(0); act.writeShort(frame); act.writeByte(2); act.writeShort(-1); act.writeShort(3);
            act.writeShort(1); act.writeShort(2); act.writeShort(14); act.writeShort(10);
            // Both frames carry four hit-box shorts after the flag, so the reader consumes them
            // even when the flag is 0 and the sequences and size that follow still line up.
            act.writeByte(frame);                              // frame 1 has a hit box
            act.writeShort(-4); act.writeShort(0); act.writeShort(24); act.writeShort(12);
        }
        act.writeByte(2);                                      // sequences {1, 0} and {0}
        act.writeByte(2); act.writeShort(1); act.writeShort(0);
        act.writeByte(1); act.writeShort(0);
        act.writeShort(16); act.writeShort(12);
        Emulator.write("act/n99.act", compressed(bytes.toByteArray()));

        // The first constructor argument selects act/n99.act; currentFrames {1, 0} is the first
        // sequence written.
        Object sprite = Emulator.type("unnamed.Sprite").getConstructor(int.class, int.class, int.class).newInstance(99, 4, 0);
        assertEquals(16, Emulator.get(sprite, "width"));
        assertEquals(12, Emulator.get(sprite, "height"));
        assertArrayEquals(new int[] {1, 0}, (int[]) Emulator.get(sprite, "currentFrames"));
        Object[] frames = (Object[]) Emulator.get(sprite, "frames");
        assertEquals(2, frames.length);
        assertArrayEquals(new int[] {1}, (int[]) Emulator.get(frames[1], "partFrames"));
        assertArrayEquals(new int[] {2}, (int[]) Emulator.get(frames[1], "transforms"));
        assertArrayEquals(new int[] {-1}, (int[]) Emulator.get(frames[1], "offsetX"));
        assertEquals(14, Emulator.get(Emulator.get(frames[1], "attackBox"), "width"));
        assertFalse((Boolean) Emulator.get(frames[0], "hasHitBox"));
        assertTrue((Boolean) Emulator.get(frames[1], "hasHitBox"));
        assertEquals(-4, Emulator.get(Emulator.get(frames[1], "hitBox"), "x"));
        Object[][] tiles = (Object[][]) Emulator.get(sprite, "partTiles");
        assertEquals(16, Emulator.get(tiles[0][1], "srcX"));
        assertEquals(1, ((Object[]) Emulator.get(sprite, "sequences")).length - 1);
    }
}
