/*
 * Drives a running game through Phone and PlayTest and reads Game's fields by name to check the
 * chasers. Role states are int arrays indexed by the constants below, and positions are pixels on
 * a 24-pixel tile grid. Facings are 0 down, 1 up, 2 right and 3 left, as the patrol turn test pins
 * down. Tests pause the game before editing its fields and resume it afterwards, then wait on
 * conditions rather than fixed times.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The chasers, being caught, game over, the final score and the rank. Level 0's chaser patrols
 * (1, 1), (10, 1), (10, 3), (1, 3); level 2's dog (1, 8), (10, 8), (10, 10), (1, 10).
 */
public class ChaseTest
{
    /**
     * Indexes into the role state arrays. The tests use X and Y for the position in pixels, F for
     * the facing, D for the patrol corner, and ST for the chase: above 0 while chasing, -100 while
     * walking back, 0 on patrol.
     */
    static final int X = 0, Y = 1, SP = 2, F = 3, T_F = 8, ST = 11, D = 12, STATUS = 15;

    static int[] role(String name) throws Exception
    {
        return (int[]) Phone.get("Game", name);
    }

    static String tile(int[] r)
    {
        // The offsets +2 and -2 pull a position into the tile it stands in. Example: x 24 and y 48
        // give 26/24 = 1 and 46/24 = 1, so tile "1,1".
        return (r[X] + 2) / 24 + "," + (r[Y] - 2) / 24;
    }

    @Test
    public void bothChasersWalkTheirFourCornersFacingTheirWay() throws Exception
    {
        PlayTest.play(2);
        PlayTest.pause();
        int[] xman = role("gRole2State"), dog = role("gRole3State");
        // from the first corner, at twice the speed
        for (int[] r : new int[][] {xman, dog})
        {
            // D 0 with facing 2 starts each chaser on its first corner, heading right to the
            // second.
            r[SP] = 10;
            r[X] = 24;
            r[D] = 0;
            r[F] = 2;
        }
        // 48 becomes tile row 1 after tile()'s -2 offset, and 9 * 24 becomes row 8.
        xman[Y] = 48;
        dog[Y] = 9 * 24;
        List<String> xmanTurns = new ArrayList<>(), dogTurns = new ArrayList<>();
        PlayTest.resume();
        Phone.waitFor(() -> {
            // Records a facing and its tile only when the facing differs from the last one
            // recorded, so each entry is a turn at a corner.
            for (Object[] r : new Object[][] {{xman, xmanTurns}, {dog, dogTurns}})
            {
                int[] state = (int[]) r[0];
                @SuppressWarnings("unchecked")
                List<String> turns = (List<String>) r[1];
                String seen = state[F] + "@" + tile(state);
                if (turns.isEmpty() || !turns.get(turns.size() - 1).startsWith(state[F] + "@"))
                    turns.add(seen);
            }
            return xmanTurns.size() >= 5 && dogTurns.size() >= 5;
        });
        // The fifth entry is back at the first corner, which shows that the route wraps around.
        assertEquals(Arrays.asList("2@1,1", "0@10,1", "3@10,3", "1@1,3", "2@1,1"), xmanTurns.subList(0, 5));
        assertEquals(Arrays.asList("2@1,8", "0@10,8", "3@10,10", "1@1,10", "2@1,8"), dogTurns.subList(0, 5));
    }

    /** Level 0 with the camera at the map's corner and the hero standing on tile (col, 1). */
    static int[] heroOnTheChasersRow(int col) throws Exception
    {
        PlayTest.play(0);
        PlayTest.pause();
        Phone.set("Game", "Cx", 0);
        Phone.set("Game", "Cy", 0);
        int[] hero = PlayTest.hero();
        // col * 24 + 5 puts the hero inside column col, and y 42 lies in row 1, the patrol row of
        // level 0's chaser.
        hero[X] = col * 24 + 5;
        hero[Y] = 24 + 18;
        PlayTest.resume();
        return hero;
    }

    @Test
    public void aSpottedPlayerIsChasedAndCaughtLosingALife() throws Exception
    {
        int[] hero = heroOnTheChasersRow(4);
        int[] xman = role("gRole2State");
        // Waits until the chase is on and the hero's STATUS is 2, the moment the test treats as
        // caught.
        Phone.waitFor(() -> xman[ST] > 0 && hero[STATUS] == 2);
        PlayTest.dialog(22);
        // The chaser must have reached the hero: its x plus 14 passes the hero's x.
        assertTrue(xman[X] + 14 > hero[X]);
        PlayTest.confirm();
        Phone.waitFor(PlayTest::playing);
        // One life is lost, leaving 2, and the chaser's ST goes back to 0 after the dialog.
        assertEquals(2, Phone.getInt("Game", "gByLife"));
        assertEquals(0, role("gRole2State")[ST]);
    }

