/*
 * Holds the game's shared settings and state in static fields that other classes read and write
 * directly. GameScreen3.initGame fills many of them from application properties at startup. The
 * run loop reads the render, slow-frame and frame-count values on each pass, and saving writes
 * appVersion ahead of the saved data. The language tables are parallel arrays selected by
 * languageIndex.
 */
import javax.microedition.lcdui.Image;

/**
 * GameConfig – Static configuration, constants, sprite references, and
 * global application state.
 */
public final class GameConfig
{
    // ---------------------------------------------------------------
    //  Control flags
    // ---------------------------------------------------------------
    public static boolean musicOn;
    /**
     * Also divides stateTicks in ElectricBeam.tick, so it must not be 0. initGame sets it to
     * 15, which gives a 3-frame key cooldown.
     */
    public static int inputDelayFrames;
    public static int shownScreenCode;
    public static int screenCode;

    // ---------------------------------------------------------------
    //  Debug / rendering flags
    // ---------------------------------------------------------------
    public static int frameCount = 0;
    /**
     * The run loop flags any frame taking longer than this many milliseconds and calls pauseGame
     * on the next pass, so 5000 means a five-second stall.
     */
    public static int slowFrameThresholdMs = 5000;
    public static boolean debugMode = false;
    /**
     * When false, the run loop skips paint and flushGraphics while updates go on.
     */
    public static boolean renderEnabled = true;
    /**
     * Starts true, but initGame resets it to false unless the SHS-CHEAT property is exactly
     * "true".
     */
    public static boolean cheatMode = true;

    // ---------------------------------------------------------------
    //  Screen layout and session data
    // ---------------------------------------------------------------
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Set from MIDlet-Version, or 9.9.9 when that property is absent. saveGame writes it first and
     * loadGame clears the data when the stored version differs, so a version change discards
     * earlier saves.
     */
    public static String appVersion;
    public static int softKeyBarHeight;
    public static String playerName;

    // ---------------------------------------------------------------
    //  Operator / misc flags
    // ---------------------------------------------------------------
    public static int operatorMode;
    /**
     * The operator fields are filled only when the Operator-Mode property is present and not "0";
     * otherwise operatorMode is set to 0 and the strings keep their earlier values.
     */
    public static String operatorMenu;
    public static String operatorUrl;
    public static String operatorPrompt;
    public static String operatorLogo;
    /**
     * initGame sets this to true at startup.
     */
    public static boolean operatorRequestEnabled;
    public static boolean operatorConfirmed;
    public static Image logoImage;

    // ---------------------------------------------------------------
    //  Gameplay state
    // ---------------------------------------------------------------
    public static boolean inGame;
    public static boolean returnToMainMenu;
    public static int levelPosition;
    public static int unlockedLevels;
    public static int[] bestScores;
    public static int[][] levelMarks;
    public static int[][] collectedCounts;
    public static long[] bestTimes;
    public static int soundOption;

    // ---------------------------------------------------------------
    //  Fonts
    // ---------------------------------------------------------------
    public static BitmapFont smallFont;
    /**
     * initGame loads this with colour 0x561400 and points smallFont at the same object, so both
     * names draw with one font.
     */
    public static BitmapFont largeFont;

    // ---------------------------------------------------------------
    //  In-game messages / labels
    // ---------------------------------------------------------------
    public static String[] labels;

    // ---------------------------------------------------------------
    //  Soft-key sets
    // ---------------------------------------------------------------
    public static Button selectBackKeys;
    public static Button selectExitKeys;
    public static Button backKeys;
    public static Button changeExitKeys;
    public static Button changeBackKeys;
    public static Button noKeys;
    public static Button selectKeys;
    public static Button continueKeys;
    public static Button menuKeys;
    public static Button useMenuKeys;
    public static Button skipMenuKeys;
    public static Button yesNoKeys;
    public static Button dmMenuKeys;
    public static Button penfoldMenuKeys;

    // ---------------------------------------------------------------
    //  Text / label strings
    // ---------------------------------------------------------------
    public static String defaultLanguage;
    /**
     * Index into languageCodes and every text table below. initGame sets it from Default-Language,
     * so "de" gives 3, and leaves it unchanged when that code is not in its list.
     */
    public static int languageIndex;
    /**
     * Maps each position in initGame's five-language list to that language's index in
     * languageCodes.
     */
    public static int[] languageIndexes;
    /**
     * Each text table has seven entries in this order; index 6 uses the English wording everywhere
     * except its name.
     */
    public static String[] languageCodes = {"en", "fr", "it", "de", "es", "pt", "au"};
    public static String[] languageNames = {
        "English", "Francais", "Italiano", "Deutsch",
        "Espanol", "Portugu\u00c3\u00aas", "Australian"
    };
    public static String[] selectLabels = {
        "Select", "S\u00c3\u00a9lect.", "Scegli", "W\u00c3\u00a4hlen",
        "Sel.", "Selec.", "Select"
    };
    /**
     * paint draws the entry for the current language, centred, until the game thread has started.
     */
    public static String[] waitMessages = {
        "Please wait...", "Patience...", "Attendere...", "Bitte warten...",
        "Espera...", "Aguarda...", "Please wait..."
    };
    /**
     * initGame wraps the current entry to 85% of the canvas width, and paint shows it while
     * appReady is false.
     */
    public static String[] orientationMessages = {
        "Please change the orientation of the screen to view this application",
        "Veuillez modifier l'orientation de l'\u00c3\u00a9cran pour voir cette application.",
        "Modifica l'orientamento dello schermo per visualizzare questa applicazione",
        "Bitte \u00c3\u00a4ndere die Ausrichtung des Bildschirms f\u00c3\u00bcr diese Anwendung.",
        "Para ver la aplicaci\u00c3\u00b3n, cambia la orientaci\u00c3\u00b3n de la pantalla.",
        "Por favor modificar a orienta\u00c3\u00a7\u00c3\u00a3o do ecr\u00c3\u00a3 para visualizar esta aplica\u00c3\u00a7\u00c3\u00a3o",
        "Please change the orientation of the screen to view this application"
    };

    // ---------------------------------------------------------------
    //  Raw data buffers
    // ---------------------------------------------------------------
    public static byte dataVersion;
    public static byte[][] dataBlocks;

    // ---------------------------------------------------------------
    //  Asset paths
    // ---------------------------------------------------------------
    public static String menuBackgroundPath = "/menu_bg.png";

    // Pack files
    public static String dmPackFile       = "dm.sfs";
    public static String penfoldPackFile  = "penfold.sfs";
}
