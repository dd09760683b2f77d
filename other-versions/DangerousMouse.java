/*
 * Defines an Actor that loads its own animation frames each level and, on the action key, chooses
 * whether to drop a held target, carry on a throw, pick up the player standing close by, or kick.
 * State carries between calls: throwPenfold sets throwing and endThrow clears it, startCarry and
 * releaseCarry toggle carrying, and dropTarget clears grabTarget. handleKey passes keys to
 * handleInput only while throwing, and swallows them while carrying. Many frame arrays are static,
 * so loadImages must fill them before any playFrames call, and unload frees them.
 */
import javax.microedition.lcdui.Image;

public class DangerousMouse extends Actor
{

    DangerousMouse()
    {
        climbHeight = 5;
        throwing = false;
        // bounceSteps plays the kick frames as 0,1,1,1,0, holding the middle frame for three
        // steps; indices plays the five clamber frames in order.
        bounceSteps = new int[] {
            0, 1, 1, 1, 0
        };
        indices = new int[] {
            0, 1, 2, 3, 4
        };
        canMove = true;
    }

    public void reset()
    {
        super.reset();
        // Level 13 sets hintShown so the hint message can appear once there.
        if (Level.levelId == 13)
            hintShown = true;
        else
            hintShown = false;
        // Clears throw and carry state after the base reset, so a restarted level never begins
        // mid-throw or with a target still held.
        throwing = false;
        grabTarget = null;
        carrying = false;
    }

    public void loadImages()
    {
        super.loadImages();
        walkFrames = loadFrames(2, walkFrameCount);
        // walkFrames must be allocated before loading because it is assigned here rather than
        // statically.
        loadFrames(standFrames, "/DM_stand_", "/dm.sfs", true);
        loadFrames(walkFrames, "/DM_walk_", "/dm.sfs", true);
        // Sprite size comes from the first walk frame, so the walk frames must load before this;
        // attemptClamber and endThrow offset the player from these sizes.
        spriteWidth = walkFrames[0][0].getWidth();
        spriteHeight = walkFrames[0][0].getHeight();
        jumpFrames = loadFrames(2, 5);
        loadFrames(jumpFrames, "/DM_jump_", "/dm.sfs", true);
        loadFrames(fallFrames, "/DM_fall_", "/dm.sfs", true);
        loadFrames(deadFrames, "/DM_dead_", "/dm.sfs", true);
        // idleFrames is allocated only on the first load and kept afterwards; unload empties it
        // with clearFrames rather than unloadFrames.
        if (idleFrames == null)
            idleFrames = new Image[idleCount];
        // Zipwire frames load only on levels with zipwire items, so they are null elsewhere and
        // must not be played.
        if (ItemManager.hasZipWire)
        {
            GameUtils.log("Loading full zipwire, as this level uses zipwire objects.");
            loadFrames(zipGoFrames, "/DM_zip_go_", "/dm.sfs", true);
            loadFrames(zipUpFrames, "/DM_zip_up_", "/dm.sfs", true);
        } else
        {
            GameUtils.log("Not loading zipwire, this level has no zipwire.");
        }
        loadFrames(idleFrames, "/DM_idle_", "/dm.sfs");
        loadFrames(climbFrames, "/DM_climb_", "/dm.sfs", false);
        loadFrames(throwFrames, "/DM_throw_", "/dm.sfs", true);
        // Bubble throw frames load only when the player has the bubble capability; throwPenfold
        // and throwCarriedPlayer use them when the player is inBubble.
        if (GameScreen.penfold.hasBubble())
        {
            GameUtils.log("Loading normal DM frames for throwing penfold in bubble, as got capability on this level.");
            loadFrames(throwBubbleFrames, "/DM_throw_bubble_", "/dm.sfs", true);
        } else
        {
            GameUtils.log("Not loading normal DM frames for throwing penfold in bubble, no capability on this level.");
        }
        if (ItemManager.hasZipWire)
        {
            GameUtils.log("Loading full zipwire, as this level uses zipwire objects.");
            loadFrames(zipFireFrames, "/DM_zip_fire_", "/dm.sfs", true);
            loadFrames(zipGunFrames, "/DM_zip_gun_", "/dm.sfs", true);
        } else
        {
            GameUtils.log("Not loading full zipwire, this level has no zipwire.");
        }
        loadFrames(kickFrames, "/DM_kick_", "/dm.sfs", true);
        // kickReach is 80% of the widest kick frame; for a widest frame of 30 it becomes 24.
        kickReach = 0;
        for (int i = 0; i < kickFrames.length; i++)
            if (kickFrames[0][i].getWidth() > kickReach)
                kickReach = kickFrames[0][i].getWidth();

        kickReach = (kickReach * 8) / 10;
        loadFrames(clamberFrames, "/DM_clamber_", "/dm.sfs", true);
        loadFrames(hitFrames, "/DM_hit_", "/dm.sfs", true);
        loadFrames(carryFrames, "/DM_carry_", "/dm.sfs", true);
        loadFrames(carryBubbleFrames, "/DM_carry_bubble_", "/dm.sfs", true);
        loadFrames(starFrames, "/DM_stars_", "/dm.sfs");
    }

