import javax.microedition.lcdui.Image;

// An image with its size, as the canvas loads, draws and frees it.
public final class Sprite {

    /**
     * Terrain reads width and height to size its getRGB buffers.
     */
    public Image image;
    public int width;
    public int height;
}
