package pack1;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.BoardMatcher;
import unnamed.BoardReset;
import unnamed.GameCanvas;

/**
 * Owns the game screen and two helpers, links them to each other, and keeps the save in the record
 * store "try".
 */
public class MyMIDlet extends MIDlet {
    private GameCanvas canvas; // экран игры
    public BoardReset reset; // помощник для сброса
    public BoardMatcher matcher; // помощник для проверки поля
    /**
     * Obtained in the field initializer, so the display is available before the constructor puts
     * the canvas on screen.
     */
    private Display display = Display.getDisplay(this); // доступ к экрану
    public RecordStore recordStore; // хранилище для сохранения

    public MyMIDlet() {
        reset = new BoardReset();
        matcher = new BoardMatcher();
        canvas = new GameCanvas();
        display.setCurrent(canvas); // показываем экран
    }

    // запуск игры
    public final void startApp() throws MIDletStateChangeException {
        try {
            // Runs before the helpers are linked. loadGame only sets canvas fields and calls
            // saveGame, so it needs none of those links.
            loadGame(); // загружаем сохранение
            canvas.midlet = this; // передаём себя
            reset.canvas = canvas;
            canvas.resetter = reset;
            canvas.matcher = matcher;
            matcher.game = canvas; // связываем помощников
            // Starts the loop thread last, once every link the key and paint code uses has been
            // set.
            canvas.start(); // запускаем цикл
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // загружаем игру из хранилища
    public final void loadGame() {
        try {
            // Opened with createIfNecessary false, so this throws when no store exists yet, which
            // is the first-run path.
            recordStore = RecordStore.openRecordStore("try", false); // открываем для чтения
            recordStore.getRecordSize(1); // смотрим есть ли данные
            byte[] state = recordStore.getRecord(1);
            // Byte 0 is the started flag written by saveGame. The state is restored only when it
            // is 1.
            if (state[0] == 1) { // если сохранение есть
                canvas.started = true;
                canvas.cursorX = state[1]; // восстанавливаем позицию курсора X
                canvas.cursorY = state[2]; // восстанавливаем позицию курсора Y
                // Score is split into a high part (byte 3) and a low part (byte 8). For example,
                // 300 is saved as 2 and 44, and 2 * 128 + 44 gives 300 again.
                canvas.score = state[3] * 128 + state[8]; // восстанавливаем очки
                // A new level comes every 300 points. For example, a score of 650 gives 650 / 300
                // + 1 = 3.
                canvas.level = (byte) (canvas.score / 300 + 1); // считаем уровень
                // The thresholds are set again from the score because the flags themselves are not
                // saved.
                if (canvas.score >= 30) canvas.reached30 = true; // отмечаем достижения
                if (canvas.score >= 75) canvas.reached75 = true;
                if (canvas.score >= 130) canvas.reached130 = true;
                if (canvas.score >= 200) canvas.reached200 = true;
                if (state[4] == 1) { // был ли взят шар
                    canvas.moving = true;
                } else {
                    canvas.moving = false;
                }
                canvas.pickX = state[5]; // восстанавливаем взятый шар X
                canvas.pickY = state[6]; // восстанавливаем взятый шар Y
                canvas.emptyCount = state[7]; // восстанавливаем количество пустых
                canvas.nextBall1 = state[9]; // восстанавливаем цвет шара 1
                canvas.nextBall2 = state[10]; // восстанавливаем цвет шара 2
                canvas.nextBall3 = state[11]; // восстанавливаем цвет шара 3
                recordStore.getRecordSize(2); // смотрим данные поля
                byte[] cells = recordStore.getRecord(2); // получаем поле
                // The board is stored row by row, with cell (i, j) at index i * 10 + j, the same
                // layout saveGame writes.
                for (int i = 0; i < 100; i++) {
                    canvas.board[i / 10][i % 10] = cells[i]; // восстанавливаем каждый шар
                }
                recordStore.closeRecordStore(); // закрываем хранилище
                canvas.menuState = 1; // показываем меню с продолжить
            } else {
                recordStore.closeRecordStore(); // закрываем
                // The Java remainder keeps the sign of nextInt, so abs is needed. The result is
                // then in 0..4, and after + 1 the colour is always 1..5, because 0 means an empty
                // cell.
                canvas.nextBall1 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 1
                canvas.nextBall2 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 2
                canvas.nextBall3 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 3
                canvas.menuState = 0; // показываем меню без продолжить
            }
        } catch (Exception e) {
            // Writes the current (reset) state, so the store and both records exist for the next
            // launch.
            saveGame(); // создаём сохранение
            canvas.nextBall1 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 1
            canvas.nextBall2 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 2
            canvas.nextBall3 = (byte) (Math.abs(canvas.random.nextInt() % 5) + 1); // случайный шар 3
            canvas.menuState = 0; // показываем меню без продолжить
        }
    }

    // сохраняем игру в хранилище
    public final void saveGame() {
        byte[] cells = new byte[100]; // под поле
        byte[] state = new byte[12]; // под данные
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 9; j++) {
                cells[i * 10 + j] = canvas.board[i][j]; // записываем каждый шар
            }
        }
        if (canvas.started) {
            state[0] = 1; // отметка что игра начата
        } else {
            state[0] = 0; // игра не начата
        }
        state[1] = canvas.cursorX; // сохраняем курсор X
        state[2] = canvas.cursorY; // сохраняем курсор Y
        // The high part must fit a byte, which holds for scores up to 127 * 128 + 127 = 16383.
        state[3] = (byte) (canvas.score / 128); // сохраняем очки старшая часть
        if (canvas.moving) {
            state[4] = 1; // шар взят
        } else {
            state[4] = 0; // шар не взят
        }
        state[5] = canvas.pickX; // сохраняем взятый шар X
        state[6] = canvas.pickY; // сохраняем взятый шар Y
        state[7] = canvas.emptyCount; // сохраняем количество пустых
        state[8] = (byte) (canvas.score % 128); // сохраняем очки младшая часть
        state[9] = canvas.nextBall1; // сохраняем шар 1
        state[10] = canvas.nextBall2; // сохраняем шар 2
        state[11] = canvas.nextBall3; // сохраняем шар 3
        try {
            recordStore = RecordStore.openRecordStore("try", true); // открываем для записи
            // In a new store, addRecord gives ids 1 and 2 in call order. That is why the state is
            // added before the board: loadGame reads them by those ids.
            if (recordStore.getNumRecords() > 0) { // если уже есть сохранение
                recordStore.setRecord(1, state, 0, 12); // обновляем данные
                recordStore.setRecord(2, cells, 0, 100); // обновляем поле
            } else { // если сохранения нет
                recordStore.addRecord(state, 0, 12); // создаём данные
                recordStore.addRecord(cells, 0, 100); // создаём поле
            }
            recordStore.closeRecordStore(); // закрываем хранилище
        } catch (Exception e) {
        }
    }

    // пауза - сохраняем игру
    public final void pauseApp() {
        // Saves on pause, because the platform may end the application without resuming it.
        saveGame();
    }

    // приложение закрывается - сохраняем
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        saveGame();
    }
}
