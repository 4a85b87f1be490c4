package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.getStatic;
import static unnamed.Emulator.key;
import static unnamed.Emulator.press;
import static unnamed.Emulator.pressUntil;
import static unnamed.Emulator.waitFor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A free match and the tutorial, played with the fight keys in MicroEmulator, and the fight rules they rest on. */
public class FightTest {
    static final String GC = "unnamed.GameCanvas";
    static final String P = "instance.playerSide.", E = "instance.enemySide.";

    static int gi(String path) {
        return getInt(GC, path);
    }

    static int screen() {
        return gi("instance.screenState");
    }

    /**
     * Side 0 reads the player and any other side reads the opponent. Both ends of the state range
     * count.
     */
    static boolean fight(int side, int from, int to) {
        int s = gi((side == 0 ? P : E) + "state");
        return s >= from && s <= to;
    }

    /** Writes a fighter field (only to arrange a case that would otherwise take long to come about). */
    static void set(String path, int value) throws Exception {
        // The path splits at its last dot: the part before it names the object, and the rest names
        // a public int field on that object's class.
        int dot = path.lastIndexOf('.');
        Object owner = getStatic(GC, path.substring(0, dot));
        Field f = owner.getClass().getField(path.substring(dot + 1));
        f.setInt(owner, value);
    }

    /**
     * Spaces out the polls of the tutorial loop so it does not spin while there is nothing to
     * press.
     */
    static void nap() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the player to stand ready and the opponent to start a blow. */
    static void awaitBlow() {
        // The player must also be in state 0 with scrollOffset at or below 0, so the key pressed
        // next finds the player idle.
        waitFor(() -> fight(1, 0, 0) && fight(0, 0, 0) && gi(P + "scrollOffset") <= 0, 20000);
        // An opponent state from 4 to 38 counts as a blow under way.
        waitFor(() -> fight(1, 4, 38), 20000);
    }

    /** The debug key sequence # 2 0 0 and one command key. */
    static void debug(char command) {
        press('#', '2', '0', '0', command);
    }

    @Before
    public void setUp() throws Exception {
        // held until a second tick has seen it: a release landing inside the first tick's handling would
        // hide the press from it, or make the next screen take the key for a new first press
        Emulator.heldTicks = () -> gi("instance.holdCount") >= 2 ? 1 : 0;
        // Starts with no JAD attributes and no storage folder.
        Emulator.start(new HashMap<>(), null);
        waitFor(() -> screen() == 1, 20000);
        pressUntil('5', () -> gi("instance.currentScreen.selected") == 1);
        pressUntil('5', () -> screen() == 3);
        // Ends on screen 4 with item 2 selected, which is where every test starts.
        pressUntil('0', () -> screen() == 4 && gi("instance.currentScreen.selected") == 2);
    }

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** Main menu row 8 → opponent list → the first opponent → intro → fight. */
    static void startFreeMatch() {
        toRoundIntro();
        waitFor(() -> screen() == 60, 15000);
    }

    static void toRoundIntro() {
        pressUntil('5', () -> screen() == 9);
        // Screen 21 may come before 5. Either one stops the presses, and the wait below covers the
        // rest.
        pressUntil('5', () -> screen() == 21 || screen() == 5);
        waitFor(() -> screen() == 5, 20000);
        pressUntil('5', () -> screen() != 5);                   // → 105 → 110, which waits for a key
        waitFor(() -> screen() == 110 || screen() == 6, 10000);
        // Stops on 6 or 60, because the key may carry the game past the intro screen.
        pressUntil('0', () -> screen() == 6 || screen() == 60);
    }

    static void landHit(char attack) {
        int health = gi(E + "health");
        // Health is read before the first press, so blows that miss or are guarded are repeated
        // until one costs health.
        pressUntil(attack, () -> gi(E + "health") < health);
    }

    @Test
    public void freeMatchIsWonByKoAndTimeUpThenShowsResults() {
        startFreeMatch();
        key(-7);                                                // right soft key pauses
        waitFor(() -> screen() == 8 && gi("instance.currentScreen.selected") == 5, 3000);
        int frame = gi("instance.frameCount");
        key(-7);                                                // and resumes
        waitFor(() -> screen() == 60 && gi("instance.frameCount") >= frame, 3000);
        landHit('2');
        debug('7');                                             // free mode: key 7 knocks the opponent out
        key('7');
        waitFor(() -> screen() == 7, 3000);
        // Won rounds count in ones and lost rounds in sixteens: 1 and 2 here, 16 and 32 in the
        // lost match.
        assertEquals(1, gi("matchScore"));                     // round 1 to the player
        waitFor(() -> screen() == 60 && gi("roundsPlayed") == 1, 20000);
        landHit('6');                                           // blows still land after the slow-motion KO
        debug('1');                                             // clock to 0: the healthier side wins
        waitFor(() -> screen() == 15, 15000);
        assertEquals(2, gi("matchScore"));
        // Outcome 0 is a win for the player. A knocked-out player gives 1.
        assertEquals(0, gi("outcome"));
        pressUntil('5', () -> screen() == 9);                   // a won match goes back to the list
    }

