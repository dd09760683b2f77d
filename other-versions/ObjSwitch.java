/*
 * Levers that flip a signal channel in World.current when onDestroyed() hits them. The constructor
 * writes the starting state, and tick() rewrites it and clears pending work. reset() runs each
 * frame to apply deferred toggles and the museum countdown. propagateState() copies a new state
 * onto the other type 6 levers of the channel so they draw alike. Sprites are static and loaded
 * once per level, and onLanded() releases them. museumLevel and museumTimer are static too, so
 * every lever shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lever switch. Hitting it flips its signal channel and mirrors the new state
 * onto the other levers of the same channel. Some levels add special
 * behaviour: levers that show a message and toggle later (levels 13 and 14),
 * a delayed two-channel toggle with Penfold's bubble hooks (level 22), and
 * the big museum lever (level 18, frame 30).
 */
public class ObjSwitch extends GameObject {

    /**
     * Entries are picked by fixed index to build the messages shown in reset() and onDestroyed().
     */
    private static final String[] stringTable = Screen.strings;

    // ---- sprite pools (per-level image swap) ----

    static Image onImage;
    static Image offImage;

    // ---- museum-specific sprite alternates ----

    static Image museumOnImage;  // "on" sprite of the museum lever
    static Image museumOffImage; // "off" sprite of the museum lever

    // ---- per-instance active sprite pointers ----

    Image onSprite;   // draw-variant: on-state sprite for this instance
    Image offSprite;  // draw-variant: off-state sprite for this instance

    // ---- runtime flags ----

    /** True when this instance is drawing (or should draw) the "on" sprite. */
    boolean isOn;

    /**
     * True on the museum lever (level 18, frame 30).
     * Uses museumOnImage/museumOffImage, runs the museum countdown in reset()
     * and calls Progress.activate() when thrown on.
     */
    boolean isMuseum;

    /** Initial state; false for types 5 and 58, true otherwise. */
    boolean startsOn;

    /** Lever "on" sprite per level image set. */
    static final String[] onPaths = {"/sewer_obj_switch_on.png", "/obj_switch_on.png", "/obj_switch_on.png",
            "/obj_switch_on.png", "/obj_switch_on.png", "/obj_switch_on.png"};

    /** Lever "off" sprite per level image set. */
    static final String[] offPaths = {"/sewer_obj_switch_off.png", "/obj_switch_off.png", "/obj_switch_off.png",
            "/obj_switch_off.png", "/obj_switch_off.png", "/obj_switch_off.png"};

    /** True if this instance can only be triggered once; set for types 58 and 59. */
    boolean isOneShot;

    /** True once a one-shot switch has been triggered; any further contact is silently ignored. */
    boolean isSpent;

    // ---- museum-global state ----

    /** True while the museum countdown can still be armed; set in the
     *  constructor for level 18, cleared when the countdown ends. */
    static boolean museumLevel;

    /** Countdown armed when something stands on the museum lever; when it
     *  reaches 0 a message is shown and Progress moves on. */
    static int museumTimer;

    // ---- deferred update state ----

    /** Set when a message lever was hit; the toggle is applied in reset()
     *  once the game view's input state is 2. */
    boolean pendingToggle;

    /** Countdown of the delayed level 22 toggle. */
    int resetTimer;

    // ---- constructor ----

    /**
     * Constructs a lever from a level-data record, loads its sprites and
     * writes its initial state to the signal channel.
     */
    ObjSwitch(int px, int py, int type, int frame) {
        super(px, py, type);
        this.frame = frame;

        // level 18, frame 30: the big museum lever
        if (Level.levelId == 18 && this.frame == 30) {
            // The same level and frame test reappears in propagateState() and onDestroyed(), so
            // all three must stay in agreement.
            isMuseum = true;
        }

        // the museum lever has its own sprites; others use the per-level pair
        if (isMuseum) {
            // Both big-lever images are loaded once and then shared through the static fields.
            if (museumOnImage == null) {
                museumOnImage = Assets.loadImage("/museum_big_switch_on.png");
            }
            if (museumOffImage == null) {
                museumOffImage = Assets.loadImage("/museum_big_switch_off.png");
            }
            onSprite = museumOnImage;
            offSprite = museumOffImage;
        } else {
            if (onImage == null) {
                // The index from Level.levelImageIndex picks the sewer pair at 0 and the common
                // pair at every other index.
                onImage = Assets.loadImage(onPaths[Level.levelImageIndex[Level.levelId]]);
            }
            if (offImage == null) {
                offImage = Assets.loadImage(offPaths[Level.levelImageIndex[Level.levelId]]);
            }
            onSprite = onImage;
            offSprite = offImage;
        }

        // size mirrors the on-sprite dimensions
        width = onSprite.getWidth();
        height = onSprite.getHeight();

        // types 5 and 58 start off, all others start on
        if (this.type != 5 && this.type != 58) {
            startsOn = true;
        } else {
            startsOn = false;
        }

        // Combined with the start rule this gives: type 58 starts off and is one-shot, type 59
        // starts on and is one-shot, type 5 starts off and is reusable, and any other type starts
        // on and is reusable.
        if (this.type == 59 || this.type == 58) {
            isOneShot = true;
        } else {
            isOneShot = false;
        }

        isOn = startsOn;
        // Every lever writes its channel when constructed, so on a shared channel the last lever
        // built decides the initial value.
        World.current.setSignal(this.frame, isOn, this);

        // the museum countdown can only be armed in level 18
        if (Level.levelId == 18) {
            // The flag is static, so the last lever constructed sets it for all of them, and each
            // construction also clears the countdown.
            museumLevel = true;
        } else {
            museumLevel = false;
        }
        museumTimer = 0;
    }

