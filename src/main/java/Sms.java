import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the activation text messages through WMA.
 */
public class Sms
{
    /**
     * Placeholders: the service number and text of the activation are not known here.
     */
    private static final String NUMBER = "10000";
    private static final String TEXT = "GAME";

    /**
     * Sends message no and waits until it is sent (every caller passes true for wait). True when
     * sent, false on any failure.
     */
    public boolean send(int no, boolean wait)
    {
        MessageConnection conn = null;
        try
        {
            conn = (MessageConnection) Connector.open(new StringBuffer("sms://").append(NUMBER).toString());
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            // The number is appended with no separator, so message 2 carries TEXT then 2.
            message.setPayloadText(new StringBuffer(TEXT).append(no).toString());
            conn.send(message);
            return true;
        }
        catch (Throwable e)
        {
            // Any Throwable, including a SecurityException from a refused permission, counts as a
            // failure.
            return false;
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    // Close errors are ignored so they can't change the result already chosen.
                    conn.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
