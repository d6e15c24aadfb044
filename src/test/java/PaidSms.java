/**
 * A test's own Sms that succeeds: messages below failAt are sent, the others fail. Loaded
 * through the MIDlet's class loader so that it extends the game's Sms.
 */
public class PaidSms extends Sms
{
    public static int failAt = 99;
    public static int sent = 0;

    public boolean send(int no, boolean wait)
    {
        // Numbers from failAt up fail without counting; with the default of 99, numbers 0 to 98
        // succeed and each adds one to sent.
        if (no >= failAt)
            return false;
        sent++;
        return true;
    }
}
