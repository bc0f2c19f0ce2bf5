/*
 * Shows a fixed about screen over the game's tiled background, bottom bar and weapon image, and
 * draws its title and seven text lines glyph by glyph from a bitmap font sheet. The font's
 * character list and cell sizes are copied from the game at construction. activate and showNotify
 * raise needsReload, so the next paint loads the images and scales the bar. Any key press drops
 * the images, hands the display back to the game's menuScreen and restores its saved page. The
 * leaving flag, set before that switch, keeps hideNotify from stopping the music.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AboutCanvas extends Canvas {

    private Display display;
    private int canvasWidth;
    private int canvasHeight;
    private Image backgroundImage;
    private Image bottomBarImage;
    private Image weaponImage;
    private Image fontImage;
    private String fontChars;
    private int glyphWidth;
    private int glyphHeight;
    private int glyphsPerRow;
    public Masterman3D game = null;

    /**
     * Menu page recorded at construction; keyPressed writes it back to both page and previousPage
     * so the menu reopens where it was.
     */
    public int savedPage;

    /**
     * When true, the next paint reloads all four images and rescales the bottom bar, then clears
     * the flag; activate, showNotify and keyPressed set it.
     */
    private boolean needsReload;

    /**
     * Set by keyPressed just before switching to the menu so the hideNotify that follows leaves
     * the music playing; hideNotify clears it again.
     */
    private boolean leaving;

    public boolean wasShown;

    public AboutCanvas(Masterman3D game) {
        this.game = game;
        savedPage = this.game.menuScreen.page;
        wasShown = false;
        fontChars = this.game.font1harfleri;
        glyphWidth = this.game.font1genisligi;
        glyphHeight = this.game.font1yuksekligi;
        glyphsPerRow = this.game.font1satirindakiharfadedi;
    }

    public final void activate() {
        leaving = false;
        needsReload = true;
        repaint();
    }

    public final void paint(Graphics graphics) {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // Black stays the current colour through the image draws and becomes the fill of the text
        // panel below.
        graphics.setColor(0);
        if (needsReload) {
            try {
                backgroundImage = Image.createImage(game.arkaplanresmi);
                bottomBarImage = Image.createImage(game.altcubuk2resmi);
                weaponImage = Image.createImage(game.silahnamlusuresmi);
                fontImage = Image.createImage(game.font1resmi);
            } catch (IOException exception) {
                Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }

        // Draw background tiles
        for (int col = 0; col < (canvasWidth / backgroundImage.getWidth() + 1); col++) {
            // The +1 covers a partial last tile: a 176-wide canvas with 40-wide tiles gives
            // 176/40+1 = 5 columns, reaching x = 200.
            for (int row = 0; row < (canvasHeight / backgroundImage.getHeight() + 1); row++) {
                graphics.drawImage(backgroundImage, col * backgroundImage.getWidth(), row * backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Scaling is tied to the reload so each freshly loaded bar is stretched to the canvas
        // width once; later paints reuse the scaled image.
        if (needsReload) {
            // Scale the bottom bar to fit the screen width
            bottomBarImage = ImageScaler.scale(bottomBarImage, canvasWidth, bottomBarImage.getHeight());
        }
        graphics.drawImage(bottomBarImage, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        // Anchored bottom-right at the bar's top edge, so the weapon image sits directly above the
        // bar at the right side.
        graphics.drawImage(weaponImage, canvasWidth, canvasHeight - bottomBarImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        int panelWidth = canvasWidth - 10;
        // The panel keeps a 5 pixel margin left, right and top and ends 20 pixels above the bottom
        // edge.
        int panelHeight = canvasHeight - 25;
        graphics.fillRect(5, 5, panelWidth, panelHeight);
        graphics.setColor(0x606060);
        graphics.drawRect(5, 5, panelWidth, panelHeight);

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        graphics.setColor(0xC0C0C0);

        String title = "ABOUT";
        String[] aboutLines = new String[7];
        aboutLines[0] = "Published by";
        aboutLines[1] = "Publisher.example";
        aboutLines[2] = " ";
        aboutLines[3] = "Developed by";
        aboutLines[4] = "Studio Nova";
        aboutLines[5] = " ";
        aboutLines[6] = "Copyright 2009";

        // Centres the title by glyph count: with a 176-wide canvas and 8-pixel glyphs, (176 -
        // 5*8)/2 = 68.
        int titleX = (canvasWidth - title.length() * glyphWidth) / 2;
        int titleY = 10;

        for (int charIndex = 0; charIndex < title.length(); charIndex++) {
            int fontCol;
            int fontRow;
            // The character's index in fontChars becomes a sheet cell: with 10 glyphs per row,
            // index 23 gives column 3 and row 2, and that cell is copied to the canvas.
            fontRow = fontChars.indexOf(title.substring(charIndex, charIndex + 1).toUpperCase());
            fontCol = fontRow % glyphsPerRow;
            fontRow /= glyphsPerRow;
            graphics.drawRegion(fontImage, fontCol * glyphWidth, fontRow * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, titleX + charIndex * glyphWidth, titleY, Graphics.TOP | Graphics.LEFT);
        }

        // Render about lines
        for (int line = 0; line < 7; line++) {
            // Lines start 30 pixels down and are 15 pixels apart, so the seventh line sits at y =
            // 120.
            int lineY = 30 + 15 * line;

            for (int charIndex = 0; charIndex < aboutLines[line].length(); charIndex++) {
                int fontCol;
                int fontRow;
                fontRow = fontChars.indexOf(aboutLines[line].substring(charIndex, charIndex + 1).toUpperCase());
                fontCol = fontRow % glyphsPerRow;
                fontRow /= glyphsPerRow;
                graphics.drawRegion(fontImage, fontCol * glyphWidth, fontRow * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, 10 + charIndex * glyphWidth, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (needsReload) {
            wasShown = false;
            needsReload = false;
        }
    }

    /**
     * Any key returns to the menu; the images are released and needsReload is raised so a later
     * paint loads them again rather than drawing null references.
     */
    public final void keyPressed(int keyCode) {
        backgroundImage = null;
        bottomBarImage = null;
        weaponImage = null;
        fontImage = null;
        leaving = true;
        game.menuScreen.start();
        game.menuScreen.setFullScreenMode(true);
        Display.getDisplay(game).setCurrent(game.menuScreen);
        game.menuScreen.page = savedPage;
        game.menuScreen.previousPage = savedPage;
        game.menuScreen.started = true;
        needsReload = true;
    }

    /**
     * Acts only while wasShown is false: requests a reload and, if muzikdurumu is set, restarts
     * the player with a loop count of -1 so it repeats without end, ignoring any player error.
     */
    public final void showNotify() {
        if (!wasShown) {
            needsReload = true;

            if (game.muzikdurumu) {
                try {
                    game.musicPlayer.setLoopCount(-1);
                    game.musicPlayer.start();
                    game.muzikdurumu = true;
                } catch (Exception exception) {
                }
            }
            repaint();
        }
    }

    /**
     * Stops the music when the canvas is hidden by anything other than its own return to the menu,
     * then resets leaving for the next hide.
     */
    public final void hideNotify() {
        if (game.muzikdurumu && !leaving) {
            try {
                game.musicPlayer.stop();
            } catch (Exception exception) {
            }
        }
        leaving = false;
    }
}
