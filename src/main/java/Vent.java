import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vent extends GameObject {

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
		this.id = id;

		// The shared images, ranges and speeds are set up only when this instance has no image
		// yet, which holds for every new vent; the static fields are overwritten by each
		// constructed vent.
		if (image == null) {

			switch (this.type) {
			case 26: // up
				if (upImage == null) {
					upImage = Util.loadImage("/obj_Vent_up.png");
				}

				image = upImage;
				dirX = 0;
				dirY = -1;
				break;

			case 28: // right
				dirX = 1;
				dirY = 0;
				if (rightImage == null) {
					rightImage = Util.loadImage("/obj_Vent_right.png");
				}

				image = rightImage;
				break;

			case 29: // left
				dirX = -1;
				dirY = 0;
				if (leftImage == null) {
					leftImage = Util.loadImage("/obj_Vent_left.png");
				}

				image = leftImage;
				break;

			case 65: // down
				dirX = 0;
				dirY = 1;
				if (downImage == null) {
					downImage = Util.loadImage("/obj_Vent_down.png");
				}

				image = downImage;
				break;
			}

			imageWidth = image.getWidth();
			imageHeight = image.getHeight();

			// Per-level overrides of how far a vertical vent reaches, keyed by level id and vent
			// id; every other vent reaches 7 tiles.
			if (Level.levelId == 21 && this.id == 30) {
				verticalRange = 14 * Game.tileSize;
			} else if (Level.levelId == 21 && this.id == 10) {
				verticalRange = 12 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 7) {
				verticalRange = 9 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 11) {
				verticalRange = 11 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 29) {
				verticalRange = 11 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 16) {
				verticalRange = 10 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 12) {
				verticalRange = 14 * Game.tileSize;
			} else if ((Level.levelId == 10 && this.id == 0) || (Level.levelId == 10 && this.id == 31)) {
				verticalRange = 14 * Game.tileSize;
			} else if (Level.levelId == 10 && this.id == 30) {
				verticalRange = 11 * Game.tileSize;
			} else {
				verticalRange = 7 * Game.tileSize;
			}

			// Static, so every vent shares one horizontal range; at a tile size of 16 this is 192
			// pixels of reach.
			horizontalRange = 12 * Game.tileSize;
			pushSpeed = Game.tileSize / 2;
			stepSize = Game.tileSize / 8;
		}

		// Bounds span the image width centred on x and the image height above y, matching the
		// BOTTOM|HCENTER anchor used in draw.
		minX = this.x - imageWidth / 2;
		maxX = this.x + imageWidth / 2;
		minY = this.y - imageHeight;
		maxY = this.y;

		// drawReach picks the range along the vent's own axis, so airflow lines are as long as the
		// area that can trigger.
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

	public void resetState() {
		active = true;
		update();
	}

	public void releaseImages() {
		upImage = null;
		downImage = null;
		leftImage = null;
		rightImage = null;
		image = null;
	}

	public boolean canGrab() {
		return false;
	}

	public void draw(Graphics g) {
		int drawX = this.x - Game.camera.scrollX;
		int drawY = this.y - Game.camera.scrollY;

		g.drawImage(image, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);

		if (!active) {
			return;
		}

		// Grey level is 76 plus a random value in 0..75, giving flickering mid-grey airflow each
		// frame.
		int vGrey = Util.random(3 * 51) / 2;
		vGrey = vGrey + 76;
		g.setColor(vGrey, vGrey, vGrey);

		// One tile shorter than the reach so the random lines stay inside the triggering range.
		int reach = drawReach - Game.tileSize;

		int l0 = Util.random(reach);
		int l1 = Util.random(reach);
		int l2 = Util.random(reach);

		int half = Game.tileSize / 2;

		switch (type) {
		case 26: { // up
			int lx = drawX;
			int ly = drawY - this.imageHeight - Game.tileSize / 4;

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
			// For sideways vents lx holds a vertical and ly a horizontal coordinate; drawLine
			// takes them swapped on purpose.
			int lx = drawY - this.imageHeight;
			int ly = drawX + imageWidth / 2;

			g.drawLine(ly, lx - half, ly + l0, lx - half);
			g.drawLine(ly, lx, ly + l1, lx);
			g.drawLine(ly, lx + half, ly + l2, lx + half);
		}
			break;

		case 29: { // left
			int lx = drawY - this.imageHeight / 2;
			int ly = drawX - imageWidth / 2 - Game.tileSize / 2;

			g.drawLine(ly, lx - half, ly - l0, lx - half);
			g.drawLine(ly, lx, ly - l1, lx);
			g.drawLine(ly, lx + half, ly - l2, lx + half);
		}
			break;
		}
	}

	boolean canTrigger(final GameObject o) {
		switch (type) {
		case 26: // up
			if (o.getBottom() > this.maxY)
				return false;

			if (o.x < minX)
				return false;

			if (o.x > maxX)
				return false;

			// Only the distance above is checked; an object below the vent's base is rejected by
			// the bottom test above.
			if (this.y - o.y > verticalRange)
				return false;
			break;

		case 65: // down
			if (o.getTop() < this.minY)
				return false;

			if (o.x < minX)
				return false;

			if (o.x > maxX)
				return false;

			if (Math.abs(this.y - o.y) > verticalRange)
				return false;
			break;

		case 28: // right
			if (o.getLeft() < this.minX)
				return false;

			if (o.getCenterY() < this.minY)
				return false;

			if (o.getCenterY() > this.maxY)
				return false;

			if (Math.abs(o.x - x) > horizontalRange)
				return false;
			break;

		case 29: // left
			if (o.getRight() > this.maxX)
				return false;

			if (o.getCenterY() < minY)
				return false;

			if (o.getCenterY() > maxY)
				return false;

			if (Math.abs(this.x - o.x) > horizontalRange)
				return false;
			break;

		default:
			return false;
		}

		return true;

	}

	void applyEffect(final Entity le) {
		if (Entity.effectsOff)
			return;

		switch (type) {
		case 26: { // up
			// The push applies only when the found floor matches the entity's own y.
			int floorY = findFloor(x, y, le.y);
			if (floorY != le.y)
				return;

			le.pushX = -pushSpeed;
			if (Util.random(4) == 0) {
				le.pushX = le.pushX / 2;
			}

			le.resetMotion();

			// player2 gets an extra launch callback beyond the shared push and stun.
			if (le == Players.player2) {

				Players.player2.onLaunched();
			}

			le.stunTimer = 6;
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
		for (int i = 0; i < World.objects.items.length; i++) {
			GameObject o = World.objects.items[i];

			switch (o.type) {
			case 66:
				if (canTrigger(o)) {
					MonsterBg m = (MonsterBg) o;
					m.pushBy(dirX, dirY);
				}
				break;
			}
		}
	}

	public void update() {
		boolean wasActive = this.active;

		final boolean state;

		// Vents 0 and 31, and vent 30 on level 10, are always on regardless of switch state.
		if (this.id == 0 || this.id == 31 || (Level.levelId == 10 && this.id == 30)) {
			state = true;
		} else {
			state = World.objects.isOn(this.id);
		}

		// A state change is only recorded here and the camera refreshed; the new state takes
		// effect on the next update, so nothing is pushed on the switching frame.
		if (this.wasActive != state) {
			this.wasActive = state;
			Game.camera.refresh(this);
			return;
		}

		this.active = state;
		this.wasActive = this.active;

		if (!this.active) {
			return;
		}

		affectTargets();
		checkBounds();

		if (canTrigger(Players.player1)) {
			applyEffect(Players.player1);
		}

		if (canTrigger(Players.player2)) {
			applyEffect(Players.player2);
		}
	}

	// Tests whether the vent's range lies in the camera view; no action follows.
	void checkBounds() {
		// Roughly 60% of calls return straight away.
		if (Util.random(10) < 6) {
			return;
		}

		if (this.x + horizontalRange / 2 < Game.camera.viewLeft) {
			return;
		}

		if (this.x - horizontalRange / 2 > Game.camera.viewRight) {
			return;
		}

		if (this.y + verticalRange / 2 < Game.camera.viewTop) {
			return;
		}

		if (this.y - verticalRange / 2 > Game.camera.viewBottom) {
			return;
		}
	}

	public void grab() {
	}
}
