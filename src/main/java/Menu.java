/*
 * Drives the menu, option, code-entry, record and credit-style screens: init prepares the screen
 * in Game.screen, update reads input each tick and picks the next screen, and paint draws it. All
 * three branch on the same numeric screen ids, so a new screen needs a case in each and, if it
 * should keep music going, in ensureMusic. State lives in public static fields shared with Game,
 * Menu, Overlay, Renderer, Input, Music and Sfx, and most values are set by init and then read by
 * update and paint. Menu screens hand their choices to Overlay through showChoices and read the
 * choice back from Overlay.selected.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 各画面（タイトル、設定、ヘルプ、記録表示など）のロジック・入力・描画。
 * Game の screen 定数をキーに分岐して処理する。
 */
public final class Menu {
    // ===== 画面ごとの選択肢や演出用の定数 =====
    public static final byte[][] MAIN_MENU = {{12, 13, 14}, {11}};
    /**
     * Each row is one choice's label index list handed to Overlay.layout; for screen 62
     * showChoices picks rows out of this table by position.
     */
    public static final byte[][] TITLE_OPTIONS;
    /**
     * Screen ids passed to Game.changeScreen, matched by position to rows 0 to 5 of TITLE_OPTIONS;
     * row 6 has no action.
     */
    public static final byte[] TITLE_ACTIONS;
    public static final byte[][] PAUSE_MENU;
    /**
     * Both entries are -1, so update never leaves screen 63 through a selection; its rows act only
     * as settings.
     */
    public static final byte[] PAUSE_ACTIONS;
    public static final byte[][] ABOUT_MENU;
    public static final byte[][] HELP_MENU;
    public static final byte[][] SETTINGS_MENU;
    public static final byte[][] EXIT_MENU;

    // ===== 描画用の一時変数 =====
    public static byte[][] currentChoices;
    /**
     * Target screen ids parallel to currentChoices, filled only for screens 62 and 63; for other
     * screens this array keeps whatever it last held.
     */
    public static byte[] currentCodes;

    // スプラッシュ演出の画像と色設定
    public static final int[] INTRO_SPRITES;
    /**
     * Indexed by introTicks / 30, like INTRO_SPRITES, so each entry lasts 30 ticks.
     */
    public static final int[] INTRO_COLORS;

    /**
     * Arrow positions are written by paint on the screens that draw paging arrows and are not read
     * anywhere in this class.
     */
    public static int arrowLeftX;
    public static int leftArrowY;
    public static int arrowRightX;
    public static int rightArrowY;

    /**
     * Each row is a list of indices into Game.glyphs drawn one per line; screen 66 pages through
     * rows with creditPage and screen 84 with scrollPage.
     */
    public static final short[][] CREDIT_PAGES;
    public static final int CREDIT_PAGE_COUNT;
    public static int creditPage;
    /**
     * Paint uses this as the starting y of the glyph column, centring the row
     * vertically in 128 pixels.
     */
    public static int creditTop;

    /**
     * Index lists into Game.glyphs that Renderer wraps into lines; helpPage picks the row shown
     * on screen 67.
     */
    public static final short[][] helpPages;
    public static final int helpPageCount;
    public static final int HELP_LINE_HEIGHT;
    public static int helpPage;
    /**
     * Top y of the wrapped block, recomputed every time helpPage changes so the block stays
     * centred.
     */
    public static int helpTop;

    public static final int hudBaseY;
    public static final int panelWidth;
    public static final int panelMargin;
    public static final int lineHeight;
    public static final int helpAreaTop;

    public static String pendingText;
    /**
     * Single-element buffers handed to Renderer.wrapText and drawWrapped; messageLines[0] being
     * null is what stops drawMessage from drawing.
     */
    public static short[] textHeights;
    public static String[] messageLines;
    /**
     * messageY and messageHeight place the message box; showChoices and screen 71 set them right
     * above Overlay.screenBottom.
     */
    public static int messageY;
    public static int messageHeight;

    // 入力補助（名前入力･スライダーなど）用パラメータ
    public static final int bannerSize;
    public static final int bannerTop;
    public static final int bannerHeight;
    public static final int letterY;
    /**
     * True while screen 70 is picking one of six Menu.choice entries with the knobs; false while
     * the four code slots are being edited.
     */
    public static boolean inputActive;
    /**
     * Countdown for screen 70: confirm keys load 10 and the mode flips when it reaches zero;
     * values 99 and 199 are parked while Game.confirmed is set so update can tell a commit (99)
     * from a back-out (199).
     */
    public static int inputTimer;
    /**
     * Pixel shift of the up or down knob, set to plus or minus half of Renderer.widths[1] on a
     * move and stepped one pixel back toward zero per painted frame.
     */
    public static int slideOffset;
    public static boolean hasLetters;
    /**
     * Ticks a change key has been held; a slot changes on the first tick and then every tick after
     * repeatDelay.
     */
    public static int repeatCounter;
    public static int repeatDelay;
    public static final String[] charLabels;
    /**
     * Four indices into charLabels, one per code slot, each kept in 0..35 by the modulo-36
     * stepping.
     */
    public static byte[] codeChars;
    public static String codeHeader;
    /**
     * Code text built from codeChars; screens 69 and 70 decode it back into codeChars.
     */
    public static String enteredCode;
    public static final int panelHeight;
    public static final int panelTop;
    /**
     * Slot 0..3 that the up and down keys change on screen 70, wrapped with modulo 4.
     */
    public static int cursorSlot;
    public static boolean hasSavedGame;
    public static boolean resumeSavedGame;
    /**
     * Avatar 0..5 picked on screen 70 (random on 69 and 83), level picked on 83, and the menu
     * position values the screens set.
     */
    public static int choice;
    public static byte slot;
    public static int nextMenu;
    public static int menuIndex;

    // スコア表示画面の配置情報
    public static String[][] statLabels;
    /**
     * The four stat tables are [page 0..5][row 0..2]; statPage picks the page drawn on screen 76.
     */
    public static int[][] statValues;
    public static int[][] statIcons;
    public static int[][] statFlags;
    public static int statPage;
    public static final int titleY;
    public static final int statsLeft;
    public static final int statsWidth;
    public static final int rowsTop;
    public static final int rowsHeight;
    public static final int rowHeight;
    public static final int iconSize;
    /**
     * Horizontal jolt of the record rows, shrunk to two thirds each update; paint applies it with
     * alternating sign per row.
     */
    public static int recoilOffset;
    public static final int scoreTop;
    public static final int scoreRowsTop;
    /**
     * One flag per Menu.slot on screen 83; confirming a slot is ignored unless its flag is set.
     */
    public static boolean[] slotDone;
    public static int scrollPage;
    public static int scrollCounter;

    /**
     * Steps matched in order on screen 66: 0 and 1 by pressed codes 0 and 1, 2 by the left paging
     * keys and 3 by the right paging keys.
     */
    public static final int[] CHEAT_SEQUENCE;
    public static int cheatProgress;
    public static boolean cheatEnabled;
    public static int lastChoice;
    /**
     * Set during screen 59 setup; decides whether title option row 2 is offered on screen 62.
     */
    public static boolean hasExtraOption;

    public static final int[] SPARK_COLORS;
    /**
     * Grows by one per spark burst and picks the burst colour modulo the four entries.
     */
    public static int sparkIndex;

