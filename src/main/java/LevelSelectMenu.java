/*
 * Shows a vertical menu of level names taken from LevelData.itemIds, with a pointer on the
 * selected row. Keys 3 and 4 move the selection and clamp it to the list ends. Key 5 stores the
 * selected list position, not the level id, in GameConfig.screenCode and opens the briefing.
 * load() fetches the shared background once and resets the selection to the first row.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectMenu implements GameLayer {

	private static int maxIndex = LevelData.itemIds.length - 1;

	private static int count = LevelData.itemIds.length;

	private int selected;

	LevelSelectMenu() {
		load();
	}

	public final void load() {
		if (GameConfig.logoImage == null) {
			GameConfig.logoImage = GameUtil.loadImageSafe(GameConfig.menuBackgroundPath);
		}
		selected = 0;
	}

	public final void update() {
	}

	public final void keyPressed(int input) {
		switch (input) {
			case 3:
				selected--;
				if (selected < 0) {
					selected = 0;
				}
				break;
			case 4:
				selected++;
				if (selected > maxIndex) {
					selected = maxIndex;
				}
				break;
			case 5:
				GameConfig.screenCode = selected;
				GameScreen.instance.showBriefing();
				break;
		}
	}

	public final void keyReleased() {
	}

	public final void paint(Graphics gfx) {
		GameUtil.setClipScreen(gfx);
		gfx.setColor(11184895);
		gfx.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		gfx.setColor(16777215);
		int rowY = 4;
		// Rows overlap by two pixels; with a 14-pixel font line they sit at y 4, 16, 28 and so on.
		int rowStep = LevelMenu.menuFont.lineHeight - 2;
		for (int idx = 0; idx < count; idx++) {
			if (idx == selected) {
				gfx.drawImage(LevelMenu.pointerImage, GameConfig.centerX, rowY, 17);
			}
			String name = LevelData.levelNames[LevelData.itemIds[idx]];
			LevelMenu.menuFont.draw(gfx, name, GameConfig.centerX, rowY, 17);
			rowY += rowStep;
		}
	}

}
