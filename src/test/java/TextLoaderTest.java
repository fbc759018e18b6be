/*
 * Tests that TextLoader fills a section's string table from its resource. It checks that the lines
 * start at the section's offset, that a list of ids fills only those slots, and that the busy flag
 * is cleared both after a load and when the resource is missing. The midlet is started and its
 * loop paused once, before all tests.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLoaderTest {
    @BeforeClass
    public static void startMidlet() {
        Midlet.start();
        Midlet.pauseLoop();
    }

    /**
     * Reads a classpath resource as UTF-8 into a list. Since readLine drops the line endings, each
     * entry compares directly with a table slot.
     */
    private static List<String> file(String path) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TextLoaderTest.class.getResourceAsStream(path), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void assertSection(int section, List<String> lines, int offset) {
        // The table length comes from GameLoop.sectionSizes, so every slot i is checked against
        // line offset+i.
        String[] table = new String[GameLoop.sectionSizes[section]];
        TextLoader.load(section, table, null);
        assertFalse(TextLoader.busy);
        for (int i = 0; i < table.length; i++) {
            assertEquals("section " + section + " line " + i, lines.get(offset + i), table[i]);
        }
    }

    @Test
    public void eachSectionIsReadFromItsOffsetInItsResource() throws Exception {
        List<String> lng = file("/lng");
        assertSection(0, lng, 0);
        // Section 1 begins after section 0's 137 lines, and section 2 begins at 137+68. Section 10
        // comes from its own resource, at offset 0.
        assertSection(1, lng, 137);
        assertSection(2, lng, 137 + 68);
        assertSection(10, file("/q7"), 0);
    }

    @Test
    public void anIdListLoadsOnlyThoseLines() throws Exception {
        List<String> lng = file("/lng");
        String[] table = new String[68];
        TextLoader.load(1, table, new short[] {0, 38, 67});
        assertFalse(TextLoader.busy);
        for (int i = 0; i < table.length; i++) {
            if (i == 0 || i == 38 || i == 67) {
                assertEquals(lng.get(137 + i), table[i]);
            } else {
                assertNull("line " + i, table[i]);
            }
        }
    }

    @Test
    public void aMissingResourceLeavesTheTableAndClearsBusy() {
        String path = GameLoop.resourcePaths[10];
        // The path is swapped for a resource that does not exist. The finally block restores it so
        // that later tests load the real file.
        GameLoop.resourcePaths[10] = "/missing";
        try {
            String[] table = new String[250];
            TextLoader.load(10, table, null);
            assertFalse("paint would stay blank", TextLoader.busy);
            assertNull(table[0]);
        } finally {
            GameLoop.resourcePaths[10] = path;
        }
    }
}
