/*
 * Drives an entity that can grab and carry Stage.player2, kick nearby baddies and ride zip lines.
 * load fills the static sprite tables from the boss folder, and several tables reuse one loaded
 * image in more than one slot; unload releases them. Input reaches handleInput through canMove
 * while a grab is held. tryAttack chooses between releasing a zip-line target, setting a zip mode,
 * grabbing an in-range player and kicking. The grabbed and busy flags and grabTarget are the state
 * these paths share, and reset clears them.
 */
import javax.microedition.lcdui.Image;

public class DmBoss extends Entity {
	private static final String[] stringTable = Screen.stringTable;
	
	final int attackSpan;
	static final int[] gaitFrames = {3, 4};
	
	boolean grabbed;
	
	static Image[][] walkSprites = createSprites(2, 1);
	final int[] bobOffsets;
	
	static Image[][] kickSprites = createSprites(2, 2);
	int kickWidth;
	final int[] indexSequence;
	
	static Image[][] clamberSprites = createSprites(2, 5);
	static Image[][] zipUpSprites = createSprites(2, 3);
	static final int[] forwardSequence = {0, 1, 2};
	static final int[] backwardSequence = {2, 1, 0};
	
	static Image[][] zipGoSprites = createSprites(2, 4);
	static final int[] fourFrameSequence = {0, 1, 2, 3};
	
	static Image[][] zipGunSprites = createSprites(2, 4);
	static final int[] fourFrameUpSequence = {0, 1, 2, 3};
	static final int[] reverseSequence = {3, 2, 1, 0};
	
	static Image[][] zipFireSprites = createSprites(2, 6);
	static final int[] oneFrameSequence = {5};
	
	ZipLine grabTarget;
	boolean busy;
	
	static Image[][] carrySprites = createSprites(2, 4);
	
	static Image[][] carryBubbleSprites = createSprites(2, 4);
	boolean showHint;
	
	DmBoss() {
		attackSpan = 5;
		grabbed = false;
		// startKick passes bobOffsets as the kick's frame sequence, so its values 0,1,1,1,0 are
		// frame indices.
		bobOffsets = new int[]{0, 1, 1, 1, 0};
		indexSequence = new int[]{0, 1, 2, 3, 4};
		climbs = true;
	}
	
	public void reset() {
		super.reset();
		
		// showHint starts true only on level 13; damageNearbyBaddies shows the hint once and then
		// clears it.
		if (Level.levelId == 13) {
			showHint = true;
		} else {
			showHint = false;
		}
		
		grabbed = false;
		grabTarget = null;
		busy = false;
	}
	
	public void load() {
		super.load();
		
		// currentWalk is rebuilt with walkSteps frames, and width and height come from its first
		// frame, so the body size follows the walk sprite.
		currentWalk = createSprites(2, walkSteps);
		loadSprites(standSprites, "/DM_stand_", Screen.bossFolder, true);
		loadSprites(currentWalk, "/DM_walk_", Screen.bossFolder, true);
		width = currentWalk[0][0].getWidth();
		height = currentWalk[0][0].getHeight();
		currentSprites = currentWalk;
		// walkSprites and currentWalk now name the same table, and unload passes both to
		// unloadSprites.
		walkSprites = currentWalk;
		loadSprites(deadSprites, "/DM_dead_", Screen.bossFolder, true);
		
		if (idleSprites == null) {
			idleSprites = new Image[idleCount];
		}
		
		Assets.log("DM: LOW HEAP IDLE");
		// Only one idle image is loaded, and every idle slot is pointed at it.
		idleSprites[0] = Assets.loadImage(Screen.bossFolder, "/DM_idle_0.png");
		
		for (int i = 1; i < idleCount; i++) {
			idleSprites[i] = idleSprites[0];
		}
		
		// Four climb slots alternate two images: slots 0 and 2 share one, 1 and 3 the other. The
		// loop then copies row 0 into row 1, so both rows hold the same images.
		climbSprites[0][0] = Assets.loadImage(Screen.bossFolder, "/DM_climb_0.png");
		climbSprites[0][1] = Assets.loadImage(Screen.bossFolder, "/DM_climb_2.png");
		climbSprites[0][2] = climbSprites[0][0];
		climbSprites[0][3] = climbSprites[0][1];
		
		for (int i = 0; i < climbSprites[0].length; i++) {
			climbSprites[1][i] = climbSprites[0][i];
		}
		
		// Throw frames use two loaded images, mirrored into row 1 in the same way; the bubble
		// variant below follows the same pattern.
		throwSprites[0][0] = Assets.loadImage(Screen.bossFolder, "/DM_throw_2.png");
		throwSprites[0][1] = Assets.loadImage(Screen.bossFolder, "/DM_throw_4.png");
		
		for (int i = 0; i < throwSprites[0].length; i++) {
			throwSprites[1][i] = throwSprites[0][i];
		}
		
		throwBubbleSprites[0][0] = Assets.loadImage(Screen.bossFolder, "/DM_throw_bubble_2.png");
		throwBubbleSprites[0][1] = Assets.loadImage(Screen.bossFolder, "/DM_throw_bubble_4.png");
		
		for (int i = 0; i < throwBubbleSprites[0].length; i++) {
			throwBubbleSprites[1][i] = throwBubbleSprites[0][i];
		}
		
		loadSprites(kickSprites, "/DM_kick_", Screen.bossFolder, true);
		kickWidth = 0;
		
		for (int i = 0; i < kickSprites.length; i++) {
			if (kickSprites[0][i].getWidth() > kickWidth) {
				kickWidth = kickSprites[0][i].getWidth();
			}
		}
		// Keeps 80 percent of the widest kick frame found; for example, a 40-pixel frame gives 32.
		kickWidth = kickWidth * 8 / 10;
		
		loadSprites(clamberSprites, "/DM_clamber_", Screen.bossFolder, true);
		
		loadSprites(hitSprites, "/DM_hit_", Screen.bossFolder, true);
		
		loadSprites(zipUpSprites, "/DM_zip_up_", Screen.bossFolder, true);
		loadSprites(zipGoSprites, "/DM_zip_go_", Screen.bossFolder, true);
		loadSprites(zipGunSprites, "/DM_zip_gun_", Screen.bossFolder, true);
		loadSprites(zipFireSprites, "/DM_zip_fire_", Screen.bossFolder, true);
		loadSprites(carrySprites, "/DM_carry_", Screen.bossFolder, true);
		loadSprites(carryBubbleSprites, "/DM_carry_bubble_", Screen.bossFolder, true);
		loadSprites(starSprites, "/DM_stars_", Screen.bossFolder);
	}
	
