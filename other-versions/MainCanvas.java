/*
 * Runs the game screen. The constructor starts a background thread whose fixed-rate loop does four
 * jobs: it builds the level after a short delay, passes buffered key results to the level, updates
 * the level, sound and HUD, and repaints. Key callbacks on the UI thread only translate keys and
 * store results in pendingKeyDown/pendingKeyUp, so level input always runs on the game thread.
 * Pausing is deferred the same way: pauseGame raises updateRequested and the loop then calls
 * openMenu. Settings come from application properties read once in loadConfig, and game state is
 * saved to and loaded from record 1 of a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable {
    private GameMIDlet midlet;

    private Level2 level;

    private Hud overlay;

    private Sound audio = null;

    private Thread gameThread;

    /**
     * Keeps the game loop in run alive; once it turns false the loop exits and the MIDlet is shut
     * down.
     */
    private boolean running;

    /**
     * Set by the loop after the first createLevel call; until then paint shows the loading text
     * and updateFrame does nothing.
     */
    private boolean levelReady;

    /**
     * When set while the menu is open, updateFrame pauses the audio once and then clears the flag.
     */
    private boolean audioPausePending;

    private boolean showing;

    private boolean menuOpen;

    private boolean resumeRequested;

    private boolean pauseOnPrompt;

    /**
     * saveState refuses to write until loadState has run, so an empty game never overwrites stored
     * progress before it is read.
     */
    private boolean stateLoaded;

    /**
     * Number of loop passes to wait before the level is built; with 2 the level is created on the
     * third pass.
     */
    private int startDelay;

    /**
     * Target frame length in milliseconds; the loop sleeps for whatever is left of it after each
     * frame.
     */
    private int frameTime;

    private int softLeftKey;

    private int softRightKey;

    private int menuKey;

    /**
     * Set only in createLevel, after level, overlay and audio exist, so code guarded by it can use
     * them without null checks.
     */
    private boolean initialized;

    /**
     * False when the screen orientation does not match the expected layout; key input is then
     * ignored and paint shows messageLines instead of the game.
     */
    private boolean fitsScreen;

    private String[] messageLines;

    private Font font;

    private RecordStore recordStore = null;

    /**
     * Counts loop frames during which keyPressed drops new presses; the loop decrements it once
     * per frame.
     */
    private int keyCooldown;

    private boolean updateRequested;

    /**
     * Cleared while paint runs so the loop does not ask for another repaint in the middle of one.
     */
    private boolean canRepaint;

    private String lifecycleLog = "";

    private boolean needsRedraw;

    private boolean hasSaveSlot;

    private boolean loadFailed;

    private int scrollOffset;

    private int scrollIndex;

    /**
     * Result of the last key press, waiting for the game thread; zero means nothing is pending,
     * and the loop resets it after handling.
     */
    public int pendingKeyDown;

    public int pendingKeyUp;

    /**
     * The configuration must be loaded before the thread starts, because the loop reads
     * startDelay, frameTime and the flags set in loadConfig.
     */
    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        loadConfig();
        startThread();
    }

    public void loadConfig() {
        Screen.cheatEnabled = false;
        // Cheats are on only when this property is exactly "true"; a missing or any other value
        // leaves them off.
        String cheatEnabled = midlet.getAppProperty("SHS-CHEAT");

        if (cheatEnabled != null) {
            if (cheatEnabled.equals("true")) {
                Screen.cheatEnabled = true;
            }
        }

        // With repeatDelay 15, keyPressed sets a cooldown of 15 / 5 = 3 frames after each accepted
        // press.
        Screen.repeatDelay = 15;
        frameTime = 66;
        stateLoaded = false;
        menuOpen = false;
        resumeRequested = false;
        updateRequested = false;
        canRepaint = true;
        levelReady = false;
        showing = false;
        startDelay = 2;
        audioPausePending = false;

        pendingKeyDown = 0;
        pendingKeyUp = 0;

        Screen.version = Assets.orDefault(midlet.getAppProperty("MIDlet-Version"), "9.9.9");

        if (Assets.orDefault(midlet.getAppProperty("Show-Version"), "0").equals("1"))
            Screen.showVersion = true;
        else
            Screen.showVersion = false;

        Screen.versionSuffix = "";

        Screen.showFooter = false;
        Screen.defaultLanguage = Assets.orDefault(midlet.getAppProperty("Default-Language"), "en");

        // Parse language config
        String temp = "efigs";
        temp = temp.toLowerCase();
        String[] languages;

        if (temp.equals("efigs")) {
            languages = new String[] { "en", "fr", "it", "de", "es" };
        } else if (temp.equals("efigsp")) {
            languages = new String[] { "en", "fr", "it", "de", "es", "pt" };
        } else {
            languages = Assets.split(temp, "_");
        }

        int languageCount = languages.length;
        Screen.languageIndex = new int[languageCount];
        int languageCodeCount = Screen.languageCodes.length;
        // Maps each configured code to its position in Screen.languageCodes. A code that is not
        // found leaves its entry at 0. Screen.language changes only when the default language is
        // among the configured codes.
        for (int langIdx = 0; langIdx < languageCount; ++langIdx) {
            for (int i = 0; i < languageCodeCount; ++i) {
                if (languages[langIdx].equals(Screen.languageCodes[i])) {
                    Screen.languageIndex[langIdx] = i;
                    if (Screen.defaultLanguage.equals(languages[langIdx]))
                        Screen.language = i;
                    break;
                }
            }
        }

        // Default soft-key codes. They are replaced only when both SHS-LSK and SHS-RSK are
        // present; a non-numeric value makes parseInt throw here.
        softLeftKey = -6;
        softRightKey = -7;
        menuKey = -8;

        String leftKey = midlet.getAppProperty("SHS-LSK");
        String rightKey = midlet.getAppProperty("SHS-RSK");
        if (leftKey != null && rightKey != null) {
            softLeftKey = Integer.parseInt(leftKey);
            softRightKey = Integer.parseInt(rightKey);
        }

        // Defaults to true; when SHS-PWP is present, only "YES" in any letter case keeps it true.
        // When true, the loop repaints even while the menu is open.
        pauseOnPrompt = true;
        String pauseProperty = midlet.getAppProperty("SHS-PWP");
        if (pauseProperty != null) {
            if (pauseProperty.toUpperCase().equals("YES"))
                pauseOnPrompt = true;
            else
                pauseOnPrompt = false;
        }

        Screen.showMenuHints = true;

        String operatorModeProperty = midlet.getAppProperty("Operator-Mode");
        // Operator mode is enabled by any property value other than "0"; a missing property or "0"
        // sets mode 0, and the operator texts are then left unchanged.
        if (operatorModeProperty != null && !operatorModeProperty.equals("0")) {
            Screen.operatorMode = Integer.parseInt(operatorModeProperty);
            Screen.operatorMenu = Assets.toLines(Assets.orDefault(midlet.getAppProperty("Operator-Menu"), ""));
            Screen.operatorUrl = Assets.orDefault(midlet.getAppProperty("Operator-URL"), "");
            Screen.operatorPrompt = Assets.toLines(Assets.orDefault(midlet.getAppProperty("Operator-Prompt"), ""));
            Screen.operatorMessage = Assets.toLines(Assets.orDefault(midlet.getAppProperty("Operator-Message"), ""));
            Screen.operatorLogo = Assets.orDefault(midlet.getAppProperty("Operator-Logo"), "");
            Screen.operatorImage = null;
        } else
            Screen.operatorMode = 0;

        Screen.smallFont = FontLoader.load("/fnt-default.shf", 0x561400);
        Screen.titleFont = Screen.smallFont;
        Screen.bodyFont = Screen.titleFont;
        Screen.labelFont = Screen.smallFont;

        initialized = false;
        fitsScreen = true;
        // MIDP constants: FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_LARGE (16); this font
        // draws the wrong-orientation message.
        font = Font.getFont(64, 0, 16);
        String text = Screen.menuTexts[Screen.language];
        // Text is wrapped to 85% of the screen width, e.g. 176 of 208 pixels.
        int availWidth = getWidth() * 85 / 100;
        messageLines = Assets.wrap(font, text, availWidth);
        // Called once by hand so fitsScreen and messageLines match the current screen before the
        // first frame.
        sizeChanged(getWidth(), getHeight());

        needsRedraw = false;
        hasSaveSlot = false;
        loadFailed = false;
        scrollOffset = 0;
        scrollIndex = 0;
    }

    public void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stopGame() {
        if (audio != null) {
            audio.release();
        }
        running = false;
    }

    public void hideNotify() {
        lifecycleLog = "hideNotify " + Assets.timestamp(100);
        pauseGame();
    }

    public void showNotify() {
        lifecycleLog = "showNotify " + Assets.timestamp(100);
        showing = false;
    }

    public void pauseGame() {
        // The flag is always set, so the loop will open the menu even if the audio is not touched
        // here.
        updateRequested = true;
        // Before createLevel runs, audio is still null, so the early return also avoids touching
        // it.
        if (menuOpen || !initialized)
            return;
        audio.pause();
    }

    public void openMenu() {
        if (menuOpen || !initialized)
            return;
        // menuOpen is set even when the level refuses to pause; in that case the overlay stays
        // visible and the level gets no onPause call.
        menuOpen = true;

        if (!level.canPause()) {
            return;
        }

        if (overlay != null)
            overlay.hide();
        if (level != null)
            level.onPause();
    }

    public void closeMenu() {
        // Assumes the menu was opened after initialization; it undoes openMenu by showing the HUD
        // and resuming the level.
        overlay.show();
        level.onResume();
        menuOpen = false;
    }

    protected void sizeChanged(int w, int h) {
        int temp = 1;
        if (temp == 0)
            return;
        fitsScreen = true;

        int availWidth = w * 85 / 100;
        // The message is re-wrapped for the new width so the wrong-orientation screen fits after a
        // rotation.
        messageLines = Assets.wrap(font, Screen.menuTexts[Screen.language], availWidth);

        String tag = getWidth() + "x" + getHeight();

        // Both sides of "208x208" are 208, so neither orientation branch below matches and
        // fitsScreen stays true.
        String sz = "208x208";
        String szParts[] = Assets.split(sz, "x");
        int macroW = Integer.parseInt(szParts[1]);
        int macroH = Integer.parseInt(szParts[0]);
        if (false) {

            if (macroH != getWidth()) {
                fitsScreen = false;
            }
        } else if (macroW > macroH) {
            if (w > h) {
                fitsScreen = false;
            }
        } else if (macroH > macroW) {
            if (h > w) {
                fitsScreen = false;
            }
        }

        if (!fitsScreen) {
            // Sound is paused while the layout does not fit; errors from the sound object are
            // ignored.
            try {
                if (audio != null) {
                    audio.pause();
                }
            } catch (Exception ie) {
            }
        }

        // createLevel does nothing if the level already exists or the screen does not fit. A later
        // size change that fits can therefore build a level that was skipped earlier.
        if (levelReady) {
            createLevel();
        }

        if (Screen.pauseRequested) {
            pauseGame();
        }
    }

    public void run() {
        while (running) {
            if (!levelReady) {
                // Post-decrement: the check reads the old value, so with startDelay 2 the passes
                // see 2, 1, then 0 and build on the third.
                if (startDelay-- <= 0) {
                    createLevel();
                    levelReady = true;
                }
            }

            long frameStart = System.currentTimeMillis();

            // Key results stored by the UI-thread callbacks are handled here, so level input and
            // updates never run at the same time.
            if (pendingKeyDown != 0) {
                handleKeyPress(pendingKeyDown);
                pendingKeyDown = 0;
            }
            if (pendingKeyUp != 0) {
                handleKeyRelease(pendingKeyUp);
                pendingKeyUp = 0;
            }
            // A pause request from hideNotify or sizeChanged is turned into openMenu here, on the
            // game thread.
            if (updateRequested) {
                updateRequested = false;
                openMenu();
            }

            updateFrame();

            if (keyCooldown > 0) {
                keyCooldown--;
            }

            // The repaint is skipped while paint is still running. Unless pauseOnPrompt is set, it
            // is also skipped while the menu is open or while showing is set.
            if (canRepaint && (pauseOnPrompt || !(menuOpen || showing))) {
                if (Screen.drawEnabled) {
                    repaint();
                    serviceRepaints();
                }
            }
            long elapsed = System.currentTimeMillis() - frameStart;

            try {
                // Sleeps out the rest of the frame, e.g. a 20 ms frame with frameTime 66 sleeps 46
                // ms. In throttled mode the loop sleeps only 1 ms, once every repeatDelay * 3
                // frames (45 frames with repeatDelay 15).
                if (elapsed < frameTime) {
                    if (Screen.throttled) {
                        if (Screen.frameCount % (Screen.repeatDelay * 3) == 0) {
                            Thread.sleep(1L);
                        }
                    } else {
                        Thread.sleep(frameTime - (int) elapsed);
                    }
                }
            } catch (Exception ie) {
            }
        }

        // Reached only after running turns false, which stopGame does.
        midlet.shutdown();
    }

    private void createLevel() {
        // Builds everything only once and only when the layout fits. initialized is set before
        // level.init, so paint and updateFrame may use the level while init is still running.
        if (level != null || !fitsScreen)
            return;
        int width = getWidth();
        int height = getHeight();

        overlay = new Hud(this, width, height);
        level = new Level2(this, midlet, width, height);
        audio = new Sound();
        overlay.start();
        initialized = true;

        level.init();
    }

    public void updateFrame() {
        // The frame counter advances even before the level exists, which keeps the throttled sleep
        // schedule in run going.
        Screen.frameCount++;

        if (!levelReady || !initialized) {
            return;
        }

        if (menuOpen) {

            if (audioPausePending) {
                audio.pause();
                audioPausePending = false;
            }
            // While the menu is open the level keeps updating only once it reports ready, and a
            // message box with the OK label is posted every frame.
            if (level != null && level.ready) {
                level.update();
            }
            String str;
            if (Screen.overlayTexts != null) {
                // Entry 28 of the overlay texts is the localized OK label; when no texts are
                // loaded, the literal "OK" is used.
                str = Screen.overlayTexts[28]; // OK
            } else {
                str = "OK";
            }
            Hud.showMessage("", (byte) 0, str, (byte) 0x10);
            overlay.update();
        } else { // Not paused, update game
            // In normal play the level, then the audio, then the HUD are updated; audio.resume is
            // called every frame.
            if (fitsScreen && initialized) {
                level.update();
                audio.resume();
                overlay.update();
            }
        }
    }

    public void paint(Graphics g) {
        canRepaint = false;

        if (!levelReady) {
            g.setColor(0);
            // A height of 1000 covers any screen height, so the whole background is cleared before
            // the loading text is drawn.
            g.fillRect(0, 0, getWidth(), 1000);
            g.setColor(0xffffff);
            g.drawString(Screen.loadingTexts[Screen.language], getWidth() / 2, getHeight() / 2, Graphics.HCENTER
                    | Graphics.TOP);
        } else if (!fitsScreen) {
            int y = 0;

            int lw = getWidth();
            int lh = getHeight();
            g.setColor(0);
            g.fillRect(0, 0, lw, lh);
            g.setColor(0xffffff);
            g.setFont(font);
            lh = font.getHeight();
            int numLines = messageLines.length;
            // Centres the text block vertically, e.g. height 208, 3 lines of 16 px: y = 104 - 24 =
            // 80.
            y = getHeight() / 2 - numLines * lh / 2;
            int numLines2 = getWidth() / 2;
            for (int i = 0; i < numLines; ++i) {
                g.drawString(messageLines[i], numLines2, y + lh * i, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (!initialized) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else if (initialized) {
            level.draw(g);
            overlay.draw(g);
        }

        canRepaint = true;
    }

    public void keyPressed(final int keyCode) {
        if (!fitsScreen)
            return;

        if (keyCooldown > 0) {
            return;
        }

        // Cooldown in frames: repeatDelay below 10 gives 2, otherwise repeatDelay / 5 (15 gives
        // 3). It is set before the initialized check, so presses during loading also start a
        // cooldown.
        int numFrames = Screen.repeatDelay < 10 ? 2 : Screen.repeatDelay / 5;
        keyCooldown = numFrames;

        if (!initialized)
            return;

        // Soft keys are matched by either sign of their code. Left sends -1 and right sends -2 to
        // the HUD, and the HUD's result is queued. Other keys are ignored while the menu is open.
        if (keyCode != softLeftKey && keyCode != -softLeftKey) {
            if (keyCode != softRightKey && keyCode != -softRightKey) {
                if (menuOpen) {
                    return;
                }
                if (keyCode == menuKey) {
                    // The menu key queues code 30, which handleKeyPress passes to the level like
                    // any other queued code.
                    pendingKeyDown = 30;
                    return;
                }
                try {
                    int gameKeyCode = getGameAction(keyCode);
                    // The level turns the raw key and its game action into a code for the game
                    // thread; exceptions are ignored, so a failed mapping queues nothing new.
                    pendingKeyDown = level.onKeyDown(keyCode, gameKeyCode);
                } catch (Exception ie) {
                }
                return;
            }
            pendingKeyDown = overlay.handleKey(-2);
        } else {
            pendingKeyDown = overlay.handleKey(-1);
        }
        return;
    }

    public void keyReleased(int keyCode) {
        if (!fitsScreen)
            return;

        if (!initialized)
            return;

        if (menuOpen)
            return;

        // Releases of the soft keys are dropped; only other keys reach the level.
        if (keyCode != softLeftKey && keyCode != -softLeftKey) {
            if (keyCode != softRightKey && keyCode != -softRightKey) {
                try {
                    int gameKeyCode = getGameAction(keyCode);
                    pendingKeyUp = level.onKeyUp(keyCode, gameKeyCode);
                } catch (Exception ie) {
                }
                return;
            }
        }
        return;
    }

    public void handleKeyPress(int keyCode) {
        // Code 16 closes the menu. It is checked before the menuOpen guard, so it works while
        // paused.
        if (keyCode == 16) {
            closeMenu();
            return;
        }

        if (menuOpen)
            return;

        level.processKeyDown(keyCode);
    }

    public void handleKeyRelease(int keyCode) {
        if (menuOpen)
            return;
        level.processKeyUp(keyCode);
    }

    public void loadState() {
        if (level == null)
            return;

        // Set even if reading fails, so saving is enabled from now on and can replace a missing or
        // unreadable record.
        stateLoaded = true;

        int recordId = 1;
        DataInputStream stateIn;
        openStore();
        try {
            byte[] stateData = readRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(stateData);
            stateIn = new DataInputStream(bais);
            String version = stateIn.readUTF();
            // The record begins with the version string written by saveState. A different version,
            // or any read error, resets the level instead of loading data from an incompatible
            // layout. A null from readRecord fails when the stream is built and takes the reset
            // path.
            if (version.equals(Screen.version)) {
                level.loadState(stateIn);
            } else {
                level.reset();
            }
        } catch (Exception e) {
            level.reset();
            return;
        } finally {
            closeStore();
        }
    }

    public void saveState() {
        if (!initialized)
            return;

        // Only saves after a load attempt, so unloaded progress is never written over stored data.
        if (!stateLoaded)
            return;

        DataOutputStream stateOut;
        int recordId = 1;
        openStore();
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            stateOut = new DataOutputStream(baos);
            // The version string must be written first, because loadState reads it first to decide
            // whether to trust the rest.
            stateOut.writeUTF(Screen.version);
            level.saveState(stateOut);
            byte[] stateData = baos.toByteArray();
            writeRecord(stateData, recordId);
        } catch (Exception e) {
            return;
        } finally {
            closeStore();
        }
    }

    public void openStore() {
        try {
            // Opens the store, creating it if needed. Failures are ignored and recordStore keeps
            // its previous value, so later record calls may throw and be swallowed.
            recordStore = RecordStore.openRecordStore("test_db", true);
        } catch (Exception ie) {
        }
    }

    public void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ie) {
        }
    }

    public void writeRecord(byte[] data, int recordId) {
        try {
            // On an empty store getNumRecords is 0 < 1, so addRecord creates record 1; afterwards
            // setRecord overwrites it in place.
            if (recordStore.getNumRecords() < recordId) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ie) {
        }
    }

    public byte[] readRecord(int recordId) {
        byte[] record;
        try {
            // Starts with a 5-byte buffer and replaces it when the record is larger. Any store
            // error returns null.
            record = new byte[5];
            int recordSize = recordStore.getRecordSize(recordId);
            if (recordSize > record.length) {
                record = new byte[recordSize]; // grow buffer to fit the record
            }
            recordStore.getRecord(recordId, record, 0);
            return record;
        } catch (Exception ie) {
        }

        return null;
    }
}
