/*
 * Runs one level's lifecycle as a state machine: update advances the current state once per frame,
 * keyPressed reacts to input according to the state, and paint draws the matching screen. setState
 * only stages a value in nextState unless told to switch at once, and the staged state takes
 * effect at the start of the next update, where updateTitle refreshes the StatusBar labels. The
 * briefing state loads level resources one numbered step per frame, and the loading bar in paint
 * reads the same progress counter. The static instance and actor fields are shared with other
 * classes, so the constructor must run before the static helpers. recordResult writes each level's
 * results into the GameConfig arrays, indexed by levelPosition.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is expected: the constructor stores itself in the static instance field, and
 * recordResult reads playTime through it.
 */
public final class GameScreen implements GameLayer {
    // States
    private static final int STATE_ERROR = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LEVEL_INFO = 2;
    private static final int STATE_BRIEFING_INIT = 3;
    private static final int STATE_BRIEFING = 4;
    private static final int STATE_PLAY_INFO = 5;
    private static final int STATE_PLAYING = 6;
    private static final int STATE_LEVEL_RESULT_END = 7;
    private static final int STATE_LEVEL_RESULT = 8;
    private static final int STATE_LEVEL_RESULT_WAIT = 9;
    private static final int STATE_LEVEL_SUMMARY = 10;
    private static final int STATE_GAME_OVER = 11;
    private static final int STATE_ENDING = 12;
    private static final int STATE_LEVEL_SELECT = 13;

    // Strings

	private static final String[] strings = GameConfig.labels; 
		


    // Singleton
    static GameScreen instance;

    // Player actors
    static Hero activeHero;
    /**
     * Created by the constructor and made activeHero first. The static helpers here use it as one
     * side of every hero swap.
     */
    static ClimbingEnemy dm;
    /**
     * The second actor. Loading step 2 selects it for level id 15, and the static helpers switch
     * to it.
     */
    static PenfoldActor penfold;

    // Sub-systems
    private GameScreen3 host;
    private MenuScreen mainMenu;
    private LevelRenderer levelRenderer;
    private ChatBox chatBox;
    private HudRenderer hud;

    // Timing
    long playTime;
    /**
     * Static copy of playTime taken when a victory is recorded, shown as the time on the summary
     * screen. It is zeroed when play starts from the play-info screen.
     */
    private static long lastRunTime;
    /**
     * Milliseconds added to playTime this frame, kept between 0 and 500, or 0 while play is
     * frozen.
     */
    private long frameDelta;
    /**
     * Clock reading from the previous update. The constructor overwrites the initial -1, and the
     * play-info key handler resets it so the first playing frame does not count the briefing time.
     */
    private long lastTime = -1;
    /**
     * Absolute clock time, set by beginDelay to two seconds ahead, at which the result-wait state
     * moves on to the summary.
     */
    private long stateDeadline;

    // State machine
    int state;
    /**
     * Pending state. update copies it into state at the start of the next frame, so a change
     * requested during a frame shows up one frame later.
     */
    private int nextState;
    /**
     * Reset by every setState call. It only advances on frames where the chat box is closed.
     */
    int stateTicks;
    int frameCount;

    // Loading step counter
    private int progress = 0;

    // Briefing TV graphics
    private Image tvImage, briefingImage, bubbleImage;
    /**
     * Three noise frames drawn over the TV area. drawStaticNoise cycles through them by index
     * modulo 3.
     */
    private Image[] staticImages = new Image[3];

    // Dialog text state (level briefing)
    private int visibleChars = 0, totalChars = 0, textTimer;
    /**
     * Start value of textTimer and the bound passed to randomInt when deciding whether to draw
     * noise on the play-info screen.
     */
    private static int textSpeed = GameConfig.inputDelayFrames * 2;
    /**
     * Cleared by clearBriefing so the next briefing paint reloads the hint text through loadText.
     */
    private boolean textReady = false;
    private String briefingText = null;

    // Flags
    private boolean resetPending;
    /**
     * Set at loading step 0 and cleared by unload. While it is false, unload returns at once, so a
     * second call or a call before loading does nothing.
     */
    private boolean initialized;
    private boolean active;

    // Ending sequence
    private int endingPhase;
    private int endingIndex;
    private int endingTicks;
    /**
     * Shared limit for endingOffset in the ending phases, taken from the input delay setting.
     */
    private static int endingLimit = GameConfig.inputDelayFrames;
    private int endingOffset;
    private Image endingImage;
    /**
     * Four ending lines. endingIndex walks through them and the ending ends once it reaches 4.
     */
    private static String[] endingLines = {strings[272], strings[273], strings[274], strings[275]};
    
    // Number of loading steps
    private int maxProgress = 27;
    // Unused layout table
    private static final int[][] transitionRects = {
        {4, 10, 5, 20, 20},
        {0, 31, 5, 20, 20},
        {5, 53, 5, 20, 20},
        {2, 10, 27, 20, 20},
        {6, 31, 27, 20, 20},
        {3, 53, 27, 20, 20},
    };
	/**
	 * Builds the sub-systems once. dm is created before it is assigned to activeHero, and lastTime
	 * is seeded so the first update does not measure from -1.
	 */
	public GameScreen(GameScreen3 host, MenuScreen view) {
        this.host = host;
        this.mainMenu = view;
        new GameUtil();
        instance = this;
        dm = new ClimbingEnemy();
        penfold = new PenfoldActor();
        activeHero = dm;
        levelRenderer = new LevelRenderer();
        new BorderFrame();
        chatBox = new ChatBox();
        hud = new HudRenderer();
        lastTime = System.currentTimeMillis();
    }

    /**
     * When the game is not already in progress it jumps straight to the level info state with
     * immediate set. Because state and nextState then match, update never calls updateTitle for
     * this change, which is why the continue labels are set here directly.
     */
    public final void load() {
        StatusBar.setLabelsFrom(GameConfig.noKeys);
        if (menu == null) {
            menu = new LevelSelectMenu();
        }
        if (!GameConfig.inGame) {
            setState(2, true);
            StatusBar.setLabelsFrom(GameConfig.continueKeys);
        }
    }
    private LevelSelectMenu menu;

