/*
 * Runs the in-game screens as one integer state machine that update, handleKey and paint all
 * switch on. Broadly, state 1 picks a level, 2 types out its briefing, 3 and 4 load it one step
 * per update, 5 waits for a key, and 6 plays. States 7 to 10 save the result, unload and show the
 * level summary, 11 is an outro, 12 reveals the four stage names and ends the game, and 13 hands
 * over to BriefingScreen. State changes are requested through setState and take effect at the
 * start of the next update, where enterState sets the soft keys. Timing, scores and level position
 * are kept in shared static fields read by saveProgress and the summary screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level controller for the in-game screens: mission card, briefing, gameplay,
 * level transitions and stage reveal.
 */
public class GameController implements Screen {
    /**
     * Alias for the shared menu label table; indices such as 39, 260 to 263, 267 and 272 to 275
     * are read from it below.
     */
    private static final String[] labels = GameConstants.menuLabels;
    public static boolean running = true;

    /**
     * Set in the constructor so static code paths such as saveProgress can reach this controller's
     * timing fields.
     */
    static GameController instance;
    static World currentWorld;
    static MainWorld mainWorld;
    static SecondWorld secondWorld;
    PlayerSystem playerSystem;
    ChatBox effects;
    EnemySystem enemySystem;
    Hud hud;
    /**
     * Reset to zero by every setState and counted only while the chat box is hidden.
     */
    int stateFrames;
    /**
     * Counts every update without exception; paint code uses it for the blinking title and for
     * picking a static frame.
     */
    int tickCount;
    int state;
    int nextState;
    /**
     * Wall-clock time of the previous updateElapsed call, in milliseconds.
     */
    long clockStamp = -1;
    /**
     * Play time of the current round in milliseconds, built from clamped frame deltas;
     * saveProgress records it as the round time.
     */
    long lastStepTime;
    /**
     * Milliseconds credited by the latest updateElapsed call, kept between 0 and 500.
     */
    long frameTime;
    /**
     * Round time most recently recorded by saveProgress; the level summary formats it and
     * startRound clears it.
     */
    static long lastScore;
    /**
     * Wall-clock moment after which state 9 moves on to the summary in state 10.
     */
    long deadlineTime;
    boolean firstFrame;
    int frameCounter;
    boolean soundPending;
    boolean introPending;
    boolean visible = true;
    boolean worldActive;
    private GameMidlet midlet;
    private GameDisplay display;

    /**
     * Index of the next loading step run by runStep; the loading bar and the step counter in
     * paintBubble draw from it.
     */
    private int stepIndex = 0;
    /**
     * Loading is treated as done once stepIndex reaches this value; paintLoading divides by it to
     * scale the progress bar.
     */
    private int stepLimit = 27;

    BriefingScreen briefing;

    boolean firstRun = true;
    boolean loaded;

    Image tvImage;
    int scrollX = 0;
    int scrollLimit = 250;
    int pageHeight = 80;
    int pageTop = 50;
    static final int[][] spriteTable = new int[][]{
            {4, 10, 5, 20, 20},
            {0, 31, 5, 20, 20},
            {5, 53, 5, 20, 20},
            {2, 10, 27, 20, 20},
            {6, 31, 27, 20, 20},
            {3, 53, 27, 20, 20},
    };
    Image tvFrame;
    Image bubbleImage;
    int textPos = 0;
    int textLength = 0;
    String briefingText = null;
    boolean textReady = false;

    Image[] staticFrames = new Image[3];
    /**
     * Starting value of typeCounter, and the bound passed to randomInt when deciding whether to
     * draw static in state 5.
     */
    static final int typeDelay = 2 * GameConstants.inputDelayFrames;
    int typeCounter;
    static int staticFrame;

    /**
     * Exactly four stage names, which is why tickStage stops after stageIndex reaches 4.
     */
    static final String[] stageNames = new String[]{labels[272], labels[273], labels[274], labels[275]};
    int gameStage;
    int stageIndex;
    Image completeImage;
    int stageTicks;
    /**
     * Value that tickStage loads into stageCounter in stage 1; paintComplete subtracts
     * stageCounter from it.
     */
    static final int stepTicks = 1 * GameConstants.inputDelayFrames;
    int stageCounter;
    int stageTarget;

    /**
     * Builds every subsystem once. Util is created first and instance is assigned before the
     * worlds and systems are constructed. The main world starts as the current world.
     */
    public GameController(GameMidlet midlet, GameDisplay display) {
        this.midlet = midlet;
        this.display = display;

        new Util();
        instance = this;

        mainWorld = new MainWorld();
        secondWorld = new SecondWorld();
        currentWorld = mainWorld;
        playerSystem = new PlayerSystem();
        new MenuFrame();
        effects = new ChatBox();
        enemySystem = new EnemySystem();
        hud = new Hud();

        // Gives the first updateElapsed call a baseline, so that its first delta is small rather
        // than the whole time since the epoch.
        clockStamp = System.currentTimeMillis();
    }

    /**
     * Called when this screen becomes active; creates the BriefingScreen only on the first call
     * and keeps it afterwards.
     */
    public void start() {
        SoftKeys.setSoftKey(GameConstants.noKeys);
        if (briefing == null) {
            briefing = new BriefingScreen();
        }

        if (GameConstants.inGame) {
            GameConstants.keyPressed = true;
        } else {
            // A forced change sets state and nextState together, so applyState sees no change and
            // never calls enterState; the soft keys are therefore set by hand on the next line.
            setStateNow(2, true);
            SoftKeys.setSoftKey(GameConstants.continueKeys);
        }
    }

