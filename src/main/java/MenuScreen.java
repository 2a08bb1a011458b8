/*
 * Runs the game's front-end screens: the opening splash sequence, the main menu and its submenus,
 * fighter select, a self-playing move demo, the versus intro, story text, results, record tables
 * and name entry. One shared instance runs as a Runnable whose loop ticks about every framePeriod
 * ms, advancing whichever screen `mode` selects and then requesting a repaint. render and
 * drawScreen paint from the same fields, and keyPressed changes mode, selection and related state
 * from the input thread. So these fields are shared across threads without locking. Menu bitmaps
 * come from a static cache that is filled lazily from one packed resource. dispose stops the loop
 * and drops the instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The instance is driven from two sides: run advances animation and timers, while render and
 * keyPressed are called by the canvas. The integer `mode` selects which screen both sides handle.
 */
public class MenuScreen implements Runnable, GameObject {
    /**
     * Single shared instance. getInstance creates it on demand and dispose sets it back to null.
     */
    static MenuScreen instance = null;
    /**
     * True until run finishes the splash sequence. While set, render draws only the splash and
     * keyPressed ignores navigation keys. The exit path in goBack sets it again so the closing
     * logo is drawn by the splash branch of render.
     */
    static boolean firstRun = true;
    /**
     * Width in pixels of the filled part of the splash load bar. render draws the bar only while
     * this is above 0 and splashPhase is 2.
     */
    static int loadProgress = 0;
    /**
     * Width of the load bar outline. It also centres both the fill and the outline: the fill
     * starts at screenWidth/2 - loadBarWidth/2.
     */
    static int loadBarWidth = 100;
    static int loadStep = 10;
    static int loadTotal = 0;
    /**
     * Seven slots indexed by the name-to-slot mapping in loadImage. The array is static, so
     * decoded images outlive dispose and are reused by the next instance.
     */
    static Image[] imageCache = new Image[7];
    final byte drawFlags = 17;

