/*
 * Runs the whole quiz game as one static state machine: every field here is shared state, and no
 * instances are created. buildScreen prepares a session and jumps to the first screen. enterState
 * runs once each time GameLoop switches screenId and sets that screen up; updateState runs every
 * tick to read keys and timers and request the next screen. paint draws whatever screenId and the
 * menu overlay state call for. dealCards, shuffleSlots and the showText family fill the question
 * deck and the single text line that paint reads. Score changes are queued through bonusActive and
 * only reach score on the twentieth tick of that animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the class is only ever used through its name and its fields keep
 * their values between levels and sessions.
 */
public final class Game {
  /**
   * Set by saveResult when the score first reaches the one-star threshold on a level not yet
   * marked done; screen 31 reads it to decide whether to show the phase 5 record box.
   */
  public static boolean newRecord;

  /**
   * Rows for the pause-menu ChoiceBoard, each row a list of label ids; updateState leaves out row
   * 2 when vibration is unsupported, which shifts the index of the last row.
   */
  public static final byte[][] pauseOptions = {
    {22}, {11, 10}, {15, 16}, {21}
  };

  /**
   * Two-row board used twice: as overlay state 2, where cursor 0 returns to the pause menu and
   * cursor 1 goes to screen 65, and on screen 25, where cursor 1 opens the stake step and any
   * other choice returns to screen 1.
   */
  public static final byte[][] helpOptions = {
    {8}, {7}
  };

  /**
   * Three rows shown on screen 26; the confirmed cursor c sets targetWins to c + 2 and the fuse
   * deadline to 8000 + 2000 * c milliseconds.
   */
  public static final byte[][] targetOptions = {
    {45}, {46}, {47}
  };

  /**
   * Record where arrow sprites 16 and 17 were last drawn, both by the level 2 stake dialog and by
   * the summary page indicator.
   */
  public static int dialogX;
  public static int dialogY;
  public static int dialogX2;
  public static int dialogY2;
  /**
   * Rectangle of each of the four answer rows, refreshed on every paint; the width of 141 matches
   * the prerendered row images.
   */
  public static int[] slotX = new int[4];
  public static int[] slotY = new int[4];
  public static int[] slotX2 = new int[4];
  public static int[] slotY2 = new int[4];
  /**
   * Mode 0 plays the levels in levelOrder with saved progress and stars; mode 1 plays only the
   * current level and then leaves to screen 65.
   */
  public static int gameMode;
  /**
   * Index from 0 to 5 used by every per-level table below.
   */
  public static byte level;
  /**
   * Maps levelIndex to a level; a levelIndex past its last entry sends mode 0 to screen 50 instead
   * of a new level.
   */
  public static final byte[] levelOrder = {0, 1, 2, 3, 4, 5};

  /**
   * Star count (0 to 3) per level index, written by saveResult and cleared when a fresh mode 0 run
   * starts without a save.
   */
  public static byte[] levelStars = {0, 0, 0, 0, 0, 0};
  /**
   * Tick counter and step of the screen 31 animation: phases 0 and 2 slide the score panel up, 1
   * and 3 hold for 40 ticks, 4 shows the statistics pages and 5 shows the record box.
   */
  public static int phaseTicks;
  public static int phase;
  /**
   * Colours that screen 31 passes to drawSpinner; phase 3 blends them toward one colour if a star
   * was earned, or toward a fixed grey if not.
   */
  public static int fillColor;
  public static int strokeColor;
  /**
   * Vertical position of the screen 31 score text; it drops by 6 per tick from 182 and stops at
   * 34.
   */
  public static int panelY;
  /**
   * Star index from 0 to 2 earned on the level, or -1 for none; it picks starColors and sprite 60
   * + index.
   */
  public static int selectedIndex;

  /**
   * When element 0 is 1, a timer ring is drawn at the top right and the question text is narrowed
   * to leave room for it.
   */
  public static final byte[][] levelFlags = {{1}, {1}, {1}, {0}, {1}, {1}};

  /**
   * Two label ids per level that form its title; used for the intro titles, the (top) substitution
   * and the summary header.
   */
  public static final byte[][] headerTextKeys = {
    {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}
  };

  /**
   * Extra sprite per level loaded on the intro screen together with the shared sprite set.
   */
  public static final byte[] levelSheets = {17, 18, 19, 20, 22, 23};
  /**
   * Sprite drawn behind the titles on the intro screen.
   */
  public static final byte[] levelBackdrops = {46, 47, 48, 49, 51, 52};
  /**
   * Label ids of each level's instruction pages on screen 21; a single entry makes the first page
   * the last.
   */
  public static final int[][] textKeys = {
    {56}, {57, 58, 59}, {60, 61}, {63, 64}, {66, 67}, {68, 69, 70}
  };
  /**
   * Scores needed for one, two and three stars. Level 0 scores one point per correct answer, so
   * its 5, 7 and 9 are answer counts, and paint also uses them as marker positions on its ten-cell
   * bar.
   */
  public static final short[][] starThresholds = {
    {5, 7, 9}, {500, 1500, 3000}, {600, 900, 1200}, {600, 1200, 2400}, {400, 800, 1200}, {400, 800,
           1200}
  };
  /**
   * Questions dealt per level. The largest entry, 32, sizes deckOrder, cardQueue and cardsFlipped
   * once in the static block.
   */
  public static final short[] levelCounts = {32, 32, 2, 10, 32, 6};
  /**
   * Milliseconds allowed. Levels 0, 1 and 4 treat it as one pool for the whole round held in
   * timeLeft; the other levels treat it as the limit for each question.
   */
  public static final int[] levelTimes = {36000, 45000, 10000, 10000, 20000, 10000};
  /**
   * Number of rounds per level: screen 23 ends the level once collected reaches this count. Level
   * 2 plays five rounds, each started from the wheel on screen 17.
   */
  public static final byte[] levelRounds = {1, 1, 5, 1, 1, 1, 1, 1};
  /**
   * Screen to go to after the instructions and after each round: level 2 goes to the wheel (17),
   * every other level deals straight away (22).
   */
  public static final int[] nextStateOnEnd = {22, 22, 17, 22, 22, 22};

  /**
   * Selects how currentScore is worked out on screen 11: 0 uses the fixed first entry of
   * scoreTable, 3 uses the entry for winsInRow, 2 and 5 decay with time, and any other mode yields
   * 0. Modes 1 and 5 also refund unused time after a win.
   */
  public static final byte[] scoreMode = {0, 4, 0, 5, 3, 0};

  /**
   * A value of 1 means the ring shows the shared timeLeft pool; 0 means it shows the time left on
   * the current question.
   */
  public static final byte[] hasTimer = {1, 1, 0, 0, 1, 0};

  /**
   * Points per level: a single base value, or for level 1 a ladder indexed by consecutive wins and
   * capped at its last entry.
   */
  public static final int[][] scoreTable = {{1}, {0, 100, 250, 500, 1000, 1500, 2500}, {100}, {400}, {0}, {0}};
  /**
   * X positions of the seven level 1 ladder values, 26 pixels apart.
   */
  public static final short[] ladderXs = {26, 52, 78, 104, 130, 156, 182};
  /**
   * Level 4 fuse state: phase 0 while the fuse burns; phase 1 after it runs out, when bonusBase
   * grows by bonusVy and bonusVy drops by one each tick, so the explosion swells and then shrinks.
   */
  public static int bonusPhase;
  public static int bonusFrame;
  public static int bonusBase;
  public static int bonusVy;
  /**
   * Length in pixels of fuse still unburnt, recomputed each tick on screen 11 from deadline and
   * elapsedMillis.
   */
  public static int fuseProgress;
  /**
   * Width and height of frame 0 of sprite 15, read on dealing level 4; their difference is the
   * longest fuse.
   */
  public static int fuseWidth;
  public static int fuseHeight;
  /**
   * Wins needed on level 4, 2 to 4 as chosen on screen 26; it also indexes bonusPoints.
   */
  public static int targetWins;
  /**
   * Counts how many times screen 26 has been entered.
   */
  public static int bonusCount;
  /**
   * Fuse time in milliseconds and its starting value; their ratio scales fuseProgress.
   */
  public static long deadline;
  public static long deadlineTotal;
  /**
   * Reward for reaching targetWins, indexed by targetWins, so only entries 2 to 4 are reached.
   */
  public static final short[] bonusPoints = {0, 0, 250, 500, 700};
  /**
   * Points along the fuse as (x, y offset) pairs; paint finds the first point past fuseProgress to
   * place the spark.
   */
  public static final int[][] barPoints = {{30, 7}, {54, 2}, {79, 8}, {108, 15}, {130, 12}, {142, 12}};
  /**
   * Owner avatar and point value of each of the six boxes on the screen 24 bonus wheel.
   */
  public static int[] slotOwner = new int[6];
  public static int[] slotValues = new int[6];
  /**
   * Centres of the six bonus boxes.
   */
  public static final int[][] buttonPositions = {{69, 52}, {138, 52}, {174, 104}, {138, 156}, {69, 156}, {34, 104}};
  /**
   * Values rotated into slotValues from a random start; negative entries stay with the player's
   * own avatar.
   */
  public static final int[] slotBonuses = {-100, 100, -100, 300, -100, 200};
  /**
   * Start time of the five-second window on screen 24; on level 5 the box under the cursor is
   * taken automatically once it runs out.
   */
  public static long roundStartMillis;
  /**
   * Hit animation on screen 24: hit stops the cursor, hitIndex is the box it stopped on, and
   * hitTicks counts up to 60 before the game moves on.
   */
  public static int hitTicks;
  public static int hitIndex;
  public static boolean hit;
  /**
   * Step of screen 25: 0 slides the rows away, 1 asks via ChoiceBoard, 2 lets the player set the
   * stake.
   */
  public static int stepPhase;
  /**
   * True once a non-zero stake is confirmed; the next question is then worth pendingScore, and a
   * wrong answer or timeout queues minus that amount.
   */
  public static boolean jackpot;
  /**
   * Stake on level 2, kept between 0 and 9999.
   */
  public static int pendingScore;
  /**
   * Key repeat limit for the stake step: a press acts at once, and a key held down acts again only
   * after more than idleLimit ticks.
   */
  public static int idleTicks;
  public static int idleLimit = 5;
  /**
   * Chooses how paint draws screen 29: at 0 the detour text is typed out, otherwise sprite 64 is
   * drawn squashed by typeCursor.
   */
  public static int spinTicks;
  /**
   * Typewriter counter for screen 29; paint adds one per frame and reveals two characters per
   * step.
   */
  public static int typeCursor;
  /**
   * Shared apex of the eight wheel wedges, relative to the wheel sprite's corner.
   */
  public static final int[] wheelApex = {78, 46};
  /**
   * Rim points of the wheel; wedge i spans point i and point i + 1, wrapping back to point 0.
   */
  public static final int[][] pathPoints = {
    {78, 3}, {113, 13}, {141, 46}, {128, 92}, {77, 116}, {27, 91}, {12, 47}, {41, 12}
  };
  /**
   * Two colours per wedge, chosen by pathTaken: index 0 for wedges still open, 1 for wedges
   * already picked.
   */
  public static final int[][] pathColors = {
    {8882135, 5724087}, {9474272, 6316208}, {9671651, 6513587}, {9869030, 6710966},
    {10066409, 6908345}, {9869030, 6710966}, {9671651, 6513587}, {9474272, 6316208}
  };
  /**
   * True while the wheel on screen 17 is still cycling and waiting for a key.
   */
  public static boolean waitingToPick;
  /**
   * Set to 1 for each wedge already picked this level and cleared on screen 19; the cycling skips
   * wedges marked 1.
   */
  public static byte[] pathTaken = new byte[pathPoints.length];
  /**
   * Characters revealed so far on screens 21 and 33; the first key press jumps it to the full
   * length before the page can change.
   */
  public static int typeLen;
  /**
   * Screen 31 phase 4 growth: pickedLeftCount rises from 0 to 6 to open the panel, and
   * completionCount then counts ticks and limits how many statistic rows drawOptionPanel shows.
   */
  public static int pickedLeftCount;
  public static int completionCount;
  /**
   * Current page of optionLayouts[gameMode], stepped with wrap-around by the left and right keys.
   */
  public static int summaryPage;
  /**
   * Width and height of the summary panel, 156 * pickedLeftCount / 6: 26, 52 and so on up to 156.
   */
  public static int summaryWidth;
  public static int summaryHeight;
  // Packed as (question section << 9) | question number.
  public static short[] deckOrder;
  /**
   * Which of four detour texts is shown: label 130 + pickedSlot after a win, 126 + pickedSlot
   * after a loss.
   */
  public static int pickedSlot;
  /**
   * Detours shown after wins and after losses, at most four each; together with slotUsed this
   * keeps each text from appearing twice.
   */
  public static int winDetours;
  public static int lossDetours;
  /**
   * Screen to go to after a detour: 1 for the next question, or 23 once the deck is used up.
   */
  public static int nextPhase;
  /**
   * Row 0 tracks detour texts shown after wins, row 1 after losses.
   */
  public static boolean[][] slotUsed = new boolean[2][4];
  /**
   * Intro screen 20 animation state, all advanced inside paint: introOffset slides the titles,
   * introSpeed accelerates them, introCount counts frames, and introColorA and introColorB are
   * computed per style.
   */
  public static int introPhase;
  public static int introX;
  public static int introY;
  public static int introStyle;
  public static int introCount;
  public static int introColorA;
  public static int introColorB;
  public static int introOffset;
  public static int introSpeed;
  /**
   * Slide-in offset for screens 30 and 31, eased from 208 down to 0 in paint; screen 30 leaves
   * only once it reaches 0.
   */
  public static int panelOffset;
  /**
   * Text layout constants: rows start at questionTop, and questionHeight is 69 minus twice half a
   * glyph size, used to centre text vertically.
   */
  public static final int textMargin = Renderer.metrics[0] >> 1;
  public static final int questionTop = textMargin;
  public static final int questionHeight = 69 - textMargin * 2;
  public static final int lineHeight = Renderer.metrics[0] + 1;
  /**
   * Answer row band: top, the gap between rows and rowHeight, as fitted to the font by the static
   * block.
   */
  public static int top = 69 + Renderer.widths[0];
  public static int gap = Renderer.widths[0] >> 2;
  public static int bottom = 69 - Renderer.widths[0];
  public static int rowHeight = (bottom - gap) / 3;

  /**
   * Label ids of the first-run instruction pages on screen 33.
   */
  public static final int[] menuIdsA = {22, 23, 24, 25};
  /**
   * Label ids of the results pages on screen 30.
   */
  public static final int[] menuIdsB = {8};
  /**
   * Label ids of the pages on screen 50, shown once every level is done.
   */
  public static final int[] menuIdsC = {135, 136};
  /**
   * One-entry line list handed to drawWrappedText with GameLoop.labels as the text source for the
   * record box.
   */
  public static final short[] recordTextIds = {91};
  /**
   * Text indices to load, five per question: the question followed by its four answers; sized for
   * the largest deck four times over.
   */
  public static short[] cardQueue;
  /**
   * Position in levelOrder; incremented on screen 31 after a level is passed.
   */
  public static int levelIndex;
  /**
   * Rounds finished on the current level.
   */
  public static int collected;
  /**
   * Copy of levelIndex taken on the intro screen; it selects colorPairsA and colorPairsB.
   */
  public static int selectedLevel;
  public static int roundCount;
  /**
   * slotPermutation[row] is the answer shown in that row; answer 0 is the right one, and its text
   * sits at cardBase + value + 1.
   */
  public static byte[] slotPermutation = new byte[4];
  /**
   * Text index of the current question, five times its question number.
   */
  public static short cardBase;
  /**
   * Index of the current question in the deck; reaching levelCounts[level] ends the round.
   */
  public static short pickCursor;
  /**
   * Row under the cursor, or -1 when none is chosen.
   */
  public static byte selectedSlot;
  public static boolean lockedIn;
  public static long stateStartMillis;
  public static long pausedMillis;
  public static long pauseStartMillis;
  public static long elapsedMillis;
  /**
   * Points the current question is worth; recomputed every tick on screen 11 and paid out on a
   * win.
   */
  public static int currentScore;
  /**
   * Marks questions answered correctly; cleared when a session starts and, for the first ten, on
   * each deal.
   */
  public static boolean[] cardsFlipped;
  public static int score;
  /**
   * Pending score change shown above the score box: bonusTicks counts to 21, the amount is applied
   * at 20, and bonusRise nudges the box text down and decays one pixel per tick.
   */
  public static boolean bonusActive;
  public static int bonusAmount;
  public static int bonusTicks;
  public static int bonusRise;
  /**
   * timeLeft is the remaining shared pool and timeTotal its starting value; the ring shows
   * timeLeft - elapsedMillis against timeTotal.
   */
  public static long timeLeft;
  public static long timeTotal;
  /**
   * Time refunded after a win on score modes 1 and 5, drained into timeLeft a tenth at a time on
   * the result screen.
   */
  public static long bonusTime;
  public static long bonusTimeTotal;
  /**
   * Single-line text buffers passed to Sprites.wrapText and drawWrappedText, with the layout the
   * showText methods compute for them.
   */
  public static short[] textHeights = new short[1];
  public static String[] textLines = new String[1];
  public static byte lineCount;
  public static int textX;
  public static int textY;
  public static int textBlockHeight;
  public static int textMaxWidth;
  public static int textMaxLines;
  /**
   * Badge and slider positions for the text screens; pageWidth is the width from sprite 63's data.
   */
  public static int sliderX;
  public static int sliderY;
  public static int slideRemaining;
  public static final int pageWidth = Renderer.spriteSizes[63][3];
  public static byte textPage;
  public static boolean lastPage;
  public static int missedTicks;
  public static boolean[] slotEnabled = new boolean[4];
  /**
   * Menu overlay: 0 for none, 1 for the pause menu, 2 for the help board. requestState sets
   * nextState and stateChanged, and updateState applies them on its next call.
   */
  public static int pendingState;
  public static int nextState;
  public static boolean stateChanged;
  /**
   * Per-section bitset of question numbers already dealt (16 bits per int) and how many are
   * marked; both reset once a section is used up, so questions repeat only after all have been
   * asked.
   */
  public static final int[][] slotBits = new int[8][];
  public static final int[] usedCount = new int[8];
  /**
   * Highest points won on a single question this round and the time it took; ties go to the faster
   * answer.
   */
  public static int bestRun;
  public static long bestRunTime;
  /**
   * Round statistics shown on the summary: streak counts, maxima, bestTime, and averageTime as a
   * running average where each new time is halved with the old one.
   */
  public static boolean isWin;
  public static byte winStreak;
  public static byte lossCount;
  public static byte winsInRow;
  public static byte lossesInRow;
  public static byte maxWins;
  public static byte maxLosses;
  public static long bestTime;
  public static long averageTime;
  /**
   * Name and avatar shown in the score box; the avatar picks sprite 20 + avatar.
   */
  public static String playerName;
  public static int avatar;
  /**
   * Per-frame tint cycles; an entry of -1 skips drawing the text that frame, which makes it blink.
   */
  public static final short[] backgroundTints = {-1, 256, 0, 0, 0, 256};
  public static final short[] highlightTints = {-1, 256, 512, 512, 512, 256};
  /**
   * X offset of each answer row: 0 in place, -208 or less off the left edge, 242 off the right.
   */
  public static int[] slotOffsets = new int[4];
  /**
   * True when less than a quarter of the relevant time is left; it triggers a HUD warning every 40
   * frames.
   */
  public static boolean almostDone;
  public static String titleLine1;
  public static String titleLine2;
  /**
   * Place (0 to 2) the last score took in the top-three table, or 3 when it did not place.
   */
  public static int rank = 3;
  /**
   * Lets the pause key open the menu and lets the right soft-key button show.
   */
  public static boolean menuActive;
  /**
   * Score carried across levels and saved; unlike score it is not reset when a level starts.
   */
  public static int levelScore;
  public static int savedLevelIndex;
  /**
   * Prerendered answer-row backgrounds, 0 for normal rows and 1 for the active row, built once in
   * buildScreen.
   */
  public static Image[] pageImages = new Image[2];
  public static Graphics[] pageGraphics = new Graphics[2];
  /**
   * Mirrored gradient image built in buildScreen, drawn behind the score box only when
   * drawScoreBox is asked to show it.
   */
  public static Image barImage;
  public static Graphics barGraphics;
  /**
   * The two question sections dealt. On level 2, element 0 is set by the wheel on screen 17 and
   * then used by dealCards as the only section.
   */
  public static int[] cardLevels = new int[2];
  /**
   * Index (0 or 1) into cardLevels giving the section of the current question.
   */
  public static int pickedIndex;
  /**
   * For each dealt question, which of the cardLevels sections it came from.
   */
  public static int[] deckIndices;
  /**
   * Number of sections dealt from: 1 on level 2, 2 on every other level.
   */
  public static int pickCount;
  /**
   * Timer ring size from sprite 34's data, less 2 pixels, so the filled disc sits inside the
   * sprite's outline.
   */
  public static final int diameter = Renderer.spriteSizes[34][4] - 2;
  public static final int radius = diameter >> 1;