    @Test
    public void lostMatchOffersARetryThatRestartsIt() {
        toRoundIntro();
        debug('1');                                             // time up at equal health: a tie loses
        waitFor(() -> screen() == 7, 15000);
        assertEquals(16, gi("matchScore"));
        waitFor(() -> screen() == 60 && gi("roundsPlayed") == 1, 20000);
        debug('7');
        key('9');                                               // free mode: key 9 knocks the player out
        waitFor(() -> screen() == 15, 15000);
        assertEquals(32, gi("matchScore"));
        pressUntil('5', () -> screen() == 16);
        assertEquals(12, gi("instance.currentScreen.selected"));
        pressUntil('5', () -> screen() == 110);                 // yes: the match starts again
        // The retry resets the score, so no round of the old match carries over.
        assertEquals(0, gi("matchScore"));
    }

    @Test
    public void hitsGuardsAndStuns() throws Exception {
        startFreeMatch();
        // Read before the hit, so the knock-back shows as trackX dropping below this value and
        // then returning to it.
        int homeX = gi(P + "homeX");
        landHit('2');                                           // a light blow: height plus the character's bonus
        int[] damageBonus = (int[]) getStatic(GC, "damageBonus"), bonuses = (int[]) getStatic(GC, "bonuses");
        // Health starts at 100. With damageBonus[0] at 4, for example, the blow takes height plus
        // 4.
        assertEquals(gi(P + "height") + (damageBonus[0] - 2) * 2, 100 - gi(E + "health"));
        // The hit leaves power at 10 plus 5 for each bonus step above 2. For example, bonuses[0]
        // at 3 gives 15.
        assertEquals(10 + (bonuses[0] - 2) * 5, gi(P + "power"));
        waitFor(() -> gi(P + "trackX") < homeX, 2000);          // knocked back with the hit...
        waitFor(() -> gi(P + "trackX") == homeX && fight(0, 0, 0), 5000);   // ...then walks back in

        // guard: half of the opponent's 4 guard points; a guarded blow costs a point, no health, and builds power
        awaitBlow();
        // Guard points are guardPercent of entryCount, truncated: 50 percent of 4 gives 2.
        assertEquals(gi(E + "guardPercent") * gi(E + "entryCount") / 100, gi(P + "entryCount"));
        assertEquals(2, gi(P + "entryCount"));
        int health = gi(P + "health"), power = gi(P + "power");
        key('4');
        waitFor(() -> gi(P + "entryCount") == 1, 3000);
        assertEquals(health, gi(P + "health"));
        // A guarded blow adds 5 power plus the same bonus step as a hit.
        assertEquals(power + 5 + (bonuses[0] - 2) * 5, gi(P + "power"));

        // a special that meets a busy opponent stuns it: stamina gone, and it walks back in (65)
        debug('9');
        key('1');                                               // power cheat: meter full
        awaitBlow();
        key('5');
        waitFor(() -> fight(1, 65, 65), 10000);
        // The special spends the whole meter.
        assertEquals(0, gi(P + "power"));

        // stamina spent: the player is exhausted (22) and attacks are ignored until it refills to 20
        waitFor(() -> fight(0, 0, 0) && fight(1, 0, 0), 10000);
        set(P + "stamina", 0);                                  // as blocked blows and hits taken leave it
        waitFor(() -> fight(0, 22, 22), 3000);
        assertTrue(gi(P + "exhaustTimer") > 0);
        key('2');
        // The press must not start an attack, so the state is still 22, or 18 to 19.
        assertTrue(fight(0, 22, 22) || fight(0, 18, 19));
        waitFor(() -> fight(0, 0, 0) && gi(P + "stamina") >= 20, 15000);
    }

    @Test
    public void tutorialRunsThroughItsLessons() {
        pressUntil('8', () -> gi("instance.currentScreen.cursor") == 2);   // row 62: tutorial
        pressUntil('5', () -> screen() == 21 || screen() == 17);
        waitFor(() -> screen() == 17, 20000);
        debug('9');                                             // power cheat, used once the power lesson starts
        List<Integer> lessons = new ArrayList<>();
        // Bounded at 150 s. If the lessons never end, the screen assertion below fails.
        long end = System.currentTimeMillis() + 150000;
        while (screen() != 4 && System.currentTimeMillis() < end) {
            int kind = gi("instance.pendingKind"), es = gi(E + "state");
            // Records each lesson kind once per run of equal values. The list element is unboxed,
            // so values are compared, not references.
            if (lessons.isEmpty() || lessons.get(lessons.size() - 1) != kind) lessons.add(kind);
            boolean idle = fight(0, 0, 0) && gi(P + "scrollOffset") <= 0;
            // Opponent states that leave an opening for the player's own blow.
            boolean open = es == 70 || es == 56 || es == 57 || es == 61;
            char c = 0;
            if (gi("instance.pendingScreen") != screen()) c = 0;        // a screen change not yet in effect
            else if (screen() == 17) c = '5';                   // a lesson's prompt
            else if (screen() != 60 || !idle) c = 0;
            else if (kind == 3 && gi(P + "power") < 100) c = '1';
            else if (open) c = kind == 3 ? '5' : kind >= 2 ? '6' : 0;
            else if (es >= 4 && es <= 43 && (kind <= 1 || kind == 3)) c = '4';   // guard the scripted blows
            else if (es >= 19 && es <= 33) c = '2';             // a light blow lands on their swing
            // At most one key per pass. A pass with nothing to press waits 20 ms instead.
            if (c != 0) key(c);
            else nap();
        }
        assertEquals(4, screen());
        waitFor(() -> gi("instance.currentScreen.selected") == 2, 2000);
        // The kind is -1 before the first lesson, so the run must pass through every kind in
        // order.
        assertEquals("[-1, 0, 1, 2, 3, 4]", lessons.toString());
    }
}
