/*
 * Checks the title menu through the emulator: its items, how keys move the selection, the unlock
 * after five presses, and the Help and About screens it opens. The emulator is started once for
 * the class, so onTheTitle returns to state 101 and resets sel before each test. Tests that change
 * game fields put them back.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, and what the title menu opens. */
public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void onTheTitle() throws Exception {
        // Key 7 is pressed only when an earlier test left another screen open; the wait then
        // confirms state 101 either way.
        if (Emulator.state() != 101) {
            Emulator.press(7);
        }
        Emulator.awaitState(101);
        Emulator.set(Emulator.game(), "sel", 0);
    }

    private static int sel() throws Exception {
        return (Integer) Emulator.get(Emulator.game(), "sel");
    }

    private static void assertMoves(int key, int... sels) throws Exception {
        for (int sel : sels) {
            Emulator.press(key);
            assertEquals(sel, sel());
        }
    }

    @Test
    public void startShowsTheTitleMenuOf0sd() throws Exception {
        assertArrayEquals(new String[] {"Start", "More games", "Settings", "Help", "About", "Exit"},
                (String[]) Emulator.get(Emulator.game(), "menuItems"));
    }

    @Test
    public void menuWrapsAroundAndSkipsSettings() throws Exception {
        // Key 2 moves down and wraps from 5 to 0, key 1 moves up and wraps from 0 to 5; both step
        // over index 2.
        assertMoves(2, 1, 3, 4, 5, 0);
        assertMoves(1, 5, 4, 3, 1, 0);
    }

    @Test
    public void menuSkipsMoreGamesWithoutItsUrl() throws Exception {
        // hasMoreGames is static: it is set false so index 1 is skipped as well, and restored in
        // finally so later tests still see that entry.
        Emulator.set("game.Game", "hasMoreGames", false);
        try {
            assertMoves(56, 3, 4, 5, 0);
            assertMoves(50, 5, 4, 3, 0);
        } finally {
            Emulator.set("game.Game", "hasMoreGames", true);
        }
    }

    @Test
    public void fivePressesOfStarUnlockAllChapters() throws Exception {
        for (int i = 0; i < 4; i++) {
            Emulator.press(42);
        }
        assertEquals(1, Emulator.get(Emulator.game(), "unlockedLevels"));
        Emulator.press(42);
        assertEquals(5, Emulator.get(Emulator.game(), "unlockedLevels"));
        // The unlock stays in the shared game, so unlockedLevels and counter are reset for later
        // tests.
        Emulator.set(Emulator.game(), "unlockedLevels", 1);
        Emulator.set(Emulator.game(), "counter", 0);
    }

    @Test
    public void helpPagesItsTextAndStaysOnTheLastPage() throws Exception {
        Emulator.set(Emulator.game(), "sel", 3);
        Emulator.press(5);
        assertEquals(105, Emulator.state());
        String[] text = (String[]) Emulator.get(Emulator.game(), "infoText");
        assertEquals("Guide the dog through five chapters", text[0].trim());
        // Scrolling moves by pages of five lines and stops at the start of the last page. For
        // example, 13 lines give (12 / 5) * 5 = 10, so presses of 2 give 5, 10, 10, 10, and a
        // press of 1 then gives 5.
        int last = (text.length - 1) / 5 * 5;
        assertTrue(last > 0);
        for (int page = 5; page <= last + 10; page += 5) {
            Emulator.press(2);
            assertEquals(Math.min(page, last), Emulator.get(Emulator.game(), "infoScroll"));
        }
        Emulator.press(1);
        assertEquals(last - 5, Emulator.get(Emulator.game(), "infoScroll"));
        Emulator.press(7);
        assertEquals(101, Emulator.state());
    }

    @Test
    public void aboutShowsItsTextAndBackReturns() throws Exception {
        Emulator.set(Emulator.game(), "sel", 4);
        Emulator.press(6);
        assertEquals(106, Emulator.state());
        assertEquals("DOG", ((String[]) Emulator.get(Emulator.game(), "infoText"))[0]);
        Emulator.press(7);
        assertEquals(101, Emulator.state());
    }
}
