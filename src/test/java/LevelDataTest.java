/*
 * Checks the rules that all nine 16×16 level maps must keep. Tile codes are read as the test
 * treats them: 40 to 59 are walls, 11 floor, 10 the start, 32 the key, 33 the exit, 20 and 21
 * robots, and 20 to 35 entities. Each level is scanned for counts and local rules. It is then
 * flood-filled from the start, and checked for robots firing at the start and for the most sprites
 * in view from any open tile. From one level to the next, robots must increase and inner walls
 * must not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {

    private static boolean wall(int tile) {
        return tile >= 40 && tile <= 59;
    }

    @Test
    public void everyLevelKeepsTheRulesTheGameRestsOn() {
        // These starting values let level 1 pass: it needs at least one robot and at most 256
        // inner walls.
        int previousRobots = 0;
        int previousWalls = 16 * 16;
        for (int level = 1; level <= 9; level++) {
            int[][] map = LevelData.getLevelMap(level);
            String name = "level " + level;
            assertEquals(name, 16, map.length);
            // Sized for tiles 0 to 59; any other value throws and fails the test.
            int[] count = new int[60];
            int startRow = 0, startCol = 0, entities = 0, innerWalls = 0;
            for (int row = 0; row < 16; row++) {
                assertEquals(name, 16, map[row].length);
                for (int col = 0; col < 16; col++) {
                    int tile = map[row][col];
                    count[tile]++;
                    boolean border = row == 0 || row == 15 || col == 0 || col == 15;
                    assertTrue(name + " border at " + row + "," + col, !border || wall(tile));
                    if (!border && wall(tile)) innerWalls++;
                    if (tile >= 20 && tile <= 35) entities++;
                    if (tile == 10) {
                        startRow = row;
                        startCol = col;
                    }
                    // spawnEnemy picks a floor tile among the eight around the player
                    boolean floorBeside = false;
                    // The loop is skipped on border tiles, which also keeps r and c between 0 and
                    // 15 for inner tiles.
                    for (int r = row - 1; r <= row + 1 && !border; r++) {
                        for (int c = col - 1; c <= col + 1; c++) {
                            floorBeside |= (r != row || c != col) && map[r][c] == 11;
                        }
                    }
                    assertTrue(name + " floor beside " + row + "," + col, border || wall(tile) || floorBeside);
                }
            }
            assertEquals(name + " starts", 1, count[10]);
            assertEquals(name + " keys", 1, count[32]);
            assertEquals(name + " exits", 1, count[33]);
            assertEquals(name, entities, LevelData.getLevelEntityCount(level));
            assertEquals(name, count[20] + count[21], LevelData.getLevelEnemyCount(level));
            assertTrue(name + " has more robots", count[20] + count[21] > previousRobots);
            assertTrue(name + " has less cover", innerWalls <= previousWalls);
            previousRobots = count[20] + count[21];
            previousWalls = innerWalls;

            boolean[][] reached = new boolean[16][16];
            reach(map, reached, startRow, startCol);
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    int tile = map[row][col];
                    assertTrue(name + " key and exit reachable", reached[row][col] || (tile != 32 && tile != 33));
                    if (tile == 20 || tile == 21) {
                        // A robot within 7 tiles of the start with a clear line to it fails the
                        // level.
                        assertTrue(name + " robot at " + row + "," + col + " fires at the start",
                                !inLineOfFire(map, startRow, startCol, row, col, 7));
                    }
                    if (!wall(tile)) {
                        assertTrue(name + " too many sprites seen from " + row + "," + col, mostInView(map, row, col) <= 5);
                    }
                }
            }
        }
    }

    // The most sprites in view from a tile, over all headings
    private static int mostInView(int[][] map, int row, int col) {
        int most = 0;
        // Headings are tried every 6 degrees, 60 in all. A sprite counts when it is within 25
        // degrees of the heading on either side, nearer than 7.75 tiles, and not behind a wall.
        for (int heading = 0; heading < 360; heading += 6) {
            int inView = 0;
            for (int r = 1; r < 15; r++) {
                for (int c = 1; c < 15; c++) {
                    // Bearing 0 is north and grows clockwise, like the game's heading: a tile one
                    // column east gives atan2(1, 0) = 90.
                    double bearing = Math.toDegrees(Math.atan2(c - col, row - r));
                    // Gives the smallest angle between bearing and heading: bearing -90 with
                    // heading 270 gives (-360 % 360 + 540) % 360 - 180 = 0.
                    double off = Math.abs(((bearing - heading) % 360 + 540) % 360 - 180);
                    if (map[r][c] >= 20 && map[r][c] <= 35 && (r != row || c != col) && off <= 25
                            && inLineOfFire(map, row, col, r, c, 7.75)) {
                        inView++;
                    }
                }
            }
            most = Math.max(most, inView);
        }
        return most;
    }

    private static void reach(int[][] map, boolean[][] reached, int row, int col) {
        // Walls stop the fill, and the border is all walls, so the fill never leaves the grid.
        if (reached[row][col] || wall(map[row][col])) return;
        reached[row][col] = true;
        reach(map, reached, row + 1, col);
        reach(map, reached, row - 1, col);
        reach(map, reached, row, col + 1);
        reach(map, reached, row, col - 1);
    }

    // Nearer than the distance, in tiles, with no wall on the line between the two tiles' middles
    private static boolean inLineOfFire(int[][] map, int fromRow, int fromCol, int row, int col, double distance) {
        if (Math.hypot(row - fromRow, col - fromCol) >= distance) return false;
        // Samples 99 points on the line between the two tile centres and fails on any wall under
        // them. From (1,1) to (1,5), y stays at 1.5 and x runs from 1.54 to 5.46.
        for (int step = 1; step < 100; step++) {
            double y = fromRow + 0.5 + (row - fromRow) * step / 100.0;
            double x = fromCol + 0.5 + (col - fromCol) * step / 100.0;
            if (wall(map[(int) y][(int) x])) return false;
        }
        return true;
    }
}
