package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.getStatic;
import static unnamed.Emulator.key;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressUntil;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Story, survival, endurance and the challenge chain, each played from the game menu to its end screen. */
public class ModesTest {
    static final String GC = "unnamed.GameCanvas";

    static int screen() {
        return getInt(GC, "instance.screenState");
    }

    static int in(String path) {
        return getInt(GC, "instance." + path);
    }

    static int logic(String name) {
        return getInt("unnamed.GameLogic", name);
    }

    /** The menu item under the cursor. */
    static int row() {
        Object menu = getStatic(GC, "instance.currentScreen");
        short[] slots = (short[]) get(menu, "nodeSlots");
        // nodeSlots holds four shorts per menu. The second is the menu's first index into
        // orderList, and the cursor is added to it. For menu 2 that is slots[9].
        return ((short[]) get(menu, "orderList"))[slots[in("currentScreen.selected") * 4 + 1] + in("currentScreen.cursor")];
    }

    static void toRow(int item) {
        pressUntil('8', () -> row() == item);
    }

    static void until(int s) {
        // A long timeout, because rounds and loading screens run in real time.
        waitFor(() -> screen() == s, 40000);
    }

    /** Select once: the next screen shows a tick after the key, and would take a second one. */
    static void select(int next) {
        key('5');
        until(next);
    }

    static void debug(int command) {
        press('#', '2', '0', '0', command);
    }

    /** From the round intro (110) to the end of a round that key 7 (debug free mode) wins by KO. */
    static void koRound() {
        // Key 7 knocks the opponent out only once debug free mode is on, so the callers send debug
        // 7 first.
        pressUntil('0', () -> screen() == 6);
        until(60);
        key('7');
        // Screen 7 follows a won round, so the wait goes on past it to whatever the round leads
        // to.
        waitFor(() -> screen() != 60 && screen() != 7, 20000);
    }

    @Before
    public void setUp() throws Exception {
        // Each key is held for as many ticks as holdCount reports.
        Emulator.heldTicks = () -> in("holdCount");
        Emulator.start(new HashMap<>(), null);
        waitFor(() -> screen() == 1, 20000);
        pressUntil('5', () -> in("currentScreen.selected") == 1);
        pressUntil('5', () -> screen() == 3);
        pressUntil('0', () -> screen() == 4);
    }

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** Pause menu → quit → yes: a story match quit counts as a loss. */
    static void quitStoryMatch() {
        // Rows 43, 38 and 50 are the match, the pause menu's quit, and its yes.
        toRow(43);
        select(14);
        select(110);
        pressUntil('0', () -> screen() == 6);
        until(60);
        key(-7);
        until(8);
        toRow(38);
        key('5');
        toRow(50);
        key('5');
        // 11 is the story map. 27 appears once the run is over.
        waitFor(() -> screen() == 11 || screen() == 27, 5000);
    }

    @Test
    public void storyRunEndsAfterThreeLossesAndRetriesFromItsCheckpoint() {
        debug('2');
        toRow(9);
        select(11);
        assertEquals(0, logic("currentStage"));
        quitStoryMatch();
        assertEquals(11, screen());
        // One loss so far. It reaches 3 on the third.
        assertEquals(1, in("bonusLevel"));
        key(-7);                                  // leave the map (score 0: straight to the menu)
        until(4);
        toRow(11);                                // an endurance match from the menu leaves the story's checkpoint
        select(9);
        select(102);
        key('5');
        select(5);
        key(-7);
        until(9);
        key(-7);
        until(4);
        toRow(9);
        key('5');                                 // a run exists: continue / new
        waitFor(() -> in("currentScreen.selected") == 8, 2000);
        select(11);
        assertEquals(1, in("bonusLevel"));
        quitStoryMatch();
        quitStoryMatch();
        assertEquals(27, screen());               // three losses in a row: the run is over
        assertEquals(3, in("bonusLevel"));
        // After three losses bonusLevel and shieldTicks both stand at 3, and the retry sets both
        // back to 0.
        assertEquals(3, in("shieldTicks"));
        key('5');                                 // retry the tier from its checkpoint
        waitFor(() -> in("phase") == 1, 2000);
        select(11);
        assertEquals(0, in("bonusLevel"));
        assertEquals(0, in("shieldTicks"));
        assertEquals(0, in("fireCount"));
        assertEquals(0, logic("currentStage"));
        quitStoryMatch();
        key(-7);
        until(4);
        toRow(9);
        key('5');
        waitFor(() -> in("currentScreen.selected") == 8, 2000);
        toRow(42);                                // new game, after its confirm
        select(104);
        select(11);
        assertEquals(0, in("bonusLevel"));
        assertEquals(0, logic("currentStage"));
    }

