/*
 * Static helpers shared by the game: image loading that falls back to a 1x1 image, resource and
 * string parsing, random numbers, integer geometry tests, and drawing. The drawing helpers turn
 * world coordinates into screen ones by subtracting the LevelRenderer.instance camera, and they
 * clip to the GameConfig screen size. segmentsIntersect, clearScreen and drawMessage are instance
 * methods, so callers reach them through the instance field, which holds the last GameUtil
 * constructed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    public static GameUtil instance;

    private static Random random;

    public GameUtil() {
        instance = this;
    }

    /**
     * Any failure gives a blank 1x1 image instead of an exception; loadImageSafe below does the
     * same.
     */
    public static Image loadImage(String s) {
        Image image;
        try {
            image = Image.createImage(s);
            System.out.println("Loaded image: " + s);
        }
        catch(Exception exception) {
            image = Image.createImage(1, 1);
            System.out.println("************ EEK!! Problem loading " + s + " image. ***********");
        }
        return image;
    }

    public static Image loadImageSafe(String s) {
        Image image;
        try {
            image = Image.createImage(s);
            System.out.println("Loaded image: " + s);
        }
        catch(Exception exception) {
            image = Image.createImage(1, 1);
            System.out.println("************ EEK!! Problem loading " + s + " image. ***********");
        }
        return image;
    }

    public static void log(String s) {
        System.out.println(s);
    }

    // Reads a whole resource into a byte array; null on failure.
    public static byte[] readResourceBytes(String s, Object obj) {
        try {
            // A missing resource gives a null stream, and the exception that follows is caught, so
            // the method returns null.
            InputStream stream = obj.getClass().getResourceAsStream(s);
            byte[] buffer = (new byte[1]);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while(stream.read(buffer) != -1) output.write(buffer[0]);
            stream.close();
            return output.toByteArray();
        } catch(Exception _ex) {
            return null;
        }
    }

    // Reads a count followed by that many UTF strings from a resource.
    public static String[] readResourceStrings(String s, Object obj) {
        String[] strings = null;
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            stream = obj.getClass().getResourceAsStream(s);
            dataStream = new DataInputStream(stream);
            // The count comes first as an int. If reading fails partway, the array is still
            // returned with the unread entries left null; a failure on the count itself returns
            // null.
            strings = new String[dataStream.readInt()];
            for(int i = 0; i < strings.length; i++) strings[i] = dataStream.readUTF();
        }
        catch(Exception _ex) { }
        try {
            if(dataStream != null) dataStream.close();
        }
        catch(Exception _ex) { }
        try {
            if(stream != null) stream.close();
        }
        catch(Exception _ex) { }
        return strings;
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces: "a,,b" on "," gives a,
     * empty, b, and "a," gives a and an empty string. With no match, the whole string is the only
     * element.
     */
    public static String[] split(String s, String s1) {
        Vector vector = new Vector();
        int i = s1.length();
        int j;
        if((j = s.indexOf(s1)) < 0) return new String[] {
            s
        };
        vector.addElement(s.substring(0, j));
        int k = j;
        do {
            int l;
            if((l = s.indexOf(s1, k + i)) == -1) l = s.length();
            vector.addElement(s.substring(k + i, l));
            if(l == s.length()) break;
            k = l;
        } while(true);
        String[] parts = new String[vector.size()];
        for(int i1 = 0; i1 < vector.size(); i1++)
            parts[i1] = (String)vector.elementAt(i1);
        vector.removeAllElements();
        return parts;
    }

    // Breaks text into lines no wider than maxWidth, preferring spaces and newlines.
    public static String[] wrapText(Font font, String s, int maxWidth) {
        Vector vector = new Vector();
        int length = s.length();
        int lineStart = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int pos = 0;
        while(true) {
            // A line closes once its width reaches maxWidth, so with no space in range it includes
            // the character that crossed the limit. It ends after the last space or newline, or at
            // pos if none was seen since lineStart. With 6-pixel characters and maxWidth 30, "ab
            // cdef" gives "ab " and "cdef", keeping the trailing space.
            if(lineWidth >= maxWidth || pos >= length) {
                if(breakPos == lineStart || pos >= length) breakPos = pos;
                // Newlines become spaces in the output; empty input gives a single empty line.
                vector.addElement(s.substring(lineStart, breakPos).replace('\n', ' '));
                if(pos >= length) {
                    String[] lines = new String[vector.size()];
                    for(int n = 0; n < vector.size(); n++)
                        lines[n] = (String)vector.elementAt(n);
                    return lines;
                }
                lineStart = breakPos;
                lineWidth = 0;
                pos = breakPos;
            }
            char c;
            int charWidth;
            // A newline counts as a full line width, so the line always breaks right after it.
            if((c = s.charAt(pos)) == '\n') charWidth = maxWidth;
            else charWidth = font.charWidth(c);
            if(c == ' ' || c == '\n') breakPos = pos + 1;
            lineWidth += charWidth;
            pos++;
        }
    }

    /**
     * Built on split, so "a-b-c" with "-" and "+" gives "a+b+c"; text without the target comes
     * back unchanged.
     */
    public static String replaceAll(String s, String s1, String s2) {
        StringBuffer stringbuffer = new StringBuffer();
        if(s.indexOf(s1) != -1) {
            String[] parts;
            int j = (parts = split(s, s1)).length;
            for(int i = 0; i < j - 1; i++)
                stringbuffer.append(parts[i] + s2);
            stringbuffer.append(parts[j - 1]);
        } else
            stringbuffer.append(s);
        return stringbuffer.toString();
    }

    /**
     * Returns 0 for 0, otherwise a value from 0 to |i| - 1, because a negative remainder from
     * nextInt is negated. The generator is created on first use and seeded with the current time.
     */
    public static int randomInt(int i) {
        if(i == 0) return i;
        if(random == null) {
            Date date = new Date();
            random = new Random(date.getTime());
        }
        int j;
        if((j = random.nextInt() % i) < 0) j = -j;
        return j;
    }

    public static String defaultString(String s, String s1) {
        String s2;
        if(s != null && !s.equals("0")) s2 = s;
        else s2 = s1;
        return s2;
    }

    // Decodes \\uXXXX escape sequences.
    public static String unescapeUnicode(String s) {
        int j = 0;
        int k = s.length();
        StringBuffer stringbuffer = new StringBuffer();
        while (j < k) {
            char c;
            // An escape needs all six characters. One that is not hex stays as it is.
            if ((c = s.charAt(j)) == '\\' && j + 6 <= k && s.charAt(j + 1) == 'u') {
                try {
                    stringbuffer.append((char) Integer.parseInt(s.substring(j + 2, j + 2 + 4), 16));
                    j += 6;
                } catch (NumberFormatException e) {
                    stringbuffer.append(c);
                    j++;
                }
            } else {
                stringbuffer.append(c);
                j++;
            }
        }
        return stringbuffer.toString();
    }

    // Formats milliseconds as m:ss.
    public static String formatTime(long l) {
        // Seconds are truncated and minutes are not capped: 125000 gives 2:05 and 3600000 gives
        // 60:00.
        long l1 = (l /= 1000L) / 60L;
        l %= 60L;
        String s = l1 + ":";
        if(l < 10L) s = s + "0";
        s = s + l;
        return s;
    }

    /**
     * Writes each segment's line as A*x + B*y + C = 0 and checks which side the other segment's
     * endpoints fall on. Both endpoints strictly on one side of either line means no crossing. An
     * endpoint exactly on the other line gives 0 and counts as touching.
     */
    final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int lineA = y2 - y1;
        int lineB = x1 - x2;
        int lineC = x2 * y1 - x1 * y2;
        int side3 = lineA * x3 + lineB * y3 + lineC;
        int side4 = lineA * x4 + lineB * y4 + lineC;
        if(side3 != 0 && side4 != 0 && sameSign(side3, side4)) return false;
        lineA = y4 - y3;
        lineB = x3 - x4;
        lineC = x4 * y3 - x3 * y4;
        int side1 = lineA * x1 + lineB * y1 + lineC;
        int side2 = lineA * x2 + lineB * y2 + lineC;
        if(side1 != 0 && side2 != 0 && sameSign(side1, side2)) return false;
        return true;
    }

    private static boolean sameSign(int i, int j) {
        if(i > 0 && j > 0) return true;
        if(i < 0 && j < 0) return true;
        if(i == 0 && j == 0) return true;
        else return false;
    }

    // Approximate length of (dx, dy) using two Newton iterations.
    static int approxDistance(int dx, int dy) {
        if(dx < 0) dx = -dx;
        if(dy < 0) dy = -dy;
        int estimate = dx + dy;
        // Short vectors return dx + dy unchanged, so (3, 4) gives 7, not 5.
        if(estimate < 8) return estimate;
        int squared = dx * dx + dy * dy;
        // Newton's method starts from dx + dy: for (30, 40) the square is 2500, and the estimate
        // goes 70, then 52, then 50.
        estimate = dx + dy;
        for(int n = 0; n < 2; n++)
            estimate = (estimate + squared / estimate) / 2;
        return estimate;
    }

    /**
     * A coarse test that rejects the segment only when both endpoints lie past the same side of
     * the box, so a segment passing beside a corner still returns true; collideWithPlatforms
     * follows it with segmentsIntersect.
     */
    static boolean boundsOverlap(int minX, int minY, int maxX, int maxY, int x1, int y1, int x2, int y2) {
        if(maxX < x1 && maxX < x2) return false;
        if(minX > x1 && minX > x2) return false;
        if(maxY < y1 && maxY < y2) return false;
        if(minY > y1 && minY > y2) return false;
        return true;
    }

    static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        // Transform 2 is Sprite.TRANS_MIRROR, so the image is drawn flipped left to right.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    static void setClipScreen(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * The clip is reset first so the fill covers the full extent even after a narrower clip, such
     * as drawBubble's.
     */
    final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        setClipScreen(g);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    // Black screen with a white band framed by two black lines and centred text.
    final void drawMessage(Graphics g, String msg) {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0xffffff);
        BitmapFont font = GameConfig.smallFont;
        // The white band is 2*lineHeight tall, centred on GameConfig.centerY. With lineHeight
        // 10 and centerY 100, it spans 90..109, with black lines at 92 and 106.
        int i = GameConfig.centerY - font.lineHeight;
        g.fillRect(0, i, GameConfig.screenWidth, font.lineHeight << 1);
        g.setColor(0);
        i += 2;
        g.fillRect(0, i, GameConfig.screenWidth, 2);
        g.fillRect(0, GameConfig.centerY + font.lineHeight - 4, GameConfig.screenWidth, 2);
        font.draw(g, msg, GameConfig.centerX, GameConfig.centerY, 3);
    }

    /**
     * Fills the rectangle light grey, draws a one-pixel black border just outside it, then draws
     * grey lines along its inner top and left edges.
     */
    static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xeeeeee);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y - 1, (x + width) - 1, y - 1);
        g.drawLine(x, y + height, (x + width) - 1, y + height);
        g.drawLine(x - 1, y, x - 1, (y + height) - 1);
        g.drawLine(x + width, y, x + width, (y + height) - 1);
        g.setColor(0x888888);
        g.drawLine(x, y, x, (y + height) - 1);
        g.drawLine(x, y, (x + width) - 1, y);
    }

    public static int sign(int i) {
        if(i > 0) return 1;
        if(i < 0) return -1;
        else return 0;
    }

    static void drawImageCam(Graphics g, Image image, int wx, int wy) {
        if(image == null) return;
        setClipScreen(g);
        // Anchor 0x21 is BOTTOM | HCENTER, so (wx, wy) is the image's bottom-centre point in world
        // coordinates.
        g.drawImage(image, wx - LevelRenderer.instance.cameraX, wy - LevelRenderer.instance.cameraY, 0x21);
    }

    static void drawImageWorld(Graphics graphics, Image image, int i, int j, int k) {
        setClipScreen(graphics);
        graphics.drawImage(image, i - LevelRenderer.instance.cameraX, j - LevelRenderer.instance.cameraY, 0x21);
    }

    static void drawSprite(Graphics g, Image sprite, int wx, int wy, int facing) {
        setClipScreen(g);
        int sx = wx - LevelRenderer.instance.cameraX;
        int sy = wy - LevelRenderer.instance.cameraY;
        // Facing above 0 draws the image as is; 0 or below draws it mirrored through drawImageAt.
        if(facing > 0) g.drawImage(sprite, sx, sy, 0x21);
        else drawImageAt(g, sprite, sx, sy, 0x21);
    }

    static void drawSpriteTop(Graphics g, Image sprite, int wx, int wy, int facing) {
        setClipScreen(g);
        int sx = wx - LevelRenderer.instance.cameraX;
        int sy = wy - LevelRenderer.instance.cameraY;
        // Anchor 3 is HCENTER | VCENTER, so here the given point is the image centre.
        if(facing > 0) g.drawImage(sprite, sx, sy, 3);
        else drawImageAt(g, sprite, sx, sy, 3);
    }

    /**
     * Counts the heroes (0 to 2) within range horizontally and within a quarter tile vertically.
     * The main hero is not counted while hidden.
     */
    static int countNearby(int x, int y, int range) {
        // With 24-pixel tiles the vertical margin is 6 pixels and inclusive, while the horizontal
        // test is strict: a hero exactly range pixels away is not counted.
        int margin = LevelRenderer.tileSize / 4;
        int count = 0;
        int ady = Math.abs(y - GameScreen.dm.posY);
        if(!GameScreen.dm.hidden && ady <= margin && Math.abs(x - GameScreen.dm.posX) < range) count++;
        ady = Math.abs(y - GameScreen.penfold.posY);
        if(ady <= margin && Math.abs(x - GameScreen.penfold.posX) < range) count++;
        return count;
    }

    public static void drawBackground(Graphics g, Image bg) {
        g.setColor(0x3e77);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Anchor 17 is TOP | HCENTER. Without an image, darker 2-pixel stripes every 4 rows fill
        // the screen instead.
        if(bg != null) g.drawImage(bg, GameConfig.centerX, 0, 17);
        else {
            g.setColor(0x205a);
            for(int i = 0; i < GameConfig.screenHeight; i += 4)
                g.fillRect(0, i, GameConfig.screenWidth, 2);
        }
    }
}
