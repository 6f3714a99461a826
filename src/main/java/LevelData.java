/**
 * Holds the program's fixed numeric tables as package-private static final int arrays, with two
 * static helper methods as its only code, and it cannot be instantiated because it is abstract.
 * Every field is filled once, in declaration order, when the class is first initialized;
 * levelTables and colorPalette get their values from initLevelTables and initColorPalette at that
 * point. Readers index the arrays directly, and many nested tables have rows of differing lengths,
 * including empty ones (pathSegments[1], outlinePoints[1], arcPaths[2]). Bounds must therefore
 * come from each row's own length. Because final fixes only the array reference, a write to any
 * element changes it for every reader.
 */
abstract class LevelData
{
    /**
     * initialCounts3 and initialCounts3B hold equal values but are separate arrays, so a write to
     * one never shows in the other, and comparing them with == is false.
     */
    static final int[] initialCounts3 = { 0, 0, 0 };
    /**
     * This is a separate three-value array from initialCounts3, not an alias of it.
     */
    static final int[] initialCounts3B = { 0, 0, 0 };
    
    // Zero-filled four-value arrays
    static final int[] zeroSlots4 = { 0, 0, 0, 0 };
    /**
     * This array is distinct from zeroSlots4 even though the contents match, so each can be
     * changed on its own.
     */
    static final int[] zeroSlots4B = { 0, 0, 0, 0 };
    
    /**
     * The four values strictly increase, and the table has the same length as gridSizes,
     * indexSteps and scaleSteps, so one index from 0 to 3 fits all four.
     */
    static final int[] stepIncrements = { 1, 2, 5, 8 };
    
    // Zero-filled five-value arrays
    static final int[] zeroSlots5 = { 0, 0, 0, 0, 0 };
    /**
     * This five-value array is a separate object from zeroSlots5, and its length matches the five
     * entries of startPoints.
     */
    static final int[] zeroSlots5B = { 0, 0, 0, 0, 0 };
    
    // Five x,y points
    static final int[][] startPoints = {
        { 257, 68 }, { 257, 186 }, { 198, 127 },
        { 316, 127 }, { 257, 245 }
    };
    
