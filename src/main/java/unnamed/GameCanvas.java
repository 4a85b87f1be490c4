/*
 * Runs the game as a full-screen Canvas. tick() advances a state machine keyed by screenState once
 * per frame, paint() draws whatever that state shows, and keyPressed and keyReleased only record
 * the latest key for tick() to read. Most game state lives in static and instance fields that
 * GameLogic and MidGame read and write directly; GameLogic gets its reference in the constructor.
 * goToScreen and showScreen only set pendingScreen, and tick() copies it into screenState at its
 * start, so a screen change made during a frame is handled on the next one. Text drawing needs
 * setFont to have loaded the static glyph tables first. Progress is kept in one record whose byte
 * layout saveRecord writes and the loading state reads back field by field.
 */
package unnamed;

import com.ixtatec.pillowfight.Pillowfight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The single canvas instance is stored in the static field instance by the Pillowfight
 * constructor, and static helpers such as drawText and levelBand depend on it being set.
 */
public final class GameCanvas extends Canvas {
    // '#' followed by these keys unlocks the debug commands
    public static final int[] keySequence = new int[]{50, 48, 48};
    /**
     * Per-font glyph width tables indexed [font][row][column]; setFont copies the current font's
     * slice into advances, and each drawn glyph advances the pen by its width plus one pixel.
     */
    public static byte[][][] glyphWidths;
    /**
     * Per-font tables of glyph x positions inside the font image, indexed [font][row][column];
     * setFont exposes the current font's slice as fontTable for drawTextRun and drawChar.
     */
    public static short[][][] glyphOffsets;
    /**
     * Width table of the font chosen by the last setFont call; null until setFont has run at least
     * once, so no text can be measured or drawn before that.
     */
    public static byte[][] advances = null;
    public static Image fontImage = null;
    /**
     * Sprite frames loaded during startup, each a short array read by drawSprite as source x,
     * source y, width and height inside a larger image.
     */
    public static short[][] sprites;
    /**
     * Formatting bits for each line built by setMessage: 1 selects font 0, 2 font 1, 4 style 8, 8
     * style 2, 16 left anchor, 32 right anchor and 64 centred anchor. A line with no bits keeps
     * whatever the lines above it set.
     */
    public static byte[] menuFlags;
    /**
     * 64-bit set of earned achievement flags; saveRecord stores it in eight bytes and
     * hasAchievement tests whole masks against it.
     */
    public static long achievements;
    /**
     * Key code tick() treats as back, together with the mapped centre key when text input is off;
     * backPressed stays true on every tick the key is held.
     */
    public static int keyBack = -6;
    public static boolean suspended = false;
    public static GameCanvas instance;
    public static char[][] textTable;
    public static short[][] fontTable = null;
    public static boolean liteVersion;
    public static char[] titleBuffer;
    /**
     * Key code tick() treats as fire; firePressed is true only on the first tick of a press, so
     * holding it does not repeat the action.
     */
    public static int keyFire = -7;
    /**
     * Pending unlock notifications, one bit each among the lowest 27; screen 18 shows them lowest
     * bit first and clears each bit after the player dismisses it.
     */
    public static long unlockBits;
    public static char[][] altText;
    public static char[] titleText;
    public static char[][] lines;
    /**
     * Lowest character code of each glyph row, one array per font; glyphIndexOf picks the last row
     * whose start is not above a character, and glyphIndex subtracts that start to get the column.
     */
    public static char[][] glyphRanges = new char[][]{{33, 70, 108, 205}, {33, 70, 108, 205}, {33}};
    public static char[] baseChars = null;
    /**
     * Per-stat bonus indexed by a fighter's statIndex; roundPayout adds (value - 2) * 2 to slide
     * and charge hits, so stat 3 (value 5) adds 6 and stat 2 (value 1) subtracts 2.
     */
    public static int[] damageBonus = new int[]{2, 3, 1, 5, 4};
    /**
     * Per-stat penalty indexed by the player's statIndex; damage and stamina costs add (5 - value)
     * * 2, so stat 0 (value 5) adds nothing and stat 3 (value 1) adds 8.
     */
    public static int[] penalties = new int[]{5, 2, 2, 1, 3};
    /**
     * Per-stat bonus for move hits and power gain: roundPayout and addPressure add (value - 2) *
     * 5, so stat 2 (value 5) gains 15 and stat 3 (value 1) loses 5.
     */
    public static int[] bonuses = new int[]{2, 4, 5, 1, 4};
    /**
     * Step reached by the startup sequence in state 20; the loading bar fills loadStep steps of
     * width / barDivisor, and -1 means loading has finished and the bar is drawn full.
     */
    public static int loadStep;
    /**
     * Five high-score rows stored as pairs: even slots hold a text offset added to 367 for the
     * row's label, odd slots hold the score. It is allocated when the save is loaded or reset.
     */
    public static int[] highScores;
    public static boolean titleVisible = false;
    public static boolean clearDataOnExit = false;
    /**
     * Screen metrics are captured in paint state 0 from getWidth and getHeight and stay zero until
     * then, which is why tick state 0 waits for both to be non-zero.
     */
    public static int screenWidth;
    public static int centerX;
    public static boolean textInputMode = false;
    public static int barWidth;
    public static boolean hidden = false;
    public static int rightX;
    public static int margin;
    public static int screenHeight;
    public static int centerY;
    /**
     * Remaining round time in ticks: startRound sets 720, or 360 in mode 6, and fight state 60
     * decrements it outside hit-stop; when it drops below zero the round is decided on health.
     */
    public static int countdown;
    public static boolean langOverride = false;
    public static int roundsPlayed;
    public static int selectedIndex;
    /**
     * Number of setMessage lines that fit between the page header and the bottom margin; setOffset
     * uses it to cap scrollIndex.
     */
    public static int visibleLines;
    /**
     * fontStyle and fontId carry the current formatting while paintMenuScreen replays the flags of
     * lines that are scrolled out of view.
     */
    public static int fontStyle;
    public static int fontId;
    public static int lineHeight = 11;
    public static int rowHeight = 12;
    public static int glyphHeight = 0;
    public static int currentFont = 0;
    /**
     * Variant requested for the next loadStage call; -1 means none, in which case loadStage asks
     * GameLogic.constantOne, and a queued value is used once and then cleared.
     */
    public static int queuedVariant = -1;
    public static int variant = -1;
    /**
     * Packed match tally: each round the player wins adds 1 and each round the enemy wins adds 16,
     * both doubled in modes 3, 5, 6, 7 and 8. Bit 0x2 or bit 0x20 being set means one side has
     * reached the winning count.
     */
    public static int matchScore = 0;
    /**
     * Match result set when a match ends: 0 when the player wins, 1 when the enemy wins, -1 while
     * no match has finished.
     */
    public static int outcome = -1;
    /**
     * Result of the last round as passed to setOutcome: 0 when the player won the round, 1 when
     * the player lost it.
     */
    public static int matchResult = -1;
    /**
     * Scroll base added to the player's scrollX in paintGrid; resetRound sets it back to zero.
     */
    public static int trackBase;
    /**
     * Index of the round music track; loadStage passes it through MidGame.wrapIndex before each
     * stage, and showNotify replays it when the game returns to the foreground on certain screens.
     */
    public static int soundId = 2;
    /**
     * Row of the high-score table drawn in the highlight style; insertHighScore sets it to the
     * newly inserted row and -1 draws every row alike.
     */
    public static int highlightRow = -1;
    /**
     * barBase and barDivisor shape the loading bars: the fill width is split into barDivisor
     * steps, and barBase steps are filled before any progress is counted.
     */
    public static int barBase;
    public static int barDivisor;
    public static int lineCount;
    public static int scrollIndex;
    public static boolean autoSubmit;
    public static boolean localOnly;
    public static int roundElapsed;
    /**
     * Nine-character buffer for the frame-rate overlay: tick state 20 copies a six-character label
     * into it, and paint writes up to four digits right-aligned so the last digit lands at index
     * 8.
     */
    private char[] fpsText;
    /**
     * keyHeld, pressedKey and pendingKey pass input from the key callbacks to tick(); -1000 is the
     * sentinel for no key, and tick() clears pendingKey once the key is no longer held.
     */
    private boolean keyHeld;
    private int pressedKey;
    private int pendingKey;
    public int totalBonus;
    /**
     * Hit-stop ticks: a move action sets 25, fight state 60 counts it down, and while it is above
     * zero the round clock and mode 3 tick counters stop and paintGame draws the board instead of
     * the normal frame.
     */
    public int stunTimer;
    /**
     * Blind overlay level passed to GameLogic.drawBlinds; startRound sets 5, the round intro
     * counts it down to 0, and the round-end state counts it back up to 5 before the next round.
     */
    public int graceTimer;
    /**
     * Effect id from GameLogic.applyPanelAction while the enemy is in state 61; -1 means none is
     * running, and the constructor starts it at -1.
     */
    public int markerId;
    public int storedSavedScore;
    public int totalCombo;
    public int extraCount;
    public int tally;
    public int elapsed;
    public int comboCount;
    public int attempts;
    public int hits;
    public int lapCount;
    /**
     * Win and loss streaks: positive for consecutive wins and negative for consecutive losses.
     * storyStreak is saved in a single signed byte, so it keeps its sign across restarts.
     */
    public int storyStreak;
    public int practiceStreak;
    public int rating;
    public int storedSavedBonusLevel;
    public int reserve;
    public int waitTimer;
    /**
     * Score saved in only two bytes, so saveRecord keeps the low 16 bits and a value of 70000 is
     * read back as 4464.
     */
    public int score;
    public int totalWins;
    public int totalHits;
    public int totalLosses;
    public int totalMisses;
    public int totalDraws;
    public int pendingScore;
    /**
     * The stored* fields mirror the live run values in the widths they have in the record;
     * saveRecord copies live values into them before writing, and the loader copies them back
     * after reading.
     */
    public byte storedStageWins;
    public char[] alphabet;
    public char[][][] wrapped;
    /**
     * The two fighters in drawing order; paintGame starts at index MidGame.drawOrder and
     * alternates, so the fighter drawn second appears on top.
     */
    public MidGame[] screens;
    public String catalogUrl;
    public MidGame currentScreen;
    public Pillowfight midlet;
    public byte storedBonusLevel;
    public int[] lineCounts;
    public MidGame enemySide;
    /**
     * Serialization buffer for the save record. The fixed part of the layout takes 95 bytes and
     * the player name follows, so names up to 405 characters fit in the 500 bytes.
     */
    public byte[] recordBuffer;
    public byte storedShieldTicks;
    public int[] textWidths;
    public MidGame bgScreen;
    public boolean fromStory;
    public byte storedFireCount;
    public boolean showFps;
    public MidGame playerSide;
    /**
     * Screen currently being handled by tick() and paint(); it only changes at the start of
     * tick(), when pendingScreen is copied into it, or when showScreen is called with immediate
     * set.
     */
    public int screenState;
    public char[] digitBuf;
    public byte storedTier;
    /**
     * freeMode, powerCheat and frozen are toggled by the debug key sequence in tick(): freeMode
     * makes damageAmount return zero and enables the knockout keys, powerCheat enables the power
     * keys, and frozen stops the round clock.
     */
    public boolean freeMode;
    public int pendingScreen;
    public byte storedSavedStageWins;
    public boolean powerCheat;
    public int phase;
    public boolean frozen;
    public int spawnTimer;
    public boolean muted;
    /**
     * Game mode selecting the rules in many branches: mode 1 starts GameLogic.beginTutorial and
     * has no round clock or normal damage, mode 5 works with energy instead of health, mode 6 has
     * a half-length clock, and mode 3 counts ticks instead of running down the clock.
     */
    public int gameMode;
    public int savedScreen;
    public boolean hasBonus;
    /**
     * Screen and frame saved by pauseGame, restored by command 4 so the paused state continues
     * from the same frame.
     */
    public int savedFrame;
    public boolean bonusShown;
    /**
     * Frames since the last goToScreen; most timed screens, slide-in animations and the round
     * phases read their timing from it.
     */
    public int frameCount;
    /**
     * Slow-motion control: frameStep is copied into both fighters' stepTimer and skipFrames counts
     * ticks before updateFrameRate starts bringing the step back to 1.
     */
    public int frameStep;
    public int skipFrames;
    public boolean wasShown;
    /**
     * Ticks the current key has been held; 0 means no key, so holdCount == 1 marks the first tick
     * of a press, and keyReleased resets it.
     */
    public int holdCount;
    /**
     * wasShown and needsResume pair hideNotify with showNotify so each hide triggers one pause and
     * each show one resume.
     */
    public boolean needsResume;
    public boolean introSkipped;
    public boolean actionPending;
    public boolean startedFlag;
    public boolean suppressSfx;
    /**
     * Progress through the debug key sequence: 0 idle, 1 after '#', 2 and 3 while matching
     * keySequence, and 4 when the next key selects a debug command.
     */
    public int menuStep;
    /**
     * Set when the record store reports it is full; saveRecord checks it first and writes nothing
     * once it is set.
     */
    public boolean storageFull;
    public int textBufSize;
    public int nextStage;
    public int spareCounter;
    public int spareTotal;
    public int spareLimit;
    public int spareValue;
    public int storedUnsentScore;
    public int storedUnsentSurvival;
    public int recordTimeC;
    public int bonusCap;
    public int roundWins;
    public int roundHits;
    public int roundLosses;
    public int roundMisses;
    public int roundDraws;
    public int roundBonus;
    public int roundScore;
    public int roundTime;
    public int roundMax;
    public int storedUnsentTier;
    public int levelB;
    public int levelC;
    public int levelD;
    public int levelE;
    public int quickCount;
    public int warmup;
    public int quickHits;
    public int roundTicks;
    public int runTicks;
    public int extraTime;
    public int actionCode;
    public int nextScreen;
    public int pendingKind;
    public int pendingArg;
    public int pendingDelay;
    public int progressRate;
    public boolean progressShown;
    public int unsentScore;
    public int unsentTier;
    public int unsentSurvival;
    public int stageWins;
    public int bonusLevel;
    public int shieldTicks;
    public int fireCount;
    public int currentTier;
    public int savedStageWins;
    public int savedBonusLevel;
    public int savedScore;
    public int continuesUsed;
    public int rewardTotal;
    public int bonusTotal;
    /**
     * Starts at -1 so the first finished round always counts as a new best when compared by code
     * that reads it.
     */
    public int bestRoundTicks = -1;
    public int firstMoveUses;
    public int secondMoveUses;
    public int thirdMoveUses;
    public int fourthMoveUses;
    public int fifthMoveUses;
    public int gameTicks;
    public int tickCount;
    public int maxTicks;
    public boolean flawless;
    public int fullHealthWins;
    public int koStreak;
    public int practiceKoStreak;
    public int longestStreak;
    public int extraPoints;
    public int runCounter;
    public int runTimer;

    /**
     * Adds points * multiplier to score; the product is not checked for overflow, and score only
     * survives a save in its low 16 bits.
     */
    public void addScore(int points, int multiplier) {
        score += points * multiplier;
    }

    public static void setTitle(char[] newTitle) {
        titleText = newTitle;
    }

    /**
     * Draws a scrolling text page built by setMessage. Because formatting flags persist from line
     * to line, the first loop replays the flags of every line above scrollIndex so the first
     * visible line is drawn with the font, style and anchor it would have had without scrolling.
     */
    public final void paintMenuScreen(Graphics graphics) {
        fillBackground(graphics, 10539263);
        paintHeader(graphics, 5, 11);
        setFont(0, 2);
        drawText(graphics, titleText, centerX, 5, 17);
        int line = scrollIndex;
        fontStyle = 2;
        fontId = 1;
        int align = 4;
        int i = 0;
        int y = 36;
        setFont(1, 8);
        int x = 9;
        // apply the formatting of the lines scrolled above the view
        for (; i < scrollIndex; i++) {
            byte flags = menuFlags[i];
            int anchor = anchorFromFlags(flags);
            if (anchor != -1) {
                x = xForAnchor(anchor);
                align = anchor;
            }
            int font = fontFromFlags(flags);
            if (font != -1) {
                fontId = font;
            }
            int size = styleFromFlags(flags);
            if (size != -1) {
                fontStyle = size;
            }
        }
        setFont(fontId, fontStyle);
        // Lines are drawn from y = 36 until they would reach the bottom margin of 10 + lineHeight;
        // with a height of 208 and lineHeight 11 the loop stops at y = 187.
        for (; y < screenHeight - (10 + lineHeight) && line < lineCount; line++, y += lineHeight) {
            // Only lines with flags change formatting; setFont receives -1 for a missing font bit,
            // which keeps the current font.
            if (menuFlags[line] != 0) {
                int size = styleFromFlags(menuFlags[line]);
                int font = fontFromFlags(menuFlags[line]);
                if (font != -1 || size != -1) {
                    setFont(font, size);
                }
                int anchor = anchorFromFlags(menuFlags[line]);
                if (anchor != -1) {
                    align = anchor;
                    x = xForAnchor(anchor);
                }
            }
            drawText(graphics, lines[line], x, y, 0x10 | align);
        }
        // The arrows show whether more text lies above or below; canScrollDown compares against
        // visibleLines, the page size setMessage computed.
        boolean canScrollUp = scrollIndex > 0;
        boolean canScrollDown = scrollIndex < lineCount - visibleLines;
        GameLogic.paintArrows(graphics, screenWidth - 3 - 3, 36, screenHeight * 8 / 10 - 36 - 0, frameCount, canScrollUp, canScrollDown);
    }

