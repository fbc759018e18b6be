/*
 * Plays the player's jobs end to end on the one running MIDlet: keys go in through the Midlet
 * helper, and each test waits for the loop thread to reach the expected screen before checking
 * Game, Menu, Sound and Stores fields. The fields are static and outlive each test, so
 * backToTheMenus clears pause, the pending pause state, the cheat and the title cursor before
 * every test. Each test then sets the saved game, slot, sound or vibration fields it depends on
 * before it presses anything.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.media.Player;

/**
 * One test per player's job (../shared/JOBS.md), played through keys on the running MIDlet. Job 1
 * is StartTest and job 13 ExitTest, each in a JVM of its own.
 */
public class JobsTest {
    static final int UP = Midlet.UP, DOWN = Midlet.DOWN, LEFT = Midlet.LEFT, RIGHT = Midlet.RIGHT, FIRE = Midlet.FIRE;

    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
    }

    @Before
    public void backToTheMenus() {
        GameLoop.paused = false;
        Game.pendingState = 0;
        Menu.cheatEnabled = false;
        Menu.lastChoice = 0;
        // Going by way of screen 65 and waiting until previousScreenId is 65 proves the title was
        // entered afresh in this test, not left over from the last one.
        GameLoop.gotoScreen(65);
        Midlet.waitFor("the title", () -> GameLoop.previousScreenId == 65 && GameLoop.screenId == 62);
    }

    /** Presses the digit of the row that holds the right (or a wrong) answer. */
    static void answer(boolean right) {
        Midlet.waitForScreen(11);
        for (int row = 0; row < 4; row++) {
            // The row whose slotPermutation entry is 0 holds the right answer. Its key is '1' plus
            // the row, so row 2 presses the code of '3'.
            if ((Game.slotPermutation[row] == 0) == right) {
                Midlet.press('1' + row);
                break;
            }
        }
        Midlet.waitForScreen(13);
    }

    @Test
    public void job2SoundAtStartSetsTheLevelReadsTheStoresAndOpensTheTitle() {
        // Vibration is saved off in store 2 and then switched on only in memory. Finding it off
        // after the sound screen shows that screen reads the stores back.
        GameCanvas.vibrationEnabled = false;
        Stores.save(2);
        GameCanvas.vibrationEnabled = true;
        Midlet.show(60);
        // RIGHT then FIRE picks play with sound, which turns music on at volume level 2 and starts
        // player 1. DOWN then FIRE below picks silence, which leaves volume level 0.
        Midlet.press(RIGHT, FIRE);
        Midlet.waitForScreen(62);
        assertEquals(65, GameLoop.previousScreenId);
        assertTrue(Sound.musicOn);
        assertEquals(2, Sound.volumeLevel);
        assertEquals(Player.STARTED, Sound.players[1].getState());
        assertFalse(GameCanvas.vibrationEnabled);

        Midlet.show(60);
        Midlet.press(DOWN, FIRE);
        Midlet.waitForScreen(62);
        assertFalse(Sound.musicOn);
        assertEquals(0, Sound.volumeLevel);
    }

    @Test
    public void job3TitleOpensEachOfItsSixChoices() {
        // Entry i of this list is reached with i RIGHT presses from the first choice, so entry 3
        // takes three presses and opens screen 67. lastChoice is reset before each entry so the
        // cursor starts at the first choice.
        int[] screens = {82, 76, 63, 67, 66, 64};
        for (int i = 0; i < screens.length; i++) {
            Menu.lastChoice = 0;
            Midlet.show(62);
            for (int k = 0; k < i; k++) {
                Midlet.press(RIGHT);
            }
            Midlet.press(FIRE);
            Midlet.waitForScreen(screens[i]);
        }
    }

    @Test
    public void job4NewGameTakesAvatarAndNameThenFirstRunPagesAndTheFirstLevel() {
        // With no saved game, fire on screen 82 leads to avatar screen 69; job8 shows that a saved
        // game leads to screen 71 instead.
        Menu.hasSavedGame = false;
        Midlet.show(82);
        Midlet.press(FIRE);
        Midlet.waitForScreen(69);
        Midlet.press(FIRE);
        Midlet.waitForScreen(70);
        Midlet.press(DOWN, FIRE);
        // Name editing counts as done once input is no longer active and its timer has run down.
        // Only then does UP, FIRE take the name and move on to the first-run pages.
        Midlet.waitFor("name editing", () -> !Menu.inputActive && Menu.inputTimer == 0);
        Midlet.press(UP, FIRE);
        Midlet.waitForScreen(33);
        assertEquals(1, Game.avatar);
        assertEquals("QYR1", Game.playerName);
        assertTrue(Game.textLines[0].indexOf("QYR1") >= 0);
        Midlet.fireThrough(33);
        Midlet.waitForScreen(20);
        assertEquals(0, Game.level);
    }

    @Test
    public void job4QuickStartPlaysUnderTheDefaultName() {
        Menu.hasSavedGame = false;
        Midlet.show(69);
        Midlet.press(DOWN, FIRE);
        Midlet.waitForScreen(33);
        // Quick start uses Menu.codeHeader as the player's name.
        assertEquals(Menu.codeHeader, Game.playerName);
    }

    @Test
    public void job5LevelRunsFromIntroThroughQuestionsAndSummaryToTheNextLevel() {
        // Music is switched on so that a right answer creates players 6 and 7.
        Sound.musicOn = true;
        Midlet.startLevel(0, 0);
        Midlet.fireThrough(20, 21, 22, 1, 2);
        answer(true);
        assertTrue(Game.isWin);
        assertNotNull(Sound.players[6]);
        assertNotNull(Sound.players[7]);
        // The point reaches the score a few ticks after the answer, so the test waits for it
        // rather than checking at once.
        Midlet.waitFor("the point", () -> Game.score == 1);
        Midlet.fireThrough(13, 29, 1, 2);
        answer(false);
        assertFalse(Game.isWin);
        assertEquals(1, Game.lossCount);

        Midlet.fireThrough(13, 29, 1, 2);
        answer(true);
        Midlet.fireThrough(13, 29, 1, 2);
        Midlet.waitForScreen(11);
        // Emptying the time pool while screen 11 is up forces a timeout, which leads to screen 14
        // and counts as a loss.
        Game.timeLeft = 0;
        Midlet.waitForScreen(14);
        assertEquals("a timeout ends the run of right answers", 0, Game.winsInRow);
        assertEquals(2, Game.lossCount);

        // A score of 5 earns one star on level 0. selectedIndex is one less than the stars, so 0
        // here, and levelStars[0] is 1 below.
        Game.score = 5;
        Midlet.fireThrough(14, 5, 23);
        Midlet.waitForScreen(30);
        assertEquals(0, Game.selectedIndex);
        Midlet.fireThrough(30);
        // Fire is held back until the results screen reaches phase 4 and has run more than 10
        // ticks in it.
        Midlet.waitFor("the statistics", () -> Game.phase == 4 && Game.phaseTicks > 10);
        Midlet.fireThrough(31);
        Midlet.waitForScreen(20);
        assertEquals(1, Game.level);
        assertEquals(1, Game.levelStars[0]);
        assertTrue(Menu.slotDone[0]);
        assertEquals(5, Menu.statValues[0][0]);
        // The record carries the name "TEST" that startLevel gave the player.
        assertEquals("TEST", Menu.statLabels[0][0]);
    }

    @Test
    public void job6LevelsTwoFourAndFiveOpenTheirOwnScreens() {
        // Level index 2 opens wheel screen 17, where one fire makes one pick. pathTaken counts the
        // picked wedge, and the first card dealt comes from that wedge's section.
        Midlet.startLevel(1, 2);
        Midlet.fireThrough(20, 21);
        Midlet.waitForScreen(17);
        Midlet.press(FIRE);
        Midlet.waitForScreen(1);
        assertEquals(1, Game.pickCount);
        assertEquals(1, Game.pathTaken[Game.cardLevels[0]]);
        assertEquals(Game.cardLevels[0], Game.deckOrder[0] >> 9);

        Midlet.startLevel(1, 4);
        Midlet.fireThrough(20, 21, 22);
        Midlet.waitForScreen(26);
        // Keys are pressed only once the board has finished sliding in, so they are not pressed
        // while slideOffset is still moving.
        Midlet.waitFor("the board", () -> ChoiceBoard.slideOffset == 0);
        Midlet.press(DOWN, FIRE);
        Midlet.waitForScreen(1);
        assertEquals(3, Game.targetWins);

        Midlet.startLevel(1, 5);
        Midlet.fireThrough(20, 21, 22, 1, 2);
        answer(true);
        // On level 5 a right answer leaves the score at 0 once the bonus has run. Fire then opens
        // box screen 24, where taking a box adds its value, clamped so the score stays at least 0.
        Midlet.waitFor("the win", () -> Game.score == 0 && !Game.bonusActive);
        Midlet.press(FIRE);
        Midlet.waitForScreen(24);
        Midlet.press(FIRE);
        assertTrue(Game.hit);
        assertEquals(Math.max(0, Game.slotValues[Game.hitIndex]), Game.score);
        Midlet.waitForScreen(1);
    }

    @Test
    public void job7PauseResumesTogglesSoundAndQuitsToTheMenu() {
        Midlet.startLevel(1, 0);
        Midlet.fireThrough(20, 21, 22, 1, 2);
        Midlet.waitForScreen(11);
        Sound.musicOn = true;
        Sound.playMusic((byte) 9, 0);
        // Hiding the canvas pauses the loop and stops the music. Showing it again opens the pause
        // menu, pending state 1, instead of resuming at once.
        GameCanvas.instance.hideNotify();
        assertTrue(GameLoop.paused);
        assertFalse(Sound.playing);
        GameCanvas.instance.showNotify();
        Midlet.waitFor("the pause menu", () -> Game.pendingState == 1);
        Midlet.press(FIRE);
        Midlet.waitFor("resume", () -> Game.pendingState == 0);

        Sound.musicOn = false;
        // The right soft key also opens the pause menu. Its second row turns music on, and a lower
        // row opens pending state 2, from which DOWN and FIRE quit to the title and clear the
        // pending state.
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitFor("the pause menu", () -> Game.pendingState == 1);
        Midlet.press(DOWN, FIRE);
        assertTrue(Sound.musicOn);
        Midlet.press(DOWN, DOWN, FIRE);
        Midlet.waitFor("the help board", () -> Game.pendingState == 2);
        Midlet.press(DOWN, FIRE);
        Midlet.waitForScreen(62);
        assertEquals(0, Game.pendingState);

        Midlet.press(RIGHT, FIRE);
        Midlet.waitForScreen(76);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForScreen(62);
    }

    @Test
    public void job8ContinueResumesTheSavedGameAfterARestart() {
        Menu.hasSavedGame = true;
        Game.savedLevel = 2;
        Game.savedScore = 300;
        Game.savedAvatar = 3;
        Game.savedName = "ABCD";
        // The saved game is written to store 0, the fields are cleared, and the store is read
        // back. Continue can then only show level 2, score 300, avatar 3 and "ABCD" if the store
        // kept them.
        Stores.save(0);
        Menu.hasSavedGame = false;
        Game.savedName = null;
        Stores.load(0);

        Midlet.show(82);
        Midlet.press(FIRE);
        Midlet.waitForScreen(71);
        Midlet.press(FIRE);
        Midlet.waitForScreen(20);
        assertEquals(2, Game.level);
        assertEquals(300, Game.levelScore);
        assertEquals(3, Game.avatar);
        assertEquals("ABCD", Game.playerName);
    }

    @Test
    public void job9SingleLevelOffersOnlyClearedLevelsAndReturnsToTheMenu() {
        for (int i = 0; i < 6; i++) {
            // Only level 1 is marked cleared, so fire on the first entry of screen 83 stays put,
            // and one RIGHT reaches the level that opens.
            Menu.slotDone[i] = i == 1;
        }
        Midlet.show(82);
        Midlet.press(DOWN, FIRE);
        Midlet.waitForScreen(83);
        Midlet.press(FIRE);
        Midlet.ticks(3);
        assertEquals(83, GameLoop.screenId);
        Midlet.press(RIGHT, FIRE);
        Midlet.waitForScreen(20);
        assertEquals(1, Game.gameMode);
        assertEquals(1, Game.level);

        // In single-level mode, with slotOffsets[3] set as shown, screen 23 leads back to the
        // title instead of to the next level.
        Game.slotOffsets[3] = -208;
        Midlet.show(23);
        Midlet.waitForScreen(62);
    }

    @Test
    public void job10RecordsPageThroughTheLevelsAndGoBack() {
        Menu.lastChoice = 1;
        Midlet.show(62);
        Midlet.press(FIRE);
        Midlet.waitForScreen(76);
        Midlet.press(RIGHT);
        assertEquals(1, Menu.statPage);
        // Record pages wrap around: from page 1, one LEFT gives 0 and the next gives 5, so there
        // are six pages, one per level.
        Midlet.press(LEFT, LEFT);
        assertEquals(5, Menu.statPage);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForScreen(62);
    }

    @Test
    public void job11SettingsSetTheSoundLevelAndSaveVibration() {
        Sound.volumeLevel = 0;
        GameCanvas.vibrationEnabled = true;
        Midlet.show(63);
        // On the first settings row RIGHT raises the volume from 0 to 1, which also turns music
        // on. The second row switches vibration and saves it, as the load of store 2 after forcing
        // the field back on shows.
        Midlet.press(RIGHT);
        assertTrue(Sound.musicOn);
        assertEquals(1, Sound.volumeLevel);
        Midlet.press(DOWN, RIGHT);
        assertFalse(GameCanvas.vibrationEnabled);
        GameCanvas.vibrationEnabled = true;
        Stores.load(2);
        assertFalse(GameCanvas.vibrationEnabled);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForScreen(62);
    }

    @Test
    public void job12HelpAndAboutPagesAndTheKeySequenceUnlocksEveryLevel() {
        Midlet.show(67);
        Midlet.press(RIGHT);
        assertEquals(1, Menu.helpPage);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForScreen(62);

        Midlet.show(66);
        // The about page's third text ends with "1.0.0".
        assertTrue(GameLoop.texts[Menu.CREDIT_PAGES[0][2]].endsWith("1.0.0"));
        for (int i = 0; i < 6; i++) {
            Menu.slotDone[i] = false;
        }
        // Three rounds of UP, DOWN, LEFT, RIGHT on the about screen turn the cheat on and mark all
        // six levels cleared.
        for (int i = 0; i < 3; i++) {
            Midlet.press(UP, DOWN, LEFT, RIGHT);
        }
        assertTrue(Menu.cheatEnabled);
        for (int i = 0; i < 6; i++) {
            assertTrue(Menu.slotDone[i]);
        }

        // With the cheat on, a level 0 deal followed by screen 2 leaves the answers unshuffled, so
        // the right answer sits in row 0. The loop is paused so these direct calls do not race it.
        Midlet.pauseLoop();
        Game.level = 0;
        GameLoop.screenId = 22;
        Game.enterState();
        GameLoop.screenId = 2;
        Game.enterState();
        assertArrayEquals(new byte[] {0, 1, 2, 3}, Game.slotPermutation);
    }

    @Test
    public void job14HiddenCanvasPausesTheMenusUntilTheRightSoftKey() {
        Midlet.show(76);
        // Hiding the canvas on a menu screen opens pause screen 85. The right soft key returns to
        // the menu that was hidden.
        GameCanvas.instance.hideNotify();
        assertTrue(GameLoop.paused);
        GameCanvas.instance.showNotify();
        Midlet.waitForScreen(85);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForScreen(76);
    }

    @Test
    public void job15AfterTheLastLevelTheEndingAndCreditsLeadToTheTitle() {
        Midlet.pauseLoop();
        Game.gameMode = 0;
        Menu.resumeSavedGame = true;
        // A saved level equal to the number of levels lies past the last one, so confirm goes to
        // ending screen 50, then credits screen 84, then the title. The loop stays paused while
        // confirm runs.
        Game.savedLevel = Game.levelOrder.length;
        Menu.confirm();
        GameLoop.paused = false;
        Midlet.waitForScreen(50);
        Midlet.fireThrough(50);
        Midlet.waitForScreen(84);
        Midlet.fireThrough(84);
        Midlet.waitForScreen(62);
    }
}
