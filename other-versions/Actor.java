/*
 * Runs one side-view character: its movement and physics, its collision against path lines and
 * tile layers, its ladder and ledge handling, its animation, its health and how it answers keys.
 * Each game tick, tick() runs the timers, moves the actor sideways by velX scaled by gravity,
 * moves it up or down by jumping, ladder or falling rules, then settles it with moveWithCollision,
 * checkObstacle and clampToScreen. render() chooses an image from the running animation or from
 * the current state, draws it, and then calls advanceFrame. Many branches differ for a
 * player-controlled actor and read or change state on GameScreen.dm and
 * GameScreen.penfold. The static fields such as reverse, mirrored and halfTile are shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends GameObject {

	/**
	 * Alias of the shared text table; updateTimers builds its closing message from entries 247 to
	 * 249.
	 */
	private static final String[] messages = Resources.texts;
    /**
     * Frame ids for the ladder animation that tryLadderMove starts; each image shows twice in a
     * row, and endMode 2 makes the sequence loop.
     */
    static final int[] walkFrames = {0, 0, 1, 1, 2, 2, 3, 3};
    /**
     * Like every image table here, row 0 holds right-facing frames and row 1 left-facing frames,
     * because getFrame picks the row from the sign of dir.
     */
    Image[][] standImages = findFrames(2, 4);
    /**
     * Static, and every constructor call overwrites it from Game.tileSize, so all actors share the
     * last value.
     */
    static int halfTile;
    /**
     * Tells advanceFrame what to do at the end of a sequence: 0 clears the animation, 1 holds the
     * last frame, and any other value loops.
     */
    int endMode;
    /**
     * 0 is the neutral value; stopMoving resets it only for a non-player actor that holds the
     * camera focus.
     */
    int stance;

    static final int[] attackFrames = {1, 2};
    static Image[][] attackImages = findFrames(2, 3);

    static final int[] jumpFrames = {0, 1, 2};
    static final int[] fallFrames = {3, 4, 5};
    static Image[][] slideImages = findFrames(2, 6);
    static Image[][] climbImages = findFrames(2, 6);
    static Image[] shieldIcons = new Image[3];
    /**
     * The bound at which tick wraps walkFrame back to 0.
     */
    int walkFrameCount = 8;
    /**
     * Chooses between the mirrored sprite draw and the plain centred draw for the clamber and
     * slide images.
     */
    static boolean mirrored = false;
    boolean smallScreen = true;
    /**
     * Used in tick as the per-tick sideways speed factor, not as a vertical pull. With velX 1 and
     * the value 6, the actor moves 6 pixels per tick.
     */
    static int gravity = 6;
    int jumpSpeed = 3;
    int climbSpeed = 4;
    int stunTime = 6;
    int attackTime = 4;
    /**
     * Added to velY on each falling tick. moveWithCollision also sets velY to this value after a
     * ceiling hit, so the actor starts falling at once.
     */
    static int fallAccel = 3;
    static int markerOffset = 7;
    static int markerY = 30;
    static int footOffset = 3;
    /**
     * Largest approxHypot distance at which tryGrabLedge accepts a ledge end.
     */
    static int grabRange = 18;
    /**
     * Ticks of invulnerability that stopMoving gives a focused companion when it lands;
     * updateTimers hands the focus back when they run out.
     */
    static final int recoveryTime = Resources.unit / 2;
    int invulnTimer;
    static final int blinkTime = Resources.unit * 3 / 2;
    int blinkTimer;
    /**
     * Ticks that the game runs on after death before tick calls GameScreen.instance.resume().
     */
    static final int pauseTime = Resources.unit * 1;
    int pauseTimer;
    int health;
    boolean climbing;
    boolean grabbing;
    boolean landed;
    Image[][] walkImages;
    Image[][] idleImages = findFrames(2, 1);
    static final int[] restFrames = {0, 0, 0, 0};
    Image[][] restImages = findFrames(2, 1);
    /**
     * Frame index in the crouch and attack sequences at which tick fires onAttackKey; sideways
     * motion from walking also waits for this frame.
     */
    int dropFrame = 2;
    Image[][] crouchImages;
    int[] crouchFrames = {0, 1, 2, 2};
    int[] duckFrames = {2, 3};
    Image[][] deathImages = findFrames(2, 1);
    int[] deathFrames = {0};
    static Image[] lifeIcons = new Image[3];
    int knockbackTime = 6;
    Image[] fidgetImages;
    /**
     * Each entry is an index into fidgetImages, one per rendered frame, so entries up to 5 need at
     * least six images. All four sets have 36 entries.
     */
    static final int[] fidgetSetA = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    };
    static final int[] fidgetSetB = {
        0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0,
        2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0
    };
    static final int[] fidgetSetC = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static final int[] fidgetSetD = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4
    };
    /**
     * pickFidgetSet chooses a row from this table; fidgetStep walks along the chosen row.
     */
    int[][] fidgetSets = {
        fidgetSetA, fidgetSetB, fidgetSetC, fidgetSetD
    };
    int fidgetIndex;
    int fidgetStep;
    int checkpointIndex;
    boolean playerControlled;
    /**
     * Position at the start of the current tick. It is the start of the collision sweep and the
     * base for idle and stillness counting.
     */
    int lastX;
    int lastY;
    int velX;
    int velY;
    /**
     * Counts down once per tick and may go below zero. While it is positive, tick pushes velY
     * further upward, which forms the rise of a jump.
     */
    int actionLock;
    int facing;
    boolean onGround;
    int idleTimer;
    boolean invisible;
    boolean pendingLanding;
    boolean queuedJump;
    boolean queuedDrop;
    boolean walking;
    int walkFrame;
    int companionFrame;
    int airTime;
    int lastGroundY;
    boolean exitPending;
    boolean attacking;
    int idleCount;
    /**
     * One-tick pushes; tick reads them and sets them to zero before it moves the actor.
     */
    int pushX;
    int pushUp;
    int recoilTime;
    /**
     * Static, so it affects every actor. While it is set, tick skips falling and collision, and
     * clampToScreen wraps instead of clamping.
     */
    static boolean reverse;
    int respawnX;
    int respawnY;
    boolean frozen;
    boolean teleportPending;
    /**
     * Frame count of the last setVelocity call that took effect. Calls without force are allowed
     * only once per frame.
     */
    int lastInputTick;
    /**
     * Index of the path segment hit in the last sweep, or -1 when there was none.
     */
    int platformIndex;
    int groundTime;
    int spawnX;
    int spawnY;
    boolean inputLocked;
    /**
     * Runs after an obstacle tile is touched; when it reaches zero, tick deals 10 damage and
     * respawns the actor.
     */
    int blockedTimer;
	int throwTimer = 0;
    int stillTimeX = 0;
	int stillTimeY = 0;
    /**
     * Together with ignoredPlatform, lets moveWithCollision skip one segment for a few ticks so
     * the actor can drop through it.
     */
    int ignoreTimer;
    int ignoredPlatform;
    /**
     * The scripted animation in play. While currentImages is null, render picks an image from the
     * movement state.
     */
    int[] currentFrames;
    int frameIndex;
    Image[][] currentImages;

    /**
     * Fills the shared halfTile from the tile size in effect at construction.
     */
    Actor() {
        super(0, 0, -1);
        halfTile = Game.tileSize / 2;
    }

    public void onReset() {
    	
    }
    
    /**
     * Stores y one pixel higher than given. It also resets lastGroundY so the next landing does
     * not count as a long fall and start the landing crouch.
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y - 1;
        lastGroundY = posY;
    }

    /**
     * handleKey ignores all keys while inputLocked is set; only resetState clears it.
     */
    void lockInput() {
        stopHorizontal();
        inputLocked = true;
    }

    /**
     * Sets every motion, animation and status field back to its start value, sets smallScreen only
     * for a 12-pixel tile size, and then moves the actor to its spawn point. The respawn point is
     * taken from the position before that move.
     */
    public void resetState() {
        ignoredPlatform = -1;
		ignoreTimer = 0;
		landed = false;
        stillTimeX = 0;
        stillTimeY = 0;
        blockedTimer = 0;
		inputLocked = false;
        dead = false;
        invulnTimer = 0;
        pushX = 0;
        pushUp = 0;
        health = 100;
        grabbing = false;
        climbing = false;
        idleCount = 0;
        checkpointIndex = 0;
        queuedJump = false;
        teleportPending = false;
		currentFrames = null;
		frameIndex = 0;
        setAnimation((Image[][]) null);
        endMode = 0;
        frozen = false;
        idleTimer = 0;
		throwTimer = 0;
        platformIndex = -1;
        reverse = false;
        invisible = false;
        pendingLanding = false;
        queuedDrop = false;
        blinkTimer = 0;
        pauseTimer = 0;
        airTime = 0;
        facing = 1;
        actionLock = 0;
        onGround = true;
        groundTime = 0;
        walking = false;
        walkFrame = 0;
        companionFrame = 0;
        velX = 0;
        velY = 0;
        lastGroundY = posY;
        respawnX = posX;
        respawnY = posY;
        smallScreen = false;
        if (Game.tileSize == 12) {
            smallScreen = true;
        }
        respawnAtSpawn();
    }

	/**
	 * Looks for a single end of an enabled type-0 path that lies within grabRange of a point half
	 * the actor's height above posY. The end counts only if its segment is level and runs away
	 * from it in the facing direction. Example: facing 1, ends (100,50) and (140,50): sign(40) is
	 * 1, so the actor moves to (100 + halfTile, 49) and clambers. Once one end is found, any later
	 * vertex in range ends the search with false, whether it qualifies or not.
	 */
	boolean tryGrabLedge() {
        if (actionLock > 0) {
            return false;
        }
        short[][] seg = Game.instance.pathLines;
        // Marker values; they are never used, because the method returns early when nothing is
        // found.
        int bestX = -666666;
        int bestY = -666666;
        int feetY = posY - height / 2;
        int found = 0;
        int foundIndex = -1;
        int range = grabRange;
        // Only a single ledge end in reach may be grabbed
        for (int i = 0; i < seg.length; i++) {
            if (Game.instance.pathEnabled[i] && Game.instance.pathTypes[i] == 0) {
                short[] ss = seg[i];
                for (int k = 0; k < ss.length - 2; k += 2) {
                    short y1 = ss[k + 1];
                    short y2 = ss[k + 3];
                    short x1 = ss[k];
                    short x2 = ss[k + 2];
                    if (GameUtils.instance.approxHypot(x1 - posX, y1 - feetY) < range) {
                        if (found == 1) {
                            return false;
                        }
                        if (y1 == y2 && GameUtils.sign(x2 - x1) == facing) {
                            bestX = x1;
                            bestY = y1;
                            found = 1;
                            foundIndex = i;
                            continue;
                        }
                    }
                    if (GameUtils.instance.approxHypot(x2 - posX, y2 - feetY) < range) {
                        if (found == 1) {
                            return false;
                        }
                        if (y1 == y2 && GameUtils.sign(x1 - x2) == facing) {
                            bestX = x2;
                            bestY = y2;
                            foundIndex = i;
                            found = 1;
                        }
                    }
                }
            }
        }
        if (found == 0) {
            return false;
        }
        // stopMoving runs first so the grab starts from a grounded, non-jumping state before the
        // actor is placed on the ledge.
        stopMoving();
        landed = true;
        platformIndex = foundIndex;
        posX = bestX + facing * halfTile;
        posY = bestY - 1;
        GameScreen.dm.playClamber();
        climbing = true;
        stopHorizontal();
        return true;
    }

    /**
     * Returns the first item of type 10 whose vertical span, from posY minus height up to posY,
     * contains y and whose centre is within a third of its width of x; null when no item matches.
     */
    Ladder findLadder(int x, int y) {
        ItemManager manager = ItemManager.instance;
        for (int i = 0; i < manager.items.length; i++) {
            GameObject obj = manager.items[i];
            if (obj.type == 10 && y <= obj.posY && y >= obj.posY - obj.height && 
                Math.abs(obj.posX - x) <= obj.width / 3) {
                return (Ladder) obj;
            }
        }
        return null;
    }

    /**
     * Climbs from tile row y while the layer tile there is non-zero and returns the pixel top of
     * the first empty row. Example: rows 5 and 4 filled, row 3 empty, gives 3 * tileSize. If the
     * array access throws, the row index is returned as it stands, not in pixels.
     */
    int snapToFloor(int x, int y, int layer) {
        try {
            short[][] rows = Game.instance.levelData.layerTiles[layer];
            while (y >= 0 && rows[y][x] > 0) {
                y--;
            }
            return y * Game.tileSize;
        } catch (Exception e) {
            return y;
        }
    }

    /**
     * Same climb as snapToFloor, but over gfxTiles, and a row stops the climb only when its tile
     * matches none of the given ids.
     */
    int snapToSolid(int x, int y, int[] solids) {
        try {
            short[][] gfx = Game.instance.levelData.gfxTiles;
            while (y >= 0) {
                short tile = gfx[y][x];
                int k;
                for (k = 0; k < solids.length && tile != solids[k]; k++) {
                }
                if (k >= solids.length) {
                    return y * Game.tileSize;
                }
                y--;
            }
            return y * Game.tileSize;
        } catch (Exception e) {
            return y;
        }
    }

    /**
     * damage is a signed change to health, so callers pass negative values to hurt, as tick does
     * with -10.
     */
    void onHit(int damage) {
        stopHorizontal();
        startBlink();
        velY = 0;
        changeHealth(damage);
    }

    void checkObstacle() {
        climbObstacle(false);
    }

    /**
     * Tests the actor's tile against the level's frame ids, first in the visible control layers
     * and then in gfxTiles. With check set, it only reports a match. Without color swap, a match
     * starts blockedTimer, which later costs health and a respawn. With color swap, the actor is
     * lifted onto the top of the column and the scan goes on from the new row.
     */
    boolean climbObstacle(boolean check) {
        // Skips the test while a block is already counting down, so one touch cannot restart the
        // timer.
        if (blockedTimer > 0) {
            return false;
        }
        int tileX = posX / Game.tileSize;
        int tileY = posY / Game.tileSize;
        boolean colorSwap = Game.instance.isColorSwapActive();
        try {
            int[] frames = Level.frameIds[Level.currentLevel];
            int from = 0;
            int to = Level.layerCount[Level.currentLevel];
            // On levels 8, 9 and 10 only a single layer is scanned: layer 1 while color swap is
            // active, layer 0 otherwise.
            if (Level.currentLevel == 8 || Level.currentLevel == 9 || Level.currentLevel == 10) {
                if (colorSwap) {
                    from = 1;
                    to = 2;
                } else {
                    from = 0;
                    to = 1;
                }
            }
            for (int layer = from; layer < to; layer++) {
                if (Game.instance.isControlVisible(layer)) {
                    short[][] rows = Game.instance.levelData.layerTiles[layer];
                    if (rows != null) {
                        short tile = rows[tileY][tileX];
                        int k;
                        for (k = 0; k < frames.length && tile != frames[k]; k++) {
                        }
                        if (k < frames.length) {
                            if (check) {
                                return true;
                            }
                            if (!colorSwap) {
                                blockedTimer = 4;
                                return true;
                            }
                            posY = snapToFloor(tileX, tileY, layer);
                            posY += Game.tileSize;
                            landed = true;
                            stopMoving();
                            // tileY is worked out again so that later layers and the gfx test use
                            // the row the actor was lifted to.
                            tileY = posY / Game.tileSize;
                        }
                    }
                }
            }
            short[][] gfx = Game.instance.levelData.gfxTiles;
            short tile = gfx[tileY][tileX];
            
                int k = 0;
                while (k < frames.length) {
                    if (gfx[tileY][tileX] == frames[k]) {
                        if (check) {
                            return true;
                        }
                        if (!colorSwap) {
                            blockedTimer = 4;
                            return true;
                        }
                        posY = snapToSolid(tileX, tileY, frames);
                        posY += Game.tileSize;
                        landed = true;
                        stopMoving();
                        tileY = posY / Game.tileSize;
                    }
                    k++;
                }
           
            return false;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Runs only for the non-player actor, once per tick. When invulnerability ends it returns the
	 * focus, it rolls Player.yellFrame, and it drives Penfold's cooldown countdown.
	 */
	void updateTimers() {
        if (invulnTimer > 0) {
            invulnTimer--;
            if (invulnTimer == 0 && Game.instance.focusEntity == this) {
                Game.instance.focusEntity = GameScreen.defaultFocus;
            }
        }
        if (Player.yellFrame == 0) {
            // On ticks where frameCount % 4 == 2, there is a 1-in-8 chance to restart the
            // three-tick yell countdown.
            if (GameScreen.instance.frameCount % 4 == 2 && GameUtils.randomInt(8) == 0) {
				Player.yellFrame = 0x3;
            }
        } else {
			Player.yellFrame--;
        }
        if (GameScreen.penfold.cooldownTimer > 0) {
            GameScreen.penfold.cooldownTimer--;
            // When the countdown passes Resources.unit, easy mode ends and the mission starts; the
            // countdown keeps running toward zero.
            if (GameScreen.penfold.cooldownTimer == Resources.unit) {
                GameScreen.penfold.easyMode = false;
				setMode(0);
                GameScreen.instance.startMission();
            }
            // The countdown stops decreasing once it reaches zero, so the three-line message with
            // P~, D~ and G~ prefixes is sent only once.
            if (GameScreen.penfold.cooldownTimer <= 0) {
                String s4 = "P~" + messages[247] + "\n";
                String s1 = s4 + "D~" + messages[248] + "\n";
                s1 = s1 + "G~" + messages[249] + "\n";
				Messenger.instance.send(s1);
			}
        }
    }

    /**
     * Advances the actor by one frame. The order of its steps matters, since later steps read
     * flags that earlier steps set or clear.
     */
    public void tick() {
        // landed is a one-tick flag: it is read and then cleared, so a value set during this
        // tick's collision is seen by the next tick.
        boolean wasLanded = landed;
        landed = false;
        if (onGround) {
            groundTime++;
        } else {
            groundTime = 0;
        }
        // Saves a respawn point only on ground the actor reached by walking or falling, not by a
        // landed flag. It is pulled 4 pixels back against the last motion: moving right from 96 to
        // 102 gives respawnX 98.
        if (onGround && blockedTimer <= 0 && !wasLanded) {
            respawnX = posX - GameUtils.sign(posX - lastX) * 4;
            respawnY = posY;
        }
        if (!playerControlled && GameScreen.penfold.heldByDm && !GameScreen.dm.throwing) {
            GameScreen.dm.endThrow();
        }
        if (throwTimer > 0) {
            throwTimer--;
        }
        // Counts ticks in the air; render shows the airborne pose once it passes 2.
        if (!onGround && !reverse) {
            idleTimer++;
        } else {
            idleTimer = 0;
        }
        if (blockedTimer > 0) {
            blockedTimer--;
            if (blockedTimer == 0) {
                // While Penfold is blowing, the companion respawns without losing health.
                if (playerControlled || !GameScreen.penfold.blowing) {
                    onHit(-10);
                }
                respawn();
            }
        }
        if (ignoreTimer > 0) {
            ignoreTimer--;
        }
        if (!playerControlled) {
            updateTimers();
        }
        int pushDx = pushX;
        pushX = 0;
        int pushDy = pushUp;
        pushUp = 0;
        if (pauseTimer > 0) {
            pauseTimer--;
            if (pauseTimer == 0) {
                GameScreen.instance.resume();
            }
        }
        // The blink is held during the death animation so it goes on afterwards.
        if (blinkTimer > 0 && currentImages != deathImages) {
            blinkTimer--;
        }
        // While Penfold has heldByDm, the companion only updates the shake and skips
        // all movement.
        if (!playerControlled && GameScreen.penfold.heldByDm) {
            GameScreen.penfold.updateShake();
            return;
        }
        if (playerControlled && attacking && tryGrabLedge()) {
            return;
        }
        // When the crouch or attack animation reaches dropFrame, the jump launches; onAttackKey
        // refuses while actionLock is positive, so it fires once.
        if ((currentImages == crouchImages || currentImages == attackImages) && frameIndex == dropFrame) {
            onAttackKey();
        }
        if (climbing && currentImages != DangerousMouse.clamberFrames) {
            climbing = false;
        }
        if (lastX == posX) {
            stillTimeX++;
        } else {
            stillTimeX = 0;
        }
        if (lastY == posY) {
			stillTimeY++;
        } else {
			stillTimeY = 0;
        }
        lastX = posX;
        lastY = posY;
        // Decreased without a floor; every test uses > 0, so negative values behave like zero.
        actionLock--;
        int speed = gravity;
        if (recoilTime > 0) {
            recoilTime--;
            velX = 0;
            // Recoil moves the actor back from its facing by twice the speed, 12 pixels per tick
            // with gravity 6.
            posX -= facing * speed * 2;
        }
        if (playerControlled && GameScreen.dm.throwing) {
            if (smallScreen) {
                // While throwing, the player moves slower: 5 pixels per unit of velX on a small
                // screen, 3 otherwise, with speed 6.
                posX += velX * (speed - 1);
            } else {
                posX += velX * speed / 2;
            }
        } else {
            posX += velX * speed;
        }
        posX += pushDx * speed;
        // A jump with no held direction still carries the actor forward once the crouch has
        // reached dropFrame; a companion whose Penfold stance is 1 moves three times as far.
        if (velX == 0 && walking && 
            (currentImages != crouchImages && currentImages != attackImages || frameIndex >= dropFrame)) {
            if (!playerControlled && ((Player) GameScreen.penfold).stance == 3) {
				posX += facing * speed;
			} else if (!playerControlled && ((Player) GameScreen.penfold).stance == 1) {
				posX += facing * speed * 3;
			} else {
				posX += facing * speed;
			}
        }
        if (velX == 0 && !walking) {
            walkFrame = 0;
        } else {
            walkFrame++;
            if (walkFrame >= walkFrameCount) {
                walkFrame = 0;
            }
            companionFrame++;
            if (companionFrame >= Player.bubbleFrameCount) {
                companionFrame = 0;
            }
        }
        // Vertical movement. A grabbed player holds still. While actionLock is positive the actor
        // rises: onAttackKey sets velY -6 and actionLock 4, and the next three ticks give -9, -12
        // and -15. A stance-3 companion also subtracts climbSpeed, because the else branch still
        // runs for it.
        if (isGrabbed()) {
            velY = 0;
        } else if (actionLock > 0) {
            if (!playerControlled && stance == 3) {
                velY -= climbSpeed;
                GameUtils.log("1");
            }
            if (!playerControlled && stance == 1) {
				velY -= jumpSpeed / 2;
                GameUtils.log("2");
            } else {
				velY -= jumpSpeed;
            }
            // An upward push caps the rise at twice jumpSpeed per tick.
            if (pushDy > 0) {
                int limit = -jumpSpeed * 2;
                if (velY < limit) {
                    velY = limit;
                }
            }
            posY += velY;
        } else if (grabbing) {
			posY += GameUtils.sign(velY) * ((Player) GameScreen.penfold).jumpSpeed * 2;
            // lastGroundY follows the ladder so that leaving it does not count as a long fall.
            lastGroundY = posY;
        } else {
            if (!reverse) {
                // Falling adds fallAccel each tick: 1 when blocked (3 / 2 in integer maths), 2 for
                // a companion whose Penfold has a non-zero stance, otherwise 3.
                if (isBlocked()) {
                    velY += fallAccel / 2;
                } else if (!playerControlled && ((Player) GameScreen.penfold).stance != 0) {
                    velY += fallAccel - 1;
                } else {
					velY += fallAccel;
				}
            }
			posY += velY;
        }
        // onGround is cleared here and set again only if this tick's collision lands the actor,
        // through stopMoving or markGrounded.
        onGround = false;
        if (!reverse) {
            if (isGrabbed()) {
                GameScreen.dm.alignAboveTarget();
            } else {
                moveWithCollision(lastX, lastY);
				checkObstacle();
			}
        }
        clampToScreen();
        // A teleport waits until the actor is on the ground.
        if (onGround && teleportPending) {
            teleportBack();
        }
        if (!onGround) {
            airTime++;
        } else {
            airTime = 0;
            lastGroundY = posY;
        }
        // Counts ticks with no movement and no blocking state; render starts fidgeting at 28.
        if (lastX == posX && lastY == posY && !GameScreen.dm.throwing 
            && !GameScreen.penfold.heldByDm && !isGrabbed() 
            && (playerControlled || !GameScreen.penfold.holdingBubble)
            && !dead && pauseTimer <= 0) {
            idleCount++;
        } else {
            idleCount = 0;
        }
        releaseIfNoLadder();
        if (!playerControlled && GameScreen.penfold.blowing && GameScreen.penfold.isAirborne()) {
            interactNearby();
        }
        // A throwing player who is in the air at the start of this tick, without a landed flag,
        // ends the throw, and Penfold is moved to the player's respawn point.
        if (playerControlled && idleTimer >= 1 && !wasLanded && GameScreen.dm.throwing) {
            GameScreen.dm.endThrow();
            GameScreen.penfold.posX = respawnX;
            GameScreen.penfold.posY = respawnY;
			GameScreen.penfold.respawnX = respawnX;
			GameScreen.penfold.respawnY = respawnY;
        }
    }

    /**
     * Kills, as an Enemy, every active item for which canInteract holds.
     */
    void interactNearby() {
        for (int i = 0; i < ItemManager.instance.items.length; i++) {
            GameObject obj = ItemManager.instance.items[i];
            if (obj.isActive() && canInteract(obj)) {
                ((Enemy) obj).kill();
            }
        }
    }

	/**
	 * Below checkpoint 4 the actor goes back to its last safe ground, or to dm's position
	 * for a companion whose Penfold has a non-zero stance; from checkpoint 4 on it goes to the
	 * spawn point. lastX and lastY are reset so the next collision sweep does not run across the
	 * jump.
	 */
	void respawn() {
		stopHorizontal();
        if (checkpointIndex < 4) {
            if (!playerControlled && ((Player) GameScreen.penfold).stance != 0) {
                posX = GameScreen.dm.posX;
                posY = GameScreen.dm.posY;
            } else {
                posX = respawnX;
                posY = respawnY;
            }
        } else {
            posX = spawnX;
            posY = spawnY;
        }
        velX = 0;
        velY = 0;
        lastX = posX;
        lastY = posY;
        Effects.instance.spawn(posX, posY, height, 4);
        stopMoving();
    }

    /**
     * Clears the pending flag and stops sideways motion; the position is not changed here.
     */
    void teleportBack() {
        teleportPending = false;
        setVelocity(0, 0, true);
    }

    /**
     * Keeps posX half a tile inside the map. Example with tileSize 16 and mapPixelWidth 320: the
     * range is 8 to 312, and posX 5 becomes 8, or 311 while reverse is set. Falling more than one
     * actor height below the map starts a respawn.
     */
    void clampToScreen() {
        int half = Game.tileSize / 2;
        int left = half;
        int right = Game.mapPixelWidth - half;
        if (posX < half) {
            if (reverse) {
                posX = right - 1;
            } else {
                posX = left;
            }
        } else if (posX > right) {
            if (reverse) {
                posX = left + 1;
            } else {
                posX = right;
            }
        }
        if (posY > Game.mapPixelHeight + height) {
            respawn();
        }
    }

    /**
     * Sweeps from the previous position (targetX, targetY) to the current one, and the first path
     * segment crossed decides the result. dirY is positive when moving down; no vertical motion
     * counts as upward.
     */
    void moveWithCollision(int targetX, int targetY) {
        platformIndex = -1;
        short[][] seg = Game.instance.pathLines;
        int dirY = GameUtils.sign(posY - targetY);
        if (dirY == 0) {
            dirY = -1;
        }
        // When moving down, the start is raised and posY lowered by one pixel, so a line exactly
        // at foot level still crosses the sweep.
        if (dirY > 0) {
            if (smallScreen) {
                targetY--;
				posY++;
            } else {
				targetY -= 4;
				posY++;
			}
        }
        int minX;
        int maxX;
        if (posX < targetX) {
            minX = posX;
            maxX = targetX;
        } else {
            minX = targetX;
            maxX = posX;
        }
        int minY;
        int maxY;
        if (posY < targetY) {
            minY = posY;
            maxY = targetY;
        } else {
            minY = targetY;
            maxY = posY;
        }
        int ignore = ignoredPlatform;
        if (ignoreTimer <= 0) {
            ignore = -1;
        }
        int startX = posX;
        for (int k = 0; k < seg.length; k++) {
            if (k != ignore && Game.instance.pathEnabled[k]) {
                short type = Game.instance.pathTypes[k];
                if (type != 5) {
                    short[] ss = seg[k];
                    for (int j = 0; j < ss.length - 2; j += 2) {
                        short x1 = ss[j];
                        short y1 = ss[j + 1];
                        short x2 = ss[j + 2];
                        short y2 = ss[j + 3];
                        // Sloped and level segments are filtered by direction: going up hits only
                        // type 1 (or type 3 while grabbing); going down ignores types 1 and 3.
                        // Vertical segments always count, and type 5 never does.
                        if (x1 != x2) {
                            if (dirY < 0) {
                                if (grabbing) {
                                    if (type != 1 && type != 3) {
                                        continue;
                                    }
                                } else if (type != 1) {
                                    continue;
                                }
                            } else if (type == 1 || type == 3) {
                                continue;
                            }
                        }
                        if (GameUtils.instance.rectsOverlap(minX, minY, maxX, maxY, x1, y1, x2, y2) && 
                            GameUtils.instance.segmentsIntersect(targetX, targetY, posX, posY, x1, y1, x2, y2)) {
                            platformIndex = k;
                            int dxSeg = x2 - x1;
                            // A vertical segment acts as a wall: the actor stops one pixel on the
                            // side it came from, and the loop goes on to check other segments.
                            if (dxSeg == 0) {
                                if (posX > targetX) {
                                    posX = x1 - 1;
                                } else if (posX < targetX) {
                                    posX = x1 + 1;
                                }
                                walking = false;
                                continue;
                            }
                            int dySeg = y2 - y1;
                            // Places the actor on the line by linear interpolation, one pixel off
                            // it. Example: segment (0,100)-(40,120) with posX 20 gives 100 +
                            // 20*20/40 = 110, so a landing sets posY 109.
                            posY = y1 + dySeg * (posX - x1) / dxSeg - dirY;
                            if (dirY < 0) {
                                // A ceiling hit ends the rise and starts the fall at once.
                                velY = fallAccel;
                                actionLock = 0;
                            } else {
                                if (Level.boxFlags[k] == 1) {
                                    landed = true;
                                }
                                stopMoving();
                                velY = 0;
                                // On a small screen, landing on a slope puts posX back to its
                                // value at the start of the sweep.
                                if (smallScreen && dySeg != 0) {
                                    posX = startX;
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Landing and reset routine: it releases any ladder grab, plays the landing crouch when the
     * player has dropped more than one tile since lastGroundY, ends attacking, and marks the actor
     * as grounded.
     */
    void stopMoving() {
        frozen = false;
		releaseGrab();
        int dy = posY - lastGroundY;
        if (playerControlled && dy > Game.tileSize) {
			setAnimation(DangerousMouse.landFrames, crouchImages, 0);
            lastGroundY = posY;
        }
        exitPending = false;
        attacking = false;
        if (stance != 0) {
            int mode = 0;
            if (!playerControlled && Game.instance.focusEntity == this) {
                invulnTimer = recoveryTime;
                mode = 1;
            }
            if (mode != 0) {
                stance = 0;
            }
        }
        velY = 0;
        // walking is kept during a crouch or attack animation so a queued jump can still carry the
        // actor forward.
        if (currentImages != crouchImages && currentImages != attackImages) {
            walking = false;
        }
		markGrounded();
        pendingLanding = false;
		actionLock = 0;
    }

	void markGrounded() {
		idleTimer = 0;
        onGround = true;
		pendingLanding = false;
	}

	/**
	 * Set 0 comes up 7 times in 16: a direct 1-in-4 pick, plus its share of the even pick. Each
	 * other set comes up 3 times in 16.
	 */
	void pickFidgetSet() {
        if (GameUtils.randomInt(4) == 0) {
            fidgetIndex = 0;
        } else {
            fidgetIndex = GameUtils.randomInt(fidgetSets.length);
        }
        fidgetStep = 0;
    }

    /**
     * Chooses a new set after the last step of the current one.
     */
    void advanceFidget() {
        fidgetStep++;
        int length = fidgetSets[fidgetIndex].length;
        if (fidgetStep >= length) {
            pickFidgetSet();
        }
    }

    boolean isStanding() {
        if (currentImages == standImages) {
            return true;
        }
        return false;
    }

    /**
     * Moves the animation forward by one step per render, and halts it while a message is showing.
     * For the player, kick frame 1 and frame id 4 of the slide or climb sequences call dm
     * hooks. At the end of a sequence, zipGun moves on to the held zipFire sequence, zipUp
     * finishes and clears, and the others follow endMode.
     */
    void advanceFrame() {
        if (Messenger.instance.active) {
            return;
        }
        if (currentImages == null) {
            return;
        }
        if (playerControlled) {
            if (currentImages != slideImages && currentImages != climbImages) {
                if (currentImages == DangerousMouse.kickFrames && frameIndex == 1) {
                    GameScreen.dm.showHintOnCollide();
                }
            } else if (currentFrames[frameIndex] == 4) {
                GameScreen.dm.attemptClamber();
            }
        }
        frameIndex++;
        if (frameIndex >= currentFrames.length) {
            if (playerControlled && currentImages == DangerousMouse.zipGunFrames) {
                setAnimation(DangerousMouse.lastFrame, DangerousMouse.zipFireFrames, 1);
                GameScreen.dm.grabTarget.clearShots();
            } else if (playerControlled && currentImages == DangerousMouse.zipUpFrames) {
                GameScreen.dm.finishZipUp();
                currentImages = (Image[][]) null;
				frameIndex = 0;
            } else if (endMode == 0) {
                currentImages = (Image[][]) null;
            } else if (endMode == 1) {
                frameIndex = currentFrames.length - 1;
            } else {
				frameIndex = 0;
			}
        }
    }

    /**
     * Switches between the two attack frames every two rendered frames.
     */
    Image attackFrame() {
        int i = GameScreen.instance.frameCount / 2 % attackFrames.length;
        return getFrame(attackImages, attackFrames[i], facing);
    }

    /**
     * Draws the actor once and then advances its animation, so animation speed follows the render
     * rate.
     */
    public void render(Graphics graphics) {
        if (invisible) {
            return;
        }
        // Blink while recovering from a hit
        if (blinkTimer > 0 && currentImages != deathImages && !Messenger.instance.active 
            && blinkTimer / 2 % 2 == 0) {
            return;
        }
        GameUtils.instance.setClipToScreen(graphics);
        Image image;
        // Image priority: the scripted animation, then the companion's throw pose, then being
        // carried, then the airborne or attacking pose, then idle or walking.
        if (currentImages != null) {
            image = getFrame(currentImages, currentFrames[frameIndex], facing);
        } else if (!playerControlled && throwTimer > 0) {
            image = attackFrame();
        } else if (isGrabbed()) {
            image = getFrame(DangerousMouse.carryFrames, walkFrame % DangerousMouse.carryFrames[0].length, 
                facing);
        } else if (attacking || idleTimer > 2) {
            if (!playerControlled && stance != 0) {
                image = attackFrame();
            } else {
                if (playerControlled) {
                    // A player who is rising or level shows the duck frame; a falling player shows
                    // the first zipGo frame.
                    if (posY <= lastY) {
                        image = getFrame(crouchImages, duckFrames[0], facing);
                    } else {
                        image = getFrame(DangerousMouse.zipGoFrames, 0, facing);
                    }
                } else {
                    int i = GameScreen.instance.frameCount / 2 % duckFrames.length;
                    image = getFrame(crouchImages, duckFrames[i], facing);
                }
            }
        } else {
            if (!playerControlled) {
                GameScreen.penfold.checkTrigger();
            }
            if (playerControlled) {
                if (velX == 0) {
                    image = getFrame(idleImages, 0, facing);
                } else {
                    image = getFrame(walkImages, walkFrame, facing);
                }
            } else if (GameScreen.penfold.holdingBubble) {
                image = GameScreen.penfold.crawlFrames[companionFrame];
            } else if (velX == 0) {
                image = getFrame(idleImages, 0, facing);
            } else {
                image = getFrame(walkImages, walkFrame, facing);
            }
        }
        int i = 0;
        // After 28 idle ticks the fidget sequence replaces the chosen image; its set is picked on
        // exactly the 28th tick.
        if (idleCount >= 28) {
            if (idleCount == 28) {
                pickFidgetSet();
            }
            int i1 = fidgetSets[fidgetIndex][fidgetStep];
            image = fidgetImages[i1];
            advanceFidget();
        }
        // A companion under heldByDm draws no sprite; the death shadow and HUD below still
        // draw.
        if (playerControlled || !GameScreen.penfold.heldByDm) {
            if (!playerControlled && GameScreen.penfold.sideOffset >= 0) {
                GameScreen.penfold.draw(graphics);
                int swayOffset = GameScreen.penfold.getSwayOffset();
                if (playerControlled) {
                    GameUtils.drawImageCentered(graphics, image, posX, posY + swayOffset);
                } else {
                    GameUtils.drawSpriteImage(graphics, image, posX, posY + swayOffset, facing);
                }
            } else if (!playerControlled && Level.currentLevel == 1 && GameScreen.penfold.easyMode) {
                GameScreen.penfold.paintFace(graphics);
            } else if (currentImages == DangerousMouse.clamberFrames) {
                // The clamber pose is drawn back from the facing by markerOffset plus halfTile and
                // lowered by markerY, to line up with the ledge.
                if (mirrored) {
                    GameUtils.drawSpriteImage(graphics, image, posX - facing * (markerOffset + halfTile), 
                        posY + markerY, facing);
                } else {
                    GameUtils.drawImageCentered(graphics, image, posX - facing * (markerOffset + halfTile), 
                        posY + markerY);
                }
            } else if ((currentImages == DangerousMouse.slideImages || currentImages == DangerousMouse.climbImages) && velX != 0) {
                if (mirrored) {
                    if (currentImages == DangerousMouse.slideImages) {
                        GameUtils.drawSpriteImage(graphics, DangerousMouse.slideMoveFrames[0][walkFrame % DangerousMouse.slideMoveFrames[0].length], 
                            posX, posY + footOffset + i, facing);
                    } else if (currentImages == DangerousMouse.climbImages) {
                        GameUtils.drawSpriteImage(graphics, DangerousMouse.carryBubbleFrames[0][walkFrame % DangerousMouse.carryBubbleFrames[0].length], 
                            posX, posY + footOffset + i, facing);
                    }
                } else if (currentImages == DangerousMouse.slideImages) {
                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the moving frame stands
                    // on posY plus footOffset.
                    GameUtils.drawImageAnchored(graphics, getFrame(DangerousMouse.slideMoveFrames, walkFrame % DangerousMouse.slideMoveFrames[0].length, 
                        facing), posX, posY + footOffset + i, 33);
                } else if (currentImages == DangerousMouse.climbImages) {
                    GameUtils.drawImageAnchored(graphics, getFrame(DangerousMouse.carryBubbleFrames, walkFrame % DangerousMouse.carryBubbleFrames[0].length, 
                        facing), posX, posY + footOffset + i, 33);
                }
            } else if (!playerControlled || mirrored) {
                GameUtils.drawSpriteImage(graphics, image, posX, posY + footOffset + i, facing);
            } else {
                GameUtils.drawImageCentered(graphics, image, posX, posY + footOffset + i);
            }
        }
        if (currentImages == deathImages) {
            drawShadow(graphics, posX, posY, deathImages[0][0].getHeight());
        }
        // The HUD is drawn from here, after the actor, so it appears on top of it.
        Hud.instance.draw(graphics);
        advanceFrame();
    }

    boolean isNotHanging() {
        if (isGrabbed()) {
            return false;
        }
        return true;
    }

    public void onPause() {
    }

    /**
     * The jump key crouches first: walking is set, and the crouch that reaches dropFrame then
     * launches the jump forward. In the air it queues a drop instead. A queued jump is used up,
     * and it fails if the actor is not on the ground.
     */
    void onJumpKey() {
        if (!playerControlled && GameScreen.penfold.blowing) {
            if (((Player) GameScreen.penfold).stance == 0) {
                idleCount = 0;
                return;
            }
        }
        if (isDisabled()) {
            return;
        }
        if (isGrabbed()) {
            onCrouchKey();
            return;
        }
        if (queuedJump) {
            queuedJump = false;
            if (!onGround) {
                return;
            }
        } else if (!onGround) {
            pendingLanding = true;
            queuedDrop = true;
            return;
        }
        walking = true;
        onCrouchKey();
    }

    /**
     * In the air while blocked, the key gives a short rise of stunTime ticks. Otherwise, in the
     * air it only sets pendingLanding, and on the ground it starts the crouch (the attack sequence
     * for a companion with a non-zero stance).
     */
    void onCrouchKey() {
        if (isDisabled()) {
            return;
        }
        if (isBlocked() && !onGround) {
            velY = 0;
            actionLock = stunTime;
            return;
        }
        if (playerControlled) {
            GameScreen.dm.dropTarget();
        }
        if (!onGround) {
            pendingLanding = true;
            return;
        }
        pendingLanding = false;
        if (!playerControlled && stance != 0) {
            setAnimation(attackFrames, attackImages, 0);
        } else {
            setAnimation(crouchFrames, crouchImages, 0);
        }
    }

    /**
     * Launches upward by setting actionLock and an initial velY of -6. It is refused while
     * disabled, while carrying, or while a launch is still running.
     */
    void onAttackKey() {
        if (isDisabled()) {
            return;
        }
        if (playerControlled && GameScreen.dm.carrying) {
            return;
        }
        if (actionLock > 0) {
            return;
        }
        if (isGrabbed()) {
            GameScreen.dm.dropTarget();
        }
        actionLock = attackTime;
        velY = jumpSpeed * -2;
        setAttacking();
    }

    void setAttacking() {
        onGround = false;
        attacking = true;
    }

    /**
     * Returns false, so handleKey reports key 5 as not handled.
     */
    boolean cancelIdle() {
        idleCount = 0;
        return false;
    }

    /**
     * Works only with no scripted animation or with the ladder animation. The probe point is a
     * quarter tile below (half a tile on a small screen) for down, or half the height above while
     * attacking for up. Pressing again in the direction already moving returns true without
     * change. A found ladder snaps posX to its centre, and velY keeps the direction for tick.
     */
    boolean tryLadderMove(int dir) {
        if (currentImages == null || currentImages == standImages) {
            if (grabbing && GameUtils.sign(velY) == GameUtils.sign(dir)) {
                return true;
            }
            if (playerControlled && GameScreen.dm.grabTarget != null) {
                return false;
            }
            int y = posY;
            if (dir > 0) {
                int add = Game.tileSize / 4;
                if (smallScreen) {
                    add *= 2;
                }
                y += add;
            } else if (attacking) {
                y -= height / 2;
            }
            Ladder lp = findLadder(posX, y);
            if (lp == null) {
                return false;
            }
            if (playerControlled) {
                if (GameScreen.penfold.grabbing && canGrab(GameScreen.penfold)) {
                    return true;
                }
            } else if (GameScreen.dm.grabbing && canGrab(GameScreen.dm)) {
                return true;
            }
            stopMoving();
            grabbing = true;
            stopHorizontal();
            velX = 0;
            velY = dir;
            if (dir > 0) {
                posY += Game.tileSize / 2;
            }
            posX = lp.posX;
            setAnimation(walkFrames, standImages, 2);
            return true;
        }
        return false;
    }

    /**
     * Clears the ladder animation only if it is the current one.
     */
    void releaseGrab() {
        grabbing = false;
        velY = 0;
        setAnimation(standImages);
    }

    /**
     * Never starts an animation; it clears currentImages only when given null or the images
     * already in play.
     */
    void setAnimation(Image[][] images) {
        if (images == null || images == currentImages) {
            currentImages = (Image[][]) null;
        }
    }

    /**
     * Ends the ladder grab once the actor's position is no longer inside any ladder's span.
     */
    void releaseIfNoLadder() {
        if (!grabbing) {
            return;
        }
        if (findLadder(posX, posY) != null) {
            return;
        }
        releaseGrab();
        stopMoving();
    }

    /**
     * Lets moveWithCollision skip the current platform for 4 ticks, allowing a drop through it.
     */
    void markPlatformIgnore() {
        if (!playerControlled && Level.currentLevel == 19) {
            return;
        }
        if (!playerControlled && GameScreen.penfold.blowing) {
            return;
        }
        ignoredPlatform = platformIndex;
        ignoreTimer = 4;
        platformIndex = 0;
    }

    /**
     * Returning false passes the key on; returning true swallows it. Dead, locked or climbing
     * states pass keys on, while a death animation, invisibility, lost focus or freezing swallow
     * them. Keys 1 and 2 set velX to -1 and 1; key 3 goes up a ladder or crouches; key 4 goes down
     * a ladder or jumps. While reverse is set, keys 3 and 4 move a whole tile instead.
     */
    public boolean handleKey(int key) {
        if (currentFrames == fallFrames && currentImages != null) {
            return false;
        }
        if (!playerControlled && GameScreen.penfold.easyMode) {
            return false;
        }
        if (inputLocked) {
            return false;
        }
        if (dead) {
            return false;
        }
        if (climbing) {
            return false;
        }
        if (currentImages != null && currentImages == deathImages) {
            return true;
        }
        if (invisible) {
            return true;
        }
        if (Game.instance.focusEntity != this) {
            if (Game.instance.focusEntity != null) {
            }
            return true;
        }
        if (frozen) {
            return true;
        }
        switch (key) {
        case 1:
            if (grabbing) {
                return true;
            }
            walking = false;
			setVelocity(-1, 0, false);
            return true;
        case 2:
            if (grabbing) {
                return true;
            }
            walking = false;
            setVelocity(1, 0, false);
            return true;
        case 3:
            if (reverse) {
                posY -= Game.tileSize;
            } else if (!tryLadderMove(-1)) {
                onCrouchKey();
            }
            return true;
        case 4:
            if (reverse) {
                posY += Game.tileSize;
            } else if (!tryLadderMove(1)) {
                onJumpKey();
            }
            return true;
        case 5:
            return cancelIdle();
        default:
            return false;
        }
    }

	/**
	 * Calls without force take effect at most once per frame, and none take effect during recoil.
	 * facing changes only when velX has the opposite non-zero sign, so stopping keeps the last
	 * facing.
	 */
	public void setVelocity(int vx, int vy, boolean force) {
        if (!force && lastInputTick == GameScreen.instance.frameCount) {
            return;
        }
        if (recoilTime > 0) {
            return;
        }
        velX = vx; 
		if (facing < 0 && velX > 0) {
            facing = velX;
        } else if (facing > 0 && velX < 0) {
            facing = velX;
        }
        lastInputTick = GameScreen.instance.frameCount;
    }

    public void stopHorizontal() {
        setVelocity(0, 0, true);
    }

    void startBlink() {
        blinkTimer = blinkTime;
    }

    /**
     * Static toggle, shared by every actor.
     */
    void toggleReverse() {
        reverse = !reverse;
    }

    public void onShow() {
    }

    public boolean isLocked() {
        return false;
    }

	/**
	 * Always starts the new sequence at frame 0, even if it is already playing.
	 */
	void setAnimation(int[] frames, Image[][] images, int mode) {
        currentFrames = frames;
        frameIndex = 0;
        currentImages = images;
        endMode = mode;
    }

    /**
     * True when posY is within 1 pixel of y and the horizontal gap is at most half of range, for
     * example at most 10 for range 20.
     */
    boolean isNear(int x, int y, int range) {
        if (Math.abs(posY - y) > 1) {
            return false;
        }
        if (Math.abs(x - posX) > range / 2) {
            return false;
        }
        return true;
    }

    /**
     * respawnAtSpawn uses this point, and respawn uses it from checkpoint 4 on.
     */
    void setSpawn(int x, int y) {
        spawnX = x;
        spawnY = y;
    }

    void respawnAtSpawn() {
        setPosition(spawnX, spawnY);
    }

    /**
     * Turns toward x unless it is level with posX, then calls startFall with dir as the health
     * change.
     */
    void turnAndJump(int x, int dir) {
        if (isCompanionLocked()) {
            return;
        }
        int b1 = GameUtils.sign(x - posX);
        if (b1 != 0) {
            facing = b1;
        }
        startFall(dir);
    }

    boolean isCompanionLocked() {
        if (!playerControlled && GameScreen.penfold.blowing) {
            return true;
        }
        return false;
    }

    /**
     * Costs 10 health through startFall.
     */
    void pushBack() {
        startFall(-10);
    }

    /**
     * For time 4, the actor is pushed back for 4 ticks and rises for 2, since actionLock is half
     * the time.
     */
    void startRecoil(int time) {
        recoilTime = time;
        actionLock = recoilTime / 2;
        walking = false;
        queuedDrop = false;
        stopHorizontal();
    }

    /**
     * facing is set before the recoil, so the actor is pushed away from dir.
     */
    void knockBack(int dir, int time) {
        facing = dir;
        startRecoil(time);
    }

	/**
	 * v is a signed health change. A hit adds recoil, blinking and the rest animation, and drops
	 * any carried target. Nothing happens while dead or locked to Penfold.
	 */
	void startFall(int v) {
        if (dead) {
            return;
        }
        if (isCompanionLocked()) {
            return;
        }
        startRecoil(4);
        startBlink();
        setAnimation(restFrames, restImages, 0);
        changeHealth(v);
        if (isGrabbed()) {
            GameScreen.dm.dropTarget();
        }
    }

    void kickBack() {
        startDodge(-10);
    }

    /**
     * Like startFall but without recoil. It does nothing while blinking, so the blink works as a
     * short invulnerable window.
     */
    void startDodge(int v) {
        if (blinkTimer > 0) {
            return;
        }
        if (dead) {
            return;
        }
        if (isCompanionLocked()) {
            return;
        }
        setAnimation(restFrames, restImages, 0);
        startBlink();
        changeHealth(v);
        if (isGrabbed()) {
            GameScreen.dm.dropTarget();
        }
    }

    /**
     * Reuses onAttackKey for the rise and then zeroes velY, so only the actionLock push lifts the
     * actor. It costs 10 health.
     */
    void startSpecial() {
        if (blinkTimer > 0) {
            return;
        }
        if (dead) {
            return;
        }
        if (isCompanionLocked()) {
            return;
        }
        stopHorizontal();
        startBlink();
        onAttackKey();
        velY = 0;
        changeHealth(-10);
        if (isGrabbed()) {
            GameScreen.dm.dropTarget();
        }
    }

	/**
	 * Clamps health to 0 to 100. On the first drop to zero, the actor is marked dead, movement
	 * stops, the post-death pause starts and the death animation is held on its last frame. Any
	 * damage ends dm's throw.
	 */
	void changeHealth(int amount) {
        if (amount < 0 && GameScreen.dm.throwing) {
            GameScreen.dm.endThrow();
        }
        health += amount;
        if (health > 100) {
            health = 100;
        }
        if (health < 0) {
            health = 0;
        }
        if (health <= 0 && !dead) {
            dead = true;
            health = 0;
            GameUtils.clearState();
            setVelocity(0, 0, true);
            pauseTimer = pauseTime;
            setAnimation(deathFrames, deathImages, 1);
        }
    }

    /**
     * Only the player can be grabbed, and only while dm has a grab target.
     */
    boolean isGrabbed() {
        if (!playerControlled) {
            return false;
        }
        if (GameScreen.dm.grabTarget == null) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "Hero";
    }

    boolean isDisabled() {
        if (!playerControlled && GameScreen.penfold.holdingBubble) {
            return true;
        }
        return false;
    }

    boolean isBlocked() {
        if (!playerControlled && GameScreen.penfold.swimming) {
            return true;
        }
        return false;
    }

    /**
     * Cycles through the three shieldIcons by frame count and draws in screen coordinates, raised
     * by offset above y.
     */
    static void drawShadow(Graphics graphics, int x, int y, int offset) {
        graphics.drawImage(shieldIcons[GameScreen.instance.frameCount % 3], x - Game.instance.cameraX, 
            y - Game.instance.cameraY - offset, 33);
    }

    /**
     * Needs vertical overlap and obj lying wholly inside the actor's half width, which is halved
     * again for the player. Example: width 24 gives ±12, or ±6 for the player.
     */
    boolean canHit(GameObject obj) {
        if (obj.bottom() < top()) {
            return false;
        }
        if (obj.top() > bottom()) {
            return false;
        }
        int half = width / 2;
        if (playerControlled) {
            half /= 2;
        }
        if (obj.left() < posX - half) {
            return false;
        }
        if (obj.right() > posX + half) {
            return false;
        }
        return true;
    }

    /**
     * Same box test as canHit, but with dm.kickReach as the width; only a live player can
     * hit live targets.
     */
    boolean canHitTarget(GameObject obj) {
        if (!playerControlled) {
            return false;
        }
        if (dead) {
            return false;
        }
        if (obj.dead) {
            return false;
        }
        if (obj.bottom() < top()) {
            return false;
        }
        if (obj.top() > bottom()) {
            return false;
        }
        if (obj.left() < posX - GameScreen.dm.kickReach / 2) {
            return false;
        }
        if (obj.right() > posX + GameScreen.dm.kickReach / 2) {
            return false;
        }
        return true;
    }

	Image getFrame(Image[][] images, int index, int dir) {
        if (dir > 0) {
            return images[0][index];
        }
        return images[1][index];
    }
}
