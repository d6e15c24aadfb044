/*
 * JUnit tests that play the real game through Phone. Each test starts a level through level select
 * or the menu, drives it with key presses or with direct calls and field writes, and checks game
 * fields and drawn pixels. Before writing fields or calling game methods, a test stops the loop
 * with state 13 and later resumes it with state 1. Dialogs are state 20: dialog and confirm wait
 * for one, check its message number and answer it. Map tiles are 24 px, and the level 0 map is 288
 * px square, 12 tiles a side.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Play over the levels, and the map, camera, pair and level rules under it. Level 0's map has
 * walls round its edge, water at (6, 5) to (7, 6), skates (4, 5), hood (2, 6), candle (8, 6) and
 * the start at (6, 8).
 */
public class PlayTest
{
    /**
     * Indices into the hero's int array from hero(). X and Y are screen offsets that mapX and mapY
     * add to the camera. The tests read T_F as 1 while the hero is inside a tent, with T_X and T_Y
     * holding that tent's column and row.
     */
    static final int X = 0, Y = 1, SPFT = 6, T_H = 7, T_F = 8, T_X = 9, T_Y = 10;

    static int[] hero() throws Exception
    {
        return (int[]) Phone.get("Game", "gRoleState");
    }

    static int mapX() throws Exception
    {
        // Map pixel x is the camera Cx plus the hero's screen X. At the level 0 start this is 65 +
        // 84 = 149 = 6 * 24 + 5, inside tile column 6.
        return Phone.getInt("Game", "Cx") + hero()[X];
    }

    static int mapY() throws Exception
    {
        return Phone.getInt("Game", "Cy") + hero()[Y];
    }

    static boolean playing() throws Exception
    {
        // Ready for keys: state 1, no camera scroll under way and the hero not in a tent. Tests
        // wait on this after a level starts or restarts.
        return Phone.state(false) == 1 && !(Boolean) Phone.get("Game", "cameraMoving") && hero()[T_F] == 0;
    }

    static int[][] pairs() throws Exception
    {
        // The tests use row p as follows: [1], [2] and [5], [6] are the column and row of the
        // pair's two tents, and [3] and [7] read 1 while that tent is open. Messages 8 + [4] and 8
        // + [8] are the ones expected on entering a tent and on completing the pair.
        return (int[][]) Phone.get("Game", "pairs");
    }

    static int msg() throws Exception
    {
        return Phone.getInt("Game", "iMsgID");
    }

