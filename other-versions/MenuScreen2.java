/*
 * Shows every level name in Level.frameOrder order as a plain list, with a pointer on the chosen
 * row. Keys 3 and 4 move the row within 0 to maxIndex, and key 5 starts that level through
 * GameScreen. activate, also called from the constructor, loads the menu resource if absent and
 * resets the row to 0.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen2 implements Screen
{
    static final int maxIndex = Level.frameOrder.length - 1;
    static final int itemCount = Level.frameOrder.length;
	int selection;

	MenuScreen2()
	{
		activate();
	}

	public void activate()
	{
		if(Globals.menuResource == null)
		{
			Globals.menuResource = GameUtils.readResourceBytes("/menu.sfs", Globals.resourceIndex);
		}


		selection = 0;
	}

	public void tick()
	{
	}

	void selectLevel()
	{
		// The row index is used directly as the level number, not mapped through frameOrder.
		Globals.currentLevel = selection;
		GameScreen.instance.startLevel();
	}

	public void handleKey(int key)
	{
		switch(key)
		{
			case 3:
				if(--selection < 0)
				{
					selection = 0;
				}
				break;
			case 4:
				if(++selection > maxIndex)
				{
					selection = maxIndex;
				}
				break;
			case 5:
				selectLevel();
				break;
		}
	}

	public void handleKeyReleased(int key)
	{
	}

	public void paint(Graphics g)
	{
		GameUtils.renderer.setClipToScreen(g);
		g.setColor(0xAAAAFF);
		g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		g.setColor(0xFFFFFF);
		int y = 4;
		// Rows are spaced 2 pixels closer than the font line height.
		int lineStep = MenuScreen.font.lineHeight - 2;
		for(int i = 0; i < itemCount; i++)
		{
			if(i == selection)
			{
				g.drawImage(MenuScreen.pointerImage, Globals.screenCenter, y, Graphics.TOP | Graphics.HCENTER);
			}

			MenuScreen.font.drawStringCentered(g, Level.levelNames[Level.frameOrder[i]], Globals.screenCenter, y, Graphics.TOP | Graphics.HCENTER);
			y += lineStep;
		}

	}



}
