/*
 * Plays one story game through tests that JUnit runs in name order, so each test starts from the
 * static MainCanvas fields, screens and "samurai" record store that the previous one left. A story
 * stage is won over two knockouts and its round tally checked. The saved record is then read back
 * and reloaded, a paused duel is quit into name entry, a new game clears the story, and a forced
 * final stage reaches the closing story.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4, 8 (story table) and 13, with the round and tally rules, on one MIDlet in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Game {

    /**
     * Opens the existing store without creating it and returns record 1 as a stream, so callers
     * read the fields in the order they were saved.
     */
    static DataInputStream saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("samurai", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void a03StoryStageIsWonOverRoundsAndTallied() throws Exception {
        Game.open("HIST.");
        assertEquals(10, menu().mode);
        // The text is typed before it scrolls; a drop in scrollOffset within 300 ms shows it
        // moving upward.
        Game.waitFor("story text", 2000, () -> menu().typedText != null);
        int offset = menu().scrollOffset;
        Thread.sleep(300);
        assertTrue("the story scrolls", menu().scrollOffset < offset);
        // The first FIRE moves to the second opening text, and by then a save already exists.
        Game.press(Game.FIRE);
        assertTrue("the second opening text", MainCanvas.hasSave);
        assertEquals(10, menu().mode);
        Game.press(Game.FIRE);
        assertEquals(8, menu().mode);
        assertEquals("fighter of tier 0", 0, MainCanvas.playerSlot);
        assertNotEquals(0, MainCanvas.cpuSlot);
        Game.waitFor("both fighters", 9000, () -> menu().leftFighter != null && menu().rightFighter != null);
        assertEquals(MainCanvas.cpuSlot, menu().rightFighter.slot);
        Game.fight();
        DuelScreen duel = Game.duel();
        assertNull("the menu is gone", MenuScreen.instance);
        assertEquals(0, duel.fighters[0].slot);
        assertTrue(duel.fighters[1].aiEnabled);
        // Stops the computer so the knockout is not contested.
        duel.fighters[1].aiEnabled = false;

        Game.knockOut();
        Game.waitFor("judged", 8000, () -> duel.state == 7);
        assertEquals("GANAS counts a win", 1, duel.fighters[0].roundsWon);
        Game.waitFor("tally", 6000, () -> duel.state == 8);
        Fighter player = duel.fighters[0];
        // Computed at state 8, before the tally adds into bonus. With bonus 0, full health, 5 hits
        // and 30 left on the clock: 0 + 10000 + 5000 + 500 + 3000 = 18500.
        int expected = player.bonus + player.health * 100 + (player.health == 100 ? 5000 : 0) + player.hitCount * 100
                + (int) duel.timeLeft * 100;
        // Only once the next round starts does bonus hold the finished tally, so the comparison
        // waits for state 2.
        Game.waitFor("next round", 20000, () -> duel.state == 2);
        assertEquals("SALUD, PERFECTO, GOLPES and TPO.", expected, player.bonus);
        // The beaten rival starts the second round at full health again.
        assertEquals(100, duel.fighters[1].health);

        Game.waitFor("fight", 10000, () -> duel.state == 0);
        duel.fighters[1].aiEnabled = false;
        Game.knockOut();
        // A second round won ends the stage on the results screen, mode 9.
        Game.menuIn("results", 9, 25000);
        assertNull(DuelScreen.instance);
        assertEquals(1, MainCanvas.stage);
        // The score started this stage at zero, so both the stage bonus and the running total
        // equal the player's bonus.
        assertEquals(player.bonus, MainCanvas.lastBonus);
        assertEquals(player.bonus, MainCanvas.totalScore);
        byte won = MainCanvas.cpuSlot;
        assertEquals("the beaten fighter is remembered", won, MainCanvas.usedSlots[0]);
        Game.press(Game.FIRE);
        assertEquals("stage 1 has no story: versus", 8, menu().mode);
        assertEquals(0, MainCanvas.playerSlot);
        // Stage 1 draws a new rival that is neither the player's slot 0 nor the one held in
        // usedSlots.
        assertNotEquals("no repeat", won, MainCanvas.cpuSlot);
        assertNotEquals(0, MainCanvas.cpuSlot);
    }

    @Test
    public void b13ProgressIsSavedAndLoadsBack() throws Exception {
        // Layout as read here: total score as an int, two booleans and the stage as a byte.
        DataInputStream in = saved();
        assertEquals(MainCanvas.totalScore, in.readInt());
        assertTrue(in.readBoolean());
        assertTrue("continued", in.readBoolean());
        assertEquals(1, in.readByte());

        int score = MainCanvas.totalScore;
        byte[] used = MainCanvas.usedSlots.clone();
        String[] names = MainCanvas.rankNames.clone();
        // Overwrites the fields, then calls the private loadRecords by reflection to prove each
        // one comes back from the store. rankNames was cloned first, so the copy keeps the old
        // entry.
        MainCanvas.totalScore = 0;
        MainCanvas.stage = 5;
        MainCanvas.usedSlots = new byte[] { -1, -1, -1 };
        MainCanvas.rankNames[3] = "ZZZ";
        Method load = MainCanvas.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(score, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.stage);
        assertArrayEquals(used, MainCanvas.usedSlots);
        assertArrayEquals(names, MainCanvas.rankNames);
    }

    @Test
    public void c06PauseResumesAndTheRightSoftKeyLeaves() throws Exception {
        Game.fight();
        DuelScreen duel = Game.duel();
        // POUND pauses the duel; the clock must not move over 1200 ms.
        Game.press(Game.POUND);
        assertTrue(duel.paused);
        long clock = duel.timeLeft;
        Thread.sleep(1200);
        assertEquals("the clock waits", clock, duel.timeLeft);
        Game.press(Game.SOFT_LEFT);
        assertFalse(duel.paused);
        // Pausing again and pressing the right soft key leaves the duel for name entry, mode 12,
        // because the story score is kept.
        Game.press(Game.POUND, Game.SOFT_RIGHT);
        Game.menuIn("name entry", 12, 3000);
        assertNull(DuelScreen.instance);
    }

    @Test
    public void d08NameEntryStoresTheStoryScore() throws Exception {
        int score = MainCanvas.totalScore;
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals("O--", menu().playerName);
        Game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        assertEquals("OM-", menu().playerName);
        // Steps right through the letters until the cursor reaches '<', which removes the last
        // letter entered.
        while (menu().letters[menu().letterIndex] != '<') {
            Game.press(Game.RIGHT);
        }
        assertEquals('<', menu().letters[menu().letterIndex]);
        Game.press(Game.FIRE);
        assertEquals("'<' deletes", "O--", menu().playerName);
        Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals("OBC", MainCanvas.rankNames[0]);
        assertEquals(score, MainCanvas.rankScores[0]);
        assertEquals("the old first place moves down", "AKS", MainCanvas.rankNames[1]);
        assertEquals(15, menu().mode);
        DataInputStream in = saved();
        // Skips 4 + 2 + 3 + 2 + 3 = 14 bytes to the int read here, which must be the score just
        // placed first.
        in.skipBytes(4 + 2 + 3 + 2 + 3);
        assertEquals(score, in.readInt());
        Game.press(Game.FIRE);
        assertEquals(0, menu().mode);
    }

    @Test
    public void e04NewGameAsksThenClearsTheStory() throws Exception {
        // A save exists, so the main menu grows to eight items with CONT. HISTORIA second.
        Game.waitFor("longer menu", 2000, () -> menu().menuItems.length == 8);
        assertEquals("CONT. HISTORIA", menu().menuItems[1]);
        Game.open("JUEGO NUEVO ");
        assertEquals(11, menu().mode);
        // NO returns to the menu, mode 0, and leaves stage 1 untouched. SÍ restarts the story at
        // stage 0 and writes the record.
        Game.open("NO");
        assertEquals(0, menu().mode);
        assertEquals(1, MainCanvas.stage);
        Game.open("JUEGO NUEVO ");
        Game.open("SÍ");
        assertEquals(10, menu().mode);
        assertEquals(0, MainCanvas.stage);
        assertFalse(MainCanvas.hasSave);
        DataInputStream in = saved();
        // Skips the int and two booleans to reach the stage byte.
        in.skipBytes(6);
        assertEquals("saved", 0, in.readByte());
    }

    @Test
    public void f03LastStageEndsWithTheClosingStoryAndNameEntry() throws Exception {
        // Skips both opening texts to reach the fighter screen.
        Game.press(Game.FIRE, Game.FIRE);
        // Starts at stage 27 with one round already won, so a single knockout finishes the last
        // stage and moves it to 28.
        MainCanvas.stage = 27;
        Game.fight();
        DuelScreen duel = Game.duel();
        duel.fighters[1].aiEnabled = false;
        duel.fighters[0].roundsWon = 1;
        Game.knockOut();
        Game.menuIn("results", 9, 25000);
        assertEquals(28, MainCanvas.stage);
        assertTrue(MainCanvas.finished);
        Game.press(Game.FIRE);
        assertEquals("closing story", 10, menu().mode);
        Game.waitFor("story text", 2000, () -> menu().typedText != null);
        assertTrue(menu().typedText.startsWith("¡El bien ha triunfado!"));
        Game.press(Game.FIRE);
        // After the closing story the score qualifies for name entry. The stage is reset to 0 and
        // the continued flag cleared.
        assertEquals("the score qualifies", 12, menu().mode);
        assertEquals(0, MainCanvas.stage);
        assertFalse(MainCanvas.continued);
        assertNotNull(menu());
    }
}