    static {
        TITLE_OPTIONS = new byte[][] {{41}, {48}, {2}, {3}, {4}, {5}, {39}};
        TITLE_ACTIONS = new byte[] {82, 76, 63, 67, 66, 64};
        PAUSE_MENU = new byte[][] {{11, 12, 13, 14}, {15, 16}};
        PAUSE_ACTIONS = new byte[] {-1, -1};
        ABOUT_MENU = new byte[][] {{36}, {35}};
        HELP_MENU = new byte[][] {{0}, {43}};
        SETTINGS_MENU = new byte[][] {{8}, {7}};
        EXIT_MENU = new byte[][] {{32}, {33}};
        INTRO_SPRITES = new int[] {1, 0, 4};
        INTRO_COLORS = new int[] {0x000000, 0x000000, 0x222266};
        CREDIT_PAGES = new short[][] {
            {1,2,3},{1,2,8,12,13},{4,5,16,17,11},{6,7},{5,9,0,7,10},
            {14,15,12,13,11},{18,0,19,22,21,20},{18,0,33,34,35,36,37},
            {18,0,39,40,41,42},{18,0,39,43,44,45},{24,0,25,26,0,66,67},
            {24,0,27,28,0,29,30,68},{24,0,31,32,0,33,38,69},{48,49}
        };
        CREDIT_PAGE_COUNT = CREDIT_PAGES.length;
        helpPages = new short[][] {
            {50,0,51},{50,0,52},{50,0,53},{54,0,55},{56,0,57,0,58},{59,0,60,0,61},
            {59,0,62,0,63},{64,0,65}
        };
        helpPageCount = helpPages.length;
        // Layout values below are read from Renderer.metrics and Renderer.spriteSizes, so those
        // tables must already hold values when this class is first loaded.
        HELP_LINE_HEIGHT = Renderer.metrics[0];
        hudBaseY = 6 + Renderer.spriteSizes[2][6];
        panelWidth = Renderer.metrics[1] << 1;
        panelMargin = Renderer.metrics[2];
        lineHeight = Renderer.metrics[1];
        helpAreaTop = Renderer.metrics[2] + 0;
        textHeights = new short[1];
        messageLines = new String[1];
        bannerSize = Renderer.spriteSizes[20][4];
        // The banner and code letters sit below y 64 by one banner size, so they clear the frame
        // drawn around the centre.
        bannerTop = 64 + bannerSize;
        bannerHeight = Renderer.metrics[2] << 1;
        // Puts the letter baseline at the banner's middle, pushed down by half of
        // Renderer.metrics[0].
        letterY = bannerTop + (bannerHeight >> 1) + (Renderer.metrics[0] >> 1);
        repeatDelay = 5;
        charLabels = new String[36];
        codeChars = new byte[4];
        codeHeader = "PYR1";
        panelHeight = Renderer.metrics[2] << 1;
        // Centres the screen 83 panel on y 64; for a height of 20 it spans 54 to 74.
        panelTop = 64 - (panelHeight >> 1);

        // A-Z, 0-9 の一文字ラベル
        char[] letter = new char[1];
        for(int i = 0; i < 26; i++) {
            letter[0] = (char)(65 + i);
            charLabels[i] = new String(letter);
        }
        // Digits start at index 26, which is the offset that the code decoding on screens 69 and
        // 70 adds to a digit's value.
        for(int i = 0; i < 10; i++) {
            letter[0] = (char)(48 + i);
            charLabels[26 + i] = new String(letter);
        }

        statLabels = new String[6][3];
        statValues = new int[6][3];
        statIcons = new int[6][3];
        statFlags = new int[6][3];
        titleY = Renderer.metrics[2];
        // Stacks the record layout downward: title, summary box of statsWidth, then the rows box
        // filling to 128 less one metrics[0] margin.
        statsLeft = titleY + Renderer.metrics[0];
        statsWidth = Renderer.spriteSizes[54][3] + 5;
        rowsTop = statsLeft + statsWidth + Renderer.metrics[0];
        rowsHeight = 128 - rowsTop - Renderer.metrics[0];
        // Each of the three rows gets an equal integer share; for example rowsHeight 62 gives
        // rowHeight 20 and loses 2 pixels.
        rowHeight = rowsHeight / 3;
        iconSize = Renderer.spriteSizes[26][3];
        for(int i = 0; i < 6; i++) {
            for(int k = 0; k < 3; k++) {
                // Default text, value and -1 icon that paint shows until real records are written
                // in; -1 tells paint to skip the icon.
                statLabels[i][k] = "-   ";
                statValues[i][k] = 0;
                statIcons[i][k] = -1;
                statFlags[i][k] = 0;
            }
        }
        scoreTop = 8 + Renderer.metrics[2];
        scoreRowsTop = 8 + scoreTop;
        slotDone = new boolean[6];
        CHEAT_SEQUENCE = new int[] {0,1,2,3,0,1,2,3,0,1,2,3};
        cheatEnabled = false;
        SPARK_COLORS = new int[] {0xFF9999, 0x9999FF, 0x99FF99, 0xFFFF66};
    }

    public Menu() {
        // Building an instance only switches Game to screen 20.
        GameLoop.gotoScreen(20);
    }

