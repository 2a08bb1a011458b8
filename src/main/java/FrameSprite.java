/*
 * Draws one fixed-size cell of a sprite sheet at the sprite's position. setImage derives the grid
 * size from the sheet, setFrame turns a frame number into the cell's pixel offsets, and the draw
 * methods clip to one cell and paint the whole sheet shifted so that cell shows through. When
 * flipMode is nonzero, drawing uses flippedImage, a mirrored sheet, and measures columns from its
 * right edge. frameTable holds a box for each frame, read by the getDraw and getFrameExtent
 * methods. draw and getCameraX take the camera and shake from DuelScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {

    public Image image = null;
    public Image flippedImage = null;
    
    int frameSlot = 0;
    int animTick = 0;
    
    /**
     * Indexed by frameIndex; each row holds a box as x, y, width and height at the positions IDX_X
     * to IDX_H.
     */
    short[][] frameTable = null;
    
    public int x = 0, y = 0;
    
    /**
     * Pixel offset of the current cell inside the sheet, set by setFrame.
     */
    public int colOffset = 0, rowOffset = 0;
    
    public int columns = 0, rows = 0;
    
    short frameWidth = 0, frameHeight = 0;
    
    /**
     * 0 draws the sheet as is; any other value draws flippedImage.
     */
    protected int flipMode = 0;
    
    public String name = null;
    
    short frameStride = 0;
    
    int frameIndex = 0, frameCount = 0;
    
    public static byte IDX_X = 0;
    public static byte IDX_Y = 1;
    public static byte IDX_W = 2;
    public static byte IDX_H = 3;
    
    short[][] altFrameTable = null;
    
    boolean visible = true;

    
    protected FrameSprite(String name) { 
        this.name = name;
    }
    
    public final void setX(int x) {
        this.x = x;
    }
    
    public void setPositionX(int x) {
        this.x = x;
    }
    
    public int getX() {
        return this.x;
    }
    
    public int getY() {
        return this.y;
    }

    int getHitX() {
        return getX();
    }

    int getHitWidth() {
        return this.frameWidth;
    }

    public final void setY(int y) {
        this.y = y;
    }

    /**
     * Adds the frameTable box offset to the camera-relative x. When mirrored, a box at x 4 with
     * width 10 in a 32-wide frame starts at 32 - 4 - 10 = 18.
     */
    int getDrawX() {
        if (this.flipMode == 0) {
            return getCameraX() + this.frameTable[this.frameIndex][IDX_X];
        }
        // mirrored: measure the frame box from the right edge
        return getCameraX() + this.frameWidth - this.frameTable[this.frameIndex][IDX_X] - this.frameTable[this.frameIndex][IDX_W];
    }

    int getDrawY() {
        // Any failure, such as a null table or a frameIndex past its end, yields 0.
        try {
            return this.y + this.frameTable[this.frameIndex][IDX_Y];
        } catch (Throwable t) { }
        return 0;
    }

    final int getFrameExtentX() {
        try {
            return this.frameTable[this.frameIndex][IDX_W];
        } catch (Throwable t) { }
        return 0;
    }

    final int getFrameExtentY() { 
        try {
            return this.frameTable[this.frameIndex][IDX_H];
        } catch (Throwable t) { }
        return 0;
    }

    public final void setFlipMode(int mode) {
        this.flipMode = mode;
    }

    public final int getFlipMode() {
        return this.flipMode;
    }

    public void setImage(Image image) {
        this.image = image;
        // This divides by the frame size, so frameWidth and frameHeight must be nonzero first.
        // rows comes out one less than the number of cell rows, so a sheet one row high gives 0.
        this.columns = this.image.getWidth() / this.frameWidth;
        this.rows = this.image.getHeight() / this.frameHeight - 1;
    }

    /**
     * For a sheet of 4 columns and 3 cell rows (rows 2), frame 6 gives row 1 and col 2, so the
     * offsets are one frameHeight down and two frameWidths across. With rows 0, the frame number
     * is used as the column.
     */
    public void setFrame(int frame) {
        this.frameIndex = frame;
        int row = 0;
        if (this.rows > 0)
            row = frame / this.columns;
        int col = 0;
        if (this.columns > 0) {
            col = frame - row * this.columns;
        }
        this.rowOffset = row * this.frameHeight;
        this.colOffset = col * this.frameWidth;
    }

    public final int getCameraX() {
        // Subtracts the camera only while a DuelScreen exists; otherwise x is already a screen
        // position.
        if (DuelScreen.instance != null) {
            return getX() - DuelScreen.cameraX;
        }
        return getX();
    }
    
    /**
     * Clips to one cell, then draws the whole sheet shifted so that cell lands on the sprite.
     * This needs DuelScreen.instance to be set.
     */
    public void draw(Graphics g) {
        g.setClip(getX() - DuelScreen.cameraX, getY() + DuelScreen.instance.shakeOffset, frameWidth, this.frameHeight);
        if (this.flipMode != 0) {
            // flippedImage is mirrored, so the column offset is measured from the right edge.
            int mirrored = this.image.getWidth() - colOffset - frameWidth;
            // With a 96-wide sheet, 32-wide frames and colOffset 0, mirrored is 64: that cell sits
            // at 64 to 96 in the mirrored sheet, so the sheet is drawn 64 pixels left of the
            // sprite.
            g.drawImage(this.flippedImage, getX() - mirrored - DuelScreen.cameraX, getY() - rowOffset + DuelScreen.instance.shakeOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.image, getX() - colOffset - DuelScreen.cameraX, getY() - rowOffset + DuelScreen.instance.shakeOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawFrameAt(Graphics g, int frame, int x, int y) {
        drawImage(g, frame, x, y);
    }

    /**
     * Works from its own local row and column, so frameIndex and the stored offsets stay
     * untouched; the mapping is the same one setFrame uses.
     */
    public final void drawImage(Graphics g, int frame, int x, int y) {
        int row = 0;
        int col = 0;

        if (this.rows > 0) {
            row = frame / this.columns;
        }
        if (this.columns > 0) {
            col = frame - row * this.columns;
        }
        int rowOffset = row * this.frameHeight;
        int colOffset = col * this.frameWidth;
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        if (this.flipMode != 0) {
            colOffset = this.image.getWidth() - colOffset - this.frameWidth;
            g.drawImage(this.flippedImage, x - colOffset, y - rowOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.image, x - colOffset, y - rowOffset, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same as draw but in raw screen coordinates, with no camera or shake, so it does not need
     * DuelScreen.instance.
     */
    public void drawNoCamera(Graphics g) {
        g.setClip(getX(), this.y, this.frameWidth, this.frameHeight);
        if (this.flipMode != 0) {
            int mirrored = this.image.getWidth() - colOffset - frameWidth;
            g.drawImage(this.flippedImage, getX() - mirrored, this.y - rowOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.image, getX() - colOffset, this.y - rowOffset, Graphics.TOP | Graphics.LEFT);
        }
    }
}
