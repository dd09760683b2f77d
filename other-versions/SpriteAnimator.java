/**
 * Drives a Sprite's playback from shared GameConfig fields and is meant to be updated once per
 * tick. While inputActive is set and stateIndex is positive it plays setTable[setIndex], replaying
 * it when finished if allowed, and updateRepeat turns inputActive off when a non-looping set would
 * repeat. Otherwise it stops that playback and may start a pending set chosen by pendingIndex and
 * pendingAnim. pendingIndex is reset to -1 at the end of each update, so each request is used
 * once, and -2 asks for playback to stop first. beginHold pauses updates for holdFrames calls.
 */
public class SpriteAnimator {

    private Sprite sprite;
    private int lastSetIndex;
    private boolean paused;
    private int lastStateIndex;
    private int holdCounter;
    public boolean autoRepeat;
    private int lastRepeatSet;
    private int repeatCount;

    public SpriteAnimator() {
        lastStateIndex = GameConfig.stateIndex;
        sprite = new Sprite();
        lastSetIndex = -1;
        paused = false;
        autoRepeat = true;
        lastRepeatSet = -1;
        repeatCount = 0;
    }

    public void update() {
        // While held, each call counts down and returns until holdCounter reaches zero; paused
        // stays true after that, so the next state-driven pass restarts playback even if the
        // sprite is still playing.
        if (paused) {
            this.holdCounter--;
            if (this.holdCounter > 0) {
                return;
            }
        }
        // Nothing changes until GameConfig.ready is set, and pendingIndex is not reset either.
        if (!GameConfig.ready) {
            return;
        }
        if (GameConfig.pendingIndex == -2) {
            if (sprite.isPlaying()) {
                sprite.stop();
            }
            GameConfig.pendingIndex = -1;
        }
        boolean timeToAdvance;
        if (GameConfig.inputActive && GameConfig.stateIndex != 0) {
            if (GameConfig.stateIndex > 0) {
                // Replays when playback has stopped or a hold ended, but only for a fresh
                // startState request (pendingIndex 0) or when autoRepeat is on.
                if ((!sprite.isPlaying() || paused)
                        && (GameConfig.pendingIndex == 0 || autoRepeat)) {
                    paused = false;
                    timeToAdvance = true;
                    if (lastSetIndex != 0 || timeToAdvance) {
                        sprite.currentTrack = "dummy";
                        sprite.play(GameConfig.setTable[GameConfig.setIndex],
                                GameConfig.frameTable[GameConfig.stateIndex]);
                        lastSetIndex = 0;
                    }
                    updateRepeat();
                }

                // frameTable[stateIndex] goes to setVolume again only when stateIndex changes.
                if (GameConfig.stateIndex != lastStateIndex) {
                    lastStateIndex = GameConfig.stateIndex;
                    sprite.setVolume(GameConfig.frameTable[lastStateIndex]);
                }
            }
        } else {
            // lastSetIndex 0 marks the state-driven set as loaded; only that one is stopped here,
            // and a pending set keeps playing.
            if (lastSetIndex == 0) {
                if (sprite.isPlaying()) {
                    sprite.stop();
                }
                lastSetIndex = -1;
            }
            lastStateIndex = 0;
        }
        // A pending set is played only when the state-driven channel is idle and pendingIndex
        // names a real set rather than -1 or 0.
        if (GameConfig.pendingAnim > 0
                && (GameConfig.stateIndex == 0 || !GameConfig.inputActive)
                && GameConfig.pendingIndex != -1
                && GameConfig.pendingIndex != 0) {
            if (lastSetIndex != GameConfig.pendingIndex) {
                sprite.play(GameConfig.setTable[GameConfig.pendingIndex],
                        GameConfig.frameTable[GameConfig.pendingAnim]);
                lastSetIndex = GameConfig.pendingIndex;
            }
            if (GameConfig.pendingAnim != lastStateIndex) {
                lastStateIndex = GameConfig.pendingAnim;
                sprite.setVolume(GameConfig.frameTable[lastStateIndex]);
            }
            sprite.start();
        }
        GameConfig.pendingIndex = -1;
    }

    /**
     * The first play of a set only records it; a later play of the same set with loopFlags false
     * clears inputActive, so start is skipped and the next update stops it.
     */
    public void updateRepeat() {
        if (lastRepeatSet == GameConfig.setIndex) {
            repeatCount++;
            if (!GameConfig.loopFlags[GameConfig.setIndex]
                    && repeatCount > 0) {
                GameConfig.inputActive = false;
            }
        } else {
            repeatCount = 0;
            lastRepeatSet = GameConfig.setIndex;
        }
        if (GameConfig.inputActive) {
            this.sprite.start();
        }
    }

    /**
     * Stops the sprite and forgets the loaded set, so the next play is not skipped; holdCounter
     * then counts down in update.
     */
    public synchronized void beginHold() {
        paused = true;
        sprite.stop();
        sprite.currentTrack = "d";
        lastSetIndex = -1;
        holdCounter = GameConfig.holdFrames
                * 1;
    }

    public void stop() {
        sprite.stop();
    }
}
