/*
 * Reads a level map from a resource into two tile layers and prerenders the whole map into one
 * image. Whenever setTile changes a cell, only that cell is redrawn. isBlocked is the hero's
 * movement check: it turns a point into a cell, takes the code that decides it, and applies that
 * code's effects on Game as it answers. copyTiles turns the same codes into the cost grid that the
 * chasers' path search uses. All fields are static, so one map is live at a time and each new
 * GameMap replaces the last.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's map. File bytes: cols, rows, tileWidth, tileHeight, then layer 0 (ground) and layer 1
 * (objects), each rows x cols tile codes row by row; layer 1 code 0 is nothing. image is the
 * whole map drawn from the tile set, image 9, one cell per code.
 */
public final class GameMap
{
    public static int cols = 0;
    public static int rows = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static Image image = null;
    /**
     * tiles[layer][row][col].
     */
    private static byte[][][] tiles = null;

    public GameMap(String file)
    {
        try
        {
            // A read failure is only printed; the sizes and layers keep whatever was read before
            // it.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(file));
            cols = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            tileWidth = in.readUnsignedByte();
            tileHeight = in.readUnsignedByte();
            // Allocated as [layer][row][col] so that each row can be filled with one readFully.
            tiles = new byte[2][rows][cols];
            for (int layer = 0; layer < 2; layer++)
                for (int row = 0; row < rows; row++)
                    in.readFully(tiles[layer][row]);
            in.close();
        }
        catch (Exception e)
        {
            System.out.println("read map is err");
        }
        // Pixel size of the map. Example: 20 columns of 24-pixel tiles give a map 480 wide.
        mapWidth = cols * tileWidth;
        mapHeight = rows * tileHeight;
        Resources.loadImage(9);
        image = Image.createImage(mapWidth, mapHeight);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                drawTile(col, row);
    }

    private static void drawTile(int col, int row)
    {
        Graphics g = image.getGraphics();
        int x = col * tileWidth;
        int y = row * tileHeight;
        // Each code is a cell in one horizontal row of the tile set, so drawing the set shifted
        // left by code times tileWidth inside a one-cell clip shows just that cell. Example: code
        // 3, tileWidth 24 and col 2 give x 48, and the set is drawn at -24, so its pixels 72 to 95
        // land on 48 to 71.
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(Resources.getImage((byte)9), x - tiles[0][row][col] * tileWidth, y, Graphics.TOP | Graphics.LEFT);
        // Object code 0 draws nothing, leaving the ground visible; any other object is drawn over
        // the ground.
        if (tiles[1][row][col] != 0)
            g.drawImage(Resources.getImage((byte)9), x - tiles[1][row][col] * tileWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The code that decides a cell: the object when there is one, else the ground.
     */
    private static int codeAt(int col, int row)
    {
        return tiles[1][row][col] != 0 ? tiles[1][row][col] : tiles[0][row][col];
    }

    public static void setTile(int layer, int col, int row, int code)
    {
        // The cell is redrawn at once, ground first, so the image always matches tiles after a
        // change, even when an object is removed.
        tiles[layer][row][col] = (byte)code;
        drawTile(col, row);
    }

    /**
     * Tip k shows once.
     */
    private static void showTip(int k)
    {
        if (!Game.tipShown[k])
        {
            Game.setMsg(k);
            Game.tipShown[k] = true;
        }
    }

    /**
     * Whether the hero may step on map point (camX + x, camY + y), applying the tile's effect on
     * the way: water slows, skates speed up, the hood limits the view, the candle ends that, and a
     * tent is entered.
     */
    public static boolean isBlocked(int camX, int camY, int x, int y)
    {
        int px = camX + x;
        int py = camY + y;
        // Points outside the map block, so the hero can't leave it.
        if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight)
            return true;
        // Example: camX 10 and x 30 give px 40, which with 24-pixel tiles is column 1.
        int col = px / tileWidth;
        int row = py / tileHeight;
        switch (codeAt(col, row))
        {
            case 1:
                return true;
            // Code 2 is not removed, so its speed change is applied again on every check over it.
            // Codes 3 to 5 instead clear their object after one use, and codeAt then falls back to
            // the ground.
            case 2:
                Game.gRoleState[Game.I_SPFT] = -Game.speedFor(50);
                showTip(3);
                return false;
            case 3:
                Game.gRoleState[Game.I_SPFT] = Game.speedFor(50);
                showTip(4);
                setTile(1, col, row, 0);
                return false;
            case 4:
                Game.gRoleState[Game.I_T_H] = 1;
                showTip(5);
                setTile(1, col, row, 0);
                return false;
            case 5:
                Game.gRoleState[Game.I_T_H] = 0;
                showTip(6);
                setTile(1, col, row, 0);
                return false;
            case 11:
                // Code 11 both blocks the step and calls Game.onTap with the cell, so stepping
                // into it triggers the response without moving onto it.
                Game.onTap(col, row);
                return true;
            case 12:
                showTip(2);
                return true;
        }
        return false;
    }

    /**
     * Path costs for the chasers, t[row][col]: 1 is never entered, other values add to the cost.
     */
    public static void copyTiles(byte[][] t)
    {
        // Reads through codeAt, so an object hides the ground's cost: a code 1 object on code 2
        // ground gives 1. Codes 11 and 12 block in isBlocked and are impassable here too; only
        // code 2 adds cost.
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
            {
                switch (codeAt(col, row))
                {
                    case 1:
                    case 11:
                    case 12:
                        t[row][col] = 1;
                        break;
                    case 2:
                        t[row][col] = 2;
                        break;
                    default:
                        t[row][col] = 0;
                        break;
                }
            }
    }
}
