/*
 * Platforms whose drawing and path blocking follow a signal channel. The constructor loads the
 * sprite pair for type 21 or 25. tick() appends the instance to a static list through
 * frontTrigger, finds the path segment under it and reads the channel. Each frame, reset() does
 * work only when a segment was found: it writes Game.gameView.pathOpen or the terrain tile state
 * at that segment index, and passes the platform to scheduleRemoval() when its channel goes off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Trapdoor (type 21) or cloud (type 25) that sits on a horizontal path
 * segment. Its state follows its signal channel (frames 0 and 31 are always
 * on). Clouds bob and set a terrain tile state; trapdoors open or close their
 * path segment. When the channel turns off the platform is scheduled for
 * removal. Instances are chained into a list in tick().
 */
public class Platform extends GameObject {

    /**
     * These are static, so the sprite size of the last platform constructed is used for every
     * debug outline.
     */
    static int spriteWidth;         // size of the on sprite, used for the debug outline
    static int spriteHeight;

    String typeName;

    /** Index of the path segment this platform sits on. */
    int segmentIndex;
    /** True when a path segment was found under the platform. */
    boolean onSegment;
    boolean channelOn;              // current channel state, selects the drawn sprite
    boolean appliedChannelOn;       // channel state last applied
    static Image frozenCloudImage;  // frozen cloud sprite
    static Image cloudImage;        // cloud sprite
    static Image trapdoorOnImage;   // trapdoor sprite shown while the channel is on
    static Image trapdoorOffImage;  // trapdoor sprite shown while the channel is off
    Image onSprite;
    Image offSprite;
    int animFrame;
    int animDir;
    static int frameResetTimer;
    int baseY;                      // resting y of a bobbing cloud
    int yOffset;

    // singly-linked list of Platform instances
    static Platform listHead;
    static Platform listTail;

    /**
     * Constructs a Platform from a level-data record and loads the sprite
     * pair for its type.
     */
    Platform(int x, int y, int type, int frame) {
        super(x, y, type);
        // Each construction clears the list, so it holds only platforms whose tick() runs after
        // the last construction.
        listHead = null;
        listTail = null;
        frontTrigger = null;
        yOffset = 0;

        switch (this.type) {

        case 21:
            if (Level.levelId == 1) {
                if (trapdoorOnImage == null) {
                    trapdoorOnImage = Assets.loadImage("/ckbad_platform_0.png");
                }
                if (trapdoorOffImage == null) {
                    trapdoorOffImage = Assets.loadImage("/ckbad_platform_2.png");
                }
                yOffset = -trapdoorOnImage.getHeight() / 2;
            } else {
                if (trapdoorOnImage == null) {
                    trapdoorOnImage = Assets.loadImage("/obj_trapdoor_sewer_0.png");
                }
                if (trapdoorOffImage == null) {
                    trapdoorOffImage = Assets.loadImage("/obj_trapdoor_sewer_1.png");
                }
            }
            onSprite = trapdoorOnImage;
            offSprite = trapdoorOffImage;
            typeName = "TDoor";
            break;

        case 25:
            if (frozenCloudImage == null) {
                frozenCloudImage = Assets.loadImage("/obj_Cloud_frozen.png");
            }
            if (cloudImage == null) {
                cloudImage = Assets.loadImage("/obj_Cloud.png");
            }
            // For clouds, the frozen sprite is the on state and the plain cloud the off state.
            onSprite = frozenCloudImage;
            offSprite = cloudImage;
            typeName = "Cloud";
            break;

        default:
            break;
        }

        spriteWidth  = onSprite.getWidth();
        spriteHeight = onSprite.getHeight();

        this.frame   = frame;
        onSegment  = false;
        // This is static; resetting it restarts the alternation of starting phases in
        // updateBobbing().
        frameResetTimer = 0;
        // baseY is the rest position that bob() offsets from.
        baseY = bottomY;
    }

    /**
     * Picks the starting bob phase and a random bob direction.
     */
    void updateBobbing() {
        // The shared counter makes successive platforms alternate between phase 0 and phase 1
        // (first 0, second 1, third 0), so neighbours do not bob in step.
        animFrame = frameResetTimer++ % 2;
        if (Assets.randomInt(10) < 5) {
            animDir = -1;
        } else {
            animDir = 1;
        }
    }