  /**
   * Angle pairs on a 512-step circle; each pair is one spoke wedge drawn twice by drawSpinner,
   * once turning each way.
   */
  public static final short[][] ringPoints = {
    {10, 20}, {70, 75}, {130, 155}, {210, 220},
    {230, 245}, {270, 280}, {310, 320}, {330, 350},
    {370, 380}, {410, 420}, {430, 450}, {470, 480}, {500, 502}
  };

  /**
   * Ten particle slots of seven ints: alive flag, age, size, x, y, x step and y step.
   */
  public static int[][] particles = new int[10][7];
  /**
   * Direction of the next particle; each spawn turns it a quarter round through the four
   * diagonals.
   */
  public static int particleDirX = 1;
  public static int particleDirY = 1;
  /**
   * Panel rectangle on screens 20 and 21; screen 21 shrinks it from 260 square at -26 to 156
   * square at 26.
   */
  public static int panelX;
  public static int panelYTop;
  public static int panelWidth;
  public static int panelHeight;
  public static int panelSlide;
  /**
   * Frames drawn on screen 21; for the first introDuration frames paint fades to grey, and after
   * that the page text types out.
   */
  public static int introCounter = 0;

  /**
   * Outer and inner colours per level for the spinner; set B is used by drawBackground.
   */
  public static final int[][] colorPairsA = {
    {8135372, 10433535}, {2260172, 3383295}, {2276130, 4513092},
    {13356066, 16711475}, {13405730, 16757811}, {13378110, 16724820}
  };

  public static final int[][] colorPairsB = {
    {9395133, 11300580}, {6000573, 7253220}, {5878105, 7720309},
    {12369243, 14935150}, {12425563, 14989678}, {12409707, 14970497}
  };

  /**
   * Length in frames of the screen 21 fade.
   */
  public static int introDuration = 20;
  /**
   * Score box geometry: two rows of barCellHeight, inset by panelMargin and centred on the box x,
   * with barRowTop and barRowBottom as each row's top within the box.
   */
  public static final int panelMargin = (Renderer.metrics[0] - Renderer.widths[0]) >> 1;
  public static final int imageWidth = Menu.bannerSize;
  public static final int imageHeight = Menu.bannerSize;
  public static final int barWidth = imageWidth;
  public static final int barHeight = imageHeight;
  public static final int barInnerWidth = barWidth - (panelMargin << 2);
  public static final int barCellHeight = Renderer.metrics[0];
  public static final int barOffsetX = -(barWidth >> 1) + (panelMargin << 1);
  public static final int barRowTop = (barHeight - barCellHeight * 2) / 3 + 1;
  public static final int barRowBottom = barCellHeight + barRowTop * 2 - 2;
  public static int savedLevel;
  public static int savedScore;
  public static int savedAvatar;
  public static String savedName = Menu.codeHeader;

  /**
   * Summary pages per game mode. Each page lists statistic row codes 1 to 7 for drawOptionPanel; a
   * page holding only 32 shows the top-three table.
   */
  public static final byte[][][] optionLayouts = {
    {{1, 2, 4, 5, 6, 7}, {32}}, {{1, 9, 11, 10}}
  };
  /**
   * Colours of the one, two and three star markers.
   */
  public static final int[] starColors = {14513954, 12175828, 16504598};

  static {
    // When three rows do not fit the font size plus 2, rowHeight is forced up and the band
    // widened; a deficit of 2 moves top up by 3 and bottom down by 6.
    if (rowHeight < Renderer.metrics[0] + 2) {
      top -= (Renderer.metrics[0] + 2 - rowHeight) * 3 >> 1;
      bottom += (Renderer.metrics[0] + 2 - rowHeight) * 3;
      rowHeight = Renderer.metrics[0] + 2;
    }
    // The largest levelCounts entry (32) sizes the shared deck arrays once; cardQueue then holds 4
    // * 32 * 5 = 640 entries.
    short maxCount = 0;
    for (int i = 0; i < levelCounts.length; i++) {
      if (levelCounts[i] > maxCount) {
        maxCount = levelCounts[i];
      }
    }
    deckOrder = new short[maxCount];
    cardQueue = new short[4 * maxCount * 5];
    cardsFlipped = new boolean[maxCount];
    // One bit per question in sections 3 to 10: a section of 400 strings holds 80 questions and
    // needs 80 / 16 + 1 = 6 ints.
    for (int i = 0; i < 8; i++) {
      slotBits[i] = new int[GameLoop.sectionSizes[3 + i] / 5 / 16 + 1];
    }
  }

  /**
   * Only records the request; the overlay changes on the next updateState, so a request made while
   * paint runs cannot change state mid-frame.
   */
  public static void requestState(int state) {
    nextState = state;
    stateChanged = true;
  }

  /**
   * Starts a session: clears overlay and flipped flags, chooses the player and progress,
   * prerenders the row and bar images, then goes to screen 19 or, on a first mode 0 run without a
   * save, to the instructions on screen 33.
   */
  public static void buildScreen() {
    stateChanged = false;
    GameLoop.loading = true;
    nextState = 0;
    pendingState = 0;
    GameLoop.setFps(15);
    GameLoop.loading = true;
    for (int i = 0; i < cardsFlipped.length; i++) {
      cardsFlipped[i] = false;
    }

    // Without a save, mode 0 restarts at the first level with the default name and no stars, and
    // mode 1 plays as guest; with a save, mode 0 restores level, carried score, avatar and name.
    if (!Menu.resumeSavedGame) {
      if (gameMode == 0) {
        levelIndex = 0;
        playerName = Menu.enteredCode;
        for (int i = 0; i < levelStars.length; i++) {
          levelStars[i] = 0;
        }

      } else if (gameMode == 1) {
        playerName = Menu.codeHeader;
      }
      score = 0;
      levelScore = 0;
    } else if (gameMode == 0) {

      levelIndex = savedLevel;
      levelScore = savedScore;
      avatar = savedAvatar;
      playerName = savedName;
    }

    score = 0;
    for (int i = 0; i < 2; i++) {
      // Each row image is 141 wide to match slotX2 and rowHeight - 2 tall, because drawSlot draws
      // it one pixel below the row top.
      pageImages[i] = Image.createImage(141, rowHeight - 2);
      pageGraphics[i] = pageImages[i].getGraphics();
      int bright;
      int mid;
      int dark;
      if (i == 0) {
        bright = 13016832;
        mid = 3492188;
        dark = 2701900;
      } else {
        bright = 16704860;
        mid = 2372162;
        dark = 1120031;
      }
      pageGraphics[i].setColor(bright);
      pageGraphics[i].fillRect(0, 0, 141, rowHeight - 2);
      pageGraphics[i].setColor(dark);
      pageGraphics[i].fillRect(2, 2, 137, rowHeight - 6);
      // Shades the top half of the inner area from dark to mid, one line per pixel row.
      for (int yy = 2; yy < rowHeight >> 1; yy++) {
        pageGraphics[i].setColor(
            Renderer.blendColor(dark, mid, (255 * yy) / (rowHeight >> 1)));
        pageGraphics[i].fillRect(2, yy, 137, 1);
      }
      // Bright dots at the corners, then the left square rowHeight wide is filled bright and given
      // a black inset, where drawSlot writes the row number.
      pageGraphics[i].setColor(bright);
      pageGraphics[i].fillRect(138, 2, 1, 1);
      pageGraphics[i].fillRect(138, rowHeight - 5, 1, 1);
      pageGraphics[i].fillRect(rowHeight, 2, 1, 1);
      pageGraphics[i].fillRect(rowHeight, rowHeight - 5, 1, 1);

      pageGraphics[i].fillRect(0, 0, rowHeight, rowHeight - 2);

      pageGraphics[i].setColor(0);
      pageGraphics[i].fillRect(2, 1, rowHeight - 4, rowHeight - 4);
    }
    // The bar gradient is drawn outward from the centre column in both directions, so it is
    // symmetric.
    barImage = Image.createImage(barWidth, barHeight);
    barGraphics = barImage.getGraphics();
    for (int xx = 0; xx < barWidth >> 1; xx++) {
      barGraphics.setColor(
          Renderer.blendColor(16704860, 13016832, 255 * xx / 20));
      barGraphics.fillRect((barWidth >> 1) - 1 - xx, 0, 1, barHeight);
      barGraphics.fillRect((barWidth >> 1) + xx, 0, 1, barHeight);
    }
    // Mode 1 and saved runs skip the first-run instructions.
    if (gameMode == 1 || Menu.resumeSavedGame) {
      GameLoop.gotoScreen(19);
    } else {
      GameLoop.gotoScreen(33);
    }
  }

  /**
   * Picks sections, builds the packed deck, queues the text to load and points at the first
   * question.
   */
  private static void dealCards() {

    int cardIdx = 0;
    // Level 2 deals from the single section chosen on the wheel; every other level picks two
    // different random sections from 0 to 5.
    switch (level) {
      case 2:
        pickCount = 1;
        pickedIndex = 0;

        break;

      default:
        pickCount = 2;

        for (int i = 0; i < 2; i++) {
          cardLevels[i] = GameCanvas.nextRandom(6);

          boolean found = false;
          boolean found2 = false;
          while (!found) {
            // Compares the new pick with all earlier ones and redraws on a match, so the second
            // section never equals the first.
            for (int j = i; j > 0; j--) {
              if (cardLevels[i] == cardLevels[j - 1]) {
                found2 = true;
                break;
              }
            }
            if (found2) {
              cardLevels[i] = GameCanvas.nextRandom(6);
              found2 = false;
            } else {
              found = true;
            }
          }
        }

        break;
    }

    // Clears every section's text table and allocates fresh arrays for the two slots, so text from
    // the last deal is not reused.
    for (int l = 0; l < 8; l++) {
      GameLoop.resources[l] = null;
    }
    for (int l = 0; l < 2; l++) {
      GameLoop.resources[cardLevels[l]] = new String[GameLoop.sectionSizes[3 + cardLevels[l]]];
    }

    // Deck arrays are reallocated at this level's length; pickCursor starts again at the first
    // question.
    pickCursor = 0;
    deckIndices = new int[levelCounts[level]];
    deckOrder = new short[levelCounts[level]];
    int cc;
    // For each card: choose one of the dealt sections, then draw question numbers until one is
    // found whose bit is clear. For cc = 37 the bit is word 2, bit 5.
    for (int c = 0; c < levelCounts[level]; c++) {
      deckIndices[c] = GameCanvas.nextRandom(pickCount);

      do {
        cc =
            GameCanvas.nextRandom(
                GameLoop.sectionSizes[3 + cardLevels[deckIndices[c]]] / 5);
      } while ((slotBits[cardLevels[deckIndices[c]]][cc / 16] & (1 << (cc % 16))) != 0);
      // When every question in a section has been counted, the bitset and count are cleared
      // instead of marking, so the next deal can draw from the whole section again.
      usedCount[cardLevels[deckIndices[c]]]++;
      if (usedCount[cardLevels[deckIndices[c]]]
          >= GameLoop.sectionSizes[3 + cardLevels[deckIndices[c]]] / 5) {
        usedCount[cardLevels[deckIndices[c]]] = 0;
        for (int i = 0; i < slotBits[cardLevels[deckIndices[c]]].length; i++) {
          slotBits[cardLevels[deckIndices[c]]][i] = 0;
        }
      } else {
        slotBits[cardLevels[deckIndices[c]]][cc / 16] |= (1 << (cc % 16));
      }
      // Packs the card as section << 9 | question number, which leaves the question number 9 bits.
      deckOrder[c] = (short) (cardLevels[deckIndices[c]] << 9 | cc);
    }

    // Expands each card into five consecutive text ids, using the low eight bits of the packed
    // value: question 12 queues 60 to 64.
    for (int d = 0; d < levelCounts[level]; d++) {
      cardBase = (short) ((0xFF & deckOrder[d]) * 5);
      for (int i = 0; i < 5; i++) {
        cardQueue[cardIdx] = (short) (cardBase + i);
        cardIdx++;
      }
    }

    // Loads the queued text of each dealt section into its resource table; cardQueue is shared, so
    // every section is asked for the same ids.
    for (int i = 0; i < pickCount; i++) {

      TextLoader.load(3 + cardLevels[i],
          GameLoop.resources[cardLevels[i]], cardQueue);
    }

    for (int i = 0; i < 10; i++) {
      cardsFlipped[i] = false;
    }

    // Must follow the deal so the first question reads from the right section.
    pickedIndex = deckIndices[pickCursor];
  }

