/*
 * Runs the program frame by frame in three modes: a language chooser, a staged loader, and normal
 * play. In normal play a change of GameConfig.screenCode loads the matching GameLayer once.
 * update() moves between the modes. render() follows the same modes, and a pause overlay is drawn
 * first whenever paused is set. Key events reach currentScreen only when loading is false. Most
 * state is shared through static GameConfig fields. start() has to run before the first update(),
 * because until then currentScreen is null and both codes sit at -3, so no switch would set it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Top-level controller. It runs the language menu, then the staged resource load, then switches
 * screens whenever GameConfig.screenCode changes.
 */
public final class GameScreen2 {
    /**
     * Supplies the saved-game load and save, stop, and the real screen size used while the loading
     * bar is drawn.
     */
    private GameScreen3 canvas;
    private GameMIDlet midlet;
    /**
     * showPaused compares currentScreen against this to decide whether gameplay needs pausing.
     */
    public static GameScreen gameplayScreen;
    private MenuScreen menuScreen;
    private OptionMenu languageMenu;
    private SplashScreen splashScreen;
    private GameLayer currentScreen;
    /**
     * render checks this before drawing the current screen in every mode, and showPaused is what
     * sets it here.
     */
    public static boolean paused;
    /**
     * Copied from GameConfig.labels at load stage 2, so until then renderPaused falls back to the
     * literal "Paused".
     */
    private String[] labels;
    /**
     * True from finishLoading until the loader's default branch, and key events are dropped while
     * it is set.
     */
    protected boolean loading;
    /**
     * Advanced once per update() while loading, so each stage takes exactly one frame.
     */
    private int loadStage = 0;
    /**
     * Only the progress bar divides by this. The switch ends loading at stage 8 by itself, so bar
     * and loader agree only while this stays 8.
     */
    private int loadStageCount = 8;
    private boolean choosingLanguage;

    public GameScreen2(GameScreen3 canvas, GameMIDlet midlet, int width, int height) {
        this.canvas = canvas;
        this.midlet = midlet;
        // shownScreenCode holds the last screenCode that was applied. Keeping the two equal means
        // no screen switch happens yet.
        GameConfig.shownScreenCode = -3;
        GameConfig.screenCode = -3;
        // viewHeight is the height minus the soft-key bar. centerX and centerY are the screen
        // centre: for 240x320 that is 120,160.
        GameConfig.screenWidth = width;
        GameConfig.screenHeight = height;
        GameConfig.viewHeight = height - GameConfig.softKeyBarHeight;
        GameConfig.viewWidth = width;
        GameConfig.centerX = width / 2;
        GameConfig.centerY = height / 2;
        Font.getFont(0x40, 0, 0);
    }

    /**
     * The right soft key shows labels[28], or "OK" before the labels file has been read. Gameplay
     * is paused only when it is the screen on show.
     */
    public final void showPaused() {
        if (GameConfig.labels != null) {
            StatusBar.setLabels("", (byte) 0, GameConfig.labels[28], (byte) 16);
        } else {
            StatusBar.setLabels("", (byte) 0, "OK", (byte) 16);
        }
        GameScreen2.paused = true;
        if (currentScreen != null && currentScreen == gameplayScreen) {
            gameplayScreen.pause();
        }
    }

    public final void start() {
        canvas.loadGame();
        GameConfig.soundOption = 0;
        // With more than one language a chooser comes first. shownScreenCode and screenCode are
        // both set to 0x46 so nothing switches until the chooser changes screenCode.
        choosingLanguage = GameConfig.languageIndexes.length > 1;
        if (choosingLanguage) {
            languageMenu = new OptionMenu();
            currentScreen = languageMenu;
            currentScreen.load();
            GameConfig.shownScreenCode = 0x46;
            GameConfig.screenCode = 0x46;
            return;
        }
        // With a single language the loader starts at once, using whatever defaultLanguage already
        // holds.
        finishLoading();
    }

