import javax.microedition.lcdui.Graphics;

/**
 * A type 83 marker counts its inits in cutAwayMarkerCount, any other type in introMarkerCount.
 * Building any marker resets both shared counters to 0.
 */
public final class Marker extends Entity
{
    static int introMarkerCount;
    private static int cutAwayMarkerCount;
    boolean cutAway;
    int scriptIndex;

    Marker (final int posX, final int posY, final int type, int scriptIndex) {
        super(posX, posY, type);
        cutAway = type == 83;
        this.scriptIndex = scriptIndex;

        if (!cutAway) {
            // Intro markers store one less than the index passed in.
            this.scriptIndex--;
        }

        introMarkerCount = 0;
        cutAwayMarkerCount = 0;
    }

    public final void init () {
        if (cutAway) {
            cutAwayMarkerCount++;
        } else {
            introMarkerCount++;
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
