package unnamed;

/**
 * Puts the shared canvas state back to a new game. Colours of the next balls are left as they are.
 */
public final class BoardReset {
    public GameCanvas canvas; // экран игры

    // сбрасываем игру в начальное состояние
    public final void resetBoard() {
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 9; j++) {
                canvas.board[i][j] = 0; // очищаем ячейку
                canvas.marked[i][j] = false; // снимаем отметку
            }
        }
        canvas.moving = false; // шар не взят
        // Kept in step with the board cleared above. placeBalls uses this count to choose between
        // random and scanning placement.
        canvas.emptyCount = 100; // все 100 ячеек пустые
        canvas.cursorX = 0; // курсор X в ноль
        canvas.cursorY = 0; // курсор Y в ноль
        canvas.pickX = 0; // ничего не взято (X)
        canvas.pickY = 0; // ничего не взято (Y)
        canvas.score = 0; // очки обнуляем
        canvas.locked = false; // блокировка снята
        canvas.reached30 = false; // достигнут ли 30 очков — нет
        canvas.reached75 = false; // достигнут ли 75 очков — нет
        canvas.reached130 = false; // достигнут ли 130 очков — нет
        canvas.reached200 = false; // достигнут ли 200 очков — нет
        // Matches the level formula score / 300 + 1 for a score of 0.
        canvas.level = 1; // уровень сбрасываем на 1
    }
}
