/*
 * Walks the running MIDlet through its menus with Phone's simulated key presses, then checks the
 * menu page, GameConfig fields and the game screen's state after each step. The four tests share
 * one MenuScreen captured before the class and run in name order. Each test starts on the main
 * menu page (2), where the previous test left it. Page changes are awaited by polling, so a page
 * that never appears fails after Phone.waitFor's 15-second timeout.
 */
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
    /**
     * Set once in startToMenu and read by every test, so all tests see the same menu object.
     */
    private static MenuScreen menu;

    @BeforeClass
    public static void startToMenu() {
        menu = Phone.toMenu();
    }

    private static void open(int page) {
        // Polls currentPage rather than sleeping, because the page changes on the MIDlet's own
        // thread after the key is handled.
        Phone.waitFor(() -> menu.currentPage == page);
    }

    private static void back() {
        // The right soft key leaves help and about, landing on the main menu page.
        Phone.press(Phone.RIGHT_SOFT);
        open(2);
    }

    @Test
    public void step1SoundPromptMainMenuAndLevelList() {
        int sound = GameConfig.soundOption;
        Phone.press(Phone.FIRE);
        // Waiting for soundOption to change shows the FIRE press reached the canvas before
        // Continue (row 1) is chosen.
        Phone.waitFor(() -> GameConfig.soundOption != sound);
        Phone.choose(1);
        open(2);
        // Cleared before the level list opens, so the second level is locked for the check below.
        GameConfig.unlockedLevels = 0;
        Phone.choose(0);
        open(4);
        // The second level is locked: confirming it does nothing.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // A fixed pause is needed because nothing changes to wait for; the asserts then show the
        // press was ignored.
        Phone.sleep(300);
        assertEquals(4, menu.currentPage);
        assertEquals(1, GameConfig.screenCode);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameConfig.screenCode == 80);
        assertEquals(0, GameConfig.levelPosition);
        // In the level, Menu opens the in-game page: Back resumes, the quit prompt leaves.
        Phone.waitFor(() -> GameScreen.instance.state == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 6);
        Phone.sleep(300);
        // A message can need several FIRE presses before ChatBox closes, so the loop keeps
        // pressing.
        while (ChatBox.instance.active) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.screenCode == 1);
        open(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.screenCode == 80);
        // State 6 is unchanged, so leaving for the in-game page and returning resumed the level
        // rather than restarting it.
        assertEquals(6, GameScreen.instance.state);
        Phone.press(Phone.RIGHT_SOFT);
        open(13);
        Phone.choose(3);
        open(17);
        Phone.choose(0);
        open(2);
        assertEquals(false, GameConfig.inGame);
    }

    @Test
    public void step2EraseProgressLocksTheLevels() {
        open(2);
        GameConfig.unlockedLevels = 5;
        GameConfig.bestTimes[3] = 1234L;
        Phone.choose(1);
        open(11);
        Phone.choose(1);
        open(16);
        // No keeps the progress.
        Phone.choose(1);
        open(11);
        assertEquals(5, GameConfig.unlockedLevels);
        Phone.choose(1);
        open(16);
        Phone.choose(0);
        open(2);
        assertEquals(0, GameConfig.unlockedLevels);
        assertEquals(0L, GameConfig.bestTimes[3]);
    }

    @Test
    public void step3HelpAboutAndExitPrompt() {
        open(2);
        Phone.choose(2);
        open(10);
        Phone.choose(0);
        Phone.waitFor(() -> menu.mode == 3);
        // Row 0 of page 10 shows text mode 3, titled with label 46 in upper case.
        assertEquals(GameConfig.labels[46].toUpperCase(), Phone.field(menu, "title"));
        Phone.press(Phone.RIGHT_SOFT);
        open(10);
        back();
        Phone.choose(3);
        Phone.waitFor(() -> menu.mode == 3);
        assertEquals(GameConfig.labels[4].toUpperCase(), Phone.field(menu, "title"));
        back();
        Phone.choose(4);
        open(15);
        Phone.choose(1);
        open(2);
        // screenCode stays 1 after answering No (row 1), so the exit prompt left the MIDlet
        // running.
        assertEquals(1, GameConfig.screenCode);
    }

    @Test
    public void step4ResultIsPackedIntoTheSaveSlot() throws Exception {
        GameConfig.levelPosition = 2;
        GameConfig.unlockedLevels = 3;
        GameConfig.bestScores[2] = 700;
        GameConfig.collectedCounts[2][0] = 4;
        GameConfig.collectedCounts[2][1] = 9;
        GameConfig.bestTimes[2] = 65000L;
        menu.updateLevelInfo();
        byte[] slot = GameConfig.dataBlocks[1];
        assertNotNull(slot);
        // 2 header bytes, then 20 records of 16 bytes each. With levelPosition 2, two records (32
        // bytes) are skipped, so this level's record starts at offset 34. That record holds an int
        // score, 2 unread bytes, two count bytes and a long time, which add up to 16 bytes.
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
