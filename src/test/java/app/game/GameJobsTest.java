/*
 * Drives the game end to end through the harness. Each test starts a fresh GameMidlet, walks its
 * screens by pressing keys, then checks fields of the midlet, the screen and saved record S0;
 * every test uses the in-memory store except settingsSurviveARestart, which uses the file store.
 * start must come first so that midlet and game are set. Each select sends its keys and then waits
 * for its target screen to take keys, so the next keys never reach a screen still in its entry
 * phase. The inherited @After stop ends the loader thread after every test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** One test per job, run the way a player runs it: the real MIDlet, its keys, its screens. */
public class GameJobsTest extends GameHarness
{
	@Test
	public void startsThroughSplashLanguageAndSoundToTheMainMenu() throws Exception
	{
		start("memory");
		toMainMenu();
		// After the main menu is reached, loadFlags has its three lowest bits set.
		assertEquals(7, game.loadFlags);
		assertEquals("Select", game.leftSoftKey.toString());
		assertEquals("Back", game.rightSoftKey.toString());
	}

	@Test
	public void choosingALanguageChangesTheTextsAndIsSaved() throws Exception
	{
		start("memory");
		toMainMenu();
		// Down and fire opens screen 5, and fire there opens the language list (10); two downs
		// then pick entry 2, which becomes game.language.
		select(5, DOWN, FIRE);
		select(10, FIRE);
		select(5, DOWN, DOWN, FIRE);
		assertEquals(2, game.language);
		assertEquals("Wählen", game.getString(3).toString());
		assertEquals("Sprache", game.getString(65560).toString());
		// Byte 6 of record 0 in store S0 holds the language, so the choice is stored as well as
		// applied.
		assertEquals(2, GameScreen.readRecord("S0", 0)[6]);
	}

	@Test
	public void titleMusicPlaysUntilSoundIsSwitchedOff() throws Exception
	{
		start("memory");
		waitMenu(10);
		select(14, FIRE);
		select(2, FIRE);
		// The pause gives the music player time to start stream 0 before its state is checked.
		Thread.sleep(1000);
		assertEquals(0, game.playingStream);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		select(3, SOFT_LEFT);
		select(5, DOWN, FIRE);
		// The second entry on screen 11 sets soundVolume to 0, and byte 5 of the record stores it.
		select(11, DOWN, FIRE);
		select(5, UP, FIRE);
		assertEquals(0, game.soundVolume);
		assertEquals(0, GameScreen.readRecord("S0", 0)[5]);
		select(3, SOFT_RIGHT);
		select(2, SOFT_RIGHT);
		Thread.sleep(1000);
		// After backing out with sound off, playingStream reads -1.
		assertEquals(-1, game.playingStream);
	}

	@Test
	public void helpPagesAndAboutBoxOpenAndGoBack() throws Exception
	{
		start("memory");
		toMainMenu();
		select(6, DOWN, DOWN, FIRE);
		select(9, FIRE);
		// Each help entry opens screen 9 with its own textList (6, then 8); the page after 8 is
		// textList 9 on screen 24.
		assertEquals(6, game.textList);
		select(6, SOFT_RIGHT);
		select(9, DOWN, FIRE);
		assertEquals(8, game.textList);
		select(24, FIRE);
		assertEquals(9, game.textList);
		select(6, FIRE);
		select(3, SOFT_RIGHT);
		select(12, DOWN, FIRE);
		assertEquals(7, game.textList);
		// The about box puts a version string in menuText[1].
		assertEquals("1.5.6", GameScreen.menuText[1].toString());
		select(3, SOFT_RIGHT);
	}