    /**
     * Advances the round clock only while play is live, meaning no pause, no chat box, no finished
     * round and no blocked world; at any other time frameTime is 0. For example, a 2000 ms gap
     * between calls is credited as only 500 ms and also makes the current world advance, while a
     * clock that runs backwards credits 0.
     */
    void updateElapsed() {
        long now = System.currentTimeMillis();
        if (!PlayerSystem.instance.paused && !ChatBox.instance.visible && !PlayerSystem.instance.finished && !worldBusy()) {
            frameTime = now - clockStamp;
            if (frameTime < 0) {
                frameTime = 0;
            } else if (frameTime > 500) {
                frameTime = 500;
                if (currentWorld != null) {
                    worldActive = false;
                    currentWorld.advance();
                }
            }
            // Only the clamped delta is added, so a single long stall adds at most 500 ms to the
            // recorded round time.
            lastStepTime += frameTime;
        } else {
            frameTime = 0;
        }
        // Updated even when the clock is stopped, so the time spent paused is never credited once
        // play resumes.
        clockStamp = now;
    }

    /**
     * Runs one frame in a fixed order: clock, counters, any pending state change, then the work
     * for the current state. A state requested during this frame only takes effect on the next
     * update.
     */
    public void update() {
        updateElapsed();
        if (!effects.visible) {
            stateFrames++;
        }
        tickCount++;

        applyState();
        switch (state) {
            case 2:
                typeText();
                break;
            // States 3 and 7 last a single update and exist only to pass through to 4 and 8 on the
            // next frame.
            case 3:
                setState(4);
                break;
            case 4:
                runStep();
                break;
            case 6:
                runPlaying();
                break;
            case 7:
                setState(8);
                break;
            case 8:
                startLoad();
                break;
            // Waits on wall-clock time rather than frames; deadlineTime is set 2000 ms ahead by
            // startIntro.
            case 9:
                if (deadlineTime < System.currentTimeMillis()) {
                    setState(10);
                }
                break;
            case 12:
                tickStage();
                break;
        }
    }

    /**
     * Makes the current world advance and clears worldActive when the screen is suspended.
     */
    public void stop() {
        currentWorld.advance();
        worldActive = false;
    }

    public void resume() {
    }

    /**
     * Keys 5 and 12 act as confirm in several states. Key 10 works in every state and leaves for
     * screen 1 with inGame set.
     */
    public void handleKey(int key) {
        if (key == 10) {
            GameConstants.inGame = true;
            GameConstants.nextScreen = 1;
            GameConstants.keyPressed = false;
            return;
        }

        switch (state) {
            case 1:
                navigate(key);
                break;
            case 2:
                // Confirming the briefing stops the countdown and drops the briefing images before
                // loading starts in states 3 and 4.
                if (key == 5 || key == 12) {
                    Util.endCountdown();
                    clearImages();
                    setState(3);
                }
                break;
            case 5:
                // State 5 is the loaded and waiting screen; confirming here starts the timed
                // round.
                if (key == 5 || key == 12) {
                    clearImages();
                    startRound();
                }
                break;
            case 6:
                handleInput(key);
                break;
            case 10:
                if (key == 5 || key == 12) {
                    nextLevel();
                }
                break;
            case 11:
                if (key == 5 || key == 12) {
                    GameConstants.inGame = false;
                    GameConstants.nextScreen = 1;
                }
                break;
            case 12:
                onStageKey(key);
                break;
            case 13:
                briefing.handleKey(key);
        }
    }

    /**
     * Starts a round with the clock rebased to now, so loading time is not counted; stepIndex goes
     * back to 0 for the next load.
     */
    void startRound() {
        stepIndex = 0;
        clockStamp = System.currentTimeMillis();
        lastStepTime = 0;
        lastScore = 0;
        setState(6);
    }

    /**
     * Several states share one painter: 3 to 5 use the loading screen, and 7 to 10 use the level
     * summary.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 1:
                paintMissionCard(g);
                break;
            case 2:
                paintBriefing(g);
                break;
            case 3:
            case 4:
            case 5:
                paintLoading(g);
                break;
            case 6:
                paintGame(g);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                paintLevelSelect(g);
                break;
            case 11:
                paintOutro(g);
                break;
            case 12:
                paintComplete(g);
                break;
            case 13:
                briefing.paint(g);
                break;
        }
    }

    /**
     * Frees the level assets built during loading; because loaded is set at step 0 of runStep, a
     * second call returns at once.
     */
    public void unload() {
        if (!loaded) {
            return;
        }
        MenuFrame.instance.unload();
        playerSystem.clear();
        Inventory.instance.clear();
        Backdrop.instance.clear();
        ChatBox.instance.unloadImages();
        loaded = false;
    }

    /**
     * Applies a deferred state change once, so enterState runs exactly once for each new state.
     */
    void applyState() {
        if (nextState == state) {
            return;
        }
        state = nextState;
        enterState();
    }

    /**
     * Sets the soft keys that match the state just entered; state 6 works them out from live play
     * conditions through updateMenu.
     */
    void enterState() {
        switch (state) {
            case 0:
                SoftKeys.setSoftKey(GameConstants.noKeys);
                return;
            case 1:
                SoftKeys.setSoftKey(GameConstants.selectKeys);
                return;
            case 2:
                SoftKeys.setSoftKey(GameConstants.continueKeys);
                return;
            case 3:
                SoftKeys.setSoftKey(GameConstants.noKeys);
                return;
            case 4:
                SoftKeys.setSoftKey(GameConstants.noKeys);
                return;
            case 5:
                SoftKeys.setSoftKey(GameConstants.continueKeys);
                return;
            case 6:
                updateMenu();
                return;
            case 7:
            case 8:
                SoftKeys.setSoftKey(GameConstants.noKeys);
                return;
            case 9:
                SoftKeys.setSoftKey(GameConstants.noKeys);
                return;
            case 10:
                SoftKeys.setSoftKey(GameConstants.continueKeys);
                return;
            case 11:
                SoftKeys.setSoftKey(GameConstants.continueKeys);
                return;
            case 12:
                SoftKeys.setSoftKey(GameConstants.continueKeys);
                return;
            case 13:
                SoftKeys.setSoftKey(GameConstants.backKeys);
                return;
        }
    }

