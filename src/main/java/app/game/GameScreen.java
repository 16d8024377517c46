package app.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The main canvas and game loop.

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
public long frameDelay;
public long lastTick2;
public boolean paused = false;
public long elapsedTime = 0L;
// Cleared before each repaint; the loop waits until it is set again.
public static boolean debugMode = false;
public int hasText = 0;
public StringBuffer rightText = null;
public StringBuffer message = null;
public int messageTimer = 0;
public Graphics g_base;
public Graphics g_buffer;
public int phaseFlags = 0;
public int frame = 0;
public int currentLevel = 1;
public byte currentTrack;
public byte selected = 0;
public byte trackCount;
public byte[] data;
public byte stage;
public byte[] buffer;
public StringBuffer[] labels;
public short[] colorTable;
public int loadedTrackCount = 0;
public Player musicPlayer;
public ByteArrayInputStream[] dataStreams;
public byte[][] tileBanks;
public int playingTrack;
public int cursor = 0;
public static Font currentFont;
public static int fontHeight;
public static StringBuffer[] menuText;
public static int textCarry;
public static int imageWidth;
public static int imageHeight;
public int screenWidth;
public int screenHeight;
public int centerX;
public int centerY;
public int[] keyStates;
public int[] keyTimes;
public int keyPressed;
public int lastKey;
public int menuId;
public int menuSelection;
public int menuCount;
public int menuScroll;
public int[] menuItems;
public GameEngine engine;
public Thread gameThread;
public Random random;
public Random trackRandom;
public int seed;
public int fallTime;
public int groundY;
public int comboCount;
public int curveBase;
public int fadeLevel;
public int checkpointIndex;
public int lastCell;
public int cameraY;
public int cameraX;
public byte gearIndex = 0;
public int[] textIds = {1835009, 1835008, 1835010};
public long startTime;
public Random aiRandom;
public int playerCount = 1;
public int timer = 0;
public int difficulty = 1;
public int animTimer;
public int soundEnabled = 1;
public int optionIndex = 0;
public byte transitionType = 0;
public byte characterIndex = 0;
public byte kartIndex = 0;
public int logoAlpha = 0;
public int pauseTimer = 0;
public int alertTimer = 0;
public int distance = 0;
public byte modeIndex = 0;
public int lap = 1;
public int raceCount = 1;
public int score = 0;
public int bonus = 0;
public int[] scores;
public int[] positions;
public Image[] images;
public int[] imageIds;
public int[] frameData;
public int coinsCollected = 0;
public int loadIndex = 0;
public int loadStep = 0;
public int lives = 3;
public int[] eventLog;
public int trackX;
public int trackY;
public boolean loaded;
public int hudState = 0;
public int[] hudValues;
public int playerX;
public StringBuffer nameBuffer;
public int playerY;
public int playerAngle;
public int[] playerData;
public byte boostLevel = 0;
public int boostTimer = 0;
public int spinTimer = 0;
public byte weaponType = 0;
public int weaponAmmo;
public int speed;
public int maxSpeed;
public int acceleration;
public int steering;
public int driftTimer;
public int jumpHeight;
public int[] bestTimes = new int[3];
public int raceTime = 0;
public int lapTime = 0;
public int viewX;
public int viewY;
public int viewAngle;
public int horizon;
public int[] itemWeights = {2, 2, 2, 4, 2, 1, 2, 1, 4, 1, 2, 4};
public char[] nameChars;
public int[] rankOrder;
public char[][] rankNames;
public char[][] defaultNames = {{'C', 'R', 'A'}, {'C', 'O', 'R'}, {'P', 'A', 'S'}, {'N', 'I', 'N'}};
public int[] rankTimes;
public int[] rankScores;
public int[] rankLaps;
public int newRank = -1;
public int nameCursor = 0;
public int nameLetter = 0;
public int zoom = 1;
public int zoomTarget = 1;
public int mapWidth;
public int mapHeight;
public int tileCount;
public int segmentCount;
public int opponentCount = 5;
public int countdown = 2;
public long lastFrameTime = 0L;
public int frameCount = 0;
public int[] segmentX;
public int[] segmentY;
public int segmentIndex;
public int segmentOffset;
public int[] waypointX;
public int[] waypointY;
public int waypointCount;
public int nextWaypoint;
public int targetX;
public int targetY;
public byte[] mapData;
public byte[] collisionData;
public int[] opponentX;
public int[] opponentY;
public int[] opponentSpeed;
public int leaderIndex;
public int playerRank;
public int finishCount;
public int shakeX;
public int shakeY;
public int shakeTimer;
public int flashTimer;
public int flashColor;
public int messageIndex;
public int[] itemX;
public int itemCount;
public byte[] itemTypes;
public byte[][] levelData;
public int levelCount;
public int[] itemY;
public int[] itemTimers;
public int[] itemStates;
public int health = 100;
public int maxHealth = 100;
public int effectX;
public int effectY;
public int effectFrame;
public int effectType;
public int[] particleX;
public int[] particleY;
public int[] particleLife;
public int particleCount;
public int[] spriteX;
public int[] spriteY;
public int[] spriteFrames;
public int[] spriteDepth;
public int spriteCount;
public int[] sortOrder;
public int skyOffset;
public int groundOffset;
public int unlockedTracks = 0;
public int[] trackTimes;
public int[] trackMedals;
public byte[] saveData;
public short[][] layerTiles;
public short[][] layerCollision;
public short[][] spriteFrameData;
public short[][] animData;
public short[][] moduleData;
public short[][] paletteData;
public Image[] spriteImages;
public int clipX;
public int clipY;
public int clipWidth;
public int clipHeight;
public int lastTickTime = 0;
public byte languageIndex;
public byte[] textLengths;
public StringBuffer[][] textPages;
public int pageIndex = 0;
public int[][] pageLines;
public SoundController midlet;
public boolean initialized = false;
public int loadProgress = 0;

