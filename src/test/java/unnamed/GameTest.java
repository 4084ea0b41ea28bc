/*
 * Drives the game MIDlet end to end inside MicroEmulator's headless runner, with an in-memory
 * record store, and checks its screens, menus, moves, line clearing, scoring thresholds, game over
 * and saving. Each test launches the MIDlet and takes the GameCanvas from its Display. It then
 * either sends keys and soft commands through the emulator's display access, or writes board cells
 * and counters on the canvas directly. Work that must not race the event thread goes through
 * serially, which blocks until the queued action has run, so asserts read settled state. After
 * each test, stop halts the canvas and ends the MIDlet if it is still current.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pack1.MyMIDlet;

/** Starts the real MIDlet in MicroEmulator's headless mode and plays it with keys and soft commands. */
public class GameTest {
    /**
     * Number keys that the canvas reads as moves, pick up or drop, and put back.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, PUT_BACK = Canvas.KEY_NUM0;
    /**
     * Raw codes sent beside the number keys; the tests use them to show that arrow down, arrow
     * right and centre act like 8, 6 and 5.
     */
    private static final int ARROW_DOWN = -2, ARROW_RIGHT = -4, CENTRE = -5;

    /**
     * Set by launch and read by every helper and by stop.
     */
    private MyMIDlet midlet;
    private Display display;
    private GameCanvas game;

    /**
     * splashDelay is written as soon as the canvas is current: 0 lets toMenu skip the splash wait,
     * and 150 lets the splash test see each splash screen.
     */
    private void launch(long splashDelay) throws Exception {
        // The system class loader makes the cast below possible, since a class from another loader
        // would not cast; memory RMS keeps each run's saves out of files.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "pack1.MyMIDlet"});
        midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        waitFor(() -> display.getCurrent() instanceof GameCanvas);
        game = (GameCanvas) display.getCurrent();
        game.splashDelay = splashDelay;
    }

    private void toMenu() throws Exception {
        launch(0);
        // The menu counts as ready only when its image is loaded, because paint throws while it is
        // missing.
        waitFor(() -> game.screenState == 0 && game.menuImage != null);
    }

    /** Starts a new game, then lays the board out afresh: colour, x, y for each ball. */
    private void play(int... balls) throws Exception {
        // On a first run, EXIT selects New game; resetBoard then removes its three random balls so
        // the triples alone make the board.
        toMenu();
        command(Command.EXIT);
        game.resetter.resetBoard();
        // Direct writes skip the canvas's own bookkeeping, hence the recount.
        for (int i = 0; i < balls.length; i += 3) game.board[balls[i + 1]][balls[i + 2]] = (byte) balls[i];
        game.emptyCount = game.countEmpty();
    }

    /**
     * Fills length cells from (x, y) in steps of (dx, dy); for example, (0, 6, 1, -1, 4) fills
     * (0,6), (1,5), (2,4) and (3,3).
     */
    private void line(int colour, int x, int y, int dx, int dy, int length) {
        for (int i = 0; i < length; i++) game.board[x + i * dx][y + i * dy] = (byte) colour;
        game.emptyCount = game.countEmpty();
    }

    /** Keys go the platform's way: queued for the event thread, which paints too. */
    private void press(int... keys) throws InterruptedException {
        for (int key : keys) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        serially(() -> { });
    }

    /** A soft command, handed on serially with paint as MIDP asks: EXIT selects, goes back or
     *  answers No; SCREEN leaves help or answers Yes. */
    private void command(int type) throws InterruptedException {
        Command soft = new Command(" ", type, 0);
        serially(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(soft, game));
    }

