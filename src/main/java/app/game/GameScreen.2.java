package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long lastTickTime;
    public boolean isPaused = false;
    public StringBuffer textBuffer = null;
    public int frame_count = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public int settingsPrimary = 1;
    public byte gameState = 0;
    public byte nextState;
    public byte[] resourceData;
    public short[] shortTable;
    public ByteArrayInputStream[] soundStreams;
    public int soundIndex = 0;
    public static Font currentFont;
    public static int fontHeight;
    public int queueReadIndex;
    public int queueWriteIndex;
    public int keysHeld;
    public int keysState;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int keysTemp;
    public int keysBufferA;
    public int keysJustPressed;
    public int currentKeyCode;
    public int lastKeyPressTime;
    public int pressCount;
    public int[] keyMap;
    public Random randomGenerator;
    public int tickCount;
    public int framesSpawnedForCurrentEnemy;
    public byte loadFlag = 0;
    public Random rand;
    public int menuLabelIndex = 1;
    public int menuMode = 1;
    public int modFlags1 = 0;
    public byte modFlags4 = 0;
    public byte menuReady = 0;
    public byte stickySettingsFlag = 0;
    public int menuProgress = 0;
    public int menuResult = 0;
    public int selectedIndex = 1;
    public int menuTop = 0;
    public int itemCount = 0;
    public int[] coords;
    public int[] drawnCoords;
    public Image[] images;
    public int[] imageSizes;
    public int[] menuSelections;
    public int menuBitmask = 0;
    public int[] itemFlags;
    public int cameraY;
    public int scrollTarget;
    public boolean arrowVisible;
    public int modFlags2 = 0;
    public int[] config;
    public int settingsCharIndex;
    public StringBuffer settingsTextBuffer;
    public int settingsCursorPos;
    public int lastDigitKey;
    public int[] savedKeyMap;
    public byte settingsToggleIndex = 0;
    public int settingsCounter;
    public int keyIndex;
    public char[] settingsCharBuffer;
    public int[] settingsArr1;
    public char[][] settingsArr2;
    public char[][] defaultNames = {{'C', 'R', 'A'}, {'C', 'O', 'R'}, {'P', 'A', 'S'}, {'N', 'I', 'N'}};
    public int[] slotValues;
    public int[] extraValues;
    public int[] iconOffsets;
    public int settingsLoadState = -1;
    public int maxItemWidth = 0;
    public int maxItemHeight = 0;
    public int wobbleOffset = 1;
    public int wobbleStep = 1;
    public int chaoticBgX;
    public int chaoticBgY;
    public int bgX;
    public int bgY;
    public int bgSpeedX = 5;
    public int bgSpeedY = 2;
    public int[] textInputKeyMap;

    protected void keyReleased(int keyCode) {
        if (isPaused) {
            return;
        }

        int action = mapKeyToAction(keyCode);

        releaseKey(keyMap[action]);
    }

    protected void keyPressed(int keyCode) {
        if (isPaused) {
            return;
        }

        lastKeyPressTime = frame_count;

        if (currentKeyCode == keyCode) {
            pressCount += 1;
        } else {
            pressCount = 1;
        }

        currentKeyCode = keyCode;

        int action = mapKeyToAction(keyCode);

        pressKey(keyMap[action]);
    }

    public void pressKey(int key) {
        keysHeld |= key;
        // Queue the press so that it is seen even if released before the next frame.
        pressQueue[queueWriteIndex++] |= key;

        // Press and release share one write index, so each event gets its own slot in the 16-entry
        // ring and a press followed by a release within one frame is replayed in order.
        queueWriteIndex &= 15;
    }

    public void releaseKey(int key) {
        keysHeld &= ~key;
        releaseQueue[queueWriteIndex++] |= key;

        queueWriteIndex &= 15;
    }

    public void updateKeyState() {
        keysTemp = keysHeld;
        keysJustPressed = (keysTemp ^ keysBufferA) & keysTemp;
        keysBufferA = keysTemp;
    }

    public void advanceQueue() {
        // Releases in a slot are cleared before its presses are applied, so a key pressed and
        // released in the same slot stays held for this frame.
        keysState &= ~releaseQueue[queueReadIndex];
        keysState |= pressQueue[queueReadIndex];

        pressQueue[queueReadIndex] = releaseQueue[queueReadIndex] = 0;

        // The read index only moves while it trails the write index, so once the queue is drained
        // the same emptied slot is read each frame.
        if (queueReadIndex != queueWriteIndex) {
            queueReadIndex = queueReadIndex + 1 & 15;
        }

        keysTemp = keysState;
        // Bits set now but not on the previous call, so holding a key reports it for one frame
        // only.
        keysJustPressed = (keysTemp ^ keysBufferA) & keysTemp;
        keysBufferA = keysTemp;
    }

    public void resetInput() {
        // The loop reuses frame_count, which is left at 16 afterwards.
        for (frame_count = 0; frame_count < 16; frame_count++) {
            pressQueue[frame_count] = releaseQueue[frame_count] = 0;
        }

        pressCount = 0;
        lastKeyPressTime = 0;
        currentKeyCode = 0;
        keysJustPressed = 0;
        keysBufferA = 0;
        keysTemp = 0;
        keysState = 0;
        keysHeld = 0;
        queueWriteIndex = 0;
        // Reading starts one slot behind writing, so the first advanceQueue reads the empty slot
        // 15 and then moves on to slot 0.
        queueReadIndex = 15;
    }

    public void saveSettings() {
        // Layout: bytes 0-3 length marker, 5-7 flags, 8-223 the 27 int pairs (27 * 8 = 216),
        // 224-304 the 27 three-char names (27 * 3 = 81). Byte 4 is not written.
        byte[] saveBuf = new byte[305];

        saveBuf[5] = (byte) settingsPrimary;
        saveBuf[6] = stickySettingsFlag;
        saveBuf[7] = settingsToggleIndex;

        for (int i = 0; i < 27; i++) {
            writeIntLE(settingsArr1[i << 1], saveBuf, 8 + i * 8);
            writeIntLE(settingsArr1[(i << 1) + 1], saveBuf, 8 + i * 8 + 4);

            for (int j = 0; j < 3; j++) {
                // Only the low 8 bits of each char are stored.
                saveBuf[224 + i * 3 + j] = (byte) settingsArr2[i][j];
            }
        }

        writeIntLE(305, saveBuf, 0);

        // On a short write the marker is rewritten as 0, so loadSettings rejects the record and
        // falls back to defaults.
        if (writeRecord("S0", 0, 305, saveBuf) != 305) {
            writeIntLE(0, saveBuf, 0);
            writeRecord("S0", 0, 4, saveBuf);
        }
    }

    public void loadSettings() {
        // Runs at most once while settingsLoadState stays 1.
        if (settingsLoadState == 1) {
            return;
        }

        settingsLoadState = 1;

        byte[] loadBuf = readRecord("S0", 0);

        // A record is used only if its marker equals the full length of 305.
        if (loadBuf != null && readIntLE(loadBuf, 0) == 305) {
            settingsPrimary = loadBuf[5];
            stickySettingsFlag = loadBuf[6];
            settingsToggleIndex = loadBuf[7];

            for (int i = 0; i < 27; i++) {
                settingsArr1[i << 1] = readIntLE(loadBuf, 8 + i * 8);
                settingsArr1[(i << 1) + 1] = readIntLE(loadBuf, 8 + i * 8 + 4);

                for (int j = 0; j < 3; j++) {
                    settingsArr2[i][j] = (char) loadBuf[224 + i * 3 + j];
                }
            }
        } else { // defaults
            settingsPrimary = 1;
            settingsToggleIndex = 0;

            for (int i = 0; i < 27; i++) {
                settingsArr1[i << 1] = 5400;
                // Defaults cycle through the four defaultNames and second values 0-3, e.g. entry 5
                // gets 1 and the second name.
                settingsArr1[(i << 1) + 1] = i % 4;

                for (int j = 0; j < 3; j++) {
                    settingsArr2[i][j] = defaultNames[i % 4][j];
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            settingsCharBuffer[i] = 'A';
        }
    }

    public void releaseImages() {
        for (int i = 0; i < 16; ++i) {
            images[i] = null;
        }

        System.gc();
    }

    public void drawItem(int index, Graphics graphics, int imageIndex, int row, int color, int color2) {
        drawWrappedText(getString(index), graphics, images[imageIndex].getWidth() >> 1, row + 1, 1 | 16, 0, 0, 0, -1 + 15 + 1, color, 0, color2, 1, 0, 16741888);
    }

    public void createFocusImage() {
        images[15] = Image.createImage(maxItemWidth + 8, maxItemHeight + 4);

        Graphics graphics = images[15].getGraphics();

        graphics.setColor(16741888);
        graphics.fillRect(1, 1, images[15].getWidth() - 2, images[15].getHeight() - 2);

        graphics.setColor(16777215);
        graphics.drawRect(0, 0, images[15].getWidth() - 1, images[15].getHeight() - 1);
    }

    public int createItemImage(Graphics graphics, int item, int imageIndex, int y, int width, int a2, int a3) {
        // A null Graphics is passed, so this call only measures the wrapped text height.
        int tempHeight = drawWrappedText(getString(item), null, 65, 0, 1 | 16, 0, 0, 0, -1 + 15 + 1, a2, 0, -1, 0, 0, 0);

        tempHeight += 1;

        int heightFix = (tempHeight - tempHeight) >> 1;
        // Rounds fontHeight + 6 up to a multiple of 8, e.g. fontHeight 12 gives 25 and then 24.
        int imageWidth = ((fontHeight + 6 + 7) >> 3) << 3;

        // Bit 0 of modFlags1 lifts the 65 pixel minimum for one item, since modFlags1 is cleared
        // below.
        if ((modFlags1 & 1) == 0 && imageWidth < 65) {
            imageWidth = 65;
        }

        if (maxItemWidth < imageWidth) {
            maxItemWidth = imageWidth;
        }

        // Overwritten for every item, so it holds the height of the last item built.
        maxItemHeight = tempHeight;

        // Centers within the 130 pixel width; subtraction binds before the shift, e.g. width 72
        // gives x 29.
        coords[imageIndex << 1] = 130 - imageWidth >> 1;
        coords[(imageIndex << 1) + 1] = y;

        // Labels 12, 9 and 24 get a white 2 pixel frame instead of the shared focus image, so the
        // item grows by 4 in each direction.
        if (menuLabelIndex == 12 || menuLabelIndex == 9 || menuLabelIndex == 24) {
            a2 = imageWidth;
            imageWidth += 4;
            tempHeight = maxItemHeight + 4;
            heightFix += 2;
        }

        images[imageIndex] = Image.createImage(imageWidth, tempHeight);
        graphics = images[imageIndex].getGraphics();

        graphics.setColor(16741888);
        graphics.fillRect(0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight());

        if (menuLabelIndex == 12 || menuLabelIndex == 9 || menuLabelIndex == 24) {
            graphics.setColor(0xFFFFFFFF);
            graphics.drawRect(0, 0, imageWidth - 1, tempHeight - 1);
        }

        drawItem(item, graphics, imageIndex, heightFix, a2, 0x00FFFFFF);
        itemFlags[imageIndex] = 31;
        imageSizes[imageIndex << 1] = imageWidth;
        imageSizes[(imageIndex << 1) + 1] = tempHeight;
        modFlags1 = 0;

        return tempHeight;
    }

    public void drawMenuItem(int imageIndex) {
        int coordIdx = imageIndex << 1;

        if (menuMode == 0) {
            if (menuProgress >= 4) {
                return;
            }
        }

        int drawX = coords[coordIdx];
        int drawY = coords[coordIdx + 1];

        if (modFlags4 == 0) {
            // Slides in from the right: at menuProgress 3 the offset is 130 * 7 / 10 = 91, and 0
            // at 10.
            drawX += 130 * (10 - menuProgress) / 10;
        } else if (modFlags4 == 2 && (menuResult == -1 || (modFlags2 & 8) != 0 || imageIndex != selectedIndex && ((modFlags2 & 16) == 0 || imageIndex != 0))) {
            // Moves the stored x halfway to 130 on each call, so unselected items slide out to the
            // right.
            coords[coordIdx] += 130 - drawX >> 1;

            if (menuProgress >= 4) {
                drawX = 195;
            }
        }

        int imageOffsetX = 0;

        if (images[15] != null) {
            // Centers the wider focus image on the item: (focus width - item width) / 2.
            imageOffsetX = images[15].getWidth() - images[imageIndex].getWidth() >> 1;
        }

        int focusDrawX = drawX - imageOffsetX;
        int focusDrawY = drawY - 2;
        int drawXImg = drawX;
        int drawYImg = drawY;

        // The selected item wobbles sideways every fourth frame.
        if (modFlags4 == 1 && imageIndex == selectedIndex && (menuProgress & 3) == 3) {
            // The step flips sign each time, so the offset alternates between two values one pixel
            // apart.
            wobbleOffset += wobbleStep;
            wobbleStep = -wobbleStep;
        }

        if ((modFlags2 & 0x2000) == 0 && (modFlags2 & 8) == 0 && imageIndex == selectedIndex) {
            focusDrawX += wobbleOffset;
        }

        int focusHeight = imageSizes[(imageIndex << 1) + 1];

        if ((modFlags2 & 0x1000) == 0) {
            if (images[15] != null) {
                bufferGraphics.drawImage(images[15], focusDrawX, focusDrawY + cameraY, 0);
            }
        } else {
            int rowY = focusDrawY + cameraY;

            // The highlight bar is at least 25 pixels tall plus a 1 pixel margin above and below.
            if (25 > (focusHeight)) {
                focusHeight = 25;
            }

            focusHeight += 2;

            bufferGraphics.setColor(16741888);
            bufferGraphics.fillRect(0, rowY, 130, focusHeight);
            bufferGraphics.setColor(-1);
            bufferGraphics.drawLine(0, rowY - 1, 130, rowY - 1);
            bufferGraphics.drawLine(0, rowY + focusHeight, 130, rowY + focusHeight);

            // Re-centers the item vertically inside the taller bar.
            drawYImg = rowY + (focusHeight - imageSizes[(imageIndex << 1) + 1] >> 1) - cameraY;
        }

        if (imageIndex == selectedIndex && ((((modFlags2 & 16) != 0) && (imageIndex != 0) || ((modFlags2 & 16) == 0)))) {
            drawXImg -= wobbleStep;
        }

        // Content
        bufferGraphics.drawImage(images[imageIndex], drawXImg, drawYImg + cameraY, 0);

        // Scroll arrow
        if (modFlags4 == 1) {
            // Shows the scroll arrows once any item ends below y 115.
            if (drawY + cameraY + images[imageIndex].getHeight() > 110 + 5) {
                arrowVisible = true;
            }
        } else {
            arrowVisible = false;
        }

        drawnCoords[coordIdx] = drawX;
        drawnCoords[coordIdx + 1] = drawY;

        // Row icon
        if ((modFlags2 & 0x1000) != 0) {
            int iconY = focusDrawY + cameraY - 2;
            int iconX = 22;
            // Centers the 25 pixel icon row within the bar height.
            int iconAdjY = iconY + (focusHeight - 25 >> 1);

            // The first row has no icon when flag 16 is set.
            if (((modFlags2 & 16) != 0) && (imageIndex == 0)) {
                return;
            }

            // iconOffsets has four entries, one for each row from 1 upward.
            if (iconOffsets[imageIndex - 1] == 0) {
                // Adds a 1 pixel nudge that toggles every four menuProgress ticks.
                iconX += (menuProgress >> 2) & 1;
            }

            drawSprite(iconX, iconAdjY, keyIndex + (iconOffsets[imageIndex - 1] + settingsCounter) % 4, bufferGraphics, screenGraphics);
        }

    }

    public int updateMenu(Graphics graphics, int[] data, int dataOffset, int count, int color) {
        // Builds one item per call while menuReady is 0 and returns 128 until all are built, which
        // spreads image creation over several frames.
        final int ySpacing = 2;

        if (menuReady == 0) {
            if (menuProgress == 0) {
                menuResult = 0;
                maxItemWidth = 0;
                maxItemHeight = 0;

                for (int i = 0; i < 16; i++) {
                    images[i] = null;
                }

                itemCount = 0;
                menuBitmask = 0;
                arrowVisible = false;

                // All 16 image slots, including the focus image in slot 15, are dropped before
                // rebuilding.
                System.gc();

                menuTop = 6;
            }

            int y = menuTop + ySpacing;

            if (itemCount != 0) {
                // Each item is placed 10 pixels below the bottom of the previous one.
                y = coords[1 + (itemCount - 1 << 1)] + imageSizes[1 + (itemCount - 1 << 1)] + 10;
            }

            if (data[itemCount + dataOffset] >= 0) {
                // Only items with a non-negative string id become selectable, one bit each, so
                // item indexes must fit in the int.
                menuBitmask |= 1 << itemCount;
            }

            if (((modFlags2 & 0x1000) != 0) && itemCount != 0) {
                y += 6 << 1;
            }

            createItemImage(graphics, data[itemCount + dataOffset], itemCount, y, color, 110, 130);

            if (++itemCount == count) {
                menuReady = 1;

                if ((modFlags2 & 16) != 0) {
                    // With flag 16, row 0 is a header and cannot be selected, so the saved
                    // selection is moved off it.
                    menuBitmask &= ~1;

                    if (menuSelections[menuLabelIndex] == 0) {
                        menuSelections[menuLabelIndex] = 1;
                    }
                }

                if ((modFlags2 & 32) != 0) {
                    int bottomLimit = 110;
                    int idx = 1 + (itemCount - 1 << 1);

                    // Here idx is the y entry of the last item. When the list ends above 110, all
                    // rows except a header move down by half the gap, centering the list.
                    if (coords[idx] + imageSizes[idx] < bottomLimit) {
                        int i = 0;

                        if ((modFlags2 & 16) != 0) {
                            i++;
                        }

                        int diff = bottomLimit - (coords[idx] + imageSizes[idx]);

                        for (; i < itemCount; i++) {
                            coords[1 + (i << 1)] += diff >> 1;
                        }
                    }
                }

                selectedIndex = menuSelections[menuLabelIndex];
                cameraY = 0;
                scrollTarget = 0;

                if (menuLabelIndex != 12 && menuLabelIndex != 9 && menuLabelIndex != 24) {
                    createFocusImage();
                }
            } else {
                return 128;
            }
        }

        // Handle vertical scrolling.
        if (modFlags4 == 1) {
            if ((modFlags2 & 64) == 0) {
                scrollTarget = 0;
                int idx = (selectedIndex << 1) + 1;

                if (coords[idx] + imageSizes[idx] > 110) {
                    scrollTarget = 110 - (coords[idx] + imageSizes[idx]);
                }
            }

            int deltaY = cameraY - scrollTarget;

            if (deltaY != 0) {
                // Closes half the distance to the target on each frame, e.g. a delta of 20 moves
                // the camera by 10.
                cameraY -= deltaY >> 1;
            }
        }

        for (int i = 0; i < itemCount; i++) {
            drawMenuItem(i);
        }

        if (arrowVisible == true) {
            int arrowBaseId = 24 * 65536 + 5;
            int spawnX = 130 - 12;

            if (itemCount == 1) {
                spawnX = coords[0] + imageSizes[0] - 9;
            }

            drawSprite(spawnX, menuTop + 5 + 5, arrowBaseId, graphics, screenGraphics);

            drawSprite(spawnX, 110 - 5, arrowBaseId + 1, graphics, screenGraphics);
        }

        int newSelection;

        if ((modFlags2 & 64) == 0) {
            int selDir = 0;

            // Returns -1 for key 0x80, the current index for key 16, and otherwise 128 with the
            // index in the low bits while the menu keeps running.
            if ((keysJustPressed & 0x80) != 0) {
                newSelection = -1;
                return newSelection;
            }

            if ((keysJustPressed & 8) != 0) {
                selDir = 1;
            } else if ((keysJustPressed & 4) != 0) {
                selDir = -1;
            } else if ((keysJustPressed & 16) != 0) {
                newSelection = selectedIndex;
                return newSelection;
            }

            // Steps at most count times with wraparound and stops at the first selectable item;
            // with no direction key this only checks the current index.
            for (int i = 0; i < count; i++) {
                selectedIndex += selDir;

                if (selectedIndex < 0) {
                    selectedIndex = count - 1;
                } else if (selectedIndex == count) {
                    selectedIndex = 0;
                }

                if ((menuBitmask & (1 << selectedIndex)) != 0) {
                    break;
                }
            }

            newSelection = 128 | selectedIndex;
        } else { // Scrollable
            if ((keysJustPressed & 4) != 0) {
                // A fresh press scrolls by 8 pixels, holding the key scrolls by 2 per frame.
                scrollTarget += 8;
            } else if ((keysJustPressed & 8) != 0) {
                scrollTarget -= 8;
            } else if ((keysTemp & 4) != 0) {
                scrollTarget += 2;
            } else if ((keysTemp & 8) != 0) {
                scrollTarget -= 2;
            } else {
                if ((keysJustPressed & 0x80) != 0) {
                    newSelection = -1;
                    return newSelection;
                }

                if ((keysJustPressed & 16) != 0) {
                    newSelection = 1;
                    return newSelection;
                }
            }

            // Handles scrolling limits.
            int idx = (itemCount - 1 << 1) + 1;

            // Stops scrolling once the last item's bottom plus 10 reaches y 110; the clamp to 0
            // below runs afterwards, so short content never scrolls.
            if (scrollTarget + coords[idx] + imageSizes[idx] + 10 + 5 < 110 + 5) {
                scrollTarget = 110 - coords[idx] - imageSizes[idx] - 10;
            }

            if (scrollTarget > 0) {
                scrollTarget = 0;
            }

            newSelection = 128;
        }

        return newSelection;
    }

    public int handleNameInput(char[] data, int len) {
        StringBuffer temp = null;

        // The first call swaps in textInputKeyMap and keeps the previous map, which both exits
        // below put back.
        if ((menuProgress == 0) && (modFlags4 == 0)) {
            settingsCursorPos = 0;
            settingsCharIndex = 0;

            settingsTextBuffer = new StringBuffer().append(data);

            if (keyMap != textInputKeyMap) {
                resetInput();

                savedKeyMap = keyMap;
                keyMap = textInputKeyMap;
            }

            return 0;
        }

        if (keysJustPressed != 0) {
            settingsCursorPos = menuProgress;

            // Key codes 48 to 57 are the digit keys.
            if ((currentKeyCode >= 48) && (currentKeyCode <= 57)) {
                // Number keys cycle through the letters assigned to them.
                temp = getString(currentKeyCode - 48 + 65544);

                // A different digit first moves the cursor right, unless nothing was typed yet or
                // the cursor is on the last char.
                if (lastDigitKey != currentKeyCode) {
                    if ((lastDigitKey != 0) && (settingsCharIndex < len - 1)) {
                        settingsCharIndex++;
                    }

                    pressCount = 0;
                    lastDigitKey = currentKeyCode;
                }

                // Repeated presses of the same digit cycle through its letters, e.g. the fourth
                // press of a 3-letter key selects the first letter again.
                settingsTextBuffer.setCharAt(settingsCharIndex, temp.charAt(pressCount % temp.length()));

                return 0;
            }

            lastDigitKey = 0;

            if ((keysJustPressed & 0x80) != 0) {
                resetInput();

                keyMap = savedKeyMap;

                return -1;
            }

            if ((keysJustPressed & 16) != 0) {
                resetInput();

                keyMap = savedKeyMap;

                return 1;
            }

            if ((settingsCharIndex > 0) && ((keysJustPressed & 1) != 0)) {
                settingsCharIndex--;
            }

            if ((settingsCharIndex < len - 1) && ((keysJustPressed & 2) != 0)) {
                settingsCharIndex++;
            }

            if ((keysJustPressed & 0xc) != 0) {
                String tempChars = getString(65543).toString();
                // An unknown char gives index -1, so down selects the first char and up wraps to
                // the last.
                int current = tempChars.indexOf(settingsTextBuffer.charAt(settingsCharIndex)) + 1;

                if (keysJustPressed == 4) {
                    current -= 2;
                }

                if (current >= tempChars.length()) {
                    current = 0;
                }

                if (current < 0) {
                    current = tempChars.length() - 1;
                }

                settingsTextBuffer.setCharAt(settingsCharIndex, tempChars.charAt(current));

                return 0;
            }
        } else if (((menuProgress - settingsCursorPos) > 15) && ((settingsCharIndex < len - 1) && (lastDigitKey != 0))) {
            lastDigitKey = 0;
            pressCount = 0;

            settingsCharIndex++;
        }

        return 128;
    }

    public void animateBackground() {
        bgX += bgSpeedX;
        bgY += bgSpeedY;

        // Bounce off the left and right edges.
        if (bgX > 130) {
            bgX = 130;
            bgSpeedX = -2;

            if (bgSpeedY < 0) {
                bgSpeedY = -5;
            } else {
                bgSpeedY = 5;
            }
        } else if (bgX < 0) {
            bgX = 0;
            bgSpeedX = -bgSpeedX;
            bgSpeedY = -bgSpeedY;
            bgSpeedX = 2;

            if (bgSpeedY < 0) {
                bgSpeedY = -5;
            } else {
                bgSpeedY = 5;
            }
        }

        // Bounce off the top and bottom edges.
        if (bgY > 110 + 5) {
            bgY = 110 + 5;

            if (bgSpeedX < 0) {
                bgSpeedX = -5;
            } else {
                bgSpeedX = 5;
            }

            bgSpeedY = -2;
        } else if (bgY < 0) {
            bgY = 0;

            if (bgSpeedX < 0) {
                bgSpeedX = -5;
            } else {
                bgSpeedX = 5;
            }

            bgSpeedY = 2;
        }

        // Eases the 16x fixed-point position toward the bounce point by 1/32 per call; drawing
        // uses >> 6, so the tile offset is about bgX / 4, e.g. 130 gives 32.
        chaoticBgX += ((bgX << 4) - chaoticBgX) / 32;
        chaoticBgY += ((bgY << 4) - chaoticBgY) / 32;
    }

    public void drawScoreRow(int score, int row, int y, int hasSprite, Image tileImage) {
        int drawRow = y;
        int startX = 16 + 17;

        if (hasSprite == 1) {
            startX += (menuProgress >> 2) & 1;
        }

        int rowHeight = 25;

        if (tileImage != null) {
            startX = 16;

            if (rowHeight < tileImage.getHeight()) {
                rowHeight = tileImage.getHeight();
            }

            rowHeight += 2;

            bufferGraphics.setColor(16741888);
            bufferGraphics.fillRect(0, drawRow, 130, rowHeight);
            bufferGraphics.drawImage(tileImage, startX + 11 + 5, drawRow + (rowHeight - tileImage.getHeight() >> 1), 0);
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawLine(0, drawRow - 1, 130, drawRow - 1);
            bufferGraphics.drawLine(0, drawRow + rowHeight, 130, drawRow + rowHeight);
        }

        drawSprite(startX, drawRow, 1638409 + row, bufferGraphics, screenGraphics);

        int drawX;
        if (tileImage == null) {
            drawX = 130 - startX;
        } else {
            drawX = 130 - 5;
        }

        int drawY = drawRow + (rowHeight - 7 >> 1);
        int v_1 = score;
        // Score is in tenths of a second, e.g. 754 gives tenths 4, seconds 15, minutes 1.
        int tenths = v_1 % 10;
        v_1 /= 10;

        if (tenths > 10) {
            tenths /= 10;
        }

        int seconds = v_1 % 60;
        int secRight = seconds % 10;
        int secLeft = seconds / 10;
        v_1 /= 60;

        int minRight = v_1 % 10;
        int minLeft = v_1 / 10;

        // From 100 minutes on (score 60000), every digit shows 9.
        if (v_1 / 100 != 0) {
            minLeft = 9;
            minRight = 9;
            secLeft = 9;
            secRight = 9;
            tenths = 9;
        }

        // Tenths of a second
        int adjustedDrawX = drawX - getTile(1638413 + tenths);

        drawSprite(adjustedDrawX, drawY, 1638413 + tenths, bufferGraphics, screenGraphics);
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);

        // Seconds
        adjustedDrawX = adjustedDrawX - getTile(1638413 + secRight);

        drawSprite(adjustedDrawX, drawY, 1638413 + secRight, bufferGraphics, screenGraphics);
        adjustedDrawX -= getTile(1638413 + secLeft);
        drawSprite(adjustedDrawX, drawY, 1638413 + secLeft, bufferGraphics, screenGraphics);

        // Minutes
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);
        adjustedDrawX -= getTile(1638413 + minRight);
        drawSprite(adjustedDrawX, drawY, 1638413 + minRight, bufferGraphics, screenGraphics);
        drawSprite(adjustedDrawX - getTile(1638413 + minLeft), drawY, 1638413 + minLeft, bufferGraphics, screenGraphics);
    }

    public void initialize(GameScreen screen) {
        menuSelections = new int[28];
        coords = new int[30];
        itemFlags = new int[15];
        drawnCoords = new int[30];
        imageSizes = new int[30];
        images = new Image[16];
        settingsArr1 = new int[54];
        settingsArr2 = new char[27][3];
        settingsCharBuffer = new char[3];
        slotValues = new int[8];
        extraValues = new int[4];
        iconOffsets = new int[4];

        rand = new Random();
        rand.setSeed(System.currentTimeMillis());

        // Settings are loaded before config is read from the D0 resource.
        loadSettings();

        config = new int[28];

        InputStream stream = getResourceStream("D0");
        skipBytes(stream, 0);
        readInts(stream, config, 0, 28);
        closeStream(stream);
    }

    public void drawBackground(int height) {

        bufferGraphics.setColor(2460668);
        bufferGraphics.fillRect(0, 0, 130, height);
        setViewport(0, 0, 130, 115);
        // Tiles are clipped to 130x115, then the clip is reset to the requested height.
        bufferGraphics.setClip(0, 0, 130, 115);

        animateBackground();

        final int startX = -32;

        if (framesSpawnedForCurrentEnemy < 32) {
            framesSpawnedForCurrentEnemy++;
        } else {
            framesSpawnedForCurrentEnemy = 0;
        }

        for (int x = startX; x < 130; x += 32) {
            // Rows reach 162 so that the grid, shifted up by up to 32 pixels, still covers the 115
            // pixel area.
            for (int y = 0; y < 115 + 32 + 15; y += 32) {
                drawSprite(x + (chaoticBgX >> 6), y - (chaoticBgY >> 6), 24 * 65536 + 4, bufferGraphics, screenGraphics);
            }
        }

        setViewport(0, 0, 130, height);
        bufferGraphics.setClip(0, 0, 130, height);

    }
}
