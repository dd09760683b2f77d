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
			// ladder loaded decides it until freeImages() clears it.
			image = GameUtil.loadImage(imagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
		}
		width = image.getWidth();
		height = image.getHeight();
		// Cleared here; init() then records the first and the latest ladder to init.
		firstInstance = null;
		lastInstance = null;
	}

	public final void freeImages() {
		image = null;
	}

	public final boolean canActivate() {
		return false;
	}

	public final void init() {
		if (firstInstance == null) {
			firstInstance = this;
		}
		lastInstance = this;
	}

	public final void draw(Graphics gfx) {
		GameUtil.drawSprite(gfx, image, posX, posY, 1);
	}

	public final void tick() {
	}

	public final void activate() {
	}

}