public void run()
	{
        removeCommand(null);

        setFullScreenMode(true);

        Thread.currentThread();

        // The loop runs until midlet.state becomes 0, then the MIDlet is destroyed from this
        // thread.
        while (midlet.state != 0)
        {

        if (!paused)
            {
            lastTick2 = System.currentTimeMillis();
            // The flag must be cleared before repaint() is requested, so that only a set from the
            // paint that follows can release the wait below.
            debugMode = false;

            //repaint() returns immediately - but causes the canvas's paint() method
            //to be called via the MIDP software.

            repaint();

            // Wait for the flag to be set, then for the frame delay to pass.

            while (debugMode == false)
                Thread.yield();
            // Frame pacing: spin until more than frameDelay ms have passed since lastTick2, which
            // was taken before the repaint, so paint time counts toward the delay.
            while ((elapsedTime = System.currentTimeMillis() - lastTick2) <= frameDelay)
                Thread.yield();
            // Recomputed after the loop so elapsedTime holds the full frame time, including the
            // last yield.
            elapsedTime = System.currentTimeMillis() - lastTick2;

            }
        else
            {
            // While paused nothing is repainted and the flag is left alone.
            Thread.yield();
            }
        }
        midlet.destroyApp(false);
        midlet.notifyDestroyed();

}

public void setTexts( StringBuffer _message, StringBuffer _rightText)
    {
    hasText = 1;
    message = _message;
    rightText = _rightText;
    }

public synchronized void playerUpdate( Player aPlayer, String anEvent,
    Object anEventData)
    {
    // At the end of the media the sound counts as stopped, so later setVolume calls are ignored.
    if ((anEvent.compareTo(PlayerListener.END_OF_MEDIA) == 0))
        playingTrack = -1;
    }

public int getTrackCount()
    {
    if (currentTrack == -1)
        {
        return 0;
        }

    // Each track has a two-byte entry at data[2*id], low byte first, giving the offset of its
    // record: a stream count followed by that many stream ids. For example, data[6]=10 and
    // data[7]=1 put track 3's record at offset 266.
    int pos = (data[currentTrack << 1] + (data[(currentTrack << 1) + 1] << 8));
    return data[pos];
    }

