import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fills text tables from the resources named in GameLoop.resourcePaths: plain UTF-8, one string a
 * line. Sections that share a resource follow one another in it, each GameLoop.sectionSizes lines
 * long.
 */
public final class TextLoader {
    /**
     * True while a resource is being read; GameLoop.paint draws nothing then.
     */
    public static boolean busy;

    private TextLoader() {
    }

    /**
     * Loads section into table: every string when ids is null, else only the indices listed.
     */
    public static void load(int section, String[] table, short[] ids) {
        busy = true;

        try {
            String path = GameLoop.resourcePaths[section];
            int skip = 0;

            for (int i = 0; i < section; i++) {
                if (GameLoop.resourcePaths[i].equals(path)) {
                    skip += GameLoop.sectionSizes[i];
                }
            }

            boolean[] wanted = null;

            if (ids != null) {
                wanted = new boolean[table.length];

                for (int i = 0; i < ids.length; i++) {
                    wanted[ids[i]] = true;
                }
            }

            InputStream in = TextLoader.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int lineNumber = 0;
            int c = 0;

            while (c != -1 && lineNumber < skip + table.length) {
                c = reader.read();

                if (c == '\n' || c == -1) {
                    int index = lineNumber - skip;

                    if (index >= 0 && (wanted == null || wanted[index])) {
                        table[index] = line.toString();
                    }

                    line.setLength(0);
                    lineNumber++;
                } else if (c != '\r' && lineNumber >= skip) {
                    line.append((char) c);
                }
            }

            reader.close();
        } catch (Exception e) {
        }

        busy = false;
    }
}
