/*
 * Launches the Puzzle MIDlet in headless MicroEmulator before each test, takes its Display and the
 * PuzzleDesc canvas it shows first, then drives that canvas with arrow keys and commands. Work
 * that touches the UI goes through onEventThread, which queues it with callSerially and blocks on
 * a latch, so assertions see the state after every queued event has run. The canvas's private
 * fields are read by reflection: cells is the live board, indexed [x][y] with 0 as the hole, and
 * hx, hy and mx, my hold the hole and cursor positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts Puzzle in MicroEmulator, headless, as the phone does, and plays each job on its canvas.
 */
public class PuzzleTest {

    /**
     * Four presses per direction reach the corner from any square of the 5x5 board, because extra
     * presses at an edge change nothing; from (4,2), UP stops after two presses and LEFT after
     * four.
     */
    private static final int[] TO_TOP_LEFT = {Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP,
            Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT};
    private static final int[] TO_BOTTOM_RIGHT = {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN,
            Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT};

    private Puzzle midlet;
    private Display display;
    private PuzzleDesc desc;

    @Before
    public void start() throws Exception {
        // The system class loader is the test's own, which the casts to Puzzle and PuzzleDesc and
        // the reflection on PuzzleDesc.class need.
        Headless.main(new String[] {"--appclassloader", "system", "Puzzle"});
        midlet = (Puzzle) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        desc = (PuzzleDesc) current();
        desc.serviceRepaints();
    }

    @Test
    public void startShowsShuffledBoardWithCursorOnHole() throws Exception {
        assertEquals("DIGIT PUZZLE", desc.getTitle());
        assertFreshGame();
    }

    @Test
    public void arrowsSlideTheHoleAndStopAtTheEdges() throws Exception {
        // The hole goes to (0,0), walks a unit square back to it, and bounces off both corners.
        press(TO_TOP_LEFT);
        assertEdge(Canvas.UP, 0, 0);
        assertEdge(Canvas.LEFT, 0, 0);
        step(Canvas.DOWN, 0, 1);
        step(Canvas.RIGHT, 1, 1);
        step(Canvas.UP, 1, 0);
        step(Canvas.LEFT, 0, 0);
        press(TO_BOTTOM_RIGHT);
        assertEdge(Canvas.DOWN, 4, 4);
        assertEdge(Canvas.RIGHT, 4, 4);
        press(TO_TOP_LEFT);
        assertCursorOnHole(0, 0);
    }

