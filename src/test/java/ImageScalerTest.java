/*
 * Checks that ImageScaler.scale resizes a 2×2 ARGB image to 5×4 by repeating source pixels and
 * keeping their alpha. Each expected pixel takes source column x * 2 / 5 and row y * 2 / 4. So
 * output columns 0 to 2 copy source column 0, columns 3 and 4 copy column 1, and each source row
 * fills two output rows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageScalerTest {

    @Test
    public void scaleStretchesToTheSizeKeepingEachPixelAndItsAlpha() throws Exception {
        Phone.midlet();
        int[] source = {0xFF102030, 0x80FF0000, 0xFF00FF00, 0x00000000};
        Image scaled = ImageScaler.scale(Image.createRGBImage(source, 2, 2, true), 5, 4);
        assertEquals(5, scaled.getWidth());
        assertEquals(4, scaled.getHeight());
        int[] pixels = new int[20];
        scaled.getRGB(pixels, 0, 5, 0, 0, 5, 4);
        int[] expected = {
            0xFF102030, 0xFF102030, 0xFF102030, 0x80FF0000, 0x80FF0000,
            0xFF102030, 0xFF102030, 0xFF102030, 0x80FF0000, 0x80FF0000,
            0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0x00000000, 0x00000000,
            0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0x00000000, 0x00000000};
        for (int i = 0; i < 20; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(pixels[i]));
        }
    }
}
