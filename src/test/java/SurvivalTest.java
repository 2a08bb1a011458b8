/*
 * Checks survival mode in one run. Fighter choice is limited by story progress: with stage raised
 * to 8, the cursor stops at index 2. A win carries the player's health into the next duel with 25
 * added, and that duel is one round only. A loss on time ends the run, and the winnings are
 * entered in the survival table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, ending in name entry for the survival table (job 8).
 */
public class SurvivalTest extends Game {

    @Test
    public void survivalCarriesHealthUntilALossEndsTheRun() throws Exception {
        Game.open("SUPERV.");
        assertEquals(1, menu().mode);
        assertTrue(MainCanvas.versusMode);
        Game.press(Game.RIGHT);
        // With no story progress only the first fighter is open, so RIGHT leaves the cursor at 0.
        assertEquals("locked before any story", 0, menu().fighterIndex);
        MainCanvas.stage = 8;
        // Three presses stop at index 2, so stage 8 opens fighters 1 and 2 only.
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals("two fighters unlocked at stage 8", 2, menu().fighterIndex);
        Game.press(Game.LEFT);
        assertEquals(1, menu().fighterIndex);
        assertEquals("ELEGIR LUCHADOR", menu().menuItems[menu().selection]);
        Game.press(Game.FIRE);
        assertEquals(8, menu().mode);
        assertEquals(1, MainCanvas.playerSlot);

        Game.fight();
        assertEquals(1, Game.duel().fighters[0].slot);
        Game.duel().fighters[1].aiEnabled = false;
        Game.knockOut();
        // Set once the computer is down: a special it began before its AI was stopped can still hit.
        Game.duel().fighters[0].health = 50;
        Game.menuIn("results", 9, 30000);
        assertEquals(1, MainCanvas.versusWins);
        // 50 left after the win plus 25 gives 75, which the next duel starts with.
        assertEquals("health carried with 25 more", 75, MainCanvas.energy);
        int score = MainCanvas.versusScore;
        assertTrue(score > 0);
        Game.press(Game.FIRE);
        Game.fight();
        DuelScreen duel = Game.duel();
        assertEquals(75, duel.fighters[0].health);
        assertEquals("one round only", 0, duel.fighters[0].roundsWon);
        duel.fighters[1].aiEnabled = false;
        // The clock runs out while the player has less health than the untouched computer, so the
        // duel ends lost, state 9.
        duel.fighters[0].health = 10;
        duel.timeLeft = 1;
        Game.waitFor("PIERDES", 5000, () -> duel.state == 9);
        Game.menuIn("name entry", 12, 10000);
        // Three FIREs accept the current letter three times, giving "NNN", then mode 16 shows the
        // survival table.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(16, menu().mode);
        assertEquals("NNN", MainCanvas.versusRankNames[0]);
        assertEquals(score, MainCanvas.versusRankScores[0]);
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
    }
}