public boolean loadNextTrack()
    {
    if (currentTrack == -1)
        return (true);

    int pos = (data[currentTrack << 1] + (data[(currentTrack << 1) + 1] << 8));
    // Loads one stream per call. On failure loadedTrackCount is left unchanged, so the next call
    // retries the same stream.
    byte streamId = data[pos + 1 + loadedTrackCount];
    try
        {
        InputStream v = getClass().getResourceAsStream("S0");
        // colorTable holds two shorts per stream: the byte offset of the stream inside resource
        // "S0" and its length.
        v.skip(colorTable[streamId << 1]); // Find the data in the file
        createPlayer(streamId, v, colorTable[(streamId << 1) + 1]); // ... load the portion of the file
        loadedTrackCount++;
        }
    catch (Exception e)
        {
	}
    // Returns true once every stream of the current track is loaded, and always returns true when
    // no track is selected.
    return (loadedTrackCount == getTrackCount());
    }
public void playTrack(int trackId)
    {
    if (currentTrack == trackId) // Already playing
        return;

    if (trackId >= trackCount)
        return; // Error

    if (currentTrack != -1)
        {
        stopTrack(false); // Stop
        }

    int pos = (data[trackId << 1] + (data[(trackId << 1) + 1] << 8));

    try
        {
        // This local shadows the trackCount field, which is the bound checked above.
        int trackCount = data[pos++];

        while (trackCount > 0) // Preloading
            {
            byte streamId = data[pos++];
            InputStream v = getClass().getResourceAsStream("S0");
            v.skip(colorTable[streamId << 1]); // Find the data in the file ...
            createPlayer(streamId, v, colorTable[(streamId << 1) + 1]); // Load the portion of the file
            trackCount--;
            }
        }

    catch (Exception e)
	{
        }
    // currentTrack is set even if a stream failed to load, because the exception is swallowed
    // above.
    currentTrack = (byte)trackId;
    }
public void stopTrack(boolean temporary)
    {
    if (currentTrack == -1)
        {
        return; // No track is playing
        }
    // setVolume ignores its first argument; a second argument of 0 mutes the player and sets its
    // level to 0.
    setVolume(0,0);
    setVolume(1,0);
    playingTrack = -1;
    playingTrack = -1;
    int pos = (data[currentTrack << 1] + (data[(currentTrack << 1) + 1] << 8));
    int nTracks = data[pos++];

    while (nTracks != 0)
        {
        byte streamId = data[pos++];
        releaseStream(streamId);
        nTracks--;
        }
    // A temporary stop keeps currentTrack so loadNextTrack can reload its streams from the first
    // one again.
    if (!temporary)
        currentTrack = -1;
    else
        loadedTrackCount = 0;
    }

public void initStreams( int trackCount, int maxSounds)
    {
    if (maxSounds <= 0)
        return;

    // With maxSounds <= 0 these arrays stay unallocated, and every stream method that indexes them
    // will fail.
    dataStreams = new ByteArrayInputStream[maxSounds]; // Create the streams array
    tileBanks = new byte[maxSounds][]; // Create the byte array buffers
    cursor = maxSounds; // Save number of streams
    playingTrack = -1;
    for (int i = 0; i < cursor; i++)
        {
        dataStreams[i] = null;
        }
    }

public void createPlayer( int streamId, InputStream stream, int dataLen) throws Exception
    {
    // An already-loaded stream is kept as it is; releaseStream must null it before it can be
    // reloaded.
    if (dataStreams[streamId] == null)
        { // Do we need to load this one ?
        byte[] buf = new byte[dataLen]; // Soundbank array
        stream.read(buf, 0, dataLen); // Read the data to the array
        tileBanks[streamId] = buf; // Save the array to the object
        dataStreams[streamId] = new ByteArrayInputStream(tileBanks[streamId]); // Get a steam based on the array
        // ... doesn't need to be a file we want to keep open - we are holding the sound IN RAM
        musicPlayer = Manager.createPlayer(dataStreams[streamId], labels[buffer[streamId]].toString());
        // Create a player based on the stream
        }
	}
