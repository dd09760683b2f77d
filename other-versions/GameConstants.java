/*
 * Holds the game's shared state as public static fields: screen and view sizes, preference flags,
 * progress and scores, sprites, button bindings, and localised strings. Most fields start unset
 * and are filled in elsewhere. A few carry initial values: the phase, splash delay, sound and
 * music flags, the track table, the language tables and the menu background path. Hud reads these
 * fields directly rather than through copies. It uses the view and screen sizes for placement and
 * clipping, and the centre point for the timer and reticle. It also reads menuLabels and
 * inputDelayFrames once, when it initialises.
 */
import javax.microedition.lcdui.Image;

/**
 * Global game state shared through static fields. Several fields are set once at startup and read
 * by other classes' static initialisers, so those fields must be assigned before such classes
 * load.
 */
public class GameConstants {
    public static boolean enabled;
    /**
     * Hud doubles this when it loads to get its blink length, so 10 gives a 20-frame blink.
     * Changing it after Hud has loaded does not change that length.
     */
    public static int inputDelayFrames;
    public static int spriteScale;
    public static int nextScreen;
    public static int phase = 0;
    /**
     * The splash hold time, in milliseconds.
     */
    public static int splashDelayMs = 5000;
    public static boolean debugOverlay = false;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    /**
     * Hud restores its clip to screenWidth by screenHeight after drawing digits or bars. It also
     * clamps the boss icons against these sizes, two pixels inside the edges.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Hud measures right-aligned elements from viewWidth. The switch counter sits at viewWidth -
     * 2, and the power bar ends flush at viewWidth.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Hud centres the timer text on centerX and crosses the aim reticle at (centerX, centerY).
     * These need setting before the first HUD draw.
     */
    public static int centerX;
    public static int centerY;
    public static boolean paused;
    public static String languageCode;
    public static int selectedLevel;
    public static String logoName;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int gameMode;
    public static String titleText;
    public static String menuText;
    public static String optionText;
    public static String creditsText;
    public static String logoFileName;
    public static String[] trackPaths;
    public static boolean loadingDone;
    public static boolean controlsLocked;
    public static Image logoImage;
    public static int[] levelLayoutData;
    public static boolean inGame;
    public static boolean returnToMainMenu;
    public static String levelName;
    public static boolean vibrationOn;
    public static Sprite currentLevel;
    public static int lives;
    public static int score;
    public static int highScore;
    public static byte saveSlot;
    public static boolean tutorialDone;
    public static int levelPosition;
    public static int furthestLevel;
    public static int[] bestScores;
    public static int[][] mapTiles;
    public static int[][] collectedCounts;
    public static long[] bestTimes;
    /**
     * Parallel to trackEnabled: index i names a track and trackEnabled[i] says whether it plays.
     */
    public static String[] trackNames = {"theme", "ingame1", "levelcomplete"};
    /**
     * Entry 2 is false, so the "levelcomplete" track at trackNames[2] starts disabled while the
     * other two tracks start enabled.
     */
    public static boolean[] trackEnabled = {true, true, false};
    public static int pickupCount;
    public static int enemyCount;
    public static boolean keyHeld;
    public static boolean keyPressed;
    public static int spawnX;
    public static int spawnY;
    public static Sprite leftSprite;
    public static Sprite rightSprite;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    /**
     * Hud keeps the array reference it sees when it loads and later reads index 257 for the switch
     * message. The array therefore needs at least 258 entries by then.
     */
    public static String[] menuLabels;
    public static Button buttonA;
    public static Button buttonB;
    public static Button backKeys;
    public static Button buttonD;
    public static Button buttonE;
    public static Button buttonF;
    public static Button buttonG;
    public static Button buttonH;
    public static Button noKeys;
    public static Button buttonJ;
    public static Button selectKeys;
    public static Button buttonL;
    public static Button continueKeys;
    public static Button buttonN;
    public static Button menuKeys;
    public static Button buttonP;
    public static Button skipMenuKeys;
    public static Button buttonR;
    public static Button buttonS;
    public static Button buttonT;
    public static Button dmMenuKeys;
    public static Button penfoldMenuKeys;
    public static String defaultLanguage;
    public static int pointerX;
    public static int pointerY;
    public static int[] unlockedLevels;
    /**
     * The language arrays below are parallel. An index into languageCodes also selects the
     * matching entry in languageNames, selectLabels, waitLabels, orientationMessages and
     * loadingLabels. A new language needs an entry in every one of them, in the same position.
     */
    public static String[] languageCodes = { "en", "fr", "it", "de", "es", "pt", "au" };
    public static String[] languageNames = { "English", "Français", "Italiano", "Deutsch", "Español", "Português", "Australian" };
    public static String[] selectLabels = { "Select", "Sélect.", "Scegli", "Wählen", "Sel.", "Selec.", "Select" };
    public static String[] waitLabels = { "Please wait...", "Patience...", "Attendere...", "Bitte warten...", "Espera...", "Aguarda...", "Please wait..." };
    public static String[] orientationMessages = {
        "Please change the orientation of the screen to view this application",
        "Veuillez modifier l'orientation de l'écran pour voir cette application.",
        "Modifica l'orientamento dello schermo per visualizzare questa applicazione",
        "Bitte ändere die Ausrichtung des Bildschirms für diese Anwendung.",
        "Para ver la aplicación, cambia la orientación de la pantalla.",
        "Por favor modificar a orientação do ecrã para visualizar esta aplicação",
        "Please change the orientation of the screen to view this application"
    };
    /**
     * Each language table here has seven entries. The entries for "au" at index 6 reuse the
     * English text from index 0.
     */
    public static String[] loadingLabels = { "Loading...", "Chargement...", "Caricamento...", "Lädt ...", "Cargando...", "A carregar...", "Loading..." };
    public static byte pageIndex;
    public static byte[][] pageData;
    /**
     * Resource path, so it keeps its leading slash.
     */
    public static String menuBackgroundPath = "/menu_bg.png";
}