    /** Runs the action on the event thread once the keys and commands before it are handled. */
    private void serially(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        // Exit's Yes ends the MIDlet, after which the latch may never count down; waiting on
        // either condition keeps that test from timing out.
        waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet); // or it ended
    }

    private boolean clearMatches() throws InterruptedException {
        boolean[] result = new boolean[1];
        // clearMatches runs on the event thread so it cannot interleave with paint or key
        // handling; the array carries its result out of the lambda.
        serially(() -> result[0] = game.matcher.clearMatches(false));
        return result[0];
    }

    /** Paints the current screen off screen: it throws where an image that the screen draws is missing. */
    private void paint() {
        game.paint(Image.createImage(128, 140).getGraphics());
    }

    private int balls() {
        // The board is 10 by 10, so this is the number of filled cells.
        return 100 - game.countEmpty();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 5 s; a condition already true on entry returns at once.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @After
    public void stop() {
        // Exit's Yes clears running too; the MIDlet is destroyed only if it is still current, so
        // one that has already ended is left alone.
        if (game != null) game.running = false;
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) midlet.notifyDestroyed();
    }

    @Test
    public void splashScreensLeadToTheMenu() throws Exception {
        launch(150);
        List<Byte> seen = new ArrayList<>();
        waitFor(() -> {
            byte screen = game.screenState;
            // Keeps each state once as it changes and skips -1, so a 150 ms splash shows up as 4,
            // then 3, then menu 0.
            if (screen != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != screen)) seen.add(screen);
            return screen == 0;
        });
        assertEquals(Arrays.asList((byte) 4, (byte) 3, (byte) 0), seen);
        waitFor(() -> game.menuImage != null);
        paint();
    }

    @Test
    public void menuPointerStaysWithinTheRowsOfEachMenu() throws Exception {
        toMenu();
        assertEquals(0, game.menuState); // first run: no Continue row
        // Up cannot pass row 1 here: row 0 is the Continue row this menu lacks.
        press(UP);
        assertEquals(1, game.menuItem);
        // Three downs from row 1 stop at the last row, 3.
        press(DOWN, DOWN, ARROW_DOWN);
        assertEquals(3, game.menuItem);
        press(UP, UP);
        command(Command.EXIT); // New game, then back: the menu with Continue
        command(Command.EXIT);
        assertEquals(1, game.menuState);
        press(UP);
        assertEquals(0, game.menuItem);
        // Four downs from row 0 also stop at row 3.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, game.menuItem);
        paint();
    }

    @Test
    public void newGameResetsTheBoardAndPlacesTheNextThreeBalls() throws Exception {
        toMenu();
        // A stray ball and a score are set first, so the asserts show that New game clears both.
        game.board[4][4] = 5;
        game.score = 40;
        byte[] next = {game.nextBall1, game.nextBall2, game.nextBall3};
        command(Command.EXIT);
        assertEquals(1, game.screenState);
        assertEquals(0, game.score);
        byte[] placed = new byte[balls()];
        int n = 0;
        for (byte[] column : game.board) for (byte cell : column) if (cell != 0) placed[n++] = cell;
        Arrays.sort(next);
        Arrays.sort(placed);
        // The sorted colours on the board equal the three preview colours shown before New game,
        // so the preview is what lands.
        assertArrayEquals(next, placed);
        for (byte colour : new byte[] {game.nextBall1, game.nextBall2, game.nextBall3}) {
            assertTrue(colour >= 1 && colour <= 5);
        }
        paint();
    }

    @Test
    public void carriedBallMovesOnlyIntoEmptyCellsAndItsDropPlacesThreeBalls() throws Exception {
        play(1, 0, 0, 2, 2, 0);
        press(ARROW_RIGHT, FIRE); // nothing to pick up on an empty cell
        assertEquals(1, game.cursorX);
        assertFalse(game.moving);
        // LEFT returns to (0,0) and FIRE lifts the ball; the first RIGHT carries it to (1,0), and
        // the second is refused.
        press(LEFT, FIRE, RIGHT, RIGHT); // (2, 0) is taken
        assertTrue(game.moving);
        assertEquals(1, game.cursorX);
        assertEquals(1, game.board[1][0]);
        press(DOWN);
        assertEquals(1, game.board[1][1]);
        assertEquals(0, game.board[1][0] + game.board[0][0]);
        // Dropping places three new balls: 2 + 3 = 5.
        press(CENTRE);
        assertFalse(game.moving);
        assertEquals(5, balls());
        paint();
    }

    @Test
    public void zeroPutsTheCarriedBallBack() throws Exception {
        play(1, 0, 0);
        // The ball goes out to (1,1); 0 returns it to (0,0) and no new balls come.
        press(FIRE, RIGHT, DOWN, PUT_BACK);
        assertFalse(game.moving);
        assertEquals(1, game.board[0][0]);
        assertEquals(1, balls());
    }

    /** Moves a ball from (0, 4) down into the row (1..4, 5) of its colour; four others stay. */
    private void moveIntoALine(int score) throws Exception {
        // The four colour-2 balls on row 9 are filler, so the board is not nearly empty once the
        // line clears.
        play(3, 0, 4);
        line(3, 1, 5, 1, 0, 4);
        line(2, 0, 9, 1, 0, 4);
        game.score = score;
        // From (0,0), four downs reach (0,4); the ball is lifted, moved to (0,5) and dropped,
        // completing (0..4, 5).
        press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
    }

    @Test
    public void moveThatMakesALineClearsItScoresAndPlacesNoBalls() throws Exception {
        moveIntoALine(0);
        assertEquals(5, game.score);
        assertEquals(4, balls());
    }

    @Test
    public void linesOfFiveClearInEveryDirectionButNotLinesOfFour() throws Exception {
        play();
        // Each entry is x, y, dx, dy: a row, a column, a falling diagonal and a rising one.
        int[][] lines = {{0, 2, 1, 0}, {2, 0, 0, 1}, {1, 1, 1, 1}, {0, 6, 1, -1}};
        for (int[] l : lines) {
            game.resetter.resetBoard();
            line(2, 0, 9, 1, 0, 4);
            line(4, l[0], l[1], l[2], l[3], 4);
            assertTrue(clearMatches()); // four do not clear: new balls come
            line(4, l[0], l[1], l[2], l[3], 5);
            assertFalse(clearMatches());
            // Only the four filler balls remain: the five cleared.
            assertEquals(4, balls());
            assertEquals(5, game.score);
        }
    }

    @Test
    public void longerAndCrossingLinesScoreEachClearedCellOnce() throws Exception {
        play();
        line(2, 0, 9, 1, 0, 4);
        // A run of six scores 7, against 5 for a run of five.
        line(4, 0, 0, 1, 0, 6);
        clearMatches();
        assertEquals(7, game.score);
        line(5, 0, 4, 1, 0, 5);
        // The row y=4 and the column x=2 cross at (2,4), so nine cells clear and the score gains
        // 5+5+4+3+2 = 19, for 26.
        line(5, 2, 2, 0, 1, 5);
        clearMatches();
        assertEquals(7 + 5 + 5 + 4 + 3 + 2, game.score);
        assertEquals(4, balls());
    }

    @Test
    public void nearlyEmptyBoardGetsNewBallsEvenAfterALine() throws Exception {
        play();
        // Without filler, clearing five leaves the board empty, yet the call still reports true.
        line(4, 0, 0, 1, 0, 5);
        assertTrue(clearMatches());
        assertEquals(0, balls());
    }

    @Test
    public void thresholdShowsARewardThatIgnoresKeysForASecond() throws Exception {
        // 25 + 5 reaches 30, the first threshold, which shows reward screen 2.
        moveIntoALine(25);
        assertEquals(2, game.screenState);
        assertTrue(game.reached30);
        paint();
        // While flashActive is set, FIRE is ignored.
        press(FIRE);
        assertEquals(2, game.screenState);
        waitFor(() -> !game.flashActive);
        press(FIRE);
        assertEquals(1, game.screenState);
        paint();
    }

    @Test
    public void thresholdsComeOneAtATimeThenALevelEveryThreeHundred() throws Exception {
        play();
        line(2, 0, 9, 1, 0, 4);
        // 70 + 5 = 75 passes both 30 and 75, but only the 30 reward comes first.
        line(4, 0, 0, 1, 0, 5);
        game.score = 70;
        clearMatches();
        assertTrue(game.reached30);
        assertFalse(game.reached75);
        // Clearing the flag by hand skips the second-long wait.
        game.flashActive = false;
        press(FIRE); // the next threshold waiting: a second reward
        assertEquals(2, game.screenState);
        assertTrue(game.reached75);
        game.flashActive = false;
        press(FIRE);
        assertEquals(1, game.screenState);
        // With 130 and 200 marked done, reaching 300 raises the level instead of giving a
        // threshold reward, and screen 2 still shows.
        game.reached130 = game.reached200 = true;
        game.score = 295;
        line(4, 0, 0, 1, 0, 5);
        clearMatches();
        assertEquals(2, game.level);
        assertEquals(2, game.screenState);
    }

    @Test
    public void fewerThanThreeEmptyCellsEndTheGame() throws Exception {
        play();
        // Colours step by 1 along x and by 2 along y, so neighbours differ in each direction and
        // no line of five exists.
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) game.board[x][y] = (byte) ((x + 2 * y) % 5 + 1);
        for (int[] cell : new int[][] {{1, 8}, {3, 2}, {5, 5}, {6, 6}, {8, 1}}) game.board[cell[0]][cell[1]] = 0;
        game.emptyCount = game.countEmpty();
        // From (0,0) the cursor reaches (4,5), lifts its ball and drops it on the hole at (5,5);
        // three new balls make 98, leaving two empty cells.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals(0, game.screenState);
        assertEquals(0, game.menuState);
        assertTrue(game.locked);
        assertFalse(game.started);
        paint();
        serially(game::placeBalls); // the board is locked: no balls come
        assertEquals(98, balls());
        // A save and load of the locked game keep the menu without Continue.
        midlet.saveGame();
        midlet.loadGame();
        assertEquals(0, game.menuState);
        // New game unlocks the board and places three balls.
        command(Command.EXIT);
        assertFalse(game.locked);
        assertEquals(3, balls());
    }

    @Test
    public void backSavesAndContinueBringsTheSameBoardBack() throws Exception {
        play(1, 3, 3, 2, 4, 4);
        byte[][] board = {game.board[3].clone(), game.board[4].clone()};
        command(Command.EXIT);
        assertEquals(0, game.screenState);
        assertEquals(1, game.menuState);
        paint();
        // Record 2 holds the board by column, so byte 33 = 3 * 10 + 3 is the colour-1 ball at
        // (3,3).
        RecordStore store = RecordStore.openRecordStore("try", false);
        assertEquals(1, store.getRecord(1)[0]);
        assertEquals(1, store.getRecord(2)[33]);
        store.closeRecordStore();
        // EXIT now selects Continue, row 0, which loads the save.
        command(Command.EXIT);
        assertEquals(1, game.screenState);
        assertArrayEquals(board, new byte[][] {game.board[3], game.board[4]});
        assertEquals(2, balls());
    }

    @Test
    public void savedGameIsRestoredByLoadGame() throws Exception {
        play(1, 3, 3, 2, 7, 9);
        // Moves the cursor to (1,2), which the save must keep.
        press(RIGHT, DOWN, DOWN);
        game.score = 650;
        game.nextBall1 = 4;
        // pauseApp saves; resetBoard then clears memory, so every assert after loadGame reads the
        // save.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        game.resetter.resetBoard();
        midlet.loadGame();
        assertEquals(650, game.score);
        // Level 3 and reached200 both match the 650 score.
        assertEquals(3, game.level);
        assertTrue(game.reached200);
        assertEquals(1, game.cursorX);
        assertEquals(2, game.cursorY);
        assertEquals(4, game.nextBall1);
        assertEquals(2, game.board[7][9]);
        assertEquals(2, balls());
        assertEquals(1, game.menuState);
        game.score = 20;
        // destroyApp saves as well; the load brings back 20 over 31, and reached30 ends up false.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        game.resetter.resetBoard();
        game.score = 31;
        midlet.loadGame();
        assertEquals(20, game.score);
        assertFalse(game.reached30);
    }

    @Test
    public void helpReturnsToTheMenuItCameFrom() throws Exception {
        play();
        command(Command.EXIT);
        // Two downs from Continue's row reach Help, row 2, in the menu with Continue.
        press(DOWN, DOWN);
        command(Command.EXIT);
        assertEquals(2, game.menuState);
        paint();
        // Leaving help restores both the menu and the pointer row.
        command(Command.SCREEN);
        assertEquals(1, game.menuState);
        assertEquals(2, game.menuItem);
        paint();
    }

    @Test
    public void exitAsksFirstThenSavesAndEnds() throws Exception {
        toMenu();
        // Two downs from row 1 reach Exit, row 3, which asks for confirmation in state 3.
        press(DOWN, DOWN);
        command(Command.EXIT);
        assertEquals(3, game.menuState);
        paint();
        command(Command.EXIT); // No
        // No goes back to the menu with the pointer still on Exit.
        assertEquals(0, game.menuState);
        assertEquals(3, game.menuItem);
        command(Command.EXIT);
        game.started = true; // a state that only the save on Yes writes
        command(Command.SCREEN); // Yes
        assertFalse(game.running);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("try", false);
        // Record 1 begins with 1 only because the save on Yes wrote started.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
