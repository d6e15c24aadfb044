/*
 * Loads an animation description from a resource along with the frame image it names, then draws
 * one frame per paint call. setAnimation restarts from frame 0. changeAnimation restarts only when
 * the animation differs, so calling it every tick keeps a running cycle going. paint advances the
 * frame after drawing, wrapping for looping animations and holding the last frame otherwise.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated figure. File bytes: image number, frame width, frame height, animation count, then
 * per animation its frame count and frame cell numbers (cells row by row in the image).
 */
public final class Sprite
{
    private Image image = null;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private byte[][] animations = null;
    private int animation = 0;
    private int frame = 0;
    private boolean loop = false;

    public Sprite(String file)
    {
        int imageNo = 0;
        try
        {
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(file));
            imageNo = in.readUnsignedByte();
            frameWidth = in.readUnsignedByte();
            frameHeight = in.readUnsignedByte();
            animations = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < animations.length; i++)
            {
                // Frame counts are single unsigned bytes, so an animation holds at most 255
                // frames.
                animations[i] = new byte[in.readUnsignedByte()];
                in.readFully(animations[i]);
            }
            in.close();
        }
        catch (Exception e)
        {
            System.out.println("read sprite is err");
        }
        // If the read fails before the image number, image 0 is loaded.
        Resources.loadImage(imageNo);
        image = Resources.getImage((byte)imageNo);
    }

    public void setAnimation(int a, boolean loop)
    {
        animation = a;
        frame = 0;
        this.loop = loop;
    }

    public void changeAnimation(int a, boolean loop)
    {
        if (a != animation)
            setAnimation(a, loop);
    }

    public void changeAnimation(int a)
    {
        // Keeps the loop setting of the current animation.
        changeAnimation(a, loop);
    }

    /**
     * Draws the current frame with its bottom-left corner at (x, y), then steps the frame.
     */
    public void paint(Graphics g, int x, int y)
    {
        int cell = animations[animation][frame];
        // Cells run row by row, so a cell number splits into a column and a row. Example: a
        // 96-pixel-wide image with 24-pixel frames has 4 frames per row, and cell 6 is column 2,
        // row 1, drawn from (48, frameHeight).
        int perRow = image.getWidth() / frameWidth;
        g.drawRegion(image, cell % perRow * frameWidth, cell / perRow * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
        frame++;
        // A one-shot animation stays on its last frame, so it keeps showing after it finishes.
        if (frame >= animations[animation].length)
            frame = loop ? 0 : animations[animation].length - 1;
    }
}
