/*
 * Forms zip lines from pairs of hooks: type 14 on the left and type 15 on the right, on the same
 * row. init() links each hook to the nearest opposite hook with equal posY and sets both partner
 * fields. Only the left hook passes canActivate. Activating it starts both rope ends at the dm
 * hero's X, and tick() pushes them outward until each reaches its hook and marks it attached. Once
 * both ends attach while dm is on the hook, dm is released; draw() tiles the rope and draws the
 * hands of unattached ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZipHook extends Entity {

	private static Image ziphookLeftImage;

	private static Image ziphookRightImage;

	private static Image ziphookLeftAttachedImage;

	private static Image ziphookRightAttachedImage;

	private static Image handLeftImage;

	private static Image handRightImage;

	private static Image ropeImage;

	private static int ropeSegmentWidth;

	private static int ropeSpeed;

	private static int handWidth;

	private boolean leftType;

	private boolean attached;

	ZipHook partner;

	boolean hooked;

	private int handX;

	private int ropeX;

	ZipHook(int posX, int posY, int type) {
		super(posX, posY, type);
		this.leftType = type == 14;
		if (ziphookLeftImage == null) {
			ziphookLeftImage = GameUtil.loadImage("/obj_ziphook_left.png");
		}

		if (ziphookRightImage == null) {
			ziphookRightImage = GameUtil.loadImage("/obj_ziphook_right.png");
		}

		if (ziphookLeftAttachedImage == null) {
			ziphookLeftAttachedImage = GameUtil.loadImage("/obj_ziphook_left_attached.png");
		}

		if (ziphookRightAttachedImage == null) {
			ziphookRightAttachedImage = GameUtil.loadImage("/obj_ziphook_right_attached.png");
		}

		if (handLeftImage == null) {
			handLeftImage = GameUtil.loadImage("/obj_zipline_hand_left.png");
			// Both hands are assumed to share the left hand's width.
			handWidth = handLeftImage.getWidth();
		}

		if (handRightImage == null) {
			handRightImage = GameUtil.loadImage("/obj_zipline_hand_right.png");
		}

		if (ropeImage == null) {
			ropeImage = GameUtil.loadImage("/obj_zipline_rope.png");
			ropeSegmentWidth = ropeImage.getWidth();
			// The rope ends move one tile per tick.
			ropeSpeed = LevelRenderer.tileSize;
		}

		this.width = ziphookLeftImage.getWidth();
		this.height = ziphookLeftImage.getHeight();
		this.partner = null;
		this.hooked = false;
	}

	public final void freeImages() {
		ziphookLeftImage = null;
		ziphookRightImage = null;
	}

	public final void init() {
		this.hooked = false;
		this.attached = false;
		// A partner already set by the other hook's init is kept.
		if (this.partner == null) {
			Entity[] objects = Level.instance.objects;
			// a left hook pairs with the nearest right hook on the same row and vice versa
			int partnerType;
			if (this.leftType) {
				partnerType = 15;
			} else {
				partnerType = 14;
			}

			int bestDistance = -1;

			for (int i = 0; i < objects.length; i++) {
				Entity candidate = objects[i];
				if (candidate.type == partnerType && candidate.posY == this.posY) {
					int distance = Math.abs(candidate.posX - this.posX);
					// The nearest hook by horizontal distance wins; on a tie the first one found
					// is kept.
					if (bestDistance < 0 || distance < bestDistance) {
						bestDistance = distance;
						this.partner = (ZipHook) candidate;
					}
				}
			}

			if (this.partner != null) {
				this.partner.partner = this;
			}
		}
	}

	public final void draw(Graphics g) {
		if (this.hooked && this.partner != null) {
			int segmentX = this.handX - LevelRenderer.instance.cameraX;
			int startX = segmentX;
			int ropeY = this.posY - this.height / 2 - LevelRenderer.instance.cameraY;
			// Clips to the rope span so the last tiled segment does not overhang the far end.
			g.setClip(segmentX, 0, this.ropeX - this.handX, GameConfig.screenHeight);
			int endX = this.ropeX - LevelRenderer.instance.cameraX;
			for (; segmentX < endX; segmentX += ropeSegmentWidth) {
				g.drawImage(ropeImage, segmentX, ropeY, 6);
			}
			GameUtil.setClipScreen(g);
			if (!this.attached) {
				// Anchor 10 right-aligns the left hand at the near end; anchor 6 left-aligns the
				// right hand at the far end.
				g.drawImage(handLeftImage, startX, ropeY, 10);
			}
			if (!this.partner.attached) {
				g.drawImage(handRightImage, endX, ropeY, 6);
			}
		}

		GameUtil.setClipScreen(g);
		int screenX = this.posX - LevelRenderer.instance.cameraX;
		int screenY = this.posY - LevelRenderer.instance.cameraY;
		Image hookImage;
		if (this.leftType) {
			if (this.attached) {
				hookImage = ziphookLeftAttachedImage;
			} else {
				hookImage = ziphookLeftImage;
			}

			g.drawImage(hookImage, screenX, screenY, 36);
		} else {
			if (this.attached) {
				hookImage = ziphookRightAttachedImage;
			} else {
				hookImage = ziphookRightImage;
			}

			g.drawImage(hookImage, screenX, screenY, 40);
		}
	}

	public final void activate() {
		if (!this.hooked) {
			// Releases every left hook first, so only one line is out at a time.
			for (int i = 0; i < Level.instance.objects.length; i++) {
				Entity object = Level.instance.objects[i];
				if (object.type == 14) {
					((ZipHook) object).detach();
				}
			}

			this.handX = GameScreen.dm.posX;
			this.ropeX = GameScreen.dm.posX;
			GameScreen.dm.grabHook(this);
			this.hooked = true;
		}
	}

	public final void tick() {
		if (this.hooked) {
			if (this.partner != null) {
				// the rope extends from the player towards both hooks
				this.handX -= ropeSpeed;
				// Clamped one hand width inside the hook. With posX 100, handWidth 8, tileSize 16
				// and dm at 140, handX goes 140, 124, 108, then clamps to 108 and attaches.
				if (this.handX < this.posX + handWidth) {
					this.handX = this.posX + handWidth;
					this.attached = true;
				}

				this.ropeX += ropeSpeed;
				if (this.ropeX > this.partner.posX - handWidth) {
					this.ropeX = this.partner.posX - handWidth;
					this.partner.attached = true;
				}

				if (this.attached && this.partner.attached && GameScreen.dm.onHook) {
					GameScreen.dm.leaveHook();
				}
			}
		}
	}

	public final boolean canActivate() {
		if (this.hooked) {
			return false;
		} else if (this.partner == null) {
			return false;
		} else if (GameScreen.activeHero != GameScreen.dm) {
			return false;
		} else if (GameScreen.dm.sameYTicks < 2) {
			return false;
		} else if (!this.leftType) {
			return false;
		} else {
			// The hero's feet must be within a quarter tile of one tile below the hook. With
			// tileSize 16 and hook posY 200, dm posY must be between 212 and 220, and dm's X must
			// lie between the two hooks.
			int hookY = this.posY + LevelRenderer.tileSize;
			ClimbingEnemy player = GameScreen.dm;
			if (player.posX < this.posX) {
				return false;
			} else if (player.posX > this.partner.posX) {
				return false;
			} else {
				int distance = Math.abs(hookY - player.posY);
				if (distance > LevelRenderer.tileSize / 4) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Clears the attach state on this end and the partner end, so both hands draw again on the
	 * next use.
	 */
	final void detach() {
		this.hooked = false;
		this.attached = false;
		this.partner.attached = false;
	}

}
