package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the one Game canvas and shows it.
 */
public class DOGMIDlet extends MIDlet {
    public static DOGMIDlet instance;
    public static Display display;
    public static Game gameScreen;
    // the URL that More games opens, from the MIDlet-Info-URL property
    public String moreGamesUrl;

    public void startApp() {
        if (gameScreen == null) {
            // instance must be set first: the Game constructor reads an application property
            instance = this;
            display = Display.getDisplay(this);
            moreGamesUrl = getAppProperty("MIDlet-Info-URL");
            Game.hasMoreGames = moreGamesUrl != null;
            Game.vibrateAvailable = display.vibrate(0);
            gameScreen = new Game();
        }
        display.setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.notifyDestroyed();
    }

    public void gotoURL(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