  /**
   * Runs once per screen change: clears pause time and transition flags, sets the chosen screen
   * up, then restarts its music and stamps stateStartMillis, which all of updateState's screen
   * timers measure from.
   */
  public static void enterState() {
    pausedMillis = 0L;
    menuActive = false;
    lastPage = false;
    GameLoop.leftButton = -1;
    GameLoop.rightButton = 13;
    GameLoop.transitionOut = false;
    GameLoop.transitionIn = false;
    GameLoop.transitionDone = false;
    switch (GameLoop.screenId) {
      // Question card. Unless returning from the stake screen, rows start off-screen before the
      // first question and in place afterwards, so updateState and paint can slide them away.
      // Per-question timers restart here.
      case 1:
        menuActive = true;
        selectedSlot = -1;
        almostDone = false;
        currentScore = scoreTable[level][0];
        if (hasTimer[level] == 0) {
          elapsedMillis = 0L;
        }
        // Returning from screen 25 keeps offsets at -208, since that screen has already slid the
        // rows away.
        if (GameLoop.previousScreenId != 25) {
          for (int i = 0; i < 4; i++) {
            if (pickCursor == 0) {
              slotOffsets[i] = -208;
            } else {
              slotOffsets[i] = 0;
            }
          }
        }
        showText("", false);

        break;
      // Shows the question and its answers: reads the card, shuffles rows, then starts all four
      // rows at -208 so paint halves them in.
      case 2:
        menuActive = true;
        selectedSlot = -1;
        cardBase = (short) ((0xFF & deckOrder[pickCursor]) * 5);

        // The shuffle must come before any answer text is drawn, because each row's text index
        // depends on slotPermutation.
        shuffleSlots();

        pickedIndex = deckIndices[pickCursor];
        showText(GameLoop.resources[cardLevels[pickedIndex]][cardBase], levelFlags[level][0] == 1);
        for (int i = 0; i < 4; i++) {
          slotEnabled[i] = true;
          slotOffsets[i] = -208;
        }
        break;
      // Reveal after a timeout: moves the cursor to the row holding answer 0 so paint highlights
      // it.
      case 5:
        menuActive = true;
        showText(
            GameLoop.labels[21],
            hasTimer[level] == 1 && levelFlags[level][0] == 1);
        for (int i = 0; i < 4; i++) {
          if (slotPermutation[i] == 0) {
            selectedSlot = (byte) i;
          }
        }
        break;
      // Answering: cursor on row 0, unlocked, and pause timing reset; elapsed time counts from
      // here.
      case 11:
        pauseStartMillis = -1L;
        menuActive = true;
        selectedSlot = 0;

        missedTicks = 0;
        lockedIn = false;
        pickedIndex = deckIndices[pickCursor];
        showText(GameLoop.resources[cardLevels[pickedIndex]][cardBase], levelFlags[level][0] == 1);
        break;
      // Answer locked in; shows label 17 + name + label 18 for 1.8 s before the result.
      case 12:
        menuActive = true;
        showText(
            GameLoop.labels[17]
                + playerName
                + GameLoop.labels[18],
            hasTimer[level] == 1 && levelFlags[level][0] == 1);
        Sound.playMusic((byte) 6, 0);
        break;
      // Result of the locked answer: a win when the chosen row holds answer 0. Updates streaks and
      // times, applies level penalties or refunds, queues points, then charges the question's time
      // to the pool.
      case 13:
        menuActive = true;
        showText("", false);
        isWin = (slotPermutation[selectedSlot] == 0);

        if (isWin) {
          lossesInRow = 0;
          winsInRow++;
          winStreak++;
          if (winsInRow > maxWins) {
            maxWins = winsInRow;
          }
          // Keeps the fastest correct answer; 0 means none recorded yet.
          if (bestTime == 0L) {
            bestTime = elapsedMillis;
          } else if (elapsedMillis < bestTime) {
            bestTime = elapsedMillis;
          }

          // Running average that halves each time: 4000 then 2000 gives 3000.
          if (averageTime == 0L) {
            averageTime = elapsedMillis;
          } else {
            averageTime = (averageTime + elapsedMillis) / 2L;
          }

          Renderer.measureText(2, GameLoop.labels[2], 3);
          cardsFlipped[pickCursor] = true;

          // A win on level 4 takes 5001 ms off the time charged to the pool, never going below 0.
          if (level == 4) {
            elapsedMillis -= 5001L;
            if (elapsedMillis < 0L) {
              elapsedMillis = 0L;
            }
          }
          Sound.playMusic((byte) 7, 0);
        } else {

          winsInRow = 0;
          lossesInRow++;
          lossCount++;
          if (lossesInRow > maxLosses) {
            maxLosses = lossesInRow;
          }
          if (averageTime == 0L) {
            averageTime = elapsedMillis;
          } else {
            averageTime = (averageTime + elapsedMillis) / 2L;
          }
          Renderer.measureText(2, GameLoop.labels[3], 3);

          // Level 4 losses cost an extra 1001 ms, capped at the pool; level 0 losses add 1001 ms
          // with no cap.
          if (level == 4) {
            elapsedMillis += 1001L;
            if (elapsedMillis >= timeLeft) {
              elapsedMillis = timeLeft;
            }
          }

          if (level == 0) {
            elapsedMillis += 1001L;
          }

          // A lost stake on level 2 queues its negative through the bonus animation.
          if (level == 2 && jackpot) {
            bonusActive = true;
            bonusAmount = -pendingScore;
            bonusTicks = 0;
          }

          GameCanvas.vibrateFor(120);
        }
        // Pays the question's value after a win; a value of 0 queues nothing.
        if (isWin) {
          if (currentScore > 0) {
            bonusActive = true;
            bonusAmount = currentScore;
            bonusTicks = 0;
          }
          if (currentScore > bestRun) {
            bestRun = currentScore;
            bestRunTime = elapsedMillis;
          } else if (currentScore == bestRun && elapsedMillis < bestRunTime) {
            bestRun = currentScore;
            bestRunTime = elapsedMillis;
          }

          // Score modes 1 and 5 turn the unused part of the per-question limit into refundable
          // time.
          if (scoreMode[level] == 1 || scoreMode[level] == 5) {
            bonusTimeTotal = levelTimes[level] - elapsedMillis;
            bonusTime = bonusTimeTotal;
          }
        }

        // The level 4 fuse deadline shrinks by the time this question took.
        if (level == 4) {
          deadline -= elapsedMillis;
        }

        // Pool levels charge the answer time to timeLeft and restart the per-question clock.
        if (hasTimer[level] == 1) {
          timeLeft -= elapsedMillis;
          elapsedMillis = 0L;
        }
        break;
      // Time ran out: counted as a loss, and any stake is queued as a loss and cleared.
      case 14:
        menuActive = true;
        showText(
            GameLoop.labels[6],
            hasTimer[level] == 1 && levelFlags[level][0] == 1);
        isWin = false;
        winsInRow = 0;
        lossesInRow++;
        lossCount++;
        if (lossesInRow > maxLosses) {
          maxLosses = lossesInRow;
        }
        if (jackpot) {
          bonusActive = true;
          bonusAmount = -pendingScore;
          bonusTicks = 0;
          pendingScore = 0;
        }
        Sound.playMusic((byte) 8, 0);

        break;
      // Level 2 wheel: starts at wedge 0 and steps past wedges already picked.
      case 17:
        menuActive = true;
        GameLoop.transitionOut = true;
        waitingToPick = true;
        cardLevels[0] = 0;

        pausedMillis = 0L;
        while (pathTaken[cardLevels[0]] == 1) {
          cardLevels[0] = (cardLevels[0] + 1) % pathPoints.length;
        }

        break;
      // Start of a level: resets round statistics, chooses the level from levelIndex, then records
      // progress with saveResult.
      case 19:
        score = 0;
        for (int ii = 0; ii < pathPoints.length; ii++) {
          pathTaken[ii] = 0;
        }
        bonusActive = false;
        bonusAmount = 0;
        bonusTicks = 0;
        bonusRise = 0;
        lossesInRow = 0;
        lossCount = 0;
        winsInRow = 0;
        winStreak = 0;
        maxWins = 0;
        maxLosses = 0;
        bestTime = 0L;

        averageTime = 0L;
        // Mode 0 goes to screen 50 once levelIndex is past the last level; both modes otherwise go
        // to the intro.
        switch (gameMode) {
          case 0:
            if (levelIndex > levelOrder.length - 1) {
              GameLoop.gotoScreen(50);
              break;
            }
            level = levelOrder[levelIndex];
            GameLoop.gotoScreen(20);
            break;
          case 1:
            level = levelOrder[levelIndex];
            GameLoop.gotoScreen(20);
            break;
          default:
            break;
        }

        // Runs after the level is chosen, so the saved level index already reflects any advance
        // from screen 31.
        saveResult(true, false);

        Stores.save(0);
        break;
      // Level intro: loads the shared sprites plus the per-level ones, sets the titles, starts
      // them off-screen and picks one of three colour styles at random.
      case 20:
        menuActive = true;
        collected = 0;
        selectedLevel = levelIndex;
        Renderer.layersReady = true;
        Renderer.addSprites(
            new short[] {5, 6, 7, 8, 9, 10, 2, 13, 28, 12, 25, 11, 27});
        Renderer.showLabel(levelSheets[level]);
        if (level == 2) {
          Renderer.showLabel(14);
        } else if (level == 4) {
          Renderer.showLabel(15);
        } else if (level == 5) {
          Renderer.showLabel(16);
          Renderer.showLabel(26);
        }
        // Frame lists must be set before commit so the loaded sprites use them.
        Renderer.setFrames(5, new byte[] {-1, 0, 1});

        Renderer.setFrames(6, new byte[] {-1, 4});
        Renderer.flush();
        GameLoop.transitionOut = true;
        titleLine1 = GameLoop.labels[headerTextKeys[level][0]].trim();
        titleLine2 = GameLoop.labels[headerTextKeys[level][1]].trim();
        introOffset = 416;
        introSpeed = 0;
        introX = 104;
        introY = 104;
        // nextRandom(3) drives the switch below; style 3 also moves the backdrop to introOffset.
        introStyle = GameCanvas.nextRandom(3);
        switch (introStyle) {
          case 0:
          case 1:
            introColorB = 0;
            introColorA = 0;
            break;
          case 2:
            introColorB = 255;
            introColorA = 255;
            break;
          case 3:
            introColorB = 255;
            introColorA = 255;
            introX = introOffset;
            break;
          default:
            break;
        }

        // Level 0 sets timeTotal to time per question times 32 questions; screen 22 later sets it
        // again from levelTimes.
        switch (level) {
          case 0:
            timeTotal = levelTimes[level] * levelCounts[level];
            break;
          default:
            break;
        }
        // Starts the panel 26 pixels outside each edge with 52 pixels of shrink queued for screen
        // 21.
        panelWidth = 260;
        panelHeight = 260;
        panelX = -26;
        panelYTop = -26;
        panelSlide = 52;
        introCounter = 0;
        introPhase = 0;
        introCount = 0;
        currentScore = scoreTable[level][0];
        elapsedMillis = 0L;
        break;
      // Instructions: first page of the level's text, with lastPage set when it has only one page
      // and the badge starting 312 pixels left of its resting place.
      case 21:
        menuActive = true;
        showFormattedText(GameLoop.labels[textKeys[level][0]]);

        if (textKeys[level].length == 1) {
          lastPage = true;
        }
        slideRemaining = 312;
        sliderX = 208 - (pageWidth >> 1);
        textPage = 0;
        typeLen = 0;
        break;
      // New round: deals, starts rows off the right edge and resets best answer and round timers.
      // Level 4 also resets the explosion and reads the fuse sprite size.
      case 22:
        dealCards();
        GameLoop.transitionOut = true;
        selectedSlot = -1;
        roundCount = levelRounds[level];

        showText("", false);
        bestRun = 0;
        bestRunTime = 6000L;
        // 242 keeps the rows hidden until screen 1 sets them again.
        for (int i = 0; i < 4; i++) {
          slotOffsets[i] = 242;
        }
        switch (level) {
          case 0:
          case 1:
            timeLeft = levelTimes[level];
            timeTotal = timeLeft;
            break;
          // Level 4 resets the explosion state and measures frame 0 of sprite 15 for the fuse
          // length.
          case 4:
            bonusVy = 0;
            bonusBase = 0;
            bonusFrame = 0;
            bonusCount = 0;
            bonusPhase = 0;
            timeLeft = levelTimes[level];
            timeTotal = timeLeft;
            fuseWidth = Renderer.spriteFrames[15][0].getWidth();
            fuseHeight = Renderer.spriteFrames[15][0].getHeight();
            break;
          default:
            break;
        }

        Sound.release();
        break;
      case 23:
        showText("", false);
        break;
      // Bonus wheel: rotates slotBonuses into the six boxes from a random start and hands positive
      // boxes to other avatars in turn.
      case 24:
        hitIndex = 0;
        hit = false;
        hitTicks = 0;
        roundStartMillis = System.currentTimeMillis();
        // slotValues[i] = slotBonuses[(rand + i) % 6]: with rand 4 the order is 200, -100, -100,
        // 100, -100, 300.
        int rand = GameCanvas.nextRandomSigned(slotValues.length);
        slotValues[0] = slotBonuses[rand];
        if (slotValues[0] < 0) {
          slotOwner[0] = avatar;
        }

        for (int i = 1; i < slotValues.length; i++) {
          rand = (rand + 1) % slotValues.length;
          slotValues[i] = slotBonuses[rand];
        }

        // Positive boxes get the avatars after the player's, wrapping at 6: avatar 2 gives 3, 4
        // and 5 to the three positive boxes.
        int player = (avatar + 1) % 6;
        for (int i = 0; i < slotValues.length; i++) {
          if (slotValues[i] < 0) {
            slotOwner[i] = avatar;
          } else {
            slotOwner[i] = player;
            player = (player + 1) % 6;
          }
        }

        break;
      // Stake prompt on level 2: clears the stake and shows the two-row board, with rows held at
      // -208 so paint does not slide them.
      case 25:
        stepPhase = 0;
        jackpot = false;
        pendingScore = 0;
        ChoiceBoard.setup(
            helpOptions,
            (short) 104,
            (short) 52,
            0,
            helpOptions.length,
            3,
            1,
            0,
            Menu.panelWidth);
        for (int i = 0; i < 4; i++) {
          slotOffsets[i] = -208;
        }
        showText("", false);
        break;
      // Level 4 target choice: counts the visit, sets up the three-row board, charges the time so
      // far to the pool and deals a fresh deck for the new attempt.
      case 26:
        pauseStartMillis = -1L;
        menuActive = true;
        bonusCount++;
        ChoiceBoard.setup(
            targetOptions,
            (short) 104,
            (short) 52,
            0,
            targetOptions.length,
            3,
            1,
            0,
            Menu.panelWidth);
        // The pool is charged before dealCards so the next question's clock starts from 0.
        timeLeft -= elapsedMillis;
        elapsedMillis = 0L;
        dealCards();
        break;
      // Detour text: win texts start at label 130 and loss texts at 126, chosen by pickedSlot.
      case 29:
        spinTicks = 0;
        typeCursor = 0;
        if (isWin) {
          showFormattedTextBox(GameLoop.labels[130 + pickedSlot]);
        } else {
          showFormattedTextBox(GameLoop.labels[126 + pickedSlot]);
        }

        break;
      // Results: first text page, panel slid off to the right, star index from the score, then
      // progress and ranking saved.
      case 30:
        menuActive = true;
        showFormattedText(GameLoop.labels[menuIdsB[0]]);

        if (menuIdsB.length == 1) {
          lastPage = true;
        }
        textPage = 0;

        panelOffset = 208;
        // Stars are tested in rising order, so the highest met wins: level 1 with 1600 meets 500
        // and 1500 but not 3000, giving index 1.
        if (gameMode == 0) {
          selectedIndex = -1;
          if (score >= starThresholds[level][0]) {
            selectedIndex = 0;
          }
          if (score >= starThresholds[level][1]) {
            selectedIndex = 1;
          }
          if (score >= starThresholds[level][2]) {
            selectedIndex = 2;
          }
        }
        saveResult(true, true);
        Stores.save(0);
        Stores.save(1);

        break;
      // Summary animation: every counter reset and the score panel placed at 182, ready to slide
      // up.
      case 31:
        summaryPage = 0;
        completionCount = 0;
        pickedLeftCount = 0;
        summaryHeight = 0;
        summaryWidth = 0;
        menuActive = true;
        savedLevelIndex = levelIndex;
        savedLevelIndex *= 2;
        panelY = 182;
        phaseTicks = 0;
        phase = 0;
        panelOffset = 208;

        break;
      // First-run instructions on the first page, with the badge at 104,188.
      case 33:
        showFormattedText(GameLoop.labels[menuIdsA[0]]);

        menuActive = true;
        GameLoop.transitionOut = true;
        textPage = 0;
        sliderX = 104;
        sliderY = 188;

        typeLen = 0;
        break;
      // Ending text after the last level, starting on its first page.
      case 50:
        textPage = 0;
        sliderX = 104;
        showFormattedText(GameLoop.labels[menuIdsC[textPage]]);
        GameLoop.transitionOut = true;
        break;
      default:
        break;
    }
    // The music depends on screenId, so it is restarted after the switch sets the screen up.
    ensureMusic();
    stateStartMillis = System.currentTimeMillis();
  }

  /**
   * Fills slotPermutation with a random order of 0 to 3. With Records.fastDeal set, the identity
   * order is kept and the right answer is always in row 0.
   */
  private static void shuffleSlots() {
    boolean[] used = new boolean[4];

    for (byte b = 0; b < 4; b = (byte) (b + 1)) {
      slotPermutation[b] = b;
      used[b] = false;
    }

    // Each answer b is placed at a random free row: the row is redrawn until unused, then marked.
    if (!Menu.cheatEnabled) {
      for (byte b = 0; b < 4; b = (byte) (b + 1)) {
        byte pos;
        do {
          pos = (byte) GameCanvas.nextRandom(4);
        } while (used[pos]);

        used[pos] = true;
        slotPermutation[pos] = b;
      }
    }
  }

  /**
   * Lays out one line of text. With the timer ring showing, the width narrows to 184 - 3 * radius
   * and the centre shifts left by half the cut.
   */
  private static void showText(String s, boolean timerMode) {

    textHeights[0] = 0;
    textLines[0] = s;

    textMaxWidth = 184;
    textMaxLines = 1;
    // timerMode is true only when the ring sits beside the text.
    if (timerMode) {
      textMaxWidth = 184 - radius * 3;
    }

    lineCount =
        Renderer.wrapText(textHeights, textLines, null, textMaxWidth, 0, textMaxLines);
    // textBlockHeight is the extra height of any lines past the first, so textY centres the
    // text vertically within the band; one line gives an offset of questionHeight / 2.
    textBlockHeight = (lineCount - 1) * lineHeight;
    textX = 104 - ((184 - textMaxWidth) >> 1);
    textY = questionTop + ((questionHeight - textBlockHeight) >> 1);
  }

