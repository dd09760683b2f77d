/*
 * Paints soft-key icons in the bottom corners from a strip of nine equal frames, plus a cheat-mode
 * notice. Labels and icon codes are static, so setLabels or setLabelsFrom can change them from
 * anywhere. saveState and restoreState keep one snapshot to swap back. loadIcons must run before
 * paint, which draws only while the bar is visible or the game is paused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar {

    private BitmapFont bitmapFont;
    private int lineHeight;
    private int width;
    private int height;
    /**
     * Holds the one-level snapshot written by saveState. The saved flag belongs to each instance,
     * while the snapshot is shared.
     */
    private static String savedLeftLabel;
    private static String savedRightLabel;
    private static byte savedLeftIcon;
    private static byte savedRightIcon;
    private boolean saved;
    private static boolean visible;
    private static String leftLabel;
    private static String rightLabel;
    private static byte leftIcon;
    private static byte rightIcon;
    private Image iconImage;
    private int iconWidth;
    private int iconHeight;
    private boolean initialised = false;

    /**
     * GameConfig.softKeyBarHeight is set to the font line height here and replaced by the icon
     * height in loadIcons.
     */
    public StatusBar(GameScreen3 screen, int width, int height) {
        this.width = width;
        this.height = height;
        bitmapFont = GameConfig.smallFont;
        lineHeight = bitmapFont.lineHeight;
        GameConfig.softKeyBarHeight = lineHeight;
        // Constructing a bar resets the shared labels for every instance.
        leftLabel = "";
        rightLabel = "";
        saved = false;
    }

    public final void loadIcons() {
        if (!initialised) {
            iconImage = GameUtil.loadImage("/softIcons.png");
            // Nine frames sit side by side; frame n covers pixels n * iconWidth up to (n + 1) *
            // iconWidth - 1.
            iconWidth = iconImage.getWidth() / 9;
            iconHeight = iconImage.getHeight();
            GameConfig.softKeyBarHeight = iconHeight;
            initialised = true;
        }
    }

    public static void setLabels(String left, byte leftIcon, String right, byte rightIcon) {
        leftLabel = left;
        rightLabel = right;
        StatusBar.leftIcon = leftIcon;
        StatusBar.rightIcon = rightIcon;
    }

    public static void setLabelsFrom(Button action) {
        leftLabel = action.leftLabel;
        rightLabel = action.rightLabel;
        leftIcon = action.leftIcon;
        rightIcon = action.rightIcon;
    }

    public final void saveState() {
        // A second saveState before restoreState is ignored, so the first snapshot survives nested
        // calls.
        if (!saved) {
            savedLeftLabel = leftLabel;
            savedLeftIcon = leftIcon;
            savedRightLabel = rightLabel;
            savedRightIcon = rightIcon;
            saved = true;
        }
    }

    public final void restoreState() {
        // Restores at most once per save; further calls do nothing until saveState runs again.
        if (saved) {
            leftLabel = savedLeftLabel;
            leftIcon = savedLeftIcon;
            rightLabel = savedRightLabel;
            rightIcon = savedRightIcon;
            saved = false;
        }
    }

    public static void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public static int getIcon(int side) {
        // Side -1 selects the left icon and any other value selects the right one.
        return side == -1 ? leftIcon : rightIcon;
    }

    public final void paint(Graphics g) {
        boolean show = visible || GameScreen2.paused;
        if (show) {
            g.setClip(0, 0, width, height);
            // Icons are bottom-aligned. Each is drawn by clipping to one frame and shifting the
            // strip left by frame * iconWidth; with iconWidth 16, frame 4 draws the strip at x -
            // 64.
            int y = height - iconHeight;
            int x = 2;
            g.setClip(x, y, iconWidth, iconHeight);
            // Left codes map to frames: 62 to 4, 63 to 5, 54 to 1, 33 to 7, and any other non-zero
            // code to 0. Code 0 draws nothing.
            if (leftIcon == 62) {
                g.drawImage(iconImage, x - 4 * iconWidth, y, 20);
            } else if (leftIcon == 63) {
                g.drawImage(iconImage, x - 5 * iconWidth, y, 20);
            } else if (leftIcon == 54) {
                g.drawImage(iconImage, x - 1 * iconWidth, y, 20);
            } else if (leftIcon == 33) {
                g.drawImage(iconImage, x - 7 * iconWidth, y, 20);
            } else if (leftIcon != 0) {
                g.drawImage(iconImage, x - 0 * iconWidth, y, 20);
            }
            if (leftIcon == 63 && HudRenderer.enabled) {
                // frameCount % 6 runs 0 to 5 and values above 3 fold back, giving offsets 0, 1, 2,
                // 3, 2, 1, so frame 8 bobs above the left icon.
                int bob = GameScreen.instance.frameCount % 6;
                if (bob > 3) {
                    bob = 6 - bob;
                }
                int offset = iconHeight + bob;
                g.setClip(x, y - offset, iconWidth, iconHeight);
                g.drawImage(iconImage, x - 8 * iconWidth, y - offset, 20);
            }
            x = width - iconWidth - 2;
            g.setClip(x, y, iconWidth, iconHeight);
            // Right codes: 8 or 16 use frame 2, 10 uses frame 3, and other non-zero codes use
            // frame 1.
            if (rightIcon != 0) {
                if (rightIcon == 8 || rightIcon == 16) {
                    g.drawImage(iconImage, x - 2 * iconWidth, y, 20);
                } else if (rightIcon == 10) {
                    g.drawImage(iconImage, x - 3 * iconWidth, y, 20);
                } else {
                    g.drawImage(iconImage, x - 1 * iconWidth, y, 20);
                }
            }
            if (GameConfig.cheatMode && GameConfig.shownScreenCode != 80 && GameConfig.shownScreenCode != 82 && GameConfig.shownScreenCode != 84) {
                String cheatStatus = "CHEAT: ON";
                // Draws centred text (anchor 17 is TOP | HCENTER) one pixel above a line height
                // from the bottom. It is skipped while the shown screen code is 80, 82 or 84.
                GameConfig.largeFont.draw(g, cheatStatus, width / 2, height - lineHeight - 1, 17);
            }
            // Leaves a full-screen clip rather than the caller's original one.
            g.setClip(0, 0, width, height);
        }
    }
}
