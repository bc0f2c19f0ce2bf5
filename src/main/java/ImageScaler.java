/*
 * Resizes an image by nearest-neighbour sampling over its ARGB pixel array; the constructor stores
 * nothing, so scale works on its own.
 */
import javax.microedition.lcdui.Image;

public final class ImageScaler {

    public ImageScaler(Masterman3D game) {
    }

    // Resizes an image to width x height, taking the nearest source pixel and keeping its alpha
    public static Image scale(Image source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] sourcePixels = new int[sourceWidth * sourceHeight];
        source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Integer division rounds down, so with source width 10 and target width 4, col 3
                // reads source column 30 / 4 = 7; since row < height and col < width, indices stay
                // inside the source.
                pixels[row * width + col] = sourcePixels[(row * sourceHeight / height) * sourceWidth + col * sourceWidth / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
