/*
 * Language selection screen. load lists the names of the languages in GameConfig.languageIndexes,
 * preselects the current one and lays out the rows centred on screen. paint draws the rows over a
 * grey background with a frame around the selected one. keyPressed moves the selection with
 * wrap-around and refreshes the status-bar labels in the selected language; confirming writes 71
 * plus the selected index to GameConfig.screenCode. load must run before paint or keyPressed.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu implements GameLayer
{
    private BitmapFont font;

    private int labelWidth;
    private int rowHeight;
    private int menuX;
    private int rowSpacing;
    private int menuY;

    private String[] labels;

    private int selectedIndex;
    private int optionCount;

    private String title = "";

    // Filled, but not read by anything
    private int[][] cellRects;

    public final void load () {
        optionCount = GameConfig.languageIndexes.length;
        labels = new String[optionCount];

        for (int i = 0; i < optionCount; i++) {
            final int langIndex = GameConfig.languageIndexes[i];
            labels[i] = GameConfig.languageNames[langIndex].toUpperCase();
        }

        // selectedIndex is a position in languageIndexes, so GameConfig.languageIndex must be a
        // valid position in that list.
        selectedIndex = GameConfig.languageIndex;

        StatusBar.setVisible(true);

        final int langIndex = GameConfig.languageIndexes[selectedIndex];
        StatusBar.setLabels(GameConfig.selectLabels[langIndex], (byte) 6, title, (byte) 0);
        font = GameConfig.smallFont;

        // Example: screenHeight 220 gives a gap of 4, rows 20 high and a spacing of 24.
        final int labelGap = GameConfig.screenHeight / 50;

        labelWidth = font.stringWidth("WWWWWWWWW");
        rowHeight = GameConfig.screenHeight / 11;
        menuX = (GameConfig.screenWidth - labelWidth) / 2;
        rowSpacing = rowHeight + labelGap;
        // Centres the block of rows vertically. Example: height 220 and 3 options give (220 - 72)
        // / 2 = 74.
        menuY = (GameConfig.screenHeight - rowSpacing * optionCount) / 2;

        // Rectangle of each option row
        final int[][] cells = new int[labels.length][4];
        int rowY = menuY;

        for (int i = 0; i < cells.length; i++) {
            cells[i][0] = this.menuX;
            cells[i][1] = rowY;
            cells[i][2] = this.labelWidth;
            cells[i][3] = this.rowHeight;
            rowY += this.rowSpacing;
        }

        this.cellRects = cells;
    }

    public final void update () {

    }

    public final void paint (final Graphics g) {
        // Clear background to grey
        g.setColor(0x888888);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        final int optionCenter = GameConfig.screenWidth / 2;
        final int menuTop = menuY;
        // line_Y is the centre of the first row; each label is centred at that point plus i row
        // spacings, and the selection frame spans rowHeight around that centre.
        final int line_Y = menuTop + rowHeight / 2;
        final int rectLeft = optionCenter - labelWidth / 2;

        for (int i = 0; i < labels.length; i++) {
            g.setColor(0xFFFFFF);

            if (selectedIndex == i) {
                g.drawRect(rectLeft, (line_Y + i * rowSpacing) - rowHeight / 2, labelWidth, rowHeight);
            }

            font.draw(g, labels[i], optionCenter, line_Y + i * rowSpacing, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void keyPressed (final int key) {
        // Key 3 moves up and key 4 down, each wrapping past the ends; keys 5 and 6 confirm.
        if (key == 3) {
            // Scroll up to the previous option
            selectedIndex--;

            if (selectedIndex < 0) {
                selectedIndex = optionCount - 1;
            }

            // Update the soft-key labels for the selected language
            showSoftKeys();
        } else if (key == 4) {
            // Scroll down to the next option
            selectedIndex++;

            if (selectedIndex >= optionCount) {
                selectedIndex = 0;
            }

            // Update the soft-key labels for the selected language
            showSoftKeys();
        } else if ((key == 6) || (key == 5)) {
            // Store the selected option as an index offset from 71
            GameConfig.screenCode = 71 + selectedIndex;
        }
    }

    private void showSoftKeys () {
        final int langIndex = GameConfig.languageIndexes[selectedIndex];
        StatusBar.setLabels(GameConfig.selectLabels[langIndex], (byte) 6, title, (byte) 0);
    }

    public final void keyReleased () {

    }
}
