/*
 * Drives the front-end menu as a state machine of numbered pages. requestedPage names the page
 * wanted, and update calls applyScreen whenever that differs from currentPage. applyScreen then
 * either builds the page from the parallel per-page tables or runs the action tied to that code.
 * Key handling mostly passes keys on to LevelMenu, but it intercepts the confirmation pages and
 * records the cursor of each page in savedSelection, which the level pages also use to turn a page
 * and row into a level index. Progress lives in GameConfig, is packed into save slot 1 as a fixed
 * byte record on every page change, and is unpacked once on first load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// Main menu pages, level selection and saved progress.
public class MenuScreen extends LevelMenu
{

	/**
	 * View whose saveGame persists the slots after a return from play or after an erase.
	 */
	private GameScreen3 owner;
	
  private String[] menuLabels;
  private final String[] softKeyLabels;
  private int requestedScreen;
  /**
   * Style code for each page index, passed as the first argument of configure; every page table
   * below is indexed by the same page number, 0 to 18.
   */
  private int[] pageStyles;
  /**
   * Item labels for each page. Pages 4 to 8 hold level names in LevelData.levelOrder order: page 4
   * the first sixteen, pages 5 to 8 three each. countItems and countVisibleGroups depend on exactly
   * those lengths.
   */
  private String[][] pageItems;
  /**
   * Per-item codes for each page. The values match state codes that applyScreen handles, such as
   * 31 on every level row, 71, 73, 75 and 85 for messages and 102 for the option row.
   */
  private int[][] pageItemCodes;
  private Button[][] pageSoftKeys;
  /**
   * Choice labels for each item. Only pages 1, 11 and 13 have one, and they share softKeyLabels;
   * optionValues holds the matching chosen index.
   */
  private String[][][] pageOptions;
  /**
   * One value for each of pages 1, 11 and 13. Cases 101 and 102 copy the current page's value to
   * all three so they stay in step.
   */
  private int[][] optionValues;
  /**
   * Last cursor row for each page, restored when the page is built again. Pages 14 to 18 start on
   * row 1. Index 3 doubles as the chosen level group read by countItems.
   */
  private int[] savedSelection;
  /**
   * Header text for each page, uppercased in the constructor. Entry 12 is replaced by the extra
   * item label in some menu variants, and entry 9 titles the message for code 75.
   */
  private String[] pageTitles;
  /**
   * True until the first load, which loads the save and opens page 1.
   */
  private boolean needsInit;
  /**
   * Set for menu variants 0 and 3; routes row 4 of page 2 and the page 12 confirmation to page 15.
   */
  private boolean noOperatorItem;
	/**
	 * Blocks keyPressed until load has opened the first page.
	 */
	private boolean inputReady;
  /**
   * Set on a return from a level so that the next page built first calls owner.saveGame once.
   */
  private boolean saveOnNextPage;

  public MenuScreen(GameScreen3 owner)
  {
    super();
		this.menuLabels = GameConfig.labels;
  	this.softKeyLabels = new String[] { GameConfig.labels[13], GameConfig.labels[12] };
  	this.requestedScreen = 0;
  	this.pageStyles = 
  	 new int[] { 
   0, 1, 9, 0, 10, 10, 10, 10, 10, 20, 
   0, 1, 8, 1, 0, 0, 8, 8, 8};
  	 this.pageItems = 
  	 new String[][] { new String[] { "ENGLISH", "FRENCH" }, new String[] { this.menuLabels[10], this.menuLabels[30] }, new String[] { this.menuLabels[1], this.menuLabels[2], this.menuLabels[3], this.menuLabels[4], this.menuLabels[5] }, 
  	 new String[] { "1", "1", "1", "1", "1" }, new String[] { LevelData.levelNames[LevelData.levelOrder[0]], LevelData.levelNames[LevelData.levelOrder[1]], LevelData.levelNames[LevelData.levelOrder[2]], LevelData.levelNames[LevelData.levelOrder[3]], LevelData.levelNames[LevelData.levelOrder[4]], LevelData.levelNames[LevelData.levelOrder[5]], LevelData.levelNames[LevelData.levelOrder[6]], LevelData.levelNames[LevelData.levelOrder[7]], LevelData.levelNames[LevelData.levelOrder[8]], LevelData.levelNames[LevelData.levelOrder[9]], LevelData.levelNames[LevelData.levelOrder[10]], LevelData.levelNames[LevelData.levelOrder[11]], LevelData.levelNames[LevelData.levelOrder[12]], LevelData.levelNames[LevelData.levelOrder[13]], LevelData.levelNames[LevelData.levelOrder[14]], LevelData.levelNames[LevelData.levelOrder[15]] }, new String[] { LevelData.levelNames[LevelData.levelOrder[4]], LevelData.levelNames[LevelData.levelOrder[5]], LevelData.levelNames[LevelData.levelOrder[6]] }, 
  	 new String[] { LevelData.levelNames[LevelData.levelOrder[7]], LevelData.levelNames[LevelData.levelOrder[8]], LevelData.levelNames[LevelData.levelOrder[9]] }, new String[] { LevelData.levelNames[LevelData.levelOrder[10]], LevelData.levelNames[LevelData.levelOrder[11]], LevelData.levelNames[LevelData.levelOrder[12]] }, new String[] { LevelData.levelNames[LevelData.levelOrder[13]], LevelData.levelNames[LevelData.levelOrder[14]], LevelData.levelNames[LevelData.levelOrder[15]] }, new String[0], new String[] { this.menuLabels[46], this.menuLabels[47] }, new String[] { this.menuLabels[10], this.menuLabels[34] }, 
  	 new String[] { this.menuLabels[17], this.menuLabels[18] }, new String[] { this.menuLabels[10], this.menuLabels[9], this.menuLabels[35], this.menuLabels[0] }, new String[] { this.menuLabels[17], this.menuLabels[18] }, 
  	 new String[] { this.menuLabels[17], this.menuLabels[18] }, new String[] { this.menuLabels[17], this.menuLabels[18] }, new String[] { this.menuLabels[17], this.menuLabels[18] }, new String[] { this.menuLabels[17], this.menuLabels[18] } };
  	 this.pageItemCodes = 
  	  new int[][] { new int[] { -5, -5 }, new int[] { 102, 2 }, new int[] { 4, 11, 10, 75, 12 }, new int[] { 4, 5, 6, 7, 8 }, new int[] { 31, 31, 31, 31, 31, 31 }, new int[] { 31, 31, 31, 31, 31, 31 }, 
  	  new int[] { 31, 31, 31, 31, 31, 31 }, new int[] { 31, 31, 31, 31, 31, 31 }, new int[] { 31, 31, 31, 31, 31, 31 }, new int[0], new int[] { 71, 73 }, new int[] { 102, 16 }, 
  	  new int[] { 160, 160 }, new int[] { 102, 14, 85, 17 }, new int[] { 30, 150 }, new int[] { 160, 160 }, new int[] { 160, 160 }, new int[] { 160, 160 }, new int[] { 160, 160 } };
  	 this.pageSoftKeys = 
  	  new Button[][] { new Button[] { GameConfig.selectKeys }, new Button[] { GameConfig.changeExitKeys, GameConfig.selectExitKeys }, new Button[] { GameConfig.selectExitKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, 
  	  new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, 
  	  new Button[] { GameConfig.changeBackKeys, GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.changeBackKeys, GameConfig.selectBackKeys, GameConfig.selectBackKeys, GameConfig.selectBackKeys }, 
  	  new Button[] { GameConfig.selectBackKeys, GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys, GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys, GameConfig.selectBackKeys }, new Button[] { GameConfig.selectBackKeys }, new Button[] { GameConfig.yesNoKeys, GameConfig.yesNoKeys } };
  	 this.pageOptions = 
  	  new String[][][] { new String[0][], new String[][] { this.softKeyLabels }, new String[0][], new String[0][], new String[0][], new String[0][], 
  	  new String[0][], new String[0][], new String[0][], new String[0][], new String[0][], new String[][] { this.softKeyLabels }, new String[0][], new String[][] { this.softKeyLabels }, new String[0][], new String[0][], new String[0][], new String[0][], new String[0][] };
  	 this.optionValues = 
  	  new int[][] { new int[0], new int[1], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[1], new int[0], new int[1], new int[0], new int[0], new int[0], new int[0], new int[0] };
  	 this.savedSelection = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
  	 this.pageTitles = 
  	 new String[] { "-LANG-", this.menuLabels[10], this.menuLabels[0], this.menuLabels[36], this.menuLabels[36], "1", "1", "1", "1", this.menuLabels[4], this.menuLabels[3], this.menuLabels[2], "-MG-", this.menuLabels[25], this.menuLabels[9], this.menuLabels[5], this.menuLabels[34], this.menuLabels[0], "" };
    this.owner = owner;
		// -100 is the blank pre-start state: paint fills it black, and update builds nothing while
		// both states stay equal, until load sets requestedPage.
		currentPage = -100;
    requestedPage = -100;
    this.needsInit = true;
    this.inputReady = false;
    this.saveOnNextPage = false;
    GameConfig.inGame = false;
    int length = this.pageItems.length;

    // The loop bound is pageItems.length, which is 19, the same length as pageTitles.
    for(int i = 0; i < length; ++i)
    {
      this.pageTitles[i] = this.pageTitles[i].toUpperCase();
    }

    // Variants other than 0 and 3 replace the last main menu row and its page 12 header with
    // GameConfig.operatorMenu.
    if(GameConfig.operatorMode == 0 || GameConfig.operatorMode == 3)
    {
      this.noOperatorItem = true;
    }
    else
    {
      int last = this.pageItems[2].length - 1;
      this.pageItems[2][last] = GameConfig.operatorMenu;
      this.pageTitles[12] = this.pageItems[2][last].toUpperCase();
    }

    // Starts with zeroed progress and uppercased labels; loadSave later overwrites the progress if
    // slot 1 holds data.
    this.resetData();
  }

  public void load()
  {
    super.load();
    // First activation: restore progress from slot 1 and open page 1.
    if(this.needsInit)
    {
      this.loadSave();
      this.requestedPage = 1;
      this.inputReady = true;
    }
    else if(this.currentPage == -5)
    {
      // The -5 state also lands on page 1 and enables input.
      this.requestedPage = 1;
      this.inputReady = true;
    }
    else if(GameConfig.inGame)
    {
      // While a level is running, page 13 opens and the level becomes the remembered row of page
      // 4.
      this.requestedPage = 13;
      this.savedSelection[4] = GameConfig.levelPosition;
    }
    else
    {
      // Back from a level: remember it, save once when the next page is built, and reopen either
      // the main page or the level list that holds it.
      this.savedSelection[4] = GameConfig.levelPosition;
      this.saveOnNextPage = true;
      if(GameConfig.returnToMainMenu)
      {
        GameConfig.returnToMainMenu = false;
        this.historyDepth = 0;
        this.requestedPage = 2;
      }
      else
      {
        this.historyDepth = 0;
        // Pushes page 2 so that back returns there, then opens the group page holding the level.
        // For level 17, countVisibleGroups gives 1, so requestedPage is 5 and the row is 17 minus
        // the 16 items of group 0, that is 1.
        this.pushHistory(2);
        // This must be set before countItems runs, because countItems reads savedSelection[3] as
        // the group index.
        this.savedSelection[3] = this.countVisibleGroups(GameConfig.levelPosition);
        this.requestedPage = 4 + this.countVisibleGroups(GameConfig.levelPosition);
        this.savedSelection[this.requestedPage] = GameConfig.levelPosition - this.countItems();
      }

      GameScreen.instance.unload();
    }

    this.needsInit = false;
  }

  /**
   * Packs the progress, with the result of the level just played, into save slot 1.
   */
  public void updateLevelInfo()
  {
    this.refreshSaveSlot();
  }

  // Builds the page for requestedPage, or runs the action bound to it.
  public void applyScreen()
  {
    // Slot 1 is rebuilt from current progress on every page change, so a later saveGame writes the
    // latest values.
    this.refreshSaveSlot();
    // Runs first so that a pending 111 has already become page 2 before the switch below.
    this.checkTransition();
    if(this.requestedPage == 16)
    {
      this.promptText = this.menuLabels[56];
    }
    else if(this.requestedPage == 17)
    {
      this.promptText = this.menuLabels[57];
    }
    else if(this.requestedPage == 12)
    {
      this.promptText = this.menuLabels[58];
    }

    // 100 means stay on the current page.
    if(this.requestedPage == 100)
    {
      this.requestedPage = this.currentPage;
    }
    else
    {
      switch(this.requestedPage)
      {
        case -5:
          GameConfig.screenCode = 0;
          break;
        case 9:
        case 72:
          break;
        // Starts a fresh level: clears the resume slot 0 and derives the level from the current
        // list page. With savedSelection[3] at 2 and row 0 chosen on page 6, the level is 16 + 3 +
        // 0 = 19.
        case 31:
          GameConfig.screenCode = 80;
          this.requestedScreen = GameConfig.screenCode;
          this.levelOffset = this.countItems();
          this.levelOffset += this.savedSelection[this.currentPage];
          GameConfig.levelPosition = this.levelOffset;
          GameConfig.returnToMainMenu = false;
          break;
        // Resumes the saved level through the same screen code 80.
        case 46:
          GameConfig.screenCode = 80;
          this.requestedScreen = GameConfig.screenCode;
          GameConfig.returnToMainMenu = false;
          break;
        // Codes 71, 73, 75, 76 and 85 show a message dialog instead of building a page.
        case 71:
          this.showScrollText(GameConfig.backKeys, this.menuLabels[46], this.menuLabels[52]);
          break;
        case 73:
          this.showScrollText(GameConfig.backKeys, this.menuLabels[47], this.menuLabels[53]);
          break;
        case 75:
          this.showScrollText(GameConfig.backKeys, this.pageTitles[9], GameUtil.replaceAll(this.menuLabels[55], "%1", GameConfig.appVersion));
          break;
        case 76:
          this.showScrollText(GameConfig.backKeys, this.pageTitles[12], GameConfig.operatorPrompt);
          break;
        case 85:
          this.showScrollText(GameConfig.backKeys, this.menuLabels[35], this.menuLabels[91 + GameConfig.levelPosition] + "\n\n" + this.menuLabels[53]);
          break;
        // Option toggle: publishes the current page's value and mirrors it into pages 1, 11 and
        // 13.
        case 101:
        case 102:
          GameConfig.soundOption = this.optionValues[this.currentPage][0];
          this.optionValues[1][0] = GameConfig.soundOption;
          this.optionValues[13][0] = GameConfig.soundOption;
          this.optionValues[11][0] = GameConfig.soundOption;
          this.requestedPage = this.currentPage;
          break;
        default:
        {
          // Builds a table-driven page, restoring its remembered row.
          byte[] data = null;
          if(this.saveOnNextPage)
          {
            this.owner.saveGame();
          }
          this.saveOnNextPage = false;
          this.levelOffset = this.countItems();
          int selection = this.savedSelection[this.requestedPage];
          // Confirmation pages 14 to 17 always open on row 1, whatever row was saved.
          if(this.requestedPage == 14 || this.requestedPage == 15 || this.requestedPage == 16 || this.requestedPage == 17)
          {
            selection = 1;
          }
          this.configure(this.pageStyles[this.requestedPage], this.pageTitles[this.requestedPage], this.pageItems[this.requestedPage], this.pageItemCodes[this.requestedPage], this.pageOptions[this.requestedPage], this.optionValues[this.requestedPage], data, this.pageSoftKeys[this.requestedPage], selection, null);
          break;
        }
      }
      // Also recorded for action codes, so currentPage can hold a message code such as 71.
      this.currentPage = this.requestedPage;
    }

    // The level list pages (4 to 8) skip the layout pass.
    if(this.requestedPage < 4 || this.requestedPage > 8)
    {
      super.releaseLockIcon();
    }
  }

  public void update()
  {
    super.update();
    // Pages are built here rather than in keyPressed, so a key only sets requestedPage and the page
    // changes on the next update.
    if(this.currentPage != this.requestedPage)
    {
      this.applyScreen();
    }

  }

  public void keyPressed(int key)
  {
    // Keys are ignored until the first load has opened page 1.
    if(!this.inputReady)
    {
      return;
    }

    // Page 13 with key 8 requests screen 80. Setting currentPage to -100 makes it differ from
    // requestedPage, so update rebuilds the page afterwards.
    if(this.currentPage == 13 && key == 8)
    {
      GameConfig.screenCode = 80;
      this.currentPage = -100;
    }
    else if(this.currentPage == 15 && (key == 6 || key == 5))
    {
      if(this.selectedIndex == 0)
      {
        GameConfig.screenCode = 21;
      }
      else
      {
        super.keyPressed(8);
      }
    }
    else if(this.currentPage == 12)
    {
      // Page 12 confirmation: the next page depends on noOperatorItem and menu variant 3, otherwise
      // it marks the extra item confirmed and opens page 2.
      if(key == 6 || key == 5)
      {
        if(this.selectedIndex == 0)
        {
          this.requestedPage = this.currentPage;
          if(this.noOperatorItem)
          {
            this.requestedPage = 15;
          }
          else if(GameConfig.operatorMode == 3)
          {
            this.requestedPage = 76;
          }
          else
          {
            GameConfig.operatorConfirmed = true;
            this.historyDepth = 0;
            this.requestedPage = 2;
          }
        }
        else
        {
          super.keyPressed(8);
        }
      }
      else
      {
        super.keyPressed(key);
      }
    }
    else if(this.currentPage == 16)
    {
      // Page 16 erase: row 0 clears every save slot, zeroes progress, saves, forgets every page's
      // cursor and then goes back two pages.
      if(key == 6 || key == 5)
      {
        if(this.selectedIndex == 0)
        {
          int length = GameConfig.dataBlocks.length;

          for(int i = 0; i < length; ++i)
          {
            GameConfig.dataBlocks[i] = null;
          }

          this.resetData();
          this.owner.saveGame();
          length = this.savedSelection.length;

          for(int i = 0; i < length; ++i)
          {
            this.savedSelection[i] = 0;
          }

          super.keyPressed(8);
          super.keyPressed(8);
        }
        else
        {
          super.keyPressed(8);
        }
      }
      else if(key == 8)
      {
        super.keyPressed(8);
      }
      else
      {
        super.keyPressed(key);
      }
    }
    else if(this.currentPage != 17 && this.currentPage != 18)
    {
      // Page 14 row 0 leaves the running level and clears its resume slot.
      if(this.currentPage == 14 && (key == 6 || key == 5))
      {
        if(this.selectedIndex == 0)
        {
          this.historyDepth--;
          GameConfig.screenCode = 80;
          GameConfig.inGame = false;
        }
        else
        {
          super.keyPressed(8);
        }
      }
      else if(key == 9)
      {
        this.pushHistory(this.currentPage);
        this.requestedPage = 15;
      }
      else if(this.noOperatorItem && this.currentPage == 2 && (key == 6 || key == 5) && this.selectedIndex == 4)
      {
        this.pushHistory(this.currentPage);
        this.requestedPage = 15;
      }
      else
      {
        super.keyPressed(key);
      }
    }
    else if(key != 6 && key != 5)
    {
      super.keyPressed(key);
    }
    else if(this.selectedIndex == 0)
    {
      this.requestedPage = 111;
    }
    else
    {
      super.keyPressed(8);
    }

    // Runs after every key, so the cursor of a page with no pending change is remembered for its
    // next build.
    this.saveSelection();
  }

  public void paint(Graphics g)
  {
    // Menu pages get a blue background; the pre-start states -100 and -5 get black.
    if(this.currentPage != -100 && this.currentPage != -5)
    {
      g.setColor(0x3D82BD);
    }
    else
    {
      g.setColor(0);
    }

    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    super.paint(g);
  }

  public void checkTransition()
  {
    // 111 stops the game state, resets the board and returns to page 2.
    if(this.requestedPage == 111)
    {
      GameConfig.inGame = false;
      this.historyDepth = 0;
      GameScreen.instance.unload();
      this.requestedPage = 2;
    }

  }

  private void saveSelection()
  {
    // Records only when no page change is pending and the page index fits the table, so action
    // codes such as 111 never write past it.
    if(this.currentPage == this.requestedPage && this.currentPage >= 0 && this.currentPage < this.savedSelection.length)
    {
      if(this.mode == 2 && this.selectedIndex >= 100)
      {
        this.savedSelection[this.currentPage] = 4 * this.phase * 5;
      }
      else
      {
        this.savedSelection[this.currentPage] = this.selectedIndex;
      }
    }

  }

  public void refreshSaveSlot()
  {
    // Slot 1 always holds the packed progress record.
    GameConfig.dataBlocks[1] = this.serializeSave();
  }

  /**
   * Layout: a byte for currentLevel, a byte for unlockedLevels, then for each of 20 levels an int
   * score, four rating and mark bytes and a long time, giving 2 + 20 × 16 = 322 bytes. writeByte
   * keeps only the low 8 bits, so byte fields round-trip only within -128 to 127. Any exception
   * returns null.
   */
  private byte[] serializeSave()
  {
    byte[] data = null;

    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(GameConfig.levelPosition);
      out.writeByte(GameConfig.unlockedLevels);

      for(int i = 0; i < 20; ++i)
      {
        out.writeInt(GameConfig.bestScores[i]);
        out.writeByte(GameConfig.levelMarks[i][0]);
        out.writeByte(GameConfig.levelMarks[i][1]);
        out.writeByte(GameConfig.collectedCounts[i][0]);
        out.writeByte(GameConfig.collectedCounts[i][1]);
        out.writeLong(GameConfig.bestTimes[i]);
      }

      out.flush();
      data = bytes.toByteArray();
      out.close();
    }
    catch(Exception e)
    {
    }

    return data;
  }

  /**
   * Reads the fields in the same order and widths as serializeSave, so the two must change
   * together. An empty slot keeps the reset progress, unlocks all 20 levels when cheats are on,
   * and returns false. A short record throws partway through, leaving earlier fields already
   * overwritten.
   */
  private boolean loadSave()
  {
    byte[] data = GameConfig.dataBlocks[1];
    if(data == null)
    {
      if(GameConfig.cheatMode)
      {
        GameConfig.unlockedLevels = 20;
      }

      return false;
    }
    else
    {
      try
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        GameConfig.levelPosition = in.readByte();
        GameConfig.unlockedLevels = in.readByte();

        for(int i = 0; i < 20; ++i)
        {
          GameConfig.bestScores[i] = in.readInt();
          GameConfig.levelMarks[i][0] = in.readByte();
          GameConfig.levelMarks[i][1] = in.readByte();
          GameConfig.collectedCounts[i][0] = in.readByte();
          GameConfig.collectedCounts[i][1] = in.readByte();
          GameConfig.bestTimes[i] = in.readLong();
        }

        in.close();
        return true;
      }
      catch(Exception e)
      {
        return false;
      }
    }
  }

  /**
   * Allocates fresh 20-entry progress arrays. It uppercases the labels of every page except the
   * level lists 4 to 8, plus all option labels; repeat runs leave labels unchanged.
   */
  private void resetData()
  {
    GameConfig.levelPosition = 0;
    GameConfig.unlockedLevels = 0;
    int count = 20;
    GameConfig.bestScores = new int[count];
    GameConfig.levelMarks = new int[count][2];
    GameConfig.collectedCounts = new int[count][2];
    GameConfig.bestTimes = new long[count];

    int page;
    for(page = 0; page < this.pageItems.length; ++page)
    {
      if(page < 4 || page > 8)
      {
        for(int item = 0; item < this.pageItems[page].length; ++item)
        {
          this.pageItems[page][item] = this.pageItems[page][item].toUpperCase();
        }
      }
    }

    for(page = 0; page < this.pageOptions.length; ++page)
    {
      for(int item = 0; item < this.pageOptions[page].length; ++item)
      {
        for(int option = 0; option < this.pageOptions[page][item].length; ++option)
        {
          this.pageOptions[page][item][option] = this.pageOptions[page][item][option].toUpperCase();
        }
      }
    }

  }

  /**
   * Counts the levels in the groups before the chosen one, using savedSelection[3] as the group
   * index; group 2 gives 16 + 3 = 19.
   */
  private int countItems()
  {
    int[] groupSizes = new int[] { this.pageItems[4].length, this.pageItems[5].length, this.pageItems[6].length, this.pageItems[7].length, this.pageItems[8].length };
    int groups = this.savedSelection[3];
    int total = 0;

    for(int i = 0; i < groups; ++i)
    {
      total += groupSizes[i];
    }

    return total;
  }

  /**
   * Returns the group holding the level by counting groups whose running total stays at or below
   * it. Level 3 gives 0, level 16 gives 1 and level 22 gives 3; a level of 28 or more gives 5.
   */
  private int countVisibleGroups(int level)
  {
    int groups = 0;
    int total = 0;
    int[] groupSizes = new int[] { this.pageItems[4].length, this.pageItems[5].length, this.pageItems[6].length, this.pageItems[7].length, this.pageItems[8].length };

    for(int i = 0; i < groupSizes.length; ++i)
    {
      total += groupSizes[i];
      if(total > level)
      {
        break;
      }

      ++groups;
    }

    return groups;
  }
}
