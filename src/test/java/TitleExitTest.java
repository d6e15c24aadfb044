/*
 * Presses the right soft key on the title and waits until the run ends in state 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleExitTest
{
    @Test
    public void rightSoftKeyOnTheTitleEndsTheLoopAndTheMIDlet() throws Exception
    {
        Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone::ended);
        assertEquals(3, Phone.state(false));
    }
}
