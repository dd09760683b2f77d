/*
 * Drives platforms that ride a segment of LevelRenderer.paths. Each move rewrites the segment's
 * endpoints, so collision follows the sprite, and shifts any hero whose platformIndex is this
 * segment. The constructor finds the segment that starts or ends at the spawn point and derives
 * the travel vector and length. init() resets motion and recovers the segment index by array
 * identity. tick() gates on the level flag named by layer: type 66 moves only while pushed through
 * setPush, other types shuttle on their own, and the repeating lift climbs through stepSizes one
 * leg at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform of type 7 or 66 that travels along its own segment in LevelRenderer.paths and rewrites
 * that segment as it moves.
 */
public final class MovingPlatform extends Entity {

	/**
	 * Progress units added per tick; init halves it for the repeating lift.
	 */
	private int speed;

	private static Image movingImage;

	private static Image cloudFrozenImage;

	private static Image cloudImage;

	private static Image liftImage;

	private Image image;

	private static Image[] frameImages;

	private boolean paused;

	private int frameCounter;

	/**
	 * Despite the name, holds the two X coordinates: index 0 is the spawn end, index 1 the far
	 * end.
	 */
	private int[] startPos;

	/**
	 * Holds the two Y coordinates, in the same order as startPos.
	 */
	private int[] endPos;

	/**
	 * 1 moves toward the far end, 0 back toward the spawn end.
	 */
	private int moveDir;

	private int pathLength;

	/**
	 * Distance travelled from the spawn end, kept within 0..pathLength.
	 */
	private int progress;

	private int deltaX;

	private int deltaY;

	private int pathIndex;

	/**
	 * Reference to this platform's segment array; init compares it by identity to find pathIndex
	 * again.
	 */
	private short[] pathShorts;

	private static int createdCount;

	private int id;

	private boolean hasPath;

	private boolean activated;

	/**
	 * Previous tick's flag state; a change from false to true costs one tick for the camera or
	 * hero switch.
	 */
	private boolean prevActivated;

	private int pushX;

	private int pushY;

	/**
	 * Vertical bob offset of 0..2 pixels, subtracted from the drawn Y.
	 */
	private int frameIndex;

	private int frameDir;

	private boolean ignoresPlayer;

	private boolean isBigLift;

	private boolean isRepeating;

	private static String[] movingPaths;

	private static int[] stepSizes;

	private static int[] stepFrames;

	private static int maxStep;

	/**
	 * Current leg of the repeating lift, indexing stepSizes and stepFrames.
	 */
	private int stepIndex;

	MovingPlatform(int posX, int posY, int type, int layer) {
		super(posX, posY, type);
		speed = LevelRenderer.tileSize / 6;
		startPos = new int[2];
		endPos = new int[2];
		this.layer = layer;
		isBigLift = false;
		switch (this.type) {
			case 7:
				if ((LevelData.currentLevel == 18 && layer == 30)
						|| (LevelData.currentLevel == 19 && layer == 6)) {
					if (liftImage == null) {
						liftImage = GameUtil.loadImage("/museum_big_lift.png");
					}
					image = liftImage;
					isBigLift = true;
					if (LevelData.currentLevel == 19) {
						isRepeating = true;
					}
					break;
				}
				if (movingImage == null) {
					movingImage = GameUtil.loadImage(movingPaths[LevelData.levelTileSet[LevelData.currentLevel]]);
				}
				image = movingImage;
				break;
			case 66:
				if (cloudImage == null) {
					cloudImage = GameUtil.loadImage("/obj_Cloud.png");
				}
				if (cloudFrozenImage == null) {
					cloudFrozenImage = GameUtil.loadImage("/obj_Cloud_frozen.png");
				}
				// Only frame 0 is loaded from a file; slots 1 to 3 reuse that same image.
				for (int i = 0; i < 4; i++) {
					if (frameImages[i] == null) {
						if (i == 0) {
							frameImages[i] = GameUtil.loadImage("/obj_Cloud_bad_" + i + ".png");
						} else {
							frameImages[i] = frameImages[0];
						}
					}
				}
				image = cloudFrozenImage;
				// Random start frame, so several platforms do not animate in step.
				frameCounter = GameUtil.randomInt(4);
				break;
		}
		width = image.getWidth();
		height = image.getHeight();
		// Each constructor resets the shared counter, so ids restart from 0 in init order.
		createdCount = 0;
		stepIndex = 0;
		hasPath = false;
		if (LevelData.currentLevel == 10 && layer == 10) {
			ignoresPlayer = true;
		} else {
			ignoresPlayer = false;
		}
		computePath();
		pathShorts = LevelRenderer.instance.paths[pathIndex];
		// Both spans are taken before the vertical adjustment below, so that adjustment shifts an
		// endpoint without changing pathLength.
		deltaX = startPos[1] - startPos[0];
		deltaY = endPos[1] - endPos[0];
		pathLength = GameUtil.approxDistance(deltaX, deltaY);
		// On a vertical segment, the endpoint with the larger Y is raised by one scaledSize.
		if (deltaX == 0) {
			if (endPos[0] > endPos[1]) {
				endPos[0] -= LevelData.scaledSize;
			} else {
				endPos[1] -= LevelData.scaledSize;
			}
		}
		if (isRepeating) {
			resetSegment();
		}
		updatePosition();
	}

