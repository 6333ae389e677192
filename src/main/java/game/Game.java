/*
 * Runs the whole game on one canvas. The constructor loads saved progress and starts a thread
 * whose run loop does the same steps each frame: it handles at most one pending key event,
 * executes one line of the current .sd script through processScript, advances the level logic,
 * repaints and sleeps. The static state value selects the behavior of run, handleKey and paint
 * alike, and returnState records where overlay screens go back to. Scripts build levels by calling
 * loadLevel, spawnSprite and placeDog, and phase holds the script during loads and dialogs. Map
 * tiles are drawn either tile by tile or through the wrapping buffer kept by updateMapScroll and
 * drawMapBuffer.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.Box;
import unnamed.SpriteTile;
import unnamed.ActionData;
import unnamed.Sprite;
import unnamed.AnimFrame;

public class Game extends GameCanvas implements Runnable {

    /**
     * Screen and game mode read by run, handleKey and paint. Setting it to -1 ends the run loop,
     * which then leaves through DOGMIDlet.exit.
     */
    public static byte state;
    /**
     * State that the settings, help, about and exit screens go back to: 101 when they were opened
     * from the title menu, 18 when they were opened from the in-game menu.
     */
    public byte returnState;
    /**
     * Target length of one frame in milliseconds; run sleeps for whatever part of it is left after
     * the frame's work. The constructor sets it to 70.
     */
    public static int frameDelay;
    public static Random random = new Random();
    public static int gameTicks;
    /**
     * Requests a respawn. The next state-11 frame in run either ends the game, when lives is below
     * 0, or puts the dog back at the saved checkpoint and then clears the flag.
     */
    public static boolean bRestLvl = false;
    /**
     * Number of script lines counted as loading work. loadScriptFile sets it and processScript
     * clears it when the script ends. The state-13 screen draws its progress bar from scriptPos /
     * loadTotal, but only while this is above 3.
     */
    public int loadTotal;
    public static Image imgHead;
    public static Image imgSpace;
    public static Image imgRnum;
    public static Image imgYnum;
    public static Image imgRect;
    public static Image imgArrow;
    public static Image imgTileFx;
    public static Image imgAim;
    public static Image imgBossHead;
    public static Image imgBossHp;
    public static Image imgIntro;
    public static Image[] imgIcons;
    public static Image imgBg;
    public static Image imgSoftKeys;
    public static Image imgLoad;
    public static Image imgMa;
    public static Image imgPattern;
    public static Image imgLogo;
    public static Image imgChIntro;
    public static Image imgIArrow;
    public static Image imgShadow;
    public static Image imgMc;
    public static Image imgMc2;
    public static Image imgMcNum;
    public static Image imgOption;
    public static Image imgPoint;
    public static Image imgOver;
    public static Image[] imgTitle;
    public static Image imgTalk;
    public static Image imgMedal;
    public static Image imgRain;
    public Image imgMap;
    /**
     * Decompressed map resource. loadLevel walks through it with readPos, and isPassable later
     * reads the raw per-tile byte pairs directly. The signs that loadLevel strips with Math.abs
     * are still present there and mark blocked tiles.
     */
    public static byte[] abMapData;
    public static Sprite spDog;
    public static Sprite spBark;
    public static Sprite spSplash;
    public static Sprite spHit;
    /**
     * Sprites of the current level. Slots 0 to 3 hold spDog, spBark, spSplash and spHit and
     * survive clearLevel; level sprites start at slot 4.
     */
    public static Sprite[] vSprites = new Sprite[172];
    /**
     * Number of used slots in vSprites. loadLevel resets it to 4, and spawnSprite raises it by
     * one, or by two for a type 7 pair.
     */
    public static int iSpriteCount;
    /**
     * Scroll position, added to map coordinates to get screen coordinates, so it stays at or below
     * 0. canScroll keeps it inside the map, and stepDog, placeDog and the respawn change it.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Parallel to triggerTiles: the script name that runs when the dog's center enters that tile.
     * walk sets an entry to null once it has fired, and also every other entry that names the same
     * script.
     */
    public String[] triggerScripts;
    public int[] triggerTiles;
    public static int mapWidth;
    public static int mapHeight;
    public int tileW;
    public int tileH;
    /**
     * Image cache. Names and images share indices, and imageCacheCount is the number of slots
     * filled. clearLevel replaces both arrays with empty ones of imageCacheSize.
     */
    public static byte imageCacheCount;
    public static byte imageCacheSize = 30;
    public static String[] imageCacheNames = new String[Game.imageCacheSize];
    public static Image[] imageCache = new Image[Game.imageCacheSize];
    /**
     * Read cursor into abMapData for readByte and loadLevel. loadLevel sets it to 0 before it
     * starts parsing.
     */
    public int readPos;
    /**
     * Frame counter behind most animations. run increments it on every frame except in state 18,
     * so animations freeze while the in-game menu is open. Several screens reset it to time their
     * own effects.
     */
    public static int iTimerCount;
    /**
     * Second frame counter, incremented on every frame in every state. Menu moves, the game-over
     * fade, the loading screen and the lightning read or reset it.
     */
    public static int frames;
    /**
     * Tile under the dog's center at the start of the previous walk call. A trigger fires when the
     * dog enters a tile, and not again while it keeps standing on that tile.
     */
    public int lastTile;
    /**
     * Ground tile numbers taken from tiles listed in the map. On level 5, paint animates every
     * visible ground tile with one of these numbers using imgTileFx, and isSpecialTile tests a map
     * tile against them.
     */
    public static int[] specialTiles;
    /**
     * Menu labels filled by an 'A' script line. paint shows the entry chosen by sel, or by
     * settingRow on the settings screen.
     */
    public String[] menuItems;
    /**
     * Current choice index shared by the title menu, the in-game menu and the chapter list. In the
     * chapter list it counts from 0, so chapter files are named with sel + 1.
     */
    public int sel;
    /**
     * Index of the next script line that processScript runs; loadScriptFile resets it to 0.
     */
    private static int scriptPos;
    private static Vector scriptLines;
    // 3 = run script lines, 4 = busy, 5 = script finished
    public static int phase;
    /**
     * Action data cache with the same layout as the image cache but 20 slots. clearLevel empties
     * the names and resets the count, so old entries are overwritten as new ones load.
     */
    public static byte actionCacheCount;
    public static String[] actionCacheNames = new String[20];
    public static ActionData[] actionCache = new ActionData[20];
    /**
     * Number of tile rows at the top of the map buffer that are left out. Buffer positions
     * subtract skipRows * 16 and drawMapBuffer adds it back.
     */
    private static int skipRows;
    /**
     * Last pressed key code, made positive by keyPressed and handled by run on its next pass.
     */
    public static int keyPressedCode;
    public static int keyReleasedCode;
    /**
     * Time the bark key went down. handleKeyRelease compares the time held with 500 ms to choose
     * between a bark and a jump.
     */
    public long barkPressTime;
    /**
     * Remaining lives. A respawn request while this is below 0 ends the game, and sel 0 on the
     * title menu starts a new game with 2.
     */
    public static int lives;
    /**
     * Score of the current level, reset by loadLevel. The HUD draws up to three digits, and
     * saveProgress stores the best scores with a byte cast.
     */
    public static int score;
    /**
     * Checkpoint in map pixels, with savedDir as the facing. savePosition writes it, and the
     * respawn in run reads it through placeDog with inTiles false.
     */
    public static int savedX;
    public static int savedY;
    public static byte savedDir;
    /**
     * Wrapped dialog text. paint shows the two lines starting at dialogLine, and the dialog key
     * advances dialogLine by two.
     */
    public String[] dialogLines;
    public int dialogLine;
    /**
     * Set once a type 7 sprite pair has been spawned. run then sends spRandom and spRandom2 in
     * again every 256 frames whenever both are dead.
     */
    public boolean hasRandomEnemy;
    public Sprite spRandom;
    public Sprite spRandom2;
    public static int dogBob;
    /**
     * Time the dog first stood in the current trap. checkTrap compares the time since then with
     * trapDelay, in milliseconds.
     */
    public static long trapTime;
    public static int trapDelay = 3000;
    /**
     * Cleared by an 'I' script line for levels 3 and 5, and set again by loadLevel.
     */
    public static boolean normalLevel;
    public static int level;
    public static boolean platePressed;
    public static boolean shaking;
    /**
     * Vertical bounce that paint adds to the view. moveSprite sets shakeIndex to 0 to start it,
     * and run advances it by one entry per frame up to the last entry, 0. The picture therefore
     * moves 5, 10, 5, 0 and -5 px down over five frames and then rests.
     */
    public static int[] shakeOffsets = {5, 10, 5, 0, -5, 0};
    public static int shakeIndex;
    public int shakeX;
    public int shakeY;
    /**
     * Boss fight flag, set by an 'L' script line and cleared by loadLevel. While it is set, paint
     * draws the boss HP on level 5 and a speaker portrait in dialogs.
     */
    public static boolean bossActive;
    public static int bossStartX;
    public static int bossStartY;
    public static int bossTargetX;
    public static int bossTargetY;
    /**
     * Boss hits left, reset to 3 by loadLevel. checkBarkHit lowers it. At 2 the aim appears and
     * follows the dog, and at 0 the boss is defeated.
     */
    public static int bossHp = 3;
    /**
     * Set by checkBarkHit when the boss is hit. While it stays set, checkBarkHit skips the boss.
     */
    public static boolean bossHit;
    /**
     * Aim marker in map coordinates. checkBarkHit places it on the dog at the second hit, and run
     * then moves it 4 px per axis per frame toward the dog while aimFollow is set.
     */
    public static int aimX;
    public static int aimY;
    public static boolean aimFollow;
    public String[] introText;
    public String[] infoText;
    public int introScroll;
    public int infoScroll;
    /**
     * Chapters the player may pick, 1 to 5, stored in saveData[0]. The chapter screen uses it to
     * clip how many rows are drawn as unlocked.
     */
    public int unlockedLevels = 1;
    /**
     * Shared counter: it counts KEY_STAR presses on the title, and on the results screen it counts
     * up toward score.
     */
    public int counter;
    public static boolean bossDefeated;
    /**
     * Y of the first credit line in state 103. paint moves it up 1 px per frame and sends it back
     * to the bottom once the text has passed.
     */
    public static int creditsY;
    /**
     * soundOn and vibrateOn are toggled on the settings screen. savedSound and savedVibrate hold
     * the values to restore when that screen is left with key 7.
     */
    public static boolean soundOn;
    public static boolean vibrateOn = true;
    public static boolean savedSound;
    public static boolean savedVibrate;
    /**
     * When this is false, the down key on the settings screen cannot reach the second row.
     */
    public static boolean vibrateAvailable;
    public int settingRow;
    /**
     * Title animation: titleX is the slide-in position of the logo and titleMenuY the top of the
     * rising menu bar. Both start at the screen edges set in the constructor.
     */
    public int titleX;
    public int titleMenuY;
    public int titleAnimFrame;
    public static String langDir;
    public static boolean hasMoreGames;
    /**
     * Save record layout: byte 0 is unlockedLevels and bytes 1 to 5 are the best scores of
     * chapters 1 to 5.
     */
    public byte[] saveData;
    public boolean menuMoved;
    public boolean talkLeft;
    /**
     * Best score per chapter. The chapter screen awards medals for scores of 60, 85 and 100.
     */
    public int[] bestScores;
    /**
     * Off-screen image that buildPauseImage redraws and paint copies to the screen in state 50.
     */
    public Image imgPause;
    /**
     * Snow for level 4: a position and an index into flakeSizes for each of 20 flakes. wind moves
     * toward windTarget by one every fourth frame.
     */
    public int[] flakeX;
    public int[] flakeY;
    public int[] flakeSize;
    public int[] flakeSizes;
    public int windTarget;
    /**
     * X of the settings image halves. The options branch of paint describes its two resting
     * places.
     */
    public int optionSlide;
    public int wind;

    /**
     * Fixes the screen at 208 by 208 and reads saved progress. It then shows the logo in state 100
     * and starts the frame thread last, after every field that run reads has been set.
     */
    public Game() {
        saveData = new byte[6];
        bestScores = new int[5];
        imgPause = Image.createImage(320, 240);
        flakeX = new int[20];
        flakeY = new int[20];
        flakeSize = new int[20];
        flakeSizes = new int[]{2, 2, 3};
        optionSlide = 0;
        setFullScreenMode(true);
        DOGMIDlet.instance.getAppProperty("MIDlet-Name");
        langDir = "en/";
        GameCanvas.screenHeight = 208;
        GameCanvas.screenWidth = 208;
        titleX = GameCanvas.screenWidth;
        titleMenuY = GameCanvas.screenHeight;
        // Record 1 of the store holds saveData. When the store is empty, a new record with
        // unlockedLevels 1 and zero scores is added. Any exception leaves the defaults in place.
        try {
            RecordStore recordstore = RecordStore.openRecordStore("DOG", true);
            if (recordstore.getNumRecords() > 0) {
                saveData = recordstore.getRecord(1);
                unlockedLevels = saveData[0];
                for (int i = 0; i < 5; i++) {
                    bestScores[i] = saveData[i + 1];
                }
            } else {
                saveData[0] = (byte) unlockedLevels;
                for (int i = 0; i < 5; i++) {
                    bestScores[i] = 0;
                }
                recordstore.addRecord(saveData, 0, saveData.length);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
        imgLogo = GameCanvas.loadImage("/logo.png");
        state = 100;
        frameDelay = 70;
        new Thread(this).start();
    }

    /**
     * Enters the title screen, state 101. It drops the logo, resets sel and the KEY_STAR counter,
     * and queues the title menu script 0.sd. It then loads the ten title images /0.png to /9.png
     * and, only when they are missing, the shared UI images.
     */
    public final void loadTitle() {
        imgLogo = null;
        System.gc();
        sel = 0;
        counter = 0;
        initScriptLines();
        loadScriptFile("0.sd");
        imgTitle = new Image[10];
        for (int i = 0; i < 10; i++) {
            imgTitle[i] = GameCanvas.loadImage(new StringBuffer().append("/").append(i).append(".png").toString());
        }
        if (imgSoftKeys == null) {
            imgSoftKeys = GameCanvas.loadImage("/ui/ox.png");
        }
        if (imgLoad == null) {
            imgLoad = GameCanvas.loadImage("/ui/load.png");
        }
        if (imgPattern == null) {
            imgPattern = GameCanvas.loadImage("/ui/help.png");
        }
        if (imgPoint == null) {
            imgPoint = GameCanvas.loadImage("/ui/point.png");
        }
        imgChIntro = GameCanvas.loadImage("/intro/ch.png");
        imgMedal = GameCanvas.loadImage("/intro/point.png");
        imgIArrow = GameCanvas.loadImage("/intro/arrow.png");
        state = 101;
    }

    /**
     * Starts the victory credits in state 103. iTimerCount restarts the white fade, vic.sd is
     * queued and creditsY starts at the bottom edge.
     */
    public static void showVictory() {
        iTimerCount = 0;
        imgIntro = GameCanvas.loadImage("/intro/vic.png");
        DOGMIDlet.gameScreen.loadScriptFile("vic.sd");
        creditsY = GameCanvas.screenHeight;
        state = 103;
    }

    /**
     * Frame loop on its own thread. Each pass handles at most one key event, runs one script line,
     * advances iTimerCount and frames, performs the state's per-frame logic, repaints and then
     * sleeps. The loop ends when state becomes -1.
     */
    public void run() {
        while (state != -1) {
            long frameStart = System.currentTimeMillis();
            // A press comes first. A release that arrives in the same frame waits for the next
            // pass, because keyReleasePending stays set.
            if (GameCanvas.keyPressPending) {
                handleKey(keyPressedCode);
                GameCanvas.keyPressPending = false;
            } else if (GameCanvas.keyReleasePending) {
                handleKeyRelease();
            }
            processScript();
            if (state != 18) {
                iTimerCount++;
            }
            frames++;
            switch (state) {
                case 11:
                    if (bRestLvl) {
                        // Out of lives: the best score for this chapter is kept, progress is saved
                        // and the game-over screen, state 102, is shown.
                        if (lives < 0) {
                            if (bestScores[level - 1] < score) {
                                bestScores[level - 1] = score;
                            }
                            saveProgress();
                            frames = 0;
                            clearLevel();
                            releaseImages();
                            imgOver = GameCanvas.loadImage("/ui/over.png");
                            state = 102;
                            break;
                        }
                        if (level == 4) {
                            for (int i = 0; i < 20; i++) {
                                flakeX[i] = randomRange(0, GameCanvas.screenWidth);
                                flakeY[i] = randomRange(0, GameCanvas.screenHeight);
                                flakeSize[i] = randomRange(0, 3);
                                windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                            }
                        }
                        // placeDog walks the dog from where it stands, so the dog is put at 0, 0
                        // first. That way it lands exactly on the checkpoint pixels.
                        spDog.x = 0;
                        spDog.y = 0;
                        placeDog(savedX, savedY, false);
                        spDog.facing = savedDir;
                        spDog.alive = true;
                        spDog.setAction((byte) 0);
                        bRestLvl = false;
                        // super.mapBufferStale makes updateMapScroll rebuild the whole buffer on the next
                        // paint.
                        super.mapBufferStale = true;
                    }
                    if (shakeIndex < shakeOffsets.length - 1) {
                        shakeIndex++;
                    }
                    // the aim follows the dog while the boss is on its last but one hit
                    if (bossActive && bossHp == 2 && aimFollow) {
                        int dogX = spDog.x + spDog.width / 2;
                        int dogY = spDog.y + spDog.height / 2;
                        int aimCenterX = aimX + imgAim.getWidth();
                        int aimCenterY = aimY + imgAim.getHeight() / 6;
                        if (dogX - aimCenterX > 3 || dogX - aimCenterX < -3) {
                            aimX += dogX > aimCenterX ? 4 : -4;
                        }
                        if (dogY - aimCenterY > 3 || dogY - aimCenterY < -3) {
                            aimY += dogY > aimCenterY ? 4 : -4;
                        }
                    }
                    // Every 256 frames, and only when both random enemies are gone, a new wave is
                    // sent in.
                    if ((iTimerCount & 0xff) == 0 && hasRandomEnemy && !spRandom.alive && !spRandom2.alive) {
                        spRandom.alive = true;
                        // dir is 0, 2, 4 or 6. Below 4 the enemy enters 30 px right of GameCanvas.screenWidth,
                        // otherwise 30 px left of 0. Subtracting mapOffsetX turns that into map
                        // coordinates.
                        byte dir = (byte) ((random.nextInt() & 3) << 1);
                        spRandom.setAction(dir);
                        spRandom.x = (dir < 4 ? GameCanvas.screenWidth + 30 : -30) - mapOffsetX;
                        // The vertical start is 30 to 157 px from the top when GameCanvas.screenHeight is above 140,
                        // and 30 to 93 otherwise. It is made map-relative the same way.
                        spRandom.y = (random.nextInt() >>> 1 & (GameCanvas.screenHeight > 140 ? 127 : 63)) + 30 - mapOffsetY;
                        // fallSpeed ranges from -2 to 2, since % keeps the sign of nextInt.
                        spRandom.fallSpeed = random.nextInt() % 3;
                        // dir & 3 is 2 for dir 2 and dir 6, so those two directions bring a second
                        // enemy. It starts 20 px higher, 15 px left of the first for dir 2 and 15
                        // px right for dir 6, with action 0 or 4 taken from dir & 4.
                        if ((dir & 3) > 1) {
                            spRandom2.alive = true;
                            spRandom2.setAction((byte) (dir & 4));
                            spRandom2.x = spRandom.x - (dir < 4 ? 15 : -15);
                            spRandom2.y = spRandom.y - 20;
                            spRandom2.fallSpeed = spRandom.fallSpeed;
                        }
                    }
                    // Level 4 snow moves every frame. Every 64 frames a new wind target is drawn:
                    // 0 when nextInt is even, otherwise nextInt % 10, which lies between -9 and 9.
                    if (level == 4) {
                        updateFlakes();
                        if ((iTimerCount & 0x3f) == 0) {
                            windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                        }
                    }
                    gameTicks++;
                    break;
                case 100:
                    // The logo stays for 31 frames, about two seconds at 70 ms, before the title
                    // loads.
                    if (iTimerCount > 30) {
                        scriptLines = new Vector();
                        loadScriptFile("sound.sd");
                        imgSoftKeys = GameCanvas.loadImage("/ui/ox.png");
                        loadTitle();
                    }
                    repaint();
                    break;
                default:
                    break;
            }
            repaintIfRunning();
            try {
                // When a frame overruns frameDelay the delay is negative. sleep then throws
                // IllegalArgumentException, which is ignored, and the next frame starts at once.
                Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStart));
            } catch (Exception e) {
            }
        }
        DOGMIDlet.exit();
    }

    /**
     * Called when the canvas is hidden. During play it opens the in-game menu, which stops level
     * updates. On the results screen it moves iTimerCount past the cloud and black frames to the
     * tally.
     */
    public void hideNotify() {
        if (state != 96 && state != 100 && state != 109 && state == 11) {
            openMenu();
        }
        if (state == 111 && iTimerCount < 50) {
            iTimerCount = 56;
        }
    }

    public void showNotify() {
    }

    /**
     * Switches to the loading screen and creates the four fixed sprites. It also loads whichever
     * HUD images are missing. handleKey calls it from the intro screen just before the chapter
     * script is queued.
     */
    public final void loadGameImages() {
        readyLoading();
        System.gc();
        spDog = new Sprite(0, 0, 0);
        spBark = new Sprite(9, 3, 1);
        spSplash = new Sprite(11, 3, 2);
        spHit = new Sprite(16, 3, 3);
        if (imgHead == null) {
            imgHead = GameCanvas.loadImage("/ui/head.png");
        }
        if (imgSpace == null) {
            imgSpace = GameCanvas.loadImage("/ui/space.png");
        }
        if (imgRnum == null) {
            imgRnum = GameCanvas.loadImage("/ui/rnum.png");
        }
        if (imgYnum == null) {
            imgYnum = GameCanvas.loadImage("/ui/ynum.png");
        }
        if (imgRect == null) {
            imgRect = GameCanvas.loadImage("/ui/rect.png");
        }
        if (imgArrow == null) {
            imgArrow = GameCanvas.loadImage("/ui/arrow.png");
        }
        if (imgBg == null) {
            imgBg = GameCanvas.loadImage("/ui/bg.png");
            GameCanvas.loadImage("/ui/bg0.png");
        }
        if (imgIcons == null) {
            imgIcons = new Image[5];
            for (int i = 0; i < 5; i++) {
                imgIcons[i] = GameCanvas.loadImage(new StringBuffer().append("/ui/i").append(i + 1).append(".png").toString());
            }
        }
        if (imgMa == null) {
            imgMa = GameCanvas.loadImage("/ui/ma.png");
        }
        if (imgShadow == null) {
            imgShadow = GameCanvas.loadImage("/spr/shadow.png");
        }
    }

    /**
     * Returns the image for path and loads it on the first request. A failed load still takes a
     * slot, so later requests for the same path get the stored null without another attempt.
     */
    public static Image loadCachedImage(String path) {
        int found = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (path.compareTo(imageCacheNames[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            imageCacheNames[imageCacheCount] = path;
            try {
                imageCache[imageCacheCount] = GameCanvas.loadImage(path);
                // The load is retried once when the first attempt returns null.
                if (imageCache[imageCacheCount] == null) {
                    imageCache[imageCacheCount] = GameCanvas.loadImage(path);
                }
            } catch (Exception exception) {
            }
            imageCacheCount++;
            return imageCache[imageCacheCount - 1];
        }
        return imageCache[found];
    }

    /**
     * Works like loadCachedImage but for action data. A failed load returns null without taking a
     * slot, so the next request tries again.
     */
    public static ActionData loadCachedActionData(String path) {
        for (int i = 0; i < actionCacheCount; i++) {
            if (path.compareTo(actionCacheNames[i]) == 0) {
                return actionCache[i];
            }
        }
        byte[] data;
        if ((data = GameCanvas.loadCompressedResource(path)) != null) {
            actionCacheNames[actionCacheCount] = path;
            actionCache[actionCacheCount] = new ActionData(data);
            actionCacheCount++;
            return actionCache[actionCacheCount - 1];
        }
        return null;
    }

    /**
     * Returns a signed byte. Callers mask it with 0xff where a value may exceed 127.
     */
    public final byte readByte() {
        byte value = abMapData[readPos];
        readPos++;
        return value;
    }

    /**
     * Drops everything tied to a level: the level sprites, both caches, the effect and aim images,
     * the map data, the map buffer and the tileset. Slots 0 to 3 and the images shared between
     * levels are kept. The System.gc call lets that memory be reclaimed before the next level
     * loads.
     */
    public final void clearLevel() {
        for (int i = 4; i < iSpriteCount; i++) {
            vSprites[i] = null;
        }
        imageCacheNames = null;
        imageCache = null;
        imageCacheNames = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize];
        imageCacheCount = 0;
        actionCacheNames = null;
        actionCacheNames = new String[20];
        actionCacheCount = 0;
        imgTileFx = null;
        imgAim = null;
        abMapData = null;
        super.mapBuffer = null;
        imgMap = null;
        System.gc();
    }

    /**
     * Builds a level from /map<map> and the tileset image /map<tileset>, holding the script with
     * phase 4 until the end. It resets per-level state, then reads the map in this order: size,
     * tile pairs, transform records, triggers, special tiles and default spawns. Last it prepares
     * the tile source table and, if it is enabled, the map buffer.
     */
    public final boolean loadLevel(String map, String tileset) {
        phase = 4;
        clearLevel();
        iSpriteCount = 4;
        score = 0;
        hasRandomEnemy = false;
        normalLevel = true;
        triggerScripts = null;
        bossActive = false;
        bossDefeated = false;
        shakeIndex = shakeOffsets.length - 1;
        bossHp = 3;
        shaking = false;
        // clearLevel only removes slots 4 and up, so the four fixed sprites are put back in slots
        // 0 to 3 here.
        vSprites[0] = spDog;
        vSprites[1] = spBark;
        vSprites[2] = spSplash;
        vSprites[3] = spHit;
        spDog.resetAction();
        readPos = 0;
        abMapData = GameCanvas.loadCompressedResource(new StringBuffer().append("/map").append(map).toString());
        // Header: width and height in tiles, one unsigned byte each.
        mapWidth = readByte() & 0xff;
        mapHeight = readByte() & 0xff;
        tileW = 16;
        tileH = 16;
        GameCanvas.groundLayer = new byte[mapWidth][mapHeight];
        GameCanvas.upperLayer = new byte[mapWidth][mapHeight];
        GameCanvas.tileTransforms = new byte[mapWidth][mapHeight];
        // Body: two bytes per tile, row by row, ground first and then upper. Only the magnitude
        // goes into the layers; isPassable later reads the sign from abMapData.
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                GameCanvas.groundLayer[x][y] = (byte) Math.abs(abMapData[readPos]);
                readPos++;
                GameCanvas.upperLayer[x][y] = (byte) Math.abs(abMapData[readPos]);
                readPos++;
            }
        }
        // transform flags of the ground layer
        int groundCount = readByte() & 0xff;
        for (int n = 0; n < groundCount; n++) {
            // Each record is a two-byte big-endian tile index followed by a value. Index 300 on a
            // 30-wide map is x 0, y 10.
            int tile = readByte() << 8 | readByte() & 0xff;
            int x = tile % mapWidth;
            int y = tile / mapWidth;
            byte value = readByte();
            // += adds to what the cell already holds. Ground values land in the low three bits and
            // upper values, shifted by 3, above them; paint and the buffer separate them with & 7
            // and >> 3.
            GameCanvas.tileTransforms[x][y] += value;
        }
        // transform flags of the upper layer, kept in the high bits
        int upperCount = readByte() & 0xff;
        for (int n = 0; n < upperCount; n++) {
            int tile = readByte() << 8 | readByte() & 0xff;
            int x = tile % mapWidth;
            int y = tile / mapWidth;
            byte value = readByte();
            GameCanvas.tileTransforms[x][y] += value << 3;
        }
        // The trigger count is read as a signed byte. Each entry is a tile index, a one-byte
        // length and that many bytes of script name.
        byte triggerCount = readByte();
        triggerScripts = new String[triggerCount];
        triggerTiles = new int[triggerCount];
        int index = 0;
        for (int n = 0; n < triggerCount; n++) {
            int tile = readByte() << 8 | readByte() & 0xff;
            byte length = readByte();
            triggerTiles[index] = tile;
            // The name bytes become a String through the platform's default encoding.
            String str = new String(abMapData, readPos, length);
            readPos += length;
            triggerScripts[index] = str;
            index++;
        }
        byte specialCount;
        // Special tiles are listed by position but stored as the ground tile number found at that
        // position.
        specialTiles = new int[specialCount = readByte()];
        for (int n = 0; n < specialCount; n++) {
            int tile = readByte() << 8 | readByte() & 0xff;
            specialTiles[n] = GameCanvas.groundLayer[tile % mapWidth][tile / mapWidth];
        }
        // Default spawns: sprite id 6, type 2, at each listed tile.
        byte spawnCount = readByte();
        for (int n = 0; n < spawnCount; n++) {
            int tile = readByte() << 8 | readByte() & 0xff;
            spawnSprite(6, 2, tile % mapWidth, tile / mapWidth);
        }
        try {
            imgMap = Image.createImage(new StringBuffer().append("/map").append(tileset).toString());
        } catch (Exception exception) {
        }
        // Tiles are 16 px, so a 128 px wide tileset gives w = 8. tileSrcX and tileSrcY then hold each tile's
        // source corner; tile index 10, for example, is at (32, 16).
        int w = imgMap.getWidth() >> 4;
        int h = imgMap.getHeight() >> 4;
        GameCanvas.tilesetCols = w;
        int total = w * h;
        super.tileSrcX = new int[total];
        super.tileSrcY = new int[total];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                super.tileSrcX[y * w + x] = x << 4;
                super.tileSrcY[y * w + x] = y << 4;
            }
        }
        // This is one column and one row more than fit on screen. With GameCanvas.screenWidth and GameCanvas.screenHeight at 208 that is
        // 14 each. The buffer below adds one more again: 15 tiles, 240 px square when skipRows is
        // 0.
        super.viewCols = (GameCanvas.screenWidth >> 4) + 1;
        super.viewRows = (GameCanvas.screenHeight >> 4) + 1;
        // The buffer is one tile wider and taller than the view so the partial tile at each edge
        // fits. mapBufferStale makes the first paint fill the whole buffer.
        if (GameCanvas.useMapBuffer) {
            super.mapBuffer = Image.createImage(super.viewCols + 1 << 4, super.viewRows - skipRows + 1 << 4);
            super.mapBufferGraphics = super.mapBuffer.getGraphics();
            super.mapBufferGraphics.setColor(0);
            super.mapBufferStale = true;
            GameCanvas.tilesetCols = imgMap.getWidth() >> 4;
        }
        // phase 3 lets processScript continue with the line after the 'D' command.
        phase = 3;
        return true;
    }

    /**
     * Returns the index of a trigger on tile that has not fired yet, or -1 if there is none.
     */
    public final int findTrigger(int tile) {
        for (int i = 0; i < triggerTiles.length; i++) {
            if (tile == triggerTiles[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Accepts 5, 6 and KEY_NUM5, ignoring the sign.
     */
    public static boolean isConfirmKey(int key) {
        int code;
        if ((code = Math.abs(key)) != 6 && code != KEY_NUM5 && code != 5) {
            return false;
        }
        return true;
    }

    /**
     * Records the press for run to handle on its own thread; the code is stored as a positive
     * number.
     */
    public void keyPressed(int code) {
        // While GameCanvas.loadingLock is set (see readyLoading), presses in state 11 are dropped.
        if (GameCanvas.loadingLock && state == 11) {
            return;
        }
        keyPressedCode = Math.abs(code);
        GameCanvas.keyPressPending = true;
    }

    /**
     * Applies one key press according to state, then repaints unless the game is ending. In play
     * it only sets the held flags that handleMove reads, or starts a bark.
     */
    public final void handleKey(int key) {
        switch (state) {
            case 11:
                switch (key) {
                    // Each case pairs a small code with a keypad code.
                    case 1:
                    case KEY_NUM2:
                        GameCanvas.upHeld = true;
                        break;
                    case 2:
                    case KEY_NUM8:
                        GameCanvas.downHeld = true;
                        break;
                    case 3:
                    case KEY_NUM4:
                        GameCanvas.leftHeld = true;
                        break;
                    case 4:
                    case KEY_NUM6:
                        GameCanvas.rightHeld = true;
                        break;
                    case 5:
                    case KEY_NUM5:
                        // Only an idle dog, with action 0, starts charging. The release then
                        // decides between a bark and a jump.
                        if (spDog.action == 0) {
                            spDog.setAction((byte) 3);
                            barkPressTime = System.currentTimeMillis();
                        }
                        break;
                    case 6:
                        openMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (!isConfirmKey(key) && key != 7) {
                    break;
                }
                // Two lines are shown at a time. With 5 lines, dialogLine goes 0, 2, 4, and the
                // press at 4 closes the dialog, resumes the script with phase 3 and returns to
                // state 11.
                if (dialogLine < dialogLines.length - 2) {
                    dialogLine += 2;
                    break;
                }
                dialogLines = null;
                phase = 3;
                state = 11;
                repaintIfRunning();
                break;
            case 18:
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        // Up and down step over index 1: up from 2 lands on 0 and down from 0
                        // lands on 2. At the ends the selection wraps around.
                        if (sel == 2) {
                            sel--;
                        }
                        sel--;
                        if (sel < 0) {
                            sel = menuItems.length - 1;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        if (sel == 0) {
                            sel++;
                        }
                        sel++;
                        if (sel > menuItems.length - 1) {
                            sel = 0;
                        }
                        break;
                    case 7:
                        state = 11;
                        break;
                    default:
                        break;
                }
                if (isConfirmKey(key)) {
                    switch (sel) {
                        // Confirm acts on sel. 0 resumes play, 1 opens the state-104 settings, 2
                        // and 3 open the paged text of help.sd and about.sd, and 4 opens the exit
                        // prompt from exit.sd. Each of these records 18 as returnState.
                        case 0:
                            state = 11;
                            break;
                        case 1:
                            settingRow = 0;
                            loadScriptFile("set.sd");
                            savedSound = soundOn;
                            savedVibrate = vibrateOn;
                            state = 104;
                            // optionSlide starts at the resting place for the current sound
                            // setting, so the settings picture does not slide when the screen
                            // opens.
                            optionSlide = soundOn ? (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2
                                    : (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2 - GameCanvas.screenWidth / 2 - imgOption.getWidth() / 2;
                            returnState = 18;
                            break;
                        case 2:
                            loadScriptFile("help.sd");
                            state = 105;
                            returnState = 18;
                            infoScroll = 0;
                            break;
                        case 3:
                            loadScriptFile("about.sd");
                            state = 106;
                            returnState = 18;
                            infoScroll = 0;
                            break;
                        case 4:
                            loadScriptFile("exit.sd");
                            state = 107;
                            returnState = 18;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 50:
                if (key == 6) {
                    state = returnState;
                }
                break;
            case 96:
                // Key 7 starts the title with sound off and key 6 with sound on.
                if (key == 7) {
                    soundOn = false;
                    loadTitle();
                }
                if (key == 6) {
                    soundOn = true;
                    loadTitle();
                }
                break;
            case 101:
                // the menu accepts keys once it has slid into place
                if (titleMenuY > GameCanvas.screenHeight - 50) {
                    break;
                }
                // Moves on the title menu. With hasMoreGames set, up goes from 3 to 1 and down
                // from 1 to 3, skipping index 2. Without it, down from 0 lands on 3 and up from 3
                // lands on 0, skipping 1 and 2. Resetting frames and setting menuMoved makes paint
                // show the change image for a couple of frames.
                switch (key) {
                    case 1:
                    case 3:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        menuMoved = true;
                        frames = 0;
                        if (sel == 3) {
                            sel--;
                        }
                        sel--;
                        if (!hasMoreGames && sel == 1) {
                            sel--;
                        }
                        if (sel < 0) {
                            sel = menuItems.length - 1;
                        }
                        break;
                    case 2:
                    case 4:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        menuMoved = true;
                        frames = 0;
                        if (!hasMoreGames && sel == 0) {
                            sel++;
                        }
                        if (sel == 1) {
                            sel++;
                        }
                        sel++;
                        if (sel > menuItems.length - 1) {
                            sel = 0;
                        }
                        break;
                    // Five presses of KEY_STAR on the title unlock all five levels. counter
                    // is reset by loadTitle.
                    case KEY_STAR:
                        counter++;
                        if (counter >= 5) {
                            unlockedLevels = 5;
                        }
                        break;
                    default:
                        break;
                }
                if (isConfirmKey(key)) {
                    switch (sel) {
                        // sel 0 opens the chapter list, state 110, with two lives; the title
                        // images are released first.
                        case 0:
                            imgTitle = null;
                            System.gc();
                            state = 110;
                            lives = 2;
                            break;
                        case 1:
                            // The external link is opened and the loop is ended with state -1.
                            DOGMIDlet.instance.gotoURL(DOGMIDlet.instance.moreGamesUrl);
                            state = -1;
                            break;
                        case 2:
                            settingRow = 0;
                            loadScriptFile("set.sd");
                            savedSound = soundOn;
                            savedVibrate = vibrateOn;
                            state = 104;
                            optionSlide = soundOn ? (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2
                                    : (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2 - GameCanvas.screenWidth / 2 - imgOption.getWidth() / 2;
                            returnState = 101;
                            break;
                        case 3:
                            loadScriptFile("help.sd");
                            state = 105;
                            returnState = 101;
                            infoScroll = 0;
                            break;
                        case 4:
                            loadScriptFile("about.sd");
                            state = 106;
                            returnState = 101;
                            infoScroll = 0;
                            break;
                        case 5:
                            loadScriptFile("exit.sd");
                            state = 107;
                            returnState = 101;
                            // Returns at once, so the repaint at the end of handleKey is skipped.
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 102:
                if (isConfirmKey(key)) {
                    returnToTitle();
                }
                break;
            case 103:
                if (isConfirmKey(key)) {
                    imgIntro = null;
                    infoText = null;
                    // Victory counts as chapter 5, so the final score goes into bestScores[4].
                    if (bestScores[4] < score) {
                        bestScores[4] = score;
                    }
                    saveProgress();
                    returnToTitle();
                }
                break;
            case 104:
                // Up picks row 0, and down picks row 1 only when vibration is available. Left or
                // right flips the setting on the chosen row. Key 6 keeps the changes and key 7
                // restores savedSound and savedVibrate. Both keys reload the menu script of the
                // screen being returned to.
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        settingRow = 0;
                        break;
                    case 2:
                    case KEY_NUM8:
                        if (vibrateAvailable) {
                            settingRow = 1;
                        }
                        break;
                    case 3:
                    case 4:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        if (settingRow == 0) {
                            soundOn = !soundOn;
                            break;
                        }
                        if (settingRow == 1) {
                            vibrateOn = !vibrateOn;
                        }
                        break;
                    case 6:
                        if (returnState == 101) {
                            loadScriptFile("0.sd");
                        } else {
                            loadScriptFile("00.sd");
                        }
                        state = returnState;
                        break;
                    case 7:
                        if (returnState == 101) {
                            loadScriptFile("0.sd");
                        } else {
                            loadScriptFile("00.sd");
                        }
                        soundOn = savedSound;
                        vibrateOn = savedVibrate;
                        state = returnState;
                        break;
                    default:
                        break;
                }
                break;
            case 105:
            case 106: {
                // Lines per page: (208 - 80) / 20 - 1 = 5 when GameCanvas.screenHeight is 208.
                int page = (GameCanvas.screenHeight - 80) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        // The text pages forward and back by whole pages. With 12 lines and a page
                        // of 5, down goes 0, 5, 10 and then stays at 10, since 15 would pass the
                        // end. Up stops at 0.
                        infoScroll -= page;
                        if (infoScroll < 0) {
                            infoScroll = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        infoScroll += page;
                        if (infoScroll >= infoText.length) {
                            infoScroll -= page;
                        }
                        break;
                    case 7:
                        infoText = null;
                        state = returnState;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 107:
                if (returnState == 101) {
                    if (key == 7) {
                        loadTitle();
                    }
                    if (key == 6) {
                        state = -1;
                        DOGMIDlet.exit();
                    }
                    break;
                }
                if (key == 7) {
                    openMenu();
                }
                if (key == 6) {
                    returnToTitle();
                }
                break;
            case 109: {
                // Paging works as on the help screen, but the text area starts below imgIntro.
                int page = (GameCanvas.screenHeight - imgIntro.getHeight() - 10) / 20 - 1;
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        introScroll -= page;
                        if (introScroll < 0) {
                            introScroll = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        introScroll += page;
                        if (introScroll >= introText.length) {
                            introScroll -= page;
                        }
                        break;
                    default:
                        break;
                }
                // Confirm leaves the intro. The intro art is dropped, the game sprites and HUD
                // load behind the loading screen, and the chapter script named sel + 1 is queued,
                // such as 2.sd for the second entry.
                if (isConfirmKey(key)) {
                    imgIntro = null;
                    introText = null;
                    loadGameImages();
                    loadScriptFile(new StringBuffer().append("").append(sel + 1).append(".sd").toString());
                }
                break;
            }
            case 110:
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                        // The selection stays within the unlocked chapters, 0 to unlockedLevels -
                        // 1, and does not wrap.
                        if (sel > 0) {
                            sel--;
                            frames = 0;
                        }
                        break;
                    case 2:
                    case KEY_NUM8:
                        if (sel < unlockedLevels - 1) {
                            sel++;
                            frames = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Picking a chapter frees the chapter screen art and opens that chapter's intro,
                // state 109, with /intro/N.png and iN.sd, where N is sel + 1.
                if (isConfirmKey(key)) {
                    imgChIntro = null;
                    imgMedal = null;
                    imgIArrow = null;
                    System.gc();
                    state = 109;
                    introScroll = 0;
                    imgIntro = GameCanvas.loadImage(new StringBuffer().append("/intro/").append(sel + 1).append(".png").toString());
                    loadScriptFile(new StringBuffer().append("i").append(sel + 1).append(".sd").toString());
                    break;
                }
                if (key == 7) {
                    loadTitle();
                    System.gc();
                }
                break;
            case 111:
                if (isConfirmKey(key)) {
                    // the first press skips the counting animation
                    if (counter == score) {
                        // This is the second press, after the tally has finished, so progress is
                        // committed. The next chapter is unlocked, the best score is kept and
                        // saved, and the chapter list opens with sel = level. Because sel counts
                        // from 0, that selects the next chapter: after chapter 2, sel 2 points at
                        // chapter 3.
                        loadTotal = 0;
                        state = 13;
                        // State 13 plus a repaint puts the loading screen up while images are
                        // freed and reloaded. With loadTotal at 0 no progress bar is drawn.
                        repaint();
                        imgMc = null;
                        imgMc2 = null;
                        imgMcNum = null;
                        System.gc();
                        if (unlockedLevels < level + 1) {
                            unlockedLevels = level + 1;
                        }
                        if (bestScores[level - 1] < score) {
                            bestScores[level - 1] = score;
                        }
                        saveProgress();
                        imgChIntro = GameCanvas.loadImage("/intro/ch.png");
                        imgMedal = GameCanvas.loadImage("/intro/point.png");
                        imgIArrow = GameCanvas.loadImage("/intro/arrow.png");
                        state = 110;
                        sel = level;
                    } else {
                        counter = score;
                    }
                }
                break;
            default:
                break;
        }
        if (state != -1) {
            repaint();
        }
    }

    /**
     * Records the release for run. Releases are dropped entirely while loadingLock is set.
     */
    public void keyReleased(int code) {
        if (GameCanvas.loadingLock) {
            return;
        }
        keyReleasedCode = Math.abs(code);
        GameCanvas.keyReleasePending = true;
    }

    /**
     * Ends a press. It finishes the action the press began and then clears all four held direction
     * flags, so releasing one of two held keys stops both.
     */
    public final void handleKeyRelease() {
        if (spDog != null) {
            if (spDog.action == 1) {
                // Returns without clearing GameCanvas.keyReleasePending, so the release is retried every frame until
                // spDog.tick is above 0.
                if (spDog.tick <= 0L) {
                    return;
                }
                spDog.setAction((byte) 0);
                GameCanvas.keyReleasePending = false;
            }
            if (spDog.action == 3) {
                // a long press releases a bark, a short one a jump
                if (System.currentTimeMillis() - barkPressTime > 500L) {
                    spDog.setAction((byte) 4);
                    spBark.alive = true;
                    spBark.facing = spDog.facing;
                    spBark.x = spDog.x;
                    spBark.y = spDog.y;
                    spBark.setAction((byte) 0);
                } else {
                    spDog.setAction((byte) 2);
                    // iTimerCount is restarted at 1 as the jump begins.
                    iTimerCount = 1;
                }
            }
        }
        GameCanvas.keyReleasePending = false;
        GameCanvas.rightHeld = false;
        GameCanvas.leftHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.upHeld = false;
    }

    /**
     * Rewrites record 1 with unlockedLevels and the five best scores, each cast to a byte. Any
     * failure is ignored, which leaves the previous record in place.
     */
    public final void saveProgress() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("DOG", true);
            saveData[0] = (byte) unlockedLevels;
            for (int i = 0; i < 5; i++) {
                saveData[i + 1] = (byte) bestScores[i];
            }
            recordstore.setRecord(1, saveData, 0, saveData.length);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final void repaintIfRunning() {
        if (state == -1) {
            return;
        }
        repaint();
    }

    /**
     * Turns the dog and tries to move steps times in direction. Returns false when any of the
     * steps was blocked.
     */
    public final boolean walk(int direction, int steps) {
        spDog.turnAround(direction);
        // The trigger test uses the tile under the dog's center before it moves. A trigger runs
        // only after the current script has finished, with phase 5, and only when the tile differs
        // from lastTile.
        int tile = tileIndex(spDog.x + (spDog.width >> 1), spDog.y + (spDog.height >> 1));
        int trigger;
        if ((trigger = findTrigger(tile)) != -1 && lastTile != tile && phase == 5) {
            loadScriptFile(new StringBuffer().append("").append(triggerScripts[trigger]).append(".sd").toString());
            // Other tiles that name the same script are disabled too, so an area made of several
            // tiles fires its script once.
            for (int i = 0; i < triggerTiles.length; i++) {
                if (triggerScripts[i] != null && i != trigger && triggerScripts[i].equals(triggerScripts[trigger])) {
                    triggerScripts[i] = null;
                }
            }
            triggerScripts[trigger] = null;
            phase = 3;
        }
        boolean ok = true;
        for (int i = 0; i < steps; i++) {
            // lastTile gets the starting tile, not the tile reached, because tile is not
            // recomputed inside the loop.
            lastTile = tile;
            if (tryAdvance(spDog)) {
                // stepDog either scrolls the map or moves the dog. tryAdvance may already have
                // nudged the dog around a corner and still reported a block.
                stepDog(direction);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Moves only when exactly one direction flag is held; any other combination clears all four
     * and sets the dog idle. walk and stepDog number directions 1 up, 2 right, 3 down, 4 left.
     * facing, pendingDir and moveSprite use 1 down, 2 left, 3 up, 4 right. That is why a left
     * press walks in direction 4 and faces 2.
     */
    public final void handleMove(int amount) {
        if (GameCanvas.leftHeld && !GameCanvas.rightHeld && !GameCanvas.upHeld && !GameCanvas.downHeld) {
            walk(4, amount);
            spDog.facing = 2;
            return;
        }
        if (GameCanvas.rightHeld && !GameCanvas.leftHeld && !GameCanvas.upHeld && !GameCanvas.downHeld) {
            walk(2, amount);
            spDog.facing = 4;
            return;
        }
        if (GameCanvas.upHeld && !GameCanvas.leftHeld && !GameCanvas.rightHeld && !GameCanvas.downHeld) {
            walk(1, amount);
            spDog.facing = 3;
            return;
        }
        if (GameCanvas.downHeld && !GameCanvas.leftHeld && !GameCanvas.rightHeld && !GameCanvas.upHeld) {
            walk(3, amount);
            spDog.facing = 1;
            return;
        }
        GameCanvas.rightHeld = false;
        GameCanvas.leftHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.upHeld = false;
        spDog.setAction((byte) 0);
    }

    // When one corner is blocked the dog is nudged sideways around it.
    private boolean tryAdvance(Sprite sprite) {
        int x = sprite.x;
        int y = sprite.y;
        // Each case tests the two leading corners at the next position. If both are blocked,
        // nothing moves. If only one is blocked, the dog takes one stepDog toward the free side,
        // and false is still returned so the forward step is skipped. The cases use the facing
        // numbering and the stepDog calls use the walk numbering.
        switch (sprite.pendingDir) {
            case 1: {
                int nextY = y + sprite.step;
                if (!isPassable(tileIndex(x + sprite.width, nextY + sprite.height))) {
                    if (isPassable(tileIndex(x, nextY + sprite.height))) {
                        stepDog(4);
                    }
                    return false;
                }
                if (!isPassable(tileIndex(x, nextY + sprite.height))) {
                    stepDog(2);
                    return false;
                }
                break;
            }
            case 2: {
                int nextX = x - sprite.step;
                if (!isPassable(tileIndex(nextX, y))) {
                    if (isPassable(tileIndex(nextX, y + sprite.height))) {
                        stepDog(3);
                    }
                    return false;
                }
                if (!isPassable(tileIndex(nextX, y + sprite.height))) {
                    stepDog(1);
                    return false;
                }
                break;
            }
            case 3: {
                int nextY = y - sprite.step;
                if (!isPassable(tileIndex(x, nextY))) {
                    if (isPassable(tileIndex(x + sprite.width, nextY))) {
                        stepDog(2);
                    }
                    return false;
                }
                if (!isPassable(tileIndex(x + sprite.width, nextY))) {
                    stepDog(4);
                    return false;
                }
                break;
            }
            case 4: {
                int nextX = x + sprite.step;
                if (!isPassable(tileIndex(nextX + sprite.width, y))) {
                    if (isPassable(tileIndex(nextX + sprite.width, y + sprite.height))) {
                        stepDog(3);
                    }
                    return false;
                }
                if (!isPassable(tileIndex(nextX + sprite.width, y + sprite.height))) {
                    stepDog(1);
                    return false;
                }
                break;
            }
            default:
                break;
        }
        // With the tiles clear, the blocking sprites decide.
        return isFree(sprite);
    }

    /**
     * Checks the position one step ahead in pendingDir against blocking sprites; the tile map is
     * not consulted here.
     */
    private static boolean isFree(Sprite sprite) {
        int checkX = sprite.x;
        int checkY = sprite.y;
        switch (sprite.pendingDir) {
            case 1:
                checkY += sprite.step;
                break;
            case 2:
                checkX -= sprite.step;
                break;
            case 3:
                checkY -= sprite.step;
                break;
            case 4:
                checkX += sprite.step;
                break;
            default:
                break;
        }
        // Slots 0 to 3 hold the dog, bark, splash and hit sprites and are skipped. Sprites with type 1
        // or spriteId 10 block by their whole bounds. A type 12 sprite blocks only while its action is 0, and
        // only by its current frame's box.
        for (int i = 4; i < iSpriteCount; i++) {
            Sprite other;
            if ((other = vSprites[i]).alive && sprite.alive && (other.type == 1 || other.type == 12 || other.spriteId == 10)) {
                if ((other.type == 1 || other.spriteId == 10) && other.contains(checkX, checkY, sprite.width, sprite.height)) {
                    return false;
                }
                if (other.type == 12 && other.action == 0) {
                    AnimFrame frame = other.frames[other.frameId];
                    if (other.overlaps(checkX, checkY, sprite.width, sprite.height, frame.attackBox.x, frame.attackBox.y, frame.attackBox.width, frame.attackBox.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws the screen for the current state. In state 11 it then calls update and interact on the
     * sprites. An exception in a frame is swallowed, so that frame is drawn only partly and the
     * next paint starts over.
     */
    public void paint(Graphics g) {
        try {
            g.setFont(GameCanvas.font);
            switch (state) {
                case 11:
                case 14:
                case 18: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // In state 11 with shaking set, the view jitters 0 to 4 px left and up at
                    // random, and the bounce from shakeOffsets is added on top.
                    shakeY = (shaking && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0) + shakeOffsets[shakeIndex];
                    shakeX = shaking && state == 11 ? -(random.nextInt() >>> 1) % 5 : 0;
                    if (GameCanvas.useMapBuffer) {
                        updateMapScroll();
                        drawMapBuffer(g);
                    } else {
                        // Without the buffer, the visible tiles are drawn straight from the
                        // tileset every frame, with viewX and viewY as the top-left visible tile.
                        GameCanvas.viewX = -mapOffsetX >> 4;
                        GameCanvas.viewY = -mapOffsetY >> 4;
                        for (int row = GameCanvas.viewY; row < GameCanvas.viewY + super.viewRows; row++) {
                            for (int col = GameCanvas.viewX; col < GameCanvas.viewX + super.viewCols; col++) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    GameCanvas.tileNumber = GameCanvas.groundLayer[col][row];
                                    if (GameCanvas.tileNumber != 0) {
                                        GameCanvas.drawRegion(g, imgMap, (GameCanvas.tileNumber - 1) % GameCanvas.tilesetCols << 4, (GameCanvas.tileNumber - 1) / GameCanvas.tilesetCols << 4,
                                                tileW, tileH, GameCanvas.tileTransforms[col][row], (col << 4) + mapOffsetX + shakeX,
                                                (row << 4) + mapOffsetY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    }
                    // The upper layer sits over the ground and under the sprites on most levels.
                    // On level 2 only alternate columns are drawn, switching with iTimerCount, so
                    // the layer flickers. Level 5 draws it after the sprites instead, and here
                    // shows the special-tile effect.
                    if (level != 5) {
                        for (int row = GameCanvas.viewY; row < GameCanvas.viewY + super.viewRows; row++) {
                            for (int col = GameCanvas.viewX; col < GameCanvas.viewX + super.viewCols; col++) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0
                                        && (level != 2 || (iTimerCount + col & 1) == 0)) {
                                    GameCanvas.tileNumber = GameCanvas.upperLayer[col][row];
                                    if (GameCanvas.tileNumber != 0) {
                                        GameCanvas.drawRegion(g, imgMap, (GameCanvas.tileNumber - 1) % GameCanvas.tilesetCols << 4, (GameCanvas.tileNumber - 1) / GameCanvas.tilesetCols << 4,
                                                tileW, tileH, GameCanvas.tileTransforms[col][row] >> 3, (col << 4) + mapOffsetX + shakeX,
                                                (row << 4) + mapOffsetY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    } else if ((iTimerCount & 0xf) < 12) {
                        for (int row = GameCanvas.viewY; row < GameCanvas.viewY + super.viewRows; row++) {
                            for (int col = GameCanvas.viewX; col < GameCanvas.viewX + super.viewCols; col++) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    // For 12 of every 16 frames the effect frame is (iTimerCount &
                                    // 15) >> 2, from 0 to 2. It comes from a 16 px strip chosen by
                                    // tile number: x 0 for numbers above 30, x 16 otherwise.
                                    for (int k = 0; k < specialTiles.length; k++) {
                                        if (specialTiles[k] == GameCanvas.groundLayer[col][row]) {
                                            GameCanvas.drawRegion(g, imgTileFx, specialTiles[k] > 30 ? 0 : 16,
                                                    (iTimerCount & 0xf) >> 2 << 4, tileW, tileH, 0,
                                                    (col << 4) + mapOffsetX + shakeX, (row << 4) + mapOffsetY + shakeY, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Types 4 and 9 are drawn first, under everything else. Type 8 gets only its
                    // overlay here.
                    for (int i = 4; i < iSpriteCount; i++) {
                        if (isOnScreen(vSprites[i])) {
                            if (vSprites[i].type != 4 && vSprites[i].type != 9) {
                                if (vSprites[i].type == 8) {
                                    vSprites[i].drawOverlay(g, mapOffsetX + shakeX, mapOffsetY + shakeY);
                                }
                            } else {
                                vSprites[i].draw(g, mapOffsetX + shakeX, mapOffsetY + shakeY);
                            }
                        }
                    }
                    // The aim is drawn in two halves, the second with transform 2 and shifted by
                    // the image width. It uses one of three frames, cycling with iTimerCount.
                    if (bossActive && bossHp == 2) {
                        GameCanvas.drawRegion(g, imgAim, 0, iTimerCount % 3 * imgAim.getHeight() / 3, imgAim.getWidth(),
                                imgAim.getHeight() / 3, 0, aimX + mapOffsetX, aimY + mapOffsetY, 20);
                        GameCanvas.drawRegion(g, imgAim, 0, iTimerCount % 3 * imgAim.getHeight() / 3, imgAim.getWidth(),
                                imgAim.getHeight() / 3, 2, aimX + mapOffsetX + imgAim.getWidth() - 1, aimY + mapOffsetY, 20);
                    }
                    // draw sprites ordered by their vertical center
                    int count = iSpriteCount;
                    int[] arraySorted = new int[count];
                    int[] arraySortedIndex = new int[count];
                    boolean bFirstTime = true;
                    arraySorted[0] = vSprites[0].y + vSprites[0].height / 2;
                    arraySortedIndex[0] = 0;
                    // Selection sort on each sprite's vertical center (y + height / 2), so lower
                    // sprites are drawn later and cover higher ones. The keys are filled in during
                    // the first outer pass, while bFirstTime is set.
                    for (int i = 0; i <= count - 1; i++) {
                        if (i < count - 1) {
                            int minValue = arraySorted[i];
                            int minIndex = arraySortedIndex[i];
                            int minPos = i;
                            for (int ii = i + 1; ii < count; ii++) {
                                if (bFirstTime) {
                                    Sprite candidate = vSprites[ii];
                                    arraySorted[ii] = candidate.y + candidate.height / 2;
                                    arraySortedIndex[ii] = ii;
                                }
                                if (arraySorted[ii] < minValue) {
                                    minValue = arraySorted[ii];
                                    minIndex = arraySortedIndex[ii];
                                    minPos = ii;
                                }
                            }
                            bFirstTime = false;
                            arraySorted[minPos] = arraySorted[i];
                            arraySorted[i] = minValue;
                            arraySortedIndex[minPos] = arraySortedIndex[i];
                            arraySortedIndex[i] = minIndex;
                        }
                        Sprite sprite;
                        // type 4 and 9 were drawn before this pass. type 2 with action not 0 and type 5 are
                        // drawn after it.
                        if ((sprite = vSprites[arraySortedIndex[i]]) != null && sprite.alive && isOnScreen(sprite)
                                && sprite.alive && (sprite.type != 2 || sprite.action == 0) && sprite.type != 4
                                && sprite.type != 5 && sprite.type != 7 && sprite.type != 9) {
                            sprite.draw(g, mapOffsetX + shakeX, mapOffsetY + shakeY);
                        }
                    }
                    // Type 2 sprites whose action is not 0, and living type 5 sprites, are drawn
                    // over the sorted ones. Type 5 is drawn even when it is off screen.
                    for (int i = 4; i < iSpriteCount; i++) {
                        if (vSprites[i].type == 2 && isOnScreen(vSprites[i]) && vSprites[i].action != 0 && vSprites[i].alive
                                || vSprites[i].type == 5 && vSprites[i].alive) {
                            vSprites[i].draw(g, mapOffsetX + shakeX, mapOffsetY + shakeY);
                        }
                    }
                    if (level == 5) {
                        for (int row = GameCanvas.viewY; row < GameCanvas.viewY + super.viewRows; row++) {
                            for (int col = GameCanvas.viewX; col < GameCanvas.viewX + super.viewCols; col++) {
                                if (row < mapHeight && col < mapWidth && row >= 0 && col >= 0) {
                                    GameCanvas.tileNumber = GameCanvas.upperLayer[col][row];
                                    if (GameCanvas.tileNumber != 0) {
                                        GameCanvas.drawRegion(g, imgMap, (GameCanvas.tileNumber - 1) % GameCanvas.tilesetCols << 4, (GameCanvas.tileNumber - 1) / GameCanvas.tilesetCols << 4,
                                                tileW, tileH, GameCanvas.tileTransforms[col][row] >> 3, (col << 4) + mapOffsetX + shakeX,
                                                (row << 4) + mapOffsetY + shakeY, 20);
                                    }
                                }
                            }
                        }
                    }
                    if (level == 2) {
                        // Rain covers the screen with tiles one third of imgRain wide, and the
                        // frame steps with iTimerCount % 3.
                        for (int x = 0; x < GameCanvas.screenWidth / (imgRain.getWidth() / 3) + 1; x++) {
                            for (int y = 0; y < GameCanvas.screenHeight / (imgRain.getHeight() / 3) + 1; y++) {
                                GameCanvas.drawRegion(g, imgRain, iTimerCount % 3 * imgRain.getWidth() / 3, 0, imgRain.getWidth() / 3,
                                        imgRain.getHeight(), 0, x * imgRain.getWidth() / 3, y * imgRain.getHeight(), 20);
                            }
                        }
                        // lightning flash
                        if ((frames & 0x7f) == 0 || (frames & 0x7f) == 2) {
                            // Two white frames in every 128, at positions 0 and 2 of the cycle.
                            g.setColor(16777215);
                            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                    } else if (level == 4) {
                        drawFlakes(g);
                    }
                    // HUD: lives on the left from the ten-digit strip imgYnum, score on the right
                    // from imgRnum, each digit one tenth of its strip. A score of 47 draws 4 and
                    // 7; a score of 105 draws 1, 0 and 5.
                    g.drawImage(imgSpace, 10, 3, 20);
                    g.drawImage(imgSpace, GameCanvas.screenWidth - imgSpace.getWidth() - 10, 3, 20);
                    GameCanvas.drawRegion(g, imgHead, 0, 0, imgHead.getWidth() >> 1, imgHead.getHeight(), 0, 0, 0, 20);
                    GameCanvas.drawRegion(g, imgHead, imgHead.getWidth() >> 1, 0, imgHead.getWidth() >> 1, imgHead.getHeight(), 0,
                            GameCanvas.screenWidth - imgHead.getWidth() / 2, 0, 20);
                    if (lives >= 10) {
                        GameCanvas.drawRegion(g, imgYnum, lives / 10 * imgYnum.getWidth() / 10, 0, imgYnum.getWidth() / 10,
                                imgYnum.getHeight(), 0, imgHead.getWidth() / 2 + 5, 5, 20);
                        GameCanvas.drawRegion(g, imgYnum, lives % 10 * imgYnum.getWidth() / 10, 0, imgYnum.getWidth() / 10,
                                imgYnum.getHeight(), 0, imgHead.getWidth() / 2 + imgYnum.getWidth() / 10 + 5, 5, 20);
                    } else {
                        GameCanvas.drawRegion(g, imgYnum, lives % 10 * imgYnum.getWidth() / 10, 0, imgYnum.getWidth() / 10,
                                imgYnum.getHeight(), 0, imgHead.getWidth() / 2 + 5, 5, 20);
                    }
                    if (score >= 100) {
                        GameCanvas.drawRegion(g, imgRnum, score / 100 * imgRnum.getWidth() / 10, 0, imgRnum.getWidth() / 10,
                                imgRnum.getHeight(), 0, GameCanvas.screenWidth - imgHead.getWidth() / 2 - imgRnum.getWidth() / 10 * 3,
                                5, 20);
                    }
                    if (score >= 10) {
                        GameCanvas.drawRegion(g, imgRnum, score / 10 % 10 * imgRnum.getWidth() / 10, 0, imgRnum.getWidth() / 10,
                                imgRnum.getHeight(), 0, GameCanvas.screenWidth - imgHead.getWidth() / 2 - imgRnum.getWidth() / 5, 5,
                                20);
                    }
                    GameCanvas.drawRegion(g, imgRnum, score % 10 * imgRnum.getWidth() / 10, 0, imgRnum.getWidth() / 10,
                            imgRnum.getHeight(), 0, GameCanvas.screenWidth - imgHead.getWidth() / 2 - imgRnum.getWidth() / 10, 5, 20);
                    if (level == 5 && bossActive) {
                        g.drawImage(imgBossHead, 5, GameCanvas.screenHeight - imgBossHead.getHeight() - 10, 20);
                        // One HP mark for each remaining boss hit, 15 px apart.
                        for (int i = 0; i < bossHp; i++) {
                            g.drawImage(imgBossHp, 35 + i * 15, GameCanvas.screenHeight - imgBossHead.getHeight() - 10 + 22, 20);
                        }
                    }
                    // Dialog box: two lines of text, a speaker portrait on the side that talkLeft
                    // selects while a boss is active, and an animated arrow drawn as a pair.
                    if (state == 14) {
                        drawRoundBox(g, 0, GameCanvas.screenHeight - 54, GameCanvas.screenWidth, 50);
                        g.setColor(3158256);
                        if (dialogLine < dialogLines.length) {
                            g.drawString(dialogLines[dialogLine], 3, GameCanvas.screenHeight - 49, 20);
                        }
                        if (dialogLine + 1 < dialogLines.length) {
                            g.drawString(dialogLines[dialogLine + 1], 3, GameCanvas.screenHeight - 29, 20);
                        }
                        if (bossActive) {
                            GameCanvas.drawRegion(g, imgTalk, talkLeft ? 0 : imgTalk.getWidth() / 2, 0, imgTalk.getWidth() / 2,
                                    imgTalk.getHeight(), 0, talkLeft ? 5 : GameCanvas.screenWidth - 5 - imgTalk.getWidth() / 2,
                                    GameCanvas.screenHeight - 55 - imgTalk.getHeight(), 20);
                        }
                        GameCanvas.drawRegion(g, imgArrow, iTimerCount / 3 % 3 * (imgArrow.getWidth() / 3), 0, imgArrow.getWidth() / 3,
                                imgArrow.getHeight(), 0, GameCanvas.screenWidth - 15, GameCanvas.screenHeight - 30, 20);
                        GameCanvas.drawRegion(g, imgArrow, iTimerCount / 3 % 3 * (imgArrow.getWidth() / 3), 0, imgArrow.getWidth() / 3,
                                imgArrow.getHeight(), 2, GameCanvas.screenWidth - 15 + imgArrow.getWidth() / 3 - 1, GameCanvas.screenHeight - 30, 20);
                    } else {
                        GameCanvas.drawRegion(g, imgMa, 0, 0, imgMa.getWidth(), imgMa.getHeight(), 1, 3,
                                GameCanvas.screenHeight - imgMa.getHeight() - 6, 20);
                    }
                    // State 18 paints the in-game menu over the scene. It blacks out the screen,
                    // draws the marker image above and below bobbing 1 px every two frames, then
                    // the selected item centered and the two soft keys.
                    if (state != 18) {
                        break;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int menuY = GameCanvas.screenHeight - imgBg.getHeight() >> 1;
                    g.drawImage(imgMa, GameCanvas.screenWidth - imgMa.getWidth() >> 1,
                            menuY - imgMa.getHeight() - 10 + (frames / 2 & 1), 20);
                    GameCanvas.drawRegion(g, imgMa, 0, 0, imgMa.getWidth(), imgMa.getHeight(), 1, GameCanvas.screenWidth - imgMa.getWidth() >> 1,
                            menuY + imgBg.getHeight() + 10 + (frames / 2 & 1), 20);
                    g.setColor(86, 150, 180);
                    g.fillRoundRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20, 5, 5);
                    g.setColor(16777215);
                    if (menuItems != null) {
                        g.drawString(menuItems[sel], GameCanvas.screenWidth - GameCanvas.font.stringWidth(menuItems[sel]) >> 1, GameCanvas.screenHeight >> 1, 20);
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5,
                            GameCanvas.screenHeight - 19, 20);
                    GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3, 0, imgSoftKeys.getWidth() / 3,
                            imgSoftKeys.getHeight(), 0, GameCanvas.screenWidth - imgSoftKeys.getWidth() / 3 - 5, GameCanvas.screenHeight - 19, 20);
                    break;
                }
                case 13:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("LOADING...", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 2 - 20, 17);
                    // The runway and the running dog are drawn only when loadTotal exceeds 3.
                    // Black covers the runway to the right of scriptPos * screenWidth / loadTotal:
                    // 6 of 12 lines at width 208 covers from x 104, and the dog runs 20 px left of
                    // that.
                    if (loadTotal > 3) {
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        for (int i = 0; i < GameCanvas.screenWidth / 32 + 1; i++) {
                            GameCanvas.drawRegion(g, imgLoad, 0, 0, imgLoad.getWidth() >> 1, imgLoad.getHeight(), 0, i * 32, GameCanvas.screenHeight - 25,
                                    20);
                            GameCanvas.drawRegion(g, imgLoad, imgLoad.getWidth() >> 1, 0, imgLoad.getWidth() >> 1, imgLoad.getHeight(), 0,
                                    i * 32 + 16, GameCanvas.screenHeight - 30, 20);
                        }
                        // progress is the share of script lines already run
                        g.setColor(0);
                        g.fillRect(scriptPos * GameCanvas.screenWidth / loadTotal, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 30);
                        if (spDog != null) {
                            // Only the layer 0 parts of the frame are drawn. The loop stops at the
                            // first part whose index is outside its layer's range.
                            int frameId = spDog.sequences[16].frameIds[iTimerCount % spDog.sequences[16].frameIds.length];
                            AnimFrame frame;
                            if ((frame = spDog.frames[frameId]) != null) {
                                for (int i = 0; i < frame.count; i++) {
                                    int layerId = frame.partIds[i];
                                    int partId;
                                    if ((partId = frame.partFrames[i]) >= spDog.partCounts[layerId]) {
                                        break;
                                    }
                                    SpriteTile part = spDog.partTiles[layerId][partId];
                                    if (layerId == 0) {
                                        GameCanvas.drawRegion(g, spDog.image, part.srcX, part.srcY, part.width, part.height, frame.transforms[i],
                                                scriptPos * GameCanvas.screenWidth / loadTotal + frame.offsetX[i] - 20, GameCanvas.screenHeight - 50 + frame.offsetY[i], 20);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 50:
                    // The pause picture is rebuilt on every paint in state 50.
                    buildPauseImage();
                    g.drawImage(imgPause, 0, 0, 0);
                    break;
                case 96:
                case 107:
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    // States 96 and 107 show up to two lines of infoText centered, with both soft
                    // keys.
                    if (infoText != null) {
                        g.drawString(infoText[0], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, 17);
                        if (infoText.length > 1) {
                            g.drawString(infoText[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 25,
                            20);
                    GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3, 0, imgSoftKeys.getWidth() / 3,
                            imgSoftKeys.getHeight(), 0, GameCanvas.screenWidth - imgSoftKeys.getWidth() / 3 - 5, GameCanvas.screenHeight - 25, 20);
                    break;
                case 100:
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(imgLogo, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    break;
                case 101:
                    // The background pattern scrolls diagonally one pixel per frame; two extra
                    // tiles per axis cover the shifted edge.
                    for (int i = 0; i < GameCanvas.screenWidth / imgPattern.getWidth() + 2; i++) {
                        for (int j = 0; j < GameCanvas.screenHeight / imgPattern.getHeight() + 2; j++) {
                            g.drawImage(imgPattern, i * imgPattern.getWidth() - iTimerCount % imgPattern.getWidth(),
                                    j * imgPattern.getHeight() - iTimerCount % imgPattern.getHeight(), 20);
                        }
                    }
                    g.drawImage(imgTitle[1], (GameCanvas.screenWidth - imgTitle[1].getWidth()) / 2, 0, 20);
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 25,
                            20);
                    // Logo slide-in: titleX drops 20 px per frame from screenWidth while the menu
                    // is still at the bottom. From 208 it reaches 8 and then -12, which starts
                    // titleMenuY rising; the next frame centers the logo.
                    g.drawImage(imgTitle[2], titleX, 20, 20);
                    if (titleX > 0 && titleMenuY == GameCanvas.screenHeight) {
                        titleX -= 20;
                    }
                    if (titleX < 10 && titleMenuY != GameCanvas.screenHeight) {
                        titleX = (GameCanvas.screenWidth - imgTitle[2].getWidth()) / 2;
                    }
                    if (titleX <= 0) {
                        titleMenuY -= 2;
                    }
                    // The bar is as wide as the longest item, or as imgTitle[8] if that is wider,
                    // less 16. imgTitle[7] and imgTitle[9] are its end pieces, with imgTitle[8]
                    // tiled between them.
                    if (menuItems != null && menuItems[0] != null) {
                        int textWidth = GameCanvas.font.stringWidth(menuItems[0]);
                        for (int i = 0; i < menuItems.length; i++) {
                            if (GameCanvas.font.stringWidth(menuItems[i]) > textWidth) {
                                textWidth = GameCanvas.font.stringWidth(menuItems[i]);
                            }
                        }
                        if (textWidth < imgTitle[8].getWidth()) {
                            textWidth = imgTitle[8].getWidth();
                        }
                        textWidth -= 16;
                        g.drawImage(imgTitle[7], (GameCanvas.screenWidth - textWidth) / 2 - imgTitle[7].getWidth(), titleMenuY, 20);
                        g.drawImage(imgTitle[9], GameCanvas.screenWidth + textWidth >> 1, titleMenuY, 20);
                        for (int i = 0; i < textWidth / imgTitle[8].getWidth(); i++) {
                            g.drawImage(imgTitle[8], (GameCanvas.screenWidth - textWidth) / 2 + i * imgTitle[8].getWidth(),
                                    titleMenuY + 1, 20);
                        }
                        g.drawImage(imgTitle[8], (GameCanvas.screenWidth + textWidth) / 2 - imgTitle[8].getWidth(), titleMenuY + 1, 20);
                        // The bar rises 5 px per frame until it is 60 px or less from the bottom.
                        // From 206 it goes 201, 196 and on to 146. handleKey accepts keys from 156
                        // on, because it needs screenHeight - 50 or less.
                        if (titleMenuY != GameCanvas.screenHeight && titleMenuY > GameCanvas.screenHeight - 60) {
                            titleMenuY -= 5;
                        } else if (titleMenuY <= GameCanvas.screenHeight - 60) {
                            GameCanvas.drawRegion(g, imgTitle[5], (iTimerCount >> 1 & 3) * imgTitle[5].getWidth() / 4, 0,
                                    imgTitle[5].getWidth() / 4, imgTitle[5].getHeight(), 0,
                                    (GameCanvas.screenWidth - textWidth) / 2 - 10 - imgTitle[7].getWidth() - imgTitle[5].getWidth() / 4,
                                    titleMenuY - 3, 20);
                            GameCanvas.drawRegion(g, imgTitle[5], (iTimerCount >> 1 & 3) * imgTitle[5].getWidth() / 4, 0,
                                    imgTitle[5].getWidth() / 4, imgTitle[5].getHeight(), 0,
                                    (GameCanvas.screenWidth + textWidth) / 2 + 10 + imgTitle[9].getWidth(), titleMenuY - 2, 20);
                            // The center animation advances every other frame up to frame 8. Frame
                            // 9 flashes over it when iTimerCount & 31 equals 4, and imgTitle[3]
                            // blinks on the logo for 2 of every 16 frames.
                            GameCanvas.drawRegion(g, imgTitle[4], imgTitle[4].getWidth() / 10 * titleAnimFrame, 0,
                                    imgTitle[4].getWidth() / 10, imgTitle[4].getHeight(), 0,
                                    GameCanvas.screenWidth - imgTitle[4].getWidth() / 10 >> 1, titleMenuY - imgTitle[4].getHeight() + 4, 20);
                            if (titleAnimFrame < 8 && (iTimerCount & 1) == 0) {
                                titleAnimFrame++;
                            }
                            if ((iTimerCount & 0x1f) == 4) {
                                GameCanvas.drawRegion(g, imgTitle[4], imgTitle[4].getWidth() / 10 * 9, 0, imgTitle[4].getWidth() / 10,
                                        imgTitle[4].getHeight(), 0, GameCanvas.screenWidth - imgTitle[4].getWidth() / 10 >> 1,
                                        titleMenuY - imgTitle[4].getHeight() + 4, 20);
                            }
                            if ((iTimerCount & 0xf) < 2) {
                                g.drawImage(imgTitle[3], titleX + 104, 20, 20);
                            }
                            // After a move, imgTitle[6] replaces the item text until frames passes
                            // 1. Otherwise the selected item is drawn with an offset shadow and
                            // then drawStroke.
                            if (menuMoved) {
                                if (frames > 1) {
                                    menuMoved = false;
                                }
                                g.drawImage(imgTitle[6], GameCanvas.screenWidth - imgTitle[6].getWidth() >> 1, titleMenuY + 6, 20);
                            } else {
                                g.setColor(5702403);
                                g.drawString(menuItems[sel], (GameCanvas.screenWidth - GameCanvas.font.stringWidth(menuItems[sel]) >> 1) + 2,
                                        titleMenuY + (imgTitle[7].getHeight() - GameCanvas.font.getHeight()) / 2 - 3, 20);
                                GameCanvas.drawStroke(g, menuItems[sel], GameCanvas.screenWidth - GameCanvas.font.stringWidth(menuItems[sel]) >> 1,
                                        titleMenuY + (imgTitle[7].getHeight() - GameCanvas.font.getHeight()) / 2 + 1 - 3, 5702403,
                                        16765953);
                            }
                        }
                    }
                    break;
                case 102: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(imgOver, (GameCanvas.screenWidth - imgOver.getWidth()) / 2, (GameCanvas.screenHeight - imgOver.getHeight()) / 2, 20);
                    int alpha;
                    // The game-over image fades in over 32 frames as the black overlay's alpha
                    // drops by 8 per frame.
                    if ((alpha = 255 - frames * 8) > 0) {
                        GameCanvas.fillRectColor(g, alpha << 24, (GameCanvas.screenWidth - imgOver.getWidth()) / 2, (GameCanvas.screenHeight - imgOver.getHeight()) / 2,
                                imgOver.getWidth(), imgOver.getHeight());
                    }
                    if (spDog != null) {
                        // The dog plays its last sequence at half speed and holds the final frame.
                        int step = frames >> 1;
                        int frameId = spDog.sequences[spDog.sequences.length - 1].frameIds[step
                                >= spDog.sequences[spDog.sequences.length - 1].frameIds.length
                                ? spDog.sequences[spDog.sequences.length - 1].frameIds.length - 1 : step];
                        AnimFrame frame;
                        if ((frame = spDog.frames[frameId]) != null) {
                            for (int i = 0; i < frame.count; i++) {
                                int layerId = frame.partIds[i];
                                int partId;
                                if ((partId = frame.partFrames[i]) >= spDog.partCounts[layerId]) {
                                    break;
                                }
                                SpriteTile part = spDog.partTiles[layerId][partId];
                                if (layerId == 0) {
                                    GameCanvas.drawRegion(g, spDog.image, part.srcX, part.srcY, part.width, part.height, frame.transforms[i],
                                            (GameCanvas.screenWidth >> 1) - spDog.width + frame.offsetX[i], GameCanvas.screenHeight - 50 + frame.offsetY[i], 20);
                                }
                            }
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 19, 20);
                    break;
                }
                case 103: {
                    // For the first 30 frames a faint white layer is added on each paint without
                    // clearing, so the last scene fades toward white.
                    if (iTimerCount < 30) {
                        GameCanvas.fillRectColor(g, 0x08FFFFFF, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        break;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(imgIntro, (GameCanvas.screenWidth - imgIntro.getWidth()) / 2, 5, 20);
                    g.setClip(0, 10 + imgIntro.getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight - 20 - imgIntro.getHeight() - 23);
                    g.setColor(16777215);
                    for (int i = 0; i < infoText.length; i++) {
                        g.drawString(infoText[i], 15, creditsY + i * 20 - 23, 20);
                    }
                    creditsY--;
                    // Once the bottom of the credit text, infoText.length * 20 below creditsY,
                    // rises above imgIntro's height, the credits start again from the bottom.
                    if (creditsY + infoText.length * 20 < imgIntro.getHeight()) {
                        creditsY = GameCanvas.screenHeight;
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int alpha;
                    // The credits fade in from white: alpha is 255 - (iTimerCount - 20) * 8, which
                    // is 175 at frame 30 and gone from frame 52.
                    if ((alpha = 255 - (iTimerCount - 20) * 8) > 0) {
                        GameCanvas.fillRectColor(g, alpha << 24 | 0xffffff, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 23, 20);
                    break;
                }
                case 104:
                    for (int i = 0; i < GameCanvas.screenWidth / imgPattern.getWidth() + 1; i++) {
                        for (int j = 0; j < GameCanvas.screenHeight / imgPattern.getHeight() + 1; j++) {
                            g.drawImage(imgPattern, i * imgPattern.getWidth(), j * imgPattern.getHeight(), 20);
                        }
                    }
                    // optionSlide moves 16 px per frame toward one of two resting places. In the
                    // first, half of imgOption is centered. In the second, it is shifted left by
                    // GameCanvas.screenWidth / 2 plus a half width, which puts the second half 8 px right of the
                    // centered spot. With GameCanvas.screenWidth 208 and imgOption 128 wide the places are 72 and
                    // -96, and the second half lands at 80.
                    if (soundOn && optionSlide < (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2) {
                        optionSlide += 16;
                        if (optionSlide > (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2) {
                            optionSlide = (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2;
                        }
                    }
                    if (!soundOn && optionSlide > (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2 - GameCanvas.screenWidth / 2 - imgOption.getWidth() / 2) {
                        optionSlide -= 16;
                        if (optionSlide < (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2 - GameCanvas.screenWidth / 2 - imgOption.getWidth() / 2) {
                            optionSlide = (GameCanvas.screenWidth - imgOption.getWidth() / 2) / 2 - GameCanvas.screenWidth / 2 - imgOption.getWidth() / 2;
                        }
                    }
                    GameCanvas.drawRegion(g, imgOption, 0, 0, imgOption.getWidth() >> 1, imgOption.getHeight(), 0, optionSlide, 20, 20);
                    GameCanvas.drawRegion(g, imgOption, imgOption.getWidth() / 2, 0, imgOption.getWidth() >> 1, imgOption.getHeight(), 0,
                            optionSlide + GameCanvas.screenWidth / 2 + imgOption.getWidth() / 2 + 8, 20, 20);
                    // The two pointers mark the chosen row, and the rows are 60 px apart. The
                    // bottom bar names that row from menuItems.
                    GameCanvas.drawRegion(g, imgPoint, 0, 0, imgPoint.getWidth(), imgPoint.getHeight(), 0, 20, 30 + settingRow * 60, 20);
                    GameCanvas.drawRegion(g, imgPoint, 0, 0, imgPoint.getWidth(), imgPoint.getHeight(), 2, GameCanvas.screenWidth - imgPoint.getWidth() - 20,
                            30 + settingRow * 60, 20);
                    g.setColor(86, 150, 180);
                    g.fillRoundRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20, 5, 5);
                    g.setColor(16777215);
                    if (menuItems != null) {
                        g.drawString(menuItems[settingRow], GameCanvas.screenWidth - GameCanvas.font.stringWidth(menuItems[settingRow]) >> 1,
                                GameCanvas.screenHeight - 19, 20);
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 19,
                            20);
                    GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3, 0, imgSoftKeys.getWidth() / 3,
                            imgSoftKeys.getHeight(), 0, GameCanvas.screenWidth - imgSoftKeys.getWidth() / 3 - 5, GameCanvas.screenHeight - 19, 20);
                    break;
                case 105:
                case 106: {
                    for (int i = 0; i < GameCanvas.screenWidth / imgPattern.getWidth() + 1; i++) {
                        for (int j = 0; j < GameCanvas.screenHeight / imgPattern.getHeight() + 1; j++) {
                            g.drawImage(imgPattern, i * imgPattern.getWidth(), j * imgPattern.getHeight(), 20);
                        }
                    }
                    g.setColor(2151745);
                    g.fillRoundRect(10, 20, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 80, 20, 20);
                    g.setColor(4823743);
                    g.fillRoundRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20, 5, 5);
                    g.setColor(0);
                    int page = (GameCanvas.screenHeight - 80) / 20 - 1;
                    if (infoText != null) {
                        // Shows page lines starting at infoScroll, then a page counter. 12 lines
                        // with a page of 5 give 3 pages, and infoScroll 10 shows 3/3. The up and
                        // down arrows appear when there is an earlier or later page.
                        for (int i = 0; i < page && i + infoScroll < infoText.length; i++) {
                            g.drawString(infoText[i + infoScroll], 15, 30 + i * 20, 0);
                        }
                        g.drawString(new StringBuffer().append("").append(infoScroll / page + 1).append("/")
                                        .append(infoText.length / page + (infoText.length % page > 0 ? 1 : 0)).toString(),
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 19 + (20 - GameCanvas.font.getHeight()) / 2 + 2, 17);
                        if (infoScroll > 0) {
                            GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3 * 2, 0, imgSoftKeys.getWidth() / 3,
                                    imgSoftKeys.getHeight() / 2, 0, 10, GameCanvas.screenHeight - 22 + (frames / 2 & 1) + 2, 20);
                        }
                        if (infoScroll / page + 1 != infoText.length / page + (infoText.length % page > 0 ? 1 : 0)) {
                            GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3 * 2, imgSoftKeys.getHeight() / 2,
                                    imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight() / 2, 0, 10,
                                    GameCanvas.screenHeight - 22 + imgSoftKeys.getHeight() / 2 + (frames / 2 & 1) + 2, 20);
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3, 0, imgSoftKeys.getWidth() / 3,
                            imgSoftKeys.getHeight(), 0, GameCanvas.screenWidth - imgSoftKeys.getWidth() / 3 - 5, GameCanvas.screenHeight - 19, 20);
                    break;
                }
                case 109: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(imgIntro, (GameCanvas.screenWidth - imgIntro.getWidth()) / 2, 5, 20);
                    g.setColor(86, 150, 180);
                    g.fillRoundRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20, 5, 5);
                    g.setColor(16777215);
                    // Same paging as the help screen, with the text area below imgIntro. The
                    // counter is drawn twice, black and then white, offset by a pixel, which gives
                    // it a shadow.
                    int page = (GameCanvas.screenHeight - imgIntro.getHeight() - 15) / 20 - 1;
                    if (introText != null) {
                        for (int i = 0; i < page && i + introScroll < introText.length; i++) {
                            g.drawString(introText[i + introScroll], 10, imgIntro.getHeight() + 10 + i * 20, 0);
                        }
                        g.setColor(0);
                        g.drawString(new StringBuffer().append("").append(introScroll / page + 1).append("/")
                                        .append(introText.length / page + (introText.length % page > 0 ? 1 : 0)).toString(),
                                GameCanvas.screenWidth - 30 + 1, GameCanvas.screenHeight - 19 + (20 - GameCanvas.font.getHeight()) / 2 + 1, 20);
                        g.setColor(16777215);
                        g.drawString(new StringBuffer().append("").append(introScroll / page + 1).append("/")
                                        .append(introText.length / page + (introText.length % page > 0 ? 1 : 0)).toString(),
                                GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 19 + (20 - GameCanvas.font.getHeight()) / 2 + 2, 20);
                        if (introScroll > 0) {
                            GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3 * 2, 0, imgSoftKeys.getWidth() / 3,
                                    imgSoftKeys.getHeight() / 2, 0, GameCanvas.screenWidth / 2 - imgSoftKeys.getWidth() / 6,
                                    GameCanvas.screenHeight - 19 + (frames / 2 & 1) + 2, 20);
                        }
                        if (introScroll / page + 1 != introText.length / page + (introText.length % page > 0 ? 1 : 0)) {
                            GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3 * 2, imgSoftKeys.getHeight() / 2,
                                    imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight() / 2, 0,
                                    GameCanvas.screenWidth / 2 - imgSoftKeys.getWidth() / 6,
                                    GameCanvas.screenHeight - 19 + imgSoftKeys.getHeight() / 2 + (frames / 2 & 1) + 2, 20);
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 19, 20);
                    break;
                }
                case 110: {
                    for (int i = 0; i < GameCanvas.screenWidth / imgPattern.getWidth() + 2; i++) {
                        for (int j = 0; j < GameCanvas.screenHeight / imgPattern.getHeight() + 2; j++) {
                            g.drawImage(imgPattern, i * imgPattern.getWidth() - iTimerCount % imgPattern.getWidth(),
                                    j * imgPattern.getHeight() - iTimerCount % imgPattern.getHeight(), 20);
                        }
                    }
                    g.setColor(86, 150, 180);
                    g.fillRoundRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20, 5, 5);
                    // top edge of each chapter row in the chapter image
                    int[] rowTop = {0, 44, 82, 115, 152, 186};
                    // imgChIntro holds four quarter-width versions of the list. The first is drawn
                    // whole and the second only above rowTop[unlockedLevels]. The selected row
                    // blinks between the third version, for frames & 63 from 21 to 41, and the
                    // fourth, from 42 to 63.
                    GameCanvas.drawRegion(g, imgChIntro, 0, 0, imgChIntro.getWidth() >> 2, imgChIntro.getHeight(), 0,
                            GameCanvas.screenWidth - imgChIntro.getWidth() / 4, 0, 20);
                    g.setClip(0, 0, GameCanvas.screenWidth, rowTop[unlockedLevels]);
                    GameCanvas.drawRegion(g, imgChIntro, imgChIntro.getWidth() >> 2, 0, imgChIntro.getWidth() >> 2,
                            imgChIntro.getHeight(), 0, GameCanvas.screenWidth - imgChIntro.getWidth() / 4, 0, 20);
                    g.setClip(0, rowTop[sel], GameCanvas.screenWidth, rowTop[sel + 1] - rowTop[sel]);
                    if ((frames & 0x3f) > 20 && (frames & 0x3f) < 42) {
                        GameCanvas.drawRegion(g, imgChIntro, imgChIntro.getWidth() >> 1, 0, imgChIntro.getWidth() >> 2,
                                imgChIntro.getHeight(), 0, GameCanvas.screenWidth - imgChIntro.getWidth() / 4, 0, 20);
                    } else if ((frames & 0x3f) >= 42) {
                        GameCanvas.drawRegion(g, imgChIntro, imgChIntro.getWidth() / 4 * 3, 0, imgChIntro.getWidth() >> 2,
                                imgChIntro.getHeight(), 0, GameCanvas.screenWidth - imgChIntro.getWidth() / 4, 0, 20);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(imgIArrow, 20, rowTop[sel] + 10, 0);
                    int[][] medalPos = {{91, 7}, {94, 20}, {96, 34}, {92, 48}, {93, 58}, {94, 68}, {94, 82},
                            {91, 94}, {89, 105}, {95, 118}, {98, 129}, {101, 140}, {87, 145}, {89, 156},
                            {92, 167}};
                    // Three medals per chapter, for scores of at least 60, at least 85 and exactly
                    // 100, placed at medalPos[i * 3 + k] shifted 32 px right. A best of 90 in
                    // chapter 2 draws the medals at medalPos entries 3 and 4.
                    for (int i = 0; i < 5; i++) {
                        if (bestScores[i] >= 60) {
                            GameCanvas.drawRegion(g, imgMedal, 0, 0, imgMedal.getWidth() / 3, imgMedal.getHeight(), 0,
                                    32 + medalPos[i * 3][0], medalPos[i * 3][1], 20);
                        }
                        if (bestScores[i] >= 85) {
                            GameCanvas.drawRegion(g, imgMedal, imgMedal.getWidth() / 3, 0, imgMedal.getWidth() / 3, imgMedal.getHeight(), 0,
                                    32 + medalPos[i * 3 + 1][0], medalPos[i * 3 + 1][1], 20);
                        }
                        if (bestScores[i] == 100) {
                            GameCanvas.drawRegion(g, imgMedal, imgMedal.getWidth() / 3 * 2, 0, imgMedal.getWidth() / 3, imgMedal.getHeight(),
                                    0, 32 + medalPos[i * 3 + 2][0], medalPos[i * 3 + 2][1], 20);
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5,
                            GameCanvas.screenHeight - 18, 20);
                    GameCanvas.drawRegion(g, imgSoftKeys, imgSoftKeys.getWidth() / 3, 0, imgSoftKeys.getWidth() / 3,
                            imgSoftKeys.getHeight(), 0, GameCanvas.screenWidth - imgSoftKeys.getWidth() / 3 - 5, GameCanvas.screenHeight - 18, 20);
                    break;
                }
                case 111:
                    // Results intro: for 50 frames, clusters of filled circles are stamped at
                    // random places without clearing the screen. This happens every fourth frame
                    // at first and every frame after frame 20. Frames 50 to 54 are black, and then
                    // the tally appears.
                    if (iTimerCount < 50) {
                        if (iTimerCount > 20 || (iTimerCount & 3) == 0) {
                            int x1 = (random.nextInt() >>> 1) % GameCanvas.screenWidth;
                            int y1 = (random.nextInt() >>> 1) % GameCanvas.screenHeight;
                            g.fillArc(x1, y1, 31, 31, 0, 360);
                            g.fillArc(x1 + 2, y1 - 11, 15, 15, 0, 360);
                            g.fillArc(x1 + 22, y1 - 26, 15, 15, 0, 360);
                            g.fillArc(x1 + 34, y1 - 2, 15, 15, 0, 360);
                            int x2 = (random.nextInt() >>> 1) % GameCanvas.screenWidth;
                            int y2 = (random.nextInt() >>> 1) % GameCanvas.screenHeight;
                            g.fillArc(x2, y2, 41, 41, 0, 360);
                            g.fillArc(x2 - 27, y2 - 7, 19, 19, 0, 360);
                            g.fillArc(x2 + 18, y2 - 24, 19, 19, 0, 360);
                            g.fillArc(x2 - 15, y2 - 26, 19, 19, 0, 360);
                        }
                    } else if (iTimerCount < 55) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    } else {
                        for (int i = 0; i < GameCanvas.screenWidth / imgPattern.getWidth() + 2; i++) {
                            for (int j = 0; j < GameCanvas.screenHeight / imgPattern.getHeight() + 2; j++) {
                                g.drawImage(imgPattern, i * imgPattern.getWidth() - iTimerCount % imgPattern.getWidth(),
                                        j * imgPattern.getHeight() - iTimerCount % imgPattern.getHeight(), 20);
                            }
                        }
                        g.drawImage(imgMc, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                        GameCanvas.fillRectColor(g, 0x88000000, 0, 15, GameCanvas.screenWidth, 40);
                        GameCanvas.drawRegion(g, imgMc2, 0, 0, imgMc2.getWidth(), imgMc2.getHeight() >> 1, 0, 20, 20, 20);
                        GameCanvas.drawRegion(g, imgMc2, 0, imgMc2.getHeight() >> 1, imgMc2.getWidth(), imgMc2.getHeight() >> 1, 0, 60, 20,
                                20);
                        if (counter >= 100) {
                            GameCanvas.drawRegion(g, imgMcNum, counter / 100 * imgMcNum.getWidth() / 10, 0, imgMcNum.getWidth() / 10,
                                    imgMcNum.getHeight(), 0, 100, 23, 20);
                        }
                        if (counter >= 10) {
                            GameCanvas.drawRegion(g, imgMcNum, counter / 10 % 10 * imgMcNum.getWidth() / 10, 0, imgMcNum.getWidth() / 10,
                                    imgMcNum.getHeight(), 0, 100 + imgMcNum.getWidth() / 10, 23, 20);
                        }
                        GameCanvas.drawRegion(g, imgMcNum, counter % 10 * imgMcNum.getWidth() / 10, 0, imgMcNum.getWidth() / 10,
                                imgMcNum.getHeight(), 0, 100 + imgMcNum.getWidth() / 10 * 2, 23, 20);
                        // counter climbs by one per paint until it reaches score. handleKey's
                        // first confirm sets it to score at once.
                        if (counter < score) {
                            counter++;
                        }
                    }
                    GameCanvas.drawRegion(g, imgSoftKeys, 0, 0, imgSoftKeys.getWidth() / 3, imgSoftKeys.getHeight(), 0, 5, GameCanvas.screenHeight - 19, 20);
                    break;
                default:
                    break;
            }
            // Sprite updates run from paint, so in state 11 they advance only when a repaint is
            // actually done. Slot 0 updates even when its alive is false.
            if (state == 11) {
                for (int i = 0; i < iSpriteCount; i++) {
                    if (vSprites[i].alive || i == 0) {
                        vSprites[i].update();
                    }
                    if (isOnScreen(vSprites[i])) {
                        vSprites[i].interact();
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * True when the rectangle x, y, w, h overlaps the attack box of the dog's current frame; edges
     * that only touch do not count. With the box at 0, 0, 16, 16 and the dog at 100, 100, a 12 by
     * 12 rectangle at 90, 90 hits, since 90 > 88 and 90 < 116.
     */
    public static boolean hitsDog(int x, int y, int w, int h) {
        Box box = spDog.frames[spDog.frameId].attackBox;
        int boxX = box.x + spDog.x;
        int boxY = box.y + spDog.y;
        int boxW = box.width;
        int boxH = box.height;
        if (x > boxX - w && x < boxX + boxW && y > boxY - h && y < boxY + boxH) {
            return true;
        }
        return false;
    }

    /**
     * True when the centers y1 + h1 / 2 and y2 + h2 / 2 lie within 8 px of each other. y1 0, h1 16
     * against y2 10, h2 12 gives 8 - 16 = -8, still a hit.
     */
    public static boolean sameLane(int y1, int h1, int y2, int h2) {
        int diff;
        if ((diff = y1 + (h1 >> 1) - y2 - (h2 >> 1)) >= -8 && diff <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Walks the sprites from the last one down to slot 1. It hits type 6 sprites unless their action is 5
     * or spriteId is 29, and the type 13 sprite only while bossHit is false.
     */
    public static void checkBarkHit(int x, int y, int w, int h) {
        for (int i = iSpriteCount - 1; i > 0; i--) {
            Sprite sprite = vSprites[i];
            Box box = sprite.frames[sprite.frameId].attackBox;
            if (sprite.type == 6 && sprite.spriteId != 29 && sprite.action != 5 || sprite.type == 13 && !bossHit) {
                int boxX = box.x + sprite.x;
                int boxY = box.y + sprite.y;
                int boxW = box.width;
                int boxH = box.height;
                if (x > boxX - w && x < boxX + boxW && y > boxY - h && y < boxY + boxH) {
                    // A boss hit lowers bossHp. At 2 the aim is placed on the dog, and at 0 the
                    // boss dies. Other targets switch to action 5 and take the dog's facing. In
                    // both cases spHit appears centered over the target's top.
                    if (sprite.type == 13) {
                        bossHp--;
                        if (bossHp == 2) {
                            aimX = spDog.x;
                            aimY = spDog.y;
                        }
                        if (bossHp <= 0) {
                            // A frameDelay of 200 ms slows the loop to 5 frames a second once the
                            // boss is beaten.
                            frameDelay = 200;
                            sprite.alive = false;
                            bossDefeated = true;
                        }
                        bossHit = true;
                    } else {
                        sprite.setAction((byte) 5);
                        sprite.facing = spDog.facing;
                    }
                    spHit.alive = true;
                    spHit.facing = 1;
                    spHit.x = sprite.x + sprite.width / 2 - spHit.width / 2;
                    spHit.y = sprite.y + 1;
                    spHit.setAction((byte) 0);
                }
            }
        }
    }

    /**
     * Moves the sprite steps times by delta in direction dir and adds the distance to pushOffset. Once pushOffset
     * reaches the current leg's length routeTable[routeIndex], the next leg begins, wrapping to the first. A type 12
     * sprite instead stops there, ends the shaking and starts the screen bounce.
     */
    public static void moveSprite(Sprite sprite, int dir, int steps, int delta) {
        sprite.pendingDir = (byte) dir;
        for (int i = 0; i < steps; i++) {
            switch (sprite.pendingDir) {
                case 1:
                    sprite.y += delta;
                    break;
                case 2:
                    sprite.x -= delta;
                    break;
                case 3:
                    sprite.y -= delta;
                    break;
                case 4:
                    sprite.x += delta;
                    break;
                default:
                    break;
            }
            sprite.pushOffset += delta;
        }
        // routeTable lengths are in pixels, because the 'E' line shifts tile counts left by 4. A
        // leg of 3 tiles ends once pushOffset reaches 48.
        if (sprite.pushOffset >= sprite.routeTable[sprite.routeIndex]) {
            if (sprite.type == 12) {
                shaking = false;
                shakeIndex = 0;
                sprite.setAction((byte) 2);
                return;
            }
            sprite.routeIndex++;
            if (sprite.routeIndex >= sprite.routeTable.length) {
                sprite.routeIndex = 0;
            }
            sprite.pushOffset = 0;
            sprite.facing = sprite.routeDirs[sprite.routeIndex];
            // The new leg's facing selects sequences[facing - 1] as the frames to play.
            sprite.currentFrames = sprite.sequences[sprite.facing - 1].frameIds;
        }
    }

    /**
     * Reads the raw map pair for tile. Bytes 0 and 1 are the size header, so the pair sits at 2 +
     * tile * 2. A negative byte in either layer blocks the tile, and so do both bytes being 0 or
     * an index past the map.
     */
    public static boolean isPassable(int tile) {
        if (tile >= mapWidth * mapHeight) {
            return false;
        }
        if (abMapData[(tile << 1) + 2] < 0) {
            return false;
        }
        if (abMapData[(tile << 1) + 3] < 0) {
            return false;
        }
        if (abMapData[(tile << 1) + 2] == 0 && abMapData[(tile << 1) + 3] == 0) {
            return false;
        }
        return true;
    }

    /**
     * True when the ground tile at this index has a number listed in specialTiles.
     */
    public static boolean isSpecialTile(int tile) {
        int tileX = tile % mapWidth;
        int tileY = tile / mapWidth;
        for (int i = 0; i < specialTiles.length; i++) {
            if (specialTiles[i] == GameCanvas.groundLayer[tileX][tileY]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dog must lie within the trap's frame box horizontally, and vertically between the trap's
     * top and the box bottom. First contact moves the trap to state 2 and starts trapTime. Later
     * contacts move it to state 1 after trapDelay (3000 ms), or at once when the dog has action 2 and frameIndex
     * 0. Returns true while the dog is inside any trap not in state 1.
     */
    public static boolean checkTrap() {
        for (int i = 4; i < iSpriteCount; i++) {
            if (vSprites[i].type == 9 && vSprites[i].action != 1) {
                AnimFrame frame = vSprites[i].frames[vSprites[i].frameId];
                if (spDog.x >= frame.attackBox.x + vSprites[i].x && spDog.x + spDog.width <= frame.attackBox.x + vSprites[i].x + frame.attackBox.width
                        && spDog.y > vSprites[i].y && spDog.y + spDog.height <= frame.attackBox.y + vSprites[i].y + frame.attackBox.height) {
                    if (vSprites[i].action == 0) {
                        vSprites[i].setAction((byte) 2);
                        trapTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - trapTime > trapDelay || spDog.action == 2 && spDog.frameIndex == 0) {
                        vSprites[i].setAction((byte) 1);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts pixels to a row-major tile index with 16 px tiles: x 40, y 20 on a 30-wide map
     * gives 1 * 30 + 2 = 32.
     */
    public static int tileIndex(int x, int y) {
        return (y >> 4) * mapWidth + (x >> 4);
    }

    /**
     * Visibility test in map coordinates against the view at -mapOffsetX, -mapOffsetY. There is a
     * 40 px margin on the left, right and bottom but none at the top, where the sprite's bottom
     * must be below the view's top edge.
     */
    public static boolean isOnScreen(Sprite sprite) {
        if (sprite.x + sprite.width + 40 > -mapOffsetX && sprite.x - 40 < -mapOffsetX + GameCanvas.screenWidth
                && sprite.y + sprite.height > -mapOffsetY && sprite.y - 40 < -mapOffsetY + GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }

    // true when the dog is past the screen center in the given direction
    public static boolean inScrollZone(int direction) {
        // Directions use the walk numbering. 2, right, needs the dog at or past the center, 4,
        // left, at or before it, 3, down, at or below centerY and 1, up, at or above it. Any other
        // value returns true.
        int dogX = spDog.x + mapOffsetX + spDog.width / 2;
        int dogY = spDog.y + mapOffsetY;
        int centerX = GameCanvas.screenWidth >> 1;
        // The vertical center sits 16 px below the middle: 120 when GameCanvas.screenHeight is 208.
        int centerY = (GameCanvas.screenHeight >> 1) + 16;
        if (direction == 2) {
            if (dogX < centerX) {
                return false;
            }
        } else if (direction == 4) {
            if (dogX > centerX) {
                return false;
            }
        } else if (direction == 3) {
            if (dogY < centerY) {
                return false;
            }
        } else if (direction == 1 && dogY > centerY) {
            return false;
        }
        return true;
    }

    /**
     * Offsets stay between GameCanvas.screenWidth minus the map size and 0. A 30-tile wide map is 480 px, so
     * mapOffsetX runs from -272 to 0.
     */
    private boolean canScroll(int direction, int amount) {
        // Uses the walk numbering and tests the offset after moving by amount, so a step that
        // would pass an edge is refused rather than shortened. On a 30-wide map, mapOffsetX -270
        // with amount 4 to the right would give -274, past -272, so the dog moves instead.
        switch (direction) {
            case 1:
                if (mapOffsetY + amount <= 0) {
                    return true;
                }
                return false;
            case 2:
                if (mapOffsetX - amount >= GameCanvas.screenWidth - mapWidth * tileW) {
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - amount >= GameCanvas.screenHeight - mapHeight * tileH) {
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX + amount <= 0) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Moves the view using the walk numbering: 2 and 3 lower the offsets, moving the view right
     * and down, while 1 and 4 raise them. No bounds are checked here; stepDog asks canScroll
     * first.
     */
    public static void scrollMap(int direction, int amount) {
        switch (direction) {
            case 1:
                mapOffsetY += amount;
                break;
            case 2:
                mapOffsetX -= amount;
                break;
            case 3:
                mapOffsetY -= amount;
                break;
            case 4:
                mapOffsetX += amount;
                break;
            default:
                break;
        }
    }

    /**
     * Past the center and with room left to scroll, the map moves under the dog by spDog.step.
     * Otherwise the dog itself moves, kept within GameCanvas.screenWidth and GameCanvas.screenHeight.
     */
    public final void stepDog(int direction) {
        if (inScrollZone(direction)) {
            if (canScroll(direction, spDog.step)) {
                scrollMap(direction, spDog.step);
                spDog.moveStep(direction);
                return;
            }
        }
        spDog.bumpEdge(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Starts from offset 0 and walks the dog there in 16 px steps, so scrolling is applied as in
     * play. With inTiles false, x and y are pixels rounded up to whole steps: x 40 takes 3 steps,
     * 48 px. spDog.step is set to the tile size for the walk and restored afterwards.
     */
    public final void placeDog(int x, int y, boolean inTiles) {
        // phase 4 holds the script during the walk and phase 3 releases it afterwards. The
        // vertical walk runs after the horizontal one, with spDog.step set to tileH.
        phase = 4;
        mapOffsetY = 0;
        mapOffsetX = 0;
        spDog.resetAction();
        int speed = spDog.step;
        spDog.step = tileW;
        int num = 0;
        while (num < x * (inTiles ? tileW : 1)) {
            stepDog(2);
            num += spDog.step;
        }
        spDog.step = tileH;
        num = 0;
        while (num < y * (inTiles ? tileH : 1)) {
            stepDog(3);
            num += spDog.step;
        }
        spDog.step = speed;
        phase = 3;
    }

    /**
     * Opens the dialog state with text wrapped to screenWidth - 25. phase 4 holds the script until
     * handleKey dismisses the last page.
     */
    public final void showDialog(String s) {
        state = 14;
        dialogLines = GameCanvas.textWrap(s, GameCanvas.screenWidth - 25);
        dialogLine = 0;
        phase = 4;
        repaint();
    }

    /**
     * Drops the HUD and level images, then the level itself through clearLevel on the running game
     * screen. The title, soft-key and loading images stay loaded.
     */
    public static void releaseImages() {
        imgHead = null;
        imgSpace = null;
        imgRnum = null;
        imgYnum = null;
        imgRect = null;
        imgArrow = null;
        imgTileFx = null;
        imgAim = null;
        imgBossHead = null;
        imgBossHp = null;
        imgTalk = null;
        imgRain = null;
        imgBg = null;
        imgIcons = null;
        imgMa = null;
        imgShadow = null;
        DOGMIDlet.gameScreen.clearLevel();
        System.gc();
    }

    /**
     * Shows the loading screen and releases every level object, including the four fixed sprites
     * and the game-over image, then loads the title. loadGameImages creates the fixed sprites
     * again for the next game.
     */
    public final void returnToTitle() {
        state = 13;
        repaintIfRunning();
        imgMap = null;
        triggerScripts = null;
        releaseImages();
        abMapData = null;
        spDog = null;
        spBark = null;
        spSplash = null;
        spHit = null;
        imgOver = null;
        System.gc();
        loadTitle();
    }

    public final Sprite spawnSprite(int id, int type, int x, int y) {
        // Returns null once 256 sprites are counted, and for sprite 7 at tile 34, 68.
        if (iSpriteCount >= 256) {
            return null;
        }
        if (id == 7 && x == 34 && y == 68) {
            System.out.println(new StringBuffer().append("x:").append(x).append(" y:").append(y).toString());
            return null;
        }
        // Tile coordinates become pixels with << 4, and phase 4 holds the script until the sprite
        // is placed. The sprite receives the new count, one more than its slot index.
        phase = 4;
        iSpriteCount++;
        vSprites[iSpriteCount - 1] = new Sprite(id, type, iSpriteCount);
        vSprites[iSpriteCount - 1].x = x << 4;
        vSprites[iSpriteCount - 1].y = y << 4;
        if (vSprites[iSpriteCount - 1].type == 6) {
            // A type 6 sprite is centered on its tile. With width 32, x moves 8 px left, so its middle
            // meets the tile's middle.
            vSprites[iSpriteCount - 1].x -= vSprites[iSpriteCount - 1].width / 2 - 8;
            vSprites[iSpriteCount - 1].y -= vSprites[iSpriteCount - 1].height / 2 - 8;
        } else if (vSprites[iSpriteCount - 1].type == 13) {
            // The type 13 sprite sits 8 px into its tile. Its start is kept, and the aim image is
            // loaded along with it.
            vSprites[iSpriteCount - 1].x += 8;
            vSprites[iSpriteCount - 1].y += 8;
            bossStartX = vSprites[iSpriteCount - 1].x;
            bossStartY = vSprites[iSpriteCount - 1].y;
            imgAim = GameCanvas.loadImage("/ui/aim.png");
        } else if (vSprites[iSpriteCount - 1].type == 10) {
            // A type 10 sprite is centered on a 32 px area that starts at its tile; both axes are
            // offset by 16 - width / 2.
            vSprites[iSpriteCount - 1].x += 16 - vSprites[iSpriteCount - 1].width / 2;
            vSprites[iSpriteCount - 1].y += 16 - vSprites[iSpriteCount - 1].width / 2;
        } else if (vSprites[iSpriteCount - 1].type == 7) {
            // random enemies come in pairs and start hidden
            hasRandomEnemy = true;
            spRandom = vSprites[iSpriteCount - 1];
            spRandom.alive = false;
            iSpriteCount++;
            vSprites[iSpriteCount - 1] = new Sprite(id, type, iSpriteCount);
            spRandom2 = vSprites[iSpriteCount - 1];
            spRandom2.alive = false;
        }
        phase = 3;
        // For a type 7 pair the returned sprite is the second one, so a route from an 'E' line
        // goes to spRandom2.
        return vSprites[iSpriteCount - 1];
    }

    /**
     * Puts up the loading screen before slow work and requests the repaint at once, so it shows
     * while the loading runs.
     */
    public final void readyLoading() {
        state = 13;
        // While GameCanvas.loadingLock is set, keyPressed drops presses in state 11 and keyReleased drops every
        // release.
        GameCanvas.loadingLock = true;
        repaintIfRunning();
    }

    /**
     * Stores the checkpoint that the respawn in run uses, then returns to play. A 'C' script line
     * calls it.
     */
    public final void savePosition() {
        savedX = spDog.x;
        savedY = spDog.y;
        savedDir = spDog.facing;
        state = 11;
    }

    /**
     * Replaces the line list with a new one. loadTitle calls it before loading the title script.
     */
    public static void initScriptLines() {
        scriptLines = new Vector();
    }

    public final boolean loadScriptFile(String name) {
        String filePath = new StringBuffer().append("/sd/").append(langDir).append(name).toString();
        loadTotal = 0;
        if (filePath == null) {
            return false;
        }
        phase = 4;
        // A newline is appended so the last line is split off like the others.
        String scriptData = new StringBuffer().append(GameCanvas.readUtfResource(filePath)).append('\n').toString();
        int lineStart = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        for (int j = 0; j < scriptData.length(); j++) {
            if (scriptData.charAt(j) == '\n') {
                String trimmedLine = new String(scriptData.substring(lineStart, j).trim());
                // The next line starts at this newline, and the trim removes it.
                lineStart = j;
                if (trimmedLine.trim().length() > 0) {
                    // lines before the first one starting with '2' count as loading work
                    if (trimmedLine.charAt(0) == '2' && loadTotal == 0) {
                        loadTotal = scriptLines.size();
                    }
                    scriptLines.addElement(trimmedLine);
                }
            }
        }
        // When no line starts with '2', or the very first line does, the whole script counts as
        // loading work.
        if (loadTotal == 0) {
            loadTotal = scriptLines.size();
        }
        System.gc();
        phase = 3;
        return true;
    }

    /**
     * Runs one script command, chosen by its first character, with its arguments taken from the
     * tokens. Unknown letters do nothing, and every command returns true.
     */
    public final boolean runScriptLine(String line) {
        String text;
        int margin;
        switch (line.charAt(0)) {
            case 'A': {
                // 'A n s1 ... sn' sets n menu items from the tokens that follow.
                int count = getIntToken(line, 1);
                menuItems = new String[count];
                for (int i = 0; i < count; i++) {
                    menuItems[i] = GameCanvas.getTokenAt(line, i + 2);
                }
                return true;
            }
            case 'B':
                readyLoading();
                return true;
            case 'C':
                savePosition();
                return true;
            case 'D':
                // 'D map tileset' loads a level.
                loadLevel(GameCanvas.getTokenAt(line, 1), GameCanvas.getTokenAt(line, 2));
                return true;
            case 'E': {
                // 'E id type x y n' spawns a sprite at tile x, y. When n is above 0 it reads n
                // route legs, each a direction letter followed by a length in tiles.
                Sprite sprite = spawnSprite(getIntToken(line, 1), getIntToken(line, 2), getIntToken(line, 3), getIntToken(line, 4));
                int count;
                if ((count = getIntToken(line, 5)) > 0) {
                    sprite.routeDirs = new byte[count];
                    sprite.routeTable = new int[count];
                    for (int i = 0; i < count; i++) {
                        String dir = GameCanvas.getTokenAt(line, 6 + i * 2);
                        if (dir.equals("L")) {
                            sprite.routeDirs[i] = 2;
                        } else if (dir.equals("R")) {
                            sprite.routeDirs[i] = 4;
                        } else if (dir.equals("U")) {
                            sprite.routeDirs[i] = 3;
                        } else if (dir.equals("D")) {
                            sprite.routeDirs[i] = 1;
                        }
                        // The first leg also sets facing and then indexes sequences with facing - 1. A letter
                        // other than L, R, U or D leaves 0 there, and that index becomes -1.
                        if (i == 0) {
                            sprite.facing = sprite.routeDirs[0];
                            sprite.currentFrames = sprite.sequences[sprite.facing - 1].frameIds;
                        }
                        sprite.routeTable[i] = getIntToken(line, 7 + i * 2) << 4;
                    }
                }
                return true;
            }
            case 'F':
                // 'F x y' places the dog at tile x, y.
                placeDog(getIntToken(line, 1), getIntToken(line, 2), true);
                return true;
            case 'G': {
                // 'G L|R|U|D' turns the dog; the facing numbers are 2, 4, 3 and 1.
                String dir = GameCanvas.getTokenAt(line, 1);
                if (dir.equals("L")) {
                    spDog.setFacing(2);
                    return true;
                }
                if (dir.equals("R")) {
                    spDog.setFacing(4);
                    return true;
                }
                if (dir.equals("U")) {
                    spDog.setFacing(3);
                    return true;
                }
                if (dir.equals("D")) {
                    spDog.setFacing(1);
                }
                return true;
            }
            case 'H':
                // 'H text flag' shows a dialog, and the second token puts the portrait on the
                // left. showDialog holds the script until the dialog closes.
                showDialog(GameCanvas.getTokenAt(line, 1));
                talkLeft = isTrueToken(line, 2);
                return true;
            case 'I':
                // 'I n' sets the chapter and loads its extras: the special-tile effect and boss
                // HUD for level 5, rain for level 2 and a fresh snowfall for level 4.
                level = getIntToken(line, 1);
                if (level == 3 || level == 5) {
                    normalLevel = false;
                }
                if (level == 5) {
                    imgTileFx = GameCanvas.loadImage("/map/yj.png");
                    imgBossHead = GameCanvas.loadImage("/ui/bosshead.png");
                    imgBossHp = GameCanvas.loadImage("/ui/bosshp.png");
                    imgTalk = GameCanvas.loadImage("/ui/talk.png");
                }
                if (level == 2) {
                    imgRain = GameCanvas.loadImage("/map/rain.png");
                }
                if (level == 4) {
                    for (int i = 0; i < 20; i++) {
                        flakeX[i] = randomRange(0, GameCanvas.screenWidth);
                        flakeY[i] = randomRange(0, GameCanvas.screenHeight);
                        flakeSize[i] = randomRange(0, 3);
                        windTarget = random.nextInt() % 2 == 0 ? 0 : random.nextInt() % 10;
                    }
                }
                return true;
            case 'J':
                // 'J text' sets the intro text, wrapped to screenWidth - 20.
                introText = GameCanvas.textWrap(GameCanvas.getTokenAt(line, 1), GameCanvas.screenWidth - 20);
                return true;
            case 'K':
                text = GameCanvas.getTokenAt(line, 1);
                margin = 30;
                break;
            case 'L':
                bossActive = true;
                return true;
            case 'M':
                // 'M' opens the results screen, state 111. The tally starts from 0 and the intro
                // animation is timed from iTimerCount 0.
                loadTotal = 0;
                imgMc = GameCanvas.loadImage("/ui/mc.png");
                imgMc2 = GameCanvas.loadImage("/ui/mc2.png");
                imgMcNum = GameCanvas.loadImage("/ui/mcnum.png");
                counter = 0;
                state = 111;
                iTimerCount = 0;
                return true;
            case 'N':
                text = GameCanvas.getTokenAt(line, 1);
                margin = 2;
                break;
            case 'O':
                text = GameCanvas.getTokenAt(line, 1);
                margin = 30;
                break;
            default:
                return true;
        }
        // K, N and O share this step: the text is wrapped to GameCanvas.screenWidth minus the margin, 30 or 2 px.
        infoText = GameCanvas.textWrap(text, GameCanvas.screenWidth - margin);
        return true;
    }

    /**
     * run calls this once per frame. In phase 3 it runs the line at scriptPos and advances. After
     * the last line it switches to phase 5, which lets walk fire triggers, and clears the list. In
     * phases 4 and 5 it does nothing.
     */
    public final void processScript() {
        if (phase == 3) {
            if (scriptPos < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptPos));
                // scriptPos moves on after the command, so a command that holds the script with
                // phase 4 resumes at the line that follows.
                scriptPos++;
                return;
            }
            phase = 5;
            scriptLines.removeAllElements();
            loadTotal = 0;
        }
    }

    /**
     * Opens the in-game menu, state 18, with the first item chosen and the labels from 00.sd.
     * iTimerCount stops while the menu is open.
     */
    public final void openMenu() {
        sel = 0;
        loadScriptFile("00.sd");
        state = 18;
    }

    /**
     * Draws a white box with a black outline and 8 px corners; paint puts it behind dialog text.
     */
    public static void drawRoundBox(Graphics g, int x1, int y1, int width, int height) {
        g.setColor(16777215);
        g.fillRoundRect(x1, y1, width, height, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x1, y1, width, height, 8, 8);
    }

    /**
     * Returns a random value from min inclusive to max exclusive, or -1 when the range is empty.
     * randomRange(wind - 1, wind + 2) yields wind - 1, wind or wind + 1.
     */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return -1;
        }
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Steps the snow once. wind moves one toward windTarget every fourth frame, each flake drifts
     * sideways by roughly wind and falls 1 px, and a flake put back at an edge gets a new size.
     */
    public final void updateFlakes() {
        if (wind < windTarget && (iTimerCount & 3) == 0) {
            wind++;
        }
        if (wind > windTarget && (iTimerCount & 3) == 0) {
            wind--;
        }
        for (int i = 0; i < 20; i++) {
            int drift = randomRange(wind - 1, wind + 2);
            flakeX[i] += drift;
            flakeY[i]++;
            // Flakes leaving a side re-enter at the other side within the top three quarters.
            // Flakes falling below GameCanvas.screenHeight + 5 restart above the top, but only while windTarget is 0.
            if (flakeX[i] < -10) {
                flakeX[i] = randomRange(GameCanvas.screenWidth, GameCanvas.screenWidth + 10);
                flakeY[i] = randomRange(0, GameCanvas.screenHeight * 3 >> 2);
            } else if (flakeX[i] > GameCanvas.screenWidth + 10) {
                flakeX[i] = randomRange(-10, 0);
                flakeY[i] = randomRange(0, GameCanvas.screenHeight * 3 >> 2);
            } else {
                if (flakeY[i] <= GameCanvas.screenHeight + 5 || windTarget != 0) {
                    continue;
                }
                flakeX[i] = randomRange(0, GameCanvas.screenWidth);
                flakeY[i] = randomRange(-10, 0);
            }
            flakeSize[i] = randomRange(0, 3);
        }
    }

    /**
     * Flakes are white squares of 2 or 3 px, taken from flakeSizes by each flake's size index.
     */
    public final void drawFlakes(Graphics g) {
        g.setColor(16777215);
        for (int i = 0; i < 20; i++) {
            g.fillRect(flakeX[i], flakeY[i], flakeSizes[flakeSize[i]], flakeSizes[flakeSize[i]]);
        }
    }

    // Keeps the off-screen map buffer in step with the scroll position,
    // redrawing only the columns and rows that came into view.
    public final void updateMapScroll() {
        // super.mapBufferStale forces a full rebuild. It resets slotColumns and slotRows to identity so slot n shows column or
        // row n, and it returns the wrap origins wrapCol and wrapRow to 0.
        if (super.mapBufferStale) {
            super.slotColumns = new int[super.viewCols + 1];
            super.slotRows = new int[super.viewRows + 1];
            super.slotCount = super.slotColumns.length;
            for (int i = 0; i < super.slotCount; i++) {
                super.slotColumns[i] = i;
            }
            super.slotCount = super.slotRows.length;
            for (int i = 0; i < super.slotCount; i++) {
                super.slotRows[i] = i;
            }
            GameCanvas.viewX = -mapOffsetX >> 4;
            GameCanvas.viewY = -mapOffsetY >> 4;
            redrawMapBuffer();
            super.wrapRow = 0;
            super.wrapCol = 0;
            super.mapBufferStale = false;
            return;
        }
        // colsMoved and rowsMoved count the whole tiles the view has moved since bufferCol and bufferRow were last set.
        // mapOffsetX going from -30 to -50 gives (50 >> 4) - (30 >> 4) = 3 - 1 = 2 new columns on
        // the right.
        super.colsMoved = (-mapOffsetX >> 4) - super.bufferCol;
        super.rowsMoved = (-mapOffsetY >> 4) - super.bufferRow;
        if (super.colsMoved != 0 || super.rowsMoved != 0) {
            int colStep = 0;
            GameCanvas.viewX = -mapOffsetX >> 4;
            if (super.colsMoved > 0) {
                super.slotCount = super.viewRows + 1;
                for (int n = 0; n < super.colsMoved; n++) {
                    // The buffer is a ring. The slots that held the leftmost colsMoved columns are reused
                    // for the colsMoved columns entering on the right, and after the rotation below their
                    // slotColumns value becomes their new place at the right end. Nothing is shifted inside
                    // the image.
                    int destX = findColumn(super.colsMoved - 1 - n) << 4;
                    // col is the map column entering the view. With colsMoved 2, 15 slots and
                    // viewX 10, the slot showing column 1 gets map column 24 and the slot showing
                    // column 0 gets 23. The rotation below then makes them columns 14 and 13.
                    int col = GameCanvas.viewX + super.viewCols - colStep;
                    // The slot is filled with the buffer's black first, so cells outside the map
                    // stay black.
                    super.mapBufferGraphics.fillRect(destX, 0, tileW, super.mapBuffer.getHeight());
                    if (col >= 0 && col < mapWidth) {
                        for (int row = skipRows; row < super.slotCount; row++) {
                            if (GameCanvas.viewY + super.slotRows[row] >= 0 && GameCanvas.viewY + super.slotRows[row] < mapHeight) {
                                GameCanvas.tileNumber = GameCanvas.groundLayer[col][GameCanvas.viewY + super.slotRows[row]];
                                if (GameCanvas.tileNumber != 0) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[col][GameCanvas.viewY + super.slotRows[row]] & 7, destX, (row << 4) - skipRows * 16, 20);
                                }
                                GameCanvas.tileNumber = GameCanvas.upperLayer[col][GameCanvas.viewY + super.slotRows[row]];
                                if (GameCanvas.tileNumber != 0 && level == 5) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[col][GameCanvas.viewY + super.slotRows[row]] >> 3, destX, (row << 4) - skipRows * 16, 20);
                                }
                            }
                        }
                    }
                    colStep++;
                }
                super.slotCount = super.slotColumns.length;
                // drawMapBuffer splits the blit at wrapCol and wrapRow. These move with each scroll.
                super.wrapCol = (super.wrapCol + 1) % super.slotCount;
                for (int n = 0; n < super.slotCount; n++) {
                    // Every slot's position turns by colsMoved, so slotColumns keeps mapping a buffer slot to its
                    // on-screen column.
                    super.slotColumns[n] = (super.slotColumns[n] + super.slotCount - super.colsMoved) % super.slotCount;
                }
                super.bufferCol = GameCanvas.viewX;
            } else if (super.colsMoved < 0) {
                super.slotCount = super.viewRows + 1;
                for (int n = super.viewCols; n > super.viewCols + super.colsMoved; n--) {
                    // Moving left, the slots at the right end are reused. With colsMoved -2 and 15
                    // slots, the slots showing columns 13 and 14 receive map columns viewX and
                    // viewX + 1 and rotate to 0 and 1.
                    int destX = findColumn(super.viewCols + super.colsMoved + 1 + colStep) << 4;
                    int col = GameCanvas.viewX + colStep;
                    super.mapBufferGraphics.fillRect(destX, 0, tileW, super.mapBuffer.getHeight());
                    if (col >= 0 && col < mapWidth) {
                        for (int row = skipRows; row < super.slotCount; row++) {
                            if (GameCanvas.viewY + super.slotRows[row] >= 0 && GameCanvas.viewY + super.slotRows[row] < mapHeight) {
                                GameCanvas.tileNumber = GameCanvas.groundLayer[col][GameCanvas.viewY + super.slotRows[row]];
                                if (GameCanvas.tileNumber != 0) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[col][GameCanvas.viewY + super.slotRows[row]] & 7, destX, (row << 4) - skipRows * 16, 20);
                                }
                                GameCanvas.tileNumber = GameCanvas.upperLayer[col][GameCanvas.viewY + super.slotRows[row]];
                                if (GameCanvas.tileNumber != 0 && level == 5) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[col][GameCanvas.viewY + super.slotRows[row]] >> 3, destX, (row << 4) - skipRows * 16, 20);
                                }
                            }
                        }
                    }
                    colStep++;
                }
                super.slotCount = super.slotColumns.length;
                super.wrapCol = (super.wrapCol + super.slotCount - 1) % super.slotCount;
                for (int n = 0; n < super.slotCount; n++) {
                    // colsMoved is negative here, so (slotColumns - colsMoved) is slotColumns plus its size and the remainder stays
                    // non-negative.
                    super.slotColumns[n] = (super.slotColumns[n] - super.colsMoved) % super.slotCount;
                }
                super.bufferCol = GameCanvas.viewX;
            }
            // Columns are handled before rows and viewX is already updated, so the rows drawn
            // below use the new column mapping.
            GameCanvas.viewY = -mapOffsetY >> 4;
            int rowStep = 0;
            if (super.rowsMoved > 0) {
                super.slotCount = super.viewCols + 1;
                for (int n = 0; n < super.rowsMoved; n++) {
                    int destY = findRow(super.rowsMoved - 1 - n) << 4;
                    // Rows follow the same ring scheme with slotRows and findRow. Each row is
                    // drawn across slotColumns so it lines up with the columns as they are now
                    // rotated.
                    int row = GameCanvas.viewY + super.viewRows - rowStep;
                    super.mapBufferGraphics.fillRect(0, destY, super.mapBuffer.getWidth(), tileH);
                    if (row >= 0 && row < mapHeight) {
                        for (int col = 0; col < super.slotCount; col++) {
                            if (GameCanvas.viewX + super.slotColumns[col] >= 0 && GameCanvas.viewX + super.slotColumns[col] < mapWidth) {
                                GameCanvas.tileNumber = GameCanvas.groundLayer[GameCanvas.viewX + super.slotColumns[col]][row];
                                if (GameCanvas.tileNumber != 0) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[GameCanvas.viewX + super.slotColumns[col]][row] & 7, col << 4, destY, 20);
                                }
                                GameCanvas.tileNumber = GameCanvas.upperLayer[GameCanvas.viewX + super.slotColumns[col]][row];
                                if (GameCanvas.tileNumber != 0 && level == 5) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[GameCanvas.viewX + super.slotColumns[col]][row] >> 3, col << 4, destY, 20);
                                }
                            }
                        }
                    }
                    rowStep++;
                }
                super.slotCount = super.slotRows.length;
                super.wrapRow = (super.wrapRow + 1) % super.slotCount;
                for (int n = 0; n < super.slotCount; n++) {
                    super.slotRows[n] = (super.slotRows[n] + super.slotCount - super.rowsMoved) % super.slotCount;
                }
            } else {
                // With no vertical movement the method ends here, and bufferRow is left unchanged.
                if (super.rowsMoved >= 0) {
                    return;
                }
                super.slotCount = super.viewCols + 1;
                for (int n = super.viewRows; n > super.viewRows + super.rowsMoved; n--) {
                    int destY = findRow(super.viewRows + super.rowsMoved + 1 + rowStep) << 4;
                    int row = GameCanvas.viewY + rowStep;
                    super.mapBufferGraphics.fillRect(0, destY, super.mapBuffer.getWidth(), tileH);
                    if (row >= 0 && row < mapHeight) {
                        for (int col = 0; col < super.slotCount; col++) {
                            if (GameCanvas.viewX + super.slotColumns[col] >= 0 && GameCanvas.viewX + super.slotColumns[col] < mapWidth) {
                                GameCanvas.tileNumber = GameCanvas.groundLayer[GameCanvas.viewX + super.slotColumns[col]][row];
                                if (GameCanvas.tileNumber != 0) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[GameCanvas.viewX + super.slotColumns[col]][row] & 7, col << 4, destY, 20);
                                }
                                GameCanvas.tileNumber = GameCanvas.upperLayer[GameCanvas.viewX + super.slotColumns[col]][row];
                                if (GameCanvas.tileNumber != 0 && level == 5) {
                                    GameCanvas.drawRegion(super.mapBufferGraphics, imgMap, super.tileSrcX[GameCanvas.tileNumber - 1], super.tileSrcY[GameCanvas.tileNumber - 1], tileW, tileH,
                                            GameCanvas.tileTransforms[GameCanvas.viewX + super.slotColumns[col]][row] >> 3, col << 4, destY, 20);
                                }
                            }
                        }
                    }
                    rowStep++;
                }
                super.slotCount = super.slotRows.length;
                super.wrapRow = (super.wrapRow + super.slotCount - 1) % super.slotCount;
                for (int n = 0; n < super.slotCount; n++) {
                    // rowsMoved is negative, so subtracting it adds, and the remainder cannot go below 0.
                    super.slotRows[n] = (super.slotRows[n] - super.rowsMoved) % super.slotCount;
                }
            }
            super.bufferRow = GameCanvas.viewY;
        }
    }

    /**
     * This is the inverse of slotColumns: the buffer slot currently shown at screen column i, or -1 when no
     * slot has it.
     */
    public final int findColumn(int i) {
        for (int n = 0; n < super.slotColumns.length; n++) {
            if (super.slotColumns[n] == i) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Same lookup as findColumn, for slotRows.
     */
    public final int findRow(int i) {
        for (int n = 0; n < super.slotRows.length; n++) {
            if (super.slotRows[n] == i) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Fills the whole buffer from viewX, viewY with the slots in identity order, then records that
     * position in bufferCol and bufferRow for the incremental updates. Tile number n comes from
     * tileset cell n - 1: on an 8-column tileset, number 11 is at x 32, y 16. The upper layer goes
     * into the buffer only on level 5.
     */
    public final void redrawMapBuffer() {
        Graphics buffer;
        (buffer = super.mapBuffer.getGraphics()).setColor(0);
        buffer.fillRect(0, skipRows * 16, super.mapBuffer.getWidth(), super.mapBuffer.getHeight());
        int cols = super.viewCols + 1;
        int rows = super.viewRows + 1;
        for (int col = 0; col < cols; col++) {
            if (GameCanvas.viewX + col >= 0 && GameCanvas.viewX + col < mapWidth) {
                for (int row = skipRows; row < rows; row++) {
                    if (GameCanvas.viewY + row >= 0 && GameCanvas.viewY + row < mapHeight) {
                        GameCanvas.tileNumber = GameCanvas.groundLayer[GameCanvas.viewX + col][GameCanvas.viewY + row];
                        super.cellX = col << 4;
                        super.cellY = (row << 4) - skipRows * 16;
                        if (GameCanvas.tileNumber != 0) {
                            super.srcX = (GameCanvas.tileNumber - 1) % GameCanvas.tilesetCols << 4;
                            super.srcY = (GameCanvas.tileNumber - 1) / GameCanvas.tilesetCols << 4;
                            GameCanvas.drawRegion(buffer, imgMap, super.srcX, super.srcY, tileW, tileH, GameCanvas.tileTransforms[GameCanvas.viewX + col][GameCanvas.viewY + row] & 7,
                                    super.cellX, super.cellY, 20);
                        }
                        GameCanvas.tileNumber = GameCanvas.upperLayer[GameCanvas.viewX + col][GameCanvas.viewY + row];
                        if (GameCanvas.tileNumber != 0 && level == 5) {
                            super.srcX = (GameCanvas.tileNumber - 1) % GameCanvas.tilesetCols << 4;
                            super.srcY = (GameCanvas.tileNumber - 1) / GameCanvas.tilesetCols << 4;
                            GameCanvas.drawRegion(buffer, imgMap, super.srcX, super.srcY, tileW, tileH, GameCanvas.tileTransforms[GameCanvas.viewX + col][GameCanvas.viewY + row] >> 3,
                                    super.cellX, super.cellY, 20);
                        }
                    }
                }
            }
        }
        super.bufferCol = GameCanvas.viewX;
        super.bufferRow = GameCanvas.viewY;
    }

    // The buffer wraps around, so it is drawn in up to four clipped pieces.
    public final void drawMapBuffer(Graphics g) {
        // bufferX is the sub-tile part of the scroll. mapOffsetX -37 gives -37 + (37 >> 4 << 4) = -37 +
        // 32 = -5, so the buffer starts 5 px left of the screen.
        super.bufferX = mapOffsetX + (-mapOffsetX >> 4 << 4);
        super.bufferY = mapOffsetY + (-mapOffsetY >> 4 << 4) + skipRows * 16;
        super.bufferX += shakeX;
        super.bufferY += shakeY;
        // wrapCol and wrapRow both 0 mean the buffer is not wrapped and goes out in one blit.
        if (super.wrapCol == 0 && super.wrapRow == 0) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(super.mapBuffer, super.bufferX, super.bufferY, 20);
        } else if (super.wrapRow == 0) {
            // split is the screen x where the buffer's column 0 lands, after the viewCols + 1 - wrapCol
            // columns from slot wrapCol onward.
            int split = (super.viewCols + 1 - super.wrapCol << 4) + super.bufferX;
            g.setClip(0, 0, split, GameCanvas.screenHeight);
            // The left piece shows the slots from wrapCol onward, and the right piece shows the
            // slots before wrapCol, starting where the left piece ends.
            g.drawImage(super.mapBuffer, super.bufferX - (super.wrapCol << 4), super.bufferY, 20);
            g.setClip(split, 0, GameCanvas.screenWidth - split, GameCanvas.screenHeight);
            g.drawImage(super.mapBuffer, split, super.bufferY, 20);
        } else if (super.wrapCol == 0) {
            int split = (super.viewRows + 1 - super.wrapRow << 4) + super.bufferY;
            g.setClip(0, 0, GameCanvas.screenWidth, split);
            g.drawImage(super.mapBuffer, super.bufferX, super.bufferY - (super.wrapRow << 4), 20);
            g.setClip(0, split, GameCanvas.screenWidth, GameCanvas.screenHeight - split);
            g.drawImage(super.mapBuffer, super.bufferX, split, 20);
        } else {
            // Both axes are wrapped. splitX and splitY cut the screen into four quadrants, and each one
            // shows the matching buffer piece.
            super.splitX = (super.viewCols + 1 - super.wrapCol << 4) + super.bufferX;
            super.splitY = (super.viewRows + 1 - super.wrapRow << 4) + super.bufferY;
            super.wrappedX = super.bufferX - (super.wrapCol << 4);
            super.wrappedY = super.bufferY - (super.wrapRow << 4);
            g.setClip(0, 0, super.splitX, super.splitY);
            g.drawImage(super.mapBuffer, super.wrappedX, super.wrappedY, 20);
            g.setClip(super.splitX, 0, GameCanvas.screenWidth - super.splitX, super.splitY);
            g.drawImage(super.mapBuffer, super.splitX, super.wrappedY, 20);
            g.setClip(0, super.splitY, super.splitX, GameCanvas.screenHeight - super.splitY);
            g.drawImage(super.mapBuffer, super.wrappedX, super.splitY, 20);
            g.setClip(super.splitX, super.splitY, GameCanvas.screenWidth - super.splitX, GameCanvas.screenHeight - super.splitY);
            g.drawImage(super.mapBuffer, super.splitX, super.splitY, 20);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Redraws the pause picture: a black background, "Pause" centered and "Resume" at the bottom
     * left.
     */
    private void buildPauseImage() {
        Graphics g;
        (g = imgPause.getGraphics()).setColor(0);
        g.fillRect(0, 0, imgPause.getWidth(), imgPause.getHeight());
        g.setColor(255, 255, 255);
        g.drawString("Resume", 2, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 3, 0);
        g.drawString("Pause", (GameCanvas.screenWidth - GameCanvas.font.stringWidth("Pause")) / 2, (GameCanvas.screenHeight - GameCanvas.font.getHeight()) / 2, 0);
    }
}
