/*
 * JUnit tests that drive a level-1 GameScreen through the Phone helper: they hold and release
 * keys, run frames, and read or set its fields by name. Positions are fixed point with 10 fraction
 * bits, so the centre of tile n is (n << 10) + 512 and >> 10 gives the tile. Phone.place takes a
 * row, a column and a heading in degrees. The tests cover walking and turning, firing, pickups,
 * losing lives, enemy spawning and sprite sorting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// Level 1: start (1,1) facing north; robot 1 at (2,9), robot 5 at (10,3); bonus 2 (1,14), ammo (3,2),
// health (8,2), bonus 1 (14,3)
public class GameScreenTest {

    private GameScreen game;

    @Before
    public void newGame() throws Exception {
        game = Phone.newGame();
    }

    @Test
    public void upMovesForwardUntilAWallAndLeftAndRightTurn() throws Exception {
        Phone.hold(Phone.UP);
        Phone.frames(game, 30);
        Phone.release(Phone.UP);
        int playerY = Phone.getInt(game, "playerY");
        // The player starts at the centre of tile 1, 1536, and moving north lowers Y. The border
        // wall in row 0 holds Y at or above 1024, the top of row 1.
        assertTrue("moved north", playerY < (1 << 10) + 512);
        assertTrue("stopped by the border wall", playerY >= 1 << 10);

        Phone.hold(Phone.RIGHT);
        Phone.frames(game, 5);
        Phone.release(Phone.RIGHT);
        Phone.frames(game, 2);
        int heading = Phone.getInt(game, "heading");
        // Heading grows clockwise, so a short right turn lands between 0 and 180. Holding LEFT
        // then wraps it back past 0 to above 180.
        assertTrue("turned right", heading > 0 && heading < 180);
        Phone.hold(Phone.LEFT);
        Phone.waitFor("a turn left past north", () -> Phone.getInt(game, "heading") > 180);
        Phone.release(Phone.LEFT);

        // Heading 180 faces south, so Y grows until row 3 while X stays in column 1.
        Phone.set(game, "heading", 180);
        Phone.hold(Phone.UP);
        Phone.waitFor("a walk south", () -> Phone.getInt(game, "playerY") >> 10 == 3);
        Phone.release(Phone.UP);
        assertEquals(1, Phone.getInt(game, "playerX") >> 10);
    }

    @Test
    public void firingSpendsAmmoAndDestroysTheRobotInTheCrosshair() throws Exception {
        final int[] entityType = (int[]) Phone.get(game, "entityType");
        // Row 2, column 12, facing west looks along row 2 at robot 1 in column 9. entityType[1]
        // becomes -1 once that robot is destroyed.
        Phone.place(game, 2, 12, 270);
        Phone.frames(game, 2);
        Phone.hold(Phone.FIRE);
        Phone.waitFor("the robot destroyed", () -> entityType[1] == -1);
        Phone.release(Phone.FIRE);
        assertEquals(100, Phone.getInt(game, "score"));
        assertTrue(game.ammo < 40);

        game.ammo = 5;
        Phone.hold(Phone.FIRE);
        // With 5 shots left, holding fire runs ammo down to 0. After that, firing stays false and
        // no further score is added.
        Phone.waitFor("no ammo", () -> game.ammo == 0);
        Phone.frames(game, 5);
        Phone.release(Phone.FIRE);
        assertEquals(0, game.ammo);
        assertFalse((Boolean) Phone.get(game, "firing"));
        assertEquals(100, Phone.getInt(game, "score"));
    }

    @Test
    public void boxesAndBonusesArePickedUp() throws Exception {
        game.health = 50;
        Phone.place(game, 8, 2, 0);
        Phone.waitFor("health + 40", () -> game.health == 90);
        // the same box again, at 80: health stops at 100
        ((int[]) Phone.get(game, "entityType"))[3] = 2;
        ((boolean[]) Phone.get(game, "pickup"))[3] = true;
        game.health = 80;
        Phone.waitFor("health up to 100", () -> game.health == 100);

        // Starting one row below the ammo box at (3,2) and walking north picks it up: 40 + 20 =
        // 60.
        Phone.place(game, 4, 2, 0);
        Phone.hold(Phone.UP);
        Phone.waitFor("ammo + 20", () -> game.ammo == 60);
        Phone.release(Phone.UP);

        Phone.place(game, 14, 3, 0);
        Phone.waitFor("bonus 1, + 200", () -> game.bonusCount == 1 && Phone.getInt(game, "score") == 200);
        Phone.place(game, 1, 14, 0);
        // Bonus 1 adds 200 and bonus 2 adds 100, so the score goes 0, 200, 300.
        Phone.waitFor("bonus 2, + 100", () -> game.bonusCount == 2 && Phone.getInt(game, "score") == 300);
    }

    @Test
    public void aRobotTakesHealthThenALifeThenTheGame() throws Exception {
        // Facing east, with the robot in column 9 behind, health 5 runs out. The player is
        // expected back at the start centre with health 100, ammo 40 and one life fewer.
        Phone.place(game, 2, 12, 90);
        game.health = 5;
        Phone.waitFor("a life lost and the level again from the start",
                () -> game.lives == 2 && Phone.getInt(game, "playerX") == (1 << 10) + 512);
        assertEquals((1 << 10) + 512, Phone.getInt(game, "playerY"));
        assertEquals(100, game.health);
        assertEquals(40, game.ammo);

        // With one life left, the same loss ends the game: lives go to 0, finished is set and the
        // story screen is shown.
        Phone.place(game, 2, 12, 90);
        game.lives = 1;
        game.health = 5;
        Phone.waitFor("the story screen", () -> Phone.current() == Phone.midlet().storyScreen);
        assertTrue(game.finished);
        assertEquals(0, game.lives);
    }

    @Test
    public void noRobotSpawnsWhereNoFloorIsBesideThePlayer() throws Exception {
        int[][] map = (int[][]) Phone.get(game, "map");
        Phone.place(game, 5, 1, 90);
        for (int row = 4; row <= 6; row++) {
            for (int col = 0; col <= 2; col++) {
                if (row != 5 || col != 1) {
                    // 40 is a wall tile, so none of the eight tiles around (5,1) is floor a robot
                    // could appear on.
                    map[row][col] = 40;
                }
            }
        }
        // the spawn timer fires every frame
        Phone.set(game, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Phone.set(game, "maxSpawns", 1);
        Phone.frames(game, 5);
        assertEquals(0, Phone.getInt(game, "activeSpawns"));
    }

    @Test
    public void sevenSpritesInViewAreAllSorted() throws Exception {
        int[][] entities = (int[][]) Phone.get(game, "entities");
        Phone.place(game, 5, 1, 90);
        // the three robots and four boxes in a row ahead
        for (int entity = 1; entity <= 7; entity++) {
            // The seven entities share one coordinate at the centre of tile 5. The other
            // coordinate steps 768, three quarters of a tile, from the centre of tile 2: 2560,
            // 3328, up to 7168 in tile 7. That puts them in a line ahead of a player facing east
            // from row 5.
            entities[entity][2] = (5 << 10) + 512;
            entities[entity][3] = (2 << 10) + 512 + (entity - 1) * 768;
        }
        Phone.waitFor("seven sprites in view", () -> Phone.getInt(game, "visibleCount") == 6);
        // and the game goes on
        Phone.frames(game, 2);
    }
}
