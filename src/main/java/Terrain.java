// The solidity mask of the 528x160 level, kept in step with the level image.
public final class Terrain {

    private static final int WIDTH = 528;
    private static final int HEIGHT = 160;
    // Colour of the builder's bricks on the level image
    private static final int BRICK = 0xC08040;

    // Tileset pixels while the level is built
    public static int[] source;
    private static int sourceWidth;
    private static int sourceHeight;
    /**
     * One flag per pixel, at index y * WIDTH + x.
     */
    private static boolean[] solid = new boolean[WIDTH * HEIGHT];
    private static Sprite level;

    public static void init(Sprite levelImage, int tileset) {
        level = levelImage;
        // A fresh mask per level, so no ground from the last level stays.
        solid = new boolean[WIDTH * HEIGHT];
        Sprite tiles = GameCanvas.loadImage(new StringBuffer().append("/L").append(tileset).append("_all").toString());
        sourceWidth = tiles.width;
        sourceHeight = tiles.height;
        source = new int[sourceWidth * sourceHeight];
        // getRGB gives ARGB ints, and their top byte is the alpha tested below.
        tiles.image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        // The pixels live on in source after the image is freed.
        GameCanvas.freeImage(tiles);
    }

    // Marks the opaque pixels of a brush as copyRegion draws it: flags 0 plain, 1 upside down
    public static void stamp(int sx, int sy, int w, int h, int dx, int dy, int flags) {
        // Any other flag value marks nothing.
        if (flags > 1) {
            return;
        }
        for (int j = 0; j < h; ++j) {
            // Upside down, target row j reads source row sy + h - 1 - j. With h 16, row 0 reads sy
            // + 15.
            int row = flags == 1 ? sy + h - 1 - j : sy + j;
            for (int i = 0; i < w; ++i) {
                // Any pixel that is not fully transparent counts as solid. Parts of a brush past
                // the tileset's edge add nothing.
                if (row >= 0 && row < sourceHeight && sx + i >= 0 && sx + i < sourceWidth && (source[row * sourceWidth + sx + i] >>> 24) != 0) {
                    set(dx + i, dy + j, true);
                }
            }
        }
    }

    public static boolean isSolid(int x, int y) {
        // Everything outside the level counts as open, so walkers at the edges find no ground
        // there.
        return x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT && solid[y * WIDTH + x];
    }

    // Removes the opaque pixels of the shape: the crater of a bomber
    public static void carve(Sprite shape, int x, int y) {
        int[] pixels = new int[shape.width * shape.height];
        shape.image.getRGB(pixels, 0, shape.width, 0, 0, shape.width, shape.height);
        for (int j = 0; j < shape.height; ++j) {
            for (int i = 0; i < shape.width; ++i) {
                if ((pixels[j * shape.width + i] >>> 24) != 0) {
                    set(x + i, y + j, false);
                    // Image and mask change pixel by pixel, so what is drawn and what is solid
                    // agree.
                    GameCanvas.fillImage(level, x + i, y + j, 1, 1, 0);
                }
            }
        }
    }

    // Digging, bashing and mining remove ground; the builder's bricks add it
    public void modify(int x, int y, int w, int h, boolean remove) {
        for (int j = 0; j < h; ++j) {
            for (int i = 0; i < w; ++i) {
                set(x + i, y + j, !remove);
            }
        }
        // Colour 0 clears removed ground, and added ground takes the brick colour.
        GameCanvas.fillImage(level, x, y, w, h, remove ? 0 : BRICK);
    }

    private static void set(int x, int y, boolean value) {
        // Out-of-range pixels are dropped, so shapes reaching over the edge are clipped.
        if (x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT) {
            solid[y * WIDTH + x] = value;
        }
    }
}
