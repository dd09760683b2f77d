/*
 * Teleporters of type 34 that move GameScreen.dm or GameScreen.penfold to another teleporter while
 * their signal channel is on. init() clears the arrival flag and links the first other type 34
 * object as partner. Each frame, tick() checks whether one of the two entities stands on it, moves
 * that entity to the partner's bottom-centre and sets the partner's focus flag. That flag stops the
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
public class Teleporter extends Entity {

    // ---- shared sprite ----

    Image sprite;

    /**
     * Set on the arriving teleporter after a teleport; cleared by tick()
     * once neither entity stands on it.
     */
    boolean focus;

    Teleporter partner;

    // ---- constructor ----

    /**
     * Construct a teleporter from a level-data record.
     */
    Teleporter(int x, int y, int type, int layer) {
        super(x, y, type);
        this.layer = layer;
        // The image is loaded per instance into a field, not into a static one.
        this.sprite  = GameUtil.loadImage("/obj_teleporter.png");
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
        for (int i = 0; i < Level.instance.objects.length; i++) {
            if (Level.instance.objects[i].type != 34) {
                continue;
            }
            Teleporter candidate = (Teleporter) Level.instance.objects[i];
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
    boolean isEntityInside(Hero e) {
        // Standing on the pad: on its row and within half its width.
        return e.isInRange(posX, posY, width);
    }

    /**
     * Moves the entity onto the partner and marks the partner as used.
     * LevelRenderer.instance.resetFocusToPlayer() is called unless the entity is the active player.
     *
     * @param e  entity to relocate
     */
    void teleport(Hero e) {
        if (partner == null) {
            return;
        }
        // The entity lands exactly on the partner's bottom-centre, inside its area, which is why
        // the partner must be marked before its own tick() runs.
        e.setPosition(partner.posX, partner.posY + 1);
        partner.markUsed();
        // The player being moved gets no refocus call; any other moved entity does.
        if (GameScreen.activeHero != e) {
            LevelRenderer.instance.resetFocusToPlayer();
        }
    }

    void markUsed() {
        focus = true;
    }

    // ---- lifecycle ----

    /**
     * Clears the arrival flag and looks up the partner.
     */
    public void init() {
        focus = false;
        findPartner();
    }

    public void freeImages() {
    }

    public void draw(Graphics g) {
        GameUtil.setClipScreen(g);
        g.drawImage(sprite, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Per-frame update while the signal channel is on: teleports the first
     * entity found standing on it, unless this is the arriving side.
     */
    public void tick() {
        if (!Level.instance.getFlag(layer)) {
            return;
        }

        // dm is checked first, so if both entities stand on the pad only dm moves this
        // frame.
        if (isEntityInside(GameScreen.dm)) {
            if (!focus) {
                teleport(GameScreen.dm);
            }
        } else if (isEntityInside(GameScreen.penfold)) {
            if (!focus) {
                teleport(GameScreen.penfold);
            }
        } else {
            // nobody on the teleporter any more
            if (focus) {
                focus = false;
            }
        }
    }

    public boolean canActivate() {
        return false;
    }

    public void activate() {
    }
}
