/*
 * Drives the running MIDlet through whole levels. Step 1 opens each menu position in turn and
 * checks that its level and scripted texts load, and the later steps play levels to their exit and
 * check what gets recorded. The steps run in name order and share the game's static state: step 3
 * leaves level 0 in play for step 4, and step 4 leaves the level summary on screen for step 5. The
 * helpers find the exit door, put both heroes on it and wait for the summary state 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels chosen from the menu, loaded from the game's own level files, played to the exit and on
 * to the ending, in the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    @BeforeClass
    public static void startToMainMenu() {
        // Runs once, so every step starts either from the main menu or from where the step before
        // it stopped.
        Phone.toMainMenu();
    }

    /** The level's first type 2 door: its exit. */
    private static TriggerDoor exitDoor() {
        // The loop has no bound, so the level must hold a TriggerDoor. Without one, the indexing
        // runs past the end of the array and throws.
        for (int i = 0; ; i++) {
            if (Level.instance.objects[i] instanceof TriggerDoor) {
                return (TriggerDoor) Level.instance.objects[i];
            }
        }
    }

    /** Both heroes walk into the exit door; waits for the level summary. */
    private static void reachExit() {
        // Only the x coordinate is moved. The test then waits for state 10 instead of checking it
        // at once, because the game reacts on its own ticks.
        GameScreen.dm.posX = exitDoor().posX;
        GameScreen.penfold.posX = exitDoor().posX;
        Phone.waitFor(() -> GameScreen.instance.state == 10);
    }

    /** A scripted line is shown text, not the lookup's error or an empty entry. */
    private static void assertShownText(String line) {
        // The line itself is the failure message, so a bad entry shows its text. An empty or
        // two-character entry fails the check.
        assertTrue(line, line.length() > 2 && !line.startsWith("Error getting"));
    }

    @Test
    public void step1EveryLevelOfTheMenuLoads() {
        // Each pass ends by quitting to the main menu, so the next playFromMainMenu starts from
        // there.
        for (int position = 0; position < LevelData.levelOrder.length; position++) {
            Phone.playFromMainMenu(position);
            // A menu position maps to a level through levelOrder, so position 4 plays
            // levelOrder[4].
            assertEquals(LevelData.levelOrder[position], LevelData.currentLevel);
            assertTrue(Level.instance.objects.length >= 1);
            assertTrue(LevelRenderer.instance.paths.length >= 3);
            assertTrue(ItemList.instance.items.length > 0);
            assertFalse(GameScreen.dm.posX == GameScreen.penfold.posX);
            // The intro script's first line, each trigger plate's cut-away line and each popup's text.
            for (Entity object : Level.instance.objects) {
                // Trigger plates and popups index their text by layer - 1, so layer 1 reads entry
                // 0. Only type 8 markers with script index 0 check the intro's first line.
                if (object.type == 8 && ((Marker) object).scriptIndex == 0) {
                    assertShownText(LevelData.getIntroCamText(0));
                } else if (object.type == 82) {
                    assertShownText(LevelData.getCutAwayCamText(object.layer - 1));
                } else if (object instanceof InfoPopup) {
                    assertShownText(LevelData.getInfoText(object.layer - 1));
                }
            }
            Phone.quitToMainMenu();
        }
    }

    @Test
    public void step2MissionFiveEndsAtItsExitDoorNotAtTheLockedOne() {
        Phone.playFromMainMenu(4);
        // The static TriggerDoor.instance differs from the first TriggerDoor in the list, and the
        // level is ended at the latter.
        assertNotSame(TriggerDoor.instance, exitDoor());
        reachExit();
        // FIRE on the summary leads to the briefing (state 2), and the position moves on from 4 to
        // 5.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 2);
        assertEquals(5, GameConfig.levelPosition);
        // Plays the briefed position 5, then returns to the menu for step 3.
        Phone.playBriefedLevel();
        Phone.quitToMainMenu();
    }

    @Test
    public void step3DialogueSkipFreeCameraAndPause() {
        Phone.playFromMainMenu(0);
        // The hero is moved to each popup in turn, so it ends up at the last one in the list.
        for (int i = 0; i < Level.instance.objects.length; i++) {
            if (Level.instance.objects[i] instanceof InfoPopup) {
                GameScreen.dm.posX = Level.instance.objects[i].posX;
            }
        }
        // The left soft key turns into Skip while the dialogue shows.
        Phone.waitFor(() -> ChatBox.instance.active && StatusBar.getIcon(-1) == 33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !ChatBox.instance.active);
        // The '0' key turns on the free camera and the right soft key turns it off again.
        Phone.press('0');
        Phone.waitFor(() -> LevelRenderer.instance.freeCamera);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !LevelRenderer.instance.freeCamera);
        // Hiding the canvas pauses the game. Once resumed, the state must be 6, which is the
        // playing state that step 4 goes on with.
        Phone.canvas.hideNotify();
        Phone.waitFor(() -> GameScreen2.paused);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !GameScreen2.paused);
        assertEquals(6, GameScreen.instance.state);
    }

    @Test
    public void step4ExitRecordsTheResultAndOpensTheNextBriefing() {
        GameScreen.dm.health = 100;
        // The HUD total is read before the exit so it can be compared with the count recorded for
        // position 0.
        int total = HudRenderer.instance.total;
        reachExit();
        assertEquals(total, GameConfig.collectedCounts[0][1]);
        assertTrue(GameConfig.bestTimes[0] > 0L);
        long best = GameConfig.bestTimes[0];
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 2);
        assertEquals(1, GameConfig.levelPosition);
        assertTrue(GameConfig.unlockedLevels >= 1);
        // A slower run of the same level keeps the best time, a higher score replaces it.
        GameConfig.levelPosition = 0;
        Phone.playBriefedLevel();
        // The play time is 60000 ms over the best and the score is 5 over the best score. So the
        // time must stay unchanged and the score must be replaced.
        GameScreen.instance.playTime = best + 60000L;
        HudRenderer.instance.score = GameConfig.bestScores[0] + 5;
        reachExit();
        assertEquals(best, GameConfig.bestTimes[0]);
        assertEquals(HudRenderer.instance.score, GameConfig.bestScores[0]);
    }

    @Test
    public void step5TheEndingFollowsTheLastLevel() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 2);
        // Jumps to the last position before starting the briefed level.
        GameConfig.levelPosition = LevelData.levelOrder.length - 1;
        Phone.playBriefedLevel();
        reachExit();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.instance.state == 12);
        // The test presses FIRE up to 12 times to page on until screen code 1. The wait that
        // follows covers a press that takes effect late.
        for (int i = 0; i < 12 && GameConfig.screenCode != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> GameConfig.screenCode == 1);
    }
}
