/*
 * Base for level objects placed by a foot point: posX is the horizontal centre and posY the
 * bottom, with width spread either side and height rising above it. Subclasses supply init, tick,
 * draw, activation and image freeing. This class adds box overlap and proximity tests against
 * other entities and the Hero, a check against LevelRenderer's vertical paths, and helpers that
 * fill and clear two-row frame sets. Row 0 holds the plain frames and row 1 either the "_left"
 * images or copies of row 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Entity
{
    int posX;
    int posY;

    int type;

    int width;
    int height;
    int layer;

    boolean removed;

    Entity (final int posX, final int posY, final int type) {
        this.posX = posX;
        this.posY = posY;
        this.type = type;
    }

    public abstract void init ();

    public abstract void draw (final Graphics g);

    public abstract void tick ();

    public abstract void freeImages ();

    public abstract boolean canActivate ();

    public abstract void activate ();

    // Returns x1, or a position beside the first active vertical path crossed between x1 and x2 at height y
    final int nudgeOffEdge (final int x1, final int x2, final int y) {
        short[][] paths = LevelRenderer.instance.paths;

        for (int i = 0; i < paths.length; i++) {
            final int nudgeIn = Math.min(x1, x2);
            final int nudgeOut = Math.max(x1, x2);

            // Only active paths of kind 0 are checked, and the first match in array order wins.
            // The crossing test is strict, so a move that starts or ends exactly on the path's x
            // does not count. Example: x1 10, x2 30 and a vertical path at x 20 whose span
            // contains y give 21; x1 30 and x2 10 give 19.
            if (LevelRenderer.instance.pathKinds[i] == 0 && LevelRenderer.instance.pathActive[i]) {
                short[] path = paths[i];
                final int pathX1 = path[0];
                final int pathY1 = path[1];
                final int pathX2 = path[2];
                final int pathY2 = path[3];

                if (pathX1 == pathX2) { // If the path is a vertical line
                    if (nudgeOut > pathX1 && nudgeIn < pathX1) {
                        // The y test includes both endpoints, whichever order they are stored in.
                        final int pathBottomY = pathY1 < pathY2 ? pathY1 : pathY2;
                        final int pathTopY = pathY1 > pathY2 ? pathY1 : pathY2;

                        if (y >= pathBottomY && y <= pathTopY) {
                            return (x1 >= x2) ? (pathX1 - 1) : (pathX1 + 1);
                        }
                    }
                }
            }
        }

        return x1;
    }

    /**
     * Edges come from the foot point: left and right are half the width either side of posX, top
     * is height above posY, and getMidY is half the height up. Integer halving makes width 5 span
     * posX - 2 to posX + 2.
     */
    final int getRight () {
        return posX + (width / 2);
    }

    final int getLeft () {
        return posX - (width / 2);
    }

    final int getTop () {
        return posY - height;
    }

    final int getMidY () {
        return posY - (height / 2);
    }

    /**
     * True when the vertical spans of the hero and this object overlap, with touching counted, and
     * their centres are at most half the hero's width apart; this object's width is not used.
     */
    final boolean isNear (final Hero hero) {
        final int HERO_Y1 = hero.posY;
        // Top of the hero
        final int HERO_Y2 = hero.posY - hero.height;

        // The hero is entirely above or below this object
        if (HERO_Y2 > posY) {
            return false;
        }

        if (HERO_Y1 < posY - height) {
            return false;
        }

        // Horizontal distance between the centres of the hero and the object
        int objectDistance = posX - hero.posX;
        if (objectDistance < 0) {
            objectDistance = -objectDistance;
        }

        if (objectDistance > (hero.width / 2)) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same vertical test as isNear, but horizontally the centres may be up to half the
     * summed widths apart, less a sixth of LevelRenderer.tileSize. Example: widths 16 and 20 with
     * tileSize 24 allow 18 - 4 = 14 pixels.
     */
    final boolean isNearLoose (final Hero hero) {
        final int DISTANCE_SEARCH = 6;
        final int heroHalfWidth = (width + hero.width) / 2;
        int heroToObject = posX - hero.posX;
        if (heroToObject < 0) {
            heroToObject = -heroToObject;
        }
        final int distanceError = LevelRenderer.tileSize / DISTANCE_SEARCH;
        final int heroY1 = hero.posY;
        // Top of the hero
        final int heroY2 = hero.posY - hero.height;

        // The hero is entirely above or below this object
        if (heroY2 > posY) {
            return false;
        }

        if (heroY1 < posY - height) {
            return false;
        }

        // Horizontal distance between the centres of the hero and the object
        if (heroToObject > heroHalfWidth - distanceError) {
            return false;
        }

        return true;
    }

    /**
     * Types 61, 62, 63, 79 and 80 are hazards; every other type is not.
     */
    final boolean isHazard () {
        switch (type) {
            case 61:
            case 62:
            case 63:
            case 79:
            case 80:
                return true;

            default:
                return false;
        }
    }

    /**
     * Tests axis-aligned overlap that includes the edges, so boxes that only touch still collide;
     * a removed entity never collides.
     */
    final boolean collidesWith (final Entity other) {
        // If either object has been removed
        if (removed) {
            return false;
        } else if (other.removed) {
            return false;
        }

        // If the OTHER RIGHT is outside of THIS LEFT
        // or OTHER LEFT is outside THIS RIGHT
        if (other.getRight() < getLeft()) {
            return false;
        } else if (other.getLeft() > getRight()) {
            return false;
        }

        // If the OTHER BOTTOM is above THIS TOP
        // or OTHER TOP is below THIS BOTTOM
        if (other.posY < getTop()) {
            return false;
        } else if (other.getTop() > posY) {
            return false;
        }

        return true;
    }

    private void loadFramesUpTo (final Image[] frames, final String path, final String extension, final int count) {
        loadFramesLeft(frames, path, extension, count, false);
    }

    /**
     * Fills only null slots from 0 to count - 1, naming each file as the path, the index, "_left"
     * when flipped, then ".png"; for example "/run" with index 2 flipped gives "/run2_left.png".
     * count must not exceed the array length.
     */
    private static void loadFramesLeft (final Image[] frames, final String path, final String extension, final int count, final boolean flipped) {
        if (frames == null) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (frames[i] == null) {
                if (!flipped) {
                    frames[i] = GameUtil.loadImageSafe(path + i + ".png");
                } else {
                    frames[i] = GameUtil.loadImageSafe(path + i + "_left" + ".png");
                }
            }
        }
    }

    final void loadFrames (final Image[] frames, final String path, final String extension) {
        if (frames == null) {
            return;
        }

        loadFramesUpTo(frames, path, extension, frames.length);
    }

    /**
     * Does nothing unless both rows exist. Row 0 is always loaded; row 1 gets the "_left" images
     * when canFlip holds, otherwise it shares row 0's images, which Hero.mirrored forces. Sharing
     * needs row 1 to be at least as long as row 0.
     */
    final void loadFrameSet (final Image[][] frameSet, final String path, final String extension, boolean canFlip) {
        if (Hero.mirrored) {
            canFlip = false;
        }

        if (frameSet[0] == null) {
            return;
        } else if (frameSet[1] == null) {
            return;
        }

        final int rightCount = frameSet[0].length;
        loadFramesUpTo(frameSet[0], path, extension, rightCount);

        if (canFlip) {
            final int leftCount = frameSet[1].length;
            loadFramesLeft(frameSet[1], path, extension, leftCount, true);
        } else {
            for (int i = 0; i < frameSet[0].length; i++) {
                frameSet[1][i] = frameSet[0][i];
            }
        }
    }

    /**
     * Nulling the slots lets the loaders, which skip filled slots, load the images again later.
     */
    static void clearFrames (final Image[] frames, final int count) {
        for (int i = 0; i < count; i++) {
            frames[i] = null;
        }
    }

    final void clearFrameSet (final Image[][] frameSet) {
        for (int i = 0; i < frameSet.length; i++) {
            clearFrames(frameSet[i], frameSet[i].length);
        }
    }

    /**
     * Builds two rows of arrayLength empty slots, the shape loadFrameSet fills.
     */
    public static Image[][] createFrameSet (final int unused, final int arrayLength) {
        Image[][] frameSet = new Image[2][];

        for (int i = 0; i < 2; i++) {
            frameSet[i] = new Image[arrayLength];
        }

        return frameSet;
    }
}
