/*
 * A zip-line hook that pairs with the nearest opposite-facing hook on the same row and stretches a
 * rope between them. Type 14 faces left and every other type is treated as right-facing; the two
 * hooks of a pair link to each other through findPartner. When canGrab allows it, grab resets
 * every type-14 hook, starts a zero-length rope at player1's x and hands the hook to the player.
 * Rope motion and drawing happen only after activate() sets active. Each update then widens the
 * rope toward both hooks, and player1 is released once both ends arrive.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ZipLine extends GameObject {

    static Image ziphookLeft;
    static Image ziphookRight;
    static Image ziphookLeftAttached;
    static Image ziphookRightAttached;
    static Image ziplineHandLeft;
    static Image ziplineHandRight;
    static Image ziplineRope;
	/**
	 * Rope tile width, set once when the rope image first loads; drawRope steps by it.
	 */
	static int ropeSegmentWidth;

    static int ropeSpeed;
    /**
     * Width of the left hand image; the rope stops this far short of each hook.
     */
    static int handWidth;
    boolean facingLeft;
    boolean atEnd;
    ZipLine partner;
	boolean active;

	/**
	 * Rope ends in world x: update moves the start left toward this hook and the end right toward
	 * the partner.
	 */
	int ropeStartX;
	int ropeEndX;

    /**
     * Each static image loads only while it is still null, so the first hook loads them and later
     * hooks reuse them. The derived sizes and ropeSpeed are set together with their image. Every
     * hook takes its own width and height from the left hook image.
     */
    void loadImages() {
        if( ziphookLeft == null ) {
            ziphookLeft = Util.loadImage( "/obj_ziphook_left.png" );
        }
        if( ziphookRight == null ) {
            ziphookRight = Util.loadImage( "/obj_ziphook_right.png" );
        }
        if( ziphookLeftAttached == null ) {
            ziphookLeftAttached = Util.loadImage( "/obj_ziphook_left_attached.png" );
        }
        if( ziphookRightAttached == null ) {
            ziphookRightAttached = Util.loadImage( "/obj_ziphook_right_attached.png" );
        }
        if( ziplineHandLeft == null ) {
            ziplineHandLeft = Util.loadImage( "/obj_zipline_hand_left.png" );
		    handWidth = ziplineHandLeft.getWidth();
        }
        if( ziplineHandRight == null ) {
            ziplineHandRight = Util.loadImage( "/obj_zipline_hand_right.png" );
        }
        if( ziplineRope == null ) {
            ziplineRope = Util.loadImage( "/obj_zipline_rope.png" );
		    ropeSegmentWidth = ziplineRope.getWidth();
		    ropeSpeed = Game.tileSize;
        }

		width = ziphookLeft.getWidth();
		height = ziphookLeft.getHeight();
	}

    ZipLine( int x, int y, int type ) {
        super( x, y, type );
        facingLeft = (type == 14);
        loadImages();

        this.partner = null;
		this.active = false;
    }

    /**
     * Keeps the first nearest candidate, because the comparison is strict. Example: a hook at
     * x=100 with opposite hooks at x=300 and x=250 on the same y picks x=250. The link is written
     * both ways, so the partner returns at once when it runs this itself.
     */
    void findPartner() {
	    if( this.partner != null ){
		    return;
	    }

	    GameObject [] items = World.objects.items;

	    final int wanted;
	    if( facingLeft ) {
		    wanted =  15;
	    }
	    else {
		    wanted =  14;
	    }

	    int bestDistance = -1;
	    for( int j = 0; j < items.length; j++ ) {
		    GameObject o = items[ j ];

		    if( o.type != wanted ) {
			    continue;
		    }

		    if( o.y != y ) {
			    continue;
		    }

		    int distance = Math.abs( o.x - this.x );

		    if( bestDistance < 0 || distance < bestDistance ) {
			    bestDistance = distance;
			    // The cast relies on objects of type 14 and 15 being ZipLine instances.
			    this.partner = (ZipLine) o;
		    }
	    }

	    if( this.partner == null ) {
		    return;
	    }

	    this.partner.partner = this;
    }

	public void resetState() {
		this.active = false;
		this.atEnd = false;

		findPartner();
	}

    public void releaseImages() {
        ziphookLeft = null;
	    ziphookRight = null;
    }

    void drawRope( Graphics g ) {
	    if( partner == null ){
		    return;
	    }

	    if( active == false ) {
		    return;
	    }

	    int start = this.ropeStartX - Game.camera.scrollX;
	    int handLeftX = start;

	    // The hook is drawn bottom-anchored at y, so the rope runs half a hook height above that
	    // point.
	    int y = this.y - this.height / 2 - Game.camera.scrollY;

	    // The clip trims the last tile. For a 50-pixel span with 16-pixel tiles, four tiles cover
	    // 64 pixels and the extra 14 are cut.
	    g.setClip( start, 0, this.ropeEndX - this.ropeStartX, Screen.height );
	    int end = this.ropeEndX - Game.camera.scrollX;
	    for(; start < end; start += ZipLine.ropeSegmentWidth ) {
		    g.drawImage( ziplineRope, start, y, Graphics.VCENTER | Graphics.LEFT );
	    }
	    // The full clip comes back straight after the rope, so the hands are not cut off.
	    Util.instance.setFullClip( g );

	    // Anchored RIGHT so it sits just left of the rope start; it hides once this side reaches
	    // its hook.
	    if( atEnd == false ) {
		    g.drawImage( ziplineHandLeft, handLeftX, y, Graphics.VCENTER | Graphics.RIGHT );
	    }

	    // The right hand stays at the rope end until the partner's side has arrived.
	    if( partner.atEnd == false ) {
		    g.drawImage( ziplineHandRight, end, y, Graphics.VCENTER | Graphics.LEFT );
	    }
    }

    public void draw( Graphics g ) {
	    if( active == true ) {
		    drawRope( g );
	    }
	    Util.instance.setFullClip( g );

	    // draw hook
	    int drawX = x - Game.camera.scrollX;
	    int drawY = y - Game.camera.scrollY;
	    // Left-facing hooks hang from their bottom-left corner at x, right-facing ones from their
	    // bottom-right.
	    if( facingLeft ) {
		    Image image = (atEnd == true) ? ziphookLeftAttached : ziphookLeft;
		    g.drawImage( image, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT );
	    }
	    else {
		    Image image = (atEnd == true) ? ziphookRightAttached : ziphookRight;
		    g.drawImage( image, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT );
	    }
    }

    public void update() {
	    if( active == false ){
		    return;
	    }

	    if( partner == null ){
		    return;
	    }

	    // Example: with ropeSpeed 16, handWidth 8, hook x=100 and a start of 200, the start goes
	    // 184, 168 and so on until it clamps at 108 and sets atEnd.
	    this.ropeStartX -= ZipLine.ropeSpeed;
	    if( this.ropeStartX < this.x + ZipLine.handWidth ) {
		    this.ropeStartX = this.x + ZipLine.handWidth;
		    this.atEnd = true;
	    }

	    this.ropeEndX += ZipLine.ropeSpeed;

	    if( this.ropeEndX > this.partner.x - ZipLine.handWidth ) {
		    this.ropeEndX = this.partner.x - ZipLine.handWidth;
		    this.partner.atEnd = true;
	    }

	    boolean touchedEnds = (this.atEnd == true ) && (this.partner.atEnd == true);
	    if( touchedEnds == false ) {
		    return ;
	    }

	    // The release happens only when both ends have arrived and player1 is still busy.
	    if( Players.player1.busy == false ) {
		    return;
	    }
	    Players.player1.release();
    }

	/**
	 * Only an idle, paired, left-facing hook qualifies, and only when player1 leads with at least
	 * two combo. Player1's x must lie between the two hooks, and their y within a quarter tile of
	 * one tile below the hook (4 pixels for 16-pixel tiles).
	 */
	public boolean canGrab() {
		if( this.active == true ) {
			return false;
		}

		if( partner == null ) {
			return false;
		}

		if( Players.leadPlayer != Players.player1 ) {
			return false;
		}

		if( Players.player1.comboCount < 2 ) {
			return false;
		}

		if( this.facingLeft == false ) {
			return false;
		}

		DmBoss p = Players.player1;

		if( p.x < this.x ) {
			return false;
		}

		if( p.x > this.partner.x ) {
			return false;
		}

		if( Math.abs( this.y + Game.tileSize - p.y ) > (Game.tileSize / 4) ) {
			return false;
		}

		return true;
	}

	/**
	 * Clears both end flags so both hands show again; the partner's active flag is left as it is.
	 */
	void release() {
		this.active   = false;
		this.atEnd    = false;
		if( partner != null ) {
			partner.atEnd = false;
		}
	}

	void releaseAll() {
	    // Only type-14 hooks are reset. Those are the left-facing ones, which are the only hooks
	    // canGrab accepts.
	    for( int i = 0; i < World.objects.items.length; i++ ) {
		    GameObject o = World.objects.items[ i ];
		    if( o.type != 14 ) {
			    continue;
		    }

		    ZipLine zl = (ZipLine) o;
		    zl.release();

	    }
	}

	public void grab() {
		if( this.active == true ){
			return;
		}


		// Clears every other rope first, so a new grab starts from fresh end flags.
		releaseAll();
		ropeStartX = Players.player1.x;
		ropeEndX   = Players.player1.x;

		Players.player1.grab( this );
	}

	void activate() {
		this.active = true;
	}
}
