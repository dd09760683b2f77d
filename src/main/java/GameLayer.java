import javax.microedition.lcdui.Graphics;

/**
 * Contract for a game layer with load, update, advance, release and paint steps.
 */
interface GameLayer {
    void load();
    
    void update();
    
    void advance(final int amount);
    
    void release();
    
    void paint(final Graphics graphics);
}
