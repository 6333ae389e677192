package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheTitleWithTheMenuOf0sd() throws Exception {
        Emulator.start();
        assertEquals(101, Emulator.state());
        Emulator.await(() -> Emulator.get(Emulator.game(), "menuItems") != null);
        assertArrayEquals(new String[] {"Start", "More games", "Settings", "Help", "About", "Exit"},
                (String[]) Emulator.get(Emulator.game(), "menuItems"));
    }
}
