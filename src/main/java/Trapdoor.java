/*
 * Makes a platform that appears or vanishes with a level flag. init() finds the flat path segment
 * under the object and marks it in collisionFlags. tick() then follows the flag named by layer:
 * type 21 toggles pathActive for that segment, while type 25 sets its pathKinds entry to 0 or 5
 * and bobs up to two pixels. draw() shows image while visible and altImage otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Trapdoor extends Entity {

	private int platformIndex;

	private boolean active;

	private boolean visible;

	private boolean lastVisible;

	private static Image frozenCloudImage;

	private static Image cloudImage;

	private static Image trapdoorTopImage;

	private static Image trapdoorBottomImage;

	private Image image;

	private Image altImage;

	private static int imageWidth;

	private static int imageHeight;

	private int frame;

	private int direction;

	private static int tickCount;

	private int baseY;

	private static Trapdoor lastInstance;

	private static Trapdoor currentInstance;

	/**
	 * Only types 21 and 25 set an image; any other type leaves it null, and the width lookup below
	 * throws. Images are static and freed by freeImages, so the first trapdoor a level builds decides
	 * which files are used.
	 */
	Trapdoor(int posX, int posY, int type, int layer) {
		super(posX, posY, type);
		// Cleared on every construction; init then records the first and latest trapdoor to init.
		lastInstance = null;
		currentInstance = null;
		Image topImage = null;
		Image bottomImage = null;
		switch (this.type) {
			case 21:
				if (LevelData.currentLevel == 1) {
					if (trapdoorTopImage == null) {
						trapdoorTopImage = GameUtil.loadImage("/ckbad_platform_0.png");
					}
					if (trapdoorBottomImage == null) {
						trapdoorBottomImage = GameUtil.loadImage("/ckbad_platform_2.png");
					}
					trapdoorTopImage.getHeight();
				} else {
					if (trapdoorTopImage == null) {
						trapdoorTopImage = GameUtil.loadImage("/obj_trapdoor_sewer_0.png");
					}
					if (trapdoorBottomImage == null) {
						trapdoorBottomImage = GameUtil.loadImage("/obj_trapdoor_sewer_1.png");
					}
				}
				topImage = trapdoorTopImage;
				bottomImage = trapdoorBottomImage;
				break;
			case 25:
				if (frozenCloudImage == null) {
					frozenCloudImage = GameUtil.loadImage("/obj_Cloud_frozen.png");
				}
				if (cloudImage == null) {
					cloudImage = GameUtil.loadImage("/obj_Cloud.png");
				}
				topImage = frozenCloudImage;
				bottomImage = cloudImage;
				break;
		}
		image = topImage;
		altImage = bottomImage;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		this.layer = layer;
		active = false;
		// Reset per construction, so init assigns bob frames 0, 1, 0, 1 in init order.
		tickCount = 0;
		// Rest height; the bob keeps posY between baseY - 2 and baseY.
		baseY = this.posY;
	}

	public final void freeImages() {
		trapdoorTopImage = null;
		trapdoorBottomImage = null;
	}

	public final boolean canActivate() {
		return false;
	}

	public final void init() {
		if (lastInstance == null) {
			lastInstance = this;
		}
		currentInstance = this;
		short[][] paths = LevelRenderer.instance.paths;
		// find the horizontal platform segment this object sits on
		active = false;
		for (int i = 0; i < paths.length; i++) {
			short[] path = paths[i];
			short x1 = path[0];
			short y1 = path[1];
			short x2 = path[2];
			short y2 = path[3];
			// The segment must be flat at exactly posY, with posX inside its X range, ends
			// included. The first match wins. With no match active stays false and tick does
			// nothing.
			if (y1 == y2 && y1 == posY && Math.min(x1, x2) <= posX && Math.max(x1, x2) >= posX) {
				platformIndex = i;
				active = true;
				LevelData.collisionFlags[platformIndex] = 1;
				break;
			}
		}
		frame = tickCount++ % 2;
		if (GameUtil.randomInt(10) >= 5) {
			direction = 1;
		} else {
			direction = -1;
		}
		visible = Level.instance.getFlag(layer);
	}

	public final void draw(Graphics g) {
		int screenX;
		int screenY;
		Image toDraw;
		if (visible) {
			toDraw = image;
		} else {
			toDraw = altImage;
		}
		screenX = posX - LevelRenderer.instance.cameraX;
		screenY = posY - LevelRenderer.instance.cameraY;
		// The debug outline uses the static size set by the most recent trapdoor constructed.
		if (LevelRenderer.instance.showPaths) {
			GameUtil.setClipScreen(g);
			g.setColor(16711935);
			g.drawRect(screenX - imageWidth / 2, screenY, imageWidth, imageHeight);
		}
		g.drawImage(toDraw, screenX, screenY, 17);
	}

	public final void tick() {
		boolean newState;
		if (!active) {
			return;
		}
		// Layers 0 and 31 count as always on.
		if (layer != 0 && layer != 31) {
			newState = Level.instance.getFlag(layer);
		} else {
			newState = true;
		}
		// On a change to off, this tick only focuses the camera; the next tick applies the new
		// state, because lastVisible now matches.
		if (newState != lastVisible && !newState) {
			lastVisible = newState;
			LevelRenderer.instance.focusIfVisible(this);
			return;
		}
		visible = newState;
		lastVisible = visible;
		if (type == 25) {
			if (GameScreen.instance.stateTicks % 2 != 0) {
				frame += direction;
				// The frame runs 0, 1, 2, 2, 1, 0, 1 and so on, giving posY of baseY - 2 up to
				// baseY.
				if (frame > 2) {
					frame = 2;
					direction = -1;
				} else if (frame < 0) {
					frame = 1;
					direction = -direction;
				}
				posY = baseY + frame - 2;
			}
			if (visible) {
				LevelRenderer.instance.levelData.pathKinds[platformIndex] = 0;
			} else {
				LevelRenderer.instance.levelData.pathKinds[platformIndex] = 5;
			}
		} else {
			LevelRenderer.instance.pathActive[platformIndex] = newState;
		}
	}

	public final void activate() {
	}

}
