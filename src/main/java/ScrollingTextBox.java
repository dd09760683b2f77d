/*
 * Shows wrapped text in a padded rectangle. Text that fits is centred vertically, and longer text
 * scrolls one page at a time with a sliding animation. setText wraps the text and works out the
 * page size and scroll limit; keys 3 and 4 start a slide; update moves the text by scrollStep on
 * each call until the page lands; paint draws the visible lines and the arrows. Nothing is drawn
 * until setText supplies lines.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text box that scrolls vertically through a list of lines.
 */
public final class ScrollingTextBox implements GameLayer
{
    private int boxX;
    private int boxY;

    private int boxWidth;
    private int boxHeight;

    private int padX;
    private int padY;

    private int scrollIndex;
    private int maxScroll;

    private int arrowSize;
    private int arrowY;

    private int scrollOffset;
    private int scrollStep;
    private boolean scrolling;

    private boolean dirty;
    private boolean finished;

    private String[] lines;
    private int lineCount;
    private int linesPerPage;

    private BitmapFont font;
    private int textTop;
    private int textWidth;
    private int viewHeight;
    private int lineHeight;

    private int textColor;
    private int highlightColor;

    /**
     * Only resets the scroll position; the constructor and setup call it before storing geometry.
     */
    public final void load () {
        scrollOffset = 0;
        scrollIndex = 0;
    }

    public ScrollingTextBox (final int x, final int y, final int width, final int height, final int padX,
            final int padY, final BitmapFont font) {
        load();

        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;

        this.padX = padX;
        this.padY = padY;

        // textTop is the first line's y and textWidth the wrap width, each inset by the padding;
        // setText later replaces viewHeight.
        this.textTop = boxY + this.padY;
        this.textWidth = boxWidth - (this.padX << 1);
        this.viewHeight = boxHeight - (this.padY << 1);

        this.font = font;
        finished = false;

        textColor = 0x561400;
        highlightColor = 0x561400;
    }

    /**
     * Repeats the constructor's work so the box can be reused with new geometry; setText must run
     * again to rewrap for the new width.
     */
    public final void setup (final int x, final int y, final int width, final int height, final int padX, final int padY,
            final BitmapFont font) {
        load();

        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;

        this.padX = padX;
        this.padY = padY;

        this.textTop = boxY + this.padY;
        this.textWidth = boxWidth - (this.padX << 1);
        this.viewHeight = boxHeight - (this.padY << 1);

        this.font = font;
        finished = false;

        textColor = 0x561400;
        highlightColor = 0x561400;
    }


    public final void setText (final String text) {
        scrollOffset = 0;
        scrolling = false;
        scrollStep = 0;
        lineHeight = font.lineHeight;
        lines = null;
        lines = font.wrapText(text, textWidth);
        lineCount = lines.length;
        scrollIndex = 0;
        dirty = false;
        linesPerPage = (boxHeight - padY) / lineHeight;

        // Calculates number of pages of text to read
        if (lineCount <= linesPerPage) {
            maxScroll = 0;
            linesPerPage = lineCount;
        } else {
            // Overflowing text gives up two lines per page, keeping at least one, and a remainder
            // of 0 or 1 lines adds no extra page.
            linesPerPage = linesPerPage - 2;

            if (linesPerPage <= 0) {
                linesPerPage = 1;
            }

            maxScroll = lineCount / linesPerPage;

            if ((lineCount % linesPerPage) == 1) {
                maxScroll--;
            } else if ((lineCount % linesPerPage) == 0) {
                maxScroll--;
            }
        }

        viewHeight = linesPerPage * lineHeight;

        if (GameConfig.screenWidth <= 132) {
            arrowSize = 6;
        } else {
            arrowSize = 10;
        }

        // The arrows sit one line below the page's last line, raised by half the padding.
        arrowY = textTop + (lineHeight * (linesPerPage + 1)) - (padY / 2);
    }

