/*
 * Runs a tarot card app on a full-screen MIDP canvas. Its run method loops through a state update,
 * key dispatch and a repaint it waits for, until requestQuit clears running. All state is static,
 * and the loop, paint and the key callbacks synchronize on the canvas, so key events are only
 * recorded in pendingKeyDown and pendingKeyUp and are acted on inside the loop. The scene in
 * sceneState[0] picks what is updated and drawn: a logo screen that prepares seven distinct cards,
 * then a card list, then a card viewer. A dialog, while present, takes over updates, drawing and
 * input until it closes, and then the previous input mode is restored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameLoop extends Canvas implements Runnable {

    /**
     * Needed for Display.getDisplay in run and for notifyDestroyed when the loop ends with an exit
     * request.
     */
    private static MIDlet midlet;

    private static GameLoop instance;

    /**
     * Loop flag: cleared by requestQuit or when waiting for a frame is interrupted, which makes
     * run leave the loop and release resources.
     */
    private static boolean running;

    /**
     * Handshake between loop and paint: the loop sets it false after each update, paint sets it
     * true after drawing one frame, and the loop waits until then.
     */
    private static boolean frameReady;

    /**
     * Set only as the last step of run's cleanup, so isFinished reports true once resources are
     * released.
     */
    private static boolean finished;

    /**
     * When true at the end of run, the MIDlet is destroyed instead of only releasing resources.
     */
    private static boolean exitRequested;

    private static long startTime;

    /**
     * Milliseconds counted only while no dialog is active and frame gaps stay at or under 2000 ms;
     * scene timers and the list and viewer updates use this clock.
     */
    private static int activeTime;

    /**
     * Milliseconds spent under a dialog or in gaps over 2000 ms, such as when the app was paused.
     */
    private static int idleTime;

    /**
     * Sum of all frame deltas, so it tracks the elapsed time since startTime and is used to
     * compute the next delta.
     */
    private static int totalTime;

    private static boolean dialogActive;

    /**
     * Index 0 holds the current scene (0 start, 1 logo, 2 card list, 3 card viewer); index 2
     * reaches 100 once scene 1 has finished its setup.
     */
    private static final int[] sceneState = new int[3];

    /**
     * Index 0 holds activeTime when the current scene was entered, so a scene can measure how long
     * it has been shown.
     */
    private static final int[] sceneEnterTime = new int[sceneState.length];

    /**
     * Up to two keys held at once; free slots hold 0x7ffffffa.
     */
    private static int[] pressedKeys = new int[2];

    /**
     * Only the last press and last release since the previous frame are kept, so an earlier press
     * in the same frame is overwritten.
     */
    private static int pendingKeyDown;

    private static int pendingKeyUp;

    /**
     * Routes keys in handleKey: 1 card list, 2 card viewer, 3 dialog, 0 ignores input.
     */
    private static byte inputMode;

    /**
     * Input mode and dialogActive saved by showDialog, restored when the dialog closes.
     */
    private static byte savedInputMode;

    private static boolean savedDialogActive;

    /**
     * Logo in scene 1, then back.png after leaving scene 1; altBackgroundImage (back2.png) sits
     * behind the viewer and dialogs.
     */
    private static Image backgroundImage;

    private static Image altBackgroundImage;

    private static ListCards cardList;

    private static CardViewer cardViewer;

    private static Dialog dialog;

    public GameLoop(MIDlet app) {
        midlet = app;
        instance = this;
    }

    /**
     * Must run on its own thread, since it blocks in the loop until running is cleared.
     */
    public final void run() {
        // Полноэкранный режим (убираем заголовок приложения)
        setFullScreenMode(true);

        // Перетаскиваем наш объект "на передний план"
        Display.getDisplay(midlet).setCurrent(this);

        // Сбрасываем все счетчики в 0 и готовим остальные переменные
        resetKeys();
        CardCodec.fillAll(sceneState, 0);
        CardCodec.fillAll(sceneEnterTime, 0);
        frameReady = false;
        running = true;
        dialogActive = false;
        finished = false;
        inputMode = 0;
        savedInputMode = 0;
        savedDialogActive = false;
        exitRequested = false;

        // Запоминаем точное время запуска
        startTime = System.currentTimeMillis();
        idleTime = totalTime = activeTime = 0;
        // Each pass updates under the canvas lock, releases it for repaint, then locks again to
        // wait, so paint and key callbacks can run in between.
        while (running) {
            synchronized (this) {
                // The label lets an open dialog skip the scene update while key handling below
                // still runs.
                update:
                try {
                    // Обновляем время и состояние игры
                    int deltaTime = (int)(System.currentTimeMillis() - startTime - totalTime);
                    totalTime += deltaTime;
                    // A gap over 2000 ms goes to idleTime, so a pause does not push scene timers
                    // forward by seconds.
                    if (dialogActive || deltaTime > 2000) {
                        idleTime += deltaTime;
                    } else {
                        activeTime += deltaTime;
                    }
                    // Если есть окно - его и обновляем
                    if (dialog != null) {
                        // Input switches to the dialog only once it reports opened, dropping held
                        // keys so they do not leak into it.
                        if (inputMode != 3 && dialog.isOpened()) {
                            resetKeys();
                            inputMode = 3;
                        }
                        dialog.update(totalTime);
                        if (dialog.isClosed()) {
                            // Если закрыто - обновление основной игры
                            dialog = null;
                            // Read before resetKeys, because resetKeys sets inputMode to 0.
                            byte mode = savedInputMode;
                            resetKeys();
                            inputMode = mode;
                            dialogActive = savedDialogActive;
                        } else {
                            // Dialog still open: leave the update block so the scene beneath stays
                            // frozen.
                            break update;
                        }
                    }
                    switch (sceneState[0]) {
                        case 0:
                            // Переходим в "состояние 1"
                            setScene(1);
                            break;
                        case 1:
                            // First pass in scene 1 does setup; later passes only wait out the
                            // logo delay.
                            if (sceneState[2] < 100) {
                                FontManager.setScreenSize(128, 160);
                                Widget.init();
                                CardData.init();
                                // Выбираем 7 разных карт из 78
                                int[] rnd = new int[7];
                                // Rejection sampling: draw from 0..77 and retry while the value
                                // was already taken, giving 7 distinct card indices.
                                for (int i = 0; i < rnd.length; i++) {
                                    int curr;
                                    for (;;) {
                                        curr = RandomUtil.nextInt(78);
                                        boolean ok = true;
                                        for (int j = 0; j < i; j++) {
                                            if (rnd[j] == curr) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                        if (ok) {
                                            break;
                                        }
                                    }
                                    rnd[i] = curr;
                                }
                                // Viewer and list share the same drawn cards; the viewer starts
                                // showing from 0 with 3 as its second argument.
                                cardViewer = new CardViewer(rnd);
                                cardViewer.load();
                                cardViewer.show(0, 3);
                                cardList = new ListCards(rnd);
                                cardList.load();
                                sceneState[2] = 100;
                            } else if (activeTime - sceneEnterTime[0] > 4000) {
                                setScene(2);
                                showDialog(1, "Информация",
										   "\tДобро пожаловать в профессиональную программу для гадания на картах Таро.\n\n"
										   + "\tИспользуемый в приложении, расклад \"Путь\" отвечает на вопрос \"как мне надо вести себя дальше?\" во всех областях - в человеческих взаимоотношениях, на работе, в смысле старых привычек и в финансовых делах, а также в любой жизненной ситуации. В отличие от других раскладов он не столько говорит, \"что будет\", сколько показывает, что мы можем сделать в данной ситуации. Таким образом, он побуждает нас к размышлению и может подсказать думающему человеку пару - тройку вариантов решения его проблемы, причём не тёмным и запутанным языком, как это часто бывает в карточных раскладах, понять смысл которых удаётся порой лишь много времени спустя, а вполне ясно и однозначно, так что действовать можно начинать уже хоть сегодня.\n\n"
										   + "\tЧто именно надо читать о каждой карте, зависит от того, в какую позицию она попала. Для самой верхней карты (позиция 1) нужно читать основной текст. Он состоит из четырёх подразделов, и, для того чтобы выбрать нужный, вам остаётся только вспомнить, к какой из областей жизни относится ваш вопрос. Три раздела соответствуют трём областям жизни:  работа, сознание и партнёрские отношения."
										   + " Если ваш вопрос не подходит ни к одному из них, нужно обратиться к четвёртому, то есть к тем \"параллелям\", которые приводятся сразу же после названия или номера карты. Эта первая позиция и должна объяснить, в чём заключается истинная суть вашего вопроса, каковы ваши перспективы в теперешней ситуации и чего вы можете от неё ожидать.\n"
										   + "\tПозиции карт 2, 3 и 4 показывают \"как вы дошли до жизни такой \", позиции карт 5, 6 и 7 показывают,  как вам следует поступать дальше. И, поскольку эти парные карты соответствуют трём планам бытия, то их можно интерпретировать и как анализ этих планов: 2 и 7 - ментальный уровень, ум, сознание, 3 и 6 - астральный уровень, душа, эмоции, 4 и 5 - физический уровень, тело, поведение в социуме. Эти значения также приводятся в описании карт по позициям.\n"
										   + "\n\tПрочитав все семь описаний ваших карт, попробуйте связать их воедино, составить себе общую картину. Не обращайте внимания на кажущиеся противоречия, а попытайтесь проникнуть поглубже. Карты часто указывают на несоответствие между вашими чувствами (позиции 3 и 6) и мыслями (позиции 2 и 7) или, что мы поступаем совсем не так (позиции 4 и 5), как того требует наше истинное \"Я\"."
										   + "\n\n(c) Хайо Банцхаф. САМОУЧИТЕЛЬ ПО ТАРО. Перевод с немецкого Е. Колесова. Издательство: Центр астрологических исследований, 1999 г."
		+ "\n\n\tУПРАВЛЕНИЕ:"
		+ "\n\n\tИтак, все карты уже перемешаны и вам остается только вытягивать карту одну за другой."
		+ "\n\n\tКарты выкладываются в строгой очерёдности. Номер следующей позиции, в которую нужно положить карту, окрашен красным цветом. Чтобы автоматически навести курсор на следующую позицию - нажмите кнопку \"Карту\". Для выбора позиции вручную - используйте джойстик или цифровую клавиатуру."
		+ "\n\n\tЧтобы вытянуть карту или прочитать толкование карты для текущей позиции в раскладе - наведите курсор на нужную позицию и нажмите в центр джойстика (или кнопку с цифрой 5)."
		+ "\n\n\tПомимо толкования карты можно получить значения карты, описание изображения на карте и информацию о раскладе. Для этого, во время просмотра описания карты, используйте клавиши 4 и 6 или джойстик."
                                );
                            }
                            break;
                        case 2:
                            cardList.update(activeTime);
                            break;
                        case 3:
                            cardViewer.update(activeTime);
                            break;
                        case 4:
                        default:
                    }
                } catch (Exception e) {
                }

                // Обработка накопленных нажатий и отпусканий клавиш
                try {
                    // Skipped when neither a press nor a release arrived since the last frame.
                    if (pendingKeyDown != 0x7ffffffa || pendingKeyUp != 0x7ffffffa) {
                        handleKey(pendingKeyDown, pendingKeyUp);
                    }
                } catch (Exception ex0) {
                }
                // Pending keys are cleared even if handling threw, so a failing key is not retried
                // every frame.
                pendingKeyUp = pendingKeyDown = 0x7ffffffa;
                frameReady = false;
            }

            // Запускаем рисование
            repaint();
            synchronized (this) {
                // Ждём, пока кадр будет отрисован
                try {
                    // Polls with a 50 ms timeout, in case paint's notifyAll arrives while the loop
                    // is not waiting.
                    while (!frameReady) {
                        wait(50);
                    }
                } catch (Exception ex1) {
                    // An interrupted wait ends the loop.
                    running = false;
                }
            }
        }

        // После выхода из главного цикла - очищаем переменные и экономим память
        setScene(0);
        CardData.clear();
        backgroundImage = null;
        altBackgroundImage = null;
        cardList.unload();
        cardList = null;
        cardViewer.unload();
        cardViewer = null;
        dialog = null;
        Widget.clear();
        finished = true;

        // Only an exit confirmed through requestQuit(true) destroys the MIDlet; otherwise the
        // canvas just stops.
        if (exitRequested) {
			Midlet.clear();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Метод отрисовки
     */
    public final synchronized void paint(Graphics g) {
        // Draws only once per loop update; extra paint calls before the next update just wake the
        // waiting loop.
        if (!frameReady) {
            g.translate(0, 0);
            // The clip matches the 128x160 size passed to FontManager.setScreenSize.
            g.setClip(0, 0, 128, 160);
            if (sceneState[0] != 0) {
                // A dialog is drawn over the alternate background and replaces the scene view
                // entirely.
                if (dialog != null) {
					g.drawImage(altBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    dialog.draw(g);
                } else {
                    switch (sceneState[0]) {
                        case 1:
							g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            cardList.draw(g);
                            break;
                        case 3:
							g.drawImage(altBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            cardViewer.draw(g);
                            break;
                        case 4:
                        default:
                    }
                }
            }
            frameReady = true;
        }
        // Wakes the loop waiting in run for this frame.
        notifyAll();
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
    }

    /**
     * Takes effect after the current pass: run sees running false, cleans up, and destroys the
     * MIDlet when confirmed is true.
     */
    static final void requestQuit(boolean confirmed) {
        exitRequested = confirmed;
        running = false;
    }

    static final boolean isFinished() {
        return finished;
    }

    // 0x7ffffffa означает пустой слот / отсутствие клавиши
    private static final void resetKeys() {
        // Sends a release for each held key in the current input mode before it is zeroed, so
        // widgets do not keep a key stuck; scanning stops at the first empty slot.
        for (int i = 0; i < pressedKeys.length && pressedKeys[i] != 0x7ffffffa; i++) {
            handleKey(0x7ffffffa, pressedKeys[i]);
        }
        inputMode = 0;
        pendingKeyUp = pendingKeyDown = 0x7ffffffa;
        CardCodec.fillAll(pressedKeys, 0x7ffffffa);
    }

    protected final synchronized void keyPressed(int keyCode) {
        keyCode = mapKey(keyCode);
        // A press is recorded only if the key is not already held and CardCodec.replace returns a
        // slot index, so repeats and a third key at once are ignored.
        if (!CardCodec.contains(pressedKeys, keyCode) && CardCodec.replace(pressedKeys, keyCode, 0x7ffffffa) > -1) {
            pendingKeyDown = keyCode;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        int slot;
        // Releases of keys never recorded as pressed are ignored.
        if ((slot = CardCodec.indexOf(pressedKeys, keyCode)) > -1) {
            CardCodec.remove(pressedKeys, slot, 0x7ffffffa);
            pendingKeyUp = keyCode;
        }
    }

    private final int mapKey(int k) {
        // Digit, star, pound and the -6 and -7 codes keep their value; all handleKey checks use
        // these codes.
        if (k == KEY_NUM0 || k == KEY_NUM1 || k == KEY_NUM2 || k == KEY_NUM3 || k == KEY_NUM4 || k == KEY_NUM5 || k == KEY_NUM6 || k == KEY_NUM7 || k == KEY_NUM8 || k == KEY_NUM9 || k == KEY_POUND || k == KEY_STAR || k == -6 || k == -7) {
            return k;
        }
        try {
            // Directions and fire map to keys 2, 8, 4, 6 and 5, so joystick and keypad act alike;
            // other keys return the game action value, and a throw returns the raw code.
            switch (k = getGameAction(k)) {
                case UP:
                    k = KEY_NUM2;
                    break;
                case DOWN:
                    k = KEY_NUM8;
                    break;
                case LEFT:
                    k = KEY_NUM4;
                    break;
                case RIGHT:
                    k = KEY_NUM6;
                    break;
                case FIRE:
                    k = KEY_NUM5;
                    break;
                case 0:
                case 3:
                case 4:
                default:
            }
            return k;
        } catch (Throwable ex) {
            return k;
        }
    }

    private static void handleKey(int keyDown, int keyUp) {
        // Receives at most one press and one release, each 0x7ffffffa when absent.
        switch (inputMode) {
            case 1:
                if (keyDown == -6) {
                    // Key -6 in the list jumps the cursor via nextCard.
                    cardList.nextCard();
                } else if (keyDown == -7) {
                    showDialog(0, "Выход",
                               "Выйти из приложения?");
                } else if (keyDown == KEY_NUM5) {
                    int cardId = cardList.getSelectedCardId();
                    if (cardId == -1) {
                        break;
                    }
                    if (!cardList.cardOpened(cardId)) {
                        cardList.openCard(cardId);
                        break;
                    }
                    cardViewer.viewCard(cardId);
                    setScene(3);
                } else {
                    cardList.updateKeys(keyDown, keyUp);
                }
                break;
            case 2:
                if (keyDown == -7) {
                    setScene(2);
                } else if (keyDown == KEY_NUM2 || keyDown == KEY_NUM8 || keyUp == KEY_NUM2 || keyUp == KEY_NUM8) {
                    cardViewer.handleKey(keyDown, keyUp);
                } else {
                    switch (keyDown) {
                        case KEY_NUM4:
                            cardViewer.prev();
                            break;
                        case KEY_NUM6:
                            cardViewer.next();
                            break;
                        default:
                    }
                }
                break;
            case 3:
				if (dialog == null) break;
                // For the exit dialog (id 0), -6 confirms and -7 closes; the info dialog (id 1)
                // only closes on -7.
                if (keyDown == -6 || keyDown == -7) {
                    switch (dialog.getId()) {
                        case 0:
                            if (keyDown == -6) {
                                requestQuit(true);
                            } else {
                                dialog.close();
                            }
                            break;
                        case 1:
                            if (keyDown == -7) {
                                dialog.close();
                            }
                            break;
                    }
                } else {
                    dialog.handleKey(keyDown, keyUp);
                }
                break;
            default:
        }
    }

    private static final void setScene(int state) {
        // Leaving a scene discards any open dialog without restoring the saved input mode, since
        // the new scene sets its own.
        if (dialog != null) {
            dialogActive = false;
            dialog = null;
        }
        resetKeys();
        // Leaving scene 1 swaps the logo for the backgrounds used by the later scenes.
        switch (sceneState[0]) {
            case 1:
                backgroundImage = null;
                backgroundImage = FontManager.loadImage("back.png");
				altBackgroundImage = FontManager.loadImage("back2.png");
                break;
            case 0:
            case 2:
            case 3:
            case 4:
            default:
        }
        sceneState[0] = state;
        // Starts the scene timer that scene 1 compares against its 4000 ms delay.
        sceneEnterTime[0] = activeTime;
        switch (state) {
            case 1:
                backgroundImage = null;
                backgroundImage = FontManager.loadImage("logo.png");
                break;
            case 2:
                // Keys are reset once more so the releases go out under the old mode before the
                // new mode is set.
                resetKeys();
                inputMode = 1;
                break;
            case 3:
                resetKeys();
                inputMode = 2;
                break;
            case 4:
            default:
        }
    }

    private static final void showDialog(int type, String title, String text) {
        dialog = new Dialog(type, text);
        dialog.setText(title);
        switch (type) {
            case 0:
                // Type 0 is the exit confirmation and type 1 the info text; the button ids are
                // passed through to Dialog.
                dialog.setButtonIds(1, 2);
                break;
            case 1:
                dialog.setButtonIds(0, 3);
                break;
            default:
        }
        dialog.open();
        // Saved before resetKeys zeroes inputMode; run restores both saved values once the dialog
        // reports closed.
        savedInputMode = inputMode;
        resetKeys();
        savedDialogActive = dialogActive;
        // Time under the dialog now counts as idle, so scene timers pause.
        dialogActive = true;
    }
}
