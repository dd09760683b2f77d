/*
 * Draws the in-game heads-up display on a MIDP Graphics: an energy bar with player icon and a
 * collected/total count, an elapsed-time readout, level-specific extras (a switch count on level
 * 18, a power bar and edge marker on level 23, an edge marker on level 15), a lightbulb over the
 * current world, and an aiming reticle that replaces the rest while the camera aims. loadImages
 * must run before any drawing, since every draw method reads the images it sets. Numbers are
 * rendered by drawNumber from a 12-cell font strip by clipping one cell at a time. updateSmoothing
 * eases the displayed bar values toward their targets, and reset sets them to -1 so the next
 * update snaps straight to the target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud
{
    /**
     * Shared text table; advanceTimer reads entry 257 from it.
     */
    private static final String[] labels = GameConstants.menuLabels;
    boolean initialized = false;
    Image digitsImage;
    int digitWidth;
    int digitHeight;
    int digitSpacing;
    int glyphHeight;
    Image lightbulbImage;
    Image playerIconDm;
    Image playerIconPenfold;
    Image energyBackImage;
    Image energyFrontImage;
    Image energyBadImage;
    Image switchesImage;
    Image megatoadIcon;
    Image greenbackIcon;
    Image counterImage;
    Image cameraIcon;
    int messageTimer;
    int collectedCount;
    int counter;
    int totalCount;
    /**
     * Static because drawIconCount uses it to centre text vertically beside whatever image it is
     * given, not only the switches image.
     */
    static int switchesHeight;
    /**
     * Points at the most recently constructed Hud.
     */
    static Hud instance;
    /**
     * Computed when the class initialises, so it uses whatever inputDelayFrames held at that moment.
     */
    static final int ammoOffset = GameConstants.inputDelayFrames * 2;
    int displayTimer;
    /**
     * Displayed energy on a 0-100 scale, where 100 fills the whole bar; -1 means unset.
     */
    int smoothedEnergy;
    int smoothedMeter;
    /**
     * Frames the level-18 switch counter still blinks; drawCounter counts it down.
     */
    int blinkTimer;
    public static boolean visible;

    Hud()
    {
        instance = this;
    }

    /**
     * Every image comes from the same archive. The font strip is split into 12 equal cells, so
     * digitWidth is the strip width over 12; digitSpacing uses integer division first, e.g.
     * digitWidth 10 gives 10/5*4 = 8, while 7 gives only 4.
     */
    void loadImages()
    {
        digitsImage = Util.loadImageFrom("/hud.sfs", "/fnt-hud.png");
        digitWidth = digitsImage.getWidth() / 12;
        digitHeight = digitsImage.getHeight();
        digitSpacing = digitWidth / 5 * 4;
        glyphHeight = digitsImage.getHeight();
        lightbulbImage = Util.loadImageFrom("/hud.sfs", "/HUD_lightbulb.png");
        switchesImage = Util.loadImageFrom("/hud.sfs", "/HUD_switches.png");
        playerIconDm = Util.loadImageFrom("/hud.sfs", "/player_icon_dm.png");
        playerIconPenfold = Util.loadImageFrom("/hud.sfs", "/player_icon_penfold.png");
        energyBackImage = Util.loadImageFrom("/hud.sfs", "/energy_back.png");
        energyFrontImage = Util.loadImageFrom("/hud.sfs", "/energy_front.png");
        energyBadImage = Util.loadImageFrom("/hud.sfs", "/energy_front_bad.png");
        // The megatoad and greenback icons load only on their own levels, so their draw methods
        // must run only there; drawAll keeps to the same level checks.
        if (Levels.levelNumber == 15)
        {
            Util.log("Loading megatoad icon for megatoad level.");
            megatoadIcon = Util.loadImageFrom("/hud.sfs", "/megatoad_icon.png");
        }
        else
        {
            Util.log("Not loading megatoad icon, wrong level.");
        }

        if (Levels.levelNumber == 23)
        {
            Util.log("Loading greenback icon for greenback level.");
            greenbackIcon = Util.loadImageFrom("/hud.sfs", "/greenback_icon.png");
        }
        else
        {
            Util.log("Not loading greenback icon, as it's not greenback level.");
        }

        counterImage = Util.loadImageFrom("/hud.sfs", "/pickup_dm_counter.png");
        cameraIcon = Util.loadImageFrom("/hud.sfs", "/icon_camera.png");
        switchesHeight = switchesImage.getHeight();
    }

    /**
     * Smoothed values go to -1 rather than 0 so the first update after a reset jumps to the target
     * instead of easing up from empty.
     */
    void reset()
    {
        messageTimer = 0;
        totalCount = 0;
        collectedCount = 0;
        displayTimer = 0;
        clearState();
        counter = 0;
        smoothedEnergy = -1;
        smoothedMeter = -1;
    }

    void addToCounter(int value)
    {
        counter += value;
    }

    void clearState()
    {
    }

    void drawOverlay(Graphics graphics)
    {
        Util.instance.setFullClip(graphics);
    }

    /**
     * Draws only when the camera is shown, the world is not busy, it is playable and
     * Controls.poll(false) reports true; poll is consulted on every call that gets past the first
     * three checks, because ready starts false. After drawing, frameCounter is set to the current
     * stateFrames.
     */
    void drawLightbulb(Graphics graphics)
    {
        boolean ready = false;
        if (Camera.instance.hidden)
            return;
        if (GameController.instance.worldBusy())
            return;
        if (!GameController.currentWorld.isPlayable())
            return;
        if (!ready)
            ready = Controls.instance.poll(false);
        if (!ready)
            return;
        int x = GameController.currentWorld.x - Camera.instance.offsetX;
        // Subtracting the world's height lifts the bulb above its top; anchor 33 is bottom and
        // horizontal centre.
        int y = GameController.currentWorld.y - GameController.currentWorld.height - Camera.instance.offsetY;
        graphics.drawImage(lightbulbImage, x, y, 33);
        GameController.instance.frameCounter = GameController.instance.stateFrames;
    }

    /**
     * The image is anchored top-right (24) two pixels in from the right edge, and the text is
     * right-aligned and vertically centred (flags 10) two pixels left of it. Value 3 with max 6
     * shows "3/6"; a max of 0 or less shows just "3".
     */
    void drawIconCount(Graphics graphics, Image image, int value, int max)
    {
        int x = GameConstants.viewWidth - 2;
        int y = 2;
        graphics.drawImage(image, x, y, 24);
        int textX = x - (image.getWidth() + 2);
        int textY = y + switchesHeight / 2;
        String text = "" + value;
        if (max > 0)
            text += "/" + max;
        drawNumber(graphics, text, textX, textY, 10);
    }

    /**
     * Each call raises the count and restarts the blink for twice inputDelayFrames frames. From
     * the sixth call on, every call shows the chat message and the notifier again, so the message
     * repeats rather than appearing once.
     */
    void advanceTimer()
    {
        messageTimer++;
        blinkTimer = ammoOffset;
        if (messageTimer >= 6)
        {
            String text = "" + labels[257];
            ChatBox.instance.showMessage(text);
            Camera.instance.notifier.show(30, true, null);
        }
    }

    /**
     * The coordinate text sits bottom-centred just above the lower brackets; the crosshair arms
     * span reticleSize*2 through the screen centre, and the four corner brackets are inset by half
     * the reticle size.
     */
    void drawAimReticle(Graphics graphics)
    {
        int half = Camera.reticleSize / 2;
        drawNumber(graphics, "" + (Camera.instance.offsetX + GameConstants.viewWidth) + ":" + (Camera.instance.offsetY + GameConstants.viewHeight), GameConstants.centerX, Camera.instance.screenY - (half + 1), 33);
        graphics.setColor(0xffffff);
        int size = Camera.reticleSize * 2;
        int cx = GameConstants.centerX;
        int cy = GameConstants.centerY;
        graphics.drawLine(cx - size / 2, cy, cx + size / 2, cy);
        graphics.drawLine(cx, cy - size / 2, cx, cy + size / 2);
        // corner brackets blink every four frames
        if (GameController.instance.stateFrames / 4 % 2 == 0)
            return;
        int left = half;
        int top = half;
        graphics.drawLine(left, top, left + size, top);
        graphics.drawLine(left, top, left, top + size);
        int right = GameConstants.viewWidth - half;
        graphics.drawLine(right, top, right - size, top);
        graphics.drawLine(right, top, right, top + size);
        int leftBottom = half;
        int bottom = Camera.instance.screenY - half;
        graphics.drawLine(leftBottom, bottom, leftBottom + size, bottom);
        graphics.drawLine(leftBottom, bottom, leftBottom, bottom - size);
        int rightBottom = GameConstants.viewWidth - half;
        graphics.drawLine(rightBottom, bottom, rightBottom - size, bottom);
        graphics.drawLine(rightBottom, bottom, rightBottom, bottom - size);
    }

    void drawMegatoadIcon(Graphics graphics)
    {
        if (Game.target.isDead())
            return;
        // In state 3 the icon is skipped on even frames, so it flickers.
        if (Game.target.state == 3 && GameController.instance.stateFrames % 2 == 0)
            return;
        int y = GameConstants.viewHeight;
        int x = Game.target.x - Camera.instance.offsetX;
        // The icon's centre is clamped to stay two pixels inside both screen edges: with a
        // 20-pixel icon on a 240-pixel screen, x is held between 12 and 228.
        int minX = megatoadIcon.getWidth() >> 1;
        minX += 2;
        if (x < minX)
            x = minX;
        int maxX = GameConstants.screenWidth - (megatoadIcon.getWidth() >> 1);
        maxX -= 2;
        if (x > maxX)
            x = maxX;
        graphics.drawImage(megatoadIcon, x, y, 33);
    }

    /**
     * Anchored right-bottom (40) at the view's right edge; y follows the player on screen, clamped
     * so the icon's top stays two pixels below the screen top and its bottom two pixels above the
     * screen bottom.
     */
    void drawGreenbackIcon(Graphics graphics)
    {
        if (Game.player.dead)
            return;
        if (Game.player.isDead())
            return;
        if (Game.player.state == 1 && GameController.instance.stateFrames % 2 == 0)
            return;
        int x = GameConstants.viewWidth;
        int y = Game.player.y - Camera.instance.offsetY;
        int minY = greenbackIcon.getHeight();
        minY += 2;
        if (y < minY)
            y = minY;
        int maxY = GameConstants.screenHeight;
        maxY -= 2;
        if (y > maxY)
            y = maxY;
        graphics.drawImage(greenbackIcon, x, y, 40);
    }

    /**
     * While aiming, the reticle replaces the whole HUD.
     */
    void drawAll(Graphics graphics)
    {
        if (Camera.instance.hidden)
            return;
        if (Camera.instance.aiming)
        {
            drawAimReticle(graphics);
            return;
        }
        if (Levels.levelNumber == 15)
            drawMegatoadIcon(graphics);
        if (Levels.levelNumber == 23)
            drawGreenbackIcon(graphics);
        drawWeaponIcon(graphics);
        drawOverlay(graphics);
        drawHealth(graphics);
        drawCounter(graphics);
    }

    void drawWeaponIcon(Graphics graphics)
    {
        // Despite the method name, this draws the formatted elapsed time, bottom-centred at the
        // camera's screenY.
        drawNumber(graphics, Util.instance.formatTime(GameController.instance.elapsedMillis), GameConstants.centerX, Camera.instance.screenY, 33);
    }

    /**
     * Flags follow the Graphics anchor values: 1 centres and 8 right-aligns horizontally, 32
     * bottom-aligns and 2 centres vertically, otherwise text is placed left and top. For "3/6"
     * with digitWidth 8 and flag 1, x moves left by 3*8/2 = 12.
     */
    void drawNumber(Graphics graphics, String text, int x, int y, int flags)
    {
        int length = text.length();
        if ((flags & 1) != 0)
            x -= length * digitWidth / 2;
        else if ((flags & 8) != 0)
            x -= length * digitWidth;
        if ((flags & 32) != 0)
            y -= glyphHeight;
        else if ((flags & 2) != 0)
            y -= glyphHeight / 2;
        for (int idx = 0; idx < length; idx++)
        {
            char ch = text.charAt(idx);
            graphics.setClip(x, y, digitWidth, glyphHeight);
            // the font strip holds the digits 0-9, then '/' and ':'
            int glyphX;
            if (ch == '/')
                glyphX = x - digitWidth * 10;
            else if (ch == ':')
                glyphX = x - digitWidth * 11;
            else
                glyphX = x - digitWidth * (ch - 48);
            graphics.drawImage(digitsImage, glyphX, y, 20);
            x += digitWidth;
        }

        // The clip ends at the full screen, so any clip a caller set beforehand is not kept.
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    void drawEnergyBar(Graphics graphics)
    {
        Image icon;
        if (GameController.currentWorld == GameController.mainWorld)
            icon = playerIconDm;
        else
            icon = playerIconPenfold;
        // Layout uses the larger of the two icons so the bar stays put when the current world, and
        // with it the icon, changes.
        int max = Math.max(playerIconDm.getWidth() >> 1, playerIconPenfold.getWidth() >> 1);
        int max1 = Math.max(playerIconDm.getHeight() >> 1, playerIconPenfold.getHeight() >> 1);
        max = max + 2;
        max1++;
        int barX = max << 1;
        int iconX = max;
        graphics.drawImage(icon, max - (icon.getWidth() >> 1), max1 - (icon.getHeight() >> 1), 20);
        graphics.setColor(65280);
        // E.g. smoothedEnergy 50 on an 80-pixel bar gives a 40-pixel fill, clipped from the bar's
        // left edge.
        int fillWidth = smoothedEnergy * energyBackImage.getWidth() / 100;
        // Centres the bar vertically against the taller icon, one pixel down.
        int barY = 1 + (Math.max(playerIconDm.getHeight(), playerIconPenfold.getHeight()) - energyBackImage.getHeight()) / 2;
        Util.instance.setFullClip(graphics);
        graphics.drawImage(energyBackImage, barX, barY, 20);
        graphics.setClip(barX, 0, fillWidth, GameConstants.screenHeight);
        graphics.drawImage(energyFrontImage, barX, barY, 20);
        Util.instance.setFullClip(graphics);
        int pad = 2;
        int counterY = icon.getHeight() + 4 + counterImage.getHeight() / 2;
        // Anchor 3 centres the counter image on both axes; the count text beside it is
        // left-aligned and vertically centred (flags 6) at the bar's x.
        graphics.drawImage(counterImage, iconX, counterY, 3);
        int textX = pad + (icon.getWidth() + 2);
        drawNumber(graphics, "" + collectedCount + "/" + totalCount, barX, counterY, 6);
    }

    void drawPowerBar(Graphics graphics)
    {
        Image bar = energyBackImage;
        // The bar is placed flush with the view's right edge.
        int x = GameConstants.viewWidth - bar.getWidth();
        int y = 1 + (Math.max(playerIconDm.getHeight(), playerIconPenfold.getHeight()) - energyBackImage.getHeight()) / 2;
        graphics.drawImage(bar, x, y, 20);
        graphics.setColor(65280);
        int meter = smoothedMeter;
        int fillWidth = meter * energyBackImage.getWidth() / 100;
        // A meter of zero or less leaves only the back image.
        if (meter > 0)
        {
            Util.instance.setFullClip(graphics);
            graphics.drawImage(energyBackImage, x, y, 20);
            // the bar fills from the right edge
            graphics.setClip(x + (bar.getWidth() - fillWidth), 0, fillWidth, GameConstants.screenHeight);
            graphics.drawImage(energyBadImage, x, y, 20);
        }

        Util.instance.setFullClip(graphics);
    }

    void drawHealth(Graphics graphics)
    {
        drawEnergyBar(graphics);
    }

    void drawCounter(Graphics graphics)
    {
        Util.instance.setFullClip(graphics);
        // The count is decremented once per drawn frame; while it is above zero the counter shows
        // only when stateFrames/2 is even, two frames on and two off, and afterwards it shows
        // steadily.
        if (Levels.levelNumber == 18)
        {
            if (blinkTimer > 0)
                blinkTimer--;
            if (blinkTimer == 0 || GameController.instance.stateFrames / 2 % 2 == 0)
                drawIconCount(graphics, switchesImage, messageTimer, 6);
        }
        if (Levels.levelNumber == 23)
            drawPowerBar(graphics);
    }

    /**
     * Target comes from the current world's aimX. From 40 toward 100 the difference 60 gives a
     * step of 15, reaching 55; a difference of 3 moves by one.
     */
    void updateHealthLerp()
    {
        int target = ((Player)GameController.currentWorld).aimX;
        if (smoothedEnergy < 0)
            smoothedEnergy = target;
        // move a quarter of the way to the target, at least one unit per call
        int diff = target - smoothedEnergy;
        int rate = 4;
        if (Math.abs(diff) < rate)
        {
            smoothedEnergy += Util.signum(diff);
        }
        else
        {
            int step = diff / rate;
            smoothedEnergy += step;
        }
    }

    /**
     * Same easing for the meter: from 50 toward 10 the difference -40 steps by -10.
     */
    void updateMeterLerp()
    {
        int target = Game.targetMeter;
        if (smoothedMeter < 0)
            smoothedMeter = target;
        int diff = target - smoothedMeter;
        int rate = 4;
        if (Math.abs(diff) < rate)
        {
            smoothedMeter += Util.signum(diff);
        }
        else
        {
            int step = diff / rate;
            smoothedMeter += step;
        }
    }

    void updateSmoothing()
    {
        // Both values advance once per call, so their easing speed depends on how often this is
        // called.
        updateHealthLerp();
        updateMeterLerp();
    }
}
