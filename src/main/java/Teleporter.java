/*
 * Teleporters of type 34 that move Stage.dmBoss or Stage.penfold to another teleporter while their
 * signal channel is on. tick() clears the arrival flag and links the first other type 34 object as
 * partner. Each frame, reset() checks whether one of the two entities stands on it, moves that
 * entity to the partner's bottom-centre and sets the partner's focus flag. That flag stops the
 * partner sending the entity straight back until it steps off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One end of a teleporter pair. While its signal channel is on, an entity
 * standing on it is moved to the other teleporter of the level. The arriving
 * side ignores entities until nobody stands on it, so they are not sent
 * straight back.
 */
public class Teleporter extends GameObject {

    // ---- shared sprite ----

    Image sprite;

    /**
     * Set on the arriving teleporter after a teleport; cleared by reset()
     * once neither entity stands on it.
     */
    boolean focus;

    Teleporter partner;

    // ---- constructor ----

    /**
     * Construct a teleporter from a level-data record.
     */
    Teleporter(int x, int y, int type, int frame) {
        super(x, y, type);
        this.frame = frame;
        // The image is loaded per instance into a field, not into a static one.
        this.sprite  = Assets.loadImage("/obj_teleporter.png");
        width = sprite.getWidth();
        height  = sprite.getHeight();
    }

    // ---- internal helpers ----

    /**
     * Links the first other teleporter (type 34) of the level as partner.
     */
    void findPartner() {
        // With more than two teleporters, each links to the first other one in the array, so links
        // need not be mutual.
        for (int i = 0; i < World.current.objects.length; i++) {
            if (World.current.objects[i].type != 34) {
                continue;
            }
            Teleporter candidate = (Teleporter) World.current.objects[i];
            if (candidate == this) {
                continue;
            }
            partner = candidate;
            return;
        }
    }

    /**
     * @param e  entity to check
     * @return   true if the entity overlaps this teleporter
     */
    boolean isEntityInside(Entity e) {
        // Half the width is passed as the size of the overlap check.
        return e.overlapsRect(centerX, bottomY, width / 2);
    }

    /**
     * Moves the entity onto the partner and marks the partner as used.
     * Stage.current.refocus() is called unless the entity is the active player.
     *
     * @param e  entity to relocate
     */
    void teleport(Entity e) {
        if (partner == null) {
            return;
        }
        // The entity lands exactly on the partner's bottom-centre, inside its area, which is why
        // the partner must be marked before its own reset() runs.
        e.centerX = partner.centerX;
        e.bottomY = partner.bottomY;
        e.refreshPosition();
        partner.markUsed();
        // The player being moved gets no refocus call; any other moved entity does.
        if (Stage.activePlayer != e) {
            Stage.current.refocus();
        }
    }

    void markUsed() {
        focus = true;
    }

    // ---- lifecycle ----

    /**
     * Clears the arrival flag and looks up the partner.
     */
    public void tick() {
        focus = false;
        findPartner();
    }

    public void onLanded() {
    }

    public void draw(Graphics g) {
        Assets.renderer.prepare(g);
        g.drawImage(sprite, centerX - Game.gameView.cameraX, bottomY - Game.gameView.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Per-frame update while the signal channel is on: teleports the first
     * entity found standing on it, unless this is the arriving side.
     */
    public void reset() {
        if (!World.current.isSignalOn(frame)) {
            return;
        }

        // dmBoss is checked first, so if both entities stand on the pad only dmBoss moves this
        // frame.
        if (isEntityInside(Stage.dmBoss)) {
            if (!focus) {
                teleport(Stage.dmBoss);
            }
        } else if (isEntityInside(Stage.penfold)) {
            if (!focus) {
                teleport(Stage.penfold);
            }
        } else {
            // nobody on the teleporter any more
            if (focus) {
                focus = false;
            }
        }
    }

    public boolean isOffscreen() {
        return false;
    }

    public void onDestroyed() {
    }
}
