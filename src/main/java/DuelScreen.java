/*
 * Runs a two-fighter duel on a MIDP canvas through one shared instance that getInstance creates
 * once and reinitializes for every duel, loading the stage and placing the fighters. The run loop,
 * on each unpaused pass, advances the round state machine in updateState, updates both fighters,
 * scrolls the camera, counts down the clock, then repaints, while render draws the stage, shadows,
 * fighters, bars, timer and blades in flight. The state byte drives everything: 2 is the intro
 * banners, 3 starts the fight, 0 is the fight with input open, 5 resolves the round end, 7, 9 and
 * 10 show a win, loss or draw, and 8 tallies bonus points before MainCanvas.finishRound is called
 * or another round is reset. Key events reach fighter 0 only while acceptsInput is open or the
 * duel is paused. destroy stops the loop and clears the static instance, so getInstance must run
 * again before any further use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DuelScreen
        implements Runnable, GameObject {

  /**
   * Loads the shadow strip and a mirrored copy for fighters whose flipMode is not 0; both are
   * static and must be set before render draws shadows.
   */
  public static final void loadShadows() {
    shadowImage = MainCanvas.instance.getSprite("Shadows.png");
    try {
      // If creation fails, mirroredShadow keeps its previous value.
      mirroredShadow = Image.createImage(shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), Sprite.TRANS_MIRROR);
    } catch (Exception e) {
    }
  }

  /**
   * Every call, including the first, reinitializes the shared instance through init, so calling
   * this mid-duel restarts it with the new fighters and stage.
   */
  public static final DuelScreen getInstance(Fighter[] players, boolean normalLooks[], int slots[], byte stage, int playerHealth) {
    if (instance == null) {
      instance = new DuelScreen();
    }
    instance.init(players, normalLooks, slots, stage, playerHealth);
    return instance;
  }

  public final void setPaused(boolean value) {
    paused = value;
  }

  private DuelScreen() {
  }

  /**
   * initFighters needs at least two entries and only the first two are used. loadStage must come
   * before reset, because reset reads background's width; placeFighters, reached through reset,
   * later replaces fighter 0's health with MainCanvas.energy.
   */
  public final void init(Fighter initFighters[], boolean normalLooks[], int slots[], int stage, int playerHealth) {
    stageIndex = (byte) stage;
    loadStage();
    fighters = new Fighter[initFighters.length];
    paused = false;
    phase = 0;
    phaseStartTime = 0L;
    frozenTime = 0L;
    timerBase = 0L;
    nextTick = 0L;
    timeLeft = 0L;
    // Starting in state 2 with phase 0 makes updateState begin the intro banners on the first
    // pass.
    state = 2;
    fighters[0] = initFighters[0];
    fighters[1] = initFighters[1];
    fighters[0].health = (byte) playerHealth;
    fighters[1].setFlipMode(2);
    instance.reset();
  }

  /**
   * Per-round reset: a 60-second clock, no ticking until state 3 sets tickPending, and the camera
   * at half the background width. cameraX must be set before placeFighters, which positions both
   * fighters from it.
   */
  public final void reset() {
    timeLeft = 60L;
    tickPending = false;
    cameraX = background.getWidth() / 2;
    placeFighters();
  }

  public static final Image loadBackground(int i) {
    try {
      // For example, i = 2 gives "/background2.png"; on any failure the trace is printed and null
      // is returned.
      String resourceName = (new StringBuffer()).append("/background").append(i).append(".png").toString();
      return Image.createImage(resourceName);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return null;
  }

  public final void loadStage() {
    try {
      background = null;
      // The shadow frame size is 61 × 7 for every stage; if the background fails to load it stays
      // null and reset's getWidth call throws.
      shadowWidth = 61;
      shadowHeight = 7;
      background = loadBackground(stageIndex);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Requires a prior init, since fighters is walked here. running = false ends run at its next
   * check, destroyed makes render draw nothing, and clearing instance means every later instance
   * access throws until getInstance is called again.
   */
  public static final void destroy() {
    instance.running = false;
    instance.destroyed = true;
    for (int i = 0; i < instance.fighters.length; i++) {
      instance.fighters[i].release();
    }

    instance.fighters = null;
    instance.background = null;
    instance = null;
  }

  /**
   * Places both fighters at their start positions, sets their health, marks the
   * second fighter as computer controlled and hands any blades still in flight
   * back to their fighters.
   */
  public final void placeFighters() {
    // Fighter 0 stands at the left edge of the view with its feet on y = 185, so a 60-pixel-high
    // frame has its top at 125.
    fighters[0].spawn(0, cameraX, 185 - fighters[0].frameHeight);
    fighters[0].health = (byte) MainCanvas.energy;

    // Fighter 1 is right-aligned to the view: with screenWidth 176, cameraX 100 and frameWidth 40
    // it spawns at x = 236.
    fighters[1].spawn(2, (MainCanvas.screenWidth + cameraX) - fighters[1].frameWidth, 185 - fighters[1].frameHeight);

    fighters[1].aiEnabled = true;
    fighters[1].health = 100;

    // Slot i of blades belongs to fighters[i]; a blade still flying when the round restarts is
    // given back with phase 0.
    if (blades != null) {
      for (int i = 0; i < blades.length; i++) {
        if (blades[i] != null) {
          fighters[i].projectile = blades[i];
          fighters[i].projectile.phase = 0;
          blades[i] = null;
        }
      }

    }
  }

  /**
   * Returns early once destroyed. When not paused, only the listed states draw the scene and every
   * other state draws nothing; when paused, the screen is not cleared, so "PAUSA" and the soft key
   * labels appear over the last drawn frame.
   */
  public final void render(Graphics g) {
    if (destroyed) {
      return;
    }
    if(!paused)
    switch (state) {
      default:
          break;

      case 0:
      case 2:
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
        drawBackground(g);
        // The fighter drawn second ends up on top: fighter 0 is on top while its mode is 1 or 2,
        // and fighter 1 is on top otherwise.
        if (fighters[0].mode == 2 || fighters[0].mode == 1) {
          drawShadow(g, fighters[1]);
          fighters[1].draw(g);
          drawShadow(g, fighters[0]);
          fighters[0].draw(g);
        } else {
          drawShadow(g, fighters[0]);
          fighters[0].draw(g);
          drawShadow(g, fighters[1]);
          fighters[1].draw(g);
        }
        // drawShadow leaves a clip the size of one shadow frame, so the full clip is restored
        // before the HUD is drawn.
        g.setClip(0, 0, MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight());
        if (showHud) {
          drawStatus(g);
        }
        drawBars(g);
        drawTimer(g);
        drawBlades(g);
        break;
      
    }
    else { //paused
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawTextAt(g, "PAUSA", MainCanvas.screenWidth / 2 - MainCanvas.measureText("PAUSA") / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight / 2, true);
        MainCanvas.drawHud(g, "CONTINUAR", "SALIR");
    }
  }

  private final void drawShadow(Graphics g, Fighter target) {
    // Both shadow images are drawn at y = 180. Any error, such as an image that failed to load, is
    // swallowed, so that shadow is simply not drawn.
    try {
      // A shadowWidth × shadowHeight clip shows one frame of the horizontal strip. Frame n is
      // shifted left by 61·n, so frame 2 shows strip columns 122 to 182.
      if (target.flipMode == 0) {
        g.setClip(target.getCameraX() + 2, (183 - 3),
        shadowWidth, shadowHeight);
        g.drawImage(shadowImage, target.getCameraX() - (shadowWidth * shadowFrame(target)) + 2, (183 - 3), Graphics.TOP | Graphics.LEFT);
      } else {
        g.setClip(target.getCameraX() + 20, (183 - 3),
        shadowWidth, shadowHeight);
        // The mirrored strip holds its frames in reverse order, so the offset is counted from that
        // image's right edge rather than from its left.
        g.drawImage(mirroredShadow, target.getCameraX() - (mirroredShadow.getWidth() - (shadowWidth * shadowFrame(target))) + 20, (183 - 3), Graphics.TOP | Graphics.LEFT);
      }
    } catch (Throwable throwable) {
    }
  }

  // Frame index within the shadow strip for the fighter's action and facing.
  private final int shadowFrame(Fighter target) {
    switch (target.state) {
      case 2:
        return target.flipMode == 0 ? 2 : 0;

      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        return target.flipMode == 0 ? 0 : 2;

      default:
        return 1;
    }
  }

  /**
   * Draws the round countdown horizontally centered near the top edge.
   */
  public final void drawTimer(Graphics g) {
    // Centering subtracts half of the measured width, so the count stays centered as it narrows
    // from "60" to "9".
    MainCanvas.drawTextAt(g, Long.toString(timeLeft), MainCanvas.screenWidth / 2 - MainCanvas.measureText(Long.toString(timeLeft)) / 2, 20, true);
  }

  /**
   * A slot is non-null only while that blade is away from its fighter. Each one gets a frame from
   * bladeFrame and its current position, then a "P1" or "CPU" label 4 px to its left, moved
   * vertically by the shake offset.
   */
  public final void drawBlades(Graphics g) {
    String playerString;

    for (int index = 0; index < blades.length; index++) {
      if (blades[index] != null) {
        blades[index].configure(bladeFrame(blades[index]), blades[index].x, blades[index].y);

        if (index == 0) {
          playerString = "P1";
          MainCanvas.drawTextAt(g, playerString, (blades[index].getCameraX() - 4), blades[index].getY() + instance.shakeOffset, true);
        } else {
          playerString = "CPU";
          MainCanvas.drawTextAt(g, playerString, (blades[index].getCameraX() - 4), blades[index].getY() + instance.shakeOffset, true);
        }

        blades[index].draw(g);
      }
    }

  }

  // 1 for blades whose owner's slot is 0 to 2, otherwise 0.
  private int bladeFrame(Projectile weapon) {
    switch (weapon.owner.slot) {
      default:
        return 0;
      
      case 0:
      case 1:
      case 2:
        return 1;
    }
  }

  /**
   * A health bar is 59 × health / 100 pixels wide, capped at 59, so health 50 gives 29 px. Health
   * 1 to 16 gives under 10 px (59 × 16 / 100 = 9, 59 × 17 / 100 = 10), and such a bar flashes,
   * while health 0 or below draws only the outline.
   */
  public final void drawBars(Graphics g) {
    int healthWidthLeft = 0;
    int healthWidthRight = 0;

    int leftFlashed = 0;

    if (fighters[0].health > 0) {
      healthWidthLeft = (59 * fighters[0].health) / 100;
      if (healthWidthLeft > 59) {
        healthWidthLeft = 59;
      }
    }

    // The names sit on either side of the screen center with a 10 px gap: the left name ends 10 px
    // left of center and the right name starts 10 px right of it.
    MainCanvas.drawTextAt(g, fighters[0].name, MainCanvas.screenWidth / 2 - 10 - MainCanvas.measureText(fighters[0].name), 3, true);
    if (healthWidthLeft == 0) {
      g.setColor(0x000000);
      g.drawRoundRect(10, 20, 60, 10, 5, 5);
    } else if (healthWidthLeft < 10) {
      leftFlashed = 1;
      // flashColor starts at 0x0FFFFFFF, so the first toggle gives white, then red, then white
      // again.
      flashColor = (flashColor == 0xFFFFFF) ? 0xFF0C05 : 0xFFFFFF;

      g.setColor(flashColor);

      g.fillRoundRect(10 + 1, 20 + 1, healthWidthLeft, 9, 5, 5);

      g.setColor(0x000000);

      g.drawRoundRect(10, 20, 60, 10, 5, 5);
    } else {
      g.setColor(46, 195, 43);

      g.fillRoundRect(10 + 1, 20 + 1, healthWidthLeft, 9, 5, 5);

      g.setColor(0x000000);
      g.drawRoundRect(10, 20, 60, 10, 5, 5);
    }

    // updateState adds one to roundsWon per win, drawn as one dot per win, 10 px apart.
    for (int i = 0; i < fighters[0].roundsWon; i++) {
      g.setColor(46, 195, 43);
      g.fillArc(10 + 10 * i, 32, 5, 5, 360, 360);
      g.setColor(0x000000);
      g.drawArc(10 + 10 * i, 32, 5, 5, 360, 360);
    }

    if (fighters[1].health > 0) {
      healthWidthRight = (59 * fighters[1].health) / 100;
      if (healthWidthRight > 59) {
        healthWidthRight = 59;
      }
    }

    MainCanvas.drawTextAt(g, fighters[1].name, MainCanvas.screenWidth / 2 + 10, 3, true);
    if (healthWidthRight == 0) {
      g.setColor(0x000000);
      g.drawRoundRect((MainCanvas.screenWidth - 10) - 60, 20, 60, 10, 5, 5);
    } else if (healthWidthRight < 10) {
      // leftFlashed stops flashColor from toggling twice in one frame when both bars are low,
      // which would leave it unchanged and stop the flashing.
      if (leftFlashed == 0) {
        flashColor = (flashColor == 0xFFFFFF) ? 0xFF0C05 : 0xFFFFFF;
      }
      g.setColor(flashColor);
      g.fillRoundRect((MainCanvas.screenWidth - 9) - 60, 20 + 1, healthWidthRight, 9, 5, 5);
      g.setColor(0x000000);
      g.drawRoundRect((MainCanvas.screenWidth - 10) - 60, 20, 60, 10, 5, 5);
    } else {
      g.setColor(46, 195, 43);
      g.fillRoundRect((MainCanvas.screenWidth - 9) - 60, 20 + 1, healthWidthRight, 9, 5, 5);
      g.setColor(0x000000);
      g.drawRoundRect((MainCanvas.screenWidth - 10) - 60, 20, 60, 10, 5, 5);
    }

    // Fighter 1's round dots start 2 px inside the left edge of its 60 px health box.
    int gx = (MainCanvas.screenWidth - 10 - 60) + 2;
    for (int i = 0; i < fighters[1].roundsWon; i++) {
      g.setColor(46, 195, 43);
      g.fillArc(gx + 10 * i, 32, 5, 5, 360, 360);
      g.setColor(0x000000);
      g.drawArc(gx + 10 * i, 32, 5, 5, 360, 360);
    }

    // A rage bar is 49 × rage / 100 pixels, capped at 49, and its color comes from that width
    // turned back into a percentage. For example, rage 60 gives 29 px, then 29 × 100 / 49 = 59,
    // which is orange; rage 99 gives 48 px, or 97 percent, which is red.
    int leftRageWidth = 0;
    int rightRageWidth = 0;
    if (fighters[0].rage > 0) {
      leftRageWidth = (49 * fighters[0].rage) / 100;
      if (leftRageWidth > 49) {
        leftRageWidth = 49;
      }
    }
    if (leftRageWidth > 0) {
      g.setColor(barColor(((leftRageWidth * 100) / 49)));
      g.fillRoundRect(10 + 1, ((MainCanvas.screenHeight - 8) - 2), leftRageWidth, 7, 5, 5);
    }

    if (fighters[1].rage > 0) {
      rightRageWidth = (49 * fighters[1].rage) / 100;
      if (rightRageWidth > 49) {
        rightRageWidth = 49;
      }
    }
    if (rightRageWidth > 0) {
      g.setColor(barColor(((rightRageWidth * 100) / 49)));
      g.fillRoundRect((MainCanvas.screenWidth - 9) - 50, ((MainCanvas.screenHeight - 8) - 2), rightRageWidth, 7, 5, 5);
    }

    // The rage outlines are drawn after the fills and are drawn even at zero rage.
    g.setColor(0x000000);
    g.drawRoundRect(10, ((MainCanvas.screenHeight - 8 - 3)), 50, 8, 5, 5);
    g.drawRoundRect((MainCanvas.screenWidth - 10) - 50, ((MainCanvas.screenHeight - 8) - 3), 50, 8, 5, 5);
  }

  /**
   * Bands: under 25 green, under 50 yellow, under 75 orange, exactly 100 flashing, and 75 to 99
   * red. lastFlash is shared and toggled on every call at 100, starting from -1, so the first
   * flash is white.
   */
  public final int barColor(int rageRatio) {
    int pickColor = 0x2EC32B;
    if (rageRatio < 25) {
      pickColor = 0x2EC32B;
    } else if (rageRatio < 50) {
      pickColor = 0xF7FA0B;
    } else if (rageRatio < 75) {
      pickColor = 0xFFBF37;
    } else if (rageRatio == 100) {
      // full bar flashes between white and red
      lastFlash = (lastFlash == 0xFFFFFF) ? 0xFF0C05 : 0xFFFFFF;
      pickColor = lastFlash;
    } else {
      pickColor = 0xFF0C05;
    }
    return pickColor;
  }

  /**
   * Scrolls {@code cameraX} toward the point between the two fighters while that
   * point lies within the doubled background.
   */
  public final void updateCamera() {
    int cx;
    
    // The target cx puts the middle of the gap between the fighters at the screen center. With
    // fighter 0 at x = 40, fighter 1 at x = 150, both 30 wide and screenWidth 176: gap 150 − 40 −
    // 30 = 80, then 80 / 2 + 70 − 88 = 22.
    if(fighters[0].getX() <= fighters[1].getX()){
    cx = ((fighters[1].getX() - fighters[0].getX()) - fighters[0].frameWidth);
    if(fighters[1].frameWidth > fighters[0].frameWidth)
    cx -= (fighters[1].frameWidth - fighters[0].frameWidth);
    else if(fighters[0].frameWidth > fighters[1].frameWidth)
    cx -= (fighters[0].frameWidth - fighters[1].frameWidth);
    cx = ((cx / 2) + (fighters[0].getX() + fighters[0].frameWidth)) - (MainCanvas.screenWidth / 2);
    if(cx > 0 && cx < (background.getWidth() * 2) - (MainCanvas.screenWidth)){
    // In this branch a move to the left is capped at 17 px per pass and a move to the right jumps
    // at once: with cameraX 100, cx 60 gives 83, but cx 130 gives 130.
    if(cameraX - cx < 17)
    cameraX = cx;
    else
    cameraX -= 17;
    }
    }
    else{
    
    cx = ((fighters[0].getX() - fighters[1].getX()) - fighters[0].frameWidth);
    if(fighters[1].frameWidth > fighters[0].frameWidth)
    cx += (fighters[1].frameWidth - fighters[0].frameWidth) / 2;
    else if(fighters[0].frameWidth > fighters[1].frameWidth)
    cx += (fighters[0].frameWidth - fighters[1].frameWidth) / 2;
    cx = ((cx / 2) + (fighters[1].getX() + fighters[1].frameWidth)) - (MainCanvas.screenWidth / 2);
    // Here the cap is mirrored: a move to the right is limited to 17 px per pass and a move to the
    // left jumps straight to cx. A cx outside the range leaves the camera where it is.
    if(cx > 0 && cx < (background.getWidth() * 2) - (MainCanvas.screenWidth))
    if(cx - cameraX < 17)
    cameraX = cx;
    else
    cameraX += 17;
    
    }
  }

  /**
   * setColor ignores the top byte, so the first fill is white. The band above the image uses the
   * stage's fighterColors entry and the band below it the fighterAccents entry. The image is drawn
   * twice side by side so that cameraX can scroll past one image width, and stageIndex must be 0
   * to 3 to index stageTop.
   */
  private final void drawBackground(Graphics g) {
    g.setColor(0x0FFFFFFF);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    g.setColor(MainCanvas.fighterColors[stageIndex]);
    g.fillRect(0, 0, MainCanvas.screenWidth, stageTop[stageIndex] + shakeOffset);

    g.setColor(MainCanvas.fighterAccents[stageIndex]);
    g.fillRect(0, stageTop[stageIndex] + shakeOffset + background.getHeight(), MainCanvas.screenWidth, MainCanvas.screenHeight - (stageTop[stageIndex] + shakeOffset + background.getHeight()));

    g.drawImage(background, -cameraX, stageTop[stageIndex] + shakeOffset, Graphics.TOP | Graphics.LEFT);
    g.drawImage(background, (-cameraX) + background.getWidth(), stageTop[stageIndex] + shakeOffset, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Compares references and returns the first fighter that is not the argument: with two fighters
   * that is the other one, and an argument not in the array gives fighters[0].
   */
  public final Fighter opponentOf(Fighter fighter) {
    for (int i = 0; i < fighters.length; i++) {
      if (fighters[i] != fighter) {
        return fighters[i];
      }
    }

    return null;
  }

  /**
   * Both spans are inclusive, so touching edges count: 10 with width 5 and 15 with width 5
   * overlap, since 10 > 20 is false and 15 >= 15 is true.
   */
  static final boolean rangesOverlap(int myX, int myWidth, int otherX, int otherWidth) {
    if (myX > otherX + otherWidth) {
      return false;
    }
    return myX + myWidth >= otherX;
  }

  /**
   * Same test as rangesOverlap; updateState uses one for frame extents and the other for hit
   * boxes.
   */
  static final boolean rangesIntersect(int x1, int width1, int x2, int width2) {
    if (x1 > x2 + width2) {
      return false;
    }
    return x1 + width1 >= x2;
  }

  /**
   * Moves the offset in steps of 4 and turns around at ±shakeAmplitude. With amplitude 4 the
   * values run 0, 4, 4, 0, −4, −4, 0, and each turning call leaves the offset unchanged.
   */
  public final void shake() {
    if (shakeDirection) {
      if (shakeOffset < shakeAmplitude) {
        shakeOffset += 4;
      } else {
        shakeDirection = false;
      }
    } else if (shakeOffset > -shakeAmplitude) {
      shakeOffset -= 4;
    } else {
      shakeDirection = true;
    }
  }

  /**
   * Showing the canvas again does not resume play; only the resume soft key clears paused.
   */
  public final void showNotify() {
  }

  /**
   * Pauses the duel.
   */
  public final void hideNotify() {
    setPaused(true);
  }

  /**
   * Game loop: while {@code running} holds, advances the duel when it is not paused
   * and repaints the canvas while it is shown.
   */
  public final void run() {
    // If a pass ends late, animTime is moved to now + 1, so the next sleep lasts 1 ms; otherwise
    // each pass sleeps until its slot, about 10 passes per second at animStep 100.
    while (running) {
      try {
        // Each pass starts animStep ms after the one before, or at once when the loop runs late.
        long now = System.currentTimeMillis();
        if (now > animTime) {
          animTime = now + 1L;
        }
        Thread.sleep(animTime - now);
        animTime += animStep;
        if (!MainCanvas.instance.isShown()) {
          setPaused(true);
        }

        // While paused nothing updates and destroyed and ended are not checked, though the canvas
        // keeps repainting; the loop still ends when running turns false.
        if (!paused) {
          if (destroyed || ended) {
            return;
          }

          // Outside the fight (0) and the intro (2), fighters that are not in state 11 are held in
          // state 0.
          if (state != 0 && state != 2) {
            if (fighters[0].state != 11) {
              fighters[0].setState((byte) 0);
            }
            if (fighters[1].state != 11) {
              fighters[1].setState((byte) 0);
            }
          }
          // Order matters: the round state moves first, then the fighters, then the camera follows
          // their new positions, and the clock ticks last.
          updateState();
          updateFighters();

          updateCamera();

          if (tickPending) {
            tick();
          }

          try {
            Thread.yield();
          } catch (Throwable t) {
          }
        }

        if (MainCanvas.instance.isShown()) {
          MainCanvas.instance.repaint();
          MainCanvas.instance.serviceRepaints();
        }

      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * A positive frozenTime pins the elapsed time. timerBase is 0 after init, so elapsed is the raw
   * wall-clock time and only differences between readings matter.
   */
  private final synchronized long elapsedTime() {
    if (frozenTime > 0L) {
      return frozenTime;
    } else {
      return System.currentTimeMillis() - timerBase;
    }
  }

  public final void tick() {
    // nextTick is 0 after init, so the first fight pass fires at once and the shown 60 drops to
    // 59; after that the clock ticks about once per second.
    if (nextTick < elapsedTime()) {

      // 99 keeps the clock stopped
      if (timeLeft != 99) {
        timeLeft--;
      }
      nextTick = elapsedTime() + 1000L;
    }

    if (timeLeft <= 0L && state == 0) {
      phase = 1;
      phaseStartTime = System.currentTimeMillis();
      state = 5;
    }
  }

  public final void updateFighters() {
    for (int i = 0; i < fighters.length; i++) {
      // Each fighter's own update runs once per unpaused pass, after the round state has moved.
      fighters[i].updateState();
    }
  }

  public final void drawStatus(Graphics g) {
    switch (state) {
      case 2:
        // The intro phases each last just over 2 s: 1 shows "EN GUARDIA", 2 shows "DUELO" with the
        // round number (total wins + 1, so 1 win each gives 3), and 3 shows "INICIO".
        switch (phase) {
          default:
            break;
          
          case 1:
            MainCanvas.drawTextAt(g, "EN GUARDIA", MainCanvas.screenWidth / 2 - MainCanvas.measureText("EN GUARDIA") / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 10, true);
            break;
          
          case 2:
            if (MainCanvas.versusMode) {
              MainCanvas.drawTextAt(g, "DUELO", MainCanvas.screenWidth / 2 - MainCanvas.measureText("DUELO") / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 10, true);
            } else {
              int roundNumber = fighters[0].roundsWon + fighters[1].roundsWon + 1;
              MainCanvas.drawTextAt(g, (new StringBuffer()).append("DUELO ").append(roundNumber).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("DUELO ").append(roundNumber).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 10, true);
            }
            break;
          
          case 3:
            MainCanvas.drawTextAt(g, "INICIO", MainCanvas.screenWidth / 2 - MainCanvas.measureText("INICIO") / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 10, true);
            break;
        }
        break;

      case 7:
        MainCanvas.drawTextAt(g, "GANAS", MainCanvas.instance.getWidth() / 2 - MainCanvas.measureText("GANAS") / 2, MainCanvas.instance.getHeight() / 2 - MainCanvas.lineHeight - 10, true);
        break;

      case 8:
        // Each phase of state 8 labels the bonus still being paid out by the tally in updateState.
        switch (phase) {
          case 1:
            MainCanvas.drawTextAt(g, (new StringBuffer()).append("SALUD: ").append(bonusPoints).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("SALUD: ").append(bonusPoints).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 30, true);
            break;

          case 2:
            MainCanvas.drawTextAt(g, (new StringBuffer()).append("PERFECTO: ").append(bonusPoints).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("PERFECTO: ").append(bonusPoints).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 30, true);
            break;

          case 3:
            MainCanvas.drawTextAt(g, (new StringBuffer()).append("GOLPES: ").append(bonusPoints).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("GOLPES: ").append(bonusPoints).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 30, true);
            break;

          case 4:
            MainCanvas.drawTextAt(g, (new StringBuffer()).append("TPO.: ").append(bonusPoints).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("TPO.: ").append(bonusPoints).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 30, true);
            break;

          default:
            break;
        }

        if (phase > 0 && phase < 6) {
          // The running score (fighters[0].bonus) shows through tally phases 1 to 5.
          MainCanvas.drawTextAt(g, (new StringBuffer()).append("PUNT.: ").append(fighters[0].bonus).toString(), MainCanvas.screenWidth / 2 - MainCanvas.measureText((new StringBuffer()).append("PUNT.: ").append(fighters[0].bonus).toString()) / 2, MainCanvas.screenHeight / 2 - MainCanvas.lineHeight - 10, true);
        }
        break;

      case 9:
        MainCanvas.drawTextAt(g, "PIERDES", MainCanvas.instance.getWidth() / 2 - MainCanvas.measureText("PIERDES") / 2, MainCanvas.instance.getHeight() / 2 - MainCanvas.lineHeight - 10, true);
        break;

      case 10:
        MainCanvas.drawTextAt(g, "EMP.", MainCanvas.instance.getWidth() / 2 - MainCanvas.measureText("EMP.") / 2, MainCanvas.instance.getHeight() / 2 - MainCanvas.lineHeight - 10, true);
        break;
    }
  }

  /**
   * Advances the round state machine, turns the fighters to face each other and
   * hands blades that reached their fighter back to it.
   */
  public final void updateState() {
    // Any error during this pass is swallowed, and the next pass starts again from the current
    // state.
    try {

      stateSwitch:
      switch (state) {
        case 0:
          if ((timeLeft <= 0L) && (state == 0)) {
            state = 5;
            phase = 1;
            phaseStartTime = System.currentTimeMillis();
          }
          // Input is reopened on every pass during the fight. keyPressed closes it after each key,
          // so at most one key per pass reaches fighter 0.
          acceptsInput = true;
          break;
        // Round end: fighters that have landed (jumpSpeed 0) stop, and the clock stops. Phase 1
        // shakes the stage for up to 1 s while either fighter is in state 11.
        case 5:
          if (fighters[0].jumpSpeed == 0) {
            fighters[0].setState((byte) 0);
          }

          if (fighters[1].jumpSpeed == 0) {
            fighters[1].setState((byte) 0);
          }

          tickPending = false;
          switch (phase) {
            case 1:
              showHud = true;

              if ((System.currentTimeMillis() - phaseStartTime < 1000L) && ((fighters[0].state == 11) || (fighters[1].state == 11))) {
                instance.shake();
              } else {
                shakeOffset = 0;
                phase = 2;
                phaseStartTime = System.currentTimeMillis();
              }
              break;

            case 2:
              // The checks run in order: fighter 1 in state 11 counts as a win even with more
              // health than fighter 0, then equal health is a draw, and anything else is a loss.
              // Wins are counted only outside versus mode.
              if (instance.fighters[1].state == 11 || instance.fighters[0].health > instance.fighters[1].health) {
                state = 7;
                if (!MainCanvas.versusMode) {
                  fighters[0].roundsWon++;
                }
                phase = 1;
              } else if (instance.fighters[1].health == instance.fighters[0].health) {
                state = 10;
                phase = 1;
              } else {
                state = 9;
                if (!MainCanvas.versusMode) {
                  fighters[1].roundsWon++;
                }
                phase = 1;
              }
              break;

            default:
              break;
          }
          break;

        // A shared timeline with input closed. Phase 0 starts the clock, and each later phase
        // advances after 2 s. A win goes to the state 8 tally once it reaches phase 3, and a loss
        // skips straight to phase 3.
        case 2:
        case 7:
        case 9:
        case 10:
          acceptsInput = false;
          switch (phase) {
            case 0:
              showHud = true;
              phase = 1;
              phaseStartTime = System.currentTimeMillis();
              break stateSwitch;

            case 1:
              if (state == 9) {
                phaseStartTime = System.currentTimeMillis();
                phase = 3;
              }
              break;

            case 2:
            case 3:
              break;

            case 4:
              if (state == 2) {
                state = 3;
                phase = 0;
                showHud = false;
              }
              break stateSwitch;

            default:
              break stateSwitch;
          }
          // The tally starts with health × 100, so health 73 gives 7300.
          if (phase == 3 && state == 7) {
            state = 8;
            showHud = true;
            phase = 1;
            phaseStartTime = System.currentTimeMillis();
            bonusPoints = fighters[0].health * 100;
          } else if (System.currentTimeMillis() - phaseStartTime > 2000L) {

            if (state != 9 && state != 10) {
              phase++;
            } else if (System.currentTimeMillis() - phaseStartTime > 1500L) {

              // Outside versus mode, another round runs while neither fighter has 2 wins and the
              // total is below maxRounds; otherwise the fighter with more wins is reported, and a
              // tie goes to fighter 1.
              if (MainCanvas.versusMode) {
                MainCanvas.finishRound(fighters[1], false, true);
              } else if (fighters[0].roundsWon < 2 && fighters[1].roundsWon < 2 && fighters[0].roundsWon + fighters[1].roundsWon < MainCanvas.maxRounds) {
                reset();
                instance.state = 2;
                phase = 0;
                phaseStartTime = System.currentTimeMillis();
              } else if (fighters[0].roundsWon > fighters[1].roundsWon) {
                MainCanvas.finishRound(fighters[0], true, true);
              } else {
                MainCanvas.finishRound(fighters[1], false, true);
              }
            }

            phaseStartTime = System.currentTimeMillis();
          }

          break;

        // One pass in state 3 turns on the clock and opens the fight.
        case 3:
          tickPending = true;
          state = 0;
          break;

        // The tally phases are health, the optional 5000 PERFECTO, hits × 100 and seconds left ×
        // 100, each drained by applyBonus. For example, 42 seconds left gives 4200, which takes 7
        // calls. Phase 5 waits 1.5 s and then finishes or resets the same way as a loss or draw.
        case 8:
          showHud = true;
          switch (phase) {
            default:
              break;

            case 1:
              // Full health (100) earns the extra 5000-point PERFECTO step, and perfectDue is
              // cleared once it is paid.
              if (fighters[0].health == 100) {
                fighters[0].perfectDue = true;
              }
              if (bonusPoints > 0) {
                applyBonus();
              } else {
                if (fighters[0].perfectDue) {
                  bonusPoints = 5000;
                }
                phase++;
                phaseStartTime = System.currentTimeMillis();
              }
              break;

            case 2:
              // Without perfectDue, phase 2 passes through at once with no 1.5 s wait.
              if (fighters[0].perfectDue) {

                if (bonusPoints > 0) {
                  applyBonus();
                } else {
                  phase++;
                  fighters[0].perfectDue = false;
                  bonusPoints = fighters[0].hitCount * 100;
                  phaseStartTime = System.currentTimeMillis();
                }
              } else {
                phase++;
                fighters[0].perfectDue = false;
                bonusPoints = fighters[0].hitCount * 100;
                phaseStartTime = System.currentTimeMillis();
              }
              break;

            case 3:
              phase = 3;

              if (bonusPoints > 0) {
                applyBonus();
              } else {
                bonusPoints = (int) timeLeft * 100;
                phase++;
                phaseStartTime = System.currentTimeMillis();
              }
              break;

            case 4:
              if (bonusPoints > 0) {
                applyBonus();
              } else {
                phase++;
                phaseStartTime = System.currentTimeMillis();
              }
              break;

            case 5:
              if (System.currentTimeMillis() - phaseStartTime > 1500L) {
                if (MainCanvas.versusMode) {
                  MainCanvas.finishRound(fighters[0], true, true);
                } else if (fighters[0].roundsWon < 2 && fighters[1].roundsWon < 2 && fighters[0].roundsWon + fighters[1].roundsWon < MainCanvas.maxRounds) {
                  reset();
                  instance.state = 2;
                  phase = 0;
                  phaseStartTime = System.currentTimeMillis();
                } else if (fighters[0].roundsWon > fighters[1].roundsWon) {
                  MainCanvas.finishRound(fighters[0], true, true);
                } else {
                  MainCanvas.finishRound(fighters[1], false, true);
                }
              }
              break;
          }
          break;

        default:
          break;
      }
      // Facing swaps once one fighter leads the other by at least 10 px. As the flip modes change,
      // fighter 1 moves 13 px left and fighter 0 13 px right, or the reverse.
      if (fighters[0].getFlipMode() == 2 && fighters[0].getX() <= fighters[1].getX() - 10) {
        fighters[0].setFlipMode(0);

        fighters[1].setPositionX(fighters[1].getX() - 13);
        fighters[0].setPositionX(fighters[0].getX() + 13);
        fighters[1].setFlipMode(2);
      } else if (fighters[0].getFlipMode() == 0 && fighters[1].getX() <= fighters[0].getX() - 10) {
        fighters[1].setFlipMode(0);

        fighters[1].setPositionX(fighters[1].getX() + 13);
        fighters[0].setPositionX(fighters[0].getX() - 13);
        fighters[0].setFlipMode(2);
      }

      // A blade is handed back only in phase 2 and only when its frame or hit box meets its own
      // fighter's. Any other blade keeps moving.
      for (int i = 0; i < blades.length; i++) {
        if (blades[i] != null) {
          if ((blades[i].phase == 2) && (rangesIntersect(fighters[i].getDrawX(), fighters[i].getFrameExtentX(), blades[i].getDrawX(), blades[i].getFrameExtentX()) || rangesOverlap(fighters[i].getHitX(), fighters[i].getHitWidth(), blades[i].getHitX(), blades[i].getHitWidth()))) {
            fighters[i].projectile = blades[i];
            blades[i] = null;
            fighters[i].projectile.phase = 0;
          } else {
            blades[i].update();
          }
        }
      }
      
    } catch (Throwable throwable) {
    }
  }

  private final void applyBonus() {
    // Points move to the score (fighters[0].bonus) only after 1.5 seconds in the phase, at most
    // 600 per call in steps of 100, so 7300 takes 13 calls. Every bonus here is a multiple of 100,
    // so it always ends at exactly 0.
    if (System.currentTimeMillis() - phaseStartTime > 1500L) {
      for (int i = 0; bonusPoints > 0 && i < 6; i++) {
        bonusPoints -= 100;
        fighters[0].bonus += 100;
      }

    }
  }

  public final void keyPressed(int keyCode) {
    // While paused, every key gets through this check; otherwise keys are ignored until
    // updateState reopens input in state 0.
    if (!paused && !acceptsInput) {
      return;
    }

    if (keyCode == Canvas.KEY_POUND) {
      setPaused(true);
    } else if (keyCode == -7) {
      // soft key while paused: leave the duel
      if (paused) {
        MainCanvas.playPendingTrack();
        acceptsInput = false;
        MainCanvas.finishRound(fighters[1], false, false);
        return;
      }
    } else if (keyCode == -6) {
      // soft key while paused: resume
      if (paused) {
        setPaused(false);
        acceptsInput = true;
      }
    } else if (keyCode == Canvas.KEY_NUM7) {
      // The '7' key sets fighter 1's health to 0.
      fighters[1].health = 0;
    }

    // Any key reaching here with input open, including the pause and resume keys above, is
    // recorded and sent to fighter 0, and input then closes for the rest of this pass.
    if (acceptsInput) {
      acceptsInput = false;
      recordKey(keyCode);

      fighters[0].setInput(keyCode);
    }

  }

  /**
   * Because each press closes input, a release arriving in the same pass as its press is dropped
   * and fighter 0 keeps that input.
   */
  public final void keyReleased(int keyCode) {
    if (acceptsInput) {
      if (fighters[0].state != 3) {
        fighters[0].setInput(-1);
      }
    }
  }

  /**
   * Shifts the {@link #keyHistory} entries back by one and stores the key code at
   * the front.
   */
  private final void recordKey(int keyCode) {
    // For example, keys A then B leave [B, A, 0, 0, 0].
    for (int i = keyHistory.length - 1; i > 0; i--) {
      keyHistory[i] = keyHistory[i - 1];
    }

    keyHistory[0] = keyCode;
  }
  /**
   * The shared duel; null until getInstance runs and again after destroy.
   */
  public static DuelScreen instance = null;
  public static byte baseSpeed = 10;
  public static byte gravity = 2;
  public Fighter fighters[] = null;
  /**
   * One slot per fighter, indexed like fighters and non-null only while that fighter's blade is
   * away from it.
   */
  public Projectile blades[] = new Projectile[2];
  private int keyHistory[] = new int[5];
  /**
   * Indexes stageTop and MainCanvas's stage color arrays, so it must be 0 to 3.
   */
  private byte stageIndex = -1;
  public Image background = null;
  public static Image shadowImage = null;
  public static Image mirroredShadow = null;
  int shadowWidth = 0,  shadowHeight = 0;
  /**
   * Milliseconds between loop passes.
   */
  public long animStep = 100L;
  private long animTime = 0L;
  /**
   * Y of the background's top edge per stage; stage 1 starts at the top of the screen.
   */
  int stageTop[] = {
    20, 0, 20, 20
  };
  boolean paused = false;
  /**
   * Static, so it outlives destroy; reset sets it to half the background width.
   */
  public static int cameraX = 0;
  public boolean acceptsInput = false;
  public boolean ended = false;
  public boolean running = true, destroyed = false;
  int flashColor = 0x0FFFFFFF;
  int bonusPoints = 0;
  boolean showHud = false;
  /**
   * Sub-step within the current state, with its start time in phaseStartTime.
   */
  byte phase = 0;
  long phaseStartTime = 0L;
  long frozenTime = 0L;
  long timerBase = 0L;
  long nextTick = 0L;
  /**
   * Seconds left in the round; 60 at reset, and 99 stops the countdown.
   */
  long timeLeft = 0L;
  boolean tickPending = false;
  /**
   * Vertical shake applied to the stage and the blade labels; shake keeps it within
   * ±shakeAmplitude.
   */
  byte shakeOffset = 0;
  byte shakeAmplitude = 4;
  byte state = 2;
  static Image backgrounds[] = new Image[4];
  int roundCount = 0;
  int lastFlash = -1;
  boolean shakeDirection = true;
}
