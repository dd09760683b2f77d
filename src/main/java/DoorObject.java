/*
 * Models a door that opens while dm, penfold or a colliding baddie stands in its span, or when its
 * level flag is raised, and copies that state onto the level's path data. The constructor loads
 * the shared image pair and stores the flag index. init finds the two vertical path segments
 * beside the door, adjusts them, then runs tick to set the first state. Each tick sets isOpen and
 * switches LevelRenderer.pathActive for both linked segments off while open and on while shut. The
 * static instance and lastInstance hold the first and last door to run init since the latest
 * construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DoorObject
   extends Entity
{
   /**
    * Shared by every door in the level; draw picks one of the pair by isOpen.
    */
   private static Image openDoorImage;
   private static Image lockedDoorImage;
   private boolean isOpen;
   private boolean wasTriggered;
   /**
    * Indices into LevelRenderer.instance.paths of the two linked segments, -1 until init finds
    * them. They are reset only in the constructor, so once both are found a later init leaves the
    * outer loop at once and the paths are not moved again.
    */
   private int firstLinkIndex;
   private int secondLinkIndex;
   /**
    * Span between the x values of the two linked segments, filled in by init.
    */
   private int leftBound;
   private int rightBound;
   private boolean isTall;
   private static DoorObject instance;
   private static DoorObject lastInstance;

   /**
    * The fourth argument is the flag index kept in layer. Images are static and load only when
    * null, so the first door built after freeImages decides which image pair every door in the
    * level draws. isTall is only ever set on levels 21 and 22.
    */
   DoorObject(int posX, int posY, int type, int layer)
   {
      super(posX, posY, type);
      // Reset on each construction; init then sets them again from the doors that init.
      instance = null;
      lastInstance = null;
      this.isOpen = false;
      this.layer = layer;
      this.isTall = false;

      if (LevelData.currentLevel == 21 || LevelData.currentLevel == 22)
      {
         if (openDoorImage == null)
         {
            openDoorImage = GameUtil.loadImage("/object_door_open.png");
         }

         if (lockedDoorImage == null)
         {
            lockedDoorImage = GameUtil.loadImage("/object_door_locked.png");
         }

         if (this.layer == 28 || this.layer == 29 || this.layer == 24 || this.layer == 25)
         {
            this.isTall = true;
         }
      }
      else
      {
         if (openDoorImage == null)
         {
            openDoorImage = GameUtil.loadImage("/object_door_open_tall.png");
         }

         if (lockedDoorImage == null)
         {
            lockedDoorImage = GameUtil.loadImage("/object_door_locked_tall.png");
         }
      }

      this.width = lockedDoorImage.getWidth();
      this.height = lockedDoorImage.getHeight();
      this.firstLinkIndex = -1;
      this.secondLinkIndex = -1;
   }

   public final void init()
   {
      this.isOpen = false;

      if (instance == null)
      {
         instance = this;
      }

      lastInstance = this;

      short[][] paths = LevelRenderer.instance.paths;
      int range = LevelData.scaledSize;
      // A vertical segment counts as beside the door when its x lies within two door widths of
      // posX.
      int checkDist = this.width << 1;
      int i = 0;

      // Find the two vertical path segments beside the door and lower their free ends by a tile
      search:
      for (; i < paths.length && this.secondLinkIndex < 0; ++i)
      {
         short[] seg = paths[i];

         // Steps over consecutive (x, y) point pairs; the bound keeps j + 3 inside the array, so a
         // path holding one point yields no segment.
         for (int j = 0; j < seg.length - 2; j += 2)
         {
            short x1 = seg[j];
            short y1 = seg[j + 1];
            short x2 = seg[j + 2];
            short y2 = seg[j + 3];

            if (x1 == x2 && Math.abs(x1 - this.posX) <= checkDist)
            {
               // One end must sit at posY or at posY + range. With posY 100 and range 16, ends at
               // 100 or 116 match.
               if (y1 == this.posY || y1 - range == this.posY || y2 == this.posY ||
                      y2 - range == this.posY)
               {
                  // The first match and the second give the two bounds, in either order in
                  // paths.
                  if (this.firstLinkIndex >= 0)
                  {
                     this.secondLinkIndex = i;
                     this.rightBound = Math.max(this.leftBound, x1);
                     this.leftBound = Math.min(this.leftBound, x1);

                     // Only the first two y values of each linked path, [1] and [3], are tested
                     // and moved, and a value already at posY or posY + range is kept. With
                     // tileSize 16 and posY 100, a y of 60 becomes 44 and a y of 116 stays.
                     if (paths[this.firstLinkIndex][1] != this.posY &&
                            paths[this.firstLinkIndex][1] - range != this.posY)
                     {
                        paths[this.firstLinkIndex][1] -= LevelRenderer.tileSize;
                     }

                     if (paths[this.firstLinkIndex][3] != this.posY &&
                            paths[this.firstLinkIndex][3] - range != this.posY)
                     {
                        paths[this.firstLinkIndex][3] -= LevelRenderer.tileSize;
                     }

                     if (paths[this.secondLinkIndex][1] != this.posY &&
                            paths[this.secondLinkIndex][1] - range != this.posY)
                     {
                        paths[this.secondLinkIndex][1] -= LevelRenderer.tileSize;
                     }

                     if (paths[this.secondLinkIndex][3] != this.posY &&
                            paths[this.secondLinkIndex][3] - range != this.posY)
                     {
                        paths[this.secondLinkIndex][3] -= LevelRenderer.tileSize;
                     }

                     break search;
                  }

                  this.firstLinkIndex = i;
                  this.leftBound = x1;
               }
            }
         }
      }

      // One tick here makes isOpen and pathActive agree with the flag and nearby characters before
      // the first frame.
      this.tick();
   }

   public final void freeImages()
   {
      // The next door constructed reloads them, using the image pair its own level selects.
      openDoorImage = null;
      lockedDoorImage = null;
   }

   public final void draw(Graphics g)
   {
      Image img;

      if (this.isOpen)
      {
         img = openDoorImage;
      }
      else
      {
         img = lockedDoorImage;
      }

      GameUtil.drawSprite(g, img, this.posX, this.posY, 1);
   }

   private boolean isPlayerInRange(Hero person)
   {
      // The vertical spans [posY - height, posY] of person and door must overlap, and touching
      // edges count.
      if (person.posY < this.posY - this.height)
      {
         return false;
      }

      if (person.posY - person.height > this.posY)
      {
         return false;
      }

      // Without both linked segments there is no span, so nobody is ever in range.
      if (this.firstLinkIndex < 0)
      {
         return false;
      }

      if (this.secondLinkIndex < 0)
      {
         return false;
      }

      // The left edge is exclusive and the right edge inclusive: with bounds 40 and 80, x 40 fails
      // and x 80 passes.
      if (person.posX <= this.leftBound)
      {
         return false;
      }

      if (person.posX > this.rightBound)
      {
         return false;
      }

      return true;
   }

   public final void tick()
   {
      boolean oldFlag = Level.instance.flags[this.layer];
      boolean open;

      if (this.isPlayerInRange(GameScreen.dm) || this.isPlayerInRange(GameScreen.penfold))
      {
         open = true;
      }
      else
      {
         // Walks the baddie linked list and stops at the first one overlapping the door.
         Baddie baddie = Baddie.firstBaddie;
         boolean inRange = false;

         while (baddie != null)
         {
            if (this.collidesWith(baddie))
            {
               inRange = true;

               break;
            }

            baddie = baddie.nextBaddie;
         }

         // On level 19 baddies never hold the door open; only the flag, dm or penfold can.
         if (inRange && LevelData.currentLevel != 19)
         {
            open = true;
         }
         else
         {
            open = Level.instance.flags[this.layer];

            // On the tick when the flag first reads true, the door only records it and, if not
            // tall, has the renderer focus on it. It returns before isOpen and pathActive change,
            // so the door shows open one tick later, once wasTriggered already matches.
            if (this.wasTriggered != open && open && oldFlag)
            {
               this.wasTriggered = open;

               if (!this.isTall)
               {
                  LevelRenderer.instance.focusIfVisible(this);
               }

               return;
            }

            // Follows the flag while it stays or falls, so a later rise starts the one-tick delay
            // again.
            this.wasTriggered = open;
         }
      }

      this.isOpen = open;

      if (this.firstLinkIndex >= 0)
      {
         // An open door sets its linked segments inactive in pathActive; a shut door makes them
         // active again.
         LevelRenderer.instance.pathActive[this.firstLinkIndex] = !this.isOpen;
      }

      if (this.secondLinkIndex >= 0)
      {
         LevelRenderer.instance.pathActive[this.secondLinkIndex] = !this.isOpen;
      }
   }

   /**
    * Doors react only to flags and nearby characters and can never be activated directly.
    */
   public final boolean canActivate()
   {
      return false;
   }

   public final void activate()
   {
   }
}
