/*
 * Exit door that opens one update after the player or Penfold first comes near it, unless lock()
 * has latched it. Once open, it completes the level when the player is near it and Penfold is near
 * too or the player is attached. On opening it may show a dialog chosen by level id or, at low
 * difficulty, by whether the player was among those who arrived. The open and closed images are
 * static, picked once from the level's door style and cleared in unload.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level exit door that completes the level when the player and Penfold are both at it.
 */
public class Door extends GameObject {

	private static final String[] texts = Game.messageTexts;
    static final int[] emptyIds = new int[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    private boolean opened;
    boolean latched;
    static Door lastDoor;
    static Image openImage;
	static Image closedImage;
	boolean wasTouched;
	boolean registered;
    static final String[] closedImages = {
		"/sewer_obj_door_closed.png",
		"/obj_door_white_closed.png",
		"/temple_obj_door_closed.png",
		"/obj_door_white_closed.png",
		"/obj_door_white_closed.png",
		"/space_obj_door_closed.png"
	};
    static final String[] openImages = {
		"/sewer_obj_door_open.png",
		"/obj_door_white_open.png",
		"/temple_obj_door_open.png",
		"/obj_door_white_open.png",
		"/obj_door_white_open.png",
		"/space_obj_door_open.png"
	};
	boolean touchedByPlayer;
    
    Door(int xTile, int yTile, int gameObjectType) {
        super(xTile, yTile, gameObjectType);
        
        if(openImage==null) {
        	// The door style index of the current level selects matching paths from the two image
        	// tables.
        	openImage = Util.loadImage(openImages[LevelData.doorStyle[LevelData.levelId]]);
        }
        if(closedImage==null) {
        	closedImage = Util.loadImage(closedImages[LevelData.doorStyle[LevelData.levelId]]);
        }
        wasTouched = false;
        width = openImage.getWidth();
        height = openImage.getHeight();
        
        if(LevelData.levelId==18) {
        	// Quadrupling the width on level 18 widens the horizontal range that isNear accepts.
        	width = width * 4;
        }
        lastDoor = this;
        registered = false;
    }
    
    //reset opened state
    public void reset() {
    	opened = false;
    	wasTouched = false;
    }

    //check if an entity is near door
    boolean isNear(Entity le) {
    	
    	//vertical proximity
    	if(Math.abs(le.bottomY - bottomY) > TileMap.tileSize / 4) {
    		return false;
    	}
    	
    	//horizontal proximity
		if(Math.abs(le.centerX-centerX) > width/2) {
			return false;
		}
		return true;
	}

    //check if both player and Penfold are near the door
    public void update() {
    	// This local hides the field of the same name, which keeps the value recorded on an
    	// earlier frame.
    	boolean touchedByPlayer = isNear(World.player);
    	boolean touchedByPenfold = isNear(World.penfold);
       
        //entity arrived on an earlier frame
		if(!opened && wasTouched && !latched) {
			wasTouched = false;
			opened = true;
			if(registered) {
				TileMap.map.registerDoor(this);
			}
			registered = false;
			
			String setText = "";
			
			if(LevelData.levelId==13) {
				setText += "D~" + texts[250] + "\n";
				setText += "C~" +  texts[251];
				DialogBox.dialog.show(setText);
				
			} else if (LevelData.levelId==14) {
				setText += "D~" + texts[252];
				DialogBox.dialog.show(setText);
			} else if (Game.difficulty<2) {
				// The field records whether the player was near on the touching frame, which
				// chooses between the two dialogs.
				if (this.touchedByPlayer) {
					setText += "D~" + texts[253];
					DialogBox.dialog.show(setText);	
				} else {
					setText += "P~" + texts[254] + "\n";
					setText += "D~" + texts[255];
					DialogBox.dialog.show(setText);
					
				}
			}
		}
        
        //mark entities present this frame
        if(touchedByPlayer||touchedByPenfold) {
			// Set only when someone is near and never cleared here except on opening, so a brief
			// touch still opens the door later.
			wasTouched = true;
			this.touchedByPlayer = touchedByPlayer;
		}

		if(!opened) {
			return;
		}
		
        //level done trigger
        if ( (touchedByPlayer && touchedByPenfold) 
        		|| (touchedByPlayer && World.player.attached) ) {
            World.level.completeLevel();
        }
    }
    
    //unload images 
    public void unload() {
    	 openImage = null;
         closedImage = null;
    }
    
    //open or closed frame 
    public void draw(Graphics graphics) {
    	Image image;
    	if (opened) {
            image = openImage;
        } else {
            image = closedImage;
        }
        graphics.drawImage(image, centerX - TileMap.map.offsetX, bottomY - TileMap.map.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    public boolean isOffscreen() {
		return false;
	}
    
    public void onDestroyed() {}

    //prevent opening
	void lock() {
		latched = true;
	}
}
