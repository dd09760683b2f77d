/*
 * Map hazard driven by a timer or a switch that shocks the player, Penfold and any baddies inside
 * its rectangle while it is live. Each update works out the power state and, when live, runs
 * overlaps and zap for the two characters and zapObjectsInRect for baddies. The inverted flag
 * decides which state is live: normal hazards shock when unpowered and inverted ones when powered.
 * draw follows the same rule, so a hazard is visible exactly when it can shock. Images are static
 * and shared across instances, and each is loaded once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ElectricHazard extends GameObject {

	boolean powered, wasPowered;
	static Image horizImage;
	static Image vertImage;
	static Image museumSparkImage;
	Image currentImage;
    boolean vertical, timed, inverted;
    int left, right, top, bottom;
    /**
     * Static, so reset clears it for every hazard at once.
     */
    static boolean hitThisFrame = false;

    //load variant image
    void loadImage() {
        
    	if (vertical) {
            if (vertImage == null) {
                vertImage = Util.loadImage("/elec_vert.png");
            }
            currentImage = vertImage;
        } else {
        	// Level 19 loads two spark images, and draw alternates between them on even and odd
        	// frames.
        	if(LevelData.levelId==19) {
	        	if (horizImage == null) {
	        		horizImage = Util.loadImage("/museum_spark.png");
	            }
	        	
	        	if (museumSparkImage == null) {
	        		museumSparkImage = Util.loadImage("/museum_spark2.png");
	            }
	        } else {
	            if (horizImage == null) {
	                horizImage = Util.loadImage("/elec_hoz.png");
	            }
	        }
            currentImage = horizImage;
        }
        width = currentImage.getWidth();
        height = currentImage.getHeight();
    }

    //hazard variant and timing
    ElectricHazard(int xTile, int yTile, int gameObjectType, int param) {
        super(xTile, yTile, gameObjectType);
        
        // Cases 19 and 18 mark the hazard as timed and then fall through to set the orientation;
        // unlisted types stay horizontal and switch-controlled.
        switch(type) {
        //timed vertical
        case 19:
        	timed = true;
        case 4:
        case 56:
        	vertical = true;
        	break;
        //timed horizontal
        case 18:
        	timed = true;
        case 13:
        case 55:
        	vertical = false;
        	break;
        default:
        	break;
        }
        
        if(type==56 || type==55) {
        	inverted = true;
        } else {
        	inverted = false;
        }
        
        // For timed hazards, param is the phase (0 or 1) that counts as powered; otherwise it is
        // the switch index that update reads.
        frame = param;
        loadImage();
        
        //bounds
        left = centerX - currentImage.getWidth()/2;
        right = centerX + currentImage.getWidth()/2;
        top = bottomY - currentImage.getHeight()/2;
        bottom = bottomY + currentImage.getHeight()/2;
    }
    
    //clear power state
    public void reset() {
    	powered = false;
        hitThisFrame = false;
    }
    
    //discard images 
    public void unload() {
    	 horizImage = null;
    	vertImage = null;
    }
    
    //alternate bolt frames on museum level
    public void draw(Graphics graphics) {
    	
    	// Even frames give 0, which is later turned into -1, so non-museum bolts flip direction
    	// every frame.
    	int spread = World.level.frameCounter%2;
    	
    	if(LevelData.levelId==19) {
    		
    		// On level 19 some frames are skipped at random, so the spark flickers.
    		if(Util.random(10)>5) {
    			return;
    		}
    		
    		if(centerX>TileMap.tileSize*2) {
    			spread = -1;
    		} else {
    			spread = 1;
    		}
    		
    		if(!vertical && World.level.frameCounter%2==0) {
    			currentImage = horizImage;
    		} else if(!vertical) {
    			currentImage = museumSparkImage;
    		}
    	}
    	
        if(inverted) {
        	if(!powered) {
        		return;
        	}
        } else {
        	if(powered) {
        		return;
        	}
        }
        
        if(spread==0) spread = -1;
        
        Util.drawMirrored(graphics, currentImage, centerX, bottomY, spread);
    }
    
    //hazard shock check 
    boolean overlaps(Entity le) {
    	//collision disabled 
        if(Entity.collisionsDisabled) {
        	return false;
        }
        
        //hitbox
        int quarter = le.width / 4;
        int left1 = le.centerX - quarter;
        int right1 = le.centerX + quarter;
        int left2 = centerX - width / 2;
        int right2 = centerX + width / 2;
        
        if(left2 > right1) {
        	return false;
        }
        if(right2 < left1) {
        	return false;
        }
        
        int top1 = le.bottomY - le.height;
        int bottom1 = le.bottomY;
        int inset = TileMap.tileSize / 2;
        top1 = top1 + inset;
        bottom1 = bottom1 - inset;
        int top2 = bottomY - height / 2;
        int bottom2 = bottomY + height / 2;
        
        if(top2 > bottom1) {
        	return false;
        }
        if(bottom2 < top1) {
        	return false;
        }
        return true;
    }
    
    //apply shock to entity
    void zap(Entity le) {
        
    	//invulnerable
    	if(le.immunity>0) {
            return;
        }
        
        if(le.dead) {
        	return;
        }
        
        // Base damage is -10, doubled to -20 on level 19 for entities that are not large, and cut
        // to 0 while the entity is already stunned.
        int damage = -10;
        //escalate on museum level
		if(LevelData.levelId==19&&!le.isLarge) {
			damage = damage * 2;
		}
		
		if(le.stunTimer>0) {
			damage = 0;
		}
        
        //vertical hazard
        if (vertical) {
        	// Vertical hazards always apply the hit without the checks below.
        	le.applyHit(damage);
        } else {
        	//stunned 
        	if(le==World.penfold&&World.penfold.stunned) {
        		return;
        	}
        	//triggered
			if(le.triggered) {
				le.stopFalling();
				le.knockBack(damage);
				//bubbled
			} else if(le==World.penfold&&World.penfold.bubbleActive) {
            	return;
            //armored
            } else if(le.armor>0) {
            	if (le.stunTimer > 0) {                
          		  return;
          	  }
            	le.applyHit(damage);
            //apply shock and stun 
            } else {
            	le.applyKnock(damage);
            	//variation on museum level
            	if (!(LevelData.levelId==19&&!le.isLarge)) {
            		le.startStun();
            	}
            }
        }
    }
    
    //hit baddies overlapping hazard rect 
    void zapObjectsInRect() {
        for (Baddie baddie = Baddie.firstBaddie; baddie != null; baddie = baddie.nextBaddie) {
            if (baddie.dead)
            	continue;
            if (baddie.getLeft() > right || baddie.getRight() < left 
            		|| baddie.getTop() > bottom || baddie.getBottom() < top)
            	continue;
            baddie.takeHitAt(baddie.centerX, baddie.bottomY);
        }
    }

    //sync power state and apply
    public void update() {
    	boolean oldPowered = powered;
    	boolean newPowered;
    	
    	//timed set interval
    	if(timed) {
    		// With a frameDivisor of 10, a counter of 25 gives 2 % 2 = 0, so a hazard with a frame
    		// of 0 is powered.
    		int timeCheck = (World.level.frameCounter/Game.frameDivisor) % 2;
            newPowered = frame==timeCheck;
    	//switch controlled 
    	} else {
    		newPowered = SwitchBank.switches.isSwitchOn(frame);
    	}
    	
    	// When a switch turns on, only wasPowered is recorded and the method returns, so powered
    	// takes the new state one update later.
    	if(!timed && wasPowered != newPowered) {
    		if(newPowered) {
    			wasPowered = newPowered;
    			if(LevelData.levelId!=19) {
    				TileMap.map.markHazardChanged(this);
    			}
                return;
            }
        }
    	
    	powered = newPowered;
        wasPowered = powered;
    	
        if(inverted) {
        	if(!powered) {
        		return;
        	}
        } else {
        	if(powered) {
        		return;
        	}
        }
        
        //check player and Penfold
        if(overlaps(World.player)) zap(World.player);
        if(overlaps(World.penfold)) zap(World.penfold);
        zapObjectsInRect();
    }
    
    public boolean isOffscreen() {
		return false;
	}
    
    public void onDestroyed() {}
}
