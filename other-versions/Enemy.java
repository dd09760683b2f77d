/*
 * Runs every enemy in a level, both the ordinary walkers that patrol, chase, rest and get knocked
 * back along a platform, and four special variants that the constructor picks from the type and
 * Level.number: a flying messenger (stiletto), a pillar-hopping spitter (megatoad), a machine boss
 * (ckbad) fed by bombs, and a hovering shooter with a hatch (greenback). The constructor loads
 * images and sets sizes, reset() sets per-life values, and each frame updateEnemy() and draw()
 * send control to the variant's own update and draw methods. Static fields hold the single
 * instance of each special variant, shared image caches, and the bomb drop queue, so bombs read
 * the ckbad's state and platform. Shots live in three parallel slots per instance that the
 * spitting and hatch bosses share through shootAt, updateShots and drawShots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends GameObject
{
	/**
	 * Dialogue lines are picked from this table by fixed index and joined with newlines, each with
	 * a short prefix before "~", for Message.instance.showText.
	 */
	private static final String[] MESSAGES = GameConfig.texts;
	/**
	 * Meaning depends on the variant: walkers use 0 patrol, 1 chase, 2 rest; megatoad runs 0 to
	 * 13; greenback and ckbad use 0 to 3; stiletto uses 0 hidden, 1 descending, 2 hovering, 3
	 * leaving.
	 */
	int state;
	/**
	 * Shared Y that the stiletto descends to, set by resetStiletto and appear relative to player1.
	 */
	static int stilettoTargetY;
	static final int STILETTO_SPEED = Game.tileSize / 4;
	String pendingMessage = null;
	static Image stilettoStandImage = null;
	static Image stilettoFlyImage = null;
	/**
	 * Two flame frames that drawStiletto alternates by tick parity.
	 */
	static Image[] stilettoFlameImages = new Image[2];
	static final int STILETTO_WAIT = GameConfig.FPS / 2;
	int stilettoWait;
	int lastX;
	int lastY;
	int data;
	/**
	 * Points to the last instance that ran initStiletto; release clears it only when it still
	 * points to the releasing instance.
	 */
	static Enemy stiletto;
	int walkFrameCount;
	Image[] walkImages;
	Image[] dieImages = new Image[2];
	Image turnImage;
	Image hitImage;
	Image preHitImage;
	/**
	 * attack() sets this to 4 and draw() counts it down: 4, 3 and 2 show preHitImage, 1 shows
	 * hitImage, and on reaching 0 the nearest valid target is knocked back, so the blow lands on
	 * the fourth drawn frame.
	 */
	int attackTimer;

	// Walking range on the current platform
	int minX;
	/**
	 * Walking limits on walkPlatform, already inset by half the sprite width so the sprite never
	 * overhangs an end.
	 */
	int maxX;
	int walkPlatform;
	int platformY;
	/**
	 * Clamp limits on platformIndex, inset like minX and maxX; platformLeft and platformRight keep
	 * the raw ends for target checks.
	 */
	int platformMinX;
	int platformMaxX;
	int platformIndex;
	int platformLeft;
	int platformRight;
	/**
	 * Reset to 0 by every constructor and advanced by each reset(), so enemies reset in turn start
	 * their bob at 0, 1, 2, 0, and so on.
	 */
	static int spawnCounter;
	int turnTimer;
	static final int PAUSE_TIME = GameConfig.FPS;
	int pauseTimer;
	static final int REST_TIME = GameConfig.FPS * 2;
	int restTimer;
	static final int FLASH_TIME = GameConfig.FPS;
	int flashTimer;
	int walkSpeed;
	int direction;
	int lastDirection;
	Actor target;
	int animFrame;
	int floatOffset;
	static final int DEATH_TIME = GameConfig.FPS;

	// Death / hit state
	int deathTimer;
	int knockbackTimer;
	int health;
	int maxHealth;
	/**
	 * Set to 1000 on a hit and lowered by 20 per drawn frame; it is clamped to 255 only when used,
	 * so the bar stays at full strength for 38 draws (1000 down to 260) and then fades over 12
	 * more.
	 */
	int healthBarAlpha;
	/**
	 * Head of the chain that linkEnemies builds through nextEnemy; each constructor clears it and
	 * the first reset() after that claims it.
	 */
	static Enemy firstEnemy;
	Enemy nextEnemy;
	int attackDelay;
	boolean isStiletto;
	int bobOffset;
	int bobStep;
	int baseY;
	/**
	 * Static so the single greenback's health can be read without its instance; resetGreenback
	 * sets 100 and each accepted hit removes 10.
	 */
	static int bossHealth;
	static final int SPIT_INTERVAL = GameConfig.FPS;
	static final int SHOT_SPEED = Game.tileSize / 2;
	int spitsLeft = 0;
	int spitTimer = 0;

	// Shot arrays
	int[] shotDX = new int[SHOT_SPEED];
	int[] shotDY = new int[SHOT_SPEED];
	int[] shotX = new int[3];
	int[] shotY = new int[3];
	int[] shotAge = new int[3];
	int[] shotLength = new int[3];
	int[] shotOriginX = new int[3];
	int[] shotOriginY = new int[3];

	// Megatoad
	static Enemy megatoad;
	/**
	 * Vertical step per frame used by megatoad while rising and sinking, but not in the slow final
	 * sink of state 12.
	 */
	int megatoadSpeed = Game.tileSize / 4;
	static final int MEGATOAD_IDLE_TIME = GameConfig.FPS * 2;
	int idleTimer;
	Image[] megatoadIdleImages = new Image[2];
	Image[] megatoadSpitImages = new Image[3];
	Image megatoadShotImage;
	boolean isMegatoad;

	// Ckbad
	static Image[] ckbadPlatformImages = new Image[4];
	static Image[] ckbadMachineImages = new Image[2];
	static Image[] ckbadAngryImages = new Image[2];
	static Image ckbadFallImage;
	static Image ckbadMachineObjectImage;

	// Bomb / flame walk
	boolean isBomb;
	static Image[] bombWalkImages = new Image[4];
	static Image[] bombStandImages = new Image[3];
	static Image[] flameWalkImages = new Image[4];
	static Image flameTurnImage;
	static Image bombTurnImage;
	boolean burning;
	/**
	 * Index of the platform at the ckbad's height on the right half of the screen, recorded by
	 * updatePlatformBounds; bombs leaving the machine are put on it.
	 */
	static int ckbadPlatformIndex = -1;
	boolean isCkbad = false;
	static Enemy ckbad = null;
	static final int ANGRY_TIME = GameConfig.FPS * 3;
	int angryTimer;
	int machineX;
	int machineY;
	int topY;
	int bottomY;
	static final int SPIT_POSE_TIME = GameConfig.FPS / 2;
	int spitPoseTimer;
	int minHopX;
	int maxHopX;
	int hopTargetX;
	boolean firstUpdate;
	static final int HURT_PAUSE = GameConfig.FPS / 2;
	int hurtPause;
	int shotSize;
	/**
	 * Number of pillars whose top is at or below half the screen height, recounted by checkPillars
	 * each frame.
	 */
	static int pillarsDown;

	// Greenback
	boolean isGreenback;
	int destX;
	int destY;
	int hatchFrame;
	boolean hatchOpening;
	int messageTimer;
	static final int RETARGET_TIME = GameConfig.FPS * 2;
	int retargetTimer;
	static Enemy greenback;
	static Image greenbackNormalImage;
	static Image greenbackHitImage;
	static Image[] greenbackShotImages = new Image[2];
	static Image[] greenbackHatchImages = new Image[3];

	// Bomb riding the ckbad machine
	boolean waitingOnMachine;
	/**
	 * Only one bomb at a time may hold this drop slot; dropTimer counts its DROP_DELAY before it
	 * leaves the machine, and the rest keep waiting.
	 */
	static Enemy droppingBomb = null;
	static final int DROP_DELAY = GameConfig.FPS * 3;
	static int dropTimer = 0;
	static final int FUSE_TIME = GameConfig.FPS * 4;
	int fuseTimer;
	int fallTimer;
	int standFrame;
	int standStep;

	/**
	 * Bomb frames are cached in static arrays and loaded once, while the per-instance walkImages
	 * array only points at them; ignite and extinguish later swap these references between the
	 * bomb and flame sets.
	 */
	void loadBombImages()
	{
		this.walkFrameCount = 4;
		walkImages = new Image[this.walkFrameCount];
		for (int i = 0; i < this.walkFrameCount; i++)
		{
			if (bombWalkImages[i] == null)
			{
				bombWalkImages[i] = GameUtils.loadImage("/bomb_walk_" + i + ".png");
			}
			walkImages[i] = bombWalkImages[i];
		}
		for (int i = 0; i < 3; i++)
		{
			if (bombStandImages[i] == null)
			{
				bombStandImages[i] = GameUtils.loadImage("/bomb_stand_" + i + ".png");
			}
		}
		for (int i = 0; i < 4; i++)
		{
			if (flameWalkImages[i] == null)
			{
				flameWalkImages[i] = GameUtils.loadImage("/flame_walk_" + i + ".png");
			}
		}
		for (int i = 0; i < 2; i++)
		{
			if (dieImages[i] == null)
			{
				// A bomb has no separate death frames, so both die slots reuse the first flame
				// frame.
				dieImages[i] = flameWalkImages[0];
			}
		}
		if (flameTurnImage == null)
		{
			flameTurnImage = GameUtils.loadImage("/flame_turn.png");
		}
		if (bombTurnImage == null)
		{
			bombTurnImage = GameUtils.loadImage("/bomb_turn.png");
		}
		turnImage = bombTurnImage;
		hitImage = walkImages[0];
		preHitImage = hitImage;
	}

	/**
	 * Paths follow name + "_walk_" + i + ".png" and similar; only null slots are loaded, so
	 * calling it again keeps frames already present, and walkImages is allocated only when absent,
	 * so its length must cover count.
	 */
	void loadImages(String name, int count)
	{
		walkFrameCount = count;
		if (walkImages == null)
		{
			walkImages = new Image[walkFrameCount];
		}
		for (int i = 0; i < walkFrameCount; i++)
		{
			if (walkImages[i] == null)
			{
				walkImages[i] = GameUtils.loadImage(name + "_walk_" + i + ".png");
			}
		}
		for (int i = 0; i < 2; i++)
		{
			if (dieImages[i] == null)
			{
				dieImages[i] = GameUtils.loadImage(name + "_die_" + i + ".png");
			}
		}
		if (turnImage == null)
		{
			turnImage = GameUtils.loadImage(name + "_turn.png");
		}
		if (hitImage == null)
		{
			hitImage = GameUtils.loadImage(name + "_hit.png");
		}
		if (preHitImage == null)
		{
			preHitImage = GameUtils.loadImage(name + "_pre_hit.png");
		}
	}

	void initStiletto()
	{
		isStiletto = true;
		stiletto = this;
		if (stilettoStandImage == null)
		{
			stilettoStandImage = GameUtils.loadImage("/stiletto_stand.png");
		}
		if (stilettoFlyImage == null)
		{
			stilettoFlyImage = GameUtils.loadImage("/stiletto_fly.png");
		}
		for (int i = 0; i < stilettoFlameImages.length; i++)
		{
			if (stilettoFlameImages[i] == null)
			{
				stilettoFlameImages[i] = GameUtils.loadImage("/stiletto_flame_" + i + ".png");
			}
		}
		// Set after loading so the constructor's size code for this variant adds no float height.
		floatOffset = 0;
	}

	void initMegatoad()
	{
		isMegatoad = true;
		megatoad = this;
		loadFrames(megatoadIdleImages, "/megatoad_idle_", "");
		loadFrames(megatoadSpitImages, "/megatoad_spit_", "");
		megatoadShotImage = GameUtils.loadImage("/megatoad_shot_0.png");
	}

	void initCkbad()
	{
		isCkbad = true;
		ckbad = this;
		loadFrames(ckbadPlatformImages, "/ckbad_platform_", "");
		loadFrames(ckbadMachineImages, "/ckbad_machine_", "");
		loadFrames(ckbadAngryImages, "/ckbad_angry_", "");
		ckbadFallImage = GameUtils.loadImage("/ckbad_fall.png");
		ckbadMachineObjectImage = GameUtils.loadImage("/obj_ckbad_machine.png");
		direction = 1;
		state = 0;
		// Integer division: with a tile size of 24, 624 / 24 puts the machine 26 pixels right of
		// the ckbad.
		machineX = posX + 624 / Game.tileSize;
		machineY = posY;
		angryTimer = GameConfig.FPS * 2;
	}

	void clearShots()
	{
		for (int i = 0; i < 3; i++)
		{
			shotAge[i] = -1;
		}
	}

	/**
	 * Starts in the wait state, but firstUpdate makes the first updateMegatoad call switch to
	 * sinking, so the boss first drops to bottomY, fully below the screen, before its cycle
	 * starts.
	 */
	void resetMegatoad()
	{
		pillarsDown = 0;
		startWait();
		isBoss = true;
		clearShots();
		shotSize = megatoadShotImage.getWidth();
		topY = posY;
		bottomY = Game.screenHeight + spriteHeight;
		firstUpdate = true;
		// Fallback hop range, used only when chooseHopTarget fails: from five tiles plus half the
		// sprite to three tiles plus half the sprite short of the right edge; with tile 24, screen
		// 320 and sprite 48 this is 144 to 224.
		minHopX = 5 * Game.tileSize;
		minHopX += spriteWidth / 2;
		maxHopX = Game.screenWidth;
		maxHopX -= Game.tileSize * 3;
		maxHopX -= spriteWidth / 2;
		hopTargetX = posX;
	}

	void startIdle()
	{
		idleTimer = MEGATOAD_IDLE_TIME;
		state = 0;
	}

	void startHop()
	{
		state = 1;
		chooseHopTarget();
	}

	// Picks the raised pillar closest to the second player
	void chooseHopTarget()
	{
		try
		{
			Pillar pillar = Pillar.first;
			// With every pillar down the boss jumps straight to the second pillar's X instead of
			// picking a target.
			if (pillarsDown == 3)
			{
				posX = ((Pillar) pillar.next).posX;
				return;
			}
			int bestX = -1;
			int bestDistance = -1;
			for (; pillar != null; pillar = (Pillar) pillar.next)
			{
				if (pillar.topY < Game.screenHeight / 2)
				{
					int distance = Math.abs(pillar.posX - World.player2.posX);
					if ((distance <= bestDistance || bestX == -1 || bestDistance == -1) && (distance != bestDistance || GameUtils.randomInt(10) <= 5))
					{
						bestX = pillar.posX;
						bestDistance = distance;
					}
				}
			}
			hopTargetX = bestX;
		}
		catch (Exception e)
		{
			// Any exception while walking the pillar list, such as a missing second pillar, drops
			// the boss at a random X inside the fallback hop range.
			posX = minHopX + GameUtils.randomInt(maxHopX - minHopX);
		}
	}

	void startRise()
	{
		state = 2;
		chooseHopTarget();
	}

	void startWait()
	{
		idleTimer = MEGATOAD_IDLE_TIME;
		state = 3;
	}

	void startSpit()
	{
		state = 4;
		spitsLeft = 3;
		spitTimer = SPIT_INTERVAL;
	}

	void startSink()
	{
		state = 5;
	}

	/**
	 * The defeat run goes 6 sink, 7 rise at the first pillar, 8 sink, 9 rise at the third, 10
	 * sink, 11 rise at the second, 12 final slow sink; a boss already at the first pillar skips
	 * the first sink.
	 */
	void startDefeat()
	{
		Game.instance.cameraTarget = this;
		if (posX == Pillar.first.posX)
		{
			state = 7;
		}
		else
		{
			state = 6;
		}
	}

	int freeShotSlot()
	{
		for (int i = 0; i < 3; i++)
		{
			if (shotAge[i] < 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 666666 is the distance given to a player that is not in front, so a player only wins when in
	 * front; when both are in front at equal distance, player2 is returned.
	 */
	Actor findShotTarget()
	{
		int distance1;
		if (isInFront(World.player1))
		{
			distance1 = GameUtils.instance.distance(World.player1.posX - posX, World.player1.posY - posY);
		}
		else
		{
			distance1 = 666666;
		}
		int distance2;
		if (isInFront(World.player2))
		{
			distance2 = GameUtils.instance.distance(World.player2.posX - posX, World.player2.posY - posY);
		}
		else
		{
			distance2 = 666666;
		}
		if (distance1 < distance2)
		{
			return World.player1;
		}
		if (distance2 != 666666)
		{
			return World.player2;
		}
		return null;
	}

	void shootAtNearest()
	{
		Actor actor = findShotTarget();
		if (actor == null)
		{
			return;
		}
		shootAt(actor);
	}

	/**
	 * For megatoad a spit is taken from spitsLeft before the free-slot check, so a spit with every
	 * slot busy is still counted.
	 */
	void shootAt(Actor actor)
	{
		if (isMegatoad)
		{
			if (spitsLeft <= 0)
			{
				return;
			}
			spitsLeft--;
		}
		int slot = freeShotSlot();
		if (slot < 0)
		{
			return;
		}
		spitPoseTimer = SPIT_POSE_TIME;
		int startX;
		int startY;
		if (isGreenback)
		{
			startX = posX - spriteWidth / 2;
			startY = posY - Game.tileSize * 2 / 3;
		}
		else
		{
			startX = posX + direction * Game.tileSize / 2;
			startY = posY - Game.tileSize;
		}
		int dx = actor.posX - startX;
		// Aims at the middle of the target's height, since actor posY is its feet.
		int dy = actor.posY - actor.spriteHeight / 2 - startY;
		shotOriginX[slot] = startX;
		shotOriginY[slot] = startY;
		shotDX[slot] = dx;
		shotDY[slot] = dy;
		// The start point and aim vector are kept so updateShots can rebuild the position from age
		// alone.
		shotLength[slot] = GameUtils.instance.distance(dx, dy);
		shotAge[slot] = 0;
		shotX[slot] = shotOriginX[slot];
		shotY[slot] = shotOriginY[slot];
	}

	/**
	 * The shot's box runs from its feet y up by shotSize and half shotSize each side; a crate's
	 * box is half a tile tall above its posY and a quarter tile each side of its posX, and removed
	 * crates are skipped.
	 */
	boolean hitCrate(int x, int y)
	{
		int left = x - shotSize / 2;
		int right = x + shotSize / 2;
		int top = y - shotSize;
		int bottom = y;
		int crateHeight = Game.tileSize / 2;
		int crateHalfWidth = crateHeight / 2;
		Crate crate = Crate.first;
		while (crate != null)
		{
			if (crate.removed || left > crate.posX + crateHalfWidth || right < crate.posX - crateHalfWidth || top > crate.posY || bottom < crate.posY - crateHeight)
			{
				crate = (Crate) crate.next;
				continue;
			}
			// In this level a crate stops the shot with a puff but is not smashed.
			if (Level.number == 23)
			{
				Effects.instance.spawnPuff(x, y, 0);
				return true;
			}
			crate.smash();
			Audio.audioPlayer.play(25);
			// The debris count grows with the crate type: 6 plus the type's offset above 70.
			Effects.instance.spawnDebris(crate.posX, crate.posY, 6 + (crate.type - 70));
			return true;
		}
		return false;
	}

	/**
	 * Only player1 is checked; it must be within two sprite widths either side and roughly within
	 * one sprite height of the enemy's feet, after which attack starts the usual blow.
	 */
	void attackPlayerInRange()
	{
		int range = spriteWidth * 2;
		if (World.player1.posX < posX - range)
		{
			return;
		}
		if (World.player1.posX > posX + range)
		{
			return;
		}
		if (World.player1.posY < posY - spriteHeight)
		{
			return;
		}
		if (World.player1.posY - spriteHeight > posY)
		{
			return;
		}
		attack(World.player1);
	}

	boolean containsPoint(Actor actor, int x, int y)
	{
		if (x < actor.left())
		{
			return false;
		}
		if (x > actor.right())
		{
			return false;
		}
		if (y < actor.top())
		{
			return false;
		}
		if (y > actor.bottom())
		{
			return false;
		}
		return true;
	}

	/**
	 * Any change in the lowered-pillar count hurts the boss: highlight, a shake of 4, a HURT_PAUSE
	 * freeze and a forced sink; once all three are down it enters defeat unless its state is
	 * already 6 or more.
	 */
	void checkPillars()
	{
		if (pillarsDown == 3)
		{
			if (this.state < 6)
			{
				startDefeat();
			}
			return;
		}
		int count = 0;
		for (Pillar pillar = Pillar.first; pillar != null; pillar = (Pillar) pillar.next)
		{
			if (pillar.topY >= Game.screenHeight / 2)
			{
				count++;
			}
		}
		if (count == pillarsDown)
		{
			return;
		}
		pillarsDown = count;
		Game.instance.highlight(this);
		Game.instance.shake(4);
		hurtPause = HURT_PAUSE;
		Audio.audioPlayer.play(100);
		startSink();
	}

	int activeShotCount()
	{
		int count = 0;
		for (int i = 0; i < 3; i++)
		{
			if (shotAge[i] >= 0)
			{
				count++;
			}
		}
		return count;
	}

	// Shots travel in a straight line from their origin toward the aimed point
	void updateShots()
	{
		int unused = 0;
		try
		{
			for (int slot = 0; slot < 3; slot++)
			{
				if (shotAge[slot] >= 0)
				{
					int travelled = shotAge[slot] * SHOT_SPEED;
					shotX[slot] = shotOriginX[slot] + shotDX[slot] * travelled / shotLength[slot];
					shotY[slot] = shotOriginY[slot] + shotDY[slot] * travelled / shotLength[slot];
					// Age is raised after the position is worked out, so a new shot first appears
					// at its origin.
					shotAge[slot]++;
					// Leaving the screen on any side frees the slot.
					if (shotX[slot] < 0)
					{
						shotAge[slot] = -1;
					}
					else if (shotX[slot] > Game.screenWidth)
					{
						shotAge[slot] = -1;
					}
					else if (shotY[slot] < 0)
					{
						shotAge[slot] = -1;
					}
					else if (shotY[slot] > Game.screenHeight)
					{
						shotAge[slot] = -1;
					}
					else
					{
						if (Level.number == 23)
						{
							int bottom = shotY[slot] + shotSize / 2;
							// scanY coming back with something other than the shot's bottom means
							// terrain lies inside its height, so the shot bursts there.
							if (scanY(shotX[slot], shotY[slot] - shotSize / 2, bottom) != bottom)
							{
								Effects.instance.spawnPuff(shotX[slot], shotY[slot], 0);
								shotAge[slot] = -1;
								continue;
							}
						}
						// Crates are tested before players, so a shot that touches both only
						// breaks the crate.
						if (hitCrate(shotX[slot], shotY[slot]))
						{
							shotAge[slot] = -1;
						}
						else if (containsPoint(World.player1, shotX[slot], shotY[slot]))
						{
							shotAge[slot] = -1;
							World.player1.hurt();
							Effects.instance.spawnPuff(shotX[slot], shotY[slot], 0);
						}
						else if (containsPoint(World.player2, shotX[slot], shotY[slot]))
						{
							shotAge[slot] = -1;
							World.player2.hurt();
							Effects.instance.spawnPuff(shotX[slot], shotY[slot], 0);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Order matters: a pause stops everything, hurtPause freezes the boss after a pillar falls,
	 * checkPillars can switch to sinking or defeat before the state runs, and shots keep flying in
	 * every state.
	 */
	void updateMegatoad()
	{
		if (Game.instance.paused)
		{
			return;
		}
		if (firstUpdate)
		{
			firstUpdate = false;
			startSink();
		}
		if (hurtPause > 0)
		{
			hurtPause--;
			return;
		}
		checkPillars();
		if (World.player2.posX > posX)
		{
			direction = 1;
		}
		else
		{
			direction = -1;
		}
		updateShots();
		switch (state)
		{
			// Normal cycle: 5 sink below the screen, 0 idle, 1 slide to hopTargetX a quarter tile
			// per frame while hidden, 2 rise to topY, 3 wait, 4 spit, then sink again.
			case 0:
				if (idleTimer > 0)
				{
					idleTimer--;
					if (idleTimer == 0)
					{
						startHop();
					}
				}
				break;
			case 1:
				if (posX == hopTargetX)
				{
					startRise();
					break;
				}
				if (posX > hopTargetX)
				{
					posX -= Game.tileSize / 4;
					if (posX < hopTargetX)
					{
						posX = hopTargetX;
					}
					break;
				}
				posX += Game.tileSize / 4;
				if (posX > hopTargetX)
				{
					posX = hopTargetX;
				}
				break;
			case 2:
				if (posY > topY)
				{
					posY -= megatoadSpeed;
				}
				if (posY <= topY)
				{
					posY = topY;
					startWait();
				}
				break;
			case 3:
				if (idleTimer > 0)
				{
					idleTimer--;
					if (idleTimer == 0)
					{
						startSpit();
					}
				}
				break;
			case 4:
				if (spitTimer > 0)
				{
					spitTimer--;
					break;
				}
				// With every spit used, the boss stays up until all its shots have left the screen
				// or hit something.
				if (spitsLeft <= 0)
				{
					if (activeShotCount() <= 0)
					{
						startSink();
					}
					break;
				}
				// Spits always aim at player2; the player choice in findShotTarget is used only by
				// the hatch boss.
				shootAt(World.player2);
				spitTimer = SPIT_INTERVAL;
				break;
			case 5:
				if (posY < bottomY)
				{
					posY += megatoadSpeed;
				}
				if (posY >= bottomY)
				{
					posY = bottomY;
					startIdle();
				}
				break;
			case 6:
			case 8:
			case 10:
				if (posY < bottomY)
				{
					posY += megatoadSpeed;
				}
				if (posY >= bottomY)
				{
					if (state == 6)
					{
						state = 7;
						posX = Pillar.first.posX;
						break;
					}
					if (state == 8)
					{
						state = 9;
						// The defeat run visits the first, then the third, then the second pillar
						// in the list.
						posX = Pillar.first.next.next.posX;
						break;
					}
					if (state == 10)
					{
						state = 11;
						posX = Pillar.first.next.posX;
					}
				}
				break;
			case 7:
			case 9:
			case 11:
				if (posY > topY)
				{
					posY -= megatoadSpeed;
				}
				if (posY <= topY)
				{
					posY = topY;
					if (state == 7)
					{
						state = 8;
						break;
					}
					if (state == 9)
					{
						state = 10;
						break;
					}
					if (state == 11)
					{
						state = 12;
					}
				}
				break;
			case 12:
				if (posY < bottomY)
				{
					// The final sink moves one pixel per frame, much slower than megatoadSpeed,
					// while drawMegatoadBody blinks the sprite.
					posY++;
				}
				if (posY >= bottomY)
				{
					posY = bottomY;
					showMegatoadDefeat();
				}
				break;
			default:
				break;
		}
	}

	void showMegatoadDefeat()
	{
		String text = "";
		String message = "D~" + MESSAGES[231] + "\n";
		message += "P~" + MESSAGES[232] + "\n";
		message += "D~" + MESSAGES[233] + "\n";
		message += "G~" + MESSAGES[234] + "\n";
		message += "S~" + MESSAGES[235] + "\n";
		message += "D~" + MESSAGES[236];

		Message.instance.showText(message);

		// State 13 has no case in updateMegatoad, so the boss stays still from here on.
		state = 13;
	}

	void drawShots(Graphics graphics)
	{
		GameUtils.instance.resetClip(graphics);
		Image image;
		if (isGreenback)
		{
			image = greenbackShotImages[0];
		}
		else
		{
			image = megatoadShotImage;
		}
		for (int i = 0; i < 3; i++)
		{
			if (shotAge[i] >= 0)
			{
				// Anchor 3 is HCENTER | VCENTER, so the shot image is centred on its world point
				// moved into screen space by the camera.
				graphics.drawImage(image, shotX[i] - Game.instance.cameraX, shotY[i] - Game.instance.cameraY, 3);
			}
		}
	}

	void drawMegatoadBody(Graphics graphics)
	{
		switch (state)
		{
			// Idle state 0 draws nothing, since the boss sits below the screen then.
			case 0:
				break;
			case 2:
				GameUtils.drawSprite(graphics, megatoadIdleImages[0], posX, posY, direction);
				break;
			case 3:
			{
				int imageIndex = 0;
				// In the wait pose the alternate idle frame flashes on ticks divisible by 3, and
				// only when randomInt(3) gives 0.
				if (World.timer.ticks % 3 == 0 && GameUtils.randomInt(3) == 0)
				{
					imageIndex = 1;
				}
				GameUtils.drawSprite(graphics, megatoadIdleImages[imageIndex], posX, posY, direction);
				break;
			}
			case 4:
			{
				// spitPoseTimer is set by shootAt and counted down here in drawing, so the
				// mouth-open frame lasts SPIT_POSE_TIME drawn frames after each spit.
				if (spitPoseTimer > 0)
				{
					spitPoseTimer--;
					GameUtils.drawSprite(graphics, megatoadSpitImages[2], posX, posY, direction);
					break;
				}
				int imageIndex = World.timer.ticks / 3 % 2;
				GameUtils.drawSprite(graphics, megatoadSpitImages[imageIndex], posX, posY, direction);
				break;
			}
			default:
				if (state == 12 && World.timer.ticks % 2 == 0)
				{
					break;
				}
				GameUtils.drawSprite(graphics, megatoadIdleImages[0], posX, posY, direction);
				break;
		}
	}

	void drawMegatoad(Graphics graphics)
	{
		drawMegatoadBody(graphics);
		drawShots(graphics);
	}

	/**
	 * The bomb's collision size is two thirds of its walk frame; the flame keeps full width and
	 * two thirds of the height.
	 */
	void setBombSize()
	{
		spriteWidth = bombWalkImages[1].getWidth() * 2 / 3;
		spriteHeight = bombWalkImages[1].getHeight() * 2 / 3;
	}

	void setFlameSize()
	{
		spriteWidth = flameWalkImages[0].getWidth();
		spriteHeight = flameWalkImages[0].getHeight() * 2 / 3;
	}

	void initGreenback()
	{
		isGreenback = true;
		greenback = this;
		if (greenbackNormalImage == null)
		{
			greenbackNormalImage = GameUtils.loadImage("/greenback_normal.png");
		}
		if (greenbackHitImage == null)
		{
			greenbackHitImage = GameUtils.loadImage("/greenback_hit.png");
		}
		for (int i = 0; i < greenbackShotImages.length; i++)
		{
			if (greenbackShotImages[i] == null)
			{
				greenbackShotImages[i] = GameUtils.loadImage("/greenback_shot_" + i + ".png");
			}
		}
		for (int i = 0; i < greenbackHatchImages.length; i++)
		{
			if (greenbackHatchImages[i] == null)
			{
				greenbackHatchImages[i] = GameUtils.loadImage("/greenback_hatch_" + i + ".png");
			}
		}
		destX = posX;
		destY = posY;
	}

	/**
	 * Ten hits of 10 bring the 100 health down; direction -1 matches isInFront, which only looks
	 * left.
	 */
	void resetGreenback()
	{
		messageTimer = 0;
		shotSize = greenbackShotImages[0].getWidth();
		isBoss = true;
		clearShots();
		hatchFrame = -1;
		hatchOpening = false;
		direction = -1;
		bossHealth = 100;
	}

	/**
	 * Runs on odd ticks only: while opening it steps through the hatch frames and, after the last,
	 * fires at the nearest player in front and returns to state 0; otherwise it closes one frame
	 * at a time down to -1, hidden.
	 */
	void updateHatch()
	{
		if (World.timer.ticks % 2 == 0)
		{
			return;
		}
		if (hatchOpening && state < 2)
		{
			if (hatchOpening)
			{
				if (hatchFrame < greenbackHatchImages.length - 1)
				{
					hatchFrame++;
				}
				else
				{
					hatchOpening = false;
					shootAtNearest();
					state = 0;
				}
			}
			return;
		}
		if (hatchFrame >= 0)
		{
			hatchFrame--;
		}
	}

	/**
	 * stepToward gives the next point at most half a tile closer to the destination.
	 */
	void moveToDest()
	{
		int[] position = Game.instance.stepToward(posX, posY, destX, destY, Game.tileSize / 2);
		posX = position[0];
		posY = position[1];
	}

	void updateRetarget()
	{
		retargetTimer--;
		if (retargetTimer > 0)
		{
			return;
		}
		retargetTimer = RETARGET_TIME;
		// Every RETARGET_TIME frames the destination is (17 + 2r) tiles across and (5 + 4s) tiles
		// down, with r and s drawn by randomInt.
		destX = 17 + GameUtils.randomInt(2) * 2;
		destY = 5 + GameUtils.randomInt(4) * 4;
		destX *= Game.tileSize;
		destY *= Game.tileSize;
	}

	void hurtGreenback()
	{
		// A flashing greenback cannot be hurt, so each hit gives it FLASH_TIME frames of safety.
		if (flashTimer > 0)
		{
			return;
		}
		// Each hit pushes its destination out to tile column 20 and turns the camera onto it.
		destX = 20 * Game.tileSize;
		Game.instance.cameraTarget = this;
		int previousHealth = bossHealth;
		bossHealth -= 10;
		// Only the hit that crosses 40 queues the mid-fight message: 50 to 40 does, 40 to 30 does
		// not.
		if (previousHealth > 40 && bossHealth <= 40)
		{
			messageTimer = GameConfig.FPS / 2;
		}
		Audio.audioPlayer.play(100);
		if (bossHealth <= 0)
		{
			bossHealth = 0;
			// The defeat flash lasts ten times longer and state 2 sends the boss falling off the
			// screen.
			flashTimer = FLASH_TIME * 10;
			state = 2;
			messageTimer = GameConfig.FPS / 2;
		}
		else
		{
			flashTimer = FLASH_TIME;
		}
	}

	void checkPlayerContact()
	{
		if (flashTimer > 0)
		{
			return;
		}
		// Touching player1 always bounces it and knocks it away from the boss.
		if (World.player1.mode == 0 && touches(World.player1))
		{
			World.player1.bounce(-20);
			World.player1.knockback(posX, -1);
		}
		// Player2 only counts when in mode 0 with a nonzero attack frame; an attacking player2
		// recoils and hurts the boss, otherwise it is bounced off.
		if (World.player2.mode == 0 && ((Hero) World.player2).attackFrame != 0 && touches(World.player2))
		{
			if (World.player2.attacking)
			{
				World.player2.recoil(1, 3);
				hurtGreenback();
			}
			else
			{
				World.player2.bounce(-20);
				World.player2.knockback(World.player2.posX + 1, -10);
			}
		}
	}

	/**
	 * In front means to the left of the boss (smaller X) and within five tiles vertically.
	 */
	boolean isInFront(Actor actor)
	{
		int range = 5 * Game.tileSize;
		if (actor.posX < posX && Math.abs(posY - actor.posY) < range)
		{
			return true;
		}
		return false;
	}

	boolean anyPlayerInFront()
	{
		if (isInFront(World.player1))
		{
			return true;
		}
		if (isInFront(World.player2))
		{
			return true;
		}
		return false;
	}

	/**
	 * The hatch opens only when fully closed, on ticks that are multiples of 50 above 40 health
	 * and of 25 at 40 or below, so a hurt boss fires twice as often, and only with a player in
	 * front.
	 */
	void tryOpenHatch()
	{
		if (hatchFrame > 0)
		{
			return;
		}
		if (bossHealth > 40)
		{
			if (World.timer.ticks % 50 != 0)
			{
				return;
			}
		}
		else if (World.timer.ticks % 25 != 0)
		{
			return;
		}
		if (!anyPlayerInFront())
		{
			return;
		}
		hatchOpening = true;
		state = 1;
	}

	void spawnSmoke()
	{
		int x = posX - spriteWidth / 2 + GameUtils.randomInt(spriteWidth);
		int y = posY - GameUtils.randomInt(spriteHeight);
		Effects.instance.spawnPuff(x, y, 0);
	}

	/**
	 * Bobbing runs even while paused; the rest waits for unpause.
	 */
	void updateGreenback()
	{
		updateBob();
		if (Game.instance.paused)
		{
			return;
		}
		if (flashTimer > 0)
		{
			// Smoke rises on every even count of the flash.
			if (flashTimer % 2 == 0)
			{
				spawnSmoke();
			}
			flashTimer--;
			// During an ordinary hit the camera goes back to the focus halfway through the flash;
			// during defeat it stays until the fall ends.
			if (state < 2 && flashTimer <= FLASH_TIME / 2 && Game.instance.cameraTarget == this)
			{
				Game.instance.cameraTarget = World.focus;
			}
		}
		if (messageTimer > 0)
		{
			messageTimer--;
			if (messageTimer == 0)
			{
				String text = "";
				String message;
				// Health above 0 gives the mid-fight lines, state 3 (boss gone) the closing
				// dialogue, and otherwise, during the fall, a single line.
				if (bossHealth > 0)
				{
					message = "G~" + MESSAGES[237] + "\n";
					message += "D~" + MESSAGES[238];
				}
				else if (state == 3)
				{
					message = "C~" + MESSAGES[239] + "\n";
					message += "D~" + MESSAGES[240] + "\n";
					message += "P~" + MESSAGES[241] + "\n";
					message += "D~" + MESSAGES[242] + "\n";
				}
				else
				{
					message = "G~" + MESSAGES[243];
				}
				Message.instance.showText(message);
			}
		}
		updateHatch();
		updateShots();
		switch (state)
		{
			case 0:
				moveToDest();
				updateRetarget();
				tryOpenHatch();
				break;
			case 1:
				moveToDest();
				break;
			case 2:
				posY += Game.tileSize / 4;
				if (posY - spriteHeight < Game.screenHeight)
				{
					break;
				}
				// Once its top is below the screen it is removed; updateEnemy calls
				// updateGreenback before its removed check, so this countdown still runs and shows
				// the final dialogue.
				removed = true;
				state = 3;
				Game.instance.cameraTarget = World.focus;
				messageTimer = GameConfig.FPS;
				break;
			default:
				break;
		}
		checkPlayerContact();
	}

	void drawGreenback(Graphics graphics)
	{
		// Flicker every other tick while flashing, but not during the defeat fall.
		if (flashTimer > 0 && state < 2 && World.timer.ticks % 2 == 0)
		{
			return;
		}
		int left = posX - spriteWidth / 2;
		GameUtils.drawImage(graphics, greenbackNormalImage, left, posY - floatOffset + bobOffset, 36);
		if (hatchFrame >= 0)
		{
			GameUtils.drawImage(graphics, greenbackHatchImages[hatchFrame], left, posY - floatOffset + bobOffset, 36);
		}
		drawShots(graphics);
	}

	/**
	 * The same type gives different enemies by level: 79 becomes one of the four special variants
	 * on their levels and a plain walker elsewhere, and 80 is a bomb on level 1; the sprite size
	 * is then taken from the chosen images.
	 */
	Enemy(int x, int y, int type, int data)
	{
		super(x, y, type);
		baseY = posY;
		// Each new enemy clears the list head, spawnCounter and droppingBomb, so the reset pass
		// after construction rebuilds them.
		firstEnemy = null;
		nextEnemy = null;
		this.data = data;
		switch (this.type)
		{
			case 61:
				loadImages("/eyeball", 3);
				// The float offset lifts the drawn sprite and is added to spriteHeight below, so
				// the hit box covers the raised image.
				if (Level.number != 22) floatOffset = walkImages[0].getHeight() / 2;
				break;

			case 62:
				loadImages("/alligator", 4);
				floatOffset = 0;
				break;

			case 63:
				loadImages("/toad", 4);
				floatOffset = 0;
				break;

			case 79:
				if (Level.number == 19) { initStiletto(); }
				else if (Level.number == 15) { initMegatoad(); }
				else if (Level.number == 1) { initCkbad(); }
				else if (Level.number == 23) { initGreenback(); }
				else { loadImages("/goo", 4); floatOffset = 0; }
				break;

			case 80:
				if (Level.number == 1) { loadBombImages(); isBomb = true; }
				else { loadImages("/pygmy", 4); floatOffset = 0; }
				break;

			default:
				break;
		}
		if (isStiletto)
		{
			spriteWidth = stilettoStandImage.getWidth();
			spriteHeight = stilettoStandImage.getHeight();
		}
		else if (isCkbad)
		{
			spriteWidth = ckbadMachineImages[0].getWidth();
			spriteHeight = ckbadMachineImages[0].getHeight();
		}
		else if (isMegatoad)
		{
			spriteWidth = megatoadIdleImages[0].getWidth();
			spriteHeight = megatoadIdleImages[0].getHeight();
		}
		else if (isGreenback)
		{
			spriteWidth = greenbackNormalImage.getWidth();
			spriteHeight = greenbackNormalImage.getHeight();
		}
		else if (isBomb)
		{
			setBombSize();
		}
		else
		{
			spriteWidth = walkImages[0].getWidth();
			spriteHeight = walkImages[0].getHeight() + floatOffset;
		}
		walkSpeed = Game.tileSize / 8;
		spawnCounter = 0;
		platformIndex = -1;
		walkPlatform = -1;
		droppingBomb = null;
	}

	/**
	 * A platform entry stores its two X ends at indexes 0 and 2 in either order, so they are
	 * sorted before insetting.
	 */
	void updateWalkRange()
	{
		short[] platform = Game.instance.platforms[walkPlatform];
		if (platform[0] < platform[2])
		{
			minX = platform[0];
			maxX = platform[2];
		}
		else
		{
			minX = platform[2];
			maxX = platform[0];
		}
		minX += spriteWidth / 2;
		maxX -= spriteWidth / 2;
	}

	void findWalkPlatform()
	{
		// The lookup probes one tile above the feet; with no hit it falls back to platformIndex,
		// and if that is also unset the walk platform stays -1, which stops updateEnemy from
		// running its state.
		walkPlatform = Game.instance.platformMap.platformAt(posX, posY - Game.tileSize, (short) 0);
		if (walkPlatform < 0)
		{
			if (platformIndex < 0)
			{
				return;
			}
			walkPlatform = platformIndex;
		}
		// Platforms this enemy takes over are flagged as not free; for type 61 on level 22 this is
		// done even on its own platform.
		if (walkPlatform != platformIndex || Level.number == 22 && type == 61)
		{
			Game.instance.platformFree[walkPlatform] = false;
		}
		updateWalkRange();
		// With minX 100 and maxX 300 the middle is 200, so an enemy at 200 or beyond starts facing
		// right; bombs start the other way.
		int middle = (maxX - minX) / 2 + minX;
		if (posX >= middle)
		{
			direction = 1;
		}
		else
		{
			direction = -1;
		}
		if (isBomb)
		{
			direction *= -1;
		}
	}

	/**
	 * Also records the ckbad landing platform, so this must run after initCkbad has set ckbad for
	 * the index to be found.
	 */
	void updatePlatformBounds()
	{
		short[] platform = Game.instance.platforms[platformIndex];
		if (platform[0] < platform[2])
		{
			platformMinX = platform[0];
			platformMaxX = platform[2];
		}
		else
		{
			platformMinX = platform[2];
			platformMaxX = platform[0];
		}
		platformY = platform[1];
		if (ckbad != null && platformY == ckbad.posY && Math.max(platform[0], platform[2]) > Game.screenWidth / 2)
		{
			ckbadPlatformIndex = platformIndex;
		}
		platformLeft = platformMinX;
		platformRight = platformMaxX;
		platformMinX += spriteWidth / 2;
		platformMaxX -= spriteWidth / 2;
	}

	void findPlatform()
	{
		platformIndex = Game.instance.platformMap.platformAt(posX, posY, (short) 0);
		if (platformIndex < 0)
		{
			return;
		}
		updatePlatformBounds();
	}

	void enterFromTop(boolean add)
	{
		// Starts just above the visible top and state 1 makes updateStiletto lower it.
		posY = baseY = Game.instance.cameraY - spriteHeight;
		state = 1;
		if (add)
		{
			Game.instance.addObject(this);
		}
	}

	void leave()
	{
		state = 3;
	}

	void resetStiletto()
	{
		placeNearPlayer();
		pendingMessage = null;
		stilettoTargetY = World.player1.posY - World.player1.spriteHeight - Game.tileSize * 2;
		// Starts above the world top, hidden in state 0, two tiles above player1's head as its
		// target.
		posY = baseY = -spriteHeight;
		direction = -1;
	}

	// Bombs riding the machine drop off one at a time
	void updateDrop()
	{
		if (!waitingOnMachine)
		{
			return;
		}
		if (ckbad.state != 0)
		{
			return;
		}
		if (droppingBomb == this)
		{
			dropTimer--;
			if (dropTimer <= 0)
			{
				dropTimer = 0;
				waitingOnMachine = false;
				droppingBomb = null;
				removed = false;
				if (ckbadPlatformIndex < 0) {}
				platformIndex = ckbadPlatformIndex;
				walkPlatform = ckbadPlatformIndex;
				updatePlatformBounds();
				updateWalkRange();
				extinguish();
			}
			return;
		}
		if (droppingBomb != null)
		{
			return;
		}
		droppingBomb = this;
		dropTimer = DROP_DELAY;
	}

	/**
	 * Called after a bomb explodes: it is parked on the machine, joins the drop queue and will
	 * face right when dropped.
	 */
	void mountMachine()
	{
		posX = ckbad.posX + 32 * Game.tileSize / 24;
		posY = ckbad.posY;
		waitingOnMachine = true;
		updateDrop();
		direction = 1;
	}

	void resetFuse()
	{
		fuseTimer = 0;
	}

	/**
	 * Common per-life values are set first; the stiletto, megatoad and greenback return early, so
	 * they never look up platforms.
	 */
	public void reset()
	{
		healthBarAlpha = 0;
		bossHealth = 0;
		if (firstEnemy == null)
		{
			firstEnemy = this;
		}
		turnTimer = 0;
		target = null;
		attackDelay = 0;
		flashTimer = 0;
		attackTimer = 0;
		switch (type)
		{
			case 61:
				maxHealth = 4;
				break;
			case 62:
				maxHealth = 2;
				break;
			case 63:
				maxHealth = 3;
				break;
			case 79:
				maxHealth = 3;
				break;
			default:
				maxHealth = 5;
				break;
		}
		health = maxHealth;
		removed = false;
		deathTimer = 0;
		knockbackTimer = 0;
		// The static counter gives successive enemies different bob phases, and the random step
		// sign gives different directions.
		bobOffset = spawnCounter++ % 3;
		if (GameUtils.randomInt(10) >= 5)
		{
			bobStep = 1;
		}
		else
		{
			bobStep = -1;
		}
		if (isStiletto)
		{
			resetStiletto();
			return;
		}
		if (isMegatoad)
		{
			resetMegatoad();
			return;
		}
		if (isGreenback)
		{
			resetGreenback();
			return;
		}
		findPlatform();
		findWalkPlatform();
		if (isBomb)
		{
			resetFuse();
		}
		if (isCkbad)
		{
			ItemManager.instance.setTypeActive(25, false, this);
		}
		state = 0;
	}

	public boolean isDead()
	{
		return false;
	}

	/**
	 * On odd ticks the offset swings between 0 and 3: from 3 it turns down, and on going below 0
	 * it restarts at 1 with the step flipped, so 2, 1, 0, -1 continues as 1, 2, 3.
	 */
	void updateBob()
	{
		if (World.timer.ticks % 2 == 0)
		{
			return;
		}
		bobOffset += bobStep;
		if (bobOffset > 3)
		{
			bobOffset = 3;
			bobStep = -1;
		}
		else if (bobOffset < 0)
		{
			bobOffset = 1;
			bobStep = -bobStep;
		}
	}

	/**
	 * A player is a target only when alive, present and not invincible, with its feet between this
	 * enemy's top and feet, its body overlapping the raw platform span, and a clear line from it
	 * to the enemy one tile above the enemy's feet as scanX reports.
	 */
	Actor checkTarget(Actor actor)
	{
		if (actor.hp < 0)
		{
			return null;
		}
		if (actor.removed)
		{
			return null;
		}
		if (actor.invincibleTimer > 0)
		{
			return null;
		}
		if (actor.posY < posY - spriteHeight)
		{
			return null;
		}
		if (actor.posY > posY)
		{
			return null;
		}
		if (actor.posX + actor.spriteWidth / 2 < platformLeft)
		{
			return null;
		}
		if (actor.posX - actor.spriteWidth / 2 > platformRight)
		{
			return null;
		}
		int actorX = actor.posX;
		if (scanX(actorX, this.posX, posY - Game.tileSize) != actorX)
		{
			return null;
		}
		return actor;
	}

	/**
	 * The nearer player is checked first and the other only when the nearer one fails.
	 */
	void findTarget()
	{
		if (GameUtils.instance.distance(World.player1.posX - posX, World.player1.posY - posY) < GameUtils.instance.distance(World.player2.posX - posX, World.player2.posY - posY))
		{
			target = checkTarget(World.player1);
			if (target != null)
			{
				return;
			}
			target = checkTarget(World.player2);
		}
		else
		{
			target = checkTarget(World.player2);
			if (target != null)
			{
				return;
			}
			target = checkTarget(World.player1);
		}
	}

	void patrol()
	{
		findTarget();
		if (target != null)
		{
			startChase();
			return;
		}
		if (pauseTimer > 0)
		{
			// pauseTimer passes PAUSE_TIME / 2 once per pause, so the enemy turns once, halfway
			// through.
			if (pauseTimer == PAUSE_TIME / 2)
			{
				direction = -direction;
				// A bomb turning within three tiles of the left edge lights up and restarts its
				// fuse.
				if (isBomb && posX < Game.tileSize * 3)
				{
					if (!burning)
					{
						ignite();
					}
					fuseTimer = FUSE_TIME;
				}
			}
			pauseTimer--;
			return;
		}
		if (posX < minX)
		{
			direction = 1;
		}
		else if (posX > this.maxX)
		{
			direction = -1;
		}
		int destinationX;
		if (direction > 0)
		{
			destinationX = this.maxX;
		}
		else
		{
			destinationX = minX;
		}
		// walkTo returns true only on the frame the end is reached, which starts the pause.
		if (!walkTo(destinationX))
		{
			return;
		}
		pauseTimer = PAUSE_TIME;
	}

	void startChase()
	{
		pauseTimer = 0;
		state = 1;
	}

	void startPatrol()
	{
		pauseTimer = 0;
		state = 0;
	}

	boolean isCalm()
	{
		if (state == 0)
		{
			return true;
		}
		if (state == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Smoke trails while it moves (states 1 and 3), on ticks divisible by 3 and when randomInt(3)
	 * gives 0.
	 */
	void updateStiletto()
	{
		if (state != 0 && state != 2 && World.timer.ticks % 3 == 0 && GameUtils.randomInt(3) == 0)
		{
			Effects.instance.spawnPuff(posX + (Game.tileSize / 2 - direction), this.posY - spriteHeight / 2, 0);
		}
		switch (state)
		{
			case 1:
				if (this.posY < Game.instance.cameraY)
				{
					// It may not stay above the camera top, so it appears from the visible edge at
					// once.
					this.posY = Game.instance.cameraY;
				}
				if (this.posY < stilettoTargetY)
				{
					this.posY += STILETTO_SPEED;
					if (this.posY >= stilettoTargetY)
					{
						this.posY = baseY = stilettoTargetY;
						state = 2;
						// With a message queued by appear it shows it and leaves at once (state 3)
						// instead of hovering.
						if (pendingMessage != null)
						{
							Message.instance.showText(pendingMessage);
							pendingMessage = null;
							state = 3;
						}
					}
				}
				break;
			case 2:
				updateBob();
				break;
			case 3:
				if (stilettoWait > 0)
				{
					stilettoWait--;
					break;
				}
				if (this.posY > Game.instance.cameraY)
				{
					int previousY = this.posY;
					this.posY -= STILETTO_SPEED;
					// On reaching the camera top it goes back to hidden state 0, which
					// drawStiletto skips.
					if (this.posY <= Game.instance.cameraY)
					{
						state = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	void startRest()
	{
		pauseTimer = 0;
		restTimer = REST_TIME;
		if (isBomb)
		{
			restTimer = 0;
		}
		state = 2;
	}

	boolean walkTo(int targetX)
	{
		// A bomb still falling onto its platform cannot walk.
		if (isBomb && posY != platformY)
		{
			return false;
		}
		if (targetX == this.posX)
		{
			return true;
		}
		int step = GameUtils.sign(targetX - this.posX);
		if (step != 0)
		{
			direction = step;
		}
		int delta = step * walkSpeed;
		this.posX += delta;
		// Overshoot is clamped: at posX 100, target 102 and walkSpeed 3 the step gives 103,
		// clamped to 102, returning true; a step that lands exactly on the target returns false,
		// and the next call returns true.
		if (delta < 0 && this.posX < targetX)
		{
			this.posX = targetX;
			return true;
		}
		if (delta > 0 && this.posX > targetX)
		{
			this.posX = targetX;
			return true;
		}
		return false;
	}

	void extinguish()
	{
		burning = false;
		for (int i = 0; i < 4; i++)
		{
			walkImages[i] = bombWalkImages[i];
		}
		setBombSize();
		hitImage = walkImages[0];
		preHitImage = hitImage;
		turnImage = bombTurnImage;
	}

	/**
	 * Lighting swaps in the flame frames and size and starts a full fuse; extinguish reverses the
	 * frames and size but leaves fuseTimer as is.
	 */
	void ignite()
	{
		burning = true;
		setFlameSize();
		fuseTimer = FUSE_TIME;
		burst(0);
		for (int i = 0; i < 4; i++)
		{
			walkImages[i] = flameWalkImages[i];
		}
		hitImage = walkImages[0];
		preHitImage = hitImage;
		turnImage = flameTurnImage;
	}

	void attackTarget()
	{
		attack(target);
	}

	/**
	 * Only starts the blow; the knockback itself happens when draw runs attackTimer down, and
	 * pauseTimer spaces one attack from the next.
	 */
	void attack(Actor actor)
	{
		if (actor == null)
		{
			return;
		}
		if (isBomb && !burning)
		{
			ignite();
		}
		attackTimer = 4;
		pauseTimer = PAUSE_TIME;
	}

	void chase()
	{
		findTarget();
		if (target == null)
		{
			startRest();
			return;
		}
		direction = GameUtils.sign(target.posX - posX);
		if (pauseTimer > 0)
		{
			pauseTimer--;
			return;
		}
		// For non-bombs attackDelay is set to 1 and falls to 0; for bombs it enters at 0, since
		// updateEnemy clears it outside state 1, and falls below 0, so in both cases an in-reach
		// target is attacked on this call.
		if (target.isInReach(this))
		{
			if (attackDelay == 0)
			{
				attackDelay = 0;
			}
			if (!isBomb)
			{
				attackDelay = 1;
			}
			attackDelay--;
			if (attackDelay <= 0)
			{
				attackTarget();
			}
			return;
		}
		walkTo(target.posX);
	}

	void rest()
	{
		restTimer--;
		if (restTimer > 0)
		{
			return;
		}
		restTimer = 0;
		startPatrol();
	}

	/**
	 * Used during knockback so the push never takes the enemy off its platform.
	 */
	void clampToPlatform()
	{
		if (posX < platformMinX)
		{
			posX = platformMinX;
		}
		else if (posX > platformMaxX)
		{
			posX = platformMaxX;
		}
	}

	/**
	 * Player1 is pushed away when its top is not below the ckbad's feet and its left edge is not
	 * past the machine's right edge.
	 */
	void pushPlayerFromMachine()
	{
		if (World.player1.posY - World.player1.spriteHeight > posY)
		{
			return;
		}
		if (World.player1.posX - World.player1.spriteWidth / 2 > machineX + ckbadMachineObjectImage.getWidth() / 2)
		{
			return;
		}
		World.player1.knockback(posX, -20);
	}

	void updateCkbad()
	{
		switch (state)
		{
			case 0:
				pushPlayerFromMachine();
				if (angryTimer > 0)
				{
					angryTimer--;
				}
				else if (World.timer.ticks % GameConfig.FPS == 0 && GameUtils.randomInt(8) == 0)
				{
					angryTimer = ANGRY_TIME;
				}
				// Once no items of type 24 remain, the ckbad turns angry; the countdown out of
				// state 1 runs in drawCkbad.
				if (!ItemManager.instance.hasType(24))
				{
					state = 1;
					Game.instance.cameraTarget = this;
					angryTimer = GameConfig.FPS;
					Audio.audioPlayer.play(250);
				}
				break;
			case 2:
				if (posY - spriteHeight < Game.screenHeight)
				{
					posY += Game.tileSize / 2;
					// When fully off the screen the level is cleared, the camera follows player2,
					// and item types 24 and 25 are turned on.
					if (posY - spriteHeight >= Game.screenHeight)
					{
						Game.instance.cameraTarget = World.player2;
						Game.instance.setCleared(true);
						state = 3;
						Game.instance.itemManager.setTypeActive(24, true, this);
						World.player2.celebrate();
						ItemManager.instance.setTypeActive(25, true, this);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Moving advances the walk frame, every other tick for an unlit bomb; an unlit bomb standing
	 * still snaps odd frames back to the even pose before it, and a burning bomb animates even
	 * while still.
	 */
	void updateFrame()
	{
		if (lastX != posX)
		{
			if (isBomb && !burning)
			{
				if (World.timer.ticks % 2 != 0)
				{
					animFrame++;
				}
			}
			else
			{
				animFrame++;
			}
		}
		else if (isBomb)
		{
			if (burning)
			{
				animFrame++;
			}
			else
			{
				if (animFrame == 1)
				{
					animFrame = 0;
				}
				if (animFrame == 3)
				{
					animFrame = 2;
				}
			}
		}
		if (animFrame >= walkFrameCount)
		{
			animFrame = 0;
		}
	}

	void updateFuse()
	{
		if (fuseTimer <= 0)
		{
			return;
		}
		fuseTimer--;
		if (fuseTimer > 0)
		{
			return;
		}
		// The explosion hits player1 if near, bursts, hides the bomb and sends it back onto the
		// machine for another drop.
		attackPlayerInRange();
		burst(0);
		fuseTimer = 0;
		removed = true;
		mountMachine();
	}

	/**
	 * deathTimer counts up from 1, set by die(); after DEATH_TIME frames flashTimer is set, and
	 * updateEnemy then runs updateFlash first, which removes the enemy when it ends.
	 */
	boolean updateDeath()
	{
		if (deathTimer <= 0)
		{
			return false;
		}
		deathTimer++;
		if (deathTimer >= DEATH_TIME)
		{
			flashTimer = FLASH_TIME;
		}
		return true;
	}

	boolean updateFlash()
	{
		if (flashTimer <= 0)
		{
			return false;
		}
		flashTimer--;
		if (flashTimer == 0)
		{
			removed = true;
		}
		return true;
	}

	/**
	 * After a hit the unlit bomb plays its stand frames 3, 2, 1 on even ticks and lights on
	 * reaching 0; draw shows bombStandImages[standFrame - 1].
	 */
	void updateStandAnim()
	{
		if (standFrame <= 0)
		{
			return;
		}
		if (World.timer.ticks % 2 == 0)
		{
			standFrame += standStep;
			if (standFrame == 0)
			{
				ignite();
			}
			else if (standFrame >= 3)
			{
				standFrame = 0;
			}
		}
	}

	void updateBombMove()
	{
		if (posY != platformY)
		{
			// Falls half a tile per frame and snaps onto platformY.
			posY += Game.tileSize / 2;
			if (posY >= platformY)
			{
				posY = platformY;
			}
			return;
		}
		int aheadX = posX + direction * Game.tileSize / 2;
		int belowY = posY + Game.tileSize / 4;
		// At a marker one half tile ahead, the bomb checks below it; if scanY stops before the
		// limit there is ground, so it takes that platform and turns around.
		if (!Marker.isAt(aheadX, belowY))
		{
			return;
		}
		int limit = Game.screenHeight + Game.tileSize;
		if (scanY(posX, belowY, limit) == limit)
		{
			return;
		}
		platformIndex = currentPlatform;
		walkPlatform = currentPlatform;
		updatePlatformBounds();
		updateWalkRange();
		turnTimer = 2;
		direction = -direction;
	}

	/**
	 * While the ckbad falls (state 2) a bomb that is on screen bursts after 3 frames and one off
	 * screen stays frozen; once the ckbad reaches state 3 every bomb is removed.
	 */
	boolean checkMachineFall()
	{
		if (ckbad.state < 2)
		{
			return false;
		}
		if (ckbad.state >= 3)
		{
			removed = true;
			return true;
		}
		if (fallTimer == 0)
		{
			if (isVisible())
			{
				fallTimer = 3;
			}
			return true;
		}
		fallTimer--;
		if (fallTimer <= 0)
		{
			burst(0);
			removed = true;
		}
		return true;
	}

	void updateBomb()
	{
		if (checkMachineFall())
		{
			return;
		}
		updateStandAnim();
		updateBombMove();
	}

	public void updateEnemy()
	{
		// The drop queue runs before the removed check, because bombs waiting on the machine are
		// marked removed.
		if (isBomb) { updateDrop(); }
		if (isGreenback) { updateGreenback(); return; }
		if (deathTimer > 0)
		{
			// While dying, type 61 sinks its float offset by an eighth tile per frame down to 0.
			if (type == 61) { floatOffset -= Game.tileSize / 8; }
			if (floatOffset < 0) { floatOffset = 0; }
		}
		if (removed) { return; }
		if (isCkbad) { updateCkbad(); return; }
		if (isStiletto) { updateStiletto(); return; }
		if (isMegatoad) { updateMegatoad(); return; }
		if (isBomb) { updateBomb(); }
		// Knockback takes priority over death, flash and the state machine; moving by -direction
		// pushes it away from the hitter that takeHit turned it to face.
		if (knockbackTimer > 0)
		{
			knockbackTimer--;
			posX += -direction * walkSpeed * 3;
			clampToPlatform();
			return;
		}
		if (updateFlash()) { return; }
		if (updateDeath()) { return; }
		lastX = posX;
		lastY = posY;
		if (walkPlatform < 0) { return; }
		if (platformIndex < 0) { return; }
		if (type == 61) { updateBob(); }
		if (state != 1) { attackDelay = 0; }
		if (fuseTimer > 0) { updateFuse(); }
		switch (state)
		{
			case 0: patrol(); break;
			case 1: chase(); break;
			case 2: rest(); break;
			default: break;
		}
		updateFrame();
	}

	void drawDying(Graphics graphics)
	{
		// The frame index is deathTimer - 1 capped at 1, so frame 0 shows on the first death frame
		// and frame 1 after that.
		int dieFrame = deathTimer - 1;
		if (type != 80)
		{
			if (dieFrame > 1)
			{
				dieFrame = 1;
			}
		}
		else if (dieFrame > 1)
		{
			dieFrame = 1;
		}
		// Odd flash counts are skipped, making the body blink before removal.
		if (flashTimer % 2 != 0)
		{
			return;
		}
		GameUtils.drawSprite(graphics, dieImages[dieFrame], this.posX, posY - floatOffset, direction);
		int x = this.posX;
		// Type 62's shadow and health bar are shifted a third of the frame width forward.
		if (type == 62)
		{
			x += direction * dieImages[0].getWidth() / 3;
		}
		Actor.drawShadow(graphics, x, posY, dieImages[0].getHeight());
	}

	void drawHealthBar(Graphics graphics)
	{
		if (type == 80)
		{
			return;
		}
		if (healthBarAlpha <= 0)
		{
			return;
		}
		int x = this.posX;
		if (type == 62)
		{
			x += direction * dieImages[0].getWidth() / 3;
		}
		int top = posY - walkImages[0].getHeight();
		int barHeight = 3;
		int barY = top - (barHeight + 1) - floatOffset;
		int barWidth = Game.tileSize;
		int screenX = x - barWidth / 2 - Game.instance.cameraX;
		int screenY = barY - Game.instance.cameraY;
		GameUtils.instance.resetClip(graphics);
		int alpha = healthBarAlpha;
		if (alpha > 255)
		{
			alpha = 255;
		}
		// The background uses half intensity and the fill full intensity, scaled to health: 2 of 4
		// health on a 24-pixel tile fills 12 pixels.
		graphics.setColor(alpha / 2, 0, 0);
		graphics.fillRect(screenX, screenY, barWidth, barHeight);
		graphics.setColor(alpha / 1, 0, 0);
		graphics.fillRect(screenX, screenY, barWidth * health / maxHealth, barHeight);
		healthBarAlpha -= 20;
	}

	void drawStiletto(Graphics graphics)
	{
		if (state == 0)
		{
			return;
		}
		int screenX = posX - Game.instance.cameraX;
		// Offsets use integer division by the tile size: with tile 24 the flame sits 66 pixels
		// above the feet and 12 pixels behind; anchor 17 is HCENTER | TOP.
		int flameY = posY - Game.instance.cameraY - 1584 / Game.tileSize;
		int flameFrame = World.timer.ticks % 2;
		if (direction >= 0)
		{
			int flameX = screenX - 288 / Game.tileSize;
			graphics.drawImage(stilettoFlameImages[flameFrame], flameX, flameY, 17);
		}
		else
		{
			int flameX = screenX + 288 / Game.tileSize;
			graphics.drawImage(stilettoFlameImages[flameFrame], flameX, flameY, 17);
		}
		GameUtils.drawSprite(graphics, stilettoFlyImage, posX, posY + bobOffset, direction);
	}

	void drawCkbad(Graphics graphics)
	{
		GameUtils.drawSprite(graphics, ckbadMachineObjectImage, machineX, machineY, 1);
		switch (state)
		{
			case 0:
			{
				if (angryTimer > 0)
				{
					// The angry frame changes every two counts, but stays on frame 1 for the first
					// four counts after ANGRY_TIME is set and for the last half second.
					int imageIndex = angryTimer / 2 % 2;
					if (angryTimer < GameConfig.FPS / 2)
					{
						imageIndex = 1;
					}
					if (angryTimer > ANGRY_TIME - 4)
					{
						imageIndex = 1;
					}
					GameUtils.drawSprite(graphics, ckbadAngryImages[imageIndex], posX, posY, 1);
					break;
				}
				int imageIndex = World.timer.ticks / GameConfig.FPS % 2;
				GameUtils.drawSprite(graphics, ckbadMachineImages[imageIndex], posX, posY, 1);
				break;
			}
			case 1:
			{
				int imageIndex = angryTimer / 2 % 2;
				// State 1's countdown runs here in drawing, so the move to the falling state 2 and
				// its message depend on draw being called.
				angryTimer--;
				if (angryTimer <= 0)
				{
					angryTimer = 0;
					state = 2;
					Message.instance.showText(MESSAGES[246]);
				}
				GameUtils.drawSprite(graphics, ckbadAngryImages[imageIndex], posX, posY, 1);
				break;
			}
			case 2:
				GameUtils.drawSprite(graphics, ckbadFallImage, posX, posY, 1);
				break;
			default:
				break;
		}
	}

	public void draw(Graphics graphics)
	{
		if (isCkbad)
		{
			drawCkbad(graphics);
			return;
		}
		if (isGreenback)
		{
			drawGreenback(graphics);
			return;
		}
		if (isStiletto)
		{
			drawStiletto(graphics);
			return;
		}
		if (isMegatoad)
		{
			drawMegatoad(graphics);
			return;
		}
		// On level 1, removed enemies other than bombs are still drawn.
		if (removed)
		{
			if (Level.number != 1)
			{
				return;
			}
			if (type == 80)
			{
				return;
			}
		}
		if (deathTimer <= 0 && flashTimer <= 0)
		{
			if (standFrame > 0)
			{
				GameUtils.drawSprite(graphics, bombStandImages[standFrame - 1], posX, posY - floatOffset, direction);
				return;
			}
			if (knockbackTimer > 0)
			{
				GameUtils.drawSprite(graphics, dieImages[0], posX, posY - floatOffset, direction);
				drawHealthBar(graphics);
				return;
			}
			// A change of direction since the last draw shows the turn frame for two draws.
			if (direction != lastDirection && turnTimer == 0)
			{
				turnTimer = 2;
			}
			Image image;
			if (attackTimer >= 2)
			{
				image = this.preHitImage;
				attackTimer--;
			}
			else if (attackTimer > 0)
			{
				image = hitImage;
				attackTimer--;
				if (attackTimer == 0)
				{
					findTarget();
					if (target != null)
					{
						target.knockback(posX, -20);
					}
				}
			}
			else if (turnTimer > 0)
			{
				image = turnImage;
				turnTimer--;
			}
			else
			{
				image = walkImages[animFrame];
			}
			// Blink while the fuse is about to run out
			boolean visible = true;
			// During the last second of the fuse the sprite is hidden on even counts, so it
			// blinks.
			if (fuseTimer > 0 && fuseTimer < GameConfig.FPS && fuseTimer % 2 == 0)
			{
				visible = false;
			}
			if (visible)
			{
				GameUtils.drawSprite(graphics, image, posX, posY - floatOffset + bobOffset, direction);
			}
			drawHealthBar(graphics);
			lastDirection = direction;
			return;
		}
		drawDying(graphics);
	}

	/**
	 * Static images of the ckbad and greenback are also dropped, so their loaders' null checks
	 * load them again for the next instance.
	 */
	public void release()
	{
		if (greenback == this)
		{
			greenback = null;
		}
		if (megatoad == this)
		{
			megatoad = null;
		}
		if (ckbad == this)
		{
			ckbad = null;
		}
		if (stiletto == this)
		{
			stiletto = null;
		}
		if (walkImages != null)
		{
			for (int i = 0; i < walkImages.length; i++)
			{
				walkImages[i] = null;
			}
			walkImages = null;
		}
		if (dieImages != null)
		{
			for (int i = 0; i < dieImages.length; i++)
			{
				dieImages[i] = null;
			}
		}
		turnImage = null;
		releaseImages(ckbadPlatformImages);
		releaseImages(ckbadMachineImages);
		releaseImages(ckbadAngryImages);
		ckbadFallImage = null;
		ckbadMachineObjectImage = null;
		greenbackNormalImage = null;
		greenbackHitImage = null;
		releaseImages(greenbackShotImages);
		releaseImages(greenbackHatchImages);
	}

	public void onHide()
	{
	}

	void startStandAnim()
	{
		standFrame = 3;
		standStep = -1;
	}

	void takeHit(int x, int y)
	{
		if (health < 0)
		{
			return;
		}
		if (deathTimer > 0)
		{
			return;
		}
		if (removed)
		{
			return;
		}
		if (knockbackTimer > 0)
		{
			return;
		}
		// A burning bomb cannot be hit; an unlit one plays its stand animation, which ends by
		// lighting it.
		if (isBomb)
		{
			if (burning)
			{
				return;
			}
			startStandAnim();
		}
		attackDelay = 0;
		attackTimer = 0;
		int side = GameUtils.sign(x - posX);
		if (side != 0)
		{
			direction = side;
		}
		// Six knockback frames at three times walkSpeed: with walkSpeed 3 that is 9 pixels a
		// frame, 54 in all, clamped to the platform.
		knockbackTimer = 6;
		healthBarAlpha = 1000;
		health--;
		if (health <= 0)
		{
			die();
		}
	}

	void hitBy(GameObject source)
	{
		takeHit(source.posX, source.posY);
	}

	void die()
	{
		health = 0;
		Audio.audioPlayer.play(50);
		// The sound plays on every call, but the death count starts only once.
		if (deathTimer > 0)
		{
			return;
		}
		deathTimer++;
	}

	/**
	 * Every active object in ItemManager is cast to Enemy, so the list must hold only enemies;
	 * non-boss ones are chained through nextEnemy after firstEnemy, skipping a self-link.
	 */
	static void linkEnemies()
	{
		Enemy previous = firstEnemy;
		int count = 0;
		for (int i = 0; i < ItemManager.instance.objects.length; i++)
		{
			if (ItemManager.instance.objects[i].isActive())
			{
				Enemy enemy = (Enemy) ItemManager.instance.objects[i];
				if (!enemy.isStiletto && !enemy.isMegatoad && !enemy.isCkbad)
				{
					if (previous != null && previous != enemy)
					{
						previous.nextEnemy = enemy;
					}
					previous = enemy;
					count++;
				}
			}
		}
	}

	/**
	 * Three tiles right of player1, but no closer than two tiles to the right screen edge.
	 */
	void placeNearPlayer()
	{
		posX = World.player1.posX + Game.tileSize * 3;
		int limit = Game.screenWidth - Game.tileSize * 2;
		if (posX > limit)
		{
			posX = limit;
		}
	}

	void appear(String message)
	{
		appear(message, true);
	}

	void appear(String message, boolean add)
	{
		this.pendingMessage = message;
		placeNearPlayer();
		// The target is one tile below the top of player1's head, and stilettoWait holds it there
		// for half a second after the message before it leaves.
		stilettoTargetY = World.player1.posY - World.player1.spriteHeight + Game.tileSize;
		enterFromTop(add);
		stilettoWait = STILETTO_WAIT;
	}
}
