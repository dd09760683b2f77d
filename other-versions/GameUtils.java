/*
 * Static helpers for a MIDP game: resource and image loading with fallbacks, string splitting,
 * wrapping and unescaping, random numbers, integer geometry tests, and drawing that turns world
 * coordinates into screen coordinates using Game.camera offsets. The static draw helpers call
 * instance methods through GameUtils.instance, which the constructor sets, so an instance must be
 * created before any of them runs. Screen size, centre and dialog come from GameConfig. startState
 * and clearState write the GameConfig fields that SpriteAnimator reads each update.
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

public class GameUtils {
    
    /**
     * Set by the constructor; the static draw helpers use it to reach setClipToScreen and
     * drawImageRegion.
     */
    public static GameUtils instance;
    /**
     * Created lazily by randomInt, or by an explicit seedRandom, which replaces any existing
     * generator.
     */
    private static Random random;
    
    public GameUtils() {
        instance = this;
    }
    
    /**
     * Never returns null: if createImage throws, a 1x1 mutable placeholder is returned instead and
     * the failure is logged.
     */
    public static Image loadImage(String path) {
        Image image;
        try {
            image = Image.createImage(path);
            GameUtils.log("Loaded image: " + path);
        } catch (Exception ex) {
            image = Image.createImage(1, 1);
            GameUtils.log("************ EEK!! Problem loading "
                    + path + " image. ***********");
        }
        return image;
    }

    /**
     * Loads the image named by s1, with the same 1x1 fallback and logging as loadImage.
     */
    public static Image loadImageAlt(String s, String s1) {
        Image img = null;
        try {
            img = Image.createImage(s1);
            GameUtils.log("Loaded image: " + s1);
        } catch (Exception _ex) {
            img = Image.createImage(1, 1);
            GameUtils.log("************ EEK!! Problem loading "
                    + s1 + " image. ***********");
        }
        return img;
    }
    
    public static void log(String text) {
        System.out.println(text);
    }
    
    /**
     * Resolves name relative to ob's class and returns the whole resource, or null if any
     * exception occurs, including a missing resource, where the stream is null and the first read
     * throws.
     */
    public static byte[] readResourceBytes(String name, Object ob) {
        byte[] bytes;
        try {
            Class cls = ob.getClass();
            byte[] b = new byte[1];
            InputStream in = cls.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies one byte per read call until read returns -1 at end of stream.
            while (in.read(b) != -1) {
                out.write(b[0]);
            }
            in.close();
            bytes = out.toByteArray();
        } catch (Exception _ex) {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Expects an int count followed by count modified-UTF strings, the layout DataInputStream
     * reads. If the count can't be read the result is null; if reading stops partway, the array is
     * returned with null entries after the last string read.
     */
    public static String[] readStringArray(String name, Object ob) {
        String[] arr = null;
        
        InputStream in = null;
        DataInputStream inData = null;
        
        try {
            Class cls = ob.getClass();
            in = cls.getResourceAsStream(name);
            inData = new DataInputStream(in);
            int count = inData.readInt();
            arr = new String[count];
            for (int i = 0; i < count; i++)
                arr[i] = inData.readUTF();
        } catch (Exception _ex) {
        }
        // Each stream is closed in its own try so a failure closing one still lets the other
        // close; both are null-checked because the open may have failed.
        try {
            if (inData != null) {
                inData.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
        }
        
        return arr;
    }

    /**
     * Returns every piece between occurrences of token, keeping empty pieces. Example: "a,b,"
     * split on "," gives "a", "b" and "". A string without token comes back as a one-element
     * array.
     */
    public static String[] splitString(String str, String token) {
        Vector parts = new Vector();
        int l2 = token.length();
        int pos = str.indexOf(token);
        int cut;

        if (pos < 0) {
            String ss[] = new String[1];
            ss[0] = str;
            return ss;
        }
        // The text before the first token is added here; each loop pass then adds the text after
        // one token up to the next token or the string end.
        parts.addElement(str.substring(0, pos));
        do {
            // Searching from pos + l2 skips the token just matched, so adjacent tokens yield an
            // empty piece.
            cut = str.indexOf(token, pos + l2);
            if (cut == -1) {
                cut = str.length();
            }
            parts.addElement(str.substring(pos + l2, cut));
            pos = cut;
        } while (pos != str.length());
        String result[] = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }
        parts.removeAllElements();
        parts = null;
        return result;
    }

    // Breaks the text into lines no wider than screenWidth, preferring to break after spaces and newlines.
    public static String[] wrapText(Font font, String text, int screenWidth) {
        Vector lines = new Vector();
        int textLen = text.length();
        int lineStart = 0;
        int strWidth = 0;
        int nextSpace = 0;
        int pos = 0;
        while (true) {
            // A line is emitted once the accumulated width reaches screenWidth or the text runs
            // out.
            if (strWidth >= screenWidth || pos >= textLen) {
                // With no space or newline since lineStart, or at the end of text, the line is cut
                // at pos, which includes the character that reached the width.
                if (nextSpace == lineStart || pos >= textLen) {
                    nextSpace = pos;
                }
                String sub = text.substring(lineStart, nextSpace);
                // Newlines kept at the end of a line are shown as spaces.
                sub = sub.replace('\n', ' ');
                lines.addElement(sub);
                if (pos >= textLen) {
                    String ss[] = new String[lines.size()];
                    for (int i1 = 0; i1 < lines.size(); i1++) {
                        ss[i1] = (String) lines.elementAt(i1);
                    }
                    return ss;
                }
                // The next line starts after the last break point, and pos rewinds there so
                // characters past it are measured again.
                lineStart = nextSpace;
                strWidth = 0;
                pos = nextSpace;
            }
            char c = text.charAt(pos);
            int charWidth;
            // A newline counts as a full screen width, so the line always ends right after it.
            if (c == '\n') {
                charWidth = screenWidth;
            } else {
                charWidth = font.charWidth(c);
            }
            if (c == ' ' || c == '\n') {
                nextSpace = pos + 1;
            }
            strWidth += charWidth;
            pos++;
        }
    }

    /**
     * Replaces every occurrence of s1 with s2 by splitting on s1 and joining with s2; for example
     * "a,b" with "," and "-" gives "a-b".
     */
    public static String replaceSubstring(String s, String s1, String s2) {
        StringBuffer sb = new StringBuffer();
        if (s.indexOf(s1) != -1) {
            String sa[] = splitString(s, s1);
            int l = sa.length;
            for (int i = 0; i < l - 1; i++) {
                sb.append(sa[i] + s2);
            }
            sb.append(sa[l - 1]);
        } else {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Seeds from the current time in milliseconds.
     */
    public static void seedRandom() {
        Date d = new Date();
        
        random = new Random(d.getTime());
    }
    
    /**
     * Returns a value from 0 up to limit - 1 for a positive limit, and 0 when limit is 0.
     */
    public static int randomInt(int limit) {
        if (limit == 0) {
            return limit;
        }
        if (random == null) {
            seedRandom();
        }
        // nextInt can be negative, so the remainder can be too; it is negated below. Example: -7 %
        // 5 is -2, returned as 2.
        int val = random.nextInt() % limit;
        if (val < 0) {
            return -val;
        }
        return val;
    }
    
    /**
     * Treats both null and the string "0" as missing, returning s1 in those cases.
     */
    public static String orDefault(String s, String s1) {
        String val = s;
        if (s == null || s.equals("0")) {
            val = s1;
        }
        return val;
    }

    public static String unescapeUnicode(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; ) {
            char c = s.charAt(i);
            // The escape is only decoded when all six characters fit in the string; a shorter tail
            // is copied as is.
            if (c == '\\' && i + 6 <= len && s.charAt(i + 1) == 'u') {
                String s2 = s.substring(i + 2, i + 2 + 4);
                sb.append((char) Integer.parseInt(s2, 16));
                i += 6;
            } else {
                sb.append(c);
                i++;
            }
        }

        return sb.toString();
    }
    
    /**
     * Formats milliseconds as minutes and two-digit seconds; 125000 gives 125 seconds, then
     * "2:05".
     */
    public String formatTime(long l) {
        l /= 1000L;
        long l1 = l / 60L;
        l %= 60L;
        String s = l1 + ":";
        if (l < 10L)
            s = s + "0";
        s = s + l;
        return s;
    }
    
    // Each segment's end points are tested against the other segment's line; both on one side means no crossing.
    boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
    {
        // lineA, lineB and lineC describe the line through segment A; putting a point into lineA*x
        // + lineB*y + lineC gives zero on the line and opposite signs on opposite sides.
        int lineA = ay2 - ay1;
        int lineB = ax1 - ax2;
        int lineC = ax2 * ay1 - ax1 * ay2;
        int side1 = lineA * bx1 + lineB * by1 + lineC;
        int side2 = lineA * bx2 + lineB * by2 + lineC;
        // A zero result means an end point lies on the other line, so touching or collinear
        // segments are reported as intersecting.
        if (side1 != 0 && side2 != 0 && sameSign(side1, side2))
            return false;
        // The same test repeated with segment B's line and A's end points.
        lineA = by2 - by1;
        lineB = bx1 - bx2;
        lineC = bx2 * by1 - bx1 * by2;
        side1 = lineA * ax1 + lineB * ay1 + lineC;
        side2 = lineA * ax2 + lineB * ay2 + lineC;
        if (side1 != 0 && side2 != 0 && sameSign(side1, side2))
            return false;
        else
            return true;
    }

    /**
     * Both zero also counts as the same sign.
     */
    boolean sameSign(int n1, int n2) {
        if (n1 > 0 && n2 > 0) {
            return true;
        }
        if (n1 < 0 && n2 < 0) {
            return true;
        }
        if (n1 == 0 && n2 == 0) {
            return true;
        }
        return false;
    }

    // Approximate distance, refining x + y with two Newton steps for the square root.
    int approxHypot(int x, int y) {
        int sum = 0;
        int estimate = 0;
        int squares = 0;
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        // Below 8, x + y is returned as is.
        sum = x + y;
        if (sum < 8)
            return sum;
        squares = x * x + y * y;
        estimate = x + y;
        // Each step averages the estimate with squares / estimate. Example: x=6, y=8 gives 100 and
        // an estimate of 14, then 10, then 10.
        for (int i = 0; i < 2; i++)
            estimate = (estimate + squares / estimate) / 2;

        return estimate;
    }

    // False when both points lie beyond the same side of the rectangle.
    boolean rectsOverlap(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2) {
        // Points are compared with inclusive bounds, so a point on an edge doesn't reject.
        if (right < x1 && right < x2)
            return false;
        if (left > x1 && left > x2)
            return false;
        if (bottom < y1 && bottom < y2)
            return false;
        if (top > y1 && top > y2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Transform 2 in drawRegion is the MIDP horizontal mirror, so the full image is drawn flipped
     * left to right.
     */
    void drawImageRegion(Graphics graphics, Image image, int x, int y, int flags)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, flags);
    }

    /**
     * Resets the clip to the full GameConfig screen so earlier clipping doesn't cut later drawing.
     */
    void setClipToScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    void fillScreen(Graphics graphics, int colour)
    {
        graphics.setColor(colour);
        setClipToScreen(graphics);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws a white band of twice the dialog height centred on centerY, with a 2-pixel black rule
     * 2 pixels below its top and another 4 pixels above its bottom, then passes the message to the
     * dialog at the screen centre.
     */
    void drawBanner(Graphics graphics, String message)
    {
        graphics.setColor(0xffffff);
        Dialog dialog = GameConfig.dialog;
        int bannerY = GameConfig.centerY - dialog.height;
        graphics.fillRect(0, bannerY, GameConfig.screenWidth, dialog.height * 2);
        graphics.setColor(0);
        bannerY += 2;
        graphics.fillRect(0, bannerY, GameConfig.screenWidth, 2);
        graphics.fillRect(0, (GameConfig.centerY + dialog.height) - 4, GameConfig.screenWidth, 2);
        dialog.draw(graphics, message, GameConfig.centerX, GameConfig.centerY, 3);
    }

    /**
     * Blacks out the whole screen before drawing the banner.
     */
    void drawTextPanel(Graphics graphics, String message)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawBanner(graphics, message);
    }

    /**
     * Returns 1, -1 or 0 for positive, negative or zero input.
     */
    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }
    
    /**
     * x, y are world coordinates, and the image's bottom centre is placed there after subtracting
     * the camera offset; a null image draws nothing.
     */
    static void drawImageCentered(Graphics g, Image img, int x, int y) {
        if (img == null) {
            return;
        }
        instance.setClipToScreen(g);

        g.drawImage(img, x - Game.camera.offsetX, y - Game.camera.offsetY, 
                Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    /**
     * Same camera translation as drawImageCentered, but with the caller's anchor.
     */
    static void drawImageAnchored(Graphics g, Image image, int x, int y, int anchor) {
        GameUtils.instance.setClipToScreen(g);

        g.drawImage(image, x - Game.camera.offsetX, y - Game.camera.offsetY, anchor);
    }
    
    /**
     * Positive direction draws the image as is; zero or negative draws it mirrored, both anchored
     * at bottom centre.
     */
    static void drawSpriteImage(Graphics g, Image image, int x, int y, int direction) {
        GameUtils.instance.setClipToScreen(g);

        int newX = x - Game.camera.offsetX;
        int newY = y - Game.camera.offsetY;
        if (direction > 0) {
            g.drawImage(image, newX, newY, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            GameUtils.instance.drawImageRegion(g, image, newX, newY,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Same as drawSpriteImage but anchored at the image centre.
     */
    static void drawSpriteImageAlt(Graphics g, Image image, int x, int y, int direction) {
        GameUtils.instance.setClipToScreen(g);

        int newX = x - Game.camera.offsetX;
        int newY = y - Game.camera.offsetY;
        if (direction > 0) {
            g.drawImage(image, newX, newY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            GameUtils.instance.drawImageRegion(g, image, newX, newY, 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Counts at most two actors, dm and penfold, that are within a quarter tile
     * vertically and closer than range horizontally; a hidden dm is not counted.
     */
    static int countNearbyActors(int x, int y, int range) {
        int count = 0;
        // Example: a tile size of 16 gives a vertical tolerance of 4, which is inclusive, while
        // the horizontal test with range is strict.
        int tolerance = Game.tileSize / 4;
        // only count main actor if it's on same
        // level
        int diff = y - GameScreen.dm.posY;
        if (diff < 0) {
            diff = -diff;
        }
        // A hidden dm is skipped; penfold below has no such check.
        if (!GameScreen.dm.hidden && diff <= tolerance) {
            if (Math.abs(x - GameScreen.dm.posX) < range) {
                count++;
            }
        }
        // only count player if it's on same level
        diff = y - GameScreen.penfold.posY;
        if (diff < 0) {
            diff = -diff;
        }
        if (diff <= tolerance) {
            if (Math.abs(x - GameScreen.penfold.posX) < range) {
                count++;
            }
        }
        
        return count;
    }

    /**
     * Arms the state-driven animation: SpriteAnimator plays set s while inputActive is true, and
     * pendingIndex 0 lets it start even when autoRepeat is off.
     */
    public static void startState(int s) {
        GameConfig.inputActive = true;
        GameConfig.pendingIndex = 0;
        GameConfig.setIndex = s;
    }

    /**
     * With inputActive false, SpriteAnimator.update stops the state-driven playback on its next
     * call.
     */
    public static void clearState() {
        GameConfig.inputActive = false;
    }
    
    /**
     * Fills the screen with a solid colour, then draws the background top-centred, or, without
     * one, 2-pixel stripes every 4 pixels.
     */
    public static void drawBackdrop(Graphics g, Image background) {
        int j = 0;
        
        g.setColor(0x3e77);
        g.fillRect(0, 0, GameConfig.screenWidth,
                GameConfig.screenHeight);
        
        if (background != null) {
            g.drawImage(background, GameConfig.centerX, j,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            int lineHeight = 2;
            g.setColor(0x205A);
            for (int y = 0; y < GameConfig.screenHeight; y += 2 * lineHeight) {
                g.fillRect(0, y, GameConfig.screenWidth, lineHeight);
            }
        }
    }

    public static boolean enabled = false;
    
}