    /**
     * Draws the screen for screenState; states without their own case fall through to
     * GameLogic.paintMenuScreen. The frame-rate overlay and the clear-data marker are drawn on top
     * of every screen afterwards.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case -28:
            case 26:
                break;
            case 0:
                graphics.setClip(0, 0, 1, 1);
                graphics.drawLine(2, 2, 2, 3);
                // State 0 records the screen metrics once; for example, a width of 176 gives
                // centerX 88, barWidth 140, rightX 167 and margin 11.
                screenWidth = getWidth();
                screenHeight = getHeight();
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                barWidth = screenWidth * 4 / 5;
                rightX = screenWidth * 19 / 20;
                margin = screenWidth >> 4;
                break;
            case 1: {
                // Intro screen: the panel sits lower when node 1 is selected, to leave room for
                // the countdown text.
                int top;
                if (currentScreen.selected != 1) {
                    top = 46;
                } else {
                    top = 56;
                }
                currentScreen.drawPanel(graphics, top, -1);
                drawSoftKeys(graphics, 1, -1);
                if (currentScreen.selected == 1) {
                    drawSoftKeys(graphics, -1, 2);
                    setFont(0, 8);
                    int y = screenHeight - ((lineHeight << 2) + 0 * lineHeight);
                    if (!introSkipped) {
                        paintTitleLine(graphics, y, 0, 17);
                        int numberY = y + lineCounts[0] * lineHeight;
                        // The countdown text follows phase, which tick() raises by one per frame
                        // up to 100; phase 35 gives 1 + 65 / 10 = 7, and values outside 1..10,
                        // such as 11 at phase 0, are shown as 1.
                        int secondsLeft = 1 + (100 - phase) / 10;
                        if (secondsLeft > 10 || secondsLeft < 1) {
                            secondsLeft = 1;
                        }
                        drawText(graphics, new StringBuffer().append("").append(secondsLeft).toString().toCharArray(), centerX, numberY, 17);
                        paintTitleLine(graphics, numberY + lineHeight, 1, 17);
                        break;
                    }
                    // After showNotify has set introSkipped, wrapped line group 2 replaces the
                    // countdown until the next key press clears the flag.
                    paintTitleLine(graphics, y, 2, 17);
                    break;
                }
                if (currentScreen.selected == 4) {
                    drawSoftKeys(graphics, -1, 2);
                }
                break;
            }
            case 3: {
                fillBackground(graphics, 16777215);
                Image image;
                int y;
                int x;
                int anchor;
                // Splash state: phase 2 draws stripes and hangs the backdrop from the top centre
                // (anchor 17); earlier phases centre it on the screen (anchor 3).
                if (phase == 2) {
                    GameLogic.paintStripes(graphics, 0, 0, screenWidth, screenHeight, centerX, 0, 35, 1, 0);
                    image = bgScreen.backdrop;
                    y = 0;
                    x = centerX;
                    anchor = 17;
                } else {
                    image = bgScreen.backdrop;
                    x = centerX;
                    y = centerY;
                    anchor = 3;
                }
                resetClip(graphics);
                if (image != null) {
                    graphics.drawImage(image, x, y, anchor);
                } else {
                    graphics.fillRect(x, y, 1, 1);
                }
                setFont(0, 8);
                graphics.setColor(16777215);
                // White band behind the wrapped title group 0, which showSplash laid out, so the
                // text stays readable over the backdrop.
                graphics.fillRect(0, screenHeight - (lineCounts[0] + 1) * lineHeight, screenWidth, lineCounts[0] * lineHeight);
                paintTitleLine(graphics, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                break;
            }
            case 4:
            case 9: {
                int right;
                // Only nodes 16, 17 and 19 are drawn with a right edge at screenWidth - margin;
                // the others pass -1.
                if (currentScreen.selected != 19 && currentScreen.selected != 17 && currentScreen.selected != 16) {
                    right = -1;
                } else {
                    right = screenWidth - margin + 0;
                }
                int slot = currentScreen.selected * 4;
                // Panel height is the smaller of two node slot values times 12, and the shift
                // binds looser than the subtraction, so top = (screenHeight - panelHeight) / 2; a
                // minimum of 5 on a 208-pixel screen gives 60 and top 74.
                int panelHeight = Math.min(currentScreen.nodeSlots[slot + 2], currentScreen.nodeSlots[slot + 3]) * 12;
                int top = screenHeight - panelHeight >> 1;
                currentScreen.drawPanel(graphics, top, right);
                if (currentScreen.selected == 21) {
                    setFont(1, 2);
                    paintTitleLine(graphics, screenHeight - (lineHeight * lineCounts[0] + sprites[1][2]), 0, 17);
                }
                if (!GameLogic.paintMenuSoftkeys(graphics)) {
                    // The focused item's fourth attribute hides the left soft key when it equals
                    // 1, and node 4 never shows the right soft key.
                    short kind = currentScreen.nodeAttrs[currentScreen.slotOf(currentScreen.selected, currentScreen.cursor) * 4 + 3];
                    int leftKey;
                    int rightKey;
                    if (currentScreen.selected != 4) {
                        if (kind != 1) {
                            leftKey = 1;
                        } else {
                            leftKey = -1;
                        }
                        rightKey = 2;
                    } else {
                        if (kind != 1) {
                            leftKey = 1;
                        } else {
                            leftKey = -1;
                        }
                        rightKey = -1;
                    }
                    drawSoftKeys(graphics, leftKey, rightKey);
                }
                // titleVisible and titleBuffer show a banner while reloadText is replacing the
                // text table.
                if (titleVisible) {
                    char[] title = titleBuffer;
                    if (0 != 0) {
                        fillBackground(graphics, 10539263);
                    }
                    int y = screenHeight - 22 >> 1;
                    GameLogic.drawBanner(graphics, -1, y, screenWidth + 3, 11, centerX, instance.frameCount);
                    setFont(0, 2);
                    drawText(graphics, title, centerX, y, 17);
                }
                if (0 != 0) {
                    MidGame.loadMidi(0);
                    MidGame.requestSound(0);
                    MidGame.requestSound(18);
                }
                break;
            }
            case 5: {
                paintBackground(graphics);
                int rightKey;
                // The right soft key is hidden when the bio was reached from the story, since
                // tick() ignores fire there.
                if (!fromStory) {
                    rightKey = 2;
                } else {
                    rightKey = -1;
                }
                drawSoftKeys(graphics, 1, rightKey);
                break;
            }
            // Round intro and round end draw the fight scene with their own overlay and the blinds
            // at graceTimer's level.
            case 6:
                paintGame(graphics);
                GameLogic.paintBackground(graphics);
                GameLogic.drawBlinds(graphics, graceTimer);
                break;
            case 7:
                paintGame(graphics);
                GameLogic.paintLevelBar(graphics);
                GameLogic.drawBlinds(graphics, graceTimer);
                break;
            case 8:
                if (0 == 0) {
                    paintGame(graphics);
                    int slot = currentScreen.selected * 4;
                    int panelHeight = Math.min(currentScreen.nodeSlots[slot + 2], currentScreen.nodeSlots[slot + 3]) * 12;
                    int top = screenHeight - panelHeight >> 1;
                    currentScreen.drawNode(graphics, centerX, top);
                    drawSoftKeys(graphics, 1, 2);
                    // The pause panel is centred with the same height rule as the menu screens and
                    // drawn over the frozen fight scene.
                    if (pendingScreen == 60) {
                        setFont(1, 2);
                    }
                    break;
                }
                return;
            case 15:
                // Results board: modes 0 and 2 draw the animated tally below; mode 3 and mode 5
                // hand off to GameLogic, and other modes draw no board.
                if (gameMode != 0 && gameMode != 2) {
                    if (gameMode != 3) {
                        if (gameMode == 5) {
                            GameLogic.paintOutcomeTitle(graphics);
                        }
                    } else {
                        GameLogic.paintStatsBoard(graphics);
                    }
                } else {
                    fillBackground(graphics, 10539263);
                    graphics.setColor(14216447);
                    GameLogic.paintDial(graphics, centerX, centerY, 60, frameCount);
                    // The header slides down 8 pixels per frame from -30 and stops at 5, which it
                    // reaches by frame 5.
                    int titleY = -30 + frameCount * 8;
                    if (titleY > 5) {
                        titleY = 5;
                    }
                    resetClip(graphics);
                    paintHeader(graphics, titleY, 11);
                    setFont(0, 8);
                    int titleId;
                    if (outcome == 0) {
                        titleId = 289;
                    } else {
                        titleId = 288;
                    }
                    drawText(graphics, textTable[titleId], centerX, titleY + 1, 17);
                    setFont(0, 2);
                    int rows = GameLogic.resultRows.length;
                    for (int row = 0; row < rows; row++) {
                        // Each bar slides in 32 pixels per frame, and each row starts 64 pixels
                        // further left, so it arrives two frames after the row above; row 0 is at
                        // x = 0 on frame 4 and 128 on frame 8, capped at 81% of the width.
                        int x = -(row + 2 << 6) + (frameCount << 5);
                        if (x > screenWidth * 81 / 100) {
                            x = screenWidth * 81 / 100;
                        }
                        GameLogic.paintBar(graphics, x, GameLogic.resultRows[row] * screenHeight / 100, 0, true);
                    }
                    // Rows appear one at a time as frameCount passes 16, 18 and so on in steps of
                    // two; mode 5 skips the streak, health and time rows.
                    if (frameCount > 16 && gameMode != 5) {
                        char sign = ' ';
                        int streak = 0;
                        if (gameMode != 2) {
                            if (gameMode == 0 || gameMode == 3) {
                                streak = practiceStreak;
                            }
                        } else {
                            streak = storyStreak;
                        }
                        // A positive streak is shown with one sign character and a negative one is
                        // shown as its absolute value with another, both from the text table; zero
                        // shows a space.
                        if (streak <= 0) {
                            if (streak < 0) {
                                streak *= -1;
                                sign = textTable[357][0];
                            }
                        } else {
                            sign = textTable[356][0];
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[0] * screenHeight / 100, textTable[305], null,
                                new StringBuffer().append(" ").append(streak).append("").append(sign).toString().toCharArray());
                    }
                    int accuracy = 0;
                    // Accuracy counts hits, misses and bonus hits against decided rounds; for
                    // example 3 + 1 + 2 over 8 rounds gives 75, and with no rounds it stays 0.
                    int tries = roundWins + roundLosses + roundDraws;
                    if (tries > 0) {
                        accuracy = (roundHits + roundMisses + roundBonus) * 100 / tries;
                    }
                    if (frameCount > 18) {
                        int multiplier;
                        // Every points column uses a multiplier of 0 when comboCount is 0, so the
                        // points only show values after at least one combo.
                        if (comboCount == 0) {
                            multiplier = 0;
                        } else {
                            multiplier = 10;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[1] * screenHeight / 100, textTable[160],
                                new StringBuffer().append("").append(accuracy).append("%").toString().toCharArray(),
                                new StringBuffer().append("").append(accuracy * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 20) {
                        int multiplier;
                        if (comboCount != 0) {
                            multiplier = 5;
                        } else {
                            multiplier = 0;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[2] * screenHeight / 100, textTable[161],
                                new StringBuffer().append("").append(roundHits).toString().toCharArray(),
                                new StringBuffer().append("").append(roundHits * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 22) {
                        int multiplier;
                        if (comboCount != 0) {
                            multiplier = 5;
                        } else {
                            multiplier = 0;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[3] * screenHeight / 100, textTable[162],
                                new StringBuffer().append("").append(roundMisses).toString().toCharArray(),
                                new StringBuffer().append("").append(roundMisses * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 24) {
                        int multiplier;
                        if (comboCount == 0) {
                            multiplier = 0;
                        } else {
                            multiplier = 100;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[4] * screenHeight / 100, textTable[163],
                                new StringBuffer().append("").append(roundBonus).toString().toCharArray(),
                                new StringBuffer().append("").append(roundBonus * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 24 && gameMode != 5) {
                        // Health row: roundScore as a percentage of playerSide.maxHealth times
                        // roundMax, the rounds counted in roundMax.
                        int percent = roundScore * 100 / (playerSide.maxHealth * roundMax);
                        int multiplier;
                        if (comboCount != 0) {
                            multiplier = 10;
                        } else {
                            multiplier = 0;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[5] * screenHeight / 100, textTable[164],
                                new StringBuffer().append("").append(percent).toString().toCharArray(),
                                new StringBuffer().append("").append(percent * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 26 && gameMode != 5) {
                        int seconds = roundTime / 8;
                        int multiplier;
                        if (comboCount == 0) {
                            multiplier = 0;
                        } else {
                            multiplier = 10;
                        }
                        drawThreeLabels(graphics, GameLogic.resultRows[6] * screenHeight / 100, textTable[166],
                                new StringBuffer().append("").append(seconds).toString().toCharArray(),
                                new StringBuffer().append("").append(seconds * multiplier).toString().toCharArray());
                    }
                    if (frameCount > 28) {
                        drawThreeLabels(graphics, GameLogic.resultRows[7] * screenHeight / 100, textTable[168], null,
                                new StringBuffer().append(" ").append(comboCount).toString().toCharArray());
                    }
                }
                drawSoftKeys(graphics, 1, -1);
                break;
            case 16:
                fillBackground(graphics, 0);
                currentScreen.drawPanel(graphics, 35, -1);
                drawSoftKeys(graphics, 1, -1);
                break;
            case 18:
                GameLogic.paintResults(graphics);
                drawSoftKeys(graphics, 1, -1);
                break;
            case 20: {
                // Startup loading bar near the bottom: with barWidth 140 the inner width is 136,
                // and barDivisor 22 gives 6-pixel steps, so loadStep 10 fills 60 pixels.
                fillBackground(graphics, 10539263);
                int y = screenHeight * 19 / 20;
                int width = barWidth;
                int fillWidth = width - 2 - 2;
                int height = screenHeight * 1 / 25;
                int fillHeight = height - 2;
                int x = screenWidth - width >> 1;
                graphics.setColor(15631909);
                graphics.fillRect(x, y, width, height);
                int fillX = x + 1;
                y++;
                int step = fillWidth / barDivisor;
                int base = barBase * step;
                // When loadStep is -1 the fill keeps the full inner width, which marks loading as
                // complete.
                if (loadStep != -1) {
                    fillWidth = base + loadStep * step;
                }
                graphics.setColor(16770360);
                graphics.fillRect(fillX, y, fillWidth, fillHeight);
                break;
            }
            case 21:
            case 24:
            case 105:
            case 110: {
                fillBackground(graphics, 10539263);
                int y = screenHeight - 22 >> 1;
                paintHeader(graphics, y, 22);
                setFont(0, 2);
                int textWidth = drawText(graphics, textTable[355], centerX, y, 17);
                Image image = MidGame.images[47];
                if (image != null) {
                    // Two ornament sprites are placed at the left and right ends of the measured
                    // title, anchored to face outward.
                    int left = centerX - (textWidth >> 1);
                    int right = centerX + (textWidth >> 1);
                    drawSprite(graphics, image, left, y, sprites[37], 24);
                    drawSprite(graphics, image, right, y, sprites[38], 20);
                }
                resetClip(graphics);
                int width = barWidth;
                int height = screenHeight * 1 / 25;
                int x = screenWidth - width >> 1;
                int fillX = x + 1;
                graphics.setColor(238, 134, 37);
                int barY = y + 16;
                int fillY = barY + 1;
                graphics.fillRect(x, barY, width, height);
                int fillWidth = width - 2 - 2;
                int step = fillWidth / barDivisor;
                // Stage loading bar: progress is (barBase + phase) steps; with barDivisor 16 and
                // an inner width of 136 each step is 8 pixels, so phase 5 fills 40.
                int progress = barBase * step + phase * step;
                height -= 2;
                // The bar stays full when phase is -1 (set by startRound before the first-round
                // screen) and on screen 110, which also shows the wrapped prompt group 0.
                if (progress <= fillWidth && phase != -1 && screenState != 110) {
                    fillWidth = progress;
                }
                graphics.setColor(255, 229, 56);
                graphics.fillRect(fillX, fillY, fillWidth, height);
                if (screenState == 110) {
                    setFont(0, 8);
                    paintTitleLine(graphics, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                }
                break;
            }
            case 23:
                paintMenuScreen(graphics);
                drawSoftKeys(graphics, -1, 2);
                break;
            case 60:
                paintGame(graphics);
                drawSoftKeys(graphics, -1, 0);
                break;
            case 107: {
                int highlighted = 0;
                fillBackground(graphics, 10539263);
                paintHeader(graphics, 5, 11);
                setFont(0, 2);
                drawText(graphics, textTable[24], centerX, 5, 17);
                int y = 22;
                int style;
                // While no row is highlighted every row uses style 2; otherwise unhighlighted rows
                // use style 8 and the highlighted row style 2.
                if (highlightRow == -1) {
                    style = 2;
                } else {
                    style = 8;
                }
                setFont(1, style);
                for (int row = 0; row < 5; row++) {
                    if (row != highlightRow) {
                        if (highlighted != 0) {
                            setFont(1, style);
                            highlighted = 0;
                        }
                    } else {
                        setFont(1, 2);
                        highlighted = 1;
                    }
                    // Rank numbers 1 to 5 come from code 49 + row, the digit characters in ASCII.
                    drawChar(graphics, (char) (49 + row), 5, y, 20);
                    drawText(graphics, textTable[367 + highScores[row * 2 + 0]], centerX + 0, y, 17);
                    int value = highScores[row * 2 + 1];
                    int digits = digitCount(value);
                    // The score is written right-aligned into digitBuf after clearing it, then
                    // drawn right-anchored 5 pixels from the screen edge.
                    writeNumber(digitBuf, 0, value, digits, true);
                    drawTextRun(graphics, digitBuf, digits, screenWidth - 5, y, 24);
                    y += lineHeight;
                }
                drawSoftKeys(graphics, -1, 2);
                break;
            }
            case 122:
                fillBackground(graphics, 10539263);
                setFont(0, 2);
                paintTitleLine(graphics, centerY, 0, 17);
                drawSoftKeys(graphics, 1, -1);
                break;
            default:
                GameLogic.paintMenuScreen(graphics, screenState);
                break;
        }
        if (showFps) {
            // The frame rate is written at offset 5 with four cells, so only its last four digits
            // are shown.
            writeNumber(fpsText, 5, Pillowfight.fps, 4, false);
            setFont(1, 2);
            drawText(graphics, fpsText, screenWidth, screenHeight, 40);
        }
        if (clearDataOnExit) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.drawString("deleteRMS", 5, 5, 20);
        }
    }

    /**
     * Draws the fighter bio: the portrait slides in from the right, the header drops in, stat bars
     * slide from the left, and labels and description lines appear on later frames. Each
     * selectable fighter owns five consecutive text entries starting at 67 + selectedIndex * 5.
     */
    public final void paintBackground(Graphics graphics) {
        fillBackground(graphics, 10539263);
        int panelX = screenWidth;
        // The portrait starts 60 pixels past the right edge and moves in 8 pixels per frame; once
        // slideX drops below screenWidth, panelX stays at the screen width, so it stops at the
        // edge after about 8 frames.
        int slideX = panelX + 60 - frameCount * 8;
        if (slideX >= panelX) {
            panelX = slideX;
        }
        int portraitX = panelX + 0;
        int portraitY = Layout.portraitY;
        graphics.setColor(14216447);
        GameLogic.paintDial(graphics, portraitX - 30, centerY, 60, frameCount);
        int titleY = -30 + frameCount * 8;
        if (titleY > 5) {
            titleY = 5;
        }
        paintHeader(graphics, titleY, 11);
        setFont(0, 2);
        drawText(graphics, textTable[67 + selectedIndex * 5], centerX - 0, titleY + (11 - glyphHeight + 1 >> 1), 17);
        // statRows holds pairs of final x and y for each bar; the first four bars use style 0 and
        // later ones style 2.
        int rows = GameLogic.statRows.length >> 1;
        for (int row = 0; row < rows; row++) {
            int index = row << 1;
            int x = -(row + 2 << 6) + (frameCount << 5);
            if (x > GameLogic.statRows[index]) {
                x = GameLogic.statRows[index];
            }
            int y = GameLogic.statRows[index + 1];
            int style;
            if (row >= 4) {
                style = 2;
            } else {
                style = 0;
            }
            GameLogic.paintBar(graphics, x, y, style, false);
        }
        if (frameCount > 16) {
            drawLabelPair(graphics, GameLogic.statRows[1] + 1, textTable[63], textTable[68 + selectedIndex * 5]);
        }
        if (frameCount > 18) {
            drawLabelPair(graphics, GameLogic.statRows[3] + 1, textTable[64], textTable[69 + selectedIndex * 5]);
        }
        if (frameCount > 20) {
            drawLabelPair(graphics, GameLogic.statRows[5] + 1, textTable[65], null);
        }
        if (frameCount > 22) {
            drawLabelPair(graphics, GameLogic.statRows[5] + 11, null, textTable[70 + selectedIndex * 5]);
        }
        if (frameCount > 24) {
            drawLabelPair(graphics, GameLogic.statRows[7] + 1, textTable[66], null);
        }
        // The enemy's first name character picks the portrait sprite 56 + band; the check keeps
        // the index within the sprite table.
        int band = levelBand();
        if (56 + band <= sprites.length) {
            drawSprite(graphics, MidGame.images[46], portraitX, portraitY, sprites[56 + band], 40);
        }
        setFont(1, 2);
        int y = GameLogic.statRows[7] + 11 + 1;
        // Description lines from group 0 appear one every two frames from frame 27 and are spaced
        // 10 pixels apart.
        for (int i = 0; i < lineCounts[0]; i++) {
            if (frameCount > 26 + (i << 1)) {
                drawText(graphics, wrapped[0][i], 2, y, 0);
            }
            y += 10;
        }
    }