    /** Starts a level from level select, which marks every tip as shown. */
    static void play(int level) throws Exception
    {
        Phone.enterMenu();
        // lev is the number of levels the select screen lists (the select test shows 3 listing
        // rows 0 to 2), so 7 lists all of them; setState(9, 4) opens level select the same way
        // enterMenu opens the menu.
        Phone.set("Game", "lev", 7);
        Phone.set("Game", "menuLevel", level);
        Phone.call("GameCanvas", "setState", (byte) 9, (byte) 4);
        Phone.waitFor(() -> Phone.state(false) == 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor(PlayTest::playing);
    }

    /** Stops the loop between frames (state 13 does nothing), so a test can set and call. */
    static void pause() throws Exception
    {
        // call picks the one-argument setState by argument count. The 250 ms sleep lets the
        // current frame finish before the test touches game fields.
        Phone.call("GameCanvas", "setState", (byte) 13);
        Thread.sleep(250);
    }

    static void resume() throws Exception
    {
        // Only the state is restored, so fields changed while paused take effect on the next
        // frame.
        Phone.call("GameCanvas", "setState", (byte) 1);
    }

    static void dialog(int message) throws Exception
    {
        Phone.waitFor(() -> Phone.state(false) == 20);
        // Fails if the first dialog to open shows a different message.
        assertEquals(message, msg());
    }

    /** Answers the dialog once it is up: a press made before it opens is dropped. */
    static void confirm() throws Exception
    {
        Phone.waitFor(() -> Phone.state(false) == 20);
        Phone.press(Phone.FIRE);
        // Waiting for the state to leave 20 keeps the caller's next press from landing in the same
        // dialog.
        Phone.waitFor(() -> Phone.state(false) != 20);
    }

    @Test
    public void newGameScrollsToTheStartThenWalksWithTheCameraToTheWall() throws Exception
    {
        Phone.enterMenu();
        // Menu item 0 with FIRE starts a new game.
        Phone.set("Game", "iMenuSel", 0);
        Phone.press(Phone.FIRE);
        // the chaser's tip may show while the camera scrolls
        Phone.waitFor(() -> {
            if (Phone.state(false) == 20)
                Phone.press(Phone.FIRE);
            return playing();
        });
        // The camera ends on the start tile (6, 8): map point (149, 210) minus the camera (65,
        // 108) draws the hero at (84, 102) on screen.
        assertEquals(65, Phone.getInt("Game", "Cx"));
        assertEquals(108, Phone.getInt("Game", "Cy"));
        assertEquals(6 * 24 + 5, mapX());
        assertEquals(8 * 24 + 18, mapY());
        // The first move right brings up message 1, by which time the hero has gone 5 px, from 149
        // to 154.
        Phone.hold(Phone.RIGHT, () -> Phone.state(false) == 20);
        assertEquals(1, msg());
        assertEquals(6 * 24 + 10, mapX());
        confirm();
        // number key 4 walks left: the camera scrolls back to 0 first, then the hero to the wall
        Phone.hold(Canvas.KEY_NUM4, () -> mapX() == 24);
        assertEquals(0, Phone.getInt("Game", "Cx"));
        // A check that passes at once makes a single press and release; the hero stays at 24, the
        // first pixel past the wall in column 0.
        Phone.hold(Canvas.KEY_NUM4, () -> true);
        assertEquals(24, mapX());
        // Key 8 moves the hero down, so mapY rises past its start of 210.
        Phone.hold(Canvas.KEY_NUM8, () -> mapY() > 8 * 24 + 18);
    }

    @Test
    public void tentsHideTheHeroAndTwoTilesOfAPairComplete() throws Exception
    {
        play(0);
        int[][] pairs = pairs();
        // Down from the start (6, 8) enters the tent at (6, 9), which belongs to pair 5, so pair 5
        // becomes selected.
        Phone.hold(Phone.DOWN, () -> hero()[T_F] == 1);
        assertEquals(6, hero()[T_X]);
        assertEquals(9, hero()[T_Y]);
        dialog(8 + pairs[5][4]);
        assertEquals(5, Phone.getInt("Game", "selectedPair"));
        confirm();
        // right from (6, 9) enters (7, 9), pair 4's: pair 5 is covered again, pair 4 stays covered
        Phone.hold(Phone.RIGHT, () -> hero()[T_X] == 7);
        dialog(8 + pairs[4][4]);
        // Entering another pair's tent clears the selection to -1, and the test expects both open
        // flags to be back at 0.
        assertEquals(-1, Phone.getInt("Game", "selectedPair"));
        assertEquals(0, pairs[5][7]);
        assertEquals(0, pairs[4][7]);
        confirm();
        // Leaves the tent, walks right into column 9 (9 * 24 + 2 = 218) and goes up into (9, 7),
        // the other tent of pair 4, which selects it.
        Phone.hold(Phone.UP, () -> hero()[T_F] == 0);
        Phone.hold(Phone.RIGHT, () -> mapX() >= 9 * 24 + 2);
        Phone.hold(Phone.UP, () -> hero()[T_F] == 1);
        assertEquals(7, hero()[T_Y]);
        dialog(8 + pairs[4][4]);
        confirm();
        // Back out, left into column 7 (7 * 24 + 9 = 177) and down into (7, 9) again; with pair 4
        // selected, this completes the pair.
        Phone.hold(Phone.DOWN, () -> hero()[T_F] == 0);
        Phone.hold(Phone.LEFT, () -> mapX() <= 7 * 24 + 9);
        Phone.hold(Phone.DOWN, () -> hero()[T_F] == 1);
        dialog(8 + pairs[4][8]);
        assertEquals(1, Phone.getInt("Game", "pairsFound"));
        // Layer 1 is indexed [row][column], so tents (9, 7) and (7, 9) are cells [7][9] and
        // [9][7].
        byte[][] objects = ((byte[][][]) Phone.get("GameMap", "tiles"))[1];
        assertEquals(12, objects[7][9]);
        assertEquals(12, objects[9][7]);
        confirm();
        // Waits for secondFlying to end; xSecondPopMan must then sit at portraitHomeX.
        Phone.waitFor(() -> !(Boolean) Phone.get("Game", "secondFlying"));
        assertEquals(Phone.getInt("Game", "portraitHomeX"), Phone.getInt("Game", "xSecondPopMan"));
        // a black tent is not entered
        ((boolean[]) Phone.get("Game", "tipShown"))[2] = false;
        Phone.hold(Phone.UP, () -> hero()[T_F] == 0);
        // With tip 2 unshown again, walking down at the completed tent brings message 2, and the
        // hero stays outside.
        Phone.hold(Phone.DOWN, () -> Phone.state(false) == 20);
        assertEquals(2, msg());
        assertEquals(0, hero()[T_F]);
    }

    @Test
    public void waterSlowsAndTheHoodLimitsTheView() throws Exception
    {
        play(0);
        ((boolean[]) Phone.get("Game", "tipShown"))[3] = false;
        // With tip 3 unshown again, walking up from (6, 8) reaches the water at (6, 5) to (7, 6);
        // message 3 opens and SPFT reads -2.
        Phone.hold(Phone.UP, () -> Phone.state(false) == 20);
        dialog(3);
        assertEquals(-2, hero()[SPFT]);
        confirm();
        int y = mapY();
        Phone.hold(Phone.UP, () -> mapY() != y);
        // In water, the distance the hero moved upward must be a multiple of 3 px.
        assertEquals(0, (y - mapY()) % 3);
        pause();
        // T_H is set while paused. The screen must then be black at the left of the view, (2,
        // viewY + 2), and not black just beside the hero.
        hero()[T_H] = 1;
        resume();
        int viewY = Phone.getInt("Game", "viewY");
        int heroX = hero()[X], heroY = hero()[Y];
        Phone.waitFor(() -> Phone.pixel(2, viewY + 2) == 0 && Phone.pixel(heroX + 2, viewY + heroY - 2) != 0);
    }

    @Test
    public void tileEffectsApplyOnceAndItemsAreTaken() throws Exception
    {
        play(0);
        pause();
        boolean[] tips = (boolean[]) Phone.get("Game", "tipShown");
        byte[][] objects = ((byte[][][]) Phone.get("GameMap", "tiles"))[1];
        // Each case is column, row, tip and message number, hero index and expected value. For
        // example, {6, 5, 3, SPFT, -2} is the water tile, which shows tip 3 and sets SPFT to -2.
        int[][] cases = {{6, 5, 3, SPFT, -2}, {4, 5, 4, SPFT, 2}, {2, 6, 5, T_H, 1}, {8, 6, 6, T_H, 0}};
        // T_H starts at 1 so the candle case can show it being cleared to 0.
        hero()[T_H] = 1;
        for (int[] c : cases)
        {
            tips[c[2]] = false;
            // Asking isBlocked about the point 3 px inside the tile, e.g. (6 * 24 + 3, 5 * 24 + 3)
            // = (147, 123), must report it open and apply the tile's effect as it answers.
            assertFalse((Boolean) Phone.call("GameMap", "isBlocked", 0, 0, c[0] * 24 + 3, c[1] * 24 + 3));
            assertEquals(c[2], msg());
            assertTrue(tips[c[2]]);
            assertEquals(c[4], hero()[c[3]]);
            assertEquals(0, objects[c[1]][c[0]]);
            // A second step on the same tile, with the message reset to 0 and the tip now marked
            // shown, must set no message.
            Phone.call("Game", "setMsg", 0);
            Phone.call("GameMap", "isBlocked", 0, 0, c[0] * 24 + 3, c[1] * 24 + 3);
            assertEquals(0, msg());
        }
        byte[][] costs = new byte[12][12];
        // The 12 x 12 array, indexed [row][column], must read 1 at the wall (3, 4) and at pair 1's
        // tent (1, 7), 2 at the water (6, 5), and 0 at the emptied skates cell (4, 5) and at the
        // start (6, 8).
        Phone.call("GameMap", "copyTiles", (Object) costs);
        assertEquals(1, costs[4][3]);
        assertEquals(2, costs[5][6]);
        assertEquals(1, costs[7][1]);
        assertEquals(0, costs[5][4]);
        assertEquals(0, costs[8][6]);
    }

    @Test
    public void wallsTheMapEdgeAndTheViewEdgeStopTheHero() throws Exception
    {
        play(0);
        pause();
        Phone.set("Game", "Cx", 0);
        Phone.set("Game", "Cy", 0);
        // Points left of 0 or at 288 = 12 * 24 count as blocked, as does the wall tile (3, 4).
        assertTrue((Boolean) Phone.call("GameMap", "isBlocked", 0, 0, -1, 30));
        assertTrue((Boolean) Phone.call("GameMap", "isBlocked", 200, 0, 100, 30));
        assertTrue((Boolean) Phone.call("GameMap", "isBlocked", 0, 0, 30, 288));
        assertTrue((Boolean) Phone.call("GameMap", "isBlocked", 0, 0, 3 * 24 + 3, 4 * 24 + 3));
        // With the camera at (0, 0), the point (24, 42) is in tile (1, 1), against the top and
        // left walls; directions 3 and 1 are refused, while 0 and 2 are allowed.
        hero()[X] = 24;
        hero()[Y] = 24 + 18;
        assertFalse((Boolean) Phone.call("Game", "canMove", (byte) 3));
        assertFalse((Boolean) Phone.call("Game", "canMove", (byte) 1));
        assertTrue((Boolean) Phone.call("Game", "canMove", (byte) 0));
        assertTrue((Boolean) Phone.call("Game", "canMove", (byte) 2));
        // canMove(2) also sets scrollMap: false with X at 24, true with X at 100.
        assertFalse((Boolean) Phone.get("Game", "scrollMap"));
        hero()[X] = 100;
        assertTrue((Boolean) Phone.call("Game", "canMove", (byte) 2));
        assertTrue((Boolean) Phone.get("Game", "scrollMap"));
        // Cx 112 = 288 - 176 is the camera's right limit. X = 138 puts the hero at map x 250, and
        // 250 + 14 = 264 is where wall column 11 begins, so direction 2 is refused.
        Phone.set("Game", "Cx", 112);
        hero()[X] = 176 - 14 - 24;
        assertFalse((Boolean) Phone.call("Game", "canMove", (byte) 2));
        // leaving a tent is refused where its way out is a wall
        hero()[T_F] = 1;
        hero()[T_X] = 1;
        hero()[T_Y] = 7;
        Phone.call("Game", "moveHero", (byte) 3);
        assertEquals(1, hero()[T_F]);
        Phone.call("Game", "moveHero", (byte) 0);
        assertEquals(0, hero()[T_F]);
    }

    @Test
    public void cameraPlansWholeStepsAndStopsAtTheMapEdges() throws Exception
    {
        play(0);
        pause();
        Phone.set("Game", "iFirstEnter", false);
        Phone.set("Game", "Cx", 50);
        Phone.set("Game", "Cy", 0);
        // The step is the distance to the target over 5. Tile 0's target is below 0, and the test
        // expects (0 - 50) / 5 = -10, as if the target were held at 0.
        Phone.call("Game", "centerCamera", 0, 0);
        assertEquals(-10, Phone.getInt("Game", "m_ScrollX"));
        assertEquals(0, Phone.getInt("Game", "m_ScrollY"));
        Phone.set("Game", "Cx", 0);
        Phone.call("Game", "centerCamera", 8, 4);
        // Centring column 8 wants Cx = 8 * 24 + 12 - 88 = 116, half the 176 px view back from the
        // tile's centre, so from 0 the step is 116 / 5 = 23.
        assertEquals((8 * 24 + 12 - 88) / 5, Phone.getInt("Game", "m_ScrollX"));
        Phone.call("Game", "centerCamera", 11, 11);
        // Stepping until cameraMoving clears must end exactly at the far corner: Cx 288 - 176 =
        // 112 and Cy 288 - 180 = 108, short of centring tile (11, 11).
        while ((Boolean) Phone.get("Game", "cameraMoving"))
            Phone.call("Game", "updateCamera");
        assertEquals(288 - 176, Phone.getInt("Game", "Cx"));
        assertEquals(288 - 180, Phone.getInt("Game", "Cy"));
    }

    @Test
    public void pairsSelectCoverAndCompleteByTheirRules() throws Exception
    {
        play(0);
        pause();
        int[][] pairs = pairs();
        // Tapping tent (2, 2), one of pair 0's, selects pair 0, opens it and queues its message
        // without showing it.
        Phone.call("Game", "handleTileTap", 2, 2);
        assertEquals(0, Phone.getInt("Game", "selectedPair"));
        assertEquals(1, pairs[0][3]);
        assertEquals(8 + pairs[0][4], Phone.getInt("Game", "pendingMsgID"));
        // A second tap on the same tent keeps the selection and finds nothing.
        Phone.call("Game", "handleTileTap", 2, 2);
        assertEquals(0, Phone.getInt("Game", "selectedPair"));
        assertEquals(0, Phone.getInt("Game", "pairsFound"));
        // Tapping (5, 2), pair 2's, clears the selection and closes pair 0 again; msgPair records
        // the pair whose message is queued.
        Phone.call("Game", "handleTileTap", 5, 2);
        assertEquals(-1, Phone.getInt("Game", "selectedPair"));
        assertEquals(0, pairs[0][3]);
        assertEquals(0, pairs[2][3]);
        assertEquals(8 + pairs[2][4], Phone.getInt("Game", "pendingMsgID"));
        assertEquals(2, Phone.getInt("Game", "msgPair"));
        // Tapping (8, 2), pair 0's other tent, and then (2, 2) completes pair 0, and both cells,
        // [2][2] and [2][8], become 12.
        Phone.call("Game", "handleTileTap", 8, 2);
        Phone.call("Game", "handleTileTap", 2, 2);
        assertEquals(1, Phone.getInt("Game", "pairsFound"));
        assertEquals(-1, Phone.getInt("Game", "selectedPair"));
        assertEquals(8 + pairs[0][8], Phone.getInt("Game", "pendingMsgID"));
        byte[][] objects = ((byte[][][]) Phone.get("GameMap", "tiles"))[1];
        assertEquals(12, objects[2][2]);
        assertEquals(12, objects[2][8]);
    }

    static List<Integer> positions(int[][] pairs, int count)
    {
        // Each tent becomes column * 100 + row, e.g. (3, 9) as 309, sorted, so two pair lists
        // compare equal when they use the same tents, whichever pair owns each.
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            all.add(pairs[i][1] * 100 + pairs[i][2]);
            all.add(pairs[i][5] * 100 + pairs[i][6]);
        }
        Collections.sort(all);
        return all;
    }

