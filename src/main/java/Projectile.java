/*
 * Moves and draws a weapon that a Fighter carries and then throws in an arc. While
 * owner.projectile is set, getX and getY place it relative to the owner and mirror it with the
 * owner's flip. configure sets its frame and offset, or hides it with frame -1. launch records the
 * current position, resets the owner's counters and picks a direction. After that, each update
 * moves it along a parabola until it drops to its landing height. release drops its references
 * once it is done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * x and y are offsets from the owning Fighter whenever owner.projectile is set; otherwise they are
 * absolute.
 */
public class Projectile extends FrameSprite {
    /**
     * When false, draw and drawNoCamera paint nothing; configure sets it.
     */
    boolean active = true;
    Fighter owner = null;
    /**
     * 0 is idle, 1 in flight, 2 landed; update acts on 1 and 2 only.
     */
    byte phase = 0;
    /**
     * launchSpeed is the upward start speed of the arc, set to 40 by launch; velocityStep is the
     * signed x step per update.
     */
    int launchSpeed = 30, velocityStep = 0;
    /**
     * launchOffset is the size of that x step; startY is y at launch and the base of the arc.
     */
    int launchOffset = 10, startY = 0;
    long spawnTime = 0L;
    long launchTime = 0L;
    long landTime = 0L;
    int anchorX = 0, anchorY = 0;
    boolean clipped = false;

    /**
     * Sheet is weaponName.png, with a mirrored copy used when flipped.
     */
    public static final Projectile load(Fighter owner) {
        Projectile weapon = new Projectile(owner.weaponName, owner);

        // The result of loadWeapon replaces weapon, and the rest works on that object. setImage
        // divides by frameWidth and frameHeight, so they must be set by then.
        weapon = MainCanvas.instance.loadWeapon(weapon);

        weapon.setImage(MainCanvas.instance.getSprite(owner.weaponName + ".png"));
        // Builds the mirrored sheet once here, so flipped drawing needs no transform on each
        // frame.
        weapon.flippedImage = Image.createImage(weapon.image, 0, 0, weapon.image.getWidth(), weapon.image.getHeight(), Sprite.TRANS_MIRROR);
        return weapon;
    }

    /**
     * Once released, the projectile must not be drawn or updated, since image and owner are gone.
     */
    public final void release() {
        this.owner = null;
        this.image = null;
        this.frameTable = null;
        this.name = null;
        this.flippedImage = null;
    }

    public Projectile(String name, Fighter owner) {
        super(name);
        this.owner = owner;
    }

    /**
     * Phase 0 matches no case in update, so the following call changes nothing and the projectile
     * just stops moving.
     */
    public final void stop() {
        this.phase = 0;
        update();
    }

    /**
     * Mirrors by the owner's flip, not its own. Returns 0 on any failure, such as a null owner or
     * table after release.
     */
    final int getDrawX() {
        try {
            if (this.owner.flipMode == 0) {
                return getCameraX() + this.frameTable[this.frameIndex][IDX_X];
            }
            return getCameraX() + this.frameWidth / 2 - this.frameTable[this.frameIndex][IDX_X];
        }
        catch (Throwable t) {
        }
        return 0;
    }

    final int getDrawY() {
        try {
            // Adds the owner's y, the stored offset and the frame box's y.
            return this.owner.getY() + this.y + this.frameTable[this.frameIndex][IDX_Y];
        }
        catch (Throwable t) {
        }
        return 0;
    }

    public final void drawNoCamera(Graphics g) {
        if (!this.active) {
            return;
        }
        g.setClip(getX(), getY(), this.frameWidth, this.frameHeight);
        // The flip follows the owner, not this object's flipMode.
        if (this.owner.getFlipMode() != 0) {
            int mirrored = this.image.getWidth() - this.colOffset - this.frameWidth;
            g.drawImage(this.flippedImage, getX() - mirrored, getY() - this.rowOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.image, getX() - this.colOffset, getY() - this.rowOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void draw(Graphics g) {
        if (!this.active) {
            return;
        }
        g.setClip(getCameraX(), getY(), this.frameWidth, this.frameHeight);
        if (this.owner.getFlipMode() != 0) {
            int mirrored = this.image.getWidth() - this.colOffset - this.frameWidth;
            g.drawImage(this.flippedImage, getCameraX() - mirrored, getY() - this.rowOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.image, getCameraX() - this.colOffset, getY() - this.rowOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * With the owner at x 100 and frameWidth 50, offset x 10 and frameWidth 20, the flipped result
     * is 100 + 50 - 10 - 20 = 120. This keeps the 10-pixel gap from the owner's right edge instead
     * of its left.
     */
    public final int getX() {
        if (this.owner.projectile == null) {
            return this.x;
        }
        if (this.owner.getFlipMode() == 0) {
            return this.owner.getX() + this.x;
        }
        return this.owner.getX() + this.owner.frameWidth - this.x - this.frameWidth;
    }

    public final int getY() {
        if (this.owner.projectile != null) {
            return this.owner.getY() + this.y;
        }
        return this.y;
    }

    public final void setFrame(int frame) {
        // Callers must use configure, which also sets position and visibility before running the
        // inherited setFrame.
        throw new RuntimeException("setFrame on object with one parameter not supported");
    }

    public final void configure(int frame, int x, int y) {
        // Frame -1 hides the projectile and leaves its position and frame as they were.
        if (frame == -1) {
            this.active = false;
        } else {
            this.active = true;
            setPositionX(x);
            setY(y);
            super.setFrame(frame);
        }
    }

    public final void launch() {
        this.phase = 1;
        // Both counters restart at 0, so update counts elapsed time from the launch.
        this.owner.frameCounter = 0L;
        this.owner.knockbackStart = 0L;
        this.launchSpeed = 40;
        // Stores the position reported at this moment as x and y and as the arc's base.
        this.x = getX();
        this.y = getY();
        this.startY = this.y;
        // The direction follows this object's own flipMode: a launchOffset of 10 gives a step of
        // 10 or -10.
        if (this.flipMode == 0) {
            this.velocityStep = this.launchOffset;
        } else {
            this.velocityStep = -this.launchOffset;
        }
    }

    public final void update() {
        switch (this.phase) {
            case 1:
                // ballistic arc: height = v*t - g*t^2/2
                long frameDiff = this.owner.frameCounter - this.owner.knockbackStart;
                // With launchSpeed 40, after 10 counts the height is 400 - 50 * baseSpeed. It
                // rises, peaks, then turns negative as the projectile falls below startY.
                int projHeight = (int) (this.launchSpeed * frameDiff - frameDiff * frameDiff * DuelScreen.baseSpeed / 2L);
                // Lands once it has fallen further below startY than the owner's frame height
                // minus its own; with heights 60 and 20 that means below -40.
                if (projHeight < -(this.owner.frameHeight - this.frameHeight)) {
                    this.phase = 2;
                } else {
                    this.y = this.startY - projHeight;
                    // A step that would reach 0 or screenWidth is skipped, so x halts at the edge
                    // while y keeps following the arc.
                    if ((this.x + this.velocityStep < MainCanvas.screenWidth) && (this.x + this.velocityStep > 0)) {
                        this.x += this.velocityStep;
                    }
                }
                break;
            case 2:
                // Holds y at the landing height each update, and x stays where it stopped.
                this.y = (this.startY + this.owner.frameHeight - this.frameHeight);
                break;
        }
    }
}
