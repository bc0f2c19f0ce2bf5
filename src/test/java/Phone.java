import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The tests' phone: the MIDlet started once in headless MicroEmulator, its keypad, and the game's state
public final class Phone {

    // MicroEmulator's key codes
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Shared by every test class in the run, so each test starts on whatever screen the previous
     * one left.
     */
    private static Masterman3D midlet;

    public static synchronized Masterman3D midlet() throws Exception {
        // again after EXIT
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            // The system class loader makes the emulator load the MIDlet's classes from the test
            // classpath, so the cast on the next line and the reflective field access work on the
            // same classes.
            Headless.main(new String[] {"--usesystemclassloader", "Masterman3D"});
            midlet = (Masterman3D) MIDletBridge.getCurrentMIDlet();
            // Returns only once the title screen shows, so every caller starts from a known
            // screen.
            waitFor("the title screen", () -> current() == midlet.titleScreen);
        }
        return midlet;
    }

    public static Displayable current() throws Exception {
        // Goes through midlet(), so asking for the screen also starts the MIDlet if needed.
        return Display.getDisplay(midlet()).getCurrent();
    }

    private static DisplayAccess keypad() throws Exception {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    public static void hold(int key) throws Exception {
        keypad().keyPressed(key);
    }

    public static void release(int key) throws Exception {
        keypad().keyReleased(key);
    }

    // Presses a key and waits until the screen has handled it
    public static void press(int key) throws Exception {
        hold(key);
        release(key);
        final boolean[] handled = new boolean[1];
        // callSerially runs on the event thread after the key events queued before it, so the flag
        // only turns true once the press and release have been handled.
        Display.getDisplay(midlet).callSerially(() -> handled[0] = true);
        waitFor("the key handled", () -> handled[0]);
    }

    // Presses a key and waits for the screen it leads to
    public static void pressFor(int key, final Displayable screen) throws Exception {
        press(key);
        waitFor("the next screen", () -> current() == screen);
    }

    // Waits up to 20 seconds for a condition
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20000 ms is 20 seconds from now.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 2 ms.
            Thread.sleep(2);
        }
    }

    // Waits for the game loop to run some frames
    public static void frames(GameScreen game, int count) throws Exception {
        for (int frame = 0; frame < count; frame++) {
            // Boxed values, hence equals below; each change of timeNow counts as one frame.
            final Object before = get(game, "timeNow");
            waitFor("a frame", () -> !get(game, "timeNow").equals(before));
        }
    }

    // From any of the game's screens back to the main menu
    public static MenuCanvas toMenu() throws Exception {
        Masterman3D game = midlet();
        while (current() != game.menuScreen) {
            final Displayable screen = current();
            if (screen instanceof GameScreen) {
                // Presses SOFT_LEFT only after the level has loaded; other screens are taken
                // onward with FIRE until the menu shows.
                waitFor("the level", () -> !(Boolean) get(screen, "loading"));
                press(SOFT_LEFT);
            } else {
                press(FIRE);
            }
            // Without this wait, the next pass could press again on the same screen.
            waitFor("another screen", () -> current() != screen);
        }
        return game.menuScreen;
    }

    // The items of the menu's page shown
    public static List<String> menuItems() throws Exception {
        // items is not public, so it is reached by reflection; getDeclaredMethod finds only
        // methods declared on MenuCanvas itself.
        Method items = MenuCanvas.class.getDeclaredMethod("items");
        items.setAccessible(true);
        return Arrays.asList((String[]) items.invoke(midlet().menuScreen));
    }

    // Moves the menu's highlight to an item
    public static void highlight(String item) throws Exception {
        int index = menuItems().indexOf(item);
        if (index < 0) {
            throw new AssertionError(item + " not in " + menuItems());
        }
        // Six UPs bring the highlight to the first item so that the DOWN count equals the index;
        // this holds only where six UPs reach the top.
        for (int up = 0; up < 6; up++) {
            press(UP);
        }
        for (int down = 0; down < index; down++) {
            press(DOWN);
        }
    }

    public static void choose(String item) throws Exception {
        highlight(item);
        press(FIRE);
    }

    // NEW GAME from the menu: level 1 playing, with no robot spawned at random beside the player
    public static GameScreen newGame() throws Exception {
        final Masterman3D game = midlet();
        toMenu();
        // Kept to tell the new game screen apart from the old one.
        final GameScreen before = game.gameScreen;
        choose("NEW GAME");
        waitFor("a new game", () -> game.gameScreen != before);
        set(game.gameScreen, "maxSpawns", 0);
        waitFor("the level", () -> (Boolean) get(game.gameScreen, "playing") && !(Boolean) get(game.gameScreen, "loading"));
        return game.gameScreen;
    }

    // Stands the player in the middle of a tile, heading 0 north, 90 east, 180 south, 270 west
    public static void place(final GameScreen game, int row, int col, int heading) throws Exception {
        // between two frames, so that no frame sees half of it
        waitFor("the game loop's pause", () -> game.gameThread.getState() == Thread.State.TIMED_WAITING);
        set(game, "playerX", (col << 10) + 512);
        set(game, "playerY", (row << 10) + 512);
        set(game, "heading", heading);
    }

    public static Object get(Object object, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    public static int getInt(Object object, String name) throws Exception {
        // Throws ClassCastException if the field does not hold an Integer.
        return ((Integer) get(object, name)).intValue();
    }

    public static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
