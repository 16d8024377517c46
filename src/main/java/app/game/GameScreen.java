/*
 * Runs a racing game on one MIDP canvas. The run loop asks for a repaint, waits for framePainted
 * and paces each frame, while paint does a frame's work. Paint first loads in three stages: sprite
 * blocks, sound streams, then menu data, settings and texts. After that it runs updateFrame for
 * menu screens (any menuId but 0) or the race, which projects the track row by row and steps the
 * cars. Key events become bit masks through mapKeyToAction and keyMap and are folded into keysNow
 * and keysPressed once per frame. Race state lives in carStates, 25 ints per car: slots 0 to 3 are
 * racers and 4 to 11 are thrown entities. Settings and best times persist in record store "S0".
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The main canvas and game loop.

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
/**
 * Minimum length of a frame in ms for the run loop. Paint sets it to 0 while loading, 40 for
 * menus, 33 while a race loads or its pairing intro plays, and 100 per race tick.
 */
public long frameDelay;
public long frameStartTime;
public boolean paused = false;
/**
 * Duration of the last frame in ms, measured by run after the pacing wait.
 */
public long elapsedTime = 0L;
// Cleared before each repaint; the loop waits until it is set again.
public static volatile boolean framePainted = false;
/**
 * Set to 1 by setTexts. The next paint redraws the soft-key strip and clears it, so labels are
 * only redrawn when they change.
 */
public int softKeysDirty = 0;
public StringBuffer rightSoftKey = null;
public StringBuffer leftSoftKey = null;
/**
 * Counts paint calls. Paint resets it to 0 on a screen change or full redraw, and sets it to -1
 * when loading ends so the next increment gives 0. The frame-0 checks in updateFrame and the race
 * rely on that.
 */
public int frameCount = 0;
public Graphics bufferGraphics;
public Graphics screenGraphics;
/**
 * Load stage bits: 1 images, 2 sound streams, 4 menus, settings and texts. Paint keeps loading one
 * unit per frame until all three are set (7).
 */
public int loadFlags = 0;
/**
 * Units loaded so far, drawn against the total by the loading bar. Paint adds one per frame and
 * snaps it forward at each stage boundary.
 */
public int loadProgress = 0;
/**
 * Sound level passed to playSound. A value of 0 makes playSound return at once, so it also serves
 * as the sound-off setting. Stored at byte 5 of the settings record.
 */
public int soundVolume = 1;
/**
 * Index of the loaded track in soundTable, or -1 when none. playTrack returns early when asked for
 * the same track.
 */
public byte currentTrack;
public byte selected = 0;
public byte trackCount;
/**
 * Two bytes per track giving the offset of its record (low byte first), followed by records made
 * of a stream count and that many stream ids.
 */
public byte[] soundTable;
/**
 * MIME type index for each stream id, into mimeTypes.
 */
public byte[] streamTypes;
public StringBuffer[] mimeTypes;
public short[] streamOffsets;
/**
 * Number of currentTrack's streams loaded so far by loadNextStream; stopTrack(true) resets it to
 * 0.
 */
public int loadedStreamCount = 0;
public Player musicPlayer;
/**
 * One in-memory stream per stream id, wrapping the matching streamData buffer. It is null until
 * loaded and again after releaseStream.
 */
public ByteArrayInputStream[] soundStreams;
public byte[][] streamData;
/**
 * Stream id of the sound now playing, or -1. playerUpdate sets -1 at end of media, and setVolume
 * does nothing while it is -1.
 */
public int playingStream;
public int streamCount = 0;
/**
 * Font last chosen by drawWrappedText or the soft-key drawing; the caret code in menu 21 measures
 * with it.
 */
public static Font currentFont;
/**
 * Width of the widest line of the last drawWrappedText call. createItemImage sizes item images
 * from it after a measuring pass.
 */
public static int textWidth;
/**
 * Texts spliced into strings by the "&n" code of drawWrappedText, where n from 1 to 5 picks
 * menuText[n-1].
 */
public static StringBuffer[] menuText;
/**
 * Character offset where the next page of text starts when drawWrappedText runs with flag 4. It
 * returns to 0 once the text is used up.
 */
public static int textCarry;
/**
 * Size of the image last loaded by loadImage(String); left unchanged when the load fails.
 */
public static int imageWidth;
public static int imageHeight;
/**
 * Read and write positions of the 16-slot press and release ring buffers; both wrap with & 15.
 */
public int queueReadIndex;
public int queueWriteIndex;
/**
 * Key bits held right now, updated at once by pressKey and releaseKey. The race reads them through
 * updateKeyState.
 */
public int keysHeld;
/**
 * Key bits rebuilt by advanceQueue from the queued events, one queue slot per frame. Menus read
 * input through it.
 */
public int keysState;
public int[] pressQueue;
public int[] releaseQueue;
/**
 * keysNow is this frame's held bits and keysBefore last frame's; keysPressed holds the bits that
 * went from up to down between them.
 */
public int keysNow;
public int keysBefore;
public int keysPressed;
/**
 * Raw key code of the last press. Name entry checks it for the digit keys 48 to 57, the codes of
 * '0' to '9'.
 */
public int currentKeyCode;
public int lastKeyPressTime;
/**
 * Number of consecutive presses of the same key code, starting at 1 for a new key. Name entry uses
 * it to step through a key's letters.
 */
public int pressCount;
/**
 * Maps an action index from mapKeyToAction to key bits. It points at menuTable, textInputKeyMap or
 * raceKeyMap, and handleNameInput compares it by identity.
 */
public int[] keyMap;
/**
 * Worker run on gameThread. Race loading is handed to it with submit, polled with isPending, and
 * stopped through running when the loop ends.
 */
public PollingWorker loader;
public Thread gameThread;
/**
 * Reseeded before each use, so track layout, scenery and road markings come out the same for the
 * same track and position.
 */
public Random random;
/**
 * Unseeded source for race chance: item odds, AI choices and sprite jitter.
 */
public Random aiRandom;
/**
 * Camera offset across the road, set each race tick to half of the player's slot 3.
 */
public int cameraX;
public int lastInput;
/**
 * trackPos folded into the two-segment ring of trackCurves (trackCurves.length << 16).
 * projectPoint and the row pass use it as the depth origin.
 */
public int cameraZ;
/**
 * Camera position along the track, kept within 0..trackLength and trailing the player by about 768
 * units.
 */
public int trackPos;
/**
 * Accumulates minus the player's sideways motion (slot 7). The three background layers shift by it
 * divided by 1024, 512 and 256 to give parallax.
 */
public int backgroundScroll;
public int skyColor;
public int groundColor;
public int darkColor;
/**
 * Frame counter of the pairing intro. pairCars sets it to 0 when the player pairs, paint shows
 * five frames and then parks it at -1000; a negative value means no intro.
 */
public int introTick;
public int backgroundFrame;
/**
 * In menu 1, the index of the splash logo being shown, where 3 means all have been shown. Menu 15
 * reuses it as a once-only flag.
 */
public byte splashScreen = 0;
/**
 * Sprite ids of the three splash logos that menu 1 shows in turn.
 */
public int[] splashLogos = {1835009, 1835008, 1835010};
/**
 * Time in ms when the current timed screen appeared; menus 1 and 15 wait 2000 ms from it.
 */
public long screenShownAt;
public Random jitterRandom;
/**
 * Screen being shown. 0 is the race; every other id is a screen of updateFrame.
 */
public int menuId = 1;
/**
 * menuId as of the last paint; a difference resets input and frameCount.
 */
public int lastMode = 0;
/**
 * Screen to switch to. When it differs from menuId the exit phase starts, and at its end menuId
 * takes this value.
 */
public int nextMenuId = 1;
/**
 * Screen left at the last switch. Back actions return to it, and several screens branch on it.
 */
public int previousMenuId;
public int playerReady = 1;
/**
 * Bit 0 lets the next createItemImage keep an image narrower than 65 px; createItemImage clears
 * the field.
 */
public int nextItemFlags = 0;
/**
 * Screen phase: 0 entry (items slide in), 1 input, 2 exit (items slide out before the switch).
 */
public byte menuPhase = 0;
/**
 * Set to 1 once the screen's item images exist; only then can the entry phase end.
 */
public byte menuReady = 0;
public byte language = 0;
/**
 * Frames since the current phase began; updateFrame increments it at the end of every call.
 */
public int animFrame = 0;
/**
 * Menu list shown by the text screens 9, 12 and 24.
 */
public int textList = 0;
/**
 * Last updateMenu result: -1 on back, an item index on select, or 128 with the cursor in the low
 * bits while nothing is chosen.
 */
public int menuResult = 0;
public int focusedItem = 0;
/**
 * Screen that the confirm dialog (8) opens when accepted.
 */
public byte confirmTarget = 0;
/**
 * Cursor item of the current menu. Menu 20 uses it as the row being edited.
 */
public int selection = 1;
/**
 * Cursor as of the last frame; menu 20 uses it to notice row changes.
 */
public int lastSelection = 1;
/**
 * Top y of the menu content. Items start 2 px below it and the clip starts 2 px above it.
 */
public int menuTop = 0;
/**
 * Item images built so far for the current menu; updateMenu builds one per frame until it reaches
 * the count.
 */
public int itemCount = 0;
/**
 * x, y pairs giving where each item image is placed, at index item << 1.
 */
public int[] itemPositions;
/**
 * x, y pairs giving where each item was last drawn, slide included. Screens place their extra
 * sprites from it.
 */
public int[] menuOrigin;
/**
 * Slots 0 to 14 hold rendered menu items, and slot 15 holds the focus background drawn behind the
 * selection.
 */
public Image[] images;
/**
 * Width, height pairs of each item image, at index item << 1.
 */
public int[] imageSizes;
/**
 * Saved cursor for each menu id, restored when that menu's items are built.
 */
public int[] menuSelections;
/**
 * Bit n is set when item n can take the cursor.
 */
public int selectableItems = 0;
/**
 * Step of the third load stage: 0 runs initialize, 1 loads the texts.
 */
public int loadIndex = 0;
public int loadStep = 0;
public int exitCode = 3;
public int[] itemFlags;
/**
 * Current vertical scroll of the menu content in px (0 or negative), eased toward scrollTarget.
 */
public int scrollOffset;
public int scrollTarget;
/**
 * Set when an item reaches below y 115 during input, so updateMenu draws the up and down arrows.
 */
public boolean arrowVisible;
/**
 * Layout bits of the current screen, taken from menuLayouts[menuId]. For example, 2 draws the
 * tiled background, 16 makes item 0 a header, 32 centres the items, 64 makes the list scroll
 * instead of select, and 0x1000 draws full-width row bands.
 */
public int layoutFlags = 0;
/**
 * 28 layout words, one per menu id, read from resource "D0" by initialize.
 */
public int[] menuLayouts;
/**
 * Name entry state: the cursor position, the edited text, the animFrame of the last key, and the
 * digit key being cycled (0 when none).
 */
public int nameCursor;
public StringBuffer inputText;
public int lastNameKeyFrame;
public int lastDigitKey;
/**
 * keyMap in force before name entry switched to textInputKeyMap; it is put back on confirm or
 * cancel.
 */
public int[] savedKeyMap;
/**
 * Cups unlocked beyond the first, from 0 to 3; 3 means every cup is done. Stored at byte 7 of the
 * settings record.
 */
public byte unlockedCups = 0;
public int currentCup = 0;
/**
 * Race within the current cup, 0 to 2. It is -1 right after a cup is chosen, so the standings
 * start fresh.
 */
public int cupRace = 0;
/**
 * 0 plays a cup of three races with points; 1 plays a single chosen track.
 */
public byte gameMode = 0;
/**
 * Menu 20's driver choice, 0 to 3. After a race it holds the results row that belongs to
 * playerDriver.
 */
public int playerEntry;
/**
 * The list cursor of the selection screens, and the value it had when the header was last rebuilt;
 * a difference triggers a rebuild.
 */
public int shownListCursor;
public int listCursor;
/**
 * Chosen driver id, kart and background theme for the race.
 */
public int playerDriver;
public int playerKart;
public int trackCup;
/**
 * Track 0 to 8, three per cup. It selects the best-time entries at trackIndex * 3 and the bonus
 * tables in loadTrack.
 */
public int trackIndex;
/**
 * Drawn lengths of the three stat bars on menu 20, eased toward the kart's values.
 */
public int[] statBars = new int[3];
/**
 * Set to 1 when the last cup is won, so the text screen leads on to the final screen 13.
 */
public int cupComplete = 0;
/**
 * Frames left of the shake shown when a locked cup is chosen, plus this frame's random offsets.
 */
public int lockShake = 0;
public int lockShakeX;
public int lockShakeY;
/**
 * Base sprite id of the row icons that drawMenuItem draws in row mode.
 */
public int rowIconBase;
/**
 * Time of the player's entry in results, compared with the best times.
 */
public int playerTime;
/**
 * Three stat values per kart choice. The bar length is 19 divided by the value, so smaller values
 * draw longer bars.
 */
public int[] kartStats = {2, 2, 2, 4, 2, 1, 2, 1, 4, 1, 2, 4};
/**
 * The last name entered, three characters; loadSettings resets it to "AAA".
 */
public char[] nameChars;
/**
 * Best times as 27 entries of (time, driver id): three per track for nine tracks, fastest first.
 */
public int[] bestTimes;
/**
 * Three-letter name for each of the 27 best-time entries.
 */
public char[][] bestNames;
/**
 * Names given to the default best times, cycling with the entry index.
 */
public char[][] defaultNames = {{'C', 'R', 'A'}, {'C', 'O', 'R'}, {'P', 'A', 'S'}, {'N', 'I', 'N'}};
/**
 * Finish records as four pairs of (driver id, tick); resultCount is the next write position.
 */
public int[] results;
/**
 * Cup points per driver, indexed by driver id minus playerDriver wrapped to 0..3, so entry 0 is
 * the player.
 */
public int[] points;
/**
 * Indexes into points, ordered by points with the highest first.
 */
public int[] standings;
/**
 * Set to 1 on the first loadSettings call; later calls return at once.
 */
public int settingsLoadState = -1;
/**
 * Largest item width and the last item's height; createFocusImage sizes the focus background from
 * them.
 */
public int maxItemWidth = 0;
public int maxItemHeight = 0;
/**
 * Horizontal wobble of the focus image, and the step that flips sign each time it is applied.
 */
public int wobbleOffset = 1;
public int wobbleStep = 1;
/**
 * Smoothed background position, 16 times bgX and bgY. drawBackground divides it by 64 to get the
 * tile offset.
 */
public int chaoticBgX;
public int chaoticBgY;
/**
 * A point bouncing inside 0..130 by 0..115 that the smoothed background follows, together with its
 * per-frame speed.
 */
public int bgX;
public int bgY;
public int bgSpeedX = 5;
public int bgSpeedY = 2;
public long lastFrameTime = 0L;
/**
 * Race state, NUM_CAR_STATES ints per car. Slots as used: 0 driver id or entity type (50 to 52); 1
 * kart; 2 partner id (own id when alone); 3 lateral offset; 4 height; 5 position folded into the
 * curve ring; 6 distance along the track (-1 inactive); 7 and 9 sideways and forward motion; 8
 * vertical speed; 10 speed; 11 boost ticks; 12 pairing timer; 13 protection ticks; 14 effect
 * ticks; 15 ticks since the item; 16 acceleration; 17 and 18 steering; 20 flags; 21 held item; 22
 * last object touched; 24 place.
 */
public int[] carStates;
/**
 * Racer indexes 0 to 3 ordered by slot 6, furthest first. Paint re-sorts it each tick and writes
 * each racer's place into slot 24.
 */
public int[] carOrder;
// Each car occupies NUM_CAR_STATES consecutive ints in carStates
public static final int NUM_CAR_STATES = 25;
public static final int NUM_CARS = 12;
/**
 * Pairing candidate for the player, or 0 when there is none. It is cleared whenever that car
 * pairs, splits, is hit or finishes.
 */
public int nearestCar;
/**
 * Ticks left of the item roulette after the player touches an item box; 0 when idle.
 */
public int itemRoulette;
public int[] steerSteps;
public int[] speedTable;
/**
 * Road width in track units, the track record's first byte doubled. Lateral limits use trackWidth
 * << 7.
 */
public int trackWidth;
/**
 * trackWidth scaled by 192/256, the same 3/4 factor that projectPoint applies to x.
 */
public int roadWidth;
/**
 * Topmost screen row filled by the row pass; rows from here to 129 are road.
 */
public int horizonLine;
public int horizonBase;
/**
 * Curvature of two consecutive segments: a two-entry ring indexed by segment number mod 2 and
 * filled by loadSide.
 */
public byte[] trackCurves;
/**
 * 256 signed values read from "D2" by initRace; sine and cosine scale an entry by 655.
 */
public byte[] sineTable;
public int[] lineX;
public int[] lineWidth;
public int[] lineDepth;
public int segmentRemaining;
public int curveSlope;
public int curveBase;
public int screenX;
public int screenY;
public int projectedGroundY;
public int projectionScale;
public int trackSeed;
public int trackLength;
public int[] trackSegments;
public int resultCount;
public byte[] oddsTable;
public byte[][] itemTable;
public int raceLoadProgress;
public int[] raceKeyMap;
public int[] leadBonus;
public int[] behindBonus;
public int behindScale = 100;
public int leadScale = 100;
public int raceTick;
public int playerFinishTick;
public int themeOffset;
public int skyHeight;
public int[] sceneryPos;
public int[] sceneryX;
public int[] sceneryKind;
public int lastCell;
public int[] trackObjects;
public int[] objectShowTicks;
public int[] obstacleX;
public int[] shownCars;
public int shownCarCount;
public int[] shownObjects;
public int shownObjectCount;
public int loadedSide;
public int racePhase = 0;
public int[] menuTable;
public int[] textInputKeyMap;
public byte[] imageBlocks;
public short[][] frameX;
public short[][] frameY;
public short[][] frameWidth;
public short[][] frameHeight;
public short[][] frameOffsetX;
public short[][] frameOffsetY;
public Image[] blockImages;
public int clpX;
public int clpY;
public int clpWth;
public int clpHgt;
public int loadCursor = 0;
public byte loadedLanguage;
public byte[] textLengths;
public StringBuffer[][] textPages;
public int[][] menuLists;
public GameMidlet midlet;
public boolean fullRedraw = false;
public int redrawCounter = 0;

public GameScreen( GameMidlet midlet)
	{
	// Key events are used, so they are not suppressed.
	super(false);
	this.midlet = midlet;
	}

/**
 * Creates what the game reads before its first frame; the rest is loaded in three stages by
 * paint (images, sounds, then initialize and the texts).
 */
public void init()
	{
	pressQueue = new int[16];
	releaseQueue = new int[16];
	// Action (mapKeyToAction) to key bits: 1 left, 2 right, 4 up, 8 down, 0x10 select, 0x80 back.
	// The other digits give 0x40, so name entry, which reads the digit from the key code, sees
	// every digit key: updateFrame puts this map back on each frame.
	menuTable = new int[35];
	for (int i = 0; i < 10; i++)
		menuTable[i] = 0x40;
	menuTable[2] = menuTable[18] = menuTable[23] = 4;
	menuTable[8] = menuTable[19] = menuTable[24] = 8;
	menuTable[4] = menuTable[20] = menuTable[25] = 1;
	menuTable[6] = menuTable[21] = menuTable[26] = 2;
	menuTable[5] = menuTable[15] = menuTable[27] = 0x10;
	menuTable[16] = 0x80;
	textInputKeyMap = new int[35];
	System.arraycopy(menuTable, 0, textInputKeyMap, 0, 35);
	keyMap = menuTable;
	menuText = new StringBuffer[5];
	textPages = new StringBuffer[3][];
	// String ids of each menu list (getMenuList); lists 4, 10 and 11 are not used.
	menuLists = new int[][] {
		{65538, 65539, 65540, 65542, 65554},
		{65555, 65556, 65557},
		{65558, 65559},
		{65560, 65561},
		{},
		{65562, 65563, 65569},
		{65570},
		{65571},
		{65572},
		{65573},
		{},
		{},
		{65574},
		{65575},
		{65576, 65577, 65578, 65579},
		{65580, 65581},
		{65564, 65565, 65566, 65567, 65568}};
	// Image -> block map; -1 is not loaded. The splash logos, the menu sprites and the menu
	// background are preloaded by the first load stage.
	imageBlocks = new byte[31];
	for (int i = 0; i < 31; i++)
		imageBlocks[i] = -1;
	imageBlocks[28] = 1;
	imageBlocks[1] = 2;
	imageBlocks[24] = 3;
	frameX = new short[31][];
	frameY = new short[31][];
	frameWidth = new short[31][];
	frameHeight = new short[31][];
	frameOffsetX = new short[31][];
	frameOffsetY = new short[31][];
	blockImages = new Image[31];
	random = new Random();
	aiRandom = new Random();
	// Sound table: the offset of track 0's record, then the record (3 streams: 0 title, 1 race
	// won, 2 race lost); each stream's offset and length in "S0"; its MIME type.
	trackCount = 1;
	soundTable = new byte[] {2, 0, 3, 0, 1, 2};
	streamOffsets = new short[] {0, 93, 93, 93, 186, 93};
	mimeTypes = new StringBuffer[] {new StringBuffer("audio/midi")};
	streamTypes = new byte[] {0, 0, 0};
	initStreams(trackCount, 3);
	currentTrack = 0;
	loader = new PollingWorker(this);
	gameThread = new Thread(loader);
	gameThread.start();
	}

public int thirdLoadCount()
	{
	return 2;
	}

/**
 * One unit of the third load stage per call: the menus and settings, then the saved language's
 * texts. Returns true when done.
 */
public boolean loadThirdStep()
	{
	if (loadIndex == 0)
		initialize(this);
	else
		loadLanguage(language);
	return (++loadIndex == thirdLoadCount());
	}

/**
 * Page id >> 16 of the loaded language (0: ids 0..7, 1: ids 65536..); textPages[0] holds the
 * language names of loadLanguageNames.
 */
public StringBuffer getString( int id)
    {
    return textPages[(id >> 16) + 1][id & 0xffff];
    }

public int[] getMenuList( int list)
    {
    return menuLists[list];
    }

/**
 * Text resource "T<language>" is UTF-8, one text per line: the language's own name, the 8 texts
 * of page 0, then the 69 of page 1.
 */
public void loadLanguage( int language)
    {
    if (textPages[2] != null && loadedLanguage == language)
        return;
    InputStream is = getResourceStream("T" + language);
    readLines(is, 1);
    textPages[1] = readLines(is, 8);
    textPages[2] = readLines(is, 69);
    closeStream(is);
    loadedLanguage = (byte)language;
    }

public void loadLanguageNames()
    {
    textPages[0] = new StringBuffer[5];
    for (int i = 0; i < 5; i++)
        {
        InputStream is = getResourceStream("T" + i);
        textPages[0][i] = readLines(is, 1)[0];
        closeStream(is);
        }
    }

public static StringBuffer[] readLines( InputStream input, int count)
    {
    StringBuffer[] lines = new StringBuffer[count];
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int i = 0; i < count; i++)
        {
        int c;
        line.reset();
        while ((c = readUnsignedByte(input)) != '\n' && c != -1)
            line.write(c);
        try
            {
            lines[i] = new StringBuffer(new String(line.toByteArray(), "UTF-8"));
            }
        catch (Exception e)
            {
            lines[i] = new StringBuffer();
            }
        }
    return lines;
    }

protected void hideNotify()
    {
    paused = true;
    }

// Shown again after an interruption: paint redraws everything, and a race opens the pause menu.
protected void showNotify()
    {
    paused = false;
    fullRedraw = true;
    redrawCounter++;
    }

public void run()
	{
        setFullScreenMode(true);

        // The loop runs until midlet.appState becomes 0, then the MIDlet is destroyed from this
        // thread.
        while (midlet.appState != 0)
        {

        if (!paused)
            {
            frameStartTime = System.currentTimeMillis();
            framePainted = false;

            //repaint() returns immediately - but causes the canvas's paint() method
            //to be called via the MIDP software.

            repaint();

            // Wait for the flag to be set, then for the frame delay to pass.

            while (framePainted == false)
                Thread.yield();
            // Frame pacing: spin until more than frameDelay ms have passed since frameStartTime,
            // which was taken before the repaint, so paint time counts toward the delay.
            while ((elapsedTime = System.currentTimeMillis() - frameStartTime) <= frameDelay)
                Thread.yield();
            elapsedTime = System.currentTimeMillis() - frameStartTime;

            }
        else
            {
            Thread.yield();
            }
        }
        loader.running = false;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();

}

