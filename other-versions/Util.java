/*
 * Collects helpers for a game built on the MIDP LCDUI API: image and resource loading, string
 * splitting, wrapping and rewriting, random numbers, integer geometry tests, and screen and world
 * drawing. The resource loaders swallow failures and return a 1x1 image or null, so callers must
 * handle those. The constructor stores itself in the static instance, and the static world-drawing
 * methods call instance methods through it, so a Util must be constructed before they run. World
 * drawing subtracts World.mainWorld's camera offset and resets the clip to the full GameCanvas
 * screen before drawing. Random numbers come from one shared generator seeded lazily from the
 * clock.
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
import javax.microedition.lcdui.game.Sprite;

public class Util
{
    /**
     * Set by every constructor call; the static drawWorld methods dereference it.
     */
    public static Util instance;

    /**
     * Null until seedRandom runs, either directly or from the first randomInt call.
     */
    private static Random random;

    public static boolean verbose = false;

    public Util()
    {
        instance = this;
    }

    /**
     * On any failure this returns a blank 1x1 mutable image instead of null, so callers always get
     * a drawable image.
     */
    public static Image loadImage(String imageName)
    {
        Image newImage;
        try
        {
            newImage = Image.createImage(imageName);
            System.out.println("Loaded image: "+imageName);
        }
        catch (Exception e)
        {
            newImage = Image.createImage(1,1);
            System.out.println("************ EEK!! Problem loading "+imageName+" image. ***********");
        }
        return newImage;
    }

    /**
     * Loads imageName exactly as loadImage does, with the same 1x1 fallback.
     */
    public static Image loadImageFrom(String zipfileName,String imageName)
    {
        Image newImage;
        try
        {
            newImage = Image.createImage(imageName);
            System.out.println("Loaded image: "+imageName);
        }
        catch (Exception e)
        {
            newImage = Image.createImage(1,1);
            System.out.println("************ EEK!! Problem loading "+imageName+" image. ***********");
        }
        return newImage;
    }

    public static void log(String msg)
    {
        System.out.println(msg);
    }
    /**
     * Resolves the resource relative to the class of which and copies it one byte per read call.
     * Any exception gives null, including a missing resource, where getResourceAsStream returns
     * null and the read then throws.
     */
    public static byte[] readResourceBytes(String resourceName,Object which)
    {
        try
        {
            Class cls = which.getClass();
            InputStream in = cls.getResourceAsStream(resourceName);
            byte[] b = new byte[1];
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // read returns -1 at end of stream; otherwise exactly one byte was placed in b.
            while (in.read(b) != -1)
            {
                o.write(b[0]);
            }
            in.close();
            return o.toByteArray();
        } catch (Exception e)
        {
        }
        return null;
    }
    /**
     * The expected layout is a big-endian int count followed by that many strings in
     * DataOutputStream.writeUTF form.
     */
    public static String[] readResourceStrings(String resourceName,Object which)
    {
        // Read array length first. Then strings.
        InputStream            inputStream = null;
        DataInputStream        dataInputStream = null;
        String    strings[]=null;
        try
        {
            Class  mainClass = which.getClass();
            inputStream = mainClass.getResourceAsStream(resourceName);

            dataInputStream = new DataInputStream(inputStream);
            int musicIndex = dataInputStream.readInt();
            // A failure before this line returns null; a failure part-way through the loop returns
            // the array with null entries after the last string read.
            strings = new String[musicIndex];
            for (int i=0; i<musicIndex; i++)
                strings[i] = dataInputStream.readUTF();
        }
        catch (Exception e)
        {
        }
        // Each stream is closed in its own try so a failure closing one still lets the other
        // close.
        try
        {
            if (dataInputStream!=null) dataInputStream.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            if (inputStream!=null) inputStream.close();
        }
        catch (Exception e)
        {
        }
        // Done...
        return strings;
    }

    /**
     * Splits on every occurrence and keeps empty pieces, e.g. "a,,b" on "," gives {"a","","b"},
     * and "a,b," gives {"a","b",""}. Text without the separator comes back as a one-element array
     * holding the whole text.
     */
    public static String[] splitString(String text,String separatorString)
    {
        // Test for quick fail.
        Vector vec = new Vector();
        int sepLength = separatorString.length();
        int index = text.indexOf(separatorString);

        if (index < 0) return new String[] {text};

        vec.addElement(text.substring(0,index));

        do
        {
            // Searching starts past the current separator; a -1 result makes the rest of the text
            // the last piece.
            int nextIndex = text.indexOf(separatorString,index+sepLength);
            if (nextIndex==-1) nextIndex = text.length();
            vec.addElement(text.substring(index+sepLength,nextIndex));
            index = nextIndex;
        }
        while (index != text.length());

        String returnStrings[] = new String[vec.size()];
        for (int i=0; i<vec.size(); i++)
        {
            returnStrings[i] = (String)vec.elementAt(i);
        }
        vec.removeAllElements();
        vec = null;

        return returnStrings;
    }
    /**
     * Greedy word wrap by pixel width using font.charWidth. lastStart marks where the current line
     * began and lastEnd the index just after the latest space or newline; once the running width
     * cx reaches width, the line is cut at lastEnd. Example with every character 6 pixels wide,
     * width 30 and "ab cd ef": cx hits 30 at index 5, so the line is "ab " (cut after the space at
     * 3), and the rescan from 3 reaches the end, giving "cd ef". Empty text returns {""}.
     */
    public static String[] wrapText(Font font,String text,int width)
    {
        Vector vec = new Vector();
        int len = text.length();
        int start = 0;
        int lastStart = start,lastEnd = 0;
        int cx = 0;
        int index = start;
        do
        {
            // Check for end of line
            if ((cx >= width) || (index >= len))
            {
                // Break after the last space, unless a word is wider than the line
                int end = lastEnd;
                // end equal to lastStart means no break point since the line began, so a long word
                // is cut at index; at end of text the remainder is taken whole.
                if ((end==lastStart) || (index>=len)) end = index;
                String nameStr = text.substring(lastStart, end);
                // Convert any newlines to spaces
                nameStr = nameStr.replace('\n',' ');
                vec.addElement(nameStr);

                if (index >= len)
                    break;

                // Continue from the break point
                lastStart = end;
                lastEnd   = end;
                index = end;
                cx = 0;
            }
            char ch = text.charAt(index);
            int cw;
            // Special case for newlines - simply make the line 'max' length
            if (ch=='\n')
                cw=width;
            else
                cw = font.charWidth(ch);
            // If space or newline, set current last end to this character,
            // so if we end the line on the next test, we end with this valid end point
            if ((ch == ' ') || (ch=='\n'))
                lastEnd = index+1;
            // A newline adds a full width, so the next check forces a break just after it.
            cx += cw;
            index++;
        }
        while (true);

        // Now return the values!
        String returnStrings[] = new String[vec.size()];

        for (int i=0; i<vec.size(); i++)
        {
            returnStrings[i] = (String)vec.elementAt(i);
        }
        return returnStrings;
    }
    /**
     * Splits on searchfor and rejoins with replaceWith between the pieces, e.g. ("a-b-", "-", "+")
     * splits to {"a","b",""} and gives "a+b+".
     */
    public static String replaceAll(String from,String searchfor,String replaceWith)
    {
        StringBuffer sb = new StringBuffer();
        // This runs fast if searchfor not found
        if (from.indexOf(searchfor)!=-1)
        {
            String[] components = 	splitString(from,searchfor);
            int l = components.length;
            for (int j=0; j<l-1; j++)
            {
                sb.append(components[j]+replaceWith);
            }
            sb.append(components[l-1]);
        }
        else
            sb.append(from);
        return sb.toString();
    }

    /**
     * The seed is the clock in milliseconds, so two calls within one millisecond produce the same
     * sequence.
     */
    public static void seedRandom()
    {
        Date date = new Date();
        random = new Random(date.getTime());
    }

    /**
     * For positive range this returns 0..range-1 by taking nextInt() modulo range and negating a
     * negative remainder, e.g. nextInt() = -17 with range 5 gives -2, returned as 2. A range of 0
     * returns 0 without touching the generator.
     */
    public static int randomInt(int range)
    {
        if (range==0) return range;
        if (random==null) seedRandom();
        int rnd = random.nextInt() % range;
        if (rnd < 0) return -rnd;
        return rnd;
    }
    /**
     * Returns b when a is null or the literal string "0"; any other a is returned unchanged.
     */
    public static String defaultIfEmpty(String a,String b)
    {
        if ((a==null) || (a.equals("0")))
            return b;
        else
            return a;
    }
    public static String decodeUnicodeEscapes(String utf)
    {
        int index = 0;
        int utflen = utf.length();
        StringBuffer result = new StringBuffer();

        while (index < utflen)
        {
            char c = utf.charAt(index);

            // look for the escape char
            if ((c == '\\') && ((index+6) <= utflen) && (utf.charAt(index+1) == 'u'))
            {
                try
                {
                    // The cast keeps only the low 16 bits of the parsed value.
                    result.append((char)Integer.parseInt(utf.substring(index+2,index+2+4),16));
                    index+=6;
                }
                catch (NumberFormatException e)
                {
                    result.append(c);
                    index++;
                }
            }
            else
            {
                result.append(c);
                index++;
            }
        }
        return result.toString();
    }

    /**
     * Formats as minutes:seconds with two-digit seconds and no hour field, e.g. 65000 gives "1:05"
     * and 3725000 gives "62:05".
     */
    public String formatTime(long milli)
    {
        long secs = milli / 1000;
        long mins = (secs / 60);
        secs = (secs % 60);
        String s = "";
        s = mins + ":";
        if (secs < 10)
            s += "0";
        s = s + secs;
        return s;
    }

    /**
     * Each segment's endpoints are tested against the other segment's line; only when both ends
     * lie strictly on one side is there no crossing, so touching or collinear endpoints count as
     * intersecting. Coordinates must be small enough that products such as x2*y1 fit in an int.
     */
    boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Line through the first segment: a1*x + b1*y + c1 = 0
        int a1 = y2 - y1;
        int b1 = x1 - x2;
        int c1 = x2 * y1 - x1 * y2;
        // r3 and r4 give the signed side of each second-segment endpoint, zero meaning on the
        // line.
        int r3 = a1 * x3 + b1 * y3 + c1;
        int r4 = a1 * x4 + b1 * y4 + c1;
        // Both ends of the second segment strictly on one side: no intersection
        if ((r3 != 0) && (r4 != 0) && sameSign(r3, r4))
            return false;

        // Line through the second segment
        int a2 = y4 - y3;
        int b2 = x3 - x4;
        int c2 = x4 * y3 - x3 * y4;
        int r1 = a2 * x1 + b2 * y1 + c2;
        int r2 = a2 * x2 + b2 * y2 + c2;
        if ((r1 != 0) && (r2 != 0) && sameSign(r1, r2))
            return false;

        return true;
    }


    /**
     * Zero matches only zero; a positive paired with a negative, or either paired with zero, gives
     * false.
     */
    boolean sameSign(int a,int b)
    {
        if ((a>0) && (b>0)) return true;
        if ((a<0) && (b<0)) return true;
        if ((a==0) && (b==0)) return true;
        return false;
    }

    /**
     * Approximates sqrt(dx*dx+dy*dy). Below a Manhattan distance of 8 it returns dx+dy; otherwise
     * it runs two Newton steps from dx+dy, e.g. dx=6, dy=8 gives dist 100, root 14, then
     * (14+7)/2=10, then (10+10)/2=10. Since root is at least 8 here, the division is never by
     * zero.
     */
    int approxDistance(int dx, int dy)
    {
        // Deal with negative
        if (dx<0) dx = -dx;
        if (dy<0) dy = -dy;

        // Check distances.
        int manhattan = ((dx + dy));
        int eatDist = 8;
        if (manhattan < eatDist)
            return manhattan; // return super-fast!

        // Slightly klunky distance-check
        int dist = (dx * dx) + (dy * dy);
        int root = dx + dy;
        for (int i=0; i<2; i++)
            root = (root + (dist/root))/2;

        return root;

    }
    /**
     * Box A needs xa1<=xa2 and ya1<=ya2, while B's two coordinates per axis may be in either
     * order. A box is rejected only when A lies beyond both of B's coordinates on some axis, so
     * shared edges count as overlap.
     */
    boolean rectsOverlap(int xa1, int ya1, int xa2, int ya2, int xb1, int yb1,int xb2,int yb2)
    {
        if (xa2 < xb1 && xa2 < xb2) return false;
        if (xa1 > xb1 && xa1 > xb2) return false;
        if (ya2 < yb1 && ya2 < yb2) return false;
        if (ya1 > yb1 && ya1 > yb2) return false;
        return true;
    }

    /**
     * Draws the whole image mirrored left to right, used for sprites facing left.
     */
    void drawRegionImage(Graphics g,Image sourceImage,int x,int y,int anchor)
    {
        g.drawRegion(sourceImage, 0, 0,
                      sourceImage.getWidth(), sourceImage.getHeight(),
                      Sprite.TRANS_MIRROR, x,y, anchor);
    }

    /**
     * Undoes any narrower clip left by earlier drawing.
     */
    void setFullClip(Graphics g)
    {
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
    void fillScreen(Graphics g,int color)
    {
        g.setColor(color);
        setFullClip(g);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * Draws a white band two font lines tall, centred vertically, with two 2-pixel black rules
     * inside it, then the prompt centred in GameCanvas.rightSprite. With lineHeight 12 and centerY
     * 100, the band spans y 88 to 111 and the rules start at y 90 and 108.
     */
    void drawBottomBar(Graphics g,String prompt)
    {
        g.setColor(0xffffff);
        BitmapFont f = GameCanvas.rightSprite;
        int secondY = GameCanvas.centerY - f.lineHeight;
        int secondH = f.lineHeight*2;
        g.fillRect(0,secondY,GameCanvas.screenWidth,secondH);
        g.setColor(0);
        secondY+=2;
        g.fillRect(0,secondY,GameCanvas.screenWidth,2);
        g.fillRect(0,GameCanvas.centerY+f.lineHeight-4,GameCanvas.screenWidth,2);
        f.drawString(g,prompt,GameCanvas.centerX,GameCanvas.centerY,Graphics.VCENTER | Graphics.HCENTER);
    }
    /**
     * Clears the screen to black, then draws the text in the centred band.
     */
    void drawTextScreen(Graphics g,String text)
    {
        g.setColor(0);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        drawBottomBar(g,text);
    }
    /**
     * Fills the box light grey, draws a one-pixel black border just outside it, then grey lines
     * along its inner top and left edges.
     */
    void drawFramedRect(Graphics g, int x, int y, int w, int h)
    {
        // Draw frames
        g.setColor(0xeeeeee);
        g.fillRect(x,y,w,h);

        // Draw frame
        g.setColor(0);
        g.drawLine(x,y-1,x+w-1,y-1);
        g.drawLine(x,y+h,x+w-1,y+h);
        g.drawLine(x-1,y,x-1,y+h-1);
        g.drawLine(x+w,y,x+w,y+h-1);

        // Shadow
        g.setColor(0x888888);
        g.drawLine(x,y,x,y+h-1);
        g.drawLine(x,y,x+w-1,y);
    }

    public static int signum(int f)
    {
        if (f > 0) return 1;
        if (f < 0) return -1;
        return 0;
    }

    // World drawing functions that auto-do camera translation
    static void drawWorldImage(Graphics g, Image i,int x,int y)
    {
        // A null image is skipped without drawing.
        if (i==null)
            return;
        instance.setFullClip(g);
        g.drawImage(i,x-World.mainWorld.cameraX,y-World.mainWorld.cameraY,Graphics.BOTTOM|Graphics.HCENTER);
    }
    /**
     * Same camera translation as drawWorldImage, with the anchor chosen by the caller.
     */
    static void drawWorldImageAligned(Graphics g, Image i,int x,int y,int anchor)
    {
        instance.setFullClip(g);
        g.drawImage(i,x-World.mainWorld.cameraX,y-World.mainWorld.cameraY,anchor);
    }
    /**
     * Positive facing draws the image as is, anchored at its bottom centre so x,y is the feet;
     * zero or negative facing draws it mirrored.
     */
    static void drawWorldSprite(Graphics g, Image i,int x,int y,int facing)
    {
        instance.setFullClip(g);
        int screenX = x-World.mainWorld.cameraX;
        int screenY = y-World.mainWorld.cameraY;
        if (facing > 0)
            g.drawImage(i,screenX,screenY,Graphics.BOTTOM|Graphics.HCENTER);
        else
            instance.drawRegionImage(g,i,screenX,screenY,Graphics.BOTTOM|Graphics.HCENTER);
    }
    /**
     * Like drawWorldSprite, but anchored at the image's centre.
     */
    static void drawWorldSpriteTop(Graphics g, Image i,int x,int y,int facing)
    {
        instance.setFullClip(g);
        int screenX = x-World.mainWorld.cameraX;
        int screenY = y-World.mainWorld.cameraY;
        if (facing > 0)
            g.drawImage(i,screenX,screenY,Graphics.VCENTER|Graphics.HCENTER);
        else
            instance.drawRegionImage(g,i,screenX,screenY,Graphics.VCENTER|Graphics.HCENTER);
    }
    /**
     * A player counts when within a quarter row height vertically and strictly within eatThreshold
     * horizontally. Player 1 also must not be disabled; player 2 has no such test.
     */
    static int countNearbyPlayers(int x, int y, int eatThreshold)
    {
        int vertThreshold = World.rowHeight/4;
        int total = 0;
        if (Math.abs(y-GameController.player1.posY) <= vertThreshold)
            if (GameController.player1.disabled == false)
                if (Math.abs(x-GameController.player1.posX) < eatThreshold)
                    total++;

        if (Math.abs(y-GameController.player2.posY) <= vertThreshold)
            if (Math.abs(x-GameController.player2.posX) < eatThreshold)
                total++;
        return total;
    }
    /**
     * Sets GameCanvas.keyPressed true, spawnX to 0 and spawnY to the eggs count; endCountdown
     * clears keyPressed.
     */
    public static void beginCountdown(int eggs)
    {
        GameCanvas.keyPressed = true;
        GameCanvas.spawnX = 0;
        GameCanvas.spawnY = eggs;
    }
    public static void endCountdown()
    {
        GameCanvas.keyPressed = false;
    }
    /**
     * Clears the screen with a flat colour, then draws bg top-centred when one is given.
     */
    public static void drawBackground(Graphics g,Image bg)
    {
        g.setColor(0x3e77);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        if (bg!=null)
            g.drawImage(bg,GameCanvas.centerX,0,Graphics.TOP|Graphics.HCENTER);
        else
        {
            // Striped fallback when there is no background image
            g.setColor(0x205a);
            int rollingOffset = 0;
            int y = rollingOffset;
            int lineWidth = 2;
            int widthIndex = 0;
            // Each pass draws a 2-pixel stripe and steps 4 pixels, leaving 2-pixel gaps from the
            // top down.
            while (y < GameCanvas.screenHeight)
            {
                g.fillRect(0,y,GameCanvas.screenWidth,lineWidth);
                y+=(lineWidth*2);
                widthIndex++;

            }
        }
    }
}
