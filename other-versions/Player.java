/*
 * Player character that switches between several sprite sets, blows and holds a growing bubble,
 * and sweeps its movement against the level's path segments. onReset loads the frames and
 * per-level tuning, and unload releases them; resetState clears the per-life flags, including
 * bubbleTimer, which is -1 while no bubble shows. paintBubble both draws the bubble and advances
 * bubbleTimer, so the bubble's size depends on how often it is painted. handleKey and cancelIdle
 * gate input through heldByDm and the blowing flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends Actor {
  final int walkFrames2;
  /**
   * Indexed by frameCount modulo 8, giving a slow back-and-forth drift.
   */
  static final int[] SWAY_OFFSETS = {
    0, 1, 2, 1, 0, -1, -2, -1
  };
  boolean heldByDm = false;
  static final int[] bounceTable = {
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 1, 1, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0
  };
  static final int[] bumpTable = {
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 0, 0,
    0, 0, 1, 1,
    2, 2, 3, 3,
    2, 2, 3, 3,
    2, 2, 1, 1,
    0, 0, 0, 0,
    0, 0, 0, 0
  };
  static final int[] IDENTITY_INDICES = {
    0, 1, 2, 3,
    4, 5, 6
  };
  /**
   * Seven frames, indexed by bubbleTimer from 0 to 6.
   */
  Image[] bubbleFrames = new Image[7];
  int bubbleTimer;
  static int bubbleHeight;
  boolean blowing;
  boolean holdingBubble;
  static int bubbleFrameCount = 4;
  Image[] crawlFrames = new Image[bubbleFrameCount];
  boolean ducking;
  boolean onCheckpoint;
  static Image cageImage;
  static Image faceNormal;
  static Image faceBlink;
  static Image[] faceYell = new Image[3];
  static int yellFrame;
  int cooldownTimer;
  boolean easyMode;

  Player() {
    this.walkFrames2 = 5;
    this.playerControlled = false;
  }

  public void resetState() {
    super.resetState();
    if(Level.currentLevel == 1) {
      // Only level 1 turns easyMode on; every other level clears it.
      easyMode = true;
    } else {
      easyMode = false;
    }
    this.cooldownTimer = 0;
    this.ducking = false;
    this.onCheckpoint = false;
    this.heldByDm = false;
    // -1 hides the bubble; paintBubble draws only when this is 0 or more.
    this.bubbleTimer = -1;
    this.blowing = false;
    this.holdingBubble = false;
    this.stance = 0;
  }

  void loadImages() {
    cageImage = GameUtils.loadImage("/penfold_cage.png");
    faceNormal = GameUtils.loadImage("/penfold_cage_face_normal.png");
    faceBlink = GameUtils.loadImage("/penfold_cage_face_blink.png");
    loadFrameSet(faceYell, "/penfold_cage_face_yell_", "/penfold.sfs");
  }

  public void onReset() {
    super.onReset();
    if(Level.currentLevel == 1) {
      // The cage and face images are static and loaded only on level 1.
      loadImages();
    }
    walkFrameCount = 6;
    crouchFrames = new int[]{
      0, 1, 2
    };
    duckFrames = new int[]{
      2
    };
    dropFrame = 1;
    jumpSpeed = 2;
    attackTime = 4;
    knockbackTime = 5;
    fidgetSets = new int[][]{
      bounceTable, bumpTable
    };
    walkImages = createFrames(2, walkFrameCount);
    loadFrames(walkImages, "/Penfold_walk_", "/penfold.sfs", false);
    loadFrames(restImages, "/Penfold_hit_", "/penfold.sfs", false);
    // The sprite size comes from the first walk frame, so the walk frames must load before this.
    spriteWidth = walkImages[0][0].getWidth();
    spriteHeight = walkImages[0][0].getHeight();
    crouchImages = createFrames(2, 5);
    loadFrames(crouchImages, "/Penfold_jump_", "/penfold.sfs", false);
    loadFrames(deathImages, "/Penfold_dead_", "/penfold.sfs", false);
    if(fidgetImages == null) {
      fidgetImages = new Image[knockbackTime];
    }
    loadFrameSet(fidgetImages, "/Penfold_idle_", "/penfold.sfs");
    if(hasBubbleCapability()) {
      GameUtils.log("Loading bubble frames, as we have bubble capability on this level.");
      loadFrameSet(bubbleFrames, "/Penfold_bubble_", "/penfold.sfs");
    } else {
      GameUtils.log("Not loading bubble frames, no bubble capability on this level.");
    }
    loadFrames(standImages, "/Penfold_climb_", "/penfold.sfs", false);
    // Without the bubble capability the bubble frames are never loaded, so the sprite height is
    // used instead.
    if(hasBubbleCapability()) {
      bubbleHeight = bubbleFrames[0].getHeight();
    } else {
      bubbleHeight = spriteHeight;
    }
    loadFrames(deathImages, "/Penfold_dead_", "/penfold.sfs", false);
    loadFrames(attackImages, "/Penfold_fly_", "/penfold.sfs", false);
    // idleImages and attackImages point to the same array.
    idleImages = attackImages;
    loadFrameSet(crawlFrames, "/Penfold_crawl_", "/penfold.sfs");
  }

  void checkTrigger() {
    int tileX = this.posX / Game.tileSize;
    int tileY = this.posY / Game.tileSize;
    this.onCheckpoint = false;
    // pointXs and pointYs are read as pairs, so pointYs must be at least as long as pointXs; the
    // first matching pair ends the search.
    for(int idx = 0; idx < Level.pointXs.length; idx++) {
      if(Level.pointXs[idx] == tileX && Level.pointYs[idx] == tileY) {
        this.onCheckpoint = true;
        return;
      }
    }
  }

  public void unload() {
    releaseFrames(attackImages);
    releaseFrames(walkImages);
    releaseFrames(crouchImages);
    releaseFrames(deathImages);
    releaseFrameSet(fidgetImages);
    releaseFrames(standImages);
    releaseFrameSet(bubbleFrames);
    releaseFrameSet(crawlFrames);
    releaseFrames(restImages);
    // These images are static, so clearing them affects every instance.
    cageImage = null;
    faceNormal = null;
    faceBlink = null;
    releaseFrameSet(faceYell);
    super.unload();
  }

  int getSwayOffset() {
    // For example, frameCount 13 gives index 13 % 8 = 5, an offset of -1.
    int index = GameScreen.instance.frameCount % SWAY_OFFSETS.length;
    return SWAY_OFFSETS[index];
  }

  void startBubble() {
    // A bubble that is being held is not restarted.
    if(holdingBubble) return;
    blowing = true;
    bubbleTimer = 0;
    stopHorizontal();
  }

  void beginBubbleHold() {
    holdingBubble = true;
    // An already visible bubble keeps its current size; a hidden one starts at frame 0.
    if(bubbleTimer < 0) {
      bubbleTimer = 0;
    }
  }

  void endBubbleHold() {
    holdingBubble = false;
  }

  void stopBlowing() {
    blowing = false;
  }

  void startCooldown() {
    cooldownTimer = GameConfig.baseCooldown * 2;
  }

  void paintFace(Graphics graphics) {
    GameUtils.drawSpriteImage(graphics, cageImage, this.posX, this.posY, 1);
    // The face sits 14/24 of a tile above the cage; with 24-pixel tiles that is 14 pixels.
    int faceY = this.posY - 14 * Game.tileSize / 24;
    Image face = faceNormal;
    if(yellFrame > 0) {
      // yellFrame values 1 to 3 map to faceYell[0] to faceYell[2].
      int frame = yellFrame - 1;
      face = faceYell[frame];
    } else if(GameScreen.instance.frameCount % 4 == 0 && GameUtils.randomInt(8) == 0) {
      face = faceBlink;
    }
    GameUtils.drawSpriteImage(graphics, face, this.posX, faceY, 1);
  }

  void paintBubble(Graphics graphics) {
    int y = this.posY + this.footOffset + getSwayOffset();
    // The current frame is drawn before the timer moves. For example, a timer of -1 while blowing
    // draws nothing and becomes 0, then frames 0, 1 and onward are drawn until the timer stops at
    // 6.
    if(this.bubbleTimer >= 0) {
      GameUtils.drawSpriteImage(graphics, bubbleFrames[this.bubbleTimer], this.posX, y, 1);
    }
    // The bubble grows while blowing or held, and shrinks otherwise
    if(this.blowing || this.holdingBubble) {
      this.bubbleTimer++;
    } else {
      this.bubbleTimer--;
    }
    if(this.bubbleTimer >= 6) {
      this.bubbleTimer = 6;
    }
    if(this.bubbleTimer < 0) {
      this.bubbleTimer = -1;
    }
  }

  void updateIdle() {
  }

  void holdStill() {
    this.heldByDm = true;
  }

  void releaseHold() {
    this.heldByDm = false;
  }

  void syncPosition() {
    this.posX = GameScreen.dm.posX;
    this.posY = GameScreen.dm.posY;
    this.facing = GameScreen.dm.facing;
  }

  void attachToPlayer() {
    this.heldByDm = false;
    // The main character's use request is cleared before focus moves here and the jump handler
    // runs.
    GameScreen.dm.wantsUse = false;
    Game.instance.focusEntity = this;
    onJumpKey();
  }

  // Moves from the current position to the target, stopping at the first path segment crossed
  void moveWithCollision(int targetX, int targetY) {
    // Starts at -1 and holds the index of the path that was hit, if any.
    this.platformIndex = -1;
    short[][] pathLines = Game.instance.pathLines;
    // Both signs are current minus target, so dy is positive when the target has a smaller Y. A
    // move with no vertical change is forced into the negative-dy case.
    int dx = GameUtils.sign(this.posX - targetX);
    int dy = GameUtils.sign(this.posY - targetY);
    if(dy == 0) dy = -1;
    if(dy > 0) {
      // When dy is positive, the swept line is lengthened at both ends, by 1 and 1 on small
      // screens and by 4 and 2 otherwise.
      if(smallScreen) {
        targetY--;
        this.posY++;
      } else {
        targetY -= 4;
        this.posY += 2;
      }
    }
    int minX;
    int maxX;
    if(this.posX < targetX) {
      minX = this.posX;
      maxX = targetX;
    } else {
      minX = targetX;
      maxX = this.posX;
    }
    int minY;
    int maxY;
    if(this.posY < targetY) {
      minY = this.posY;
      maxY = targetY;
    } else {
      minY = targetY;
      maxY = this.posY;
    }
    int skipPlatform = ignoredPlatform;
    // The ignored platform is skipped only while ignoreTimer is still positive.
    if(ignoreTimer <= 0) skipPlatform = -1;
    int startX = this.posX;
    for(int p = 0; p < pathLines.length; p++) {
      if(p == skipPlatform) continue;
      if(!Game.instance.pathHighlight[p]) continue;
      short s = Game.instance.pathTypes[p];
      switch(s) {
        case 2: case 3:
          continue;
        default:
          short[] path = pathLines[p];
          // A path is a flat list of x,y pairs, and each pair of neighbouring points forms one
          // segment.
          for(int j = 0; j < path.length - 2; j += 2) {
            short x1 = path[j];
            short y1 = path[j + 1];
            short x2 = path[j + 2];
            short y2 = path[j + 3];
            // Horizontal segments are skipped for type 1 paths when dy is negative, and for all
            // other types when dy is positive.
            if(y1 == y2 && (dy < 0 ? s != 1 : s == 1)) continue;
            // The cheap bounding-box test rejects most segments before the exact intersection test
            // runs.
            if(!GameUtils.instance.rectsOverlap(minX, minY, maxX, maxY, x1, y1, x2, y2)) continue;
            // With dy negative, a sloped segment counts only when dx equals the negated sign of
            // its slope.
            if(x1 != x2 && y1 != y2 && dy < 0 && dx != -GameUtils.sign((x2 - x1) * (y2 - y1))) continue;
            if(!GameUtils.instance.segmentsIntersect(targetX, targetY, this.posX, this.posY, x1, y1, x2, y2)) continue;
            this.platformIndex = p;
            int dxSeg = x2 - x1;
            if(dxSeg != 0) {
              int dySeg = y2 - y1;
              // Snaps to the segment's Y at the current X, shifted by one unit against dy. For
              // example, segment (0,100)-(20,120), posX 10 and dy -1 give 100 + 20*10/20 + 1 =
              // 111.
              this.posY = y1 + dySeg * (this.posX - x1) / dxSeg - dy;
              if(dy < 0) {
                this.velY = fallAccel;
                this.actionLock = 0;
              } else {
                if(Level.boxFlags[p] == 1) this.landed = true;
                if(dySeg != 0 && smallScreen) {
                  // On small screens a sloped contact puts posX back to where the sweep started.
                  this.posX = startX;
                }
                stopMoving();
                this.velY = 0;
              }
              return;
            }
            // Vertical segment: push back to its side
            if(this.posX < targetX) {
              this.posX = x1 + 1;
            } else if(this.posX > targetX) {
              this.posX = x1 - 1;
            }
            if(this.stance != 0) this.velX = 0;
            this.walking = false;
          }
      }
    }
  }

  boolean cancelIdle() {
    // While locked, the call reports true without doing anything else.
    if(this.heldByDm) return true;
    // When the bubble is available, this call toggles blowing on or off.
    if(isBubbleCharged()) {
      if(!this.blowing) {
        startBubble();
      } else {
        stopBlowing();
      }
      return true;
    }
    return false;
  }

  public boolean handleKey(int key) {
    if(this.heldByDm) return true;
    // While blowing, every key except 5 is swallowed.
    if(this.blowing && key != 5) return true;
    return super.handleKey(key);
  }

  public String toString() {
    return "Penfold";
  }

  boolean isAirborne() {
    if(this.stance == 3) return true;
    if(this.stance == 1) return true;
    return false;
  }

  boolean hasBubbleCapability() {
    if(GameConfig.progress >= 7) {
      return true;
    }
    return false;
  }

  boolean isBubbleCharged() {
    // The bubble can be used only on the ground, and only once progress has reached 7.
    if(this.onGround == false) return false;
    if(hasBubbleCapability()) {
      return true;
    }
    return false;
  }

  void resetFromPlayer() {
    // Acts on the side scene cast to Player, not on this object. A nonzero stance is reset and
    // input is unlocked, and the mission starts unless the side scene is the current scene.
    if(((Player) GameScreen.penfold).stance != 0) {
      ((Player) GameScreen.penfold).stance = 0;
      GameScreen.penfold.releaseHold();
      if(GameScreen.currentScene != GameScreen.penfold) {
        GameScreen.instance.startMission();
      }
    }
  }
}
