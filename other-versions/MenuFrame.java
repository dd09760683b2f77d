/*
 * Loads eight menu frame images when constructed, through init, refresh and loadFrames, and
 * registers the newest object as the shared instance. Drawing ignores those images and paints a
 * plain framed rectangle through Util.instance, so a Util must exist before any draw call.
 * drawCenteredLabel sizes and centres a box around a string.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuFrame
{

    static MenuFrame instance;

    static final String[] FRAME_NAMES =
    {
        "frame_left", "frame_right", "frame_top", "frame_bottom",
        "corner_top_left", "corner_top_right",
        "corner_bottom_left", "corner_bottom_right"
    };

    /**
     * One image per FRAME_NAMES entry, in the same order.
     */
    Image[] frameImages;
    MenuFrame()
    {
        frameImages = new Image[FRAME_NAMES.length];
        instance = this;
        init();
    }

    void init()
    {
        refresh();
    }

    void refresh()
    {
        loadFrames();
    }

    void unload()
    {
    }

    void loadFrames()
    {
        // A failed load leaves a 1x1 blank image in the slot, so no slot is left null.
        for (int i=0; i<frameImages.length; i++)
            frameImages[i] = Util.loadImageFrom("/menu.sfs","/gl_"+FRAME_NAMES[i]+".png");
    }

    void drawFrame(Graphics g,int x,int y,int w,int h)
    {
        drawFrameWithImages(g,frameImages,0xDCD2AC,false,x,y,w,h);
    }
    /**
     * The frame images, fill colour and fill flag are not used; the frame is always drawn with
     * drawFramedRect.
     */
    void drawFrameWithImages
    (
        Graphics g,Image[] frame,int fillColor,boolean fill,
        int x,int y,int w,int h
    )
    {
        Util.instance.setFullClip(g);
        Util.instance.drawFramedRect(g, x, y, w, h);
    }
    void drawCenteredLabel(Graphics g,String s, int hudY)
    {
        BitmapFont f = GameCanvas.rightSprite;
        // Draw frames
        int frameWidth = f.stringWidth(s)*2;
        int frameHeight = f.lineHeight*2;
        // The box is twice the text width and line height: a 40-pixel string with 10-pixel lines
        // on a 240-wide HUD gives an 80x20 box at x 80, and hudY 100 gives y 90.
        int frameX = (GameCanvas.hudWidth-frameWidth)/2;
        int frameY = hudY-frameHeight/2;
        drawFrame(g,frameX,frameY,frameWidth,frameHeight);
        f.drawString(g,s,GameCanvas.centerX,hudY, Graphics.VCENTER|Graphics.HCENTER);
    }
}
