/*
 * Loads a level's object list from a ".obj" resource, builds game objects from it, and then
 * updates, draws and queries those objects. loadItems clears the flags, reads the type names and
 * one record per object, and passes the records to buildItems. buildItems sizes the items array
 * through countItems, places the characters held by GameScreen, creates one object per remaining
 * record by type, trims unfilled slots and sorts by ITEM_PRIORITY. The static instance, the items
 * array and the 32 flags are shared state. items must be built before the update, activate or
 * unload calls, and unload clears it again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ItemManager { 

    /**
     * Indexed by object type. sortItems puts lower values first, so a Mine of type 5 (value 5)
     * ends up before a Crate of type 3 (value 30), and type 27 (value -9) comes before both.
     */
    static final byte[] ITEM_PRIORITY = {0, 0, 0, 30, 0, 5, 5, 0, 0, 30, -1, 20, 20, 0, 0, 0, -1, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, -9,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 6,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 30, 30, 30};
    /**
     * Indexed by object type. buildItems only uses it to log, but every type it meets must be a
     * valid index here.
     */
    static final boolean[] SOLID_TYPES = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, true, false, false, true, true, false, false, false,
            false, false, false, true, true, true, true, true, true, true, true, true, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true,
            true, true, true, true, false, false, false, false, false};


    /**
     * buildItems fills it from index 0 with no gaps, so after compactItems it holds no nulls.
     * updateItems, sortItems and the tryActivate methods rely on that.
     */
    GameObject[] items; //item list of active objects.
    GameObject[] pendingItems;
    static ItemManager instance; 			   // singleton
	String[] typeNames;		  // type names read from the level file

    /**
     * Each construction replaces the shared instance with the newest manager.
     */
    ItemManager() {
        instance = this;
    }

    /**
     * Valid indices are 0 to 31. loadItems clears every slot and then sets slot 31.
     */
    boolean[] flags = new boolean[32];
        	
    public void drawOverlay(Graphics g, int camXMin, int camXMax, int camYMin, int camYMax) {

    }

    /**
     * buildItems resets it at the start of every build and sets it when it creates an object of
     * type 14 or 15.
     */
    static boolean hasZipWire = false;
    
    /**
     * Draws the entries of listToDraw in array order, so later entries paint over earlier ones. It
     * does nothing until items has been built.
     */
    public void drawItems(Graphics g, GameObject[] listToDraw, int camXMin, int camXMax, int camYMin, int camYMax) {
        GameObject item;

        if(items == null)
        	return;
        
        for (int i = 0; i < listToDraw.length; i++) {
            item = listToDraw[i];

            if (item == null) {
                continue;
            }

            // Types 14, 27 and 57 are drawn wherever they are. Type 79 is drawn wherever it is
            // only in modes 19 and 1, and otherwise gets the same camera test as every other type.
            switch (item.type) {
                case 14:
                case 27:
                case 57:
                    break;
                case 79:
            		if(LevelCodes.mode == 19 || LevelCodes.mode == 1) {
                    	break;
                    }
                    // otherwise falls through to the visibility check
                default:
                    // The bounds are inclusive. With camXMin 0 and camXMax 240, an item at posX
                    // 240 is drawn and one at 241 is skipped, unless alwaysDraw is set.
                    if (!item.alwaysDraw && (item.posX < camXMin || item.posX > camXMax || item.posY < camYMin || item.posY > camYMax)) {            	
                        continue;
                    }
                    break;
            }

        	// Runs before every paint, so each item starts from the clip that setClipToScreen sets
        	// rather than one a previous paint left.
        	GameUtils.instance.setClipToScreen(g);
            item.paint(g);
        }
    }
    
    /**
     * Decides whether a record needs a slot in items. Types 0 and 1 move existing characters, and
     * registry types are loaded by ObjectTypes. Type 64 still counts here, so buildItems leaves
     * its slot empty.
     */
    boolean isLoadable(short[] arr) {
		short t = arr[0];
		
		if(t == 0)
			return false;
		if(t == 1)
			return false;
		if(ObjectTypes.typeRegistry.indexOf(t) != -1)
			return false;	
		
		return true;		
    }
    
    /**
     * Replaces any previous items array with one slot per loadable record. pendingItems always
     * gets length zero.
     */
    void countItems(short[][] objectData) {
    	int numRegularObjects = 0;
    	int numPendingObjects = 0;
    	
    	for(int i = 0; i < objectData.length; i++) {
    		if(isLoadable(objectData[i])) {
    			numRegularObjects++;
    		}
    	}
    	
    	items = new GameObject[numRegularObjects];
    	pendingItems = new GameObject[numPendingObjects];
    }
    
    /**
     * Calls update on every item in array order, so an entry must never be null.
     */
    public void updateItems(int camXMin, int camXMax, int camYMin, int camYMax) {
        GameObject item;
        if(items == null)
        	return;
        
        int numItems = 0;
        for (int i = 0; i < items.length; i++) {
            item = items[i];
                
                item.update();
            	
            	numItems++;
            }
    }

    // Bubble-sorts the items by the priority of their type.
    void sortItems() {
        boolean unordered = true;
        
        GameObject tempInt;

        while (unordered) {
            unordered = false;
            for (int i = 0; i < items.length - 1; i++) {
                // Swaps only on strictly greater priority, so items of equal priority keep their
                // file order.
                if (ITEM_PRIORITY[items[i].type] > ITEM_PRIORITY[items[i + 1].type]) {
                    tempInt = items[i];
                    items[i] = items[i + 1];
                    items[i + 1] = tempInt;

                    unordered = true;
                }
            }
        }
    }
    
    /**
     * Every record must have at least four entries, since most cases read indices 1 to 3.
     */
    void buildItems(short[][] objectData) { 
    	short t;
        int numObjects = 0;
        hasZipWire = false;

		countItems(objectData);
		for (int i = 0; i < objectData.length; i++) {
		   	short[] objectArray = objectData[i];
		    t = objectArray[0];

	    	if( ObjectTypes.typeRegistry.indexOf(t) != -1) { //Check if the item we encounter was an object from the registry
	    			continue;
	    	} 
	    	
	    	if(SOLID_TYPES[t]) {
	    		GameUtils.log("Loading decoration...");
	    	}
	    	
	    	if (isLoadable(objectArray) && numObjects >= items.length) {
		    }
	        
	        switch (t) {
	            case 0:
	                // Types 0 and 1 reposition objects held by GameScreen and continue, so
	                // numObjects does not advance and no slot is used.
	                GameScreen.dm.setPosition(objectArray[1], objectArray[2]);
	                GameScreen.dm.findWall();
	                continue;
	            case 1:
	                GameScreen.penfold.setPosition(objectArray[1], objectArray[2]);
	                GameScreen.penfold.findWall();
	                continue;
	            case 2:
	                items[numObjects] = new Pipe(objectArray[1], objectArray[2], t);
	                break;
	            case 3:
	            case 67:
	            case 82:
                	items[numObjects] = new Crate(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 4:
	            case 13:
	            case 18:
	            case 19:
	            case 55:
	            case 56:
        			items[numObjects] = new MovingPlatform(objectArray[1], objectArray[2], t, objectArray[3]);
        			break;
	            case 5:
	            case 6:
	            case 58:
	            case 59:
                	items[numObjects] = new Mine(objectArray[1], objectArray[2], t, objectArray[3]);
	                break;
	            case 7:
	            case 66:
	                items[numObjects] = new Ledge(objectArray[1], objectArray[2], t, objectArray[3]);
	                break;
	            case 8:
	            case 83:
            		items[numObjects] = new Door(objectArray[1], objectArray[2], t, objectArray[3]);      
            		break;
	            case 9:
	            case 54:
	            case 81:
					items[numObjects] = new Hopper(objectArray[1], objectArray[2], t, objectArray[3]);
	                break;
	            case 10:
	            	items[numObjects] = new Spring(objectArray[1], objectArray[2], t);
		            break;
	            case 14:
	            case 15:
	                items[numObjects] = new Target(objectArray[1], objectArray[2], t);
                	hasZipWire = true;
	                break;
	            case 16:
                	items[numObjects] = new Shield(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 20:
					items[numObjects] = new Gate(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 21:
	            case 25:
	            	items[numObjects] = new Lift(objectArray[1], objectArray[2], t, objectArray[3]);
	            	break;
	            case 22:
	            case 24:
	            case 68:
	            case 69:
	            case 70:
	            	items[numObjects] = new Gem(objectArray[1], objectArray[2], t, objectArray[3]);
	            	break;
	            case 26:
	            case 28:
	            case 29:
	            case 65:
	            	items[numObjects] = new Barrel(objectArray[1], objectArray[2], t, objectArray[3]);
	            	break;
	            case 27:
	            case 60:
	                items[numObjects] = new Bubble(objectArray[1], objectArray[2], t, objectArray[3]);
	                break;
	            case 30:
	            case 31:
	            case 32:
	            case 33:
	            case 36:
	            case 37:
	                items[numObjects] = new Saw(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 34:
        			items[numObjects] = new Rope(objectArray[1], objectArray[2], t, objectArray[3]);
	                break;
	            case 44:
	            case 45:
                	items[numObjects] = new Bomb(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 57:
					items[numObjects] = new Cannon(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 61:
	            case 62:
	            case 63:
	            case 79:
	            case 80:
                	items[numObjects] = new Enemy(objectArray[1], objectArray[2], t, objectArray[3]);
                	break;
	            case 64:
	            	// The slot that countItems reserved for this record stays null and is removed
	            	// later by compactItems.
	            	GameUtils.log("Skipping pirhana @ " + objectArray[1] + ":" + objectArray[2]);
		            continue;
	            default:
	                GameUtils.log("*** HMM! Items:load: Unhandled type: " + t + " at position: " + i + " - loading Generic. Could be OK!");
	            	// typeNames only has as many entries as loadItems read, so t must be below
	            	// that count.
	            	items[numObjects] = new GenericItem(objectArray[1], objectArray[2], t, typeNames[t]);	   
	            	break;
	        }
	        
	        // Every built object gets its record type here, whatever its constructor did with it.
	        items[numObjects].type = t;
	        numObjects++;
	    }
        // Compacting must come first, because sortItems and the reset loop dereference every
        // entry.
        compactItems();
        
        sortItems();
        
        Game.instance.owner.select(-1);
        for(int i = 0; i < items.length; i++) { 			
        	// Reset runs after sorting, so items are reset in priority order.
        	items[i].reset();
        }
        
        int numUnbeated = 0;
        for(int i = 0; i < Game.instance.statusFlags.length; i++) {
        	// Every flag that holds 4 is reset and counted.
        	if(Game.instance.statusFlags[i] == 4) {
        		Game.instance.statusFlags[i] = 0;
        		numUnbeated++;
        	}
        }
        
        GameUtils.log("Level: " + GameConfig.levelNumber + " Got ZipWire: " + hasZipWire);
        
    }
    
	void compactItems() { 		//Removes trailing null objects from collection
		int totalItems;
		int newItems = 0;
		
		// Counts the leading non-null entries. Because buildItems fills slots contiguously, nulls
		// can only trail. For example, five counted records with one type 64 leave a new array of
		// four.
		for(totalItems = 0; totalItems < items.length && items[totalItems] != null; totalItems++) {
		}
		
		if(totalItems >= items.length) {
			return;												//Array is full.
		} 
		
		GameObject[] newObject = new GameObject[totalItems];
		
		for(int i = 0; i < totalItems; i++) {
			newObject[newItems] = items[i];
			newItems++;		
		}
		
		items = newObject;
	}
    
    /**
     * Returns at the first activatable match and calls onHide on that one item only when hide is
     * set. items must be built.
     */
    boolean tryActivateOfType(boolean hide, int type) {
        int i = 0;
		// Looks for an activatable item whose type differs from the given one
    	while (i < items.length) {
            if(items[i].type == type) {
            	i++;
            	continue;
            }
        	if (items[i].canActivate()) {
                    if (hide) {
                    	items[i].onHide();
                    }
                    return true;
        		}
        	
        	i++;
        }
        return false;
    }
    
    /**
     * Uses the same scan as tryActivateOfType but with the type test reversed, so together the two
     * methods cover every item.
     */
    boolean tryActivateOtherType(boolean hide, int type) {
        int i = 0;
		// Looks for an activatable item of the given type
    	while (i < items.length) {
            if(items[i].type != type) {
            	i++;
            	continue;
            }
        	if (items[i].canActivate()) {
                    if (hide) {
                    	items[i].onHide();
                    }
                    return true;
        		}
        	
        	i++;
        }
        return false;
    } 
    
    boolean tryActivateAny(boolean hide) {
        int i = 0;
		// Looks for any activatable item
    	while (i < items.length) {
        	if (items[i].canActivate()) {
                    if (hide) {
                    	items[i].onHide();
                    }
                    return true;
        		}
        	
        	i++;
        }

        return false;
    }
    
	/**
	 * Every item is checked, but items not of type 14 win over items of type 14. If a Saw and a
	 * Target can both activate, only the Saw is hidden.
	 */
	boolean tryActivateSpecial(boolean hide) {
		
		if(tryActivateOfType(hide, 14))
			return true;
		
		if(tryActivateOtherType(hide, 14))
            return true;
		
        return false;
    }
	
    /**
     * items must be built, or the loop fails on null. Afterwards, drawItems and updateItems return
     * early until the next build.
     */
    public void unload() {
        for (int i = 0; i < items.length; i++) {
        	items[i].unload();
            items[i] = null;
        }
        
        items = null;
    }
    
    void setFlag(int flag, boolean value, GameObject source) {
    	// Assigning the same value again returns before anything changes.
    	if(flags[flag] == value)
    		return;
    		
    	flags[flag] = value;
    }
    
    boolean getFlag(int flag) {
    	return flags[flag];
    }

    void loadItems(String levelName) {
		for(int i = 0; i < 32; i++) {	//Up to 32 flags can be enabled
  	      flags[i] = false;
        }
		// Flag 31 starts every level set and the rest start cleared.
		flags[31] = true;
		
		levelName = levelName + ".obj";
		
		byte[] rawData = GameUtils.readResourceBytes(levelName, this);
		
        try {
	        ByteArrayInputStream is = new ByteArrayInputStream(rawData);
	        DataInputStream in = new DataInputStream(is);
	        short numObjects;
            if (in == null) {
	        	System.out.println("loadItems: Error reading file: " + levelName);
        		return;
        	}
	        		        
    		// The file starts with a short count of type names, each stored as a UTF string. The
    		// default case in buildItems looks these names up by type.
    		short numTypes = in.readShort();
            System.out.println("Got " + numTypes + " object types");
            typeNames = new String[numTypes];
            for(int i = 0; i < numTypes; i++) {
            	typeNames[i] = in.readUTF();
            }

            numObjects = in.readShort();
            System.out.println("Got numObjects: " + numObjects);
            short[][] objectData;
            objectData = new short[numObjects][];
	    	int scaleNum = Game.scaleNum;
	    	int scaleDenum = Game.scaleDen;

            for(int i = 0; i < numObjects; i++) {
			    // Each record is six bytes: a byte type, a short x, a short y and a byte
			    // parameter. It is widened to a four-entry short array.
			    short[] array = new short[4];
			    array[0] = in.readByte();
			    // Multiplies before dividing, in int, then narrows to short. With scaleNum 3 and
			    // scaleDen 2, a stored x of 100 becomes 150.
			    array[1] = (short)(in.readShort() * scaleNum / scaleDenum);
	            array[2] = (short)(in.readShort() * scaleNum / scaleDenum);
			    array[3] = (short)in.readByte();
			    objectData[i] = array;
            }
	        
			// The objects must be built before the registry loads its own records and before
			// enemies are linked.
			buildItems(objectData);
            ObjectTypes.typeRegistry.load(objectData);
            Enemy.linkEnemies();
            
            in.close();
        } catch(Exception e) {
        }
    }
}
