package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.ui.Message;

/** Issue #6: the online jobs from the menus, through RequestQueue and GameLogic's callbacks, against stubs/UnityServer. */
public class OnlineTest {
    static final String GC = "unnamed.GameCanvas", GL = "unnamed.GameLogic";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Object server;
    int port;
    File rms;

    @Before
    public void setUp() throws Exception {
        Emulator.heldTicks = () -> getInt(GC, "instance.holdCount");
        // Port 0 lets the system pick a free port, and the port taken is read back.
        startServer(0);
        rms = tmp.newFolder();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
        server("stop");
    }

    void startServer(int p) throws Exception {
        // Classes in the default package cannot be imported from a named package, so the server is
        // reached by reflection.
        server = Class.forName("UnityServer").getMethod("start", int.class).invoke(null, p); // default package
        port = (Integer) server("port");
    }

    Object server(String method) throws Exception {
        return server.getClass().getMethod(method).invoke(server);
    }

    static int screen() {
        return getInt(GC, "instance.screenState");
    }

    static int menu() {
        return getInt(GC, "instance.currentScreen.selected");
    }

    /** The row id under the cursor of the current menu. */
    static int row() {
        Object m = getStatic(GC, "instance.currentScreen");
        short[] slots = (short[]) get(m, "nodeSlots");
        return ((short[]) get(m, "orderList"))[slots[menu() * 4 + 1] + getInt(GC, "instance.currentScreen.cursor")];
    }

    /** The lines of the message screen, joined by '|' (text ids show as their numbers). */
    static String text() {
        char[][] lines = (char[][]) getStatic(GC, "lines");
        StringBuilder b = new StringBuilder();
        // lines may be null before any message is shown. Only the first lineCount rows hold the
        // current text.
        for (int i = 0; lines != null && i < getInt(GC, "lineCount"); i++) b.append(lines[i]).append('|');
        return b.toString();
    }

    /** Sets a field of the running game, e.g. set(GC, "instance.score", 5) or set(GL, "currentStage", 2). */
    static void set(String cls, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // Without a dot, the path names a static field of cls itself.
        Object owner = dot < 0 ? null : getStatic(cls, path.substring(0, dot));
        // Loaded through the running game's class loader, so the write reaches the class the game
        // reads.
        Class<?> c = dot < 0 ? getStatic(GC, "instance").getClass().getClassLoader().loadClass(cls) : owner.getClass();
        // Field.set unboxes the value, so an Integer can fill an int field.
        c.getField(path.substring(dot + 1)).set(owner, value);
    }

