import javax.microedition.lcdui.Image;

/**
 * Hero subclass run as an NPC. The frame tables are static, so every instance shares them:
 * loadImages fills them and freeImages releases them for the whole class.
 */
public final class ClimbingEnemy
   extends Hero
{
   private static final String[] labels = GameConfig.labels;

   static final int[] climbFrames2 = new int[] {
      3, 4
   };

   boolean carryingPenfold = false;

   static Image[][] carryFrames;

   private int[] kickSequence = {
      0, 1, 1, 1, 0
   };

   static Image[][] kickFrames;

   int kickReach;

   private int[] clamberSequence = {
      0, 1, 2, 3, 4
   };

   static Image[][] clamberFrames;

   static Image[][] zipUpFrames;

   private static int[] zipUpSequence = {
      0, 1, 2
   };

   static Image[][] zipGoFrames;

   static Image[][] zipGunFrames;

   private static int[] zipGunSequence = new int[] {
      0, 1, 2, 3
   };

   static Image[][] zipFireFrames;

   static final int[] fireRows = new int[] {
      5
   };

   ZipHook grabbedTarget;

   boolean onHook;

   static Image[][] carryPoseFrames;

   static Image[][] carryBubbleFrames;

   private boolean hintPending;

   ClimbingEnemy()
   {
      this.isNpc = true;
   }

   /**
    * Resets per-level state. The boss hint is armed only on level 13. Any grab, hold or pending
    * lift left over from before is dropped.
    */
   public final void init()
   {
      super.init();

      if (LevelData.currentLevel == 13)
      {
         this.hintPending = true;
      }
      else
      {
         this.hintPending = false;
      }

      this.carryingPenfold = false;
      this.grabbedTarget = null;
      this.onHook = false;
   }

   public final void loadImages()
   {
      super.loadImages();
      // Allocated before loading so loadFrameSet has an array to fill. Width and height below are
      // read from its first frame, so this load must come first.
      this.walkFrames = createFrameSet(2, walkFrameCount);
      loadFrameSet(this.idleFrames, "/DM_stand_", GameConfig.dmPackFile, true);
      loadFrameSet(this.walkFrames, "/DM_walk_", GameConfig.dmPackFile, true);

      this.width = this.walkFrames[0][0].getWidth();
      this.height = this.walkFrames[0][0].getHeight();
      this.jumpFrames = this.walkFrames;
      // From here carryFrames and jumpFrames refer to the same array as walkFrames, replacing the
      // 2 by 1 set built in the static block. As a result, freeImages clears that one array several
      // times.
      carryFrames = this.walkFrames;
      loadFrameSet(this.deadFrames, "/DM_dead_", GameConfig.dmPackFile, true);

      // Allocated once and kept for later loads. Every one of the idleImageCount slots points at
      // the same idle image.
      if (fidgetImages == null)
      {
         fidgetImages = new Image[idleImageCount];
      }

      GameUtil.log("DM: LOW HEAP IDLE");

      fidgetImages[0] = GameUtil.loadImageSafe("/DM_idle_0.png");

      for (int i = 1; i < idleImageCount; ++i)
      {
         fidgetImages[i] = fidgetImages[0];
      }

      ladderFrames[0][0] = GameUtil.loadImageSafe("/DM_climb_0.png");
      ladderFrames[0][1] = GameUtil.loadImageSafe("/DM_climb_2.png");
      // Four climb slots reuse two images in the order 0, 2, 0, 2, and row 1 copies row 0 entry
      // for entry. The throw tables below follow the same pattern.
      ladderFrames[0][2] = ladderFrames[0][0];
      ladderFrames[0][3] = ladderFrames[0][1];

      for (int i = 0; i < ladderFrames[0].length; ++i)
      {
         ladderFrames[1][i] = ladderFrames[0][i];
      }

      throwFrames[0][0] = GameUtil.loadImageSafe("/DM_throw_2.png");
      throwFrames[0][1] = GameUtil.loadImageSafe("/DM_throw_4.png");

      for (int i = 0; i < throwFrames[0].length; ++i)
      {
         throwFrames[1][i] = throwFrames[0][i];
      }

      bubbleThrowFrames[0][0] = GameUtil.loadImageSafe("/DM_throw_bubble_2.png");
      bubbleThrowFrames[0][1] = GameUtil.loadImageSafe("/DM_throw_bubble_4.png");

      for (int i = 0; i < bubbleThrowFrames[0].length; ++i)
      {
         bubbleThrowFrames[1][i] = bubbleThrowFrames[0][i];
      }

      loadFrameSet(kickFrames, "/DM_kick_", GameConfig.dmPackFile, true);
      this.kickReach = 0;

      // kickFrames is built 2 by 2, so the row count used as the bound equals the number of frames
      // in row 0.
      for (int i = 0; i < kickFrames.length; ++i)
      {
         if (kickFrames[0][i].getWidth() > this.kickReach)
         {
            this.kickReach = kickFrames[0][i].getWidth();
         }
      }

      // Reach is 80% of the widest kick frame in integer math: a 50 px frame gives 40, and a 47 px
      // frame gives 37.
      this.kickReach = this.kickReach * 8 / 10;

      loadFrameSet(clamberFrames, "/DM_clamber_", GameConfig.dmPackFile, true);
      loadFrameSet(this.hurtFrames, "/DM_hit_", GameConfig.dmPackFile, true);
      loadFrameSet(zipUpFrames, "/DM_zip_up_", GameConfig.dmPackFile, true);
      loadFrameSet(zipGoFrames, "/DM_zip_go_", GameConfig.dmPackFile, true);
      loadFrameSet(zipGunFrames, "/DM_zip_gun_", GameConfig.dmPackFile, true);
      loadFrameSet(zipFireFrames, "/DM_zip_fire_", GameConfig.dmPackFile, true);
      loadFrameSet(carryPoseFrames, "/DM_carry_", GameConfig.dmPackFile, true);
      loadFrameSet(carryBubbleFrames, "/DM_carry_bubble_", GameConfig.dmPackFile, true);

      loadFrames(this.starFrames, "/DM_stars_", GameConfig.dmPackFile);
   }

   /**
    * Releases every frame table loaded in loadImages before the base class runs its own teardown.
    */
   public final void freeImages()
   {
      clearFrameSet(this.idleFrames);
      clearFrameSet(carryFrames);
      clearFrameSet(this.walkFrames);
      clearFrameSet(this.jumpFrames);
      clearFrameSet(this.deadFrames);
      Entity.clearFrames(this.fidgetImages, this.fidgetImages.length);
      clearFrameSet(kickFrames);
      clearFrameSet(clamberFrames);
      clearFrameSet(ladderFrames);
      clearFrameSet(throwFrames);
      clearFrameSet(bubbleThrowFrames);
      clearFrameSet(carryPoseFrames);
      clearFrameSet(carryBubbleFrames);
      clearFrameSet(this.hurtFrames);
      super.freeImages();
   }

   /**
    * True only on the ground and within one tile of penfold on both axes. With a 16 px tile, a
    * 16 px gap passes and a 17 px gap fails.
    */
   final boolean isPenfoldInRange()
   {
      if (!onGround)
      {
         return false;
      }

      if (Math.abs(this.posY - GameScreen.penfold.posY) > LevelRenderer.tileSize)
      {
         return false;
      }

      int xDist;

      if ((xDist = GameScreen.penfold.posX - this.posX) < 0)
      {
         xDist = -xDist;
      }

      if (xDist > LevelRenderer.tileSize)
      {
         return false;
      }

      return true;
   }

   final void putDownPenfold()
   {
      // Puts penfold a third of this body's height above its posY, the same height
      // releasePenfold uses.
      GameScreen.penfold.setPosition(this.posX, this.posY - this.height / 3);
      GameScreen.penfold.releaseHold();
      this.carryingPenfold = false;
      clearAnimation(null);
   }

   /**
    * Probes half a width ahead in the facing direction. That x is kept only when nudgeOffEdge
    * returns it unchanged; otherwise penfold is placed at this entity's own x.
    */
   final void releasePenfold()
   {
      int oldX = this.posX;
      int checkX = this.posX + this.facing * (this.width / 2);
      int checkY = this.posY - this.height / 3;

      if (nudgeOffEdge(checkX, oldX, checkY) == checkX)
      {
         oldX = checkX;
      }

      GameScreen.penfold.setPosition(oldX, checkY);
      GameScreen.penfold.launchFromDm();
   }

   private void throwPenfold(int type)
   {
      GameScreen.penfold.surface = type;

      // busy picks the bubble variant of the throw frames, both here and when a lift starts.
      if (GameScreen.penfold.busy)
      {
         setAnimation(this.throwRows, bubbleThrowFrames, 0);
      }
      else
      {
         setAnimation(this.throwRows, throwFrames, 0);
      }
   }

   /**
    * Returns true when it starts something. Priority order: act on a grabbed hook, end a lift
    * already held, start a lift when penfold is close, else kick. The kick needs ground contact
    * and no animation already playing.
    */
   final boolean performAction()
   {
      if (clinging)
      {
         return false;
      }

      if (this.grabbedTarget != null)
      {
         this.releaseZipLine();

         return true;
      }

      // A lift already in progress ends with surface type 1; button 3 in handleKey ends it with
      // type 3 instead.
      if (this.carryingPenfold)
      {
         this.throwPenfold(1);

         return true;
      }

      if (!this.carryingPenfold && isPenfoldInRange())
      {
         GameScreen.penfold.setPosition(this.posX, this.posY);
         GameScreen.penfold.holdStill();
         // Set before the lift animation so that handleKey routes the next buttons to the lift
         // controls.
         this.carryingPenfold = true;

         if (GameScreen.penfold.busy)
         {
            setAnimation(this.liftRows, bubbleThrowFrames, 1);
         }
         else
         {
            setAnimation(this.liftRows, throwFrames, 1);
         }

         return true;
      }

      if (clinging)
      {
         return false;
      }

      if (!onGround)
      {
         return false;
      }

      if (this.carryingPenfold)
      {
         return false;
      }

      if (this.currentAnim != null)
      {
         return false;
      }

      setAnimation(this.kickSequence, kickFrames, 0);

      return true;
   }

   /**
    * Bumps every hazard that is level with or in front of this entity, as facing decides, and that
    * canPushOff accepts. Each bump of a type 80 baddie adds one health.
    */
   final void kickHazards()
   {
      for (int i = 0; i < Level.instance.objects.length; ++i)
      {
         Entity ent;

         if ((ent = Level.instance.objects[i]).isHazard())
         {
            Baddie bad;
            int br;

            if (((br = GameUtil.sign((bad = (Baddie)ent).posX - this.posX)) == 0 ||
                 br == this.facing) &&
                this.canPushOff(bad))
            {
               if (bad.type == 80)
               {
                  ++bad.health;

                  // Cleared after showing, so the two-line hint appears at most once per level.
                  if (this.hintPending)
                  {
                     String bossHint = "";

                     bossHint = bossHint + "C~" + labels[244] + "\n";

                     bossHint = bossHint + "D~" + labels[245];
                     ChatBox.instance.show(bossHint);
                     this.hintPending = false;
                  }
               }

               bad.onBumped(this);
            }
         }
      }
   }

   /**
    * Input is ignored while the hurt animation plays and swallowed entirely while held on a hook.
    * During a lift every button is consumed, including unmapped ones, so the base class never sees
    * them.
    */
   public final boolean handleKey(int button)
   {
      if (this.animRows == this.throwRows && this.currentAnim != null)
      {
         return false;
      }

      if (this.onHook)
      {
         return true;
      }

      if (this.carryingPenfold)
      {
         switch (button)
         {
            case 5:
               this.performAction();

               break;
            case 3:
               this.throwPenfold(3);

               break;

            case 4:
               this.putDownPenfold();

               break;

            case 1:
            case 2:
               if (this.carryingPenfold)
               {
                  if (button == 1)
                  {
                     this.setVelocityX(-1, false);
                     this.facing = -1;
                  }
                  else
                  {
                     this.setVelocityX(1, false);
                     this.facing = 1;
                  }
               }

               break;
         }

         return true;
      }

      return super.handleKey(button);
   }

   final void startClamber()
   {
      setAnimation(clamberSequence, clamberFrames, 0);
   }

   /**
    * onHook stays true until leaveHook, so handleKey swallows all input while on the hook.
    */
   final void grabHook(ZipHook target)
   {
      this.grabbedTarget = target;
      setAnimation(zipGunSequence, zipGunFrames, 0);
      this.onHook = true;
   }

   final void leaveHook()
   {
      setAnimation(zipUpSequence, zipUpFrames, 0);
      this.onHook = false;
   }

   /**
    * Requires grabbedTarget to be set; this body rides 5 px below the target's posY.
    */
   final void hangBelowHook()
   {
      this.posY = this.grabbedTarget.posY + 5;
   }

   final void dropHook()
   {
      if (this.grabbedTarget == null)
      {
         return;
      }

      this.grabbedTarget.detach();
      this.grabbedTarget = null;
   }

   /**
    * Keeps x at least one and a half tiles inside the span from grabbedTarget to its partner; a 16
    * px tile gives 24 px. If the span is shorter than twice that, the partner clamp wins. Both
    * grabbedTarget and its partner must be set.
    */
   final void clampToHookSpan()
   {
      int clipRange = 3 * LevelRenderer.tileSize / 2;

      if (this.posX < this.grabbedTarget.posX + clipRange)
      {
         this.posX = this.grabbedTarget.posX + clipRange;
      }

      if (this.posX > this.grabbedTarget.partner.posX - clipRange)
      {
         this.posX = this.grabbedTarget.partner.posX - clipRange;
      }
   }

   public final String toString()
   {
      return "DM";
   }

   /**
    * The second argument sizes each row to the frames its sequence indexes. clamberSequence
    * reaches 4, so clamberFrames gets 5; zipUpSequence reaches 2, so zipUpFrames gets 3.
    */
   static
   {
      carryFrames = createFrameSet(2, 1);
      kickFrames = createFrameSet(2, 2);
      clamberFrames = createFrameSet(2, 5);
      zipUpFrames = createFrameSet(2, 3);
      zipGoFrames = createFrameSet(2, 4);
      zipGunFrames = createFrameSet(2, 4);
      zipFireFrames = createFrameSet(2, 6);
      carryPoseFrames = createFrameSet(2, 4);
      carryBubbleFrames = createFrameSet(2, 4);
   }
}