    public void unload()
    {
        // Frees each frame set this actor loaded before the base class frees its own.
        unloadFrames(standFrames);
        unloadFrames(fallFrames);
        unloadFrames(walkFrames);
        unloadFrames(jumpFrames);
        unloadFrames(deadFrames);
        clearFrames(idleFrames);
        unloadFrames(kickFrames);
        unloadFrames(clamberFrames);
        unloadFrames(climbFrames);
        unloadFrames(throwFrames);
        unloadFrames(throwBubbleFrames);
        unloadFrames(carryFrames);
        unloadFrames(carryBubbleFrames);
        unloadFrames(hitFrames);
        unloadFrames(zipGoFrames);
        unloadFrames(zipUpFrames);
        unloadFrames(zipGunFrames);
        unloadFrames(zipFireFrames);
        super.unload();
    }

    /**
     * The player must be within one tile of this actor in both directions, and this actor must be
     * on the ground.
     */
    boolean isPlayerInRange()
    {
        // A mouse in the air never picks up the player.
        if (!onGround)
            return false;
        // With tileSize 16, a player at posY 100 and this actor at 120 differ by 20 and are out of
        // range; a difference of exactly 16 is still in range.
        if (Math.abs(posY - GameScreen.penfold.posY) > Game.tileSize)
            return false;
        int xDiff = GameScreen.penfold.posX - posX;
        if (xDiff < 0)
            xDiff = -xDiff;
        if (xDiff > Game.tileSize * 1)
            return false;
        return true;
    }

    void throwPenfold()
    {
        // Snaps the player onto this actor and calls releaseGrab before setting throwing, which
        // handleKey then uses to send keys to handleInput.
        GameScreen.penfold.setPosition(posX, posY);
        GameScreen.penfold.releaseGrab();
        throwing = true;
        if (GameScreen.penfold.inBubble)
            playFrames(penfoldState, throwBubbleFrames, 1);
        else
            playFrames(penfoldState, throwFrames, 1);
    }

    void endThrow()
    {
        // Places the player a third of the sprite height above the feet before release.
        int throwY = posY - spriteHeight / 3;
        GameScreen.penfold.setPosition(posX, throwY);
        // The position is set before release, so the player leaves from above this actor; clearing
        // throwing returns keys to the base class handler.
        GameScreen.penfold.release();
        throwing = false;
        clearFrames((Image[][]) null);
    }