    @Test
    public void levelFilesParseAndLaterLevelsShuffleOnlyWhoOwnsEachTent() throws Exception
    {
        play(0);
        pause();
        // Reloading level 0 must give 6 pairs, pair 1's tents at (1, 7) and (3, 9), the start (6,
        // 8) and 99 seconds.
        Phone.call("Game", "loadLevel", 0);
        assertEquals(6, Phone.getInt("Game", "pairCount"));
        int[][] pairs = pairs();
        assertEquals(1, pairs[1][1]);
        assertEquals(7, pairs[1][2]);
        assertEquals(3, pairs[1][5]);
        assertEquals(9, pairs[1][6]);
        assertArrayEquals(new byte[] {6, 8, 0}, (byte[]) Phone.get("Game", "heroStart"));
        assertTrue((Boolean) Phone.get("Game", "hasXman"));
        assertFalse((Boolean) Phone.get("Game", "hasDog"));
        int[] xman = (int[]) Phone.get("Game", "gRole2State");
        assertEquals(24, xman[X]);
        assertEquals(48, xman[Y]);
        assertEquals(99, Phone.getInt("Game", "iTimeLeft"));

        // Resource /6 is read as a count byte, then 9 bytes per pair, the same layout as a row of
        // pairs.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/6"));
        int count = in.readByte();
        int[][] file = new int[count][9];
        for (int[] p : file)
            for (int j = 0; j < 9; j++)
                p[j] = in.readByte();
        // Five reloads must each keep the file's set of tent positions; only the sorted positions
        // are compared, so reassigning tents among pairs passes.
        for (int i = 0; i < 5; i++)
        {
            Phone.call("Game", "loadLevel", 6);
            assertEquals(count, Phone.getInt("Game", "pairCount"));
            assertEquals(positions(file, count), positions(pairs, count));
        }
        assertTrue((Boolean) Phone.get("Game", "hasDog"));
        // the HUD shows the time left in two digit cells
        for (int level = 0; level < 7; level++)
        {
            // Every level's time must fit the two digit cells, 1 to 99.
            Phone.call("Game", "loadLevel", level);
            int time = Phone.getInt("Game", "iTimeLeft");
            assertTrue("level " + level + " has " + time + " s", time >= 1 && time <= 99);
        }
    }