	@Test
	public void singleRaceRunsToTheResults() throws Exception
	{
		start("memory");
		toMainMenu();
		startSingleRace();
		// trackLength holds the segment count shifted left by 16, so the first track has 8
		// segments.
		assertEquals(8, game.trackLength >> 16);
		driveToFinish();
		// Index 6 of the player's car is measured against four track lengths, the same line that
		// finishNow starts 2000 short of.
		assertTrue("three laps", game.carStates[6] / game.trackLength >= 4);
		leaveRace();
		// every car once, in finishing order, the ones still racing with an estimated time
		assertEquals(8, game.resultCount);
		// results holds pairs of car id and time, so 8 entries cover four cars; the loop checks
		// that ids 0 to 3 each appear and that times never decrease.
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 8; i += 2)
			{
			seen[game.results[i]] = true;
			assertTrue(game.results[i + 1] > 0);
			if (i > 0)
				assertTrue(game.results[i + 1] >= game.results[i - 1]);
			}
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
		waitMenu(21);
	}

	@Test
	public void theRaceViewPaintsEveryRowAboveTheHorizon() throws Exception
	{
		start("memory");
		toMainMenu();
		startSingleRace();
		// Paints the top 130x67 pixels of the emulator display magenta. After half a second, no
		// pixel may still hold that colour, so the race view must have redrawn every row of that
		// area.
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		Graphics g = screen.getGraphics();
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, 130, 67);
		Thread.sleep(500);
		int[] rows = new int[130 * 67];
		screen.getRGB(rows, 0, 130, 0, 0, 130, 67);
		for (int i = 0; i < rows.length; i++)
			assertTrue("row " + i / 130 + " not painted", (rows[i] & 0xFFFFFF) != 0xFF00FF);
	}

	@Test
	public void aBestTimeIsEnteredWithItsNameAndShown() throws Exception
	{
		start("memory");
		toMainMenu();
		startSingleRace();
		finishNow();
		leaveRace();
		waitMenu(21);
		int time = game.playerTime;
		// Together with the pause and the up press below, these digit presses must leave AEZ in
		// inputText.
		press('2');
		press('3');
		press('3');
		// after a pause the cursor moves on by itself; up before A wraps to Z
		Thread.sleep(1000);
		press(UP);
		assertEquals("AEZ", game.inputText.toString());
		select(22, FIRE);
		// The name takes best slot 0 together with the player's time, and byte 224 of the record
		// then holds its first letter.
		assertEquals("AEZ", new String(game.bestNames[0]));
		assertEquals(time, game.bestTimes[0]);
		assertEquals('A', GameScreen.readRecord("S0", 0)[224]);
		select(7, FIRE);
		assertEquals(0, game.listCursor);
		assertEquals("AEZ", GameScreen.menuText[1].toString());
	}

	@Test
	public void bestTimesListsThePagesOfTheUnlockedTracks() throws Exception
	{
		start("memory");
		toMainMenu();
		select(4, FIRE);
		select(7, DOWN, DOWN, FIRE);
		Thread.sleep(500);
		// COR is the name that loadSettings fills in when it finds no saved times, as
		// GameRulesTest shows.
		assertEquals("Desert 1", GameScreen.menuText[0].toString());
		assertEquals("COR", GameScreen.menuText[2].toString());
		press(RIGHT);
		Thread.sleep(500);
		assertEquals("Desert 2", GameScreen.menuText[0].toString());
		// The first left returns to page 0 and the second wraps to the last page, index 2.
		press(LEFT);
		press(LEFT);
		assertEquals(2, game.listCursor);
	}

	@Test
	public void winningTheCupUnlocksTheNextOne() throws Exception
	{
		start("memory");
		toMainMenu();
		select(4, FIRE);
		select(18, FIRE);
		press(RIGHT);
		// Fire is held rather than pressed so that lockShake can be read while the locked cup
		// reacts; after release the menu is still 18.
		game.keyPressed(FIRE);
		Thread.sleep(150);
		assertTrue("locked cup shakes", game.lockShake > 0);
		game.keyReleased(FIRE);
		Thread.sleep(200);
		assertEquals(18, game.menuId);
		press(LEFT);
		select(20, FIRE);
		select(23, FIRE);
		// After each of the three races, screen 21 may or may not come before screen 22, so the
		// inner loop waits for either one and clears 21 with fire.
		for (int race = 0; race < 3; race++)
			{
			select(25, FIRE);
			press(FIRE);
			waitRace();
			finishNow();
			leaveRace();
			for (int i = 0; i < 100 && game.menuId != 21 && game.menuId != 22; i++)
				Thread.sleep(50);
			if (game.menuId == 21)
				{
				waitMenu(21);
				press(FIRE);
				}
			waitMenu(22);
			select(23, FIRE);
			}
		assertEquals("12 pts", GameScreen.menuText[1].toString());
		select(24, FIRE);
		assertEquals(13, game.textList);
		press(FIRE);
		Thread.sleep(500);
		waitMenu(24);
		assertEquals(16, game.textList);
		assertEquals("Next cup@unlocked!@Congratulations!", GameScreen.menuText[0].toString());
		// The unlock is kept both in unlockedCups and in byte 7 of the record; reaching screen 20
		// with the second cup at the end shows that it can now be chosen.
		assertEquals(1, game.unlockedCups);
		assertEquals(1, GameScreen.readRecord("S0", 0)[7]);
		select(3, FIRE);
		select(4, FIRE);
		select(18, FIRE);
		press(RIGHT);
		select(20, FIRE);
	}

	@Test
	public void pauseMenuContinuesRestartsAndQuits() throws Exception
	{
		start("memory");
		toMainMenu();
		startSingleRace();
		Thread.sleep(1500);
		// Soft right opens the pause menu (16); fire on its first entry returns to the race, and
		// raceTick keeps growing.
		select(16, SOFT_RIGHT);
		press(FIRE);
		Thread.sleep(500);
		assertEquals(0, game.menuId);
		int tick = game.raceTick;
		Thread.sleep(1000);
		assertTrue("goes on", game.raceTick > tick);
		tick = game.raceTick;
		select(16, SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		waitRace();
		// Restarting resets raceTick, so it falls below the value read before.
		assertTrue("restarted", game.raceTick < tick);
		select(16, SOFT_RIGHT);
		select(8, DOWN, FIRE);
		assertEquals("Quit the race?", GameScreen.menuText[0].toString());
		select(3, FIRE);
		// Quitting leaves carStates null.
		assertEquals(null, game.carStates);
	}

	@Test
	public void anInterruptionStopsTheRaceAndOpensThePauseMenu() throws Exception
	{
		start("memory");
		toMainMenu();
		startSingleRace();
		// While the canvas is hidden, raceTick stays still and a key press does not reach
		// keysHeld; showNotify and a repaint then land on the pause menu.
		game.hideNotify();
		Thread.sleep(300);
		int tick = game.raceTick;
		game.keyPressed(SOFT_RIGHT);
		Thread.sleep(700);
		assertEquals(tick, game.raceTick);
		assertEquals(0, game.keysHeld);
		game.showNotify();
		game.repaint();
		waitMenu(16);
	}

	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception
	{
		start("memory");
		toMainMenu();
		select(8, UP, FIRE);
		assertEquals("Exit the game?", GameScreen.menuText[0].toString());
		press(FIRE);
		// Confirming exit leads to screen 15. The first soft right there leaves appState set; only
		// the press after the two-second wait clears it and stops the loader.
		for (int i = 0; i < 100 && game.menuId != 15; i++)
			Thread.sleep(50);
		press(SOFT_RIGHT);
		assertEquals(15, game.menuId);
		assertTrue(midlet.appState != 0);
		Thread.sleep(2000);
		press(SOFT_RIGHT);
		Thread.sleep(300);
		assertEquals(0, midlet.appState);
		assertFalse(game.loader.running);
	}

	@Test
	public void settingsSurviveARestart() throws Exception
	{
		// Deletes S0.rs from every folder under ~/.microemulator so that the file store starts
		// without settings.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++)
			new File(suites[i], "S0.rs").delete();
		start("file");
		waitMenu(10);
		select(14, DOWN, DOWN, DOWN, FIRE);
		select(2, UP, FIRE);
		// stop is called by hand so the first instance ends before the second start reads the same
		// files.
		stop();
		start("file");
		waitMenu(10);
		// The language, its list position and the sound setting all come back from the file.
		assertEquals(3, game.language);
		assertEquals(3, game.selection);
		assertEquals(0, game.soundVolume);
		assertEquals("Elegir", game.getString(3).toString());
	}
}
