/*
 * Penfold follows the player, loads and frees its own sprite sets, and can raise a bubble that
 * blocks most of its actions. load() must run before painting, because it fills the frame arrays,
 * takes width and height from the first walk frame and sets the bubbleHeight that paintBubble
 * uses. Two flags drive the bubble. bubbleActive is toggled through updateBubble, startBubble and
 * stopBubble, and bubbleHeld through holdBubble and releaseBubble. On each paint, paintBubble
 * turns these flags into a timer stepping between -1 and 6. clipToTerrain pulls the position back
 * onto map segments after a move, and the stunned flag gates bubble toggling and every direction
 * in isBlocked.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Penfold extends Entity {
	
    final int maxHits;
    
    /**
     * One bob cycle of eight pixel offsets, indexed by the level frame counter, so the painted
     * bubble rises and falls by at most 2 pixels.
     */
    static final int[] bobOffsets = {
    	0, 1, 2, 1, 0, -1, -2, -1
    };
    /**
     * Set by stun and cleared by recover, attach, reset and clearHit; while it is true, isBlocked
     * refuses every direction and updateBubble reports the input as handled without toggling.
     */
    boolean stunned;
    
    /**
     * First entry of animTables in load(); only the two values in the middle are non-zero.
     */
    static final int[] walkTable = {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 1, 1,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0
    };
    /**
     * Second entry of animTables; its values climb to 3 and fall back in pairs before settling at
     * 0.
     */
    static final int[] climbTable = {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0,
    	1, 1,
    	2, 2,
    	3, 3,
    	2, 2,
    	3, 3,
    	2, 2,
    	1, 1,
    	0, 0, 0, 0, 0,0,0,0
    };
    
    static final int[] indexes = {0, 1, 2, 3, 4, 5, 6};
    
    Image[] bubbleFrames;
    /**
     * Bubble opening stage: -1 means closed and not drawn, and 0 to 6 reveals that many plus one
     * sevenths of bubbleHeight in paintBubble.
     */
    int bubbleTimer;
    /**
     * Static, so every instance shares the height read from the first bubble frame at the end of
     * load().
     */
    static int bubbleHeight;
    boolean bubbleActive;
    boolean bubbleHeld;
    static int crawlFrameCount = 4;
    Image[] crawlFrames;
    boolean armed;
    boolean touchingGround;
    /**
     * Loaded only when load() runs on level 1 and nulled by unload, so paintFace depends on that
     * level having loaded them.
     */
    static Image cageImage, faceNormal, faceBlink;
    static Image[] faceYell = new Image[3];
    /**
     * 0 shows the normal or blinking face; a value n above 0 draws faceYell[n-1], so it must stay
     * within 1 to 3.
     */
    static int yellFrame;
    int timer;
    /**
     * Recomputed by every reset and true only on level 1.
     */
    boolean fastMode;
    
    //constructor
    Penfold() {
    	maxHits = 5;
    	stunned = false;
        bubbleFrames = new Image[7];
        crawlFrames = new Image[crawlFrameCount];
    	// Not being large makes ElectricHazard double its damage on level 19 and skip the stun
    	// there.
    	isLarge = false;
    }
    
    //set initial state
    public void reset() {
    	// Base state is reset first so the fields below override whatever it sets.
    	super.reset();
    	
		if(LevelData.levelId == 1) {
			fastMode = true;
		} else {
			fastMode = false;
		}
		
        timer = 0;
        armed = false;
    	touchingGround = false;
    	stunned = false;
    	// -1 keeps paintBubble from drawing anything until the bubble is opened again.
    	bubbleTimer = -1;
    	bubbleActive = false;
    	bubbleHeld = false;
    	// Mode 0 is the non-hit state that isInHitState and clearHit test against.
    	mode = 0;
    }
    
    //load cage and face images
    void loadImages() {
        cageImage = Util.loadImage(Game.resources, "/penfold_cage.png");
        faceNormal = Util.loadImage(Game.resources, "/penfold_cage_face_normal.png");
        faceBlink = Util.loadImage(Game.resources, "/penfold_cage_face_blink.png");
        loadImagesAll(faceYell, "/penfold_cage_face_yell_", Game.resources);
    }
    
    //load main sprite data
    public void load() {
		super.load();
		
    	// Cage and face images exist only on level 1; on other levels they stay unloaded.
    	if(LevelData.levelId==1) loadImages();
        
    	//set frame counts
    	walkFrameCount = 6;
    	idleFrameCount = 5;
    	
    	idleSequence = new int[] { 0, 1, 2 };
    	hitSequence = new int[] { 2 };

        walkSpeed = 1;
    	climbSpeed = 1;

        climbFrameCount = 4;
    	animTables = new int[][] { walkTable, climbTable };
        
        // The grid must exist and be filled before the size lines below, which read
        // walkFrames[0][0].
        walkFrames = createImageGrid(2, walkFrameCount);
        
        loadFrames(walkFrames, "/Penfold_walk_", Game.resources, false);
        loadFrames(hitFrames, "/Penfold_hit_", Game.resources, false);
        
        //use walk frame size
        width = walkFrames[0][0].getWidth();
        height = walkFrames[0][0].getHeight();
        currentFrames = walkFrames;
        loadFrames(deadFrames, "/Penfold_dead_", Game.resources, false);
        
        // All five idle slots point at one loaded image, so the idle animation shows a single
        // picture at the cost of one load.
        if(idleFrames==null) {
        	idleFrames = new Image[idleFrameCount];
        }
        Util.log("PENFOLD: LOW HEAP IDLE");
        //shared image across slots
        idleFrames[0] = Util.loadImage(Game.resources, "/Penfold_idle_0.png");
        for (int i = 1; i<idleFrameCount; i++) {
        	idleFrames[i] = idleFrames[0];
        }
        
        //load bubble frames
        bubbleFrames[0] = Util.loadImage(Game.resources, "/Penfold_bubble_6.png");
        for (int i = 1; i<7; i++) {
        	if(bubbleFrames[i]==null) {
        		bubbleFrames[i] = bubbleFrames[0];
        	}
        }
        
        //climb frames share two images
        crawlFrameCount = 2;
        // Four climb slots alternate between two images in the order 0, 2, 0, 2, and row 1 copies
        // row 0, so both rows show the same frames.
        climbFrames[0][0] = Util.loadImage(Game.resources, "/Penfold_climb_0.png");
        climbFrames[0][1] = Util.loadImage(Game.resources, "/Penfold_climb_2.png");
        climbFrames[0][2] = climbFrames[0][0];
        climbFrames[0][3] = climbFrames[0][1];
        //reuse for all
        for (int i = 0; i<4; i++) {
        	climbFrames[1][i] = climbFrames[0][i];
        }
        
        // Read only after bubbleFrames[0] has been loaded.
        bubbleHeight = bubbleFrames[0].getHeight();
    
		loadFrames(deadFrames, "/Penfold_dead_", Game.resources, false);
        loadFrames(flyFrames, "/Penfold_fly_", Game.resources, false);
		currentFlyFrames = flyFrames;
		loadImagesAll(crawlFrames, "/Penfold_crawl_", Game.resources);
    }
    
    //ground detection 
    void updateGround() {
    	touchingGround = touchesGround(centerX, bottomY);
    }
    
    //unload images
    public void unload() {
	
    	clearFrames(flyFrames);
    	clearFrames(walkFrames);
    	// load() set currentFrames to walkFrames, and both are passed to clearFrames.
    	clearFrames(currentFrames);
		clearFrames(deadFrames);
    	clearAllImages(idleFrames);
    	clearFrames(climbFrames);
		clearAllImages(bubbleFrames);
		clearAllImages(crawlFrames);
    	clearFrames(hitFrames);
		// The cage statics are nulled so that the next level 1 load reloads them.
		cageImage = null;
        faceNormal = null;
        faceBlink = null;
        clearAllImages(faceYell);
    	super.unload();
    }
    
    //bobbing paint offset
    int bobOffset() {
        // For example, a counter of 13 gives index 5 and an offset of -1.
        int index = World.level.frameCounter % bobOffsets.length;
        return bobOffsets[index];
    }
    
    //open bubble
    void startBubble() {
    	// A held bubble already keeps the timer climbing, so starting is ignored; otherwise the
    	// timer restarts at 0 and movement stops.
    	if(bubbleHeld) return;
    	bubbleActive = true;
        bubbleTimer = 0;
        stopMovement();
    }
    
    //enter held-open state 
    void holdBubble() {
    	bubbleHeld = true;
    	// An opening bubble keeps its current stage; only a closed one (-1) restarts at 0.
    	if(bubbleTimer<0) bubbleTimer = 0;
    }

    //release held bubble 
    void releaseBubble() {
    	// This and stopBubble only clear a flag; paintBubble then lowers the timer one stage per
    	// paint until the bubble is closed.
    	bubbleHeld = false;
    }
    
    //release open bubble 
    void stopBubble() {
    	bubbleActive = false;
    }
    
    
    //paint cage face overlay
    void paintFace(Graphics graphics) {
    	Util.drawSprite(graphics, cageImage, centerX, bottomY, Graphics.HCENTER);
        // With a tileSize of 24, the face is drawn 14 pixels above bottomY, scaled the same way
        // for other tile sizes.
        int faceY = bottomY - 14 * TileMap.tileSize / 24;
        
        //select face frame
        Image face = faceNormal;
        if (yellFrame>0) {
        	int index = yellFrame-1;
            face = faceYell[index];
        } else if(World.level.frameCounter%4==0&&Util.random(8)==0) {
        	face = faceBlink;
        }
        Util.drawSprite(graphics, face, centerX, faceY, Graphics.HCENTER);
    }
    
    //render held bubble 
    void paintBubble(Graphics graphics) {
    	int bubbleY = bottomY + baseOffset + bobOffset();
    	
        //raise clip if open
        if(bubbleTimer>=0) {
        	// With a bubbleHeight of 42, timer 0 reveals 6 pixels and timer 6 reveals all 42,
        	// growing upward from the bubble's bottom.
        	int clipHeight = (bubbleTimer+1) * bubbleHeight / 7;
        	int x = centerX - TileMap.map.offsetX;
        	int y = bubbleY - TileMap.map.offsetY;
        	graphics.setClip(0,y-clipHeight,Game.width,clipHeight);
        	graphics.drawImage(bubbleFrames[0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        //open and close bubble animation
        if(bubbleActive||bubbleHeld) {
        	// The timer moves after drawing, so the first paint after opening shows stage 0; the
        	// lines below clamp it to 6 when opening and to -1 when closing.
        	bubbleTimer++;
        } else {
        	bubbleTimer--;
        }
        if(bubbleTimer >= 6) bubbleTimer = 6;
        if(bubbleTimer < 0) {
        	bubbleTimer = -1;
        }
        
    }
    
    void onCollide() {}
    
    //make immobile
    void stun() {
    	stunned = true;
    }
    
    //restore mobility 
    void recover() {
    	stunned = false;
    }
    
    //follow the player
    void syncPosition() {
    	
    	// Copies the player's position and step offset, so Penfold is placed exactly on the
    	// player.
    	centerX = World.player.centerX;
        bottomY = World.player.bottomY;
        stepOffset = World.player.stepOffset;

    }
    
    void attach() {
        stunned = false;
        
        // Door.update accepts the player being attached as the companion's presence, so clearing
        // the flag here changes how the level completes.
        World.player.attached = false;
        TileMap.map.carried = this;
        
        refreshState();
    }
    
    /**
     * Sweeps the box from (originX, originY) to (centerX, bottomY) against every solid segment,
     * skipping kinds 2 and 3 and the segment being ignored. A hit on a sloped or flat edge snaps
     * bottomY onto the line. Moving up, that hit sets moveResult to slideState; moving down, it
     * lands the entity. Either way the method returns at the first such edge. A vertical edge
     * instead pushes centerX one pixel back to its side and scanning goes on.
     */
    void clipToTerrain(int originX, int originY) {
        hitSegment = -1;
        short[][] segments = TileMap.map.segments;
        int dirX = Util.sign(centerX - originX);
        int dirY = Util.sign(bottomY - originY);
        
        //treat no vertical motion as upward
        if(dirY==0) {
        	dirY = -1;
        }

        // When moving down, the sweep is stretched: 1 pixel at each end while flying, otherwise 4
        // up and 2 down.
        if (dirY > 0) {
            if (flying) {
                originY--;
                bottomY++;
            } else {
                originY -= 4;
                bottomY += 2;
            }
        }
        int left, right, top, bottom;
        if (centerX < originX) {
            left = centerX;
            right = originX;
        } else {
            left = originX;
            right = centerX;
        }
        if (bottomY < originY) {
            top = bottomY;
            bottom = originY;
        } else {
            top = originY;
            bottom = bottomY;
        }
        int ignoredSegment = this.ignoredSegment;
        // The ignored segment is honoured only while ignoreCount is positive.
        if (ignoreCount <= 0) {
            ignoredSegment = -1;
        }
        // Kept so that a flying landing on a slope can undo horizontal motion.
        int savedX = originX;

        //iterate active segments
        for (int i = 0; i < segments.length; i++) {
        	
            if (i == ignoredSegment) {
            	continue;
            }
            
        	if(!TileMap.map.solid[i]) {
        		continue;
        	}

        	short kind = TileMap.map.kinds[i];
        	if(kind==2) {
        		continue;
        	}
        	if(kind==3) {
        		continue;
        	}
            
            short[] segment = segments[i];
            // Segments store x, y pairs; a length of 6 gives a pointCount of 4, so n takes 0 and 2
            // and two edges are tested.
            int pointCount = segment.length - 2;

            //check point pairs
            for (int n = 0; n < pointCount; n += 2) {
                short prevX = segment[n];
                short prevY = segment[n + 1];
                short nextX = segment[n + 2];
                short nextY = segment[n + 3];
                // Moving up, flat edges count only if the kind is 1; moving down, flat edges of
                // kind 1 are passed through.
                if (prevY == nextY && (dirY < 0 ? kind != 1 : kind == 1)) {
                    continue;
                }
                if (Util.geometry.segmentsIntersect(left, top, right, bottom, prevX, prevY, nextX, nextY)) {
                    // Moving up across a slope, an edge counts only when dirX equals the negated
                    // sign of dx*dy. An edge from (0,0) to (10,10) has sign +1, so only leftward
                    // motion (dirX -1) can hit it; no horizontal motion never hits.
                    if (prevX != nextX && prevY != nextY && dirY < 0 &&
                    		dirX != -Util.sign((nextX - prevX) * (nextY - prevY))) {
                        continue;
                    }
                    if (Util.geometry.overlapsSegment(originX, originY, centerX, bottomY, 
                    		prevX, prevY, nextX, nextY)) {
                        hitSegment = i;
                        int dx = nextX - prevX;
                        if (dx != 0) {
                            int dy = nextY - prevY;
                            //snap to surface
                            bottomY = prevY + dy * (centerX - prevX) / dx - dirY;
                            
                            //ceiling 
                            if (dirY < 0) {
                                moveResult = slideState;
                                moveCounter = 0;
                                return;
                            }

                            //land
                            if (LevelData.switchFlags[i] == 1) {
                                triggered = true;
                            }
                            if (dy != 0 && flying) {
                                centerX = savedX;
                            }
                            landOnSurface();
                            moveResult = 0;
                            return;
                        }
                        
                        //vertical wall
                        if (centerX < originX) {
                            centerX = prevX + 1;
                        } else if (centerX > originX) {
                            centerX = prevX - 1;
                        }
                        if (mode != 0) {
                            stepCount = 0;
                        }
                        onLedge = false;
                    }
                }
            }
        }
    }
    
    //toggle bubble when unlocked
	boolean updateBubble() {
        // Returns true when the input was handled (stunned, or the bubble was toggled) and false
        // when the bubble is locked.
        if(stunned) {
        	return true;
        }
        
        if (isUnlocked()) {
        	//toggle bubble
            if (!bubbleActive) {
                startBubble();
            } else {
                stopBubble();
            }
        } else {
           return false;
        }
        return true;
    }
	
	//stunned blocks all actions, bubble blocks all but 5
    public boolean isBlocked(int dir) {
        if(stunned) {
        	return true;
        }
        // Direction 5 is the only one still allowed while the bubble is up.
        if (bubbleActive && dir != 5) {
            return true;
        }
        return super.isBlocked(dir);
    }
    
    public String toString() {
        return "Penfold";
    }
    
    //Penfold state checks
	boolean isInHitState() {
		
		// Modes 3 and 1 both count as being hit.
		if(mode==3) {
			return true;
		}
		if(mode==1) {
			return true;
		}
		
		return false;
	}
	
	//flag and difficulty check
	boolean isUnlocked() {
		
		// Both the badge and a difficulty of at least 3 are needed.
		if(!hasBadge){
			return false;
		}	
		if(Game.difficulty>=3) {
			return true;
		}
		return false;
	}
	
	//reset hit and restore mobility 
	void clearHit() {
		
		// Acts on the global World.penfold whichever instance it is called on; the camera is
		// refreshed only when another entity is the current one.
		if(((Penfold)World.penfold).mode != 0) {
			((Penfold)World.penfold).mode = 0;
			World.penfold.recover();
			if (World.current != World.penfold) {
				World.level.updateCamera();
			}
		}
	}
	
}