    @Test
    public void hidingInATentEndsTheChaseAndTheChaserWalksBackToPatrol() throws Exception
    {
        int[] hero = heroOnTheChasersRow(8);
        int[] xman = role("gRole2State");
        Phone.waitFor(() -> xman[ST] > 0);
        PlayTest.pause();
        // Down is held, not tapped, so the hero keeps walking until T_F becomes 1.
        Phone.key("keyPressed", Phone.DOWN);
        PlayTest.resume();
        Phone.waitFor(() -> hero[T_F] == 1);
        Phone.key("keyReleased", Phone.DOWN);
        PlayTest.confirm();
        // The chase ends with the walk back (-100), then patrol (0), which restarts from the first
        // corner facing right.
        Phone.waitFor(() -> xman[ST] == -100);
        Phone.waitFor(() -> xman[ST] == 0);
        assertEquals("1,1", tile(xman));
        assertEquals(2, xman[F]);
        int x = xman[X];
        // The chaser moves again while the hero stays in the tent.
        Phone.waitFor(() -> xman[X] > x);
        assertEquals(1, hero[T_F]);
    }

    @Test
    public void caughtWithTheLastLifeIsGameOverThenAHighScoreIsNamedIntoTheRank() throws Exception
    {
        int[] scores = (int[]) Phone.get("Game", "iScores");
        String[] names = (String[]) Phone.get("Game", "strNames");
        // A rank in which a score of 300 ties two entries, to check where an equal final score
        // lands.
        System.arraycopy(new int[] {500, 300, 300, 0, 0}, 0, scores, 0, 5);
        heroOnTheChasersRow(4);
        // One life left and a score of 300, so this capture ends the game.
        Phone.set("Game", "gByLife", 1);
        Phone.set("Game", "iScore", 300);
        PlayTest.dialog(22);
        PlayTest.confirm();
        Phone.waitFor(() -> Phone.state(false) == 8);
        // The first wait checks the screen against image 23. The second check matches image 8's
        // pixel (1, 1) at row 220 - 16 + 1.
        Phone.waitFor(() -> Phone.pixel(5, 5) == Phone.imagePixel(23, 5, 5));
        assertEquals(Phone.imagePixel(8, 1, 1), Phone.pixel(1, 220 - 16 + 1));
        // The first FIRE leaves the game-over screen for dialog 26; the second opens name entry,
        // state 15.
        Phone.press(Phone.FIRE);
        PlayTest.dialog(26);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 15);
        Object midlet = Phone.get("appMIDlet", "instance");
        TextBox box = (TextBox) Display.getDisplay((MIDlet) midlet).getCurrent();
        box.setString("bob");
        // commandAction is called by reflection, as the text box's OK would call it.
        midlet.getClass().getMethod("commandAction", Command.class, Displayable.class)
                .invoke(midlet, new Command("OK", Command.OK, 1), box);
        Phone.waitFor(() -> Phone.state(false) == 6);
        assertEquals("bob", names[3]);
        // Ties go below: 300 takes index 3 after the two existing 300s, and the last 0 drops out.
        assertArrayEquals(new int[] {500, 300, 300, 300, 0}, scores);
        // Clearing the name and reloading proves that commandAction saved it to the store.
        names[3] = null;
        Phone.call("Resources", "loadData");
        assertEquals("bob", names[3]);
    }

    @Test
    public void scoresEnterAboveTheFirstLowerEntryAndEqualOnesGoBelow() throws Exception
    {
        Phone.start();
        int[] scores = (int[]) Phone.get("Game", "iScores");
        String[] names = (String[]) Phone.get("Game", "strNames");
        System.arraycopy(new int[] {500, 300, 300, 0, 0}, 0, scores, 0, 5);
        System.arraycopy(new String[] {"a", "b", "c", "d", "e"}, 0, names, 0, 5);
        // The new score enters above the first lower entry; its name defaults to user, and the
        // names below shift down.
        Phone.call("Game", "insertScore", 300);
        assertTrue((Boolean) Phone.get("Game", "newHighScore"));
        assertEquals(3, Phone.getInt("Game", "highScoreRank"));
        assertArrayEquals(new int[] {500, 300, 300, 300, 0}, scores);
        assertArrayEquals(new String[] {"a", "b", "c", "user", "d"}, names);
        // 0 is not above any entry, so it doesn't enter and newHighScore is false.
        Phone.call("Game", "insertScore", 0);
        assertFalse((Boolean) Phone.get("Game", "newHighScore"));
        // 501 tops the list and pushes 500 to index 1.
        Phone.call("Game", "insertScore", 501);
        assertEquals(0, Phone.getInt("Game", "highScoreRank"));
        assertEquals(500, scores[1]);
    }

    @Test
    public void patrolTurnsWrapAndFaceTheNextCorner() throws Exception
    {
        Phone.start();
        // corners (2, 2), (2, 5), (6, 5), (6, 2): down, right, up, then left back to the first
        byte[] route = {1, 0, 2, 2, 2, 5, 6, 5, 6, 2};
        for (String[] r : new String[][] {{"xmanRoute", "gRole2State", "xmanTurn"}, {"dogRoute", "gRole3State", "dogTurn"}})
        {
            System.arraycopy(route, 0, (byte[]) Phone.get("Game", r[0]), 0, 10);
            int[] state = role(r[1]);
            // Starting at the last corner, four turns wrap D through 0, 1, 2 and back to 3. Each
            // turn faces the corner after the one reached: the first reaches (2, 2) and faces down
            // to (2, 5), 0.
            state[D] = 3;
            int[] faces = new int[4];
            for (int i = 0; i < 4; i++)
            {
                Phone.call("Game", r[2]);
                faces[i] = state[F];
            }
            assertEquals(3, state[D]);
            assertArrayEquals(r[1], new int[] {0, 2, 1, 3}, faces);
        }
    }

    /** Follows the parent codes from the search's target back to its start. */
    static List<String> path(int[][][] open, int x, int y)
    {
        List<String> tiles = new ArrayList<>();
        // The loop adds the tile reached after each step back, so the list starts with the
        // target's parent and ends with the start tile, whose code 0 stops it. Codes 1 and 2 mean
        // the parent lies above or below, 3 and 4 left or right.
        for (int code; (code = open[y][x][4]) != 0; tiles.add(x + "," + y))
        {
            x += code == 3 ? -1 : code == 4 ? 1 : 0;
            y += code == 1 ? -1 : code == 2 ? 1 : 0;
        }
        return tiles;
    }

    @Test
    public void pathSearchGoesAroundWallsAndNeverThroughThem() throws Exception
    {
        Phone.start();
        // a wall at column 2 open only at row 4, water at (1, 4)
        byte[][] map = new byte[5][5];
        for (int y = 0; y < 4; y++)
            map[y][2] = 1;
        map[4][1] = 2;
        Phone.set("Game", "tileMap", map);
        Phone.set("Game", "iMapCx", 5);
        Phone.set("Game", "iMapCy", 5);
        for (String[] s : new String[][] {{"findXmanPath", "iOpenList"}, {"findDogPath", "iOpenList2"}})
        {
            // Searches from (0, 0) to (4, 0), which must go down and through the gap at (2, 4).
            Phone.call("Game", s[0], 0, 0, 4, 0);
            int[][][] open = (int[][][]) Phone.get("Game", s[1]);
            List<String> walk = path(open, 4, 0);
            assertEquals(s[0], "0,0", walk.get(walk.size() - 1));
            // every reached tile scores its cost plus its distance estimate, water included
            for (int[][] row : open)
                for (int[] t : row)
                    if (t[4] != 0)
                        assertEquals(s[0], t[1] + t[2], t[3]);
            assertTrue(s[0], walk.contains("2,4"));
            for (String t : walk)
                assertNotEquals(s[0], 1, map[t.charAt(2) - '0'][t.charAt(0) - '0']);
        }
        // the chaser standing on the target steps to its parent, facing that way
        List<String> walk = path((int[][][]) Phone.get("Game", "iOpenList"), 4, 0);
        // xmanStep moves dt_x and dt_y to the first tile of the path and faces the chaser that
        // way: left is 3, down is 0.
        Phone.call("Game", "xmanStep", 4, 0);
        assertEquals(walk.get(0), Phone.getInt("Game", "dt_x") + "," + Phone.getInt("Game", "dt_y"));
        assertEquals(walk.get(0).equals("3,0") ? 3 : 0, role("gRole2State")[F]);

        // Closing the only gap leaves the target unreached, so its parent code stays 0.
        map[4][2] = 1;
        Phone.call("Game", "findXmanPath", 0, 0, 4, 0);
        assertEquals(0, ((int[][][]) Phone.get("Game", "iOpenList"))[0][4][4]);
    }
}