    /**
     * Level id 15 in levelOrder is played in the second world; every other id uses the main world.
     * If canPlay is false, the current world is left unchanged.
     */
    void handleStage() {
        switch (LevelData.levelOrder[GameConstants.levelPosition]) {
            case 15:
                enterSecondWorld();
                return;
            default:
                enterMainWorld();
                return;
        }
    }

    /**
     * Loading runs one step per update so each frame does a bounded amount of work. Steps 2 to 16
     * read the current level through LevelData.levelOrder[levelPosition], so levelPosition must
     * hold a valid level index for the whole load.
     */
    void runStep() {
        Hud.visible = false;
        switch (stepIndex) {
            case 0:
                // Step 0 arms one-shot flags: soundPending is used by playSound and introPending
                // by runPlaying to start countdown 1.
                loaded = true;
                soundPending = true;
                introPending = true;
                firstFrame = true;
                lastStepTime = 0;
                GameConstants.splashDelayMs = 15000;
                break;
            case 1:
                hud.reset();
                break;
            // Images are loaded only after the per-level spawn steps 2 to 16.
            case 17:
                hud.loadImages();
                ChatBox.instance.loadImages();
                break;
            case 18:
                playerSystem.clearRoom();
                break;
            case 19:
                mainWorld.load();
                break;
            case 20:
                mainWorld.prepare();
                secondWorld.load();
                secondWorld.prepare();
                break;
            case 21:
            case 23:
                break;
            case 22:
                enemySystem.clearEnemies();
                enemySystem.spawnEnemies();
                break;
            case 24:
                ChatBox.clearFlags();
                break;
            case 25:
                ChatBox.instance.close();
                break;
            case 2:
                handleStage();
            case 3:
                playerSystem.spawnEnemy(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 4:
                playerSystem.spawnPickup(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 5:
                playerSystem.spawnSwitch(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 6:
                playerSystem.spawnExit(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 7:
                playerSystem.spawnPlatform(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 8:
                playerSystem.spawnDoor(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 9:
                playerSystem.spawnWall(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 10:
                playerSystem.spawnLadder(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 11:
                playerSystem.spawnSpring(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 12:
                playerSystem.spawnBomb(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 13:
                playerSystem.spawnTurret(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 14:
                playerSystem.spawnBoss(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 15:
                playerSystem.spawnItem(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            case 16:
                playerSystem.spawnHazard(LevelData.levelOrder[GameConstants.levelPosition]);
                break;
            // Steps 26 and up land here. The state change to 5 is requested once stepIndex reaches
            // 27, and it takes effect on the next update.
            default:
                GameConstants.splashDelayMs = 5000;
                if (stepIndex >= stepLimit) {
                    setState(5);
                    break;
                }
                break;

        }
        // Incremented after every step, including the final one, so stepIndex ends at 28 when
        // loading completes.
        stepIndex++;
    }

    void setState(int next) {
        setStateNow(next, false);
    }

    /**
     * stateFrames restarts from zero on every request, whether or not the change is forced.
     */
    void setStateNow(int next, boolean force) {
        stateFrames = 0;
        if (force) {
            state = next;
            nextState = next;
            return;
        }
        nextState = next;
    }

    /**
     * Shows the player dialog text in the chat box, at most once for each load. The flag is
     * cleared even when sounds are queued, so in that case the message is not shown at all.
     */
    void playSound() {
        if (!soundPending) {
            return;
        }
        soundPending = false;
        if (SoundQueue.pending > 0) {
            return;
        }
        effects.showMessage(PlayerSystem.instance.dialog.text);
    }

    /**
     * Chooses the idle soft keys: the main world shows penfoldMenuKeys or menuKeys depending on
     * canPlay, and the second world always shows dmMenuKeys.
     */
    void showResult() {
        if (currentWorld == mainWorld) {
            if (canPlay()) {
                SoftKeys.setSoftKey(GameConstants.penfoldMenuKeys);
            } else {
                SoftKeys.setSoftKey(GameConstants.menuKeys);
            }
        } else {
            SoftKeys.setSoftKey(GameConstants.dmMenuKeys);
        }
    }

    /**
     * A finished round always shows backKeys. Otherwise, while the player is paused or busy, or a
     * chat box is open, skipMenuKeys is shown. In the remaining cases the key shown depends on
     * showResult.
     */
    void updateMenu() {
        if (playerSystem.finished) {
            SoftKeys.setSoftKey(GameConstants.backKeys);
            return;
        }
        boolean canEnter = false;
        if (effects.visible) {
            canEnter = false;
        }
        if (currentWorld.transitioning) {
            canEnter = false;
        }
        if (state != 6) {
            canEnter = false;
        }
        if (PlayerSystem.instance.paused || PlayerSystem.instance.isBusy() || ChatBox.instance.visible) {
            SoftKeys.setSoftKey(GameConstants.skipMenuKeys);
        } else if (canEnter) {
            SoftKeys.setSoftKey(GameConstants.buttonP);
        } else {
            showResult();
        }
    }

    /**
     * Runs each frame of play. Soft keys, HUD smoothing and the chat box keep updating even while
     * the chat box is open, but the worlds, player and enemies only tick while it is hidden.
     */
    void runPlaying() {
        updateMenu();
        hud.updateSmoothing();
        playSound();
        effects.onShow();
        // introPending is cleared on first use, so countdown 1 starts only once for each load.
        if (introPending) {
            introPending = false;
            Util.beginCountdown(1);
        }
        if (effects.visible) {
            return;
        }
        // A frozen player stops both worlds from updating, but the player and enemy systems still
        // tick.
        if (!playerSystem.frozen) {
            mainWorld.update();
            secondWorld.update();
        }
        playerSystem.tick();
        enemySystem.update();
    }

    /**
     * Shows label 265 followed by a 1-based level number; levelPosition 0 is shown as 1.
     */
    private void paintMissionCard(Graphics g) {
        Util.instance.drawTextScreen(g, GameConstants.menuLabels[265] + " " + (GameConstants.levelPosition + 1));
    }

    /**
     * Clears the shared level background, then draws the TV frame only on screens taller than 105
     * px. The TV image is loaded lazily, and if it cannot be loaded nothing more is drawn.
     */
    void paintBriefing(Graphics g) {
        Util.instance.setFullClip(g);
        g.setColor(0xe8c673);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0x0);
        g.drawRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);

        if (MenuScreen.levelBackground != null) {
            MenuScreen.levelBackground = null;
        }

        int textY;
        if (105 < GameConstants.screenHeight) {
            paintTvFrame(g);
        }

        if (tvImage == null) {
            tvImage = Util.loadImageFrom("/menu.sfs", "/briefing_tv.png");
        }
        if (tvImage == null) {
            return;
        }

        g.drawImage(tvImage, GameConstants.centerX, 0, Graphics.TOP | Graphics.HCENTER);

        int screenX = GameConstants.centerX - 80;
        g.setColor(0xffffff);
        g.fillRect(screenX, 0, 160, 105);
        textY = 52;

        String title;
        if (state == 5) {
            if (tickCount % GameConstants.inputDelayFrames < GameConstants.inputDelayFrames / 4) {
                title = "";
            } else {
                title = GameConstants.menuLabels[267];
            }
        } else {
            title = GameConstants.menuLabels[39];
        }

        TextRenderer font = GameConstants.rightSprite;
        // Title lines are wrapped to 155 px and centred vertically on y 52; for example, two lines
        // of height 10 start at 52 - 10 = 42.
        String[] lines = font.wrap(LevelData.briefingTitles[LevelData.levelOrder[GameConstants.levelPosition]], 155);
        int lineHeight = font.lineHeight;
        int startY = textY - (lines.length * lineHeight / 2);
        font.drawLines(g, lines, GameConstants.centerX, startY, lineHeight, Graphics.TOP | Graphics.HCENTER);
        // The subtitle is drawn at a fixed y of 170, no matter how many title lines there are.
        font.drawText(g, LevelData.levelSubtitles[LevelData.levelOrder[GameConstants.levelPosition]], GameConstants.centerX, 170, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * frameSize is 5 + 2 = 7. The light rectangle, 156 by 120, is offset 7 px up and left, and the
     * dark one of the same size is offset 14 px, leaving a 7 px light strip on the right and
     * bottom edges. An orange 142 by 106 border and then the 128 by 92 white screen at (centerX -
     * 64, 4) are painted on top.
     */
    void paintTvFrame(Graphics g) {
        int boxLeft = GameConstants.centerX - 64;
        int boxTop = 4;
        int shadowBaseSize = 5;
        int frameSize = shadowBaseSize + shadowBaseSize / 2;

        // Layered frame around the screen area
        g.setColor(0xba9e5c);
        g.fillRect(boxLeft - frameSize, boxTop - frameSize, 128 + frameSize * 4, 92 + frameSize * 4);

        g.setColor(0x342111);
        g.fillRect(boxLeft - frameSize * 2, boxTop - frameSize * 2, 128 + frameSize * 4, 92 + frameSize * 4);

        g.setColor(0xc86c2f);
        g.fillRect(boxLeft - frameSize, boxTop - frameSize, 128 + frameSize * 2, 92 + frameSize * 2);

        // Screen area
        g.setColor(0xffffff);
        g.fillRect(boxLeft, boxTop, 128, 92);
    }

    /**
     * Summary shown in states 7 to 10. It draws the header, the level subtitle, the best collected
     * count over the total, the last round time and the HUD counter, with icons centred on screens
     * narrower than 130 px and placed left with text beside them on wider ones.
     */
    private void paintLevelSelect(Graphics g) {
        Util.instance.setFullClip(g);
        Util.drawBackground(g, GameConstants.logoImage);

        int centerX = GameConstants.centerX;
        int headerY = 0 + 4;
        int footerY = 0 + MenuScreen.headerImageHeight;

        // Paint header background
        if (MenuScreen.backgroundBottom != null) {
            // With a header image, the title goes at a fixed x of 88; without one, a filled bar is
            // drawn and the title is centred.
            g.drawImage(MenuScreen.backgroundBottom, centerX, 0, Graphics.TOP | Graphics.HCENTER);
            MenuScreen.menuFont.drawText(g, labels[261], 88, headerY, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setColor(0xcbad3a);
            g.fillRect(0, 0, GameConstants.screenWidth, MenuScreen.headerImageHeight);
            MenuScreen.menuFont.drawText(g, labels[261], GameConstants.centerX, headerY, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(0xe4f4f6);
        g.fillRect(0, footerY, GameConstants.screenWidth, GameConstants.screenHeight);

        // Paint footer image
        if (MenuScreen.footerCopy != null) {
            g.drawImage(MenuScreen.footerCopy, centerX, footerY, Graphics.HCENTER | Graphics.TOP);
        }

        if (GameConstants.screenHeight > 130) {
            MenuScreen.menuFont.drawText(g, labels[263], centerX, 32, Graphics.HCENTER | Graphics.TOP);
        }

        TextRenderer descriptionFont = GameConstants.rightSprite;
        int maxTextWidth;
        // Landscape screens use 60% of the width for wrapping, so a width of 320 gives 192;
        // portrait screens use 158.
        if (GameConstants.screenWidth > GameConstants.screenHeight) {
            maxTextWidth = GameConstants.screenWidth * 6 / 10;
        } else {
            maxTextWidth = 158;
        }

        // Keeps levelPosition inside levelOrder before the lookups below use it as an index.
        if (GameConstants.levelPosition >= LevelData.levelOrder.length) {
            GameConstants.levelPosition = LevelData.levelOrder.length - 1;
        }

        String description = Util.replaceAll(labels[262], "%1", LevelData.levelSubtitles[LevelData.levelOrder[GameConstants.levelPosition]]);
        String[] descriptionLines = descriptionFont.wrap(description, maxTextWidth);

        int descriptionLineHeight = descriptionFont.lineHeight;
        int availableStartY = 32 + MenuScreen.menuFont.lineHeight;
        int totalDescriptionHeight = descriptionLines.length * descriptionLineHeight;

        int descriptionY;

        // Center the description between the header text and y = 100
        descriptionY = availableStartY + (100 - availableStartY) / 2 - totalDescriptionHeight / 2;
        // For example, a menu font line height of 14 gives a start of 46 and a midpoint of 73, so
        // three 12 px lines start at 73 - 18 = 55.
        descriptionFont.drawLines(g, descriptionLines, centerX, descriptionY, descriptionLineHeight, Graphics.TOP | Graphics.HCENTER);

        // The first number is the best collected count, kept by saveProgress as a maximum, and the
        // second is the total from the last scored round.
        String completionText = GameConstants.collectedCounts[GameConstants.levelPosition][0] + "/" + GameConstants.collectedCounts[GameConstants.levelPosition][1];
        if (GameConstants.screenWidth < 130) {
            if (MenuScreen.difficultyIcon != null) {
                g.drawImage(MenuScreen.difficultyIcon, MenuScreen.screenOffsetX + 55, 100, Graphics.HCENTER | Graphics.TOP);
                descriptionFont.drawText(g, completionText, MenuScreen.screenOffsetX + 55, 108, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            if (MenuScreen.difficultyIcon != null) {
                g.drawImage(MenuScreen.difficultyIcon, MenuScreen.screenOffsetX + 55, 100, Graphics.LEFT | Graphics.TOP);
                descriptionFont.drawText(g, completionText, MenuScreen.screenOffsetX + 95, 108, Graphics.LEFT | Graphics.TOP);
            }
        }
        String timeText = Util.instance.formatTime(lastScore);
        if (GameConstants.screenWidth < 130) {
            if (MenuScreen.clockIcon != null) {
                g.drawImage(MenuScreen.clockIcon, MenuScreen.screenOffsetX + 55, 135, Graphics.HCENTER | Graphics.TOP);
                descriptionFont.drawText(g, timeText, MenuScreen.screenOffsetX + 55, 143, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            if (MenuScreen.clockIcon != null) {
                g.drawImage(MenuScreen.clockIcon, MenuScreen.screenOffsetX + 55, 135, Graphics.LEFT | Graphics.TOP);
                descriptionFont.drawText(g, timeText, MenuScreen.screenOffsetX + 95, 143, Graphics.LEFT | Graphics.TOP);
            }
        }

        String collectiblesText = labels[260] + ": " + Hud.instance.counter;

        descriptionFont.drawText(g, collectiblesText, centerX, 172, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The outro draws the frozen game scene with label 38 centred over it.
     */
    void paintOutro(Graphics g) {
        paintGame(g);
        paintOverlay(g);
    }

    /**
     * Chooses which world is painted last, and so appears on top. When the current world is
     * frontFirst, the world with the higher drawOrder goes on top, and on a tie the current world
     * does. Otherwise, when the main world is current, the main world always goes on top.
     */
    void paintWorlds(Graphics g) {
        if (currentWorld.frontFirst) {
            World other;
            World front = currentWorld;
            if (currentWorld == mainWorld) {
                other = secondWorld;
            } else {
                other = mainWorld;
            }
            if (front.drawOrder < other.drawOrder) {
                front.paintWorld(g);
                other.paintWorld(g);
                return;
            }
            other.paintWorld(g);
            front.paintWorld(g);
            return;
        }
        // With the second world current, it goes on top if its drawOrder is at least the main
        // world's or it is not topmost; otherwise the main world is painted last.
        if (currentWorld != mainWorld && (secondWorld.drawOrder >= mainWorld.drawOrder || !secondWorld.topmost)) {
            mainWorld.paintWorld(g);
            secondWorld.paintWorld(g);
            return;
        }
        secondWorld.paintWorld(g);
        mainWorld.paintWorld(g);
    }

    /**
     * The chat box is painted last, so it covers the HUD and the playfield.
     */
    void paintGame(Graphics g) {
        playerSystem.paintBack(g);
        playerSystem.paintFront(g);
        enemySystem.paint(g);
        hud.drawAll(g);
        effects.paint(g);
    }

    void paintOverlay(Graphics g) {
        MenuFrame.instance.drawCenteredLabel(g, GameConstants.menuLabels[38], GameConstants.centerY);
    }

    /**
     * Keys 4 and 1 step back and keys 3 and 2 step forward, wrapping at both ends; with 10 levels,
     * moving back from 0 lands on 9. Keys 5 and 6 open the briefing.
     */
    private void navigate(int key) {
        if (key == 4 || key == 1) {
            GameConstants.levelPosition--;
            if (GameConstants.levelPosition < 0) {
                GameConstants.levelPosition = LevelData.levelOrder.length - 1;
            }
            return;
        }
        if (key == 3 || key == 2) {
            GameConstants.levelPosition++;
            if (GameConstants.levelPosition >= LevelData.levelOrder.length) {
                GameConstants.levelPosition = 0;
                return;
            }
            return;
        }
        if (key == 5 || key == 6) {
            setState(2);
        }
    }

    /**
     * Returns false only in mode 1 while the second world still needs its key.
     */
    boolean canPlay() {
        if (LevelData.mode == 1 && secondWorld.needsKey) {
            return false;
        }
        return true;
    }

    /**
     * When canPlay refuses, nothing changes at all, including the HUD.
     */
    void enterSecondWorld() {
        if (!canPlay()) {
            return;
        }
        currentWorld = secondWorld;
        mainWorld.advance();
        PlayerSystem.instance.switchWorld();
        Hud.visible = false;
    }

    void enterMainWorld() {
        currentWorld = mainWorld;
        secondWorld.advance();
        PlayerSystem.instance.switchWorld();
    }

    /**
     * Swaps between the two worlds, but only when the player is not paused and the player's active
     * world matches the current one; the soft keys are then refreshed to match.
     */
    void retry() {
        if (PlayerSystem.instance.paused) {
            return;
        }
        if (PlayerSystem.instance.activeWorld != currentWorld) {
            return;
        }
        if (currentWorld == mainWorld) {
            enterSecondWorld();
        } else {
            enterMainWorld();
        }
        showResult();
    }

    /**
     * Input used once the round is finished: keys 1 to 4 are passed to the player, keys 8 and 27
     * release, and key 5 is ignored.
     */
    void handleAction(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                PlayerSystem.instance.pressKey(key);
                return;
            case 5:
                return;
            case 8:
            case 27:
                PlayerSystem.instance.releaseKey();
                return;
        }
    }

    /**
     * Routes play input in priority order: a finished round first, then an open chat box, then the
     * world and player.
     */
    void handleInput(int key) {
        if (PlayerSystem.instance.finished) {
            handleAction(key);
            return;
        }
        if (effects.visible) {
            effects.handleKey(key);
            return;
        }
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (PlayerSystem.instance.isBusy()) {
                    return;
                }
                currentWorld.act(key);
                return;
            case 5:
                attack();
                return;
            case 18:
                currentWorld.direction = -1;
                currentWorld.moveStep();
                return;
            case 20:
                currentWorld.direction = 1;
                currentWorld.moveStep();
                return;
            // Key 24 acts like keys 62 and 63 only when musicOn is set; otherwise it does nothing.
            case 24:
                if (!GameConstants.musicOn) {
                    return;
                }
            case 62:
            case 63:
                retry();
                return;
            case 26:
                if (GameConstants.musicOn) {
                    currentWorld.toggle();
                    PlayerSystem.instance.autoFire = !PlayerSystem.instance.autoFire;
                    return;
                }
                return;
            case 27:
                PlayerSystem.instance.pause();
                return;
            // Key 28 initialises the second world; with musicOn it also records a round time of
            // 3000000 ms and ends the round through startIntro.
            case 28:
                secondWorld.init();
                if (GameConstants.musicOn) {
                    instance.lastStepTime = 3000000;
                    startIntro();
                    return;
                }
                return;
            case 29:
                if (GameConstants.musicOn) {
                    restartLevel();
                    return;
                }
                return;
            case 33:
                playerSystem.resetAll();
                PlayerSystem.instance.clearAll();
                return;
        }
    }

    /**
     * True while either world is blocked; this also stops the round clock in updateElapsed.
     */
    boolean worldBusy() {
        if (mainWorld.blocked) {
            return true;
        }
        if (secondWorld.blocked) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the player is busy, a world is blocked or the cooldown is above zero.
     * Otherwise it tries the world action or an inventory item first, and falls back to the plain
     * world action 5.
     */
    void attack() {
        if (PlayerSystem.instance.isBusy()) {
            return;
        }
        if (worldBusy()) {
            return;
        }
        if (PlayerSystem.instance.cooldown > 0) {
            return;
        }
        currentWorld.nextScroll = 0;
        if (currentWorld.canFire()) {
            // With a key item, action 5 is tried first only when the main world can fly or is
            // flying; without one, it is tried only when the second world is ready.
            if (currentWorld.hasKeyItem && (mainWorld.canFly() || mainWorld.flying) && currentWorld.act(5)) {
                return;
            }
            if (!currentWorld.hasKeyItem && secondWorld.ready && currentWorld.act(5)) {
                return;
            }
            if (Inventory.instance.tryUse(true)) {
                return;
            }
        }
        if (currentWorld.act(5)) {
            return;
        }
    }

    /**
     * Only reacts during play: a finished round restarts and a running one makes the current world
     * advance.
     */
    public void onTimeout(int id) {
        if (state == 6) {
            if (PlayerSystem.instance.finished) {
                PlayerSystem.instance.restartRound();
            } else {
                currentWorld.advance();
            }
        }
    }

    /**
     * Ends a round: it records the score and time, then goes through states 7, 8 and 9. The
     * summary in state 10 appears at least 2000 ms after this call.
     */
    void startIntro() {
        Util.endCountdown();
        saveProgress(true);
        deadlineTime = System.currentTimeMillis() + 2000;
        setState(7);
    }

    /**
     * Runs in state 8: it flushes the display, shows the midlet loading screen, starts countdown 2
     * and frees the level assets before waiting in state 9.
     */
    void startLoad() {
        display.flush();
        midlet.showLoading();
        Util.beginCountdown(2);
        unload();
        setState(9);
    }

    /**
     * Resets the stage sequence and enters state 12, which reveals the stage names and then leaves
     * to screen 1.
     */
    void restartLevel() {
        GameConstants.spawnX = 0;
        resetStage();
        setState(12);
    }

    /**
     * Moving past the last level keeps levelPosition on the last index and starts the stage reveal
     * instead of another briefing.
     */
    public void nextLevel() {
        GameConstants.levelPosition++;
        if (GameConstants.levelPosition >= LevelData.levelOrder.length) {
            GameConstants.levelPosition = LevelData.levelOrder.length - 1;
            restartLevel();
            return;
        } else {
            saveProgress(false);
            setState(2);
        }
    }

    /**
     * Saves the furthest level without scoring and moves to the outro state 11, where confirming
     * leaves the game.
     */
    void openBriefing() {
        saveProgress(false);
        SoftKeys.setSoftKey(GameConstants.continueKeys);
        setState(11);
    }

    void backToBriefing() {
        setState(2);
    }

    /**
     * With score set, the collected count and best score keep their maxima, the total is
     * overwritten, and the time keeps the lower value. A stored time of 0 counts as no time yet,
     * so the first round always stores its time; for example, 35000 replaces 40000.
     */
    void saveProgress(boolean score) {
        if (score) {
            int level = GameConstants.levelPosition;
            if (Hud.instance.collectedCount > GameConstants.collectedCounts[level][0]) {
                GameConstants.collectedCounts[level][0] = Hud.instance.collectedCount;
            }
            GameConstants.collectedCounts[level][1] = Hud.instance.totalCount;
            if (Hud.instance.counter > GameConstants.bestScores[level]) {
                GameConstants.bestScores[level] = Hud.instance.counter;
            }
            // lastScore is set from this round even when it is not a new best, so the summary
            // shows the latest time.
            lastScore = instance.lastStepTime;
            if (instance.lastStepTime < GameConstants.bestTimes[level] || GameConstants.bestTimes[level] == 0) {
                GameConstants.bestTimes[level] = lastScore;
            }
        }
        // furthestLevel tracks the furthest level reached and never decreases.
        if (GameConstants.levelPosition > GameConstants.furthestLevel) {
            GameConstants.furthestLevel = GameConstants.levelPosition;
        }
    }

    /**
     * Loads each briefing image only when its slot is null, so repeated calls reload only what
     * clearImages dropped.
     */
    void loadImages() {
        if (tvFrame == null) {
            tvFrame = Util.loadImageFrom("/menu.sfs", "/briefing_tv.png");
        }
        if (bubbleImage == null) {
            bubbleImage = Util.loadImage("/briefing_bubble.png");
        }
        for (int i = 0; i < 3; i++) {
            if (staticFrames[i] == null) {
                staticFrames[i] = Util.loadImage("/briefing_static" + i + ".png");
            }
        }
    }

    /**
     * Picks the briefing text for the level at levelPosition and restarts the typing position and
     * the static countdown.
     */
    void prepareText() {
        briefingText = LevelData.briefingTexts[LevelData.levelOrder[GameConstants.levelPosition]];
        textPos = 0;
        textLength = briefingText.length();
        typeCounter = typeDelay;
        textReady = true;
    }

    /**
     * Reveals two characters per update, clamped to the length; a text of length 5 goes 2, 4, 5.
     */
    void typeText() {
        if (!textReady) {
            prepareText();
        }
        if (textPos < textLength) {
            textPos += 2;
        }
        if (textPos > textLength) {
            textPos = textLength;
        }
    }

    /**
     * Covers the 128 by 92 TV screen with the three static frames tiled from a random offset,
     * cycling 0, 1, 2 from a random start. The clip keeps the tiles inside the screen and is then
     * restored to full.
     */
    void paintStatic(Graphics g) {
        int boxLeft = GameConstants.centerX - 64;
        Util.instance.setFullClip(g);
        staticFrame = tickCount % 3;

        g.setClip(boxLeft, 4, 128, 92);
        // A first frame 1 px high is handled like a missing image, as in paintLoading and
        // paintComplete, and nothing is drawn.
        if (staticFrames != null && staticFrames[0] != null && staticFrames[0].getHeight() == 1) {
            Util.instance.setFullClip(g);
            return;
        }
        int frameWidth = staticFrames[0].getWidth();
        int frameHeight = staticFrames[0].getHeight();
        // The offsets start up to one tile above and to the left of the box, so the tiles shift
        // every frame while still covering it.
        int offsetX = boxLeft - Util.randomInt(frameWidth);
        int offsetY = 4 - Util.randomInt(frameHeight);
        int index = Util.randomInt(3);
        int areaBottom = 96;
        int areaRight = boxLeft + 128;

        for (int y = offsetY; y < areaBottom; y += frameHeight) {
            for (int x = offsetX; x < areaRight; x += frameWidth) {
                g.drawImage(staticFrames[index], x, y, Graphics.TOP | Graphics.LEFT);
                index = (index + 1) % 3;
            }
        }
        Util.instance.setFullClip(g);
    }

    /**
     * Draws the loading and waiting screens. When the TV image is present it is drawn over the
     * frame; otherwise a text label is drawn, plus a progress bar while loading.
     */
    void paintLoading(Graphics g) {
        Util.instance.setFullClip(g);
        if (!textReady) {
            prepareText();
        }
        g.setColor(0xe8c673);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (tvFrame == null) {
            loadImages();
        }
        paintTvFrame(g);
        if (tvFrame != null && tvFrame.getHeight() != 1) {
            g.drawImage(tvFrame, GameConstants.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            int textY = 50;
            TextRenderer font = GameConstants.rightSprite;
            if (state == 5) {
                font.drawText(g, labels[267], GameConstants.centerX, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawText(g, labels[39], GameConstants.centerX, textY, Graphics.TOP | Graphics.HCENTER);
                int barWidth = 89;
                int barX = GameConstants.centerX - barWidth / 2;
                int barY = textY + font.lineHeight;
                int barHeight = font.lineHeight / 2;
                // For example, stepIndex 13 gives 89 * 13 / 27 = 42 px. After the last step
                // stepIndex is 28, which would give 92, so the width is clamped to 89.
                int progressWidth = (barWidth * stepIndex) / stepLimit;
                if (progressWidth > barWidth) {
                    progressWidth = barWidth;
                }
                g.setColor(0);
                g.fillRect(barX, barY, barWidth, barHeight);
                g.setColor(0xc86c2f);
                g.fillRect(barX, barY, progressWidth, barHeight);
                g.setColor(0);
                g.drawRect(barX, barY, barWidth, barHeight);
            }
        }
        // Static is always drawn while loading. In state 5 it is drawn only when
        // randomInt(typeDelay) is below typeCounter, and it stops once typeCounter reaches zero.
        if (state != 5) {
            paintStatic(g);
        } else if (typeCounter > 0) {
            if (Util.randomInt(typeDelay) < typeCounter) {
                paintStatic(g);
            }
            --typeCounter;
        }
        g.setColor(4602915);
        g.drawRect(GameConstants.centerX - 64, 4, 128, 92);
        paintBubble(g);
    }

    /**
     * Wraps the briefing text to 151 px when the bubble image is used and 168 px otherwise.
     * Screens narrower than 180 px use their width minus 2 instead, so a width of 176 gives 174.
     */
    void paintBubble(Graphics g) {
        TextRenderer font = GameConstants.rightSprite;
        int maxWidth = 0;
        // The bubble image is used only when it loaded with a height above 1 and the language is
        // "en" or the screen is wider than 130 px; otherwise a plain box with a shadow is drawn.
        boolean hasBubble = bubbleImage != null && bubbleImage.getHeight() > 1 && (GameConstants.defaultLanguage.equals("en") || GameConstants.screenWidth > 130);

        if (hasBubble) {
            maxWidth = 151;
        } else {
            maxWidth = 168;
        }
        if (GameConstants.screenWidth < 180) {
            maxWidth = GameConstants.screenWidth - 2;
        }
        String[] lines = font.wrap(briefingText, maxWidth);
        int lineHeight = font.lineHeight;
        int bubbleY = 110;
        // The bubble sits at y 110 unless its 97 px height would pass the bottom edge; a screen
        // 176 px high puts it at 79.
        if (bubbleY + 97 > GameConstants.screenHeight) {
            bubbleY = GameConstants.screenHeight - 97;
        }
        // Text is centred on bubbleY + 48; four lines of 12 px at bubbleY 110 start at 134.
        int startY = bubbleY + 48 - lines.length * lineHeight / 2;

        if (hasBubble) {
            g.drawImage(bubbleImage, GameConstants.centerX, bubbleY, Graphics.HCENTER | Graphics.TOP);
        } else {
            int bubbleWidth = 176;
            int bubbleHeight = 97;
            int bubbleX = (GameConstants.screenWidth - bubbleWidth) / 2;
            int shadowOffset = 5;

            g.setColor(0xba9e5c); // Shadow
            g.fillRect(bubbleX + shadowOffset, bubbleY + shadowOffset, bubbleWidth, bubbleHeight);

            g.setColor(0xffffff); // Main body
            g.fillRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);

            g.setColor(0x0);
            g.drawRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
        }

        font.drawLines(g, lines, GameConstants.centerX, startY, lineHeight, Graphics.TOP | Graphics.HCENTER);
        // With musicOn the loading step is shown as stepIndex over stepLimit + 1, reaching 28/28
        // after the last step.
        if (GameConstants.musicOn) {
            font.drawText(g, stepIndex + "/" + (stepLimit + 1), GameConstants.centerX, GameConstants.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Clearing textReady makes the next briefing reload its text, which may belong to a different
     * level after levelPosition changes.
     */
    void clearImages() {
        tvFrame = null;
        bubbleImage = null;
        textReady = false;
        for (int i = 0; i < 3; i++) {
            staticFrames[i] = null;
        }
    }

    /**
     * Puts the stage reveal back at stage 0 with the first name and a fresh chat box for showing
     * the names.
     */
    void resetStage() {
        gameStage = (char) 0;
        stageIndex = 0;
        stageTicks = 0;
        stageCounter = (char) 0;
        stageTarget = -1;
        completeImage = null;
        effects.loadImages();
        effects.close();
    }

    /**
     * Advances the stage reveal by one tick. Stage 0 moves to 1, stage 1 shows the current stage
     * name and moves to 2, stage 2 waits for onStageKey, stage 3 moves to the next name, and stage
     * 4 leaves the game for screen 1.
     */
    void tickStage() {
        switch (gameStage) {
            case 0:
                gameStage = 1;
                break;

            // stageCounter is set to stepTicks + 2, which always meets the test, so stage 1 moves
            // on within the same tick.
            case 1:
                stageCounter = GameController.stepTicks;
                stageCounter += 2;
                if (stageCounter >= GameController.stepTicks) {
                    gameStage = 2;
                    stageCounter = GameController.stepTicks;
                    effects.showMessage(GameController.stageNames[stageIndex]);
                }
                break;

            // Counting down from 0 always gives -1, so stage 3 advances stageIndex in a single
            // tick and returns to stage 1 until all four names have been shown.
            case 3:
                stageCounter = 0;
                stageCounter--;
                if (stageCounter <= 0) {
                    stageCounter = 0;
                    ++stageIndex;
                    if (stageIndex >= 4) {
                        gameStage = 4;
                    } else {
                        gameStage = 1;
                    }
                }
                break;

            // Stage 4 stays set, so these exit assignments repeat on each tick for as long as
            // state 12 is still active.
            case 4:
                Util.endCountdown();
                GameConstants.inGame = false;
                GameConstants.returnToMainMenu = true;
                GameConstants.levelPosition = LevelData.levelOrder.length - 1;
                GameConstants.nextScreen = 1;
                break;
        }
        // stageTicks counts every tick spent in the stage reveal, whatever the stage.
        ++stageTicks;
    }

    /**
     * Only the confirm keys 5 and 12 count, and only in stage 2. While the chat box is open, the
     * press goes to the chat box and the stage stays at 2.
     */
    void onStageKey(int keyCode) {
        if (keyCode != 5 && keyCode != 12) {
            return;
        }
        if (gameStage != 2) {
            return;
        }
        if (ChatBox.instance.visible) {
            ChatBox.instance.handleKey(5);
            return;
        }
        gameStage = 3;
    }

    /**
     * Blacks out the screen. Once all four names are done it draws nothing else; before that, the
     * completion image is drawn, or the plain background if it is missing or 1 px high.
     */
    void paintComplete(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (stageIndex >= 4) {
            return;
        }
        if (completeImage == null) {
            completeImage = Util.loadImage("/gamecomplete_3.png");
        }
        if (completeImage == null || completeImage.getHeight() <= 1) {
            Util.drawBackground(g, (Image) null);
        } else {
            g.drawImage(completeImage, GameConstants.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0);
        int progress = stepTicks - stageCounter;
        // Stages 1 to 3 draw the chat box holding the stage name over the image.
        switch (gameStage) {
            case 1:
                paintStageScene(g);
                break;

            case 2:
                paintStageScene(g);
                break;

            case 3:
                paintStageScene(g);
                break;
        }
    }

    /**
     * Updates the chat box before painting it, because during the stage reveal runPlaying is not
     * running to do that.
     */
    void paintStageScene(Graphics g) {
        effects.onShow();
        effects.paint(g);
    }

}
