/*
 * Runs a menu screen as a GameLayer. configure lays out the current mode and precomputes positions
 * and touch rectangles: list menus 0 and 8, a value-and-button screen 1, a two-column menu 9 or a
 * level picker 10, while showScrollText switches to the scrolling text view 3. keyPressed moves
 * the selection, reports the chosen target through requestedPage and keeps a back stack in
 * history. update advances the arrow pulse and refreshes level details that keyPressed marked
 * dirty, and paint draws whichever mode is current. Nothing in update, keyPressed or paint runs
 * until load sets active, and configure must run before paint because paint reads optionNames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMenu implements GameLayer {
  private String[] labels;
  private ScrollingTextBox scroller;
  /**
   * Pixel offsets stepped one entry per update; paint subtracts the current entry from the left
   * arrow's x and adds it to the right arrow's x so both bob outward and back.
   */
  private int[] pulseTable;
  private int pulseIndex;
  private int listX;
  private int topMargin;
  private int listY;
  private int itemHeight;
  private int contentY;
  private int gap;
  private int itemX;
  private int firstItemY;
  private int itemSpacing;
  private int itemWidth;
  private int itemHeightPx;
  private int highlightWidth;
  private int textStartY;
  private int columnLeftX;
  private int columnRightX;
  private int rowStartY;
  private int rowHeight;
  private int leftColumnWidth;
  private int rowTextOffset;
  private int leftRowCount;
  private int rightSectionY;
  private int rightRowCount;
  protected int phase;
  private int boundsX;
  private int boundsY;
  private int boundsWidth;
  private int boundsHeight;
  private int boundsPadX;
  private int boundsPadY;
  private String[] optionNames;
  private String title;
  private int[] targetIds;
  private String[][] subOptions;
  private int[] selectedSubIndex;
  private Button[] transitions;
  /**
   * In mode 6 an entry of -1 marks an option that the step keys skip over.
   */
  private byte[] enabledFlags;
  protected int selectedIndex;
  private boolean active;
  protected int mode;
  protected int currentPage;
  /**
   * Target id for the caller to switch to; it is assigned only inside keyPressed.
   */
  protected int requestedPage;
  protected int historyDepth;
  protected String promptText;
  /**
   * Back stack of page ids. pushHistory increments before storing, so slot 0 stays unused and
   * historyDepth 0 means empty.
   */
  private int[] history;
  private String[] wrappedLines;
  private int wrappedY;
  private boolean smallScreen;
  private int scrollOffset;
  private int subScrollOffset;
  public static BitmapFont menuFont = null;
  private Image logoImage;
  public Image fg1Image;
  public static Image fg2Image;
  private static Image fg4Image;
  public static Image frameImage;
  public static Image pointerImage;
  private Image lockedIcon;
  public static Image dmIcon;
  public static Image clockIcon;
  public static Image bgImage;
  private Image arrowImage;
  private int logoY;
  private int fg1Height;
  public static int fg2Height;
  private String statusLine;
  private String bestLine;
  private String timeLine;
  private boolean dirty;
  private boolean bgPending;
  private boolean fg1Present;
  /**
   * Base index added to selectedIndex to give the absolute level used for the GameConfig tables
   * and the unlock check.
   */
  protected int levelOffset;
  private String levelName;
  private int titleY;
  private boolean levelLocked;
  private int arrowMargin;
  private int arrowSpan;
  private int arrowStep;
  /**
   * Starts true and is cleared by updateLevelInfo; while true, paint shows only the locked panel
   * for a locked level.
   */
  private boolean detailsHidden;
  private boolean clearOnEnter;
  private BitmapFont uiFont;

  /**
   * Loads the menu images once. A null image or one 1 pixel high counts as absent, and fallback
   * heights of 169 for fg1 and 36 for fg2 keep the layout arithmetic working.
   */
  public LevelMenu() {
    labels = GameConfig.labels;
    pulseTable = new int[] {0, 1, 2, 3, 4, 3, 2, 1};
    pulseIndex = 0;
    leftRowCount = 4;
    rightRowCount = 2;
    historyDepth = 0;
    history = new int[10];
    labels[41].toUpperCase();
    uiFont = null;
    active = false;
    selectedIndex = 0;
    phase = 0;
    dirty = false;
    // smallScreen is true only when GameConfig.screenHeight exceeds 120. configure uses it to
    // choose where the list starts.
    if (GameConfig.screenHeight <= 120) {
      smallScreen = false;
    } else {
      smallScreen = true;
    }
    try {
      // A failed font load is ignored and leaves menuFont as it was, yet configure and paint read
      // menuFont.lineHeight.
      menuFont = BitmapFont.load("/fnt-menu.shf");
    } catch (Exception ignored) {
    }

    pointerImage = GameUtil.loadImageSafe("/menu_pointer.png");
    // -1 lifts each pointer highlight one pixel above the y its text is drawn at.
    selectionOffset = -1;
    fg1Image = GameUtil.loadImageSafe("/menu_fg1.png");
    // Only the height and the fg1Present flag are kept; the image is released just below and
    // reloaded when mode 9 paints.
    if (fg1Image != null && fg1Image.getHeight() > 1) {
      fg1Height = fg1Image.getHeight();
      fg1Present = true;
    } else {
      fg1Height = 169;
      fg1Present = false;
    }

    fg1Image = null;
    fg2Image = GameUtil.loadImageSafe("/menu_fg2.png");
    if (fg2Image != null && fg2Image.getHeight() > 1) {
      fg2Height = fg2Image.getHeight();
    } else {
      fg2Height = 36;
      fg2Image = null;
    }
    logoImage = GameUtil.loadImageSafe("/menu_logo.png");
    // Default logo position; configure recentres it in the space above bottomY.
    logoY = GameConfig.screenHeight / 26;
    // The logo is dropped when it and fg1 together would not fit in GameConfig.screenHeight.
    if (fg1Height + logoImage.getHeight() > GameConfig.screenHeight) {
      logoImage = null;
    }
    fg4Image = GameUtil.loadImageSafe("/menu_fg4.png");
    if (fg4Image == null || fg4Image.getHeight() <= 1) {
      fg4Image = null;
    }
    // frameImage and fg4Image hold the same reference.
    frameImage = fg4Image;
    arrowImage = GameUtil.loadImageSafe("/levelselect_arrow.png");
    clockIcon = GameUtil.loadImageSafe("/levelselect_clock.png");
    dmIcon = GameUtil.loadImageSafe("/levelselect_dm.png");
    uiFont = GameConfig.smallFont;
    detailsHidden = true;
    clearOnEnter = false;
    bgPending = true;
  }

  public void load() {
    active = true;
  }

  /**
   * Stores the menu description and recomputes every layout value from the screen size.
   * selectedIndex is taken as given and must index optionNames, and also transitions when it has
   * more than one entry, because showStatus reads transitions[selectedIndex].
   */
  public final void configure(
      int mode,
      String title,
      String[] optionNames,
      int[] targetIds,
      String[][] subOptions,
      int[] selectedSubIndex,
      byte[] flags,
      Button[] transitions,
      int selectedIndex,
      byte[] extraFlags
  ) {
    this.mode = mode;
    this.title = title;
    this.optionNames = optionNames;
    this.targetIds = targetIds;
    this.subOptions = subOptions;
    this.selectedSubIndex = selectedSubIndex;
    this.transitions = transitions;
    this.selectedIndex = selectedIndex;
    this.enabledFlags = flags;
    // paint passes GameConfig.logoImage to GameUtil.drawBackground, so each mode configured here
    // draws its background with null.
    GameConfig.logoImage = null;
    scrollOffset = 0;
    subScrollOffset = 0;
    itemHeight = GameConfig.screenHeight / 10;
    // Example: GameConfig.screenWidth 240 gives rowWidth 200 and listX 20, which centres the row.
    int rowWidth = (GameConfig.screenWidth * 10) / 12;
    listX = (GameConfig.screenWidth - rowWidth) / 2;
    topMargin = GameConfig.viewHeight / 30;
    int pad = GameConfig.screenHeight / 50;
    listY = topMargin + itemHeight;
    // When smallScreen is false (screen height 120 or less) the list is pulled to the top.
    // Example: height 100 gives itemHeight 10, topMargin -10 and listY 5.
    if (!smallScreen) {
      topMargin = -itemHeight;
      listY = 5;
    }
    gap = GameConfig.screenHeight / 11;
    contentY = listY + gap;
    itemWidth = 120;
    // The highlight is 20% wider than an item: 120 gives 144, or 154 when GameConfig.screenWidth is
    // 128 or less.
    highlightWidth = itemWidth + (itemWidth * 2) / 10;
    if (GameConfig.screenWidth <= 128) {
      highlightWidth = highlightWidth + 10;
    }
    // Item height comes from the pointer image, so each hit rectangle matches the drawn highlight.
    itemHeightPx = pointerImage.getHeight();
    itemX = (GameConfig.screenWidth - itemWidth) / 2;
    // fg1 fills from bottomY down, and footerY is below the fg2 band. Example: screenHeight 320,
    // fg1Height 169 and fg2Height 36 give 151 and 187.
    bottomY = GameConfig.screenHeight - fg1Height;
    footerY = bottomY + fg2Height;
    if (logoImage != null) {
      logoY = bottomY / 2 - logoImage.getHeight() / 2;
    }
    // The first row starts 4 pixels into the fg1 area; drawHeader also draws the title at this y.
    firstItemY = bottomY + 4;
    itemSpacing = 26;
    // Mode 9 builds one rectangle per option below firstItemY, 26 pixels apart.
    if (mode == 9) {
      int itemCount = optionNames.length;
      int rectY = firstItemY;
      hitRects = new int[itemCount][4];
      for (int i = 0; i < itemCount; i++) {
        hitRects[i][0] = itemX;
        hitRects[i][1] = rectY;
        hitRects[i][2] = itemWidth;
        hitRects[i][3] = itemHeightPx;
        rectY += itemSpacing;
      }
    } else if (mode == 0) {
      // Mode 0 starts the list half a menu-font line below footerY. Rows are spaced by a twelfth
      // of the screen height plus pad: height 320 gives 26 + 6 = 32.
      textStartY = footerY + menuFont.lineHeight / 2;
      itemSpacing = GameConfig.screenHeight / 12 + pad;
      buildRects();
    } else if (mode == 8) {
      // Mode 8 wraps promptText to nearly the full width on narrow screens and to 90% of it
      // otherwise, so promptText must be assigned before configure is called with mode 8.
      if (GameConfig.screenWidth < 200) {
        wrappedLines = menuFont.wrapText(promptText, GameConfig.screenWidth - 2);
      } else {
        wrappedLines = menuFont.wrapText(promptText, (GameConfig.screenWidth * 9) / 10);
      }
      if (GameConfig.screenHeight < 240) {
        wrappedY = footerY + 2;
      } else {
        wrappedY = footerY + menuFont.lineHeight / 2;
      }
      // The list starts a fixed 65 pixels below footerY, under the wrapped prompt.
      textStartY = footerY + 65;
      itemSpacing = GameConfig.screenHeight / 13 + pad;
      buildRects();
    } else if (mode == 1) {
      // Mode 1 treats the first subOptions.length options as value rows, with a label on the left
      // and the chosen value in a 50-pixel right column; the rest are buttons centred below.
      // Example: screen width 240 gives menuLeft 32, columnLeftX 47 and columnRightX 143.
      int rowPad = GameConfig.screenHeight / 12;
      int menuLeft = (GameConfig.screenWidth - 176) / 2;
      leftColumnWidth = 50;
      columnLeftX = menuLeft + 15;
      columnRightX = menuLeft + 176 - 15 - leftColumnWidth;
      rowHeight = rowPad + pad;
      // Rows are never shorter than the pointer image, so a highlight fits inside its row.
      if (rowHeight < pointerImage.getHeight()) {
        rowHeight = pointerImage.getHeight();
      }
      rowTextOffset = rowPad / 2;
      leftRowCount = subOptions.length;
      rightRowCount = optionNames.length - leftRowCount;
      rowStartY = footerY;
      // Buttons start a third of rowPad below the last value row.
      rightSectionY = rowStartY + rowHeight * leftRowCount + rowPad / 3;
      int rowCount = leftRowCount + rightRowCount;
      int rectY = rowStartY + rowTextOffset;
      hitRects = new int[rowCount][4];
      for (int i = 0; i < rowCount; i++) {
        if (i < leftRowCount) {
          // option values sit in the right column
          hitRects[i][0] = columnRightX;
          hitRects[i][1] = rectY;
          hitRects[i][2] = leftColumnWidth;
          hitRects[i][3] = itemHeightPx;
          rectY += rowHeight;
          if (i == leftRowCount - 1) {
            // After the last value row, rectangle y jumps to the button section, half a pointer
            // height below rightSectionY.
            rectY = rightSectionY + itemHeightPx / 2;
          }
        } else {
          hitRects[i][0] = itemX;
          hitRects[i][1] = rectY;
          hitRects[i][2] = itemWidth;
          hitRects[i][3] = itemHeightPx;
          rectY += rowHeight;
        }
      }
    } else if (mode == 10) {
      // Mode 10 runs updateLevelInfo first because it sets arrowMargin, which the rectangles use.
      // Each arrow rectangle is twice the arrow size and centred on the arrow drawn at y 92, and
      // hitRects[2] stays zero-filled.
      titleY = GameConfig.screenHeight / 16;
      dirty = false;
      updateLevelInfo();
      hitRects = new int[3][4];
      int arrowWidth = arrowImage.getWidth();
      int arrowHeight = arrowImage.getHeight();
      hitRects[0][0] = centerX + arrowMargin - arrowWidth;
      hitRects[0][1] = 92 - arrowHeight;
      hitRects[0][2] = arrowWidth << 1;
      hitRects[0][3] = arrowHeight << 1;
      hitRects[1][0] = centerX + 176 - arrowMargin - arrowWidth;
      hitRects[1][1] = 92 - arrowHeight;
      hitRects[1][2] = arrowWidth << 1;
      hitRects[1][3] = arrowHeight << 1;
    }

    // Mode 10 has already set the status bar in updateLevelInfo; other modes take their labels
    // from transitions.
    if (mode != 10) {
      showStatus((Button) null);
    }

    // Applied last, after the rectangles are built, so it changes only the spacing paint uses.
    if (itemSpacing < pointerImage.getHeight()) {
      itemSpacing = pointerImage.getHeight();
    }
  }

  /**
   * Shows the scrolling text view in the area below footerY and reuses one ScrollingTextBox across
   * calls. titleText must not be null because it is upper-cased.
   */
  public final void showScrollText(Button button, String titleText, String bodyText) {
    boundsX = listX;
    boundsY = footerY;
    // boundsX is used as the margin on both sides of GameConfig.viewWidth.
    boundsWidth = GameConfig.viewWidth - (boundsX << 1);
    boundsHeight = GameConfig.screenHeight - boundsY;
    boundsPadX = 5;
    boundsPadY = 5;
    if (scroller == null) {
      scroller = new ScrollingTextBox(boundsX, boundsY, boundsWidth, boundsHeight, boundsPadX, boundsPadY, uiFont);
    } else {
      scroller.setup(boundsX, boundsY, boundsWidth, boundsHeight, boundsPadX, boundsPadY, uiFont);
    }

    // Switching to mode 3 routes update and keyPressed to the scroller.
    mode = 3;
    title = titleText.toUpperCase();
    scroller.load();
    scroller.setText(bodyText);
    StatusBar.setLabelsFrom(button);
  }

  public void update() {
    if (!active) {
      return;
    }
    if (mode == 3 || mode == 7 || mode == 11) {
      scroller.update();
    }

    // Example: with eight entries the index runs 0 to 7, so the arrows move 0, 1, 2, 3, 4, 3, 2, 1
    // pixels.
    pulseIndex++;
    if (pulseIndex >= pulseTable.length) {
      pulseIndex = 0;
    }

    // Level details are recomputed here, on the frame after keyPressed marks them dirty, rather
    // than during input.
    if (dirty) {
      updateLevelInfo();
      dirty = false;
    }
  }

  /**
   * Keys 3 and 4 step the selection back and forward, 5 and 6 confirm, 1 and 2 change level in
   * mode 10, and 8 goes back.
   */
  public void keyPressed(int key) {
    if (!active) {
      return;
    }
    // Key 8 hands back the most recently pushed target through requestedPage, then pops it.
    if (key == 8) {
      if (historyDepth > 0) {
        // history[historyDepth] is the top entry because pushHistory stores after incrementing; at
        // depth 0 key 8 does nothing.
        requestedPage = history[historyDepth];
        historyDepth--;
      }
      return;
    } else {
      Button button = null;
      switch (mode) {
        case 0:
        case 6:
        case 8:
        case 9:
          int moved = 0;
          int optionCount = optionNames.length;
          if ((key == 3 || key == 4)) {
            // Loops until the step lands on a usable option. Modes 0, 8 and 9 accept the first
            // step; mode 6 keeps stepping past entries flagged -1, so it needs at least one
            // unflagged option for the loop to end. Example: three options at index 2 and key 4
            // give 0.
            while (moved == 0) {
              if (key == 3) {
                selectedIndex--;
              } else if (key == 4) {
                selectedIndex++;
              }
              if (selectedIndex < 0) {
                selectedIndex = optionCount - 1;
              } else if (selectedIndex >= optionCount) {
                selectedIndex = 0;
              }
              if (mode == 0 || mode == 8 || mode == 9) {
                moved = 1;
              } else if (enabledFlags[selectedIndex] != -1) {
                moved = 1;
              }
            }
          } else if (key == 5 || key == 6) {
            // Confirming records currentPage so key 8 can return here, then reports the chosen
            // target.
            StatusBar.setLabelsFrom(GameConfig.noKeys);
            pushHistory(currentPage);
            requestedPage = targetIds[selectedIndex];
          }
          break;
        case 1:
          // prevIndex lets a key that leaves the row in place count as acting on that row.
          int prevIndex = selectedIndex;
          if (key == 3) {
            selectedIndex--;
          } else if (key == 4) {
            selectedIndex++;
          }
          int optionTotal = leftRowCount + rightRowCount;
          if (selectedIndex < 0) {
            selectedIndex = optionTotal - 1;
          } else if (selectedIndex >= optionTotal) {
            selectedIndex = 0;
          }
          // On a value row, keys 5 and 11 cycle the value forward with wraparound. requestedPage is
          // reported whenever the selected row did not change.
          if (selectedIndex < leftRowCount) {
            int subIndex = selectedSubIndex[selectedIndex];
            // Example: three values with subIndex 2 and key 5 give 3, which wraps to 0.
            if (key == 5 || key == 11) {
              subIndex++;
            }
            int subCount = subOptions[selectedIndex].length;
            if (subIndex < 0) {
              subIndex = subCount - 1;
            } else if (subIndex >= subCount) {
              subIndex = 0;
            }
            selectedSubIndex[selectedIndex] = subIndex;
            if (prevIndex == selectedIndex) {
              requestedPage = targetIds[selectedIndex];
            }
          } else if (key == 5 || key == 6) {
            StatusBar.setLabelsFrom(GameConfig.noKeys);
            pushHistory(currentPage);
            requestedPage = targetIds[selectedIndex];
          }
          break;
        case 3:
          // Keys go to the scroller, and the status bar offers only the back keys.
          scroller.keyPressed(key);
          button = GameConfig.backKeys;
          break;
        case 10:
          // Keys 1 and 2 change level with wraparound. Confirming a locked level does nothing, and
          // an index outside targetIds falls back to the first target.
          int prevLevel = selectedIndex;
          int levelCount = optionNames.length;
          if (key == 1) {
            selectedIndex--;
          } else if (key == 2) {
            selectedIndex++;
          } else if (key == 5 || key == 6) {
            if (!levelLocked) {
              pushHistory(currentPage);
              try {
                requestedPage = targetIds[selectedIndex];
              } catch (Exception ignored) {
                requestedPage = targetIds[0];
              }
            }
          }
          if (selectedIndex < 0) {
            selectedIndex = levelCount - 1;
          } else if (selectedIndex >= levelCount) {
            selectedIndex = 0;
          }
          // A level change marks details dirty so that update refreshes them on the next frame.
          if (selectedIndex != prevLevel) {
            dirty = true;
          }
          // A level is locked when its absolute index, levelOffset + selectedIndex, exceeds
          // GameConfig.unlockedLevels.
          int adjusted = levelOffset + selectedIndex;
          if (GameConfig.unlockedLevels < adjusted) {
            button = GameConfig.backKeys;
            levelLocked = true;
          } else {
            button = GameConfig.selectBackKeys;
            levelLocked = false;
          }
          break;
      }

      // Every key except 8 ends here. A null button, left by every mode except 3 and 10, makes
      // showStatus fall back to transitions.
      showStatus(button);
    }
  }

  /**
   * The first entry goes to history[1]; more than nine pushes without pops would index past the
   * ten-slot array.
   */
  public final void pushHistory(int target) {
    historyDepth++;
    history[historyDepth] = target;
  }

  public void paint(Graphics g) {
    if (!active) {
      return;
    }
    int centerX = GameConfig.screenWidth / 2;
    // Half the pointer height, used to centre button text on the pointer in mode 1.
    int centerY = itemHeightPx / 2;
    GameUtil.drawBackground(g, GameConfig.logoImage);
    int itemCount = optionNames.length;
    switch (mode) {
      case 0:
      case 8:
        drawHeader(g);
        // Starts at wrappedY, which is set only for mode 8; mode 0 does not draw wrapped lines.
        int titleY = wrappedY;
        if (mode == 8) {
          int wrappedCount = wrappedLines.length;
          for (int i = 0; i < wrappedCount; i++) {
            uiFont.draw(g, wrappedLines[i], centerX, titleY, 17);
            titleY += uiFont.lineHeight;
          }
        }
        int listStartY = textStartY;
        for (int i = 0; i < itemCount; i++) {
          int y = listStartY + i * itemSpacing;
          menuFont.draw(g, optionNames[i], centerX, y, 17);
          if (selectedIndex == i) {
            // The highlight is highlightWidth wide and centred on the row's text.
            drawRepeatedImage(g, pointerImage, centerX - highlightWidth / 2, y + selectionOffset, highlightWidth);
          }
        }
        break;
      case 1:
        drawHeader(g);
        int leftRowY = rowStartY;
        for (int i = 0; i < leftRowCount; i++) {
          int selected = selectedSubIndex[i];
          menuFont.draw(g, optionNames[i], columnLeftX, leftRowY + rowTextOffset, 20);
          menuFont.draw(
              g,
              subOptions[i][selected],
              columnRightX + leftColumnWidth / 2,
              leftRowY + rowTextOffset - subScrollOffset,
              17);
          if (i == selectedIndex) {
            // Value highlights span exactly the 50-pixel value column.
            drawRepeatedImage(g, pointerImage, columnRightX, leftRowY + rowTextOffset - subScrollOffset + selectionOffset, 50);
          }
          leftRowY += rowHeight;
        }
        int rightSectionY = this.rightSectionY;
        int itemIndex = leftRowCount;
        for (int i = 0; i < rightRowCount; i++) {
          menuFont.draw(g, optionNames[itemIndex], centerX, rightSectionY + centerY, 17);
          if (itemIndex == selectedIndex) {
            drawRepeatedImage(
                g,
                pointerImage,
                centerX - highlightWidth / 2,
                rightSectionY + centerY - scrollOffset + selectionOffset,
                highlightWidth);
          }
          itemIndex++;
          rightSectionY += rowHeight;
        }
        break;
      case 3:
        drawHeader(g);
        scroller.paint(g);
        break;
      case 9:
        // Mode 9 drops the level-select background and reloads fg1 if fg1Present says it exists;
        // an image 1 pixel high marks it absent from then on.
        if (bgImage != null) {
          bgImage = null;
        }
        if (fg1Image == null && fg1Present) {
          fg1Image = GameUtil.loadImageSafe("/menu_fg1.png");
          if (fg1Image != null && fg1Image.getHeight() == 1) {
            fg1Image = null;
            fg1Present = false;
          }
        }
        if (logoImage != null) {
          g.drawImage(logoImage, centerX, logoY, 17);
        }
        if (fg1Image != null) {
          g.drawImage(fg1Image, centerX, bottomY, 17);
        }
        // Without fg1 the lower area is filled with a flat colour instead.
        if (fg1Image == null) {
          g.setColor(13348154);
          g.fillRect(0, bottomY, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        int leftStartY = firstItemY;
        for (int i = 0; i < itemCount; i++) {
          // Even-indexed options go at leftColumnX and odd ones at rightColumnX, while y still
          // grows with each index, so rows step down alternately.
          int x = i % 2 == 0 ? leftColumnX : rightColumnX;
          int y = leftStartY + i * itemSpacing;
          if (fg1Image == null) {
            g.setColor(14471591);
            // The fallback box is 120 wide and centred on x, the same width as itemWidth.
            g.fillRect(x - 60, y + selectionOffset, 120, 24);
          }
          menuFont.draw(g, optionNames[i], x, y, 17);
          if (selectedIndex == i) {
            drawRepeatedImage(g, pointerImage, x - itemWidth / 2, y + selectionOffset, itemWidth);
          }
        }
        break;
      case 10:
        // Mode 10 fills a flat colour and drops fg1. A null background load is retried on later
        // frames, while a 1-pixel image clears bgPending and stops the retries.
        g.setColor(15255155);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.fg1Image != null) {
          this.fg1Image = null;
        }
        if (bgImage == null && bgPending) {
          bgImage = GameUtil.loadImageSafe("/levelselect_bg.png");
          if (bgImage != null && bgImage.getHeight() == 1) {
            bgImage = null;
            bgPending = false;
          }
        }
        // The background image is used only when GameConfig.screenHeight is below 640. Otherwise
        // the panel is drawn from rectangles.
        if (bgImage != null && GameConfig.screenHeight < 640) {
          g.drawImage(bgImage, centerX, 0, 17);
        } else {
          // The drawn panel is a 102x83 grey box with a shadow offset 5 pixels right and down, and
          // a 92x73 dark inner box, all placed from GameConfig.centerX - 41.
          int panelCenter = GameConfig.centerX - 41;
          int shadowX = panelCenter - 10;
          g.setColor(16777215);
          g.fillRect(0, 0, GameConfig.screenWidth, 47);
          g.setColor(9008195);
          g.fillRect(0, 47, GameConfig.screenWidth, 4);
          g.setColor(12230236);
          g.fillRect(0, 48, GameConfig.screenWidth, 3);
          g.setColor(12230236);
          g.fillRect(shadowX + 5, 60, 102, 83);
          g.setColor(8158592);
          g.fillRect(shadowX, 55, 102, 83);
          g.setColor(0);
          g.drawRect(shadowX, 55, 102, 83);
          shadowX += 5;
          g.setColor(3027001);
          g.fillRect(shadowX, 60, 92, 73);
          g.setColor(0);
          g.drawRect(shadowX, 60, 92, 73);
          if (dmIcon != null) {
            // Icons are placed from LevelMenu.centerX, the left edge of the 176-pixel layout,
            // whereas the local centerX is the screen centre; anchor 3 centres them on the point.
            g.drawImage(dmIcon, LevelMenu.centerX + 30, 165, 3);
          }
          if (clockIcon != null) {
            g.drawImage(clockIcon, LevelMenu.centerX + 105, 165, 3);
          }
        }
        menuFont.draw(g, title, centerX, this.titleY + menuFont.lineHeight / 2, 3);
        int leftMarginX = arrowMargin;
        // The left arrow moves left as the pulse grows and the right arrow moves right, both at y
        // 92, where the mode 10 hit rectangles are centred.
        g.drawImage(arrowImage, LevelMenu.centerX + leftMarginX - pulseTable[pulseIndex], 92, 3);
        GameUtil.drawImageAt(g, arrowImage, LevelMenu.centerX + 176 - leftMarginX + pulseTable[pulseIndex], 92, 3);
        int detailX = GameConfig.centerX - 41;
        if (detailsHidden) {
          if (levelLocked) {
            g.setColor(16777215);
            g.fillRect(detailX, 65, 82, 63);
            if (lockedIcon != null) {
              g.drawImage(lockedIcon, centerX, 96, 3);
            }
          }
        } else {
          g.setColor(16777215);
          g.fillRect(detailX, 65, 82, 63);
          // The number shown is selectedIndex + 1, without levelOffset.
          String levelLabel = (selectedIndex + 1) + " - " + levelName;
          String[] wrapped = uiFont.wrapText(levelLabel, 73);
          int lines = wrapped.length;
          int lineHeight = uiFont.lineHeight;
          // Centres the wrapped block vertically on y 96: two lines of 10 pixels start at 86.
          int startY = 96 - (lines * lineHeight) / 2;
          for (int i = 0; i < lines; i++) {
            uiFont.draw(g, centerX, startY, wrapped[i], 17);
            startY += lineHeight;
          }
        }
        int statusX = LevelMenu.centerX + 50;
        uiFont.draw(g, statusLine, statusX, 165, 6);
        statusX = LevelMenu.centerX + 129;
        uiFont.draw(g, timeLine, statusX, 165, 6);
        uiFont.draw(g, bestLine, centerX, 190, 17);
        break;
    }
  }

  /**
   * Draws the shared top of modes 0, 1, 3 and 8: the optional logo, then the fg2 band or a flat
   * band of fg2Height at bottomY with the title, then a fill from footerY down with fg4 over it.
   */
  private void drawHeader(Graphics g) {
    int centerX = GameConfig.screenWidth / 2;
    if (logoImage != null) {
      g.drawImage(logoImage, centerX, logoY, 17);
    }
    if (fg2Image != null) {
      g.drawImage(fg2Image, centerX, bottomY, 17);
      menuFont.draw(g, title, 88, firstItemY, 17);
    } else {
      g.setColor(13348154);
      g.fillRect(0, bottomY, GameConfig.screenWidth, fg2Height);
      menuFont.draw(g, title, GameConfig.centerX, firstItemY, 17);
    }
    g.setColor(15004918);
    g.fillRect(0, footerY, GameConfig.screenWidth, GameConfig.screenHeight);
    if (fg4Image != null) {
      g.drawImage(fg4Image, centerX, footerY, 17);
    }
  }

  // Draws a three-slice image (left cap, repeated middle, right cap) across the given width.
  private static void drawRepeatedImage(Graphics g, Image image, int x, int y, int width) {
    int segmentWidth = image.getWidth() / 3;
    int height = image.getHeight();
    // Example: a 30-pixel-wide image gives 10-pixel slices, and width 144 gives 14 slices (left
    // cap, 12 middle copies, right cap), so the drawn width rounds down to 140.
    int segmentCount = width / segmentWidth;
    g.setClip(x, y, segmentWidth, height);
    g.drawImage(image, x, y, 20);

    for (int i = 0; i < segmentCount - 2; i++) {
      x += segmentWidth;
      g.setClip(x, y, segmentWidth, height);
      // Shifting the image left by one slice shows its middle third through the clip.
      g.drawImage(image, x - segmentWidth, y, 20);
    }

    x += segmentWidth;
    g.setClip(x, y, segmentWidth, height);
    // Shifting left by two slices shows the right cap.
    g.drawImage(image, x - segmentWidth * 2, y, 20);
    // Resets the clip to the full screen so later drawing is not cut off.
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  }

  /**
   * Picks the status labels: an explicit button first, then the only transition, then the one for
   * the selected option.
   */
  private void showStatus(Button button) {
    if (button != null) {
      StatusBar.setLabelsFrom(button);
    } else if (transitions.length == 1) {
      StatusBar.setLabelsFrom(transitions[0]);
    } else {
      StatusBar.setLabelsFrom(transitions[selectedIndex]);
    }

    StatusBar.setVisible(true);
  }

  /**
   * Builds the strings mode 10 paints from GameConfig tables indexed by levelOffset +
   * selectedIndex, so that index must lie within each table.
   */
  private void updateLevelInfo() {
    int adjusted = levelOffset + selectedIndex;
    if (GameConfig.collectedCounts[adjusted][1] > 0) {
      // Example: counts {3, 5} give "3/5"; a total of 0 gives "-/-".
      statusLine = String.valueOf(GameConfig.collectedCounts[adjusted][0]) + "/" + GameConfig.collectedCounts[adjusted][1];
    } else {
      statusLine = "-/-";
    }

    if (GameConfig.levelMarks[adjusted][1] > 1) {
      bestLine = String.valueOf(GameConfig.levelMarks[adjusted][0]) + "/" + GameConfig.levelMarks[adjusted][1];
    }

    if (GameConfig.bestScores[adjusted] > 0) {
      // bestLine ends as labels[44] followed by the best score, or by -- when the score is 0 or
      // less.
      bestLine = labels[44] + " " + GameConfig.bestScores[adjusted];
    } else {
      bestLine = labels[44] + " --";
    }

    if (GameConfig.bestTimes[adjusted] > 0L) {
      timeLine = GameUtil.formatTime(GameConfig.bestTimes[adjusted]);
    } else {
      timeLine = "--";
    }

    if (lockedIcon == null) {
      lockedIcon = GameUtil.loadImageSafe("/level_locked.png");
    }

    // Arrow geometry scales with screen width: 240 gives arrowMargin 16 and arrowSpan 208.
    arrowMargin = GameConfig.screenWidth / 15;
    arrowSpan = GameConfig.screenWidth - (arrowMargin << 1);
    arrowStep = uiFont.lineHeight * 5;
    detailsHidden = false;
    // Same unlock test as keyPressed: a locked level shows labels[41] as its name and offers only
    // the back keys.
    if (GameConfig.unlockedLevels < adjusted) {
      levelName = labels[41];
      levelLocked = true;
      showStatus(GameConfig.backKeys);
    } else {
      levelName = optionNames[selectedIndex];
      levelLocked = false;
      showStatus(GameConfig.selectBackKeys);
    }
  }

  /**
   * Drops the lock icon reference; updateLevelInfo reloads it the next time it runs.
   */
  protected final void releaseLockIcon() {
    if (lockedIcon != null) {
      lockedIcon = null;
    }
  }

  /**
   * Used by modes 0 and 8 once textStartY and itemSpacing are set: one rectangle per option at
   * itemX, itemWidth wide and one pointer height tall.
   */
  private void buildRects() {
    int itemCount = optionNames.length;
    int y = textStartY;
    hitRects = new int[itemCount][4];
    for (int i = 0; i < itemCount; i++) {
      hitRects[i][0] = itemX;
      hitRects[i][1] = y;
      hitRects[i][2] = itemWidth;
      hitRects[i][3] = itemHeightPx;
      y += itemSpacing;
    }
  }

  // Also initialises centerX, the left edge of the 176-pixel wide layout.
  private static int leftColumnX = (centerX = (GameConfig.screenWidth - 176) / 2) + 94;
  /**
   * Static initialisers run in source order, so centerX is already set here. Example:
   * GameConfig.screenWidth 240 gives centerX 32, leftColumnX 126 and rightColumnX 115.
   */
  private static int rightColumnX = LevelMenu.centerX + 83;
  private int footerY;
  private int bottomY;
  private int selectionOffset;
  /**
   * Touch rectangles per option as {x, y, width, height}, rebuilt by configure for modes 0, 1, 8,
   * 9 and 10.
   */
  private int[][] hitRects;
  /**
   * paint and drawHeader declare a local centerX for the screen centre, so code there writes
   * LevelMenu.centerX to reach this field.
   */
  public static int centerX;

  public final void keyReleased() {
  }
}
