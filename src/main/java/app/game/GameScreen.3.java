package app.game;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas running the menu screens. updateFrame is a state machine keyed by menuId: each screen
 * sets animated to the id it wants next, and carLane tracks the entry (0), input (1) and exit (2)
 * phases.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long frameDelay;
    public long referenceTime;
    public boolean running = false;
    public static boolean initialized = false;
    public StringBuffer textBuffer = null;
    public int frameCount = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public int stage = 1;
    public byte mode = 0;
    public byte[] data;
    public StringBuffer[] lines;
    public ByteArrayInputStream[] resourceStreams;
    public int playingTrack;
    public int counter = 0;
    public static Font currentFont;
    public static StringBuffer[] menuText;
    public int fadeLevel;
    /**
     * Input bits for this frame; they are cleared when a phase change consumes them.
     */
    public int controlFlags;
    public int[] currentMap;
    public GameEngine engine;
    public Random random;
    public byte inputMode = 0;
    /**
     * Sprite ids of the three splash images, indexed by inputMode 0..2.
     */
    public int[] colorPalette = {1835009, 1835008, 1835010};
    public long lastframetime;
    public Random jitterRandom;
    public int menuId = 1;
    /**
     * Menu id requested by the current screen; equal to menuId while the screen stays.
     */
    public int animated = 1;
    /**
     * Id of the previous menu, set when a switch completes.
     */
    public int offsetX;
    public int playerReady = 1;
    public int redrawFlags = 0;
    public byte carLane = 0;
    public byte direction = 0;
    public byte phase = 0;
    /**
     * Frames since the current phase began.
     */
    public int animFrame = 0;
    public int subMenu = 0;
    public int menuResult = 0;
    public int focusedItem = 0;
    /**
     * Menu id opened when the confirm dialog (8) is accepted.
     */
    public byte errorSeverity = 0;
    /**
     * Cursor of the current list, saved into menuSelections on leaving; menu 20 uses it as the
     * selected row.
     */
    public int savedLevel = 1;
    public int frameSpeed = 1;
    public int mapWidth = 0;
    public int selected = 0;
    public int[] itemPositions;
    public int[] menuOrigin;
    public Image[] images2;
    public int[] imageSizes;
    public int[] menuSelections;
    public int exitCode = 3;
    public int scrollOffset;
    public int hitCount = 0;
    public int[] configData;
    public int charIndex;
    public StringBuffer inputText;
    /**
     * Unlocked cups beyond the first, 0..3.
     */
    public byte gearIndex = 0;
    public int scoreBonus = 0;
    public int comboCount = 0;
    public byte difficulty = 0;
    public int pauseTimer;
    public int lastMenuIndex;
    public int lastTickTime;
    public int animSeed;
    public int menuCursor;
    public int optionCount;
    public int pageIndex;
    public int[] rgbBuffer = new int[3];
    public int cupComplete = 0;
    public int blinkTimer = 0;
    public int blinkTimer2;
    public int bulletCount;
    public int dialogColor;
    public int pauseFlag;
    /**
     * Menu 20 reads this as four rows of three divisors, one row per menuCursor value.
     */
    public int[] keyRepeatDelays = {2, 2, 2, 4, 2, 1, 2, 1, 4, 1, 2, 4};
    public char[] charBuffer;
    /**
     * Two ints per table entry, (value, id); entry e sits at e * 2, with three entries per page.
     */
    public int[] glyphOffsets;
    /**
     * Three chars per table entry, using the same entry index as glyphOffsets.
     */
    public char[][] codeTable;
    /**
     * Four (id, value) pairs.
     */
    public int[] eventLog;
    public int[] points;
    /**
     * Indexes into points, ordered by descending points.
     */
    public int[] blinkPhase;
    public int logoAlpha = 0;
    public int highlightIndex = 0;
    public int[] battleMap;
    public StringBuffer[][] textPages;
    public SoundController midlet;

    // Advances and draws the current menu screen by one frame.
    public void updateFrame()
    {
        currentMap = battleMap;
        frameDelay = 40L;

        if (frameCount == 0)
        {
            setVariant(phase);
            allocateSlot(1);
            animFrame = 0;
            direction = 0;
            carLane = 0;
        }

        if (carLane == 0)
        {
            if (hitCount == 1024)
            {
                hitCount = 0;
            }

            // The layout word of the current menu is reloaded every frame; its bits choose the
            // clip area and whether the background is redrawn.
            hitCount = configData[menuId];

            if (direction == 1)
            {
                // The entry phase ends after frame 10, on any input, or at once when layout flag
                // 0x80 is set. The input that ended it is consumed so the new screen does not act
                // on it. Only screens that set direction to 1 ever reach carLane 1.
                if (animFrame > 10 || controlFlags != 0 || (hitCount & 0x80) != 0)
                {
                    resetInput();
                    carLane = 1;
                    controlFlags = 0;
                }
            }
        }
        else if (carLane == 2)
        {
            // Any input, or layout flag 0x100, skips the rest of the exit by jumping to the frame
            // that completes the switch.
            if (animFrame == 5 || controlFlags != 0 || (hitCount & 0x100) != 0)
            {
                animFrame = 5;
                controlFlags = 0;
            }
        }

        int clipH = 130;

        // Without flag 0x200 or 0x800, the clip stops at y 115 and leaves the bottom 15 rows
        // alone.
        if ((hitCount & 0xa00) == 0)
        {
            clipH = 115;
        }

        setViewport(0, 0, 130, clipH);
        bufferGraphics.setClip(0, 0, 130, clipH);

        if ((hitCount & 0x2) != 0)
        {
            drawBackground(clipH);
        }

        int clipH2;

        if ((hitCount & 0x800) != 0)
        {
            clipH2 = 130;

            if ((hitCount & 0x200) == 0)
            {
                clipH2 = clipH2 - 15;
            }

            bufferGraphics.setClip(0, 0, 130, clipH2 + 0);
            setViewport(0, 0, 130, clipH2 + 0);
        }
        else
        {
            // Without 0x800, the content area starts at mapWidth - 2 and still ends at 130 or 115.
            // For example, mapWidth 6 with 0x200 clear gives y 4 to 115, a height of 111.
            clipH2 = 130 - (mapWidth - 2);

            if ((hitCount & 0x200) == 0)
            {
                clipH2 = clipH2 - 15;
            }

            bufferGraphics.setClip(0, mapWidth - 2, 130, clipH2);
            setViewport(0, mapWidth - 2, 130, clipH2);
        }

        if (menuId == 1)
        {
            if (animFrame == 0)
            {
                acquireSlot(28);
                acquireSlot(8);
                acquireSlot(10);
            }

            // inputMode is tested for 3 before colorPalette is indexed, so only its three entries
            // are ever read.
            if (inputMode == 3)
            {
                acquireSlot(4);
                acquireSlot(6);
                acquireSlot(24);
                acquireSlot(25);
                acquireSlot(27);
                inputMode = 0;
                animated = 10;
            }
            else if (animFrame == 1 && carLane == 0)
            {
                setTexts(null, null);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 130, 130);
                drawSprite(65, 65, colorPalette[inputMode], bufferGraphics, screenGraphics);
                lastframetime = System.currentTimeMillis();
            }
            else if (animFrame > 0 && System.currentTimeMillis() - lastframetime >= 2000L)
            {
                if (inputMode == 1)
                {
                    acquireSlot(12);
                    acquireSlot(14);
                }
                else if (inputMode == 2)
                {
                    acquireSlot(0);
                    acquireSlot(2);
                }

                inputMode++;
                // animFrame becomes 1 after this frame's increment, so the next frame draws the
                // next image and restarts the 2-second wait.
                animFrame = 0;
            }
        }
        else if (menuId == 2)
        {
            if (animFrame == 0 && carLane == 0)
            {
                releaseSlot(28);
                acquireSlot(26);
                direction = 1;
            }

            if (animFrame == 1 && carLane == 1)
            {
                setTexts(getString(1), null);
            }

            if (animFrame == 10 && carLane == 1 && playerReady == 1)
            {
                playTrack(0);
                playSound(0, 0, stage, 1);
            }

            drawSprite(65, 24, 0x1a0000, bufferGraphics, screenGraphics);
            drawSprite(65, 2, 0x1b0000, bufferGraphics, screenGraphics);

            if ((controlFlags & 0x10) != 0)
            {
                setVolume(0, 0);
                playingTrack = -1;
                playerReady = 1;
                animated = 3;
            }
        }
        else if (menuId == 10)
        {
            if (animFrame == 0 && carLane == 0)
            {
                menuSelections[menuId] = phase;
                loadSpecial();

                for (int slot = 0; slot < 5; slot++)
                {
                    // Fresh copies, so later edits to menuText leave textPages unchanged.
                    menuText[slot] = new StringBuffer().append((Object)textPages[0][slot]);
                }

                // offsetX 5 means the list was opened from menu 5, so back is allowed and returns
                // there; otherwise a choice leads on to 14.
                if (offsetX == 5)
                {
                    setTexts(getString(3), getString(4));
                }
                else
                {
                    setTexts(getString(3), null);
                }
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 5, 2);

            if (menuResult == -1 && offsetX == 5)
            {
                focusedItem = menuResult;
                animated = 5;
            }
            else if ((menuResult & 0x80) == 0)
            {
                // Reached only when bit 0x80 is clear, which -1 never is; the low seven bits are
                // the chosen index.
                phase = (byte)(menuResult & 0x7f);
                setVariant(phase);

                if (offsetX == 5)
                {
                    animated = 5;
                }
                else
                {
                    animated = 14;
                }

                saveSettings();
            }
        }
        else if (menuId == 14)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), null);
                // The cursor is stored one above stage and read back one below, keeping the two in
                // step.
                menuSelections[14] = stage + 1;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(5), 0, getTileTable(5).length, 2);

            if ((menuResult & 0x80) == 0)
            {
                stage = savedLevel - 1;
                animated = 2;
                saveSettings();
            }
        }
        else if (menuId == 3)
        {
            if (animFrame == 0 && carLane == 0)
            {
                releaseSlot(26);
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(0), 0, getTileTable(0).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                animated = 2;
            }
            else if (menuResult == 0)
            {
                animated = 4;
            }
            else if (menuResult == 2)
            {
                animated = 6;
            }
            else if (menuResult == 1)
            {
                animated = 5;
            }
            else if (menuResult == 3)
            {
                subMenu = 7;
                animated = 12;
            }
            else if (menuResult == 4)
            {
                // errorSeverity carries the screen that opens if the confirm dialog (8) is
                // accepted.
                menuText[0] = getString(65600);
                animated = 8;
                errorSeverity = 15;
            }
        }
        else if (menuId == 4)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(1), 0, getTileTable(1).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                animated = 3;
            }
            else if (menuResult == 0)
            {
                difficulty = 0;
                animated = 18;
            }
            else if (menuResult == 1)
            {
                difficulty = 1;
                animated = 19;
            }
            else if (menuResult == 2)
            {
                animated = 7;
            }
        }
        else if (menuId == 8)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(5), getString(6));
                menuSelections[menuId] = 0;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 1, 1);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                // The confirm dialog returns to its caller on back; on accept it opens the id left
                // in errorSeverity.
                animated = offsetX;
            }
            else if (menuResult == 0)
            {
                if (offsetX == 16)
                {
                    // Accepting from the pause menu releases resources and takes slots 25 and 27
                    // again before leaving.
                    releaseResources();
                    acquireSlot(25);
                    acquireSlot(27);
                    setTexts(null, null);
                }

                animated = errorSeverity;
            }
        }
        else if (menuId == 21)
        {
            if (animFrame == 0)
            {
                setTexts(getString(3), null);
            }

            menuResult = handleNameInput(charBuffer, 3);

            if ((menuResult & 0x80) == 0)
            {
                mapWidth = 6;
                createItemImage(bufferGraphics, 65593, 0, mapWidth + 2, 1, 120, 130);
                redrawFlags |= 1;
                // itemPositions holds (x, y) pairs and imageSizes holds (width, height) pairs, so
                // this is 10 px below item 0's bottom edge.
                int rowY = itemPositions[1] + imageSizes[1] + 10;
                menuText[1] = inputText;
                createItemImage(bufferGraphics, 65565, 1, rowY, 1, 120, 130);
                itemPositions[2] = 32;
                createFocusImage();
                direction = 1;
            }

            drawMenuItem(0);
            drawScoreRow(eventLog[(pauseTimer << 1) + 1], eventLog[pauseTimer << 1], itemPositions[1] + imageSizes[1] + 10, 0, images2[1]);

            // animFrame & 2 shows the caret for two frames and hides it for two.
            if (carLane == 1 && (animFrame & 0x2) == 2)
            {
                currentFont = Font.getFont(0, 0, 0);
                bufferGraphics.setFont(currentFont);
                int stringWidth = currentFont.stringWidth(inputText.toString());
                int stringWidth1 = currentFont.stringWidth(inputText.toString().substring(0, charIndex));
                int height = images2[1].getHeight();

                if (height < 25)
                {
                    height = 25;
                }

                height += 2;
                int textY = itemPositions[3] + (height - images2[1].getHeight() >> 1);
                // The caret sits at the prefix width plus the left edge of the text centred in
                // item 1. For example, a slot 100 wide, text 30 wide, prefix 10 and x 32 give 10 +
                // 35 + 32 - 1 = 76. charIndex must be below the text length.
                int caretX = stringWidth1 + ((imageSizes[2] - stringWidth >> 1) + itemPositions[2] - 1);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(caretX - 1, textY, currentFont.stringWidth(inputText.toString().substring(charIndex, charIndex + 1)) + 2, imageSizes[3] - 2);
            }

            // Insert the entered name and score into the three-entry table of the current page
            if (menuResult == 1)
            {
                int base = pageIndex * 3;
                byte insertAt = 0;
                byte scan;

                for (scan = 0; scan < 3; scan++)
                {
                    // Lower values rank higher, so the new score goes before the first entry it
                    // beats. base + scan << 1 parses as (base + scan) << 1, which is that entry's
                    // value slot; its id follows at +1.
                    if (pauseFlag < glyphOffsets[base + scan << 1])
                    {
                        insertAt = scan;
                        break;
                    }
                }

                // Moves entries down from slot 2 to the insertion slot and drops the old third
                // entry. This needs scan below 3, which holds because menu 26 only opens this
                // screen when the score beats the third entry. For example, scan 1 copies entry 1
                // into entry 2, and entry 1 is then overwritten.
                for (int r = 2; r != scan; r--)
                {
                    for (int c = 0; c < 3; c++)
                    {
                        codeTable[base + r][c] = codeTable[base + r - 1][c];
                    }

                    glyphOffsets[base + r << 1] = glyphOffsets[base + r - 1 << 1];
                    glyphOffsets[(base + r << 1) + 1] = glyphOffsets[(base + r - 1 << 1) + 1];
                }

                for (int ch = 0; ch < 3; ch++)
                {
                    charBuffer[ch] = inputText.charAt(ch);
                    codeTable[base + insertAt][ch] = charBuffer[ch];
                }

                glyphOffsets[base + insertAt << 1] = pauseFlag;
                glyphOffsets[(base + insertAt << 1) + 1] = animSeed;
                saveSettings();
                animated = 22;
            }
        }
        else if (menuId == 27)
        {
            // One-frame hop: it returns to 24 so that screen is entered afresh with the subMenu
            // set just before.
            animated = 24;
        }
        else if (menuId == 24)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), null);
                menuSelections[menuId] = -1;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(subMenu), 0, 1, 1);

            if (menuResult == 0 || (controlFlags & 0x10) != 0)
            {
                if (subMenu == 9)
                {
                    animated = 6;
                }
                else if (subMenu == 13)
                {
                    cupComplete = 0;

                    // Winning the highest unlocked cup unlocks the next one. gearIndex stops
                    // growing at 3, where cupComplete marks the whole set as done.
                    if (scoreBonus == gearIndex)
                    {
                        gearIndex++;

                        if (gearIndex == 3)
                        {
                            cupComplete = 1;
                        }

                        menuText[0] = new StringBuffer();

                        if (cupComplete == 0)
                        {
                            menuText[0].append((Object)getString(65589)).append("@").append((Object)getString(65591)).append("@");
                        }

                        menuText[0].append((Object)getString(65592));
                        // Showing the new message needs this screen again with subMenu 16. A
                        // switch only starts when animated differs from menuId, so the route goes
                        // through menu 27, which hops straight back to 24.
                        subMenu = 16;
                        animated = 27;
                        saveSettings();
                    }
                    else
                    {
                        animated = 3;
                    }
                }
                else if (cupComplete == 1)
                {
                    // After the subMenu 16 message, a completed set goes to the final screen 13;
                    // otherwise the flow returns to the main menu.
                    animated = 13;
                }
                else
                {
                    animated = 3;
                }
            }
        }
        else if (menuId == 15)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(null, null);
                lastframetime = System.currentTimeMillis();
                inputMode = 0;
                int textY = 17;
                bufferGraphics.setClip(0, 0, 130, 115);
                setViewport(0, 0, 130, 115);

                if (gearIndex == 3)
                {
                    bufferGraphics.setColor(0x83470);
                    bufferGraphics.fillRect(0, 0, 130, 115);
                    drawSprite(65, 57, 0x1d0000, bufferGraphics, screenGraphics);
                }
                else
                {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 130, 115);
                    drawSprite(65, 24, 0x1a0000, bufferGraphics, screenGraphics);
                    drawSprite(65, 2, 0x1b0000, bufferGraphics, screenGraphics);
                    textY = 56;
                }

                drawWrappedText(getString(65582), bufferGraphics, 65, textY, 65, 0, 0, 0, 15, 122, 0, -1, 1, 0, 0);
            }

            // Input is ignored for 2 seconds. After that the soft label appears once, and 0x80
            // sets midlet.state to 0.
            if (System.currentTimeMillis() - lastframetime >= 2000L)
            {
                if (inputMode == 0)
                {
                    animFrame = 1;
                    setTexts(null, getString(2));
                    inputMode++;
                }

                if (controlFlags == 0x80)
                {
                    midlet.state = 0;
                }
            }
        }
        else if (menuId == 26)
        {
            if (animFrame == 0 && carLane == 0)
            {
                acquireSlot(25);
                acquireSlot(27);
            }

            if (difficulty == 0)
            {
                int weight = 4;
                int total = 0;

                for (int idx = 0; idx < 4; idx++)
                {
                    // Places are stored relative to animSeed. pos is the id minus animSeed,
                    // wrapped into 0..3, so points[0] always belongs to animSeed's own entry. For
                    // example, animSeed 2 and id 1 give -1, which is stored at 3. The weight
                    // halves each place, so the places score 4, 2, 1 and 0.
                    int pos = eventLog[idx << 1] - animSeed;

                    if (pos < 0)
                    {
                        pos += 4;
                    }

                    points[pos] += weight;
                    weight >>= 1;
                }

                // Bubble sort of the ranking order by points, swapping with xor
                int swapped = 1;

                while (swapped == 1)
                {
                    swapped = 0;

                    for (int p = 0; p < 3; p++)
                    {
                        if (points[blinkPhase[p]] < points[blinkPhase[p + 1]])
                        {
                            // The xor swap only works because p and p+1 are different cells;
                            // xoring a cell with itself would zero it. The strict < keeps tied
                            // entries in their current order.
                            blinkPhase[p] ^= blinkPhase[p + 1];
                            blinkPhase[p + 1] ^= blinkPhase[p];
                            blinkPhase[p] ^= blinkPhase[p + 1];
                            swapped = 1;
                        }
                    }
                }
            }

            pauseFlag = 0;

            // Finds the entry whose id is animSeed. If none matches, pauseFlag stays 0 and
            // pauseTimer keeps its old value.
            for (int s = 0; s < 4; s++)
            {
                if (animSeed == eventLog[s * 2 + 0])
                {
                    pauseTimer = s;
                    pauseFlag = eventLog[s * 2 + 1];
                }
            }

            int base = pageIndex * 3;

            // Beating the third entry of this track's table leads to name entry (21), otherwise
            // straight to the results (22). Both menuId and animated change together, so the
            // screen switches at once: there is no exit phase and animFrame is not reset.
            if (pauseFlag < glyphOffsets[base + 2 << 1])
            {
                menuId = 21;
                animated = 21;
            }
            else
            {
                menuId = 22;
                animated = 22;
            }
        }
        else if (menuId == 23)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(7));
                menuText[0] = new StringBuffer().append((Object)getString(65537)).append(" ").append(scoreBonus + 1);

                // comboCount -1 marks the first standings of a new cup, as set when a cup is
                // chosen in menu 18. Points are cleared and the rank order becomes 0..3.
                if (comboCount == -1)
                {
                    for (int s = 0; s < 4; s++)
                    {
                        points[s] = 0;
                        blinkPhase[s] = s;
                    }
                }

                for (int s = 0; s < 4; s++)
                {
                    menuText[1 + s] = new StringBuffer().append(points[blinkPhase[s]]).append(" ").append((Object)getString(65604));
                }

                dialogColor = 0x190009;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 5, 1);

            if (menuResult == -1)
            {
                menuText[0] = getString(65598);
                animated = 8;
                errorSeverity = 3;
            }
            else if ((menuResult & 0x80) == 0)
            {
                savedLevel = -1;

                // Races 0, 1 and 2 make up a cup. After the third race, first place held by entry
                // 0 (animSeed's own) gives subMenu 13; any other winner gives 12.
                if (comboCount == 2)
                {
                    if (blinkPhase[0] == 0)
                    {
                        subMenu = 13;
                        animated = 24;
                    }
                    else
                    {
                        subMenu = 12;
                        animated = 24;
                    }
                }
                else
                {
                    comboCount++;
                    animated = 25;
                }
            }
        }
        else if (menuId == 22)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), null);
                mapWidth = 6;
                createItemImage(bufferGraphics, 65541, 0, mapWidth + 2, 1, 120, 130);
                direction = 1;
                scrollOffset = 0;
            }

            drawMenuItem(0);
            int rowY = itemPositions[1] + imageSizes[1] + 10;

            for (int s = 0; s < 4; s++)
            {
                int hit = 0;

                if (eventLog[s << 1] == animSeed)
                {
                    hit++;
                }

                drawScoreRow(eventLog[(s << 1) + 1], eventLog[s << 1], rowY + scrollOffset, hit, null);
                rowY += 28;
            }

            if (rowY + scrollOffset > 115)
            {
                drawSprite(118, 105, 0x180006, bufferGraphics, screenGraphics);

                if (fadeLevel == 8)
                {
                    scrollOffset -= 2;
                }
            }

            if (scrollOffset < 0)
            {
                drawSprite(118, itemPositions[1] + imageSizes[1] + 10, 0x180005, bufferGraphics, screenGraphics);

                if (fadeLevel == 4)
                {
                    scrollOffset += 2;
                }
            }

            if (controlFlags == 0x10)
            {
                if (difficulty == 0)
                {
                    animated = 23;
                }
                else
                {
                    animated = 7;
                }
            }
        }
        else if (menuId == 13)
        {
            // Cleared so the next confirm in 24 leads to the main menu instead of back here.
            cupComplete = 0;

            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), null);
                bufferGraphics.setClip(0, 0, 130, 115);
                setViewport(0, 0, 130, 115);
                bufferGraphics.setColor(0x83470);
                bufferGraphics.fillRect(0, 0, 130, 115);
                drawSprite(65, 57, 0x1d0000, bufferGraphics, screenGraphics);
            }

            if ((controlFlags & 0x10) != 0)
            {
                animated = 3;
            }
        }
        else if (menuId == 16)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(4));
                errorSeverity = 0;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(14), 0, getTileTable(14).length, 2);

            if (carLane == 0)
            {
            }

            if (menuResult == -1)
            {
                animated = 0;
            }
            else if (menuResult == 0)
            {
                setTexts(null, getString(4));
                animated = 0;
            }
            else if (menuResult == 1)
            {
                // Restart starts the section here; on arriving at menu 0 from 16 the second call
                // is skipped.
                beginSection(pageIndex, animSeed, menuCursor, optionCount);
                animated = 0;
                setTexts(null, getString(4));
            }
            else if (menuResult == 2)
            {
                if (difficulty == 0)
                {
                    menuText[0] = getString(65598);
                }
                else
                {
                    menuText[0] = getString(65599);
                }

                animated = 8;
                errorSeverity = 3;
            }
            else if (menuResult == 3)
            {
                menuText[0] = getString(65600);
                animated = 8;
                errorSeverity = 15;
            }
        }
        else if (menuId == 5)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(3), 0, getTileTable(3).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                animated = 3;
            }
            else if (menuResult == 0)
            {
                animated = 10;
            }
            else if (menuResult == 1)
            {
                animated = 11;
            }
        }
        else if (menuId == 6)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(2), 0, getTileTable(2).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                animated = 3;
            }
            else if (menuResult == 0)
            {
                subMenu = 6;
                animated = 9;
            }
            else if (menuResult == 1)
            {
                subMenu = 8;
                animated = 9;
            }
        }
        else if (menuId == 11)
        {
            if (animFrame == 0 && carLane == 0)
            {
                setTexts(getString(3), getString(4));
                menuSelections[11] = stage;
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(15), 0, getTileTable(15).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                animated = 5;
            }
            else if ((menuResult & 0x80) == 0)
            {
                stage = savedLevel;
                animated = 5;
                saveSettings();
            }
        }
        else if (menuId != 9 && menuId != 12)
        {
            if (menuId == 18)
            {
                if (animFrame == 0 && carLane == 0)
                {
                    setTexts(getString(3), getString(4));
                    lastMenuIndex = -1;
                    lastTickTime = 0;
                    blinkTimer = 0;
                }

                if (lastTickTime != lastMenuIndex)
                {
                    menuText[0] = new StringBuffer().append((Object)getString(65537)).append(" ").append(lastTickTime + 1);
                    createItemImage(bufferGraphics, 65564, 0, itemPositions[1], 1, 120, 130);
                    lastMenuIndex = lastTickTime;
                }

                menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 1, 1);
                bulletCount = 0;
                blinkTimer2 = 0;

                if (blinkTimer != 0)
                {
                    blinkTimer--;
                    // Random.nextInt() % 2 gives -1, 0 or 1, so the locked icon jitters by up to
                    // one pixel each way.
                    blinkTimer2 = jitterRandom.nextInt() % 2;
                    bulletCount = jitterRandom.nextInt() % 2;
                }

                int baseY = menuOrigin[1] + imageSizes[1] + (115 - (itemPositions[1] + imageSizes[1]) >> 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);

                if (carLane == 1)
                {
                    int pal = 0x180000;
                    // (animFrame >> 2) & 1 flips every 4 frames, which moves the side arrows 2 px
                    // in and out.
                    drawSprite(16 + (animFrame >> 2 & 1) * 2, baseY, pal + 2, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, baseY, pal, bufferGraphics, screenGraphics);
                }

                baseY -= 12;
                drawSprite(blinkTimer2 + baseX - 17, bulletCount + baseY, 0x190004 + lastTickTime % 3, bufferGraphics, screenGraphics);

                if (lastTickTime > gearIndex)
                {
                    drawSprite(blinkTimer2 + baseX - 17, bulletCount + baseY, 0x190007, bufferGraphics, screenGraphics);
                    baseY += 12;
                    drawSprite(baseX, baseY, 0x180007 + (animFrame >> 2 & 1), bufferGraphics, screenGraphics);
                }
                else
                {
                    drawSprite(blinkTimer2 + baseX, bulletCount + baseY + 12, 0x190008, bufferGraphics, screenGraphics);
                }

                lastMenuIndex = lastTickTime;

                if ((controlFlags & 0x1) != 0)
                {
                    blinkTimer = 0;
                    lastTickTime--;

                    if (lastTickTime < 0)
                    {
                        lastTickTime = 2;
                    }
                }
                else if ((controlFlags & 0x2) != 0)
                {
                    blinkTimer = 0;
                    lastTickTime = (lastTickTime + 1) % 3;
                }

                if (menuResult == -1)
                {
                    focusedItem = menuResult;
                    animated = 4;
                }
                else if (menuResult == 0)
                {
                    // A locked cup does not start; it shakes for 10 frames instead.
                    if (lastTickTime > gearIndex)
                    {
                        blinkTimer = 10;
                    }
                    else
                    {
                        scoreBonus = lastTickTime;
                        comboCount = -1;
                        animated = 20;
                    }
                }
            }
            else if (menuId == 19)
            {
                if (animFrame == 0 && carLane == 0)
                {
                    setTexts(getString(3), getString(4));
                    lastMenuIndex = -1;
                    lastTickTime = 0;
                }

                // lastTickTime is a track index: dividing by 3 gives the cup and the remainder
                // gives the track within it. For example, 7 is cup 2, shown as track 2 + 1 = 3.
                int sub = lastTickTime % 3;
                optionCount = lastTickTime / 3;

                if (lastTickTime != lastMenuIndex)
                {
                    menuText[0] = new StringBuffer().append((Object)getString(65601 + optionCount)).append(" ").append(sub + 1);
                    createItemImage(bufferGraphics, 65564, 0, itemPositions[1], 1, 120, 130);
                    lastMenuIndex = lastTickTime;
                }

                menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 1, 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);
                int baseY = menuOrigin[1] + imageSizes[1] + (115 - (menuOrigin[1] + imageSizes[1]) >> 1);

                if (carLane == 1)
                {
                    int pal = 0x180000;
                    drawSprite(16 + (animFrame >> 2 & 1) * 2, baseY, pal + 2, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, baseY, pal, bufferGraphics, screenGraphics);
                }

                baseY -= 12;
                drawSprite(baseX - 17, baseY, 0x190004 + optionCount, bufferGraphics, screenGraphics);

                if (carLane == 1)
                {
                    int cnt;

                    // Three tracks are unlocked per cup up to gearIndex, and all nine when
                    // gearIndex is 3. For example, gearIndex 1 allows indexes 0..5, wrapping at
                    // both ends.
                    if (gearIndex == 3)
                    {
                        cnt = 9;
                    }
                    else
                    {
                        cnt = 3 * (gearIndex + 1);
                    }

                    if (controlFlags == 1)
                    {
                        lastTickTime--;

                        if (lastTickTime < 0)
                        {
                            lastTickTime = cnt - 1;
                        }
                    }
                    else if (controlFlags == 2)
                    {
                        lastTickTime = (lastTickTime + 1) % cnt;
                    }
                }

                if (menuResult == -1)
                {
                    focusedItem = menuResult;
                    animated = 4;
                }
                else if (menuResult == 0)
                {
                    pageIndex = lastTickTime;
                    animated = 20;
                }
            }
            else if (menuId == 25)
            {
                if (animFrame == 0 && carLane == 0)
                {
                    setTexts(getString(3), null);
                    optionCount = scoreBonus;
                    int combo = comboCount;
                    menuText[0] = new StringBuffer().append((Object)getString(65601 + optionCount)).append(" ").append(combo + 1);
                }

                menuResult = updateMenu(bufferGraphics, getTileTable(16), 0, 1, 1);

                if (carLane != 2)
                {
                    int baseY = itemPositions[1] + imageSizes[1] + (115 - (itemPositions[1] + imageSizes[1]) >> 1);
                    baseY -= 12;
                    drawSprite(48, baseY, 0x190004 + optionCount, bufferGraphics, screenGraphics);
                }

                if ((menuResult & 0x80) == 0)
                {
                    // Each cup owns three consecutive pages, so the page is cup * 3 + race; for
                    // example, cup 1 race 2 gives page 5.
                    pageIndex = scoreBonus * 3 + comboCount;
                    animated = 0;
                }
            }
            else if (menuId == 20)
            {
                if (animFrame == 0 && carLane == 0)
                {
                    setTexts(getString(3), getString(4));
                    lastTickTime = 0;
                    lastMenuIndex = 0;
                    animSeed = -1;
                    pauseTimer = 0;
                    lastTickTime = 0;
                    menuCursor = 0;
                    focusedItem = -1;
                    savedLevel = 0;
                    direction = 1;
                    mapWidth = 6;
                    int[] buf = rgbBuffer;
                    int[] buf2 = rgbBuffer;
                    rgbBuffer[2] = 0;
                    buf2[1] = 0;
                    buf[0] = 0;
                }

                int changed = 0;

                // On this screen savedLevel is the selected row: 0 edits pauseTimer and 1 edits
                // menuCursor. A change on the current row marks the header text for rebuilding.
                if (savedLevel == 0)
                {
                    if (animSeed != pauseTimer)
                    {
                        animSeed = pauseTimer;
                        changed = 1;
                    }
                }
                else if (savedLevel == 1)
                {
                    if (menuCursor != lastTickTime)
                    {
                        menuCursor = lastTickTime;
                        changed = 1;
                    }
                }

                if (carLane == 1)
                {
                    if (controlFlags == 4)
                    {
                        savedLevel--;

                        if (savedLevel < 0)
                        {
                            savedLevel = 0;
                        }
                    }
                    else if (controlFlags == 8)
                    {
                        savedLevel++;

                        if (savedLevel == 2)
                        {
                            savedLevel = 1;
                        }

                        // Row 1 is only reachable once a further cup is unlocked; with gearIndex 0
                        // the cursor stays on row 0.
                        if (savedLevel == 1 && gearIndex == 0)
                        {
                            savedLevel = 0;
                        }
                    }
                    else if (controlFlags == 0x10)
                    {
                        // Fire on row 0 moves to row 1 when that row exists; otherwise it
                        // confirms. With difficulty 0 the standings come first, and with the other
                        // difficulty the game starts through menu 0.
                        if (savedLevel == 0 && gearIndex != 0)
                        {
                            savedLevel++;
                        }
                        else
                        {
                            focusedItem = 2;

                            if (difficulty == 0)
                            {
                                animated = 23;
                            }
                            else
                            {
                                animated = 0;
                            }
                        }
                    }

                    // frameSpeed holds last frame's row, because it follows savedLevel when no
                    // switch is pending, so moving between rows also rebuilds the header.
                    if (frameSpeed != savedLevel)
                    {
                        changed = 1;
                    }
                }

                if (changed == 1)
                {
                    if (savedLevel == 0)
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65584 + pauseTimer));
                    }
                    else if (savedLevel == 1)
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65594 + menuCursor));
                    }
                    else
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65536));
                    }

                    logoAlpha = 0;
                    highlightIndex = 0;
                    createItemImage(bufferGraphics, 65564, 0, 2 + mapWidth, 1, 120, 130);
                    createFocusImage();
                }

                drawMenuItem(0);
                // 131072 is 0x20000, so each menuCursor step moves the sprite id up by 2 in its
                // upper half.
                int frame = 1 + menuCursor * 131072;
                int barX = 31;
                int barY = menuOrigin[1] + imageSizes[1] + 8;

                if (carLane == 1)
                {
                    for (int ch = 0; ch < 3; ch++)
                    {
                        // setColor ignores the top byte, so ch 0, 1 and 2 give 0xff00ff, 0x00ff00
                        // and 0xff0000.
                        bufferGraphics.setColor(0xff00ff << (ch << 3));
                        int lvl = menuCursor;
                        // menuCursor is at most gearIndex, so the index stays within 0..11 of the
                        // twelve-entry table. For example, an entry of 2 gives a bar length of 19
                        // / 2 = 9.
                        int target = 19 / keyRepeatDelays[lvl * 3 + ch];
                        // Each frame the bar covers half the remaining gap. For a target of 9 the
                        // lengths run 4, 6, 7, 8, and the shift leaves the bar within one pixel of
                        // the target.
                        rgbBuffer[ch] += target - rgbBuffer[ch] >> 1;
                        bufferGraphics.fillRect(barX + 1, barY + 5 + 1, rgbBuffer[ch], 4);
                        drawSprite(barX, barY, 0x190000 + ch, bufferGraphics, screenGraphics);
                        drawSprite(barX, barY, 0x190003, bufferGraphics, screenGraphics);
                        barX = barX + 21 + 2;
                    }
                }

                int y = barY + 8 + (115 - (barY + 8) >> 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);
                y += 24;
                int pick = pauseTimer * 131072;
                drawSprite(baseX - getTile(frame) / 3, y + jitterRandom.nextInt() % 2, 0x80003 + pick, bufferGraphics, screenGraphics);
                int offY1 = jitterRandom.nextInt() % 2;
                int offY2 = jitterRandom.nextInt() % 2;
                drawSprite(baseX, y + offY1, frame - 1, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY1, frame - 1 + 4, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY2, frame, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY2, frame + 4, bufferGraphics, screenGraphics);

                if (carLane == 1)
                {
                    if (savedLevel == 0)
                    {
                        y -= 34;
                    }
                    else if (savedLevel == 1)
                    {
                        y -= 12;
                    }

                    drawSprite(16 + (animFrame >> 2 & 1) * 2, y, 0x180002, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, y, 0x180000, bufferGraphics, screenGraphics);
                }

                if (savedLevel == 0)
                {
                    if (controlFlags == 1)
                    {
                        // pauseTimer cycles through 0..3 in both directions.
                        pauseTimer--;

                        if (pauseTimer < 0)
                        {
                            pauseTimer = 3;
                        }
                    }
                    else if (controlFlags == 2)
                    {
                        pauseTimer++;

                        if (pauseTimer == 4)
                        {
                            pauseTimer = 0;
                        }
                    }
                }
                else if (savedLevel == 1)
                {
                    lastMenuIndex = lastTickTime;

                    if ((controlFlags & 0x1) != 0)
                    {
                        lastTickTime--;

                        if (lastTickTime < 0)
                        {
                            // The selection wraps within 0..gearIndex, matching the unlocked
                            // choices.
                            lastTickTime = gearIndex;
                        }
                    }
                    else if ((controlFlags & 0x2) != 0)
                    {
                        lastTickTime = (lastTickTime + 1) % (gearIndex + 1);
                    }
                }

                if (controlFlags == 0x80)
                {
                    focusedItem = menuResult;
                    animated = offsetX;
                }
            }
            else if (menuId == 7)
            {
                if (animFrame == 0 && carLane == 0)
                {
                    setTexts(null, getString(4));
                    lastMenuIndex = -1;
                    lastTickTime = 0;
                    direction = 0;
                    selected = 0;
                    scrollOffset = 0;

                    // Coming back from the results (22) opens the page of the track just raced.
                    if (offsetX == 22)
                    {
                        lastTickTime = pageIndex;
                    }
                }

                int sub = lastTickTime % 3;
                optionCount = lastTickTime / 3;

                // The page header and its three entries are rendered one per frame
                if (lastTickTime != lastMenuIndex)
                {
                    // selected counts build steps, one image per frame. Step 0 drops all 16 images
                    // and runs a collection before the new page's images are created. Steps 1 to 3
                    // each build one entry name; after step 3 the rows are drawn and direction
                    // lets input through.
                    if (selected == 0)
                    {
                        for (int s = 0; s < 16; s++)
                        {
                            images2[s] = null;
                        }

                        System.gc();
                        menuText[0] = new StringBuffer().append((Object)getString(65601 + optionCount)).append(" ").append(sub + 1);
                        mapWidth = 6;
                    }
                    else
                    {
                        int base = lastTickTime * 3;
                        // Entry selected - 1 of this page; each name is three chars.
                        menuText[selected] = new StringBuffer().append(codeTable[base + selected - 1][0]).append(codeTable[base + selected - 1][1]).append(codeTable[base + selected - 1][2]);
                    }

                    redrawFlags |= 1;
                    createItemImage(bufferGraphics, 65564 + selected, selected, mapWidth + 2, 1, 120, 130);
                    selected++;

                    if (selected == 4)
                    {
                        createFocusImage();
                        lastMenuIndex = lastTickTime;
                        direction = 1;
                    }
                }

                int listY = 0;

                if (direction == 1)
                {
                    listY = itemPositions[1] + imageSizes[1] + 10;
                    int flag = 0;
                    int base = lastTickTime * 3;

                    for (int s = 0; s < 3; s++)
                    {
                        drawScoreRow(glyphOffsets[base + s << 1], glyphOffsets[(base + s << 1) + 1], listY + scrollOffset, 0, images2[s + 1]);

                        // imageSizes holds a (width, height) pair per item, so this is the height
                        // of item s + 1. Rows are spaced at least 35 px apart.
                        if (imageSizes[(s + 1 << 1) + 1] > 25)
                        {
                            listY += imageSizes[(s + 1 << 1) + 1] + 10;
                        }
                        else
                        {
                            listY += 35;
                        }
                    }

                    drawMenuItem(0);
                }

                if (carLane == 1)
                {
                    drawSprite(12 + (animFrame >> 2 & 1), scrollOffset + itemPositions[1] + 4, 0x180002, bufferGraphics, screenGraphics);
                    drawSprite(118 - (animFrame >> 2 & 1), scrollOffset + itemPositions[1] + 4, 0x180000, bufferGraphics, screenGraphics);
                    int slots;

                    if (gearIndex == 3)
                    {
                        slots = 9;
                    }
                    else
                    {
                        slots = 3 * (gearIndex + 1);
                    }

                    // Changing page clears direction and selected, so the page is rebuilt over the
                    // next four frames.
                    if (controlFlags == 1)
                    {
                        direction = 0;
                        selected = 0;
                        lastTickTime--;

                        if (lastTickTime < 0)
                        {
                            lastTickTime = slots - 1;
                        }
                    }
                    else if (controlFlags == 2)
                    {
                        direction = 0;
                        selected = 0;
                        lastTickTime = (lastTickTime + 1) % slots;
                    }

                    // While rows extend below y 115, fadeLevel 8 scrolls them up 2 px per frame;
                    // fadeLevel 4 scrolls back while the offset is negative.
                    if (listY + scrollOffset > 115)
                    {
                        drawSprite(118, 105, 0x180006, bufferGraphics, screenGraphics);

                        if (fadeLevel == 8)
                        {
                            scrollOffset -= 2;
                        }
                    }

                    if (scrollOffset < 0)
                    {
                        drawSprite(118, itemPositions[1] + imageSizes[1] + 10, 0x180005, bufferGraphics, screenGraphics);

                        if (fadeLevel == 4)
                        {
                            scrollOffset += 2;
                        }
                    }
                }

                if (controlFlags == 0x80)
                {
                    focusedItem = menuResult;
                    animated = 4;
                }
            }
        }
        else
        {
            if (animFrame == 0 && carLane == 0)
            {
                if (subMenu == 8)
                {
                    setTexts(getString(3), null);
                }
                else
                {
                    setTexts(null, getString(4));
                }

                menuSelections[menuId] = -1;
            }

            if (subMenu == 7)
            {
                menuText[0] = new StringBuffer().append("Crash Racing");
                menuText[1] = new StringBuffer().append("1.5.6");
            }

            menuResult = updateMenu(bufferGraphics, getTileTable(subMenu), 0, 1, 1);

            if (subMenu == 8)
            {
                // On this box, result 1 advances to subMenu 9 and shows it through 24, whose
                // confirm returns to 6.
                if (menuResult == 1)
                {
                    subMenu++;
                    animated = 24;
                }
            }
            else if (menuResult == -1)
            {
                focusedItem = menuResult;

                // Menu 12 always backs out to the main menu; menu 9 returns to whichever screen
                // opened it.
                if (menuId == 12)
                {
                    animated = 3;
                }
                else
                {
                    animated = offsetX;
                }
            }
        }

        // Finish the transition to the next screen
        if (carLane == 2)
        {
            // While leaving, the scroll offset halves each frame, for example -40, -20, -10, -5,
            // -3, -2, -1. An arithmetic shift keeps -1 at -1, so the offset is set to exactly 0
            // when the switch completes.
            scrollOffset >>= 1;

            // animFrame reaches 5 after five exit frames, or it is forced to 5 earlier when input
            // or layout flag 0x100 cuts the exit short.
            if (animFrame == 5)
            {
                scrollOffset = 0;
                direction = 0;
                // offsetX remembers the screen just left. Back actions and the checks for 5, 16
                // and 22 rely on it.
                offsetX = menuId;
                menuId = animated;
                animFrame = 0;
                carLane = 0;
                selected = 0;

                exitCode = 3;

                if (exitCode < 0)
                {
                    exitCode = -exitCode;
                }
            }
        }

        animFrame++;

        if (menuId == 0)
        {
            hitCount = 1024;
            drawBackground(clipH2);
            bufferGraphics.setClip(0, 0, 130, 130);
            setViewport(0, 0, 130, 130);
            playingTrack = -1;
            releaseImages();

            // Coming from the pause menu (16) resumes play: slots 25 and 27 stay held and no new
            // section starts, since a restart from 16 has already called beginSection.
            if (offsetX != 16)
            {
                setTexts(null, null);
                releaseSlot(25);
                releaseSlot(27);
            }
            else
            {
                setTexts(null, getString(0));
            }

            if (offsetX != 16)
            {
                beginSection(pageIndex, animSeed, menuCursor, optionCount);
            }
        }
        else if (animated != menuId)
        {
            // A screen leaves by setting animated to another id. Its cursor is stored here so the
            // screen reopens on the same item.
            menuSelections[menuId] = savedLevel;

            // The guard starts the exit phase only once, so animFrame is not reset on every later
            // frame of the exit.
            if (carLane != 2)
            {
                carLane = 2;
                animFrame = 0;
            }
        }
        else if (savedLevel != frameSpeed)
        {
            frameSpeed = savedLevel;
        }
    }
}
