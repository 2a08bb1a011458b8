/*
 * Checks the menus of one MIDlet started by Game's @BeforeClass: the startup logos, the wheel,
 * records, options, instructions, the temple demo, the host's pause, the music and the exit. Tests
 * run in name order, and each returns to the main menu (mode 0), because the next one opens its
 * item from there with Game.open. The exit test is named to run last because it ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;

/**
 * Jobs 1, 2, 7, 9, 10, 11, 12, 14 and 15, on one MIDlet; exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Game {
    /**
     * The colour of the menu font; Game.pixels counts it to tell whether text is on screen.
     */
    static final int FONT_A = 0xFFE890;

    @Test
    public void j01StartShowsLogosSplashAndPetals() throws Exception {
        assertEquals(176, MainCanvas.instance.getWidth());
        assertEquals(220, MainCanvas.instance.getHeight());
        assertNotNull(MainCanvas.fontA);
        assertNotNull(MainCanvas.fontB);
        // The glyph at index 10 is 7 pixels wide, and lines are 11 pixels high.
        assertEquals(7, MainCanvas.glyphWidth[10]);
        assertEquals(11, MainCanvas.lineHeight);
        // Game's watcher thread stamped each splash phase as it first appeared.
        long[] t = Game.splashTimes;
        assertTrue("first logo 2 s", Math.abs(t[1] - t[0] - 2000) < 400);
        assertTrue("second logo 2 s", Math.abs(t[2] - t[1] - 2000) < 400);
        assertEquals(0, menu().mode);
        assertEquals(0, menu().splashY);
        // A copy, since the menu moves the petals in the same array.
        int[] before = menu().petalY.clone();
        Thread.sleep(300);
        assertFalse("petals fall", java.util.Arrays.equals(before, menu().petalY));
        assertTrue("menu text is drawn", Game.pixels(FONT_A) > 100);
        assertNotNull("the MIDI track", MainCanvas.players[5]);
        assertSame("music plays", MainCanvas.players[5], MainCanvas.currentPlayer);
        assertEquals(javax.microedition.media.Player.STARTED, MainCanvas.currentPlayer.getState());
    }

    @Test
    public void j02MainMenuWheelScrollsAndWraps() throws Exception {
        assertArrayEquals(new String[] { "HIST.", "SUPERV.", "RÉCORDS", "OPS.", "INSTRUCC.", "EL TEMPLO", "SALIR" },
                menu().menuItems);
        // The wheel starts on the second item, not the first.
        assertEquals(1, menu().selection);
        Game.turn(Game.DOWN);
        assertEquals(2, menu().selection);
        Game.turn(Game.UP);
        Game.turn(Game.UP);
        assertEquals(0, menu().selection);
        Game.turn(Game.UP);
        // Turning up from the first item reaches the last, index 6.
        assertEquals("the wheel wraps", 6, menu().selection);
        Game.turn(Game.DOWN);
        Game.turn(Game.DOWN);
        assertEquals(1, menu().selection);
    }

    @Test
    public void j07RecordsShowBothTables() throws Exception {
        Game.open("RÉCORDS");
        assertEquals(4, menu().mode);
        Game.open("MODO HIST.");
        assertEquals(15, menu().mode);
        Thread.sleep(300);
        // A title and ten rows of at least three 7-by-11 glyphs each give 11 * 3 * 7 * 11 = 2541
        // pixels.
        assertTrue("title and ten rows", Game.pixels(FONT_A) > 11 * 3 * 7 * 11);
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
        Game.open("RÉCORDS");
        Game.open("MODO SUPERV.");
        assertEquals(16, menu().mode);
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
    }

    @Test
    public void j09OptionsTextsScrollAndSoundIsSaved() throws Exception {
        Game.open("OPS.");
        assertEquals(5, menu().mode);
        Game.open("ACERCA DE");
        assertEquals(6, menu().mode);
        // DOWN can only scroll once the text is measured and scrollMax is above 0.
        Game.waitFor("text measured", 2000, () -> menu().scrollMax > 0);
        Game.press(Game.DOWN);
        assertEquals(1, menu().scrollPos);
        // The second UP, pressed at 0, must leave the position at 0.
        Game.press(Game.UP, Game.UP);
        assertEquals(0, menu().scrollPos);
        Game.press(Game.FIRE);
        assertEquals(5, menu().mode);
        Game.open("CRÉDITOS");
        assertEquals(7, menu().mode);
        Game.waitFor("text measured", 2000, () -> menu().scrollMax > 0);
        Game.press(Game.DOWN);
        assertEquals(1, menu().scrollPos);
        Game.press(Game.FIRE);
        // The item shows the current setting, so choosing SONIDO SÍ turns the sound off and
        // relabels the item SONIDO NO.
        Game.open("SONIDO SÍ");
        assertFalse(MainCanvas.soundOn);
        Game.waitFor("label", 2000, () -> menu().menuItems[1].equals("SONIDO NO"));
        Game.open("ATRÁS");
        assertEquals(0, menu().mode);
        // The setting reaches the record store once the options menu is left.
        assertFalse("sound setting saved", savedSound());
        Game.open("OPS.");
        Game.open("SONIDO NO");
        assertTrue(MainCanvas.soundOn);
        Game.open("ATRÁS");
        assertTrue(savedSound());
    }

    /**
     * Record 1 of the "samurai" store holds an int before the sound flag, so the int is read and
     * dropped.
     */
    static boolean savedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("samurai", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readInt();
        return in.readBoolean();
    }

    @Test
    public void j10InstructionsScrollAndReturn() throws Exception {
        Game.open("INSTRUCC.");
        assertEquals(17, menu().mode);
        Game.waitFor("text measured", 2000, () -> menu().scrollMax > 0);
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, menu().scrollPos);
        Game.press(Game.UP);
        assertEquals(1, menu().scrollPos);
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
    }

    @Test
    public void j11TempleShowsEveryMoveThenTheNextFighter() throws Exception {
        Game.open("EL TEMPLO");
        assertEquals(2, menu().mode);
        Game.waitFor("first fighter", 3000, () -> menu().leftFighter != null);
        // A shorter cycle delay speeds the demo through every move.
        menu().cycleDelay = 400;
        Fighter first = menu().leftFighter;
        assertEquals(0, first.slot);
        assertEquals("6: derecha", menu().typedText);
        // labelIndex marks each move label that has been shown; labels 0 to 11 must all appear.
        boolean[] seen = new boolean[13];
        boolean jumped = false, special2 = false;
        // menu frames painted in each run of the first special
        List<Integer> runs = new Vector<>();
        int[] run = { 0 };
        // Called for every painted frame; it counts frames while the first special runs and files
        // the count when the special ends.
        DisplayRepaintListener counter = image -> {
            if (first.mode == 1) {
                run[0]++;
            } else if (run[0] > 0) {
                runs.add(run[0]);
                run[0] = 0;
            }
        };
        Game.screen.addDisplayRepaintListener(counter);
        long end = System.currentTimeMillis() + 40000;
        // The loop ends when the demo moves on to the next fighter, or after 40 s.
        while (menu().leftFighter == first && System.currentTimeMillis() < end) {
            seen[menu().labelIndex] = true;
            // A top y above 185 - frameHeight means the fighter left the ground.
            jumped |= first.getY() < 185 - first.frameHeight;
            special2 |= first.mode == 2;
            Thread.sleep(10);
        }
        Game.screen.removeDisplayRepaintListener(counter);
        for (int label = 0; label < 12; label++) {
            assertTrue("label " + label, seen[label]);
        }
        assertTrue("jumped", jumped);
        assertFalse("first special", runs.isEmpty());
        for (int frames : runs) {
            // Each run of the first special has to stay on screen for at least 4 frames.
            assertTrue("first special shown for " + frames + " frames", frames >= 4);
        }
        assertTrue("second special", special2);
        assertEquals("next fighter", 1, menu().leftFighter.slot);
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
    }

    @Test
    public void j14HostPauseShowsPauseUntilTheSoftKey() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(menu().paused);
        MIDletBridge.getMIDletAccess().startApp();
        // startApp from the host alone does not resume.
        assertTrue("the host's resume keeps the pause", menu().paused);
        Thread.sleep(300);
        assertTrue("PAUSA and CONTINUAR", Game.pixels(FONT_A) > 0);
        Game.press(Game.FIRE);
        assertTrue("other keys wait", menu().paused);
        Game.press(Game.SOFT_LEFT);
        assertFalse(menu().paused);
        assertEquals(0, menu().mode);

        // Showing another Displayable hides the canvas, which pauses the menu as well.
        Game.display().setCurrent(new javax.microedition.lcdui.Form("other"));
        Game.waitFor("a hidden canvas pauses", 2000, () -> !MainCanvas.instance.isShown() && menu().paused);
        Game.display().setCurrent(MainCanvas.instance);
        Game.waitFor("shown", 2000, () -> MainCanvas.instance.isShown());
        // Showing the canvas again keeps the pause until the left soft key.
        assertTrue(menu().paused);
        Game.press(Game.SOFT_LEFT);
        assertFalse(menu().paused);
    }

    @Test
    public void j15MusicLoopsInTheMenusAndStopsWhenSoundIsOff() throws Exception {
        Game.Track music = new Game.Track();
        // From here the menu music plays through this recorder.
        MainCanvas.players[5] = music.player;
        Game.waitFor("music", 2000, () -> music.state == javax.microedition.media.Player.STARTED);
        // A loop count of -1 asks the MMAPI player to loop without end.
        assertEquals(-1, music.loops);
        Game.open("OPS.");
        Game.open("SONIDO SÍ");
        // Turning the sound off stops the music, which Track records as PREFETCHED.
        assertEquals(javax.microedition.media.Player.PREFETCHED, music.state);
        Thread.sleep(300);
        assertEquals("silent while off", javax.microedition.media.Player.PREFETCHED, music.state);
        Game.open("SONIDO NO");
        assertEquals(javax.microedition.media.Player.STARTED, music.state);
        Game.open("ATRÁS");
    }

    @Test
    public void z12ExitConfirmsThenShowsTheLogoAndEnds() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.open("SALIR");
        // Mode 13 is the exit confirmation; NO returns to the main menu.
        assertEquals(13, menu().mode);
        Game.open("NO");
        assertEquals(0, menu().mode);
        Game.open("SALIR");
        Game.open("SÍ");
        // After SÍ, the first logo comes back with firstRun set and the menu no longer running.
        Game.waitFor("first logo", 1000, () -> MenuScreen.firstRun && menu().splashPhase == 0);
        long shown = System.currentTimeMillis();
        assertFalse(menu().running);
        Game.waitFor("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The first logo stays for 3 s before the MIDlet ends, with 300 ms allowed for timing.
        assertTrue("first logo for 3 s", System.currentTimeMillis() - shown > 2700);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
