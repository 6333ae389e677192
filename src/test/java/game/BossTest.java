package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 5's boss, from the den's entrance to the victory credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    private static Object boss;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        enterTheDen();
    }

    /** Plays chapter 5 and walks into the den, whose dialogs start the fight. */
    private static void enterTheDen() throws Exception {
        Emulator.playChapter(5);
        Emulator.set("game.Game", "lives", 9);
        Object[] sprites = (Object[]) game("vSprites");
        for (int i = 4; i < (Integer) game("iSpriteCount"); i++) {
            if ((Integer) Emulator.get(sprites[i], "type") == 13) {
                boss = sprites[i];
            }
        }
        Emulator.placeDog(22, 10, 2);
        Emulator.walkToDialog(-3);
        assertTrue((Boolean) game("bossActive"));
        Emulator.press(5);
        Emulator.press(5);
        assertEquals(11, Emulator.state());
        standAside();
    }

    /** The boss only moves while it is on the screen: the dog waits in its view, out of its way. */
    private static void standAside() throws Exception {
        Emulator.placeDog(6, 15, 3);
    }

    private static Object game(String field) throws Exception {
        return Emulator.get("game.Game", field);
    }

    private static int boss(String field) throws Exception {
        return ((Number) Emulator.get(boss, field)).intValue();
    }

    private static boolean atHome() throws Exception {
        return boss("x") == (Integer) game("bossStartX") && boss("y") == (Integer) game("bossStartY");
    }

    /** Waits for the boss to stand at home, open to a bark, with at least 18 of its 32 ticks there left. */
    private static void awaitTheBossAtHome() throws Exception {
        Emulator.await(() -> atHome() && boss("action") == 6 && !(Boolean) game("bossHit")
                && (boss("tick") & 31) > 0 && (boss("tick") & 31) < 14);
    }

    /** Barks at the boss at home (x 168 to 208, y 168 to 200) from its right, in its lane. */
    private static void barkAtTheBoss() throws Exception {
        awaitTheBossAtHome();
        Emulator.placeDog(13, 11, 2);
        int hp = (Integer) game("bossHp");
        Emulator.hold(5, 550);
        Emulator.await(() -> (Integer) game("bossHp") == hp - 1);
        assertTrue((Boolean) game("bossHit"));
    }

    @Test
    public void a_atThreeHitPointsItLeapsToACornerOfTheDiamond() throws Exception {
        Emulator.await(() -> atHome() && boss("action") == 7);
        int[][] corners = {{168, 260}, {80, 170}, {168, 80}, {260, 170}};
        assertArrayEquals(corners[boss("facing") - 1], new int[] {(Integer) game("bossTargetX"), (Integer) game("bossTargetY")});
        Emulator.await(() -> boss("action") == 10);
        assertArrayEquals(corners[boss("facing") - 1], new int[] {boss("x"), boss("y")});
    }

    @Test
    public void b_aBarkTakesAHitPointAndAtTwoItLandsOnTheAim() throws Exception {
        barkAtTheBoss();
        assertEquals(2, game("bossHp"));
        // the aim is put on the dog, which the bark carried a step to the left of x 208
        assertTrue((Integer) game("aimX") < 208);
        assertEquals(176, game("aimY"));
        standAside();
        Emulator.await(() -> boss("action") == 8);
        assertEquals(1, boss("facing"));
        assertFalse((Boolean) game("aimFollow"));
        // the aim image is 16 px wide with three 16 px frames: its centre is 16 px right, 8 px down
        int x = (Integer) game("aimX") + 16 - 20;
        int y = (Integer) game("aimY") + 8 - 16;
        assertEquals(x, game("bossTargetX"));
        assertEquals(y, game("bossTargetY"));
        Emulator.placeDog(14, 16, 3);
        Emulator.await(() -> boss("action") == 10);
        assertEquals(x, boss("x"));
        assertEquals(y, boss("y"));
    }

    @Test
    public void c_defeatingItSlowsPlayThenTheCreditsRunAtNormalSpeed() throws Exception {
        awaitTheBossAtHome();
        Emulator.set("game.Game", "bossHp", 1);
        barkAtTheBoss();
        assertEquals(200, game("frameDelay"));
        assertFalse((Boolean) Emulator.get(boss, "alive"));
        assertTrue((Boolean) game("bossDefeated"));
        Emulator.awaitState(103);
        assertEquals(70, game("frameDelay"));
        Emulator.await(() -> Emulator.get(Emulator.game(), "infoText") != null);
        assertEquals("Home at last!", ((String[]) Emulator.get(Emulator.game(), "infoText"))[0].trim());
        Emulator.set("game.Game", "score", 77);
        Emulator.press(5);
        assertEquals(101, Emulator.state());
        assertEquals(77, ((int[]) Emulator.get(Emulator.game(), "bestScores"))[4]);
    }

    @Test
    public void d_atOneHitPointItWalksTheDiamond() throws Exception {
        enterTheDen();
        awaitTheBossAtHome();
        Emulator.set("game.Game", "bossHp", 1);
        Emulator.await(() -> boss("action") == 10);
        assertFalse(atHome());
        Emulator.await(() -> boss("action") == 12);
    }
}
