/*
 * Drives the game in MicroEmulator with key presses and reads or writes its fields by reflection,
 * to check options, saving, achievements, help pages, high scores, pause, exit, demo limits and
 * the debug commands. The helpers at the top wrap the Emulator calls: screen(), menu() and
 * cursor() read GameCanvas.instance, go() and to() press keys and then wait up to 20000 ms for a
 * condition, and set() writes a field. toMainMenu, toFight and winByKo chain these into the shared
 * paths to the main menu, into a fight and on to the results. Each test starts its own emulator,
 * and tearDown stops it. Saving tests pass a TemporaryFolder directory as the record-store folder,
 * so a second start reads what the first one wrote.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Options, saving, achievements, help, high scores, pause, exit, demo mode and the debug keys (#7). */
public class OptionsTest {
    /**
     * Fully qualified class names, which Emulator's reflective getters resolve by name.
     */
    static final String GC = "unnamed.GameCanvas", GL = "unnamed.GameLogic", MG = "unnamed.MidGame";
    /**
     * Empty JAD attributes, used for the plain, non-demo start.
     */
    static final Map<String, String> JAD = new HashMap<>();

    /**
     * A fresh folder for each test, which JUnit deletes afterwards, so no saved data leaks between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int screen() { return getInt(GC, "instance.screenState"); }
    static int menu() { return getInt(GC, "instance.currentScreen.selected"); }
    static int cursor() { return getInt(GC, "instance.currentScreen.cursor"); }
    static Object gc(String field) { return getStatic(GC, "instance." + field); }
    static Object st(String field) { return getStatic(GC, field); }
    /**
     * All waits share one 20000 ms limit.
     */
    static void until(BooleanSupplier cond) { waitFor(cond, 20000); }
    /**
     * Steps the cursor with '8' until it reaches row n; the target is a cursor index, not a menu
     * id.
     */
    static void row(int n) { pressUntil('8', () -> cursor() == n); }
    /**
     * A debug command is the key sequence '#', '2', '0', '0' followed by the command key.
     */
    static void debug(char command) { press('#', '2', '0', '0', command); }

