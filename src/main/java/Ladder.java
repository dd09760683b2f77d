import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ladder extends Entity {

	private static Image image;

	private static String[] imagePaths = { "/sewer_obj_ladder.png", "/obj_ladder.png", "/temple_obj_ladder.png",
			"/obj_ladder.png", "/obj_ladder.png", "/obj_ladder.png" };

	private static Ladder firstInstance;

	private static Ladder lastInstance;

	Ladder(int posX, int posY, int type) {
		super(posX, posY, type);
		if (image == null) {
			// The image follows the level's tile set, index 0..5. It is static, so the first
			// ladder loaded decides it until move() clears it.
			image = GameUtil.loadImage(imagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
		}
		width = image.getWidth();
		height = image.getHeight();
		// Cleared here; update() then records the first and the latest ladder to update.
		firstInstance = null;
		lastInstance = null;
	}

	public final void move() {
		image = null;
	}

	public final boolean isBlocking() {
		return false;
	}

	public final void update() {
		if (firstInstance == null) {
			firstInstance = this;
		}
		lastInstance = this;
	}

	public final void draw(Graphics gfx) {
		GameUtil.drawSprite(gfx, image, posX, posY, 1);
	}

	public final void interact() {
	}

	public final void reset() {
	}

}