    void attemptClamber()
    {
        int clamberX = posX;
        // With direction 1, spriteWidth 20 and posX 50, the forward point is 60; the height offset
        // matches endThrow.
        int clamberXW = posX + direction * (spriteWidth / 2);
        int clamberY = posY - spriteHeight / 3;
        // Uses the forward point only when clampX leaves it unchanged; otherwise the player stays
        // at this actor's x.
        if (clampX(clamberXW, clamberX, clamberY) == clamberXW)
            clamberX = clamberXW;
        GameScreen.penfold.setPosition(clamberX, clamberY);
        // If the player can reach a ledge from that spot, endThrow releases it there; otherwise it
        // falls from that point.
        if (Ledge.canReach(GameScreen.penfold))
        {
            endThrow();
        } else
        {
            GameScreen.penfold.fall();
        }
    }

    void throwCarriedPlayer(int throwDir)
    {
        // The cast to Player is needed to set throwDirection; chooseAction passes 1 and key 3
        // passes 3.
        Player player = (Player)GameScreen.penfold;
        player.throwDirection = throwDir;
        if (GameScreen.penfold.inBubble)
            playFrames(throwState, throwBubbleFrames, 0);
        else
            playFrames(throwState, throwFrames, 0);
    }

    /**
     * Checks run in order of precedence: drop a held target, keep throwing, pick up the player in
     * range, and only then kick.
     */
    boolean chooseAction()
    {
        if (locked)
            return false;
        if (grabTarget != null)
        {
            dropHeld();
            return true;
        }
        if (throwing)
        {
            throwCarriedPlayer(1);
            return true;
        }
        if (!throwing && isPlayerInRange())
        {
            throwPenfold();
            return true;
        }
        if (locked)
            return false;
        if (!onGround)
            return false;
        if (throwing)
            return false;
        if (holder != null)
            return false;
        // Reached only when grounded, not throwing and not held by a holder.
        playBounce();
        return true;
    }

    void playBounce()
    {
        playFrames(bounceSteps, kickFrames, 0);
    }

    void showHintOnCollide()
    {
        Enemy enemy = null;
        for (int i = 0; i < ItemManager.instance.items.length; i++)
        {
            GameObject actor = ItemManager.instance.items[i];
            if (!actor.isEnemy())
                continue;
            enemy = (Enemy)actor;
            // Enemies level with this actor (sign 0) or on the side it faces are checked; those
            // behind it are skipped.
            int enemyDirection = GameUtils.sign(enemy.posX - posX);
            if (enemyDirection != 0 && enemyDirection != direction)
                continue;
            if (inReach(enemy))
            {
                // Only an enemy whose timer equals exactly 80 raises hitCount and may trigger the
                // hint, but hurtBy runs for every enemy in reach whatever its timer.
                if (enemy.timer == 80)
                {
                    enemy.hitCount++;
                    if (hintShown)
                    {
                        String showMsg = "";
                        showMsg = showMsg + "C~" + DangerousMouse.texts[244] + '\n';
                        showMsg = showMsg + "D~" + DangerousMouse.texts[245];
                        Messenger.instance.send(showMsg);
                        // Clearing the flag shows the message at most once until reset arms it
                        // again.
                        hintShown = false;
                    }
                }
                enemy.hurtBy(this);
            }
        }

    }

    void handleInput(int key)
    {
        // Keys: 5 acts, 3 throws, 4 ends the throw, 1 and 2 walk left and right only while
        // throwing.
        if (key == 5)
            chooseAction();
        else
        if (key == 3)
            throwCarriedPlayer(3);
        else
        if (key == 4)
        {
            endThrow();
        } else
        {
            if (key != 1 && key != 2)
                return;
            if (throwing)
                if (key == 1)
                {
                    // Direction is set after the step, so facing follows the last key pressed.
                    move(-1, 0, false);
                    direction = -1;
                } else
                {
                    move(1, 0, false);
                    direction = 1;
                }
        }
    }

    /**
     * Returning true stops the key from reaching the base class, so keys are swallowed while
     * carrying.
     */
    public boolean handleKey(int key)
    {
        // In throwState while held by a holder, the key is neither handled here nor passed to the
        // base class.
        if (state == throwState && holder != null)
            return false;
        if (carrying)
        {
            return true;
        }
        if (throwing)
        {
            handleInput(key);
            return true;
        } else
        {
            return super.handleKey(key);
        }
    }

