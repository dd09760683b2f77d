/*
 * Runs one campaign session as a numbered state machine: level choice, a briefing screen, level
 * loading spread over frames, play, a mission summary, closing texts and a menu. Each update adds
 * up elapsed time, applies any state queued by setState, with enterState setting the navigator
 * mode, and then does the current state's work. paint and handleKey switch on the same state
 * numbers. The hero scenes, active hero, last mission time and this instance are static so other
 * classes can reach them. Loading in state 4 fills the hud, stats and both scenes, which play in
 * state 6 then reads each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CampaignScreen implements GameListener {
    private static final String[] texts = Config.texts;
    public static boolean enabled = true;
    static CampaignScreen instance;
    /**
     * Only ever dm or penfold. It takes movement, facing and fire keys, and it is the scene halted
     * when timing stalls or a timeout fires.
     */
    static Scene activeHero;
    static PlayerScene dm;
    static EnemyScene penfold;
    Hud hud;
    DialogBox dialog;
    Stats stats;
    /**
     * Reset to zero by every state change and counted only while the dialog is closed.
     */
    int stateTicks;
    /**
     * Counts every update whether or not a dialog is open; drawStatic and the summary label timing
     * read it.
     */
    int frameCount;
    /**
     * state is what update, paint and handleKey act on; nextState holds a queued change that
     * applyState copies over at the start of the next update.
     */
    int state;
    int nextState;
    /**
     * Clock reading of the previous updateTimer call; -1 only until the constructor stamps it.
     */
    long lastTime = -1;
    long elapsedTime;
    /**
     * Sum of the clamped gaps over the current attempt; resetPhase and loading phase 0 clear it.
     */
    long totalTime;
    /**
     * Copy of totalTime taken when a mission is committed; drawMission formats it for the summary
     * and resetPhase clears it.
     */
    static long timeLeft;
    /**
     * Clock time at which state 9 moves on to state 10, set two seconds ahead by startWaitTimer.
     */
    long deadline;
    boolean firstFrame;
    int lastTick;
    /**
     * Set by loading phase 0 and cleared by the first playBriefing call, so the intro is tried at
     * most once per load.
     */
    boolean pendingBriefing;
    boolean ready = true;
    boolean paused;
    boolean visible = true;
    /**
     * True from loading phase 0 until releaseScenes runs, so scene resources are released once per
     * load.
     */
    boolean dirty;
    private MidletApp midlet;
    private Canvas display;
    /**
     * Loading step counter, advanced once per update in state 4; reaching phaseMax ends loading,
     * and drawBriefing turns phase / phaseMax into the progress bar.
     */
    private int phase = 0;
    private int phaseMax = 27;
    MenuScreen2 menu;
    /**
     * Set by loading phase 0 so tickPlaying calls ImageLoader.start(1) once, on the first play
     * frame.
     */
    boolean pendingStart;
    /**
     * Cache for drawBriefingTv, kept apart from tvImage, which clearBriefing drops.
     */
    Image tvFrame;
    int scrollX = 0;
    int panelWidth = 250;
    int panelHeight = 80;
    int panelY = 50;
    static final int[][] slotLayout = {
            {4, 10, 5, 20, 20},
            {0, 31, 5, 20, 20},
            {5, 53, 5, 20, 20},
            {2, 10, 27, 20, 20},
            {6, 31, 27, 20, 20},
            {3, 53, 27, 20, 20},};
    Image tvImage;
    Image bubbleImage;
    int textPos = 0;
    int textLen = 0;
    String briefingText = null;
    boolean textReady = false;
    /**
     * Three noise tiles loaded by loadBriefingImages, cycled by drawStatic and nulled by
     * clearBriefing.
     */
    Image[] staticFrames = new Image[3];
    /**
     * Starting value of typeSpeed; in state 5 typeSpeed counts down once per paint, so the static
     * thins out over this many paints.
     */
    static final int baseSpeed = Config.fps * 2;
    int typeSpeed;
    static int staticIndex;
    /**
     * Four closing texts shown one per pass of the end sequence; stepEndSequence ends after
     * endIndex reaches 4, matching this length.
     */
    static final String[] endTexts = {
            texts[272],
            texts[273],
            texts[274],
            texts[275],
    };
    /**
     * endStep is the end-sequence step, endIndex the closing text being shown, endWait a counter
     * set in steps 1 and 3, and endTicks counts every step call.
     */
    int endStep;
    int endIndex;
    Image endImage;
    int endTicks;
    static final int endFrames = Config.fps;
    int endWait;
    int endTimer;

    /**
     * Sets instance first, then creates dm before penfold and makes dm the first active hero.
     * ImageLoader and Effects are constructed without keeping a reference here.
     */
    public CampaignScreen(MidletApp midlet, Canvas display) {
        this.midlet = midlet;
        this.display = display;
        new ImageLoader();
        instance = this;
        dm = new PlayerScene();
        penfold = new EnemyScene();
        activeHero = dm;
        hud = new Hud();
        new Effects();
        dialog = new DialogBox();
        stats = new Stats();
        // Stamped so the first updateTimer measures from construction rather than from -1.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Goes straight to the briefing unless the game is suspended, in which case it only marks a
     * resume as pending.
     */
    public void enter() {
        Navigator.setMode(Config.modeIdle);
        if (menu == null) {
            menu = new MenuScreen2();
        }
        if (Config.suspended) {
            Config.resumePending = true;
        } else {
            // An immediate changeState sets state without going through applyState, so enterState
            // does not run and the navigator mode is set by hand on the next line.
            changeState(2, true);
            Navigator.setMode(Config.modeContinue);
        }
    }

    /**
     * Measures the gap since the previous call and adds it to totalTime. While the hud is frozen,
     * the dialog or menu is open or an actor is busy, the gap counts as zero, yet lastTime still
     * moves on so that stalled time is never added later. A gap over 500 ms, such as 1200 ms after
     * a long stall, is cut to 500 and halts the active hero.
     */
    void updateTimer() {
        long now = System.currentTimeMillis();
        if (Hud.instance.frozen || DialogBox.instance.open || Hud.instance.menuOpen || anyActorBusy()) {
            elapsedTime = 0;
        } else {
            elapsedTime = now - lastTime;
            // A clock that steps backwards gives a negative gap, which is treated as no time
            // passing.
            if (elapsedTime < 0) {
                elapsedTime = 0;
            } else if (elapsedTime > 500) {
                elapsedTime = 500;
                if (activeHero != null) {
                    paused = false;
                    activeHero.halt();
                }
            }
            totalTime += elapsedTime;
        }
        lastTime = now;
    }

    public void update() {
        updateTimer();
        if (!dialog.open) {
            stateTicks++;
        }
        frameCount++;
        // The queued state is applied before the switch, so a setState from the previous frame
        // takes effect here and its enterState runs before that state's first work.
        applyState();
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                scrollBriefing();
                break;
            // State 3 lasts one frame and is drawn like the loading screen with phase still at 0.
            case 3:
                setState(4);
                break;
            case 4:
                runPhase();
                break;
            case 5:
                break;
            case 6:
                tickPlaying();
                break;
            // State 7 lasts one frame; states 7 to 10 all draw the mission summary.
            case 7:
                setState(8);
                break;
            case 8:
                shutdown();
                break;
            case 9:
                // State 9 holds the summary until the two-second deadline from startWaitTimer
                // passes.
                if (deadline < System.currentTimeMillis()) {
                    setState(10);
                }
                break;
            case 10:
                break;
            case 11:
                break;
            case 12:
                stepEndSequence();
                break;
            case 13:
                // menu screen is passive - just waits for key input
                break;
        }
    }

    public void pause() {
        activeHero.halt();
        paused = false;
    }

    public void onShow() {
    }

    /**
     * Key 10 suspends the campaign from any state and returns to screen 1 before any per-state
     * handling. Keys 5 and 12 act as confirm in states 2, 5, 10 and 11.
     */
    public void handleKey(int key) {
        if (key == 10) {
            Config.suspended = true;
            Config.screen = 1;
            Config.resumePending = false;
            return;
        }
        switch (state) {
            case 0:
                break;
            case 1:
                handleMenuKey(key);
                break;
            case 2:
                // Leaving the briefing drops its images and text, and state 3 then starts loading
                // on the following updates.
                if (key == 5 || key == 12) {
                    ImageLoader.reset();
                    clearBriefing();
                    setState(3);
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                // After loading ends, confirm drops the briefing resources and starts play through
                // resetPhase.
                if (key == 5 || key == 12) {
                    clearBriefing();
                    resetPhase();
                }
                break;
            case 6:
                handleGameKey(key);
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                if (key == 5 || key == 12) {
                    nextLevel();
                }
                break;
            case 11:
                if (key == 5 || key == 12) {
                    Config.suspended = false;
                    Config.screen = 1;
                }
                break;
            case 12:
                handleEndKey(key);
                break;
            case 13:
                menu.handleKey(key);
                break;
        }
    }

    /**
     * Readies a fresh play attempt: phase returns to 0 for the next load, the clock restarts from
     * now and both time totals are cleared before state 6 is queued.
     */
    void resetPhase() {
        phase = 0;
        lastTime = System.currentTimeMillis();
        totalTime = 0;
        timeLeft = 0;
        setState(6);
    }

    /**
     * States 3 to 5 share the loading screen, 7 to 10 share the summary, and 11 draws the play
     * view with the footer text over it.
     */
    public void paint(Graphics graphics) {
        switch (state) {
            case 0:
                break;
            case 1:
                drawLevelName(graphics);
                break;
            case 2:
                drawBriefingTv(graphics);
                break;
            case 3:
            case 4:
            case 5:
                drawBriefing(graphics);
                break;
            case 6:
                drawHud(graphics);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                drawMission(graphics);
                break;
            case 11:
                drawCombined(graphics);
                break;
            case 12:
                drawEnd(graphics);
                break;
            case 13:
                menu.paint(graphics);
                break;
        }
    }

    public void releaseScenes() {
        // Runs only after a load has set dirty, so a second call before the next load does
        // nothing.
        if (!dirty) return;
        Effects.instance.release();
        hud.release();
        Input.instance.release();
        Pathing.instance.release();
        DialogBox.instance.release();
        dirty = false;
    }

    void applyState() {
        // enterState runs only when the queued state differs, so queuing the current state again
        // only resets stateTicks.
        if (nextState == state) return;
        state = nextState;
        enterState();
    }

    /**
     * Sets the navigator mode for the new state; state 6 instead calls playSound, which picks the
     * mode from hud and dialog conditions.
     */
    void enterState() {
        switch (state) {
            case 0:
                Navigator.setMode(Config.modeIdle);
                break;
            case 1:
                Navigator.setMode(Config.modeSelect);
                break;
            case 2:
                Navigator.setMode(Config.modeContinue);
                break;
            case 3:
                Navigator.setMode(Config.modeIdle);
                break;
            case 4:
                Navigator.setMode(Config.modeIdle);
                break;
            case 5:
                Navigator.setMode(Config.modeContinue);
                break;
            case 6:
                playSound();
                break;
            case 7:
                Navigator.setMode(Config.modeIdle);
                break;
            case 8:
                Navigator.setMode(Config.modeIdle);
                break;
            case 9:
                Navigator.setMode(Config.modeIdle);
                break;
            case 10:
                Navigator.setMode(Config.modeContinue);
                break;
            case 11:
                Navigator.setMode(Config.modeContinue);
                break;
            case 12:
                Navigator.setMode(Config.modeContinue);
                break;
            case 13:
                Navigator.setMode(Config.modeMenu);
                break;
        }
    }

    /**
     * The level whose order entry is 15 starts with Penfold active. Every other level
     * starts on DM.
     */
    void handleMission() {
        // switchToSecond returns early when canSwitchScene is false, and the active hero is then
        // left as it was.
        switch (Levels.order[Config.level]) {
            case 15:
                switchToSecond();
                break;
            default:
                switchToMain();
                break;
        }
    }

    /**
     * Does one loading step per update so a level loads over several frames. Phase 0 resets
     * per-load flags, phases 1 to 20 fill stats, hud data and both scenes from the level's order
     * entry, and 24 and 25 prepare the dialog box. When phase reaches phaseMax (27) the default
     * branch queues state 5; phase is still incremented, so it ends at 28.
     */
    void runPhase() {
        Stats.pending = false;
        switch (phase) {
            default:
                // Steps past 25 land here: the load timeout drops from the 15000 set at phase 0 to
                // 5000.
                Config.loadTimeout = 5000;
                if (phase >= phaseMax) {
                    setState(5);
                }
                break;
            case 0:
                dirty = true;
                pendingBriefing = true;
                pendingStart = true;
                firstFrame = true;
                totalTime = 0;
                Config.loadTimeout = 15000;
                break;
            case 1:
                stats.reset();
                break;
            case 2:
                // No break: phase 2 chooses the starting hero and falls into phase 3, loading the
                // map in the same step.
                handleMission();
            case 3:
                hud.loadMap(Levels.order[Config.level]);
                break;
            case 4:
                hud.loadTiles(Levels.order[Config.level]);
                break;
            case 5:
                hud.loadObjects(Levels.order[Config.level]);
                break;
            case 6:
                hud.loadEnemies(Levels.order[Config.level]);
                break;
            case 7:
                hud.loadItems(Levels.order[Config.level]);
                break;
            case 8:
                hud.loadDoors(Levels.order[Config.level]);
                break;
            case 9:
                hud.loadSwitches(Levels.order[Config.level]);
                break;
            case 10:
                hud.loadTriggers(Levels.order[Config.level]);
                break;
            case 11:
                hud.loadPaths(Levels.order[Config.level]);
                break;
            case 12:
                hud.loadDecor(Levels.order[Config.level]);
                break;
            case 13:
                hud.loadSounds(Levels.order[Config.level]);
                break;
            case 14:
                hud.loadTexts(Levels.order[Config.level]);
                break;
            case 15:
                hud.loadCamera(Levels.order[Config.level]);
                break;
            case 16:
                hud.loadGoals(Levels.order[Config.level]);
                break;
            case 17:
                stats.init();
                DialogBox.instance.reset();
                break;
            case 18:
                hud.finishLoading();
                break;
            case 19:
                dm.load();
                break;
            case 20:
                // dm is loaded one step before it is spawned; penfold is loaded and spawned
                // together here.
                dm.spawn();
                penfold.load();
                penfold.spawn();
                break;
            case 21:
                break;
            case 22:
                break;
            case 23:
                break;
            case 24:
                DialogBox.preload();
                break;
            case 25:
                DialogBox.instance.hide();
                break;
        }
        phase++;
    }

    void setState(int newState) {
        // The change waits for the next update, when applyState makes it current and runs
        // enterState.
        changeState(newState, false);
    }

    void changeState(int newState, boolean immediate) {
        // stateTicks restarts now even when the switch itself is deferred.
        stateTicks = 0;
        if (immediate) {
            state = newState;
            nextState = newState;
        } else {
            nextState = newState;
        }
    }

    void playBriefing() {
        if (!pendingBriefing) return;
        // Cleared before the Log check, so when Log.count is above zero the intro is skipped for
        // this load rather than retried.
        pendingBriefing = false;
        if (Log.count > 0) return;
        dialog.show(Hud.instance.level.introText);
    }

    /**
     * The mode depends on which hero is active and, for DM, whether switching is
     * allowed.
     */
    void showScore() {
        // With DM active, the mode also reflects whether the hero switch is allowed now.
        if (activeHero == dm) {
            if (canSwitchScene()) {
                Navigator.setMode(Config.modeSwitch);
            } else {
                Navigator.setMode(Config.modeMain);
            }
        } else {
            Navigator.setMode(Config.modeSecond);
        }
    }

    /**
     * Picks the navigator mode for play: the menu mode while the hud menu is open, the busy mode
     * while the hud is frozen or busy or a dialog is open, and otherwise the mode that showScore
     * chooses for the active hero.
     */
    void playSound() {
        if (hud.menuOpen) {
            Navigator.setMode(Config.modeMenu);
            return;
        }
        boolean canSwitch = false;
        if (dialog.open) {
            canSwitch = false;
        }
        if (activeHero.locked) {
            canSwitch = false;
        }
        if (state != 6) {
            canSwitch = false;
        }
        if (!Hud.instance.frozen && !Hud.instance.isBusy() &&
            !DialogBox.instance.open) {
            if (canSwitch) {
                Navigator.setMode(Config.modePlay);
            } else {
                showScore();
            }
        } else {
            Navigator.setMode(Config.modeBusy);
        }
    }

    /**
     * Runs one play frame. Mode, stats, the intro and the dialog update first, so an intro shown
     * here is updated in the same frame.
     */
    void tickPlaying() {
        playSound();
        stats.update();
        playBriefing();
        dialog.update();
        if (pendingStart) {
            pendingStart = false;
            ImageLoader.start(1);
        }
        // While a dialog is open, the heroes and the hud do not update this frame.
        if (dialog.open) return;
        // scenesPaused stops both heroes, but the hud still updates.
        if (!hud.scenesPaused) {
            dm.update();
            penfold.update();
        }
        hud.update();
    }

    private void drawLevelName(Graphics graphics) {
        ImageLoader.instance.drawMessage(graphics, Config.texts[265] + " " + (Config.level + 1));
    }

    /**
     * Paints the state 2 briefing: sand background, TV image at the top, a white screen area and
     * the level name and description centred. Anchor 17 is HCENTER | TOP.
     */
    void drawBriefingTv(Graphics graphics) {
        ImageLoader.instance.resetClip(graphics);
        graphics.setColor(0xE8C673);
        graphics.fillRect(0, 0, Config.width, Config.height);
        graphics.setColor(0x000000);
        graphics.drawRect(0, 0, Config.width, Config.height);
        // Drops the menu's level background reference while the briefing shows.
        if (MenuScreen.levelBgImage != null) {
            MenuScreen.levelBgImage = null;
        }
        // The bevelled frame is drawn only on screens taller than 160 px.
        if (160 < Config.height) {
            drawFrame(graphics);
        }
        if (tvFrame == null) {
            tvFrame = ImageLoader.load("/briefing_tv.png");
        }
        Image tvImg = tvFrame;
        if (tvImg == null) return;
        graphics.drawImage(tvImg, Config.centerX, 3, 17);
        int screenL = Config.centerX - 64;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(screenL, 0, 128, 160);
        String label = (state == 5) ?
            ((frameCount % Config.fps < Config.fps / 4) ? "" : Config.texts[267]) :
            Config.texts[39];
        BitmapFont font = Config.font;
        String[] lines = font.wrap(Levels.descriptions[Levels.order[Config.level]], 124);
        int lineH = font.lineHeight;
        // Centres the description block on y = 80: four lines of height 10 start at 80 - 20 = 60.
        int startY = 80 - lines.length * lineH / 2;
        font.drawLines(graphics, lines, Config.centerX, startY, lineH, 17);

        font.drawString(graphics, Levels.names[Levels.order[Config.level]], Config.centerX, 2, 17);
    }

    /**
     * Draws the bevelled border around the 92 x 66 TV screen, whose left edge sits 46 px left of
     * centre. With frameW 3, shadowOff is 3 + 1 = 4. The light layer starts 4 px out and the dark
     * layer 8 px out, both 108 x 82. The orange ring is 100 x 74 at 4 px out, and the white screen
     * is painted last over the middle.
     */
    void drawFrame(Graphics graphics) {
        int screenL = Config.centerX - 46;
        int shadowOff = 0;
        int frameW = 3;
        shadowOff = frameW + frameW / 2;
        graphics.setColor(0xBA9E5C);
        graphics.fillRect(screenL - shadowOff, 3 - shadowOff,
            92 + shadowOff * 4, 66 + shadowOff * 4);
        graphics.setColor(0x342111);
        graphics.fillRect(screenL - shadowOff * 2, 3 - shadowOff * 2,
            92 + shadowOff * 4, 66 + shadowOff * 4);
        graphics.setColor(0xC86C2F);
        graphics.fillRect(screenL - shadowOff, 3 - shadowOff,
            92 + shadowOff * 2, 66 + shadowOff * 2);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(screenL, 3, 92, 66);
    }

    /**
     * Paints the mission summary shown in states 7 to 10: header, level text, best collected out
     * of total, the committed time and the score.
     */
    private void drawMission(Graphics graphics) {
        ImageLoader.instance.resetClip(graphics);
        ImageLoader.drawBackground(graphics, Config.background);
        int cx = Config.centerX;
        int logoY = 0;
        int textY = logoY + 4;
        int splitY = logoY + MenuScreen.fg2Height;
        if (MenuScreen.fg2Image != null) {
            graphics.drawImage(MenuScreen.fg2Image, cx, logoY, 17);
            MenuScreen.menuFont.drawString(graphics, texts[261], cx, textY, 17);
        } else {
            graphics.setColor(0xCBAD3A);
            graphics.fillRect(0, logoY, Config.width, MenuScreen.fg2Height);
            MenuScreen.menuFont.drawString(graphics, texts[261], Config.centerX, textY, 17);
        }
        graphics.setColor(0xE4F4F6);
        graphics.fillRect(0, splitY, Config.width, Config.height);
        if (MenuScreen.fgImage != null) {
            graphics.drawImage(MenuScreen.fgImage, cx, splitY, 17);
        }
        if (Config.height > 130) {
            MenuScreen.menuFont.drawString(graphics, texts[263], cx, 30, 17);
        }
        BitmapFont font = Config.font;
        // Text width is 60% of the screen in landscape and 115 px otherwise.
        int maxW = (Config.width > Config.height) ? (Config.width * 6 / 10) : 115;
        // Keeps the index in range before it is used on Levels.order and levelScores.
        if (Config.level >= Levels.order.length) {
            Config.level = Levels.order.length - 1;
        }
        String[] lines = font.wrap(
            ImageLoader.replace(texts[262], "%1", Levels.names[Levels.order[Config.level]]), maxW);
        int lineH = font.lineHeight;
        int offsetY = 30 + MenuScreen.menuFont.lineHeight;
        int areaH = 100 - offsetY;
        int blockH = lines.length * lineH;
        // Centres the text between offsetY and y = 100: with a 12 px menu font, offsetY is 42 and
        // the area is 58, so three 10 px lines start at 42 + 29 - 15 = 56.
        offsetY += areaH / 2 - blockH / 2;
        font.drawLines(graphics, lines, cx, offsetY, lineH, 17);

        String scoreStr = Config.levelScores[Config.level][0] + "/" + Config.levelScores[Config.level][1];
        // Narrow screens use anchor 17 (centred, top); wider ones use 20 (left, top) with the text
        // nudged 1 px right.
        if (Config.width < 130) {
            if (MenuScreen.dmImage != null) {
                graphics.drawImage(MenuScreen.dmImage, MenuScreen.centerX + 32, 100, 17);
                font.drawString(graphics, scoreStr, MenuScreen.centerX + 32, 120, 17);
            }
        } else {
            if (MenuScreen.dmImage != null) {
                graphics.drawImage(MenuScreen.dmImage, MenuScreen.centerX + 32, 100, 20);
                font.drawString(graphics, scoreStr, MenuScreen.centerX + 33, 120, 20);
            }
        }

        String timeStr = ImageLoader.instance.formatTime(timeLeft);
        if (Config.width < 130) {
            if (MenuScreen.clockImage != null) {
                graphics.drawImage(MenuScreen.clockImage, MenuScreen.centerX + 96, 100, 17);
                font.drawString(graphics, timeStr, MenuScreen.centerX + 96, 120, 17);
            }
        } else {
            if (MenuScreen.clockImage != null) {
                graphics.drawImage(MenuScreen.clockImage, MenuScreen.centerX + 96, 100, 20);
                font.drawString(graphics, timeStr, MenuScreen.centerX + 97, 120, 20);
            }
        }

        font.drawString(graphics, texts[260] + ": " + Stats.instance.score, cx, 135, 17);
    }

    void drawCombined(Graphics graphics) {
        drawHud(graphics);
        drawCredits(graphics);
    }

    /**
     * Draw order sets which hero appears on top. A raised active hero and the other scene are
     * drawn lower depth first.
     */
    void drawScenes(Graphics graphics) {
        if (activeHero.raised) {
            Scene front = activeHero;
            Scene back = (activeHero == dm) ? penfold : dm;
            if (front.depth < back.depth) {
                front.draw(graphics);
                back.draw(graphics);
            } else {
                back.draw(graphics);
                front.draw(graphics);
            }
        } else if (activeHero != dm && (penfold.depth >= dm.depth || !penfold.shown)) {
            dm.draw(graphics);
            penfold.draw(graphics);
        } else {
            penfold.draw(graphics);
            dm.draw(graphics);
        }
    }

    void drawHud(Graphics graphics) {
        hud.drawWorld(graphics);
        hud.drawOverlay(graphics);
        stats.draw(graphics);
        dialog.draw(graphics);
    }

    void drawCredits(Graphics graphics) {
        Effects.instance.drawText(graphics, Config.texts[38], Config.footerY);
    }

    /**
     * Directions wrap around the level list: with 10 entries, stepping back from level 0 gives 9
     * and stepping on from 9 gives 0.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 1:
            case 4:
                Config.level--;
                if (Config.level < 0) {
                    Config.level = Levels.order.length - 1;
                }
                break;
            case 3:
            case 2:
                Config.level++;
                if (Config.level >= Levels.order.length) {
                    Config.level = 0;
                }
                break;
            case 5:
            case 6:
                setState(2);
                break;
        }
    }

    boolean canSwitchScene() {
        // Switching is barred only in mode 1 once penfold is defeated.
        if (Levels.mode == 1 &&
            penfold.defeated) {
            return false;
        }
        return true;
    }

    /**
     * Halts dm so it stops acting once control moves, and clears Stats.pending.
     */
    void switchToSecond() {
        if (!canSwitchScene()) return;
        activeHero = penfold;
        dm.halt();
        Hud.instance.onSceneChanged();
        Stats.pending = false;
    }

    void switchToMain() {
        activeHero = dm;
        penfold.halt();
        Hud.instance.onSceneChanged();
    }

    /**
     * Swaps heroes only when the hud is not frozen and its focused scene is the active hero, then
     * refreshes the mode.
     */
    void recoverScene() {
        if (Hud.instance.frozen) return;
        if (Hud.instance.focusedScene != activeHero) return;
        if (activeHero == dm) {
            switchToSecond();
        } else {
            switchToMain();
        }
        showScore();
    }

    /**
     * While the hud menu is open, keys 8 and 27 close it, directions move its cursor and key 5
     * does nothing.
     */
    void handleSoftKey(int key) {
        switch (key) {
            case 8:
            case 27:
                Hud.instance.closeMenu();
                break;
            case 5:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                Hud.instance.moveCursor(key);
                break;
        }
    }

    /**
     * The hud menu, then the dialog, take keys before the hero does. Keys 18 and 20 set facing
     * left or right.
     */
    void handleGameKey(int key) {
        if (Hud.instance.menuOpen) {
            handleSoftKey(key);
            return;
        }
        if (dialog.open) {
            dialog.handleKey(key);
            return;
        }
        switch (key) {
            default:
                break;
            case 18:
                activeHero.facing = -1;
                activeHero.applyFacing();
                break;
            case 20:
                activeHero.facing = 1;
                activeHero.applyFacing();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Movement is dropped while the hud is busy.
                if (Hud.instance.isBusy()) return;
                activeHero.handleKey(key);
                break;
            case 5:
                fire();
                break;
            case 27:
                Hud.instance.openMenu();
                break;
            case 24:
                // Without debug, key 24 stops here; with debug it falls into 62 and 63 and swaps
                // heroes.
                if (!Config.debug) break;
            case 62:
            case 63:
                recoverScene();
                break;
            case 28:
                // Debug shortcut: completes penfold and ends the mission with a preset total time
                // that startWaitTimer then commits.
                if (!Config.debug) break;
                penfold.complete();
                if (Config.debug) {
                    instance.totalTime = 3000000;
                    startWaitTimer();
                }
                break;
            case 26:
                if (Config.debug) {
                    activeHero.toggleDebug();
                    Hud.instance.showDebug = !Hud.instance.showDebug;
                }
                break;
            case 29:
                if (Config.debug) {
                    startEndSequence();
                }
                break;
            case 33:
                hud.nextView();
                Hud.instance.applyView();
                break;
        }
    }

    boolean anyActorBusy() {
        if (dm.busy) return true;
        if (penfold.busy) return true;
        return false;
    }

    /**
     * Tries the confirm action in order: a holding hero acts when dm is ready or waiting; a hero
     * not holding acts when penfold is reachable; then Input gets a try; and last the hero gets
     * key 5 again, even when canAct was false. Each attempt returns once one reports it handled
     * the key. A busy hud, a busy actor or a positive cooldown blocks the whole press.
     */
    void fire() {
        if (Hud.instance.isBusy()) return;
        if (anyActorBusy()) return;
        if (Hud.instance.cooldown > 0) return;
        // The idle count resets even if no action is taken.
        activeHero.idleTicks = 0;
        if (activeHero.canAct()) {
            if (activeHero.holding &&
                (dm.isReady() ||
                    dm.waiting) &&
                activeHero.handleKey(5)) {
                return;
            }
            if (!activeHero.holding &&
                penfold.reachable &&
                activeHero.handleKey(5)) {
                return;
            }
            if (Input.instance.tryAction(true)) {
                return;
            }
        }
        if (activeHero.handleKey(5)) {
            return;
        }
    }

    /**
     * Timeouts matter only during play: an open hud menu is suspended, otherwise the active hero
     * halts.
     */
    public void onTimeout(int id) {
        if (state == 6) {
            if (Hud.instance.menuOpen) {
                Hud.instance.suspendMenu();
            } else {
                activeHero.halt();
            }
        }
    }

    /**
     * Ends a mission: commits stats, sets a two-second deadline and queues state 7, which leads
     * through 8 (save and release) and 9 (wait) to 10 (confirm to continue).
     */
    void startWaitTimer() {
        ImageLoader.reset();
        saveProgress(true);
        deadline = System.currentTimeMillis() + 2000;
        setState(7);
    }

    /**
     * Clears input, saves through the midlet and releases level resources before waiting in state
     * 9.
     */
    void shutdown() {
        display.resetInput();
        midlet.saveProgress();
        releaseScenes();
        setState(9);
    }

    /**
     * Sets Config.endStage to 0, resets the end sequence and queues state 12.
     */
    void startEndSequence() {
        Config.endStage = 0;
        resetEndSequence();
        setState(12);
    }

    /**
     * Past the last entry the level is put back on the last one and the end sequence starts: with
     * 8 entries, level 7 becomes 8, is put back to 7 and the closing texts begin.
     */
    public void nextLevel() {
        Config.level++;
        if (Config.level >= Levels.order.length) {
            Config.level = Levels.order.length - 1;
            startEndSequence();
            return;
        }
        saveProgress(false);
        setState(2);
    }

    void retryLevel() {
        // Saves without committing, so only maxLevel can change, and queues state 11.
        saveProgress(false);
        Navigator.setMode(Config.modeContinue);
        setState(11);
    }

    /**
     * With commit, keeps the best collected count, overwrites the total, keeps the best score and
     * records the time. maxLevel is raised in both cases.
     */
    void saveProgress(boolean commit) {
        if (commit) {
            int level = Config.level;
            if (Stats.instance.collected > Config.levelScores[level][0]) {
                Config.levelScores[level][0] = Stats.instance.collected;
            }
            Config.levelScores[level][1] = Stats.instance.total;
            if (Stats.instance.score > Config.bestScores[level]) {
                Config.bestScores[level] = Stats.instance.score;
            }
            timeLeft = instance.totalTime;
            // A stored best time of 0 means none yet, so the first finish always records; after
            // that only a lower time replaces it.
            if (instance.totalTime < Config.bestTimes[level] ||
                Config.bestTimes[level] == 0) {
                Config.bestTimes[level] = timeLeft;
            }
        }
        if (Config.level > Config.maxLevel) {
            Config.maxLevel = Config.level;
        }
    }

    void restartBriefing() {
        setState(2);
    }

    /**
     * Each image loads only while its slot is null, so repeat calls reuse what is already loaded.
     */
    void loadBriefingImages() {
        if (tvImage == null) {
            tvImage = ImageLoader.load("/briefing_tv.png");
        }
        if (bubbleImage == null) {
            bubbleImage = ImageLoader.load("/briefing_bubble.png");
        }
        for (int i = 0; i < 3; i++) {
            if (staticFrames[i] == null) {
                staticFrames[i] = ImageLoader.load("/briefing_static" + i + ".png");
            }
        }
    }

    /**
     * Restarts the text scroll and the static fade for the current level's briefing.
     */
    void loadBriefingText() {
        briefingText = Levels.briefings[Levels.order[Config.level]];
        textPos = 0;
        textLen = briefingText.length();
        typeSpeed = baseSpeed;
        textReady = true;
    }

    /**
     * Advances two characters per update and clamps at the end: a 5 character text goes 0, 2, 4,
     * then 6 clamped to 5.
     */
    void scrollBriefing() {
        if (!textReady) loadBriefingText();
        if (textPos < textLen) {
            textPos += 2;
        }
        if (textPos > textLen) {
            textPos = textLen;
        }
    }

    /**
     * Fills the TV screen with noise tiles, clipped to its 92 x 66 area.
     */
    void drawStatic(Graphics graphics) {
        int screenL = Config.centerX - 46;
        ImageLoader.instance.resetClip(graphics);
        staticIndex = frameCount % 3;
        graphics.setClip(screenL, 3, 92, 66);
        // a one-pixel-high frame is a placeholder, so no noise is drawn
        if (staticFrames != null && staticFrames[0] != null &&
            staticFrames[0].getHeight() == 1) {
            ImageLoader.instance.resetClip(graphics);
            return;
        }
        int sw = staticFrames[0].getWidth();
        int sh = staticFrames[0].getHeight();
        // The first tile starts up to one tile width left and one tile height above the screen, so
        // the tiling still covers its top-left corner.
        int startX = screenL - ImageLoader.random(sw);
        int startY = 3 - ImageLoader.random(sh);
        int frameIdx = ImageLoader.random(3);
        // 69 is the screen bottom (3 + 66); tiles step by their own size and cycle through the
        // three frames.
        for (int y = startY; y < 69; y += sh) {
            for (int x = startX; x < screenL + 92; x += sw) {
                graphics.drawImage(staticFrames[frameIdx], x, y, 20);
                frameIdx = (frameIdx + 1) % 3;
            }
        }
        ImageLoader.instance.resetClip(graphics);
    }

    /**
     * Paints the loading screen of states 3 to 5: frame, TV or a text fallback with progress bar,
     * static noise, and the briefing bubble.
     */
    void drawBriefing(Graphics graphics) {
        ImageLoader.instance.resetClip(graphics);
        if (!textReady) loadBriefingText();
        graphics.setColor(0xE8C673);
        graphics.fillRect(0, 0, Config.width, Config.height);
        if (tvImage == null) loadBriefingImages();
        drawFrame(graphics);
        // Without a usable TV image (missing or a 1 px high placeholder), a text label stands in,
        // with a progress bar while loading.
        if (tvImage == null || tvImage.getHeight() == 1) {
            int barY = 36;
            BitmapFont font = Config.font;
            if (state == 5) {
                font.drawString(graphics, texts[267], Config.centerX, barY, 17);
            } else {
                font.drawString(graphics, texts[39], Config.centerX, barY, 17);
                int barW = 64;
                int barX = Config.centerX - barW / 2;
                int barY2 = barY + font.lineHeight;
                int barH = font.lineHeight / 2;
                // At phase 14, fill is 64 * 14 / 27 = 33 px; at the final phase 28 it would be 66,
                // so it is clamped to 64.
                int fill = barW * phase / phaseMax;
                if (fill > barW) fill = barW;
                graphics.setColor(0x000000);
                graphics.fillRect(barX, barY2, barW, barH);
                graphics.setColor(0xC86C2F);
                graphics.fillRect(barX, barY2, fill, barH);
                graphics.setColor(0x000000);
                graphics.drawRect(barX, barY2, barW, barH);
            }
        } else {
            graphics.drawImage(tvImage, Config.centerX, 3, 17);
        }
        graphics.setColor(0x000000);
        graphics.drawRect(Config.centerX - 46, 3, 92, 66);
        // During loading the static shows every paint. Once loading ends, each paint shows it only
        // when a random draw below baseSpeed is under typeSpeed, and typeSpeed counts down, so the
        // static thins out and then stops.
        if (state != 5) {
            drawStatic(graphics);
        } else if (typeSpeed > 0) {
            if (ImageLoader.random(baseSpeed) < typeSpeed) {
                drawStatic(graphics);
            }
            typeSpeed--;
        }
        // The static is clipped to an area that includes the border's left and top lines, so the
        // border is drawn again on top.
        graphics.setColor(0x463C23);
        graphics.drawRect(Config.centerX - 46, 3, 92, 66);
        drawBubble(graphics);
    }

    /**
     * Draws the briefing bubble and its wrapped text. The bubble image is used only when it is not
     * a placeholder and the language is English or the screen is wider than 130 px.
     */
    void drawBubble(Graphics graphics) {
        BitmapFont font = Config.font;
        boolean hasImg = (bubbleImage != null && bubbleImage.getHeight() > 1);
        boolean englishImg = hasImg &&
            (Config.language.equals("en") ||
                Config.width > 130);
        int lineW = englishImg ? 110 : 122;
        // Narrow screens wrap to the screen width less 2: width 176 gives 174.
        if (Config.width < 180) lineW = Config.width - 2;
        String[] lines = font.wrap(briefingText, lineW);
        int lineH = font.lineHeight;
        int bubbleY = 80;
        int bH = 76;
        // Keeps the 76 px bubble on screen: with height 140, bubbleY moves from 80 to 64.
        if (bubbleY + bH > Config.height) bubbleY = Config.height - bH;
        int textOffY = bubbleY + bH / 2 - lines.length * lineH / 2;
        if (englishImg) {
            graphics.drawImage(bubbleImage, Config.centerX, bubbleY, 17);
        } else {
            // Centres a 128 px box drawn by hand: width 176 gives x = 24.
            int bubbleX = (Config.width - 128) / 2 - 0;
            int shadow = 3;
            graphics.setColor(0xBA9E5C);
            graphics.fillRect(bubbleX + shadow, bubbleY + shadow, 128, bH);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(bubbleX, bubbleY, 128, bH);
            graphics.setColor(0x000000);
            graphics.drawRect(bubbleX, bubbleY, 128, bH);
        }
        font.drawLines(graphics, lines, Config.centerX, textOffY, lineH, 17);
        // Debug readout with anchor 33 (centred, bottom) shows phase out of phaseMax + 1, that is
        // 28/28 once loading is done.
        if (Config.debug) {
            font.drawString(graphics, phase + "/" + (phaseMax + 1),
                Config.centerX, Config.height, 33);
        }
    }

    /**
     * tvFrame, used by drawBriefingTv, is kept.
     */
    void clearBriefing() {
        tvImage = null;
        bubbleImage = null;
        textReady = false;
        for (int i = 0; i < 3; i++) {
            staticFrames[i] = null;
        }
    }

    /**
     * endTimer starts at -1; the dialog is reset and hidden before the first closing text.
     */
    void resetEndSequence() {
        endStep = 0;
        endIndex = 0;
        endTicks = 0;
        endWait = 0;
        endTimer = -1;
        endImage = null;
        dialog.reset();
        dialog.hide();
    }

    /**
     * Step 0 moves to 1. Step 1 shows the current closing text and moves to 2, which waits for
     * handleEndKey to set 3. Step 3 moves to the next text and back to 1, and after the fourth
     * text to step 4, which returns to screen 1 with the game marked complete.
     */
    void stepEndSequence() {
        switch (endStep) {
            case 0:
                endStep = 1;
                break;
            case 1:
                // endWait becomes endFrames + 2, which already meets the check, so step 1 passes
                // to step 2 in one call.
                endWait = endFrames;
                endWait += 2;
                if (endWait >= endFrames) {
                    endStep = 2;
                    endWait = endFrames;
                    dialog.show(endTexts[endIndex]);
                }
                break;
            case 2:
                break;
            case 3:
                // endWait goes to -1 and passes the check at once, so step 3 advances in one call.
                endWait = 0;
                endWait--;
                if (endWait <= 0) {
                    endWait = 0;
                    endIndex++;
                    if (endIndex >= 4) {
                        endStep = 4;
                        break;
                    }
                    endStep = 1;
                }
                break;
            case 4:
                ImageLoader.reset();
                Config.suspended = false;
                Config.gameCompleted = true;
                Config.level = Levels.order.length - 1;
                Config.screen = 1;
                break;
        }
        endTicks++;
    }

    /**
     * Only confirm keys in step 2 count. While the dialog is open they go to it as key 5; once it
     * is closed, the next confirm moves to step 3.
     */
    void handleEndKey(int key) {
        if (key != 5 && key != 12) return;
        if (endStep != 2) return;
        if (DialogBox.instance.open) {
            DialogBox.instance.handleKey(5);
            return;
        }
        endStep = 3;
    }

    /**
     * Paints the end sequence on black: the closing image, or the default background when it is
     * missing or a 1 px placeholder, then the dialog during steps 1 to 3.
     */
    void drawEnd(Graphics graphics) {
        int bg = 0x000000;
        graphics.setColor(bg);
        graphics.fillRect(0, 0, Config.width, Config.height);
        // After the fourth text only the black fill is drawn.
        if (endIndex >= 4) return;
        if (endImage == null) {
            endImage = ImageLoader.load("/gamecomplete_3.png");
        }
        if (endImage != null && endImage.getHeight() > 1) {
            graphics.drawImage(endImage, Config.centerX, 0, 17);
        } else {
            ImageLoader.drawBackground(graphics, (Image) null);
        }
        graphics.setColor(bg);
        int alpha = endFrames - endWait;
        switch (endStep) {
            case 0:
                break;
            case 4:
                break;
            case 1:
                drawEndText(graphics);
                break;
            case 2:
                drawEndText(graphics);
                break;
            case 3:
                drawEndText(graphics);
                break;
        }
    }

    /**
     * The dialog is updated here during paint as well as drawn.
     */
    void drawEndText(Graphics graphics) {
        dialog.update();
        dialog.draw(graphics);
    }
}
