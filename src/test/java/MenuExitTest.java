/*
 * Opens the exit entry, backs out with the right soft key, opens it again with the left soft key
 * and confirms with fire. Resetting lev and reloading after the end shows that confirming saved
 * the data first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuExitTest
{
    @Test
    public void exitPromptReturnsOnRightSoftKeyAndConfirmSavesAndEnds() throws Exception
    {
        Phone.enterMenu();
        Phone.set("Game", "iMenuSel", 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state(false) == 20);
        assertEquals(0, Phone.getInt("Game", "iMsgID"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 6);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.state(false) == 20);
        Phone.set("Game", "lev", 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::ended);
        Phone.set("Game", "lev", 1);
        Phone.call("Resources", "loadData");
        assertEquals(4, Phone.getInt("Game", "lev"));
    }
}