    @Test
    public void runningOutOfTimeCostsALifeAndRestartsTheLevel() throws Exception
    {
        play(0);
        int x = Phone.getInt("Game", "lifeNumX") + 1, y = Phone.getInt("Game", "lifeNumY") + 1;
        int tx = Phone.getInt("Game", "iTimeBoxOffsetX") + 1, ty = Phone.getInt("Game", "iTimeBoxOffsetY") + 1;
        // Image 15 is read as digits 6 px wide, digit d starting at d * 6, so (3 * 6 + 1, 1) lies
        // inside a 3, the life count at the start.
        Phone.waitFor(() -> Phone.pixel(x, y) == Phone.imagePixel(15, 3 * 6 + 1, 1));
        Phone.set("Game", "iTimeLeft", 9);
        // Time 9 is drawn as 0 then 9: the first cell matches digit 0 at x 1, and the cell 6 px on
        // matches digit 9 at 9 * 6 + 1 = 55.
        Phone.waitFor(() -> Phone.pixel(tx, ty) == Phone.imagePixel(15, 1, 1) && Phone.pixel(tx + 6, ty) == Phone.imagePixel(15, 9 * 6 + 1, 1));
        Phone.set("Game", "iTimeLeft", 0);
        // At 0 the dialog is message 23. After it, the level restarts with lives down from 3 to 2
        // and the time back at 99, and the life digit redraws as 2.
        dialog(23);
        confirm();
        Phone.waitFor(PlayTest::playing);
        assertEquals(2, Phone.getInt("Game", "gByLife"));
        assertEquals(99, Phone.getInt("Game", "iTimeLeft"));
        Phone.waitFor(() -> Phone.pixel(x, y) == Phone.imagePixel(15, 2 * 6 + 1, 1));
    }

