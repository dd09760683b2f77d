/*
 * Floor plates that drive a numbered signal channel in Level.instance, or fire a linked
 * Marker. The constructor picks the mode from the type and LevelData.currentLevel. init() then
 * clears state and either looks up the linked counter, or writes the channel and works out whether
 * this is the first plate of its channel. tick() runs each frame and dispatches to the timed,
 * remote, one-shot or channel-wide check, each of which samples GameUtil.countNearby at the plate's
 * bottom-centre. The sprites and the timed countdown are static, so all instances share them until
 * freeImages() drops the sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pressure plate and related floor triggers. Depending on its type and the
 * level, an instance acts as:
 *
 *  - a plain plate: the first plate of a signal channel evaluates all plates
 *    of that channel and turns the channel on while any of them is pressed;
 *  - a timed plate (type 67): keeps its channel on for a countdown after
 *    contact;
 *  - in level 22, a type 67 plate that writes its state every frame and calls
 *    Penfold's bubble hooks on channels 24/25/28/29;
 *  - a trigger plate (type 82): activates a linked Marker.
 */
public class PressureSwitch extends Entity {

	/** Set once a one-shot trigger plate has been handled. */
	boolean isPressed;
	/** Current pressed state of this plate. */
	boolean isActive;
    static Image onImage;          // shared plate sprite, pressed state
    static Image offImage;         // shared plate sprite, resting state
    Image currentOnImage;          // sprite drawn while active
    Image currentOffImage;         // sprite drawn while not active

    /** Countdown ticks before the timed switch releases; default = 2×delayFrames. */
    int timerDuration = GameConfig.inputDelayFrames * 2;
    /** Shared static countdown across all timed switch instances. */
    static int timerCountdown;
    /** Last frame counter seen by the timer; prevents double-decrements. */
    static int lastFrame;

    /** True for type 67 instances. */
    boolean isTimed;
    /** True for type 67 instances in level 22; they write their state every frame. */
    boolean isRemote;
    /** True for type 82 instances. */
    boolean isTrigger;

    /** Marker linked to this trigger (null for non-trigger switches). */
    Entity linkedObject;

    /** True if this is the first PressureSwitch with a given frame value found
        in Level.instance — used to deduplicate per-signal updates. */
    boolean isFirstInstance;

    // ---- per-level sprite paths ----

    /** Plate "on" sprite per level image set. */
    static final String[] onPaths = {
        "/sewer_pressure_switch_on.png",
        "/pressure_switch_on.png",
        "/temple_pressure_switch_on.png",
        "/pressure_switch_on.png",
        "/pressure_switch_on.png",
        "/pressure_switch_on.png"
    };

    /** Plate "off" sprite per level image set. */
    static final String[] offPaths = {
        "/sewer_pressure_switch_off.png",
        "/pressure_switch_off.png",
        "/temple_pressure_switch_off.png",
        "/pressure_switch_off.png",
        "/pressure_switch_off.png",
        "/pressure_switch_off.png"
    };

    boolean isTriggered = false;  // trigger plate that fires its linked counter once when stepped on
    boolean hasFired;             // set true when the linked counter has been activated

    /**
     * Links the cut-away Marker whose scriptIndex equals this.layer,
     * or null if no match exists.
     */
    void findLinked() {
        // This is a linear scan where the first type 83 object that is a cut-away and whose
        // scriptIndex equals this layer wins, so with duplicates the earliest one in the object
        // array is linked.
        for (int i = 0; i < Level.instance.objects.length; i++) {
            Entity other = Level.instance.objects[i];
            if (other.type != 83) continue;
            Marker counter = (Marker) other;
            if (counter.cutAway && counter.scriptIndex == layer) {
                linkedObject = counter;
                return;
            }
        }
        // Reached only when nothing matched; with a null link, triggerLinked() returns without
        // firing.
        linkedObject = null;
    }

