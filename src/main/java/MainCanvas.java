/*
 * Acts as the single full-screen canvas of a fighting game and holds the static state shared by
 * its screens. Packed resource files are split into chunks by readChunks; fighter and font sheets
 * are rebuilt by buildImage splicing one chunk into another, while sounds, weapons and cached
 * sprites are read from chunks directly. Key, paint and show/hide events go to currentScreen,
 * which startMenu, startDuel and finishRound switch between a MenuScreen and a DuelScreen, each
 * started on its own thread. Progress and two score tables are saved to a RecordStore by
 * buildSaveData and read back by loadRecords in the same field order. Text is measured, wrapped
 * and drawn glyph by glyph using metrics from loadFontMetrics.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas {
    static StringBuffer textBuffer = new StringBuffer();
    /**
     * Receives every forwarded key, paint, showNotify and hideNotify call; startMenu, startDuel
     * and finishRound replace it, and while it is null those events are dropped.
     */
    public static GameObject currentScreen = null;
    /**
     * The static methods here (playPendingTrack, startDuel, finishRound, hideNotify) reach the
     * canvas through this field, so it must be set before any of them runs.
     */
    public static MainCanvas instance = null;
    public static int pendingCount = 0;
    /**
     * Indexed by fighter slot 0 to 3; loadFighter builds the sheet resource from it, for example
     * slot 1 gives "/NakoruruMain.dat", and createFighter passes it to Fighter.create.
     */
    static String[] fighterNames = { "Haohmaru", "Nakoruru", "Gen-An", "Charlotte" };
    public static boolean finished = false;
    /**
     * Set only when a run reaches stage 28, from whether totalScore beats an entry of rankScores.
     */
    public static boolean qualified = false;
    static String saveName = "samurai";
    /**
     * Ten names paired by index with rankScores; insertScore shifts both arrays together, and both
     * are saved and reloaded with the record.
     */
    static String[] rankNames = { "AKS", "HNZ", "UkY", "NCT", "KYO", "GEN", "EQK", "GAL", "CHA", "RIM" };
    static String[] versusRankNames = { "AKS", "HNZ", "UkY", "NCT", "KYO", "GEN", "EQK", "GAL", "CHA", "RIM" };
    /**
     * Kept in descending order by insertScore, so index 0 is the best score and index 9 the
     * lowest.
     */
    static int[] rankScores = { 200, 189, 176, 154, 123, 121, 118, 110, 98, 97 };
    static int[] versusRankScores = { 200, 189, 176, 154, 123, 121, 118, 110, 98, 97 };
    public static byte iconCount = 5;
    public static Random random = new Random();
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    static byte versusWins = 0;
    /**
     * Three entries, -1 meaning free. finishRound writes the beaten cpuSlot into the first free
     * entry and pickUniqueSlot refuses slots found here; the list is reset at tier boundaries and
     * at the end of a run.
     */
    static byte[] usedSlots = { -1, -1, -1 };
    public static boolean continued = false;
    public static boolean versusMode = false;
    /**
     * Starting health handed to DuelScreen. It returns to 100 after a non-versus win or any loss;
     * a versus win carries over health plus 25, capped at 100.
     */
    static int energy = 100;
    static boolean roundStarted = false;
    /**
     * Advanced by one per non-versus win; stageTier, isNormalStage, isCpuNormal and the slot
     * pickers all branch on it, and a value of 28 or more ends the run.
     */
    public static byte stage = 0;
    static byte playerSlot = 0;
    static byte cpuSlot = 0;
    static byte maxRounds = 3;
    static boolean soundOn = true;
    static int totalScore = 0;
    static int versusScore = 0;
    static int lastBonus = 0;
    /**
     * Raised by finishRound at stages 9 and 18, or at 4 and 8 versus wins, and never past 3.
     */
    static int rank = 1;
    static boolean playersEnabled = true;
    /**
     * One player per chunk of sounds.dat, indexed by track number; index 5 holds the MIDI music.
     * An entry is null when its player could not be created or was closed by stopCurrentPlayer.
     */
    protected static Player[] players = null;
    protected static Player currentPlayer = null;
    /**
     * Index into players of currentPlayer, or -1 when no track is current.
     */
    protected static int currentIndex = -1;
    /**
     * Track closed by stopCurrentPlayer and waiting to be rebuilt by playPendingTrack; -1 means
     * nothing is waiting.
     */
    protected static int pendingIndex = -1;
    static int lastLoaded = -1;
    public static Throwable loadError = null;
    public static String nameTag = null;
    static Throwable playerError = null;
    /**
     * Progress marker through startPlayer: -1 when it returned early, then 1 to 6 as it passes
     * each stage, 6 meaning the player reached STARTED.
     */
    static int playerStep = -1;
    /**
     * Slot last returned by pickRandomSlot, which never returns the same slot twice in a row.
     */
    static int lastSlot = 0;
    static int loadingFlag = 0;
    protected static short[] tempShorts = null;
    static DataInputStream dataInput = null;
    /**
     * Size of the last sheet built by loadFighter; loadFighterData reads these to lay out the
     * frame grid.
     */
    static int sheetWidth = 0;
    static int sheetHeight = 0;
    static int loadCounter = 0;
    /**
     * Index of the first wrapped line drawn below screenHeight, set once by drawTextBlock while it
     * is -1; wrapped becomes true at the same time.
     */
    static int wrapLine = -1;
    static boolean wrapped = false;
    /**
     * One cached image per index chosen by getSprite, filled on first request.
     */
    static Image[] imageCache = new Image[5];
    public static Image fontA;
    public static Image fontB;
    /**
     * Two shorts per glyph, its x then y position inside the font image, in the same order as
     * glyphWidth.
     */
    public static short[] glyphPos;
    public static byte[] glyphWidth;
    public static int spaceWidth;
    public static int lineHeight;
    public static int fontFlags;
    public static int fontColor;
    public String dataPath;
    /**
     * Replaced by loadFontMetrics with the 68 widths read from the metrics file.
     */
    int[] fontWidths = { 9, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 9, 9, 8, 9, 10, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 7, 9, 11, 5, 7, 5, 9, 10, 5, 5, 9, 9, 9, 9, 9, 6, 5,
            5, 9, 9, 9, 11 };
    /**
     * Four entries each, as many as fighterNames.
     */
    public static final int[] fighterColors = { 3158032, 14540270, 3948356, 5252381 };
    public static final int[] fighterAccents = { 15777856, 16777162, 13337664, 13382451 };
    public static final int[] fighterShades = { 268435455, 8881150, 7667572, 11119017 };
    public static boolean hasSave = false;

    /**
     * Makes this canvas current and paints once before loading, so whatever currentScreen is set
     * shows during the load. The font sheets are static and built only while fontA is null:
     * font.dat chunk 0 is the base, chunk 1 is spliced in for fontA and chunk 2 for fontB.
     */
    protected MainCanvas(String path) {
        this.setFullScreenMode(true);
        this.dataPath = path;
        Samurai.display.setCurrent(this);
        this.repaint();
        this.serviceRepaints();
        if (fontA == null) {
            InputStream stream = this.getClass().getResourceAsStream("/font.dat");
            // readChunks returns null on a missing or short file; the chunks[0] access below then
            // throws inside the try, and the constructor returns early.
            byte[][] chunks = readChunks(new DataInputStream(stream));

            try {
                fontA = buildImage(chunks[0], chunks[1]);
                // Both calls read the same dataPath resource and overwrite the same static
                // metrics, so the second call's values are the ones used for both fonts.
                this.loadFontMetrics(fontA);
                fontB = buildImage(chunks[0], chunks[2]);
                this.loadFontMetrics(fontB);
            } catch (Throwable e) {
                // Any failure leaves fontA or fontB null or half-built; the finally still closes
                // the stream.
                return;
            } finally {
                try {
                    stream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sheet chunk 2 is the base; the normal look inserts chunk 1, the other chunk 0. The mirrored
     * copy serves the opposite facing.
     */
    public final void loadFighter(Fighter fighter, boolean normal) {
        // The stream is read completely into chunks before the sheet is built, so it can be closed
        // before buildImage runs.
        try {
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/")
                    .append(fighterNames[fighter.slot]).append("Main.dat").toString());
            byte[][] chunks = readChunks(new DataInputStream(stream));

            try {
                if (stream != null) {
                    stream.close();
                }

                if (normal) {
                    fighter.image = buildImage(chunks[2], chunks[1]);
                } else {
                    fighter.image = buildImage(chunks[2], chunks[0]);
                }

                // The sprite frames are taken from the normal-facing image; flippedImage is a
                // horizontal mirror of the whole sheet for the opposite facing.
                fighter.setImage(fighter.image);
                fighter.flippedImage = Image.createImage(fighter.image, 0, 0, fighter.image.getWidth(),
                        fighter.image.getHeight(), Sprite.TRANS_MIRROR);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Dropping the chunk references lets the raw sheet data be collected once the images
            // exist.
            chunks[2] = null;
            chunks[1] = null;
            chunks[0] = null;
            // If buildImage returned null, fighter.image is null and this line throws into the
            // outer catch, so sheetWidth and sheetHeight keep the previous fighter's size.
            sheetWidth = fighter.image.getWidth();
            sheetHeight = fighter.image.getHeight();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one player per chunk of sounds.dat and realizes and prefetches each one up front, so
     * startPlayer normally finds them ready. A chunk that fails leaves a null entry and the loop
     * goes on; startPlayer skips null entries.
     */
    public final void loadSounds() {
        InputStream stream = null;
        ByteArrayInputStream soundStream = null;

        try {
            stream = this.getClass().getResourceAsStream("/sounds.dat");
            byte[][] chunks = readChunks(new DataInputStream(stream));
            stream.close();
            // Nulled so the finally block does not close it a second time.
            stream = null;
            players = new Player[chunks.length];

            for (int i = 0; i < players.length; ++i) {
                soundStream = new ByteArrayInputStream(chunks[i]);

                try {
                    Player player;
                    // track 5 is the MIDI music, the rest are AMR effects
                    if (5 == i) {
                        player = Manager.createPlayer(soundStream, "audio/midi");
                    } else {
                        player = Manager.createPlayer(soundStream, "audio/amr");
                    }

                    player.realize();
                    player.prefetch();
                    players[i] = player;
                    soundStream.close();
                    soundStream = null;
                } catch (Exception e) {
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }

                if (null != soundStream) {
                    soundStream.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Rebuilds only the track that stopCurrentPlayer closed, rereading the whole of sounds.dat to
     * get its chunk. It does nothing when no track is pending.
     */
    public static final void playPendingTrack() {
        if (-1 == pendingIndex) {
            return;
        }

        InputStream stream = null;
        ByteArrayInputStream soundStream = null;

        try {
            stream = instance.getClass().getResourceAsStream("/sounds.dat");
            byte[][] chunks = readChunks(new DataInputStream(stream));
            stream.close();
            stream = null;
            // players can be null here after releasePlayers, so the array is recreated at full
            // size with only the pending entry filled.
            if (null == players) {
                players = new Player[chunks.length];
            }
            soundStream = new ByteArrayInputStream(chunks[pendingIndex]);

            try {
                Player player;
                if (5 == pendingIndex) {
                    player = Manager.createPlayer(soundStream, "audio/midi");
                } else {
                    player = Manager.createPlayer(soundStream, "audio/amr");
                }

                player.realize();
                player.prefetch();
                players[pendingIndex] = player;
                soundStream.close();
                soundStream = null;
            } catch (Exception e) {
                e.printStackTrace();
                // loadError is set only around a forced repaint and a two-second sleep, so a paint
                // during that window can see the failure; it is cleared again before returning.
                loadError = e;
                instance.repaint();
                instance.serviceRepaints();
                Thread.sleep(2000L);
                loadError = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Cleared whatever happened, so a failed rebuild is not retried until
            // stopCurrentPlayer marks a track again.
            pendingIndex = -1;

            try {
                if (null != stream) {
                    stream.close();
                }

                if (null != soundStream) {
                    soundStream.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Only stops the player; it stays realized and prefetched in players, so startPlayer can
     * restart it without loading again.
     */
    public final void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * On failure stopCurrentPlayer closes whatever player is current and marks its track pending,
     * playPendingTrack rebuilds it from sounds.dat, and startPlayer is tried once more with any
     * second failure ignored.
     */
    public final void playMusic(boolean interrupt) {
        try {
            this.startPlayer(5, interrupt, true);
        } catch (Throwable e) {
            e.printStackTrace();
            // The player closed here is the one current at the failure, which is the requested
            // track only if startPlayer got past setting currentPlayer.
            stopCurrentPlayer();
            playPendingTrack();
            playerError = e;

            try {
                this.startPlayer(5, interrupt, true);
            } catch (Throwable e1) {
            }
        }
    }

    /**
     * Same recovery as playMusic, but the track plays once instead of looping.
     */
    public final void playTrack(int index, boolean interrupt) {
        try {
            this.startPlayer(index, interrupt, false);
        } catch (Throwable e) {
            e.printStackTrace();
            stopCurrentPlayer();
            playPendingTrack();
            playerError = e;

            try {
                this.startPlayer(index, interrupt, false);
            } catch (Throwable e1) {
            }
        }
    }

    /**
     * Brings the chosen player through realize, prefetch and start, waiting for each state. With
     * sound off, no players array or a null entry it returns without effect; an index outside
     * players throws to the caller.
     */
    public final void startPlayer(int index, boolean interrupt, boolean loop) throws MediaException {
        playerError = null;
        playerStep = -1;
        // With sound off this returns before touching currentPlayer, so a track already running
        // keeps playing.
        if (!soundOn) {
            return;
        } else if (null == players) {
            return;
        } else {
            Player player = players[index];
            if (null == player) {
                return;
            }

            playerStep = 1;
            // The track already playing is never restarted, and a different running track is
            // only cut off when interrupt is true.
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                if (player == currentPlayer) {
                    return;
                }

                if (!interrupt) {
                    return;
                }

                this.stopSound();
            }

            playerStep = 2;
            // currentPlayer changes before the track starts, so a later failure still leaves it
            // pointing at this player for stopCurrentPlayer.
            currentPlayer = player;
            currentIndex = index;
            // The polling loops check every 100 ms and have no time limit.
            if (currentPlayer.getState() == Player.UNREALIZED) {
                currentPlayer.realize();

                while (currentPlayer.getState() != Player.REALIZED) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }

            playerStep = 3;
            if (currentPlayer.getState() == Player.REALIZED) {
                currentPlayer.prefetch();

                while (currentPlayer.getState() != Player.PREFETCHED) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }

            playerStep = 4;
            if (loop) {
                // In the Mobile Media API a loop count of -1 repeats without end and 1 plays once.
                currentPlayer.setLoopCount(-1);
            } else {
                currentPlayer.setLoopCount(1);
            }

            playerStep = 5;
            // The loop below blocks the calling thread until the player reports STARTED.
            currentPlayer.start();

            while (currentPlayer.getState() != Player.STARTED) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            playerStep = 6;
        }
    }

    /**
     * players must be non-null here or the loop throws. hideNotify calls it and then rebuilds the
     * array with loadSounds.
     */
    public static final void releasePlayers() {
        for (int i = 0; i < players.length; ++i) {
            if (null != players[i]) {
                players[i].close();
                players[i] = null;
            }
        }

        players = null;
        currentPlayer = null;
        currentIndex = -1;
    }

    public final void keyPressed(int keyCode) {
        // map game actions onto the numeric keypad codes
        switch (this.getGameAction(keyCode)) {
        case UP:
            keyCode = KEY_NUM2;
            break;
        case LEFT:
            keyCode = KEY_NUM4;
            break;
        case RIGHT:
            keyCode = KEY_NUM6;
            break;
        case DOWN:
            keyCode = KEY_NUM8;
            break;
        case FIRE:
            keyCode = KEY_NUM5;
            break;
        default:
            break;
        }

        // Keys with no mapped game action pass through with their raw code, so screens receive
        // numeric key codes for both the keypad and the direction keys.
        if (null != currentScreen) {
            currentScreen.keyPressed(keyCode);
        }
    }

    /**
     * A running menu or duel is paused; with neither, the menu is started and then the saved
     * record is loaded, so the menu thread may already be running when loadRecords fills in the
     * statics.
     */
    public final void openScreen() {
        if (MenuScreen.instance != null) {
            MenuScreen.instance.paused = true;
        } else if (DuelScreen.instance != null) {
            DuelScreen.instance.setPaused(true);
        } else {
            this.startMenu();
            loadRecords();
        }
    }

    /**
     * Versus mode picks the computer's slot with pickRandomSlot; otherwise pickUniqueSlot applies
     * the stage-forced slots and the used list.
     */
    public static final void setPlayerSlot(byte slot) {
        playerSlot = slot;
        if (versusMode) {
            cpuSlot = pickRandomSlot(playerSlot);
        } else {
            cpuSlot = pickUniqueSlot(playerSlot);
        }
    }

    /**
     * The screen size is read here; text wrapping and the move ranges in readSpecialMove use
     * screenWidth and screenHeight, which stay 0 until this runs.
     */
    public final void startMenu() {
        MenuScreen menu = MenuScreen.getInstance();
        currentScreen = menu;
        menu.running = true;
        menu.paused = false;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The menu runs on its own thread; currentScreen is set first so key and paint events
        // already reach it.
        new Thread(menu).start();
    }

    /**
     * When no menu exists DuelScreen.instance must be non-null.
     */
    public final void pauseGame() {
        if (MenuScreen.instance != null) {
            MenuScreen.instance.paused = true;
        } else {
            DuelScreen.instance.paused = true;
        }
    }

    /**
     * Whether the computer's fighter shows its normal look. Versus: a mirror match on a normal
     * stage shows the other look, and past 9 wins or stage 15 it is a coin flip. Otherwise stages
     * 3, 7, 11, 15 and anything above 15 return false.
     */
    public static final boolean isCpuNormal() {
        if (versusMode && playerSlot == cpuSlot && isNormalStage()) {
            return false;
        }

        if (versusMode && (versusWins > 9 || stage > 15)) {
            // randomPercent returns 0 to 99, so values 0 to 49 give true, an even chance.
            return randomPercent() < 50;
        }

        switch (stage) {
        case 3:
        case 7:
        case 11:
        case 15:
            return false;
        default:
            if (stage > 15) {
                return false;
            }
            return true;
        }
    }

    /**
     * Stages 0 to 15 count as normal; from 16 on stageTier starts again at tier 0.
     */
    public static final boolean isNormalStage() {
        return stage <= 15;
    }

    /**
     * nextInt() % 1000 lies between -999 and 999, Math.abs brings it to 0 to 999, and dividing by
     * 10 gives 0 to 99. For example -12345 gives -345, then 345, then 34.
     */
    public static final int randomPercent() {
        return Math.abs(random.nextInt() % 1000) / 10;
    }

    /**
     * Weights: 0 30%, 1 20%, 3 30%, 2 20%. && binds tighter than ||, so the slot never repeats
     * lastSlot, and below stage 15 it also differs from previous.
     */
    public static final byte pickRandomSlot(int previous) {
        boolean done = false;
        int slot;

        do {
            if (done) {
                return 0;
            }

            // Example: stage 5, previous 0, lastSlot 2. A roll of 10 gives slot 0 and a roll of 85
            // gives slot 2, both rejected; a roll of 40 gives slot 1, which is kept and becomes
            // lastSlot.
            int roll = randomPercent();
            if (roll < 30) {
                slot = 0;
            } else if (roll < 50) {
                slot = 1;
            } else if (roll < 80) {
                slot = 3;
            } else {
                slot = 2;
            }
        } while (stage < 15 && slot == previous || slot == lastSlot);

        lastSlot = slot;
        return (byte) slot;
    }

    /**
     * Stages 3, 7, 11 and 15 force slots 0 to 3. Stages 4, 8, 12, 16, 19, 22, 25 and 28 clear the
     * used list, matching the tier boundaries in stageTier.
     */
    public static final byte pickUniqueSlot(int previous) {
        // The random weights here give slot 2 the 30% band and slot 3 the 20% band, the reverse of
        // pickRandomSlot.
        boolean searching = true;
        int slot = -1;
        switch (stage) {
        case 3:
            slot = 0;
            break;
        case 4:
        case 8:
        case 12:
        case 16:
        case 19:
        case 22:
        case 25:
        case 28:
            usedSlots = new byte[] { -1, -1, -1 };
            break;
        case 7:
            slot = 1;
            break;
        case 11:
            slot = 2;
            break;
        case 15:
            slot = 3;
            break;
        default:
            break;
        }

        if (slot == -1) {
            // pick a slot that differs from the previous one and from the slots already used
            while (searching) {
                int roll = randomPercent();
                if (roll < 30) {
                    slot = 0;
                } else if (roll < 50) {
                    slot = 1;
                } else if (roll < 80) {
                    slot = 2;
                } else {
                    slot = 3;
                }

                // Example: usedSlots {1, -1, -1} and previous 0. A roll of 40 gives slot 1, which
                // matches entry 0 and breaks to roll again; a roll of 60 gives slot 2, which
                // passes entries 0 and 1 and is accepted at entry 2.
                if (slot != previous) {
                    for (int i = 0; i < usedSlots.length; ++i) {
                        // Reaching the last entry without a match accepts the slot; any match
                        // breaks out and rolls again.
                        if (slot != usedSlots[i] && i == usedSlots.length - 1) {
                            searching = false;
                        } else if (slot == usedSlots[i]) {
                            break;
                        }
                    }
                }
            }

            return (byte) slot;
        }

        return (byte) slot;
    }

    /**
     * Stages 0-3, 4-7, 8-11 and 12-15 give tiers 0 to 3; stages 16-18, 19-21, 22-24 and 25 up give
     * them again. For example stage 20 falls in tier 1.
     */
    public static final byte stageTier() {
        if (stage < 4) {
            return 0;
        } else if (stage < 8) {
            return 1;
        } else if (stage < 12) {
            return 2;
        } else if (stage < 16) {
            return 3;
        } else if (stage < 19) {
            return 0;
        } else if (stage < 22) {
            return 1;
        } else {
            return (byte) (stage < 25 ? 2 : 3);
        }
    }

    /**
     * The fighters are taken from the menu before MenuScreen.dispose, and System.gc runs after the
     * duel is built. The duel receives the stage normality, the computer's look from isCpuNormal,
     * both slots and the starting energy.
     */
    public final void startDuel() {
        roundStarted = true;
        MenuScreen.instance.running = false;
        Fighter[] fighters = new Fighter[] { MenuScreen.instance.leftFighter, MenuScreen.instance.rightFighter };
        MenuScreen.dispose();
        instance.stopSound();
        DuelScreen duel = DuelScreen.getInstance(fighters,
                new boolean[] { isNormalStage(), isCpuNormal() }, new int[] { playerSlot, cpuSlot },
                cpuSlot, energy);
        System.gc();
        duel.running = true;
        duel.paused = false;
        currentScreen = duel;
        instance.stopSound();
        // currentScreen is switched before the thread starts, so input goes to the duel from its
        // first frame.
        new Thread(duel).start();
    }

    /**
     * Ends the duel and restarts the menu on a new thread. A win updates progress and saves; a
     * loss picks a menu mode by whether the score makes its table.
     */
    public static final void finishRound(Fighter fighter, boolean won, boolean rememberSlot) {
        instance.stopSound();
        DuelScreen.instance.running = false;
        DuelScreen.destroy();
        System.gc();
        MenuScreen menu = MenuScreen.getInstance();
        if (won) {
            if (!versusMode && rememberSlot) {
                boolean stored = false;
                // stored makes sure only the first free slot takes cpuSlot; with all three filled
                // nothing is recorded.
                for (int i = 0; i < usedSlots.length; ++i) {
                    if (usedSlots[i] == -1 && !stored) {
                        usedSlots[i] = cpuSlot;
                        stored = true;
                    }
                }
            }

            roundStarted = true;
            if (!versusMode) {
                menu.mode = 9;
                ++stage;
                // Example: rank 1 and a win at stage 8 makes stage 9, so rank becomes 2; at stage
                // 18 it can reach 3.
                if ((stage == 9 || stage == 18) && rank < 3) {
                    ++rank;
                }

                energy = 100;
                lastBonus = fighter.bonus;
                totalScore += lastBonus;
            } else {
                ++versusWins;
                // The versus counterpart: rank rises at the fourth and eighth wins, again capped
                // at 3.
                if ((versusWins == 4 || versusWins == 8) && rank < 3) {
                    ++rank;
                }

                menu.mode = 9;
                lastBonus = fighter.bonus;
                versusScore += lastBonus;
                // Example: the winner ends with 90 health, giving 115, which is capped to 100.
                energy = fighter.health + 25;
                if (energy > 100) {
                    energy = 100;
                }
            }

            // Stage 28 ends the run and clears the used slots. qualified records whether the final
            // score makes the table.
            if (stage >= 28) {
                finished = true;
                menu.currentImage = null;
                menu.mode = 9;
                usedSlots = new byte[] { -1, -1, -1 };
                qualified = qualifies(rankScores, totalScore);
            }

            // Progress is saved after every win; a loss writes nothing here.
            buildSaveData();
        } else {
            // A loss checks only the table of the current mode; a score equal to an entry does not
            // count, since qualifies needs a strictly greater score.
            if (versusMode && qualifies(versusRankScores, versusScore)) {
                menu.mode = 12;
            } else if (!versusMode && qualifies(rankScores, totalScore)) {
                menu.mode = 12;
            } else {
                menu.selection = 1;
                menu.mode = 0;
            }

            energy = 100;
        }

        menu.running = true;
        menu.paused = false;
        currentScreen = menu;
        instance.stopSound();
        // A failure to start the thread is ignored, leaving the menu as currentScreen.
        Thread thread = new Thread(menu);

        try {
            thread.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Reads record 1 in the exact order buildSaveData writes it. Opening with createIfNecessary
     * false throws when no store exists, and the catch leaves all defaults in place; a read that
     * fails partway keeps the fields already read and the defaults after them.
     */
    private static final void loadRecords() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(saveName, false);
            if (store != null) {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                totalScore = in.readInt();
                soundOn = in.readBoolean();
                continued = in.readBoolean();
                stage = in.readByte();
                versusWins = in.readByte();
                rank = in.readByte();
                hasSave = in.readBoolean();
                finished = in.readBoolean();

                int i;
                for (i = 0; i < usedSlots.length; ++i) {
                    usedSlots[i] = in.readByte();
                }

                for (i = 0; i < rankScores.length; ++i) {
                    rankScores[i] = in.readInt();
                }

                for (i = 0; i < rankNames.length; ++i) {
                    rankNames[i] = in.readUTF();
                }

                for (i = 0; i < versusRankScores.length; ++i) {
                    versusRankScores[i] = in.readInt();
                }

                for (i = 0; i < versusRankNames.length; ++i) {
                    versusRankNames[i] = in.readUTF();
                }

                in.close();
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (null != store) {
                    store.closeRecordStore();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Layout: int score, two booleans, three bytes, two booleans, three used-slot bytes, ten ints
     * and ten UTF names for each of the two tables. Fixed part: 11 + 3 + 40 + 40 = 94 bytes, plus
     * the names.
     */
    static final void buildSaveData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(totalScore);
            out.writeBoolean(soundOn);
            out.writeBoolean(continued);
            out.writeByte(stage);
            out.writeByte(versusWins);
            out.writeByte(rank);
            out.writeBoolean(hasSave);
            out.writeBoolean(finished);

            int i;
            for (i = 0; i < usedSlots.length; ++i) {
                out.writeByte(usedSlots[i]);
            }

            for (i = 0; i < rankScores.length; ++i) {
                out.writeInt(rankScores[i]);
            }

            for (i = 0; i < rankNames.length; ++i) {
                out.writeUTF(rankNames[i]);
            }

            for (i = 0; i < versusRankScores.length; ++i) {
                out.writeInt(versusRankScores[i]);
            }

            for (i = 0; i < versusRankNames.length; ++i) {
                out.writeUTF(versusRankNames[i]);
            }

            // Any exception before this line skips the write silently, leaving the stored record
            // unchanged.
            writeRecord(bytes.toByteArray(), saveName);
        } catch (Exception e) {
        } finally {
            try {
                out.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns true as soon as score beats any entry. Example with the default table: 98 qualifies
     * because it beats 97, while 97 does not.
     */
    public static final boolean qualifies(int[] scores, int score) {
        for (int i = 0; i < scores.length; ++i) {
            if (score > scores[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first entry the score beats, shifts that entry and all below it down one place,
     * dropping the last, and writes the new pair there. Example: inserting 150 into the default
     * table stops at index 4 (123), moves 123…98 down to indexes 5-9, drops 97 and stores 150 at
     * index 4. Returns false when the score beats no entry.
     */
    public static final boolean insertScore(int[] scores, String[] names, int score, String name) {
        for (int i = 0; i < scores.length; ++i) {
            if (score > scores[i]) {
                for (int j = scores.length - 1; j > i; --j) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }

                names[i] = name;
                scores[i] = score;
                return true;
            }
        }

        return false;
    }

    /**
     * loadFighter must run before loadFighterData, since the frame grid is computed from the sheet
     * size loadFighter stores.
     */
    public final Fighter createFighter(boolean normal, int slot) {
        Fighter fighter = Fighter.create(fighterNames[slot], slot);
        this.loadFighter(fighter, normal);
        this.loadFighterData(fighter, normal);
        return fighter;
    }

    /**
     * Reads "/<name>.dat" strictly in sequence, so every field depends on the ones before it being
     * the expected size. Any exception stops the read silently and returns the fighter partly
     * filled; loadingFlag is set to 1 only for the duration of the read.
     */
    public final Fighter loadFighterData(Fighter fighter, boolean normal) {
        InputStream stream = null;
        ++loadCounter;
        loadingFlag = 1;

        try {
            stream = this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(fighter.name).append(".dat").toString());
            DataInputStream in = new DataInputStream(stream);
            fighter.normal = normal;
            // read() returns one unsigned byte, 0 to 255, or -1 at end of stream.
            fighter.frameWidth = (short) in.read();
            fighter.width = fighter.frameWidth;
            if (fighter.slot == 3) {
                // Slot 3 gets a collision width 15 pixels narrower than its frame.
                fighter.width = fighter.frameWidth - 15;
            }

            fighter.frameHeight = (short) in.read();
            // sheetWidth and sheetHeight are set by loadFighter, so it must run first for the same
            // fighter (createFighter keeps this order). Otherwise the grid is computed from the
            // previous fighter's sheet.
            fighter.frameSlot = sheetWidth;
            fighter.animTick = sheetHeight;
            // Example: a 240 × 200 sheet with 40 × 50 frames gives 6 columns and 3 rows, and
            // frameCount below is 6 × 4 = 24. A frame width or height of 0 throws here and ends
            // the read.
            fighter.columns = fighter.frameSlot / fighter.frameWidth;
            fighter.rows = fighter.animTick / fighter.frameHeight - 1;
            fighter.moveSpeed = in.read();
            fighter.jumpSpeed = in.read();
            // One byte in this position is read and discarded.
            in.read();
            int frameCount = fighter.columns * (fighter.rows + 1);
            fighter.frameTable = new short[frameCount][4];

            // Length-prefixed name in the platform default encoding; "none" means the fighter gets
            // no projectile.
            int weaponNameLength = in.read();
            byte[] weaponNameBytes = new byte[weaponNameLength];
            for (int i = 0; i < weaponNameLength; ++i) {
                weaponNameBytes[i] = (byte) in.read();
            }

            String weaponName = new String(weaponNameBytes);
            fighter.weaponName = weaponName;
            if (!weaponName.equals("none")) {
                fighter.setWeapon(Projectile.load(fighter));
            }

            // Frame id and offset lists are read only when the fighter has a weapon, so the data
            // file has to carry them exactly in that case or every later field is misread.
            int stateCount = in.read();
            if (fighter.projectile != null) {
                fighter.stateFrameIds = new byte[stateCount][];
                fighter.stateOffsetX = new byte[stateCount][];
                fighter.stateOffsetY = new byte[stateCount][];
            }

            for (int state = 0; state < stateCount; ++state) {
                int length = in.readInt();
                // altFrameTable itself is not allocated here, so the Fighter must already hold at
                // least stateCount rows.
                fighter.altFrameTable[state] = new short[length];
                if (fighter.projectile != null) {
                    fighter.stateFrameIds[state] = new byte[length];
                    fighter.stateOffsetX[state] = new byte[length];
                    fighter.stateOffsetY[state] = new byte[length];
                }

                for (int i = 0; i < length; ++i) {
                    fighter.altFrameTable[state][i] = (short) in.readInt();
                }

                if (fighter.projectile != null) {
                    // Each list is preceded by an int that is read and ignored; the element count
                    // always comes from the state's length instead.
                    in.readInt();
                    for (int i = 0; i < length; ++i) {
                        fighter.stateFrameIds[state][i] = (byte) in.readInt();
                    }

                    in.readInt();
                    for (int i = 0; i < length; ++i) {
                        fighter.stateOffsetX[state][i] = (byte) in.readInt();
                    }

                    in.readInt();
                    for (int i = 0; i < length; ++i) {
                        fighter.stateOffsetY[state][i] = (byte) in.readInt();
                    }
                }
            }

            // The frame table is stored column by column: all x values, then all y, all widths and
            // all heights, each column preceded by an ignored int.
            in.readInt();
            for (int i = 0; i < frameCount; ++i) {
                fighter.frameTable[i][FrameSprite.IDX_X] = (short) in.readInt();
            }

            in.readInt();
            for (int i = 0; i < frameCount; ++i) {
                fighter.frameTable[i][FrameSprite.IDX_Y] = (short) in.readInt();
            }

            in.readInt();
            for (int i = 0; i < frameCount; ++i) {
                fighter.frameTable[i][FrameSprite.IDX_W] = (short) in.readInt();
            }

            in.readInt();
            for (int i = 0; i < frameCount; ++i) {
                fighter.frameTable[i][FrameSprite.IDX_H] = (short) in.readInt();
            }

            // A flag byte; when positive, two length-prefixed labels follow and become actions 10
            // and 11.
            if (in.read() > 0) {
                for (int label = 0; label < 2; ++label) {
                    int length = in.read();
                    byte[] labelBytes = new byte[length];

                    for (int i = 0; i < length; ++i) {
                        labelBytes[i] = (byte) in.read();
                    }

                    String text = new String(labelBytes);
                    if (label == 0) {
                        fighter.actions[10] = text;
                    } else {
                        fighter.actions[11] = text;
                    }
                }
            }

            // When the flag is positive, both combos are stored as digits 1 to 9 and turned into
            // key codes by digitChar, matching the codes keyPressed forwards; two special moves
            // follow.
            if (in.read() > 0) {
                int count = in.readInt();
                fighter.forwardCombo = new byte[count];

                for (int i = 0; i < count; ++i) {
                    fighter.forwardCombo[i] = digitChar(in.readInt());
                }

                count = in.readInt();
                fighter.backwardCombo = new byte[count];

                for (int i = 0; i < count; ++i) {
                    fighter.backwardCombo[i] = digitChar(in.readInt());
                }

                readSpecialMove(in, fighter, 0);
                readSpecialMove(in, fighter, 1);
            }

            // Damage and cooldown rows each start with an ignored int; reaction rows have none.
            // The row and column counts come from the Fighter's preallocated tables, not from the
            // file.
            for (int row = 0; row < fighter.damageTable.length; ++row) {
                in.readInt();
                for (int i = 0; i < fighter.damageTable[row].length; ++i) {
                    fighter.damageTable[row][i] = (byte) in.readInt();
                }
            }

            for (int row = 0; row < fighter.cooldownTable.length; ++row) {
                in.readInt();
                for (int i = 0; i < fighter.cooldownTable[row].length; ++i) {
                    fighter.cooldownTable[row][i] = (byte) in.readInt();
                }
            }

            for (int row = 0; row < fighter.reactionTable.length; ++row) {
                for (int i = 0; i < fighter.reactionTable[row].length; ++i) {
                    fighter.reactionTable[row][i] = (byte) in.readInt();
                }
            }

            // The prev fields start equal to the values read, so the fighter begins with matching
            // current and previous behaviour values.
            fighter.prevReactionFrames = fighter.reactionFrames = in.readInt();
            fighter.prevApproachRange = fighter.approachRange = in.readInt();
            fighter.prevRetreatRange = fighter.retreatRange = in.readInt();
            // A count byte of 0 leaves quotes as the Fighter had it.
            int quoteCount = in.read();
            if (quoteCount > 0) {
                fighter.quotes = new String[quoteCount];

                for (int quote = 0; quote < fighter.quotes.length; ++quote) {
                    int length = in.read();
                    byte[] quoteBytes = new byte[length];

                    for (int i = 0; i < length; ++i) {
                        quoteBytes[i] = (byte) in.read();
                    }

                    fighter.quotes[quote] = new String(quoteBytes);
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable e) {
            }
        }

        loadingFlag = 0;
        return fighter;
    }

    /**
     * Reads one special move into slot 0 or 1. The kind string decides how many more bytes follow,
     * so an unknown kind reads none of them and leaves actionTypes for the slot untouched with
     * both ranges 0.
     */
    private static final void readSpecialMove(DataInputStream in, Fighter fighter, int slot) throws IOException {
        int nameLength = in.read();
        byte[] nameBytes = new byte[nameLength];

        for (int i = 0; i < nameLength; ++i) {
            nameBytes[i] = (byte) in.read();
        }

        String kind = new String(nameBytes);
        int frameCount = in.readInt();
        int minRange = 0;
        int maxRange = 0;
        fighter.animFrames[slot] = new short[frameCount];

        for (int i = 0; i < frameCount; ++i) {
            fighter.animFrames[slot][i] = (short) in.readInt();
        }

        int idCount = in.readInt();
        // Without a projectile these lists are not read at all, so the data file must leave them
        // out for such fighters. With a projectile, offsetXCount and offsetYCount must not exceed
        // idCount or the arrays overflow.
        if (fighter.projectile != null) {
            fighter.specialFrameIds[slot] = new byte[idCount];
            fighter.specialOffsetX[slot] = new byte[idCount];
            fighter.specialOffsetY[slot] = new byte[idCount];

            for (int i = 0; i < idCount; ++i) {
                fighter.specialFrameIds[slot][i] = (byte) in.readInt();
            }

            int offsetXCount = in.readInt();
            for (int i = 0; i < offsetXCount; ++i) {
                fighter.specialOffsetX[slot][i] = (byte) in.readInt();
            }

            int offsetYCount = in.readInt();
            for (int i = 0; i < offsetYCount; ++i) {
                fighter.specialOffsetY[slot][i] = (byte) in.readInt();
            }
        }

        // Ranges scale with screenWidth, so they are 0 unless startMenu ran first. Example at 176
        // pixels wide: "p" gives 18 to 176, "j" 1 to 352, "a" 0 to 88.
        if (kind.equals("p")) {
            fighter.stepSizes[slot] = in.read();
            fighter.actionTypes[slot] = 1;
            minRange = 18;
            maxRange = screenWidth;
            int speedCount = in.readInt();
            fighter.speedFrames[slot] = new short[speedCount];

            for (int i = 0; i < speedCount; ++i) {
                fighter.speedFrames[slot][i] = (byte) in.readInt();
            }
        } else if (kind.equals("j")) {
            fighter.approachSteps[slot] = (byte) in.read();
            fighter.actionTypes[slot] = 5;
            fighter.retreatSteps[slot] = (byte) in.read();
            minRange = 1;
            maxRange = screenWidth * 2;
        } else if (kind.equals("a")) {
            fighter.stepSizes[slot] = 0;
            fighter.actionTypes[slot] = 0;
            minRange = 0;
            maxRange = screenWidth / 2;
        } else if (kind.equals("s")) {
            fighter.stepSizes[slot] = 0;
            fighter.actionTypes[slot] = 2;
            minRange = 0;
            maxRange = screenWidth;
        } else if (kind.equals("g")) {
            minRange = 0;
            maxRange = screenWidth;
            fighter.stepSizes[slot] = 0;
            fighter.actionTypes[slot] = 3;
        } else if (kind.equals("f")) {
            minRange = 0;
            maxRange = screenWidth;
            fighter.stepSizes[slot] = 0;
            fighter.actionTypes[slot] = 4;
        }

        // Slot 0 sets the attack range and slot 1 the grab range.
        if (slot == 0) {
            fighter.attackMinRange = minRange;
            fighter.attackMaxRange = maxRange;
        } else {
            fighter.grabMinRange = minRange;
            fighter.grabMaxRange = maxRange;
        }
    }

    /**
     * Keeps a single record: the first save adds it, and later saves overwrite record 1. Any
     * failure is dropped without reporting.
     */
    public static final void writeRecord(byte[] data, String storeName) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Maps 1..9 to the key codes KEY_NUM1..KEY_NUM9. Any other value, including 0, gives -1.
     */
    public static final byte digitChar(int digit) {
        switch (digit) {
        case 1:
            return KEY_NUM1;
        case 2:
            return KEY_NUM2;
        case 3:
            return KEY_NUM3;
        case 4:
            return KEY_NUM4;
        case 5:
            return KEY_NUM5;
        case 6:
            return KEY_NUM6;
        case 7:
            return KEY_NUM7;
        case 8:
            return KEY_NUM8;
        case 9:
            return KEY_NUM9;
        default:
            return -1;
        }
    }

    /**
     * Gives the chunk index in weapons.dat; an unknown name falls back to 0, the same chunk as
     * "charlottesword".
     */
    private static final byte weaponIndex(String name) {
        if (name.equals("sword")) {
            return 1;
        } else if (name.equals("charlottesword")) {
            return 0;
        } else if (name.equals("claws")) {
            return 2;
        } else {
            return (byte) (name.equals("nakoSword") ? 3 : 0);
        }
    }

    /**
     * Reads the weapon's frame size and a column-ordered frame table laid out like the fighter's.
     * On failure the weapon is returned as far as it was filled, and the stream is closed only on
     * success.
     */
    public final Projectile loadWeapon(Projectile weapon) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/weapons.dat");
            byte[][] chunks = readChunks(new DataInputStream(stream));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunks[weaponIndex(weapon.name)]));
            weapon.frameWidth = in.readByte();
            weapon.frameHeight = in.readByte();
            byte frameCount = in.readByte();
            weapon.frameTable = new short[frameCount][4];
            in.readInt();

            int i;
            for (i = 0; i < frameCount; ++i) {
                weapon.frameTable[i][FrameSprite.IDX_X] = (short) in.readInt();
            }

            in.readInt();

            for (i = 0; i < frameCount; ++i) {
                weapon.frameTable[i][FrameSprite.IDX_Y] = (short) in.readInt();
            }

            in.readInt();

            for (i = 0; i < frameCount; ++i) {
                weapon.frameTable[i][FrameSprite.IDX_W] = (short) in.readInt();
            }

            in.readInt();

            for (i = 0; i < frameCount; ++i) {
                weapon.frameTable[i][FrameSprite.IDX_H] = (short) in.readInt();
            }

            stream.close();
            return weapon;
        } catch (Throwable e) {
        }

        return weapon;
    }

    /**
     * Format: a short chunk count, then for each chunk an int length followed by that many bytes.
     * Example: a count of 3 yields three arrays. Any failure, including a null underlying stream,
     * returns null.
     */
    public static final byte[][] readChunks(DataInputStream in) {
        byte[][] chunks;

        try {
            short count = in.readShort();
            chunks = new byte[count][];

            for (int i = 0; i < count; ++i) {
                chunks[i] = new byte[in.readInt()];
                in.readFully(chunks[i]);
            }

            return chunks;
        } catch (Throwable e) {
            chunks = null;
        }

        return chunks;
    }

    /**
     * The base chunk holds an int total length, an int split offset and the data; the insert chunk
     * holds an int length and its data. The insert is placed at the split offset. Returns null on
     * any failure.
     */
    private static Image buildImage(byte[] base, byte[] insert) {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        Image image = null;

        try {
            stream = new ByteArrayInputStream(base);
            in = new DataInputStream(stream);
            byte[] baseData = new byte[in.readInt()];
            int splitAt = in.readInt();
            in.readFully(baseData);
            in.close();

            try {
                stream.close();
                in = null;
                stream = null;
            } catch (Throwable e) {
                e.printStackTrace();
                in = null;
                stream = null;
            }

            stream = new ByteArrayInputStream(insert);
            in = new DataInputStream(stream);
            byte[] insertData = new byte[in.readInt()];
            in.readFully(insertData);
            // splice the second chunk into the first one at the stored offset
            byte[] merged = new byte[baseData.length + insertData.length];
            // Example: base of 1000 bytes split at 40 and an insert of 300 bytes give 1300 bytes,
            // with base 0-39, the insert at 40-339 and the rest of the base at 340-1299.
            System.arraycopy(baseData, 0, merged, 0, splitAt);
            System.arraycopy(insertData, 0, merged, splitAt, insertData.length);
            System.arraycopy(baseData, splitAt, merged, splitAt + insertData.length, baseData.length - splitAt);
            image = Image.createImage(merged, 0, merged.length);
        } catch (Throwable e) {
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != stream) {
                        stream.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return image;
    }

    public static final int drawText(Graphics g, int spacing, int skipLines, String text, int x, int y,
            boolean useFontA) {
        // Wraps at screenWidth - 10 with the given spacing between lines and skipLines leading
        // lines dropped.
        return drawTextBlock(g, spacing, skipLines, text, x, y, screenWidth - 10, useFontA);
    }

    public static final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth) {
        return drawTextBlock(g, 2, 0, text, x, y, maxWidth, true);
    }

    public static final void drawTextAt(Graphics g, String text, int x, int y, boolean useFontA) {
        if (useFontA) {
            drawFontA(g, text, x, y);
        } else {
            drawFontB(g, text, x, y);
        }
    }

    public static final int drawLine(Graphics g, String text, int x, int y) {
        return drawTextBlock(g, 2, 0, text, x, y, screenWidth, true);
    }

    /**
     * Text that fits within maxWidth is drawn as one line; otherwise it is split by wrapText and
     * each line is placed lineHeight + spacing below the previous one. The return value is the
     * number of lines drawn.
     */
    private static final int drawTextBlock(Graphics g, int spacing, int skipLines, String text, int x, int y,
            int maxWidth, boolean useFontA) {
        int lineCount = 1;
        if (measureText(text) > maxWidth) {
            String[] lines = wrapText(text, skipLines, maxWidth);
            lineCount = lines.length;

            for (int i = 0; i < lines.length; ++i) {
                if (useFontA) {
                    drawFontA(g, lines[i], x, y + i * (lineHeight + spacing));
                } else {
                    drawFontB(g, lines[i], x, y + i * (lineHeight + spacing));
                }

                if (i * (lineHeight + 2) > screenHeight && wrapLine == -1) {
                    wrapLine = i;
                    wrapped = true;
                }
            }

            return lineCount;
        }

        if (useFontA) {
            drawFontA(g, text, x, y);
        } else {
            drawFontB(g, text, x, y);
        }

        return lineCount;
    }

    public static final void drawHud(Graphics g, String left, String right) {
        drawTextAt(g, left, 0, screenHeight - lineHeight - 5, true);
        // The right text is right-aligned by subtracting its measured width; both sit lineHeight +
        // 5 pixels above the bottom.
        drawTextAt(g, right, screenWidth - measureText(right), screenHeight - lineHeight - 5, true);
    }

    /**
     * Tabs split the text into paragraphs, and an empty paragraph becomes a blank line. Words are
     * added greedily while the line fits; a word wider than maxWidth is split once at the first
     * character that overflows, with the remainder kept as one line even if still too wide.
     * skipLines must not exceed the number of lines.
     */
    protected static final String[] wrapText(String text, int skipLines, int maxWidth) {
        if (text == null) {
            return null;
        } else {
            Vector lines = new Vector();
            // Whitespace-only text gives a single empty line.
            if (text.trim().length() == 0) {
                lines.addElement("");
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                lines.setSize(0);
                return result;
            } else {
                Vector paragraphs = splitString(text, '\t');
                StringBuffer line = new StringBuffer();

                for (int p = 0; p < paragraphs.size(); ++p) {
                    if (((String) paragraphs.elementAt(p)).length() != 0) {
                        Vector words = splitString((String) paragraphs.elementAt(p), ' ');
                        line.setLength(0);
                        // The first word of a paragraph is placed without any width check, even
                        // when it is wider than maxWidth.
                        line.append((String) words.elementAt(0));

                        for (short w = 1; w < words.size(); ++w) {
                            String word = (String) words.elementAt(w);
                            if (measureText(word) > maxWidth) {
                                lines.addElement(line.toString());
                                line.setLength(0);

                                for (int i = 0; i < word.length(); ++i) {
                                    String candidate = new StringBuffer()
                                            .append(word.substring(0, i))
                                            .append(word.substring(i, i + 1)).toString();
                                    // candidate equals word.substring(0, i + 1); the first prefix
                                    // that overflows is split so that its last character starts
                                    // the second piece.
                                    if (measureText(candidate) > maxWidth) {
                                        lines.addElement(word.substring(0, i));
                                        lines.addElement(word.substring(i, word.length()));
                                        word = "";
                                        break;
                                    }
                                }
                            } else if (measureText(new StringBuffer().append(line.toString()).append(" ")
                                    .append(word).toString()) > maxWidth) {
                                if (line.length() > 0) {
                                    lines.addElement(line.toString());
                                }

                                // The word that did not fit starts the next line, appended just
                                // below.
                                line.setLength(0);
                            } else {
                                line.append(" ");
                            }

                            line.append(word);
                        }

                        lines.addElement(line.toString());
                        line.setLength(0);
                        words.setSize(0);
                    } else {
                        lines.addElement("");
                    }

                    lines.trimToSize();
                }

                for (int i = 0; i < skipLines; ++i) {
                    lines.removeElementAt(0);
                }

                lines.trimToSize();
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                lines.setSize(0);
                return result;
            }
        }
    }

    /**
     * Trims the text and adds a trailing separator when missing, so the last piece is also
     * captured; separators next to each other give empty pieces. Example: "a b" becomes "a b " and
     * yields "a" and "b". Null or empty text gives an empty Vector.
     */
    static final Vector splitString(String text, char separator) {
        Vector parts = new Vector();
        if (text != null && text.length() != 0) {
            text = text.trim();
            if (!text.endsWith(String.valueOf(separator))) {
                text = new StringBuffer().append(text).append(separator).toString();
            }

            short start = 0;

            for (short end = (short) text.indexOf(separator, start); end >= 0; end = (short) text.indexOf(separator,
                    start)) {
                parts.addElement(text.substring(start, end));
                start = (short) (end + 1);
            }
        }

        return parts;
    }

    public final void keyReleased(int keyCode) {
        if (null != currentScreen) {
            currentScreen.keyReleased(keyCode);
        }
    }

    /**
     * Names other than the four listed map to index 2. Each image is built once from the matching
     * chunk of gameImages.dat and then served from imageCache; this index order is separate from
     * the weapons.dat order in weaponIndex.
     */
    public final Image getSprite(String fileName) {
        int index;
        if (fileName.equals("sword.png")) {
            index = 0;
        } else if (fileName.equals("claws.png")) {
            index = 1;
        } else if (fileName.equals("nakoSword.png")) {
            index = 3;
        } else if (fileName.equals("Shadows.png")) {
            index = 4;
        } else {
            index = 2;
        }

        Image image = imageCache[index];
        if (imageCache[index] == null) {
            InputStream stream = this.getClass().getResourceAsStream("/gameImages.dat");
            byte[][] chunks = readChunks(new DataInputStream(stream));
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
     * Painting is skipped while the canvas is hidden, and exceptions thrown by render are printed
     * instead of passed on.
     */
    protected final void paint(Graphics g) {
        if (!this.isShown()) {
            return;
        }

        try {
            if (currentScreen != null) {
                currentScreen.render(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void showNotify() {
        if (currentScreen != null) {
            currentScreen.showNotify();
        }
    }

    /**
     * Closes the current player and frees its slot, recording the track in pendingIndex so
     * playPendingTrack can rebuild it.
     */
    protected static final void stopCurrentPlayer() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }

            currentPlayer.close();
            players[currentIndex] = null;
            pendingIndex = currentIndex;
            currentPlayer = null;
            currentIndex = -1;
        }
    }

    /**
     * All players are closed and then rebuilt from sounds.dat, so the array is full again when the
     * game returns; the current screen is told last.
     */
    protected final void hideNotify() {
        instance.stopSound();
        releasePlayers();
        this.loadSounds();
        System.gc();
        if (currentScreen != null) {
            currentScreen.hideNotify();
        }
    }

    /**
     * Reads a flags byte, a colour int, the space width, the line height (stored minus one), a row
     * count, one ignored byte and 68 glyph widths. Glyphs are then placed starting at (1, 1),
     * moving right by each width and down by lineHeight + 1 per row. Example: widths 9 and 7 put
     * glyph 0 at x 1, glyph 1 at x 10 and glyph 2 at x 17.
     */
    public final void loadFontMetrics(Image font) {
        InputStream stream = this.getClass().getResourceAsStream(dataPath);
        if (stream != null) {
            DataInputStream in = new DataInputStream(stream);
            if (in != null) {
                int glyphX = 1;
                int glyphY = 1;
                int width = 0;
                int glyph = 0;

                try {
                    fontFlags = in.readUnsignedByte();
                    // The charset string only sizes the glyph arrays; lookups by character use the
                    // strings in measureText and drawGlyphs.
                    String charset = "0123456789ABCDEFGHIJKLMNOPQ'#\u00cf\u00c2\u00c7\u00d4\u00ca\u00c8\u00d1RSTUVWXYZ()?@.-\u00cc\u00c0\u00d9:,\u00bf\u00c9\u00da\u00d3\u00c1\u00cd\u00a1!\u00c4\u00dc\u00d6\u00df\u00d2~;\"'&+()[]\u00ab\u00bb\u00ae<`%\u00c3\u00c4\u00c5\u00c6\u00cb\u00cc\u00ce\u00cf\u00d0\u00d2\u00d5\u00d6\u00d8\u00db\u00dc\u00dd\u00de\u00df";
                    glyphWidth = new byte[charset.length()];
                    glyphPos = new short[2 * charset.length()];
                    fontColor = in.readInt();
                    spaceWidth = in.readUnsignedByte();
                    lineHeight = in.readUnsignedByte() - 1;
                    int rowCount = in.readUnsignedByte();
                    int[] rowLengths = new int[2];
                    in.readUnsignedByte();
                    // Rows hold 36 and 33 glyphs, so at most two rows are laid out; a larger
                    // rowCount throws at the third row and ends the layout.
                    rowLengths[0] = 36;
                    rowLengths[1] = 33;
                    fontWidths = new int[68];

                    for (int i = 0; i < fontWidths.length; ++i) {
                        fontWidths[i] = in.readUnsignedByte();
                    }

                    // lay the glyphs out row by row across the font image
                    int widthIndex = 0;
                    for (int row = 0; row < rowCount; ++row) {
                        for (int i = 0; i < rowLengths[row]; ++i) {
                            try {
                                // Once widthIndex passes the end of fontWidths the exception is
                                // caught and width keeps its last value.
                                width = fontWidths[widthIndex];
                            } catch (Throwable e) {
                            }

                            ++widthIndex;
                            glyphPos[glyph * 2] = (short) glyphX;
                            glyphPos[glyph * 2 + 1] = (short) glyphY;
                            glyphWidth[glyph] = (byte) width;
                            glyphX += width;
                            ++glyph;
                        }

                        glyphX = 1;
                        glyphY += lineHeight + 1;
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static final void drawFontA(Graphics g, String text, int x, int y) {
        drawGlyphs(g, text, x, y, true, fontA);
    }

    public static final void drawFontB(Graphics g, String text, int x, int y) {
        drawGlyphs(g, text, x, y, true, fontB);
    }

    /**
     * Returns the pixel width of the trimmed text. A space counts as 8 pixels whatever spaceWidth
     * holds. Each character is looked up in the lowercase table and then the uppercase one, whose
     * positions share glyph indexes. Example: "AB C" costs glyphWidth[10] + glyphWidth[11] + 8 +
     * glyphWidth[12].
     */
    public static final int measureText(String text) {
        int width = 0;

        try {
            text = text.trim();

            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch == ' ') {
                    width += 8;
                } else {
                    int index = "0123456789abcdefghijklmnopq'#\u00ef\u00e2\u00e7\u00f4\u00ea\u00e8\u00f1rstuvwxyz()?@.-\u00ec\u00e0\u00f9:,\u00bf\u00e9\u00fa\u00f3\u00e1\u00ed\u00a1!\u00e4\u00fc\u00f6\u00df\u00f2~;\"'&+()[]\u00ab\u00bb\u00ae<`%\u00e3\u00e4\u00e5\u00e6\u00eb\u00ec\u00ee\u00ef\u00f0\u00f2\u00f5\u00f6\u00f8\u00fb\u00fc\u00fd\u00fe\u00df"
                            .indexOf(ch);
                    if (-1 == index) {
                        index = "0123456789ABCDEFGHIJKLMNOPQ'#\u00cf\u00c2\u00c7\u00d4\u00ca\u00c8\u00d1RSTUVWXYZ()?@.-\u00cc\u00c0\u00d9:,\u00bf\u00c9\u00da\u00d3\u00c1\u00cd\u00a1!\u00c4\u00dc\u00d6\u00df\u00d2~;\"'&+()[]\u00ab\u00bb\u00ae<`%\u00c3\u00c4\u00c5\u00c6\u00cb\u00cc\u00ce\u00cf\u00d0\u00d2\u00d5\u00d6\u00d8\u00db\u00dc\u00dd\u00de\u00df"
                                .indexOf(ch);
                    }

                    width += glyphWidth[index];
                }
            }

            return width;
        } catch (Throwable e) {
            // A character in neither table indexes glyphWidth at -1 and lands here, so the whole
            // text falls back to 8 pixels per character.
            return text.length() * 8;
        }
    }

    /**
     * Returns the pixel width of the widest line drawn, or 0 when the graphics, text or font
     * metrics are missing or y is above the clip top. Tab, newline and '|' start a new line, '\r'
     * is ignored, and characters with no glyph advance by spaceWidth. The caller's clip is
     * restored at the end.
     */
    protected static final int drawGlyphs(Graphics g, String text, int x, int y, boolean draw,
            Image font) {
        if (g != null && text != null && glyphPos != null) {
            int startX = x;
            int maxX = x;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            if (y < clipY) {
                return maxX - startX;
            } else {
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // When the 2 bit of fontFlags is set, the colour is changed to fontColor and stays
                // changed after this method returns.
                if ((fontFlags & 2) != 0) {
                    g.setColor(fontColor);
                }

                for (int i = 0; i < text.length(); ++i) {
                    char ch = text.charAt(i);
                    switch (ch) {
                    case '\t':
                    case '\n':
                    case '|':
                        y += lineHeight;
                        x = startX;
                        break;
                    case '\r':
                        break;
                    case ' ':
                        x += spaceWidth;
                        break;
                    default:
                        int index = "0123456789abcdefghijklmnopq'#\u00ef\u00e2\u00e7\u00f4\u00ea\u00e8\u00f1rstuvwxyz()?@.-\u00ec\u00e0\u00f9:,\u00bf\u00e9\u00fa\u00f3\u00e1\u00ed\u00a1!\u00e4\u00fc\u00f6\u00df\u00f2~;\"'&+()[]\u00ab\u00bb\u00ae<`%\u00e3\u00e4\u00e5\u00e6\u00eb\u00ec\u00ee\u00ef\u00f0\u00f2\u00f5\u00f6\u00f8\u00fb\u00fc\u00fd\u00fe\u00df"
                                .indexOf(ch);
                        if (-1 == index) {
                            index = "0123456789ABCDEFGHIJKLMNOPQ'#\u00cf\u00c2\u00c7\u00d4\u00ca\u00c8\u00d1RSTUVWXYZ()?@.-\u00cc\u00c0\u00d9:,\u00bf\u00c9\u00da\u00d3\u00c1\u00cd\u00a1!\u00c4\u00dc\u00d6\u00df\u00d2~;\"'&+()[]\u00ab\u00bb\u00ae<`%\u00c3\u00c4\u00c5\u00c6\u00cb\u00cc\u00ce\u00cf\u00d0\u00d2\u00d5\u00d6\u00d8\u00db\u00dc\u00dd\u00de\u00df"
                                    .indexOf(ch);
                        }

                        if (index >= 0 && glyphWidth.length > index && glyphWidth[index] > 0) {
                            // Each glyph is drawn by clipping to its cell and shifting the whole
                            // font image so only that glyph shows. Glyphs whose
                            // bottom would pass screenHeight are skipped but still advance x.
                            if (draw && y + lineHeight < screenHeight) {
                                g.setClip(x, y, glyphWidth[index], lineHeight);
                                g.drawImage(font,
                                        x - glyphPos[index * 2],
                                        y - glyphPos[index * 2 + 1],
                                        Graphics.TOP | Graphics.LEFT);
                            }

                            x += glyphWidth[index];
                        } else {
                            x += spaceWidth;
                        }
                        break;
                    }

                    if (x > maxX) {
                        maxX = x;
                    }
                }

                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return maxX - startX;
            }
        } else {
            return 0;
        }
    }
}