    @Test
    public void characterAndArenaChoicesReturnToTheStoryMap() {
        toRow(9);
        select(11);
        toRow(44);
        select(12);
        toRow(53);                                // locked until its achievement
        key('5');
        assertEquals(12, screen());
        toRow(52);
        select(11);
        assertEquals(9, in("currentScreen.selected"));
        toRow(45);
        select(13);
        key(-7);                                  // back
        until(11);
        assertEquals(9, in("currentScreen.selected"));
        assertEquals(43, row());
    }

    @Test
    public void survivalLoadsRivalsUntilTheFirstLoss() {
        debug('2');                               // unlock everything (survival: bit 2)
        debug('7');
        toRow(10);
        select(102);
        key('5');
        select(110);
        koRound();
        assertEquals(24, screen());               // the next rival loads
        until(110);
        assertEquals(1, in("roundsPlayed"));
        assertEquals(250, in("rewardTotal"));
        assertTrue(in("bestRoundTicks") > 0);          // ticks to beat the first rival
        char rival = ((char[]) getStatic(GC, "instance.enemySide.nameChars"))[0];
        // The first tier's rivals are named a to c.
        assertTrue(rival >= 'a' && rival <= 'c');
        koRound();                                // two of the first tier's three rivals
        until(110);
        pressUntil('0', () -> screen() == 6);
        until(60);
        key('9');                                 // the player is KO'd: the run ends
        until(15);
        // Outcome 1 means the player lost.
        assertEquals(1, getInt(GC, "outcome"));
        assertEquals(2, in("roundsPlayed"));
        // The run's bonus keeps at least the 250 earned on the first rival.
        assertTrue(in("bonusTotal") >= 250);
        select(4);                                // offline: back to the menu
        toRow(10);                                // a new run starts from nothing
        select(102);
        key('5');
        select(110);
        // A new run starts with both reward totals cleared.
        assertEquals(0, in("rewardTotal"));
        assertEquals(0, in("bonusTotal"));
        koRound();
        until(110);
        koRound();
        until(110);
        assertEquals(0, logic("difficultyLevel")); // the first tier still has a rival left
    }

    @Test
    public void aRivalRollOfTheLowestIntStillPicksAMoveSet() {
        MidGame rival = new MidGame(1);          // the test's own copy, not the game's: it reads only its data
        rival.loadLevelData("/a");
        // GameLogic.random is static, so this seed also shapes any later roll in the same JVM.
        GameLogic.random.setSeed(247775869193412L); // the next nextInt() is Integer.MIN_VALUE
        rival.loadRandomLevel();
        // Math.abs(Integer.MIN_VALUE) is still negative. The move set picked from this roll must
        // be 0 or more all the same.
        assertTrue(rival.queue[0] >= 0);
    }

