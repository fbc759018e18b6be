/*
 * Checks how the quiz deck is dealt by calling Game directly on the test thread while the MIDlet's
 * loop is paused, so the loop's ticks cannot run Game at the same time. Each deal sets the level
 * and enters screen 22 through Game.enterState, which fills Game.deckOrder. Each card packs a
 * section in the bits above bit 9 and a question index in the low 9 bits. The tests read the q
 * resource files themselves and compare them line by line with GameLoop.resources. They also
 * track, per section, which questions have been asked across deals.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeckTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    /**
     * Game.level is set before enterState because the level decides the deal: level 0 gives 32
     * cards from two sections, level 2 gives two cards from one.
     */
    private static void deal(int level) {
        Game.level = (byte) level;
        GameLoop.screenId = 22;
        Game.enterState();
    }

    /**
     * Reads the resource named "/q" plus the section as UTF-8 lines, for example "/q3" for section
     * 3, giving the same lines the game should hold in GameLoop.resources.
     */
    private static List<String> questionFile(int section) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DeckTest.class.getResourceAsStream("/q" + section), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Checks that each dealt card's question and four answers were loaded for its section. */
    private static void assertTextsLoaded(List<List<String>> files) {
        for (short card : Game.deckOrder) {
            // For example card 3589 is 7 << 9 plus 5, so section 7, question 5, whose five lines
            // are 25 to 29 of that file.
            int section = card >> 9;
            int question = card & 0x1FF;
            for (int k = 0; k < 5; k++) {
                assertEquals(files.get(section).get(question * 5 + k),
                        GameLoop.resources[section][question * 5 + k]);
            }
        }
    }

    @Test(timeout = 30000)
    public void noQuestionRepeatsInACategoryUntilAllFiftyAreUsedThenItStartsOver() throws Exception {
        List<List<String>> files = new ArrayList<>();
        List<Set<Integer>> asked = new ArrayList<>();
        for (int s = 0; s < 8; s++) {
            files.add(questionFile(s));
            asked.add(new HashSet<Integer>());
        }
        int cycles = 0;
        // 24 deals of 32 cards give 768 cards over 8 sections. The clears then add up to more than
        // 768 / 50 - 8, so at least 8, which is why the final cycles > 1 check must hold if no
        // question repeats.
        for (int deal = 0; deal < 24; deal++) {
            deal(0);
            assertEquals(32, Game.deckOrder.length);
            assertNotEquals("two different categories", Game.cardLevels[0], Game.cardLevels[1]);
            for (short card : Game.deckOrder) {
                int section = card >> 9;
                assertTrue(section == Game.cardLevels[0] || section == Game.cardLevels[1]);
                Set<Integer> used = asked.get(section);
                assertTrue("question " + (card & 0x1FF) + " of " + section + " repeated after "
                        + used.size(), used.add(card & 0x1FF));
                // Once 50 distinct questions of a section have been dealt, its set is emptied, so
                // later deals may ask them again without failing the repeat check.
                if (used.size() == 50) {
                    used.clear();
                    cycles++;
                }
            }
            assertTextsLoaded(files);
        }
        assertTrue("some category was used up and started over", cycles > 1);
    }

    @Test
    public void wheelLevelDealsOnlyFromTheWedgePicked() throws Exception {
        List<List<String>> files = new ArrayList<>();
        for (int s = 0; s < 8; s++) {
            files.add(questionFile(s));
        }
        // The wheel level deals from the section already in cardLevels[0], so the test picks wedge
        // 7 before dealing.
        Game.cardLevels[0] = 7;
        deal(2);
        assertEquals(2, Game.deckOrder.length);
        for (short card : Game.deckOrder) {
            assertEquals(7, card >> 9);
        }
        assertTextsLoaded(files);
    }
}
