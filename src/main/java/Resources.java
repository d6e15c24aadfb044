/*
 * Caches images by number in a fixed table of 29 slots, loaded on demand from /<n>.png. Draws
 * numbers from digit strips by clipping one cell per digit. Also holds the random source and a
 * rectangle overlap test. saveData writes the unlocked level, the activation flags and the rank
 * into a single record, and loadData reads them back in the same field order. Both store methods
 * catch every exception and print it, so callers go on with the values they had.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Images by number (file /<n>.png), number strips, small helpers and the saved data.
 */
public final class Resources
{
    private static Image[] images = new Image[29];
    private static Random rnd = new Random();
    private static final String STORE_NAME = "gamedata";

    public static void loadImage(int n)
    {
        // An image that is already loaded is kept, so repeated calls cost nothing; unloadImage
        // empties the slot so the next call loads the file again.
        if (images[n] != null)
            return;
        try
        {
            // A failed load leaves the slot null, and getImage then returns null.
            images[n] = Image.createImage(new StringBuffer("/").append(n).append(".png").toString());
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer("load image err ").append(n).toString());
        }
    }

    public static void unloadImage(int n)
    {
        images[n] = null;
    }

    public static Image getImage(byte n)
    {
        return images[n];
    }

    public static void drawImage(int n, Graphics g, int x, int y)
    {
        g.drawImage(images[n], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each digit d of digits is cell d (w by h) of strip, drawn left to right from x, inside the
     * clip already set.
     */
    public static void drawNumber(Image strip, Graphics g, String digits, int x, int y, int w, int h)
    {
        // The caller's clip is saved so each digit can narrow it to its own cell and then restore
        // it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < digits.length(); i++)
        {
            int d = digits.charAt(i) - '0';
            int cellX = x + i * w;
            // clipRect intersects with the current clip, so a digit never draws outside what the
            // caller allowed.
            g.clipRect(cellX, y, w, h);
            // Shifting the strip left by d cells puts cell d in the clip. Example: "42" at x 30
            // with w 6 draws 4 at 30 with the strip at 6, then 2 at 36 with the strip at 24.
            g.drawImage(strip, cellX - d * w, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * The number right-aligned in length cells; with zeros the leading empty cells show 0.
     */
    public static void drawNumber(Image strip, Graphics g, String digits, int x, int y, int w, int h, int length, boolean zeros)
    {
        // Example: length 3 and digits "7" give two empty cells; with zeros, "007" is drawn at x,
        // and without, "7" is drawn at x plus 2w. A number as long as length or longer is drawn
        // unpadded from x.
        int empty = length - digits.length();
        if (empty <= 0)
        {
            drawNumber(strip, g, digits, x, y, w, h);
            return;
        }
        StringBuffer padded = new StringBuffer();
        for (int i = 0; i < empty; i++)
            padded.append('0');
        if (zeros)
            drawNumber(strip, g, padded.append(digits).toString(), x, y, w, h);
        else
            drawNumber(strip, g, digits, x + empty * w, y, w, h);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Strict comparisons: rectangles that only touch at an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * min to max, both included.
     */
    public static int random(int min, int max)
    {
        // Example: random(3, 5) is 3 plus nextInt(3), so 3, 4 or 5; max below min gives nextInt a
        // bound that is not positive, which it rejects.
        return min + rnd.nextInt(max - min + 1);
    }

    /**
     * One record: unlocked levels, the activation flags, the rank scores and names.
     */
    public static void saveData()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Game.lev);
            // byISMSArr is written raw, with no length, so loadData relies on the array keeping
            // the same size.
            out.write(Game.byISMSArr);
            for (int i = 0; i < Game.rankCount; i++)
            {
                out.writeInt(Game.iScores[i]);
                // writeUTF can't take null, so an empty string stands for no name, and loadData
                // turns it back into null.
                out.writeUTF(Game.strNames[i] == null ? "" : Game.strNames[i]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The data lives in record 1, the first id a new store hands out; later saves
            // overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("save data err");
        }
    }

    /**
     * Keeps the defaults when nothing was saved.
     */
    public static void loadData()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                return;
            }
            // The record's bytes are already in the array, so the store can be closed before
            // parsing them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Fields are read in the order saveData writes them. A failure midway leaves the
            // earlier fields loaded and the rest as they were.
            Game.lev = in.readInt();
            in.readFully(Game.byISMSArr);
            for (int i = 0; i < Game.rankCount; i++)
            {
                Game.iScores[i] = in.readInt();
                String name = in.readUTF();
                Game.strNames[i] = name.length() == 0 ? null : name;
            }
        }
        catch (Exception e)
        {
            System.out.println("load data err");
        }
    }
}