    /**
     * Blanks and hides the soft-key bar for the load. The next update() then runs stage 0.
     */
    private void finishLoading() {
        StatusBar.setLabels("", (byte) 0, "", (byte) 16);
        StatusBar.setVisible(false);
        loading = true;
    }

    /**
     * Replaces the saved blocks with two empty slots, so a later save writes a count of 2 followed
     * by two zero lengths.
     */
    public final void clearData() {
        GameUtil.randomInt(0x63);
        GameConfig.dataBlocks = new byte[2][];
    }

    /**
     * Reads the fields in the order save writes them: language index, a skipped marker int, a
     * block count, each block's length and bytes, then a closing marker. A length of 0 leaves that
     * slot null. A count of 0 keeps the existing dataBlocks.
     */
    public static void load(DataInputStream stream) throws IOException {
        GameConfig.languageIndex = stream.readInt();
        stream.readInt();
        int count;
        if ((count = stream.readInt()) > 0) {
            GameConfig.dataBlocks = new byte[2][];
            int i = 0;
            while (i < count) {
                int size;
                if ((size = stream.readInt()) > 0) {
                    GameConfig.dataBlocks[i] = new byte[size];
                    stream.read(GameConfig.dataBlocks[i], 0, size);
                }
                i++;
            }
        }
        stream.readInt();
    }

    /**
     * The ints 0x45 and 0x46 bracket the block data, and load reads and discards both. A null slot
     * is written as length 0, and a null array as count 0.
     */
    public static void save(DataOutputStream stream) throws IOException {
        stream.writeInt(GameConfig.languageIndex);
        stream.writeInt(0x45);
        if (GameConfig.dataBlocks != null) {
            stream.writeInt(GameConfig.dataBlocks.length);
            for (int i = 0; i < GameConfig.dataBlocks.length; i++) {
                if (GameConfig.dataBlocks[i] == null) {
                    stream.writeInt(0);
                } else {
                    stream.writeInt(GameConfig.dataBlocks[i].length);
                    stream.write(GameConfig.dataBlocks[i], 0, GameConfig.dataBlocks[i].length);
                }
            }
        } else {
            stream.writeInt(0);
        }
        stream.writeInt(0x46);
    }

