/*
 * Runs the game on its own thread inside a full-screen canvas. The constructor reads application
 * properties and then starts a loop that creates the game objects, applies queued input, handles
 * pausing, updates, paints and sleeps to hold the frame rate. System key events only store one
 * pending press code and one pending release code, which the loop uses once per frame, so the game
 * handles input on its own thread. Pauses are requested through needsPause and ended by action
 * code 16. Progress is kept in one record of a record store, prefixed with the app version.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * GameScreen3 – Main game orchestrator.
 * Manages thread lifecycle, input handling, state machine,
 * game saving (RecordStore), and screen rendering.
 */
public final class GameScreen3 extends GameCanvas implements Runnable
{
    static GameMIDlet midlet;
    private GameScreen2 game;
    private StatusBar statusBar;

    private Thread thread;
    private boolean running;
    private boolean started;
    private boolean gameReady;
    private boolean dataLoaded;
    private boolean appReady;
    private boolean screenShown;
    /**
     * False while paint runs, so the loop won't draw while another paint is in progress.
     */
    private boolean painting;
    private boolean paused;
    private boolean drawWhenPaused;
    private boolean slowFrameDetected;
    private boolean needsPause;

    private RecordStore saveStore = null;
    private Graphics graphics = this.getGraphics();

    private int startupDelay;
    /**
     * Set by keyPressed and consumed by run; a second press before the next frame overwrites the
     * first.
     */
    private int pendingAction;
    private int releasedAction;
    /**
     * Frames left before keyPressed accepts another key.
     */
    private int inputCooldown;

    private int frameDelay;
    private boolean showSkippedMessage;
    private int leftSoftKey;
    private int rightSoftKey;
    private int menuKey;

    private String[] wrappedText;
    private Font font;

