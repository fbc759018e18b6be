/*
 * Checks how finishing a level ranks its score in that level's three-entry record table and saves
 * progress. Each check sets Game's fields and enters results screen 30 through Game.enterState on
 * the test thread while the loop is paused. Ranks count from 0, and a rank of 3 means the score
 * missed the table. Tables and stars carry over from one call to the next, so each step relies on
 * the state the step before left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    /** Finishes a level on the results screen, which saves progress and ranks the score. */
    private static void finish(int level, int score, String name, int avatar) {
        Game.gameMode = 0;
        Game.level = (byte) level;
        Game.levelIndex = level;
        Game.score = score;
        Game.levelScore = score;
        Game.bonusAmount = 0;
        Game.playerName = name;
        Game.avatar = avatar;
        GameLoop.screenId = 30;
        Game.enterState();
    }

    @Test
    public void aScoreTakesItsPlaceShiftingLowerEntriesAndTiesStayBelow() {
        // The table is kept from high to low. 600 is below 900 and above 500, so it takes rank 1,
        // 500 moves down to rank 2 and 300 drops off.
        Menu.statValues[1] = new int[] {900, 500, 300};
        Menu.statLabels[1] = new String[] {"AAAA", "BBBB", "CCCC"};
        Menu.statIcons[1] = new int[] {0, 1, 2};
        finish(1, 600, "NEW1", 4);
        assertEquals(1, Game.rank);
        assertArrayEquals(new int[] {900, 600, 500}, Menu.statValues[1]);
        assertArrayEquals(new String[] {"AAAA", "NEW1", "BBBB"}, Menu.statLabels[1]);
        assertArrayEquals(new int[] {0, 4, 1}, Menu.statIcons[1]);

        // An equal score goes below the entry it equals, so this second 600 takes rank 2 and
        // pushes 500 off.
        finish(1, 600, "TIE1", 5);
        assertEquals("a tie stays below the entry it equals", 2, Game.rank);
        assertArrayEquals(new int[] {900, 600, 600}, Menu.statValues[1]);
        assertArrayEquals(new String[] {"AAAA", "NEW1", "TIE1"}, Menu.statLabels[1]);

        // 100 beats no entry, so its rank is 3 and the table is unchanged.
        finish(1, 100, "LOW1", 3);
        assertEquals(3, Game.rank);
        assertArrayEquals(new String[] {"AAAA", "NEW1", "TIE1"}, Menu.statLabels[1]);

        // Level 1 is kept from the last finish. A score of 950 plus the pending bonus of 100 ranks
        // as 1050, above 900.
        Game.gameMode = 0;
        Game.score = 950;
        Game.bonusAmount = 100;
        Game.playerName = "TOP1";
        Game.enterState();
        assertEquals("a pending bonus counts", 0, Game.rank);
        assertArrayEquals(new int[] {1050, 900, 600}, Menu.statValues[1]);
    }

    @Test
    public void starsAndFirstClearAreSavedAndTheSaveMovesToTheNextLevel() {
        // A score of 500 earns no star: selectedIndex -1 and 0 stars. The level stays uncleared,
        // so the saved game stays on level 2.
        Menu.slotDone[2] = false;
        Game.levelStars[2] = 0;
        finish(2, 500, "PLAY", 1);
        assertEquals(-1, Game.selectedIndex);
        assertEquals(0, Game.levelStars[2]);
        assertFalse(Game.newRecord);
        assertFalse(Menu.slotDone[2]);
        assertEquals("without a star the level is saved again", 2, Game.savedLevel);
        assertTrue(Menu.hasSavedGame);

        // A score of 950 earns 2 stars and the first clear, so the save moves on to level 3 with
        // the score, avatar and name. A score of 1300 earns 3 stars but no new record.
        finish(2, 950, "PLAY", 1);
        assertEquals(1, Game.selectedIndex);
        assertEquals(2, Game.levelStars[2]);
        assertTrue(Game.newRecord);
        assertTrue(Menu.slotDone[2]);
        assertEquals(3, Game.savedLevel);
        assertEquals(950, Game.savedScore);
        assertEquals(1, Game.savedAvatar);
        assertEquals("PLAY", Game.savedName);

        finish(2, 1300, "PLAY", 1);
        assertEquals(3, Game.levelStars[2]);
        assertFalse("only the first clear is a new record", Game.newRecord);
        assertTrue(Menu.slotDone[2]);

        // In single-level mode a finish still ranks the score, so 2400 tops table 3. It earns no
        // stars and leaves the saved level where it was.
        Game.gameMode = 1;
        Game.levelStars[3] = 0;
        Game.level = 3;
        Game.levelIndex = 3;
        Game.score = 2400;
        Game.enterState();
        assertEquals("a single-level game saves no stars", 0, Game.levelStars[3]);
        assertEquals(3, Game.savedLevel);
        assertEquals(2400, Menu.statValues[3][0]);
    }
}
