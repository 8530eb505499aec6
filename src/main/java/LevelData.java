// Tables of the levels: flag screen places, level codes, special objects, steel, one-way walls
// and the animation frames of each lemming state.
public final class LevelData {

    /**
     * Not final: these are set at run time, one place per entry of Languages.files.
     */
    public static int[] flagX = new int[5];
    public static int[] flagY = new int[5];
    public static int flagWidth;
    public static int flagHeight;

    // Level 1 to 28 gives the level file and its pair of title texts
    public static final int[] levelCodes = new int[]{-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};

    // Special objects, piece types 65 to 69. Kind 1 kills all inside its box and loops; kind 0
    // takes one lemming at its bottom centre, then animates once.
    public static final String[] trapNames = new String[]{"flames", "water", "press", "noose", "spring"};
    /**
     * Each index matches trapNames and the piece type minus 65, so type 67, the press, is kind 0.
     */
    public static final int[] trapKinds = new int[]{1, 1, 0, 0, 0};
    public static final int[] trapWidths = new int[]{32, 32, 16, 16, 16};
    public static final int[] trapHeights = new int[]{16, 8, 24, 24, 20};
    public static final int[] trapFrames = new int[]{4, 4, 8, 8, 6};

    // Steel: tileset, brush, width, height
    public static final int[][] blockerDefs = new int[][]{{1, 9, 32, 16}, {2, 9, 32, 16}, {3, 9, 32, 16},
        {4, 9, 32, 16}, {5, 9, 32, 16}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    // One-way walls (x, y, width, height): level code 19 lets no one bash right through these,
    // level code 24 no one left
    public static final int[][] blockRightZones = new int[][]{{296, 88, 8, 32}, {296, 56, 8, 32}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    public static final int[][] blockLeftZones = new int[][]{{232, 88, 8, 32}};

    // Frame numbers into all_lemmings.dat, one list per lemming state
    public static final int[][] animations = new int[][]{
        {0, 1, 2, 3},
        {4, 5, 6, 7, 8, 9, 10, 11},
        {12, 13, 14, 15, 16, 17, 18, 19},
        {20, 21, 22, 23, 24, 25, 26, 27},
        {28, 29, 30, 31, 32, 33, 34, 35},
        {36, 37, 38, 39, 40, 41, 42, 43},
        {44, 45, 46, 47, 48, 49, 50, 51},
        {52, 53, 54, 55, 56, 57, 58, 59},
        {60, 61, 62, 63, 64, 65},
        {66, 67, 68, 69, 70, 71, 72, 73},
        {74, 75, 76, 77, 78, 79, 80, 81},
        {82, 83, 84, 85},
        {86, 87, 88, 89, 90, 91, 92, 93},
        {94, 95, 96, 97, 98, 99, 100, 101},
        {102, 103, 104, 105, 106, 107, 108, 109}};
}
