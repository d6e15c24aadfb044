/*
 * Drives the title screen through the Phone harness, which is restarted before each test, and
 * reads or sets Game and GameCanvas fields by name. The activate helper reproduces the small-phone
 * path: it sets state 13, pauses, then calls drawSmsText and waitSms itself. The last test swaps
 * in PaidSms so that sends fail or succeed on demand. It then checks that Resources.loadData saves
 * byISMSArr and reloads it into the same array.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Start, the title's gate and the SMS activation.
 */
public class TitleTest
{
    @Before
    public void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startShowsTheTitleWithPromptAndSoftKeyLine() throws Exception
    {
        assertEquals(5, Phone.state(false));
        assertEquals(1, Phone.getInt("Game", "lev"));
        // background, the blinking prompt (seen on some frame) and the not-activated soft-key line
        Phone.waitFor(() -> Phone.pixel(5, 5) == Phone.imagePixel(0, 5, 5));
        // 220 - 13 + 5 is y 212, which is row 5 of the 13-pixel-high soft-key image 26 drawn
        // against y 220.
        assertEquals(Phone.imagePixel(26, 5, 5), Phone.pixel(5, 220 - 13 + 5));
        int x = Phone.getInt("Game", "promptX") + 2, y = Phone.getInt("Game", "promptY") + 2;
        // Both blink phases must appear at the same spot: first prompt image 28, then background
        // image 0.
        Phone.waitFor(() -> Phone.pixel(x, y) == Phone.imagePixel(28, 2, 2));
        Phone.waitFor(() -> Phone.pixel(x, y) == Phone.imagePixel(0, 2, 2));
    }

    @Test
    public void otherKeysDoNothingOnAComputerWithMoreThan6MB() throws Exception
    {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        // The pause lets the loop handle both keys before checking that nothing changed.
        Thread.sleep(300);
        assertEquals(5, Phone.state(false));
        assertEquals(0, ((byte[]) Phone.get("Game", "byISMSArr"))[0]);
    }

    /** What the title runs on a small phone once a key is pressed: the notice, then the sends. */
    private void activate() throws Exception
    {
        Phone.call("GameCanvas", "setState", (byte) 13);
        Thread.sleep(300);
        Phone.call("Game", "drawSmsText");
        Phone.call("Game", "waitSms");
    }

    @Test
    public void unpaidActivationSavesTheFlagsAndGoesBackToTheTitle() throws Exception
    {
        activate();
        assertArrayEquals(new byte[4], (byte[]) Phone.get("Game", "byISMSArr"));
        assertEquals(5, Phone.state(true));
        Phone.waitFor(() -> Phone.state(false) == 5);
    }

    @Test
    public void sendsResumeAfterTheLastRecordedOneAndAllFourActivate() throws Exception
    {
        Method addURL = Phone.loader.getClass().getMethod("addURL", java.net.URL.class);
        addURL.invoke(Phone.loader, new File("target/test-classes").toURI().toURL());
        Class<?> paid = Phone.cls("PaidSms");
        // With failAt 3, only the first two sends succeed, which gives flags {1, 1, 0, 0}.
        paid.getField("failAt").set(null, 3);
        Phone.set("GameCanvas", "sms", paid.getConstructor().newInstance());
        activate();
        byte[] flags = (byte[]) Phone.get("Game", "byISMSArr");
        assertArrayEquals(new byte[] {1, 1, 0, 0}, flags);
        Phone.waitFor(() -> Phone.state(false) == 5);
        // the flags were saved: clear them and read them back
        flags[0] = flags[1] = 0;
        Phone.call("Resources", "loadData");
        assertArrayEquals(new byte[] {1, 1, 0, 0}, flags);

        paid.getField("failAt").set(null, 99);
        // No send fails now, and sent counts 2 because sending resumes at the first unset flag,
        // index 2.
        paid.getField("sent").set(null, 0);
        activate();
        assertEquals(2, paid.getField("sent").get(null));
        assertArrayEquals(new byte[] {1, 1, 1, 1}, flags);
        Phone.waitFor(() -> Phone.state(false) == 6);
    }
}