public void playSound( int trackId, int speed, int volume, int repeat)
    {
    if (volume == 0)
        return; // Don't bother

    if (trackId > cursor)
        return; // No such stream
    try
        {
        // Only one player exists at a time, so the previous one is stopped and closed before a new
        // one is created.
        if (musicPlayer != null)
            { // Stop and release the currently playing sound
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            }
        if (dataStreams[trackId] == null)
            dataStreams[trackId] = new ByteArrayInputStream(tileBanks[trackId]);

        // Rewinds the bank to its start so the sound replays from the beginning.
        dataStreams[trackId].reset(); // Reset before loading the next sound
        musicPlayer = Manager.createPlayer(dataStreams[trackId],
            labels[buffer[trackId]].toString()); // Create a player based on the stream
        musicPlayer.realize();

        // Give the player some time to allocate needed resources
        while (musicPlayer.getState() != Player.REALIZED)
            {
            Thread.currentThread();
            Thread.yield();
            }
        musicPlayer.setLoopCount(repeat);
        musicPlayer.start();
        while (musicPlayer.getState() != Player.STARTED) // Pretty busyloopy, but works
            {
            Thread.currentThread();
            Thread.yield();
            }
        playingTrack = trackId;

        VolumeControl vol = (VolumeControl) musicPlayer.getControl("VolumeControl");
        vol.setMute(false);
        // VolumeControl levels run from 0 to 100, so volume 1 gives level 99.
        vol.setLevel(volume * 99);
            }
    catch (Exception e)
        {
        // playingTrack stays -1 on any failure, so setVolume later does nothing.
        playingTrack = -1;
        }
    // selected is set whether or not playback started.
    selected = 1;
    }

public void setVolume( int volume, int mute)
    {
    if (musicPlayer == null) // There's no sound playing
        return;
    if (playingTrack == -1) // There's no sound playing
        return;
    try
        {
        // Volume is changed only while the player is STARTED; in any other state the call has no
        // effect.
        if (musicPlayer.getState() == Player.STARTED)
            {
            VolumeControl vol = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (mute == 0)
                {
                vol.setMute(true); // Muting the sound
                }
            else
                {
                vol.setMute(false);
                }
            vol.setLevel(mute); // The second argument is also the level
            }

        }
    catch (Exception e)
        {
        }
	}
public void releaseStream( int stream)
    {
    if (dataStreams[stream] != null)
        dataStreams[stream] = null; // Release the stream buffer
    if (tileBanks[stream] != null)
        tileBanks[stream] = null; // Release the stream array
    }

/**
 * Reads four bytes, low byte first, at offset. The caller's offset is not advanced.
 */
public static int readIntLE( byte[] buffer, int offset)
    {
    int result = 0,
        buf = 0;

    buf = buffer[offset++];
    if (buf < 0)
        buf = (256 + (buf));
    result |= buf;

    buf = buffer[offset++];
    if (buf < 0)
        buf = (256 + (buf));
    result |= (buf << 8);

    buf = buffer[offset++];
    if (buf < 0)
        buf = (256 + (buf));
    result |= (buf << 16);

    // The top byte is not masked: its sign lands in bit 31, which is exactly the two's-complement
    // value. For example, bytes {1,2,0,0} give 513.
    result |= buffer[offset] << 24;

    return (result);
	}
/**
 * Returns offset + 4, ready for the next write.
 */
public static int writeIntLE( int data, byte[] buffer, int offset)
    {
    buffer[offset++] = (byte)(data & 0xFF);
    data >>= 8;
    buffer[offset++] = (byte)(data & 0xFF);
    data >>= 8;
    buffer[offset++] = (byte)(data & 0xFF);
    data >>= 8;
    buffer[offset++] = (byte)(data & 0xFF);

    return (offset);
	}

public InputStream getResourceStream( String filename)
    {
    return getClass().getResourceAsStream(filename);
    }

public static int readUnsignedByte( InputStream input)
    {
    try
	{
        return input.read();
	}
    catch (Exception e)
	{
        }
    return -1;
	}
/**
 * End of stream and a 0xFF byte both return -1, so they can't be told apart.
 */
public static byte readByte( InputStream input)
    {
    try
	{
        return (byte)input.read();
	}
    catch (Exception e)
	{
        }
    return -1;
	}
