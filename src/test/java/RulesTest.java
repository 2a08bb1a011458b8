/*
 * Calls MainCanvas's static rules for stage tiers, opponent choice and the high-score table
 * directly, with no host running. Each test sets the static fields it reads, such as stage,
 * random, usedSlots and versusMode, before calling a rule.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The stage, opponent and record rules of MainCanvas, which need no host.
 */
public class RulesTest {

    @Test
    public void stagesFallIntoFourTiersThenRepeat() {
        // Stages 0-15 come in tiers of four. From stage 16 on, tiers 0, 1 and 2 take three stages
        // each and tier 3 takes four, so stage 19 is tier 1.
        int[] tiers = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3 };
        for (int stage = 0; stage < tiers.length; stage++) {
            MainCanvas.stage = (byte) stage;
            assertEquals("stage " + stage, tiers[stage], MainCanvas.stageTier());
        }
    }

    @Test
    public void storyOpponentsDoNotRepeatWithinATier() {
        // Pairs of stage and expected slot: at the last stage of each tier, the pick is the listed
        // slot for whatever random is set.
        int[] forced = { 3, 0, 7, 1, 11, 2, 15, 3 };
        for (int i = 0; i < forced.length; i += 2) {
            MainCanvas.stage = (byte) forced[i];
            assertEquals("the tier's last stage", forced[i + 1], MainCanvas.pickUniqueSlot(0));
        }
        for (long seed = 0; seed < 50; seed++) {
            MainCanvas.random = new Random(seed);
            MainCanvas.stage = 5;
            // Slot 2 is already beaten and the player is slot 1, so over 50 seeds the pick has to
            // be 0 or 3.
            MainCanvas.usedSlots = new byte[] { 2, -1, -1 };
            byte move = MainCanvas.pickUniqueSlot(1);
            assertTrue(move != 1 && move != 2 && move >= 0 && move <= 3);
        }
        // Stage 8 begins tier 2, so setPlayerSlot empties usedSlots before it picks a computer
        // slot other than the player's.
        MainCanvas.stage = 8;
        MainCanvas.usedSlots = new byte[] { 1, 2, 3 };
        MainCanvas.versusMode = false;
        MainCanvas.setPlayerSlot((byte) 0);
        assertArrayEquals("a new tier forgets the beaten", new byte[] { -1, -1, -1 }, MainCanvas.usedSlots);
        assertNotEquals(0, MainCanvas.cpuSlot);
    }

    @Test
    public void survivalOpponentsNeverRepeatTheLastOne() {
        // In survival, each of 40 picks avoids both the player's slot 2 and the opponent just
        // fought.
        MainCanvas.versusMode = true;
        MainCanvas.stage = 0;
        MainCanvas.random = new Random(7);
        byte last = -1;
        for (int i = 0; i < 40; i++) {
            MainCanvas.setPlayerSlot((byte) 2);
            assertNotEquals(2, MainCanvas.cpuSlot);
            assertNotEquals(last, MainCanvas.cpuSlot);
            last = MainCanvas.cpuSlot;
        }
        MainCanvas.versusMode = false;
    }

    @Test
    public void aScoreEntersTheTableOnlyAboveAnEntry() {
        int[] scores = { 200, 189, 176, 154, 123, 121, 118, 110, 98, 97 };
        String[] names = { "AKS", "HNZ", "UkY", "NCT", "KYO", "GEN", "EQK", "GAL", "CHA", "RIM" };
        // A score equal to the lowest entry (97) does not qualify; 98 does.
        assertFalse("equal is not enough", MainCanvas.qualifies(scores, 97));
        assertTrue(MainCanvas.qualifies(scores, 98));
        assertFalse(MainCanvas.insertScore(scores, names, 90, "XXX"));
        // 150 lands at index 4, below 154; the entries under it move down one, and 97 with RIM
        // falls off the end.
        assertTrue(MainCanvas.insertScore(scores, names, 150, "NEW"));
        assertArrayEquals(new int[] { 200, 189, 176, 154, 150, 123, 121, 118, 110, 98 }, scores);
        assertEquals("NEW", names[4]);
        assertEquals("KYO", names[5]);
        assertEquals("the last drops off", "CHA", names[9]);
    }
}
