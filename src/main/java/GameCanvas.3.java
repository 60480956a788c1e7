import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen routines share this static state: each one advances frameTick, draws into backBuffer,
 * copies backgroundImage to screen, and moves between screens by setting screenId.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int frameTick = 0;
    public static boolean paused2 = false;
    public static Graphics screen;

    public static Sprite iconSprites;   public static GameObject camera;   public static GameObject player;
    public static Sprite fontSprite;
    public static Sprite textRenderer;

    public static Graphics backBuffer;
    public static Image backgroundImage;

    public static int keyState;
    public static int heldKeys;
    public static int dirtyFlags = -1;

    public static String[] labels;
    public static String currentText;
    public static String[] texts;
    public static int[] answerTypes;
    public static int[] bestScores;
    public static byte[] achievements;

    public static int currentIndex;
    public static int lastIndex;
    public static int fadeIn;
    public static int chainLength;
    public static int correctAnswers;
    public static int attemptsA;
    public static int attemptsB;
    public static int comboCount;
    public static int totalCombos;
    public static int bonusPoints;
    public static int penalty;
    public static int mainSelection;
    public static int savedAlternate;
    public static int difficulty;
    public static int difficulty2;
    public static int difficulty3;
    public static int lastKey;
    public static int entryCount;
    public static int errorCode;
    public static int blinkTimer;
    public static int blinkTick;
    public static int pageIndex;
    public static int screenId;
    public static int fadeCounter;
    public static int cameraYOffset;
    public static int flashTimer2;
    public static int bestScore;
    public static boolean lastIndex2;
    public static int pendingCount;
    public static int fadeStep;
    public static int menuSize;

    private static String dialogTitle;
    private static long dialogTimeout;
    private static long dialogStart;


    /**
     * On screen 29 the paragraph is drawn with Sprite.minStart and maxEnd set, and both are put
     * back to -1 afterwards so the range affects only this one call.
     */
    private static void drawQuestionScreen() {
        screen.setClip(0,0,128,149);
        textRenderer.currentPalette = 0;
        if (screenId == 29) {
            Sprite.minStart = 0;
            Sprite.maxEnd = fadeIn;
            textRenderer.lineHeight = 1;
            textRenderer.drawParagraph(screen, currentText, 9, 90, 110, 20);
            System.out.println();
            System.out.println("" + currentIndex);
            Sprite.minStart = -1;
            Sprite.maxEnd = -1;
            // The "_" cursor is drawn on even frames only, so it blinks every other frame.
            if ((frameTick & 1) == 0) {
                textRenderer.drawBoldText(screen, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }
            textRenderer.currentPalette = 0;
            // While pages remain, prompt 226 shows at once; on the last page prompt 227 waits
            // until frameTick reaches half the text length, e.g. 20 frames for a 40-character
            // page.
            if (currentIndex < lastIndex) {
                textRenderer.drawBoldText(screen, getString(2, 226), 64, 148, 33);
            } else if (frameTick >= currentText.length() >> 1) {
                textRenderer.drawBoldText(screen, getString(2, 227), 64, 148, 33);
            }
        } else {
            textRenderer.drawParagraph(screen, currentText, 9, 90, 110, 20);
        }
    }

    // Splits a text into pages at '#' and wherever the wrapped lines no longer fit the height.
    private static void wrapText(int group, int index, int maxWidth, int maxHeight) {
        String str = getString(group, index);
        int wrapCount = 0;
        int segCount = 1;
        // breaks[0] stays 0 as the first page start and the closing entry takes one more slot, so
        // at most 18 inner breaks (19 pages) fit; one more throws ArrayIndexOutOfBoundsException.
        int[] breaks = new int[20];
        int length = str.length();
        int segStart = 0;
        int lineWidth = 0;
        // Lines per page is the height over the line pitch, e.g. 60 / (1 + 11) = 5.
        int linesPerPage = maxHeight / (textRenderer.lineHeight + (textRenderer.frameHeights[0] & 255));

        for (int pos = 0; pos < length; pos++) {
            // Space, hyphen and the last character are the only points where a line may wrap.
            if (str.charAt(pos) == ' ' || str.charAt(pos) == '-' || pos == length - 1) {
                Sprite.textStart = segStart;
                if (pos == length - 1) {
                    Sprite.textEnd = pos + 1;
                } else {
                    Sprite.textEnd = pos;
                }
                textRenderer.measureText(str.substring(breaks[segCount]));
                lineWidth += Sprite.textWidth;
                // An overflowing word starts a new line, and its width becomes the new line width;
                // after linesPerPage wraps, the page breaks at the previous break point.
                if (lineWidth > maxWidth) {
                    if (++wrapCount >= linesPerPage) {
                        wrapCount = 0;
                        breaks[segCount] = segStart;
                        segCount++;
                    }
                    lineWidth = Sprite.textWidth;
                }
                segStart = pos;
            }
            // A newline always ends the line, and it counts twice when its segment also
            // overflowed.
            if (str.charAt(pos) == 10) {
                Sprite.textStart = segStart;
                Sprite.textEnd = pos + 1;
                textRenderer.measureText(str.substring(breaks[segCount]));
                int newWidth = lineWidth + Sprite.textWidth;
                if (newWidth > maxWidth && ++wrapCount >= linesPerPage) {
                    wrapCount = 0;
                    breaks[segCount] = segStart;
                    segCount++;
                }
                if (++wrapCount >= linesPerPage) {
                    wrapCount = 0;
                    breaks[segCount] = segStart;
                    segCount++;
                }
                lineWidth = 0;
                segStart = pos;
            }
            // '#' forces a page break no matter how many lines are used.
            if (str.charAt(pos) == '#') {
                wrapCount = 0;
                breaks[segCount] = pos;
                segCount++;
                lineWidth = 0;
                segStart = pos;
            }
        }

        // The closing break at length ends the last page, so there is one page fewer than
        // segCount.
        breaks[segCount++] = length;
        texts = new String[segCount - 1];

        for (int pos = 1; pos < segCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];
            // Page edges are trimmed of the '#' and space characters that caused the breaks.
            while (str.charAt(start) == '#' || str.charAt(start) == ' ') {
                start++;
            }
            while (str.charAt(end - 1) == '#' || str.charAt(end - 1) == ' ') {
                end--;
            }
            texts[pos - 1] = str.substring(start, end);
        }

        // Both measure bounds go back to -1 so later text calls are not limited to the last range.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        lastIndex = texts.length - 1;
        // -1 means no page is shown yet; frameTick restarts the per-page timing.
        currentIndex = -1;
        frameTick = 0;
    }

    private static void drawStatRow(Graphics g, int y, String label, int value) {
        textRenderer.drawBoldText(g, label, 6, y, 20);
        textRenderer.drawBoldText(g, "" + value, 123, y, 24);
    }

    private static void drawArrow(Graphics g, int cx, int cy, int w, int h, boolean up) {
        // The apex is at (cx, cy) and the base is h pixels away; with up true the base lies above,
        // e.g. (66,123), w 8, h 6 gives a base from (62,117) to (70,117).
        int x1 = cx - w / 2, y1, x2 = cx, y2 = cy, x3 = cx + w / 2, y3;
        if (up) {
            y1 = cy - h; y3 = cy - h;
        } else {
            y1 = cy + h; y3 = cy + h;
        }
        g.setColor(6000848);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawScoreScreen() {
        frameTick++;
        // Maps difficulty2 1..10 to 0..9 and 0 to 9, e.g. 0 gives (0 + 9) % 10 = 9.
        int levelIndex = (((difficulty2 + 10) - 1) % 10);
        int answerType = answerTypes[levelIndex];

        if (frameTick == 1) {
            // attemptsB is added to attemptsA only on the first frame, so the total is not counted
            // again each frame.
            if (isSceneMissing()) return;
            attemptsA += attemptsB;
        }

        drawMenuScreen(61, 58, 52, 48);

        if (answerType == 1) {
            textRenderer.currentPalette = 0;
            if (fadeStep == 0) {
                drawStatRow(backBuffer, 64, getString(2, 62), (1 + levelIndex) * 1000);
                // attemptsA must be nonzero here. Example: 8 correct of 10 shows 80% and 16000
                // points; the other answer type pays 8000.
                drawStatRow(backBuffer, 81, getString(2, 70) + (((correctAnswers * 100) / attemptsA) + "%"), (correctAnswers * 20000) / attemptsA);
                drawStatRow(backBuffer, 98, getString(2, 73) + player.stats[21], 100 * player.stats[21]);
            }
            if (fadeStep == 1) {
                drawStatRow(backBuffer, 64, getString(2, 74) + player.stats[22], 1000 * player.stats[22]);
                drawStatRow(backBuffer, 81, getString(2, 67) + penalty, -2000 * penalty);
                textRenderer.drawBoldText(backBuffer, getString(2, 30 + difficulty), 8, 100, 20);
                textRenderer.drawBoldText(backBuffer, getString(2, 33 + difficulty), 120, 100, 24);
            }
            if (fadeStep == 2) {
                drawStatRow(backBuffer, 73, getString(2, 68), chainLength);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 69, 120, 69);
                backBuffer.drawLine(8, 90, 120, 90);
            }
        } else {
            if (fadeStep == 0) {
                textRenderer.currentPalette = 0;
                drawStatRow(backBuffer, 64, getString(2, 62), (levelIndex + 1) * 1000);
                drawStatRow(backBuffer, 81, getString(2, 70) + (((correctAnswers * 100) / attemptsA) + "%"), (correctAnswers * 10000) / attemptsA);
                // With no combos the row shows 100% and the full 20000, which also avoids dividing
                // by zero.
                if (totalCombos > 0) {
                    drawStatRow(backBuffer, 98, getString(2, 71) + (((comboCount * 100) / totalCombos) + "%"), (comboCount * 20000) / totalCombos);
                } else {
                    drawStatRow(backBuffer, 98, getString(2, 71) + "100%", 20000);
                }
            }
            if (fadeStep == 1) {
                textRenderer.currentPalette = 0;
                drawStatRow(backBuffer, 64, getString(2, 72) + bonusPoints, bonusPoints * 300);
                drawStatRow(backBuffer, 81, getString(2, 67) + penalty, -2000 * penalty);
                textRenderer.drawBoldText(backBuffer, getString(2, 30 + difficulty), 8, 100, 20);
                textRenderer.drawBoldText(backBuffer, getString(2, 33 + difficulty), 120, 100, 24);
            }
            if (fadeStep == 2) {
                drawStatRow(backBuffer, 73, getString(2, 68), chainLength);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 69, 120, 69);
                backBuffer.drawLine(8, 90, 120, 90);
            }
        }

        // The arrows are visible 8 of every 10 frames. Page 0 gets only the bottom arrow, page 2
        // only the top one, and page 1 both.
        dirtyFlags = -1;
        if ((frameTick % 10) < 8) {
            if (fadeStep == 1) {
                drawArrow(backBuffer, 66, 123, 8, 6, true);
                drawArrow(backBuffer, 66, 34, 8, 6, false);
            } else if (fadeStep == 0) {
                drawArrow(backBuffer, 66, 123, 8, 6, true);
            } else {
                drawArrow(backBuffer, 66, 34, 8, 6, false);
            }
        }
        dirtyFlags = 0;
        screen.drawImage(backgroundImage, 0, 0, 20);

        // The result text shows for 8 of every 16 frames.
        if ((frameTick % 16) < 8) {
            fontSprite.currentPalette = 3;
            if (lastIndex2) {
                if (fadeStep == 2) {
                    fontSprite.drawBoldText(screen, getString(2, 69), 64, 92, 17);
                    fontSprite.drawBoldText(screen, getString(2, 82 + bestScore), 64, 108, 17);
                }
            } else {
                fontSprite.drawBoldText(screen, getString(2, 82 + bestScore), 64, 196, 17);
            }
        }

        if ((keyState & 0x14020) != 0) {
            fadeStep = 0;
            // With difficulty2 at 0 the whole state stack is popped and a dialog with no timeout
            // leads to screen 6. Otherwise the selection is restored and screen 33 follows.
            if (difficulty2 == 0) {
                while (pendingCount >= 0) popState();
                showDialog(getString(2, 108), -1L, 6);
            } else {
                mainSelection = difficulty2;
                savedAlternate = difficulty3;
                popState();
                screenId = 33;
                frameTick = 0;
            }
        }
        if ((keyState & 1028) != 0) {
            fadeStep--;
            // Going back from page 0 wraps to page 2 before the menuSize modulus.
            if (fadeStep < 0) fadeStep = 2;
            fadeStep = fadeStep % (menuSize + 1);
        }
        if ((keyState & 2304) != 0) {
            fadeStep++;
            fadeStep = fadeStep % (menuSize + 1);
        }
    }

    private static void runLevelScreen() {
        frameTick++;

        if (screenId == 30) {
            if (isSceneMissing()) return;

            int frameIndex = -1;
            int selectedEntry = -1;

            // Only difficulty2 1..4 picks an entry, and 3 and 4 use swapped icon frames; other
            // values leave both at -1.
            switch (difficulty2) {
                case 1: frameIndex = 0; selectedEntry = 0; break;
                case 2: frameIndex = 1; selectedEntry = 1; break;
                case 3: frameIndex = 3; selectedEntry = 2; break;
                case 4: frameIndex = 2; selectedEntry = 3; break;
            }

            drawMenuScreen(87, 40 + selectedEntry, 52, 48);
            iconSprites.drawFrame(backBuffer, frameIndex, 64, 89, 0, 0, 0);

            textRenderer.currentPalette = 0;
            if (frameTick == 1) {
                labels = null;
                labels = new String[1];
                labels[0] = getString(2, 50 + selectedEntry);
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            backBuffer.setClip(8, 99, 110, 24);

            // blinkTick must be set before the draw below, because it is the modulus there.
            if (frameTick == 1) {
                blinkTick = 100;
            }

            backBuffer.setClip(8, 99, 110, 24);
            // Text scrolls up from below. On frame 1, (1 - 24) % 100 = -23 gives y 122, and y is
            // 99 at frame 24.
            textRenderer.drawWrappedText(backBuffer, labels[0], 8, 99 - ((frameTick - 24) % blinkTick), 110, 20);

            if (frameTick == 1) {
                // This is read after the draw, so it uses the Sprite.textHeight left by that call.
                blinkTick = 125 + Sprite.textHeight;
            }
            // When frameTick reaches a multiple of blinkTick it goes back to 2, which loops the
            // scroll.
            if ((frameTick % blinkTick) == 0) {
                frameTick = 2;
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);

            // For difficulty2 1 the chain runs screen 31 to 30 to 32 and then 19; all other values
            // go straight to 19.
            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                if (screenId == 30 && difficulty2 == 1) {
                    screenId = 32;
                } else {
                    screenId = 19;
                }
                frameTick = 0;
                return;
            }
        } else if (screenId == 32) {
            if (isSceneMissing()) return;

            int textKey = -1;

            switch (difficulty2) {
                case 0: textKey = 56; break;
                case 1: textKey = 55; break;
            }

            drawMenuScreen(89, -1, 52, 48);

            if (frameTick == 1) {
                labels = null;
                labels = new String[1];
                labels[0] = getString(2, textKey);
            }

            fontSprite.currentPalette = 3;
            fontSprite.drawWrappedText(backBuffer, labels[0], 64, 64, 110, 3);
            textRenderer.currentPalette = 0;

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            backBuffer.setClip(8, 99, 110, 24);

            if (frameTick == 1) {
                blinkTick = 100;
            }

            blinkTick = 27 + Sprite.textHeight;
            if ((frameTick % blinkTick) == 0) {
                frameTick = 2;
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(8, 96, 120, 96);
            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);

            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                screenId = 19;
                frameTick = 0;
                return;
            }
        } else if (screenId == 31) {
            int animation = -1;
            int selectedEntry = -1;

            // Setup runs on the first frame only. It resets the player origin, clears flag bits
            // 0x18001, and sets the camera masks for difficulty2 1, 5 or 7.
            if (frameTick == 1) {
                if (isSceneMissing()) return;

                player.originX = 0;
                player.originY = 0;
                player.flags &= ~0x18001;
                camera.maskB = 0;

                switch (difficulty2) {
                    case 1:
                        animation = 101; selectedEntry = 0;
                        camera.maskA = 5120; camera.maskB = 28160;
                        break;
                    case 5:
                        animation = 93; selectedEntry = 1;
                        camera.maskA = 22528; camera.maskB = 28160;
                        break;
                    case 7:
                        animation = 57; selectedEntry = 2;
                        camera.maskA = 28160; camera.maskB = 28160;
                        break;
                }

                player.setAnimation(animation);
                drawMenuScreen(88, 44 + selectedEntry, 52, 48);
                drawTitleLine(47 + selectedEntry);

                if (frameTick == 1) {
                    labels = null;
                    labels = new String[1];
                    labels[0] = getString(2, 47 + selectedEntry);
                }

                textRenderer.currentPalette = 0;
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);

                backBuffer.setClip(8, 99, 110, 24);
                textRenderer.drawParagraph(backBuffer, labels[0], 8, 99 - (frameTick - 24), 110, 20);

                blinkTick = 27 + Sprite.textHeight;
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);
            }

            // selectedEntry is a local, so it is worked out again on every frame.
            switch (difficulty2) {
                case 1: selectedEntry = 0; break;
                case 5: selectedEntry = 1; break;
                case 7: selectedEntry = 2; break;
            }

            // Guards the modulus below; blinkTick is set only in first-frame setup.
            if (blinkTick > 0) {
                drawMenuScreen(88, 44 + selectedEntry, 52, 48);
                backBuffer.setColor(6000848);
                backBuffer.drawLine(8, 96, 120, 96);

                textRenderer.currentPalette = 0;
                backBuffer.setClip(8, 99, 110, 24);
                textRenderer.drawWrappedText(backBuffer, labels[0], 8, 99 - ((frameTick - 24) % blinkTick), 110, 20);

                if ((frameTick % blinkTick) == 0) {
                    frameTick = 2;
                }
            }

            screen.setClip(0, 0, 128, 149);
            screen.drawImage(backgroundImage, 0, 0, 20);
            screen.setClip(19, 6, 110, 90);

            if (player.offsetX == 0 && player.offsetY == 0) {
                player.originX = 0;
                player.originY = 0;
            }

            int answerType;
            // Answer type 2 draws the player with remap 0 and every other type with none (-1).
            if ((answerType = answerTypes[(((difficulty2 + 10) - 1) % 10)]) == 2) {
                player.sprite.activeRemap = 0;
            } else {
                player.sprite.activeRemap = -1;
            }

            // Drawn before update, so each frame shows the state from before this tick.
            player.draw(screen);
            player.update();

            if ((heldKeys & 0x14020) != 0) {
                resetInput(2);
                if (screenId == 31 && difficulty2 == 1) {
                    screenId = 30;
                } else {
                    screenId = 19;
                }
                frameTick = 0;
            }
        }
    }

    private static void drawHighScores() {
        frameTick++;

        // Leaving clears the back buffer to black and resets the page for the next visit.
        if ((keyState & 0x8000) != 0) {
            popState();
            dirtyFlags = -1;
            backBuffer.setClip(0, 0, 128, 149);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 149);
            pageIndex = 0;
            return;
        }
        if ((keyState & 0x10000) != 0) {
            pageIndex++;
            // Pages wrap after blinkTimer + 1 pages.
            pageIndex = pageIndex % (blinkTimer + 1);
        }

        if (frameTick == 1) {
            labels = null;
            // Slots 0-2 hold the headers, 3 the empty-row text, 4 the total label, and 5..14 the
            // per-entry grade texts.
            labels = new String[15];
            labels[0] = getString(2, 27);
            labels[1] = getString(2, 28);
            labels[2] = getString(2, 29);
            labels[3] = getString(2, 77);
            labels[4] = getString(2, 81);
            for (int i = 0; i < 10; i++) {
                labels[5 + i] = getString(2, 82 + achievements[i]);
            }
        }

        if (frameTick == 1) {
            drawMenuScreen(59, -1, 45, 52);
            // The total sums only the first entryCount scores. The overall grade is the lowest of
            // all ten, starting from 5 so any lower grade replaces it.
            bestScores[10] = 0;
            for (int i = 0; i < 10; i++) {
                if (i < entryCount) {
                    bestScores[10] += bestScores[i];
                }
            }
            achievements[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (achievements[i] < achievements[10]) {
                    achievements[10] = achievements[i];
                }
            }
        }

        drawMenuScreen(59, -1, 45, 52);

        int entry;
        if (pageIndex == 0) {
            // Rows are 16 px apart from y 53. Page 0 lists entries 1-4, page 1 lists 5-8, and
            // later pages list 9-10 plus the totals row.
            for (entry = 0; entry < 4; entry++) {
                if (entry < entryCount) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + (entry * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + (entry * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + (entry * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + (entry * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + (entry * 16), 17);
                }
            }
        } else if (pageIndex == 1) {
            for (entry = 4; entry < 8; entry++) {
                if (entry < entryCount) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 4) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + ((entry - 4) * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + ((entry - 4) * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 4) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + ((entry - 4) * 16), 17);
                }
            }
        } else {
            for (entry = 8; entry < 10; entry++) {
                if (entry < entryCount) {
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 8) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, "" + bestScores[entry], 70, 53 + ((entry - 8) * 16), 24);
                    textRenderer.drawBoldText(backBuffer, labels[5 + entry], 120, 53 + ((entry - 8) * 16), 24);
                } else {
                    textRenderer.currentPalette = 4;
                    textRenderer.drawBoldText(backBuffer, Integer.toString(entry + 1), 6, 53 + ((entry - 8) * 16), 20);
                    textRenderer.drawBoldText(backBuffer, labels[3], 57, 53 + ((entry - 8) * 16), 17);
                }
            }

            backBuffer.setColor(6000848);
            backBuffer.drawLine(12, 107, 116, 107);
            textRenderer.currentPalette = 0;
            textRenderer.drawBoldText(backBuffer, labels[4], 6, 109, 20);
            textRenderer.drawBoldText(backBuffer, "" + bestScores[10], 86, 109, 24);
            textRenderer.drawBoldText(backBuffer, getString(2, 82 + achievements[10]), 120, 109, 24);
        }

        textRenderer.currentPalette = 0;
        textRenderer.drawBoldText(backBuffer, labels[0], 6, 35, 20);
        textRenderer.drawBoldText(backBuffer, labels[1], 57, 35, 17);
        textRenderer.drawBoldText(backBuffer, labels[2], 106, 35, 17);
        textRenderer.currentPalette = 3;
        textRenderer.drawBoldText(backBuffer, "" + (pageIndex + 1) + " / " + (blinkTimer + 1), 64, 147, 33);

        drawArrow(backBuffer, 122, 143, 4, 3, true);

        backBuffer.setColor(6000848);
        backBuffer.drawLine(12, 51, 116, 51);
        screen.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Records the current screen in fadeCounter and switches to screen 37, keeping errorCode only
     * when it is 5 or 6. Callers must return at once when this gives true.
     */
    private static boolean isSceneMissing() {
        if (iconSprites == null) {
            fadeCounter = screenId;
            if (errorCode != 6 && errorCode != 5) {
                errorCode = 0;
            }
            screenId = 37;
            return true;
        }
        return false;
    }

    private static void drawTitleLine(int titleKey) {
        textRenderer.currentPalette = 0;
        // The position depends on Sprite.textHeight from the previous text draw. Example: with 20
        // the text bottom is at 110 and the rule sits at 100.
        textRenderer.drawParagraph(backBuffer, getString(2, titleKey), 8, 136 - Sprite.textHeight - 6, 110, 36);
        backBuffer.setColor(6000848);
        backBuffer.drawLine(8, 126 - Sprite.textHeight - 6, 116, 126 - Sprite.textHeight - 6);
    }

    private static void showDialog(String title, long timeout, int nextScreen) {
        dialogTitle = title;
        dialogTimeout = timeout;
        // -1 marks that the start time has not been recorded yet; fadeCounter holds the screen to
        // return to.
        dialogStart = -1L;
        fadeCounter = nextScreen;
        frameTick = 0;

        // A negative timeout selects screen 21 with a full redraw; otherwise screen 20 redraws
        // with flag 1.
        if (timeout < 0L) {
            screenId = 21;
            dirtyFlags = -1;
        } else {
            screenId = 20;
            dirtyFlags = 1;
        }
    }

    private static void updateTransition() {
        if (((dirtyFlags & 2) != 0)) {
            // Bit 2 is cleared first so this transition draws only once; bit 1 below is not
            // cleared and draws on every call.
            dirtyFlags &= -3;
            drawTransition(true, frameTick);
        }
        if ((dialogStart < 0L)) {
            screen.setColor(11154227);
            // Starting at x = -149 lets the 45-degree lines, spaced 2 px apart, cover the whole
            // 128x149 screen on the first call.
            int x = -149;
            while ((x < 128)) {
                screen.drawLine(x, 0, x + 149, 149);
                x += 2;
            }
        }
        if (((dirtyFlags & 1) != 0)) {
            drawTransition(true, frameTick);
        }
        long now = System.currentTimeMillis();
        if ((dialogStart < 0L)) {
            dialogStart = now;
        }
        // A key ends the dialog only after 1000 ms, and the timeout ends it in any case. A
        // negative dialogTimeout meets the second test on the first call.
        if (((keyState != 0) && (now - dialogStart >= 1000L))
                || ((now - dialogStart) >= dialogTimeout)) {
            screenId = fadeCounter;
            dirtyFlags = -1;
        }
    }

    private static void drawDialogScreen() {
        frameTick++;

        // The dialog is drawn into the back buffer once. Later frames copy it again only while
        // dirtyFlags is nonzero.
        if (frameTick == 1) {
            backBuffer.setClip(0, 0, 128, 149);
            drawMenuScreen(61, -1, 52, 48);
            fontSprite.currentPalette = 3;
            fontSprite.drawParagraph(backBuffer, dialogTitle, 64, 74, 110, 3);
            drawSoftKeys(backBuffer, 52, 48);
            screen.drawImage(backgroundImage, 0, 0, 20);
        }

        if (dirtyFlags != 0) {
            screen.drawImage(backgroundImage, 0, 0, 20);
            dirtyFlags = 0;
        }

        if ((keyState & 0x14020) != 0) {
            screenId = fadeCounter;
            dirtyFlags = -1;
            frameTick = 0;
        }
    }
}