public void setTexts( StringBuffer _leftSoftKey, StringBuffer _rightSoftKey)
    {
    softKeysDirty = 1;
    leftSoftKey = _leftSoftKey;
    rightSoftKey = _rightSoftKey;
    }

public synchronized void playerUpdate( Player aPlayer, String anEvent,
    Object anEventData)
    {
    if ((anEvent.compareTo(PlayerListener.END_OF_MEDIA) == 0))
        playingStream = -1;
    }

public int getTrackStreamCount()
    {
    if (currentTrack == -1)
        {
        return 0;
        }

    // Each track has a two-byte entry at soundTable[2*id], low byte first, giving the offset of its
    // record: a stream count followed by that many stream ids. For example, soundTable[6]=10 and
    // soundTable[7]=1 put track 3's record at offset 266.
    int pos = ((soundTable[currentTrack << 1] & 0xff) + (soundTable[(currentTrack << 1) + 1] << 8));
    return soundTable[pos];
    }

public boolean loadNextStream()
    {
    if (currentTrack == -1)
        return (true);

    int pos = ((soundTable[currentTrack << 1] & 0xff) + (soundTable[(currentTrack << 1) + 1] << 8));
    // Loads one stream per call. On failure loadedStreamCount is left unchanged, so the next call
    // retries the same stream.
    byte streamId = soundTable[pos + 1 + loadedStreamCount];
    try
        {
        InputStream v = getClass().getResourceAsStream("S0");
        // streamOffsets holds two shorts per stream: the byte offset of the stream inside resource
        // "S0" and its length.
        v.skip(streamOffsets[streamId << 1]); // Find the data in the file
        createPlayer(streamId, v, streamOffsets[(streamId << 1) + 1]); // ... load the portion of the file
        closeStream(v);
        loadedStreamCount++;
        }
    catch (Exception e)
        {
	}
    return (loadedStreamCount == getTrackStreamCount());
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

    int pos = ((soundTable[trackId << 1] & 0xff) + (soundTable[(trackId << 1) + 1] << 8));

    try
        {
        int trackCount = soundTable[pos++];

        while (trackCount > 0) // Preloading
            {
            byte streamId = soundTable[pos++];
            InputStream v = getClass().getResourceAsStream("S0");
            v.skip(streamOffsets[streamId << 1]); // Find the data in the file ...
            createPlayer(streamId, v, streamOffsets[(streamId << 1) + 1]); // Load the portion of the file
            closeStream(v);
            trackCount--;
            }
        }

    catch (Exception e)
	{
        }
    currentTrack = (byte)trackId;
    }
public void stopTrack(boolean temporary)
    {
    if (currentTrack == -1)
        {
        return; // No track is playing
        }
    setVolume(0,0);
    setVolume(1,0);
    playingStream = -1;
    int pos = ((soundTable[currentTrack << 1] & 0xff) + (soundTable[(currentTrack << 1) + 1] << 8));
    int nTracks = soundTable[pos++];

    while (nTracks != 0)
        {
        byte streamId = soundTable[pos++];
        releaseStream(streamId);
        nTracks--;
        }
    // A temporary stop keeps currentTrack so loadNextStream can reload its streams from the first
    // one again.
    if (!temporary)
        currentTrack = -1;
    else
        loadedStreamCount = 0;
    }

public void initStreams( int trackCount, int maxSounds)
    {
    if (maxSounds <= 0)
        return;

    soundStreams = new ByteArrayInputStream[maxSounds]; // Create the streams array
    streamData = new byte[maxSounds][]; // Create the byte array buffers
    streamCount = maxSounds; // Save number of streams
    playingStream = -1;
    for (int i = 0; i < streamCount; i++)
        {
        soundStreams[i] = null;
        }
    }

public void createPlayer( int streamId, InputStream stream, int dataLen) throws Exception
    {
    if (soundStreams[streamId] == null)
        { // Do we need to load this one ?
        byte[] buf = new byte[dataLen]; // Soundbank array
        readBytes(stream, buf, 0, dataLen); // Read the data to the array
        streamData[streamId] = buf; // Save the array to the object
        soundStreams[streamId] = new ByteArrayInputStream(streamData[streamId]); // Get a steam based on the array
        // ... doesn't need to be a file we want to keep open - we are holding the sound IN RAM
        if (musicPlayer != null)
            musicPlayer.close(); // Release the previous player before it is replaced
        musicPlayer = Manager.createPlayer(soundStreams[streamId], mimeTypes[streamTypes[streamId]].toString());
        // Create a player based on the stream
        }
	}
public void playSound( int streamId, int speed, int volume, int repeat)
    {
    if (volume == 0)
        return; // Don't bother

    if (streamId > streamCount)
        return; // No such stream
    try
        {
        if (musicPlayer != null)
            { // Stop and release the currently playing sound
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            }
        if (soundStreams[streamId] == null)
            soundStreams[streamId] = new ByteArrayInputStream(streamData[streamId]);

        soundStreams[streamId].reset(); // Reset before loading the next sound
        musicPlayer = Manager.createPlayer(soundStreams[streamId],
            mimeTypes[streamTypes[streamId]].toString()); // Create a player based on the stream
        musicPlayer.realize();

        // Give the player some time to allocate needed resources
        while (musicPlayer.getState() != Player.REALIZED)
            {
            Thread.yield();
            }
        musicPlayer.setLoopCount(repeat);
        musicPlayer.start();
        // A sound that has already ended is back in PREFETCHED, so that ends the wait too.
        while (musicPlayer.getState() < Player.PREFETCHED) // Pretty busyloopy, but works
            {
            Thread.yield();
            }
        playingStream = streamId;

        VolumeControl vol = (VolumeControl) musicPlayer.getControl("VolumeControl");
        vol.setMute(false);
        vol.setLevel(volume * 99);
            }
    catch (Exception e)
        {
        // playingStream stays -1 on any failure, so setVolume later does nothing.
        playingStream = -1;
        }
    selected = 1;
    }

public void setVolume( int volume, int mute)
    {
    if (musicPlayer == null) // There's no sound playing
        return;
    if (playingStream == -1) // There's no sound playing
        return;
    try
        {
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
    if (soundStreams[stream] != null)
        soundStreams[stream] = null; // Release the stream buffer
    if (streamData[stream] != null)
        streamData[stream] = null; // Release the stream array
    }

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

    result |= buffer[offset] << 24;

    return (result);
	}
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
public static void closeRecordStore( RecordStore rs)
    {
    try
	{
        rs.closeRecordStore();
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

    recordId++;

    try
        {
        rs = RecordStore.openRecordStore(name, true);
        for (int i = rs.getNumRecords(); i < recordId; i++)
            rs.addRecord(null, 0, 0);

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
        closeRecordStore(rs);
        }
    return result;
	}

public static byte[] readRecord( String name, int recordId)
    {
    RecordStore rs = null;
    byte[] result;

    recordId++;

    try
        {
        rs = RecordStore.openRecordStore(name, false);
        if (rs.getNumRecords() < recordId)
            {
            result = null;
            rs.closeRecordStore();
            }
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
        closeRecordStore(rs);
        }
    return result;
	}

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
 * of its word. The widest line ends up in textWidth, and the return value is y below the last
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
    int idx, breakAt;
    int totalLen;
    StringBuffer lineText;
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
        str = str.substring(textCarry);
        }

    idx = 0; // offset of the next word

    lineText = new StringBuffer();
    totalLen = str.length();

    textWidth = 0;

    y2 = y;

    if ((flags & 2) != 0)
        { // centered text
        y = 0;

	}
    while (len < totalLen)
        { // one word per pass
        breakAt = str.indexOf(" ", idx);
        if (breakAt == -1)
            breakAt = str.length() - 1;

        buffer = str.substring(idx, breakAt + 1);
        // "@" ends the line
        breakAt = buffer.indexOf("@");
        if (breakAt != -1)
            {
            buffer = buffer.substring(0, breakAt);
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

        int widthCount = currentFont.stringWidth(buffer + lineText.toString());

        if ((widthCount > maxWidthPerPage) || (len + lineText.length()) >= totalLen || breakAt != -1)
            {
            // catch special characters
            if (breakAt != -1)
                {
                if (widthCount < maxWidthPerPage)
                    {
                    // intermediate text - keep adding to width
                    lineText.append(buffer);
                    idx += breakAt + 1;
		    }
                buffer = "";
                }
            if ((flags & 2) == 0)
                {
                String s3 = lineText.toString();
                s3 = s3.replace('§', ' ');

                if (g != null)
                    {
                    if ((flags & 1) != 0) // outline
                        {

                        g.setColor(outlineColor);
                        drawOutlinedString(s3, g, x, y, anchor);

			}
                    g.setColor(fontColor);
                    g.drawString(s3, x, y, anchor);
		    }
                // remember the widest line
                widthCount = currentFont.stringWidth(s3);
	       	if (widthCount > textWidth)
		   	{
                    textWidth = widthCount;
                  		}
		}
            len += lineText.length();
            lineText.setLength(0);
            y += lineHeight;
            heightCount += lineHeight;
            if ((flags & 4) != 0)
                {
                if (heightCount > maxHeight)
                    break;
		}
            }
        lineText.append(buffer);
        }
    if ((flags & 2) != 0)
        { // need to draw for real
        return drawWrappedText(message, g, x, y2 - (y >> 1), anchor, face, style, size, lineHeight, maxWidthPerPage, maxHeight, fontColor, (flags & ~2), outlineColor, leading); // recursive call to get correct startpoint

	}
    if ((flags & 4) != 0)
        {
        if (len < totalLen)
            textCarry += idx - buffer.length();
        else
            textCarry = 0;
	}
    return y;
	}

