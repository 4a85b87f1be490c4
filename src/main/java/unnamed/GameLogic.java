/*
 * Runs the menus, screen flow, scoring and online community features of a two-sided duel game as
 * static routines over state kept in this class and in the GameCanvas instance held in canvas. Key
 * input reaches handleCommand with the current screen id, which changes that state, calls
 * canvas.goToScreen and starts follow-up steps, while paintMenuScreen and the paint helpers draw
 * the same screens from that state with MIDP Graphics calls. After each round, finishRound,
 * advanceTurn and countLoss move story tiers, survival rounds, bonus chains and retry counts
 * forward, and unlockAchievement records bits and saves. Leaderboard requests go through the
 * RequestQueue in leaderboard and pass menuInstance, whose instance methods receive the replies
 * and mostly show them on screen 79. canvas must be set before almost any call, and initCommunity
 * creates leaderboard and menuInstance before requests are made.
 */
package unnamed;

import com.ixtatec.pillowfight.Pillowfight;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameLogic {
	/**
	 * Shared generator behind randomBelow, used for survival level picks, effect choices and the
	 * symbol row in prepareBattle.
	 */
	public static final Random random = new Random();
	public static final int[] sizeOptions = { 4, 5 };
	// 0.5 in 8.8 fixed point
	public static final int halfUnit = divFixed(256, 512);
	public static final int[] gridPattern = { 5584211, 5584211, 5584211, 2232865, 0 };
	/**
	 * The pink, blue and yellow ramps hold six entries that mirror around index 3, so stripes that
	 * step through them with a modulo on the length come back to the first shade without a jump.
	 * paintFrame reads entries 0 and 3 of a ramp for its inner lines.
	 */
	public static final int[] pinkColors = { 16762854, 16747945, 16732282, 16721758, 16732282, 16747945 };
	public static final int[] blueColors = { 14216447, 8438015, 821247, 224982, 821247, 8438015 };
	public static final int[] yellowColors = { 16775320, 16770360, 16297275, 15631909, 16297275, 16770360 };
	public static final int[] greenColors = { 1440686, 513168, 306042 };
	/**
	 * Indexed by the palette argument of paintStripes and paintFrame: 0 pink, 1 blue, 2 yellow, 3
	 * green. The green ramp has only three entries, so any index above 2 into it is out of range.
	 */
	public static final int[][] palettes = { pinkColors, blueColors, yellowColors, greenColors };
	public static final int[] statRows = { 50, 20, 80, 32, 90, 44, 128, 63 };
	/**
	 * Vertical positions of the eight rows on the results board, as percentages of screen height:
	 * row y is resultRows[i] * screenHeight / 100, so 17 on a 320-pixel screen gives y 54.
	 */
	public static final int[] resultRows = { 17, 27, 35, 43, 51, 61, 69, 79 };
	/**
	 * Bounces between 0 and 3 in paintArrows, both as the arrows' offset in pixels and to pick the
	 * arrow colour.
	 */
	private static int blinkCounter;
	/**
	 * Colour index that paintMeter steps through blueColors; it is set back to 2 on every frame
	 * while the meter is below 100, which keeps that bar's colours still.
	 */
	private static int colorIndex;
	/**
	 * Rotation in degrees of the marker drawn by paintDuelHud; it grows by 3 each time spinTimer
	 * runs out and wraps at 360.
	 */
	private static int angle;
	private static int spinTimer = 8;
	/**
	 * Extra radius of the duel marker, oscillating between 0 and 3 with one step every bobPeriod +
	 * 1 frames.
	 */
	private static int bobOffset;
	private static int bobPeriod = 8;
	/**
	 * Survival tier from 0 to 3: it chooses the level range the next opponent is drawn from, the
	 * offset into occupiedSlots and the reward per round won (250, 500, 750 or 1000).
	 */
	private static int difficultyLevel = 0;
	private static boolean blinkDirection = true;
	private static boolean bobDirection = true;
	/**
	 * Which levels of the current survival tier have been played: index is selectedLevel minus the
	 * tier's first level (0, 3, 8 or 13), -1 means not yet played and 1 means played. Tier 0 uses
	 * three entries, the others five.
	 */
	private static int[] occupiedSlots = { -1, -1, -1, -1, -1 };
	/**
	 * Board name that handleSelectOrBack submits tier results to when pendingTier is non-zero.
	 */
	public static String rewardsBoard = "Rewards";
	/**
	 * Furthest story stage won. advanceTurn raises it and saves, saveProgress derives which level
	 * items are locked from it, and unlockStages sets it to the last level.
	 */
	public static int maxLevelReached;
	/**
	 * Set when a bonus mode is started straight from the menu (actions 18, 20 and 34) rather than
	 * from story play; screen 102 then skips saveTierStart and the story-only mode setup, and
	 * clears the flag.
	 */
	public static boolean quickStart;
	public static GameCanvas canvas;
	public static MidGame selectedPanel;
	public static GameLogic menuInstance;
	public static RequestQueue leaderboard;
	/**
	 * Index of the entry chosen in the language menu (set from the cursor by action 0);
	 * MidGame.getLanguageCode turns it into the code passed to RequestQueue.
	 */
	public static byte lastProfile = -1;
	public static char[] playerName = new char[1];
	/**
	 * Multi-tap letters for the keys '2' to '9' (key codes 50 to 57, group = key - 50). Each group
	 * ends with its own digit, so pressing one more time than there are letters types the digit.
	 */
	public static char[][] keypadLetters = { { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
			{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
			{ 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	/**
	 * Board names indexed by boardSlot: slot 0 takes the main score and slot 1 the survival bonus
	 * total.
	 */
	public static String[] boardNames = { new String("GLOBAL"), new String("Survival") };
	/**
	 * First level of each tier, indexed by tierIndex. restartTier restarts a tier from here, and
	 * the values match the bounds in tierForLevel.
	 */
	public static byte[] stageOffsets = { 0, 3, 8, 13, 18 };
	/**
	 * Only index 1 is read here, by loadLayout, as the glyph height of the second font.
	 */
	public static int[] glyphHeights = { 11, 11, 11 };
	public static boolean drawEnabled = true;
	public static int achievementMask;
	public static char[] screenTitle;
	public static MidGame effectPanel;
	public static String primaryName = "";
	/**
	 * Fallback names returned by getText for negative ids while GameCanvas.textTable is still
	 * null: id -1 gives index 0, id -2 index 1 and so on.
	 */
	public static char[][] languageNames = {
		"Language".toCharArray(),
		"English".toCharArray(),
		"Français".toCharArray(),
		"Italiano".toCharArray(),
		"Deutsch".toCharArray(),
		"Español".toCharArray(),
	};
	public static boolean isOnline;
	public static String loginPassword = "";
	public static char[] inputBuffer;
	public static String ellipsis = "...";
	/**
	 * Cache for getText(-99); it is built from primaryName the first time that id is asked for.
	 */
	public static char[] truncatedTitle = null;
	public static int spinResetTicks = 8;
	public static boolean deployedFlag;
	public static int wobbleTimer = 8;
	/**
	 * While true, advanceTurn and continueOrRestart go on without offering a score submission. The
	 * login callbacks and showMainMenu set it true; action 23 and onLoginMessage set it false.
	 */
	public static boolean skipNextAction = true;
	/**
	 * Current x of the balance marker on the duel HUD; it moves at most one pixel per frame
	 * towards its target.
	 */
	public static int needleX;
	public static boolean forceDefaultLanguage;
	public static int bestTime;
	public static boolean hasEntryText;
	public static int rowWidth = 0;
	public static boolean upperCase;
	public static int visibleCount = 0;
	public static int lastTier = -1;
	public static int currentStage = -1;
	/**
	 * slotTypes and slotValues are filled by prepareBattle: a symbol index from 0 to 5 and a
	 * random 0 or 1 for each of up to ten slots.
	 */
	public static int[] slotTypes = new int[10];
	/**
	 * Story tier of currentStage as given by tierForLevel: 0 to 3, or 99 once every level has been
	 * passed.
	 */
	public static int tierIndex = 0;
	public static int[] slotValues = new int[10];
	public static int[] defaultHighScores = { 1, 85000, 2, 60000, 3, 50000, 4, 25000, 5, 10000 };
	/**
	 * boardCount and menuBase are set by buildGameMenu: 5 and 320 for community type 1, 10 and 373
	 * for type 2. They size the level-rating list and locate its text ids.
	 */
	public static int boardCount = -1;
	public static int menuBase = -1;
	/**
	 * Tells the online screens which request is outstanding: 1 rating, 2 top scores, 3 user stats,
	 * 4 recommendations, 5 tier submission, 6 score submission, 7 login message, 8 login or
	 * nickname. The back handling on screens 71 and 79 branches on it.
	 */
	public static int pendingMode = -1;
	/**
	 * boardSlot, pendingValue and pendingTier describe the submission being offered;
	 * promptScoreSubmit sets them and saveSelection stores them as unsent when the player declines
	 * or the request fails.
	 */
	public static int boardSlot = -1;
	public static int pendingValue;
	public static int pendingTier;
	/**
	 * 0 while the player confirms a submission on screen; 3, 1 and 2 while action 23 resends
	 * stored tier, score and survival values, in which case showSubmitResult moves on silently
	 * instead of showing a screen.
	 */
	public static int busyState = 0;
	/**
	 * 0 while the name field on screen 77 is active (15 cells), 1 while the password field is
	 * active (10 cells, digits only).
	 */
	public static int inputState = 0;
	/**
	 * 0 for offline play, 1 or 2 when the application properties enable a community; type 2 adds a
	 * password field and a larger leaderboard menu.
	 */
	public static int communityType;
	public static int cursorPos;
	public static int idleTicks;
	public static int scrollPos;
	/**
	 * Key code of the multi-tap letter still waiting to be committed, or -1000 when none is
	 * pending.
	 */
	public static int lastKey = 0;
	/**
	 * Index into canvas.alphabet of the current survival opponent.
	 */
	public static int selectedLevel;

	public static int constantOne() {
		return 1;
	}

	/**
	 * Creates a fresh RequestQueue and callback object. Without a stored name it waits on screen
	 * 71 with pendingMode 8 and asks the server for a nickname; with one it moves the menu to node
	 * 15 and shows screen 74. It returns true on both paths.
	 */
	public static boolean initCommunity() {
		leaderboard = new RequestQueue(canvas.midlet, MidGame.getLanguageCode(lastProfile));
		menuInstance = new GameLogic();
		if (primaryName.length() == 0) {
			// Remembers the screen to come back to once the reply arrives.
			canvas.savedScreen = canvas.screenState;
			canvas.phase = 1;
			pendingMode = 8;
			canvas.showScreen(71, true, true);
			leaderboard.requestNickname(menuInstance);
			return true;
		}
		skipNextAction = true;
		canvas.currentScreen.applyMove(15, 0, true);
		canvas.showScreen(74, true, true);
		return true;
	}

	/**
	 * Handles one input event for the screen whose id is screen. select and back come from the
	 * soft keys and key is the raw key code; most confirms also require canvas.holdCount == 1 so a
	 * held key acts only once, and firstClick only plays the click sound on screens 11 to 13.
	 */
	public static void handleCommand(int screen, boolean select, boolean back, int key, boolean firstClick) {
		switch (screen) {
		case 11: {
			if (firstClick) {
				MidGame.playSoundEffect(0);
			}
			int presses = canvas.holdCount;
			// The menu turns the key into an action id, or -1 when the key only moved the cursor.
			int action = GameCanvas.instance.currentScreen.applyCommand(key, presses);
			if (back) {
				// Back leaves the game menu through the same path as quitting: high score entry,
				// submission offer or the main menu.
				continueOrRestart();
			}
			if (action != -1) {
				GameCanvas.instance.handleCommand(action);
			}
			break;
		}
		case 12:
		// On screen 12 a confirmed pick becomes action 19, which stores the cursor as the player's
		// stat set, and on screen 13 it becomes action 33, which stores it as the arena; both then
		// re-enter the game menu with continued set.
		case 13: {
			if (firstClick) {
				MidGame.playSoundEffect(0);
			}
			int presses = canvas.holdCount;
			int action = GameCanvas.instance.currentScreen.applyCommand(key, presses);
			if (back) {
				GameCanvas.instance.currentScreen.popState();
				enterGame(true);
			}
			MidGame menu = canvas.currentScreen;
			// Each menu node has four shorts in nodeAttrs; a fourth value of 1 blocks selection
			// here and hides the left soft key in paintMenuScreen.
			short attr = menu.nodeAttrs[menu.slotOf(menu.selected, menu.cursor) * 4 + 3];
			if (select && presses == 1 && attr != 1) {
				if (canvas.screenState != 12) {
					action = 33;
				} else {
					action = 19;
				}
			}
			if (action != -1) {
				GameCanvas.instance.handleCommand(action);
				return;
			}
			break;
		}
		case 14:
			// Back frees image 46, goes to the game menu and reloads image 12 if it has been
			// freed.
			if (back) {
				GameCanvas.instance.goToScreen(11);
				MidGame.images[46] = null;
				System.gc();
				if (MidGame.images[12] == null) {
					MidGame.reloadImage(12);
					return;
				}
				break;
			}
			if (select) {
				// Select clears the message, frees all images and starts the loading bar screen
				// 105 with bar base 0 and divisor 6.
				GameCanvas.setMessage(null, 0);
				System.gc();
				MidGame.releaseImages();
				canvas.goToScreen(105);
				GameCanvas.barBase = 0;
				GameCanvas.barDivisor = 6;
				return;
			}
			break;
		case 17:
			if (select && canvas.holdCount == 1) {
				// pendingKind -1 is the state beginTutorial leaves, so the first confirm shows the
				// first real tutorial prompt; kind 4 is the last one and ends the tutorial.
				if (canvas.pendingKind == -1) {
					showPrompt(0, GameCanvas.textTable[257], canvas.pendingArg);
					return;
				}
				if (canvas.pendingKind == 4) {
					canvas.commitRoundStats();
					canvas.backToMenu();
					return;
				}
				canvas.goToScreen(60);
				return;
			}
			break;
		case 22:
			if (select && canvas.holdCount == 1) {
				// Clears the saved tier start, then resetState zeroes the run. The score is read
				// into finalScore first because resetState sets canvas.score to 0.
				currentStage = -1;
				canvas.savedStageWins = 0;
				canvas.savedBonusLevel = 0;
				canvas.savedScore = 0;
				int finalScore = canvas.score;
				resetState();
				if (!isOnline && finalScore != 0 && GameCanvas.insertHighScore(finalScore)) {
					canvas.saveRecord();
					canvas.showHighScores(false);
					return;
				}
				canvas.backToMenu();
				return;
			}
			break;
		case 24:
			// Between survival rounds phase counts up once per call; only when it reaches 3 is the
			// next opponent chosen and loaded.
			if (canvas.phase >= 3) {
				MidGame.beginLoading();
				// bestRoundTicks below zero means no round has been recorded yet, so the first round
				// always sets it; after that it keeps the fewest ticks.
				if (canvas.bestRoundTicks < 0 || canvas.bestRoundTicks > canvas.roundTicks) {
					canvas.bestRoundTicks = canvas.roundTicks;
				}
				canvas.roundTicks = 0;
				canvas.roundsPlayed++;
				int reward = 0;
				// Converts the level to its slot in occupiedSlots. Example: tier 1 with
				// selectedLevel 5 gives slot 2 and a reward of 500.
				int slot = selectedLevel;
				switch (difficultyLevel) {
				case 0:
					slot += 0;
					reward = 250;
					break;
				case 1:
					slot -= 3;
					reward = 500;
					break;
				case 2:
					reward = 750;
					slot -= 8;
					break;
				case 3:
					reward = 1000;
					slot -= 13;
					break;
				default:
					break;
				}
				occupiedSlots[slot] = 1;
				int tierSlots;
				if (difficultyLevel == 0) {
					tierSlots = 3;
				} else {
					tierSlots = 5;
				}
				// once every slot of the tier is played, move up and clear the slots
				for (int i = 0; i < tierSlots && occupiedSlots[i] >= 0; i++) {
					if (i == tierSlots - 1) {
						if (difficultyLevel < 3) {
							difficultyLevel++;
						}
						for (int j = 0; j < occupiedSlots.length; j++) {
							occupiedSlots[j] = -1;
						}
					}
				}
				// pick a random level of the tier that has not been played yet
				switch (difficultyLevel) {
				// Each search starts at a random level of the tier and walks upwards past played
				// ones, wrapping to the first level once it runs off the end. Example for tier 1:
				// start 6 with 6 and 7 played reaches 8, so it restarts at 3. At least one slot is
				// always free because a full tier is cleared above.
				case 0: {
					int start = randomBelow(3);
					search: while (true) {
						selectedLevel = start;
						while (occupiedSlots[selectedLevel - 0] >= 0) {
							selectedLevel++;
							if (selectedLevel >= 3) {
								start = 0;
								continue search;
							}
						}
						break;
					}
					break;
				}
				case 1: {
					int start = 3 + randomBelow(5);
					search: while (true) {
						selectedLevel = start;
						while (occupiedSlots[selectedLevel - 3] >= 0) {
							selectedLevel++;
							if (selectedLevel >= 8) {
								start = 3;
								continue search;
							}
						}
						break;
					}
					break;
				}
				case 2: {
					int start = 8 + randomBelow(5);
					search: while (true) {
						selectedLevel = start;
						while (occupiedSlots[selectedLevel - 8] >= 0) {
							selectedLevel++;
							if (selectedLevel >= 13) {
								start = 8;
								continue search;
							}
						}
						break;
					}
					break;
				}
				case 3: {
					int start = 13 + randomBelow(5);
					search: while (true) {
						selectedLevel = start;
						while (occupiedSlots[selectedLevel - 13] >= 0) {
							selectedLevel++;
							if (selectedLevel >= 18) {
								start = 13;
								continue search;
							}
						}
						break;
					}
					break;
				}
				default:
					break;
				}
				canvas.rewardTotal += reward;
				// Guards against an opponent list shorter than the 18 levels the tiers assume.
				if (selectedLevel >= canvas.alphabet.length) {
					selectedLevel--;
				}
				MidGame.beginLoading();
				// Loads the rival from a resource named "/" plus its letter, then its sprite data
				// from "/o" plus the first character of its name.
				canvas.enemySide.loadLevelData("/" + canvas.alphabet[selectedLevel]);
				canvas.bgScreen.loadSpriteData("/o" + canvas.enemySide.nameChars[0], canvas.enemySide);
				// The rival's images load in two passes: true loads the stage's images 13 to 15 and
				// 17, false its image 16 and then image 6.
				canvas.enemySide.loadFighterImages(true);
				canvas.enemySide.loadFighterImages(false);
				// Both players' round-win nibbles start at zero for the new match.
				GameCanvas.matchScore = 0;
				canvas.startRound();
				GameCanvas.setFont(0, 8);
				canvas.drawTitle(GameCanvas.textTable[383], GameCanvas.barWidth);
				canvas.goToScreen(110);
				canvas.phase = -1;
				return;
			}
			canvas.phase++;
			return;
		case 27:
			// Phase 0 shows the confirm text and moves to phase 1; in phase 1 select replays the
			// tier from its first stage and back does the same but returns to the menu.
			if (select && canvas.holdCount == 1 && canvas.phase == 0) {
				canvas.drawTitle(GameCanvas.textTable[302], GameCanvas.barWidth);
				canvas.phase = 1;
				return;
			}
			if (select && canvas.holdCount == 1 && canvas.phase == 1) {
				restartTier(false);
				return;
			}
			if (back && canvas.phase == 1) {
				restartTier(true);
				return;
			}
			break;
		case 28:
			if (select && canvas.holdCount == 1) {
				// Select on the exit confirmation stops the MIDlet; back returns to screen 72.
				canvas.midlet.stopRunning();
				return;
			}
			if (back) {
				canvas.goToScreen(72);
				return;
			}
			break;
		case 71:
			if (back) {
				// Cancelling while a request is outstanding stops the queue and replaces it with a
				// new one, then returns to where the request began as given by pendingMode.
				leaderboard.stop();
				leaderboard = new RequestQueue(canvas.midlet, MidGame.getLanguageCode(lastProfile));
				if (pendingMode != 5 && pendingMode != 6) {
					if (pendingMode != 7 && pendingMode != 8) {
						canvas.goToScreen(4);
						return;
					}
					showMainMenu();
					return;
				}
				// nextScreen 109 marks a submission offered between story tiers, so play resumes
				// with the next tier.
				if (canvas.nextScreen != 109) {
					canvas.backToMenu();
					return;
				}
				resumeGame();
				return;
			}
			break;
		case 72:
			if (select && canvas.holdCount == 1) {
				canvas.phase = 0;
				buildGameMenu(canvas.currentScreen, 0);
				canvas.showSplash();
				return;
			}
			if (back) {
				GameCanvas.setFont(0, 8);
				canvas.layoutText(GameCanvas.textTable[11], GameCanvas.barWidth, 1);
				canvas.nextScreen = 72;
				canvas.goToScreen(28);
				return;
			}
			break;
		case 73: {
			int action = canvas.currentScreen.applyCommand(key, canvas.holdCount);
			if (action != -1) {
				canvas.handleCommand(action);
				return;
			}
			break;
		}
		case 74: {
			int action = canvas.currentScreen.applyCommand(key, canvas.holdCount);
			if (action != -1) {
				canvas.handleCommand(action);
				return;
			}
			break;
		}
		case 76:
			if (select && canvas.holdCount == 1) {
				canvas.phase = 0;
				// Screen 76 shows the register result; nextScreen 77 reopens name entry keeping
				// the typed text, and nextScreen 3 builds the offline game menu.
				if (canvas.nextScreen == 77) {
					showNameScreen(false);
					return;
				}
				if (canvas.nextScreen == 3) {
					communityType = 0;
					buildGameMenu(canvas.currentScreen, communityType);
					canvas.currentScreen.applyMove(2, 0, true);
					canvas.showSplash();
					return;
				}
				canvas.goToScreen(canvas.nextScreen);
				return;
			}
			break;
		case 77: {
			boolean confirmed = select && canvas.holdCount == 1;
			// Repeats of a held key are turned into the no-key code -1000, so holding a key
			// neither types nor switches fields; it only lets the idle timer run.
			if (canvas.holdCount != 1) {
				key = -1000;
			}
			if (key != -3) {
				if (!back) {
					if (!confirmed && key != -5) {
						boolean editingName = inputState == 0;
						// With a password field (community type 2), key -2 saves the typed name,
						// loads the saved password into the cleared buffer and puts the cursor
						// after it, clamped to the last of its 10 cells.
						if (key == -2 && editingName && communityType == 2) {
							inputState = 1;
							int length = textLength(inputBuffer);
							primaryName = new String(inputBuffer, 0, length);
							resetInput();
							System.arraycopy(loginPassword.toCharArray(), 0, inputBuffer, 0, loginPassword.length());
							cursorPos = loginPassword.length();
							if (cursorPos == 10) {
								cursorPos = 9;
							}
						}
						// Key -1 does the reverse: saves the password and reloads the name, with
						// the cursor clamped to the last of 15 cells.
						if (key == -1 && !editingName) {
							inputState = 0;
							int length = textLength(inputBuffer);
							loginPassword = new String(inputBuffer, 0, length);
							resetInput();
							System.arraycopy(primaryName.toCharArray(), 0, inputBuffer, 0, primaryName.length());
							cursorPos = primaryName.length();
							if (cursorPos == 15) {
								cursorPos = 14;
							}
						}
						// commit the pending multi-tap letter after a pause
						if (++idleTicks > 20 && lastKey != -1000) {
							advanceCursor();
							lastKey = -1000;
							idleTicks = 0;
						}
						if (key != -1000) {
							// The password field takes only digits, so the multi-tap keys type
							// their digit straight away there.
							boolean digitsOnly = inputState == 1;
							switch (key) {
							// Key codes 35 ('#'), 42 ('*'), 48 ('0') and 49 ('1'): '#' types an
							// underscore in the name only, '*' switches letter case, and '0' and
							// '1' type themselves.
							case 35:
								if (!digitsOnly) {
									typeChar('_', digitsOnly);
									return;
								}
								break;
							case 42:
								upperCase = !upperCase;
								return;
							case 48:
							case 49:
								typeChar((char) key, digitsOnly);
								return;
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
							case 55:
							case 56:
							case 57: {
								// Multi-tap: the same key again advances scrollPos through the
								// group, while a different key first commits the pending letter.
								// Example: '2' pressed three times shows A, B, then C, a fourth
								// press shows '2' and a fifth wraps back to A.
								int group = key - 50;
								if (digitsOnly) {
									typeChar((char) (50 + group), digitsOnly);
									return;
								}
								if (key == lastKey) {
									if (++scrollPos >= keypadLetters[group].length) {
										scrollPos = 0;
									}
								} else {
									if (lastKey != -1000) {
										advanceCursor();
									}
									scrollPos = 0;
								}
								char letter = keypadLetters[group][scrollPos];
								if (letter >= 'A' && letter <= 'Z' && !upperCase) {
									// Lower case is made by shifting 'A'..'Z' up by 32.
									letter = (char) (letter - 65 + 97);
								}
								// The letter replaces the cell under the cursor without moving the
								// cursor, so the next press of the same key can change it.
								inputBuffer[cursorPos] = letter;
								lastKey = key;
								idleTicks = 0;
								return;
							}
							default:
								break;
							}
						}
						break;
					}
					// Confirm (select or key -5): the field being edited is copied back, an empty
					// password becomes "1", and a login request starts with pendingMode 8. The
					// password is sent only for community type 2.
					if (inputState != 1) {
						if (inputState == 0) {
							int length = textLength(inputBuffer);
							primaryName = new String(inputBuffer, 0, length);
						}
					} else {
						int length = textLength(inputBuffer);
						loginPassword = new String(inputBuffer, 0, length);
					}
					if (loginPassword.length() < 1) {
						loginPassword = "1";
					}
					canvas.savedScreen = canvas.screenState;
					GameCanvas.textInputMode = false;
					pendingMode = 8;
					canvas.goToScreen(71);
					String password;
					if (communityType != 2) {
						password = null;
					} else {
						password = loginPassword;
					}
					leaderboard.requestLogin(primaryName, password, menuInstance);
					return;
				}
				// Back leaves name entry for the community menu on screen 73.
				canvas.currentScreen.applyMove(14, 0, true);
				canvas.goToScreen(73);
				GameCanvas.textInputMode = false;
				return;
			}
			// Key -3 blanks the cell under the cursor, drops any pending letter and moves the
			// cursor one cell left, stopping at 0.
			inputBuffer[cursorPos] = ' ';
			lastKey = -1000;
			if (--cursorPos < 0) {
				cursorPos = 0;
				return;
			}
			break;
		}
		case 79: {
			boolean confirmed = select && canvas.holdCount == 1;
			GameCanvas.setOffset(key);
			if (back) {
				// Back from a result screen goes to where the request came from. In mode 5 the
				// tier has just been submitted, so the held score is now offered for its board
				// with tier 0.
				switch (pendingMode) {
				case 1:
				case 3:
				case 4:
					canvas.goToScreen(4);
					break;
				case 2:
					canvas.currentScreen.resetCursor();
					canvas.goToScreen(4);
					break;
				case 5:
					busyState = 0;
					promptScoreSubmit(boardSlot, pendingValue, 0);
					break;
				case 6:
					if (canvas.nextScreen != 109) {
						canvas.backToMenu();
						break;
					}
					resumeGame();
					break;
				case 7:
					buildGameMenu(canvas.currentScreen, communityType);
					canvas.currentScreen.applyMove(2, 0, true);
					canvas.showSplash();
					break;
				default:
					break;
				}
			}
			if (confirmed && pendingMode == 1) {
				canvas.currentScreen.resetCursor();
				canvas.goToScreen(4);
				return;
			}
			break;
		}
		case 101:
			// Tier intro: in phase 1 select shows the second text and moves to phase 2, in phase 2
			// it saves the tier start and enters the game, and in any other phase it goes on to
			// the bonus intro on screen 102.
			if (select && canvas.holdCount == 1) {
				if (canvas.phase != 2) {
					if (canvas.phase != 1) {
						showTierIntro();
						return;
					}
					canvas.drawTitle(GameCanvas.textTable[361], GameCanvas.screenWidth - 8);
					canvas.phase = 2;
					return;
				}
				saveTierStart(false);
				return;
			}
			if (back) {
				// Back from phase 0 shows the phase-1 text; back from phase 1 goes on to the bonus
				// intro.
				GameCanvas.setFont(0, 2);
				if (canvas.phase != 0) {
					if (canvas.phase == 1) {
						showTierIntro();
						return;
					}
					break;
				}
				canvas.drawTitle(GameCanvas.textTable[274], GameCanvas.screenWidth - 8);
				canvas.phase = 1;
				return;
			}
			break;
		case 102:
			if (back && canvas.holdCount == 1) {
				// Back is only honoured for a quick-start chain in mode 8, which ends the chain
				// and leaves the screen.
				if (quickStart && canvas.gameMode == 8) {
					canvas.gameMode = 0;
					canvas.exitScreen(false);
					return;
				}
				break;
			}
			if (select && canvas.holdCount == 1) {
				// Tiers 1 and 3 first show a second intro text in phase 0 and wait for another
				// confirm; tier 2 starts at once.
				if (canvas.phase == 0 && lastTier != 2) {
					if (lastTier != 1) {
						if (lastTier == 3) {
							canvas.drawTitle(GameCanvas.textTable[278], GameCanvas.screenWidth - 8);
						}
					} else {
						canvas.drawTitle(GameCanvas.textTable[271], GameCanvas.screenWidth - 8);
					}
					canvas.phase = 1;
					return;
				}
				if (!quickStart)
					saveTierStart(true);
				if (lastTier != 1) {
					if (lastTier != 3) {
						if (lastTier == 2) {
							// Bonus chain order: mode 6, then 7, then 8. Any other mode, as when
							// coming from story mode 2, starts the chain at 6.
							int mode;
							if (canvas.gameMode != 6) {
								if (canvas.gameMode == 7) {
									mode = 8;
								} else {
									mode = 6;
								}
							} else {
								mode = 7;
							}
							canvas.gameMode = mode;
							MidGame.releaseImages();
							canvas.loadStage(4);
							return;
						}
						break;
					}
					// From story play this sets up survival from its first level; a quick start
					// has already done that in action 18 and only clears the flag.
					if (!quickStart) {
						canvas.gameMode = 3;
						canvas.fromStory = true;
						selectedLevel = 0;
						difficultyLevel = 0;
					} else {
						quickStart = false;
					}
					canvas.rewardTotal = 0;
					canvas.bonusTotal = 0;
					// A fresh array marks all five slots unplayed for the new survival run.
					occupiedSlots = new int[] { -1, -1, -1, -1, -1 };
					MidGame.releaseImages();
					canvas.loadStage(3);
					return;
				}
				// From story play the tier-1 bonus mode (mode 5) starts at MidGame.lastStage.
				if (!quickStart) {
					canvas.fromStory = true;
					GameCanvas.selectedIndex = MidGame.lastStage;
					canvas.gameMode = 5;
				} else {
					quickStart = false;
				}
				MidGame.releaseImages();
				canvas.loadStage(1);
				return;
			}
			break;
		// Modes 6 and 7 show a mid-chain message after a win and go back to screen 102; a loss, or
		// mode 8, ends the chain. A finished chain that began from story play (fromStory) returns
		// to the story, or to screen 18 with a 5000 bonus on a matchResult of 0.
		case 103:
			if (select && canvas.holdCount == 1) {
				boolean finished = false;
				if (canvas.gameMode != 6 && canvas.gameMode != 7) {
					if (canvas.gameMode == 8) {
						finished = true;
					}
				} else if (GameCanvas.outcome == 0) {
					int textId;
					if (canvas.gameMode == 6) {
						textId = 282;
					} else {
						textId = 283;
					}
					GameCanvas.setFont(0, 2);
					canvas.drawTitle(GameCanvas.textTable[textId], GameCanvas.screenWidth - 8);
					canvas.phase = 0;
					canvas.showScreen(102, true, true);
				} else {
					finished = true;
				}
				if (finished) {
					if (canvas.fromStory) {
						if (GameCanvas.matchResult == 0) {
							// The achievement with bit 26 set, shown through menu item 124, also
							// gives 5000 points before screen 18 shows its text.
							unlockAchievement(67108864L);
							canvas.currentScreen.setAction(124, 0);
							GameCanvas.setFont(1, 2);
							canvas.drawTitle(GameCanvas.textTable[254], GameCanvas.screenWidth - GameCanvas.margin);
							canvas.layoutText(GameCanvas.textTable[255], GameCanvas.screenWidth - GameCanvas.margin, 1);
							canvas.score += 5000;
							canvas.goToScreen(18);
							return;
						}
						canvas.gameMode = 2;
						enterGame(false);
						return;
					}
					canvas.backToMenu();
					return;
				}
			}
			break;
		case 104:
			if (select && canvas.holdCount == 1) {
				// Confirming a new story game clears the run and starts at stage 0.
				GameCanvas.textInputMode = false;
				resetGameState();
				return;
			}
			if (back) {
				canvas.goToScreen(4);
				return;
			}
			break;
		case 106:
			if (select && canvas.holdCount == 1) {
				// Stops the MIDlet before handing the stored catalog address to the platform; a
				// failure of that request is ignored and the menu is shown anyway.
				if (canvas.catalogUrl != null) {
					canvas.midlet.stopRunning();
					try {
						canvas.midlet.platformRequest(canvas.catalogUrl);
					} catch (Exception e) {
					}
				}
				canvas.goToScreen(4);
				return;
			}
			if (back) {
				canvas.goToScreen(4);
				return;
			}
			break;
		case 108: {
			boolean confirmed = select && canvas.holdCount == 1;
			// Screen 108 is the submission prompt; a single confirm sends the result and back
			// keeps it as unsent.
			handleSelectOrBack(confirmed, back);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Shows the bonus-mode intro on screen 102 for the tier just reached. fromStory true and
	 * quickStart false make screen 102 save the tier start and set the mode itself. Text 273 is
	 * replaced by a tier-specific title for tiers 1 to 3 and stays for any other tier.
	 */
	private static void showTierIntro() {
		lastTier = tierIndex;
		GameCanvas.setFont(0, 2);
		canvas.drawTitle(GameCanvas.textTable[273], GameCanvas.screenWidth - 8);
		canvas.phase = 0;
		canvas.fromStory = true;
		quickStart = false;
		canvas.goToScreen(102);
		if (lastTier == 1) {
			canvas.drawTitle(GameCanvas.textTable[270], GameCanvas.screenWidth - 8);
		} else if (lastTier == 2) {
			canvas.drawTitle(GameCanvas.textTable[281], GameCanvas.screenWidth - 8);
		} else if (lastTier == 3) {
			canvas.drawTitle(GameCanvas.textTable[277], GameCanvas.screenWidth - 8);
		}
	}

	/**
	 * Draws the screen with id screen. Cases that end with break fall through to the shared
	 * drawSoftKeys call using softLeft and softRight, where -1 hides a key; cases that return draw
	 * their own soft keys or none.
	 */
	public static void paintMenuScreen(Graphics g, int screen) {
		int softLeft;
		int softRight;
		switch (screen) {
		case 11:
		case 12:
		case 13: {
			// Screen 11 is the game menu, 12 the stat pick and 13 the arena pick; paintScreen
			// takes them as layouts 0, 1 and 2.
			int layout = screen == 11 ? 0 : (screen == 12 ? 1 : 2);
			paintScreen(g, layout);
			MidGame menu = canvas.currentScreen;
			if (menu.nodeAttrs[menu.slotOf(menu.selected, menu.cursor) * 4 + 3] == 1) {
				softLeft = -1;
			} else {
				softLeft = 1;
			}
			softRight = 2;
			break;
		}
		case 14:
			canvas.paintBackground(g);
			softRight = 2;
			softLeft = 1;
			break;
		case 17: {
			canvas.paintGame(g);
			GameCanvas.setFont(1, 2);
			int textWidth = GameCanvas.instance.textWidths[0];
			int boxHeight = GameCanvas.instance.lineCounts[0] * GameCanvas.lineHeight;
			int x = GameCanvas.screenWidth / 2;
			// The message box is centred on screen: its height is lineCounts[0] rows of
			// lineHeight, and its width is the first wrapped line's width plus 2.
			int y = (GameCanvas.screenHeight - boxHeight) / 2;
			int left = x - (textWidth + 2) / 2;
			paintFrame(g, left, y, textWidth + 2, boxHeight, 0);
			// Passing frameCount as the stripe offset makes the stripes scroll one pixel per
			// frame.
			paintStripeFill(g, left, y, textWidth + 2, boxHeight, textWidth >> 1, GameCanvas.instance.frameCount);
			for (int i = 0; i < GameCanvas.instance.lineCounts[0]; i++) {
				GameCanvas.drawText(g, GameCanvas.instance.wrapped[0][i], x, y, 17);
				y += GameCanvas.lineHeight;
			}
			GameCanvas.drawSoftKeys(g, 1, -1);
			return;
		}
		case 22: {
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			// The header slides down 8 pixels a frame from -30 and stops at 5: frame 2 gives -14,
			// and frame 5 would give 10, so it is held at 5.
			int titleY = -30 + canvas.frameCount * 8;
			if (titleY > 5) {
				titleY = 5;
			}
			GameCanvas.resetClip(g);
			canvas.paintHeader(g, titleY, 11);
			GameCanvas.drawText(g, GameCanvas.textTable[170], GameCanvas.centerX, titleY + 1, 17);
			GameCanvas.setFont(0, 2);
			if (canvas.frameCount > 14) {
				int i = 0;
				int y = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
				while (i < canvas.lineCounts[0]) {
					// Line i of the wrapped text appears after frame 16 + 2i, so the lines come in
					// one by one.
					if (canvas.frameCount > 16 + i * 2) {
						GameCanvas.drawText(g, canvas.wrapped[0][i], GameCanvas.centerX, y, 17);
					}
					i++;
					y += 11;
				}
			}
			GameCanvas.drawSoftKeys(g, 1, -1);
			return;
		}
		case 27: {
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.drawText(g, GameCanvas.textTable[296], GameCanvas.centerX, 5, 17);
			canvas.paintTitleLine(g, 22, 0, 17);
			int right;
			if (canvas.phase == 1) {
				right = 2;
			} else {
				right = -1;
			}
			GameCanvas.drawSoftKeys(g, 1, right);
			return;
		}
		case 28:
			softLeft = 1;
			softRight = 2;
			GameCanvas.fillBackground(g, 10539263);
			GameCanvas.setFont(0, 8);
			canvas.paintTitleLine(g, GameCanvas.centerY, 1, 17);
			GameCanvas.resetClip(g);
			break;
		case 71:
			GameCanvas.fillBackground(g, 10539263);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.setFont(0, 2);
			GameCanvas.drawText(g, GameCanvas.textTable[325], GameCanvas.centerX, 5, 17);
			g.setColor(220080);
			// Four nested flowers at 60, 45, 30 and 15 percent of centerY, turning in alternating
			// directions at twice the frame rate.
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 60 / 100, canvas.frameCount << 1);
			g.setColor(17799);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 45 / 100, -canvas.frameCount << 1);
			g.setColor(220080);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 30 / 100, canvas.frameCount << 1);
			g.setColor(17799);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 15 / 100, -canvas.frameCount << 1);
			canvas.paintSoftkeyLabels(g, -1, 389);
			return;
		case 72:
			paintSimpleScreen(g, 2);
			return;
		case 73:
		case 74:
			softRight = -1;
			softLeft = 1;
			canvas.currentScreen.drawPanel(g, 35, GameCanvas.rightX);
			break;
		case 76:
			paintSimpleScreen(g, -1);
			return;
		case 77: {
			GameCanvas.fillBackground(g, 10539263);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.setFont(0, 8);
			GameCanvas.drawText(g, GameCanvas.textTable[317], GameCanvas.centerX, 5, 17);
			boolean editingName = inputState == 0;
			GameCanvas.setFont(1, 2);
			GameCanvas.drawText(g, GameCanvas.textTable[318], GameCanvas.centerX, 20, 17);
			char[] nameChars;
			if (editingName) {
				nameChars = inputBuffer;
			} else {
				nameChars = primaryName.toCharArray();
			}
			// The name box is 120 pixels wide for 15 cells at 7 pixels each and shows the live
			// buffer only while the name is being edited.
			paintTextBox(g, editingName, 15, nameChars, (GameCanvas.screenWidth - 120) / 2, 35, 120, GameCanvas.lineHeight);
			if (editingName) {
				// shows whether upper or lower case letters are typed
				int y = GameCanvas.screenHeight - 30;
				int caseOffset;
				if (upperCase) {
					caseOffset = 0;
				} else {
					caseOffset = 32;
				}
				int x = 2;
				// Draws "ABC" or "abc" (codes 65 to 67, or those plus 32) to show which case the
				// multi-tap keys will type.
				for (int i = 0; i < 3; i++) {
					x += GameCanvas.drawChar(g, (char) (65 + i + caseOffset), x, y, 0) + 2;
				}
			}
			if (communityType == 2) {
				GameCanvas.setFont(1, 2);
				GameCanvas.drawText(g, GameCanvas.textTable[319], GameCanvas.centerX, 50, 17);
				char[] passwordChars;
				// The password box shows the saved password while the name is active and the live
				// buffer while the password is active, so only one box draws the cursor.
				if (editingName) {
					passwordChars = loginPassword.toCharArray();
				} else {
					passwordChars = inputBuffer;
				}
				int x = (GameCanvas.screenWidth - 80) / 2;
				paintTextBox(g, !editingName, 10, passwordChars, x, 65, 80, GameCanvas.lineHeight);
			}
			GameCanvas.setFont(1, 2);
			// With a password field the text block is placed at 5/7 of the screen height with
			// wrapped block 1 above it; without one it starts two lines below the name box at y
			// 35.
			int y = GameCanvas.screenHeight * 5 / 7;
			if (communityType == 2) {
				int top = y - canvas.lineCounts[0] * GameCanvas.lineHeight;
				canvas.paintTitleLine(g, top, 1, 17);
			} else {
				y = 35 + GameCanvas.lineHeight * 2;
			}
			canvas.paintTitleLine(g, y, 0, 17);
			int bottom = y + canvas.lineCounts[0] * GameCanvas.lineHeight;
			canvas.paintTitleLine(g, bottom, 2, 17);
			canvas.paintSoftkeyLabels(g, 390, 389);
			return;
		}
		case 79:
			// The try makes any exception while drawing the result screen skip the rest of that
			// frame.
			try {
				GameCanvas.fillBackground(g, 10539263);
				canvas.paintHeader(g, 5, 11);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, screenTitle, GameCanvas.centerX, 5, 17);
				int y = 5 + GameCanvas.lineHeight * 3;
				GameCanvas.setFont(1, 2);
				// With a top-score reply, up to five rows of rank, name and time are listed.
				if (pendingMode == 2 && selectedPanel != null) {
					int right = GameCanvas.screenWidth - 5;
					int center = GameCanvas.centerX;
					for (int i = 0; i < selectedPanel.entryCount && i < 5; i++) {
						GameCanvas.drawText(g, ("" + selectedPanel.ids[i]).toCharArray(), 5, y, 20);
						// Names longer than 11 characters are shortened in the reply itself to 8
						// characters plus "...", 11 in all, so they are not shortened again on
						// later frames.
						if (selectedPanel.names[i].length() > 11) {
							selectedPanel.names[i] = selectedPanel.names[i].substring(0, 8) + ellipsis;
						}
						GameCanvas.drawText(g, selectedPanel.names[i].toCharArray(), center, y, 17);
						GameCanvas.drawText(g, ("" + selectedPanel.levelTimes[i]).toCharArray(), right, y, 24);
						y += GameCanvas.lineHeight;
					}
					canvas.paintTitleLine(g, y, 1, 17);
				} else {
					canvas.paintMenuScreen(g);
				}
				int leftLabel;
				if (pendingMode == 1) {
					leftLabel = 391;
				} else {
					leftLabel = -1;
				}
				canvas.paintSoftkeyLabels(g, leftLabel, 389);
				return;
			} catch (Exception e) {
				return;
			}
		case 101: {
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			int titleY = -30 + canvas.frameCount * 8;
			if (titleY > 5) {
				titleY = 5;
			}
			GameCanvas.resetClip(g);
			canvas.paintHeader(g, titleY, 11);
			GameCanvas.setFont(0, 8);
			GameCanvas.drawText(g, GameCanvas.textTable[170], GameCanvas.centerX, titleY + 1, 17);
			canvas.paintTitleLine(g, 22, 0, 17);
			int right;
			if (canvas.phase != 2) {
				right = 2;
			} else {
				right = -1;
			}
			GameCanvas.drawSoftKeys(g, 1, right);
			return;
		}
		case 102:
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.setFont(0, 8);
			GameCanvas.drawText(g, GameCanvas.textTable[358], GameCanvas.centerX, 5, 17);
			canvas.paintTitleLine(g, 22, 0, 17);
			if (quickStart && canvas.gameMode == 8) {
				GameCanvas.drawSoftKeys(g, 1, 2);
				return;
			}
			GameCanvas.drawSoftKeys(g, 1, -1);
			return;
		case 103:
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.setFont(0, 8);
			GameCanvas.drawText(g, GameCanvas.textTable[279], GameCanvas.screenWidth >> 1, 5, 17);
			canvas.paintTitleLine(g, 22, 0, 17);
			GameCanvas.drawSoftKeys(g, 1, -1);
			return;
		case 104:
		case 106:
		case 108:
			GameCanvas.fillBackground(g, 10539263);
			g.setColor(14216447);
			paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
			canvas.paintHeader(g, 5, 11);
			GameCanvas.drawText(g, screenTitle, GameCanvas.centerX, 5, 17);
			canvas.paintTitleLine(g, 22, 0, 17);
			GameCanvas.drawSoftKeys(g, 1, 2);
			return;
		default:
			return;
		}
		GameCanvas.drawSoftKeys(g, softLeft, softRight);
	}

	/**
	 * Draws the unlock results with a staged reveal: the title slides in, then the subtitle after
	 * frame 12, the achievement name after 14, the wrapped lines from frame 16, two frames apart,
	 * and then a closing line and the second text block.
	 */
	public static void paintResults(Graphics g) {
		GameCanvas.fillBackground(g, 10539263);
		g.setColor(14216447);
		paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
		int titleY = -30 + canvas.frameCount * 8;
		if (titleY > 5) {
			titleY = 5;
		}
		GameCanvas.resetClip(g);
		canvas.paintHeader(g, titleY, 11);
		GameCanvas.setFont(0, 8);
		GameCanvas.drawText(g, GameCanvas.textTable[170], GameCanvas.centerX, titleY + 1, 17);
		int y = titleY + 11 + 5;
		if (canvas.frameCount > 12) {
			GameCanvas.drawText(g, GameCanvas.textTable[171], GameCanvas.centerX, titleY + 11 + 5, 17);
		}
		y += GameCanvas.rowHeight;
		if (canvas.frameCount > 14) {
			// Each achievement has three texts from id 175 on: name, heading and description. Here
			// the name of the first newly unlocked one is shown, so index 2 gives text 181.
			int textId = 175 + GameCanvas.firstUnlockIndex() * 3;
			GameCanvas.drawText(g, GameCanvas.textTable[textId], GameCanvas.centerX, y, 17);
		}
		y += GameCanvas.rowHeight;
		if (canvas.frameCount > 16) {
			int i = 0;
			while (i < canvas.lineCounts[0]) {
				if (canvas.frameCount > 16 + i * 2) {
					GameCanvas.drawText(g, canvas.wrapped[0][i], GameCanvas.centerX, y, 17);
				}
				i++;
				y += 11;
			}
		}
		if (canvas.frameCount > 16 + canvas.lineCounts[0] * 2) {
			GameCanvas.drawText(g, GameCanvas.textTable[174], GameCanvas.centerX, y, 17);
		}
		GameCanvas.setFont(1, 2);
		y += GameCanvas.rowHeight;
		if (canvas.frameCount > 18 + canvas.lineCounts[0] * 2) {
			for (int i = 0; i < canvas.lineCounts[1]; i++) {
				if (canvas.frameCount > 18 + canvas.lineCounts[0] * 2 + (i << 1)) {
					GameCanvas.drawText(g, canvas.wrapped[1][i], GameCanvas.centerX, y, 17);
				}
				y += 11;
			}
		}
	}

	public static void paintOutcomeTitle(Graphics g) {
		GameCanvas.fillBackground(g, 10539263);
		g.setColor(14216447);
		paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
		int titleY = -30 + canvas.frameCount * 8;
		if (titleY > 5) {
			titleY = 5;
		}
		GameCanvas.resetClip(g);
		canvas.paintHeader(g, titleY, 11);
		GameCanvas.setFont(0, 8);
		int textId;
		if (GameCanvas.outcome == 0) {
			textId = 289;
		} else {
			textId = 288;
		}
		GameCanvas.drawText(g, GameCanvas.textTable[textId], GameCanvas.centerX, titleY + 1, 17);
		GameCanvas.setFont(0, 2);
	}

	/**
	 * Draws the end-of-run statistics. Each of the eight bars slides in from the left at 32 pixels
	 * a frame, starting 64 pixels further left than the one above, and the labels appear from
	 * frame 16 on in two-frame steps.
	 */
	public static void paintStatsBoard(Graphics g) {
		GameCanvas.fillBackground(g, 10539263);
		g.setColor(14216447);
		paintDial(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCount);
		int ty = -30 + canvas.frameCount * 8;

		if (ty > 5)
			ty = 5;

		GameCanvas.resetClip(g);
		canvas.paintHeader(g, ty, 11);
		GameCanvas.setFont(0, 8);

		int fontType;

		if (GameCanvas.outcome != 0)
			fontType = 288;
		else
			fontType = 289;

		GameCanvas.drawText(g, GameCanvas.textTable[fontType], GameCanvas.centerX, ty + 1, 17);
		GameCanvas.setFont(0, 2);

		int n = resultRows.length;

		for (int i = 0; i < n; i++) {
			// Row 0 at frame 10 has x = -128 + 320 = 192, and the cap is 81 percent of the width,
			// which is 194 on a 240-pixel screen.
			int xstart = -((i + 2) * 64) + canvas.frameCount * 32;
			int maxwidth = GameCanvas.screenWidth * 81 / 100;

			if (xstart > maxwidth)
				xstart = maxwidth;

			paintBar(g, xstart, resultRows[i] * GameCanvas.screenHeight / 100, 0, true);
		}

		int tries = canvas.roundWins + canvas.roundLosses + canvas.roundDraws;
		int accuracy = 0;

		if (tries > 0) {
			// Accuracy is hits, misses and bonus counts over rounds played, as a percentage; with
			// no rounds it stays 0. Example: 8 of 10 gives 80 percent, worth 800 points.
			accuracy = (canvas.roundHits + canvas.roundMisses + canvas.roundBonus) * 100 / tries;
		}

		if (canvas.frameCount > 18)
			canvas.drawThreeLabels(g, resultRows[1] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[160],
					("" + accuracy + "%").toCharArray(), ("" + accuracy * 10)
							.toCharArray());
		if (canvas.frameCount > 20)
			canvas.drawThreeLabels(g, resultRows[2] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[161], ("" + canvas.roundHits)
							.toCharArray(), ("" + canvas.roundHits * 5)
							.toCharArray());
		if (canvas.frameCount > 22)
			canvas.drawThreeLabels(g, resultRows[3] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[162], ("" + canvas.roundMisses)
							.toCharArray(), ("" + canvas.roundMisses * 5)
							.toCharArray());
		if (canvas.frameCount > 24)
			canvas.drawThreeLabels(g, resultRows[4] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[163], ("" + canvas.roundBonus)
							.toCharArray(), ("" + canvas.roundBonus * 100)
							.toCharArray());

		if (canvas.frameCount > 16)
			canvas.drawThreeLabels(g, resultRows[0] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[159],
					("" + canvas.roundsPlayed).toCharArray(), ("" + canvas.rewardTotal).toCharArray());

		if ((canvas.frameCount > 24) && (canvas.gameMode != 5)) {
			int streak = 0;

			if (canvas.roundsPlayed > 0)
				streak = canvas.runTicks / (8 * (canvas.roundsPlayed + 1));

			canvas.drawThreeLabels(g, resultRows[5] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[307], null, ("" + streak).toCharArray());
		}

		if ((canvas.frameCount > 26) && (canvas.gameMode != 5)) {
			// Dividing by 8 turns ticks into seconds, the same conversion paintTimer uses for the
			// countdown.
			int score = canvas.bestRoundTicks / 8;
			canvas.drawThreeLabels(g, resultRows[6] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[306], null, ("" + score).toCharArray());
		}

		if (canvas.frameCount > 28)
			canvas.drawThreeLabels(g, resultRows[7] * GameCanvas.screenHeight / 100,
					GameCanvas.textTable[168], null,
					(" " + canvas.bonusTotal).toCharArray());
	}

	/**
	 * Draws screens 11 to 13. Layout 0 shows the tier name, the wins-losses count and a score
	 * strip; layout 1 shows three stat bars for the stat set under the cursor; layout 2 shows only
	 * the title and the item bar.
	 */
	private static void paintScreen(Graphics g, int layout) {
		GameCanvas.fillBackground(g, 10539263);
		int titleY = -30 + canvas.frameCount * 8;
		if (titleY > 5) {
			titleY = 5;
		}
		canvas.paintHeader(g, titleY, 11);
		int textY = titleY + 1;
		boolean plain = layout != 0 && layout != 1 && layout != 2;
		boolean statsLayout = layout == 1;
		int titleId;
		if (layout == 1) {
			titleId = 39;
		} else {
			titleId = 37;
		}
		if (layout == 2) {
			titleId = 40;
		}
		GameCanvas.setFont(0, 8);
		canvas.drawTextById(g, titleId, GameCanvas.centerX, textY, 17);
		GameCanvas.setFont(0, 2);
		int infoY = textY + 16;
		if (!plain && !statsLayout && layout != 2) {
			GameCanvas.drawText(g, GameCanvas.textTable[46 + tierIndex], 5, infoY, 20);
			// wins and losses shown as "wins-losses"
			int winsLength = GameCanvas.digitCount(GameCanvas.instance.stageWins);
			// Builds the run in digitBuf as the stageWins digits, a '-', then the bonusLevel
			// digits; 12 and 3 give "12-3", a run of 4 characters drawn right-aligned.
			GameCanvas.writeNumber(GameCanvas.instance.digitBuf, 0, GameCanvas.instance.stageWins, winsLength, true);
			GameCanvas.instance.digitBuf[winsLength] = '-';
			int lossLength = GameCanvas.digitCount(GameCanvas.instance.bonusLevel);
			int offset = winsLength + 1;
			GameCanvas.writeNumber(GameCanvas.instance.digitBuf, offset, GameCanvas.instance.bonusLevel, lossLength, false);
			GameCanvas.instance.drawTextRun(g, GameCanvas.instance.digitBuf, offset + lossLength, GameCanvas.screenWidth - 5, infoY, 24);
		}
		int listY;
		if (!plain && !statsLayout) {
			listY = GameCanvas.centerY - 35;
		} else {
			listY = 25;
		}
		canvas.currentScreen.drawItemBar(g, GameCanvas.centerX, listY, 70, plain);
		if (layout != 1) {
			if (layout == 0) {
				GameCanvas.setFont(1, 2);
				int barHeight = GameCanvas.rowHeight;
				int barWidth = GameCanvas.screenWidth * 10 / 11;
				int x = (GameCanvas.screenWidth - barWidth) / 2;
				paintFrame(g, x, 125, barWidth, barHeight, 0);
				paintStripeFill(g, x, 125, barWidth, barHeight, barWidth >> 1, GameCanvas.instance.frameCount);
				GameCanvas.setFont(0, 2);
				GameCanvas.drawText(g, GameCanvas.textTable[169], x + 1, 125, 20);
				int scoreLength = GameCanvas.digitCount(GameCanvas.instance.score);
				GameCanvas.writeNumber(GameCanvas.instance.digitBuf, 0, GameCanvas.instance.score, scoreLength, true);
				GameCanvas.instance.drawTextRun(g, GameCanvas.instance.digitBuf, scoreLength, GameCanvas.screenWidth - (x + 1), 125, 24);
			}
			return;
		}
		int selected = canvas.currentScreen.cursor;
		// The stat bars sit five and a half rows below the top of the item list, with the middle
		// bar half a line lower.
		int ybase = listY + GameCanvas.rowHeight * 5 + GameCanvas.rowHeight / 2;
		paintStatBar(g, 50, GameCanvas.damageBonus[selected], 14, ybase);
		paintStatBar(g, 51, GameCanvas.penalties[selected], (GameCanvas.screenWidth >> 1) - 12,
				ybase + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1));
		paintStatBar(g, 52, GameCanvas.bonuses[selected], GameCanvas.screenWidth - 14 - 25 - 1, ybase);
	}

	/**
	 * Draws the duel HUD: both energy bars as a percentage of maxSpeed, the timer except in mode
	 * 1, the power meter, a balance scale with a moving marker, and the pause soft key unless
	 * screen 7 is showing.
	 */
	public static final void paintDuelHud(Graphics g, MidGame[] panels) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int leftEnergy = panels[0].energy * 100 / panels[0].maxSpeed;
		int rightEnergy = panels[1].energy * 100 / panels[1].maxSpeed;
		paintEnergyBar(g, true, leftEnergy);
		paintEnergyBar(g, false, rightEnergy);
		if (GameCanvas.instance.gameMode != 1) {
			paintTimer(g);
		}
		paintMeter(g, GameCanvas.instance.playerSide.power * 100 / 100);
		int center = GameCanvas.centerX;
		int shade = 2;
		int i = 0;
		int offset = 90;
		// Two passes draw the scale's marks at offsets 60 and then 30 from the centre, in yellow
		// shades 2 and then 1.
		while (i < 2) {
			i++;
			offset -= 30;
			g.setColor(palettes[2][shade]);
			g.drawLine(center + offset, 28, center + offset, 32);
			g.drawLine(center - offset, 28, center - offset, 32);
			g.drawLine(center - offset, 30, center + offset, 30);
			shade--;
		}
		g.setColor(16777215);
		g.drawLine(center, 28, center, 32);
		// the needle moves one pixel per frame towards the balance point
		int target = center + 30 * MidGame.lane;
		if (needleX < target) {
			needleX++;
		} else if (needleX > target) {
			needleX--;
		}
		g.setColor(16747945);
		// The marker's radius bobs between 5 and 8 while it turns 3 degrees every spinResetTicks +
		// 1 frames.
		paintDial(g, needleX, 30, 5 + bobOffset, angle);
		spinTimer--;
		if (spinTimer < 0) {
			spinTimer = spinResetTicks;
			angle = (angle + 3) % 360;
		}
		wobbleTimer--;
		if (wobbleTimer < 0) {
			wobbleTimer = bobPeriod;
			if (!bobDirection) {
				bobOffset--;
				if (bobOffset == 0) {
					bobDirection = true;
				}
			} else {
				bobOffset++;
				if (bobOffset == 3) {
					bobDirection = false;
				}
			}
		}
		if (canvas.screenState != 7) {
			GameCanvas.drawSoftKeys(g, -1, 0);
		}
	}

	public static final void paintBattleHud(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Health is drawn as a percentage of each side's maxHealth; stamina and power are used as
		// given, so they are expected to run from 0 to 100.
		int playerHealth = GameCanvas.instance.playerSide.health * 100 / GameCanvas.instance.playerSide.maxHealth;
		int rivalHealth = GameCanvas.instance.enemySide.health * 100 / GameCanvas.instance.enemySide.maxHealth;
		paintHealthBar(g, true, playerHealth);
		paintHealthBar(g, false, rivalHealth);
		int playerStamina = GameCanvas.instance.playerSide.stamina * 100 / 100;
		int rivalStamina = GameCanvas.instance.enemySide.stamina * 100 / 100;
		paintPowerBar(g, true, playerStamina);
		paintPowerBar(g, false, rivalStamina);
		paintMeter(g, GameCanvas.instance.playerSide.power * 100 / 100);
		// matchScore holds the player's round wins in the low nibble and the rival's in the high
		// nibble.
		paintPips(g, true, GameCanvas.matchScore & 0xf);
		paintPips(g, false, (GameCanvas.matchScore & 0xf0) >> 4);
		paintTimer(g);
		// drawEnabled is set by paintBoard, and the soft key is hidden on screens 17 and 7.
		if (drawEnabled && canvas.screenState != 17 && canvas.screenState != 7) {
			GameCanvas.drawSoftKeys(g, -1, 0);
		}
	}

	/**
	 * Runs after a match ends: a story win that crosses into a new tier grants that tier's
	 * achievements and bonuses, and the mode then decides the next screen.
	 */
	public static void finishRound() {
		if (canvas.gameMode == 2 && GameCanvas.outcome == 0) {
			// Uses the stage after this one because advanceTurn only increments currentStage
			// later. Example: winning stage 2 gives tierForLevel(3) = 1, which differs from tier
			// 0, so the tier-1 rewards apply.
			int tier = tierForLevel(currentStage + 1);
			if (tier != tierIndex) {
				switch (tier) {
				case 1:
					if (unlockAchievement(1L)) {
						unlockEndurance();
						canvas.currentScreen.setAction(87, 0);
					}
					// Reaching a tier without using a continue adds a no-continue bonus of 5000,
					// 10000 or 20000 points by tier.
					if (canvas.continuesUsed == 0) {
						unlockAchievement(16L);
						canvas.currentScreen.setAction(91, 0);
						canvas.score += 5000;
					}
					break;
				case 2:
					if (unlockAchievement(2L)) {
						unlockChallenge();
						canvas.currentScreen.setAction(88, 0);
					}
					if (canvas.continuesUsed == 0) {
						unlockAchievement(32L);
						canvas.currentScreen.setAction(92, 0);
						canvas.score += 10000;
					}
					break;
				case 3:
					if (unlockAchievement(4L)) {
						unlockSurvival();
						canvas.currentScreen.setAction(89, 0);
					}
					if (canvas.continuesUsed == 0) {
						unlockAchievement(64L);
						canvas.currentScreen.setAction(93, 0);
						canvas.score += 20000;
					}
					break;
				case 4:
				// Winning the last level (17) makes tierForLevel return 99; the completion bonuses
				// also reward a run with no continues and a run where bonusLevel, the story loss
				// count, is still 0.
				case 99:
					if (unlockAchievement(8L)) {
						canvas.currentScreen.setAction(90, 0);
						canvas.score += 30000;
					}
					if (canvas.continuesUsed == 0) {
						unlockAchievement(128L);
						canvas.currentScreen.setAction(94, 0);
						canvas.score += 50000;
					}
					if (canvas.bonusLevel == 0) {
						unlockAchievement(256L);
						canvas.currentScreen.setAction(95, 0);
						canvas.score += 100000;
					}
					break;
				default:
					break;
				}
			}
			// Passing 50000 points unlocks reward item 55 and shows achievement item 103, once.
			if (canvas.score > 50000 && unlockAchievement(32768L)) {
				canvas.currentScreen.setAction(55, 0);
				canvas.currentScreen.setAction(103, 0);
			}
		}
		// Next screen: 24 for the next survival round after a win, 103 for the bonus chain, and 15
		// otherwise, including a survival loss, which grants the survival achievement after ten
		// rounds.
		int next;
		if (canvas.gameMode != 3) {
			if (canvas.gameMode == 6 || canvas.gameMode == 7) {
				GameCanvas.setFont(0, 8);
				int textId;
				if (GameCanvas.outcome != 0) {
					textId = 285;
				} else {
					textId = 284;
				}
				canvas.drawTitle(GameCanvas.textTable[textId], GameCanvas.screenWidth - 8);
				canvas.phase = 0;
				next = 103;
			} else if (canvas.gameMode == 8) {
				GameCanvas.setFont(0, 8);
				canvas.drawTitle(GameCanvas.textTable[286], GameCanvas.barWidth);
				canvas.phase = 0;
				next = 103;
			} else {
				if (canvas.gameMode == 5) {
					if (canvas.fromStory && GameCanvas.matchResult == 0) {
						unlockAchievement(33554432L);
						canvas.currentScreen.setAction(113, 0);
						canvas.score += 2000;
					}
				}
				next = 15;
			}
		} else if (GameCanvas.outcome == 0) {
			next = 24;
		} else {
			if (canvas.roundsPlayed >= 10) {
				unlockAchievement(MidGame.survivalMask);
				canvas.currentScreen.setAction(112, 0);
			}
			next = 15;
		}
		canvas.goToScreen(next);
	}

	/**
	 * Called after the result screen to decide what comes next: bonus modes return to the story or
	 * the menu, and story mode counts a loss or moves on to the next stage or tier.
	 */
	public static void advanceTurn() {
		if (canvas.gameMode != 2) {
			if ((canvas.gameMode == 3) || (canvas.gameMode == 6)
					|| (canvas.gameMode == 7) || (canvas.gameMode == 8)) {
				if (canvas.fromStory) {
					canvas.gameMode = 2;
					enterGame(false);
					return;
				}
				if (canvas.gameMode == 3) {
					// Survival played from the menu offers its bonus total for submission before
					// returning, unless submission is being skipped.
					if (!skipNextAction && canvas.bonusTotal != 0) {
						busyState = 0;
						promptScoreSubmit(1, canvas.bonusTotal, 0);
						canvas.bonusTotal = 0;
						return;
					}
					canvas.backToMenu();
					return;
				}
			}
		} else {
			if (GameCanvas.outcome != 0) {
				// A story loss adds to the loss count (bonusLevel), to the consecutive losses
				// (shieldTicks) and to the total losses (fireCount). Under 3 in a row and under 5
				// in all the stage can be retried from the pause menu; otherwise the game-over
				// screen 27 shows text 298 for five losses or 297 for three in a row.
				canvas.bonusLevel++;
				canvas.shieldTicks++;
				canvas.fireCount++;
				if ((canvas.shieldTicks < 3) && (canvas.fireCount < 5)) {
					GameCanvas.instance.saveRecord();
					GameCanvas.instance.showPauseMenu();
					return;
				}
				int fontType = 297;

				if (canvas.fireCount >= 5)
					fontType = 298;

				canvas.drawTitle(GameCanvas.textTable[fontType], GameCanvas.screenWidth - 8);
				canvas.phase = 0;
				canvas.goToScreen(27);
				return;
			}
			// A win clears the consecutive-loss count.
			canvas.shieldTicks = 0;
			currentStage++;
			GameCanvas.instance.stageWins++;

			// Reaching a new furthest level is saved at once, and saveProgress unlocks the level
			// just won in the level list.
			if (currentStage > maxLevelReached) {
				maxLevelReached = currentStage;
				saveProgress(canvas.currentScreen);
			}

			int val = tierForLevel(currentStage);

			// Entering a new tier may offer a score submission first; nextScreen 109 makes the
			// submission screens call resumeGame afterwards.
			if (val != tierIndex) {
				tierIndex = val;
				lastTier = tierIndex;
				canvas.currentTier = tierIndex;

				if (!skipNextAction && canvas.score != 0) {
					canvas.nextScreen = 109;
					busyState = 0;
					promptScoreSubmit(0, canvas.score, canvas.currentTier);
					return;
				}
				resumeGame();
				return;
			}
			GameCanvas.instance.saveRecord();
			enterGame(false);
		}
	}

	/**
	 * Counts a loss as advanceTurn does and saves, returning false while a retry is allowed and
	 * true after it has switched to the game-over screen and reset storyStreak.
	 */
	public static boolean countLoss() {
		if (canvas.gameMode == 2) {
			canvas.bonusLevel++;
			canvas.shieldTicks++;
			canvas.fireCount++;
		}
		canvas.saveRecord();

		if ((canvas.shieldTicks < 3) && (canvas.fireCount < 5)) {
			return false;
		}
		canvas.storyStreak = 0;
		int fontType = 297;

		if (canvas.fireCount >= 5)
			fontType = 298;

		canvas.drawTitle(GameCanvas.textTable[fontType], GameCanvas.screenWidth - 8);
		canvas.phase = 0;
		canvas.goToScreen(27);

		return true;
	}

	/**
	 * Carries out the menu action with id action and returns true when it was handled, false for
	 * ids it does not know.
	 */
	public static boolean handleAction(int action) {
		switch (action) {
		case 0:
			lastProfile = (byte) canvas.currentScreen.cursor;
			canvas.saveRecord();
			// Screen 1 is the first-run language pick, which goes on to the sound menu, or to
			// screen 122 with a notice when storage is full.
			if (canvas.screenState == 1) {
				canvas.currentScreen.applyMove(1, 0, true);
				canvas.reloadText();
				if (leaderboard != null) {
					RequestQueue.storeLanguage(canvas.midlet, MidGame.getLanguageCode(lastProfile));
				}
				if (canvas.storageFull) {
					canvas.goToScreen(122);
					GameCanvas.setFont(0, 2);
					GameCanvas.setMessage(GameCanvas.textTable[387], GameCanvas.barWidth);
					return true;
				}
				canvas.showSoundMenu();
				return true;
			}
			GameCanvas.titleVisible = true;
			canvas.repaint();
			canvas.currentScreen.resetCursor();
			canvas.reloadText();
			RequestQueue.storeLanguage(canvas.midlet, MidGame.getLanguageCode(lastProfile));
			return true;
		case 7:
			GameCanvas.instance.gameMode = 2;
			// currentStage -1 means no story in progress, so a new one starts at stage 0;
			// otherwise screen 4 asks whether to continue.
			if (currentStage == -1) {
				canvas.savedStageWins = 0;
				canvas.savedBonusLevel = 0;
				canvas.savedScore = 0;
				GameCanvas.textInputMode = false;
				resetGameState();
				return true;
			}
			canvas.goToScreen(4);
			return true;
		case 8:
			enterGame(false);
			return true;
		case 9:
			GameCanvas.setFont(0, 2);
			canvas.drawTitle(GameCanvas.textTable[299], GameCanvas.screenWidth - 8);
			canvas.goToScreen(104);
			screenTitle = GameCanvas.textTable[362];
			return true;
		case 10:
			GameCanvas.selectedIndex = currentStage;
			canvas.loadStage(2);
			return true;
		case 11:
			canvas.goToScreen(12, false);
			canvas.phase = 0;
			return true;
		case 12:
			canvas.goToScreen(13, false);
			canvas.phase = 0;
			return true;
		case 13:
			continueOrRestart();
			return true;
		case 16:
			GameCanvas.instance.gameMode = 1;
			GameCanvas.instance.progressShown = false;
			GameCanvas.selectedIndex = 0;
			GameCanvas.instance.loadStage(0);
			return true;
		case 18:
			canvas.gameMode = 3;
			canvas.fromStory = false;
			selectedLevel = 0;
			difficultyLevel = 0;
			MidGame.releaseImages();
			quickStart = true;
			lastTier = 3;
			canvas.drawTitle(GameCanvas.textTable[277], GameCanvas.screenWidth - 8);
			canvas.goToScreen(102);
			return true;
		case 19:
			canvas.playerSide.statIndex = canvas.currentScreen.cursor;
			canvas.currentScreen.popState();
			enterGame(true);
			return true;
		case 20:
			canvas.phase = 0;
			canvas.fromStory = false;
			canvas.gameMode = 5;
			GameCanvas.setFont(0, 8);
			canvas.drawTitle(GameCanvas.textTable[270], GameCanvas.screenWidth - 8);
			quickStart = true;
			lastTier = 1;
			canvas.goToScreen(9);
			return true;
		case 21:
			showNameScreen(true);
			return true;
		case 22:
			canvas.phase = 0;
			buildGameMenu(canvas.currentScreen, 0);
			canvas.showSplash();
			return true;
		case 23:
			// resend whatever score submission is still pending
			skipNextAction = false;
			canvas.phase = 0;
			buildGameMenu(canvas.currentScreen, communityType);
			if (canvas.unsentTier == 0) {
				if (canvas.unsentScore == 0) {
					if (canvas.unsentSurvival == 0) {
						canvas.showSplash();
						return true;
					}
					canvas.nextScreen = canvas.screenState;
					busyState = 2;
					promptScoreSubmit(1, canvas.unsentSurvival, 0);
					return true;
				}
				canvas.nextScreen = canvas.screenState;
				busyState = 1;
				promptScoreSubmit(0, canvas.unsentScore, 0);
				return true;
			}
			canvas.nextScreen = canvas.screenState;
			busyState = 3;
			promptScoreSubmit(0, 0, canvas.unsentTier);
			return true;
		case 26:
		case 27:
		case 28:
		case 29:
			// Each of these requests waits on screen 71 and returns there through savedScreen;
			// menuInstance receives the reply.
			canvas.savedScreen = canvas.screenState;
			switch (action) {
			case 26:
				pendingMode = 2;
				leaderboard.requestTopScores("GLOBAL", 0, menuInstance);
				break;
			case 27:
				pendingMode = 2;
				leaderboard.requestTopScores("Survival", 0, menuInstance);
				break;
			case 28:
				pendingMode = 3;
				leaderboard.requestUserStats("GLOBAL", menuInstance);
				break;
			case 29:
				pendingMode = 4;
				leaderboard.requestRecommendations(menuInstance);
				break;
			default:
				break;
			}
			canvas.goToScreen(71);
			return true;
		case 30: {
			int selected = canvas.currentScreen.cursor;
			pendingMode = 1;
			// The rating list is filled in reverse order by buildGameMenu, so cursor 0 means level
			// boardCount. Example: with 10 levels, cursor 0 rates 10.
			int level = boardCount - selected;
			leaderboard.requestRateGame(level, null, menuInstance);
			canvas.goToScreen(71);
			return true;
		}
		case 31:
			canvas.goToScreen(26);
			return true;
		case 32:
			GameCanvas.setFont(0, 2);
			canvas.drawTitle(GameCanvas.textTable[384], GameCanvas.barWidth);
			canvas.goToScreen(106);
			screenTitle = GameCanvas.textTable[9];
			return true;
		case 33:
			canvas.playerSide.arena = canvas.currentScreen.cursor;
			canvas.currentScreen.popState();
			enterGame(true);
			return true;
		case 34:
			canvas.fromStory = false;
			canvas.gameMode = 8;
			lastTier = 2;
			canvas.drawTitle(GameCanvas.textTable[281], GameCanvas.screenWidth - 8);
			quickStart = true;
			MidGame.releaseImages();
			canvas.goToScreen(102);
			return true;
		case 38:
			canvas.currentScreen.setCursor(5);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Shows or handles the reply to a score or tier submission. In the interactive case it shows
	 * screen 79 with the message or a failure text; during a resend it only clears the sent value
	 * and goes on to the next.
	 */
	private static void showSubmitResult(int rank, String message, boolean success) {
		if (busyState == 0) {
			GameCanvas.setFont(1, 2);

			if (success) {
				// A success clears the matching unsent value so it is not sent again: slot 0 holds
				// score and tier, and slot 1 the survival total.
				if (boardSlot == 0) {
					canvas.unsentScore = 0;
					canvas.unsentTier = 0;
				} else
					canvas.unsentSurvival = 0;

				canvas.saveRecord();

				if ((pendingMode != 5) && (rank != 0))
					message = message + new String(GameCanvas.textTable[354]) + '\u00a0' + rank;

				int wrapWidth = GameCanvas.screenWidth - 18;
				GameCanvas.setMessage(message.toCharArray(), wrapWidth);
				hasEntryText = message.length() > 0 ? true : false;
			} else {
				saveSelection();
				hasEntryText = false;
				GameCanvas.setMessage(GameCanvas.textTable[335], GameCanvas.screenWidth - 8);
			}

			// After a tier submission with nothing to show, the held score is offered at once
			// instead of showing screen 79.
			if ((!hasEntryText) && (pendingMode == 5)) {
				busyState = 0;
				promptScoreSubmit(boardSlot, pendingValue, 0);
				return;
			}
			setSubtitle(GameCanvas.textTable[336]);
			canvas.goToScreen(79);
			return;
		}
		if (success) {
			if (busyState != 3) {
				if (busyState != 1) {
					if (busyState == 2) {
						busyState = 0;
						canvas.unsentSurvival = 0;
					}
				} else {
					GameCanvas.autoSubmit = false;
					busyState = 0;
					canvas.unsentScore = 0;
				}
			} else {
				canvas.unsentTier = 0;
				busyState = 1;
				promptScoreSubmit(0, canvas.unsentScore, 0);
			}
			canvas.saveRecord();
		}
	}

	/**
	 * Stores a non-empty top-score reply in selectedPanel for paintMenuScreen to list and lays out
	 * a note with timeLeft when non-zero; an empty reply or a failure shows a plain message
	 * instead.
	 */
	private static void showPanelMessage(MidGame panel, boolean success) {
		selectedPanel = null;
		GameCanvas.setFont(1, 2);
		if (success) {
			if (panel.entryCount != 0) {
				selectedPanel = panel;
				if (panel.timeLeft != 0) {
					String msg = new String(GameCanvas.textTable[385]) + " " + panel.timeLeft;
					canvas.layoutText(msg.toCharArray(), GameCanvas.screenWidth - 8, 1);
				} else {
					canvas.layoutText(GameCanvas.textTable[386], GameCanvas.screenWidth - 8, 1);
				}
			} else {
				GameCanvas.setMessage(GameCanvas.textTable[338], GameCanvas.screenWidth - 8);
			}
		} else {
			GameCanvas.setMessage(GameCanvas.textTable[337], GameCanvas.screenWidth - 8);
		}
		setSubtitle(GameCanvas.textTable[339]);
		canvas.goToScreen(79);
	}

	/**
	 * Shows the recommendations reply as text 341 followed by the names joined with commas; the
	 * backslash codes in the text are passed on to setMessage as written.
	 */
	private static void showVectorList(Vector list, boolean hasItems) {
		GameCanvas.setFont(1, 2);
		char[] text;

		if (hasItems) {
			String msg = new String(GameCanvas.textTable[341]);

			if (list != null) {
				int size = list.size();

				for (int j = 0; j < size; j++) {
					msg = msg + ((String) list.elementAt(j));
					if (j != size - 1)
						msg = msg + ",";
				}
				msg = msg + "\\n";
			}

			text = msg.toCharArray();
		} else
			text = GameCanvas.textTable[340];

		GameCanvas.setMessage(text, GameCanvas.screenWidth - 8);
		setSubtitle(GameCanvas.textTable[342]);
		canvas.goToScreen(79);
	}

	/**
	 * Builds the user-statistics text from up to five optional entries of the reply, leaving out
	 * each missing one, and shows it on screen 79.
	 */
	public final void onStatsReceived(Hashtable scores, boolean success) {
		String msg = null;
		GameCanvas.setFont(1, 2);
		GameCanvas.setFont(1, 2);
		Object bestRank = scores.get("bestRank");
		Object bestScore = scores.get("highScore");
		msg = "\\c";
		Object worstScore = scores.get("lowScore");
		Object averageScore = scores.get("avgScore");
		Object lastTime = scores.get("lastPlay");

		if (bestScore != null)
			msg = "\\c" + new String(GameCanvas.textTable[344]) + " " + bestScore;
		if (bestRank != null)
			msg = msg + "\\n " + new String(GameCanvas.textTable[343]) + " " + bestRank;
		if (averageScore != null)
			msg = msg + "\\n" + new String(GameCanvas.textTable[346]) + " " + averageScore;
		if (worstScore != null)
			msg = msg + "\\n" + new String(GameCanvas.textTable[345]) + " " + worstScore;
		if (lastTime != null)
			msg = msg + "\\n" + new String(GameCanvas.textTable[347]) + " " + lastTime;

		GameCanvas.setMessage(msg.toCharArray(), GameCanvas.screenWidth - 8);
		setSubtitle(GameCanvas.textTable[348]);
		canvas.goToScreen(79);
	}

	/**
	 * Shows the rating reply: -1 is the failure text, any other level number is put between texts
	 * 350 and 351 using its name at menuBase + level - 1.
	 */
	private static void showLevelMessage(int levelNumber) {
		GameCanvas.setFont(1, 2);
		char[] msg;

		if (levelNumber != -1) {
			char[] s0 = GameCanvas.textTable[350];
			char[] s1 = GameCanvas.textTable[351];
			msg = (new String(s0)
					+ new String(GameCanvas.textTable[menuBase + levelNumber - 1]) + new String(s1)).toCharArray();
		} else
			msg = GameCanvas.textTable[349];

		GameCanvas.setMessage(msg, GameCanvas.screenWidth - 8);
		setSubtitle(GameCanvas.textTable[352]);
		canvas.goToScreen(79);
	}

	/**
	 * Returns the text for id: -99 is the title with the player's name, other negative ids map to
	 * index -1 - id (so -3 gives 2), and other ids index textTable directly.
	 */
	public static char[] getText(int id) {
		if (id == -99) {
			// title with the player's name, cut to the menu width
			if (truncatedTitle == null) {
				int ellipsisWidth = GameCanvas.measureText(ellipsis.toCharArray());
				String title = new String(GameCanvas.textTable[310]) + " " + primaryName;
				int length = title.length();
				// When the title is wider than rightX, characters are removed from the end until
				// it fits in rightX minus the width of "...", which is then appended.
				if (GameCanvas.measureLength(title.toCharArray(), length) > GameCanvas.rightX) {
					int limit = GameCanvas.rightX - ellipsisWidth;
					do {
						length--;
					} while (GameCanvas.measureLength(title.toCharArray(), length) > limit);
					title = title.substring(0, length) + ellipsis;
				}
				truncatedTitle = title.toCharArray();
			}
			return truncatedTitle;
		}
		if (id < 0) {
			if (GameCanvas.textTable == null) {
				return languageNames[-1 - id];
			}
			return GameCanvas.textTable[-1 - id];
		}
		return GameCanvas.textTable[id];
	}

	/**
	 * Loads the rival's level data for the given mode id: survival (3) uses the survival level,
	 * ids 6 to 8 use fixed letters, and others use GameCanvas.selectedIndex.
	 */
	public static void updateFace(int id) {
		char faceChar;

		if (id == 3)
			faceChar = canvas.alphabet[selectedLevel];
		else if (id == 6)
			faceChar = 'x';
		else if (id == 7)
			faceChar = 'y';
		else if (id == 8)
			faceChar = 'z';
		else
			faceChar = canvas.alphabet[GameCanvas.selectedIndex];

		canvas.enemySide.loadLevelData("/" + faceChar);
	}

	/**
	 * Per-tick counters: story mode unlocks an achievement after 200 ticks, maxTicks keeps the
	 * longest run, and in mode 1 tutorial events are counted to move the prompts on.
	 */
	public static void updateCounters() {
		canvas.tickCount++;

		if (canvas.gameMode == 2) {
			canvas.gameTicks++;
			if (canvas.gameTicks > 200 && unlockAchievement(MidGame.enduranceMask)) {
				canvas.currentScreen.setAction(111, 0);
			}
		}

		if (canvas.maxTicks < canvas.tickCount)
			canvas.maxTicks = canvas.tickCount;

		if (canvas.gameMode == 1) {
			int type;
			char[] title;
			int val;

			// Tutorial stage 0 counts each call, stage 1 only while the rival is aggressive and
			// sounds are not suppressed. The first event shows a prompt and keeps the count at 1;
			// the third shows the next stage's prompt and resets the count to 0.
			if (GameCanvas.instance.pendingKind != 0) {
				if (GameCanvas.instance.pendingKind != 1)
					return;

				boolean active = GameCanvas.instance.enemySide.isAggressive();

				if (GameCanvas.instance.suppressSfx || !active)
					return;

				if ((++GameCanvas.instance.pendingArg) == 1) {
					type = 1;
					title = GameCanvas.textTable[260];
					val = GameCanvas.instance.pendingArg;
				} else {
					if (GameCanvas.instance.pendingArg != 3)
						return;
					type = 2;
					val = 0;
					title = GameCanvas.textTable[261];
				}
			} else if ((++GameCanvas.instance.pendingArg) == 1) {
				type = 0;
				title = GameCanvas.textTable[258];
				val = GameCanvas.instance.pendingArg;
			} else {
				if (GameCanvas.instance.pendingArg != 3)
					return;
				type = 1;
				val = 0;
				title = GameCanvas.textTable[259];
			}

			showPrompt(type, title, val);
		}
	}

	/**
	 * In story mode, each move use is counted in the band for the current level, and reaching 2,
	 * 3, 3, 2 or 4 uses unlocks that band's achievement and reward item. In mode 5 collected item
	 * index is recorded as a bit.
	 */
	public static void checkAchievements(int index) {
		int dest;

		if (canvas.gameMode == 2) {
			switch (GameCanvas.levelBand()) {
			case 0:
				canvas.firstMoveUses++;
				if (canvas.firstMoveUses >= 2 && unlockAchievement(65536L)) {
					dest = 104;
					canvas.currentScreen.setAction(53, 0);
					break;
				}
				return;

			case 1:
				canvas.secondMoveUses++;
				if (canvas.secondMoveUses >= 3 && unlockAchievement(131072L)) {
					dest = 105;
					canvas.currentScreen.setAction(54, 0);
					break;
				}
				return;

			case 2:
				canvas.thirdMoveUses++;
				if (canvas.thirdMoveUses >= 3 && unlockAchievement(262144L)) {
					dest = 106;
					canvas.currentScreen.setAction(59, 0);
					break;
				}
				return;

			case 3:
				canvas.fourthMoveUses++;
				if (canvas.fourthMoveUses >= 2 && unlockAchievement(524288L)) {
					dest = 107;
					canvas.currentScreen.setAction(60, 0);
					break;
				}
				return;

			case 4:
				canvas.fifthMoveUses++;
				if (canvas.fifthMoveUses >= 4 && unlockAchievement(1048576L)) {
					canvas.currentScreen.setAction(61, 0);
					dest = 108;
					break;
				}
				return;

			default:
				return;
			}

			canvas.currentScreen.setAction(dest, 0);
			return;
		}
		if (canvas.gameMode == 5) {
			int achmask = (1 << index);

			if ((achmask & achievementMask) == 0) {
				// Adding the bit is the same as OR-ing it because it was checked to be absent;
				// 262143 is all 18 bits 0 to 17 set.
				achievementMask += achmask;

				if (achievementMask == 262143 && unlockAchievement(2097152L)) // all 18 collected
				{
					canvas.currentScreen.setAction(109, 0);
				}
			}
		}
	}

	/**
	 * Adds end-of-match points: average remaining health, hit bonuses, accuracy and remaining time
	 * go into comboCount, or into bonusTotal in survival, and special results add fixed bonuses
	 * and achievements.
	 */
	public static void updateScore() {
		if (canvas.gameMode != 3)
			canvas.comboCount += canvas.roundScore * 100 / (canvas.playerSide.maxHealth * canvas.roundMax) * 10;

		int tries = canvas.roundWins + canvas.roundLosses + canvas.roundDraws;
		int accuracy = 0;

		if (tries > 0) {
			if (canvas.gameMode != 3) {
				canvas.comboCount += (canvas.roundHits + canvas.roundMisses) * 5;
				canvas.comboCount += canvas.roundBonus * 100;
			} else {
				canvas.bonusTotal += (canvas.roundHits + canvas.roundMisses) * 5;
				canvas.bonusTotal += canvas.roundBonus * 100;
			}
			accuracy = (canvas.roundHits + canvas.roundMisses + canvas.roundBonus) * 100 / tries;
		}

		if (canvas.gameMode != 2 && canvas.gameMode != 0) {
			if (canvas.gameMode == 3) {
				canvas.bonusTotal += accuracy * 10;
				canvas.bonusTotal += canvas.rewardTotal;
			}
		} else {
			canvas.comboCount += accuracy * 10;
			// roundTime holds ticks left, so dividing by 8 gives seconds, each worth 10 points.
			canvas.comboCount += canvas.roundTime / 8 * 10;
		}

		if ((accuracy >= 100) && ((canvas.gameMode == 2) || (canvas.gameMode == 0))) {
			unlockAchievement(4096L);
			canvas.extraPoints += 2000;
			if (canvas.gameMode == 2)
				canvas.score += 2000;
			canvas.currentScreen.setAction(99, 0);
		}

		if (canvas.hasBonus) {
			if (unlockAchievement(512L)) {
				canvas.currentScreen.setAction(96, 0);
			}

			canvas.extraPoints += 500;
			if (canvas.gameMode == 2)
				canvas.score += 500;
		}
		if (canvas.bonusShown) {
			unlockAchievement(2048L);

			canvas.extraPoints += 1000;
			if (canvas.gameMode == 2)
				canvas.score += 1000;
			canvas.currentScreen.setAction(98, 0);
		}
		// A flawless match needs full health now, the flawless flag from accumulateTotals and a
		// match score of 2.
		if (canvas.playerSide.health >= canvas.playerSide.maxHealth && canvas.flawless && GameCanvas.matchScore == 2
				&& ((canvas.gameMode == 2) || (canvas.gameMode == 0))) {
			unlockAchievement(1024L);
			canvas.extraPoints += 2000;
			if (canvas.gameMode == 2)
				canvas.score += 2000;
			canvas.currentScreen.setAction(97, 0);
		}

		if (canvas.gameMode == 2) {
			if (canvas.storyStreak < 0) {
				canvas.storyStreak = 0;
			}

			canvas.storyStreak++;

			// Five to nine story wins in a row unlock the streak achievement; ten or more unlock
			// another one along with reward item 58.
			if (canvas.storyStreak < 10) {
				if (canvas.storyStreak >= 5 && unlockAchievement(MidGame.streakMask)) {
					canvas.currentScreen.setAction(100, 0);
				}
			} else if (unlockAchievement(16384L)) {
				canvas.currentScreen.setAction(58, 0);
				canvas.currentScreen.setAction(101, 0);
			}
		} else if (canvas.gameMode == 0) {
			if (canvas.practiceStreak < 0) {
				canvas.practiceStreak = 0;
			}
			canvas.practiceStreak++;
		}

		if (canvas.storyStreak > canvas.longestStreak) {
			canvas.longestStreak = canvas.storyStreak;
		}
	}

	/**
	 * Records a won round: remaining health and time are added, full-health wins are counted, and
	 * the flawless flag is decided by the round where matchScore equals 1.
	 */
	public static void accumulateTotals() {
		canvas.roundScore += canvas.playerSide.health;
		canvas.roundMax++;
		canvas.roundTime += GameCanvas.countdown;

		if (canvas.playerSide.health >= canvas.playerSide.maxHealth) {
			if ((canvas.gameMode == 2) || (canvas.gameMode == 0)) {
				canvas.fullHealthWins++;
				canvas.hasBonus = true;
				if (GameCanvas.matchScore == 1)
					canvas.flawless = true;
			}
		} else if (GameCanvas.matchScore == 1)
			canvas.flawless = false;

		if (canvas.enemySide.health <= 0) {
			if (canvas.gameMode != 2) {
				if (canvas.gameMode == 0)
					canvas.practiceKoStreak++;
			} else
				canvas.koStreak++;

			// A knockout with countdown at 480 or more, 60 seconds at eight ticks each, sets
			// bonusShown for the extra bonus in updateScore.
			if (GameCanvas.countdown >= 480 && ((canvas.gameMode == 2) || (canvas.gameMode == 0))) {
				canvas.bonusShown = true;
				return;
			}
		} else {
			canvas.koStreak = 0;
			canvas.practiceKoStreak = 0;
		}
	}

	/**
	 * Records a lost round: knockout streaks end, health still counts toward the average, and the
	 * remaining time is subtracted, never below 0.
	 */
	public static void decayTotals() {
		canvas.koStreak = 0;
		canvas.practiceKoStreak = 0;

		canvas.roundScore += canvas.playerSide.health;
		canvas.roundMax++;
		canvas.roundTime -= GameCanvas.countdown;
		if (canvas.roundTime < 0)
			canvas.roundTime = 0;
	}

	public static void applyAnimation() {
		if (canvas.gameMode == 1) {
			canvas.suppressSfx = true;
			// In the tutorial each hit costs 10 stamina plus 5 minus the stat set's penalty; a
			// penalty of 2 costs 13. After the third hit by an aggressive rival the player is
			// stunned while still alive.
			canvas.playerSide.stamina -= 10 + (5 - GameCanvas.penalties[canvas.playerSide.statIndex]);
			canvas.enemySide.hitStreak++;
			if (!canvas.enemySide.isAggressive() || canvas.enemySide.hitStreak <= 2 || canvas.playerSide.health <= 0)
				return;
		} else {
			if (canvas.gameMode != 5)
				return;
			// In mode 5 energy builds with each hit; on reaching maxSpeed it is capped there and
			// the player is stunned.
			canvas.playerSide.energy += canvas.damageAmount();
			MidGame.requestSound(25);
			if (canvas.playerSide.energy < canvas.playerSide.maxSpeed)
				return;
			canvas.playerSide.energy = canvas.playerSide.maxSpeed;
		}
		canvas.playerSide.stun(4);
	}

	/**
	 * Stores the name in record 1 and the password in record 2 as two bytes per character, low
	 * byte first. The first save adds both records, later saves overwrite them, and a full store
	 * sets storageFull so later saves are skipped.
	 */
	private static void saveRecords() {
		if (!canvas.storageFull) {
			RecordStore config = null;
			try {
				config = RecordStore.openRecordStore("UNITY", true);

				char[] num = primaryName.toCharArray();
				char[] profile = loginPassword.toCharArray();
				byte[] buf = new byte[num.length * 2];
				byte[] profileData = new byte[profile.length * 2];

				// chars are stored low byte first
				for (int i = 0; i < num.length; i++) {
					buf[i * 2 + 0] = (byte) (num[i] & 0xff);
					buf[i * 2 + 1] = (byte) (num[i] >> 8 & 0xff);
				}
				for (int i = 0; i < profile.length; i++) {
					profileData[i * 2 + 0] = (byte) (profile[i] & 0xff);
					profileData[i * 2 + 1] = (byte) (profile[i] >> 8 & 0xff);
				}

				if (config.getNumRecords() >= 1) {
					config.setRecord(1, buf, 0, buf.length);
					config.setRecord(2, profileData, 0, profileData.length);
				} else {
					config.addRecord(buf, 0, buf.length);
					config.addRecord(profileData, 0, profileData.length);
				}
			} catch (RecordStoreFullException e) {
				canvas.storageFull = true;
			} catch (RecordStoreException e) {
			} finally {
				try {
					config.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void loadSettings(Pillowfight midlet) {
		// Reads the application properties: the community is enabled only when the deployed
		// property is present and not "0", the build is not lite and the community property has
		// one of two known values, giving type 1 or type 2.
		String support = ((MIDlet) midlet).getAppProperty("OPERATORCOMMUNITY");
		((MIDlet) midlet).getAppProperty("UNITYLANGUAGE");
		boolean deploy = false;
		String deployed = ((MIDlet) midlet).getAppProperty("UNITYDEPLOYED");
		if (deployed != null && deployed.compareTo("0") != 0)
			deploy = true;

		communityType = 0;

		if (support != null && !GameCanvas.liteVersion && deploy) {
			if (!support.equals("IPC")) {
				if (support.equals("CNG")) {
					communityType = 2;
					deployedFlag = true;
				}
			} else
				communityType = 1;
		}

		isOnline = communityType != 0;

		if (communityType != 0) {
			RecordStore config = null;
			primaryName = "";
			loginPassword = "";
			try {
				config = RecordStore.openRecordStore("UNITY", false);
				if (config != null) {
					byte[] record = config.getRecord(1);
					if (record != null) {
						// Rebuilds each character from its two bytes in the order saveRecords
						// wrote them.
						int length = record.length / 2;
						char[] chars = new char[length];
						for (int i = 0; i < length; i++) {
							chars[i] = (char) (record[i * 2 + 0] + (record[i * 2 + 1] << 8));
						}
						primaryName = new String(chars);
					}
					byte[] profileRecord = config.getRecord(2);
					if (profileRecord != null) {
						int length = profileRecord.length / 2;
						char[] chars = new char[length];
						for (int i = 0; i < length; i++) {
							chars[i] = (char) (profileRecord[i * 2 + 0] + (profileRecord[i * 2 + 1] << 8));
						}
						loginPassword = new String(chars);
					}
				}
			} catch (RecordStoreNotFoundException e) {
			} catch (RecordStoreException e) {
			} finally {
				try {
					config.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Registers the main menu's items and then groups them: each beginMenu starts a menu and the
	 * addEntry calls that follow fill it. Lite builds list three fixed level items, full builds 18
	 * level items that start locked until saveProgress opens them.
	 */
	public static final void buildMainMenu(MidGame menu) {
		int locked;
		if (GameCanvas.liteVersion) {
			locked = 1;
		} else {
			locked = 0;
		}
		menu.addItemWithState(128, 364, 21, 36, locked);
		menu.addItem(129, 42, -1, 35);
		menu.addLink(130, 43, -2);
		menu.addItem(125, 27, 0, -1);
		menu.addLink(0, 0, -2);
		menu.addItem(1, -2, -1, 0);
		menu.addItem(2, -3, -1, 0);
		menu.addItem(3, -4, -1, 0);
		menu.addItem(4, -5, -1, 0);
		menu.addItem(5, -6, -1, 0);
		menu.addItem(6, 16, -1, 1);
		menu.addItem(7, 17, -1, 1);
		menu.addItem(48, 42, -1, 14);
		menu.addLink(49, 43, -2);
		if (GameCanvas.liteVersion) {
			menu.addItem(16, 67, -1, 3);
			menu.addItem(17, 72, -1, 3);
			menu.addItem(18, 77, -1, 3);
		} else {
			for (int i = 0; i < 18; i++) {
				menu.addItemWithState(16 + i, 363, -1, 3, 1);
			}
		}
		menu.addItem(36, 14, -1, 4);
		menu.addItem(37, 26, 6, 15);
		menu.addItem(38, 33, 7, -1);
		menu.addItem(39, 16, -1, 5);
		menu.addItem(40, 17, -1, 5);
		menu.addItem(50, 44, -1, 6);
		menu.addItem(51, 45, -2, -1);
		menu.addItem(63, 44, -1, 17);
		menu.addItem(64, 45, -1, 17);
		if (!GameCanvas.liteVersion) {
			menu.addItem(41, 35, -1, 8);
			menu.addItem(42, 36, -1, 9);
			menu.addItem(43, 38, -1, 10);
			menu.addItem(44, 39, 10, 11);
			menu.addItem(45, 40, 11, 12);
			menu.addItem(47, 33, -1, 13);
			// Only the first reward item of each set of five starts open; the others are opened by
			// achievements through setAction and closed again by lockExtraItems.
			for (int i = 0; i < 5; i++) {
				int state;
				if (i == 0) {
					state = 0;
				} else {
					state = 1;
				}
				menu.addItemWithState(52 + i, 53 + i, -1, 19, state);
			}
			for (int i = 0; i < 5; i++) {
				int state;
				if (i == 0) {
					state = 0;
				} else {
					state = 1;
				}
				menu.addItemWithState(57 + i, 58 + i, -1, -1, state);
			}
			if (communityType == 2) {
				menu.addItem(67, 309, -1, 21);
			} else {
				menu.addItem(67, 308, -1, 21);
			}
			// Item 69 uses text id -99, so getText shows the title with the player's name.
			menu.addItem(69, -99, -1, 23);
			menu.addItem(68, 314, -1, 22);
			menu.beginMenu(14, 315);
			menu.addEntry(67);
			menu.addEntry(68);
			menu.beginMenu(15, 316);
			menu.addEntry(69);
			menu.addEntry(68);
		}
		menu.beginMenu(0, -1);
		menu.addEntry(1);
		menu.addEntry(2);
		menu.addEntry(3);
		menu.addEntry(4);
		menu.addEntry(5);
		menu.beginMenu(1, 8);
		menu.addEntry(6);
		menu.addEntry(7);
		menu.beginMenu(4, 11);
		menu.addEntry(48);
		menu.addEntry(49);
		menu.beginMenu(21, 364);
		menu.addEntry(129);
		menu.addEntry(130);
		menu.beginMenuAt(3, 10, 8);
		if (!GameCanvas.liteVersion) {
			for (int i = 0; i < 18; i++) {
				menu.addEntry(16 + i);
			}
		} else {
			menu.addEntry(16);
			menu.addEntry(17);
			menu.addEntry(18);
		}
		menu.beginMenu(5, 12);
		menu.addEntry(36);
		menu.addEntry(37);
		menu.addEntry(38);
		menu.beginMenu(6, 8);
		menu.addEntry(39);
		menu.addEntry(40);
		menu.beginMenu(12, 13);
		menu.addEntry(63);
		menu.addEntry(64);
		if (!GameCanvas.liteVersion) {
			menu.beginMenu(8, 34);
			menu.addEntry(41);
			menu.addEntry(42);
			menu.beginMenu(9, 37);
			menu.addEntry(43);
			menu.addEntry(44);
			menu.addEntry(45);
			menu.addEntry(47);
			menu.beginMenu(10, 39);
			for (int i = 0; i < 5; i++) {
				menu.addEntry(52 + i);
			}
			menu.beginMenu(11, 40);
			for (int i = 0; i < 5; i++) {
				menu.addEntry(57 + i);
			}
		}
		menu.beginMenu(7, 300);
		menu.addEntry(50);
		menu.addEntry(51);
		menu.beginMenu(13, 25);
		menu.addEntry(37);
		// Item 125 is left out of menu 13 when the deployed flag is set.
		if (!deployedFlag) {
			menu.addEntry(125);
		}
		menu.addEntry(128);
	}

	/**
	 * Registers the game menu: items 11, 10 and 12 start locked until unlockEndurance,
	 * unlockSurvival and unlockChallenge open them, and modes 1 and 2 add community leaderboard
	 * menus. Lite builds always use mode 0.
	 */
	public static final void buildGameMenu(MidGame menu, int mode) {
		int locked;
		if (GameCanvas.liteVersion) {
			locked = 1;
		} else {
			locked = 0;
		}
		if (GameCanvas.liteVersion) {
			mode = 0;
		}
		menu.addItem(8, 18, 3, 2);
		menu.addItemWithState(11, 23, 3, 20, 1);
		menu.addItemWithState(9, 19, 8, 7, locked);
		menu.addItemWithState(10, 21, -1, 18, 1);
		menu.addItemWithState(12, 22, -1, 34, 1);
		menu.addItem(62, 20, -1, 16);
		menu.addItem(13, 25, 13, -1);
		menu.addLink(14, 32, 19);
		menu.addItem(65, 29, -1, 24);
		menu.addItem(66, 28, -1, 25);
		menu.addLink(15, 30, 4);
		menu.addItem(86, 31, -1, 32);
		if (!isOnline && !GameCanvas.liteVersion) {
			menu.addItem(131, 24, -1, 37);
		}
		int boardItem = -1;
		if (mode == 2) {
			boardCount = 10;
			menuBase = 373;
			menu.addLink(71, 333, 17);
			menu.addLink(72, 327, 20);
			menu.addItem(73, 329, -1, 28);
			menu.addItem(74, 331, 18, 38);
			menu.addItem(75, 330, -1, 29);
			menu.addItem(126, 21, -1, 27);
			boardItem = 71;
			menu.addItem(127, 19, -1, 26);
		} else if (mode == 1) {
			boardCount = 5;
			menuBase = 320;
			menu.addLink(70, 332, 16);
			menu.addLink(72, 327, 20);
			menu.addItem(74, 331, 18, -1);
			menu.addItem(126, 21, -1, 27);
			boardItem = 70;
			menu.addItem(127, 19, -1, 26);
		}
		menu.beginMenuAt(2, 9, 8);
		menu.addEntry(8);
		menu.addEntry(9);
		menu.addEntry(62);
		menu.addEntry(11);
		menu.addEntry(10);
		menu.addEntry(12);
		if (canvas.catalogUrl != null) {
			menu.addEntry(86);
		}
		if (!isOnline && !GameCanvas.liteVersion) {
			menu.addEntry(131);
		}
		if (boardItem != -1) {
			menu.addEntry(boardItem);
		}
		menu.addEntry(13);
		menu.addEntry(14);
		menu.addEntry(65);
		menu.addEntry(66);
		menu.addEntry(15);
		if (boardItem != -1) {
			// Rating items 76 onward use texts from menuBase and are added to menu 18 in reverse,
			// which handleAction 30 undoes with boardCount - cursor.
			for (int i = 0; i < boardCount; i++) {
				menu.addItem(76 + i, menuBase + i, -1, 30);
			}
			menu.beginMenu(18, 331);
			for (int i = 0; i < boardCount; i++) {
				menu.addEntry(76 + (boardCount - i) - 1);
			}
			menu.beginMenu(20, 327);
			menu.addEntry(127);
			menu.addEntry(126);
		}
		if (mode == 2) {
			menu.beginMenu(17, 333);
			menu.addEntry(72);
			menu.addEntry(73);
			menu.addEntry(74);
			menu.addEntry(75);
			return;
		}
		if (mode == 1) {
			menu.beginMenu(16, 332);
			menu.addEntry(72);
			menu.addEntry(74);
		}
	}

	/**
	 * Shows the game menu on screen 11 for the current story stage. A fresh entry also resets the
	 * menu position and starts the music; continued keeps both.
	 */
	public static void enterGame(boolean continued) {
		MidGame.beginLoading();
		MidGame.clearSpriteCacheLow();

		if (!continued)
			canvas.currentScreen.applyMove(9, 0, true);

		canvas.goToScreen(11, !continued);
		canvas.fromStory = false;
		GameCanvas.selectedIndex = currentStage;
		tierIndex = tierForLevel(currentStage);

		if (MidGame.images[12] == null)
			MidGame.reloadImage(12);

		if (!continued) {
			MidGame.loadMidi(0);
			MidGame.requestSound(0);
		}
		MidGame.requestSound(18);
	}

	private static void handleSelectOrBack(boolean select, boolean back) {
		if (select) {
			String bme = boardNames[boardSlot];

			// A tier result goes to the rewards board with autoSubmit set, so the score offer that
			// follows in showSubmitResult is sent without asking.
			if (pendingTier != 0) {
				GameCanvas.autoSubmit = true;
				pendingMode = 5;
				leaderboard.submitScore(pendingTier, rewardsBoard, null, menuInstance);
			} else {
				pendingMode = 6;
				leaderboard.submitScore(pendingValue, bme, null, menuInstance);
			}

			// An interactive submission waits on screen 71; a resend returns to the splash screen.
			if (busyState == 0)
				canvas.goToScreen(71);
			else
				canvas.showSplash();
		}

		if (back) {
			// Declining keeps the result as unsent so action 23 can send it later.
			saveSelection();

			if (canvas.nextScreen == 109) {
				resumeGame();
				return;
			}
			canvas.backToMenu();
		}
	}

	/**
	 * Draws the survival interlude text: in phase 1 the heading and the number of the next round,
	 * in later phases one of two other texts.
	 */
	public static void paintBackground(Graphics g) {
		int y = GameCanvas.screenHeight / 4 + 5;
		int x = GameCanvas.centerX;
		loadLayout();

		if (GameCanvas.instance.phase != 1) {
			if (GameCanvas.instance.phase > 1) {
				int fontType;

				if (GameCanvas.instance.phase != 2)
					fontType = 292;
				else
					fontType = 293;

				GameCanvas.instance.drawTextById(g, fontType, x, y, 17);
			}
			return;
		}
		GameCanvas.instance.drawTextById(g, 294, x, y, 17);
		y += GameCanvas.lineHeight;
		GameCanvas.drawText(g, ("" + (GameCanvas.roundsPlayed + 1)).toCharArray(), x, y, 17);
	}

	/**
	 * Draws the round banner: in phase 0 a start text that depends on whether time is left,
	 * afterwards the win or loss text from matchResult.
	 */
	public static void paintLevelBar(Graphics g) {
		loadLayout();
		int y = GameCanvas.screenHeight / 4 + 5;
		int fontType;

		if (GameCanvas.instance.phase == 0) {
			if (GameCanvas.countdown > 0)
				fontType = 291;
			else
				fontType = 290;
			GameCanvas.instance.drawTextById(g, fontType, GameCanvas.centerX, y, 17);
			return;
		}
		if (GameCanvas.matchResult == 0)
			fontType = 289;
		else
			fontType = 288;

		GameCanvas.instance.drawTextById(g, fontType, GameCanvas.centerX, y, 17);
	}

	/**
	 * Draws the power meter: below 100 a small 31-pixel frame with a still fill of perc * 30 / 100
	 * pixels (50 gives 15); at 100 a wider 51-pixel full bar whose colours shift each frame.
	 */
	private static void paintMeter(Graphics g, int perc) {
		int x = GameCanvas.centerX >> 1;
		int p;
		int w;
		int barWidth;
		int j;
		int cx;

		if (perc < 100) {
			p = 3;
			colorIndex = 2;
			w = perc * 30 / 100;
			barWidth = 31;
			j = 152 - 1;
			cx = x - 15;
		} else {
			p = 5;
			w = 50;
			barWidth = 51;
			cx = x - 25;
			j = 152 - 2;
			colorIndex++;
		}

		g.setColor(0);
		int i = p - 1;
		g.fillRect(cx, j, barWidth, p);
		g.setColor(16777215);
		int fillX = cx + 1;
		g.drawRect(cx, j, barWidth, p);

		while (i > 0) {
			colorIndex = (colorIndex + 1) % blueColors.length;
			i--;
			j++;
			g.setColor(blueColors[colorIndex]);
			g.fillRect(fillX, j, w, 1);
		}
	}

	/**
	 * Fills a box with bands of the palette: direction 0 gives horizontal bands laid upwards from
	 * the bottom, 3 gives vertical bands laid leftwards from the right, and other values only set
	 * the clip. The offset picks the first colour and shifts the bands: offset 75 with stripe 30
	 * starts at colour 2 and shifts them by 15 pixels.
	 */
	public static void paintStripes(Graphics g, int x, int y, int w, int h, int offsetX, int offsetY, int stripe,
			int palette, int direction) {
		int offset;
		if (direction != 0 && direction != 2) {
			offset = offsetX;
		} else {
			offset = offsetY;
		}
		int count = 0;
		int start = offset / stripe % pinkColors.length;
		g.setClip(x, y, w + 1, h);
		switch (direction) {
		case 0: {
			int pos = y + h + offsetY % stripe;
			while (pos + stripe > y) {
				g.setColor(palettes[palette][(count + start) % palettes[palette].length]);
				g.fillRect(x, pos, w, stripe);
				pos -= stripe;
				count++;
			}
			break;
		}
		case 3: {
			int pos = x + w + offsetX % stripe;
			while (pos + stripe > x) {
				g.setColor(palettes[palette][(count + start) % palettes[palette].length]);
				g.fillRect(pos, y, stripe, h);
				count++;
				pos -= stripe;
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a text field with a fixed 7-pixel advance. While editing it draws inputChars cells
	 * with a cursor that blinks every two frames; otherwise it draws all of current.
	 */
	private static void paintTextBox(Graphics g, boolean editing, int inputChars,
			char[] current, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(palettes[0][3]);
		g.setColor(16777215);
		g.fillRect(x, y, w, h);
		paintFrame(g, x, y, w, h, 0);

		int textX = x + 1;
		int textY = y + 2;
		GameCanvas.setFont(1, 2);

		if (!editing)
			inputChars = current.length;

		for (int i = 0; i < inputChars; i++) {
			char c = current[i];

			// blinking cursor
			if (editing && i == cursorPos && GameCanvas.instance.frameCount / 2 % 2 == 0)
				c = '|';
			GameCanvas.drawChar(g, c, textX, textY, 0);
			textX += 7;
		}
	}

	/**
	 * Draws a results bar: a pink strip from the left edge to x - 11 ending in a triangle tip at
	 * x, and with twoTone a blue strip from x + 2 to the right edge with a matching triangle.
	 */
	public static void paintBar(Graphics g, int x, int y, int direction, boolean twoTone) {
		int edge = x - 11;
		g.setColor(16747945);
		g.setClip(0, y, GameCanvas.screenWidth, 11);
		g.fillRect(0, y, edge, 11);

		int lowY;
		int tipY;

		if (direction == 0) {
			lowY = y + 11;
			tipY = y + 11;
		} else {
			tipY = y;
			lowY = y + 11;
		}

		paintTriangle(g, edge, y, edge, lowY, x, tipY);

		if (twoTone) {
			g.setColor(750036);
			g.fillRect(x + 2, y, GameCanvas.screenWidth - x + 2, 11);
			int y3;
			int y2;
			int x2;
			if (direction == 0) {
				y3 = y;
				y2 = y + 11;
				x2 = x + 2;
				x += 2;
				edge += 2;
			} else {
				y3 = y + 11;
				x2 = edge;
				y2 = y + 11;
			}
			paintTriangle(g, edge, y, x2, y2, x, y3);
		}
	}

	public static void paintArrows(Graphics g, int x, int y, int h, int frame, boolean up, boolean down) {
		// blinkCounter steps once every other frame and turns around at 3 and 0, so the arrows
		// move in and out by up to three pixels.
		if (frame % 2 == 0) {
			if (blinkDirection) {
				blinkCounter++;
				if (blinkCounter >= 3) {
					blinkDirection = !blinkDirection;
				}
			} else {
				blinkCounter--;
				if (blinkCounter <= 0) {
					blinkDirection = !blinkDirection;
				}
			}
		}
		g.setColor(13179463);
		if (up) {
			// A triangle two pixels wider is drawn first in a border colour, then the inner
			// triangle on top of it in blueColors[3 - blinkCounter].
			int tipY = y - 3 - 3 - blinkCounter - 1;
			int baseY = y - 3 - blinkCounter + 1;
			paintTriangle(g, x, tipY, x - 3 - 2, baseY, x + 3 + 2, baseY);
		}
		if (down) {
			int base = y + h + 3;
			int tipY = base + 3 + blinkCounter + 1;
			int baseY = base + blinkCounter - 1;
			paintTriangle(g, x, tipY, x - 3 - 2, baseY, x + 3 + 2, baseY);
		}
		g.setColor(blueColors[3 - blinkCounter]);
		if (up) {
			paintTriangle(g, x, y - 3 - 3 - blinkCounter, x - 3, y - 3 - blinkCounter, x + 3, y - 3 - blinkCounter);
		}
		if (down) {
			int base = y + h + 3;
			paintTriangle(g, x, base + 3 + blinkCounter, x - 3, base + blinkCounter, x + 3, base + blinkCounter);
		}
	}

	/**
	 * Fills a triangle row by row. The corners are sorted into top (smallest y), middle and
	 * bottom; the left end follows the top-to-bottom edge and the right end follows the
	 * top-to-middle edge, then the middle-to-bottom edge once the middle row is reached.
	 */
	private static void paintTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int i = 0;
		int bottom = -1;
		int top = -1;
		int middle = -1;
		int[][] points = new int[3][];
		points[0] = new int[] { x1, y1 };
		points[1] = new int[] { x2, y2 };
		points[2] = new int[] { x3, y3 };
		// sort the corners by height
		for (; i < 3; i++) {
			int next = (i + 1) % 3;
			int other = (i + 2) % 3;
			int newTop;
			// The -1 checks let only the first matching corner take the top or bottom role when
			// two heights tie, so the third becomes middle.
			if (points[i][1] <= points[next][1] && points[i][1] <= points[other][1] && top == -1) {
				newTop = i;
			} else if (points[i][1] >= points[next][1]) {
				if (points[i][1] >= points[other][1] && bottom == -1) {
					bottom = i;
					newTop = top;
				} else {
					newTop = top;
					middle = i;
				}
			} else {
				newTop = top;
				middle = i;
			}
			top = newTop;
		}
		GameCanvas.resetClip(g);
		// edge slopes in 8.8 fixed point
		int topMiddleHeight = points[top][1] - points[middle][1];
		int slopeTopMiddle;
		if (topMiddleHeight != 0) {
			// divFixed(dx << 8, dy << 8) is dx * 256 / dy, x pixels per row in 8.8. Example: dx -5
			// over dy -10 gives 128, half a pixel per row.
			slopeTopMiddle = divFixed(points[top][0] - points[middle][0] << 8, topMiddleHeight << 8);
		} else {
			slopeTopMiddle = 0;
		}
		int topBottomHeight = points[top][1] - points[bottom][1];
		int slopeTopBottom;
		if (topBottomHeight != 0) {
			slopeTopBottom = divFixed(points[top][0] - points[bottom][0] << 8, topBottomHeight << 8);
		} else {
			slopeTopBottom = 0;
		}
		int middleBottomHeight = points[middle][1] - points[bottom][1];
		int slopeMiddleBottom;
		if (middleBottomHeight != 0) {
			slopeMiddleBottom = divFixed(points[middle][0] - points[bottom][0] << 8, middleBottomHeight << 8);
		} else {
			slopeMiddleBottom = 0;
		}
		int leftX = (points[top][0] << 8) + halfUnit;
		int rightX;
		// A zero top slope covers a flat top edge, where the right end starts at the middle
		// corner, and a vertical edge, where that corner has the top's x anyway.
		if (slopeTopMiddle == 0) {
			rightX = (points[middle][0] << 8) + halfUnit;
		} else {
			rightX = leftX;
		}
		int row = points[top][1];
		// Rows run from the top row up to but not including the bottom row.
		while (row < points[bottom][1]) {
			g.drawLine(leftX >> 8, row, rightX >> 8, row);
			leftX += slopeTopBottom;
			int step;
			if (row >= points[middle][1]) {
				step = slopeMiddleBottom;
			} else {
				step = slopeTopMiddle;
			}
			row++;
			rightX += step;
		}
	}

	/**
	 * Draws a black screen with a blue striped band centred 10 pixels below centerY. As stunTimer
	 * counts down from 25 the band grows by 20 pixels per tick up to 80, then shrinks by 20 per
	 * tick below 4: stunTimer 2 gives 40, and 0 gives nothing.
	 */
	public static void paintBoard(Graphics g) {
		GameCanvas board = GameCanvas.instance;
		int rows = 25 - board.stunTimer;
		int y = GameCanvas.centerY + 10;
		int w;

		if (rows * 20 > 80)
			w = 80;
		else
			w = rows * 20;
		if (board.stunTimer < 4)
			w -= (4 - board.stunTimer) * 20;
		if (w < 0)
			w = 0;

		GameCanvas.fillBackground(g, 0);
		paintStripes(g, 0, y - w / 2, GameCanvas.screenWidth, w, rows << 5, w / 2, 30, 1, 3);

		drawEnabled = true;
	}

	/**
	 * Shows the countdown in seconds as two digits from the digit image. Example: 250 ticks gives
	 * 31, drawn as 3 and 1.
	 */
	private static void paintTimer(Graphics g) {
		if (GameCanvas.instance.gameMode != 1) {
			int x = GameCanvas.centerX - 6 - 2;
			g.setColor(16747945);
			g.fillRect(x, 8, 15, 13);
			g.setColor(16777215);
			g.drawRect(x, 8, 15, 13);
			int seconds = GameCanvas.countdown / 8;
			if (seconds < 0) {
				seconds = 0;
			}
			int tens = 0;
			if (seconds > 9) {
				tens = seconds / 10;
			}
			int ones = seconds % 10;
			paintDigit(g, tens, (GameCanvas.screenWidth >> 1) - 6, 10);
			paintDigit(g, ones, GameCanvas.screenWidth >> 1, 10);
		}
	}

	private static void paintHealthBar(Graphics g, boolean left, int percent) {
		int x = 1;
		if (!left) {
			x = 1 + (GameCanvas.centerX + 6);
		}
		g.setColor(0);
		g.fillRect(x, 10, 55, 5);
		g.setColor(16777215);
		int fillX = x + 1;
		g.drawRect(x, 10, 55, 5);
		// The fill is up to 54 pixels. The left bar is anchored at its inner end, so it shrinks
		// away from the centre: at 50 percent it is 27 pixels ending at the same point.
		int fill = percent * 54 / 100;
		if (left) {
			fillX += 54 - fill;
		}
		g.setColor(16721758);
		g.fillRect(fillX, 11, fill, 2);
		g.setColor(16732282);
		g.fillRect(fillX, 13, fill, 2);
	}

	private static void paintEnergyBar(Graphics g, boolean left, int percent) {
		int x = 1;
		if (!left) {
			x = 1 + (GameCanvas.centerX + 6);
		}
		int fillX = x + 1;
		g.setColor(0);
		g.fillRect(x, 10, 55, 5);
		g.setColor(16777215);
		g.drawRect(x, 10, 55, 5);
		int fill = percent * 54 / 100;
		if (left) {
			fillX += 54 - fill;
		}
		int upper;
		// At 66 percent or more the energy bar switches to a second pair of colours.
		if (percent < 66) {
			upper = 1440686;
		} else {
			upper = 13179463;
		}
		g.setColor(upper);
		g.fillRect(fillX, 11, fill, 2);
		int lower;
		if (percent >= 66) {
			lower = 16732282;
		} else {
			lower = 306042;
		}
		g.setColor(lower);
		g.fillRect(fillX, 13, fill, 2);
	}

	private static void paintPowerBar(Graphics g, boolean left, int percent) {
		int x = GameCanvas.centerX;
		if (!left) {
			x += 7;
		} else {
			x -= 48;
		}
		g.setColor(0);
		g.fillRect(x, 15, 40, 3);
		g.setColor(16777215);
		g.drawRect(x, 15, 40, 3);
		int fill = percent * 39 / 100;
		x++;
		if (left) {
			x += 39 - fill;
		}
		g.setColor(16770360);
		g.fillRect(x, 16, fill, 1);
		g.setColor(16775320);
		g.fillRect(x, 17, fill, 1);
	}

	/**
	 * Draws two pips per side going outwards from the centre 5 pixels apart: a full pip for each
	 * round won and a plain line for the rest.
	 */
	private static void paintPips(Graphics g, boolean left, int count) {
		int x = GameCanvas.centerX;
		int i = 0;
		if (left) {
			x -= 12;
		} else {
			x += 11;
		}
		for (; i < count; i++) {
			g.setColor(16775320);
			g.drawRect(x - 1, 22, 2, 2);
			g.setColor(16747945);
			g.drawLine(x - 1, 23, x - 1 + 2, 23);
			if (left) {
				x -= 5;
			} else {
				x += 5;
			}
		}
		for (; i < 2; i++) {
			g.setColor(16775320);
			g.drawLine(x - 1, 23, x - 1 + 2, 23);
			if (left) {
				x -= 5;
			} else {
				x += 5;
			}
		}
	}

	private static void paintStatBar(Graphics g, int textId, int value, int x, int y) {
		GameCanvas.drawText(g, GameCanvas.textTable[textId], x + 12, y, 17);
		paintFrame(g, x, y + GameCanvas.lineHeight + 4, 25, -2, 1);
		int color = 15631909;
		// value runs from 0 to 5 with 5 pixels each; 1 or less, 2 to 4, and 5 or more get three
		// different colours.
		if (value > 1) {
			if (value >= 5) {
				color = 1440686;
			}
		} else {
			color = 13179463;
		}
		g.setColor(color);
		g.fillRect(x, y + GameCanvas.lineHeight + 2, value * 5, 2);
	}

	public static void paintDial(Graphics g, int x, int y, int radius, int rotation) {
		// Normalises the angle to 0..359 even for negative input: -30 becomes 330.
		int a = (rotation % 360 + 360) % 360;
		g.setClip(x - radius, y - radius, radius * 2, radius * 2);
		int size = radius + (radius >> 4);
		// five petals, 72 degrees apart
		for (int i = 0; i < 5; i++) {
			g.fillArc(x + radius * cosTimes100(a) / 100 - size, y + radius * sinTimes100(a) / 100 - size, size * 2,
					size * 2, a - 30, 60);
			a += 72;
		}
	}

	/**
	 * Draws two nested outlines and, inside them, a pair of lines above and below the box in
	 * shades 3 and 0 of the chosen palette.
	 */
	private static void paintFrame(Graphics g, int x, int y, int width,
			int height, int palette) {
		GameCanvas.resetClip(g);

		// Outer
		g.setColor(16777215);
		g.drawRect(x - 2, y - 4, width + 3, height + 7);

		// Inner
		g.setColor(0, 37, 73);
		g.drawRect(x - 1, y - 3, width + 1, height + 5);

		// Inner Highlights
		g.setColor(palettes[palette][3]);
		g.drawLine(x, y - 2, x + width - 2, y - 2);
		g.drawLine(x, y + height + 1, x + width - 1, y + height + 1);
		g.setColor(palettes[palette][0]);
		g.drawLine(x, y - 1, x + width - 1, y - 1);
		g.drawLine(x, (y + 0) + height, x + width - 1, (y + 0) + height);
	}

	public static void saveProgress(MidGame menu) {
		for (int i = 0; i < 18; i++) {
			int textId;
			int item;
			// maxLevelReached counts the levels won, so the furthest one reached stays locked;
			// level 0 is always open, and all of them once the last is reached
			if (i >= maxLevelReached && i != 0 && canvas.alphabet.length - 1 != maxLevelReached) {
				textId = 363;
				item = 16 + i;
				menu.setAction(16 + i, 1);
			} else {
				item = 16 + i;
				textId = 67 + i * 5;
				menu.setAction(16 + i, 0);
			}
			menu.setItemText(item, textId);
		}
	}

	/**
	 * Debug command: every achievement bit, every level and every reward item, then saved; the
	 * demo build earns nothing.
	 */
	public static void unlockEverything() {
		if (GameCanvas.liteVersion) {
			return;
		}
		// Sets bits 0 to 26, the 27 achievements that refreshAchievements walks through.
		GameCanvas.achievements = (1L << 27) - 1;
		unlockStages();
		refreshAchievements(true);
		canvas.saveRecord();
	}

	/**
	 * Debug command: opens all levels of the opponent list (not in the demo build).
	 */
	public static void unlockStages() {
		if (GameCanvas.liteVersion) {
			return;
		}
		// Setting the last index meets saveProgress's condition for opening every level.
		maxLevelReached = canvas.alphabet.length - 1;
		saveProgress(canvas.currentScreen);
		canvas.saveRecord();
	}

	/**
	 * Locks items 12, 10 and 11 and the reward items 53 to 56 and 58 to 61 again, leaving the
	 * first reward item of each set open.
	 */
	public static void lockExtraItems(MidGame menu) {
		int i = 1;
		menu.setAction(12, 1);
		menu.setAction(10, 1);
		menu.setAction(11, 1);
		for (; i < 5; i++) {
			menu.setAction(52 + i, 1);
		}
		for (int j = 1; j < 5; j++) {
			menu.setAction(57 + j, 1);
		}
	}

	/**
	 * Text in the input buffer ends at the first space, because resetInput pads it with spaces; a
	 * buffer with no space has its full length.
	 */
	private static int textLength(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ') {
				return i;
			}
		}
		return chars.length;
	}

	private static void typeChar(char c, boolean digitsOnly) {
		// In the name field a pending multi-tap letter is first committed by moving past it; in
		// the password field the digit overwrites the cell. Example: name "AB" with 'C' pending at
		// 2, then '1', keeps "ABC" and puts '1' at 3, with the cursor at 4.
		if (inputBuffer[cursorPos] != ' ' && !digitsOnly) {
			advanceCursor();
		}
		inputBuffer[cursorPos] = c;
		advanceCursor();
		idleTicks = 0;
		lastKey = -1000;
	}

	/**
	 * Both fields share this buffer, allocated once with 15 cells; the password uses the first 10.
	 * Upper case is the default after each reset.
	 */
	private static void resetInput() {
		lastKey = -1000;
		scrollPos = 0;
		cursorPos = 0;
		upperCase = true;
		idleTicks = 0;

		if (inputBuffer == null)
			inputBuffer = new char[15];

		for (int i = 0; i < inputBuffer.length; i++)
			inputBuffer[i] = ' ';
	}

	/**
	 * Stores the result to offer and shows prompt screen 108, or sends it straight away when
	 * autoSubmit is set and then clears that flag.
	 */
	private static void promptScoreSubmit(int type, int score, int tier) {
		pendingValue = score;
		boardSlot = type;
		pendingTier = tier;
		GameCanvas.setFont(0, 8);
		canvas.drawTitle(GameCanvas.textTable[328], GameCanvas.barWidth);
		screenTitle = GameCanvas.textTable[336];

		if (GameCanvas.autoSubmit) {
			handleSelectOrBack(true, false);
			GameCanvas.autoSubmit = false;
			return;
		}
		canvas.goToScreen(108);
	}

	/**
	 * Handles the register reply: code 0 shows the success message, a null message shows a general
	 * failure and leads on to the offline menu, and a server message is shown before returning to
	 * name entry.
	 */
	public final void onRegisterResult(String message, int code) {
		GameCanvas.setFont(0, 2);
		if (code == 0) {
			showMainMenu();
			skipNextAction = true;
			return;
		}
		if (message == null) {
			canvas.drawTitle(GameCanvas.textTable[360], GameCanvas.barWidth);
			canvas.nextScreen = 3;
			skipNextAction = true;
		} else {
			canvas.drawTitle(message.toCharArray(), GameCanvas.barWidth);
			canvas.nextScreen = 77;
		}
		canvas.goToScreen(76);
	}

	/**
	 * Continues after a tier change: tiers 1 to 3 show their tier text on screen 101, tier 0
	 * enters the game directly, and 99 shows the final screen 22.
	 */
	private static void resumeGame() {
		if (tierIndex != 99) {
			canvas.phase = 0;
			GameCanvas.setFont(0, 2);

			switch (lastTier) {
			case 1:
				canvas.drawTitle(GameCanvas.textTable[268], GameCanvas.screenWidth - 2);
				break;
			case 2:
				canvas.drawTitle(GameCanvas.textTable[280], GameCanvas.screenWidth - 2);
				break;
			case 3:
				canvas.drawTitle(GameCanvas.textTable[275], GameCanvas.screenWidth - 2);
				break;
			default:
				enterGame(false);
				return;
			}

			canvas.goToScreen(101);
		} else {
			canvas.phase = 0;
			GameCanvas.setFont(0, 2);
			canvas.drawTitle(GameCanvas.textTable[173], GameCanvas.screenWidth - 8);
			canvas.goToScreen(22);
		}
	}

	private static void showMainMenu() {
		GameCanvas.setFont(0, 8);
		canvas.drawTitle(GameCanvas.textTable[353], GameCanvas.screenWidth - 8);
		canvas.goToScreen(72);
		skipNextAction = true;
	}

	/**
	 * Records the achievement and shows the heading and description of the first newly unlocked
	 * one, texts +1 and +2 after its name.
	 */
	public static void showAchievementInfo(int number) {
		// Achievement numbers count from 1, so number n sets bit n-1.
		GameCanvas.unlockBits |= 1L << number - 1;
		GameCanvas.setFont(1, 2);
		canvas.drawTitle(GameCanvas.textTable[175 + GameCanvas.firstUnlockIndex() * 3 + 1],
				GameCanvas.screenWidth - GameCanvas.margin);
		canvas.layoutText(GameCanvas.textTable[175 + GameCanvas.firstUnlockIndex() * 3 + 2],
				GameCanvas.screenWidth - GameCanvas.margin, 1);
		canvas.goToScreen(18);
	}

	/**
	 * initial clears the buffer; false keeps the typed text, as after a rejected register.
	 */
	private static void showNameScreen(boolean initial) {
		if (initial)
			resetInput();

		canvas.layoutText(GameCanvas.textTable[312], GameCanvas.screenWidth - 8, 0);
		canvas.layoutText(GameCanvas.textTable[311], GameCanvas.screenWidth - 8, 1);
		canvas.layoutText(GameCanvas.textTable[313], GameCanvas.screenWidth - 8, 2);

		GameCanvas.instance.goToScreen(77);
		GameCanvas.textInputMode = true;
	}

	public static void addProgress(int delta) {
		// Power grows by progressRate times delta. The first time it reaches 100 text 264 is shown
		// on the prompt screen, and progressShown stops it from showing again.
		GameCanvas.instance.playerSide.power += GameCanvas.instance.progressRate * delta;
		if ((GameCanvas.instance.playerSide.power >= 100)
				&& (GameCanvas.instance.progressShown == false)) {
			int x = GameCanvas.screenWidth - 8;
			GameCanvas.instance.drawTitle(GameCanvas.textTable[264], x);
			showStageIntro();
			GameCanvas.instance.progressShown = true;
		}
	}

	public static void tutorialHit() {
		// Keeps the rival's energy at 10 during the tutorial. In stage 2 the first hit shows one
		// prompt and the third shows the next stage's, also setting progressRate to 1 so the power
		// meter starts to fill.
		GameCanvas.instance.enemySide.setEnergy(10);

		if (GameCanvas.instance.pendingKind == 2) {
			if (++GameCanvas.instance.pendingArg != 1) {
				if (GameCanvas.instance.pendingArg == 3) {
					showPrompt(3, GameCanvas.textTable[263], 0);
					GameCanvas.instance.progressRate = 1;
				}
			} else {
				showPrompt(2, GameCanvas.textTable[262], GameCanvas.instance.pendingArg);
			}
		}

		if (MidGame.isMoveAction(GameCanvas.instance.playerSide.state))
			showPrompt(4, GameCanvas.textTable[265], 0);
	}

	/**
	 * Decides the tutorial rival's next reaction. When the delay has run out and the rival is
	 * free, an allowed event queues scripted moves with a new delay; otherwise the result is 0. A
	 * result of -1 defers to the rival's own nextReaction, with timeLeft forced to 10 when
	 * forceType is set.
	 */
	public static int tutorialReaction(boolean tryEvent, boolean forceType) {
		int result;
		GameCanvas canvas = GameCanvas.instance;

		if (--canvas.pendingDelay <= 0 && canvas.enemySide.busyTicks <= 0) {
			if ((canvas.pendingKind == 0) && tryEvent) {
				canvas.pendingDelay = 1;
				canvas.enemySide.queueTutorialMoves(0);
				result = -1;
			} else if ((canvas.pendingKind == 1) && tryEvent) {
				result = -1;
				canvas.pendingDelay = 3;
				canvas.suppressSfx = false;
				canvas.enemySide.queueTutorialMoves(1);
			} else if (((canvas.pendingKind != 2) && (canvas.pendingKind != 3)) || !tryEvent) {
				canvas.pendingDelay = 1;
				result = 0;
			} else {
				canvas.pendingDelay = 2;
				canvas.enemySide.queueTutorialMoves(0);
				result = -1;
			}
		} else {
			result = -1;
		}

		if (result == -1) {
			if (forceType)
				canvas.enemySide.timeLeft = 10;
			return canvas.enemySide.nextReaction();
		}

		return result;
	}

	/**
	 * Adds mask to the saved achievement bits and returns true when something changed or the mask
	 * is one of the repeatable ones, so those bonuses are paid every time. Lite builds never
	 * unlock; unlockBits collects what was set for display.
	 */
	public static boolean unlockAchievement(long mask) {
		if (!GameCanvas.liteVersion) {
			long previous = GameCanvas.achievements;
			GameCanvas.achievements |= mask;
			if (previous == GameCanvas.achievements) {
				// these achievements can be awarded again
				boolean repeatable = mask == 16 || mask == 32 || mask == 64 || mask == 128 || mask == 256
						|| mask == 8 || mask == 512 || mask == 1024 || mask == 2048 || mask == 33554432L
						|| mask == 67108864L || mask == 4096;
				if (!repeatable) {
					return false;
				}
			}
			canvas.saveRecord();
			GameCanvas.unlockBits |= mask;
			return true;
		}
		return false;
	}

	/**
	 * Restarts the current tier: loss counts are cleared, wins, losses and score go back to the
	 * values saved by saveTierStart, and the stage to the tier's first level (tier 2 gives stage
	 * 8).
	 */
	private static void restartTier(boolean toMenu) {
		GameCanvas.instance.shieldTicks = 0;
		GameCanvas.instance.fireCount = 0;
		canvas.stageWins = canvas.savedStageWins;
		canvas.bonusLevel = canvas.savedBonusLevel;
		canvas.score = canvas.savedScore;
		int tier = tierIndex;
		currentStage = stageOffsets[tier];

		if (!toMenu)
			enterGame(false);
		else
			canvas.backToMenu();

		GameCanvas.instance.saveRecord();
	}

	/**
	 * Saves the current wins, losses and score as the tier start that restartTier goes back to,
	 * then enters the game unless keepScreen is set.
	 */
	private static void saveTierStart(boolean keepScreen) {
		canvas.currentTier = tierIndex;
		canvas.fireCount = 0;
		canvas.savedStageWins = canvas.stageWins;
		canvas.savedBonusLevel = canvas.bonusLevel;
		canvas.savedScore = canvas.score;
		GameCanvas.instance.saveRecord();

		if (!keepScreen)
			enterGame(false);
	}

	/**
	 * Ends a story run: offline, a score that makes the local table is saved and the table shown;
	 * online, the score may be offered for submission first; otherwise the main menu returns.
	 */
	private static void continueOrRestart() {
		if ((isOnline == false) && (canvas.score != 0)
				&& (GameCanvas.insertHighScore(canvas.score))) {
			canvas.saveRecord();
			canvas.showHighScores(false);
			return;
		}
		if (!skipNextAction && (canvas.score != 0)) {
			canvas.nextScreen = 4;
			busyState = 0;
			promptScoreSubmit(0, canvas.score, canvas.currentTier);
			return;
		}
		canvas.backToMenu();
	}

	private static void saveSelection() {
		if (boardSlot == 0) {
			canvas.unsentScore = pendingValue;
			canvas.unsentTier = pendingTier;
		} else {
			canvas.unsentSurvival = pendingValue;
		}
		canvas.saveRecord();
	}

	/**
	 * Drains one energy point from a side after its idle timer runs from 12 past 0, about every 13
	 * idle ticks, never below 0.
	 */
	public static void tickPanels() {
		if (MidGame.isIdle(canvas.playerSide))
			canvas.playerSide.idleTimer--;
		if (canvas.playerSide.idleTimer < 0) {
			canvas.playerSide.idleTimer = 12;
			if (canvas.playerSide.energy > 0) {
				canvas.playerSide.energy--;
				if (canvas.playerSide.energy < 0)
					canvas.playerSide.energy = 0;
			}
		}

		if (MidGame.isIdle(canvas.enemySide))
			canvas.enemySide.idleTimer--;
		if (canvas.enemySide.idleTimer < 0) {
			canvas.enemySide.idleTimer = 12;
			if (canvas.enemySide.energy > 0) {
				canvas.enemySide.energy--;
				if (canvas.enemySide.energy < 0)
					canvas.enemySide.energy = 0;
			}
		}
	}

	/**
	 * Draws the community soft key labels for menus 14, 15, 16, 17, 18 and 20 and returns true;
	 * for other menus it returns false so the caller draws its own.
	 */
	public static boolean paintMenuSoftkeys(Graphics g) {
		switch (canvas.currentScreen.selected) {
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
			canvas.paintSoftkeyLabels(g, 390, 389);
			return true;
		case 15:
			canvas.paintSoftkeyLabels(g, 390, -1);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Story tiers: levels 0 to 2 give 0, 3 to 7 give 1, 8 to 12 give 2, 13 to 17 give 3, and 18 or
	 * more give 99. A negative stage, such as -1 before a story starts, gives 0.
	 */
	private static int tierForLevel(int level) {
		if (level >= 3) {
			if (level >= 8) {
				if (level >= 13) {
					if (level < 18) {
						return 3;
					}
					return 99;
				}
				return 2;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Lets tutorial keys through according to the stage in pendingKind: '2' and '6' from stage 2,
	 * '4' from stage 0, '5' from stage 2 and '8' from stage 3. Every other key becomes -1000.
	 */
	public static int filterKey(int keyCode) {
		switch (keyCode) {
		case 50:
		case 54:
			if (GameCanvas.instance.pendingKind >= 2)
				break;
			return -1000;
		case 52:
			if (GameCanvas.instance.pendingKind < 0)
				return -1000;
			break;
		case 53:
			if (GameCanvas.instance.pendingKind >= 2)
				return keyCode;
			return -1000;
		case 56:
			if (GameCanvas.instance.pendingKind >= 3)
				return keyCode;
			return -1000;
		default:
			return -1000;
		}

		return keyCode;
	}

	public static void spawnEnemyEffects(int state) {
		switch (state) {
		case 54:
		case 55:
			applyPanelAction(GameCanvas.instance.enemySide, 17, 9);
			return;
		case 56:
			applyPanelAction(GameCanvas.instance.enemySide, 13, 4);
			if (randomBelow(2) != 0)
				return;
			break;
		case 57:
			applyPanelAction(GameCanvas.instance.enemySide, 14, 4);
			if (randomBelow(2) == 0)
				return;
			break;
		default:
			break;
		}
	}

	public static void spawnPlayerEffects(int state) {
		switch (state) {
		case 9:
		case 10:
			applyPanelAction(GameCanvas.instance.playerSide, 11, 6);
			return;
		case 16:
		case 17:
			applyPanelAction(GameCanvas.instance.playerSide, 11, 10);
			return;
		case 18:
			applyPanelAction(GameCanvas.instance.playerSide, 7, 5);
			if (randomBelow(2) != 0)
				return;
			break;
		case 19:
			applyPanelAction(GameCanvas.instance.playerSide, 8, 5);
			if (randomBelow(2) == 0)
				return;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the screen for a loaded stage type: 0 goes to the loading bar, 2 starts the music and
	 * shows screen 14, 3 and 4 start the music and show the loading bar with base 10 and divisor
	 * 16.
	 */
	public static void startStage(int type) {
		switch (type) {
		case 0:
			canvas.goToScreen(105);
			canvas.phase = 0;
			GameCanvas.barBase = 10;
			GameCanvas.barDivisor = 16;
			return;
		case 2:
			MidGame.loadMidi(1);
			MidGame.requestSound(1);
			MidGame.requestSound(21);
			canvas.goToScreen(14);
			canvas.phase = 0;
			break;
		case 3:
		case 4:
			MidGame.loadMidi(1);
			MidGame.requestSound(1);
			MidGame.requestSound(21);
			canvas.goToScreen(105);
			canvas.phase = 0;
			GameCanvas.barBase = 10;
			GameCanvas.barDivisor = 16;
			return;
		default:
			break;
		}
	}

	/**
	 * Login reply: -40 returns to the community menu on screen 73; any other state shows the
	 * main-menu message.
	 */
	public final void onLoginResult(int state) {
		if (state != -40) {
			showMainMenu();
			return;
		}
		canvas.currentScreen.applyMove(14, 0, true);
		canvas.goToScreen(73);
		skipNextAction = true;
	}

	/**
	 * Stores and saves the name the server accepted, then opens the community menu at node 15 on
	 * screen 74.
	 */
	public final void onLoginSuccess(String name) {
		primaryName = name;
		saveRecords();
		skipNextAction = true;
		GameCanvas.instance.currentScreen.applyMove(15, 0, true);
		GameCanvas.instance.goToScreen(74);
	}

	/**
	 * Saves the name, shows the server message, and sets pendingMode 7 so back on screen 79 builds
	 * the community menu.
	 */
	public final void onLoginMessage(String name, String message) {
		primaryName = name;
		saveRecords();
		skipNextAction = false;
		GameCanvas.setMessage(("\\s" + message).toCharArray(), GameCanvas.screenWidth - 12 - 12);
		setSubtitle(GameCanvas.textTable[359]);
		canvas.goToScreen(79);
		pendingMode = 7;
	}

	private static void paintSimpleScreen(Graphics g, int mode) {
		GameCanvas.fillBackground(g, 10539263);
		canvas.paintHeader(g, 5, 11);

		GameCanvas.setFont(0, 8);
		GameCanvas.drawText(g, GameCanvas.textTable[334], GameCanvas.centerX, 5, 17);
		int y = GameCanvas.centerY;
		canvas.paintTitleLine(g, y, 0, 17);
		GameCanvas.resetClip(g);
		GameCanvas.drawSoftKeys(g, 1, mode);
	}

	/**
	 * Draws black strips of width * 2 pixels every 10 pixels across the screen; a width of 5 or
	 * more covers it completely.
	 */
	public static void drawBlinds(Graphics g, int width) {
		if (width < 0) {
			width = 0;
		}
		g.setColor(0);
		GameCanvas.resetClip(g);
		for (int x = 0; x < GameCanvas.screenWidth; x += 10) {
			g.fillRect(x, 0, width * 2, GameCanvas.screenHeight);
		}
	}

	public static void prepareBattle() {
		int previous = -1;
		int i = 0;
		rowWidth = 0;
		visibleCount = 0;
		int type = -1;

		// Fills slots until ten are used or the row is wider than the screen, adding each symbol's
		// sprite width. type and previous both start at -1, so the first pass always draws a
		// symbol.
		while (i < slotTypes.length && rowWidth <= GameCanvas.screenWidth) {
			// never the same symbol twice in a row
			while (type == previous)
				type = randomBelow(6);
			slotTypes[i] = type;
			slotValues[i] = randomBelow(2);
			i++;
			visibleCount++;
			rowWidth += GameCanvas.sprites[type + 43][2];
			previous = type;
		}
	}

	/**
	 * Moves to the next cell but stops at the last one of the active field, so further typing
	 * there overwrites it.
	 */
	private static void advanceCursor() {
		int limit;
		if (inputState == 0) {
			limit = 15;
		} else {
			limit = 10;
		}
		if (++cursorPos >= limit) {
			cursorPos = limit - 1;
		}
	}

	private static void paintDigit(Graphics g, int digit, int x, int y) {
		Image image = MidGame.images[44];
		if (image != null) {
			g.setClip(x, y, 6, 10);
			// The digit image holds 6-pixel glyphs side by side; the clip shows one cell and the
			// image is shifted left by 6 pixels per digit.
			g.drawImage(image, x - 6 * digit, y, 20);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	// sine of an angle in degrees, scaled by 100
	public static final int sinTimes100(int degrees) {
		// The angle is wrapped to -180..179 and turned into 8.8 radians (447/256 ≈ π/180 × 100).
		// The result uses the parabola 4/π·x − 4/π²·x·|x|, scaled by 100, so sinTimes100(90) is
		// about 100.
		int radians = mulFixed((degrees + 180) % 360 - 180 << 8, 447);
		// radians carries the ×100 scale, so dividing by 25600 (100 in 8.8) gives |x| in 8.8 for
		// the x·|x| term; 326 and -104 are 4/π and -4/π² in 8.8.
		int scaled = divFixed(radians, 25600);
		if (scaled < 0) {
			scaled = -scaled;
		}
		return mulFixed(326, radians) + mulFixed(mulFixed(-104, radians), scaled) >> 8;
	}

	public static final int absValue(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	public static void resetFrame(Graphics g) {
		GameCanvas.resetClip(g);
		GameCanvas.paintGrid(g);
	}

	private static void setSubtitle(char[] newSubtitle) {
		GameCanvas.setTitle(newSubtitle);
		screenTitle = newSubtitle;
	}

	public final void onLevelInfoFailed() {
		showLevelMessage(-1);
	}

	public static final void runEffect(int id) {
		MidGame.resetSlot(id);
	}

	public final void onLevelInfoReceived(int level) {
		showLevelMessage(level);
	}

	public static final void updateEffects(int id) {
		effectPanel.updateParticles(id);
	}

	public static final void paintEffect(Graphics g) {
		effectPanel.drawParticles(g);
	}

	public static final int cosTimes100(int degrees) {
		// Shifting the angle by 90 degrees turns the sine into the cosine.
		return sinTimes100(degrees - 90);
	}

	public static final int randomBelow(int bound) {
		// The remainder lies strictly between -bound and bound, so its absolute value is 0 to
		// bound - 1; bound must not be 0.
		return Math.abs(random.nextInt() % bound);
	}

	public final void onRanksFailed() {
		showPanelMessage(null, false);
	}

	public final void onFriendsFailed() {
		showVectorList(null, false);
	}

	public final void onFriendsReceived(Vector list) {
		showVectorList(list, true);
	}

	public final void onRanksReceived(MidGame panel, String board, int count) {
		showPanelMessage(panel, true);
	}

	private static void showPrompt(int kind, char[] msg, int arg) {
		int w = GameCanvas.screenWidth - 8;
		canvas.pendingKind = kind;
		canvas.pendingArg = arg;
		canvas.drawTitle(msg, w);
		showStageIntro();
	}

	private static void unlockChallenge() {
		canvas.currentScreen.setAction(12, 0);
	}

	public static void unlockSurvival() {
		canvas.currentScreen.setAction(10, 0);
	}

	public static void unlockEndurance() {
		canvas.currentScreen.setAction(11, 0);
	}

	public static void createEffectPanel() {
		effectPanel = new MidGame(false, false);
	}

	public static void nextOpponent() {
		canvas.restartGame();
	}

	public static void resetCanvas() {
		canvas.restartGame();
	}

	public static void returnToMenu() {
		canvas.backToMenu();
	}

	public static final void resetEffect() {
		effectPanel.resetSlots();
	}

	public final void onScoreFailed() {
		showSubmitResult(0, null, false);
	}

	public final void onScoreSubmitted(int rank, String message) {
		showSubmitResult(rank, message, true);
	}

	private static int mulFixed(int a, int b) {
		// 8.8 multiply: 512 × 384 >> 8 = 768, which is 2 × 1.5 = 3.
		return a * b >> 8;
	}

	private static int divFixed(int a, int b) {
		// 8.8 divide: (768 << 8) / 512 = 384, which is 3 / 2 = 1.5; a above 2^23 overflows in the
		// shift.
		return (a << 8) / b;
	}

	public static final int applyPanelAction(MidGame panel, int action, int value) {
		return effectPanel.spawnPartEffect(panel, action, value);
	}

	private static void paintStripeFill(Graphics g, int x, int y, int w, int h, int offsetX, int offsetY) {
		// Pink horizontal bands 30 pixels high.
		paintStripes(g, x, y, w, h, offsetX, offsetY, 30, 0, 0);
	}

	public static void drawBanner(Graphics g, int x, int y, int w, int h, int offsetX, int offsetY) {
		paintStripeFill(g, x, y, w, h, offsetX, offsetY);
		paintFrame(g, x, y, w, h, 0);
	}

	private static void resetGameState() {
		// Clears the run and the saved tier start and starts a new story at stage 0.
		resetState();
		canvas.savedStageWins = 0;
		canvas.savedBonusLevel = 0;
		canvas.savedScore = 0;
		currentStage = 0;
		enterGame(false);
	}

	private static void resetState() {
		canvas.stageWins = 0;
		canvas.bonusLevel = 0;
		canvas.shieldTicks = 0;
		canvas.fireCount = 0;
		canvas.score = 0;
		canvas.firstMoveUses = 0;
		canvas.secondMoveUses = 0;
		canvas.thirdMoveUses = 0;
		canvas.fourthMoveUses = 0;
		canvas.fifthMoveUses = 0;
		canvas.runCounter = 0;
		canvas.runTimer = 0;
		canvas.storyStreak = 0;
		// -1 marks that no story is in progress, which action 7 checks.
		currentStage = -1;
		canvas.saveRecord();
	}

	public static void loadMenuImages() {
		MidGame.reloadImage(0);
		MidGame.loadImageWithPalette(45, "fg");
		MidGame.loadImageWithPalette(49, "fy");
	}

	private static void showStageIntro() {
		// Remembers the screen to go back to, then shows prompt screen 17.
		GameCanvas.instance.savedScreen = GameCanvas.instance.screenState;
		GameCanvas.instance.goToScreen(17);
	}

	public static void beginTutorial() {
		GameCanvas.setFont(1, 2);
		// pendingKind -1 makes the first confirm on screen 17 show the first real prompt;
		// progressRate 0 keeps the power meter still until tutorialHit raises it.
		showPrompt(-1, GameCanvas.textTable[256], 0);
		GameCanvas.instance.progressRate = 0;
		GameCanvas.instance.enemySide.timeLeft = 10;
		GameCanvas.instance.enemySide.selected = 100;
	}

	public static void loadBackgroundImage() {
		MidGame.reloadImage(46);
	}

	private static void loadLayout() {
		// Switches text drawing to the second font, using image 49 and set 1 of the glyph tables.
		GameCanvas.fontImage = MidGame.getImage(49);
		GameCanvas.fontTable = GameCanvas.glyphOffsets[1];
		GameCanvas.advances = GameCanvas.glyphWidths[1];
		GameCanvas.baseChars = GameCanvas.glyphRanges[1];
		GameCanvas.glyphHeight = glyphHeights[1];
	}

	public static void freeMemory() {
		System.gc();
	}

	/**
	 * Registers the 27 achievement items, texts 175 + 3k, all starting locked, and puts them in
	 * menu 19 after item 0; refreshAchievements opens them.
	 */
	public static void buildAchievementsMenu(MidGame menu) {
		menu.addItem(0, 15, -2, -1);
		menu.addItemWithState(87, 175, -1, 31, 1);
		menu.addItemWithState(88, 178, -1, 31, 1);
		menu.addItemWithState(89, 181, -1, 31, 1);
		menu.addItemWithState(90, 184, -1, 31, 1);
		menu.addItemWithState(91, 187, -1, 31, 1);
		menu.addItemWithState(92, 190, -1, 31, 1);
		menu.addItemWithState(93, 193, -1, 31, 1);
		menu.addItemWithState(94, 196, -1, 31, 1);
		menu.addItemWithState(95, 199, -1, 31, 1);
		menu.addItemWithState(96, 202, -1, 31, 1);
		menu.addItemWithState(97, 205, -1, 31, 1);
		menu.addItemWithState(98, 208, -1, 31, 1);
		menu.addItemWithState(99, 211, -1, 31, 1);
		menu.addItemWithState(100, 214, -1, 31, 1);
		menu.addItemWithState(101, 217, -1, 31, 1);
		menu.addItemWithState(103, 220, -1, 31, 1);
		menu.addItemWithState(104, 223, -1, 31, 1);
		menu.addItemWithState(105, 226, -1, 31, 1);
		menu.addItemWithState(106, 229, -1, 31, 1);
		menu.addItemWithState(107, 232, -1, 31, 1);
		menu.addItemWithState(108, 235, -1, 31, 1);
		menu.addItemWithState(109, 238, -1, 31, 1);
		menu.addItemWithState(110, 241, -1, 31, 1);
		menu.addItemWithState(111, 244, -1, 31, 1);
		menu.addItemWithState(112, 247, -1, 31, 1);
		menu.addItemWithState(113, 250, -1, 31, 1);
		menu.addItemWithState(124, 253, -1, 31, 1);
		menu.beginMenuAt(19, 388, 8);
		menu.addEntry(0);
		menu.addEntry(87);
		menu.addEntry(88);
		menu.addEntry(89);
		menu.addEntry(90);
		menu.addEntry(91);
		menu.addEntry(92);
		menu.addEntry(93);
		menu.addEntry(94);
		menu.addEntry(95);
		menu.addEntry(96);
		menu.addEntry(97);
		menu.addEntry(98);
		menu.addEntry(99);
		menu.addEntry(100);
		menu.addEntry(101);
		menu.addEntry(103);
		menu.addEntry(104);
		menu.addEntry(105);
		menu.addEntry(106);
		menu.addEntry(107);
		menu.addEntry(108);
		menu.addEntry(109);
		menu.addEntry(110);
		menu.addEntry(111);
		menu.addEntry(112);
		menu.addEntry(113);
		menu.addEntry(124);
	}

	public static void refreshAchievements(boolean all) {
		for (int i = 0; i < 27; i++) {
			// Bit i opens its achievement item from 87 upwards (skipping 102); bits 0 to 2 also
			// open the bonus modes and some bits open reward items 53 to 61. all opens every item
			// regardless of the saved bits.
			if (GameCanvas.hasAchievement(1L << i) || all) {
				int action;
				MidGame m;

				switch (i) {
				case 0:
					unlockEndurance();
					m = canvas.currentScreen;
					action = 87;
					break;
				case 1:
					unlockChallenge();
					m = canvas.currentScreen;
					action = 88;
					break;
				case 2:
					unlockSurvival();
					m = canvas.currentScreen;
					action = 89;
					break;
				case 3:
					action = 90;
					m = canvas.currentScreen;
					break;
				case 4:
					action = 91;
					m = canvas.currentScreen;
					break;
				case 5:
					action = 92;
					m = canvas.currentScreen;
					break;
				case 6:
					m = canvas.currentScreen;
					action = 93;
					break;
				case 7:
					m = canvas.currentScreen;
					action = 94;
					break;
				case 8:
					action = 95;
					m = canvas.currentScreen;
					break;
				case 9:
					m = canvas.currentScreen;
					action = 96;
					break;
				case 10:
					m = canvas.currentScreen;
					action = 97;
					break;
				case 11:
					m = canvas.currentScreen;
					action = 98;
					break;
				case 12:
					action = 99;
					m = canvas.currentScreen;
					break;
				case 13:
					action = 100;
					m = canvas.currentScreen;
					break;
				case 14:
					action = 101;
					canvas.currentScreen.setAction(58, 0);
					m = canvas.currentScreen;
					break;
				case 15:
					action = 103;
					canvas.currentScreen.setAction(55, 0);
					m = canvas.currentScreen;
					break;
				case 16:
					canvas.currentScreen.setAction(53, 0);
					m = canvas.currentScreen;
					action = 104;
					break;
				case 17:
					canvas.currentScreen.setAction(54, 0);
					m = canvas.currentScreen;
					action = 105;
					break;
				case 18:
					canvas.currentScreen.setAction(59, 0);
					m = canvas.currentScreen;
					action = 106;
					break;
				case 19:
					canvas.currentScreen.setAction(60, 0);
					m = canvas.currentScreen;
					action = 107;
					break;
				case 20:
					action = 108;
					canvas.currentScreen.setAction(61, 0);
					m = canvas.currentScreen;
					break;
				case 21:
					action = 109;
					m = canvas.currentScreen;
					break;
				case 22:
					canvas.currentScreen.setAction(56, 0);
					m = canvas.currentScreen;
					action = 110;
					break;
				case 23:
					m = canvas.currentScreen;
					action = 111;
					break;
				case 24:
					action = 112;
					m = canvas.currentScreen;
					break;
				case 25:
					action = 113;
					m = canvas.currentScreen;
					break;
				case 26:
					m = canvas.currentScreen;
					action = 124;
					break;

				default:
					continue;
				}

				m.setAction(action, 0);
			}
		}
	}
}
