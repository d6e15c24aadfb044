/*
 * On the first startApp, loads the saved data so the game begins with it, creates the canvas and
 * starts the Game loop on a new thread. Later startApp calls only show the canvas again. enterName
 * swaps in a text box for a high-score name, and commandAction stores the name, saves and hands
 * control back to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the saved data, shows the canvas and runs the game loop on its own thread.
 */
public class appMIDlet extends MIDlet implements CommandListener
{
    public static appMIDlet instance = null;
    private GameCanvas canvas = null;
    private TextBox nameBox = null;

    public appMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            Resources.loadData();
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(new Game(canvas)).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Asks for the name of the score that entered the rank at Game.highScoreRank.
     */
    public void enterName()
    {
        // Prefilled with Game.playerName and limited to 10 characters.
        nameBox = new TextBox("\u8bf7\u8f93\u5165\u540d\u5b57", Game.playerName, 10, TextField.ANY);
        nameBox.addCommand(new Command("OK", Command.OK, 1));
        nameBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Every command lands here, and only OK is added. The name is saved at once with the rest
        // of the data. State 4 then loads and enters whatever pending state the game set.
        Game.strNames[Game.highScoreRank] = nameBox.getString();
        Resources.saveData();
        nameBox = null;
        Display.getDisplay(this).setCurrent(canvas);
        GameCanvas.setState((byte)4);
    }
}
