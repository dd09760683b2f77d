import javax.microedition.lcdui.Display;

/**
 * Test helper: starts GameMIDlet as MicroEmulator starts it (headless, in-memory record store) and
 * drives GameScreen3 with key presses, as the phone's keypad does.
 */
final class Phone {
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static GameScreen3 canvas;

    /** Starts the MIDlet; the arguments follow its class name (such as --propertiesjad FILE). */
    static void start(String... midletArguments) {
        String[] arguments = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"};
        java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(arguments));
        all.addAll(java.util.Arrays.asList(midletArguments));
        org.microemu.app.Headless.main(all.toArray(new String[0]));
        waitFor(() -> GameScreen3.midlet != null && Display.getDisplay(GameScreen3.midlet).getCurrent() instanceof GameScreen3);
        canvas = (GameScreen3) Display.getDisplay(GameScreen3.midlet).getCurrent();
        waitFor(() -> GameConfig.screenCode == 70);
    }

    /** Picks the first language and waits for the menu's first page. */
    static MenuScreen toMenu(String... midletArguments) {
        start(midletArguments);
        press(FIRE);
        waitFor(() -> GameConfig.screenCode == 1 && GameScreen.instance != null);
        MenuScreen menu = menu();
        waitFor(() -> menu.currentPage == 1);
        return menu;
    }

    /** Language, then the sound prompt's Continue: the main menu page. */
    static MenuScreen toMainMenu(String... midletArguments) {
        MenuScreen menu = toMenu(midletArguments);
        choose(1);
        waitFor(() -> menu.currentPage == 2);
        return menu;
    }

    /** Moves the menu cursor to the row and confirms it. */
    static void choose(int row) {
        MenuScreen menu = menu();
        while (menu.selectedIndex != row) {
            press(menu.selectedIndex < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From play: the in-game menu's quit prompt, back to the main menu page. */
    static void quitToMainMenu() {
        MenuScreen menu = menu();
        press(RIGHT_SOFT);
        waitFor(() -> menu.currentPage == 13);
        choose(3);
        waitFor(() -> menu.currentPage == 17);
        choose(0);
        waitFor(() -> menu.currentPage == 2);
    }

    static MenuScreen menu() {
        return (MenuScreen) field(GameScreen.instance, "mainMenu");
    }

    /** From the main menu page, starts the level at the given menu position and waits for play. */
    static void playFromMainMenu(int position) {
        MenuScreen menu = menu();
        GameConfig.unlockedLevels = Math.max(GameConfig.unlockedLevels, position);
        choose(0);
        waitFor(() -> menu.currentPage == 4);
        while (menu.selectedIndex != position) {
            press(menu.selectedIndex < position ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor(() -> GameConfig.screenCode == 80 && GameScreen.instance.state == 2);
        playBriefedLevel();
    }

    /** From the level's briefing (state 2): loads it, starts play and closes the first message. */
    static void playBriefedLevel() {
        press(FIRE);
        waitFor(() -> GameScreen.instance.state == 5);
        press(FIRE);
        waitFor(() -> GameScreen.instance.state == 6 && !(Boolean) field(GameScreen.instance, "resetPending"));
        sleep(200);
        while (ChatBox.instance.active) {
            press(FIRE);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        sleep(200);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void hold(int key, int ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
