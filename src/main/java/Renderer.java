import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing for every screen: the four fonts and their text layout, the sprite table (resource
 * /sprites) and the sprite sheets /<sheet>.png that each screen loads, colour and shape helpers,
 * the menu sparks and the loading screen's background.
 */
public final class Renderer {
    public static final int SHEETS = 32;

    public static final Font[] fonts = new Font[4];
    public static final int[] metrics = new int[4];
    public static final byte[] widths = new byte[4];
    public static final int[] sineTable = new int[512];

    /**
     * One row per sprite: sheet, srcX, srcY, width, height, hotX, hotY. Ids the table leaves out
     * get a row of zeros and draw nothing.
     */
    public static short[][] spriteSizes;
    public static Image[][] spriteFrames = new Image[SHEETS][];

    public static boolean layersReady;
    public static boolean loading;
    public static int loadTotal = 1;
    public static int loadedCount;
    public static int loadingFrames;
    public static byte lineHalf;

    private static final byte[] DEFAULT_FRAMES = {-1};
    private static final boolean[] marked = new boolean[SHEETS];
    private static final byte[][] frameLists = new byte[SHEETS][];
    private static final byte[][] builtLists = new byte[SHEETS][];

    private static Graphics gfx;
    private static int rx, ry, rw, rh;
    private static int hotX, hotY;

    // Text colours by tint bits: none, 256, 512, both.
    private static final int[] TINTS = {0xFFFFFF, 0x9A9A9A, 0xFFD52E, 0xFF8040};
    // Outline offsets (the first four pairs) and the drop shadow offset (the last pair).
    private static final int[] OFFSETS = {-1, 0, 1, 0, 0, -1, 0, 1, 1, 1};

    private static String[] lines = new String[16];
    private static int[] lineStart = new int[16];

    // x, y, vx, vy, ax, ay (16.16), life, colour, kind, starting life
    private static final int[][] sparks = new int[64][];

    static {
        for (int i = 0; i < 512; i++) {
            sineTable[i] = (int)(Math.sin(i * Math.PI / 256) * 65536);
        }

        for (int s = 0; s < SHEETS; s++) {
            frameLists[s] = DEFAULT_FRAMES;
        }

        loadFonts();
        spriteSizes = readTable();
    }

    private Renderer() {
    }

    /**
     * Reads /sprites: eight numbers a sprite (id, then the seven table values), '#' starts a
     * comment.
     */
    private static short[][] readTable() {
        int[] v = new int[512];
        int n = 0;

        try {
            InputStream in = Renderer.class.getResourceAsStream("/sprites");
            int num = 0;
            boolean digits = false;
            boolean negative = false;
            boolean comment = false;

            for (int c = in.read(); ; c = in.read()) {
                if (c == '#') {
                    comment = true;
                }

                if (!comment && c >= '0' && c <= '9') {
                    num = num * 10 + c - '0';
                    digits = true;
                } else if (!comment && c == '-') {
                    negative = true;
                } else {
                    if (digits) {
                        if (n == v.length) {
                            int[] grown = new int[n * 2];
                            System.arraycopy(v, 0, grown, 0, n);
                            v = grown;
                        }

                        v[n++] = negative ? -num : num;
                    }

                    num = 0;
                    digits = negative = false;
                    comment &= c != '\n';
                }

                if (c < 0) {
                    break;
                }
            }

            in.close();
        } catch (Exception e) {
        }

        int count = 0;

        for (int i = 0; i + 7 < n; i += 8) {
            count = Math.max(count, v[i] + 1);
        }

        short[][] table = new short[count][];

        for (int i = 0; i + 7 < n; i += 8) {
            short[] row = new short[7];

            for (int k = 0; k < 7; k++) {
                row[k] = (short)v[i + 1 + k];
            }

            table[v[i]] = row;
        }

        for (int i = 0; i < count; i++) {
            if (table[i] == null) {
                table[i] = new short[7];
            }
        }

        return table;
    }

    public static void init() {
        clearLayers();

        for (int s = 0; s < SHEETS; s++) {
            frameLists[s] = DEFAULT_FRAMES;
        }

        for (int i = 0; i < sparks.length; i++) {
            sparks[i] = null;
        }

        loading = false;
    }