    /**
     * Must run after Game.screen is set to the new screen; it resets the shared confirm, exit and
     * back-key flags first, so leftover state from the prior screen cannot trigger an action.
     */
    public static void init() {
        // 各画面へ遷移した直後に呼ばれ、表示に必要なリソース/レイアウトを初期化する
        GameLoop.transitionOut = false;
        GameLoop.transitionIn = false;
        GameLoop.transitionDone = false;
        switch(GameLoop.screenId) {
        case 59: // ';'
            Renderer.clearLayers();
            Renderer.showLabel(5);
            // Cleared so the label shown next is handled before the first flush, then set again
            // for the full label set.
            Renderer.layersReady = false;
            Renderer.showLabel(6);
            Renderer.flush();
            Renderer.layersReady = true;
            Renderer.showLabel(6);
            Renderer.showLabel(7);
            Renderer.showLabel(8);
            Renderer.showLabel(9);
            Renderer.showLabel(2);
            Renderer.showLabel(0);
            Renderer.showLabel(1);
            Renderer.showLabel(10);
            Renderer.showLabel(4);
            Renderer.flush();
            GameCanvas.probeVibration();
            // Screen 62 shows its extra option only after this setup path has run.
            hasExtraOption = true;
            break;

        case 60: // '<'
            // メインメニュー: 音楽の有無を選択
            showChoices(MAIN_MENU, GameLoop.messages[38], null);
            break;

        case 62: // '>'
            {
                // Arriving from 70, 65 or 76 turns on the back soft key.
                boolean skipIntro = false;
                int prev = GameLoop.previousScreenId;
                if(prev == 70 || prev == 65 || prev == 76)
                    skipIntro = true;
                if(skipIntro)
                    GameLoop.transitionOut = true;
                showChoices(TITLE_OPTIONS, null, null);
                // Restores the highlight to the option picked last time this screen was left.
                ChoiceBoard.cursor = lastChoice;
            }
            break;

        case 63: // '?'
            showChoices(PAUSE_MENU, GameLoop.messages[2], null);
            break;

        case 64: // '@'
            pendingText = GameLoop.messages[6];
            // Message box starts at y 0 with one metrics[2] height; the measureText result is not
            // kept.
            messageHeight = 0 + Renderer.metrics[2];
            messageY = 0;
            Renderer.measureText(2, pendingText, 0);
            showChoices(SETTINGS_MENU, null, GameLoop.messages[31]);
            break;

        case 65: // 'A'
            Renderer.clearLayers();
            Renderer.showLabel(5);
            Renderer.showLabel(6);
            Renderer.showLabel(7);
            Renderer.showLabel(8);
            Renderer.showLabel(9);
            Renderer.showLabel(2);
            Renderer.showLabel(11);
            Renderer.showLabel(13);
            Renderer.showLabel(27);
            Renderer.showLabel(10);
            Renderer.showLabel(25);
            Renderer.showLabel(3);
            Renderer.flush();
            // The three effects play only when coming straight from screen 60.
            if(GameLoop.previousScreenId == 60) {
                Stores.load(0);
                Stores.load(1);
                Stores.load(2);
            }
            lastChoice = 0;
            Menu.menuIndex = 0;
            // This screen is a pass-through: it changes screen at once, to 84 when arriving from
            // 50 and to 62 otherwise.
            if(GameLoop.previousScreenId == 50)
                GameLoop.gotoScreen(84);
            else
                GameLoop.gotoScreen(62);
            break;

        case 66: // 'B'
            cheatProgress = 0;
            creditPage = 0;
            // Centres the first row: with 5 entries and a 10-pixel step, (128 - 50) / 2 gives 39.
            creditTop = (128 - (CREDIT_PAGES[creditPage].length * Renderer.metrics[0])) / 2;
            break;

        case 67: // 'C'
            {
                helpPage = 0;
                // Wraps to the width left after the sprite-19 margin and 10 more pixels; only the
                // line count is used here.
                byte lineCount = Renderer.wrapText(helpPages[helpPage], GameLoop.texts, null, 128 - Renderer.spriteSizes[19][3] - 10, 0, 1);
                // Centres the block between helpAreaTop and 118; with helpAreaTop 8, 4 lines and
                // HELP_LINE_HEIGHT 10 this gives 8 + (118 - 40 - 8) / 2 = 43.
                helpTop = helpAreaTop + 0 + ((118 - (lineCount * HELP_LINE_HEIGHT)) - helpAreaTop - 0) / 2;
            }
            break;

        case 69: // 'E'
            // Screen 69 always starts from the fixed header text, so an earlier code is dropped on
            // entry.
            enteredCode = codeHeader;
            showChoices(ABOUT_MENU, GameLoop.messages[1], null);
            break;

        case 70: // 'F'
            GameLoop.transitionOut = true;
            hasLetters = true;
            inputActive = true;
            inputTimer = 0;
            slideOffset = 0;
            Menu.choice = 0;
            cursorSlot = 0;
            // Decodes enteredCode: a character below 'A' is read as a digit, '7' giving 33, a
            // letter gives its place, 'C' giving 2, and a space or a position past the end gives
            // 35.
            for(int i = 0; i < 4; i++)
                if(i < enteredCode.length() && enteredCode.charAt(i) != ' ')
                    if(enteredCode.charAt(i) < 'A')
                        codeChars[i] = (byte)((enteredCode.charAt(i) - 48) + 26);
                    else
                        codeChars[i] = (byte)(enteredCode.charAt(i) - 65);
                else
                    codeChars[i] = 35;
            GameLoop.leftButton = 9;
            GameLoop.rightButton = 10;
            break;

        case 71: // 'G'
            showChoices(EXIT_MENU, null, (new StringBuffer()).append(GameLoop.messages[27]).append(GameLoop.messages[30]).toString());
            break;

        case 76: // 'L'
            statPage = 0;
            break;

        case 82: // 'R'
            showChoices(HELP_MENU, null, null);
            break;

        case 83: // 'S'
            // Starts the selection on a random entry in 0..5; Math.abs keeps the negative
            // remainders of nextInt in range.
            Menu.choice = Math.abs(GameCanvas.random.nextInt() % 6);
            Menu.slot = 0;
            break;

        case 84: // 'T'
            scrollPage = 0;
            scrollCounter = 0;
            break;

        default:
            break;
        }
        // Runs for every screen, including after the pass-through screen 65 has already changed
        // Game.screen.
        ensureMusic();
    }

    /**
     * Copies the choice rows into currentChoices, lays them out in Overlay and places an optional
     * title or wrapped message above Overlay.screenBottom; a non-null title wins over message.
     */
    private static void showChoices(byte[][] choices, String title, String message) {
        int count = choices.length;
        switch(GameLoop.screenId) {
        case 62: // '>'
            {
                currentChoices = new byte[choices.length][];
                // The title screen packs rows without gaps, so row 2 is dropped when
                // hasExtraOption is false; j counts the rows placed and becomes the count given to
                // Overlay.layout.
                currentCodes = new byte[TITLE_ACTIONS.length];
                int j = 0;
                currentChoices[0] = choices[0];
                currentCodes[0] = TITLE_ACTIONS[0];
                j++;
                currentChoices[1] = choices[1];
                currentCodes[1] = TITLE_ACTIONS[1];
                if(hasExtraOption) {
                    j++;
                    currentChoices[2] = choices[2];
                    currentCodes[2] = TITLE_ACTIONS[2];
                }
                // Trace: without the extra option j reaches 5 and rows 3, 4, 5 land in slots 2, 3,
                // 4; with it j reaches 6 and each row keeps its own slot.
                j++;
                currentChoices[j] = choices[3];
                currentCodes[j] = TITLE_ACTIONS[3];
                j++;
                currentChoices[j] = choices[4];
                currentCodes[j] = TITLE_ACTIONS[4];
                j++;
                currentChoices[j] = choices[5];
                currentCodes[j] = TITLE_ACTIONS[5];
                j++;
                ChoiceBoard.setupSparse(currentChoices, 64, 85, 0, j, 64, 106, 3, 3);
                ChoiceBoard.wrapAround = true;
            }
            break;

        case 63: // '?'
            {
                currentChoices = new byte[choices.length][];
                currentCodes = new byte[PAUSE_ACTIONS.length];
                int l = 0;
                currentChoices[0] = choices[0];
                currentCodes[0] = PAUSE_ACTIONS[0];
                l++;
                // The second setting row exists only when touch input is enabled, so l is 1 or 2.
                if(GameCanvas.vibrationSupported) {
                    currentChoices[1] = choices[1];
                    currentCodes[1] = PAUSE_ACTIONS[1];
                    l++;
                }
                ChoiceBoard.setup(currentChoices, (short)64, (short)(hudBaseY + Renderer.spriteSizes[2][6] + Renderer.widths[2]), 0, l, 3, 1, 0, panelWidth);
                ChoiceBoard.wrapAround = true;
                // Seeds the setting values from the live volume level and vibration state;
                // vibration on is stored as 0.
                ChoiceBoard.setSelection(0, Sound.volumeLevel);
                if(GameCanvas.vibrationSupported)
                    ChoiceBoard.setSelection(1, GameCanvas.vibrationEnabled ? 0 : 1);
            }
            break;

        default:
            currentChoices = new byte[choices.length][];
            for(int i = 0; i < count; i++)
                currentChoices[i] = choices[i];

            ChoiceBoard.setup(currentChoices, (short)64, (short)(hudBaseY + Renderer.spriteSizes[2][6] + Renderer.widths[2]), 0, count, 3, 1, 0, panelWidth);
            // Other menus start with Overlay.dirty false, while the title and pause menus set it
            // true.
            ChoiceBoard.wrapAround = false;
            break;
        }
        // Cleared first so a title-only or empty call leaves drawMessage with nothing to draw.
        messageLines[0] = null;
        pendingText = title;
        if(pendingText != null) {
            int reserved = Renderer.metrics[2] + 0 + panelMargin;
            messageLines[0] = null;
            messageHeight = 0 + Renderer.metrics[2];
            // Reserves one metrics[2] line plus panelMargin above the bottom of the choice list.
            messageY = ChoiceBoard.originY - reserved;
            Renderer.measureText(2, pendingText, 0);
        } else
        if(message != null) {
            pendingText = null;
            textHeights[0] = 0;
            messageLines[0] = message;
            // Wraps the message to 118 pixels; with 2 lines of lineHeight 10 and panelMargin 4 the
            // box is 20 tall and starts 24 above screenBottom.
            messageHeight = 0 + (Renderer.wrapText(textHeights, messageLines, null, 118, 1, 0) * lineHeight);
            int reserved = messageHeight + panelMargin;
            messageY = ChoiceBoard.originY - reserved;
        }
    }