    public boolean running = true;
    public volatile boolean paused = false;
    /**
     * 27 entries: the 26 letters, then '<' at index 26, which name entry treats as delete.
     */
    char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '<' };
    /**
     * Starts at index 13 ('N'), the middle of the wheel. close resets it to the same value.
     */
    byte letterIndex = 13;
    /**
     * Position 0..2 in playerName that the next chosen letter fills. playerName always holds three
     * characters, with '-' marking empty positions.
     */
    byte nameCursor = 0;
    String playerName = "---";
    /**
     * Sizes every petal array. The four byte sizes below are the cell width and height that
     * paintPetals cuts from the small and large petal strips.
     */
    byte petalCount = 7;
    byte weePetalW = 12;
    byte weePetalH = 11;
    byte bigPetalW = 15;
    byte bigPetalH = 22;
    /**
     * Milliseconds between loop ticks. nextFrameTime is the deadline for the next tick.
     */
    private long framePeriod = 100L;
    private long nextFrameTime = 0L;
    /**
     * Screen selector, as dispatched in drawScreen: 0 main menu, 1 fighter select, 2 move demo, 4
     * records submenu, 5 options, 6 about, 7 credits, 8 versus intro, 9 results, 10 story, 11
     * erase confirm, 12 name entry, 13 exit confirm, 15 and 16 record tables, 17 instructions.
     */
    int mode = 0;
    /**
     * Image for the current screen, shared by every mode. Many transitions set it to null so that
     * the next draw method loads its own picture.
     */
    Image currentImage = null;
    Image weePetals = null;
    Image bigPetals = null;
    Fighter leftFighter = null;
    Fighter rightFighter = null;
    /**
     * Slot of the fighter most recently created by placeFighter or refreshLeft. refreshLeft
     * rebuilds the demo fighter when this differs from selection.
     */
    byte loadedIndex = -1;
    /**
     * True until run has built the petal arrays. keyPressed drops navigation keys while it is set.
     */
    boolean loading = true;
    /**
     * Holds the demo fighter's projectile while label 9 runs with it cleared, so that label 10 can
     * put it back.
     */
    Projectile savedWeapon = null;
    /**
     * Parallel petal arrays, each petalCount long and indexed by petal number. initPetals
     * allocates them, and paintPetals and updatePetals read them.
     */
    int[] petalY = null;
    int[] petalSpeed = null;
    int[] petalX = null;
    Image[] petalImages = new Image[petalCount];
    int[] petalFrame = null;
    int[] petalFrameStep = null;
    int pendingAction = -1;
    boolean[] petalBig = null;
    /**
     * Index into menuItems of the highlighted entry. refreshLeft also uses it as the fighter slot
     * for the move demo, which is why entering the demo sets it to 0.
     */
    byte selection = 1;
    /**
     * Fighter select cursor, 0..3, matching the four icon positions drawn by drawCharacterSelect.
     */
    byte fighterIndex = 0;
    /**
     * -1 outside the splash. 0 draws the first logo on a white fill, 1 and 2 use a black fill, and
     * 2 also allows the load bar.
     */
    byte splashPhase = -1;
    /**
     * Text being shown: the current demo label in mode 2, or the story text in mode 10. It is set
     * to null to force a reload from its source.
     */
    String typedText = null;
    /**
     * Index into leftFighter.actions for the move demo. It also selects which input the demo sends
     * in run.
     */
    byte labelIndex = 0;
    /**
     * Number of characters of typedText drawn so far. updateTyping adds one each time charDelay ms
     * have passed since lastCharTime. With charDelay 0, that is one character per tick.
     */
    int visibleChars = 0;
    int charDelay = 0;
    long lastCharTime = 0L;
    boolean disposed = false;
    /**
     * Set when the current menu's item list must be rebuilt. Each draw method that owns a menu
     * rebuilds it with setMenuItems on the next paint and then clears the flag.
     */
    boolean menuDirty = true;
    boolean pendingSwap = false;
    String[] menuItems = null;
    int[] itemY = null;
    /**
     * Vertical distance between menu items, two text lines. For example, lineHeight 12 gives 24.
     */
    int itemSpacing = 0;
    /**
     * Vertical offset of the story text. It starts at -3 and scrollStory lowers it by 2 each tick,
     * so the text moves up.
     */
    int scrollOffset = 0;
    /**
     * The menu wheel animation. selectNext and selectPrevious set scrollStep to minus or plus
     * itemSpacing/2, and run moves every item by that step each tick. scrollAccum sums the steps
     * and ends the animation after one full spacing, so each move takes two ticks. The byte casts
     * keep these right only while itemSpacing/2 is at most 127.
     */
    boolean scrolling = false;
    boolean iconsLoaded = false;
    byte scrollStep = 0;
    byte scrollAccum = 0;
    /**
     * In fighter select, idle time after which run switches to the move demo.
     */
    long pauseDuration = 10000L;
    /**
     * Minimum gap between demonstrated moves, and between demo labels, in mode 2.
     */
    long cycleDelay = 5000L;
    /**
     * How long the versus intro holds stage 1 and stages 5 to 7 before moving on.
     */
    long waitDuration = 3500L;
    /**
     * Time stamp of the last transition or key action. The pauses above are measured from it.
     */
    long lastActionTime = 0L;
    /**
     * Input given to a freshly created demo fighter.
     */
    int lastKey = Canvas.KEY_NUM6;
    int splashY = 0;
    /**
     * Value returned by MainCanvas.drawText for the story or instructions. scrollStory multiplies
     * it by lineHeight+4, so it is used as a line count there.
     */
    int textHeight = 0;
    /**
     * Versus intro step, 0 to 8. drawVersusScreen draws more as it grows, and run calls startDuel
     * on 8.
     */
    byte stage = 0;
    /**
     * X position of the Versus image. It starts off screen at -20 and is snapped to the centre at
     * stage 1.
     */
    int versusX = -20;
    boolean flashing = false;
    /**
     * Last colour used for the flashing versus background. Its starting value is neither 16777215
     * nor 0, so the first flash frame uses 16777215.
     */
    int flashColor = 268435455;
    /**
     * Scroll position for the text screens. keyPressed keeps it within 0..scrollMax, and the draw
     * methods set scrollMax from the measured text.
     */
    int scrollPos = 0;
    int scrollMax = 0;

    /**
     * Returns the shared instance, creating it on first use. Every call clears disposed and calls
     * close, so the caller gets fresh fighters, versus stage, pause and name entry state. mode,
     * selection and the image cache are kept.
     */
    public static final MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }

        instance.disposed = false;
        instance.close();
        return instance;
    }

    /**
     * Reads MainCanvas.lineHeight, so that value must already be set when getInstance is first
     * called.
     */
    private MenuScreen() {
        itemSpacing = MainCanvas.lineHeight * 2;
    }

    /**
     * serviceRepaints blocks until the queued paint has run. Loop ticks therefore wait for the
     * frame they asked for.
     */
    public final void refreshCanvas() {
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();
    }

    /**
     * Resets the fields that must not carry over between visits. The fighters are dropped without
     * release, unlike the transitions in run and keyPressed.
     */
    public final void close() {
        leftFighter = null;
        rightFighter = null;
        stage = 0;
        paused = false;
        letterIndex = 13;
        nameCursor = 0;
        playerName = "---";
        lastActionTime = 0L;
        flashing = false;
    }

    public final void showNotify() {
    }

    /**
     * Only key code -6 in keyPressed clears this again.
     */
    public final void hideNotify() {
        paused = true;
    }

    /**
     * Plays the splash once per firstRun, then ticks until running is cleared or disposed is set.
     * Every Throwable, including InterruptedException from the sleeps, ends the thread silently
     * through the outer catch.
     */
    public final void run() {
        try {
            // Two logos are shown for 2 s each, then Splash.png is centred while
            // DuelScreen.loadShadows runs.
            if (firstRun) {
                MainCanvas.instance.loadSounds();
                splashPhase = 0;
                currentImage = loadImage("dbi_colour.png");
                // Centres the logo vertically. For example, screenHeight 320 and image height 100
                // give 110.
                splashY = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2;
                refreshCanvas();
                Thread.sleep(2000L);
                splashPhase = 1;
                currentImage = null;
                currentImage = loadImage("snk_logo.png");
                splashY = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2;
                refreshCanvas();
                Thread.sleep(2000L);
                splashPhase = 2;
                currentImage = null;
                currentImage = loadImage("Splash.png");
                splashY = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2;
                // Loading runs while phase 2 is on screen, which is when the load bar may appear.
                // Setting -1 afterwards turns the fill black and hides the bar for the slide.
                DuelScreen.loadShadows();
                splashPhase = -1;

                // slide the splash image up to the top
                while (splashY > 0) {
                    // One pixel per 50 ms. For example, from splashY 110 the slide takes 110
                    // steps, about 5.5 s.
                    --splashY;
                    refreshCanvas();
                    Thread.sleep(50L);
                }

                // Together with loading below, clearing this lets keyPressed act.
                firstRun = false;
            }

            if (9 != mode) {
                // In results mode the menu music is not started here.
                MainCanvas.instance.playMusic(true);
            }

            // The petal arrays must exist before loading is cleared, because keyPressed accepts
            // keys from then on.
            initPetals();
            loading = false;

            // Runs until dispose or the exit path clears running. disposed is checked again after
            // the music calls, so a dispose during them stops the thread before any state is
            // touched.
            while (running) {
                if (disposed) {
                    return;
                }

                // While paused or hidden, none of the tick runs, so timers and animations do not
                // move.
                if (!paused && MainCanvas.instance.isShown()) {
                    // The music restarts when players[5] is not the current player, or when it has
                    // not started.
                    if (MainCanvas.soundOn && 9 != mode) {
                        if (MainCanvas.players[5] != MainCanvas.currentPlayer) {
                            MainCanvas.instance.playMusic(true);
                        } else if (MainCanvas.currentPlayer.getState() != Player.STARTED) {
                            MainCanvas.instance.playMusic(true);
                        }
                    }

                    if (disposed) {
                        return;
                    }

                    long now = System.currentTimeMillis();
                    // If the deadline has already passed, it is pushed to now+1. The sleep then
                    // lasts at least 1 ms and missed frames are not caught up. For example, now
                    // 1000 and deadline 950 give a 1 ms sleep and a next deadline of 1101.
                    if (now > nextFrameTime) {
                        nextFrameTime = now + 1L;
                    }

                    try {
                        if (Thread.currentThread() != null) {
                            Thread.sleep(nextFrameTime - now);
                        }
                    } catch (Throwable e) {
                    }

                    nextFrameTime += framePeriod;
                    int slot = 0;
                    // Items that pass a threshold wrap to the other end of the list, so the menu
                    // scrolls as an endless wheel.
                    if (scrolling) {
                        int item;
                        int next;
                        // Upward move, from selectNext. Items are walked forward so that item-1
                        // has already moved when an item wraps behind it. An item that would go
                        // above mid-screen re-enters below the last item.
                        if (scrollStep <= 0) {
                            for (item = 0; item < itemY.length; ++item) {
                                next = itemY[item] + scrollStep;
                                if (next < MainCanvas.screenHeight / 2 && scrollStep <= 0) {
                                    if (item == 0) {
                                        // Item 0 is handled before the last item has moved this
                                        // tick, so it goes half a spacing below the last item's
                                        // current position. That is one spacing below where the
                                        // last item lands after its own step. For example, with
                                        // spacing 20 and the last item at 200: item 0 goes to 210
                                        // and the last item moves to 190.
                                        itemY[item] = itemY[itemY.length - 1] - itemSpacing / 2 + itemSpacing;
                                    } else {
                                        // Placed one spacing below its predecessor, which has
                                        // already taken its step this tick.
                                        itemY[item] = itemY[item - 1] + itemSpacing;
                                    }
                                } else {
                                    itemY[item] = next;
                                }
                            }
                        } else {
                            // Downward move, from selectPrevious, mirrored. Items are walked
                            // backwards, and an item that would pass the bottom of the screen
                            // re-enters above item 0.
                            for (item = itemY.length - 1; item >= 0; --item) {
                                next = itemY[item] + scrollStep;
                                if (next > MainCanvas.screenHeight && scrollStep >= 0) {
                                    if (item == itemY.length - 1) {
                                        itemY[item] = itemY[0] + itemSpacing / 2 - itemSpacing;
                                    } else {
                                        itemY[item] = itemY[item + 1] - itemSpacing;
                                    }
                                } else {
                                    itemY[item] = next;
                                }
                            }
                        }
                    }

                    // When the wheel is idle, scrollStep is 0, so the sum stays 0. For example,
                    // with spacing 24 the step is 12, and the second tick reaches 24 and stops the
                    // animation.
                    scrollAccum = (byte) (scrollAccum + scrollStep);
                    if (scrollAccum >= itemSpacing || scrollAccum <= -itemSpacing) {
                        scrollAccum = 0;
                        scrollStep = 0;
                        scrolling = false;
                    }

                    // Fighter select left idle for pauseDuration starts the demo. Keys 4 and 6
                    // refresh lastActionTime and so postpone it.
                    if (mode == 1 && leftFighter != null) {
                        leftFighter.update();
                        if (System.currentTimeMillis() - lastActionTime > pauseDuration) {
                            mode = 2;
                            leftFighter.setPositionX(50);
                            // Places the fighter so that the bottom of its frame sits at y 185.
                            // For example, frameHeight 80 gives y 105.
                            leftFighter.setY(185 - leftFighter.frameHeight);
                            leftFighter.setInput(lastKey);
                            lastActionTime = System.currentTimeMillis();
                            updateTyping();
                        }
                    }

                    // When the current stage has no story text, the story ends. Old fighters are
                    // released and the versus intro starts with the slot derived from stageTier.
                    if (mode == 10) {
                        if (storyText() == null) {
                            lastActionTime = System.currentTimeMillis();
                            mode = 8;
                            stage = 0;
                            byte group = MainCanvas.stageTier();
                            if (null != leftFighter) {
                                leftFighter.release();
                            }

                            if (null != rightFighter) {
                                rightFighter.release();
                            }

                            leftFighter = null;
                            rightFighter = null;
                            MainCanvas.playerSlot = -2;
                            currentImage = null;
                            menuDirty = true;
                            typedText = null;
                            MainCanvas.setPlayerSlot(group);
                        } else {
                            scrollStory();
                        }
                    } else if (mode == 8) {
                        // Stage 1 snaps the Versus image to the horizontal centre in one tick. The
                        // next check finds it centred and advances.
                        if (stage == 1) {
                            if (versusX >= MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2) {
                                ++stage;
                                lastActionTime = System.currentTimeMillis();
                            } else {
                                versusX = MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2;
                                refreshCanvas();
                            }
                        }

                        // Stages 0, 2, 3 and 4 advance every 1.5 s. Stage 1 and stages 5 to 8 wait
                        // waitDuration. They also hold while the lazily drawn fighters do not
                        // exist yet: the left one, and from stage 3 the right one. For example,
                        // stages 5 to 8 take 3.5 s each.
                        if (2 != stage && 0 != stage && 3 != stage && 4 != stage) {
                            if (System.currentTimeMillis() - lastActionTime > waitDuration) {
                                if (leftFighter == null || stage >= 3 && rightFighter == null) {
                                    Thread.yield();
                                } else {
                                    ++stage;
                                    lastActionTime = System.currentTimeMillis();
                                }
                            }
                        } else if (System.currentTimeMillis() - lastActionTime > 1500L) {
                            ++stage;
                            lastActionTime = System.currentTimeMillis();
                        }

                        if (leftFighter != null) {
                            leftFighter.update();
                        }

                        if (rightFighter != null) {
                            rightFighter.update();
                        }

                        // The duel starts from here. This branch runs every tick while mode 8 and
                        // stage 8 remain.
                        if (stage == 8) {
                            MainCanvas.instance.startDuel();
                        }
                    } else if (mode == 2 && leftFighter != null) {
                        try {
                            // After the last label, the demo moves to the next fighter slot,
                            // wrapping after the last name. For example, with 4 names, slot 3 goes
                            // to 0.
                            if (labelIndex >= leftFighter.actions.length) {
                                labelIndex = 0;
                                typedText = null;
                                int nextSlot = leftFighter.slot;
                                ++nextSlot;
                                if (nextSlot == MainCanvas.fighterNames.length) {
                                    nextSlot = 0;
                                }

                                savedWeapon = null;
                                // This bypasses refreshLeft's loadedIndex tracking, so the cycled
                                // fighter is not rebuilt on the next paint.
                                leftFighter = MainCanvas.instance.createFighter(true, nextSlot);
                                leftFighter.setPositionX(20);
                                leftFighter.setY(185 - leftFighter.frameHeight);
                            }
                        } catch (Throwable e) {
                        }

                        updateTyping();
                        // A move is sent only after cycleDelay has passed and while the fighter is
                        // in state 0 or 3. Each label thus gets one demonstration.
                        if (System.currentTimeMillis() - lastActionTime > cycleDelay
                                && (leftFighter.state == 0 || leftFighter.state == 3)) {
                            // demonstrate the move described by the current label
                            switch (labelIndex) {
                                case 0:
                                    leftFighter.setInput(Canvas.KEY_NUM6);
                                    break;
                                case 1:
                                    leftFighter.setInput(Canvas.KEY_NUM4);
                                    break;
                                case 2:
                                    leftFighter.knockbackTime = 0;
                                    // Labels 2 to 4 first clear knockback and put the fighter back
                                    // on the y 185 baseline, so the move starts from the ground.
                                    leftFighter.baseY = 185 - leftFighter.frameHeight;
                                    leftFighter.setInput(Canvas.KEY_NUM2);
                                    break;
                                case 3:
                                    leftFighter.knockbackTime = 0;
                                    leftFighter.baseY = 185 - leftFighter.frameHeight;
                                    leftFighter.setInput(Canvas.KEY_NUM3);
                                    break;
                                case 4:
                                    leftFighter.knockbackTime = 0;
                                    leftFighter.baseY = 185 - leftFighter.frameHeight;
                                    leftFighter.setInput(Canvas.KEY_NUM1);
                                    break;
                                case 5:
                                    leftFighter.knockbackTime = 0;
                                    leftFighter.setInput(Canvas.KEY_NUM8);
                                    break;
                                case 10:
                                    // Label 9 saved the weapon and cleared it. It is restored here
                                    // before the dash.
                                    if (leftFighter.projectile == null) {
                                        leftFighter.projectile = savedWeapon;
                                    }

                                    leftFighter.tryDash();
                                    break;
                                case 11:
                                    if (leftFighter.getX() > MainCanvas.screenWidth / 2 && leftFighter.flipMode == 0) {
                                        leftFighter.flipMode = 2;
                                    }

                                    leftFighter.tryBackstep();
                                    break;
                                default:
                                    break;
                            }

                            lastActionTime = System.currentTimeMillis();
                            // Labels 6 to 9 are sent only if the first switch left the fighter in
                            // state 0 or 3. Labels 7 and 8 send a first input and update once so
                            // it registers before key 9 follows.
                            if (leftFighter.state == 0 || leftFighter.state == 3) {
                                switch (labelIndex) {
                                    case 6:
                                        leftFighter.setInput(Canvas.KEY_NUM5);
                                        break;
                                    case 7:
                                        leftFighter.setInput(Canvas.KEY_NUM8);
                                        leftFighter.update();
                                        leftFighter.setInput(Canvas.KEY_NUM9);
                                        break;
                                    case 8:
                                        leftFighter.setInput(-1);
                                        leftFighter.update();
                                        leftFighter.setInput(Canvas.KEY_NUM9);
                                        break;
                                    case 9:
                                        if (savedWeapon == null) {
                                            savedWeapon = leftFighter.projectile;
                                        }

                                        leftFighter.projectile = null;
                                        leftFighter.setInput(Canvas.KEY_NUM5);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Advances the demo fighter once per tick, after any input above.
                        leftFighter.update();
                    } else if (mode == 9) {
                        if (leftFighter != null) {
                            leftFighter.update();
                        }
                    } else if (weePetals != null) {
                        // In every other mode, petals animate once initPetals has loaded them.
                        updatePetals();
                    }

                    // Repaints only while the canvas is shown. A tick that ends hidden is not
                    // drawn.
                    if (MainCanvas.instance.isShown()) {
                        refreshCanvas();
                    }
                }
                // The loop sets no pause: hideNotify pauses a hidden canvas, and a pause set here
                // from a stale isShown() could undo a resume key pressed just after the canvas
                // came back.
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Moves the story up 2 px per tick and reloads the splash to measure it. Once the estimated
     * bottom of the text, from textHeight lines of lineHeight+4, rises to screenHeight minus the
     * splash height, a key 5 press is faked to end the story. For example, screenHeight 320,
     * splash 100, lineHeight 12 and 10 lines end it once scrollOffset reaches -360, after 179
     * ticks from -3.
     */
    public final void scrollStory() {
        if (typedText != null) {
            currentImage = loadImage("Splash.png");
            scrollOffset -= 2;
            int start = MainCanvas.screenHeight + currentImage.getHeight();
            if (textHeight * (MainCanvas.lineHeight + 4) + scrollOffset + start > MainCanvas.screenHeight
                    - currentImage.getHeight()) {
                lastCharTime = System.currentTimeMillis();
            } else {
                keyPressed(Canvas.KEY_NUM5);
            }
        }

    }

    /**
     * Typewriter for the demo labels. The first call loads the label, later calls add one
     * character per charDelay, and a fully shown label moves to the next once cycleDelay has
     * passed and the fighter is in state 0 or 3. A labelIndex past the end of actions throws
     * inside, and the catch drops it. The mode 2 branch of run then wraps labelIndex to 0.
     */
    public final void updateTyping() {
        try {
            if (leftFighter == null) {
                return;
            }

            if (typedText == null) {
                typedText = leftFighter.actions[labelIndex];
            } else if (visibleChars == leftFighter.actions[labelIndex].length()) {
                if (System.currentTimeMillis() - lastActionTime > cycleDelay
                        && (leftFighter.state == 0 || leftFighter.state == 3)) {
                    visibleChars = 0;
                    ++labelIndex;
                }

                typedText = leftFighter.actions[labelIndex];
            } else if (System.currentTimeMillis() - lastCharTime > charDelay) {
                ++visibleChars;
                lastCharTime = System.currentTimeMillis();
            }
        } catch (Throwable e) {
        }

    }

    public final void render(Graphics graphics) {
        try {
            // 16777215 is white and 0 is black. The first logo sits on white and the later splash
            // phases on black.
            if (firstRun) {
                if (splashPhase == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }

                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (currentImage != null) {
                    graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, splashY,
                            Graphics.TOP | Graphics.LEFT);
                }

                if (splashPhase == 2 && 0 < loadProgress) {
                    graphics.setColor(-52480);
                    // Fill and outline share a left edge centred on loadBarWidth. The outline is
                    // one pixel larger on each side.
                    graphics.fillRoundRect(MainCanvas.screenWidth / 2 - loadBarWidth / 2, MainCanvas.screenHeight - 30,
                            loadProgress, 20, 10, 10);
                    graphics.setColor(-1);
                    graphics.drawRoundRect(MainCanvas.screenWidth / 2 - loadBarWidth / 2 - 1,
                            MainCanvas.screenHeight - 31, loadBarWidth + 2, 22, 10, 10);
                }
            } else {
                if (disposed) {
                    return;
                }

                // While paused, a black screen with the pause text and a single soft-key label
                // replaces the current mode.
                if (!paused) {
                    drawScreen(graphics);
                } else {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    MainCanvas.drawTextAt(graphics, "PAUSA",
                            MainCanvas.screenWidth / 2 - MainCanvas.measureText("PAUSA") / 2,
                            MainCanvas.screenHeight / 2 - MainCanvas.lineHeight / 2, true);
                    MainCanvas.drawHud(graphics, "CONTINUAR", null);
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Clears to black, then draws the screen for mode. Modes 3 and 14 draw only the black fill.
     */
    public final void drawScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        switch (mode) {
            case 0:
                drawMainMenu(graphics);
                break;
            case 1:
                drawCharacterSelect(graphics);
                break;
            case 2:
                drawMoveDemo(graphics);
                break;
            case 4:
                drawModeMenu(graphics);
                break;
            case 5:
                drawOptions(graphics);
                break;
            case 6:
                drawAbout(graphics);
                break;
            case 7:
                drawCredits(graphics);
                break;
            case 8:
                drawVersusScreen(graphics);
                break;
            case 9:
                drawResults(graphics);
                break;
            case 10:
                drawStory(graphics);
                break;
            case 11:
                drawEraseConfirm(graphics);
                break;
            case 12:
                drawNameEntry(graphics);
                break;
            case 13:
                drawExitConfirm(graphics);
                break;
            case 15:
                drawRecords(graphics, MainCanvas.rankScores, MainCanvas.rankNames, "MODO HIST.");
                break;
            case 16:
                drawRecords(graphics, MainCanvas.versusRankScores, MainCanvas.versusRankNames, "MODO SUPERV.");
                break;
            case 17:
                drawInstructions(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the previous, current and next letter of the wheel and the three-character name. The
     * vertical positions of these texts are computed from screenWidth.
     */
    private final void drawNameEntry(Graphics graphics) {
        paintPetals(graphics);
        currentImage = loadImage("Splash.png");
        graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        MainCanvas.drawTextAt(graphics, "Nombre", MainCanvas.screenWidth / 2 - MainCanvas.measureText("Nombre") / 2,
                MainCanvas.screenWidth / 2, true);
        // previous, current and next letter of the wheel
        char[] shown = new char[3];
        // The wheel wraps. At index 0 the previous letter is '<', and at the last index (the '<')
        // the next letter is 'A'.
        if (letterIndex == 0) {
            shown[0] = '<';
            shown[1] = 'A';
            shown[2] = 'B';
        } else if (letterIndex == letters.length - 1) {
            shown[0] = 'Z';
            shown[1] = '<';
            shown[2] = 'A';
        } else {
            shown[0] = letters[letterIndex - 1];
            shown[1] = letters[letterIndex];
            shown[2] = letters[letterIndex + 1];
        }

        MainCanvas.drawText(graphics, 2, 0, "" + shown[0],
                MainCanvas.screenWidth / 2 - MainCanvas.measureText("" + shown[0]) / 2 - 10,
                MainCanvas.screenWidth / 2 + 39, false);
        MainCanvas.drawTextAt(graphics, "" + shown[1],
                MainCanvas.screenWidth / 2 - MainCanvas.measureText("" + shown[1]) / 2,
                MainCanvas.screenWidth / 2 + 36, true);
        MainCanvas.drawText(graphics, 2, 0, "" + shown[2],
                MainCanvas.screenWidth / 2 - MainCanvas.measureText("" + shown[2]) / 2 + 10,
                MainCanvas.screenWidth / 2 + 39, false);
        MainCanvas.drawText(graphics, 2, 0, playerName, MainCanvas.screenWidth / 2 - MainCanvas.measureText(playerName) / 2,
                MainCanvas.screenWidth / 2 + 57, true);
    }

    /**
     * The text starts at screenHeight + scrollOffset, so it enters from the bottom and is clipped
     * to the area below mid-screen minus 20. The drawn height goes to textHeight for scrollStory.
     */
    private final void drawStory(Graphics graphics) {
        try {
            currentImage = loadImage("Splash.png");
            graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
            if (typedText == null) {
                typedText = storyText();
            }

            graphics.setClip(0, MainCanvas.screenHeight / 2 - 20, MainCanvas.screenWidth,
                    MainCanvas.screenHeight - (MainCanvas.screenHeight / 2 - 20));
            textHeight = MainCanvas.drawText(graphics, 5, 0, typedText, 0, MainCanvas.screenHeight + scrollOffset, true);
            splashY = 0;
        } catch (Throwable e) {
        }

    }

    /**
     * Story text for the current MainCanvas.stage. null means the stage has no story, and run and
     * keyPressed treat that as going straight to the versus intro. Stage 0 picks its text from
     * hasSave. Stage 3 breaks out to the shared text after the switch.
     */
    private final String storyText() {
        switch (MainCanvas.stage) {
            case 0:
                if (!MainCanvas.hasSave) {
                    return "Un nuevo mal acecha. Una sombra tenebrosa amenaza desde el este \t para atormentar a las almas de los samurai, que se alzan una vez más para desafiar al enemigo y afrontar la que será su última batalla. La batalla contra el mal ha comenzado. \t \tUn samurai no teme a la muerte;\tlucha por salir victorioso sobre el mal,\ty sólo vive para...\t\taniquilar al enemigo.";
                }
                if (MainCanvas.hasSave) {
                    return "Presiento una sombra acercándose. El tiempo se agota, debo prepararme para la batalla contra los que han osado retarme. ¡A mí los contendientes!";
                }
                break;
            case 3:
                break;
            case 4:
                return "La sombra de la muerte está cerca pero sé que los dioses están de mi parte. Mi belleza y mis encantos me darán la victoria. ¡La victoria es mía!";
            case 7:
                return "¡Vencí! Incluso ahora presiento que un poderoso mal se esconde bajo mi belleza. Ha llegado el momento de la verdad. ¡La victoria es nuestra!";
            case 8:
                return "La propagación del mal continúa, pero la justicia está ganando terreno. ¿Te asusto? Las apariencias engañan. Lucho por la justicia y triunfaré.";
            case 11:
                return "¿Qué es esta pena que siento desde lo más profundo? La muerte se cierne sobre mí. Ponte de mi lado y combate esta amargura interna. ¡Al ataque!";
            case 12:
                return "Las aguas vuelven a su cauce. ¡No hay poder maligno que se resista a los samurai! Debo afilar mi espada e incorporarme a la batalla. ¡En guardia!";
            case 15:
                return "El odio y la ira me invaden, pero debo continuar. ¡Mi alma encontrará por fin la paz con la velocidad y el poder de mi espada!";
            case 16:
                return "He derrotado a mi lado oscuro y nos hemos hecho uno. Ahora debo arrojar toda mi furia contra lo que queda de oscuridad y... ¡tengo que derrotarla!";
            case 19:
                return "¡Acabemos con el mal! Los dioses son poderosos. Me fortalecerán para echar a la sombra de la muerte de este valle. ¡Adelante!";
            case 22:
                return "La otra vida no es para mí. Me rebelaré contra mi otro yo maligno. Vamos a ver quién gana, el bien o el mal...";
            case 25:
                return "He erradicado el mal de mi alma, ahora me enfrentaré a los guerreros que aún quedan entre las sombras. ¡La victoria está cerca! ¡Ha llegado nuestra hora!";
            case 28:
                return "¡El bien ha triunfado! Los samurai vuelven a casa tras una dura batalla. Pero mientras cantan victoria, nuevos enemigos surgen de las sombras. Se prepara un complot de destrucción masiva inimaginable y una vez más el poder oscuro resurge del este.\tLos samurai no tendrán mucho tiempo para dormirse en los laureles...";
            default:
                return null;
        }

        return "Me he ganado el derecho a enfrentarme a mi lado oscuro. Me espera la batalla más dura de mi vida. Debo enfrentarme a poderes ocultos. ¡Ya estoy preparado!";
    }

    private final void drawEraseConfirm(Graphics graphics) {
        // Six alternating entries give the wheel a neighbour above and below the highlighted
        // answer. Entry arrives here with selection 1, so NO is highlighted first.
        MainCanvas.drawText(graphics, 2, 0, "¿Seguro que quieres borrar la última historia?", 0, 10, true);
        if (menuDirty) {
            setMenuItems(new String[] { "SÍ", "NO", "SÍ", "NO", "SÍ", "NO" }, false);
            menuDirty = false;
        }

        paintMenuItems(graphics);
    }

    private final void drawExitConfirm(Graphics graphics) {
        MainCanvas.drawText(graphics, 2, 0, "¿Seguro que quieres abandonar?", 0, 10, true);
        if (menuDirty) {
            setMenuItems(new String[] { "SÍ", "NO", "SÍ", "NO", "SÍ", "NO" }, false);
            menuDirty = false;
        }

        paintMenuItems(graphics);
    }

    public final void drawMoveDemo(Graphics graphics) {
        // The demo background is loaded once and kept until goBack clears currentImage.
        if (currentImage == null) {
            currentImage = DuelScreen.loadBackground(0);
        }

        graphics.setColor(MainCanvas.fighterColors[0]);
        // Fills the bands above and below the centred background with the first fighter palette
        // colours.
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2);
        graphics.setColor(MainCanvas.fighterAccents[0]);
        graphics.fillRect(0, MainCanvas.screenHeight / 2 + currentImage.getHeight() / 2, MainCanvas.screenWidth,
                MainCanvas.screenHeight - (MainCanvas.screenHeight / 2 + currentImage.getHeight() / 2));
        graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2,
                MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        leftFighter = refreshLeft(graphics, leftFighter);
        if (typedText != null) {
            // Only the first visibleChars characters are drawn, which gives the typewriter effect.
            MainCanvas.drawText(graphics, 2, 0, typedText.substring(0, visibleChars), 4, 5, true);
        }

        if (leftFighter != null) {
            graphics.setColor(MainCanvas.fighterShades[leftFighter.slot]);
            MainCanvas.drawTextAt(graphics, leftFighter.name.toUpperCase(),
                    MainCanvas.screenWidth / 2 - MainCanvas.measureText(leftFighter.name) / 2, MainCanvas.screenHeight - 20,
                    true);
        }
    }

    /**
     * While flashing is set, the background switches between white and black on every paint.
     */
    public final void drawVersusScreen(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (!flashing) {
            graphics.setColor(0);
        } else {
            flashColor = flashColor == 16777215 ? 0 : 16777215;
            graphics.setColor(flashColor);
        }

        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        try {
            int quoteIndex = 0;
            boolean rightNormal = true;
            boolean leftNormal = true;
            if (!MainCanvas.isNormalStage()) {
                leftNormal = false;
            }

            // When player and CPU share a slot, the right fighter shows quote 1 instead of quote
            // 0.
            if (MainCanvas.playerSlot == MainCanvas.cpuSlot) {
                quoteIndex = 1;
            }

            if (!MainCanvas.isCpuNormal()) {
                rightNormal = false;
            }

            // later stages fall through to draw everything the earlier stages draw
            switch (stage) {
                case 0:
                    break;
                case 7:
                case 8:
                    // Stages 7 and 8 also turn on the flashing background, then draw everything
                    // stages 2 to 6 draw.
                    flashing = true;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    rightFighter = placeFighter(rightFighter, 2, rightNormal, graphics, MainCanvas.screenWidth - 75,
                            MainCanvas.screenHeight - 90, MainCanvas.cpuSlot);
                    // If there is no right fighter, the paint stops here and the left side is not
                    // drawn this frame.
                    if (rightFighter == null) {
                        return;
                    }

                    rightFighter.flipMode = 2;
                    // Up to stage 5 the CPU fighter's name is shown. From stage 6 its quote is
                    // shown instead.
                    if (stage > 5) {
                        MainCanvas.drawWrapped(graphics, rightFighter.quotes[quoteIndex], 2,
                                MainCanvas.screenHeight / 2 + 3, MainCanvas.screenWidth - rightFighter.width + 15);
                    } else {
                        MainCanvas.drawTextAt(graphics, rightFighter.name.toUpperCase(), 2,
                                MainCanvas.screenHeight / 2 + 10, true);
                    }
                // Stage 1 draws only the Versus image. Stages 2 to 8 reach here by fall-through.
                case 1:
                    if (currentImage == null) {
                        currentImage = loadImage("Versus.png");
                    }

                    graphics.drawImage(currentImage, versusX, MainCanvas.screenHeight / 2 - currentImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    // Stages above 8 draw nothing but the background.
                    return;
            }

            // The left fighter is drawn in every stage from 0 to 8. Above stage 4 its first quote
            // replaces the name.
            leftFighter = placeFighter(leftFighter, 0, leftNormal, graphics, 0, 0, MainCanvas.playerSlot);
            if (leftFighter != null) {
                if (stage > 4) {
                    MainCanvas.drawWrapped(graphics, leftFighter.quotes[0], leftFighter.frameWidth - 20, 8,
                            MainCanvas.screenWidth - leftFighter.frameWidth + 20);
                    return;
                }

                MainCanvas.drawTextAt(graphics, leftFighter.name.toUpperCase(), leftFighter.frameWidth, 8, true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Four icons are cut from Icons.png: frame 0 for slot 0, frames 3, 1 and 2 for slots 1 to 3,
     * and frame 4 as the padlock. The gap splits the leftover width into five. For example, width
     * 240 and icon width 50 give 240 % 200 = 40 and a gap of 8, so the icons sit at x 8, 66, 124
     * and 182. The two middle icons sit 10 px higher.
     */
    public final void drawCharacterSelect(Graphics graphics) {
        if (!iconsLoaded) {
            try {
                currentImage = loadImage("Icons.png");
                iconsLoaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (menuDirty) {
            setMenuItems(new String[] { "ELEGIR LUCHADOR", "ATRÁS", "ELEGIR LUCHADOR", "ATRÁS" }, false);
            menuDirty = false;
        }

        paintMenuItems(graphics);
        // The icon sheet is cut into MainCanvas.iconCount frames of equal width.
        int iconWidth = currentImage.getWidth() / MainCanvas.iconCount;
        int gap = MainCanvas.screenWidth % (iconWidth * 4) / 5;
        int x = gap;
        drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 0, 0, x,
                MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 21);
        x += iconWidth + gap;
        // locked fighters show the padlock icon (frame 4)
        if (MainCanvas.stage <= 3 && !MainCanvas.finished) {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 4, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 31);
        } else {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 3, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 31);
        }

        x += iconWidth + gap;
        if (MainCanvas.stage <= 7 && !MainCanvas.finished) {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 4, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 31);
        } else {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 1, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 31);
        }

        x += iconWidth + gap;
        if (MainCanvas.stage <= 11 && !MainCanvas.finished) {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 4, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 21);
        } else {
            drawClipped(graphics, currentImage, iconWidth, currentImage.getHeight(), iconWidth * 2, 0, x,
                    MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 21);
        }

        MainCanvas.drawTextAt(graphics, MainCanvas.fighterNames[fighterIndex].toUpperCase(),
                MainCanvas.screenWidth / 2 - MainCanvas.measureText(MainCanvas.fighterNames[fighterIndex]) / 2, 0, true);
        drawCursor(graphics, gap, iconWidth, currentImage.getHeight());
    }

    /**
     * Five rectangles offset by one pixel make a three-pixel-wide outline. Its y matches the
     * raised position of icons 1 and 2.
     */
    public final void drawCursor(Graphics graphics, int gap, int width, int height) {
        int x = gap + fighterIndex * (width + gap);
        int y = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 21;
        if (fighterIndex == 1 || fighterIndex == 2) {
            y = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2 - 31;
        }

        graphics.setColor(16751113);
        graphics.drawRect(x - 1, y, width, height);
        graphics.drawRect(x + 1, y, width, height);
        graphics.drawRect(x, y - 1, width, height);
        graphics.drawRect(x, y + 1, width, height);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws whatever currentImage holds. The RÉCORDS entry leaves it unchanged, so it still holds
     * the splash loaded by drawMainMenu.
     */
    public final void drawModeMenu(Graphics graphics) {
        if (menuDirty) {
            setMenuItems(new String[] { "MODO HIST.", "MODO SUPERV.", "ATRÁS", "MODO HIST.", "MODO SUPERV.", "ATRÁS" },
                    false);
            menuDirty = false;
        }

        menuDirty = false;
        graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        paintMenuItems(graphics);
    }

    /**
     * One centred row per score, starting one line plus 10 px below the title. names must be at
     * least as long as scores.
     */
    public final void drawRecords(Graphics graphics, int[] scores, String[] names, String title) {
        paintPetals(graphics);
        MainCanvas.drawTextAt(graphics, title, MainCanvas.screenWidth / 2 - MainCanvas.measureText(title) / 2, 0, true);
        int top = MainCanvas.lineHeight + 10;

        for (int row = 0; row < scores.length; ++row) {
            String line = names[row] + " " + scores[row];
            MainCanvas.drawText(graphics, 2, 0, line, MainCanvas.screenWidth / 2 - MainCanvas.measureText(line) / 2,
                    row * MainCanvas.lineHeight + top, true);
        }

    }

    public final void drawAbout(Graphics graphics) {
        paintPetals(graphics);
        MainCanvas.drawTextAt(graphics, "ACERCA DE", MainCanvas.screenWidth / 2 - MainCanvas.measureText("ACERCA DE") / 2, 0,
                true);
        int top = MainCanvas.lineHeight + 10;
        graphics.setClip(0, top, MainCanvas.screenWidth, MainCanvas.screenHeight - top);
        // scrollPos is passed to MainCanvas.drawText. While it is 0, the returned value minus 7
        // becomes scrollMax. For example, a return of 12 allows 5 scroll steps.
        int height = MainCanvas.drawText(graphics, 2, scrollPos,
                "Samurai ShodownTM es una marca registrada de Example Games Corp. Todos los derechos reservados.\tPublicado y desarrollado por Example Studio Ltd.\tAsistencia al cliente: support@studio.example \t0.1.1",
                0, top, true);
        if (scrollPos == 0) {
            int max = height - 7;
            if (max > 0) {
                scrollMax = max;
            }
        }

    }

    public final void drawInstructions(Graphics graphics) {
        int top = MainCanvas.lineHeight + 10;
        // The same scroll limit as drawAbout, but without petals, title or clipping. The measured
        // value is kept in textHeight.
        textHeight = MainCanvas.drawText(graphics, 10, scrollPos,
                "Menú: 2 para subir, 8 para bajar y 5 para seleccionar o volver al menú.\tAvanza en el modo Historia para desbloquear personajes en el modo Supervivencia. Pausa: pulsa # para detener el juego. \t\tBARRA DE ENERGÍA\t------------\tSe llena con cada golpe encajado a tu oponente y parpadea cuando está llena. Durante este estado cualquier movimiento especial doblará el daño.\t\tMOVIMIENTOS ESPECIALES\t-------------\t\tHaohmaru\tPulsa 4,5 y 4 para dar el sablazo Luna creciente.\tPulsa 8, 9 y dos veces 6 para usar el huracán.\t\tNakoruru\tPulsa 2, 5 y 6 para dar un ataque con salto grande.\tPulsa 6, 9 y 6 otra vez para dar un ataque con salto.\t\tGen-An\tPulsa 5 y dos veces 4 para usar la sierra.\tPulsa 5, 4 y 6 para usar la nube venenosa.\t\t Charlotte\tPulsa 5, 8, 8 de nuevo y 5 para activar el poder de graduación.\tPulsa 8, 5 y 4 para activar el salpicador.",
                0, top, true);
        if (scrollPos == 0) {
            int max = textHeight - 7;
            if (max > 0) {
                scrollMax = max;
            }
        }

    }

    public final void drawCredits(Graphics graphics) {
        paintPetals(graphics);
        MainCanvas.drawTextAt(graphics, "CRÉDITOS", MainCanvas.screenWidth / 2 - MainCanvas.measureText("CRÉDITOS") / 2, 0, true);
        int top = MainCanvas.lineHeight + 10;
        graphics.setClip(0, top, MainCanvas.screenWidth, MainCanvas.screenHeight - top);
        int height = MainCanvas.drawText(graphics, 2, scrollPos,
                "CRÉDITOS \t\tProducc.\tAlex Morgan\t\tDiseño\tSam Carter\t\tProgram.\tChris Taylor\t\tD. artístico\tJordan Lee \tPat Quinn\t\tSonido\tRobin Hayes",
                0, top, true);
        if (scrollPos == 0) {
            int max = height - 7;
            if (max > 0) {
                scrollMax = max;
            }
        }

    }

    /**
     * The quote depends on the match: index 3 when player and CPU share a slot, index 2 on
     * ordinary stages, and index 4 on stages 19, 22, 25 and above 27.
     */
    public final void drawResults(Graphics graphics) {
        boolean normal = true;
        if (!MainCanvas.isNormalStage()) {
            normal = false;
        }

        leftFighter = placeFighter(leftFighter, 2, normal, graphics, MainCanvas.screenWidth - 80, 5, MainCanvas.playerSlot);
        String line = "";
        if (leftFighter != null) {
            if (MainCanvas.playerSlot == MainCanvas.cpuSlot) {
                line = leftFighter.quotes[3];
            } else if (MainCanvas.stage != 19 && MainCanvas.stage != 22 && MainCanvas.stage != 25
                    && MainCanvas.stage <= 27) {
                line = leftFighter.quotes[2];
            } else {
                line = leftFighter.quotes[4];
            }

            MainCanvas.drawWrapped(graphics, line, 2, 0, MainCanvas.screenWidth - leftFighter.frameWidth + 10);
        }

        line = "PUNT.: " + MainCanvas.lastBonus;
        MainCanvas.drawTextAt(graphics, line, (MainCanvas.screenWidth - MainCanvas.measureText(line)) / 2,
                MainCanvas.screenHeight - 55, true);
        int total = MainCanvas.totalScore;
        // In versus mode the total comes from versusScore instead of totalScore.
        if (MainCanvas.versusMode) {
            total = MainCanvas.versusScore;
        }

        line = "TOTAL: " + total;
        MainCanvas.drawTextAt(graphics, line, (MainCanvas.screenWidth - MainCanvas.measureText(line)) / 2,
                MainCanvas.screenHeight - 30, true);
    }

    /**
     * Creates the fighter on first use, records its slot in loadedIndex and sets frame 0. Flip and
     * position are then set on every call before drawing. The caller must keep the returned
     * fighter, or a new one is created on the next paint.
     */
    public final Fighter placeFighter(Fighter fighter, int flipMode, boolean normal, Graphics graphics, int x, int y,
            byte slot) {
        if (fighter == null) {
            loadedIndex = slot;
            fighter = MainCanvas.instance.createFighter(normal, slot);
            fighter.setFrame(0);
        }

        if (fighter != null) {
            fighter.setFlipMode(flipMode);
            fighter.setPositionX(x);
            fighter.setY(y);
            fighter.drawNoCamera(graphics);
        }

        // Drawing may leave a clip behind, so the full screen is restored for the caller.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        return fighter;
    }

    /**
     * Rebuilds the demo fighter when there is none or when selection points to another slot. It is
     * placed on the y 185 baseline and given lastKey, and typing restarts from the current label.
     */
    public final Fighter refreshLeft(Graphics graphics, Fighter fighter) {
        if (fighter == null || loadedIndex != selection) {
            loadedIndex = selection;
            fighter = MainCanvas.instance.createFighter(true, loadedIndex);
            fighter.setPositionX(50);
            fighter.setY(185 - fighter.frameHeight);
            fighter.setInput(lastKey);
            lastActionTime = System.currentTimeMillis();
            updateTyping();
        }

        if (fighter != null) {
            fighter.drawNoCamera(graphics);
        }

        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        return fighter;
    }

    /**
     * Draws a (width × height) cell of a sprite sheet. The clip is set to the destination
     * rectangle and the whole image is drawn shifted so that (srcX, srcY) lands on (x, y). For
     * example, srcX 100 and x 58 draw the image at -42. The full-screen clip is restored
     * afterwards.
     */
    public final void drawClipped(Graphics graphics, Image image, int width, int height, int srcX, int srcY, int x,
            int y) {
        int drawX = x - srcX;
        int drawY = y - srcY;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    private final void initPetals() {
        // Both petal strips are decoded before the arrays exist, so a failed load leaves the petal
        // arrays null.
        weePetals = loadImage("Wee-Petals.png");
        bigPetals = loadImage("Big-Petals.png");
        petalY = new int[petalCount];
        petalX = new int[petalCount];
        petalFrame = new int[petalCount];
        petalFrameStep = new int[petalCount];
        petalBig = new boolean[petalCount];
        petalSpeed = new int[petalCount];

        for (int petal = 0; petal < petalCount; ++petal) {
            resetPetal(petal);
        }

    }

    /**
     * Each petal falls by its speed and is respawned at the top once it passes the bottom of the
     * screen. It sways by flipping the sign of its step, so x moves back and forth between two
     * positions. For example, step 2 from x 30 gives 28, then 30. Small petals cycle through
     * frames 0 to 4 and big ones through 0 to 2.
     */
    public final void updatePetals() {
        try {
            for (int petal = 0; petal < petalY.length; ++petal) {
                if (petalBig[petal]) {
                    petalY[petal] += petalSpeed[petal];
                } else {
                    petalY[petal] += petalSpeed[petal];
                }

                if (petalY[petal] > MainCanvas.screenHeight) {
                    resetPetal(petal);
                }

                // sway left and right every frame
                if (petalFrameStep[petal] > 0) {
                    petalFrameStep[petal] = -petalFrameStep[petal];
                } else {
                    petalFrameStep[petal] *= -1;
                }

                petalX[petal] += petalFrameStep[petal];
                int frame = petalFrame[petal];
                if (!petalBig[petal]) {
                    if (frame >= 4) {
                        petalFrame[petal] = 0;
                    } else {
                        ++petalFrame[petal];
                    }
                } else if (frame >= 2) {
                    petalFrame[petal] = 0;
                } else {
                    ++petalFrame[petal];
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the size with about even odds, then a speed: 3, 4 or 5 for small petals and 5, 7 or 9
     * for big ones, with the lowest speed for rolls under 40. The petal restarts at the top. If
     * the roll is above 60, it starts at x -50 off screen, otherwise at a fraction of the width.
     * For example, width 240 and roll 25 give 60.
     */
    public final void resetPetal(int petal) {
        int roll;
        if (MainCanvas.randomPercent() > 50) {
            petalImages[petal] = weePetals;
            petalFrameStep[petal] = 2;
            petalBig[petal] = false;
            roll = MainCanvas.randomPercent();
            if (roll < 40) {
                petalSpeed[petal] = 3;
            } else if (roll < 60) {
                petalSpeed[petal] = 4;
            } else {
                petalSpeed[petal] = 5;
            }
        } else {
            petalImages[petal] = bigPetals;
            petalFrameStep[petal] = 2;
            petalBig[petal] = true;
            roll = MainCanvas.randomPercent();
            if (roll < 40) {
                petalSpeed[petal] = 5;
            } else if (roll < 60) {
                petalSpeed[petal] = 7;
            } else {
                petalSpeed[petal] = 9;
            }
        }

        petalY[petal] = 0;
        if (MainCanvas.randomPercent() > 60) {
            petalX[petal] = -50;
        } else {
            petalX[petal] = MainCanvas.screenWidth * MainCanvas.randomPercent() / 100;
        }

        roll = MainCanvas.randomPercent();
        if (roll < 40) {
            petalFrame[petal] = 0;
        } else if (roll >= 40 && roll <= 60) {
            petalFrame[petal] = 1;
        } else {
            petalFrame[petal] = 2;
        }

    }

    public final void drawMainMenu(Graphics graphics) {
        paintPetals(graphics);
        currentImage = loadImage("Splash.png");
        if (menuDirty) {
            // With a story in progress the menu gains JUEGO NUEVO and CONT. HISTORIA, giving 8
            // entries instead of 7. keyPressed matches these labels by exact text, including the
            // trailing space.
            if (!MainCanvas.continued) {
                setMenuItems(new String[] { "HIST.", "SUPERV.", "RÉCORDS", "OPS.", "INSTRUCC.", "EL TEMPLO", "SALIR" },
                        false);
            } else {
                setMenuItems(new String[] { "JUEGO NUEVO ", "CONT. HISTORIA", "SUPERV.", "RÉCORDS", "OPS.", "INSTRUCC.",
                        "EL TEMPLO", "SALIR" }, false);
            }

            menuDirty = false;
        }

        graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        paintMenuItems(graphics);
    }

    /**
     * Maps each known name to a cache slot. Any other name, such as Icons.png, uses slot 5 and
     * gets whatever image first filled it. On a miss, the whole menuImages.dat pack is read
     * through MainCanvas.readChunks and only the requested chunk is decoded. The chunk order in
     * the pack must match these indices.
     */
    private final Image loadImage(String name) {
        int index;
        if (name.equals("Big-Petals.png")) {
            index = 0;
        } else if (name.equals("Wee-Petals.png")) {
            index = 1;
        } else if (name.equals("dbi_colour.png")) {
            index = 2;
        } else if (name.equals("snk_logo.png")) {
            index = 3;
        } else if (name.equals("Splash.png")) {
            index = 4;
        } else if (name.equals("Versus.png")) {
            index = 6;
        } else {
            index = 5;
        }

        Image image = imageCache[index];
        if (image == null) {
            InputStream stream = this.getClass().getResourceAsStream("/menuImages.dat");
            byte[][] chunks = MainCanvas.readChunks(new DataInputStream(stream));
            image = Image.createImage(chunks[index], 0, chunks[index].length);
            imageCache[index] = image;

            try {
                stream.close();
            } catch (Throwable e) {
            }
        }

        return image;
    }

    /**
     * Items start 3 px below mid-screen, one spacing apart. For example, height 320 and spacing 24
     * give 163, 187, 211 and so on. Items below the screen still get positions, and the wheel
     * scroll in run moves them in.
     */
    public final void setMenuItems(String[] items, boolean unused) {
        menuItems = items;
        itemY = new int[items.length];

        for (int item = 0; item < itemY.length; ++item) {
            itemY[item] = MainCanvas.screenHeight / 2 + 3 + itemSpacing * item;
        }

    }

    public final void drawOptions(Graphics graphics) {
        paintPetals(graphics);
        // The sound label is fixed when the list is built. Toggling sets menuDirty, so the label
        // is rebuilt on the next paint.
        if (menuDirty) {
            String sound = "SONIDO SÍ";
            if (!MainCanvas.soundOn) {
                sound = "SONIDO NO";
            }

            setMenuItems(new String[] { "ACERCA DE", sound, "CRÉDITOS", "ATRÁS", "ACERCA DE", sound, "CRÉDITOS", "ATRÁS" },
                    false);
            menuDirty = false;
        }

        graphics.drawImage(currentImage, MainCanvas.screenWidth / 2 - currentImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        paintMenuItems(graphics);
    }

    public final void paintPetals(Graphics graphics) {
        for (int petal = 0; petal < petalImages.length; ++petal) {
            // Petals with petalBig false are cut as weePetalW × weePetalH cells. Big petals are
            // cut as bigPetalW × bigPetalH cells.
            if (!petalBig[petal]) {
                // Frames are stacked vertically, so the source y is the frame number times the
                // cell height. For example, big frame 2 starts at 44.
                drawClipped(graphics, petalImages[petal], weePetalW, weePetalH, 0, weePetalH * petalFrame[petal],
                        petalX[petal], petalY[petal]);
            } else {
                drawClipped(graphics, petalImages[petal], bigPetalW, bigPetalH, 0, bigPetalH * petalFrame[petal],
                        petalX[petal], petalY[petal]);
            }
        }

    }

    /**
     * Only the highlighted item and its two neighbours are drawn, with the neighbour checks
     * wrapping across both ends of the list. The wheel positions in itemY make them slide.
     */
    public final void paintMenuItems(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // the selected item is highlighted, its neighbours are drawn plain
        for (int item = 0; item < menuItems.length; ++item) {
            if (item == selection) {
                MainCanvas.drawTextAt(graphics, menuItems[item],
                        MainCanvas.screenWidth / 2 - MainCanvas.measureText(menuItems[item]) / 2, itemY[item], true);
            } else if (item == selection - 1 || item == selection + 1
                    || selection == 0 && item == menuItems.length - 1
                    || selection == menuItems.length - 1 && item == 0) {
                MainCanvas.drawTextAt(graphics, menuItems[item],
                        MainCanvas.screenWidth / 2 - MainCanvas.measureText(menuItems[item]) / 2, itemY[item], false);
            }
        }

        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Clears running and sets disposed, then sleeps 500 ms so that the loop thread can see the
     * flags before the images and menus are dropped. instance must be set when this is called,
     * since the first lines use it directly.
     */
    public static final void dispose() {
        instance.running = false;
        instance.disposed = true;
        instance.pendingAction = -1;

        try {
            Thread.sleep(500L);
        } catch (Throwable e) {
        }

        if (instance != null) {
            instance.currentImage = null;
            instance.menuItems = null;
            instance.itemY = null;
        }

        instance = null;
    }

    private final void selectNext() {
        // A negative step moves the items up. The selection wraps from the last item to 0, for
        // example 6 to 0 in a 7-item menu.
        scrollStep = (byte) (-(itemSpacing / 2));
        scrolling = true;
        ++selection;
        if (selection >= menuItems.length) {
            selection = 0;
        }

    }

    private final void selectPrevious() {
        // A positive step moves the items down. The selection wraps from 0 to the last item.
        scrollStep = (byte) (itemSpacing / 2);
        scrolling = true;
        --selection;
        if (selection < 0) {
            selection = (byte) (menuItems.length - 1);
        }

    }

    /**
     * Falls through on purpose. The demo and instructions clear their state, save through
     * buildSaveData, reset iconsLoaded and return to mode 0. Options saves and does the same.
     * Fighter select only resets iconsLoaded. About and credits go back to options.
     */
    public final void goBack() {
        selection = 1;
        menuDirty = true;
        switch (mode) {
            case 2:
            case 17:
                currentImage = null;
                mode = 0;
                menuDirty = true;
                selection = 1;
                visibleChars = 0;
                typedText = null;
                leftFighter = null;
                savedWeapon = null;
                labelIndex = 0;
            case 5:
                MainCanvas.buildSaveData();
            case 1:
                iconsLoaded = false;
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
                mode = 0;
                break;
            case 6:
            case 7:
                mode = 5;
                break;
            case 13:
                // Exit ends the loop and puts firstRun back so that the first logo is drawn
                // through the splash branch of render. Sound is stopped and the app is destroyed
                // after 3 s.
                running = false;
                currentImage = loadImage("dbi_colour.png");
                splashY = MainCanvas.screenHeight / 2 - currentImage.getHeight() / 2;
                firstRun = true;
                splashPhase = 0;
                MainCanvas.instance.stopSound();
                refreshCanvas();

                try {
                    Thread.sleep(3000L);
                    Samurai.instance.destroyApp(true);
                } catch (Throwable e) {
                }
                break;
            case 15:
            case 16:
                mode = 0;
                break;
            default:
                break;
        }

    }

    /**
     * While paused, only key code -6 acts: it resumes, restarts music and resets the idle timer.
     * All other keys are dropped.
     */
    public final void keyPressed(int key) {
        if (paused) {
            if (key == -6) {
                paused = false;
                MainCanvas.instance.playMusic(true);
                lastActionTime = System.currentTimeMillis();
                refreshCanvas();
            }

            return;
        }

        // Keys that arrive during a wheel animation, the splash or loading are dropped, not
        // queued.
        if (!scrolling && !firstRun && !loading) {
            // map soft keys and arrow keys to keypad codes
            switch (key) {
                case -7:
                    // Key code -7 acts as back everywhere except about and credits, where only key
                    // 5 leaves.
                    if (mode != 6 && mode != 7) {
                        currentImage = null;
                        goBack();
                    }

                    return;
                case -6:
                    key = Canvas.KEY_NUM5;
                    break;
                case -4:
                    key = Canvas.KEY_NUM6;
                    break;
                case -3:
                    key = Canvas.KEY_NUM4;
                    break;
                case -2:
                    key = Canvas.KEY_NUM8;
                    break;
                case -1:
                    key = Canvas.KEY_NUM2;
                    break;
                default:
                    break;
            }

            // keys 2 and 8 are swapped
            if (key == Canvas.KEY_NUM2) {
                key = Canvas.KEY_NUM8;
            } else if (key == Canvas.KEY_NUM8) {
                key = Canvas.KEY_NUM2;
            }

            // After the two mappings above, '2' and the up arrow arrive as KEY_NUM8 and call
            // selectPrevious. '8' and the down arrow arrive as KEY_NUM2 and call selectNext. In the
            // text screens, KEY_NUM2 scrolls the text on and KEY_NUM8 scrolls it back.
            switch (mode) {
                case 0:
                case 4:
                case 5:
                case 11:
                case 13:
                    // Menu entries are acted on by their label text, so the strings given to
                    // setMenuItems and the ones compared here must match exactly.
                    switch (key) {
                        case Canvas.KEY_NUM2:
                            selectNext();
                            break;
                        case Canvas.KEY_NUM5:
                            // New game clears rank, score and the save flag, then asks for
                            // confirmation in mode 11 before the story is wiped.
                            if (menuItems[selection].equals("JUEGO NUEVO ")) {
                                currentImage = null;
                                selection = 1;
                                lastActionTime = System.currentTimeMillis();
                                MainCanvas.rank = 1;
                                MainCanvas.hasSave = false;
                                mode = 11;
                                menuDirty = true;
                                MainCanvas.versusMode = false;
                                MainCanvas.totalScore = 0;
                            } else if (!menuItems[selection].equals("HIST.")
                                    && !menuItems[selection].equals("CONT. HISTORIA")) {
                                if (menuItems[selection].equals("EL TEMPLO")) {
                                    currentImage = null;
                                    selection = 0;
                                    menuDirty = true;
                                    lastActionTime = System.currentTimeMillis();
                                    mode = 2;
                                    rightFighter = null;
                                } else if (menuItems[selection].equals("OPS.")) {
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 5;
                                } else if (menuItems[selection].equals("ATRÁS")) {
                                    selection = 1;
                                    menuDirty = true;
                                    goBack();
                                } else if (menuItems[selection].equals("RÉCORDS")) {
                                    selection = 1;
                                    menuDirty = true;
                                    lastActionTime = System.currentTimeMillis();
                                    mode = 4;
                                } else if (menuItems[selection].equals("SUPERV.")) {
                                    currentImage = null;
                                    selection = 0;
                                    MainCanvas.rank = 1;
                                    MainCanvas.versusWins = 0;
                                    menuDirty = true;
                                    lastActionTime = System.currentTimeMillis();
                                    mode = 1;
                                    fighterIndex = 0;
                                    scrollStep = 0;
                                    MainCanvas.versusMode = true;
                                    MainCanvas.versusScore = 0;
                                    menuDirty = true;
                                } else if (menuItems[selection].equals("SALIR")) {
                                    currentImage = null;
                                    selection = 1;
                                    splashPhase = -1;
                                    menuDirty = true;
                                    mode = 13;
                                } else if (menuItems[selection].length() >= "SONIDO".length()
                                        && menuItems[selection].substring(0, "SONIDO".length()).equals("SONIDO")) {
                                    MainCanvas.soundOn = !MainCanvas.soundOn;
                                    if (MainCanvas.soundOn) {
                                        MainCanvas.instance.playMusic(true);
                                    } else {
                                        MainCanvas.instance.stopSound();
                                    }

                                    selection = 1;
                                    menuDirty = true;
                                } else if (menuItems[selection].equals("ACERCA DE")) {
                                    scrollPos = 0;
                                    scrollMax = 0;
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 6;
                                } else if (menuItems[selection].equals("CRÉDITOS")) {
                                    scrollPos = 0;
                                    scrollMax = 0;
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 7;
                                } else if (menuItems[selection].equals("MODO HIST.")) {
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 15;
                                } else if (menuItems[selection].equals("INSTRUCC.")) {
                                    scrollPos = 0;
                                    scrollMax = 0;
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 17;
                                } else if (menuItems[selection].equals("MODO SUPERV.")) {
                                    selection = 1;
                                    menuDirty = true;
                                    mode = 16;
                                } else if (menuItems[selection].equals("SÍ")) {
                                    // In erase confirm, yes resets stage, used slots, rank and
                                    // score, saves, and starts the story in mode 10. In exit
                                    // confirm it goes through goBack, which closes the app.
                                    if (mode == 11) {
                                        MainCanvas.stage = 0;
                                        MainCanvas.hasSave = false;
                                        MainCanvas.usedSlots = new byte[] { -1, -1, -1 };
                                        MainCanvas.buildSaveData();
                                        MainCanvas.rank = 1;
                                        MainCanvas.totalScore = 0;
                                        selection = 1;
                                        lastActionTime = System.currentTimeMillis();
                                        mode = 10;
                                        currentImage = null;
                                        MainCanvas.continued = true;
                                        MainCanvas.versusMode = false;
                                    } else {
                                        goBack();
                                    }
                                } else if (menuItems[selection].equals("NO")) {
                                    // No from erase confirm returns through goBack. No from exit
                                    // confirm goes straight to the main menu.
                                    if (mode == 11) {
                                        selection = 1;
                                        goBack();
                                    } else {
                                        selection = 1;
                                        menuDirty = true;
                                        mode = 0;
                                    }
                                }
                            } else {
                                // HIST. and CONT. HISTORIA both open the story screen for the
                                // current stage. scrollOffset -3 is where scrollStory starts
                                // counting down.
                                selection = 1;
                                lastActionTime = System.currentTimeMillis();
                                mode = 10;
                                currentImage = null;
                                scrollOffset = -3;
                                MainCanvas.continued = true;
                                MainCanvas.versusMode = false;
                            }
                            break;
                        case Canvas.KEY_NUM8:
                            selectPrevious();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (key) {
                        case Canvas.KEY_NUM2:
                            selectNext();
                            break;
                        case Canvas.KEY_NUM4:
                            // Key 4 steps left. From slot 0 it wraps to slot 3 only after stage 15
                            // or once finished is set.
                            if (fighterIndex > 0) {
                                --fighterIndex;
                            } else if (MainCanvas.stage > 15 || MainCanvas.finished) {
                                fighterIndex = 3;
                            }

                            lastActionTime = System.currentTimeMillis();
                            break;
                        case Canvas.KEY_NUM5:
                            if (menuItems[selection].equals("ATRÁS")) {
                                selection = 1;
                                currentImage = null;
                                menuDirty = true;
                                goBack();
                            } else {
                                // Choosing a fighter releases the old ones and starts the versus
                                // intro. The CPU slot is cleared for setPlayerSlot to refill.
                                lastActionTime = System.currentTimeMillis();
                                mode = 8;
                                iconsLoaded = false;
                                if (null != leftFighter) {
                                    leftFighter.release();
                                }

                                if (null != rightFighter) {
                                    rightFighter.release();
                                }

                                leftFighter = null;
                                rightFighter = null;
                                currentImage = null;
                                typedText = null;
                                menuDirty = true;
                                MainCanvas.cpuSlot = -1;
                                MainCanvas.setPlayerSlot(fighterIndex);
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            // advance only past unlocked fighters
                            switch (fighterIndex) {
                                case 0:
                                    if (MainCanvas.stage <= 3 && !MainCanvas.finished) {
                                        break;
                                    }

                                    ++fighterIndex;
                                    break;
                                case 1:
                                    if (MainCanvas.stage <= 7 && !MainCanvas.finished) {
                                        break;
                                    }

                                    ++fighterIndex;
                                    break;
                                case 2:
                                    if (MainCanvas.stage <= 11 && !MainCanvas.finished) {
                                        break;
                                    }

                                    ++fighterIndex;
                                    break;
                                case 3:
                                    if (MainCanvas.stage <= 15 && !MainCanvas.finished) {
                                        break;
                                    }

                                    ++fighterIndex;
                                    // Only slot 3 wraps back to 0. For example, at stage 5, not
                                    // finished: key 6 moves from slot 0 to 1 and then stays at 1.
                                    if (fighterIndex > 3) {
                                        fighterIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            lastActionTime = System.currentTimeMillis();
                            break;
                        case Canvas.KEY_NUM8:
                            selectPrevious();
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Any key 5 leaves the demo. Other keys are ignored, since the demo fighter is
                    // driven by run.
                    if (key == Canvas.KEY_NUM5) {
                        goBack();
                    }
                    break;
                case 6:
                case 7:
                case 15:
                case 16:
                case 17:
                    switch (key) {
                        case Canvas.KEY_NUM2:
                            // Steps are bounded by scrollMax, which the draw methods set from the
                            // measured text.
                            if (scrollPos < scrollMax) {
                                ++scrollPos;
                            }
                            break;
                        case Canvas.KEY_NUM5:
                            scrollMax = 0;
                            goBack();
                            break;
                        case Canvas.KEY_NUM8:
                            if (scrollPos > 0) {
                                --scrollPos;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // A key skips ahead in the intro. Stages 0 and 1 jump to 2, stages 2 to 6 jump
                    // to 7 with the quotes and flashing. The Versus image is put near the centre
                    // either way.
                    if (stage < 2) {
                        versusX = MainCanvas.screenWidth / 2 - 4;
                        stage = 2;
                        lastActionTime = System.currentTimeMillis();
                    } else if (stage < 7) {
                        versusX = MainCanvas.screenWidth / 2 - 4;
                        stage = 7;
                        lastActionTime = System.currentTimeMillis();
                    }
                    break;
                case 9:
                case 10:
                    switch (key) {
                        case Canvas.KEY_NUM5:
                            // After the ending story, qualified decides between name entry and the
                            // main menu. The story progress is then cleared.
                            if (MainCanvas.stage >= 28 && mode == 10) {
                                MainCanvas.instance.playMusic(true);
                                if (MainCanvas.qualified) {
                                    mode = 12;
                                } else {
                                    mode = 0;
                                }

                                MainCanvas.playerSlot = -2;
                                instance.leftFighter = null;
                                instance.rightFighter = null;
                                MainCanvas.continued = false;
                                MainCanvas.qualified = false;
                                MainCanvas.stage = 0;
                                MainCanvas.hasSave = false;
                                typedText = null;
                            } else if (MainCanvas.roundStarted || mode == 10) {
                                if (storyText() == null || mode == 10
                                        && (MainCanvas.stage > 0 || MainCanvas.hasSave) || MainCanvas.versusMode) {
                                    lastActionTime = System.currentTimeMillis();
                                    mode = 8;
                                    stage = 0;
                                    menuDirty = true;
                                    if (null != leftFighter) {
                                        leftFighter.release();
                                    }

                                    if (null != rightFighter) {
                                        rightFighter.release();
                                    }

                                    leftFighter = null;
                                    rightFighter = null;
                                    MainCanvas.cpuSlot = -1;
                                    currentImage = null;
                                    typedText = null;
                                    if (!MainCanvas.versusMode) {
                                        MainCanvas.setPlayerSlot(MainCanvas.stageTier());
                                    } else {
                                        MainCanvas.setPlayerSlot(MainCanvas.playerSlot);
                                    }
                                } else {
                                    MainCanvas.hasSave = true;
                                    textHeight = 0;
                                    scrollOffset = -3;
                                    typedText = null;
                                    mode = 10;
                                    currentImage = null;
                                }
                            } else {
                                // Outside a round and outside the story, key 5 returns to the main
                                // menu.
                                mode = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (key) {
                        case Canvas.KEY_NUM4:
                            // The wheel wraps both ways, from 'A' to '<' and from '<' to 'A'.
                            if (letterIndex > 0) {
                                --letterIndex;
                            } else {
                                letterIndex = (byte) (letters.length - 1);
                            }
                            break;
                        case Canvas.KEY_NUM5:
                            char[] name = playerName.toCharArray();
                            // '<' deletes the previous letter
                            if (letters[letterIndex] == '<' && nameCursor > 0) {
                                --nameCursor;
                                name[nameCursor] = '-';
                                playerName = "" + name[0] + name[1] + name[2];
                            } else if (letters[letterIndex] != '<') {
                                name[nameCursor] = letters[letterIndex];
                                // The third letter completes the name. It is inserted into the
                                // versus or story table, that table is shown, the name is reset to
                                // "---" and the data is saved. Confirming '<' at position 0 does
                                // nothing.
                                if (nameCursor == 2) {
                                    playerName = "" + name[0] + name[1] + name[2];
                                    if (MainCanvas.versusMode) {
                                        MainCanvas.insertScore(MainCanvas.versusRankScores, MainCanvas.versusRankNames,
                                                MainCanvas.versusScore, playerName);
                                        mode = 16;
                                        MainCanvas.totalScore = 0;
                                        playerName = "---";
                                        nameCursor = 0;
                                    } else {
                                        MainCanvas.insertScore(MainCanvas.rankScores, MainCanvas.rankNames,
                                                MainCanvas.totalScore, playerName);
                                        mode = 15;
                                        MainCanvas.totalScore = 0;
                                        playerName = "---";
                                        nameCursor = 0;
                                    }

                                    MainCanvas.buildSaveData();
                                } else {
                                    name[nameCursor] = letters[letterIndex];
                                    playerName = "" + name[0] + name[1] + name[2];
                                    ++nameCursor;
                                }
                            }
                            break;
                        case Canvas.KEY_NUM6:
                            if (letterIndex < letters.length - 1) {
                                ++letterIndex;
                            } else {
                                letterIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }
}
