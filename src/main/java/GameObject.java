import javax.microedition.lcdui.Graphics;

/**
 * A screen shown on MainCanvas: render draws it, and the canvas hands on its key and show/hide
 * events.
 */
public interface GameObject {
    void render(Graphics g);
    void keyPressed(int keyCode);
    void keyReleased(int keyCode);
    void showNotify();
    void hideNotify();
}