    /**
     * Tiles the playfield background from image 43 in rows of six 30-pixel tiles, one row per
     * GameLogic.sizeOptions[1], each row's tile choice read from GameLogic.gridPattern. The strip
     * scrolls with trackBase plus the player's scrollX.
     */
    public static void paintGrid(Graphics graphics) {
        int row = 0;
        int y = -3;
        Image image = MidGame.getImage(43);
        while (true) {
            int x = 0;
            if (row >= GameLogic.sizeOptions[1]) {
                return;
            }
            int wrappedAround = 0;
            // Java's remainder keeps the sign, so a negative offset starts x at 180, one strip
            // width, to keep the strip on screen.
            int offset = (trackBase + instance.playerSide.scrollX) % 180;
            if (0 + offset < 0) {
                x = 0 + 180;
            }
            int pattern = GameLogic.gridPattern[row];
            for (int column = 0; column < 6; column++) {
                // each 4-bit nibble of the pattern picks a 30px tile
                drawImageClipped(graphics, image, x + offset, y, ((pattern >> (column << 2) & 0xf) - 0) * 30, 0, 30, 30, 0);
                x += 30;
                // When a tile would start past the right edge, x rewinds by 210 (a strip plus the
                // tile just added) and the same column is drawn again at the left. With offset 20
                // on a 176-pixel screen, column 5 is drawn at 170 and again at -10.
                if (x + offset > screenWidth && wrappedAround == 0) {
                    x -= 210;
                    wrappedAround = 1;
                    column--;
                }
            }
            y += 30;
            row++;
        }
    }

