/*
 * Starts the MIDlet in its own JVM and checks the first start: intro screen 59 leads to sound
 * screen 60, with every text and resource loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsTextsAndRunsIntroThenAsksForSound() {
        Midlet.start();
        Midlet.waitForScreen(60);
        assertEquals(59, GameLoop.previousScreenId);
        assertEquals("Play with sound?", GameLoop.messages[38]);
        assertEquals("Quick", GameLoop.labels[28]);
        assertTrue(GameLoop.texts[3].endsWith("1.0.0"));
        assertEquals(Renderer.loadTotal, Renderer.loadedCount);
    }
}
