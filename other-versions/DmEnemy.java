/*
 * Defines the enemy actor that can grab and throw the actor in Scene.secondWorld (cast to
 * PenfoldEnemy wherever its mode is set), ride a carried object, kick, and show a one-time dialog.
 * loadAssets fills the static frame tables, which every instance shares, and unload releases them.
 * chooseAction picks one behaviour per call. While throwing, onKey sends keys to handleKey, which
 * can move, change the thrown actor's mode or let it go. The throwing and grabbing flags carry
 * state between calls: grabbing swallows all input, and throwing routes it to handleKey.
 */
import javax.microedition.lcdui.Image;

public class DmEnemy extends Actor {
   /**
    * Shared reference to the game's string table; showDialog reads entries 244 and 245 from it.
    */
   private static final String[] dialogText = Game.strings;
   final int hitLimit;
   static final int[] tailSequence =
         new int[] {3, 4};
   /**
    * Static, so all instances share it. loadAssets points it at the same array as frames, so
    * unload releases that table through both fields.
    */
   static Image[][] walkFrames =
      createFrames(2, 1);
   public void reset() {
      super.reset();
      // The dialog is armed only when the level id is 13; showDialog clears the flag after showing
      // it once.
      if(Stage.levelId == 13)
         dialogPending = true;
      else
         dialogPending = false;
      throwing = false;
      carriedObject = null;
      grabbing = false;
   }
   /**
    * Loads all assets.
    */
   public void loadAssets() {
      super.loadAssets();
      // The table is sized from frameCount as it stands at this moment, before the walk images are
      // loaded into it.
      frames = createFrames(2, frameCount);
      loadFrameSet(standFrames, "/DM_stand_", "/dm.sfs", true);
      loadFrameSet(frames,
            "/DM_walk_",
            "/dm.sfs",
            true);
      // Size comes from the first walk image, so this line needs loadFrameSet to have filled
      // frames[0][0].
      width = frames[0][0].getWidth();
      height = frames[0][0].getHeight();
      currentFrames = frames;
      walkFrames = frames;
      loadFrameSet(deadFrames,
            "/DM_dead_",
            "/dm.sfs",
            true);
      // The array is allocated only once and then kept across reloads.
      if(idleFrames == null)
         idleFrames = new Image[idleFrameCount];
      
      if(World.hasZipwire) {
         Util.log("Loading full zipwire, as this level uses zipwire objects.");
         loadFrameSet(zipGoFrames,
            "/DM_zip_go_",
            "/dm.sfs",
            true);
         loadFrameSet(zipUpFrames,
            "/DM_zip_up_",
            "/dm.sfs",
            true);
      } else {
         Util.log("Not loading zipwire, this level has no zipwire.");
      }
      Util.log("DM: LOW HEAP IDLE");
      // Only one idle image is loaded, and every idle slot points to it.
      idleFrames[0] =
         Util.loadImage("/DM_idle_0.png");
      for(int i = 1; i < idleFrameCount; i++) {
         idleFrames[i] = idleFrames[0];
      }
      // Two climb images fill the four slots in the order 0, 2, 0, 2. Row 1 shares row 0's images.
      climbFrames[0][0] =
         Util.loadImage("/DM_climb_0.png");
      climbFrames[0][1] =
         Util.loadImage("/DM_climb_2.png");
      climbFrames[0][2] = climbFrames[0][0];
      climbFrames[0][3] = climbFrames[0][1];
      for(int i = 0; i < climbFrames[0].length; i++)
         climbFrames[1][i] = climbFrames[0][i];
      throwFrames[0][0] =
            Util.loadImage("/DM_throw_2.png");
      throwFrames[0][1] =
            Util.loadImage("/DM_throw_4.png");
      for(int i = 0; i < throwFrames[0].length; i++)
         throwFrames[1][i] = throwFrames[0][i];
      // The bubble throw frames are loaded only when the second actor reports bubble capability.
      // startThrow and setPenfoldState use them whenever that actor is retreating.
      if(Scene.secondWorld.hasBubbleCapability()) {
         Util.log("Loading low DM frames for throwing penfold in bubble, as got capability on this level.");
         throwBubbleFrames[0][0] =
               Util.loadImage("/DM_throw_bubble_2.png");
         throwBubbleFrames[0][1] =
               Util.loadImage("/DM_throw_bubble_4.png");
         for(int i = 0; i < throwBubbleFrames[0].length; i++)
            throwBubbleFrames[1][i] = throwBubbleFrames[0][i];
      } else
         Util.log("Not loading low DM frames for throwing penfold in bubble, no capability on this level.");
      if(World.hasZipwire == true) {
         Util.log("Loading low zipwire, as this level uses zipwire objects.");
         loadFrameSet(zipFireFrames,
               "/DM_zip_fire_",
               "/dm.sfs",
               true);
         loadFrameSet(zipGunFrames,
               "/DM_zip_gun_",
               "/dm.sfs",
               true);
      } else
         Util.log("Not loading full zipwire, this level has no zipwire.");
      loadFrameSet(kickFrames,
            "/DM_kick_",
            "/dm.sfs",
            true);
         
      // Widest kick frame scaled to 80 percent with integer maths; a widest frame of 50 gives 40.
      maxFrameWidth = 0;
      for(int i = 0; i < kickFrames.length; i++)
         if(kickFrames[0][i].getWidth() > maxFrameWidth) {
            maxFrameWidth = kickFrames[0][i].getWidth();
         }
      maxFrameWidth =
         maxFrameWidth * 8 / 10;
      loadFrameSet(clamberFrames,
            "/DM_clamber_",
            "/dm.sfs",
            true);
      loadFrameSet(hitFrames,
            "/DM_hit_",
            "/dm.sfs",
            true);
      loadFrameSet(carryFrames,
            "/DM_carry_",
            "/dm.sfs",
            true);
      loadFrameSet(carryBubbleFrames,
            "/DM_carry_bubble_",
            "/dm.sfs",
            true);
      loadFrameArray(starFrames,
            "/DM_stars_",
            "/dm.sfs");
   }
   /**
    * Releases all assets.
    */
   public void unload() {
      releaseFrames(standFrames);
      releaseFrames(walkFrames);
      releaseFrames(frames);
      releaseFrames(currentFrames);
      releaseFrames(deadFrames);
      releaseImages(idleFrames);
      releaseFrames(kickFrames);
      releaseFrames(clamberFrames);
      releaseFrames(climbFrames);
      releaseFrames(throwFrames);
      releaseFrames(throwBubbleFrames);
      releaseFrames(carryFrames);
      releaseFrames(carryBubbleFrames);
      releaseFrames(hitFrames);
      releaseFrames(zipGoFrames);
      releaseFrames(zipUpFrames);
      releaseFrames(zipGunFrames);
      releaseFrames(zipFireFrames);
      super.unload();
   }
   /**
    * The sequences are per-instance index lists. pauseSequence plays kick frames 0,1,1,1,0 and
    * indexSequence plays clamber frames 0 to 4.
    */
   DmEnemy() {
      hitLimit = 5;
      throwing = false;
      pauseSequence = new int[] {0, 1, 1, 1, 0};
      indexSequence = new int[] {0, 1, 2, 3, 4};
      flying = true;
   }
   /**
    * True only when standing and the second actor is within one tile both vertically and
    * horizontally. With a 16-pixel tile, a dx of 20 fails.
    */
   boolean isPlayerInReach() {
      if(onGround == false)
         return false;
      if(Math.abs(posY - Scene.secondWorld.posY)
            > Physics.tileSize)
         return false;
      int dx = Scene.secondWorld.posX - posX;
      if(dx < 0)
         dx = -dx;
      if(dx > Physics.tileSize * 1)
         return false;
      return true;
   }
   /**
    * Snaps the second actor onto this one and stuns it before the throw animation starts. The
    * retreating flag picks the bubble frame set.
    */
   void startThrow() {
      Scene.secondWorld.setPosition(posX, posY);
      Scene.secondWorld.markStunned();
      throwing = true;
      if(Scene.secondWorld.retreating)
         setAnimation(throwSequence, throwBubbleFrames, 1);
      else
         setAnimation(throwSequence, throwFrames, 1);
   }
   /**
    * Stop throwing and release the secondary character.
    */
   void release() {
      // Puts the second actor a third of this actor's height above its feet, at the same x.
      Scene.secondWorld.setPosition(
            posX, posY - height / 3);
      Scene.secondWorld.clearStunned();
      throwing = false;
      setFrames(null);
   }
   /**
    * Tries to place the second actor half a width ahead in the facing direction. It falls back to
    * the own x when blockX stops short of that point.
    */
   void releaseCarried() {
      int startX = posX;
      final int offset = width / 2;
      int nearestX = posX + facing * offset;
      int nearestY = posY - height / 3;
      // fall back to the own position when the way ahead is blocked
      if(blockX(nearestX, startX, nearestY) != nearestX)
         nearestX = startX;
      Scene.secondWorld.setPosition(
            nearestX, nearestY);
      // If the chosen spot still collides, release() puts the actor back on this one's x instead.
      // Otherwise the actor takes the cage.
      if(Collision.collides(Scene.secondWorld)) {
         release();
         return;
      }
      Scene.secondWorld
            .takeCage();
   }
   /**
    * Assumes Scene.secondWorld is a PenfoldEnemy; the cast throws otherwise.
    */
   void setPenfoldState(int mode) {
      ((PenfoldEnemy)Scene.secondWorld)
            .mode = mode;
      if(Scene.secondWorld.retreating)
         setAnimation(penfoldSequence, throwBubbleFrames, 0);
      else
         setAnimation(penfoldSequence, throwFrames, 0);
   }
   /**
    * Order matters: dead, then carrying, then an ongoing throw, then starting a throw, then a kick
    * when on the ground with no pending target. Returns true when some action was started.
    */
   boolean chooseAction() {
      if(dead == true)
         return false;
      if(carriedObject != null) {
         zipwireAction();
         return true;
      }
      if(throwing) {
         setPenfoldState(1);
         return true;
      }
      if(throwing == false && isPlayerInReach()) {
         startThrow();
         return true;
      }
      if(dead == true)
         return false;
      if(onGround == false)
         return false;
      if(throwing == true)
         return false;
      if(pendingTarget != null)
         return false;
      playKick();
      return true;
   }
   final int[] pauseSequence;
   void playClamber() {
      setAnimation(indexSequence, clamberFrames, 0);
   }
   static Image[][] clamberFrames =
      createFrames(2, 5);
   static Image[][] zipUpFrames =
      createFrames(2, 3);
   static final int[] zipUpSequence =
         new int[] {0, 1, 2};
   static final int[] reverseSequence =
         new int[] {2, 1, 0};
   static Image[][] zipGoFrames =
      createFrames(2, 4);
   static final int[] fourFrameSequence =
         new int[] {0, 1, 2, 3};
   static final int[] singleFrame =
         new int[] {0};
   static Image[][] zipGunFrames =
      createFrames(2, 2);
   static final int[] descendingSequence =
         new int[] {3, 2, 1, 0};
   static Image[][] zipFireFrames =
      createFrames(2, 6);
   static final int[] finalFrame =
         new int[] {5}
   ;
   final int[] indexSequence;
   /**
    * Collects overlapping pickups ahead and shows the pending dialog.
    */
   void showDialog() {
      // Walks every world entity. Only pickups level with or ahead of the facing direction and
      // overlapping this actor count.
      for(int i = 0;
            i < World.instance.entities.length; i++) {
         final Entity entity =
               World.instance.entities[i];
         if(entity.isPickup()) {
            Pickup pickup = (Pickup)entity;
            final int sign =
               Util.signum(pickup.posX
                  - posX);
            if((sign == 0
                     || (sign == facing))) {
               final boolean overlap = isOverlapping(pickup);
               if(overlap) {
                  // Pickups of type 80 also count the touch and show the armed dialog once: two
                  // lines joined with a newline.
                  if(pickup.typeId == 80) {
                     pickup.touchCount++;
                     if(dialogPending) {
                        String s =
                              "" + "C~" + dialogText[244] + "\n";
                        s += "D~" + dialogText[245];
                        ChatBox.instance.showMessage(s);
                        dialogPending = false;
                     }
                  }
                  // Every overlapping pickup is collected, whatever its type.
                  pickup.collect(this);
               }
            }
         }
      }
   }
   /**
    * Key 5 re-runs chooseAction, 3 sets mode 3, 4 releases, and 1 or 2 step one pixel left or
    * right. Steps happen only during a throw.
    */
   void handleKey(int key) {
      if(key == 5) {
         chooseAction();
      } else if(key == 3) {
         setPenfoldState(3);
      } else if(key == 4) {
         release();
      } else if((key == 1 || key == 2)
            && throwing) {
         if(key == 1) {
            move(-1, 0, false);
            facing = -1;
         } else {
            move(1, 0, false);
            facing = 1;
         }
      }
   }
   boolean dialogPending;
   /**
    * Returns false without consuming the key while the penfold sequence plays toward a pending
    * target. Grabbing swallows every key.
    */
   public boolean onKey(int key) {
      if(currentSequence == penfoldSequence
            && pendingTarget != null)
         return false;
      if(grabbing)
         return true;
      if(throwing) {
         handleKey(key);
         return true;
      }
      return super.onKey(key);
   }
   void playKick() {
      setAnimation(pauseSequence
            , kickFrames, 0);
   }
   static Image[][] kickFrames =
      createFrames(2, 2);
   int maxFrameWidth;
   Grabbable carriedObject;
   boolean throwing;
   /**
    * Grab the object.
    */
   void grab(Grabbable target) {
      // Holds the target and shows one zip-gun frame. The grabbing flag then blocks input in onKey
      // until dropCarried.
      carriedObject = target;
      setAnimation(singleFrame,
            zipGunFrames, 0);
      grabbing = true;
   }
   /**
    * Clears grabbing but keeps carriedObject, so chooseAction still takes the zipwire branch.
    */
   void dropCarried() {
      setAnimation(zipUpSequence,
         zipUpFrames, 0);
      grabbing = false;
   }
   static Image[][] carryFrames =
   createFrames(2, 4);
   static Image[][] carryBubbleFrames =
   createFrames(2, 4);
   boolean grabbing;
   /**
    * Needs carriedObject to be non-null. It puts this actor 5 pixels below the object's y.
    */
   void hoverAbove() {
      posY = carriedObject.posY + 5;
   }
   /**
    * Drops the grabbed object.
    */
   void releaseCarriedObject() {
      if(carriedObject == null)
         return;
      carriedObject.drop();
      carriedObject = null;
   }
   /**
    * Keeps x between the object's x plus 1.5 tiles and its limit's x minus 1.5 tiles. With a
    * 16-pixel tile and an object at 100, x is at least 124. If that range is inverted, the upper
    * bound wins.
    */
   void clampToBounds() {
      final int x = Physics.tileSize * 3 / 2;
      if(posX < carriedObject.posX + x)
         posX = carriedObject.posX + x;
      if(posX > carriedObject.limit.posX - x)
         posX = carriedObject.limit.posX - x;
   }
   public String toString() {
      return "DM";
   }
}
