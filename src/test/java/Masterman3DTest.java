/*
 * Tests the MIDlet's save on pause and its resume. pauseApp stores "1" in the DurdurulanOyun
 * record store and the level's start values in DurdurmaVerileri. durdurmaKontrolu reads them back
 * into durdurmakaydi and alinandurdurmaverisi and sets the flag record to "0". CONTINUE then
 * builds a GameScreen from that data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class Masterman3DTest {

    /**
     * Opens an existing store without creating it and returns record 1 as text; a missing store
     * throws.
     */
    private static String record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        String record = new String(records.getRecord(1));
        records.closeRecordStore();
        return record;
    }

    @Test
    public void pauseSavesTheLevelAndTheNextGameStartsFromIt() throws Exception {
        final Masterman3D midlet = Phone.midlet();
        GameScreen game = Phone.newGame();
        game.level = 2;
        game.startHealth = 75;
        game.startAmmo = 8;
        game.startLives = 2;
        game.startScore = 1234;
        midlet.pauseApp();
        assertEquals("1", record("DurdurulanOyun"));
        assertEquals("02075008201234", record("DurdurmaVerileri"));

        // as when the MIDlet starts again
        midlet.durdurmaKontrolu();
        assertEquals("1", midlet.durdurmakaydi);
        assertEquals("02075008201234", midlet.alinandurdurmaverisi);
        assertEquals("0", record("DurdurulanOyun"));

        Phone.pressFor(Phone.SOFT_RIGHT, midlet.storyScreen);
        Phone.pressFor(Phone.FIRE, midlet.menuScreen);
        Phone.choose("CONTINUE");
        // The menu is inactive here, so CONTINUE builds a new GameScreen. The wait ends when that
        // screen differs from the paused one and is playing.
        Phone.waitFor("the saved game", () -> midlet.gameScreen != game && (Boolean) Phone.get(midlet.gameScreen, "playing"));
        GameScreen saved = midlet.gameScreen;
        assertEquals(2, saved.level);
        assertEquals(75, saved.health);
        assertEquals(8, saved.ammo);
        assertEquals(2, saved.lives);
        assertEquals(1234, Phone.getInt(saved, "score"));
        assertEquals("0", midlet.durdurmakaydi);
    }

    @Test
    public void resumingKeepsTheOneMusicPlayer() throws Exception {
        Masterman3D midlet = Phone.midlet();
        Player player = midlet.musicPlayer;
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and starting again through the emulator's MIDletAccess must keep the same Player
        // instance.
        access.pauseApp();
        access.startApp();
        assertSame(player, midlet.musicPlayer);
    }
}
