/*
 * Shows the language choices as uppercase labels in GameConfig.languageOrder, moves a selection
 * box with up and down keys (wrapping at both ends), and records the choice on a confirm key.
 * Every change of selection passes that language's file to Display.showText. initMenu must run
 * before painting or key handling, since it builds the labels and the layout.
 */
import javax.microedition.lcdui.Graphics;

public class LanguageMenu implements Screen {
   private int itemCount;
   private Dialog font;
   private int itemWidth;
   private int itemHeight;
   private int itemSpacing;
   private int itemX;
   private int topY;
   private String[] labels;
   private int selected;
   private int defaultIndex;
   int delay = 1000;
   private String emptyText = "";
   /**
    * One x, y, width, height rectangle per label, built by layoutItems.
    */
   private int[][] itemRects;

   public LanguageMenu(GameView view) {
   }

   /**
    * Each item is as wide as nine W's and a ninth of the screen tall, with a gap of a fiftieth,
    * and the block is centred vertically. For example, a screen 320 tall with 5 items gives gap 6,
    * height 29, spacing 35 and topY 72.
    */
   public void initMenu() {
      this.itemCount = GameConfig.languageOrder.length;
      this.labels = new String[this.itemCount];

      for(int i = 0; i < this.itemCount; ++i) {
         int language = GameConfig.languageOrder[i];
         this.labels[i] = GameConfig.languageNames[language].toUpperCase();
      }

      this.selected = GameConfig.initialSelection;
      Display.setActive(true);
      int language = GameConfig.languageOrder[this.selected];
      Display.showText(GameConfig.languageFiles[language], (byte)6, this.emptyText, (byte)0);
      this.defaultIndex = GameConfig.defaultIndex;
      this.font = GameConfig.menuFont;
      int gap = GameConfig.screenHeight / 50;
      this.itemWidth = this.font.textWidth("WWWWWWWWW");
      this.itemHeight = GameConfig.screenHeight / 11;
      this.itemX = (GameConfig.screenWidth - this.itemWidth) / 2;
      this.itemSpacing = this.itemHeight + gap;
      this.topY = (GameConfig.screenHeight - this.itemSpacing * this.itemCount) / 2;
      this.layoutItems();
   }

   public void onPause() {
   }

   /**
    * Labels are centred on each row, and the selection box is centred on the same point.
    */
   public void paintMenu(Graphics g) {
      g.setColor(8947848);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      int centerX = GameConfig.screenWidth / 2;
      int firstY = this.topY + this.itemHeight / 2;
      int count = this.itemHeight / 2;
      count = this.labels.length;

      for(int i = 0; i < count; ++i) {
         g.setColor(16777215);
         if(this.selected == i) {
            int width = this.itemWidth;
            int height = this.itemHeight;
            g.drawRect(centerX - width / 2, firstY + i * this.itemSpacing - height / 2, width, height);
         }

         this.font.drawText(g, this.labels[i], centerX, firstY + i * this.itemSpacing, 3);
      }

   }

   /**
    * Key 3 moves up and key 4 moves down, wrapping at the ends; key 5 or 6 stores the choice in
    * GameConfig.selectedLanguage.
    */
   public void handleKey(int key) {
      if(key == 3) {
         this.selected -= 1;
         if(this.selected < 0) {
            this.selected = this.itemCount - 1;
         }

         this.showSelected();
      } else if(key == 4) {
         this.selected += 1;
         if(this.selected >= this.itemCount) {
            this.selected = 0;
         }

         this.showSelected();
      } else {
         if(key == 6 || key == 5) {
            GameConfig.selectedLanguage = 71 + this.selected;
         }

      }
   }

   public void onKeyReleased(int key) {
   }

   private void showSelected() {
      int language = GameConfig.languageOrder[this.selected];
      Display.showText(GameConfig.languageFiles[language], (byte)6, this.emptyText, (byte)0);
   }

   /**
    * Lays the rows out from topY at itemSpacing intervals; the rectangles match the boxes
    * paintMenu draws around the selection.
    */
   private void layoutItems() {
      int count = this.labels.length;
      int y = this.topY;
      this.itemRects = new int[count][4];

      for(int i = 0; i < count; ++i) {
         this.itemRects[i][0] = this.itemX;
         this.itemRects[i][1] = y;
         this.itemRects[i][2] = this.itemWidth;
         this.itemRects[i][3] = this.itemHeight;
         y += this.itemSpacing;
      }

   }
}
