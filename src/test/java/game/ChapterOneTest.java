/*
 * Plays chapter 1 through the shared emulator, with the tests run in name order and each one
 * starting wherever the one before left the game, so the dog's place, lives, score, state and the
 * saved record carry over from test to test. Keys go through Emulator.press and hold, and
 * positions through Emulator.placeDog, which sets the dog while the pause menu holds play. The
 * state codes the asserts compare are 11 in play, 14 in a dialog, 18 in the pause menu, 111 in the
 * tally, 110 at the chapter select and 101 at the title.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1 from its loading screen to its tally, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterOneTest {
    @BeforeClass
    public static void start() throws Exception {
        // Emulator.start does its work once per JVM, so this class reuses a game that other test
        // classes may already have started.
        Emulator.start();
        Emulator.playChapter(1);
    }

    /**
     * Goes through Number so that a byte, short or int field reads the same way.
     */
    private static int game(String field) throws Exception {
        return ((Number) Emulator.get("game.Game", field)).intValue();
    }

    @Test
    public void a_walkingPicksUpBonesAndATriggerTileOpensItsDialog() throws Exception {
        assertEquals(1, game("level"));
        // The dog starts two 16 px tiles in, at x 32.
        assertEquals(32, Emulator.dog("x"));
        // Key -4 walks the dog right, as the growing x in the next test shows, and bones picked up
        // on the way raise the score.
        Emulator.walkToDialog(-4);
        assertTrue(game("score") > 0);
        assertTrue(((String[]) Emulator.get(Emulator.game(), "dialogLines")).length > 2);
        Emulator.press(5);
        assertEquals(14, Emulator.state());
        assertEquals(2, Emulator.get(Emulator.game(), "dialogLine"));
        Emulator.press(5);
        assertEquals(11, Emulator.state());
    }

    @Test
    public void b_walkingScrollsTheMap() throws Exception {
        int x = Emulator.dog("x");
        // An 800 ms hold moves the dog more than three tiles, and mapOffsetX below -32 shows that
        // the map scrolled under it.
        Emulator.hold(-4, 800);
        assertTrue(Emulator.dog("x") > x + 48);
        assertTrue(game("mapOffsetX") < -32);
    }

    @Test
    public void c_aShortPressJumpsOverTheStream() throws Exception {
        Emulator.placeDog(13, 8, 4);
        int lives = game("lives");
        // A 100 ms hold of key 5 is a short press, which jumps; f_ uses a 600 ms hold to bark.
        Emulator.hold(5, 100);
        Emulator.await(() -> Emulator.dog("action") == 0);
        // The 300 ms after landing would be enough for a fall into the stream to take the dog's
        // life, so alive and unchanged lives prove it cleared the water; x at least 15 * 16 - 9 =
        // 231 puts it on the far bank.
        Thread.sleep(300);
        assertTrue(Emulator.dog("x") >= 15 * 16 - 9);
        assertTrue((Boolean) Emulator.get(Emulator.dog(), "alive"));
        assertEquals(lives, game("lives"));
    }

    @Test
    public void d_theCheckpointIsWhereTheDogComesBackAfterFallingIn() throws Exception {
        Emulator.placeDog(17, 10, 4);
        Emulator.hold(-4, 300);
        // Walking right from tile 17 crosses the checkpoint, which saves tile 18, 10 as pixels
        // 288, 160.
        assertEquals(18 * 16, game("savedX"));
        assertEquals(10 * 16, game("savedY"));
        Emulator.placeDog(17, 8, 2);
        int lives = game("lives");
        // The key is pressed directly, not with hold, so it stays down for as long as it takes the
        // dog to fall in, with no fixed time.
        Emulator.call(Emulator.game(), "keyPressed", -3);
        Emulator.await(() -> !(Boolean) Emulator.get(Emulator.dog(), "alive"));
        Emulator.call(Emulator.game(), "keyReleased", -3);
        Emulator.await(() -> (Boolean) Emulator.get(Emulator.dog(), "alive"));
        assertEquals(lives - 1, game("lives"));
        // The lost life brings the dog back at the saved 288, 160, not at the tile it fell from.
        assertEquals(18 * 16, Emulator.dog("x"));
        assertEquals(10 * 16, Emulator.dog("y"));
    }

    @Test
    public void e_theExtraLifeAddsOne() throws Exception {
        Emulator.placeDog(11, 16, 4);
        int lives = game("lives");
        // Walking right from tile 11, 16 for 300 ms picks up the extra life.
        Emulator.hold(-4, 300);
        assertEquals(lives + 1, game("lives"));
    }

    @Test
    public void f_aLongPressBarksAndKnocksTheCatAway() throws Exception {
        // The cat is the last sprite in vSprites.
        Object cat = ((Object[]) Emulator.get("game.Game", "vSprites"))[game("iSpriteCount") - 1];
        assertEquals(20, Emulator.get(cat, "spriteId"));
        // wait until the cat starts a leg to the left, then stand 30 to 45 px ahead of it, facing it
        Emulator.await(() -> (Byte) Emulator.get(cat, "facing") == 2 && (Integer) Emulator.get(cat, "pushOffset") < 8);
        Emulator.placeDog(((Integer) Emulator.get(cat, "x") - 44) / 16, 10, 4);
        int lives = game("lives");
        // A 600 ms hold is a long press, a bark, and the cat dies in action 5 without costing a
        // life.
        Emulator.hold(5, 600);
        Emulator.await(() -> !(Boolean) Emulator.get(cat, "alive"));
        assertEquals(5, Emulator.get(cat, "action"));
        assertEquals(lives, game("lives"));
    }

    @Test
    public void g_thePauseMenuSkipsSettingsAndOpensHelp() throws Exception {
        Emulator.press(6);
        assertEquals(18, Emulator.state());
        assertEquals("Resume", ((String[]) Emulator.get(Emulator.game(), "menuItems"))[0]);
        // Down from Resume skips item 1 and wraps from 4 back to 0; up runs the same path
        // backwards.
        int[] down = {2, 3, 4, 0};
        for (int sel : down) {
            Emulator.press(2);
            assertEquals(sel, Emulator.get(Emulator.game(), "sel"));
        }
        int[] up = {4, 3, 2, 0};
        for (int sel : up) {
            Emulator.press(1);
            assertEquals(sel, Emulator.get(Emulator.game(), "sel"));
        }
        // Item 2 opens help (105), and key 7 there returns to the pause menu.
        Emulator.press(2);
        Emulator.press(5);
        assertEquals(105, Emulator.state());
        Emulator.press(7);
        assertEquals(18, Emulator.state());
        Emulator.press(1);
        Emulator.press(6);
        assertEquals(11, Emulator.state());
        // hideNotify during play opens the pause menu, as the game losing the screen would.
        Emulator.call(Emulator.game(), "hideNotify");
        assertEquals(18, Emulator.state());
        Emulator.press(7);
        assertEquals(11, Emulator.state());
    }

    /** Walks up from x, y under the rocks at tiles 7 to 8, 5 to 6 (px 112 to 143, 80 to 111). */
    private static boolean walkUp(int x, int y, int steps) throws Exception {
        // Setting the screen coordinates to the map ones is right only while both map offsets are
        // 0, which the test checks first.
        Emulator.set(Emulator.dog(), "x", x);
        Emulator.set(Emulator.dog(), "y", y);
        Emulator.set(Emulator.dog(), "screenX", x);
        Emulator.set(Emulator.dog(), "screenY", y);
        // The asserts below show that walk returns true only when every step went straight, and
        // false when the dog was blocked or nudged.
        return (Boolean) Emulator.call(Emulator.game(), "walk", 1, steps);
    }

    @Test
    public void h_blockedTilesStopTheDogAndACornerNudgesItAside() throws Exception {
        Emulator.placeDog(6, 7, 3);
        // The pause menu stays open so that the game loop does not move the dog while walk is
        // called directly; key 7 closes it at the end.
        Emulator.press(6);
        assertEquals(0, game("mapOffsetX"));
        assertEquals(0, game("mapOffsetY"));
        assertTrue(walkUp(100, 120, 8));
        assertEquals(100, Emulator.dog("x"));
        assertEquals(112, Emulator.dog("y"));
        assertFalse(walkUp(120, 112, 4));
        assertEquals(120, Emulator.dog("x"));
        assertEquals(112, Emulator.dog("y"));
        // the right corner is under the rock: nudged left until it is clear, then up
        assertFalse(walkUp(100, 112, 5));
        // Worked case: 3 steps left, from 100 to 97, clear the rock's left edge at 112, and the
        // other 2 of the 5 steps go up, from 112 to 110.
        assertEquals(97, Emulator.dog("x"));
        assertEquals(110, Emulator.dog("y"));
        // the left corner is under the rock: nudged right
        assertFalse(walkUp(140, 112, 1));
        // Here the single step goes right, from 140 to 141, and none are left for going up.
        assertEquals(141, Emulator.dog("x"));
        assertEquals(112, Emulator.dog("y"));
        Emulator.press(7);
    }

    @Test
    public void i_theEndTriggerTalliesAndSavesTheNextChapter() throws Exception {
        Emulator.placeDog(36, 10, 4);
        Emulator.walkToDialog(-4);
        Emulator.press(5);
        assertEquals(111, Emulator.state());
        // Adding 60 puts the score at or above the first medal, 60 bones.
        int score = game("score") + 60;
        Emulator.set("game.Game", "score", score);
        // after the blots the tally counts up, and the first press skips to the score
        Emulator.await(() -> (Integer) Emulator.get(Emulator.game(), "counter") > 2);
        Emulator.press(5);
        assertEquals(score, Emulator.get(Emulator.game(), "counter"));
        Emulator.press(5);
        assertEquals(110, Emulator.state());
        // The select opens on chapter 2 (sel 1), now unlocked.
        assertEquals(1, Emulator.get(Emulator.game(), "sel"));
        assertEquals(2, Emulator.get(Emulator.game(), "unlockedLevels"));
        RecordStore store = RecordStore.openRecordStore("DOG", false);
        // Record 1 of the DOG store holds the unlocked chapter count, then one byte of best score
        // for each of the five chapters.
        assertArrayEquals(new byte[] {2, (byte) score, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void j_losingALifeWithNoneLeftIsGameOver() throws Exception {
        // Up to chapter 1, then two presses through its intro to play.
        Emulator.press(1);
        Emulator.press(5);
        Emulator.press(5);
        Emulator.awaitPlay();
        // With no lives left, walking right from tile 13, 8 without jumping falls into the stream
        // and ends the game (102).
        Emulator.set("game.Game", "lives", 0);
        Emulator.placeDog(13, 8, 4);
        Emulator.hold(-4, 400);
        Emulator.awaitState(102);
        Emulator.press(5);
        assertEquals(101, Emulator.state());
    }

    @Test
    public void k_exitFromThePauseMenuAsksThenReturnsToTheTitle() throws Exception {
        Emulator.playChapter(1);
        // Up from Resume wraps to the last item, which asks before it exits (107); key 7 there
        // returns to the pause menu, and key 6 at the end reaches the title.
        Emulator.press(6);
        Emulator.press(1);
        Emulator.press(5);
        assertEquals(107, Emulator.state());
        Emulator.press(7);
        assertEquals(18, Emulator.state());
        Emulator.press(1);
        Emulator.press(5);
        Emulator.press(6);
        assertEquals(101, Emulator.state());
    }
}
