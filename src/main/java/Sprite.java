import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, laid out framesPerRow to a row.
 */
public final class Sprite
{
    private Image image;
    private int frameWidth, frameHeight, framesPerRow;

    public Sprite(Image image, int frameWidth, int frameHeight, int framesPerRow)
    {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.framesPerRow = framesPerRow;
    }

    /**
    * Draws a frame with its top left corner at x, y. The clip is set to the frame's cell and left
    * set.
    */
    public void draw(Graphics g, int x, int y, int frame)
    {
        drawStretched(g, x, y, 0, 0, frame);
    }

    /**
    * Draws a frame cut to w x h; 0, or more than the frame holds, means the whole side.
    */
    public void drawStretched(Graphics g, int x, int y, int w, int h, int frame)
    {
        if(w <= 0 || w > frameWidth)
            w = frameWidth;
        if(h <= 0 || h > frameHeight)
            h = frameHeight;
        g.setClip(x, y, w, h);
        // Frame 5 of a sheet four to a row sits at column 1, row 1, so the whole sheet is drawn
        // one frame width left and one frame height up of x, y; the clip hides every other cell.
        g.drawImage(image, x - (frame % framesPerRow) * frameWidth, y - (frame / framesPerRow) * frameHeight, Graphics.TOP | Graphics.LEFT);
    }
}
