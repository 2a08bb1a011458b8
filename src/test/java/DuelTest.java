/*
 * Drives one story duel through the MicroEmulator host set up by Game, whose own @BeforeClass runs
 * before toTheDuel. toTheDuel opens story mode and waits for the fight. It then freezes the
 * computer's fighter and the clock and routes the five effect players to Track recorders. The
 * tests run in name order and share the static duel, fighters and effects, so each starts where
 * the last left the fighters. placeCpu waits for both fighters to stand, then resets the
 * computer's health and its distance before most checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 6 and the hit, damage, combo and round rules, on one story duel (Haohmaru against the
 * computer); the computer's fighter stands still unless a test lets it act.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest extends Game {
    /**
     * Set once in toTheDuel and kept for every test, since the duel screen stays up until g06 ends
     * the match.
     */
    static DuelScreen duel;
    static Fighter player, cpu;
    /**
     * Recorders for MainCanvas.players[0..4]; the tests read index 0 for the slash, 1 for
     * specials, 2 for the kick and 4 for the knock-out.
     */
    static final Game.Track[] effects = new Game.Track[5];

    @BeforeClass
    public static void toTheDuel() throws Exception {
        // Game.open turns the menu wheel to this item and presses FIRE.
        Game.open("HIST.");
        Game.press(Game.FIRE, Game.FIRE);
        Game.fight();
        duel = Game.duel();
        player = duel.fighters[0];
        cpu = duel.fighters[1];
        // With its AI off, the computer's fighter only moves when a test sets its x or input.
        cpu.aiEnabled = false;
        // A high clock keeps a timeout from ending a round during the tests that follow.
        duel.timeLeft = 99;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Game.Track();
            // The game holds these Track proxies in place of its own players from now on, so later
            // sounds raise each Track's starts and loops.
            MainCanvas.players[i] = effects[i].player;
        }
    }

    /** The computer's fighter at full health, this far to the right of the player's. */
    static void placeCpu(int distance) throws Exception {
        // A hurt state or a running special from the previous step would otherwise take the placed
        // x or the health back.
        Game.waitFor("both standing", 3000, () -> player.state == 0 && cpu.state == 0 && player.mode == 0);
        cpu.health = 100;
        cpu.setX(player.getX() + distance);
    }

    /** Holds the key until the condition is seen. */
    static void see(String what, int key, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Unlike hold, the key stays down until the condition is seen or the one-second limit
        // fails the test.
        Game.display().keyPressed(key);
        Game.waitFor(what, 1000, condition);
        Game.display().keyReleased(key);
        // Leaves time for a frame after the release, so the next press starts from a standing
        // state.
        Thread.sleep(150);
    }

    /** Keeps the x of each image drawn. */
    static class Cells extends javax.microedition.lcdui.Graphics {
        /**
         * One entry per drawImage call, in call order, so two draws can be compared cell by cell.
         */
        final java.util.List<Integer> xs = new java.util.ArrayList<>();

        /**
         * Nothing reaches the screen, so drawing here leaves the painted frame untouched.
         */
        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
            xs.add(x);
        }

        public void setClip(int x, int y, int width, int height) {
        }
    }

    /**
     * Holds the key for a fixed time, whatever the fighter does meanwhile.
     */
    static void hold(int key, long millis) throws Exception {
        Game.display().keyPressed(key);
        Thread.sleep(millis);
        Game.display().keyReleased(key);
        Thread.sleep(150);
    }

    @Test
    public void a06WalkJumpAndCrouch() throws Exception {
        // 120 to the right keeps the computer out of the way of the walk.
        cpu.setX(player.getX() + 120);
        int x = player.getX(), camera = DuelScreen.cameraX;
        // State 1 is the walk, and the velocity must equal the fighter's own moveSpeed while the
        // key is down.
        see("walks right at its own speed", Game.RIGHT, () -> player.state == 1 && player.velocity == player.moveSpeed);
        hold(Game.RIGHT, 600);
        assertTrue("walks right", player.getX() > x + 20);
        assertNotEquals("the camera follows", camera, DuelScreen.cameraX);
        // The shadow colour has to cover more than 80 pixels of the last frame.
        assertTrue("shadows", Game.pixels(0x202020) > 2 * 40);
        assertEquals(0, player.state);
        x = player.getX();
        hold(Game.LEFT, 400);
        assertTrue("walks left", player.getX() < x);

        int ground = player.getY();
        // A lower y is higher on screen, so a jump reads as getY() below the ground y kept before
        // it.
        Game.press(Game.UP);
        assertEquals(2, player.state);
        assertTrue("in the air", player.getY() < ground);
        Game.waitFor("lands", 4000, () -> player.getY() == ground && player.state == 0);
        x = player.getX();
        // Key '3' jumps up and to the right, so x has grown once the fighter lands.
        Game.press('3');
        Game.waitFor("lands", 4000, () -> player.getY() == ground && player.state == 0);
        assertTrue("jumps right", player.getX() > x);

        // The crouch (state 3) outlasts the key's release, and the crouch kick returns to it; only
        // a walk key stands the fighter up again.
        Game.press(Game.DOWN);
        assertEquals("crouches", 3, player.state);
        see("crouch kick", '9', () -> player.state == 7);
        Game.waitFor("crouching again", 2000, () -> player.state == 3);
        hold(Game.LEFT, 100);
        assertEquals(0, player.state);
    }

    @Test
    public void b06HitsTakeHealthFillRageAndSound() throws Exception {
        // 30 is within reach of the slash, so the single FIRE press lands a hit.
        placeCpu(30);
        int hits = player.hitCount, rage = player.rage;
        Game.press(Game.FIRE);
        // Column 0 of damageTable is used here, while d06 reads the column at MainCanvas.rank.
        assertEquals("slash damage, column 0", 100 - player.damageTable[4][0], cpu.health);
        assertEquals(10, cpu.state);
        // Each landed hit adds 20 rage to the attacker and one to its hitCount.
        assertEquals(rage + 20, player.rage);
        assertEquals(hits + 1, player.hitCount);
        assertTrue("slash sound", effects[0].starts > 0);
        // A loop count of 1 also makes Track report the effect as stopped after one getState.
        assertEquals("played once", 1, effects[0].loops);
        Game.waitFor("recovers after the hurt time", 1500, () -> cpu.state == 0);

        // The kick needs a shorter reach, so the computer stands at 22.
        placeCpu(22);
        Game.press('9');
        assertEquals("kick damage", 100 - player.damageTable[0][0], cpu.health);
        assertTrue("kick sound", effects[2].starts > 0);

        placeCpu(22);
        Game.press(Game.DOWN, '9');
        assertEquals("crouch kick damage", 100 - player.damageTable[2][0], cpu.health);
        hold(Game.LEFT, 100);

        placeCpu(30);
        // Five health is less than the slash takes, so the hit must stop at 0 rather than go below
        // it.
        cpu.health = 5;
        Game.press(Game.FIRE);
        assertEquals("a lethal hit floors health", 0, cpu.health);
        assertEquals(11, cpu.state);
        assertTrue("knock-out sound", effects[4].starts > 0);
        Game.waitFor("the screen shakes", 8000, () -> duel.shakeOffset != 0);
        // State 7 ends the round, and the next round waits up to 30 s for its intro before it
        // takes input.
        Game.waitFor("round over", 8000, () -> duel.state == 7);
        Game.waitFor("next round", 30000, () -> duel.state == 0 && duel.acceptsInput);
        assertEquals(1, player.roundsWon);
        // The new round comes with a fresh clock and AI on, so both are frozen again.
        duel.timeLeft = 99;
        cpu.aiEnabled = false;
    }

    @Test
    public void b07AnEffectThatFailsToStartKeepsTheOtherSounds() throws Exception {
        // Track throws IllegalStateException from start once broken is set.
        Game.Track broken = new Game.Track();
        broken.broken = true;
        MainCanvas.players[3] = broken.player;
        // The failing start at index 3 must leave the other four effect players where they were.
        MainCanvas.instance.playTrack(3, true);
        for (int i : new int[] { 0, 1, 2, 4 }) {
            assertSame("track " + i, effects[i].player, MainCanvas.players[i]);
        }
        // Puts the recorder back for the later tests.
        MainCanvas.players[3] = effects[3].player;
    }

    @Test
    public void c06KnockedAwayWeaponFliesLandsAndIsPickedUp() throws Exception {
        long seed = 0;
        // Seeks the first seed whose first nextInt() n gives abs(n % 1000) / 10 below 5; for
        // example, n % 1000 = -43 gives 4. The test relies on the slash drawing this value and
        // knocking the weapon away on such a low roll.
        while (Math.abs(new Random(seed).nextInt() % 1000) / 10 >= 5) {
            seed++;
        }
        placeCpu(30);
        MainCanvas.random = new Random(seed);
        Game.press(Game.FIRE);
        assertNull("the weapon is knocked away", player.projectile);
        // The flying weapon lives in duel.blades[0] while the fighter's projectile is null.
        Projectile blade = duel.blades[0];
        assertNotNull(blade);
        int top = blade.getY();
        Game.waitFor("flies", 1000, () -> blade.getY() < top);
        Game.waitFor("slash over", 1000, () -> player.state == 0);
        // Without a weapon, FIRE gives the punch (state 9) instead of the slash.
        see("punches without a weapon", Game.FIRE, () -> player.state == 9);
        // Phase 2 is where the blade rests on the ground.
        Game.waitFor("lands", 4000, () -> blade.phase == 2);
        int toward = blade.getX() > player.getX() ? Game.RIGHT : Game.LEFT;
        // The computer goes 100 to the far side so that the walk toward the blade is not blocked.
        cpu.setX(player.getX() + (toward == Game.RIGHT ? -100 : 100));
        // At most 20 short walks of 120 ms each; the loop stops as soon as the blade is picked up.
        for (int i = 0; i < 20 && duel.blades[0] != null; i++) {
            hold(toward, 120);
        }
        assertNull("picked up", duel.blades[0]);
        // The same Projectile object comes back to the fighter.
        assertTrue(player.projectile == blade);
    }

    @Test
    public void d06SpecialsByTheirKeysAndRageDoublesThem() throws Exception {
        placeCpu(28); // 4 steps back 12 first
        // LEFT, FIRE and then the held LEFT give 4, 5, 4, slot 0's forwardCombo in e06, which
        // starts special mode 1.
        Game.press(Game.LEFT, Game.FIRE);
        see("Luna creciente", Game.LEFT, () -> player.mode == 1);
        assertTrue("special sound", effects[1].starts > 0);
        Game.waitFor("ends", 3000, () -> player.mode == 0);
        assertTrue("and hits", cpu.health < 100);

        placeCpu(110);
        // DOWN, '9', RIGHT and the held RIGHT give 8, 9, 6, 6, slot 0's backwardCombo, which
        // starts mode 2.
        Game.press(Game.DOWN, '9', Game.RIGHT);
        see("huracan", Game.RIGHT, () -> player.mode == 2);
        Game.waitFor("the effect crosses the screen", 5000, () -> player.mode == 0);
        assertTrue("and hits", cpu.health < 100);
        hold(Game.LEFT, 100);

        placeCpu(40);
        // Full rage makes tryDash's special hit count twice and empties the rage.
        player.rage = 100;
        assertTrue(player.tryDash());
        Game.waitFor("special hit", 3000, () -> cpu.health < 100);
        assertEquals("doubled", 100 - 2 * player.damageTable[5][MainCanvas.rank], cpu.health);
        assertEquals("rage spent", 0, player.rage);
        Game.waitFor("ends", 3000, () -> player.mode == 0);
    }

    @Test
    public void e06EveryFightersCombosMatchTheInstructions() throws Exception {
        // The key digits of each slot's forward and backward combo; setInput takes them as the
        // characters '0' + digit.
        int[][][] keys = { { { 4, 5, 4 }, { 8, 9, 6, 6 } }, { { 2, 5, 6 }, { 6, 9, 6 } }, { { 5, 4, 4 }, { 5, 4, 6 } },
                { { 5, 8, 8, 5 }, { 8, 5, 4 } } };
        // matchCombo is private, so it is called through reflection.
        Method match = Fighter.class.getDeclaredMethod("matchCombo", byte[].class);
        match.setAccessible(true);
        for (int slot = 0; slot < 4; slot++) {
            Fighter fighter = MainCanvas.instance.createFighter(false, slot);
            for (int move = 0; move < 2; move++) {
                byte[] combo = move == 0 ? fighter.forwardCombo : fighter.backwardCombo;
                for (int key : keys[slot][move]) {
                    fighter.setInput('0' + key);
                }
                assertEquals(MainCanvas.fighterNames[slot] + " move " + move, true, match.invoke(fighter, combo));
                // A match empties the five-key buffer, marking each entry with -1.
                assertArrayEquals("the buffer is cleared", new int[] { -1, -1, -1, -1, -1 }, fighter.keyBuffer);
            }
            // A single key after the cleared buffer is only the start of a combo.
            fighter.setInput('4');
            assertEquals("a partial sequence does not match", false, match.invoke(fighter, fighter.forwardCombo));
            // The full key sequence must fail once the fighter has no weapon.
            fighter.projectile = null;
            for (int key : keys[slot][0]) {
                fighter.setInput('0' + key);
            }
            assertEquals("no special without a weapon", false, match.invoke(fighter, fighter.forwardCombo));
        }
    }

    @Test
    public void f06CpuActsByItselfAndTheClockRuns() throws Exception {
        placeCpu(120);
        // Both randoms are seeded so that the computer's choices repeat from run to run.
        Fighter.random.setSeed(3);
        MainCanvas.random = new Random(3);
        cpu.aiEnabled = true;
        duel.timeLeft = 60;
        int x = cpu.getX();
        Game.waitFor("the computer moves", 5000, () -> cpu.getX() != x || cpu.state != 0);
        Thread.sleep(2200);
        // From 60, the clock must have lost 2 to 5 seconds over the wait and the 2.2 s sleep.
        assertTrue("the clock counts down", duel.timeLeft <= 58 && duel.timeLeft >= 55);
        cpu.aiEnabled = false;
    }

    @Test
    public void f14HostPausePausesTheDuel() throws Exception {
        int text = Game.pixels(0xFFE890);
        // The host's pause sets paused, and startApp alone must not clear it.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(duel.paused);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertTrue(duel.paused);
        // Nothing else draws or moves the fighters while paused: the flipped computer and its
        // weapon show the same cells each time they are drawn.
        cpu.setFlipMode(2);
        // With the game paused, a difference between the two draws can only come from the draw
        // calls themselves.
        Cells once = new Cells(), twice = new Cells();
        cpu.draw(once);
        cpu.draw(twice);
        cpu.drawNoCamera(once);
        cpu.drawNoCamera(twice);
        assertEquals(4, once.xs.size());
        assertEquals(once.xs, twice.xs);
        // More than 385 new pixels of the menu font colour, taken over the count from before the
        // pause.
        assertTrue("PAUSA, CONTINUAR and SALIR", Game.pixels(0xFFE890) > text + 5 * 77);
        // Only the left soft key resumes the duel.
        Game.press(Game.SOFT_LEFT);
        assertTrue(!duel.paused);
    }

    @Test
    public void g06RoundsAreJudgedAndALostMatchEnds() throws Exception {
        placeCpu(100);
        player.health = 40;
        cpu.health = 40;
        // Equal health when the clock runs out gives a draw, seen as state 10.
        duel.timeLeft = 1;
        Game.waitFor("EMP.", 4000, () -> duel.state == 10);
        Game.waitFor("another round", 10000, () -> duel.state == 2);
        // The single round won in b06 is all the player still has.
        assertEquals("a draw counts for no one", 1, player.roundsWon);
        assertEquals(0, cpu.roundsWon);

        for (int round = 1; round <= 2; round++) {
            Game.waitFor("fight", 10000, () -> duel.state == 0);
            cpu.aiEnabled = false;
            // With 30 health against the computer's, the timeout round goes to the computer (state
            // 9).
            player.health = 30;
            duel.timeLeft = 1;
            Game.waitFor("PIERDES", 4000, () -> duel.state == 9);
            assertEquals(round, cpu.roundsWon);
        }
        // After the second lost round the match ends, and the menu in mode 0 replaces the duel
        // screen.
        Game.menuIn("back to the menu", 0, 10000);
        assertNull(DuelScreen.instance);
    }
}
