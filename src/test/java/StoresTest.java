/*
 * Checks that each record store gives back what was written: store 0 for the saved game and stars,
 * store 1 for the record tables and cleared levels, store 2 for vibration. The helpers write
 * distinct values, save, overwrite the fields with other values and load again. Only a correct
 * read from the store can then bring the first values back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoresTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    private static void setGame(boolean quit, int level, int score, int avatar, String name, int stars) {
        Menu.hasSavedGame = quit;
        Game.savedLevel = level;
        Game.savedScore = score;
        Game.savedAvatar = avatar;
        Game.savedName = name;
        for (int i = 0; i < 6; i++) {
            // Stars cycle through 0 to 3 from the given offset: stars 1 gives 1, 2, 3, 0, 1, 2.
            Game.levelStars[i] = (byte) ((stars + i) % 4);
        }
    }

    private static void assertGame(boolean quit, int level, int score, int avatar, String name, int stars) {
        assertEquals(quit, Menu.hasSavedGame);
        assertEquals(level, Game.savedLevel);
        assertEquals(score, Game.savedScore);
        assertEquals(avatar, Game.savedAvatar);
        assertEquals(name, Game.savedName);
        for (int i = 0; i < 6; i++) {
            assertEquals((stars + i) % 4, Game.levelStars[i]);
        }
    }

    private static void setRecords(int base) {
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < 3; k++) {
                // Every value is distinct and traceable: with base 100, level 2 entry 1 gets 121,
                // label "N103" and icon 103 % 6 = 1.
                Menu.statValues[i][k] = base + 10 * i + k;
                Menu.statLabels[i][k] = "N" + (base + i + k);
                Menu.statIcons[i][k] = (base + i + k) % 6;
            }
            Menu.slotDone[i] = (base + i) % 2 == 0;
        }
    }

    private static void assertRecords(int base) {
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < 3; k++) {
                assertEquals(base + 10 * i + k, Menu.statValues[i][k]);
                assertEquals("N" + (base + i + k), Menu.statLabels[i][k]);
                assertEquals((base + i + k) % 6, Menu.statIcons[i][k]);
            }
            assertEquals((base + i) % 2 == 0, Menu.slotDone[i]);
        }
    }

    @Test
    public void eachStoreGivesBackWhatWasWritten() {
        setGame(true, 4, 2750, 3, "ANNA", 1);
        Stores.save(0);
        setGame(false, 0, 0, 0, "X", 0);
        Stores.load(0);
        assertGame(true, 4, 2750, 3, "ANNA", 1);

        setRecords(100);
        Stores.save(1);
        setRecords(7);
        Stores.load(1);
        assertRecords(100);

        GameCanvas.vibrationEnabled = false;
        Stores.save(2);
        GameCanvas.vibrationEnabled = true;
        Stores.load(2);
        assertFalse(GameCanvas.vibrationEnabled);

        setGame(false, 5, 9000, 2, "BOB1", 2);
        Stores.save(0);
        Stores.load(0);
        assertGame(false, 5, 9000, 2, "BOB1", 2);
    }

    @Test
    public void aDeletedSaveLeavesTheFieldsAsTheyAre() {
        setGame(true, 2, 800, 1, "KEEP", 3);
        Stores.save(0);
        // Once store "BZP" is deleted, load(0) finds nothing to read, so the fields keep what was
        // set after the delete.
        Stores.delete("BZP");
        setGame(false, 1, 100, 5, "NOW1", 2);
        Stores.load(0);
        assertGame(false, 1, 100, 5, "NOW1", 2);
    }
}