    /**
     * The keys go in before the wait starts, so the condition is checked only after the last
     * press; with no keys it just waits.
     */
    static void go(BooleanSupplier cond, int... keys) { press(keys); until(cond); }
    static void to(int screen, int... keys) { go(() -> screen() == screen, keys); }
    /**
     * nodeAttrs holds four shorts per item, and the fourth (offset 3) is the row's state: item 53
     * reads index 215.
     */
    static int rowState(int item) { return ((short[]) gc("currentScreen.nodeAttrs"))[item * 4 + 3]; }
    static void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    /**
     * Splits the path at its last dot: the part before it is read with getStatic as the owner
     * object, and the rest names the field. "instance.score" sets field score on
     * GameCanvas.instance, while "achievements" has no dot, so owner is null and a static field is
     * set.
     */
    static void set(String cls, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? null : getStatic(cls, path.substring(0, dot));
        // A static target is looked up through the class loader of the MIDlet object.
        // getDeclaredField only finds fields declared on that exact class, not on its
        // superclasses.
        Class<?> c = owner != null ? owner.getClass() : gc("midlet").getClass().getClassLoader().loadClass(cls);
        Field f = c.getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * The first screen (1) opens on menu 0. '5' advances to menu 1, '5' again reaches screen 3,
     * and '0' then reaches screen 4, the main menu.
     */
    static void toMainMenu(Map<String, String> jad, File rms) throws Exception {
        start(jad, rms);
        to(1);
        pressUntil('5', () -> menu() == 1);
        pressUntil('5', () -> screen() == 3);
        pressUntil('0', () -> screen() == 4);
    }

    /** Free match against the first opponent, up to the round's start (6) or the fight (60). */
    static void toFight(int target) throws Exception {
        // Expects the main menu cursor to rest on the free-match row.
        to(9, '5');
        key('5');
        // Presses '5' through screens 5 and 110 and polls otherwise. The 200 tries of 100 ms allow
        // about 20 s before the final wait.
        for (int i = 0; i < 200 && screen() != target; i++) {
            if (screen() == 5 || screen() == 110) key('5');
            else sleep(100);
        }
        to(target);
    }

    /** Free mode, then two KOs: to the results. */
    static void winByKo() {
        // Two rounds: each waits for the fight, then presses '7' until the screen leaves 60.
        debug('7');
        for (int round = 0; round < 2; round++) {
            to(60);
            go(() -> screen() != 60, '7');
        }
        to(15);
    }

    @Before
    public void setUp() { Emulator.heldTicks = () -> getInt(GC, "instance.holdCount"); }

    /**
     * Runs even when a test fails, so the next test never finds a running emulator.
     */
    @After
    public void tearDown() { Emulator.stop(); }

    @Test
    public void soundLanguageAndResetFromTheMenus() throws Exception {
        start(JAD, null);
        to(1);
        // Waiting for phase > 0 as well as menu 1 makes sure the sound menu's countdown has begun
        // before the cursor is read.
        go(() -> menu() == 1 && (int) gc("phase") > 0, '5'); // the sound countdown runs
        assertEquals(1, cursor()); // first run: off
        to(3); // accepted by itself
        assertEquals(false, getStatic(MG, "soundEnabled"));
        pressUntil('0', () -> screen() == 4);
        row(7);
        go(() -> menu() == 13, '5'); // options
        go(() -> menu() == 6, '5');
        assertEquals(1, cursor()); // on the current setting
        go(() -> menu() == 13, '2', '5');
        assertEquals(true, getStatic(MG, "soundEnabled"));
        go(() -> menu() == 0, '8', '5'); // language
        // Two '8' steps then '5' pick language 2, which shows up in lastProfile.
        go(() -> getInt(GL, "lastProfile") == 2, '8', '8', '5');
        go(() -> menu() == 13, -7);
        row(2);
        go(() -> menu() == 21, '5'); // reset data, "no" preselected
        assertEquals(1, cursor());
        set(GC, "achievements", 5L);
        go(() -> menu() == 2, '2', '5');
        assertEquals(0L, st("achievements"));
        assertEquals(false, getStatic(MG, "soundEnabled"));
    }

    /**
     * Fields of one story run, each given a distinct value so that a mix-up between them fails the
     * check after the restart.
     */
    static final String[] RUN = {"stageWins", "bonusLevel", "shieldTicks", "fireCount", "currentTier", "savedStageWins",
            "savedBonusLevel", "unsentTier", "savedScore", "unsentScore", "unsentSurvival"};

    @Test
    public void progressSurvivesARestart() throws Exception {
        File rms = tmp.newFolder();
        start(JAD, rms);
        to(1);
        go(() -> menu() == 1 && (int) gc("phase") > 0, '8', '5'); // language 1
        key('2');
        pressUntil('5', () -> screen() == 3); // sound on
        pressUntil('0', () -> screen() == 4);
        row(1);
        to(11, '5'); // a new story run
        // The first eight fields get 1 to 8; the last three get 70008, 70009 and 70010.
        for (int i = 0; i < RUN.length; i++) set(GC, "instance." + RUN[i], i < 8 ? i + 1 : 70000 + i);
        set(GL, "currentStage", 4);
        set(GC, "achievements", (1L << 16) | (1L << 14)); // a character and an arena
        set(GC, "instance.score", 90000);
        to(107, -7); // leaving: a high score, saved
        // Stopping and starting again with the same folder makes the second start read only what
        // was saved to disk.
        stop();

        start(JAD, rms);
        until(() -> screen() == 1 && menu() == 1 && (int) gc("phase") > 0);
        assertEquals(1, getInt(GL, "lastProfile"));
        assertEquals(0, cursor()); // sound on
        for (int i = 0; i < RUN.length; i++) assertEquals(RUN[i], i < 8 ? i + 1 : 70000 + i, gc(RUN[i]));
        // highScores holds pairs, so index 1 is the score of the first pair.
        assertEquals(90000, ((int[]) st("highScores"))[1]);
        pressUntil('5', () -> screen() == 3);
        pressUntil('0', () -> screen() == 4);
        assertArrayEquals(new int[] {0, 0, 0, 1}, new int[] {rowState(53), rowState(58), rowState(104), rowState(87)});
        row(1);
        go(() -> menu() == 8, '5');
        to(11, '5'); // continue the run
        assertEquals(4, getInt(GL, "currentStage"));
    }

    @Test
    public void aStoreWithoutItsRecordStartsFromDefaults() throws Exception {
        File rms = tmp.newFolder();
        // Creates an empty PF_STATUS store in the folder the game will use, with no record in it.
        new FileRecordStoreManager() { // a first save that never got in
            protected File getSuiteFolder() { return rms; }
        }.openRecordStore("PF_STATUS", true).closeRecordStore();
        start(JAD, rms);
        to(1);
        assertArrayEquals((int[]) getStatic(GL, "defaultHighScores"), (int[]) st("highScores"));
        stop();
        start(JAD, rms);
        to(1);
        assertEquals(85000, ((int[]) st("highScores"))[1]); // the defaults were saved
    }

    @Test
    public void aFullStoreShowsItsNoticeAndStopsSaving() throws Exception {
        start(JAD, null);
        to(1);
        // Swapping the record store manager on the running host changes where the game's later
        // saves go.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        host.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                // Reporting no free space makes every save attempt see a full store.
                return 0;
            }
        });
        to(122, '5'); // the language choice finds the store full
        MemoryRecordStoreManager roomy = new MemoryRecordStoreManager();
        host.setRecordStoreManager(roomy);
        go(() -> screen() == 1 && menu() == 1, '5');
        key('2');
        pressUntil('5', () -> screen() == 3); // the sound choice saves no more
        assertEquals(true, getStatic(MG, "soundEnabled"));
        // The new manager holds no store at all, so nothing was written after the notice.
        assertNull(roomy.listRecordStores());
    }

    @Test
    public void achievementsAreListedLockedUntilEarned() throws Exception {
        toMainMenu(JAD, null);
        row(8);
        go(() -> menu() == 19, '5');
        assertEquals(1, rowState(97)); // "flawless", not earned
        go(() -> menu() == 2, -7);
        toFight(60);
        winByKo(); // a flawless win
        to(18, '5'); // its notice
        // Masking with 1024 (bit 10) checks only that bit, whatever else was earned.
        assertEquals(1024L, (long) st("achievements") & 1024L);
        while ((long) st("unlockBits") != 0) {
            // Captured before the press, so the lambda compares with a fixed value; each '5' must
            // change unlockBits, and the loop ends once it reaches 0.
            long bits = (long) st("unlockBits");
            go(() -> (long) st("unlockBits") != bits, '5'); // one notice each
        }
        to(9);
        to(4, -7);
        row(8);
        go(() -> menu() == 19, '5');
        row(11);
        to(18, '5'); // the earned row shows its texts
        // Opening the earned row sets unlockBits to that achievement's bit alone.
        assertEquals(1024L, st("unlockBits"));
    }

    @Test
    public void helpAndAboutScrollWithTwoAndEight() throws Exception {
        toMainMenu(JAD, null);
        // Java's "\\t" and "\\n" are a backslash followed by a letter, not control characters. The
        // page becomes the name marker followed by 40 numbered lines, long enough to scroll.
        StringBuilder page = new StringBuilder("\\t"); // \t: the MIDlet's name
        for (int i = 0; i < 40; i++) page.append("\\n").append(i);
        ((char[][]) st("textTable"))[266] = page.toString().toCharArray();
        row(10);
        to(23, '5');
        assertEquals("Test", new String(((char[][]) st("lines"))[0]));
        press('8', '8');
        int down = getInt(GC, "scrollIndex"); // a line per tick held
        assertTrue(down >= 2);
        key('2');
        // Any '2' press must move the index back up.
        assertTrue(getInt(GC, "scrollIndex") < down);
        to(4, -7);
        row(9);
        to(23, '5'); // the other page
        key('2');
        // At the top of the page '2' leaves the index at 0.
        assertEquals(0, getInt(GC, "scrollIndex"));
    }

    @Test
    public void aNewHighScoreIsInsertedAndHighlighted() throws Exception {
        toMainMenu(JAD, null);
        row(6);
        to(107, '5');
        // Only looking at the table highlights no row.
        assertEquals(-1, getInt(GC, "highlightRow"));
        to(4, -7);
        row(1);
        to(11, '5');
        set(GC, "instance.score", 70000);
        to(107, -7); // leaving the story offline
        assertEquals(1, getInt(GC, "highlightRow"));
        // 70000 enters at the second pair, so highlightRow is 1 and the lower entries shift down
        // by one pair.
        assertArrayEquals(new int[] {1, 85000, 0, 70000, 2, 60000, 3, 50000, 4, 25000}, (int[]) st("highScores"));
        to(4, -7);
    }

    /** CPU time and count of the MIDlet's threads (the game loop). */
    static long[] loop() {
        long[] r = new long[2];
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!(t instanceof MIDletThread) || !t.isAlive()) continue;
            // ThreadMXBean reports CPU time in nanoseconds.
            r[0] += ManagementFactory.getThreadMXBean().getThreadCpuTime(t.getId());
            r[1]++;
        }
        return r;
    }

    /** Paused for a second: no tick, and the loop idles. */
    static void pausedForASecond(MIDletAccess host) throws Exception {
        host.pauseApp();
        // The 200 ms pause lets a tick already under way finish before the frame count is sampled.
        sleep(200);
        int frame = getInt(GC, "instance.frameCount");
        long cpu = loop()[0];
        sleep(1000);
        assertEquals(frame, getInt(GC, "instance.frameCount"));
        // Under 200000000 ns, that is 0.2 s of CPU, over the one-second pause.
        assertTrue(loop()[0] - cpu < 200_000_000L);
    }

    @Test
    public void pauseAndResumeInTheMenusAndInAFight() throws Exception {
        start(JAD, null);
        to(1);
        go(() -> menu() == 1 && (int) gc("phase") > 0, '5'); // the sound menu's countdown
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        pausedForASecond(host);
        host.startApp();
        // Resuming must not start a second game loop.
        assertEquals(1, loop()[1]); // one game loop
        int phase = (int) gc("phase");
        sleep(500);
        assertEquals(phase, gc("phase")); // the countdown became a prompt
        pressUntil('5', () -> screen() == 3);
        pressUntil('0', () -> screen() == 4);
        toFight(6);
        pausedForASecond(host);
        // Pausing during a fight queues the pause menu instead of showing it at once.
        assertEquals(8, gc("pendingScreen")); // the pause menu, on the next tick
        host.startApp();
        until(() -> screen() == 8 && menu() == 5);
        assertEquals(1, loop()[1]);
        go(() -> menu() == 6, '8', '5'); // sound, from the pause menu
        go(() -> menu() == 5 && cursor() == 0, '2', '5');
        assertEquals(true, getStatic(MG, "soundEnabled"));
        to(6, '5'); // resume
        int frame = getInt(GC, "instance.frameCount");
        // Frames advancing by more than two show the fight has resumed.
        until(() -> getInt(GC, "instance.frameCount") > frame + 2);
    }

    @Test
    public void exitConfirmsAndTheDebugFlagClearsBothStores() throws Exception {
        Object server = Class.forName("UnityServer").getMethod("start", int.class).invoke(null, 0);
        Map<String, String> jad = new HashMap<>();
        jad.put("OPERATORCOMMUNITY", "IPC");
        jad.put("UNITYDEPLOYED", "1");
        jad.put("UNITYENTRYPOINT", "http://localhost:" + server.getClass().getMethod("port").invoke(server) + "/");
        jad.put("UNITYUSERID", "user");
        jad.put("UNITYDEVICEID", "1");
        File rms = tmp.newFolder();
        try {
            start(jad, rms);
            to(1);
            pressUntil('5', () -> menu() == 1);
            to(73, '5'); // not registered yet
            to(77, '5');
            // Types the name "101", which is checked after the restart.
            press('1', '0', '1');
            to(79, -6); // registered, the name saved in UNITY
            to(3, -7);
            pressUntil('0', () -> screen() == 4);
            row(11);
            go(() -> menu() == 4, '5');
            assertEquals(1, cursor()); // "no" preselected
            go(() -> menu() == 2, '5');
            row(11);
            // From the exit row: '5' opens the confirmation, '2' moves from the preselected "no"
            // to "yes", and '5' confirms.
            go(Emulator::destroyed, '5', '2', '5'); // yes
            assertEquals(2, rms.list().length); // PF_STATUS and UNITY kept

            start(jad, rms);
            until(() -> screen() == 1 && menu() == 1); // the language is remembered...
            assertEquals("101", getStatic(GL, "primaryName")); // ...and the community name
            go(() -> menu() == 4, -7); // Back on the sound menu: exit?
            debug('*'); // clear the data on exit ('2': "yes")
            assertEquals(true, st("clearDataOnExit"));
            // This time the confirmation keeps the default answer, and the exit still clears every
            // store.
            go(Emulator::destroyed, '5');
            assertEquals(0, rms.list().length);

            start(jad, rms);
            to(1);
            assertEquals(0, menu()); // a first run again: the language menu
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    @Test
    public void demoModeKeepsItsLimits() throws Exception {
        toMainMenu(Collections.singletonMap("UNITYDEMOMODE", "Y"), null);
        // nodeSlots also holds four shorts per item; index 2 of items 3 and 2 is read here.
        short[] slots = (short[]) gc("currentScreen.nodeSlots");
        assertEquals(3, slots[3 * 4 + 2]); // three opponents
        assertEquals(11, slots[2 * 4 + 2]); // no high-score row
        assertEquals(1, rowState(9)); // story locked
        assertEquals(1, rowState(128)); // reset data locked
        toFight(60);
        winByKo(); // a flawless win...
        to(9, '5'); // ...earns nothing: the list again
        assertEquals(0L, st("achievements"));
        debug('2'); // nor does the debug command
        assertEquals(0L, st("achievements"));
    }

    @Test
    public void eachDebugCommand() throws Exception {
        toMainMenu(JAD, null);
        debug('6'); // every reward item
        assertEquals(0, rowState(87));
        assertEquals(0L, st("achievements"));
        debug('8'); // the 18 opponents
        // Items 16 to 33 are the 18 opponent rows.
        for (int item = 16; item < 34; item++) assertEquals(0, rowState(item));
        debug('4'); // every level reached
        assertEquals(17, getInt(GL, "maxLevelReached"));
        debug('2'); // every achievement
        // (1L << 27) - 1 is 134217727, with bits 0 to 26 set.
        assertEquals((1L << 27) - 1, st("achievements"));
        row(0);
        toFight(60);
        debug('5');
        assertEquals(true, gc("showFps"));
        debug('0'); // the clock stops
        int clock = getInt(GC, "countdown");
        sleep(500);
        // A stopped clock reads the same 500 ms later.
        assertEquals(clock, getInt(GC, "countdown"));
        // '0' again restarts the clock before the power cheat is tried.
        debug('0');
        debug('9'); // power cheat: 1 fills, 3 empties
        key('1');
        assertEquals(100, getInt(GC, "instance.playerSide.power"));
        key('3');
        assertEquals(0, getInt(GC, "instance.playerSide.power"));
        debug('7'); // free mode (7 KOs: winByKo)
        assertEquals(true, gc("freeMode"));
        // Sends debug command '1' as the keys of to(), which then waits for screen 7.
        to(7, '#', '2', '0', '0', '1'); // clock to 0: the round ends on time
    }
}