    @Test
    public void storySurvivalBonusStartsAtTheFirstTierAfterASurvivalRun() throws Exception {
        debug('2');
        debug('7');
        toRow(10);
        select(102);
        key('5');
        select(110);
        for (int i = 0; i < 3; i++) {             // the first tier's three rivals
            koRound();
            until(110);
        }
        // Three wins clear the first tier.
        assertEquals(1, logic("difficultyLevel"));
        PrintStream err = System.err;
        ByteArrayOutputStream painted = new ByteArrayOutputStream();
        // Everything printed to standard error while the fourth rival's intro shows is caught. The
        // finally restores the old stream even when the wait times out.
        System.setErr(new PrintStream(painted, true));
        try {
            pressUntil('0', () -> screen() == 6);
            until(60);                            // the fourth rival's intro: "round 4"
        } finally {
            System.setErr(err);
        }
        // The caught text is the failure message, so a failure shows what was printed.
        assertFalse(painted.toString(), painted.toString().contains("paintBackground"));
        key('9');
        until(15);
        select(4);
        toRow(9);
        select(11);
        // OptionsTest's helper writes GameLogic's static field.
        OptionsTest.set("unnamed.GameLogic", "currentStage", 12); // the last stage before tier 3
        toRow(43);
        select(14);
        select(110);
        // Rounds go on while the game returns to an intro. Any other screen ends the stage.
        do {
            koRound();
        } while (screen() == 6 || screen() == 110);
        pressUntil('5', () -> screen() == 101);   // results and notices, then the tier's survival bonus
        pressUntil('5', () -> screen() == 110);   // taken
        assertEquals(3, in("gameMode"));
        koRound();
        until(110);                               // the next rival loads
        assertEquals(1, in("roundsPlayed"));
        // The bonus run starts at the first tier, not at the story's tier 3.
        assertEquals(0, logic("difficultyLevel"));
    }

    @Test
    public void enduranceFillsGaugesAndEndsOnTheBalanceNeedle() {
        debug('2');
        toRow(11);
        select(9);
        select(102);
        key('5');
        select(5);
        select(110);
        pressUntil('0', () -> screen() == 6);
        until(60);
        int limit = in("playerSide.maxSpeed");
        waitFor(() -> in("playerSide.energy") != 0, 20000);
        int taken = in("playerSide.energy");
        // The gauge is bounded by maxSpeed. One hit leaves it above 0 and below that limit.
        assertTrue(taken > 0 && taken < limit);   // a hit fills the gauge; only a full gauge stuns
        assertFalse((Boolean) getStatic(GC, "instance.playerSide.exhausted"));
        debug('7');
        boolean gaugeKept = false;
        // At most 150 presses, every third a '6' and the rest '2'. The loop stops once the match
        // screen is left.
        for (int i = 0; i < 150 && screen() == 60; i++) {
            key(i % 3 == 0 ? '6' : '2');
            gaugeKept |= in("enemySide.state") == 0 && in("enemySide.energy") > 0;
        }
        assertTrue(gaugeKept);                    // the rival's gauge outlasts its move queue
        until(15);
        assertEquals(0, getInt(GC, "outcome"));
        assertEquals(3, getInt("unnamed.MidGame", "lane"));
        assertEquals(1, logic("achievementMask"));
        select(9);                                // a win goes back to the opponent list
        assertEquals(5, in("gameMode"));
    }

    @Test
    public void challengeChainRunsItsThreeStepsToTheMenu() {
        debug('2');                               // challenge: bit 1
        debug('7');
        toRow(12);
        select(102);
        // Modes 6 to 8 are the chain's steps, against rivals named x, y and z.
        for (int mode = 6; mode <= 8; mode++) {
            select(110);
            assertEquals(mode, in("gameMode"));
            assertEquals("xyz".charAt(mode - 6), ((char[]) getStatic(GC, "instance.enemySide.nameChars"))[0]);
            koRound();
            assertEquals(103, screen());
            assertEquals(0, getInt(GC, "outcome"));
            // After the last step the result leads to the menu, not to another intro.
            if (mode < 8) {
                select(102);
            }
        }
        select(4);
    }
}
