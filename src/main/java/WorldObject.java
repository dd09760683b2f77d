/*
 * Places a static level prop whose sprite is chosen by type, name and level, and draws it at its
 * world position minus the level camera offset. Its size is taken from the sprite; it has no tick
 * behaviour and canActivate always returns false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldObject extends Entity {
  private String assetPath;
  private Image sprite;
  private boolean flipped;
  private int anchor;

  WorldObject(int x, int y, int type, String name) {
    super(x, y, type);
    // Types 72 to 74 use anchor 17 (top centre); all other types use 33 (bottom centre), so their
    // posY marks the sprite's foot.
    switch (this.type) {
      case 72:
      case 73:
      case 74:
        anchor = 17;
        break;
      default:
        anchor = 33;
        break;
    }

    assetPath = "/obj_" + name + ".png";
    flipped = false;
    switch (this.type) {
      case 17:
        // Type 17 in level 19 uses the right fusebox image when posX is at least three tiles in,
        // and the left one otherwise.
        if (LevelData.currentLevel == 19) {
          if (posX >= LevelRenderer.tileSize * 3) {
            assetPath = "/museum_fusebox_right.png";
            anchor = 33;
          } else {
            assetPath = "/museum_fusebox_left.png";
            anchor = 33;
          }
        } else {
          anchor = 33;
        }
        break;
      case 72:
      case 73:
      case 74:
        anchor = 17;
        break;
      default:
        anchor = 33;
    }

    // The sprite is used directly, so the asset must load for its width and height to be read.
    sprite = GameUtil.loadImage(assetPath);
    width = sprite.getWidth();
    height = sprite.getHeight();
  }

  @Override
  public final void init() {
  }

  @Override
  public final void freeImages() {
  }

  @Override
  public final void draw(Graphics g) {
    // Resets the clip to the screen first so a smaller clip left by earlier drawing does not cut
    // off the sprite.
    GameUtil.setClipScreen(g);
    g.drawImage(sprite, posX - LevelRenderer.instance.cameraX, posY - LevelRenderer.instance.cameraY, anchor);
  }

  @Override
  public final void tick() {
  }

  @Override
  public final boolean canActivate() {
    return false;
  }

  @Override
  public final void activate() {
  }
}
