/*
 * Drives the Exit entry of the menu through the emulator: first its confirmation dialog and the
 * key back out, then a confirmed exit followed by a restart that must read back the saved levels
 * and scores. Both tests share one emulator started once for the class. Name order runs a_ before
 * b_, because b_ ends the MIDlet and restarts it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exit ends the MIDlet; what was saved in record store "DOG" is read at the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_exitAsksAndBackReturnsToTheTitle() throws Exception {
        Emulator.set(Emulator.game(), "sel", 5);
        Emulator.press(5);
        assertEquals(107, Emulator.state());
        assertEquals("Quit the game?", ((String[]) Emulator.get(Emulator.game(), "infoText"))[0]);
        Emulator.press(7);
        assertEquals(101, Emulator.state());
    }

    @Test
    public void b_okEndsTheMidletAndSavedProgressIsReadAtTheNextStart() throws Exception {
        Emulator.set(Emulator.game(), "unlockedLevels", 3);
        Emulator.set(Emulator.game(), "bestScores", new int[] {60, 85, 100, 0, 0});
        // saveProgress is called directly so that the values set just above are stored before the
        // MIDlet ends.
        Emulator.call(Emulator.game(), "saveProgress");
        Emulator.set(Emulator.game(), "sel", 5);
        Emulator.press(5);
        Emulator.press(6);
        // Restarting only after the MIDlet has stopped means the assertions see values loaded by a
        // fresh start rather than the ones set above.
        Emulator.await(() -> !Emulator.running());
        Emulator.restart();
        assertEquals(3, Emulator.get(Emulator.game(), "unlockedLevels"));
        assertArrayEquals(new int[] {60, 85, 100, 0, 0}, (int[]) Emulator.get(Emulator.game(), "bestScores"));
    }
}
