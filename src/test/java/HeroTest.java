/*
 * Plays the first menu level with key events and checks walking, jumping, collecting, walls, the
 * ladder, carrying and damage. The steps run in name order on the two heroes captured once in the
 * class setup, and each step starts from what the step before it left. Step 4 hands control to
 * penfold, step 5 switches control twice and so returns to the hero it found, and step 6 ends the
 * game with state 11, which is why it runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Both heroes in the first level of the menu (a room with a ladder up to a ledge), played with
 * keys in the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {
    private static ClimbingEnemy dm;
    private static PenfoldActor penfold;

    @BeforeClass
    public static void startFirstLevel() {
        Phone.toMainMenu();
        Phone.playFromMainMenu(0);
        dm = GameScreen.dm;
        penfold = GameScreen.penfold;
    }

    /**
     * Setting prevX as well makes the previous and current positions agree. The 200 ms sleep then
     * lets the game tick at the new spot.
     */
    private static void put(Hero hero, int x) {
        hero.posX = x;
        hero.prevX = x;
        Phone.sleep(200);
    }

    @Test
    public void step1KeysWalkJumpAndBubblesGiveEnergy() {
        int x = dm.posX;
        int floor = dm.posY;
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(dm.posX > x);
        // A facing of 1 means the hero is turned right after walking right.
        assertEquals(1, dm.facing);
        // UP is held through the canvas until the hero rises more than 12 above the floor, and it
        // is released before the test waits for the landing.
        Phone.canvas.keyPressed(Phone.UP);
        Phone.waitFor(() -> dm.posY < floor - 12);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.waitFor(() -> dm.posY == floor && dm.onGround);
        dm.health = 50;
        int collected = HudRenderer.instance.collected;
        put(dm, 120);
        Phone.waitFor(() -> HudRenderer.instance.collected == collected + 1);
        // Health goes from 50 to 60, so the bubble at x 120 gives 10 energy.
        assertEquals(60, dm.health);
        // A bubble that both heroes reach on the same tick counts once.
        penfold.posX = penfold.prevX = dm.posX = dm.prevX = 26 * LevelRenderer.tileSize;
        Phone.waitFor(() -> HudRenderer.instance.collected > collected + 1);
        Phone.sleep(300);
        // After 300 ms more, the count is exactly two up: one bubble at x 120 and one shared
        // bubble at tile 26.
        assertEquals(collected + 2, HudRenderer.instance.collected);
    }

    @Test
    public void step2WallsStopTheHero() {
        put(dm, 30);
        Phone.hold(Phone.LEFT, 1200);
        // Holding left from x 30 stops one pixel past the first tile's width.
        assertEquals(LevelRenderer.tileSize + 1, dm.posX);
    }

    @Test
    public void step3LadderClimbsToTheLedge() {
        put(dm, 216);
        // A short hold starts the climb. A long hold climbs off the top, leaving the hero on the
        // bottom pixel row of tile row 11. DOWN then drops the hero back to the floor at row 17's
        // bottom pixel.
        Phone.hold(Phone.UP, 300);
        assertTrue(dm.clinging);
        Phone.hold(Phone.UP, 2500);
        assertFalse(dm.clinging);
        assertEquals(12 * LevelRenderer.tileSize - 1, dm.posY);
        Phone.hold(Phone.DOWN, 300);
        Phone.waitFor(() -> dm.posY == 18 * LevelRenderer.tileSize - 1 && dm.onGround);
    }

    @Test
    public void step4LiftAndThrowHandsControlToPenfold() {
        put(dm, 100);
        // The heroes stand 6 apart, close enough for the first FIRE to lift penfold. The second
        // FIRE throws.
        put(penfold, 106);
        Phone.press(Phone.FIRE);
        assertTrue(dm.carryingPenfold);
        assertTrue(penfold.heldByDm);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !penfold.heldByDm && penfold.surface != 0);
        Phone.waitFor(() -> GameScreen.activeHero == penfold);
        // Multiplying by facing makes the check hold whichever way the throw went: penfold must
        // land more than two tiles ahead.
        assertTrue((penfold.posX - dm.posX) * dm.facing > 2 * LevelRenderer.tileSize);
        assertEquals(0, penfold.surface);
        assertFalse(dm.carryingPenfold);
    }

    @Test
    public void step5SoftKeySwitchesTheHeroUnderControl() {
        // Each switch waits for the camera to follow the new hero before the next key press.
        Phone.waitFor(() -> LevelRenderer.instance.focusTarget == GameScreen.activeHero);
        Hero before = GameScreen.activeHero;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.activeHero != before);
        Phone.waitFor(() -> LevelRenderer.instance.focusTarget == GameScreen.activeHero);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.activeHero == before);
    }

    @Test
    public void step6HitsFlickerThenZeroEnergyEndsTheGame() {
        dm.health = 30;
        // startDash with -10 takes 10, so health drops from 30 to 20.
        dm.startDash(-10);
        assertEquals(20, dm.health);
        // A second hit while the hero still flickers costs nothing.
        dm.startDash(-10);
        assertEquals(20, dm.health);
        Phone.waitFor(() -> dm.flickerTimer == 0);
        dm.startDash(-30);
        // Taking 30 from 20 would give -10, but health stays at 0. The hero is removed and the
        // game goes to state 11 with the same dm object.
        assertEquals(0, dm.health);
        assertTrue(dm.removed);
        Phone.waitFor(() -> GameScreen.instance.state == 11);
        assertSame(dm, GameScreen.dm);
    }
}