    /** Puts the hero inside tent (col, row) with pair 1 found, as play leaves it there. */
    static void insideWithPairOneFound(int col, int row) throws Exception
    {
        pause();
        int[][] pairs = pairs();
        pairs[1][3] = pairs[1][7] = 1;
        hero()[T_F] = 1;
        hero()[T_X] = col;
        hero()[T_Y] = row;
        // iShowMsg is cleared so a later check can tell whether moveHero raised it.
        Phone.set("Game", "iShowMsg", false);
    }

    @Test
    public void leavingThePairOneTentsTooEarlyOnLevelOneCostsALife() throws Exception
    {
        play(0);
        insideWithPairOneFound(1, 7);
        resume();
        // Leaving tent (1, 7) downward with only pair 1 found ends in message 29 and costs a life.
        Phone.hold(Phone.DOWN, () -> Phone.state(false) == 20);
        assertEquals(29, msg());
        confirm();
        Phone.waitFor(PlayTest::playing);
        assertEquals(2, Phone.getInt("Game", "gByLife"));

        int[][] pairs = pairs();
        insideWithPairOneFound(3, 9);
        // From tent (3, 9), direction 2 raises a message until pair 0's [3] is set. Direction 0
        // raises one until pairs 2 to 5 are set as well, and then lets the hero out.
        Phone.call("Game", "moveHero", (byte) 2);
        assertTrue((Boolean) Phone.get("Game", "iShowMsg"));
        insideWithPairOneFound(3, 9);
        pairs[0][3] = 1;
        Phone.call("Game", "moveHero", (byte) 2);
        assertFalse((Boolean) Phone.get("Game", "iShowMsg"));
        insideWithPairOneFound(3, 9);
        Phone.call("Game", "moveHero", (byte) 0);
        assertTrue((Boolean) Phone.get("Game", "iShowMsg"));
        insideWithPairOneFound(3, 9);
        for (int i = 2; i <= 5; i++)
            pairs[i][3] = 1;
        Phone.call("Game", "moveHero", (byte) 0);
        assertFalse((Boolean) Phone.get("Game", "iShowMsg"));
        assertEquals(0, hero()[T_F]);
    }