    // ---- internal helpers ----

    /**
     * Mirrors this switch's state to all other levers (type 6) that share the
     * same frame value. Not done for the museum lever.
     */
    void propagateState() {
        // This is the museum-lever test; that lever never copies its state to others.
        if (Level.levelId == 18 && frame == 30) return;
        for (int i = 0; i < World.current.objects.length; i++) {
            GameObject other = World.current.objects[i];
            // Only type 6 levers are updated, and tick() sets every ObjSwitch to type 6. Only isOn
            // is copied: the caller has already written the channel, and isSpent is left alone.
            if (other == this || other.type != 6) continue;
            ObjSwitch sw = (ObjSwitch) other;
            if (sw.frame != frame) continue;
            sw.isOn = isOn;
        }
    }

    // ---- lifecycle ----

    /**
     * Clears pending work, marks the object as a lever (type 6) and writes
     * its state to the signal channel.
     */
    public void tick() {
        pendingToggle = false;
        resetTimer = 0;
        // This overwrites the record type, so later checks against 5, 58 and 59 no longer match.
        // startsOn and isOneShot were already derived in the constructor and keep their values.
        type = 6;
        // Clearing the flag re-arms one-shot levers.
        isSpent = false;
        World.current.setSignal(frame, isOn, this);
    }

    /** Release all sprite references. */
    public void onLanded() {
        onSprite = null;
        offSprite = null;
        // The museum and per-level statics are nulled for every lever, so the constructors reload
        // them for the next level.
        museumOnImage = null;
        museumOffImage = null;
        onImage = null;
        offImage = null;
    }

    /**
     * Selects on/off sprite based on current state and blits it anchored
     * bottom-centred (bottomCenter = 33). In debug mode the frame number is
     * drawn as well.
     */
    public void draw(Graphics g) {
        Image img = isOn ? onSprite : offSprite;
        Assets.renderer.prepare(g);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the sprite stands on bottomY centred
        // on centerX.
        g.drawImage(img, centerX - Game.gameView.cameraX, bottomY - Game.gameView.cameraY, 33);

        if (Game.gameView.debugMode) {
            g.setColor(16777215);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the number starts at the lever's
            // bottom-centre point and extends right and down.
            g.drawString("" + frame, centerX - Game.gameView.cameraX, bottomY - Game.gameView.cameraY, 20);
        }
    }