    /**
     * Appends this platform to the list, finds its path segment, starts the
     * bob animation and reads the channel state.
     */
    public void tick() {
        if (listHead == null) {
            listHead = this;
        }
        if (listTail != null) {
            // Appending links the previous tail's frontTrigger to this platform.
            listTail.frontTrigger = this;
        }
        listTail = this;
        // This must run before reset() can do anything, because it sets onSegment.
        findTile();

        updateBobbing();

        channelOn = World.current.isSignalOn(frame);
    }

    public void onLanded() {
    }

    /**
     * Draws the on or off sprite; in debug mode also the sprite outline.
     */
    public void draw(Graphics g) {
        Image img;
        if (channelOn) {
            img = onSprite;
        } else {
            img = offSprite;
        }
        if (Game.gameView.debugMode) {
            Assets.renderer.prepare(g);
            g.setColor(16711935);
            g.drawRect(centerX - Game.gameView.cameraX - spriteWidth / 2, bottomY - Game.gameView.cameraY, spriteWidth, spriteHeight);
        }
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the sprite hangs down from bottomY,
        // matching the debug rectangle drawn from bottomY downward.
        g.drawImage(img, centerX - Game.gameView.cameraX, bottomY - Game.gameView.cameraY, 17);
    }

    /**
     * Per-frame update: follows the signal channel. A switch to off schedules
     * removal; otherwise clouds bob and set their terrain tile state, and
     * trapdoors set whether their path segment is open.
     */
    public void reset() {

        // Platforms with no path segment under them never update.
        if (!onSegment) {
            return;
        }

        boolean shouldBreak;
        if (frame == 0 || frame == 31) {
            shouldBreak = true;  // frames 0 and 31 are always on
        } else {
            shouldBreak = World.current.isSignalOn(frame);
        }

        // Only a change from on to off removes the platform. appliedChannelOn starts false, so a
        // channel that was never on keeps the platform in its off state instead of removing it.
        if (shouldBreak != appliedChannelOn && !shouldBreak) {
            appliedChannelOn = shouldBreak;
            Game.gameView.scheduleRemoval(this);
            return;
        }

        channelOn = shouldBreak;
        appliedChannelOn = channelOn;
        // For clouds, bobbing runs in both states; on writes tile state 0 at the segment index and
        // off writes 5.
        if (type == 25) {
            bob();
            if (channelOn) {
                Game.gameView.terrain.tileStates[segmentIndex] = 0;
            } else {
                Game.gameView.terrain.tileStates[segmentIndex] = 5;
            }
        } else {
            // For trapdoors, the segment is open exactly while the channel is on.
            Game.gameView.pathOpen[segmentIndex] = channelOn;
        }
    }

    public boolean isOffscreen() {
        return false;
    }

    public void onDestroyed() {
    }

    /**
     * Finds the horizontal path segment at this platform's bottom y that
     * spans its centre x, and marks that segment as used.
     */
    void findTile() {
        // Each segment is x1, y1, x2, y2. Only horizontal segments lying exactly at bottomY and
        // spanning centerX match, endpoints included, and the first match wins. For example,
        // segment (10, 50, 40, 50) matches a platform with centerX 40 and bottomY 50.
        short[][] segments = Game.gameView.pathSegments;
        for (int i = 0; i < segments.length; i++) {
            short[] seg = segments[i];
            short x1 = seg[0];
            short y1 = seg[1];
            short x2 = seg[2];
            short y2 = seg[3];
            // horizontal segment at the platform's bottom
            if (y1 != y2 || y1 != bottomY) {
            	continue;
            }
            // segment must span the centre x
            if (Math.min(x1, x2) > centerX || Math.max(x1, x2) < centerX) {
            	continue;
            }
            segmentIndex = i;
            onSegment = true;
            Level.segmentHit[segmentIndex] = 1;
            return;
        }
        onSegment = false;
    }

    // ---- per-type animation ----

    /**
     * Moves the cloud up and down by up to two pixels, every other frame.
     */
    void bob() {
        // Even frames are skipped, so the cloud moves at half the frame rate.
        if (Stage.current.frameCounter % 2 == 0) {
            return;
        }
        animFrame += animDir;
        // animFrame bounces inside 0 to 2: above 2 it is clamped and turns down, and below 0 it
        // jumps to 1 and reverses.
        if (animFrame > 2) {
            animFrame = 2;
            animDir = -1;
        } else if (animFrame < 0) {
            animFrame = 1;
            animDir = -animDir;
        }
        // bottomY therefore ranges from baseY - 2 to baseY; for example, animFrame 1 gives baseY -
        // 1.
        bottomY = baseY + animFrame - 2;
    }
}