    /**
     * Handles one tick of input for the current screen; a branch that changes screen returns or
     * breaks at once so no further input is read on the old screen.
     */
    public static void update() {
        switch(GameLoop.screenId) {
        case 63: // '?'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(62);
                return;
            }
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed) {
                // Pause codes are -1, so only the hasAction branch below has any effect here.
                if(currentCodes[ChoiceBoard.cursor] != -1) {
                    GameLoop.gotoScreen(currentCodes[ChoiceBoard.cursor]);
                }
            } else
            if(ChoiceBoard.valueChanged) {
                if(ChoiceBoard.cursor == 0) {
                    // A setting value of 0 means music off; any other value is kept as the level.
                    Sound.musicOn = ChoiceBoard.selections[ChoiceBoard.cursor] != 0;
                    Sound.volumeLevel = ChoiceBoard.selections[ChoiceBoard.cursor];
                    Sound.release();
                    if(Sound.musicOn)
                        Sound.playMusic((byte)1, 0);
                }
                if(GameCanvas.vibrationSupported) {
                    if(ChoiceBoard.cursor == 1) {
                        // Mirrors the encoding used in showChoices: value 0 turns vibration on,
                        // and a 150 ms pulse confirms it.
                        GameCanvas.vibrationEnabled = ChoiceBoard.selections[1] == 0;
                        if(GameCanvas.vibrationEnabled)
                            GameCanvas.vibrateFor(150);
                    }
                    Stores.save(2);
                }
            }
            break;

