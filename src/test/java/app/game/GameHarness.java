package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator (headless, in this JVM) on the phone of
 * stubs/phone/device.xml, and presses its keys the way the phone sends them.
 */
public abstract class GameHarness
{
	/**
	 * Soft keys, arrows and fire arrive as negative codes in this phone's numbering; KEY_0 is the
	 * character code of '0'.
	 */
	public static final int SOFT_LEFT = -1;
	public static final int SOFT_RIGHT = -4;
	public static final int UP = -59;
	public static final int DOWN = -60;
	public static final int LEFT = -61;
	public static final int RIGHT = -62;
	public static final int FIRE = -5;
	public static final int KEY_0 = 48;

	public GameMidlet midlet;
	public GameScreen game;

	/** rms is "memory" (a fresh store) or "file" (kept under user.home between starts). */
	public void start(String rms) throws Exception
	{
		// Kept so the wait below can tell the new MIDlet from the one of an earlier start in this
		// JVM, as in the restart test.
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--device", "phone/device.xml", "app.game.GameMidlet"});
		// Waits at most 200 × 50 ms = 10 s for the new MIDlet to become current.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == previous; i++)
			Thread.sleep(50);
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas;
	}

	@After
	public void stop() throws Exception
	{
		// Also called by hand between two starts; midlet and game are still null if start never
		// got that far.
		if (midlet != null && midlet.appState != 0)
			{
			game.showNotify();
			midlet.appState = 0;
			}
		if (game != null)
			game.loader.running = false;
		Thread.sleep(300);
	}

	public void press(int key) throws Exception
	{
		// Held 120 ms so the game sees the key down, then 200 ms for the screen to react before
		// the next key.
		game.keyPressed(key);
		Thread.sleep(120);
		game.keyReleased(key);
		Thread.sleep(200);
	}

	/** Waits until a screen is shown and takes keys (its entry phase is over). */
	public void waitMenu(int id) throws Exception
	{
		for (int i = 0; i < 400; i++)
			{
			// nextMenuId must match as well, or a screen that is already leaving would count as
			// reached.
			if (game.menuId == id && game.menuPhase == 1 && game.nextMenuId == id)
				return;
			Thread.sleep(50);
			}
		fail("screen " + id + " not reached; at " + game.menuId + " (phase " + game.menuPhase + ")");
	}

	public void select(int id, int... keys) throws Exception
	{
		for (int k : keys)
			press(k);
		waitMenu(id);
	}

	/** Splash, language (first), sound question (on), title, main menu. */
	public void toMainMenu() throws Exception
	{
		waitMenu(10);
		select(14, FIRE);
		select(2, FIRE);
		select(3, SOFT_LEFT);
	}

	/** Main menu -> play -> single race -> first track -> first driver and kart -> race start. */
	public void startSingleRace() throws Exception
	{
		select(4, FIRE);
		select(19, DOWN, FIRE);
		select(20, FIRE);
		press(FIRE);
		waitRace();
	}

	public void waitRace() throws Exception
	{
		// Waits up to 20 s for the race screen (menuId 0) to reach phase 1 with its tick counting.
		for (int i = 0; i < 400 && !(game.menuId == 0 && game.racePhase == 1 && game.raceTick > 0); i++)
			Thread.sleep(50);
		assertEquals("racing", 0, game.menuId);
	}

	/** Holds up and steers to the middle of the road until the player's car has finished. */
	public void driveToFinish() throws Exception
	{
		int held = 0;
		game.keyPressed(UP);
		// Bit 0x20000 of the player's car field 20 is set once it has finished; the bound is 1500
		// × 100 ms = 150 s.
		for (int t = 0; t < 1500 && (game.carStates[20] & 0x20000) == 0; t++)
			{
			// Field 3 is the sideways position; within ±2000 no steering key is held.
			int x = game.carStates[3];
			int want = x > 2000 ? LEFT : x < -2000 ? RIGHT : 0;
			// Keys change only when the wanted direction changes, the old one released first, so
			// at most one steering key is down.
			if (want != held)
				{
				if (held != 0)
					game.keyReleased(held);
				if (want != 0)
					game.keyPressed(want);
				held = want;
				}
			Thread.sleep(100);
			}
		if (held != 0)
			game.keyReleased(held);
		game.keyReleased(UP);
	}

	/** Shortcut for the tests that are not about driving: the player starts its last metres. */
	public void finishNow() throws Exception
	{
		// Field 6 is the distance driven; the finish lies at 4 × trackLength. With the first
		// track's 8 segments, trackLength = 8 << 16 = 524288, so this puts the car at 2097152 −
		// 2000.
		game.carStates[6] = 4 * game.trackLength - 2000;
		driveToFinish();
	}

	/** After the finish: fire (once the results show) ends the race. */
	public void leaveRace() throws Exception
	{
		// Gives the results time to show; fire pressed earlier is not taken as ending the race.
		Thread.sleep(2300);
		press(FIRE);
		// Up to 5 s for the race screen to close.
		for (int i = 0; i < 100 && game.menuId == 0; i++)
			Thread.sleep(50);
	}
}