    public final void update() {
        if (choosingLanguage) {
            if (GameConfig.shownScreenCode != GameConfig.screenCode) {
                // Codes 0x47 to 0x4c pick languageIndexes[0..5]; for example, 0x49 picks entry 2.
                // Clearing choosingLanguage ends the chooser.
                switch (GameConfig.screenCode) {
                    // Other codes leave choosingLanguage set and shownScreenCode still at 0x46, so
                    // the check repeats on every frame.
                    case 0x47:
                    case 0x48:
                    case 0x49:
                    case 0x4a:
                    case 0x4b:
                    case 0x4c:
                        GameConfig.languageIndex = GameConfig.languageIndexes[GameConfig.screenCode - 0x47];
                        GameConfig.defaultLanguage = GameConfig.languageCodes[GameConfig.languageIndex];
                        // shownScreenCode stays at 0x46 here, so when the loader later sets
                        // screenCode to 1 the two still differ and the menu gets loaded.
                        choosingLanguage = false;
                        finishLoading();
                }
            }
            currentScreen.update();
            return;
        }
        if (loading) {
            // Resources are loaded one stage per frame
            switch (loadStage) {
                // Stages 0, 1, 4, 5 and 6 do no work but still take a frame each and move the
                // progress bar.
                case 1:
                    break;
                case 0:
                case 4:
                case 5:
                case 6:
                    break;
                case 2: {
                    // The labels file name is built from defaultLanguage, which the chooser or the
                    // saved game has set by now. Indexes up to 40 of this array are read in this
                    // class.
                    GameConfig.labels = GameUtil.readResourceStrings("labels_" + GameConfig.defaultLanguage + ".dat", this);
                    labels = GameConfig.labels;
                    String emptyCaption = "";
                    // Each Button pairs a left caption and byte code with a right caption and
                    // code. An empty caption with code 0 leaves that side blank.
                    GameConfig.selectBackKeys = new Button(labels[19], (byte) 6, labels[21], (byte) 8);
                    GameConfig.selectExitKeys = new Button(labels[19], (byte) 6, labels[5], (byte) 9);
                    GameConfig.backKeys = new Button(emptyCaption, (byte) 0, labels[21], (byte) 8);
                    GameConfig.changeExitKeys = new Button(labels[23], (byte) 11, labels[5], (byte) 9);
                    new Button(labels[22], (byte) 13, labels[21], (byte) 8);
                    new Button(labels[30], (byte) 15, labels[29], (byte) 30);
                    GameConfig.changeBackKeys = new Button(labels[23], (byte) 11, labels[21], (byte) 8);
                    new Button(emptyCaption, (byte) 0, labels[30], (byte) 15);
                    GameConfig.noKeys = new Button(emptyCaption, (byte) 0, emptyCaption, (byte) 0);
                    new Button(labels[19], (byte) 6, labels[25], (byte) 10);
                    GameConfig.selectKeys = new Button(labels[19], (byte) 6, emptyCaption, (byte) 0);
                    new Button(labels[24], (byte) 12, labels[25], (byte) 10);
                    GameConfig.continueKeys = new Button(labels[24], (byte) 12, emptyCaption, (byte) 0);
                    new Button(labels[24], (byte) 12, labels[21], (byte) 8);
                    GameConfig.menuKeys = new Button(emptyCaption, (byte) 0, labels[25], (byte) 10);
                    GameConfig.useMenuKeys = new Button(labels[20], (byte) 58, labels[25], (byte) 10);
                    new Button(labels[1], (byte) 59, labels[21], (byte) 8);
                    new Button(emptyCaption, (byte) 0, labels[6], (byte) 31);
                    GameConfig.yesNoKeys = new Button(labels[17], (byte) 53, labels[18], (byte) 54);
                    GameConfig.dmMenuKeys = new Button("DM", (byte) 62, labels[25], (byte) 10);
                    GameConfig.penfoldMenuKeys = new Button("Penfold", (byte) 63, labels[25], (byte) 10);
                    GameConfig.skipMenuKeys = new Button("Skip", (byte) 33, labels[25], (byte) 10);
                    menuScreen = new MenuScreen(this.canvas);
                    break;
                }
                case 3:
                    // Relies on stage 2 having built menuScreen, which GameScreen receives.
                    gameplayScreen = new GameScreen(canvas, menuScreen);
                    break;
                case 7:
                    splashScreen = new SplashScreen();
                    break;
                // Reached at stage 8. Loading ends and screenCode 1 differs from shownScreenCode,
                // so the menu loads on the next frame.
                default:
                    // Reached at stage 8. loadStage still increments afterwards, but nothing reads
                    // it once loading is false.
                    loading = false;
                    GameConfig.screenCode = 1;
                    currentScreen = menuScreen;
                    if (GameConfig.cheatMode) {
                        GameConfig.screenCode = 1;
                        currentScreen = menuScreen;
                    }
                    GameConfig.musicOn = true;
            }
            loadStage++;
        } else {
            // A screen switch is applied once per screenCode change. Code 21 saves and stops
            // instead of loading a screen.
            if (GameConfig.shownScreenCode != GameConfig.screenCode) {
                switch (GameConfig.screenCode) {
                    case 1:
                        currentScreen = menuScreen;
                        if (!GameConfig.inGame) {
                        }
                        break;
                    case 0: {
                        currentScreen = splashScreen;
                        break;
                    }
                    case 80: {
                        currentScreen = gameplayScreen;
                        break;
                    }
                    // Keeps the current screen, so the check below saves and stops instead of
                    // loading anything.
                    case 21:
                        break;
                    default:
                        // Any unlisted code falls back to the menu.
                        currentScreen = menuScreen;
                }
                if (GameConfig.screenCode == 21) {
                    canvas.saveGame();
                    canvas.stop();
                } else {
                    currentScreen.load();
                }
                // Recording the applied code makes the load run once per change, including code
                // 21.
                GameConfig.shownScreenCode = GameConfig.screenCode;
            }
            currentScreen.update();
        }
        // Only reached after loading or in normal play, because the chooser branch returns
        // earlier. The flag is cleared before the request, so a failing request is not retried,
        // and any exception is ignored. Operator mode 1 quits once the request has been made.
        if (GameConfig.operatorConfirmed) {
            GameConfig.operatorConfirmed = false;
            try {
                if (GameConfig.operatorRequestEnabled) {
                    midlet.platformRequest(GameConfig.operatorUrl);
                    if (GameConfig.operatorMode == 1) {
                        midlet.quit();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public final void render(Graphics g) {
        // The language chooser draws over a full-screen blue fill, sized from screenWidth and
        // screenHeight.
        if (choosingLanguage) {
            g.setColor(0x10205a);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xffffff);
            // While the chooser is showing, a pause draws plain centred text rather than
            // renderPaused's background.
            if (GameScreen2.paused) {
                g.drawString("Paused", GameConfig.screenWidth / 2, GameConfig.viewHeight / 2, 0x11);
            } else {
                currentScreen.paint(g);
            }
            return;
        }
        // Sized from the canvas rather than GameConfig, and the screen is cleared to black before
        // the pause check.
        if (loading) {
            int scrH = canvas.getHeight();
            int scrW = canvas.getWidth();
            g.setColor(0);
            g.fillRect(0, 0, scrW, scrH);
            if (GameScreen2.paused) {
                renderPaused(g);
                return;
            }
            // The caption appears from the frame after stage 2 onward, once the labels exist.
            if (GameConfig.labels != null) {
                g.setColor(0xffffff);
                g.setColor(0xffffff);
                g.drawString(GameConfig.labels[39], GameConfig.centerX, GameConfig.centerY, 0x11);
            }
            // For 240x320 this gives a 120x16 bar at x 60, with its top 32 pixels plus the
            // soft-key bar above the bottom edge.
            int barW = scrW / 2;
            int barH = scrH / 0x14;
            int barX = barW / 2;
            int barY = scrH - (barH << 1) - GameConfig.softKeyBarHeight;
            g.setColor(0xffffff);
            g.drawRect(barX, barY, barW, barH);
            g.setClip(barX + 1, barY + 1, barW - 1, barH - 1);
            // The fill width is 100*loadStage/loadStageCount minus 2 pixels, so stage 4 of 8 gives
            // 48. The clip keeps it inside the border.
            g.fillRect(barX + 1, barY + 1, 100 * loadStage / loadStageCount - 2, barH - 1);
            // Restores the full clip so later frames are not cut to the bar.
            g.setClip(0, 0, scrW, scrH);
            return;
        }
        if (GameScreen2.paused) {
            renderPaused(g);
            return;
        }
        currentScreen.paint(g);
    }

    /**
     * The logo serves as background only when it is at least as tall as the screen. The text is
     * drawn black at a one-pixel offset and then white on top, giving a shadow.
     */
    private void renderPaused(Graphics g) {
        String text;
        if (labels == null) {
            text = "Paused";
        } else {
            text = labels[40];
        }
        int cx = GameConfig.screenWidth / 2;
        int cy = GameConfig.viewHeight / 2;
        if (GameConfig.logoImage != null && GameConfig.logoImage.getHeight() >= GameConfig.screenHeight) {
            GameUtil.drawBackground(g, GameConfig.logoImage);
        } else {
            GameUtil.drawBackground(g, null);
        }
        g.setColor(0);
        g.drawString(text, cx + 1, cy + 1, 0x11);
        g.setColor(0xffffff);
        g.drawString(text, cx, cy, 0x11);
    }

    /**
     * During the chooser these go to languageMenu, and during loading they are dropped.
     */
    public final void keyPressed(int key) {
        if (!loading) {
            currentScreen.keyPressed(key);
        }
    }

    public final void keyReleased(int key) {
        if (!loading) {
            currentScreen.keyReleased();
        }
    }
}
