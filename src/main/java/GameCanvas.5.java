import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static String MIDLET_VERSION_KEY = "MIDlet-Version";
	public static String[] labels;
	public static int gameState;
	public static int nextGameState;
	public static int frameCounter = 0;
	public static int menuIndex;
	public static boolean paused = false;
	public static Sprite fontSprite;
	public static GameObject camera;
	public static int scrollOffset = 0;
	public static int countdown = 0;
	public static Graphics screen;
	public static int difficulty;
	public static int levelNumber;
	public static int playerX;
	public static int playerY;
	public static int viewX;
	public static int viewY;
	public static int score;
	public static int lives;
	public static Sprite boardSprites;
	public static Sprite extraSprites;
	public static int cursor;
	public static boolean maskActive;
	public static int animTimer;
	public static Sprite bannerSprite;
	public static int bossHp;
	public static int cachedLevel2;
	public static int lastSave;
	public static int activeIndex;
	public static final int[][] LEVEL_DATA;
	public static int[] pieceTypes;
	public static int[] heights;
	public static int[][] cellFlags;
	public static int[] tileIndices;
	public static int levelIndex;
	public static int animTick;
	public static int lastInput;
	public static byte letterStep;
	public static String currentText2;
	public static String[] textLines;
	public static char pendingLetter;
	public static int resetFlag;
	public static int answerWord;
	public static int chainLength;
	public static boolean[] visibleFlags;
	public static int dialogPhase;
	public static int dialogChoice;
	public static boolean redrawText;
	public static boolean redrawGrid;
	public static int arcSize;
	public static Image backgroundImage;
	public static Graphics backBuffer;
	public static int keyState;

	private static void updateFrame() {
		drawStatusBar(101, -1);
		// The timer runs only during play, not during the reset sequence.
		if (dialogPhase == -1 && lastSave < 0) {
			countdown--;
		} else if (dialogPhase > 0) {
			dialogPhase--;
		}
		animTick--;
		if (countdown < 0) {
			countdown = 0;
			// A timeout starts a 13-frame end phase with dialogChoice 1; reaching the exit uses
			// phase 33 with dialogChoice -1.
			if (dialogPhase == -1) {
				dialogPhase = 13;
				dialogChoice = 1;
				mixAudioChannels();
				playSoundEffect(6);
			}
		}
		screen.setClip(0, 0, 128, 149);
		screen.drawImage(backgroundImage, 0, 0, 20);
		if (animTimer > 0) {
			tickTimer();
		}
		if (dialogPhase == -1 && lastSave < 0) {
			// The cursor wraps on a 4x4 board. Adding 12 mod 16 moves one row up (cursor 1 goes to
			// 13), adding 4 moves one row down, and left and right wrap within the row.
			if ((keyState & 0x404) != 0) {
				cursor += 12;
				cursor %= 16;
				animTick = 0;
			} else if ((keyState & 0x900) != 0) {
				cursor += 4;
				cursor %= 16;
				animTick = 0;
			} else if ((keyState & 0x1010) != 0) {
				if (cursor % 4 == 0) {
					cursor += 3;
				} else {
					cursor--;
				}
				animTick = 0;
			} else if ((keyState & 0x2040) != 0) {
				if (cursor % 4 == 3) {
					cursor -= 3;
				} else {
					cursor++;
				}
				animTick = 0;
			} else if ((keyState & 0x4020) != 0) {
				// rotate the selected tile a quarter turn
				playSoundEffect(22);
				// Sides are indexed 0 up, 1 right, 2 down, 3 left. A quarter turn moves each
				// side's opening bit (2) to the next index clockwise, while the neighbour bit (1)
				// stays with its side. Side 3 is saved first because it is overwritten before side
				// 0 reads it.
				int lastSide = cellFlags[cursor][3];
				cellFlags[cursor][3] = (cellFlags[cursor][2] & 2) | (cellFlags[cursor][3] & 1);
				cellFlags[cursor][2] = (cellFlags[cursor][1] & 2) | (cellFlags[cursor][2] & 1);
				cellFlags[cursor][1] = (cellFlags[cursor][0] & 2) | (cellFlags[cursor][1] & 1);
				cellFlags[cursor][0] = (lastSide & 2) | (cellFlags[cursor][0] & 1);
				// heights holds the rotation 0..3. The sprite frame is pieceType*8 + rotation*2,
				// and the frame after it is the highlighted version; type 2 at rotation 3 uses
				// frames 22 and 23.
				heights[cursor]++;
				heights[cursor] %= 4;
				animTick = 10;
				// Restarts the flow highlight from the entrance.
				bossHp = 0;
				// Cell centres start at (43, 47) and are 16 pixels apart, so cell 6 is at (75,
				// 63).
				int cellX = 43 + ((cursor % 4) * 16);
				int cellY = 47 + ((cursor / 4) * 16);
				backBuffer.setClip(0, 0, 128, 149);
				boardSprites.drawFrame(backBuffer, 43, cellX, cellY, 0, 0, 0);
				boardSprites.drawFrame(backBuffer, 0 + ((pieceTypes[cursor]) * 4 * 2) + (heights[cursor] * 2), cellX, cellY, 0, 0, 0);
			}
		}
		screen.setColor(0xff0000);
		tileIndices = null;
		tileIndices = new int[16];
		// Flow is traced while playing, on even frames of the end phase above 13, and on alternate
		// frame pairs during the reset blink.
		if ((lastSave < 0 && (dialogPhase < 0 || dialogPhase > 13 && (dialogPhase & 0x1) == 0)) || (lastSave >= 0 && lastSave % 4 < 2)) {
			bossHp++;
			cachedLevel2 = 0;
			drawLink(-1, 4, (cellFlags[4][3] & 2) == 2, 0);
			// dialogPhase equals 33 only in the frame the exit was reached, because it drops every
			// frame, so this sound plays once.
			if (dialogPhase == 33) {
				mixAudioChannels();
				playSoundEffect(7);
			}
		}
		// Gives two steps per depth; with a greatest depth of 3, bossHp runs 0..7.
		bossHp %= 2 * (cachedLevel2 + 1);
		screen.setClip(0, 0, 128, 149);
		int cursorX = 43 + ((cursor % 4) * 16);
		int cursorY = 47 + ((cursor / 4) * 16);
		// animTick is 0 after a move and 10 after a rotation, and it drops by one each frame. The
		// cursor frame therefore shows for 1 frame after a move and 11 after a rotation.
		if (animTick >= 0 && countdown % 4 < 2) {
			boardSprites.drawFrame(screen, 1 + (pieceTypes[cursor] * 4 * 2) + (heights[cursor] * 2), cursorX, cursorY, 0, 0, 0);
		}
		// True only when countdown is below 100; the banner then cycles palettes 0, 3, 4 instead
		// of 0, 1, 2.
		if (countdown / 6000 == 0 && countdown / 600 % 10 == 0 && countdown % 600 / 100 == 0) {
			int palette;
			if ((palette = countdown % 3) > 0) {
				palette += 2;
			}
			bannerSprite.currentPalette = palette;
		} else {
			bannerSprite.currentPalette = countdown % 6 / 2;
		}
		bannerSprite.drawFrame(screen, 0, cursorX, cursorY, 0, 0, 0);
		// During the reset sequence, the message and the reached cell alternate every two frames.
		if (lastSave >= 0) {
			int activeX = 43 + ((activeIndex % 4) * 16);
			int activeY = 47 + ((activeIndex / 4) * 16);
			if (lastSave % 4 < 2) {
				fontSprite.currentPalette = 2;
				fontSprite.drawBoldText(screen, getString(2, 102), 64, 74, 17);
			} else {
				boardSprites.drawFrame(screen, 0 + (pieceTypes[activeIndex] * 4 * 2) + (heights[activeIndex] * 2), activeX, activeY, 0, 0, 0);
			}
		}
		// Reached once per sequence, when lastSave hits 0.
		if (lastSave == 0) {
			// restore the starting rotations of the board
			mixAudioChannels();
			backBuffer.setClip(0, 0, 128, 149);
			for (int cell = 0; cell < 16; cell++) {
				heights[cell] = LEVEL_DATA[levelIndex * 2 + 1][cell];
				cellFlags[cell][0] = cellFlags[cell][1] = cellFlags[cell][2] = cellFlags[cell][3] = 0;
				setCellFlags(cell);
				int cellX = 43 + ((cell % 4) * 16);
				int cellY = 47 + ((cell / 4) * 16);
				boardSprites.drawFrame(backBuffer, 43, cellX, cellY, 0, 0, 0);
				boardSprites.drawFrame(backBuffer, 0 + (pieceTypes[cell] * 4 * 2) + (heights[cell] * 2), cellX, cellY, 0, 0, 0);
			}
		}
		lastSave--;
		drawClock(600, 10, false, true);
		if ((keyState & 0x10000) != 0) {
			restartLevel();
		} else {
			drawDialog();
		}
	}

	/**
	 * Recursive flow trace from cell from into cell to. A from of -1 is the entrance and a to of
	 * -2 is the exit. tileIndices marks the cells visited this frame, so a loop back into a
	 * visited cell is drawn unconnected and not followed, which bounds the recursion. cachedLevel2
	 * ends as the greatest depth reached.
	 */
	private static void drawLink(int from, int to, boolean connected, int depth) {
		if (to != -2) {
			if (tileIndices[to] == 1) {
				connected = false;
			} else {
				tileIndices[to] = 1;
			}
		} else if (dialogPhase == -1 && lastSave < 0) {
			dialogPhase = 33;
			dialogChoice = -1;
		}
		if (depth > cachedLevel2) {
			cachedLevel2 = depth;
		}
		boolean clipToCell = true;
		if (to != -2) {
			// The full screen is used only when both facing sides are open; otherwise drawing is
			// clipped around the source cell.
			if (from == to - 4 && (cellFlags[to][0] & 3) == 3 && (cellFlags[to - 4][2] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to + 1 && (cellFlags[to][1] & 3) == 3 && (cellFlags[to + 1][3] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to + 4 && (cellFlags[to][2] & 3) == 3 && (cellFlags[to + 4][0] & 3) == 3) {
				clipToCell = false;
			}
			if (from == to - 1 && (cellFlags[to][3] & 3) == 3 && (cellFlags[to - 1][1] & 3) == 3) {
				clipToCell = false;
			}
			if (to == 11 && cellFlags[to][1] == 2) {
				clipToCell = false;
			}
			if (!connected) {
				clipToCell = true;
			}
			if (to == -2) {
				clipToCell = false;
			}
		}
		if (clipToCell) {
			int clipX;
			int clipY;
			if (from == -1) {
				clipX = 27;
				clipY = 63;
			} else {
				clipX = 43 + ((from % 4) * 16);
				clipY = 47 + ((from / 4) * 16);
			}
			screen.setClip(clipX - 8, clipY - 8, clipX + 8, clipY + 8);
		} else {
			screen.setClip(0, 0, 128, 149);
		}
		// The first type-4 cell reached starts the 32-frame reset sequence. Setting dialogPhase to
		// -1 also overrides an exit reached earlier in the same trace.
		if (to != -2 && pieceTypes[to] == 4) {
			playSoundEffect(18);
			if (lastSave < 0) {
				lastSave = 32;
				activeIndex = to;
				dialogPhase = -1;
			}
		}
		int toX;
		int toY;
		int fromX;
		int fromY;
		if (to != -2 && from != -1) {
			toX = 43 + ((to % 4) * 16);
			toY = 47 + ((to / 4) * 16);
			fromX = 43 + ((from % 4) * 16);
			fromY = 47 + ((from / 4) * 16);
		} else if (to == -2) {
			// link to the exit
			fromX = 91;
			fromY = 79;
			toX = 107;
			toY = 79;
		} else {
			// link from the entrance
			fromX = 27;
			fromY = 63;
			toX = 43;
			toY = 63;
		}
		if (lastSave < 0) {
			screen.setColor(0xff00);
		} else {
			screen.setColor(0xff0000);
		}
		for (int offset = 0; offset < 1; offset++) {
			screen.drawLine(fromX + offset, fromY + offset, toX + offset, toY + offset);
		}
		// bossHp/2 picks the depth to highlight and its low bit picks the half. For example,
		// bossHp 5 lights the second half of the depth-2 links.
		if (depth == bossHp / 2) {
			// highlight the half of the link the flow is currently passing
			screen.setColor(16777215);
			if ((bossHp & 0x1) == 0) {
				for (int offset = 0; offset < 1; offset++) {
					screen.drawLine(fromX + offset, fromY + offset, ((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset);
				}
			} else {
				for (int offset = 0; offset < 1; offset++) {
					screen.drawLine(((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset, toX + offset, toY + offset);
				}
			}
		}
		if (to != -2) {
			int cellX = 43 + ((to % 4) * 16);
			int cellY = 47 + ((to / 4) * 16);
			screen.setClip(0, 0, 128, 149);
			if (connected) {
				// A side reads 3 only if a neighbour exists and is open, so to-4, to+1, to+4 and
				// to-1 always stay inside the 16 cells.
				if (from != to - 4 && (cellFlags[to][0] & 3) == 3) {
					drawLink(to, to - 4, (cellFlags[to - 4][2] & 3) == 3, depth + 1);
				}
				if (from != to + 1 && (cellFlags[to][1] & 3) == 3) {
					drawLink(to, to + 1, (cellFlags[to + 1][3] & 3) == 3, depth + 1);
				}
				if (from != to + 4 && (cellFlags[to][2] & 3) == 3) {
					drawLink(to, to + 4, (cellFlags[to + 4][0] & 3) == 3, depth + 1);
				}
				if (from != to - 1 && (cellFlags[to][3] & 3) == 3) {
					drawLink(to, to - 1, (cellFlags[to - 1][1] & 3) == 3, depth + 1);
				}
				// The right side of cell 11 has no neighbour, so an open exit there reads exactly
				// 2, not 3.
				if (to == 11 && cellFlags[to][1] == 2) {
					drawLink(to, -2, true, depth + 1);
				}
				screen.setClip(0, 0, 128, 149);
				boardSprites.drawFrame(screen, 0 + 44, cellX, cellY, 0, 0, 0);
			} else {
				boardSprites.drawFrame(screen, 0 + 42, cellX, cellY, 0, 0, 0);
			}
		}
	}

	/**
	 * Bit 1 of a side means the board has a neighbour there, and bit 2 means the piece opens
	 * there. This method only sets or ORs bits, so callers must clear the cell's flags first.
	 */
	private static void setCellFlags(int cell) {
		if (cell / 4 != 0) {
			cellFlags[cell][0] = 1;
		}
		if (cell / 4 != 3) {
			cellFlags[cell][2] = 1;
		}
		if (cell % 4 != 0) {
			cellFlags[cell][3] = 1;
		}
		if (cell % 4 != 3) {
			cellFlags[cell][1] = 1;
		}
		// Type 0 opens two opposite sides, 1 two adjacent sides, 2 three sides and 3 one side, all
		// offset by the rotation in heights. Type 4 opens all four sides whatever the rotation.
		// Example: type 1 at rotation 3 opens sides 0 and 1.
		if (pieceTypes[cell] == 0) {
			cellFlags[cell][heights[cell]] |= 2;
			cellFlags[cell][(heights[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 1) {
			cellFlags[cell][(heights[cell] + 1) % 4] |= 2;
			cellFlags[cell][(heights[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 2) {
			cellFlags[cell][(heights[cell] + 1) % 4] |= 2;
			cellFlags[cell][(heights[cell] + 2) % 4] |= 2;
			cellFlags[cell][(heights[cell] + 3) % 4] |= 2;
		} else if (pieceTypes[cell] == 3) {
			cellFlags[cell][(heights[cell] + 2) % 4] |= 2;
		} else if (pieceTypes[cell] == 4) {
			cellFlags[cell][0] |= 2;
			cellFlags[cell][1] |= 2;
			cellFlags[cell][2] |= 2;
			cellFlags[cell][3] |= 2;
		}
	}

	/**
	 * LEVEL_DATA row 2*levelIndex holds the piece types and the next row the starting rotations.
	 * The cursor starts on cell 4, which the entrance feeds.
	 */
	private static void prepareRouteGame() {
		try {
			maskActive = true;
			lastSave = -1;
			activeIndex = 0;
			dialogChoice = -1;
			pieceTypes = new int[16];
			heights = new int[16];
			cellFlags = new int[16][4];
			cursor = 4;
			for (int cell = 0; cell < 16; cell++) {
				pieceTypes[cell] = LEVEL_DATA[levelIndex * 2 + 0][cell];
				heights[cell] = LEVEL_DATA[levelIndex * 2 + 1][cell];
				setCellFlags(cell);
			}
			dialogPhase = -1;
			animTick = -1;
			// Difficulty 0 gives 600 frames and difficulty 5 gives 300.
			countdown = 3000 / (5 + difficulty);
		} catch (Exception exception) {
			System.out.println("PrepareMinigameRouter()");
			exception.printStackTrace();
		}
	}

	private static void drawStartScreen() {
		boardSprites.drawFrame(backBuffer, 24, 64, 81, 0, 0, 0);
		drawLeftIcon(128);
	}

	/**
	 * Three random 4-letter words are shown, and only answerWord wins if completed before
	 * countdown reaches 0.
	 */
	private static void updateMinigame2() {
		drawStatusBar(93, -1);
		// The timer freezes once a word is complete.
		if (chainLength < 4) {
			countdown--;
		}
		if (countdown < 0) {
			countdown = 0;
			if (dialogPhase < 0) {
				dialogPhase = 13;
				dialogChoice = 1;
				mixAudioChannels();
				playSoundEffect(6);
			}
		}
		if (dialogPhase > 0) {
			dialogPhase--;
		}
		if (maskActive) {
			maskActive = false;
			if (dialogChoice > 0) {
				drawStatusBar(94, -1);
			} else {
				drawStatusBar(93, -1);
			}
		}
		if (redrawText) {
			redrawText = false;
			boardSprites.drawFrame(backBuffer, 0, 64, 81, 0, 0, 0);
			extraSprites.currentPalette = 1;
			int letter;
			for (letter = 0; letter < currentText2.length(); letter++) {
				extraSprites.drawImage(backBuffer, currentText2.charAt(letter) - 'A', 50 + letter * 8, 78, 0);
			}
			extraSprites.currentPalette = 0;
			if (pendingLetter != '\0' && chainLength < 4) {
				extraSprites.drawImage(backBuffer, pendingLetter - 'A', 50 + letter * 8, 78, 0);
			}
			if (chainLength < 4) {
				boardSprites.drawFrame(backBuffer, 23, 50 + letter * 8, 78, 0, 0, 0);
			}
		}
		if (chainLength == 4) {
			boardSprites.drawFrame(backBuffer, 20, 64, 81, 0, 0, 0);
		} else if (countdown > 225) {
			playSoundEffect(13);
			boardSprites.drawPart(backBuffer, 3, countdown % 10, 64, 81, 0, 0, 0);
		} else if (countdown > 150) {
			playSoundEffect(13);
			boardSprites.drawPart(backBuffer, 4, countdown % 5, 64, 81, 0, 0, 0);
		} else if (countdown > 75) {
			playSoundEffect(14);
			boardSprites.drawPart(backBuffer, 1, countdown % 5, 64, 81, 0, 0, 0);
		} else {
			if (countdown > 0) {
				playSoundEffect(15);
			}
			boardSprites.drawPart(backBuffer, 2, countdown % 3, 64, 81, 0, 0, 0);
		}
		if (redrawGrid) {
			redrawGrid = false;
			for (int word = 0; word < 3; word++) {
				backBuffer.setColor(52925);
				if (word == resetFlag) {
					backBuffer.setColor(0xffffff);
					extraSprites.currentPalette = 3;
					backBuffer.drawRect(8 + 40 * word, 39, 32, 12);
				} else if (!visibleFlags[word]) {
					backBuffer.setColor(0xff0000);
					extraSprites.currentPalette = 2;
				} else {
					backBuffer.setColor(52925);
					extraSprites.currentPalette = 3;
				}
				backBuffer.drawRect(9 + 40 * word, 40, 30, 10);
				for (int letter = 0; letter < textLines[word].length(); letter++) {
					if (!visibleFlags[word]) {
						extraSprites.currentPalette = 2;
					} else if ((word == resetFlag && letter == chainLength) || (visibleFlags[word] && letter == 0 && chainLength == 0)) {
						extraSprites.currentPalette = 0;
					} else {
						extraSprites.currentPalette = 3;
					}
					extraSprites.drawImage(backBuffer, textLines[word].charAt(letter) - 'A', 11 + 7 * letter + 40 * word, 42, 0);
				}
			}
		}
		screen.setClip(0, 0, 128, 149);
		screen.drawImage(backgroundImage, 0, 0, 20);
		if (dialogChoice == -1 && dialogPhase >= 0) {
			boardSprites.drawFrame(screen, 22, 64, 81, 0, 0, 0);
		} else {
			boardSprites.drawFrame(screen, 21, 64, 81, 0, 0, 0);
		}
		if (dialogPhase < 0) {
			if (countdown % 4 < 2) {
				screen.setColor(608065);
			} else {
				screen.setColor(0xffffff);
			}
			screen.drawLine(50 + 8 * currentText2.length(), 87, (50 + 8 * currentText2.length()) + 5, 87);
		}
		drawClock(300, 12, false, false);
		screen.setClip(0, 25, 128, 104);
		if (dialogPhase >= 0) {
			if (dialogChoice == -1) {
				screen.setColor(516354);
			} else {
				screen.setColor(13632515);
			}
			arcSize += 20;
		} else if (countdown > 225) {
			screen.setColor(516354);
			arcSize += 20;
		} else if (countdown > 150) {
			screen.setColor(516354);
			arcSize += 26;
		} else if (countdown > 75) {
			screen.setColor(13632515);
			arcSize += 33;
		} else {
			screen.setColor(13632515);
			arcSize += 40;
		}
		// The arc grows faster as time runs low and wraps back to 70.
		if (arcSize > 350) {
			arcSize = 70;
		}
		screen.drawArc(64 - (arcSize >> 1) - 1, 81 - (arcSize >> 1) - 1, arcSize, arcSize, 0, 360);
		screen.drawArc(64 - (arcSize >> 1) - 2, 81 - (arcSize >> 1) - 2, arcSize + 2, arcSize + 2, 0, 360);
		if (keyState != 0 && dialogPhase < 0) {
			// phone keypad letter entry: repeated presses cycle through the key's letters
			int keyIndex = -1;
			int letterCount = 3;
			int firstLetter = 65;
			if ((keyState & 0x4) != 0) {
				keyIndex = 0;
				firstLetter = 65;
			} else if ((keyState & 0x8) != 0) {
				keyIndex = 1;
				firstLetter = 68;
			} else if ((keyState & 0x10) != 0) {
				keyIndex = 2;
				firstLetter = 71;
			} else if ((keyState & 0x20) != 0) {
				keyIndex = 3;
				firstLetter = 74;
			} else if ((keyState & 0x40) != 0) {
				keyIndex = 4;
				firstLetter = 77;
			} else if ((keyState & 0x80) != 0) {
				keyIndex = 5;
				firstLetter = 80;
				letterCount = 4;
			} else if ((keyState & 0x100) != 0) {
				keyIndex = 6;
				firstLetter = 84;
			} else if ((keyState & 0x200) != 0) {
				keyIndex = 7;
				firstLetter = 87;
				letterCount = 4;
			}
			if (keyIndex >= 0) {
				redrawText = true;
				// A different key mask restarts at the key's first letter, while the same mask
				// advances cyclically; three consecutive 0x80 inputs give P, Q, R. lastInput is
				// zeroed after an accepted letter, so the next input starts fresh.
				if (keyState != lastInput) {
					letterStep = 0;
				} else {
					letterStep = (byte) ((letterStep + 1) % letterCount);
				}
				pendingLetter = (char) (firstLetter + letterStep);
				lastInput = keyState;
			}
		}
		// While nothing is typed, a pending letter equal to a visible word's first letter selects
		// that word. First letters differ by at least 4, so at most one word matches.
		if (chainLength == 0) {
			for (int word = 0; word < 3; word++) {
				if (visibleFlags[word] && pendingLetter == textLines[word].charAt(0)) {
					resetFlag = word;
				}
			}
		}
		// A pending letter that doesn't match the selected word's next letter just stays pending.
		if (countdown > 0 && resetFlag >= 0 && chainLength < 4 && pendingLetter == textLines[resetFlag].charAt(chainLength)) {
			currentText2 = new StringBuffer().append(currentText2).append(pendingLetter).toString();
			chainLength++;
			redrawGrid = true;
			pendingLetter = '\0';
			letterStep = 0;
			lastInput = 0;
			if (chainLength == 4) {
				if (answerWord == resetFlag) {
					dialogPhase = 33;
					dialogChoice = -1;
					mixAudioChannels();
					playSoundEffect(7);
				} else {
					// A wrong word is crossed out and input resets. dialogChoice 22 then counts
					// down to 2, about 20 frames, before everything is repainted.
					maskActive = true;
					redrawText = true;
					redrawGrid = true;
					dialogChoice = 22;
					visibleFlags[resetFlag] = false;
					resetFlag = -1;
					chainLength = 0;
					pendingLetter = '\0';
					currentText2 = "";
				}
			}
		}
		if (dialogChoice > 2) {
			dialogChoice--;
		}
		if (dialogChoice == 2) {
			maskActive = true;
			redrawText = true;
			redrawGrid = true;
			dialogChoice = -1;
		}
		if ((keyState & 0x10000) != 0) {
			restartLevel();
		} else {
			drawDialog();
		}
	}

	private static void prepareHackGame() {
		try {
			currentText2 = new String();
			textLines = new String[3];
			visibleFlags = new boolean[3];
			for (int word = 0; word < 3; word++) {
				visibleFlags[word] = true;
				textLines[word] = new String();
				for (int letter = 0; letter < 4; letter++) {
					char randomLetter = (char) (65 + nextRandom() % 26);
					// first letters of the words must differ by at least 4
					if (letter == 0 && ((word - 1 >= 0 && abs(randomLetter - textLines[word - 1].charAt(0)) < 4) || (word - 2 >= 0 && abs(randomLetter - textLines[word - 2].charAt(0)) < 4))) {
						// Retries the first letter until it is at least 4 away from the earlier
						// words' first letters.
						letter--;
					} else {
						textLines[word] = new StringBuffer().append(textLines[word]).append(randomLetter).toString();
					}
				}
			}
			arcSize = 70;
			redrawText = true;
			maskActive = true;
			redrawGrid = true;
			lastInput = 0;
			dialogChoice = -1;
			pendingLetter = '\0';
			resetFlag = -1;
			answerWord = nextRandom() % 3;
			chainLength = 0;
			dialogPhase = -1;
			// Difficulty 0 gives 300 frames; the animation and arc speed change at 225, 150 and
			// 75, each a quarter of that.
			countdown = 1500 / (5 + difficulty);
			playSoundEffect(43);
		} catch (Exception exception) {
			System.out.println("PrepareMinigameHack()");
			exception.printStackTrace();
		}
	}

}
