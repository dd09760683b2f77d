/*
 * Invisible map object that only counts: each reset adds one to hitsB for type 83 and to hitsA for
 * any other type, and constructing any CounterObject zeroes both shared tallies.
 */
import javax.microedition.lcdui.Graphics;

public class CounterObject extends GameObject {

    static int hitsA, hitsB;
    int delay;
    boolean special;

    CounterObject(int xTile, int yTile, int gameObjectType, int param) {
    	super(xTile, yTile, gameObjectType);
        
    	special = type==83;
    	delay = param;
        if (delay != 0 && delay == 31) {}
        
        if(!special) {
        	// Non-special counters keep one less than param.
        	delay--;
        }
        
        hitsA = 0;
        hitsB = 0;
    }

    public void reset() {
    	
    	if(special) {
    		hitsB++;
    	} else {
    		hitsA++;
    	}
    	
    }

    public void update() {}
    
    public void unload() {}

    public void draw(Graphics graphics) {}
    
    public boolean isOffscreen() {
		return false;
	}
    
    public void onDestroyed() {}
}