    /**
     * Properties are read before the thread starts, because run relies on values that initGame
     * sets.
     */
    public GameScreen3(GameMIDlet midlet)
    {
        super(false);
        this.setFullScreenMode(true);
        GameScreen3.midlet = midlet;
        this.initGame();
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    private void initGame()
    {
        String val;

        GameConfig.cheatMode = false;
        val = midlet.getAppProperty("SHS-CHEAT");
        if (val != null && val.equals("true")) {
            GameConfig.cheatMode = true;
        }

        // 15 gives a 3-frame key cooldown, and 66 ms per frame caps the loop near 15 frames per
        // second.
        GameConfig.inputDelayFrames = 15;
        this.frameDelay = 66;

        this.dataLoaded = false;
        this.paused = false;
        this.slowFrameDetected = false;
        this.needsPause = false;
        this.painting = true;
        this.started = false;
        this.screenShown = false;
        // run counts this down and builds the game on its third pass (2, 1, then 0); until then
        // paint shows the wait message.
        this.startupDelay = 2;
        this.showSkippedMessage = false;
        this.pendingAction = 0;
        this.releasedAction = 0;

        GameConfig.appVersion = GameUtil.defaultString(midlet.getAppProperty("MIDlet-Version"), "9.9.9");
        GameUtil.defaultString(midlet.getAppProperty("Show-Version"), "0").equals("1");

        GameConfig.playerName = "";

        GameConfig.defaultLanguage = GameUtil.defaultString(
            midlet.getAppProperty("Default-Language"), "en");

        // The list resolves to en, fr, it, de and es, each mapped to its position in
        // languageCodes; with Default-Language "de" the match at j = 3 sets languageIndex to 3.
        String lang = "efigs".toLowerCase();
        String[] langList;
        if (lang.equals("efigs")) {
            langList = new String[]{"en", "fr", "it", "de", "es"};
        } else if (lang.equals("efigsp")) {
            langList = new String[]{"en", "fr", "it", "de", "es", "pt"};
        } else {
            langList = GameUtil.split(lang, "_");
        }
        GameConfig.languageIndexes = new int[langList.length];

        int numLangs = GameConfig.languageCodes.length;
        for (int i = 0; i < langList.length; i++) {
            for (int j = 0; j < numLangs; j++) {
                if (langList[i].equals(GameConfig.languageCodes[j])) {
                    GameConfig.languageIndexes[i] = j;
                    if (GameConfig.defaultLanguage.equals(langList[i])) {
                        GameConfig.languageIndex = j;
                    }
                    break;
                }
            }
        }

        // The defaults are -6 and -7 for the soft keys and -8 for menu. The properties override
        // the soft keys only when both are present, and a non-numeric value makes parseInt throw
        // out of the constructor.
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.menuKey = -8;
        String softkeyL = midlet.getAppProperty("SHS-LSK");
        String softkeyR = midlet.getAppProperty("SHS-RSK");
        if (softkeyL != null && softkeyR != null) {
            this.leftSoftKey = Integer.parseInt(softkeyL);
            this.rightSoftKey = Integer.parseInt(softkeyR);
        }

        // Draw enabled when paused?
        this.drawWhenPaused = true;
        // If SHS-PWP is absent, drawing continues while paused; any value other than YES, in any
        // letter case, turns it off.
        String nic = midlet.getAppProperty("SHS-PWP");
        if (nic != null) {
            String upper = nic.toUpperCase();
            if (upper.equals("YES")) {
                this.drawWhenPaused = true;
            } else {
                this.drawWhenPaused = false;
            }
        }

        GameConfig.operatorRequestEnabled = true;

        String operatorStr = midlet.getAppProperty("Operator-Mode");
        if (operatorStr != null && !operatorStr.equals("0")) {
            GameConfig.operatorMode = Integer.parseInt(operatorStr);
            String menuStr = GameUtil.defaultString(midlet.getAppProperty("Operator-Menu"), "");
            menuStr = GameUtil.unescapeUnicode(menuStr);
            GameConfig.operatorMenu = menuStr;
            String urlStr = GameUtil.defaultString(midlet.getAppProperty("Operator-URL"), "");
            GameConfig.operatorUrl = urlStr;
            String promptStr = GameUtil.defaultString(midlet.getAppProperty("Operator-Prompt"), "");
            promptStr = GameUtil.unescapeUnicode(promptStr);
            GameConfig.operatorPrompt = promptStr;
            String msgStr = GameUtil.defaultString(midlet.getAppProperty("Operator-Message"), "");
            msgStr = GameUtil.unescapeUnicode(msgStr);
            String logoStr = GameUtil.defaultString(midlet.getAppProperty("Operator-Logo"), "");
            GameConfig.operatorLogo = logoStr;
        } else {
            GameConfig.operatorMode = 0;
        }

        GameConfig.largeFont = BitmapFont.loadWithColor("/fnt-default.shf", 0x561400);
        // small font pointed to large font
        GameConfig.smallFont = GameConfig.largeFont;

        this.gameReady = false;
        this.appReady = true;

        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        String text = GameConfig.orientationMessages[GameConfig.languageIndex];
        // The orientation message is wrapped to 85% of the canvas width.
        int maxWidth = this.getWidth() * 85 / 100;
        this.wrappedText = GameUtil.wrapText(this.font, text, maxWidth);
    }

    public final void stop()
    {
        this.running = false;
    }

    public final void hideNotify()
    {
        "hideNotify ".concat(String.valueOf(GameUtil.randomInt(100)));
        // Losing the screen requests a pause.
        this.pauseGame();
    }

    public final void showNotify()
    {
        "showNotify ".concat(String.valueOf(GameUtil.randomInt(100)));
        this.screenShown = false;
    }

    /**
     * Only requests the pause, which run applies on its next pass so the game and status bar
     * change on the game thread. While the game is ready and not yet paused, it also calls pass on
     * the input gate.
     */
    public final void pauseGame()
    {
        this.needsPause = true;
        if (!this.paused && this.gameReady) {
            this.input.pass();
        }
    }

    // GameCanvas 
    protected final void sizeChanged(int w, int h) { }

    // Game loop
    public final void run()
    {
        while (this.running) {
            if (!this.started && this.startupDelay-- <= 0) {
                if (this.game == null && this.appReady) {
                    int sw = this.getWidth();
                    int sh = this.getHeight();
                    this.statusBar = new StatusBar(this, sw, sh);
                    this.game = new GameScreen2(this, midlet, sw, sh);
                    // gameReady becomes true only after the game, status bar and input exist,
                    // because keyPressed, paint and pauseGame use them once it is set.
                    this.input = new SyncGate();
                    this.statusBar.loadIcons();
                    this.gameReady = true;
                    this.game.start();
                }
                this.started = true;
            }

            long frameStart = System.currentTimeMillis();

            if (this.pendingAction != 0) {
                int action = this.pendingAction;
                // Code 16 resumes and is taken even while paused: it restores the status bar saved
                // at pause time and clears both pause flags. Other actions reach the game only
                // when not paused.
                if (action == 16) {
                    this.statusBar.restoreState();
                    GameScreen2.paused = false;
                    this.paused = false;
                } else if (!this.paused) {
                    this.game.keyPressed(action);
                }
                this.pendingAction = 0;
            }

            if (this.releasedAction != 0) {
                if (!this.paused) {
                    this.game.keyReleased(this.releasedAction);
                }
                this.releasedAction = 0;
            }

            // A pause is applied once: saveState records the status bar for the resume branch to
            // restore, then the game shows its pause screen.
            if (this.needsPause) {
                this.needsPause = false;
                if (!this.paused && this.gameReady) {
                    this.paused = true;
                    if (this.statusBar != null) {
                        this.statusBar.saveState();
                    }
                    if (this.game != null) {
                        this.game.showPaused();
                    }
                }
            }

            GameConfig.frameCount++;

            if (this.started && this.gameReady) {
                if (this.paused) {
                    // While paused, the game updates only if it is still loading. Each frame the
                    // soft keys are set to an empty left key and a right key with action 16,
                    // labelled labels[28] or OK.
                    if (this.game != null && this.game.loading) {
                        this.game.update();
                    }
                    if (GameConfig.labels != null) {
                        StatusBar.setLabels("", (byte) 0,
                            GameConfig.labels[28], (byte) 16);
                    } else {
                        StatusBar.setLabels("", (byte) 0, "OK", (byte) 16);
                    }
                } else if (this.appReady && this.gameReady) {
                    this.game.update();
                }
            }

            if (this.inputCooldown > 0) {
                this.inputCooldown--;
            }

            // Drawing while paused depends on drawWhenPaused.
            if (this.painting && (this.drawWhenPaused || !this.paused)
                    && GameConfig.renderEnabled) {
                this.paint(this.graphics);
                this.flushGraphics();
            }

            long elapsed = System.currentTimeMillis() - frameStart;

            // A slow frame pauses the game on the next pass: a 6000 ms frame sets the flag, and
            // the following iteration calls pauseGame.
            if (this.slowFrameDetected) {
                this.slowFrameDetected = false;
                this.pauseGame();
            }

            if (elapsed > (long) GameConfig.slowFrameThresholdMs) {
                this.slowFrameDetected = true;
            }

            // Sleeps for the rest of frameDelay, so a 20 ms frame sleeps 46 ms and a frame over 66
            // ms does not sleep.
            try {
                if (elapsed < this.frameDelay) {
                    Thread.sleep(this.frameDelay - (int) elapsed);
                }
            } catch (Exception ignored) { }
        }
        // stop() ends the loop, and the MIDlet then quits from this thread.
        midlet.quit();
    }

    public final void paint(Graphics g)
    {
        this.painting = false;

        // Anchor 17 is HCENTER | TOP, so each string is centred on the given x.
        if (!this.started) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), 1000);
            g.setColor(0xFFFFFF);
            g.drawString(GameConfig.waitMessages[GameConfig.languageIndex],
                this.getWidth() / 2, this.getHeight() / 2, 17);
        } else if (!this.appReady) {
            // Centered, wrapped orientation message
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            g.setFont(this.font);
            int lineHeight = this.font.getHeight();
            int lines = this.wrappedText.length;
            // Centres the block vertically: 3 lines of 20 px on a 320 px screen start at 160 - 30
            // = 130.
            int top = this.getHeight() / 2 - lines * lineHeight / 2;
            int centerX = this.getWidth() / 2;
            for (int i = 0; i < lines; i++) {
                g.drawString(this.wrappedText[i], centerX, top + lineHeight * i, 17);
            }
        } else {
            if (!this.gameReady) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            } else if (this.gameReady) {
                this.game.render(g);
                this.statusBar.paint(g);
            }
        }

        this.painting = true;
    }

    public final void keyPressed(int keyCode)
    {
        if (!this.appReady) {
            return;
        }

        if (this.inputCooldown > 0) {
            return;
        }

        // The cooldown is set even before the game exists and counts down once per frame, so 15
        // gives 3 frames, about 200 ms at 66 ms per frame.
        if (GameConfig.inputDelayFrames < 10) {
            this.inputCooldown = 2;
        } else {
            this.inputCooldown = GameConfig.inputDelayFrames / 5;
        }

        if (!this.gameReady) {
            return;
        }

        // Soft keys match with either sign and send whatever action the status bar icon holds.
        // They are the only keys accepted while paused, which lets the resume action through.
        if (keyCode == this.leftSoftKey || keyCode == -this.leftSoftKey) {
            this.pendingAction = StatusBar.getIcon(-1);
            return;
        }
        if (keyCode == this.rightSoftKey || keyCode == -this.rightSoftKey) {
            this.pendingAction = StatusBar.getIcon(-2);
            return;
        }

        if (this.paused) {
            return;
        }

        if (keyCode == this.menuKey) {
            this.pendingAction = 30;
            return;
        }

        // getGameAction throws on an invalid key code, and the catch then leaves pendingAction
        // unchanged.
        try {
            int gameAction = this.getGameAction(keyCode);
            int action = 0; // KEY_NONE

            // Digits match by character code; 2, 4, 6, 8 and 5 give the same codes as up, left,
            // right, down and fire.
            switch (keyCode) {
                case '0': action = 27; break;
                case '1': action = 18; break;
                case '2': action = 3;  break;
                case '3': action = 20; break;
                case '4': action = 1;  break;
                case '5': action = 5;  break;
                case '6': action = 2;  break;
                case '7': action = 24; break;
                case '8': action = 4;  break;
                case '9': action = 26; break;
                default: break;
            }
            switch (keyCode) {
                case '#': action = 29; break;
                case '*': action = 28; break;
                default: break;
            }

            // Without a digit, '#' or '*', the game action decides, and an unmapped key still
            // sends 7 rather than 0.
            if (action == 0) {
                switch (gameAction) {
                    case UP:         action = 3;  break;
                    case LEFT:       action = 1;  break;
                    case RIGHT:      action = 2;  break;
                    case DOWN:       action = 4;  break;
                    case FIRE:       action = 5;  break;
                    default:         action = 7;  break;
                }
            }

            this.pendingAction = action;
        } catch (Exception ignored) { }
    }

    /**
     * Release codes come only from the game action, so keys without one arrive as 7; soft-key
     * releases and releases while paused are dropped.
     */
    public final void keyReleased(int keyCode)
    {
        if (!this.appReady) {
            return;
        }
        if (!this.gameReady) {
            return;
        }
        if (this.paused) {
            return;
        }

        if (keyCode == this.leftSoftKey || keyCode == -this.leftSoftKey) {
            return;
        }
        if (keyCode == this.rightSoftKey || keyCode == -this.rightSoftKey) {
            return;
        }

        try {
            int gameAction = this.getGameAction(keyCode);
            int action = 0;

            switch (gameAction) {
                case UP:         action = 3;  break;
                case LEFT:       action = 1;  break;
                case RIGHT:      action = 2;  break;
                case DOWN:       action = 4;  break;
                case FIRE:       action = 5;  break;
                default:         action = 7;  break;
            }

            this.releasedAction = action;
        } catch (Exception ignored) { }
    }

    // Save / load
    public final void loadGame()
    {
        // Does nothing before the game exists. dataLoaded is set before reading, so saveGame works
        // afterwards even when loading failed and the data was cleared.
        if (this.game == null) {
            return;
        }
        this.dataLoaded = true;
        this.openStore();
        try {
            // A missing record makes readRecord return null, the stream constructor then throws,
            // and the catch clears the game data as a version mismatch does.
            byte[] data = this.readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            String version = dis.readUTF();
            if (version.equals(GameConfig.appVersion)) {
                GameScreen2.load(dis);
            } else {
                this.game.clearData();
            }
        } catch (Exception e) {
            this.game.clearData();
        } finally {
            this.closeStore();
        }
    }

    public final void saveGame()
    {
        // Writes nothing until the game is ready and loadGame has run, so saved progress can't be
        // replaced by state that was never loaded.
        if (!this.gameReady) {
            return;
        }
        if (!this.dataLoaded) {
            return;
        }

        this.openStore();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(GameConfig.appVersion);
            GameScreen2.save(dos);

            byte[] data = baos.toByteArray();
            byte[] rec = data;
            int recordId = 1;

            try {
                // The first record added to a new store gets ID 1, which setRecord and readRecord
                // use; write errors are ignored.
                if (this.saveStore.getNumRecords() <= 0) {
                    this.saveStore.addRecord(rec, 0, rec.length);
                } else {
                    this.saveStore.setRecord(recordId, rec, 0, rec.length);
                }
            } catch (Exception ignored) { }
        } catch (Exception e) {
            // ignore
        } finally {
            this.closeStore();
        }
    }

    private void openStore()
    {
        try {
            // Opens the store, creating it if missing; on failure saveStore keeps its earlier
            // value and later store calls catch their own exceptions.
            this.saveStore = RecordStore.openRecordStore("test_db", true);
        } catch (Exception ignored) { }
    }

    private void closeStore()
    {
        try {
            this.saveStore.closeRecordStore();
        } catch (Exception ignored) { }
    }

    /**
     * Reads record 1 into a buffer of at least 5 bytes; a shorter record leaves trailing zeros,
     * which readUTF's length prefix makes irrelevant.
     */
    private byte[] readRecord(int recordId)
    {
        try {
            byte[] scratch = new byte[5];
            int numBytes = this.saveStore.getRecordSize(1);
            if (numBytes > scratch.length) {
                scratch = new byte[numBytes];
            }
            this.saveStore.getRecord(1, scratch, 0);
            return scratch;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Created in run along with the game; pauseGame uses it only after gameReady is set.
     */
    private SyncGate input = null;
}
