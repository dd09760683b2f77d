import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the main menu, run in the MIDlet as the emulator starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static MenuScreen menu;

    @BeforeClass
    public static void startToMenu() {
        menu = Phone.toMenu();
    }

    private static void open(int page) {
        Phone.waitFor(() -> menu.backTarget == page);
    }

    private static void back() {
        Phone.press(Phone.RIGHT_SOFT);
        open(2);
    }

    @Test
    public void step1SoundPromptMainMenuAndLevelList() {
        int sound = GameConfig.comboCount;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameConfig.comboCount != sound);
        Phone.choose(1);
        open(2);
        GameConfig.cameraY = 0;
        Phone.choose(0);
        open(4);
        // The second level is locked: confirming it does nothing.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(4, menu.backTarget);
        assertEquals(1, GameConfig.levelIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameConfig.levelIndex == 80);
        assertEquals(0, GameConfig.cameraX);
        // In the level, Menu opens the in-game page: Back resumes, the quit prompt leaves.
        Phone.waitFor(() -> GameScreen.instance.state == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 6);
        Phone.sleep(300);
        while (ChatBox.instance.active) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.levelIndex == 1);
        open(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.levelIndex == 80);
        assertEquals(6, GameScreen.instance.state);
        Phone.press(Phone.RIGHT_SOFT);
        open(13);
        Phone.choose(3);
        open(17);
        Phone.choose(0);
        open(2);
        assertEquals(false, GameConfig.gameOver);
    }

    @Test
    public void step2EraseProgressLocksTheLevels() {
        open(2);
        GameConfig.cameraY = 5;
        GameConfig.timers[3] = 1234L;
        Phone.choose(1);
        open(11);
        Phone.choose(1);
        open(16);
        // No keeps the progress.
        Phone.choose(1);
        open(11);
        assertEquals(5, GameConfig.cameraY);
        Phone.choose(1);
        open(16);
        Phone.choose(0);
        open(2);
        assertEquals(0, GameConfig.cameraY);
        assertEquals(0L, GameConfig.timers[3]);
    }

    @Test
    public void step3HelpAboutAndExitPrompt() {
        open(2);
        Phone.choose(2);
        open(10);
        Phone.choose(0);
        Phone.waitFor(() -> menu.mode == 3);
        assertEquals(GameConfig.buttonLabels[46].toUpperCase(), Phone.field(menu, "title"));
        Phone.press(Phone.RIGHT_SOFT);
        open(10);
        back();
        Phone.choose(3);
        Phone.waitFor(() -> menu.mode == 3);
        assertEquals(GameConfig.buttonLabels[4].toUpperCase(), Phone.field(menu, "title"));
        back();
        Phone.choose(4);
        open(15);
        Phone.choose(1);
        open(2);
        assertEquals(1, GameConfig.levelIndex);
    }

    @Test
    public void step4ResultIsPackedIntoTheSaveSlot() throws Exception {
        GameConfig.cameraX = 2;
        GameConfig.cameraY = 3;
        GameConfig.tileHeights[2] = 700;
        GameConfig.collisionMap[2][0] = 4;
        GameConfig.collisionMap[2][1] = 9;
        GameConfig.timers[2] = 65000L;
        menu.updateLevelInfo();
        byte[] slot = GameConfig.dataBlocks[1];
        assertNotNull(slot);
        assertEquals(2 + 20 * 16, slot.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(slot));
        assertEquals(2, in.readByte());
        assertEquals(3, in.readByte());
        in.skipBytes(2 * 16);
        assertEquals(700, in.readInt());
        in.skipBytes(2);
        assertEquals(4, in.readByte());
        assertEquals(9, in.readByte());
        assertEquals(65000L, in.readLong());
        assertTrue(GameConfig.dataBlocks.length == 2);
    }
}
