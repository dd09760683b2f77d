/*
 * Runs a menu screen in several numbered modes: vertical lists (0 and 8), a two-column settings
 * page (1), a text dialog (3), an item grid (9) and a level-select page (10). The constructor
 * loads the shared images and font and keeps their heights. setItems stores the per-item arrays,
 * works out screen geometry from Config sizes and those heights, fills hitBoxes through one layout
 * routine per mode, and passes the current action to Navigator. handleKey moves selectedIndex with
 * wrap-around and records chosen item values in returnIndex and the history stack. update advances
 * the bounce frame and rebuilds level details after the selection changes, and paint draws
 * whatever state those calls leave. activate must be called before update, handleKey or paint do
 * anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameListener {
    private TextBox          textBox;
    private String[]         labels              = Config.strings;
    /**
     * Arrow bounce offsets in pixels, one step per update call, rising from 0 to 4 and back over
     * eight frames.
     */
    private int[]            bounceOffsets       = {0, 1, 2, 3, 4, 3, 2, 1};
    private int              bounceIndex         = 0;
    private int              marginX, marginY;
    private int              contentTop;
    private int              lineGap;
    private int              buttonLeft, buttonY1, buttonHeight, buttonY2;
    private int              itemWidth;
    private int              itemLeft;           
    private int              listTop;            
    private int              rowSpacing;         
    private int              pointerWidth;
    private int              pointerHeight;
    private final int        maxItems            = 5;
    private int              firstRowY;          
    private int              leftColX, rightColX, listBottom, rightListY, rowStride, buttonCenterY, rightColCenterX, columnWidth, rowPad;
    private int              leftCount           = 4;
    private int              rightCount          = 2;
    public static int        maxSelection        = 3;
    private final int        spanCount           = 1;
    protected byte[]         itemTypes;
    protected int            lastCode;
    private int              textBoxX, textBoxY, textBoxW, textBoxH, textBoxPadX, textBoxPadY;
    private String[]         itemNames;
    private String           title;
    private int[]            itemValues;
    private String[][]       optionValues;
    private int[]            optionIndices;
    private MenuAction[]     actions;
    private byte[]           itemStates;
    protected int            selectedIndex;
    private boolean          active;
    /**
     * Key codes compared with the key argument of handleKey; handleKey also tests the literals 8
     * (back) and 11 directly.
     */
    protected final byte     keyNone             = (byte) -1;
    protected final byte     keyReserved         = (byte) 0;
    protected final byte     keyUp               = (byte) 1;
    protected final byte     keyDown             = (byte) 2;
    protected final byte     keyLeft             = (byte) 3;
    protected final byte     keyRight            = (byte) 4;
    protected final byte     keyFire             = (byte) 5;
    protected final byte     keySoft             = (byte) 10;
    private byte             keySelect           = (byte) 6;
    /**
     * Chooses the layout in setItems, the branch in handleKey and the branch in paint; showMessage
     * sets it to 3.
     */
    protected int            mode;               
    protected int            lastSelected;
    protected int            returnIndex;        
    /**
     * Stack of item values. pushHistory increments before writing, so the first push lands in
     * index 1, and the back key reads the top entry before popping it.
     */
    protected int[]          history             = new int[10];
    protected int            historyTop          = 0;
    protected final int      historySize         = 100;
    private final int        bottomLimit         = 100;
    private final int        panelBottom         = 104;
    private final int        panelMid            = 102;
    protected boolean        hasLayout;           
    protected boolean        isTouch;           
    protected boolean        isFocused;
    protected String         subtitle;           
    private String[]         wrappedLines; 
    private int              textY;            
    private boolean          smallScreen;
    private boolean          wideScreen;
    /**
     * Built once from labels[41]; the headerText parameter of showMessage hides this field inside
     * that method.
     */
    private final String     headerText          = labels[41].toUpperCase();
    private int              lastSelectA         = -1;
    private int              lastSelectB         = -1;
    private boolean          layoutReady         = false;
    private int              spacingA, spacingB, spacingC;
    public static BitmapFont menuFont            = null;
    private Image            logoImage;
    public Image             frontImage;
    public static Image      fg2Image;
    public static Image      fg4Image;
    public static Image      fgImage;
    public static Image      pointerImage;
    private Image[]          levelIcons;
    private Image            lockedImage;
    public static Image      dmImage;
    public static Image      clockImage;
    public static Image      levelBgImage;
    private Image            arrowImage;
    private int              logoY;
    private int              frontHeight;
    public static int        fg2Height;
    private String           levelProgress;
    private String           levelStars;
    private String           levelBestText;
    private String           levelTimeText;
    private boolean          needsRefresh;
    private boolean          levelBgPending;
    private boolean          hasFront;
    /**
     * Level number of row 0 on the level page; firstLevel + selectedIndex indexes the Config level
     * tables and is compared with Config.unlockedLevel.
     */
    protected int            firstLevel;         
    private String           levelTitle;
    private int              titleY;
    private boolean          isLocked;
    private int              animX, animY;
    private int              sideMargin;
    private int              contentWidth;
    private int              labelHeight;
    private boolean          showLevelInfo;
    private boolean          showSubtitle;
    BitmapFont               labelFont           = Config.defaultFont;  
    public int               bottomBarY;         
    public int               contentBottom;      
    private int              pointerOffsetY      = -1;
    /**
     * Left edge of a 128-pixel-wide area centred on the screen, e.g. 24 on a 176-wide screen,
     * giving column centres of 92 and 84. These statics are computed once from Config.screenWidth
     * when the class is initialised.
     */
    public static int        centerX             = (Config.screenWidth - 128) / 2; 
    public static final int  columnLeftX         = centerX + 68;
    public static final int  columnRightX        = centerX + 60;
    /**
     * One {x, y, width, height} rectangle per touch target, rebuilt by each layout routine.
     */
    private int[][]          hitBoxes;

    // ══════════════════════════════════════════════════════════════════════════
    // Constructor
    // ══════════════════════════════════════════════════════════════════════════

    public MenuScreen() {
        active       = false;
        selectedIndex = 0;
        lastCode     = 0;
        needsRefresh = false;
        isTouch      = false;
        isFocused    = false;

        // Both flags are judged by screen height, so on heights from 121 to 132 both are true.
        smallScreen  = Config.screenHeight <= 132;
        wideScreen   = Config.screenHeight > 120;

        lastSelectA = -1;
        lastSelectB = -1;

        // Load font
        try { menuFont = BitmapFont.load("/fnt-menu.shf"); } catch (Exception e) {}

        // Load images
        pointerImage = ImageLoader.loadImage("/menu.sfs", "/menu_pointer.png");
        pointerOffsetY = -1;

        // Only the height of this image is kept. The reference is dropped at the end, and paint
        // mode 9 reloads it while hasFront stays true. A height of 1 or less counts as no image.
        frontImage = ImageLoader.loadImage("/menu.sfs", "/menu_fg1.png");
        if (frontImage != null && frontImage.getHeight() > 1) {
            frontHeight = frontImage.getHeight();
            hasFront    = true;
        } else {
            frontHeight = 104; // fallback when there is no image
            hasFront    = false;
        }
        frontImage = null;

        fg2Image   = ImageLoader.loadImage("/menu.sfs", "/menu_fg2.png");
        if (fg2Image != null && fg2Image.getHeight() > 1) {
            fg2Height = fg2Image.getHeight();
        } else {
            // With no usable image, a strip height of 26 is assumed and the image is cleared, so
            // paintHeader fills a plain strip instead.
            fg2Height = 26;
            fg2Image  = null;
        }

        logoImage = ImageLoader.loadImage("/menu.sfs", "/menu_logo.png");
        // The logo is dropped when it and the front image together are taller than the screen;
        // e.g. a 160-high screen with front 104 and logo 60 needs 164 and loses the logo.
        logoY     = Config.screenHeight / 26;
        if (frontHeight + logoImage.getHeight() > Config.screenHeight) {
            logoImage = null;
        }

        fg4Image = ImageLoader.loadImage("/menu.sfs", "/menu_fg4.png");
        if (fg4Image == null || fg4Image.getHeight() <= 1) {
            fg4Image = null;
        }
        // fgImage holds the same reference as fg4Image, null when that image was rejected.
        fgImage  = fg4Image; // alias
        arrowImage  = ImageLoader.loadImage("/menu.sfs", "/levelselect_arrow.png");
        clockImage  = ImageLoader.loadImage("/menu.sfs", "/levelselect_clock.png");
        dmImage     = ImageLoader.loadImage("/menu.sfs", "/levelselect_dm.png");
        labelFont   = Config.smallFont;

        showLevelInfo   = true;
        showSubtitle    = false;
        // Lets paint mode 10 try to load the level background; a failed attempt clears this so it
        // is not retried.
        levelBgPending  = true;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Public API
    // ══════════════════════════════════════════════════════════════════════════

    public void activate() {
        active = true;
    }

    /** * Configures and shows the menu. * @param mode menu mode * @param selected index of the selected item */
    public void setItems(int mode, String title, String[] itemNames, int[] itemValues, String[][] optionValues, int[] optionIndices, byte[] itemTypes, MenuAction[] actions, int selected, byte[] itemStates) {
        this.mode          = mode;
        this.title         = title;
        this.itemNames     = itemNames;
        this.itemValues    = itemValues;
        this.optionValues  = optionValues;
        this.optionIndices = optionIndices;
        this.itemTypes     = itemTypes;
        this.actions       = actions;
        this.selectedIndex = selected;
        this.itemStates    = itemStates;

        // ── Common layout ────────────────────────────────────────────────────
        Config.background = null;

        spacingA    = Config.fontOffset;
        spacingB    = Config.pointerOffset;
        spacingC    = Config.optionOffset;

        // Worked example for 176 × 208: lineGap 20, menuW 146, marginX 15, gap 4.
        lineGap     = Config.screenHeight / 10;
        int menuW   = Config.screenWidth * 10 / 12;
        marginX     = (Config.screenWidth - menuW) / 2;
        marginY     = Config.displayHeight / 30;
        int gap     = Config.screenHeight / 50;

        contentTop  = marginY + lineGap;

        // Screens 120 or fewer pixels high drop the top margin and start content at y 5.
        if (!wideScreen) {
            marginY    = -lineGap;
            contentTop = 5;
        }

        int contentHeight = Config.screenHeight - contentTop;
        buttonHeight = Config.screenHeight / 11;
        buttonLeft   = (Config.screenWidth - buttonHeight) / 2;
        buttonY1     = contentTop + buttonHeight;
        buttonY2     = buttonY1 + buttonHeight;

        itemWidth     = 80;
        // The pointer is 20% wider than an item: 80 gives 96, and 106 on screens 128 or fewer
        // wide.
        pointerWidth  = itemWidth + itemWidth * 2 / 10;
        if (Config.screenWidth <= 128) pointerWidth += 10;
        pointerHeight = pointerImage.getHeight();
        itemLeft      = (Config.screenWidth - itemWidth) / 2;

        // The bottom bar position comes from the foreground image height
        bottomBarY    = Config.screenHeight - frontHeight;
        contentBottom = bottomBarY + fg2Height;

        if (logoImage != null) {
            // Centres the logo in the space above the bar: bar at 104 and a 40-high logo give
            // logoY 32.
            logoY = bottomBarY / 2 - logoImage.getHeight() / 2;
        }

        // listTop is the first row of the mode 9 grid and also the title baseline used by
        // paintHeader.
        listTop    = bottomBarY + 4;
        rowSpacing = 19;
        layoutReady = false;

        // ── Layout by mode ───────────────────────────────────────────────────
        if (this.mode == 9) {
            layoutList();

        } else if (this.mode == 0) {
            // Rows start half a font height below the header strip; on a 208-high screen the
            // spacing is 17 + 4 = 21.
            firstRowY  = contentBottom + menuFont.getHeight() / 2;
            rowSpacing = Config.screenHeight / 12 + gap;
            layoutRows();

        } else if (this.mode == 8) {
            // Narrow screens wrap the subtitle to nearly full width and wider ones to 90%;
            // subtitle must be set before mode 8 is requested.
            if (Config.screenWidth < 200) {
                wrappedLines = menuFont.wrap(subtitle, Config.screenWidth - 2);
            } else {
                wrappedLines = menuFont.wrap(subtitle, Config.screenWidth * 9 / 10);
            }
            if (Config.screenHeight < 240) {
                textY = contentBottom + 2;
            } else {
                textY = contentBottom + menuFont.getHeight() / 2;
            }
            firstRowY  = contentBottom + 40;
            rowSpacing = Config.screenHeight / 13 + gap;
            layoutRows();

        } else if (this.mode == 1) {
            // With panelW 128, colMargin is (128 - 106) / 2 = 11, so the left column starts 11
            // pixels in and the 40-wide right column ends 11 pixels before the panel edge.
            int panelW    = 128;
            int panelH    = 64;
            int btnH      = Config.screenHeight / 12;
            int panelX    = (Config.screenWidth - panelW) / 2;
            int colMargin = (panelW - 106) / 2;
            columnWidth   = 40;
            leftColX      = panelX + colMargin;
            rightColX     = panelX + panelW - colMargin - columnWidth;
            rowStride     = btnH + gap;
            // Rows are never closer than the pointer image is tall, so pointers cannot overlap.
            if (rowStride < pointerImage.getHeight()) rowStride = pointerImage.getHeight();
            rightColCenterX = rightColX + columnWidth / 2;
            buttonCenterY   = colMargin + panelH / 2;
            rowPad          = btnH / 2;
            // The first optionValues.length entries of itemNames are option rows and the rest are
            // plain buttons, so callers must list option rows first.
            leftCount       = optionValues.length;
            rightCount      = itemNames.length - leftCount;
            listBottom      = contentBottom;
            // The button rows begin below all option rows plus a third of a button height.
            rightListY      = listBottom + rowStride * leftCount + btnH / 3;
            layoutTwoColumns();

        } else if (this.mode == 10) {
            initLevelLayout();
            // layoutLevelButtons reads sideMargin, which refreshLevelInfo sets inside
            // initLevelLayout, so this order is required.
            layoutLevelButtons();
        }

        // ── Run the first action (not mode 10, which has its own init) ──────
        if (this.mode != 10) {
            // With a null argument runAction uses actions[0] when there is one action, otherwise
            // the selected item's action; mode 10 already chose its action in refreshLevelInfo.
            runAction((MenuAction) null);
        }

        // This clamp runs after the layout routines, so it changes painting and later key
        // handling, while the hitBoxes built above keep the spacing that was in force when they
        // ran.
        if (rowSpacing < pointerImage.getHeight()) {
            rowSpacing = pointerImage.getHeight();
        }
    }

    public void showMessage(MenuAction nextAction, String headerText, String bodyText) {
        // The box runs from the bottom of the header strip to the screen bottom, inset by marginX
        // on each side.
        textBoxX      = marginX;
        textBoxY      = contentBottom;
        textBoxW      = Config.displayWidth - textBoxX * 2;
        textBoxH      = Config.screenHeight - textBoxY;
        textBoxPadX   = 5;
        textBoxPadY   = 5;

        // The TextBox is created once and then only resized, so later dialogs reuse the same
        // instance.
        if (textBox == null) {
            textBox = new TextBox(textBoxX, textBoxY, textBoxW, textBoxH,
                    textBoxPadX, textBoxPadY, labelFont);
        } else {
            textBox.setBounds(textBoxX, textBoxY, textBoxW, textBoxH,
                    textBoxPadX, textBoxPadY, labelFont);
        }

        // Mode 3 makes update tick the text box, handleKey forward keys to it and paint draw it
        // below the header.
        mode        = 3;
        title       = headerText.toUpperCase();
        textBox.reset();
        textBox.setText(bodyText);
        Navigator.setCommands(nextAction);
        layoutReady = false;
    }

    public void initLevelLayout() {
        // Title sits a sixteenth of the screen height from the top; level details are built right
        // away rather than waiting for update.
        titleY       = Config.screenHeight / 16;
        needsRefresh = false;
        refreshLevelInfo();
    }

    public void update() {
        if (!active) return;

        // Only modes 3, 7 and 11 tick the text box, which showMessage creates.
        if (mode == 3 || mode == 7 || mode == 11) {
            textBox.update();
        }

        // Bounce animation
        bounceIndex++;
        // Wraps after the last offset, so the arrows repeat an eight-frame cycle.
        if (bounceIndex >= bounceOffsets.length) bounceIndex = 0;

        // ── Level select: refresh the level details ──────────────────────────
        if (needsRefresh) {
            refreshLevelInfo();
            needsRefresh = false;
        }
    }

    public void handleKey(int key) {
        if (!active) return;

        // Back pops the history: returnIndex gets the top entry and no action is run, so Navigator
        // commands stay as they were.
        if (key == 8) {
            // Back key
            returnIndex = history[historyTop];
            historyTop--;
            return;
        }

        MenuAction nextAction = null;

        switch (mode) {
            case 0:   // Plain list
            case 6:
            case 8:
            case 9:   // Horizontal list
                int totalItems = 0;
                int count      = itemNames.length;

                // Left and right step through items with wrap-around; with 3 items, Left at index
                // 0 gives -1 and then 2.
                if (key == keyLeft || key == keyRight) {
                    while (totalItems == 0) {
                        if (key == keyLeft)  selectedIndex--;
                        else if (key == keyRight) selectedIndex++;

                        if (selectedIndex < 0) {
                            selectedIndex = count - 1;
                        } else if (selectedIndex >= count) {
                            selectedIndex = 0;
                        }

                        // Skip disabled items
                        if (mode == 0 || mode == 8 || mode == 9) {
                            totalItems = 1;
                        } else if (itemStates[selectedIndex] != -1) {
                            totalItems = 1;
                        }
                    }
                } else if (key == keyFire || key == keySelect) {
                    // Because nextAction stays null, the runAction call at the end replaces these
                    // commands with the selected item's action.
                    Navigator.setCommands(Config.confirmCommand);
                    int selected = itemValues[selectedIndex];
                    // The previous lastSelected goes on the stack, and returnIndex carries the
                    // chosen item's value to the caller.
                    pushHistory(lastSelected);
                    returnIndex = itemValues[selectedIndex];
                }
                break;

            case 1: // Two-column mode
                int prevSelect = selectedIndex;

                if (key == keyLeft)  selectedIndex--;
                else if (key == keyRight) selectedIndex++;

                // Left and right move through option rows and buttons as one ring, wrapping over
                // leftCount + rightCount entries.
                int total = leftCount + rightCount;
                if (selectedIndex < 0) {
                    selectedIndex = total - 1;
                } else if (selectedIndex >= total) {
                    selectedIndex = 0;
                }

                if (selectedIndex < leftCount) {
                    // Left column → change the option
                    int optIdx = optionIndices[selectedIndex];
                    // Fire or key 11 steps the option forward with wrap-around: with three
                    // choices, index 2 becomes 3 and then 0.
                    if (key == keyFire || key == 11) optIdx++;
                    int maxOpt = optionValues[selectedIndex].length;
                    if (optIdx < 0) {
                        optIdx = maxOpt - 1;
                    } else if (optIdx >= maxOpt) {
                        optIdx = 0;
                    }
                    optionIndices[selectedIndex] = optIdx;
                    // returnIndex is reported only when the key changed an option in place, not
                    // when it moved onto this row.
                    if (prevSelect == selectedIndex) {
                        returnIndex = itemValues[selectedIndex];
                    }
                } else if (key == keyFire || key == keySelect) {
                    Navigator.setCommands(Config.confirmCommand);
                    int selected = itemValues[selectedIndex];
                    pushHistory(lastSelected);
                    returnIndex = itemValues[selectedIndex];
                }
                break;

            case 3: // Text dialog
                textBox.handleKey(key);
                nextAction = Config.backCommand;
                break;

            case 10: // Level select
                int prevLevel    = selectedIndex;
                int levelCount   = itemNames.length;

                if (key == keyUp) {
                    selectedIndex--;
                } else if (key == keyDown) {
                    selectedIndex++;
                } else if ((key == keyFire || key == keySelect) && !isLocked) {
                    nextAction = Config.confirmCommand;
                    pushHistory(lastSelected);
                    // If selectedIndex has no matching itemValues entry, the first item's value is
                    // returned instead.
                    try {
                        returnIndex = itemValues[selectedIndex];
                    } catch (Exception e) {
                        returnIndex = itemValues[0];
                    }
                }

                // Up from row 0 wraps to the last level and down from the last wraps to row 0.
                if (selectedIndex < 0) {
                    selectedIndex = levelCount - 1;
                } else if (selectedIndex >= levelCount) {
                    selectedIndex = 0;
                }

                if (selectedIndex != prevLevel) {
                    needsRefresh = true;
                }

                // Levels beyond Config.unlockedLevel are locked: firstLevel 0 with unlockedLevel 4
                // locks index 5 and offers back. Otherwise play is offered unless fire already
                // chose confirm.
                int levelNum = firstLevel + selectedIndex;
                if (Config.unlockedLevel < levelNum) {
                    nextAction = Config.backCommand;
                    isLocked   = true;
                } else {
                    if (nextAction == null) nextAction = Config.playCommand;
                    isLocked   = false;
                }
                break;
        }

        // Every key that reaches a mode branch ends here, which also sets Navigator's dirty flag.
        runAction(nextAction);
    }

    public void pushHistory(int itemValue) {
        historyTop++;
        history[historyTop] = itemValue;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Paint
    // ══════════════════════════════════════════════════════════════════════════

    public void paint(Graphics g) {
        if (!active) return;

        int screenMidX  = Config.screenWidth / 2;
        int screenMidY  = listTop + pointerHeight / 2;
        int pointerHalf = pointerHeight / 2;

        int prevColor1  = 0;
        int prevColor2  = 0;
        int prevColor3  = 0;

        // Each mode draws over this background first.
        ImageLoader.drawBackground(g, Config.background);

        int count = itemNames.length;

        switch (mode) {

            // ── Vertical list (shared by modes 0 and 8) ────────────────────
            case 0:
            case 8:
                paintHeader(g);

                int yText = textY;
                // Mode 8 draws the wrapped subtitle lines from textY, one font line apart, above
                // the item rows.
                if (mode == 8) {
                    int lineCount = wrappedLines.length;
                    for (int li = 0; li < lineCount; li++) {
                        labelFont.drawString(g, wrappedLines[li], screenMidX, yText, 17);
                        yText += labelFont.lineHeight;
                    }
                }

                int y = firstRowY;
                for (int i = 0; i < count; i++) {
                    // Row i is drawn at firstRowY + i × rowSpacing, matching the rectangles from
                    // layoutRows.
                    int itemY = y + i * rowSpacing;
                    menuFont.drawString(g, itemNames[i], screenMidX, itemY, 17);
                    if (selectedIndex == i) {
                        // The pointer strip is centred on the selected row and is pointerWidth
                        // wide.
                        drawRepeated(g, pointerImage, screenMidX - pointerWidth / 2, itemY + pointerOffsetY, pointerWidth);
                    }
                }
                break;

            // ── Two-column mode (settings) ─────────────────────────────────
            case 1:
                paintHeader(g);

                int itemYLeft = listBottom;
                for (int i = 0; i < leftCount; i++) {
                    int optIdx = optionIndices[i];
                    menuFont.drawString(g, itemNames[i], leftColX, itemYLeft + rowPad, 20);
                    // The current choice is centred in the right column and raised by spacingC.
                    // Its 40-pixel pointer matches columnWidth.
                    menuFont.drawString(g, optionValues[i][optIdx], rightColX + columnWidth / 2, itemYLeft + rowPad - spacingC, 17);
                    if (i == selectedIndex) {
                        drawRepeated(g, pointerImage, rightColX, itemYLeft + rowPad - spacingC + pointerOffsetY, 40);
                    }
                    itemYLeft += rowStride;
                }

                int itemYRight = rightListY;
                int itemX      = screenMidX - pointerWidth / 2;
                // Button rows continue the item numbering after the option rows, so selectedIndex
                // covers both groups.
                int itemIndex  = leftCount;
                for (int i = 0; i < rightCount; i++) {
                    menuFont.drawString(g, itemNames[itemIndex], screenMidX, itemYRight + pointerHalf, 17);
                    if (itemIndex == selectedIndex) {
                        drawRepeated(g, pointerImage, itemX, itemYRight + pointerHalf - spacingB + pointerOffsetY, pointerWidth);
                    }
                    itemIndex++;
                    itemYRight += rowStride;
                }
                break;

            // ── Text dialog ────────────────────────────────────────────────
            case 3:
                paintHeader(g);
                textBox.paint(g);
                break;

            // ── Horizontal list (mode 9) ───────────────────────────────────
            case 9:
                // Drops the level background so it is loaded again when level select reopens.
                if (levelBgImage != null) {
                    levelBgImage = null;
                }

                // Loads the front image on demand. A 1-pixel-high result clears hasFront, so no
                // further loads are attempted.
                if (frontImage == null && hasFront) {
                    frontImage = ImageLoader.loadImage("/menu.sfs", "/menu_fg1.png");
                    if (frontImage != null && frontImage.getHeight() == 1) {
                        frontImage = null;
                        hasFront   = false;
                    }
                }

                if (logoImage != null) {
                    g.drawImage(logoImage, screenMidX, logoY, 17);
                }

                if (frontImage != null) {
                    g.drawImage(frontImage, screenMidX, bottomBarY, 17);
                }

                // Without a front image, plain filled areas stand in for the bar and for each
                // item's button.
                if (frontImage == null) {
                    g.setColor(13348154);
                    g.fillRect(0, bottomBarY, Config.screenWidth, Config.screenHeight);
                }

                int itemYH = listTop;
                for (int i = 0; i < count; i++) {
                    // Even indexes use the left column centre and odd ones the right, while every
                    // row steps down by rowSpacing, so index 0 is at columnLeftX and index 1 at
                    // columnRightX.
                    int colX   = (i % 2 == 0) ? columnLeftX : columnRightX;
                    int rowY   = itemYH + i * rowSpacing;

                    if (frontImage == null) {
                        g.setColor(14471591);
                        g.fillRect(colX - 40, rowY + pointerOffsetY, 80, 15);
                    }
                    menuFont.drawString(g, itemNames[i], colX, rowY, 17);
                    if (selectedIndex == i) {
                        drawRepeated(g, pointerImage, colX - itemWidth / 2, rowY + pointerOffsetY, itemWidth);
                    }
                }
                break;

            // ── Level select (mode 10) ─────────────────────────────────────
            case 10:
                // Clear the screen
                g.setColor(15255155);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

                // Drops the front image, which mode 9 reloads when it is shown again.
                if (frontImage != null) {
                    frontImage = null;
                }
                // The level background is loaded once; a 1-pixel-high result clears
                // levelBgPending, so it is never retried.
                if (levelBgImage == null && levelBgPending) {
                    levelBgImage = ImageLoader.loadImage("/menu.sfs", "/levelselect_bg.png");
                    if (levelBgImage != null && levelBgImage.getHeight() == 1) {
                        levelBgImage   = null;
                        levelBgPending = false;
                    }
                }
                // The background image is drawn only below 640 pixels of height; otherwise the
                // panel is built from filled rectangles and the two icons.
                if (levelBgImage != null && Config.screenHeight < 640) {
                    g.drawImage(levelBgImage, screenMidX, 0, 17);
                } else {
                    paintLevelPanel(g);

                    // Clock & DM
                    int clockY = 0;
                    int dmX    = 0;
                    int dmY    = 0;
                    int clkX   = 0;

                    if (dmImage != null) {
                        g.drawImage(dmImage, centerX + 30, 112, 3);
                    }
                    if (clockImage != null) {
                        g.drawImage(clockImage, centerX + 72, 112, 3);
                    }
                }

                // Level title
                if (showSubtitle) {
                    menuFont.drawString(g, title, screenMidX, titleY, 3);
                    labelFont.paintString(g, screenMidX, titleY + menuFont.lineHeight,
                            (selectedIndex + 1) + " - " + levelTitle, 3);
                } else {
                    menuFont.drawString(g, title, screenMidX, titleY + menuFont.lineHeight / 2, 3);
                }

                // Navigation arrows
                int arrowTopY = 74;
                // The left arrow moves left and the mirrored right arrow moves right by the same
                // bounce offset, so they pulse apart and back together.
                g.drawImage(arrowImage, centerX + sideMargin - bounceOffsets[bounceIndex], arrowTopY, 3);
                ImageLoader.utils.drawMirrored(g, arrowImage, centerX + 128 - sideMargin + bounceOffsets[bounceIndex], arrowTopY, 3);

                // Preview level
                int infoY = arrowTopY + labelFont.lineHeight;
                int prevW = 0;
                int prevH = 0;

                int boxW  = 48;
                int boxH  = 37;
                int boxX  = Config.halfWidth - boxW / 2;
                int boxY  = 55;

                // refreshLevelInfo clears showLevelInfo, so after the first refresh this branch
                // falls through to the name box whenever showSubtitle is false.
                if (showLevelInfo) {
                    if (isLocked) {
                        // Locked level
                        if (levelIcons != null) {
                            // g.drawImage anchor 17 is horizontal centre plus top, so the icon
                            // hangs from boxY centred on the screen.
                            g.drawImage(levelIcons[ImageLoader.random(3)], screenMidX, boxY, 17);
                        } else {
                            g.setColor(16777215);
                            g.fillRect(boxX, boxY, boxW, boxH);
                            if (lockedImage != null) {
                                g.drawImage(lockedImage, screenMidX, boxY + boxH / 2, 3);
                            }
                        }
                    }
                } else if (!showSubtitle) {
                    // Draws the level name in place of the preview image
                    g.setColor(16777215);
                    g.fillRect(boxX, boxY, boxW, boxH);

                    String[] previewLines = labelFont.wrap(
                            (selectedIndex + 1) + " - " + levelTitle,
                            boxW * 9 / 10);
                    int lineCount = previewLines.length;
                    int lineH     = labelFont.lineHeight;
                    // Centres the wrapped name in the 37-high box: two 8-pixel lines start at 55 +
                    // 18 - 8 = 65.
                    int startY    = boxY + boxH / 2 - lineCount * lineH / 2;

                    for (int li = 0; li < lineCount; li++) {
                        labelFont.paintString(g, screenMidX, startY, previewLines[li], 17);
                        startY += lineH;
                    }
                }

                // Progress / time
                int centerRight = centerX + 42;
                // Progress and time strings sit at fixed positions inside the 128-wide area, so
                // they do not scale with screen size.
                int statsY      = 110;
                labelFont.drawString(g, levelProgress, centerRight, statsY, 6);
                int statsRight  = centerX + 84;
                labelFont.drawString(g, levelTimeText, statsRight, statsY, 6);

                // Best record
                labelFont.drawString(g, levelBestText, screenMidX, 130, 17);
                break;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void paintHeader(Graphics g) {
        int midX = Config.screenWidth / 2;

        if (logoImage != null) {
            g.drawImage(logoImage, midX, logoY, 17);
        }

        if (fg2Image != null) {
            g.drawImage(fg2Image, midX, bottomBarY, 17);
            menuFont.drawString(g, title, 64, listTop, 17);
        } else {
            g.setColor(13348154);
            g.fillRect(0, bottomBarY, Config.screenWidth, fg2Height);
            menuFont.drawString(g, title, Config.halfWidth, listTop, 17);
        }

        g.setColor(15004918);
        g.fillRect(0, contentBottom, Config.screenWidth, Config.screenHeight);
        if (fg4Image != null) {
            g.drawImage(fg4Image, midX, contentBottom, 17);
        }
    }

    /** Draws an image split into 3 parts, stretched to totalWidth */
    private void drawRepeated(Graphics g, Image img, int x, int y, int totalWidth) {
        // The image is split into three equal columns: left cap, repeatable middle and right cap.
        // Each draw is clipped to one segment and shifted so that the wanted column shows through.
        int segW    = img.getWidth() / 3;
        int imgH    = img.getHeight();
        // With a 30-wide image and totalWidth 96, segW is 10 and copies is 9, so one cap, 7
        // middles and one cap fill 90 pixels. A width under two segments still draws both caps.
        int copies  = totalWidth / segW;
        g.setClip(x, y, segW, imgH);
        g.drawImage(img, x, y, 20);
        for (int j = 0; j < copies - 2; j++) {
            x += segW;
            g.setClip(x, y, segW, imgH);
            g.drawImage(img, x - segW, y, 20);
        }
        x += segW;
        g.setClip(x, y, segW, imgH);
        g.drawImage(img, x - segW * 2, y, 20);
        // Resets the clip to the full screen, so any clip set before the call is lost.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }

    private void paintLevelPanel(Graphics g) {
        int prevColor1  = 0;
        int prevColor2  = 0;
        int prevColor3  = 0;

        // Fixed geometry: a 28-high top band, a 3-pixel border, and a 48 × 37 preview slot whose
        // frame starts 6 pixels up and to the left of it.
        int headerH       = 28;
        int borderThick   = 3;
        int clockY        = 112;
        int clockX        = 30;
        int dmY           = 112;
        int dmX           = 72;
        int previewW      = 48;
        int previewH      = 37;
        int previewRight  = Config.halfWidth - previewW / 2;
        int previewBottom = 55;
        int borderOuterX  = Config.halfWidth - previewW / 2 - borderThick * 2;
        int borderOuterY  = previewBottom - borderThick * 2;
        // With borderThick 3 the divider offset is 1, so the second colour covers the lower 2
        // pixels of the border band.
        int divH          = borderThick / 3;

        // White frame
        g.setColor(16777215);
        g.fillRect(0, 0, Config.screenWidth, headerH);

        g.setColor(9008195);
        g.fillRect(0, headerH, Config.screenWidth, borderThick);

        // Divider line (two colours)
        g.setColor(12230236);
        g.fillRect(0, headerH + divH, Config.screenWidth, borderThick - divH);

        // Outer layer of the preview box
        g.setColor(12230236);
        g.fillRect(borderOuterX + borderThick, borderOuterY + borderThick,
                previewW + borderThick * 4, previewH + borderThick * 4);
        g.setColor(8158592);
        // The outer frame measures 60 × 49 pixels: the preview size plus four border widths each
        // way.
        g.fillRect(borderOuterX, borderOuterY,
                previewW + borderThick * 4, previewH + borderThick * 4);

        // Black outer border
        g.setColor(0);
        g.drawRect(borderOuterX, borderOuterY,
                previewW + borderThick * 4, previewH + borderThick * 4);

        // Dark inner box
        int innerX = borderOuterX + borderThick;
        int innerY = borderOuterY + borderThick;
        g.setColor(3027001);
        // The inner box is inset one border width and measures 54 × 43.
        g.fillRect(innerX, innerY, previewW + borderThick * 2, previewH + borderThick * 2);

        g.setColor(0);
        g.drawRect(innerX, innerY, previewW + borderThick * 2, previewH + borderThick * 2);
    }

    /** Runs the action that was set, or the action for selectedIndex */
    private void runAction(MenuAction action) {
        // An explicit action wins; otherwise a single shared action covers every item, else the
        // selected item's own action is used.
        if (action != null) {
            Navigator.setCommands(action);
        } else {
            if (actions.length == 1) {
                Navigator.setCommands(actions[0]);
            } else {
                Navigator.setCommands(actions[selectedIndex]);
            }
        }
        Navigator.setDirty(true);
    }

    private void refreshLevelInfo() {
        // Every Config level table is indexed by this absolute level number.
        int lvl = firstLevel + selectedIndex;

        // Update the progress
        if (Config.levelProgress[lvl][1] > 0) {
            levelProgress = Config.levelProgress[lvl][0] + "/" + Config.levelProgress[lvl][1];
        } else {
            levelProgress = "-/-";
        }

        // Update the stars
        if (Config.levelStars[lvl][1] > 1) {
            levelStars = Config.levelStars[lvl][0] + "/" + Config.levelStars[lvl][1];
        } else {
            levelStars = "-/-";
        }

        // Update the best record
        if (Config.levelBest[lvl] > 0) {
            levelBestText = labels[44] + " " + Config.levelBest[lvl];
        } else {
            levelBestText = labels[44] + " --";
        }

        // Update the time
        if (Config.levelTimes[lvl] > 0) {
            levelTimeText = ImageLoader.utils.formatTime(Config.levelTimes[lvl]);
        } else {
            levelTimeText = "--";
        }

        // Load the lock icon (first time)
        if (lockedImage == null) {
            lockedImage = ImageLoader.loadImage("/menu.sfs", "/level_locked.png");
        }

        // A 176-wide screen gives sideMargin 11 and contentWidth 154; the arrows and their hit
        // boxes use sideMargin.
        sideMargin    = Config.screenWidth / 15;
        contentWidth  = Config.screenWidth - sideMargin * 2;
        labelHeight   = labelFont.lineHeight * 5;
        animX         = 0;
        animY         = 0;
        showLevelInfo = false;

        // Levels above unlockedLevel show the placeholder label and offer back; unlocked ones show
        // their item name and offer play.
        if (Config.unlockedLevel < lvl) {
            levelTitle = labels[41];
            isLocked   = true;
            runAction(Config.backCommand);
        } else {
            levelTitle = itemNames[selectedIndex];
            isLocked   = false;
            runAction(Config.playCommand);
        }
    }

    // ── Layout helpers ───────────────────────────────────────────────────────

    protected void releaseImages() {
        if (levelIcons != null) {
            // Clears exactly three icon slots, so levelIcons must hold at least three entries when
            // set.
            for (int i = 0; i < 3; i++) {
                levelIcons[i] = null;
            }
            levelIcons = null;
        }
        if (lockedImage != null) {
            lockedImage = null;
        }
    }

    /**
     * One rectangle per item, each itemWidth wide and one pointer high, starting at listTop and
     * stepping by rowSpacing.
     */
    private void layoutList() {
        layoutReady = true;
        int count = itemNames.length;
        int y     = listTop;
        hitBoxes  = new int[count][4];
        for (int i = 0; i < count; i++) {
            hitBoxes[i][0] = itemLeft;
            hitBoxes[i][1] = y;
            hitBoxes[i][2] = itemWidth;
            hitBoxes[i][3] = pointerHeight;
            y += rowSpacing;
        }
    }

    /**
     * Same as layoutList, but rows start at firstRowY to match the mode 0 and 8 drawing.
     */
    private void layoutRows() {
        layoutReady = true;
        int count   = itemNames.length;
        int rowY    = firstRowY;
        hitBoxes    = new int[count][4];
        for (int i = 0; i < count; i++) {
            hitBoxes[i][0] = itemLeft;
            hitBoxes[i][1] = rowY;
            hitBoxes[i][2] = itemWidth;
            hitBoxes[i][3] = pointerHeight;
            rowY += rowSpacing;
        }
    }

    private void layoutTwoColumns() {
        layoutReady  = true;
        int total    = leftCount + rightCount;
        // This variable holds a y coordinate despite its name: option rows start at listBottom +
        // rowPad and step by rowStride.
        int colStartX = listBottom + rowPad;
        hitBoxes      = new int[total][4];
        for (int i = 0; i < total; i++) {
            if (i < leftCount) {
                // Option rows are hit on their value in the right column, where the pointer is
                // drawn.
                hitBoxes[i][0] = rightColX;
                hitBoxes[i][1] = colStartX;
                hitBoxes[i][2] = columnWidth;
                hitBoxes[i][3] = pointerHeight;
                colStartX += rowStride;
                // After the last option row, y jumps to the button block at rightListY plus half a
                // pointer height.
                if (i == leftCount - 1) {
                    colStartX = rightListY + pointerHeight / 2;
                }
            } else {
                hitBoxes[i][0] = itemLeft;
                hitBoxes[i][1] = colStartX;
                hitBoxes[i][2] = itemWidth;
                hitBoxes[i][3] = pointerHeight;
                colStartX += rowStride;
            }
        }
    }

    private void layoutLevelButtons() {
        layoutReady        = true;
        // Three rectangles are allocated; entries 0 and 1 are the left and right arrows, and entry
        // 2 stays all zeros.
        hitBoxes           = new int[3][4];
        int arrowW         = arrowImage.getWidth();
        int arrowH         = arrowImage.getHeight();
        // Each arrow box is twice the arrow's width and height, centred on the spot where paint
        // draws the arrow with its centre anchor at y 74.
        hitBoxes[0][0]     = centerX + sideMargin - arrowW;
        hitBoxes[0][1]     = 74 - arrowH;
        hitBoxes[0][2]     = arrowW  * 2;
        hitBoxes[0][3]     = arrowH  * 2;
        hitBoxes[1][0]     = centerX + 128 - sideMargin - arrowW;
        hitBoxes[1][1]     = 74 - arrowH;
        hitBoxes[1][2]     = arrowW  * 2;
        hitBoxes[1][3]     = arrowH  * 2;
    }

    /**
     * Events from GameListener are ignored.
     */
    public void onEvent(int event) {
    }
}
