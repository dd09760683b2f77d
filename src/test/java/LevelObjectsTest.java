/*
 * Each test opens one menu position, finds level objects by class in the level's object list and
 * moves a hero onto them by setting coordinates. It then polls until the object reacts. After
 * every test the game quits to the main menu, so each test starts from there and the tests don't
 * depend on each other's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level objects, each in the level of the menu that holds it, acting on the heroes in
 * the running MIDlet.
 */
public class LevelObjectsTest {
    @BeforeClass
    public static void startToMainMenu() {
        Phone.toMainMenu();
    }

    @After
    public void leaveLevel() {
        Phone.quitToMainMenu();
    }

    /**
     * Returns the match at 0-based position which, in list order. The post-decrement compares
     * before counting down, so only matching objects use up the count. With no such match it
     * fails, naming the class.
     */
    private static <T extends Entity> T find(Class<T> kind, int which) {
        Entity[] objects = Level.instance.objects;
        for (int i = 0; i < objects.length; i++) {
            if (kind.isInstance(objects[i]) && which-- == 0) {
                return kind.cast(objects[i]);
            }
        }
        throw new AssertionError("no " + kind.getName());
    }

    /**
     * Unlike the hero test's helper, this one doesn't sleep, because callers poll for the result.
     */
    private static void put(Hero hero, int x) {
        hero.posX = x;
        hero.prevX = x;
    }

    @Test
    public void pressureSwitchHoldsItsFlagWhileStoodOnAndMovesTheLift() {
        Phone.playFromMainMenu(2);
        PressureSwitch plate = find(PressureSwitch.class, 0);
        MovingPlatform lift = find(MovingPlatform.class, 0);
        int liftX = lift.posX;
        // The plate's flag is indexed by its layer. Standing on the plate sets the flag and moves
        // the lift right, and stepping four tiles away clears the flag.
        assertFalse(Level.instance.getFlag(plate.layer));
        put(GameScreen.dm, plate.posX);
        Phone.waitFor(() -> Level.instance.getFlag(plate.layer));
        Phone.waitFor(() -> lift.posX > liftX);
        put(GameScreen.dm, plate.posX - 4 * LevelRenderer.tileSize);
        Phone.waitFor(() -> !Level.instance.getFlag(plate.layer));
    }

    @Test
    public void doorOpensWhileAHeroStandsBetweenItsWalls() {
        Phone.playFromMainMenu(1);
        DoorObject door = find(DoorObject.class, 0);
        // The door's isOpen value is read by name through Phone.field.
        assertFalse((Boolean) Phone.field(door, "isOpen"));
        put(GameScreen.dm, door.posX);
        Phone.waitFor(() -> (Boolean) Phone.field(door, "isOpen"));
    }

    @Test
    public void verticalBeamKeepsItsOwnImageInTheMuseum() {
        Phone.playFromMainMenu(3);
        ElectricBeam beam = find(ElectricBeam.class, 0);
        // If the first beam isn't of type 4, the second beam in the list is used instead.
        if (beam.type != 4) {
            beam = find(ElectricBeam.class, 1);
        }
        put(GameScreen.dm, beam.posX - 5 * LevelRenderer.tileSize);
        // The hero waits five tiles away for a second, so the beam's current image has been set
        // before its shape is checked.
        Phone.sleep(1000);
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) Phone.field(beam, "currentImage");
        assertTrue(image.getHeight() > image.getWidth());
    }

    @Test
    public void teleporterSendsAHeroToItsPartnerAndNotStraightBack() {
        Phone.playFromMainMenu(10);
        Teleporter from = find(Teleporter.class, 0);
        Teleporter to = find(Teleporter.class, 1);
        put(GameScreen.dm, from.posX);
        Phone.waitFor(() -> GameScreen.dm.posX == to.posX);
        // After 600 ms the hero is still at the partner, so arriving there doesn't send it back.
        Phone.sleep(600);
        assertEquals(to.posX, GameScreen.dm.posX);
        assertTrue(to.focus);
    }

    @Test
    public void ventPushesAHeroUpWhileItIsOn() {
        Phone.playFromMainMenu(6);
        Vent vent = find(Vent.class, 0);
        PenfoldActor penfold = GameScreen.penfold;
        // At position 6 penfold starts under control. Over the vent it rises more than three
        // tiles, and six tiles away it falls back to its floor.
        assertEquals(penfold, GameScreen.activeHero);
        int floor = penfold.posY;
        put(penfold, vent.posX);
        Phone.waitFor(() -> penfold.posY < floor - 3 * LevelRenderer.tileSize);
        put(penfold, vent.posX - 6 * LevelRenderer.tileSize);
        Phone.waitFor(() -> penfold.posY == floor);
    }

    @Test
    public void zipHookCarriesDmFromLedgeToLedge() {
        Phone.playFromMainMenu(7);
        ZipHook hook = find(ZipHook.class, 0);
        ClimbingEnemy dm = GameScreen.dm;
        // The ledge is the bottom pixel row of the hook's tile. The hero is placed one row below
        // it and 4 px right of the hook.
        int ledge = hook.posY + LevelRenderer.tileSize - 1;
        dm.setPosition(hook.posX + 4, ledge + 1);
        dm.prevX = dm.posX;
        dm.prevY = dm.posY;
        // The test waits until the hero's y has stayed the same for two ticks before grabbing with
        // FIRE.
        Phone.waitFor(() -> dm.sameYTicks >= 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> hook.hooked && dm.grabbedTarget == hook);
        Phone.waitFor(() -> !dm.onHook && dm.currentAnim == null);
        Phone.hold(Phone.RIGHT, 5000);
        // The ride ends one and a half tiles, by integer division, short of the partner hook. The
        // second FIRE drops the hero onto the ledge row.
        assertEquals(hook.partner.posX - 3 * LevelRenderer.tileSize / 2, dm.posX);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> dm.grabbedTarget == null && dm.onGround);
        assertEquals(ledge, dm.posY);
    }

    @Test
    public void baddieHurtsTheHeroItReachesAndDiesAfterItsHits() {
        Phone.playFromMainMenu(4);
        Baddie baddie = find(Baddie.class, 0);
        ClimbingEnemy dm = GameScreen.dm;
        put(dm, baddie.posX - 2 * LevelRenderer.tileSize);
        Phone.waitFor(() -> dm.health < 100);
        // The baddie's health is saved after it first hurts the hero, so the test can check that
        // killing it took more than one hit.
        int hits = baddie.health;
        for (int i = 0; i < 20 && !baddie.removed; i++) {
            put(dm, baddie.posX - 6);
            dm.facing = 1;
            // A flicker timer of 30 means the baddie's hits cost nothing, so the hero survives all
            // 20 tries. Each try puts the hero 6 px left of the baddie, facing it.
            dm.flickerTimer = 30;
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        assertTrue(baddie.removed);
        assertEquals(0, baddie.health);
        assertTrue(hits > 1);
    }
}
