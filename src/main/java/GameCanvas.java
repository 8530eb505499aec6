/*
 * Runs a MIDP canvas game: a thread started by startGameLoop paces frames to fps, turns raw key
 * and pointer state into per-frame edges, calls engine.paint, then forces a repaint whose paint
 * callback stores the Graphics and calls engine.update. Static helpers used by the engine draw
 * sprites in camera-relative world coordinates, clamp the camera to world bounds, load class
 * resources, read language strings, and format and word-wrap text. Visibility callbacks pause the
 * game and its music. High scores are sent by submit, which serialises a request, hands it to a
 * worker thread that POSTs it and opens a result menu, and waits until that thread clears
 * submitting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final String[] packFiles = new String[]{"/0.pak"};

    private static String currentPack = "";
    /**
     * Set by hideNotify; while true, a later hide skips handleInterrupt so the interruption is
     * recorded once.
     */
    public static boolean paused;
    public static GameCanvas instance;
    public static LemmingsGame engine;

    public static boolean frameDone = false;

    /**
     * Target frames per second; run allows one frame per more than 1000 / fps ms, so 14 gives a
     * frame only after more than 71 ms.
     */
    public static int fps = 14;
    public static Graphics graphics;
    public static int width;
    public static int height;
    /**
     * Screen-space offset added by blitImage and blitRegion after the camera is subtracted;
     * initialize resets it to zero.
     */
    public static int drawOffsetX = 0;
    public static int drawOffsetY = 0;
    /**
     * World extent and lower bounds used by setCamera to clamp the view; setWorldBounds replaces
     * all four.
     */
    public static int worldWidth = 528;
    public static int minX = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int worldHeight = 0;
    public static int minY = 0;
    /**
     * Top-left of the view in world coordinates, subtracted from world positions when blitting.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Running sum of width*height over images loaded by loadImage, reduced again by freeImage; a
     * 16x16 image adds 256.
     */
    public static int textureBytes = 0;
    /**
     * Raw key state written by the key and pointer callbacks, one slot per logical key.
     */
    public static int[] keysNow = new int[32];
    /**
     * keysLast as it was one frame earlier, used to find key-down edges.
     */
    public static int[] keysPrev = new int[32];
    /**
     * Snapshot of keysNow taken at the start of each frame, including the derived slots 18 to 28.
     */
    public static int[] keysLast = new int[32];
    /**
     * 1 only in the frame a slot goes from up to down, 0 otherwise; rebuilt each frame by
     * updateKeyEdges.
     */
    public static int[] keysPressed = new int[32];
    private Thread gameThread = null;
    public boolean stopRequested;
    public int frameCount;

    public static boolean interrupted;

    public static EngineEntry midlet;
    /**
     * Toggled by hideNotify so that, of two hide calls with no show between them, only the first
     * takes effect; showNotify clears it.
     */
    public static boolean ignoreNextHide = false;
    public static boolean resumeReady = false;
    /**
     * Set to fps by showNotify, i.e. one second's worth of frames.
     */
    public static int musicDelay = 0;
    /**
     * True when the reported width exceeds the height.
     */
    public static boolean smallScreen = false;
    /**
     * Cleared only while renderFrame runs inside paint.
     */
    public static boolean canPaint = true;
    public static boolean keyActive = false;
    /**
     * Localised strings loaded by loadLanguage, indexed by text id.
     */
    public static String[] texts;
    public static String scoreGameId;
    public static String highscoreUrl;
    public static String scoreServer;
    /**
     * 1 or 2 as passed to submit; runScoreRequest picks its result menu from it.
     */
    private int submitMode;
    private static String emptyToken;
    public static boolean highscoreEnabled;
    public static boolean scoreSubmitOk = true;
    /**
     * Identifier sent with each score; filled by initHighscore from app properties or generated.
     */
    private static String playerUid = new String();
    private String scoreboardText;
    private ByteArrayOutputStream submitBuffer;
    private DataOutputStream submitStream;
    /**
     * Byte offset in submitBuffer where the header ends; runScoreRequest XORs bytes from here on.
     */
    private int payloadStart;
    public static Random random = new Random();

    public static boolean musicPending = true;
    /**
     * True from just before the worker thread starts until runScoreRequest's finally block; submit
     * spins on it.
     */
    public static boolean submitting = false;
    // Switches the platform services layer (stubs/Services) on
    public static boolean servicesEnabled = false;

    /**
     * Stores the MIDlet, reads high-score settings and publishes instance before the engine is
     * built, with width and height already set to 240 by 320.
     */
    public GameCanvas(EngineEntry midlet) {
        GameCanvas.midlet = midlet;
        initHighscore();
        instance = this;
        selectPack(0);
        width = 240;
        height = 320;
        engine = new LemmingsGame();
    }

    /**
     * Called by the platform and by run each time the loop restarts; layoutMenu is called after
     * the new size is stored so the menu sees it.
     */
    public final void sizeChanged(int width, int height) {
        GameCanvas.width = width;
        GameCanvas.height = height;
        smallScreen = width > height;
        engine.layoutMenu();
    }

    /**
     * Each call starts a new thread running run; stopGameLoop ends it.
     */
    public final void startGameLoop() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * frameDone leaves run's inner loop and stopRequested its outer loop, after which run calls
     * notifyDestroyed.
     */
    public final void stopGameLoop() {
        this.gameThread = null;
        stopRequested = true;
        frameDone = true;
    }

    // Back from an interruption: the interrupted screen returns to the one it left, and the music
    // restarts a second later; the next hide counts again
    public final void showNotify() {
        ignoreNextHide = false;
        resumeReady = true;
        musicPending = true;
        musicDelay = fps;
    }

    /**
     * Stops music, records the interruption unless already paused, forces the paused menu and
     * drops held keys so none stay pressed on return.
     */
    public final void hideNotify() {
        if (ignoreNextHide) {
            ignoreNextHide = false;
            return;
        }
        ignoreNextHide = true;
        resumeReady = false;
        Sound.stop();
        if (!paused) {
            handleInterrupt();
        }
        paused = true;
        engine.pauseToMenu();
        clearKeys();
    }

    /**
     * Music is paused only when Sound reports state 2 while LemmingsGame.state is 5.
     */
    private static void handleInterrupt() {
        interrupted = true;
        if (Sound.getState() == 2 && LemmingsGame.state == 5) {
            Sound.pause();
        }
    }

    /**
     * The outer loop restores full-screen mode and the 240 by 320 size each time it restarts; the
     * inner loop runs until frameDone is set.
     */
    public final void run() {
        long lastFrameTime = 0L;
        try {
            while (!stopRequested) {
                setFullScreenMode(true);
                sizeChanged(240, 320);
                frameDone = false;
                while (!frameDone) {
                    long now = System.currentTimeMillis();
                    if (isShown()) {
                        // Frames run only while the canvas is shown and more than 1000 / fps ms
                        // have passed since the last one; otherwise the thread just yields.
                        if (now - lastFrameTime <= 1000 / fps) {
                            // not yet time for the next frame
                        } else {
                            try {
                                // Edges are computed before engine.paint so the engine sees this
                                // frame's presses.
                                updateKeyEdges();
                                lastFrameTime = now;
                                engine.paint();
                                // repaint followed by serviceRepaints blocks until paint has run,
                                // so engine.update finishes within this frame before music
                                // requests are handled.
                                repaint();
                                serviceRepaints();
                                // Music requested by the engine during the frame is started here,
                                // then both request fields are reset to -1 so it plays once.
                                if (LemmingsGame.pendingTrack != -1) {
                                    Sound.play(LemmingsGame.pendingTrack);
                                    Sound.resume(LemmingsGame.pendingLoops);
                                    LemmingsGame.pendingTrack = -1;
                                    LemmingsGame.pendingLoops = -1;
                                }
                                if (LemmingsGame.musicStopPending) {
                                    Sound.stop();
                                    LemmingsGame.musicStopPending = false;
                                }
                                // Any Throwable in the frame body is swallowed, so the counter and
                                // the loop continue with the next frame.
                                ++frameCount;
                            } catch (Throwable e) {
                            }
                        }
                    }
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached once the loop stops or after an error escaping both loops; either way the MIDlet
        // is destroyed.
        EngineEntry.instance.notifyDestroyed();
    }

    /**
     * canPaint is forced back to true first, so every call renders; it is false only while
     * renderFrame runs.
     */
    public final void paint(Graphics graphics) {
        if (!canPaint) {
            canPaint = true;
        }
        if (canPaint) {
            canPaint = false;
            renderFrame(graphics);
            canPaint = true;
        }
    }

    /**
     * Keeps the Graphics in a static field so the static drawing helpers called from engine.update
     * draw onto it.
     */
    private static void renderFrame(Graphics graphics) {
        GameCanvas.graphics = graphics;
        engine.update();
    }

    /**
     * Makes the view the full screen with no draw offset.
     */
    public static void initialize() {
        viewWidth = width;
        viewHeight = height;
        drawOffsetX = 0;
        drawOffsetY = 0;
    }

    public static void setWorldBounds(int left, int top, int width, int height) {
        minX = left;
        minY = top;
        worldWidth = width;
        worldHeight = height;
    }

    /**
     * Shifts the Graphics origin for every later draw on it in this paint.
     */
    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * Centres the view on x and puts its top at y, then clamps; the lower bounds are checked last,
     * so they win when the world is smaller than the view.
     */
    public static void setCamera(int x, int y) {
        // Example: x 300 with viewWidth 240 gives 180; with worldWidth 528 the upper limit is 288,
        // so 180 stays.
        cameraX = x - (viewWidth >> 1);
        cameraY = y;
        if (cameraX > worldWidth - viewWidth) {
            cameraX = worldWidth - viewWidth;
        }
        if (cameraX < minX) {
            cameraX = minX;
        }
        int tmp;
        // The vertical limit also keeps the engine's HUD height clear at the bottom of the world.
        if (cameraY > (tmp = worldHeight - viewHeight - engine.hudHeight)) {
            cameraY = tmp;
        }
        if (cameraY < minY) {
            cameraY = minY;
        }
    }

    /**
     * Appends .png to the path and returns null when the bytes are missing or not a decodable
     * image, without counting it.
     */
    public static Sprite loadImage(String path) {
        Sprite sprite;
        (sprite = new Sprite()).image = createImageFromPath(new StringBuffer().append(path).append(".png").toString());
        if (sprite.image == null) {
            return null;
        }
        sprite.width = sprite.image.getWidth();
        sprite.height = sprite.image.getHeight();
        textureBytes += sprite.width * sprite.height;
        return sprite;
    }

    /**
     * Builds a blank mutable image, which fillImage and copyRegion can draw onto; it is not added
     * to textureBytes and failure returns null.
     */
    public static Sprite createImage(int width, int height) {
        try {
            Sprite sprite;
            (sprite = new Sprite()).image = Image.createImage(width, height);
            sprite.width = sprite.image.getWidth();
            sprite.height = sprite.image.getHeight();
            return sprite;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Subtracts the same width*height loadImage added and drops the image, leaving the Sprite
     * object itself in place.
     */
    public static void freeImage(Sprite sprite) {
        if (sprite != null) {
            textureBytes -= sprite.width * sprite.height;
            sprite.image = null;
        }
    }

    /**
     * Converts world to screen: screen = drawOffset + world - camera, so x 200 with cameraX 180
     * and no offset draws at 20.
     */
    public static void blitImage(Sprite sprite, int x, int y) {
        drawImage(sprite, drawOffsetX + x - cameraX, drawOffsetY + y - cameraY);
    }

    public static void blitRegion(Sprite sprite, int x, int y, int width, int height, int srcX, int srcY, int flags) {
        drawRegion(sprite, drawOffsetX + x - cameraX, drawOffsetY + y - cameraY, width, height, srcX, srcY, flags);
    }

    /**
     * Draws a source rectangle at screen coordinates; null sprites or images are skipped silently.
     */
    public static void drawRegion(Sprite sprite, int destX, int destY, int width, int height, int srcX, int srcY, int flags) {
        int transform = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        // Flag bit 1 mirrors horizontally and anchors on the right, so destX names the right edge
        // of the drawn region.
        if ((flags & 1) == 1) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        // Flag bit 2 ORs in TRANS_MIRROR_ROT180; with bit 1 as well the MIDP constants combine to
        // TRANS_ROT180.
        if ((flags & 2) == 2) {
            transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    /**
     * Draws the whole image untransformed with its top-left at screen x, y, ignoring camera and
     * offsets.
     */
    public static void drawImage(Sprite sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        int width = sprite.width;
        int height = sprite.height;
        graphics.drawRegion(sprite.image, 0, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the clip to the full screen first, so clipping set by earlier draws cannot hide the
     * rectangle; coordinates are screen space.
     */
    public static void fillRect(int x, int y, int width, int height, int color) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height, int color) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Fills a rectangle inside the sprite's own image, clipped to its bounds; this needs a mutable
     * image, since MIDP refuses getGraphics on immutable ones.
     */
    public static void fillImage(Sprite sprite, int x, int y, int width, int height, int color) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        Graphics spriteGraphics;
        (spriteGraphics = sprite.image.getGraphics()).setClip(0, 0, sprite.width, sprite.height);
        spriteGraphics.clipRect(0, 0, sprite.width, sprite.height);
        spriteGraphics.setColor(color);
        spriteGraphics.fillRect(x, y, width, height);
    }

    /**
     * Copies a region from src into dst's image; mode 0 copies as is, mode 1 flips it vertically,
     * and other modes draw nothing.
     */
    public static void copyRegion(Sprite src, Sprite dst, int srcX, int srcY, int width, int height, int dstX, int dstY, int mode) {
        int i;
        Graphics spriteGraphics = dst.image.getGraphics();
        if (mode == 0) {
            spriteGraphics.drawRegion(src.image, srcX, srcY, width, height, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (mode == 1) {
            if (mode != 0) {
                // copy row by row, vertically mirrored
                for (i = 0; i < height; ++i) {
                    spriteGraphics.setClip(dstX, dstY + i, width, 1);
                    spriteGraphics.clipRect(dstX, dstY + i, width, 1);
                    // Each one-pixel clip row i receives source row srcY + height - 1 - i; with
                    // height 3, row 0 gets srcY + 2 and row 2 gets srcY.
                    spriteGraphics.drawImage(src.image, dstX - srcX, dstY + i - (srcY + height - i - 1), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                spriteGraphics.setClip(dstX, dstY, width, height);
                spriteGraphics.clipRect(dstX, dstY, width, height);
                spriteGraphics.drawImage(src.image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Runs once per frame: shifts the last snapshot into keysPrev, snapshots keysNow into
     * keysLast, then marks slots that went from 0 to 1.
     */
    private static void updateKeyEdges() {
        for (int i = 0; i < 32; ++i) {
            keysPrev[i] = keysLast[i];
        }
        // combined slots merge direction keys with their keypad equivalents
        keysPrev[19] = keysLast[0] | keysLast[5];
        // The derived slots are rebuilt for keysPrev too, so they compare against their own
        // previous values.
        keysPrev[20] = keysLast[1] | keysLast[11];
        keysPrev[21] = keysLast[2] | keysLast[7];
        keysPrev[22] = keysLast[3] | keysLast[9];
        keysPrev[23] = keysLast[8] | keysLast[18] | keysLast[16];
        keysPrev[18] = keysLast[8] | keysLast[18];
        keysPrev[25] = keysLast[11];
        keysPrev[26] = keysLast[14];
        keysPrev[24] = keysLast[13];
        keysPrev[27] = keysLast[4];
        keysPrev[28] = keysLast[6];
        for (int i = 0; i < 32; ++i) {
            keysLast[i] = keysNow[i];
        }

        keysLast[19] = keysNow[0] | keysNow[5];
        keysLast[20] = keysNow[1] | keysNow[11];
        keysLast[21] = keysNow[2] | keysNow[7];
        keysLast[22] = keysNow[3] | keysNow[9];
        keysLast[23] = keysNow[8] | keysNow[18] | keysNow[16];
        // Slot 18 is set from raw slot 8 or 18, so its snapshot reflects either input even though
        // keysNow[18] is also written directly.
        keysLast[18] = keysNow[8] | keysNow[18];
        keysLast[25] = keysNow[11];
        keysLast[26] = keysNow[14];
        keysLast[24] = keysNow[13];
        keysLast[27] = keysNow[4];
        keysLast[28] = keysNow[6];
        // Example: a key held for two frames gives 1 in the first and 0 in the second, since
        // keysPrev is then also set.
        for (int i = 0; i < 32; ++i) {
            keysPressed[i] = (keysLast[i] != 0 && keysPrev[i] == 0) ? 1 : 0;
        }
    }

    /**
     * Zeroes raw slots 0 to 23 and the press edges of slots 16 and 18, leaving the pointer slot 29
     * untouched.
     */
    public static void clearKeys() {
        keysNow[0] = 0;
        keysNow[1] = 0;
        keysNow[2] = 0;
        keysNow[3] = 0;
        keysNow[18] = 0;
        keysNow[16] = 0;
        keysNow[17] = 0;
        keysNow[4] = 0;
        keysNow[5] = 0;
        keysNow[6] = 0;
        keysNow[7] = 0;
        keysNow[8] = 0;
        keysNow[9] = 0;
        keysNow[10] = 0;
        keysNow[11] = 0;
        keysNow[12] = 0;
        keysNow[13] = 0;
        keysNow[14] = 0;
        keysNow[15] = 0;
        keysNow[19] = 0;
        keysNow[20] = 0;
        keysNow[21] = 0;
        keysNow[22] = 0;
        keysNow[23] = 0;
        keysPressed[18] = 0;
        keysPressed[16] = 0;
    }

    /**
     * Synchronized with keyReleased so raw key slots change one event at a time.
     */
    public final synchronized void keyPressed(int keyCode) {
        // Key presses are ignored while a level runs unless an interruption has been recorded.
        if (LemmingsGame.levelStarted && !interrupted) {
            return;
        }
        int key = mapKey(keyCode);
        keyActive = true;
        // In screen state 13 the raw key code goes to typeChar before mapping, so keys with no
        // slot still reach it.
        if (engine.screenState == 13) {
            engine.typeChar(keyCode);
        }
        if (key != -1) {
            // Left-handed mode swaps slots 16 and 17; keyReleased does the same swap so the right
            // slot is cleared.
            if (LemmingsGame.leftHanded) {
                if (key == 17) {
                    key = 16;
                } else if (key == 16) {
                    key = 17;
                }
            }
            keysNow[key] = 1;
        } else {
            keyActive = false;
        }
    }

    /**
     * Maps codes -7 and -6, the keypad digits, star and pound to fixed slots, and everything else
     * through getGameAction; anything unmapped gives -1.
     */
    private int mapKey(int keyCode) {
        try {
            switch (keyCode) {
                case -7:
                    return 17;
                case -6:
                    return 16;
                case KEY_POUND:
                    return 15;
                case KEY_STAR:
                    return 14;
                case KEY_NUM0:
                    return 13;
                case KEY_NUM1:
                    return 4;
                case KEY_NUM2:
                    return 5;
                case KEY_NUM3:
                    return 6;
                case KEY_NUM4:
                    return 7;
                case KEY_NUM5:
                    return 8;
                case KEY_NUM6:
                    return 9;
                case KEY_NUM7:
                    return 10;
                case KEY_NUM8:
                    return 11;
                case KEY_NUM9:
                    return 12;
                default:
                    switch (getGameAction(keyCode)) {
                        case UP:
                            return 0;
                        case DOWN:
                            return 1;
                        case LEFT:
                            return 2;
                        case RIGHT:
                            return 3;
                        case FIRE:
                            return 18;
                        default:
                            return -1;
                    }
            }
        } catch (Exception exception) {
            // getGameAction can throw for codes it does not recognise; those count as unmapped.
            return -1;
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (LemmingsGame.levelStarted && !interrupted) {
            return;
        }
        int key;
        if ((key = mapKey(keyCode)) != -1) {
            if (LemmingsGame.leftHanded) {
                if (key == 17) {
                    key = 16;
                } else if (key == 16) {
                    key = 17;
                }
            }
            keysNow[key] = 0;
        }
    }

    /**
     * Sets pointer slot 29, records the touch point with y moved up 2 for the engine, and presses
     * slot 16 or 17 when the touch lands in a bottom-corner icon box.
     */
    public final void pointerPressed(int x, int y) {
        keyActive = true;
        engine.viewX = x;
        engine.viewY = y - 2;
        keysNow[29] = 1;
        // With width 240, height 320 and 20 pixel icons, the left box spans x 0 to 26 and y 297 to
        // 322, and the right box x 214 to 242.
        int rightX = width - LemmingsGame.iconW - 1;
        int bottomY = height - LemmingsGame.iconH - 3;
        if (x >= 0 && x <= 1 + LemmingsGame.iconW + 5 && y >= bottomY && y <= bottomY + LemmingsGame.iconH + 5) {
            if (LemmingsGame.leftHanded) {
                keysNow[17] = 1;
            } else {
                keysNow[16] = 1;
            }
            keyActive = true;
        } else if (x >= rightX - 5 && x <= rightX + LemmingsGame.iconW + 3 && y >= bottomY && y <= bottomY + LemmingsGame.iconH + 5) {
            if (LemmingsGame.leftHanded) {
                keysNow[16] = 1;
            } else {
                keysNow[17] = 1;
            }
        }
    }

    /**
     * Mirrors pointerPressed for the icon boxes and also clears slot 18.
     */
    public final void pointerReleased(int x, int y) {
        keysNow[29] = 0;
        keysNow[18] = 0;
        int rightX = width - LemmingsGame.iconW - 1;
        int bottomY = height - LemmingsGame.iconH - 3;
        if (x >= 0 && x <= 1 + LemmingsGame.iconW + 5 && y >= bottomY && y <= bottomY + LemmingsGame.iconH + 5) {
            if (LemmingsGame.leftHanded) {
                keysNow[17] = 0;
            } else {
                keysNow[16] = 0;
            }
            keyActive = true;
        } else if (x >= rightX - 5 && x <= rightX + LemmingsGame.iconW + 3 && y >= bottomY && y <= bottomY + LemmingsGame.iconH + 5) {
            if (LemmingsGame.leftHanded) {
                keysNow[16] = 0;
            } else {
                keysNow[17] = 0;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Returns null instead of propagating any failure.
     */
    public static byte[] loadBytes(String path) {
        try {
            return readPackBytes(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Fills values with big-endian shorts and returns values.length, or 0 on any failure, in which
     * case the array may be partly filled.
     */
    public static int loadShorts(String path, short[] values) {
        try {
            ByteArrayInputStream byteStream;
            DataInputStream dataStream = new DataInputStream(byteStream = new ByteArrayInputStream(readPackBytes(path)));
            for (int i = 0; i < values.length; ++i) {
                values[i] = dataStream.readShort();
            }
            dataStream.close();
            byteStream.close();
            return values.length;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Drops the first character of name, normally the leading slash that openResource puts back,
     * and tries the read a second time if the first throws.
     */
    private static byte[] readPackBytes(String name) {
        String path = name.substring(1);
        try {
            return readStreamBytes(path);
        } catch (Throwable e) {
            return readStreamBytes(path);
        }
    }

    /**
     * Only updates currentPack; with it starting empty and packFiles holding a single name, the
     * call sets it to empty.
     */
    private static void selectPack(int index) {
        String pack = packFiles[index];
        if (currentPack.equals(pack)) {
            return;
        }
        currentPack = "";
    }

    /**
     * Returns null when the resource cannot be read or decoded.
     */
    private static Image createImageFromPath(String path) {
        try {
            byte[] data = readPackBytes(path);
            return Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Prefixes a slash so the path resolves from the resource root, not this class's package.
     */
    private static InputStream openResource(String path) {
        return instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
    }

    /**
     * Copies the stream one byte at a time; any failure, including a missing resource, returns
     * null.
     */
    private static byte[] readStreamBytes(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = openResource(path);
            int data;
            while ((data = in.read()) != -1) {
                out.write(data);
            }
            in.close();
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Expects a big-endian int count followed by that many modified-UTF-8 strings, each stored
     * upper-cased.
     */
    public static void loadLanguage(String path) {
        DataInputStream input;
        try {
            input = new DataInputStream(instance.getClass().getResourceAsStream(path));
            texts = new String[input.readInt()];
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = input.readUTF().toUpperCase();
            }
            input.close();
        } catch (Exception e) {
        }
        // A 1 anywhere in the first string turns on largeFont, which also changes how wrapText
        // measures.
        if (texts[0].indexOf("1") != -1) {
            LemmingsGame.largeFont = true;
        }
        if (LemmingsGame.largeFont) {
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = texts[i].toUpperCase();
            }
        }
    }

    /**
     * Ids past the end give a placeholder string naming the id, not an exception.
     */
    private static String getText(int id) {
        if (id < texts.length) {
            return texts[id];
        }
        return new StringBuffer().append("No text: ").append(id).toString();
    }

    /**
     * Replaces each %U in order with the next argument; text %U OF %U with 3 and 10 gives 3 OF 10,
     * and surplus %U stay as they are.
     */
    public static String format(int id, String[] args) {
        String text = new String(getText(id));
        if (args.length == 1) {
            text = replaceFirst(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                text = replaceFirst(text, "%U", args[i]);
            }
        }
        return text;
    }

    /**
     * Replaces only the first occurrence, returning text itself when target is absent.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int indexOf = text.indexOf(target);
        return indexOf != -1 ? new StringBuffer().append(text.substring(0, indexOf)).append(replacement).append(text.substring(indexOf + target.length())).toString() : text;
    }

    /**
     * Splits text into lines no wider than maxWidth, adding one piece from findBreak at a time; a
     * newline always ends a line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        // Passing the exact screen width reserves a margin: 16 pixels with largeFont, 22
        // otherwise.
        if (maxWidth == width) {
            int margin = 16;
            if (!LemmingsGame.largeFont) {
                margin = 22;
            }
            maxWidth -= margin;
        }
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        int end;
        do {
            end = lineStart;
            int newlineIndex = text.indexOf(10, end);
            int pieceStart;
            do {
                pieceStart = end;
                String prevLine = line;
                end = findBreak(text, end);
                if (newlineIndex > -1 && newlineIndex < end) {
                    end = newlineIndex;
                }
                line = text.substring(lineStart, end).trim();
                int lineWidth;
                // With largeFont each character counts as 8 pixels; otherwise the font measures
                // the string.
                if ((lineWidth = LemmingsGame.largeFont ? line.length() * 8 : font.stringWidth(line)) > maxWidth) {
                    // Example with largeFont and maxWidth 40: in AB CD EF, AB CD measures 40 and
                    // fits, AB CD EF measures 64, so the line ends at AB CD and EF starts the
                    // next.
                    if (pieceStart == lineStart) {
                        // a single piece is too wide: cut it to what fits
                        int cut = line.length() - 1;
                        while (true) {
                            if (cut > 0) {
                                String shorter = line.substring(0, cut);
                                if (font.stringWidth(shorter) <= maxWidth) {
                                    end = pieceStart + cut;
                                    line = shorter;
                                    break;
                                } else {
                                    cut--;
                                    continue;
                                }
                            }
                            break;
                        }
                        break;
                    } else {
                        // A line with several pieces falls back to the previous fit, and the next
                        // line starts at the piece that overflowed.
                        end = pieceStart;
                        line = prevLine;
                        break;
                    }
                } else if (end == newlineIndex) {
                    // Steps past the newline so it is not carried into the next line.
                    ++end;
                    break;
                }
            } while (end < length);
            lines.addElement(line);
            lineStart = end;
        } while (end < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the next piece: one character for a wide character, otherwise up to and
     * including the next space, stopping before any wide character inside.
     */
    private static int findBreak(String text, int start) {
        char ch;
        if (start < text.length() && isWideChar(ch = text.charAt(start))) {
            return start + 1;
        }
        int spaceIndex;
        // Skips only a space at index 0 of the text, so a leading space does not form an empty
        // piece.
        while ((spaceIndex = text.indexOf(32, start)) == 0) {
            ++start;
        }
        int end;
        if ((end = spaceIndex) == -1) {
            end = text.length();
        } else {
            ++end;
        }
        for (int i = start + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    // CJK and full-width characters may break a line anywhere
    private static boolean isWideChar(int code) {
        // Treats code points from 11904 up to 44032 and the two upper ranges tested here as wide.
        if ((code < 11904 || code >= 44032) && ((code < '\uf900' || code >= '\ufb00') && (code < '\uff00' || code >= '\uffe0'))) {
            return false;
        }
        return true;
    }

    /**
     * Turns uploads on only when the property equals 1, then reads the URL, game code and portal
     * code, and fills playerUid once.
     */
    private static void initHighscore() {
        String s;
        if ((s = LemmingsGame.getAppProperty("ms-highscoreUpload")) != null) {
            highscoreEnabled = s.equals("1");
        }
        if (highscoreEnabled) {
            if (emptyToken == null) {
                emptyToken = new String();
            }
            highscoreUrl = LemmingsGame.getAppProperty("ProvisionX-Highscore-Url");
            scoreGameId = LemmingsGame.getAppProperty("ProvisionX-Highscore-gameCode");
            scoreServer = LemmingsGame.getAppProperty("ProvisionX-Highscore-portalCode");
            if (playerUid.length() == 0) {
                boolean needsUid = true;
                String uid;
                // The ms-uid property names a second property whose value becomes the id; a
                // missing value leaves an empty id and a generated one is used.
                if ((uid = LemmingsGame.getAppProperty("ms-uid")) != null) {
                    playerUid = LemmingsGame.getAppProperty(uid);
                    if (playerUid != null) {
                        needsUid = false;
                    }
                    if (playerUid == null) {
                        playerUid = new String();
                    }
                }
                if (needsUid && playerUid.length() == 0) {
                    // generate an 8-character id
                    int remaining = 8;
                    while (true) {
                        int current = remaining;
                        remaining = current - 1;
                        if (current != 0) {
                            // Adds 0 to 56 to A, so each character lies between A and y.
                            char letter = (char) ('A' + randomInt(57));
                            playerUid = new StringBuffer().append(playerUid).append(letter).toString();
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 to bound - 1: a remainder of -16 from -130 % 57 becomes 16.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Sets screen state 12, writes the header and key/value payload, starts runScoreRequest and
     * blocks on submitting until it finishes.
     */
    public final void submit(int mode, String portalCode, String gameCode, String playerName, String score, int group) {
        engine.screenState = 12;
        try {
            submitMode = mode;
            submitBuffer = new ByteArrayOutputStream();
            submitStream = new DataOutputStream(submitBuffer);
            // Header order is mode int, then gameCode, then portalCode, each as modified UTF-8.
            submitStream.writeInt(submitMode);
            submitStream.writeUTF(gameCode);
            submitStream.writeUTF(portalCode);
            // everything after the header gets XORed before sending
            payloadStart = submitBuffer.size();
            submitStream.writeUTF("playerName");
            submitStream.writeUTF(playerName);
            submitStream.writeUTF("scoreGroup");
            submitStream.writeUTF(new StringBuffer().append("g").append(group).toString());
            submitStream.writeUTF("ap-returnScoreGroup");
            submitStream.writeUTF(new StringBuffer().append("g").append(group).toString());
            submitStream.writeUTF("score");
            submitStream.writeUTF(score);
            // The uid pair is written only for a non-null id.
            if (playerUid != null) {
                submitStream.writeUTF("ep-ms-uid");
                submitStream.writeUTF(playerUid);
            }
            submitting = true;
            new Thread(new Runnable() {
                public void run() {
                    runScoreRequest();
                }
            }).start();
            // each request is answered before the next is written, so its caller knows how it went
            while (submitting) {
                Thread.yield();
            }
        } catch (Exception exception) {
            // A failure while building the request shows the failure menu, marking submission
            // failed only in mode 1.
            if (mode == 1) {
                scoreSubmitOk = false;
            }
            engine.screenState = 0;
            engine.openMenu(LemmingsGame.createMenu(texts[129], texts[136], engine.recordsMenu, null));
        }
    }

    /**
     * Sends the buffer built by submit and opens a menu for the outcome; its finally block clears
     * submitting, which releases submit's wait.
     */
    public final void runScoreRequest() {
        HttpConnection connection = null;
        OutputStream out = null;
        DataInputStream in = null;
        try {
            byte[] bs = submitBuffer.toByteArray();
            // The key byte is picked by the absolute buffer index modulo the key length, not by
            // the offset from payloadStart.
            if ("SCORE_KEY_PLACEHOLDER".length() > 0) {
                byte[] bytes = "SCORE_KEY_PLACEHOLDER".getBytes();
                for (int index = payloadStart; index < bs.length; ++index) {
                    bs[index] ^= bytes[index % bytes.length];
                }
            }
            submitBuffer.close();
            submitStream.close();
            (connection = (HttpConnection) Connector.open(highscoreUrl, 3, true)).setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(bs.length));
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Connection", "close");
            (out = connection.openOutputStream()).write(bs);
            out.flush();
            in = connection.openDataInputStream();
            // Any status other than 200 is treated as failure through the catch block.
            if (connection.getResponseCode() != 200) {
                if (connection != null) {
                    connection.close();
                }
                throw new Exception();
            } else {
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                int data;
                while ((data = in.read()) != -1) {
                    responseBuffer.write(data);
                }
                byte[] response = responseBuffer.toByteArray();
                responseBuffer.close();
                in.close();
                ByteArrayInputStream responseInput = new ByteArrayInputStream(response);
                DataInputStream dataIn;
                (dataIn = new DataInputStream(responseInput)).readLong();
                int code;
                if ((code = dataIn.readInt()) == 1) {
                    int rank = dataIn.readInt();
                    dataIn.readUTF();
                    int entryCount;
                    // On success: rank int, one skipped string, an entry count capped at 10, then
                    // two strings per entry.
                    if ((entryCount = dataIn.readInt()) > 10) {
                        entryCount = 10;
                    }
                    if (rank != -1) {
                        // Example: rank 5 with two entries gives texts[138] then 5, a blank line,
                        // 1. A 100 and 2. B 90, using the strings as read.
                        scoreboardText = new StringBuffer().append(texts[138]).append(rank).append("\n\n").toString();
                    } else {
                        scoreboardText = "";
                    }
                    for (int index = 0; index < entryCount; ++index) {
                        scoreboardText = new StringBuffer().append(scoreboardText).append(index + 1).append(". ").append(dataIn.readUTF()).append(" ").append(dataIn.readUTF()).append("\n").toString();
                    }
                    scoreboardText = scoreboardText.trim();
                }
                if (connection != null) {
                    connection.close();
                }
                // Only result 1 counts; any other code takes the failure path after the connection
                // is closed.
                if (code != 1) {
                    throw new Exception();
                }
                // Mode 1 confirms the upload; mode 2 shows the scoreboard text built above.
                if (submitMode == 1) {
                    scoreSubmitOk = true;
                    engine.screenState = 0;
                    engine.openMenu(LemmingsGame.createMenu(texts[130], texts[158], engine.recordsMenu, null));
                } else if (submitMode == 2) {
                    engine.screenState = 0;
                    engine.openMenu(LemmingsGame.createMenu(texts[129], scoreboardText, engine.recordsMenu, null));
                }
                return;
            }
        } catch (Exception exception) {
            System.out.println("runScoreRequest()");
            if (submitMode == 1) {
                scoreSubmitOk = false;
            }
            engine.screenState = 0;
            engine.openMenu(LemmingsGame.createMenu(texts[129], texts[136], engine.recordsMenu, null));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }
            submitting = false;
        }
    }

    /**
     * Integer arithmetic truncates: 25 percent of 320 gives 80, and 33 percent gives 105.
     */
    public static int percentOfHeight(int percent) {
        return percent * height / 100;
    }
}
