import javax.microedition.lcdui.Graphics;

/**
 * A type 83 marker counts its updates in altHitCount, any other type in hitCount. Building any
 * marker resets both shared counters to 0.
 */
public final class Marker extends Entity
{
    static int hitCount;
    private static int altHitCount;
    boolean flipped;
    int spawnIndex;

    Marker (final int posX, final int posY, final int type, int spawnIndex) {
        super(posX, posY, type);
        flipped = type == 83;
        this.spawnIndex = spawnIndex;

        if (!flipped) {
            // Non-flipped markers store one less than the spawn index passed in.
            this.spawnIndex--;
        }

        hitCount = 0;
        altHitCount = 0;
    }

    public final void init () {
        if (flipped) {
            altHitCount++;
        } else {
            hitCount++;
        }
    }

    public final void freeImages () {

    }

    public final void draw (final Graphics g) {

    }

    public final boolean canActivate () { return false; }

    public final void tick () {

    }

    public final void activate () {

    }
}
