/*
 * Runs a side-scrolling game in which the player steers a stream of walking creatures through a
 * level on a MIDP canvas, using one global state machine. update() and paint() each branch on the
 * static state field, and screenState subdivides the menu state 3. Starting a level resets the
 * per-level fields, parses the packed level file, and stamps tileset brushes into a 528x160 image
 * and a terrain mask. It then places the trapdoor, exit, traps, hazards and indestructible
 * rectangles, and fills a pool of 20 lemmings. Each frame advances every active lemming through a
 * per-state simulation that reads and carves that terrain, then applies the HUD input. Unlocked
 * levels, the sound mode and three ten-entry high-score tables are written to one record-store
 * record and read back at start-up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// Main game class: menus, level loading, lemming simulation, HUD and high scores.
public final class LemmingsGame {

    // Lemming state given by each skill slot of the HUD
    public static final int[] skillKeys;
    /**
     * Loaded lazily by updateFlagScreen and freed as soon as a language is confirmed, so it only
     * takes memory while the flag picker is on screen.
     */
    public Sprite flagImage;
    public Sprite bannerImage;
    public Sprite bannerSmallImage;
    public Sprite levelImage;
    /**
     * Holds two cursor shapes stacked vertically. The 14x13 cell at y 0 is drawn normally, and the
     * 14x15 cell at y 13 is drawn when the cursor is over a lemming or the camera follows one.
     */
    public Sprite cursorsImage;
    /**
     * Drawn at the top right while the camera follows a lemming, and beside the third group entry
     * of the group menu while that group is still locked.
     */
    public Sprite pointerLockImage;
    /**
     * Stencil handed to Terrain.carve when an exploding lemming's animation ends, placed 8 px left
     * of and 14 px above its feet.
     */
    public Sprite boomShapeImage;
    /**
     * Tile repeated over the whole screen behind menus and briefing pages. drawBackground paints
     * plain black while it is null.
     */
    public Sprite tileImage;
    public Sprite gluImage;
    public Sprite bigTitleImage;
    public Sprite hudImage;
    /**
     * Bitmap font sheets used by the static drawText: 16 glyphs per row in 8x14 cells. fontImage2
     * is drawn with the first pixel column of most glyphs trimmed, giving a 7 px advance.
     */
    public static Sprite fontImage;
    public static Sprite fontImage2;
    public Sprite numbersImage;
    public Sprite numbersWhiteImage;
    /**
     * Ten animation frames stacked vertically, each height/10 pixels tall. trapdoorFrame selects
     * the strip, and loadLevel anchors trapdoorX/Y using the same height/10.
     */
    public Sprite trapdoorImage;
    public Sprite exitImage;
    public Sprite trapImage;
    public Sprite tilesetImage;
    /**
     * One sheet holding every lemming frame. allLemmingsData gives the rectangle and anchor of
     * each frame, and LevelData.animations maps a lemming state and frame number to a frame index.
     */
    public Sprite allLemmingsImage;
    public Sprite brushTile;
    public Sprite tipsImage;
    public Sprite cornersImage;
    public Sprite grassTileImage;
    public Sprite handImage;
    public Sprite clockImage;
    public Sprite inImage;
    public Sprite outImage;
    /**
     * One sprite per hazard type, indexed by specialType 0..4 and loaded in loadLevel from
     * LevelData.trapNames.
     */
    public Sprite[] specialImages;
    /**
     * Eight sprites, one per skill slot. The HUD draws the selected skill's sprite in the
     * bottom-right corner, the skills help menu shows the chosen skill's sprite, and loadLevel
     * sizes the HUD to the tallest of these and the HUD image.
     */
    public Sprite[] camImages;
    /**
     * Track number and loop count of a music request. This class only sets them, with -1 as the
     * "nothing queued" start value; for example, the title queues track 0 once and a resumed level
     * queues its own track with loops -1.
     */
    public static int pendingTrack;
    public static int pendingLoops;
    /**
     * Raised when music is switched off in the sound menu. Like pendingTrack, it is only set here
     * and is left for other code to act on.
     */
    public static boolean musicStopPending;
    /**
     * Id of the single settings record. It starts at 1 every run; if setRecord fails, saveRecords
     * replaces it with the id returned by addRecord.
     */
    private static int recordId;
    /**
     * 1 keeps the third group entry of the group menu unreachable. advanceLevelProgress clears it
     * once the first two groups are fully unlocked, and the hidden key sequence in handleMenuInput
     * clears it too.
     */
    public int groupLocked;
    public int currentGroup;
    /**
     * Number of unlocked levels per group, starting at 1. The highest playable level of group g is
     * groupStarts[g] + unlockedLevels[g] - 1, so { 1, 1, 1 } allows levels 1, 11 and 21.
     */
    public int[] unlockedLevels;
    /**
     * Group g covers level numbers groupStarts[g] to groupStarts[g] + groupSizes[g] - 1. With
     * these defaults, group 0 is 1..10, group 1 is 11..20 and group 2 is 21..28.
     */
    public int[] groupSizes;
    public int[] groupStarts;
    /**
     * Rectangles as x, y, width, height, filled by buildLevel from LevelData.blockerDefs. Only the
     * first blockRectCount rows are valid, and isDestructible treats each one, including its right
     * and bottom edges, as indestructible.
     */
    public int[][] blockRects;
    public int blockRectCount;
    /**
     * Shared by several screens: it times intro phases and HUD blinking, staggers trap animation,
     * starts the trapdoor after 10 frames, and drives the name-entry cursor blink (drawNameEntry
     * wraps it to 0..8).
     */
    public int frameCounter;
    /**
     * Frames of unpaused play since the level started. Spawning waits until it passes 20 and then
     * releases one lemming whenever it is a multiple of the release interval.
     */
    public int spawnTimer;
    public int flagOffset;
    /**
     * Fixed pool of 20 lemmings created by loadLevel with ids equal to their slot. Spawning
     * activates slots in order through spawnedCount, and several loops index all 20 slots, so
     * every slot must be non-null during play.
     */
    public Lemming[] lemmings;
    /**
     * Global screen selector read by update() and paint(). Other classes also read and write it,
     * so a new value must be handled in both switches as needed.
     */
    public static int state;
    public Terrain terrain;
    public static LemmingsGame instance;
    public int spawnedCount;
    /**
     * Set to 1 in a frame where a scroll key is held and back to 0 otherwise. When it is 0,
     * handleGameInput resets scrollHoldTime, which is what lets scrollSpeed accelerate only for a
     * continuous hold.
     */
    public int scrollKeyHeld;
    public int scrollHoldTime;
    /**
     * Multiplier on the 4 px cursor step: 1 normally, and 4 once a scroll key has been held for
     * more than 4 frames, so the cursor jumps 16 px per frame.
     */
    public int scrollSpeed;
    /**
     * Set to 1 when the clock reaches zero; updateResults then prints the time-up lines above the
     * outcome message.
     */
    public int timeUp;
    /**
     * Read from the level file as the sprite's top-left corner. loadLevel then moves it to the
     * top-centre of one trapdoor frame, which is where lemmings are created, so loadLevel must
     * only run once per buildLevel.
     */
    public int trapdoorX;
    public int trapdoorY;
    /**
     * Read from the level file as the exit sprite's top-left. loadLevel moves it to the
     * bottom-centre, the point a walking lemming must reach to leave.
     */
    public int exitX;
    public int exitY;
    /**
     * levelIndex is the level number shown to the player (1..28), while levelCode is the level
     * file number looked up in LevelData.levelCodes. The code also selects the name lines in the
     * text table and the one-way zones in isDestructible.
     */
    public int levelCode;
    public int levelIndex;
    /**
     * Freezes lemming movement, spawning and the clock, though hazard timers still run. The same
     * flag makes a second pause or back press open the in-game menu.
     */
    public boolean paused;
    /**
     * While set, update shows the in-game menu in place of the level, and updateInGame returns
     * before simulating anything.
     */
    public boolean exitRequested;
    /**
     * Frame count used both for the double-press window of the nuke cell and for holding key 16.
     * Reaching fps + 2 sets nukeState to 2.
     */
    public int nukeTimer;
    public int nukeState;
    /**
     * How far the play area may slide up so that its bottom row clears the HUD; it is 0 when the
     * screen already fits 160 level rows above the panel.
     */
    public int maxScrollY;
    /**
     * releaseRateTarget is the player-adjustable rate that sets the spawn interval, clamped
     * between the level's initial rate and 99. releaseRate stays at the initial rate and is shown
     * in the first HUD cell for comparison.
     */
    public int releaseRate;
    public int releaseRateTarget;
    /**
     * Six shorts per frame: source x, y, width, height, anchor x, anchor y. Its 816 entries cover
     * 136 frames, so frame indices from LevelData.animations must stay below 136.
     */
    public short[] allLemmingsData;
    /**
     * Lemmings this level releases, at most 20 because of the pool size. It is also the divisor of
     * savedPercent.
     */
    public int maxLemmings;
    /**
     * Remaining play time in frames, shown as minutes and seconds by dividing by GameCanvas.fps.
     * It stops at 0, and what is left feeds the final score.
     */
    public int timeLeft;
    /**
     * Integer percentage of maxLemmings that reached the exit, recomputed every play frame; for
     * example, 7 saved of 20 gives 35.
     */
    public int savedPercent;
    public int savedLemmings;
    /**
     * Lemmings currently on the field. Spawning raises it, and every removal path lowers it;
     * drawHud clamps it to 0 before display, and the level may end when it reaches 0.
     */
    public int lemmingsOut;
    /**
     * Cursor position in screen pixels, kept inside the screen. Hover selection, HUD hit-tests and
     * the drawn cursor all use this point.
     */
    public int viewX;
    public int viewY;
    /**
     * 1 when the cursor is over a lemming or the camera is locked. It is cleared at the start of
     * each play frame, and skill use requires it to be 1, so skills can only be given to a lemming
     * under the cursor.
     */
    public int cursorVisible;
    /**
     * Pool index of the lemming that skills apply to and that the locked camera follows. Hover,
     * and key 13 through selectNearestLemming, update it.
     */
    public int selectedLemming;
    /**
     * Camera centre in level pixels. The x value is clamped to [width/2, 528 - width/2 - 1], so
     * for a 176 px screen it stays in [88, 439] and the view never runs past the level edges.
     */
    public int scrollX;
    public int scrollY;
    /**
     * When non-zero, the locked camera moves by this many pixels per frame instead of centring on
     * the selected lemming. Nothing in this class changes it from its default 0.
     */
    public int scrollDelta;
    public int requiredPercent;
    /**
     * Trapdoor animation frame 0..9. It advances once per frame after the first 10 frames of play
     * and then stays at 9.
     */
    public int trapdoorFrame;
    /**
     * Index 0..7 into skillCounts and skillKeys. HUD cells 2..5 pick 0..3 and cells 8..11 pick
     * 4..7, and when a skill runs out the selection moves to the next skill with charges left.
     */
    public int selectedSkill;
    /**
     * Subscreen of state 3, as dispatched in updateLevelSelect: 1 level summary, 2 results, 7
     * one-frame intro before starting, 8 level picker, 12 and 13 menu pages (13 adds name entry),
     * and the rest are plain menus.
     */
    public int screenState;
    /**
     * Highlighted option on the summary, results and picker screens, clamped to [0, menuItemLimit
     * - 1] by the second switch in updateLevelSelect.
     */
    public int menuCursor;
    public int menuItemLimit;
    /**
     * 0 while the level is running. Once the clock runs out or no lemmings remain, it becomes 1
     * and counts up each frame, and the level ends when it passes fps * 2, giving about two
     * seconds of run-out.
     */
    public int endPhase;
    public int scrollMode;
    /**
     * Only written to and read back from the record, to keep the record layout unchanged.
     */
    public int levelUnused;
    /**
     * Tileset number from the second byte of the level file. It selects the background sheet, the
     * exit and trap sprites, the brush table block and matching blockerDefs, and on tileset 2 the
     * trap death state.
     */
    public int levelNumber;
    /**
     * Pieces with id 64 become traps (at most 32) and ids above 64 become animated hazards (at
     * most 8). Extra pieces of either kind are skipped without error.
     */
    public int trapCount;
    public int specialCount;
    /**
     * Parallel arrays for up to 8 hazards, filled by buildLevel. specialFlag is the piece's draw
     * flag, and drawLevelLayers mirrors the sprite when it is non-zero.
     */
    public int[] specialX;
    public int[] specialY;
    public int[] specialFlag;
    /**
     * Hazard type 0..4, equal to the piece id minus 65. It indexes LevelData.trapKinds,
     * trapWidths, trapHeights, trapFrames and specialImages.
     */
    public int[] specialType;
    /**
     * Animation frame of each hazard. Kind-1 hazards loop continuously; kind-0 hazards rest at 0
     * until triggered, while type 4 rests at -1, which also hides it in drawLevelLayers.
     */
    public int[] specialTimer;
    /**
     * Top-left corners of the 24x16 trap pieces that pull lemmings in (see applyTrapEntrance).
     */
    public int[] trapX;
    public int[] trapY;
    /**
     * Charges left per skill slot, copied from initialSkillCounts at the start of each attempt. A
     * slot with 0 charges is skipped by moveSkillSelection and not drawn on the HUD.
     */
    public int[] skillCounts;
    /**
     * Selected flag 0..4 on the language screen. It is also saved in the record, and the flag list
     * wraps at both ends.
     */
    public static int focusIndex;
    public int flagPressCount;
    /**
     * Next music track to start. loadLevel plays this slot and then increments it, so levelSlot -
     * 1 is the track of the running level; it wraps to 0 when it reaches the last entry of
     * Sound.tracks.
     */
    public int levelSlot;
    /**
     * savedPercent * 10 + frames left on the clock. For example, 80% with 1500 frames left gives
     * 2300.
     */
    public int finalScore;
    /**
     * Chooses the bitmap font in drawText over the system font, and the bitmap line height of 16
     * px over fontHeight wherever layout is computed.
     */
    public static boolean largeFont;
    /**
     * State to return to when the resume screen (state 9) sees GameCanvas.resumeReady.
     */
    public static int previousState;
    /**
     * Screen y of the HUD's top edge, recomputed from the HUD image height in loadLevel and
     * drawGame. The HUD hit-test, text rows and panel scrolling are all measured from it.
     */
    public int panelTop;
    public int hudHeight;
    public int panelLeft;
    /**
     * Width of one HUD cell, a sixth of the HUD image, since the panel is a 6x2 grid; skillCellH
     * is half the image height.
     */
    public int skillCellW;
    public int skillCellH;
    /**
     * Vertical shift of the play area in pixels. When the screen is short, it is positive up to
     * maxScrollY to lift the level above the HUD; when the screen is tall, drawGame sets it
     * negative so the level sits lower.
     */
    public int panelScroll;
    /**
     * Title sequence step: 0 logo, 1 a single transition frame, 2 title art, and above 2 leave for
     * the main menu.
     */
    public int introPhase;
    /**
     * Frames each intro phase lasts, three seconds at GameCanvas.fps.
     */
    public int blinkTime;
    /**
     * For each tileset, a block of 48 brush ids as signed bytes, ending with -1. The position of
     * an id in its block selects its six-short entry in brushOffsets.
     */
    public byte[] brushExistsData;
    /**
     * Six shorts per brush entry, the first four being the source x, y, width and height in the
     * tileset sheet. The 1440 shorts hold 48 * 6 per tileset, enough for tilesets 1..5.
     */
    public short[] brushOffsets;
    /**
     * Level-file values kept separately so that resetLevelState can restore release rate, lemming
     * count and skill charges when a level is replayed.
     */
    public int initialReleaseRate;
    public int lemmingCount;
    public int levelRequiredPercent;
    public int[] initialSkillCounts;
    /**
     * Presses of key 15 on the group menu. Beyond 8 every level is unlocked, and picking a group
     * then starts at its last level.
     */
    public int secretCount;
    public static boolean levelStarted;
    /**
     * When true, the next results or summary draw rebuilds menuLines from the formatted text, and
     * the result is cached until the flag is set again.
     */
    public boolean refreshText;
    /**
     * Wrapped text lines currently shown by updateResults, either one of the pre-wrapped arrays
     * below or a freshly formatted message.
     */
    public String[] menuLines;
    /**
     * HUD text rows for the clock, lemmings out and percent saved, each 24 px below the previous,
     * starting 5 px into the panel.
     */
    public int rowY1;
    public int rowY2;
    public int rowY0;
    /**
     * Vertical nudge of the percent text when the system font is used.
     */
    private static int shadowOffset;
    /**
     * Frames left of the blinking hint icon after a level starts or resumes: four seconds' worth,
     * drawn only during 4 of every 8 frames.
     */
    public int skillFlashTimer;
    /**
     * Bold medium system font used for measuring, wrapping and shadowed text; fontHeight is its
     * line height.
     */
    public static final Font smallFont;
    public static final int fontHeight;
    /**
     * Swaps the screen sides of the soft-key hints and of the two key names on the controls help
     * page. It is set when the app property ms-skPos is "1".
     */
    public static boolean leftHanded;
    /**
     * Size of one hint icon cell in tipsImage; the icon for column c starts at x = c * iconW.
     */
    public static int iconW;
    public static int iconH;
    /**
     * Menu row height: 16 px with the bitmap font, otherwise the system font height.
     */
    private static int itemHeight;
    /**
     * Menu receiving input and painted by paintMenu. Menus other than type 0 remember the menu
     * they were opened from as their parent, which the back key returns to.
     */
    public Menu currentMenu;
    public Menu mainMenu;
    public Menu soundMenu;
    public Menu quitMenu;
    public Menu startMenu;
    public Menu upSellMenu;
    public Menu helpMenu;
    public Menu levelSelectMenu;
    public Menu skillsMenu;
    public Menu inGameMenu;
    public Menu quitLevelMenu;
    public Menu recordsMenu;
    public Menu recordsListMenu;
    public Menu onlineScoresMenu;
    /**
     * Group completion text, pre-wrapped to the screen width so updateResults can draw it line by
     * line.
     */
    public String[] groupTexts0;
    public String[] groupTexts1;
    public String[] groupTexts2;
    public String[] timeUpTexts;
    public String[] perfectTexts;
    public String[] noSaveTexts;
    /**
     * Rows of the current menu that fit in the panel, at most 4; itemsHeight is their total
     * height.
     */
    private int visibleItems;
    private int itemsHeight;
    /**
     * Window of items drawn by paintMenu, from firstItem up to but not including lastItem,
     * maintained by updateMenuScroll.
     */
    private int firstItem;
    private int lastItem;
    /**
     * From the app property ms-upSell. Level 1 or higher adds an extra main-menu entry, and level
     * 2 also makes choosing that page open upSellUrl.
     */
    public static int upSellLevel;
    /**
     * From the app property ms-upSellUrl, stored as null when missing or empty so later code tests
     * only for null.
     */
    public static String upSellUrl;
    /**
     * Spacing in pixels for the menu panel: pad inside the frame, margin around the banner, gap
     * around the hint icons.
     */
    public int pad;
    public int margin;
    public int gap;
    public int menuTop;
    public int menuHeight;
    /**
     * Drawn position of the pointing hand, which moves half the remaining distance toward
     * targetCursorX/Y each frame.
     */
    public int cursorX;
    public int cursorY;
    public int targetCursorX;
    public int targetCursorY;
    /**
     * Three groups of ten scores in descending order; the rows are allocated in initResources.
     * insertHighScore keeps the order, and isHighScore compares against entry 9.
     */
    public static int[][] highScores;
    public static String[][] highScoreNames;
    /**
     * Name offered when name entry opens, replaced by whatever the player confirms, and saved with
     * the record.
     */
    public static String playerName;
    /**
     * Latest top score and name per group waiting to be uploaded. scoreSent[g] is false while
     * group g's entry has not been submitted.
     */
    public static int[] lastScores;
    public static String[] lastNames;
    public static boolean[] scoreSent;
    public String[] currentNames;
    /**
     * Text placed before a running number for empty names in buildHighScoreText; it is set from
     * the language table by initHighScores.
     */
    public static String unnamedPrefix;
    /**
     * Letters cycled by each entry key, indexed like typingKeys.
     */
    private char[][] typingChars;
    private int[] typingKeys;
    /**
     * Time in typing units during which pressing the same key again replaces the last letter
     * instead of adding a new one. countdownTyping subtracts 100 per frame, so a delay of 1000
     * gives about ten frames.
     */
    private int keyRepeatDelay;
    /**
     * Name being typed. Its length always equals nameLength because every change goes through
     * setNameText, typeChar or deleteNameChar.
     */
    private StringBuffer nameBuffer;
    private int nameLength;
    private int maxNameLength;
    /**
     * Key code of the previous entry press, compared in typeChar to decide between cycling and
     * appending.
     */
    private int lastKey;
    /**
     * Remaining repeat window for lastKey. While it is positive, the last letter can still be
     * changed by pressing the same key.
     */
    private int keyRepeatTimer;
    /**
     * Position in the current key's letter list, wrapping to 0 past the end.
     */
    private int charIndex;
    /**
     * Equal to nameLength once a letter is committed and one less while the last letter is still
     * cycling. drawNameEntry uses this to place the underline.
     */
    private int cursorPos;
    /**
     * Number keys 2 to 9 used for typing. digitKeyTexts holds the text-table index of each key's
     * letters, in the same order.
     */
    private static final int[] digitKeys;
    private static final int[] digitKeyTexts;
    private static char[][] typingTexts;
    /**
     * Screen size captured in the constructor, used for clipping during name entry; centerX is
     * half the width.
     */
    private static int screenW;
    private static int screenH;
    public static int centerX;
    /**
     * Frames, set to 10 on each entry key press, during which the underline stays under the letter
     * that can still be cycled.
     */
    private int backspaceTimer;
    /**
     * Set when finishLevelSequence has already called advanceLevelProgress, so that updateResults
     * does not advance progress a second time on confirm. It is cleared by updateMissionIntro
     * before the next attempt.
     */
    public static boolean showFailure;
    /**
     * Whether each group's completion text has been shown. After the first time, finishing the
     * group's last level shows the usual saved-percent message instead; the flags are saved with
     * the record.
     */
    public static boolean[] groupEndShown;

    /**
     * GameCanvas.width, height and fps must already be set, because the cursor target, screen size
     * and blinkTime are taken from them here. State 1 makes the first paint run initResources, and
     * Services.game and instance give other classes access to this object.
     */
    public LemmingsGame() {
        this.groupLocked = 1;
        this.currentGroup = 0;
        this.unlockedLevels = new int[] { 1, 1, 1 };
        this.groupSizes = new int[] { 10, 10, 8 };
        this.groupStarts = new int[] { 1, 11, 21 };
        this.blockRectCount = 0;
        this.frameCounter = 0;
        this.spawnTimer = 0;
        this.flagOffset = 0;
        this.screenState = 0;
        this.menuCursor = 0;
        this.menuItemLimit = 4;
        this.levelSlot = 0;
        this.finalScore = 0;
        this.introPhase = 0;
        this.blinkTime = GameCanvas.fps * 3;
        this.initialSkillCounts = new int[8];
        this.secretCount = 0;
        this.refreshText = true;
        this.menuLines = new String[0];
        this.skillFlashTimer = 0;
        this.pad = 2;
        this.margin = 4;
        this.gap = 2;
        this.cursorX = 0;
        this.cursorY = 0;
        this.targetCursorX = GameCanvas.width >> 1;
        this.targetCursorY = GameCanvas.height >> 1;
        this.currentNames = new String[10];
        Services.game = this;
        LemmingsGame.screenW = GameCanvas.width;
        LemmingsGame.screenH = GameCanvas.height;
        LemmingsGame.centerX = LemmingsGame.screenW >> 1;
        this.specialX = new int[8];
        this.specialY = new int[8];
        this.specialFlag = new int[8];
        this.specialType = new int[8];
        this.specialTimer = new int[8];
        this.trapX = new int[32];
        this.trapY = new int[32];
        this.specialImages = new Sprite[5];
        this.camImages = new Sprite[8];
        this.skillCounts = new int[8];
        LemmingsGame.state = 1;
        LemmingsGame.instance = this;
    }

    /**
     * Clearing GameCanvas.interrupted here means an interruption that arrived before the switch is
     * not acted on by updateInGame in the new state.
     */
    public static void setState(final int n) {
        GameCanvas.interrupted = false;
        LemmingsGame.state = n;
    }

    /**
     * Shows the main menu as a plain menu screen (screenState 0) of state 3.
     */
    public final void startGame() {
        this.openMenu(this.mainMenu);
        this.screenState = 0;
        LemmingsGame.state = 3;
    }

    /**
     * update handles the per-frame screens: title, menus, the playing view, the flag picker and
     * Services screens. paint handles one-time set-up, level start and the simulation step, so in
     * state 5 drawing happens here and simulation in paint.
     */
    public final void update() {
        // Delayed music start: while the title or a level is showing and music is pending,
        // musicDelay counts down once per update. At zero, the title queues track 0 once, while a
        // level queues its own track (levelSlot - 1, because loadLevel has already advanced
        // levelSlot) to loop.
        if ((LemmingsGame.state == 0 || LemmingsGame.state == 5) && !this.exitRequested && GameCanvas.musicPending) {
            --GameCanvas.musicDelay;
            if (GameCanvas.musicDelay <= 0) {
                if (LemmingsGame.state == 0) {
                    System.out.println(new StringBuffer().append("play ").append(this.levelSlot - 1).append(" later2").toString());
                    LemmingsGame.pendingTrack = 0;
                    LemmingsGame.pendingLoops = 1;
                }
                else {
                    LemmingsGame.pendingTrack = this.levelSlot - 1;
                    LemmingsGame.pendingLoops = -1;
                }
                GameCanvas.musicPending = false;
            }
        }
        switch (LemmingsGame.state) {
            case 0:
            case 11: {
                this.updateTitle();
                break;
            }
            case 3: {
                this.updateLevelSelect();
                ++this.frameCounter;
                break;
            }
            case 5: {
                this.drawGame();
                break;
            }
            case 6: {
                this.updateFlagScreen();
                break;
            }
            case 7:
            case 8: {
                if (GameCanvas.servicesEnabled && Services.isActive()) {
                    Services.paint(GameCanvas.graphics);
                    Services.update();
                    break;
                }
                break;
            }
        }
    }

    /**
     * State 1 runs the one-time initResources, state 4 builds and starts the chosen level, state 5
     * advances the simulation, and state 9 shows a waiting message until play may continue.
     */
    public final void paint() {
        switch (LemmingsGame.state) {
            case 1: {
                this.initResources();
                break;
            }
            case 4: {
                this.startLevel();
                break;
            }
            case 5: {
                this.updateInGame();
                break;
            }
            // The waiting text is centred vertically. It falls back to "..." when no language
            // table is loaded yet, which can happen if the interruption arrives during start-up.
            case 9: {
                GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height, 0);
                if (GameCanvas.texts != null) {
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString(GameCanvas.texts[148], GameCanvas.width >> 1, GameCanvas.height - LemmingsGame.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    GameCanvas.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString("...", GameCanvas.width >> 1, GameCanvas.height - LemmingsGame.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                // Keys are cleared on return so that the press which ended the wait is not read by
                // the restored screen.
                if (GameCanvas.resumeReady) {
                    LemmingsGame.state = LemmingsGame.previousState;
                    GameCanvas.clearKeys();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Language picker: draws five flag cells from the flag sheet, each flagWidth wide at positions
     * set up by initLanguage, moves the hand toward the focused flag's bottom-right corner, and on
     * confirm loads the chosen language and continues to the start menu.
     */
    private void updateFlagScreen() {
        if (this.flagImage == null) {
            this.flagImage = GameCanvas.loadImage("/flag");
        }
        this.drawBackground();
        // The two comparisons below together snap flagOffset to -30 * focusIndex, for example -60
        // when the third flag is focused.
        final int n = -(LemmingsGame.focusIndex * 30);
        if (this.flagOffset < n) {
            this.flagOffset = n;
        }
        if (this.flagOffset > n) {
            this.flagOffset = n;
        }
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawRegion(this.flagImage, LevelData.flagX[i], LevelData.flagY[i], LevelData.flagWidth, LevelData.flagHeight, i * LevelData.flagWidth, 0, 0);
            GameCanvas.drawRect(LevelData.flagX[i], LevelData.flagY[i], LevelData.flagWidth, LevelData.flagHeight, 16776960);
            GameCanvas.drawRect(LevelData.flagX[i] - 1, LevelData.flagY[i] - 1, LevelData.flagWidth + 2, LevelData.flagHeight + 2, 102671);
            if (i == LemmingsGame.focusIndex) {
                this.targetCursorX = LevelData.flagX[i] + LevelData.flagWidth;
                this.targetCursorY = LevelData.flagY[i] + LevelData.flagHeight;
            }
        }
        // Easing by half the gap, with integer shifts: from 0 toward 100 the hand goes 50, 75, 87,
        // 93, 96, 98, 99, and stops at 99 because (100 - 99) >> 1 is 0.
        this.cursorX += this.targetCursorX - this.cursorX >> 1;
        this.cursorY += this.targetCursorY - this.cursorY >> 1;
        GameCanvas.drawRegion(this.handImage, this.cursorX, this.cursorY, this.handImage.width, this.handImage.height, 0, 0, 0);
        // Keys 19 and 21 step to the previous flag and 20 and 22 to the next, wrapping between 0
        // and 4.
        if (GameCanvas.keysPressed[19] != 0 || GameCanvas.keysPressed[21] != 0) {
            --LemmingsGame.focusIndex;
            if (LemmingsGame.focusIndex < 0) {
                LemmingsGame.focusIndex = 4;
            }
        }
        if (GameCanvas.keysPressed[20] != 0 || GameCanvas.keysPressed[22] != 0) {
            ++LemmingsGame.focusIndex;
            if (LemmingsGame.focusIndex > 4) {
                LemmingsGame.focusIndex = 0;
            }
        }
        // The language file must load before loadImages, because loadImages builds every menu from
        // GameCanvas.texts. initHighScores also needs the new texts for unnamedPrefix.
        if (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0) {
            ++this.flagPressCount;
            this.frameCounter = 0;
            GameCanvas.freeImage(this.flagImage);
            this.flagImage = null;
            GameCanvas.loadLanguage(new StringBuffer().append("/").append(Languages.files[LemmingsGame.focusIndex]).toString());
            setState(3);
            this.loadImages();
            this.screenState = 3;
            this.openMenu(this.startMenu);
            this.initHighScores();
        }
        this.drawMenuTabs(2);
    }

    /**
     * Start-up work run once from paint in state 1. It allocates the score rows, reads the saved
     * record early so focusIndex and unlocked levels are known, creates the terrain, loads the
     * first art, and hands over to initLanguage, which chooses the next state.
     */
    private void initResources() {
        GameCanvas.initialize();
        for (int i = 0; i < 3; ++i) {
            LemmingsGame.highScores[i] = new int[10];
            LemmingsGame.highScoreNames[i] = new String[10];
            this.currentNames[i] = "";
        }
        // initHighScores later refills defaults and reads the record again, so the scores loaded
        // here are only kept because that second read restores them.
        this.loadRecords();
        // Offer the last unlocked level of group 0 first; this matches its level number because
        // group 0 starts at level 1.
        this.levelIndex = this.unlockedLevels[0];
        this.terrain = new Terrain();
        final String appProperty;
        if ((appProperty = GameCanvas.midlet.getAppProperty("ms-skPos")) != null) {
            LemmingsGame.leftHanded = appProperty.trim().equals("1");
        }
        if (this.tipsImage == null) {
            this.tipsImage = GameCanvas.loadImage("/tips");
        }
        if (this.handImage == null) {
            this.handImage = GameCanvas.loadImage("/hand");
        }
        if (this.tileImage == null) {
            this.tileImage = GameCanvas.loadImage("/tile");
        }
        this.initLanguage();
    }

    /**
     * Chooses a language source from the ms-multiLang app property. "1" opens the flag picker
     * (state 6), another non-empty value names the language file to load, and a missing or empty
     * value loads /lang.dat. The non-picker paths go straight to the start menu.
     */
    private void initLanguage() {
        final String multiLang;
        if ((multiLang = getAppProperty("ms-multiLang")) != null && !multiLang.equals("")) {
            if (multiLang.equals("1")) {
                // Flag layout on a grid of screen quarters and fifths. For a 176x208 screen the
                // quarter is 44 and the fifth is 41, so flag 0 sits at x 73 and, after the 15 px
                // shift below, y 56; the other four fall around it.
                final int screenWidth = GameCanvas.width;
                final int screenHeight = GameCanvas.height;
                final int n = screenWidth / 4;
                final int n2 = screenHeight / 5;
                LevelData.flagWidth = 31;
                LevelData.flagHeight = 20;
                LevelData.flagX[0] = n * 2 - 15;
                LevelData.flagY[0] = n2 * 1;
                LevelData.flagX[1] = n * 3 - 15;
                LevelData.flagY[1] = n2 * 2 - 10;
                LevelData.flagX[2] = n * 3 - 31;
                LevelData.flagY[2] = n2 * 3 - 20;
                LevelData.flagX[3] = n * 1;
                LevelData.flagY[3] = n2 * 3 - 20;
                LevelData.flagX[4] = n * 1 - 15;
                LevelData.flagY[4] = n2 * 2 - 10;
                for (int i = 0; i < 5; ++i) {
                    LevelData.flagX[i] += 0;
                    LevelData.flagY[i] += 15;
                }
                setState(6);
                return;
            }
            LemmingsGame.focusIndex = 0;
            GameCanvas.loadLanguage(new StringBuffer().append("/").append(multiLang).toString());
            this.loadImages();
            setState(3);
        }
        else {
            LemmingsGame.focusIndex = 0;
            GameCanvas.loadLanguage("/lang.dat");
            setState(3);
            this.loadImages();
        }
        this.screenState = 3;
        this.openMenu(this.startMenu);
        this.initHighScores();
    }

    /**
     * Builds the menus, which needs the language texts, and loads the art shared by menus and the
     * HUD. Most images are only loaded when null; the banner and fonts are reloaded on every call.
     */
    private void loadImages() {
        this.loadMenus();
        if (this.tileImage == null) {
            this.tileImage = GameCanvas.loadImage("/tile");
        }
        this.bannerImage = GameCanvas.loadImage("/banner");
        if (this.bannerSmallImage == null) {
            this.bannerSmallImage = GameCanvas.loadImage("/banner_small");
        }
        LemmingsGame.fontImage = GameCanvas.loadImage("/font");
        LemmingsGame.fontImage2 = GameCanvas.loadImage("/font2");
        this.cornersImage = GameCanvas.loadImage("/corners");
        this.grassTileImage = GameCanvas.loadImage("/grasstile");
        if (this.pointerLockImage == null) {
            this.pointerLockImage = GameCanvas.loadImage("/pointer_lock");
        }
        for (int i = 0; i < 8; ++i) {
            if (this.camImages[i] == null) {
                this.camImages[i] = GameCanvas.loadImage(new StringBuffer().append("/cam").append(i + 1).toString());
            }
        }
    }

    /**
     * The frame table is read only together with the sheet, so it is refreshed whenever the sheet
     * was freed.
     */
    private void loadAllLemmings() {
        if (this.allLemmingsImage == null) {
            this.allLemmingsImage = GameCanvas.loadImage("/all_lemmings");
            this.allLemmingsData = new short[816];
            GameCanvas.loadShorts("/all_lemmings.dat", this.allLemmingsData);
        }
    }

    /**
     * Only the sheet is freed; allLemmingsData stays allocated until loadAllLemmings replaces it.
     */
    private void unloadAllLemmings() {
        GameCanvas.freeImage(this.allLemmingsImage);
        this.allLemmingsImage = null;
    }

    /**
     * Releases level art and empties the lemming pool before buildLevel. After this call the pool
     * holds nulls until loadLevel refills it, so no simulation or drawing may run in between.
     */
    private void freeLevelSprites() {
        this.unloadAllLemmings();
        for (int i = 0; i < 20; ++i) {
            this.lemmings[i] = null;
        }
        GameCanvas.freeImage(this.hudImage);
        this.hudImage = null;
        for (int i = 0; i < 8; ++i) {
            GameCanvas.freeImage(this.camImages[i]);
            this.camImages[i] = null;
        }
        GameCanvas.freeImage(this.cursorsImage);
        this.cursorsImage = null;
        GameCanvas.freeImage(this.numbersImage);
        this.numbersImage = null;
        GameCanvas.freeImage(this.numbersWhiteImage);
        this.numbersWhiteImage = null;
        GameCanvas.freeImage(this.boomShapeImage);
        this.boomShapeImage = null;
        GameCanvas.freeImage(this.clockImage);
        this.clockImage = null;
        GameCanvas.freeImage(this.inImage);
        this.inImage = null;
        GameCanvas.freeImage(this.outImage);
        this.outImage = null;
        GameCanvas.freeImage(this.exitImage);
        this.exitImage = null;
        GameCanvas.freeImage(this.trapImage);
        this.trapImage = null;
        for (int i = 0; i < 5; ++i) {
            GameCanvas.freeImage(this.specialImages[i]);
            this.specialImages[i] = null;
        }
        System.gc();
    }

    /**
     * Second half of starting a level, after buildLevel has read the coordinates and levelNumber
     * it uses here. It starts the music, sizes the HUD, loads the HUD and level sprites, anchors
     * trapdoor and exit, and fills the lemming pool at the trapdoor.
     */
    private void loadLevel() {
        this.loadAllLemmings();
        // Wrap the music slot before the last entry of Sound.tracks, so levels cycle through the
        // earlier tracks and never pick the last one here.
        if (this.levelSlot == Sound.tracks.length - 1) {
            this.levelSlot = 0;
        }
        Sound.stop();
        Sound.play(this.levelSlot);
        ++this.levelSlot;
        if (this.hudImage == null) {
            this.hudImage = GameCanvas.loadImage("/hud");
        }
        // The HUD area is as tall as the tallest of the HUD image and the skill pictures, so the
        // corner picture never overlaps the level.
        int b = this.hudImage.height;
        for (int i = 0; i < 8; ++i) {
            if (this.camImages[i] == null) {
                this.camImages[i] = GameCanvas.loadImage(new StringBuffer().append("/cam").append(i + 1).toString());
            }
            if (b < this.camImages[i].height) {
                b = this.camImages[i].height;
            }
        }
        this.hudHeight = b;
        this.panelLeft = GameCanvas.width / 2 - this.hudImage.width / 2;
        this.panelTop = GameCanvas.height - b;
        this.skillCellW = this.hudImage.width / 6;
        this.skillCellH = this.hudImage.height / 2;
        // The play area needs 160 rows above the panel. For example, a 176 px screen with a 40 px
        // HUD has panelTop 136, so maxScrollY is 24; a 208 px screen gives -8, clamped to 0.
        this.maxScrollY = -(this.panelTop - 160);
        if (this.maxScrollY < 0) {
            this.maxScrollY = 0;
        }
        else {
            this.panelScroll = 0;
        }
        // The world is the 528x160 level plus room for the HUD below it.
        GameCanvas.setWorldBounds(0, 0, 528, 160 + b);
        if (this.cursorsImage == null) {
            this.cursorsImage = GameCanvas.loadImage("/cursors");
        }
        if (this.numbersImage == null) {
            this.numbersImage = GameCanvas.loadImage("/numbers");
        }
        if (this.numbersWhiteImage == null) {
            this.numbersWhiteImage = GameCanvas.loadImage("/numberswhite");
        }
        if (this.boomShapeImage == null) {
            this.boomShapeImage = GameCanvas.loadImage("/boom_shape");
        }
        if (this.trapdoorImage == null) {
            this.trapdoorImage = GameCanvas.loadImage("/trapdoor");
        }
        if (this.clockImage == null) {
            this.clockImage = GameCanvas.loadImage("/clock");
        }
        if (this.inImage == null) {
            this.inImage = GameCanvas.loadImage("/in");
        }
        if (this.outImage == null) {
            this.outImage = GameCanvas.loadImage("/out");
        }
        // Converts from the file's top-left corner to the top-centre of one of the ten stacked
        // frames. This runs once per buildLevel because it adds to the current values.
        this.trapdoorX += this.trapdoorImage.width >> 1;
        this.trapdoorY += this.trapdoorImage.height / 10;
        this.spawnedCount = 0;
        // Each lemming's id equals its slot, which building code relies on when it calls
        // turnAtBlocker(lemming.id). All start inactive at the trapdoor point until spawning
        // activates them.
        for (int i = 0; i < 20; ++i) {
            this.lemmings[i] = new Lemming(this.spawnedCount++, this.trapdoorX, this.trapdoorY);
        }
        this.spawnedCount = 0;
        this.exitImage = GameCanvas.loadImage(new StringBuffer().append("/exit_").append(this.levelNumber).toString());
        // Exit anchor moves to the bottom-centre of its sprite, the point that walking lemmings
        // are tested against.
        this.exitX += this.exitImage.width >> 1;
        this.exitY += this.exitImage.height;
        // One trap sheet per tileset, named after id 64, is shared by every trap piece of the
        // level.
        this.trapImage = GameCanvas.loadImage(new StringBuffer().append("/L").append(this.levelNumber).append("_").append(64).toString());
        for (int i = 0; i < 5; ++i) {
            if (this.specialImages[i] == null) {
                this.specialImages[i] = GameCanvas.loadImage(new StringBuffer().append("/").append(LevelData.trapNames[i]).toString());
            }
        }
        this.scrollMode = 0;
    }

    /**
     * Intro sequence. The logo shows while introPhase is 0 and for the single frame of phase 1,
     * then the title art shows with its music. Each phase lasts blinkTime + 1 frames, and phase 3,
     * or a confirm key once the title is up, frees both images and opens the main menu.
     */
    private void updateTitle() {
        if (this.introPhase <= 1) {
            if (this.gluImage == null) {
                this.gluImage = GameCanvas.loadImage("/glu");
            }
            GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height, 0);
            GameCanvas.blitImage(this.gluImage, GameCanvas.width - this.gluImage.width >> 1, GameCanvas.height - this.gluImage.height >> 1);
        }
        if (this.introPhase == 1) {
            ++this.introPhase;
        }
        if (this.introPhase > 1) {
            if (this.bigTitleImage == null) {
                this.bigTitleImage = GameCanvas.loadImage("/bigtitle");
                // Queued only when the title art is first loaded, so the title track starts once
                // even though this branch runs every frame.
                LemmingsGame.pendingTrack = 0;
                LemmingsGame.pendingLoops = 1;
            }
            GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height, 0);
            GameCanvas.blitImage(this.bigTitleImage, GameCanvas.width - this.bigTitleImage.width >> 1, 0);
            if (GameCanvas.servicesEnabled && Services.isActive()) {
                drawText(GameCanvas.texts[160], 1, GameCanvas.height - 18, true, 1);
            }
        }
        if (this.introPhase > 2) {
            GameCanvas.freeImage(this.gluImage);
            this.gluImage = null;
            GameCanvas.freeImage(this.bigTitleImage);
            this.bigTitleImage = null;
            setState(3);
            this.openMenu(this.mainMenu);
        }
        if (this.frameCounter > this.blinkTime) {
            this.frameCounter = 0;
            ++this.introPhase;
        }
        ++this.frameCounter;
        if (this.introPhase > 1) {
            this.drawMenuTabs(8);
        }
        if ((GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0) && this.introPhase > 1) {
            GameCanvas.freeImage(this.gluImage);
            this.gluImage = null;
            GameCanvas.freeImage(this.bigTitleImage);
            this.bigTitleImage = null;
            setState(3);
            this.openMenu(this.mainMenu);
        }
    }

    /**
     * Sheet named "/L<tileset>_all", from which buildLevel copies brush rectangles.
     */
    private static Sprite loadLevelBackground(final int n) {
        return GameCanvas.loadImage(new StringBuffer().append("/L").append(n).append("_all").toString());
    }

    /**
     * The level file is named after the plain level code, for example "/7".
     */
    private static byte[] loadLevelBytes(final int n) {
        return GameCanvas.loadBytes(new StringBuffer().append("/").append(n).toString());
    }

    // Level files store little-endian shorts
    private static short swapBytes(final short n) {
        // Example: readShort returns 0x1002 for the bytes 0x10 0x02, and the swap gives 0x0210,
        // which is 528. The result is a short, so values above 0x7FFF come back negative.
        return (short)(((n & 0xFF) << 8) + ((n & 0xFF00) >> 8));
    }

    // Reads only the required-saved value of a level
    public final void readRequiredPercent(final int n) {
        // Layout: piece count byte, tileset byte, six bytes per piece, then ten bytes (four
        // coordinate shorts and two rate bytes), then the required value. If reading fails,
        // levelRequiredPercent keeps its previous value.
        final byte[] bytes = loadLevelBytes(n);
        try {
            // Reading from the byte array means a truncated file throws inside the try and is
            // ignored.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            final int n3 = 0xFF & dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.skipBytes(n3 * 6);
            dataInputStream.skipBytes(10);
            this.levelRequiredPercent = (0xFF & dataInputStream.readByte());
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * First half of starting a level. It clears the level image, reads the level file, draws and
     * stamps each brush piece into the image and Terrain, and sorts traps, hazards and
     * indestructible rectangles into their arrays. It also sets trapdoor, exit, release rate,
     * lemming count, required percent and skill charges. A read error stops parsing, and the
     * fields read so far are kept.
     */
    private void buildLevel() {
        this.freeLevelSprites();
        int n = 0;
        final int[] array = new int[128];
        final int[] array2 = new int[128];
        final int[] array3 = new int[128];
        final int[] array4 = new int[128];
        this.trapCount = 0;
        this.specialCount = 0;
        this.blockRectCount = 0;
        final byte[] bytes = loadLevelBytes(this.levelCode);
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            n = (0xFF & dataInputStream.readByte());
            if (this.levelImage == null) {
                // The 528x160 level image and the 64x64 black tile are created once and reused for
                // every level.
                this.levelImage = GameCanvas.createImage(528, 160);
            }
            if (this.brushTile == null) {
                this.brushTile = GameCanvas.createImage(64, 64);
                GameCanvas.fillImage(this.brushTile, 0, 0, 64, 64, 0);
            }
            // Wipes the previous level by tiling the black 64x64 tile: columns at x 0..512 and
            // rows at y 0, 64, 128 cover the whole 528x160 image, with the overhang clipped.
            for (int i = 0; i < 528; i += 64) {
                for (int j = 0; j < 160; j += 64) {
                    GameCanvas.copyRegion(this.brushTile, this.levelImage, 0, 0, 64, 64, i, j, 0);
                }
            }
            this.levelNumber = (dataInputStream.readByte() & 0xFF);
            // Terrain must be reset for the new image and tileset before any Terrain.stamp below.
            Terrain.init(this.levelImage, this.levelNumber);
            this.tilesetImage = loadLevelBackground(this.levelNumber);
            // Each piece is an id byte, little-endian x and y, and a flag byte. The flag is passed
            // through as the draw transform of its brush.
            for (int k = 0; k < n; ++k) {
                array4[k] = (dataInputStream.readByte() & 0xFF);
                array[k] = swapBytes(dataInputStream.readShort());
                array2[k] = swapBytes(dataInputStream.readShort());
                array3[k] = (dataInputStream.readByte() & 0xFF);
            }
            // Unlike piece coordinates, these four shorts are read big-endian, without swapBytes.
            // The camera starts centred on the trapdoor.
            this.trapdoorX = dataInputStream.readShort();
            this.scrollX = this.trapdoorX;
            this.scrollY = 0;
            this.trapdoorY = dataInputStream.readShort();
            this.exitX = dataInputStream.readShort();
            this.exitY = dataInputStream.readShort();
            this.initialReleaseRate = (0xFF & dataInputStream.readByte());
            this.releaseRate = this.initialReleaseRate;
            this.releaseRateTarget = this.initialReleaseRate;
            this.lemmingCount = (0xFF & dataInputStream.readByte());
            // The pool holds 20 lemmings, so larger counts in the file are cut to 20.
            if (this.lemmingCount > 20) {
                this.lemmingCount = 20;
            }
            this.maxLemmings = this.lemmingCount;
            this.levelRequiredPercent = (0xFF & dataInputStream.readByte());
            for (int l = 0; l < 8; ++l) {
                this.initialSkillCounts[l] = (0xFF & dataInputStream.readByte());
                this.skillCounts[l] = this.initialSkillCounts[l];
            }
            dataInputStream.close();
            this.spawnedCount = 0;
        }
        catch (Exception ex) {}
        if (this.brushExistsData == null) {
            this.brushExistsData = GameCanvas.loadBytes("/brushexists.dat");
        }
        if (this.brushOffsets == null) {
            this.brushOffsets = new short[1440];
            GameCanvas.loadShorts("/brushoffsets.dat", this.brushOffsets);
        }
        this.blockRects = new int[128][4];
        for (int m = 0; m < n; ++m) {
            if (array4[m] == 64) {
                if (this.trapCount < 32) {
                    this.trapX[this.trapCount] = array[m];
                    this.trapY[this.trapCount++] = array2[m];
                }
            }
            else if (array4[m] > 64) {
                if (this.specialCount < 8) {
                    this.specialX[this.specialCount] = array[m];
                    this.specialY[this.specialCount] = array2[m];
                    this.specialFlag[this.specialCount] = array3[m];
                    this.specialType[this.specialCount] = array4[m] - 65;
                    this.specialTimer[this.specialCount] = 0;
                    // Type 4 hazards start hidden at timer -1; the other types start idle at 0.
                    if (this.specialType[this.specialCount] == 4) {
                        this.specialTimer[this.specialCount] = -1;
                    }
                    ++this.specialCount;
                }
            }
            else {
                // A brush id listed in blockerDefs for this tileset also adds an indestructible
                // rectangle, which isDestructible checks.
                for (int n2 = 0; n2 < 9; ++n2) {
                    if (LevelData.blockerDefs[n2][0] == this.levelNumber && LevelData.blockerDefs[n2][1] == array4[m]) {
                        this.blockRects[this.blockRectCount][0] = array[m];
                        this.blockRects[this.blockRectCount][1] = array2[m];
                        this.blockRects[this.blockRectCount][2] = LevelData.blockerDefs[n2][2];
                        this.blockRects[this.blockRectCount][3] = LevelData.blockerDefs[n2][3];
                        ++this.blockRectCount;
                    }
                }
                if (array4[m] != -1) {
                    // Find the brush of this piece; the list of a tileset ends with -1
                    for (int n3 = 0; n3 < 99; ++n3) {
                        // Example: for tileset 2, entry 3, the id is at brushExistsData[48 + 3]
                        // and its shorts start at 288 + 18 = 306. When the id is found, the brush
                        // is drawn and stamped, and control falls through to n3 = 99, which ends
                        // the search. Reaching the -1 terminator also ends it.
                        if (this.brushExistsData[(this.levelNumber - 1) * 48 + n3] == array4[m]) {
                            final int n4 = (this.levelNumber - 1) * 48 * 6 + n3 * 6;
                            // The same rectangle and flag go both to the visible image and to
                            // Terrain, so what is drawn and what is solid match.
                            GameCanvas.copyRegion(this.tilesetImage, this.levelImage, this.brushOffsets[n4 + 0], this.brushOffsets[n4 + 1], this.brushOffsets[n4 + 2], this.brushOffsets[n4 + 3], array[m], array2[m], array3[m]);
                            Terrain.stamp(this.brushOffsets[n4 + 0], this.brushOffsets[n4 + 1], this.brushOffsets[n4 + 2], this.brushOffsets[n4 + 3], array[m], array2[m], array3[m]);
                        }
                        else if (this.brushExistsData[(this.levelNumber - 1) * 48 + n3] != -1) {
                            continue;
                        }
                        n3 = 99;
                    }
                }
            }
        }
        // The tileset sheet is only needed for stamping, so it and Terrain's source are dropped
        // once all pieces are placed.
        GameCanvas.freeImage(this.tilesetImage);
        this.tilesetImage = null;
        Terrain.source = null;
        GameCanvas.setCamera(this.scrollX, this.scrollY);
    }

    /**
     * Runs from paint in state 4. The order matters: reset clears the per-attempt fields, build
     * reads the level, and load relies on the coordinates build produced. Switching to state 5
     * then hands the level to the play loop.
     */
    private void startLevel() {
        this.resetLevelState();
        this.buildLevel();
        this.loadLevel();
        LemmingsGame.levelStarted = false;
        setState(5);
        Sound.resume(-1);
        System.gc();
    }

    /**
     * Resets everything that changes during an attempt, so a retry starts clean. The camera set
     * here uses the trapdoor of the previous build, and buildLevel sets it again from the new
     * file.
     */
    private void resetLevelState() {
        this.scrollX = this.trapdoorX;
        this.scrollY = 0;
        GameCanvas.setCamera(this.scrollX, this.scrollY);
        this.nukeState = 0;
        this.nukeTimer = 0;
        this.lemmings = new Lemming[20];
        this.spawnedCount = 0;
        for (int i = 0; i < 8; ++i) {
            this.skillCounts[i] = this.initialSkillCounts[i];
        }
        this.trapdoorFrame = 0;
        this.frameCounter = 0;
        this.spawnTimer = 0;
        this.endPhase = 0;
        this.releaseRate = this.initialReleaseRate;
        this.releaseRateTarget = this.initialReleaseRate;
        this.viewX = GameCanvas.width >> 1;
        this.viewY = GameCanvas.height >> 1;
        this.lemmingsOut = 0;
        this.savedPercent = 0;
        this.savedLemmings = 0;
        this.maxLemmings = this.lemmingCount;
        // Time limit in frames: fps * 301 - 1 is shown first as 5:00, because integer division
        // gives 300 seconds. Levels 1 to 9 get 3:00, levels 18 and up get 8:00, and an active demo
        // gets 1:00.
        this.timeLeft = GameCanvas.fps * 301 - 1;
        this.skillFlashTimer = GameCanvas.fps * 4 - 1;
        if (this.levelIndex < 10) {
            this.timeLeft = GameCanvas.fps * 181 - 1;
        }
        if (this.levelIndex > 17) {
            this.timeLeft = GameCanvas.fps * 481 - 1;
        }
        if (GameCanvas.servicesEnabled && Services.isActive() && Services.isDemo()) {
            this.timeLeft = GameCanvas.fps * 61 - 1;
        }
        this.timeUp = 0;
        this.selectedLemming = 0;
        this.paused = false;
        this.exitRequested = false;
        GameCanvas.clearKeys();
    }

    /**
     * Fills the screen with the tile sprite, in rows and columns starting at 0, until both screen
     * edges are covered.
     */
    private void drawBackground() {
        if (this.tileImage == null) {
            GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height, 0);
            return;
        }
        for (int i = 0; i < GameCanvas.height; i += this.tileImage.height) {
            for (int j = 0; j < GameCanvas.width; j += this.tileImage.width) {
                GameCanvas.drawImage(this.tileImage, j, i);
            }
        }
    }

    /**
     * Menu-state dispatcher. levelCode and requiredPercent are refreshed from levelIndex every
     * frame before the subscreen runs, so the subscreens always see the current level.
     */
    private void updateLevelSelect() {
        this.levelCode = LevelData.levelCodes[this.levelIndex];
        this.requiredPercent = this.levelRequiredPercent;
        switch (this.screenState) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11: {
                this.handleMenuInput();
                this.paintMenu(GameCanvas.graphics);
                break;
            }
            case 1: {
                this.drawBackground();
                this.updateLevelSummary();
                break;
            }
            case 2: {
                this.drawBackground();
                this.updateResults();
                break;
            }
            case 7: {
                this.drawBackground();
                this.updateMissionIntro();
                break;
            }
            case 8: {
                this.drawBackground();
                this.updateMissionBriefing();
                break;
            }
            case 12: {
                this.paintMenu(GameCanvas.graphics);
                break;
            }
            // Name entry page: heading, score and editable name are stacked, each one line height
            // plus 4 px below the previous. countdownTyping(100) runs down the letter-cycling
            // window, and handleNameInput checks for confirm and delete.
            case 13: {
                this.paintMenu(GameCanvas.graphics);
                final int n = this.menuTop + 4;
                drawText(GameCanvas.texts[133], 1, n, true, 1);
                final int n2 = n + ((LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + 4);
                drawText(new StringBuffer().append("").append(this.finalScore).toString(), 1, n2, true, 1);
                this.drawNameEntry(GameCanvas.graphics, LemmingsGame.smallFont, n2 + ((LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + 4));
                this.countdownTyping(100);
                this.handleNameInput();
                GameCanvas.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                break;
            }
        }
        // Shared cursor handling for the summary, results and intro screens: keys 19 and 20 move
        // menuCursor, which is then clamped to [0, menuItemLimit - 1].
        switch (this.screenState) {
            case 1:
            case 2:
            case 7:
            case 8: {
                if (GameCanvas.keysPressed[19] != 0) {
                    --this.menuCursor;
                }
                if (GameCanvas.keysPressed[20] != 0) {
                    ++this.menuCursor;
                }
                if (this.menuCursor < 0) {
                    this.menuCursor = 0;
                }
                if (this.menuCursor == this.menuItemLimit) {
                    this.menuCursor = this.menuItemLimit - 1;
                }
                break;
            }
        }
    }

    /**
     * Level picker within currentGroup. It shows the range of unlocked levels, the selected
     * level's name lines and number, and arrows when a lower or higher unlocked level exists. Keys
     * 21 and 22 change the level, confirm goes to the summary, and key 17 returns to the group
     * menu.
     */
    private void updateMissionBriefing() {
        this.menuItemLimit = 2;
        if (this.levelIndex < this.groupStarts[this.currentGroup]) {
            this.levelIndex = this.groupStarts[this.currentGroup];
        }
        this.levelCode = LevelData.levelCodes[this.levelIndex];
        // Heading such as "11-14" for group 1 with 4 unlocked levels: the group start to start +
        // unlocked - 1.
        drawText(new StringBuffer().append("").append(this.groupStarts[this.currentGroup]).append("-").append(this.unlockedLevels[this.currentGroup] + this.groupStarts[this.currentGroup] - 1).append(" ").append(GameCanvas.texts[75]).toString(), 2, (GameCanvas.height >> 1) - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 3, true, 1);
        // Each level code owns two consecutive text entries starting at index 4, so code 3 uses
        // texts[8] and texts[9]. An empty second entry means a one-line name.
        final String string = GameCanvas.texts[4 + (this.levelCode * 2 - 2)];
        final String string2 = GameCanvas.texts[4 + (this.levelCode * 2 - 2) + 1];
        GameCanvas.fillRect(0, (GameCanvas.height >> 1) - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 0 - 0, GameCanvas.width, (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + 2, -16777216);
        if (string2.length() != 0) {
            GameCanvas.fillRect(0, (GameCanvas.height >> 1) - 16 + 16 - 0, GameCanvas.width, 18, -16777216);
        }
        drawText(string, 2, (GameCanvas.height >> 1) - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 0 + 1, true, 0);
        drawText(string2, 2, (GameCanvas.height >> 1) - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 1 + 1, true, 0);
        final String string3;
        drawText(string3 = new StringBuffer().append(GameCanvas.texts[3]).append(this.levelIndex).toString(), 2, (GameCanvas.height >> 1) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 2, true, 0);
        if (GameCanvas.keysPressed[17] != 0) {
            this.menuCursor = 0;
            LemmingsGame.state = 3;
            this.screenState = 9;
            this.openMenu(this.levelSelectMenu);
        }
        if (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0) {
            this.screenState = 1;
            // The summary screen shows the required percent, which is read here from the file
            // without building the level.
            this.readRequiredPercent(LevelData.levelCodes[this.levelIndex]);
            this.menuCursor = 0;
        }
        if (GameCanvas.keysPressed[21] != 0) {
            --this.levelIndex;
        }
        if (GameCanvas.keysPressed[22] != 0) {
            ++this.levelIndex;
        }
        // Clamp after the key handling so the level stays within the unlocked range of this group;
        // for example, group 1 with 4 unlocked allows 11..14.
        if (this.levelIndex < this.groupStarts[this.currentGroup]) {
            this.levelIndex = this.groupStarts[this.currentGroup];
        }
        if (this.levelIndex > this.unlockedLevels[this.currentGroup] + this.groupStarts[this.currentGroup] - 1) {
            this.levelIndex = this.unlockedLevels[this.currentGroup] + this.groupStarts[this.currentGroup] - 1;
        }
        if (this.levelIndex != this.groupStarts[this.currentGroup]) {
            GameCanvas.drawRegion(LemmingsGame.fontImage2, 4, (GameCanvas.height >> 1) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 2, 16, 14, 0, 42, 0);
        }
        if (this.levelIndex != this.unlockedLevels[this.currentGroup] + this.groupStarts[this.currentGroup] - 1) {
            GameCanvas.drawRegion(LemmingsGame.fontImage2, GameCanvas.width - 4 - 16, (GameCanvas.height >> 1) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 2, 16, 14, 16, 42, 0);
        }
        this.drawMenuTabs(3);
    }

    /**
     * Shown for a single frame: it draws the banner and two intro lines, marks the level as
     * started, clears keys so no press carries into play, and sets state 4 so the next paint runs
     * startLevel.
     */
    private void updateMissionIntro() {
        GameCanvas.clearKeys();
        LemmingsGame.levelStarted = true;
        LemmingsGame.showFailure = false;
        GameCanvas.drawImage(this.bannerImage, (GameCanvas.width - this.bannerImage.width) / 2, 8);
        drawText(GameCanvas.texts[64], 0, (GameCanvas.height >> 1) + 0, true, 1);
        drawText(GameCanvas.texts[65], 0, (GameCanvas.height >> 1) + 16 + 0, true, 1);
        setState(4);
        this.menuCursor = 0;
    }

    /**
     * Summary before play: level name, then the required-percent text wrapped to the screen width.
     * With cursor 0, confirm starts the level through screen 7; otherwise it returns to the
     * picker. Key 17 goes to the main menu when Services is active and to the picker otherwise.
     */
    private void updateLevelSummary() {
        final String string = GameCanvas.texts[4 + (this.levelCode * 2 - 2)];
        final String string2 = GameCanvas.texts[4 + (this.levelCode * 2 - 2) + 1];
        int n = 1;
        if (string2.length() != 0) {
            n = 2;
        }
        final int lineHeight = LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight;
        GameCanvas.fillRect(0, 14, GameCanvas.width, lineHeight * n + 4, -16777216);
        drawText(string, 2, 16 + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 0, true, 0);
        drawText(string2, 2, 16 + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 1, true, 0);
        final String[] lines = GameCanvas.wrapText(GameCanvas.format(66, new String[] { new StringBuffer().append("").append(this.levelRequiredPercent).toString() }), GameCanvas.width, LemmingsGame.smallFont);
        for (int i = 0; i < lines.length; ++i) {
            drawText(lines[i], 2, 16 * (i + 1) + (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) * 3, true, 1);
        }
        this.menuItemLimit = 2;
        if (this.levelCode != -1 && (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0)) {
            if (this.menuCursor == 0) {
                this.screenState = 7;
            }
            else {
                this.screenState = 8;
            }
            this.refreshText = true;
        }
        if (GameCanvas.keysPressed[17] != 0) {
            if (GameCanvas.servicesEnabled && Services.isActive()) {
                this.openMenu(this.mainMenu);
                this.screenState = 0;
            }
            else {
                this.screenState = 8;
            }
            this.menuCursor = 0;
        }
        this.drawMenuTabs(3);
    }

    /**
     * Outcome screen after a level. If the level passed and it is the group's last level, it shows
     * the group completion text once and then only the saved percentage, and confirm returns to
     * the main menu. Otherwise it shows time-up and outcome lines, and confirm moves to the next
     * level on a pass or replays the same level on a fail.
     */
    private void updateResults() {
        int n2 = 1;
        // The group's last level number is start + size - 1, for example 10 for group 0 and 28 for
        // group 2.
        if (this.savedPercent >= this.requiredPercent && this.levelIndex >= this.groupSizes[this.currentGroup] + this.groupStarts[this.currentGroup] - 1) {
            this.menuItemLimit = 1;
            int n = 0;
            if (!LemmingsGame.groupEndShown[this.currentGroup]) {
                n = 1;
                switch (this.currentGroup) {
                    case 0: {
                        this.menuLines = this.groupTexts0;
                        break;
                    }
                    case 1: {
                        this.menuLines = this.groupTexts1;
                        break;
                    }
                    case 2: {
                        this.menuLines = this.groupTexts2;
                        break;
                    }
                }
                for (int i = 0; i < this.menuLines.length; ++i) {
                    drawText(this.menuLines[i], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
                }
            }
            else {
                if (this.refreshText) {
                    this.menuLines = GameCanvas.wrapText(GameCanvas.format(72, new String[] { new StringBuffer().append("").append(this.savedPercent).toString() }), GameCanvas.width, LemmingsGame.smallFont);
                    this.refreshText = false;
                }
                for (int j = 0; j < this.menuLines.length; ++j) {
                    drawText(this.menuLines[j], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
                }
            }
            if (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0) {
                if (GameCanvas.servicesEnabled && Services.isActive()) {
                    if (GameCanvas.servicesEnabled && Services.isActive()) {
                        Services.trigger(3);
                    }
                    setState(8);
                }
                else {
                    if (n != 0) {
                        LemmingsGame.groupEndShown[this.currentGroup] = true;
                    }
                    this.screenState = 0;
                    this.menuCursor = 0;
                    this.advanceLevelProgress();
                    LemmingsGame.state = 3;
                    this.openMenu(this.mainMenu);
                }
            }
            this.drawMenuTabs(2);
            return;
        }
        // Each time-up line advances the row counter twice, so these lines are double spaced.
        if (this.timeUp != 0) {
            this.menuLines = this.timeUpTexts;
            for (int k = 0; k < this.menuLines.length; ++k) {
                drawText(this.menuLines[k], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
                ++n2;
            }
        }
        this.menuItemLimit = 2;
        if (GameCanvas.servicesEnabled && Services.isActive()) {
            drawText(GameCanvas.texts[151], 1, GameCanvas.height - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) - 3, true, 1);
        }
        else if (this.savedPercent >= this.requiredPercent) {
            drawText(GameCanvas.texts[1], 1, GameCanvas.height - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) - 3, true, 1);
        }
        else {
            drawText(GameCanvas.texts[2], 1, GameCanvas.height - (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) - 3, true, 1);
        }
        // Message choice: exactly 100 gets the perfect text, a pass gets the formatted text 72,
        // zero saved gets its own text, and any other failure gets the formatted text 74 with the
        // percentage.
        if (this.savedPercent == 100) {
            this.menuLines = this.perfectTexts;
            for (int l = 0; l < this.menuLines.length; ++l) {
                drawText(this.menuLines[l], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
            }
        }
        else if (this.savedPercent >= this.requiredPercent) {
            if (this.refreshText) {
                this.menuLines = GameCanvas.wrapText(GameCanvas.format(72, new String[] { new StringBuffer().append("").append(this.savedPercent).toString() }), GameCanvas.width, LemmingsGame.smallFont);
                this.refreshText = false;
            }
            for (int n3 = 0; n3 < this.menuLines.length; ++n3) {
                drawText(this.menuLines[n3], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
            }
        }
        else if (this.savedPercent == 0) {
            this.menuLines = this.noSaveTexts;
            for (int n4 = 0; n4 < this.menuLines.length; ++n4) {
                drawText(this.menuLines[n4], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
            }
        }
        else {
            if (this.refreshText) {
                this.menuLines = GameCanvas.wrapText(GameCanvas.format(74, new String[] { new StringBuffer().append("").append(this.savedPercent).toString() }), GameCanvas.width, LemmingsGame.smallFont);
                this.refreshText = false;
            }
            for (int n5 = 0; n5 < this.menuLines.length; ++n5) {
                drawText(this.menuLines[n5], 2, 2 + n2++ * (LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight), true, 1);
            }
        }
        if (this.levelCode != -1 && (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0)) {
            if (GameCanvas.servicesEnabled && Services.isActive()) {
                if (GameCanvas.servicesEnabled && Services.isActive()) {
                    Services.trigger(3);
                }
                setState(8);
            }
            else {
                this.refreshText = true;
                // When the player entered a name for this score, finishLevelSequence has already
                // advanced progress and set showFailure, so progress is advanced here only in the
                // other case.
                if (this.savedPercent >= this.requiredPercent && !LemmingsGame.showFailure) {
                    this.advanceLevelProgress();
                }
                if (this.savedPercent >= this.requiredPercent) {
                    // On a pass the next level becomes current and its required percent is read
                    // for the summary; on a fail levelIndex stays put, so the summary offers the
                    // same level again.
                    ++this.levelIndex;
                    this.readRequiredPercent(LevelData.levelCodes[this.levelIndex]);
                }
                this.screenState = 1;
                this.menuCursor = 0;
            }
        }
        if (GameCanvas.keysPressed[17] != 0 && (!GameCanvas.servicesEnabled || !Services.isActive())) {
            this.screenState = 0;
            LemmingsGame.state = 3;
            if (this.savedPercent >= this.requiredPercent) {
                this.advanceLevelProgress();
            }
            this.openMenu(this.mainMenu);
        }
        this.drawMenuTabs((GameCanvas.servicesEnabled && Services.isActive()) ? 2 : 3);
    }

    /**
     * Checks one lemming against every hazard. For kind-1 hazards, a lemming strictly inside the
     * hazard box is killed (state 14, or 9 for type 0), and a floater is marked caught so the fall
     * check leaves it alone. For other hazards, a lemming at the exact centre column within reach
     * of the bottom edge is removed, and the hazard starts its animation.
     */
    private void applyTerrainTriggers(final int n) {
        final Lemming lemming = this.lemmings[n];
        for (int i = 0; i < this.specialCount; ++i) {
            final int type = this.specialType[i];
            if (LevelData.trapKinds[type] == 1) {
                if (lemming.x > this.specialX[i] && lemming.x < this.specialX[i] + LevelData.trapWidths[this.specialType[i]]
                        && lemming.y > this.specialY[i] && lemming.y < this.specialY[i] + LevelData.trapHeights[this.specialType[i]]
                        && lemming.state != 14 && lemming.state != 9) {
                    if (lemming.state == 8) {
                        lemming.caught = true;
                    }
                    lemming.setState(14);
                    if (type == 0) {
                        lemming.setState(9);
                    }
                }
            }
            else {
                // Vertical reach from the hazard's bottom edge is under 2 px for most types and
                // under 10 px for type 3.
                int reach = 2;
                if (this.specialType[i] == 3) {
                    reach = 10;
                }
                if (lemming.x == this.specialX[i] + (LevelData.trapWidths[this.specialType[i]] >> 1)
                        && Math.abs(lemming.y - (this.specialY[i] + LevelData.trapHeights[this.specialType[i]])) < reach
                        && LevelData.trapKinds[this.specialType[i]] == 0 && this.specialTimer[i] <= 0) {
                    lemming.active = false;
                    --this.lemmingsOut;
                    ++this.specialTimer[i];
                }
            }
        }
    }

    // Turns the lemming around when it walks into a blocker
    private boolean turnAtBlocker(final int n) {
        final Lemming lemming = this.lemmings[n];
        for (int i = 0; i < 20; ++i) {
            if (this.lemmings[i].active && this.lemmings[i].state == 5 && i != n) {
                final int dy = Math.abs(this.lemmings[i].y - lemming.y);
                final int dx = Math.abs(this.lemmings[i].x - lemming.x);
                if (dy < 15 && dx <= 10) {
                    if (lemming.dir == 1) {
                        if (dx == 0) {
                            lemming.dir = 0;
                            return true;
                        }
                        if (dx == 10 && lemming.x - 1 < this.lemmings[i].x - 10) {
                            lemming.dir = 0;
                            return true;
                        }
                    }
                    else {
                        if (dx == 0) {
                            lemming.dir = 1;
                            return true;
                        }
                        if (dx == 10 && lemming.x + 1 > this.lemmings[i].x + 10) {
                            lemming.dir = 1;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Trap pieces catch a lemming whose x is within [trapX, trapX + 24] and whose y is between
     * trapY + 6 and trapY + 16, both exclusive. Tileset 2 uses death state 9, and other tilesets
     * use state 12, which slides the lemming toward the trap centre.
     */
    private void applyTrapEntrance(final int n) {
        for (int i = 0; i < this.trapCount; ++i) {
            final Lemming lemming = this.lemmings[n];
            if (lemming.x >= this.trapX[i] && lemming.x <= this.trapX[i] + 24 && lemming.y > this.trapY[i] + 6 && lemming.y < this.trapY[i] + 16) {
                if (this.levelNumber == 2) {
                    lemming.setState(9);
                }
                else {
                    lemming.setState(12);
                }
                // Signed distance to the trap centre, used up one pixel per frame in state 12. For
                // example, a trap at 200 and a lemming at 205 give pull 7, so it moves right for 7
                // frames.
                lemming.pull = this.trapX[i] + 12 - lemming.x;
                lemming.setFrame(0);
                return;
            }
        }
    }

    /**
     * One simulation step for every active lemming, skipped entirely while paused. In order it
     * applies hazards and traps, starts a fall when there is no ground, advances the animation,
     * runs the state's behaviour, counts down the bomb and drops lemmings that left the level.
     */
    private void updateLemmings() {
        for (int i = 0; i < this.lemmings.length; ++i) {
            final Lemming lemming = this.lemmings[i];
            if (lemming.active && !this.paused) {
                boolean shifted = false;
                // A left-facing lemming is tested and moved as if one pixel further left during
                // this step, and the pixel is given back at the end, so every check for it uses
                // the column it is walking into.
                if (lemming.dir == 0) {
                    shifted = true;
                    --lemming.x;
                }
                this.applyTerrainTriggers(i);
                if (lemming.state != 12 && lemming.state != 9) {
                    this.applyTrapEntrance(i);
                }
                final int x = lemming.x;
                final int y = lemming.y;
                // Nothing solid below: start falling
                if (lemming.state != 11 && lemming.state != 8 && lemming.state != 12 && lemming.state != 0 && lemming.state != 6 && lemming.state != 9
                        && !this.isSolid(x, y) && !this.isSolid(x, y + 1) && !this.isSolid(x, y + 2) && !this.isSolid(x, y + 3)
                        && !this.isSolid(x, y + 4) && !this.isSolid(x, y + 5) && !this.isSolid(x, y + 6) && !this.isSolid(x, y + 7)
                        && !lemming.caught) {
                    final int previous = lemming.state;
                    lemming.setState(0);
                    // A digger or miner that loses its floor starts with fall -5, so it can drop 5
                    // px more than a walker before reaching the 57 px splat limit.
                    if (previous == 3 || previous == 7) {
                        lemming.fall = -5;
                    }
                }
                // A floater whose animation has finished keeps its last frame instead of
                // restarting the cycle.
                if (lemming.state != 8 || !lemming.isAnimDone()) {
                    lemming.nextFrame();
                }
                switch (lemming.state) {
                    // falling
                    case 0: {
                        this.applyFall(lemming, 2);
                        break;
                    }
                    // walking
                    case 1: {
                        this.turnAtBlocker(i);
                        lemming.moveX((lemming.dir == 0) ? -1 : 1);
                        int walkX = lemming.x;
                        int walkY = lemming.y;
                        // A climber that meets a column 12 px high, solid in every row, in the
                        // next pixel column switches to climbing and is lifted 4 px.
                        if (lemming.climber && ((lemming.dir == 1)
                                ? (this.isSolid(walkX + 1, walkY - 1) && this.isSolid(walkX + 1, walkY - 2) && this.isSolid(walkX + 1, walkY - 3)
                                && this.isSolid(walkX + 1, walkY - 4) && this.isSolid(walkX + 1, walkY - 5) && this.isSolid(walkX + 1, walkY - 6)
                                && this.isSolid(walkX + 1, walkY - 7) && this.isSolid(walkX + 1, walkY - 8) && this.isSolid(walkX + 1, walkY - 9)
                                && this.isSolid(walkX + 1, walkY - 10) && this.isSolid(walkX + 1, walkY - 11) && this.isSolid(walkX + 1, walkY - 12))
                                : (this.isSolid(walkX - 1, walkY - 1) && this.isSolid(walkX - 1, walkY - 2) && this.isSolid(walkX - 1, walkY - 3)
                                && this.isSolid(walkX - 1, walkY - 4) && this.isSolid(walkX - 1, walkY - 5) && this.isSolid(walkX - 1, walkY - 6)
                                && this.isSolid(walkX - 1, walkY - 7) && this.isSolid(walkX - 1, walkY - 8) && this.isSolid(walkX - 1, walkY - 9)
                                && this.isSolid(walkX - 1, walkY - 10) && this.isSolid(walkX - 1, walkY - 11) && this.isSolid(walkX - 1, walkY - 12)))) {
                            lemming.setState(11);
                            walkY -= 4;
                        }
                        // Step up small slopes; a wall higher than 8 turns the lemming around
                        for (int k = 0; k < 8 && this.isSolid(walkX, walkY); ++k) {
                            --walkY;
                            if (k == 7) {
                                walkY += 8;
                                if (lemming.dir == 1) {
                                    --walkX;
                                }
                                else {
                                    ++walkX;
                                }
                                lemming.dir ^= 1;
                            }
                        }
                        lemming.x = walkX;
                        lemming.y = walkY;
                        // Then it settles down by up to 8 px onto the ground below; a larger drop
                        // is left to the fall check of the next step.
                        for (int k = 0; k < 8 && !this.isSolid(lemming.x, lemming.y + 1); ++k) {
                            lemming.moveY(1);
                        }
                        // The exit triggers only in the exact anchor column and within 3 px
                        // vertically of it.
                        if (Math.abs(lemming.x - this.exitX) < 1 && Math.abs(lemming.y - this.exitY) < 4) {
                            lemming.setState(2);
                        }
                        break;
                    }
                    // entering the exit
                    case 2: {
                        if (lemming.isAnimDone()) {
                            lemming.active = false;
                            --this.lemmingsOut;
                            ++this.savedLemmings;
                        }
                        break;
                    }
                    // digging down
                    case 3: {
                        // Each finished dig cycle needs at least one removable pixel in the 3 rows
                        // below the feet. If there is one, it clears a 13 px strip centred on the
                        // lemming and sinks 1 px; if not, the lemming walks again.
                        if (lemming.isAnimDone()) {
                            int count = 0;
                            for (int k = 0; k < 3; ++k) {
                                // Direction 2 makes isDestructible apply both one-way zones, so
                                // digging is blocked by either.
                                if (this.isRemovable(lemming.x, lemming.y + k, 2)) {
                                    ++count;
                                }
                            }
                            if (count <= 0) {
                                lemming.setState(1);
                                break;
                            }
                            this.terrain.modify(lemming.x - 6, lemming.y, 13, 1, true);
                            lemming.moveY(1);
                        }
                        break;
                    }
                    // bashing
                    case 4: {
                        // Each bash cycle needs a removable pixel among the 9 ahead on the feet
                        // row, then clears a 9x15 box ahead whose top is 14 px above the feet. It
                        // advances up to 3 px, but if the next pixel is indestructible the lemming
                        // steps back, turns and walks.
                        if (lemming.isAnimDone()) {
                            int count = 0;
                            for (int k = 0; k < 9; ++k) {
                                if (this.isRemovable((lemming.dir == 1) ? (lemming.x + k) : (lemming.x - k + 1), lemming.y, lemming.dir)) {
                                    ++count;
                                }
                            }
                            if (count <= 0) {
                                lemming.setState(1);
                                break;
                            }
                            this.terrain.modify((lemming.dir == 1) ? (lemming.x + 0) : (lemming.x - 8 + 1), lemming.y - 14, 9, 15, true);
                            for (int k = 0; k < 3; ++k) {
                                if (lemming.dir == 0) {
                                    if (!this.isDestructible(lemming.x - 1, lemming.y, lemming.dir)) {
                                        lemming.setState(1);
                                        lemming.moveX(1);
                                        lemming.dir = 1;
                                        break;
                                    }
                                    lemming.moveX(-1);
                                }
                                else {
                                    if (!this.isDestructible(lemming.x + 1, lemming.y, lemming.dir)) {
                                        lemming.setState(1);
                                        lemming.moveX(-1);
                                        lemming.dir = 0;
                                        break;
                                    }
                                    lemming.moveX(1);
                                }
                            }
                        }
                        break;
                    }
                    // blocking
                    case 5: {
                        if (!this.isSolid(lemming.x, lemming.y + 1)) {
                            lemming.setState(1);
                        }
                        break;
                    }
                    // exploding
                    case 6: {
                        if (lemming.isAnimDone()) {
                            // The blast only carves terrain when the pixel under the feet is
                            // removable, so an explosion in mid-air or over indestructible ground
                            // leaves the level unchanged.
                            if (this.isRemovable(lemming.x, lemming.y + 1, lemming.dir)) {
                                Terrain.carve(this.boomShapeImage, lemming.x - 8, lemming.y - 14);
                            }
                            lemming.active = false;
                            --this.lemmingsOut;
                        }
                        break;
                    }
                    // mining
                    case 7: {
                        // Each mining cycle sinks 1 px, stops on non-removable ground, and clears
                        // a 17x7 chunk reaching ahead and up from the feet before moving 1 px
                        // forward, which produces a downward diagonal tunnel.
                        if (lemming.isAnimDone()) {
                            lemming.moveY(1);
                            if (!this.isRemovable(lemming.x, lemming.y, lemming.dir)) {
                                lemming.setState(1);
                                break;
                            }
                            if (lemming.dir == 1) {
                                this.terrain.modify(lemming.x - 1, lemming.y - 6, 17, 7, true);
                                lemming.moveX(1);
                            }
                            else {
                                this.terrain.modify(lemming.x - 15, lemming.y - 6, 17, 7, true);
                                lemming.moveX(-1);
                            }
                        }
                        break;
                    }
                    // floating
                    case 8: {
                        this.applyFall(lemming, 1);
                        break;
                    }
                    case 9: {
                        if (lemming.isAnimDone()) {
                            lemming.active = false;
                            --this.lemmingsOut;
                        }
                        break;
                    }
                    // building
                    case 10: {
                        // Each completed build cycle lays a 6 px wide, 2 px high brick at the feet
                        // (modify with false adds terrain). The lemming moves forward up to 3 px
                        // where the way is not indestructible and rises 2 px. It stops and walks
                        // if the brick row or the space 10 px above is blocked, and after the 8th
                        // brick it switches to state 13.
                        if (lemming.isAnimDone()) {
                            lemming.setFrame(0);
                            if (lemming.dir == 1) {
                                for (int k = 0; k < 6; ++k) {
                                    this.terrain.modify(lemming.x + 1 + k, lemming.y, 1, 2, false);
                                }
                                for (int k = 0; k < 3; ++k) {
                                    if (this.isDestructible(lemming.x + 1, lemming.y, 1)) {
                                        lemming.moveX(1);
                                    }
                                    // Uses lemming.id as the pool index, which holds because
                                    // loadLevel creates each lemming with its slot number as id.
                                    this.turnAtBlocker(lemming.id);
                                }
                            }
                            else {
                                for (int k = 0; k < 6; ++k) {
                                    this.terrain.modify(lemming.x - 6 + k, lemming.y, 1, 2, false);
                                }
                                for (int k = 0; k < 3; ++k) {
                                    if (this.isDestructible(lemming.x - 1, lemming.y, 0)) {
                                        lemming.moveX(-1);
                                    }
                                    this.turnAtBlocker(lemming.id);
                                }
                            }
                            lemming.moveY(-2);
                            if (lemming.dir == 1) {
                                for (int k = 0; k < 6; ++k) {
                                    if (this.isSolid(lemming.x + k, lemming.y) || this.isSolid(lemming.x + k, lemming.y - 10) || this.isSolid(lemming.x, lemming.y - 10)) {
                                        lemming.setState(1);
                                        lemming.moveX(-2);
                                        lemming.moveY(2);
                                        break;
                                    }
                                }
                            }
                            else {
                                for (int k = 0; k < 6; ++k) {
                                    if (this.isSolid(lemming.x + 3 - k, lemming.y) || this.isSolid(lemming.x + 3 - k, lemming.y - 10)
                                            || this.isSolid(lemming.x, lemming.y - 10)) {
                                        lemming.setState(1);
                                        lemming.moveX(2);
                                        lemming.moveY(2);
                                        break;
                                    }
                                }
                            }
                            lemming.addCounter(1);
                            if (lemming.counter == 8) {
                                lemming.setState(13);
                            }
                        }
                        break;
                    }
                    // climbing
                    case 11: {
                        // Climbs 1 px per frame. Hitting a ceiling in the 6 px above pushes it 2
                        // px away from the wall, turns it, and makes it fall; losing the wall
                        // beside it means it reached the top, so it steps 2 px over the edge and
                        // falls onto it.
                        lemming.moveY(-1);
                        if (this.isSolid(lemming.x, lemming.y - 1) || this.isSolid(lemming.x, lemming.y - 2) || this.isSolid(lemming.x, lemming.y - 3)
                                || this.isSolid(lemming.x, lemming.y - 4) || this.isSolid(lemming.x, lemming.y - 5) || this.isSolid(lemming.x, lemming.y - 6)) {
                            if (lemming.dir == 1) {
                                lemming.dir = 0;
                                lemming.moveX(-2);
                            }
                            else {
                                lemming.moveX(2);
                                lemming.setDir(lemming.dir ^ 1);
                            }
                            lemming.moveY(2);
                            lemming.setState(0);
                        }
                        if (lemming.dir == 1) {
                            if (!this.isSolid(lemming.x + 1, lemming.y)) {
                                lemming.setFrame(0);
                                lemming.setState(0);
                                lemming.moveX(2);
                            }
                            break;
                        }
                        if (!this.isSolid(lemming.x - 1, lemming.y)) {
                            lemming.setFrame(0);
                            lemming.setState(0);
                            lemming.moveX(-2);
                        }
                        break;
                    }
                    // pulled into a trap
                    case 12: {
                        // Slides one pixel per frame toward the trap centre until pull reaches 0,
                        // while the death animation plays.
                        if (lemming.pull < 0) {
                            ++lemming.pull;
                            lemming.moveX(-1);
                        }
                        if (lemming.pull > 0) {
                            --lemming.pull;
                            lemming.moveX(1);
                        }
                        if (lemming.isAnimDone()) {
                            lemming.active = false;
                            --this.lemmingsOut;
                        }
                        break;
                    }
                    // shrugging after building
                    case 13: {
                        if (lemming.isAnimDone()) {
                            lemming.setState(1);
                        }
                        break;
                    }
                    case 14: {
                        if (lemming.isAnimDone()) {
                            lemming.active = false;
                            --this.lemmingsOut;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // bombTimer -1 means unarmed. Armed lemmings count down from fps * 5 - 1, and the
                // HUD shows the seconds left; at 0 the lemming starts exploding.
                if (lemming.bombTimer > 0) {
                    --lemming.bombTimer;
                    if (lemming.bombTimer == 0) {
                        lemming.setState(6);
                    }
                }
                // Lemmings more than 14 px below the 160 px level bottom are removed.
                if (lemming.y > 174) {
                    lemming.active = false;
                    --this.lemmingsOut;
                }
                if (shifted) {
                    ++lemming.x;
                }
            }
        }
    }

    // Falls the lemming by n pixels; lands, splats or opens the umbrella
    private void applyFall(final Lemming lemming, final int n) {
        // Falls one pixel at a time, up to n pixels per frame (2 when falling and 1 when
        // floating). Landing after 57 or more pixels splats (state 9) unless floating; otherwise
        // the lemming walks. A floater opens its umbrella once its counter passes 16 and stops
        // moving for that frame.
        for (int i = 0; i < n; ++i) {
            if (lemming.floater) {
                lemming.addCounter(1);
                if (lemming.counter > 16 && lemming.state != 8) {
                    lemming.setFrame(0);
                    lemming.setState(8);
                    return;
                }
            }
            if (this.isSolid(lemming.x, lemming.y + 1)) {
                if (lemming.fall >= 57 && lemming.state != 8) {
                    lemming.setFrame(0);
                    lemming.setState(9);
                    return;
                }
                lemming.counter = 0;
                lemming.setState(1);
                lemming.moveY(-1);
                return;
            }
            lemming.addFall(1);
            lemming.moveY(1);
        }
    }

    /**
     * Applies play input each frame. Hover picks the lemming under the cursor, the arrows move the
     * cursor or scroll the camera, confirm gives the selected skill, the HUD cells change rate,
     * pause, nuke or skill, and the extra keys lock the camera or cycle skills.
     */
    private void handleGameInput() {
        for (int i = 0; i < this.lemmings.length; ++i) {
            final Lemming lemming = this.lemmings[i];
            // A lemming is hovered when its point 7 px above the feet is within 8 px of the cursor
            // on both axes, after camera and panel shift. If several match, the highest pool index
            // wins.
            if (lemming.active && this.scrollMode == 0 && Math.abs(lemming.x - GameCanvas.cameraX - this.viewX) < 8 && Math.abs(lemming.y - GameCanvas.cameraY - 7 - this.viewY - this.panelScroll) < 8) {
                this.cursorVisible = 1;
                this.selectedLemming = i;
            }
        }
        final Lemming selected = this.lemmings[this.selectedLemming];
        if (this.scrollMode == 0) {
            this.scrollKeyHeld = 0;
            // Free mode: each held arrow moves the cursor 4 px per frame, or 16 px once held for
            // more than 4 frames. At a screen edge, a held left or right arrow scrolls the camera
            // 16 px, while up and down slide the play area 4 px at a time within [0, maxScrollY].
            if (GameCanvas.keysLast[21] != 0) {
                ++this.scrollHoldTime;
                this.scrollKeyHeld = 1;
                this.viewX -= 4 * this.scrollSpeed;
            }
            if (GameCanvas.keysLast[22] != 0) {
                ++this.scrollHoldTime;
                this.scrollKeyHeld = 1;
                this.viewX += 4 * this.scrollSpeed;
            }
            if (GameCanvas.keysLast[19] != 0) {
                ++this.scrollHoldTime;
                this.scrollKeyHeld = 1;
                this.viewY -= 4 * this.scrollSpeed;
            }
            if (GameCanvas.keysLast[20] != 0) {
                ++this.scrollHoldTime;
                this.scrollKeyHeld = 1;
                this.viewY += 4 * this.scrollSpeed;
            }
            if (this.scrollKeyHeld == 0) {
                this.scrollHoldTime = 0;
            }
            if (this.scrollHoldTime > 4) {
                this.scrollSpeed = 4;
            }
            else {
                this.scrollSpeed = 1;
            }
            if (this.viewX < 0) {
                this.viewX = 0;
            }
            if (this.viewY < 0) {
                this.viewY = 0;
                if (this.panelScroll > 0) {
                    this.panelScroll -= 4;
                }
                else {
                    this.panelScroll = 0;
                }
            }
            if (this.viewX > GameCanvas.width - 1) {
                this.viewX = GameCanvas.width - 1;
            }
            if (this.viewY > GameCanvas.height - 1) {
                this.viewY = GameCanvas.height - 1;
                if (this.panelScroll < this.maxScrollY) {
                    this.panelScroll += 4;
                }
                else {
                    this.panelScroll = this.maxScrollY;
                }
            }
            if (this.viewX <= 0 && GameCanvas.keysLast[21] != 0) {
                this.scrollX -= 16;
            }
            if (this.viewX >= GameCanvas.width - 1 && GameCanvas.keysLast[22] != 0) {
                this.scrollX += 16;
            }
            if (this.scrollX < GameCanvas.width >> 1) {
                this.scrollX = GameCanvas.width >> 1;
            }
            if (this.scrollX > 528 - (GameCanvas.width >> 1) - 1) {
                this.scrollX = 528 - (GameCanvas.width >> 1) - 1;
            }
            if (this.viewY <= 0 && GameCanvas.keysLast[19] != 0) {
                this.scrollY -= 4;
            }
            if (this.viewY >= GameCanvas.height - 1 && GameCanvas.keysLast[20] != 0) {
                this.scrollY += 4;
            }
            GameCanvas.setCamera(this.scrollX, this.scrollY);
        }
        else {
            // Locked mode: the cursor sits on the selected lemming and the camera centres on it
            // horizontally. The play area is shifted up when the lemming would be hidden behind
            // the HUD, and any arrow returns to free mode.
            this.viewX = selected.x - GameCanvas.cameraX;
            this.viewY = selected.y - GameCanvas.cameraY - 6 - this.panelScroll;
            if (this.viewY + 6 > this.panelTop) {
                this.panelScroll += this.viewY + 6 - this.panelTop + 10;
                if (this.panelScroll > this.maxScrollY) {
                    this.panelScroll = this.maxScrollY;
                }
            }
            if (this.viewY < 0) {
                this.viewY = 0;
            }
            this.cursorVisible = 1;
            this.scrollX = ((this.scrollDelta == 0) ? selected.x : (this.scrollX + this.scrollDelta));
            if (this.scrollX < GameCanvas.width >> 1) {
                this.scrollX = GameCanvas.width >> 1;
            }
            if (this.scrollX > 528 - (GameCanvas.width >> 1) - 1) {
                this.scrollX = 528 - (GameCanvas.width >> 1) - 1;
            }
            GameCanvas.setCamera(this.scrollX, 0);
            if (GameCanvas.keysLast[21] != 0) {
                this.scrollMode = 0;
            }
            if (GameCanvas.keysLast[22] != 0) {
                this.scrollMode = 0;
            }
            if (GameCanvas.keysLast[19] != 0) {
                this.scrollMode = 0;
            }
            if (GameCanvas.keysLast[20] != 0) {
                this.scrollMode = 0;
            }
        }
        if (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[29] != 0) {
            // b covers falling, splatting, trapped and floating lemmings, b2 blockers and b3
            // climbers. Digger, basher, miner and builder require none of these; blocker only
            // excludes b and b3; bomber arms any lemming.
            final boolean b = selected.state == 0 || selected.state == 9 || selected.state == 12 || selected.state == 8;
            final boolean b2 = selected.state == 5;
            final boolean b3 = selected.state == 11;
            final int n = LemmingsGame.skillKeys[this.selectedSkill];
            // A skill is used only with a charge left, on an unarmed active lemming under the
            // cursor that is not already in the skill's state. Each successful use takes one
            // charge.
            if (this.skillCounts[this.selectedSkill] > 0 && selected.bombTimer == -1 && selected.active && this.cursorVisible == 1 && selected.state != n) {
                switch (n) {
                    case 3: {
                        if (!b && !b2 && !b3) {
                            selected.setState(3);
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (!b && !b2 && !b3) {
                            selected.setState(4);
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (!b && !b3) {
                            selected.setState(5);
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 6: {
                        selected.bombTimer = GameCanvas.fps * 5 - 1;
                        --this.skillCounts[this.selectedSkill];
                        break;
                    }
                    case 7: {
                        if (!b && !b2 && !b3) {
                            selected.setState(7);
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (!selected.floater) {
                            selected.floater = true;
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (!b && !b2 && !b3) {
                            selected.setState(10);
                            selected.counter = 0;
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                    case 11: {
                        // Floater and climber set lasting flags on the lemming instead of changing
                        // its state, and each can be given only once.
                        if (!b && !selected.climber) {
                            if (!selected.climber) {
                                selected.climber = true;
                            }
                            --this.skillCounts[this.selectedSkill];
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // Which HUD cell is under the cursor
        int n2 = -1;
        int n3 = -1;
        boolean inPanel = false;
        if (this.viewX >= this.panelLeft && this.viewX <= this.panelLeft + this.hudImage.width && this.viewY >= this.panelTop && this.viewY <= this.panelTop + this.hudImage.height) {
            inPanel = true;
        }
        // Scans the 6x2 HUD grid in order, numbering cells 0..11. Each row's test reaches from its
        // top down to twice panelTop, so a point in the lower row matches both rows, and the n2 <
        // n3 test keeps the later, lower-row cell. Cells 0 and 1 are rate down and up, 2..5 and
        // 8..11 are skills 0..7, 6 is pause and 7 is nuke.
        for (int j = 0; j < 2; ++j) {
            final int n4 = this.panelTop + this.skillCellH * j;
            final int n5 = n4 + this.panelTop;
            for (int k = 0; k < 6; ++k) {
                final int n6 = this.panelLeft + this.skillCellW * k;
                final int n7 = n6 + this.skillCellW;
                ++n3;
                if (this.viewX > n6 && this.viewX < n7 && this.viewY > n4 && this.viewY < n5 && n2 < n3) {
                    n2 = n3;
                }
            }
        }
        // Rate changes happen while the key is held after its first frame, one step per frame,
        // clamped to [initial rate, 99].
        if (GameCanvas.keysPressed[18] == 0 && GameCanvas.keysPressed[29] == 0) {
            if (GameCanvas.keysLast[18] != 0 || GameCanvas.keysLast[29] != 0) {
                if (n2 == 0) {
                    --this.releaseRateTarget;
                    if (this.releaseRateTarget < this.initialReleaseRate) {
                        this.releaseRateTarget = this.initialReleaseRate;
                    }
                }
                else if (n2 == 1) {
                    ++this.releaseRateTarget;
                    if (this.releaseRateTarget > 99) {
                        this.releaseRateTarget = 99;
                    }
                }
            }
        }
        else {
            // A first press on the pause cell pauses; a second press while paused opens the
            // in-game menu. The key is cleared so the same press does not also select a menu item.
            if (n2 == 6) {
                this.menuCursor = 0;
                if (this.paused) {
                    this.exitRequested = true;
                    this.openMenu(this.inGameMenu);
                    GameCanvas.keysPressed[18] = 0;
                }
                this.paused = true;
                Sound.pause();
                return;
            }
            if (n2 == 7) {
                if (this.nukeState < 2) {
                    ++this.nukeState;
                }
            }
            else if (n2 != -1 && n2 != 0 && n2 != 1) {
                this.selectedSkill = ((n2 > 5) ? (n2 - 4) : (n2 - 2));
            }
        }
        // The selected skill moves on by itself when its charges run out.
        if (this.skillCounts[this.selectedSkill] == 0) {
            this.moveSkillSelection(1);
        }
        // nukeState drives the nuke. Pressing the nuke cell twice within fps+2 frames, or
        // holding key 16 that long, sets it to 2, which arms every lemming and stops spawning.
        if (this.nukeState == 1) {
            ++this.nukeTimer;
            if (this.nukeTimer >= GameCanvas.fps + 2) {
                this.nukeState = 0;
            }
        }
        if (this.nukeState == 0) {
            if (GameCanvas.keysLast[16] != 0) {
                ++this.nukeTimer;
            }
            else {
                this.nukeTimer = 0;
            }
        }
        if (this.nukeTimer >= GameCanvas.fps + 2) {
            this.nukeState = 2;
        }
        // Confirm unpauses only when the cursor is over a lemming or outside the panel, so
        // pressing the pause cell while paused opens the menu rather than resuming.
        if (this.paused && (this.cursorVisible == 1 || !inPanel) && (GameCanvas.keysPressed[18] != 0 || GameCanvas.keysPressed[16] != 0)) {
            this.paused = false;
            Sound.resume(-1);
        }
        if (GameCanvas.keysPressed[17] != 0) {
            if (this.paused) {
                this.exitRequested = true;
                this.openMenu(this.inGameMenu);
            }
            this.paused = true;
            Sound.pause();
        }
        // Key 13 selects the nearest lemming and locks the camera to it; the lock is dropped again
        // when that lemming leaves the field.
        if (GameCanvas.keysPressed[13] != 0) {
            this.selectNearestLemming();
            this.scrollMode = 1;
        }
        if (this.scrollMode == 1 && !this.lemmings[this.selectedLemming].active) {
            this.scrollMode = 0;
        }
        if (GameCanvas.keysPressed[14] != 0) {
            this.moveSkillSelection(-1);
        }
        if (GameCanvas.keysPressed[15] != 0) {
            this.moveSkillSelection(1);
        }
    }

    /**
     * Pauses the level and opens the in-game menu, but only while a level is being played.
     */
    private void pauseGame() {
        if (LemmingsGame.state == 5) {
            this.exitRequested = true;
            this.paused = true;
            this.openMenu(this.inGameMenu);
        }
    }

    /**
     * Advances per-frame animation timers that run even while paused. The trapdoor steps once per
     * frame after 10 frames until frame 9. Kind-0 hazards play once from trigger up to trapFrames
     * and then return to idle (0, or -1 for type 4), while other hazards loop from 0 to trapFrames
     * - 1.
     */
    private void updateTimers() {
        if (this.frameCounter > 10) {
            ++this.trapdoorFrame;
        }
        if (this.trapdoorFrame > 9) {
            this.trapdoorFrame = 9;
        }
        for (int i = 0; i < this.specialCount; ++i) {
            if (LevelData.trapKinds[this.specialType[i]] == 0) {
                if (this.specialType[i] == 4) {
                    if (this.specialTimer[i] != -1) {
                        ++this.specialTimer[i];
                    }
                }
                else if (this.specialTimer[i] != 0) {
                    ++this.specialTimer[i];
                }
                if (this.specialTimer[i] != LevelData.trapFrames[this.specialType[i]]) {
                    continue;
                }
                if (this.specialType[i] == 4) {
                    this.specialTimer[i] = -1;
                }
                else {
                    this.specialTimer[i] = 0;
                }
            }
            else {
                ++this.specialTimer[i];
                if (this.specialTimer[i] != LevelData.trapFrames[this.specialType[i]]) {
                    continue;
                }
                this.specialTimer[i] = 0;
            }
        }
    }

    /**
     * Draws the play screen from update in state 5, or runs the in-game menu when it is open. The
     * level and lemmings are drawn inside a vertical translation so they can move relative to the
     * HUD, which is drawn afterwards untranslated.
     */
    private void drawGame() {
        if (this.exitRequested) {
            this.handleMenuInput();
            this.paintMenu(GameCanvas.graphics);
            return;
        }
        int n = 0;
        if (this.hudImage != null) {
            this.panelTop = GameCanvas.height - this.hudImage.height;
        }
        this.rowY0 = this.panelTop + 5;
        this.rowY1 = this.rowY0 + 14 + 10;
        this.rowY2 = this.rowY1 + 14 + 10;
        if (160 < GameCanvas.height) {
            GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height, 0);
        }
        // On a tall screen, the space above the HUD beyond 160 rows pushes the level down by that
        // amount, and panelScroll is set to the negative of it so cursor tests still match; the
        // small banner is drawn at the top when it fits there.
        if (this.panelTop - 160 > 0) {
            n = this.panelTop - 160;
            this.panelScroll = -n;
            if (this.bannerSmallImage != null && n > this.bannerSmallImage.height) {
                GameCanvas.drawImage(this.bannerSmallImage, (GameCanvas.width - this.bannerSmallImage.width) / 2, 2);
            }
            else if (this.paused) {}
        }
        else if (this.maxScrollY > 0) {
            // On a short screen the level is shifted up by panelScroll.
            n = -this.panelScroll;
        }
        GameCanvas.translate(0, n);
        this.drawLevelLayers();
        this.drawLemmings();
        GameCanvas.translate(0, -n);
        this.drawHud();
    }

    /**
     * Draws the level image at the camera offset, the current trapdoor frame, the exit, every trap
     * and every visible hazard.
     */
    private void drawLevelLayers() {
        GameCanvas.drawImage(this.levelImage, GameCanvas.drawOffsetX - GameCanvas.cameraX, 0);
        GameCanvas.blitRegion(this.trapdoorImage, this.trapdoorX - (this.trapdoorImage.width >> 1), this.trapdoorY - this.trapdoorImage.height / 10, this.trapdoorImage.width, this.trapdoorImage.height / 10, 0, this.trapdoorImage.height / 10 * this.trapdoorFrame, 0);
        GameCanvas.blitImage(this.exitImage, this.exitX - (this.exitImage.width >> 1), this.exitY - this.exitImage.height);
        for (int i = 0; i < this.trapCount; ++i) {
            // Traps cycle 8 frames of 16 px, each shifted by its index, so neighbouring traps
            // animate out of step.
            GameCanvas.blitRegion(this.trapImage, this.trapX[i], this.trapY[i], 24, 16, 0, (this.frameCounter + i & 0x7) * 16, 0);
        }
        for (int j = 0; j < this.specialCount; ++j) {
            // Hazards whose timer is -1 are not drawn. Type 3 frames run horizontally in its
            // sheet, while the others run vertically; a non-zero flag draws with transform 1, and
            // type 1 then also moves right by half its sheet width minus one.
            if (this.specialTimer[j] != -1) {
                final Sprite lb = this.specialImages[this.specialType[j]];
                if (this.specialType[j] == 3) {
                    if (this.specialFlag[j] == 0) {
                        GameCanvas.blitRegion(lb, this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapWidths[this.specialType[j]], 0, 0);
                    }
                    else {
                        GameCanvas.blitRegion(lb, this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapWidths[this.specialType[j]], 0, 1);
                    }
                }
                else if (this.specialType[j] == 1) {
                    if (this.specialFlag[j] == 0) {
                        GameCanvas.blitRegion(lb, this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], 0, this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapHeights[this.specialType[j]], 0);
                    }
                    else {
                        GameCanvas.blitRegion(lb, lb.width / 2 - 1 + this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], 0, this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapHeights[this.specialType[j]], 1);
                    }
                }
                else if (this.specialFlag[j] == 0) {
                    GameCanvas.blitRegion(lb, this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], 0, this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapHeights[this.specialType[j]], 0);
                }
                else {
                    GameCanvas.blitRegion(lb, this.specialX[j], this.specialY[j], LevelData.trapWidths[this.specialType[j]], LevelData.trapHeights[this.specialType[j]], 0, this.specialTimer[j] % LevelData.trapFrames[this.specialType[j]] * LevelData.trapHeights[this.specialType[j]], 1);
                }
            }
        }
    }

    /**
     * Draws every active lemming from the frame table, mirrored by direction, with a countdown
     * over armed ones.
     */
    private void drawLemmings() {
        final int n = GameCanvas.drawOffsetX - GameCanvas.cameraX;
        final int n2 = GameCanvas.drawOffsetY - GameCanvas.cameraY;
        for (int i = 0; i < this.lemmings.length; ++i) {
            final Lemming lemming = this.lemmings[i];
            if (lemming.active) {
                // Blockers advance an extra animation frame here, on top of the one from
                // updateLemmings.
                if (lemming.state == 5) {
                    lemming.nextFrame();
                }
                int x = lemming.x;
                int y = lemming.y;
                final int state = lemming.state;
                int frame = lemming.frame;
                // Builders are drawn 1 px lower and 2 px back from their feet position.
                if (lemming.state == 10) {
                    if (lemming.dir == 1) {
                        ++y;
                        x -= 2;
                    }
                    else {
                        ++y;
                        x += 2;
                    }
                }
                int n3 = 0;
                try {
                    // A frame number beyond the state's animation wraps to its first frame.
                    if (frame >= LevelData.animations[state].length) {
                        frame = 0;
                    }
                    n3 = LevelData.animations[state][frame];
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Six shorts per frame: source x, y, width, height, anchor x, anchor y
                final int n5 = n3 * 6;
                // The anchor x is negated for left-facing lemmings, and the region is drawn with
                // transform dir ^ 1, so a frame whose anchor sits off-centre lines up in both
                // directions.
                final int n6 = (lemming.dir == 0) ? (-this.allLemmingsData[n5 + 4]) : this.allLemmingsData[n5 + 4];
                GameCanvas.drawRegion(this.allLemmingsImage, x - n6 + n, y - this.allLemmingsData[n5 + 5] + n2, this.allLemmingsData[n5 + 2], this.allLemmingsData[n5 + 3], this.allLemmingsData[n5 + 0], this.allLemmingsData[n5 + 1], lemming.dir ^ 0x1);
                if (lemming.bombTimer != -1) {
                    // Seconds left on the bomb, rounded up: at fps 10, a timer of 49 shows 5 and a
                    // timer of 0 shows 1.
                    this.drawDigits(new StringBuffer().append("").append(lemming.bombTimer / GameCanvas.fps + 1).toString(), GameCanvas.drawOffsetX + lemming.x - 1 - GameCanvas.cameraX, GameCanvas.drawOffsetY + (lemming.y - 20) - GameCanvas.cameraY, 1);
                }
            }
        }
    }

    /**
     * Draws the HUD: clock or blinking pause text, lemmings out, percent saved, panel image,
     * selection frame, release rates, skill charges, the selected skill's picture, the lock icon
     * and cursor, and the hint blink after start or resume.
     */
    private void drawHud() {
        if (this.lemmingsOut < 0) {
            this.lemmingsOut = 0;
        }
        String s = "";
        if (!this.paused) {
            // Formats the clock as m:ss with a leading zero on seconds under 10. For example, 1234
            // frames at fps 10 is 123 s, shown as "2:03".
            s = ((this.timeLeft / GameCanvas.fps % 60 < 10) ? new StringBuffer().append("").append(this.timeLeft / GameCanvas.fps / 60).append(":0").append(this.timeLeft / GameCanvas.fps % 60).toString() : new StringBuffer().append("").append(this.timeLeft / GameCanvas.fps / 60).append(":").append(this.timeLeft / GameCanvas.fps % 60).toString());
        }
        else if ((this.frameCounter & 0x7) < 4) {
            s = GameCanvas.texts[76];
        }
        GameCanvas.fillRect(0, this.panelTop, GameCanvas.width, GameCanvas.height - this.panelTop + 1, 0);
        if (this.paused) {
            drawText(s, 0, this.rowY0, false, 1);
        }
        else {
            GameCanvas.drawImage(this.clockImage, 1, this.rowY0);
            drawText(s, this.clockImage.width + 2, this.rowY0, false, 1);
        }
        GameCanvas.drawImage(this.outImage, 0, this.rowY1);
        drawText(new StringBuffer().append("").append(this.lemmingsOut).toString(), this.outImage.width + 8, this.rowY1, false, 1);
        if (this.savedPercent == 100) {
            if (LemmingsGame.largeFont) {
                drawText("100%", this.inImage.width + 2 + 0, this.rowY2 + 2 + 0, false, 1);
            }
            else {
                drawText("100%", this.panelLeft - LemmingsGame.smallFont.stringWidth("100%") + 0, this.rowY2 + LemmingsGame.shadowOffset + 0, false, 1);
            }
        }
        else {
            GameCanvas.drawImage(this.inImage, 1, this.rowY2 + 0);
            if (LemmingsGame.largeFont) {
                drawText(new StringBuffer().append("").append(this.savedPercent).append("%").toString(), this.inImage.width + 8 + 0, this.rowY2 + 2 + 0, false, 1);
            }
            else {
                drawText(new StringBuffer().append("").append(this.savedPercent).append("%").toString(), this.panelLeft + 0 - LemmingsGame.smallFont.stringWidth(new StringBuffer().append("").append(this.savedPercent).append("%").toString()), this.rowY2 + LemmingsGame.shadowOffset + 0, false, 1);
            }
        }
        this.panelLeft = GameCanvas.width - this.hudImage.width >> 1;
        GameCanvas.drawImage(this.hudImage, this.panelLeft, this.panelTop);
        // The selection frame sits over column selectedSkill % 4 + 2 in the top row for skills
        // 0..3 and in the bottom row for 4..7, matching the cell layout handleGameInput decodes.
        GameCanvas.drawRect(this.panelLeft + (this.selectedSkill % 4 + 2) * this.skillCellW, (this.selectedSkill < 4) ? this.panelTop : (this.panelTop + this.skillCellH - 1), this.skillCellW - 1, this.skillCellH, -256);
        // Two-digit counters are zero-padded, so 7 is drawn as "07" and keeps the same width as
        // larger numbers.
        if (this.releaseRate < 10) {
            this.drawDigits(new StringBuffer().append("0").append(this.releaseRate).toString(), this.panelLeft + 6, this.panelTop + 4, 0);
        }
        else {
            this.drawDigits(new StringBuffer().append("").append(this.releaseRate).toString(), this.panelLeft + 6, this.panelTop + 4, 0);
        }
        if (this.releaseRateTarget < 10) {
            this.drawDigits(new StringBuffer().append("0").append(this.releaseRateTarget).toString(), this.panelLeft + this.skillCellW + 6, this.panelTop + 4, 0);
        }
        else {
            this.drawDigits(new StringBuffer().append("").append(this.releaseRateTarget).toString(), this.panelLeft + this.skillCellW + 6, this.panelTop + 4, 0);
        }
        for (int i = 0; i < 8; ++i) {
            // Skills with no charges left show no number.
            if (this.skillCounts[i] != 0) {
                final int n = this.panelLeft + (i % 4 + 2) * this.skillCellW + 6;
                final int n2 = ((i < 4) ? this.panelTop : (this.panelTop + this.skillCellH)) + 4;
                if (this.skillCounts[i] < 10) {
                    this.drawDigits(new StringBuffer().append("0").append(this.skillCounts[i]).toString(), n, n2, 0);
                }
                else {
                    this.drawDigits(new StringBuffer().append("").append(this.skillCounts[i]).toString(), n, n2, 0);
                }
            }
        }
        if (this.camImages[this.selectedSkill] != null) {
            GameCanvas.drawImage(this.camImages[this.selectedSkill], 0 + GameCanvas.width - this.camImages[this.selectedSkill].width, 0 + GameCanvas.height - this.camImages[this.selectedSkill].height);
        }
        if (this.scrollMode != 0) {
            GameCanvas.drawImage(this.pointerLockImage, GameCanvas.width - this.pointerLockImage.width - 2, 1);
            this.cursorVisible = 1;
        }
        if (this.cursorVisible == 0) {
            GameCanvas.drawRegion(this.cursorsImage, this.viewX - 7, this.viewY - 7, 14, 13, 0, 0, 0);
        }
        else {
            GameCanvas.drawRegion(this.cursorsImage, this.viewX - 7, this.viewY - 7, 14, 15, 0, 13, 0);
        }
        if (this.skillFlashTimer > 0) {
            if (--this.skillFlashTimer < 0) {
                this.skillFlashTimer = 0;
            }
            if ((this.frameCounter & 0x7) < 4) {
                this.drawMenuTabs(4);
            }
        }
    }

    /**
     * One play step, run from paint in state 5. It handles interruption, runs timers and spawning,
     * arms the next lemming during a nuke, updates the saved percentage and clock, runs the
     * lemmings and input, and ends the level about two seconds after the clock or the lemmings run
     * out.
     */
    private void updateInGame() {
        if (GameCanvas.interrupted) {
            this.paused = true;
            this.exitRequested = true;
            Sound.pause();
            GameCanvas.interrupted = false;
        }
        if (this.exitRequested) {
            return;
        }
        ++this.frameCounter;
        this.updateTimers();
        if (!this.paused) {
            ++this.spawnTimer;
            // Spawns one lemming every (100 - target) / 2 + 2 frames after the first 20 frames;
            // for example, target 50 gives every 27 frames and 99 gives every 2. Spawning stops at
            // maxLemmings or once the nuke is active.
            if (this.spawnTimer > 20 && this.nukeState != 2 && this.spawnTimer % ((100 - this.releaseRateTarget >> 1) + 2) == 0 && this.spawnedCount < this.maxLemmings) {
                this.lemmings[this.spawnedCount++].active = true;
                ++this.lemmingsOut;
            }
        }
        // Nuke: arm one more lemming each frame
        if (this.nukeState == 2) {
            // Arms only the first active, unarmed, non-exploding lemming per frame. Setting i to
            // 999 ends the loop, so a nuke sets them off one after another.
            for (int i = 0; i < 20; ++i) {
                if (this.lemmings[i].active && this.lemmings[i].bombTimer == -1 && this.lemmings[i].state != 6) {
                    this.lemmings[i].bombTimer = GameCanvas.fps * 5 - 1;
                    i = 999;
                }
            }
        }
        this.cursorVisible = 0;
        this.savedPercent = this.savedLemmings * 100 / this.maxLemmings;
        if (!this.paused) {
            --this.timeLeft;
        }
        if (this.timeLeft < 0) {
            this.timeLeft = 0;
        }
        this.updateLemmings();
        this.handleGameInput();
        if (this.timeLeft == 0 && this.endPhase == 0) {
            this.timeUp = 1;
            this.endPhase = 1;
        }
        // With nobody left on the field, the level winds down once spawning is done or the nuke is
        // active.
        if (this.lemmingsOut <= 0) {
            if ((this.spawnedCount >= this.maxLemmings - 1 || this.nukeState == 2) && this.endPhase == 0) {
                this.endPhase = 1;
            }
            if (this.nukeState == 2 && this.endPhase == 0) {
                this.endPhase = 1;
            }
        }
        if (this.endPhase != 0) {
            ++this.endPhase;
        }
        if (this.endPhase > GameCanvas.fps * 2) {
            this.finalScore = this.savedPercent * 10 + this.timeLeft;
            // The level goes to the results screen when Services is active, when the level failed,
            // or when the score does not beat the group's tenth entry; otherwise it goes to name
            // entry.
            if ((GameCanvas.servicesEnabled && Services.isActive()) || this.savedPercent < this.requiredPercent || !isHighScore(this.finalScore, this.currentGroup)) {
                this.screenState = 2;
                setState(3);
            }
            else {
                this.finishLevelSequence();
            }
            Sound.stop();
        }
    }

    /**
     * Steps the selection by n (1 or -1) with wrap-around until it finds a skill with charges.
     * After 8 steps it is back at the start, so if all are empty the selection does not change.
     */
    private void moveSkillSelection(final int n) {
        for (int i = 0; i < 8; ++i) {
            this.selectedSkill += n;
            this.selectedSkill &= 0x7;
            if (this.skillCounts[this.selectedSkill] > 0) {
                return;
            }
        }
    }

    // True when the level pixel is solid
    private boolean isSolid(final int x, final int y) {
        // Everything outside the 528x160 level is empty, which lets lemmings fall out of the
        // bottom and off the sides.
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= 528) {
            return false;
        }
        if (y >= 160) {
            return false;
        }
        return Terrain.isSolid(x, y);
    }

    // False inside indestructible areas; some levels have one-way walls for the given direction
    public final boolean isDestructible(final int x, final int y, final int dir) {
        // Rectangle tests include the right and bottom edges, since right = x + width is still
        // inside. For example, a rectangle at 100 with width 8 blocks x 100..108.
        for (int i = 0; i < this.blockRectCount; ++i) {
            final int left = this.blockRects[i][0];
            final int top = this.blockRects[i][1];
            final int right = this.blockRects[i][0] + this.blockRects[i][2];
            final int bottom = this.blockRects[i][1] + this.blockRects[i][3];
            if (x >= left && x <= right && y >= top && y <= bottom) {
                return false;
            }
        }
        // Level code 19 has walls that are indestructible only to right-moving work (dir 1), and
        // code 24 has one that only resists left-moving work (dir 0). Direction 2, used by
        // diggers, is stopped by both.
        if ((dir == 1 || dir == 2) && this.levelCode == 19) {
            for (int j = 0; j < 4; ++j) {
                final int left = LevelData.blockRightZones[j][0];
                final int top = LevelData.blockRightZones[j][1];
                final int right = LevelData.blockRightZones[j][0] + LevelData.blockRightZones[j][2];
                final int bottom = LevelData.blockRightZones[j][1] + LevelData.blockRightZones[j][3];
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    return false;
                }
            }
        }
        if ((dir == 0 || dir == 2) && this.levelCode == 24) {
            for (int k = 0; k < 1; ++k) {
                final int left = LevelData.blockLeftZones[k][0];
                final int top = LevelData.blockLeftZones[k][1];
                final int right = LevelData.blockLeftZones[k][0] + LevelData.blockLeftZones[k][2];
                final int bottom = LevelData.blockLeftZones[k][1] + LevelData.blockLeftZones[k][3];
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A pixel can be removed only if it lies inside the level, is solid, and is not in an
     * indestructible area for the given direction.
     */
    private boolean isRemovable(final int x, final int y, final int dir) {
        if (x < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (x >= 528) {
            return false;
        }
        if (y >= 160) {
            return false;
        }
        if (!Terrain.isSolid(x, y)) {
            return false;
        }
        return this.isDestructible(x, y, dir);
    }

    /**
     * Writes all progress into one record, in a fixed order that loadRecords reads back field by
     * field, so both methods must change together. Every name must be non-null when this runs,
     * because writeUTF fails on null and the whole save is then skipped.
     */
    private void saveRecords() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.unlockedLevels[0]);
            dataOutputStream.writeInt(this.unlockedLevels[1]);
            dataOutputStream.writeInt(this.unlockedLevels[2]);
            dataOutputStream.writeInt(this.levelUnused);
            dataOutputStream.writeInt(Sound.getMode());
            dataOutputStream.writeInt(this.groupLocked);
            dataOutputStream.writeInt(this.currentGroup);
            dataOutputStream.writeInt(LemmingsGame.focusIndex);
            for (int i = 0; i < 3; ++i) {
                dataOutputStream.writeBoolean(LemmingsGame.scoreSent[i]);
                for (int j = 0; j < 10; ++j) {
                    dataOutputStream.writeInt(LemmingsGame.highScores[i][j]);
                    dataOutputStream.writeUTF(LemmingsGame.highScoreNames[i][j]);
                }
            }
            dataOutputStream.writeUTF(LemmingsGame.playerName);
            for (int k = 0; k < 3; ++k) {
                dataOutputStream.writeInt(LemmingsGame.lastScores[k]);
                dataOutputStream.writeUTF(LemmingsGame.lastNames[k]);
            }
            for (int l = 0; l < 3; ++l) {
                dataOutputStream.writeBoolean(LemmingsGame.groupEndShown[l]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore openRecordStore = RecordStore.openRecordStore("Lemmings", true);
            // setRecord fails when no record with this id exists yet, for example on first run,
            // and the record is then added and its new id kept.
            try {
                openRecordStore.setRecord(LemmingsGame.recordId, byteArray, 0, byteArray.length);
            }
            catch (Exception ex) {
                LemmingsGame.recordId = openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            finally {
                openRecordStore.closeRecordStore();
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Restores the record written by saveRecords. With no record stored, the defaults stay and it
     * still returns true; any read error returns false, and fields read before the error keep
     * their new values.
     */
    private boolean loadRecords() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("Lemmings", true);
            byte[] record = null;
            try {
                record = openRecordStore.getRecord(LemmingsGame.recordId);
            }
            catch (InvalidRecordIDException ex) {}
            if (record != null) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                this.unlockedLevels[0] = dataInputStream.readInt();
                this.unlockedLevels[1] = dataInputStream.readInt();
                this.unlockedLevels[2] = dataInputStream.readInt();
                this.levelUnused = dataInputStream.readInt();
                Sound.setMode(dataInputStream.readInt());
                this.groupLocked = dataInputStream.readInt();
                this.currentGroup = dataInputStream.readInt();
                LemmingsGame.focusIndex = dataInputStream.readInt();
                for (int i = 0; i < 3; ++i) {
                    LemmingsGame.scoreSent[i] = dataInputStream.readBoolean();
                    for (int j = 0; j < 10; ++j) {
                        LemmingsGame.highScores[i][j] = dataInputStream.readInt();
                        LemmingsGame.highScoreNames[i][j] = dataInputStream.readUTF();
                    }
                }
                LemmingsGame.playerName = dataInputStream.readUTF();
                for (int k = 0; k < 3; ++k) {
                    LemmingsGame.lastScores[k] = dataInputStream.readInt();
                    LemmingsGame.lastNames[k] = dataInputStream.readUTF();
                }
                for (int l = 0; l < 3; ++l) {
                    LemmingsGame.groupEndShown[l] = dataInputStream.readBoolean();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            openRecordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Draws only the digits of s using one tenth of the digit sheet per glyph (numbersImage for
     * style 0, otherwise numbersWhiteImage). Any other character leaves a 3 px gap, and the return
     * value is the x after the last glyph.
     */
    private int drawDigits(final String s, int i, final int n, final int n2) {
        for (int j = 0; j < s.length(); ++j) {
            final char char1 = s.charAt(j);
            int digit = -1;
            if (char1 != ' ' && char1 >= '0' && char1 < ':') {
                digit = char1 - '0';
            }
            if (digit != -1) {
                if (n2 == 0) {
                    GameCanvas.drawRegion(this.numbersImage, i, n, this.numbersImage.width / 10, this.numbersImage.height, digit * this.numbersImage.width / 10, 0, 0);
                    i += this.numbersImage.width / 10;
                }
                else {
                    GameCanvas.drawRegion(this.numbersWhiteImage, i, n, this.numbersWhiteImage.width / 10, this.numbersWhiteImage.height, digit * this.numbersWhiteImage.width / 10, 0, 0);
                    i += this.numbersWhiteImage.width / 10;
                }
            }
            else {
                i += 3;
            }
        }
        return i;
    }

    // Draws with the bitmap font (into target when not null); returns the end x
    public static int drawText(final String s, int n, final int n2, final boolean b, final Sprite target, int n3) {
        // Without the first font sheet, text is forced onto the second sheet.
        if (LemmingsGame.fontImage == null || LemmingsGame.fontImage.image == null) {
            n3 = 1;
        }
        for (int j = 0; j < s.length(); ++j) {
            final char char1 = s.charAt(j);
            int glyph = -1;
            int trim = 1;
            // Letters map to 10..35 regardless of case, and digits to 0..9. On the 16-column
            // sheet, 'C' (12) is taken from x 96, y 0, and '5' from x 40, y 0.
            if (char1 > '@' && char1 <= 'Z') {
                glyph = char1 - 'A' + 10;
            }
            else if (char1 > '`' && char1 <= 'z') {
                glyph = char1 - 'a' + 10;
            }
            else if (char1 >= '0' && char1 < ':') {
                glyph = char1 - '0';
            }
            else {
                switch (char1) {
                    case '!': glyph = 44; break;
                    case '"': glyph = 55; break;
                    case '#': glyph = 59; break;
                    case '%': glyph = 37; break;
                    case '&': glyph = 47; break;
                    case '\'': glyph = 46; break;
                    case '(': glyph = 57; break;
                    case ')': glyph = 58; break;
                    case '*': glyph = 56; break;
                    case '+': glyph = 52; break;
                    case ',': glyph = 43; break;
                    case '-': glyph = 36; break;
                    case '.': glyph = 42; break;
                    case '/': glyph = 54; break;
                    case ':': glyph = 38; break;
                    case ';': glyph = 39; break;
                    case '<': glyph = 60; break;
                    case '>': glyph = 61; break;
                    case '?': glyph = 45; break;
                    case '@': glyph = 40; break;
                    case '\\': glyph = 53; break;
                    case '~': glyph = 62; break;
                    case '\u00a1': glyph = 82; break;
                    case '\u00a3': glyph = 41; break;
                    case '\u00bf': glyph = 83; break;
                    case '\u00c0': glyph = 68; break;
                    case '\u00c1': glyph = 77; break;
                    case '\u00c2': glyph = 69; break;
                    case '\u00c4': glyph = 75; break;
                    case '\u00c7': glyph = 64; break;
                    case '\u00c8': glyph = 66; break;
                    case '\u00c9': glyph = 65; break;
                    case '\u00ca': glyph = 67; break;
                    case '\u00cc': glyph = 18; break;
                    case '\u00cd': glyph = 79; break;
                    case '\u00ce': glyph = 70; break;
                    case '\u00d1': glyph = 78; break;
                    case '\u00d3': glyph = 80; break;
                    case '\u00d4': glyph = 71; break;
                    case '\u00d6': glyph = 73; break;
                    case '\u00d9': glyph = 72; break;
                    case '\u00da': glyph = 81; break;
                    case '\u00dc': glyph = 74; break;
                    case '\u00df': glyph = 76; break;
                    default: break;
                }
            }
            if (glyph != -1) {
                // Wide glyphs keep their full cell in the narrow font
                if (glyph == 22 || glyph == 32) {
                    trim = 0;
                }
                // With b set nothing is drawn, only the advance is summed, so the call measures
                // the text width.
                if (!b) {
                    if (n3 == 0) {
                        if (target == null) {
                            GameCanvas.drawRegion(LemmingsGame.fontImage, n, n2, 8, 14, (glyph & 0xF) * 8, glyph / 16 * 14, 0);
                        }
                        else {
                            GameCanvas.copyRegion(LemmingsGame.fontImage, target, (glyph & 0xF) * 8, glyph / 16 * 14, 8, 14, n, n2, 0);
                        }
                    }
                    else if (target == null) {
                        GameCanvas.drawRegion(LemmingsGame.fontImage2, n, n2, 8 - trim, 14, (glyph & 0xF) * 8 + trim, glyph / 16 * 14, 0);
                    }
                    else {
                        GameCanvas.copyRegion(LemmingsGame.fontImage2, target, (glyph & 0xF) * 8 + trim, glyph / 16 * 14, 8 - trim, 14, n, n2, 0);
                    }
                }
                // The first sheet advances 8 px per glyph and the second 7 px, or 8 for M and W;
                // unknown characters advance 4 px.
                if (n3 == 0) {
                    n += 8;
                }
                else {
                    n += 8 - trim;
                }
            }
            else {
                n += 4;
            }
        }
        return n;
    }

    /**
     * With the large bitmap font and b set, the text is measured first and then drawn centred. The
     * return value is the width, or 0 when not centred. The small system font draws a shadow 1
     * pixel down-right, centred or aligned top-left or top-right.
     */
    public static int drawText(final String s, final int n, final int n2, final boolean b, final int n3) {
        int n4 = 0;
        if (LemmingsGame.largeFont) {
            if (b) {
                // The measuring call returns its end x, so the width is that minus the start. For
                // example, on a 176 px screen an 80 px text starts at x 48.
                n4 = drawText(s, n, n2, true, null, n3) - n;
                drawText(s, GameCanvas.width - n4 >> 1, n2, false, null, n3);
            }
            else {
                drawText(s, n, n2, false, null, n3);
            }
            return n4;
        }
        final Graphics graphics = GameCanvas.graphics;
        graphics.setFont(LemmingsGame.smallFont);
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        // The system-font path draws the text once in the shadow colour, offset 1 px right and
        // down, and then in the main colour on top. The alignment follows Services.rightAligned
        // unless the text is centred.
        if (b) {
            graphics.setColor(2053421);
            graphics.drawString(s, (GameCanvas.width >> 1) + 1, n2 + 1, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(8511572);
            graphics.drawString(s, GameCanvas.width >> 1, n2, Graphics.HCENTER | Graphics.TOP);
        }
        else {
            graphics.setColor(2053421);
            if (Services.rightAligned) {
                graphics.drawString(s, n + 1, n2 + 1, Graphics.TOP | Graphics.RIGHT);
            }
            else {
                graphics.drawString(s, n + 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(8511572);
            if (Services.rightAligned) {
                graphics.drawString(s, n, n2, Graphics.TOP | Graphics.RIGHT);
            }
            else {
                graphics.drawString(s, n, n2, Graphics.TOP | Graphics.LEFT);
            }
        }
        return LemmingsGame.smallFont.stringWidth(s);
    }

    /**
     * Picks the active lemming among the first maxLemmings slots whose point 7 px above the feet
     * is closest to the cursor, by squared distance. Ties keep the lower slot, and if none is
     * active the previous selection stays.
     */
    private void selectNearestLemming() {
        int i = -1;
        int n = 99999;
        for (int j = 0; j < this.maxLemmings; ++j) {
            if (this.lemmings[j].active) {
                final int n2 = this.lemmings[j].x - GameCanvas.cameraX - this.viewX;
                final int n3 = this.lemmings[j].y - GameCanvas.cameraY - 7 - this.viewY - this.panelScroll;
                final int n4;
                if ((n4 = n2 * n2 + n3 * n3) < n) {
                    i = j;
                    n = n4;
                }
            }
        }
        if (i != -1) {
            this.selectedLemming = i;
        }
        this.cursorVisible = 1;
    }

    /**
     * Returns the named app property trimmed, or null when it is missing or the lookup throws.
     */
    public static String getAppProperty(final String s) {
        try {
            final String appProperty;
            if ((appProperty = GameCanvas.midlet.getAppProperty(s)) != null) {
                return appProperty.trim();
            }
        }
        catch (Throwable t) {
            return null;
        }
        return null;
    }

    // Soft key hints; bit 1 = back, bit 2 = select, 0x10 = extra hint, 4 and 8 are single icons
    private void drawMenuTabs(final int n) {
        final int screenHeight = GameCanvas.height;
        final int screenWidth = GameCanvas.width;
        // By default the back icon (bit 1, hint column 1) goes at the bottom right and the select
        // icon (bit 2, column 0) at the bottom left; leftHanded mirrors the sides.
        final int n2 = screenWidth - LemmingsGame.iconW - 1;
        final int n3 = screenHeight - LemmingsGame.iconH;
        if (n == 4) {
            GameCanvas.drawRegion(this.tipsImage, LemmingsGame.leftHanded ? 1 : n2, n3, LemmingsGame.iconW, LemmingsGame.iconH, 4 * LemmingsGame.iconW, 0, 0);
            return;
        }
        if (n == 8) {
            GameCanvas.drawRegion(this.tipsImage, LemmingsGame.leftHanded ? n2 : 1, n3, LemmingsGame.iconW, LemmingsGame.iconH, 6 * LemmingsGame.iconW, 0, 0);
            return;
        }
        if ((n & 0x1) != 0x0) {
            GameCanvas.drawRegion(this.tipsImage, LemmingsGame.leftHanded ? 1 : n2, n3, LemmingsGame.iconW, LemmingsGame.iconH, 1 * LemmingsGame.iconW + 1, 0, 0);
        }
        if ((n & 0x2) != 0x0) {
            GameCanvas.drawRegion(this.tipsImage, LemmingsGame.leftHanded ? n2 : 1, n3, LemmingsGame.iconW, LemmingsGame.iconH, 0 * LemmingsGame.iconW, 0, 0);
        }
        if ((n & 0x10) != 0x0) {
            GameCanvas.drawRegion(this.tipsImage, LemmingsGame.leftHanded ? 1 : n2, n3, LemmingsGame.iconW, LemmingsGame.iconH, 7 * LemmingsGame.iconW, 0, 0);
        }
    }

    /**
     * Builds every fixed menu from the loaded language texts, so it must run after a language file
     * is loaded. Each item is the same String object as its text-table entry, which onMenuSelect
     * relies on when it compares items with ==. It also adds the optional up-sell and Services
     * entries and pre-wraps the result messages.
     */
    private void loadMenus() {
        LemmingsGame.itemHeight = LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight;
        final String[] yesNoTexts = { GameCanvas.texts[104], GameCanvas.texts[105] };
        if (GameCanvas.servicesEnabled) {
            Services.trigger(1);
        }
        String s;
        if ((s = getAppProperty("ms-upSell")) != null) {
            LemmingsGame.upSellLevel = Integer.valueOf(s);
        }
        LemmingsGame.upSellUrl = getAppProperty("ms-upSellUrl");
        if (LemmingsGame.upSellUrl == null || LemmingsGame.upSellUrl.equals("")) {
            LemmingsGame.upSellUrl = null;
        }
        String[] items;
        // The up-sell page is added either with a URL and level 1 or more, or with level 1 and no
        // URL. Its entry goes third in the main menu, and only level 2 makes its page confirmable.
        if ((LemmingsGame.upSellLevel >= 1 && LemmingsGame.upSellUrl != null) || (LemmingsGame.upSellLevel == 1 && LemmingsGame.upSellUrl == null)) {
            items = new String[] { GameCanvas.texts[84], GameCanvas.texts[85], GameCanvas.texts[154], GameCanvas.texts[86], GameCanvas.texts[87], GameCanvas.texts[88], GameCanvas.texts[89] };
            this.upSellMenu = createMenu(GameCanvas.texts[154], (LemmingsGame.upSellLevel >= 1 && LemmingsGame.upSellUrl != null) ? GameCanvas.format(155, new String[] { LemmingsGame.upSellUrl }) : GameCanvas.texts[156], null, null);
            if (LemmingsGame.upSellLevel == 2) {
                this.upSellMenu.confirmable = true;
            }
            else {
                this.upSellMenu.confirmable = false;
            }
        }
        else {
            items = new String[] { GameCanvas.texts[84], GameCanvas.texts[85], GameCanvas.texts[86], GameCanvas.texts[87], GameCanvas.texts[88], GameCanvas.texts[89] };
        }
        if (GameCanvas.servicesEnabled && Services.isActive()) {
            items[0] = GameCanvas.texts[160];
        }
        String s2;
        // With Services in mode 2 and an item available, that item is put in front of the main
        // menu and the rest move down one place.
        if (GameCanvas.servicesEnabled && Services.isActive() && Services.mode == 2 && (s2 = (String) Services.getItem(0)) != null) {
            final String[] withExtra = new String[items.length + 1];
            withExtra[0] = s2;
            withExtra[1] = items[0];
            for (int i = 2; i < withExtra.length; ++i) {
                withExtra[i] = items[i - 1];
            }
            items = withExtra;
        }
        this.mainMenu = new Menu(GameCanvas.texts[83], items, 0);
        this.quitMenu = new Menu(GameCanvas.texts[89], yesNoTexts, 1);
        this.startMenu = new Menu(GameCanvas.texts[103], yesNoTexts, 0);
        this.helpMenu = new Menu(GameCanvas.texts[106], new String[] { GameCanvas.texts[107], GameCanvas.texts[108], GameCanvas.texts[109] }, 1);
        final String[] groupItems = { GameCanvas.texts[90], GameCanvas.texts[91], GameCanvas.texts[92] };
        this.levelSelectMenu = new Menu(GameCanvas.texts[84], groupItems, 1);
        this.skillsMenu = new Menu(GameCanvas.texts[107], new String[] { GameCanvas.texts[112], GameCanvas.texts[113], GameCanvas.texts[114], GameCanvas.texts[115], GameCanvas.texts[116], GameCanvas.texts[117], GameCanvas.texts[118], GameCanvas.texts[119] }, 1);
        String[] array3;
        if (GameCanvas.servicesEnabled && Services.isActive()) {
            array3 = new String[] { GameCanvas.texts[81], GameCanvas.texts[87], GameCanvas.texts[86], GameCanvas.texts[82], GameCanvas.texts[167] };
        }
        else {
            array3 = new String[] { GameCanvas.texts[81], GameCanvas.texts[87], GameCanvas.texts[86], GameCanvas.texts[82] };
        }
        this.inGameMenu = new Menu(GameCanvas.texts[76], array3, 0);
        final String[] recordsItems = { GameCanvas.texts[128], GameCanvas.texts[129], GameCanvas.texts[130] };
        this.recordsMenu = new Menu(GameCanvas.texts[85], recordsItems, 1);
        if (GameCanvas.highscoreEnabled) {
            this.recordsListMenu = new Menu(GameCanvas.texts[128], groupItems, 1);
        }
        else {
            this.recordsListMenu = new Menu(GameCanvas.texts[85], groupItems, 1);
        }
        this.onlineScoresMenu = new Menu(GameCanvas.texts[129], groupItems, 1);
        this.quitLevelMenu = new Menu(GameCanvas.texts[102], yesNoTexts, 1);
        this.groupTexts0 = GameCanvas.wrapText(GameCanvas.texts[67], GameCanvas.width, LemmingsGame.smallFont);
        this.groupTexts1 = GameCanvas.wrapText(GameCanvas.texts[68], GameCanvas.width, LemmingsGame.smallFont);
        this.groupTexts2 = GameCanvas.wrapText(GameCanvas.texts[69], GameCanvas.width, LemmingsGame.smallFont);
        this.timeUpTexts = GameCanvas.wrapText(GameCanvas.texts[70], GameCanvas.width, LemmingsGame.smallFont);
        this.perfectTexts = GameCanvas.wrapText(GameCanvas.texts[71], GameCanvas.width, LemmingsGame.smallFont);
        GameCanvas.wrapText(GameCanvas.texts[72], GameCanvas.width, LemmingsGame.smallFont);
        this.noSaveTexts = GameCanvas.wrapText(GameCanvas.texts[73], GameCanvas.width, LemmingsGame.smallFont);
        GameCanvas.wrapText(GameCanvas.texts[74], GameCanvas.width, LemmingsGame.smallFont);
        this.openMenu(this.mainMenu);
    }

    /**
     * Rebuilds the sound menu as a single entry showing the current state, and sets the mode: 2
     * when enabled and 0 when not.
     */
    private void setSoundOption(final boolean b) {
        final String[] array = new String[1];
        array[0] = " ";
        String[] array3;
        int n;
        if (b) {
            array3 = new String[] { GameCanvas.texts[96] };
            n = 2;
        }
        else {
            array3 = new String[] { GameCanvas.texts[97] };
            n = 0;
        }
        Sound.setMode(n);
        this.soundMenu = new Menu(GameCanvas.texts[93], array3, 1);
    }

    /**
     * Makes menu current. A menu that is not type 0 remembers the menu it was opened from, unless
     * it already has a parent, so the back key returns there. Yes/no menus start on their second
     * entry, the in-game menu on its first, and the visible window is recomputed.
     */
    public final void openMenu(final Menu menu) {
        this.layoutMenu();
        if (menu == null) {
            return;
        }
        if (menu.type != 0 && menu.parent == null) {
            menu.parent = this.currentMenu;
        }
        this.currentMenu = menu;
        if (this.currentMenu.items[0] == GameCanvas.texts[104]) {
            this.currentMenu.selected = 1;
        }
        if (this.currentMenu == this.inGameMenu) {
            this.currentMenu.selected = 0;
        }
        // At most four rows are shown; itemsHeight is their stacked height.
        this.visibleItems = Math.min(this.currentMenu.size(), 4);
        this.itemsHeight = this.visibleItems * (LemmingsGame.itemHeight + 0) - 0;
        this.updateMenuScroll();
    }

    /**
     * Loads the banners if needed and places the menu panel below the banner. The final height is
     * two pads, four item rows and two icon rows with gaps; for example, 16 px rows, 11 px icons
     * and a 2 px gap give 2 + 64 + 26 + 2 = 94.
     */
    public final void layoutMenu() {
        if (this.bannerImage == null) {
            this.bannerImage = GameCanvas.loadImage("/banner");
        }
        int b = this.bannerImage.height;
        if (this.bannerSmallImage == null) {
            this.bannerSmallImage = GameCanvas.loadImage("/banner_small");
        }
        if (GameCanvas.smallScreen) {
            b = this.bannerSmallImage.height;
        }
        this.menuTop = this.margin + b + this.margin;
        if (this.grassTileImage != null) {
            this.menuHeight = GameCanvas.height - this.menuTop - this.margin - this.grassTileImage.height;
        }
        else {
            this.menuHeight = GameCanvas.height - this.menuTop - this.margin - LemmingsGame.fontHeight + 4;
        }
        this.menuHeight = this.pad + (LemmingsGame.itemHeight + 0) * 4 - 0 + (LemmingsGame.iconH + this.gap) * 2 + this.pad;
    }

    /**
     * Draws the current menu. Outside states 7 and 8 it draws the background, grass strip, framed
     * panel 8 px in from each side, banner or skill picture, and title at the bottom; in those
     * states the items are centred below the Services logo. It then draws the visible items,
     * scroll arrows, soft-key hints and the hand.
     */
    public final void paintMenu(final Graphics graphics) {
        final int n = this.cornersImage.width / 4;
        final int b = this.cornersImage.height;
        final int screenHeight = GameCanvas.height;
        final int screenWidth = GameCanvas.width;
        final int n3 = screenWidth - 16;
        final int n4 = this.menuHeight;
        final int n5 = screenWidth - n3 >> 1;
        // The frame starts one icon row plus pad and gap above menuTop, leaving room for the up
        // arrow above the first item.
        final int n6 = this.menuTop - LemmingsGame.iconH - this.pad - this.gap;
        int top = this.menuTop;
        if (LemmingsGame.state != 7 && LemmingsGame.state != 8) {
            this.drawBackground();
            for (int n8 = screenWidth / this.grassTileImage.width + 1, i = 0; i < n8; ++i) {
                GameCanvas.drawImage(this.grassTileImage, i * this.grassTileImage.width, screenHeight - this.grassTileImage.height);
            }
            GameCanvas.fillRect(n5, n6, n3, n4, 5337738);
            GameCanvas.drawRect(n5, n6, n3, n4, 10523667);
            GameCanvas.drawRegion(this.cornersImage, n5 - 2, n6 - 2, n, b, 0 * n, 0, 0);
            GameCanvas.drawRegion(this.cornersImage, n5 + n3 - (n - 2) + 1, n6 - 2, n, b, 1 * n, 0, 0);
            GameCanvas.drawRegion(this.cornersImage, n5 - 2, n6 + (n4 - b) + 2 + 1, n, b, 2 * n, 0, 0);
            GameCanvas.drawRegion(this.cornersImage, n5 + n3 - (n - 2) + 1, n6 + (n4 - b) + 2 + 1, n, b, 3 * n, 0, 0);
            if (this.currentMenu != this.skillsMenu && this.currentMenu.parent != this.skillsMenu) {
                if (this.currentMenu != this.startMenu) {
                    if (GameCanvas.smallScreen) {
                        GameCanvas.drawImage(this.bannerSmallImage, (screenWidth >> 1) - (this.bannerSmallImage.width >> 1), 4);
                    }
                    else {
                        GameCanvas.drawImage(this.bannerImage, (screenWidth >> 1) - (this.bannerImage.width >> 1), 4);
                    }
                }
            }
            else {
                // Inside the skills help the picture shows the skill chosen in the skills menu,
                // whether that menu or one of its text pages is open.
                final int selected = ((this.currentMenu != this.skillsMenu) ? this.currentMenu.parent : this.currentMenu).selected;
                final int n9 = screenWidth - this.camImages[this.currentMenu.parent.selected].width >> 1;
                GameCanvas.drawImage(this.camImages[selected], n9 + 0, 8);
                GameCanvas.drawRect(n9 + 0, 8, this.camImages[selected].width, this.camImages[selected].height, 16776960);
                GameCanvas.drawRect(n9 - 1 + 0, 7, this.camImages[selected].width + 2, this.camImages[selected].height + 2, 102671);
            }
            if (LemmingsGame.largeFont) {
                drawText(this.currentMenu.title, 1, screenHeight - (this.grassTileImage.height >> 1) - ((LemmingsGame.largeFont ? 16 : LemmingsGame.fontHeight) >> 1) + 2, true, 1);
            }
            else {
                drawText(this.currentMenu.title, 1, screenHeight - (this.grassTileImage.height >> 1) - (LemmingsGame.fontHeight >> 1) + 2, true, 1);
            }
        }
        else {
            top = (screenHeight - LemmingsGame.iconH - Services.logo.height) / 2 + Services.logo.height - this.itemsHeight / 2;
        }
        int rowY = this.currentMenu.locked ? top : this.menuTop;
        for (int j = this.firstItem; j < this.lastItem; ++j) {
            final int drawText = drawText(this.currentMenu.items[j], 1, rowY, true, 1);
            if (this.currentMenu.type != 2 && j == this.currentMenu.selected) {
                // The hand aims at the right end of the selected centred item, half its width past
                // the screen centre, and halfway down its row.
                this.targetCursorX = (screenWidth >> 1) + (drawText >> 1);
                this.targetCursorY = rowY + (LemmingsGame.itemHeight + 0 >> 1);
            }
            if (this.groupLocked == 1 && this.currentMenu == this.levelSelectMenu && j == 2) {
                GameCanvas.drawRegion(this.pointerLockImage, (screenWidth - LemmingsGame.smallFont.stringWidth(this.currentMenu.items[j]) >> 1) - this.pointerLockImage.width, rowY, this.pointerLockImage.width, this.pointerLockImage.height, 0, 0, 0);
            }
            rowY += LemmingsGame.itemHeight + 0;
        }
        // Text pages (type 2) scroll so that the last window shows the final four lines, so their
        // selection stops three before the end; for a 10-line page it runs 0..6.
        int n11 = this.currentMenu.size();
        if (this.currentMenu.type == 2) {
            n11 -= 3;
        }
        if (this.currentMenu.size() > 4) {
            if (this.currentMenu.selected > 0 || this.currentMenu.type != 2) {
                GameCanvas.drawRegion(this.tipsImage, screenWidth - LemmingsGame.iconW >> 1, top - (LemmingsGame.iconH + 2), LemmingsGame.iconW, LemmingsGame.iconH, 3 * LemmingsGame.iconW, 0, 0);
            }
            if (this.currentMenu.selected < n11 - 1 || this.currentMenu.type != 2) {
                GameCanvas.drawRegion(this.tipsImage, screenWidth - LemmingsGame.iconW >> 1, top + this.itemsHeight + 2, LemmingsGame.iconW, LemmingsGame.iconH, 2 * LemmingsGame.iconW, 0, 0);
            }
        }
        // Hint bits: back when there is a parent to return to, select when there is a next page, a
        // confirmable page or a real choice. The name entry page uses select plus the extra hint
        // (18).
        int n12 = 0;
        if (this.currentMenu.parent != null) {
            n12 = 1;
        }
        if (this.currentMenu.next != null || this.currentMenu.confirmable || this.currentMenu.type != 2) {
            n12 |= 2;
        }
        if (this.screenState == 13) {
            n12 = 18;
        }
        this.drawMenuTabs(n12);
        if (this.currentMenu.type != 2) {
            GameCanvas.drawRegion(this.handImage, this.cursorX, this.cursorY, this.handImage.width, this.handImage.height, 0, 0, 0);
        }
    }

    /**
     * Handles menu keys. Up and down move the selection: normal menus wrap, text pages stop at
     * their ends, and a locked group menu skips its third entry. Back returns to the parent, and
     * confirm follows the next link or acts through onMenuSelect. The visible window is updated
     * only when the selection changed, and the hand eases toward its target every call.
     */
    public final void handleMenuInput() {
        boolean changed = false;
        // Pressing this key nine times on the group menu unlocks every level
        if (this.currentMenu == this.levelSelectMenu && GameCanvas.keysPressed[15] != 0) {
            ++this.secretCount;
            if (this.secretCount > 8) {
                this.unlockedLevels[0] = this.groupSizes[0];
                this.unlockedLevels[1] = this.groupSizes[1];
                this.unlockedLevels[2] = this.groupSizes[2];
                this.groupLocked = 0;
            }
        }
        if (GameCanvas.keysPressed[19] != 0) {
            if (--this.currentMenu.selected < 0) {
                if (this.currentMenu.type == 2) {
                    this.currentMenu.selected = 0;
                }
                else {
                    this.currentMenu.selected = this.currentMenu.size() - 1;
                    changed = true;
                    if (this.currentMenu == this.levelSelectMenu && this.groupLocked == 1) {
                        this.currentMenu.selected = 1;
                        changed = false;
                    }
                }
            }
            else {
                changed = true;
            }
        }
        else if (GameCanvas.keysPressed[20] != 0) {
            int count = this.currentMenu.size();
            if (this.currentMenu.type == 2) {
                count -= 3;
                if (++this.currentMenu.selected >= count) {
                    this.currentMenu.selected = count - 1;
                }
                else {
                    changed = true;
                }
            }
            else {
                if (this.currentMenu == this.levelSelectMenu && this.groupLocked == 1) {
                    count = 2;
                }
                if (++this.currentMenu.selected >= count) {
                    this.currentMenu.selected = 0;
                }
                changed = true;
            }
        }
        else if (GameCanvas.keysPressed[18] == 0 && GameCanvas.keysPressed[16] == 0) {
            if (GameCanvas.keysPressed[17] != 0 && this.currentMenu.parent != null) {
                this.currentMenu.selected = 0;
                this.openMenu(this.currentMenu.parent);
            }
        }
        else {
            // Locked menus ignore confirm entirely.
            if (this.currentMenu.locked) {
                return;
            }
            if (this.currentMenu.next == null) {
                this.onMenuSelect(this.currentMenu, this.currentMenu.selected);
            }
            else {
                this.currentMenu.next.selected = 0;
                this.openMenu(this.currentMenu.next);
            }
        }
        if (changed) {
            this.updateMenuScroll();
        }
        this.cursorX += this.targetCursorX - this.cursorX >> 1;
        this.cursorY += this.targetCursorY - this.cursorY >> 1;
    }

    /**
     * Text pages start the window at the selection itself. Other menus centre it, shifting the
     * window back at the end; for example, with 6 items, 4 visible and item 5 selected, the window
     * becomes items 2..5.
     */
    private void updateMenuScroll() {
        if (this.currentMenu.type == 2) {
            this.firstItem = this.currentMenu.selected;
            this.lastItem = Math.min(this.firstItem + 4, this.currentMenu.size());
            return;
        }
        this.firstItem = Math.max(0, this.currentMenu.selected - (this.visibleItems >> 1));
        this.lastItem = this.firstItem + this.visibleItems;
        if (this.lastItem >= this.currentMenu.size()) {
            this.lastItem = this.currentMenu.size();
            this.firstItem = Math.max(0, this.lastItem - this.visibleItems);
        }
    }

    /**
     * Entry point for an interruption: pauses the level if one is running, remembers the current
     * state and shows the waiting screen (state 9) until GameCanvas.resumeReady. The guard keeps a
     * second call from storing 9 as the state to return to.
     */
    public final void pauseToMenu() {
        if (LemmingsGame.state == 9) {
            return;
        }
        this.pauseGame();
        LemmingsGame.previousState = LemmingsGame.state;
        LemmingsGame.state = 9;
        GameCanvas.clearKeys();
        GameCanvas.resumeReady = false;
    }

    // Menu items are compared by reference to the entries of the text table
    private void onMenuSelect(final Menu menu, final int n) {
        final String string = menu.items[n];
        if (menu == this.mainMenu) {
            if (string == GameCanvas.texts[160]) {
                Services.trigger(2);
            }
            else if (string == GameCanvas.texts[84]) {
                this.openMenu(this.levelSelectMenu);
            }
            else if (string == GameCanvas.texts[85]) {
                if (GameCanvas.highscoreEnabled) {
                    this.openMenu(this.recordsMenu);
                }
                else {
                    this.openMenu(this.recordsListMenu);
                }
            }
            else if (string == GameCanvas.texts[86]) {
                this.soundMenu.parent = null;
                this.openMenu(this.soundMenu);
            }
            else if (string == GameCanvas.texts[87]) {
                this.helpMenu.parent = null;
                this.openMenu(this.helpMenu);
            }
            else if (string == GameCanvas.texts[88]) {
                String version;
                // The about page shows the MIDlet-Version property, or "?" when it is missing.
                final String s = ((version = getAppProperty("MIDlet-Version")) != null) ? version : "?";
                this.openMenu(createMenu(GameCanvas.texts[100], GameCanvas.format(101, new String[] { s }), menu, null));
            }
            else if (string == GameCanvas.texts[89]) {
                this.openMenu(this.quitMenu);
            }
            if (string == GameCanvas.texts[154]) {
                this.openMenu(this.upSellMenu);
            }
            if (GameCanvas.servicesEnabled && Services.isActive() && string == (String) Services.getItem(0)) {
                Services.select(0);
                EngineEntry.instance.notifyDestroyed();
            }
        }
        else if (menu == this.inGameMenu) {
            if (string == GameCanvas.texts[81]) {
                // Resuming clears the pause, queues the level's own track to loop again, restarts
                // the hint blink and returns to play.
                this.exitRequested = false;
                this.paused = false;
                GameCanvas.musicPending = false;
                LemmingsGame.pendingTrack = this.levelSlot - 1;
                LemmingsGame.pendingLoops = -1;
                this.skillFlashTimer = GameCanvas.fps * 4 - 1;
                setState(5);
            }
            else if (string == GameCanvas.texts[86]) {
                this.soundMenu.parent = null;
                this.openMenu(this.soundMenu);
            }
            else if (string == GameCanvas.texts[82]) {
                if (GameCanvas.servicesEnabled && Services.isActive()) {
                    Services.trigger(3);
                    setState(8);
                }
                else {
                    this.openMenu(this.quitLevelMenu);
                }
            }
            else if (string == GameCanvas.texts[167]) {
                Services.trigger(5);
                setState(8);
            }
            else if (string == GameCanvas.texts[87]) {
                this.helpMenu.parent = null;
                this.openMenu(this.helpMenu);
            }
        }
        else if (menu == this.recordsMenu) {
            if (string == GameCanvas.texts[128]) {
                this.openMenu(this.recordsListMenu);
            }
            else if (string == GameCanvas.texts[129]) {
                this.openMenu(this.onlineScoresMenu);
            }
            else if (string == GameCanvas.texts[130]) {
                if (LemmingsGame.scoreSent[0] && LemmingsGame.scoreSent[1] && LemmingsGame.scoreSent[2]) {
                    this.openMenu(createMenu(GameCanvas.texts[130], GameCanvas.texts[134], menu, null));
                }
                else {
                    // Uploads the pending top score of each group not yet sent, in group order,
                    // and stops at the first submission that does not report success. A success is
                    // consumed by clearing scoreSubmitOk and marking that group as sent.
                    for (int i = 0; i < 3; ++i) {
                        if (!LemmingsGame.scoreSent[i]) {
                            this.openMenu(createMenu(GameCanvas.texts[130], GameCanvas.texts[135], null, null));
                            GameCanvas.midlet.canvas.submit(1, GameCanvas.scoreServer, GameCanvas.scoreGameId, LemmingsGame.lastNames[i], new StringBuffer().append("").append(LemmingsGame.lastScores[i]).toString(), i);
                            if (!GameCanvas.scoreSubmitOk) {
                                break;
                            }
                            if (GameCanvas.scoreSubmitOk) {
                                GameCanvas.scoreSubmitOk = false;
                                LemmingsGame.scoreSent[i] = true;
                            }
                        }
                    }
                }
            }
        }
        else if (menu == this.recordsListMenu) {
            this.openMenu(createMenu(GameCanvas.texts[90 + menu.selected], buildHighScoreText(menu.selected), menu, null));
        }
        else if (menu == this.onlineScoresMenu) {
            // Shows a waiting page without back or select links and runs one update, so the page
            // is drawn before submit is called for the chosen group.
            final Menu menu2 = createMenu(GameCanvas.texts[129], GameCanvas.texts[135], null, null);
            this.openMenu(menu2);
            menu2.next = null;
            menu2.parent = null;
            menu2.confirmable = false;
            this.update();
            GameCanvas.midlet.canvas.submit(2, GameCanvas.scoreServer, GameCanvas.scoreGameId, "", "", menu.selected);
        }
        else if (menu == this.quitLevelMenu) {
            if (string == GameCanvas.texts[104]) {
                if (GameCanvas.servicesEnabled && Services.isActive()) {
                    Services.trigger(4);
                    setState(8);
                }
                else {
                    this.openMenu(this.mainMenu);
                    setState(3);
                    this.screenState = 0;
                }
            }
            else {
                this.openMenu(this.inGameMenu);
            }
        }
        else if (menu == this.levelSelectMenu) {
            // Choosing a group opens the level picker at the group's last unlocked level, or at
            // its last level once the unlock sequence was used.
            this.screenState = 8;
            setState(3);
            this.menuCursor = 0;
            this.currentGroup = menu.selected;
            // After the unlock code, a group opens at its last level; otherwise it opens at its
            // last unlocked level.
            if (this.secretCount > 8) {
                this.levelIndex = this.groupStarts[this.currentGroup] + this.groupSizes[this.currentGroup] - 1;
            }
            else {
                this.levelIndex = this.unlockedLevels[this.currentGroup] + this.groupStarts[this.currentGroup] - 1;
            }
        }
        else if (menu == this.helpMenu) {
            if (string == GameCanvas.texts[107]) {
                this.openMenu(this.skillsMenu);
            }
            else if (string == GameCanvas.texts[108]) {
                this.openMenu(createMenu(GameCanvas.texts[108], GameCanvas.texts[110], menu, null));
            }
            else if (string == GameCanvas.texts[109]) {
                final String title = GameCanvas.texts[109];
                final String[] array = new String[2];
                array[0] = (LemmingsGame.leftHanded ? GameCanvas.texts[168] : GameCanvas.texts[169]);
                array[1] = (LemmingsGame.leftHanded ? GameCanvas.texts[169] : GameCanvas.texts[168]);
                this.openMenu(createMenu(title, GameCanvas.format(111, array), menu, null));
            }
        }
        else if (menu == this.skillsMenu) {
            this.openMenu(createMenu(GameCanvas.texts[112 + menu.selected], GameCanvas.texts[120 + menu.selected], menu, null));
        }
        else if (menu == this.soundMenu) {
            // Each sound entry toggles its own label: 94 and 95 switch between modes 1 and 0, and
            // 96 and 97 between modes 2 and 0. Turning music on queues track 7 once, and every
            // change is saved at once so it survives a restart.
            if (string == GameCanvas.texts[95]) {
                menu.setItem(GameCanvas.texts[94]);
                Sound.setMode(1);
            }
            else if (string == GameCanvas.texts[97]) {
                menu.setItem(GameCanvas.texts[96]);
                Sound.setMode(2);
                LemmingsGame.pendingTrack = 7;
                LemmingsGame.pendingLoops = 1;
            }
            else if (string == GameCanvas.texts[94]) {
                menu.setItem(GameCanvas.texts[95]);
                Sound.setMode(0);
            }
            else if (string == GameCanvas.texts[96]) {
                menu.setItem(GameCanvas.texts[97]);
                Sound.setMode(0);
                LemmingsGame.musicStopPending = true;
            }
            this.saveRecords();
        }
        else if (menu == this.quitMenu) {
            if (string == GameCanvas.texts[104]) {
                EngineEntry.instance.notifyDestroyed();
            }
            else if (string == GameCanvas.texts[105]) {
                this.openMenu(this.mainMenu);
            }
        }
        else if (menu == this.startMenu) {
            // The yes/no answer of the start menu sets the sound mode before the intro (state 0)
            // begins, and musicPending is cleared.
            if (string == GameCanvas.texts[104]) {
                this.setSoundOption(true);
                setState(0);
            }
            else if (string == GameCanvas.texts[105]) {
                this.setSoundOption(false);
                setState(0);
            }
            GameCanvas.musicPending = false;
        }
        // For up-sell level 2 the page opens the URL. By MIDP rules a true result from
        // platformRequest means the application must exit before the request is served, so it
        // exits.
        if (menu == this.upSellMenu && LemmingsGame.upSellLevel == 2) {
            final String url = getAppProperty("ms-upSellUrl");
            if (url != null) {
                try {
                    if (EngineEntry.instance.platformRequest(url)) {
                        EngineEntry.instance.notifyDestroyed();
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * Builds a text page (type 2): s2 is wrapped to the panel width, 16 px narrower than the
     * screen, and each line becomes an item. parent is where back leads and next where confirm
     * leads.
     */
    public static Menu createMenu(final String s, final String s2, final Menu parent, final Menu next) {
        final Menu menu = new Menu(s, GameCanvas.wrapText(s2, GameCanvas.width - 16, LemmingsGame.smallFont), 2);
        menu.parent = parent;
        menu.next = next;
        return menu;
    }

    /**
     * Draws s four times, shifted 1 px up, left, right and down, in the outline colour, then once
     * in color on top, which gives a 1 px border.
     */
    private static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int color, final int n3) {
        graphics.setFont(LemmingsGame.smallFont);
        final int n4 = n2 + 0;
        graphics.setColor(16776960);
        graphics.drawString(s, n, n4 - 1, n3);
        graphics.drawString(s, n - 1, n4, n3);
        graphics.drawString(s, n + 1, n4, n3);
        graphics.drawString(s, n, n4 + 1, n3);
        graphics.setColor(color);
        graphics.drawString(s, n, n4, n3);
    }

    /**
     * Clears the pending uploads and marks every group as sent, so nothing is offered for upload
     * until a new top score is inserted.
     */
    private static void resetHighScores() {
        for (int i = 0; i < 3; ++i) {
            LemmingsGame.lastScores[i] = 0;
            LemmingsGame.lastNames[i] = " ";
            LemmingsGame.scoreSent[i] = true;
        }
    }

    /**
     * Builds one line per entry in the form "1. NAME - 2457". Empty names are replaced by
     * unnamedPrefix followed by 0, 1, ... in order of appearance.
     */
    private static String buildHighScoreText(final int n) {
        String result = "";
        int n2 = 1;
        int n3 = 0;
        for (int i = 0; i < 10; ++i) {
            String s;
            if ((s = LemmingsGame.highScoreNames[n][i]).equals("")) {
                s = new StringBuffer().append(LemmingsGame.unnamedPrefix).append(n3).toString();
                ++n3;
            }
            result = new StringBuffer().append(result).append(n2).append(". ").append(s).append(" - ").append(LemmingsGame.highScores[n][i]).append("\n").toString();
            ++n2;
        }
        return result;
    }

    private void initHighScores() {
        LemmingsGame.unnamedPrefix = GameCanvas.texts[131];
        for (int i = 0; i < 3; ++i) {
            // Default scores grow with the group's time limit. At fps 15 group 0 has n = (15 * 181
            // - 1) / 2 = 1357, so its entries run from 1000 + 100 + 1357 = 2457 down to 2367 in
            // steps of 10.
            final int n = (GameCanvas.fps * ((3 + i * 2) * 60 + 1) - 1) / 2;
            for (int j = 0; j < 10; ++j) {
                LemmingsGame.highScores[i][j] = 1000 + (10 - j) * 10 + n;
                LemmingsGame.highScoreNames[i][j] = "";
            }
        }
        resetHighScores();
        // The saved record is read after the defaults are in place, so stored tables replace them
        // and the defaults only remain when nothing was saved.
        this.loadRecords();
    }

    /**
     * A score qualifies only when it is strictly above the tenth entry of the group.
     */
    private static boolean isHighScore(final int n, final int n2) {
        return n > LemmingsGame.highScores[n2][9];
    }

    // Inserts a score into the table of the current group
    private void insertHighScore(final int n, final String s) {
        final int findHighScoreRank;
        if ((findHighScoreRank = findHighScoreRank(n, this.currentGroup)) == 0) {
            LemmingsGame.scoreSent[this.currentGroup] = false;
            LemmingsGame.lastScores[this.currentGroup] = n;
            LemmingsGame.lastNames[this.currentGroup] = s;
        }
        for (int i = 9; i > findHighScoreRank; --i) {
            LemmingsGame.highScores[this.currentGroup][i] = LemmingsGame.highScores[this.currentGroup][i - 1];
            LemmingsGame.highScoreNames[this.currentGroup][i] = LemmingsGame.highScoreNames[this.currentGroup][i - 1];
        }
        LemmingsGame.highScores[this.currentGroup][findHighScoreRank] = n;
        LemmingsGame.highScoreNames[this.currentGroup][findHighScoreRank] = s;
    }

    /**
     * Finds the rank i in 1..9 where entry i is below n and entry i - 1 is at least n. For a table
     * 300, 290, ... 210, a score of 295 gets rank 1, and a score above 300 falls through to rank
     * 0.
     */
    private static int findHighScoreRank(final int n, final int n2) {
        for (int i = 9; i > 0; --i) {
            if (n > LemmingsGame.highScores[n2][i] && n <= LemmingsGame.highScores[n2][i - 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Draws the typed name centred with an outline and a 10 px underline that is visible for 4 of
     * every 9 frames. While the last letter can still be changed, the underline moves back under
     * that letter, and with an empty name it sits centred.
     */
    private void drawNameEntry(final Graphics graphics, final Font font, final int n) {
        final String currentNameText;
        if ((currentNameText = this.currentNameText()) != null) {
            final int stringWidth = font.stringWidth(currentNameText);
            graphics.setClip(0, 0, LemmingsGame.screenW, LemmingsGame.screenH);
            drawOutlinedText(graphics, currentNameText, LemmingsGame.centerX, n, 16711680, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, LemmingsGame.screenW, LemmingsGame.screenH);
            graphics.setColor(6543605);
            final int n2 = this.cursorPos;
            final int length = currentNameText.length();
            int i = LemmingsGame.centerX + (stringWidth >> 1);
            if (n2 == 0 && length == 0) {
                i -= 5;
            }
            else if (n2 < length && this.backspaceTimer > 0) {
                --this.backspaceTimer;
                i -= font.charWidth(currentNameText.charAt(length - 1));
            }
            if (n2 < this.maxNameLength && this.frameCounter < 4) {
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.setColor(16777215);
                graphics.fillRect(i, n + LemmingsGame.fontHeight + 0, 10, 1);
            }
        }
        else {
            final int i2 = LemmingsGame.centerX;
            if (this.frameCounter < 4) {
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.setColor(16777215);
                graphics.fillRect(i2 - 5, n + LemmingsGame.fontHeight + 0, 10, 1);
            }
        }
        if (++this.frameCounter > 8) {
            this.frameCounter = 0;
        }
    }

    /**
     * Sets up name entry with the given key table, repeat delay and length limit, pre-filled with
     * the last name used.
     */
    private void startNameEntry(final char[][] typingChars, final int[] typingKeys, final int keyRepeatDelay, final int maxNameLength) {
        this.cursorPos = 0;
        this.nameLength = 0;
        this.typingChars = typingChars;
        this.typingKeys = typingKeys;
        this.keyRepeatDelay = keyRepeatDelay;
        this.maxNameLength = maxNameLength;
        this.nameBuffer = new StringBuffer(this.maxNameLength);
        this.setNameText(LemmingsGame.playerName);
    }

    /**
     * Returns null for an empty name, which drawNameEntry treats as the case with nothing to draw
     * but the cursor.
     */
    private String currentNameText() {
        if (this.nameBuffer.length() == 0) {
            return null;
        }
        return this.nameBuffer.toString();
    }

    private void setNameText(final String s) {
        this.nameBuffer = new StringBuffer(s);
        this.cursorPos = (this.nameLength = this.nameBuffer.length());
        this.keyRepeatTimer = 0;
    }

    /**
     * Removes the last letter. If the cursor was past the end, it is moved back, and any letter
     * cycling is cancelled.
     */
    private void deleteNameChar() {
        if (this.nameLength > 0) {
            this.nameBuffer.delete(this.nameLength - 1, this.nameLength);
            --this.nameLength;
            if (this.cursorPos >= this.nameLength) {
                --this.cursorPos;
            }
            this.keyRepeatTimer = 0;
        }
    }

    /**
     * Subtracts the elapsed amount from the repeat window. When it runs out, the last letter is
     * committed by moving the cursor past it, and the window is left at 0.
     */
    private void countdownTyping(int keyRepeatTimer) {
        this.keyRepeatTimer -= keyRepeatTimer;
        if (this.keyRepeatTimer < 0) {
            if (this.cursorPos < this.nameLength) {
                this.cursorPos = this.nameLength;
            }
            keyRepeatTimer = 0;
            this.keyRepeatTimer = keyRepeatTimer;
        }
    }

    /**
     * Key 16 confirms the name: an empty name becomes seven spaces, the score is inserted,
     * everything is saved and the results screen follows. Key 17 deletes a letter and returns true
     * so typeChar ignores that key.
     */
    private boolean handleNameInput() {
        if (GameCanvas.keysPressed[16] != 0) {
            LemmingsGame.playerName = this.nameBuffer.toString();
            String bufString;
            if (LemmingsGame.playerName == null) {
                bufString = "       ";
                LemmingsGame.playerName = bufString;
            }
            else if (LemmingsGame.playerName.length() == 0) {
                bufString = "       ";
                LemmingsGame.playerName = bufString;
            }
            else if (LemmingsGame.playerName.length() > this.maxNameLength) {
                bufString = LemmingsGame.playerName.substring(this.maxNameLength);
                LemmingsGame.playerName = bufString;
            }
            this.insertHighScore(this.finalScore, LemmingsGame.playerName);
            this.screenState = 2;
            setState(3);
            this.saveRecords();
        }
        if (GameCanvas.keysPressed[17] != 0) {
            this.deleteNameChar();
            return true;
        }
        return false;
    }

    // Multi-tap text entry: repeated presses of a key cycle through its letters
    public final void typeChar(final int n) {
        this.backspaceTimer = 10;
        if (this.handleNameInput()) {
            return;
        }
        int index = this.typingKeys.length;
        while (--index >= 0 && n != this.typingKeys[index]) {}
        if (index < 0) {
            return;
        }
        final char[] array = this.typingChars[index];
        boolean b = false;
        if (n == this.lastKey && this.keyRepeatTimer > 0) {
            ++this.charIndex;
            if (this.charIndex >= array.length) {
                this.charIndex = 0;
            }
            b = true;
        }
        else {
            if (this.nameLength >= this.maxNameLength) {
                this.keyRepeatTimer = 0;
                return;
            }
            if (this.cursorPos < this.nameLength) {
                this.cursorPos = this.nameLength;
            }
            this.charIndex = 0;
        }
        final char c = array[this.charIndex];
        if (b) {
            this.nameBuffer.setCharAt(this.nameLength - 1, c);
        }
        else {
            this.nameBuffer.append(c);
            ++this.nameLength;
        }
        this.lastKey = n;
        // Only keys with more than one letter open a repeat window, so single-letter keys always
        // add a new letter.
        if (array.length > 1) {
            this.keyRepeatTimer = this.keyRepeatDelay;
        }
    }

    /**
     * Unlocks the third group entry once the first two groups are fully unlocked, unlocks the next
     * level when the level just played is the group's highest unlocked one, and saves. For
     * example, level 14 in group 1 with 4 unlocked gives 14 - 10 = 4, so 5 become unlocked.
     */
    private void advanceLevelProgress() {
        if (this.unlockedLevels[0] == this.groupSizes[0] && this.unlockedLevels[1] == this.groupSizes[1]) {
            this.groupLocked = 0;
        }
        if (this.levelIndex - 10 * this.currentGroup == this.unlockedLevels[this.currentGroup] && this.unlockedLevels[this.currentGroup] != this.groupSizes[this.currentGroup]) {
            ++this.unlockedLevels[this.currentGroup];
        }
        this.saveRecords();
    }

    /**
     * Opens name entry for a new high score: a page titled by text 159, screen 13, letters for
     * keys 2..9 taken from texts 139..146, a repeat delay of 1000 and at most 8 letters. Progress
     * is advanced here, and showFailure records that it was already done.
     */
    private void finishLevelSequence() {
        LemmingsGame.showFailure = true;
        setState(3);
        this.openMenu(createMenu(GameCanvas.texts[159], " ", null, null));
        this.screenState = 13;
        int n = 8;
        while (--n >= 0) {
            LemmingsGame.typingTexts[n] = GameCanvas.texts[LemmingsGame.digitKeyTexts[n]].toCharArray();
        }
        this.startNameEntry(LemmingsGame.typingTexts, LemmingsGame.digitKeys, 1000, 8);
        this.advanceLevelProgress();
    }

    static {
        // HUD slot to lemming state, following the state names in updateLemmings: climbing,
        // floating, exploding, blocking, building, bashing, mining and digging.
        skillKeys = new int[] { 11, 8, 6, 5, 10, 4, 7, 3 };
        LemmingsGame.pendingTrack = -1;
        LemmingsGame.pendingLoops = -1;
        LemmingsGame.musicStopPending = false;
        LemmingsGame.recordId = 1;
        LemmingsGame.largeFont = false;
        LemmingsGame.levelStarted = false;
        LemmingsGame.shadowOffset = 2;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = LemmingsGame.smallFont.getHeight();
        LemmingsGame.leftHanded = false;
        LemmingsGame.iconW = 13;
        LemmingsGame.iconH = 11;
        LemmingsGame.upSellLevel = 0;
        LemmingsGame.upSellUrl = null;
        LemmingsGame.highScores = new int[3][];
        LemmingsGame.highScoreNames = new String[3][];
        LemmingsGame.playerName = "ABC";
        LemmingsGame.lastScores = new int[3];
        LemmingsGame.lastNames = new String[3];
        LemmingsGame.scoreSent = new boolean[3];
        LemmingsGame.unnamedPrefix = "";
        digitKeys = new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
        digitKeyTexts = new int[] { 139, 140, 141, 142, 143, 144, 145, 146 };
        LemmingsGame.typingTexts = new char[8][];
        LemmingsGame.showFailure = false;
        LemmingsGame.groupEndShown = new boolean[3];
    }
}
