package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pack1.MyMIDlet;

/**
 * Draws every screen, runs the timing loop, and turns keys and soft commands into changes of the
 * shared game state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    // кнопка - назад, возврат в меню
    public Command backCommand = new Command(" ", Command.EXIT, 0);

    // кнопка - назад с экрана помощи
    private Command cancelCommand = new Command(" ", Command.SCREEN, 0);

    // кнопка - да (подтвердить выход)
    private Command okCommand = new Command(" ", Command.SCREEN, 0);

    // кнопка - выбрать, старт игры
    public Command selectCommand = new Command(" ", Command.EXIT, 0);

    // кнопка - нет (отмена выхода)
    private Command noCommand = new Command(" ", Command.EXIT, 0);

    public MyMIDlet midlet; // игра (midlet)
    public BoardReset resetter; // помощник для сброса
    public BoardMatcher matcher; // помощник для проверки
    public boolean running = true; // идёт ли игра
    public boolean blinkOn = false; // моргание надписи
    public Random random; // случайные числа
    /**
     * Shared by the splash timer and the blink timer. Blinking resets it, but the splash does not.
     */
    public long lastTick; // последнее время
    public long splashDelay = 3000L; // задержка заставки
    public long blinkInterval = 1000L; // моргание каждую секунду
    public boolean flashActive = false; // блокировка кнопок
    public long flashStart; // время начала блокировки
    public Image menuImage; // фон главного меню
    public Image continueImage; // кнопка продолжить
    public Image boardImage; // игровое поле
    public Image rewardImage; // фон экрана «нажмите любую клавишу»
    public Image helpScreenImage; // экран помощи
    public Image exitImage; // подтверждение выхода
    public Image ballImage; // шарики
    public Image pointerImage; // указатель меню
    public Image digitImage; // цифры
    public Image loadingImage; // заставка
    public Image cursorImage; // курсор
    public Image pressKeyImage; // нажмите любую клавишу

    // пути к файлам
    public static String menuPath = "/menu/menu.png"; // фон главного меню
    public static String continuePath = "/menu/continue.png"; // кнопка продолжить
    public static String girl1Path = "/girls/1.png"; // первая девушка
    public static String girl2Path = "/girls/2.png"; // вторая девушка
    public static String girl3Path = "/girls/3.png"; // третья девушка
    public static String girl4Path = "/girls/4.png"; // четвёртая девушка
    public static String girl5Path = "/girls/5.png"; // пятая девушка
    public static String helpPath = "/menu/help.png"; // экран помощи
    public static String exitConfirmPath = "/menu/exitconfirm.png"; // подтверждение выхода
    public static String fieldPath = "/game/field.png"; // игровое поле
    public static String ballsPath = "/game/balls.png"; // шарики
    public static String numsPath = "/game/nums.png"; // цифры(очки)
    public static String headPath = "/game/head.png"; // вторая заставка
    public static String mediaGamesPath = "/game/mediagames.png"; // заставка при запуске
    public static String pointerPath = "/menu/pointer.png"; // указатель меню
    public static String cursorPath = "/game/cursor.png"; // курсор
    public static String anyKeyPath = "/game/pressanykey.png"; // нажмите любую клавишу

    // есть ли начатая игра
    public boolean started = false;

    // состояние экрана
    // -1 = не задано
    //  0 = меню
    //  1 = игровое поле
    //  2 = экран с надписью «нажмите любую клавишу»
    //  3 = вторая заставка
    //  4 = первая заставка
    public byte screenState = -1;

    // состояние меню
    // -1 = не задано
    //  0 = главное меню
    //  1 = меню с кнопкой продолжить
    //  2 = экран помощи
    //  3 = подтверждение выхода
    public byte menuState = -1;

    // откуда приходим
    public byte prevMenuState; // предыдущее состояние меню для возврата

    // какой пункт меню выбран
    public byte menuItem = 1;
    /**
     * Indexed as board[x][y], both 0..9. 0 is an empty cell and 1..5 is a ball colour, which is
     * also the frame in the ball strip.
     */
    public byte[][] board; // игровое поле
    public boolean[][] marked; // пометки клеток
    public byte cursorX = 0; // где курсор по X
    public byte cursorY = 0; // где курсор по Y
    /**
     * Not kept in step on every move. It is recounted after each placement and set to 100 on
     * reset.
     */
    public byte emptyCount = 100; // сколько клеток пустые
    public int score = 0; // текущий счёт
    public byte nextBall1; // цвет первого шара
    public byte nextBall2; // цвет второго шара
    public byte nextBall3; // цвет третьего шара

    // взяли ли шар для перемещения
    public boolean moving = false; // сейчас перемещаем ли или нет
    public boolean locked = false; // заблокировано ли управление на поле
    public byte pickX = 0; // с какой клетки взяли шар по X
    public byte pickY = 0; // с какой клетки взяли шар по Y
    public byte level = 1; // текущий уровень, каждые 300 очков
    public byte pendingBonus = 0;

    // достигли ли определённых очков
    public boolean reached30 = false; // достигнуто ли 30 очков
    public boolean reached75 = false; // достигнуто ли 75 очков
    public boolean reached130 = false; // достигнуто ли 130 очков
    public boolean reached200 = false; // достигнуто ли 200 очков

    public GameCanvas() {
        // добавляем кнопку выбрать/старт, что бы она работала
        addCommand(selectCommand);

        // создаем генератор случайных чисел для игры
        random = new Random();
        board = new byte[10][10]; // создаём игровое поле
        marked = new boolean[10][10]; // поле для пометок
    }

    // считаем пустые клетки
    public final byte countEmpty() {
        byte count = 0; // количество пустых
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 9; j++) {
                if (board[i][j] == 0) count++; // если клетка пустая - увеличиваем счетчик
            }
        }
        return count; // возвращаем сколько пустых
    }

    /**
     * Soft commands go through the same path as key presses: EXIT acts as key -7 and SCREEN acts
     * as key -6.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd.getCommandType() == Command.EXIT) {
            handleKey(-7);
        }
        if (cmd.getCommandType() == Command.SCREEN) {
            handleKey(-6);
        }
    }

    // запускаем поток игрового цикла
    public final void start() {
        // The listener is set here rather than in the constructor, so commands act only once the
        // MIDlet has linked the helpers.
        setCommandListener(this);
        Thread t = new Thread(this);
        t.start();
    }

    // рисуем очки на экране
    public final void drawScore(Graphics g, int points) {
        String points_ = Integer.toString(points); // переводим очки в текст
        for (int i = 0; i < points_.length(); i++) {
            int digit = Integer.parseInt(points_.substring(i, i + 1)); // берём одну цифру
            // Digit i sits 6 pixels to the right of digit i - 1, starting at x = 82.
            g.setClip(82 + 6 * i, 13, 6, 8); // вырезаем область под цифру
            if (digit == 0) {
                // Zero is drawn 55 pixels to the left, one pixel beyond where digit nine would go
                // (48). For example, digits one and two use offsets 0 and 6.
                g.drawImage(digitImage, 82 + 6 * i - 55, 13, Graphics.TOP | Graphics.LEFT); // рисуем ноль
            } else {
                g.drawImage(digitImage, 82 + 6 * i - (digit - 1) * 6, 13, Graphics.TOP | Graphics.LEFT); // рисуем нужную цифру
            }
            // The clip is restored after every digit, so other drawing is not cut off.
            g.setClip(0, 0, 128, 140);
        }
    }

    // рисуем всё на экране
    public final synchronized void paint(Graphics g) {
        // рисуем заставку если показываем её
        if (screenState == 3 || screenState == 4) {
            g.drawImage(loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // рисуем игровое поле
        if (screenState == 1) {
            // рисуем фон поля
            g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // рисуем все шарики на поле
            for (int i = 0; i <= 9; i++) {
                for (int j = 0; j <= 9; j++) {
                    // Cell (i, j) has its left edge at i * 10 + 15 and its top edge at j * 10 +
                    // 26. For example, i = 1 gives x = 25. The strip is shifted by (colour - 1) *
                    // 8.
                    if (board[i][j] != 0) {
                        // вырезаем область шарика
                        g.setClip(i * 8 + 12 + (i + 1) * 2 + 1, j * 8 + 23 + (j + 1) * 2 + 1, 8, 8);

                        // рисуем шарик
                        g.drawImage(ballImage, i * 8 + 12 - (board[i][j] - 1) * 8 + (i + 1) * 2 + 1, j * 8 + 23 + (j + 1) * 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // сбрасываем область
            g.setClip(0, 0, 128, 140);

            // рисуем курсор на текущей ячейке
            g.drawImage(cursorImage, cursorX * 8 + 12 + (cursorX + 1) * 2, cursorY * 8 + 23 + (cursorY + 1) * 2, 0);

            // рисуем очки на экране
            drawScore(g, score);

            // рисуем первый следующий шар
            g.setClip(15, 128, 8, 8);
            // The preview balls use the same strip shift, at x = 15, 23 and 31.
            g.drawImage(ballImage, 15 - (nextBall1 - 1) * 8, 128, Graphics.TOP | Graphics.LEFT);

            // рисуем второй следующий шар
            g.setClip(23, 128, 8, 8);
            g.drawImage(ballImage, 23 - (nextBall2 - 1) * 8, 128, Graphics.TOP | Graphics.LEFT);

            // рисуем третий следующий шар
            g.setClip(31, 128, 8, 8);
            g.drawImage(ballImage, 31 - (nextBall3 - 1) * 8, 128, Graphics.TOP | Graphics.LEFT);

            // сбрасываем область
            g.setClip(0, 0, 128, 140);
        }
        // рисуем меню
        if (screenState == 0) {
            // Both menus share a background. Menu 1 only adds the continue button, at the first
            // row.
            if (menuState == 0 | menuState == 1) { // рисуем меню с кнопками
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT); // главное меню

                if (menuState == 1) { // рисуем кнопку продолжить
                    // Loaded on demand because a menu can be entered without loadImages having
                    // been called for it.
                    if (continueImage == null) {
                        try {
                            continueImage = Image.createImage(continuePath);
                        } catch (Exception e) {
                        }
                    }
                    g.drawImage(continueImage, 13, 51, Graphics.TOP | Graphics.LEFT);
                }

                // загружаем указатель, если его нет
                if (pointerImage == null) {
                    try {
                        pointerImage = Image.createImage(pointerPath);
                    } catch (Exception e) {
                    }
                }

                // рисуем указатель у выбранного пункта
                switch (menuItem) {
                    case 0:
                        g.drawImage(pointerImage, 10, 53, Graphics.TOP | Graphics.LEFT); // указатель на 1 строке
                        break;
                    case 1:
                        g.drawImage(pointerImage, 10, 68, Graphics.TOP | Graphics.LEFT); // указатель на 2 строке
                        break;
                    case 2:
                        g.drawImage(pointerImage, 10, 85, Graphics.TOP | Graphics.LEFT); // указатель на 3 строке
                        break;
                    case 3:
                        g.drawImage(pointerImage, 10, 101, Graphics.TOP | Graphics.LEFT); // указатель на 4 строке
                        break;
                }
            }
            // экран помощи
            if (menuState == 2) {
                try {
                    g.drawImage(helpScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT); // экран помощи
                } catch (Exception e) {
                }
            }
            // подтверждение выхода
            if (menuState == 3) {
                try {
                    g.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT); // подтверждение выхода
                } catch (Exception e) {
                }
            }
        }
        // экран с надписью «нажмите любую клавишу»
        if (screenState == 2) {
            // рисуем фон
            g.drawImage(rewardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // если моргание включено рисуем нажмите любую клавишу
            if (blinkOn) {
                g.drawImage(pressKeyImage, 18, 130, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ищем свободную клетку
    // перебирает все клетки и возвращает координату последней пустой: true — x, false — y
    public final int findEmptyCell(boolean isXCoordinate) {
        int coordinate = 0; // координата
        for (int i = 0; i <= 9; i++) { // перебираем все строки
            for (int j = 0; j <= 9; j++) { // перебираем все столбцы
                if (board[i][j] == 0) { // ищем свободную клетку
                    if (isXCoordinate) coordinate = i; // нужен x — запоминаем строку
                    else coordinate = j; // нужен y — запоминаем столбец;
                }
            }
        }
        return coordinate; // возвращаем найденную координату
    }

    // восстанавливаем шарики, если все пустые
    public final void refillBalls() {
        byte empty = 0; // счётчик пустых
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (board[i][j] == 0) empty++; // считаем пустые
            }
        }
        if (empty == 100) { // если все 100 клеток пустые
            byte placed = 0; // сколько поставили
            while (placed <= 2) { // ставим 3 шара
                // Relies on emptyCount. The loop keeps trying random cells until three empty ones
                // have been used.
                if (emptyCount > 10) { // если пустых больше 10 — случайное место
                    int x = Math.abs(random.nextInt() % 10); // случайный x из 0-9
                    int y = Math.abs(random.nextInt() % 10); // случайный y из 0-9
                    if (board[x][y] == 0) { // если клетка пуста
                        if (placed == 0) board[x][y] = nextBall1; // первый шар
                        if (placed == 1) board[x][y] = nextBall2; // второй шар
                        if (placed == 2) board[x][y] = nextBall3; // третий шар
                        placed++; // увеличиваем счётчик установленных шаров
                    }
                }
            }
            nextBall1 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый первый шар
            nextBall2 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый второй шар
            nextBall3 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый третий шар
        }
    }

    // ставим новые шарики
    public final void placeBalls() {
        byte placedCount = 0; // счётчик поставленных шаров
        int emptyX = 0; // координата x свободной клетки
        int emptyY = 0; // координата y свободной клетки
        int randomX = 0; // случайная координата x
        int randomY = 0; // случайная координата y

        if (!locked) { // если не заблокировано
            boolean placeNew = matcher.clearMatches(false); // спрашиваем помощника, ставить ли новые шары
            if (placeNew) {

                // A random cell that is already taken does not count, so the loop tries again
                // until three balls are placed.
                while (placedCount <= 2) { // ставим 3 шара по 1
                    // With more than 10 empty cells, random picks find a free cell quickly.
                    // Otherwise the board is scanned for the last free cell. emptyCount is not
                    // changed inside this loop.
                    if (emptyCount > 10) { // если пустых много - берём случайное место
                        randomX = Math.abs(random.nextInt() % 10); // случайный X
                        randomY = Math.abs(random.nextInt() % 10); // случайный Y
                        if (board[randomX][randomY] == 0) { // если клетка пустая
                            if (placedCount == 0)
                                board[randomX][randomY] = nextBall1; // ставим шар 1
                            if (placedCount == 1)
                                board[randomX][randomY] = nextBall2; // ставим шар 2
                            if (placedCount == 2)
                                board[randomX][randomY] = nextBall3; // ставим шар 3
                            placedCount++; // увеличиваем счётчик
                        }
                    } else { // иначе ищем всё поле — перебором
                        emptyX = findEmptyCell(true); // ищем x всё поле
                        emptyY = findEmptyCell(false); // ищем y всё поле
                        if (placedCount == 0)
                            board[emptyX][emptyY] = nextBall1; // ставим шар 1
                        if (placedCount == 1)
                            board[emptyX][emptyY] = nextBall2; // ставим шар 2
                        if (placedCount == 2)
                            board[emptyX][emptyY] = nextBall3; // ставим шар 3
                        placedCount++; // увеличиваем счётчик
                    }
                }

                // Recounted before the second matcher call and before refillBalls, which rely on
                // this value.
                emptyCount = countEmpty(); // пересчитываем сколько пустых осталось
                matcher.clearMatches(true); // проверяем поле после расстановки

                nextBall1 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый шар 1
                nextBall2 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый шар 2
                nextBall3 = (byte) (Math.abs(random.nextInt() % 5) + 1); // новый шар 3

                refillBalls(); // если поле опустело — ставим шары заново
            }
        }
    }

    /**
     * Timing loop at about 25 frames per second, running until the running flag is cleared. Screen
     * 4 (3 s) leads to screen 3, and then at 6 s after the start to the menu.
     */
    public final void run() {
        lastTick = System.currentTimeMillis(); // запоминаем когда стартовали

        // первая заставка
        try {
            loadingImage = Image.createImage(mediaGamesPath);
        } catch (Exception e) {
        }
        // Set once the splash image is loaded, so paint never draws screen 4 without it.
        screenState = 4; // показываем заставку
        // цикл пока игра работает
        while (running) {
            // после второй заставки переходим в меню
            if (screenState == 3) {
                // lastTick is not reset when screen 4 ends, so this doubled delay counts from the
                // start. Screen 3 therefore shows for about 3 more seconds.
                if (System.currentTimeMillis() - lastTick >= 2 * splashDelay) { // прошло 6 секунд от старта
                    // Under the canvas lock, which paint holds too, so no frame falls between the
                    // change of screen and its images.
                    synchronized (this) {
                        screenState = 0; // переходим в главное меню
                        // The reference is dropped before loading menu images, so the splash image
                        // and the menu images are not held at the same time.
                        loadingImage = null; // освобождаем память
                        loadImages((byte) 0, (byte) 0); // загружаем изображения для меню
                    }
                }
            }

            // после первой заставки показываем вторую
            if (screenState == 4) {
                if (System.currentTimeMillis() - lastTick >= splashDelay) { // прошло 3 секунды
                    synchronized (this) { // as above: paint waits for the new image
                        screenState = 3; // переходим на вторую заставку
                        loadingImage = null; // освобождаем память
                        try {
                            loadingImage = Image.createImage(headPath);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (screenState == 2) { // если на экране «нажмите любую клавишу»
                // моргаем надписью каждую секунду
                if (System.currentTimeMillis() - lastTick >= blinkInterval) {
                    if (blinkOn) {
                        blinkOn = false; // выключаем
                    } else {
                        blinkOn = true; // включаем
                    }
                    // The reset comes after the toggle, so each state lasts one blinkInterval.
                    lastTick = System.currentTimeMillis(); // перезапускаем тики
                }

                // разблокируем клавиши через секунду
                if (flashActive) { // если клавиши заблокированы
                    // Keys on screen 2 are ignored for one second after flashStart, so a key still
                    // held from play does not dismiss the screen.
                    if (System.currentTimeMillis() - flashStart >= 1000) { // прошла секунда
                        flashActive = false; // разблокируем клавиши
                    }
                }
            }
            // перерисовка
            repaint();

            // пауза между кадрами
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // загружаем картинки в зависимости от экрана и состояния меню
    // параметр 1 — куда идём, параметр 2 не используется
    public final void loadImages(byte screen, byte menu) {
        menuImage = null; // фон меню
        continueImage = null; // кнопка продолжить
        boardImage = null; // поле
        rewardImage = null; // фон экрана «нажмите любую клавишу»
        helpScreenImage = null; // экран помощи
        exitImage = null; // подтверждение выхода
        ballImage = null; // шарики
        pointerImage = null; // указатель
        digitImage = null; // цифры
        loadingImage = null; // заставка
        cursorImage = null; // курсор
        pressKeyImage = null; // нажмите любую клавишу

        switch (screen) {
            case 0: // главное меню
                // ветка: главное меню
                if (menuState == 0 || menuState == 1) {
                    try {
                        pointerImage = Image.createImage(pointerPath); // указатель
                    } catch (Exception e) {
                        System.out.println("не создали шарик");
                    }
                    try {
                        menuImage = Image.createImage(menuPath); // фон меню
                    } catch (Exception e) {
                    }
                    if (menuState == 1) {
                        try {
                            continueImage = Image.createImage(continuePath); // продолжить
                        } catch (Exception e) {
                            System.out.println("не создали продолжить");
                        }
                    }
                }
                // ветка: экран помощи
                if (menuState == 2) { // экран помощи
                    // загружаем картинку экрана
                    try {
                        helpScreenImage = Image.createImage(helpPath);
                    } catch (Exception ex) {
                    }
                }

                // ветка: подтверждение выхода
                if (menuState == 3) { // подтверждение выхода
                    // загружаем картинку
                    try {
                        exitImage = Image.createImage(exitConfirmPath);
                    } catch (Exception ex) {
                    }
                }

                break;

            case 1: // игровое поле
                // ветка: игра
                try {
                    // All four game images load in one try, so a failure leaves the later ones
                    // null.
                    boardImage = Image.createImage(fieldPath); // поле
                    ballImage = Image.createImage(ballsPath); // шарики
                    digitImage = Image.createImage(numsPath); // цифры
                    cursorImage = Image.createImage(cursorPath); // курсор
                    break;
                } catch (Exception ex) {
                    break;
                }
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode); // обрабатываем нажатие
    }

    /**
     * Shared by real keys and soft commands (-7 and -6). Any exception thrown here is swallowed,
     * so a bad key never reaches the platform.
     */
    public final void handleKey(int keyCode) {
        int keyType = 0;   // 1 = нажата клавиша выбора в меню
        boolean pressed; // нажата ли нужная клавиша
        int checkResult; // ответ помощника

        try {
            // обрабатываем клавиши только если не заблокированы
            if (!flashActive) {

                // игровое поле
                if (screenState == 1) { // если показываем игровое поле
                    // при нажатии на кнопку назад возвращаемся в главное меню, игра сохраняется
                    if (keyCode == -7) {
                        loadImages((byte) 0, (byte) 1); // меняем картинки
                        removeCommand(backCommand); // убираем назад
                        addCommand(selectCommand); // добавляем выбрать
                        screenState = 0; // переходим в меню
                        menuState = 1; // меню с продолжить
                        menuItem = 0; // курсор поставили на 1 строку
                        started = true; // отмечаем что есть начатая игра
                        midlet.saveGame(); // сохраняем состояние игры
                        return; // выходим
                    }

                    // движение вправо
                    pressed = keyCode == KEY_NUM6 | getGameAction(keyCode) == RIGHT;
                    if (pressed & !locked) { // если вправо и разблокировано
                        if (!moving) { // если не взяли шар
                            if (cursorX < 9) { // если не край
                                cursorX++; // двигаем курсор
                            }
                        } else { // если взяли шар
                            // While a ball is held it moves together with the cursor, and only
                            // into an empty cell. Both conditions are always evaluated, because &
                            // does not short-circuit.
                            if (((cursorX < 9) & (board[cursorX + 1][cursorY] == 0))) { // если не край и вправо свободно
                                board[cursorX + 1][cursorY] = board[cursorX][cursorY]; // переносим шар
                                board[cursorX][cursorY] = 0; // очищаем старую клетку
                                cursorX++; // переносим курсор
                            }
                        }
                        repaint(); // перерисовываем
                        return; // выходим
                    }

                    // движение влево
                    pressed = keyCode == KEY_NUM4 | getGameAction(keyCode) == LEFT;
                    if (pressed & !locked) { // если влево и разблокировано
                        if (!moving) { // если не взяли шар
                            if (cursorX > 0) { // если не край
                                cursorX--; // двигаем курсор
                            }
                        } else { // если взяли шар
                            if (((cursorX > 0) & (board[cursorX - 1][cursorY] == 0))) { // если не край и влево свободно
                                board[cursorX - 1][cursorY] = board[cursorX][cursorY]; // переносим шар
                                board[cursorX][cursorY] = 0; // очищаем старую клетку
                                cursorX--; // переносим курсор
                            }
                        }
                        repaint(); // перерисовываем
                        return; // выходим
                    }

                    // движение вниз
                    pressed = keyCode == KEY_NUM8 | getGameAction(keyCode) == DOWN;
                    if (pressed & !locked) { // если вниз и разблокировано
                        if (!moving) { // если не взяли шар
                            if (cursorY < 9) { // если не край
                                cursorY++; // двигаем курсор
                            }
                        } else { // если взяли шар
                            if (((cursorY < 9) & (board[cursorX][cursorY + 1] == 0))) { // если не край и вниз свободно
                                board[cursorX][cursorY + 1] = board[cursorX][cursorY]; // переносим шар
                                board[cursorX][cursorY] = 0; // очищаем старую клетку
                                cursorY++; // переносим курсор
                            }
                        }
                        repaint(); // перерисовываем
                        return; // выходим
                    }

                    // движение вверх
                    pressed = keyCode == KEY_NUM2 | getGameAction(keyCode) == UP;
                    if (pressed & !locked) { // если вверх и разблокировано
                        if (!moving) { // если не взяли шар
                            if (cursorY > 0) { // если не край
                                cursorY--; // двигаем курсор
                            }
                        } else { // если взяли шар
                            if (((cursorY > 0) & (board[cursorX][cursorY - 1] == 0))) { // если не край и вверх свободно
                                board[cursorX][cursorY - 1] = board[cursorX][cursorY]; // переносим шар
                                board[cursorX][cursorY] = 0; // очищаем старую клетку
                                cursorY--; // переносим курсор
                            }
                        }
                        repaint(); // перерисовываем
                        return; // выходим
                    }

                    // взять или поставить шар, кнопка 5
                    pressed = keyCode == KEY_NUM5 | getGameAction(keyCode) == FIRE;
                    if (pressed & !locked) { // если 5 или огонь и разблокировано
                        // Picks up a ball only from a taken cell. Pressing again drops it where it
                        // is now and starts the placement turn.
                        if (!moving & board[cursorX][cursorY] != 0) { // если шар не взят и клетка занята
                            moving = true; // берём шар
                            pickX = cursorX; // запоминаем x
                            pickY = cursorY; // запоминаем y
                        } else if (moving) { // если шар взят
                            moving = false; // ставим шар
                            placeBalls();
                        }
                        repaint();
                        return;
                    }

                    // отмена, кнопка 0
                    if (keyCode == KEY_NUM0 & moving) { // если 0 и шар взят
                        moving = false; // больше не взят
                        if (pickX != cursorX | pickY != cursorY) { // если курсор на другой клетке
                            board[pickX][pickY] = board[cursorX][cursorY]; // возвращаем шар
                            board[cursorX][cursorY] = 0; // очищаем клетку
                        }
                        repaint(); // перерисовываем
                        return; // выходим
                    }
                }

                // ветка: меню. главное меню или меню с кнопкой продолжить
                if (screenState == 0) {
                    keyType = 0; // пока не выбрано

                    // Both the command code -7 and the centre key -5 count as select.
                    if (keyCode == -7) keyType = 1; // мягкая клавиша -7
                    if (keyCode == -5) keyType = 1; // центральная кнопка

                    // проверяем сработала ли кнопка выбрать и мы не на подтверждении и помощи
                    if (keyType != 0 && menuState != 3 && menuState != 2) {
                        // ветка: выбор пункта меню
                        switch (menuItem) {
                            // Continue keeps the board as loaded. New game (case 1) resets it and
                            // places the first balls.
                            case 0: // выбран пункт продолжить
                                screenState = 1; // переходим
                                started = true; // отмечаем что начали
                                loadImages((byte) 1, (byte) 0); // картинки для игры
                                removeCommand(selectCommand); // убираем старт
                                addCommand(backCommand); // добавляем назад
                                break; // и выходим

                            case 1: // выбран пункт новая игра
                                screenState = 1; // переходим
                                started = true; // отмечаем что начали
                                loadImages((byte) 1, (byte) 0); // картинки для игры
                                removeCommand(selectCommand); // убираем старт
                                addCommand(backCommand); // добавляем назад
                                resetter.resetBoard(); // сбрасываем игру
                                placeBalls();
                                break; // и выходим

                            case 2: // выбран пункт помощь
                                // The current menu is saved, so the back key on help returns to
                                // the same menu, with or without continue.
                                prevMenuState = menuState; // сохраняем текущее состояние меню
                                removeCommand(selectCommand); // убираем старт
                                addCommand(cancelCommand); // добавляем назад с помощи
                                menuState = 2; // переходим на экран помощи
                                loadImages((byte) 0, (byte) 2); // показываем помощь
                                break; // и выходим

                            case 3: // выбран пункт выйти
                                prevMenuState = menuState; // сохраняем текущее состояние меню
                                menuState = 3; // переходим в подтверждение выхода
                                removeCommand(selectCommand); // убираем старт
                                addCommand(okCommand); // добавляем да
                                addCommand(noCommand); // добавляем нет
                                loadImages((byte) 0, (byte) 3); // показываем подтверждение
                                break; // и выходим
                        }
                    } else {
                        // если мы на экране подтверждения выхода и нажали отмену
                        if (keyCode == -7 & menuState == 3) { // нет
                            menuState = prevMenuState; // идём обратно в меню
                            menuItem = 3; // ставим курсор на пункт выйти
                            removeCommand(okCommand); // убираем да
                            removeCommand(noCommand); // убираем нет
                            addCommand(selectCommand); // добавляем старт
                            // With menuState already restored, loadImages loads the images for
                            // that menu.
                            loadImages((byte) 0, (byte) 3); // картинки меню
                            return; // выходим
                        }

                        // если мы на экране помощи и нажали назад
                        if (keyCode == -6 & menuState == 2) { // назад
                            menuState = prevMenuState; // идём обратно в меню
                            menuItem = 2; // ставим курсор на пункт помощь
                            removeCommand(cancelCommand); // убираем назад
                            addCommand(selectCommand); // добавляем старт
                            loadImages((byte) 0, (byte) 2); // картинки меню
                            return; // выходим
                        }

                        // если мы на подтверждении выхода и нажали да
                        if (keyCode == -6 & menuState == 3) { // да
                            // Clearing running stops the timing loop before the application ends.
                            // The game is saved first.
                            running = false; // останавливаем игру
                            try {
                                midlet.saveGame(); // сохраняем
                                midlet.notifyDestroyed(); // закрываем приложение
                            } catch (Exception ex) {
                            }
                        }

                        // вверх по меню
                        pressed = (keyCode == KEY_NUM2 | getGameAction(keyCode) == UP);
                        if (pressed) { // если вверх
                            // In menu 0 there is no continue row, so item 1 is the lowest allowed.
                            // In menu 1 the lowest is item 0.
                            if (menuState == 0 && menuItem > 1) menuItem--; // если в главном меню
                            if (menuState == 1 && menuItem > 0) menuItem--; // если в меню с продолжить
                        }

                        // вниз по меню
                        pressed = (keyCode == KEY_NUM8 | getGameAction(keyCode) == DOWN);
                        if (pressed) { // если вниз
                            if ((menuState == 1 | menuState == 0) && menuItem < 3) menuItem++; // если в любом меню
                        }

                        repaint(); // перерисовываем
                    }
                }

                // ветка: экран «нажмите любую клавишу», по нажатию возвращаемся в игру
                if (screenState == 2) {
                    // Screen 2 stays while the helper returns something other than zero. Only a
                    // result of 0 goes back to the board.
                    checkResult = matcher.checkLevelUp(); // спрашиваем помощника

                    if (checkResult != 0) { // пока не ноль — остаёмся на этом экране
                        repaint(); // перерисовываем
                        return; // выходим
                    }
                    screenState = 1; // переходим на игровое поле
                    addCommand(backCommand); // добавляем назад
                    loadImages((byte) 1, (byte) 0); // загружаем картинки для игры
                }
            }
        } catch (Exception ex) {
            // ничего не делаем при ошибке
        }
    }
}