    @Test
    public void pauseResumesWhereItWasOrEndsTheRun() throws Exception
    {
        play(0);
        Phone.hold(Phone.LEFT, () -> mapX() < 6 * 24);
        int x = mapX(), cx = Phone.getInt("Game", "Cx");
        // The right soft key opens message 25, and a second press closes it. Play must resume with
        // the camera and the hero where they were.
        Phone.press(Phone.RIGHT_SOFT);
        dialog(25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 1);
        Thread.sleep(300);
        assertEquals(cx, Phone.getInt("Game", "Cx"));
        assertEquals(x, mapX());
        Phone.press(Phone.RIGHT_SOFT);
        dialog(25);
        // FIRE in that dialog instead leads to message 27, and answering it returns to the menu,
        // state 6.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 20 && msg() == 27);
        confirm();
        Phone.waitFor(() -> Phone.state(false) == 6);
    }

    @Test
    public void aPressLeftUnreadInPlayDoesNotAnswerThePause() throws Exception
    {
        play(0);
        // This FIRE press is made in play; after 300 ms the pause dialog must still be up, so it
        // did not answer the dialog.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        dialog(25);
        Thread.sleep(300);
        assertEquals(20, Phone.state(false));
        assertEquals(25, msg());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(PlayTest::playing);
    }