    /**
     * scrollStep runs opposite to the key, so paging down moves the text up. It is kept while a page
     * slides; update reads it only while scrolling.
     */
    public final void keyPressed (final int key) {
        switch (key) {
            case 3: // Up
                if (!scrolling) scrollStep = font.lineHeight;
                scroll(-1);
                break;

            case 4: // Down
                if (!scrolling) scrollStep = -font.lineHeight;
                scroll(1);
                break;

            default:
                break;
        }
    }

    public final void keyReleased () {

    }

    private void scroll (final int dir) {
        dirty = false;

        // If scrolling and not ready for next page
        if (scrolling) {
            return;
        }

        // scrollIndex is the page number; a request past either end is clamped and starts no
        // slide.
        scrollIndex += dir;

        // If reached Top or Bottom of page
        if (scrollIndex < 0) {
            scrollIndex = 0;

            // If invalid scroll request
            return;
        }

        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;

            // If invalid scroll request
            return;
        }

        scrolling = true;
    }

    public final void update () {
        if (scrolling) {
            scrollOffset += scrollStep;

            // next is where the target page's first line now sits. The slide ends when next
            // reaches textTop, so a page of linesPerPage lines takes that many updates.
            int next = textTop + (scrollIndex * linesPerPage) * lineHeight + scrollOffset;

            if (scrollStep < 0) {
                if (next <= textTop) {
                    scrolling = false;
                }
            } else if (next >= textTop) {
                scrolling = false;
            }
        }
    }

    public final void paint (final Graphics g) {
        // Sets text colour
        g.setColor(textColor);

        final int textX = boxX + boxWidth / 2;
        // clipBottom lies one line above textTop and clipTop one line below the end of the view;
        // while scrolling, only lines whose y falls strictly between them are drawn.
        final int clipBottom = textTop - lineHeight;
        final int clipTop = (textTop + viewHeight) + lineHeight;
        // Centres all the lines in the box when no scrolling is needed.
        final int centredTop = (boxY + boxHeight / 2) - viewHeight / 2;
        int next = 0;

        // Draw currently given page of wrapped text
        for (int i = 0; i < lineCount; i++) {
            // Scrolling text: draw only the lines inside the view
            if (maxScroll > 0) {
                if ((next = textTop + (lineHeight * i) + scrollOffset) > clipBottom && next < clipTop) {
                    font.draw(g, lines[i], textX, next, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                final int drawY = centredTop + (lineHeight * i);
                font.draw(g, lines[i], textX, drawY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The clip returns to the whole GameConfig.screenWidth by GameConfig.screenHeight area
        // before the arrows.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Draw Scrolling Arrows for text box
        if (maxScroll > 0) {
            g.setColor(highlightColor);

            final int leftTip = textX - arrowSize / 2;
            final int rightTip = textX + arrowSize / 2;
            final int arrowTop = arrowY + (font.lineHeight - arrowSize);

            // If not at top limit of scroll, draw up-arrow
            if (scrollIndex > 0) {
                final int width = arrowSize;
                int x_ = 0, y_ = 0;

                // Starts the up arrow at its point on leftTip and draws rows that grow one pixel
                // on each side, stopping after the row that spans arrowSize; size 10 gives 6 rows.
                for (int x = 0; x < width; x++) {
                    g.drawLine(leftTip + x_, arrowTop + y_, leftTip + x, arrowTop + y_);

                    if ((leftTip + x) - (leftTip + x_) >= width) {
                        break;
                    }

                    x_--;
                    y_++;
                }
            }

            // If not at bottom limit of scroll, draw down-arrow
            if (scrollIndex < maxScroll) {
                final int width = arrowSize;
                int x_ = 0, y_ = 0;

                // Starts the down arrow with a row arrowSize wide from rightTip and narrows it one
                // pixel per side each row, down to a point at rightTip + arrowSize / 2.
                for (int x = width; x > 0; x--) {
                    g.drawLine(rightTip + x_, arrowTop + y_, rightTip + x, arrowTop + y_);

                    if ((rightTip + x) <= (rightTip + x_)) {
                        break;
                    }

                    x_++;
                    y_++;
                }
            }
        }
    }
}
