/*
 * Shows a scrollable help screen: a centred title and a fixed list of short text rows, drawn glyph
 * by glyph from the game's bitmap font sheet inside a black panel over the tiled background,
 * bottom bar and weapon image. activate must run before the canvas is painted, because loadAssets
 * loads the images, scales the bottom bar and fills title and lines. paint works out how many rows
 * fit from the canvas height and draws the window that starts at scrollOffset. keyPressed moves
 * that window with UP and DOWN, and on FIRE returns to the game's menuScreen and restores its
 * saved page. The leaving flag keeps hideNotify from stopping the music during that return.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HelpCanvas extends Canvas {

    private Display display;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Panel position; marginX plus paddingX gives the text's left edge textX.
     */
    private int marginX;
    private int marginY;
    private int panelWidth;
    private int panelHeight;
    private int textX;
    private int textY;
    private int paddingX;
    /**
     * Vertical space reserved above the text for the title: textY is marginY + lineHeight = 27,
     * and paint subtracts it when counting rows that fit.
     */
    private int lineHeight;
    private int paddingY;
    /**
     * Distance in pixels between successive text rows.
     */
    private int lineSpacing;
    /**
     * Index in lines of the first row drawn; keyPressed keeps it between 0 and lineCount -
     * visibleLines and activate resets it to 0.
     */
    private int scrollOffset;
    /**
     * Number of rows that fit in the panel, recomputed on every paint and capped at lineCount;
     * keyPressed reads the value left by the last paint.
     */
    private int visibleLines;
    private int lineCount;
    private int glyphWidth;
    private int glyphHeight;
    private int glyphsPerRow;
    private Image backgroundImage;
    private Image bottomBarImage;
    private Image weaponImage;
    private Image fontImage;
    public Masterman3D game = null;

    public int savedPage;

    private boolean leaving;

    /**
     * While false, showNotify restarts the music and repaints; activate sets it false.
     */
    public boolean started;

    private String title;
    private String fontChars;
    private String[] lines;

    public HelpCanvas(Masterman3D game) {
        this.game = game;
        // Captures the menu page current at construction, restored when FIRE returns to the menu.
        savedPage = this.game.menuScreen.page;
        started = false;

        // 136 lines of help text
        lineCount = 136;
        lines = new String[lineCount];

        marginX = 5;
        marginY = 5;
        paddingX = 5;
        lineHeight = 22;
        paddingY = 5;
        textX = marginX + paddingX;
        textY = marginY + lineHeight;
        lineSpacing = 15;

        fontChars = this.game.font1harfleri;
        glyphWidth = this.game.font1genisligi;
        glyphHeight = this.game.font1yuksekligi;
        glyphsPerRow = this.game.font1satirindakiharfadedi;

    }

    /**
     * Every activation reloads images and text and scrolls back to the top, so the screen opens at
     * the first row.
     */
    public final void activate() {
        leaving = false;
        loadAssets();
        started = false;
        scrollOffset = 0;
        repaint();
    }

    public final void paint(Graphics graphics) {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        panelWidth = getWidth() - 10;
        panelHeight = getHeight() - 25;

        // Rows that fit below the title: a 160-pixel canvas gives panelHeight 135 and (135 - 22 -
        // 5) / 15 = 7 rows; the cap keeps a short list from reading past the array.
        visibleLines = (panelHeight - lineHeight - paddingY) / lineSpacing;
        if (lineCount < visibleLines) {
            visibleLines = lineCount;
        }

        // Draw background tiles
        for (int col = 0; col < (canvasWidth / backgroundImage.getWidth() + 1); col++) {
            for (int row = 0; row < (canvasHeight / backgroundImage.getHeight() + 1); row++) {
                graphics.drawImage(backgroundImage, col * backgroundImage.getWidth(), row * backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.drawImage(bottomBarImage, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(weaponImage, canvasWidth, canvasHeight - bottomBarImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setColor(0);
        graphics.fillRect(marginX, marginY, panelWidth, panelHeight);
        graphics.setColor(0x606060);
        graphics.drawRect(marginX, marginY, panelWidth, panelHeight);

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(0xC0C0C0);

        // Centres the title by glyph count: "HELP" with 8-pixel glyphs on a 176-wide canvas starts
        // at (176 - 32)/2 = 72.
        int headerStartX = (canvasWidth - title.length() * glyphWidth) / 2;
        int headerY = marginY + 5;

        for (int charIndex = 0; charIndex < title.length(); charIndex++) {
            int fontCol;
            int fontRow;
            // Each character is upper-cased before lookup, so mixed-case text draws with the
            // sheet's capitals; its index then splits into a cell, e.g. index 23 with 10 glyphs
            // per row gives column 3, row 2.
            fontRow = fontChars.indexOf(title.substring(charIndex, charIndex + 1).toUpperCase());
            fontCol = fontRow % glyphsPerRow;
            fontRow /= glyphsPerRow;
            graphics.drawRegion(fontImage, fontCol * glyphWidth, fontRow * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, headerStartX + charIndex * glyphWidth, headerY, Graphics.TOP | Graphics.LEFT);
        }

        // Render visible help text lines
        for (int line = 0; line < visibleLines; line++) {
            // Rows come from the window starting at scrollOffset, so with offset 129 and 7 rows
            // the last row shown is lines[135].
            int lineY = textY + lineSpacing * line;

            for (int charIndex = 0; charIndex < lines[scrollOffset + line].length(); charIndex++) {
                int fontCol;
                int fontRow;
                fontRow = fontChars.indexOf(lines[scrollOffset + line].substring(charIndex, charIndex + 1).toUpperCase());
                fontCol = fontRow % glyphsPerRow;
                fontRow /= glyphsPerRow;
                graphics.drawRegion(fontImage, fontCol * glyphWidth, fontRow * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, textX + charIndex * glyphWidth, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Footer hint: a white OK centred at the bottom, grey dashes flush against it on both
        // sides, then dw to the left and up to the right of the whole " - OK - " group.
        graphics.setColor(0xFFFFFF);
        graphics.drawString("OK", canvasWidth / 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0x606060);
        graphics.drawString(" - ", canvasWidth / 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("OK") / 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(" - ", canvasWidth / 2 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("OK") / 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);

        // dw turns bright (255) only when DOWN would scroll, using the same test as keyPressed;
        // otherwise it stays dim grey (96).
        int dimColor = 96;
        if (lineCount > (panelHeight - lineHeight - paddingY) / lineSpacing && scrollOffset < lineCount - visibleLines) {
            dimColor = 255;
        }

        graphics.setColor(dimColor, dimColor, dimColor);
        graphics.drawString("dw", canvasWidth / 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(" - OK - ") / 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);

        dimColor = 96;
        // up turns bright only when the window is not at the top.
        if (scrollOffset > 0) {
            dimColor = 255;
        }

        graphics.setColor(dimColor, dimColor, dimColor);
        graphics.drawString("up", canvasWidth / 2 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(" - OK - ") / 2, canvasHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Called from activate; the bar is rescaled from a freshly loaded copy each time, so its width
     * follows the current canvas width.
     */
    private void loadAssets() {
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

        // Scale the bottom bar to fit the screen width
        bottomBarImage = ImageScaler.scale(bottomBarImage, getWidth(), bottomBarImage.getHeight());

        // Populate the help text content
        title = "HELP";

        // paint draws each entry on one row with no wrapping, so the text is pre-split into short
        // rows; every index up to lineCount - 1 must be filled, since paint calls length() on each
        // row it shows.
        lines[0] = "KEYS";
        lines[1] = "Arrows: Move";
        lines[2] = "OK: Fire";
        lines[3] = "Soft1: Menu";
        lines[4] = "Soft2: Exit";
        lines[5] = " ";

        lines[6] = "ITEMS";
        lines[7] = "Head: Exit";
        lines[8] = "Grey: Key";
        lines[9] = "Box: Ammo";
        lines[10] = "Red: Health";
        lines[11] = "Arm1: Bonus";
        lines[12] = "Arm2: Bonus";
        lines[13] = " ";

        lines[14] = "OBJECTIVE";
        lines[15] = "In 2105,";
        lines[16] = "Chaos Age";
        lines[17] = "reached its";
        lines[18] = "61st year.";
        lines[19] = "Global";
        lines[20] = "turmoil";
        lines[21] = "achieved an";
        lines[22] = "extreme";
        lines[23] = "level,";
        lines[24] = "oppressing";
        lines[25] = "the people.";
        lines[26] = "On the";
        lines[27] = "countries out";
        lines[28] = "of NATO,";
        lines[29] = "people";
        lines[30] = "started to";
        lines[31] = "live in";
        lines[32] = "shelters.";
        lines[33] = "Misery,";
        lines[34] = "hunger and";
        lines[35] = "thirst were";
        lines[36] = "spreading";
        lines[37] = "throughout";
        lines[38] = "the world.";
        lines[39] = "It was not";
        lines[40] = "possible to";
        lines[41] = "venture out,";
        lines[42] = "because of";
        lines[43] = "the fighting";
        lines[44] = "between";
        lines[45] = "robot";
        lines[46] = "warriors,";
        lines[47] = "this was";
        lines[48] = "causing the";
        lines[49] = "deaths of";
        lines[50] = "all the";
        lines[51] = "people";
        lines[52] = "around them.";
        lines[53] = " ";
        lines[54] = "Branklin had";
        lines[55] = "the power to";
        lines[56] = "action all";
        lines[57] = "of the";
        lines[58] = "satellites";
        lines[59] = "and";
        lines[60] = "transmitters";
        lines[61] = "of NATO.";
        lines[62] = "They could ";
        lines[63] = "influence";
        lines[64] = "the robot";
        lines[65] = "systems all";
        lines[66] = "around the";
        lines[67] = "world, by";
        lines[68] = "broadcasting";
        lines[69] = "electronic";
        lines[70] = "signals.";
        lines[71] = "They were";
        lines[72] = "creating";
        lines[73] = "great";
        lines[74] = "conflicts";
        lines[75] = "between the";
        lines[76] = "military";
        lines[77] = "units as";
        lines[78] = "they";
        lines[79] = "oreinteered";
        lines[80] = "the world.";
        lines[81] = "Branklin";
        lines[82] = "took over";
        lines[83] = "the";
        lines[84] = "empowerment";
        lines[85] = "of NATO and";
        lines[86] = "its allies";
        lines[87] = "too. Within";
        lines[88] = "this period,";
        lines[89] = "they managed";
        lines[90] = "to form an";
        lines[91] = "armour of";
        lines[92] = "immunity";
        lines[93] = "around";
        lines[94] = "themselves.";
        lines[95] = "The managers";
        lines[96] = "of the";
        lines[97] = "company had";
        lines[98] = "created a";
        lines[99] = "great";
        lines[100] = "imbalance of";
        lines[101] = "the";
        lines[102] = "distribution";
        lines[103] = "of force,";
        lines[104] = "for the sake";
        lines[105] = "of the";
        lines[106] = "direction of";
        lines[107] = "the world.";
        lines[108] = " ";
        lines[109] = "While";
        lines[110] = "sitting in";
        lines[111] = "his basement";
        lines[112] = "studio,";
        lines[113] = "Masterman";
        lines[114] = "decided to";
        lines[115] = "end this";
        lines[116] = "chaos. He";
        lines[117] = "went to";
        lines[118] = "Freeport and";
        lines[119] = "entered the";
        lines[120] = "laboratories";
        lines[121] = "of Branklin.";
        lines[122] = "As he had";
        lines[123] = "guessed, the";
        lines[124] = "laboratories";
        lines[125] = "were";
        lines[126] = "defended by";
        lines[127] = "robot";
        lines[128] = "systems. He";
        lines[129] = "had to";
        lines[130] = "destroy all";
        lines[131] = "robots and";
        lines[132] = "save the";
        lines[133] = "humanity";
        lines[134] = "from chaos.";
        lines[135] = " ";
    }

    /**
     * DOWN advances only when the text is longer than the panel and the last row is not yet shown;
     * UP stops at 0; each change repaints.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case DOWN:
                if (lineCount > (panelHeight - lineHeight - paddingY) / lineSpacing
                        && scrollOffset < lineCount - visibleLines) {
                    scrollOffset++;
                    repaint();
                }
                break;

            case UP:
                if (scrollOffset > 0) {
                    scrollOffset--;
                    repaint();
                }
                break;

            case FIRE:
                // Set before the display switch so the hideNotify it causes keeps the music
                // playing; the images are released afterwards and activate reloads them next time.
                leaving = true;
                game.menuScreen.start();
                game.menuScreen.setFullScreenMode(true);
                Display.getDisplay(game).setCurrent(game.menuScreen);
                game.menuScreen.page = savedPage;
                game.menuScreen.previousPage = savedPage;
                game.menuScreen.started = true;
                backgroundImage = null;
                bottomBarImage = null;
                weaponImage = null;
                fontImage = null;
                break;
        }
    }

    /**
     * While started is false, restarts the player looping without end if muzikdurumu is set,
     * swallowing any player error, then repaints.
     */
    public final void showNotify() {
        if (!started) {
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
     * Stops the music for any hide other than the FIRE return, and clears leaving so the next hide
     * is judged afresh.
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
