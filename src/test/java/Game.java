import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Hosts the MIDlet in this JVM with MicroEmulator and no display, and presses its keys; each test
 * class that extends it starts the MIDlet once.
 */
public class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    /** When the first logo, the second logo and the splash came up. */
    static final long[] splashTimes = new long[3];

    @BeforeClass
    public static void start() throws Exception {
        Thread watcher = new Thread(() -> {
            while (MenuScreen.firstRun) {
                MenuScreen menu = MenuScreen.instance;
                if (menu != null && menu.splashPhase >= 0 && splashTimes[menu.splashPhase] == 0) {
                    splashTimes[menu.splashPhase] = System.currentTimeMillis();
                }
                Thread.yield();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = screen;
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Samurai")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("main menu", 20000, () -> MenuScreen.instance != null && !MenuScreen.firstRun && !MenuScreen.instance.loading);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, leaving time for a frame between them. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            Thread.sleep(60);
            display().keyReleased(key);
            Thread.sleep(190);
        }
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (NullPointerException e) {
                // a screen between two states
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** How many pixels of the last painted frame have this colour. */
    static int pixels(int rgb) {
        int count = 0;
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        for (int pixel : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            if ((pixel & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }

    static MenuScreen menu() {
        return MenuScreen.instance;
    }

    /** Waits until a new menu has come up in this mode and takes keys. */
    static void menuIn(String what, int mode, long millis) throws Exception {
        waitFor(what, millis, () -> menu() != null && menu().mode == mode && !menu().loading);
    }

    /** Moves the menu wheel to the item and opens it. */
    static void open(String item) throws Exception {
        waitFor("menu items", 3000, () -> menu().menuItems != null && !menu().menuDirty);
        for (int i = 0; i < 10 && !menu().menuItems[menu().selection].equals(item); i++) {
            turn(DOWN);
        }
        press(FIRE);
    }

    /** Turns the menu wheel one item and waits until it stops. */
    static void turn(int key) throws Exception {
        press(key);
        waitFor("scroll", 2000, () -> !menu().scrolling);
    }

    /**
     * A Player that keeps its state and loop count, put in place of the MIDI and AMR players that
     * this host cannot build.
     */
    static class Track implements InvocationHandler {
        int state = Player.UNREALIZED, loops, starts;
        boolean broken;
        final Player player = (Player) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] { Player.class }, this);

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "realize":
                state = Player.REALIZED;
                break;
            case "prefetch":
            case "stop":
                state = Player.PREFETCHED;
                break;
            case "start":
                if (broken) {
                    throw new IllegalStateException("cannot start");
                }
                state = Player.STARTED;
                starts++;
                break;
            case "setLoopCount":
                loops = (Integer) args[0];
                break;
            case "getState":
                int now = state;
                if (state == Player.STARTED && loops == 1) {
                    state = Player.PREFETCHED; // an effect plays once
                }
                return now;
            default:
                break;
            }
            return method.getReturnType() == long.class ? (Object) 0L : null;
        }
    }

    static DuelScreen duel() {
        return DuelScreen.instance;
    }

    /** From the versus screen: both keys skip ahead, then the duel starts and its intro runs. */
    static void fight() throws Exception {
        waitFor("versus screen", 5000, () -> menu() != null && menu().mode == 8);
        press(FIRE, FIRE);
        waitFor("fight", 20000, () -> duel() != null && duel().state == 0 && duel().acceptsInput);
    }

    /** Leaves the computer's fighter one point of health next to the player's, and slashes. */
    static void knockOut() throws Exception {
        Fighter player = duel().fighters[0], cpu = duel().fighters[1];
        cpu.aiEnabled = false;
        for (int i = 0; i < 20 && cpu.state != 11; i++) {
            cpu.setInput(-1); // ends a walk the computer began before it was stopped
            cpu.health = 1;
            cpu.setX(player.getX() + 30);
            press(FIRE);
        }
        waitFor("knock-out", 2000, () -> cpu.state == 11);
    }
}
