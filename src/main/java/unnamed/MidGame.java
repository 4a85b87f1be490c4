/*
 * Combines, in one class, static helpers for a 50-slot image cache, MIDI and tone playback and
 * binary HTTP requests to a score server; a menu tree kept in the short arrays nodeSlots,
 * nodeAttrs and orderList with an eight-entry back stack; a fighter model with states, animation
 * parts, health, stamina and a queue of AI reactions; and a pool of 40 particles in parallel
 * static arrays. In a menu instance nodeSlots and nodeAttrs hold menu headers and items, but once
 * loadSpriteData fills them for a fighter they map states to first parts and parts to next parts.
 * Each server call runs openConnection, then openRequest, writes its command, and finishes with
 * readResponse and closeQuietly, so attachMidlet must run first. Particles are created by
 * spawnParticle, stepped by updateParticles and drawn by drawParticles, which also advances the
 * shared tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MidGame {


    /**
     * Filled once by the static initializer from a packed string; imagePath turns
     * decodeTable[index] into the numeric part of an image resource name, so every slot index
     * given to getImage or loadImage must be below this table's length.
     */
    public static final byte[] decodeTable;

    /**
     * Per-variant frame sequences for kind 0 particles: drawParticles reads
     * frameTable[variants[i]][frames[i] % 8] and adds 49 to pick a GameCanvas.sprites box, so each
     * row needs at least 8 entries and there must be a row for every variant spawnParticle stores.
     */
    private static int[][] frameTable;

    /**
     * MIDI player built by loadMidi and started by startSound; stopSound closes it and sets it to
     * null, which is how playSoundEffect tells that nothing is loaded.
     */
    private static Player sfxPlayer;

    /**
     * Player on the device tone generator, created only for sound index 8; stopSound closes and
     * clears it together with sfxPlayer.
     */
    private static Player tonePlayer;

    /**
     * Particle y positions; all ten particle arrays share one index, so a slot number returned by
     * spawnParticle addresses the same particle in each of them.
     */
    private static int[] posY;

    /**
     * Per-particle image or colour index: kind 0 stores the images slot it draws from (4), kind 33
     * an index into GameLogic.pinkColors.
     */
    private static int[] imageIndexes;

    /**
     * Age at which a particle dies; a slot is live only while frames[slot] < lifeLimits[slot], so
     * resetSlot frees a slot by setting its age to this limit. Every slot starts with both at 0,
     * that is free.
     */
    private static int[] lifeLimits;

    /**
     * Per-particle x step, divided by the speed value on each update; kinds 35 and 37 hold an
     * angle in degrees here instead, and updateParticles undoes their move so they stay in place.
     */
    private static int[] velX;

    /**
     * Effect kind set at spawn; it selects both the motion rule in updateParticles and the drawing
     * in drawParticles.
     */
    private static int[] kinds;

    /**
     * Per-particle y step; kinds 35 and 37 use it as a radius or length and kind 31 as the ring
     * height.
     */
    private static int[] velY;

    /**
     * Kind-specific extra value: a random frame row for kind 0, a turning angle for kinds 33, 34
     * and 37, a wedge sweep for kind 35 and a disc diameter for kind 36.
     */
    private static int[] variants;

    /**
     * Age of each particle, reset to 0 on spawn and counted up by updateParticles every speedValue
     * ticks; spawnParticle recycles the slot with the largest age when none is free.
     */
    private static int[] frames;

    /**
     * Sideways drift direction, 0 or 1, of kind 0 particles, flipped each time their sway passes
     * its limit.
     */
    private static int[] directions;

    /**
     * Particle x positions in screen pixels.
     */
    private static int[] posX;

    /**
     * Frame counter for the particle pool, advanced once at the end of each drawParticles call;
     * updateParticles tests tick % speedValue so ageing and accelerations slow down when
     * speedValue is above 1.
     */
    private static int tick;

    /**
     * Set by attachMidlet; openConnection and openRequest read their connection settings from its
     * application properties, so it must be attached before any server call.
     */
    public static MIDlet midlet;

    public static long streakMask;

    /**
     * Written into every request header by openRequest; attachMidlet sets it from its key
     * argument.
     */
    public static String languageCode;

    /**
     * Lazy image cache of 50 slots; getImage fills a slot on first use, and beginLoading,
     * clearSpriteCacheLow and the boolean constructor drop slot ranges so memory can be reclaimed.
     */
    public static Image[] images;

    public static long enduranceMask;

    public static long survivalMask;

    /**
     * User sound setting; requestSound plays only while it is set, except for sound 8, which
     * ignores it.
     */
    public static boolean soundEnabled;

    /**
     * Index of the sound last started on sfxPlayer, or -1 after stopSound; startSound skips the
     * stop-and-reload when asked for this same index.
     */
    public static int currentSound;

    public static int loopMode;

    public static int drawOrder;

    /**
     * Static, so both fighters share it: in game mode 5 each landed hit moves it one step (left
     * hitter -1, right hitter +1), and tickAnimation reports 5 once it passes -2 for the left
     * fighter or 2 for the right one.
     */
    public static int lane;

    /**
     * Last sound index requested or loaded, -1 before any; setSoundState restarts it when sound is
     * switched on without looping.
     */
    public static int currentMidi;

    /**
     * Number of used entries in orderList; a new menu starts its item run at this position, and
     * the count stops at 327 so it stays inside the 328-entry list.
     */
    private short linkCount;

    /**
     * Back stack of menu indices, paired by position with stackTimes, which holds the cursor row
     * to restore; stackDepth counts the used entries.
     */
    private short[] stackStates;

    /**
     * Flat list of item node numbers: menu m owns the run that starts at nodeSlots[m*4+1] and is
     * nodeSlots[m*4+2] long, read through slotOf.
     */
    private short[] orderList;

    public short[] stackTimes;

    /**
     * Menu most recently opened by beginMenuAt; addEntry appends items to this menu, so items must
     * be linked right after their menu is begun.
     */
    public short lastSlot;

    /**
     * For each animation part, the x offset of each of its sprites from the fighter's track
     * position; offsetY, partSprites and partTypes are indexed the same way.
     */
    public byte[][] offsetX;

    public Image backdrop;

    public char[] nameChars;

    /**
     * For each part, the spriteRects index of each sprite it draws.
     */
    public short[][] partSprites;

    /**
     * Ticks each part stays on screen; setState and tickAnimation copy it into remaining whenever
     * a part starts.
     */
    public byte[] stateDurations;

    /**
     * Per level row, the health threshold loadLevelTimed compares with health; readEntries reuses
     * the array for each server entry's time value.
     */
    public int[] levelTimes;

    public int timeLeft;

    /**
     * In a menu, whether up and down moves wrap around; in a fighter, set while it is knocked
     * back, which makes tickAnimation count scrollOffset down. The menu constructor sets it,
     * resetState clears it.
     */
    public boolean circular;

    /**
     * The other fighter; read for knock-back, hit scoring, attack checks and the shared draw
     * offset in drawFighter.
     */
    public MidGame opponent;

    public String[] names;

    public long[] scoreTable;

    /**
     * Menu headers, four shorts per menu: title text id, start in orderList, item count and
     * visible rows. After loadSpriteData it maps each fighter state to the first part of its
     * animation instead.
     */
    public short[] nodeSlots;

    public short stackDepth;

    public short[][] spriteRects;

    public int[] ids;

    public String[] labels;

    public boolean rising;

    public int entryCount;

    public byte[][] offsetY;

    public byte[] stateFlags;

    /**
     * Menu items, four shorts per node: text id, target menu (-1 none, -2 back), command, and
     * state (0 selectable, 1 reachable by the cursor but ignored on select, 2 hidden). After
     * loadSpriteData it maps each part to the part that follows it; a part pointing at itself is
     * the last one.
     */
    public short[] nodeAttrs;

    /**
     * True for the fighter built with side 0; many fighter rules branch on it, the left side
     * testing state numbers where the right side tests action groups.
     */
    public boolean leftSide;

    /**
     * For each sprite of a part, its image type; drawFighter adds a stage offset to it to get the
     * images slot, and spawnPartEffect searches it for a matching kind.
     */
    public byte[][] partTypes;

    public byte[] partCounts;

    /**
     * Row of the highlighted item in the open menu, an index into that menu's run rather than a
     * node number.
     */
    public int cursor;

    public int[] levelWidths;

    public int homeX;

    /**
     * For each pattern in scoreTable, the tens digit of its leading header as loadLevelData
     * derives it, with 0 read as 10; each weight w covers w × 10 of the 100-wide pick roll.
     */
    public int[] weights;

    public int trackY;

    public int action;

    public int maxHealth;

    public int idleTimer;

    public int shieldTimer;

    public int hitStreak;

    public int bonusLevel;

    /**
     * Horizontal shift set by tickAnimation for the left fighter in state 14; drawFighter adds the
     * left fighter's value when drawing either fighter.
     */
    public int jumpOffset;

    /**
     * Repeats of the state 14 animation counted by tickAnimation; while it is 1 or 2 the jump
     * shift doubles.
     */
    public int chainCount;

    public int fireCount;

    public int lastAction;

    public int energy;

    public int choice;

    public int outcome;

    public int scoreBase;

    /**
     * Next queue entry nextReaction will consume; the queue counts as empty once this reaches
     * queue.length or meets -1.
     */
    public int queueIndex;

    /**
     * Lower end of the idle period startRound draws: timeLeft is startCol plus
     * GameLogic.randomBelow(rangeSize - startCol).
     */
    public int startCol;

    public int rangeSize;

    /**
     * Furthest level row loadLevelTimed has used; its patterns are always drawn from this row.
     */
    public int maxReached;

    public int pendingOffset;

    /**
     * Ticks still to wait after a stun; tickAnimation counts it down and zeroes it when the recoil
     * ends.
     */
    public int exhaustDelay;

    public boolean started;

    public int nextRow;

    public boolean dying;

    /**
     * Fighter: the basis of the 75% cap on energy transfers in setState and the part time in the
     * right fighter's state 70. Menu: a short move value applyCommand sets from the rows moved and
     * halves on every call.
     */
    public int energyMax;

    public boolean paused;

    public int scrollOffset;

    public int stage;

    public int spacing;

    public int width;

    public int[] levelStarts;

    public int[] levelCounts;

    /**
     * Current state number; setState also derives action from it and starts the state's first
     * animation part.
     */
    public int state;

    /**
     * Queued AI reactions, each stored as (outcome + 1) × 100 + action, with -1 marking the end;
     * filled by queueTutorialMoves, loadRandomLevel and loadLevelTimed.
     */
    public int[] queue;

    public int[] rowLengths;

    public int height;

    /**
     * Menu: index of the open menu. Fighter: loaded from level data and compared by canTakeAction
     * with a roll from randomBelow(100), refusing an idle fighter's action when the roll is at
     * most this value.
     */
    public int selected;

    public int health;

    /**
     * Stamina from 0 to 100; the left fighter reports exhaustion at 0 and recovery at 20 or more
     * in state 22, and an idle right fighter regains charges of it per tick.
     */
    public int stamina;

    public int wobble;

    /**
     * Health restored between rounds in game mode 3; it starts at 15 and drops by one after each
     * later round.
     */
    public int survivalHeal;

    public int speed;

    /**
     * Stamina regained per idle tick, set by startRound to 100 / timeLeft so stamina refills over
     * about one idle period.
     */
    public int charges;

    public int maxSpeed;

    public int stepTimer;

    public int partIndex;

    public int powerLevel;

    /**
     * Knock-back strength, 15 after landing a hit; each tickAnimation pushes by recoilTimer /
     * frameStep and then lowers it.
     */
    public int recoilTimer;

    /**
     * Ticks left in the current animation part; once it drops below 0 tickAnimation moves to the
     * next part.
     */
    public int remaining;

    public int nextAction;

    public int variant;

    /**
     * Fighter x position; homeX holds the resting x the walk-in returns to.
     */
    public int trackX;

    public int power;

    public int statIndex;

    public int arena;

    public int guardPercent;

    public int comboLimit;

    public int staminaCost = 10;

    public int recoverTimer;

    public int queuedAction;

    public boolean guarding;

    public int exhaustTimer;

    public int staminaTimer;

    public boolean recovering;

    public boolean exhausted;

    public boolean exhaustShown;

    public int aiMode;

    public int aiCooldown;

    public int busyTicks;

    public int scrollX;

    public static int lastStage;

    public static long startTime;

    public static long lastTime;

    public static long pausedTime;

    static {
        // The first char holds the table length, the rest are the packed byte values
        char length = "\062\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017\020\021\022\023\024\025\026\027\030\031\032\033\034\035\036\037\040\041\042\043\044\045\046\047\050\051\052\053\054\055\056\057\060\061".charAt(0);
        byte[] table = new byte[length];
        // Position 0 holds the length, so reading starts at 1; index counts bytes written and pos
        // counts chars read, staying one apart.
        int pos = 0 + 1;
        int index = 0;
        while (true) {
            int current = pos;
            if (index >= length) {
                break;
            }
            pos = current + 1;
            int ch = "\062\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017\020\021\022\023\024\025\026\027\030\031\032\033\034\035\036\037\040\041\042\043\044\045\046\047\050\051\052\053\054\055\056\057\060\061".charAt(current);
            // A char above 127 becomes 127 - ch, which lets one char carry a negative byte value;
            // 200, for example, would give -73.
            if (ch > 127) {
                ch = 127 - ch;
            }
            table[index] = (byte) ch;
            index++;
        }
        decodeTable = table;
        languageCode = "";
        currentMidi = -1;
        currentSound = -1;
        images = new Image[50];
        streakMask = 8192;
        enduranceMask = 8388608L;
        survivalMask = 16777216L;
        loopMode = 2;
        frameTable = new int[][]{};
        // All ten particle arrays get the same 40 slots, and since frames and lifeLimits both
        // start at 0 every slot starts free.
        kinds = new int[40];
        posX = new int[40];
        posY = new int[40];
        velX = new int[40];
        velY = new int[40];
        variants = new int[40];
        imageIndexes = new int[40];
        lifeLimits = new int[40];
        frames = new int[40];
        directions = new int[40];
    }

    /**
     * Must run before any server call: openConnection and openRequest read application properties
     * through midlet, and key is sent as the language code in every request header.
     */
    public static void attachMidlet(
            MIDlet midletRef,
            String key
    ) {
        midlet = midletRef;
        languageCode = key;
    }

    /**
     * Opens an HTTP connection to the URL held in the midlet's entry-point application property,
     * trimmed; a missing property makes trim throw, and any failure leaves through rethrow
     * unchecked.
     */
    public static HttpConnection openConnection() {
        try {
            return (HttpConnection) Connector.open(
                    midlet
                            .getAppProperty("UNITYENTRYPOINT")
                            .trim()
            );
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Bumps the canvas phase and repaints at once; loadFighterImages calls it after each image
     * step so the screen updates between slow loads.
     */
    private static void advanceRound() {
        GameCanvas.instance.phase++;
        GameCanvas.instance.repaintNow();
    }

    /**
     * Puts the open menu back at its top: no scroll, pending row 0 and cursor 0.
     */
    public void resetCursor() {
        scrollOffset = 0;
        nextRow = 0;
        cursor = 0;
    }

    /**
     * Menu constructor: room for 164 nodes of four shorts (656) in nodeSlots and nodeAttrs, 328
     * item links and an eight-entry back stack; the flags are not read, and menus wrap by default.
     */
    public MidGame(boolean active, boolean silent, boolean loop) {
        circular = true;
        stackStates = new short[8];
        stackTimes = new short[8];
        nodeSlots = new short[656];
        nodeAttrs = new short[656];
        orderList = new short[328];
    }

    /**
     * Leaves every array null, so neither the menu methods nor the fighter methods work on such an
     * instance until its arrays are filled.
     */
    public MidGame(boolean active, boolean silent) {

    }

    public MidGame() {

    }

    public static String getLanguageCode(int kind) {
        switch (kind) {
            case 1: {
                return "";
            }
            case 2: {
                return "";
            }
            case 3: {
                return "";
            }
            case 4: {
                return "";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Returns the reply body positioned just past its header, or null for any status but 200; a
     * failed status read counts as 0. Callers then fail reading the null stream and land in their
     * own Exception handler. The header, a long, an int, a string and an int, is read and
     * discarded.
     */
    public static DataInputStream readResponse(
            HttpConnection connection
    ) {
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e1) {
                responseCode = 0;
            }
            if (responseCode == 200) {
                DataInputStream stream = connection.openDataInputStream();
                // Skip the response header
                stream.readLong();
                stream.readInt();
                stream.readUTF();
                stream.readInt();
                return stream;
            }
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Loads image slot index from its resource, freeing memory before and after so the decode has
     * the most room; a missing or undecodable resource yields null.
     */
    public static Image loadImage(int index) {
        imagePath(index);
        GameLogic.freeMemory();
        Image image;
        try {
            image = Image.createImage(imagePath(index));
        } catch (Exception e1) {
            image = null;
        }
        GameLogic.freeMemory();
        return image;
    }

    /**
     * Applies a sound switch: silent changes playback without storing enabled in soundEnabled.
     * Enabling plays sound 8 when loop is set, otherwise restarts the last requested MIDI;
     * disabling stops both players. The canvas record is saved in every case.
     */
    public static void setSoundState(
            boolean enabled,
            boolean silent,
            boolean loop
    ) {
        if (!silent) {
            soundEnabled = enabled;
        }
        if (enabled) {
            if (!loop) {
                startSound(currentMidi);
            } else {
                requestSound(8);
            }
        } else {
            stopSound();
        }
        GameCanvas.instance.saveRecord();
    }

    /**
     * Jumps the menu to menu from at row to. With wait the back stack is emptied first; popState
     * returns the depth left, so the loop ends at 0. The target is pushed, read back as the
     * pending menu and row, and applyCommand with param 0 commits them without acting on any key.
     * The pushed entry stays on the stack.
     */
    public void applyMove(
            int from,
            int to,
            boolean wait
    ) {
        if (wait) {
            while (popState() > 0) ;
        }
        pushState(from, to);
        int top = stackDepth - 1;
        if (top >= 0) {
            nextAction = stackStates[top];
            nextRow = stackTimes[top];
        }
        applyCommand(-1000, 0);
    }

    /**
     * Stores energy and queues twice its value in nextAction before entering state 61, so 5 queues
     * 10; setState maps 61 to action 61 and leaves energy alone, since only states 56 and 57 move
     * nextAction into energy.
     */
    public void setEnergy(int value) {
        energy = value;
        nextAction = energy << 1;
        setState(61);
    }

    /**
     * Frees a particle slot by aging it to its life limit, so the next spawn may take it.
     */
    public static void resetSlot(int slot) {
        frames[slot] = lifeLimits[slot];
    }

    /**
     * Moves the cursor and the pending row together so a later applyCommand does not move it back.
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
        nextRow = cursor;
    }

    /**
     * Fills item node slot with state 0, selectable.
     */
    public boolean addItem(
            int slot,
            int textId,
            int targetMenu,
            int command
    ) {
        return addItemWithState(slot, textId, targetMenu, command, 0);
    }

    /**
     * An item that only navigates to targetMenu; its command is -1, which applyCommand returns
     * when it is selected.
     */
    public boolean addLink(
            int slot,
            int textId,
            int targetMenu
    ) {
        return addItem(slot, textId, targetMenu, -1);
    }

    /**
     * Starts a menu that shows eight rows at a time.
     */
    public boolean beginMenu(
            int slot,
            int titleTextId
    ) {
        return beginMenuAt(slot, titleTextId, 8);
    }

    /**
     * Writes the four item fields at node × 4; node must be below 164 to fit the 656-short array.
     * The item is only shown once addEntry has linked it into a menu.
     */
    public boolean addItemWithState(
            int node,
            int textId,
            int targetMenu,
            int command,
            int itemState
    ) {
        int base = node * 4;
        nodeAttrs[base + 0] = (short) textId;
        nodeAttrs[base + 1] = (short) targetMenu;
        nodeAttrs[base + 2] = (short) command;
        nodeAttrs[base + 3] = (short) itemState;
        return true;
    }

    /**
     * Writes the menu header: its item run starts at the current linkCount with no items, and
     * lastSlot points at it so the following addEntry calls append to this menu.
     */
    public boolean beginMenuAt(
            int node,
            int titleTextId,
            int visibleRows
    ) {
        int base = node * 4;
        nodeSlots[base] = (short) titleTextId;
        int next = base + 1;
        nodeSlots[next] = linkCount;
        int after = next + 1;
        nodeSlots[after] = 0;
        nodeSlots[after + 1] = (short) visibleRows;
        lastSlot = (short) node;
        return true;
    }

    /**
     * Maps row index of menu node to its item node through orderList.
     */
    public int slotOf(
            int node,
            int index
    ) {
        return orderList[nodeSlots[node * 4 + 1] + index];
    }

    /**
     * State field, 0, 1 or 2, of the item at row index of menu node.
     */
    private int slotFlag(
            int node,
            int index
    ) {
        return nodeAttrs[slotOf(node, index) * 4 + 3];
    }

    /**
     * Sets the state field of item node: 2 hides it from drawing and cursor moves, 1 keeps it
     * reachable but makes select ignore it.
     */
    public void setAction(
            int node,
            int value
    ) {
        nodeAttrs[node * 4 + 3] = (short) value;
    }

    /**
     * Replaces the text id drawn for item node.
     */
    public void setItemText(
            int node,
            int value
    ) {
        nodeAttrs[node * 4 + 0] = (short) value;
    }

    /**
     * Draws the open menu's title text; anchor 17 is HCENTER|TOP, so x is the centre and the text
     * top sits one pixel below y.
     */
    private void drawMenuTitle(
            Graphics graphics,
            int x,
            int y
    ) {
        short first = nodeSlots[selected * 4 + 0];
        GameCanvas.setFont(0, 8);
        GameCanvas.drawText(graphics, GameLogic.getText(first), x, y + 1, 17);
    }

    /**
     * Draws the open menu with its title at the default width of 96.
     */
    public void drawNode(
            Graphics graphics,
            int x,
            int y
    ) {
        drawItemBar(graphics, x, y, -1, true);
    }

    /**
     * Cycles i through 2 to 5: 1 gives 2, 4 gives 5, 5 gives 2 again. Java's remainder keeps the
     * sign, so 0 gives 2 + (-1) = 1.
     */
    public static int wrapIndex(int i) {
        return 2 + (i + 1 - 2) % 4;
    }

    /**
     * Builds "/", the decimal value of decodeTable[index] and "p.png"; the byte widens to int in
     * append, so a negative entry prints with a minus sign.
     */
    private static String imagePath(int index) {
        return new StringBuffer().append("/").append(decodeTable[index]).append("p.png").toString();
    }

    public static String buildUrl(
            int kind,
            boolean withTag
    ) {
        String url = new StringBuffer().append("/tx").append(getLanguageCode(kind)).append("").toString();
        if (GameCanvas.localOnly) {
            url = "";
        }
        if (withTag) {
            return new StringBuffer().append(url).append("").toString();
        }
        return url;
    }

    /**
     * Returns the cached image, loading it on first use; a failed load is not cached, so the next
     * call tries again.
     */
    public static Image getImage(int index) {
        if (images[index] != null) {
            return images[index];
        }
        images[index] = loadImage(index);
        if (images[index] != null) {
            return images[index];
        }
        return null;
    }

    /**
     * Drops the cached image and frees memory before loading again, so the old and new bitmaps are
     * never held together.
     */
    public static void reloadImage(int index) {
        images[index] = null;
        GameLogic.freeMemory();
        images[index] = loadImage(index);
    }

    /**
     * Frees slot 6 and slots 13 to 42, the range loadFighterImages fills for the right-side
     * fighter.
     */
    public static void beginLoading() {
        for (int i = 13; i <= 42; i++) {
            images[i] = null;
        }
        images[6] = null;
        GameLogic.freeMemory();
    }

    /**
     * Frees slot 5 and slots 7 to 12, which loadFighterImages fills for the left-side fighter at
     * stage 0.
     */
    public static void clearSpriteCacheLow() {
        for (int i = 7; i <= 12; i++) {
            images[i] = null;
        }
        images[5] = null;
        GameLogic.freeMemory();
    }

    /**
     * Clears the whole static image cache; since images is shared, this drops images every
     * instance draws with.
     */
    public MidGame(boolean flag) {
        int i = 0;
        for (; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Frees both fighters' image ranges in one call.
     */
    public static void releaseImages() {
        beginLoading();
        clearSpriteCacheLow();
    }

    /**
     * Frees every particle slot at once.
     */
    public static void releaseEffects() {
        for (int i = 0; i < frames.length; i++) {
            resetSlot(i);
        }
    }

    /**
     * Exhausts the fighter once the current knock-back and the given number of ticks are over;
     * GameCanvas then switches it to its walk-in state (24 player, 65 enemy).
     */
    public void stun(int ticks) {
        exhausted = true;
        exhaustShown = false;
        // tickAnimation counts this delay down each tick and clears it when the recoil runs out.
        exhaustDelay = ticks;
        rising = true;
    }

    /** True while the AI runs a queued pattern, during which three hits in a row stun the player. */
    public boolean isAggressive() {
        return !isQueueEmpty();
    }

    /** A hit that did not land is blocked unless the fighter was busy with a move of its own. */
    public boolean isBlocking() {
        return !isBusy(this);
    }

    /**
     * Same as releaseEffects: frees all particle slots.
     */
    public void resetSlots() {
        for (int i = 0; i < frames.length; i++) {
            resetSlot(i);
        }
    }

    /**
     * Empty when every entry has been consumed or the next one is -1, the end marker the fill
     * methods write first.
     */
    public boolean isQueueEmpty() {
        if (queueIndex != queue.length && queue[queueIndex] != -1) {
            return false;
        }
        return true;
    }

    /**
     * Only state 65 counts as not alive.
     */
    public boolean isAlive() {
        if (state != 65) {
            return true;
        }
        return false;
    }

    /**
     * Attack states 44 to 48, the range setState collapses to action 44 for the right fighter.
     */
    public static boolean isAttackAction(int action) {
        if (action >= 44 && action <= 48) {
            return true;
        }
        return false;
    }

    /**
     * Actions 9 and 10; setState collapses the left fighter's states 9 to 13 to 9, and
     * canTakeAction has its own rule for them.
     */
    public static boolean isMoveAction(int action) {
        if (action != 9 && action != 10) {
            return false;
        }
        return true;
    }

    /**
     * Action 4, the group setState uses for the right fighter's states 4 to 18.
     */
    public static boolean isWalkAction(int action) {
        if (action != 4) {
            return false;
        }
        return true;
    }

    /**
     * Action 1, the group setState uses for the left fighter's states 1 to 4.
     */
    public static boolean isSlideAction(int action) {
        if (action != 1) {
            return false;
        }
        return true;
    }

    /**
     * Action 5, the group setState uses for the left fighter's states 5 to 8.
     */
    public static boolean isChargeAction(int action) {
        if (action == 5) {
            return true;
        }
        return false;
    }

    /**
     * Action 19, the group setState uses for the right fighter's states 19 to 33.
     */
    public static boolean isSpecialAction(int action) {
        if (action == 19) {
            return true;
        }
        return false;
    }

    /**
     * Action 34, the group setState uses for the right fighter's states 34 to 43.
     */
    public static boolean isTurnAction(int action) {
        if (action != 34) {
            return false;
        }
        return true;
    }

    /**
     * Ignores indices outside 0 to 8 and any call made while the effect player is playing; with no
     * player the MIDI is preloaded first so requestSound can start it at once.
     */
    public static void playSoundEffect(int index) {
        if (index >= 0 && index <= 8) {
            if (sfxPlayer != null) {
                if (sfxPlayer.getState() == Player.STARTED) return;
            } else {
                loadMidi(index);
            }
            requestSound(index);
        }
    }

    /**
     * Records the request in currentMidi even when it cannot play; it plays when sound is enabled
     * and the index differs from currentSound, and sound 8 plays regardless.
     */
    public static void requestSound(int sound) {
        if (sound >= 0 && sound <= 8) {

            currentMidi = sound;

            if ((soundEnabled && currentMidi != currentSound && currentMidi != -1) || currentMidi == 8) {

                startSound(sound);
            }
        }
    }

    /**
     * Turns any value into choice 0 or 1; nextReaction maps choice -1, 0 and 1 to reactions 61, 63
     * and 62, and canTakeAction tests it in those states.
     */
    public void switchStance(int value) {
        int flag;
        if (value != 0) {
            flag = 1;
        } else {
            flag = 0;
        }
        choice = flag;
    }

    /**
     * Pushes the open menu and row, then opens menu newAction directly, at row 1 for menu 4 and
     * row 0 otherwise, without going through applyCommand.
     */
    public void setAction(int newAction) {
        pushState(selected, cursor);
        nextAction = newAction;
        nextRow = 0;
        selected = nextAction;
        if (selected == 4) {
            nextRow = 1;
        }
        cursor = nextRow;
    }

    /**
     * The stack holds eight entries; once full, depth stays at 7, so each further push overwrites
     * the top entry and the older ones are kept. Returns the new depth.
     */
    private int pushState(
            int state,
            int cursorValue
    ) {
        stackStates[stackDepth] = (short) state;
        stackTimes[stackDepth] = (short) cursorValue;
        if (++stackDepth >= 8) {
            stackDepth = 7;
        }
        resetCursor();
        return stackDepth;
    }

    /**
     * Makes the previous menu and row pending in nextAction and nextRow; applyCommand commits
     * them. At depth 0 entry 0 is read again. Returns the depth left, which applyMove's loop waits
     * to reach 0.
     */
    public int popState() {
        if (--stackDepth < 0) {
            stackDepth = 0;
        }
        nextAction = stackStates[stackDepth];
        nextRow = stackTimes[stackDepth];
        if (nextAction == 2) {
            requestSound(18);
        }
        resetCursor();
        return stackDepth;
    }

    /**
     * The left fighter is idle in state 0, the right fighter when its action group is 0.
     */
    public static boolean isIdle(MidGame unit) {
        if (!unit.leftSide ? unit.action == 0 : unit.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * The left fighter counts as busy in a charge, slide or move action, the right fighter in a
     * special, walk or turn action.
     */
    public static boolean isBusy(MidGame unit) {
        if (!unit.leftSide ? !isSpecialAction(unit.action) && !isWalkAction(unit.action) && !isTurnAction(unit.action) : !isChargeAction(unit.action) && !isSlideAction(unit.action) && !isMoveAction(unit.action)) {
            return false;
        }
        return true;
    }

    /**
     * Left fighter only: true when the opponent is not in state 65 or knocked back, this fighter's
     * knock-back count is over, and it is in state 0, 15, 22 or 23, or in a slide or charge whose
     * animation has reached its last part. The nested lookup compares the part two steps ahead
     * with the part one step ahead, so parts 3 → 4 → 4 pass.
     */
    public boolean canAttack() {
        if (leftSide && opponent.state != 65 && !opponent.circular && scrollOffset <= 0 && (state == 0 || state == 22 || state == 23 || state == 15 || (isSlideAction(action) || isChargeAction(action)) && nodeAttrs[nodeAttrs[nodeAttrs[partIndex]]] == nodeAttrs[nodeAttrs[partIndex]])) {
            return true;
        }
        return false;
    }

    /**
     * Finds the next row after start whose item state is 0 or 1, skipping hidden rows. With
     * wrapping the index runs past the end to 0, and a full loop with nothing found returns start;
     * without wrapping reaching the end returns start. With five rows, start 3 and row 4 hidden,
     * row 4 is skipped and 5 wraps to 0.
     */
    private int findNextNode(
            int node,
            int start
    ) {
        boolean wrap = circular;
        short count = nodeSlots[node * 4 + 2];
        int result = start;
        for (int step = 0; step < count; step++) {
            if (wrap && (result = start + step + 1) > count - 1) {
                result -= count;
            }
            if (!wrap && ((result = start + step + 1) > count - 1)) {
                return start;
            }
            short flag = nodeAttrs[slotOf(node, result) * 4 + 3];
            if (flag != 2 && (flag == 0 || flag == 1)) {
                break;
            }
        }
        return result;
    }

    /**
     * Draws a full-screen menu: background, a dial turning 4 units per frame, a header sliding
     * down from -30 by 8 per frame and stopping at 5 (frame 3 gives -6, frame 5 gives 10, capped
     * to 5), the title, then the items at top without their own title.
     */
    public void drawPanel(
            Graphics graphics,
            int top,
            int width
    ) {
        GameCanvas canvas = GameCanvas.instance;
        GameCanvas.fillBackground(graphics, 10539263);
        int offset = -30 + canvas.frameCount * 8;
        if (offset > 5) {
            offset = 5;
        }
        graphics.setColor(188, 213, 255);
        GameLogic.paintDial(graphics, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, canvas.frameCount * 4);
        canvas.paintHeader(graphics, offset, 11);
        drawMenuTitle(graphics, GameCanvas.centerX, offset);
        drawItemBar(graphics, GameCanvas.centerX, top, width, false);
    }

    /**
     * Starts a new idle period: clears the queue and draws timeLeft as startCol plus
     * GameLogic.randomBelow(rangeSize - startCol), using a span of 2 when the range is empty or
     * reversed. charges becomes 100 / timeLeft, the stamina regained per idle tick; with startCol
     * 12, rangeSize 24 and a random 8, timeLeft is 20 and charges 5.
     */
    public void startRound() {
        started = false;
        queueIndex = 0;
        fireCount = 0;
        int span = rangeSize - startCol;
        if (span < 1) {
            span = 2;
        }
        int i = 0;
        timeLeft = startCol + GameLogic.randomBelow(span);
        charges = 100 / timeLeft;
        for (; i < queue.length; i++) {
            queue[i] = -1;
        }
    }

    /**
     * Queues scripted reactions: mode 0 one entry, 119 (action 19, outcome 0); mode 1 three
     * entries, 152, 104 and 120, each with outcome 0; other modes leave the queue empty.
     * Afterwards the pending value is 5 and choice is -1.
     */
    public void queueTutorialMoves(int mode) {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        queueIndex = 0;
        dying = false;
        stamina = 100;
        int slot;
        int value;
        int[] arr;
        if (mode != 0) {
            if (mode == 1) {
                slot = 120;
                value = 2;
                queue[0] = 152;
                queue[1] = 104;
                arr = queue;
                arr[value] = slot;
            }
        } else {
            slot = 119;
            arr = queue;
            value = 0;
            arr[value] = slot;
        }
        nextAction = 5;
        choice = -1;
    }

    /**
     * Enters a state and starts its first part. The right fighter maps state ranges onto one
     * action per group; the left fighter counts states 1 to 4, 5 to 8 and 9 to 13 as round wins,
     * losses and draws on the canvas. remaining becomes the first part's duration, or energyMax in
     * the right fighter's state 70.
     */
    public void setState(
            int newState
    ) {
        int kind;
        if (!leftSide) {
            if (newState >= 4 && newState <= 18) {
                kind = 4;
            } else if (newState >= 19 && newState <= 33) {
                kind = 19;
            } else if (newState >= 34 && newState <= 43) {
                kind = 34;
            } else if (newState >= 61 && newState <= 64) {
                kind = 61;
            } else if (newState >= 56 && newState <= 57) {
                // States 56 and 57 move the pending nextAction into energy, at most 75% of
                // energyMax per call, keeping the rest pending: with energyMax 40 the cap is 30,
                // so pending 50 adds 30 and leaves 20. The test reads state before it is replaced,
                // so it checks the previous state; with no energy left outside state 70 both are
                // cleared.
                int add;
                int rest;
                if (state != 70 && energy <= 0) {
                    add = 0;
                    rest = 0;
                    energy = add;
                } else if (nextAction > energyMax * 75 / 100) {
                    energy += energyMax * 75 / 100;
                    rest = nextAction - energyMax * 75 / 100;
                } else {
                    add = energy + nextAction;
                    rest = 0;
                    energy = add;
                }
                nextAction = rest;
                kind = 56;
            } else if (newState >= 44 && newState <= 48) {
                kind = 44;
            } else {
                kind = newState;
            }
            action = kind;
        } else if (newState >= 1 && newState <= 4) {
            action = 1;
            GameCanvas.instance.roundWins++;
        } else if (newState >= 5 && newState <= 8) {
            action = 5;
            GameCanvas.instance.roundLosses++;
        } else if (newState >= 9 && newState <= 13) {
            action = 9;
            GameCanvas.instance.roundDraws++;
        } else {
            kind = newState;
            action = kind;
        }
        // Assigned after the branches so the energy rule above could still read the old state.
        state = newState;
        int energyValue;
        if (!leftSide && state == 70) {
            energyValue = energyMax;
        } else {
            // The first part comes from the state table loadSpriteData fills, so sprite data must
            // be loaded before setState is used.
            partIndex = nodeSlots[newState];
            energyValue = stateDurations[partIndex];
        }
        remaining = energyValue;
    }

    /**
     * Starts sound index: a new index, or 8, stops everything first; 8 then plays a fixed tone
     * sequence and other indices load their MIDI. If an effect player exists afterwards it is
     * started once for 1, 6, 7 and 8 and looped for the rest, at volume 25. Asking for the current
     * index skips the reload and restarts the existing player.
     */
    private static void startSound(
            int soundIndex
    ) {
        if (soundIndex != currentSound || soundIndex == 8) {

            stopSound();

            if (soundIndex == 8) {

                // Fixed tone sequence played through the device tone generator
                byte[] script = new byte[18];

                script[0] = -2;
                script[1] = 1;
                script[2] = -3;
                script[3] = 30;
                script[4] = -5;
                script[5] = 0;
                script[6] = 64;
                script[7] = 8;
                script[8] = -1;
                script[9] = 8;
                script[10] = -1;
                script[11] = 8;
                script[12] = -1;
                script[13] = 8;
                script[14] = -6;
                script[15] = 0;
                script[16] = -7;
                script[17] = 0;

                try {
                    tonePlayer = Manager.createPlayer("device://tone");

                    // The player is realized before the sequence is set because ToneControl takes
                    // a sequence only after realize and before the player is prefetched or
                    // started.
                    tonePlayer.realize();

                    ((ToneControl) tonePlayer.getControl("ToneControl")).setSequence(script);

                    try {
                        ((VolumeControl) tonePlayer.getControl("VolumeControl")).setLevel(100);
                    } catch (Exception e1) {
                        System.err.println(new StringBuffer().append("exception setting volume: ").append(e1).toString());
                    }

                    tonePlayer.start();
                } catch (Exception e1) {

                }
            } else {
                loadMidi(soundIndex);
            }
        }

        // For sound 8, stopSound has already cleared sfxPlayer, so this block runs for MIDI
        // sounds; currentSound is set here, which leaves it at -1 while the tone sequence plays.
        if (sfxPlayer != null) {

            try {
                currentSound = soundIndex;

                if (soundIndex == 7 || soundIndex == 6 || soundIndex == 1 || soundIndex == 8) {
                    sfxPlayer.setLoopCount(1);
                } else {
                    sfxPlayer.setLoopCount(-1);
                }

                try {
                    VolumeControl control = (VolumeControl) sfxPlayer.getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(25);
                    }
                } catch (Exception e1) {
                    System.err.println(new StringBuffer().append("playSound() failed on volume of Sound ").append(e1).toString());
                    e1.printStackTrace();
                }

                sfxPlayer.start();
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Stops and closes any player, then loads "/N.mid" for N from 0 to 8 and prefetches it so a
     * later start plays without load delay. The path is absolute, so the class used to look it up
     * does not matter. A missing resource leaves no player; a failed create resets currentSound to
     * -1.
     */
    public static void loadMidi(int index) {
        if (sfxPlayer != null || tonePlayer != null) {

            stopSound();
        }

        if (index >= 0 && index <= 8) {
            String path = new StringBuffer().append("/").append(index).append(".mid").toString();
            InputStream resourceStream = path.getClass().getResourceAsStream(path);
            if (resourceStream != null) {
                try {

                    sfxPlayer = Manager.createPlayer(resourceStream, "audio/midi");

                    if (sfxPlayer != null) {
                        sfxPlayer.prefetch();
                        currentMidi = index;

                    }
                } catch (Exception e1) {

                    currentSound = -1;
                }
            }
        }
    }

    /**
     * Stops, then closes, each player in its own try so a failure on one cannot skip the rest;
     * clearing both references makes the next play reload from the resource.
     */
    public static void stopSound() {
        currentSound = -1;
        if (sfxPlayer != null) {
            try {
                sfxPlayer.stop();
            } catch (Exception e1) {

            }
        }
        if (tonePlayer != null) {
            try {
                tonePlayer.stop();
            } catch (Exception e1) {

            }
        }
        try {
            if (sfxPlayer != null) {
                sfxPlayer.close();
            }
        } catch (Exception e1) {

        }
        try {
            if (tonePlayer != null) {
                tonePlayer.close();
            }
        } catch (Exception e1) {

        }
        tonePlayer = null;
        sfxPlayer = null;
    }

    /**
     * Sends a rating and, only when text is not null, a comment, and returns the server's integer
     * reply. Any Exception, including a non-200 reply that leaves readResponse returning null,
     * closes what was opened and returns 0; other Throwables are closed over and rethrown.
     */
    public static int rateGame(
            int rating,
            String text
    ) {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        HttpConnection connection1;
        DataOutputStream output1;
        DataInputStream input1;
        int result;
        try {
            // The plain locals track what has been opened so far so the handlers can close a
            // partial request; the 1-suffixed copies serve the success path.
            connection1 = openConnection();
            connection = connection1;
            output1 = openRequest(connection1, 1);
            output = output1;
            output1.writeUTF("RATEGAME");
            output1.writeInt(rating);
            if (text != null) {
                output1.writeUTF(text);
            }
            input1 = readResponse(connection1);
            input = input1;
            result = input1.readInt();
        } catch (Exception e1) {
            closeQuietly(input, output, connection);
            return 0;
        } catch (Throwable e1) {
            closeQuietly(input, output, connection);
            throw rethrow(e1);
        }
        closeQuietly(input1, output1, connection1);
        return result;
    }

    /**
     * Stores a name and value on the server and returns its integer reply, or 0 on any failure.
     */
    public static int setUserProp(
            String name,
            String value
    ) {
        DataInputStream input = null;
        DataOutputStream output = null;
        HttpConnection connection = null;
        HttpConnection connection1;
        DataOutputStream output1;
        DataInputStream input1;
        int result;
        try {
            connection1 = openConnection();
            connection = connection1;
            output1 = openRequest(connection1, 1);
            output = output1;
            output1.writeUTF("SetUserProp");
            output1.writeUTF(name);
            output1.writeUTF(value);
            input1 = readResponse(connection1);
            input = input1;
            result = input1.readInt();
        } catch (Exception e1) {
            closeQuietly(input, output, connection);
            return 0;
        } catch (Throwable e1) {
            closeQuietly(input, output, connection);
            throw rethrow(e1);
        }
        closeQuietly(input1, output1, connection1);
        return result;
    }

    /**
     * Looks up a stored value: the reply is a status int and a string appended to buffer. value
     * takes the status before the string is read, so a failure after the status still returns it,
     * with nothing appended.
     */
    public static int lookupUserProp(
            String name,
            StringBuffer buffer
    ) {
        DataOutputStream output = null;
        DataInputStream input = null;
        int value = 0;
        HttpConnection connection = null;
        HttpConnection connection1;
        DataOutputStream output1;
        DataInputStream input1;
        int result;
        try {
            connection1 = openConnection();
            connection = connection1;
            output1 = openRequest(connection1, 1);
            output = output1;
            output1.writeUTF("LookupUserProp");
            output1.writeUTF(name);
            input1 = readResponse(connection1);
            input = input1;
            result = input1.readInt();
            value = result;
            buffer.append(input1.readUTF());
        } catch (Exception e1) {
            closeQuietly(input, output, connection);
            return value;
        } catch (Throwable e1) {
            closeQuietly(input, output, connection);
            throw rethrow(e1);
        }
        closeQuietly(input1, output1, connection1);
        return result;
    }

    /**
     * Registers a user, sending the password only when it is not null; returns the server's status
     * and appends its message to buffer. A failure before the status returns 0, after it the
     * status.
     */
    public static int registerUser(
            String name,
            String password,
            StringBuffer buffer
    ) {
        DataInputStream input = null;
        int value = 0;
        HttpConnection connection = null;
        DataOutputStream output = null;
        HttpConnection connection1;
        DataOutputStream output1;
        DataInputStream input1;
        int result;
        try {
            connection1 = openConnection();
            connection = connection1;
            output1 = openRequest(connection1, 1);
            output = output1;
            output1.writeUTF("REGISTERUSER");
            output1.writeUTF(name);
            if (password != null) {
                output1.writeUTF(password);
            }
            input1 = readResponse(connection1);
            input = input1;
            result = input1.readInt();
            value = result;
            buffer.append(input1.readUTF());
        } catch (Exception e1) {
            closeQuietly(input, output, connection);
            return value;
        } catch (Throwable e1) {
            closeQuietly(input, output, connection);
            throw rethrow(e1);
        }
        closeQuietly(input1, output1, connection1);
        return result;
    }

    /**
     * Submits a score with two strings, sending null ones as empty strings so the request always
     * has the same fields. Returns the server's status, or -1 if none was read, and appends its
     * message to buffer.
     */
    public static int addHighScore(
            int score,
            String name,
            String extra,
            StringBuffer buffer
    ) {
        DataInputStream input = null;
        int value = -1;
        DataOutputStream output = null;
        HttpConnection connection = null;
        HttpConnection connection1;
        DataOutputStream output1;
        DataInputStream input1;
        int result;
        try {
            connection1 = openConnection();
            connection = connection1;
            output1 = openRequest(connection1, 1);
            output = output1;
            output1.writeUTF("addHighScore");
            output1.writeInt(score);
            if (name == null) {
                name = "";
            }
            output1.writeUTF(name);
            if (extra == null) {
                extra = "";
            }
            output1.writeUTF(extra);
            input1 = readResponse(connection1);
            input = input1;
            result = input1.readInt();
            value = result;
            buffer.append(input1.readUTF());
        } catch (Exception e1) {
            closeQuietly(input, output, connection);
            return value;
        } catch (Throwable e1) {
            closeQuietly(input, output, connection);
            throw rethrow(e1);
        }
        closeQuietly(input1, output1, connection1);
        return result;
    }

    /**
     * Requests count entries from position from and returns the reply stream, positioned after the
     * status, for readEntries to parse. A negative status or any Exception yields null. On success
     * only the output stream is closed: the connection stays open because the returned stream
     * still reads from it, and the caller must close that stream.
     */
    public static DataInputStream getHighScores(
            int from,
            int count,
            String name
    ) {
        DataOutputStream output = null;
        HttpConnection connection = null;
        DataInputStream input = null;
        l1:
        {
            HttpConnection connection1;
            DataOutputStream output1;
            DataInputStream input1;
            try {
                try {
                    connection1 = openConnection();
                    connection = connection1;
                    output1 = openRequest(connection1, 1);
                    output = output1;
                    output1.writeUTF("getHighScore");
                    output1.writeInt(from);
                    output1.writeInt(count);
                    if (name == null) {
                        name = "";
                    }
                    output1.writeUTF(name);
                    input1 = readResponse(connection1);
                    input = input1;
                    // A negative status means no entries, so the stream is closed here and null
                    // returned.
                    if (input1.readInt() < 0) {
                        input1.close();
                        input1 = null;
                    }
                } catch (Exception e1) {
                    closeQuietly(input, output, connection);
                    break l1;
                }
            } catch (Throwable e1) {
                closeQuietly(null, output, connection);
                throw rethrow(e1);
            }
            closeQuietly(null, output1, null);
            return input1;
        }
        closeQuietly(null, null, null);
        return null;
    }

    public static DataOutputStream openRequest(
            HttpConnection connection,
            int kind
    ) {
        try {
            connection.setRequestMethod("POST");
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType != null) {
                contentType = contentType.trim();
                if ("NONE".equals(contentType)) {
                    contentType = null;
                }
            } else {
                contentType = "*/*";
            }
            if (contentType != null) {
                connection.setRequestProperty("content-type", contentType);
            }
            connection.setRequestProperty("accept", "*/*");
            DataOutputStream stream = new DataOutputStream(connection.openOutputStream());
            String tagKey;
            // The user-tag property names which property holds the user id; without it the user-id
            // property itself is read.
            if (midlet.getAppProperty("UNITYUSERTAG") != null) {
                tagKey = midlet.getAppProperty("UNITYUSERTAG").trim();
            } else {
                tagKey = "UNITYUSERID";
            }
            // Request header: protocol version, user, device, game, language code, then the request kind
            stream.writeInt(90001);
            stream.writeUTF(midlet.getAppProperty(tagKey).trim());
            stream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            int gameId = -1;
            try {
                String gameIdText = midlet.getAppProperty("UNITYGAMEID");
                if (gameIdText != null) {
                    gameId = Integer.parseInt(gameIdText.trim());
                }
            } catch (Exception e1) {
                gameId = -1;
            }
            stream.writeInt(gameId);
            stream.writeUTF(languageCode);
            stream.writeInt(0);
            stream.writeInt(kind);
            return stream;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Closes output, then input, then the connection, skipping nulls and ignoring IOExceptions, so
     * it accepts whatever part of a request was opened.
     */
    public static void closeQuietly(
            DataInputStream input,
            DataOutputStream output,
            HttpConnection connection
    ) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e1) {

            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e1) {

            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e1) {

            }
        }
    }

    /**
     * Parses a score list from a getHighScores stream into ids, names, levelTimes and labels,
     * keeping the second header int in timeLeft. The arrays are reallocated only when the new
     * count exceeds entryCount, so entryCount must not exceed their length on entry. The stream is
     * always closed; an IOException returns -1, otherwise the entry count.
     */
    public final int readEntries(
            DataInputStream input
    ) {
        int count;
        IOException e1;
        try {
            input.readUTF();
            input.readInt();
            timeLeft = input.readInt();
            input.readInt();
            count = input.readInt();
            if (count > entryCount) {
                ids = new int[count];
                names = new String[count];
                levelTimes = new int[count];
                labels = new String[count];
            }
            entryCount = count;
            for (int i = 0; i < entryCount; i++) {
                ids[i] = input.readInt();
                names[i] = input.readUTF();
                levelTimes[i] = input.readInt();
                labels[i] = null;
                labels[i] = input.readUTF();
            }
        } catch (IOException e2) {
            count = -1;
            try {
                input.close();
                return -1;
            } catch (IOException e3) {
                e1 = e3;
                return count;
            }
        } catch (Throwable e2) {
            try {
                input.close();
            } catch (IOException e3) {

            }
            throw rethrow(e2);
        }
        try {
            input.close();
            return count;
        } catch (IOException e2) {
            e1 = e2;
        }
        return count;
    }

    /**
     * Reads a table of count rows by width columns: a big-endian two-byte count, a signed bias
     * byte, then one value per cell. A byte with the high bit set starts a two-byte value: 0x81
     * 0x10 gives (1 << 8) + 16 = 272, which bias -5 turns into 267. A missing resource or any read
     * error returns null.
     */
    public static short[][] loadFrameData(
            String path,
            int width
    ) {
        InputStream stream = null;
        short[][] frameData = null;
        l1:
        {
            InputStream resourceStream;
            short[][] data;
            try {
                resourceStream = path.getClass().getResourceAsStream(path);
                if (resourceStream != null) {
                    stream = resourceStream;
                    int count = (resourceStream.read() << 8) + resourceStream.read();
                    byte bias = (byte) resourceStream.read();
                    data = new short[count][width];
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < width; j++) {
                            short[] row = data[i];
                            int read = resourceStream.read();
                            // High bit set: value continues in the next byte
                            if ((read & 0x80) == 128) {
                                // Subtraction binds tighter than the shift, so this is ((read -
                                // 128) << 8) plus the next byte.
                                read = (read - 128 << 8) + resourceStream.read();
                            }
                            row[j] = (short) (read + bias);
                        }
                    }
                } else {
                    data = frameData;
                }
            } catch (Exception e1) {
                try {
                    stream.close();
                    break l1;
                } catch (Exception e2) {
                    break l1;
                }
            } catch (Throwable e1) {
                try {
                    stream.close();
                } catch (Exception e2) {

                }
                throw rethrow(e1);
            }
            try {
                frameData = data;
                resourceStream.close();
            } catch (Exception e1) {

            }
        }
        GameLogic.freeMemory();
        return frameData;
    }

    /**
     * Loads one fighter record from the "/lv" resource, chosen by the second char of path, 'a'
     * meaning record 0. The index is a count byte and then a code byte and length short per
     * record; the lengths are summed as read, and on a match the stream skips that sum from just
     * past the matched entry. If no code matches, the record is read from just after the index.
     */
    public void loadLevelData(String path) {
        DataInputStream input = null;
        DataInputStream input1;
        Exception e1;
        l1:
        {
            try {
                input1 = new DataInputStream(getClass().getResourceAsStream("/lv"));
                input = input1;
                int targetCode = path.charAt(1) - 97;
                int remainingRows = input1.readUnsignedByte() - 1;
                int offsetSum = 0;
                while (true) {
                    if (remainingRows >= 0) {
                        int rowCode = input1.readUnsignedByte();
                        offsetSum += input1.readShort();
                        if (targetCode != rowCode) {
                            remainingRows--;
                            continue;
                        }
                        input1.skip(offsetSum);
                    }
                    // Record header: a name char, health (also maxHealth), stage, palette variant,
                    // height, unsigned width, spacing, entry count, a byte kept in both nextRow
                    // and guardPercent, energyMax, the refusal value in selected, and cursor.
                    nameChars = new char[1];
                    nameChars[0] = (char) input1.readByte();
                    health = input1.readShort();
                    maxHealth = health;
                    stage = input1.readByte();
                    variant = input1.readByte();
                    height = input1.readByte();
                    width = input1.readByte() & 0xff;
                    spacing = input1.readByte();
                    entryCount = input1.readByte();
                    nextRow = input1.readByte();
                    guardPercent = nextRow;
                    energyMax = input1.readByte();
                    selected = input1.readByte();
                    cursor = input1.readByte();
                    byte rowCount = input1.readByte();
                    rowLengths = new int[rowCount];
                    levelTimes = new int[rowCount];
                    levelWidths = new int[rowCount];
                    ids = new int[rowCount];
                    levelStarts = new int[rowCount];
                    int r = 0;
                    levelCounts = new int[rowCount];
                    // Six signed bytes per level row: length (counted × 8 against 720 per round),
                    // health threshold, startCol, rangeSize, first pattern index and pattern
                    // count.
                    for (; r < rowCount; r++) {
                        rowLengths[r] = input1.readByte();
                        levelTimes[r] = input1.readByte();
                        levelWidths[r] = input1.readByte();
                        ids[r] = input1.readByte();
                        levelStarts[r] = input1.readByte();
                        levelCounts[r] = input1.readByte();
                    }
                    int k = 0;
                    byte scoreCount = input1.readByte();
                    scoreTable = new long[scoreCount];
                    weights = new int[scoreCount];
                    for (; k < scoreCount; k++) {
                        scoreTable[k] = input1.readLong();
                        long value;
                        // Drops three digits at a time until at most 10000 remains, then keeps the
                        // tens digit: 1234567890123 shrinks to 1234, giving weight 3, so that
                        // pattern covers 30 of the 100 pick range. A zero digit counts as 10.
                        for (value = scoreTable[k]; value > 10000; value /= 1000) ;
                        weights[k] = (byte) (int) (value / 10 % 10);
                        if (weights[k] == 0) {
                            weights[k] = 10;
                        }
                    }
                    break l1;
                }
            } catch (Exception e2) {
                try {
                    input.close();
                    return;
                } catch (Exception e3) {
                    e1 = e3;
                    return;
                }
            } catch (Throwable e2) {
                try {
                    input.close();
                } catch (Exception e3) {

                }
                throw rethrow(e2);
            }
        }
        try {
            input1.close();
            return;
        } catch (Exception e2) {
            e1 = e2;
        }
    }

    /**
     * Loads animation data into unit, not this instance: a count byte and that many unsigned
     * state-to-first-part bytes; a short part count and, per part, next part, duration, end flag
     * and sprite count, then per sprite a rect index, x and y offsets and image type; finally the
     * rects, x and y as shorts, width and height as bytes. Arrays are reused when large enough;
     * too-small part arrays are all dropped and memory freed before larger ones are made, lowering
     * the peak. Read errors stop loading quietly, leaving partly filled data.
     */
    public void loadSpriteData(
            String path,
            MidGame unit
    ) {
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
        l1:
        {
            try {
                int kind = unit.lastAction;
                byte count = input.readByte();
                if (unit.nodeSlots == null || unit.nodeSlots.length < count) {
                    unit.nodeSlots = new short[count];
                }
                for (int i = 0; i < count; i++) {
                    unit.nodeSlots[i] = (short) (input.readByte() & 0xff);
                }
                short partCount = input.readShort();
                if (unit.nodeAttrs == null || unit.nodeAttrs.length < partCount) {
                    unit.nodeAttrs = null;
                    unit.stateDurations = null;
                    unit.stateFlags = null;
                    unit.partCounts = null;
                    unit.partSprites = null;
                    byte[][] nulls = null;
                    unit.offsetX = nulls;
                    unit.offsetY = nulls;
                    unit.partTypes = nulls;
                    GameLogic.freeMemory();
                    unit.nodeAttrs = new short[partCount];
                    unit.stateDurations = new byte[partCount];
                    unit.stateFlags = new byte[partCount];
                    unit.partCounts = new byte[partCount];
                    unit.partSprites = new short[partCount][];
                    unit.offsetX = new byte[partCount][];
                    unit.offsetY = new byte[partCount][];
                    unit.partTypes = new byte[partCount][];
                }
                for (int i = 0; i < partCount; i++) {
                    unit.nodeAttrs[i] = (short) (input.readByte() & 0xff);
                    unit.stateDurations[i] = input.readByte();
                    unit.stateFlags[i] = input.readByte();
                    byte subCount = input.readByte();
                    unit.partCounts[i] = subCount;
                    if (unit.partSprites[i] == null || unit.partSprites[i].length < subCount) {
                        unit.partSprites[i] = new short[subCount];
                    }
                    if (unit.offsetX[i] == null || unit.offsetX[i].length < subCount) {
                        unit.offsetX[i] = new byte[subCount];
                    }
                    if (unit.offsetY[i] == null || unit.offsetY[i].length < subCount) {
                        unit.offsetY[i] = new byte[subCount];
                    }
                    if (unit.partTypes[i] == null || unit.partTypes[i].length < subCount) {
                        unit.partTypes[i] = new byte[subCount];
                    }
                    for (int j = 0; j < unit.partCounts[i]; j++) {
                        unit.partSprites[i][j] = input.readShort();
                        unit.offsetX[i][j] = input.readByte();
                        unit.offsetY[i][j] = input.readByte();
                        unit.partTypes[i][j] = input.readByte();
                    }
                }
                short boxCount = input.readShort();
                if (unit.spriteRects == null || unit.spriteRects.length < boxCount) {
                    unit.spriteRects = new short[boxCount][4];
                }
                for (int i = 0; i < boxCount; i++) {
                    unit.spriteRects[i][0] = input.readShort();
                    unit.spriteRects[i][1] = input.readShort();
                    unit.spriteRects[i][2] = input.readByte();
                    unit.spriteRects[i][3] = input.readByte();
                }
            } catch (Exception e1) {
                try {
                    input.close();
                    break l1;
                } catch (Exception e2) {
                    break l1;
                }
            } catch (Throwable e1) {
                try {
                    input.close();
                } catch (Exception e2) {

                }
                throw rethrow(e1);
            }
            try {
                input.close();
            } catch (Exception e1) {

            }
        }
        GameLogic.freeMemory();
    }

    /**
     * Loads image slot index with a replacement palette: the image and the "/" + path resource are
     * first read byte by byte only to learn their lengths, then read fully. The palette bytes are
     * copied over the image from the first PLTE chunk type onward, so the palette resource must
     * start with those type bytes, carry its own CRC and match the old chunk's data length, since
     * the length field before PLTE is kept. Any failure stores a 1×1 image, which getImage then
     * keeps.
     */
    public static void loadImageWithPalette(
            int index,
            String path
    ) {
        GameLogic.freeMemory();
        DataInputStream input = null;
        DataInputStream input1 = null;
        String imageName = imagePath(index);
        l1:
        {
            try {
                try {
                    int total = 0;
                    int size = 0;
                    DataInputStream stream = new DataInputStream(imageName.getClass().getResourceAsStream(imageName));
                    while (true) {
                        input = stream;
                        if (stream.read() != -1) {
                            size++;
                        } else {
                            stream.close();
                            input = null;
                            DataInputStream stream1 = new DataInputStream(imageName.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
                            while (true) {
                                input1 = stream1;
                                if (stream1.read() != -1) {
                                    total++;
                                } else {
                                    stream1.close();
                                    input1 = null;
                                    GameLogic.freeMemory();
                                    byte[] bytes = new byte[size];
                                    byte[] paletteBytes = new byte[total];
                                    DataInputStream stream2 = new DataInputStream(imageName.getClass().getResourceAsStream(imageName));
                                    input = stream2;
                                    stream2.readFully(bytes);
                                    stream2.close();
                                    input = null;
                                    DataInputStream stream3 = new DataInputStream(imageName.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
                                    input1 = stream3;
                                    stream3.readFully(paletteBytes);
                                    stream3.close();
                                    input1 = null;
                                    int k = 0;
                                    // Find the "PLTE" chunk and overwrite it with the palette data
                                    while (true) {
                                        if (k < size) {
                                            if (bytes[k] != 80 || bytes[k + 1] != 76 || bytes[k + 2] != 84 || bytes[k + 3] != 69) {
                                                k++;
                                                continue;
                                            }
                                        } else {
                                            k = 0;
                                        }
                                        System.arraycopy(paletteBytes, 0, bytes, k, total);
                                        bytes[k] = bytes[k];
                                        images[index] = Image.createImage(bytes, 0, size);
                                        break l1;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e1) {
                    images[index] = Image.createImage(1, 1);
                    try {
                        input.close();
                    } catch (Exception e2) {

                    }
                    try {
                        input1.close();
                    } catch (Exception e2) {

                    }
                }
            } catch (Throwable e1) {
                throw rethrow(e1);
            }
        }
        System.gc();
    }

    /**
     * Builds per-glyph widths and x offsets for three fonts from the resources "/0", "/1" and
     * "/2". Each font's ranges come from GameCanvas.glyphRanges; each range gets arrays sized to
     * its span, the last one sized from the glyph count. Glyph g is char g + 33, and its offset is
     * the previous offset plus the previous width within its range, restarting at 0 in each range;
     * zero-width glyphs get offset 0 and do not advance it, so widths 5, 0, 3 give offsets 0, 0,
     * 5.
     */
    public static void loadFontTables() {
        InputStream stream = null;
        InputStream stream1 = null;
        DataInputStream stream2 = null;
        GameCanvas.glyphOffsets = new short[3][][];
        GameCanvas.glyphWidths = new byte[3][][];
        l1:
        {
            l2:
            {
                try {
                    int fontIndex = 0;
                    while (true) {
                        stream = stream1;
                        if (fontIndex >= GameCanvas.glyphOffsets.length) {
                            break l2;
                        }
                        int length = GameCanvas.glyphRanges[fontIndex].length;
                        GameCanvas.glyphOffsets[fontIndex] = new short[length][];
                        GameCanvas.glyphWidths[fontIndex] = new byte[length][];
                        // baseChars points at this font's ranges before glyphIndexOf is used on
                        // its glyphs.
                        GameCanvas.baseChars = GameCanvas.glyphRanges[fontIndex];
                        stream1 = GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(fontIndex).toString());
                        // A missing font resource leaves that font's per-range arrays null.
                        if (stream1 != null) {
                            stream = stream1;
                            DataInputStream stream3 = new DataInputStream(stream1);
                            stream2 = stream3;
                            stream3.readUnsignedShort();
                            stream3.readUnsignedShort();
                            int glyphCount = stream3.readUnsignedShort();
                            char lastRange = GameCanvas.glyphRanges[fontIndex][0];
                            int rangeIndex = 0;
                            for (int r = 1; r < length; r++) {
                                lastRange = GameCanvas.glyphRanges[fontIndex][r];
                                int span = lastRange - GameCanvas.glyphRanges[fontIndex][r - 1];
                                GameCanvas.glyphWidths[fontIndex][rangeIndex] = new byte[span + 1];
                                GameCanvas.glyphOffsets[fontIndex][rangeIndex] = new short[span + 1];
                                rangeIndex++;
                            }
                            int r = 0;
                            int lastSpan = glyphCount - lastRange + 1;
                            GameCanvas.glyphWidths[fontIndex][rangeIndex] = new byte[lastSpan + GameCanvas.glyphRanges[fontIndex][0]];
                            GameCanvas.glyphOffsets[fontIndex][rangeIndex] = new short[lastSpan + GameCanvas.glyphRanges[fontIndex][0]];
                            for (; r < length; r++) {
                                GameCanvas.glyphOffsets[fontIndex][r][0] = 0;
                                GameCanvas.glyphWidths[fontIndex][r][0] = 0;
                            }
                            // One byte between the header and the width table is read and dropped.
                            stream1.read();
                            int lastIndex = -1;
                            byte runWidth = 0;
                            short runOffset = 0;
                            for (int g = 0; g < glyphCount; g++) {
                                int rangeNo = GameCanvas.glyphIndexOf((char) (g + 33));
                                int col = g - (GameCanvas.glyphRanges[fontIndex][rangeNo] - GameCanvas.glyphRanges[fontIndex][0]);
                                if (rangeNo != lastIndex) {
                                    runWidth = 0;
                                    runOffset = 0;
                                    lastIndex = rangeNo;
                                }
                                GameCanvas.glyphWidths[fontIndex][rangeNo][col] = (byte) stream1.read();
                                if (GameCanvas.glyphWidths[fontIndex][rangeNo][col] != 0) {
                                    GameCanvas.glyphOffsets[fontIndex][rangeNo][col] = (short) (runOffset + runWidth);
                                    runOffset = GameCanvas.glyphOffsets[fontIndex][rangeNo][col];
                                    runWidth = GameCanvas.glyphWidths[fontIndex][rangeNo][col];
                                } else {
                                    GameCanvas.glyphOffsets[fontIndex][rangeNo][col] = 0;
                                    GameCanvas.glyphWidths[fontIndex][rangeNo][col] = 0;
                                }
                            }
                            stream1.close();
                        }
                        fontIndex++;
                    }
                } catch (Exception e1) {
                    try {
                        stream.close();
                    } catch (Exception e2) {

                    }
                    try {
                        stream2.close();
                        break l1;
                    } catch (Exception e2) {
                        break l1;
                    }
                } catch (Throwable e1) {
                    try {
                        stream.close();
                    } catch (Exception e2) {

                    }
                    try {
                        stream2.close();
                    } catch (Exception e2) {

                    }
                    throw rethrow(e1);
                }
            }
            try {
                stream.close();
            } catch (Exception e1) {

            }
            try {
                stream2.close();
            } catch (Exception e1) {

            }
        }
        GameLogic.freeMemory();
    }

    /**
     * Reads a text resource into at most 395 lines, one char array each, splitting on LF and
     * dropping CR; only lines ended by LF are stored. A 255 escapes the next char: 1, 2 and 3
     * become U+201C, U+201E and U+20AC, and other values are kept as they are. The reader uses the
     * platform default encoding. A read error returns the lines read so far; a missing resource
     * returns null.
     */
    public static char[][] loadTextLines(String path) {
        InputStream stream = null;
        char[][] lines = new char[395][];
        InputStreamReader reader = null;
        InputStream resourceStream;
        l1:
        {
            l2:
            {
                InputStreamReader reader1;
                l3:
                {
                    try {
                        resourceStream = path.getClass().getResourceAsStream(path);
                        if (resourceStream != null) {
                            stream = resourceStream;
                            reader1 = new InputStreamReader(resourceStream);
                            int lineIndex = 0;
                            reader = reader1;
                            StringBuffer buffer = new StringBuffer();
                            while (true) {
                                int read = reader1.read();
                                if (read != -1) {
                                    if (read != 13) {
                                        if (read == 10) {
                                            lines[lineIndex] = new char[buffer.length()];
                                            buffer.getChars(0, buffer.length(), lines[lineIndex], 0);
                                            buffer.delete(0, buffer.length());
                                            if (++lineIndex >= lines.length) {
                                                break;
                                            }
                                        } else {
                                            // 255 escapes a special character: opening quotes or the euro sign
                                            if (read == 255) {
                                                read = reader1.read();
                                                switch (read) {
                                                    case 1:
                                                        read = 8220;
                                                        break;
                                                    case 2:
                                                        read = 8222;
                                                        break;
                                                    case 3:
                                                        read = 8364;
                                                        break;
                                                }
                                            }
                                            buffer.append((char) read);
                                        }
                                    }
                                } else {
                                    break l3;
                                }
                            }
                            break l3;
                        }
                        break l1;
                    } catch (Exception e1) {
                        try {
                            reader.close();
                        } catch (Exception e2) {

                        }
                        try {
                            stream.close();
                            break l2;
                        } catch (Exception e2) {
                            break l2;
                        }
                    } catch (Throwable e1) {
                        try {
                            reader.close();
                        } catch (Exception e2) {

                        }
                        try {
                            stream.close();
                        } catch (Exception e2) {

                        }
                        throw rethrow(e1);
                    }
                }
                try {
                    reader1.close();
                } catch (Exception e1) {

                }
                try {
                    resourceStream.close();
                } catch (Exception e1) {

                }
            }
            GameLogic.freeMemory();
            return lines;
        }
        try {
            int length = ((Object[]) null).length;
            return null;
        } catch (Exception e1) {
            try {
                resourceStream.getClass();
                return null;
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Reloads the image slots a fighter draws from, repainting after each step through
     * advanceRound. With flag, the right fighter loads slots 13, 14, 15 and 17 and the left
     * fighter 7, 8, 9 and 11; without it, slot 16 and slot 6, or slot 10 and slot 5. Slots 7, 10
     * and 13 to 17 are shifted by 6 per stage. A slot with a palette name set goes through
     * loadImageWithPalette with that name, otherwise it is reloaded from its own resource.
     */
    public void loadFighterImages(boolean flag) {
        if (!leftSide) {
            String s1 = "";
            String s2 = "";
            String s3 = "";
            if (variant != 0) {
                switch (stage) {
                    case 0: {
                        s1 = "";
                        s3 = "";
                        s2 = "";
                        break;
                    }
                    case 1: {
                        s1 = "";
                        s2 = "";
                        s3 = "";
                        break;
                    }
                    case 2: {
                        s2 = "";
                        s3 = "";
                        break;
                    }
                }
            }
            int slot;
            if (!s2.equals("")) {
                if (flag) {

                    loadImageWithPalette(13 + 6 * stage, new StringBuffer().append(s2).append("").append(variant).toString());
                } else if ((s2.equals("") || s2.equals("")) && variant == 1) {

                    loadImageWithPalette(16 + 6 * stage, new StringBuffer().append(s2).append("").toString());
                } else {
                    slot = 16;

                    reloadImage(slot + 6 * stage);
                }
            } else {
                if (flag) {
                    slot = 13;
                } else {
                    slot = 16;
                }

                reloadImage(slot + 6 * stage);
            }

            advanceRound();

            if (flag) {
                if (!s3.equals("")) {

                    loadImageWithPalette(14 + 6 * stage, new StringBuffer().append(s3).append("").append(variant).toString());
                    advanceRound();
                    if (!s3.equals("")) {

                        loadImageWithPalette(15 + 6 * stage, new StringBuffer().append(s3).append("").append(variant).toString());
                    } else {

                        reloadImage(15 + 6 * stage);
                    }
                } else {

                    reloadImage(14 + 6 * stage);
                    advanceRound();
                    reloadImage(15 + 6 * stage);
                }
                advanceRound();

                if (!s1.equals("")) {

                    loadImageWithPalette(17 + 6 * stage, new StringBuffer().append(s1).append("").toString());
                } else {

                    reloadImage(17 + 6 * stage);
                }
                advanceRound();
            }

            if (!flag) {

                reloadImage(6);

                advanceRound();
            }
        } else {
            String s1 = "";
            String s2 = "";
            if (variant != 0) {
                switch (stage) {
                    case 0: {
                        s2 = "";
                        break;
                    }
                    case 1: {
                        s2 = "";
                        break;
                    }
                    case 2: {
                        s2 = "";
                        break;
                    }
                }
            }
            if (0 != 0) {
                switch (0) {
                    case 0: {
                        s1 = "";
                        break;
                    }
                    case 1: {
                        s1 = "";
                        break;
                    }
                    case 2: {
                        s1 = "";
                        break;
                    }
                }
            }

            if (flag) {
                if (!s1.equals("")) {

                    loadImageWithPalette(8 + 6 * 0, new StringBuffer().append(s1).append("").append(0).toString());
                    if (!s1.equals("")) {

                        loadImageWithPalette(9 + 6 * 0, new StringBuffer().append(s1).append("").append(0).toString());
                    } else {

                        reloadImage(9 + 6 * 0);
                    }
                } else {

                    reloadImage(8 + 6 * 0);
                    advanceRound();
                    reloadImage(9 + 6 * 0);
                }
                advanceRound();
                if (powerLevel != 0) {

                    // A non-zero powerLevel recolours slot 11 with the palette resource "pp"
                    // followed by the level, so level 2 reads "/pp2".
                    loadImageWithPalette(11, new StringBuffer().append("pp").append(powerLevel).toString());
                } else {

                    reloadImage(11);
                }
                advanceRound();
            }

            int slot;
            if (!s2.equals("")) {
                if (flag) {

                    loadImageWithPalette(7 + 6 * stage, new StringBuffer().append(s2).append("").append(variant).toString());
                } else if (!s2.equals("")) {

                    loadImageWithPalette(10 + 6 * stage, new StringBuffer().append(s2).append("").append(variant).toString());
                } else {
                    slot = 10;

                    reloadImage(slot + 6 * stage);
                }
            } else {
                if (!flag) {
                    slot = 10;
                } else {
                    slot = 7;
                }

                reloadImage(slot + 6 * stage);
            }
            advanceRound();
            if (!flag) {

                reloadImage(5);
            }
        }
    }

    /**
     * Draws the current part's sprites from last to first, so earlier sprites end up on top. The
     * image slot is the sprite type plus 6 × stage for types 7, 10 and 13 to 17, matching the
     * slots loadFighterImages fills; type 13 at stage 1 draws slot 19. Both fighters add the left
     * fighter's jumpOffset, since the right one takes it from opponent.
     */
    public void drawFighter(Graphics graphics) {
        MidGame owner;
        if (!leftSide) {
            owner = opponent;
        } else {
            owner = this;
        }
        int baseX = owner.jumpOffset + trackX;
        int baseY = trackY;
        for (int i = partCounts[partIndex] - 1; i >= 0; i--) {
            short box = partSprites[partIndex][i];
            short[] rect = spriteRects[box];
            int x = baseX + offsetX[partIndex][i];
            int y = baseY + offsetY[partIndex][i];
            byte type = partTypes[partIndex][i];
            int offset;
            switch (type) {
                case 7:
                case 10:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17: {
                    offset = 6 * stage;
                    break;
                }
                case 8:
                case 9: {
                    offset = 6 * 0;
                    break;
                }
                case 11: {
                    offset = 0;
                    break;
                }
                case 18: {
                    offset = 6 * 0;
                    break;
                }
                default: {
                    offset = 0;
                    break;
                }
            }
            GameCanvas.drawSprite(graphics, getImage(offset + type), x, y, rect, 0);
        }
    }

    /**
     * Claims a particle slot, gives it a kind-specific life, velocity and extra value, and for
     * composite kinds spawns child particles recursively, returning the parent's slot.
     */
    private int spawnParticle(
            int x,
            int y,
            int dx,
            int dy,
            int kind
    ) {
        // Take a free slot, or recycle the oldest one when all are in use
        int slot = 0;
        // best tracks the oldest slot seen during the scan; when the pool is full the scan has
        // covered every slot, so the oldest of all is recycled.
        int best = 0;
        while (true) {
            if (slot >= frames.length) {
                slot = -1;
                break;
            }
            if (frames[slot] >= lifeLimits[slot]) {
                break;
            }
            if (frames[slot] > frames[best]) {
                best = slot;
            }
            slot++;
        }
        if (slot == -1) {
            slot = best;
            resetSlot(best);
        }
        posX[slot] = x;
        posY[slot] = y;
        velX[slot] = dx;
        velY[slot] = dy;
        kinds[slot] = kind;
        frames[slot] = 0;
        int[] target;
        int value;
        int value2;
        int[] arr;
        // Kinds 13 to 16 get fixed velocities here, overriding the zeros spawnPartEffect passes
        // in.
        switch (kind) {
            case 0: {
                value = 24;
                imageIndexes[slot] = 4;
                variants[slot] = GameLogic.randomBelow(2);
                target = lifeLimits;
                target[slot] = value;
                break;
            }
            case 13:
            case 14: {
                lifeLimits[slot] = 4;
                variants[slot] = 0;
                arr = velX;
                value2 = 6;
                value = -3;
                arr[slot] = value2;
                target = velY;
                target[slot] = value;
                break;
            }
            case 15:
            case 16: {
                lifeLimits[slot] = 4;
                value2 = -3;
                variants[slot] = 0;
                arr = velX;
                value = -3;
                arr[slot] = value2;
                target = velY;
                target[slot] = value;
                break;
            }
            case 30: {
                target = lifeLimits;
                value = 4;
                target[slot] = value;
                break;
            }
            case 31: {
                value = 4;
                target = lifeLimits;
                target[slot] = value;
                break;
            }
            case 32: {
                value = 8;
                target = lifeLimits;
                target[slot] = value;
                break;
            }
            case 33: {
                imageIndexes[slot] = GameLogic.randomBelow(GameLogic.blueColors.length);
                variants[slot] = GameLogic.randomBelow(90);
                target = lifeLimits;
                value = 16;
                target[slot] = value;
                break;
            }
            case 34: {
                value = 0;
                lifeLimits[slot] = 100;
                target = variants;
                target[slot] = value;
                break;
            }
            case 35: {
                variants[slot] = GameLogic.randomBelow(15);
                target = lifeLimits;
                value = 3;
                target[slot] = value;
                break;
            }
            case 36: {
                variants[slot] = GameLogic.randomBelow(8) + 2;
                target = lifeLimits;
                value = 6;
                target[slot] = value;
                break;
            }
            case 38: {
                // Kind 38 halves the x step it was given.
                velX[slot] /= 2;
                target = lifeLimits;
                value = 4;
                target[slot] = value;
                break;
            }
        }
        // Composite kinds 4, 5, 6, 7, 8, 9, 10 and 12 give the parent a short life and spawn
        // children that carry most of the visible effect.
        if (kind != 4 && kind != 5) {
            if (kind != 7) {
                if (kind != 6) {
                    if (kind != 8) {
                        if (kind != 9 && kind != 10) {
                            if (kind == 12) {

                                // Kind 12 sprays 20 kind 0 particles from around the point.
                                for (int i = 0; i < 20; i++) {
                                    spawnParticle(x + GameLogic.randomBelow(10) - 5, y - GameLogic.randomBelow(30), GameLogic.randomBelow(6) - 3, 2, 0);
                                }
                            }
                        } else {
                            lifeLimits[slot] = 4;
                            int[] velocity = velX;
                            int dir;
                            if (kind != 9) {
                                dir = -2;
                            } else {
                                dir = 2;
                            }
                            int part = 0;
                            velocity[slot] = dir;
                            velY[slot] = 0;

                            for (; part < 4; part++) {
                                // Four child pairs at 100° plus 45° steps and a small random
                                // spread; kind 10 turns them by 180°, and each pair puts a kind 38
                                // streak near the point and a kind 32 dot twice as far out.
                                int angle = 100 + part * 360 / 8 + GameLogic.randomBelow(10);
                                if (kind == 10) {
                                    angle += 180;
                                }
                                int ox = (GameLogic.randomBelow(4) + 4) * GameLogic.cosTimes100(angle) / 100;
                                int oy = (GameLogic.randomBelow(4) + 4) * GameLogic.sinTimes100(angle) / 100;
                                spawnParticle(x + ox, y + oy, ox, oy, 38);
                                spawnParticle(x + ox * 2, y + oy * 2, ox, oy, 32);
                            }
                        }
                    } else {
                        // Kind 8 throws five kind 36 discs with rightward steps.
                        lifeLimits[slot] = 6;
                        int i = 0;
                        while (i < 5) {
                            i++;
                            spawnParticle(x, y, GameLogic.randomBelow(16) + 8, GameLogic.randomBelow(16) - 8, 36);
                        }
                    }
                } else {
                    // Kind 6 lasts 20 and spawns twelve kind 30 lines starting five steps out and
                    // moving toward the point, twelve kind 37 spiral segments and six kind 36
                    // discs.
                    lifeLimits[slot] = 20;
                    for (int i = 0; i < 12; i++) {
                        int dx2 = GameLogic.randomBelow(40) - 20;
                        int dy2 = GameLogic.randomBelow(20) - 10;
                        int dx3 = GameLogic.randomBelow(30) - 15;
                        int dy3 = GameLogic.randomBelow(20) - 10;
                        spawnParticle(x - dx2 * 5, y - dy2 * 5, dx2, dy2, 30);
                        spawnParticle(x, y, GameLogic.randomBelow(360), GameLogic.randomBelow(50) - 60, 37);
                        if (i % 2 == 0) {
                            spawnParticle(x - dx3 * 6, y - dy3 * 6, dx3, dy3, 36);
                        }
                    }
                }
            } else {
                int i = 0;

                // Kind 7 spawns six each of kind 32 dots, kind 33 dials and kind 35 wedges spread
                // around 360°.
                lifeLimits[slot] = 3;

                for (; i < 6; i++) {
                    int dx2 = GameLogic.randomBelow(8) + 4;
                    int dy2 = GameLogic.randomBelow(16) - 8;
                    int dx3 = GameLogic.randomBelow(16) - 8;
                    int dy3 = GameLogic.randomBelow(16) - 8;
                    spawnParticle(x + dx2 * 2, y + dy2 * 2, dx2, dy2, 32);
                    spawnParticle(x + dx3, y + dy3, dx3, dy3, 33);
                    if (i < 6) {
                        spawnParticle(x, y, i * 360 / 6 + GameLogic.randomBelow(40) - 20, GameLogic.randomBelow(30) + 10, 35);
                    }
                }
            }
        } else {
            int i = 0;

            // Kinds 4 and 5 spawn five dots and five wedges around the point; kind 5 flips the
            // dots' x direction.
            lifeLimits[slot] = 3;

            for (; i < 5; i++) {
                int dx2 = GameLogic.randomBelow(8) + 4;
                int dy2 = GameLogic.randomBelow(16) - 8;
                if (kind == 5) {
                    dx2 *= -1;
                }
                spawnParticle(x + dx2 * 2, y + dy2 * 2, dx2, dy2, 32);
                spawnParticle(x, y, i * 360 / 5 + GameLogic.randomBelow(40) - 20, GameLogic.randomBelow(40) + 10, 35);
            }
        }
        return slot;
    }

    /**
     * Moves every live particle by its step divided by speedValue (at least 1) and applies its
     * kind's rule; ages and timed accelerations advance only when tick is a multiple of
     * speedValue, so larger values slow the effects. Kinds 31, 34, 35 and 37 subtract the move
     * again and stay in place, using their velocity fields as sizes or angles.
     */
    public void updateParticles(int speedValue) {
        if (speedValue <= 0) {
            speedValue = 1;
        }
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] < lifeLimits[i]) {
                if (tick % speedValue == 0) {
                    frames[i]++;
                }
                posX[i] += velX[i] / speedValue;
                posY[i] += velY[i] / speedValue;
                int[] arr;
                int next;
                l2:
                {
                    int first;
                    int second;
                    l3:
                    {
                        switch (kinds[i]) {
                            // Kind 0: for its first four ages each axis slows by 1 toward 0; once
                            // stopped it starts falling at 2 with a random sideways direction.
                            // Later it falls at up to 2 and sways: x speeds up toward its
                            // direction until its size passes 4 plus a random amount, then
                            // reverses at a quarter of its speed and the direction flips.
                            case 0: {
                                if (velY[i] / speedValue == 0) {
                                    posY[i]++;
                                }
                                if (frames[i] < 4) {
                                    int[] vx; int newVx;
                                    if (velX[i] <= 0) {
                                        if (velX[i] < 0 && tick % speedValue == 0) {
                                            vx = velX;
                                            newVx = vx[i] + 1;
                                            vx[i] = newVx;
                                        }
                                    } else if (tick % speedValue == 0) {
                                        vx = velX;
                                        newVx = vx[i] - 1;
                                        vx[i] = newVx;
                                    }
                                    int[] vy; int newVy;
                                    if (velY[i] <= 0) {
                                        if (velY[i] < 0 && tick % speedValue == 0) {
                                            vy = velY;
                                            newVy = vy[i] + 1;
                                            vy[i] = newVy;
                                        }
                                    } else if (tick % speedValue == 0) {
                                        vy = velY;
                                        newVy = vy[i] - 1;
                                        vy[i] = newVy;
                                    }
                                    if (velX[i] == 0 && velY[i] == 0) {
                                        velY[i] = 2;
                                        directions[i] = GameLogic.randomBelow(2);
                                        int[] vxx = velX;
                                        int sign;
                                        if (directions[i] == 1) {
                                            sign = 1;
                                        } else {
                                            sign = -1;
                                        }
                                        vxx[i] = sign;
                                    }
                                } else {
                                    if (velY[i] < 2) {
                                        velY[i]++;
                                    }
                                    if (GameLogic.absValue(velX[i]) < 4 + GameLogic.randomBelow(10)) {
                                        if (directions[i] != 1) {
                                            arr = velX;
                                            first = arr[i];
                                            second = 1;
                                            break l3;
                                        }
                                        arr = velX;
                                        next = arr[i] + 1;
                                        break l2;
                                    } else {
                                        velX[i] = -1 * (velX[i] / 4);
                                        arr = directions;
                                        next = (directions[i] + 1) % 2;
                                        break l2;
                                    }
                                }
                                continue;
                            }
                            case 30: {
                                if (frames[i] < 0) {
                                    break;
                                }
                                continue;
                            }
                            case 31: {
                                // Kind 31 is a growing ring: each axis gains a quarter of its
                                // magnitude per speed step, so velX 8 at speed 1 becomes 10.
                                posX[i] -= velX[i] / speedValue;
                                posY[i] -= velY[i] / speedValue;
                                if (frames[i] >= 0) {
                                    int[] vx = velX;
                                    int base = vx[i];
                                    int mag;
                                    if (velX[i] > 0) {
                                        mag = velX[i];
                                    } else {
                                        mag = -velX[i];
                                    }
                                    vx[i] = base + mag / (4 * speedValue);
                                    arr = velY;
                                    int baseY = arr[i];
                                    int magY;
                                    if (velY[i] <= 0) {
                                        magY = -velY[i];
                                    } else {
                                        magY = velY[i];
                                    }
                                    next = baseY + magY / (4 * speedValue);
                                    break l2;
                                }
                                continue;
                            }
                            case 32: {
                                // Kind 32 falls under gravity: velY grows by 1 every speedValue
                                // ticks.
                                if (tick % speedValue == 0) {
                                    arr = velY;
                                    next = arr[i] + 1;
                                    break l2;
                                }
                                continue;
                            }
                            case 33: {
                                // Kind 33 gains fall speed at twice the age rate and spins, its
                                // angle in variants turning by velX × 10 divided by that rate.
                                int half = speedValue;
                                if (half >= 2) {
                                    half /= 2;
                                }
                                if (tick % half == 0) {
                                    velY[i]++;
                                }
                                arr = variants;
                                next = arr[i] + velX[i] * 10 / half;
                                break l2;
                            }
                            case 34: {
                                // Kind 34 stays put while its orbit counter in variants rises by 1
                                // per update.
                                posX[i] -= velX[i] / speedValue;
                                posY[i] -= velY[i] / speedValue;
                                arr = variants;
                                next = arr[i] + 1;
                                break l2;
                            }
                            case 35: {
                                // Kind 35 stays put while its radius in velY shrinks by a quarter
                                // per update, or by at least 1: 40 becomes 30 at speed 1.
                                posX[i] -= velX[i] / speedValue;
                                posY[i] -= velY[i] / speedValue;
                                int quarter = speedValue;
                                if (quarter >= 4) {
                                    quarter /= 4;
                                }
                                arr = velY;
                                int baseV = arr[i];
                                int step;
                                if (velY[i] / (4 * quarter) != 0) {
                                    step = velY[i] / (4 * quarter);
                                } else {
                                    step = 1;
                                }
                                next = baseV - step;
                                break l2;
                            }
                            case 36: {
                                if (frames[i] < 0) {
                                    break;
                                }
                                continue;
                            }
                            case 37: {
                                // Kind 37 is freed once its length in velY is within ±4. Otherwise
                                // variants becomes (360 - |velY|) >> 3 and is added to the angle
                                // in velX; a negative length moves a quarter toward zero each
                                // update, so -40 becomes -30 with a turn of 40.
                                if (velY[i] <= 4 && velY[i] >= -4) {
                                    resetSlot(i);
                                    continue;
                                }
                                posX[i] -= velX[i] / speedValue;
                                posY[i] -= velY[i] / speedValue;
                                if (frames[i] >= 0) {
                                    int[] vy = velY;
                                    int shift;
                                    if (velY[i] <= 0) {
                                        variants[i] = 360 - -velY[i] >> 3;
                                        vy = velY;
                                        shift = vy[i] - (velY[i] >> 2) / speedValue;
                                    } else {
                                        variants[i] = 360 - velY[i] >> 3;
                                        vy = velY;
                                        shift = vy[i] + (velY[i] >> 2) / speedValue;
                                    }
                                    vy[i] = shift;
                                    arr = velX;
                                    next = arr[i] + variants[i] / speedValue;
                                    break l2;
                                }
                                continue;
                            }
                            case 38: {
                                if (frames[i] < 0) {
                                    break;
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                        posX[i] -= velX[i] / speedValue;
                        arr = posY;
                        first = arr[i];
                        second = velY[i] / speedValue;
                    }
                    next = first - second;
                }
                // Each rule that leaves through l2 writes its computed value into the array it
                // chose: velX, velY, posY, variants or directions.
                arr[i] = next;
            }
        }
    }

    /**
     * Draws each live particle by kind and then advances tick, so it must run once per frame for
     * updateParticles to keep its rates. Kinds 13 to 16 fall through to a sprite box cut from
     * images[4]; kinds with no case are skipped.
     */
    public void drawParticles(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        int boxSlot = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] < lifeLimits[i]) {
                switch (kinds[i]) {
                    case 0: {
                        // Kind 0 draws GameCanvas.sprites box 49 plus the frame-table entry for
                        // its variant and age, from the image slot stored at spawn.
                        int spriteIndex = 49 + frameTable[variants[i]][frames[i] % 8];
                        GameCanvas.drawSprite(graphics, images[imageIndexes[i]], posX[i], posY[i], GameCanvas.sprites[spriteIndex], 0);
                        GameCanvas.resetClip(graphics);
                        continue;
                    }
                    case 9:
                    case 10: {
                        // Kinds 9 and 10 draw two opposite 80° arcs of a 5 by 15 ellipse, turning
                        // 30° per age step and coloured by age through blueColors, clamped to the
                        // table's ends.
                        int colorIndex = frames[i];
                        if (colorIndex >= GameLogic.blueColors.length) {
                            colorIndex = GameLogic.blueColors.length - 1;
                        }
                        if (colorIndex < 0) {
                            colorIndex = 0;
                        }
                        graphics.setColor(GameLogic.blueColors[colorIndex]);
                        graphics.drawArc(posX[i] - 2, posY[i] - 7, 5, 15, frames[i] * 30, 80);
                        graphics.drawArc(posX[i] - 2, posY[i] - 7, 5, 15, 180 + frames[i] * 30, 80);
                        continue;
                    }
                    case 13:
                    case 14: {
                        int frameNo;
                        // Kinds 13 and 14 use box 5 plus the age, the last age repeating the one
                        // before, so a life of 4 shows boxes 5, 6, 7, 7.
                        if (frames[i] == lifeLimits[i] - 1) {
                            frameNo = lifeLimits[i] - 2;
                        } else {
                            frameNo = frames[i];
                        }
                        boxSlot = 5 + frameNo;
                        break;
                    }
                    case 15:
                    case 16: {
                        boxSlot = 0;
                        break;
                    }
                    case 30: {
                        if (posY[i] < 50 || posY[i] > 0 - 20) {
                            GameLogic.drawEnabled = true;
                        }
                        if (frames[i] >= 0) {
                            // Kind 30 draws a line along its step, fading from (255, 229, 56)
                            // toward white: green gains 10 and blue 50 per age, each capped at
                            // 255, so age 2 gives (255, 249, 156).
                            int green = 229 + frames[i] * 10;
                            int blue = 56 + frames[i] * 50;
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            graphics.setColor(255, green, blue);
                            graphics.drawLine(posX[i], posY[i], posX[i] + velX[i], posY[i] + velY[i]);
                        }
                        continue;
                    }
                    case 31: {
                        if (frames[i] >= 0) {
                            int green = 229 + frames[i] * 10;
                            int blue = 56 + frames[i] * 50;
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            graphics.setColor(255, green, blue);
                            // Kind 31 draws an ellipse outline as wide and tall as its step
                            // magnitudes, centred on its position, in the same fading colour as
                            // kind 30.
                            int w = GameLogic.absValue(velX[i]);
                            int h = GameLogic.absValue(velY[i]);
                            graphics.drawArc(posX[i] - w / 2, posY[i] - h / 2, w, h, 0, 360);
                        }
                        continue;
                    }
                    case 32: {
                        // Kind 32 draws a one-pixel dot in a random blue, only between y 50 and 20
                        // pixels above the screen bottom.
                        if (posY[i] >= 50 && posY[i] <= GameCanvas.screenHeight - 20) {
                            graphics.setColor(GameLogic.blueColors[GameLogic.randomBelow(GameLogic.blueColors.length)]);
                            graphics.fillRect(posX[i], posY[i], 1, 1);
                        }
                        continue;
                    }
                    case 33: {
                        if (posY[i] < 50 || posY[i] > 0 - 20) {
                            GameLogic.drawEnabled = true;
                        }

                        // Kind 33 draws a GameLogic dial of size 8 at its spin angle in its pink
                        // colour.
                        graphics.setColor(GameLogic.pinkColors[imageIndexes[i]]);

                        GameLogic.paintDial(graphics, posX[i], posY[i], 8, variants[i] % 360);
                        GameCanvas.resetClip(graphics);
                        continue;
                    }
                    case 34: {
                        int k = 0;
                        while (k < 3) {
                            // Kind 34 draws three dots 120° apart on an ellipse with x radius 16
                            // and y radius 8 around a point 12 pixels above it, turning 24° per
                            // orbit step; the colour index follows the cosine of the angle plus
                            // 90°, clamped at 0.
                            int angle = 120 * k + variants[i] * 24;
                            int px = posX[i] + 16 * GameLogic.cosTimes100(angle) / 100;
                            int py = posY[i] - 12 + 8 * GameLogic.sinTimes100(angle) / 100;
                            int colorIdx = 3 - 3 * GameLogic.cosTimes100(angle + 90) / 100 - 2;
                            if (colorIdx < 0) {
                                colorIdx = 0;
                            }
                            k++;
                            graphics.setColor(GameLogic.yellowColors[colorIdx]);
                            GameLogic.paintDial(graphics, px, py, 3, -20);
                        }
                        GameCanvas.resetClip(graphics);
                        continue;
                    }
                    case 35: {
                        int sweep = variants[i];
                        // Kind 35 draws a yellow wedge of sweep variants facing direction velX,
                        // then a white wedge with a radius 2 smaller over it, leaving a thin
                        // yellow rim; each arc's centre is moved forward along the direction by
                        // its radius.
                        int radius = velY[i] / 2;
                        int ax = posX[i] - radius * GameLogic.cosTimes100(velX[i] + 180) / 100 - radius;
                        int ay = posY[i] - radius * GameLogic.sinTimes100(velX[i] + 180) / 100 - radius;

                        graphics.setColor(GameLogic.yellowColors[1]);

                        int d1 = (radius + 1) * 2;
                        graphics.fillArc(ax, ay, d1, d1, velX[i] - sweep / 2, sweep);

                        radius -= 2;

                        int bx = posX[i] - radius * GameLogic.cosTimes100(velX[i] + 180) / 100 - radius;
                        int by = posY[i] - radius * GameLogic.sinTimes100(velX[i] + 180) / 100 - radius;

                        graphics.setColor(16777215);

                        int d2 = (radius + 1) * 2;
                        graphics.fillArc(bx, by, d2, d2, velX[i] - sweep / 2, sweep);
                        continue;
                    }
                    case 36: {
                        if (posY[i] < 50 || posY[i] > 0 - 20) {
                            GameLogic.drawEnabled = true;
                        }
                        if (frames[i] >= 0) {
                            // Kind 36 draws a yellow disc of diameter variants with a white disc 2
                            // pixels smaller on top, leaving a one-pixel yellow ring.
                            int size = variants[i];
                            graphics.setColor(GameLogic.yellowColors[1]);
                            graphics.fillArc(posX[i] - size / 2, posY[i] - size / 2, size, size, 0, 360);
                            graphics.setColor(16777215);
                            size -= 2;
                            graphics.fillArc(posX[i] - size / 2, posY[i] - size / 2, size, size, 0, 360);
                        }
                        continue;
                    }
                    case 37: {
                        if (frames[i] >= 0) {
                            // Kind 37 draws a segment between the points at distance |velY| along
                            // angle velX and along velX plus half of variants.
                            int len = GameLogic.absValue(velY[i]);
                            int ang = velX[i];
                            int span = variants[i];
                            int x1 = posX[i] + len * GameLogic.cosTimes100(ang) / 100;
                            int y1 = posY[i] + len * GameLogic.sinTimes100(ang) / 100;
                            int x2 = posX[i] + len * GameLogic.cosTimes100(ang + span / 2) / 100;
                            int y2 = posY[i] + len * GameLogic.sinTimes100(ang + span / 2) / 100;

                            if (y1 < 50 || y1 > 0 - 20) {
                                GameLogic.drawEnabled = true;
                            }

                            graphics.setColor(GameLogic.blueColors[0]);

                            graphics.drawLine(x1, y1, x2, y2);
                        }
                        continue;
                    }
                    case 38: {
                        if (posY[i] < 50 || posY[i] > 0 - 20) {
                            GameLogic.drawEnabled = true;
                        }
                        if (frames[i] >= 0) {
                            // Kind 38 draws three parallel streaks along its step: one ahead of
                            // the point and two set sideways by half the perpendicular vector
                            // (velY, -velX).
                            int dxA = velY[i];
                            int dyA = -velX[i];
                            int colorPos = frames[i];
                            if (colorPos >= GameLogic.blueColors.length) {
                                colorPos = GameLogic.blueColors.length - 1;
                            }
                            if (colorPos < 0) {
                                colorPos = 0;
                            }

                            graphics.setColor(GameLogic.blueColors[colorPos]);
                            graphics.drawLine(posX[i] + velX[i] / 1, posY[i] + velY[i] / 1, posX[i] + velX[i] * 2 + velX[i] / 1, posY[i] + velY[i] * 2 + velY[i] / 1);
                            graphics.drawLine(posX[i] + dxA / 2, posY[i] + dyA / 2, posX[i] + dxA / 2 + velX[i] * 2, posY[i] + dyA / 2 + velY[i] * 2);
                            graphics.drawLine(posX[i] - dxA / 2, posY[i] - dyA / 2, posX[i] - dxA / 2 + velX[i] * 2, posY[i] - dyA / 2 + velY[i] * 2);
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // Kinds 15 and 16 set boxSlot to 0 and take a box from 8 upward here; kinds 13 and
                // 14 have already chosen theirs.
                if (boxSlot == 0) {
                    int frameNo2;
                    if (frames[i] == lifeLimits[i] - 1) {
                        frameNo2 = frames[i];
                    } else {
                        frameNo2 = lifeLimits[i] - 1;
                    }
                    boxSlot = 8 + frameNo2;
                }
                short b0 = GameCanvas.sprites[boxSlot][0];
                short b1 = GameCanvas.sprites[boxSlot][1];
                short b2 = GameCanvas.sprites[boxSlot][2];
                short b3 = GameCanvas.sprites[boxSlot][3];

                // The box's y is passed as its second field minus its height; anchor 20 is
                // TOP|LEFT.
                GameCanvas.drawImageClipped(graphics, images[4], posX[i], posY[i], b0, b1 - b3, b2, b3, 20);
            }
        }
        tick++;
    }

    /**
     * Draws the open menu's visible rows in a banner of the given width (96 when -1) centred on x,
     * 12 pixels per shown row plus one row for the title when selectedFlag is set. Scroll arrows
     * appear when there are more items than visible rows and a further selectable row exists. The
     * highlight bar sits at the cursor row relative to scrollOffset and changes colour for a state
     * 1 item; the font is switched only when the row state changes.
     */
    public void drawItemBar(
            Graphics graphics,
            int x,
            int y,
            int width,
            boolean selectedFlag
    ) {
        int frame = GameCanvas.instance.frameCount;

        if (width == -1) {
            width = 96;
        }

        int left = x - (width >> 1);
        int row = selected * 4;
        short itemCount = nodeSlots[row + 2];
        short visibleRows = nodeSlots[row + 3];
        short limit;
        if (itemCount >= visibleRows) {
            limit = visibleRows;
        } else {
            limit = itemCount;
        }
        short low;
        if (itemCount < limit) {
            low = itemCount;
        } else {
            low = limit;
        }
        int flagValue;
        if (selectedFlag) {
            flagValue = 1;
        } else {
            flagValue = 0;
        }
        int span = (low + flagValue) * 12;
        GameLogic.drawBanner(graphics, left, y, width, span, width >> 1, frame);
        if (itemCount > limit && findNextNode(selected, cursor) != cursor) {
            GameLogic.paintArrows(graphics, left + (width >> 1), y, span, frame, true, true);
        }
        if (selectedFlag) {
            drawMenuTitle(graphics, x, y);
            y += 12;
        }
        GameCanvas.setFont(0, 2);
        GameCanvas.resetClip(graphics);
        // The bar's top is clamped to y so a cursor above the first shown row still draws inside
        // the banner; the bar starts 2 pixels above the text row.
        int rowY = y + 12 * (cursor - scrollOffset);
        int rowTop;
        if (rowY < y) {
            rowTop = y;
        } else {
            rowTop = rowY;
        }
        int barY = rowTop - 2;
        short stateValue = nodeAttrs[slotOf(selected, cursor) * 4 + 3];
        int fillColor;
        if (stateValue == 1) {
            fillColor = 3827430;
        } else {
            fillColor = 16777215;
        }
        graphics.setColor(fillColor);

        graphics.fillRect(left, barY, width, 12);
        int lineColor;
        if (stateValue != 1) {
            lineColor = 2723831;
        } else {
            lineColor = 2665457;
        }
        graphics.setColor(lineColor);

        graphics.drawLine(left, barY, left + width, barY);
        int shadowColor;
        if (stateValue != 1) {
            shadowColor = 9545;
        } else {
            shadowColor = 2665457;
        }
        graphics.setColor(shadowColor);
        int lastTone = -1;

        graphics.drawLine(left, barY + 12, left + width, barY + 12);
        graphics.setColor(GameLogic.blueColors[3]);

        // Rows are drawn for limit positions from scrollOffset; a hidden row uses up a position
        // but no vertical space.
        for (int f = scrollOffset; f < scrollOffset + limit; f++) {
            if (slotFlag(selected, f) != 2) {
                int tone;
                if (slotFlag(selected, f) == 1) {
                    tone = 4;
                } else {
                    tone = 2;
                }
                if (tone != lastTone) {
                    lastTone = tone;
                    GameCanvas.setFont(0, tone);
                }
                int slotIndex = slotOf(selected, f) * 4 + 0;
                GameCanvas.drawText(graphics, GameLogic.getText(nodeAttrs[slotIndex]), x, y, 17);
                y += 12;
            }
        }
    }

    /**
     * Handles one key on the open menu, then commits the pending menu and row. A command counts
     * only when param is 1; any other param turns it into -1000, which just commits nextAction and
     * nextRow, as applyMove relies on. 50 moves up, 56 moves down, 53 or GameCanvas.keyBack
     * selects the current item and returns its command field; otherwise -1 is returned.
     */
    public int applyCommand(int command, int param) {
        short result = -1;
        if (param != 1) {
            command = -1000;
        }
        short itemCount = nodeSlots[selected * 4 + 2];
        short visibleRows = nodeSlots[selected * 4 + 3];
        int scrollable;
        if (itemCount > visibleRows) {
            scrollable = 1;
        } else {
            scrollable = 0;
        }
        switch (command) {
            // Up searches backward from the cursor for a row in state 0 or 1, wrapping from 0 to
            // the end when circular; without wrapping it stays at the top, and a full loop with
            // nothing found lands back on the cursor.
            case 50: {
                int sel = selected;
                int cur = cursor;
                int found = cur;
                int step = 0;
                boolean wrap = circular;
                short count = nodeSlots[sel * 4 + 2];
                int target;
                while (true) {
                    if (step >= count) {
                        target = found;
                        break;
                    }
                    found = cur - (step + 1);
                    if (wrap && found < 0) {
                        found += count;
                    }
                    if (!wrap && found < 0) {
                        target = cur;
                        break;
                    }
                    short flag = nodeAttrs[slotOf(sel, found) * 4 + 3];
                    if (flag != 2 && (flag == 0 || flag == 1)) {
                        target = found;
                        break;
                    }
                    step++;
                }
                nextRow = target;
                // Keeps one row of context above the cursor: with visibleRows 4, scrollOffset 3
                // and a move from row 4 to 3, scrollOffset becomes 2. A wrap to the end scrolls so
                // that row shows last.
                if (scrollable != 0) {
                    if (nextRow - scrollOffset < 1) {
                        scrollOffset = nextRow - 1;
                    }
                    if (nextRow > cursor) {
                        scrollOffset = nextRow - (visibleRows - 1);
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                break;
            }
            case 56: {
                // Down keeps one row of context below: with visibleRows 4, 10 items, scrollOffset
                // 0 and a move from row 2 to 3, scrollOffset becomes 1. A wrap to the top scrolls
                // back to it, and scrolling never passes itemCount - visibleRows.
                nextRow = findNextNode(selected, cursor);
                if (scrollable != 0) {
                    int maxScroll = itemCount - visibleRows;
                    if (scrollOffset + (visibleRows - 1) - nextRow < 1) {
                        scrollOffset = nextRow - (visibleRows - 1) + 1;
                    }
                    if (nextRow < cursor) {
                        scrollOffset = nextRow;
                    }
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                }
                break;
            }
            default: {
                // Select does nothing on a state 1 item or for other keys. Target -1 keeps the
                // menu, -2 goes back through popState, and any other target is pushed and opened
                // at row 0, or row 1 for menus 4, 7 and 21. The item's command field is returned
                // for every select, with or without a target.
                short itemState = nodeAttrs[slotOf(selected, cursor) * 4 + 3];
                if (command != 53 && command != GameCanvas.keyBack || itemState == 1) {
                    break;
                }
                int sel = selected;
                int cur = cursor;
                short nextA = nodeAttrs[slotOf(sel, cur) * 4 + 1];
                int sel2 = selected;
                int cur2 = cursor;
                result = nodeAttrs[slotOf(sel2, cur2) * 4 + 2];
                if (nextA != -1) {
                    if (nextA != -2) {
                        pushState(selected, cursor);
                        nextAction = nextA;
                        int flagNext;
                        if (nextAction != 4 && nextAction != 7 && nextAction != 21) {
                            flagNext = 0;
                        } else {
                            flagNext = 1;
                        }
                        nextRow = flagNext;
                    } else {
                        popState();
                    }
                }
                break;
            }
        }
        int moveCost;
        // Moving rows in the same menu sets energyMax to 15 / 2 per selectable row crossed, and it
        // is halved on every call: one row gives 7, halved at once to 3, then 1 and 0 over later
        // calls without a move. Changing menu zeroes it.
        if (nextAction == selected) {
            if (nextRow != cursor) {
                int dir;
                if (nextRow <= cursor) {
                    dir = 0;
                } else {
                    dir = 1;
                }
                int from;
                if (dir != 0) {
                    from = cursor;
                } else {
                    from = nextRow;
                }
                int to;
                if (dir != 0) {
                    to = nextRow;
                } else {
                    to = cursor;
                }
                int count2 = 0;
                for (; from < to; from++) {
                    if (slotFlag(selected, from) != 2) {
                        count2++;
                    }
                }
                moveCost = count2 * 15 >> 1;
                energyMax = moveCost;
            }
        } else {
            moveCost = 0;
            energyMax = moveCost;
        }
        if (energyMax != 0) {
            energyMax >>= 1;
        }
        // Committing here is what makes the nextAction and nextRow set by pushState, popState and
        // the key branches take effect.
        selected = nextAction;
        cursor = nextRow;
        return result;
    }

    /**
     * Spawns effect kind extra at a sprite of unit's current part: the first sprite whose type
     * equals kind, or sprite 0 if none does. The start point is that sprite's centre, its offset
     * plus half its rect size, shifted by fixed amounts for kinds 13 to 16; velocities are 0
     * because spawnParticle sets those kinds' own. Returns the particle slot.
     */
    public int spawnPartEffect(
            MidGame unit,
            int kind,
            int extra
    ) {
        int index = 0;
        while (true) {

            if (index >= unit.partCounts[unit.partIndex]) {
                index = 0;
                break;
            }

            if (unit.partTypes[unit.partIndex][index] == kind) {
                break;
            }

            index++;
        }

        int baseX = unit.trackX + unit.offsetX[unit.partIndex][index] + (unit.spriteRects[unit.partSprites[unit.partIndex][index]][2] >> 1);
        int baseY = unit.trackY + unit.offsetY[unit.partIndex][index] + (unit.spriteRects[unit.partSprites[unit.partIndex][index]][3] >> 1);

        if (extra != 15) {
            if (extra != 16) {
                if (extra != 13) {
                    if (extra == 14) {
                        baseX -= 18;
                        baseY += 39;
                    }
                } else {
                    baseY += 36;
                    baseX += 34;
                }
            } else {
                baseY += 41;
                baseX += 19;
            }
        } else {
            baseX -= 25;
            baseY += 40;
        }

        return spawnParticle(baseX, baseY, 0, 0, extra);
    }

    /**
     * Links item node command as the last item of the menu last begun, refusing 100, 111 and 112
     * by returning false. Later entries move up one place and menus whose run starts after the
     * insertion point get their start raised, keeping each run contiguous; when items follow their
     * beginMenuAt directly the insertion point equals linkCount and nothing moves. linkCount stops
     * at 327.
     */
    public boolean addEntry(int command) {
        short lastSlotValue = lastSlot;
        if (command != 111 && command != 100 && command != 112) {
            int base = lastSlotValue * 4;
            int insertAt = nodeSlots[base + 1] + nodeSlots[base + 2];
            for (int i = linkCount - 1; i > insertAt; i--) {
                orderList[i + 1] = orderList[i];
            }
            orderList[insertAt] = (short) command;
            nodeSlots[base + 2]++;
            if (++linkCount >= 328) {
                linkCount = 327;
            }
            // 164 menus fit the 656-short header array at four shorts each.
            for (int i = 0; i < 164; i++) {
                int slotBase = i * 4;
                if (nodeSlots[slotBase + 1] > insertAt) {
                    nodeSlots[slotBase + 1]++;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether an action may start. Move actions are refused only outside states 70, 61,
     * 63, 56 and 57, when not attacking and with selected non-zero. When idle, other actions are
     * refused if a randomBelow(100) roll is at most selected. In state 70 anything passes;
     * otherwise only slide and charge can: slide needs choice 0 or -1 in states 61, 63, 56 or 57,
     * else outcome 0 or -1; charge needs choice 1 or -1 in states 61, 62, 56 or 57, else outcome 1
     * or -1.
     */
    public boolean canTakeAction(int command) {
        if (!isMoveAction(command)) {
            if (!isIdle(this)) {
                if (state != 70) {
                    if (!isSlideAction(command)) {
                        if (isChargeAction(command)) {
                            if (state != 61 && state != 62 && state != 56 && state != 57) {
                                if (outcome == 1) {
                                    return true;
                                }
                                if (outcome == -1) {
                                    return true;
                                }
                            } else if (choice == 1 || choice == -1) {
                                return true;
                            }
                        }
                    } else {
                        if (state != 61 && state != 63 && state != 56 && state != 57) {
                            if (outcome == 0 || outcome == -1) {
                                return true;
                            } else {
                                return false;
                            }
                        } else if (choice == 0 || choice == -1) {
                            return true;
                        }
                    }
                    return false;
                }
            } else if (GameLogic.randomBelow(100) <= selected) {
                return false;
            }
        } else if (state != 70 && state != 61 && state != 63 && state != 56 && state != 57 && !isAttackAction(action) && selected != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the next reaction, or 0. A queued entry gives action entry % 100 and, when that is
     * non-zero, outcome entry / 100 - 1, so 152 gives action 52 with outcome 0. With the queue
     * spent, a fighter not dying starts dying with 70 once the round has started, the opponent's
     * entry count is 0 or less and its state is not 18; otherwise, outside game mode 5, it clears
     * its pending value and energy. A dying fighter with energy outside state 70 reacts by choice.
     * The queue and idle timer are then reset.
     */
    public int nextReaction() {
        int result = 0;
        if (queueIndex < queue.length && queue[queueIndex] != -1) {
            // Queue entries: hundreds hold the outcome, the rest the action
            int value = queue[queueIndex] % 100;
            if (value > 0) {
                result = value;
                outcome = queue[queueIndex] / 100 - 1;
            }
            queueIndex++;
            if (queueIndex > queue.length) {
                startRound();
            }
            return result;
        }
        if (!dying) {
            if (opponent.entryCount <= 0 && started && state != 18) {
                dying = true;
                result = 70;
            } else if (GameCanvas.instance.gameMode != 5) {
                nextAction = 0;
                energy = 0;
            }
        } else if (state != 70 && energy > 0) {
            switch (choice) {
                case -1: {
                    result = 61;
                    break;
                }
                case 0: {
                    result = 63;
                    break;
                }
                case 1: {
                    result = 62;
                    break;
                }
            }
        }
        startRound();
        return result;
    }

    /**
     * Advances the fighter one tick and returns a code: 0 for nothing; 1 when the walk-in reaches
     * home, an energy drain runs out or a last part expires; 2 when a flagged part ends; 3 when
     * the left fighter runs out of stamina; 4 when it has 20 or more again in state 22; 5 for no
     * health or a lane past ±2; 6 when an idle right fighter's timer runs out. The checks below
     * run in order and the first match returns.
     */
    public int tickAnimation() {
        int frameStep = GameCanvas.instance.frameStep;
        if (exhaustDelay > 0) {
            exhaustDelay--;
        }
        // With frameStep above 1, remaining and the knock-back count drop once per frameStep + 1
        // calls: after a reset to 2, stepTimer counts 1, 0, -1 and triggers on the third call.
        if (frameStep != 1) {
            stepTimer--;
            if (stepTimer < 0) {
                remaining--;
                if (circular) {
                    scrollOffset--;
                }
                stepTimer = frameStep;
            }
        } else {
            remaining--;
            if (circular) {
                scrollOffset--;
            }
        }
        int shift;
        // The left fighter in state 14 shifts by 3 pixels, or 6 while chainCount is 1 or 2; any
        // other state clears the shift and the chain.
        if (leftSide && state == 14) {
            int mult = 1;
            switch (chainCount) {
                case 1:
                case 2: {
                    mult = 2;
                    break;
                }
            }
            shift = mult * 3;
        } else {
            shift = 0;
            chainCount = 0;
        }
        jumpOffset = shift;
        // While recoilTimer is positive, each tick moves by recoilTimer / frameStep: past lane -2
        // (left) or 2 (right) the fighter slides itself, otherwise it pushes the opponent and the
        // shared trackBase. recoilTimer then drops by 5 / (frameStep × 2), 2 per tick at frameStep
        // 1, so 15 lasts 8 ticks; when it runs out the stun delay is cleared.
        if (recoilTimer > 0) {
            int step;
            if (leftSide) {
                if (lane < -2) {
                    trackX -= recoilTimer / frameStep;
                } else {
                    opponent.trackX += recoilTimer / frameStep;
                    step = GameCanvas.trackBase + recoilTimer / frameStep;
                    GameCanvas.trackBase = step;
                }
            } else if (lane > 2) {
                trackX += recoilTimer / frameStep;
            } else {
                opponent.trackX -= recoilTimer / frameStep;
                step = GameCanvas.trackBase - recoilTimer / frameStep;
                GameCanvas.trackBase = step;
            }
            recoilTimer -= 5 / (frameStep << 1);
            if (recoilTimer <= 0) {
                exhaustDelay = 0;
            }
        } else if (rising && (leftSide && state == 24 || !leftSide && state == 65)) {
            if (leftSide) {
                trackX += 16;
                if (trackX <= homeX) {
                    if (trackX >= 0) {
                        partIndex = nodeAttrs[partIndex];
                        remaining = stateDurations[partIndex];
                    }
                    if (trackX - 16 >= 0) {
                        if (partIndex == nodeAttrs[partIndex]) {
                            GameLogic.applyPanelAction(this, 8, 14);
                            return 0;
                        }
                        GameLogic.applyPanelAction(this, 8, 13);
                        return 0;
                    }
                    return 0;
                }
                exhausted = false;
                rising = false;
                circular = false;
                trackX = homeX;
                return 1;
            }
            trackX -= 16;
            if (trackX >= homeX) {
                if (trackX <= GameCanvas.screenWidth) {
                    partIndex = nodeAttrs[partIndex];
                    remaining = stateDurations[partIndex];
                }
                if (trackX + 16 <= GameCanvas.screenWidth) {
                    if (partIndex != nodeAttrs[partIndex]) {
                        GameLogic.applyPanelAction(this, 14, 16);
                        return 0;
                    }
                    GameLogic.applyPanelAction(this, 14, 15);
                }
                return 0;
            }
            exhausted = false;
            rising = false;
            circular = false;
            trackX = homeX;
            return 1;
        }
        // A part flagged 1 reports 2 on the tick when its time and the step timer both reach 0.
        if (stateFlags[partIndex] == 1 && remaining == 0 && stepTimer == 0) {
            return 2;
        }
        // Health at 0 or less reports 5 unless already in state 21 (left) or 60 (right), and never
        // in game mode 5.
        if ((health <= 0 && leftSide && state != 21 || health <= 0 && !leftSide && state != 60) && GameCanvas.instance.gameMode != 5) {
            return 5;
        }
        if (leftSide && lane < -2 && state != 21 || !leftSide && lane > 2 && state != 60) {
            return 5;
        }
        // The left fighter out of stamina in any state but 14, 15, 18, 19 and 22 reports 3, with
        // stamina clamped to 0.
        if (leftSide && stamina <= 0 && state != 22 && state != 14 && state != 15 && state != 18 && state != 19) {
            if (stamina < 0) {
                stamina = 0;
            }
            return 3;
        }
        if (leftSide && stamina >= 20 && state == 22) {
            return 4;
        }
        // In canvas screen state 60 an idle right fighter counts timeLeft down and gains charges
        // of stamina per tick up to 100, reporting 6 once timeLeft goes negative; a busy one in
        // action 61 drains energy instead and reports 1 once it drops below 0.
        if (!leftSide && GameCanvas.instance.screenState == 60) {
            if (!isIdle(this)) {
                int flagMove;
                if (!leftSide && action == 61) {
                    flagMove = 1;
                } else {
                    flagMove = 0;
                }
                if (flagMove != 0) {
                    energy--;
                    if (energy < 0) {
                        dying = false;
                        return 1;
                    }
                }
            } else {
                timeLeft--;
                stamina += charges;
                if (stamina > 100) {
                    stamina = 100;
                }
                if (timeLeft < 0) {
                    timeLeft = -1;
                    return 6;
                }
            }
        }
        // The part is still running, so there is nothing to report.
        if (remaining >= 0) {
            return 0;
        }
        // An expired part moves to its next part; a part pointing at itself ends the animation
        // with 1, except that the left fighter in state 15 keeps repeating it. In state 14 with
        // bonusLevel above 0 the left fighter holds any part after the first, and each advance in
        // state 14 adds to chainCount.
        if (partIndex != nodeAttrs[partIndex] || (!leftSide || state == 15) && leftSide) {
            if (leftSide && state == 14 && bonusLevel > 0 && partIndex != nodeSlots[14]) {
                return 0;
            }
            partIndex = nodeAttrs[partIndex];
            remaining = stateDurations[partIndex];
            if (state == 14) {
                chainCount++;
                return 0;
            }
            return 0;
        }
        return 1;
    }

    public void onHit() {
        onHit(0);
    }

    /**
     * Applies a hit landed by this fighter: positive damage is scored and shortens the opponent's
     * current part by one tick. This fighter gets recoil 15, and the opponent is knocked back with
     * a count of 6 and stunned; a right-side hitter also resets the opponent's lastAction and
     * fireCount. In game mode 5 the lane shifts by one, and wobble and spin reset times are set by
     * distance from centre: 8 within ±1, 4 at ±2, 0 beyond.
     */
    public void onHit(int damage) {
        if (damage > 0) {
            GameCanvas.instance.addScore(damage, 1);
            opponent.remaining--;
        }
        dying = false;
        recoilTimer = 15;
        opponent.circular = true;
        if (!leftSide) {
            opponent.lastAction = 0;
            opponent.fireCount = 0;
        }
        opponent.scrollOffset = 6;
        // The knock-back (recoilTimer) pushes the opponent back (circular); it then walks back in (24/65).
        opponent.stun(6);
        if (GameCanvas.instance.gameMode == 5) {
            int nextY;
            if (leftSide) {
                nextY = lane - 1;
            } else {
                nextY = lane + 1;
            }
            lane = nextY;
            int sound;
            if (GameLogic.absValue(lane) <= 2) {
                if (GameLogic.absValue(lane) > 1) {
                    sound = 4;
                    GameLogic.spinResetTicks = 4;
                } else {
                    GameLogic.spinResetTicks = 8;
                    sound = 8;
                }
            } else {
                GameLogic.spinResetTicks = 0;
                sound = 0;
            }
            GameLogic.wobbleTimer = sound;
        }
    }

    /**
     * Fighter constructor: fields start at -1 sentinels, then state, action and partIndex are set
     * to 0. Side 0 makes the left fighter 23 pixels left of centre, any other side the right
     * fighter 23 pixels right, and homeX keeps that spot for walk-ins. Part arrays stay null until
     * loadSpriteData fills them.
     */
    public MidGame(int side) {
        width = 7;
        height = 4;
        spacing = 12;
        leftSide = true;
        state = -1;
        action = -1;
        partIndex = -1;
        remaining = -1;
        maxHealth = 100;
        health = 100;
        stamina = 100;
        lastAction = -1;
        timeLeft = -1;
        entryCount = -1;
        nextRow = -1;
        energyMax = -1;
        selected = -1;
        cursor = -1;
        nextAction = -1;
        energy = -1;
        choice = -2;
        outcome = -2;
        queue = new int[]{-1, -1, -1, -1, -1};
        scoreBase = -1;
        queueIndex = -1;
        startCol = -1;
        rangeSize = -1;
        maxReached = -1;
        maxSpeed = 25;
        idleTimer = 12;
        partIndex = 0;
        trackY = GameCanvas.centerY;
        state = 0;
        action = 0;
        boolean flag;
        if (side == 0) {
            flag = true;

            trackX = GameCanvas.centerX - 23;
        } else {
            trackX = GameCanvas.centerX + 23;
            flag = false;
        }
        leftSide = flag;
        homeX = trackX;
    }

    /**
     * Prepares the fighter for a new round; sprite data must already be loaded, because the state
     * 0 part is read from nodeSlots and stateDurations.
     */
    public void resetState() {
        trackY = 127;
        int x;
        if (leftSide) {
            x = GameCanvas.centerX - 23;
        } else {
            x = GameCanvas.centerX + 23;
        }
        trackX = x;
        state = 0;
        action = 0;
        partIndex = nodeSlots[state];
        remaining = stateDurations[partIndex];
        // In game mode 3 the left fighter starts the first round at full health and is healed by
        // survivalHeal in later ones, 15, then 14 and so on, never above maxHealth.
        if (leftSide && GameCanvas.instance.gameMode == 3) {
            if (GameCanvas.roundsPlayed == 0) {
                health = maxHealth;
                survivalHeal = 15;
            } else {
                health += survivalHeal;
                if (survivalHeal > 0) {
                    survivalHeal--;
                }
                if (health > maxHealth) {
                    health = maxHealth;
                }
            }
        } else {
            health = maxHealth;
        }
        exhaustDelay = 0;
        maxSpeed = maxHealth >> 2;
        lane = 0;
        idleTimer = 12;
        GameLogic.needleX = GameCanvas.centerX;
        int span;
        // Game mode 1 makes startRound draw idle periods from startCol 1 with rangeSize 90, other
        // modes from 12 with rangeSize 24.
        if (GameCanvas.instance.gameMode == 1) {
            rangeSize = 90;
            span = 1;
        } else {
            span = 12;
            rangeSize = 24;
        }
        startCol = span;
        stamina = 100;
        maxReached = 0;
        started = false;
        dying = false;
        queueIndex = 0;
        fireCount = 0;
        energy = 0;
        nextAction = 0;
        recoilTimer = 0;
        scrollOffset = 0;
        paused = false;
        hitStreak = 0;
        if (!leftSide || GameCanvas.instance.gameMode != 3 || GameCanvas.roundsPlayed == 0) {
            wobble = 0;
        }
        if (!leftSide) {
        }
        lastAction = 0;
        circular = false;
        rising = false;
        exhausted = false;
        charges = 0;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
    }

    /**
     * Picks a level row at random and loads one of its reaction patterns into the queue. The
     * randomBelow(2160) roll walks down from the last row, each row taking rowLengths × 8 of it,
     * so the rows' totals must cover the roll: with three rows of 90, a roll of 1000 passes row 2
     * (720) and stops in row 1.
     */
    public void loadRandomLevel() {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        queueIndex = 0;
        dying = false;
        stamina = 100;
        int index = rowLengths.length;
        for (int roll = GameLogic.randomBelow(2160); roll >= 0; roll -= rowLengths[index] * 8) {
            index--;
        }
        int acc = 0;
        rangeSize = ids[index];
        startCol = levelWidths[index];
        int first = levelStarts[index];
        int count = levelCounts[index];
        // A pattern is chosen by weight inside the row's range: in order, each weight w covers w ×
        // 10 of a randomBelow(100) roll.
        int pick = GameLogic.randomBelow(100);
        int sel = first;
        while (true) {
            if (sel >= first + count) {
                sel = pick;
                break;
            }
            acc += weights[sel] * 10;
            if (pick < acc) {
                break;
            }
            sel++;
        }
        // The code packs queue entries three digits at a time above a four-digit header
        long code = scoreTable[sel];
        // Three-digit groups are taken from the low end into queue[0], queue[1] and so on until at
        // most 10000 remains; 1234567890123 fills 123, 890 and 567 and leaves the header 1234.
        for (int i = 0; i < queue.length; i++) {
            long low = code % 1000;
            if (code <= 10000) {
                break;
            }
            code /= 1000;
            queue[i] = (short) (int) low;
        }
        // The header's thousands digit minus one, times 8, becomes the pending value, and its
        // hundreds digit minus one the choice, so header 1234 gives 0 and 1. speed is stamina over
        // a divisor of pending / 7 kept between 1 and 3: pending 0 gives 100, pending 16 gives 50.
        nextAction = (int) ((code / 1000 - 1L) * 8);
        choice = (byte) (int) (code / 100 % 10 - 1L);
        int div;
        if (nextAction <= 24) {
            div = nextAction / 7;
        } else {
            div = 3;
        }
        if (div < 1) {
            div = 1;
        }
        speed = stamina / div;
    }

    /**
     * Like loadRandomLevel, but the row follows time played and health. Each round spans 720
     * units; the first loop finds the round's first row, the second counts rows from there until
     * their lengths cover the time left in the round. With rows of 30 (240 units), 100 units into
     * round 0 gives row 2 and 500 units gives row 0.
     */
    public void loadLevelTimed() {
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }
        queueIndex = 0;
        dying = false;
        stamina = 100;
        int idx = 0;
        int lo = 720 * GameCanvas.roundsPlayed + GameCanvas.roundElapsed;
        int hi = 720 * (GameCanvas.roundsPlayed + 1);
        int elapsed = 0;
        while (elapsed < 720 * GameCanvas.roundsPlayed) {
            elapsed += rowLengths[idx] * 8;
            idx++;
        }
        while (hi > lo) {
            hi -= rowLengths[idx] * 8;
            if (hi > lo) {
                idx++;
            }
        }
        // The row then moves on while health is below that row's threshold in levelTimes.
        for (; health < levelTimes[idx]; idx++) {
            hi -= rowLengths[idx] * 8;
        }
        int[] rows;
        // maxReached keeps the furthest row used, and the pattern below is drawn from maxReached,
        // not idx; pendingOffset holds the length × 8 of the row most recently reached.
        if (idx <= maxReached && pendingOffset < 0) {
            int extra = 0;
            pendingOffset = -1;
            for (; extra < maxReached - idx; extra++) {
                hi -= rowLengths[idx + extra] * 8;
            }
            if (maxReached + 1 < rowLengths.length && hi - rowLengths[maxReached + 1] * 8 >= 0) {
                maxReached++;
                rows = rowLengths;
                idx = maxReached;
                pendingOffset = rows[idx] * 8;
            }
        } else if (idx > maxReached) {
            maxReached = idx;
            rows = rowLengths;
            pendingOffset = rows[idx] * 8;
        }
        rangeSize = ids[maxReached];
        startCol = levelWidths[maxReached];
        int startIdx = levelStarts[maxReached];
        int countRows = levelCounts[maxReached];
        int pickRoll = GameLogic.randomBelow(100);
        int pickIdx = startIdx;
        int accum = 0;
        while (true) {
            if (pickIdx >= startIdx + countRows) {
                pickIdx = pickRoll;
                break;
            }
            accum += weights[pickIdx] * 10;
            if (pickRoll < accum) {
                break;
            }
            pickIdx++;
        }
        // Same unpacking as loadRandomLevel: three-digit queue entries from the low end, then
        // pending value, choice and speed from the header.
        long code = scoreTable[pickIdx];
        int q = 0;
        while (q < queue.length) {
            long low = code % 1000;
            if (code <= 10000) {
                break;
            }
            queue[q] = (short) (int) low;
            q++;
            code /= 1000;
        }
        nextAction = (int) ((code / 1000 - 1L) * 8);
        choice = (byte) (int) (code / 100 % 10 - 1L);
        int div;
        if (nextAction <= 24) {
            div = nextAction / 7;
        } else {
            div = 3;
        }
        if (div < 1) {
            div = 1;
        }
        speed = stamina / div;
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
     * exceptions pass through unchanged. The RuntimeException return type lets callers write throw
     * rethrow(e) so Java's flow analysis sees the path end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable thrown
    ) throws T {
        throw (T) thrown;
    }
}
