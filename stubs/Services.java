import javax.microedition.lcdui.Graphics;

// Stand-in for an outside platform services layer (its own logo, menu entries, demo timing and
// screens 7 and 8). No package serves it: this plain stand-in holds only the members the game
// calls and reports no active service, so the game runs without it.
public final class Services {

    public static LemmingsGame game;
    public static boolean rightAligned;
    public static Sprite logo;
    public static int mode;

    public static boolean isActive() {
        return false;
    }

    public static boolean isDemo() {
        return false;
    }

    public static void paint(Graphics graphics) {
    }

    public static void update() {
    }

    public static void trigger(int event) {
    }

    public static Object getItem(int index) {
        return null;
    }

    public static void select(int index) {
    }
}
