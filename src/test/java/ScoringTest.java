/*
 * Checks each level's scoring rule by calling Game.enterState and Game.updateState by hand while
 * the loop is paused. Keys are one bit of GameCanvas.keyState, held down for a single update. A
 * scoring event queues bonusAmount with bonusActive set, and a later tick of updateState moves
 * that amount into the score. settle runs such a change to its end. The answer helper plays a card
 * with a fixed elapsed time and a fixed right or wrong row, so every amount can be worked out.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoringTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    private static void enter(int screen) {
        GameLoop.screenId = screen;
        Game.enterState();
    }

    /**
     * Holds one key for exactly one update: bit 4 gives keyState 16. It is cleared at once so the
     * next update sees no key.
     */
    private static void press(int bit) {
        GameCanvas.keyState = 1 << bit;
        Game.updateState();
        GameCanvas.keyState = 0;
    }

    private static void deal(int level) {
        Game.level = (byte) level;
        enter(22);
        // The bonus fields are cleared after the deal so any change queued by earlier steps cannot
        // reach this test's score.
        Game.bonusActive = false;
        Game.bonusAmount = 0;
    }

    /** Answers the current card after elapsed ms on screen 11 and enters the result screen 13. */
    private static void answer(boolean right, long elapsed) {
        enter(2);
        enter(11);
        // Moving the start time back by elapsed + 1 ms makes the next update measure more than
        // elapsed ms on the question.
        Game.stateStartMillis -= elapsed + 1;
        Game.updateState();
        // Permutation {0,1,2,3} puts the right answer in row 0. Swapping the first two puts answer
        // 1 there, so the same key, bit 10, gives a wrong answer.
        byte[] order = right ? new byte[] {0, 1, 2, 3} : new byte[] {1, 0, 2, 3};
        System.arraycopy(order, 0, Game.slotPermutation, 0, 4);
        press(10);
        assertEquals(12, GameLoop.nextScreenId);
        enter(13);
    }

    /** Runs the queued score change to its end on a screen without rules of its own. */
    private static void settle() {
        // Screen 0 has no rules of its own, so only the queued change runs. It lands on tick 20,
        // and 21 ticks are enough to finish it.
        int screen = GameLoop.screenId;
        GameLoop.screenId = 0;
        for (int i = 0; i < 21; i++) {
            Game.updateState();
        }
        GameLoop.screenId = screen;
        assertFalse(Game.bonusActive);
    }

    @Test
    public void levelZeroPaysOnePointPerRightAnswerOnBonusTick20() {
        deal(0);
        Game.score = 0;
        answer(true, 0);
        assertEquals(1, Game.bonusAmount);
        for (int i = 0; i < 19; i++) {
            Game.updateState();
        }
        assertEquals("the score waits for tick 20", 0, Game.score);
        Game.updateState();
        assertEquals(1, Game.score);
        settle();
        long pool = Game.timeLeft;
        answer(false, 0);
        assertFalse(Game.bonusActive);
        assertTrue("a wrong answer costs 1001 ms of the pool", pool - Game.timeLeft >= 1001);
        settle();
        assertEquals(1, Game.score);
    }

    @Test
    public void levelOneBanksLadderValueOfStreakWithKeyZero() {
        deal(1);
        Game.score = 0;
        Game.winsInRow = 0;
        // On level 1 a right answer only adds to winsInRow. Key bit 9 on screen 11 banks the
        // ladder value for the streak: 3 wins pay 500, and 9 wins pay the top value, 2500. Banking
        // resets the streak. The score reaches 500 + 2500 = 3000, and a wrong answer after a right
        // one leaves nothing to bank.
        for (int i = 0; i < 3; i++) {
            answer(true, 0);
            assertFalse("answers alone pay nothing on the ladder", Game.bonusActive);
        }
        enter(11);
        press(9);
        assertEquals(500, Game.bonusAmount);
        assertEquals(0, Game.winsInRow);
        settle();
        assertEquals(500, Game.score);
        Game.winsInRow = 9;
        enter(11);
        press(9);
        assertEquals("the ladder stops at its last value", 2500, Game.bonusAmount);
        settle();
        answer(true, 0);
        answer(false, 0);
        enter(11);
        press(9);
        assertFalse("a wrong answer loses the unbanked streak", Game.bonusActive);
        assertEquals(3000, Game.score);
    }

    /** Presses a stake key on screen 25 and releases it for a tick. */
    private static void stake(int bit) {
        press(bit);
        Game.updateState();
    }

    @Test
    public void levelTwoStakeStepsAreCappedAndAWonOrLostStakeMovesTheScore() {
        Game.cardLevels[0] = 3;
        deal(2);
        Game.score = 450;
        enter(25);
        Game.stepPhase = 2;
        // With a score of 450, key bit 3 raises the stake by 100 but never above the score, so it
        // stops at 450. Key bit 2 lowers it, from 400 to 300 to 200, and then straight to 0.
        for (int expected : new int[] {200, 300, 400, 450, 450}) {
            stake(3);
            assertEquals(expected, Game.pendingScore);
        }
        Game.score = 1000;
        Game.pendingScore = 400;
        for (int expected : new int[] {300, 200, 0}) {
            stake(2);
            assertEquals(expected, Game.pendingScore);
        }
        // Key bit 4 confirms the stake, and a stake of 0 leads to screen 1 with no jackpot. Key
        // bit 15 raises 9950 only as far as 9999.
        stake(4);
        assertFalse("a zero stake is no jackpot", Game.jackpot);
        assertEquals(1, GameLoop.nextScreenId);
        Game.score = 20000;
        Game.pendingScore = 9950;
        stake(15);
        assertEquals(9999, Game.pendingScore);

        Game.score = 450;
        enter(25);
        Game.stepPhase = 2;
        stake(3);
        // A stake of 200 is confirmed as a jackpot. A right answer pays the stake: 450 + 200 =
        // 650. A wrong answer with a stake of 300 loses it: 650 - 300 = 350. A timeout on screen
        // 14 with a stake of 100 clears the stake and takes it: 350 - 100 = 250.
        stake(4);
        assertTrue(Game.jackpot);
        answer(true, 0);
        assertEquals("a stake replaces the question's value", 200, Game.bonusAmount);
        settle();
        assertEquals(650, Game.score);
        Game.jackpot = true;
        Game.pendingScore = 300;
        answer(false, 0);
        settle();
        assertEquals(350, Game.score);
        Game.pendingScore = 100;
        enter(14);
        assertEquals(0, Game.pendingScore);
        settle();
        assertEquals(250, Game.score);
    }

    @Test
    public void levelThreeValueDecaysToTensAndUnusedTimeIsRefundedATenthPerTick() {
        deal(3);
        Game.score = 0;
        answer(true, 2600);
        assertEquals("400 less 104 for 2.6 s of 10 s, down to tens", 290, Game.bonusAmount);
        // The refund is the part of 10 s the answer did not use, about 7400 ms here. Each update
        // moves a tenth of it, 740, into the pool.
        long refund = Game.bonusTime;
        assertEquals(10000 - Game.elapsedMillis, refund);
        long pool = Game.timeLeft;
        Game.updateState();
        assertEquals(pool + refund / 10, Game.timeLeft);
        assertEquals(refund - refund / 10, Game.bonusTime);
        // When less than 10 ms is left, a tenth rounds to 0, so the whole remainder of 7 ms is
        // paid and bonusTime reaches 0.
        Game.bonusTime = 7;
        pool = Game.timeLeft;
        Game.updateState();
        assertEquals(pool + 7, Game.timeLeft);
        assertEquals(0, Game.bonusTime);
        settle();
        assertEquals(290, Game.score);
    }

    @Test
    public void levelFourTargetStreakPaysBonusAndBurntFuseCosts200() {
        Game.level = 4;
        Game.timeLeft = 20000;
        Game.elapsedMillis = 0;
        Game.bonusPhase = 0;
        Game.fuseWidth = 100;
        Game.fuseHeight = 10;
        enter(26);
        ChoiceBoard.slideOffset = 0;
        // Key bit 1 then bit 4 on the board picks a target of 3 wins and sets a fuse of 10 to 10.5
        // s. deadlineTotal keeps that starting length.
        press(1);
        press(4);
        assertEquals(1, GameLoop.nextScreenId);
        assertEquals(3, Game.targetWins);
        assertTrue(Game.deadline >= 10000 && Game.deadline < 10500);
        assertEquals(Game.deadline, Game.deadlineTotal);

        Game.score = 0;
        // A streak of 2 plus one right answer meets the target of 3. That pays 500, resets the
        // streak, and the next key sends play back to board screen 26.
        Game.winStreak = 2;
        answer(true, 0);
        press(4);
        assertEquals(26, GameLoop.nextScreenId);
        assertEquals(0, Game.winStreak);
        settle();
        assertEquals(500, Game.score);

        // With 1000 ms of fuse left, one update still burns. Once the question has run 1500 ms
        // past its start, the fuse costs 200 and empties the pool, so 500 - 200 = 300.
        Game.deadline = 1000;
        Game.deadlineTotal = 10000;
        enter(11);
        Game.updateState();
        assertFalse("the fuse still burns", Game.bonusActive);
        Game.stateStartMillis -= 1500;
        Game.updateState();
        assertEquals(-200, Game.bonusAmount);
        assertEquals(0, Game.timeLeft);
        Game.updateState();
        assertEquals("the empty pool ends the round", 14, GameLoop.nextScreenId);
        settle();
        assertEquals(300, Game.score);
    }

    @Test
    public void levelFiveBoxesRotateOwnersAndTakingOneClampsScoreAtZero() {
        Game.level = 5;
        Game.avatar = 5;
        enter(24);
        int start = -1;
        // Finds the rotation r that maps slotBonuses onto the boxes, trying all six.
        for (int r = 0; r < 6 && start < 0; r++) {
            boolean all = true;
            for (int i = 0; i < 6; i++) {
                all &= Game.slotValues[i] == Game.slotBonuses[(r + i) % 6];
            }
            start = all ? r : -1;
        }
        assertTrue("boxes hold slotBonuses rotated", start >= 0);
        int other = 0;
        int negative = -1;
        // The negative box belongs to avatar 5. The other boxes are owned 0, 1, 2 and so on, in
        // order.
        for (int i = 0; i < 6; i++) {
            if (Game.slotValues[i] < 0) {
                assertEquals(5, Game.slotOwner[i]);
                negative = i;
            } else {
                assertEquals(other, Game.slotOwner[i]);
                other = (other + 1) % 6;
            }
        }
        // Taking a box worth less than 0 with a score of 50 leaves both the score and the level
        // score at 0, not below.
        Game.score = 50;
        Game.levelScore = 50;
        Game.hitIndex = negative;
        press(4);
        assertTrue(Game.hit);
        assertEquals(0, Game.score);
        assertEquals(0, Game.levelScore);
        press(4);
        assertEquals("a taken box is not taken again", 0, Game.score);

        enter(24);
        // hitIndex is moved past boxes worth less than 0, so the box taken when the 5 s run out
        // adds its own non-negative value to 100.
        while (Game.slotValues[Game.hitIndex] < 0) {
            Game.hitIndex++;
        }
        Game.score = 100;
        Game.roundStartMillis -= 5100;
        Game.updateState();
        assertEquals("the box is taken when the 5 s run out", 100 + Game.slotValues[Game.hitIndex], Game.score);
    }
}
