import javax.microedition.lcdui.Graphics;

/**
 * Contract for a game layer with load, update, keyPressed, keyReleased and paint steps.
 */
interface GameLayer {
    void load();
    
    void update();
    
    void keyPressed(final int key);
    
    void keyReleased();
    
    void paint(final Graphics graphics);
}