/**
 * Little-endian: the first byte read is the low byte.
 */
public static short readShort( InputStream input)
    {
    short s = 0;

    try
        {
        s = (short)input.read();
        s |= (input.read() << 8);
        }
    catch (Exception e)
	{
        }
    return s;
	}
/**
 * Little-endian, four bytes, the first read being the low byte.
 */
public static int readInt( InputStream input)
    {
    int i = 0;

    try
        {
        i = (short)input.read();
        i |= (input.read() << 8);
        i |= (input.read() << 16);
        i |= (input.read() << 24);
        }
    catch (Exception e)
	{
        }
    return i;
	}
/**
 * There is no end-of-stream check; exactly amount elements are always written.
 */
public static void readBytes( InputStream input, byte[] array, int offset, int amount)
    {
    try
	{
        while (amount > 0)
            {
            array[offset++] = readByte(input);
            amount--;
            }
        }
    catch (Exception e)
	{
        }
	}
public static void readShorts( InputStream input, short[] array, int offset, int amount)
    {
    try
	{
        while (amount > 0)
            {
            array[offset++] = readShort(input);
            amount--;
            }
        }
    catch (Exception e)
	{
        }
	}
public static void readInts( InputStream input, int[] array, int offset, int amount)
    {
    try
	{
        while (amount > 0)
            {
            array[offset++] = readInt(input);
            amount--;
            }
        }
    catch (Exception e)
	{
        }
	}
/**
 * Returns the count actually skipped, which can be less than amount, or -1 on error.
 */
public static int skipBytes( InputStream input, int amount)
    {
    try
	{
        return (int)input.skip(amount);
	}
    catch (Exception e)
	{
        }
    return -1;
	}
public static void closeStream( InputStream s)
    {
    try
	{
        s.close();
	}
    catch (Exception e)
	{
        }
	}

public static int writeRecord( String name, int recordId, int amount,
    byte[] data)
    {
    RecordStore rs = null;
    int result = 0;

    // Callers use 0-based ids, while RecordStore ids start at 1.
    recordId++;

    try
        {
        rs = RecordStore.openRecordStore(name, true);
        // Pads with empty records so that record id recordId exists before setRecord. This assumes
        // ids were never deleted.
        for (int i = rs.getNumRecords(); i < recordId; i++)
            rs.addRecord(null, 0, 0);

        // The existing record's size counts as reusable space when checking whether the new data
        // fits.
        if (rs.getSizeAvailable() + rs.getRecordSize(recordId) < amount)
            {
            rs.closeRecordStore();
            result = -1;
            }
        else
            {
            rs.setRecord(recordId, data, 0, amount);
            result = amount;
            if (rs != null)
                rs.closeRecordStore();
            }
        }
    catch (RecordStoreException e)
        {
        result = -1;
        }
    // Returns the byte count written, or -1 when there is no room or on a store error.
    return result;
	}

public static byte[] readRecord( String name, int recordId)
    {
    RecordStore rs = null;
    byte[] result;

    recordId++;

    try
        {
        // The store is not created here; a missing store throws RecordStoreNotFoundException, a
        // RecordStoreException, and the method returns null.
        rs = RecordStore.openRecordStore(name, false);
        if (rs.getNumRecords() < recordId)
            result = null;
        else
            {
            result = rs.getRecord(recordId);
            if (rs != null)
                rs.closeRecordStore();
            }
        }
    catch (RecordStoreException e)
        {
        result = null;
        }
    return result;
	}

/**
 * Draws the text nine times, offset by -1..1 on each axis; the caller then draws the centre copy
 * in the text colour on top.
 */
public static void drawOutlinedString( String buffer, Graphics g, int x, int y, int flags)
    {
    int i, t;

    for (i = -1; i < 2; i++)
        {
        for (t = -1; t < 2; t++)
            {
            g.drawString(buffer, x + i, y + t, flags);
            }
        }
	}
