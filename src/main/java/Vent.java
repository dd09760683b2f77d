/*
 * A vent that blows in one of four directions chosen by type: 26 up, 28 right, 29 left and 65
 * down. The constructor picks the shared direction image, a reach and a trigger box around the
 * vent's base. Each tick reads whether the vent is on. Layers 0 and 31, and layer 30 on level 10,
 * are always on; any other vent follows the level flag numbered by its layer. A change is only
 * recorded on the tick it is seen and takes effect on the next one. While on, the vent pushes
 * moving platforms and both heroes in range, and draw adds three flickering grey lines as airflow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vent extends Entity {

	/**
	 * Static range and speed values are rewritten by each constructed vent, so the last vent built
	 * sets them for all vents; verticalRange is kept per vent.
	 */
	static int horizontalRange;
	int verticalRange;
	static int pushSpeed;
	static int stepSize;
	int drawReach;

	boolean active;
	boolean wasActive;

	static Image upImage;
	static Image downImage;
	static Image leftImage;
	static Image rightImage;
	Image image;
	static int imageWidth;
	static int imageHeight;
	int minX, maxX;
	int minY, maxY;

	int dirX, dirY;

	Vent(int x, int y, int type, int id) {
		super(x, y, type);
		// layer holds the id; it selects the flag read in tick and the reach override below.
		this.layer = id;

		// image is an instance field, so it is null here and this block runs for every vent.
		if (image == null) {

			switch (this.type) {
			case 26: // up
				if (upImage == null) {
					upImage = GameUtil.loadImage("/obj_Vent_up.png");
				}

				image = upImage;
				dirX = 0;
				dirY = -1;
				break;

			case 28: // right
				dirX = 1;
				dirY = 0;
				if (rightImage == null) {
					rightImage = GameUtil.loadImage("/obj_Vent_right.png");
				}

				image = rightImage;
				break;

			case 29: // left
				dirX = -1;
				dirY = 0;
				if (leftImage == null) {
					leftImage = GameUtil.loadImage("/obj_Vent_left.png");
				}

				image = leftImage;
				break;

			case 65: // down
				dirX = 0;
				dirY = 1;
				if (downImage == null) {
					downImage = GameUtil.loadImage("/obj_Vent_down.png");
				}

				image = downImage;
				break;
			}

			imageWidth = image.getWidth();
			imageHeight = image.getHeight();

			// Per-level, per-layer reach overrides, with seven tiles as the default. Example: with
			// 16-pixel tiles, level 10 layer 7 gets 144 pixels.
			if (LevelData.currentLevel == 21 && this.layer == 30) {
				verticalRange = 14 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 21 && this.layer == 10) {
				verticalRange = 12 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 7) {
				verticalRange = 9 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 11) {
				verticalRange = 11 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 29) {
				verticalRange = 11 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 16) {
				verticalRange = 10 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 12) {
				verticalRange = 14 * LevelRenderer.tileSize;
			} else if ((LevelData.currentLevel == 10 && this.layer == 0) || (LevelData.currentLevel == 10 && this.layer == 31)) {
				verticalRange = 14 * LevelRenderer.tileSize;
			} else if (LevelData.currentLevel == 10 && this.layer == 30) {
				verticalRange = 11 * LevelRenderer.tileSize;
			} else {
				verticalRange = 7 * LevelRenderer.tileSize;
			}

			horizontalRange = 12 * LevelRenderer.tileSize;
			pushSpeed = LevelRenderer.tileSize / 2;
			stepSize = LevelRenderer.tileSize / 8;
		}

		// The box spans the image width centred on posX and runs from the image top down to posY.
		// This matches the BOTTOM|HCENTER anchor used in draw.
		minX = this.posX - imageWidth / 2;
		maxX = this.posX + imageWidth / 2;
		minY = this.posY - imageHeight;
		maxY = this.posY;

		switch (this.type) {
		case 26: // up
		case 65: // down
			drawReach = verticalRange;
			break;

		case 28: // right
		case 29: // left
			drawReach = horizontalRange;
			break;
		}
	}

	/**
	 * wasActive starts false, so if the vent is on, this first tick only records it and focuses;
	 * pushing starts on the tick after.
	 */
	public void init() {
		active = true;
		tick();
	}

	public void freeImages() {
		upImage = null;
		downImage = null;
		leftImage = null;
		rightImage = null;
		image = null;
	}

	public boolean canActivate() {
		return false;
	}

	public void draw(Graphics g) {
		int drawX = this.posX - LevelRenderer.instance.cameraX;
		int drawY = this.posY - LevelRenderer.instance.cameraY;

		g.drawImage(image, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);

		if (!active) {
			return;
		}

		// A random grey, offset from 76 each frame, makes the airflow flicker.
		int vGrey = GameUtil.randomInt(3 * 51) / 2;
		vGrey = vGrey + 76;
		g.setColor(vGrey, vGrey, vGrey);

		// Each line gets a random length below the reach minus one tile, and the three lines sit
		// half a tile apart.
		int reach = drawReach - LevelRenderer.tileSize;

		int l0 = GameUtil.randomInt(reach);
		int l1 = GameUtil.randomInt(reach);
		int l2 = GameUtil.randomInt(reach);

		int half = LevelRenderer.tileSize / 2;

		switch (type) {
		case 26: { // up
			int lx = drawX;
			// Upward lines start a quarter tile above the vent's top.
			int ly = drawY - imageHeight - LevelRenderer.tileSize / 4;

			g.drawLine(lx - half, ly, lx - half, ly - l0);
			g.drawLine(lx, ly, lx, ly - l1);
			g.drawLine(lx + half, ly, lx + half, ly - l2);
		}
			break;

		case 65: { // down
			int lx = drawX;
			int ly = drawY;

			g.drawLine(lx - half, ly, lx - half, ly + l0);
			g.drawLine(lx, ly, lx, ly + l1);
			g.drawLine(lx + half, ly, lx + half, ly + l2);
		}
			break;

		case 28: { // right
			// For sideways vents, lx carries the screen y of the vent's middle and ly the x of its
			// edge.
			int lx = drawY - imageHeight / 2;
			int ly = drawX + imageWidth / 2;

			g.drawLine(ly, lx - half, ly + l0, lx - half);
			g.drawLine(ly, lx, ly + l1, lx);
			g.drawLine(ly, lx + half, ly + l2, lx + half);
		}
			break;

		case 29: { // left
			int lx = drawY - imageHeight / 2;
			int ly = drawX - imageWidth / 2 - LevelRenderer.tileSize / 2;

			g.drawLine(ly, lx - half, ly - l0, lx - half);
			g.drawLine(ly, lx, ly - l1, lx);
			g.drawLine(ly, lx + half, ly - l2, lx + half);
		}
			break;
		}
	}

	/**
	 * Up needs the target at or above the vent base, within the vent width and at most
	 * verticalRange above. Down compares the target's top with the vent top and allows range on
	 * either side. Sideways vents need the target past the vent's edge, its middle y within the
	 * vent's height and its x within horizontalRange. Any other type never triggers.
	 */
	boolean canTrigger(final Entity o) {
		switch (type) {
		case 26: // up
			if (o.posY > this.maxY)
				return false;

			if (o.posX < minX)
				return false;

			if (o.posX > maxX)
				return false;

			if (this.posY - o.posY > verticalRange)
				return false;
			break;

		case 65: // down
			if (o.getTop() < this.minY)
				return false;

			if (o.posX < minX)
				return false;

			if (o.posX > maxX)
				return false;

			if (Math.abs(this.posY - o.posY) > verticalRange)
				return false;
			break;

		case 28: // right
			if (o.getLeft() < this.minX)
				return false;

			if (o.getMidY() < this.minY)
				return false;

			if (o.getMidY() > this.maxY)
				return false;

			if (Math.abs(o.posX - posX) > horizontalRange)
				return false;
			break;

		case 29: // left
			if (o.getRight() > this.maxX)
				return false;

			if (o.getMidY() < minY)
				return false;

			if (o.getMidY() > maxY)
				return false;

			if (Math.abs(this.posX - o.posX) > horizontalRange)
				return false;
			break;

		default:
			return false;
		}

		return true;

	}

	void applyEffect(final Hero le) {
		if (Hero.noClip)
			return;

		switch (type) {
		case 26: { // up
			// Pushes only when findFloor returns the hero's own y, meaning no active floor path
			// lies between the vent and the hero.
			int floorY = findFloor(posX, posY, le.posY);
			if (floorY != le.posY)
				return;

			// The upward push is sometimes halved at random, and horizontal motion stops.
			// riseTimer keeps the rise going for six ticks.
			le.velocityY = -pushSpeed;
			if (GameUtil.randomInt(4) == 0) {
				le.velocityY = le.velocityY / 2;
			}

			le.stopMoving();

			le.riseTimer = 6;
		}
			break;

		case 65: // down
			le.dirY = 1;
			break;

		case 28: // right
			le.dirX = 1;
			break;

		case 29: // left
			le.dirX = -1;
			break;
		}
	}

	void affectTargets() {
		for (int i = 0; i < Level.instance.objects.length; i++) {
			// Only type-66 objects react, and they are cast to MovingPlatform.
			Entity o = Level.instance.objects[i];

			switch (o.type) {
			case 66:
				if (canTrigger(o)) {
					MovingPlatform m = (MovingPlatform) o;
					m.setPush(dirX, dirY);
				}
				break;
			}
		}
	}

	public void tick() {
		final boolean state;

		if (this.layer == 0 || this.layer == 31 || (LevelData.currentLevel == 10 && this.layer == 30)) {
			state = true;
		} else {
			state = Level.instance.getFlag(this.layer);
		}

		// Example: if the flag turns on at tick n, that tick only records it and focuses the
		// camera; at tick n+1 active becomes true and pushing starts.
		if (this.wasActive != state) {
			this.wasActive = state;
			LevelRenderer.instance.focusIfVisible(this);
			return;
		}

		this.active = state;
		this.wasActive = this.active;

		if (!this.active) {
			return;
		}

		affectTargets();
		checkBounds();

		// Each hero is tested on its own, so both can be pushed in the same tick.
		if (canTrigger(GameScreen.dm)) {
			applyEffect(GameScreen.dm);
		}

		if (canTrigger(GameScreen.penfold)) {
			applyEffect(GameScreen.penfold);
		}
	}

	// Tests whether the vent's range lies in the camera view; no action follows.
	void checkBounds() {
		if (GameUtil.randomInt(10) < 6) {
			return;
		}

		if (this.posX + horizontalRange / 2 < LevelRenderer.instance.viewLeft) {
			return;
		}

		if (this.posX - horizontalRange / 2 > LevelRenderer.instance.viewRight) {
			return;
		}

		if (this.posY + verticalRange / 2 < LevelRenderer.instance.viewTop) {
			return;
		}

		if (this.posY - verticalRange / 2 > LevelRenderer.instance.viewBottom) {
			return;
		}
	}

	public void activate() {
	}

	/**
	 * Returns toY unless an active horizontal path of kind 0, 1 or 2 spanning x lies strictly
	 * between fromY and toY; then one pixel on toY's far side of the last such path.
	 */
	private int findFloor(int x, int fromY, int toY) {
		short[][] paths = LevelRenderer.instance.paths;
		int minY = Math.min(fromY, toY);
		int maxY = Math.max(fromY, toY);
		// A path is a horizontal span from p[0],p[1] to p[2],p[3] with p[1]==p[3]. Example: for a
		// vent at fromY=200, a hero at toY=120 and a path at y=150, the result is 151.
		int y = toY;
		for (int i = 0; i < paths.length; i++) {
			short[] p = paths[i];
			int kind = LevelRenderer.instance.pathKinds[i];
			if (kind > 2 || !LevelRenderer.instance.pathActive[i] || p[1] != p[3] || maxY <= p[1] || minY >= p[1]
					|| x < Math.min(p[0], p[2]) || x > Math.max(p[0], p[2])) {
				continue;
			}
			y = toY >= fromY ? p[1] - 1 : p[1] + 1;
		}
		return y;
	}
}