    // Digit sequence (1-9, then 0)
    static final int[] digitSequence = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 0
    };
    
    // Sparse flag array with a single non‑zero entry (index 4)
    static final int[] sparseFlags13 = {
        0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /**
     * The thirteen values give this array the same length as sparseFlags13, so an index valid in
     * one is valid in the other.
     */
    static final int[] levelParams = {
        5, 7, 1700, 1, 858, 9, 15, 8, 8, 2, 48, 140, 18
    };
    
    // 8 entries of four values each, the first being the entry's index
    static final int[][] hotspotRects = {
        { 0, 477, 97, 0 }, { 1, 483, 209, 0 }, { 2, 527, 166, 180 },
        { 3, 507, 30, 315 }, { 4, 553, 111, 270 }, { 5, 464, 40, 0 },
        { 6, 538, 69, 225 }, { 7, 15, 7, 0 }
    };
    
    // Bounding boxes: {x, y, width, height}
    static final int[][] hitBoxes = {
        { -20, -18, 40, 40 }, { -23, -15, 41, 45 }, { -20, -23, 47, 45 },
        { -20, -16, 40, 30 }, { -27, -20, 47, 40 }, { -21, -10, 40, 40 },
        { -18, -16, 39, 33 }, { 0, 0, 0, 0 }
    };
   
    // Level tables – three groups of 7 arrays each
    static final int[][][] levelTables = initLevelTables();
    
    // Three sets of 7 arrays each
    static final int[][][] animationFrames = {
        { {0,0,0},{0,180,270,90,270,90,0,180},
          {180,0,90,270,90,270,180,0},{225,45,135},
          {0,180,90,0},{180,0,0,90},
          {225,45,225,45,315,135} },
        { {0},{0,180,270,90},{180,0,90,270},{135},
          {270,180},{180,270},{225,45} },
        { {0},{0,180,90,270},{180,0,270,90},{135},
          {0,0},{0,0},{225,45} }
    };
    
    // Polygons as x,y point lists: 5 groups of 8 polygons each
    static final int[][][] collisionBoxes = {
        { {-19,-43,42,18,-19,18},{-29,-1,14,-44,14,42},
          {-20,-22,43,-22,-20,41},{-44,17,-1,-26,42,17},
          {-42,-22,21,-22,21,41},{-18,-43,25,0,-18,43},
          {-49,21,14,-42,14,21},{-44,-18,44,-18,0,26} },
        { {-12,-37,17,-8,17,55,-12,26},{-24,-1,19,-44,19,-1,-24,42},
          {-18,-12,45,-12,16,17,-47,17},{-45,-22,-2,-22,42,22,-1,22},
          {-15,-41,14,-12,14,51,-15,22},{-21,0,23,-44,23,-1,-21,43},
          {-18,-12,45,-12,16,17,-47,17},{-43,-16,0,-16,44,28,1,28} },
        { {-27,-56,67,38,-27,38},{-44,0,22,-67,22,66},
          {-37,-28,57,-28,-37,66},{-67,29,0,-37,66,29},
          {-61,-27,33,-27,33,67},{-27,-67,39,-1,-27,66},
          {-65,33,29,-61,29,33},{-67,-21,66,-21,0,45} },
        { {-22,-21,23,-21,23,24,-22,24},{-31,-1,1,-32,34,0,1,32},
          {-22,-21,23,-21,23,24,-22,24},{-31,-1,1,-32,34,0,1,32},
          {-22,-21,23,-21,23,24,-22,24},{-31,-1,1,-32,34,0,1,32},
          {-22,-21,23,-21,23,24,-22,24},{-31,-1,1,-32,34,0,1,32} },
        { {-12,-19,28,21,-12,21},{-18,2,10,-26,10,30},
          {-15,-17,25,-17,-15,23},{-28,9,0,-19,28,9},
          {-26,-14,14,-14,14,26},{-15,-29,13,-1,-15,27},
          {-31,12,9,-28,9,12},{-28,-9,28,-9,0,19} }
    };

    // Path segments as x,y point lists, three groups
    static final int[][][] pathSegments = {
        { {76,27,185,27,240,83,240,136,185,191,129,191,76,138},
          {240,83,295,136,240,136} },
        {}, // empty for this entry
        { {22,60,77,60,77,113,22,113},{24,166,77,113,75,168,24,219},
          {77,60,133,4,242,113,77,113},{77,113,187,113,242,168,75,168} }
    };

    // Outline points for the shapes
    static final int[][] outlinePoints = {
        { 76, 27, 185, 27, 295, 136, 240, 136, 185, 191, 129, 191, 76, 138 },
        {},
        { 22, 60, 77, 60, 133, 4, 242, 113, 187, 113, 242, 168, 75, 168, 24, 219, 24, 166, 77, 113, 22, 113 }
    };
    
    // Button positions, 10 sets
    static final int[][][] buttonPositions = {
        { {26,82},{127,82},{228,82},{329,82} }, { {62,77},{247,77},{62,145},{247,145} },
        { {140,80},{327,80},{140,140},{327,145} }, { {30,57},{255,57},{30,155},{255,155} },
        { {40,85},{172,85},{310,85} }, { {30,57},{255,57},{142,155} },
        { {30,57},{255,57},{30,155},{255,155} }, { {30,57},{255,57},{142,155} },
        { {30,57},{255,57},{30,155},{255,155} }, { {80,77},{235,77},{80,145},{235,145} }
    };
    
    // Type and subtype codes (10 entries each)
    static final int[] typeCodes = { 1, 2, 0, 2, 1, 2, 2, 2, 2, 2 };
    /**
     * It has the same length as typeCodes, thresholds and the ten buttonPositions sets, and like
     * typeCodes it holds only 0, 1 or 2. Both tables can be read with one index from 0 to 9.
     */
    static final int[] subtypeCodes = { 2, 1, 1, 2, 2, 0, 2, 2, 2, 0 };
    
    // Threshold values (10 entries)
    static final int[] thresholds = { 14, 22, 31, 40, 50, 70, 76, 88, 88, 92 };
    
    // Menu panel coordinates (3 panels, each with x,y)
    static final int[][] menuPositions = {
        { 210, 203 }, { 345, 203 }, { 480, 203 }
    };
    
    // Grid dimensions (4 entries)
    static final int[][] gridSizes = {
        { 4, 3, 1 }, { 6, 5, 1 }, { 8, 5, 3 }, { 10, 7, 3 }
    };
    
    /**
     * Each entry is one more than the one before it, from 2 to 5, and the four entries line up
     * with the four rows of gridSizes.
     */
    static final int[] indexSteps = { 2, 3, 4, 5 };
    
    // Four groups of four-value rows
    static final int[][][] stateTransitions = {
        { {9,2,0,0},{9,4,2,0},{7,6,0,0},{11,6,0,0} },
        { {5,2,2,0},{5,4,2,0},{5,6,2,0},{9,3,2,0},{9,5,2,0},{13,4,2,0} },
        { {8,3,2,0},{4,4,2,0},{8,5,2,0} },
        { {5,4,2,0},{9,4,2,0},{7,0,2,0},{4,2,4,0},{8,2,4,0},{10,6,4,0},
          {6,2,5,0},{10,2,5,0},{8,6,5,0} }
    };
    
    // Spawn route definitions in four groups
    // Each route is a list of four-value steps
    static final int[][][][] spawnRoutes = {
        { { {1,11,4,2},{2,13,2,0} }, { {1,7,4,2},{3,5,2,0} } },
        { { {0,13,2,2},{2,13,6,2} }, { {0,13,6,2},{2,13,2,2} },
          { {5,9,1,2},{2,1,3,2} },   { {2,9,1,2},{5,1,3,2} },
          { {5,1,5,2},{0,9,7,2} },   { {0,1,5,2},{5,9,7,2} } },
        { { {1,12,4,2} } },
        { { {0,11,0,2},{3,12,2,4} } }
    };
    
    /**
     * Both rows hold the same six values, so the row chosen does not change the result. Every
     * value lies from 0 to 3, as in branchTables.
     */
    static final int[][] pairTable = {
        { 1, 0, 2, 0, 3, 1 },
        { 1, 0, 2, 0, 3, 1 }
    };
    
    /**
     * The two groups have different row counts, 2 and 5, so a row index valid for group 1 can
     * overrun group 0: branchTables[0][2] throws ArrayIndexOutOfBoundsException. In group 1, rows
     * 2 and 3 are identical.
     */
    static final int[][][] branchTables = {
        // First group: 2 tables, 6 values each
        {
            { 1, 3, 0, 2, 0, 1 },
            { 1, 0, 3, 0, 2, 1 }
        },
        // Second group: 5 tables, 6 values each
        {
            { 0, 1, 2, 0, 3, 1 },
            { 0, 2, 0, 1, 3, 1 },
            { 1, 2, 0, 3, 1, 0 },
            { 1, 2, 0, 3, 1, 0 },
            { 0, 2, 1, 3, 1, 0 }
        }
    };
    
    /**
     * The twelve entries form three runs of four, so index / 4 picks the run. For example, index 6
     * gives 6 / 4 = 1, the second run, whose value is 2, and index 9 gives run 2, whose value is
     * 0.
     */
    static final int[] groupIds = {
        1, 1, 1, 1,
        2, 2, 2, 2,
        0, 0, 0, 0
    };
    
    /**
     * The rows have lengths 7, 5, 7 and 5, and each has its single 0 in the middle position: index
     * 3 in the seven-value rows and index 2 in the five-value rows.
     */
    static final int[][] sequenceA = {
        { 1, 1, 1, 0, 2, 2, 2 },
        { 3, 1, 0, 4, 2 },
        { 5, 3, 1, 0, 4, 2, 6 },
        { 1, 1, 0, 2, 2 }
    };
    
    /**
     * Each row here is the same row of sequenceA in reverse order. For example, sequenceA[1] =
     * {3,1,0,4,2} reversed gives {2,4,0,1,3}, which keeps the 0 at the centre.
     */
    static final int[][] sequenceB = {
        { 2, 2, 2, 0, 1, 1, 1 },
        { 2, 4, 0, 1, 3 },
        { 6, 2, 4, 0, 1, 3, 5 },
        { 2, 2, 0, 1, 1 }
    };
    
    // Scale steps (4 entries)
    static final int[] scaleSteps = { 15, 22, 30, 37 };
    
    // Visibility flags (4x4 for set 0, 3x3 for set 1)
    static final int[][][] visibilityMasks = {
        {
            { 1, 0, 1, 0 },
            { 0, 1, 0, 1 },
            { 0, 1, 0, 1 },
            { 1, 0, 1, 0 }
        },
        {
            { 1, 0, 1 },
            { 0, 1, 0 },
            { 0, 1, 0 }
        }
    };
    
    // Order tables (1x3x3 for group 0)
    static final int[][][] orderTable = {
        {
            { 1, 3, 2 },
            { 2, 1, 3 },
            { 3, 1, 2 }
        }
    };
    
    // Lookup tables (two 3x3 sets)
    static final int[][] lookupA = {
        { 1, 0, 2 },
        { 0, 0, 0 },
        { 1, 0, 2 }
    };
    /**
     * Each row is the matching lookupA row reversed: {1,0,2} becomes {2,0,1}. The middle row is
     * all zeros in both tables.
     */
    static final int[][] lookupB = {
        { 2, 0, 1 },
        { 0, 0, 0 },
        { 2, 0, 1 }
    };
    
    // Speed / width / height pairs
    static final int[] speedPair = { 45, 37 };
    /**
     * Like speedPair, this has two entries, so it is read only with index 0 or 1.
     */
    static final int[] widthPair  = { 5, 6 };
    /**
     * It pairs with widthPair entry for entry; both are two values long, and index 1 holds 6 in
     * each.
     */
    static final int[] heightPair = { 4, 6 };
    
    // Anchor positions for 3 reference points
    static final int[][] anchorPoints = {
        { 105, 90 }, { 102, 87 }, { 120, 105 }
    };
    
    // Arc paths (3, 4 and 0 points)
    static final int[][][] arcPaths = {
        {
            { 120, 264 }, { 210, 105 }, { 306, 264 }
        },
        {
            { 118, 103 }, { 270, 103 }, { 270, 258 }, { 118, 258 }
        },
        {} // empty for index 2
    };
    
    // Index mappings (2 values each)
    static final int[] xIndices = { 2, 3 };
    /**
     * The two values are read with index 0 or 1, like xIndices, whose first entry is also 2.
     */
    static final int[] yIndices = { 2, 5 };
    /**
     * It has two entries like xIndices and yIndices, but both of its values differ from theirs at
     * the same index.
     */
    static final int[] zIndices = { 1, 4 };
    
    // Colour palette (5 colours)
    static final int[] colorPalette = initColorPalette();
    
    /**
     * Fourteen groups mostly of three points, but groups 5, 6, 12 and 13 have four, so loops must
     * use waypointGroups[g].length rather than a fixed 3. Every coordinate here is a multiple of
     * 15: for example, 435 is 29 × 15 and 345 is 23 × 15.
     */
    static final int[][][] waypointGroups = {
        // Group 0
        {
            {75, 90},
            {255, 90},
            {165, 180}
        },
        // Group 1
        {
            {255, 90},
            {255, 270},
            {165, 180}
        },
        // Group 2
        {
            {75, 180},
            {75, 270},
            {165, 270}
        },
        // Group 3
        {
            {120, 135},
            {120, 225},
            {165, 180}
        },
        // Group 4
        {
            {165, 270},
            {210, 225},
            {255, 270}
        },
        // Group 5 (4 points)
        {
            {75, 90},
            {75, 180},
            {120, 225},
            {120, 135}
        },
        // Group 6 (4 points)
        {
            {165, 180},
            {120, 225},
            {165, 270},
            {210, 225}
        },
        // Group 7
        {
            {255, 90},
            {255, 180},
            {345, 90}
        },
        // Group 8
        {
            {255, 180},
            {300, 225},
            {255, 270}
        },
        // Group 9
        {
            {255, 270},
            {435, 270},
            {345, 180}
        },
        // Group 10
        {
            {300, 135},
            {345, 180},
            {390, 135}
        },
        // Group 11
        {
            {345, 180},
            {435, 270},
            {435, 90}
        },
        // Group 12 (4 points)
        {
            {345, 90},
            {300, 135},
            {390, 135},
            {435, 90}
        },
        // Group 13 (4 points)
        {
            {255, 180},
            {300, 225},
            {345, 180},
            {300, 135}
        }
    };
    
    // 66 records of 9 values each
    static final int[][] entityRecords = {
        { 1,80,-1,0,-1,4,0,0,0 }, { 4,-1,4,0,-1,2,-1,0,0 }, { 5,81,-1,1,-1,0,0,0,0 }, { 3,84,-1,0,-1,1,0,0,0 },
        { 1,91,-1,1,-1,0,0,0,0 }, { 18,87,-1,3,-1,0,-1,0,0 }, { 2,-1,-1,1,-1,0,0,0,1 }, { 22,-1,-1,0,-1,0,0,0,1 },
        { 10,96,-1,-1,2,0,0,1,0 }, { 1,50,-1,7,-1,0,0,1,0 }, { 3,107,1,8,-1,0,0,1,0 }, { 4,-1,4,1,-1,0,-1,1,0 },
        { 3,93,-1,2,-1,0,0,1,0 }, { 31,-1,1,0,-1,0,0,1,1 }, { 1,94,-1,5,-1,0,0,1,1 }, { 18,87,1,0,-1,0,-1,2,0 },
        { 1,86,1,3,-1,3,0,2,0 }, { 5,81,-1,3,-1,1,0,2,0 }, { 1,92,-1,4,-1,0,0,2,0 }, { 2,-1,-1,2,-1,0,0,2,1 },
        { 1,85,-1,2,-1,2,0,2,1 }, { 3,91,-1,5,-1,0,0,3,0 }, { 34,90,-1,-1,-1,0,0,3,0 }, { 1,97,-1,8,-1,0,0,3,0 },
        { 3,105,-1,4,-1,0,0,3,0 }, { 6,-1,4,-1,-1,0,0,3,0 }, { 9,-1,-1,-1,-1,0,-1,3,0 }, { 4,-1,4,2,-1,0,-1,3,0 },
        { 18,87,1,2,-1,0,-1,3,1 }, { 15,-1,1,-1,-1,0,0,3,1 }, { 5,81,-1,0,-1,1,0,4,0 }, { 4,-1,4,3,-1,0,-1,4,0 },
        { 17,91,-1,-1,-1,0,-1,4,0 }, { 22,-1,-1,1,-1,0,0,4,0 }, { 1,97,-1,6,-1,0,0,4,0 }, { 14,95,1,0,-1,0,0,4,0 },
        { 2,-1,-1,0,-1,0,0,4,1 }, { 1,91,-1,9,-1,4,0,4,1 }, { 3,91,-1,1,-1,0,0,5,0 }, { 10,96,-1,-1,3,0,0,5,0 },
        { 8,90,-1,-1,-1,0,0,5,0 }, { 1,91,-1,10,-1,4,0,5,0 }, { 10,96,-1,-1,4,0,0,5,0 }, { 3,107,1,9,-1,0,0,5,0 },
        { 31,-1,1,1,-1,0,0,5,1 }, { 25,103,1,-1,-1,0,-1,5,1 }, { 3,101,-1,6,-1,0,0,6,0 }, { 3,103,-1,7,-1,0,0,6,0 },
        { 1,85,-1,12,-1,4,0,6,0 }, { 19,91,-1,-1,-1,0,-1,6,0 }, { 1,67,-1,11,-1,4,0,6,0 }, { 23,106,1,-1,-1,0,0,6,1 },
        { 11,95,-1,-1,-1,0,0,6,1 }, { 32,-1,-1,-1,-1,0,0,9,0 }, { 12,-1,-1,-1,-1,0,0,9,0 }, { 13,-1,-1,-1,-1,0,0,9,0 },
        { 16,-1,1,-1,-1,0,0,9,0 }, { 24,-1,1,0,-1,0,0,9,0 }, { 27,-1,1,-1,-1,0,0,9,0 }, { 28,-1,1,-1,-1,0,0,9,0 },
        { 29,-1,1,-1,-1,0,0,9,0 }, { 0,-1,1,-1,-1,0,0,9,0 }, { 3,87,-1,3,-1,0,0,9,0 }, { 5,81,-1,2,-1,0,0,9,0 },
        { 14,95,1,1,-1,0,0,9,0 }, { 33,-1,1,1,-1,4,0,9,0 }
    };
    
    // Starting offsets (9 entries)
    static final int[] offsetTable = { 0, 2, 4, 8, 26, 30, 32, 42, 48 };
    
    /**
     * There are 34 pairs, and both columns strictly increase from row to row, running from {1,2}
     * to {51,100}. Either column can therefore be searched in order or by binary search without
     * sorting first.
     */
    static final int[][] spawnTimings = {
        {1,2},{2,5},{3,7},{4,10},{5,12},{6,15},{9,18},{10,22},
        {12,25},{13,29},{16,33},{17,37},{18,41},{22,43},{23,46},{24,48},
        {25,51},{26,53},{27,56},{28,58},{31,60},{33,63},{34,66},{35,69},
        {36,72},{40,75},{41,79},{43,82},{44,86},{47,88},{48,91},{49,94},{50,97},{51,100}
    };

    /**
     * Builds three groups of seven rows each, the same group shape as animationFrames. Every row
     * has an even number of values, from 2 up to 16. The method reads no other static field, so
     * its place in the initialization order does not affect the result.
     */
    static int[][][] initLevelTables()
    {
        // Every call allocates new nested arrays, so calling this again later yields copies that
        // share nothing with levelTables.
        return new int[][][] {
            { {173,159,172,49,117,105},
              {122,90,164,54,167,96,132,56,222,152,188,111,177,146,219,110},
              {164,54,122,90,132,56,167,96,188,111,222,152,219,110,177,146},
              {223,76,126,135,145,54},{242,170,126,152,110,44,218,52},
              {126,152,242,170,218,52,110,44},{227,132,227,132,116,80,116,80,198,42,198,49} },
            { {96,57},{156,97,199,63,202,103,166,64},{199,63,156,97,166,64,202,103},{181,175},
              {56,69,105,103},{105,103,56,69},{263,58,263,58} },
            { {63,82},{123,122,165,86,134,87,168,121},{165,86,123,122,168,121,134,87},{147,33},
              {220,140,220,85},{220,85,220,140},{64,164,64,164} }
        };
    }

    /**
     * Called once by the colorPalette initializer during class initialization, and, like
     * initLevelTables, it depends on no other field.
     */
    static int[] initColorPalette()
    {
        // A new five-element array is created for each call. Its length matches the five colours
        // the colorPalette comment describes.
        return new int[] { 16773120, 5813247, 1762610, 12206847, 4868682 };
    }
}