	private void resetSegment() {
		// Builds the next leg upward from the previous leg's top. Leg 0 first collapses onto the
		// spawn Y. With tileSize 16, leg 0 ends 8*16 = 128 pixels above it. The gating flag
		// becomes stepFrames[stepIndex].
		int step = stepSizes[stepIndex] * LevelRenderer.tileSize;
		if (stepIndex > 0) {
			endPos[0] = endPos[1];
		} else {
			endPos[1] = endPos[0];
		}
		endPos[1] -= step;
		deltaY = endPos[1] - endPos[0];
		pathLength = GameUtil.approxDistance(deltaX, deltaY);
		layer = stepFrames[stepIndex];
		progress = 0;
	}

	public final void init() {
		paused = false;
		pushX = 0;
		pushY = 0;
		speed = LevelRenderer.tileSize / 6;
		if (isRepeating) {
			speed /= 2;
		}
		id = createdCount++;
		// Alternates the bob offset 0, 1 by creation order.
		frameIndex = id++ % 2;
		if (GameUtil.randomInt(10) >= 5) {
			frameDir = 1;
		} else {
			frameDir = -1;
		}
		moveDir = 1;
		progress = 0;
		// Starts activated, so a type 66 platform draws frozen until tick reads its flag.
		activated = true;
		short[][] paths = LevelRenderer.instance.paths;
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] == pathShorts) {
				pathIndex = i;
				LevelData.collisionFlags[pathIndex] = 1;
				break;
			}
		}
	}

	public final void freeImages() {
		movingImage = null;
		cloudFrozenImage = null;
		image = null;
		liftImage = null;
		for (int i = 0; i < 4; i++) {
			frameImages[i] = null;
		}
	}

	public final boolean canActivate() {
		return false;
	}

	public final void draw(Graphics gfx) {
		// The big lift is anchored bottom-centre, half a tile below posY; other platforms are
		// anchored top-centre.
		if (isBigLift) {
			int drawX = posX - LevelRenderer.instance.cameraX;
			int drawY = posY - LevelRenderer.instance.cameraY + LevelRenderer.tileSize / 2;
			gfx.drawImage(image, drawX, drawY, 33);
		} else {
			if (type == 66) {
				if (activated) {
					image = cloudFrozenImage;
				} else {
					if (ignoresPlayer) {
						image = cloudImage;
					} else {
						// Cycles the four frame slots once per draw while the platform is not
						// activated.
						int frame = frameCounter++ % 4;
						image = frameImages[frame];
					}
				}
			}
			int drawX = posX - LevelRenderer.instance.cameraX;
			int drawY = posY - LevelRenderer.instance.cameraY - frameIndex;
			gfx.drawImage(image, drawX, drawY, 17);
		}
		if (LevelRenderer.instance.showPaths) {
			gfx.setColor(16777215);
			String id = "" + this.id;
			gfx.drawString(id, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, 20);
		}
	}

	private void updatePosition() {
		// Linear interpolation along the segment. With X ends 100 and 164, progress 32 of
		// pathLength 64 gives posX = 100 + 64*32/64 = 132. The segment becomes a flat line as wide
		// as the sprite, centred on posX at posY, and riders move by the same delta.
		int prevX = posX;
		int prevY = posY;
		posX = startPos[0] + deltaX * progress / pathLength;
		posY = endPos[0] + deltaY * progress / pathLength;
		LevelRenderer.instance.paths[pathIndex][0] = (short) (posX - width / 2);
		LevelRenderer.instance.paths[pathIndex][1] = (short) posY;
		LevelRenderer.instance.paths[pathIndex][2] = (short) (posX + width / 2);
		LevelRenderer.instance.paths[pathIndex][3] = (short) posY;
		// carry any character standing on this platform along with it
		if (GameScreen.dm.platformIndex == pathIndex) {
			GameScreen.dm.posX += posX - prevX;
			GameScreen.dm.posY += posY - prevY;
		}
		if (GameScreen.penfold.platformIndex == pathIndex) {
			GameScreen.penfold.posX += posX - prevX;
			GameScreen.penfold.posY += posY - prevY;
		}
	}

	private boolean pushRider(Hero hero, boolean shouldHurt) {
		// Skips a hero that is briefly ignoring this segment. Otherwise the hero must be strictly
		// inside the X span, with feet between the top and the bottom plus hero height.
		if (hero.ignoreTimer > 0 && pathIndex == hero.ignoredIndex) {
			return false;
		}
		int left = posX - width / 2;
		int right = posX + width / 2;
		int top = posY;
		int bottom = posY + height;
		if (hero.posX <= left) {
			return false;
		}
		if (hero.posX >= right) {
			return false;
		}
		if (hero.posY < top) {
			return false;
		}
		if (hero.posY - hero.height > bottom) {
			return false;
		}
		if (shouldHurt && !ignoresPlayer) {
			hero.hurtShort();
			return true;
		}
		// Lands the hero on top only when the hero was at or above the top on the previous frame.
		if (hero.prevY <= top) {
			hero.posY = top;
			hero.grounded = true;
			hero.settle();
			return true;
		}
		return false;
	}

	/**
	 * Zero components keep the earlier push; tick clears both after use.
	 */
	final void setPush(int pushX, int pushY) {
		if (pushX != 0) {
			this.pushX = pushX;
		}
		if (pushY != 0) {
			this.pushY = pushY;
		}
	}

	public final void tick() {
		// The repeating lift stops for good once every leg is done.
		if (isRepeating && stepIndex >= maxStep) {
			return;
		}
		if (isBigLift) {
			// After switching heroes, the big lift waits until the view has been stationary for
			// half the input delay.
			if (paused && LevelRenderer.instance.stationaryFrames < GameConfig.inputDelayFrames / 2) {
				return;
			}
			paused = false;
		}
		if (pathLength == 0) {
			return;
		}
		if (!hasPath) {
			return;
		}
		boolean active;
		// active is true when layer is 0 or the flag is set; otherwise it keeps the false result
		// of getFlag.
		if (layer == 0 || (active = Level.instance.getFlag(layer))) {
			active = true;
		}
		if (active != prevActivated && active) {
			prevActivated = active;
			if (isBigLift && LevelData.currentLevel == 19) {
				GameScreen.instance.switchToPenfold();
				paused = true;
			} else {
				LevelRenderer.instance.focusIfVisible(this);
			}
			return;
		}
		activated = active;
		prevActivated = active;
		if (type == 66) {
			// Bobs on odd state ticks, cycling the offset between 0 and 2.
			if (GameScreen.instance.stateTicks % 2 != 0) {
				frameIndex += frameDir;
				if (frameIndex > 2) {
					frameIndex = 2;
					frameDir = -1;
				} else if (frameIndex < 0) {
					frameIndex = 1;
					frameDir = -frameDir;
				}
			}
			LevelRenderer.instance.pathActive[pathIndex] = activated;
			// While type 66 is not activated, touching heroes are hurt and touching hazards are
			// bumped.
			pushRider(GameScreen.dm, !activated);
			pushRider(GameScreen.penfold, !activated);
			if (type == 66 && !activated && !ignoresPlayer) {
				for (int i = 0; i < Level.instance.objects.length; i++) {
					Entity entity = Level.instance.objects[i];
					if (entity.isHazard() && collidesWith(entity)) {
						Baddie baddie = (Baddie) entity;
						baddie.onBumped(this);
					}
				}
			}
			if (pathLength != 0 && hasPath) {
				// Moves forward only when the push has the same sign as the segment on a non-zero
				// axis. With deltaX 64, pushX 3 advances it; no push slides it back toward the
				// spawn end. The push is cleared afterwards.
				if (deltaX != 0 && GameUtil.sign(pushX) == GameUtil.sign(deltaX)) {
					moveDir = 1;
				} else if (deltaY != 0 && GameUtil.sign(pushY) == GameUtil.sign(deltaY)) {
					moveDir = 1;
				} else {
					moveDir = 0;
				}
				if (moveDir == 1) {
					progress += speed;
					if (progress > pathLength) {
						progress = pathLength;
					}
				} else {
					progress -= speed;
					if (progress < 0) {
						progress = 0;
					}
				}
				pushX = 0;
				pushY = 0;
				updatePosition();
			}
			return;
		}
		if (!activated) {
			return;
		}
		pushRider(GameScreen.dm, false);
		pushRider(GameScreen.penfold, false);
		if (pathLength == 0) {
			return;
		}
		if (!hasPath) {
			return;
		}
		// The museum lift waits until countNearby reports at least two within one tile, then stops
		// and locks both heroes.
		if (LevelData.currentLevel == 18 && layer == 30) {
			int radius = LevelRenderer.tileSize;
			int count = GameUtil.countNearby(posX, posY, radius);
			if (count < 2) {
				return;
			}
			GameScreen.dm.stopMoving();
			GameScreen.dm.lockInput();
			GameScreen.penfold.stopMoving();
			GameScreen.penfold.lockInput();
		}
		if (moveDir == 1) {
			progress += speed;
			// At the far end, a shuttle reverses. The repeating lift instead advances a leg,
			// switches back to dm, and after the last leg sets flag 10.
			if (progress > pathLength) {
				progress = pathLength;
				if (isRepeating) {
					if (stepIndex < maxStep) {
						LevelRenderer.instance.focusIfVisible(this);
					}
					stepIndex++;
					if (GameScreen.activeHero != GameScreen.dm) {
						GameScreen.switchToDm();
					}
					if (stepIndex >= maxStep) {
						Level.instance.setFlag(10, true, this);
					} else {
						resetSegment();
					}
				} else {
					moveDir = 0;
				}
			}
		} else {
			progress -= speed;
			if (progress < 0) {
				progress = 0;
				moveDir = 1;
			}
		}
		updatePosition();
	}

	public final void activate() {
	}

	private void computePath() {
		// Matches the spawn to a segment's first or second endpoint, at the same Y or one
		// scaledSize above it. A second-endpoint match is swapped so index 0 is the spawn end. The
		// first match wins; with no match the platform is a zero-length path with pathIndex -1.
		short[][] paths = LevelRenderer.instance.paths;
		int scaledSize = LevelData.scaledSize;
		for (int i = 0; i < paths.length; i++) {
			short x1 = paths[i][0];
			short y1 = paths[i][1];
			short x2 = paths[i][2];
			short y2 = paths[i][3];
			if (x1 == posX && (y1 == posY || y1 - scaledSize == posY)) {
				startPos[0] = x1;
				endPos[0] = y1;
				startPos[1] = x2;
				endPos[1] = y2;
				pathIndex = i;
				hasPath = true;
				return;
			}
			if (x2 == posX && (y2 == posY || y2 - scaledSize == posY)) {
				startPos[1] = x1;
				endPos[1] = y1;
				startPos[0] = x2;
				endPos[0] = y2;
				pathIndex = i;
				hasPath = true;
				return;
			}
		}
		startPos[0] = posX;
		endPos[0] = posY;
		startPos[1] = posX;
		endPos[1] = posY;
		hasPath = false;
		pathIndex = -1;
	}

	static {
		frameImages = new Image[4];
		movingPaths = new String[] { "/sewer_obj_moving_platform.png", "/obj_moving_platform.png",
				"/temple_obj_moving_platform.png", "/obj_moving_platform.png", "/obj_moving_platform.png",
				"/obj_moving_platform.png" };
		// The final 0 is never used as a leg: maxStep is 4, and tick stops when stepIndex reaches
		// it.
		stepSizes = new int[] { 8, 11, 21, 12, 0 };
		stepFrames = new int[] { 6, 7, 8, 9, 31 };
		maxStep = stepSizes.length - 1;
	}

}
