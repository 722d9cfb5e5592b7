/*
 * Runs the game loop and turns key events into shared key arrays. startGameThread runs run once on
 * gameThread; that first pass does one-time setup (key mapping, view size, GameState.init), and
 * every pass ticks GameState when needsUpdate is set, samples frames per second, paints, waits out
 * the rest of framePeriod, and queues itself again through CGame.display.callSerially while
 * CGame.running holds. Key events are matched against keyCodes, loaded from "/k.map", and set
 * slots in keyState, pressedKeys and releasedKeys. hideNotify and showNotify pause and resume,
 * muting sound and keeping its earlier setting in pendingSoundState. The arrays are created by the
 * constructor, so key handling and clearKeys need a GameScreen to exist first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static Graphics screenGraphics = null;
    private static int lastCommand = -1;
    private static String statusText = "";
    /**
     * Time, in Clock.now() terms, until which key events are swallowed and all key state is
     * cleared instead.
     */
    public static long keyLockUntil = 0;
    private static boolean paused = false;
    /**
     * Holds triples of device key codes; triple n feeds key slot n, so 90 entries give 30 slots.
     */
    private static short[] keyCodes = null;
    public static byte[] pressedKeys = null;
    public static byte[] releasedKeys = null;
    public static byte[] keyState = null;
    public static int idleCount = 0;
    /**
     * Frame budget in milliseconds that run aims to keep between the start of one pass and the
     * next.
     */
    private static int framePeriod = 68;
    private Thread gameThread = null;
    public static boolean needsUpdate = false;
    private long lastFpsSample = 0;
    private long currentTime = 0;
    private long frameCountWindow = 0;
    private static int fps;
    private int fpsSum = 0;
    private long fpsWindowStart = 0;
    private long lastPaintTime = 0;
    private long paintCount = 0;
    /**
     * Filled in run's setup; loadKeyMap turns a stored value of 1 to 10 into keyMapping[value -
     * 1].
     */
    private static int[] keyMapping = new int[10];
    private static boolean firstPaint = true;
    public static byte softKeyState = 0;
    private static int scrollOffset = 0;
    private static int lastScrollPos = 0;
    private static int scrollStep = 0;
    private static int cachedMapIndex = -1;
    private static int cachedMapVersion = -1;
    private static boolean mapLoadFailed = false;

    public final int getScreenHeight() {
        return getHeight();
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    /**
     * Loads record keyIndex from "/k.map" into keyCodes. It returns at once when the same record
     * for the same GameState.mapVersion is already loaded. It returns false if the resource is
     * missing, the record is not found, or reading fails.
     */
    public static boolean loadKeyMap(int keyIndex) {
        if (cachedMapIndex == keyIndex && cachedMapVersion == GameState.mapVersion && !mapLoadFailed) {
            return true;
        }
        int lastRead = -1;
        int offset = 0;
        InputStream stream = null;
        try {
            // A missing resource returns before the cache keys change, so the cached record stays
            // marked as loaded.
            if ((stream = CGame.openResource("/k.map")) == null) {
                return false;
            }
            // The cache keys are set before the record is found, and count as loaded only once
            // it has been read, so a failed search is tried again on the next call.
            cachedMapIndex = keyIndex;
            cachedMapVersion = GameState.mapVersion;
            mapLoadFailed = true;
            // each record is an index byte followed by 81 key code bytes
            while (lastRead != keyIndex) {
                if ((lastRead = stream.read()) == -1) {
                    stream.close();
                    return false;
                }
                if (keyIndex != lastRead) {
                    // Skips the 81 code bytes of a record whose index byte did not match, landing
                    // on the next index byte.
                    stream.skip(81);
                }
            }
            for (int index = 0; index < 81; ++index) {
                int value;
                // values 1..19 refer to the predefined key mapping
                if ((value = stream.read()) < 20 && value != 0) {
                    value = keyMapping[value - 1];
                }
                // Only the first 81 of the 90 entries are filled here; the last three triples keep
                // whatever they held before.
                keyCodes[index] = (short) value;
            }
            stream.close();
            mapLoadFailed = false;
            return true;
        } catch (Exception e) {
            // If openResource itself throws, stream is still null and the inner catch absorbs the
            // failed close.
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public GameScreen() {
        super(false);
        screenGraphics = getGraphics();
        setFullScreenMode(true);
        // 90 codes make 30 slots; the 34-entry state arrays also leave room for slots 30 to 33
        // used by updateKeyState and the pause code.
        keyCodes = new short[90];
        keyState = new byte[34];
        pressedKeys = new byte[34];
        releasedKeys = new byte[34];
        gameThread = new Thread(this);
    }

    public final void startGameThread() {
        try {
            gameThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Slot index is the triple position, so a code at keyCodes[12] lands in slot 4. A code present
     * in several triples sets every matching slot, and slot 30 is set whenever any slot or code 32
     * changes. Code 0 is ignored, so the zero entries in keyCodes never match anything.
     */
    private static void updateKeyState(int keyCode, byte pressed) {
        int stateIdx = 0;
        if (keyCode == 0) {
            return;
        }
        if (pressed != 0) {
            // Code 32 also drives slot 33, whether or not it appears in keyCodes.
            if (keyCode == 32) {
                keyState[33] = 1;
                keyState[30] = 1;
                pressedKeys[33] = 1;
                pressedKeys[30] = 1;
            }
            for (int i = 0; i < keyCodes.length; i += 3) {
                if (keyCodes[i] == keyCode || keyCodes[i + 1] == keyCode
                        || keyCodes[i + 2] == keyCode) {
                    keyState[stateIdx] = 1;
                    keyState[30] = 1;
                    pressedKeys[stateIdx] = 1;
                    pressedKeys[30] = 1;
                }
                ++stateIdx;
            }
        } else {
            // A release clears keyState but records the event in releasedKeys, leaving pressedKeys
            // as it was.
            if (keyCode == 32) {
                keyState[33] = 0;
                keyState[30] = 0;
                releasedKeys[33] = 1;
                releasedKeys[30] = 1;
            }
            for (int i = 0; i < keyCodes.length; i += 3) {
                if (keyCodes[i] == keyCode || keyCodes[i + 1] == keyCode
                        || keyCodes[i + 2] == keyCode) {
                    keyState[stateIdx] = 0;
                    keyState[30] = 0;
                    releasedKeys[stateIdx] = 1;
                    releasedKeys[30] = 1;
                }
                ++stateIdx;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Any key press clears CGame.paused, even one swallowed by the key lock.
        CGame.paused = false;
        if (keyLockUntil > Clock.now()) {
            clearKeys(false);
        } else {
            updateKeyState(keyCode, (byte) 1);
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyLockUntil > Clock.now()) {
            clearKeys(false);
        } else {
            updateKeyState(keyCode, (byte) 0);
        }
    }

    /**
     * Resets all three arrays for slots 0 to 32; with keepSoftkeys true, slot 31 keeps its values.
     */
    public static void clearKeys(boolean keepSoftkeys) {
        for (int i = 0; i < 33; ++i) {
            if (i != 31 || !keepSoftkeys) {
                keyState[i] = 0;
                pressedKeys[i] = 0;
                releasedKeys[i] = 0;
            }
        }
    }

    private static boolean pausedForFocus = false;

    /**
     * Undoes pauseGame after the screen is shown again. It does nothing while GameState.pauseUntil is
     * still ahead.
     */
    private static void resumeFromPause() {
        if (System.currentTimeMillis() < GameState.pauseUntil)
            return;
        // Sets releasedKeys for slots 31 and 30 to pair with the press that pauseGame recorded on
        // the same slots.
        pausedForFocus = false;
        clearKeys(true);
        releasedKeys[31] = 1;
        releasedKeys[30] = 1;
        // The player is released and dropped here, not just stopped as in pauseGame.
        if (CGame.soundPlayer != null) {
            CGame.soundPlayer.stopAll();
            CGame.soundPlayer.release();
            CGame.soundPlayer = null;
        }
        // Restores the sound setting saved by pauseGame, then resets to -1 so the next pause saves
        // afresh.
        if (pendingSoundState != -1) {
            CGame.soundEnabled = pendingSoundState != 0;
        }
        pendingSoundState = -1;
        // Clears the reentry guard in case a paint was cut off while the game was hidden.
        painting = false;
    }

    public static void pauseGame() {
        if (System.currentTimeMillis() < GameState.pauseUntil)
            return;
        clearKeys(true);
        pressedKeys[31] = 1;
        pressedKeys[30] = 1;
        pausedForFocus = true;
        // Saving only when nothing is pending keeps repeated pauses from replacing the saved
        // setting with the false they set themselves.
        if (pendingSoundState == -1) {
            pendingSoundState = (byte) (CGame.soundEnabled ? 1 : 0);
            CGame.soundEnabled = false;
        }
        if (CGame.soundPlayer != null) {
            CGame.soundPlayer.stopAll();
        }
    }

    protected final void pointerPressed(int x, int y) {
        GameState.pointerX = x;
        GameState.pointerY = y;
    }

    protected final void showNotify() {
        CGame.paused = false;
        if (Clock.now() < GameState.pauseUntil) {
            return;
        }
        // Clip is reset to the full canvas before resuming, since paint narrows it when drawing
        // the bar.
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        resumeFromPause();
    }

    protected final void hideNotify() {
        if (Clock.now() < GameState.pauseUntil) {
            return;
        }
        pauseGame();
    }

    public final void renderFrame() {
        paint(screenGraphics);
        flushGraphics();
    }

    private int[] fpsHistory = new int[16];
    private int historyIndex = 0;

    /**
     * Nothing is drawn while CGame.running is false. A frame is drawn only once paintTicks
     * reaches paintInterval and the game is not paused.
     */
    public final void paint(Graphics graphics) {
        if (!CGame.running) {
            return;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        try {
            int barProgress;
            // With paintInterval at its default of 0 every unpaused call draws; nothing in this
            // method resets paintTicks.
            if (!CGame.paused && ++paintTicks >= paintInterval) {
                if (firstPaint) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    firstPaint = false;
                }

                if (CGame.running) {
                    if (GameState.inGame) {
                        if (GameState.hasScrollBar && GameState.scrollSheet != null) {
                            int base = GameState.scrollBase;
                            int count = GameState.scrollCount;
                            int cellSize = GameState.scrollCellSize;
                            // Smooth mode steps scrollOffset by cellSize each frame. With base 0,
                            // count 4, cellSize 2 the offsets run 0, 2, 4, 6; the step then
                            // reaches 8, wraps to base 0, is bumped to 2, and the next offset is
                            // 2.
                            if (GameState.smoothScroll) {
                                // A new base restarts the step count from zero.
                                if (base != lastScrollPos) {
                                    scrollStep = 0;
                                }
                                lastScrollPos = base;
                                scrollOffset = base + scrollStep;
                                scrollStep += cellSize;
                                if (scrollStep >= count * cellSize) {
                                    scrollStep = base;
                                }
                                if (scrollStep < base) {
                                    scrollStep = (count - 1) * cellSize;
                                }
                                if (scrollStep == 0) {
                                    scrollStep = cellSize;
                                }
                            } else {
                                // Otherwise the offset follows scrollPercent, clamped to 0..100.
                                // With count 4 and 60 percent, 4*60/100 is 2 by integer division,
                                // giving base + 2*cellSize.
                                int offset;
                                if ((offset = GameState.scrollPercent) < 0) {
                                    offset = 0;
                                }
                                if (offset > 100) {
                                    offset = 100;
                                }
                                scrollOffset = base + cellSize * (count * offset / 100);
                            }
                            graphics.setClip(0, 0, getWidth(), getHeight());
                            // Calls draw scrollCellSize times at the same scrollX and scrollY,
                            // passing scrollOffset and raising it by one each time.
                            for (int index = 0; index < GameState.scrollCellSize; ++index) {
                                GameState.scrollSheet.draw(graphics, scrollOffset, GameState.scrollX,
                                        GameState.scrollY);
                                ++scrollOffset;
                            }
                        }

                        if (GameState.showBar && GameState.scrollPercent >= 0) {
                            // With viewWidth 240, barLeft 20 and barPadRight 20 the bar is 200
                            // wide; at 50 percent barProgress is 100 and the filled part is 99
                            // wide.
                            int barWidth = GameState.viewWidth - GameState.barLeft - GameState.barPadRight;
                            int barTop = GameState.viewHeight - 2 * GameState.barInset;
                            barProgress = barWidth * GameState.scrollPercent / 100;
                            graphics.setClip(GameState.barLeft - 1, barTop - 1, barWidth + 1, GameState.barHeight + 1);
                            if (GameState.barBackground) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(GameState.barLeft, barTop, barWidth, GameState.barHeight);
                            }
                            graphics.setColor(GameState.barFrameR, GameState.barFrameG, GameState.barFrameB);
                            graphics.drawRect(GameState.barLeft - 1, barTop - 1, barWidth + 1, GameState.barHeight + 1);
                            graphics.setColor(GameState.barBgR, GameState.barBgG, GameState.barBgB);
                            graphics.fillRect(GameState.barLeft, barTop, barWidth - 1, GameState.barHeight);
                            graphics.setColor(GameState.barFgR, GameState.barFgG, GameState.barFgB);
                            graphics.fillRect(GameState.barLeft, barTop, barProgress - 1, GameState.barHeight);
                        }
                    } else if (initDone && !painting) {
                        painting = true;
                        try {
                            if (GameState.hasOverlay)
                                GameState.renderOverlay(graphics);
                            lastPaintTime = System.currentTimeMillis();
                            ++paintCount;
                            // paintCount counts paints since the start of the current one-second
                            // window and restarts from 0 when the window passes.
                            if (lastPaintTime - fpsWindowStart > 999) {
                                paintCount = 0;
                                fpsWindowStart = System.currentTimeMillis();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        painting = false;
                    }
                }
            }
        } catch (Exception e) {
        }
        painting = false;
    }

    public final void run() {

        // run is entered again for each frame through callSerially, so this setup happens only on
        // the first pass.
        if (!initDone) {
            setFullScreenMode(true);
            clearKeys(false);
            CGame.running = true;
            keyMapping[0] = -3;
            keyMapping[1] = -4;
            keyMapping[2] = -1;
            keyMapping[3] = -2;
            keyMapping[4] = -5;
            keyMapping[5] = -6;
            keyMapping[6] = -7;
            keyMapping[7] = 8;
            keyMapping[8] = -10;
            keyMapping[9] = -12;
            SoundPlayer.setDefaultFlags(92);
            loadKeyMap(0);
            GameState.screenWidth = getWidth();
            GameState.screenHeight = getHeight();
            if (GameState.viewWidth == 0)
                GameState.viewWidth = GameState.screenWidth;
            if (GameState.viewHeight == 0)
                GameState.viewHeight = GameState.screenHeight;
            // View size is the screen size divided by scaleDivisor, for example 240 / 2 gives 120.
            GameState.viewWidth = (GameState.screenWidth / GameState.scaleDivisor);
            GameState.viewHeight = (GameState.screenHeight / GameState.scaleDivisor);
            GameState.originX = 0;
            GameState.originY = 0;

            clearKeys(false);

            GameState.init();
            initDone = true;
        }
        try {

            long loopStart = Clock.now();
            if (!CGame.paused) {
                // When the game was paused by losing focus and the canvas is visible again, it
                // waits one second and then runs showNotify to resume.
                if (pausedForFocus && CGame.gameCanvas.isShown()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                    }
                    showNotify();
                }

                if (needsUpdate)
                    GameState.tick();
                currentTime = Clock.now();
                ++frameCountWindow;
                if (currentTime - lastFpsSample > 999) {
                    fps = (int) frameCountWindow;
                    frameCountWindow = 0;
                    lastFpsSample = Clock.now();
                }
            }
            // fpsHistory is a 16-slot ring; the index wraps from 15 to 0 and fpsSum always equals
            // the sum of the slots, so fpsSum / 16 is the average.
            ++historyIndex;
            historyIndex &= 0xf;
            fpsSum -= fpsHistory[historyIndex];
            fpsSum += fps;
            fpsHistory[historyIndex] = fps;
            renderFrame();
            frameStartTime = Clock.now();

            // A 50 ms pass with framePeriod 68 leaves an 18 ms wait; a 70 ms pass gives -2, raised
            // to the 5 ms floor.
            long delay = framePeriod - (frameStartTime - loopStart);
            if (delay <= 5) {
                delay = 5;
            }
            // Waits by yielding in a loop until the clock passes the target.
            long waitUntil = Clock.now() + delay;
            do {
                Thread.yield();
            } while (Clock.now() <= waitUntil);

            // Returning here schedules the next pass; if running is false, or anything throws,
            // control falls through to pause and quit.
            if (CGame.running) {
                CGame.display.callSerially(this);
                return;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Only the first throwable fills the report; later ones leave it unchanged.
            if (crashReport.length() == 0) {
                crashReport = "crashed: \n" + throwable.toString() + " \n"
                        + throwable.getMessage();
                crashReport += "\nlastCommand=" + lastCommand;
                crashReport += "\n" + statusText;
            }
        }
        pauseGame();
        CGame.quit();
    }

    /**
     * On "deviceUnavailable" it pauses, waits 100 ms and resumes, which also releases the current
     * sound player.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("deviceUnavailable")) {
            try {
                pauseGame();
                Thread.sleep(100);
                resumeFromPause();
            } catch (InterruptedException interruptedException) {
            }
        }
    }

    private boolean initDone = false;
    /**
     * -1 means no sound setting is saved; 1 or 0 is the setting pauseGame saved.
     */
    public static byte pendingSoundState = -1;
    private static boolean painting = false;
    /**
     * paint draws only once paintTicks reaches paintInterval; both are public and can be changed
     * from outside.
     */
    public static int paintInterval = 0;
    public static int paintTicks = 0;

    private static long frameStartTime = 0;
    private static String crashReport = "";
}