	public void unload() {
		unloadSprites(standSprites);
		unloadSprites(walkSprites);
		unloadSprites(currentWalk);
		unloadSprites(currentSprites);
		unloadSprites(deadSprites);
		clearSprites(idleSprites);
		unloadSprites(kickSprites);
		unloadSprites(clamberSprites);
		unloadSprites(climbSprites);
		unloadSprites(throwSprites);
		unloadSprites(throwBubbleSprites);
		
		unloadSprites(carrySprites);
		unloadSprites(carryBubbleSprites);
		
		unloadSprites(hitSprites);
		unloadSprites(zipUpSprites);
		unloadSprites(zipGoSprites);
		unloadSprites(zipGunSprites);
		unloadSprites(zipFireSprites);
		super.unload();
	}
	
	/**
	 * True only when canAttack holds and player2 is within one tile of this entity both vertically
	 * and horizontally. For example, with tileSize 16 a horizontal gap of 17 fails.
	 */
	boolean isPlayerInRange() {
		int dist;
		
		if (!canAttack) {
			return false;
		}
		
		if (Math.abs(posY - Stage.player2.posY) > Game.tileSize) {
			return false;
		}
		
		dist = Stage.player2.posX - posX;
		
		if (dist < 0) {
			dist = -dist;
		}
		
		if (dist > Game.tileSize * 1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Snaps player2 onto this entity's position, puts it in the hang state, and plays the grab
	 * animation, using the bubble variant when player2 is carrying.
	 */
	void startGrab() {
		Stage.player2.snapTo(posX, posY);
		Stage.player2.startHang();
		grabbed = true;
		
		if (Stage.player2.carrying) {
			playSequence(grabAnim, throwBubbleSprites, 1);
			
		} else {
			playSequence(grabAnim, throwSprites, 1);
		}
	}
	
	void releaseGrab() {
		// Lets player2 go a third of the body height above the feet and starts its fall.
		Stage.player2.snapTo(posX, posY - height / 3);
		Stage.player2.startFall();
		grabbed = false;
		setSprites((Image[][])null);
	}
	
	/**
	 * Tries to place player2 half a width ahead in the facing direction and a third of the height
	 * up. If clampTo returns a different x, player2 goes straight above instead. For example, posX
	 * 100, width 20 and facing 1 give tx 110; a clamped 105 sends it to 100.
	 */
	void carryPlayerForward() {
		int bx = posX;
		int tx = posX + facing * (width / 2);
		int ty = posY - height / 3;
		int px = clampTo(tx, bx, ty);
		
		if (px != tx) {
			tx = bx;
		}
		
		Stage.player2.snapTo(tx, ty);
		Stage.player2.moveClimb();
	}
	
	/**
	 * Writes the zip mode onto player2, cast to Player, then plays the throw animation, with the
	 * bubble frames when player2 is carrying.
	 */
	void setZip(int mode) {
		((Player)Stage.player2).zipMode = mode;
		
		if (Stage.player2.carrying) {
			playSequence(throwAnim, throwBubbleSprites, 0);
			
		} else {
			playSequence(throwAnim, throwSprites, 0);
		}
	}
	
	/**
	 * Checks run in priority order: a held zip line is released, then a held player gets zip mode
	 * 1, then an in-range player is grabbed. Only when none of these apply does it fall back to a
	 * kick, which also needs canAttack and no pendingTarget.
	 */
	boolean tryAttack() {
		if (stunned) {
			return false;
		}
		
		if (grabTarget != null) {
			releaseGrabbed();
			return true;
		}
		
		if (grabbed) {
			setZip(1);
			return true;
		}
		
		if (!grabbed && isPlayerInRange()) {
			startGrab();
			return true;
		}
		
		if (stunned) {
			return false;
		}
		
		if (!canAttack) {
			return false;
		}
		
		if (grabbed) {
			return false;
		}
		
		if (pendingTarget != null) {
			return false;
		}
		
		startKick();
		return true;
	}
	
	void startKick() {
		playSequence(bobOffsets, kickSprites, 0);
	}
	
	/**
	 * Hits each active object that is on the facing side, or level with posX, and within reach;
	 * every active object is cast to Baddie. For type 80, hitsLeft is raised by one before hitBy,
	 * and on a hint level the first such hit shows the two-line hud message.
	 */
	void damageNearbyBaddies() {
		for (int i = 0; i < World.stage.objects.length; i++) {
			GameObject obj = World.stage.objects[i];
			
			if (!obj.isActive()) {
				continue;
			}
			
			Baddie b = (Baddie)obj;
			int side = Assets.sign(b.posX - posX);
			
			if (side != 0 && side != facing) {
				continue;
			}
			
			if (!inReach(b)) {
				continue;
			}
			
			// pygmy
			if (b.type == 80) {
				b.hitsLeft++;
				
				if (showHint) {
					String s = "";
					s += "C~" + stringTable[244] + "\n";
					s += "D~" + stringTable[245];
					Messages.hud.show(s);
					showHint = false;
				}
			}
			
			b.hitBy(this);
		}
	}
	
	/**
	 * Key 5 attacks, key 3 sets zip mode 3 and key 4 releases the grab. Keys 1 and 2 step left or
	 * right and set facing, but only while grabbed.
	 */
	void handleInput(int key) {
		if (key == 5) {
			tryAttack();
			return;
		}
		
		if (key == 3) {
			setZip(3);
			return;
		}
		
		if (key == 4) {
			releaseGrab();
			return;
		}
		
		// 1 moves left, 2 moves right
		if (key != 1 && key != 2) {
			return;
		}
		
		if (!grabbed) {
			return;
		}
		
		if (key == 1) {
			move(-1, 0, false);
			facing = -1;
			
		} else {
			move(1, 0, false);
			facing = 1;
		}
	}
	
	/**
	 * Blocks input while the throw animation has a pending target. While busy on a zip line it
	 * returns true without acting, and while grabbing it handles the key itself. The base movement
	 * runs only when neither flag is set.
	 */
	public boolean canMove(int key) {
		if (animId == throwAnim && pendingTarget != null) {
			return false;
		}
		
		if (busy) {
			return true;
		}
		
		if (grabbed) {
			handleInput(key);
			return true;
		}
		
		return super.canMove(key);
	}
	
	void startClimb() {
		playSequence(indexSequence, clamberSprites, 0);
	}
	
	/**
	 * Plays the zip-gun frames and sets busy, so canMove swallows input until release clears the
	 * flag.
	 */
	void grab(ZipLine gl) {
		grabTarget = gl;
		playSequence(fourFrameUpSequence, zipGunSprites, 0);
		busy = true;
	}
	
	void release() {
		playSequence(forwardSequence, zipUpSprites, 0);
		busy = false;
	}
	
	void followGrab() {
		// Keeps the body five pixels below the line's y; it needs a non-null grabTarget.
		posY = grabTarget.posY + 5;
	}
	
	/**
	 * Does nothing without a target; otherwise the line is told to release and the reference is
	 * dropped.
	 */
	void dropGrab() {
		if (grabTarget == null) {
			return;
		}
		
		grabTarget.release();
		grabTarget = null;
	}
	
	/**
	 * Keeps posX at least one and a half tiles inside both ends of the line, from grabTarget to
	 * its partner; with tileSize 16, r is 24. It needs a non-null grabTarget.
	 */
	void clampToGrabbed() {
		int r = Game.tileSize * 3 / 2;
		
		if (posX < grabTarget.posX + r) {
			posX = grabTarget.posX + r;
		}
		
		if (posX > grabTarget.partner.posX - r) {
			posX = grabTarget.partner.posX - r;
		}
	}
	
	public String toString() {
		return "DM";
	}

}
