/*
 * loadImages fills the Hero frame sets and tuning fields, with several slots sharing one loaded
 * image, and freeImages releases them. Each drawBubble call both draws and steps riseLevel.
 * heldByDm swallows every key and action, and busy lets only key code 5 through.
 * collideWithPlatforms runs after a move with the old position. It snaps the actor onto or under a
 * crossed sloped or flat segment, or pushes it off a vertical one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Penfold's hero actor. It loads and frees its own sprite sets, tracks the bubble rise shown by
 * drawBubble, and resolves its movement against the level's platform paths.
 */
public final class PenfoldActor extends Hero {

    private static Image cageImage;   // cage sprite

    /**
     * drawBubble clamps this to -1..6 after every step, so other code can rely on that range.
     */
    int riseLevel;                    // -1 = hidden, 0-6 = bubble rise level
    /**
     * Set and cleared by performAction; while it is set the bubble keeps rising, and handleKey
     * passes on only key 5.
     */
    boolean busy;
    boolean pressing;
    int stateTimer;
    boolean grounded2;
    /**
     * While set, handleKey and performAction report the input as used and do nothing else.
     */
    boolean heldByDm;
    boolean lowDetail;

    // Animation fields
    Image[] crawlImages = new Image[frameCount];
    private Image[] bubbleImages = new Image[7];
    private static int bubbleHeight;
    private static Image cageFaceNormal;
    private static Image cageFaceBlink;
    private static Image[] cageFaceYell = new Image[3];
    static int frameCount = 4;
    /**
     * Values 1 to 3 pick cageFaceYell[yellFrame - 1] in drawCage.
     */
    static int yellFrame;             // cage yell face frame, 0 = none
    /**
     * Indexed by stateTicks modulo 8, giving a vertical bob of -2 to 2 pixels.
     */
    private static int[] waveTable = {0, 1, 2, 1, 0, -1, -2, -1}; // bubble bob
    // stance tables
    private static int[] walkCycle = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,
                         0,0,0,0,0,0,0,0,0,0,0,0,0};
    private static int[] hitCycle = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,2,2,3,3,2,2,3,3,
                         2,2,1,1,0,0,0,0,0,0,0,0};

    PenfoldActor() {
        isNpc = false;
    }

    /**
     * Surface values 3 and 1 both count as airborne; 0 is what init and resetCurrent restore.
     */
    final boolean isAirborne() {
        if(surface == 3) return true;
        return surface == 1;
    }

    // grounded check

    final void updateGrounded() {
        grounded2 = isOnSolidCell(posX, posY);
    }

    /**
     * Clears all per-actor state after the base init. Level 1 is the only level that sets
     * lowDetail.
     */
    public final void init() {
        super.init();
        if(LevelData.currentLevel == 1) lowDetail = true;
        else lowDetail = false;
        stateTimer = 0;
        grounded2 = false;
        heldByDm = false;
        riseLevel = -1;
        busy = false;
        pressing = false;
        surface = 0;
    }

    public final void loadImages() {
        super.loadImages();
        // The cage sprites load only on level 1; on other levels the static fields keep their
        // earlier values, which are null after freeImages.
        if(LevelData.currentLevel == 1) {
            cageImage = GameUtil.loadImageSafe("/penfold_cage.png");
            cageFaceNormal = GameUtil.loadImageSafe("/penfold_cage_face_normal.png");
            cageFaceBlink = GameUtil.loadImageSafe("/penfold_cage_face_blink.png");
            loadFrames(cageFaceYell, "/penfold_cage_face_yell_", GameConfig.penfoldPackFile);
        }
        walkFrameCount = 6;
        crouchRows = (new int[] {0, 1, 2});
        airRows = (new int[] { 2 });
        takeoffStep = 1;
        jumpStrength = 1;
        jumpRiseTicks = 4;
        idleImageCount = 5;
        fidgetTables = (new int[][] {
            walkCycle, hitCycle
        });
        // walkFrameCount is set above first, because createFrameSet takes it as its second
        // argument.
        walkFrames = createFrameSet(2, walkFrameCount);
        loadFrameSet(walkFrames, "/Penfold_walk_", GameConfig.penfoldPackFile, false);
        loadFrameSet(hurtFrames, "/Penfold_hit_", GameConfig.penfoldPackFile, false);
        width = walkFrames[0][0].getWidth();
        height = walkFrames[0][0].getHeight();
        jumpFrames = walkFrames;
        loadFrameSet(deadFrames, "/Penfold_dead_", GameConfig.penfoldPackFile, false);
        if(fidgetImages == null) fidgetImages = new Image[idleImageCount];
        GameUtil.log("PENFOLD: LOW HEAP IDLE");
        // idle image shared by all effect slots
        fidgetImages[0] = GameUtil.loadImageSafe("/Penfold_idle_0.png");
        for(int i = 1; i < idleImageCount; i++) fidgetImages[i] = fidgetImages[0];
        // bubble frames
        bubbleImages[0] = GameUtil.loadImageSafe("/Penfold_bubble_6.png");
        // Only one bubble image is loaded; each empty slot from 1 to 6 points at it, and
        // drawBubble draws only slot 0.
        for(int i = 1; i < 7; i++) {
            if(bubbleImages[i] == null) bubbleImages[i] = bubbleImages[0];
        }
        // climb frames
        frameCount = 2;
        ladderFrames[0][0] = GameUtil.loadImageSafe("/Penfold_climb_0.png");
        ladderFrames[0][1] = GameUtil.loadImageSafe("/Penfold_climb_2.png");
        // The four ladder slots alternate the two climb images, and row 1 copies row 0.
        ladderFrames[0][2] = ladderFrames[0][0];
        ladderFrames[0][3] = ladderFrames[0][1];
        // copy to second row
        for(int i = 0; i < 4; i++) ladderFrames[1][i] = ladderFrames[0][i];
        bubbleHeight = bubbleImages[0].getHeight();
        // dead frames
        loadFrameSet(deadFrames, "/Penfold_dead_", GameConfig.penfoldPackFile, false);
        // fly frames
        loadFrameSet(flyFrames, "/Penfold_fly_", GameConfig.penfoldPackFile, false);
        // idleFrames shares flyFrames, so clearing flyFrames in freeImages also releases the idle
        // frames.
        idleFrames = flyFrames; // idle uses fly frames
        // crawl frames
        loadFrames(crawlImages, "/Penfold_crawl_", GameConfig.penfoldPackFile);
    }

    /**
     * Frees every image this actor loaded before the base freeImages runs. The static cage images
     * are nulled too and come back only through loadImages on level 1.
     */
    public final void freeImages() {
        clearFrameSet(flyFrames);
        clearFrameSet(walkFrames);
        clearFrameSet(jumpFrames);
        clearFrameSet(deadFrames);
        Entity.clearFrames(fidgetImages, fidgetImages.length);
        clearFrameSet(ladderFrames);
        Entity.clearFrames(bubbleImages, bubbleImages.length);
        Entity.clearFrames(crawlImages, crawlImages.length);
        clearFrameSet(hurtFrames);
        cageImage = null;
        cageFaceNormal = null;
        cageFaceBlink = null;
        Entity.clearFrames(cageFaceYell, cageFaceYell.length);
        super.freeImages();
    }

    static int bubbleBobOffset() {
        // For example, stateTicks 10 picks index 2, an offset of +2.
        return waveTable[GameScreen.instance.stateTicks % waveTable.length];
    }

    final void beginBubbleHold() {
        pressing = true;
        // A bubble already showing keeps its level; only a hidden one at -1 restarts at 0.
        if(riseLevel < 0) riseLevel = 0;
    }

    final void endBubbleHold() {
        pressing = false;
    }

    final void drawCage(Graphics graphics) {
        GameUtil.drawSprite(graphics, cageImage, posX, posY, 1);
        // The face sits 14/24 of a tile above posY, which is 14 pixels with 24-pixel tiles. A yell
        // frame takes precedence; otherwise the blink shows on ticks divisible by 4 with a 1 in 8
        // chance.
        int y = posY - (14 * LevelRenderer.tileSize) / 24;
        Image face = cageFaceNormal;
        if(yellFrame > 0) {
            int index = yellFrame - 1;
            face = cageFaceYell[index];
        } else if(GameScreen.instance.stateTicks % 4 == 0 && GameUtil.randomInt(8) == 0) face = cageFaceBlink;
        GameUtil.drawSprite(graphics, face, posX, y, 1);
    }

    final void drawBubble(Graphics graphics) {
        int bobY = posY + shadowOffsetY + bubbleBobOffset();
        if(riseLevel >= 0) {
            // The shown height grows in sevenths of the bubble image: with a 35-pixel image,
            // riseLevel 2 shows 15 pixels and 6 shows all 35. The clip ends at drawY, where the
            // image bottom is anchored, so the bubble fills from the bottom up.
            int fill = ((riseLevel + 1) * bubbleHeight) / 7;
            int drawX = posX - LevelRenderer.instance.cameraX;
            int drawY = bobY - LevelRenderer.instance.cameraY;
            graphics.setClip(0, drawY - fill, GameConfig.screenWidth, fill);
            graphics.drawImage(bubbleImages[0], drawX, drawY, 0x21);
        }
        // While held, riseLevel rises by one per call, so from 0 the bubble is full after six
        // calls; after release, 6 falls to -1 in seven calls.
        if(busy || pressing) riseLevel++;
        else riseLevel--;
        if(riseLevel >= 6) riseLevel = 6;
        if(riseLevel < 0) riseLevel = -1;
    }

    final void holdStill() {
        heldByDm = true;
    }

    final void releaseHold() {
        heldByDm = false;
    }

    final void followDm() {
        posX = GameScreen.dm.posX;
        posY = GameScreen.dm.posY;
        facing = GameScreen.dm.facing;
    }

    final void launchFromDm() {
        heldByDm = false;
        GameScreen.dm.carrying = false;
        LevelRenderer.instance.focusTarget = this;
        jump();
    }

    final void collideWithPlatforms(int oldX, int oldY) {
        // platformIndex ends as the last path hit in this call, or -1 if there is none.
        platformIndex = -1;
        short[][] paths = LevelRenderer.instance.paths;
        int dirX = GameUtil.sign(posX - oldX);
        int dirY;
        // No vertical motion is handled as moving up, with y decreasing.
        if((dirY = GameUtil.sign(posY - oldY)) == 0) dirY = -1;
        // When falling, the swept line is stretched up and down (by 1 pixel each when compact,
        // else 4 up and 2 down), so a floor just under the feet is still crossed; posY itself
        // moves too.
        if(dirY > 0) {
            if(compact) {
                oldY--;
                posY++;
            } else {
                oldY -= 4;
                posY += 2;
            }
        }
        int minX;
        int maxX;
        if(posX < oldX) {
            minX = posX;
            maxX = oldX;
        } else {
            minX = oldX;
            maxX = posX;
        }
        int minY;
        int maxY;
        if(posY < oldY) {
            minY = posY;
            maxY = oldY;
        } else {
            minY = oldY;
            maxY = posY;
        }
        int skipIndex = ignoredIndex;
        if(ignoreTimer <= 0) skipIndex = -1;
        int startX = posX;
        for(int p = 0; p < paths.length; p++) {
            if(p == skipIndex || !LevelRenderer.instance.pathActive[p]) continue;
            short kind;
            if((kind = LevelRenderer.instance.pathKinds[p]) == 2 || kind == 3) continue;
            short[] path = paths[p];
            // Each path is a flat list of x, y pairs, and neighbouring points form segments: 6
            // values make two segments.
            for(int seg = 0; seg < path.length - 2; seg += 2) {
                short x1 = path[seg];
                short y1 = path[seg + 1];
                short x2 = path[seg + 2];
                short y2 = path[seg + 3];
                // Flat segments stop upward motion only for path kind 1 and downward motion only
                // for other kinds. While moving up, a sloped segment counts only when dirX equals
                // minus the sign of (x2 - x1) * (y2 - y1). For (0, 10) to (10, 0), that product is
                // negative, so only rightward motion hits it.
                if(y1 == y2 && (dirY < 0 ? kind != 1 : kind == 1) || !GameUtil.boundsOverlap(minX, minY, maxX, maxY, x1, y1, x2, y2) || x1 != x2 && y1 != y2 && dirY < 0 && dirX != -GameUtil.sign((x2 - x1) * (y2 - y1)) || !GameUtil.instance.segmentsIntersect(oldX, oldY, posX, posY, x1, y1, x2, y2)) continue;
                platformIndex = p;
                int spanX;
                if((spanX = x2 - x1) != 0) {
                    int spanY = y2 - y1;
                    // posY is put on the segment at posX, one pixel off it against the motion:
                    // falling onto (0, 100) to (40, 80) at posX 20 gives 100 - 10 - 1 = 89. A hit
                    // while rising stops the rise and returns at once.
                    posY = y1 + spanY * (posX - x1) / spanX - dirY;
                    if(dirY < 0) {
                        velocityY = fallAccel;
                        airTime = 0;
                        return;
                    }
                    // Landing sets grounded only for paths flagged 1. On a slope, a compact actor
                    // gets back the posX it had when the loop began.
                    if(LevelData.collisionFlags[p] == 1) grounded = true;
                    if(spanY != 0 && compact) posX = startX;
                    settle();
                    velocityY = 0;
                    return;
                }
                // A vertical segment pushes the actor one pixel back toward where it came from,
                // and the loop goes on checking further segments.
                if(posX < oldX) posX = x1 + 1;
                else if(posX > oldX) posX = x1 - 1;
                if(surface != 0) velocityX = 0;
                jumping = false;
            }
        }
    }

    /**
     * While on the ground with GameConfig.levelPosition at 3 or more, this toggles the busy rise.
     * It returns true when the input was used.
     */
    final boolean performAction() {
        if(heldByDm) return true;
        if(onGround && GameConfig.levelPosition >= 3) {
            // A press starts the rise only when neither busy nor pressing is set; any other press
            // clears busy.
            if(!busy && !pressing) {
                busy = true;
                riseLevel = 0;
                stopMoving();
            } else busy = false;
            return true;
        } else return false;
    }

    public final boolean handleKey(int i) {
        if(heldByDm) return true;
        else if(busy && i != 5) return true;
        else return super.handleKey(i);
    }

    public final String toString() {
        return "Penfold";
    }

    /**
     * Resets Penfold's surface and freeze, and makes him the active hero if he is not
     * already.
     */
    static void resetCurrent() {
        // Nothing happens while surface is already 0, so heldByDm is cleared only when the surface
        // changes.
        if(GameScreen.penfold.surface != 0) {
            GameScreen.penfold.surface = 0;
            GameScreen.penfold.heldByDm = false;
            if(GameScreen.activeHero != GameScreen.penfold) GameScreen.instance.switchToPenfold();
        }
    }

}
