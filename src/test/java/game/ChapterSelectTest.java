/*
 * Drives the chapter select and a chapter's intro from the title, in name order: how far the
 * selection can move with the unlocked chapters, the medals painted for a best score, and how the
 * intro pages its text.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start opens the chapter select, and a chapter its intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterSelectTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static int sel() throws Exception {
        // The row now highlighted in the current menu.
        return (Integer) Emulator.get(Emulator.game(), "sel");
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the RGB colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_chapterSelectIsBoundByUnlockedChaptersAndShowsMedals() throws Exception {
        Emulator.press(5);
        assertEquals(110, Emulator.state());
        // A new game starts with 2 lives.
        assertEquals(2, Emulator.get("game.Game", "lives"));
        Emulator.press(2);
        // With one chapter unlocked, down can't leave chapter 1.
        assertEquals(0, sel());
        // With 3 unlocked, the selection stops at the third chapter (sel 2), however many down
        // presses follow.
        Emulator.set(Emulator.game(), "unlockedLevels", 3);
        Emulator.press(56);
        Emulator.press(2);
        Emulator.press(2);
        assertEquals(2, sel());
        Emulator.press(1);
        Emulator.press(50);
        Emulator.press(1);
        assertEquals(0, sel());

        // chapter 1's medals for 60, 85 and 100 bones lie at (123, 7), (126, 20) and (128, 34)
        ((int[]) Emulator.get(Emulator.game(), "bestScores"))[0] = 85;
        // Painting into a 208 x 208 image, the device's size, lets single pixels be read.
        Image screen = Image.createImage(208, 208);
        Emulator.call(Emulator.game(), "paint", screen.getGraphics());
        // A best score of 85 earns the first two medals in gold, and the third pixel, for 100
        // bones, keeps another colour.
        assertEquals(0xffd200, pixel(screen, 125, 9));
        assertEquals(0xffd200, pixel(screen, 128, 22));
        assertEquals(0x5a8cc8, pixel(screen, 130, 36));

        Emulator.press(7);
        assertEquals(101, Emulator.state());
    }

    @Test
    public void b_introShowsTheChaptersPictureAndPagesItsText() throws Exception {
        Emulator.set(Emulator.game(), "sel", 0);
        Emulator.press(5);
        Emulator.press(5);
        assertEquals(109, Emulator.state());
        assertNotNull(Emulator.get("game.Game", "imgIntro"));
        String[] text = (String[]) Emulator.get(Emulator.game(), "introText");
        assertEquals("Chapter 1. The garden gate was left", text[0].trim());
        // an 80 px picture leaves four lines a page: two pages
        assertEquals(1, (text.length - 1) / 4);
        Emulator.press(2);
        // Down pages by 4 lines; 56 can't pass the last page, and up returns to the first.
        assertEquals(4, Emulator.get(Emulator.game(), "introScroll"));
        Emulator.press(56);
        assertEquals(4, Emulator.get(Emulator.game(), "introScroll"));
        Emulator.press(1);
        assertEquals(0, Emulator.get(Emulator.game(), "introScroll"));
    }
}