    /** Presses the key until the condition holds, giving the game a few ticks to act on each press. */
    static void until(int k, BooleanSupplier cond) {
        // Up to 30 presses, each given 400 ms to take effect, so about 12 s at most. A wait that
        // times out only means "not yet"; the final check fails if the presses never worked.
        for (int i = 0; i < 30 && !cond.getAsBoolean(); i++) {
            key(k);
            try {
                waitFor(cond, 400);
            } catch (AssertionError notYet) {
            }
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Presses the key until the game has asked for another screen. */
    static void leave(int k) {
        int s = screen();
        // A pendingScreen that differs from the screen shown means a change has been requested,
        // even before it takes effect.
        until(k, () -> getInt(GC, "instance.pendingScreen") != s);
    }

    /** Moves to the row and selects it. */
    static void open(int r) {
        until('8', () -> row() == r);
        int m = menu(), s = screen();
        // The left soft key selects. A new menu or a pending screen shows the selection was taken.
        until(-6, () -> menu() != m || getInt(GC, "instance.pendingScreen") != s);
    }

    static void waitScreen(int s) {
        waitFor(() -> screen() == s, 8000);
    }

    /** Waits for the result screen 79 with this in its message. */
    static void result(String part) {
        waitFor(() -> screen() == 79 && text().contains(part), 8000);
    }

    /** Starts the MIDlet with this community and passes the language and sound menus; returns after the busy screen. */
    void boot(String community) throws Exception {
        start(community);
        // 71 is the busy screen shown while the first request runs.
        waitFor(() -> screen() != 71, 8000);
    }

    void start(String community) throws Exception {
        Map<String, String> jad = new HashMap<>();
        jad.put("OPERATORCOMMUNITY", community);
        jad.put("UNITYDEPLOYED", "1");
        // Every online address points at the local server on the port it took.
        jad.put("UNITYENTRYPOINT", "http://localhost:" + port + "/");
        jad.put("UNITYUSERID", "user1");
        jad.put("UNITYDEVICEID", "1");
        jad.put("UNITYGAMECATALOGURL", "http://localhost:" + port + "/catalog");
        Emulator.start(jad, rms);
        waitScreen(1);
        until('5', () -> menu() == 1);
        until('5', () -> screen() != 1);
    }

    /** From the registration menu: name "BD" (multi-tap 2,2,3), for CNG also the password 123. */
    static void register(boolean cng) {
        assertEquals(73, screen());
        open(67);
        waitScreen(77);
        press('2', '2', '3');
        if (cng) press(-2, '1', '2', '3');
        key(-6);
        result("Welcome, BD!");
    }

    /** A user of the IPC community who has just registered, on the main menu. */
    void online() throws Exception {
        boot("IPC");
        register(false);
        toMainMenu();
    }

    /** Confirms the upload on screen 108 and waits for its result. */
    static void upload(String expected) {
        waitScreen(108);
        leave(-6);
        result(expected);
    }

    /** Back from a result screen to the main menu (past the splash where there is one). */
    static void toMainMenu() {
        leave(-7);
        until('0', () -> screen() == 4 && menu() == 2);
    }

    /** A story run from the main menu, left from its map with this score. */
    static void leaveStoryWith(int score) throws Exception {
        open(9);
        waitScreen(11);
        set(GC, "instance.score", score);
        leave(-7);
    }

    /** Shows the results screen 15 as a match of this mode ends, and goes on from it. */
    static void endMatch(int mode, int outcome) throws Exception {
        set(GC, "instance.gameMode", mode);
        set(GC, "outcome", outcome);
        set(GC, "instance.pendingScreen", 15);
        // Mode and outcome are written before the screen request, so screen 15 opens with them
        // already in place.
        waitScreen(15);
        leave(-6);
    }

    static void board(int boardRow, String name, int score) {
        open(70);
        open(72);
        open(boardRow);
        // selectedPanel stays null until the board has arrived.
        waitFor(() -> screen() == 79 && getStatic(GL, "selectedPanel") != null, 8000);
        assertEquals(1, getInt(GL, "selectedPanel.entryCount"));
        assertEquals(name, ((String[]) getStatic(GL, "selectedPanel.names"))[0]);
        assertEquals(score, ((int[]) getStatic(GL, "selectedPanel.levelTimes"))[0]);
    }

    @Test
    public void lookupOpensRegistrationThenNameOnlyRegistersAndIsFoundNextTime() throws Exception {
        boot("IPC");
        assertEquals(14, menu());
        register(false);
        assertEquals("BD", getStatic(GL, "primaryName"));
        toMainMenu();
        // A new storage folder drops the stored name.
        rms = tmp.newFolder();                // no stored name: the lookup finds the one the server keeps
        boot("IPC");
        assertEquals(74, screen());
        assertEquals(15, menu());
        assertEquals("BD", getStatic(GL, "primaryName"));
    }

    @Test
    public void cngRegistersWithPasswordAndShowsStatsAndRecommendations() throws Exception {
        boot("CNG");
        register(true);
        assertEquals("123", getStatic(GL, "loginPassword"));
        toMainMenu();
        leaveStoryWith(4321);
        upload("4321 on GLOBAL");
        toMainMenu();
        open(71);
        open(73);
        // Text ids appear as their numbers among the values.
        result("344 4321| 343 1|346 4321|345 4321|347 ");
        leave(-7);
        open(75);
        result("341GLOBAL");
    }

    @Test
    public void leavingTheStoryUploadsTheScoreAndTheBoardShowsIt() throws Exception {
        online();
        leaveStoryWith(4321);
        upload("BD: 4321 on GLOBAL354\u00a01");
        toMainMenu();
        board(127, "BD", 4321);
    }

    @Test
    public void clearingATierUploadsTheTierFlagThenTheScore() throws Exception {
        online();
        open(9);
        waitScreen(11);
        set(GL, "currentStage", 2);           // the last opponent of tier 0 is beaten
        set(GC, "instance.score", 5000);
        endMatch(2, 0);
        // The tier flag is uploaded first, as 1 on Rewards, and the score follows it.
        upload("BD: 1 on Rewards|");
        leave(-7);
        result("BD: 5000 on GLOBAL354\u00a01");
        leave(-7);
        waitScreen(101);                      // the tier intro
        // Both unsent counters are cleared once the uploads have gone through.
        assertEquals(0, getInt(GC, "instance.unsentScore") + getInt(GC, "instance.unsentTier"));
    }

    @Test
    public void survivalUploadsToItsBoard() throws Exception {
        online();
        set(GC, "instance.bonusTotal", 750);
        endMatch(3, 1);
        upload("BD: 750 on Survival354\u00a01");
        toMainMenu();
        board(126, "BD", 750);
    }

    @Test
    public void failedUploadIsKeptAndResentFromTheOnlineMenu() throws Exception {
        online();
        int p = port;
        server("stop");
        leaveStoryWith(4321);
        // With the server stopped, the upload fails with message 335 and the score is kept as
        // unsent.
        upload("335");
        assertEquals(4321, getInt(GC, "instance.unsentScore"));
        // The server restarts on the same port it had before the stop.
        startServer(p);
        boot("IPC");                          // restart: the stored name opens the online menu
        assertEquals(15, menu());
        open(69);
        waitScreen(108);
        leave(-6);
        waitFor(() -> getInt(GC, "instance.unsentScore") == 0, 8000);
        until('0', () -> screen() == 4 && menu() == 2);
        board(127, "user1", 4321);            // the restarted stand-in has forgotten the name
    }

    @Test
    public void ratingTheGameShowsTheAnswer() throws Exception {
        online();
        open(70);
        open(74);
        assertEquals(18, menu());
        leave(-6);                            // the first row: the highest of the 5 ratings
        result("350324351");
    }

    @Test
    public void busyScreenBackCancelsAHangingRequest() throws Exception {
        server("stop");
        try (ServerSocket silent = new ServerSocket(0)) {  // takes connections, never answers
            port = silent.getLocalPort();
            start("IPC");
            waitScreen(71);
            // One second later, the game still shows the busy screen.
            Thread.sleep(1000);
            assertEquals(71, screen());
            // Back leaves the hanging request and goes to the error screen 72.
            leave(-7);
            waitScreen(72);
        }
        // A running server again, for tearDown to stop.
        startServer(0);
    }

    @Test
    public void serverDownShowsTheErrorScreenThenPlaysOffline() throws Exception {
        server("stop");
        boot("IPC");
        assertEquals(72, screen());
        // The first line of the first wrapped block is message 353.
        assertEquals("353", new String(((char[][][]) getStatic(GC, "instance.wrapped"))[0][0]).trim());
        leave(-6);
        until('0', () -> screen() == 4 && menu() == 2);
        Object m = getStatic(GC, "instance.currentScreen");
        short[] slots = (short[]) get(m, "nodeSlots"), order = (short[]) get(m, "orderList");
        // For menu 2, the second slot is the first orderList index and the third is the row count.
        // Row 70 must not appear offline.
        for (int i = 0; i < slots[2 * 4 + 2]; i++) assertNotEquals(70, order[slots[2 * 4 + 1] + i]); // no boards row
    }

    @Test
    public void moreGamesHandsTheCatalogToThePlatform() throws Exception {
        String[] asked = new String[1];
        // MicroEmulator reports the platform request through its Message listeners, and the text
        // is kept here.
        Message.addListener((level, title, text, e) -> asked[0] = text);
        boot("");                             // no community: straight to the splash
        until('0', () -> screen() == 4 && menu() == 2);
        open(86);
        waitScreen(106);
        leave(-6);
        // The MIDlet ends after handing over the catalog address.
        waitFor(() -> destroyed() && asked[0] != null, 8000);
        assertTrue(asked[0], asked[0].endsWith("http://localhost:" + port + "/catalog"));
    }
}
