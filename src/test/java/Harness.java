import java.lang.reflect.Field;

import static org.junit.Assert.assertSame;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless device, as the host does, and plays it by keys.
public abstract class Harness {

    /**
     * Device key codes as keyPressed gets them. Digit keys arrive as their character codes, for
     * example 50 for the 2 key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static LemmingsGame game;

    // Starts the MIDlet once per test JVM, picks English on the flag screen and answers the sound question
    protected static void start(boolean sound) {
        start(sound, "src/main/jad/LemmingsGame.jad", 0);
    }

    protected static void start(boolean sound, String jad, int flag) {
        // The system class loader makes the MIDlet's classes, and their statics, the same ones
        // this test reads.
        Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
            "EngineEntry", "--propertiesjad", jad});
        waitUntil("the first screen", new Check() {
            public boolean ok() {
                // State 6 is the flag screen. A JAD that names a language file goes straight to
                // the start menu.
                return LemmingsGame.instance != null && (LemmingsGame.state == 6 || LemmingsGame.instance.currentMenu != null
                    && LemmingsGame.instance.currentMenu == LemmingsGame.instance.startMenu);
            }
        });
        game = LemmingsGame.instance;
        if (LemmingsGame.state == 6) {
            // Each RIGHT moves the focus one flag on from the first.
            press(RIGHT, flag);
            press(FIRE);
        }
        assertSame(game.startMenu, game.currentMenu);
        if (sound) {
            // UP moves to the other answer, while FIRE alone keeps the first.
            press(UP);
        }
        press(FIRE);
    }

    protected interface Check {
        boolean ok();
    }

    protected static void waitUntil(String what, Check check) {
        // Any wait fails after 60 seconds rather than hanging the build.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    protected static void frames(int count) {
        waitUntil("frames", new Check() {
            int target = -1;

            public boolean ok() {
                if (GameCanvas.instance == null) {
                    return false;
                }
                if (target < 0) {
                    // The target is fixed on the first check, so the count runs from when the
                    // waiting begins.
                    target = GameCanvas.instance.frameCount + count;
                }
                return GameCanvas.instance.frameCount >= target;
            }
        });
    }

    protected static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // Two frames between press and release let the game see the key down in one frame and up
        // in a later one.
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    protected static void press(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            press(keyCode);
        }
    }

    // Waits for the intro to end on the main menu
    protected static void toMainMenu() {
        waitUntil("the main menu", new Check() {
            public boolean ok() {
                return LemmingsGame.state == 3 && game.currentMenu == game.mainMenu;
            }
        });
    }

    // Selects the item of the current menu that shows the given text entry
    protected static void choose(int text) {
        Menu menu = game.currentMenu;
        int index = -1;
        for (int i = 0; i < menu.size(); ++i) {
            // Compared by identity, so items must be the very strings of texts. If several match,
            // the last one wins.
            if (menu.items[i] == GameCanvas.texts[text]) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no item " + GameCanvas.texts[text] + " in " + menu.title);
        }
        // Relies on DOWN reaching the index. Each press waits for frames, and that wait times out.
        while (menu.selected != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Ends the game loop, so that the test steps the level frame by frame itself
    protected static void stopLoop() {
        GameCanvas.instance.stopRequested = true;
        GameCanvas.frameDone = true;
        waitForEnd();
    }

    protected static void waitForEnd() {
        waitUntil("the MIDlet to end", new Check() {
            public boolean ok() {
                // destroyed is read from EngineEntry by reflection.
                return ((Boolean) field(EngineEntry.instance, "destroyed")).booleanValue();
            }
        });
    }

    // Waits for a game state and, unless -1, a screen state
    protected static void waitState(final int state, final int screenState) {
        waitUntil("state " + state + "/" + screenState, new Check() {
            public boolean ok() {
                return LemmingsGame.state == state && (screenState < 0 || game.screenState == screenState);
            }
        });
    }

    // The items of the current menu or text page, in one line
    protected static String page() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.currentMenu.size(); ++i) {
            text.append(game.currentMenu.items[i]).append(' ');
        }
        return text.toString();
    }

    // Starts level n as the level select does, without the menus
    protected static void loadLevel(int n) {
        game.levelIndex = n;
        game.levelCode = LevelData.levelCodes[n];
        // Levels 1 to 10 are group 0, 11 to 20 group 1, and 21 on group 2. Level 25 gives min(2,
        // 2) = 2.
        game.currentGroup = Math.min((n - 1) / 10, 2);
        // The level loads on this paint while in state 4, then runs in state 5, which step needs.
        LemmingsGame.state = 4;
        game.paint();
    }

    protected static void step(int frames) {
        // Stops early once the level leaves state 5.
        for (int i = 0; i < frames && LemmingsGame.state == 5; ++i) {
            game.paint();
        }
    }

    // Clicks a lemming with the given skill (HUD order), as the pointer does
    protected static void give(Lemming lemming, int skill) {
        game.selectedSkill = skill;
        // Converts level coordinates to screen ones: subtract the camera, aim 7 pixels above y,
        // then subtract the panel scroll.
        tap(lemming.x - GameCanvas.cameraX, lemming.y - GameCanvas.cameraY - 7 - game.panelScroll);
    }

    // A pointer press at the cursor place (x, y), seen in one frame
    protected static void tap(int x, int y) {
        game.viewX = x;
        game.viewY = y;
        // Slot 29 is held for exactly one paint, so it counts as a single press.
        GameCanvas.keysPressed[29] = 1;
        game.paint();
        GameCanvas.keysPressed[29] = 0;
    }

    // A lemming of the level, placed by hand
    protected static Lemming put(int index, int x, int y, int state, int dir) {
        Lemming lemming = game.lemmings[index];
        lemming.active = true;
        lemming.x = x;
        lemming.y = y;
        lemming.dir = dir;
        lemming.setState(state);
        // Raised so the game's loops over spawned lemmings reach this index.
        game.spawnedCount = Math.max(game.spawnedCount, index + 1);
        ++game.lemmingsOut;
        return lemming;
    }

    protected static Object field(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            // Climbs through the superclasses. An unknown name runs into a null type, and the
            // exception becomes an AssertionError.
            while (!hasField(type, name)) {
                type = type.getSuperclass();
            }
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A Class owner means a static field, which is read with a null instance.
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class type, String name) {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
