import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts Buzz once per JVM in MicroEmulator, headless and in-process, presses its keys
 * as a player would and waits for what the loop thread does.
 */
public final class Midlet {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private Midlet() {
    }

    /** Starts the MIDlet if this JVM has not yet, and waits until the loop runs a menu screen. */
    public static synchronized void start() {
        if (Buzz.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Buzz.jad", "Buzz"});
        }
        waitFor("the first menu screen", () -> GameLoop.screenId >= 59 && !GameLoop.loading && !Renderer.loading);
        GameLoop.paused = false;
    }

    /** Switches to a screen and waits until its init has run. */
    public static void show(int screen) {
        GameLoop.gotoScreen(screen);
        waitForScreen(screen);
    }

    public static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> GameLoop.screenId == screen && !GameLoop.screenChangePending && !GameLoop.loading
                && (!GameLoop.transitionOut || Game.pendingState != 0));
        ticks(2);
    }

    /** Presses and releases a key, giving the loop time to read it. */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameCanvas.instance.keyPressed(keyCode);
            ticks(2);
            GameCanvas.instance.keyReleased(keyCode);
            ticks(1);
        }
    }

    public static void ticks(int n) {
        int end = GameLoop.frameNumber + n;
        long deadline = System.currentTimeMillis() + 5000L;
        while (GameLoop.frameNumber < end && System.currentTimeMillis() < deadline) {
            sleep(5);
        }
    }

    /** Starts play as Menu.confirm does, in a mode and, through a saved game, at a level. */
    public static void startLevel(int mode, int levelIndex) {
        pauseLoop();
        Game.gameMode = mode;
        Menu.resumeSavedGame = true;
        Menu.slot = (byte) levelIndex;
        Game.savedLevel = levelIndex;
        Game.savedScore = 0;
        Game.savedAvatar = 2;
        Game.savedName = "TEST";
        Game.playerName = "TEST";
        Menu.confirm();
        GameLoop.paused = false;
        waitForScreen(20);
    }

    /** Presses fire until the loop leaves the given screens. */
    public static void fireThrough(int... screens) {
        for (int i = 0; i < 40 && java.util.Arrays.stream(screens).anyMatch(s -> s == GameLoop.screenId); i++) {
            press(FIRE);
        }
    }

    /** Stops the loop's ticks, so a test can call the game's update on its own thread. */
    public static void pauseLoop() {
        GameLoop.paused = true;
        sleep(200);
        GameCanvas.clearKeys();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + GameLoop.screenId);
            }
            sleep(5);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
