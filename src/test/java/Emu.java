import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator in-process (Headless, record stores in memory) and
 * sends keys through Display.callSerially, so that they are serialised with painting.
 */
final class Emu {

    static GameMidlet midlet;
    static GameScreenCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the named MIDlet in the emulator once per test JVM and returns it. */
    static GameMidlet boot(String midletClass) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory", midletClass});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * A new game from a known state, behind the activation check: the test MIDlet's initGame with
     * empty record stores (or the stores as they are, when keepStores is set) and a new ScoreStore.
     */
    static GameScreenCanvas fresh(boolean keepStores) throws Exception {
        boot("TestGameMidlet");
        final GameScreenCanvas old = canvas != null ? canvas : shown(null);
        stopTicks(old);
        if (!keepStores) {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
        resetStatics();
        midlet.savedLevel = 0;
        midlet.initGame();
        canvas = shown(old);
        return canvas;
    }

    /** The game's statics as a new start of the program has them. */
    private static void resetStatics() throws Exception {
        GameMidlet.canSave = true;
        GameMidlet.unlockedLevel = 0;
        GameMidlet.gameLevel = 0;
        GameMidlet.totalScore = 0;
        MusicPlayer.enabled = false;
        set(ScoreStore.class, null, "instance", null);
    }

    /**
     * Ends the MIDlet as Exit does and starts it again in the same emulator, whose record stores
     * live on: a new start of the program.
     */
    static GameScreenCanvas restart() throws Exception {
        stopTicks(canvas);
        resetStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the new MIDlet", 10000, new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = shown(canvas);
        return canvas;
    }

    /** Waits until the display shows a canvas other than old, and returns it. */
    private static GameScreenCanvas shown(final GameScreenCanvas old) throws Exception {
        final Display d = Display.getDisplay(midlet);
        waitFor("the game canvas", 10000, new Condition() {
            public boolean holds() {
                return d.getCurrent() instanceof GameScreenCanvas && d.getCurrent() != old;
            }
        });
        return (GameScreenCanvas) d.getCurrent();
    }

    static GameScreenCanvas fresh() throws Exception {
        return fresh(false);
    }

    @SuppressWarnings("deprecation")
    static void stopTicks(GameScreenCanvas c) throws Exception {
        ((Thread) get(c, "loopThread")).stop();
    }

    /** From a fresh start through the sound prompt (music off) and the splash to the main menu. */
    static GameScreenCanvas toMenu(boolean canSave) throws Exception {
        fresh();
        GameMidlet.canSave = canSave;
        return fromStartToMenu();
    }

    static GameScreenCanvas fromStartToMenu() throws Exception {
        waitState(2);
        key(-7);
        waitState(4);
        waitFor("the splash to settle", 20000, new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) get(canvas, "splashDone")).booleanValue();
            }
        });
        key(53);
        waitState(5);
        return canvas;
    }

    /** Presses a menu key and waits for the carousel to come to rest on the expected item. */
    static void menuStep(int code, final int expected) throws Exception {
        key(code);
        waitFor("menu item " + expected, 5000, new Condition() {
            public boolean holds() throws Exception {
                return canvas.menuSelection[0] == expected && !((Boolean) get(canvas, "scrollForward")).booleanValue()
                        && !((Boolean) get(canvas, "scrollBackward")).booleanValue();
            }
        });
    }

    interface Task {
        void run() throws Exception;
    }

    /** Runs the task on the display's thread, between two paints, and waits for it. */
    static void ui(final Task task) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait(5000);
            }
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    /**
     * A fresh start taken straight into the transition that the cutscenes end in, so that the
     * canvas builds and starts the game on the given level. Hints are on only when asked for.
     */
    static GameScreen toGame(final int level, boolean hints) throws Exception {
        fresh();
        ui(new Task() {
            public void run() throws Exception {
                GameMidlet.gameLevel = level;
                GameMidlet.hintsEnabled = hints;
                canvas.fadeStep = 0;
                set(canvas, "nextScreen", (byte) 9);
                canvas.screenState = 14;
            }
        });
        waitState(9);
        return canvas.gameWorld;
    }

    /** The way a player takes: main menu, New Game, level select, the three cutscenes. */
    static GameScreen toGameByMenu(int level, boolean hints) throws Exception {
        toMenu(true);
        GameMidlet.unlockedLevel = level;
        key(-5);
        waitState(7);
        for (int i = 0; i < level; i++) {
            key(-2);
        }
        keys(-5, -5, -5);
        GameMidlet.hintsEnabled = hints;
        key(-5);
        waitState(9);
        return canvas.gameWorld;
    }

    static PlayerCharacter hero() throws Exception {
        return ((PlayerCharacter[]) get(canvas.gameWorld, "hero"))[0];
    }

    static Runner[] enemies() throws Exception {
        return (Runner[]) get(canvas.gameWorld, "enemies");
    }

    static LevelScroller layer(int i) throws Exception {
        return ((LevelScroller[]) get(canvas.gameWorld, "backgrounds"))[i];
    }

    /** Waits for the walk-in to end and play to begin (hero state 1 or later). */
    static void waitPlay() throws Exception {
        waitFor("play", 10000, new Condition() {
            public boolean holds() throws Exception {
                return hero().state != 0;
            }
        });
    }

    /** A tap, as the host sends it: pressed, then released. */
    static void key(final int code) throws Exception {
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            }
        });
        Thread.sleep(250);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // let the display thread finish the event (a key or a frame) that made the condition hold
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            ui(new Task() {
                public void run() {
                }
            });
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("screen state " + state, 20000, new Condition() {
            public boolean holds() {
                return canvas.screenState == state;
            }
        });
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        field(c, name).set(target, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
