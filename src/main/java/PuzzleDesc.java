import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implementation of Puzzle game
 */
public class PuzzleDesc extends Canvas implements CommandListener {

    private Command cmdNewGame = new Command("NEW GAME", Command.SCREEN, 1);
    private Command cmdAbout = new Command("ABOUT", Command.SCREEN, 2);
    private Command cmdExit = new Command("EXIT", Command.SCREEN, 3);

    private int[][] cells;

    // current cursor position
    private int mx = -1;
    private int my = -1;

    // hole position
    private int hx = -1;
    private int hy = -1;

    // whether the last paint found the board ordered
    private boolean solved;

    private Puzzle puzzle;

    /**
     * Constructor
     */
    public PuzzleDesc(Puzzle puzzle) {
        super();
        setTitle("DIGIT PUZZLE");
        this.puzzle = puzzle;
        setCommandListener(this);
        addCommand(cmdNewGame);
        addCommand(cmdAbout);
        addCommand(cmdExit);
        newGame();
    }

    /**
     * Paint canvas
     * @param g
     */
    protected void paint(Graphics g) {
        // PAPER
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        int dw = getWidth();
        int dh = getHeight();

        // Six 3-pixel gaps share the width with five cells: at 176 pixels wide, cw is (176-18)/5 =
        // 31 and cell 4 spans x 139 to 170.
        int cw = (dw - 18) / 5;
        int ch = (dh - 18) / 5;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);

        // Solved means every cell holds i*5+j, so the hole value 0 must end at [0][0].
        boolean ordered = true;
        // cell[0][0] -> cell[4][4]
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                int val = cells[i][j];
                if (val != (i * 5 + j)) {
                    ordered = false;
                }
                if (val == 0) {
                    // hole cordinates
                    hx = i;
                    hy = j;
                    // Should the cursor be undefined, the paint puts it on the hole.
                    if (mx == -1 && my == -1) {
                        mx = hx;
                        my = hy;
                    }
                }
                if (mx == i && my == j) {
                    // selected cell
                    g.setColor(0xFF0000);
                    g.fillRoundRect(i*cw + 3*i + 3, j*ch + 3*j + 3, cw, ch, 5, 5);
                    g.setColor(0xFF8000);
                    g.drawRoundRect(i*cw + 3*i + 3, j*ch + 3*j + 3, cw, ch, 5, 5);
                    g.setColor(0xFFFFFF);
                } else {
                    // not selected
                    g.setColor(0xC7F5FA);
                    g.fillRoundRect(i*cw + 3*i + 3, j*ch + 3*j + 3, cw, ch, 5, 5);
                    g.setColor(0xFF8000);
                    g.drawRoundRect(i*cw + 3*i + 3, j*ch + 3*j + 3, cw, ch, 5, 5);
                }
                if (val != 0) {
                    // cell value is not hole cordinate
                    String strVal = String.valueOf(val);
                    int fh = font.getHeight();
                    // A baseline half a font height below the cell middle centres the digits
                    // vertically.
                    g.drawString(strVal, i*cw + 3*i + 3 + cw / 2, j*ch + 3*j + 3 + ch / 2 + fh / 2, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
        }

        // Shown when a paint first finds the board ordered, not again on the repaint after it.
        if (ordered && !solved) {
            // puzzle is ordered
            Alert alert = new Alert("Game over", "Congratulations, You ordered the puzzle! :)", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(puzzle).setCurrent(alert);
        }
        solved = ordered;

    }

    /**
     * Handle keys event
     * @param keyCode
     */
    protected void keyPressed(int keyCode) {
        // The cursor steps first, the swap moves that cell's value into the hole, then the hole
        // follows, so cursor and hole stay on one cell.
        if (getGameAction(keyCode) == Canvas.DOWN) {
            // move down
            if (my != 4) {
                my++;
                changePositions();
                hy++;
                repaint();
            }
        } else if (getGameAction(keyCode) == Canvas.UP) {
            // move up
            if (my != 0) {
                my--;
                changePositions();
                hy--;
                repaint();
            }
        }
        // Separate from the vertical branch, but a key maps to one game action, so one move per
        // press.
        if (getGameAction(keyCode) == Canvas.LEFT) {
            // move left
            if (mx != 0) {
                mx--;
                changePositions();
                hx--;
                repaint();
            }
        } else if (getGameAction(keyCode) == Canvas.RIGHT) {
            // move right
            if (mx != 4) {
                mx++;
                changePositions();
                hx++;
                repaint();
            }
        }
    }

    /**
     * Change positions for cursor and hole
     */
    protected void changePositions() {
        // Both positions must already lie within 0..4.
        int val = cells[mx][my];
        cells[mx][my] = cells[hx][hy];
        cells[hx][hy] = val;
    }

    /**
     * Fill cells for new game
     */
    protected void newGame() {

        // cursor and hole positions are not defined
        mx = -1;
        my = -1;
        hx = -1;
        hy = -1;

        // The -1 positions stay until the mixing below has placed the hole.
        Random rand = new Random();

        int loop = 500;

        // Starts from the solved layout, values 0..24 with the hole at [0][0].
        cells = new int[5][5];
        // cell[0][0] -> cell[4][4]
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                cells[i][j] = i * 5 + j;
            }
        }

        // mix: each round slides the hole at [srcI][srcJ] into a neighbour, as a player's move
        // does, so the board can always be ordered again
        int srcI = 0;
        int srcJ = 0;
        for (int l = 0; l < loop; l++) {
            // one step along a random axis, turned back inwards at the edge
            int step = rand.nextInt(2) * 2 - 1;
            int dstI = srcI;
            int dstJ = srcJ;
            if (rand.nextInt(2) == 0) {
                dstI = (srcI + step < 0 || srcI + step > 4) ? srcI - step : srcI + step;
            } else {
                dstJ = (srcJ + step < 0 || srcJ + step > 4) ? srcJ - step : srcJ + step;
            }
            int val = cells[srcI][srcJ];
            cells[srcI][srcJ] = cells[dstI][dstJ];
            cells[dstI][dstJ] = val;
            srcI = dstI;
            srcJ = dstJ;
        }

        // the cursor starts on the hole, so a key pressed before the next paint moves it
        hx = srcI;
        hy = srcJ;
        mx = hx;
        my = hy;

    }

    /**
     * Handle menu commands
     * @param cmd
     * @param d
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd.equals(cmdNewGame)) {
            newGame();
            // The repaint shows the new board.
            repaint();
        } else if (cmd.equals(cmdAbout)) {
            Alert alert = new Alert("About this software", "Developed by Jane Doe\n e-mail: jane.doe@example.com\n web: http://puzzle-apps.example\n v 1.00\n All rights reserved", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(puzzle).setCurrent(alert);
        } else if (cmd.equals(cmdExit)) {
            puzzle.notifyDestroyed();
        }
    }

}
