/*
 * Starts each test at the menu and drives it with key presses, reading Game and GameCanvas fields
 * by name and checking screen pixels to see what was drawn. Screens are told apart by state
 * numbers: 6 is the menu, 10 help, 11 settings and 12 the rank. Other tests call GameCanvas and
 * Resources directly to check key bits, number drawing and saved data. Tests that edit the game's
 * static arrays put the values back afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu and its screens, and the canvas and resource rules they rest on.
 */
public class MenuTest
{
    @Before
    public void menu() throws Exception
    {
        Phone.enterMenu();
    }

    private static boolean selectionDrawnAt(int row) throws Exception
    {
        // Computes the pixel just inside the given row's selection marker from the layout fields;
        // rows are boxH plus yOffMenu apart. The row counts as drawn when that pixel matches pixel
        // (1, 1) of image 5.
        int x = Phone.getInt("Game", "boxX") + Phone.getInt("Game", "xOffMenuSel") + 1;
        int y = Phone.getInt("Game", "boxY") + (Phone.getInt("Game", "boxH") + Phone.getInt("Game", "yOffMenu")) * row
                + Phone.getInt("Game", "yOffMenuSel") + 1;
        return Phone.pixel(x, y) == Phone.imagePixel(5, 1, 1);
    }

    @Test
    public void menuHasSixRowsThatWrapAndOpensAnEntryWithFireOrLeftSoftKey() throws Exception
    {
        Phone.set("Game", "iMenuSel", 0);
        Phone.waitFor(() -> selectionDrawnAt(0));
        // UP from row 0 wraps to 5, and DOWN from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.getInt("Game", "iMenuSel"));
        Phone.waitFor(() -> selectionDrawnAt(5));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("Game", "iMenuSel"));
        // Three downs from 0 select row 3, which opens the rank, state 12.
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);
        Phone.press(Phone.DOWN);
        // The left soft key opens the selection as fire does: row 4 opens help.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);
    }

    private static void openHelp() throws Exception
    {
        Phone.set("Game", "iMenuSel", 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 10);
    }

    @Test
    public void helpPagesDownAndUpWhenItNeedsTwoAndGoesBack() throws Exception
    {
        // the text as it is fits one page here: down and up leave it
        openHelp();
        assertEquals(0, Phone.getInt("Game", "m_HelpPageMore"));
        Phone.press(Phone.DOWN);
        // With a single page, down keeps the offset at 0.
        assertEquals(0, Phone.getInt("Game", "m_Offset"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);

        String[] messages = (String[]) Phone.get("Game", "messages");
        String help = messages[28];
        // about a page and a half, whatever widths the font gives
        Font font = (Font) Phone.get("GameCanvas", "font");
        // Lines per page are the help height less two font lines, divided by the line height, plus
        // one. Example: helpH 200 and a 20-pixel font give 9 lines. The loop then repeats the text
        // until it is 1.5 pages wide.
        int lines = (Phone.getInt("Game", "helpH") - font.getHeight() * 2) / font.getHeight() + 1;
        StringBuffer longer = new StringBuffer();
        for (int i = 0; font.stringWidth(longer.toString()) < Phone.getInt("Game", "helpW") * lines * 3 / 2; i++)
            longer.append(help.charAt(i % help.length()));
        messages[28] = longer.toString();
        try
        {
            openHelp();
            assertEquals(1, Phone.getInt("Game", "m_HelpPageMore"));
            // On opening, m_Offset is where page two starts, so it must be above 0.
            int pageTwo = Phone.getInt("Game", "m_Offset");
            assertTrue(pageTwo > 0);
            Phone.press(Phone.DOWN);
            assertTrue((Boolean) Phone.get("Game", "m_Continue"));
            // Down sets m_Continue and up clears it, while the page two offset stays the same.
            Phone.press(Phone.UP);
            assertFalse((Boolean) Phone.get("Game", "m_Continue"));
            assertEquals(pageTwo, Phone.getInt("Game", "m_Offset"));
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(() -> Phone.state(false) == 6);
        }
        finally
        {
            // messages is static, so the original help text is put back even when an assertion
            // fails.
            messages[28] = help;
        }
    }

    /**
     * Opens the settings, holds right until the music setting flips, as a player's thumb does, and
     * leaves with answer back to the menu.
     */
    private static void flipMusic(int answer) throws Exception
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 11);
        boolean before = (Boolean) Phone.get("Game", "musicToggle");
        // Holding until the value changes keeps the test independent of how many ticks the game
        // needs to see the key.
        Phone.hold(Phone.RIGHT, () -> (Boolean) Phone.get("Game", "musicToggle") != before);
        Phone.press(answer);
        Phone.waitFor(() -> Phone.state(false) == 6);
    }

    @Test
    public void settingsApplyMusicOnAndOffOrDiscard() throws Exception
    {
        Phone.set("Game", "iMenuSel", 2);
        // The left soft key applies the change: music is on and the player has started.
        flipMusic(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("Game", "musicEnabled"));
        Player player = (Player) Phone.get("Game", "musicPlayer");
        assertEquals(Player.STARTED, player.getState());

        // The right soft key discards the change: the flipped toggle returns to true, and the same
        // player stays.
        flipMusic(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get("Game", "musicToggle"));
        assertSame(player, Phone.get("Game", "musicPlayer"));

        // Applying off closes the player and drops it.
        flipMusic(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get("Game", "musicEnabled"));
        assertNull(Phone.get("Game", "musicPlayer"));
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void rankDrawsFiveRowsOfNamesAndScores() throws Exception
    {
        int[] scores = (int[]) Phone.get("Game", "iScores");
        String[] names = (String[]) Phone.get("Game", "strNames");
        for (int i = 0; i < 5; i++)
            scores[i] = (5 - i) * 100;
        names[1] = "ann";
        Phone.set("Game", "iMenuSel", 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 12);
        assertEquals("ann", names[1]);
        assertEquals("user", names[4]);
        // each row's first digit is the strip's cell of that digit, a font line below the last
        Font font = (Font) Phone.get("GameCanvas", "font");
        int digitW = 6;
        // The x where the score digits start in the rank layout, derived from the width of user.
        int x = 88 - font.stringWidth("user") / 2 - digitW * 3 - 10 + font.stringWidth("user") + 10;
        for (int i = 0; i < 5; i++)
            assertEquals(Phone.imagePixel(15, (5 - i) * digitW + 1, 1), Phone.pixel(x + 1, font.getHeight() * (i + 1) + 1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);
    }

    @Test
    public void keysMapToBitsThatClearOnUseAndWhileHeld() throws Exception
    {
        // Keys are cleared first so each press below starts from no bits.
        Phone.call("GameCanvas", "setState", (byte) 13);
        Phone.call("GameCanvas", "resetKeys");
        int[][] keys = {{Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM6, 8},
                {Canvas.KEY_NUM5, 16}, {Phone.UP, 1}, {Phone.DOWN, 2}, {Phone.LEFT, 4}, {Phone.RIGHT, 8},
                {Phone.FIRE, 16}, {Phone.LEFT_SOFT, 32}, {Phone.RIGHT_SOFT, 64}};
        for (int[] k : keys)
        {
            Phone.key("keyPressed", k[0]);
            // Only the new bit is set, because the previous one was cleared by isKeyPressed with
            // clear.
            assertEquals(k[1], Phone.getInt("GameCanvas", "pressedKey"));
            assertTrue((Boolean) Phone.call("GameCanvas", "isKeyDown", k[1]));
            assertTrue((Boolean) Phone.call("GameCanvas", "isKeyPressed", k[1], false));
            assertTrue((Boolean) Phone.call("GameCanvas", "isKeyPressed", k[1], true));
            // The second clearing read is false while the key is still held: held and pressed are
            // kept apart.
            assertFalse((Boolean) Phone.call("GameCanvas", "isKeyPressed", k[1], true));
            assertTrue((Boolean) Phone.call("GameCanvas", "isKeyDown", k[1]));
            Phone.key("keyReleased", k[0]);
            assertFalse((Boolean) Phone.call("GameCanvas", "isKeyDown", k[1]));
        }
        // Star maps to no bit and changes nothing.
        Phone.key("keyPressed", Canvas.KEY_STAR);
        assertEquals(0, Phone.getInt("GameCanvas", "pressedKey"));
        Phone.key("keyPressed", Phone.UP);
        Phone.key("keyPressed", Phone.FIRE);
        assertTrue((Boolean) Phone.call("GameCanvas", "isKeyPressed", 1, true));
        // Clearing up's bit leaves fire's bit pressed.
        assertTrue((Boolean) Phone.call("GameCanvas", "isKeyPressed", 16, false));
        Phone.call("GameCanvas", "resetKeys");
        assertFalse((Boolean) Phone.call("GameCanvas", "isKeyPressed", 16, false));
        assertFalse((Boolean) Phone.call("GameCanvas", "isKeyDown", 1));
    }

    @Test
    public void numbersDrawDigitCellsAndPadToTheirLength() throws Exception
    {
        // Digits are 6-wide cells of strip 15, and row 5 of each image is compared.
        Image strip = Image.createImage("/15.png");
        Image target = Image.createImage(60, 10);
        Graphics g = target.getGraphics();
        Phone.call("Resources", "drawNumber", strip, g, "7", 0, 0, 6, 10, 3, true);
        Phone.call("Resources", "drawNumber", strip, g, "42", 30, 0, 6, 10);
        int[] rgb = new int[60];
        target.getRGB(rgb, 0, 60, 0, 5, 60, 1);
        int[] cell = new int[11];
        strip.getRGB(cell, 0, 11, 0, 5, 11, 1);
        // cell[i] becomes the middle pixel of strip cell i, at i * 6 + 3.
        for (int i = 0; i < 11; i++)
            strip.getRGB(cell, i, 1, i * 6 + 3, 5, 1, 1);
        // Padded to length 3 with zeros, 7 fills the cells at 0, 6 and 12 with 0, 0 and 7. 42 at x
        // 30 puts 4 at 30 and 2 at 36. Pixel 45 lies past both and keeps the new image's white,
        // -1.
        assertEquals(cell[0], rgb[3]);
        assertEquals(cell[0], rgb[9]);
        assertEquals(cell[7], rgb[15]);
        assertEquals(cell[4], rgb[33]);
        assertEquals(cell[2], rgb[39]);
        assertEquals(-1, rgb[45]);

        Image blank = Image.createImage(20, 10);
        // Without zeros, only the 7 is drawn, two cells in, and the first cell stays white.
        Phone.call("Resources", "drawNumber", strip, blank.getGraphics(), "7", 0, 0, 6, 10, 3, false);
        blank.getRGB(rgb, 0, 20, 0, 5, 20, 1);
        assertEquals(-1, rgb[3]);
        assertEquals(cell[7], rgb[15]);
    }

    @Test
    public void savedDataReadsBack() throws Exception
    {
        int[] scores = (int[]) Phone.get("Game", "iScores");
        String[] names = (String[]) Phone.get("Game", "strNames");
        byte[] flags = (byte[]) Phone.get("Game", "byISMSArr");
        Phone.set("Game", "lev", 5);
        flags[0] = 1;
        scores[0] = 900;
        scores[4] = 7;
        names[0] = "\u5f20\u4e09";
        // A null name is saved as empty text and must read back as null, not as an empty string.
        names[3] = null;
        Phone.call("Resources", "saveData");
        Phone.set("Game", "lev", 1);
        flags[0] = 0;
        scores[0] = scores[4] = 0;
        names[0] = "x";
        names[3] = "y";
        Phone.call("Resources", "loadData");
        assertEquals(5, Phone.getInt("Game", "lev"));
        assertEquals(1, flags[0]);
        assertEquals(900, scores[0]);
        assertEquals(7, scores[4]);
        assertEquals("\u5f20\u4e09", names[0]);
        assertNull(names[3]);
        // The flag is put back so other tests see it as it was.
        flags[0] = 0;
    }
}
