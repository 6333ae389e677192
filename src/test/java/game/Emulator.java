package game;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, once per test JVM, and reaches into it by
 * reflection: its classes come from the emulator's MIDlet class loader, not the test's.
 * Files written with {@link #write} are resources of the running game.
 */
public final class Emulator {
    static final File DATA = new File("target/test-data");
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        DATA.mkdirs();
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclasspath", DATA.getPath(),
                "--propertiesjad", "DOG.jad", "game.DOGMIDlet"});
        awaitTitle();
    }

    /**
     * Starts the MIDlet again, from new classes, once it has ended; the record stores stay. The
     * emulator paints only the first MIDlet, so this one is read, not played.
     */
    static void restart() throws Exception {
        Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        call(common.get(null), "initMIDlet", true);
        await(Emulator::running);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        awaitState(101);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.DOGMIDlet");
    }

    /** Waits for the title menu to take keys, once it has slid into place. */
    private static void awaitTitle() throws Exception {
        await(Emulator::running);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        awaitState(101);
        await(() -> (Integer) get(game(), "titleMenuY") <= 208 - 50);
    }

    static void write(String resource, byte[] data) throws Exception {
        File file = new File(DATA, resource);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object game() throws Exception {
        return get("game.DOGMIDlet", "gameScreen");
    }

    /** A static field when target is a class name, else a field of the object. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getField(name);
            } catch (NoSuchFieldException e) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException e2) {
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count, static when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return ((Number) get("game.Game", "state")).intValue();
    }

    static void awaitState(int state) throws Exception {
        await(() -> state() == state);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (loader == null ? "?" : "" + state()));
            }
            Thread.sleep(10);
        }
    }

    /** From the title, through the chapter select and the intro, to play with the loading lock lifted. */
    static void playChapter(int chapter) throws Exception {
        set(game(), "unlockedLevels", chapter);
        set(game(), "sel", 0);
        press(5);
        set(game(), "sel", chapter - 1);
        press(5);
        press(5);
        awaitPlay();
    }

    /** Waits for play, once the chapter's loading lock is lifted. */
    static void awaitPlay() throws Exception {
        await(() -> state() == 11 && !((Boolean) get("unnamed.GameCanvas", "loadingLock")));
    }

    /** Walks the dog with a direction key held until a dialog opens: showDialog sets the state before its lines. */
    static void walkToDialog(int key) throws Exception {
        call(game(), "keyPressed", key);
        await(() -> state() == 14 && get(game(), "dialogLines") != null);
        call(game(), "keyReleased", key);
    }

    static Object dog() throws Exception {
        return get("game.Game", "spDog");
    }

    static int dog(String field) throws Exception {
        return ((Number) get(dog(), field)).intValue();
    }

    /**
     * Puts the dog on a tile as a lost life does, facing 1 down, 2 left, 3 up or 4 right, while the
     * pause menu holds play.
     */
    static void placeDog(int x, int y, int facing) throws Exception {
        press(6);
        set(dog(), "x", 0);
        set(dog(), "y", 0);
        call(game(), "placeDog", x, y, true);
        call(dog(), "setFacing", facing);
        press(7);
    }

    /** Presses and releases a key as the phone reports it, each handled by the game's loop. */
    static void press(int key) throws Exception {
        hold(key, 0);
    }

    static void hold(int key, long millis) throws Exception {
        call(game(), "keyPressed", key);
        awaitFlagClear("keyPressPending");
        Thread.sleep(millis);
        call(game(), "keyReleased", key);
        awaitFlagClear("keyReleasePending");
    }

    private static void awaitFlagClear(String flag) throws Exception {
        await(() -> state() == -1 || !((Boolean) get("unnamed.GameCanvas", flag)));
    }
}
