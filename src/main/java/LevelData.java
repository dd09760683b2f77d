/*
 * Loads one level's tile grids and path segments from resource files, and holds static tables
 * indexed by level number 0 to 23 that give each level's files, tile set, texts and layer count.
 * loadLevel sets the static currentLevel and file prefix, which loadLayers, loadPaths and
 * applyScreenScale then read, so it must run first. sortPaths and findFloorPath work on the loaded
 * paths, and unload drops everything. Tile grids belong to the instance, while path points,
 * collision flags and the current level are static and shared. Text lookups pick rows by
 * GameConfig.levelPosition and turn any bad index into an error string.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Level/world data storage and tile layer management
public final class LevelData {
    /**
     * Alias of GameConfig.labels, used to fill the tables in the static block.
     */
    private static final String[] strings;
    /**
     * Static; starts at 4 and is rescaled by applyScreenScale.
     */
    static int scaledSize;
    static final int[] itemIds;
    static final String[] hintStrings;
    static final String[] briefStrings;
    private static String[][] introCamText;
    private static String[][] infoText;
    private static String[] tileSetPaths;
    static final int[] levelTileSet;
    static final String[] levelNames;
    /**
     * The level numbers in the menu's order: position i is the level shown as label 59 + i.
     */
    static final int[] levelOrder = { 20, 4, 18, 19, 13, 14, 15, 5, 0, 1, 8, 9, 10, 21, 22, 23 };
    /**
     * Number of extra layer files (.w0, .w1, ...) for each level; tileLayers has room for at most
     * 3.
     */
    static final int[] layerFileCounts;
    private static String[] levelFilePrefixes;
    /**
     * Per-level id lists; levels without entries get empty arrays, not null.
     */
    static final int[][] levelCollisionIds;
    static final int[] levelBackgroundColors;
    static final String[] levelOverlayImages;
    static String currentLevelName;
    /**
     * Base grid from prefix.gfx, indexed [row][column].
     */
    short[][] tileMap;
    /**
     * Up to three extra grids in the same layout, filled by loadLayers; unload empties the slots
     * but keeps this array.
     */
    short[][][] tileLayers;
    /**
     * Each entry is a segment {x1, y1, x2, y2}; pathKinds holds its type at the same index.
     */
    short[][] paths;
    /**
     * Segment type from the .co2 file, at the same index as its entry in paths.
     */
    short[] pathKinds;
    String tileSetName;
    String tileSetPath;
    /**
     * One byte per path segment, allocated zeroed by loadPaths.
     */
    static byte[] collisionFlags;
    /**
     * Point coordinates from the .co2 file, kept as parallel x and y arrays.
     */
    static short[] pathPointsX;
    static short[] pathPointsY;
    static int currentLevel;
    private boolean firstScale;
    private static String[][] cutAwayCamText;
    
    public LevelData() {
        tileLayers = new short[3][][];
        firstScale = true;
    }
    
    /**
     * Classifies a segment {x1, y1, x2, y2}: 0 when the x values match, 1 when the y values match,
     * 2 otherwise. A single point counts as 0.
     */
    private static int pathAxis(final short[] array) {
        if (array[0] == array[2]) {
            return 0;
        }
        if (array[1] == array[3]) {
            return 1;
        }
        return 2;
    }
    
    /**
     * Reads a big-endian grid: a short width, a short height, then height rows of width shorts,
     * each with n added. Example: a 3 by 2 grid is 4 header bytes plus 12 data bytes. A missing
     * resource returns null. A read failure returns the grid as far as it got (null if the header
     * failed), with later rows null and unread cells zero. A failed close returns null.
     */
    private short[][] loadTileGrid(final String s, final int n) {
        short[][] grid = null;
        InputStream inputStream = null;
        try {
            System.out.println("getting resource as stream.");
            inputStream = this.getClass().getResourceAsStream(s);
            if (inputStream == null) {
                System.out.println("loadTileFile: Error reading file: " + s);
                return null;
            }
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final short width = dataInputStream.readShort();
            System.out.println("Got width: " + width);
            final short height = dataInputStream.readShort();
            System.out.println("Got height: " + height);
            grid = new short[height][];
            for (int i = 0; i < height; ++i) {
                grid[i] = new short[width];
                for (int j = 0; j < width; ++j) {
                    // The offset is added to every tile, and the cast back to short wraps any sum
                    // past 32767.
                    final short tile = (short)(dataInputStream.readShort() + n);
                    grid[i][j] = tile;
                }
            }
        }
        catch (Exception ex) {
            return grid;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException ex2) {
                System.out.println("EEK - Unable to close file stream.\n" + ex2);
                return null;
            }
        }
        return grid;
    }
    
    /**
     * n indexes the 24-entry per-level tables (0 to 23). It sets the static current level read by
     * HudRenderer and the other loaders, so it must run before loadLayers, loadPaths and
     * applyScreenScale.
     */
    final void loadLevel(final int n) {
        currentLevel = n;
        currentLevelName = LevelData.levelFilePrefixes[currentLevel];
        final String s = currentLevelName;
        final short tileOffset = 0;
        // Example: level 13 reads /Temple_2.gfx.
        tileMap = this.loadTileGrid(s + ".gfx", tileOffset);
    }
    
    /**
     * Only levels with a positive layerFileCounts entry touch tileLayers; others leave the slots
     * as they were. Slots are cleared first so a level with fewer layers keeps no stale grids.
     * Files are named prefix.w0, prefix.w1 and so on.
     */
    final void loadLayers() {
        final String currentLevelName = LevelData.currentLevelName;
        if (LevelData.layerFileCounts[currentLevel] > 0) {
            for (int i = 0; i < 3; ++i) {
                tileLayers[i] = null;
            }
            for (int j = 0; j < LevelData.layerFileCounts[currentLevel]; ++j) {
                // Example: level 13 has a count of 3 and reads /Temple_2.w0, .w1 and .w2.
                tileLayers[j] = this.loadTileGrid(currentLevelName + ".w" + j, 0);
            }
        }
    }
    
    /**
     * Reads prefix.co2 in this order: a short segment count; for each segment, four shorts x1, y1,
     * x2, y2 and a short type; then a short point count followed by x, y short pairs. A missing
     * file returns with paths unchanged. A read error is swallowed and leaves whatever was read.
     * collisionFlags is sized only after a full read.
     */
    final void loadPaths() {
        final String s = currentLevelName + ".co2";
        try {
            System.out.println("getting resource as stream.");
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            if (resourceAsStream == null) {
                System.out.println("loadPreProcessedCollision: Error reading file: " + s);
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final short boxCount = dataInputStream.readShort();
            paths = new short[boxCount][];
            pathKinds = new short[boxCount];
            for (int i = 0; i < boxCount; ++i) {
                paths[i] = new short[4];
                paths[i][0] = dataInputStream.readShort();
                paths[i][1] = dataInputStream.readShort();
                paths[i][2] = dataInputStream.readShort();
                paths[i][3] = dataInputStream.readShort();
                pathKinds[i] = dataInputStream.readShort();
            }
            final short pointCount = dataInputStream.readShort();
            LevelData.pathPointsX = new short[pointCount];
            LevelData.pathPointsY = new short[pointCount];
            for (int j = 0; j < pointCount; ++j) {
                LevelData.pathPointsX[j] = dataInputStream.readShort();
                LevelData.pathPointsY[j] = dataInputStream.readShort();
            }
            dataInputStream.close();
            LevelData.collisionFlags = new byte[pathKinds.length];
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Converts box coordinates from gridSpacing units to tileSize units, multiplying before
     * dividing so integer division loses less. Example: tileSize 16 and gridSpacing 24 turn 48
     * into 32 and scaledSize 4 into 2. Boxes are rescaled on every call, so call once per
     * loadPaths; scaledSize only on this instance's first call, although the field is static.
     * Needs paths already loaded.
     */
    final void applyScreenScale() {
        tileSetName = "--";
        // The tile image takes two lookups: for example, level 13 maps to set 2,
        // "/tiles_temple_2.png".
        tileSetPath = LevelData.tileSetPaths[LevelData.levelTileSet[currentLevel]];
        if (firstScale) {
            LevelData.scaledSize = LevelData.scaledSize * LevelRenderer.tileSize / LevelRenderer.gridSpacing;
            firstScale = false;
        }
        // When the two sizes match, the scale would be 1, so the loop is skipped.
        if (LevelRenderer.tileSize != LevelRenderer.gridSpacing) {
            for (int i = 0; i < paths.length; ++i) {
                for (int j = 0; j < paths[i].length; ++j) {
                    paths[i][j] = (short)(paths[i][j] * LevelRenderer.tileSize / LevelRenderer.gridSpacing);
                }
            }
        }
    }
    
    /**
     * Bubble sort of paths by pathAxis: vertical, then horizontal, then the rest. Only
     * strictly greater pairs swap, so order within a class is kept. Types swap alongside so
     * indices stay paired. n follows its box through every swap, and its new position is returned.
     */
    final int sortPaths(int n) {
        boolean b = true;
        while (b) {
            b = false;
            for (int i = 0; i < paths.length - 1; ++i) {
                if (pathAxis(paths[i]) > pathAxis(paths[i + 1])) {
                    // Example: axes [2, 0, 1] with n = 0. At i = 0 a swap moves n to 1; at i = 1
                    // another swap moves n to 2, giving [0, 1, 2] and returning 2. An n outside
                    // the array, such as -1, never matches and comes back unchanged.
                    if (i == n) {
                        ++n;
                    }
                    else if (i + 1 == n) {
                        --n;
                    }
                    final short[] box = paths[i];
                    paths[i] = paths[i + 1];
                    paths[i + 1] = box;
                    final short type = pathKinds[i];
                    pathKinds[i] = pathKinds[i + 1];
                    pathKinds[i + 1] = type;
                    b = true;
                }
            }
        }
        return n;
    }
    
    /**
     * Drops every loaded grid and path, including the static point and flag arrays shared by all
     * instances. tileLayers keeps its three slots so loadLayers can fill them again. Rows are
     * nulled before the arrays that hold them.
     */
    final void unload() {
        if (tileMap != null) {
            for (int i = 0; i < tileMap.length; ++i) {
                tileMap[i] = null;
            }
            tileMap = null;
        }
        if (paths != null) {
            for (int j = 0; j < paths.length; ++j) {
                paths[j] = null;
            }
            paths = null;
        }
        pathKinds = null;
        try {
            if (tileLayers != null) {
                for (int k = 0; k < tileLayers.length; ++k) {
                    if (tileLayers[k] != null) {
                        for (int l = 0; l < tileLayers[k].length; ++l) {
                            tileLayers[k][l] = null;
                        }
                        tileLayers[k] = null;
                    }
                }
            }
        }
        catch (Exception ex) {}
        LevelData.pathPointsX = null;
        LevelData.pathPointsY = null;
        LevelData.collisionFlags = null;
    }
    
    /**
     * Levels 13 and 14 lock TriggerDoor.instance; every other level does nothing here.
     */
    static void refreshLevelState() {
        switch (currentLevel) {
            case 13: {
                TriggerDoor.instance.lock();
                break;
            }
            case 14: {
                TriggerDoor.instance.lock();
                break;
            }
        }
    }
    
    /**
     * Rows are picked by GameConfig.levelPosition, not by level. An out-of-range row or entry
     * returns a readable error string instead of throwing.
     */
    static String getCutAwayCamText(final int n) {
        try {
            return LevelData.cutAwayCamText[GameConfig.levelPosition][n];
        }
        catch (Exception ex) {
            return "Error getting cut away cam string: " + n + " level " + currentLevel + " index: " + GameConfig.levelPosition;
        }
    }
    
    /**
     * Same row rule and fallback as getCutAwayCamText, applied to the intro texts.
     */
    static String getIntroCamText(final int n) {
        try {
            return LevelData.introCamText[GameConfig.levelPosition][n];
        }
        catch (Exception ex) {
            return "Error getting introcam string: " + n + " level " + currentLevel + " index: " + GameConfig.levelPosition;
        }
    }
    
    /**
     * Same fallback; rows 1 and 3 are empty arrays, so any index in those rows returns the error
     * string.
     */
    static String getInfoText(final int n) {
        try {
            return LevelData.infoText[GameConfig.levelPosition][n];
        }
        catch (Exception ex) {
            return "Error getting info string: " + n + " level " + currentLevel + " index: " + GameConfig.levelPosition;
        }
    }
    
    // Index of the horizontal path lying at height y and spanning x, or -1
    final int findFloorPath(final int x, final int y, final short reserved) {
        // Endpoints may come in either order and the range is inclusive. The first match in array
        // order wins, so sortPaths decides which path is found when several overlap.
        for (int i = 0; i < paths.length; ++i) {
            final short[] box = paths[i];
            // Only horizontal segments at exactly height y qualify; vertical and sloped segments
            // are skipped.
            if (box[1] == box[3] && box[1] == y) {
                short left;
                short right;
                if (box[0] < box[2]) {
                    left = box[0];
                    right = box[2];
                }
                else {
                    left = box[2];
                    right = box[0];
                }
                if (x >= left && x <= right) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    static {
        // Fills the tables. Each one indexed by level number has 24 entries, so a level past 23
        // throws on lookup. Labels come from GameConfig.labels, which must be filled before this
        // class initialises.
        strings = GameConfig.labels;
        LevelData.scaledSize = 4;
        itemIds = new int[] { 20, 4, 18, 5, 0, 21, 22 };
        // Hint and brief texts are indexed by level number, with "" for levels that have none.
        hintStrings = new String[] { LevelData.strings[99], LevelData.strings[100], "", "", LevelData.strings[92], LevelData.strings[98], "", "", LevelData.strings[101], LevelData.strings[102], LevelData.strings[103], "", "", LevelData.strings[95], LevelData.strings[96], LevelData.strings[97], "", "", LevelData.strings[93], LevelData.strings[94], LevelData.strings[91], LevelData.strings[104], LevelData.strings[105], LevelData.strings[106] };
        briefStrings = new String[] { LevelData.strings[83], LevelData.strings[84], "", "", LevelData.strings[76], LevelData.strings[82], "", "", LevelData.strings[85], LevelData.strings[86], LevelData.strings[87], "", "Stiletto soars into the sky on his jet-pack, winging the artifact back to the Baron.\n\nCan our fearless freedom fighters catch the careening criminal crow?", LevelData.strings[79], LevelData.strings[80], LevelData.strings[81], "", "", LevelData.strings[77], LevelData.strings[78], LevelData.strings[75], LevelData.strings[88], LevelData.strings[89], LevelData.strings[90] };
        introCamText = new String[][] { { "C~" + LevelData.strings[107] + "\nD~" + LevelData.strings[108] + "\nP~" + LevelData.strings[109], "D~" + LevelData.strings[110], "", "D~" + LevelData.strings[111] }, { LevelData.strings[112], LevelData.strings[113], LevelData.strings[114] }, { LevelData.strings[115], LevelData.strings[116], LevelData.strings[117] }, { "" }, { "", "", "D~" + LevelData.strings[142] }, { LevelData.strings[157] }, { LevelData.strings[158], "", LevelData.strings[159], LevelData.strings[160], "", LevelData.strings[161] } };
        infoText = new String[][] { { LevelData.strings[200], "Q~" + LevelData.strings[201], "Q~" + LevelData.strings[202], LevelData.strings[203], LevelData.strings[204], LevelData.strings[205], LevelData.strings[206], LevelData.strings[207], LevelData.strings[208], LevelData.strings[209], "Q~" + LevelData.strings[211], "Q~" + LevelData.strings[212], "P~" + LevelData.strings[213] + "\nD~" + LevelData.strings[214], LevelData.strings[215], LevelData.strings[216] }, new String[0], { LevelData.strings[217], LevelData.strings[218], "Q~" + LevelData.strings[219], "Q~" + LevelData.strings[220] }, new String[0], { LevelData.strings[222] }, { LevelData.strings[227] }, { LevelData.strings[228], LevelData.strings[229] } };
        // Seven tile images; levelTileSet picks one for each level by index.
        tileSetPaths = new String[] { "/tiles_Sewers1.png", "/tiles_weathertorium1.png", "/tiles_temple_2.png", "/tiles_museum_3.png", "/tiles_hq.png", "/tiles_Space_Base_1.png", "/tiles_Vehicle_minigame.png" };
        levelTileSet = new int[] { 4, 4, 4, 4, 0, 0, 0, 0, 1, 1, 1, 1, 6, 2, 2, 2, 3, 3, 3, 3, 4, 5, 5, 5 };
        levelNames = new String[] { LevelData.strings[67], LevelData.strings[68], "COLONEL K 3", "COLONEL K 4", LevelData.strings[60], LevelData.strings[66], "SEWERS 3", "SEWERS 4", LevelData.strings[69], LevelData.strings[70], LevelData.strings[71], "WEATHERTORIUM 4", "VEHICLE MINIGAME", LevelData.strings[63], LevelData.strings[64], LevelData.strings[65], "MUSEUM 1", "MUSEUM 2", LevelData.strings[61], LevelData.strings[62], LevelData.strings[59], LevelData.strings[72], LevelData.strings[73], LevelData.strings[74] };
        // Only levels 8 to 11 (two layers each), 13 (three) and 14 (one) have layer files.
        layerFileCounts = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        LevelData.levelFilePrefixes = new String[] { "/ColonelK_1", "/ColonelK_2", "/ColonelK_3", "/ColonelK_4", "/Museum_Sewers_1", "/Museum_Sewers_2", "/Museum_Sewers_3", "/Museum_Sewers_4", "/Weathertorium_1", "/Weathertorium_2", "/Weathertorium_3", "/Weathertorium_4", "/Vehicle_1", "/Temple_2", "/Temple_3", "/Ancient_Temple_4", "/Museum_1", "/Museum_2", "/Museum_3", "/Museum_4", "/HQ", "/Space_Base_1", "/Space_Base_2", "/Space_Base_3" };
        levelCollisionIds = new int[][] { new int[0], new int[0], new int[0], new int[0], { 45, 46, 47, 48, 49, 50, 51 }, { 45, 46, 47, 48, 49, 50, 51 }, { 45, 46, 47, 48, 49, 50, 51 }, { 45, 46, 47, 48, 49, 50, 51 }, { 90, 91, 100 }, { 90, 91, 100 }, { 90, 91, 100 }, { 90, 91, 100 }, new int[0], { 198, 210 }, { 198, 210 }, { 198, 210 }, new int[0], new int[0], new int[0], new int[0], new int[0], { 119 }, { 119 }, { 119 } };
        // Every level's background colour is 0 and every overlay entry is null.
        levelBackgroundColors = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        levelOverlayImages = new String[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };
        LevelData.currentLevelName = "";
        LevelData.currentLevel = 0;
        // Seven rows indexed by GameConfig.levelPosition, matching introCamText and infoText.
        LevelData.cutAwayCamText = new String[][] { { LevelData.strings[166], LevelData.strings[167], LevelData.strings[168], LevelData.strings[169], "Q~" + LevelData.strings[170] }, { LevelData.strings[171], LevelData.strings[172], "", "", "", LevelData.strings[173] }, { LevelData.strings[174], LevelData.strings[175], "" }, { "", "D~" + LevelData.strings[184], "", "" }, { "", "Q~" + LevelData.strings[185], "", "C~" + LevelData.strings[186] + "\nD~" + LevelData.strings[187], "", "", "" }, { "", "", "", "", "", LevelData.strings[197] }, { LevelData.strings[198], "", "", LevelData.strings[199], "", "", "" } };
    }
}
