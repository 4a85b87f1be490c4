/*
 * Starts the MIDlet with no JAD attributes and no record-store folder, then drives it by key
 * presses from the first screen to the main menu. It checks the selection on arrival and that '8'
 * moves the cursor there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.pressUntil;
import static unnamed.Emulator.waitFor;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator and reaches the main menu through its own screens. */
public class StartTest {
    static final String GC = "unnamed.GameCanvas";

    static int screen() {
        return getInt(GC, "instance.screenState");
    }

    @Before
    public void setUp() {
        // The lambda reads holdCount afresh on each call.
        Emulator.heldTicks = () -> getInt(GC, "instance.holdCount");
    }

    @After
    public void tearDown() {
        // Runs after each test, passing or failing.
        Emulator.stop();
    }

    @Test
    public void reachesTheMainMenu() throws Exception {
        Map<String, String> jad = new HashMap<>();
        Emulator.start(jad, null);
        waitFor(() -> screen() == 1, 20000);
        assertEquals(0, getInt(GC, "instance.currentScreen.selected"));
        pressUntil('5', () -> getInt(GC, "instance.currentScreen.selected") == 1);
        pressUntil('5', () -> screen() == 3);
        pressUntil('0', () -> screen() == 4);
        assertEquals(2, getInt(GC, "instance.currentScreen.selected"));
        int cursor = getInt(GC, "instance.currentScreen.cursor");
        // The cursor is captured first, so any move away from that row ends the wait.
        pressUntil('8', () -> getInt(GC, "instance.currentScreen.cursor") != cursor);
    }
}
