/*
 * Keeps the screen size, an off-screen image with its Graphics, the game state and the key bits in
 * static fields that the game loop reads and writes. The constructor sizes the buffer to the
 * full-screen canvas. Drawing code paints into graphics, and paint only copies the buffer to the
 * screen. Key events turn key codes into bits. A press sets the bit in both pressedKey and
 * heldKey, while a release clears it from heldKey alone. So a press stays readable until
 * isKeyPressed clears it or the state changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Game draws into an off-screen image through graphics, and paint copies
 * that image to the screen. It also holds the game state and the keys, as bits: 1 up, 2 down,
 * 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key.
 */
public final class GameCanvas extends Canvas
{
    public static Graphics graphics = null;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Keys pressed since they were last cleared.
     */
    public static int pressedKey = 0;
    /**
     * Keys held down now.
     */
    private static int heldKey = 0;
    public static Sms sms = new Sms();
    /**
     * 4 loads the pending state and then enters it; the title (5) is the first.
     */
    private static byte state = 4;
    private static byte pendingState = 5;
    private static Image buffer = null;

    public GameCanvas()
    {
        // Full-screen mode comes first so that getWidth and getHeight below give the whole screen,
        // and the buffer matches it.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        graphics.setFont(font);
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static byte getState(boolean pending)
    {
        return pending ? pendingState : state;
    }

    /**
     * A state change drops the presses not read yet, so a press belongs to the screen it was made on.
     */
    public static void setState(byte s)
    {
        state = s;
        pressedKey = 0;
    }

    public static void setState(byte pending, byte s)
    {
        pendingState = pending;
        setState(s);
    }

    public static void enterPendingState()
    {
        // Unlike setState, this keeps pressedKey, so presses made while loading still count on the
        // entered screen.
        state = pendingState;
    }

    /**
     * Number keys 2, 8, 4, 6 and 5 act as the arrows and fire; -6 and -7 are the soft keys.
     */
    private int keyBit(int keyCode)
    {
        // Number keys are matched first so they work whatever game actions the device maps them
        // to.
        switch (keyCode)
        {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
        }
        int action;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such a code then maps to no bit.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        switch (action)
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        // Any other key, such as star, gives 0 and so leaves both key sets as they were.
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        // A press and release between two reads still leaves the bit in pressedKey, so short taps
        // are not lost.
        pressedKey |= bit;
        heldKey |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        heldKey &= ~keyBit(keyCode);
    }

    /**
     * True when key was pressed; with clear the press is used up.
     */
    public static boolean isKeyPressed(int key, boolean clear)
    {
        // key may hold several bits: the result is true if any of them was pressed, and clear
        // drops all of them. Example: with pressedKey 17 (up and fire), key 1 with clear gives
        // true and leaves 16.
        boolean pressed = (pressedKey & key) != 0;
        if (clear)
            pressedKey &= ~key;
        return pressed;
    }

    public static boolean isKeyDown(int key)
    {
        return (heldKey & key) != 0;
    }

    public static void resetKeys()
    {
        pressedKey = 0;
        heldKey = 0;
    }

    /**
     * Fills the whole screen; a null g means graphics.
     */
    public static void clearScreen(Graphics g, int color)
    {
        if (g == null)
            g = graphics;
        // The clip is widened to the full screen first, because a clip left by earlier drawing
        // would cut the fill short.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void drawChar(char c, int x, int y)
    {
        graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
