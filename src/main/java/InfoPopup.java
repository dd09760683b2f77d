/*
 * Places an info sign in a level that sends one of LevelData's info texts to ChatBox, choosing the
 * text by its layer number. The constructor hides some signs by level and layer. Visible signs are
 * drawn from two shared static images and are opened by the player through canActivate and
 * activate. Hidden signs are never drawn and fire by themselves from tick when the active hero
 * comes near. Once a text is requested the image switches to the done version.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoPopup extends Entity {

    /**
     * Set only for hidden popups, so tick fires them once.
     */
    private boolean shown;
    private boolean hidden;
    /**
     * Set even when the text is then suppressed, so the sign still shows as done.
     */
    private boolean done;
    static Image infoImage;
    static Image doneImage;

    static Image getInfoImage() {
        loadImages();
        return infoImage;
    }

    /**
     * Each image is loaded only while its field is null, so the instances share one copy.
     */
    private static void loadImages() {
        if (infoImage != null && doneImage != null) {
            return;
        }
        if (infoImage == null) {
            infoImage = GameUtil.loadImage("/obj_Weather_info.png");
        }
        if (doneImage == null) {
            doneImage = GameUtil.loadImage("/obj_Weather_info_done.png");
        }
    }

    /**
     * On level 20, layers up to 3 and layers 11, 13, 14 and 15 are hidden, and on levels 18 and 19
     * layer 1 is hidden. For example, layer 3 on level 20 fires automatically. The sign is 1 tile
     * wide and 4 tall.
     */
    InfoPopup(int x, int y, int type, int layer) {
        super(x, y, type);
        this.layer = layer;
        hidden = false;
        if (LevelData.currentLevel == 20) {
            if (layer <= 3 || layer == 11 || layer == 13 || layer == 14 || layer == 15) {
                hidden = true;
            }
        }
        if ((LevelData.currentLevel == 18 && layer == 1) || (LevelData.currentLevel == 19 && layer == 1)) {
            hidden = true;
        }
        loadImages();
        width = 1 * LevelRenderer.tileSize;
        height = 4 * LevelRenderer.tileSize;
        init();
    }

    public final void init() {
        shown = false;
        done = false;
    }

    /**
     * Drops only infoImage. The next getInfoImage call or construction loads it again, and
     * doneImage is kept.
     */
    public final void freeImages() {
        infoImage = null;
    }

    public final void draw(Graphics g) {
        if (hidden) {
            return;
        }
        Image img = done ? doneImage : infoImage;
        g.drawImage(img, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, 33);
    }

    /**
     * Only hidden popups fire here, and only once until init() clears shown. They also wait
     * while the active hero is idle-animating.
     */
    public final void tick() {
        if (!hidden) {
            return;
        }
        if (shown) {
            return;
        }
        if (GameScreen.activeHero.isIdleAnim()) {
            return;
        }
        if (!isNear(GameScreen.activeHero)) {
            return;
        }
        showText(GameScreen.activeHero);
    }

    public final boolean canActivate() {
        if (hidden) {
            return false;
        }
        return isNear(GameScreen.activeHero);
    }

    public final void activate() {
        showText(null);
    }

    /**
     * activate passes null, so the hero prefix check applies only to popups fired from tick. Layer
     * i reads info text i-1, so layer 1 reads text 0.
     */
    private void showText(Hero h) {
        int i = layer;
        if (hidden) {
            shown = true;
        }
        done = true;
        // On level 20, text 1 is skipped while Penfold is active, and text 13 is never shown.
        if (LevelData.currentLevel == 20 && i == 1 && GameScreen.activeHero == GameScreen.penfold) {
            return;
        }
        if (LevelData.currentLevel == 20 && i == 13) {
            return;
        }
        String text = LevelData.getInfoText(i - 1);
        // A "D#" or "P#" prefix restricts the text to one of the two heroes
        if (h != null && text != null && text.charAt(1) == '#') {
            if (text.charAt(0) == 'D' || text.charAt(0) == 'd') {
                if (h != GameScreen.dm) {
                    return;
                }
                text = text.substring(2, text.length());
            } else if (text.charAt(0) == 'P' || text.charAt(0) == 'p') {
                if (h != GameScreen.penfold) {
                    return;
                }
                text = text.substring(2, text.length());
            }
        }
        // On level 20, the text for layer 1 also switches the HUD on.
        if (LevelData.currentLevel == 20 && i == 1 && GameScreen.activeHero != GameScreen.penfold) {
            HudRenderer.enabled = true;
        }
        if (text == null) {
            text = "Missing info text " + i;
        }
        ChatBox.instance.show(text);
    }
}
