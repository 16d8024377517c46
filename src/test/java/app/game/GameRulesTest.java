/*
 * Checks the game's internals by calling GameScreen members directly: the settings record,
 * little-endian I/O, the key ring, text wrapping, track loading, the PollingWorker loader, sound
 * streams, car movement and the results log. Most tests first call startIdle, which brings the
 * real midlet to its language list and hides the canvas so that no frame runs during the direct
 * calls. littleEndianReadersAndWriters uses only static helpers and starts nothing, and the
 * menu-cursor test drives the live game with keys instead. Each test that calls loadTrack ends
 * with releaseResources.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on, called on the running game while it is hidden (no frames run). */
public class GameRulesTest extends GameHarness
{
	/** The game at its language list, hidden so its thread draws no frame while a test calls it. */
	public void startIdle() throws Exception
	{
		start("memory");
		waitMenu(10);
		game.hideNotify();
		Thread.sleep(200);
	}

	@Test
	public void settingsRecordIsReadBackAndAShortRecordGivesDefaults() throws Exception
	{
		startIdle();
		game.soundVolume = 0;
		game.language = 4;
		game.unlockedCups = 2;
		game.bestTimes[10] = 1234;
		game.bestTimes[11] = 3;
		game.bestNames[5] = new char[] {'X', 'Y', 'Z'};
		game.saveSettings();
		// The saved record is 305 bytes long.
		assertEquals(305, GameScreen.readRecord("S0", 0).length);

		game.soundVolume = 1;
		game.language = 0;
		game.unlockedCups = 0;
		game.bestTimes[10] = 0;
		game.bestNames[5] = new char[] {'A', 'A', 'A'};
		game.loadSettings();
		// loadSettings does nothing while settingsLoadState is still set from the startup load;
		// resetting it to 0 forces a fresh read.
		assertEquals("loaded at most once", 0, game.language);
		game.settingsLoadState = 0;
		game.loadSettings();
		assertEquals(0, game.soundVolume);
		assertEquals(4, game.language);
		assertEquals(2, game.unlockedCups);
		assertEquals(1234, game.bestTimes[10]);
		assertEquals(3, game.bestTimes[11]);
		assertEquals("XYZ", new String(game.bestNames[5]));

		// Overwrites the record with just 4 bytes; writeRecord returns that length. Loading this
		// short record falls back to defaults: sound 1, no cups, 5400 and 1 in time slots 10 and
		// 11, and the name COR.
		byte[] marker = new byte[4];
		GameScreen.writeIntLE(0, marker, 0);
		assertEquals(4, GameScreen.writeRecord("S0", 0, 4, marker));
		game.settingsLoadState = 0;
		game.loadSettings();
		assertEquals(1, game.soundVolume);
		assertEquals(0, game.unlockedCups);
		assertEquals(5400, game.bestTimes[10]);
		assertEquals(1, game.bestTimes[11]);
		assertEquals("COR", new String(game.bestNames[5]));
		// A store that does not exist reads as null.
		assertNull(GameScreen.readRecord("none", 0));
	}

	@Test
	public void littleEndianReadersAndWriters() throws Exception
	{
		byte[] b = new byte[8];
		// writeIntLE returns the offset just after its four bytes and writes the lowest byte
		// first, so 0x78 lands at index 4.
		assertEquals(4, GameScreen.writeIntLE(-2, b, 0));
		assertEquals(8, GameScreen.writeIntLE(0x12345678, b, 4));
		assertEquals(-2, GameScreen.readIntLE(b, 0));
		assertEquals(0x78, b[4]);
		assertEquals(0x12345678, GameScreen.readIntLE(b, 4));

		// readShort reads two bytes, low byte first, as a signed value, so ff ff gives -1;
		// readUnsignedByte returns -1 once the stream is empty.
		InputStream in = new ByteArrayInputStream(new byte[] {0x34, 0x12, (byte) 0xff, (byte) 0xff, 0x78, 0x56, 0x34, 0x12, (byte) 0x90});
		assertEquals(0x1234, GameScreen.readShort(in));
		assertEquals(-1, GameScreen.readShort(in));
		int[] ints = new int[1];
		GameScreen.readInts(in, ints, 0, 1);
		assertEquals(0x12345678, ints[0]);
		assertEquals(0x90, GameScreen.readUnsignedByte(in));
		assertEquals(-1, GameScreen.readUnsignedByte(in));
	}

	@Test
	public void keyRingKeepsAPressReleasedWithinOneFrame() throws Exception
	{
		startIdle();
		// A press and release of 0x10 before any step, followed by a press of 4: the ring keeps
		// each event, so the short press still shows for one step.
		game.resetInput();
		game.pressKey(0x10);
		game.releaseKey(0x10);
		game.pressKey(4);
		game.advanceQueue();
		assertEquals("the first read is the empty slot before the ring", 0, game.keysPressed);
		game.advanceQueue();
		assertEquals(0x10, game.keysPressed);
		game.advanceQueue();
		// Once its release is taken from the ring, 0x10 is gone from keysNow.
		assertEquals(0, game.keysNow & 0x10);
		game.advanceQueue();
		assertEquals(4, game.keysPressed);
		game.advanceQueue();
		assertEquals("held, reported once", 0, game.keysPressed);
		assertEquals(4, game.keysNow);

		// the race reads held keys directly
		game.keysHeld = 1;
		// updateKeyState reports a newly held bit in keysPressed once and keeps it in keysNow.
		game.updateKeyState();
		assertEquals(1, game.keysPressed);
		game.updateKeyState();
		assertEquals(0, game.keysPressed);
		assertEquals(1, game.keysNow);
	}

