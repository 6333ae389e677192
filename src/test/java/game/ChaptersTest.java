/*
 * Plays chapters 2 to 5 one after another in the same game, with the tests run in name order: each
 * finish call walks into a chapter's end, through the tally and the next chapter's intro, so the
 * tests between two finish calls run in the chapter that the earlier one opened. The tests check
 * what each chapter sets up (rain, snow, tile effects), the sprites it adds, and that every
 * chapter starts with 100 bones.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapters 2 to 5 played in a row from the chapter select, each with what it sets up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaptersTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.playChapter(2);
    }

    private static Object game(String field) throws Exception {
        return Emulator.get("game.Game", field);
    }

    /**
     * Counts the sprites with spriteId 6, the bones; every chapter starts with 100.
     */
    private static int bones() throws Exception {
        Object[] sprites = (Object[]) game("vSprites");
        int bones = 0;
        for (int i = 0; i < (Integer) game("iSpriteCount"); i++) {
            bones += (Integer) Emulator.get(sprites[i], "spriteId") == 6 ? 1 : 0;
        }
        return bones;
    }

    /** Walks into the chapter's end and through its tally to the next chapter's play. */
    private static void finish(int chapter, int row) throws Exception {
        // The row that leads to the end trigger differs from chapter to chapter.
        Emulator.placeDog(36, row, 4);
        Emulator.walkToDialog(-4);
        Emulator.press(5);
        assertEquals(111, Emulator.state());
        // The first press skips the tally's count, the second leaves for the select with the next
        // chapter highlighted: sel equals the finished chapter's number because sel is zero-based.
        Emulator.press(5);
        Emulator.press(5);
        assertEquals(110, Emulator.state());
        assertEquals(chapter, Emulator.get(Emulator.game(), "sel"));
        assertEquals(chapter + 1, Emulator.get(Emulator.game(), "unlockedLevels"));
        // Into the intro, then into play.
        Emulator.press(5);
        Emulator.press(5);
        Emulator.awaitPlay();
        assertEquals(chapter + 1, game("level"));
        assertEquals(100, bones());
    }

    private static Object sprite(int id) throws Exception {
        Object[] sprites = (Object[]) game("vSprites");
        // Searches from the end down to index 4, so the last sprite with the id wins and the first
        // four slots are never checked.
        for (int i = (Integer) game("iSpriteCount") - 1; i >= 4; i--) {
            if ((Integer) Emulator.get(sprites[i], "spriteId") == id) {
                return sprites[i];
            }
        }
        throw new AssertionError("no sprite " + id);
    }

    private static int value(Object sprite, String field) throws Exception {
        return ((Number) Emulator.get(sprite, field)).intValue();
    }

    @Test
    public void a_chapterTwoRains() throws Exception {
        assertEquals(2, game("level"));
        assertEquals(100, bones());
        assertNotNull(game("imgRain"));
        assertTrue((Boolean) game("normalLevel"));
    }

    @Test
    public void b_theRandomPairEntersFromOffScreenEvery256Ticks() throws Exception {
        Object first = Emulator.get(Emulator.game(), "spRandom");
        Object second = Emulator.get(Emulator.game(), "spRandom2");
        assertFalse((Boolean) Emulator.get(first, "alive"));
        // The pair enters every 256 ticks, so starting the counter at 250 brings an entry within 6
        // ticks instead of a long wait.
        Emulator.set("game.Game", "iTimerCount", 250);
        Emulator.await(() -> (Boolean) Emulator.get(first, "alive"));
        int dir = value(first, "action");
        // Adding the map offsets turns map coordinates into screen ones, where the screen is 208
        // px wide.
        int x = value(first, "x") + (Integer) game("mapOffsetX");
        int y = value(first, "y") + (Integer) game("mapOffsetY");
        // enters 30 px past the right edge moving left for actions below 4, else past the left edge
        if (dir < 4) {
            assertTrue(x > 208 && x <= 238);
        } else {
            assertTrue(x >= -30 && x < 0);
        }
        assertTrue(y >= 30 - 10 && y <= 157 + 10);
        // actions 2 and 6 (and 3 and 7, the same at the other speed) bring the second one along
        assertEquals((dir & 2) != 0, Emulator.get(second, "alive"));
    }

    @Test
    public void c_chapterTwoEndsInTheTally() throws Exception {
        finish(2, 10);
        // From here on play is in chapter 3.
        assertEquals(false, game("normalLevel"));
    }

    @Test
    public void d_theRaftCarriesTheDogOverWaterUntilItSinks() throws Exception {
        // The raft has spriteId 33.
        Object raft = sprite(33);
        Emulator.placeDog(15, 9, 4);
        int lives = (Integer) game("lives");
        Emulator.hold(5, 100);
        // Waiting for both the dog's landing (action 0) and the raft's carrying action (2) marks
        // the moment the raft took the dog.
        Emulator.await(() -> Emulator.dog("action") == 0 && value(raft, "action") == 2);
        long landed = System.currentTimeMillis();
        // 272 to 306 px is on the raft, over the water.
        assertTrue(Emulator.dog("x") >= 272 && Emulator.dog("x") <= 306);
        Thread.sleep(1500);
        assertTrue((Boolean) Emulator.get(Emulator.dog(), "alive"));
        // three seconds after it took the dog, the raft sinks and the dog falls in
        Emulator.await(() -> !(Boolean) Emulator.get(Emulator.dog(), "alive"));
        // The raft sinks three seconds after it took the dog, and 2500 ms leaves room for the
        // polling and frame timing.
        assertTrue(System.currentTimeMillis() - landed > 2500);
        Emulator.await(() -> (Boolean) Emulator.get(Emulator.dog(), "alive"));
        assertEquals(lives - 1, game("lives"));
    }

    @Test
    public void e_chapterThreeEndsInTheTally() throws Exception {
        finish(3, 9);
        // The clone keeps the earlier heights, since the game keeps moving the flakes in the same
        // array.
        int[] flakes = ((int[]) Emulator.get(Emulator.game(), "flakeY")).clone();
        Thread.sleep(300);
        assertNotEquals(flakes[0], ((int[]) Emulator.get(Emulator.game(), "flakeY"))[0]);
    }

    @Test
    public void f_thePlateDropsTheRockAndALostLifeResetsBoth() throws Exception {
        // The pressure plate has spriteId 35 and the rock 36.
        Object plate = sprite(35);
        Object rock = sprite(36);
        Emulator.placeDog(12, 10, 4);
        Emulator.hold(-4, 450);
        assertEquals(1, value(plate, "action"));
        // After the plate is pressed the rock falls (action 1) while the screen shakes, and lands
        // 64 px lower with the plate released again.
        Emulator.await(() -> value(rock, "action") == 1 && (Boolean) game("shaking"));
        Emulator.await(() -> value(rock, "action") == 0);
        assertEquals(96 + 64, value(rock, "y"));
        assertFalse((Boolean) game("platePressed"));
        // Walking left from tile 10, 9 loses a life, and the lost life puts the rock back at y 96
        // and the plate back to action 0.
        Emulator.placeDog(10, 9, 2);
        Emulator.hold(-3, 300);
        Emulator.await(() -> !(Boolean) Emulator.get(Emulator.dog(), "alive"));
        Emulator.await(() -> (Boolean) Emulator.get(Emulator.dog(), "alive"));
        assertEquals(96, value(rock, "y"));
        assertEquals(0, value(plate, "action"));
    }

    @Test
    public void g_chapterFourEndsInTheTally() throws Exception {
        // Chapter 5 is not a normal level and loads a tile effect image.
        finish(4, 10);
        assertEquals(false, game("normalLevel"));
        assertNotNull(game("imgTileFx"));
    }
}
