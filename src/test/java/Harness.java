import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless device, as the host does, and plays it by keys.
public abstract class Harness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static LemmingsGame game;

    // Starts the MIDlet once per test JVM and answers the sound question
    protected static void start(boolean sound) {
        if (game != null) {
            return;
        }
        Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
            "EngineEntry", "--propertiesjad", "src/main/jad/LemmingsGame.jad"});
        waitUntil("the sound question", new Check() {
            public boolean ok() {
                return LemmingsGame.instance != null && LemmingsGame.instance.currentMenu != null
                    && LemmingsGame.instance.currentMenu == LemmingsGame.instance.startMenu;
            }
        });
        game = LemmingsGame.instance;
        if (sound) {
            press(UP);
        }
        press(FIRE);
    }

    protected interface Check {
        boolean ok();
    }

    protected static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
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
                    target = GameCanvas.instance.frameCount + count;
                }
                return GameCanvas.instance.frameCount >= target;
            }
        });
    }

    protected static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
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
            if (menu.items[i] == GameCanvas.texts[text]) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no item " + GameCanvas.texts[text] + " in " + menu.title);
        }
        while (menu.selected != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    protected static Object field(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            while (!hasField(type, name)) {
                type = type.getSuperclass();
            }
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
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
