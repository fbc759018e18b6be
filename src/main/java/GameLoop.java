/*
 * Runs the application's single game thread. run() loads resources and text, then loops until
 * stopRequested, ticking the active screen and repainting it. Screens numbered 59 and above belong
 * to Menu and lower ones to Game. gotoScreen only records a request, and tick performs the switch,
 * so screen setup runs on this thread. paint draws a loading dial while Renderer is loading, then
 * the active screen, then a column-wipe overlay. pauseGame and resumeGame run from the MIDlet and
 * canvas callbacks and share the paused flag with the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {
    public static int screenId;
    public static int nextScreenId;
    public static int previousScreenId;

    public static int elapsedTicks;
    public static int updateCount;

    public static boolean screenChangePending;
    public static boolean loading = true;
    public static int frameNumber;
    public static int frameDelta;
    public static long frameStart;
    public static long lastTickTime;
    public static int targetFps = 30;
    /**
     * Integer division: 1000 / 30 gives 33 and 1000 / 15 gives 66, so the real rate sits slightly
     * above the target.
     */
    public static int frameMillis = 1000 / targetFps;

    public static Display display;
    public static boolean stallCheck = false;
    public static boolean paused;
    public static boolean appStarted;
    public static boolean stopRequested = false;

    /**
     * The first three entries size labels, messages and texts; entries 3 to 10 size the eight
     * resources rows built in run().
     */
    public static final int[] sectionSizes =
    {
        137,
        68,
        70,
        250,
        250,
        250,
        250,
        250,
        250,
        250,
        250
    };

    /**
     * One path per section, in the same order as sectionSizes.
     */
    public static String[] resourcePaths =
    {
        "/lng",
        "/lng",
        "/lng",
        "/q0",
        "/q1",
        "/q2",
        "/q3",
        "/q4",
        "/q5",
        "/q6",
        "/q7"
    };

    public static String[] labels = new String[sectionSizes[0]];
    public static String[] messages = new String[sectionSizes[1]];
    public static String[] texts = new String[sectionSizes[2]];

    public static String[][] resources = new String[8][];

    public static int leftButton = -1;
    public static int rightButton = -1;
    public static boolean transitionOut;
    public static boolean transitionIn;
    public static boolean transitionDone;
    public static int transitionStep;

    public GameLoop() {
        System.gc();
        paused = false;
        frameNumber = 0;
        appStarted = false;
        System.gc();
        new GameCanvas();
    }

    public static void start() {
        System.gc();

        if (!appStarted) {
            appStarted = true;
            display = Display.getDisplay(Buzz.instance);
            display.setCurrent(GameCanvas.instance);
            System.gc();
        } else {
            resumeGame();
        }
    }

    public static void shutdown() {
        try {
            Sound.stop();
            Buzz.instance.destroyApp(true);
            Buzz.instance.notifyDestroyed();
            Buzz.loop = null;
        } catch (Exception e) {
        }
    }

    /**
     * An fps of zero throws ArithmeticException here.
     */
    public static void setFps(int fps) {
        targetFps = fps;
        frameMillis = 1000 / targetFps;
    }

    public final void run() {
        System.gc();

        // Row i takes its size from sectionSizes[3 + i].
        for (int i = 0; i < 8; i++) {
            resources[i] = new String[sectionSizes[3 + i]];
        }

        System.gc();

        Renderer.init();
        Renderer.loadImages();
        Renderer.loadFonts();

        frameDelta = 1;
        lastTickTime = System.currentTimeMillis();
        setFps(15);
        Sound.init();
        TextLoader.load(1, messages, null);
        TextLoader.load(0, labels, null);
        TextLoader.load(2, texts, null);
        System.gc();
        // Append the application version to text 3
        texts[3] = new StringBuffer().append(texts[3]).append(Buzz.instance.getAppProperty("MIDlet-Version")).toString();
        // This only queues screen 59; the first tick performs the switch, so Menu.init runs inside
        // the loop.
        gotoScreen(59);

        while (!stopRequested) {
            if (!paused) {
                try {
                    // Exceptions from a tick are swallowed so one bad frame does not end the
                    // thread; the frame is still counted and painted.
                    tick();
                } catch (Exception e) {
                }

                frameNumber++;
                GameCanvas.instance.repaint();
                // serviceRepaints blocks until the pending paint completes, so painting never
                // overlaps the next tick.
                GameCanvas.instance.serviceRepaints();
            }

            frameStart = System.currentTimeMillis();

            if (frameStart - lastTickTime > 1500L && stallCheck) {
                frameDelta = 1;
                pauseGame();
            }

            // frameDelta counts the whole frame periods that have elapsed. With frameMillis 66 and
            // 140 ms elapsed, it is 2. Under one period, the loop yields until a full period
            // passes and uses 1.
            frameDelta = (int)((frameStart - lastTickTime) / frameMillis);

            if (frameDelta <= 0) {
                frameDelta = 1;

                while (System.currentTimeMillis() - lastTickTime < frameMillis) {
                    Thread.yield();
                }
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }

            // Advancing by whole periods rather than to the current time keeps the remainder, so
            // with 140 ms elapsed the 8 ms left over count toward the next frame.
            lastTickTime += frameDelta * frameMillis;
        }

        shutdown();
        Buzz.loop = null;
    }

    /**
     * Polls every 150 ms for at most 1.5 s until Sound.playing clears, then stops the sound. An
     * active menu with no pending state is sent to state 1. Screens 11 and 26 also record when the
     * pause began. Menu screens other than 85 are sent to 85.
     */
    public static void pauseGame() {
        paused = true;
        long start = System.currentTimeMillis();

        // Wait for the sound to finish, at most 1.5 seconds
        while (Sound.playing && System.currentTimeMillis() - start < 1500L) {
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
        }

        Sound.stop();

        if (Game.menuActive && Game.pendingState == 0) {
            Game.requestState(1);

            if (screenId == 11 || screenId == 26) {
                Game.pauseStartMillis = System.currentTimeMillis();
            }
        }

        if (screenId >= 59 && screenId != 85) {
            gotoScreen(85);
        }
    }

    public static void resumeGame() {
        paused = false;

        // Music is restarted by whichever side owns the current screen; clearing paused lets the
        // loop tick again.
        if (screenId >= 59) {
            Menu.ensureMusic();
        } else {
            Game.ensureMusic();
        }
    }

    public static void gotoScreen(int screen) {
        nextScreenId = screen;
        screenChangePending = true;
    }

    /**
     * loading stays true while init runs, so paint returns early. Exceptions from init are
     * swallowed so loading is still cleared. Keys are cleared so presses made during the switch do
     * not reach the new screen.
     */
    private static void switchScreen(int screen) {
        transitionStep = 0;
        transitionIn = false;
        transitionDone = false;

        try {
            System.gc();
            loading = true;
            previousScreenId = screenId;
            nextScreenId = screen;
            screenId = screen;
            updateCount = 0;
            elapsedTicks = 0;
            screenChangePending = false;
            System.gc();

            if (screen >= 59) {
                Menu.init();
            } else {
                Game.enterState();
            }
        } catch (Exception e) {
        }

        loading = false;
        GameCanvas.clearKeys();
    }

    private static void tick() {
        // Collects garbage every 20 frames.
        if (frameNumber % 20 == 0) {
            System.gc();
        }

        if (screenChangePending || screenId != nextScreenId) {
            switchScreen(nextScreenId);
            // Resetting the tick time keeps the time spent in screen setup from counting as
            // elapsed frames.
            lastTickTime = System.currentTimeMillis();
        }

        if (screenId >= 59) {
            Menu.update();
        } else {
            Game.updateState();
        }

        Sound.update();
        // elapsedTicks advances in frame periods, while updateCount advances by one per tick.
        elapsedTicks += frameDelta;
        updateCount++;
    }

    /**
     * Buttons are hidden during transitions and loading; -1 means no button on that side.
     */
    public static void drawButtons(int leftLabel, int rightLabel) {
        if (transitionOut || transitionIn || transitionDone || Renderer.loading) {
            return;
        }

        if (leftLabel != -1) {
            Renderer.drawSprite(leftLabel, 2, 206, 0, 0);
        }

        if (rightLabel != -1) {
            Renderer.drawSprite(rightLabel, 206, 206, 0, 0);
        }
    }

    public static void paint(Graphics g) {
        if (TextLoader.busy) {
            return;
        }

        if (Renderer.loading) {
            if (Renderer.loadingFrames == 0) {
                Renderer.drawBackground(g, 0, 0, 208, 208);
            }

            // Progress is measured in degrees: 3 of 12 items loaded gives 90, which is printed as
            // 25%.
            int progress = (360 * Renderer.loadedCount) / Renderer.loadTotal;

            if (screenId == 59) {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
            }

            g.setColor(0);
            g.fillRect(0, 146, 208, 46);
            g.setColor(16777215);
            g.fillRect(0, 146, 208, 1);
            g.fillRect(0, 192, 208, 1);
            // The arc starts at 90 degrees, the top, and sweeps counterclockwise as loading
            // advances.
            g.fillArc(156, 156, 26, 26, 90, progress);
            g.drawRoundRect(154, 154, 29, 29, 29, 29);
            g.setColor(0);
            g.fillRoundRect(162, 162, 13, 13, 13, 13);
            Renderer.drawText(g, 1, new StringBuffer().append((progress * 100) / 360).append("%").toString(), 152, 169, 0, 10, -1);
            Renderer.loadingFrames++;
            return;
        }

        if (loading) {
            return;
        }

        if (screenId >= 59) {
            Menu.paint(g);
        } else {
            Game.paint(g);
        }

        // No transition overlay is drawn while a state change is pending or on screen 85.
        if (Game.pendingState != 0 || screenId == 85) {
            return;
        }

        // Eight columns 26 px wide span the 208 px screen. Column i stays fully black while
        // transitionStep is below i, then narrows over four steps. At step i + 1 the shade is 150,
        // giving a width of 15 centred at x + 5. The screen is thus uncovered from left to right,
        // and the wipe ends after 12 steps.
        if (transitionOut) {
            int x = 0;

            g.setColor(0);
            g.fillRoundRect(-10, -5, -10, -5, 5, 5);

            for (int i = 0; i < 8; i++) {
                if (i + 4 > transitionStep) {
                    int shade;

                    if (i > transitionStep) {
                        shade = 255;
                    } else {
                        shade = 50 * (4 - (transitionStep - i));
                    }

                    if (shade == 255) {
                        g.setColor(0);
                        g.fillRect(x, 0, 26, 208);
                    } else if (shade > 0) {
                        int width = shade * 26 >> 8;
                        g.setColor(0);
                        g.fillRect(x + (26 - width >> 1), 0, width + 1, 208);
                    }
                }

                x += 26;
            }

            transitionStep++;

            if (transitionStep >= 12) {
                transitionOut = false;
                transitionStep = 0;
            }
        } else if (transitionIn) {
            int x = 0;

            g.setColor(0);
            g.fillRoundRect(-10, -5, -10, -5, 5, 5);

            for (int i = 0; i < 8; i++) {
                if (i < transitionStep) {
                    int shade;

                    if (transitionStep > i + 4) {
                        shade = 255;
                    } else {
                        shade = 50 * (transitionStep - i);
                    }

                    if (shade == 255) {
                        g.setColor(0);
                        g.fillRect(x, 0, 26, 208);
                    } else if (shade > 0) {
                        int width = shade * 26 >> 8;
                        g.setColor(0);
                        g.fillRect(x + (26 - width >> 1), 0, width, 208);
                    }
                }

                x += 26;
            }

            transitionStep++;

            if (transitionStep > 12) {
                transitionDone = true;
            }
        }
    }
}
