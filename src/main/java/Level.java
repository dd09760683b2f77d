import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Level {

	Entity[] objects; // Entities in the level
	/**
	 * Indexed by object type, 0 to 83. Types marked true are never instantiated by loadObjects.
	 */
	private static boolean[] isDecoration = {
		false, // 0 // Spawn
		false, // 1 // Alt Spawn
		false, // 2 // Text Door
		false, // 3 // Pressure Switch
		
		false, // 4 // Electric Beam
		false, // 5 // Switch
		false, // 6 // Switch
		false, // 7 // Moving Platform
		
		false, // 8 // Marker
		false, // 9 // Info Popup
		false, // 10 // Ladder
		false, // 11
		false, // 12
		
		false, // 13
		false, // 14 // Zip-Line Hook
		false, // 15 // Zip-Line Hook
		false, // 16 // Door
		false, // 17
		
		false, // 18
		false, // 19
		false, // 20
		false, // 21 // Trapdoor
		false, // 22
		
		false, // 23
		false, // 24
		false, // 25 // Trapdoor
		false, // 26 // Vent Up
		false, // 27
		
		false, // 28 // Vent Right
		false, // 29 // Vent Left
		false, // 30 // Mirror
		false, // 31 // Mirror
		false, // 32 // Mirror
		
		false, // 33 // Mirror
		false, // 34 // Teleporter
		true, // 35
		false, // 36 // Mirror
		false, // 37 // Mirror
		
		true, // 38
		true, // 39
		false, // 40
		false, // 41
		false, // 42
		
		false, // 43
		false, // 44
		false, // 45
		true, // 46
		true, // 47
		
		true, // 48
		true, // 49
		true, // 50
		true, // 51
		true, // 52
		
		true, // 53
		true, // 54
		false, // 55
		false, // 56
		false, // 57 // Light Shaft
		
		false, // 58
		false, // 59
		false, // 60
		false, // 61
		false, // 62
		
		false, // 63
		false, // 64
		false, // 65
		false, // 66
		false, // 67
		
		false, // 68
		false, // 69
		false, // 70
		true, // 71
		true, // 72
		
		true, // 73
		true, // 74
		true, // 75
		true, // 76
		true, // 77
		
		true, // 78
		false, // 79
		false, // 80
		false, // 81
		false, // 82
		
		false // 83
	};
	/**
	 * Depth key per type, used only by sortByDepth. Types with lower values end up earlier in
	 * objects and so tick earlier in update.
	 */
	private static byte[] depthKeys = {
		0,0,0,30,0,5,5,0,0,30,-1,20,20,0,0,0,-1,10,0,0, // 20
		0,0,0,0,0,0,0,-9,0,0,0,0,0,0,0,0,0,0,0,0, // 40
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5,5, // 60
		0,0,0,6,0,0,0,0,0,0,0,0,0,0,0,0,0,30,0,0, // 80
		0,30,30,30 // 84
	};
	
	private String[] typeNames; // Object names
	static Level instance;
	
	/**
	 * One flag per index 0 to 31; load clears them all and sets 31.
	 */
	boolean[] flags = new boolean[32];
	
	Level() {
		instance = this;
	}
	
	public final void render(Graphics g, Entity[] others, int viewLeft, int viewRight, int viewTop, int viewBottom) {
		if(objects == null) return;
		
		for(int i = 0; i < others.length; i++) {
			Entity o = others[i];
			if(o == null) continue;
			// These types are drawn even when outside the view
			if(o.type != 14 && o.type != 26 && o.type != 27 && o.type != 28 && o.type != 29 && o.type != 57 && o.type != 65 && !(o.type == 79 && (LevelData.currentLevel == 19 || LevelData.currentLevel == 1))) 
			if(o.posX < viewLeft || o.posX > viewRight || o.posY < viewTop || o.posY > viewBottom) continue;
			GameUtil.setClipScreen(g);
			o.draw(g);
			
		}
		
	}
	
	public final void update() {
		if(objects == null) return;
		for(int i = 0; i < objects.length; i++) {
			objects[i].tick();
		}
	}
	
	/**
	 * Bubble sort, ascending by depthKeys. It swaps only on strictly greater, so equal keys keep
	 * load order, and negative sizes such as -9 sort ahead of 0.
	 */
	private void sortByDepth() {
		
		boolean swapped = true;
		while(swapped) {
			swapped = false;
			for(int i = 0; i < objects.length-1; i++) {
				if(depthKeys[objects[i].type] > depthKeys[objects[i+1].type]) {
					Entity oA = objects[i];
					objects[i] = objects[i+1];
					objects[i+1] = oA;
					swapped = true;
				}
			}
		}
	}
	
	private void loadObjects(short[][] arrs) {
		
		int objCount = 0; // Get number of items
		for(int i = 0; i < arrs.length; i++) {
			// The count excludes only spawns and items, so decorations and the other skipped types
			// leave empty slots at the end.
			if(arrs[i][0] == 0 || arrs[i][0] == 1 || ItemList.itemType(arrs[i][0]) != -1) continue;
			objCount++;
		}
		objects = new Entity[objCount]; // Array of objects
		
		
		int objIndex = 0;
		for(int i = 0; i < arrs.length; i++) {
			short arr[] = arrs[i];
			short type = arr[0]; // Type
			
			if(ItemList.itemType(type) != -1) continue;
			
			if(isDecoration[type]) GameUtil.log("Loading decoration...");
			if(isDecoration[type]) {
				GameUtil.log("Skipping decorative object type: " + type + " at pos: " + arr[1] + ":" + arr[2]);
				continue;
			}
			
			switch(type) {
			case 0: // Main start
				GameScreen.dm.setSpawn(arr[1], arr[2]);
				GameScreen.dm.restoreSpawn();
				continue;
				
			case 1: // Alt Start
				GameScreen.penfold.setSpawn(arr[1], arr[2]);
				GameScreen.penfold.restoreSpawn();
				continue;
			case 2:
				objects[objIndex] = new TriggerDoor(arr[1], arr[2], type);
				break;
			case 3:
			case 67:
			case 82:
				objects[objIndex] = new PressureSwitch(arr[1], arr[2], type, arr[3]);
				break;
			case 4:
			case 13:
			case 18:
			case 19:
			case 55:
			case 56:
				objects[objIndex] = new ElectricBeam(arr[1], arr[2], type, arr[3]);
				break;
			case 5:
			case 6:
			case 58:
			case 59:
				objects[objIndex] = new SwitchObject(arr[1], arr[2], type, arr[3]);
				break;
			case 7:
			case 66:
				objects[objIndex] = new MovingPlatform(arr[1], arr[2], type, arr[3]);
				break;
			case 8:
			case 83:
				objects[objIndex] = new Marker(arr[1], arr[2], type, arr[3]);
				break;
			case 9: // Info Popup
			case 54:
			case 81:
				objects[objIndex] = new InfoPopup(arr[1], arr[2], type, arr[3]);
				break;
			case 10: // Ladder
				objects[objIndex] = new Ladder(arr[1], arr[2], type);
				break;
			case 14: // Zip Hook
			case 15: // Zip Hook
				objects[objIndex] = new ZipHook(arr[1], arr[2], type);
				break;
			case 16: // Door
				objects[objIndex] = new DoorObject(arr[1], arr[2], type, arr[3]);
				break;
			case 20:
			case 22:
			case 24:
			case 27:
			case 44:
			case 45:
			case 60:
			case 68:
			case 69:
			case 70:
				continue;
			case 21: // Trapdoor
			case 25: // Trapdoor
				objects[objIndex] = new Trapdoor(arr[1], arr[2], type, arr[3]);
				break;
			case 26: // Vent Up
			case 28: // Vent Right
			case 29: // Vent Left
			case 65:
				objects[objIndex] = new Vent(arr[1], arr[2], type, arr[3]);
				break;
			case 30: // Mirror
			case 31: // Mirror
			case 32: // Mirror
			case 33: // Mirror
			case 36:
			case 37:
				GameUtil.log("Not instantiating mirror.");
				continue;
			case 34: // Teleporter
				objects[objIndex] = new Teleporter(arr[1], arr[2], type, arr[3]);
				break;
			case 57: // Light Shaft
				GameUtil.log("Not instantiating light shaft.");
				continue;
				
			case 61:
			case 62:
			case 63:
			case 79:
			case 80:
				objects[objIndex] = new Baddie(arr[1], arr[2], type, arr[3]);
				break;
			case 64: // Pirhana
				GameUtil.log("Skipping pirhana @ " + arr[1] + ":" + arr[2]);
				continue;
			default:
				// typeNames comes from the same file, so its count must exceed any type that
				// reaches here.
				objects[objIndex] = new WorldObject(arr[1], arr[2], type, typeNames[type]);
				break;
			}
			
			// Set again after construction so every entity carries the file type, whatever its
			// constructor stored.
			objects[objIndex].type = type;
			
			objIndex++;
		}
		
		// Trim before sorting: the sort reads objects[i].type, and a trailing null left by a
		// skipped type would throw there and in the update loop below.
		trimObjects();
		
		sortByDepth();
		
		LevelRenderer.instance.levelData.sortPaths(-1);
		
		// Each object gets one init after sorting, in depth order.
		for(int i = 0; i < objects.length; i++) {
			objects[i].init();
		}
		
		for(int i = 0; i < LevelRenderer.instance.pathKinds.length; i++) {
			if(LevelRenderer.instance.pathKinds[i] == 4) LevelRenderer.instance.pathKinds[i] = 0;
		}
	}
	
	/**
	 * Filled slots are always contiguous at the front because objIndex advances only after a
	 * store, so copying up to the first null keeps every object. A full or empty array is kept as
	 * is.
	 */
	private void trimObjects() {
		// Find index of first null object
		int first = 0;
		for(first = 0; first < objects.length; first++) if(objects[first] == null) {
			break;
		}
		if(first >= objects.length) return;

		// Copy the filled part into a shorter array
		Entity[] oA = new Entity[first];
		first = 0;
		for(int i = 0; i < oA.length; i++) {
			oA[first] = objects[i];

			first++;
		}
		objects = oA;
	}
	
	final boolean hasActiveObject(boolean player) {
		for(int i = 0; i < objects.length; i++) {
			if(objects[i].canActivate()) return true;
		}
		return false;
	}
	
	/**
	 * Resets the first blocking object that isn't a zip hook. Hooks (type 14) are reached only
	 * when nothing else blocks.
	 */
	final boolean tryActivate(boolean player) {
		boolean activated = false;
		for(int i = 0; i < objects.length; i++) {
			if(objects[i].type == 14 || !objects[i].canActivate()) continue;
			objects[i].activate();
			activated = true;
			break;
		}
		if(activated) return true;
		
		// Zip hooks are only tried when nothing else responded
		for(int i = 0; i < objects.length; i++) {
			if(objects[i].type != 14 || !objects[i].canActivate()) continue;
			objects[i].activate();
			activated = true;
			break;
		}
		return activated;
	}
	
	/**
	 * freeImages runs before each slot is cleared; for Vent it drops the shared images so the next
	 * level reloads them.
	 */
	public final void dispose() {
		for(int i = 0; i < objects.length; i++) {
			objects[i].freeImages();
			objects[i] = null;
		}
		objects = null;
	}
	
	final void setFlag(int i, boolean v, Entity o) {
		if(flags[i] == v) return;
		
		flags[i] = v;
	}
	
	final boolean getFlag(int i) {
		return flags[i];
	}
	
	/**
	 * Object file layout: a short type-name count, that many UTF names, a short object count, then
	 * per object a signed byte type, short x, short y and byte id. Flags are all cleared except
	 * 31, which starts set.
	 */
	final void load(String name) {
		
		for(int i = 0; i < 32; i++) flags[i] = false;
		flags[31] = true;
		
		byte[] b = GameUtil.readResourceBytes(name + ".obj", this);
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dais = new DataInputStream(bais);
			
			short numTypes = dais.readShort(); // First n items define object names
			System.out.println("Got " + numTypes + " object types");
			typeNames = new String[numTypes];
			for(int i = 0; i < numTypes; i++) {
				typeNames[i] = dais.readUTF();
			}
			short numObjects = dais.readShort();
			System.out.println("Got numObjects: " + numObjects);
			short objArrs[][] = new short[numObjects][];
			
			int sizeX = LevelRenderer.tileSize;
			int sizeY = LevelRenderer.gridSpacing;
			
			for(int i = 0; i < numObjects; i++) {
				short objArr[] = new short[4];
				
				// readByte is signed, so types above 127 come out negative. Every type must stay
				// below 84 to index isDecoration and depthKeys.
				objArr[0] = (short) dais.readByte();
				// Multiplying before dividing keeps precision: with tileSize 8 and gridSpacing 16,
				// a stored 40 becomes 40*8/16 = 20.
				objArr[1] = (short) (dais.readShort() * sizeX / sizeY);
				objArr[2] = (short) (dais.readShort() * sizeX / sizeY);
				objArr[3] = (short) dais.readByte();
				
				objArrs[i] = objArr;
			}
			loadObjects(objArrs); // First - creates all the objects
			ItemList.instance.loadItems(objArrs);
			
			// Linking runs last, once every object and item from the file exists.
			Baddie.linkAll();
			
			dais.close();
		} catch(Exception e) {
			
		}
	}
	
}
