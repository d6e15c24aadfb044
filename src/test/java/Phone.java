/*
 * Runs the game's MIDlet inside MicroEmulator's Headless runner on a daemon thread and gives tests
 * reflective access to it. start must run first: it fills midlet, loader and canvas, which every
 * other helper reads, and it returns at once on later calls, so all tests in one JVM share one
 * running game. Static fields and methods are reached by name through the MIDlet's class loader.
 * Keys are sent by invoking the canvas's keyPressed and keyReleased directly. waitFor polls a
 * Check and is how tests keep pace with the game's own loop.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode and reaches the game's classes through the
 * MIDlet's own class loader.
 */
public final class Phone
{
    /** MicroEmulator's key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set once by start; ended compares the current MIDlet against it by identity.
     */
    public static MIDlet midlet;
    /**
     * All lookups go through this loader, because a game class loaded by the test's own loader
     * would be a different class with its own statics.
     */
    public static ClassLoader loader;
    public static Object canvas;

    /** Starts the MIDlet once per JVM and waits for the title to be up. */
    public static void start() throws Exception
    {
        if (midlet != null)
            return;
        // The emulator runs on its own thread so this thread stays free to poll; the daemon flag
        // lets the JVM exit when the tests finish.
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "appMIDlet"}));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms for up to 30 s. The null check comes first so getClass is never called
        // on a null MIDlet.
        while (MIDletBridge.getCurrentMIDlet() == null || !"appMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // Waits for both the canvas and state 5, since Game.canvas reads null until the game
        // assigns it.
        waitFor(() -> get("Game", "canvas") != null && state(false) == 5);
        canvas = get("Game", "canvas");
    }

    public static Class<?> cls(String name) throws Exception
    {
        // true initialises the class, so static fields already hold the game's values when they
        // are read.
        return Class.forName(name, true, loader);
    }

    private static Field field(String c, String name) throws Exception
    {
        // getDeclaredField finds private but not inherited fields, so c must name the class that
        // declares the field.
        Field f = cls(c).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String c, String name) throws Exception
    {
        return field(c, name).get(null);
    }

    public static int getInt(String c, String name) throws Exception
    {
        return ((Number) get(c, name)).intValue();
    }

    public static void set(String c, String name, Object value) throws Exception
    {
        field(c, name).set(null, value);
    }

    /** Calls a static method of the game, found by name and argument count. */
    public static Object call(String c, String name, Object... args) throws Exception
    {
        // Matches only the name and the argument count, so the first matching overload that
        // getDeclaredMethods yields is invoked; the boxed arguments must fit its parameter types,
        // which is why tests pass casts such as (byte) 6.
        for (Method m : cls(c).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(c + "." + name);
    }

    public static int state(boolean pending) throws Exception
    {
        return ((Number) call("GameCanvas", "getState", pending)).intValue();
    }

    /** Sends a key event to the canvas, as the phone's keypad does. */
    public static void key(String method, int keyCode) throws Exception
    {
        Method m = cls("GameCanvas").getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** A press and release, as a phone's key, then one frame for the game to read it. */
    public static void press(int keyCode) throws Exception
    {
        key("keyPressed", keyCode);
        key("keyReleased", keyCode);
        Thread.sleep(250);
    }

    /** Holds a key down until the check passes, then lets it go. */
    public static void hold(int keyCode, Check until) throws Exception
    {
        key("keyPressed", keyCode);
        try
        {
            // finally releases the key even when waitFor times out, so a failed test leaves no key
            // held for the next one.
            waitFor(until);
        }
        finally
        {
            key("keyReleased", keyCode);
        }
        Thread.sleep(150);
    }

    /** The colour of a pixel of the screen the game drew, as 0xRRGGBB. */
    public static int pixel(int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((Image) get("GameCanvas", "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off alpha lets results compare with plain 0xRRGGBB values and with imagePixel.
        return rgb[0] & 0xffffff;
    }

    /** The colour of a pixel of image file /n.png. */
    public static int imagePixel(int n, int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        Image.createImage("/" + n + ".png").getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** True once the MIDlet has been destroyed and MicroEmulator runs something else. */
    public static boolean ended()
    {
        // Any other current MIDlet, or none at all, counts as ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Enters the menu the way a test may: through state 4 with 6 pending, with no key left over. */
    public static void enterMenu() throws Exception
    {
        start();
        call("GameCanvas", "resetKeys");
        call("GameCanvas", "setState", (byte) 6, (byte) 4);
        waitFor(() -> state(false) == 6);
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) throws Exception
    {
        // The limit is 20 s; an exception thrown by the Check ends the wait at once rather than
        // being retried.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