    /**
     * One frame of game logic: measure time, apply any pending state, then run the code for the
     * current state.
     */
    public final void update() {

        long now = System.currentTimeMillis();
        // Play time only grows while no script, chat box, free camera or removed actor is holding
        // play. Otherwise the delta is forced to 0, so briefings and dialogs do not add to the
        // recorded run time.
        if (!LevelRenderer.instance.scriptRunning && !ChatBox.instance.active && !LevelRenderer.instance.freeCamera && !isBusy()) {
            frameDelta = now - lastTime;
            // A clock that steps backwards yields a negative delta, which is treated as 0.
            if (frameDelta < 0L) {
                frameDelta = 0L;
            } else if (frameDelta > 500L) {
                // Cap the frame delta at 500 ms
                frameDelta = 500L;
                // After a stall longer than 500 ms only 500 ms is counted, and the hero is stopped
                // so it does not keep moving from a held key.
                if (activeHero != null) {
                    activeHero.stopMoving();
                }
            }
            playTime += frameDelta;
        } else {
            frameDelta = 0L;
        }
        // lastTime is updated in both branches, so a frozen stretch never shows up later as one
        // large delta.
        lastTime = now;
        if (!chatBox.active) {
            stateTicks++;
        }
        frameCount++;
        // Applies a state staged by setState. For example, the last loading step stages
        // STATE_PLAY_INFO, which becomes current at the start of the next update, and then
        // updateTitle switches the labels.
        if (nextState != state) {
            state = nextState;
            updateTitle();
        }

        switch (state) {
			case STATE_ERROR:
                break;
            case STATE_LOADING:
                break;
            case STATE_LEVEL_INFO: {
                if (!resetPending) {
                    loadText();
                }
                if (visibleChars < totalChars) {
                    visibleChars += 2;
                }
                if (visibleChars > totalChars) {
                    visibleChars = totalChars;
                }
                break;
            }
            // A one-frame stop that hands over to the loading state on the next update.
            case STATE_BRIEFING_INIT: {
                setState(STATE_BRIEFING, false);
                break;
            }
            case STATE_BRIEFING: {
				// The HUD stays off while loading.
				HudRenderer.enabled = false;
				// Exactly one step runs per update, so loading is spread over frames and the
				// progress bar can advance. With maxProgress at 27, step 26 takes the default
				// branch without finishing. At 27 the default branch stages STATE_PLAY_INFO and
				// progress ends at 28. Steps 16 and 21 to 23 do nothing.
				switch (progress) {
					case 0: 
						initialized = true;
						resetPending = true;
						active = false;
						playTime = 0L;
						// Raised to 15000 at step 0 and set back to 5000 by the default branch
						// once the numbered steps are done.
						GameConfig.slowFrameThresholdMs = 15000;
						break;
					case 1: 
						hud.reset();
						break;
					case 2: 
						// Level id 15 starts with Penfold and every other id starts with dm.
						// switchToPenfold returns without switching when canPlay is false.
						switch (LevelData.levelOrder[GameConfig.levelPosition]) {
							case 15:
								switchToPenfold();
								break;
							default:
								switchToDm();
						}
						levelRenderer.exitLevel();
						break;
					case 3: 
						levelRenderer.exitLevel();
						break;
					case 4: 
						// Steps 4 to 7 call the loader methods in the order update, prepare,
						// start, finish. The steps run strictly in numeric order, so moving a case
						// changes the load order.
						levelRenderer.updateLoader(LevelData.levelOrder[GameConfig.levelPosition]);
						break;
					case 5: 
						levelRenderer.prepareLoader();
						break;
					case 6: 
						levelRenderer.startLoader();
						break;
					case 7: 
						levelRenderer.finishLoader();
						break;
					case 8: 
						levelRenderer.loadOverlayImage(LevelData.levelOrder[GameConfig.levelPosition]);
						break;
					case 9: 
						levelRenderer.loadLevelData();
						break;
					case 10: 
						levelRenderer.createBackBuffers();
						break;
					case 11: 
						LevelRenderer.loadPickupImage();
						break;
					case 12: 
						LevelRenderer.loadLayerSprites();
						break;
					case 13: 
						// The loader data is released at step 13, after the overlay, level data,
						// back buffers, pickup image and layer sprites steps have run.
						levelRenderer.releaseLoaderData();
						break;
					case 14: 
						levelRenderer.initItems();
						break;
					case 15: 
						levelRenderer.setupColorRemap();
						break;
					case 17: 
						hud.loadImages();
						ChatBox.instance.loadImages();
						break;
					case 18: 
						levelRenderer.enterLevel();
						break;
					case 19: 
						dm.loadImages();
						break;
					case 20: 
						// dm.init runs one step after dm.loadImages. Penfold loads its images and
						// initialises within this single step.
						dm.init();
						penfold.loadImages();
						penfold.init();
						break;
					case 24: 
						ChatBox.resetSeen();
						break;
					case 25: 
						ChatBox.instance.hide();
						break;
					case 16: 
					case 21: 
					case 22: 
					case 23: 
						break;
					default:
						GameConfig.slowFrameThresholdMs = 5000;
						if (progress >= maxProgress) {
							setState(STATE_PLAY_INFO, false);
						}
						break;
				}
				// Incremented after every case, including the one that stages STATE_PLAY_INFO,
				// which is how progress goes past maxProgress.
				progress++;
				break;
            }
            case STATE_PLAY_INFO: {
                break;
            }
            case STATE_PLAYING: {
                // Called every frame so the labels follow free camera, script and chat box changes
                // during play.
                showStateTitle();
                hud.update();
                // resetPending is set at loading step 0, so the level message is offered once, on
                // the first playing frame, and only when Marker.introMarkerCount is not positive.
                if (resetPending) {
                    resetPending = false;
                    if (Marker.introMarkerCount <= 0) {
                        chatBox.show(LevelData.levelNames[LevelData.currentLevel]);
                    }
                }
				// Nothing updates while a chat box is open. During a transition the visible
				// sprites still update, but neither actor ticks.
				if (!chatBox.active) {
					if (!levelRenderer.transitionActive) {
						dm.tick();
						penfold.tick();
					}
					levelRenderer.updateVisibleSprites();
				}
                break;
            }
            // A one-frame stop before the result bookkeeping.
            case STATE_LEVEL_RESULT_END: {
                setState(STATE_LEVEL_RESULT, false);
                break;
            }
            // Runs a single time: refreshes the menu's level info, saves, and frees level
            // resources through unload, then waits.
            case STATE_LEVEL_RESULT: {
                mainMenu.updateLevelInfo();
                host.saveGame();
                unload();
                setState(STATE_LEVEL_RESULT_WAIT, false);
                break;
            }
            // Waits for the deadline set by beginDelay, two seconds after the level was won,
            // counting the frames spent in the two previous states.
            case STATE_LEVEL_RESULT_WAIT:
                if (stateDeadline < System.currentTimeMillis()) {
                    setState(STATE_LEVEL_SUMMARY, false);
                }
                break;
            case STATE_LEVEL_SUMMARY:
                break;
            case STATE_GAME_OVER:
                break;
            // Phase 0 moves to 1, phase 1 shows the current ending line in the chat box and moves
            // to 2, phase 2 waits for keyPressed to set phase 3, and phase 3 steps endingIndex on,
            // back to phase 1 or on to 4 after the fourth line. For example, with endingIndex at
            // 3, phase 3 makes it 4 and selects phase 4.
            case STATE_ENDING: {
				switch (endingPhase) {
					case 0: 
						endingPhase = 1;
						break;
					case 1: 
						endingOffset = endingLimit;
						endingOffset += 2;
						if (endingOffset >= endingLimit) {
							endingPhase = 2;
							endingOffset = endingLimit;
							chatBox.show(endingLines[endingIndex]);
						}
						break;
					case 3: 
						endingOffset = 0;
						endingOffset--;
						if (endingOffset <= 0) {
							endingOffset = 0;
							endingIndex++;
							if (endingIndex < 4) {
								endingPhase = 1;
							} else {
								endingPhase = 4;
							}
						}
						break;
					case 4: 
						// Phase 4 stays current, so these flags are written on every frame until
						// the surrounding code leaves this screen.
						GameConfig.inGame = false;
						GameConfig.returnToMainMenu = true;
						GameConfig.levelPosition = LevelData.levelOrder.length - 1;
						GameConfig.screenCode = 1;
						break;
				}
				endingTicks++;
				break;
            }
        }
    }