	@Test
	public void wrappedTextBreaksLinesAndExpandsMenuTexts() throws Exception
	{
		startIdle();
		GameScreen.menuText[0] = new StringBuffer("Hello there");
		Font font = Font.getFont(0, 0, 0);
		// With a line height of 10 and a start y of 0, each '@' starts a new line, so three lines
		// return 30.
		assertEquals(30, GameScreen.drawWrappedText(new StringBuffer("one@two@three"), null, 0, 0, 0, 0, 0, 0, 10, 500, 0, 0, 0, 0, 0));
		// "&1" expands to menuText[0], which sets textWidth to the width of "Hello there".
		assertEquals(10, GameScreen.drawWrappedText(new StringBuffer("&1"), null, 0, 0, 0, 0, 0, 0, 10, 500, 0, 0, 0, 0, 0));
		assertEquals(font.stringWidth("Hello there"), GameScreen.textWidth);
		int width = font.stringWidth("word word");
		// A width that fits only "word word" forces four words onto more than one line, and no
		// line exceeds that width.
		int y = GameScreen.drawWrappedText(new StringBuffer("word word word word"), null, 0, 0, 0, 0, 0, 0, 10, width, 0, 0, 0, 0, 0);
		assertTrue("wraps", y > 10);
		assertTrue(GameScreen.textWidth <= width);
	}

	@Test
	public void trackIsBuiltFromItsRecord() throws Exception
	{
		startIdle();
		InputStream d3 = getClass().getResourceAsStream("D3");
		int segments = 0;
		int items = 0;
		int width = 0;
		for (int track = 0; track <= 4; track++)
			{
			// Each track record is a width byte followed by lines, until 255, of a count (doubled
			// into segments), two skipped bytes and three item counts; the loop keeps the totals
			// of track 4.
			width = d3.read();
			segments = 0;
			items = 0;
			for (int line = d3.read(); line != 255; line = d3.read())
				{
				segments += line << 1;
				d3.skip(2);
				items += d3.read() + d3.read() + d3.read();
				}
			}
		// loadTrack returns 100 when done; trackWidth is twice the stored width.
		assertEquals(100, game.loadTrack(4, 0, 0, 0));
		assertEquals(segments << 16, game.trackLength);
		assertEquals(width << 1, game.trackWidth);
		assertEquals("progress steps", 17, game.raceLoadProgress);
		assertEquals("segment 0 holds one item of kind 1", 16, game.trackSegments[0] & 0xffff);
		int placed = 0;
		// Counts segments whose bits 4-7 or 12-15 are 0x2 or above; the count must not exceed the
		// item total read from D3.
		for (int s = 1; s < segments; s++)
			{
			if ((game.trackSegments[s] & 0xf0) >= 0x20)
				placed++;
			if ((game.trackSegments[s] & 0xf000) >= 0x2000)
				placed++;
			}
		assertTrue(placed > 0 && placed <= items);
		int[] first = game.trackSegments;
		// A second load must give an identical array, so the layout is the same from one load to
		// the next.
		game.loadTrack(4, 0, 0, 0);
		assertArrayEquals("same track, same layout", first, game.trackSegments);
		game.releaseResources();
	}

	@Test
	public void theLoaderRunsARequestSubmittedDuringAStep() throws Exception
	{
		startIdle();
		final int[] calls = new int[2];
		// An anonymous GameScreen whose loadTrack submits request 7 during its first call; the
		// worker must also run that request, so loadTrack is called twice, the last time with
		// track 7.
		final PollingWorker worker = new PollingWorker(new GameScreen(midlet)
			{
			public int loadTrack(int track, int driver, int kart, int theme)
				{
				if (calls[0]++ == 0)
					loader.submit(7, 0, 0, 0);
				calls[1] = track;
				return 100;
				}
			});
		worker.game.loader = worker;
		worker.submit(3, 0, 0, 0);
		Thread thread = new Thread(worker);
		thread.start();
		for (int i = 0; i < 40 && worker.isPending(); i++)
			Thread.sleep(50);
		worker.running = false;
		thread.join(2000);
		assertEquals(2, calls[0]);
		assertEquals(7, calls[1]);
	}