    /**
     * Loads the marked sheets and frees the rest. Nothing is marked at start-up: each screen marks
     * its own sheets in its init.
     */
    public static void loadImages() {
        flush();
    }

    /**
     * Font ids 0 to 3: small plain, medium plain, medium bold, large bold.
     */
    public static void loadFonts() {
        int[] styles = {Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD};
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

        for (int i = 0; i < 4; i++) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, styles[i], sizes[i]);
            metrics[i] = fonts[i].getHeight();
            widths[i] = (byte)fonts[i].charWidth('W');
        }
    }

    public static void showLabel(int sheet) {
        marked[sheet] = true;
    }

    public static void addSprites(short[] sheets) {
        for (int i = 0; i < sheets.length; i++) {
            marked[sheets[i]] = true;
        }
    }

    public static void clearLayers() {
        for (int s = 0; s < SHEETS; s++) {
            marked[s] = false;
        }
    }

    /**
     * Entry -1 is the sheet as it is, k >= 0 the sheet under Sprite transform k. A list equal to
     * the current one is ignored, so the sheet is not rebuilt.
     */
    public static void setFrames(int sheet, byte[] list) {
        byte[] old = frameLists[sheet];

        if (old.length == list.length) {
            int i = 0;

            while (i < list.length && old[i] == list[i]) {
                i++;
            }

            if (i == list.length) {
                return;
            }
        }

        frameLists[sheet] = list;
    }

    /**
     * Frees the sheets that are not marked, then builds the marked ones that are missing or whose
     * frame list changed. A sheet that fails to load stays null and draws nothing.
     */
    public static void flush() {
        int total = 0;

        for (int s = 0; s < SHEETS; s++) {
            if (!marked[s]) {
                spriteFrames[s] = null;
                builtLists[s] = null;
            } else if (builtLists[s] != frameLists[s]) {
                total++;
            }
        }

        System.gc();

        if (layersReady && total > 0) {
            loadedCount = 0;
            loadTotal = total;
            loadingFrames = 0;
            loading = true;
            repaint();
        }

        for (int s = 0; s < SHEETS; s++) {
            if (marked[s] && builtLists[s] != frameLists[s]) {
                byte[] list = frameLists[s];
                Image[] frames = new Image[list.length];
                spriteFrames[s] = null;

                try {
                    Image sheet = Image.createImage("/" + s + ".png");

                    for (int i = 0; i < list.length; i++) {
                        frames[i] = list[i] < 0 ? sheet : Image.createImage(sheet, 0, 0, sheet.getWidth(), sheet.getHeight(), list[i]);
                    }
                } catch (Exception e) {
                }

                builtLists[s] = list;
                spriteFrames[s] = frames;

                if (loading) {
                    loadedCount++;
                    repaint();
                }
            }
        }

        loading = false;
    }

    private static void repaint() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }
    }

    public static void beginFrame(Graphics g) {
        gfx = g;
    }

    /**
     * Where Sprite transform t puts the rectangle x, y, w, h of a W x H image, into rx, ry, rw,
     * rh. With w = h = 0 it maps a point.
     */
    private static void map(int t, int W, int H, int x, int y, int w, int h) {
        if ((t & 2) != 0) {
            x = W - x - w;
        }

        if ((t & 1) != 0) {
            y = H - y - h;
        }

        boolean swap = (t & 4) != 0;
        rx = swap ? y : x;
        ry = swap ? x : y;
        rw = swap ? h : w;
        rh = swap ? w : h;
    }

    /**
     * The image of a sprite's frame, with its source rectangle in rx, ry, rw, rh and its hot spot
     * in hotX, hotY; null when the sheet is not loaded.
     */
    private static Image pick(int id, int frame) {
        if (id < 0 || id >= spriteSizes.length) {
            return null;
        }

        short[] s = spriteSizes[id];
        Image[] frames = spriteFrames[s[0]];

        if (frames == null || frame < 0 || frame >= frames.length || frames[frame] == null || s[3] <= 0 || s[4] <= 0) {
            return null;
        }

        Image img = frames[frame];
        int t = Math.max(0, builtLists[s[0]][frame]);
        boolean swap = (t & 4) != 0;
        map(t, s[3], s[4], s[5], s[6], 0, 0);
        hotX = rx;
        hotY = ry;
        map(t, swap ? img.getHeight() : img.getWidth(), swap ? img.getWidth() : img.getHeight(), s[1], s[2], s[3], s[4]);
        return img;
    }

    private static void place(Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        map(transform, w, h, hotX, hotY, 0, 0);
        gfx.drawRegion(img, sx, sy, w, h, transform, x - rx, y - ry, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSprite(int id, int x, int y, int frame, int transform) {
        Image img = pick(id, frame);

        if (img != null && gfx != null) {
            place(img, rx, ry, rw, rh, x, y, transform);
        }
    }

    /**
     * Scales by sx / 256 and sy / 256 about the hot spot, with alpha 0 to 255.
     */
    public static void drawSpriteScaled(int id, int x, int y, int sx, int sy, int alpha, int transform) {
        Image img = pick(id, 0);

        if (img == null || gfx == null || alpha <= 0) {
            return;
        }

        int w = rw;
        int h = rh;
        int dw = w * sx >> 8;
        int dh = h * sy >> 8;

        if (dw <= 0 || dh <= 0) {
            return;
        }

        int[] src = new int[w * h];
        int[] dst = new int[dw * dh];
        img.getRGB(src, 0, w, rx, ry, w, h);

        if (alpha > 255) {
            alpha = 255;
        }

        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                int p = src[(j * h / dh) * w + i * w / dw];
                dst[j * dw + i] = ((p >>> 24) * alpha / 255) << 24 | (p & 0xFFFFFF);
            }
        }

        hotX = hotX * sx >> 8;
        hotY = hotY * sy >> 8;
        place(Image.createRGBImage(dst, dw, dh, true), 0, 0, dw, dh, x, y, transform);
    }

    /**
     * style is the extra spacing in pixels between characters; anchor holds Graphics anchor bits
     * plus the tint bits 256 and 512; count is the number of characters shown, -1 all.
     */
    public static void drawText(Graphics g, int font, String s, int x, int y, int style, int anchor, int count) {
        text(g, font, s, x, y, style, anchor, count, 0);
    }

    // effect 0 plain, 1 dark outline, 2 dark drop shadow
    private static void text(Graphics g, int font, String s, int x, int y, int style, int anchor, int count, int effect) {
        Font f = fonts[font];

        if (g == null || f == null || s == null) {
            return;
        }

        int n = s.length();

        if (count >= 0 && count < n) {
            n = count;
        }

        if (n <= 0) {
            return;
        }

        // Aligned on the whole string, so text being typed out does not move.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureText(font, s, style) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureText(font, s, style);
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }

        g.setFont(f);
        g.setColor(0);

        for (int i = effect == 1 ? 0 : 8; effect != 0 && i < (effect == 1 ? 8 : 10); i += 2) {
            chars(g, f, s, n, x + OFFSETS[i], y + OFFSETS[i + 1], style);
        }

        g.setColor(TINTS[(anchor >> 8) & 3]);
        chars(g, f, s, n, x, y, style);
    }

    private static void chars(Graphics g, Font f, String s, int n, int x, int y, int style) {
        if (style == 0) {
            g.drawSubstring(s, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += f.charWidth(c) + style;
        }
    }

    public static int measureText(int font, String s, int style) {
        Font f = fonts[font];

        if (f == null || s == null || s.length() == 0) {
            return 0;
        }

        return f.stringWidth(s) + style * (s.length() - 1);
    }

    /**
     * Breaks table[ids[i]] into lines no wider than width, at spaces where it can; every string
     * starts a new line, and an empty or null one is an empty line. extra is unused (callers pass
     * null).
     */
    public static byte wrapText(short[] ids, String[] table, Object extra, int width, int font, int style) {
        lineHalf = (byte)wrap(ids, table, width, font, style);
        return lineHalf;
    }

    private static int wrap(short[] ids, String[] table, int width, int font, int style) {
        int count = 0;
        int offset = 0;

        for (int i = 0; i < ids.length; i++) {
            String s = table[ids[i]];

            if (s == null) {
                s = "";
            }

            int n = s.length();
            int start = 0;

            do {
                int end = start;
                int space = -1;

                while (end < n && s.charAt(end) != '\n') {
                    if (end > start && measureText(font, s.substring(start, end + 1), style) > width) {
                        break;
                    }

                    if (s.charAt(end) == ' ') {
                        space = end;
                    }

                    end++;
                }

                int next = end;

                if (end < n && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) {
                    next = end + 1;
                } else if (end < n && space > start) {
                    end = space;
                    next = space + 1;
                }

                if (count == lines.length) {
                    String[] l = new String[count * 2];
                    int[] o = new int[count * 2];
                    System.arraycopy(lines, 0, l, 0, count);
                    System.arraycopy(lineStart, 0, o, 0, count);
                    lines = l;
                    lineStart = o;
                }

                lines[count] = s.substring(start, end);
                lineStart[count++] = offset + start;
                start = next;
            } while (start < n);

            offset += n;
        }

        return count;
    }

    /**
     * Draws the lines of wrapText lineHeight apart from y, each placed by anchor; count reveals
     * that many characters of the source strings, -1 all. outline draws the text with a dark
     * outline (pages drawn straight over the scenery), shadow with a dark drop shadow (text on a
     * panel). lineHalf is left as it is.
     */
    public static void drawWrapped(Graphics g, short[] ids, String[] table, Object extra, int x, int y, int width, int font, int style, int lineHeight, int anchor, int count, boolean outline, boolean shadow) {
        if (fonts[font] == null) {
            return;
        }

        int n = wrap(ids, table, width, font, style);

        for (int i = 0; i < n; i++) {
            int shown = count < 0 ? -1 : Math.max(0, count - lineStart[i]);
            text(g, font, lines[i], x, y + i * lineHeight, style, anchor, shown, outline ? 1 : shadow ? 2 : 0);
        }
    }

    /**
     * t 0 gives a, 255 gives b, channel by channel.
     */
    public static int blendColor(int a, int b, int t) {
        t = Math.max(0, Math.min(255, t));
        int c = 0;

        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 255;
            int cb = b >> shift & 255;
            c |= (ca + (cb - ca) * t / 255) << shift;
        }

        return c;
    }

    public static void drawPoly(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int colour) {
        g.setColor(colour);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * A filled star of points points, tips at radius r1 and notches at r2, turned by angle (512 a
     * turn).
     */
    public static void drawRay(Graphics g, int x, int y, int r1, int r2, int points, int angle, int colour) {
        if (points <= 0) {
            return;
        }

        g.setColor(colour);
        int n = points * 2;
        int px = 0;
        int py = 0;

        for (int i = 0; i <= n; i++) {
            int a = (angle + i * 512 / n) & 511;
            int r = (i & 1) == 0 ? r1 : r2;
            int qx = x + (r * sineTable[(a + 128) & 511] >> 16);
            int qy = y + (r * sineTable[a] >> 16);

            if (i > 0) {
                g.fillTriangle(x, y, px, py, qx, qy);
            }

            px = qx;
            py = qy;
        }
    }

    /**
     * A gradient from c1 at the top to c2 at the bottom in steps horizontal bands.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int c1, int c2, int steps) {
        for (int i = 0; i < steps; i++) {
            int top = y + h * i / steps;
            g.setColor(blendColor(c1, c2, steps > 1 ? 255 * i / (steps - 1) : 0));
            g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    public static void spawnSpark(int x, int y, int vx, int vy, int ax, int ay, int life, int colour, int kind) {
        for (int i = 0; i < sparks.length; i++) {
            if (sparks[i] == null || sparks[i][6] <= 0) {
                sparks[i] = new int[] {x, y, vx, vy, ax, ay, life, colour, kind, Math.max(1, life)};
                return;
            }
        }
    }

    /**
     * Draws the live sparks as squares of kind + 1 pixels that fade out with their life; move
     * also advances them one step.
     */
    public static void drawBackground(Graphics g, boolean move) {
        for (int i = 0; i < sparks.length; i++) {
            int[] p = sparks[i];

            if (p == null || p[6] <= 0) {
                continue;
            }

            int size = p[8] + 1;
            g.setColor(blendColor(0, p[7], 255 * p[6] / p[9]));
            g.fillRect((p[0] >> 16) - (size >> 1), (p[1] >> 16) - (size >> 1), size, size);

            if (move) {
                p[0] += p[2];
                p[1] += p[3];
                p[2] += p[4];
                p[3] += p[5];
                p[6]--;
            }
        }
    }

    /**
     * The loading screen's background: dark blue fading to black.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        drawBar(g, x, y, w, h, 0x1A2A48, 0, 16);
    }
}
