/*
 * Implements solid decorative blocks whose image depends on typeId, with one cached image per type
 * shared by all instances. Each block's collision box is anchored bottom-centre at its position.
 * reset links blocks into a static list, and the constructor clears the list heads. tick
 * optionally bobs the block and resolves contact with both world actors. When the second actor is
 * in a carry state, touching a block removes it and every connected block of the same class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlockObject extends Entity {
	int leftEdge, rightEdge, topEdge
		, bottomEdge;
	void loadImage() {
		switch(typeId) {
		case 22:
			if(crateImage == null)
				crateImage = Util.loadImage("/obj_sewer_crate.png");
			image = crateImage;
			break;
		case 24:
			if(rockImage == null)
				rockImage = Util.loadImage("/obj_Rock.png");
			image = rockImage;
			break;
		case 68:
			if(grassBlockImage == null)
				grassBlockImage = Util.loadImage("/obj_Stoneblock_grassed.png");
			image = grassBlockImage;
			break;
		case 69:
			if(vineBlockImage == null)
				vineBlockImage = Util.loadImage("/obj_Stoneblock_vines.png");
			image = vineBlockImage;
			break;
		case 70:
			if(flowerBlockImage == null)
				flowerBlockImage = Util.loadImage("/obj_Stoneblock_flowers.png");
			image = flowerBlockImage;
			break;
		default:
			break;
		}
		width = image.getWidth();
		height = image.getHeight();
		// Edges come from the bottom-centre anchor. For example, a 32-pixel-wide image at x 100
		// spans 84 to 116.
		topEdge = posY - height;
		bottomEdge = posY;
		leftEdge = posX - width / 2;
		rightEdge = posX + width / 2;
	}
	BlockObject(int x, int y, int type, int switchId) {
		super(x, y, type);
		// The instance counter and list heads are static and cleared here, so every block must be
		// constructed before any reset builds the list.
		instanceCounter = 0;
		behavior = switchId;
		loadImage();
		collected = false;
		firstBlock = null;
		lastBlock = null;
		next = null;
	}
	boolean collected;
	static Image crateImage;
	static Image rockImage;
	static Image grassBlockImage;
	static Image vineBlockImage;
	static Image flowerBlockImage;
	Image image;
	void initBob() {
		baseY = posY;
		// Neighbouring creations start on alternate phases, and randomInt(10) picks either bob
		// direction with equal odds.
		bobPhase = instanceCounter++ % 2;
		final int dice = Util.randomInt(10);
		if(dice >= 10 / 2)
			bobDirection = 1;
		else
			bobDirection = -1;
	}
	/**
	 * Appends this block to the static list in reset order.
	 */
	public void reset() {
		if(firstBlock == null)
			firstBlock = this;
		if(lastBlock != null)
			((BlockObject)lastBlock).next = this;
		lastBlock = this;
		collected = false;
		initBob();
	}
	public void unload() {
		image = null;
	}
	void bobVertically() {
			final int ignoreFrames =
				2;
			// Moves only on odd ticks, which halves the bob speed.
			if(Scene.state.frameTick
					% ignoreFrames == 0)
				return;
			bobPhase += bobDirection;
			// The phase bounces within 0..2, so posY ranges from baseY-2 to baseY.
			if(bobPhase > 2) {
				bobPhase = 2;
				bobDirection = -1;
			} else if(bobPhase < 0) {
				bobPhase = 1;
				bobDirection = -bobDirection;
			}
			posY = baseY + bobPhase - 2;
	}
	int bobPhase;
	int bobDirection;
	int baseY = posY;
	static int instanceCounter;
	public void paint(Graphics g) {
		if(collected)
			return;
		Util.drawWorldImage(g, image, posX, posY);
		if(Physics.level.debugOverlay) {
			Util.instance.setFullClip(g);
			g.setColor(0xff0000);
			g.drawRect(leftEdge - Physics.level.scrollX, topEdge - Physics.level.scrollY, width, height);
			g.drawString("" + instanceCounter
				, posX - Physics.level.scrollX
				, posY - Physics.level.scrollY
					, Graphics.TOP | Graphics.LEFT);
		}
	}
	void markCollected() {
		Effects.instance.spawn(posX, posY, 0);
		collected = true;
		remove = true;
	}
	/**
	 * Flood-fills over same-class blocks that overlap this one's width and up to twice their
	 * height. Marking this block collected first stops the recursion from looping back.
	 */
	void collectAdjacent() {
		markCollected();
		for(int i = 0;
			i < World.instance.entities.length; i++) {
			final Entity entity = World.instance.entities[i];
			if(entity.getClass() == getClass()
					&& entity != this) {
				if(((BlockObject)entity).collected)
					continue;
				if(entity.posX + entity.width >= posX - width
					&& entity.posX - entity.width <= posX + width
					&& entity.posY >= posY - height
					&& entity.posY - entity.height * 2 <= posY) {
					((BlockObject)entity).collectAdjacent();
				}
			}
		}
	}
	boolean collideWith(Actor actor) {
		if(Actor.noCollide)
			return false;
		// The actor counts as touching when it is within a quarter of its width horizontally and
		// overlaps the block vertically.
		int x = actor.width / 4;
		if(actor.posX + x <= leftEdge)
			return false;
		if(actor.posX - x >= rightEdge)
			return false;
		if(actor.posY < topEdge)
			return false;
		if(actor.posY - actor.height > bottomEdge)
			return false;
		// A walking actor touching a block while the second actor is in mode 1 or 3 removes the
		// whole connected group instead of being blocked.
		if(actor.flying == false
				&& Scene.secondWorld.isInCarryState()) {
			collectAdjacent();
			return true;
		}
		// Otherwise the actor is placed on top, below, or beside the block, depending on which
		// edge its top or left value has passed.
		if(actor.top <= topEdge) {
			actor.posY = topEdge;
			actor.snapToGround();
			return true;
		}
		if(actor.top >= bottomEdge + actor.height) {
			actor.posY = bottomEdge + actor.height;
			return true;
		}
		if(actor.left <= leftEdge - x) {
			actor.posX = leftEdge - x;
			return true;
		}
		if(actor.left >= rightEdge + x) {
			actor.posX = rightEdge + x;
			return true;
		}
		return false;
	}
	static BlockObject firstBlock;
	static BlockObject lastBlock;
	public void tick() {
		if(collected)
			return;
		if(behavior == 1) {
			bobVertically();
		}
		collideWith(Scene.worldMain);
		collideWith(Scene.secondWorld);
	}
	public boolean isSolid() {
		return false;
	}
	public void onHide() {
	}
}
