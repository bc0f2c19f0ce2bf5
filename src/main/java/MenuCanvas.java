/*
 * Game menu with a main page and an options page, whose item labels are rebuilt from the game
 * settings on every paint and key press. UP and DOWN move selectedItem and shift scrollOffset so
 * the highlight stays in the visible window. FIRE acts by the item's text on the main page and by
 * its index on the options page. Before switching screens, leaving is set so the hideNotify that
 * follows keeps the music playing. The static image, frame, text and music helpers are shared with
 * the title and story screens, and start must run before paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends Canvas {

    // The menu's pages
    private static final int MAIN_PAGE = 0;
    private static final int OPTIONS_PAGE = 1;

    /**
     * Indexed by game.zorlukdurumu, so that value must stay between 0 and 2; chooseOption cycles
     * it modulo this length.
     */
    private static final String[] DIFFICULTIES = {"EASY", "NORMAL", "HARD"};

    private int lineHeight;
    private int paddingY;
    private int lineSpacing;
    private int glyphWidth;
    private int glyphHeight;
    private int glyphsPerRow;
    private String fontChars;
    // background, bottom bar, weapon, font
    private Image[] images;
    public Masterman3D game = null;

    /**
     * previousPage is saved on entering the options page and restored by BACK.
     */
    public int page;
    public int previousPage;
    public boolean started;
    /**
     * selectedItem indexes the full item list, and scrollOffset is the index of the first item
     * drawn. Both are reset to 0 whenever the page changes.
     */
    public int selectedItem;
    public int scrollOffset;
    /**
     * When true, the main page offers CONTINUE, and choosing it resumes the existing game screen
     * instead of building a new one.
     */
    public boolean active;

    /**
     * Set just before another screen is made current, so the hideNotify that switch causes leaves
     * the music running. hideNotify clears it again.
     */
    private boolean leaving;

    public MenuCanvas(Masterman3D game) {
        this.game = game;
        page = MAIN_PAGE;
        previousPage = MAIN_PAGE;
        lineHeight = 22;
        paddingY = 5;
        lineSpacing = 15;
        // Glyph cells come from the game's font2 settings, which match the strip that start loads
        // from game.font2resmi.
        fontChars = this.game.font2harfleri;
        glyphWidth = this.game.font2genisligi;
        glyphHeight = this.game.font2yuksekligi;
        glyphsPerRow = this.game.font2satirindakiharfadedi;
    }

    public final void start() {
        leaving = false;
        images = loadImages(game, game.font2resmi, getWidth());
        started = false;
        repaint();
    }

    /**
     * Order matters: chooseOption maps indices 0 to 4 to music, sound, vibration, difficulty and
     * BACK. On the main page, CONTINUE appears when active is true or game.durdurmakaydi is "1".
     * That makes six items instead of five, so the same selectedItem can point to a different
     * label after either value changes.
     */
    private String[] items() {
        if (page == OPTIONS_PAGE) {
            return new String[] {"MUSIC " + onOff(game.muzikdurumu), "SOUND " + onOff(game.efektdurumu),
                    "VIBRA " + onOff(game.titresimdurumu), DIFFICULTIES[game.zorlukdurumu], "BACK"};
        }
        if (active || game.durdurmakaydi.equals("1")) {
            return new String[] {"NEW GAME", "CONTINUE", "OPTIONS", "HELP", "ABOUT", "EXIT"};
        }
        return new String[] {"NEW GAME", "OPTIONS", "HELP", "ABOUT", "EXIT"};
    }

    private static String onOff(boolean setting) {
        return setting ? "ON" : "OFF";
    }

    // How many items fit on the panel, as HelpCanvas counts its visible lines
    private int visibleItems(int itemCount) {
        // Counts the rows that fit below the title inside the panel, capped at itemCount. At
        // height 208, (208 - 25 - 22 - 5) / 15 = 10, which is capped to 6 for the main page. At
        // height 100 only 3 rows fit, and the list scrolls.
        int visibleItems = (getHeight() - 25 - lineHeight - paddingY) / lineSpacing;
        if (itemCount < visibleItems) {
            visibleItems = itemCount;
        }
        return visibleItems;
    }

    public final void paint(Graphics graphics) {
        int canvasWidth = getWidth();
        drawFrame(graphics, images, canvasWidth, getHeight());

        String title = page == OPTIONS_PAGE ? "OPTIONS" : "MENU";
        drawText(graphics, images[3], fontChars, glyphWidth, glyphHeight, glyphsPerRow, title,
                (canvasWidth - title.length() * glyphWidth) / 2, 10);

        String[] items = items();
        int visibleItems = visibleItems(items.length);
        for (int line = 0; line < visibleItems; line++) {
            String item = items[scrollOffset + line];
            int lineY = 5 + lineHeight + lineSpacing * line;
            // The highlight bar sits inside the panel outline and extends 3 pixels above and below
            // the glyphs.
            if (scrollOffset + line == selectedItem) {
                graphics.setColor(0x606060);
                graphics.fillRect(6, lineY - 3, canvasWidth - 11, glyphHeight + 6);
            }
            drawText(graphics, images[3], fontChars, glyphWidth, glyphHeight, glyphsPerRow, item,
                    (canvasWidth - item.length() * glyphWidth) / 2, lineY);
        }
    }

    public final void keyPressed(int keyCode) {
        // Built once per key, so the index checks and choose use the same list the screen shows.
        // Other game actions fall through the switch and do nothing.
        String[] items = items();
        switch (getGameAction(keyCode)) {
            case UP:
                if (selectedItem > 0) {
                    selectedItem--;
                    // When the selection moves above the first drawn item, the window starts at
                    // the selection.
                    if (selectedItem < scrollOffset) {
                        scrollOffset = selectedItem;
                    }
                    repaint();
                }
                break;

            case DOWN:
                if (selectedItem < items.length - 1) {
                    selectedItem++;
                    // Example with 3 visible rows, scrollOffset 0 and the selection moving from 2
                    // to 3: 3 >= 0 + 3, so scrollOffset becomes 3 - 3 + 1 = 1 and items 1 to 3 are
                    // drawn.
                    if (selectedItem >= scrollOffset + visibleItems(items.length)) {
                        scrollOffset = selectedItem - visibleItems(items.length) + 1;
                    }
                    repaint();
                }
                break;

            case FIRE:
                if (page == OPTIONS_PAGE) {
                    chooseOption();
                } else {
                    choose(items[selectedItem]);
                }
                break;
        }
    }

    private void choose(String item) {
        if (item.equals("NEW GAME")) {
            // Clearing the saved-game flag stops the main page from offering CONTINUE unless the
            // menu is active.
            game.durdurmakaydi = "0";
            game.gameScreen = new GameScreen(game);
            playGame();
        } else if (item.equals("CONTINUE")) {
            // Without an active game, CONTINUE comes from the saved flag and needs a fresh
            // GameScreen. With an active game, the current screen is reused, so its level and
            // position carry on.
            if (!active) {
                game.gameScreen = new GameScreen(game);
            }
            playGame();
        } else if (item.equals("OPTIONS")) {
            previousPage = page;
            page = OPTIONS_PAGE;
            selectedItem = 0;
            scrollOffset = 0;
            repaint();
        } else if (item.equals("HELP")) {
            // leaving keeps the menu music playing across the switch to the help or about screen.
            leaving = true;
            game.helpscreen.activate();
            game.helpscreen.setFullScreenMode(true);
            Display.getDisplay(game).setCurrent(game.helpscreen);
        } else if (item.equals("ABOUT")) {
            leaving = true;
            game.aboutscreen.activate();
            game.aboutscreen.setFullScreenMode(true);
            Display.getDisplay(game).setCurrent(game.aboutscreen);
        } else if (item.equals("EXIT")) {
            // destroyApp(true) runs before notifyDestroyed tells the platform that the MIDlet has
            // ended.
            game.destroyApp(true);
            game.notifyDestroyed();
        }
    }

    private void chooseOption() {
        switch (selectedItem) {
            case 0:
                // The flag is toggled first, and then the looped music is started or stopped to
                // match the new value.
                game.muzikdurumu = !game.muzikdurumu;
                if (game.muzikdurumu) {
                    playMusic(game);
                } else {
                    stopMusic(game);
                }
                break;
            case 1:
                game.efektdurumu = !game.efektdurumu;
                break;
            case 2:
                game.titresimdurumu = !game.titresimdurumu;
                break;
            case 3:
                // Cycles through 0, 1, 2 and back: from 2, (2 + 1) % 3 = 0, which shows EASY.
                game.zorlukdurumu = (game.zorlukdurumu + 1) % DIFFICULTIES.length;
                break;
            // Index 4 is BACK: it returns to the saved page and puts the selection back at the
            // top.
            default:
                page = previousPage;
                selectedItem = 0;
                scrollOffset = 0;
        }
        // Repainted in every case, so the rebuilt labels show the new settings.
        repaint();
    }

    private void playGame() {
        // Set before the display switch, because the hideNotify it triggers would otherwise stop
        // the music. startGame runs before the game screen becomes current.
        leaving = true;
        game.gameScreen.startGame();
        Display.getDisplay(game).setCurrent(game.gameScreen);
    }

    public final void showNotify() {
        // Music starts on showing only while started is false.
        if (!started) {
            playMusic(game);
            repaint();
        }
    }

    public final void hideNotify() {
        // Music stops only when it is on and the hide was not caused by this menu's own switch.
        // leaving is cleared each time, so a later hide, such as an interruption, does stop it.
        if (game.muzikdurumu && !leaving) {
            stopMusic(game);
        }
        leaving = false;
    }

    // Starts the menu music looping, when it is on
    static void playMusic(Masterman3D game) {
        if (game.muzikdurumu) {
            try {
                // A loop count of -1 makes the MMAPI player repeat without end. Any exception from
                // the player is caught, and the menu carries on without music.
                game.musicPlayer.setLoopCount(-1);
                game.musicPlayer.start();
            } catch (Exception exception) {
            }
        }
    }

    static void stopMusic(Masterman3D game) {
        try {
            game.musicPlayer.stop();
        } catch (Exception exception) {
        }
    }

    // Loads the screens' pictures: background, bottom bar stretched to the width, weapon, font strip
    static Image[] loadImages(Masterman3D game, String fontFile, int width) {
        Image[] images = new Image[4];
        try {
            images[0] = Image.createImage(game.arkaplanresmi);
            images[1] = Image.createImage(game.altcubuk2resmi);
            // The bottom bar is stretched to the canvas width and keeps its own height.
            images[1] = ImageScaler.scale(images[1], width, images[1].getHeight());
            images[2] = Image.createImage(game.silahnamlusuresmi);
            images[3] = Image.createImage(fontFile);
        } catch (IOException exception) {
            Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(game).setCurrent(alert);
        }
        return images;
    }

    // Draws the tiled background, the bottom bar, the weapon and the dark panel
    static void drawFrame(Graphics graphics, Image[] images, int canvasWidth, int canvasHeight) {
        Image backgroundImage = images[0];
        // One extra column and row cover the remainder: a 176-wide canvas with 32-wide tiles draws
        // 176 / 32 + 1 = 6 columns, reaching 192.
        for (int col = 0; col < (canvasWidth / backgroundImage.getWidth() + 1); col++) {
            for (int row = 0; row < (canvasHeight / backgroundImage.getHeight() + 1); row++) {
                graphics.drawImage(backgroundImage, col * backgroundImage.getWidth(), row * backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.drawImage(images[1], 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        // The weapon is anchored at bottom right, resting on top of the bottom bar.
        graphics.drawImage(images[2], canvasWidth, canvasHeight - images[1].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setColor(0);
        // The black panel leaves a 5-pixel margin at the top and sides and ends 20 pixels above
        // the bottom, over the bar. The grey outline is drawn afterwards on the same rectangle.
        graphics.fillRect(5, 5, canvasWidth - 10, canvasHeight - 25);
        graphics.setColor(0x606060);
        graphics.drawRect(5, 5, canvasWidth - 10, canvasHeight - 25);
    }

    // Draws text from a bitmap-font strip whose cells hold fontChars in order
    static void drawText(Graphics graphics, Image fontImage, String fontChars, int glyphWidth, int glyphHeight,
            int glyphsPerRow, String text, int x, int y) {
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            int fontCol;
            int fontRow;
            // The character's position in fontChars is split into a cell column and row: with 10
            // glyphs per row, index 23 gives column 3 and row 2. Each character is uppercased
            // first, so lowercase text uses the same glyphs, and each one advances x by
            // glyphWidth.
            fontRow = fontChars.indexOf(text.substring(charIndex, charIndex + 1).toUpperCase());
            fontCol = fontRow % glyphsPerRow;
            fontRow /= glyphsPerRow;
            graphics.drawRegion(fontImage, fontCol * glyphWidth, fontRow * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, x + charIndex * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
