/*
 * Chooses More games on the title menu and checks that the MIDlet ends after asking the device to
 * handle its URL.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesOpensTheInfoUrlAndEndsTheMidlet() throws Exception {
        Vector<String> messages = new Vector<String>();
        // The listener is added before the start so the request message is caught; the wait needs
        // both the stop and the message.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Emulator.start();
        Emulator.set(Emulator.game(), "sel", 1);
        Emulator.press(5);
        Emulator.await(() -> !Emulator.running() && !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/games", messages.get(0));
    }
}