        case 60: // '<'
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed) {
                if(ChoiceBoard.cursor == 0) {
                    Sound.musicOn = true;
                    // The level is the setting value plus one, so level 0 stays reserved for music
                    // off.
                    Sound.volumeLevel = ChoiceBoard.selections[ChoiceBoard.cursor] + 1;
                } else {
                    Sound.musicOn = false;
                    Sound.volumeLevel = 0;
                }
                Sound.playMusic((byte)1, 0);
                GameLoop.gotoScreen(65);
            }
            break;

        case 62: // '>'
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed) {
                // Saved before leaving so screen 62 can restore the same highlight later.
                lastChoice = ChoiceBoard.cursor;
                GameLoop.gotoScreen(currentCodes[ChoiceBoard.cursor]);
            }
            break;

        case 64: // '@'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(62);
                return;
            }
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed) {
                switch(ChoiceBoard.cursor) {
                case 0: // '\0'
                    GameLoop.gotoScreen(62);
                    break;

                case 1: // '\001'
                    // Option 1 stops the loop; GameLoop.run then calls shutdown.
                    GameLoop.stopRequested = true;
                    break;
                }
                return;
            }
            break;

        case 70: // 'F'
            // Once confirmed, update waits for Game.exitRequested and then uses inputTimer to tell
            // the back-out (199, over 100, returns to 69) from a finished code (99, runs
            // Menu.confirm).
            if(GameLoop.transitionIn) {
                if(GameLoop.transitionDone) {
                    if(inputTimer > 100)
                        GameLoop.gotoScreen(69);
                    else
                        Menu.confirm();
                    return;
                }
            } else {
                boolean changed = false;
                // Keys are read only while no countdown runs, so the mode cannot flip twice.
                if(inputTimer <= 0)
                    if(inputActive) {
                        if(GameCanvas.consumeKey((byte)17, true) || GameCanvas.consumeKey((byte)1, true)) {
                            // Next and previous entries wrap over 6; the knob offset starts the
                            // slide animation in the matching direction.
                            Menu.choice = (Menu.choice + 1) % 6;
                            slideOffset = Renderer.widths[1] >> 1;
                        } else
                        if(GameCanvas.consumeKey((byte)11, true) || GameCanvas.consumeKey((byte)0, true)) {
                            Menu.choice = (Menu.choice + 6 - 1) % 6;
                            slideOffset = -(Renderer.widths[1] >> 1);
                        } else
                        if(GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)14, true))
                            inputTimer = 10;
                        else
                        if(GameCanvas.consumeKey((byte)6, true)) {
                            GameLoop.transitionIn = true;
                            inputTimer = 199;
                        }
                    } else {
                        // Leaving code editing needs at least one slot filled, as tracked by
                        // hasLetters.
                        if(GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)14, true)) {
                            if(hasLetters)
                                inputTimer = 10;
                        } else
                        if(GameCanvas.consumeKey((byte)6, true)) {
                            inputActive = true;
                            inputTimer = 0;
                        } else
                        if(GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)15, true))
                            cursorSlot = (cursorSlot + 1) % 4;
                        else
                        if(GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)13, true))
                            cursorSlot = (cursorSlot + 4 - 1) % 4;
                        // A held key steps the slot on the first tick and then every tick once
                        // repeatCounter passes repeatDelay; with repeatDelay 5 that is ticks 0, 6,
                        // 7, 8 and so on.
                        if(repeatCounter == 0 || repeatCounter > repeatDelay) {
                            if(GameCanvas.consumeKey((byte)0, false) || GameCanvas.consumeKey((byte)11, false)) {
                                // Each slot cycles through the 36 labels, so stepping up from 35
                                // gives 0 and down from 0 gives 35.
                                codeChars[cursorSlot] = (byte)((codeChars[cursorSlot] + 1) % 36);
                                changed = true;
                            } else
                            if(GameCanvas.consumeKey((byte)1, false) || GameCanvas.consumeKey((byte)17, false)) {
                                codeChars[cursorSlot] = (byte)((codeChars[cursorSlot] + 36 - 1) % 36);
                                changed = true;
                            }
                        }
                        repeatCounter++;
                        // The counter resets as soon as none of the four change keys is held, so
                        // the next press steps at once again.
                        if(!GameCanvas.consumeKey((byte)0, false) && !GameCanvas.consumeKey((byte)11, false) && !GameCanvas.consumeKey((byte)1, false) && !GameCanvas.consumeKey((byte)17, false))
                            repeatCounter = 0;
                        if(changed) {
                            hasLetters = false;
                            for(int k = 0; k < 4; k++)
                                if(codeChars[k] != 36) {
                                    hasLetters = true;
                                    break;
                                }

                        }
                    }
                // The countdown runs in both modes; on reaching zero the mode flips, and a flip
                // back to the chooser commits the code.
                if(inputTimer > 0) {
                    inputTimer--;
                    if(inputTimer <= 0) {
                        inputTimer = 0;
                        inputActive = !inputActive;
                        if(inputActive) {
                            enteredCode = "";
                            // Joins the four slot labels and trims outer spaces; the result feeds
                            // the decoding on screens 69 and 70.
                            for(int l = 0; l < 4; l++)
                                enteredCode = (new StringBuffer()).append(enteredCode).append(charLabels[codeChars[l]]).toString();

                            enteredCode = enteredCode.trim();
                            GameLoop.transitionIn = true;
                            // Parks 99, below the 100 threshold, so the confirm branch above calls
                            // Menu.confirm instead of leaving.
                            inputTimer = 99;
                            return;
                        }
                    }
                }
            }
            break;

        case 69: // 'E'
            if(GameLoop.transitionIn) {
                if(GameLoop.transitionDone) {
                    // Overlay.selected still holds the choice made before confirming: 0 opens code
                    // entry, 1 uses the current code at once.
                    if(ChoiceBoard.cursor == 0) {
                        GameLoop.gotoScreen(70);
                    } else {
                        Menu.choice = Math.abs(GameCanvas.random.nextInt() % 6);
                        // Same decoding as in init for screen 70, so codeChars matches enteredCode
                        // before Menu.confirm runs.
                        for(int j = 0; j < 4; j++)
                            if(j < enteredCode.length() && enteredCode.charAt(j) != ' ')
                                if(enteredCode.charAt(j) < 'A')
                                    codeChars[j] = (byte)((enteredCode.charAt(j) - 48) + 26);
                                else
                                    codeChars[j] = (byte)(enteredCode.charAt(j) - 65);
                            else
                                codeChars[j] = 35;

                        Menu.confirm();
                    }
                    return;
                }
            } else {
                if(GameCanvas.consumeKey((byte)6, true)) {
                    GameLoop.gotoScreen(82);
                    return;
                }
                ChoiceBoard.update();
                if(ChoiceBoard.confirmed) {
                    // Both options only set Game.confirmed; the choice is acted on after
                    // Game.exitRequested follows.
                    if(ChoiceBoard.cursor == 0)
                        GameLoop.transitionIn = true;
                    if(ChoiceBoard.cursor == 1) {
                        GameLoop.transitionIn = true;
                        return;
                    }
                }
            }
            break;

        case 76: // 'L'
            if(GameLoop.transitionDone) {
                GameLoop.gotoScreen(62);
                Menu.nextMenu = 3;
                return;
            }
            // Integer decay of the row jolt, for example 9, 6, 4, 2, 1, 0.
            recoilOffset = (recoilOffset * 2) / 3;
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.transitionIn = true;
                return;
            }
            if(GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)15, true)) {
                // Pages wrap over all six stat pages in both directions.
                statPage = (statPage + 1) % 6;
                return;
            }
            if(GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)13, true))
                statPage = (statPage + 6 - 1) % 6;
            break;

        case 82: // 'R'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(62);
                return;
            }
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed) {
                switch(ChoiceBoard.cursor) {
                case 0: // '\0'
                    Game.gameMode = 0;
                    // With hasSavedGame set the continue prompt on 71 comes first; otherwise flags
                    // are reset and screen 69 opens.
                    if(hasSavedGame) {
                        GameLoop.gotoScreen(71);
                    } else {
                        hasSavedGame = false;
                        resumeSavedGame = false;
                        System.gc();
                        Stores.save(0);
                        GameLoop.gotoScreen(69);
                    }
                    break;

                case 1: // '\001'
                    Game.gameMode = 1;
                    GameLoop.gotoScreen(83);
                    break;
                }
                return;
            }
            break;

        case 83: // 'S'
            if(GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)13, true)) {
                Menu.slot = (byte)((Menu.slot + 6 - 1) % 6);
                return;
            }
            if(GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)15, true)) {
                Menu.slot = (byte)((Menu.slot + 1) % 6);
                return;
            }
            if(GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)14, true)) {
                // Confirm is ignored for slots whose slotDone flag is clear, matching the soft key
                // that paint hides.
                if(slotDone[Menu.slot])
                    Menu.confirm();
                return;
            }
            if(GameCanvas.consumeKey((byte)6, true))
                GameLoop.gotoScreen(82);
            break;

        case 84: // 'T'
            // Pages advance on a confirm key or after 100 ticks; paint reveals one more line per
            // tick, and leaving the last page returns to 62.
            scrollCounter++;
            if(GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)14, true) || scrollCounter > 100) {
                if(scrollPage + 1 < CREDIT_PAGE_COUNT) {
                    scrollPage++;
                    scrollCounter = 0;
                } else {
                    GameLoop.gotoScreen(62);
                }
                return;
            }
            break;

        case 85: // 'U'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(GameLoop.previousScreenId);
                // Called again here because the screen has already changed back to one that may
                // need its music restarted.
                ensureMusic();
            }
            break;

        case 59: // ';'
            // Three intro steps of 30 ticks each, so screen 60 follows at tick 90.
            if(GameLoop.elapsedTicks >= 30 * INTRO_SPRITES.length)
                GameLoop.gotoScreen(60);
            break;

        case 66: // 'B'
            // Steps 0 and 1 are matched here; steps 2 and 3 are matched by the paging keys below,
            // so each paging press also counts toward the sequence.
            if(!cheatEnabled) {
                if(GameCanvas.keyState != 0 && cheatProgress < CHEAT_SEQUENCE.length && (GameCanvas.consumeKey((byte)0, true) && CHEAT_SEQUENCE[cheatProgress] == 0 || GameCanvas.consumeKey((byte)1, true) && CHEAT_SEQUENCE[cheatProgress] == 1))
                    cheatProgress++;
                // At 12 matched steps all slots unlock and cheatEnabled ends further matching.
                if(cheatProgress == CHEAT_SEQUENCE.length)
                    unlockAllSlots();
                if(cheatProgress == 10) {
                    Stores.delete("BZP");
                    Stores.delete("BZR");
                }
            }
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(62);
                return;
            }
            if(GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)15, true)) {
                if(creditPage + 1 < CREDIT_PAGE_COUNT) {
                    creditPage++;
                    // Paging stops at the ends instead of wrapping, and the start y is recentred
                    // for the new row's length.
                    creditTop = (128 - (CREDIT_PAGES[creditPage].length * Renderer.metrics[0])) >> 1;
                }
                if(cheatProgress < CHEAT_SEQUENCE.length && CHEAT_SEQUENCE[cheatProgress] == 3) {
                    cheatProgress++;
                    return;
                }
                break;
            }
            if(!GameCanvas.consumeKey((byte)2, true) && !GameCanvas.consumeKey((byte)13, true))
                break;
            if(creditPage > 0) {
                creditPage--;
                creditTop = (128 - (CREDIT_PAGES[creditPage].length * Renderer.metrics[0])) >> 1;
            }
            // The return skips the rest of this tick only when the press matched the next step.
            if(cheatProgress < CHEAT_SEQUENCE.length && CHEAT_SEQUENCE[cheatProgress] == 2) {
                cheatProgress++;
                return;
            }
            break;

        case 67: // 'C'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(62);
                return;
            }
            if(GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)15, true)) {
                // Paging stops at the last entry; on a move the wrapped block is measured again so
                // helpTop recentres it.
                if(helpPage + 1 < helpPageCount) {
                    helpPage++;
                    byte lineCount = Renderer.wrapText(helpPages[helpPage], GameLoop.texts, null, 128 - Renderer.spriteSizes[19][3] - 10, 0, 1);
                    helpTop = helpAreaTop + 0 + ((118 - (lineCount * HELP_LINE_HEIGHT)) - helpAreaTop - 0) / 2;
                    return;
                }
                break;
            }
            if((GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)13, true)) && helpPage > 0) {
                helpPage--;
                byte lineCount = Renderer.wrapText(helpPages[helpPage], GameLoop.texts, null, 128 - Renderer.spriteSizes[19][3] - 10, 0, 1);
                helpTop = helpAreaTop + 0 + ((118 - (lineCount * HELP_LINE_HEIGHT)) - helpAreaTop - 0) / 2;
                return;
            }
            break;

        case 71: // 'G'
            if(GameCanvas.consumeKey((byte)6, true)) {
                GameLoop.gotoScreen(82);
                return;
            }
            ChoiceBoard.update();
            if(ChoiceBoard.confirmed)
                if(ChoiceBoard.cursor == 0) {
                    resumeSavedGame = true;
                    Menu.confirm();
                } else
                if(ChoiceBoard.cursor == 1) {
                    resumeSavedGame = false;
                    GameLoop.gotoScreen(69);
                }
            // While the dialog is open the message follows the highlight, label 30 for choice 0
            // and label 29 for choice 1, and is rewrapped every tick.
            if(ChoiceBoard.cursorMoved) {
                messageLines[0] = (new StringBuffer()).append(GameLoop.messages[27]).append(GameLoop.messages[30 - ChoiceBoard.cursor]).toString();
                messageHeight = 0 + (Renderer.wrapText(textHeights, messageLines, null, 118, 1, 0) * lineHeight);
                int reserved = messageHeight + panelMargin;
                messageY = ChoiceBoard.originY - reserved;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws background layers picked by bits of flags: 1 stripes, 4 sparks and Renderer
     * background, 0x10 a short centre border, 0x20 a tiled bar between x 32 and 96, 0x40 grey side
     * strips, and 8 adds sprite 2 but only with 0x20 or 0x40; for example 73 is 64 + 8 + 1.
     */
    public static void drawScenery(Graphics g, int flags) {
        if((flags & 1) != 0) {
            // 35 stripes of 7 pixels at a 6-pixel step overlap by one and cover the whole 208 x 208
            // canvas, reaching y 211; the blend weight rises by 11 per stripe.
            for(int k = 0; k < 35; k++) {
                g.setColor(Renderer.blendColor(0, 0x35495C, 11 * k));
                g.fillRect(0, k * 6, 208, 7);
            }

        }
        if((flags & 4) != 0) {
            // A burst starts only on frames divisible by 20, at a random point shifted left 16
            // bits, the same scale as the random speed term.
            if(GameLoop.frameNumber % 20 == 0) {
                int originX = Math.abs(GameCanvas.random.nextInt() % 128) << 16;
                int originY = Math.abs(GameCanvas.random.nextInt() % 128) << 16;
                int color = SPARK_COLORS[sparkIndex++ % SPARK_COLORS.length];
                for(int n = 0; n < 20; n++) {
                    // Spreads 20 sparks evenly over the 512-step sine table, about 25.6 steps
                    // apart; the cosine reads 127 steps ahead, close to a quarter turn.
                    int angle = (n * 512) / 20;
                    int sin = Renderer.sineTable[angle % 512] * 3;
                    int cos = Renderer.sineTable[(angle + 127) % 512] * 3;
                    int speedX = cos + (GameCanvas.random.nextInt() % 65536);
                    int speedY = sin + (GameCanvas.random.nextInt() % 65536);
                    Renderer.spawnSpark(originX, originY, speedX, speedY, speedX >> 5, (speedY >> 5) - 3000, (byte)28, color, (byte)1);
                }

            }
            Renderer.drawBackground(g, true);
        }
        if((flags & 0x10) != 0) {
            Renderer.drawSprite(19, (-Renderer.spriteSizes[19][3] >> 1) + Renderer.spriteSizes[18][5], 0, 0, 0);
            Renderer.drawSprite(18, (Renderer.spriteSizes[19][3] >> 1) + Renderer.spriteSizes[18][3] - Renderer.spriteSizes[18][5], 0, 0, 2);
        }
        if((flags & 0x20) != 0) {
            int left = 32 - Renderer.spriteSizes[18][5];
            int right = 96 + Renderer.spriteSizes[18][5];
            // Tiles sprite 19 across the bar; a tile that would pass right is pulled left so it
            // ends there, for example with left 28, right 100 and a 16-pixel tile the last tile
            // moves from 92 to 84.
            for(int x = left; x < right; x += Renderer.spriteSizes[19][3]) {
                int overflow = 0;
                if(x + Renderer.spriteSizes[19][3] > right)
                    overflow = -((x + Renderer.spriteSizes[19][3]) - right);
                Renderer.drawSprite(19, x + overflow, 0, 0, 0);
            }

            Renderer.drawSprite(18, 32 - Renderer.spriteSizes[18][3] + Renderer.spriteSizes[18][5], 0, 0, 0);
            Renderer.drawSprite(18, 96 + Renderer.spriteSizes[18][3] - Renderer.spriteSizes[18][5], 0, 0, 2);
            if((flags & 8) != 0)
                Renderer.drawSprite(2, 64, hudBaseY, 0, cheatEnabled ? 3 : 0);
        }
        if((flags & 0x40) != 0) {
            g.setColor(0xA0AAB1);
            // Fills both side strips outside the end sprites with the same width.
            g.fillRect(0, 0, 32 - Renderer.spriteSizes[18][5], 128);
            g.fillRect(96 + Renderer.spriteSizes[18][5], 0, 32 - Renderer.spriteSizes[18][5], 128);
            Renderer.drawSprite(18, 32 - Renderer.spriteSizes[18][3] + Renderer.spriteSizes[18][5], 0, 0, 0);
            Renderer.drawSprite(18, 96 + Renderer.spriteSizes[18][3] - Renderer.spriteSizes[18][5], 0, 0, 2);
            if((flags & 8) != 0)
                Renderer.drawSprite(2, 64, hudBaseY, 0, cheatEnabled ? 3 : 0);
        }
    }

    /**
     * Draws the current screen and sets its soft keys; it also writes state that update relies on,
     * such as the arrow positions and the slide step.
     */
    public static void paint(Graphics g) {
        switch(GameLoop.screenId) {
        case 59: // ';'
            {
                int i = GameLoop.elapsedTicks / 30;
                // Clamps to the last colour so ticks past the intro still draw a valid frame.
                if(i >= INTRO_COLORS.length)
                    i = INTRO_COLORS.length - 1;
                g.setColor(INTRO_COLORS[i]);
                g.fillRect(0, 0, 128, 128);
                // Earlier intro sprites are drawn centred at 64,64 and the last one at the origin.
                if(i < INTRO_SPRITES.length - 1)
                    Renderer.drawSprite(INTRO_SPRITES[i], 64, 64, 0, 0);
                else
                    Renderer.drawSprite(INTRO_SPRITES[i], 0, 0, 0, 0);
            }
            break;

        case 60: // '<'
            drawScenery(g, 41);
            ChoiceBoard.paint(g);
            GameLoop.drawButtons(9, -1);
            break;

        case 71: // 'G'
        case 82: // 'R'
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 69: // 'E'
            // All overlay menus share one background (64 + 8 + 1) and draw the message box under
            // the choice list.
            drawScenery(g, 73);
            drawMessage(g);
            ChoiceBoard.paint(g);
            // Only the title screen hides the second soft key.
            if(GameLoop.screenId == 62)
                GameLoop.drawButtons(9, -1);
            else
                GameLoop.drawButtons(9, 10);
            break;

        case 66: // 'B'
            {
                drawScenery(g, 29);
                int y = creditTop;
                for(int k = 0; k < CREDIT_PAGES[creditPage].length; k++) {
                    Renderer.drawText(g, 0, GameLoop.texts[CREDIT_PAGES[creditPage][k]], 64 + (Renderer.spriteSizes[19][3] >> 2), y, 1, 17, -1);
                    y += Renderer.metrics[0];
                }

                Renderer.drawText(g, 0, (new StringBuffer()).append(creditPage + 1).append("/").append(CREDIT_PAGES.length).toString(), 64, 127, 1, 65, -1);
                if(cheatEnabled)
                    Renderer.drawText(g, 1, "CHEAT OK!!!", 1, 1, 1, 20, -1);
                arrowLeftX = 48;
                leftArrowY = 128 - (Renderer.widths[0] >> 1) - 2;
                // Arrows blink, shown on 3 of every 4 frames, and only when there is a row to page
                // to in that direction.
                if(creditPage > 0 && (GameLoop.frameNumber & 3) >= 1)
                    Renderer.drawSprite(16, arrowLeftX, leftArrowY, 0, 0);
                arrowRightX = 80;
                rightArrowY = 128 - (Renderer.widths[0] >> 1) - 2;
                if(creditPage < CREDIT_PAGE_COUNT - 1 && (GameLoop.frameNumber & 3) >= 1)
                    Renderer.drawSprite(17, arrowRightX, rightArrowY, 0, 0);
                GameLoop.drawButtons(-1, 10);
            }
            break;

        case 67: // 'C'
            drawScenery(g, 29);
            Renderer.drawWrapped(g, helpPages[helpPage], GameLoop.texts, null, Renderer.spriteSizes[19][3] - 1, helpTop, 128 - Renderer.spriteSizes[19][3] - 10, 0, 1, HELP_LINE_HEIGHT, 20, -1, false, false);
            Renderer.drawText(g, 0, (new StringBuffer()).append(helpPage + 1).append("/").append(helpPages.length).toString(), 64, 127, 1, 65, -1);
            arrowLeftX = 48;
            leftArrowY = 128 - (Renderer.widths[0] >> 1) - 2;
            if(helpPage > 0 && (GameLoop.frameNumber & 3) >= 1)
                Renderer.drawSprite(16, arrowLeftX, leftArrowY, 0, 0);
            arrowRightX = 80;
            rightArrowY = 128 - (Renderer.widths[0] >> 1) - 2;
            if(helpPage < helpPageCount - 1 && (GameLoop.frameNumber & 3) >= 1)
                Renderer.drawSprite(17, arrowRightX, rightArrowY, 0, 0);
            GameLoop.drawButtons(-1, 10);
            break;

        case 70: // 'F'
            drawScenery(g, 5);
            drawFrame(g, 80, 64, bannerSize);
            Renderer.drawSprite(20 + Menu.choice, 80, 64, 0, 0);
            // Knobs are drawn only on even countdown ticks, so they flicker while inputTimer
            // counts down.
            if(inputActive && (inputTimer & 1) == 0) {
                int upShift = 0;
                int downShift = 0;
                // Each painted frame moves slideOffset one pixel toward zero, so the slide lasts
                // as many frames as its start value.
                if(slideOffset < 0)
                    upShift = slideOffset++;
                if(slideOffset > 0)
                    downShift = slideOffset--;
                ChoiceBoard.drawPanel(g, 80, 64 - (bannerSize >> 1) - 8 + upShift, bannerSize - (bannerSize >> 2) - upShift, 2);
                ChoiceBoard.drawPanel(g, 80, 64 + (bannerSize >> 1) + 8 + downShift, bannerSize - (bannerSize >> 2) + downShift, 3);
            }
            if(!inputActive) {
                g.setColor(0);
                g.fillRect(0, bannerTop, 128, bannerHeight);
                g.setColor(0x969696);
                g.fillRect(0, bannerTop - 1, 128, 1);
                g.fillRect(0, bannerTop + bannerHeight, 128, 1);
                drawBanner(g, 80, bannerTop, 76, Renderer.metrics[1], GameLoop.messages[17]);
            }
            for(int slot = 0; slot < 4; slot++) {
                // During a countdown in edit mode the letters skip odd ticks, which makes them
                // blink before the mode flips.
                if(inputActive || (inputTimer & 1) != 1)
                    Renderer.drawText(g, 2, charLabels[codeChars[slot]], 62 + (slot * 12), letterY, 0, 3, -1);
                // The cursor marks above and below the current slot blink and show only while
                // editing with no countdown running.
                if((GameLoop.frameNumber & 3) < 2 && slot == cursorSlot && !inputActive && inputTimer == 0) {
                    Renderer.drawSprite(14, (62 + (slot * 12)) - 1, (letterY - 1) - (Renderer.metrics[2] >> 1), 0, 0);
                    Renderer.drawSprite(15, (62 + (slot * 12)) - 1, letterY + (Renderer.metrics[2] >> 1), 0, 0);
                }
            }
            // Border layers are drawn last so they cover the banner and letters at the edges.
            drawScenery(g, 24);
            if(hasLetters)
                GameLoop.drawButtons(12, 10);
            else
                GameLoop.drawButtons(-1, 10);
            break;

        case 76: // 'L'
            {
                drawScenery(g, 1);
                Renderer.drawText(g, 2, GameLoop.messages[34], 64, titleY - 1, 0, 65, -1);
                Game.drawRoundPanel(g, 8, statsLeft, 112, statsWidth);
                Renderer.drawSprite(54 + statPage, 16 + (statsWidth >> 1), statsLeft + (statsWidth >> 1), 0, 0);
                Renderer.drawText(g, 0, (new StringBuffer()).append(GameLoop.labels[Game.headerTextKeys[statPage][0]]).append(" ").append(GameLoop.labels[Game.headerTextKeys[statPage][1]]).toString(), 111, statsLeft + (statsWidth >> 1), 1, 10, -1);
                if((GameLoop.frameNumber & 3) >= 1) {
                    arrowLeftX = 12;
                    leftArrowY = statsLeft + (statsWidth >> 1);
                    arrowRightX = 116;
                    rightArrowY = statsLeft + (statsWidth >> 1);
                    Renderer.drawSprite(16, arrowLeftX, leftArrowY, 0, 0);
                    Renderer.drawSprite(17, arrowRightX, rightArrowY, 0, 0);
                }
                Game.drawRoundPanel(g, 8, rowsTop, 112, rowsHeight);
                int scale = 256;
                int size = iconSize;
                // Icons taller than the row less 4 pixels are scaled in 1/256 steps: iconSize 30
                // with rowHeight 20 gives scale 256 * 16 / 30 = 136 and size 16.
                if(size > rowHeight - 4) {
                    scale = (256 * (rowHeight - 4)) / size;
                    size = rowHeight - 4;
                }
                for(int row = 0; row < 3; row++) {
                    int offset;
                    // Even rows move by recoilOffset and odd rows by its negative, so the jolt
                    // moves rows opposite ways.
                    if((row & 1) == 0)
                        offset = recoilOffset;
                    else
                        offset = -recoilOffset;
                    int y = rowsTop + (row * rowHeight) + (rowHeight >> 1);
                    Renderer.drawText(g, 1, String.valueOf(statValues[statPage][row]), 112 + offset, y, 0, 10, -1);
                    Renderer.drawText(g, 1, statLabels[statPage][row], 16 + offset + size + 4, y, 0, 6, -1);
                    Renderer.drawBar(g, 16 + offset, y - (size >> 1), size, size, 0x695400, 0xC69F00, 8);
                    if(statIcons[statPage][row] != -1)
                        if(scale == 256)
                            Renderer.drawSprite(26 + statIcons[statPage][row], 16 + offset + (size >> 1), y, 0, 0);
                        else
                            Renderer.drawSpriteScaled(26 + statIcons[statPage][row], 16 + offset + (size >> 1), y, scale, scale, 255, 0);
                    g.setColor(0xFFFFFF);
                    g.drawRect(16 + offset, y - (size >> 1), size - 1, size - 1);
                }

                GameLoop.drawButtons(-1, 10);
            }
            break;

        case 83: // 'S'
            {
                drawScenery(g, 29);
                g.setColor(0);
                g.fillRect(0, panelTop, 128, panelHeight);
                g.setColor(0x969696);
                g.fillRect(0, panelTop - 1, 128, 1);
                g.fillRect(0, panelTop + panelHeight, 128, 1);
                drawBanner(g, 64, panelTop, 112, Renderer.metrics[1], GameLoop.messages[42]);
                String s = (new StringBuffer()).append(GameLoop.labels[Game.headerTextKeys[Menu.slot][0]]).append(" ").append(GameLoop.labels[Game.headerTextKeys[Menu.slot][1]]).toString();
                Renderer.drawText(g, 1, s, 64, 64, 0, 3, -1);
                if((GameLoop.frameNumber & 3) >= 1) {
                    // Arrows sit 8 pixels outside the centred text, so their spacing follows the
                    // measured width of the current slot's text.
                    arrowLeftX = (64 - (Renderer.measureText(1, s, 0) >> 1)) - 8;
                    leftArrowY = 64;
                    arrowRightX = 64 + (Renderer.measureText(1, s, 0) >> 1) + 8;
                    rightArrowY = 64;
                    Renderer.drawSprite(16, arrowLeftX, leftArrowY, 0, 0);
                    Renderer.drawSprite(17, arrowRightX, rightArrowY, 0, 0);
                }
                if(!slotDone[Menu.slot])
                    Renderer.drawText(g, 0, GameLoop.messages[44], 125, (panelTop + panelHeight) - 2, 1, 72, -1);
                if(slotDone[Menu.slot])
                    GameLoop.drawButtons(9, 10);
                else
                    GameLoop.drawButtons(-1, 10);
            }
            break;

        case 84: // 'T'
            drawScenery(g, 29);
            // Shows only lines below scrollCounter, so one more line appears each tick of the
            // page.
            for(int line = 0; line < CREDIT_PAGES[scrollPage].length && scrollCounter > line; line++)
                Renderer.drawText(g, 0, GameLoop.texts[CREDIT_PAGES[scrollPage][line]], 120, (line + 1) * Renderer.metrics[0], 1, 24, -1);

            GameLoop.drawButtons(12, -1);
            break;

        case 85: // 'U'
            drawScenery(g, 45);
            Renderer.drawText(g, 1, GameLoop.labels[103], 64, 63, 0, 3, -1);
            GameLoop.drawButtons(-1, 10);
            break;

        default:
            break;
        }
    }

    /**
     * Draws an edge-coloured bar centred on the point, a dark rounded fill inset 6 pixels, and
     * 1-pixel lines above and below that fade between the two colours in 19 segments of width /
     * 20, for example 5 pixels for a width of 112.
     */
    private static void drawBanner(Graphics g, int centerX, int centerY, int width, int height, String s) {
        int edgeColor = 0x969696;
        int fillColor = 0x101010;
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        g.setColor(edgeColor);
        g.fillRect(left, top - 1, width, height + 2);
        g.setColor(fillColor);
        g.fillRoundRect(left + 6, top, width - 12, height, 3, 3);
        g.fillRect(left + 1, (top - 1) - 1, width - 2, 1);
        g.fillRect(left + 1, top + 1 + height, width - 2, 1);
        for(int step = 0; step < 19; step++) {
            g.setColor(Renderer.blendColor(edgeColor, fillColor, step * 12));
            g.fillRect(left + 1 + ((width / 20) * step), (top - 1) - 1, width / 20, 1);
            // The bottom line is laid out from the right end, mirroring the top one.
            g.fillRect(((left + width) - 1) - ((width / 20) * (step + 1)), top + 1 + height, width / 20, 1);
        }

        if(s != null)
            Renderer.drawText(g, 1, s, centerX, centerY + 1, 0, 3, -1);
    }

    /**
     * Draws nothing unless showChoices or screen 71 filled messageLines[0]; the text is centred at
     * x 64 in 118 pixels and moved down to sit in the middle of the box.
     */
    private static void drawMessage(Graphics g) {
        if(messageLines[0] != null) {
            g.setColor(55, 40, 75);
            g.fillRect(0, messageY, 128, messageHeight);
            g.setColor(128, 100, 167);
            g.fillRect(0, messageY, 128, 1);
            g.fillRect(0, messageY + messageHeight - 1, 128, 1);
            int y = (messageY + ((lineHeight + messageHeight) >> 1)) - ((lineHeight * Renderer.lineHalf) / 2);
            Renderer.drawWrapped(g, textHeights, messageLines, null, 64, y, 118, 1, 0, lineHeight, 3, -1, false, true);
        }
    }

    /**
     * Draws a grey square of size k plus a tenth, centred on i,j with a 1-pixel darker outline,
     * then fills the inner k square with 10 bands darkening by 8 per band from 140 to 68; for k 40
     * the outer square is 44 wide.
     */
    private static void drawFrame(Graphics g, int i, int j, int k) {
        int l = k / 10;
        g.setColor(200, 200, 200);
        g.fillRect(i - (k + l >> 1), j - (k + l >> 1), k + l, k + l);
        g.setColor(150, 150, 150);
        g.fillRect((i - (k + l >> 1)) - 1, j - (k + l >> 1), 1, k + l);
        g.fillRect((i + (k + l >> 1)) + 0, j - (k + l >> 1), 1, k + l);
        g.fillRect(i - (k + l >> 1), (j - (k + l >> 1)) - 1, k + l, 1);
        g.fillRect(i - (k + l >> 1), j + (k + l >> 1), k + l, 1);
        for(int band = 0; band < 10; band++) {
            g.setColor(140 - (band << 3), 140 - (band << 3), 140 - (band << 3));
            // Each band is one pixel taller than k / 10 so integer rounding leaves no gaps.
            g.fillRect(i - (k >> 1), (j - (k >> 1)) + ((k * band) / 10), k, (k / 10) + 1);
        }

    }

    /**
     * Marks every slot done, plays sound 1 and sets cheatEnabled, which ends the sequence check on
     * screen 66 and changes how sprite 2 is drawn.
     */
    private static void unlockAllSlots() {
        for(int i = 0; i < slotDone.length; i++) slotDone[i] = true;
        Stores.save(1);
        cheatEnabled = true;
    }

    /**
     * Restarts the expected music only when its player slot is empty, so a track already playing
     * is not restarted; screen 70 uses player and track 2 and the menu screens use 1.
     */
    public static void ensureMusic() {
        switch(GameLoop.screenId) {
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 66: // 'B'
        case 67: // 'C'
        case 69: // 'E'
        case 71: // 'G'
        case 76: // 'L'
        case 82: // 'R'
        case 83: // 'S'
            if(Sound.players[1] == null) {
                Sound.release();
                Sound.playMusic((byte)1, 0);
                return;
            }
            break;

        case 70: // 'F'
            if(Sound.players[2] == null) {
                Sound.release();
                Sound.playMusic((byte)2, 0);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts play with what the menus chose: Game.buildScreen picks the name and progress.
     */
    public static void confirm() {
        Game.avatar = choice;
        Game.levelIndex = slot;
        Game.buildScreen();
    }
}
