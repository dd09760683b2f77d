/*
 * Map prop that loads one image at construction and draws it anchored at (centerX, bottomY) on
 * every draw, doing nothing in update or reset. The path is built from the given name, except that
 * type 17 on level 19 uses a left or right variant. Types 72 to 74 are anchored at their top edge
 * and all others at their bottom edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * General-purpose static prop sprite (obj_*.png) placed in the map with no per-frame advancement.
 * Also handles per-level prop variants
 */
public class PropSprite extends GameObject {

	String imagePath;
	Image image;
	boolean hidden, mirrored;
	int drawAnchor;
	
	//load prop sprite and pick anchor
	PropSprite(int xTile, int yTile, int gameObjectType, String name) {	
        super(xTile, yTile, gameObjectType);
        
        //assign draw anchor by type
        switch(type) {
        
        //top anchored
        case 72:
        case 73:
        case 74:
        	drawAnchor = Graphics.TOP|Graphics.HCENTER;
        	break;
        default:
        	drawAnchor = Graphics.BOTTOM|Graphics.HCENTER;
        	break;
        }
        
        // For example, the name "crate" gives "/obj_crate.png".
        imagePath = "/obj_" + name + ".png";
        hidden = false;
        
        //level-variant prop override
        switch(type) {
        
        //fusebox mirror
        case 17:
        	if(LevelData.levelId==19) {
	        	// The variant depends on position: a prop less than three tiles from the left edge
	        	// uses the left image.
	        	if(centerX<TileMap.tileSize*3) {
	        		imagePath = "/museum_fusebox_left.png";
	        		drawAnchor = Graphics.BOTTOM|Graphics.HCENTER;
	        	} else {
	        		imagePath = "/museum_fusebox_right.png";
	        		drawAnchor = Graphics.BOTTOM|Graphics.HCENTER;
	        	}
        	}
        	// Every branch of case 17 ends bottom-anchored.
        	drawAnchor = Graphics.BOTTOM|Graphics.HCENTER;
        	break;
        	
        case 72:
        case 73:
        case 74:
   
       	drawAnchor = Graphics.TOP|Graphics.HCENTER;
       	break;
        	
        default:
        	drawAnchor = Graphics.BOTTOM|Graphics.HCENTER;
        	break;
        }
        
        // The image is loaded per instance, and width and height come from it.
        image = Util.loadImage(imagePath);
        
        width = image.getWidth();
        height = image.getHeight();
    }
    
    //static prop
    public void reset() {}
    public void update() {}
    
    //draw unless hidden
	public void draw(Graphics graphics) {
		
		if(hidden) {
			return;
		}
		// Shapes queued in Util.geometry are drawn first, so they appear beneath the prop.
		Util.geometry.flush(graphics);
		if(mirrored) {
			// Mirrored props go through Util.drawSprite with -1 and ignore drawAnchor.
			Util.drawSprite(graphics, image, centerX, bottomY, -1);
			return;
		}
		graphics.drawImage(image, 
				centerX - TileMap.map.offsetX, bottomY - TileMap.map.offsetY, drawAnchor);
	}
    
    public void unload() {}
    
    public boolean isOffscreen() {
		return false;
	}
    
    
    public void onDestroyed() {}
}
