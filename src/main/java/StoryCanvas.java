/*
 * Between-level and end-of-game screen, drawn with the game's font1 settings. paint reads the
 * level, the finished flag, the total score and the bonus count from game.gameScreen. Any key does
 * one of two things. If the game is not finished, it builds and starts the next level's
 * GameScreen, carrying over score, health, ammo, lives and bonuses. If it is finished, it resets
 * the menu to an inactive top and shows it. leaving works as in MenuCanvas, and start must run
 * before paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shown between levels and when the game ends: the level, how it ended, the score and the bonuses
public final class StoryCanvas extends Canvas {

    private int glyphWidth;
    private int glyphHeight;
    private int glyphsPerRow;
    private String fontChars;
    // background, bottom bar, weapon, font
    private Image[] images;
    public Masterman3D game = null;

    private boolean leaving;

    public StoryCanvas(Masterman3D game) {
        this.game = game;
        fontChars = this.game.font1harfleri;
        glyphWidth = this.game.font1genisligi;
        glyphHeight = this.game.font1yuksekligi;
        glyphsPerRow = this.game.font1satirindakiharfadedi;
    }

    public final void start() {
        leaving = false;
        images = MenuCanvas.loadImages(game, game.font1resmi, getWidth());
        repaint();
    }

    public final void paint(Graphics graphics) {
        int canvasWidth = getWidth();
        GameScreen gameScreen = game.gameScreen;
        MenuCanvas.drawFrame(graphics, images, canvasWidth, getHeight());

        String title = "LEVEL " + gameScreen.level;
        String[] storyLines = new String[4];
        storyLines[0] = gameScreen.finished ? "GAME OVER" : "COMPLETE";
        storyLines[1] = " ";
        // The same 10000 is taken off here and in the next level's startScore, so the score shown
        // is the one the next level starts from.
        storyLines[2] = "SCORE " + (gameScreen.totalScore - 10000);
        storyLines[3] = "BONUS " + gameScreen.bonusCount;

        MenuCanvas.drawText(graphics, images[3], fontChars, glyphWidth, glyphHeight, glyphsPerRow, title,
                (canvasWidth - title.length() * glyphWidth) / 2, 10);
        // The result, a blank line, the score and the bonus are drawn left-aligned at x 10, from y
        // 30 in 15-pixel steps: 30, 45, 60, 75.
        for (int line = 0; line < storyLines.length; line++) {
            MenuCanvas.drawText(graphics, images[3], fontChars, glyphWidth, glyphHeight, glyphsPerRow, storyLines[line],
                    10, 30 + 15 * line);
        }
    }

    public final void keyPressed(int keyCode) {
        leaving = true;
        GameScreen gameScreen = game.gameScreen;
        // Any key, since keyCode is not checked.
        if (!gameScreen.finished) {
            // the next level, with what the player reached
            GameScreen nextLevel = new GameScreen(game);
            nextLevel.level = gameScreen.level + 1;
            nextLevel.startScore = gameScreen.totalScore - 10000;
            nextLevel.startHealth = gameScreen.health;
            nextLevel.startAmmo = gameScreen.ammo;
            nextLevel.startLives = gameScreen.lives;
            nextLevel.bonusCount = gameScreen.bonusCount;
            game.gameScreen = nextLevel;
            nextLevel.startGame();
            Display.getDisplay(game).setCurrent(nextLevel);
        } else {
            // With active false, the main page shows CONTINUE only if the saved-game flag is "1".
            game.menuScreen.active = false;
            game.menuScreen.selectedItem = 0;
            game.menuScreen.scrollOffset = 0;
            game.menuScreen.start();
            game.menuScreen.setFullScreenMode(true);
            Display.getDisplay(game).setCurrent(game.menuScreen);
        }
    }

    public final void showNotify() {
        // Unlike the menu, this screen starts music on every show; playMusic itself does nothing
        // when music is off.
        MenuCanvas.playMusic(game);
        repaint();
    }

    public final void hideNotify() {
        if (game.muzikdurumu && !leaving) {
            MenuCanvas.stopMusic(game);
        }
        leaving = false;
    }
}
