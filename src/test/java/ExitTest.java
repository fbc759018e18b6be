import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13, in a JVM of its own: yes on the exit screen ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitNoReturnsToTheTitleAndYesEndsTheMidlet() {
        Midlet.start();
        Midlet.show(64);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForScreen(62);
        Midlet.show(64);
        Midlet.press(Midlet.DOWN, Midlet.FIRE);
        Midlet.waitFor("the loop to end", () -> !Buzz.loopThread.isAlive());
        assertNull(Buzz.loop);
    }
}
