/*
 * Drives the game's MIDlet end to end through MicroEmulator's Headless mode, feeding key codes to
 * the live canvas and asserting on its public fields. Static helpers wait on the game loop's
 * thread: press retries until a condition shows the key was taken, move presses keys the canvas
 * handles at once, and on waits for a screen number and paints it. The canvas, the game thread and
 * the static SoundManager player are shared by every test, so each test starts where the one
 * before it left the game, e.g. t04 plays from the menu t03 leaves at entry 0.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The real MIDlet in MicroEmulator's Headless mode, one per JVM; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The positive codes are the MIDP keypad constants for 2, 4, 5, 6 and 8; the negative ones are
     * the soft keys and select.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = 50, LEFT = 52, FIVE = 53, RIGHT = 54, DOWN = 56;
    static GameMidlet midlet;
    static MemoryCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        // Loading the MIDlet with the system class loader makes its classes the test's own, so
        // GameMidlet.getInstance and SoundManager's statics can be read here.
        Headless.main(new String[] {"--appclassloader", "system", "app.game.GameMidlet"});
        midlet = GameMidlet.getInstance();
        // The first screen is set asynchronously after startup, so the cast below must wait for
        // it.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (MemoryCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails at once if the game thread has died instead of burning the whole 30 s; null is
            // accepted before the thread exists.
            assertTrue("the game loop ended", midlet.gameThread == null || midlet.gameThread.isAlive());
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    // The game loop clears the key flags every tick, so a key it missed is pressed again.
    static void press(int key, BooleanSupplier taken) throws InterruptedException {
        // Up to 50 presses, each followed by up to 15 waits of 20 ms, gives about 15 s before the
        // assertion fails.
        for (int i = 0; i < 50 && !taken.getAsBoolean(); i++) {
            canvas.keyPressed(key);
            for (int j = 0; j < 15 && !taken.getAsBoolean(); j++) {
                Thread.sleep(20);
            }
        }
        assertTrue("key not taken: " + key, taken.getAsBoolean());
    }

    // Waits for the screen, then paints it as the phone would.
    static void on(int screen) throws InterruptedException {
        // transitionState 0 means no screen change is in progress; painting into an off-screen
        // image runs the paint code for that screen.
        waitFor(() -> canvas.screenState == screen && canvas.transitionState == 0);
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    static void go(int key, int screen) throws InterruptedException {
        // A key counts as taken once it has started a transition.
        press(key, () -> canvas.transitionState != 0);
        on(screen);
    }

    // Presses a key that acts at once until the game is where it should be.
    static void move(int key, BooleanSupplier there) {
        // Six tries cover the six menu entries and six columns, which wrap.
        for (int i = 0; i < 6 && !there.getAsBoolean(); i++) {
            canvas.keyPressed(key);
        }
        assertTrue("key had no effect: " + key, there.getAsBoolean());
    }

    static void menu(int entry, int screen) throws InterruptedException {
        // menuIndex counts from 0 and entry from 1: menu(3, 5) moves down until index 2, then
        // opens screen 5.
        move(DOWN, () -> canvas.menuIndex == entry - 1);
        go(SELECT, screen);
    }

    static void flip(int card) throws InterruptedException {
        // Waits until the previous selection has been resolved before moving the cursor.
        waitFor(() -> !canvas.pairPending);
        // The board is 6 columns by 5 rows: card 13 gives column 1, row 2.
        move(RIGHT, () -> canvas.cursorCol == card % 6);
        move(DOWN, () -> canvas.cursorRow == card / 6);
        canvas.keyPressed(FIVE);
    }

    // The face-down cards whose value is, or is not, the given one.
    static int[] cards(int value, boolean same) {
        int[] found = new int[30];
        int n = 0;
        for (int i = 0; i < 30; i++) {
            // State 99 is a face-down card; cards(-1, false) therefore returns every face-down
            // card.
            if (canvas.cardState[i] == 99 && (canvas.cardValues[i] == value) == same) {
                found[n++] = i;
            }
        }
        return Arrays.copyOf(found, n);
    }

    static void clearBoard() {
        // Setting state 100 on every card leaves no face-down card, so the game loop treats the
        // board as cleared.
        Arrays.fill(canvas.cardState, (byte) 100);
    }

    @Test
    public void t01_startGoesThroughLogosAndIntroToMenu() throws InterruptedException {
        // Screens -2, -1 and 0 are the logos and intro, and 3 is the menu.
        for (int screen = -2; screen <= 0; screen++) {
            on(screen);
        }
        on(3);
    }

    @Test
    public void t02_dealGivesWholePairsOrTriplesOnEveryLevel() {
        // A separate canvas that is never shown lets startLevel be checked without the game loop
        // running.
        MemoryCanvas deal = new MemoryCanvas(Display.getDisplay(midlet), midlet);
        for (byte difficulty = 0; difficulty < 2; difficulty++) {
            for (int level = 0; level < 6; level++) {
                deal.difficulty = difficulty;
                deal.levelIndex = level;
                deal.startLevel();
                int[] count = new int[15];
                for (int i = 0; i < 30; i++) {
                    assertEquals(99, deal.cardState[i]);
                    count[deal.cardValues[i]]++;
                }
                int kinds = 0;
                for (int c : count) {
                    // Every value must occur in whole pairs on difficulty 0 and whole triples on
                    // difficulty 1.
                    assertEquals(0, c % (difficulty + 2));
                    kinds += c > 0 ? 1 : 0;
                }
                // The count of distinct values dealt must equal the cardCounts table entry for
                // that difficulty and level.
                assertEquals(deal.cardCounts[difficulty][level], kinds);
            }
        }
    }

    @Test
    public void t03_menuMovesAndWraps() {
        // Up from entry 0 wraps to 5; two downs then give 1, and the last up returns to 0 for the
        // next test.
        canvas.keyPressed(UP);
        assertEquals(5, canvas.menuIndex);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(DOWN);
        assertEquals(1, canvas.menuIndex);
        canvas.keyPressed(UP);
    }

    @Test
    public void t04_newGameFlipsAndMatchesCards() throws InterruptedException {
        menu(1, 4);
        assertEquals(0, canvas.levelIndex);
        assertEquals(30, cards(-1, false).length);
        // Left from column 0 wraps to 5 and up from row 0 wraps to row 4.
        canvas.keyPressed(LEFT);
        canvas.keyPressed(UP);
        assertEquals(5, canvas.cursorCol);
        assertEquals(4, canvas.cursorRow);

        int[] same = cards(canvas.cardValues[0], true);
        int other = cards(canvas.cardValues[0], false)[0];
        flip(0);
        // Picking the same card twice must not make a pair; the second selection slot stays 99.
        flip(0);
        assertFalse(canvas.pairPending);
        assertEquals(99, canvas.selected[1][0]);
        // Two unlike cards are both turned face down again once the pair is resolved.
        flip(other);
        waitFor(() -> !canvas.pairPending);
        assertEquals(99, canvas.cardState[0]);
        assertEquals(99, canvas.cardState[other]);

        // Stopping the player first means state 0 after the match can only come from a newly
        // started clip.
        SoundManager.stopPlayer();
        flip(same[0]);
        flip(same[1]);
        assertEquals("the match clip plays", 0, SoundManager.player.getState());
        waitFor(() -> !canvas.pairPending);
        assertEquals(100, canvas.cardState[same[0]]);
        assertEquals(100, canvas.cardState[same[1]]);
    }

    @Test
    public void t05_pauseAndHiddenCanvasResumeTheSameBoard() throws Exception {
        byte[] values = canvas.cardValues.clone();
        byte[] states = canvas.cardState.clone();
        go(SOFT_LEFT, 3);
        go(SOFT_RIGHT, 4);
        // With resume disallowed, only the board itself can bring back the same cards after the
        // pause.
        canvas.resumeAllowed = false; // as a new level leaves it
        canvas.hideNotify();
        // Pausing and restarting through MIDletBridge does what the phone's application manager
        // would.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        on(3);
        go(SOFT_RIGHT, 4);
        assertArrayEquals(values, canvas.cardValues);
        assertArrayEquals(states, canvas.cardState);
    }

    @Test
    public void t06_clearedBoardWinsTheLevelAndAKeyStartsTheNext() throws InterruptedException {
        SoundManager.stopPlayer();
        clearBoard();
        waitFor(() -> canvas.levelWon);
        assertEquals("the clear clip plays", 0, SoundManager.player.getState());
        on(4);
        press(FIVE, () -> !canvas.levelWon);
        assertEquals(1, canvas.levelIndex);
        assertEquals(30, cards(-1, false).length);
    }

    @Test
    public void t07_timeRunningOutLosesTheLevel() throws InterruptedException {
        // One unit left lets the game loop run the clock out within a tick or so.
        canvas.timeLeft = 1;
        waitFor(() -> canvas.levelLost);
        on(4);
        go(SELECT, 3);
    }

    @Test
    public void t08_gameSettingsStartTheChosenLevelAndHardMode() throws InterruptedException {
        menu(2, 6);
        // Level 0 was won in t06, so the saved level is 1.
        assertEquals(1, canvas.savedLevel);
        // Right raises the level to 2, down moves to the difficulty row, and right picks hard.
        canvas.keyPressed(RIGHT);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(RIGHT);
        go(SOFT_LEFT, 4);
        assertEquals(2, canvas.levelIndex);
        assertEquals(1, canvas.difficulty);

        // hard mode: a third card unlike the first two turns all three face down
        int[] same = cards(canvas.cardValues[0], true);
        int other = cards(canvas.cardValues[0], false)[0];
        flip(same[0]);
        flip(same[1]);
        assertFalse(canvas.pairPending);
        // With two alike cards already up, an unlike third ends the attempt.
        flip(other);
        waitFor(() -> !canvas.pairPending);
        assertEquals(30, cards(-1, false).length);
        for (int i = 0; i < 3; i++) {
            flip(same[i]);
        }
        waitFor(() -> !canvas.pairPending);
        // Three alike cards are removed together, leaving 27 face down.
        assertEquals(27, cards(-1, false).length);

        go(SOFT_LEFT, 3);
        menu(2, 6);
        canvas.keyPressed(RIGHT);
        // Soft right leaves the settings without applying the change, so level and difficulty stay
        // as they were.
        go(SOFT_RIGHT, 3);
        assertEquals(2, canvas.levelIndex);
        assertEquals(1, canvas.difficulty);
    }

    @Test
    public void t09_clearingLevelSixWinsTheGame() throws InterruptedException {
        menu(2, 6);
        canvas.keyPressed(UP);
        // Up selects the level row; left steps the level, wrapping if needed, until it is 5, the
        // last level.
        move(LEFT, () -> canvas.savedLevel == 5);
        go(SELECT, 4);
        clearBoard();
        waitFor(() -> canvas.gameWon);
        on(4);
        go(SELECT, 3);
        // Winning the game resets level, difficulty and the saved level to 0.
        assertEquals(0, canvas.levelIndex);
        assertEquals(0, canvas.difficulty);
        assertEquals(0, canvas.savedLevel);
    }

    @Test
    public void t10_soundSettingsTurnTheSoundsOff() throws InterruptedException {
        menu(3, 5);
        // Right turns the sound off and soft left keeps the setting.
        canvas.keyPressed(RIGHT);
        go(SOFT_LEFT, 3);
        assertFalse(canvas.soundOn);
        menu(3, 5);
        // Left would turn the sound back on, but soft right discards it.
        canvas.keyPressed(LEFT);
        go(SOFT_RIGHT, 3);
        assertFalse(canvas.soundOn);

        menu(1, 4);
        SoundManager.stopPlayer();
        int[] pair = cards(canvas.cardValues[0], true);
        flip(pair[0]);
        flip(pair[1]);
        // State 1 means stopped: the match played no clip.
        assertEquals("no clip plays", 1, SoundManager.player.getState());
        go(SOFT_LEFT, 3);
    }

    static void readText(int entry, int screen, String start) throws InterruptedException {
        menu(entry, screen);
        assertTrue(canvas.textLines[0].trim().startsWith(start));
        // The text must need more than one page, or paging could not be checked.
        assertTrue(canvas.lineCount > canvas.linesPerPage);
        for (int k = 0; k <= canvas.lineCount; k++) {
            String line = canvas.textLines[k];
            // Every wrapped line, less its last character, must fit in 80 pixels of the canvas
            // font.
            assertTrue(line, canvas.font.stringWidth(line.substring(0, line.length() - 1)) <= 80);
        }
        canvas.keyPressed(DOWN);
        assertEquals(1, canvas.pageIndex);
        canvas.keyPressed(UP);
        // The second up checks that paging stops at page 0 rather than wrapping.
        canvas.keyPressed(UP);
        assertEquals(0, canvas.pageIndex);
        go(SOFT_LEFT, 3);
    }

    @Test
    public void t11_gameIntroText() throws InterruptedException {
        // Entry 4 opens screen 7, whose text must start with the given heading.
        readText(4, 7, "游戏背景");
    }

    @Test
    public void t12_helpText() throws InterruptedException {
        readText(5, 8, "毫不迟疑");
    }

    @Test
    public void t13_exitEndsTheMidlet() throws InterruptedException {
        // Index 5, the last entry, is exit.
        move(DOWN, () -> canvas.menuIndex == 5);
        press(SELECT, () -> canvas.transitionState != 0);
        // The emulator's current MIDlet changes once this one has ended.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