    /**
     * Per-frame update.
     *
     * 1. Delayed level 22 toggle: at half the delay Penfold's bubble hooks are
     *    called, at the end the second channel of the pair is turned on.
     * 2. Pending message toggle: applied once the game view's input state is 2.
     * 3. Museum lever: arms a countdown when something stands on it; when the
     *    countdown ends a message is shown and Progress moves on.
     */
    public void reset() {

        // --- delayed toggle ---
        if (resetTimer > 0) {
            // This counts down from the Screen.delayFrames value set in onDestroyed().
            resetTimer--;
            // At the halfway tick (for example tick 5 when delayFrames is 10) the bubble hook
            // depends on the frame and the new state. Frame 28 holds when off and releases when
            // on; frame 24 does the reverse.
            if (resetTimer == Screen.delayFrames / 2) {
                if (frame == 28) {
                    if (!isOn) {
                        Stage.penfold.holdBubble();
                    } else {
                        Stage.penfold.releaseBubble();
                    }
                } else {
                    if (isOn) {
                        Stage.penfold.holdBubble();
                    } else {
                        Stage.penfold.releaseBubble();
                    }
                }
            }
            if (resetTimer == 0) {
                // The channel that was not cleared at the hit is turned on now. For example, frame
                // 28 switched off clears 28 at the hit and turns 29 on here; switched on, it
                // clears 29 and later turns 28 on.
                if (!isOn) {
                    World.current.setSignal(frame + 1, true, this);
                } else {
                    World.current.setSignal(frame, true, this);
                }
            }
        }

        // --- pending toggle after a message ---
        if (pendingToggle) {
            // Until the input state reaches 2, reset() returns here, so the museum logic below is
            // also skipped.
            if (Game.gameView.inputState == 2) {
                // This deferred toggle writes only this lever's channel and does not call
                // propagateState().
                isOn = !isOn;
                World.current.setSignal(frame, isOn, this);
                pendingToggle = false;
            } else {
                return;
            }
        }

        // --- museum countdown ---
        if (!isMuseum) {
        	return;
        }
        // While the countdown runs, contact is not checked again.
        if (museumTimer > 0) {
            museumTimer--;
            if (museumTimer == 0) {
                String npcTag = "";
                // The message is built like the lever hints: a prefix followed by an entry of
                // Screen.strings.
                String fullMsg = "Q~" + stringTable[256];
                DialogBox.instance.show(fullMsg);

                Progress.instance.nextState = Progress.defaultState;
                // Clearing the static flag stops the countdown from being armed again until a
                // lever is constructed in level 18.
                museumLevel = false;
            }
        } else {
            if (!museumLevel) {
            	return;
            }
            // Any blocking across the lever's full width arms the countdown.
            if (Assets.countBlocked(centerX, bottomY, width) <= 0) {
            	return;
            }
            // For example, delayFrames 10 gives 20 frames before the message appears.
            museumTimer = Screen.delayFrames * 2;
        }
    }

    /** True when the active player overlaps the lever, unless it is used up. */
    public boolean isOffscreen() {
        // A used one-shot lever no longer reports contact; tick() re-arms it.
        if (isSpent) {
        	return false;
        }
        return Stage.activePlayer.overlapsRect(centerX, bottomY, width);
    }

    /**
     * Hit handler: toggles the lever.
     *
     * - Levels 13 (frames 1 and 2) and 14 (frame 1) show a message first and
     *   toggle later through pendingToggle.
     * - Level 22, frames 28 and 24 toggle a channel pair with a delay.
     * - The museum lever calls Progress.activate() when turned on instead of
     *   writing its channel.
     */
    public void onDestroyed() {
        // ignore hits while a delayed toggle is running
        if (resetTimer > 0) {
        	// A hit during the level 22 delay is dropped, so the pair cannot be toggled again
        	// mid-sequence.
        	return;
        }

        // a used one-shot lever ignores further hits
        if (isSpent) {
            return;
        }

        // one-shot levers are used up by this hit
        if (isOneShot) {
            // This is set before the message branches, so a one-shot message lever is also used up
            // by this hit.
            isSpent = true;
        }

        // levels 13 and 14: these levers show a message and toggle later
        if (Level.levelId == 13) {
            if (frame == 1) {
                String hintText = "D~" + stringTable[269];
                Game.gameView.showMessage(hintText);
                // The toggle waits for reset(). A second hit before then only sets the flag again,
                // so toggles do not stack.
                pendingToggle = true;
                return;
            }
            if (frame == 2) {
                String hintText = "D~" + stringTable[270];
                Game.gameView.showMessage(hintText);
                pendingToggle = true;
                return;
            }
        }

        if (Level.levelId == 14 && frame == 1) {
        	String hintText = "D~" + stringTable[271];
            Game.gameView.showMessage(hintText);
            // This works like the level 13 levers: a message now and the toggle later in reset().
            pendingToggle = true;
            return;
        }

        // generic hit → toggle
        isOn = !isOn;

        // level 22, frames 28/24: one channel of the pair goes off now, the other on after the delay
        if (Level.levelId == 22 && (frame == 28 || frame == 24)) {
            // isOn has already flipped. The channel being left is cleared now, reset() turns the
            // other one on after the delay, and propagateState() is skipped on this path.
            resetTimer = Screen.delayFrames;
            if (!isOn) {
                World.current.setSignal(frame, false, this);
            } else {
                World.current.setSignal(frame + 1, false, this);
            }
            return;
        }

        // museum lever: Progress.activate() when turned on, no signal write
        if (Level.levelId == 18 && frame == 30) {
            // Switching the museum lever back off only flips isOn.
            if (isOn) {
            	Progress.instance.activate();
            }
        } else {
            World.current.setSignal(frame, isOn, this);
        }
        // This also runs for the museum lever, but returns at once there.
        propagateState();
    }
}