    void playClamber()
    {
        playFrames(indices, clamberFrames, 0);
    }

    void startCarry(Target target)
    {
        // grabTarget is set before carrying because alignAboveTarget and clampToTarget read it;
        // both need it non-null, so call them only between startCarry and dropTarget.
        grabTarget = target;
        playFrames(gunOrder, zipGunFrames, 0);
        carrying = true;
    }

    void releaseCarry()
    {
        // Plays the three zip-up frames forward and ends carrying, but leaves grabTarget set;
        // dropTarget clears it.
        playFrames(forwardOrder, zipUpFrames, 0);
        carrying = false;
    }

    void alignAboveTarget()
    {
        // Keeps this actor 13 pixels below the target's y while it is held.
        posY = grabTarget.posY + 13;
    }

    void dropTarget()
    {
        // Does nothing when nothing is held, so repeated calls release the target only once.
        if (grabTarget == null)
        {
            return;
        } else
        {
            grabTarget.release();
            grabTarget = null;
            return;
        }
    }

    void clampToTarget()
    {
        // Keeps posX one and a half tiles inside both ends of the target's span.
        int clampMargin = Game.tileSize * 3 / 2;
        // With tileSize 16 the margin is 24; for a target at x 100 whose limit is at x 300, posX
        // stays within 124..276. If the span is narrower than two margins, the second check runs
        // last and posX ends at limit minus margin.
        if (posX < grabTarget.posX + clampMargin)
            posX = grabTarget.posX + clampMargin;
        if (posX > grabTarget.limit.posX - clampMargin)
            posX = grabTarget.limit.posX - clampMargin;
    }

    public String toString()
    {
        // Returns a fixed short tag instead of the default object description.
        return "DM";
    }

    /**
     * Armed by reset only on level 13 and cleared once the hint message is sent.
     */
    boolean hintShown;
    /**
     * Zero until loadImages measures the kick frames.
     */
    int kickReach;
    final int climbHeight;
    final int bounceSteps[], indices[];
    /**
     * True from throwPenfold until endThrow; chooseAction and handleKey both branch on it.
     */
    boolean throwing;
    /**
     * Static arrays are created when the class loads and filled later by loadImages, so every
     * instance shares the same frames.
     */
    static Image fallFrames[][] = loadFrames(2, 1);
    static Image kickFrames[][] = loadFrames(2, 2);
    static Image clamberFrames[][] = loadFrames(2, 5);
    static Image zipUpFrames[][] = loadFrames(2, 3);
    /**
     * Frame orders passed to playFrames: forwardOrder drives the zip-up frames and gunOrder the
     * zip-gun frames.
     */
    static final int forwardOrder[] = {
        0, 1, 2
    };
    static final int reverseOrder[] = {
        2, 1, 0
    };
    static Image zipGoFrames[][] = loadFrames(2, 4);
    static final int order4[] = {
        0, 1, 2, 3
    };
    static final int gunOrder[] = {
        0, 1, 2, 3
    };
    static Image zipGunFrames[][] = loadFrames(2, 4);
    static final int reversed4[] = {
        3, 2, 1, 0
    };
    static Image zipFireFrames[][] = loadFrames(2, 6);
    static final int lastFrame[] = {
        5
    };
    /**
     * Set by startCarry and cleared by dropTarget; chooseAction drops it before any other action.
     */
    Target grabTarget;
    boolean carrying;
    static Image carryFrames[][] = loadFrames(2, 4);
    static Image carryBubbleFrames[][] = loadFrames(2, 4);
    /**
     * Shared text table; entries 244 and 245 make up the hint message.
     */
    private static final String texts[] = GameConfig.texts;
    static final int altFrames[] = {
        3, 4
    };

}