/**
 * Flags: 1 draws an outline, 2 centres the block vertically on y (a measuring pass with y=0
 * followed by a drawing pass), and 4 pages the text from textCarry and stops past maxHeight. "@"
 * forces a line break, "&n" inserts menuText[n-1], and '§' is drawn as a space but wraps as part
 * of its word. The widest line ends up in fontHeight, and the return value is y below the last
 * line.
 */
public static int drawWrappedText( StringBuffer message, Graphics g,
    int x, int y, int anchor, int face, int style, int size, int lineHeight,
    int maxWidthPerPage, int maxHeight, int fontColor, int flags,
    int outlineColor, int leading)
    {
    int heightCount;
    String str;

    // string to work on
    String buffer = "";
    int idx, placeLast, monkeyWidth;
    int totalLen;
    StringBuffer mayData;
    int y2, code;

    str = message.toString();

    currentFont = Font.getFont(face, style,
        size);
    if (g != null)
        {
        g.setFont(currentFont);
        }

    heightCount = lineHeight;

    int len = 0;
    if ((flags & 4) != 0)
        {
        // textCarry is static, so paging state is shared by every caller that uses flag 4.
        str = str.substring(textCarry);
        }

    idx = 0; // offset of the next word

    monkeyWidth = 0;// always zero

    mayData = new StringBuffer();
    totalLen = str.length();

    fontHeight = 0;

    y2 = y;

    if ((flags & 2) != 0)
        { // centered text
        y = 0;

	}
    while (len < totalLen)
        { // one word per pass
        placeLast = str.indexOf(" ", idx);
        if (placeLast == -1)
            placeLast = str.length() - 1;

        buffer = str.substring(idx, placeLast + 1);
        // "@" ends the line
        placeLast = buffer.indexOf("@");
        if (placeLast != -1)
            {
            buffer = buffer.substring(0, placeLast);
            len++;
            }
        else if (buffer.indexOf("&") != -1)
            {
            // "&n" is replaced by menu text n
            int q;

            code = 0;
	    for (q = 1; q < buffer.length(); q++)
                {
                char c = buffer.charAt(q);
                if (c >= '0' && c <= '9')
                    {
                    code *= 10;
                    code += (c - '0');
                    }
                else
                    break;
                }
            // n is 1-based; "&0" or text with no digits after "&" indexes menuText[-1].
            String str2 = menuText[code - 1].toString();
            str = str.substring(0, idx) + str2 + str.substring(idx + q);
            len += q;
            totalLen += str2.length();
            buffer = "";
	    }

        else
            {
            idx += buffer.length();
            }

        // check length of current string by getting the width of
        // the string at the desired font

        int widthCount = currentFont.stringWidth(buffer + mayData.toString()) + monkeyWidth * mayData.length();

        // The line is flushed when the pending word would overflow, at the end of the text, or at
        // "@". The overflowing word is kept and starts the next line, through the append below.
        if ((widthCount > maxWidthPerPage) || (len + mayData.length()) >= totalLen || placeLast != -1)
            {
            // catch special characters
            if (placeLast != -1)
                {
                if (widthCount < maxWidthPerPage)
                    {
                    // intermediate text - keep adding to width
                    mayData.append(buffer);
                    idx += placeLast + 1;
		    }
                buffer = "";
                }
            if ((flags & 2) == 0)
                {
                String s3 = mayData.toString();
                s3 = s3.replace('§', ' ');

                if (g != null)
                    {
                    if ((anchor & Graphics.HCENTER) != 0)
                        {
                        monkeyWidth = s3.length() * 0;
                        monkeyWidth >>= 1;
                        }
                    else
                        {
                        monkeyWidth = 0;
			}

                    if ((flags & 1) != 0) // outline
                        {

                        g.setColor(outlineColor);
                        drawOutlinedString(s3, g, x - monkeyWidth, y, anchor);

			}
                    g.setColor(fontColor);
                    g.drawString(s3, x - monkeyWidth, y, anchor);
		    }
                // remember the widest line
                widthCount = currentFont.stringWidth(s3) + s3.length() * 0;
	       	if (widthCount > fontHeight)
		   	{
                    fontHeight = widthCount;
                  		}
		}
            len += mayData.length();
            mayData.setLength(0);
            y += lineHeight;
            heightCount += lineHeight;
            if ((flags & 4) != 0)
                {
                if (heightCount > maxHeight)
                    break;
		}
            }
        mayData.append(buffer);
        }
    if ((flags & 2) != 0)
        { // need to draw for real
        // After the measuring pass y is the total height. For example, 3 lines of 12 give 36, so
        // drawing starts at y2 - 18.
        return drawWrappedText(message, g, x, y2 - (y >> 1), anchor, face, style, size, lineHeight, maxWidthPerPage, maxHeight, fontColor, (flags & ~2), outlineColor, leading); // recursive call to get correct startpoint

	}
    if ((flags & 4) != 0)
        {
        // When the text did not fit, textCarry advances past what was shown, so the next call
        // resumes there; once the text is finished it resets to 0.
        if (len < totalLen)
            textCarry += idx - buffer.length();
        else
            textCarry = 0;
	}
    return y;
	}

