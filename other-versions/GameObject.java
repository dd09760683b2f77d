/*
 * Base class for positioned game objects. An object is stored by its horizontal centre and its
 * bottom edge, and its bounds are derived from width and height. It provides three kinds of shared
 * help: clipping a proposed move against the active segments of Terrain.terrain, overlap tests
 * between objects, and loading or clearing image frames by numbered file name. Subclasses supply
 * tick, draw, reset and the event callbacks. clipVertical records the last segment it hit in the
 * static hitIndex, which every object shares, so callers must read it straight after the call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameObject {
    int centerX;
    int bottomY;
    int type;
    int width;
    int height;
    int frame;
    boolean active;
    boolean dead;

    GameObject nextObject;
    /**
     * Shared by all objects and overwritten by each clipVertical call: -1 means no hit, otherwise
     * it holds the index of the last matching segment.
     */
    static int hitIndex;

    GameObject(int centerX_, int bottomY_, int type_) {
        centerX = centerX_;
        bottomY = bottomY_;
        type = type_;
    }

    public abstract void tick();

    public abstract void reset();

    public abstract void draw(final Graphics g);

    public abstract void onLanded();

    public abstract void onDestroyed();

    public abstract boolean isOffscreen();

    int clipHorizontalDefault(int x0, int x1, int y) {
        return clipHorizontal(x0, x1, y, false);
    }

    /**
     * Checks only active vertical segments of type 0. A hit needs the segment strictly between x0
     * and x1 and y within its span, ends included. x0 is moved one pixel to the side nearer x1:
     * x1=10, x0=20, wall at 15 gives 14. With hitOnly false the first hit returns at once;
     * otherwise the scan goes on using the clipped x0.
     */
    int clipHorizontal(int x0, int x1, int y, boolean hitOnly) {
        short[][] terrainSegs = Terrain.terrain.segments;
        for (int i = 0; i < terrainSegs.length; i++) {
            int minX = Math.min(x0, x1);
            int maxX = Math.max(x0, x1);

            if (Terrain.terrain.segmentType[i] != 0)
                continue;

            if (!Terrain.terrain.segmentActive[i])
                continue;

            int sx0 = terrainSegs[i][0];
            int sy0 = terrainSegs[i][1];
            int sx1 = terrainSegs[i][2];
            int sy1 = terrainSegs[i][3];
            if (sx0 != sx1) // Segment is not vertical
                continue;
            if (maxX <= sx0 || minX >= sx0) // No horizontal overlap with segment
                continue;

            int min_y, max_y;
            if (sy0 < sy1) {
                min_y = sy0;
                max_y = sy1;
            } else {
                min_y = sy1;
                max_y = sy0;
            }
            if (y < min_y || y > max_y) // Not in the segment's y-range
                continue;
            // Hit, clip object's horiz. position
            if (x0 >= x1) {
                x0 = sx0 - 1;
            } else {
                x0 = sx0 + 1;
            }

            if (!hitOnly)
                return x0;
        }
        return x0;
    }

    int clipVerticalDefault(int x, int y0, int y1) {
        return clipVertical(x, y0, y1, false);
    }

    /**
     * Works like clipHorizontal for horizontal segments of types 0, 1 and 2. The scan never stops
     * early, so a later hit overrides an earlier one and hitIndex names the last. Since y0 at or
     * below y1 becomes sy0 - 1, the result stays on y1's side of the segment.
     */
    int clipVertical(int x, int y0, int y1, boolean hitOnly) {
        hitIndex = -1;

        short[][] terrainSegs = Terrain.terrain.segments;
        for (int i = 0; i < terrainSegs.length; i++) {
            int minY = Math.min(y1, y0);
            int maxY = Math.max(y1, y0);

            int segType = Terrain.terrain.segmentType[i];
            if (segType != 0 && segType != 2 && segType != 1) {
                continue;
            }

            if (Terrain.terrain.segmentActive[i] == false) {
                continue;
            }

            int sx0 = terrainSegs[i][0];
            int sy0 = terrainSegs[i][1];
            int sx1 = terrainSegs[i][2];
            int sy1 = terrainSegs[i][3];

            if (sy0 != sy1)
                continue;

            if (maxY <= sy0 || minY >= sy0)
                continue;

            int min_x, max_x;
            if (sx0 < sx1) {
                min_x = sx0;
                max_x = sx1;
            } else {
                min_x = sx1;
                max_x = sx0;
            }

            if (x < min_x || x > max_x)
                continue;

            // Hit: Clip the object's position
            hitIndex = i;
            if (y0 >= y1) {
                y0 = sy0 - 1;
            } else {
                y0 = sy0 + 1;
            }
        }

        return y0;
    }

    int getRight() {
        // Integer division: with an odd width such as 5, both edges lie 2 pixels from the centre.
        return centerX + width / 2;
    }

    int getLeft() {
        return centerX - width / 2;
    }

    int getBottom() {
        return bottomY;
    }

    int getTop() {
        return bottomY - height;
    }

    int getCenterY() {
        return bottomY - height / 2;
    }

    /**
     * True when the vertical spans of the two objects overlap and this centre lies within half of
     * the other's width from the other's centre.
     */
    boolean isOnTopOf(Entity other) {
        int otherBottom = other.bottomY - other.height; // top
        if (otherBottom > this.bottomY) {
            return false;
        }
        otherBottom = other.bottomY; // bottom
        if (otherBottom < this.bottomY - height) {
            return false;
        }
        if (Math.abs(this.centerX - other.centerX) > other.width / 2) {
            return false;
        }
        return true;
    }

    boolean isNearlyAbove(Entity other) {
        int otherBottom = other.bottomY - other.height; // top
        if (otherBottom > this.bottomY) {
            return false;
        }
        otherBottom = other.bottomY; // bottom
        if (otherBottom < this.bottomY - height) {
            return false;
        }

        // Horizontal overlap must exceed a sixth of a tile: widths 16 and 16 with tileWidth 24
        // give a tolerance of 4, so the centres may be at most 12 apart.
        int d = Math.abs(centerX - other.centerX);
        int w = this.width + other.width;

        // horizontal overlap must exceed a sixth of a tile
        int tolerance = Terrain.tileWidth / 6;
        if (d > w / 2 - tolerance)
            return false;

        return true;
    }

    boolean isPlatform() {
        // Only these five type values count as platforms; every other type returns false.
        switch (type) {
        case 61:
        case 62:
        case 63:
        case 79:
        case 80:
            return true;
        }
        return false;
    }

    /**
     * Axis-aligned box test with inclusive edges, so boxes that only touch still collide; a dead
     * object never collides.
     */
    boolean collidesWith(GameObject obj) {
        if (dead) {
            return false;
        }

        if (obj.dead) {
            return false;
        }

        if (obj.getRight() < getLeft()) {
            return false;
        }

        if (obj.getLeft() > getRight()) {
            return false;
        }

        if (obj.getBottom() < getTop()) {
            return false;
        }

        if (obj.getTop() > getBottom()) {
            return false;
        }

        return true;
    }

    void loadImages(Image[] images, String name, String imageDir, int i) {
        loadImagesVariant(images, name, imageDir, i, false);
    }

    /**
     * Slots that already hold an image are skipped, so repeated calls load only what is missing.
     * File names are name + index + ".png", or "_left.png" for the variant, e.g. "name0.png".
     */
    void loadImagesVariant(Image[] images, String name, String imageDir, int i, boolean variant) {
        if (images == null) {
            return;
        }
        for (int imgIdx = 0; imgIdx < i; imgIdx++) {
            if (images[imgIdx] != null) {
                continue;
            }
            if (variant == false) {
                images[imgIdx] = Assets.loadImage(imageDir, name + imgIdx + ".png");
            } else {
                // Load mirrored/variant image (e.g., "name0_left.png")
                images[imgIdx] = Assets.loadImage(imageDir, name + imgIdx + "_left.png");
            }
        }
    }

    void loadImagesAll(Image[] images, String name, String imageDir) {
        if (images == null) {
            return;
        }
        loadImages(images, name, imageDir, images.length);
    }

    void loadFrames(Image[][] frames, String name, String imageDir, boolean mirrored) {
        // When Entity.noMirror is set, the variant images are never loaded, whatever the caller
        // asked for.
        if (Entity.noMirror) {
            mirrored = false;
        }
        // both frame sets must be allocated
        if (frames[0] == null) {
            return;
        }
        if (frames[1] == null) {
            return;
        }
        loadImages(frames[0], name, imageDir, frames[0].length);
        if (mirrored) {
            loadImagesVariant(frames[1], name, imageDir, frames[1].length, true);
        } else {
            // reuse the first set's images for the second set
            for (int i = 0; i < frames[0].length; i++) {
                // Both sets then share the same Image objects. This needs frames[1] to be at least
                // as long as frames[0].
                frames[1][i] = frames[0][i];
            }
        }
    }

    /**
     * Only drops the references; the first count slots are set to null so the images can be
     * reloaded later.
     */
    void clearImages(Image[] images, int count) {
        for (int i = 0; i < count; i++) {
            images[i] = null;
        }
    }

    void clearAllImages(Image[] images) {
        clearImages(images, images.length);
    }

    void clearFrames(Image[][] frames) {
        for (int i = 0; i < frames.length; i++) {
            clearImages(frames[i], frames[i].length);
        }
    }

    void onSignal(int signal) {
    }

    /**
     * Each row gets its own array of the given number of columns, all entries starting as null.
     */
    public static Image[][] createImageGrid(int rows, int columns) {
        Image[][] images = new Image[rows][];
        for (int row = 0; row < rows; row++) {
            images[row] = new Image[columns];
        }
        return images;
    }
}
