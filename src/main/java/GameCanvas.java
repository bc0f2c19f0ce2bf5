/*
 * Title screen: init loads the shared frame images with the game.font2resmi font strip and
 * repaints. paint draws the common frame with MASTERMAN 3D centred in it. Any key starts the menu
 * screen and shows it full-screen. init must run before the first paint, because paint reads
 * images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The title screen
public final class GameCanvas extends Canvas {

    // background, bottom bar, weapon, font
    private Image[] images;
    public Masterman3D game = null;

    public GameCanvas(Masterman3D game) {
        this.game = game;
    }

    public final void init() {
        images = MenuCanvas.loadImages(game, game.font2resmi, getWidth());
        repaint();
    }

    public final void paint(Graphics graphics) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        MenuCanvas.drawFrame(graphics, images, canvasWidth, canvasHeight);

        String title = "MASTERMAN 3D";
        // Centring example: on a 176-wide canvas with 8-wide glyphs, the 12 characters take 96
        // pixels, so x = (176 - 96) / 2 = 40.
        MenuCanvas.drawText(graphics, images[3], game.font2harfleri, game.font2genisligi, game.font2yuksekligi,
                game.font2satirindakiharfadedi, title, (canvasWidth - title.length() * game.font2genisligi) / 2,
                (canvasHeight - 20 - game.font2yuksekligi) / 2);
    }

    public final void keyPressed(int keyCode) {
        game.menuScreen.start();
        game.menuScreen.setFullScreenMode(true);
        Display.getDisplay(game).setCurrent(game.menuScreen);
    }
}
