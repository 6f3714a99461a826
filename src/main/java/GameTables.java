/* Static lookup tables used by the game. */
interface GameTables {

    /**
     * Index i holds (i + 1) % 10, so indexes 0 to 8 give 1 to 9 and index 9 wraps to 0.
     */
    public static final int[] DIGIT_KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0};

    /**
     * Thirteen entries, the same count as ITEM_VALUES, so one index is valid in both; only index 4
     * is 1, where ITEM_VALUES holds 858.
     */
    public static final int[] ITEM_FLAGS = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int[] ITEM_VALUES = {5, 7, 1700, 1, 858, 9, 15, 8, 8, 2, 48, 140, 18};

    /* Rows of {piece, x, y, angle}. */
    public static final int[][] PIECE_START_LAYOUT = {new int[]{0, 523, 131, 0}, new int[]{1, 531, 280, 0}, new int[]{2, 591, 223, 180}, new int[]{3, 563, 40, 315}, new int[]{4, 626, 149, 270}, new int[]{5, 506, 53, 0}, new int[]{6, 602, 89, 225}, new int[]{7, 20, 10, 0}};

    /* Rows of {x, y, width, height}. */
    public static final int[][] PIECE_BOUNDS = {new int[]{-40, -36, 80, 80}, new int[]{-47, -30, 85, 90}, new int[]{-40, -46, 94, 90}, new int[]{-40, -32, 80, 60}, new int[]{-34, -20, 54, 40}, new int[]{-22, 0, 40, 40}, new int[]{-37, -33, 78, 66}, new int[]{0, 0, 0, 0}};

    /**
     * Three levels of eight rows in the {piece, x, y, angle} form of PIECE_START_LAYOUT; row k
     * holds piece k, and row 7 is {7, 20, 10, 0} in every level. For pieces 0 to 3, 5 and 6, x and
     * y equal the first pair of the same row in LEVEL_PIECE_TARGETS, e.g. level 0 piece 1 at (163,
     * 140).
     */
    public static final int[][][] LEVEL_PIECE_LAYOUTS = {new int[][]{new int[]{0, 229, 232, 0}, new int[]{1, 163, 140, 0}, new int[]{2, 216, 91, 180}, new int[]{3, 297, 123, 45}, new int[]{4, 322, 247, 270}, new int[]{5, 168, 222, 180}, new int[]{6, 301, 195, 45}, new int[]{7, 20, 10, 0}}, new int[][]{new int[]{0, 129, 73, 0}, new int[]{1, 209, 127, 0}, new int[]{2, 265, 80, 180}, new int[]{3, 240, 229, 135}, new int[]{4, 75, 89, 270}, new int[]{5, 141, 136, 180}, new int[]{6, 350, 80, 45}, new int[]{7, 20, 10, 0}}, new int[][]{new int[]{0, 86, 124, 0}, new int[]{1, 166, 179, 0}, new int[]{2, 220, 131, 180}, new int[]{3, 197, 60, 135}, new int[]{4, 292, 202, 0}, new int[]{5, 292, 129, 0}, new int[]{6, 85, 233, 45}, new int[]{7, 20, 10, 0}}};

    /**
     * Three levels of seven rows, pieces 0 to 6 only, each a flat list of one, two or four x, y
     * pairs. Rows 1 and 2 hold the same pairs in swapped order, as do rows 4 and 5, e.g. level 0
     * gives (163, 140), (216, 91) for piece 1 and the reverse for piece 2; row 6 repeats one pair
     * twice.
     */
    public static final int[][][] LEVEL_PIECE_TARGETS = {new int[][]{new int[]{229, 232}, new int[]{163, 140, 216, 91}, new int[]{216, 91, 163, 140}, new int[]{297, 123}, new int[]{361, 161, 168, 222}, new int[]{168, 222, 361, 161}, new int[]{301, 195, 301, 195}}, new int[][]{new int[]{129, 73}, new int[]{209, 127, 265, 80, 269, 133, 222, 82}, new int[]{265, 80, 209, 127, 222, 82, 269, 133}, new int[]{240, 229}, new int[]{75, 89, 141, 136}, new int[]{141, 136, 75, 89}, new int[]{350, 80, 350, 80}}, new int[][]{new int[]{86, 124}, new int[]{166, 179, 220, 131, 179, 133, 225, 185}, new int[]{220, 131, 166, 179, 225, 185, 179, 133}, new int[]{197, 60}, new int[]{292, 202, 292, 129}, new int[]{292, 129, 292, 202}, new int[]{85, 233, 85, 233}}};

    /* Polygon vertices as x, y pairs. */
    public static final int[][][] PIECE_SHAPES = {new int[][]{new int[]{-26, -56, 56, 26, -26, 26}, new int[]{19, -59, 19, 57, -39, -1}, new int[]{-26, -29, 56, -29, -26, 53}, new int[]{-1, -35, 57, 23, -60, 23}, new int[]{-56, -29, 27, -29, 27, 52}, new int[]{-25, -57, 33, 0, -25, 57}, new int[]{19, -54, 19, 28, -63, 28}, new int[]{-58, -24, 58, -24, 0, 34}}, new int[][]{new int[]{-17, -49, 23, -10, 23, 75, -17, 35}, new int[]{-29, 3, 32, -57, 32, -2, -29, 59}, new int[]{-24, -17, 61, -17, 21, 23, -64, 23}, new int[]{-55, -22, 1, -22, 61, 39, 6, 39}, new int[]{-17, -50, 23, -9, 23, 75, -17, 35}, new int[]{-29, 3, 32, -57, 32, -1, -29, 59}, new int[]{-24, -17, 61, -17, 21, 23, -64, 23}, new int[]{-55, -22, 0, -22, 61, 39, 6, 39}}, new int[][]{new int[]{-36, -74, 88, 50, -36, 50}, new int[]{-57, -1, 30, -89, 30, 88}, new int[]{-49, -37, 75, -37, -49, 87}, new int[]{-1, -48, 88, 39, -89, 39}, new int[]{-82, -36, 44, -36, 44, 90}, new int[]{-36, -89, 52, -1, -36, 88}, new int[]{-87, 45, 39, -81, 39, 45}, new int[]{-89, -29, 88, -28, -1, 60}}, new int[][]{new int[]{-30, -29, 31, -29, 31, 32, -30, 32}, new int[]{-42, -1, 1, -44, 44, -1, 1, 43}, new int[]{-30, -29, 31, -29, 31, 32, -30, 32}, new int[]{-42, -1, 1, -44, 44, -1, 1, 43}, new int[]{-30, -29, 31, -29, 31, 32, -30, 32}, new int[]{-42, -1, 1, -44, 44, -1, 1, 43}, new int[]{-30, -29, 31, -29, 31, 32, -30, 32}, new int[]{-42, -1, 1, -44, 44, -1, 1, 43}}, new int[][]{new int[]{-16, -26, 38, 28, -16, 28}, new int[]{-23, 1, 14, -36, 14, 40}, new int[]{-21, -23, 33, -23, -21, 31}, new int[]{-38, 13, -1, -24, 38, 13}, new int[]{-35, -19, 19, -19, 19, 35}, new int[]{-20, -39, 17, -2, -20, 37}, new int[]{-42, 16, 12, -38, 12, 16}, new int[]{-37, -12, 38, -12, 0, 25}}};

    /**
     * Each entry is a list of polygons as flat x, y lists: entry 0 has a seven-point and a
     * three-point polygon, entry 2 has four four-point polygons, and entry 1 is empty, so a loop
     * over its parts runs zero times.
     */
    public static final int[][][] OUTLINE_PARTS = {new int[][]{new int[]{100, 39, 246, 39, 319, 113, 319, 188, 246, 260, 173, 260, 100, 187}, new int[]{319, 113, 391, 186, 319, 188}}, new int[0][], new int[][]{new int[]{31, 80, 103, 80, 102, 151, 31, 151}, new int[]{31, 224, 102, 153, 102, 225, 31, 295}, new int[]{103, 80, 176, 7, 322, 152, 103, 152}, new int[]{103, 152, 250, 153, 322, 225, 103, 225}}};

    /**
     * Entry 1 is empty here too; entry 0 has 7 points and entry 2 has 11. Points that repeat a
     * corner from OUTLINE_PARTS are moved 20 in x and 10 in y, e.g. (100, 39) becomes (120, 49).
     */
    public static final int[][] OUTLINES = {new int[]{120, 49, 266, 49, 411, 196, 339, 198, 266, 270, 193, 270, 120, 197}, new int[0], new int[]{51, 90, 123, 90, 196, 17, 342, 162, 270, 162, 342, 235, 121, 235, 51, 305, 51, 234, 124, 161, 51, 161}};

    /**
     * Rows list one, two or four angles, all multiples of 45 from 0 to 315, and rows 1 and 2 hold
     * the same angles with neighbours swapped. Row lengths need not match the pair counts in
     * LEVEL_PIECE_TARGETS: level 0 piece 3 has four angles but one pair.
     */
    public static final int[][][] TARGET_ANGLES = {new int[][]{new int[]{0}, new int[]{0, 180}, new int[]{180, 0}, new int[]{225, 45, 135, 315}, new int[]{0, 180}, new int[]{180, 0}, new int[]{225, 45}}, new int[][]{new int[]{0}, new int[]{0, 180, 270, 90}, new int[]{180, 0, 90, 270}, new int[]{135}, new int[]{270, 180}, new int[]{180, 270}, new int[]{225, 45}}, new int[][]{new int[]{0}, new int[]{0, 180, 90, 270}, new int[]{180, 0, 270, 90}, new int[]{135}, new int[]{0, 0}, new int[]{0, 0}, new int[]{225, 45}}};

    /**
     * Built once at interface initialization; ten groups of three or four {x, y} points, the same
     * count as STAGE_TYPES. All readers share this one mutable array, so a write to it is seen
     * everywhere.
     */
    public static final int[][][] SLOT_POSITIONS = createSlotPositions();

    /**
     * Ten entries using only 0, 1 and 2; STAGE_SUBTYPES has the same count and range.
     */
    public static final int[] STAGE_TYPES = {1, 2, 0, 2, 1, 2, 2, 2, 2, 2};

    public static final int[] STAGE_SUBTYPES = {2, 1, 1, 2, 2, 0, 2, 2, 2, 0};

    /**
     * Three points on one row at y 275, spaced 180 apart in x.
     */
    public static final int[][] CHOICE_POSITIONS = {new int[]{280, 275}, new int[]{460, 275}, new int[]{640, 275}};

    /**
     * The first value of each row is twice the DIFFICULTY_COUNTS entry at the same index, e.g. row
     * 2 starts with 8 = 2 × 4.
     */
    public static final int[][] DIFFICULTY_SETTINGS = {new int[]{4, 3, 1}, new int[]{6, 5, 1}, new int[]{8, 5, 3}, new int[]{10, 7, 3}};

    public static final int[] DIFFICULTY_COUNTS = {2, 3, 4, 5};

    /**
     * Four groups with 4, 6, 3 and 9 rows; the fourth value is 0 in every row.
     */
    public static final int[][][] CELL_LAYOUTS = {new int[][]{new int[]{9, 2, 0, 0}, new int[]{9, 4, 2, 0}, new int[]{7, 6, 0, 0}, new int[]{11, 6, 0, 0}}, new int[][]{new int[]{7, 2, 2, 0}, new int[]{7, 4, 2, 0}, new int[]{7, 6, 2, 0}, new int[]{11, 3, 2, 0}, new int[]{11, 5, 2, 0}, new int[]{15, 4, 2, 0}}, new int[][]{new int[]{10, 3, 2, 0}, new int[]{6, 4, 2, 0}, new int[]{10, 5, 2, 0}}, new int[][]{new int[]{5, 4, 2, 0}, new int[]{9, 4, 2, 0}, new int[]{7, 0, 2, 0}, new int[]{4, 2, 4, 0}, new int[]{8, 2, 4, 0}, new int[]{10, 6, 4, 0}, new int[]{6, 2, 5, 0}, new int[]{10, 2, 5, 0}, new int[]{8, 6, 5, 0}}};

    /**
     * Four groups, as in CELL_LAYOUTS, each entry a list of one or two four-int rows; each row's
     * first value is below the row count of the same CELL_LAYOUTS group, e.g. group 1 uses 0, 2
     * and 5 against six rows.
     */
    public static final int[][][][] CELL_LINKS = {new int[][][]{new int[][]{new int[]{1, 11, 4, 2}, new int[]{2, 13, 2, 0}}, new int[][]{new int[]{1, 7, 4, 2}, new int[]{3, 5, 2, 0}}}, new int[][][]{new int[][]{new int[]{0, 15, 2, 2}, new int[]{2, 15, 6, 2}}, new int[][]{new int[]{0, 15, 6, 2}, new int[]{2, 15, 2, 2}}, new int[][]{new int[]{5, 11, 1, 2}, new int[]{2, 3, 3, 2}}, new int[][]{new int[]{2, 11, 1, 2}, new int[]{5, 3, 3, 2}}, new int[][]{new int[]{5, 3, 5, 2}, new int[]{0, 11, 7, 2}}, new int[][]{new int[]{0, 3, 5, 2}, new int[]{5, 11, 7, 2}}}, new int[][][]{new int[][]{new int[]{1, 14, 4, 2}}}, new int[][][]{new int[][]{new int[]{0, 11, 0, 2}, new int[]{3, 12, 2, 4}}}};

    /**
     * Both rows are equal, and like every row of SEQUENCE_VARIANTS each arranges two 0s, two 1s,
     * one 2 and one 3.
     */
    public static final int[][] SEQUENCE_PATTERNS = {new int[]{1, 0, 2, 0, 3, 1}, new int[]{1, 0, 2, 0, 3, 1}};

    public static final int[][][] SEQUENCE_VARIANTS = {new int[][]{new int[]{1, 3, 0, 2, 0, 1}, new int[]{1, 0, 3, 0, 2, 1}}, new int[][]{new int[]{0, 1, 2, 0, 3, 1}, new int[]{0, 2, 0, 1, 3, 1}, new int[]{1, 2, 0, 3, 1, 0}, new int[]{1, 2, 0, 3, 1, 0}, new int[]{0, 2, 1, 3, 1, 0}}};

    /**
     * Blocks of four, so entry i equals (i / 4 + 1) % 3, e.g. i = 9 gives (2 + 1) % 3 = 0.
     */
    public static final int[] GROUP_INDICES = {1, 1, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0};

    /**
     * Rows of lengths 7, 5, 7 and 5, each with 0 in its middle position.
     */
    public static final int[][] LEFT_ORDERS = {new int[]{1, 1, 1, 0, 2, 2, 2}, new int[]{3, 1, 0, 4, 2}, new int[]{5, 3, 1, 0, 4, 2, 6}, new int[]{1, 1, 0, 2, 2}};

    /**
     * Each row is the same-index LEFT_ORDERS row reversed, e.g. {3, 1, 0, 4, 2} becomes {2, 4, 0,
     * 1, 3}; changing one side without the other breaks that symmetry.
     */
    public static final int[][] RIGHT_ORDERS = {new int[]{2, 2, 2, 0, 1, 1, 1}, new int[]{2, 4, 0, 1, 3}, new int[]{6, 2, 4, 0, 1, 3, 5}, new int[]{2, 2, 0, 1, 1}};

    /**
     * Entry i equals 40 + 15 × i, giving 85 at i = 3.
     */
    public static final int[] STEP_SIZES = {40, 55, 70, 85};

    /**
     * Square grids of 4 × 4 and 3 × 3 holding only 0 and 1; in the larger one row 3 repeats row 0
     * and row 2 repeats row 1.
     */
    public static final int[][][] CHECKER_PATTERNS = {new int[][]{new int[]{1, 0, 1, 0}, new int[]{0, 1, 0, 1}, new int[]{0, 1, 0, 1}, new int[]{1, 0, 1, 0}}, new int[][]{new int[]{1, 0, 1}, new int[]{0, 1, 0}, new int[]{0, 1, 0}}};

    /**
     * Each row is a permutation of 1, 2 and 3, so values are one-based, not zero-based.
     */
    public static final int[][][] PERMUTATIONS = {new int[][]{new int[]{1, 3, 2}, new int[]{2, 1, 3}, new int[]{3, 1, 2}}};

    public static final int[][] CORNER_PATTERN = {new int[]{1, 0, 2}, new int[]{0, 0, 0}, new int[]{1, 0, 2}};

    /**
     * Each row of CORNER_PATTERN reversed, swapping the 1s and 2s between left and right columns.
     */
    public static final int[][] MIRRORED_CORNER_PATTERN = {new int[]{2, 0, 1}, new int[]{0, 0, 0}, new int[]{2, 0, 1}};

    /**
     * Each MODE_ array holds two entries; MODE_ROWS times MODE_COLUMNS gives 5 × 4 = 20 at index 0
     * and 6 × 6 = 36 at index 1.
     */
    public static final int[] MODE_DURATIONS = {60, 50};

    public static final int[] MODE_ROWS = {5, 6};

    public static final int[] MODE_COLUMNS = {4, 6};

    /**
     * Three two-value rows, one more than the MODE_ arrays above; rows 0 and 1 are equal.
     */
    public static final int[][] MODE_SIZES = {new int[]{140, 120}, new int[]{140, 120}, new int[]{160, 140}};

    /**
     * A triangle, an axis-aligned rectangle 206 wide and 208 tall, and an entry with no points.
     */
    public static final int[][][] SHAPE_VERTICES = {new int[][]{new int[]{160, 353}, new int[]{280, 140}, new int[]{406, 353}}, new int[][]{new int[]{158, 138}, new int[]{364, 138}, new int[]{364, 346}, new int[]{158, 346}}, new int[0][]};

    public static final int[] COUNT_RANGE = {2, 3};

    public static final int[] LENGTH_RANGE = {2, 5};

    public static final int[] OFFSET_RANGE = {1, 4};

    /**
     * All five values fit in 24 bits, the largest being 16773120 below 16777216, so each int's top
     * byte is zero.
     */
    public static final int[] COLORS = createColors();

    /**
     * Indexes 5, 6, 12 and 13 have four points, the other ten three. Every point lies on x = 75 +
     * 60i, y = 120 + 60j, e.g. (315, 240) has i = 4, j = 2.
     */
    public static final int[][][] TILE_POLYGONS = {new int[][]{new int[]{75, 120}, new int[]{315, 120}, new int[]{195, 240}}, new int[][]{new int[]{315, 120}, new int[]{315, 360}, new int[]{195, 240}}, new int[][]{new int[]{75, 240}, new int[]{75, 360}, new int[]{195, 360}}, new int[][]{new int[]{135, 180}, new int[]{135, 300}, new int[]{195, 240}}, new int[][]{new int[]{195, 360}, new int[]{255, 300}, new int[]{315, 360}}, new int[][]{new int[]{75, 120}, new int[]{75, 240}, new int[]{135, 300}, new int[]{135, 180}}, new int[][]{new int[]{195, 240}, new int[]{135, 300}, new int[]{195, 360}, new int[]{255, 300}}, new int[][]{new int[]{315, 120}, new int[]{315, 240}, new int[]{435, 120}}, new int[][]{new int[]{315, 240}, new int[]{375, 300}, new int[]{315, 360}}, new int[][]{new int[]{315, 360}, new int[]{555, 360}, new int[]{435, 240}}, new int[][]{new int[]{375, 180}, new int[]{435, 240}, new int[]{495, 180}}, new int[][]{new int[]{435, 240}, new int[]{555, 360}, new int[]{555, 120}}, new int[][]{new int[]{435, 120}, new int[]{375, 180}, new int[]{495, 180}, new int[]{555, 120}}, new int[][]{new int[]{315, 240}, new int[]{375, 300}, new int[]{435, 240}, new int[]{375, 180}}};

    /**
     * Sixty-six rows of nine ints; rows are sorted by index 7, which runs 0 to 6 then 9, and
     * within each such group by index 8, so its 0s precede its 1s, e.g. rows 13 and 14 close group
     * 1 with index 8 set to 1.
     */
    public static final int[][] ENTRY_DEFINITIONS = {new int[]{1, 80, -1, 0, -1, 4, 0, 0, 0}, new int[]{4, -1, 4, 0, -1, 2, -1, 0, 0}, new int[]{5, 81, -1, 1, -1, 0, 0, 0, 0}, new int[]{3, 84, -1, 0, -1, 1, 0, 0, 0}, new int[]{1, 91, -1, 1, -1, 0, 0, 0, 0}, new int[]{18, 87, -1, 3, -1, 0, -1, 0, 0}, new int[]{2, -1, -1, 1, -1, 0, 0, 0, 1}, new int[]{22, -1, -1, 0, -1, 0, 0, 0, 1}, new int[]{10, 96, -1, -1, 2, 0, 0, 1, 0}, new int[]{1, 50, -1, 7, -1, 0, 0, 1, 0}, new int[]{3, 107, 1, 8, -1, 0, 0, 1, 0}, new int[]{4, -1, 4, 1, -1, 0, -1, 1, 0}, new int[]{3, 93, -1, 2, -1, 0, 0, 1, 0}, new int[]{31, -1, 1, 0, -1, 0, 0, 1, 1}, new int[]{1, 94, -1, 5, -1, 0, 0, 1, 1}, new int[]{18, 87, 1, 0, -1, 0, -1, 2, 0}, new int[]{1, 86, 1, 3, -1, 3, 0, 2, 0}, new int[]{5, 81, -1, 3, -1, 1, 0, 2, 0}, new int[]{1, 92, -1, 4, -1, 0, 0, 2, 0}, new int[]{2, -1, -1, 2, -1, 0, 0, 2, 1}, new int[]{1, 85, -1, 2, -1, 2, 0, 2, 1}, new int[]{3, 91, -1, 5, -1, 0, 0, 3, 0}, new int[]{34, 90, -1, -1, -1, 0, 0, 3, 0}, new int[]{1, 97, -1, 8, -1, 0, 0, 3, 0}, new int[]{3, 105, -1, 4, -1, 0, 0, 3, 0}, new int[]{6, -1, 4, -1, -1, 0, 0, 3, 0}, new int[]{9, -1, -1, -1, -1, 0, -1, 3, 0}, new int[]{4, -1, 4, 2, -1, 0, -1, 3, 0}, new int[]{18, 87, 1, 2, -1, 0, -1, 3, 1}, new int[]{15, -1, 1, -1, -1, 0, 0, 3, 1}, new int[]{5, 81, -1, 0, -1, 1, 0, 4, 0}, new int[]{4, -1, 4, 3, -1, 0, -1, 4, 0}, new int[]{17, 91, -1, -1, -1, 0, -1, 4, 0}, new int[]{22, -1, -1, 1, -1, 0, 0, 4, 0}, new int[]{1, 97, -1, 6, -1, 0, 0, 4, 0}, new int[]{14, 95, 1, 0, -1, 0, 0, 4, 0}, new int[]{2, -1, -1, 0, -1, 0, 0, 4, 1}, new int[]{1, 91, -1, 9, -1, 4, 0, 4, 1}, new int[]{3, 91, -1, 1, -1, 0, 0, 5, 0}, new int[]{10, 96, -1, -1, 3, 0, 0, 5, 0}, new int[]{8, 90, -1, -1, -1, 0, 0, 5, 0}, new int[]{1, 91, -1, 10, -1, 4, 0, 5, 0}, new int[]{10, 96, -1, -1, 4, 0, 0, 5, 0}, new int[]{3, 107, 1, 9, -1, 0, 0, 5, 0}, new int[]{31, -1, 1, 1, -1, 0, 0, 5, 1}, new int[]{25, 103, 1, -1, -1, 0, -1, 5, 1}, new int[]{3, 101, -1, 6, -1, 0, 0, 6, 0}, new int[]{3, 103, -1, 7, -1, 0, 0, 6, 0}, new int[]{1, 85, -1, 12, -1, 4, 0, 6, 0}, new int[]{19, 91, -1, -1, -1, 0, -1, 6, 0}, new int[]{1, 67, -1, 11, -1, 4, 0, 6, 0}, new int[]{23, 106, 1, -1, -1, 0, 0, 6, 1}, new int[]{11, 95, -1, -1, -1, 0, 0, 6, 1}, new int[]{32, -1, -1, -1, -1, 0, 0, 9, 0}, new int[]{12, -1, -1, -1, -1, 0, 0, 9, 0}, new int[]{13, -1, -1, -1, -1, 0, 0, 9, 0}, new int[]{16, -1, 1, -1, -1, 0, 0, 9, 0}, new int[]{24, -1, 1, 0, -1, 0, 0, 9, 0}, new int[]{27, -1, 1, -1, -1, 0, 0, 9, 0}, new int[]{28, -1, 1, -1, -1, 0, 0, 9, 0}, new int[]{29, -1, 1, -1, -1, 0, 0, 9, 0}, new int[]{0, -1, 1, -1, -1, 0, 0, 9, 0}, new int[]{3, 87, -1, 3, -1, 0, 0, 9, 0}, new int[]{5, 81, -1, 2, -1, 0, 0, 9, 0}, new int[]{14, 95, 1, 1, -1, 0, 0, 9, 0}, new int[]{33, -1, 1, 1, -1, 4, 0, 9, 0}};

    /**
     * Nine strictly rising values from 0 to 48, with gaps such as 26 − 8 = 18.
     */
    public static final int[] SECTION_STARTS = {0, 2, 4, 8, 26, 30, 32, 42, 48};

    /**
     * Thirty-four rows; both columns strictly rise and the second value always exceeds the first,
     * ending at {51, 100}.
     */
    public static final int[][] SCORE_THRESHOLDS = {new int[]{1, 2}, new int[]{2, 5}, new int[]{3, 7}, new int[]{4, 10}, new int[]{5, 12}, new int[]{6, 15}, new int[]{9, 18}, new int[]{10, 22}, new int[]{12, 25}, new int[]{13, 29}, new int[]{16, 33}, new int[]{17, 37}, new int[]{18, 41}, new int[]{22, 43}, new int[]{23, 46}, new int[]{24, 48}, new int[]{25, 51}, new int[]{26, 53}, new int[]{27, 56}, new int[]{28, 58}, new int[]{31, 60}, new int[]{33, 63}, new int[]{34, 66}, new int[]{35, 69}, new int[]{36, 72}, new int[]{40, 75}, new int[]{41, 79}, new int[]{43, 82}, new int[]{44, 86}, new int[]{47, 88}, new int[]{48, 91}, new int[]{49, 94}, new int[]{50, 97}, new int[]{51, 100}};

    /**
     * Builds new arrays on each call, so a result is separate from SLOT_POSITIONS; groups 3, 6, 8
     * and 9 hold the same four points, as do groups 5 and 7 with three.
     */
    public static int[][][] createSlotPositions() {
        return new int[][][]{new int[][]{new int[]{48, 190}, new int[]{236, 190}, new int[]{424, 190}, new int[]{612, 190}}, new int[][]{new int[]{100, 170}, new int[]{415, 170}, new int[]{100, 300}, new int[]{415, 300}}, new int[][]{new int[]{240, 120}, new int[]{650, 120}, new int[]{240, 300}, new int[]{650, 350}}, new int[][]{new int[]{90, 170}, new int[]{425, 170}, new int[]{90, 300}, new int[]{425, 300}}, new int[][]{new int[]{43, 180}, new int[]{310, 180}, new int[]{575, 180}}, new int[][]{new int[]{100, 170}, new int[]{400, 170}, new int[]{250, 300}}, new int[][]{new int[]{90, 170}, new int[]{425, 170}, new int[]{90, 300}, new int[]{425, 300}}, new int[][]{new int[]{100, 170}, new int[]{400, 170}, new int[]{250, 300}}, new int[][]{new int[]{90, 170}, new int[]{425, 170}, new int[]{90, 300}, new int[]{425, 300}}, new int[][]{new int[]{90, 170}, new int[]{425, 170}, new int[]{90, 300}, new int[]{425, 300}}};
    }

    /* RGB color values. */
    public static int[] createColors() {
        // Each call returns a new array; COLORS keeps the one made at initialization.
        return new int[]{16773120, 5813247, 1762610, 12206847, 4868682};
    }
}
