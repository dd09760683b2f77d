/*
 * A level door that opens once either hero stands at it, shows level-specific dialogue as it opens
 * and, while open, starts the screen's delay when both heroes reach it or the first hero arrives
 * carrying. Each tick reads both heroes' proximity, first acts on a trigger recorded in an earlier
 * tick and then records new proximity, so opening lags detection by one tick. The door images are
 * static and shared across instances; lock() stops opening and init() resets the open and
 * triggered state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TriggerDoor extends Entity {

    private static final String[] texts;
    private boolean open;
    private boolean locked;

    static TriggerDoor instance;

    private static Image openImage;

    private static Image closedImage;

    private boolean triggered;

    private boolean soundPlayed;

    private static String[] closedImagePaths = {"/sewer_obj_door_closed.png", "/obj_door_white_closed.png", "/temple_obj_door_closed.png", "/obj_door_white_closed.png", "/obj_door_white_closed.png", "/space_obj_door_closed.png"};

    private static String[] openImagePaths = {"/sewer_obj_door_open.png", "/obj_door_white_open.png", "/temple_obj_door_open.png", "/obj_door_white_open.png", "/obj_door_white_open.png", "/space_obj_door_open.png"};

    // true when the first hero was the one that triggered the door
    private boolean triggeredByFirstHero;

    /**
     * A hero counts as near when vertically within a quarter tile and horizontally within half the
     * door's width; with tileSize 32 and width 40, a hero 8 pixels above and 20 pixels to the side
     * still counts.
     */
    private boolean isNearPlayer(Hero hero)
    {
        int dy = Math.abs(hero.posY - posY);
        if (dy > LevelRenderer.tileSize / 4) return false;
        dy = Math.abs(hero.posX - posX);
        if (dy > width / 2) return false;
        return true;
    }

    TriggerDoor(int posX, int posY, int type) {
        super(posX, posY, type);
        // Images are loaded only when the shared ones are null, picked by the current level's tile
        // set. They persist until freeImages() clears them.
        if (openImage == null) openImage = GameUtil.loadImage(openImagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
        if (closedImage == null) closedImage = GameUtil.loadImage(closedImagePaths[LevelData.levelTileSet[LevelData.currentLevel]]);
        this.triggered = false;
        width = openImage.getWidth();
        height = openImage.getHeight();
        // Only proximity uses width, so on level 18 the trigger zone becomes four times the image
        // width while the drawn image keeps its size.
        if (LevelData.currentLevel == 18) width <<= 2;
        instance = this;
        this.soundPlayed = false;
    }

    public final void freeImages() {
        openImage = null;
        closedImage = null;
    }

    public final void activate() {
    }

    public final void init() {
        this.open = false;
        this.triggered = false;
    }

    public final void draw(Graphics g) {
        Image img = this.open ? openImage : closedImage;
        // Anchor 33 is BOTTOM | HCENTER, so posX and posY mark the door's bottom centre.
        g.drawImage(img, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, 33);
    }

    public final void tick() {
        boolean playerLeft = isNearPlayer(GameScreen.dm);
        boolean playerRight = isNearPlayer(GameScreen.penfold);
        // While locked, triggered stays true and the door stays shut.
        if (!open && triggered && !locked) {
            triggered = false;
            open = true;
            soundPlayed = false;
            String buffer = "";
            if (LevelData.currentLevel == 13) {
                buffer = buffer + "D~" + texts[250] + "\n";
                buffer = buffer + "C~" + texts[251];
                ChatBox.instance.show(buffer);
            } else if (LevelData.currentLevel == 14) {
                buffer = buffer + "D~" + texts[252];
                ChatBox.instance.show(buffer);
            } else if (GameConfig.levelPosition < 2) {
                if (triggeredByFirstHero) {
                    buffer = buffer + "D~" + texts[253];
                    ChatBox.instance.show(buffer);
                } else {
                    buffer = buffer + "P~" + texts[254] + "\n";
                    buffer = buffer + "D~" + texts[255];
                    ChatBox.instance.show(buffer);
                }
            }
        }
        // When both heroes are near, triggeredByFirstHero becomes true, so the first hero takes
        // precedence.
        if (playerLeft || playerRight) {
            triggered = true;
            triggeredByFirstHero = playerLeft;
        }
        // This check runs in the same tick that opens the door, since open was set above.
        if (!open) return;
        // both heroes at the door, or the first one alone with its flag set
        if (!playerLeft || !playerRight) {
            if (playerLeft && GameScreen.dm.carrying) {
                GameScreen.instance.beginDelay();
            }
        } else {
            GameScreen.instance.beginDelay();
        }
    }

    public final boolean canActivate() {
        return false;
    }

    final void lock() {
        locked = true;
    }

    static {
        // texts holds the array that GameConfig.labels referenced when this class was
        // initialised.
        texts = GameConfig.labels;
    }
}
