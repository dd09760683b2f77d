/*
 * Draws a tile-scrolled level and steers its camera. Each frame it swaps two off-screen images,
 * copies last frame's picture shifted by the camera movement, and redraws only tiles not stamped
 * in the previous frame, then draws objects, items, screens, letterbox bars, a white flash and a
 * wipe on top. The camera follows a focus entity with easing and also supports timed cut-aways to
 * another entity, an intro script that walks through Marker objects, a free-pan mode and a
 * vertical shake. Loading runs in stages that each discard exceptions. setupColorRemap sets
 * levelReady, which gates render and updateVisibleSprites, and the constructor stores the single
 * static instance that updateViewBounds reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelRenderer {
    boolean showPaths;
    static int gridSpacing;
    /**
     * Pixel edge of one square tile. Used for atlas offsets, camera step sizes and shake
     * amplitude.
     */
    public static int tileSize;
    private static int mapColumns;
    static int mapWidthPx;
    private static int mapRows;
    static int mapHeightPx;
    /**
     * Largest camera X that keeps the view inside the map. It is negative when the map is narrower
     * than the view, and updateCamera then centres the map instead of clamping to it.
     */
    private int maxCameraX;
    private int maxCameraY;
    private short[][] tiles;
    /**
     * Each path is a flat array of x,y pairs in map pixels, so a path of n points holds 2n shorts.
     */
    short[][] paths;
    /**
     * One flag per path, all set true on load. Only drawPaths reads it, to pick a colour.
     */
    boolean[] pathActive;
    short[] pathKinds;
    /**
     * Top-left corner of the view in map pixels. It can be negative while a small map is centred.
     */
    int cameraX;
    int cameraY;
    /**
     * Camera position at the last render. The next render uses the difference to shift the copied
     * previous frame.
     */
    private int lastCameraX;
    private int lastCameraY;
    private boolean interactionLocked;
    /**
     * Pixels the free camera moves per tick. setupColorRemap sets it to half a tile, 6 with
     * 12-pixel tiles.
     */
    private int moveStep;
    private int savedCameraX;
    private int savedCameraY;
    private int cameraVelX;
    private int cameraVelY;
    static LevelRenderer instance;
    private Image tileImage;
    /**
     * Two view-sized images used alternately: backIndex is drawn into this frame, while frontIndex
     * still holds the previous frame.
     */
    private Image[] backBuffers;
    private int backIndex;
    private int frontIndex;
    /**
     * Per map cell, the frame number when that tile was last drawn fully inside the view. A value
     * equal to the previous frame means the copied pixels already show it.
     */
    private int[][] tileDrawnFrame;
    /**
     * Set when buffers are (re)created so the first render does not copy a stale front buffer.
     */
    private boolean freshBuffers;
    private static int messageDelay;
    private static int messageTriggerTick;
    /**
     * Ticks left on the current intro marker. It counts down only while the camera is stationary.
     */
    private int messageCountdown;
    private boolean levelReady;
    boolean scriptRunning;
    private int eventIndex;
    Level level;
    private ItemList itemList;
    Entity focusTarget;
    /**
     * Entity the camera travels to during a cut-away, used instead of focusTarget while
     * transitionTimer is positive.
     */
    private Entity pendingFocus;
    private static int cameraLockDelay;
    int transitionTimer;
    /**
     * True while the camera is still travelling to a cut-away target. It freezes item ticks and
     * level updates in updateVisibleSprites.
     */
    boolean transitionActive;
    /**
     * Cut-away text index to show near the end of the transition, or -1 for none.
     */
    private int pendingTextIndex;
    /**
     * Remaining shake ticks. Each tick applyShake moves the camera one tile up or down,
     * alternating.
     */
    private int shakeTimer;
    private int cameraMargin;
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;
    /**
     * Consecutive camera updates with no camera movement. The intro countdown advances only while
     * this is nonzero.
     */
    int stationaryFrames;
    int viewHeight;
    LevelData levelData;
    private Image overlayImage;
    boolean freeCamera;
    /**
     * colorFromKeys and colorToKeys are parallel arrays; setupColorRemap writes each pair into the
     * 256-entry colorRemap lookup.
     */
    private byte[] colorFromKeys;
    private byte[] colorToKeys;
    private byte[] colorRemap;
    private int remapIndex;
    private boolean remapEnabled;
    /**
     * Source pixel offsets of each tile id in a tileset laid out 9 tiles wide by 30 tiles high,
     * 270 ids in all.
     */
    private int[] tileOffsetX;
    private int[] tileOffsetY;
    private int flashFrames;
    /**
     * Vertical pitch between wipe bands, and the height a band grows to when fully closed.
     */
    private static int wipeStep;
    /**
     * Wipe phase: 0 idle, 1 closing, 2 fully closed for one frame, 3 opening.
     */
    int wipeState;
    private int wipeOffset;
    private String transitionText;

    LevelRenderer() {
        this.showPaths = false;
        tileSize = 12;
        this.backBuffers = new Image[2];
        this.stationaryFrames = 0;
        this.colorFromKeys = new byte[]{42, 43, 44, 51, 52, 53, 61, 62, 90, 91, 95, 96, 104, 105};
        this.colorToKeys = new byte[]{60, 70, 71, 69, 79, 80, 88, 89, 100, 101, 97, 98, 106, 107};
        this.colorRemap = new byte[256];
        this.tileOffsetX = new int[270];
        this.tileOffsetY = new int[270];
        instance = this;
        tileSize = 12;
        this.level = new Level();
        this.itemList = new ItemList();
        // Tile ids run row by row across 9 columns. For example id 10 gives tx 1, ty 1, so its
        // source offset is (12, 12).
        int currentTileIndex = 0;
        for (int ty = 0; ty < 30; ty++) {
            for (int tx = 0; tx < 9; tx++) {
                this.tileOffsetX[currentTileIndex] = tx * tileSize;
                this.tileOffsetY[currentTileIndex] = ty * tileSize;
                currentTileIndex++;
            }
        }
        // The level view spans the full screen height. The camera, buffers and bars all use this
        // value.
        this.viewHeight = GameConfig.screenHeight;
        this.levelReady = false;
        this.levelData = new LevelData();
    }

    /**
     * Resets per-level camera and script state and snaps the camera onto the active hero. If intro
     * markers exist, it starts the script at marker 0, which snaps again onto that marker.
     */
    final void enterLevel() {
        this.flashFrames = 0;
        this.freeCamera = false;
        this.pendingTextIndex = -1;
        this.interactionLocked = false;
        this.messageCountdown = 0;
        this.focusTarget = GameScreen.activeHero;
        clearTransition();
        updateCamera(true);
        this.stationaryFrames = 0;
        if (Marker.introMarkerCount > 0) {
            this.scriptRunning = true;
            this.eventIndex = 0;
            advanceEvent();
        }
        // lastCamera is set equal to camera so the first render copies the previous buffer with
        // zero offset.
        updateViewBounds();
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
    }

    /**
     * Clears levelReady first so render and updateVisibleSprites stop before level data is
     * released.
     */
    final void exitLevel() {
        this.levelReady = false;
        this.scriptRunning = false;
        Marker.introMarkerCount = 0;
    }

    /**
     * Each loader stage forwards to LevelData and discards any exception, so a failed stage leaves
     * its data unset instead of stopping the sequence.
     */
    final void updateLoader(int loadProgress) {
        try {
            this.levelData.loadLevel(loadProgress);
        } catch (Exception e) {
        }
    }

    final void prepareLoader() {
        try {
            this.levelData.loadLayers();
        } catch (Exception e) {
        }
    }

    final void startLoader() {
        try {
            this.levelData.loadPaths();
        } catch (Exception e) {
        }
    }

    final void finishLoader() {
        try {
            this.levelData.applyScreenScale();
        } catch (Exception e) {
        }
    }

    final void loadOverlayImage(int i) {
        try {
            if (LevelData.levelOverlayImages[i] != null) {
                this.overlayImage = GameUtil.loadImage(LevelData.levelOverlayImages[i]);
            }
            // An overlay image 2 pixels high or less is treated as having no overlay.
            if (this.overlayImage != null && this.overlayImage.getHeight() <= 2) {
                this.overlayImage = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the tile map, paths and tileset from LevelData and derives map size and camera limits.
     */
    final void loadLevelData() {
        try {
            this.tiles = this.levelData.tileMap;
            this.paths = this.levelData.paths;
            // Every path starts active, so the debug colour for an inactive path appears only
            // after something clears a flag.
            this.pathActive = new boolean[this.paths.length];
            for (int si = 0; si < this.pathActive.length; si++) {
                this.pathActive[si] = true;
            }
            this.pathKinds = this.levelData.pathKinds;
            this.tileImage = GameUtil.loadImageSafe(this.levelData.tileSetPath);
            // The thrown exception is caught just below, so a missing tileset skips the size and
            // limit updates that follow.
            if (this.tileImage == null) {
                throw new Exception("Could not load level tile graphics.");
            }
            // Map size comes from the row count and the width of row 0, so the map must have at
            // least one row.
            mapRows = this.tiles.length;
            mapColumns = this.tiles[0].length;
            mapWidthPx = mapColumns * tileSize;
            mapHeightPx = mapRows * tileSize;
            // For example, a 20-column map is 240 px wide; with a 176 px view, maxCameraX is 64.
            this.maxCameraX = mapWidthPx - GameConfig.viewWidth;
            this.maxCameraY = mapHeightPx - this.viewHeight;
        } catch (Exception e) {
        }
    }

    /**
     * Buffers are created once and kept across levels. Only the per-tile frame grid is rebuilt,
     * sized from the current map.
     */
    final void createBackBuffers() {
        try {
            this.freshBuffers = true;
            if (this.backBuffers[0] == null) {
                this.backBuffers[0] = Image.createImage(GameConfig.viewWidth, this.viewHeight);
            }
            if (this.backBuffers[1] == null) {
                this.backBuffers[1] = Image.createImage(GameConfig.viewWidth, this.viewHeight);
            }
            this.tileDrawnFrame = new int[mapRows][];
            for (int ri = 0; ri < this.tileDrawnFrame.length; ri++) {
                this.tileDrawnFrame[ri] = new int[mapColumns];
            }
            // render swaps the indices before drawing, so the first frame draws into buffer 1.
            this.backIndex = 0;
            this.frontIndex = 1;
        } catch (Exception e) {
        }
    }

    static void loadPickupImage() {
        try {
            ItemList.sharedImage = GameUtil.loadImageSafe("/pickup_dm.png");
        } catch (Exception e) {
        }
    }

    static void loadLayerSprites() {
        try {
            Level.instance.load(LevelData.currentLevelName);
        } catch (Exception e) {
        }
    }

    final void releaseLoaderData() {
        try {
            LevelData.refreshLevelState();
        } catch (Exception e) {
        }
    }

    final void initItems() {
        try {
            for (int si = 0; si < itemList.items.length; si++) {
                itemList.items[si].init();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the colour lookup for the current level and marks the level ready as the final step.
     */
    final void setupColorRemap() {
        try {
            for (int ri = 0; ri < this.colorRemap.length; ri++) {
                this.colorRemap[ri] = 0;
            }
            // Levels 8, 9 and 10 each name the Level flag that isColorRemapReady checks. Level 11
            // enables the remap but keeps flag 0.
            switch (LevelData.currentLevel) {
                case 8:
                    this.remapIndex = 7;
                    break;
                case 9:
                    this.remapIndex = 16;
                    break;
                case 10:
                    this.remapIndex = 5;
                    break;
                default:
                    this.remapIndex = 0;
                    break;
            }
            switch (LevelData.currentLevel) {
                case 8:
                case 9:
                case 10:
                case 11:
                    for (int ci = 0; ci < this.colorFromKeys.length; ci++) {
                        this.colorRemap[this.colorFromKeys[ci]] = this.colorToKeys[ci];
                    }
                    this.remapEnabled = true;
                    break;
                default:
                    this.remapEnabled = false;
                    break;
            }
            this.moveStep = tileSize / 2;
            // Set last, so render never runs with a half-configured level.
            this.levelReady = true;
        } catch (Exception e) {
        }
    }

    /**
     * True only when this level enables the remap and its selected Level flag is set.
     */
    final boolean isColorRemapReady() {
        if (!this.remapEnabled) {
            return false;
        }
        if (!this.level.getFlag(this.remapIndex)) {
            return false;
        }
        return true;
    }

    /**
     * Markers are played in scriptIndex order 0, 1, 2 and so on. When no marker has the next index,
     * the script ends. Only marker 0 snaps the camera.
     */
    private void advanceEvent() {
        Level instance = Level.instance;
        // Scans all level objects for type 8, which are cast to Marker, and takes the first one
        // whose scriptIndex equals eventIndex.
        for (int oi = 0; oi < instance.objects.length; oi++) {
            if (Level.instance.objects[oi].type == 8) {
                Marker ld = (Marker) Level.instance.objects[oi];
                if (ld.scriptIndex == this.eventIndex) {
                    this.eventIndex++;
                    this.focusTarget = ld;
                    // Restarts the per-marker countdown; updateCamera shows the marker's text and
                    // then moves on to the next marker.
                    this.messageCountdown = messageDelay;
                    if (ld.scriptIndex == 0) {
                        updateCamera(true);
                        return;
                    }
                    return;
                }
            }
        }
        clearEvent();
    }

    /**
     * Ends the intro script: closes any open chat box, stops the countdown and hands the camera
     * back to the active hero.
     */
    final void clearEvent() {
        if (ChatBox.instance.active) {
            ChatBox.instance.close();
        }
        this.scriptRunning = false;
        this.messageCountdown = 0;
        this.focusTarget = GameScreen.activeHero;
    }

    /**
     * Debug overlay that draws every path as a polyline in screen coordinates, labelled with its
     * index at the first point.
     */
    private void drawPaths(Graphics graphics) {
        if (this.paths == null) {
            return;
        }
        GameUtil.setClipScreen(graphics);
        GameUtil.setClipScreen(graphics);
        int pi = 0;
        while (pi < this.paths.length) {
            short[] pathData = this.paths[pi];
            // Colour checks run in order: kind 1, kind 2, then the active flag, so kind 3 gets its
            // own colour only when the path is inactive.
            if (this.pathKinds[pi] == 1) {
                graphics.setColor(65535);
            } else if (this.pathKinds[pi] == 2) {
                graphics.setColor(65280);
            } else if (this.pathActive[pi]) {
                graphics.setColor(16711680);
            } else if (this.pathKinds[pi] == 3) {
                graphics.setColor(16711935);
            } else {
                graphics.setColor(255);
            }
            int segment = 1;
            // A path of n points draws n-1 segments, so a one-point path draws nothing and gets no
            // label.
            while (segment < pathData.length / 2) {
                int x1Index = (segment - 1) << 1;
                int y1Index = x1Index + 1;
                int x1 = pathData[x1Index] - this.cameraX;
                int y1 = pathData[y1Index] - this.cameraY;
                if (segment == 1) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawString("" + pi, x1, y1, 20);
                }
                int x2Index = x1Index + 2;
                int y2Index = x2Index + 1;
                int x2Path = pathData[x2Index] - this.cameraX;
                int y2Path = pathData[y2Index] - this.cameraY;
                graphics.drawLine(x1, y1, x2Path, y2Path);
                segment++;
            }
            pi++;
        }
    }

    /**
     * In levels 8 to 10, direction 0 is open until the colour remap is ready and direction 1 only
     * after it is; every other direction is closed there.
     */
    final boolean isDirectionOpen(int flagIndex) {
        if (LevelData.currentLevel == 8 || LevelData.currentLevel == 9 || LevelData.currentLevel == 10) {
            switch (flagIndex) {
                case 0:
                    if (!isColorRemapReady()) {
                        return true;
                    }
                    return false;
                case 1:
                    return isColorRemapReady();
                default:
                    return false;
            }
        }
        // Elsewhere the index reads flags[index + 1], except index 3, which negates flags[3]. For
        // example, index 2 returns flags[3] and index 3 returns !flags[3].
        int mappedFlag = flagIndex + 1;
        if (flagIndex == 3) {
            if (!Level.instance.flags[mappedFlag - 1]) {
                return true;
            }
            return false;
        }
        return Level.instance.flags[mappedFlag];
    }

    final void render(Graphics g) {
        if (!this.levelReady) {
            return;
        }
        // Tile drawing is skipped when the tileset is under 10 pixels wide; objects and overlays
        // are still drawn.
        if (this.tileImage.getWidth() >= 10) {
            // Tiles already stamped with the previous frame are still valid in the scrolled buffer.
            int frame = GameScreen.instance.frameCount;
            int prevFrame = frame - 1;
            int dx = this.cameraX - this.lastCameraX;
            int dy = this.cameraY - this.lastCameraY;
            // Swaps the buffers, so the image drawn last frame becomes the source for this frame's
            // shifted copy.
            if (this.backIndex == 0) {
                this.backIndex = 1;
                this.frontIndex = 0;
            } else {
                this.backIndex = 0;
                this.frontIndex = 1;
            }
            Image image = this.backBuffers[this.backIndex];
            Graphics imgGraphics = image.getGraphics();
            GameUtil.setClipScreen(imgGraphics);
            GameUtil.instance.clearScreen(imgGraphics, 0);
            imgGraphics.setColor(LevelData.levelBackgroundColors[LevelData.currentLevel]);
            // The background colour fills only the part of the view the map covers; the rest keeps
            // the cleared colour and later gets the letterbox bars.
            imgGraphics.fillRect(0, 0, Math.min(mapWidthPx, GameConfig.viewWidth), Math.min(mapHeightPx, this.viewHeight));
            if (this.overlayImage == null) {
            }
            if (this.freshBuffers) {
                this.freshBuffers = false;
            } else {
                imgGraphics.setClip(0, 0, this.backBuffers[0].getWidth(), this.backBuffers[0].getHeight());
                // Shifts last frame by the camera movement. If the camera moved 5 px right (dx =
                // 5), old pixels are drawn 5 px further left.
                imgGraphics.drawImage(this.backBuffers[this.frontIndex], -dx, -dy, 20);
            }
            // Finds the first visible tile and its screen position. For example, cameraX 30 gives
            // startCol 2 and startX -6, so column 2 starts partly off-screen.
            int startCol = this.cameraX / tileSize;
            int startRow = this.cameraY / tileSize;
            int startX = (tileSize * startCol) - this.cameraX;
            int startY = (tileSize * startRow) - this.cameraY;
            int columnCount = this.tiles[0].length;
            int maxTileX = GameConfig.viewWidth - tileSize;
            int maxTileY = this.viewHeight - tileSize;
            try {
                int currentY = startY;
                int curTileY = startRow;
                while (currentY < this.viewHeight) {
                    int currentX = startX;
                    int curTileX = startCol;
                    while (currentX < GameConfig.viewWidth) {
                        if (curTileY < mapRows && curTileX < mapColumns) {
                            if (curTileX >= columnCount) {
                                break;
                            }
                            if (curTileX >= 0 && curTileY >= 0) {
                                short tileId = this.tiles[curTileY][curTileX];
                                boolean drawTile = true;
                                // A tile stamped last frame is already correct in the copied
                                // image, so only newly exposed or partly visible tiles are drawn.
                                if (this.tileDrawnFrame[curTileY][curTileX] == prevFrame) {
                                    drawTile = false;
                                }
                                if (drawTile) {
                                    int xSrc = this.tileOffsetX[tileId];
                                    int ySrc = this.tileOffsetY[tileId];
                                    // Clipping to the cell and offsetting the whole tileset leaves
                                    // only the chosen tile's region visible.
                                    imgGraphics.setClip(currentX, currentY, tileSize, tileSize);
                                    imgGraphics.drawImage(this.tileImage, currentX - xSrc, currentY - ySrc, 20);
                                }
                                // Only tiles drawn fully inside the view are stamped. Edge tiles
                                // that were partly visible are redrawn when they scroll fully into
                                // view.
                                if (currentX >= 0 && currentX <= maxTileX && currentY >= 0 && currentY <= maxTileY) {
                                    this.tileDrawnFrame[curTileY][curTileX] = frame;
                                }
                            }
                        }
                        currentX += tileSize;
                        curTileX++;
                    }
                    currentY += tileSize;
                    curTileY++;
                }
            } catch (Exception exception) {
                GameUtil.log("fastDraw: Exception:\n" + exception);
            }
            GameUtil.setClipScreen(g);
            g.drawImage(image, 0, 0, 20);
        }
        // Objects and items are drawn straight onto the screen each frame, culled by the enlarged
        // view rectangle.
        this.level.render(g, this.level.objects, this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
        this.itemList.drawItems(g, this.viewLeft, this.viewRight, this.viewTop, this.viewBottom);
        GameScreen.drawScreens(g);
        if (this.showPaths) {
            drawPaths(g);
        }
        Graphics g3 = g;
        g3.setClip(0, 0, GameConfig.viewWidth, this.viewHeight);
        // Centres a short map with black bars. For example, viewHeight 200 and a 160 px map give
        // two 20 px bars.
        if (mapHeightPx < this.viewHeight) {
            int barHeight = (this.viewHeight - mapHeightPx) / 2;
            g3.setColor(0);
            g3.fillRect(0, 0, GameConfig.viewWidth, barHeight);
            g3.fillRect(0, this.viewHeight - barHeight, GameConfig.viewWidth, barHeight);
        }
        if (mapWidthPx < GameConfig.viewWidth) {
            int barWidth = (GameConfig.viewWidth - mapWidthPx) / 2;
            g3.setColor(0);
            g3.fillRect(0, 0, barWidth, this.viewHeight);
            g3.fillRect(GameConfig.viewWidth - barWidth, 0, barWidth, this.viewHeight);
        }
        // Recorded after drawing, so the next render's dx and dy measure one frame of movement.
        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;
        // The flash fills only on even frames and counts down only then, so N flash frames last
        // about 2N rendered frames.
        if (GameScreen.instance.frameCount % 2 == 0 && this.flashFrames > 0) {
            this.flashFrames--;
            g3.setColor(16777215);
            GameUtil.setClipScreen(g3);
            g3.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        drawTransitionWipe(g);
    }

    /**
     * Starts a wipe that closes, updates the level once while the screen is covered, then opens
     * and shows the text.
     */
    final void showTransitionText(String text) {
        this.wipeOffset = 0;
        this.wipeState = 1;
        this.transitionText = text;
    }

    private void drawTransitionWipe(Graphics graphics) {
        if (this.wipeState == 0) {
            return;
        }
        int y = 0;
        while (y < GameConfig.screenHeight) {
            // Draws horizontal bands every wipeStep pixels, each wipeOffset high, in whatever
            // colour the graphics context currently holds.
            graphics.fillRect(0, y, GameConfig.viewWidth, this.wipeOffset);
            y += wipeStep;
        }
        switch (this.wipeState) {
            case 1:
                // Bands grow 2 px per frame. With wipeStep 20, the screen is fully covered after
                // 10 frames.
                this.wipeOffset += 2;
                if (this.wipeOffset >= wipeStep) {
                    this.wipeOffset = wipeStep;
                    this.wipeState = 2;
                    return;
                }
                return;
            case 2:
                this.level.update();
                this.wipeState = 3;
                return;
            case 3:
                this.wipeOffset -= 2;
                if (this.wipeOffset <= 0) {
                    this.wipeOffset = 0;
                    this.wipeState = 0;
                    // The cut-away flag is cleared only once the screen has fully reopened, and
                    // the text is shown at that moment.
                    this.transitionActive = false;
                    ChatBox.instance.show(this.transitionText);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The culling rectangle is the view in map coordinates, enlarged on every side by the smaller
     * of centerX and centerY.
     */
    private void updateViewBounds() {
        this.cameraMargin = Math.min(GameConfig.centerX, GameConfig.centerY);
        this.viewLeft = -this.cameraMargin;
        this.viewRight = GameConfig.viewWidth + this.cameraMargin;
        this.viewTop = -this.cameraMargin;
        this.viewBottom = instance.viewHeight + this.cameraMargin;
        this.viewLeft += instance.cameraX;
        this.viewRight += instance.cameraX;
        this.viewTop += instance.cameraY;
        this.viewBottom += instance.cameraY;
    }

    /**
     * Per-tick update: moves the camera, then ticks items inside the culling rectangle (edges
     * included) and updates the level, unless a cut-away is still travelling.
     */
    final void updateVisibleSprites() {
        if (!this.levelReady) {
            return;
        }
        updateCamera(false);
        updateViewBounds();
        if (this.transitionActive) {
            return;
        }
        int x1 = this.viewLeft;
        int x2 = this.viewRight;
        int y1 = this.viewTop;
        int y2 = this.viewBottom;
        for (int si = 0; si < itemList.items.length; si++) {
            if (itemList.items[si].posX >= x1 && itemList.items[si].posX <= x2 && itemList.items[si].posY >= y1 && itemList.items[si].posY <= y2) {
                itemList.items[si].tick();
            }
        }
        this.level.update();
    }

    final void focusOn(Entity target) {
        beginFocusTransition(target, cameraLockDelay);
    }

    /**
     * Same as focusOn, and also queues cut-away text that updateCamera shows when the timer
     * reaches 2.
     */
    final void focusOnDelayed(Entity target, int textIndex) {
        beginFocusTransition(target, cameraLockDelay);
        this.pendingTextIndex = textIndex;
    }

    /**
     * Stops the hero and hands the camera to the target for lockTime ticks, counted only once the
     * camera has arrived.
     */
    private void beginFocusTransition(Entity target, int lockTime) {
        GameScreen.activeHero.stopMoving();
        this.transitionActive = true;
        this.transitionTimer = lockTime;
        this.pendingFocus = target;
    }

    final boolean isTransitioning() {
        if (this.transitionTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no transition is counting, so a pending text index set outside a
     * transition is kept.
     */
    final void cancelTransition() {
        if (this.transitionTimer <= 0) {
            return;
        }
        clearTransition();
    }

    private void clearTransition() {
        this.pendingTextIndex = -1;
        this.transitionTimer = 0;
        this.pendingFocus = null;
        this.transitionActive = false;
    }

    /**
     * Free-camera mode only pans and clamps, and returns before the intro script, cut-aways and
     * focus following run.
     */
    private void updateCamera(boolean snap) {
        if (this.freeCamera) {
            this.cameraX += this.cameraVelX * this.moveStep;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
            if (this.cameraX > this.maxCameraX) {
                this.cameraX = this.maxCameraX;
            }
            this.cameraY += this.cameraVelY * this.moveStep;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
            if (this.cameraY > this.maxCameraY) {
                this.cameraY = this.maxCameraY;
                return;
            }
            return;
        }
        // The intro countdown pauses while the camera moves, so each marker's timing starts once
        // the camera settles on it.
        if (this.messageCountdown > 0 && this.stationaryFrames != 0) {
            this.messageCountdown--;
            // Text is shown once, when the countdown reaches messageTriggerTick, and only if it
            // has more than 2 characters.
            if (this.messageCountdown == messageTriggerTick && this.focusTarget != null && this.focusTarget.type == 8) {
                int messageIndex = ((Marker) this.focusTarget).scriptIndex;
                String msg = LevelData.getIntroCamText(messageIndex);
                if (msg.length() > 2) {
                    ChatBox.instance.show(msg);
                }
            }
            if (this.messageCountdown == 0) {
                advanceEvent();
            }
        }
        if (this.transitionTimer > 0) {
            boolean atTarget = false;
            if (this.pendingFocus == null) {
                atTarget = true;
            } else {
                // The arrival test uses the clamped camera position that would centre the target,
                // so targets near map edges still count as reached.
                int tx = this.pendingFocus.posX - GameConfig.centerX;
                int ty = this.pendingFocus.posY - GameConfig.centerY;
                if (tx < 0) {
                    tx = 0;
                }
                if (ty < 0) {
                    ty = 0;
                }
                if (tx > this.maxCameraX) {
                    tx = this.maxCameraX;
                }
                if (ty > this.maxCameraY) {
                    ty = this.maxCameraY;
                }
                int dx = Math.abs(tx - this.cameraX);
                int dy = Math.abs(ty - this.cameraY);
                // On an axis where the map fits the screen, distance is ignored, because the
                // camera cannot move along it.
                if (mapWidthPx <= GameConfig.screenWidth) {
                    dx = 0;
                }
                if (mapHeightPx <= GameConfig.screenHeight) {
                    dy = 0;
                }
                if (dx > tileSize) {
                    atTarget = false;
                } else if (dy > tileSize) {
                    atTarget = false;
                } else {
                    this.transitionActive = false;
                    atTarget = true;
                }
            }
            // The timer only counts while the camera is within one tile of the target on both
            // axes.
            if (atTarget) {
                this.transitionTimer--;
                if (this.transitionTimer == 2 && this.pendingTextIndex >= 0) {
                    int textIndex = this.pendingTextIndex;
                    String msg2 = LevelData.getCutAwayCamText(textIndex);
                    if (msg2.length() > 2) {
                        ChatBox.instance.show(msg2);
                    }
                    this.pendingTextIndex = -1;
                }
                if (this.transitionTimer <= 0) {
                    clearTransition();
                }
            }
        }
        int prevCameraX = this.cameraX;
        int prevCameraY = this.cameraY;
        Entity target = this.transitionTimer > 0 ? this.pendingFocus : this.focusTarget;
        int targetX = target.posX;
        int targetY = target.posY;
        int desiredX = targetX - (GameConfig.viewWidth / 2);
        int desiredY = targetY - (this.viewHeight / 2);
        if (snap) {
            this.cameraX = desiredX;
            this.cameraY = desiredY;
        } else {
            int curX = this.cameraX;
            int curY = this.cameraY;
            // With 12 px tiles the step is 24, so beyond 48 px the camera moves a fixed 24 px per
            // tick toward the target and eases in closer than that.
            int step = tileSize << 1;
            int vx = desiredX - curX;
            int vy = desiredY - curY;
            int dist = GameUtil.approxDistance(vx, vy);
            int[] newPos = null;
            if (dist <= step << 1) {
                int outX = 0;
                int outY = 0;
                outX = stepToward(curX, desiredX, 1, 2);
                outY = stepToward(curY, desiredY, 1, 2);
                newPos = new int[]{outX, outY};
            } else {
                // For example, vx 100 and vy 0 give a distance of about 100, so moveX is 100 * 24
                // / 100 = 24.
                int moveX = (vx * step) / dist;
                int moveY = (vy * step) / dist;
                newPos = new int[]{curX + moveX, curY + moveY};
            }
            this.cameraX = newPos[0];
            this.cameraY = newPos[1];
        }
        // Keeps the followed hero above the bottom quarter. With viewHeight 200, a hero more than
        // 150 px below the camera pulls it down so he sits at 150.
        if (target == GameScreen.activeHero && !GameScreen.activeHero.skipCameraClamp && this.focusTarget.posY > this.cameraY + (this.viewHeight - (this.viewHeight / 4))) {
            this.cameraY = this.focusTarget.posY - (this.viewHeight - (this.viewHeight / 4));
        }
        // A map narrower than the view gets a negative camera X that centres it; render then fills
        // the margins with bars.
        if (mapWidthPx < GameConfig.viewWidth) {
            this.cameraX = (mapWidthPx - GameConfig.viewWidth) / 2;
        } else if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
        }
        if (mapHeightPx < this.viewHeight) {
            this.cameraY = (mapHeightPx - this.viewHeight) / 2;
        }
        // Shake is applied before the final vertical clamp, so on tall maps it cannot push the
        // view outside the map.
        applyShake();
        if (mapHeightPx >= this.viewHeight) {
            if (this.cameraY < 0) {
                this.cameraY = 0;
            } else if (this.cameraY > this.maxCameraY) {
                this.cameraY = this.maxCameraY;
            }
        }
        // stationaryFrames is compared against the position at entry, so shake or clamping that
        // moves the camera resets it.
        if (prevCameraX == this.cameraX && prevCameraY == this.cameraY) {
            this.stationaryFrames++;
        } else {
            this.stationaryFrames = 0;
        }
    }

    /**
     * Moves half the remaining gap, or at least 1 px. For example, 10 to 17 gives 13, and 16 to 17
     * gives 17.
     */
    private static int stepToward(int current, int target, int loopBranch, int pass) {
        int diff = target - current;
        int step = diff / 2;
        if (diff != 0) {
            if (step != 0) {
                current += step;
            } else if (diff > 0) {
                current++;
            } else {
                current--;
            }
        }
        return current;
    }

    /**
     * Decrements first, then moves up on even counts and down on odd ones. From 3, the steps are
     * up then down, which cancels over an even number of ticks.
     */
    private void applyShake() {
        if (this.shakeTimer <= 0) {
            return;
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
        }
        if (this.shakeTimer % 2 == 0) {
            this.cameraY -= tileSize;
        } else {
            this.cameraY += tileSize;
        }
    }

    /**
     * Clears levelReady first so no frame draws with the released tileset or tile grid.
     */
    final void releaseResources() {
        this.levelReady = false;
        this.tileImage = null;
        this.levelData.unload();
        this.overlayImage = null;
        this.tileDrawnFrame = null;
    }

    final void resetFocusToPlayer() {
        this.focusTarget = GameScreen.activeHero;
    }

    /**
     * Chooses whether a newly noticed entity should take the cut-away camera. It ignores calls
     * during the first 5 ticks of a state and one level-0 case where a type-13, layer-13 entity is
     * below the hero.
     */
    final void focusIfVisible(Entity entity) {
        if (GameScreen.instance.stateTicks < 5) {
            return;
        }
        Entity focusTarget = entity;
        boolean suppressFocus = LevelData.currentLevel == 0 && focusTarget.type == 13 && focusTarget.layer == 13 && GameScreen.activeHero.posY < focusTarget.posY;
        if (suppressFocus) {
            return;
        }
        if (this.pendingFocus == null) {
            focusOn(entity);
            return;
        }
        // A cut-away to either of these two GameScreen entities is never replaced.
        if (this.pendingFocus == GameScreen.dm || this.pendingFocus == GameScreen.penfold) {
            return;
        }
        if (this.pendingFocus == entity) {
            return;
        }
        int pendingDist = GameUtil.approxDistance(this.pendingFocus.posX - GameScreen.activeHero.posX, this.pendingFocus.posY - GameScreen.activeHero.posY);
        int newDist = GameUtil.approxDistance(entity.posX - GameScreen.activeHero.posX, entity.posY - GameScreen.activeHero.posY);
        // Otherwise the entity nearer the hero wins; an equal distance also replaces the pending
        // one.
        if (newDist > pendingDist) {
            return;
        }
        focusOn(entity);
    }

    /**
     * Saves the follow position so disableFreeCamera can restore it exactly.
     */
    final void enableFreeCamera() {
        if (this.freeCamera) {
            return;
        }
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.cameraVelX = 0;
        this.cameraVelY = 0;
        this.freeCamera = true;
        GameScreen.instance.updateTitle();
    }

    final void disableFreeCamera() {
        if (!this.freeCamera) {
            return;
        }
        this.cameraX = this.savedCameraX;
        this.cameraY = this.savedCameraY;
        this.cameraVelX = 0;
        this.cameraVelY = 0;
        this.freeCamera = false;
        GameScreen.instance.updateTitle();
    }

    /**
     * Only the sign matters, and a zero leaves that axis unchanged. For example, moving left and
     * then up gives a diagonal pan until stopCamera.
     */
    private void setCameraVelocity(int xVel, int yVel) {
        if (xVel > 0) {
            this.cameraVelX = 1;
        } else if (xVel < 0) {
            this.cameraVelX = -1;
        }
        if (yVel > 0) {
            this.cameraVelY = 1;
        } else if (yVel < 0) {
            this.cameraVelY = -1;
        }
    }

    final void stopCamera() {
        this.cameraVelX = 0;
        this.cameraVelY = 0;
    }

    /**
     * Directions 1 to 4 pan left, right, up and down.
     */
    final void moveCamera(int direction) {
        switch (direction) {
            case 1:
                setCameraVelocity(-1, 0);
                return;
            case 2:
                setCameraVelocity(1, 0);
                return;
            case 3:
                setCameraVelocity(0, -1);
                return;
            case 4:
                setCameraVelocity(0, 1);
                return;
            default:
                return;
        }
    }

    static {
        gridSpacing = 24;
        tileSize = 12;
        // Timings scale with inputDelayFrames. At 20, a marker's text appears after 20 stationary
        // ticks and the next marker follows 10 later; cut-aways hold 13 ticks, and wipe bands are
        // 20 px apart.
        messageDelay = GameConfig.inputDelayFrames * 3 / 2;
        messageTriggerTick = messageDelay / 3;
        cameraLockDelay = (GameConfig.inputDelayFrames << 1) / 3;
        wipeStep = GameConfig.inputDelayFrames;
    }
}
