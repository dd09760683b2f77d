import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderFrame {

    static BorderFrame instance;

    private static String[] frameParts = {"frame_left", "frame_right", "frame_top", "frame_bottom", "corner_top_left", "corner_top_right", "corner_bottom_left", "corner_bottom_right"};

    private Image[] images;

    BorderFrame() {
        // Slots follow the order of frameParts.
        images = new Image[8];
        instance = this;
        loadImages();
    }

    private void loadImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImageSafe("/gl_" + frameParts[i] + ".png");
        }
    }

    /**
     * Draws a frame twice the text's width and line height, centred horizontally in
     * GameConfig.viewWidth and vertically on maxWidth. Text 40 wide with 10-pixel lines gives an 80
     * by 20 frame at y = maxWidth - 10.
     */
    final void drawFramedText(Graphics g, String text, int maxWidth) {
        BitmapFont bitmapFont = GameConfig.smallFont;
        int width = bitmapFont.stringWidth(text) << 1;
        int height = bitmapFont.lineHeight << 1;
        int x = (GameConfig.viewWidth - width) / 2;
        int y = maxWidth - height / 2;
        GameUtil.setClipScreen(g);
        GameUtil.drawFrame(g, x, y, width, height);
        // Anchor 3 is HCENTER | VCENTER.
        bitmapFont.draw(g, text, GameConfig.centerX, maxWidth, 3);
    }
}
