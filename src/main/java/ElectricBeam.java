/*
 * Implements an electric spark hazard, lying horizontally or vertically, that hurts the heroes and
 * baddies it touches. Its images are shared by every beam and loaded the first time one is needed.
 * The constructor reads the type code to choose the orientation and the museum and inverted
 * behaviour, loads the image and caches a box centred on the position. Each tick works out an
 * on/off state, from a level flag indexed by layer or, for museum types, from a timer, and damages
 * only while the beam is active. Draw uses the same active rule.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ElectricBeam extends Entity
{
    // ---- Static images (shared) ----
    private static Image elecHorizImage;
    private static Image elecVertImage;
    private static Image museumSparkImage;   // /museum_spark2.png

    // ---- Instance ----
    private Image currentImage;
    private boolean vertical;
    private boolean disabled;
    /**
     * disabled holds the state tick last applied; wasDisabled trails it so tick can spot a level
     * flag turning true.
     */
    private boolean wasDisabled;
    private boolean museumVariant;   // type 18 or 19
    private boolean inverted;        // type 55 or 56
    /**
     * Box built from half the image size and used only for baddie hits; a 32x16 image at (100, 50)
     * gives x 84..116 and y 42..58.
     */
    private int leftBound;
    private int rightBound;
    private int topBound;
    private int bottomBound;

    ElectricBeam(int posX, int posY, int type, int layer)
    {
        super(posX, posY, type);
        // Cases 19 and 18 have no break, so they fall into the group below and museum types get
        // both flags; any other type leaves vertical false.
        switch (this.type) {
            case 19:  museumVariant = true;
            case 4:
            case 56:
                vertical = true;
                break;
            case 18:  museumVariant = true;
            case 13:
            case 55:
                vertical = false;
                break;
            default:
                break;
        }
        if (this.type == 55 || this.type == 56) {
            inverted = true;
        } else {
            inverted = false;
        }
        this.layer = layer;

        Image img;
        if (vertical) {
            if (elecVertImage == null) {
                elecVertImage = GameUtil.loadImage("/elec_vert.png");
            }
            img = elecVertImage;
        } else {
            // Use museum variant if current level is museum (19)
            if (LevelData.currentLevel == 19) {
                // On level 19 the horizontal slot takes the museum image only if no horizontal
                // image is cached yet, and a second spark image is loaded for draw to alternate
                // with.
                if (elecHorizImage == null) {
                    elecHorizImage = GameUtil.loadImage("/museum_spark.png");
                }
                if (museumSparkImage == null) {
                    museumSparkImage = GameUtil.loadImage("/museum_spark2.png");
                }
            } else {
                if (elecHorizImage == null) {
                    elecHorizImage = GameUtil.loadImage("/elec_hoz.png");
                }
            }
            img = elecHorizImage;
        }
        this.currentImage = img;
        this.width  = this.currentImage.getWidth();
        this.height = this.currentImage.getHeight();
        leftBound   = this.posX - currentImage.getWidth() / 2;
        rightBound  = this.posX + currentImage.getWidth() / 2;
        topBound    = this.posY - currentImage.getHeight() / 2;
        bottomBound = this.posY + currentImage.getHeight() / 2;
    }

    public final void init() { this.disabled = false; }

    /**
     * Clears the shared horizontal and vertical images so the next beam constructed reloads them;
     * museumSparkImage keeps its value.
     */
    public final void freeImages()
    {
        elecHorizImage = null;
        elecVertImage  = null;
    }

    public final void draw(Graphics g)
    {
        // stateTicks % 2 gives 0 or 1, and 0 becomes -1 below, so the sprite mirrors on alternate
        // ticks.
        int flipDir = GameScreen.instance.stateTicks % 2;

        // On level 19, alternate between the two spark images
        if (LevelData.currentLevel == 19) {
            // On level 19 a frame is skipped whenever randomInt(10) exceeds 5, and the facing is
            // fixed by posX; shift binds tighter than >, so posX is compared with twice tileSize.
            if (GameUtil.randomInt(10) > 5) return;
            flipDir = (posX > LevelRenderer.tileSize << 1) ? -1 : 1;
            if (!vertical && GameScreen.instance.stateTicks % 2 == 0) {
                currentImage = elecHorizImage;
            } else if (!vertical) {
                currentImage = museumSparkImage;
            }
        }

        // Inverted beams show while disabled is true and the others while it is false, matching
        // the test that gates damage in tick.
        if (inverted) {
            if (!disabled) return;
        } else {
            if (disabled) return;
        }

        if (flipDir == 0) flipDir = -1;
        GameUtil.drawSpriteTop(g, currentImage, posX, posY, flipDir);
    }

    /**
     * Edges that only touch still count, because only strict comparisons reject; the hero's posY
     * is treated as its feet, with its full height above.
     */
    private boolean overlaps(Hero hero)
    {
        // With the noClip cheat a hero never overlaps. The hero box is cut to half its width and
        // trimmed by half a tile at the top and bottom; width 32 gives ±8.
        if (Hero.noClip) return false;

        int hLeft  = hero.posX - hero.width / 4;
        int hRight = hero.posX + hero.width / 4;
        int left  = posX - width / 2;
        int right = posX + width / 2;
        if (left  > hRight) return false;
        if (right < hLeft)  return false;

        int hTop    = hero.posY - hero.height;
        int hBottom = hero.posY;
        // Example: hero height 48 and tileSize 16 give a vertical span from posY-40 to posY-8.
        hTop    += LevelRenderer.tileSize / 2;
        hBottom -= LevelRenderer.tileSize / 2;
        int top    = posY - height / 2;
        int bottom = posY + height / 2;
        if (top    > hBottom) return false;
        if (bottom < hTop)    return false;
        return true;
    }

    /**
     * Does nothing to a hero that is leaving (exitTimer) or disabled; otherwise it picks one of
     * the hero's hit routines by beam orientation and footing.
     */
    private void applyTo(Hero hero)
    {
        if (hero.exitTimer > 0) return;
        if (hero.disabled) return;

        // Damage is -10, or -20 for a non-NPC hero on level 19, and 0 while flickerTimer is
        // positive.
        int dmgVal = -10;
        if (LevelData.currentLevel == 19 && !hero.isNpc) {
            dmgVal = -20;
        }
        if (hero.flickerTimer > 0) {
            dmgVal = 0;
        }

        if (vertical) {
            hero.startDash(dmgVal);
        } else {
            // Horizontal spark
            if (hero == GameScreen.penfold && GameScreen.penfold.heldByDm) return;

            // A grounded hero is hurt after a delay and its platform is marked as ignored. An
            // airborne one dashes if onGroundTicks is still positive, and otherwise takes the hit
            // at once.
            if (hero.grounded) {
                hero.markIgnoredPlatform();
                hero.hurtWithDelay(dmgVal);
            } else if (hero != GameScreen.penfold || !GameScreen.penfold.busy) {
                if (hero.onGroundTicks > 0) {
                    if (hero.flickerTimer > 0) return;
                    hero.startDash(dmgVal);
                } else {
                    hero.applyHit(dmgVal);
                    // Except for a non-NPC hero on level 19, a direct hit also respawns the hero.
                    if (LevelData.currentLevel != 19 || hero.isNpc) {
                        hero.respawn();
                    }
                }
            }
        }
    }

    public final void tick()
    {
        // Determine disabled state: museum variant uses timer, others check level flag
        boolean flagState;
        if (museumVariant) {
            // Museum types switch every inputDelayFrames ticks: with stateTicks 37 and 15, 37/15 =
            // 2 and 2 % 2 = 0, so a layer-0 beam gets true and a layer-1 beam false. Any other
            // layer never gets true.
            int ticks = GameScreen.instance.stateTicks / GameConfig.inputDelayFrames;
            flagState = (layer == ticks % 2);
        } else {
            flagState = Level.instance.getFlag(this.layer);
        }

        // Focus on power-on transition (if not museum and state changed from off to on)
        if (!museumVariant && wasDisabled != flagState && flagState) {
            // When a level flag turns true, only wasDisabled changes and the tick ends, so
            // disabled follows on the next tick; outside level 19 the camera is asked to focus on
            // the beam first.
            wasDisabled = flagState;
            if (LevelData.currentLevel != 19) {
                LevelRenderer.instance.focusIfVisible(this);
            }
            return;
        }

        disabled = flagState;
        wasDisabled = disabled;

        if (inverted) {
            if (!disabled) return;
        } else {
            if (disabled) return;
        }

        // Only the two heroes go through overlaps; baddies are tested against the cached bounds
        // below.
        if (overlaps(GameScreen.dm)) {
            applyTo(GameScreen.dm);
        }
        if (overlaps(GameScreen.penfold)) {
            applyTo(GameScreen.penfold);
        }

        // A baddie is hit when it overlaps the bounds horizontally, its top is not below
        // bottomBound and its posY is at or below topBound; removed baddies are skipped.
        for (Baddie npc = Baddie.firstBaddie; npc != null; npc = npc.nextBaddie) {
            if (!npc.removed
                && npc.getLeft() <= rightBound
                && npc.getRight() >= leftBound
                && npc.getTop() <= bottomBound) {
                if (npc.posY >= topBound) {
                    npc.takeHit(npc.posX);
                }
            }
        }
    }

    /**
     * Beams are never activated; activate does nothing.
     */
    public final boolean canActivate() { return false; }
    public final void activate() { }
}
