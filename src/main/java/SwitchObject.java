/*
 * Implements a switch that the active hero toggles to set a Level flag, with variants for
 * particular levels. The constructor picks the image pair, decides whether the switch starts on
 * and whether it can be used only once, then publishes the starting flag. init marks it as type 6
 * so that notifyPairs can find switches sharing its layer. activate either flips the flag at once,
 * hands the flip to tick to apply after a screen wipe, or starts a countdown that tick finishes by
 * raising one of two paired flags. On level 18 the layer 30 switch also runs a static timer that
 * shows a message after countNearby reports something near it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SwitchObject
   extends Entity
{
   private static final String[] messages = GameConfig.labels;

   /**
    * Loaded once and shared by every ordinary switch until freeImages; the level 18, layer 30
    * switch uses the shared pair instead.
    */
   private static Image switchOnImage;
   private static Image switchOffImage;
   private static Image sharedOnImage;
   private static Image sharedOffImage;
   private Image onImage;
   private Image offImage;

   private boolean isOn;
   private boolean isMuseumSwitch;
   private boolean isPlayerSide;

   /**
    * Indexed by LevelData.levelTileSet for the current level; only index 0 names different images.
    */
   private static String[] onImagePaths = new String[] {
      "/sewer_obj_switch_on.png", "/obj_switch_on.png", "/obj_switch_on.png",
      "/obj_switch_on.png", "/obj_switch_on.png", "/obj_switch_on.png"
   };

   private static String[] offImagePaths = new String[] {
      "/sewer_obj_switch_off.png", "/obj_switch_off.png", "/obj_switch_off.png",
      "/obj_switch_off.png", "/obj_switch_off.png", "/obj_switch_off.png"
   };

   /**
    * Set for types 58 and 59. Once such a switch is activated, used stays true until init, and
    * both canActivate and activate refuse it.
    */
   private boolean isOneShot;
   private boolean used;
   /**
    * Static, so constructing any switch resets museumActive and museumTimer for every switch.
    * museumActive is true only on level 18, until the message has been shown.
    */
   private static boolean museumActive;
   private static int museumTimer;
   private boolean toggleRequested;
   /**
    * Ticks left in the two-flag handover. Only activate on level 22, layers 28 and 24, starts it.
    */
   private int delayTimer;

   SwitchObject(int posX, int posY, int type, int layer)
   {
      super(posX, posY, type);
      this.layer = layer;

      if (LevelData.currentLevel == 18 && this.layer == 30)
      {
         this.isMuseumSwitch = true;
      }

      if (this.isMuseumSwitch)
      {
         if (sharedOnImage == null)
         {
            sharedOnImage = GameUtil.loadImage("/museum_big_switch_on.png");
         }

         if (sharedOffImage == null)
         {
            sharedOffImage = GameUtil.loadImage("/museum_big_switch_off.png");
         }

         this.onImage = sharedOnImage;
         this.offImage = sharedOffImage;
      }
      else
      {
         if (switchOnImage == null)
         {
            switchOnImage = GameUtil.loadImage(onImagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
         }

         if (switchOffImage == null)
         {
            switchOffImage = GameUtil.loadImage(offImagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
         }

         this.onImage = switchOnImage;
         this.offImage = switchOffImage;
      }

      this.width = this.onImage.getWidth();
      this.height = this.onImage.getHeight();

      // Types 5 and 58 start off; every other type starts on.
      if (this.type != 5 && this.type != 58)
      {
         this.isPlayerSide = true;
      }
      else
      {
         this.isPlayerSide = false;
      }

      if (this.type != 59 && this.type != 58)
      {
         this.isOneShot = false;
      }
      else
      {
         this.isOneShot = true;
      }

      this.isOn = this.isPlayerSide;
      // Publishes the starting state to the flag at construction; init publishes it again.
      Level.instance.setFlag(this.layer, this.isOn, this);

      if (LevelData.currentLevel == 18)
      {
         museumActive = true;
      }
      else
      {
         museumActive = false;
      }

      museumTimer = 0;
   }

   public final void init()
   {
      this.toggleRequested = false;
      this.delayTimer = 0;
      // Every switch becomes type 6 after init, whatever type it was built with, and notifyPairs
      // looks for exactly that type.
      this.type = 6;
      this.used = false;
      Level.instance.setFlag(this.layer, this.isOn, this);
   }

   public final void freeImages()
   {
      // Clears both the instance and the static images; the next switch built reloads the pair it
      // needs.
      this.onImage = null;
      this.offImage = null;
      sharedOnImage = null;
      sharedOffImage = null;
      switchOnImage = null;
      switchOffImage = null;
   }

   public final void draw(Graphics g)
   {
      Image img;

      if (this.isOn)
      {
         img = this.onImage;
      }
      else
      {
         img = this.offImage;
      }

      GameUtil.setClipScreen(g);
      // Anchor 33 is Graphics.BOTTOM | HCENTER, so posX, posY minus the camera offset mark the
      // bottom centre of the image.
      g.drawImage(img, this.posX - LevelRenderer.instance.cameraX,
                  this.posY - LevelRenderer.instance.cameraY, 33);

      // Debug overlay that writes the flag index in white at the same point, anchored at the
      // text's top-left.
      if (LevelRenderer.instance.showPaths)
      {
         g.setColor(16777215);
         g.drawString("" + this.layer, this.posX - LevelRenderer.instance.cameraX,
                      this.posY - LevelRenderer.instance.cameraY, 20);
      }
   }

   /**
    * Counts down the delay started in activate. At the halfway tick penfold is acted on, and layer
    * 28 uses the opposite choice from other layers. At zero the partner flag (layer + 1) is raised
    * when off, or the own flag when on. With 20 delay frames, for example, the halfway action
    * happens at 10.
    */
   public final void tick()
   {
      if (this.delayTimer > 0)
      {
         --this.delayTimer;

         if (this.delayTimer == GameConfig.inputDelayFrames / 2)
         {
            if (this.layer == 28)
            {
               if (!this.isOn)
               {
                  GameScreen.penfold.beginBubbleHold();
               }
               else
               {
                  GameScreen.penfold.endBubbleHold();
               }
            }
            else if (this.isOn)
            {
               GameScreen.penfold.beginBubbleHold();
            }
            else
            {
               GameScreen.penfold.endBubbleHold();
            }
         }

         if (this.delayTimer == 0)
         {
            if (!this.isOn)
            {
               Level.instance.setFlag(this.layer + 1, true, this);
            }
            else
            {
               Level.instance.setFlag(this.layer, true, this);
            }
         }
      }

      if (this.toggleRequested)
      {
         // While wipeState is not 2, the rest of tick is skipped every frame, museum timer
         // included.
         if (LevelRenderer.instance.wipeState != 2)
         {
            return;
         }

         this.isOn = !this.isOn;
         Level.instance.setFlag(this.layer, this.isOn, this);
         this.toggleRequested = false;
      }

      if (!this.isMuseumSwitch)
      {
         return;
      }

      // A running timer counts down. At zero the message shows, the HUD flashes and museumActive
      // clears, so the message appears at most once until a switch is constructed again.
      if (museumTimer > 0)
      {
         --museumTimer;

         if (museumTimer == 0)
         {
            String text = "";

            text = text + "Q~" + messages[256];
            ChatBox.instance.show(text);
            HudRenderer.instance.flashTimer = HudRenderer.spacing;
            museumActive = false;
         }
      }
      else
      {
         if (!museumActive)
         {
            return;
         }

         int playersActive = GameUtil.countNearby(this.posX, this.posY, this.width);

         if (playersActive <= 0)
         {
            return;
         }

         // With inputDelayFrames 20, the message follows 40 ticks after something is first counted
         // nearby.
         museumTimer = GameConfig.inputDelayFrames << 1;
      }
   }

   public final boolean canActivate()
   {
      if (this.used)
      {
         return false;
      }

      // A spent one-shot switch never reports itself usable; otherwise the active hero must be
      // within width of it.
      return GameScreen.activeHero.isInRange(this.posX, this.posY, this.width);
   }

   private void notifyPairs()
   {
      // The level 18, layer 30 switch never copies its state to other switches.
      if (LevelData.currentLevel == 18 && this.layer == 30)
      {
         return;
      }

      for (int i = 0; i < Level.instance.objects.length; ++i)
      {
         Entity ent;
         SwitchObject sw;

         // Copies only the on/off look to other type 6 switches on the same layer; the flag itself
         // has already been set by activate.
         if ((ent = Level.instance.objects[i]) != this && ent.type == 6 &&
                (sw = (SwitchObject)ent).layer == this.layer)
         {
            sw.isOn = this.isOn;
         }
      }
   }

   public final void activate()
   {
      // Presses are ignored while a handover countdown runs.
      if (this.delayTimer > 0)
      {
         return;
      }

      if (this.used)
      {
         return;
      }

      // A one-shot switch is spent here, before any branch, so the deferred-toggle paths below
      // also use it up.
      if (this.isOneShot)
      {
         this.used = true;
      }

      // These levels show text and hand the toggle to tick, which waits for the screen wipe.
      if (LevelData.currentLevel == 13)
      {
         if (this.layer == 1)
         {
            LevelRenderer.instance.showTransitionText(new
                                                      StringBuffer().append("D~").append(messages[269]).toString());
            // notifyPairs is not reached on these paths, so other switches on this layer keep
            // their current look.
            this.toggleRequested = true;

            return;
         }

         if (this.layer == 2)
         {
            LevelRenderer.instance.showTransitionText(new
                                                      StringBuffer().append("D~").append(messages[270]).toString());
            this.toggleRequested = true;

            return;
         }
      }

      if (LevelData.currentLevel == 14 && this.layer == 1)
      {
         LevelRenderer.instance.showTransitionText(new
                                                   StringBuffer().append("D~").append(messages[271]).toString());
         this.toggleRequested = true;

         return;
      }

      this.isOn = !this.isOn;

      // Hands over between two flags. Turning off clears layer now and tick raises layer + 1 after
      // the delay; turning on clears layer + 1 and tick later raises layer. For inputDelayFrames
      // ticks both flags are false, and notifyPairs is skipped.
      if (LevelData.currentLevel == 22 && (this.layer == 28 || this.layer == 24))
      {
         this.delayTimer = GameConfig.inputDelayFrames;

         if (!this.isOn)
         {
            Level.instance.setFlag(this.layer, false, this);
         }
         else
         {
            Level.instance.setFlag(this.layer + 1, false, this);
         }

         return;
      }
      else if (LevelData.currentLevel == 18 && this.layer == 30)
      {
         // This switch sets no flag. Turning it on only reports to the HUD, and turning it off
         // does nothing more.
         if (this.isOn)
         {
            HudRenderer.instance.onSwitchCollected();
         }
      }
      else
      {
         // Ordinary switches copy isOn straight into their flag.
         Level.instance.setFlag(this.layer, this.isOn, this);
      }

      this.notifyPairs();
   }
}