public static Image loadImage( String fileName)
    {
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

		return 34;
	}


    protected void keyReleased(int keyCode) {
        if (paused) {
            return;
        }

        int action = mapKeyToAction(keyCode);

        releaseKey(keyMap[action]);
    }


    protected void keyPressed(int keyCode) {
        if (paused) {
            return;
        }

        lastKeyPressTime = frameCount;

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

        queueWriteIndex &= 15;
    }


    public void releaseKey(int key) {
        keysHeld &= ~key;
        releaseQueue[queueWriteIndex++] |= key;

        queueWriteIndex &= 15;
    }


    public void updateKeyState() {
        keysNow = keysHeld;
        keysPressed = (keysNow ^ keysBefore) & keysNow;
        keysBefore = keysNow;
    }


    public void advanceQueue() {
        keysState &= ~releaseQueue[queueReadIndex];
        keysState |= pressQueue[queueReadIndex];

        pressQueue[queueReadIndex] = releaseQueue[queueReadIndex] = 0;

        if (queueReadIndex != queueWriteIndex) {
            queueReadIndex = queueReadIndex + 1 & 15;
        }

        keysNow = keysState;
        keysPressed = (keysNow ^ keysBefore) & keysNow;
        keysBefore = keysNow;
    }


    public void resetInput() {
        // The loop reuses frameCount, which is left at 16 afterwards.
        for (frameCount = 0; frameCount < 16; frameCount++) {
            pressQueue[frameCount] = releaseQueue[frameCount] = 0;
        }

        pressCount = 0;
        lastKeyPressTime = 0;
        currentKeyCode = 0;
        keysPressed = 0;
        keysBefore = 0;
        keysNow = 0;
        keysState = 0;
        keysHeld = 0;
        queueWriteIndex = 0;
        queueReadIndex = 15;
    }


    public void saveSettings() {
        byte[] saveBuf = new byte[305];

        saveBuf[5] = (byte) soundVolume;
        saveBuf[6] = language;
        saveBuf[7] = unlockedCups;

        for (int i = 0; i < 27; i++) {
            writeIntLE(bestTimes[i << 1], saveBuf, 8 + i * 8);
            writeIntLE(bestTimes[(i << 1) + 1], saveBuf, 8 + i * 8 + 4);

            for (int j = 0; j < 3; j++) {
                saveBuf[224 + i * 3 + j] = (byte) bestNames[i][j];
            }
        }

        writeIntLE(305, saveBuf, 0);

        if (writeRecord("S0", 0, 305, saveBuf) != 305) {
            writeIntLE(0, saveBuf, 0);
            writeRecord("S0", 0, 4, saveBuf);
        }
    }


    public void loadSettings() {
        if (settingsLoadState == 1) {
            return;
        }

        settingsLoadState = 1;

        byte[] loadBuf = readRecord("S0", 0);

        if (loadBuf != null && readIntLE(loadBuf, 0) == 305) {
            soundVolume = loadBuf[5];
            language = loadBuf[6];
            unlockedCups = loadBuf[7];

            for (int i = 0; i < 27; i++) {
                bestTimes[i << 1] = readIntLE(loadBuf, 8 + i * 8);
                bestTimes[(i << 1) + 1] = readIntLE(loadBuf, 8 + i * 8 + 4);

                for (int j = 0; j < 3; j++) {
                    bestNames[i][j] = (char) loadBuf[224 + i * 3 + j];
                }
            }
        } else { // defaults
            soundVolume = 1;
            unlockedCups = 0;

            for (int i = 0; i < 27; i++) {
                bestTimes[i << 1] = 5400;
                bestTimes[(i << 1) + 1] = i % 4;

                for (int j = 0; j < 3; j++) {
                    bestNames[i][j] = defaultNames[i % 4][j];
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            nameChars[i] = 'A';
        }
    }


    public void releaseImages() {
        for (int i = 0; i < 16; ++i) {
            images[i] = null;
        }

        System.gc();
    }


    public void drawItem(int index, Graphics graphics, int imageIndex, int row, int wrapWidth, int textColor) {
        drawWrappedText(getString(index), graphics, images[imageIndex].getWidth() >> 1, row + 1, 1 | 16, 0, 0, 0, -1 + 15 + 1, wrapWidth, 0, textColor, 1, 0, 16741888);
    }


    public void createFocusImage() {
        images[15] = Image.createImage(maxItemWidth + 8, maxItemHeight + 4);

        Graphics graphics = images[15].getGraphics();

        graphics.setColor(16741888);
        graphics.fillRect(1, 1, images[15].getWidth() - 2, images[15].getHeight() - 2);

        graphics.setColor(16777215);
        graphics.drawRect(0, 0, images[15].getWidth() - 1, images[15].getHeight() - 1);
    }


    public int createItemImage(Graphics graphics, int item, int imageIndex, int y, int width, int wrapWidth, int a3) {
        int tempHeight = drawWrappedText(getString(item), null, 65, 0, 1 | 16, 0, 0, 0, -1 + 15 + 1, wrapWidth, 0, -1, 0, 0, 0);

        tempHeight += 1;

        int heightFix = (tempHeight - tempHeight) >> 1;
        // Rounds textWidth + 6 up to a multiple of 8, e.g. textWidth 12 gives 25 and then 24.
        int imageWidth = ((textWidth + 6 + 7) >> 3) << 3;

        // Bit 0 of nextItemFlags lifts the 65 pixel minimum for one item, since nextItemFlags is
        // cleared below.
        if ((nextItemFlags & 1) == 0 && imageWidth < 65) {
            imageWidth = 65;
        }

        if (maxItemWidth < imageWidth) {
            maxItemWidth = imageWidth;
        }

        maxItemHeight = tempHeight;

        itemPositions[imageIndex << 1] = 130 - imageWidth >> 1;
        itemPositions[(imageIndex << 1) + 1] = y;

        if (menuId == 12 || menuId == 9 || menuId == 24) {
            wrapWidth = imageWidth;
            imageWidth += 4;
            tempHeight = maxItemHeight + 4;
            heightFix += 2;
        }

        images[imageIndex] = Image.createImage(imageWidth, tempHeight);
        graphics = images[imageIndex].getGraphics();

        graphics.setColor(16741888);
        graphics.fillRect(0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight());

        if (menuId == 12 || menuId == 9 || menuId == 24) {
            graphics.setColor(0xFFFFFFFF);
            graphics.drawRect(0, 0, imageWidth - 1, tempHeight - 1);
        }

        drawItem(item, graphics, imageIndex, heightFix, wrapWidth, 0x00FFFFFF);
        itemFlags[imageIndex] = 31;
        imageSizes[imageIndex << 1] = imageWidth;
        imageSizes[(imageIndex << 1) + 1] = tempHeight;
        nextItemFlags = 0;

        return tempHeight;
    }


    public void drawMenuItem(int imageIndex) {
        int coordIdx = imageIndex << 1;

        if (nextMenuId == 0) {
            if (animFrame >= 4) {
                return;
            }
        }

        int drawX = itemPositions[coordIdx];
        int drawY = itemPositions[coordIdx + 1];

        if (menuPhase == 0) {
            // Slides in from the right: at animFrame 3 the offset is 130 * 7 / 10 = 91, and 0
            // at 10.
            drawX += 130 * (10 - animFrame) / 10;
        } else if (menuPhase == 2 && (menuResult == -1 || (layoutFlags & 8) != 0 || imageIndex != selection && ((layoutFlags & 16) == 0 || imageIndex != 0))) {
            itemPositions[coordIdx] += 130 - drawX >> 1;

            if (animFrame >= 4) {
                drawX = 195;
            }
        }

        int imageOffsetX = 0;

        if (images[15] != null) {
            imageOffsetX = images[15].getWidth() - images[imageIndex].getWidth() >> 1;
        }

        int focusDrawX = drawX - imageOffsetX;
        int focusDrawY = drawY - 2;
        int drawXImg = drawX;
        int drawYImg = drawY;

        // The selected item wobbles sideways every fourth frame.
        if (menuPhase == 1 && imageIndex == selection && (animFrame & 3) == 3) {
            wobbleOffset += wobbleStep;
            wobbleStep = -wobbleStep;
        }

        if ((layoutFlags & 0x2000) == 0 && (layoutFlags & 8) == 0 && imageIndex == selection) {
            focusDrawX += wobbleOffset;
        }

        int focusHeight = imageSizes[(imageIndex << 1) + 1];

        if ((layoutFlags & 0x1000) == 0) {
            if (images[15] != null) {
                bufferGraphics.drawImage(images[15], focusDrawX, focusDrawY + scrollOffset, 0);
            }
        } else {
            int rowY = focusDrawY + scrollOffset;

            if (25 > (focusHeight)) {
                focusHeight = 25;
            }

            focusHeight += 2;

            bufferGraphics.setColor(16741888);
            bufferGraphics.fillRect(0, rowY, 130, focusHeight);
            bufferGraphics.setColor(-1);
            bufferGraphics.drawLine(0, rowY - 1, 130, rowY - 1);
            bufferGraphics.drawLine(0, rowY + focusHeight, 130, rowY + focusHeight);

            drawYImg = rowY + (focusHeight - imageSizes[(imageIndex << 1) + 1] >> 1) - scrollOffset;
        }

        if (imageIndex == selection && ((((layoutFlags & 16) != 0) && (imageIndex != 0) || ((layoutFlags & 16) == 0)))) {
            drawXImg -= wobbleStep;
        }

        // Content
        bufferGraphics.drawImage(images[imageIndex], drawXImg, drawYImg + scrollOffset, 0);

        // Scroll arrow
        if (menuPhase == 1) {
            if (drawY + scrollOffset + images[imageIndex].getHeight() > 110 + 5) {
                arrowVisible = true;
            }
        } else {
            arrowVisible = false;
        }

        menuOrigin[coordIdx] = drawX;
        menuOrigin[coordIdx + 1] = drawY;

        // Row icon
        if ((layoutFlags & 0x1000) != 0) {
            int iconY = focusDrawY + scrollOffset - 2;
            int iconX = 22;
            int iconAdjY = iconY + (focusHeight - 25 >> 1);

            // The first row has no icon when flag 16 is set.
            if (((layoutFlags & 16) != 0) && (imageIndex == 0)) {
                return;
            }

            // standings has four entries, one for each row from 1 upward.
            if (standings[imageIndex - 1] == 0) {
                // Adds a 1 pixel nudge that toggles every four animFrame ticks.
                iconX += (animFrame >> 2) & 1;
            }

            drawSprite(iconX, iconAdjY, rowIconBase + (standings[imageIndex - 1] + playerDriver) % 4, bufferGraphics, screenGraphics);
        }

    }


    public int updateMenu(Graphics graphics, int[] data, int dataOffset, int count, int color) {
        final int ySpacing = 2;

        if (menuReady == 0) {
            if (animFrame == 0) {
                menuResult = 0;
                maxItemWidth = 0;
                maxItemHeight = 0;

                for (int i = 0; i < 16; i++) {
                    images[i] = null;
                }

                itemCount = 0;
                selectableItems = 0;
                arrowVisible = false;

                System.gc();

                menuTop = 6;
            }

            int y = menuTop + ySpacing;

            if (itemCount != 0) {
                y = itemPositions[1 + (itemCount - 1 << 1)] + imageSizes[1 + (itemCount - 1 << 1)] + 10;
            }

            if (data[itemCount + dataOffset] >= 0) {
                selectableItems |= 1 << itemCount;
            }

            if (((layoutFlags & 0x1000) != 0) && itemCount != 0) {
                y += 6 << 1;
            }

            createItemImage(graphics, data[itemCount + dataOffset], itemCount, y, color, 110, 130);

            if (++itemCount == count) {
                menuReady = 1;

                if ((layoutFlags & 16) != 0) {
                    selectableItems &= ~1;

                    if (menuSelections[menuId] == 0) {
                        menuSelections[menuId] = 1;
                    }
                }

                if ((layoutFlags & 32) != 0) {
                    int bottomLimit = 110;
                    int idx = 1 + (itemCount - 1 << 1);

                    if (itemPositions[idx] + imageSizes[idx] < bottomLimit) {
                        int i = 0;

                        if ((layoutFlags & 16) != 0) {
                            i++;
                        }

                        int diff = bottomLimit - (itemPositions[idx] + imageSizes[idx]);

                        for (; i < itemCount; i++) {
                            itemPositions[1 + (i << 1)] += diff >> 1;
                        }
                    }
                }

                selection = menuSelections[menuId];
                scrollOffset = 0;
                scrollTarget = 0;

                if (menuId != 12 && menuId != 9 && menuId != 24) {
                    createFocusImage();
                }
            } else {
                return 128;
            }
        }

        // Handle vertical scrolling.
        if (menuPhase == 1) {
            if ((layoutFlags & 64) == 0) {
                scrollTarget = 0;
                int idx = (selection << 1) + 1;

                if (itemPositions[idx] + imageSizes[idx] > 110) {
                    scrollTarget = 110 - (itemPositions[idx] + imageSizes[idx]);
                }
            }

            int deltaY = scrollOffset - scrollTarget;

            if (deltaY != 0) {
                scrollOffset -= deltaY >> 1;
            }
        }

        for (int i = 0; i < itemCount; i++) {
            drawMenuItem(i);
        }

        if (arrowVisible == true) {
            int arrowBaseId = 24 * 65536 + 5;
            int spawnX = 130 - 12;

            if (itemCount == 1) {
                spawnX = itemPositions[0] + imageSizes[0] - 9;
            }

            drawSprite(spawnX, menuTop + 5 + 5, arrowBaseId, graphics, screenGraphics);

            drawSprite(spawnX, 110 - 5, arrowBaseId + 1, graphics, screenGraphics);
        }

        int newSelection;

        if ((layoutFlags & 64) == 0) {
            int selDir = 0;

            if ((keysPressed & 0x80) != 0) {
                newSelection = -1;
                return newSelection;
            }

            if ((keysPressed & 8) != 0) {
                selDir = 1;
            } else if ((keysPressed & 4) != 0) {
                selDir = -1;
            } else if ((keysPressed & 16) != 0) {
                newSelection = selection;
                return newSelection;
            }

            for (int i = 0; i < count; i++) {
                selection += selDir;

                if (selection < 0) {
                    selection = count - 1;
                } else if (selection == count) {
                    selection = 0;
                }

                if ((selectableItems & (1 << selection)) != 0) {
                    break;
                }
            }

            newSelection = 128 | selection;
        } else { // Scrollable
            if ((keysPressed & 4) != 0) {
                scrollTarget += 8;
            } else if ((keysPressed & 8) != 0) {
                scrollTarget -= 8;
            } else if ((keysNow & 4) != 0) {
                scrollTarget += 2;
            } else if ((keysNow & 8) != 0) {
                scrollTarget -= 2;
            } else {
                if ((keysPressed & 0x80) != 0) {
                    newSelection = -1;
                    return newSelection;
                }

                if ((keysPressed & 16) != 0) {
                    newSelection = 1;
                    return newSelection;
                }
            }

            // Handles scrolling limits.
            int idx = (itemCount - 1 << 1) + 1;

            if (scrollTarget + itemPositions[idx] + imageSizes[idx] + 10 + 5 < 110 + 5) {
                scrollTarget = 110 - itemPositions[idx] - imageSizes[idx] - 10;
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

        if ((animFrame == 0) && (menuPhase == 0)) {
            lastNameKeyFrame = 0;
            nameCursor = 0;

            inputText = new StringBuffer().append(data);

            if (keyMap != textInputKeyMap) {
                resetInput();

                savedKeyMap = keyMap;
                keyMap = textInputKeyMap;
            }

            return 0;
        }

        if (keysPressed != 0) {
            lastNameKeyFrame = animFrame;

            if ((currentKeyCode >= 48) && (currentKeyCode <= 57)) {
                // Number keys cycle through the letters assigned to them.
                temp = getString(currentKeyCode - 48 + 65544);

                if (lastDigitKey != currentKeyCode) {
                    if ((lastDigitKey != 0) && (nameCursor < len - 1)) {
                        nameCursor++;
                    }

                    pressCount = 0;
                    lastDigitKey = currentKeyCode;
                }

                inputText.setCharAt(nameCursor, temp.charAt(pressCount % temp.length()));

                return 0;
            }

            lastDigitKey = 0;

            if ((keysPressed & 0x80) != 0) {
                resetInput();

                keyMap = savedKeyMap;

                return -1;
            }

            if ((keysPressed & 16) != 0) {
                resetInput();

                keyMap = savedKeyMap;

                return 1;
            }

            if ((nameCursor > 0) && ((keysPressed & 1) != 0)) {
                nameCursor--;
            }

            if ((nameCursor < len - 1) && ((keysPressed & 2) != 0)) {
                nameCursor++;
            }

            if ((keysPressed & 0xc) != 0) {
                String tempChars = getString(65543).toString();
                int current = tempChars.indexOf(inputText.charAt(nameCursor)) + 1;

                if (keysPressed == 4) {
                    current -= 2;
                }

                if (current >= tempChars.length()) {
                    current = 0;
                }

                if (current < 0) {
                    current = tempChars.length() - 1;
                }

                inputText.setCharAt(nameCursor, tempChars.charAt(current));

                return 0;
            }
        } else if (((animFrame - lastNameKeyFrame) > 15) && ((nameCursor < len - 1) && (lastDigitKey != 0))) {
            lastDigitKey = 0;
            pressCount = 0;

            nameCursor++;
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

        chaoticBgX += ((bgX << 4) - chaoticBgX) / 32;
        chaoticBgY += ((bgY << 4) - chaoticBgY) / 32;
    }


    public void drawScoreRow(int score, int row, int y, int hasSprite, Image tileImage) {
        int startX = 16 + 17;

        if (hasSprite == 1) {
            startX += (animFrame >> 2) & 1;
        }

        int rowHeight = 25;

        if (tileImage != null) {
            startX = 16;

            if (rowHeight < tileImage.getHeight()) {
                rowHeight = tileImage.getHeight();
            }

            rowHeight += 2;

            bufferGraphics.setColor(16741888);
            bufferGraphics.fillRect(0, y, 130, rowHeight);
            bufferGraphics.drawImage(tileImage, startX + 11 + 5, y + (rowHeight - tileImage.getHeight() >> 1), 0);
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawLine(0, y - 1, 130, y - 1);
            bufferGraphics.drawLine(0, y + rowHeight, 130, y + rowHeight);
        }

        drawSprite(startX, y, 1638409 + row, bufferGraphics, screenGraphics);

        int drawX;
        if (tileImage == null) {
            drawX = 130 - startX;
        } else {
            drawX = 130 - 5;
        }

        int drawY = y + (rowHeight - 7 >> 1);
        int time = score;
        int tenths = time % 10;
        time /= 10;

        if (tenths > 10) {
            tenths /= 10;
        }

        int seconds = time % 60;
        int secRight = seconds % 10;
        int secLeft = seconds / 10;
        time /= 60;

        int minRight = time % 10;
        int minLeft = time / 10;

        if (time / 100 != 0) {
            minLeft = 9;
            minRight = 9;
            secLeft = 9;
            secRight = 9;
            tenths = 9;
        }

        // Tenths of a second
        int adjustedDrawX = drawX - getFrameWidth(1638413 + tenths);

        drawSprite(adjustedDrawX, drawY, 1638413 + tenths, bufferGraphics, screenGraphics);
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);

        // Seconds
        adjustedDrawX = adjustedDrawX - getFrameWidth(1638413 + secRight);

        drawSprite(adjustedDrawX, drawY, 1638413 + secRight, bufferGraphics, screenGraphics);
        adjustedDrawX -= getFrameWidth(1638413 + secLeft);
        drawSprite(adjustedDrawX, drawY, 1638413 + secLeft, bufferGraphics, screenGraphics);

        // Minutes
        adjustedDrawX -= 5;
        drawSprite(adjustedDrawX, drawY, 1638423, bufferGraphics, screenGraphics);
        adjustedDrawX -= getFrameWidth(1638413 + minRight);
        drawSprite(adjustedDrawX, drawY, 1638413 + minRight, bufferGraphics, screenGraphics);
        drawSprite(adjustedDrawX - getFrameWidth(1638413 + minLeft), drawY, 1638413 + minLeft, bufferGraphics, screenGraphics);
    }


    public void initialize(GameScreen screen) {
        menuSelections = new int[28];
        itemPositions = new int[30];
        itemFlags = new int[15];
        menuOrigin = new int[30];
        imageSizes = new int[30];
        images = new Image[16];
        bestTimes = new int[54];
        bestNames = new char[27][3];
        nameChars = new char[3];
        results = new int[8];
        points = new int[4];
        standings = new int[4];

        jitterRandom = new Random();
        jitterRandom.setSeed(System.currentTimeMillis());

        // Settings are loaded before menuLayouts is read from the D0 resource.
        loadSettings();

        menuLayouts = new int[28];

        InputStream stream = getResourceStream("D0");
        skipBytes(stream, 0);
        readInts(stream, menuLayouts, 0, 28);
        closeStream(stream);
    }


    public void drawBackground(int height) {

        bufferGraphics.setColor(2460668);
        bufferGraphics.fillRect(0, 0, 130, height);
        setViewport(0, 0, 130, 115);
        bufferGraphics.setClip(0, 0, 130, 115);

        animateBackground();

        final int startX = -32;

        if (backgroundFrame < 32) {
            backgroundFrame++;
        } else {
            backgroundFrame = 0;
        }

        for (int x = startX; x < 130; x += 32) {
            for (int y = 0; y < 115 + 32 + 15; y += 32) {
                drawSprite(x + (chaoticBgX >> 6), y - (chaoticBgY >> 6), 24 * 65536 + 4, bufferGraphics, screenGraphics);
            }
        }

        setViewport(0, 0, 130, height);
        bufferGraphics.setClip(0, 0, 130, height);

    }


    // Advances and draws the current menu screen by one frame.
    public void updateFrame()
    {
        keyMap = menuTable;
        frameDelay = 40L;

        if (frameCount == 0)
        {
            loadLanguage(language);
            acquireImage(1);
            animFrame = 0;
            menuReady = 0;
            menuPhase = 0;
        }

        if (menuPhase == 0)
        {
            if (layoutFlags == 1024)
            {
                layoutFlags = 0;
            }

            layoutFlags = menuLayouts[menuId];

            if (menuReady == 1)
            {
                // The entry phase ends after frame 10, on any input, or at once when layout flag
                // 0x80 is set. The input that ended it is consumed so the new screen does not act
                // on it, and animFrame counts the input phase from 0. Only screens that set
                // menuReady to 1 ever reach menuPhase 1.
                if (animFrame > 10 || keysPressed != 0 || (layoutFlags & 0x80) != 0)
                {
                    resetInput();
                    menuPhase = 1;
                    animFrame = 0;
                    keysPressed = 0;
                }
            }
        }
        else if (menuPhase == 2)
        {
            if (animFrame == 5 || keysPressed != 0 || (layoutFlags & 0x100) != 0)
            {
                animFrame = 5;
                keysPressed = 0;
            }
        }

        int clipH = 130;

        if ((layoutFlags & 0xa00) == 0)
        {
            clipH = 115;
        }

        setViewport(0, 0, 130, clipH);
        bufferGraphics.setClip(0, 0, 130, clipH);

        if ((layoutFlags & 0x2) != 0)
        {
            drawBackground(clipH);
        }

        int clipH2;

        if ((layoutFlags & 0x800) != 0)
        {
            clipH2 = 130;

            if ((layoutFlags & 0x200) == 0)
            {
                clipH2 = clipH2 - 15;
            }

            bufferGraphics.setClip(0, 0, 130, clipH2 + 0);
            setViewport(0, 0, 130, clipH2 + 0);
        }
        else
        {
            // Without 0x800, the content area starts at menuTop - 2 and still ends at 130 or 115.
            // For example, menuTop 6 with 0x200 clear gives y 4 to 115, a height of 111.
            clipH2 = 130 - (menuTop - 2);

            if ((layoutFlags & 0x200) == 0)
            {
                clipH2 = clipH2 - 15;
            }

            bufferGraphics.setClip(0, menuTop - 2, 130, clipH2);
            setViewport(0, menuTop - 2, 130, clipH2);
        }

        if (menuId == 1)
        {
            if (animFrame == 0)
            {
                acquireImage(28);
                acquireImage(8);
                acquireImage(10);
            }

            // splashScreen is tested for 3 before splashLogos is indexed, so only its three entries
            // are ever read.
            if (splashScreen == 3)
            {
                acquireImage(4);
                acquireImage(6);
                acquireImage(24);
                acquireImage(25);
                acquireImage(27);
                splashScreen = 0;
                nextMenuId = 10;
            }
            else if (animFrame == 1 && menuPhase == 0)
            {
                setTexts(null, null);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 130, 130);
                drawSprite(65, 65, splashLogos[splashScreen], bufferGraphics, screenGraphics);
                screenShownAt = System.currentTimeMillis();
            }
            else if (animFrame > 0 && menuPhase == 0 && System.currentTimeMillis() - screenShownAt >= 2000L)
            {
                if (splashScreen == 1)
                {
                    acquireImage(12);
                    acquireImage(14);
                }
                else if (splashScreen == 2)
                {
                    acquireImage(0);
                    acquireImage(2);
                }

                splashScreen++;
                animFrame = 0;
            }
        }
        else if (menuId == 2)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                unloadImage(28);
                acquireImage(26);
                menuReady = 1;
            }

            if (animFrame == 1 && menuPhase == 1)
            {
                setTexts(getString(1), null);
            }

            if (animFrame == 10 && menuPhase == 1 && playerReady == 1)
            {
                playTrack(0);
                playSound(0, 0, soundVolume, 1);
            }

            drawSprite(65, 24, 0x1a0000, bufferGraphics, screenGraphics);
            drawSprite(65, 2, 0x1b0000, bufferGraphics, screenGraphics);

            if ((keysPressed & 0x10) != 0)
            {
                setVolume(0, 0);
                playingStream = -1;
                playerReady = 1;
                nextMenuId = 3;
            }
        }
        else if (menuId == 10)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                menuSelections[menuId] = language;
                loadLanguageNames();

                for (int slot = 0; slot < 5; slot++)
                {
                    menuText[slot] = new StringBuffer().append((Object)textPages[0][slot]);
                }

                // previousMenuId 5 means the list was opened from menu 5, so back is allowed and
                // returns there; otherwise a choice leads on to 14.
                if (previousMenuId == 5)
                {
                    setTexts(getString(3), getString(4));
                }
                else
                {
                    setTexts(getString(3), null);
                }
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 5, 2);

            if (menuResult == -1 && previousMenuId == 5)
            {
                focusedItem = menuResult;
                nextMenuId = 5;
            }
            else if ((menuResult & 0x80) == 0)
            {
                language = (byte)(menuResult & 0x7f);
                loadLanguage(language);

                if (previousMenuId == 5)
                {
                    nextMenuId = 5;
                }
                else
                {
                    nextMenuId = 14;
                }

                saveSettings();
            }
        }
        else if (menuId == 14)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), null);
                // The cursor is stored one above soundVolume and read back one below, keeping the
                // two in step.
                menuSelections[14] = soundVolume + 1;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(5), 0, getMenuList(5).length, 2);

            if ((menuResult & 0x80) == 0)
            {
                soundVolume = selection - 1;
                nextMenuId = 2;
                saveSettings();
            }
        }
        else if (menuId == 3)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                unloadImage(26);
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(0), 0, getMenuList(0).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                nextMenuId = 2;
            }
            else if (menuResult == 0)
            {
                nextMenuId = 4;
            }
            else if (menuResult == 2)
            {
                nextMenuId = 6;
            }
            else if (menuResult == 1)
            {
                nextMenuId = 5;
            }
            else if (menuResult == 3)
            {
                textList = 7;
                nextMenuId = 12;
            }
            else if (menuResult == 4)
            {
                // confirmTarget carries the screen that opens if the confirm dialog (8) is
                // accepted.
                menuText[0] = getString(65600);
                nextMenuId = 8;
                confirmTarget = 15;
            }
        }
        else if (menuId == 4)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(1), 0, getMenuList(1).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                nextMenuId = 3;
            }
            else if (menuResult == 0)
            {
                gameMode = 0;
                nextMenuId = 18;
            }
            else if (menuResult == 1)
            {
                gameMode = 1;
                nextMenuId = 19;
            }
            else if (menuResult == 2)
            {
                nextMenuId = 7;
            }
        }
        else if (menuId == 8)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(5), getString(6));
                menuSelections[menuId] = 0;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 1, 1);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                // The confirm dialog returns to its caller on back; on accept it opens the id left
                // in confirmTarget.
                nextMenuId = previousMenuId;
            }
            else if (menuResult == 0)
            {
                if (previousMenuId == 16)
                {
                    releaseResources();
                    acquireImage(25);
                    acquireImage(27);
                    setTexts(null, null);
                }

                nextMenuId = confirmTarget;
            }
        }
        else if (menuId == 21)
        {
            if (animFrame == 0)
            {
                setTexts(getString(3), null);
            }

            menuResult = handleNameInput(nameChars, 3);

            if ((menuResult & 0x80) == 0)
            {
                menuTop = 6;
                createItemImage(bufferGraphics, 65593, 0, menuTop + 2, 1, 120, 130);
                nextItemFlags |= 1;
                int rowY = itemPositions[1] + imageSizes[1] + 10;
                menuText[1] = inputText;
                createItemImage(bufferGraphics, 65565, 1, rowY, 1, 120, 130);
                itemPositions[2] = 32;
                createFocusImage();
                menuReady = 1;
            }

            drawMenuItem(0);
            drawScoreRow(results[(playerEntry << 1) + 1], results[playerEntry << 1], itemPositions[1] + imageSizes[1] + 10, 0, images[1]);

            if (menuPhase == 1 && (animFrame & 0x2) == 2)
            {
                currentFont = Font.getFont(0, 0, 0);
                bufferGraphics.setFont(currentFont);
                int stringWidth = currentFont.stringWidth(inputText.toString());
                int stringWidth1 = currentFont.stringWidth(inputText.toString().substring(0, nameCursor));
                int height = images[1].getHeight();

                if (height < 25)
                {
                    height = 25;
                }

                height += 2;
                int textY = itemPositions[3] + (height - images[1].getHeight() >> 1);
                // The caret sits at the prefix width plus the left edge of the text centred in
                // item 1. For example, a slot 100 wide, text 30 wide, prefix 10 and x 32 give 10 +
                // 35 + 32 - 1 = 76. nameCursor must be below the text length.
                int caretX = stringWidth1 + ((imageSizes[2] - stringWidth >> 1) + itemPositions[2] - 1);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(caretX - 1, textY, currentFont.stringWidth(inputText.toString().substring(nameCursor, nameCursor + 1)) + 2, imageSizes[3] - 2);
            }

            // Insert the entered name and score into the three-entry table of the current page
            if (menuResult == 1)
            {
                int base = trackIndex * 3;
                byte insertAt = 0;
                byte scan;

                for (scan = 0; scan < 3; scan++)
                {
                    if (playerTime < bestTimes[base + scan << 1])
                    {
                        insertAt = scan;
                        break;
                    }
                }

                for (int r = 2; r != scan; r--)
                {
                    for (int c = 0; c < 3; c++)
                    {
                        bestNames[base + r][c] = bestNames[base + r - 1][c];
                    }

                    bestTimes[base + r << 1] = bestTimes[base + r - 1 << 1];
                    bestTimes[(base + r << 1) + 1] = bestTimes[(base + r - 1 << 1) + 1];
                }

                for (int ch = 0; ch < 3; ch++)
                {
                    nameChars[ch] = inputText.charAt(ch);
                    bestNames[base + insertAt][ch] = nameChars[ch];
                }

                bestTimes[base + insertAt << 1] = playerTime;
                bestTimes[(base + insertAt << 1) + 1] = playerDriver;
                saveSettings();
                nextMenuId = 22;
            }
        }
        else if (menuId == 27)
        {
            // One-frame hop: it returns to 24 so that screen is entered afresh with the textList
            // set just before.
            nextMenuId = 24;
        }
        else if (menuId == 24)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), null);
                menuSelections[menuId] = -1;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(textList), 0, 1, 1);

            if (menuResult == 0 || (keysPressed & 0x10) != 0)
            {
                if (textList == 9)
                {
                    nextMenuId = 6;
                }
                else if (textList == 13)
                {
                    cupComplete = 0;

                    // Winning the highest unlocked cup unlocks the next one. unlockedCups stops
                    // growing at 3, where cupComplete marks the whole set as done.
                    if (currentCup == unlockedCups)
                    {
                        unlockedCups++;

                        if (unlockedCups == 3)
                        {
                            cupComplete = 1;
                        }

                        menuText[0] = new StringBuffer();

                        if (cupComplete == 0)
                        {
                            menuText[0].append((Object)getString(65589)).append("@").append((Object)getString(65591)).append("@");
                        }

                        menuText[0].append((Object)getString(65592));
                        // Showing the new message needs this screen again with textList 16. A
                        // switch only starts when nextMenuId differs from menuId, so the route goes
                        // through menu 27, which hops straight back to 24.
                        textList = 16;
                        nextMenuId = 27;
                        saveSettings();
                    }
                    else
                    {
                        nextMenuId = 3;
                    }
                }
                else if (cupComplete == 1)
                {
                    // After the textList 16 message, a completed set goes to the final screen 13;
                    // otherwise the flow returns to the main menu.
                    nextMenuId = 13;
                }
                else
                {
                    nextMenuId = 3;
                }
            }
        }
        else if (menuId == 15)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(null, null);
                screenShownAt = System.currentTimeMillis();
                splashScreen = 0;
                int textY = 17;
                bufferGraphics.setClip(0, 0, 130, 115);
                setViewport(0, 0, 130, 115);

                if (unlockedCups == 3)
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
            // sets midlet.appState to 0.
            if (System.currentTimeMillis() - screenShownAt >= 2000L)
            {
                if (splashScreen == 0)
                {
                    animFrame = 1;
                    setTexts(null, getString(2));
                    splashScreen++;
                }

                if (keysPressed == 0x80)
                {
                    midlet.appState = 0;
                }
            }
        }
        else if (menuId == 26)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                acquireImage(25);
                acquireImage(27);
            }

            if (gameMode == 0)
            {
                int weight = 4;
                int total = 0;

                for (int idx = 0; idx < 4; idx++)
                {
                    // Places are stored relative to playerDriver. pos is the id minus playerDriver,
                    // wrapped into 0..3, so points[0] always belongs to playerDriver's own entry.
                    // For example, playerDriver 2 and id 1 give -1, which is stored at 3. The
                    // weight halves each place, so the places score 4, 2, 1 and 0.
                    int pos = results[idx << 1] - playerDriver;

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
                        if (points[standings[p]] < points[standings[p + 1]])
                        {
                            standings[p] ^= standings[p + 1];
                            standings[p + 1] ^= standings[p];
                            standings[p] ^= standings[p + 1];
                            swapped = 1;
                        }
                    }
                }
            }

            playerTime = 0;

            // Finds the entry whose id is playerDriver. If none matches, playerTime stays 0 and
            // playerEntry keeps its old value.
            for (int s = 0; s < 4; s++)
            {
                if (playerDriver == results[s * 2 + 0])
                {
                    playerEntry = s;
                    playerTime = results[s * 2 + 1];
                }
            }

            int base = trackIndex * 3;

            // Beating the third entry of this track's table leads to name entry (21), otherwise
            // straight to the results (22). Both menuId and nextMenuId change together, so the
            // screen switches at once: there is no exit phase and animFrame is not reset.
            if (playerTime < bestTimes[base + 2 << 1])
            {
                menuId = 21;
                nextMenuId = 21;
            }
            else
            {
                menuId = 22;
                nextMenuId = 22;
            }
        }
        else if (menuId == 23)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(7));
                menuText[0] = new StringBuffer().append((Object)getString(65537)).append(" ").append(currentCup + 1);

                // cupRace -1 marks the first standings of a new cup, as set when a cup is
                // chosen in menu 18. Points are cleared and the rank order becomes 0..3.
                if (cupRace == -1)
                {
                    for (int s = 0; s < 4; s++)
                    {
                        points[s] = 0;
                        standings[s] = s;
                    }
                }

                for (int s = 0; s < 4; s++)
                {
                    menuText[1 + s] = new StringBuffer().append(points[standings[s]]).append(" ").append((Object)getString(65604));
                }

                rowIconBase = 0x190009;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 5, 1);

            if (menuResult == -1)
            {
                menuText[0] = getString(65598);
                nextMenuId = 8;
                confirmTarget = 3;
            }
            else if ((menuResult & 0x80) == 0)
            {
                selection = -1;

                // Races 0, 1 and 2 make up a cup. After the third race, first place held by entry
                // 0 (playerDriver's own) gives textList 13; any other winner gives 12.
                if (cupRace == 2)
                {
                    if (standings[0] == 0)
                    {
                        textList = 13;
                        nextMenuId = 24;
                    }
                    else
                    {
                        textList = 12;
                        nextMenuId = 24;
                    }
                }
                else
                {
                    cupRace++;
                    nextMenuId = 25;
                }
            }
        }
        else if (menuId == 22)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), null);
                menuTop = 6;
                createItemImage(bufferGraphics, 65541, 0, menuTop + 2, 1, 120, 130);
                menuReady = 1;
                scrollOffset = 0;
            }

            drawMenuItem(0);
            int rowY = itemPositions[1] + imageSizes[1] + 10;

            for (int s = 0; s < 4; s++)
            {
                int hit = 0;

                if (results[s << 1] == playerDriver)
                {
                    hit++;
                }

                drawScoreRow(results[(s << 1) + 1], results[s << 1], rowY + scrollOffset, hit, null);
                rowY += 28;
            }

            if (rowY + scrollOffset > 115)
            {
                drawSprite(118, 105, 0x180006, bufferGraphics, screenGraphics);

                if (keysNow == 8)
                {
                    scrollOffset -= 2;
                }
            }

            if (scrollOffset < 0)
            {
                drawSprite(118, itemPositions[1] + imageSizes[1] + 10, 0x180005, bufferGraphics, screenGraphics);

                if (keysNow == 4)
                {
                    scrollOffset += 2;
                }
            }

            if (keysPressed == 0x10)
            {
                if (gameMode == 0)
                {
                    nextMenuId = 23;
                }
                else
                {
                    nextMenuId = 7;
                }
            }
        }
        else if (menuId == 13)
        {
            cupComplete = 0;

            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), null);
                bufferGraphics.setClip(0, 0, 130, 115);
                setViewport(0, 0, 130, 115);
                bufferGraphics.setColor(0x83470);
                bufferGraphics.fillRect(0, 0, 130, 115);
                drawSprite(65, 57, 0x1d0000, bufferGraphics, screenGraphics);
            }

            if ((keysPressed & 0x10) != 0)
            {
                nextMenuId = 3;
            }
        }
        else if (menuId == 16)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(4));
                confirmTarget = 0;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(14), 0, getMenuList(14).length, 2);

            if (menuPhase == 0)
            {
            }

            if (menuResult == -1)
            {
                nextMenuId = 0;
            }
            else if (menuResult == 0)
            {
                setTexts(null, getString(4));
                nextMenuId = 0;
            }
            else if (menuResult == 1)
            {
                // Restart starts the race here; on arriving at menu 0 from 16 the second call
                // is skipped.
                startRace(trackIndex, playerDriver, playerKart, trackCup);
                nextMenuId = 0;
                setTexts(null, getString(4));
            }
            else if (menuResult == 2)
            {
                if (gameMode == 0)
                {
                    menuText[0] = getString(65598);
                }
                else
                {
                    menuText[0] = getString(65599);
                }

                nextMenuId = 8;
                confirmTarget = 3;
            }
            else if (menuResult == 3)
            {
                menuText[0] = getString(65600);
                nextMenuId = 8;
                confirmTarget = 15;
            }
        }
        else if (menuId == 5)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(3), 0, getMenuList(3).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                nextMenuId = 3;
            }
            else if (menuResult == 0)
            {
                nextMenuId = 10;
            }
            else if (menuResult == 1)
            {
                nextMenuId = 11;
            }
        }
        else if (menuId == 6)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(4));
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(2), 0, getMenuList(2).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                nextMenuId = 3;
            }
            else if (menuResult == 0)
            {
                textList = 6;
                nextMenuId = 9;
            }
            else if (menuResult == 1)
            {
                textList = 8;
                nextMenuId = 9;
            }
        }
        else if (menuId == 11)
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                setTexts(getString(3), getString(4));
                menuSelections[11] = soundVolume;
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(15), 0, getMenuList(15).length, 2);

            if (menuResult == -1)
            {
                focusedItem = menuResult;
                nextMenuId = 5;
            }
            else if ((menuResult & 0x80) == 0)
            {
                soundVolume = selection;
                nextMenuId = 5;
                saveSettings();
            }
        }
        else if (menuId != 9 && menuId != 12)
        {
            if (menuId == 18)
            {
                if (animFrame == 0 && menuPhase == 0)
                {
                    setTexts(getString(3), getString(4));
                    shownListCursor = -1;
                    listCursor = 0;
                    lockShake = 0;
                }

                if (listCursor != shownListCursor)
                {
                    menuText[0] = new StringBuffer().append((Object)getString(65537)).append(" ").append(listCursor + 1);
                    createItemImage(bufferGraphics, 65564, 0, itemPositions[1], 1, 120, 130);
                    shownListCursor = listCursor;
                }

                menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 1, 1);
                lockShakeY = 0;
                lockShakeX = 0;

                if (lockShake != 0)
                {
                    lockShake--;
                    lockShakeX = jitterRandom.nextInt() % 2;
                    lockShakeY = jitterRandom.nextInt() % 2;
                }

                int baseY = menuOrigin[1] + imageSizes[1] + (115 - (itemPositions[1] + imageSizes[1]) >> 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);

                if (menuPhase == 1)
                {
                    int pal = 0x180000;
                    drawSprite(16 + (animFrame >> 2 & 1) * 2, baseY, pal + 2, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, baseY, pal, bufferGraphics, screenGraphics);
                }

                baseY -= 12;
                drawSprite(lockShakeX + baseX - 17, lockShakeY + baseY, 0x190004 + listCursor % 3, bufferGraphics, screenGraphics);

                if (listCursor > unlockedCups)
                {
                    drawSprite(lockShakeX + baseX - 17, lockShakeY + baseY, 0x190007, bufferGraphics, screenGraphics);
                    baseY += 12;
                    drawSprite(baseX, baseY, 0x180007 + (animFrame >> 2 & 1), bufferGraphics, screenGraphics);
                }
                else
                {
                    drawSprite(lockShakeX + baseX, lockShakeY + baseY + 12, 0x190008, bufferGraphics, screenGraphics);
                }

                shownListCursor = listCursor;

                if ((keysPressed & 0x1) != 0)
                {
                    lockShake = 0;
                    listCursor--;

                    if (listCursor < 0)
                    {
                        listCursor = 2;
                    }
                }
                else if ((keysPressed & 0x2) != 0)
                {
                    lockShake = 0;
                    listCursor = (listCursor + 1) % 3;
                }

                if (menuResult == -1)
                {
                    focusedItem = menuResult;
                    nextMenuId = 4;
                }
                else if (menuResult == 0)
                {
                    if (listCursor > unlockedCups)
                    {
                        lockShake = 10;
                    }
                    else
                    {
                        currentCup = listCursor;
                        cupRace = -1;
                        nextMenuId = 20;
                    }
                }
            }
            else if (menuId == 19)
            {
                if (animFrame == 0 && menuPhase == 0)
                {
                    setTexts(getString(3), getString(4));
                    shownListCursor = -1;
                    listCursor = 0;
                }

                // listCursor is a track index: dividing by 3 gives the cup and the remainder
                // gives the track within it. For example, 7 is cup 2, shown as track 2 + 1 = 3.
                int sub = listCursor % 3;
                trackCup = listCursor / 3;

                if (listCursor != shownListCursor)
                {
                    menuText[0] = new StringBuffer().append((Object)getString(65601 + trackCup)).append(" ").append(sub + 1);
                    createItemImage(bufferGraphics, 65564, 0, itemPositions[1], 1, 120, 130);
                    shownListCursor = listCursor;
                }

                menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 1, 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);
                int baseY = menuOrigin[1] + imageSizes[1] + (115 - (menuOrigin[1] + imageSizes[1]) >> 1);

                if (menuPhase == 1)
                {
                    int pal = 0x180000;
                    drawSprite(16 + (animFrame >> 2 & 1) * 2, baseY, pal + 2, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, baseY, pal, bufferGraphics, screenGraphics);
                }

                baseY -= 12;
                drawSprite(baseX - 17, baseY, 0x190004 + trackCup, bufferGraphics, screenGraphics);

                if (menuPhase == 1)
                {
                    int cnt;

                    // Three tracks are unlocked per cup up to unlockedCups, and all nine when
                    // unlockedCups is 3. For example, unlockedCups 1 allows indexes 0..5, wrapping
                    // at both ends.
                    if (unlockedCups == 3)
                    {
                        cnt = 9;
                    }
                    else
                    {
                        cnt = 3 * (unlockedCups + 1);
                    }

                    if (keysPressed == 1)
                    {
                        listCursor--;

                        if (listCursor < 0)
                        {
                            listCursor = cnt - 1;
                        }
                    }
                    else if (keysPressed == 2)
                    {
                        listCursor = (listCursor + 1) % cnt;
                    }
                }

                if (menuResult == -1)
                {
                    focusedItem = menuResult;
                    nextMenuId = 4;
                }
                else if (menuResult == 0)
                {
                    trackIndex = listCursor;
                    nextMenuId = 20;
                }
            }
            else if (menuId == 25)
            {
                if (animFrame == 0 && menuPhase == 0)
                {
                    setTexts(getString(3), null);
                    trackCup = currentCup;
                    menuText[0] = new StringBuffer().append((Object)getString(65601 + trackCup)).append(" ").append(cupRace + 1);
                }

                menuResult = updateMenu(bufferGraphics, getMenuList(16), 0, 1, 1);

                if (menuPhase != 2)
                {
                    int baseY = itemPositions[1] + imageSizes[1] + (115 - (itemPositions[1] + imageSizes[1]) >> 1);
                    baseY -= 12;
                    drawSprite(48, baseY, 0x190004 + trackCup, bufferGraphics, screenGraphics);
                }

                if ((menuResult & 0x80) == 0)
                {
                    trackIndex = currentCup * 3 + cupRace;
                    nextMenuId = 0;
                }
            }
            else if (menuId == 20)
            {
                if (animFrame == 0 && menuPhase == 0)
                {
                    setTexts(getString(3), getString(4));
                    listCursor = 0;
                    shownListCursor = 0;
                    playerDriver = -1;
                    playerEntry = 0;
                    listCursor = 0;
                    playerKart = 0;
                    focusedItem = -1;
                    selection = 0;
                    menuReady = 1;
                    menuTop = 6;
                    statBars[2] = 0;
                    statBars[1] = 0;
                    statBars[0] = 0;
                }

                int changed = 0;

                // On this screen selection is the selected row: 0 edits playerEntry and 1 edits
                // playerKart. A change on the current row marks the header text for rebuilding.
                if (selection == 0)
                {
                    if (playerDriver != playerEntry)
                    {
                        playerDriver = playerEntry;
                        changed = 1;
                    }
                }
                else if (selection == 1)
                {
                    if (playerKart != listCursor)
                    {
                        playerKart = listCursor;
                        changed = 1;
                    }
                }

                if (menuPhase == 1)
                {
                    if (keysPressed == 4)
                    {
                        selection--;

                        if (selection < 0)
                        {
                            selection = 0;
                        }
                    }
                    else if (keysPressed == 8)
                    {
                        selection++;

                        if (selection == 2)
                        {
                            selection = 1;
                        }

                        // Row 1 is only reachable once a further cup is unlocked; with unlockedCups
                        // 0 the cursor stays on row 0.
                        if (selection == 1 && unlockedCups == 0)
                        {
                            selection = 0;
                        }
                    }
                    else if (keysPressed == 0x10)
                    {
                        // Fire on row 0 moves to row 1 when that row exists; otherwise it
                        // confirms. With gameMode 0 the standings come first, and with the other
                        // gameMode the game starts through menu 0.
                        if (selection == 0 && unlockedCups != 0)
                        {
                            selection++;
                        }
                        else
                        {
                            focusedItem = 2;

                            if (gameMode == 0)
                            {
                                nextMenuId = 23;
                            }
                            else
                            {
                                nextMenuId = 0;
                            }
                        }
                    }

                    // lastSelection holds last frame's row, because it follows selection when no
                    // switch is pending, so moving between rows also rebuilds the header.
                    if (lastSelection != selection)
                    {
                        changed = 1;
                    }
                }

                if (changed == 1)
                {
                    if (selection == 0)
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65584 + playerEntry));
                    }
                    else if (selection == 1)
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65594 + playerKart));
                    }
                    else
                    {
                        menuText[0] = new StringBuffer().append((Object)getString(65536));
                    }

                    maxItemWidth = 0;
                    maxItemHeight = 0;
                    createItemImage(bufferGraphics, 65564, 0, 2 + menuTop, 1, 120, 130);
                    createFocusImage();
                }

                drawMenuItem(0);
                // 131072 is 0x20000, so each playerKart step moves the sprite id up by 2 in its
                // upper half.
                int frame = 1 + playerKart * 131072;
                int barX = 31;
                int barY = menuOrigin[1] + imageSizes[1] + 8;

                if (menuPhase == 1)
                {
                    for (int ch = 0; ch < 3; ch++)
                    {
                        bufferGraphics.setColor(0xff00ff << (ch << 3));
                        int lvl = playerKart;
                        // playerKart is at most unlockedCups, so the index stays within 0..11 of
                        // the twelve-entry table. For example, an entry of 2 gives a bar length of
                        // 19 / 2 = 9.
                        int target = 19 / kartStats[lvl * 3 + ch];
                        statBars[ch] += target - statBars[ch] >> 1;
                        bufferGraphics.fillRect(barX + 1, barY + 5 + 1, statBars[ch], 4);
                        drawSprite(barX, barY, 0x190000 + ch, bufferGraphics, screenGraphics);
                        drawSprite(barX, barY, 0x190003, bufferGraphics, screenGraphics);
                        barX = barX + 21 + 2;
                    }
                }

                int y = barY + 8 + (115 - (barY + 8) >> 1);
                int baseX = menuOrigin[0] + (imageSizes[0] >> 1);
                y += 24;
                int pick = playerEntry * 131072;
                drawSprite(baseX - getFrameWidth(frame) / 3, y + jitterRandom.nextInt() % 2, 0x80003 + pick, bufferGraphics, screenGraphics);
                int offY1 = jitterRandom.nextInt() % 2;
                int offY2 = jitterRandom.nextInt() % 2;
                drawSprite(baseX, y + offY1, frame - 1, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY1, frame - 1 + 4, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY2, frame, bufferGraphics, screenGraphics);
                drawSprite(baseX, y + offY2, frame + 4, bufferGraphics, screenGraphics);

                if (menuPhase == 1)
                {
                    if (selection == 0)
                    {
                        y -= 34;
                    }
                    else if (selection == 1)
                    {
                        y -= 12;
                    }

                    drawSprite(16 + (animFrame >> 2 & 1) * 2, y, 0x180002, bufferGraphics, screenGraphics);
                    drawSprite(114 - (animFrame >> 2 & 1) * 2, y, 0x180000, bufferGraphics, screenGraphics);
                }

                if (selection == 0)
                {
                    if (keysPressed == 1)
                    {
                        // playerEntry cycles through 0..3 in both directions.
                        playerEntry--;

                        if (playerEntry < 0)
                        {
                            playerEntry = 3;
                        }
                    }
                    else if (keysPressed == 2)
                    {
                        playerEntry++;

                        if (playerEntry == 4)
                        {
                            playerEntry = 0;
                        }
                    }
                }
                else if (selection == 1)
                {
                    shownListCursor = listCursor;

                    if ((keysPressed & 0x1) != 0)
                    {
                        listCursor--;

                        if (listCursor < 0)
                        {
                            // The selection wraps within 0..unlockedCups, matching the unlocked
                            // choices.
                            listCursor = unlockedCups;
                        }
                    }
                    else if ((keysPressed & 0x2) != 0)
                    {
                        listCursor = (listCursor + 1) % (unlockedCups + 1);
                    }
                }

                if (keysPressed == 0x80)
                {
                    focusedItem = menuResult;
                    nextMenuId = previousMenuId;
                }
            }
            else if (menuId == 7)
            {
                if (animFrame == 0 && menuPhase == 0)
                {
                    setTexts(null, getString(4));
                    shownListCursor = -1;
                    listCursor = 0;
                    menuReady = 0;
                    itemCount = 0;
                    scrollOffset = 0;

                    if (previousMenuId == 22)
                    {
                        listCursor = trackIndex;
                    }
                }

                int sub = listCursor % 3;
                trackCup = listCursor / 3;

                // The page header and its three entries are rendered one per frame
                if (listCursor != shownListCursor)
                {
                    // itemCount counts build steps, one image per frame. Step 0 drops all 16 images
                    // and runs a collection before the new page's images are created. Steps 1 to 3
                    // each build one entry name; after step 3 the rows are drawn and menuReady
                    // lets input through.
                    if (itemCount == 0)
                    {
                        for (int s = 0; s < 16; s++)
                        {
                            images[s] = null;
                        }

                        System.gc();
                        menuText[0] = new StringBuffer().append((Object)getString(65601 + trackCup)).append(" ").append(sub + 1);
                        menuTop = 6;
                    }
                    else
                    {
                        int base = listCursor * 3;
                        // Entry itemCount - 1 of this page; each name is three chars.
                        menuText[itemCount] = new StringBuffer().append(bestNames[base + itemCount - 1][0]).append(bestNames[base + itemCount - 1][1]).append(bestNames[base + itemCount - 1][2]);
                    }

                    nextItemFlags |= 1;
                    createItemImage(bufferGraphics, 65564 + itemCount, itemCount, menuTop + 2, 1, 120, 130);
                    itemCount++;

                    if (itemCount == 4)
                    {
                        createFocusImage();
                        shownListCursor = listCursor;
                        menuReady = 1;
                    }
                }

                int listY = 0;

                if (menuReady == 1)
                {
                    listY = itemPositions[1] + imageSizes[1] + 10;
                    int base = listCursor * 3;

                    for (int s = 0; s < 3; s++)
                    {
                        drawScoreRow(bestTimes[base + s << 1], bestTimes[(base + s << 1) + 1], listY + scrollOffset, 0, images[s + 1]);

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

                if (menuPhase == 1)
                {
                    drawSprite(12 + (animFrame >> 2 & 1), scrollOffset + itemPositions[1] + 4, 0x180002, bufferGraphics, screenGraphics);
                    drawSprite(118 - (animFrame >> 2 & 1), scrollOffset + itemPositions[1] + 4, 0x180000, bufferGraphics, screenGraphics);
                    int slots;

                    if (unlockedCups == 3)
                    {
                        slots = 9;
                    }
                    else
                    {
                        slots = 3 * (unlockedCups + 1);
                    }

                    // Changing page clears menuReady and itemCount, so the page is rebuilt over the
                    // next four frames.
                    if (keysPressed == 1)
                    {
                        menuReady = 0;
                        itemCount = 0;
                        listCursor--;

                        if (listCursor < 0)
                        {
                            listCursor = slots - 1;
                        }
                    }
                    else if (keysPressed == 2)
                    {
                        menuReady = 0;
                        itemCount = 0;
                        listCursor = (listCursor + 1) % slots;
                    }

                    // While rows extend below y 115, keysNow 8 scrolls them up 2 px per frame;
                    // keysNow 4 scrolls back while the offset is negative.
                    if (listY + scrollOffset > 115)
                    {
                        drawSprite(118, 105, 0x180006, bufferGraphics, screenGraphics);

                        if (keysNow == 8)
                        {
                            scrollOffset -= 2;
                        }
                    }

                    if (scrollOffset < 0)
                    {
                        drawSprite(118, itemPositions[1] + imageSizes[1] + 10, 0x180005, bufferGraphics, screenGraphics);

                        if (keysNow == 4)
                        {
                            scrollOffset += 2;
                        }
                    }
                }

                if (keysPressed == 0x80)
                {
                    focusedItem = menuResult;
                    nextMenuId = 4;
                }
            }
        }
        else
        {
            if (animFrame == 0 && menuPhase == 0)
            {
                if (textList == 8)
                {
                    setTexts(getString(3), null);
                }
                else
                {
                    setTexts(null, getString(4));
                }

                menuSelections[menuId] = -1;
            }

            if (textList == 7)
            {
                menuText[0] = new StringBuffer().append("Crash Racing");
                menuText[1] = new StringBuffer().append("1.5.6");
            }

            menuResult = updateMenu(bufferGraphics, getMenuList(textList), 0, 1, 1);

            if (textList == 8)
            {
                // On this box, result 1 advances to textList 9 and shows it through 24, whose
                // confirm returns to 6.
                if (menuResult == 1)
                {
                    textList++;
                    nextMenuId = 24;
                }
            }
            else if (menuResult == -1)
            {
                focusedItem = menuResult;

                if (menuId == 12)
                {
                    nextMenuId = 3;
                }
                else
                {
                    nextMenuId = previousMenuId;
                }
            }
        }

        // Finish the transition to the next screen
        if (menuPhase == 2)
        {
            scrollOffset >>= 1;

            if (animFrame == 5)
            {
                scrollOffset = 0;
                menuReady = 0;
                // previousMenuId remembers the screen just left. Back actions and the checks for 5,
                // 16 and 22 rely on it.
                previousMenuId = menuId;
                menuId = nextMenuId;
                animFrame = 0;
                menuPhase = 0;
                itemCount = 0;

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
            layoutFlags = 1024;
            drawBackground(clipH2);
            bufferGraphics.setClip(0, 0, 130, 130);
            setViewport(0, 0, 130, 130);
            playingStream = -1;
            releaseImages();

            // Coming from the pause menu (16) resumes play: slots 25 and 27 stay held and no new
            // race starts, since a restart from 16 has already called startRace.
            if (previousMenuId != 16)
            {
                setTexts(null, null);
                unloadImage(25);
                unloadImage(27);
            }
            else
            {
                setTexts(null, getString(0));
            }

            if (previousMenuId != 16)
            {
                startRace(trackIndex, playerDriver, playerKart, trackCup);
            }
        }
        else if (nextMenuId != menuId)
        {
            // A screen leaves by setting nextMenuId to another id. Its cursor is stored here so the
            // screen reopens on the same item.
            menuSelections[menuId] = selection;

            if (menuPhase != 2)
            {
                menuPhase = 2;
                animFrame = 0;
            }
        }
        else if (selection != lastSelection)
        {
            lastSelection = selection;
        }
    }


    public int cosine(int angle) {
        int result = 0;
        // sineTable must already hold the table loaded by initRace; an entry of 100 yields
        // 65500.
        result = (sineTable[angle + 0x80 & 0xFF]);
        if (angle > 128 && angle < 384) {
            result = -result;
        }
        return result * 655;
    }


    public int sine(int angle) {
        int result = 0;
        result = (sineTable[angle & 0xFF]);
        if (angle > 256) {
            result = -result;
        }
        return result * 655;
    }


    public void initRace(int driver, int kart) {
        steerSteps = new int[8];
        speedTable = new int[80];

        InputStream is = getResourceStream("D2");
        skipBytes(is, 7013);
        readInts(is, steerSteps, 0, 8);
        readInts(is, speedTable, 0, 80);
        closeStream(is);
        carStates = new int[NUM_CAR_STATES * NUM_CARS];
        carOrder = new int[4];

        is = getResourceStream("D2");
        skipBytes(is, 7365);
        readBytes(is, sineTable, 0, 256);
        closeStream(is);
        raceLoadProgress++;
        int rndX = -trackWidth / 4;
        // trackLength must be nonzero or the remainder throws ArithmeticException.
        int rndY = (trackPos + 768) % trackLength;
        itemRoulette = 0;
        nearestCar = 0;
        for (int i = 0; i < NUM_CARS; i++) {
            int base = i * NUM_CAR_STATES;
            carStates[base + 24] = 0;
            carStates[base + 21] = 0;
            carStates[base + 18] = 0;
            carStates[base + 17] = 0;
            carStates[base + 16] = 0;
            carStates[base + 15] = 0;
            carStates[base + 14] = 0;
            carStates[base + 13] = 0;
            carStates[base + 11] = 0;
            carStates[base + 10] = 0;
            carStates[base + 9] = 0;
            carStates[base + 8] = 0;
            carStates[base + 7] = 0;
            carStates[base + 4] = 0;
            carStates[base + 3] = 0;
            carStates[base + 1] = 0;
            carStates[base + 0] = 0;
            carStates[base + 2] = i;
            carStates[base + 12] = -100;
            carStates[base + 22] = -1;
            carStates[base + 20] = 0x8000;
            carStates[base + 6] = -1;
            carStates[base + 5] = -1;
        }
        for (int i = 0; i < 4; i++) {
            carOrder[i] = 3 - i;
            int base = i * NUM_CAR_STATES;
            carStates[base + 24] = 3 - i;
            carStates[base + 0] = driver;
            carStates[base + 1] = kart;
            carStates[base + 3] = rndX << 8;
            carStates[base + 6] = rndY;
            // Adding trackCurves.length << 16 before the remainder keeps slot 5 non-negative
            // unless slot 6 is below minus that amount.
            carStates[base + 5] = (carStates[base + 6] + (trackCurves.length << 16)) % (trackCurves.length << 16);
            rndX += trackWidth / 2;
            if (rndX > trackWidth / 2) {
                rndX = -trackWidth / 4;
                rndY += 0x1000;
            }
            driver = (driver + 1) % 4;
            kart = (kart + 1) % 4;
        }
        raceLoadProgress++;
        acquireImage(1);
        raceLoadProgress++;
        acquireImage(3);
        raceLoadProgress++;
        acquireImage(5);
        raceLoadProgress++;
        acquireImage(7);
        raceLoadProgress++;
        acquireImage(9);
        raceLoadProgress++;
        acquireImage(11);
        raceLoadProgress++;
        acquireImage(13);
        raceLoadProgress++;
        acquireImage(15);
    }


    public void checkCarPair(int carIdA, int carIdB) {
        int baseA = carIdA * NUM_CAR_STATES;
        int baseB = carIdB * NUM_CAR_STATES;
        if (carStates[baseA + 2] != carIdA
                || carStates[baseA + 12] != 0
                || (carStates[baseA + 20] & 0x200e0) != 0
                || carStates[baseB + 2] != carIdB
                || carStates[baseB + 12] != 0
                || (carStates[baseB + 20] & 0x200e0) != 0) {
            return;
        }
        int dx = carStates[baseB + 6] - carStates[baseA + 6] >> 8;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = carStates[baseB + 3] - carStates[baseA + 3] >> 8;
        if (dy < 0) {
            dy = -dy;
        }
        if (carIdB == 0) {
            if (dx < 8 && dy < 200) {
                // Upper byte holds the nearest car id, lower 24 bits its squared distance
                int dist2 = dx * dx + dy * dy;
                if (nearestCar == 0 || (nearestCar & 0xFFFFFF) > dist2) {
                    nearestCar = carIdA << 24 | dist2;
                }
            } else if (dx > 12 || dy > 220) {
                if (nearestCar >> 24 == carIdA) {
                    nearestCar = 0;
                }
            }
        } else if (dx < 8 && dy < 200) {
            if (raceTick > 800
                    && carStates[baseA + 24] != 0
                    && carStates[baseB + 24] != 0) {
                pairCars(carIdA, carIdB);
                if (nearestCar >> 24 == carIdA || nearestCar >> 24 == carIdB) {
                    nearestCar = 0;
                }
            }
        }
    }


    public void pairCars(int carIdA, int carIdB) {
        int baseA = carIdA * NUM_CAR_STATES;
        int baseB = carIdB * NUM_CAR_STATES;
        carStates[baseA + 2] = carIdB;
        carStates[baseB + 2] = carIdA;
        carStates[baseB + 12] = carStates[baseA + 12] = 100;
        carStates[baseB + 11] = carStates[baseA + 11] = 0;
        carStates[baseB + 13] = carStates[baseA + 13] = 0;
        carStates[baseA + 20] &= 0xFFFFF7FF;
        carStates[baseB + 20] &= 0xFFFFF7FF;
        if (carIdA != 0) {
            carStates[baseA + 21] = 0;
        }

        carStates[baseB + 21] = 0;
        if (carIdA == 0) {
            introTick = 0;
        }
    }


    public int splitCars(int carId) {
        int base = carId * NUM_CAR_STATES;
        int partnerId = carStates[base + 2];
        int partnerBase = partnerId * NUM_CAR_STATES;
        carStates[partnerBase + 12] = carStates[base + 12] = -100;
        carStates[base + 2] = carId;
        carStates[partnerBase + 2] = partnerId;
        carStates[partnerBase + 6] = carStates[base + 6];
        carStates[partnerBase + 5] = carStates[base + 5];
        carStates[partnerBase + 10] = carStates[base + 10];
        carStates[partnerBase + 16] = carStates[base + 16];
        carStates[partnerBase + 17] = carStates[base + 17];
        carStates[partnerBase + 18] = carStates[base + 18];
        carStates[partnerBase + 24] = carStates[base + 24];
        carStates[base + 20] &= 0xFFFFBFFF;
        carStates[partnerBase + 20] &= 0xFFFFBFFF;
        int newX = carStates[base + 3];
        if (newX < 0) {
            newX += 0x5700;
        } else {
            newX -= 0x5700;
        }
        carStates[partnerBase + 3] = newX;
        if (carId == 0) {
            nearestCar = 0;
            carStates[20] |= 256;
        }
        return partnerBase;
    }


    public void markCarDone(int carId) {
        int base = carId * NUM_CAR_STATES;
        if (carStates[base + 13] == 0) {
            if (carId == 0) {
                carStates[base + 20] |= 0x180;
                nearestCar = 0;
            } else if (nearestCar >> 24 == carId) {
                nearestCar = 0;
            }
            if (carStates[base + 2] != carId) {
                int partner = splitCars(carId);
                carStates[partner + 8] = 0x1800;
                carStates[partner + 20] &= 0xFFFFE1DF;
                carStates[partner + 20] |= 0x40;
            }
            carStates[base + 8] = 0x1800;
            carStates[base + 20] &= 0xFFFFE1DF;
            carStates[base + 20] |= 0x40;
        }
    }


		// each car owns 25 consecutive ints in carStates
		public void updateCar(int carIndex) {
			int carBase = carIndex * NUM_CAR_STATES;

			if (carStates[carBase+2] < carIndex)
				return;

			carStates[carBase+20] &= ~0x20d;

			carStates[carBase+15]++;

			// check the track objects around this car
			if ((carStates[carBase+20] & 0x8000) != 0) {
				int nextpos1 = (carStates[carBase+6]+768)%trackLength;
				
				if (carStates[carBase+9] > 3584) // check for highish speed
					nextpos1 -= 512;

				int nextpos2 = (carStates[carBase+6]-768+trackLength)%trackLength;
				int l = 0;
				while (l < shownObjectCount) {
					int nextpos3 = (trackObjects[shownObjects[l]]+1024)%trackLength;
					int nextpos4 = (trackObjects[shownObjects[l]]-1024+trackLength)%trackLength;
					// The four cases cover the car span and object span each wrapping past zero
					// modulo trackLength; a plain interval test would miss overlaps straddling the
					// wrap.
					if (((nextpos4 < nextpos3 && nextpos2 < nextpos1 &&
								nextpos1 > nextpos4 && nextpos2 < nextpos3) ||
							(nextpos4 > nextpos3 && nextpos2 < nextpos1 &&
							 nextpos1 > nextpos4 && nextpos2 > nextpos3) ||
							(nextpos4 > nextpos3 && nextpos2 > nextpos1 &&
							 nextpos1 < nextpos4 && nextpos2 > nextpos3) ||
							(nextpos4 < nextpos3 && nextpos2 > nextpos1 &&
							 nextpos1 > nextpos4 && nextpos2 > nextpos3)) &&
							carStates[carBase+3]-7424 < (trackObjects[shownObjects[l]+1]>>24<<8) + 4096 &&
							carStates[carBase+3]+7424 > (trackObjects[shownObjects[l]+1]>>24<<8) - 4096) {

						carStates[carBase+20] |= 8;
						
						// only react once to each object
						if (carStates[carBase+22] != shownObjects[l]) {
							carStates[carBase+22] = shownObjects[l];
							
							int op = (trackObjects[carStates[carBase+22]+1]&0xff0000)>>16;
							
							if (op == 101) {
								if (carStates[carBase+21] == 0 &&
										carStates[carBase+2] == carIndex) {

									if (carIndex == 0)
										itemRoulette = 10;
									else {
										carStates[carBase+21] =
											itemTable[carStates[carBase+24]][oddsTable[aiRandom.nextInt()&0x7f]];
										carStates[carBase+15] = 0;
									}
								} else
									carStates[carBase+20] &= ~8;

							} else if (op == 102) {
								carStates[carBase+20] |= 0x1000;
								if (carIndex != 0)
									carStates[carBase+11] = 30;
								else
									carStates[carBase+11] = 40;
							}
						}
						break;
					}
					l++;
				}
				
				if ((carStates[carBase+20] & 8) == 0)
					carStates[carBase+22] = -1;
			}

			// player control
			if (carIndex == 0 &&
					carStates[6]/trackLength < 4) {
				
				if (itemRoulette != 0) {
					itemRoulette--;
					
					// pick a new value that differs from the current one
					int l = (aiRandom.nextInt()&3)+1;
					while (l == carStates[21])
						l = (aiRandom.nextInt()&3)+1;
					carStates[21] = l;

					// Bit 0x10 of keysPressed is consumed here and stops the countdown early;
					// slot 21 keeps the last drawn value.
					if ((keysPressed & 0x10) != 0) {
						keysPressed &= ~0x10;
						itemRoulette = 0;
						carStates[15] = 0;

					} else if (itemRoulette == 0) {
						carStates[21] =
							itemTable[carStates[24]][oddsTable[aiRandom.nextInt()&0x7f]];
						carStates[15] = 0;
					}
				}
				
				if ((carStates[20] & 0x80) == 0) {
					
					if ((keysNow&4) != 0) {
						carStates[20] |= 0x400;
					} else if ((keysNow&8) != 0) {
						carStates[20] |= 0x200;
					}
					
					if ((keysNow&1) != 0) {
						carStates[20] |= 0x400;

						// steerSteps holds two entries per slot 1 value: [2n] is the normal step,
						// [2n+1] an extra step added while still steering the other way.
						carStates[17] -=
							steerSteps[carStates[1]<<1];

						if (carStates[17] > 0)
							carStates[17] -=
								steerSteps[(carStates[1]<<1)+1];

						if (carStates[17] < -28672)
							carStates[17] = -28672;

					} else if ((keysNow&2) != 0) {
						carStates[20] |= 0x400;

						carStates[17] +=
							steerSteps[carStates[1]<<1];

						if (carStates[17] < 0)
							carStates[17] +=
								steerSteps[(carStates[1]<<1)+1];

						if (carStates[17] > 28672)
							carStates[17] = 28672;

					} else {
						// return the steering towards zero
						if (carStates[17] > 0) {
							carStates[17] -=
								steerSteps[carStates[1]<<1];

							if (carStates[17] < 0)
								carStates[17] = 0;

						} else if (carStates[17] < 0) {
							carStates[17] +=
								steerSteps[carStates[1]<<1];

							if (carStates[17] > 0)
								carStates[17] = 0;
						}
					}
				
					if (carStates[12] > 0)
						carStates[12]--;
					else if (carStates[12] < 0)
						carStates[12]++;
					
					// Bit 0x20 of keysPressed is not cleared here, so it triggers again every
					// tick while set.
					if ((keysPressed&0x20) != 0 ||
							carStates[12] == 1) {
						if (carStates[2] != 0) {
							splitCars(0);	
						} else {
						
							// The top byte of nearestCar holds a car index; the shift is
							// signed.
							int k1 = nearestCar>>24;
							if (k1 != 0) {
								pairCars(0, k1);
							}
						}
					}
				}
			
			} else {
			
				// Bit 0x20000 makes this happen once per car; each entry appends two ints, so
				// results needs room for two per car and resultCount is its write index.
				if ((carStates[carBase+20] & 0x20000) == 0 &&
						carStates[carBase+6]/trackLength >= 4) {
					
					if (carStates[carBase+2] != carIndex) {
						int k1 = carStates[carStates[carBase+2]*NUM_CAR_STATES+20];
						if ((k1 & 0x20000) == 0) {
							carStates[carStates[carBase+2]*NUM_CAR_STATES+20] |= 0x20000;
							results[resultCount++] = carStates[carStates[carBase+2]*NUM_CAR_STATES+0];
							results[resultCount++] = raceTick;
						}
					}
					
					carStates[carBase+20] |= 0x20000;
					results[resultCount++] = carStates[carBase+0];
					results[resultCount++] = raceTick;
					
					if (carIndex == 0) {
						playerFinishTick = raceTick;
						nearestCar = 0;
						
					} else {
						int k1 = nearestCar>>24;
						if (k1 == carIndex)
							nearestCar = 0;
					}
				}
				
				if (carStates[carBase+12] > 0) {
					carStates[carBase+12]--;
					if (carStates[carBase+12] == 1)
						splitCars(carIndex);
				} else if (carStates[carBase+12] < 0) {
					carStates[carBase+12]++;
				}
	
				// == AI control =============================================================
				if ((carStates[carBase+20]&0xe0) == 0) {
					
					carStates[carBase+20] |= 0x400;
					
					for (int l = carIndex+1; l < 4; l++)
						checkCarPair(carIndex, l);
					
					if ((carStates[carBase+20] & 0x8000) != 0) {
						
						// move across the track to get past the player
						if ((carStates[carBase+20]&0x10000) == 0) {
							if (carStates[carBase+13] <= 0) {
								
								int k1 = (carStates[6]%trackLength)-(carStates[carBase+6]%trackLength);
	
								// make sure we deal with the case where we're at the end of one lap
								// and just starting the next
								if (k1 < -29184)
									k1 += trackLength;
								else if (k1 > 29184)
									k1 -= trackLength;
	
								// player in front?
								if (k1 > 0 && Math.abs(carStates[carBase+3] - carStates[3]) < 22272) {
									if (carStates[carBase+3] < carStates[3] &&
											carStates[3] - 14848 - 7424 > -((trackWidth<<7) - 5120))
										carStates[carBase+3] = carStates[3] - 14848 - 7424;
									else
										carStates[carBase+3] = carStates[3] + 14848 + 7424;
								}
							}
						}
						
						// one weight per lane, lower is better
						int[] positionWeight = new int[6+6+1];
						
						positionWeight[6+6] = 20;
						positionWeight[6+5] = 20;
						positionWeight[6+4] = 20;
						positionWeight[6-4] = 20;
						positionWeight[6-5] = 20;
						positionWeight[6-6] = 20;
						
						for (int lookBase = 0, l = 0;
								l < NUM_CARS;
								l++, lookBase += NUM_CAR_STATES) {
							
							if (l != carIndex) {
								if ((carStates[lookBase+20] & 0x8000) != 0) {
	
									int k1 = 0;
	
									// calculate forward distance between us and car
									int k4 = (carStates[lookBase+6]%trackLength)-(carStates[carBase+6]%trackLength);
									
									// this may be a one-lap diff - there's no allowance made for a full wrap-around
									if (k4 < -29184)
										k4 += trackLength;
									else if (k4 > 29184)
										k4 -= trackLength;
	
									if (k4 > 0) {
										if (carStates[carBase+9] + 256 > carStates[lookBase+9]) { // catching up with this car?
											k1 = k4 / ((carStates[carBase+9] + 256) - carStates[lookBase+9]);
											if (carStates[carBase+13] > k1)
												k1 = 0;
										}
									} else {
										if (carStates[lookBase+0] == 51 ||
												carStates[lookBase+0] == 50) {
	
											if (carStates[carBase+9] < carStates[lookBase+9]) { // coming up fast from behind?
												k1 = -k4 / (carStates[lookBase+9] - carStates[carBase+9]);
											}
										}
									}
	
									if (k1 != 0 && k1 < 20) {
	
										k4 = (carStates[lookBase+3] - 14848)>>8;
	
										for (int i1 = k4/20;
												i1 < ((carStates[lookBase+3] + 14848 + 5120)>>8)/20;
												i1++) {
	
											if (i1+6 >= 0 &&
													i1+6 < positionWeight.length)
												positionWeight[i1+6] += 20-k1;
										}
									}
								}
							}
						}
						
						// add the track objects ahead into the weightings
						for (int l = 0; l < shownObjectCount; l++) {
							int k1 = 0;
	
							// calculate forward distance between us and the object
							int k4 = (trackObjects[shownObjects[l]]%trackLength)-
								(carStates[carBase+6]%trackLength);
	
							// this may be a one-lap diff - there's no allowance made for a full wrap-around
							if (k4 < -29184)
								k4 += trackLength;
							else if (k4 > 29184)
								k4 -= trackLength;
	
							if (k4 > 0) {
	
								int type = (trackObjects[shownObjects[l]+1]>>16)&0xff;
	
								if ((type == 101) &&
									carStates[carBase+21] == 0) {
									k1 = k4 / (carStates[carBase+9]+1);
								}
	
								if (type == 102)
									k1 = k4 / (carStates[carBase+9]+1);
	
								if (k1 != 0 && k1 < 20) {
										
									k4 = trackObjects[shownObjects[l]+1]>>24;
									k4 <<= 8;
									
									for (int i1 = ((k4 - 7424 + 2560)>>8)/20;
											i1 < ((k4 + 7424)>>8)/20;
											i1++) {
	
										if (i1+6 >= 0 &&
												i1+6 < positionWeight.length)
											positionWeight[i1+6] -= 20-k1;
									}
								}
							}
						}
						
						// look for a good route through the weightings
						int k1 = 0, k2 = 0;
						int k3 = 99999;
						for (int i1 = (carStates[carBase+3]+2560)>>8, i2 = i1/20;
								i2 < 6;
								i2++) {
							if (i2+6 >= 0) {
								if (positionWeight[i2+6] < k3) {
									k3 = positionWeight[i2+6];
									k1 = i2;
								}
							}
						}
						
						int k4 = 99999;
						for (int i1 = (carStates[carBase+3]+2560)>>8, i2 = i1/20;
								i2 >= -6;
								i2--) {
							if (i2+6 < positionWeight.length) {
								if (positionWeight[i2+6] < k4) {
									k4 = positionWeight[i2+6];
									k2 = i2;
								}
							}
						}
						
						if (k3 >= k4) // best route
							k1 = k2;
						
						int i1 = (carStates[carBase+3]+2560)>>8;
						if (i1/20 > k1) {
							k2 = i1/20-k1;
							
							k2 <<= 14;
							
							if (carStates[carBase+17] > -k2)
								carStates[carBase+17] -= steerSteps[carStates[carBase+1]<<1];
							else
								carStates[carBase+17] += steerSteps[(carStates[carBase+1]<<1)+1];
							
						} else if (i1/20 < k1) {
							k2 = k1-i1/20;
							
							k2 <<= 14;
							
							if (carStates[carBase+17] < k2)
								carStates[carBase+17] += steerSteps[carStates[carBase+1]<<1];
							else
								carStates[carBase+17] -= steerSteps[(carStates[carBase+1]<<1)+1];
							
						} else {
							// deal with centering
							if (carStates[carBase+17] > 0) {
								carStates[carBase+17] -= steerSteps[carStates[carBase+1]<<1];
								if (carStates[carBase+17] < 0)
									carStates[carBase+17] = 0;
	
							} else if (carStates[carBase+17] < 0) {
								carStates[carBase+17] += steerSteps[carStates[carBase+1]<<1];
								if (carStates[carBase+17] > 0)
									carStates[carBase+17] = 0;
							}
						}
						
					} else {
						carStates[carBase+17] = 0;
						carStates[carBase+18] = 0;
						
						// make sure car is within bounds at least
						if (carStates[carBase+3] > (trackWidth<<7) - 14848)
							carStates[carBase+3] = (trackWidth<<7) - 14848;
						else if (carStates[carBase+3] < -(trackWidth<<7) + 14848)
							carStates[carBase+3] = -(trackWidth<<7) + 14848;
						
						
						for (int lookBase = 100, l = 4;
								l < NUM_CARS;
								l++, lookBase += NUM_CAR_STATES) {
							
							if (carStates[lookBase+6] != -1) { // only count those that haven't been eliminated

								int k1 = (carStates[lookBase+6]%trackLength)-(carStates[carBase+6]%trackLength);

								// this may be a one-lap diff - there's no allowance made for a full wrap-around
								if (k1 < -29184)
									k1 += trackLength;
								else if (k1 > 29184)
									k1 -= trackLength;

								if (k1 > 0 && k1 < (3<<10)) { // close in front?

									if (carStates[lookBase+0] == 52 &&
										(((carStates[lookBase+6] > carStates[carBase+6] &&
												oddsTable[aiRandom.nextInt()&0x7f] == 0) ||
											(carStates[lookBase+6] < carStates[carBase+6] &&
												oddsTable[aiRandom.nextInt()&0x7f] == 3)))) {

										carStates[lookBase+6] = -1;
										markCarDone(carIndex);

									}

								} else if (k1 < 0 && k1 > -(3<<10) && // close behind?
										(carStates[lookBase+0] == 50 ||
										 carStates[lookBase+0] == 51) &&
										(((carStates[lookBase+6] > carStates[carBase+6] &&
												oddsTable[aiRandom.nextInt()&0x7f] == 0) ||
										  (carStates[lookBase+6] < carStates[carBase+6] &&
												oddsTable[aiRandom.nextInt()&0x7f] == 3)))) {

									carStates[lookBase+6] = -1;
									markCarDone(carIndex);
								}
							}
						}
		
						// trackSegments has one entry per 65536 units of position.
						int lindex = (carStates[carBase+6]%trackLength)>>16;
						
						if ((carStates[carBase+6] & 0xff00) <
								carStates[carBase+9]) {
						
							if ((trackSegments[lindex]&0xf0) == 0x20 &&
									(oddsTable[aiRandom.nextInt()&0x7f] == 3)) {

								carStates[carBase+21] =
									itemTable[carStates[carBase+24]][oddsTable[aiRandom.nextInt()&0x7f]];
								carStates[carBase+15] = 0;

							} else if ((trackSegments[lindex]&0xf0) == 0x30 &&
									(carStates[carBase+6] < carStates[6])) { // only if behind the player

								carStates[carBase+11] = 30;
								carStates[carBase+20] |= 0x1000;
							}
							
						} else if ((carStates[carBase+6] & 0xff00) <
								carStates[carBase+9] + (128<<8)) {
	
							if ((trackSegments[lindex]&0xf000) == 0x2000 &&
									(oddsTable[aiRandom.nextInt()&0x7f] == 3)) {

								carStates[carBase+21] =
									itemTable[carStates[carBase+24]][oddsTable[aiRandom.nextInt()&0x7f]];
								carStates[carBase+15] = 0;

							} else if ((trackSegments[lindex]&0xf000) == 0x3000 &&
									(carStates[carBase+6] < carStates[6])) { // only if behind the player
		
								carStates[carBase+11] = 30;
								carStates[carBase+20] |= 0x1000;
							}
						}
					}
					
					if (carStates[carBase+2] != carIndex) {
						if (carStates[carBase+14] == 0) {
							if (carStates[carBase+24] != 0) {
								int k1 = carStates[carOrder[carStates[carBase+24]-1]*NUM_CAR_STATES+6] - carStates[carBase+6];
								int k2 = Math.abs(carStates[carOrder[carStates[carBase+24]-1]*NUM_CAR_STATES+3] - 6144 - carStates[carBase+3]);
								if (k1 < 24576 && k2 < 14848) {
									
									carStates[carBase+20] |= 0x4000;
									carStates[carBase+14] = 21;
									
									initRunner(findTargetObject(), carBase);
								}
							}
						}
						
					} else {
					
						if (carStates[carBase+21] == 1) {
							if ((carStates[carBase+15] > 20) && (carStates[carBase+24] != 0)) {
								initWalker(findTargetObject(), carBase);
							} else if (carStates[carBase+15] > 50) {
								initWalker(findTargetObject(), carBase);
							}
			
						} else if (carStates[carBase+21] == 2) {
							if (carStates[carBase+15] > 20 &&
									oddsTable[aiRandom.nextInt()&0x7f] == 3) {
								initFlyer(findTargetObject(), carBase);
							} else if (carStates[carBase+15] > 50) {
								initFlyer(findTargetObject(), carBase);
							}
			
						} else if (carStates[carBase+21] == 3) {
							if (carStates[carBase+10] < 9<<8)  { // only when slow
								carStates[carBase+21] = 0;
								carStates[carBase+11] = 40;
								carStates[carBase+20] |= 0x800;
							}
						} else if (carStates[carBase+21] == 4) {
							if ((carStates[carBase+15] > 10 &&
									oddsTable[aiRandom.nextInt()&0x7f] == 0) ||
									carStates[carBase+15] > 50) {
								carStates[carBase+21] = 0;
								carStates[carBase+13] = 30;
							}
						}
					}
					
					// check again because we may have modified them
					checkCarPair(carIndex, 0);
				}
			}
			
			if ((carStates[carBase+20] & 0x40) != 0) {
				carStates[carBase+10] >>= 1; // halve speed
				if (carStates[carBase+8] == 0 && carStates[carBase+4] == 0) {
					carStates[carBase+10] = 0;
					carStates[carBase+20] &= ~(0x80+0x40);
				}
			}
			
			if (carStates[carBase+13] != 0)
				carStates[carBase+13]--;

			if (carStates[carBase+14] != 0)
				carStates[carBase+14]--;

			// == physics ===================================================================

			final int grav = 1536;
			
			int l = carStates[carBase+4];
			
			carStates[carBase+8] -= grav;
				
			carStates[carBase+4] += carStates[carBase+8];
				
			if (carStates[carBase+4] < 0) {
				carStates[carBase+4] = 0;
				carStates[carBase+8] = -(carStates[carBase+8]*200)>>8; // bounce back with reduced velocity
				if (carStates[carBase+8] < grav)
					carStates[carBase+8] = 0;
				
				if (l != 0)
					carStates[carBase+20] |= 4;
			}
				  
			if (carStates[carBase+4] <= 0) { // on the ground
	
				// index into the acceleration/top speed table
				int i1 = carStates[carBase+1]*10;
				
				if ((carStates[carBase+20] & 0x8000) == 0)
					i1 = 40 + carStates[carBase+24]*10;
				
				l = 0;
				if ((carStates[carBase+20] & 0x200) != 0) { // deceleration
					l = -1024 / ((carStates[carBase+10]>>8) + 1);
				} else if ((carStates[carBase+20] & 0x400) != 0) {
					
					if (carStates[carBase+2] == carIndex) {
						
						if ((carStates[carBase+20] & 0x800) != 0) {
							// speedTable holds pairs: [i1] is the acceleration numerator, [i1+1]
							// the top speed; flags move i1 to another pair.
							i1 += 2+2;
						} else if ((carStates[carBase+20] & 0x1000) != 0) {
							i1 += 2;
						}
						
					} else {
						
						if ((carStates[carBase+20] & 0x1000) != 0) {
							i1 += 4+4;
						} else {
							i1 += 6;
						}
					}
					
					l = speedTable[i1] / ((carStates[carBase+10]>>8) + 1);
				}
				
				// scale the top speed of cars far ahead of or behind the player
				int k1 = 256;
				if (carIndex != 0) { // don't bother if I am the player
					if (carStates[carBase+6] - carStates[6] > (48<<9))
						k1 = leadScale;
					else if (carStates[carBase+6] - carStates[6] < -(19<<8))
						k1 = behindScale;
				}
				
				k1 = (carStates[carBase+10] + l > (speedTable[i1+1]*k1)>>8 ? 1 : 0);

				if (k1 != 0) { // don't exceed the top speed
					if (carIndex != 0)
						l = -128;
					else
						l = -96;
				}

				carStates[carBase+16] = l;
				carStates[carBase+10] += carStates[carBase+16]; // acceleration/deceleration
				
				if (carStates[carBase+10] < 0) {
					carStates[carBase+16] = carStates[carBase+10] = 0;
	
					carStates[carBase+20] &= ~0x400;
					
				} else if (carStates[carBase+10] > 12*256)
					carStates[carBase+10] = 12*256;

			}
			
			if (carStates[carBase+11] != 0)
					carStates[carBase+11]--;
			else
				carStates[carBase+20] &= ~(0x1000+0x800);
			
			// apply left/right steering
			carStates[carBase+18] -=
				carStates[carBase+18]-carStates[carBase+17];
			
			carStates[carBase+7] =
				carStates[carBase+10]*sine((carStates[carBase+18]>>8)&0x1ff)>>16;
			carStates[carBase+9] =
				carStates[carBase+10]*cosine((carStates[carBase+18]>>8)&0x1ff)>>16;
			
			// curve drag
			l = ((trackCurves[
				(carStates[carBase+5]>>16)%(trackCurves.length)] * carStates[carBase+9])/16);
			
			carStates[carBase+3] -= l;
			carStates[carBase+3] += carStates[carBase+7]<<2;
			
			// calculate distance
			carStates[carBase+6] += carStates[carBase+9];
			// Slot 5 is slot 6 wrapped into 0..(trackCurves.length<<16).
			carStates[carBase+5] =
				(carStates[carBase+6] + (trackCurves.length<<16)) % (trackCurves.length<<16);
			
			// check against edges
			if (carStates[carBase+3] > (trackWidth<<7) + 9472) {
				carStates[carBase+3] = (trackWidth<<7) + 9472;
				if (carStates[carBase+7] > 0)
					carStates[carBase+7] = 0;
				
			} else if (carStates[carBase+3] < -((trackWidth<<7) + 9472)) {
				carStates[carBase+3] = -((trackWidth<<7) + 9472);
				if (carStates[carBase+7] < 0)
					carStates[carBase+7] = 0;
			}
			
			// slow down cars running off the side of the track
			if (Math.abs(carStates[carBase+3]) > (trackWidth<<7) - 5120) {
				carStates[carBase+20] |= 1;
				if (carStates[carBase+10] > ((768/2)/3)*7)
					carStates[carBase+10] -= ((512*carStates[carBase+10])/3072);
				
			}
			
			// check for collisions
			if ((carStates[carBase+20]&0x8060) == 0x8000) {

				int i2 = (carStates[carBase+6]-768+trackLength) % trackLength; // rear
				int i3 = (carStates[carBase+6]+768) % trackLength; // front
				
					for (int i = 0; i < shownCarCount; i++) {
						if (carIndex > shownCars[i]) {
							if ((carStates[shownCars[i]*NUM_CAR_STATES+20]&0x8060) == 0x8000) {
			
								// check for hit
								int i4 = (carStates[shownCars[i]*NUM_CAR_STATES+6]+768) % trackLength;
								int i5 = (carStates[shownCars[i]*NUM_CAR_STATES+6]-768+trackLength) % trackLength;

								if (((i5 < i4 && i2 < i3 &&
										i3 > i5 && i2 < i4) ||
									 (i5 > i4 && i2 < i3 &&
										i3 > i5 && i2 > i4) ||
									 (i5 > i4 && i2 > i3 &&
										i3 < i5 && i2 > i4) ||
									 (i5 < i4 && i2 > i3 &&
										i3 > i5 && i2 > i4)) &&
										carStates[carBase+3]-7424 < carStates[shownCars[i]*NUM_CAR_STATES+3]+7424 &&
										carStates[carBase+3]+7424 > carStates[shownCars[i]*NUM_CAR_STATES+3]-7424) {

									if (carStates[carBase+13] == 0 &&
											carStates[shownCars[i]*NUM_CAR_STATES+13] == 0) {
										
										// sideways closing speed
										if (carStates[carBase+3] < carStates[shownCars[i]*NUM_CAR_STATES+3]) {
										
											l = carStates[carBase+7] - carStates[shownCars[i]*NUM_CAR_STATES+7];
											
										} else {
										
											l = -carStates[carBase+7] + carStates[shownCars[i]*NUM_CAR_STATES+7];
										}
										
										// forward speed difference
										int speedDiff;
										if (carStates[carBase+9] < carStates[shownCars[i]*NUM_CAR_STATES+9])
											speedDiff = carStates[shownCars[i]*NUM_CAR_STATES+9] - carStates[carBase+9];
										else
											speedDiff = carStates[carBase+9] - carStates[shownCars[i]*NUM_CAR_STATES+9];
								
										if (l > speedDiff) { // side hit
			
											// push both cars apart sideways by half the overlap
											int i1 = carStates[carBase+3] - carStates[shownCars[i]*NUM_CAR_STATES+3];
											if (i1 < 0)
												i1 = -i1;
											i1 = (14848 - i1) >> 1;
											
											if (carStates[carBase+3] < carStates[shownCars[i]*NUM_CAR_STATES+3]) {
											
												carStates[carBase+3] -= i1;
												carStates[shownCars[i]*NUM_CAR_STATES+3] += i1;
												
												if (Math.abs(carStates[carBase+7]) < Math.abs(carStates[shownCars[i]*NUM_CAR_STATES+7])) {
													
													if (carIndex != 0)
														carStates[carBase+17] = -l<<4;
													else
														carStates[carBase+17] = -4096;
													if (shownCars[i] != 0)
														carStates[shownCars[i]*NUM_CAR_STATES+17] = l<<3;
													else
														carStates[shownCars[i]*NUM_CAR_STATES+17] = 4096;

												} else {
													
													if (carIndex != 0)
														carStates[carBase+17] = -l<<3;
													else
														carStates[carBase+17] = -4096;
													if (shownCars[i] != 0)
														carStates[shownCars[i]*NUM_CAR_STATES+17] = l<<4;
													else
														carStates[shownCars[i]*NUM_CAR_STATES+17] = 4096;
												}
												
											} else {

												carStates[carBase+3] += i1;
												carStates[shownCars[i]*NUM_CAR_STATES+3] -= i1;
												
												if (Math.abs(carStates[carBase+7]) < Math.abs(carStates[shownCars[i]*NUM_CAR_STATES+7])) {
													if (carIndex != 0)
														carStates[carBase+17] = l<<4;
													else
														carStates[carBase+17] = l<<2;
													if (shownCars[i] != 0)
														carStates[shownCars[i]*NUM_CAR_STATES+17] = -l<<3;
													else
														carStates[shownCars[i]*NUM_CAR_STATES+17] = -l<<1;

												} else {
													if (carIndex != 0)
														carStates[carBase+17] = l<<3;
													else
														carStates[carBase+17] = l<<1;
													if (shownCars[i] != 0)
														carStates[shownCars[i]*NUM_CAR_STATES+17] = -l<<4;
													else
														carStates[shownCars[i]*NUM_CAR_STATES+17] = -l<<2;
												}
											}
											
										} else { // hit from behind or in front
			
											// push both cars apart along the track by half the overlap
											int i1 = carStates[carBase+6]%trackLength - carStates[shownCars[i]*NUM_CAR_STATES+6]%trackLength;
				
											if (i1 < 0)
												i1 = -i1;
											// A gap above 1536 is taken as measured across the
											// wrap, so it is replaced by trackLength minus the gap.
											if (i1 > 1536)
												i1 = trackLength-i1;
											
											i1 = 256*6 - i1;
												
											i1 >>= 1;
												
											if (carStates[carBase+9] > carStates[shownCars[i]*NUM_CAR_STATES+9]) {
												carStates[carBase+6] -= i1;
												carStates[shownCars[i]*NUM_CAR_STATES+6] += i1;
												
											} else {
												carStates[carBase+6] += i1;
												carStates[shownCars[i]*NUM_CAR_STATES+6] -= i1;
											}
											
											// Slot 5 must follow any change to slot 6, otherwise
											// curve drag reads the wrong entry of trackCurves.
											carStates[shownCars[i]*NUM_CAR_STATES+5] =
												(carStates[shownCars[i]*NUM_CAR_STATES+6] + (trackCurves.length<<16)) % (trackCurves.length<<16);
											carStates[carBase+5] =
												(carStates[carBase+6] + (trackCurves.length<<16)) % (trackCurves.length<<16);
											
											// exchange speeds
											int i6 = carStates[carBase+10];
											
											carStates[carBase+10] = carStates[shownCars[i]*NUM_CAR_STATES+10];
											carStates[shownCars[i]*NUM_CAR_STATES+10] = i6;
										}
										
									} else {
										markCarDone(carIndex);
										markCarDone(shownCars[i]);
									}
								}
							}
						}
					}
				}

			// player actions
			if (carIndex == 0 &&
					carStates[6]/trackLength < 4 &&
					(carStates[20]&0x80) == 0) {
				
				if ((keysPressed&0x10) != 0) {
					if (carStates[2] == 0) {
						if (carStates[21] != 0 && itemRoulette == 0) {
		
							if (carStates[21] == 1) {
								initWalker(findTargetObject(), 0);
			
							} else if (carStates[21] == 2) {
								initFlyer(findTargetObject(), 0);
			
							} else if (carStates[21] == 3) {

								carStates[carBase+11] = 50;
								carStates[carBase+20] |= 0x800+0x400;
							
							} else {
								carStates[13] = 40;
							}

							carStates[21] = 0; // reset
						}
					} else {
						
						if (carStates[14] == 0) {
							carStates[20] |= 0x4000;
							carStates[14] = 21;
							
							initRunner(findTargetObject(), 0);
						}
					}
				}
			}
		}


	public void drawCar(int car) {
		int carBase = car * NUM_CAR_STATES;
		int spread = 0;

		if (car > carStates[carBase + 2] && introTick < 0) return;

		if ((carStates[carBase + 20] & 0x60) != 0 && (frameCount & 1) != 0) return;

		if (projectPoint(carStates[carBase + 3] + (carStates[carBase + 17] >> 3), carStates[carBase + 4], carStates[carBase + 5] + 128)) {
			int bufferX = screenX;
			int bufferY = screenY;
			projectPoint(carStates[carBase + 3], carStates[carBase + 4],
					(carStates[carBase + 5] - 128 + (trackCurves.length << 16)) % (trackCurves.length << 16));

			int scrnCentreX = screenX;
			int scrnCentreY = screenY;
			int groundY = projectedGroundY;
			if (bufferX > scrnCentreX + 6) bufferX = scrnCentreX + 6;
			else if (bufferX < scrnCentreX - 6) bufferX = scrnCentreX - 6;
			int scale = (55188 - projectionScale) / 5728;
			if (scale < 0) scale = 0;
			else if (scale >= 8) scale = 7;
			int scaledBase = 0;
			int scaledCentreIndex;
			if (scale > 0) {
				scaledBase = (scale - 1) * 8;
				scaledCentreIndex = (scale - 1) * 7;
				scaledBase += 65536;
				scaledCentreIndex += 65536;
			} else {
				scaledBase = 0;
				scaledCentreIndex = 0;
			}

			int frameBase1;
			int frameBase2;
			frameBase2 = frameBase1 = 0 + carStates[carBase + 1] * 131072;
			int hwyLightBase1;
			int hwyLightBase2;
			hwyLightBase2 = hwyLightBase1 = 524291 + carStates[carBase + 0] * 131072;
			if (carStates[carBase + 2] != car && introTick < 0) {
				int pursuitBase = carStates[carBase + 2] * NUM_CAR_STATES;
				frameBase2 = 0 + carStates[pursuitBase + 1] * 131072;
				hwyLightBase2 = 524291 + carStates[pursuitBase + 0] * 131072;
			}

			drawSprite(scrnCentreX, groundY, 1507408 + scale, bufferGraphics, screenGraphics);
			if (introTick >= 0) spread = introTick * introTick * getFrameWidth(frameBase1 + 1 + scaledBase) >> 5;

			int tiltLeft = carStates[carBase + 16] >> 6;
			int dYL = tiltLeft;
			if (dYL < -1) dYL = -1;
			int dYR = tiltLeft;
			if (dYR > 2) dYR = 2;
			else if (dYR < -2) dYR = -2;
			dYL = (dYL * projectionScale) >> 16;
			dYR = (dYR * projectionScale) >> 16;
			if (scale <= 4) {

				drawSprite(bufferX - spread, bufferY - dYL, frameBase1 + 3 + scaledBase, bufferGraphics, screenGraphics);

				drawSprite(bufferX + spread, bufferY - dYL, frameBase2 + 3 + 4 + scaledBase, bufferGraphics, screenGraphics);
				int steer = carStates[carBase + 7] >> 9;
				if (steer < -3) steer = -3;
				else if (steer > 3) steer = 3;
				hwyLightBase1 -= steer;
				hwyLightBase2 -= steer;
			}
			int jerkL = 0;
			int jerkR = 0;
			int testSpeed = carStates[carBase + 10] >> 9;
			if (testSpeed > 3) {
				jerkL -= 1 * (aiRandom.nextInt() % 2);
				jerkR -= 1 * (aiRandom.nextInt() % 2);
			} else {
				if (testSpeed > 1) testSpeed = 1;
				jerkL -= testSpeed * (aiRandom.nextInt() & 1);
				jerkR -= testSpeed * (aiRandom.nextInt() & 1);
			}
			int jerkYL = (jerkL * projectionScale) >> 16;

			drawSprite(scrnCentreX - spread - getFrameWidth(frameBase1 + 1 + scaledBase) / 3, scrnCentreY + jerkYL + dYR, hwyLightBase1 + scaledCentreIndex,
					bufferGraphics, screenGraphics);
			if (hwyLightBase2 != hwyLightBase1) {
				drawSprite(scrnCentreX + spread + getFrameWidth(frameBase1 + 1 + scaledBase) / 3, scrnCentreY + ((jerkR * projectionScale) >> 16) + dYR,
						hwyLightBase2 + scaledCentreIndex, bufferGraphics, screenGraphics);
			}
			jerkL = 0;
			jerkR = 0;
			int exhaustCycle = 0;

			if (introTick >= 0) exhaustCycle = 0;
			else {
				testSpeed = carStates[carBase + 10] >> 9;
				if (testSpeed > 3) {
					jerkL -= 1 * (aiRandom.nextInt() % 2);
					jerkR -= 1 * (aiRandom.nextInt() % 2);
				} else {
					if (testSpeed > 1) testSpeed = 1;
					jerkL -= testSpeed * (aiRandom.nextInt() & 1);
					jerkR -= testSpeed * (aiRandom.nextInt() & 1);
				}
				exhaustCycle = carStates[carBase + 10] >> 7;
				if (exhaustCycle > 3) exhaustCycle = 3;
				if (exhaustCycle != 0) exhaustCycle = 1 << (3 - exhaustCycle);
			}
			jerkYL = (jerkL * projectionScale) >> 16;
			int jerkYR = (jerkR * projectionScale) >> 16;
			if ((frameCount & exhaustCycle) == exhaustCycle) {
				drawSprite(scrnCentreX - spread, scrnCentreY + jerkYL, frameBase1 + scaledBase, bufferGraphics, screenGraphics);
				drawSprite(scrnCentreX + spread, scrnCentreY + jerkYR, frameBase2 + 2 + 4 + scaledBase, bufferGraphics, screenGraphics);
			} else {
				drawSprite(scrnCentreX - spread, scrnCentreY + jerkYL, frameBase1 + 2 + scaledBase, bufferGraphics, screenGraphics);
				drawSprite(scrnCentreX + spread, scrnCentreY + jerkYR, frameBase2 + 4 + scaledBase, bufferGraphics, screenGraphics);
			}
			drawSprite(scrnCentreX - spread, scrnCentreY + dYR, frameBase1 + 1 + scaledBase, bufferGraphics, screenGraphics);
			drawSprite(scrnCentreX + spread, scrnCentreY + dYR, frameBase2 + 1 + 4 + scaledBase, bufferGraphics, screenGraphics);
			if (hwyLightBase2 != hwyLightBase1) {
				drawSprite(scrnCentreX - spread, scrnCentreY + dYR, 1507536 + scale, bufferGraphics, screenGraphics);
				drawSprite(scrnCentreX + spread, scrnCentreY + dYR, 1507552 + scale, bufferGraphics, screenGraphics);
				drawSprite(scrnCentreX - spread, scrnCentreY + dYR, 1507568 + scale, bufferGraphics, screenGraphics);
				if ((carStates[carBase + 20] & 0x1800) != 0) {
					if ((frameCount & 1) == 0) {
						if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX - spread, scrnCentreY + dYR, 1507440 + scale, bufferGraphics,
								screenGraphics);
						if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX + spread, scrnCentreY + dYR, 1507488 + scale, bufferGraphics,
								screenGraphics);
					} else {
						if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX - spread, scrnCentreY + dYR, 1507456 + scale, bufferGraphics,
								screenGraphics);
						if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX + spread, scrnCentreY + dYR, 1507472 + scale, bufferGraphics,
								screenGraphics);
					}
				}
			} else if ((carStates[carBase + 20] & 0x1800) != 0) {
				int sparkOffset = getFrameWidth(frameBase1 + 1 + scaledBase) / 5;
				if ((frameCount & 1) == 0) {
					if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX - sparkOffset - spread, scrnCentreY + dYR, 1507504 + scale, bufferGraphics,
							screenGraphics);
					if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX + sparkOffset + spread, scrnCentreY + dYR, 1507520 + scale, bufferGraphics,
							screenGraphics);
				} else {
					if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX + sparkOffset - spread, scrnCentreY + dYR, 1507504 + scale, bufferGraphics,
							screenGraphics);
					if ((aiRandom.nextInt() & 1) == 0) drawSprite(scrnCentreX - sparkOffset + spread, scrnCentreY + dYR, 1507520 + scale, bufferGraphics,
							screenGraphics);
				}
			}

			if (carStates[carBase + 13] != 0) {
				if (carStates[carBase + 13] > 8 || (frameCount & 1) == 0) drawSprite(scrnCentreX, scrnCentreY + dYR, 1507392 + scale,
						bufferGraphics, screenGraphics);
			}
			if ((carStates[carBase + 20] & 0x4000) != 0) {
				int flashFrame = 20 - carStates[carBase + 14];
				if (flashFrame < 4 && flashFrame >= 0) drawSprite(scrnCentreX, scrnCentreY + dYR, 1507328 + flashFrame * 16 + scale,
						bufferGraphics, screenGraphics);
			}
		}
	}


	public boolean projectPoint(int x, int y, int z) {
		x = (x * 192) >> 8;
		y = (y * 192) >> 8;
		int segment = (z >> 16) % trackCurves.length;
		int depth = (z >> 8) - (cameraZ >> 8);
		if (depth <= -16) depth += trackCurves.length << 8;
		// Past depth 96 nothing is projected, and screenX, screenY, projectedGroundY and
		// projectionScale keep the values of the previous call, so callers must check the result.
		if (depth >= 96) return false;
		projectedGroundY = 131 - depth * 74 / (depth + 16);
		screenY = 130 - depth * (74 - (y >> 8)) / (depth + 16) - (y >> 8);

		int curveOffset;
		// The offset grows with the square of depth, using the current segment's curvature. Past
		// segmentRemaining it continues from curveBase with added slope curveSlope.
		if (depth < segmentRemaining) curveOffset = ((depth + 1) * (depth * trackCurves[segment])) >> 1;
		else curveOffset = (curveBase + ((((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[segment])) >> 1)) + curveSlope * (depth - segmentRemaining));

		curveOffset = (curveOffset >> 10) - (cameraX >> 8);

		screenX = 65 + ((curveOffset + (((x * 16) >> 8) / (depth + 16))));
		projectionScale = 1048576 / (depth + 16);
		return true;
	}


	public void startRace(int track, int driver, int kart, int theme) {

		raceLoadProgress = 0;
		racePhase = 0;

		loader.submit(track, driver, kart, theme);
	}


	public int loadTrack(int track, int driver, int kart, int theme) {
		raceKeyMap = new int[35];
		leadBonus = new int[9];
		behindBonus = new int[9];

		InputStream is = getResourceStream("D2");
		skipBytes(is, 7621);
		readInts(is, raceKeyMap, 0, 35);
		readInts(is, leadBonus, 0, 9);
		readInts(is, behindBonus, 0, 9);
		closeStream(is);
		// Turns a percentage bonus into 8.8 fixed point: 20 gives 120 * 256 / 100 = 307. track must
		// be 0 to 8 for these arrays.
		behindScale = ((100 + behindBonus[track]) << 8) / 100;
		leadScale = ((100 + leadBonus[track]) << 8) / 100;

		resultCount = 0;
		raceTick = -16;
		playerFinishTick = -16;

		lineX = new int[131];
		lineWidth = new int[131];

		lineDepth = new int[131];

		int i;
		int line;

		oddsTable = new byte[128];
		for (i = 0; i < 38; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (oddsTable[line] != 0);
			oddsTable[line] = 1;
		}
		for (i = 0; i < 32; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (oddsTable[line] != 0);
			oddsTable[line] = 2;
		}
		for (i = 0; i < 19; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (oddsTable[line] != 0);
			oddsTable[line] = 3;
		}

		itemTable = new byte[4][];
		is = getResourceStream("D2");
		skipBytes(is, 7833);
		for (i = 0; i < 4; i++) {
			itemTable[i] = new byte[4];
			readBytes(is, itemTable[i], 0, 4);
		}
		closeStream(is);

		sineTable = new byte[256];
		trackCurves = new byte[2];
		lastCell = -1;
		sceneryPos = new int[24];
		sceneryX = new int[24];
		sceneryKind = new int[24];
		objectShowTicks = new int[4];
		obstacleX = new int[4];
		trackObjects = new int[8];
		shownCars = new int[NUM_CARS];
		shownObjects = new int[4];
		introTick = -1000;
		trackSeed = track;

		int j;

		trackSegments = new int[(64 + 16)];
		is = getResourceStream("D3");
		// skip the records of the preceding tracks
		for (i = 0; i < track; i++) {
			readUnsignedByte(is);
			line = 0;
			while (line != 255) {
				line = readUnsignedByte(is);
				if (line != 255) skipBytes(is, 4 + 1);
			}
		}
		random.setSeed((track << 7) + 151293);
		for (line = 0; line < trackSegments.length; line++)
			trackSegments[line] = (random.nextInt() % 5) << 24;
		trackLength = 0;

		trackWidth = readUnsignedByte(is) << 1;
		roadWidth = (trackWidth * 192) >> 8;
		do {
			line = readUnsignedByte(is);
			if (line == 255) break;
			line = line << 1;
			int count5 = readUnsignedByte(is);
			int dX = readUnsignedByte(is);

			for (i = 0; i < count5; i++) {
				j = random.nextInt() % (dX / 3);

				if (j < 0) j -= dX * 2 / 3;
				else j += dX * 2 / 3;
				int offset = random.nextInt() % line;
				if (offset < 0) offset = -offset;
				// trackLength + line must stay within the 80 entries.
				trackSegments[trackLength + offset] = j << 24;
			}
			trackSegments[0] = 16;

			int coinCount;
			for (int kind = 0; kind < 3; kind++) {
				coinCount = readUnsignedByte(is);
				for (i = 0; i < coinCount; i++) {
					int item = random.nextInt() % 2;
					item = item & 0x000F;
					item |= (kind + 2) << 4;
					int k;
					// up to 10 tries to find a segment with a free slot
					for (j = 0; j < 10; j++) {
						k = random.nextInt() % line;
						if (k < 0) k = -k;
						k += trackLength;
						if ((trackSegments[k] & 0x0000FFFF) == 0) {
							if ((random.nextInt() & 255) >= 128) trackSegments[k] |= (item << 8);
							else trackSegments[k] |= item;
							break;
						} else if ((trackSegments[k] & 0x000000FF) == 0) {
							trackSegments[k] |= item;
							break;
						} else if ((trackSegments[k] & 0x0000FF00) == 0) {
							trackSegments[k] |= item << 8;
							break;
						}
					}
				}
			}
			trackLength += line;
		} while (line != 255);
		closeStream(is);

		raceLoadProgress++;

		trackLength = trackLength << 16;
		cameraX = ((-trackWidth / 4) << 7);
		lastInput = 0;
		trackPos = (-6144 + trackLength) % trackLength;
		cameraZ = trackPos % (trackCurves.length << 16);
		applyTheme(theme);
		raceLoadProgress++;

		initRace(driver, kart);
		raceLoadProgress++;

		acquireImage(22);
		raceLoadProgress++;

		acquireImage(23);
		raceLoadProgress++;

		System.gc();
		raceLoadProgress++;
		return 100;
	}


	public void releaseResources() {
		leadBonus = null;
		behindBonus = null;
		raceKeyMap = null;
		speedTable = null;
		steerSteps = null;
		lineX = null;
		lineWidth = null;
		lineDepth = null;
		sineTable = null;
		trackCurves = null;
		carStates = null;
		sceneryPos = null;
		sceneryX = null;
		sceneryKind = null;
		objectShowTicks = null;
		obstacleX = null;
		trackObjects = null;
		shownCars = null;
		shownObjects = null;
		trackSegments = null;
		carOrder = null;

		unloadImage(1);
		unloadImage(3);
		unloadImage(5);
		unloadImage(7);
		unloadImage(9);
		unloadImage(11);
		unloadImage(13);
		unloadImage(15);
		// themeOffset >> 16 is index * 2, so this releases the pair applyTheme took for index 0, 1
		// or 2.
		unloadImage(16 + (themeOffset >> 16));
		unloadImage(17 + (themeOffset >> 16));
		unloadImage(22);
		unloadImage(23);

		oddsTable = null;
		for (int i = 0; i < 4; i++)
			itemTable[i] = null;
		System.gc();
		itemTable = null;
		System.gc();
	}


	public void applyTheme(int index) {
		switch (index) {

		case 0:
			acquireImage(16);
			raceLoadProgress++;
			acquireImage(17);
			raceLoadProgress++;
			skyColor = 0x289DC2;
			groundColor = 0xB3945A;
			darkColor = 0x335905;
			skyHeight = 87;
			break;

		case 1:
			acquireImage(18);
			raceLoadProgress++;
			acquireImage(19);
			raceLoadProgress++;
			skyColor = 0x6AE3F4;
			groundColor = 0xC38525;
			darkColor = 0x515600;
			skyHeight = 66;
			break;

		default:
			acquireImage(20);
			raceLoadProgress++;
			acquireImage(21);
			raceLoadProgress++;
			skyColor = 0x59DBFF;
			groundColor = 0x6D4F38;
			darkColor = 0x716D31;
			skyHeight = 66;
			break;

		}

		themeOffset = (index << 1 << 16);

		backgroundScroll = 0;
		loadedSide = -1;
		// loadedSide is -1 here, so the current segment is always loaded. The next line fills the
		// other side with the following segment.
		loadSide((cameraZ >> 16) % 2, trackPos % trackLength);
		loadSide(((cameraZ >> 16) + 1) % 2, (trackPos + (1 << 16)) % trackLength);
	}


	public void loadSide(int sideOffset, int position) {
		// loadedSide remembers the last side filled, so repeated calls for the same side do nothing.
		if (sideOffset != loadedSide) {
			int segmentStart = position & ~0xffff;
			int segment = segmentStart >> 16;
			trackCurves[sideOffset] = (byte) (trackSegments[segment] >> 24);
			int mask = 0x0000F0;
			int mask2 = 0x00000F;
			int k;
			int laneFlag;
			for (k = 0; k < 2; k++) {
				if ((trackSegments[segment] & mask) != 0) {
					obstacleX[k + sideOffset * 2] = 0;
					objectShowTicks[k + sideOffset * 2] = -50;
					trackObjects[0 + (k << 1) + (sideOffset * 2) * 2] = segmentStart + (((128 * k) << 8));
					laneFlag = ((trackSegments[segment] & mask2) >> (k << 3));
					int lane = 0;
					if (laneFlag == 0x000F) lane = -((trackWidth - 96) >> 1);
					else if (laneFlag != 0) lane = ((trackWidth - 96) >> 1);

					trackObjects[1 + (k << 1) + (sideOffset * 2) * 2] = (((((trackSegments[segment] & mask) >> ((k << 3) + 4)) + 100) - 1) << 16) | 0x0800 | (lane << 24);
				} else {
					trackObjects[0 + (k << 1) + (sideOffset * 2) * 2] = obstacleX[k + sideOffset
							* 2] = objectShowTicks[k + sideOffset * 2] = Integer.MAX_VALUE;
				}
				mask = mask << 8;
				mask2 = mask2 << 8;
			}
			loadedSide = sideOffset;
		}
	}


	public int findTargetObject() {
		int slot;
		int k = 4 * NUM_CAR_STATES;
		for (slot = 4; slot < NUM_CARS; slot = slot + 1) {
			if (carStates[k + 6] == -1) return k;
			k += NUM_CAR_STATES;
		}
		k = 4 * NUM_CAR_STATES;
		int minDistance = 0;
		int minIndex = -1;
		for (slot = 4; slot < NUM_CARS; slot = slot + 1) {
			if ((carStates[k + 20] & 0x8000) == 0) if (carStates[k + 6] % trackLength < carStates[6] % trackLength) {
				if ((carStates[k + 6] % trackLength) + trackLength - carStates[6] % trackLength > minDistance) {
					minIndex = k;
					minDistance = (carStates[k + 6] % trackLength) + trackLength - carStates[6] % trackLength;
				}
			} else {
				if (carStates[k + 6] % trackLength - carStates[6] % trackLength > minDistance) {
					minIndex = k;
					minDistance = carStates[k + 6] % trackLength - carStates[6] % trackLength;
				}
			}
			k += NUM_CAR_STATES;
		}
		if (minIndex != -1) return minIndex;
		return 4 * NUM_CAR_STATES;
	}


	public void resetObject(int obj, int pos) {
		carStates[obj + 2] = pos / NUM_CAR_STATES;
		carStates[obj + 1] = 0;
		carStates[obj + 7] = 0;
		carStates[obj + 8] = 0;

		carStates[obj + 9] = 0;
		carStates[obj + 11] = 0;
		carStates[obj + 12] = 0;
		carStates[obj + 13] = 0;
		carStates[obj + 14] = 0;
		carStates[obj + 16] = 0;
		carStates[obj + 17] = 0;
		carStates[obj + 18] = 0;
		carStates[obj + 20] = 0;
		carStates[obj + 21] = 0;
		carStates[obj + 22] = 0;
		carStates[obj + 10] = 0;
		carStates[obj + 4] = 0;
	}


	public void initWalker(int car, int ref) {
		carStates[ref + 21] = 0;
		resetObject(car, ref);
		carStates[car + 0] = 51;
		carStates[car + 11] = 100;
		carStates[car + 10] = 2832;
		carStates[car + 3] = carStates[ref + 3];
		carStates[car + 4] = 4096;
		carStates[car + 6] = (carStates[ref + 6] + 768 + trackLength) % trackLength;
		// Slot 5 is the position folded into trackCurves.length << 16. Adding the modulus first
		// keeps the result nonnegative.
		carStates[car + 5] = (carStates[car + 6] + (trackCurves.length << 16)) % (trackCurves.length << 16);
	}


	public void initRunner(int car, int ref) {
		resetObject(car, ref);
		carStates[car + 0] = 50;
		carStates[car + 11] = 50;
		carStates[car + 10] = 3584;
		carStates[car + 3] = carStates[ref + 3] - 6144;
		carStates[car + 4] = 8192;
		carStates[car + 6] = (carStates[ref + 6] + 3072) % trackLength;
		carStates[car + 5] = (carStates[car + 6] + (trackCurves.length << 16)) % (trackCurves.length << 16);
	}


	public void initFlyer(int car, int ref) {
		carStates[ref + 21] = 0;
		resetObject(car, ref);
		carStates[car + 0] = 52;
		carStates[car + 3] = carStates[ref + 3];
		carStates[car + 6] = (carStates[ref + 6] - 512 + trackLength) % trackLength;
		carStates[car + 5] = (carStates[car + 6] + (trackCurves.length << 16)) % (trackCurves.length << 16);
	}


	public void drawEntity(int i) {
		int car = i * NUM_CAR_STATES;
		int frame = 1507600;
		if (projectPoint(carStates[car + 3], carStates[car + 4], carStates[car + 5])) {
			int size = (55188 - projectionScale) / 5728;
			if (size < 0) {
				size = 0;
			} else if (size >= 8) {
				size = 7;
			}
			if (carStates[car + 0] == 51) {
				drawSprite(screenX, screenY, 1507584 + size, bufferGraphics, screenGraphics);
				if ((frameCount & 1) == 0) {
					frame = 1507504;
				} else {
					frame = 1507520;
				}
				screenY += 4 * projectionScale >> 16;
			} else if (carStates[car + 0] == 52) {
				if (--size < 0) {
					size = 0;
				}
				frame = 1507616;
			}
			drawSprite(screenX, screenY, frame + size, bufferGraphics, screenGraphics);
		}
	}


	public void updateEntities() {
		int car = 100;
		int index = 4;
		while (index < NUM_CARS) {
			if (carStates[car + 6] != -1) {
				// compute new position and control it
				if (carStates[car + 0] == 51) {
					carStates[car + 11]--;
					if (carStates[car + 11] <= 0) {
						carStates[car + 6] = -1;
						index++;
						car += NUM_CAR_STATES;
						continue;
					}
					int j;
					for (j = 0; j < shownCarCount && shownCars[j] != index; j++) {}
					if (j < shownCarCount) {
						for (; j < shownCarCount && shownCars[j] >= 4; j++) {}
						if (j < shownCarCount) {
							if (carStates[car + 3] > carStates[shownCars[j] * NUM_CAR_STATES + 3]) {
								carStates[car + 3] -= 2560;
							} else {
								carStates[car + 3] += 2560;
							}
						}
					}
					if (carStates[car + 2] != index && carStates[car + 6] - carStates[carStates[car + 2] * NUM_CAR_STATES + 6] % trackLength > 2048) {
						carStates[car + 2] = index;
					}
				} else if (carStates[car + 0] == 50) {
					carStates[car + 11]--;
					if (carStates[car + 11] <= 0) {
						carStates[car + 6] = -1;
						index++;
						car += NUM_CAR_STATES;
						continue;
					}
					if (carStates[car + 2] != index && carStates[car + 6] - carStates[carStates[car + 2] * NUM_CAR_STATES + 6] % trackLength > 2048) {
						carStates[car + 2] = index;
					}
				} else if (carStates[car + 0] == 52 && carStates[car + 2] != index
						&& carStates[carStates[car + 2] * NUM_CAR_STATES + 6] % trackLength - carStates[car + 6] > 2048) {
					carStates[car + 2] = index;
				}
				carStates[car + 6] += carStates[car + 10];
				carStates[car + 5] = (carStates[car + 6] + (trackCurves.length << 16)) % (trackCurves.length << 16);
				// Check collisions
				int trgetb = (carStates[car + 6] - 1024 + trackLength) % trackLength;
				int trgeta = (carStates[car + 6] + 1024) % trackLength;
				for (int j = 0; j < shownCarCount; j++) {
					if (shownCars[j] < 4 && carStates[car + 2] != shownCars[j] && (carStates[shownCars[j] * NUM_CAR_STATES + 20] & 0x60) == 0) {
						int trgetc = (carStates[shownCars[j] * NUM_CAR_STATES + 6] + 768) % trackLength;
						int trgetd = (carStates[shownCars[j] * NUM_CAR_STATES + 6] - 768 + trackLength) % trackLength;
						// Positions wrap at trackLength, so the entity span trgetb..trgeta and the
						// car span trgetd..trgetc can each straddle zero. The four cases cover
						// those wrap combinations, and the last two tests require lateral overlap
						// within 4096 plus 7424.
						if ((trgetd < trgetc && trgetb < trgeta && trgeta > trgetd && trgetb < trgetc
								|| trgetd > trgetc && trgetb < trgeta && trgeta > trgetd && trgetb > trgetc
								|| trgetd > trgetc && trgetb > trgeta && trgeta < trgetd && trgetb > trgetc
								|| trgetd < trgetc && trgetb > trgeta && trgeta > trgetd && trgetb > trgetc)
								&& carStates[car + 3] - 4096 < carStates[shownCars[j] * NUM_CAR_STATES + 3] + 7424
								&& carStates[car + 3] + 4096 > carStates[shownCars[j] * NUM_CAR_STATES + 3] - 7424) {
							carStates[car + 6] = -1;
							markCarDone(shownCars[j]);
							break;
						}
					}
				}
			}
			index++;
			car += NUM_CAR_STATES;
		}
	}


	public void drawObject(int x, int y, int pos, int type) {
		if ((type < 4 || type >= 100) && projectPoint(x, y, pos)) {
			int size = (55188 - projectionScale) / 5728;
			if (size < 0) {
				size = 0;
			} else if (size >= 8) {
				size = 7;
			}
			int frame;
			if (type == 101) {
				frame = 1507424;
			} else {
				if (type == 102) {
					if (projectPoint(x, y, (pos + 2560) % (trackCurves.length << 16))) {
						int topX = screenX;
						int topY = projectedGroundY;
						if (projectPoint(x - 7680, 0, (pos - 2560 + (trackCurves.length << 16)) % (trackCurves.length << 16))) {
							int leftX = screenX;
							int leftY = projectedGroundY;
							if (projectPoint(x + 7680, 0, (pos - 2560 + (trackCurves.length << 16)) % (trackCurves.length << 16))) {
								int rightX = screenX;
								int rightY = projectedGroundY;
								int leftStep = (topX - leftX << 16) / (leftY - topY);
								int rightStep = (rightX - topX << 16) / (leftY - topY);
								int lineLeft = (topX << 16) + 32768;
								int lineRight = topX << 16;
								int shade = frameCount << 2 & 0x1f;
								for (int line = topY; line < leftY; line++) {
									if ((shade & 0x10) == 0) {
										bufferGraphics.setColor(((shade & 0xf) << 4) + 15, ((shade & 0xf) << 4) + 15, 0);
									} else {
										bufferGraphics.setColor((15 - (shade & 0xf) << 4) + 15, (15 - (shade & 0xf) << 4) + 15, 0);
									}
									bufferGraphics.drawLine(lineLeft >> 16, line, lineRight >> 16, line);
									lineLeft -= leftStep;
									lineRight += rightStep;
									shade++;
								}
								bufferGraphics.setColor(16711680);
								bufferGraphics.drawLine(topX, topY, leftX, leftY);
								bufferGraphics.drawLine(leftX, leftY, rightX, rightY);
								bufferGraphics.drawLine(rightX, rightY, topX, topY);
								return;
							}
						}
					}
					return;
				}
				if (type == 100) {
					if (projectPoint(-((trackWidth << 7) + 5888), 30720, pos % (trackCurves.length << 16))) {
						int left = screenX;
						int top = screenY;
						if (projectPoint((trackWidth << 7) + 5888, 24576, pos % (trackCurves.length << 16))) {
							int boxWidth = screenX - left;
							int boxHeight = screenY - top;
							bufferGraphics.setColor(16777215);
							bufferGraphics.fillRect(left, top, boxWidth, boxHeight);
							bufferGraphics.setColor(0);
							bufferGraphics.drawLine(left, projectedGroundY, left, top);
							bufferGraphics.drawLine(screenX, projectedGroundY, screenX, top);
							bufferGraphics.setClip(left, top, boxWidth, boxHeight);
							// checkered pattern, two rows
							int cell = (boxWidth + 6 << 16) / 12;
							for (int cx = left << 16; cx < screenX << 16; cx += cell << 1) {
								bufferGraphics.fillRect(cx >> 16, top, cell >> 16, boxHeight / 2);
								bufferGraphics.fillRect(cx + cell >> 16, top + boxHeight / 2, cell >> 16, boxHeight / 2 + 1);
							}
							bufferGraphics.setClip(0, 0, 130, 130);
							return;
						}
					}
					return;
				}
				frame = 1114112 + type * 16 + themeOffset;
			}
			drawSprite(screenX, screenY, frame + size, bufferGraphics, screenGraphics);
		}
	}


	public void renderScene() {
		int cloudScale = 8;
		int currentCell = (trackPos >> 8) / cloudScale % ((trackLength >> 8) / cloudScale);
		// regenerate scenery when the view enters a new cell
		if (currentCell != lastCell) {
			lastCell = currentCell;
			for (int i = 0; i < 24; i += 2) {
				// Reseeding with trackSeed and the cell number makes a cell's scenery identical each
				// time it is regenerated.
				random.setSeed((trackSeed << 11) + currentCell);
				int xx = currentCell * cloudScale + (cloudScale >> 1) + Math.abs(random.nextInt() >> 11) % (cloudScale >> 1);
				sceneryPos[i + 0] = (xx << 8) % trackLength;
				int offset = Math.abs(random.nextInt() >> 17) % 192;
				sceneryX[i + 0] = offset + ((trackWidth >> 1) + 60) << 8;
				int kind = random.nextInt() >> 23 & 0x7f & 3;
				sceneryKind[i + 0] = kind;
				xx = currentCell * cloudScale + (cloudScale >> 1) + Math.abs(random.nextInt() >> 11) % (cloudScale >> 1);
				sceneryPos[i + 1] = (xx << 8) % trackLength;
				offset = Math.abs(random.nextInt() >> 17) % 192;
				sceneryX[i + 1] = -offset - ((trackWidth >> 1) + 60) << 8;
				kind = random.nextInt() >> 23 & 0x7f & 3;
				sceneryKind[i + 1] = kind;
				currentCell = (currentCell + 1) % ((trackLength >> 8) / cloudScale);
			}
		}

		int viewStart = (trackPos - 4096 + trackLength) % trackLength;
		int viewEnd = (trackPos + 24576) % trackLength;
		shownCarCount = 0;
		int car = 0;
		int index = 0;
		while (index < NUM_CARS) {
			int flag;
			if ((carStates[car + 20] & 0x8000) != 0) {
				flag = 98304;
			} else {
				flag = 32768;
			}
			carStates[car + 20] &= ~0x18000;
			if (carStates[car + 6] != -1) {
				int x = carStates[car + 6] % trackLength;
				// When the window wraps past trackLength (viewStart > viewEnd), the visible range
				// is the union of its two pieces.
				if (viewStart < viewEnd) {
					if (x > viewStart && x < viewEnd) {
						shownCars[shownCarCount++] = index;
						carStates[car + 20] |= flag;
					}
				} else if (x > viewStart && x < trackLength || x >= 0 && x < viewEnd) {
					shownCars[shownCarCount++] = index;
					carStates[car + 20] |= flag;
				}
			}
			index++;
			car += NUM_CAR_STATES;
		}

		for (int i = 0; i < shownCarCount; i++) {
			// Positions behind viewStart are unwrapped by adding trackLength, so the order follows
			// the view across the wrap. After a swap, i is decremented to recheck the same slot,
			// which leaves the list ascending.
			int xndx = carStates[shownCars[i] * NUM_CAR_STATES + 6] % trackLength;
			if (xndx < (trackPos - 4096 + trackLength) % trackLength) {
				xndx += trackLength;
			}
			for (int j = i + 1; j < shownCarCount; j++) {
				int xndy = carStates[shownCars[j] * NUM_CAR_STATES + 6] % trackLength;
				if (xndy < (trackPos - 4096 + trackLength) % trackLength) {
					xndy += trackLength;
				}
				if (xndy < xndx) {
					int tmp = shownCars[j];
					shownCars[j] = shownCars[i];
					shownCars[i] = tmp;
					i--;
					break;
				}
			}
		}

		// foreground objects
		shownObjectCount = 0;
		for (int i = 0; i < 4; i++) {
			if (trackObjects[i << 1] != Integer.MAX_VALUE && (trackObjects[(i << 1) + 1] & 0xff) == 0 && objectShowTicks[i] - raceTick <= 0) {
				int x = trackObjects[i << 1] % trackLength;
				if (viewStart < viewEnd) {
					if (x > viewStart && x < viewEnd) {
						shownObjects[shownObjectCount++] = i << 1;
					}
				} else if (x > viewStart && x < trackLength || x >= 0 && x < viewEnd) {
					shownObjects[shownObjectCount++] = i << 1;
				}
			}
		}
		for (int i = 0; i < shownObjectCount; i++) {
			int xndx = trackObjects[shownObjects[i]] % trackLength;
			if (xndx < (trackPos - 4096 + trackLength) % trackLength) {
				xndx += trackLength;
			}
			if ((trackObjects[shownObjects[i] + 1] >> 16 & 0xff) == 102) {
				xndx = Integer.MAX_VALUE;
			}
			for (int j = i + 1; j < shownObjectCount; j++) {
				int xndy = trackObjects[shownObjects[j]] % trackLength;
				if (xndy < (trackPos - 4096 + trackLength) % trackLength) {
					xndy += trackLength;
				}
				if ((trackObjects[shownObjects[j] + 1] >> 16 & 0xff) == 102) {
					xndy = Integer.MAX_VALUE;
				}
				if (xndy >= xndx) {
					continue;
				}
				int tmp = shownObjects[j];
				shownObjects[j] = shownObjects[i];
				shownObjects[i] = tmp;
				i--;
				break;
			}
		}

		// merge the three sorted lists, drawing from the highest position down
		int j = shownObjectCount - 1;
		int k = shownCarCount - 1;
		int i = 23;
		while (i >= 0 || j >= 0 || k >= 0) {
			int s = 0;
			int px;
			if (i >= 0) {
				px = sceneryPos[i];
				if (px < (trackPos - 4096 + trackLength) % trackLength) {
					px += trackLength;
				}
			} else {
				px = Integer.MIN_VALUE;
			}
			if (j >= 0) {
				int py = trackObjects[shownObjects[j]] % trackLength;
				if (py < (trackPos - 4096 + trackLength) % trackLength) {
					py += trackLength;
				}
				if ((trackObjects[shownObjects[j] + 1] >> 16 & 0xff) == 102) {
					py = Integer.MAX_VALUE;
				}
				if (py > px) {
					s = 1;
					// The car below is compared with the higher of the two.
					px = py;
				}
			}
			if (k >= 0) {
				int xndk = carStates[shownCars[k] * NUM_CAR_STATES + 6] % trackLength;
				if (xndk < (trackPos - 4096 + trackLength) % trackLength) {
					xndk += trackLength;
				}
				if (xndk > px) {
					s = 2;
				}
			}
			if (s == 0) {
				drawObject(sceneryX[i], 0, sceneryPos[i] % (trackCurves.length << 16), sceneryKind[i]);
				i--;
				continue;
			}
			if (s == 1) {
				drawObject(trackObjects[shownObjects[j] + 1] >> 24 << 8, (trackObjects[shownObjects[j] + 1] >> 8 & 0xff) << 8,
						trackObjects[shownObjects[j]] % (trackCurves.length << 16), trackObjects[shownObjects[j] + 1] >> 16 & 0xff);
				j--;
				continue;
			}
			if (shownCars[k] < 4) {
				drawCar(shownCars[k]);
			} else {
				drawEntity(shownCars[k]);
			}
			k--;
		}
	}


	// Load management
	public int getImageSlotCount() {
		return 31;
	}


	public boolean loadStep() {
		if (imageBlocks[loadCursor] >= 0) {
			loadImage(loadCursor, imageBlocks[loadCursor]);
		}
		loadCursor++;
		return loadCursor == 31;
	}


	public void unloadImage(int img) {
		byte slot = imageBlocks[img];
		if (slot >= 0) {
			blockImages[slot] = null;
			frameOffsetY[slot] = null;
			frameOffsetX[slot] = null;
			frameHeight[slot] = null;
			frameWidth[slot] = null;
			frameY[slot] = null;
			frameX[slot] = null;
			imageBlocks[img] = -1;
			System.gc();
		}
	}


	public int acquireImage(int img) {
		// Slot 0 is the shared fallback, also used by getFrameWidth, so only slots 1 to 30 count as
		// held. When those are all full, slot 0 is overwritten.
		if (imageBlocks[img] > 0) {
			return imageBlocks[img];
		}
		for (int slot = 1; slot < 31; slot++) {
			if (blockImages[slot] == null) {
				return loadImage(img, slot);
			}
		}
		return loadImage(img, 0);
	}


	public int loadImage(int img, int block) {
		if (imageBlocks[img] == (byte) block && blockImages[block] != null) {
			return block;
		}
		int cont = 0;
		while (cont == 0) {
			for (int i = 0; i < 31; i++) {
				if (imageBlocks[i] == block) {
					// deallocate container
					imageBlocks[i] = -1;
				}
			}
			blockImages[block] = null;
			frameOffsetY[block] = null;
			frameOffsetX[block] = null;
			frameHeight[block] = null;
			frameWidth[block] = null;
			frameY[block] = null;
			frameX[block] = null;
			System.gc();
			try {
				InputStream istream = getClass().getResourceAsStream("D1");
				istream.skip(0L);
				// sum the sizes of the preceding entries
				int auxPos = 0;
				for (int i = 0; i < img; i++) {
					auxPos += istream.read() | istream.read() << 8;
				}
				int size = istream.read() | istream.read() << 8;
				for (int i = 0; i < (31 - img - 1) * 2; i++) {
					istream.read();
				}
				// skip to data, 12 bytes per entry
				istream.skip(auxPos * 12);

				frameX[block] = new short[size];
				frameY[block] = new short[size];
				frameWidth[block] = new short[size];
				frameHeight[block] = new short[size];
				frameOffsetX[block] = new short[size];
				frameOffsetY[block] = new short[size];

				for (int i = 0; i < size; i++) {
					frameX[block][i] = (short) istream.read();
					frameX[block][i] |= istream.read() << 8;

					frameY[block][i] = (short) istream.read();
					frameY[block][i] |= istream.read() << 8;

					frameWidth[block][i] = (short) istream.read();
					frameWidth[block][i] |= istream.read() << 8;

					frameHeight[block][i] = (short) istream.read();
					frameHeight[block][i] |= istream.read() << 8;

					frameOffsetX[block][i] = (short) istream.read();
					frameOffsetX[block][i] |= istream.read() << 8;

					frameOffsetY[block][i] = (short) istream.read();
					frameOffsetY[block][i] |= istream.read() << 8;
				}
				istream.close();

				blockImages[block] = Image.createImage("/CTTR/BS" + img + ".png");
				imageBlocks[img] = (byte) block;
				cont = 1;
			} catch (Exception e) {
				cont = 0;
			}
		}
		return block;
	}


	public int getFrameWidth(int tileIndex) {
		int img = tileIndex >> 16;
		int indx = tileIndex & 0xffff;
		int slot = imageBlocks[img];
		if (slot < 0) {
			slot = loadImage(img, 0);
		}
		return frameWidth[slot][indx] & 0x7fff;
	}


	public void drawSprite(int x, int y, int id, Graphics g, Graphics g2) {
		drawSpritePart(x, y, id, g, g2, 0, 0, 0x7fff, 0x7fff);
	}


	/**
	 * Draws the (sx, sy, w, h) part of frame id & 0xffff of image id >> 16 at its offset from
	 * (x, y), clipped to the viewport. Width bit 15 mirrors the frame. g2 is the same Graphics.
	 */
	public void drawSpritePart(int x, int y, int id, Graphics g, Graphics g2, int sx, int sy, int w, int h) {
		int img = id >> 16;
		int indx = id & 0xffff;
		int slot = imageBlocks[img];
		if (slot < 0) {
			slot = loadImage(img, 0);
		}
		int fw = frameWidth[slot][indx] & 0x7fff;
		if (w > fw - sx) {
			w = fw - sx;
		}
		if (h > frameHeight[slot][indx] - sy) {
			h = frameHeight[slot][indx] - sy;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		int transform = Sprite.TRANS_NONE;
		int srcX = frameX[slot][indx] + sx;
		if ((frameWidth[slot][indx] & 0x8000) != 0) {
			transform = Sprite.TRANS_MIRROR;
			srcX = frameX[slot][indx] + fw - sx - w;
		}
		g.setClip(clpX, clpY, clpWth, clpHgt);
		g.drawRegion(blockImages[slot], srcX, frameY[slot][indx] + sy, w, h, transform, x + frameOffsetX[slot][indx] + sx, y + frameOffsetY[slot][indx] + sy, 0);
	}


	public void setViewport(int x, int y, int wth, int hgt) {
		this.clpX = x;
		this.clpY = y;
		clpWth = wth;
		clpHgt = hgt;
	}


	public void paint(Graphics graphics) {
		if (graphics != null && !paused) {
			frameCount++;
			this.bufferGraphics = graphics;
			screenGraphics = graphics;
			this.bufferGraphics.setClip(0, 0, 130, 130);
			if (loadFlags != 7) {
				if (frameCount == 0) {
					this.bufferGraphics.setColor(-1);
					this.bufferGraphics.fillRect(0, 0, 130, 130);
				}
				long savedDelay = this.frameDelay;
				this.frameDelay = 0L;
				int total = getTrackStreamCount() + thirdLoadCount() + getImageSlotCount();
				if ((loadFlags & 1) == 0) {
					if (loadStep()) {
						loadProgress = getImageSlotCount() - 1;
						loadFlags |= 1;
					}
				} else if ((loadFlags & 2) == 0) {
					if (loadProgress < getImageSlotCount()) {
						loadProgress = getImageSlotCount();
					}
					if (loadNextStream()) {
						loadProgress = getTrackStreamCount() - 1;
						loadProgress += getImageSlotCount();
						loadFlags |= 2;
					}
				} else if ((loadFlags & 4) == 0) {
					if (loadProgress < getImageSlotCount() + getTrackStreamCount()) {
						loadProgress = getImageSlotCount() + getTrackStreamCount();
					}
					if (loadThirdStep()) {
						loadFlags |= 4;
					}
				}
				if (loadFlags == 7) {
					loadProgress = total - 1;
					frameCount = -1;
					this.frameDelay = savedDelay;
				}
				loadProgress++;
				drawProgressBar(0, 110, 130, 20, loadProgress, total, 0, 0, this.bufferGraphics);
			} else {
				int redraws = this.redrawCounter;
				if (fullRedraw) {
					this.bufferGraphics.setColor(-1);
					this.bufferGraphics.fillRect(0, 0, 130, 130);
					resetInput();
					frameCount = 0;
				}
				if (lastMode != menuId) {
					resetInput();
					lastMode = menuId;
					frameCount = 0;
				}
				if (menuId != 0) {
					advanceQueue();
					updateFrame();
				} else {
					this.frameDelay = 33L;
					if (racePhase == 0) {
						if (frameCount == 0) {
							int splashIndex = aiRandom.nextInt() & 0;
							splashIndex += 30;
							Image image = loadImage(new StringBuffer().append("BS").append(splashIndex).append(".png").toString());
							this.bufferGraphics.drawImage(image, 130 - image.getWidth() >> 1, 0, 0);
						}
						if (!loader.isPending()) {
							racePhase = 1;
							keyMap = raceKeyMap;
						}
						// pulsing color of the loading bar
						int pulse = frameCount & 0xf;
						int pulseColor;
						if ((frameCount & 0x10) == 0) {
							pulseColor = (pulse << 4) + 15 << 16 | (pulse << 4) + 15;
						} else {
							pulseColor = (15 - pulse << 4) + 15 << 16 | (15 - pulse << 4) + 15;
						}
						drawProgressBar(0, 115, 130, 15, raceLoadProgress, 17, 0, pulseColor, this.bufferGraphics);
					} else {
						updateKeyState();
						if (introTick >= 0) {
							this.frameDelay = 33L;
							if (introTick < 5) {
								this.bufferGraphics.setColor(127 + (introTick << 5), 127 + (introTick << 5), 127 + (introTick << 5));
								this.bufferGraphics.fillRect(0, 0, 130, 130);
								drawCar(0);
								drawCar(carStates[2]);
							} else {
								introTick = -1000;
							}
							introTick++;
						} else if ((carStates[20] & 0x100) == 0) {
							if (frameCount == 0) {
								keyMap = raceKeyMap;
								this.bufferGraphics.setClip(0, 0, 130, 130);
								setViewport(0, 0, 130, 130);
							}
							if (fullRedraw || (keysPressed & 0x80) != 0 && (carStates[20] & 0x20000) == 0) {
								keyMap = menuTable;
								menuId = 16;
								nextMenuId = 16;
							}
							this.frameDelay = 100L;
							raceTick++;
							backgroundScroll -= carStates[7];
							int step1 = 1;
							int step2 = 2;
							int step3 = 3;
							int step4 = 4;
							int line = 0;
							while (line < 130) {
								lineWidth[line++] = 0;
							}
							this.horizonLine = 131;
							horizonBase = 106;
							int segment = cameraZ >> 8;
							segmentRemaining = 256 - (segment & 0xff);
							curveSlope = segmentRemaining * trackCurves[(segment >> 8) % trackCurves.length];
							curveBase = (segmentRemaining + 1) * (segmentRemaining * trackCurves[(segment >> 8) % trackCurves.length]) >> 1;
							// project the track onto scanlines, in coarser steps further away
							int depth = 0;
							for (; depth < 24; depth += step1) {
								int curveIndex = (depth + segment >> 8) % trackCurves.length;
								int screenY = 130 - depth * 74 / (depth + 16);
								if (screenY >= 0 && this.horizonLine > screenY) {
									int curveX;
									if (depth < segmentRemaining) {
										curveX = (depth + 1) * (depth * trackCurves[curveIndex]) >> 1;
									} else {
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveBase + curveSlope * (depth - segmentRemaining);
									}
									this.horizonLine = screenY;
									lineWidth[screenY] = roadWidth * 16 / (depth + 16);
									lineX[screenY] = 65 + ((curveX >> 10) - (cameraX >> 8) - (lineWidth[screenY] >> 1));
									lineDepth[screenY] = depth + segment;
								}
							}
							for (; depth < 36; depth += step2) {
								int curveIndex = (depth + segment >> 8) % trackCurves.length;
								int screenY = 130 - depth * 74 / (depth + 16);
								if (screenY >= 0 && this.horizonLine > screenY) {
									int curveX;
									if (depth < segmentRemaining) {
										curveX = (depth + 1) * (depth * trackCurves[curveIndex]) >> 1;
									} else {
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveBase + curveSlope * (depth - segmentRemaining);
									}
									this.horizonLine = screenY;
									lineWidth[screenY] = roadWidth * 16 / (depth + 16);
									lineX[screenY] = 65 + ((curveX >> 10) - (cameraX >> 8) - (lineWidth[screenY] >> 1));
									lineDepth[screenY] = depth + segment;
								}
							}
							for (; depth < 48; depth += step3) {
								int curveIndex = (depth + segment >> 8) % trackCurves.length;
								int screenY = 130 - depth * 74 / (depth + 16);
								if (screenY >= 0 && this.horizonLine > screenY) {
									int curveX;
									if (depth < segmentRemaining) {
										curveX = (depth + 1) * (depth * trackCurves[curveIndex]) >> 1;
									} else {
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveBase + curveSlope * (depth - segmentRemaining);
									}
									this.horizonLine = screenY;
									lineWidth[screenY] = roadWidth * 16 / (depth + 16);
									lineX[screenY] = 65 + ((curveX >> 10) - (cameraX >> 8) - (lineWidth[screenY] >> 1));
									lineDepth[screenY] = depth + segment;
								}
							}
							for (; depth < 96; depth += step4) {
								int curveIndex = (depth + segment >> 8) % trackCurves.length;
								int screenY = 130 - depth * 74 / (depth + 16);
								if (screenY >= 0 && this.horizonLine > screenY) {
									int curveX;
									if (depth < segmentRemaining) {
										curveX = (depth + 1) * (depth * trackCurves[curveIndex]) >> 1;
									} else {
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveBase + curveSlope * (depth - segmentRemaining);
									}
									this.horizonLine = screenY;
									lineWidth[screenY] = roadWidth * 16 / (depth + 16);
									lineX[screenY] = 65 + ((curveX >> 10) - (cameraX >> 8) - (lineWidth[screenY] >> 1));
									lineDepth[screenY] = depth + segment;
								}
							}
							int lastDepth = 95;
							int lastCurveIndex = (lastDepth + segment >> 8) % trackCurves.length;
							int lastY = 130 - lastDepth * 74 / (lastDepth + 16);
							if (lastY >= 0 && this.horizonLine > lastY) {
								int lastCurveX;
								if (lastDepth < segmentRemaining) {
									lastCurveX = (lastDepth + 1) * (lastDepth * trackCurves[lastCurveIndex]) >> 1;
								} else {
									lastCurveX = ((lastDepth + 1 - segmentRemaining) * ((lastDepth - segmentRemaining) * trackCurves[lastCurveIndex]) >> 1) + curveBase + curveSlope * (lastDepth - segmentRemaining);
								}
								this.horizonLine = lastY;
								lineWidth[lastY] = roadWidth * 16 / (lastDepth + 16);
								lineX[lastY] = 65 + ((lastCurveX >> 10) - (cameraX >> 8) - (lineWidth[lastY] >> 1));
								lineDepth[lastY] = lastDepth + segment;
							}
							int horizonY = lastY;
							// fill the scanlines the projection skipped by interpolation
							for (int row = this.horizonLine; row < 130; row++) {
								if (lineWidth[row] == 0) {
									int next;
									for (next = row + 1; next < 130 && lineWidth[next] == 0; next++) {}
									int span = next - row + 1;
									int widthDelta = lineWidth[next] - lineWidth[row - 1];
									int startWidth = lineWidth[row - 1];
									int xDelta = lineX[next] - lineX[row - 1];
									int depthDelta = lineDepth[next] - lineDepth[row - 1];
									int startX = lineX[row - 1];
									int startDepth = lineDepth[row - 1];
									int fraction = 1;
									int fill = row;
									while (fill < next) {
										lineDepth[fill] = startDepth + depthDelta * fraction / span;
										lineX[fill] = startX + xDelta * fraction / span;
										lineWidth[fill] = startWidth + widthDelta * fraction / span;
										fill++;
										fraction++;
									}
									row = fill - 1;
								}
							}
							int groundOffset = 1;
							this.bufferGraphics.setColor(skyColor);
							this.bufferGraphics.fillRect(0, 0, 130, horizonY - skyHeight + groundOffset);
							// parallax background layers
							drawSprite(-132 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite((backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(-132 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite((backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(-132 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite((backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.bufferGraphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.bufferGraphics, screenGraphics);
							// road scanlines, drawn block by block of the same track depth
							int blockDepth = lineDepth[this.horizonLine] & ~0xff;
							int blockStart = this.horizonLine;
							int done = 0;
							int row = this.horizonLine;
							while (done == 0) {
								if (row >= 130) {
									row--;
									done = 1;
								}
								if (done != 0 || blockDepth != (lineDepth[row] & ~0xff)) {
									for (int scanY = blockStart; scanY < row + done; scanY++) {
										random.setSeed(lineDepth[scanY] / 2);
										int jitter = random.nextInt() % 10 * lineWidth[scanY] / trackWidth;
										int shade = lineDepth[scanY] - (cameraZ >> 8);
										int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
										int roadX = lineX[scanY] + jitter;
										int width = lineWidth[scanY];
										this.bufferGraphics.setColor(groundColor + shadeColor);
										this.bufferGraphics.drawLine(roadX, scanY, roadX + width, scanY);
										this.bufferGraphics.setColor(darkColor + shadeColor);
										this.bufferGraphics.drawLine(0, scanY, roadX, scanY);
										this.bufferGraphics.drawLine(roadX + width, scanY, 130, scanY);
										if ((lineDepth[scanY] & 4) == 0) {
											this.bufferGraphics.setColor(groundColor + shadeColor - 2105376);
											int markX = Math.abs(random.nextInt()) % trackWidth * width / trackWidth;
											this.bufferGraphics.drawLine(roadX + markX, scanY, roadX + markX + (width >> 6), scanY);
										}
									}
									blockDepth = lineDepth[row] & ~0xff;
									blockStart = row;
								}
								row++;
							}
							renderScene();
							// start lights
							if (raceTick < 10) {
								drawSprite(65, 35, 1441808, this.bufferGraphics, screenGraphics);
								int light1;
								int light2;
								int light3;
								if (raceTick < -11) {
									light1 = 0;
									light2 = 0;
									light3 = 0;
								} else if (raceTick == -11) {
									light1 = 2;
									light2 = 0;
									light3 = 0;
								} else if (raceTick < -6) {
									light1 = 1;
									light2 = 0;
									light3 = 0;
								} else if (raceTick == -6) {
									light1 = 1;
									light2 = 2;
									light3 = 0;
								} else if (raceTick < -1) {
									light1 = 1;
									light2 = 1;
									light3 = 0;
								} else if (raceTick == -1) {
									light1 = 1;
									light2 = 1;
									light3 = 2;
									if ((keysPressed & 4) != 0) {
										carStates[20] |= 0xc00;
										carStates[11] = 50;
									}
								} else {
									light1 = 1;
									light2 = 1;
									light3 = 1;
								}
								drawSprite(65, 35, 1441809 + light1, this.bufferGraphics, screenGraphics);
								drawSprite(75, 35, 1441809 + light2, this.bufferGraphics, screenGraphics);
								drawSprite(85, 35, 1441809 + light3, this.bufferGraphics, screenGraphics);
							}
							// sort cars by distance covered
							for (int first = 0; first < 4; first++) {
								int other = first;
								while (other < 4) {
									if (carStates[carOrder[other] * NUM_CAR_STATES + 6] <= carStates[carOrder[first] * NUM_CAR_STATES + 6]) {
										other++;
										continue;
									}
									int swap = carOrder[other];
									carOrder[other] = carOrder[first];
									carOrder[first] = swap;
									first--;
									break;
								}
							}
							int racing = 0;
							for (int car = 0; car < 4; car++) {
								if (carStates[car * NUM_CAR_STATES + 2] >= car && (carStates[car * NUM_CAR_STATES + 20] & 0x20000) == 0) {
									racing++;
								}
							}
							int iconX = 62 + (4 - racing) * 19;
							for (int place = 0; place < 4; place++) {
								carStates[carOrder[place] * NUM_CAR_STATES + 24] = place;
								int shakeX = 0;
								int shakeY = 0;
								if ((carStates[carOrder[place] * NUM_CAR_STATES + 20] & 0x60) != 0) {
									shakeY = (frameCount + place & 3) - 1;
									if (shakeY == 2) {
										shakeY = 0;
									}
									shakeX = (frameCount + place & 3) - 2;
									if (shakeX == -2) {
										shakeX = 0;
									}
								}
								if (carStates[carOrder[place] * NUM_CAR_STATES + 2] == carOrder[place] && (carStates[carOrder[place] * NUM_CAR_STATES + 20] & 0x20000) == 0) {
									drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + carStates[carOrder[place] * NUM_CAR_STATES + 0], this.bufferGraphics, screenGraphics);
									iconX += 19;
								} else if (carStates[carOrder[place] * NUM_CAR_STATES + 2] > carOrder[place] && (carStates[carOrder[place] * NUM_CAR_STATES + 20] & 0x20000) == 0) {
									if ((frameCount & 4) == 4) {
										drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + carStates[carStates[carOrder[place] * NUM_CAR_STATES + 2] * NUM_CAR_STATES + 0], this.bufferGraphics, screenGraphics);
									} else {
										drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + carStates[carOrder[place] * NUM_CAR_STATES + 0], this.bufferGraphics, screenGraphics);
									}
									iconX += 19;
								}
							}
							int lapSprite = carStates[6] / trackLength + 1441796;
							if (lapSprite < 1441797) {
								lapSprite = 1441797;
							} else if (lapSprite > 1441799) {
								lapSprite = 1441799;
							}
							int lapWidth = getFrameWidth(lapSprite);
							drawSprite(12, 30, lapSprite, this.bufferGraphics, screenGraphics);
							drawSprite(13 + lapWidth, 30, 1441807, this.bufferGraphics, screenGraphics);
							drawSprite(13 + lapWidth + 1 + 6, 30, 1441799, this.bufferGraphics, screenGraphics);
							int item = carStates[21];
							if (item != 0) {
								drawSprite(65, 30, 1441812 + item - 1, this.bufferGraphics, screenGraphics);
							}
							drawSprite(2, 2, 1441816, this.bufferGraphics, screenGraphics);
							int barWidth = 31 * carStates[10] / 3072;
							drawSpritePart(2, 2, 1441817, this.bufferGraphics, screenGraphics, 0, 0, barWidth, 6);
							if (nearestCar != 0 && (carStates[12] > 10 || (frameCount & 1) != 0)) {
								drawSprite(2, 2, 1441819, this.bufferGraphics, screenGraphics);
							} else {
								drawSprite(2, 2, 1441818, this.bufferGraphics, screenGraphics);
							}
							// results table: car icon and finish time
							if ((carStates[20] & 0x20000) != 0) {
								int rowY = 40;
								for (int entry = 0; entry < resultCount; entry += 2) {
									int textX = 33;
									drawSprite(textX, rowY, 1441792 + results[entry], this.bufferGraphics, screenGraphics);
									textX += 64;
									rowY += 5;
									int time = results[entry + 1];
									int tenths = time % 10;
									int totalSeconds = time / 10;
									if (tenths > 10) {
										tenths /= 10;
									}
									int seconds = totalSeconds % 60;
									int secOnes = seconds % 10;
									int secTens = seconds / 10;
									int minutes = totalSeconds / 60;
									int minOnes = minutes % 10;
									int minTens = minutes / 10;
									if (minutes / 100 != 0) {
										minTens = 9;
										minOnes = 9;
										secTens = 9;
										secOnes = 9;
										tenths = 9;
									}
									int digitX = textX - getFrameWidth(1441796 + tenths);
									drawSprite(digitX, rowY, 1441796 + tenths, this.bufferGraphics, screenGraphics);
									digitX -= 5;
									drawSprite(digitX, rowY, 1441806, this.bufferGraphics, screenGraphics);
									digitX -= 5;
									drawSprite(digitX, rowY, 1441806, this.bufferGraphics, screenGraphics);
									int secOnesX = digitX - getFrameWidth(1441796 + secOnes);
									drawSprite(secOnesX, rowY, 1441796 + secOnes, this.bufferGraphics, screenGraphics);
									int secTensX = secOnesX - getFrameWidth(1441796 + secTens);
									drawSprite(secTensX, rowY, 1441796 + secTens, this.bufferGraphics, screenGraphics);
									secTensX -= 5;
									drawSprite(secTensX, rowY, 1441806, this.bufferGraphics, screenGraphics);
									int minOnesX = secTensX - getFrameWidth(1441796 + minOnes);
									drawSprite(minOnesX, rowY, 1441796 + minOnes, this.bufferGraphics, screenGraphics);
									drawSprite(minOnesX - getFrameWidth(1441796 + minTens), rowY, 1441796 + minTens, this.bufferGraphics, screenGraphics);
									rowY += 17;
								}
							}
							if (raceTick >= 0) {
								updateCar(0);
								updateCar(1);
								updateCar(2);
								updateCar(3);
							}
							updateEntities();
							// camera follows the player with a lag
							cameraX = carStates[3] >> 1;
							int cameraDelta = (carStates[6] - 768 + trackLength) % trackLength - trackPos;
							if (cameraDelta < -29184) {
								cameraDelta += trackLength;
							}
							if (cameraDelta > 2304) {
								trackPos += 2304 + (cameraDelta - 2304 >> 2);
							} else {
								trackPos += cameraDelta;
							}
							trackPos = (trackPos + trackLength) % trackLength;
							cameraZ = trackPos % (trackCurves.length << 16);
							loadSide(((cameraZ >> 16) + 1) % 2, (trackPos + 65536) % trackLength);
							if ((carStates[20] & 0x20000) != 0 && racePhase == 1) {
								if (results[0] == carStates[0]) {
									playSound(1, 0, soundVolume, 1);
								} else {
									playSound(2, 0, soundVolume, 1);
								}
								racePhase++;
							} else if ((carStates[20] & 0x20000) != 0 && raceTick - 20 > playerFinishTick
									&& ((keysPressed & 0x10) != 0 || resultCount >= 8 && raceTick - results[7] > 30)) {
								// cars still racing get an estimated finish time
								for (int place = 0; place < 4; place++) {
									if ((carStates[carOrder[place] * NUM_CAR_STATES + 20] & 0x20000) == 0) {
										results[resultCount++] = carStates[carOrder[place] * NUM_CAR_STATES + 0];
										int remaining = (trackLength * 4 - carStates[carOrder[place] * NUM_CAR_STATES + 6]) / 1792;
										results[resultCount++] = raceTick + remaining;
									}
								}
								releaseResources();
								keyMap = menuTable;
								menuId = 26;
								nextMenuId = 26;
							}
						} else {
							this.bufferGraphics.setColor(16777215);
							this.bufferGraphics.fillRect(0, 0, 130, 130);
							carStates[20] &= ~0x100;
						}
					}
				}
				if (redraws == this.redrawCounter) {
					fullRedraw = false;
				}
			}
			if (softKeysDirty == 1) {
				softKeysDirty = 0;
				this.bufferGraphics.setColor(-1);
				this.bufferGraphics.setClip(0, 115, 130, 15);
				this.bufferGraphics.fillRect(0, 115, 130, 15);
				this.bufferGraphics.setColor(0);
				currentFont = Font.getFont(0, 0, 8);
				this.bufferGraphics.setFont(currentFont);
				if (rightSoftKey != null) {
					this.bufferGraphics.drawString(rightSoftKey.toString(), 128, 117, 24);
				}
				if (leftSoftKey != null) {
					this.bufferGraphics.drawString(leftSoftKey.toString(), 2, 117, 20);
				}
			}
			// The Graphics object is used only within this paint call; framePainted tells the game
			// thread a frame was shown.
			this.bufferGraphics = null;
			screenGraphics = null;
			framePainted = true;
			return;
		}
	}

}