    /**
     * Only stops the active hero. Timing needs no reset because update caps any long gap at 500
     * ms.
     */
    public final void pause() {
        activeHero.stopMoving();
    }

    /**
     * Key code 10 is handled the same way in every state and skips the per-state switch.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 10) {
            GameConfig.inGame = true;
            GameConfig.screenCode = 1;
			return;

        } else {
            switch (state) {
                case STATE_ERROR: 
					break;
                case STATE_LOADING: 
					// Codes 4 and 1 step levelPosition back and codes 3 and 2 step it forward,
					// each wrapping around. With five levels, 0 steps back to 4 and 4 steps
					// forward to 0. Codes 5 and 6 go on to the level info state.
					if (keyCode == 4 || keyCode == 1) {
                        GameConfig.levelPosition--;
                        if (GameConfig.levelPosition < 0) {
                            GameConfig.levelPosition = LevelData.levelOrder.length - 1;
                        }
                    } else if (keyCode == 3 || keyCode == 2) {
                        GameConfig.levelPosition++;
                        if (GameConfig.levelPosition >= LevelData.levelOrder.length) {
                            GameConfig.levelPosition = 0;
                        }
                    } else if (keyCode == 5 || keyCode == 6) {
                        setState(2, false);
                    }
					break;
                case STATE_LEVEL_INFO: 
					// clearBriefing drops the TV images and textReady, so the briefing screen
					// reloads them and the hint text for the chosen level.
					if (keyCode == 5 || keyCode == 12) {
                        clearBriefing();
                        setState(3, false);
                    }
					break;
                case STATE_BRIEFING_INIT: 
                case STATE_BRIEFING:
                    break;
                case STATE_PLAY_INFO: 
					// progress is zeroed so the next level's briefing starts again at step 0.
					// lastTime is reset so the first playing frame does not count the time spent
					// reading.
					if (keyCode == 5 || keyCode == 12) {
                        clearBriefing();
                        progress = 0;
                        lastTime = System.currentTimeMillis();
                        playTime = 0L;
						lastRunTime = 0L;
                        setState(6, false);
                    }
					break;
                case STATE_PLAYING: {
                    // While the free camera is on it takes every key: codes 1 to 4 pan, and codes
                    // 8 and 27 turn it off. Code 27 also turns it on below, so that key toggles
                    // it.
                    if (LevelRenderer.instance.freeCamera) {
						switch (keyCode) {
							case 1:
							case 2:
							case 3:
							case 4: 
								LevelRenderer.instance.moveCamera(keyCode);
								break;
							case 5:
								break;
							case 8:
							case 27: 
								LevelRenderer.instance.disableFreeCamera();
								break;
							default:
								break;
						}
						break;
					}
                    // An open chat box takes every key until it closes.
                    if (chatBox.active) {
						chatBox.advance(keyCode);
						break;
					}
					switch (keyCode) {
						case 1:
						case 2:
						case 3:
						case 4: 
							// Direction keys do nothing while a transition runs.
							if (!LevelRenderer.instance.isTransitioning()) 
								activeHero.handleKey(keyCode);
							break;
						case 5:
							// Key 5 is dropped during transitions, while an actor is removed, or
							// while the transition timer runs. Otherwise the hero is offered the
							// key for Penfold interactions, then the level gets a chance to
							// activate something, and any handler returning true ends the press. A
							// handleKey(5) that returned false is called once more at the end.
							if (LevelRenderer.instance.isTransitioning() || isBusy() || LevelRenderer.instance.transitionTimer > 0) {
								break;
								
							}
							activeHero.idleCounter = 0;
							if (activeHero.isActive()) {
								if (activeHero.isNpc 
										&& (dm.isPenfoldInRange() || dm.carryingPenfold) 
										&& activeHero.handleKey(5)) {
									break;
								}
								if (!activeHero.isNpc && penfold.busy) {
									if (activeHero.handleKey(5)) {
										break;
									}
								}
								if (Level.instance.tryActivate(true)) {
									break;
								}
							}
							activeHero.handleKey(5);
							break;
						// Codes 18 and 20 set the facing to -1 and 1 respectively before jumping.
						case 18: 
							activeHero.facing = -1;
							activeHero.jump();
							break;
						case 20: 
							activeHero.facing = 1;
							activeHero.jump();
							break;
						// Code 24 swaps heroes only in cheat mode. Codes 62 and 63 always do.
						case 24: 
							if (!GameConfig.cheatMode) {
								break;
							}
							trySwitchHero();
							break;
						case 62:
						case 63: 
							trySwitchHero();
							break;
						case 26: 
							if (!GameConfig.cheatMode) {
								break;
							}
							Hero.toggleMirror();
							LevelRenderer.instance.showPaths = !LevelRenderer.instance.showPaths;
							break;
						case 27: 
							LevelRenderer.instance.enableFreeCamera();
							break;
						case 28: 
							if (!GameConfig.cheatMode) {
								break;
							}
							// Sets playTime to 3,000,000 ms and then calls beginDelay, so this is
							// recorded as a victory with that time.
							instance.playTime = 3000000L;
							beginDelay();
							break;
						case 29: 
							if (GameConfig.cheatMode) {
								showEnding();
							}
							break;
						// Clears the current event and cancels any transition.
						case 33: 
							levelRenderer.clearEvent();
							LevelRenderer.instance.cancelTransition();
							break;
					}
					break;
                }
                case STATE_LEVEL_RESULT_END: 
                case STATE_LEVEL_RESULT: 
                case STATE_LEVEL_RESULT_WAIT: 
                    break;
                case STATE_LEVEL_SUMMARY: 
					if (keyCode == 5 || keyCode == 12) {
                        // Moving past the last entry of levelOrder clamps levelPosition back to the
                        // last index and starts the ending instead of the next briefing.
                        GameConfig.levelPosition++;
                        if (GameConfig.levelPosition >= LevelData.levelOrder.length) {
                            GameConfig.levelPosition = LevelData.levelOrder.length - 1;
                            showEnding();
                        } else {
                            // A non-victory record only raises unlockedLevels to the furthest level
                            // reached and leaves the per-level scores alone.
                            recordResult(false);
                            setState(2, false);
                        }
                    }
					break;
                case STATE_GAME_OVER: 
					// Leaves the game with inGame false. Nothing here resets levelPosition.
					if (keyCode == 5 || keyCode == 12) {
                        GameConfig.inGame = false;
                        GameConfig.screenCode = 1;
                    }
					break;
                case STATE_ENDING: 
					// Keys only matter in phase 2. The first presses advance the open chat box,
					// and a press after it has closed moves on to phase 3.
					if (keyCode == 5 || keyCode == 12) {
						if (endingPhase == 2) {
							if (ChatBox.instance.active) {
								ChatBox.instance.advance(5);
							} else {
								endingPhase = 3;
							}
						}
					}
					break;
                // The level select menu handles its own keys.
                case STATE_LEVEL_SELECT: 
					menu.keyPressed(keyCode);
					break;
            }
        }
    }

    /**
     * Anchor values come from the MIDP Graphics constants: 17 is HCENTER|TOP, 20 is LEFT|TOP and
     * 33 is HCENTER|BOTTOM.
     */
    public final void paint(final Graphics g) {
        String label;
        switch (state) {
            case STATE_LOADING: {
				// Shows levelPosition counted from 1, so position 0 is shown as 1.
				label = GameConfig.labels[265] + " " + (GameConfig.levelPosition + 1);
				GameUtil.instance.drawMessage(g, label);
                break;
            }
            case STATE_LEVEL_INFO: {
				GameUtil.setClipScreen(g);
				g.setColor(15255155);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0);
				g.drawRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				// Drops the menu's background image reference while the level info screen is up.
				if (LevelMenu.bgImage != null) {
					LevelMenu.bgImage = null;
				}
				// The TV frame is drawn only on screens taller than 105 pixels.
				if (105 < GameConfig.screenHeight) {
					drawFrame(g);
				}
				if (tvImage == null) {
					tvImage = GameUtil.loadImage("/briefing_tv.png");
				}
				if (tvImage != null) {
					// GameConfig.screenWidth and GameConfig.screenHeight serve as the fill width and height
					// throughout paint().
					g.drawImage(tvImage, GameConfig.centerX, 4, 17);
					// A 160-pixel-wide white panel centred on centerX sits behind the brief text.
					int textCenterX = GameConfig.centerX - 80;
					g.setColor(16777215);
					g.fillRect(textCenterX, 0, 160, 105);
					BitmapFont font = GameConfig.smallFont;
					String[] lines = font.wrapText(LevelData.briefStrings[LevelData.levelOrder[GameConfig.levelPosition]], 155);
					int lineHeight = font.lineHeight;
					// Centres the lines on y = 52. For example, four lines of height 10 start at
					// 52 - 20 = 32.
					int startY = 52 - lines.length * lineHeight / 2;
					font.drawLines(g, lines, GameConfig.centerX, startY, lineHeight, 17);
					font.draw(g, LevelData.levelNames[LevelData.levelOrder[GameConfig.levelPosition]], GameConfig.centerX, 170, 17);
				}
                break;
            }
            case STATE_PLAY_INFO: 
            case STATE_BRIEFING_INIT: 
            case STATE_BRIEFING: {
				GameUtil.setClipScreen(g);
				// The hint text is loaded on the first briefing paint after clearBriefing.
				if (!textReady) {
					loadText();
				}
				g.setColor(15255155);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				// loadImages fills in only the images that are still null, so it does real work
				// once per briefing.
				if (briefingImage == null) {
					loadImages();
				}
				drawFrame(g);
				// A missing briefing image, or one of height 1, shows a loading bar instead, or
				// the play-info label once loading is done.
				if (briefingImage == null || briefingImage.getHeight() == 1) {
					BitmapFont font = GameConfig.smallFont;
					if (state != STATE_PLAY_INFO) {
						font.draw(g, strings[39], GameConfig.centerX, 50, 17);
						int barX = GameConfig.centerX - 44;
						int barY = 50 + font.lineHeight;
						int barH = font.lineHeight / 2;
						// With progress 13 the fill is 89 * 13 / 27 = 42 pixels. The last loading
						// frame reaches progress 28, giving 92, which is clamped to 89.
						int fillW = 89 * progress / maxProgress;
						if (fillW > 89) {
							fillW = 89;
						}
						g.setColor(0);
						g.fillRect(barX, barY, 89, barH);
						g.setColor(13134895);
						g.fillRect(barX, barY, fillW, barH);
						g.setColor(0);
						g.drawRect(barX, barY, 89, barH);
					} else {
						font.draw(g, strings[267], GameConfig.centerX, 50, 17);
					}
				} else {
					g.drawImage(briefingImage, GameConfig.centerX, 4, 17);
				}
				g.setColor(0);
				g.drawRect(GameConfig.centerX - 64, 4, 128, 92);
				// On the play-info screen noise is drawn when randomInt(textSpeed) is below
				// textTimer. As textTimer counts down the noise appears less often, and it stops
				// at 0. The loading screens always draw it.
				if (state == STATE_PLAY_INFO) {
					if (textTimer > 0) {
						if (GameUtil.randomInt(textSpeed) < textTimer) {
							drawStaticNoise(g);
						}
						textTimer--;
					}
				} else {
					drawStaticNoise(g);
				}
				g.setColor(4602915);
				g.drawRect(GameConfig.centerX - 64, 4, 128, 92);
				BitmapFont font = GameConfig.smallFont;
				// The bubble image is used only when it loaded with a height above 1 and the
				// language is "en" or GameConfig.screenWidth exceeds 130.
				boolean useWideBox = bubbleImage != null && bubbleImage.getHeight() > 1 && (GameConfig.defaultLanguage.equals("en") || GameConfig.screenWidth > 130);
				int wrapWidth = useWideBox ? 151 : 168;
				// Below 180, GameConfig.screenWidth decides the wrap width. At 160 the lines wrap at 158.
				if (GameConfig.screenWidth < 180) {
					wrapWidth = GameConfig.screenWidth - 2;
				}
				String[] lines = font.wrapText(briefingText, wrapWidth);
				int lineHeight = font.lineHeight;
				int boxY = 110;
				// Keeps the 77-high box inside the bottom edge. With GameConfig.screenHeight at 176, boxY is
				// 99 and the box ends at 176.
				if (187 > GameConfig.screenHeight) {
					boxY = GameConfig.screenHeight - 77;
				}
				// Centres the lines on the middle of the 77-high box, at boxY + 38.
				int startY = boxY + 38 - lines.length * lineHeight / 2;
				if (useWideBox) {
					g.drawImage(bubbleImage, GameConfig.centerX, boxY, 17);
				} else {
					// Centres the 176-wide box, giving 0 on a 176-wide screen. The shadow is drawn
					// 5 pixels down and to the right of it.
					int boxX = (GameConfig.screenWidth - 176) / 2;
					g.setColor(12230236);
					g.fillRect(boxX + 5, boxY + 5, 176, 77);
					g.setColor(16777215);
					g.fillRect(boxX, boxY, 176, 77);
					g.setColor(0);
					g.drawRect(boxX, boxY, 176, 77);
				}
				font.drawLines(g, lines, GameConfig.centerX, startY, lineHeight, 17);
				if (GameConfig.cheatMode) {
					// In cheat mode the loading counter is drawn at the bottom centre. It reads
					// 28/28 once loading has finished.
					font.draw(g, progress + "/" + (maxProgress + 1), GameConfig.centerX, GameConfig.screenHeight, 33);
				}
                break;
            }
            case STATE_PLAYING: {
                drawLayers(g);
                break;
            }
            case STATE_LEVEL_RESULT_END: 
            case STATE_LEVEL_RESULT: 
            case STATE_LEVEL_RESULT_WAIT: 
            case STATE_LEVEL_SUMMARY: {
                GameUtil.setClipScreen(g);
                GameUtil.drawBackground(g, GameConfig.logoImage);
                // The body area starts directly below the header strip.
                int headerBottom = 0 + LevelMenu.fg2Height;
                boolean hasHeaderImg = LevelMenu.fg2Image != null;
                if (hasHeaderImg) {
                    g.drawImage(LevelMenu.fg2Image, GameConfig.centerX, 0, 17);
                    LevelMenu.menuFont.draw(g, strings[261], 88, 4, 17);
                } else {
                    g.setColor(13348154);
                    g.fillRect(0, 0, GameConfig.screenWidth, LevelMenu.fg2Height);
                    LevelMenu.menuFont.draw(g, strings[261], GameConfig.centerX, 4, 17);
                }
                g.setColor(15004918);
                g.fillRect(0, headerBottom, GameConfig.screenWidth, GameConfig.screenHeight);
                if (LevelMenu.frameImage != null) {
                	g.drawImage(LevelMenu.frameImage, GameConfig.centerX, headerBottom, 17);
                }
                if (GameConfig.screenHeight > 130) {
                    LevelMenu.menuFont.draw(g, strings[263], GameConfig.centerX, 32, 17);
                }
                BitmapFont font2 = GameConfig.smallFont;
                int wrapWidth;
                if (GameConfig.screenWidth > GameConfig.screenHeight) {
                    // When GameConfig.screenWidth exceeds GameConfig.screenHeight the text wraps at
                    // 60 percent of GameConfig.screenWidth. At 320 that gives 192.
                    wrapWidth = GameConfig.screenWidth * 6 / 10;
                } else {
                    wrapWidth = 158;
                }
                // levelPosition can be one past the last level after the summary key press, so it
                // is clamped before indexing levelOrder.
                if (GameConfig.levelPosition >= LevelData.levelOrder.length) {
                    GameConfig.levelPosition = LevelData.levelOrder.length - 1;
                }
                // Puts the completed level's name in place of %1 in the congratulation text.
                String congrats = GameUtil.replaceAll(strings[262], "%1", LevelData.levelNames[LevelData.levelOrder[GameConfig.levelPosition]]);
                String[] lines = font2.wrapText(congrats, wrapWidth);
                int lineH = font2.lineHeight;
                int panelTop = 32 + LevelMenu.menuFont.lineHeight;
				int panelBottom = 105;
				// Centres the text between panelTop and 105. With a menu font line height of 12,
				// panelTop is 44 and the middle is 74, and three lines of height 10 then start at
				// 74 - 15 = 59.
				int totalTextH = panelTop + (panelBottom - panelTop) / 2;
                totalTextH -= lines.length * lineH / 2;
                font2.drawLines(g, lines, GameConfig.centerX, totalTextH, lineH, 17);
                // Shows the collected and total counts that recordResult stored for this
                // levelPosition.
                String gemStr = GameConfig.collectedCounts[GameConfig.levelPosition][0] + "/" + GameConfig.collectedCounts[GameConfig.levelPosition][1];
                // Below 130 pixels wide, icon and text are stacked and centred. Wider screens put
                // the text 40 pixels to the right of a left-aligned icon.
                if (GameConfig.screenWidth < 130) {
                    if (LevelMenu.dmIcon != null) {
                        g.drawImage(LevelMenu.dmIcon, LevelMenu.centerX + 55, 105, 17);
                        font2.draw(g, gemStr, LevelMenu.centerX + 55, 113, 17);
                    }
                } else if (LevelMenu.dmIcon != null) {
                    g.drawImage(LevelMenu.dmIcon, LevelMenu.centerX + 55, 105, 20);
                    font2.draw(g, gemStr, LevelMenu.centerX + 95, 113, 20);
                }
                String timeStr = GameUtil.formatTime(lastRunTime);
                if (GameConfig.screenWidth < 130) {
                    if (LevelMenu.clockIcon != null) {
                        g.drawImage(LevelMenu.clockIcon, LevelMenu.centerX + 55, 140, 17);
                        font2.draw(g, timeStr, LevelMenu.centerX + 55, 148, 17);
                    }
                } else if (LevelMenu.clockIcon != null) {
                    g.drawImage(LevelMenu.clockIcon, LevelMenu.centerX + 55, 140, 20);
                    font2.draw(g, timeStr, LevelMenu.centerX + 95, 148, 20);
                }
                font2.draw(g, strings[260] + ": " + HudRenderer.instance.score, GameConfig.centerX, 177, 17);
                break;
            }
            case STATE_LEVEL_SELECT: {
                menu.paint(g);
                break;
            }
            case STATE_GAME_OVER: {
                drawLayers(g);
                // The game over label is drawn over the last gameplay frame.
                BorderFrame.instance.drawFramedText(g, GameConfig.labels[38], GameConfig.centerY);
                break;
            }
            case STATE_ENDING: {
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				// Nothing but black is drawn after the fourth line. The image is loaded again
				// after each showEnding, which clears endingImage.
				if (endingIndex < 4) {
					if (endingImage == null) {
						endingImage = GameUtil.loadImage("/gamecomplete_3.png");
					}
					if (endingImage == null || endingImage.getHeight() <= 1){
						GameUtil.drawBackground(g, (Image) null);
					}else {
						g.drawImage(endingImage, GameConfig.centerX, 0, 17);
					}
					g.setColor(0);
					switch (endingPhase) {
						// Phase 0 draws only the background and skips the chat overlay.
						case 0: return;
						case 1: 
							drawOverlay(g);
							break;
						case 2: 
							drawOverlay(g);
							break;
						case 3: 
							drawOverlay(g);
							break;
					}
				}
                break;
            }
        }
    }

	/**
	 * Frees the level data and the item list. Items and their array are nulled, so the next
	 * level's loading steps must rebuild them. Expects list.items to be non-null while initialized
	 * is true.
	 */
	public final void unload() {
        if (!initialized) {
            return;
        }
        levelRenderer.releaseResources();
        Level.instance.dispose();
        ItemList list = ItemList.instance;
        for (int i = 0; i < list.items.length; i++) {
            list.items[i].freeImages();
            list.items[i] = null;
        }
        list.items = null;
        ItemList.sharedImage = null;
        ChatBox.unloadImages();
        initialized = false;
    }

    /**
     * Sets the soft-key labels for the state that has just become current. While playing, the
     * labels are chosen by showStateTitle instead.
     */
    final void updateTitle() {
        switch (state) {
            case STATE_LOADING: {
				StatusBar.setLabelsFrom(GameConfig.selectKeys);
				break;
			}
            case STATE_LEVEL_INFO: {
				StatusBar.setLabelsFrom(GameConfig.continueKeys);
				break;
			}
			case STATE_BRIEFING_INIT: {
				StatusBar.setLabelsFrom(GameConfig.noKeys);
				break;
			}
            case STATE_PLAY_INFO: {
				StatusBar.setLabelsFrom(GameConfig.continueKeys);
				break;
			}
            case STATE_BRIEFING: {
				StatusBar.setLabelsFrom(GameConfig.noKeys);
				break;
			}
            case STATE_PLAYING: {
                showStateTitle();
				break;
			}
            case STATE_LEVEL_SUMMARY: {
				StatusBar.setLabelsFrom(GameConfig.continueKeys);
				break;
			}
            case STATE_LEVEL_RESULT_END: 
            case STATE_LEVEL_RESULT: {
				StatusBar.setLabelsFrom(GameConfig.noKeys);
				break;
			}
            case STATE_LEVEL_RESULT_WAIT: {
				StatusBar.setLabelsFrom(GameConfig.noKeys);
				break;
			}
            case STATE_GAME_OVER: {
				StatusBar.setLabelsFrom(GameConfig.continueKeys);
				break;
			}
            case STATE_ENDING: {
				StatusBar.setLabelsFrom(GameConfig.continueKeys);
				break;
			}
            case STATE_LEVEL_SELECT: {
				StatusBar.setLabelsFrom(GameConfig.backKeys);
				break;
			}
            case STATE_ERROR: {
				StatusBar.setLabelsFrom(GameConfig.noKeys);
				break;
			}
			default:
				break;
        }
    }

    // State transition helper
	private void setState(int newState, boolean immediate) {
        // stateTicks is reset on every call, even when the change is only staged.
        stateTicks = 0;
        // Immediate changes bypass the change check in update, so updateTitle is not run for them.
        if (immediate) {
            state = newState;
            nextState = newState;
        } else {
            nextState = newState;
        }
    }

    
    /**
     * Labels depend on which hero is active and, for dm, on whether canPlay would allow switching
     * to Penfold.
     */
    private void showHintTitle() {
        if (activeHero == dm) {
            if (canPlay()) {
                StatusBar.setLabelsFrom(GameConfig.penfoldMenuKeys);
            } else {
                StatusBar.setLabelsFrom(GameConfig.menuKeys);
            }
        } else {
            StatusBar.setLabelsFrom(GameConfig.dmMenuKeys);
        }
    }

    // Select the icon shown while playing
	private void showStateTitle() {
        // Free camera labels take priority, then the skip labels while a script, transition or
        // chat box is active, then the hero hints.
        if (levelRenderer.freeCamera) {
            StatusBar.setLabelsFrom(GameConfig.backKeys);
        } else if (LevelRenderer.instance.scriptRunning
				|| LevelRenderer.instance.isTransitioning()
				|| ChatBox.instance.active) {
			StatusBar.setLabelsFrom(GameConfig.skipMenuKeys);
        } else {
            showHintTitle();
        }
    }

	/**
	 * Stacks offset rectangles into a frame. The last fill covers the 128x92 area at centerX - 64,
	 * y 4, which drawStaticNoise and the outline in paint use.
	 */
	private static void drawFrame(Graphics g) {
        int cx = GameConfig.centerX - 64;
        g.setColor(12230236);
        g.fillRect(cx - 7, -3, 156, 120);
        g.setColor(3416337);
        g.fillRect(cx - 14, -10, 156, 120);
        g.setColor(13134895);
        g.fillRect(cx - 7, -3, 142, 106);
        g.setColor(16777215);
        g.fillRect(cx, 4, 128, 92);
    }
    
    // Draw both actors in depth order
    static void drawScreens(Graphics gOut) {
        // When the active hero is clinging, whichever actor has the smaller posY is drawn first,
        // so it sits behind the other.
        if (activeHero.clinging) {
            Hero fg = activeHero;
            Hero bg = (activeHero == dm) ? penfold : dm;
            if (fg.posY < bg.posY) {
                fg.draw(gOut);
                bg.draw(gOut);
            } else {
                bg.draw(gOut);
                fg.draw(gOut);
            }
        } else {
            // Otherwise the alt actor is drawn on top only when it is active and is not higher
            // than the main actor, or its shown flag is false.
            if ((activeHero != dm) && (penfold.posY >= dm.posY || !penfold.shown)) {
                dm.draw(gOut);
                penfold.draw(gOut);
            } else {
                penfold.draw(gOut);
                dm.draw(gOut);
            }
        }
    }

    // Composite game layers (gameplay/HUD/overlay)
    private void drawLayers(Graphics graphics) {
        // Chat box drawn last so it stays on top of the level and the HUD.
        levelRenderer.render(graphics);
        hud.draw(graphics);
        chatBox.draw(graphics);
    }

    /**
     * Switching to Penfold is refused only on level 1 while penfold.lowDetail is set.
     */
    private static boolean canPlay() {
        if (LevelData.currentLevel == 1 && penfold.lowDetail) {
            return false;
        }
        return true;
    }

    /**
     * Stops dm before handing control over so it does not keep walking while inactive, then moves
     * the camera focus.
     */
    final void switchToPenfold() {
        if (!canPlay()) {
            return;
        }
        activeHero = penfold;
        dm.stopMoving();
        LevelRenderer.instance.resetFocusToPlayer();
        // The HUD is turned off when switching to Penfold. switchToDm does not turn
        // it back on.
        HudRenderer.enabled = false;
    }

    /**
     * Static so the loading steps can call it before play starts.
     */
    static void switchToDm() {
        activeHero = dm;
        penfold.stopMoving();
        LevelRenderer.instance.resetFocusToPlayer();
    }

    // Swap the active actor at runtime
	final void trySwitchHero() {
        // No swap while a script runs or while the camera focus is on something other than the
        // active hero.
        if (LevelRenderer.instance.scriptRunning) {
            return;
        }
        if (LevelRenderer.instance.focusTarget != activeHero) {
            return;
        }
        if (activeHero == dm) {
            switchToPenfold();
        } else {
            switchToDm();
        }
        // Refreshes the labels at once because the hint depends on the new active hero.
        showHintTitle();
    }

    /**
     * True while either actor is flagged removed. update then freezes play time, and key 5 is
     * ignored.
     */
    static boolean isBusy() {
        if (dm.removed) {
            return true;
        }
        if (penfold.removed) {
            return true;
        }
        return false;
    }

    /**
     * Releasing any key stops the camera pan or the hero's movement, but only while playing.
     */
    public final void keyReleased() {
        if (state == STATE_PLAYING) {
            if (LevelRenderer.instance.freeCamera) {
                LevelRenderer.instance.stopCamera();
            } else {
                activeHero.stopMoving();
            }
        }
    }
	/**
	 * Records the victory before the state change, and sets the two-second deadline that the
	 * result-wait state checks.
	 */
	final void beginDelay() {
        recordResult(true);
        stateDeadline = System.currentTimeMillis() + 2000L;
        setState(STATE_LEVEL_RESULT_END, false);
    }

    /**
     * Resets every ending counter and clears endingImage so paint reloads it. The chat box images
     * are loaded here because the ending lines are shown through it.
     */
    private void showEnding() {
        endingPhase = 0;
        endingIndex = 0;
        endingOffset = 0;
        endingTicks = 0;
        endingImage = null;
        chatBox.loadImages();
        chatBox.hide();
        setState(STATE_ENDING, false);
    }
	/**
	 * A non-victory record only raises unlockedLevels, then the game over screen is staged.
	 */
	final void finishLevel() {
        recordResult(false);
        StatusBar.setLabelsFrom(GameConfig.continueKeys);
        setState(STATE_GAME_OVER, false);
    }

    /**
     * All arrays are indexed by levelPosition. A stored best time of 0 means no time yet: old 0
     * with a new 80000 stores 80000, old 90000 with a new 80000 stores 80000, and old 70000 keeps
     * 70000.
     */
    private static void recordResult(boolean victory) {
        if (victory) {
            int next = GameConfig.levelPosition;
            // Collected count and score keep the higher of old and new. The total is
            // always overwritten with the current run's.
            if (HudRenderer.instance.collected > GameConfig.collectedCounts[next][0]) {
                GameConfig.collectedCounts[next][0] = HudRenderer.instance.collected;
            }
            GameConfig.collectedCounts[next][1] = HudRenderer.instance.total;
            if (HudRenderer.instance.score > GameConfig.bestScores[next]) {
                GameConfig.bestScores[next] = HudRenderer.instance.score;
            }
            lastRunTime = instance.playTime;
            if (instance.playTime < GameConfig.bestTimes[next] || GameConfig.bestTimes[next] == 0L) {
                GameConfig.bestTimes[next] = lastRunTime;
            }
        }
        // unlockedLevels tracks the highest levelPosition seen and is updated on both victories and
        // non-victories.
        if (GameConfig.levelPosition > GameConfig.unlockedLevels) {
            GameConfig.unlockedLevels = GameConfig.levelPosition;
        }
    }

    /**
     * Staged change, applied on the next update.
     */
    final void showBriefing() {
        setState(STATE_LEVEL_INFO, false);
    }

    /**
     * Loads the TV picture into briefingImage, separate from the tvImage used on the level info
     * screen. Missing noise frames are filled in one by one.
     */
    private void loadImages() {
        if (briefingImage == null) {
            briefingImage = GameUtil.loadImage("/briefing_tv.png");
        }
        if (bubbleImage == null) {
            bubbleImage = GameUtil.loadImage("/briefing_bubble.png");
        }
        for (int i = 0; i < 3; i++) {
            if (staticImages[i] == null) {
                staticImages[i] = GameUtil.loadImage("/briefing_static" + i + ".png");
            }
        }
    }

    /**
     * Reads the hint text for the level at levelPosition and restarts the reveal counters and the
     * noise countdown.
     */
    private void loadText() {
        briefingText = LevelData.hintStrings[LevelData.levelOrder[GameConfig.levelPosition]];
        visibleChars = 0;
        totalChars = briefingText.length();
        textTimer = textSpeed;
        textReady = true;
    }

    /**
     * Clips to the 128x92 TV area and tiles noise frames over it from a random start up to one
     * frame width left and one frame height above the area, so the pattern shifts each paint.
     * Successive tiles cycle through the three frames. The clip is reset to the full screen on
     * both exits.
     */
    private void drawStaticNoise(Graphics g) {
        int xOrigin = GameConfig.centerX - 64;
		GameUtil.setClipScreen(g);
        g.setClip(xOrigin, 4, 128, 92);
        // A missing first frame, or one of height 1, draws no noise.
        if (staticImages == null || staticImages[0] == null || staticImages[0].getHeight() == 1) {
			GameUtil.setClipScreen(g);
            return;
        }
        int frameW = staticImages[0].getWidth();
        int frameH = staticImages[0].getHeight();
        int startX = xOrigin - GameUtil.randomInt(frameW);
        int startY = 4 - GameUtil.randomInt(frameH);
        int frameIndex = GameUtil.randomInt(3);
        // The loop bounds 96 and xOrigin + 128 are the bottom and right edges of the TV area (4 +
        // 92 and the 128 width).
        for (int y = startY; y < 96; y += frameH) {
            for (int x = startX; x < xOrigin + 128; x += frameW) {
                g.drawImage(staticImages[frameIndex], x, y, 20);
                frameIndex = (frameIndex + 1) % 3;
            }
        }
		GameUtil.setClipScreen(g);
    }

    /**
     * tvImage is not cleared here, so the level info screen keeps its copy across briefings.
     */
    private void clearBriefing() {
        briefingImage = null;
        bubbleImage = null;
        textReady = false;
        for (int i = 0; i < 3; i++) {
            staticImages[i] = null;
        }
    }

    /**
     * The ending reuses the chat box as its overlay, with the lines queued by update.
     */
    private void drawOverlay(Graphics graphics) {
        chatBox.draw(graphics);
    }
}
