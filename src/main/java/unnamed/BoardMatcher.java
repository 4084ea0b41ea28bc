/*
 * Finds and clears runs of five equal non-zero cells on a board indexed 0 to 9 both ways, scores
 * the clear, and reacts to the new score. clearMatches resets the marked grid, marks each straight
 * run in four directions, zeroes the marked cells while counting them and adds points. It then
 * calls checkLevelUp, which reloads images, shows a reward picture and starts a flash when a score
 * threshold is crossed. All state lives in fields of the shared game canvas, so game must be set
 * before either method is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BoardMatcher {

    /**
     * Canvas whose board, score, flags and commands both methods read and change; it must be
     * assigned before any call.
     */
    public GameCanvas game;

    /**
     * Checks the score thresholds; when a new one is reached, loads the next
     * picture and starts the flash.
     *
     * @return 1 if a threshold was reached, 0 otherwise
     */
    public final byte checkLevelUp() {
        // The branches are exclusive, so at most one threshold fires per call: a score that jumps
        // from 20 to 80 triggers only the 30 step now, and the 75 step waits for a later call.
        byte result = 0;
        if (game.score >= 30 && !game.reached30) {
            // Each branch repeats the same steps: reload images with (2, 0), stamp lastTick and
            // flashStart with the current time, set flashActive and load the picture for that
            // step.
            game.loadImages((byte) 2, (byte) 0);
            game.reached30 = true;
            game.lastTick = System.currentTimeMillis();
            game.flashActive = true;
            game.flashStart = System.currentTimeMillis();
            try {
                game.rewardImage = Image.createImage(GameCanvas.girl1Path);
                game.pressKeyImage = Image.createImage(GameCanvas.anyKeyPath);
            } catch (Exception ignored) { }
            result = 1;
        } else if (game.score >= 75 && !game.reached75) {
            game.loadImages((byte) 2, (byte) 0);
            game.lastTick = System.currentTimeMillis();
            game.flashActive = true;
            game.flashStart = System.currentTimeMillis();
            try {
                game.rewardImage = Image.createImage(GameCanvas.girl2Path);
                game.pressKeyImage = Image.createImage(GameCanvas.anyKeyPath);
            } catch (Exception ignored) { }
            game.reached75 = true;
            result = 1;
        } else if (game.score >= 130 && !game.reached130) {
            game.reached130 = true;
            game.loadImages((byte) 2, (byte) 0);
            game.lastTick = System.currentTimeMillis();
            game.flashActive = true;
            game.flashStart = System.currentTimeMillis();
            try {
                game.rewardImage = Image.createImage(GameCanvas.girl3Path);
                game.pressKeyImage = Image.createImage(GameCanvas.anyKeyPath);
            } catch (Exception ignored) { }
            result = 1;
        } else if (game.score >= 200 && !game.reached200) {
            game.reached200 = true;
            game.loadImages((byte) 2, (byte) 0);
            game.lastTick = System.currentTimeMillis();
            game.flashActive = true;
            game.flashStart = System.currentTimeMillis();
            try {
                game.rewardImage = Image.createImage(GameCanvas.girl4Path);
                game.pressKeyImage = Image.createImage(GameCanvas.anyKeyPath);
            } catch (Exception ignored) { }
            result = 1;
        } else if (game.score >= (game.level * 300)) {
            game.level++;
            game.loadImages((byte) 2, (byte) 0);
            game.lastTick = System.currentTimeMillis();
            game.flashActive = true;
            game.flashStart = System.currentTimeMillis();
            try {
                game.rewardImage = Image.createImage(GameCanvas.girl5Path);
                game.pressKeyImage = Image.createImage(GameCanvas.anyKeyPath);
            } catch (Exception ignored) { }
            result = 1;
        }
        return result;
    }

    /**
     * Straight-5 sweeps (horizontal, vertical, down-right diagonal,
     * down-left anti-diagonal). Clears matched cells, scores, and
     * ends the game when fewer than 3 cells were empty.
     *
     * @param afterPlacing when true, the result is false unless more than 97 cells are empty
     * @return true if no line was found (or forced), or more than 97 cells are empty
     */
    public final boolean clearMatches(boolean afterPlacing) {
        int row;

        // Each call starts from an unmarked grid, so marks from an earlier sweep are not cleared
        // again.
        for (row = 0; row <= 9; ++row) {
            int cell = 0;
            while (cell <= 9) {
                game.marked[row][cell] = false;
                ++cell;
            }
        }

        boolean comboFlag = true;

        // Horizontal and vertical 5-in-row
        for (row = 0; row <= 9; ++row) {
            int cell = 0;
            // Starts stop at 5 so that start plus 4 stays at index 9; the same index pair checks a
            // row run and, swapped, a column run.
            while (cell <= 5) {
                // The non-short-circuit & evaluates every comparison, all within bounds.
                // Overlapping runs mark the same cells, so a line of six marks six cells once
                // rather than ten.
                boolean match = (game.board[row][cell] == game.board[row][cell + 1])
                        & (game.board[row][cell] == game.board[row][cell + 2])
                        & (game.board[row][cell] == game.board[row][cell + 3])
                        & (game.board[row][cell] == game.board[row][cell + 4])
                        & (game.board[row][cell] != 0);
                if (match) {
                    game.marked[row][cell] = true;
                    game.marked[row][cell + 1] = true;
                    game.marked[row][cell + 2] = true;
                    game.marked[row][cell + 3] = true;
                    game.marked[row][cell + 4] = true;
                    comboFlag = false;
                }
                match = (game.board[cell][row] == game.board[cell + 1][row])
                        & (game.board[cell][row] == game.board[cell + 2][row])
                        & (game.board[cell][row] == game.board[cell + 3][row])
                        & (game.board[cell][row] == game.board[cell + 4][row])
                        & (game.board[cell][row] != 0);
                if (match) {
                    game.marked[cell][row] = true;
                    game.marked[cell + 1][row] = true;
                    game.marked[cell + 2][row] = true;
                    game.marked[cell + 3][row] = true;
                    game.marked[cell + 4][row] = true;
                    comboFlag = false;
                }
                ++cell;
            }
        }

        // Diagonals (down-right and anti-diagonal down-left)
        for (row = 0; row <= 5; ++row) {
            int cell = 0;
            while (cell <= 5) {
                boolean match1 = (game.board[row][cell] == game.board[row + 1][cell + 1])
                        & (game.board[row][cell] == game.board[row + 2][cell + 2])
                        & (game.board[row][cell] == game.board[row + 3][cell + 3])
                        & (game.board[row][cell] == game.board[row + 4][cell + 4])
                        & (game.board[row][cell] != 0);
                if (match1) {
                    game.marked[row][cell] = true;
                    game.marked[row + 1][cell + 1] = true;
                    game.marked[row + 2][cell + 2] = true;
                    game.marked[row + 3][cell + 3] = true;
                    game.marked[row + 4][cell + 4] = true;
                    comboFlag = false;
                }
                // This run starts at the lower-left cell (row + 4, cell) and climbs to (row, cell
                // + 4).
                boolean match2 = (game.board[row + 4][cell] == game.board[row + 3][cell + 1])
                        & (game.board[row + 4][cell] == game.board[row + 2][cell + 2])
                        & (game.board[row + 4][cell] == game.board[row + 1][cell + 3])
                        & (game.board[row + 4][cell] == game.board[row][cell + 4])
                        & (game.board[row + 4][cell] != 0);
                if (match2) {
                    game.marked[row + 4][cell] = true;
                    game.marked[row + 3][cell + 1] = true;
                    game.marked[row + 2][cell + 2] = true;
                    game.marked[row + 1][cell + 3] = true;
                    game.marked[row][cell + 4] = true;
                    comboFlag = false;
                }
                ++cell;
            }
        }

        // pendingBonus counts distinct marked cells, so it ends up as 0 or at least 5; a cell
        // shared by crossing lines counts once.
        game.pendingBonus = 0;
        for (row = 0; row <= 9; ++row) {
            int cell = 0;
            while (cell <= 9) {
                if (game.marked[row][cell]) {
                    game.board[row][cell] = 0;
                    ++game.pendingBonus;
                    // emptyCount grows by each cleared cell here and is used by the game-over test
                    // below before it is recounted.
                    ++game.emptyCount;
                }
                ++cell;
            }
        }
        if (game.pendingBonus >= 5) {
            game.score = game.score + 5;
        }
        // Cells beyond five add a growing bonus: with 7 cleared, 5 is added, then 3 (7 - 5 + 1)
        // and 2 (6 - 5 + 1), for 10 in total. The loop leaves pendingBonus at 5.
        if (game.pendingBonus > 5) {
            while (game.pendingBonus - 5 > 0) {
                game.score = game.score + game.pendingBonus - 5 + 1;
                --game.pendingBonus;
            }
        }

        // Runs after scoring so the new score is checked; a reached threshold moves screenState to
        // 2.
        if (checkLevelUp() != 0) {
            game.screenState = 2;
            game.removeCommand(game.backCommand);
        }

        // Fewer than 3 empty cells resets the canvas to its menu state. This block runs after the
        // level-up block, so if both happen, screenState ends at 0.
        if (game.emptyCount < 3) {
            game.locked = true;
            game.removeCommand(game.backCommand);
            game.addCommand(game.selectCommand);
            game.started = false;
            game.screenState = 0;
            game.menuState = 0;
            game.menuItem = 1;
            game.loadImages((byte) 0, (byte) 0);
        }

        // After placing, the result is false even when no line was found, unless the board is
        // nearly empty.
        if (afterPlacing) {
            comboFlag = false;
        }
        // The recount from the board replaces the running total. More than 97 empty cells forces a
        // true result even after placing or after a clear.
        game.emptyCount = game.countEmpty();
        if (game.emptyCount > 97) {
            comboFlag = true;
        }
        return comboFlag;
    }
}
