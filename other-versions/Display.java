/*
 * Draws the bottom soft key bar as icons cut from a single strip image. Key codes and texts are
 * static, so any screen can set them through setSoftKeys or setSoftKeysFrom, and paint shows
 * whatever was set last. saveSoftKeys and restoreSoftKeys keep one saved copy. loadIcons must run
 * before paint, because paint reads the strip and its cell size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  Bottom Soft Buttons
  */
public class Display
{
	public static LabelText currentLabels;
	private GameView owner;
	private static boolean enabled;
	private static String leftText;
	private static String rightText;
	private static byte leftKey;
	private static byte rightKey;
	private static String savedLeftText;
	private static String savedRightText;
	private static byte savedLeftKey;
	private static byte savedRightKey;
	private Dialog font;
	private int baseline;
	private int width;
	private int height;
	/**
	 * Guards the single saved copy: a second save before a restore keeps the first copy.
	 */
	private boolean saved;
	private Image iconImage;
	private int iconWidth;
	private int iconHeight;
	private boolean iconsLoaded;

	/**
	  Constructor
	  */
	public Display(GameView owner, int width, int height)
	{
		this.owner = owner;
		this.width = width;
		this.height = height;
		font = Globals.softKeyFont;
		// Until loadIcons runs, the bar height is the font line height.
		baseline = font.lineHeight;
		Globals.barHeight = baseline;
		leftText = "";
		rightText = "";
		saved = false;
	}

	public void loadIcons()
	{
		if(!iconsLoaded)
		{
			iconImage = GameUtils.loadImage("/softIcons.png");
			// The strip holds 9 equal cells side by side, so one cell is a ninth of its width; the
			// bar size in Globals is updated to match.
			iconWidth = iconImage.getWidth() / 9;
			iconHeight = iconImage.getHeight();
			Globals.barHeight = iconHeight;
			Globals.barWidth = iconWidth;
			iconsLoaded = true;
		}

	}

	/**
	  Sets display text from names and keys
	  */
	public static void setSoftKeys(String leftText, byte leftKey, String rightText, byte rightKey)
	{
		Display.leftText = leftText;
		Display.rightText = rightText;
		Display.leftKey = leftKey;
		Display.rightKey = rightKey;
	}

	/**
	  Sets display text and keys from a label set
	  */
	public static void setSoftKeysFrom(LabelText labelString)
	{
		currentLabels = labelString;
		leftText = labelString.text;
		rightText = labelString.altText;
		leftKey = labelString.key;
		rightKey = labelString.altKey;
	}

	/**
	  Saves and restores
	  */
	public void saveSoftKeys()
	{
		if(!saved)
		{
			savedLeftText = leftText;
			savedLeftKey = leftKey;
			savedRightText = rightText;
			savedRightKey = rightKey;
			saved = true;
		}
	}

	public void restoreSoftKeys()
	{
		if(saved)
		{
			leftText = savedLeftText;
			leftKey = savedLeftKey;
			rightText = savedRightText;
			rightKey = savedRightKey;
			saved = false;
		}
	}

	public static void setEnabled(boolean status)
	{
		enabled = status;
	}

	public void update()
	{
	}

	public int keyAt(int position)
	{
		// Position -1 means the left key; every other value returns the right key.
		byte result = 0;
		if(position == -1)
		{
			result = leftKey;
		}
		else
		{
			result = rightKey;
		}

		return result;
	}

	/**
	  Draws the soft key icons
	  */
	public void paint(Graphics graphics)
	{
		boolean enable = true;
		// Hidden when disabled, unless GameController.alwaysShowSoftKeys forces it.
		if(!enabled)
		{
			enable = false;
			if(GameController.alwaysShowSoftKeys)
			{
				enable = true;
			}
		}

		if(enable)
		{
			graphics.setClip(0, 0, width, height);
			int x = 2;
			int y = height - iconHeight;
			graphics.setClip(x, y, iconWidth, iconHeight);

			// The icon strip holds one icon per iconWidth; the clip shows the chosen frame.
			if(leftKey == 62)
			{
				// Shifting the image left by n cells puts cell n under the clip, so key 62 shows
				// cell 4; anchor 20 is TOP | LEFT.
				graphics.drawImage(iconImage, x - (4 * iconWidth), y, 20);
			}

			else if(leftKey == 63)
			{
				graphics.drawImage(iconImage, x - (5 * iconWidth), y, 20);
			}

			else if(leftKey == 54)
			{
				graphics.drawImage(iconImage, x - (1 * iconWidth), y, 20);
			}
			else if(leftKey == 33)
			{
				graphics.drawImage(iconImage, x - (7 * iconWidth), y, 20);
			}
			else if(leftKey != 0)
			{
				graphics.drawImage(iconImage, x - (0 * iconWidth), y, 20);
			}
			// Alert bounce: tick % 6 runs 0 to 5 and is folded to 0, 1, 2, 3, 2, 1, lifting cell 8
			// that many pixels above the left icon.
			if(leftKey == 63 && GameBoard.iconAlert)
			{
				int bounce = GameScreen.instance.tick % 6;
				if(bounce > 3)
				{
					bounce = 6 - bounce;
				}
				graphics.setClip(x, y - (iconHeight + bounce), iconWidth, iconHeight);
				graphics.drawImage(iconImage, x - (8 * iconWidth), y - (iconHeight + bounce), 20);
			}

			// The right cell sits x pixels in from the right edge. Keys 8 and 16 show cell 2, key
			// 10 shows cell 3, other non-zero keys show cell 1, and key 0 shows nothing.
			graphics.setClip(width - iconWidth - x, y, iconWidth, iconHeight);
			if(rightKey == 0)
			{
			}
			else if(rightKey == 8 || rightKey == 16)
			{
				graphics.drawImage(iconImage, width - iconWidth - x - (2 * iconWidth), y, 20);
			}
			else if(rightKey == 10)
			{
				graphics.drawImage(iconImage, width - iconWidth - x - (3 * iconWidth), y, 20);
			}
			else
			{
				graphics.drawImage(iconImage, width - iconWidth - x - (1 * iconWidth), y, 20);
			}

			if(Globals.cheatEnabled)
			{
				if((Globals.currentScreenCode != 80) && (Globals.currentScreenCode != 82) && (Globals.currentScreenCode != 84))
				{
					// Anchor 17 is TOP | HCENTER.
					Globals.textFont.drawStringCentered(graphics, "CHEAT: ON", width / 2, height - baseline - 1, 17);
				}
			}

			// The clip is reset to the full area so that later drawing is not limited to the last
			// icon cell.
			graphics.setClip(0, 0, width, height);
		}
	}
}
