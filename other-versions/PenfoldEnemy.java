/*
 * Implements the second playable actor: a walker that can retreat into a bubble, be stunned and
 * carried by the DmEnemy actor, and sit in a cage on level 1. reset and loadAssets set its
 * per-level state and frame tables, and unload releases them. collideWithTiles sweeps the move
 * from the old to the new position against the level's edge polylines. drawBubble both draws the
 * bubble and advances bubbleStage, so bubble growth happens once per draw call. takeCage and
 * takeCageRelease hand control between this actor, the main world actor and the level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PenfoldEnemy extends Actor {
	final int maxHealth = 5;
	void resetCooldown() {
		cooldownTimer = Game.spriteDelay * 2;
	}
	static final int[] bobOffsets =
		new int[] {0, 1, 2, 1, 0, -1, -2, -1};
	boolean stunned = false;
	/**
	 * Picks the bob offset from the frame tick; tick 10 gives index 2, so an offset of 2.
	 */
	int computeBob() {
		final int index =
			Scene.state.frameTick
			% bobOffsets.length;
		return bobOffsets[index];
	}
	/**
	 * Both 36-entry offset tables are installed as animationSets in loadAssets.
	 */
	static final int[] hopOffsets =
		new int[] {
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			1, 1, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0
	};
	static final int[] jumpOffsets =
		new int[] {
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 0,
			0, 0, 1,
			1, 2, 2,
			3, 3, 2,
			2, 3, 3,
			2, 2, 1,
			1, 0, 0,
			0, 0, 0,
			0, 0, 0
	};
	static final int[] cageFrameOrder =
		{0, 1, 2, 3, 4, 5, 6};
	void loadCageImages() {
		cageImage = Util.loadImage("/penfold_cage.png");
		cageFaceNormal = Util.loadImage("/penfold_cage_face_normal.png");
		cageFaceBlink = Util.loadImage("/penfold_cage_face_blink.png");
		loadFrameArray(cageFaceYell
			, "/penfold_cage_face_yell_"
			, "/penfold.sfs");
	}
	public void reset() {
		super.reset();
		if(Stage.levelId == 1)
			isFirstLevel = true;
		else
			isFirstLevel = false;
		cooldownTimer = 0;
		wasOnGround = false;
		blockedByObstacle = false;
		stunned = false;
		// A bubbleStage of -1 means no bubble is drawn.
		bubbleStage = -1;
		retreating = false;
		pursuing = false;
		mode = 0;
	}
	/**
	 * Loads all assets.
	 */
	public void loadAssets() {
		super.loadAssets();
		if(Stage.levelId == 1)
			loadCageImages();
		// These values must be set before createFrames below, which sizes the walk table from
		// frameCount.
		frameCount = 6;
		hopSequence =
				new int[] {0, 1, 2};
		landingSequence =
				new int[] {2};
		speed = 1;
		hitboxRadius = 1;
		frameDelay = 4;
		idleFrameCount = 5;
		animationSets = new int[][] {
			hopOffsets
			, jumpOffsets
		};
		frames = createFrames(2, frameCount);
		loadFrameSet(frames,
				"/Penfold_walk_",
				"/penfold.sfs",
				false);
		loadFrameSet(hitFrames,
				"/Penfold_hit_",
				"/penfold.sfs",
				false);
		width = frames[0][0].getWidth();
		height = frames[0][0].getHeight();
		currentFrames = frames;
		loadFrameSet(deadFrames,
				"/Penfold_dead_",
				"/penfold.sfs",
				false);
		if(idleFrames == null)
			idleFrames = new Image[idleFrameCount];
		Util.log("PENFOLD: LOW HEAP IDLE");
		idleFrames[0] =
			Util.loadImage("/Penfold_idle_0.png");
		for(int i = 1; i < idleFrameCount; i++)
			idleFrames[i] = idleFrames[0];
		// Only one bubble image is loaded. Any empty slot of the seven reuses it.
		if(hasBubbleCapability()) {
			Util.log("Loading bubble frames, as we have bubble capability on this level.");
			bubbleFrames[0] =
					Util.loadImage("/Penfold_bubble_6.png");
			for(int i = 1; i < 7; i++) {
				if(bubbleFrames[i] == null)
					bubbleFrames[i] = bubbleFrames[0];
			}
		} else
			Util.log("Not loading bubble frames, no bubble capability on this level.");
		// crawlFrames was sized in the constructor from this static, so the new value affects only
		// instances built later.
		crawlFrameCount = 2;
		climbFrames[0][0] =
							Util.loadImage("/Penfold_climb_0.png");
					climbFrames[0][1] =
							Util.loadImage("/Penfold_climb_2.png");
					climbFrames[0][2] = climbFrames[0][0];
					climbFrames[0][3] = climbFrames[0][1];
					for(int i = 0; i < 4; i++)
						climbFrames[1][i] = climbFrames[0][i];
				// Static and shared by all instances. It is the bubble image height when bubbles
				// are available, and the own height otherwise.
				if(hasBubbleCapability() == true) {
			bubbleHeight = bubbleFrames[0].getHeight();
		} else
			bubbleHeight = height;
		loadFrameSet(deadFrames,
				"/Penfold_dead_",
				"/penfold.sfs",
				false);
		loadFrameSet(flyFrames,
				"/Penfold_fly_",
				"/penfold.sfs",
				false);
		// The stand frames are the same arrays as the fly frames, not a copy.
		standFrames = flyFrames;
		loadFrameArray(crawlFrames,
				"/Penfold_crawl_",
				"/penfold.sfs");
	}
	PenfoldEnemy() {
		crawlFrames = new Image[crawlFrameCount];
		flying = false;
	}
	int bubbleStage;
	boolean retreating;
	boolean pursuing;
	int cooldownTimer;
	boolean wasOnGround;
	static int bubbleHeight;
	
	/**
	 * Converts the position to tile coordinates and flags a block when any Stage.tileX/tileY pair
	 * matches them.
	 */
	void computeBlocked() {
		final int tx = posX / Physics.tileSize;
		final int ty = posY / Physics.tileSize;
		blockedByObstacle = false;
		for(int i = 0; i < Stage.tileX.length; i++) {
			if(Stage.tileX[i] == tx
					&& Stage.tileY[i] == ty) {
				blockedByObstacle = true;
				break;
			}
		}
	}
	
	boolean blockedByObstacle;
	public void unload() {
		releaseFrames(flyFrames);
		releaseFrames(frames);
		releaseFrames(currentFrames);
		releaseFrames(deadFrames);
		releaseImages(idleFrames);
		releaseFrames(climbFrames);
		releaseImages(bubbleFrames);
		releaseImages(crawlFrames);
		releaseFrames(hitFrames);
		cageImage = null;
		cageFaceNormal = null;
		cageFaceBlink = null;
		releaseImages(cageFaceYell);
		super.unload();
	}
	/**
	 * Starts retreating into the bubble.
	 * @see #bubbleStage
	 */
	void startRetreat() {
		// Ignored while pursuing. Otherwise it starts the bubble from stage 0 and resets the
		// timer.
		if(pursuing == true)
			return;
		retreating = true;
		bubbleStage = 0;
		resetTimer();
	}
	void startPursuit() {
		pursuing = true;
		// Pursuit reuses a bubble already on screen and starts a new one only if none was shown.
		if(bubbleStage < 0)
			bubbleStage = 0;
	}
	void stopPursuit() {
		pursuing = false;
	}
	void stopRetreat() {
		retreating = false;
	}
	Image[] crawlFrames;
	/**
	 * The number of crawl frames.
	 */
	static int crawlFrameCount = 4;
	void drawCage(Graphics g) {
		Util.drawWorldSprite(g,
				cageImage,
				posX, posY,
				1);
		// The face is drawn 14/24 of a tile above the cage's anchor.
		final int faceY =
			posY - 14 * Physics.tileSize
				/ 24;
		Image image =
			PenfoldEnemy.cageFaceNormal;
		// A yellFrame of 1 to 3 picks cageFaceYell[0..2]. Otherwise, on every fourth tick, a
		// one-in-eight chance shows the blink face.
		if(yellFrame > 0) {
			int yellId = yellFrame - 1;
			image = cageFaceYell[yellId];
		} else if(Scene.state.frameTick
				% 4 == 0
				&& Util.randomInt(8) == 0)
			image =
				cageFaceBlink;
		Util.drawWorldSprite(g,
			image,
			posX, faceY,
			1);
	}
	static Image cageImage;
	static Image cageFaceNormal;
	static Image cageFaceBlink;
	static Image[] cageFaceYell =
		new Image[3];
	static int yellFrame;
	Image[] bubbleFrames =
		new Image[7];
	void drawBubble(Graphics g) {
		int y =
			posY + drawOffsetY
				+ computeBob();
		if(bubbleStage >= 0) {
			// the bubble is revealed from the bottom up
			int clipHeight =
				(bubbleStage + 1)
				* bubbleHeight
				/ 7;
			final int x = posX
					- Physics.level.scrollX;
			final int screenY = y - Physics.level.scrollY;
			g.setClip(
				0, screenY - clipHeight,
				Game.screenWidth,
				clipHeight);
			g.drawImage(bubbleFrames[0],
				x,
				screenY,
				Graphics.HCENTER
					| Graphics.BOTTOM);
		}
		// Each draw grows or shrinks the stage, clamped to -1..6.
		if(retreating || pursuing)
			bubbleStage++;
		else
			bubbleStage--;
		if(bubbleStage >= 6)
			bubbleStage = 6;
		if(bubbleStage < 0) {
			bubbleStage = -1;
		}
	}
	void hoverIdle() {
	}
	void markStunned() {
		stunned = true;
	}
	void clearStunned() {
		stunned = false;
	}
	void copyPositionFromPlayer() {
		posX = Scene.worldMain.posX;
		posY = Scene.worldMain.posY;
		facing = Scene.worldMain.facing;
	}
	void takeCage() {
		stunned = false;
		Scene.worldMain.throwing = false;
		Physics.level.pickupOwner = this;
		resetMovement();
	}
	/**
	 * Sets hitTileIndex to the edge owner hit during the move, or -1 when nothing was hit.
	 * Vertical walls push x back and let the scan go on; any other edge ends it after snapping y.
	 */
	void collideWithTiles(int oldX, int oldY) {
			hitTileIndex = -1;
			short[][] points =
				Physics.level.edges;
			int faceDir =
					Util.signum(posX - oldX);
			// Vertical motion of zero is treated as upward (-1).
			int moveDir =
					Util.signum(posY - oldY);
			if(moveDir == 0)
				moveDir = -1;
			// When falling, the swept span is stretched upward and downward so thin floors are not
			// skipped: 4 up and 2 down, or 1 each in low gravity.
			if(moveDir > 0) {
				if(lowGravity) {
					oldY -= 1;
					posY += 1;
				} else {
					oldY -= 4;
					posY += 2;
				}
			}
			final int left;
			final int right;
			if(posX < oldX) {
				left = posX;
				right = oldX;
			} else {
				left = oldX;
				right = posX;
			}
			final int top;
			final int bottom;
			if(posY < oldY) {
				top = posY;
				bottom = oldY;
			} else {
				top = oldY;
				bottom = posY;
			}
			// The ignored tile is skipped only while ignoreTimer is positive.
			int tileIndex = ignoreTile;
			if(ignoreTimer <= 0)
					tileIndex = -1;
			final int oldPosX = posX;
			for(int i = 0; i < points.length; i++) {
				if(i == tileIndex
						|| Physics.level.active[i] == false)
					continue;
				final short type =
					Physics.level.types[i];
				// Owners of type 2 and 3 never block this actor.
				if(type == 2
						|| type == 3)
					continue;
				final short[] p =
					points[i];
				// Each edge list holds x,y pairs, and consecutive pairs form the segments tested.
				for(int k = 0; k < p.length - 2; k += 2) {
					final int x0 = p[k];
					final int y0 = p[k + 1];
					final int x1 = p[k + 2];
					final int y1 = p[k + 3];
					// horizontal edges only block in one direction
					if(y0 == y1
							&& !(moveDir < 0 ?
									type == 1 : type != 1))
						continue;
					if(Util.instance.rectsOverlap(
							left, top, right, bottom
							, x0, y0, x1, y1) == false)
						continue;
					// When rising, a sloped segment is skipped unless its slope direction matches
					// the horizontal motion.
					if(x0 != x1
							&& y0 != y1
							&& moveDir < 0
							&& faceDir
								!= -Util.signum((x1 - x0) * (y1 - y0)))
						continue;
					if(Util.instance.segmentsIntersect(
							oldX, oldY, posX, posY
							, x0, y0, x1, y1) == false)
						continue;
					hitTileIndex = i;
					// A vertical wall pushes x one pixel back toward the side the actor came from
					// and stops movement.
					if(x0 == x1) {
						if(posX < oldX)
							posX = x0 + 1;
						else if(posX > oldX)
							posX = x0 - 1;
						if(mode != 0)
							moveTimer = 0;
						moving = false;
					} else {
						// Snaps y onto the line at the current x, then moves it one pixel against
						// the motion. For example, a segment from (0,100) to (32,116) at x 16
						// gives y 108, then 107 when falling.
						posY = y0 + (y1 - y0)
								* (posX - x0)
								/ (x1 - x0)
								- moveDir;
						// Hitting an edge from below bounces the actor and ends the scan.
						if(moveDir < 0) {
							collisionMode = bounceMode;
							collisionTimer = 0;
							return;
						}
						int t = Stage.tileFlag[i];
						if(t == 1)
							landedOnStage = true;
						// On slopes in low gravity, x returns to its value from before the scan.
						if(y0 != y1
								&& lowGravity) {
							posX = oldPosX;
						}
						snapToGround();
						collisionMode = 0;
						return;
					}
				}
		}
			// No edge landed the actor, so the padding added for the sweep comes off again.
			if(moveDir > 0)
				posY -= lowGravity ? 1 : 2;
	}
	/**
	 * Returns true when the call was handled: always while stunned, and when it toggled the
	 * retreat because bubbling is possible.
	 */
	boolean hoverAboveCheck() {
		if(stunned)
			return true;
		if(canBubbleNow()) {
			if(retreating == false)
				startRetreat();
			else
				stopRetreat();
			return true;
		}
		return false;
	}
	public boolean onKey(int key) {
		if(stunned)
			return true;
		// While retreating, only key 5 reaches the base handler.
		if(retreating
				&& key != 5) {
			return true;
		}
		return super.onKey(key);
	}
	public String toString() {
		return "Penfold";
	}
	boolean isInCarryState() {
		if(mode == 3)
			return true;
		if(mode == 1)
			return true;
		return false;
	}
	boolean hasBubbleCapability() {
		if(Game.level >= 7)
			return true;
		return false;
	}
	boolean canBubbleNow() {
		if(onGround == false)
			return false;
		if(hasBubbleCapability() == true)
			return true;
		return false;
	}
	boolean isFirstLevel;
	/**
	 * Works on Scene.secondWorld, not on this instance. It resets mode and stun only if a mode is
	 * set, and gives control back only if that actor isn't the one controlled.
	 */
	void takeCageRelease() {
		if(((PenfoldEnemy)Scene.secondWorld)
					.mode != 0) {
			((PenfoldEnemy)Scene.secondWorld)
					.mode = 0;
			Scene.secondWorld
			.clearStunned();
			if(Scene.controlled
					!= Scene.secondWorld)
				Scene.state
				.restoreControl();
		}
	}
}