    /**
     * Construct a PressureSwitch from a level-data record.
     *
     * Mode is inferred from the object type and LevelData.currentLevel. Timed plates and
     * one-shot trigger plates have no sprite; other trigger plates use the
     * InfoPopup image; plain plates use the per-level sprite pair.
     */
    PressureSwitch(int x, int y, int typeId, int layer) {
        super(x, y, typeId);
        this.layer = layer;

        if (this.layer != 0 && this.layer == 31) {}

        // Type 67 is timed in every level. In level 22 the remote flag is added on top, and
        // because tick() tests isRemote before isTimed, the remote behaviour wins there.
        isTimed = type == 67;

        // level 22: timed plates also report their state every frame
        if (LevelData.currentLevel == 22) {
            isRemote = (type == 67);
        }

        // Every type 82 plate is a trigger, but only level 20 frame 1 and level 1 frames 1 and 2
        // become one-shot plates handled in tick(). The others react through canActivate() and
        // activate().
        if (type == 82) {
            isTrigger = true;
            // these trigger plates fire their linked counter once
            if (LevelData.currentLevel == 20 && this.layer == 1) {
                isTriggered = true;
            } else if (LevelData.currentLevel == 1 && (this.layer == 1 || this.layer == 2)) {
                isTriggered = true;
            }
        }

        // These plates are invisible, because draw() returns on a null sprite. They get a box one
        // tile wide and four tiles tall, and the width is what the contact checks sample; for
        // example, with a tileSize of 16 that is 16 by 64.
        if (isTimed || isTriggered) {
            currentOnImage = currentOffImage = null;
            width = 1 * LevelRenderer.tileSize;
            height = 4 * LevelRenderer.tileSize;
        } else if (isTrigger) {
            // The remaining trigger plates draw the same cached image in both states until
            // activateLink() swaps both sprites to InfoPopup.doneImage.
            currentOnImage = InfoPopup.getInfoImage();
            currentOffImage = currentOnImage;
            width = 1 * LevelRenderer.tileSize;
            height = 4 * LevelRenderer.tileSize;
        } else {
            // The pair is loaded lazily. The first plain plate of a level loads it through
            // Level.levelImageIndex, and later plates reuse it. For example, index 0 picks the
            // sewer pair and index 2 the temple pair. freeImages() nulls the statics, so the next
            // level loads its own set.
            if (onImage == null) {
                onImage = GameUtil.loadImage(onPaths[LevelData.levelTileSet[LevelData.currentLevel]]);
            }
            if (offImage == null) {
                offImage = GameUtil.loadImage(offPaths[LevelData.levelTileSet[LevelData.currentLevel]]);
            }
            currentOnImage = onImage;
            currentOffImage = offImage;
            // Plain plates take their box from the off sprite, and that width is what tick()
            // halves for contact checks.
            width = currentOffImage.getWidth();
            height = currentOffImage.getHeight();
        }

        if (!isRemote && !isTrigger) {
            posY += 0;
        }
    }

    /**
     * Sets isFirstInstance = true only when this object is the first
     * PressureSwitch with the same frame value encountered in Level.instance.
     * Used to deduplicate per-signal updates: only the first switch for each
     * frame writes to the Level flag table on standard plates.
     */
    void updateIsFirst() {
        // The loop stops at the first object with the same type and frame, and the flag is true
        // only if that object is this plate. This always ends in a match as long as this plate is
        // in the array.
        for (int i = 0; i < Level.instance.objects.length; i++) {
            Entity other = Level.instance.objects[i];
            if (other.type != type) continue;
            // An object with the same type is assumed to be another PressureSwitch for this cast.
            if (((PressureSwitch) other).layer != layer) continue;
            isFirstInstance = (other == this);
            return;
        }
    }

    /**
     * Clears the transient state; trigger plates look up their linked
     * counter, all others write their state to the signal channel.
     */
    public void init() {
        // timerCountdown is static, so initialising any plate restarts the shared countdown for
        // every timed plate.
        timerCountdown = 0;
        isPressed = false;
        hasFired = false;
        isActive = false;
        if (isTrigger) {
            findLinked();
        } else {
            // isActive was just cleared, so this writes the channel as off. Each plate on a shared
            // channel writes it off again.
            Level.instance.setFlag(layer, isActive, this);
            // Plain plates depend on this, because tick() returns early unless it sets
            // isFirstInstance.
            updateIsFirst();
        }
    }

    /** Release sprite references. */
    public void freeImages() {
        // The shared cache slot is cleared only while this plate still points at it. After
        // activateLink() the plate holds doneImage instead and the cache is left alone.
        if (currentOnImage == InfoPopup.infoImage) {
            InfoPopup.infoImage = null;
        }
        currentOnImage = null;
        currentOffImage = null;
        // Nulling the statics affects every plate; the constructor reloads them the next time they
        // are needed.
        onImage = null;
        offImage = null;
    }

    /**
     * Draws the on or off sprite depending on isActive.
     */
    public void draw(Graphics g) {
        // Timed and one-shot plates have both sprites null, so they draw nothing.
        Image img = isActive ? currentOnImage : currentOffImage;
        if (img == null) return;
        GameUtil.drawSprite(g, img, posX, posY, 1);
    }

    /** Timed plate: holds the channel on while the countdown runs, restarting it on contact. */
    void updateTimer() {
        // While the countdown runs, every call keeps the plate active. The static lastFrame guard
        // makes the shared countdown drop only once per GameScreen frame, even when several timed
        // plates update in that frame.
        if (timerCountdown > 0) {
            if (lastFrame != GameScreen.instance.stateTicks) {
                timerCountdown--;
                lastFrame = GameScreen.instance.stateTicks;
            }
            isActive = true;
        }
        // At zero, contact re-arms the countdown. For example, with delayFrames 10 a single touch
        // keeps the channel on for the next 20 frames, after which contact is tested again.
        if (timerCountdown <= 0) {
            isActive = GameUtil.countNearby(posX, posY, width) > 0;
            if (isActive) {
                timerCountdown = timerDuration;
            }
        }
        // The channel is written on every call, so it mirrors isActive even on frames where
        // nothing changed.
        Level.instance.setFlag(layer, isActive, this);
    }