	@Test
	public void soundStreamsAreReadWholeFromTheirTableEntries() throws Exception
	{
		startIdle();
		// Byte 0 of the table is 128 and byte 128 is 2, so for track 0 getTrackStreamCount reads
		// the count at the offset named by the track's entry.
		byte[] table = new byte[131];
		table[0] = (byte) 128;
		table[128] = 2;
		game.soundTable = table;
		game.currentTrack = 0;
		assertEquals("record offset 128", 2, game.getTrackStreamCount());

		InputStream s0 = getClass().getResourceAsStream("S0");
		byte[] whole = new byte[93];
		for (int n = 0; n < 93; n += s0.read(whole, n, 93 - n)) {}
		game.releaseStream(0);
		// The stream returns at most 10 bytes per read, so createPlayer must keep reading until
		// all 93 bytes are in streamData[0].
		game.createPlayer(0, new ByteArrayInputStream(whole)
			{
			public synchronized int read(byte[] b, int off, int len)
				{
				return super.read(b, off, Math.min(len, 10));
				}
			}, 93);
		assertArrayEquals(whole, game.streamData[0]);
	}

	@Test
	public void carsKeepTheirTopSpeedSlowOffTrackCollideAndPair() throws Exception
	{
		startIdle();
		game.loadTrack(0, 0, 0, 0);
		int[] c = game.carStates;
		// The car's top speed is entry 1 of the speedTable row for c[1]; with key 4 held and the
		// car kept centred, speed c[10] rises to within 200 of it but never above it.
		int top = game.speedTable[c[1] * 10 + 1];
		game.keysNow = 4;
		game.keysPressed = 0;
		int fastest = 0;
		for (int t = 0; t < 200; t++)
			{
			c[3] = 0;
			game.updateCar(0);
			fastest = Math.max(fastest, c[10]);
			}
		assertTrue(fastest <= top);
		assertTrue(fastest > top - 200);

		// Moving the car sideways to trackWidth << 7 sets bit 1 of c[20] and cuts speed by more
		// than 300 in one update.
		c[3] = game.trackWidth << 7;
		int before = c[10];
		game.updateCar(0);
		assertTrue("off track", (c[20] & 1) != 0);
		assertTrue(c[10] < before - 300);

		// car 2 runs into car 1 from behind: pushed apart, speeds swapped
		c[6] = 6 << 16;
		// Each car takes 25 ints; car 2 starts 1500 behind car 1 and moves faster, 2500 against
		// 1000.
		c[25 + 3] = c[50 + 3] = 0;
		c[25 + 6] = 3 << 16;
		c[25 + 9] = c[25 + 10] = 1000;
		c[50 + 6] = c[25 + 6] - 1500;
		c[50 + 10] = 2500;
		game.shownCars[0] = 1;
		game.shownCars[1] = 2;
		game.shownCarCount = 2;
		game.updateCar(2);
		assertTrue(c[25 + 10] > 2000);
		assertTrue(c[50 + 10] < 1500);
		assertTrue(c[25 + 6] > 3 << 16);

		// pairCars swaps field 2 of the two cars; splitCars swaps it back and leaves them at the
		// same distance but different sideways positions.
		game.pairCars(0, 1);
		assertEquals(1, c[2]);
		assertEquals(0, c[25 + 2]);
		game.splitCars(0);
		assertEquals(0, c[2]);
		assertEquals(1, c[25 + 2]);
		assertEquals(c[6], c[25 + 6]);
		assertTrue("split apart sideways", c[25 + 3] != c[3]);
		game.releaseResources();
	}

	@Test
	public void carsAreLoggedInFinishingOrder() throws Exception
	{
		startIdle();
		game.loadTrack(0, 0, 0, 0);
		int[] c = game.carStates;
		game.raceTick = 500;
		// Car 2 passes four track lengths at tick 500 and the player at tick 510. resultCount
		// counts ints, so 4 means two cars, and car 3, still short of that line, is not logged.
		c[2 * 25 + 6] = 4 * game.trackLength + 10;
		game.updateCar(2);
		game.raceTick = 510;
		c[6] = 4 * game.trackLength + 10;
		game.keysNow = 0;
		game.updateCar(0);
		game.updateCar(3);
		assertEquals(4, game.resultCount);
		assertArrayEquals(new int[] {c[2 * 25], 500, c[0], 510}, new int[] {game.results[0], game.results[1], game.results[2], game.results[3]});
		assertTrue((c[20] & 0x20000) != 0);
		assertEquals(0, c[3 * 25 + 20] & 0x20000);
		game.releaseResources();
	}

	@Test
	public void menuCursorWrapsSkipsTheHeaderAndStaysOnUnlockedTracks() throws Exception
	{
		start("memory");
		waitMenu(10);
		// Up from the first of five languages wraps to 4, and down wraps back to 0.
		press(UP);
		assertEquals(4, game.selection);
		press(DOWN);
		assertEquals(0, game.selection);
		select(14, FIRE);
		assertEquals(2, game.selection);
		press(DOWN);
		assertEquals("header row 0 is skipped", 1, game.selection);
		press(UP);
		assertEquals(2, game.selection);
		select(2, FIRE);
		select(3, SOFT_LEFT);
		select(4, FIRE);
		select(19, DOWN, FIRE);
		// Left from track 0 wraps to the last unlocked track, 2, and right wraps back to 0.
		press(LEFT);
		assertEquals("three tracks unlocked", 2, game.listCursor);
		press(RIGHT);
		assertEquals(0, game.listCursor);
	}
}
