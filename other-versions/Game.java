/*
 * Runs the playing field of a level: camera, tile drawing and the per-frame update of the objects
 * and items in view. The loader steps copy the tile map, line data, tile sheet and background from
 * the Level object. activate sets loaded, and only then do update and paint do any work. Each
 * update moves the camera by one of four routes: free scrolling, a tour of Marker objects, a timed
 * focus on one object, or following GameScreen.dm. It then recomputes a view rectangle padded by a
 * margin and updates the objects and items inside it unless panning is set. paint stacks
 * background, tiles, items, objects, scenes, overlays, borders, a full-screen flash and a stripe
 * transition, and start must run after loading so the camera first snaps to its target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {
   /**
    * When set, paint also draws every polyline in lines, coloured by type, with its index at its
    * first point.
    */
   boolean showLines;
   /**
    * Set by loadTiles to a quarter of tileSize, so 6 for 24-pixel tiles.
    */
   static int quarterTileSize;
   /**
    * Set by computeMargin to 40% of the view width.
    */
   static int marginX;
   static int baseTileSize;
   /**
    * Pixel size of one square map tile, and of one cell in the tile sheet.
    */
   public static int tileSize;
   /**
    * Map size in tiles (mapColumns, mapRows) and in pixels (mapWidth, mapHeight), all set by
    * loadTiles from the tile map.
    */
   static int mapColumns;
   static int mapWidth;
   static int mapRows;
   static int mapHeight;
   /**
    * Largest camera position that keeps the view inside the map. It is negative when the map is
    * smaller than the view, and clampCamera then centres the map instead of using it.
    */
   int maxCameraX;
   int maxCameraY;
   /**
    * Rows of tile indices; drawTiles skips negative entries.
    */
   short[][] tileMap;
   /**
    * Each entry is a flat array of x,y pairs in world pixels, drawn by drawLines as a polyline.
    */
   short[][] lines;
   /**
    * One flag per line, all set true by resetLineFlags; drawLines uses it to pick the colour of
    * lines whose type is neither 1 nor 2.
    */
   boolean[] lineFlags;
   short[][] secondLayer;
   short[] lineTypes;
   /**
    * World position of the top-left corner of the view; it goes negative on an axis where the map
    * is smaller than the view.
    */
   int cameraX;
   int cameraY;
   /**
    * Camera position at the end of the last paint.
    */
   int lastCameraX;
   int lastCameraY;
   /**
    * When set (and free scrolling is off), updateCamera leaves the camera where it is.
    */
   boolean cameraLocked;
   /**
    * Pixels per update moved while free scrolling; activate sets it to half a tile, 12 for
    * 24-pixel tiles.
    */
   int scrollSpeed;
   /**
    * Camera position saved by enterFreeScroll and restored by exitFreeScroll.
    */
   int savedCameraX;
   int savedCameraY;
   /**
    * Free-scroll direction per axis: -1, 0 or 1.
    */
   int scrollDirX;
   int scrollDirY;
   static Game instance;
   Image tilesImage;
   /**
    * Updates each marker stays targeted during the tour; its text appears when the countdown
    * reaches markerTextDelay, a third of the way from the end.
    */
   static final int markerDelay;
   static final int markerTextDelay;
   /**
    * Counts down from markerDelay, but only on updates where the camera did not move.
    */
   int markerTimer;
   boolean loaded;
   boolean focusing;
   /**
    * True while the camera tours the Marker objects in index order.
    */
   boolean markerSequence;
   /**
    * Index of the next marker nextMarker looks for.
    */
   int markerIndex;
   ItemManager items;
   ObjectTypes objectTypes;
   /**
    * Object the camera centres on when no timed focus is running.
    */
   GameObject followTarget;
   /**
    * Object a timed focus pans to; null when no focus is set.
    */
   GameObject focusTarget;
   static final int longFocusTime;
   static final int shortFocusTime;
   static final int halfFocusTime;
   /**
    * Remaining focus updates; it only counts down once the camera is within a tile of the focus
    * target.
    */
   int focusTimer;
   /**
    * While set, update skips the object and item updates, so the scene holds still during a pan or
    * transition.
    */
   boolean panning;
   /**
    * Hint index to show near the end of the current focus, or -1 for none.
    */
   int pendingHint;
   /**
    * While positive, each clampCamera call shifts the camera a tile up or down in turn.
    */
   int shakeTimer;
   /**
    * Padding around the view; viewLeft..viewBottom is the view rectangle in world pixels widened
    * by it on every side, and it bounds which objects are updated and drawn.
    */
   int viewMargin;
   int viewLeft;
   int viewRight;
   int viewTop;
   int viewBottom;
   /**
    * Number of consecutive updateCamera calls in which the camera did not move; the marker
    * countdown waits while it is 0.
    */
   int stillFrames;
   static final int[] scratch;
   /**
    * Height of the playfield in pixels, taken from the screen height in the constructor.
    */
   int viewHeight;
   Level level;
   boolean started;
   Image backgroundImage;
   /**
    * While set, updateCamera only applies the scroll direction and skips markers, focus and
    * following.
    */
   boolean freeScroll;
   /**
    * swapFrom and swapTo are parallel lists; setupTileSwap copies them into tileSwap, which maps a
    * tile index to its replacement, with 0 meaning keep the tile.
    */
   byte[] swapFrom;
   byte[] swapTo;
   byte[] tileSwap;
   /**
    * Index of the item flag that must be set for tile swapping to take effect.
    */
   int swapFlagIndex;
   boolean swapEnabled;
   /**
    * Pixel position of each tile inside the tile sheet, indexed by tile number.
    */
   int[] tileOffsetX;
   int[] tileOffsetY;
   /**
    * Number of flashes still to draw; drawFlash only counts down on the paints where it draws.
    */
   int flashFrames;
   /**
    * Vertical distance between transition stripes, which is also the largest height a stripe
    * reaches.
    */
   static final int stripeSpacing;
   /**
    * Transition phase: 0 when idle, otherwise 1 to 3 as handled in drawTransition.
    */
   int transitionState;
   int stripeHeight;
   String transitionText;

   /**
    * Builds the tile-offset tables and the item, object-type and level holders, and registers this
    * object as the shared instance that updateView and other classes read.
    */
   Game() {
      tileSize = 24;
      this.stillFrames = 0;
      this.swapFrom = new byte[]{42, 43, 44, 51, 52, 53, 61, 62, 90, 91, 95, 96, 104, 105};
      this.swapTo = new byte[]{60, 70, 71, 69, 79, 80, 88, 89, 100, 101, 97, 98, 106, 107};
      this.tileSwap = new byte[256];
      this.tileOffsetX = new int[270];
      this.tileOffsetY = new int[270];
      instance = this;
      tileSize = 24;
      this.items = new ItemManager();
      this.objectTypes = new ObjectTypes();
      int tile = 0;

      // source offsets of each tile in the tile sheet (9 tiles per row)
      for(int row = 0; row < 30; ++row) {
         for(int col = 0; col < 9; ++col) {
            // For example, tile 10 is column 1 of row 1, so its offsets are (24, 24).
            this.tileOffsetX[tile] = col * tileSize;
            this.tileOffsetY[tile] = row * tileSize;
            ++tile;
         }
      }

      this.viewHeight = GameConfig.screenHeight;
      this.loaded = false;
      this.level = new Level();
   }

   /**
    * Resets focus and flash state and snaps the camera onto GameScreen.dm. If any markers are
    * active, it starts the marker tour at index 0, and nextMarker snaps again to marker 0. Must
    * follow loading, because updateCamera reads the map limits.
    */
   void start() {
      this.flashFrames = 0;
      this.freeScroll = false;
      this.pendingHint = -1;
      this.cameraLocked = false;
      this.focusing = false;
      this.markerTimer = 0;
      this.followTarget = GameScreen.dm;
      this.clearFocus();
      // Snapping rather than easing puts the view on the target at once, so a level does not open
      // with a long pan.
      this.updateCamera(true);
      this.stillFrames = 0;
      if(Marker.activeCount > 0) {
         this.markerSequence = true;
         this.markerIndex = 0;
         this.nextMarker();
      }

      this.updateView();
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
      this.started = false;
   }

   /**
    * The step argument is not used; resetting loaded stops update and paint until activate runs
    * again.
    */
   void clearState(int step) {
      this.loaded = false;
      this.markerSequence = false;
      Marker.activeCount = 0;
   }

   /**
    * Like the other loader steps that take a step argument, this ignores the argument and catches
    * and discards any exception the level throws, so the next step still runs.
    */
   void loadLevelData(int step) {
      try {
         this.level.loadData(step);
      } catch (Exception ex) {
      }

   }

   void prepareLevel(int step) {
      try {
         this.level.prepare();
      } catch (Exception ex) {
      }

   }

   void loadLevelMap(int step) {
      try {
         this.level.loadMap();
      } catch (Exception ex) {
      }

   }

   void loadLevelObjects(int step) {
      try {
         this.level.loadObjects();
      } catch (Exception ex) {
      }

   }

   /**
    * Backgrounds 2 pixels tall or less are dropped, so drawBackground only fills the level colour.
    * A null path keeps whatever image was loaded before.
    */
   void loadBackground(int index) {
      try {
         if(Level.backgroundPaths[index] != null) {
            this.backgroundImage = GameUtils.loadImage(Level.backgroundPaths[index]);
         }

         if(this.backgroundImage != null && this.backgroundImage.getHeight() <= 2) {
            this.backgroundImage = null;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Shares the level's arrays rather than copying them and derives the map and camera limits. For
    * example, a map of 40 columns by 20 rows gives mapWidth 960 and mapHeight 480, and with a view
    * 240 wide maxCameraX is 720. A missing tile sheet throws before the sizes are set, and the
    * catch discards it.
    */
   void loadTiles(int step) {
      try {
         this.tileMap = this.level.tileMap;
         this.lines = this.level.lines;
         this.lineFlags = new boolean[this.lines.length];
         this.resetLineFlags();
         this.secondLayer = this.level.secondLayer;
         this.lineTypes = this.level.lineTypes;
         this.tilesImage = GameUtils.loadTileImage("/tiles.sfs", this.level.tilesetIndex);
         if(this.tilesImage == null) {
            throw new Exception("Could not load level tile graphics.");
         }

         mapRows = this.tileMap.length;
         mapColumns = this.tileMap[0].length;
         quarterTileSize = tileSize / 4;
         mapWidth = mapColumns * tileSize;
         mapHeight = mapRows * tileSize;
         this.maxCameraX = mapWidth - GameConfig.viewWidth;
         this.maxCameraY = mapHeight - this.viewHeight;
      } catch (Exception ex) {
      }

   }

   /**
    * For example, a view 240 pixels wide gives a margin of 96.
    */
   void computeMargin(int step) {
      try {
         marginX = GameConfig.viewWidth * 4 / 10;
      } catch (Exception ex) {
      }

   }

   void initObjectTypes(int step) {
      try {
         ObjectTypes.initTypes();
      } catch (Exception ex) {
      }

   }

   void loadItems(int step) {
      try {
         ItemManager.instance.loadItems(Level.itemData);
      } catch (Exception ex) {
      }

   }

   void finishLevel(int step) {
      try {
         this.level.finishLoading();
      } catch (Exception ex) {
      }

   }

   void resetObjects(int step) {
      try {
         this.objectTypes.resetInstances();
      } catch (Exception ex) {
      }

   }

   /**
    * Must be the last loader step: setting loaded is what lets update and paint run.
    */
   void activate(int step) {
      try {
         this.setupTileSwap();
         this.scrollSpeed = tileSize / 2;
         this.loaded = true;
      } catch (Exception ex) {
      }

   }

   void idleStep(int step) {
   }

   /**
    * Swapping needs both the per-level switch from setupTileSwap and the item flag it selected.
    */
   boolean isSwapActive() {
      if(!this.swapEnabled) {
         return false;
      } else if(!this.items.getFlag(this.swapFlagIndex)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Clears the swap table, then picks the controlling item flag for levels 8 to 10 (flag 0 for
    * any other level). It fills the table only for levels 8 to 11, so level 11 swaps on item flag
    * 0.
    */
   void setupTileSwap() {
      for(int i = 0; i < this.tileSwap.length; ++i) {
         this.tileSwap[i] = 0;
      }

      switch(Level.currentLevel) {
      case 8:
         this.swapFlagIndex = 7;
         break;
      case 9:
         this.swapFlagIndex = 16;
         break;
      case 10:
         this.swapFlagIndex = 5;
         break;
      default:
         this.swapFlagIndex = 0;
      }

      switch(Level.currentLevel) {
      case 8:
      case 9:
      case 10:
      case 11:
         for(int i = 0; i < this.swapFrom.length; ++i) {
            this.tileSwap[this.swapFrom[i]] = this.swapTo[i];
         }

         this.swapEnabled = true;
         return;
      default:
         this.swapEnabled = false;
         return;
      }
   }

   /**
    * Scans the item instances for a Marker (object type 8) whose index equals markerIndex, then
    * follows it and restarts the countdown. Markers must therefore be numbered 0, 1, 2 and so on
    * without gaps; when no match is found the tour ends. Only marker 0 is snapped to; later
    * markers are eased toward.
    */
   void nextMarker() {
      for(int i = 0; i < ItemManager.instance.instances.length; ++i) {
         if(ItemManager.instance.instances[i].objectType == 8) {
            Marker marker = (Marker)ItemManager.instance.instances[i];
            if(marker.index == this.markerIndex) {
               ++this.markerIndex;
               this.followTarget = marker;
               this.focusing = true;
               this.markerTimer = markerDelay;
               if(marker.index == 0) {
                  this.updateCamera(true);
               }
               return;
            }
         }
      }

      this.endMarkers();
   }

   /**
    * Ends the marker tour: hides any open menu, destroys Enemy.cachedSelf if present, and hands
    * the camera back to GameScreen.dm.
    */
   void endMarkers() {
      if(MenuSystem.instance.visible) {
         MenuSystem.instance.hide();
      }

      if(Enemy.cachedSelf != null) {
         Enemy.cachedSelf.destroy();
      }

      this.markerSequence = false;
      this.markerTimer = 0;
      this.followTarget = GameScreen.dm;
   }

   /**
    * Shows the level text for the marker being followed; strings of two characters or fewer are
    * treated as no text.
    */
   void showMarkerText() {
      if(this.followTarget == null) {
         return;
      } else if(this.followTarget.objectType != 8) {
         return;
      } else {
         int index = ((Marker)this.followTarget).index;
         String text = this.level.getMarkerText(index);
         if(text.length() > 2) {
            MenuSystem.instance.show(text);
         }

      }
   }

   /**
    * Each line array holds points as x,y pairs; segment k joins point k-1 to point k. For example,
    * 6 shorts are 3 points, giving segments 1 and 2. Coordinates are shifted by the camera into
    * screen space.
    */
   void drawLines(Graphics g) {
      if(this.lines == null) {
         return;
      } else {
         GameUtils.instance.setClipToScreen(g);
         GameUtils.instance.setClipToScreen(g);

         for(int i = 0; i < this.lines.length; ++i) {
            short[] line = this.lines[i];
            if(this.lineTypes[i] == 1) {
               g.setColor(65535);
            } else if(this.lineTypes[i] == 2) {
               g.setColor(65280);
            } else if(this.lineFlags[i]) {
               g.setColor(16711680);
            } else if(this.lineTypes[i] == 3) {
               g.setColor(16711935);
            } else {
               g.setColor(255);
            }

            for(int segment = 1; segment < line.length / 2; ++segment) {
               int xIndex = (segment - 1) * 2;
               int yIndex = xIndex + 1;
               short pointX = line[xIndex];
               int y1 = line[yIndex] - this.cameraY;
               int x1 = pointX - this.cameraX;
               if(segment == 1) {
                  // Anchor 20 is TOP|LEFT in the MIDP Graphics constants.
                  g.drawString("" + i, x1, y1, 20);
               }

               xIndex += 2;
               int nextYIndex = xIndex + 1;
               short nextX = line[xIndex];
               int y2 = line[nextYIndex] - this.cameraY;
               g.drawLine(x1, y1, nextX - this.cameraX, y2);
            }
         }

      }
   }

   /**
    * Clears the screen, fills the map area with the level colour, then draws the background image
    * clipped to the map area.
    */
   void drawBackground(Graphics g) {
      GameUtils.instance.setClipToScreen(g);
      GameUtils.instance.fillScreen(g, 0);
      if(Level.currentLevel >= Level.levelColors.length) {
         ;
      }

      g.setColor(Level.levelColors[Level.currentLevel]);
      int fillWidth = Math.min(mapWidth, GameConfig.viewWidth);
      int fillHeight = Math.min(mapHeight, this.viewHeight);
      g.fillRect(0, 0, fillWidth, fillHeight);
      if(this.backgroundImage == null) {
         return;
      } else {
         int width = this.backgroundImage.getWidth();
         int height = this.backgroundImage.getHeight();
         int x;
         int clipX;
         int clipWidth;
         int endX;
         if(mapWidth < GameConfig.viewWidth) {
            // A map narrower than the view sits centred, so the image is drawn once across the map
            // width without scrolling.
            x = (GameConfig.viewWidth - mapWidth) / 2;
            clipX = x;
            clipWidth = mapWidth;
            endX = x + mapWidth;
         } else {
            // background scrolls at half the camera speed
            x = -(this.cameraX / 2) % width;
            // The modulo keeps x between -width and 0. For example, cameraX 500 and an image 176
            // wide give -(250 % 176) = -74.
            clipX = 0;
            clipWidth = GameConfig.viewWidth;
            endX = GameConfig.viewWidth;
         }

         int clipY;
         int y;
         int endY;
         int clipHeight;
         if(mapHeight < this.viewHeight) {
            // A map shorter than the view is centred vertically, and an image shorter than the map
            // sits at the map's bottom edge.
            clipY = (this.viewHeight - mapHeight) / 2;
            y = clipY;
            if(height < mapHeight) {
               y = clipY + mapHeight - height;
            }

            endY = clipY + mapHeight;
            clipHeight = mapHeight;
         } else {
            // Bottom-aligns the image with the view. An image taller than the view also moves by
            // half of the camera's distance from the bottom of the map, held at 0 so its top never
            // drops below the top of the view.
            y = this.viewHeight - height;
            endY = this.viewHeight;
            clipHeight = this.viewHeight;
            clipY = 0;
            if(height > this.viewHeight) {
               y += (mapHeight - this.viewHeight - this.cameraY) / 2;
               if(y > 0) {
                  y = 0;
               }
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);

         while(true) {
            g.drawImage(this.backgroundImage, x, y, 20);
            x += width;
            if(x > endX) {
               y += height;
               if(y > endY) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Outside levels 8 to 10, overlay i shows while item flag i+1 is set, except overlay 3, which
    * shows while flag 3 is clear; for example, overlay 2 reads flags[3]. In levels 8 to 10,
    * overlay 0 shows while swapping is inactive, overlay 1 while it is active, and the others
    * never show.
    */
   boolean isOverlayVisible(int index) {
      if(Level.currentLevel != 8 && Level.currentLevel != 9 && Level.currentLevel != 10) {
         int next = index + 1;
         if(index == 3) {
            return !ItemManager.instance.flags[next - 1];
         } else {
            return ItemManager.instance.flags[next];
         }
      } else if(index == 0) {
         return !this.isSwapActive();
      } else if(index == 1) {
         return this.isSwapActive();
      } else {
         return false;
      }
   }

   void drawOverlays(Graphics g) {
      for(int i = 0; i < Level.overlayCounts[Level.currentLevel]; ++i) {
         if(this.isOverlayVisible(i)) {
            this.drawTiles(g, this.level.overlays[i], true);
         }
      }

   }

   /**
    * Keeps the longer of the pending and requested flash lengths, so a short flash never cuts off
    * a longer one.
    */
   void flash(int frames) {
      if(frames > this.flashFrames) {
         this.flashFrames = frames;
      }

   }

   void drawItemOverlay(Graphics g) {
      this.items.drawOverlay(g, this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
   }

   /**
    * Order is the stacking order: each layer draws over the previous one. The camera is recorded
    * after the world layers, before the screen-wide flash and transition.
    */
   void paint(Graphics g) {
      if(!this.loaded) {
         return;
      } else {
         this.drawBackground(g);
         this.drawTiles(g, this.tileMap, false);
         this.items.drawItems(g, this.items.instances, this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
         this.objectTypes.drawLevel1(g, this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
         GameScreen.instance.drawScenes(g);
         this.drawOverlays(g);
         if(this.showLines) {
            this.drawLines(g);
         }

         this.drawBorders(g);
         this.lastCameraX = this.cameraX;
         this.lastCameraY = this.cameraY;
         this.drawFlash(g);
         this.drawTransition(g);
      }
   }

   /**
    * Starts a transition from zero-height stripes; drawTransition advances it once per paint.
    */
   void startTransition(String text) {
      this.stripeHeight = 0;
      this.transitionState = 1;
      this.transitionText = text;
   }

   /**
    * Draws horizontal stripes every stripeSpacing pixels, then advances the phase. With a spacing
    * of 20 the stripes grow for 10 paints, items refresh once while the screen is covered, and
    * they shrink for 10 more paints before the text appears.
    */
   void drawTransition(Graphics g) {
      if(this.transitionState == 0) {
         return;
      } else {
         int height = this.stripeHeight;

         for(int y = 0; y < GameConfig.screenHeight; y += stripeSpacing) {
            g.fillRect(0, y, GameConfig.viewWidth, height);
         }

         // 1: stripes grow, 2: refresh items, 3: stripes shrink and show the text
         switch(this.transitionState) {
         case 1:
            this.stripeHeight += 2;
            if(this.stripeHeight >= stripeSpacing) {
               this.stripeHeight = stripeSpacing;
               this.transitionState = 2;
            }
            break;
         case 2:
            this.items.updateItems(this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
            this.transitionState = 3;
            break;
         case 3:
            this.stripeHeight -= 2;
            if(this.stripeHeight <= 0) {
               this.stripeHeight = 0;
               this.transitionState = 0;
               // Clearing panning here lets objects and items update again once the screen is
               // uncovered.
               this.panning = false;
               MenuSystem.instance.show(this.transitionText);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Draws only on even blink counts, so flashFrames counts painted flashes, not paints.
    */
   void drawFlash(Graphics g) {
      if(GameScreen.instance.blinkCounter % 2 != 0) {
         return;
      } else if(this.flashFrames <= 0) {
         return;
      } else {
         --this.flashFrames;
         g.setColor(16777215);
         GameUtils.instance.setClipToScreen(g);
         g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      }
   }

   /**
    * Blacks out the bands outside a map smaller than the view, matching the centring done in
    * clampCamera and drawBackground.
    */
   void drawBorders(Graphics g) {
      g.setClip(0, 0, GameConfig.viewWidth, this.viewHeight);
      if(mapHeight < this.viewHeight) {
         int border = (this.viewHeight - mapHeight) / 2;
         g.setColor(0);
         g.fillRect(0, 0, GameConfig.viewWidth, border);
         g.fillRect(0, this.viewHeight - border, GameConfig.viewWidth, border);
      }

      if(mapWidth < GameConfig.viewWidth) {
         int border = (GameConfig.viewWidth - mapWidth) / 2;
         g.setColor(0);
         g.fillRect(0, 0, border, this.viewHeight);
         g.fillRect(GameConfig.viewWidth - border, 0, border, this.viewHeight);
      }

   }

   /**
    * Cycles tiles in a three-tile range [first, last] by frame (0 to 2), wrapping back by 3; other
    * tiles are returned unchanged. For example, with range 207 to 209 and frame 2, tile 208
    * becomes 210 and wraps to 207.
    */
   int animateTile(int tile, int first, int last, int frame) {
      if(tile < first) {
         return tile;
      } else if(tile > last) {
         return tile;
      } else {
         int result = tile + frame;
         if(result > last) {
            result -= 3;
         }

         return result;
      }
   }

   void drawTiles(Graphics g, short[][] tiles, boolean animate) {
      // Advances every 2 frames through 0, 1, 2.
      int frame = GameScreen.instance.frameCount / 2 % 3;
      int variant = 1;
      // Levels 13 to 15 always animate with the two 207 to 213 ranges; levels 8 to 10 always
      // animate with the 113 to 115 range.
      if(Level.currentLevel != 13 && Level.currentLevel != 14 && Level.currentLevel != 15) {
         if(Level.currentLevel == 8 || Level.currentLevel == 9 || Level.currentLevel == 10) {
            variant = 0;
            animate = true;
         }
      } else {
         variant = 1;
         animate = true;
      }

      try {
         if(this.tilesImage.getWidth() < 10) {
            return;
         }

         // Starts at the tile under the camera's top-left corner. For example, cameraX 50 gives
         // column 2 drawn at x -2. With a negative camera, division rounds toward zero, and the
         // col/row >= 0 check skips cells before the map.
         int startCol = this.cameraX / tileSize;
         int startRow = this.cameraY / tileSize;
         int startX = startCol * tileSize - this.cameraX;
         int y = startRow * tileSize - this.cameraY;
         // The column count comes from tileMap even when an overlay is passed, so overlays are
         // read over the same width.
         int columns = this.tileMap[0].length;
         boolean swap = this.swapEnabled;
         if(!this.items.getFlag(this.swapFlagIndex)) {
            swap = false;
         }

         int tile = -2;
         int row = startRow;

         while(y < this.viewHeight) {
            int x = startX;
            int col = startCol;

            while(x < GameConfig.viewWidth) {
               if(row < mapRows && col < mapColumns) {
                  if(col >= columns) {
                     break;
                  }

                  try {
                     if(col >= 0 && row >= 0) {
                        tile = tiles[row][col];
                        if(tile >= 0) {
                           // A swap replacement takes precedence, and a swapped tile is not
                           // animated.
                           if(swap) {
                              byte swapped = this.tileSwap[tile];
                              if(swapped != 0) {
                                 tile = swapped;
                              }
                           } else if(animate) {
                              if(variant != 0) {
                                 tile = this.animateTile(tile, 207, 209, frame);
                                 tile = this.animateTile(tile, 211, 213, frame);
                              } else {
                                 tile = this.animateTile(tile, 113, 115, frame);
                              }
                           }

                           int sourceX = this.tileOffsetX[tile];
                           int sourceY = this.tileOffsetY[tile];
                           // Clips to one cell and draws the whole sheet shifted so that only this
                           // tile's region lands in it.
                           g.setClip(x, y, tileSize, tileSize);
                           g.drawImage(this.tilesImage, x - sourceX, y - sourceY, 20);
                        }
                     }
                  } catch (Exception ex) {
                     if(tile >= this.tileOffsetX.length) {
                        ;
                     }

                     try {
                        tile = tiles[row][col];
                     } catch (Exception ex2) {
                     }
                  }
               }

               x += tileSize;
               ++col;
            }

            y += tileSize;
            ++row;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * The margin is the smaller of the half view sizes. For example, half sizes 120 and 160 give
    * 120, and camera (100, 0) then yields the rectangle left -20, right 460, top -120 and bottom
    * 440 for a 240 by 320 view.
    */
   void updateView() {
      this.viewMargin = Math.min(GameConfig.halfViewWidth, GameConfig.halfViewHeight);
      this.viewLeft = -this.viewMargin;
      this.viewRight = GameConfig.viewWidth + this.viewMargin;
      this.viewTop = -this.viewMargin;
      this.viewBottom = instance.viewHeight + this.viewMargin;
      this.viewLeft += instance.cameraX;
      this.viewRight += instance.cameraX;
      this.viewTop += instance.cameraY;
      this.viewBottom += instance.cameraY;
   }

   /**
    * Camera first, so that the view rectangle and the object updates use this frame's position.
    */
   void update() {
      if(!this.loaded) {
         return;
      } else {
         this.updateCamera(false);
         this.updateView();
         if(!this.panning) {
            this.objectTypes.updateInstances(this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
            this.items.updateItems(this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
         }

         this.level.update();
      }
   }

   void focusBriefly(GameObject target) {
      this.startFocus(target, shortFocusTime);
   }

   void focusWithHint(GameObject target, int hint) {
      this.startFocus(target, shortFocusTime);
      this.pendingHint = hint;
   }

   void focusLong(GameObject target) {
      this.startFocus(target, longFocusTime);
   }

   /**
    * Halts the main object and marks panning, which pauses object updates until reachedFocus sees
    * the camera arrive.
    */
   void startFocus(GameObject target, int time) {
      GameScreen.dm.halt();
      this.focusing = true;
      this.panning = true;
      this.focusTimer = time;
      this.focusTarget = target;
   }

   boolean isFocusing() {
      return this.focusTimer > 0;
   }

   void cancelFocus() {
      if(this.focusTimer <= 0) {
         return;
      } else {
         this.clearFocus();
      }
   }

   /**
    * Shows the pending hint if its text is longer than two characters, and consumes it either way.
    */
   void showPendingHint() {
      if(this.pendingHint < 0) {
         return;
      } else {
         String text = this.level.getHint(this.pendingHint);
         if(text.length() > 2) {
            MenuSystem.instance.show(text);
         }

         this.pendingHint = -1;
      }
   }

   /**
    * Clearing the focus target returns the camera to followTarget on the next update.
    */
   void clearFocus() {
      this.pendingHint = -1;
      this.focusTimer = 0;
      this.focusTarget = null;
      this.focusing = false;
      this.panning = false;
   }

   /**
    * Computes the clamped camera position that would centre the target and reports arrival when
    * the camera is within one tile on both axes. An axis on which the map fits the screen always
    * counts as arrived. Arrival also clears panning, so objects resume while the focus timer runs.
    */
   boolean reachedFocus() {
      if(this.focusTarget == null) {
         return true;
      } else {
         int targetX = this.focusTarget.worldX - GameConfig.halfViewWidth;
         int targetY = this.focusTarget.worldY - GameConfig.halfViewHeight;
         if(targetX < 0) {
            targetX = 0;
         }

         if(targetY < 0) {
            targetY = 0;
         }

         if(targetX > this.maxCameraX) {
            targetX = this.maxCameraX;
         }

         if(targetY > this.maxCameraY) {
            targetY = this.maxCameraY;
         }

         int dx = Math.abs(targetX - this.cameraX);
         int dy = Math.abs(targetY - this.cameraY);
         if(mapWidth <= GameConfig.screenWidth) {
            dx = 0;
         }

         if(mapHeight <= GameConfig.screenHeight) {
            dy = 0;
         }

         if(dx > tileSize) {
            return false;
         } else if(dy > tileSize) {
            return false;
         } else {
            this.panning = false;
            return true;
         }
      }
   }

   /**
    * Moves scrollSpeed pixels per axis in the set direction, held within 0 and the max camera
    * values.
    */
   void scrollFree() {
      this.cameraX += this.scrollDirX * this.scrollSpeed;
      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      if(this.cameraX > this.maxCameraX) {
         this.cameraX = this.maxCameraX;
      }

      this.cameraY += this.scrollDirY * this.scrollSpeed;
      if(this.cameraY < 0) {
         this.cameraY = 0;
      }

      if(this.cameraY > this.maxCameraY) {
         this.cameraY = this.maxCameraY;
      }

   }

   /**
    * The timer only runs once the camera has reached the target. The hint shows with 2 updates
    * left, and at 0 the focus is cleared.
    */
   void updateFocus() {
      if(this.focusTimer <= 0) {
         return;
      } else if(!this.reachedFocus()) {
         return;
      } else {
         --this.focusTimer;
         if(this.focusTimer == 2) {
            this.showPendingHint();
         }

         if(this.focusTimer > 0) {
            return;
         } else {
            this.clearFocus();
         }
      }
   }

   /**
    * Counts the marker stay down and shows its text at markerTextDelay; at 0 it moves on to the
    * next marker. On level 19 it also waits until Enemy.cachedSelf reports ready.
    */
   void updateMarker() {
      if(this.markerTimer <= 0) {
         return;
      } else if(Level.currentLevel != 19 || Enemy.cachedSelf.isReady()) {
         // the timer only runs while the camera stands still
         if(this.stillFrames == 0) {
            return;
         }

         --this.markerTimer;
         if(this.markerTimer == markerTextDelay) {
            this.showMarkerText();
         }

         if(this.markerTimer == 0) {
            this.nextMarker();
         }
      }
   }

   /**
    * Markers and focus are advanced first, so the target chosen reflects this update; a running
    * focus outranks followTarget. Snap jumps straight to the target; otherwise scratchInts eases
    * toward it by at most two tiles per update.
    */
   void updateCamera(boolean snap) {
      if(this.freeScroll) {
         this.scrollFree();
      } else if(!this.cameraLocked) {
         this.updateMarker();
         this.updateFocus();
         int oldX = this.cameraX;
         int oldY = this.cameraY;
         GameObject target;
         if(this.focusTimer > 0) {
            target = this.focusTarget;
         } else {
            target = this.followTarget;
         }

         int targetX = target.worldX - GameConfig.viewWidth / 2;
         int targetY = target.worldY - this.viewHeight / 2;
         if(snap) {
            this.cameraX = targetX;
            this.cameraY = targetY;
         } else {
            int[] position = this.scratchInts(this.cameraX, this.cameraY, targetX, targetY, tileSize * 2);
            this.cameraX = position[0];
            this.cameraY = position[1];
         }

         // While following GameScreen.dm (and its hStart is unset), dm is kept no lower than three
         // quarters of the view height. For example, a view 320 tall gives 240, so dm at y 700
         // with cameraY 400 pulls the camera to 460.
         if(target == GameScreen.dm && !GameScreen.dm.hStart && this.followTarget.worldY > this.cameraY + (this.viewHeight - this.viewHeight / 4)) {
            this.cameraY = this.followTarget.worldY - (this.viewHeight - this.viewHeight / 4);
         }

         this.clampCamera();
         // Compared after clamping, so a camera pressed against a map edge counts as still.
         if(oldX == this.cameraX && oldY == this.cameraY) {
            ++this.stillFrames;
         } else {
            this.stillFrames = 0;
         }
      }
   }

   /**
    * Moves from a fraction numerator/denominator of the gap toward to, but at least one pixel. For
    * example, 0 toward 10 at 1/2 gives 5, and 0 toward 1 gives 1 although the step rounds to 0.
    */
   int approach(int from, int to, int numerator, int denominator) {
      int diff = to - from;
      int step = diff * numerator / denominator;
      if(diff != 0) {
         if(step != 0) {
            from += step;
         } else if(diff > 0) {
            ++from;
         } else {
            --from;
         }
      }

      return from;
   }

   /**
    * Within twice maxStep it halves the gap on each axis; farther away it moves exactly maxStep
    * along the direction, scaled by the approximate distance. For example, dx 300, dy 0 and
    * maxStep 48 move 48 pixels in x. Returns a new array each call.
    */
   int[] scratchInts(int fromX, int fromY, int toX, int toY, int maxStep) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int distance = GameUtils.instance.approxHypot(dx, dy);
      if(distance <= maxStep * 2) {
         int x = this.approach(fromX, toX, 1, 2);
         int y = this.approach(fromY, toY, 1, 2);
         return new int[]{x, y};
      } else {
         int stepX = dx * maxStep / distance;
         int stepY = dy * maxStep / distance;
         return new int[]{fromX + stepX, fromY + stepY};
      }
   }

   /**
    * Even timer values shift the camera up a tile, odd values shift it down.
    */
   void applyShake() {
      if(this.shakeTimer <= 0) {
         return;
      } else {
         if(this.shakeTimer > 0) {
            --this.shakeTimer;
         }

         if(this.shakeTimer % 2 == 0) {
            this.cameraY -= tileSize;
         } else {
            this.cameraY += tileSize;
         }

      }
   }

   /**
    * A map smaller than the view on an axis gets a negative camera that centres it. For example, a
    * map 192 wide in a 240 view gives cameraX -24, matching 24-pixel border bars. On taller maps
    * the shake is applied before the clamp, so at the top or bottom edge it is cut off.
    */
   void clampCamera() {
      if(mapWidth < GameConfig.viewWidth) {
         this.cameraX = (mapWidth - GameConfig.viewWidth) / 2;
      } else if(this.cameraX < 0) {
         this.cameraX = 0;
      } else if(this.cameraX > this.maxCameraX) {
         this.cameraX = this.maxCameraX;
      }

      if(mapHeight < this.viewHeight) {
         this.cameraY = (mapHeight - this.viewHeight) / 2;
         this.applyShake();
      } else {
         this.applyShake();
         if(this.cameraY < 0) {
            this.cameraY = 0;
         } else if(this.cameraY > this.maxCameraY) {
            this.cameraY = this.maxCameraY;
         }
      }

   }

   void release() {
      this.unloadTiles();
      this.backgroundImage = null;
   }

   /**
    * Clearing loaded stops update and paint before the tile sheet is dropped.
    */
   void unloadTiles() {
      this.loaded = false;
      this.tilesImage = null;
      this.level.getCachedLevelLabel();
   }

   /**
    * All lines start flagged.
    */
   void resetLineFlags() {
      for(int i = 0; i < this.lineFlags.length; ++i) {
         this.lineFlags[i] = true;
      }

   }

   void followMainScene() {
      this.followTarget = GameScreen.dm;
   }

   /**
    * On level 0, objects of type 13 and group 13 whose worldY is greater than GameScreen.dm's are
    * not focused on.
    */
   boolean isIgnored(GameObject object) {
      if(Level.currentLevel == 0 && object.objectType == 13 && object.groupType == 13 && GameScreen.dm.worldY < object.worldY) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ignored during the first 5 frames and for excluded objects. With no focus it focuses briefly
    * on the object. A focus on GameScreen.secondaryObject or GameScreen.tertiaryObject is never
    * replaced, and a repeat of the same object does nothing.
    */
   void considerFocus(GameObject object) {
      if(GameScreen.instance.frameCount < 5) {
         return;
      } else if(this.isIgnored(object)) {
         return;
      } else if(this.focusTarget == null) {
         this.focusBriefly(object);
      } else if(this.focusTarget != GameScreen.secondaryObject && this.focusTarget != GameScreen.tertiaryObject) {
         if(this.focusTarget == object) {
            return;
         }

         // only switch to objects that are no farther from the main object than the current target
         int currentDistance = GameUtils.instance.approxHypot(this.focusTarget.worldX - GameScreen.dm.worldX, this.focusTarget.worldY - GameScreen.dm.worldY);
         if(GameUtils.instance.approxHypot(object.worldX - GameScreen.dm.worldX, object.worldY - GameScreen.dm.worldY) > currentDistance) {
            return;
         }

         this.focusBriefly(object);
      }
   }

   /**
    * Saves the camera so exitFreeScroll can put it back, and starts with no direction.
    */
   void enterFreeScroll() {
      if(this.freeScroll) {
         return;
      } else {
         this.savedCameraX = this.cameraX;
         this.savedCameraY = this.cameraY;
         this.scrollDirX = 0;
         this.scrollDirY = 0;
         this.freeScroll = true;
         GameScreen.instance.enterState();
      }
   }

   void exitFreeScroll() {
      if(!this.freeScroll) {
         return;
      } else {
         this.cameraX = this.savedCameraX;
         this.cameraY = this.savedCameraY;
         this.scrollDirX = 0;
         this.scrollDirY = 0;
         this.freeScroll = false;
         GameScreen.instance.enterState();
      }
   }

   /**
    * Only a nonzero component changes; a zero component keeps its previous direction, so left then
    * up gives a diagonal until stopScroll.
    */
   void setScrollDirection(int dx, int dy) {
      if(dx > 0) {
         this.scrollDirX = 1;
      } else if(dx < 0) {
         this.scrollDirX = -1;
      }

      if(dy > 0) {
         this.scrollDirY = 1;
      } else if(dy < 0) {
         this.scrollDirY = -1;
      }

   }

   void stopScroll() {
      this.scrollDirX = 0;
      this.scrollDirY = 0;
   }

   /**
    * Keys 1 to 4 scroll left, right, up and down; any other key is ignored.
    */
   void handleScrollKey(int key) {
      switch(key) {
      case 1:
         this.setScrollDirection(-1, 0);
         return;
      case 2:
         this.setScrollDirection(1, 0);
         return;
      case 3:
         this.setScrollDirection(0, -1);
         return;
      case 4:
         this.setScrollDirection(0, 1);
         return;
      default:
      }
   }

   static {
      // The timings scale with GameConfig.timeUnit. For example, 30 gives markerDelay 45,
      // markerTextDelay 15, longFocusTime 60, shortFocusTime 20, halfFocusTime 10 and
      // stripeSpacing 30.
      baseTileSize = 24;
      tileSize = 24;
      markerDelay = GameConfig.timeUnit * 3 / 2;
      markerTextDelay = markerDelay / 3;
      longFocusTime = GameConfig.timeUnit * 2;
      shortFocusTime = GameConfig.timeUnit * 1 * 2 / 3;
      halfFocusTime = shortFocusTime / 2;
      scratch = new int[10];
      stripeSpacing = GameConfig.timeUnit;
   }
}
