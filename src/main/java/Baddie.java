/*
 * Runs a ground enemy that patrols a floor path, chases and strikes nearby heroes, and is removed
 * after a set number of hits. The constructor loads frames by type. init sets the hit total,
 * staggers the bob phase and finds the floor node and patrol span. tick then drives a three-state
 * machine (0 patrol, 1 chase, 2 cooldown), gated by the knockback and death timers. draw picks a
 * frame from those same timers and launches the chosen hero when a strike's flash ends. A static
 * firstBaddie/nextBaddie chain links the level's hazards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Baddie extends Entity {
	private static final String[] stringTable = GameConfig.labels;
	
	int state;
	String imagePath = null;
	
	int prevX;
	int prevY;
	int kind;
	int frameCount;
	Image[] walkFrames;
	Image[] dieFrames = new Image[2];
	Image idleFrame;
	Image hitFrame;
	Image preHitFrame;
	int flashTimer;
	
	int minX;
	int maxX;
	
	int targetIndex;
	
	int targetY;
	
	int leftLimit;
	int rightLimit;
	
	int nodeIndex;
	
	int origLeft;
	int origRight;
	
	/**
	 * Static and shared by all baddies; each constructor resets it, and init uses it to spread
	 * phase over 0 to 2.
	 */
	static int spawnCounter;
	
	int turnTimer;
	
	static final int pauseTime = GameConfig.inputDelayFrames;
	int pauseTimer;
	
	static final int dieDuration = GameConfig.inputDelayFrames * 2;
	int dieTimer;
	
	static final int hitDuration = GameConfig.inputDelayFrames;
	int hitTimer;
	
	int speed;
	
	int direction;
	int lastDirection;
	Hero target;
	
	int animIndex;
	int yOffset;
	
	static final int hitThreshold = GameConfig.inputDelayFrames;
	int hitCounter;
	int knockbackTimer;
	int health;
	int maxHits;
	int healthBarAlpha;
	
	/**
	 * Head of the hazard chain; each constructor sets it to null, and the first init after that
	 * claims it.
	 */
	static Baddie firstBaddie;
	Baddie nextBaddie;
	
	int waitTimer;
	
	int phase;
	int phaseStep;
	
	/**
	 * Field initializers run after the super constructor, so startY captures the posY that the
	 * super constructor set.
	 */
	int startY = posY;
	static int sharedCounter;
	
	/**
	 * Fills only null slots, so repeat calls keep earlier images, and walkFrames keeps the length
	 * of the first call's max. With max 4, the walk cycle holds each of _walk_0 and _walk_2 for
	 * two slots; other counts load _walk_0 to _walk_(max-1).
	 */
	void loadFrames(String path, int max) {
		frameCount = max;
		
		if (walkFrames == null) {
			walkFrames = new Image[frameCount];
		}
		
		if (max == 4) {
			if (walkFrames[0] == null) {
				walkFrames[0] = GameUtil.loadImage(path + "_walk_0.png");
			}
			if (walkFrames[1] == null) {
				walkFrames[1] = GameUtil.loadImage(path + "_walk_0.png");
			}
			if (walkFrames[2] == null) {
				walkFrames[2] = GameUtil.loadImage(path + "_walk_2.png");
			}
			if (walkFrames[3] == null) {
				walkFrames[3] = GameUtil.loadImage(path + "_walk_2.png");
			}
		} else {
			for (int i = 0; i < frameCount; i++) {
				if (walkFrames[i] == null) {
					walkFrames[i] = GameUtil.loadImage(path + "_walk_" + i + ".png");
				}
			}
		}
		
		// Slot 0 is loaded from _die_0, and the loop below loads _die_1 into slot 1.
		if (dieFrames[0] == null) {
			dieFrames[0] = GameUtil.loadImage(path + "_die_0.png");
		}
		
		for (int i = 1; i < dieFrames.length; i++) {
			if (dieFrames[i] == null) {
				dieFrames[i] = GameUtil.loadImage(path + "_die_" + i + ".png");
			}
		}
		
		// The idle frame reuses the first walk image rather than loading its own.
		if (idleFrame == null) {
			idleFrame = walkFrames[0];
		}
		
		GameUtil.log("Baddie " + path + " loading low heap.");
		
		if (hitFrame == null) {
			hitFrame = GameUtil.loadImage(path + "_hit.png");
		}
		
		if (preHitFrame == null) {
			preHitFrame = GameUtil.loadImage(path + "_pre_hit.png");
		}
	}
	
	Baddie(int x, int y, int t, int k) {
		super(x, y, t);
		firstBaddie = null;
		nextBaddie = null;
		kind = k;
		
		switch (type) {
			case 80:
				loadFrames("/pygmy", 4);
				yOffset = 0;
				break;
			
			case 61:
				loadFrames("/eyeball", 3);
				// Type 61 is raised by half its frame height except on level 22, and the height
				// below includes that raise.
				if (LevelData.currentLevel != 22) {
					yOffset = walkFrames[0].getHeight() / 2;
				}
				break;
			
			case 62:
				loadFrames("/alligator", 4);
				yOffset = 0;
				break;
			
			case 63:
				loadFrames("/toad", 4);
				yOffset = 0;
				break;
			
			case 79:
				loadFrames("/goo", 4);
				yOffset = 0;
				break;
		}
		
		width = walkFrames[0].getWidth();
		height = walkFrames[0].getHeight() + yOffset;
		
		// Pixels moved per tick; for example, tileSize 16 gives 2.
		speed = LevelRenderer.tileSize / 8;
		spawnCounter = 0;
		nodeIndex = -1;
		targetIndex = -1;
	}
	
	/**
	 * Orders the two x ends of path targetIndex, entries 0 and 2, and pulls each in by half the
	 * width so the body stays on the path. For example, ends 200 and 100 with width 20 give 110 to
	 * 190.
	 */
	void computeSpan() {
		short[] data = LevelRenderer.instance.paths[targetIndex];
		
		if (data[0] < data[2]) {
			minX = data[0];
			maxX = data[2];
		} else {
			minX = data[2];
			maxX = data[0];
		}
		
		minX += width / 2;
		maxX -= width / 2;
	}
	
	/**
	 * Looks for a node one tile above the feet and falls back to the node found under the feet. If
	 * neither exists, targetIndex stays negative and tick() does nothing.
	 */
	void findTarget() {
		int y = posY - LevelRenderer.tileSize;
		
		targetIndex = LevelRenderer.instance.levelData.findFloorPath(posX, y, (short)0);
		
		if (targetIndex < 0) {
			if (nodeIndex < 0) {
				return;
			}
			targetIndex = nodeIndex;
		}
		
		// eyeball
		if (targetIndex != nodeIndex || (LevelData.currentLevel == 22 && type == 61)) {
			LevelData.collisionFlags[targetIndex] = 0;
		}
		
		computeSpan();
		
		// A baddie at or past the midpoint heads left, and any other heads right, so it first
		// walks across the longer side.
		int mid = (maxX - minX) / 2 + minX;
		
		if (posX >= mid) {
			direction = -1;
		} else {
			direction = 1;
		}
	}
	
	/**
	 * Works like computeSpan but for nodeIndex. It also keeps the path's y and the unshrunk ends
	 * in origLeft and origRight, which pickTarget uses for its range test.
	 */
	void setPathBounds() {
		short[] data = LevelRenderer.instance.paths[nodeIndex];
		
		if (data[0] < data[2]) {
			leftLimit = data[0];
			rightLimit = data[2];
		} else {
			leftLimit = data[2];
			rightLimit = data[0];
		}
		
		targetY = data[1];
		origLeft = leftLimit;
		origRight = rightLimit;
		
		leftLimit += width / 2;
		rightLimit -= width / 2;
	}
	
	void findNode() {
		nodeIndex = LevelRenderer.instance.levelData.findFloorPath(posX, posY, (short)0);
		
		if (nodeIndex < 0) {
			return;
		}
		
		setPathBounds();
	}
	
	/**
	 * findNode must run before findTarget, because findTarget falls back to nodeIndex.
	 */
	public void init() {
		healthBarAlpha = 0;
		sharedCounter = 0;
		
		if (firstBaddie == null) {
			firstBaddie = this;
		}
		
		turnTimer = 0;
		
		target = null;
		waitTimer = 0;
		
		hitTimer = 0;
		flashTimer = 0;
		
		// hits needed per kind: eyeball, alligator, toad, goo, others
		switch (type) {
			case 61:
				maxHits = 4;
				break;
			
			case 62:
				maxHits = 2;
				break;
			
			case 63:
				maxHits = 3;
				break;
			
			case 79:
				maxHits = 3;
				break;
			
			default:
				maxHits = 5;
				break;
		}
		
		health = maxHits;
		removed = false;
		hitCounter = 0;
		knockbackTimer = 0;
		
		// Stagger bob phases so baddies don't bob in lockstep
		phase = spawnCounter++ % 3;
		// Picks the first bob direction at random, up or down.
		if (GameUtil.randomInt(10) >= 5) {
			phaseStep = 1;
		} else {
			phaseStep = -1;
		}
		
		findNode();
		findTarget();
		
		state = 0;
	}
	
	public boolean canActivate() {
		return false;
	}
	
	/**
	 * phase bounces between 0 and 3 and is added to the sprite y in draw. Past 3 it clamps to 3
	 * and turns down; for example, 0 with step -1 gives -1, which is reset to 1 with step +1.
	 */
	void bobFrame() {
		// Bob at half the game tick rate (one step every 2 ticks)
		if(GameScreen.instance.stateTicks % 2 == 0) return;
		phase += phaseStep;
		
		if (phase > 3) {
			phase = 3;
			phaseStep = -1;
			
		} else if (phase < 0) {
			phase = 1;
			phaseStep = -phaseStep;
		}
	}
	
	/**
	 * Rejects a hero that is dead, removed or flickering; one outside the band from height above
	 * posY down to posY; one wholly past the original path ends; or one whose x nudgeOffEdge would
	 * move. Otherwise it returns the hero.
	 */
	Hero pickTarget(Hero p) {
		if (p.health < 0) {
			return null;
		}
		
		if (p.removed) {
			return null;
		}
		
		if (p.flickerTimer > 0) {
			return null;
		}
		
		if (p.posY < posY - height) {
			return null;
		}
		
		if (p.posY > posY) {
			return null;
		}
		
		if (p.posX + (p.width / 2) < origLeft) {
			return null;
		}
		
		if (p.posX - (p.width / 2) > origRight) {
			return null;
		}
		
		if (nudgeOffEdge(p.posX, posX, posY - LevelRenderer.tileSize) != p.posX) {
			return null;
		}
		
		return p;
	}
	
	/**
	 * The nearer player is tried first, and the other only when the nearer one is rejected. A tie
	 * goes to penfold.
	 */
	void chooseTarget() {
		int dist1 = GameUtil.approxDistance(GameScreen.dm.posX - posX, GameScreen.dm.posY - posY);
		int dist2 = GameUtil.approxDistance(GameScreen.penfold.posX - posX, GameScreen.penfold.posY - posY);
		
		if (dist1 < dist2) {
			target = pickTarget(GameScreen.dm);
			
			if (target != null) {
				return;
			}
			
			target = pickTarget(GameScreen.penfold);
			
		} else {
			target = pickTarget(GameScreen.penfold);
			
			if (target != null) {
				return;
			}
			
			target = pickTarget(GameScreen.dm);
		}
	}
	
	/**
	 * pauseTimer holds the baddie at a span end, and halfway through the pause the direction flips
	 * so it walks back; for example, pauseTime 10 flips at 5. Reaching an end through moveTowards
	 * starts the pause.
	 */
	void patrol() {
		chooseTarget();
		
		if (target != null) {
			startPursuit();
			return;
		}
		
		if (pauseTimer > 0) {
			if (pauseTimer == pauseTime / 2) {
				direction = -direction;
			}
			
			pauseTimer--;
			return;
		}
		
		if (posX < minX) {
			direction = 1;
		} else if (posX > maxX) {
			direction = -1;
		}
		
		int target;
		
		if (direction > 0) {
			target = maxX;
		} else {
			target = minX;
		}
		
		if (!moveTowards(target)) {
			return;
		}
		
		pauseTimer = pauseTime;
	}
	
	void startPursuit() {
		pauseTimer = 0;
		state = 1;
	}
	
	void startIdle() {
		pauseTimer = 0;
		state = 0;
	}
	
	void startCooldown() {
		pauseTimer = 0;
		dieTimer = dieDuration;
		state = 2;
	}
	
	/**
	 * Steps speed pixels toward tx and snaps onto tx on overshoot. For example, posX 99, tx 100
	 * and speed 2 land on 101, which is snapped to 100 and returns true. An exact landing returns
	 * false that tick and true on the next.
	 */
	boolean moveTowards(int tx) {
		if (tx == posX) {
			return true;
		}
		
		int dir = GameUtil.sign(tx - posX);
		
		if (dir != 0) {
			direction = dir;
		}
		
		int s = dir * speed;
		int p = posX;
		p += s;
		posX = p;
		
		if (s < 0) {
			if (p < tx) {
				posX = tx;
				return true;
			}
			
		} else if (s > 0) {
			if (p > tx) {
				posX = tx;
				return true;
			}
		}
		
		return false;
	}
	
	void attackTarget() {
		strike(target);
	}
	
	/**
	 * Starts the flash that draw plays: three pre-hit frames, then one hit frame. The chase pauses
	 * meanwhile, and draw launches the hero when the flash ends.
	 */
	void strike(Hero p) {
		if (p == null) {
			return;
		}
		
		flashTimer = 4;
		
		pauseTimer = pauseTime;
	}
	
	/**
	 * Losing the target sends the baddie to cooldown. With waitTimer reset to 0, the first
	 * decrement drops it below 0, so the strike fires on the first touching tick after any pause.
	 */
	void chase() {
		chooseTarget();
		
		if (target == null) {
			startCooldown();
			return;
		}
		
		direction = GameUtil.sign(target.posX - posX);
		
		if (pauseTimer > 0) {
			pauseTimer--;
			return;
		}
		
		if (target.collidesWith(this)) {
			if (waitTimer == 0) {
				waitTimer = (0);
			}
			
			waitTimer--;
			
			if (waitTimer <= 0) {
				attackTarget();
			}
			
			return;
		}
		
		moveTowards(target.posX);
	}
	
	/**
	 * Counts dieTimer down from dieDuration, twice pauseTime, then returns to patrol.
	 */
	void cooldown() {
		dieTimer--;
		
		if (dieTimer > 0) {
			return;
		}
		
		dieTimer = 0;
		startIdle();
	}
	
	void clampX() {
		if (posX < leftLimit) {
			posX = leftLimit;
		} else if (posX > rightLimit) {
			posX = rightLimit;
		}
	}
	
	/**
	 * Steps the walk frame only on ticks when x changed, wrapping at frameCount.
	 */
	void advanceAnim() {
		if (prevX != posX) {
			animIndex++;
		}
		
		if (animIndex >= frameCount) {
			animIndex = 0;
		}
	}
	
	/**
	 * After die() sets hitCounter to 1, it rises each tick; at hitThreshold hitTimer is set, and
	 * it keeps being reset until updateDeath takes over. Order in tick makes updateDeath run
	 * first.
	 */
	boolean updateHit() {
		if (hitCounter <= 0) {
			return false;
		}
		
		hitCounter++;
		
		if (hitCounter >= hitThreshold) {
			hitTimer = hitDuration;
		}
		
		return true;
	}
	
	/**
	 * Counts hitTimer down and sets removed when it reaches 0. It returns true while the countdown
	 * runs so the rest of tick is skipped.
	 */
	boolean updateDeath() {
		if (hitTimer <= 0) {
			return false;
		}
		
		hitTimer--;
		
		if (hitTimer == 0) {
			removed = true;
		}
		
		return true;
	}
	
	public void tick() {
		if (hitCounter > 0) {
			// eyeball sinks while dying
			if (type == 61) {
				yOffset -= LevelRenderer.tileSize / 8;
			}
			
			if (yOffset < 0) {
				yOffset = 0;
			}
		}
		
		if (removed) {
			return;
		}
		
		// Knockback pushes the body three speeds per tick against its facing, which takeHit set
		// toward the hitter, clamped to the node span; with speed 2 that is 6 pixels.
		if (knockbackTimer > 0) {
			knockbackTimer--;
			posX += -direction * speed * 3;
			clampX();
			return;
		}
		
		if (updateDeath()) {
			return;
		}
		
		if (updateHit()) {
			return;
		}
		
		prevX = posX;
		prevY = posY;
		
		// Without a target path or a floor node, the baddie stays still.
		if (targetIndex < 0) {
			return;
		}
		
		if (nodeIndex < 0) {
			return;
		}
		
		if (type == 61) {
			bobFrame();
		}
		
		// Leaving chase clears the strike countdown, so a later chase strikes on first contact.
		if (state != 1) {
			waitTimer = (0);
		}
		
		switch (state) {
			case 0:
				patrol();
				break;
			
			case 1:
				chase();
				break;
			
			case 2:
				cooldown();
				break;
		}
		
		advanceAnim();
	}
	
	void renderBody(Graphics g) {
		// The death frame index is hitCounter-1 capped at 1, so the first tick draws _die_0 and
		// later ticks draw _die_1. Odd hitTimer values skip drawing, which blinks the body during
		// the removal countdown.
		int idx = hitCounter - 1;
		int maxIdx;
		
		// pygmy
		if (type == 80) {
			maxIdx = 1;
			if (idx > maxIdx) {
				idx = maxIdx;
			}
		} else {
			maxIdx = 1;
			if (idx > maxIdx) {
				idx = maxIdx;
			}
		}
		
		if (hitTimer % 2 != 0) {
			return;
		}
		
		GameUtil.drawSprite(g, dieFrames[idx], posX, posY - yOffset, direction);
		
		int bodyX = posX;
		// alligator
		if (type == 62) {
			// Type 62's shadow is shifted a third of the frame width toward its facing.
			bodyX += direction * dieFrames[0].getWidth() / 3;
		}
		
		Hero.drawShadow(g, bodyX, posY, dieFrames[0].getHeight());
	}
	
	/**
	 * Draws a dark red background one tile wide, with a bright red fill scaled by health over
	 * maxHits; for example, 2 of 4 on a 16-pixel tile fills 8. The colour is capped at 255 while
	 * the counter itself keeps falling.
	 */
	void renderHealthBar(Graphics g) {
		if (type == 80) {
			return;
		}
		
		if (healthBarAlpha <= 0) {
			return;
		}
		
		int bodyX = posX;
		if (type == 62) {
			bodyX += direction * dieFrames[0].getWidth() / 3;
		}
		
		int barTop = posY - walkFrames[0].getHeight();
		int barHeight = 3;
		int barY = barTop - (barHeight + 1) - yOffset;
		int barWidth = LevelRenderer.tileSize;
		int barX = bodyX - barWidth / 2 - LevelRenderer.instance.cameraX;
		barY -= LevelRenderer.instance.cameraY;
		
		GameUtil.setClipScreen(g);
		
		int alpha = healthBarAlpha;
		if (alpha > 255) {
			alpha = 255;
		}
		
		g.setColor(alpha / 2, 0, 0);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(alpha / 1, 0, 0);
		g.fillRect(barX, barY, barWidth * health / maxHits, barHeight);
		// Fades by 20 per frame; takeHit sets 1000, so the bar holds full red about 37 frames
		// before dimming.
		healthBarAlpha -= 20;
	}
	
	public void draw(Graphics g) {
		if (removed) {
			// A removed baddie is still drawn on level 1, unless it is type 80.
			if (LevelData.currentLevel != 1) {
				return;
			}
			
			if (type == 80) {
				return;
			}
		}
		
		if (hitCounter > 0 || hitTimer > 0) {
			renderBody(g);
			return;
		}
		
		if (knockbackTimer > 0) {
			GameUtil.drawSprite(g, dieFrames[0], posX, posY - yOffset, direction);
			renderHealthBar(g);
			return;
		}
		
		// A change of direction shows the idle frame for the next two draws.
		if (direction != lastDirection && turnTimer == 0) {
			turnTimer = 2;
		}
		
		Image frame;
		
		if (flashTimer >= 2) {
			frame = preHitFrame;
			flashTimer--;
			
		} else if (flashTimer > 0) {
			frame = hitFrame;
			flashTimer--;
			
			// The end of the flash is where the strike lands: the current target is launched
			// upward.
			if (flashTimer == 0) {
				chooseTarget();
				
				if (target != null) {
					target.launch(posX, -20);
				}
			}
			
		} else if (turnTimer > 0) {
			frame = idleFrame;
			turnTimer--;
			
		} else {
			frame = walkFrames[animIndex];
		}
		
		GameUtil.drawSprite(g, frame, posX, posY - yOffset + phase, direction);
		
		renderHealthBar(g);
		lastDirection = direction;
	}
	
	/**
	 * Dropping walkFrames makes the next loadFrames allocate it again; dieFrames keeps its array,
	 * and loadFrames refills its null slots.
	 */
	public void freeImages() {
		if (walkFrames != null) {
			for (int i = 0; i < walkFrames.length; i++) {
				walkFrames[i] = null;
			}
			
			walkFrames = null;
		}
		
		if (dieFrames != null) {
			for (int i = 0; i < dieFrames.length; i++) {
				dieFrames[i] = null;
			}
		}
		
		idleFrame = null;
	}
	
	public void activate() {
	}
	
	/**
	 * Ignored while dying, removed or knocked back, so each knockback costs one health at most. It
	 * faces the hitter, starts six ticks of knockback and shows the health bar, and it calls die
	 * at 0; for example, maxHits 2 dies on the second hit.
	 */
	void takeHit(int x) {
		if (health < 0) {
			return;
		}
		
		if (hitCounter > 0) {
			return;
		}
		
		if (removed) {
			return;
		}
		
		if (knockbackTimer > 0) {
			return;
		}
		
		waitTimer = (0);
		flashTimer = 0;
		
		int dir = GameUtil.sign(x - posX);
		
		if (dir != 0) {
			direction = dir;
		}
		
		knockbackTimer = 6;
		healthBarAlpha = 1000;
		health--;
		
		if (health <= 0) {
			die();
		}
	}
	
	void onBumped(Entity obj) {
		takeHit(obj.posX);
	}
	
	/**
	 * Sets health to 0, vibrates for 50 ms and starts hitCounter at 1 only once; tick then runs
	 * the hit and death countdowns.
	 */
	void die() {
		health = 0;
		javax.microedition.lcdui.Display.getDisplay(GameScreen3.midlet).vibrate(50);
		
		if (hitCounter > 0) {
			return;
		}
		
		hitCounter++;
	}
	
	/**
	 * Chains every hazard object of the level into the nextBaddie list starting from firstBaddie; every
	 * hazard object must be a Baddie or the cast throws.
	 */
	static void linkAll() {
		// When firstBaddie itself is among the objects, the last != b check skips linking it to
		// itself.
		Baddie last = firstBaddie;
		
		for (int i = 0; i < Level.instance.objects.length; i++) {
			if (!Level.instance.objects[i].isHazard()) {
				continue;
			}
			
			Baddie b = (Baddie)Level.instance.objects[i];
			
			if (last != null && last != b) {
				last.nextBaddie = b;
			}
			
			last = b;
		}
	}

}
