import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet started with properties from a JAD, as a phone gives them: SHS-CHEAT opens every level
 * and gives the cheat keys, Operator-Mode puts the operator item in the main menu.
 */
public class CheatJadTest {
    @Test
    public void cheatsOpenAndFinishLevelsAndTheOperatorItemIsInTheMainMenu() {
        MenuScreen menu = Phone.toMainMenu("--propertiesjad", "src/test/resources/cheat.jad");
        String[] rows = ((String[][]) Phone.field(menu, "pageItems"))[2];
        assertEquals("OPERATOR PAGE", rows[rows.length - 1]);
        Phone.choose(rows.length - 1);
        Phone.waitFor(() -> menu.currentPage == 12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> menu.currentPage == 2);
        // With no save yet, the cheats open every level; * finishes the one being played.
        int last = LevelData.levelOrder.length - 1;
        assertTrue(GameConfig.unlockedLevels >= last);
        Phone.playFromMainMenu(last);
        Phone.press('*');
        Phone.waitFor(() -> GameScreen.instance.state == 10);
    }
}
