import javax.microedition.lcdui.Graphics;

/**
 * Contract for objects driven each frame: update advances state, render draws it.
 */
public interface GameObject {
    void render(Graphics g);
    void setState(int state);
    void setPhase(int phase);
    void start();
    void update();
}
