/*
 * Drives the game through Phone's keypad and reflection to check how a level ends: the story
 * screen shown between levels, the carry-over of score, health, ammo, lives and bonus count into
 * the next level's new GameScreen, and quitting mid-game, which shows the story screen and then a
 * menu without CONTINUE. Both tests share the one MIDlet that Phone starts, so each begins from
 * newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryCanvasTest {

    // Level 1: key at (8,9), exit at (14,14)
    @Test
    public void theExitOpensWithTheKeyAndTheStoryLeadsToTheNextLevel() throws Exception {
        final Masterman3D midlet = Phone.midlet();
        final GameScreen game = Phone.newGame();
        game.health = 65;
        game.ammo = 17;
        game.lives = 2;
        game.bonusCount = 1;
        // Standing on the exit tile for five frames while keys is still 0 shows that the exit
        // stays shut without the key.
        Phone.place(game, 14, 14, 0);
        Phone.frames(game, 5);
        assertFalse("no exit without the key", (Boolean) Phone.get(game, "missionOver"));
        Phone.place(game, 8, 9, 0);
        Phone.waitFor("the key", () -> Phone.getInt(game, "keys") == 1);
        Phone.place(game, 14, 14, 0);
        Phone.waitFor("the level complete", () -> (Boolean) Phone.get(game, "missionOver"));
        Phone.waitFor("the story screen", () -> Phone.current() == midlet.storyScreen);
        assertEquals(500, Phone.getInt(game, "score"));
        assertFalse(game.finished);
        assertEquals(10500, game.totalScore);

        // FIRE on the story screen builds a fresh GameScreen for level 2, so the wait compares
        // against the old screen object before reading the new one's playing flag.
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", () -> midlet.gameScreen != game && (Boolean) Phone.get(midlet.gameScreen, "playing"));
        GameScreen next = midlet.gameScreen;
        assertTrue(Phone.current() == next);
        assertEquals(2, next.level);
        assertEquals(500, Phone.getInt(next, "score"));
        // Compared with the finished level's screen rather than the values set above, so any
        // change made during play must still carry over.
        assertEquals(game.health, next.health);
        assertEquals(game.ammo, next.ammo);
        assertEquals(2, next.lives);
        assertEquals(1, next.bonusCount);
    }

    @Test
    public void quittingShowsTheStoryThenTheMenuWithoutContinue() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.newGame();
        // SOFT_LEFT in a game opens the menu, which then offers CONTINUE to return to the same
        // game.
        Phone.pressFor(Phone.SOFT_LEFT, midlet.menuScreen);
        Phone.choose("CONTINUE");
        Phone.waitFor("the game", () -> Phone.current() == midlet.gameScreen && !(Boolean) Phone.get(midlet.gameScreen, "loading"));
        // SOFT_RIGHT quits: the game is marked finished, and the story screen comes before the
        // menu.
        Phone.pressFor(Phone.SOFT_RIGHT, midlet.storyScreen);
        assertTrue(midlet.gameScreen.finished);
        Phone.pressFor(Phone.FIRE, midlet.menuScreen);
        assertFalse(midlet.menuScreen.active);
        assertFalse(Phone.menuItems().contains("CONTINUE"));
    }
}
