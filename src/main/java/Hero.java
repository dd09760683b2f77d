import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of both playable heroes: ClimbingEnemy (DM, isNpc set, GameScreen.dm) and
 * PenfoldActor (GameScreen.penfold). tick() is the per-frame step: timers, sideways motion,
 * jump rise or gravity, then the sweep against the level's path segments. draw() picks an image
 * from the scripted animation or from the movement state, draws it and advances the animation.
 * posX is the centre and posY the feet, as for every Entity.
 */
public abstract class Hero extends Entity {

    /**
     * Set when the left-facing frames are drawn by flipping the right ones; loadFrameSet then
     * copies the right frames into the left slots.
     */
    static boolean mirrored;
    /**
     * Cheat toggle shared by both heroes: no gravity and no collision, keys 3 and 4 move a whole
     * tile, and the map edges wrap.
     */
    static boolean noClip;

    // Tuning that the subclasses may replace in loadImages.
    int walkFrameCount = 8;              // walk frames, and the bound of walkFrame
    int[] crouchRows = {0, 1, 2, 2};     // crouch before a jump, indexes jumpFrames
    int[] airRows = {2, 3};              // airborne pose, indexes jumpFrames
    int takeoffStep = 2;                 // crouch step at which the jump leaves the ground
    int jumpStrength = 3;
    int jumpRiseTicks = 4;               // ticks a jump keeps rising
    int idleImageCount = 6;              // idle images in fidgetImages
    int[][] fidgetTables = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}
    };                                   // idle fidget sequences into fidgetImages
    int shadowOffsetY = 3;               // the sprite is drawn this far below posY
    boolean compact;                     // 12 px tiles: shorter sweeps, no slide on slopes

    // Frame tables: row 0 faces right, row 1 faces left.
    Image[][] walkFrames;
    Image[][] idleFrames = createFrameSet(2, 1);
    Image[][] jumpFrames;
    Image[][] deadFrames = createFrameSet(2, 1);
    Image[][] hurtFrames = createFrameSet(2, 1);
    Image[] fidgetImages;
    Image[][] ladderFrames = createFrameSet(2, 4);  // ladder climb
    Image[][] flyFrames = createFrameSet(2, 1);     // flight
    Image[][] throwFrames = createFrameSet(2, 2);   // DM throwing
    Image[][] bubbleThrowFrames = createFrameSet(2, 2); // DM throwing the bubble
    Image[] starFrames = new Image[3];              // stars over a dead hero

    // Animation sequences: each entry is a frame index into the playing table.
    int[] throwRows = {0, 0, 1};                    // a throw; frame 1 lets go
    int[] liftRows = {0};                           // holding the other hero up
    private static final int[] climbRows = {0, 0, 1, 1, 2, 2, 3, 3};
    private static final int[] hitRows = {0, 0, 0, 0};
    private static final int[] deadRows = {0};
    int[] animRows;
    Image[][] currentAnim;
    private int animIndex;
    private int animMode;                           // 0 clears at the end, 1 holds, 2 loops

    // Motion and state.
    int facing = 1;
    boolean onGround;
    int velocityX;
    int velocityY;
    static int fallAccel = 3;
    int airTime;
    boolean jumping;
    /**
     * 0 normally; 1 or 3 while the second hero flies from a throw.
     */
    int surface;
    boolean grounded;                               // landed on a segment flagged 1 this tick
    int platformIndex = -1;
    int ignoredIndex = -1;
    int ignoreTimer;
    int prevX;
    int prevY;
    int sameYTicks;
    int onGroundTicks;
    boolean clinging;                               // on a ladder
    boolean carrying;                               // DM carries the second hero
    boolean hidden;                                 // not drawn, not counted by GameUtil.countNearby
    boolean skipCameraClamp;
    int health;
    int idleCounter;
    boolean isNpc;
    boolean disabled;                               // input locked by lockInput
    int exitTimer;                                  // ticks from death to the game over
    int flickerTimer;
    boolean shown;                                  // the sprite was drawn in the last draw
    private int spawnX;
    private int spawnY;
    int respawnX;
    int respawnY;
    int riseTimer;                                  // ticks a jump or a vent keeps lifting
    int dirX;                                       // one-tick pushes (vents), cleared by the tick
    int dirY;
    private boolean walking;
    private int walkFrame;
    private int airTicks;
    private int recoilTimer;
    private int blockedTimer;
    private int pendingDamage;
    private boolean clambering;
    private int lastInputTick = -1;
    private int fidgetRow;
    private int fidgetStep;

    Hero() {
        super(0, 0, -1);
    }

    /**
     * Start of a level: every motion, animation and status value back to its start, then the hero
     * stands on its spawn point.
     */
    public void init() {
        ignoredIndex = -1;
        ignoreTimer = 0;
        grounded = false;
        sameYTicks = 0;
        blockedTimer = 0;
        disabled = false;
        removed = false;
        health = 100;
        clinging = false;
        clambering = false;
        idleCounter = 0;
        animRows = null;
        currentAnim = null;
        animIndex = 0;
        animMode = 0;
        platformIndex = -1;
        noClip = false;
        hidden = false;
        flickerTimer = 0;
        exitTimer = 0;
        recoilTimer = 0;
        airTime = 0;
        airTicks = 0;
        facing = 1;
        riseTimer = 0;
        onGround = true;
        onGroundTicks = 0;
        walking = false;
        walkFrame = 0;
        velocityX = 0;
        velocityY = 0;
        carrying = false;
        compact = LevelRenderer.tileSize == 12;
        restoreSpawn();
        respawnX = posX;
        respawnY = posY;
        prevX = posX;
        prevY = posY;
    }

    /**
     * The subclasses load their images after this.
     */
    public void loadImages() {
        fidgetRow = 0;
        fidgetStep = 0;
    }

    public void freeImages() {
        Entity.clearFrames(starFrames, starFrames.length);
    }

    public boolean canActivate() {
        return false;
    }

    public void activate() {
    }

    /**
     * One frame of the hero. The order matters: later steps read flags that earlier ones set.
     */
    public void tick() {
        ClimbingEnemy dm = GameScreen.dm;
        PenfoldActor pf = GameScreen.penfold;
        boolean wasGrounded = grounded;
        grounded = false;
        onGroundTicks = onGround ? onGroundTicks + 1 : 0;
        // The respawn point follows safe ground, pulled 4 px back against the last motion.
        if (onGround && blockedTimer <= 0 && !wasGrounded) {
            respawnX = posX - GameUtil.sign(posX - prevX) * 4;
            respawnY = posY;
        }
        if (!isNpc && pf.heldByDm && !dm.carryingPenfold) {
            dm.putDownPenfold();
        }
        if (isNpc && pf.heldByDm) {
            carrying = true;
        }
        airTicks = !onGround && !noClip ? airTicks + 1 : 0;
        if (blockedTimer > 0 && --blockedTimer == 0) {
            applyHit(pendingDamage);
            respawn();
        }
        if (ignoreTimer > 0) {
            ignoreTimer--;
        }
        // The dead hero lies still for a while, then the game is over.
        if (exitTimer > 0 && --exitTimer == 0) {
            GameScreen.instance.finishLevel();
        }
        if (flickerTimer > 0 && currentAnim != deadFrames) {
            flickerTimer--;
        }
        if (!isNpc) {
            if (PenfoldActor.yellFrame == 0) {
                if (GameScreen.instance.stateTicks % 4 == 2 && GameUtil.randomInt(8) == 0) {
                    PenfoldActor.yellFrame = 3;
                }
            } else {
                PenfoldActor.yellFrame--;
            }
            // Carried by DM: the second hero only follows him.
            if (pf.heldByDm) {
                pf.followDm();
                return;
            }
        }
        if (isNpc && jumping && grabLedge()) {
            return;
        }
        if (currentAnim == jumpFrames && animRows == crouchRows && animIndex == takeoffStep) {
            leaveGround();
        }
        if (clambering && currentAnim != ClimbingEnemy.clamberFrames) {
            clambering = false;
        }
        sameYTicks = prevY == posY ? sameYTicks + 1 : 0;
        prevX = posX;
        prevY = posY;
        riseTimer--;
        int pushX = dirX;
        int pushY = dirY;
        dirX = 0;
        dirY = 0;
        int speed = LevelRenderer.tileSize / 4;
        if (recoilTimer > 0) {
            recoilTimer--;
            velocityX = 0;
            posX -= facing * speed * 2;
        }
        if (isNpc && dm.carryingPenfold) {
            // Slower while holding the other hero.
            posX += compact ? velocityX * (speed - 1) : velocityX * speed / 2;
        } else {
            posX += velocityX * speed;
        }
        posX += pushX * speed;
        // A jump carries the hero forward once the crouch has reached its launch frame; a far
        // throw (surface 1) three times as fast.
        if (velocityX == 0 && walking && (currentAnim != jumpFrames || animIndex >= takeoffStep)) {
            posX += facing * speed * (!isNpc && surface == 1 ? 3 : 1);
        }
        if (velocityX == 0 && !walking) {
            walkFrame = 0;
        } else if (++walkFrame >= walkFrameCount) {
            walkFrame = 0;
        }
        boolean onZipLine = isNpc && dm.grabbedTarget != null;
        if (onZipLine) {
            velocityY = 0;
        } else if (riseTimer > 0) {
            if (!isNpc && surface == 3) {
                velocityY -= jumpStrength + 1;
            }
            velocityY -= !isNpc && surface == 1 ? jumpStrength / 2 : jumpStrength;
            posY += velocityY;
        } else if (clinging) {
            posY += GameUtil.sign(velocityY) * pf.jumpStrength * 2;
        } else {
            if (!noClip) {
                if (!isNpc && pf.busy) {
                    velocityY += fallAccel / 2;
                } else if (!isNpc && surface != 0) {
                    velocityY += fallAccel - 1;
                } else {
                    velocityY += fallAccel;
                }
            }
            posY += velocityY;
        }
        posY += pushY * speed;
        onGround = false;
        if (!noClip) {
            if (onZipLine) {
                dm.hangBelowHook();
                dm.clampToHookSpan();
            } else {
                if (isNpc) {
                    sweepPaths(prevX, prevY);
                } else {
                    pf.collideWithPlatforms(prevX, prevY);
                }
                checkObstacle();
            }
        }
        clampToMap();
        if (!onGround) {
            airTime++;
        } else {
            airTime = 0;
        }
        if (prevX == posX && prevY == posY && !dm.carryingPenfold && !onZipLine && (isNpc || !pf.pressing) && !removed && exitTimer <= 0) {
            idleCounter++;
        } else {
            idleCounter = 0;
        }
        releaseIfNoLadder();
        // A thrown bubble knocks out every baddie it meets.
        if (!isNpc && pf.busy && pf.isAirborne()) {
            Entity[] objects = Level.instance.objects;
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].isHazard() && collidesWith(objects[i])) {
                    ((Baddie) objects[i]).onBumped(this);
                }
            }
        }
        // Holding the other hero ends when DM leaves the ground; the other hero drops where DM
        // last stood safely.
        if (isNpc && airTicks >= 1 && !wasGrounded && dm.carryingPenfold) {
            dm.putDownPenfold();
            pf.posX = respawnX;
            pf.posY = respawnY;
            pf.respawnX = respawnX;
            pf.respawnY = respawnY;
        }
    }

    /**
     * Sweeps from (fromX, fromY) to the current position; the first segment crossed decides.
     * Sloped and level segments going up stop the hero only when of kind 1 (or 3 on a ladder);
     * going down, kinds 1 and 3 are passed through. Vertical segments are walls.
     */
    private void sweepPaths(int fromX, int fromY) {
        platformIndex = -1;
        short[][] paths = LevelRenderer.instance.paths;
        int dirY = GameUtil.sign(posY - fromY);
        if (dirY == 0) {
            dirY = -1;
        }
        if (dirY > 0) {
            fromY -= compact ? 1 : 4;
            posY++;
        }
        int minX = Math.min(posX, fromX);
        int maxX = Math.max(posX, fromX);
        int minY = Math.min(posY, fromY);
        int maxY = Math.max(posY, fromY);
        int skip = ignoreTimer > 0 ? ignoredIndex : -1;
        int startX = posX;
        for (int p = 0; p < paths.length; p++) {
            short kind = LevelRenderer.instance.pathKinds[p];
            if (p == skip || !LevelRenderer.instance.pathActive[p] || kind == 5) {
                continue;
            }
            short[] path = paths[p];
            for (int seg = 0; seg < path.length - 2; seg += 2) {
                short x1 = path[seg];
                short y1 = path[seg + 1];
                short x2 = path[seg + 2];
                short y2 = path[seg + 3];
                if (x1 != x2 && (dirY < 0 ? kind != 1 && !(clinging && kind == 3) : kind == 1 || kind == 3)) {
                    continue;
                }
                if (!GameUtil.boundsOverlap(minX, minY, maxX, maxY, x1, y1, x2, y2)
                        || !GameUtil.instance.segmentsIntersect(fromX, fromY, posX, posY, x1, y1, x2, y2)) {
                    continue;
                }
                platformIndex = p;
                if (x1 == x2) {
                    if (posX > fromX) {
                        posX = x1 - 1;
                    } else if (posX < fromX) {
                        posX = x1 + 1;
                    }
                    walking = false;
                    continue;
                }
                posY = y1 + (y2 - y1) * (posX - x1) / (x2 - x1) - dirY;
                if (dirY < 0) {
                    // A ceiling ends the rise at once.
                    velocityY = fallAccel;
                    riseTimer = 0;
                } else {
                    if (LevelData.collisionFlags[p] == 1) {
                        grounded = true;
                    }
                    settle();
                    velocityY = 0;
                    if (compact && y1 != y2) {
                        posX = startX;
                    }
                }
                return;
            }
        }
    }

    /**
     * A tile of the level's hazard list under the hero hurts it and sends it back to safe ground
     * a few ticks later.
     */
    private void checkObstacle() {
        short[][] map = LevelRenderer.instance.levelData.tileMap;
        int[] ids = LevelData.levelCollisionIds[LevelData.currentLevel];
        int row = posY / LevelRenderer.tileSize;
        int col = posX / LevelRenderer.tileSize;
        if (map == null || row < 0 || row >= map.length || col < 0 || col >= map[row].length) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (map[row][col] == ids[i]) {
                hurtWithDelay(-10);
                return;
            }
        }
    }

    /**
     * Keeps posX half a tile inside the map; falling a body height below it respawns.
     */
    private void clampToMap() {
        int half = LevelRenderer.tileSize / 2;
        int right = LevelRenderer.mapWidthPx - half;
        if (posX < half) {
            posX = noClip ? right - 1 : half;
        } else if (posX > right) {
            posX = noClip ? half + 1 : right;
        }
        if (posY > LevelRenderer.mapHeightPx + height) {
            respawn();
        }
    }

    /**
     * DM in a jump catches the end of a level, solid segment within reach of his middle when the
     * segment runs away from it in his facing direction, and clambers onto it. Two ends in reach
     * make the grab fail.
     */
    private boolean grabLedge() {
        if (riseTimer > 0) {
            return false;
        }
        short[][] paths = LevelRenderer.instance.paths;
        int midY = posY - height / 2;
        int found = -1;
        int ledgeX = 0;
        int ledgeY = 0;
        int range = 3 * LevelRenderer.tileSize / 4;
        for (int p = 0; p < paths.length; p++) {
            if (!LevelRenderer.instance.pathActive[p] || LevelRenderer.instance.pathKinds[p] != 0) {
                continue;
            }
            short[] path = paths[p];
            for (int seg = 0; seg < path.length - 2; seg += 2) {
                for (int end = 0; end < 2; end++) {
                    int x = path[seg + 2 * end];
                    int y = path[seg + 1 + 2 * end];
                    int otherX = path[seg + 2 - 2 * end];
                    if (GameUtil.approxDistance(x - posX, y - midY) >= range) {
                        continue;
                    }
                    if (found >= 0) {
                        return false;
                    }
                    if (path[seg + 1] == path[seg + 3] && GameUtil.sign(otherX - x) == facing) {
                        found = p;
                        ledgeX = x;
                        ledgeY = y;
                    }
                }
            }
        }
        if (found < 0) {
            return false;
        }
        settle();
        grounded = true;
        platformIndex = found;
        posX = ledgeX + facing * LevelRenderer.tileSize / 2;
        posY = ledgeY - 1;
        GameScreen.dm.startClamber();
        clambering = true;
        stopMoving();
        return true;
    }

    private Ladder findLadder(int x, int y) {
        Entity[] objects = Level.instance.objects;
        for (int i = 0; i < objects.length; i++) {
            Entity e = objects[i];
            if (e.type == 10 && y <= e.posY && y >= e.posY - e.height && Math.abs(e.posX - x) <= e.width / 3) {
                return (Ladder) e;
            }
        }
        return null;
    }

    /**
     * Starts or keeps climbing in direction dir (-1 up, 1 down) when a ladder is at hand.
     */
    private boolean tryLadder(int dir) {
        if (currentAnim != null && currentAnim != ladderFrames) {
            return false;
        }
        if (clinging && GameUtil.sign(velocityY) == dir) {
            return true;
        }
        if (isNpc && GameScreen.dm.grabbedTarget != null) {
            return false;
        }
        int y = posY;
        if (dir > 0) {
            y += LevelRenderer.tileSize / (compact ? 2 : 4);
        } else if (jumping) {
            y -= height / 2;
        }
        Ladder ladder = findLadder(posX, y);
        if (ladder == null) {
            return false;
        }
        settle();
        clinging = true;
        stopMoving();
        velocityY = dir;
        if (dir > 0) {
            posY += LevelRenderer.tileSize / 2;
        }
        posX = ladder.posX;
        setAnimation(climbRows, ladderFrames, 2);
        return true;
    }

    private void releaseGrab() {
        clinging = false;
        velocityY = 0;
        clearAnimation(ladderFrames);
    }

    private void releaseIfNoLadder() {
        if (clinging && findLadder(posX, posY) == null) {
            releaseGrab();
            settle();
        }
    }

    /**
     * Landing: ends a climb and a jump and marks the hero as standing. A thrown second hero takes
     * over control when it lands.
     */
    void settle() {
        releaseGrab();
        jumping = false;
        if (!isNpc && surface != 0) {
            PenfoldActor.resetCurrent();
        }
        velocityY = 0;
        if (currentAnim != jumpFrames) {
            walking = false;
        }
        airTicks = 0;
        onGround = true;
        riseTimer = 0;
    }

    /**
     * Keys: 1 and 2 walk, 3 climbs up or jumps on the spot, 4 climbs down or jumps forward, 5
     * acts. Returns false to pass the key on.
     */
    public boolean handleKey(int key) {
        if (!isNpc && GameScreen.penfold.lowDetail) {
            return false;
        }
        if (disabled || removed || clambering) {
            return false;
        }
        if (currentAnim == deadFrames || LevelRenderer.instance.focusTarget != this) {
            return true;
        }
        switch (key) {
            case 1:
            case 2:
                if (!clinging) {
                    walking = false;
                    setVelocityX(key == 1 ? -1 : 1, false);
                }
                return true;
            case 3:
                if (noClip) {
                    posY -= LevelRenderer.tileSize;
                } else if (!tryLadder(-1)) {
                    crouch();
                }
                return true;
            case 4:
                if (noClip) {
                    posY += LevelRenderer.tileSize;
                } else if (!tryLadder(1)) {
                    jump();
                }
                return true;
            case 5:
                return performAction();
            default:
                return false;
        }
    }

    /**
     * Key 5 when nothing else took it: ends the idle fidget.
     */
    boolean performAction() {
        idleCounter = 0;
        return false;
    }

    /**
     * A jump forward: the crouch plays and the hero leaves the ground at takeoffStep.
     */
    void jump() {
        if (!isNpc && GameScreen.penfold.busy && surface == 0) {
            idleCounter = 0;
            return;
        }
        if (bubbleHeld()) {
            return;
        }
        if (isNpc && GameScreen.dm.grabbedTarget != null) {
            crouch();
            return;
        }
        if (!onGround) {
            return;
        }
        walking = true;
        crouch();
    }

    private void crouch() {
        if (bubbleHeld()) {
            return;
        }
        if (!isNpc && GameScreen.penfold.busy && !onGround) {
            velocityY = 0;
            riseTimer = 6;
            return;
        }
        if (isNpc) {
            GameScreen.dm.dropHook();
        }
        if (onGround) {
            setAnimation(crouchRows, jumpFrames, 0);
        }
    }

    private void leaveGround() {
        if (bubbleHeld() || riseTimer > 0 || isNpc && GameScreen.dm.onHook) {
            return;
        }
        riseTimer = jumpRiseTicks;
        velocityY = -2 * jumpStrength;
        onGround = false;
        jumping = true;
    }

    private boolean bubbleHeld() {
        return !isNpc && GameScreen.penfold.pressing;
    }

    /**
     * DM lets go of the zip line.
     */
    void releaseZipLine() {
        GameScreen.dm.dropHook();
        currentAnim = null;
        velocityY = 0;
    }

    /**
     * Calls without force count once a frame; none count during a recoil. Stopping keeps the
     * facing.
     */
    void setVelocityX(int vx, boolean force) {
        if (!force && lastInputTick == GameScreen.instance.frameCount || recoilTimer > 0) {
            return;
        }
        velocityX = vx;
        if (vx != 0) {
            facing = vx;
        }
        lastInputTick = GameScreen.instance.frameCount;
    }

    void stopMoving() {
        setVelocityX(0, true);
    }

    void lockInput() {
        stopMoving();
        disabled = true;
    }

    /**
     * Lets the sweep pass through the current platform for 4 ticks.
     */
    void markIgnoredPlatform() {
        if (!isNpc && (LevelData.currentLevel == 19 || GameScreen.penfold.busy)) {
            return;
        }
        ignoredIndex = platformIndex;
        ignoreTimer = 4;
        platformIndex = -1;
    }

    /**
     * Stores y one pixel higher, just above the floor it names.
     */
    void setPosition(int x, int y) {
        posX = x;
        posY = y - 1;
    }

    void setSpawn(int x, int y) {
        spawnX = x;
        spawnY = y;
    }

    void restoreSpawn() {
        setPosition(spawnX, spawnY);
    }

    /**
     * Back to the last safe ground; a thrown second hero goes back to DM.
     */
    void respawn() {
        stopMoving();
        if (!isNpc && surface != 0) {
            posX = GameScreen.dm.posX;
            posY = GameScreen.dm.posY;
        } else {
            posX = respawnX;
            posY = respawnY;
        }
        velocityX = 0;
        velocityY = 0;
        prevX = posX;
        prevY = posY;
        settle();
    }

    /**
     * A signed change, clamped to 0..100. The first drop to zero kills the hero: it stops, the
     * death frame holds, and after exitTimer runs out the game is over.
     */
    void changeHealth(int amount) {
        if (amount < 0 && GameScreen.dm.carryingPenfold) {
            GameScreen.dm.putDownPenfold();
        }
        health = Math.max(0, Math.min(100, health + amount));
        if (health == 0 && !removed) {
            removed = true;
            stopMoving();
            exitTimer = GameConfig.inputDelayFrames;
            setAnimation(deadRows, deadFrames, 1);
        }
    }

    /**
     * A hit that stops the hero where it stands.
     */
    void applyHit(int amount) {
        stopMoving();
        flickerTimer = GameConfig.inputDelayFrames * 3 / 2;
        velocityY = 0;
        changeHealth(amount);
    }

    /**
     * A hit without knockback; none while the hero still flickers from the last one.
     */
    void startDash(int amount) {
        if (flickerTimer > 0 || removed) {
            return;
        }
        setAnimation(hitRows, hurtFrames, 0);
        flickerTimer = GameConfig.inputDelayFrames * 3 / 2;
        changeHealth(amount);
        if (isNpc) {
            GameScreen.dm.dropHook();
        }
    }

    void hurtShort() {
        startDash(-10);
    }

    /**
     * A hit from x: the hero turns toward it and is knocked back.
     */
    void launch(int x, int amount) {
        if (removed) {
            return;
        }
        if (x != posX) {
            facing = GameUtil.sign(x - posX);
        }
        recoilTimer = 4;
        riseTimer = 2;
        walking = false;
        stopMoving();
        startDash(amount);
    }

    /**
     * The hit lands 4 ticks later, followed by a respawn; one at a time.
     */
    void hurtWithDelay(int amount) {
        if (blockedTimer <= 0) {
            pendingDamage = amount;
            blockedTimer = 4;
        }
    }

    /**
     * Alive and standing, so it can use what is at hand.
     */
    boolean isActive() {
        return !removed && onGround;
    }

    boolean isIdleAnim() {
        return currentAnim != null;
    }

    /**
     * On the row y (within a pixel) and at most half of range from x.
     */
    boolean isInRange(int x, int y, int range) {
        return Math.abs(posY - y) <= 1 && Math.abs(x - posX) <= range / 2;
    }

    /**
     * True when the tile under (x, y) is one of the level's marked points.
     */
    boolean isOnSolidCell(int x, int y) {
        int col = x / LevelRenderer.tileSize;
        int row = y / LevelRenderer.tileSize;
        for (int i = 0; i < LevelData.pathPointsX.length; i++) {
            if (LevelData.pathPointsX[i] == col && LevelData.pathPointsY[i] == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * A live DM reaches the baddie with his kick: vertical overlap and the baddie wholly inside
     * the kick reach.
     */
    boolean canPushOff(Baddie bad) {
        if (!isNpc || removed || bad.removed || bad.posY < getTop() || bad.getTop() > posY) {
            return false;
        }
        int reach = GameScreen.dm.kickReach / 2;
        return bad.getLeft() >= posX - reach && bad.getRight() <= posX + reach;
    }

    static void toggleMirror() {
        noClip = !noClip;
    }

    /**
     * Always restarts the sequence at its first step.
     */
    void setAnimation(int[] rows, Image[][] images, int mode) {
        animRows = rows;
        animIndex = 0;
        currentAnim = images;
        animMode = mode;
    }

    /**
     * Stops the animation when given null or the images in play; never starts one.
     */
    void clearAnimation(Image[][] images) {
        if (images == null || images == currentAnim) {
            currentAnim = null;
        }
    }

    private Image frame(Image[][] images, int index) {
        return images[facing > 0 ? 0 : 1][index];
    }

    public void draw(Graphics g) {
        shown = false;
        if (hidden) {
            return;
        }
        if (flickerTimer > 0 && currentAnim != deadFrames && !ChatBox.instance.active && flickerTimer / 2 % 2 == 0) {
            return;
        }
        ClimbingEnemy dm = GameScreen.dm;
        PenfoldActor pf = GameScreen.penfold;
        GameUtil.setClipScreen(g);
        Image image;
        if (currentAnim != null) {
            image = frame(currentAnim, animRows[animIndex]);
        } else if (isNpc && dm.grabbedTarget != null) {
            image = frame(ClimbingEnemy.zipGoFrames, walkFrame % ClimbingEnemy.zipGoFrames[0].length);
        } else if (jumping || airTicks > 2) {
            if (!isNpc && surface != 0) {
                image = frame(flyFrames, 0);
            } else if (isNpc) {
                image = posY <= prevY ? frame(jumpFrames, airRows[0]) : frame(ClimbingEnemy.zipGoFrames, 0);
            } else {
                image = frame(jumpFrames, airRows[GameScreen.instance.frameCount / 2 % airRows.length]);
            }
        } else {
            if (!isNpc) {
                pf.updateGrounded();
            }
            if (!isNpc && pf.pressing) {
                image = pf.crawlImages[walkFrame % pf.crawlImages.length];
            } else if (velocityX == 0) {
                image = frame(idleFrames, 0);
            } else {
                image = frame(walkFrames, walkFrame % walkFrames[0].length);
            }
        }
        // Standing still long enough plays a fidget sequence.
        if (idleCounter >= 28 && fidgetImages != null) {
            if (idleCounter == 28 || fidgetRow >= fidgetTables.length) {
                fidgetRow = GameUtil.randomInt(4) == 0 ? 0 : GameUtil.randomInt(fidgetTables.length);
                fidgetStep = 0;
            }
            image = fidgetImages[fidgetTables[fidgetRow][fidgetStep]];
            if (++fidgetStep >= fidgetTables[fidgetRow].length) {
                fidgetRow = GameUtil.randomInt(fidgetTables.length);
                fidgetStep = 0;
            }
        }
        if (isNpc || !pf.heldByDm) {
            int x = posX;
            int y = posY + shadowOffsetY;
            if (!isNpc && pf.riseLevel >= 0) {
                pf.drawBubble(g);
                y += PenfoldActor.bubbleBobOffset();
            } else if (!isNpc && LevelData.currentLevel == 1 && pf.lowDetail) {
                pf.drawCage(g);
                image = null;
            } else if (currentAnim == ClimbingEnemy.clamberFrames) {
                x -= facing * LevelRenderer.tileSize / 2;
            } else if ((currentAnim == throwFrames || currentAnim == bubbleThrowFrames) && velocityX != 0) {
                Image[][] carry = currentAnim == throwFrames ? ClimbingEnemy.carryPoseFrames : ClimbingEnemy.carryBubbleFrames;
                image = frame(carry, walkFrame % carry[0].length);
            }
            if (image != null) {
                if (!isNpc || mirrored) {
                    GameUtil.drawSprite(g, image, x, y, facing);
                } else {
                    GameUtil.drawImageCam(g, image, x, y);
                }
            }
            shown = true;
        }
        if (currentAnim == deadFrames) {
            drawShadow(g, posX, posY, deadFrames[0][0].getHeight());
        }
        advanceFrame();
    }

    /**
     * DM's stars, cycling by frame, raised by offset above (x, y).
     */
    static void drawShadow(Graphics g, int x, int y, int offset) {
        Image[] stars = GameScreen.dm.starFrames;
        if (stars[0] != null) {
            GameUtil.drawImageCam(g, stars[GameScreen.instance.frameCount % 3], x, y - offset);
        }
    }

    /**
     * One animation step per draw, none while a dialogue shows. DM's kick lands on its second
     * step and his throw lets go on frame 1; the zip gun turns into the held zip fire.
     */
    private void advanceFrame() {
        if (ChatBox.instance.active || currentAnim == null) {
            return;
        }
        ClimbingEnemy dm = GameScreen.dm;
        if (isNpc) {
            if (currentAnim == ClimbingEnemy.kickFrames && animIndex == 1) {
                dm.kickHazards();
            } else if ((currentAnim == throwFrames || currentAnim == bubbleThrowFrames) && animRows == throwRows && animRows[animIndex] == 1) {
                dm.releasePenfold();
            }
        }
        if (++animIndex < animRows.length) {
            return;
        }
        if (isNpc && currentAnim == ClimbingEnemy.zipGunFrames) {
            setAnimation(ClimbingEnemy.fireRows, ClimbingEnemy.zipFireFrames, 1);
        } else if (animMode == 0 || isNpc && currentAnim == ClimbingEnemy.zipUpFrames) {
            if (isNpc && animRows == throwRows) {
                dm.carryingPenfold = false;
            }
            currentAnim = null;
            animIndex = 0;
        } else if (animMode == 1) {
            animIndex = animRows.length - 1;
        } else {
            animIndex = 0;
        }
    }

    public String toString() {
        return "Hero";
    }
}