    @Test
    public void orderingTheBoardShowsGameOver() throws Exception {
        // The hole moves to (1,0), so the board written below keeps 0 where hx, hy point.
        press(TO_TOP_LEFT);
        press(Canvas.RIGHT);
        // The reflected array is the canvas's own, so these writes change the game.
        int[][] cells = cells();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                cells[i][j] = i * 5 + j;
            }
        }
        // Swapping 0 and 5 leaves the board one LEFT away from every cell holding i*5+j.
        cells[0][0] = 5;
        cells[1][0] = 0;
        desc.repaint();
        desc.serviceRepaints();
        assertSame("one move short", desc, current());
        press(Canvas.LEFT);
        assertEquals("Game over", ((Alert) current()).getTitle());
        // The alert replaces the canvas, so the test puts the canvas back itself.
        onEventThread(() -> display.setCurrent(desc));
        desc.serviceRepaints();
        assertSame("back on the board after the alert", desc, current());
    }

    @Test
    public void newGameDealsAnotherBoard() throws Exception {
        // Twenty deals put the uniqueness and parity checks to work on many shuffles.
        for (int game = 0; game < 20; game++) {
            int[][] before = cells();
            command("cmdNewGame");
            desc.serviceRepaints();
            // Only checks that a new array object was dealt, not that its contents differ.
            assertNotSame(before, cells());
            assertFreshGame();
        }
    }

    @Test
    public void aboutShowsItsAlert() throws Exception {
        command("cmdAbout");
        assertEquals("About this software", ((Alert) current()).getTitle());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        command("cmdExit");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void resumeStartsAFreshGame() throws Exception {
        // The lifecycle calls run on the test thread, and startApp shows a new canvas.
        midlet.pauseApp();
        midlet.startApp();
        PuzzleDesc resumed = (PuzzleDesc) current();
        assertNotSame(desc, resumed);
        desc = resumed;
        desc.serviceRepaints();
        assertFreshGame();
    }

    /** Waits for the events queued so far, such as a setCurrent, and returns what is shown. */
    private Object current() throws InterruptedException {
        // callSerially runs after the events already queued, so an empty task flushes the queue.
        onEventThread(() -> { });
        return display.getCurrent();
    }

    /** Runs the work on the phone's event thread, after the events queued so far, and throws what it threw. */
    private void onEventThread(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the lambda hand its exception back to the test thread.
        RuntimeException[] thrown = new RuntimeException[1];
        display.callSerially(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            done.countDown();
        });
        done.await();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    private void assertFreshGame() throws Exception {
        assertSame(desc, current());
        int[][] cells = cells();
        // Values run 0 to 24; any other value fails with an index exception.
        boolean[] seen = new boolean[25];
        for (int[] column : cells) {
            for (int val : column) {
                assertFalse("twice: " + val, seen[val]);
                seen[val] = true;
            }
        }
        int hx = (Integer) field("hx");
        int hy = (Integer) field("hy");
        assertCursorOnHole(hx, hy);
        // Each slide swaps two cells and moves the hole one step, so an orderable board has as
        // many inversions, in the order i*5+j, as the hole's distance from [0][0], modulo 2.
        int inversions = 0;
        for (int p = 0; p < 25; p++) {
            for (int q = p + 1; q < 25; q++) {
                if (cells[p / 5][p % 5] > cells[q / 5][q % 5]) {
                    inversions++;
                }
            }
        }
        // The one-move-short board above has 5 before 1, 2, 3, 4 and 0, plus 1 to 4 before 0: 9
        // inversions, odd, like the hole's distance 1 at (1,0).
        assertEquals("orderable", (hx + hy) % 2, inversions % 2);
    }

    private void assertCursorOnHole(int x, int y) throws Exception {
        assertEquals(0, cells()[x][y]);
        // Boxing into Object arrays compares the reflected Integer values with equals.
        assertArrayEquals(new Object[] {x, y, x, y},
                new Object[] {field("mx"), field("my"), field("hx"), field("hy")});
    }

    /** One arrow from a hole at the edge changes nothing. */
    private void assertEdge(int action, int x, int y) throws Exception {
        // A copy, since the press changes the live array in place.
        int[][] before = copy();
        press(action);
        assertArrayEquals(before, copy());
        assertCursorOnHole(x, y);
    }

    /** One arrow moves the hole to (x, y) and the tile from there into the old hole. */
    private void step(int action, int x, int y) throws Exception {
        int[][] before = copy();
        int oldX = (Integer) field("hx");
        int oldY = (Integer) field("hy");
        press(action);
        // The tile that sat at the new hole position must now sit where the hole was.
        assertEquals(before[x][y], cells()[oldX][oldY]);
        assertCursorOnHole(x, y);
    }

    private int[][] copy() throws Exception {
        int[][] cells = cells();
        int[][] copy = new int[5][];
        for (int i = 0; i < 5; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }

    /** Presses the arrows in one turn of the event thread, as a phone may before it paints. */
    private void press(int... actions) throws InterruptedException {
        onEventThread(() -> {
            for (int action : actions) {
                // getKeyCode turns the game action into a key code that keyPressed maps back to
                // the action.
                desc.keyPressed(desc.getKeyCode(action));
            }
        });
        desc.serviceRepaints();
    }

    private void command(String name) throws Exception {
        // The command reaches the canvas directly, from the test thread, with the canvas as its
        // displayable.
        desc.commandAction((Command) field(name), desc);
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared in PuzzleDesc itself; setAccessible opens
        // the private ones.
        Field f = PuzzleDesc.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(desc);
    }

    private int[][] cells() throws Exception {
        return (int[][]) field("cells");
    }
}
