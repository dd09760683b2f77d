/*
 * Runs the game on its own thread behind a full-screen canvas: application properties are read
 * once into fields and Globals, then each loop pass builds the controller, HUD painter and
 * animator when due, handles queued input and pause requests, updates, paints into the off-screen
 * buffer and sleeps to keep a frame period. Key callbacks only store an action code in
 * pendingKeyAction or pendingKeyRelease, and pauseGame only raises a flag; the loop thread
 * consumes both, so one press and one release are handled per frame. Controller state is saved and
 * loaded, prefixed with the version string, as record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {

    /**
     * Frames during which further key presses are ignored; keyPressed sets it and the loop lowers
     * it by one each pass.
     */
    private int keyRepeatDelay;
    private GameMIDlet midlet;
    private GameController gameController;
    private Display hudPainter;
    private SpriteAnimator audioPlayer = null;
    private Thread gameThread;
    private boolean running;
    private boolean initialized;
    private boolean soundPending;
    private boolean shown;
    /**
     * Loop passes to wait before initGame; the post-decrement check fails at 2 and 1 and passes at
     * 0, so the game is built on the third pass.
     */
    private int initCountdown;
    /**
     * Target frame period in milliseconds; the loop sleeps off whatever part of it the frame did
     * not use.
     */
    private int frameDelay;
    private boolean paused;
    private boolean frameLagged;
    /**
     * When true the loop keeps painting while paused or after showNotify.
     */
    private boolean pwpEnabled;
    /**
     * False only while paint runs, so the loop never starts a second paint over an unfinished one.
     */
    private boolean canPaint;
    /**
     * Set by loadGame; saveGame does nothing until it is true.
     */
    private boolean dataLoaded;
    private boolean pendingStateUpdate;
    private int leftSoftKey;
    private int rightSoftKey;
    private int menuKey;
    private boolean keyHeld;
    private boolean touchMode;
    private boolean ready;
    /**
     * False when the screen orientation does not match the 320x480 design size; input is ignored
     * and a message is drawn instead of the game.
     */
    private boolean layoutOk;
    private String lastEvent = "";
    private Font messageFont;
    private String[] messageLines;
    public int pendingKeyAction;
    public int pendingKeyRelease;
    private RecordStore store = null;
    private boolean wasLoading;
    /**
     * Taken once from the GameCanvas off-screen buffer; the loop paints into it and then calls
     * flushGraphics.
     */
    private Graphics graphics = getGraphics();
    private int scrollX;
    private int scrollY;

    /**
     * Passing false keeps key events delivered to keyPressed and keyReleased; settings are loaded
     * before the thread starts because run reads them.
     */
    public GameView(GameMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        loadSettings();
        startThread();
    }

    public void loadSettings() {
        Globals.cheatEnabled = false;
        String cheat = this.midlet.getAppProperty("SHS-CHEAT");
        if (cheat != null && cheat.equals("true")) {
            Globals.cheatEnabled = true;
        }

        Globals.tickRate = 15;
        this.frameDelay = 66;
        this.dataLoaded = false;
        this.paused = false;
        this.frameLagged = false;
        this.pendingStateUpdate = false;
        this.canPaint = true;
        this.initialized = false;
        this.shown = false;
        this.initCountdown = 2;
        this.soundPending = false;
        this.pendingKeyAction = 0;
        this.pendingKeyRelease = 0;
        // The same string tags saved data, so a save from a different version is discarded by
        // loadGame.
        Globals.versionString = GameUtils.orDefault(this.midlet.getAppProperty("MIDlet-Version"), "9.9.9");
        String showVersion = GameUtils.orDefault(this.midlet.getAppProperty("Show-Version"), "0");
        if (showVersion.equals("1")) {
            Globals.showVersion = true;
        } else {
            Globals.showVersion = false;
        }

        Globals.pendingMessage = "";
        Globals.demoMode = false;
        Globals.languageCode = GameUtils.orDefault(this.midlet.getAppProperty("Default-Language"), "en");
        String languageSet = "efigs".toLowerCase();
        String[] languages;
        // With the fixed set "efigs" the first branch is taken; the others cover "efigsp" or an
        // underscore-separated list of codes.
        if (languageSet.equals("efigs")) {
            languages = new String[]{"en", "fr", "it", "de", "es"};
        } else if (languageSet.equals("efigsp")) {
            languages = new String[]{"en", "fr", "it", "de", "es", "pt"};
        } else {
            languages = GameUtils.splitString(languageSet, "_");
        }

        int languageCount = languages.length;
        Globals.languageIndexes = new int[languageCount];
        int knownCount = Globals.languageCodes.length;

        // Maps each offered language to its position in Globals.languageCodes; a code not found
        // keeps index 0 from the new array, and languageIndex changes only when the default
        // language is among those offered.
        for(int i = 0; i < languageCount; ++i) {
            for(int k = 0; k < knownCount; ++k) {
                if (languages[i].equals(Globals.languageCodes[k])) {
                    Globals.languageIndexes[i] = k;
                    if (Globals.languageCode.equals(languages[i])) {
                        Globals.languageIndex = k;
                    }
                    break;
                }
            }
        }

        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.menuKey = -8;
        String lsk = this.midlet.getAppProperty("SHS-LSK");
        String rsk = this.midlet.getAppProperty("SHS-RSK");
        // Both soft-key properties must be present to override the defaults; a non-numeric value
        // makes parseInt throw out of the constructor.
        if (lsk != null && rsk != null) {
            this.leftSoftKey = Integer.parseInt(lsk);
            this.rightSoftKey = Integer.parseInt(rsk);
        }

        this.pwpEnabled = true;
        String pwp = this.midlet.getAppProperty("SHS-PWP");
        // Any value other than YES, ignoring case, turns pwpEnabled off; with no property it stays
        // on.
        if (pwp != null) {
            if (pwp.toUpperCase().equals("YES")) {
                this.pwpEnabled = true;
            } else {
                this.pwpEnabled = false;
            }
        }

        Globals.canRequestPlatform = true;
        String operatorMode = this.midlet.getAppProperty("Operator-Mode");
        // A missing property or "0" leaves operatorMode at 0 and the operator strings untouched.
        if (operatorMode != null && !operatorMode.equals("0")) {
            Globals.operatorMode = Integer.parseInt(operatorMode);
            Globals.operatorMenu = GameUtils.unescapeUnicode(GameUtils.orDefault(this.midlet.getAppProperty("Operator-Menu"), ""));
            Globals.operatorUrl = GameUtils.orDefault(this.midlet.getAppProperty("Operator-URL"), "");
            Globals.operatorPrompt = GameUtils.unescapeUnicode(GameUtils.orDefault(this.midlet.getAppProperty("Operator-Prompt"), ""));
            Globals.operatorMessage = GameUtils.unescapeUnicode(GameUtils.orDefault(this.midlet.getAppProperty("Operator-Message"), ""));
            Globals.operatorLogo = GameUtils.orDefault(this.midlet.getAppProperty("Operator-Logo"), "");
            Globals.operatorImage = null;
        } else {
            Globals.operatorMode = 0;
        }

        Globals.defaultFont = Dialog.loadFont("/fnt-default.shf", 5641216);
        Globals.menuFont = Globals.defaultFont;
        Globals.buttonFont = Globals.menuFont;
        Globals.textFont = Globals.defaultFont;
        this.ready = false;
        this.layoutOk = true;
        this.messageFont = Font.getFont(64, 0, 16);
        String languageName = Globals.languageNames[Globals.languageIndex];
        // The message wraps at 85 percent of the width, for example 204 pixels on a 240-pixel
        // screen.
        int wrapWidth = this.getWidth() * 85 / 100;
        this.messageLines = GameUtils.wrapText(this.messageFont, languageName, wrapWidth);
        // Runs the orientation check now so layoutOk is right before the first frame; initialized
        // is still false, so it does not build the game.
        this.sizeChanged(this.getWidth(), this.getHeight());
        this.keyHeld = false;
        this.touchMode = false;
        this.wasLoading = false;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public void startThread() {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Clearing running ends the loop after its current pass, and the game thread then calls
     * finishGame.
     */
    public void shutdown() {
        this.audioPlayer.stop();
        this.running = false;
    }

    /**
     * The pause itself is deferred to the loop through pauseGame.
     */
    public void hideNotify() {
        this.lastEvent = "hideNotify " + GameUtils.randomInt(100);
        this.pauseGame();
    }

    public void showNotify() {
        this.lastEvent = "showNotify " + GameUtils.randomInt(100);
        // Clearing shown lets the loop paint again even when pwpEnabled is off and the game is not
        // paused.
        this.shown = false;
    }

    /**
     * Can be called from any thread: it only flags the request, which the loop turns into
     * enterPause, and holds audio at once when the game is running.
     */
    public void pauseGame() {
        this.pendingStateUpdate = true;
        if (!this.paused && this.ready) {
            this.audioPlayer.beginHold();
        }

    }

    /**
     * paused is set before the controller readiness check, so the view still stops forwarding
     * input if the controller is not ready to show its pause screen.
     */
    public void enterPause() {
        if (!this.paused && this.ready) {
            this.paused = true;
            if (!this.gameController.isReady()) {
                return;
            }

            if (this.hudPainter != null) {
                this.hudPainter.pause();
            }

            if (this.gameController != null) {
                this.gameController.pauseScreen();
            }

        }
    }

    /**
     * Reached through handleAction when action 16 arrives, which is allowed while paused.
     */
    public void resumeGame() {
        this.hudPainter.resume();
        this.gameController.resumeScreen();
        this.paused = false;
    }

    /**
     * For the portrait design size 320x480, layoutOk turns false whenever the screen is wider than
     * tall; 480x320 fails, while 240x320 passes.
     */
    protected void sizeChanged(int screenWidth, int screenHeight) {
        int enabled = 1;
        if (enabled == 0) {
            return;
        } else {
            this.layoutOk = true;
            int wrapWidth = screenWidth * 85 / 100;
            this.messageLines = GameUtils.wrapText(this.messageFont, Globals.languageNames[Globals.languageIndex], wrapWidth);
            String resolution = this.getWidth() + "x" + this.getHeight();
            String[] designSize = GameUtils.splitString("320x480", "x");
            int designHeight = Integer.parseInt(designSize[1]);
            int designWidth = Integer.parseInt(designSize[0]);
            boolean fixedWidth = false;
            if (fixedWidth) {
                if (designWidth != this.getWidth()) {
                    this.layoutOk = false;
                }
            } else if (designHeight > designWidth) {
                if (screenWidth > screenHeight) {
                    this.layoutOk = false;
                }
            } else if (designWidth > designHeight) {
                if (screenHeight > screenWidth) {
                    this.layoutOk = false;
                }
            }

            // With a rejected layout the audio is held; any exception from it is ignored.
            if (!this.layoutOk) {
                try {
                    if (this.audioPlayer != null) {
                        this.audioPlayer.beginHold();
                    }
                } catch (Exception e) {
                    ;
                }
            }

            // After initialization a size change retries initGame, which builds the objects only
            // if they do not exist yet, so a game started in the wrong orientation is created once
            // the screen turns.
            if (this.initialized) {
                this.initGame();
            }

            if (Globals.pauseRequested) {
                this.pauseGame();
            }

        }
    }

    public void run() {
        while(this.running) {
            // Initialization waits for the countdown so the first passes paint the loading text.
            if (!this.initialized && this.initCountdown-- <= 0) {
                this.initGame();
                this.initialized = true;
            }

            long frameStart = System.currentTimeMillis();
            // The queued press is handled before the queued release, so a quick press and release
            // arriving in one frame keep their order.
            if (this.pendingKeyAction != 0) {
                this.handleAction(this.pendingKeyAction);
                this.pendingKeyAction = 0;
            }

            if (this.pendingKeyRelease != 0) {
                this.handleActionRelease(this.pendingKeyRelease);
                this.pendingKeyRelease = 0;
            }

            if (this.pendingStateUpdate) {
                this.pendingStateUpdate = false;
                this.enterPause();
            }

            this.updateGame();
            if (this.keyRepeatDelay > 0) {
                --this.keyRepeatDelay;
            }

            // Painting also needs Globals.drawEnabled; otherwise it happens when pwpEnabled is on,
            // or when the game is neither paused nor just shown.
            if (this.canPaint && (this.pwpEnabled || !this.paused && !this.shown) && Globals.drawEnabled) {
                this.paint(this.graphics);
                this.flushGraphics();
            }

            long frameTime = System.currentTimeMillis() - frameStart;
            // A slow frame sets frameLagged after this check, so the pause request comes on the
            // following pass.
            if (this.frameLagged) {
                this.frameLagged = false;
                this.pauseGame();
            }

            if (frameTime > (long)Globals.slowFrameMs) {
                this.frameLagged = true;
            }

            try {
                // Normally sleeps the rest of the period, for example 46 ms after a 20 ms frame
                // with a 66 ms delay; with throttle on it sleeps 1 ms only on every 45th frame at
                // the default tick rate of 15.
                if (frameTime < (long)this.frameDelay) {
                    if (Globals.throttle) {
                        if (Globals.frameCounter % (Globals.tickRate * 3) == 0) {
                            Thread.sleep(1L);
                        }
                    } else {
                        Thread.sleep((long) (this.frameDelay - (int) frameTime));
                    }
                }
            } catch (Exception e) {
            }
        }

        this.midlet.finishGame();
    }

    /**
     * Builds the objects at most once, since gameController stays non-null, and only with an
     * accepted layout; ready is set before start so input and updates flow from then on.
     */
    private void initGame() {
        if (this.gameController == null && this.layoutOk) {
            int width = this.getWidth();
            int height = this.getHeight();
            this.hudPainter = new Display(this, width, height);
            this.gameController = new GameController(this, this.midlet, width, height);
            this.audioPlayer = new SpriteAnimator();
            this.hudPainter.init();
            this.ready = true;
            this.gameController.start();
        }

    }

    public void updateGame() {
        // The counter advances on every pass, even before initialization, and drives the throttle
        // check in run.
        ++Globals.frameCounter;
        if (this.initialized && this.ready) {
            if (this.paused) {
                // soundPending holds the audio once while paused; the controller keeps updating
                // only while inIntro, and a prompt uses label string 28 when labels are loaded.
                if (this.soundPending) {
                    this.audioPlayer.beginHold();
                    this.soundPending = false;
                }

                if (this.gameController != null && this.gameController.inIntro) {
                    this.gameController.update();
                }

                if (Globals.labelStrings != null) {
                    Display.showPrompt("", (byte)0, Globals.labelStrings[28], (byte)16);
                } else {
                    Display.showPrompt("", (byte)0, "OK", (byte)16);
                }

                this.hudPainter.tick();
            } else if (this.layoutOk && this.ready) {
                this.gameController.update();
                this.audioPlayer.update();
                this.hudPainter.tick();
            }

        }
    }

    /**
     * canPaint is cleared for the whole call so the loop will not paint again until this one
     * finishes.
     */
    public void paint(Graphics g) {
        this.canPaint = false;
        if (!this.initialized) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), 1000);
            g.setColor(16777215);
            // Anchor 17 combines HCENTER and TOP, so the text is centred horizontally from
            // mid-height.
            g.drawString(Globals.loadingTexts[Globals.languageIndex], this.getWidth() / 2, this.getHeight() / 2, 17);
        } else {
            int centerX;
            if (!this.layoutOk) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                g.setFont(this.messageFont);
                int lineHeight = this.messageFont.getHeight();
                int lineCount = this.messageLines.length;
                // Centres the block vertically; three 20-pixel lines on a 320-pixel screen start
                // at 160 - 30 = 130.
                int top = this.getHeight() / 2 - lineCount * lineHeight / 2;

                centerX = this.getWidth() / 2;

                for(int i = 0; i < lineCount; ++i) {
                    g.drawString(this.messageLines[i], centerX, top + lineHeight * i, 17);
                }
            } else if (!this.ready) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            } else if (this.ready) {
                this.gameController.render(g);
                this.hudPainter.render(g);
            }
        }

        this.canPaint = true;
    }

    public void keyPressed(int keyCode) {
        if (!this.layoutOk) {
            return;
        }
        // Repeat limit: at tickRate 15 the next press is accepted after 3 frames, and below 10
        // after 2; the delay is set even before the game is ready.
        if (this.keyRepeatDelay > 0) {
            return;
        }
        byte divisor = 5;
        if (Globals.tickRate < 10) {
            this.keyRepeatDelay = 2;
        } else {
            this.keyRepeatDelay = Globals.tickRate / divisor;
        }

        if (!this.ready) {
            return;
        }
        // Soft keys match either sign of the configured code; left maps through handleSoftKey(-1),
        // right through handleSoftKey(-2), and both still work while paused.
        if (keyCode != this.leftSoftKey && keyCode != -this.leftSoftKey) {
            if (keyCode != this.rightSoftKey && keyCode != -this.rightSoftKey) {
                if (this.paused) {
                    return;
                }
                // The menu key queues action 30; other keys are mapped by the controller, and a
                // failure in mapping leaves the queue unchanged.
                if (keyCode == this.menuKey) {
                    this.pendingKeyAction = 30;
                    return;
                }
                try {
                    int gameAction = this.getGameAction(keyCode);
                    this.pendingKeyAction = this.gameController.keyToIndex(keyCode, gameAction);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            this.pendingKeyAction = this.hudPainter.handleSoftKey(-2);
            return;
        }
        this.pendingKeyAction = this.hudPainter.handleSoftKey(-1);
    }

    /**
     * Releases are ignored for soft keys and while paused, so only mapped game keys reach
     * pendingKeyRelease.
     */
    public void keyReleased(int keyCode) {
        if (!this.layoutOk) {
            return;
        } else if (!this.ready) {
            return;
        } else {
            if (!this.paused) {
                if (keyCode != this.leftSoftKey && keyCode != -this.leftSoftKey) {
                    if (keyCode != this.rightSoftKey && keyCode != -this.rightSoftKey) {
                        try {
                            int gameAction = this.getGameAction(keyCode);
                            this.pendingKeyRelease = this.gameController.gameActionToIndex(keyCode, gameAction);
                        } catch (Exception e) {
                            ;
                        }

                    }
                }
            }
        }
    }

    /**
     * Action 16 resumes; every other action is dropped while paused.
     */
    public void handleAction(int action) {
        if (action == 16) {
            this.resumeGame();
        } else {
            if (this.paused) {
                return;
            }
            this.gameController.forwardKeyPressed(action);
        }
    }

    public void handleActionRelease(int action) {
        if (this.paused) {
            return;
        }
        this.gameController.forwardKeyReleased(action);
    }

    /**
     * dataLoaded is set before reading, so saving becomes possible even when the read fails and
     * the controller is reset.
     */
    public void loadGame() {
        if (this.gameController == null) {
            return;
        }
        this.dataLoaded = true;
        this.openStore();

        try {
            byte[] data = this.readRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            String version = in.readUTF();
            // Data written by another version string is not parsed; the controller is reset
            // instead.
            if (version.equals(Globals.versionString)) {
                this.gameController.readState(in);
            } else {
                this.gameController.reset();
            }
        } catch (Exception e) {
            this.gameController.reset();
        } finally {
            this.closeStore();
        }

    }

    /**
     * Writes the version string first, the same layout loadGame reads back; write errors are
     * ignored.
     */
    public void saveGame() {
        if (!this.ready) {
            return;
        }
        if (!this.dataLoaded) {
            return;
        }
        this.openStore();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(Globals.versionString);
            this.gameController.writeState(out);
            this.writeRecord(bytes.toByteArray(), 1);
        } catch (Exception e) {
            ;
        } finally {
            this.closeStore();
        }

    }

    public void openStore() {
        try {
            // Creates the store if it is absent; on failure store keeps its previous value.
            this.store = RecordStore.openRecordStore("test_db", true);
        } catch (Exception e) {
            ;
        }

    }

    public void closeStore() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Record ids start at 1, so in an empty store getNumRecords is 0 and addRecord creates record
     * 1; later saves overwrite it with setRecord.
     */
    public void writeRecord(byte[] data, int recordId) {
        try {
            if (this.store.getNumRecords() < recordId) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * The buffer is at least 5 bytes, so a shorter record is returned with zero padding, which
     * readUTF in loadGame ignores because it follows its own length prefix; any failure returns
     * null.
     */
    public byte[] readRecord(int recordId) {
        try {
            byte[] buffer = new byte[5];
            int size = this.store.getRecordSize(recordId);
            if (size > buffer.length) {
                buffer = new byte[size];
            }

            this.store.getRecord(recordId, buffer, 0);
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }
}