    /**
     * Splits text into display lines for paintMenuScreen, applying backslash codes, and wraps any
     * line wider than width using layoutText group 0. It replaces any earlier page, allows at most
     * 120 lines, and computes visibleLines from the current lineHeight.
     */
    public static void setMessage(char[] text, int width) {
        setFont(1, 2);
        scrollIndex = 0;
        if (lines != null) {
            lines = null;
            menuFlags = null;
            GameLogic.freeMemory();
        }
        if (text != null) {
            int length = text.length;
            lines = new char[120][];
            menuFlags = new byte[120];
            lineCount = 0;
            lineCount = 0;
            int i = 0;
            StringBuffer buffer = new StringBuffer();
            while (i < length) {
                char ch = text[i];
                int next = i + 1;
                int endOfLine;
                // endOfLine is set for the last character so the final segment is flushed without
                // a trailing newline code.
                if (next == length) {
                    endOfLine = 1;
                } else {
                    endOfLine = 0;
                }
                if (ch == '\\') {
                    // escape codes set the formatting of the current line or insert JAD properties
                    i = next + 1;
                    switch (text[next]) {
                        case 'b':
                            setFont(0, -1);
                            // Font codes also switch the font right away so that layoutText
                            // measures the line in the font it will be drawn with.
                            menuFlags[lineCount]++;
                            break;
                        case 'c':
                            menuFlags[lineCount] += 64;
                            break;
                        case 'e': {
                            // The e, t and v codes insert an application property as a line of its
                            // own; text already collected in buffer stays there and becomes part
                            // of the next line.
                            char[] value = instance.midlet.getAppProperty("MIDlet-Vendor").toCharArray();
                            lines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, lines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }
                        case 'l':
                            menuFlags[lineCount] += 16;
                            break;
                        case 'n':
                            endOfLine = 1;
                            break;
                        case 'r':
                            menuFlags[lineCount] += 32;
                            break;
                        case 's':
                            setFont(1, -1);
                            menuFlags[lineCount] += 2;
                            break;
                        case 't': {
                            char[] value = instance.midlet.getAppProperty("MIDlet-Name").toCharArray();
                            lines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, lines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }
                        case 'u':
                            menuFlags[lineCount] += 8;
                            break;
                        case 'v': {
                            char[] value = instance.midlet.getAppProperty("MIDlet-Version").toCharArray();
                            lines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, lines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }
                        case 'y':
                            menuFlags[lineCount] += 4;
                            break;
                        default:
                            break;
                    }
                } else {
                    buffer.append(ch);
                    i = next;
                }
                // A finished line is measured; if layoutText splits it, the pieces replace it, and
                // only the first piece keeps the line's flags, the rest inheriting them as
                // paintMenuScreen carries formatting forward.
                if (endOfLine == 1) {
                    lines[lineCount] = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), lines[lineCount], 0);
                    buffer.delete(0, buffer.length());
                    int wrappedLines = instance.layoutText(lines[lineCount], width, 0);
                    if (wrappedLines > 1) {
                        lines[lineCount] = null;
                        for (int w = 0; w < wrappedLines; w++) {
                            lines[lineCount] = new char[instance.wrapped[0][w].length];
                            System.arraycopy(instance.wrapped[0][w], 0, lines[lineCount], 0, instance.wrapped[0][w].length);
                            lineCount++;
                        }
                        continue;
                    }
                    lineCount++;
                }
            }
            // For example, a height of 208 with lineHeight 11 gives (208 - 21 - 36) / 11 = 13
            // visible lines.
            visibleLines = (screenHeight - (10 + lineHeight) - 36) / lineHeight;
        }
    }

    /**
     * Runs a menu command returned by MidGame.applyCommand; commands without a case go to
     * GameLogic.handleAction and return its result, and every case here returns true.
     */
    public final boolean handleCommand(int command) {
        switch (command) {
            case 1: {
                frameCount = 0;
                boolean soundOn;
                // Cursor 0 of the first menu means sound on; the choice is applied before the
                // splash backdrop is loaded.
                if (currentScreen.cursor != 0) {
                    soundOn = false;
                } else {
                    soundOn = true;
                }
                MidGame.setSoundState(soundOn, false, false);
                phase = 0;
                bgScreen.backdrop = MidGame.loadImage(1);
                // When a community type is set outside the lite version and
                // GameLogic.initCommunity succeeds, neither the game menu nor the splash is set up
                // here; otherwise both are.
                if (GameLogic.communityType != 0 && !liteVersion) {
                    if (!GameLogic.initCommunity()) {
                        GameLogic.buildGameMenu(currentScreen, 0);
                        showSplash();
                        return true;
                    }
                    break;
                }
                GameLogic.buildGameMenu(currentScreen, 0);
                showSplash();
                return true;
            }
            case 2:
                gameMode = 0;
                goToScreen(9);
                return true;
            case 3:
                selectedIndex = currentScreen.cursor;
                MidGame.stopSound();
                // Modes 5 and 3 open screen 102 after a fighter is picked instead of loading a
                // stage.
                if (gameMode != 5 && instance.gameMode != 3) {
                    loadStage(1);
                    break;
                }
                goToScreen(102);
                return true;
            case 4:
                // Resume restores the screen and frame pauseGame saved and restarts the round
                // music.
                pendingScreen = savedScreen;
                frameCount = savedFrame;
                setFont(1, 2);
                MidGame.playSoundEffect(soundId);
                return true;
            case 5: {
                boolean inPause;
                // The sound toggle tells MidGame whether it is being changed from the pause menu,
                // state 8.
                if (screenState != 8) {
                    inPause = false;
                } else {
                    inPause = true;
                }
                boolean soundOn;
                if (currentScreen.cursor == 0) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
                MidGame.setSoundState(soundOn, false, inPause);
                currentScreen.popState();
                return true;
            }
            case 6:
                // Round stats are committed first; outside the story the player returns to the
                // main menu, and in the story GameLogic.countLoss decides whether the story
                // continues with GameLogic.enterGame.
                commitRoundStats();
                if (gameMode != 2 && !fromStory) {
                    exitScreen(true);
                    return true;
                }
                if (!GameLogic.countLoss()) {
                    if (fromStory) {
                        gameMode = 2;
                    }
                    fromStory = false;
                    GameLogic.enterGame(false);
                    return true;
                }
                break;
            case 14:
                midlet.stopRunning();
                return true;
            case 15: {
                int cursor;
                if (MidGame.soundEnabled) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
                currentScreen.setCursor(cursor);
                return true;
            }
            case 17: {
                int restart;
                // Cursor 0 restarts the match in place: round state, battle setup and fighter
                // counters are reset before startRound; another choice returns to the story or the
                // menu.
                if (currentScreen.cursor != 0) {
                    restart = 0;
                } else {
                    restart = 1;
                }
                if (restart != 0) {
                    resetRound();
                    GameLogic.prepareBattle();
                    resetCounters();
                    startRound();
                    return true;
                }
                if (gameMode == 2) {
                    GameLogic.enterGame(false);
                    return true;
                }
                exitScreen(true);
                return true;
            }
            case 24:
            case 25: {
                int page;
                // Command 24 shows page 1 (text 267, title 29) and command 25 page 0 (text 266,
                // title 28), wrapped 12 pixels in from each side, 152 pixels on a 176-pixel
                // screen.
                if (command != 24) {
                    page = 0;
                } else {
                    page = 1;
                }
                setFont(1, 8);
                int textId;
                if (page == 0) {
                    textId = 266;
                } else {
                    textId = 267;
                }
                char[][] source;
                if (textId == -1) {
                    if (altText != null) {
                        altText = null;
                        GameLogic.freeMemory();
                    }
                    altText = MidGame.loadTextLines(MidGame.buildUrl(GameLogic.lastProfile, true));
                    source = altText;
                    if (page == 0) {
                        textId = 0;
                    } else {
                        textId = 1;
                    }
                } else {
                    source = textTable;
                }
                setMessage(source[textId], screenWidth - 12 - 12 - 0);
                int titleId;
                if (page == 0) {
                    titleId = 28;
                } else {
                    titleId = 29;
                }
                titleText = textTable[titleId];
                goToScreen(23);
                if (page == 0) {
                    phase = 0;
                } else {
                    phase = 1;
                }
                scrollIndex = 0;
                return true;
            }
            case 31: {
                // skip the entries that have no info page
                int info = currentScreen.cursor;
                if (info > 13) {
                    info++;
                }
                if (info > 23) {
                    info++;
                }
                if (info > 24) {
                    info++;
                }
                GameLogic.showAchievementInfo(info);
                return true;
            }
            case 35:
                // Reset wipes the save, locks the extra items, turns sound off and returns to the
                // main menu.
                resetSave();
                GameLogic.lockExtraItems(currentScreen);
                MidGame.setSoundState(false, false, false);
                goToScreen(4);
                currentScreen.applyMove(2, 0, true);
                return true;
            case 36:
                setFont(1, 8);
                drawTitle(textTable[365], screenWidth - 6 - 3 - 3 - 0 - 0);
                return true;
            case 37:
                highlightRow = -1;
                showHighScores(false);
                return true;
            default:
                return GameLogic.handleAction(command);
        }
        return true;
    }

    /**
     * Advances the game one frame: commits pendingScreen, resolves the current key, handles the
     * debug sequence, updates holdCount, runs the current screen's logic and increments
     * frameCount. Pausing from states 6 and 60 and finishing stage loading return early, and stage
     * loading increments frameCount itself before returning.
     */
    public final void tick() {
        // Screen changes requested during the previous tick take effect here, so the rest of this
        // tick sees them.
        screenState = pendingScreen;
        if (!keyHeld) {
            pendingKey = -1000;
        }
        int key = pendingKey;
        // map soft/direction keys onto the numeric keypad
        if (!textInputMode) {
            // Direction and select codes -1 to -5 become the digit codes for 2, 8, 4, 6 and 5, so
            // the per-screen logic only has to handle the keypad.
            switch (key) {
                case -5:
                    key = 53;
                    break;
                case -4:
                    key = 54;
                    break;
                case -3:
                    key = 52;
                    break;
                case -2:
                    key = 56;
                    break;
                case -1:
                    key = 50;
                    break;
                default:
                    break;
            }
        }
        // The sequence is checked only when holdCount is still 0, the first tick of a press; '#'
        // always restarts it at step 1, and a wrong key neither advances nor resets it.
        if (key != -1000 && holdCount == 0) {
            if (key != 35) {
                if (menuStep >= 1 && menuStep < 4) {
                    if (key == keySequence[menuStep - 1]) {
                        menuStep = menuStep + 1;
                    }
                } else if (menuStep == 4) {
                    // debug commands after the key sequence
                    switch (key) {
                        case 42:
                            clearDataOnExit = !clearDataOnExit;
                            menuStep = 0;
                            break;
                        case 48:
                            frozen = !frozen;
                            menuStep = 0;
                            break;
                        case 49:
                            countdown = 0;
                            menuStep = 0;
                            break;
                        case 50:
                            GameLogic.unlockEverything();
                            menuStep = 0;
                            break;
                        case 52:
                            GameLogic.unlockStages();
                            menuStep = 0;
                            break;
                        case 53:
                            showFps = !showFps;
                            menuStep = 0;
                            break;
                        case 54:
                            GameLogic.refreshAchievements(true);
                            menuStep = 0;
                            break;
                        case 55:
                            freeMode = !freeMode;
                            menuStep = 0;
                            break;
                        case 56:
                            for (int i = 0; i < 18; i++) {
                                currentScreen.setItemText(16 + i, 67 + i * 5);
                                currentScreen.setAction(16 + i, 0);
                            }
                            menuStep = 0;
                            break;
                        case 57:
                            powerCheat = !powerCheat;
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                menuStep = 1;
            }
        }
        // holdCount counts consecutive ticks with a key; it returns to 0 on a tick without one.
        if (key == -1000) {
            holdCount = 0;
        } else {
            holdCount = holdCount + 1;
        }
        // hidden is consumed here, so wasHidden is true only on the first tick after hideNotify;
        // several screens use it to restart their sound.
        boolean wasHidden = hidden;
        hidden = false;
        boolean firePressed = key == keyFire && holdCount == 1;
        boolean backPressed = key == keyBack || (key == 53 && !textInputMode);
        boolean firstPress = holdCount == 1 && key != -1000;
        switch (screenState) {
            case 0:
                // State 0 waits until paint has measured the screen, then starts the startup
                // loader with 22 bar steps.
                if (screenHeight != 0 && screenWidth != 0) {
                    goToScreen(20);
                    loadStep = 0;
                    barDivisor = 22;
                }
                break;
            case 1: {
                // On the intro, phase counts frames until it reaches 100, when the code fakes a
                // first press of the centre key so the default choice is taken.
                if (currentScreen.selected == 1) {
                    if (!introSkipped) {
                        phase++;
                    } else if (firstPress) {
                        introSkipped = false;
                        break;
                    }
                }
                if (currentScreen.selected == 1 && phase >= 100) {
                    holdCount = 1;
                    key = 53;
                }
                int command = currentScreen.applyCommand(key, holdCount);
                // Accepting cursor 0 on the intro with the centre or back key turns sound on.
                if (currentScreen.selected == 1 && (key == 53 || key == keyBack) && currentScreen.cursor == 0) {
                    MidGame.setSoundState(true, true, true);
                }
                if (firePressed && currentScreen.selected == 1) {
                    currentScreen.setAction(4);
                    break;
                }
                if (firePressed && currentScreen.selected == 4) {
                    currentScreen.popState();
                }
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 3: {
                // Splash sequence: each phase ends at a fixed frame (20, 40, 160) or on a key
                // press during that phase, and frameCount is set to the phase's end so later
                // timing is unchanged. Each backdrop is released before the next one loads.
                boolean pressed = holdCount == 1 && key != -1000;
                if (frameCount != 20 && (phase != 0 || !pressed)) {
                    if (frameCount != 40 && (phase != 1 || !pressed)) {
                        if (frameCount != 160 && (phase != 2 || !pressed)) {
                            break;
                        }
                        bgScreen.backdrop = null;
                        GameLogic.freeMemory();
                        GameLogic.refreshAchievements(false);
                        exitScreen(true);
                        break;
                    }
                    frameCount = 40;
                    bgScreen.backdrop = null;
                    GameLogic.freeMemory();
                    bgScreen.backdrop = MidGame.loadImage(3);
                    phase = 2;
                    break;
                }
                frameCount = 20;
                phase = 1;
                bgScreen.backdrop = null;
                GameLogic.freeMemory();
                bgScreen.backdrop = MidGame.loadImage(2);
                break;
            }
            case 4: {
                if (wasHidden) {
                    MidGame.playSoundEffect(0);
                }
                int command = currentScreen.applyCommand(key, holdCount);
                if (command != -1) {
                    handleCommand(command);
                }
                // On the main menu, fire activates node 2's action, is ignored on node 4 and
                // closes any other node.
                if (firePressed) {
                    if (currentScreen.selected != 2) {
                        if (currentScreen.selected != 4) {
                            currentScreen.popState();
                        }
                        break;
                    }
                    currentScreen.setAction(4);
                }
                break;
            }
            case 5:
                // On the bio, fire leaves for fighter select unless reached from the story; back
                // loads the fighters on screen 105 with six bar steps.
                if (firePressed && !fromStory) {
                    exitScreen(true);
                    currentScreen.applyMove(3, 0, false);
                    goToScreen(9);
                    if (gameMode == 5) {
                        GameLogic.handleAction(20);
                    }
                }
                if (backPressed) {
                    goToScreen(105);
                    barBase = 0;
                    barDivisor = 6;
                }
                break;
            case 6:
                if (wasHidden) {
                    MidGame.playSoundEffect(soundId);
                }
                // Round intro: the blinds open one step per tick and fire pauses the game.
                if (graceTimer > 0) {
                    graceTimer--;
                }
                if (firePressed) {
                    pauseGame();
                    return;
                }
                // Entering with phase 0 sets phase 1 and restarts frameCount, since startRound
                // switches here without resetting the frame; on the next tick the fighters are put
                // in state 0.
                if (phase != 0) {
                    if (frameCount <= 1) {
                        playerSide.setState(0);
                        enemySide.setState(0);
                    }
                    playerSide.tickAnimation();
                    enemySide.tickAnimation();
                    GameLogic.updateEffects(frameStep);
                    updateFrameRate();
                    // Intro phases follow the frame: 1 until frame 24, 2 until 42, 3 until 54,
                    // then the fight starts on screen 60; mode 1 starts the fight at once.
                    if (gameMode != 1) {
                        if (frameCount >= 24) {
                            if (frameCount >= 42) {
                                if (frameCount < 54) {
                                    phase = 3;
                                    break;
                                }
                                goToScreen(60);
                                break;
                            }
                            phase = 2;
                            break;
                        }
                        phase = 1;
                        break;
                    }
                    goToScreen(60);
                    break;
                }
                phase = 1;
                frameCount = 0;
                break;
            case 7: {
                // When the round ended on time, every cue in this state happens four frames later.
                int frame = frameCount;
                if (countdown <= 0) {
                    frame -= 4;
                }
                // On the first frame the round loser goes to state 0 and the winner plays 21 or
                // 60, or 0 after a time-out.
                if (frame == 1) {
                    MidGame side;
                    int state;
                    if (matchResult != 0) {
                        enemySide.setState(0);
                        side = playerSide;
                        if (countdown > 0) {
                            state = 21;
                        } else {
                            state = 0;
                        }
                    } else {
                        playerSide.setState(0);
                        side = enemySide;
                        if (countdown > 0) {
                            state = 60;
                        } else {
                            state = 0;
                        }
                    }
                    side.setState(state);
                }
                // From frame 36 the final poses are set once, guarded by the loser's state, and
                // the winner's pose is added only after a time-out.
                if (frame >= 36) {
                    if (matchResult != 0) {
                        if (enemySide.state != 59) {
                            if (countdown <= 0) {
                                playerSide.setState(22);
                            }
                            enemySide.setState(59);
                        }
                    } else if (playerSide.state != 20) {
                        playerSide.setState(20);
                        if (countdown <= 0) {
                            enemySide.setState(61);
                        }
                    }
                }
                playerSide.tickAnimation();
                enemySide.tickAnimation();
                GameLogic.updateEffects(frameStep);
                updateFrameRate();
                // Round-end phases follow the frame: 0 until 12, 1 until 30, 2 until 46, blinds
                // closing until 51, and the round is resolved at 51.
                if (frameCount >= 12) {
                    if (frameCount >= 30) {
                        if (frameCount >= 46) {
                            if (frameCount >= 51) {
                                stunTimer = 0;
                                if (gameMode != 3) {
                                    MidGame.stopSound();
                                }
                                phase = 0;
                                // Round totals go to GameLogic: accumulateTotals after a won round
                                // and decayTotals after a lost one.
                                if (matchResult != 0) {
                                    if (matchResult == 1) {
                                        GameLogic.decayTotals();
                                    }
                                } else {
                                    GameLogic.accumulateTotals();
                                }
                                // two rounds decided for either side ends the match
                                if ((matchScore & 0x22) != 0) {
                                    if ((matchScore & 0x20) != 0) {
                                        outcome = 1;
                                        if (gameMode != 3) {
                                            if (gameMode != 2) {
                                                if (gameMode == 0) {
                                                    comboCount = 0;
                                                    // practiceStreak and storyStreak run negative for losing
                                                    // streaks: a positive streak resets to 0 before the
                                                    // decrement, so a loss after three wins gives -1.
                                                    if (practiceStreak > 0) {
                                                        practiceStreak = 0;
                                                    }
                                                    practiceStreak--;
                                                }
                                            } else {
                                                hits++;
                                                tally++;
                                                comboCount = 0;
                                                if (storyStreak > 0) {
                                                    storyStreak = 0;
                                                }
                                                storyStreak--;
                                            }
                                        } else {
                                            GameLogic.updateScore();
                                        }
                                    } else {
                                        outcome = 0;
                                        attempts++;
                                        if (gameMode != 3) {
                                            GameLogic.updateScore();
                                        }
                                        GameLogic.checkAchievements(selectedIndex);
                                    }
                                    int music;
                                    if (outcome == 1) {
                                        music = 6;
                                    } else {
                                        music = 7;
                                    }
                                    // Music 6 follows a lost match and 7 a won one; mode 3 plays
                                    // only the loss music.
                                    if (music == 6 || gameMode != 3) {
                                        MidGame.loadMidi(music);
                                        MidGame.requestSound(music);
                                    }
                                    // The match result is saved before the jingle and
                                    // GameLogic.finishRound.
                                    saveRecord();
                                    int jingle;
                                    if (outcome == 1) {
                                        jingle = 20;
                                    } else {
                                        jingle = 19;
                                    }
                                    MidGame.requestSound(jingle);
                                    GameLogic.finishRound();
                                    break;
                                }
                                // When neither side has won the match, the next round is set up
                                // and roundsPlayed rises, so startRound goes straight to the intro
                                // screen.
                                GameLogic.prepareBattle();
                                resetCounters();
                                roundsPlayed++;
                                startRound();
                                break;
                            }
                            if (graceTimer < 5) {
                                graceTimer++;
                            }
                            break;
                        }
                        phase = 2;
                        break;
                    }
                    phase = 1;
                    break;
                }
                phase = 0;
                break;
            }
            case 8: {
                // Pause menu: fire on node 5 becomes command 4 (resume), otherwise it closes the
                // node. The repaint is forced at once so the change is visible before the command
                // runs.
                int command = currentScreen.applyCommand(key, holdCount);
                if (firePressed) {
                    if (currentScreen.selected == 5) {
                        command = 4;
                    } else {
                        currentScreen.popState();
                    }
                    repaint();
                    serviceRepaints();
                }
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 9: {
                if (wasHidden) {
                    MidGame.playSoundEffect(0);
                }
                if (firePressed) {
                    exitToScreen(true, false);
                }
                int command = currentScreen.applyCommand(key, holdCount);
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 15:
                // Results screen: back, on its first tick only, commits the round stats. Pending
                // unlocks are shown before play continues; the lite version resets instead.
                if (backPressed && holdCount == 1) {
                    commitRoundStats();
                    if (!liteVersion) {
                        if (unlockBits != 0L) {
                            setFont(1, 2);
                            // Each unlock owns three text entries from 175; for unlock index 2 the
                            // title is 182 and the body 183.
                            drawTitle(textTable[175 + firstUnlockIndex() * 3 + 1], screenWidth - margin);
                            layoutText(textTable[175 + firstUnlockIndex() * 3 + 2], screenWidth - margin, 1);
                            goToScreen(18);
                            break;
                        }
                        if (gameMode != 0 && gameMode != 5) {
                            GameLogic.advanceTurn();
                            break;
                        }
                        GameLogic.nextOpponent();
                        break;
                    }
                    GameLogic.resetCanvas();
                }
                break;
            case 16: {
                int command = currentScreen.applyCommand(key, holdCount);
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 18:
                if (wasHidden) {
                    MidGame.playSoundEffect(0);
                }
                if (backPressed && holdCount == 1) {
                    // clear the lowest pending unlock bit
                    int bit = 0;
                    long mask = 1L;
                    while (bit < 27) {
                        if ((unlockBits & mask) == mask) {
                            unlockBits -= mask;
                            break;
                        }
                        bit++;
                        mask <<= 1;
                    }
                    // After clearing a bit the next unlock is shown; when none are left, node 19
                    // returns to the main menu and other nodes continue the match flow by mode.
                    if (unlockBits != 0L) {
                        setFont(1, 2);
                        drawTitle(textTable[175 + firstUnlockIndex() * 3 + 1], screenWidth - margin);
                        layoutText(textTable[175 + firstUnlockIndex() * 3 + 2], screenWidth - margin, 1);
                        goToScreen(18);
                    } else {
                        if (currentScreen.selected != 19) {
                            if (gameMode != 0 && gameMode != 5) {
                                GameLogic.advanceTurn();
                                break;
                            }
                            GameLogic.nextOpponent();
                            break;
                        }
                        goToScreen(4);
                    }
                }
                break;
            // Startup loader: each step raises loadStep and repaints at once so the bar moves
            // while the blocking work runs. State 0 set 22 steps, and at most 21 are counted
            // before loadStep becomes -1.
            case 20: {
                System.arraycopy("fps :     ".toCharArray(), 0, fpsText, 0, 6);
                loadStep++;
                repaintNow();
                String language = midlet.getAppProperty("language");
                // A two-letter language property forces the default language, which later sets
                // lastProfile to 0.
                if (language != null && language.length() == 2) {
                    langOverride = true;
                }
                if (langOverride) {
                    GameLogic.forceDefaultLanguage = true;
                }
                GameLogic.loadSettings(midlet);
                loadStep++;
                repaintNow();
                String demo = midlet.getAppProperty("UNITYDEMOMODE");
                if (demo != null && demo.equals("Y")) {
                    liteVersion = true;
                }
                loadStep++;
                repaintNow();
                boolean catalogSupported = true;
                String platform = System.getProperty("microedition.platform");
                // The catalog URL is read only when the platform string does not start with the
                // prefix checked here.
                if (platform != null && platform.startsWith("Nokia6600/3")) {
                    catalogSupported = false;
                }
                if (catalogSupported) {
                    catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                }
                loadStep++;
                repaintNow();
                // Order matters: the menus are built before the save is read, because resetSave
                // and GameLogic.saveProgress update items of currentScreen.
                bgScreen = new MidGame(false);
                loadStep++;
                repaintNow();
                currentScreen = new MidGame(false, false, false);
                loadStep++;
                repaintNow();
                GameLogic.buildMainMenu(currentScreen);
                loadStep++;
                repaintNow();
                GameLogic.buildAchievementsMenu(currentScreen);
                loadStep++;
                repaintNow();
                sprites = MidGame.loadFrameData("/co", 4);
                loadStep++;
                repaintNow();
                GameLogic.loadMenuImages();
                loadStep++;
                repaintNow();
                MidGame.loadFontTables();
                loadStep++;
                repaintNow();
                MidGame.reloadImage(47);
                loadStep++;
                repaintNow();
                MidGame.reloadImage(4);
                loadStep++;
                repaintNow();
                boolean loaded;
                // The store is opened read-only, so a missing store, or a record that can't be
                // read, leaves loaded false and resetSave builds and writes fresh defaults.
                load: {
                    RecordStore store;
                    try {
                        store = RecordStore.openRecordStore("PF_STATUS", false);
                    } catch (RecordStoreNotFoundException e) {
                        loaded = false;
                        break load;
                    } catch (Exception e) {
                        loaded = false;
                        break load;
                    }
                    try {
                        // Bytes 0 and 1 hold the profile and the sound flag, so field data starts
                        // at offset 2.
                        int pos = 0 + 1 + 1;
                        store.getRecord(1, recordBuffer, 0);
                        GameLogic.lastProfile = recordBuffer[0];
                        MidGame.soundEnabled = recordBuffer[1] != 0;
                        long bits = 0L;
                        int i = 0;
                        while (i < 8) {
                            // achievements is stored little-endian over 8 bytes, unlike the 4-byte
                            // fields below which are big-endian.
                            bits += (long) (recordBuffer[pos] & 0xff) << i * 8;
                            i++;
                            pos++;
                        }
                        achievements = bits;
                        // One-byte fields are read without masking and stay signed, so they range
                        // from -128 to 127; a negative storyStreak is restored.
                        storedStageWins = recordBuffer[pos];
                        pos++;
                        storedBonusLevel = recordBuffer[pos];
                        pos++;
                        storedShieldTicks = recordBuffer[pos];
                        pos++;
                        storedFireCount = recordBuffer[pos];
                        pos++;
                        // Four-byte fields are big-endian and masked so bytes don't sign-extend;
                        // bytes 0, 0, 1, 44 give 300.
                        storedSavedScore = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        storedSavedScore += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        storedSavedScore += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        storedSavedScore += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        storedUnsentScore = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        storedUnsentScore += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        storedUnsentScore += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        storedUnsentScore += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        storedUnsentSurvival = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        storedUnsentSurvival += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        storedUnsentSurvival += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        storedUnsentSurvival += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        recordTimeC = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        recordTimeC += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        recordTimeC += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        recordTimeC += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        storyStreak = recordBuffer[pos];
                        pos++;
                        storedTier = recordBuffer[pos];
                        pos++;
                        storedSavedStageWins = recordBuffer[pos];
                        pos++;
                        GameLogic.currentStage = recordBuffer[pos];
                        pos++;
                        GameLogic.maxLevelReached = recordBuffer[pos];
                        pos++;
                        if (highScores == null) {
                            highScores = new int[10];
                        }
                        for (int slot = 0; slot < 10; slot++) {
                            highScores[slot] = (recordBuffer[pos] & 0xff) << 24;
                            pos++;
                            highScores[slot] += (recordBuffer[pos] & 0xff) << 16;
                            pos++;
                            highScores[slot] += (recordBuffer[pos] & 0xff) << 8;
                            pos++;
                            highScores[slot] += (recordBuffer[pos] & 0xff) << 0;
                            pos++;
                        }
                        totalCombo = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        totalCombo += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        totalCombo += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        totalCombo += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        GameLogic.bestTime = (recordBuffer[pos] & 0xff) << 24;
                        pos++;
                        GameLogic.bestTime += (recordBuffer[pos] & 0xff) << 16;
                        pos++;
                        GameLogic.bestTime += (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        GameLogic.bestTime += (recordBuffer[pos] & 0xff) << 0;
                        pos++;
                        score = (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        score += recordBuffer[pos] & 0xff;
                        pos++;
                        totalBonus = (recordBuffer[pos] & 0xff) << 8;
                        pos++;
                        totalBonus += recordBuffer[pos] & 0xff;
                        pos++;
                        storedSavedBonusLevel = recordBuffer[pos];
                        pos++;
                        reserve = 0;
                        tally = recordBuffer[pos];
                        pos++;
                        storedUnsentTier = recordBuffer[pos];
                        pos++;
                        levelB = recordBuffer[pos];
                        pos++;
                        levelC = recordBuffer[pos];
                        pos++;
                        levelD = recordBuffer[pos];
                        pos++;
                        levelE = recordBuffer[pos];
                        pos++;
                        // The story run and the unsent uploads come back from the slots saveRecord
                        // put them in.
                        stageWins = storedStageWins;
                        bonusLevel = storedBonusLevel;
                        shieldTicks = storedShieldTicks;
                        fireCount = storedFireCount;
                        currentTier = storedTier;
                        savedStageWins = storedSavedStageWins;
                        savedBonusLevel = storedSavedBonusLevel;
                        unsentTier = storedUnsentTier;
                        savedScore = storedSavedScore;
                        unsentScore = storedUnsentScore;
                        unsentSurvival = storedUnsentSurvival;
                        byte nameLength = recordBuffer[pos];
                        pos++;
                        // A new save writes name length 0, which is read as a one-character name
                        // so playerName is never empty.
                        if (nameLength == 0) {
                            nameLength = 1;
                        }
                        GameLogic.playerName = new char[nameLength];
                        for (int c = 0; c < nameLength; c++) {
                            // Each name character was saved as one byte, so only its low 8 bits
                            // come back.
                            GameLogic.playerName[c] = (char) recordBuffer[pos];
                            pos++;
                        }
                        store.closeRecordStore();
                        loaded = true;
                    } catch (Exception e) {
                        loaded = false;
                        try {
                            store.closeRecordStore();
                        } catch (Exception e2) {
                        }
                    }
                }
                if (!loaded) {
                    resetSave();
                }
                loadStep++;
                repaintNow();
                if (!liteVersion) {
                    GameLogic.saveProgress(currentScreen);
                }
                loadStep++;
                repaintNow();
                GameLogic.createEffectPanel();
                loadStep++;
                repaintNow();
                // The fighters are created last and linked to each other as opponents; screens
                // lists the player first.
                playerSide = new MidGame(0);
                loadStep++;
                repaintNow();
                enemySide = new MidGame(1);
                loadStep++;
                repaintNow();
                screens = new MidGame[2];
                screens[0] = playerSide;
                screens[1] = enemySide;
                playerSide.opponent = enemySide;
                enemySide.opponent = playerSide;
                setFont(0, 4);
                goToScreen(1);
                if (GameLogic.forceDefaultLanguage) {
                    GameLogic.lastProfile = 0;
                }
                // A known profile skips the language menu: the text table loads now and the sound
                // menu is prepared unless storage is full.
                if (GameLogic.lastProfile != -1) {
                    currentScreen.applyMove(1, 0, true);
                    loadStep++;
                    repaintNow();
                    reloadText();
                    loadStep++;
                    repaintNow();
                    if (!storageFull) {
                        showSoundMenu();
                    }
                    loadStep++;
                    repaintNow();
                }
                loadStep = -1;
                repaintNow();
                // A full store shows the notice on screen 122 after loading, laid out from text
                // 387.
                if (storageFull && GameLogic.lastProfile != -1) {
                    goToScreen(122);
                    setFont(0, 2);
                    drawTitle(textTable[387], barWidth);
                }
                break;
            }
            // Stage loader: frees fight images, reloads them for the chosen variant, loads both
            // fighters and the backdrop, and raises phase at each step for the loading bar.
            // Variants 0 to 2 take ten steps, matching the ten bar steps loadStage sets for stages
            // 1 and 2.
            case 21: {
                resetRound();
                phase++;
                repaintNow();
                phase++;
                repaintNow();
                MidGame.images[43] = null;
                MidGame.images[43] = null;
                MidGame.images[43] = null;
                MidGame.images[12] = null;
                MidGame.images[12] = null;
                MidGame.images[44] = null;
                MidGame.images[48] = null;
                MidGame.images[12] = null;
                MidGame.images[12] = null;
                GameLogic.freeMemory();
                // Variant 1 loads image 43 before 12; variants 0 and 2 the other way round. Other
                // variants load neither here.
                switch (variant) {
                    case 1:
                        phase++;
                        repaintNow();
                        MidGame.reloadImage(43);
                        MidGame.reloadImage(12);
                        phase++;
                        repaintNow();
                        break;
                    case 0:
                    case 2:
                        MidGame.reloadImage(12);
                        phase++;
                        repaintNow();
                        MidGame.reloadImage(43);
                        phase++;
                        repaintNow();
                        break;
                    default:
                        break;
                }
                MidGame.reloadImage(44);
                phase++;
                repaintNow();
                MidGame.reloadImage(48);
                phase++;
                repaintNow();
                MidGame.reloadImage(12);
                phase++;
                repaintNow();
                GameLogic.prepareBattle();
                phase++;
                repaintNow();
                // Menu images are freed before the fighter sprite data loads to make room.
                bgScreen.backdrop = null;
                MidGame.images[2] = null;
                MidGame.images[3] = null;
                MidGame.images[1] = null;
                MidGame.images[12] = null;
                GameLogic.freeMemory();
                bgScreen.loadSpriteData("/pl", playerSide);
                // Modes other than 0 and 5 set the enemy through GameLogic.updateFace; otherwise
                // the enemy's level data is chosen by the fighter letter for selectedIndex.
                if (gameMode != 0 && gameMode != 5) {
                    GameLogic.updateFace(gameMode);
                } else {
                    enemySide.loadLevelData(new StringBuffer().append("/").append(alphabet[selectedIndex]).toString());
                }
                bgScreen.loadSpriteData(new StringBuffer().append("/o").append(enemySide.nameChars[0]).toString(), enemySide);
                GameLogic.resetEffect();
                GameLogic.loadBackgroundImage();
                setFont(1, 2);
                int width = screenWidth * 95 / 100;
                drawTitle(textTable[71 + selectedIndex * 5], width);
                phase++;
                repaintNow();
                resetCounters();
                phase++;
                repaintNow();
                phase = 0;
                // Stage 1 goes to the bio with the round music queued and any held key dropped;
                // other stages go to GameLogic.startStage. Both return after counting the frame
                // themselves.
                switch (nextStage) {
                    case 1:
                        MidGame.loadMidi(1);
                        MidGame.requestSound(1);
                        MidGame.requestSound(21);
                        pressedKey = -1000;
                        pendingKey = pressedKey;
                        keyHeld = false;
                        goToScreen(5);
                        frameCount++;
                        return;
                    default:
                        GameLogic.startStage(nextStage);
                        frameCount++;
                        return;
                }
            }
            case 23:
                if (wasHidden) {
                    MidGame.playSoundEffect(0);
                }
                // Fire leaves the text page and copies pendingScreen at once, so this tick already
                // continues on the menu screen.
                if (firePressed) {
                    if (altText != null) {
                        altText = null;
                        GameLogic.freeMemory();
                    }
                    exitToScreen(true, false);
                    screenState = pendingScreen;
                    break;
                }
                // Keys 2 and 8 scroll the page one line.
                setOffset(key);
                break;
            // Fight loop: advances the round clock, animates both fighters, turns the player's key
            // into an action, settles hits between the sides, then applies the chosen states and
            // effects. The results of tickAnimation drive most of the decisions below.
            case 60: {
                if (wasHidden) {
                    MidGame.playSoundEffect(soundId);
                }
                if (firePressed) {
                    pauseGame();
                    return;
                }
                // Mode 3 measures time by counting ticks outside hit-stop instead of running down
                // the clock.
                if (gameMode == 3 && stunTimer <= 0) {
                    roundTicks++;
                    runTicks++;
                }
                roundElapsed = (gameMode == 6 ? 360 : 720) - countdown;
                if (gameMode != 1 && gameMode != 3 && !frozen && stunTimer <= 0 && --countdown < 0) {
                    // time is up: the side with less health left loses
                    int result;
                    // Health is compared as whole percentages: 45 of 100 (45) against 60 of 120
                    // (50) gives 1. Ties and mode 6 always give 1.
                    if (playerSide.health * 100 / playerSide.maxHealth > enemySide.health * 100 / enemySide.maxHealth && gameMode != 6) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    setOutcome(result);
                }
                GameLogic.updateEffects(frameStep);
                // While guarding in state 14, releasing key 4 drops bonusLevel to 0 before the
                // decrement, and holding it counts down from the 4 the guard press set.
                if (playerSide.state == 14) {
                    if (key != 52) {
                        playerSide.bonusLevel = 0;
                    }
                    playerSide.bonusLevel--;
                }
                int playerResult = playerSide.tickAnimation();
                int enemyResult = 0;
                actionPending = false;
                actionCode = 0;
                // The enemy does not animate while the player is in a move action, so the move
                // plays out against a still opponent.
                if (!MidGame.isMoveAction(playerSide.action)) {
                    enemyResult = enemySide.tickAnimation();
                }
                boolean enemyReacts = false;
                int enemyAction = 0;
                // A result of 5 from either side ends the round; when it comes from the player,
                // the player's health is set to 0 and the round is lost.
                if (gameMode != 1 && (playerResult == 5 || enemyResult == 5)) {
                    int result;
                    if (playerResult == 5) {
                        playerSide.health = 0;
                        result = 1;
                    } else {
                        result = 0;
                    }
                    setOutcome(result);
                }
                if (playerResult != 1) {
                    if (playerResult != 3) {
                        if (playerResult != 4) {
                            if (playerResult == 0) {
                                if (gameMode != 5) {
                                    // Stamina comes back only while the player is idle, guarding,
                                    // tired or exhausted: 1 point every 6 ticks, plus 2 per tick
                                    // while recovering, up to 100, and reaching 100 ends the
                                    // recovery.
                                    if (MidGame.isIdle(playerSide) || playerSide.state == 22 || playerSide.state == 14 || playerSide.exhaustTimer > 0
                                            || playerSide.recovering) {
                                        playerSide.staminaTimer--;
                                        if (playerSide.exhaustTimer > 0) {
                                            playerSide.exhaustTimer--;
                                            if (playerSide.exhaustTimer == 0) {
                                                playerSide.recovering = true;
                                            }
                                        }
                                        if (playerSide.staminaTimer <= 0) {
                                            playerSide.stamina++;
                                            playerSide.staminaTimer = 6;
                                            if (playerSide.stamina > 100) {
                                                playerSide.stamina = 100;
                                            }
                                        }
                                        if (playerSide.recovering) {
                                            playerSide.stamina += 2;
                                            if (playerSide.stamina > 100) {
                                                playerSide.stamina = 100;
                                                playerSide.recovering = false;
                                            }
                                        }
                                    }
                                } else {
                                    GameLogic.tickPanels();
                                }
                                if (gameMode == 1) {
                                    key = GameLogic.filterKey(key);
                                }
                                // Attack keys 2 and 6 need stamina and a state other than 22. If
                                // the fighter is busy, a follow-up action is queued, otherwise one
                                // of two actions starts now; the choice is random either way.
                                if (playerSide.canAttack()) {
                                    switch (key) {
                                        case 50:
                                            if (holdCount == 1 && playerSide.stamina > 0 && playerSide.state != 22) {
                                                if (MidGame.isBusy(playerSide)) {
                                                    if (GameLogic.randomBelow(100) < 50) {
                                                        playerSide.queuedAction = 2;
                                                        break;
                                                    }
                                                    playerSide.queuedAction = 4;
                                                    break;
                                                }
                                                actionPending = true;
                                                if (GameLogic.randomBelow(100) < 50) {
                                                    actionCode = 1;
                                                } else {
                                                    actionCode = 3;
                                                }
                                            }
                                            break;
                                        case 52:
                                            if (holdCount == 1) {
                                                actionPending = true;
                                                actionCode = 14;
                                                playerSide.bonusLevel = 4;
                                                playerSide.guarding = true;
                                            }
                                            break;
                                        case 53:
                                            // Key 5 spends a full power bar of 100 on action 9,
                                            // and is refused while in states 22, 24 and 25 or
                                            // while exhausted.
                                            if (holdCount == 1 && playerSide.power >= 100 && playerSide.state != 22
                                                    && playerSide.state != 24 && playerSide.state != 25 && !playerSide.exhausted) {
                                                actionPending = true;
                                                actionCode = 9;
                                                playerSide.power = 0;
                                            }
                                            break;
                                        case 54:
                                            if (holdCount == 1 && playerSide.stamina > 0 && playerSide.state != 22) {
                                                if (MidGame.isBusy(playerSide)) {
                                                    if (GameLogic.randomBelow(100) < 50) {
                                                        playerSide.queuedAction = 6;
                                                        break;
                                                    }
                                                    playerSide.queuedAction = 8;
                                                    break;
                                                }
                                                actionPending = true;
                                                if (GameLogic.randomBelow(100) >= 50) {
                                                    actionCode = 7;
                                                } else {
                                                    actionCode = 5;
                                                }
                                            }
                                            break;
                                        case 56:
                                            actionPending = true;
                                            actionCode = 15;
                                            break;
                                        default:
                                            // With no action key, a tired fighter with less than
                                            // 20 stamina goes to state 22; otherwise a fighter in
                                            // any non-idle state that is not busy returns to 0.
                                            if (!playerSide.recovering && playerSide.exhaustTimer <= 0 || playerSide.state == 22
                                                    || playerSide.stamina >= 20) {
                                                if (!MidGame.isIdle(playerSide) && playerSide.state != 22 && !MidGame.isBusy(playerSide)) {
                                                    actionPending = true;
                                                    actionCode = 0;
                                                }
                                                break;
                                            }
                                            actionPending = true;
                                            actionCode = 22;
                                            break;
                                    }
                                } else if (enemySide.state == 65) {
                                    playerSide.queuedAction = 0;
                                }
                            }
                        } else {
                            actionPending = true;
                            actionCode = 0;
                        }
                    } else {
                        // A result of 3 clears any queued action, starts the tired state 22, and
                        // sets a 36-tick exhaustion timer before recovery begins.
                        playerSide.queuedAction = 0;
                        actionPending = true;
                        actionCode = 22;
                        playerSide.exhaustTimer = 36;
                    }
                } else {
                    // A result of 1 ends the player's action; finishing state 10 counts one bonus
                    // hit per start.
                    actionPending = true;
                    if (playerSide.state == 10 && playerSide.started) {
                        roundBonus++;
                        playerSide.started = false;
                    }
                    // A finished move stuns the enemy unless it was blocking in state 54 or 55; in
                    // mode 5 it stuns only when enemy energy has reached maxSpeed.
                    if (MidGame.isMoveAction(playerSide.state) && enemySide.state != 54 && enemySide.state != 55 && gameMode != 5 && enemySide.health > 0) {
                        enemySide.stamina = 0;
                        enemySide.stun(4);
                    } else if (MidGame.isMoveAction(playerSide.state) && enemySide.state != 54 && enemySide.state != 55 && gameMode == 5
                            && enemySide.energy >= enemySide.maxSpeed) {
                        enemySide.energy = enemySide.maxSpeed;
                        enemySide.stun(4);
                        addPressure(5);
                    }
                    // The next action is a queued one if any, else action 15 after states 16 and
                    // 17, else idle 0, or tired 22 when low on stamina.
                    if (playerSide.queuedAction != 0 && playerSide.queuedAction > 0) {
                        actionCode = playerSide.queuedAction;
                        playerSide.queuedAction = 0;
                    } else if (playerSide.state != 17 && playerSide.state != 16) {
                        if (!playerSide.recovering && playerSide.exhaustTimer <= 0 || playerSide.stamina >= 20) {
                            actionCode = 0;
                        } else {
                            actionCode = 22;
                        }
                    } else {
                        actionCode = 15;
                    }
                }
                if (enemyResult != 1) {
                    // A result of 6 from the enemy gives its AI new level data and a reaction, and
                    // sets the player's entryCount to guardPercent of the enemy's; 40% of 5 gives
                    // 2, with a minimum of 1.
                    if (enemyResult == 6 && playerSide.state != 24) {
                        playerSide.hitStreak = 0;
                        if (gameMode != 1) {
                            if (gameMode == 3) {
                                enemySide.loadRandomLevel();
                            } else {
                                enemySide.loadLevelTimed();
                            }
                            enemyReacts = true;
                            enemyAction = enemySide.nextReaction();
                            playerSide.entryCount = enemySide.guardPercent * enemySide.entryCount / 100;
                            if (playerSide.entryCount < 1) {
                                playerSide.entryCount = 1;
                            }
                        } else {
                            enemyReacts = true;
                            enemyAction = GameLogic.tutorialReaction(true, true);
                        }
                    }
                } else {
                    enemyReacts = true;
                    if (gameMode != 1) {
                        enemyAction = enemySide.nextReaction();
                    } else {
                        enemyAction = GameLogic.tutorialReaction(false, true);
                    }
                }
                // A result of 2 means a hit landed; the branches cover a trade, a hit by the
                // player only, and a hit by the enemy only.
                if (playerResult == 2 || enemyResult == 2) {
                    if (playerResult == 2 && enemyResult == 2) {
                        // both sides landed a hit in the same frame
                        actionPending = true;
                        enemyReacts = true;
                        // A trade counts under the player's action type; the player takes
                        // damageAmount and 10 stamina, or gains energy in mode 5, and the enemy
                        // takes roundPayout.
                        if (!MidGame.isSlideAction(playerSide.action)) {
                            if (!MidGame.isChargeAction(playerSide.action)) {
                                enemyAction = 56;
                                roundBonus++;
                            } else {
                                roundMisses++;
                                enemyAction = 57;
                            }
                        } else {
                            roundHits++;
                            enemyAction = 56;
                        }
                        if (!MidGame.isWalkAction(enemySide.action)) {
                            actionCode = 19;
                        } else {
                            actionCode = 18;
                        }
                        enemySide.started = false;
                        enemySide.onHit();
                        MidGame.requestSound(25);
                        if (gameMode != 1) {
                            if (gameMode == 5) {
                                playerSide.energy += damageAmount();
                            } else {
                                playerSide.health -= damageAmount();
                                playerSide.stamina -= 10;
                            }
                        } else {
                            suppressSfx = true;
                            playerSide.stamina -= 10;
                        }
                        int payout = roundPayout();
                        addPressure(5);
                        if (gameMode != 1) {
                            if (gameMode == 5) {
                                enemySide.energy += payout;
                            } else {
                                enemySide.health -= payout;
                            }
                            MidGame.requestSound(24);
                        } else if (payout != 0) {
                            GameLogic.tutorialHit();
                            MidGame.requestSound(24);
                        }
                        pendingScore = 0;
                    } else if (playerResult == 2) {
                        // The enemy takes the hit when canTakeAction allows it, or blocks if it is
                        // blocking.
                        if (enemySide.canTakeAction(playerSide.action)) {
                            enemySide.onHit();
                            playerSide.hitStreak++;
                            enemyReacts = true;
                            if (!MidGame.isSlideAction(playerSide.action)) {
                                if (MidGame.isChargeAction(playerSide.action)) {
                                    enemyAction = 57;
                                    // Every comboLimit-th hit in a row switches the enemy's
                                    // stance; with comboLimit 3 this happens at hits 3 and 6.
                                    if (playerSide.hitStreak > 0 && enemySide.comboLimit > 0 && playerSide.hitStreak % enemySide.comboLimit == 0) {
                                        enemySide.switchStance(0);
                                    }
                                    roundMisses++;
                                } else {
                                    roundBonus++;
                                    enemyAction = 56;
                                }
                            } else {
                                enemyAction = 56;
                                if (playerSide.hitStreak > 0 && enemySide.comboLimit > 0 && playerSide.hitStreak % enemySide.comboLimit == 0) {
                                    enemySide.switchStance(1);
                                }
                                roundHits++;
                            }
                            int payout = roundPayout();
                            if (gameMode != 5) {
                                if (gameMode == 1) {
                                    if (payout != 0) {
                                        MidGame.requestSound(24);
                                        GameLogic.tutorialHit();
                                    }
                                } else {
                                    enemySide.health -= payout;
                                    MidGame.requestSound(24);
                                }
                            } else {
                                enemySide.energy += payout;
                                MidGame.requestSound(24);
                            }
                            addPressure(10);
                            if (gameMode != 5) {
                                // Outside mode 5 an enemy caught in neither an attack nor idle
                                // loses staminaCost, and at zero stamina it is stunned unless
                                // recoverTimer runs or a move is playing.
                                if (!MidGame.isAttackAction(enemySide.action) && !MidGame.isIdle(enemySide)) {
                                    enemySide.stamina -= enemySide.staminaCost;
                                }
                                if (enemySide.stamina <= 0 && enemySide.recoverTimer <= 0 && !MidGame.isMoveAction(playerSide.action) && enemySide.health > 0) {
                                    enemySide.stamina = 0;
                                    enemySide.stun(4);
                                    addPressure(5);
                                }
                            } else if (enemySide.energy >= enemySide.maxSpeed && !MidGame.isMoveAction(playerSide.state)) {
                                enemySide.energy = enemySide.maxSpeed;
                                enemySide.stun(4);
                                addPressure(5);
                            }
                        } else if (enemySide.isBlocking()) {
                            enemyReacts = true;
                            MidGame.requestSound(26);
                            if (MidGame.isChargeAction(playerSide.action)) {
                                enemyAction = 55;
                            } else {
                                enemyAction = 54;
                            }
                            playerSide.hitStreak = 0;
                            if (gameMode != 5) {
                                // A blocked hit costs the player 10 + (5 - penalty) * 2 stamina,
                                // 10 at stat 0 and 18 at stat 3, and a blocked move still deals a
                                // quarter of its payout.
                                playerSide.stamina -= 10 + (5 - penalties[playerSide.statIndex]) * 2;
                                if (MidGame.isMoveAction(playerSide.state) && gameMode != 1) {
                                    enemySide.health -= roundPayout() / 4;
                                }
                            }
                            // After a block the enemy counters with chance given by its cursor
                            // field, pushing action 18 onto the front of its queue when its AI
                            // cooldown has run out.
                            if (GameLogic.randomBelow(100) <= enemySide.cursor && enemySide.aiCooldown <= 0) {
                                if (enemySide.queueIndex > 0) {
                                    enemySide.queueIndex--;
                                }
                                enemySide.queue[enemySide.queueIndex] = 18;
                                enemySide.aiMode = 2;
                            }
                        }
                    } else if (playerSide.state != 14 && playerSide.state != 15 || playerSide.state == 14 && enemySide.state >= 39) {
                        actionPending = true;
                        if (!MidGame.isSpecialAction(enemySide.action)) {
                            actionCode = 18;
                        } else {
                            actionCode = 19;
                        }
                        enemySide.started = false;
                        MidGame.requestSound(25);
                        if (gameMode != 1 && gameMode != 5) {
                            playerSide.health -= damageAmount();
                            playerSide.stamina -= 10 + (5 - penalties[playerSide.statIndex]) * 2;
                            enemySide.hitStreak++;
                            // An aggressive enemy that lands three hits in a row stuns the player
                            // while the player is still alive.
                            if (enemySide.isAggressive() && enemySide.hitStreak > 2 && playerSide.health > 0) {
                                playerSide.queuedAction = 0;
                                playerSide.stun(4);
                            }
                        } else {
                            GameLogic.applyAnimation();
                        }
                    } else if (playerSide.state != 14) {
                        MidGame.requestSound(26);
                        actionPending = true;
                        if (!MidGame.isSpecialAction(enemySide.action)) {
                            actionCode = 17;
                        } else {
                            actionCode = 16;
                        }
                        enemySide.started = false;
                        enemySide.hitStreak++;
                        if (gameMode != 1) {
                            playerSide.health -= damageAmount() >> 1;
                        } else {
                            suppressSfx = true;
                        }
                        if (gameMode != 5) {
                            playerSide.stamina -= 5 + (5 - penalties[playerSide.statIndex]) * 2;
                        }
                    } else {
                        // A parry uses up one of the player's entries and gives 5 pressure.
                        playerSide.entryCount--;
                        enemySide.started = true;
                        addPressure(5);
                        GameLogic.updateCounters();
                    }
                }
                // Each side's exhaustion is announced once, after its delay has run out, and the
                // player's notice takes priority in a given tick.
                if (playerSide.exhausted && !playerSide.exhaustShown && playerSide.exhaustDelay <= 0) {
                    playerSide.exhaustDelay = 0;
                    playerSide.exhaustShown = true;
                    actionPending = true;
                    actionCode = 24;
                } else if (enemySide.exhausted && !enemySide.exhaustShown && enemySide.exhaustDelay <= 0) {
                    enemyReacts = true;
                    enemySide.exhaustDelay = 0;
                    enemySide.exhaustShown = true;
                    enemyAction = 65;
                }
                // States are applied only after all hit handling, so the last actionCode and
                // enemyAction chosen in this tick win.
                if (actionPending) {
                    playerSide.setState(actionCode);
                    GameLogic.spawnPlayerEffects(actionCode);
                }
                if (enemyReacts) {
                    enemySide.setState(enemyAction);
                    GameLogic.spawnEnemyEffects(enemyAction);
                }
                // The panel effect runs only while the enemy is in state 61 and is ended as soon
                // as it leaves that state.
                if (enemySide.state == 61 && markerId == -1) {
                    markerId = GameLogic.applyPanelAction(enemySide, 13, 34);
                }
                if (enemySide.state != 61 && markerId != -1) {
                    GameLogic.runEffect(markerId);
                    markerId = -1;
                }
                // Starting a move triggers 25 ticks of hit-stop and slow motion: step 4 for 16
                // ticks.
                if (actionPending && MidGame.isMoveAction(actionCode)) {
                    MidGame.requestSound(23);
                    stunTimer = 25;
                    setFrameRate(4, 16);
                }
                if (stunTimer > 0) {
                    stunTimer--;
                }
                updateFrameRate();
                // The enemy is drawn on top during its walk, special and turn actions by starting
                // paintGame at index 0; otherwise the player is drawn on top.
                int enemyState = enemySide.state;
                MidGame.drawOrder = 1;
                if (!MidGame.isWalkAction(enemyState) && !MidGame.isSpecialAction(enemyState) && !MidGame.isTurnAction(enemyState)) {
                    break;
                }
                MidGame.drawOrder = 0;
                break;
            }
            // Fighter image loader: frees menu images, loads both fighters' image sets, then
            // starts the round, raising phase twice for the bar.
            case 105:
                enemySide.queueIndex = 0;
                MidGame.images[12] = null;
                MidGame.images[46] = null;
                GameLogic.freeMemory();
                phase++;
                repaintNow();
                playerSide.loadFighterImages(true);
                enemySide.loadFighterImages(true);
                playerSide.loadFighterImages(false);
                enemySide.loadFighterImages(false);
                startRound();
                phase++;
                repaintNow();
                break;
            case 107:
                if (wasHidden) {
                    MidGame.playSoundEffect(0);
                }
                if (firePressed) {
                    GameLogic.returnToMenu();
                }
                break;
            case 110:
                if (wasHidden) {
                    MidGame.playSoundEffect(soundId);
                }
                // The first-round prompt waits for any first press before the intro.
                if (firstPress) {
                    goToScreen(6);
                }
                break;
            case 122:
                // After the storage-full notice, back shows the sound menu on the intro screen.
                if (backPressed && holdCount == 1) {
                    showSoundMenu();
                    goToScreen(1);
                }
                break;
            default:
                GameLogic.handleCommand(screenState, backPressed, firePressed, key, wasHidden);
                break;
        }
        // Every state that does not return early counts the frame here.
        frameCount++;
    }

    /**
     * Writes the save record in the layout the startup loader reads: a fixed 95-byte part followed
     * by the player name. Nothing is written once storageFull is set.
     */
    public final void saveRecord() {
        if (!storageFull) {
            failed: {
                try {
                    RecordStore store;
                    try {
                        // The store is created if missing; a full store on open goes straight to
                        // marking storage full.
                        store = RecordStore.openRecordStore("PF_STATUS", true);
                    } catch (RecordStoreFullException e) {
                        break failed;
                    }
                    try {
                        // An empty store gets a new record with an empty name; an existing one has
                        // record 1 overwritten.
                        boolean isNew = store.getNumRecords() == 0;
                        int pos = 0 + 1 + 1;
                        // The story run and the unsent uploads ride in record slots that nothing else
                        // reads, so the layout stays as it is.
                        storedStageWins = (byte) stageWins;
                        storedBonusLevel = (byte) bonusLevel;
                        storedShieldTicks = (byte) shieldTicks;
                        storedFireCount = (byte) fireCount;
                        storedTier = (byte) currentTier;
                        storedSavedStageWins = (byte) savedStageWins;
                        storedSavedBonusLevel = savedBonusLevel;
                        storedUnsentTier = unsentTier;
                        storedSavedScore = savedScore;
                        storedUnsentScore = unsentScore;
                        storedUnsentSurvival = unsentSurvival;
                        recordBuffer[0] = GameLogic.lastProfile;
                        int sound;
                        if (MidGame.soundEnabled) {
                            sound = 1;
                        } else {
                            sound = 0;
                        }
                        recordBuffer[1] = (byte) sound;
                        int i = 0;
                        while (i < 8) {
                            // Achievements go out least significant byte first, matching the
                            // loader.
                            recordBuffer[pos] = (byte) (achievements >> i * 8 & 255);
                            i++;
                            pos++;
                        }
                        recordBuffer[pos] = storedStageWins;
                        pos++;
                        recordBuffer[pos] = storedBonusLevel;
                        pos++;
                        recordBuffer[pos] = storedShieldTicks;
                        pos++;
                        recordBuffer[pos] = storedFireCount;
                        pos++;
                        recordBuffer[pos] = (byte) (storedSavedScore >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedSavedScore >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedSavedScore >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedSavedScore >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentScore >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentScore >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentScore >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentScore >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentSurvival >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentSurvival >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentSurvival >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (storedUnsentSurvival >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (recordTimeC >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (recordTimeC >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (recordTimeC >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (recordTimeC >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) storyStreak;
                        pos++;
                        recordBuffer[pos] = storedTier;
                        pos++;
                        recordBuffer[pos] = storedSavedStageWins;
                        pos++;
                        recordBuffer[pos] = (byte) GameLogic.currentStage;
                        pos++;
                        recordBuffer[pos] = (byte) GameLogic.maxLevelReached;
                        pos++;
                        for (int slot = 0; slot < 10; slot++) {
                            recordBuffer[pos] = (byte) (highScores[slot] >> 24 & 0xff);
                            pos++;
                            recordBuffer[pos] = (byte) (highScores[slot] >> 16 & 0xff);
                            pos++;
                            recordBuffer[pos] = (byte) (highScores[slot] >> 8 & 0xff);
                            pos++;
                            recordBuffer[pos] = (byte) (highScores[slot] >> 0 & 0xff);
                            pos++;
                        }
                        recordBuffer[pos] = (byte) (totalCombo >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (totalCombo >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (totalCombo >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (totalCombo >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (GameLogic.bestTime >> 24 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (GameLogic.bestTime >> 16 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (GameLogic.bestTime >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (GameLogic.bestTime >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (score >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (score >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (totalBonus >> 8 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) (totalBonus >> 0 & 0xff);
                        pos++;
                        recordBuffer[pos] = (byte) storedSavedBonusLevel;
                        pos++;
                        recordBuffer[pos] = (byte) tally;
                        pos++;
                        recordBuffer[pos] = (byte) storedUnsentTier;
                        pos++;
                        recordBuffer[pos] = (byte) levelB;
                        pos++;
                        recordBuffer[pos] = (byte) levelC;
                        pos++;
                        recordBuffer[pos] = (byte) levelD;
                        pos++;
                        recordBuffer[pos] = (byte) levelE;
                        pos++;
                        if (!isNew) {
                            recordBuffer[pos] = (byte) GameLogic.playerName.length;
                            pos++;
                            for (int c = 0; c < GameLogic.playerName.length; c++) {
                                recordBuffer[pos] = (byte) GameLogic.playerName[c];
                                pos++;
                            }
                        } else {
                            recordBuffer[pos] = 0;
                            pos++;
                        }
                        if (isNew) {
                            // Only the used length pos is written, not the whole buffer.
                            store.addRecord(recordBuffer, 0, pos);
                        } else {
                            store.setRecord(1, recordBuffer, 0, pos);
                        }
                        // On a normal write storageFull stays false, so later calls keep saving.
                        return;
                    } catch (RecordStoreFullException e) {
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    return;
                }
                // storageFull is set only when the store reports full; after that no further save
                // is attempted.
                storageFull = true;
                return;
            }
            storageFull = true;
        }
    }

    /**
     * Writes value in decimal right-aligned in digits cells ending at offset + digits - 1, filling
     * unused leading cells with spaces. With clear the whole array is blanked first. Cells past
     * the array end are dropped from the high side, so four cells show 12345 as 2345; 0 still
     * writes one digit.
     */
    public static final void writeNumber(char[] dest, int offset, int value, int digits, boolean clear) {
        int length = dest.length;
        if (length != 0) {
            if (clear) {
                for (int i = 0; i < dest.length; i++) {
                    dest[i] = ' ';
                }
            }
            if (offset + digits > length) {
                digits = length - offset;
            }
            int done = 0;
            int pos = offset + digits - 1;
            for (int i = 0; i < digits; i++) {
                if (done == 0) {
                    dest[pos] = (char) (value % 10 + 48);
                    value /= 10;
                } else {
                    dest[pos] = ' ';
                }
                pos--;
                if (value == 0) {
                    done = 1;
                }
            }
        }
    }

    /**
     * Draws the first count characters of text one glyph at a time. Each glyph is clipped to its
     * own cell and the whole font image is shifted under it; rows of the font image are stacked
     * glyphHeight apart. Returns the width measureLength gives, which includes one pixel of
     * spacing after each glyph.
     */
    public final int drawTextRun(Graphics graphics, char[] text, int count, int x, int y, int anchor) {
        if (count >= text.length) {
            count = text.length;
        }
        int width = measureLength(text, count);
        int drawX = alignX(x, width, anchor);
        int drawY = alignY(y, anchor);
        for (int i = 0; i < count; i++) {
            char ch = text[i];
            int row = glyphIndexOf(ch);
            int column = glyphIndex(ch, row);
            // Zero-width characters advance nothing, and characters without a glyph advance 5; a
            // space (code 32) is below the first row start of 33 in fonts 0 and 1, so it falls in
            // this case.
            if (column != -256) {
                if (column >= 0) {
                    int imageX = drawX - fontTable[row][column];
                    byte glyphWidth = advances[row][column];
                    int imageY = drawY - 1 - row * glyphHeight;
                    graphics.setClip(drawX, drawY - 1, glyphWidth, glyphHeight);
                    graphics.drawImage(fontImage, imageX, imageY, 0);
                    drawX += glyphWidth + 1;
                } else {
                    drawX += 5;
                }
            } else {
                drawX += 0;
            }
        }
        return width;
    }

    /**
     * Draws one glyph at the anchored position and returns its width, or 0 for the no-break space
     * and zero-width characters, which draw nothing.
     */
    public static int drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
        int row = glyphIndexOf(ch);
        int column = glyphIndex(ch, row);
        if (column != -1 && column != -256) {
            byte glyphWidth = advances[row][column];
            int drawY = alignY(y, anchor);
            int drawX = alignX(x, glyphWidth, anchor);
            int imageY = drawY - 1 - row * glyphHeight;
            int imageX = drawX - fontTable[row][column];
            graphics.setClip(drawX, drawY - 1, advances[row][column], glyphHeight);
            graphics.drawImage(fontImage, imageX, imageY, 0);
            return glyphWidth;
        }
        return 0;
    }

    /**
     * Copies a width by height region starting at srcX, srcY of image to x, y by clipping to the
     * target rectangle and drawing the whole image shifted. RIGHT and HCENTER, and BOTTOM and
     * VCENTER, move the target first; a null image leaves only the clip changed.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        if ((anchor & 8) != 8) {
            if ((anchor & 1) == 1) {
                x -= width >> 1;
            }
        } else {
            x -= width;
        }
        if ((anchor & 0x20) != 32) {
            if ((anchor & 2) == 2) {
                y -= height >> 1;
            }
        } else {
            y -= height;
        }
        graphics.setClip(x, y, width, height);
        if (image != null) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        }
    }

    /**
     * Records the key for tick(); tick() reads it no earlier than its next run. With powerCheat
     * on, keys 1 and 3 fill or empty the player's power. With freeMode on, keys 7 and 9 knock out
     * the enemy or the player, or in mode 5 fill the matching side's energy and stun it.
     */
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        pendingKey = pressedKey;
        keyHeld = true;
        if (keyCode == 49 && powerCheat) {
            playerSide.power = 100;
            return;
        }
        if (keyCode == 51 && powerCheat) {
            playerSide.power = 0;
            return;
        }
        MidGame side;
        if (keyCode != 55 || !freeMode) {
            if (keyCode != 57 || !freeMode) {
                return;
            }
            if (gameMode == 5) {
                playerSide.energy = playerSide.maxSpeed;
                playerSide.setState(25);
                playerSide.stun(4);
                return;
            }
            side = playerSide;
        } else {
            if (gameMode == 5) {
                enemySide.energy = enemySide.maxSpeed;
                enemySide.setState(67);
                enemySide.stun(4);
                return;
            }
            side = enemySide;
        }
        side.health = 0;
    }

    /**
     * Records a round result, adds it to matchScore and starts the round-end screen with slow
     * motion. Normally two wins take the match: player wins give 1 then 2 (bit 0x2), enemy wins 16
     * then 32 (bit 0x20). In modes 3, 5, 6, 7 and 8 each win counts twice, so one win decides.
     */
    private void setOutcome(int result) {
        matchResult = result;
        if (matchResult != 0) {
            if (matchResult == 1) {
                matchScore += 16;
                if (instance.gameMode == 5 || instance.gameMode == 3 || instance.gameMode == 6 || instance.gameMode == 7 || instance.gameMode == 8) {
                    matchScore += 16;
                }
            }
        } else {
            matchScore++;
            if (instance.gameMode == 5 || instance.gameMode == 3 || instance.gameMode == 6 || instance.gameMode == 7 || instance.gameMode == 8) {
                matchScore += 1;
            }
        }
        instance.phase = 0;
        setFrameRate(6, 18);
        goToScreen(7);
    }

    /**
     * Restarts the round clock and music. The first round of a match goes to prompt screen 110
     * with phase -1 so its bar draws full; later rounds go straight to the intro without resetting
     * frameCount, which state 6 then does itself.
     */
    public void startRound() {
        MidGame.requestSound(22);
        MidGame.stopSound();
        MidGame.requestSound(soundId);
        if (gameMode == 6) {
            countdown = 360;
        } else {
            countdown = 720;
        }
        phase = 0;
        graceTimer = 5;
        setFrameRate(1, 1);
        if (roundsPlayed == 0) {
            setFont(0, 8);
            drawTitle(textTable[383], barWidth);
            goToScreen(110);
            phase = -1;
        } else {
            goToScreen(6, false);
        }
        if (gameMode == 1) {
            GameLogic.beginTutorial();
        }
    }

    /**
     * Resumes after hideNotify: clears any key state so a press from before the pause is not
     * replayed. The loader or intro shows its skipped text, and the loading and prompt screens
     * restart their music.
     */
    public final void showNotify() {
        if (needsResume) {
            needsResume = false;
            wasShown = true;
            hidden = false;
            midlet.paused = false;
            pressedKey = -1000;
            pendingKey = pressedKey;
            keyHeld = false;
            if (screenState == 20 || screenState == 1 && currentScreen.selected == 1) {
                introSkipped = true;
            }
            if (screenState == 110 || screenState == 105) {
                MidGame.requestSound(soundId);
            }
        }
    }

    /**
     * Only the round intro, the fight, state 17 and the round end save their place and open the
     * pause menu; sound stops in every case.
     */
    private void pauseGame() {
        if (screenState == 6 || screenState == 60 || screenState == 17 || screenState == 7) {
            savedScreen = screenState;
            savedFrame = frameCount;
            currentScreen.applyMove(5, 0, true);
            goToScreen(8);
        }
        MidGame.stopSound();
    }

    /**
     * A story duel returns to the story; a won match returns to fighter select, opening the mode 5
     * menu action as well when in that mode; a lost match opens the pause menu.
     */
    public final void restartGame() {
        if (fromStory && gameMode == 5) {
            gameMode = 2;
            GameLogic.enterGame(false);
            return;
        }
        if (outcome == 0) {
            exitScreen(true);
            currentScreen.applyMove(3, 0, false);
            goToScreen(9);
            if (gameMode == 5) {
                GameLogic.handleAction(20);
                return;
            }
        } else {
            showPauseMenu();
        }
    }

    /**
     * Restores the defaults for a new save and writes them at once. It uses currentScreen to mark
     * items 87 to 124, so the menus must exist first. The lite version starts with maxLevelReached
     * 3.
     */
    private void resetSave() {
        MidGame.soundEnabled = false;
        achievements = 0L;
        storedStageWins = 0;
        storedBonusLevel = 0;
        storedShieldTicks = 0;
        storedFireCount = 0;
        storedSavedScore = 0;
        storedUnsentScore = 0;
        storedUnsentSurvival = 0;
        recordTimeC = 0;
        storyStreak = 0;
        practiceStreak = 0;
        storedTier = 0;
        storedSavedStageWins = 0;
        GameLogic.currentStage = -1;
        GameLogic.maxLevelReached = 0;
        if (liteVersion) {
            GameLogic.maxLevelReached = 3;
        }
        totalCombo = 0;
        score = 0;
        bonusCap = 0;
        totalBonus = 0;
        storedSavedBonusLevel = 0;
        reserve = 0;
        tally = 0;
        storedUnsentTier = 0;
        levelB = 0;
        levelC = 0;
        levelD = 0;
        levelE = 0;
        GameLogic.playerName = new char[1];
        int slot = 87;
        GameLogic.playerName[0] = '\0';
        GameLogic.bestTime = 0;
        for (; slot <= 124; slot++) {
            currentScreen.setAction(slot, 1);
        }
        GameLogic.saveProgress(currentScreen);
        if (highScores != null) {
            highScores = null;
        }
        highScores = new int[10];
        // High scores are rebuilt from GameLogic.defaultHighScores, ten ints covering five rows.
        System.arraycopy(GameLogic.defaultHighScores, 0, highScores, 0, 10);
        saveRecord();
    }

    /**
     * Moves the round counters into the totals and clears them for the next round. Only mode 2
     * adds to the story totals; elapsed gains comboCount in every mode.
     */
    public final void commitRoundStats() {
        if (gameMode == 2) {
            totalWins += roundWins;
            totalLosses += roundLosses;
            totalDraws += roundDraws;
            totalHits += roundHits;
            totalMisses += roundMisses;
            totalBonus += roundBonus;
            // More than 50 accumulated bonus hits award this achievement, which unlocks items 56
            // and 110.
            if (totalBonus > 50 && GameLogic.unlockAchievement(4194304L)) {
                currentScreen.setAction(56, 0);
                currentScreen.setAction(110, 0);
            }
            totalCombo += comboCount;
        }
        elapsed += comboCount;
        roundWins = 0;
        roundLosses = 0;
        roundDraws = 0;
        roundHits = 0;
        roundMisses = 0;
        roundBonus = 0;
        roundTime = 0;
        roundMax = 0;
        roundScore = 0;
        pendingScore = 0;
        comboCount = 0;
        hasBonus = false;
        bonusShown = false;
        roundTicks = 0;
        quickHits = 0;
        warmup = 0;
        extraTime = 0;
        runTicks = 0;
    }

    /**
     * Puts the cursor on the current sound setting and lays out the three text groups of the intro
     * screen at barWidth.
     */
    public final void showSoundMenu() {
        int cursor;
        if (MidGame.soundEnabled) {
            cursor = 0;
        } else {
            cursor = 1;
        }
        currentScreen.setCursor(cursor);
        frameCount = 0;
        setFont(0, 2);
        layoutText(textTable[6], barWidth, 0);
        layoutText(textTable[7], barWidth, 1);
        layoutText(textTable[383], barWidth, 2);
    }

    /**
     * Makes font the current font (-1 keeps it) and loads its tables into the static fields the
     * text routines use. Style 4 adds 45 to the font image id; other styles keep the base image.
     * All three fonts use lineHeight 11 and rowHeight 12.
     */
    public static void setFont(int font, int style) {
        if (font != -1) {
            currentFont = font;
        }
        fontTable = glyphOffsets[currentFont];
        advances = glyphWidths[currentFont];
        baseChars = glyphRanges[currentFont];
        glyphHeight = GameLogic.glyphHeights[currentFont];
        int imageId = 0;
        switch (currentFont) {
            case 0:
                lineHeight = 11;
                rowHeight = 12;
                imageId = 0;
                break;
            case 1:
                imageId = 0;
                lineHeight = 11;
                rowHeight = 12;
                break;
            case 2:
                lineHeight = 11;
                rowHeight = 12;
                imageId = 12;
                break;
            default:
                break;
        }
        if (style != 4) {
            if (style == 8) {
                imageId += 0;
            }
        } else {
            imageId += 45;
        }
        fontImage = MidGame.getImage(imageId);
    }

    /**
     * Returns the glyph column of ch in glyph row row of the current font, -1 for a character
     * drawn as a 5-pixel blank, or -256 for one with no width. A character below the row start
     * gives a negative column, handled like -1 by callers.
     */
    private static int glyphIndex(char ch, int row) {
        // characters outside the font range are mapped onto its last glyphs
        switch (ch) {
            case '\u201c':
                ch = '\u00fd';
                break;
            case '\u201e':
                ch = '\u00fe';
                break;
            case '\u20ac':
                ch = '\u00ff';
                break;
            case '\u00a0':
                return -1;
            case '\u0082':
            case '\u200b':
                return -256;
            default:
                break;
        }
        return ch - baseChars[row];
    }

    /**
     * Prepares screen 21 to load a stage: picks the variant, stops sound, frees fight images and
     * sets the bar to ten steps for stages 1 and 2 and sixteen otherwise.
     */
    public final void loadStage(int stage) {
        if (queuedVariant == -1) {
            variant = GameLogic.constantOne();
        } else {
            variant = queuedVariant;
            queuedVariant = -1;
        }
        nextStage = stage;
        MidGame.stopSound();
        MidGame.releaseEffects();
        MidGame.images[44] = null;
        MidGame.images[43] = null;
        GameLogic.freeMemory();
        soundId = MidGame.wrapIndex(soundId);
        if (stage != 2 && stage != 1) {
            barBase = 0;
            barDivisor = 16;
        } else {
            barBase = 0;
            barDivisor = 10;
        }
        goToScreen(21);
        phase = 0;
    }

    /**
     * Frees fight resources and the text page, then returns to the main menu, screen 4. playMusic
     * starts the menu music, and openMenu opens menu node 2.
     */
    private void exitToScreen(boolean openMenu, boolean playMusic) {
        MidGame.stopSound();
        MidGame.releaseEffects();
        MidGame.images[43] = null;
        MidGame.images[43] = null;
        MidGame.images[43] = null;
        MidGame.images[12] = null;
        MidGame.images[12] = null;
        MidGame.images[44] = null;
        MidGame.images[48] = null;
        MidGame.images[12] = null;
        lines = null;
        menuFlags = null;
        GameLogic.freeMemory();
        if (playMusic && 0 == 0) {
            MidGame.loadMidi(0);
            MidGame.requestSound(0);
            MidGame.requestSound(18);
        }
        goToScreen(4);
        if (openMenu) {
            currentScreen.applyMove(2, 0, true);
        }
    }

    /**
     * Starts slow motion: each fighter's stepTimer gets frameStep, at least 1, and skip ticks pass
     * before updateFrameRate starts restoring normal speed.
     */
    public final void setFrameRate(int step, int skip) {
        if (step <= 0) {
            step = 1;
        }
        frameStep = step;
        skipFrames = skip;
        if (0 == 0) {
            playerSide.stepTimer = frameStep;
            enemySide.stepTimer = frameStep;
        }
    }

    /**
     * Draws soft-key sprites from image 4 in the bottom corners; -1 leaves that side empty.
     */
    public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (leftKey != -1) {
            drawSprite(graphics, MidGame.images[4], 0, screenHeight - 0, sprites[leftKey], 36);
        }
        if (rightKey != -1) {
            drawSprite(graphics, MidGame.images[4], screenWidth, screenHeight - 0, sprites[rightKey], 40);
        }
    }

    public final void paintSoftkeyLabels(Graphics graphics, int leftText, int rightText) {
        if (leftText != -1 || rightText != -1) {
            setFont(0, 2);
        }
        if (leftText != -1) {
            drawTextById(graphics, leftText, 0, screenHeight, 36);
        }
        if (rightText != -1) {
            drawTextById(graphics, rightText, screenWidth, screenHeight, 40);
        }
    }

    /**
     * Draws the fight scene: hit-stop shows the board instead of the normal frame, both fighters
     * draw in the order MidGame.drawOrder sets, then effects and the mode's HUD go on top.
     */
    public final void paintGame(Graphics graphics) {
        fillBackground(graphics, 0);
        if (stunTimer > 0) {
            GameLogic.paintBoard(graphics);
        } else {
            GameLogic.resetFrame(graphics);
        }
        int side = MidGame.drawOrder;
        int i = 0;
        while (i < screens.length) {
            i++;
            screens[side].drawFighter(graphics);
            side = 1 - side;
        }
        GameLogic.paintEffect(graphics);
        if (gameMode == 5) {
            GameLogic.paintDuelHud(graphics, screens);
            return;
        }
        GameLogic.paintBattleHud(graphics);
    }

    /**
     * Draws the wrapped lines of group at centerX from y downward; with VCENTER the block is
     * centred on y. Returns the y below the last line.
     */
    public final int paintTitleLine(Graphics graphics, int y, int group, int anchor) {
        if ((anchor & 2) == 2) {
            y -= lineCounts[group] * lineHeight / 2;
        }
        int i = 0;
        while (i < lineCounts[group]) {
            drawText(graphics, wrapped[group][i], centerX, y, anchor);
            i++;
            y += lineHeight;
        }
        return y;
    }

    /**
     * Wraps text greedily into wrapped[group] for maxWidth and returns the line count, also stored
     * in lineCounts. Breaks fall after spaces and zero-width characters, never at a no-break
     * space, and a word longer than maxWidth is split. For example, "ab cd" with 6-pixel letters
     * and maxWidth 20 gives "ab " and "cd".
     */
    public final int layoutText(char[] text, int maxWidth, int group) {
        int breakPos = 0;
        textWidths[group] = maxWidth;
        int length = text.length;
        int lineWidth = 0;
        int pendingWidth = 0;
        int row = 0;
        int lineStart = 0;
        for (int i = 0; i < length; i++) {
            char ch = text[i];
            int glyphRow = glyphIndexOf(ch);
            int column = glyphIndex(ch, glyphRow);
            int advance;
            if (column != -256) {
                if (column < 0) {
                    advance = 5;
                } else {
                    try {
                        advance = 1 + advances[glyphRow][column];
                    } catch (Exception e) {
                        advance = 0;
                    }
                }
            } else {
                advance = 0;
            }
            // breakPos is the index after the last break, lineWidth is the width since then, and
            // pendingWidth is the width of the words already on the line.
            int isBreak;
            if (ch != ' ' && ch != '\u0082' && ch != '\u200b') {
                isBreak = 0;
            } else {
                isBreak = 1;
            }
            lineWidth += advance;
            if (ch != '\u00a0') {
                // When the current word alone overflows, any text before it goes out as one line
                // without the break character, and the part of the word before the current
                // character goes out as its own line.
                if (lineWidth > maxWidth) {
                    if (lineStart != breakPos) {
                        int count = breakPos - lineStart - 1;
                        char[] line = new char[count];
                        System.arraycopy(text, lineStart, line, 0, count);
                        wrapped[group][row] = line;
                        row++;
                    }
                    int count = i - breakPos;
                    lineWidth = advance;
                    lineStart = i;
                    char[] line = new char[count];
                    System.arraycopy(text, breakPos, line, 0, count);
                    breakPos = i;
                    wrapped[group][row] = line;
                    row++;
                } else if (lineWidth + pendingWidth > maxWidth) {
                    pendingWidth = 0;
                    int count = breakPos - lineStart;
                    char[] line = new char[count];
                    System.arraycopy(text, lineStart, line, 0, count);
                    lineStart = breakPos;
                    wrapped[group][row] = line;
                    row++;
                } else if (isBreak != 0) {
                    pendingWidth += lineWidth;
                    breakPos = i + 1;
                    lineWidth = 0;
                }
            }
            // The last character flushes whatever is left after the last break.
            if (i == length - 1) {
                int count = i - lineStart + 1;
                char[] line = new char[count];
                System.arraycopy(text, lineStart, line, 0, count);
                wrapped[group][row] = line;
                row++;
            }
        }
        lineCounts[group] = row;
        return row;
    }

    /**
     * Sums the width of the first count characters with the same rules drawTextRun uses; a
     * character whose lookup throws adds nothing.
     */
    public static int measureLength(char[] text, int count) {
        int width = 0;
        for (int i = count - 1; i >= 0; i--) {
            char ch = text[i];
            try {
                int row = glyphIndexOf(ch);
                int column = glyphIndex(ch, row);
                if (column != -256) {
                    if (column >= 0) {
                        width += 1 + advances[row][column];
                    } else {
                        width += 5;
                    }
                } else {
                    width += 0;
                }
            } catch (Exception e) {
            }
        }
        return width;
    }

    /**
     * Inserts value into the five-row table with an empty label id 0 and returns whether it got
     * in; a tie with a row does not beat it. With 500, 400, 300, 200, 100, inserting 350 lands at
     * row 2, rows 2 and 3 move down and 100 drops out.
     */
    public static boolean insertHighScore(int value) {
        int slot = -1;
        for (int i = 4; i >= 0; i--) {
            if (value > highScores[i * 2 + 1]) {
                slot = i;
            }
        }
        if (slot != -1) {
            int i = 3;
            highlightRow = slot;
            for (; i >= slot; i--) {
                int from = i * 2;
                int to = (i + 1) * 2;
                highScores[to + 0] = highScores[from + 0];
                highScores[to + 1] = highScores[from + 1];
            }
            highScores[slot * 2 + 0] = 0;
            highScores[slot * 2 + 1] = value;
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the lowest set bit among the 27 unlock bits, or 27 when none is set;
     * unlockBits of 8 gives 3.
     */
    public static int firstUnlockIndex() {
        int bit = 0;
        int index = 0;
        for (long mask = 1L; bit < 27 && (unlockBits & mask) != mask; mask <<= 1, bit++) {
            index++;
        }
        return index;
    }

    /**
     * alignX and alignY apply the anchor used by Graphics: HCENTER subtracts half the width, RIGHT
     * the whole width, VCENTER half of lineHeight and BOTTOM all of it. Any other anchor, BASELINE
     * included, leaves the position unchanged.
     */
    private static int alignX(int x, int width, int anchor) {
        if ((anchor & 1) != 1) {
            if ((anchor & 8) == 8) {
                return x - width;
            }
            return x;
        }
        return x - width / 2;
    }

    private static int alignY(int y, int anchor) {
        if ((anchor & 2) != 2) {
            if ((anchor & 0x20) == 32) {
                return y - lineHeight;
            }
            return y;
        }
        return y - lineHeight / 2;
    }

    /**
     * Counts the decimal digits of the absolute value, capped at 10: 0 and 9 give 1, 12345 gives
     * 5.
     */
    public static final int digitCount(int value) {
        if (value < 0) {
            value = -value;
        }
        int digits = 0;
        for (; ++digits < 10 && value >= 10; value /= 10) {
        }
        return digits;
    }

    /**
     * Returns the last glyph row whose start character is not above ch, or row 0 when ch is below
     * every start; with starts 33, 70, 108 and 205, code 100 gives row 1.
     */
    public static int glyphIndexOf(char ch) {
        int i;
        for (i = baseChars.length - 1; i >= 0 && ch < baseChars[i]; i--) {
        }
        if (i < 0) {
            return 0;
        }
        return i;
    }

    /**
     * True only when every bit of flag is set in achievements.
     */
    public static boolean hasAchievement(long flag) {
        if ((achievements & flag) != flag) {
            return false;
        }
        return true;
    }

    /**
     * Draws the header banner from x = -1, 3 pixels wider than the screen, at height height.
     */
    public final void paintHeader(Graphics graphics, int y, int height) {
        resetClip(graphics);
        GameLogic.drawBanner(graphics, -1, y, screenWidth + 3, height, centerX, frameCount);
        MidGame.getImage(47);
        if (35 > sprites.length) {
            return;
        }
    }

    /**
     * Pauses once per hide: wasShown stops repeat calls, and needsResume lets showNotify resume.
     */
    public final void hideNotify() {
        if (wasShown) {
            hidden = true;
            needsResume = true;
            wasShown = false;
            pauseGame();
        }
    }

    /**
     * Counts down skipFrames first; afterwards normal speed returns at once outside the round end,
     * while in state 7 frameStep drops one per tick. After setOutcome's 6 and 18, step 6 lasts 18
     * ticks and then eases to 1 over five.
     */
    private void updateFrameRate() {
        if (skipFrames <= 0) {
            if (screenState != 7) {
                frameStep = 1;
                playerSide.stepTimer = 0;
                enemySide.stepTimer = 0;
            } else {
                frameStep--;
            }
        } else {
            skipFrames--;
        }
        if (frameStep < 1) {
            frameStep = 1;
            playerSide.stepTimer = 0;
            enemySide.stepTimer = 0;
        }
    }

    /**
     * Damage the player's finished action deals: moves use spacing plus (bonus - 2) * 5, slides
     * height and charges width plus (damageBonus - 2) * 2. Mode 8 gives 0 for slides and charges.
     */
    private int roundPayout() {
        if (!MidGame.isMoveAction(playerSide.action)) {
            if (gameMode != 8) {
                if (MidGame.isSlideAction(playerSide.action)) {
                    return playerSide.height + (damageBonus[playerSide.statIndex] - 2) * 2;
                }
                if (MidGame.isChargeAction(playerSide.action)) {
                    return playerSide.width + (damageBonus[playerSide.statIndex] - 2) * 2;
                }
            }
            return 0;
        }
        return playerSide.spacing + (bonuses[playerSide.statIndex] - 2) * 5;
    }

    /**
     * Damage the enemy's current action deals to the player, from its height, width or spacing
     * plus (5 - penalty) * 2 of the player's stat. It doubles in mode 5 for fighters 0 to 2, and
     * freeMode and other actions give 0.
     */
    public final int damageAmount() {
        if (!freeMode) {
            int multiplier;
            if (gameMode == 5 && selectedIndex < 3) {
                multiplier = 2;
            } else {
                multiplier = 1;
            }
            if (MidGame.isWalkAction(enemySide.action)) {
                return multiplier * (enemySide.height + (5 - penalties[playerSide.statIndex]) * 2);
            }
            if (MidGame.isSpecialAction(enemySide.action)) {
                return multiplier * (enemySide.width + (5 - penalties[playerSide.statIndex]) * 2);
            }
            if (MidGame.isTurnAction(enemySide.action)) {
                return multiplier * (enemySide.spacing + (5 - penalties[playerSide.statIndex]) * 2);
            }
        }
        return 0;
    }

    /**
     * Adds power to the player unless a move is playing: amount plus (bonus - 2) * 5, so 10 gives
     * 25 at stat 2. Mode 1 reports progress to GameLogic instead.
     */
    private void addPressure(int amount) {
        if (!MidGame.isMoveAction(playerSide.state)) {
            if (gameMode != 1) {
                playerSide.power += amount + (bonuses[playerSide.statIndex] - 2) * 5;
                return;
            }
            GameLogic.addProgress(amount);
        }
    }

    /**
     * Key 2 scrolls up and key 8 down, kept within 0 and lineCount - visibleLines; 20 lines with
     * 13 visible allow 0 to 7, and a page shorter than the view stays at 0.
     */
    public static void setOffset(int key) {
        if (key != 50) {
            if (key != 56 || ++scrollIndex <= lineCount - visibleLines) {
                return;
            }
            scrollIndex = lineCount - visibleLines;
            if (scrollIndex >= 0) {
                return;
            }
        } else if (--scrollIndex >= 0) {
            return;
        }
        scrollIndex = 0;
    }

    /**
     * Draws the label in style 8 and the value right after it in style 2; either may be null.
     */
    private void drawLabelPair(Graphics graphics, int y, char[] label, char[] value) {
        int width = 0;
        if (label != null) {
            setFont(0, 8);
            width = drawText(graphics, label, 2, y, 20);
        }
        if (value != null) {
            setFont(0, 2);
            drawText(graphics, value, 2 + width, y, 20);
        }
    }

    /**
     * Draws a results row: left label at x = 2, middle value right-aligned 11 pixels left of 81%
     * of the width, and right value right-aligned at the screen edge.
     */
    public final void drawThreeLabels(Graphics graphics, int y, char[] left, char[] middle, char[] right) {
        if (left != null) {
            setFont(0, 8);
            drawText(graphics, left, 2, y, 20);
        }
        if (middle != null) {
            setFont(0, 2);
            drawText(graphics, middle, screenWidth * 81 / 100 - 11, y, 24);
        }
        if (right != null) {
            setFont(0, 8);
            drawText(graphics, right, screenWidth, y, 24);
        }
    }

    /**
     * Allocates the text, digit and save buffers and the three wrap groups of 32 lines, registers
     * the canvas as instance and with GameLogic, and starts with no key and no selected fighter.
     */
    public GameCanvas(Pillowfight midlet) {
        this();
        frameStep = 1;
        menuStep = 0;
        fpsText = new char[9];
        alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r'};
        markerId = -1;
        extraTime = -1;
        wasShown = true;
        needsResume = true;
        introSkipped = false;
        wrapped = new char[3][32][30];
        lineCounts = new int[3];
        textWidths = new int[3];
        textBufSize = 10;
        digitBuf = new char[textBufSize];
        suppressSfx = false;
        recordBuffer = new byte[500];
        storedUnsentScore = 0;
        storedUnsentSurvival = 0;
        recordTimeC = 0;
        this.midlet = midlet;
        instance = this;
        GameLogic.canvas = this;
        selectedIndex = -1;
        pressedKey = -1000;
        pendingKey = -1000;
        MidGame.startTime = 0L;
        MidGame.lastTime = 0L;
        MidGame.pausedTime = 0L;
    }

    private static int anchorFromFlags(int flags) {
        if ((flags & 0x10) != 16) {
            if ((flags & 0x20) != 32) {
                if ((flags & 0x40) != 64) {
                    return -1;
                }
                return 1;
            }
            return 8;
        }
        return 4;
    }

    private static int styleFromFlags(int flags) {
        if ((flags & 4) != 4) {
            if ((flags & 8) != 8) {
                return -1;
            }
            return 2;
        }
        return 8;
    }

    private static int fontFromFlags(int flags) {
        if ((flags & 1) != 1) {
            if ((flags & 2) == 2) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    private static int xForAnchor(int anchor) {
        if (anchor != 8) {
            if (anchor == 1) {
                return centerX;
            }
            return 0;
        }
        return screenWidth;
    }

    /**
     * Requests screen screen for the next tick; immediate also switches now, and resetFrame
     * restarts frameCount.
     */
    public final void showScreen(int screen, boolean resetFrame, boolean immediate) {
        pendingScreen = screen;
        if (immediate) {
            screenState = screen;
        }
        if (resetFrame) {
            frameCount = 0;
        }
    }

    public final void showHighScores(boolean flag) {
        int value;
        if (flag) {
            value = 1;
        } else {
            value = 0;
        }
        phase = value;
        goToScreen(107);
    }

    /**
     * Clears both fighters' round state and the player's hit streak.
     */
    public final void resetCounters() {
        for (int i = 0; i < screens.length; i++) {
            screens[i].resetState();
        }
        playerSide.hitStreak = 0;
    }

    /**
     * Loads the text table for GameLogic.lastProfile. Outside the intro and the loader it first
     * paints a banner from a copy of text 355, because the load blocks.
     */
    public final void reloadText() {
        if (instance.screenState != 1 && instance.screenState != 20) {
            int i = 0;
            int length = textTable[355].length;
            titleBuffer = new char[length + 0];
            System.arraycopy(textTable[355], 0, titleBuffer, 0, length);
            for (; i < 0; i++) {
                titleBuffer[length + i] = '.';
            }
            repaint();
            serviceRepaints();
            titleBuffer = null;
            titleVisible = false;
        }
        textTable = MidGame.loadTextLines(MidGame.buildUrl(GameLogic.lastProfile, false));
    }

    /**
     * Maps the enemy's first name character a to e onto 0 to 4; any other character gives 0.
     */
    public static int levelBand() {
        if (instance.enemySide.nameChars[0] != 'a') {
            if (instance.enemySide.nameChars[0] == 'b') {
                return 1;
            }
            if (instance.enemySide.nameChars[0] == 'c') {
                return 2;
            }
            if (instance.enemySide.nameChars[0] == 'd') {
                return 3;
            }
            if (instance.enemySide.nameChars[0] == 'e') {
                return 4;
            }
        }
        return 0;
    }

    public final void exitScreen(boolean openMenu) {
        exitToScreen(openMenu, true);
    }

    public final void goToScreen(int screen) {
        showScreen(screen, true, false);
    }

    public final void goToScreen(int screen, boolean resetFrame) {
        showScreen(screen, resetFrame, false);
    }

    /**
     * Lays out title in wrap group 0, the group paintTitleLine reads with group 0.
     */
    public final int drawTitle(char[] title, int width) {
        return layoutText(title, width, 0);
    }

    public final int drawTextById(Graphics graphics, int id, int x, int y, int anchor) {
        return drawText(graphics, textTable[id], x, y, anchor);
    }

    /**
     * Draws the whole array through the canvas instance, so it needs the canvas to exist and
     * setFont to have run.
     */
    public static int drawText(Graphics graphics, char[] text, int x, int y, int anchor) {
        return instance.drawTextRun(graphics, text, text.length, x, y, anchor);
    }

    public static int measureText(char[] text) {
        return measureLength(text, text.length);
    }

    public final void backToMenu() {
        exitScreen(true);
    }

    /**
     * Takes the full screen so getWidth and getHeight, read in paint state 0, give the whole
     * display.
     */
    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Resets the match before loading a stage: no rounds played, no score, no outcome, no
     * hit-stop.
     */
    private void resetRound() {
        roundsPlayed = 0;
        phase = 0;
        trackBase = 0;
        matchScore = 0;
        outcome = -1;
        matchResult = 0;
        stunTimer = 0;
    }

    public final void showPauseMenu() {
        currentScreen.applyMove(12, 0, true);
        goToScreen(16);
    }

    /**
     * Lays out text 383 for the splash, then opens screen 3.
     */
    public final void showSplash() {
        setFont(0, 8);
        drawTitle(textTable[383], barWidth);
        goToScreen(3);
    }

    /**
     * serviceRepaints blocks until the paint is done, so each loading step is on screen before the
     * next starts.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the whole screen with color and leaves the clip covering it.
     */
    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void drawSprite(Graphics graphics, Image image, int x, int y, short[] frame, int anchor) {
        drawImageClipped(graphics, image, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    /**
     * Clears held input so the next press starts at holdCount 1; tick() drops pendingKey on its
     * next run.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        holdCount = 0;
    }
}
