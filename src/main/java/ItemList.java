/*
 * Builds the item array from level entry rows of code, x and y in two passes. The first pass
 * counts recognised codes to size the array; the second creates one BubbleItem per match and adds
 * each bubble to the HUD total. sharedImage must be set before loadItems, since each BubbleItem
 * takes its size from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the level's collectible items.
final class ItemList {

    static Image sharedImage;

    Entity[] items;

    static ItemList instance;

    ItemList() {
        instance = this;
    }

    /**
     * Only code 11 is recognised, as type 0; every other code gives -1, and that entry is skipped.
     */
    static int itemType(int i) {
        switch(i) {
        case 11:
            return 0; // bubble

        default:
            return -1;
        }
    }

    final void loadItems(short[][] entries) {
        int i = 0;
        for(int j = 0; j < entries.length; j++) {
            if(itemType(entries[j][0]) != -1) i++;
        }

        items = new Entity[i];
        i = 0;
        for(int j = 0; j < entries.length; j++) {
            int kind;
            if((kind = itemType(entries[j][0])) != -1) {
                int x = entries[j][1];
                int y = entries[j][2];
                if(kind == 0) HudRenderer.instance.total++;
                items[i] = new BubbleItem(x, y, kind);
                i++;
            }
        }

    }

    public final void drawItems(Graphics graphics, int xMin, int xMax, int yMin, int yMax) {
        for(int i = 0; i < items.length; i++)
            if(items[i].posX >= xMin && items[i].posX <= xMax && items[i].posY >= yMin && items[i].posY <= yMax) items[i].draw(graphics);

    }
}
