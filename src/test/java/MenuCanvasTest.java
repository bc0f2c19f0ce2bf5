/*
 * Tests that drive the MIDlet through the title screen and each menu path with the Phone helper.
 * They choose, highlight and press keys, then wait for the screen or state to change. They cover
 * new game, continue, the options page, help, about and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuCanvasTest {

    @Test
    public void aKeyOnTheTitleScreenOpensTheMenu() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.toMenu();
        // startApp is called again after Phone.toMenu. The title screen is then expected, and
        // RIGHT, like any key, opens the menu.
        midlet.startApp();
        Phone.waitFor("the title screen", () -> Phone.current() == midlet.titleScreen);
        Phone.pressFor(Phone.RIGHT, midlet.menuScreen);
    }

    @Test
    public void newGameStartsLevelOneAndNotTheSavedGame() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.toMenu();
        // A saved flag and save data are set, yet NEW GAME must still start level 1 with 100
        // health, 40 ammo and 3 lives, and reset the flag to "0".
        midlet.durdurmakaydi = "1";
        midlet.alinandurdurmaverisi = "05050050100999";
        GameScreen game = Phone.newGame();
        assertSame(game, Phone.current());
        assertEquals(1, game.level);
        assertEquals(100, game.health);
        assertEquals(40, game.ammo);
        assertEquals(3, game.lives);
        assertEquals("0", midlet.durdurmakaydi);
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuAndContinueResumesTheLevel() throws Exception {
        Masterman3D midlet = Phone.midlet();
        GameScreen game = Phone.newGame();
        Phone.place(game, 5, 7, 90);
        // The left soft key is expected to open the menu with active set. CONTINUE then reuses
        // this GameScreen: the same level, position (5,7) read back as the playerY and playerX
        // tiles, and its thread still alive.
        Phone.pressFor(Phone.SOFT_LEFT, midlet.menuScreen);
        assertTrue(midlet.menuScreen.active);
        Phone.choose("CONTINUE");
        Phone.waitFor("the game", () -> Phone.current() == game && (Boolean) Phone.get(game, "playing"));
        assertSame(game, midlet.gameScreen);
        assertEquals(1, game.level);
        assertEquals(7, Phone.getInt(game, "playerX") >> 10);
        assertEquals(5, Phone.getInt(game, "playerY") >> 10);
        assertTrue(game.gameThread.isAlive());
    }

    @Test
    public void optionsChangeEachSettingAndBackReturnsToTheMainPage() throws Exception {
        Masterman3D midlet = Phone.midlet();
        MenuCanvas menu = Phone.toMenu();
        Phone.choose("OPTIONS");
        Phone.waitFor("the options", () -> Phone.menuItems().contains("BACK"));
        boolean music = midlet.muzikdurumu, sound = midlet.efektdurumu, vibra = midlet.titresimdurumu;
        int difficulty = midlet.zorlukdurumu;
        // The toggles are picked by their current labels. The difficulty item is picked by index
        // 3, because its label depends on the setting.
        Phone.choose(music ? "MUSIC ON" : "MUSIC OFF");
        Phone.choose(sound ? "SOUND ON" : "SOUND OFF");
        Phone.choose(vibra ? "VIBRA ON" : "VIBRA OFF");
        Phone.choose(Phone.menuItems().get(3));
        Phone.waitFor("the settings", () -> midlet.zorlukdurumu != difficulty);
        // Each toggle flips, and the difficulty label advances one step modulo 3.
        assertEquals(Arrays.asList(music ? "MUSIC OFF" : "MUSIC ON", sound ? "SOUND OFF" : "SOUND ON",
                vibra ? "VIBRA OFF" : "VIBRA ON", new String[] {"EASY", "NORMAL", "HARD"}[(difficulty + 1) % 3], "BACK"),
                Phone.menuItems());
        assertEquals(!music, midlet.muzikdurumu);
        assertEquals(!sound, midlet.efektdurumu);
        assertEquals(!vibra, midlet.titresimdurumu);
        assertEquals((difficulty + 1) % 3, midlet.zorlukdurumu);
        // Two more steps complete the cycle: (difficulty + 1 + 2) % 3 returns to the original
        // value.
        Phone.choose(Phone.menuItems().get(3));
        Phone.choose(Phone.menuItems().get(3));
        Phone.waitFor("the difficulty", () -> midlet.zorlukdurumu == difficulty);

        Phone.choose("BACK");
        Phone.waitFor("the main page", () -> Phone.menuItems().contains("NEW GAME"));
        // BACK returns to the main page with the selection at the top.
        assertEquals(0, menu.selectedItem);
    }

    @Test
    public void helpScrollsAndReturnsToTheMenu() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.toMenu();
        Phone.choose("HELP");
        Phone.waitFor("the help", () -> Phone.current() == midlet.helpscreen);
        // DOWN, DOWN, UP leaves the help screen's scroll offset at 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.waitFor("a scroll", () -> Phone.getInt(midlet.helpscreen, "scrollOffset") == 1);
        Phone.pressFor(Phone.FIRE, midlet.menuScreen);
        assertTrue(midlet.menuScreen.started);
        assertTrue(Phone.menuItems().contains("HELP"));
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.toMenu();
        Phone.choose("ABOUT");
        Phone.waitFor("the about screen", () -> Phone.current() == midlet.aboutscreen);
        Phone.pressFor(Phone.DOWN, midlet.menuScreen);
        assertTrue(Phone.menuItems().contains("ABOUT"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Phone.toMenu();
        // Music is switched on first. After EXIT, the test expects music off and the music player
        // cleared.
        midlet.muzikdurumu = true;
        Phone.highlight("EXIT");
        Phone.hold(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(midlet.muzikdurumu);
        assertNull(midlet.musicPlayer);
        // A later Phone.midlet() call is expected to return a new MIDlet.
        assertNotSame(midlet, Phone.midlet());
    }
}
