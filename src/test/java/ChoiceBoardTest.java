/*
 * Drives ChoiceBoard one key at a time through its update method and checks the cursor, the
 * per-row selections and the changed and confirmed flags. Three rows are used: rows 0 and 2 hold
 * one value and row 1 holds three, so only row 1 can cycle. The tests cover list mode without and
 * with wrapAround, and sparse mode, where the roles of the left/right and up/down keys swap.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChoiceBoardTest {
    private static final byte[][] ROWS = {{1}, {2, 3, 4}, {5}};

    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    private static void key(int bit) {
        // Replaces the whole key state with a single bit, so each call is one key press.
        GameCanvas.keyState = 1 << bit;
        ChoiceBoard.update();
    }

    private static void list(boolean wrapAround) {
        ChoiceBoard.setup(ROWS, (short) 104, (short) 52, 0, ROWS.length, 3, 1, 0, 20);
        ChoiceBoard.wrapAround = wrapAround;
    }

    @Test
    public void listModeWrapsCursorAndCyclesOnlyMultiValueRowsThenFireConfirms() {
        list(false);
        // Each test sets the board up again first, and these assertions expect the cursor on row 0
        // and every selection at 0 after that.
        key(0);
        assertEquals("up from the first row wraps to the last", 2, ChoiceBoard.cursor);
        key(1);
        assertEquals("down from the last row wraps to the first", 0, ChoiceBoard.cursor);
        key(17);
        assertEquals(1, ChoiceBoard.cursor);
        key(2);
        assertEquals("left from the first value wraps to the last", 2, ChoiceBoard.selections[1]);
        key(3);
        assertEquals("right from the last value wraps to the first", 0, ChoiceBoard.selections[1]);
        key(15);
        assertEquals(1, ChoiceBoard.selections[1]);
        assertTrue(ChoiceBoard.valueChanged);
        key(11);
        assertEquals(0, ChoiceBoard.cursor);
        key(3);
        assertEquals("a single-value row does not cycle", 0, ChoiceBoard.selections[0]);
        assertFalse(ChoiceBoard.valueChanged);
        key(2);
        assertEquals(0, ChoiceBoard.selections[0]);
        assertFalse(ChoiceBoard.confirmed);
        key(14);
        assertTrue(ChoiceBoard.confirmed);
        key(1);
        assertEquals("a confirmed board takes no more keys", 0, ChoiceBoard.cursor);
        assertEquals(1, ChoiceBoard.selections[1]);
    }

    @Test
    public void wrapAroundFireCyclesMultiValueRowAndConfirmsSingleValueRow() {
        list(true);
        key(1);
        // With wrapAround set, bit 4 cycles row 1 through 1, 2, then back to 0 without confirming;
        // on the single-value row 2, bit 5 confirms instead.
        key(4);
        key(4);
        assertFalse(ChoiceBoard.confirmed);
        assertEquals(2, ChoiceBoard.selections[1]);
        key(4);
        assertEquals(0, ChoiceBoard.selections[1]);
        key(1);
        key(5);
        assertTrue(ChoiceBoard.confirmed);
        assertEquals(2, ChoiceBoard.cursor);
    }

    @Test
    public void sparseModeMovesCursorWithLeftRightAndCyclesWithUpDown() {
        ChoiceBoard.setupSparse(ROWS, 104, 52, 0, ROWS.length, 104, 100, 100, 1);
        ChoiceBoard.wrapAround = false;
        // In sparse mode right moves the cursor from 0 to 1, and resultCursor is expected to
        // follow it.
        key(3);
        assertEquals(1, ChoiceBoard.cursor);
        assertEquals(1, ChoiceBoard.resultCursor);
        key(1);
        assertEquals(1, ChoiceBoard.cursor);
        assertEquals(1, ChoiceBoard.selections[1]);
        key(0);
        key(0);
        assertEquals("up from the first value wraps to the last", 2, ChoiceBoard.selections[1]);
        key(2);
        key(2);
        assertEquals("left from the first row wraps to the last", 2, ChoiceBoard.cursor);
        key(15);
        assertEquals(0, ChoiceBoard.cursor);
        key(4);
        assertTrue(ChoiceBoard.confirmed);
    }
}
