/*
 * Runs the start-up splash: a fixed list of images drawn centred on a filled background, each held
 * for durations[index] ticks. A key press ends the current image early. load() starts at the
 * operator logo when operatorMode is 3, otherwise at slot 1. update() steps through the list and,
 * after the last image, sets screenCode to 1 and stops painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameLayer {

	private final int topY;

	private final int[] fadeColors;

	private final int[] yPositions;

	private final int[] durations;

	private final String[] imagePaths;

	private boolean firstRun;

	private Image image;

	private int timer;

	private int index;

	private boolean ready;

	public SplashScreen() {
		topY = GameConfig.screenHeight / 2;
		fadeColors = new int[] { 0, 0, 0 };
		yPositions = new int[] { topY, topY, topY };
		// Counts in ticks; slot 1's 0 lasts a single tick, since update needs timer > 0 to
		// advance.
		durations = new int[] { 5 * GameConfig.inputDelayFrames, 0, GameConfig.inputDelayFrames * 3 };
		imagePaths = new String[] { "/gmg.png", "/dot.png", "/splash.png" };
		firstRun = true;
	}

	public final void load() {
		if (GameConfig.operatorMode == 3) {
			index = 0;
			imagePaths[index] = "/" + GameConfig.operatorLogo;
		} else {
			index = 1;
		}
		image = GameUtil.loadImage(imagePaths[index]);
		// A loaded image one pixel high makes the splash skip to slot 1.
		if (GameConfig.operatorMode == 3 && image.getHeight() == 1) {
			index = 1;
			image = GameUtil.loadImage(imagePaths[index]);
		}
		ready = true;
		StatusBar.setLabels(GameConfig.playerName, (byte) 0, GameConfig.playerName, (byte) 0);
		// Replaced only after the first load, so it affects the final image shown.
		imagePaths[imagePaths.length - 1] = "/SplashScreen-en.png";
	}

	public final void keyPressed(int input) {
		if (index < imagePaths.length) {
			// One past the duration, so the next update advances.
			timer = durations[index] + 1;
		}
	}

	public final void keyReleased() {
	}

	public final void update() {
		if (timer > durations[index]) {
			if (index == imagePaths.length - 1) {
				image = null;
				GameConfig.screenCode = 1;
				ready = false;
				return;
			}
			image = null;
			index++;
			image = GameUtil.loadImage(imagePaths[index]);
			timer = 0;
		} else {
			timer++;
		}
	}

	public final void paint(Graphics gfx) {
		if (ready) {
			gfx.setColor(fadeColors[index]);
			gfx.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			if (image != null) {
				if (index == 3 && !firstRun) {
					gfx.drawImage(image, GameConfig.screenWidth >> 1, 0, 17);
				} else {
					gfx.drawImage(image, GameConfig.screenWidth >> 1, yPositions[index], 3);
				}
			}
		}
	}

}
