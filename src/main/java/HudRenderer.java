/*
 * Draws the in-game heads-up display and keeps the numbers it shows: play time, the active hero's
 * icon with an eased energy bar, a collected/total pickup counter, a blinking switch counter on
 * level 18 and a right-hand bar on level 23. loadImages must run before draw, because draw
 * measures the icons and bars. reset sets the eased levels to -1 so the next update snaps energy
 * straight to the hero's health. update moves those levels on each call, and draw reads them along
 * with static camera, hero and level state held by other classes. All text goes through drawText,
 * which cuts single glyphs out of a digit strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// HUD renderer
public final class HudRenderer {
    /**
     * Font strip of 12 equal cells: digits 0 to 9, then '/' and ':', in the order drawText maps
     * them.
     */
    private Image fontImage;
    private int charWidth;
    private int charHeight;
    private Image lightbulbImage;
    private Image playerIconDm;
    private Image playerIconPenfold;
    private Image energyBackImage;
    private Image energyFrontImage;
    private Image switchesImage;
    private Image pickupCounterImage;
    /**
     * Switches counted by onSwitchCollected on level 18; reset clears it.
     */
    private int switchCount;
    /**
     * collected and total are shown as the "collected/total" counter; score grows only through
     * addScore, and reset zeroes all three.
     */
    int collected;
    int score;
    int total;
    /**
     * Static, and set only when loadImages loads the switch strip, so on other levels it keeps its
     * last value.
     */
    private static int switchHeight;
    /**
     * The most recently constructed renderer, assigned in the constructor.
     */
    static HudRenderer instance;
    /**
     * How many draw calls a switch pickup keeps the counter blinking: twice
     * GameConfig.inputDelayFrames.
     */
    static final int spacing = GameConfig.inputDelayFrames << 1;
    /**
     * Shown energy, eased toward the hero's health by update; draw treats 100 as a full bar, and
     * -1 means not yet set.
     */
    private int energyLevel;
    private int shieldLevel;
    /**
     * Countdown set by onSwitchCollected and decremented once per draw on level 18; while it is
     * above zero the switch counter blinks.
     */
    int flashTimer;
    public static boolean enabled;
    
    HudRenderer() {
        instance = this;
    }
    
    /**
     * Font cells are the strip width over its 12 glyphs, by the full strip height. The switch
     * strip and its height load only on level 18, so LevelData.currentLevel must already be set
     * when this runs.
     */
    final void loadImages() {
        fontImage = GameUtil.loadImageSafe("/fnt-hud.png");
        charWidth = fontImage.getWidth() / 12;
        fontImage.getHeight();
        charHeight = fontImage.getHeight();
        lightbulbImage = GameUtil.loadImageSafe("/HUD_lightbulb.png");
        if (LevelData.currentLevel == 18) {
            switchesImage = GameUtil.loadImageSafe("/HUD_switches.png");
        }
        playerIconDm = GameUtil.loadImageSafe("/player_icon_dm.png");
        playerIconPenfold = GameUtil.loadImageSafe("/player_icon_penfold.png");
        energyBackImage = GameUtil.loadImageSafe("/energy_back.png");
        energyFrontImage = GameUtil.loadImageSafe("/energy_front.png");
        pickupCounterImage = GameUtil.loadImageSafe("/pickup_dm_counter.png");
        GameUtil.loadImageSafe("/icon_camera.png");
        if (switchesImage != null) {
            switchHeight = switchesImage.getHeight();
        }
    }
    
    /**
     * The -1 values are sentinels: update treats them as unset and snaps energy to health and
     * shield to 0, rather than easing from a stale value.
     */
    final void reset() {
        switchCount = 0;
        total = 0;
        collected = 0;
        score = 0;
        energyLevel = -1;
        shieldLevel = -1;
    }
    
    final void addScore(final int n) {
        score += n;
    }
    
    /**
     * Draws the bulb only when no script is running, the screen is not busy, the active hero is
     * active and Level.instance.hasActiveObject(false) is true. Subtracting the camera turns world
     * coordinates into screen coordinates, and anchor 33 (BOTTOM|HCENTER) puts the bulb's bottom
     * centre at the hero's x and posY - height.
     */
    final void drawLightbulb(final Graphics graphics) {
        if (LevelRenderer.instance.scriptRunning) {
            return;
        }
        if (GameScreen.isBusy()) {
            return;
        }
        if (!GameScreen.activeHero.isActive()) {
            return;
        }
        final boolean b = Level.instance.hasActiveObject(false);
        if (!b) {
            return;
        }
        final int screenX = GameScreen.activeHero.posX - LevelRenderer.instance.cameraX;
        final int screenY = GameScreen.activeHero.posY - GameScreen.activeHero.height - LevelRenderer.instance.cameraY;
        graphics.drawImage(lightbulbImage, screenX, screenY, 33);
    }
    
    /**
     * Each call counts one switch and restarts the blink. Once the count reaches 6, every call,
     * including any past 6, logs, shows label 257 in ChatBox and sets level flag 30.
     */
    final void onSwitchCollected() {
        ++switchCount;
        flashTimer = HudRenderer.spacing;
        if (switchCount >= 6) {
            GameUtil.log("Got all switches.");
            final String message = GameConfig.labels[257];
            ChatBox.instance.show(message);
            LevelRenderer.instance.level.setFlag(30, true, null);
        }
    }
    
    /**
     * Nothing is drawn while a script runs. The normal HUD draws in a fixed order: time text, hero
     * icon, energy bar, pickup counter, then the level-specific counters, with
     * GameUtil.setClipScreen called between the steps that change the clip.
     */
    final void draw(final Graphics graphics) {
        if (LevelRenderer.instance.scriptRunning) {
            return;
        }
        // Free-camera overlay: camera coordinates as "x:y", a white crosshair 2 * tileSize across
        // centred on (centerX, centerY), and corner brackets inset half a tile. Returns early
        // so the normal HUD is not drawn.
        if (LevelRenderer.instance.freeCamera) {
            drawText(graphics, (LevelRenderer.instance.cameraX + GameConfig.viewWidth) + ":" + (LevelRenderer.instance.cameraY + GameConfig.viewHeight), GameConfig.centerX, LevelRenderer.instance.viewHeight - (LevelRenderer.tileSize / 2 + 1), 33);
            graphics.setColor(16777215);
            final int n = LevelRenderer.tileSize << 1;
            graphics.drawLine(GameConfig.centerX - n / 2, GameConfig.centerY, GameConfig.centerX + n / 2, GameConfig.centerY);
            graphics.drawLine(GameConfig.centerX, GameConfig.centerY - n / 2, GameConfig.centerX, GameConfig.centerY + n / 2);
            // The brackets blink: stateTicks / 4 % 2 keeps them on for 4 ticks and off for the
            // next 4.
            if (GameScreen.instance.stateTicks / 4 % 2 != 0) {
                graphics.drawLine(LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2 + n, LevelRenderer.tileSize / 2);
                graphics.drawLine(LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2 + n);
                graphics.drawLine(GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, GameConfig.viewWidth - LevelRenderer.tileSize / 2 - n, LevelRenderer.tileSize / 2);
                graphics.drawLine(GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2 + n);
                graphics.drawLine(LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2 + n, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2);
                graphics.drawLine(LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2, LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2 - n);
                graphics.drawLine(GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2, GameConfig.viewWidth - LevelRenderer.tileSize / 2 - n, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2);
                graphics.drawLine(GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2, GameConfig.viewWidth - LevelRenderer.tileSize / 2, LevelRenderer.instance.viewHeight - LevelRenderer.tileSize / 2 - n);
            }
            return;
        }
        // Anchor 33 (BOTTOM|HCENTER) places the time text's bottom at viewHeight, centred on
        // centerX.
        drawText(graphics, GameUtil.formatTime(GameScreen.instance.playTime), GameConfig.centerX, LevelRenderer.instance.viewHeight, 33);
        GameUtil.setClipScreen(graphics);
        Image icon;
        if (GameScreen.activeHero == GameScreen.dm) {
            icon = playerIconDm;
        }
        else {
            icon = playerIconPenfold;
        }
        final Image playerIcon = icon;
        // The icon slot is centred on half the larger of the two icons, so the bar and counter
        // stay in place when the active hero changes; the +2 and +1 keep a small margin from the
        // corner.
        int iconCenterX = Math.max(playerIconDm.getWidth() / 2, playerIconPenfold.getWidth() / 2);
        int iconCenterY = Math.max(playerIconDm.getHeight() / 2, playerIconPenfold.getHeight() / 2);
        iconCenterX += 2;
        iconCenterY += 1;
        // The bar starts at twice the slot's centre x, just right of the slot. Example: icons 20
        // pixels wide give a centre of 10 + 2 = 12, so the bar starts at 24.
        final int barX = iconCenterX + iconCenterX;
        graphics.drawImage(playerIcon, iconCenterX - playerIcon.getWidth() / 2, iconCenterY - playerIcon.getHeight() / 2, 20);
        graphics.setColor(65280);
        // energyLevel is read as a percentage: 50 on a 40-pixel back image gives a 20-pixel fill.
        final int fillWidth = energyLevel * energyBackImage.getWidth() / 100;
        // Centres the bar vertically against the taller icon, 1 pixel down.
        final int barY = 1 + (Math.max(playerIconDm.getHeight(), playerIconPenfold.getHeight()) - energyBackImage.getHeight()) / 2;
        GameUtil.setClipScreen(graphics);
        graphics.drawImage(energyBackImage, barX, barY, 20);
        // The front image is drawn in full but clipped to fillWidth pixels from barX, so only that
        // share shows over the back image.
        graphics.setClip(barX, 0, fillWidth, GameConfig.screenHeight);
        graphics.drawImage(energyFrontImage, barX, barY, 20);
        GameUtil.setClipScreen(graphics);
        // Anchor 3 (VCENTER|HCENTER) centres the counter icon on the slot's x, with its top 4
        // pixels plus the icon height below the screen top.
        final int counterY = 4 + playerIcon.getHeight() + pickupCounterImage.getHeight() / 2;
        graphics.drawImage(pickupCounterImage, iconCenterX, counterY, 3);
        playerIcon.getWidth();
        // Anchor 6 (VCENTER|LEFT) starts the text at barX, level with the counter icon.
        drawText(graphics, collected + "/" + total, barX, counterY, 6);
        GameUtil.setClipScreen(graphics);
        if (LevelData.currentLevel == 18) {
            if (flashTimer > 0) {
                --flashTimer;
            }
            // While flashTimer runs, stateTicks / 2 % 2 hides the counter on alternate pairs of
            // ticks; once the timer reaches zero, the counter is always drawn.
            if (flashTimer == 0 || GameScreen.instance.stateTicks / 2 % 2 == 0) {
                final Image switchImage = switchesImage;
                final int switches = switchCount;
                final int switchTotal = 6;
                final Image switchIcon = switchImage;
                final int switchX = GameConfig.viewWidth - 2;
                // Anchor 24 (TOP|RIGHT) puts the icon's right edge 2 pixels in from
                // GameConfig.viewWidth; the "n/6" text ends 2 pixels left of the icon.
                graphics.drawImage(switchIcon, switchX, 2, 24);
                drawText(graphics, switches + "/" + switchTotal, switchX - (switchIcon.getWidth() + 2), 2 + HudRenderer.switchHeight / 2, 10);
            }
        }
        if (LevelData.currentLevel == 23) {
            final Image shieldBar = energyBackImage;
            // The shield bar is right-aligned at GameConfig.viewWidth.
            final int shieldX = GameConfig.viewWidth - shieldBar.getWidth();
            final int shieldY = 1 + (Math.max(playerIconDm.getHeight(), playerIconPenfold.getHeight()) - energyBackImage.getHeight()) / 2;
            graphics.drawImage(shieldBar, shieldX, shieldY, 20);
            graphics.setColor(65280);
            final int shieldFill = shieldLevel * energyBackImage.getWidth() / 100;
            if (shieldLevel > 0) {
                GameUtil.setClipScreen(graphics);
                graphics.drawImage(energyBackImage, shieldX, shieldY, 20);
                // The clip keeps only the rightmost shieldFill pixels, so this bar fills from its
                // right end.
                graphics.setClip(shieldX + (shieldBar.getWidth() - shieldFill), 0, shieldFill, GameConfig.screenHeight);
                graphics.drawImage(null, shieldX, shieldY, 20);
            }
            GameUtil.setClipScreen(graphics);
        }
    }
    
    /**
     * Draws digits, '/' and ':' from the font strip, one fixed-width cell per character. The
     * anchor bits follow Graphics: HCENTER (1) or RIGHT (8) move x left by half or all of the text
     * width, and BOTTOM (32) or VCENTER (2) move y up by a full or half cell. Without those bits,
     * the point is the top-left corner.
     */
    private void drawText(final Graphics graphics, final String s, final int startX, final int startY, final int anchor) {
        final int length = s.length();
        int x = startX;
        int y = startY;
        if ((anchor & 0x1) != 0x0) {
            x -= length * charWidth / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= length * charWidth;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= charHeight;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= charHeight / 2;
        }
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            // For each glyph the clip is set to one cell, then the whole strip is drawn shifted
            // left by the glyph index times the cell width, so only that glyph falls inside.
            // Example: with 6-pixel cells, '/' (index 10) draws the strip at x - 60.
            graphics.setClip(x, y, charWidth, charHeight);
            int glyphX;
            if (ch == '/') {
                glyphX = x - charWidth * 10;
            }
            else if (ch == ':') {
                glyphX = x - charWidth * 11;
            }
            else {
                glyphX = x - charWidth * (ch - '0');
            }
            graphics.drawImage(fontImage, glyphX, y, 20);
            x += charWidth;
        }
        // Leaves the clip at (0, 0, GameConfig.screenWidth, GameConfig.screenHeight) so callers do
        // not have to restore it.
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
    
    /**
     * Eases energyLevel toward the hero's health. Gaps under 4 move by GameUtil.sign of the gap,
     * and larger gaps move by a quarter of the gap, truncated toward zero. Example: health 40 from
     * 100 goes to 85, then 74, then 66. A negative value first snaps to health.
     */
    final void update() {
        final int health = GameScreen.activeHero.health;
        if (energyLevel < 0) {
            energyLevel = health;
        }
        final int delta = health - energyLevel;
        if (Math.abs(delta) < 4) {
            energyLevel += GameUtil.sign(delta);
        }
        else {
            final int step = delta / 4;
            energyLevel += step;
        }
        // shieldLevel eases toward 0 in the same way, once the -1 sentinel has become 0.
        if (shieldLevel < 0) {
            shieldLevel = 0;
        }
        final int shieldDelta = 0 - shieldLevel;
        if (Math.abs(shieldDelta) < 4) {
            shieldLevel += GameUtil.sign(shieldDelta);
        }
        else {
            final int shieldStep = shieldDelta / 4;
            shieldLevel += shieldStep;
        }
    }
}
