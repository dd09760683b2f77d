/*
 * Shows dialogue in a bordered box near the bottom of the screen, one three-line page at a time,
 * revealing one more character on each draw call. The constructor sets the shared instance and the
 * static box width, x, wrap width and height; loadImages then loads the border images and places
 * the box vertically, so both must run before draw. show wraps a message, pads it so every line
 * carrying a speaker mark (a letter followed by '~') begins a new page, and resets paging. draw
 * renders the current page and the speaker tab, and advance uses key codes to finish a page, turn
 * to the next one or close the box. The geometry and images are static, so every ChatBox shares
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatBox
{
    static ChatBox instance;

    /**
     * Indexed by speakerIndex, and the order must match the values speakerIndexOf returns, or
     * marked lines show the wrong name.
     */
    private String[] speakerNames = {GameConfig.labels[51],
                                     GameConfig.labels[49],
                                     "Colonel K", "Squawkencluck", "Greenback", "",
                                     "Stiletto"};

    private BitmapFont font;

    /**
     * Wrapped message after page padding; page p is the run of three lines starting at index 3 *
     * p.
     */
    private String[] lines;
    private int pageIndex;
    private int pageCount;
    /**
     * Characters revealed so far on the current page, counted without speaker marks; draw adds one
     * per call, and advance resets it to 0 or sets it to 10000.
     */
    private int charsShown;
    private int frameCount;

    /**
     * show sets this from the first line, and draw changes it whenever a drawn line carries a
     * speaker mark.
     */
    private int speakerIndex = 2;

    boolean active;

    /**
     * boxWidth, boxX, wrapWidth and boxHeight are set by the constructor; boxY, textStartY and the
     * portrait position are set by loadImages.
     */
    private static int boxWidth;
    private static int boxX;
    private static int boxY;

    private static int portraitX;
    private static int portraitY;

    private static int wrapWidth;
    private static int textStartY;
    private static int boxHeight;

    private static String[] imagePaths = {"/chat_box_bottomleft.png", "/chat_box_bottommiddle.png", "/chat_box_bottomright.png", "/chat_box_centreleft.png",
        "/chat_box_centreright.png", "/chat_box_topleft.png", "/chat_box_topmiddle.png", "/chat_box_topright.png", "/chat_box_more1.png", "/chat_box_more2.png",
        "/chat_box_more3.png", "/chat_box_more4.png", "/chat_portraitbox.png", "/chat_portraitbox_yellow.png", "/chat_dangermouse1_yellow.png",
        "/chat_penfold1_yellow.png", "/chat_colonelk_yellow.png", "/chat_squawkencluck_yellow.png", "/chat_greenback.png", "/chat_nero.png", "/chat_stiletto.png"};

    /**
     * Slots follow imagePaths: 0 to 7 are border pieces, 8 to 11 are the next-page arrow frames,
     * and 12 onwards are portrait images.
     */
    private static Image[] images = new Image[imagePaths.length];

    private static final int COLOR_GRAY_VERY = 0xEFEFEF;

    final void loadImages () {
        for (int i = 0; i < images.length; i++) {
            // Only empty slots are loaded, so repeated calls keep the images already loaded until
            // unloadImages clears them.
            if (images[i] == null) {
                images[i] = GameUtil.loadImageSafe(imagePaths[i]);
            }
        }

        final int BORDER_SIZE_SMALL = boxWidth / 10;
        // The box bottom sits boxWidth / 10 above GameConfig.screenHeight. Example: boxWidth 216,
        // screenHeight 320 and a box 40 high put boxY at 320 - 21 - 40 = 259.
        boxY = GameConfig.screenHeight - BORDER_SIZE_SMALL;
        boxY = boxY - boxHeight;
        // Text starts half a line below the box top, just under the speaker tab that straddles the
        // top edge.
        textStartY = boxY + font.lineHeight / 2;

        // Portrait x lies a quarter plus a half of the portrait box width right of the box's left
        // edge; portrait y is half the portrait box height above the box top, lowered by half a
        // text line.
        portraitX = boxX + images[12].getWidth() / 4;
        portraitX = portraitX + images[12].getWidth() / 2;
        portraitY = boxY - images[12].getHeight() / 2;
        portraitY = portraitY + font.lineHeight / 2;
    }

    static void unloadImages () {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Becoming the shared instance means hide and other users of instance act on the most recently
     * built box.
     */
    ChatBox () {
        instance = this;
        font = GameConfig.smallFont;

        // Nine tenths of GameConfig.viewWidth, centred: 240 gives width 216 at x 12.
        boxWidth = GameConfig.viewWidth * 9 / 10;
        boxX = (GameConfig.viewWidth - boxWidth) / 2;

        // Wrapping leaves a margin two spaces wide, and the box is four text lines high although a
        // page shows three.
        final int BUBBLE_EXTRA_WIDTH = font.stringWidth("  ");
        wrapWidth = boxWidth - BUBBLE_EXTRA_WIDTH;
        boxHeight = 4 * font.lineHeight;
    }

    final void hide () {
        instance.active = false;
    }

    static void resetSeen () {
        for (int i = 0; i < seenFlags.length; i++) {
            seenFlags[i] = false;
        }
    }

    private static boolean[] seenFlags = new boolean[10];

    /**
     * Returns the speakerNames index for a line that starts with one of C, D, G, N, P, Q or S in
     * either case followed by '~'. Lines shorter than two characters, lines without the mark and
     * unknown letters give -1. Example: "q~Hi" gives 3.
     */
    private static int speakerIndexOf (final String line) {
        final char SPEAKER_MARK = '~';

        if (line.length() < 2) {
            return -1;
        }

        if (line.charAt(1) == SPEAKER_MARK) {
            final char markedSpeaker = line.charAt(0);

            switch (markedSpeaker) {
                case 'C':
                case 'c':
                    return 2;

                case 'D':
                case 'd':
                    return 0;

                case 'G':
                case 'g':
                    return 4;

                case 'N':
                case 'n':
                    return 5;

                case 'P':
                case 'p':
                    return 1;

                case 'Q':
                case 'q':
                    return 3;

                case 'S':
                case 's':
                    return 6;

                default:
                    return -1;
            }
        }

        return -1;
    }

    final void show (final String message) {
        // While GameScreen reports busy, the message is dropped and the box keeps its current
        // state.
        if (GameScreen.isBusy()) {
            return;
        }

        String message_ = message;

        // Null and empty messages are replaced with visible placeholder text, so the box never
        // opens blank.
        if (message_ == null) {
            message_ = "NULL MESSAGE";
        }

        if (message_.length() == 0) {
            message_ = "ZERO-LENGTH MESSAGE";
        }

        lines = font.wrapText(message_, wrapWidth);
        String[] oldLines = lines;
        Vector newLines = new Vector();

        for (int i = 0; i < oldLines.length; i++) {
            // A new speaker starts on a new page
            if (speakerIndexOf(oldLines[i]) >= 0) {
                // Pads with blank lines up to the next multiple of three. Example: 4 lines so far
                // leave 4 % 3 = 1, so 2 blanks are added and the speaker line lands at index 6,
                // the first line of page 3; at 6 lines nothing is added.
                final int chunkSize = 3;
                int empty = newLines.size() % chunkSize;

                if (empty > 0) {
                    empty = chunkSize - empty;
                }

                for (int j = 0; j < empty; j++) {
                    newLines.addElement("");
                }
            }

            newLines.addElement(oldLines[i]);
        }

        oldLines = new String[newLines.size()];

        for (int i = 0; i < newLines.size(); i++) {
            oldLines[i] = (String)newLines.elementAt(i);
        }

        lines = oldLines;

        final int DEFAULT_SPEAKER = 2;
        // The opening speaker comes from the first line, with index 2 used when that line has no
        // mark.
        speakerIndex = speakerIndexOf(lines[0]);

        if (speakerIndex < 0) {
            speakerIndex = DEFAULT_SPEAKER;
        }

        active = true;
        charsShown = 0;
        pageIndex = 0;

        final int CHUNK_SIZE = 3;
        // Page count rounds up: 7 lines give 7 / 3 = 2, plus one for the remainder, so 3 pages.
        pageCount = lines.length / CHUNK_SIZE;

        if (lines.length % CHUNK_SIZE != 0) {
            pageCount++;
        }
    }

    final void draw (final Graphics g) {
        // frameCount grows on every call, even while the box is closed; charsShown grows only when
        // a page is actually drawn.
        frameCount++;

        if (lines == null) {
            return;
        }

        if (!active) {
            return;
        }

        GameUtil.setClipScreen(g);
        GameUtil.setClipScreen(g);

        g.setColor(COLOR_GRAY_VERY);
        // The background fill is inset by half the top-left corner's width on every side, so the
        // border images cover its edges.
        g.fillRect(boxX + (images[5].getWidth() / 2), boxY + (images[5].getWidth() / 2), boxWidth - ((images[5].getWidth() / 2) << 1), boxHeight - ((images[5].getWidth() / 2) << 1)); // Fill

        // Draw border
        g.drawImage(images[5], boxX, boxY, Graphics.TOP | Graphics.LEFT);

        final int TOP_BORDER_WIDTH = images[6].getWidth();
        // Top and bottom edge tiles repeat from the end of the left corner, clipped to stop at the
        // box's right edge; the right corners are drawn over that end afterwards.
        g.setClip(boxX + images[5].getWidth(), boxY, boxWidth - images[5].getWidth(), GameConfig.screenHeight);
        for (int i = boxX + images[5].getWidth(); i < boxX + (boxWidth - images[5].getWidth()); i += TOP_BORDER_WIDTH) {
            g.drawImage(images[6], i, boxY, Graphics.TOP | Graphics.LEFT); // TOP
            g.drawImage(images[1], i, boxY + boxHeight, Graphics.BOTTOM | Graphics.LEFT); // BOTTOM
        }

        // Draw top-right corner and side borders
        GameUtil.setClipScreen(g);
        g.drawImage(images[7], boxX + boxWidth, boxY, Graphics.TOP | Graphics.RIGHT);

        final int SIDE_BORDER_WIDTH = images[6].getWidth();

        // Side tiles are stacked between the top and bottom corners, stepping by the top-middle
        // tile's width, and the clip keeps them to those rows.
        g.setClip(boxX, boxY + images[5].getWidth(), GameConfig.screenWidth, boxHeight - images[5].getWidth());
        for (int i = boxY + images[5].getWidth(); i < boxY + (boxHeight - images[5].getWidth()); i += SIDE_BORDER_WIDTH) {
            g.drawImage(images[3], boxX, i, Graphics.TOP | Graphics.LEFT); // LEFT
            g.drawImage(images[4], boxX + boxWidth, i, Graphics.TOP | Graphics.RIGHT); // RIGHT
        }

        GameUtil.setClipScreen(g);

        // Draw bottom border (corner pieces)
        g.drawImage(images[0], boxX, boxY + boxHeight, Graphics.BOTTOM | Graphics.LEFT); // LEFT
        g.drawImage(images[2], boxX + boxWidth, boxY + boxHeight, Graphics.BOTTOM | Graphics.RIGHT); // RIGHT

        // The speaker tab is skipped while GameScreen.instance.state is 12.
        if (GameScreen.instance.state != 12) {
            final int LABEL_MARGIN_Y = 3;
            final int textHeight = font.lineHeight;
            final String speaker = speakerNames[speakerIndex];
            final int labelWidth = font.stringWidth(speaker);
            final int speakerTabWidth = font.stringWidth("WWWWWW") << 1;
            // The tab is twice the width of "WWWWWW" and centred on the box. It is raised so it
            // straddles the top edge, sitting 3 pixels higher than centred on it, and the name is
            // centred inside it.
            final int fillY = (boxY - (textHeight / 2)) - LABEL_MARGIN_Y;
            final int fillX = boxX + ((boxWidth / 2) - (speakerTabWidth / 2));

            // Speaker name tab
            g.setColor(255, 255, 255);
            g.fillRect(fillX, fillY, speakerTabWidth, textHeight);
            g.setColor(0, 0, 0);
            g.drawRect(fillX, fillY, speakerTabWidth, textHeight);
            font.draw(g, fillX + (speakerTabWidth / 2) - (labelWidth / 2), fillY, speaker, Graphics.TOP | Graphics.LEFT);
        }

        // Draw "Next page" arrow
        if (pageIndex < (pageCount - 1)) {
            int i_ = boxX + boxWidth;
            i_ -= 2;

            final int j_ = (boxY + boxHeight) - 2;

            final int MOVE_SPEED_DIVISOR = 2;
            // The frame index steps once every 2 screen frames through 0 to 6, and values above 3
            // fold back, giving 0,1,2,3,2,1,0 over images 8 to 11. Example: frameCount 10 gives 5
            // % 7 = 5, which folds to 1, so image 9 is drawn.
            int arrowFrameIndex = GameScreen.instance.frameCount / MOVE_SPEED_DIVISOR % 7;

            if (arrowFrameIndex > 3) {
                arrowFrameIndex = 6 - arrowFrameIndex;
            }

            int arrowOffset = 8;
            g.drawImage(images[arrowFrameIndex + arrowOffset], i_, j_, Graphics.BOTTOM | Graphics.RIGHT);
        }

        int y = textStartY;
        final int CHUNK_SIZE = 3;
        final int linesBegin = pageIndex * CHUNK_SIZE;
        final int linesEnd = Math.min(lines.length, linesBegin + CHUNK_SIZE);
        // charsLeft is spent line by line: a line shorter than what remains is drawn whole,
        // otherwise only its first charsLeft characters are drawn and the lines after it wait.
        int charsLeft = charsShown;

        for (int i = linesBegin; i < linesEnd; i++) {
            String line = lines[i];
            int lineLength = line.length();
            final int newSpeaker = speakerIndexOf(line);

            // A speaker mark switches the tab's speaker and is cut off before drawing, unless the
            // line is only the two-character mark.
            if ((newSpeaker >= 0) && (lineLength > 2)) {
                speakerIndex = newSpeaker;
                line = line.substring(2, lineLength);
                lineLength -= 2;
            }

            if (lineLength >= charsLeft) {
                // Partial text starts at the left edge the full centred line will occupy, so
                // characters appear in place instead of the line re-centring as it grows.
                final int x = GameConfig.centerX - (font.stringWidth(line) / 2);
                final String partialText = line.substring(0, charsLeft);
                font.draw(g, partialText, x, y, Graphics.TOP | Graphics.LEFT);

                break;
            }

            font.draw(g, line, GameConfig.centerX, y, Graphics.TOP | Graphics.HCENTER);
            charsLeft -= lineLength;
            y += font.lineHeight;
        }

        // Each draw call reveals one more character.
        charsShown++;
    }

    /**
     * Returns whether the box stays open after the key; any code other than 5 or 33 changes
     * nothing and returns true.
     */
    final boolean advance (final int key) {
        if (!active) {
            return false;
        }

        if (key == 33) {
            // Skip all remaining pages
            pageIndex = pageCount;
            // Key 33 also clears the LevelRenderer event and transition. With pageIndex past the
            // last page, the character count below is 0, so the box closes unless charsShown is
            // still 0; in that case a further 5 or 33 closes it.
            LevelRenderer.instance.clearEvent();
            LevelRenderer.instance.cancelTransition();
        } else if (key != 5) {
            return active;
        }

        // Get the character count for this page
        int oldest = 0;
        final int CHUNK_SIZE = 3;
        final int pageLinesBegin = pageIndex * CHUNK_SIZE;
        final int pageLinesEnd = Math.min(lines.length, pageLinesBegin + CHUNK_SIZE);

        for (int i = pageLinesBegin; i < pageLinesEnd; i++) {
            final int lineLength = lines[i].length();

            // Each speaker-marked line counts two characters fewer, leaving out its mark.
            if (speakerIndexOf(lines[i]) >= 0) {
                final int TALK_MARKER_WIDTH = 2;
                oldest += lineLength - TALK_MARKER_WIDTH;
            } else {
                oldest += lineLength;
            }
        }

        // If the whole page is already shown
        if (oldest < charsShown) {
            // Advance to the next page
            pageIndex++;

            // Reached once charsShown passes the page total, which draw's increment makes true
            // right after the call that shows the last character; the reveal then restarts at the
            // new page's first character.
            charsShown = 0;

            if (pageIndex < pageCount) {
                return true;
            }

            // Close the box
            active = false;
            return false;
        }

        // Otherwise show the whole page at once
        charsShown = 10000;

        return true;
    }

    /**
     * Closes this box, while hide closes whichever box is the shared instance.
     */
    final void close () {
        active = false;
    }
}
