/*
 * A collectible that bobs in place and is picked up when either hero comes near. init staggers its
 * bob phase and picks a random direction. tick moves it and then tests the main hero before
 * Penfold, so the main hero collects when both are close. collect switches the item off, after
 * which tick and draw do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleItem extends Entity {

    private int bobOffset;
    private int bobDir;
    private int baseY;
    private Image image;
    private boolean active = true;
    private static int spawnCount;

    BubbleItem(int x, int y, int type) {
        super(x, y, type);
        if(image == null) image = ItemList.sharedImage;
        spawnCount = 0;
        width = image.getWidth();
        height = image.getHeight();
        // The hit box is shrunk to five sixths of the image width and four fifths of its height: a
        // 24 by 20 image gives 20 by 16.
        width = (width * 5) / 6;
        height = (height << 2) / 5;
        baseY = posY;
        active = true;
    }

    public final void init() {
        active = true;
        bobOffset = spawnCount++ % 3;
        if(GameUtil.randomInt(10) >= 5) bobDir = 1;
        else bobDir = -1;
    }

    public final void tick() {
        if(!active) return;
        if(GameScreen.isBusy()) return;
        // bob animation
        if(GameScreen.instance.stateTicks % 2 != 0) {
            bobOffset += bobDir;
            if(bobOffset > 3) {
                bobOffset = 3;
                bobDir = -1;
            } else if(bobOffset < 0) {
                bobOffset = 1;
                bobDir = -bobDir;
            }
            posY = baseY + bobOffset;
        }
        // check player proximity
        if(isNearLoose(GameScreen.dm)) collect(GameScreen.dm);
        else if(isNearLoose(GameScreen.penfold)) collect(GameScreen.penfold);
    }

    private void collect(Hero hero) {
        active = false;
        if(type >= 3) return;
        switch(type) {
        case 0: // bubble
            HudRenderer.instance.addScore(250);
            HudRenderer.instance.collected++;
            if(hero != null)
                hero.changeHealth(10);
            break;
        default:
            break;
        }
    }

    public final void freeImages() { }

    public final void activate() { }

    public final boolean canActivate() {
        return false;
    }

    public final void draw(Graphics graphics) {
        if(!active) return;
        if(image == null) return;
        GameUtil.setClipScreen(graphics);
        graphics.drawImage(image, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, 0x2 | 0x1);
    }
}