  /**
   * Copies s while replacing (nik) with the player name and (top) with the level title, then lays
   * it out 156 wide and centred at 104.
   */
  private static void showFormattedText(String s) {
    textHeights[0] = 0;
    String r = "";

    // A match checks only the two characters after '(' and then skips four more, so "(nik)" at i
    // resumes at i + 5; any other '(' is copied as is.
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '(') {
        if (s.charAt(i + 1) == "(nik)".charAt(1)
            && s.charAt(i + 2) == "(nik)".charAt(2)) {
          i += "(nik)".length() - 1;
          r = "" + r + playerName;
          continue;
        }
        if (s.charAt(i + 1) == "(top)".charAt(1)
            && s.charAt(i + 2) == "(top)".charAt(2)) {
          i += "(top)".length() - 1;
          r =
              ""
                  + r
                  + GameLoop.labels[headerTextKeys[level][0]]
                  +
                  " "
                  + GameLoop.labels[headerTextKeys[level][1]];
          continue;
        }
        r = "" + r + s.substring(i, i + 1);
        continue;
      }
      r = "" + r + s.substring(i, i + 1);
    }

    textLines[0] = r;

    textMaxWidth = 156;
    textMaxLines = 1;
    lineCount =
        Renderer.wrapText(textHeights, textLines, null, textMaxWidth, 0, textMaxLines);
    // Here textBlockHeight allows 12 pixels per line.
    textBlockHeight = lineCount * 12;
    textX = 104;
    textY = questionTop + ((questionHeight - textBlockHeight) >> 1);
  }

  /**
   * Same substitution as showFormattedText, but 10 pixels narrower than the timer layout to clear
   * sprite 64 drawn at the ring's place on screen 29.
   */
  private static void showFormattedTextBox(String s) {
    textHeights[0] = 0;
    String r = "";

    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '(') {
        if (s.charAt(i + 1) == "(nik)".charAt(1)
            && s.charAt(i + 2) == "(nik)".charAt(2)) {
          i += "(nik)".length() - 1;
          r = "" + r + playerName;
          continue;
        }
        if (s.charAt(i + 1) == "(top)".charAt(1)
            && s.charAt(i + 2) == "(top)".charAt(2)) {
          i += "(top)".length() - 1;
          r =
              ""
                  + r
                  + GameLoop.labels[headerTextKeys[level][0]]
                  +
                  " "
                  + GameLoop.labels[headerTextKeys[level][1]];
          continue;
        }
        r = "" + r + s.substring(i, i + 1);
        continue;
      }
      r = "" + r + s.substring(i, i + 1);
    }

    textLines[0] = r;

    // The width loses 3 * radius for the ring and a further 10 pixels.
    textMaxWidth = 184 - radius * 3 - 10;
    textMaxLines = 1;
    lineCount =
        Renderer.wrapText(textHeights, textLines, null, textMaxWidth, 0, textMaxLines);
    textBlockHeight = (lineCount - 1) * lineHeight;
    textX = 104 - ((184 - textMaxWidth) >> 1);
    textY = questionTop + ((questionHeight - textBlockHeight) >> 1);
  }

  /**
   * Per-tick logic. A menu overlay, while open, takes all input and freezes the game screen;
   * otherwise the current screen reads keys and timers and requests the next screen. The level 4
   * fuse, the bonus animation and the pause key are handled last, on every screen.
   */
  public static void updateState() {
    // Applies a requested overlay once: 1 builds the pause menu, 2 the help board, and 0 adds the
    // time spent paused, where a pause start was recorded, to pausedMillis so the screen timers
    // exclude it.
    if (stateChanged) {
      stateChanged = false;
      pendingState = nextState;
      if (pendingState == 1) {

        // The vibration row is only added when the device supports it, so rows holds 3 or 4.
        Menu.currentChoices = new byte[pauseOptions.length][];
        int rows = 0;
        Menu.currentChoices[rows++] = pauseOptions[0];
        Menu.currentChoices[rows++] = pauseOptions[1];
        if (GameCanvas.vibrationSupported) {
          Menu.currentChoices[rows++] = pauseOptions[2];
        }

        Menu.currentChoices[rows++] = pauseOptions[3];
        // The row selections are seeded from the current sound and vibration settings so the board
        // shows them.
        ChoiceBoard.setup(Menu.currentChoices, (short) 104,
            (short) 138, 0, rows, 3, 1, 0,
            Menu.panelWidth);
        ChoiceBoard.wrapAround = true;
        ChoiceBoard.selections[1] = (byte) (Sound.musicOn ? 1 : 0);
        if (GameCanvas.vibrationSupported) {
          ChoiceBoard.setSelection(2, GameCanvas.vibrationEnabled ? 0 : 1);
        }
      } else if (pendingState == 2) {
        ChoiceBoard.setup(helpOptions, (short) 104, (short) 138, 0,
            helpOptions.length, 3, 1, 0, Menu.panelWidth);
        ChoiceBoard.wrapAround = false;
      } else if (pendingState == 0) {
        if (pauseStartMillis != -1L) {
          pausedMillis += System.currentTimeMillis() - pauseStartMillis;
        }

        pauseStartMillis = -1L;
      }
    }
    // While an overlay is open only the board runs; returning here skips the game screen logic for
    // this tick.
    if (pendingState != 0) {
      ChoiceBoard.update();
      if (ChoiceBoard.confirmed) {
        switch (pendingState) {
          case 1:
            // Row 0 resumes; on screen 26 the board is rebuilt, since the overlay used the same
            // ChoiceBoard.
            if (ChoiceBoard.cursor == 0) {
              requestState(0);
              if (GameLoop.screenId == 26) {
                ChoiceBoard.setup(
                    targetOptions,
                    (short) 104,
                    (short) 52,
                    0,
                    targetOptions.length,
                    3,
                    1,
                    0,
                    Menu.panelWidth);
              }
              return;
            }
            // The last row opens the help board; its index is 3 with the vibration row and 2
            // without. Other rows cancel the confirmation so toggling continues.
            if (ChoiceBoard.cursor == 2 + (GameCanvas.vibrationSupported ? 1 : 0)) {
              requestState(2);
              return;
            }
            ChoiceBoard.confirmed = false;
            return;

          case 2:
            // Help board: row 0 returns to the pause menu, row 1 leaves to screen 65.
            switch (ChoiceBoard.cursor) {
              case 0:
                requestState(1);
                return;

              case 1:
                pendingState = 0;
                GameLoop.gotoScreen(65);
                return;

              default:
                return;
            }

          default:
            break;
        }

        return;
      }
      // Toggles take effect at once: row 1 sets sound and restarts the music, row 2 flips vibration
      // and gives a 150 ms buzz when it turns on.
      if (ChoiceBoard.valueChanged) {
        if (ChoiceBoard.cursor == 1) {
          Sound.musicOn =
              (ChoiceBoard.selections[ChoiceBoard.cursor] != 0);
          Sound.volumeLevel = Sound.volumes.length - 1;
          Sound.release();
          if (Sound.musicOn) {
            ensureMusic();
          }
        }
        if (GameCanvas.vibrationSupported && ChoiceBoard.cursor == 2) {
          GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
          if (GameCanvas.vibrationEnabled) {
            GameCanvas.vibrateFor(150);
          }
          Stores.save(2);
        }
      }
      return;
    }
    switch (GameLoop.screenId) {
      // Once the last row has slid off, keys 4, 5 or 14 show the answers; the time spent so far is
      // charged to the pool first.
      case 1:
        if ((GameCanvas.consumeKey((byte) 4, true)
                || GameCanvas.consumeKey((byte) 5, true)
                || GameCanvas.consumeKey((byte) 14, true))
            && slotOffsets[3] <= -208) {
          GameLoop.gotoScreen(2);
          timeLeft -= elapsedMillis;
          elapsedMillis = 0L;
        }
        // The card text waits until the rows have gone, then reads label 0 followed by the
        // question number: pickCursor 2 shows 3.
        if (slotOffsets[3] <= -208) {
          showText(GameLoop.labels[0] + (pickCursor + 1),
              hasTimer[level] == 1 && levelFlags[level][0] == 1);
        }
        break;

      // Paint halves the offsets toward 0 and row 3 starts last, so its reaching 0 means all rows
      // are in place.
      case 2:
        if (slotOffsets[3] == 0) {
          GameLoop.gotoScreen(11);
        }
        break;

      // Result screens. After a win on score modes 1 and 5, a tenth of the refund moves to the
      // pool each tick: 3000 adds 300 and leaves 2700, and under 10 it all moves at once.
      case 5:
      case 13:
        if (GameLoop.screenId == 13 && isWin) {
          if (scoreMode[level] == 1 || scoreMode[level] == 5) {
            if (bonusTime < 10L) {
              timeLeft += bonusTime;
              bonusTime = 0L;
            } else {
              timeLeft += bonusTime / 10L;
              bonusTime -= bonusTime / 10L;
            }
          }
        }
        // After 4 s of unpaused time, or on keys 4, 5 or 14, the game moves on: to the next
        // question, or to round end once the deck is used up.
        if (System.currentTimeMillis() - stateStartMillis
                + pausedMillis > 4000L
            || GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)) {
          boolean spin = true;
          pickCursor++;
          if (pickCursor >= levelCounts[level]) {
            spin = false;
          }
          if (spin) {
            nextPhase = 1;
          } else {
            nextPhase = 23;
          }

          // On the result screen there is a 1-in-4 chance of a detour. Each side shows at most
          // four, and redrawing picks an unused text, so all four are different.
          boolean detour = false;
          if (GameCanvas.nextRandomSigned(4) == 0
              && GameLoop.screenId == 13) {
            if (isWin) {
              if (winDetours < 4) {
                winDetours++;
                pickedSlot = GameCanvas.nextRandomSigned(4);
                while (slotUsed[0][pickedSlot]) {
                  pickedSlot =
                      GameCanvas.nextRandomSigned(4);
                }
                slotUsed[0][pickedSlot] = true;
                detour = true;
              }
            } else if (lossDetours < 4) {
              lossDetours++;
              pickedSlot = GameCanvas.nextRandomSigned(4);
              while (slotUsed[1][pickedSlot]) {
                pickedSlot =
                    GameCanvas.nextRandomSigned(4);
              }
              slotUsed[1][pickedSlot] = true;
              detour = true;
            }
          }

          if (detour) {
            GameLoop.gotoScreen(29);
          } else {
            GameLoop.gotoScreen(nextPhase);
          }

          // These checks come after the normal choice: a win on level 5 goes to the bonus wheel,
          // level 2 at 200 points or more (counting a pending bonus) offers a stake, and level 4
          // at the target streak resets it and queues bonusPoints[targetWins].
          if (level == 5 && isWin) {
            GameLoop.gotoScreen(24);
          }

          if (level == 2 && score + bonusAmount >= 200 && spin) {
            GameLoop.gotoScreen(25);
          }

          if (level == 4
              && winStreak
                  == targetWins) {
            GameLoop.gotoScreen(26);
            winStreak = 0;
            bonusAmount =
                bonusPoints[targetWins];
            bonusActive = true;
            bonusTicks = 0;
          }
          jackpot = false;
          pendingScore = 0;
        }
        break;
      // Answering: keys 10 to 13 lock the matching row, keys 0 and 1 move the cursor with
      // wrap-around, keys 4, 5 or 14 lock the cursor row, and key 9 banks on level 1 or ends level
      // 4 once the target is met.
      case 11:
        if (!lockedIn) {
          for (int i = 0; i < slotX.length; i++) {
            if (GameCanvas.isPointerPressed()) {
              if (i == selectedSlot) {

                if (slotEnabled[selectedSlot]) {
                  lockedIn = true;
                }
              } else {
                selectedSlot = (byte) i;
              }
            }
          }

          // Direct row keys lock only rows whose slotEnabled flag is set.
          if (GameCanvas.consumeKey((byte) 10, true)
              && slotEnabled[0]) {
            selectedSlot = 0;
            lockedIn = true;
          } else if (GameCanvas.consumeKey((byte) 11, true)
              && slotEnabled[1]) {
            selectedSlot = 1;
            lockedIn = true;
          } else if (GameCanvas.consumeKey((byte) 12, true)
              && slotEnabled[2]) {
            selectedSlot = 2;
            lockedIn = true;
          } else if (GameCanvas.consumeKey((byte) 13, true)
              && slotEnabled[3]) {
            selectedSlot = 3;
            lockedIn = true;
          } else if (GameCanvas.consumeKey((byte) 0, true)) {
            // Adding 3 and masking with 3 steps back by one with wrap: row 0 goes to 3.
            selectedSlot = (byte) (selectedSlot + 3 & 0x3);
          } else if (GameCanvas.consumeKey((byte) 1, true)) {
            selectedSlot = (byte) (selectedSlot + 1 & 0x3);
          } else if ((GameCanvas.consumeKey((byte) 4, true)
                  || GameCanvas.consumeKey((byte) 5, true)
                  || GameCanvas.consumeKey((byte) 14, true))
              && slotEnabled[selectedSlot]) {
            lockedIn = true;
          } else if (GameCanvas.consumeKey((byte) 9, true)
              || GameCanvas.isPointerPressed()) {
            // Banking on level 1 queues the ladder value for the current streak, capped at the
            // last entry (3 wins gives 500), and resets the streak.
            if (level == 1 && winsInRow > 0) {
              bonusActive = true;
              bonusAmount =
                  scoreTable[level][Math.min(winsInRow,
                      scoreTable[level].length - 1)];
              bonusTicks = 0;
              winsInRow = 0;
            } else if (level == 4
                && winStreak
                    >= targetWins) {
              // Moving row 3 off-screen lets screen 23 treat the rows as gone at once.
              slotOffsets[3] = -208;
              GameLoop.gotoScreen(23);
            }
          }

        }

        // Once locked, the cursor stops; the next tick goes to screen 12 and time stops being
        // measured.
        if (lockedIn) {
          missedTicks++;
          if (System.currentTimeMillis() - stateStartMillis + pausedMillis > 0L) {
            GameLoop.gotoScreen(12);
          }
          break;
        }
        // Unpaused time on this question.
        elapsedMillis = System.currentTimeMillis() - stateStartMillis - pausedMillis;

        // Pool levels 0, 1 and 4 time out against the remaining pool; the deck is marked as used
        // up so the reveal leads to round end. Other levels time out per question.
        switch (level) {
          case 0:
          case 1:
          case 4:
            if (elapsedMillis >= timeLeft) {
              elapsedMillis = timeLeft;
              pickCursor = levelCounts[level];
              GameLoop.gotoScreen(14);
            }
            // The warning starts at a quarter of what is left: a 36000 ms pool warns below 9000
            // ms.
            almostDone = (timeLeft - elapsedMillis < (timeLeft >> 2));
            break;

          default:
            if (elapsedMillis >= levelTimes[level]) {
              elapsedMillis = levelTimes[level];
              GameLoop.gotoScreen(14);
            }
            almostDone = (levelTimes[level] - elapsedMillis < (levelTimes[level] >> 2));
            break;
        }

        // Repeats the warning only every 40 frames.
        if (GameLoop.frameNumber % 40 == 0) {
          if (almostDone) {
            Sound.playMusic((byte) 9, 0);
          }
        }
        // Value of the question as time passes, chosen by scoreMode.
        currentScore = 0;
        if (scoreMode[level] == 0) {
          currentScore = scoreTable[level][0];
        } else if (scoreMode[level] == 3) {
          currentScore = scoreTable[level][Math.min(winsInRow,
                  scoreTable[level].length - 1)];
        } else if (scoreMode[level] == 2 || scoreMode[level] == 5) {
          // Linear decay to 0 over the limit, rounded down to tens: on level 3, 400 with 2500 of
          // 10000 ms used gives 300.
          currentScore =
              (int) (scoreTable[level][0]
                  - scoreTable[level][0] * elapsedMillis / levelTimes[level]);
          currentScore = currentScore / 10 * 10;
          if (currentScore < 0) {
            currentScore = 0;
          }
        }

        // A stake replaces the normal value on level 2.
        if (level == 2) {
          if (jackpot) {
            currentScore = pendingScore;
          }
        }
        break;
      // Fixed pauses: 1.8 s before the result, 1 s on the timeout card before the reveal.
      case 12:
        if (System.currentTimeMillis() - stateStartMillis + pausedMillis > 1800L) {
          GameLoop.gotoScreen(13);
        }
        break;
      case 14:
        if (System.currentTimeMillis() - stateStartMillis + pausedMillis > 1000L) {
          GameLoop.gotoScreen(5);
        }
        break;
      // Wheel: the highlight moves to the next open wedge every 1500 ms (100 on level 2). A key
      // fixes it, and 2 s later a transition runs, after which the deck is dealt from that wedge.
      case 17:
        if (!GameLoop.transitionOut) {
          if (waitingToPick) {
            int wait = 1500;

            if (level == 2) {
              wait = 100;
            }
            // The timer restarts after each step, so the interval is between steps.
            if (System.currentTimeMillis() - stateStartMillis > wait) {
              cardLevels[0] = (cardLevels[0] + 1) % pathPoints.length;
              while (pathTaken[cardLevels[0]] == 1) {
                cardLevels[0] = (cardLevels[0] + 1) % pathPoints.length;
              }

              stateStartMillis = System.currentTimeMillis();
            }
            // The picked wedge is marked taken before dealCards reads cardLevels[0].
            if (GameCanvas.consumeKey((byte) 4, true)
                || GameCanvas.consumeKey((byte) 5, true)
                || GameCanvas.consumeKey((byte) 14, true)) {
              stateStartMillis = System.currentTimeMillis();
              pathTaken[cardLevels[0]] = 1;
              waitingToPick = false;
            }
            break;
          }
          // Runs once the wedge is picked, timed from the key press.
          if (System.currentTimeMillis() - stateStartMillis > 2000L) {
            GameLoop.transitionIn = true;
          }
          if (GameLoop.transitionDone) {
            dealCards();
            GameLoop.gotoScreen(22);
          }
        }
        break;
      // Leaves on keys 4, 5 or 14, or once the titles have slid fully away.
      case 20:
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)
            || introOffset < -208) {
          GameLoop.gotoScreen(21);
        }

        break;
      // The first key finishes the typing, the next turns the page, and on the last page it starts
      // the transition; when that finishes, play goes to the level's next screen.
      case 21:
        if (introCounter == introDuration) {
          typeLen = 0;
        }
        if (introCounter > introDuration) {
          if (GameCanvas.consumeKey((byte) 4, true)
              || GameCanvas.consumeKey((byte) 5, true)
              || GameCanvas.consumeKey((byte) 14, true)) {
            if (typeLen < textLines[0].length()) {
              typeLen = textLines[0].length();
            } else if (textPage < textKeys[level].length - 1) {
              typeLen = 0;
              textPage++;
              if (textPage == textKeys[level].length - 1) {
                lastPage = true;
              }
              showFormattedText(GameLoop.labels[textKeys[level][textPage]]);
            } else {
              GameLoop.transitionIn = true;
            }
          }
        }
        if (GameLoop.transitionDone) {
          GameLoop.gotoScreen(nextStateOnEnd[level]);
        }
        break;
      // Once the slide-in ends, goes to the first question; level 4 and level 2 at 200 points or
      // more are then sent to their choice screens.
      case 22:
        if (!GameLoop.transitionOut) {
          GameLoop.gotoScreen(1);
          if (level == 4) {
            GameLoop.gotoScreen(26);
          } else if (level == 2
              && score >= 200) {
            GameLoop.gotoScreen(25);
          }
        }
        break;
      // After the rows slide off, counts the round. Without mode 1, reaching the round count goes
      // to results; otherwise a transition starts.
      case 23:
        if (slotOffsets[3] <= -208 && !GameLoop.transitionIn) {
          collected++;

          // Mode 1 replays rounds through the wheel while rounds remain; every other case ends at
          // screen 65.
          if (gameMode != 1 && roundCount <= collected) {
            GameLoop.gotoScreen(30);
          } else {
            GameLoop.transitionIn = true;
          }
        }
        // Runs only after the transition from the else branch finishes.
        if (GameLoop.transitionDone) {
          if (gameMode == 1) {
            if (nextStateOnEnd[level] != 22 && collected < levelRounds[level]) {
              GameLoop.gotoScreen(nextStateOnEnd[level]);
              break;
            }
            GameLoop.gotoScreen(65);
            break;
          }
          GameLoop.gotoScreen(nextStateOnEnd[level]);
        }
        break;
      // Once hit, vibrates at tick 5 and after 60 ticks goes to the next question, or to round end
      // if the deck is used up.
      case 24:
        if (hit) {
          hitTicks++;
          if (hitTicks == 5) {
            GameCanvas.vibrateFor(120);
          }
          if (hitTicks > 60) {
            if (pickCursor >= levelCounts[level]) {
              GameLoop.gotoScreen(23);
              break;
            }
            selectedSlot = -1;
            bestRun = 0;

            GameLoop.gotoScreen(1);
          }
          break;
        }
        // Keys 4, 5 or 14, or the 5 s limit on level 5, score the box under the cursor; both
        // totals are clamped at 0.
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)
            || (System.currentTimeMillis() - roundStartMillis > 5000L && level == 5)) {
          score += slotValues[hitIndex];
          if (score < 0) {
            score = 0;
          }
          levelScore += slotValues[hitIndex];
          if (levelScore < 0) {
            levelScore = 0;
          }
          hit = true;
        }
        break;
      // Stake screen in three steps.
      case 25:
        // Doubling slides rows left: 0 becomes -1, then -2, -4 and so on to -256 after eight
        // ticks. Each row starts 4 ticks after the one above.
        if (stepPhase == 0) {
          for (int i = 0; i < 4; i++) {
            if (GameLoop.updateCount > i * 4) {
              if (slotOffsets[i] == 0) {
                slotOffsets[i] = -1;
              } else if (slotOffsets[i] > -208) {
                for (int ii = 0; ii < 1; ii++) {
                  slotOffsets[i] <<= 1;
                }
              }
            }
          }
          if (slotOffsets[3] <= -208) {
            stepPhase = 1;
          }
        } else if (stepPhase == 1) {
          // The board only takes input once it has finished sliding in.
          if (ChoiceBoard.slideOffset == 0) {
            ChoiceBoard.update();
            if (ChoiceBoard.confirmed) {
              if (ChoiceBoard.cursor == 1) {
                stepPhase = 2;
              } else {
                GameLoop.gotoScreen(1);
              }
            }
          }
        } else {
          // Raising adds 200 for the first step and 100 after, while more than 100 of the score is
          // spare; otherwise it stakes everything: with 450, 200, 300, 400, then 450.
          if (idleTicks == 0 || idleTicks > idleLimit) {
            if (GameCanvas.consumeKey((byte) 3, false)
                || GameCanvas.consumeKey((byte) 15, false)
                || GameCanvas.isPointerPressed()) {
              // Lowering from 200 returns to 0, otherwise it drops by 100, and 100 or less goes to
              // 0, keeping the 200 first step symmetric.
              if (score - pendingScore > 100) {
                if (pendingScore == 0) {
                  pendingScore += 200;
                } else {
                  pendingScore += 100;
                }
              } else {
                pendingScore = score;
              }
              if (pendingScore > 9999) {
                pendingScore = 9999;
              }
            } else if (GameCanvas.consumeKey((byte) 2, false)
                || GameCanvas.consumeKey((byte) 13, false)
                || GameCanvas.isPointerPressed()) {
              // Decrease branch follows the same steps in reverse.
              if (pendingScore > 100) {
                if (pendingScore == 200) {
                  pendingScore -= 200;
                } else {
                  pendingScore -= 100;
                }
              } else {
                pendingScore = 0;
              }
            }
          }
          // When none of the four direction keys reports, the counter resets, so the next press
          // acts at once.
          idleTicks++;
          if (!GameCanvas.consumeKey((byte) 3, false)
              && !GameCanvas.consumeKey((byte) 15, false)
              && !GameCanvas.consumeKey((byte) 2, false)
              && !GameCanvas.consumeKey((byte) 13, false)) {
            idleTicks = 0;
          }
          // Keys 4, 5 or 14 confirm; only a stake above 0 turns the jackpot on.
          if (GameCanvas.consumeKey((byte) 4, true)
              || GameCanvas.consumeKey((byte) 5, true)
              || GameCanvas.consumeKey((byte) 14, true)) {
            if (pendingScore > 0) {
              jackpot = true;
            }
            GameLoop.gotoScreen(1);
          }
        }
        break;
      // Level 4 target: confirming returns to play with targetWins 2 to 4 and a fuse deadline of
      // 8000 + 2000 * cursor ms plus the time already used, so cursor 1 gives 10000 ms more.
      case 26:
        if (ChoiceBoard.slideOffset == 0) {
          ChoiceBoard.update();
          if (ChoiceBoard.confirmed) {
            GameLoop.gotoScreen(1);

            targetWins = ChoiceBoard.cursor + 2;
            deadline = 8000 + 2000 * ChoiceBoard.cursor + elapsedMillis;
            deadlineTotal = deadline;
          }
        }

        // The pool keeps running while choosing; running out ends the level through screen 23.
        elapsedMillis = System.currentTimeMillis() - stateStartMillis - pausedMillis;

        if (elapsedMillis >= timeLeft) {
          elapsedMillis = timeLeft;
          slotOffsets[3] = -208;
          GameLoop.gotoScreen(23);
        }
        break;
      // The first key shows the whole detour text (typeCursor counts two characters), the next
      // moves on to nextPhase.
      case 29:
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)) {
          if (typeCursor * 2 < textLines[0].length()) {
            typeCursor = textLines[0].length();
          } else {
            GameLoop.gotoScreen(nextPhase);
          }
        }
        break;
      // Pages through the results text, and after the last page goes to the summary once the panel
      // has fully slid in.
      case 30:
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)) {
          if (GameLoop.updateCount < textLines[0].length()) {
            GameLoop.updateCount = textLines[0].length();
          } else if (textPage < menuIdsB.length
              - 1) {
            GameLoop.updateCount = 0;
            textPage++;
            if (textPage == menuIdsB.length - 1) {
              lastPage = true;
            }
            showFormattedText(GameLoop.labels[menuIdsB[textPage]]);
          } else if (panelOffset == 0) {
            GameLoop.gotoScreen(31);
          }
        }
        break;
      // Summary animation, one step per tick; colours default to the level's pair and are faded
      // only in phase 3.
      case 31:
        phaseTicks++;
        fillColor = colorPairsA[selectedLevel][0];
        strokeColor = colorPairsA[selectedLevel][1];
        boolean hasColor = false;
        if (gameMode == 0) {
          if (selectedIndex > -1) {
            hasColor = true;
          }
        }
        // Phases 0 and 2 slide up by 6 pixels per tick; reaching 34 resets the tick count and
        // moves to the hold phase.
        if (phase == 0 || phase == 2) {
          panelY -= 6;

          if (panelY < 34) {
            panelY = 34;
            phaseTicks = 0;
            phase++;
          }
        } else if (phase == 1 || phase == 3) {
          // Holds for 40 ticks. Phase 1 then restarts the slide from 182, and phase 3 ends on
          // phase 4 once its ticks pass 40.
          if (phaseTicks < 40) {
            if (phase == 3 && hasColor) {
              fillColor =
                  Renderer.blendColor(16777215, colorPairsA[selectedLevel][0],
                      (255 * phaseTicks) / 40);
              strokeColor =
                  Renderer.blendColor(16777215, colorPairsA[selectedLevel][1],
                      (255 * phaseTicks) / 40);
            } else if (phase == 3) {
              fillColor =
                  Renderer.blendColor(colorPairsA[selectedLevel][0], 3355443,
                      (255 * phaseTicks) / 40);
              strokeColor =
                  Renderer.blendColor(colorPairsA[selectedLevel][1], 3355443,
                      (255 * phaseTicks) / 40);
            }
          } else {

            if (phase == 1) {
              panelY = 182;
              phaseTicks = 0;
              phase++;
            }
            if (phase == 3 && !hasColor) {
              fillColor = 3355443;
              strokeColor = 3355443;
            }
            if (phase == 3 && phaseTicks > 40) {
              phaseTicks = 0;
              phase = 4;
            }
          }
        }

        // Without a star, phases 4 and 5 stay grey.
        if (phase > 3 && !hasColor) {
          fillColor = 3355443;
          strokeColor = 3355443;
        }

        // Statistics: after 10 ticks, keys 4, 5 or 14 either show the record box or finish, and
        // the left and right keys wrap through the pages.
        if (!GameLoop.transitionIn && phase == 4) {
          if (phaseTicks > 10) {
            if (GameCanvas.consumeKey((byte) 4, true)
                || GameCanvas.consumeKey((byte) 5, true)
                || GameCanvas.consumeKey((byte) 14, true)) {
              if (selectedIndex > -1 && newRecord) {
                phaseTicks = 0;
                phase = 5;
              } else {
                GameLoop.transitionIn = true;
              }
            }
            // Modular paging: with two pages, page 0 minus one goes to 1.
            if (GameCanvas.consumeKey((byte) 2, true)
                || GameCanvas.consumeKey((byte) 13, true)
                || GameCanvas.isPointerPressed()) {
              summaryPage =
                  (summaryPage - 1 + optionLayouts[gameMode].length)
                      % optionLayouts[gameMode].length;
            } else if (GameCanvas.consumeKey((byte) 3, true)
                || GameCanvas.consumeKey((byte) 15, true)
                || GameCanvas.isPointerPressed()) {

              summaryPage =
                  (summaryPage + 1) % optionLayouts[gameMode].length;
            }
          }

          // Panel size follows ticks up to 6; after that completionCount grows each tick, and
          // drawOptionPanel shows that many rows.
          pickedLeftCount = Math.min(phaseTicks, 6);
          if (pickedLeftCount == 6) {
            completionCount++;
          }
          // 156 * ticks / 6: 26, 52 and so on up to 156.
          summaryWidth = (156 * pickedLeftCount) / 6;
          summaryHeight = (156 * pickedLeftCount) / 6;
        }

        // The record box closes on keys 4, 5 or 14 after 10 ticks.
        if (!GameLoop.transitionIn && phase == 5) {
          if (phaseTicks > 10) {
            if (GameCanvas.consumeKey((byte) 4, true)
                || GameCanvas.consumeKey((byte) 5, true)
                || GameCanvas.consumeKey((byte) 14, true)) {
              GameLoop.transitionIn = true;
            }
          }
        }
        // After the closing transition: mode 1 leaves; mode 0 marks a starred level done and goes
        // to the next level, or to screen 65 without a star.
        if (GameLoop.transitionDone) {
          if (gameMode == 1) {
            GameLoop.gotoScreen(65);
            break;
          }
          if (selectedIndex > -1) {
            Menu.slotDone[levelIndex] = true;
          }
          // Guard on screenId so that levelIndex advances only once.
          if (GameLoop.screenId == 31) {
            if (selectedIndex > -1) {
              GameLoop.gotoScreen(19);

              levelIndex++;
            } else {
              GameLoop.gotoScreen(65);
            }
          }
        }
        break;
      // Same page handling as the instructions, ending at screen 19.
      case 33:
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)) {
          if (typeLen < textLines[0].length()) {
            typeLen = textLines[0].length();
          } else if (textPage < menuIdsA.length
              - 1) {
            typeLen = 0;
            textPage++;
            if (textPage == menuIdsA.length - 1) {
              lastPage = true;
            }
            showFormattedText(GameLoop.labels[menuIdsA[textPage]]);
          } else {
            GameLoop.transitionIn = true;
          }

        }
        if (GameLoop.transitionDone) {
          GameLoop.gotoScreen(19);
        }
        break;
      // Past the last page a key nudges the slider to 105; from then on each tick adds (x - 104) /
      // 3 + 1, speeding up until it passes 234 and leaves.
      case 50:
        if (GameCanvas.consumeKey((byte) 4, true)
            || GameCanvas.consumeKey((byte) 5, true)
            || GameCanvas.consumeKey((byte) 14, true)) {
          if (GameLoop.updateCount < textLines[0].length()) {
            GameLoop.updateCount = textLines[0].length();
          } else if (textPage < menuIdsC.length
              - 1) {
            GameLoop.updateCount = 0;
            textPage++;
            if (textPage == menuIdsC.length - 1) {
              lastPage = true;
            }
            showFormattedText(GameLoop.labels[menuIdsC[textPage]]);
          } else {
            sliderX++;
          }
        }
        if (sliderX > 104) {
          sliderX += (sliderX - 104) / 3 + 1;
          if (sliderX > 234) {
            GameLoop.gotoScreen(65);
          }
        }
        break;
      default:
        break;
    }

    // Level 4 fuse: burns down with the remaining deadline, then explodes.
    if (level == 4) {
      if (bonusPhase == 0) {
        if (GameLoop.screenId == 11) {
          // Fuse length scales with the deadline left: with a 100 pixel fuse, a 10000 ms deadline
          // and 2500 ms used, 75 pixels remain.
          fuseProgress = (int) ((fuseWidth - fuseHeight) * (deadline - elapsedMillis) / deadlineTotal);
          // A burnt-out fuse explodes: it queues -200, vibrates for 240 ms and empties the pool,
          // so the round ends at the next pool check.
          if (fuseProgress <= 0) {
            bonusFrame = 0;
            bonusBase = 17;
            bonusVy = 17;
            bonusPhase = 1;
            bonusAmount = -200;
            bonusActive = true;
            bonusTicks = 0;
            GameCanvas.vibrateFor(240);
            if (level == 4) {
              timeLeft = 0L;
            }
          }
        }
      } else if (bonusPhase == 1) {
        // Velocity falls by one each tick, so bonusBase rises by 17, 16, 15 and so on, then
        // shrinks; paint stops drawing the burst at 0 or below.
        bonusBase += bonusVy;
        bonusVy--;
        bonusFrame++;
      }
    }

    // Queued score change, on every screen.
    if (bonusActive) {
      bonusTicks++;
      if (bonusTicks == 1) {
        bonusRise = 0;
      }

      // Applied on tick 20, after the popup has been shown; both totals are clamped at 0 and the
      // box jumps by a quarter cell, twice over two ticks.
      if (bonusTicks == 20) {
        score += bonusAmount;
        levelScore += bonusAmount;
        bonusRise += (barCellHeight >> 2);
        bonusAmount = 0;
        if (score < 0) {
          score = 0;
        }
        if (levelScore < 0) {
          levelScore = 0;
        }
      } else if (bonusTicks == 21) {
        bonusRise += (barCellHeight >> 2);
        bonusActive = false;
      }
    }
    // The jump relaxes by one pixel per tick.
    if (bonusRise > 0) {
      bonusRise--;
    }

    // The pause key works only where menuActive is set and no transition is running; on screens 11
    // and 26 it also records the start of the pause, so the paused span is credited on resume.
    if (GameCanvas.consumeKey((byte) 6, true)
        && menuActive
        && !GameLoop.transitionOut
        && !GameLoop.transitionIn
        && !GameLoop.transitionDone) {
      requestState(1);
      if (GameLoop.screenId == 11
          || GameLoop.screenId == 26) {
        pauseStartMillis = System.currentTimeMillis();
      }
    }
  }

  /**
   * Draws the overlay or the current screen and leaves GameLoop.leftButton and rightButton
   * set for the soft-key buttons drawn at the end. Several screens advance their animation
   * counters in here, so they move once per frame.
   */
  public static void paint(Graphics g) {
    // The overlay covers the game: a background, a title, then the board.
    if (pendingState != 0) {
      Menu.drawScenery(g, 45);
      if (pendingState == 1) {
        Renderer.drawText(g,
            1, GameLoop.labels[103], 104,
            103, 0, 3, -1);
      } else if (pendingState == 2) {

        Renderer.drawText(g,
            1, GameLoop.messages[50], 104,
            103, 0, 3, -1);
      }
      ChoiceBoard.paint(g);
    } else if (GameLoop.screenId == 20) {
      drawSpinner(g, panelX, panelYTop, panelWidth, panelHeight, 2, colorPairsA[selectedLevel][0],
          colorPairsA[selectedLevel][1]);
      // Style 0 ramps one colour in over frames 16 to 20, then pulls both toward each other a
      // fifth of their gap per frame and forces both to 255 at frame 32. Style 1 eases up toward
      // 255. Style 2 pulses between 215 and 253.
      switch (introStyle) {
        case 0:
          if (introCount > 15
              && introCount <= 20) {
            introColorA = (introCount - 15) * 86;
            introColorB = 82;
            break;
          }
          if (introCount > 20) {
            int a = introColorA;
            int b = introColorB;
            if (introColorA != introColorB) {
              int d = (introColorA - introColorB) / 5;
              introColorA = b + d;
              introColorB = a - d;
              if (introCount == 32) {
                introColorA = introColorB = 255;
              }
            }
          }
          break;
        case 1:
          if (introCount > 10 && introColorA < 255) {
            introColorA += (255 - introColorA) / 4 + 1;
          }
          introColorB = introColorA;
          break;
        case 2:
          if (GameLoop.frameNumber % 40 < 20) {
            introColorA = 215 + GameLoop.frameNumber % 20 * 2;
          }
          else {
            introColorA = 255 - GameLoop.frameNumber % 20 * 2;
          }
          introColorB = introColorA;
          break;
        case 3:
          introX = introSpeed;
          break;
        default:
          break;
      }

      // The titles speed up by 2 per frame from opposite sides, stop at the centre, hold after
      // frame 42, then slide away; updateState leaves once the offset passes -208.
      introSpeed += 2;
      if (introPhase == 0 || introPhase == 2) {
        introOffset -= introSpeed;
      }
      if (introPhase == 0 && introOffset < 0) {
        introOffset = 0;
        introPhase = 1;
      }
      if (introPhase == 1) {
        if (introCount > 42) {
          introPhase = 2;
          introSpeed = 0;
        }
      }
      Renderer.drawSprite(levelBackdrops[level], introX, introY, 0, 0);
      Renderer.drawText(g, 3, titleLine1,
          104 + introOffset, 20, 0, 3, -1);
      Renderer.drawText(g, 3, titleLine2,
          104 - introOffset, 188, 0, 3, -1);
      introCount++;
      GameLoop.leftButton = 9;
      GameLoop.rightButton = 13;
    } else if (GameLoop.screenId == 21) {
      // Instructions: the frame thickness scales with the panel, 13 per 208 pixels.
      Menu.drawScenery(g, 5);
      int accent = panelHeight * 13 / 208;
      drawFrame(g, panelX, panelYTop, panelWidth, panelHeight, accent);

      // For the first introDuration frames the spinner fades to grey while the badge slides in;
      // afterwards the panel is grey and the text types out one character per frame.
      if (introCounter++ < introDuration) {
        int fc = Renderer.blendColor(colorPairsA[selectedLevel][0],
            3355443, (255 * introCounter) / introDuration);
        int sc = Renderer.blendColor(colorPairsA[selectedLevel][1],
            3355443, (255 * introCounter) / introDuration);
        drawSpinner(g, panelX, panelYTop, panelWidth, panelHeight, 2, fc,
            sc);

        drawBadge(sliderX - slideRemaining, 208);
      } else {
        // A flat fill replaces the spinner once the fade is done.
        g.setColor(3355443);
        g.fillRect(panelX, panelYTop, panelWidth, panelHeight);

        Renderer.drawWrapped(g, textHeights, textLines, null, panelX + 10,
            panelYTop + 10, panelWidth - 20,
            0, 1, 12, 20, typeLen++, false,
            true);

        drawBadge(sliderX, 208);
      }
      // Eases by a quarter plus one per frame: 312, then 233, 174 and so on down to 0.
      if (slideRemaining > 0) {
        slideRemaining -= (slideRemaining / 4 + 1);
      }
      // Shrinks the panel by s = panelSlide / 6 + 1 per side per frame until the 52 pixels are
      // used: 9, then 8, and so on, ending at 156 square at 26.
      if (panelSlide > 0) {
        int s = panelSlide / 6 + 1;
        panelX += s;
        panelYTop += s;
        panelWidth -= s * 2;
        panelHeight -= s * 2;
        panelSlide -= s;
      }
      // Buttons appear only after the fade; lastPage switches which set is shown.
      GameLoop.leftButton = -1;
      if (introCounter > introDuration) {
        if (!lastPage) {
          GameLoop.leftButton = 12;
        } else {
          GameLoop.leftButton = 9;
        }
      }
      GameLoop.rightButton = 13;
    } else if (GameLoop.screenId == 33) {
      // First-run instructions over background 21, typed one character per frame.
      Menu.drawScenery(g, 21);
      drawBadge(sliderX, sliderY);
      Renderer.drawWrapped(g, textHeights, textLines, null, 104,
          13, 156, 0, 1, 12, 3,
          typeLen++, true, false);
      if (lastPage) {
        GameLoop.leftButton = 9;

        GameLoop.rightButton = 13;
      } else {
        GameLoop.leftButton = 12;

        GameLoop.rightButton = 13;
      }
    } else if (GameLoop.screenId == 30) {
      // The results panel eases in: above 104 the step grows as it nears the middle, below 104 it
      // shrinks, so it starts and ends slowly.
      if (panelOffset > 0) {
        if (panelOffset > 104) {
          panelOffset -= (208 - panelOffset) / 3 + 1;
        } else {
          panelOffset -= panelOffset / 3 + 1;
        }

        // While sliding, the previous scene (bits 0x80, 0x20 and 0x02) is drawn to the right of
        // the incoming one.
        drawBackground(g, 208 - panelOffset, 162);
      } else {
        panelOffset = 0;
      }
      // Bits 0x10 and 0x01: the gradient plus the header sprites.
      drawBackground(g, -panelOffset, 17);

      // Divider bar along the seam between the two scenes.
      g.setColor(153);
      g.fillRect(208 - panelOffset - 4, 0, 5, 195);

      drawBadge(104 - panelOffset, 188);
      Renderer.drawWrapped(g, textHeights, textLines, null, 104,
          26, 156, 0, 1, 12, 3,
          GameLoop.updateCount, true, false);
      if (lastPage) {
        GameLoop.leftButton = 9;

        GameLoop.rightButton = 13;
      } else {
        GameLoop.leftButton = 12;

        GameLoop.rightButton = 13;
      }
    } else if (GameLoop.screenId == 31) {
      // The summary slides in from the left; the results scene and its badge move out ahead of it.
      if (panelOffset > 0) {
        if (panelOffset > 104) {
          panelOffset -= (208 - panelOffset) / 3 + 1;
        } else {
          panelOffset -= panelOffset / 3 + 1;
        }

        drawBackground(g, panelOffset - 208, 17);
        drawBadge(panelOffset - 208
            + 104, 188);
      } else {
        panelOffset = 0;
      }
      // The spinner uses the colours faded by updateState's phase logic.
      g.setColor(153);
      g.fillRect(panelOffset - 4, 0, 5, 195);
      drawSpinner(g, panelOffset, 0, 208, 208, 2, fillColor, strokeColor);

      // While the score panel first rises it shows the score; afterwards it shows the star sprite,
      // or label 5 with no star.
      if (phase == 0 || phase == 1) {
        Renderer.drawText(g, 1,
            GameLoop.labels[9], panelOffset + 104,
            panelY - 1, 0, 65, -1);
        Renderer.drawText(g, 1,
            String.valueOf(score), panelOffset + 104, panelY + 1, 0, 17, -1);
      } else if (selectedIndex > -1) {
        Renderer.drawSprite(60 + selectedIndex, panelOffset + 104, panelY, 0, 0);
      } else {
        Renderer.drawText(g, 2,
            GameLoop.labels[5], panelOffset + 104, panelY, 0, 3,
            -1);
      }
      // Bits 0x40 and 0x20: the grid plus a centred title box showing the score.
      drawBackground(g, panelOffset, 96);

      // The statistics panel grows with pickedLeftCount, and its rows are added only once it is
      // full size.
      if (phase == 4 && pickedLeftCount > 0) {
        drawRoundPanel(g, 26, 26, summaryWidth, summaryHeight);
        if (pickedLeftCount == 6) {
          drawOptionPanel(g, 39,
              26 + (Renderer.widths[0] << 1), 169,
              182 - (Renderer.widths[0] << 1), gameMode,
              summaryPage, completionCount);
        }
      }
      if (phase == 5) {

        // The record box grows over 6 ticks, then shows label 122 and the record text.
        int boxHeight = 69 + (Renderer.widths[1] << 1);
        int boxY = 104 - (boxHeight >> 1);
        if (phaseTicks < 6) {
          drawRoundPanel(g, 3, boxY, 202 * phaseTicks / 6,
              boxHeight * phaseTicks / 6);
        } else {
          drawRoundPanel(g, 3, boxY, 202, boxHeight);
          Renderer.drawText(g, 1,
              GameLoop.labels[122], 104,
              69 + Renderer.metrics[0] / 2, 0, 3, -1);
          Renderer.drawWrapped(g, recordTextIds, GameLoop.labels, null,
              104, 104, 156, 0, 1, 12,
              3, -1, false, true);
        }
      }
      // Buttons show once the panel has opened.
      if ((phase == 4 || phase == 5) && phaseTicks >= 6) {
        GameLoop.leftButton = 9;
      }

      GameLoop.rightButton = 13;
    } else if (GameLoop.screenId == 50) {
      // Ending screen: background bits 0x08, 0x04 and 0x01. The text is drawn only while the badge
      // sits at 104, so it vanishes once the slider leaves.
      drawBackground(g, 0, 13);
      GameLoop.leftButton = 9;

      GameLoop.rightButton = -1;
      drawBadge(sliderX, 208);

      if (sliderX == 104) {
        Renderer.drawWrapped(g, textHeights, textLines, null, 104,
            26, 156, 0, 1,
            12, 3, GameLoop.updateCount, true,
            false);
      }
    } else if (GameLoop.screenId == 17) {
      // Wheel: eight wedges from the shared apex, each coloured by whether it was taken.
      Menu.drawScenery(g, 17);
      int bx = 104 - Renderer.spriteSizes[39][5];
      int by = 98 - Renderer.spriteSizes[39][6];
      for (int i = 0; i < pathPoints.length; i++) {
        g.setColor(pathColors[i][pathTaken[i]]);
        // The current wedge is lit steadily while choosing and blinks every other frame once
        // picked.
        if (i == cardLevels[0] && (waitingToPick
                || !waitingToPick && GameLoop.frameNumber % 2 == 0)) {
          g.setColor(15396420);
        }

        g.fillTriangle(bx + wheelApex[0], by + wheelApex[1], bx
                + pathPoints[i][0], by + pathPoints[i][1],
            bx
                + pathPoints[(i + 1) % pathPoints.length]
                [0], by
                + pathPoints[(i + 1) % pathPoints.length][1]);
      }

      // The wheel sprite is drawn over the wedges, then the name of the current wedge (label 92 +
      // wedge).
      Renderer.drawSprite(39, 104, 98, 0, 0);
      drawRoundPanel(g, 8, 169, 191, 20);
      Renderer.drawText(g, 1,
          GameLoop.labels[92 + cardLevels[0]], 16, 180, 0, 6,
          -1);
      drawBadge(208 - Renderer.spriteSizes[63][5], 208);

      GameLoop.leftButton = 9;
      GameLoop.rightButton = 13;
    } else if (GameLoop.screenId == 24) {
      // Bonus wheel over the level spinner.
      drawSpinner(g, 0, 0, 208, 208, 2, colorPairsA[selectedLevel][0],
          colorPairsA[selectedLevel][1]);
      // drawTitleBox reads avatar, so it is swapped for each box's owner and restored afterwards.
      int ownAvatar = avatar;
      for (int i = 0; i < buttonPositions.length; i++) {
        avatar = slotOwner[i];
        drawTitleBox(g, buttonPositions[i][0], buttonPositions[i][1],
            false);

        if (!hit) {
          drawRoundPanel(g, buttonPositions[i][0] - (Menu.bannerSize >> 1),
              buttonPositions[i][1] + 17 - (Renderer.widths[1] >> 1),
              Menu.bannerSize, Renderer.widths[1]);
          Renderer.drawText(g, 1,
              String.valueOf(slotValues[i]), buttonPositions[i][0],
              buttonPositions[i][1] + 17, 0, 3, -1);
        }
      }

      avatar = ownAvatar;
      // Countdown shown as "0S:HH": 3470 ms left reads "03:47", and after the limit "00:00".
      if (!hit) {
        String secondsPart;
        String hundredthsPart;
        long remaining = 5000L - (System.currentTimeMillis() - roundStartMillis);
        if (remaining > 0L) {
          secondsPart = "0" + (remaining / 1000L);
        } else {
          secondsPart = "00";
        }
        int hundredths = (int) (remaining > 0L ? remaining % 1000L / 10L : 0L);
        if (hundredths < 10) {
          hundredthsPart = "0" + hundredths;
        } else {
          hundredthsPart = String.valueOf(hundredths);
        }
        String timer = secondsPart + ":" + hundredthsPart;
        // Characters are drawn one at a time at the width of "0", so the digits do not shift as
        // they change.
        int d = Renderer.measureText(1, "0", 0);
        drawRoundPanel(g, 52, 191, 104, Renderer.metrics[1]);

        for (int i = 0; i < timer.length(); i++) {
          Renderer.drawText(g, 1,
              timer.substring(i, i + 1),
              104 - d * 2 + d * i, 191
                      + (Renderer.metrics[1] >> 1), 0, 3,
              -1);
        }
      }

      if (!hit) {
        // The cursor moves to the next box every third frame until hit, so the box it stops on is
        // the one scored.
        if (GameLoop.frameNumber % 3 == 0) {
          hitIndex = (hitIndex + 1) % buttonPositions.length;
        }
        Renderer.drawSprite(45, buttonPositions[hitIndex][0]
                + (Menu.bannerSize >> 1), buttonPositions[hitIndex][1]
                + (Menu.bannerSize >> 1), 0, 0);
        GameLoop.leftButton = 9;

        GameLoop.rightButton = 13;
      } else {
        // Hit: a zoom that shrinks as hitTicks grows (256 + 1000 / t, so tick 1 is 1256 and tick 4
        // is 506), a white flash at tick 5, then the box and its value rising half a pixel per
        // tick.
        int bx = buttonPositions[hitIndex][0];
        int by = buttonPositions[hitIndex][1];
        if (hitTicks < 5) {
          Renderer.drawSpriteScaled(43, bx, by, 256
                  + 1000 / Math.max(1, hitTicks), 256
                  + 1000 / Math.max(1, hitTicks), 255, 0);
        } else if (hitTicks == 5) {
          g.setColor(16777215);
          g.fillRect(0, 0, 208, 208);
        } else {
          Renderer.drawSprite(
              41, bx, by, 0, 0);
          if (GameLoop.frameNumber % 30 < 20) {
            Renderer.drawSprite(44, bx, by, 0, 0);
          }
          int e = 0;
          if (hitTicks > 2) {
            e += (hitTicks - 2) >> 1;
          }
          Renderer.drawSprite(42, bx, by + e, 0, 0);
          Renderer.drawText(g, 2,
              String.valueOf(slotValues[hitIndex]), bx, by - 13 - (hitTicks >> 1),
              0, 3, -1);
        }

        GameLoop.leftButton = -1;
        GameLoop.rightButton = 13;
      }
    } else if (GameLoop.screenId != 19) {
      // Question screens. Once the deck is used up, the panel, ring and bars move with row 0's
      // offset so they slide away with the rows.
      boolean last = false;
      if (pickCursor >= levelCounts[level]) {
        last = true;
      }

      // Background bits 0x80, 0x20 and 0x02: spinner, grid and the player's box on the right.
      drawBackground(g, 0, 162);
      drawRoundPanel(g, 6, questionTop + (last ? slotOffsets[0] : 0), 195,
          questionHeight);

      // The question text needs font image 0; tint -1 skips it, which is how the question card
      // blinks.
      if (Renderer.fonts[0] != null) {

        // Screen 1 cycles through backgroundTints per frame; screens 2 and 11 draw plainly; other
        // screens pick a tint from GameLoop's update count and next screen.
        short tint = -1;

        if (GameLoop.screenId == 1) {
          tint = backgroundTints[GameLoop.frameNumber
                  % backgroundTints.length];
        } else if (GameLoop.screenId == 2
            || GameLoop.screenId == 11) {
          tint = 0;
        } else if (GameLoop.updateCount > 1
            && GameLoop.screenId != 29) {
          if (GameLoop.updateCount != 2
              && (GameLoop.screenId == GameLoop.nextScreenId
              || GameLoop.screenId == 2)) {
            if (GameLoop.screenId == 3
                || GameLoop.screenId == 2) {
              tint = 512;
            } else {
              tint = 0;
            }
          } else {
            tint = 256;
          }
        }

        // 3 | tint combines the alignment with the tint bits.
        if (tint >= 0) {
          Renderer.drawWrapped(g, textHeights, textLines, null,
              textX, textY, textMaxWidth, 0, textMaxLines, lineHeight, 3 | tint,
              -1, false, false);
        }
      }

      // The ring shows the pool on pool levels; on other levels it shows the seconds left on the
      // question, only while answering.
      if (levelFlags[level][0] == 1) {
        if (hasTimer[level] == 1) {
          drawTimerRing(
              g, "", 176, 34 + (last ? slotOffsets[0] : 0), 1120031, 6902784,
              (int) (timeLeft - elapsedMillis), (int) timeTotal);
        } else if (GameLoop.screenId == 2
            || GameLoop.screenId == 11) {
          drawTimerRing(g, String.valueOf((levelTimes[level] - elapsedMillis) / 1000L),
              176, 34, 1120031, 6902784, (int) (levelTimes[level] - elapsedMillis),
              levelTimes[level]);
        }
      }
      if (GameLoop.screenId == 13) {
        // The result label is hidden for the first four frames and then blinks, shown 4 frames in
        // every 6, and moved left when the ring is up.
        if (GameLoop.frameNumber > 4 && GameLoop.frameNumber % 6 > 1) {
          if (levelFlags[level][0] == 1
              && hasTimer[level] == 1) {
            Renderer.drawText(g, 1,
                GameLoop.labels[isWin ? 2 : 3], 104
                    - ((radius * 3) >> 1), questionTop + (questionHeight >> 1), 3, 3, -1);
          } else {
            Renderer.drawText(g, 2,
                GameLoop.labels[isWin ? 2 : 3], 104, questionTop
                    + (questionHeight >> 1), 3, 3, -1);
          }
        }
      } else if (GameLoop.screenId == 29) {
        // Counts up here, once per frame; the text reveals two characters per count.
        typeCursor++;
        if (spinTicks == 0) {
          Renderer.drawSprite(64, 176, 34, 0, 0);
          Renderer.drawWrapped(g, textHeights, textLines, null, textX,
              textY, textMaxWidth, 0, textMaxLines, lineHeight, 3, typeCursor * 2,
              false, false);
        } else {
          Renderer.drawSpriteScaled(64, 176, 34, 256,
              256 - typeCursor * 26, 255, 0);
        }
      }

      // Screen 22 draws no rows.
      if (GameLoop.screenId != 22) {
        int yy = top;

        // Rows enter and leave one after another, 4 update ticks apart.
        for (int i = 0; i < 4; i++) {
          if ((GameLoop.screenId == 2
              || GameLoop.screenId == 1
              || GameLoop.screenId == 23)
              && GameLoop.updateCount > i * 4) {
            // Entering rows halve their offset toward 0: -208, -104 and so on, reaching 0 when -1
            // / 2 rounds to 0.
            if (GameLoop.screenId == 2) {
              for (int ii = 0; ii < 1; ii++) {
                slotOffsets[i] /= 2;
              }
            } else if (pickCursor > 0) {
              // Leaving rows double their offset outward: 0 becomes -1 so that doubling can move
              // it, and stops once it is -208 or further.
              if (slotOffsets[i] == 0) {
                slotOffsets[i] = -1;
              } else if (slotOffsets[i] > -208) {
                for (int ii = 0; ii < 1; ii++) {
                  slotOffsets[i] <<= 1;
                }
              }
            }
          }

          // Row look: screen 12 blinks the locked row; screen 13 marks the right answer and blinks
          // the chosen row when it is also right; otherwise only the cursor row is active.
          short tint = 256;
          boolean active = false;
          if (GameLoop.screenId == 12) {
            if (selectedSlot == i) {
              tint = highlightTints[GameLoop.frameNumber
                      % highlightTints.length];
            }
            active = true;
          } else if (GameLoop.screenId == 13) {
            // Answer 0 is the right one, whatever row it was shuffled into.
            if (slotPermutation[i] == 0) {
              tint = 0;
              active = true;
            }
            if (selectedSlot == i && (!active || (active
                    && GameLoop.frameNumber % 2 == 0))) {
              tint = 512;
            }

          } else {
            tint = ((selectedSlot == i) ? (short) 512 : (short) 0);
            active = (selectedSlot == i);
          }

          // Records each row's rectangle as drawn this frame.
          slotX[i] = slotOffsets[i];
          slotY[i] = yy;
          slotX2[i] = slotOffsets[i] + 141;
          slotY2[i] = yy + rowHeight;

          // Screens 25 and 26 skip the rows, and yy advances only when a row is drawn.
          if (GameLoop.screenId != 26
              && GameLoop.screenId != 25) {
            drawSlot(g, slotOffsets[i], yy, i, active);
            if (tint >= 0) {
              // The answer in row i is text cardBase + slotPermutation[i] + 1, since offset 0 is
              // the question itself.
              Renderer.drawText(g, 0,
                  GameLoop.resources[cardLevels[pickedIndex]]
                      [cardBase + slotPermutation[i] + 1],
                  rowHeight + slotOffsets[i] + 2, yy
                      + (rowHeight + gap >> 1), 1, 6 | tint, -1);
            }

            yy += rowHeight + gap;
          }
        }
      }
      // Status bar just above the bottom, moving down while the rows leave.
      int barY = 182 - (last ? slotOffsets[0] : 0);

      // Level 0: ten 11-pixel cells filled up to winStreak, with gradient rules above and below.
      if (level == 0) {
        barY -= 13;
        g.setColor(16704860);
        g.fillRect(5, barY, 112, 13);
        for (int i = 0; i < 10; i++) {
          g.setColor(13016832);
          g.fillRect(6 + i * 11, barY, 11, 13);
          g.setColor((i < winStreak) ? 6724095 : 3492188);
          g.fillRect(7 + i * 11, barY + 2, 9, 9);
        }
        // The last argument chooses the slant of the staircase end caps: 0 above the bar, 1 below.
        drawSegmentedBar(g, 5, barY - 2, 112, 2, 16704860, 6902784, 0);

        drawSegmentedBar(g, 5, barY + 13, 112, 2, 6902784, 16704860,
            1);

        byte l = Renderer.widths[0];

        // Star markers at threshold * 11 + 1, so 5, 7 and 9 sit at x 56, 78 and 100, over the
        // cells those counts reach.
        g.setColor(starColors[0]);

        g.fillRoundRect(starThresholds[level][0] * 11 + 1, barY - 3,
            l, l, l, l);
        g.setColor(16777215);

        g.drawRoundRect(starThresholds[level][0] * 11 + 1, barY - 3,
            l, l, l, l);
        g.setColor(starColors[1]);

        g.fillRoundRect(starThresholds[level][1] * 11 + 1, barY - 3,
            l, l, l, l);
        g.setColor(16777215);

        g.drawRoundRect(starThresholds[level][1] * 11 + 1, barY - 3,
            l, l, l, l);
        g.setColor(starColors[2]);
        g.fillRoundRect(starThresholds[level][2] * 11 + 1, barY - 3,
            l, l, l, l);
        g.setColor(16777215);
        g.drawRoundRect(starThresholds[level][2] * 11 + 1, barY - 3,
            l, l, l, l);
      } else if (level == 3) {
        // Level 3: a marker slides from x1 + 74 toward x1 + 2 as the question clock runs; halfway
        // through a 10000 ms limit it sits at x1 + 38.
        int x1 = 26 + (Renderer.metrics[0] >> 2);
        short i = Renderer.spriteSizes[36][4];
        // Computed in long arithmetic, then narrowed.
        int x2 = (int) (x1 + 72 - 72 * elapsedMillis / levelTimes[level] + 2L);

        Renderer.drawSprite(36, x1, barY, 0, 0);
        // After a win the bar fills in proportion to the refund still to be paid out, so it
        // empties as updateState moves time into the pool.
        if (GameLoop.screenId == 13 && isWin) {
          int fillWidth = (int) ((x2 - x1) * bonusTime / bonusTimeTotal);
          g.setColor(13421823);
          g.fillRect(x1, barY - (i >> 1) + 3, fillWidth, i - 5);
          for (int s = 0; s < 3; s++) {
            g.setColor(136 - s * 40, 136 - s * 40, 187 - s * 40);
            g.fillRect(
                x1, barY - (i >> 1) + 2 - s, fillWidth,
                1);
            g.fillRect(
                x1, barY + (i >> 1) - 3 + s, fillWidth,
                1);
          }
        }

        // The left ring shows the current question value and the time left on the question.
        drawTimerRing(g, String.valueOf(currentScore), 26, barY, 1120031, 6902784,
            (int) (levelTimes[level] - elapsedMillis), levelTimes[level]);

        Renderer.drawSprite(34, 26, barY, 0, 0);

        // The arrow marker shows only while a question is timed and after time has started.
        if (GameLoop.screenId == 11
            || GameLoop.screenId == 12
            || GameLoop.screenId == 13) {
          if (elapsedMillis != 0L) {
            int xx1 = x2 - 13;
            int yy1 = barY - 13 - (i >> 2);
            int xx2 = x2 + 13;
            int yy2 = barY - 13 - (i >> 2);
            int xx3 = x2;
            int yy3 = barY - (i >> 2);
            g.setColor(3568599);
            g.fillTriangle(xx1, yy1, xx2, yy2, xx3, yy3);
            g.setColor(3492188);
            g.drawLine(xx1, yy1, xx2, yy2);
            g.drawLine(xx1 + 1, yy1 + 1, xx2 - 2, yy2 + 1);
            g.drawLine(xx1, yy1, xx3, yy3);
            g.drawLine(xx1 - 1, yy1, xx3 - 1, yy3);
            g.drawLine(xx2, yy2, xx3, yy3);
            g.drawLine(xx2 + 1, yy2, xx3 + 1, yy3);
          }
        }
      } else if (level == 1) {
        // Level 1: the ladder of values.
        g.setColor(13016832);
        g.fillRect(0, barY - (Renderer.metrics[0] >> 1),
            208, Renderer.metrics[0] + 1);
        g.setColor(3492188);
        g.fillRect(0, barY - (Renderer.metrics[0] >> 1) - 1,
            208, 1);
        g.fillRect(0, barY + (Renderer.metrics[0] >> 1) + 1,
            208, 1);
        // Entries up to winsInRow are drawn plainly and later ones with tint bit 256; with 2 wins,
        // 0, 100 and 250 are plain.
        boolean blink = false;
        for (int i = 0; i < scoreTable[level].length; i++) {
          if (i <= winsInRow) {
            blink = false;
          }
          Renderer.drawText(g, 0, String.valueOf(scoreTable[level][i]),
              ladderXs[i], barY, 1, 3 | (blink ? 256 : 0), -1);

          blink = true;
        }
        // While answering with a streak, a hint with label 107 is shown at the bottom.
        if (GameLoop.screenId == 11 && winsInRow > 0) {
          Renderer.drawText(g, 1, "0 - " + GameLoop.labels[107],
              104, 207, 0, 65, -1);
        }
      } else if (level == 2) {
        // Level 2: the name of the picked wedge and, with a stake, label 108 plus the amount.
        drawRoundPanel(g, 8, 169, 138, 20);
        Renderer.drawText(g, 1,
            GameLoop.labels[92 + cardLevels[0]], 16, 180, 0, 6,
            -1);

        if (jackpot) {
          Renderer.drawText(g,
              1, GameLoop.labels[108] + " - " + pendingScore, 104,
              207, 0, 65, -1);
        }

        // Stake screen: step 1 draws the board, step 2 the score and stake rows.
        if (GameLoop.screenId == 25) {
          if (stepPhase == 1) {
            ChoiceBoard.paint(g);
            Renderer.drawText(g,
                1, GameLoop.labels[109], 104,
                questionTop + (questionHeight >> 1), 0, 3, -1);
          } else if (stepPhase == 2) {
            drawRoundPanel(g, -10, 78, 225, 52);

            Renderer.drawText(g, 0,
                GameLoop.labels[110] + " ", 13, 95, 1, 6, -1);

            Renderer
                .drawText(g, 0, GameLoop.labels[111] + " ",
                    13, 112, 1, 6, -1);
            Renderer.drawText(g, 1, String.valueOf(score), 182,
                95, 2, 10, -1);

            Renderer.drawText(g, 1, String.valueOf(pendingScore), 182,
                112, 2, 10, -1);
            // Arrows show on three frames out of four: left while a stake is set, right while the
            // stake can still rise.
            if ((GameLoop.frameNumber & 3) >= 1) {

              dialogX = 177 - Renderer.measureText(1, String.valueOf(pendingScore), 2);

              dialogY = 112;

              dialogX2 = 187;

              dialogY2 = 112;
              if (pendingScore > 0) {
                Renderer.drawSprite(16, dialogX, dialogY, 0, 0);
              }
              if (score > pendingScore && pendingScore < 9999) {
                Renderer.drawSprite(17, dialogX2, dialogY2, 0, 0);
              }
            }
          }
        }
      } else if (level == 4) {
        // Level 4: the target board on screen 26; otherwise the fuse or the explosion, plus the
        // streak counter.
        if (GameLoop.screenId == 26) {
          ChoiceBoard.paint(g);
          Renderer.drawText(g,
              1, GameLoop.labels[112], 104
                  - ((radius * 3) >> 1), questionTop + (questionHeight >> 1), 0, 3, -1);
        } else {
          // Clipping sprite 66 to the fuse width shows only the unburnt part.
          int xx = 14 + fuseHeight;

          if (bonusPhase == 0) {
            if (GameLoop.screenId != 22) {
              g.setClip(14, 166, fuseProgress + fuseHeight, fuseHeight);
              Renderer.drawSprite(66, 14, 166, 0, 0);
              g.setClip(0, 0, 208, 208);
            }

            int sparkX = xx + fuseProgress;
            int j;
            // Finds the first fuse point beyond the burnt length; the spark's y is worked out from
            // that point and the next.
            for (j = 0; j < barPoints.length; j++) {
              if (barPoints[j][0] <= fuseProgress) {

                continue;
              }
              break;
            }
            int k = 166 + barPoints[j][1];
            k += (barPoints[j + 1][1] - barPoints[j][1])
                * (barPoints[j + 1][0] - barPoints[j][0])
                / (barPoints[j + 1][0] - fuseProgress);
            // The spark sizes pulse over 10 frames and its colours swap every 3 frames.
            if (GameLoop.screenId == 11) {
              bonusBase = 17 + GameLoop.frameNumber % 10;

              Renderer.drawRay(g, sparkX, k, bonusBase >> 1, bonusBase >> 2, 5,
                  GameLoop.frameNumber * 10,
                  (GameLoop.frameNumber % 6 < 3) ? 16776960 : 16711680);

              Renderer.drawRay(g, sparkX, k, bonusBase >> 2, bonusBase >> 3, 5,
                  GameLoop.frameNumber * 10,
                  (GameLoop.frameNumber % 6 < 3) ? 16711680 : 16776960);
            }
          } else if (bonusPhase == 1 && bonusBase > 0) {
            // The explosion sits at the fuse's start, sized by bonusBase.
            Renderer.drawRay(g, 14 + fuseHeight / 2,
                166 + fuseHeight / 2, bonusBase >> 1, bonusBase >> 2, 5,
                GameLoop.frameNumber << 4,
                (GameLoop.frameNumber % 6 < 3) ? 16776960 : 16711680);
            Renderer.drawRay(g, 14 + fuseHeight / 2,
                166 + fuseHeight / 2, bonusBase >> 2, bonusBase >> 3, 5,
                GameLoop.frameNumber << 4,
                (GameLoop.frameNumber % 6 < 3) ? 16711680 : 16776960);

            g.setColor(16777215);

            // Flashes: a disc on frame 1 and the whole screen on frames 2 and 4.
            if (bonusFrame == 1) {
              g.fillRoundRect(
                  14 - (fuseHeight >> 1), 166 - (fuseHeight >> 1),
                  fuseHeight << 1, fuseHeight << 1, fuseHeight << 1, fuseHeight << 1);
            }
            if (bonusFrame == 2 || bonusFrame == 4) {
              g.fillRect(0, 0, 208, 208);
            }
          }

          if (level == 4) {
            // Streak counter as winStreak/targetWins.
            drawRoundPanel(g, 84, 205 - Renderer.metrics[0], 41,
                Renderer.metrics[0]);
            Renderer.drawText(g, 0,
                winStreak + "/" + targetWins, 104, 208
                    - (Renderer.metrics[0] >> 1) - 3, 1, 3, -1);
          }
        }
      }
      // Buttons per screen: screen 25 shows them once the board is still, other active screens
      // show them always, and screen 1 once the rows are gone.
      if (GameLoop.screenId == 25) {
        if (ChoiceBoard.slideOffset == 0) {
          GameLoop.leftButton = 9;
        } else {
          GameLoop.leftButton = -1;
        }
        GameLoop.rightButton = -1;
      } else if (GameLoop.screenId == 11
          || GameLoop.screenId == 13
          || GameLoop.screenId == 29
          || GameLoop.screenId == 26
          || (GameLoop.screenId == 1 && slotOffsets[3] <= -208)) {
        GameLoop.leftButton = 9;

        GameLoop.rightButton = 13;
      } else {
        GameLoop.leftButton = -1;
        GameLoop.rightButton = 13;
      }
    }

    // menuActive controls whether the right button is drawn; the overlay forces its own set.
    if (pendingState == 0) {
      GameLoop.drawButtons(
          GameLoop.leftButton, (menuActive ? GameLoop.rightButton : -1));
    } else {
      GameLoop.drawButtons(9, -1);
    }
  }

  /**
   * Draws a disc in c1 with a c2 arc for the share n / d that is left, then sprite 34 and text on
   * top.
   */
  private static void drawTimerRing(
      Graphics g, String text, int x, int y, int c1, int c2, int n, int d) {
    // Degrees left: 2500 of 10000 gives 90, drawn from the top counter-clockwise. A full share
    // fills the whole disc with c2; 0 or less draws no arc.
    int a = 360 * n / d;
    g.setColor((a == 360) ? c2 : c1);
    g.fillRoundRect(x - radius + 1, y - radius + 1, diameter - 2,
        diameter - 2, diameter - 2, diameter - 2);
    if (a > 0 && a < 360) {
      g.setColor(c2);
      g.fillArc(x - radius + 1, y - radius + 1, diameter - 2, diameter - 2,
          90, a);
    }
    Renderer.drawSprite(34, x, y, 0, 0);
    if (text != null) {
      Renderer.drawText(g, 0, text, x, y, 1, 3, -1);
    }
  }

  /**
   * Animated backdrop clipped to the rectangle: a fill, a ring that grows every 64 frames and
   * fades toward the outer colour, particles from the centre, and spoke wedges turning both ways.
   * The clip is reset to the full 208 screen at the end.
   */
  private static void drawSpinner(Graphics g, int x, int y, int w, int h, int n, int outer, int inner) {
    int hw = w / 2;
    int hh = h / 2;
    int s = hw + hh;

    g.setClip(x, y, w, h);
    g.setColor(outer);
    g.fillRect(x, y, w, h);

    // The ring grows with the frame: at frame 32 of 64 its diameter is the full height.
    int frame = GameLoop.frameNumber % 64;

    int sx = x + hw - hh * frame / 64;
    int sy = y + hh - hh * frame / 64;
    int dd = hh * frame / 64 * 2;

    g.setColor(Renderer.blendColor(inner, outer, (255 * frame) / 64));
    g.drawRoundRect(
        sx, sy, dd, dd, dd, dd);
    int cx = x + hw;
    int cy = y + hh;

    // Every 9 frames, a particle is spawned in the first free slot only; with ten slots and a 50
    // frame life, there is room for more than five to be alive at once.
    if (GameLoop.frameNumber % 9 == 0) {
      for (int i = 0; i < particles.length; i++) {
        if (particles[i][0] == 0) {

          particles[i][0] = 1;
          particles[i][1] = 0;
          particles[i][3] = cx;
          particles[i][4] = cy;
          // Speed and size are random around the size of the area; Java's % keeps the sign of
          // nextInt, so they can fall either side of the base.
          particles[i][5] = (hw / 50 + (GameCanvas.random.nextInt() %
                  (1 + hw / 100)))
              * particleDirX;
          particles[i][6] = (hh / 50 + (GameCanvas.random.nextInt() %
                  (1 + hh / 100)))
              * particleDirY;
          particles[i][2] = hw / 10 + (GameCanvas.random.nextInt() % (hw / 20));

          // Turns the next direction through the four diagonals in order, spreading particles
          // around the centre.
          if (particleDirX == 1 && particleDirY == 1) {
            particleDirY = -1;
          } else if (particleDirX == 1 && particleDirY == -1) {
            particleDirX = -1;
          } else if (particleDirX == -1 && particleDirY == -1) {
            particleDirY = 1;
          }
          else if (particleDirX == -1 && particleDirY == 1) {
            particleDirX = 1;
          }
          break;
        }
      }
    }
    // Moves each live particle and fades it toward the outer colour, halfway over its life.
    for (int i = 0; i < particles.length; i++) {
      if (particles[i][0] == 1) {

        particles[i][1]++;
        particles[i][3] += particles[i][5];
        particles[i][4] += particles[i][6];
        Renderer.drawRay(g, particles[i][3], particles[i][4],
            particles[i][2], particles[i][2] / 2, 5, particles[i][1] * 10,
            Renderer.blendColor(inner, outer,
                255 * (particles[i][1] / 2) / 50));

        // Frees the slot after 50 frames.
        if (particles[i][1] >= 50) {
          particles[i][0] = 0;
        }
      }
    }

    // The table has 512 steps per turn and values scaled by 65536; adding 127, about a quarter
    // turn, gives the cosine. This set turns backward at n steps per frame.
    int a = 512 - GameLoop.frameNumber * n % 512;
    for (int i = 0; i < ringPoints.length; i++) {
      Renderer.drawPoly(g, cx, cy, cx + (s *
              Renderer.sineTable[((ringPoints[i][0] + a + 127) % 512)] >> 16),
          cy + (s *
              Renderer.sineTable[((ringPoints[i][0] + a) % 512)] >> 16), cx + (s *
              Renderer.sineTable[((ringPoints[i][1] + a + 127) % 512)] >> 16),
          cy + (s *
              Renderer.sineTable[((ringPoints[i][1] + a) % 512)] >> 16), inner);
    }

    // The second set turns forward by the same angle, so the two cross.
    a = GameLoop.frameNumber * n % 512;
    for (int i = 0; i < ringPoints.length; i++) {
      Renderer.drawPoly(g, cx, cy, cx + (s *
              Renderer.sineTable[((ringPoints[i][0] + a + 127) % 512)] >> 16),
          cy + (s *
              Renderer.sineTable[((ringPoints[i][0] + a) % 512)] >> 16), cx + (s *
              Renderer.sineTable[((ringPoints[i][1] + a + 127) % 512)] >> 16),
          cy + (s *
              Renderer.sineTable[((ringPoints[i][1] + a) % 512)] >> 16), inner);
    }

    g.setClip(0, 0, 208, 208);
  }

  /**
   * Framed bar: a border 3 pixels wide, the top half in one colour and the bottom half in another
   * via clipping, then a 10 pixel band in the lower colour starting 5 pixels above the centre
   * line.
   */
  public static void drawRoundPanel(Graphics g, int x, int y, int w, int h) {
    g.setColor(16704860);
    g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 13, 13);

    // The clip confines each fill to its half; it must be reset to the full screen before the band
    // is drawn.
    g.setClip(x, y, w, h >> 1);
    g.setColor(3492188);
    g.fillRoundRect(x, y, w, h, 13, 13);
    g.setClip(x, y + (h >> 1), w, h >> 1);
    g.setColor(2701900);
    g.fillRoundRect(x, y, w, h, 13, 13);
    g.setClip(0, 0, 208, 208);

    // The colour is still the lower half's here.
    g.fillRoundRect(x, y + (h >> 1) - 5, w, 10, w, 10);
  }

  /**
   * One answer row: the prerendered background, a coloured double frame around the number, the row
   * number, and gradient rules along the top and bottom edges.
   */
  private static void drawSlot(Graphics g, int x, int y, int i, boolean active) {
    g.drawImage(pageImages[active ? 1 : 0], x, y + 1, 0);
    // Frame colours come per row from ChoiceBoard, index 0 when active and 1 when not.
    g.setColor(ChoiceBoard.colorPairs[i][!active ? 1 : 0]);
    g.drawRect(x + 3, y + 4, rowHeight - 7, rowHeight - 9);
    g.drawRect(x + 4, y + 3, rowHeight - 9, rowHeight - 7);
    Renderer.drawText(g, 1, String.valueOf(i + 1),
        x + (rowHeight >> 1) + 1, y + (rowHeight >> 1), 0, 3, -1);

    // Opposite colour orders on the two rules, so they mirror each other.
    drawSegmentedBar(g, x, y, 141, 1, 6902784, 16704860, 0);
    drawSegmentedBar(g, x, y + rowHeight - 1,
        141, 1, 16704860, 6902784, 1);
  }

  /**
   * e is a set of flag bits, each adding one layer: 0x01 gradient stripes, 0x02 spinner, 0x04
   * moving dots, 0x08 light beams, 0x20 grid, 0x10 header sprites, and 0x40 or 0x80 a title box in
   * the centre or on the right. The layers are drawn in that order.
   */
  private static void drawBackground(Graphics g, int x, int e) {
    int y;
    // Twenty-two stripes 10 pixels tall, with the blend rising 11 per stripe up to 231.
    if ((e & 0x1) != 0) {
      for (y = 0; y < 22; y++) {
        g.setColor(Renderer.blendColor(0, 3492188, 11 * y));
        g.fillRect(x, y * 10, 208, 10 + 1);
      }
    }
    // Layers 0x02, 0x20, 0x10, 0x40 and 0x80 follow x; the dots and beams ignore it.
    if ((e & 0x2) != 0) {
      drawSpinner(g, x, 0, 208, 208, 2, colorPairsB[selectedLevel][0],
          colorPairsB[selectedLevel][1]);
    }
    // Four dots drift one pixel per frame, wrapping at 221 and 117.
    if ((e & 0x4) != 0) {
      g.setColor(6710784);
      for (int ox = 0; ox < 2; ox++) {
        for (int oy = 0; oy < 2; oy++) {
          g.fillRoundRect((ox * 110 + oy % 2 * 26 + GameLoop.frameNumber) % 221, (
              oy * 58 + GameLoop.frameNumber) % 117, 13, 13, 13, 13);
        }
      }
    }
    // Beam offsets sweep back and forth: s rises by 2 per frame, then falls.
    if ((e & 0x8) != 0) {
      g.setColor(8947746);

      int s;

      // The first beam uses a 120-frame cycle and the outer pair a 180-frame one, so they move out
      // of step.
      if (GameLoop.frameNumber * 2 % 120 < 60) {
        s = GameLoop.frameNumber * 2 % 120;
      } else {
        s = 60 - GameLoop.frameNumber * 2 % 60;
      }
      g.fillTriangle(52, -52, 52 + s, 104, 52 + s + 20, 104);

      if (GameLoop.frameNumber * 2 % 180 < 90) {
        s = GameLoop.frameNumber * 2 % 180;
      } else {
        s = 90 - GameLoop.frameNumber * 2 % 90;
      }
      g.fillTriangle(-26, -52, 26 + s, 156, 26 + s + 14, 156);
      g.fillTriangle(182, -52, 182 - s, 156, 182 - s + 14, 156);
      g.setColor(264746);
      g.fillRect(0, 156, 208, 52);
    }
    // Grid lines at 69 and 138 across, 60 and 121 down, plus a top strip 13 tall.
    if ((e & 0x20) != 0) {
      g.setColor(2236962);
      g.fillRect(x + 69, 0, 2, 208);
      g.fillRect(x + 138, 0, 2, 208);
      g.fillRect(x, 60, 208, 2);
      g.fillRect(x, 121, 208, 2);
      g.fillRect(x, 0, 208, 13);
    }
    // Two header sprites placed either side of sprite 19's half width; the last argument 2 on
    // sprite 18 is the transform passed to drawSprite.
    if ((e & 0x10) != 0) {
      Renderer.drawSprite(19,
          (-Renderer.spriteSizes[19][3] >> 1)
              + Renderer.spriteSizes[18][5]
              + x,
          0, 0, 0);

      Renderer.drawSprite(18,
          (Renderer.spriteSizes[19][3] >> 1)
              + Renderer.spriteSizes[18][3]
              - Renderer.spriteSizes[18][5]
              + x,
          0, 0, 2);
    }
    // Both title boxes sit level with the bottom of the second answer row.
    if ((e & 0x40) != 0) {
      drawTitleBox(g, x + 104,
          top + rowHeight * 2 - (imageHeight >> 1),
          true);
    }
    if ((e & 0x80) != 0) {
      drawTitleBox(g, 175 + x,
          top + rowHeight * 2 - (imageHeight >> 1),
          true);
    }
  }

  /**
   * Draws the avatar over a 10-step gradient within a clip of the box size, then its outline; with
   * shrink true, the score box is drawn one box height below.
   */
  private static void drawTitleBox(Graphics g, int x, int y, boolean shrink) {
    g.setClip(x - (imageWidth >> 1), y - (imageHeight >> 1), imageWidth,
        imageHeight);
    // Each band is one pixel taller than a tenth, so rounding leaves no gaps.
    for (int step = 0; step < 10; step++) {
      g.setColor(
          Renderer.blendColor(16704860, 3492188, 255 * step / 10));
      g.fillRect(x - (imageWidth >> 1), y - (imageHeight >> 1)
          + imageHeight * step / 10, imageWidth, imageHeight / 10 + 1);
    }
    Renderer.drawSprite(20 + avatar, x, y, 0, 0);

    g.setColor(16704860);
    g.drawRect(x - (imageWidth >> 1), y - (imageHeight >> 1), imageWidth - 1,
        imageHeight - 1);
    g.setClip(0, 0, 208, 208);
    int boxX = x;
    int boxY = y + imageHeight;
    // The bonus wheel passes false, so its boxes show no score.
    if (shrink) {
      drawScoreBox(g, boxX, boxY, false);
    }
  }

  /**
   * Draws the score and name rows, both shifted by bonusRise, plus the result sprite on screen 13
   * and the pending bonus popup.
   */
  private static void drawScoreBox(Graphics g, int x, int y, boolean showAmount) {
    y -= (barHeight >> 1);
    // The gradient image is drawn only when showAmount is true.
    if (showAmount) {
      g.drawImage(barImage, x - (barWidth >> 1), y, 0);
    }
    g.setColor(3492188);
    // Each row is filled, then outlined twice, one pixel apart, for a thicker edge.
    g.fillRect(x + barOffsetX - 3, y + barRowTop + bonusRise - 1, barInnerWidth + 6,
        barCellHeight + 2);
    g.fillRect(x + barOffsetX - 3, y + barRowBottom + bonusRise - 1, barInnerWidth + 6,
        barCellHeight + 2);
    g.setColor(16777215);
    g.drawRect(x + barOffsetX - 4, y + barRowTop + bonusRise, barInnerWidth + 1 + 6,
        barCellHeight);
    g.drawRect(x + barOffsetX - 3, y + barRowTop + bonusRise - 1, barInnerWidth - 1 + 6,
        barCellHeight + 2);
    g.drawRect(x + barOffsetX - 4, y + barRowBottom + bonusRise, barInnerWidth + 1 + 6,
        barCellHeight);
    g.drawRect(x + barOffsetX - 3, y + barRowBottom + bonusRise - 1, barInnerWidth - 1 + 6,
        barCellHeight + 2);

    Renderer.drawText(g, 0, String.valueOf(score), x,
        y + barRowTop + (barCellHeight >> 1) + bonusRise, 1, 3, -1);

    Renderer.drawText(g, 0, playerName, x,
        y + barRowBottom + (barCellHeight >> 1) + bonusRise, 1, 3, -1);

    // Result sprite: it starts large and shrinks to 255 or 256 over the first 6 updates (tick 0 is
    // 555), then fades out between 2 and 4 s.
    if (GameLoop.screenId == 13) {
      long d = System.currentTimeMillis() - stateStartMillis + pausedMillis;

      int alpha = 255;
      int scale = 256;
      if (d > 2000L) {
        alpha = (int) (255L - 255L * (d - 2000L) / 2000L);
      }
      if (GameLoop.updateCount < 6) {
        scale = 255 + (6 - GameLoop.updateCount) * 50;
      }
      Renderer.drawSpriteScaled(
          isWin ? 37 : 38, x + (imageWidth >> 1),
          y
              + Renderer.metrics[0], scale, scale, alpha, 0);
    }
    if (bonusActive) {
      int blinkTint = (GameLoop.frameNumber % 4 < 2) ? 0 : 512;
      // The popup starts one row-step above the score row, then from tick 19 moves down half a
      // step per tick onto it, matching the point at which updateState adds the amount.
      int i = barRowBottom - barRowTop + 1;
      y += barRowTop - i + 2;
      if (bonusTicks > 18) {
        y += i * (bonusTicks - 18) / 2;
      }
      g.setColor(3492188);
      g.fillRect(x + barOffsetX - 3, y, barInnerWidth + 6, barCellHeight);
      g.setColor(16777215);
      g.drawRect(x + barOffsetX - 4, y, barInnerWidth + 1 + 6, barCellHeight);
      g.drawRect(x + barOffsetX - 3, y - 1, barInnerWidth - 1 + 6, barCellHeight + 2);
      Renderer.drawText(g, 0,
          ((bonusAmount > 0) ? "+" : "") + bonusAmount, x,
          y + (barCellHeight >> 1), 1, 3 | blinkTint, -1);
    }
  }

  /**
   * Splits w into tenths: eight middle blocks blended from a to b, plus staircase end caps h steps
   * tall in the two end colours.
   */
  private static void drawSegmentedBar(Graphics g, int x, int y, int w, int h, int a, int b, int grad) {
    int d = w / 10;
    int i;
    // Each block is one pixel wider than a tenth, so rounding leaves no gaps.
    for (i = 1; i < 9; i++) {
      g.setColor(Renderer.blendColor(a, b, 255 * i / 10));
      g.fillRect(x + w * i / 10, y, d + 1, h);
    }

    // grad 0 narrows the caps upward, 1 narrows them downward.
    if (grad == 0) {
      for (i = 0; i < h; i++) {
        g.setColor(a);
        g.fillRect(x + i + 1, y + h - i - 1, d - i, 1);
        g.setColor(b);
        g.fillRect(x - d + w - 1, y + h - i - 1, d - i, 1);
      }
    } else {
      for (i = 0; i < h; i++) {
        g.setColor(a);
        g.fillRect(x + i + 1, y + i, d - i, 1);
        g.setColor(b);
        g.fillRect(x - d + w - 1, y + i, d - i, 1);
      }
    }
  }

  /**
   * progress stores resume data and record flags in mode 0; ranking inserts into the top three and
   * sets stars.
   */
  private static void saveResult(boolean progress, boolean ranking) {
    if (progress) {
      if (gameMode == 0) {
        Menu.hasSavedGame = true;
        // On the results screen with a star, the saved level is the next one, so a resume skips
        // the finished level.
        if (GameLoop.screenId == 30
            && selectedIndex > -1) {
          savedLevel = levelIndex + 1;
        } else {
          savedLevel = levelIndex;
        }
        // Once past the last level there is nothing to resume.
        if (levelIndex > levelOrder.length - 1) {
          Menu.hasSavedGame = false;
        }

        savedScore = levelScore;
        savedAvatar = avatar;
        savedName = playerName;
        newRecord = false;
        // newRecord is true only for the first time the level is cleared at one star or more.
        if (
            score >= starThresholds[level][0]) {
          if (!Menu.slotDone[levelIndex]) {
            newRecord = true;
            Menu.slotDone[levelIndex] = true;
          }
        }
      }
    }
    // A pending bonus counts toward the total.
    if (ranking) {

      // rank falls while the total beats the entry above it: with 900, 500, 300 and a total of
      // 600, it beats 300 and 500 but not 900, giving rank 1. Ties do not move it up.
      rank = 3;
      for (int i = 0; i < 3; i++) {
        if (
            score + bonusAmount > Menu.statValues[level][rank - 1]) {
          rank--;
          continue;
        }
        break;
      }
      // Moves lower entries down one place, dropping the third, then writes the new one.
      if (rank < 3) {
        for (int i = 2; i > rank; i--) {
          Menu.statValues[
              level][i] = Menu.statValues[
              level][i - 1];
          Menu.statIcons[
              level][i] = Menu.statIcons[
              level][i - 1];
          Menu.statLabels[
              level][i] = Menu.statLabels[
              level][i - 1];
        }

        Menu.statValues[
            level][rank] = score + bonusAmount;
        Menu.statIcons[
            level][rank] = avatar;
        Menu.statLabels[
            level][rank] = new String(playerName);
      }

      // Stars are tested in rising order, so the highest threshold met is stored.
      if (gameMode == 0) {
        for (
            byte b = 0; b < 3; b = (byte) (b + 1)) {
          if (
              score + bonusAmount >= starThresholds[level][b]) {
            levelStars[levelIndex] = (byte) (b + 1);
          }
        }
      }
    }
  }

  /**
   * Sprite 63, whose width gives pageWidth.
   */
  private static void drawBadge(int x, int y) {
    Renderer.drawSprite(63, x, y, 0, 0);
  }

  /**
   * Summary panel: the level title, then one page of rows spaced evenly, showing only the first
   * count rows, plus a page indicator when there are several pages.
   */
  private static void drawOptionPanel(Graphics g, int labelX, int topY, int valueX, int bottomY, int mode,
      int page, int count) {
    int textY = topY;
    int d = bottomY - topY;
    Renderer.drawText(g, 0,
        GameLoop.labels[headerTextKeys[level][0]] + " " + GameLoop.labels[
            headerTextKeys[level][1]],
        104, textY, 1, 3, -1);

    // Pages with several rows space them d / (rows + 1) apart: 6 rows in 143 pixels gives 20 per
    // row.
    if (optionLayouts[mode][page].length > 1) {
      textY += d / (optionLayouts[mode][page].length + 1);
      for (int j = 0; j < optionLayouts[mode][page].length;
          j++) {
        // Stops at count rows, so the rows appear one tick at a time as completionCount grows.
        if (count <= j) {

          break;
        }
        // Codes 1 and 3 both show the score under different labels; code 2 shows a star colour
        // dot, or "-" with no star.
        switch (optionLayouts[mode][page][j]) {
          case 1:
            Renderer.drawText(g, 0, GameLoop.labels[115],
                labelX, textY, 1, 6, -1);
            Renderer.drawText(g, 0, String.valueOf(score), valueX,
                textY, 1, 10, -1);
            break;
          case 2:
            Renderer.drawText(g, 0, GameLoop.labels[116],
                labelX, textY, 1, 6, -1);
            if (selectedIndex == -1) {
              Renderer
                  .drawText(g, 0, "-", valueX, textY, 1, 10,
                      -1);
            } else {
              g.setColor(starColors[selectedIndex]);
              byte l = Renderer.widths[0];

              g.fillRoundRect(valueX - l, textY - (l >> 1), l, l, l, l);
            }
            break;
          case 3:
            Renderer.drawText(g, 0, GameLoop.labels[117],
                labelX, textY, 1, 6, -1);
            Renderer.drawText(g, 0, String.valueOf(score), valueX,
                textY, 1, 10, -1);
            break;
          case 4:
            Renderer
                .drawText(g, 0, GameLoop.labels[118],
                    labelX, textY, 1, 6, -1);
            Renderer.drawText(g, 0, String.valueOf(winStreak), valueX,
                textY, 1, 10, -1);
            break;
          case 5:
            Renderer.drawText(g, 0, GameLoop.labels[119],
                labelX, textY, 1, 6, -1);
            Renderer.drawText(g, 0, String.valueOf(lossCount), valueX,
                textY, 1, 10, -1);
            break;
          case 6:
            Renderer.drawText(g, 0, GameLoop.labels[120],
                labelX, textY, 1, 6, -1);

            Renderer.drawText(g, 0, String.valueOf(maxWins), valueX,
                textY, 1, 10, -1);
            break;
          case 7:
            Renderer.drawText(g, 0, GameLoop.labels[121],
                labelX, textY, 1, 6, -1);

            Renderer.drawText(g, 0, String.valueOf(maxLosses), valueX,
                textY, 1, 10, -1);
            break;
          default:
            break;
        }

        textY += d / (optionLayouts[mode][page].length + 1);
      }
    } else if (optionLayouts[mode][page][0] == 32) {
      // The top-three table: three rows a quarter of the height apart.
      textY += d / 4;
      for (int j = 0; j < 3; j++) {
        Renderer.drawText(g, 0,
            "" + (j + 1) + ". " + Menu.statLabels[level][j],
            labelX, textY, 1, 6, -1);
        Renderer.drawText(g, 0, String.valueOf(Menu.statValues[level][j]), valueX,
            textY, 1, 10, -1);
        textY += d / 4;
      }
    }

    // The indicator waits until count passes this page's rows; with 6 rows it appears from count
    // 7, with arrows blinking every 10 frames.
    if (count > optionLayouts[mode][page].length && optionLayouts[mode].length > 1) {
      String text = (summaryPage + 1) + "/" + optionLayouts[mode].length;

      Renderer.drawText(g, 1, text, 104, bottomY, 1, 3, -1);
      if (GameLoop.frameNumber % 20 < 10) {

        int halfWidth = Renderer.measureText(1, text, 2);
        dialogX = 104 - halfWidth;
        dialogY = bottomY;
        dialogX2 = 104 + halfWidth;
        dialogY2 = bottomY;
        Renderer.drawSprite(16, 104 - halfWidth, bottomY, 0, 0);
        Renderer.drawSprite(17, 104 + halfWidth, bottomY, 0, 0);
      }
    }
  }

  /**
   * Grey frame e pixels thick around the rectangle, with darker outlines on its inner and outer
   * edges.
   */
  private static void drawFrame(
      Graphics g, int x, int y, int w, int h, int e) {
    g.setColor(8947848);
    g.fillRect(x - e, y - e, w + (e << 1), e);
    g.fillRect(x - e, y + h, w + (e << 1), e);
    g.fillRect(x - e, y, e, h);
    g.fillRect(x + w, y, e, h);

    g.setColor(5592405);
    g.drawRect(x - e, y - e, w + (e << 1) - 1, h + (e << 1) - 1);
    g.drawRect(x - 2, y - 2, w + 3, h + 3);

    g.setColor(2236962);
    g.drawRect(x - e - 1, y - e - 1, w + (e << 1) + 1, h + (e << 1) + 1);
    g.drawRect(x - 1, y - 1, w + 1, h + 1);
  }

  /**
   * Music per screen: screens with their own controls release the players (and play sound 6
   * while the overlay is open); text screens play sound 5 or 4 unless that player already
   * exists.
   */
  public static void ensureMusic() {
    switch (GameLoop.screenId) {
      case 17:
      case 22:
      case 24:
      case 25:
      case 26:
      case 29:
        Sound.release();
        if (pendingState != 0) {
          Sound.playMusic((byte) 6, 0);
        }
        break;
      // The check on Sound.players stops the sound from being restarted on every call.
      case 20:
      case 21:
      case 50:
        if (Sound.players[5] != null) {
          return;
        }
        Sound.release();
        Sound.playMusic((byte) 5, 0);
        return;
      // Results and first-run text use sound 4.
      case 30:
      case 33:
        if (Sound.players[
            4] != null) {
          return;
        }
        Sound.release();
        Sound.playMusic((byte) 4, 0);

        return;
      default:
        break;
    }
  }
}