    /** Finds the last pair at once and confirms message 24, the time bonus counting in. */
    static void clearLevel() throws Exception
    {
        pause();
        // Setting pairsFound to pairCount, together with message 9, counts as finding the last
        // pair.
        Phone.set("Game", "pairsFound", Phone.getInt("Game", "pairCount"));
        Phone.call("Game", "setMsg", 9);
        resume();
        int score = Phone.getInt("Game", "iScore");
        dialog(9);
        Phone.press(Phone.FIRE);
        dialog(24);
        // The bonus is 100 per second left, read while dialog 24 is up. The score must end at the
        // old score plus the bonus before state 17 follows.
        int bonus = Phone.getInt("Game", "iTimeLeft") * 100;
        Phone.waitFor(() -> Phone.getInt("Game", "iScore") > score);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 17);
        assertEquals(score + bonus, Phone.getInt("Game", "iScore"));
    }

    @Test
    public void clearedLevelsShowTheirPictureUnlockTheNextAndEndAfterTheSeventh() throws Exception
    {
        play(5);
        // With lev 6, clearing level 5 shows image 21 and then starts level 6.
        Phone.set("Game", "lev", 6);
        clearLevel();
        Phone.waitFor(() -> Phone.pixel(5, 5) == Phone.imagePixel(21, 5, 5));
        Phone.press(Phone.FIRE);
        Phone.waitFor(PlayTest::playing);
        assertEquals(6, Phone.getInt("Game", "levelNo"));
        Phone.set("Game", "lev", 1);
        // loadData sets lev back to 7, overwriting the 1 just written, so the unlock from the
        // clear was kept.
        Phone.call("Resources", "loadData");
        assertEquals(7, Phone.getInt("Game", "lev"));
        // Clearing level 6, the seventh, shows image 22 and then message 26 instead of a next
        // level.
        clearLevel();
        Phone.waitFor(() -> Phone.pixel(5, 5) == Phone.imagePixel(22, 5, 5));
        Phone.press(Phone.FIRE);
        dialog(26);
    }

    @Test
    public void levelSelectListsUnlockedLevelsAndStartsTheChosenOne() throws Exception
    {
        Phone.enterMenu();
        Phone.set("Game", "lev", 3);
        Phone.set("Game", "menuLevel", 0);
        // Score and lives get values that starting a level must reset.
        Phone.set("Game", "iScore", 50);
        Phone.set("Game", "gByLife", 1);
        Phone.set("Game", "iMenuSel", 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 9);
        int label = Phone.imagePixel(24, 1, 1), x = Phone.getInt("Game", "titleX") + 1;
        // Rows lie levelRowGap + boxH apart from titleY. Row 2's label pixel must match image 24,
        // and row 3 must stay black, because lev 3 lists only three rows.
        int y = Phone.getInt("Game", "titleY") + 1, row = Phone.getInt("Game", "levelRowGap") + Phone.getInt("Game", "boxH");
        Phone.waitFor(() -> Phone.pixel(x, y + 2 * row) == label);
        assertEquals(0, Phone.pixel(x, y + 3 * row));
        // UP from 0 wraps to 2, the last listed row. The two DOWN presses go 2 to 0 to 1, so level
        // 1 starts.
        Phone.press(Phone.UP);
        assertEquals(2, Phone.getInt("Game", "menuLevel"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(PlayTest::playing);
        assertEquals(1, Phone.getInt("Game", "levelNo"));
        // Starting from select resets the score to 0 and the lives to 3.
        assertEquals(0, Phone.getInt("Game", "iScore"));
        assertEquals(3, Phone.getInt("Game", "gByLife"));

        Phone.call("GameCanvas", "setState", (byte) 9, (byte) 4);
        Phone.waitFor(() -> Phone.state(false) == 9);
        // The right soft key in level select returns to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);
    }
}