    /** Remote switch: mirror live state to world signal and Penfold controls. */
    void updateAndNotify() {
        // There is no debounce: the plate is active exactly while something blocks its full width.
        isActive = GameUtil.countNearby(posX, posY, width) > 0;
        Level.instance.setFlag(layer, isActive, this);
        // frames 28/24 release the bubble while pressed; 29/25 hold it
        if (layer == 28 || layer == 24) {
            // The hook is called on every frame while the plate is pressed, not only on the first
            // one, and nothing is called on release.
            if (isActive) GameScreen.penfold.endBubbleHold();
        } else if (layer == 29 || layer == 25) {
            if (isActive) GameScreen.penfold.beginBubbleHold();
        }
    }

    /**
     * Fire the linked Marker at delay = (this.layer - 1), mark hasFired,
     * and swap both sprites to the alt sprite.
     */
    void activateLink() {
        // The delay passed is one less than the frame; for example, frame 2 activates with 1 and
        // frame 1 with 0.
        int delay = layer - 1;
        LevelRenderer.instance.focusOnDelayed(linkedObject, delay);
        hasFired = true;
        // Only plates that have a sprite swap images, so invisible plates stay invisible. Both
        // states get doneImage, so from then on the plate looks the same whatever isActive is.
        if (currentOnImage != null) {
            currentOnImage = InfoPopup.doneImage;
            currentOffImage = currentOnImage;
        }
    }

    /**
     * One-shot trigger: activates the linked Marker once something
     * stands on the plate. In level 20, frame 1 is used up without firing
     * once Penfold is more than 17 tiles to the right.
     */
    void triggerLinked() {
        // isPressed makes this plate fire once, until init() clears the flag.
        if (isPressed) return;

        // Contact is checked over half the width, a narrower strip than the timed and remote
        // plates use.
        isActive = GameUtil.countNearby(posX, posY, width / 2) > 0;
        if (!isActive) return;
        // When there is no linked counter, isPressed stays false, so the plate keeps retrying on
        // later frames.
        if (linkedObject == null) return;

        // level 20, frame 1: used up without firing once Penfold is far enough right
        if (LevelData.currentLevel == 20 && layer == 1 && GameScreen.penfold.posX > LevelRenderer.tileSize * 17) {
            // Marking the plate pressed here means it cannot fire later, even if GameScreen.penfold
            // moves back left.
            isPressed = true;
            return;
        }

        activateLink();
        isPressed = true;
    }

    /**
     * Per-frame update, dispatched by mode.
     *
     * For plain plates only the first instance per frame value evaluates all
     * plates of that channel and writes the combined state when it changes.
     * In level 19 a change to on also notifies the stage unless the game view
     * is frozen.
     */
    public void tick() {
        // remote switches: mirror contact state every tick
        if (isRemote) {
            updateAndNotify();
            return;
        }
        if (isTimed) {
            updateTimer();
            return;
        }
        if (isTriggered) {
            triggerLinked();
            return;
        }
        // standard plates: only first instance per signal channel writes to world
        if (!isFirstInstance) return;

        // Despite its name, this holds whether any plate of the channel is pressed, not whether
        // anything changed.
        boolean stateChanged = false;
        for (int i = 0; i < Level.instance.objects.length; i++) {
            Entity other = Level.instance.objects[i];
            if (Hero.noClip) break;
            if (other.type != type) continue;
            PressureSwitch sw = (PressureSwitch) other;
            if (sw.layer != layer) continue;
            // The loop writes isActive on the other plates too, so each one draws its own pressed
            // sprite even though only this plate runs the loop.
            sw.isActive = GameUtil.countNearby(sw.posX, sw.posY, sw.width / 2) > 0;
            if (sw.isActive) {
                stateChanged = true;
            }
        }

        // write to world signal table only when composite state has flipped
        if (Level.instance.getFlag(layer) != stateChanged) {
            // For example, with two plates on a channel and one of them pressed, the combined
            // value is true. If the channel was off it is written once, and later frames with the
            // same state write nothing.
            Level.instance.setFlag(layer, stateChanged, this);
            // level 19: notify the stage when the channel turns on
            if (LevelData.currentLevel == 19 && !LevelRenderer.instance.transitionActive && stateChanged) {
                HudRenderer.instance.onSwitchCollected();
            }
        }
    }

    /**
     * True when a trigger plate that is not a one-shot trigger has the
     * active player on top; false while input is locked.
     */
    public boolean canActivate() {
        // This is tested first, so the no-collision cheat hides the player from every plate type.
        if (Hero.noClip) return false;
        if (isTrigger && !isTriggered) {
            // One-shot and plain plates never report contact here; they detect it in tick().
            return isNear(GameScreen.activeHero);
        }
        return false;
    }

    /**
     * Trigger plates fire their linked Marker; others ignore this.
     */
    public void activate() {
        if (!isTrigger) return;
        // The link fires on every call, because neither hasFired nor isPressed is checked here.
        activateLink();
    }
}