public static Image loadImage( String fileName)
    {
    // Images are loaded from the "/CTTR/" resource folder.
    String filePath = "/" + "CTTR" + "/" + fileName;
    Image image = null;
    try
        {
        image = Image.createImage(filePath);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        }
    catch (Exception e)
        {
        }
    // Returns null on failure and leaves imageWidth and imageHeight from the previous successful
    // load.
    return image;
    }

public static void drawProgressBar( int x, int y, int width, int height,
    int amount, int quantity, int borderColor, int fillColor, Graphics g)
	{
    int m = width - 4;

    g.setColor(0xFFFFFF);

    g.fillRect(x, y, width, height);
    g.setColor(borderColor);

    g.drawRect(x, y, width - 1, height - 1);

    // quantity must not be 0. The fill spans width-4 pixels in proportion: width 54, amount 25 and
    // quantity 100 give 12.
    int dp = amount * m / quantity;

    g.setColor(fillColor);

    g.fillRect(x + 2, y + 2, dp, height - 4);
	}

	// HANDLE KEYS

	public int mapKeyToAction( int keyCode)
	{
		if (keyCode == Canvas.KEY_NUM0) { return 0; }
		if (keyCode == Canvas.KEY_NUM1) { return 1; }
		if (keyCode == Canvas.KEY_NUM2) { return 2; }
		if (keyCode == Canvas.KEY_NUM3) { return 3; }
		if (keyCode == Canvas.KEY_NUM4) { return 4; }
		if (keyCode == Canvas.KEY_NUM5) { return 5; }
		if (keyCode == Canvas.KEY_NUM6) { return 6; }
		if (keyCode == Canvas.KEY_NUM7) { return 7; }
		if (keyCode == Canvas.KEY_NUM8) { return 8; }
		if (keyCode == Canvas.KEY_NUM9) { return 9; }
		if (keyCode == Canvas.KEY_STAR) { return 10; }
		if (keyCode == Canvas.KEY_POUND) { return 11; }

		// Numeric and device-specific codes are matched before getGameAction, so digits keep their
		// own values instead of being read as directions.
		if (keyCode == 32768) { return 32; }
		if (keyCode == 32769) { return 33; }

		// ** Device-specific key codes

		if (keyCode == -61) { return 20; }
		if (keyCode == -62) { return 21; }
		if (keyCode == -59) { return 18; }
		if (keyCode == -60) { return 19; }
		if (keyCode == -1) { return 15; }
		if (keyCode == -4) { return 16; }
		if (keyCode == -11) { return 12; }
		if (keyCode == -12) { return 14; }

		// ** Game actions
		int gameKey = getGameAction(keyCode);

		if (gameKey == UP) { return 23; }
		if (gameKey == DOWN) { return 24; }
		if (gameKey == LEFT) { return 25; }
		if (gameKey == RIGHT) { return 26; }
		if (gameKey == FIRE) { return 27; }
		if (gameKey == GAME_A) { return 28; }
		if (gameKey == GAME_B) { return 29; }
		if (gameKey == GAME_C) { return 30; }
		if (gameKey == GAME_D) { return 31; }

		// 34 means the key has no mapping.
		return 34;
	}

}
