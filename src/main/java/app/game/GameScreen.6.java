package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Car sprite drawing, road projection, track loading and reset code.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public long clockTime;

	public boolean paused = false;

	public static boolean debugMode = false;
	public StringBuffer rightText = null;
	public StringBuffer message = null;

	public int frameCount = 0;

	public Graphics bufferGraphics;

	public Graphics screenGraphics;

	public int phase = 1;

	public byte screenSelection;

	public short[] colorTable;

	public int paletteIndex = 0;

	public PollingWorker loader;

	public Random random;

	public Random aiRandom;

	public int cameraBase;

	public int lastInput;

	public int animFrame2;

	public int animTimer;
	public int distance;

	public int skyColor;

	public int groundColor;
	public int darkColor;

	public int introTick;

	public byte lap = 0;

	public byte latDirection = 0;

	public int bulletCount;
	public int[] carStates;
	public int[] carOrder;
	public int[] accelTable;
	public int[] checkpointY;
	public int trackWidth;
	public int bgSpeed;

	public byte[] compressedData;

	public byte[] decodedData;

	public int[] frameTable;
	public int[] frameDurations;
	public int[] frameIndices;
	public int curveStart;

	public int blendAlpha;

	public int curveBase;

	public int dX;

	public int dY;

	public int pixelBuffer;

	public int projectionScale;

	public int seed;

	public int hudAlpha;

	public int[] hudValues;

	public int distanceTravelled;
	public byte[] randomTable;
	public byte[][] behaviorTable;

	public int elapsedMillis;

	public int[] curveTable;
	public int[] gripTable;
	public int[] enemyX;

	public int handlingScale = 100;
	public int leadScale = 100;

	public int currentTick;
	public int lastEventTick;

	public int cloudOffset;

	public int alertTimer;
	public int[] bulletX;
	public int[] bulletY;
	public int[] opponentSpeed;
	public int lastCell;
	public int[] obstacleData;
	public int[] cooldowns;
	public int[] obstacleX;
	public int[] collisionCars;
	public int[] doorState;

	public int dObject;

	public int nitroCount = 0;

	public void drawCar(int car) {
		int carBase = car * 25;
		int spread = 0;

		if (car > carStates[carBase + 2] && introTick < 0) return;

		// Cars flagged 0x60 are skipped on odd frames, so they flicker.
		if ((carStates[carBase + 20] & 0x60) != 0 && (frameCount & 1) != 0) return;

		if (projectPoint(carStates[carBase + 3] + (carStates[carBase + 17] >> 3), carStates[carBase + 4], carStates[carBase + 5] + 128)) {
			int bufferX = dX;
			int bufferY = dY;
			// The rear point is 128 units behind the front one. Adding the window length before
			// the modulo keeps z non-negative near the start of the window.
			projectPoint(carStates[carBase + 3], carStates[carBase + 4],
					(carStates[carBase + 5] - 128 + (compressedData.length << 16)) % (compressedData.length << 16));

			int scrnCentreX = dX;
			int scrnCentreY = dY;
			int groundY = pixelBuffer;
			// Keeps the front within 6 pixels of the rear centre, so the body never shears far.
			if (bufferX > scrnCentreX + 6) bufferX = scrnCentreX + 6;
			else if (bufferX < scrnCentreX - 6) bufferX = scrnCentreX - 6;
			// Picks one of eight size steps from projectionScale. Depth 0 gives 65536, and (55188
			// - 65536) / 5728 = -1, clamped to 0. Depth 80 gives 10922, which yields 7, the
			// smallest size.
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
			// When field 2 names another car, the right half takes its body and light sprites from
			// that car. resetObject stores the car's own index there, so an equal value means no
			// link.
			if (carStates[carBase + 2] != car && introTick < 0) {
				int pursuitBase = carStates[carBase + 2] * 25;
				frameBase2 = 0 + carStates[pursuitBase + 1] * 131072;
				hwyLightBase2 = 524291 + carStates[pursuitBase + 0] * 131072;
			}

			drawSprite(scrnCentreX, groundY, 1507408 + scale, bufferGraphics, screenGraphics);
			// The intro spread grows with the square of introTick. For example, introTick 4 and a
			// tile value of 32 give 16 * 32 >> 5 = 16 pixels each side.
			if (introTick >= 0) spread = introTick * introTick * getTile(frameBase1 + 1 + scaledBase) >> 5;

			int tiltLeft = carStates[carBase + 16] >> 6;
			int dYL = tiltLeft;
			if (dYL < -1) dYL = -1;
			int dYR = tiltLeft;
			if (dYR > 2) dYR = 2;
			else if (dYR < -2) dYR = -2;
			dYL = (dYL * projectionScale) >> 16;
			dYR = (dYR * projectionScale) >> 16;
			// Front parts and the steering shift are drawn only for the five nearest size steps.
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
				// aiRandom is shared, so every draw here shifts the sequence later users see,
				// including the table built in loadTrack.
				jerkL -= 1 * (aiRandom.nextInt() % 2);
				jerkR -= 1 * (aiRandom.nextInt() % 2);
			} else {
				if (testSpeed > 1) testSpeed = 1;
				jerkL -= testSpeed * (aiRandom.nextInt() & 1);
				jerkR -= testSpeed * (aiRandom.nextInt() & 1);
			}
			int jerkYL = (jerkL * projectionScale) >> 16;

			drawSprite(scrnCentreX - spread - getTile(frameBase1 + 1 + scaledBase) / 3, scrnCentreY + jerkYL + dYR, hwyLightBase1 + scaledCentreIndex,
					bufferGraphics, screenGraphics);
			if (hwyLightBase2 != hwyLightBase1) {
				drawSprite(scrnCentreX + spread + getTile(frameBase1 + 1 + scaledBase) / 3, scrnCentreY + ((jerkR * projectionScale) >> 16) + dYR,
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
				// Faster cars swap exhaust frames faster: level 1 gives mask 4, level 2 gives 2
				// and level 3 gives 1. With a mask of 0 the test below is always true.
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
				int sparkOffset = getTile(frameBase1 + 1 + scaledBase) / 5;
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
				// Above 8 the overlay is steady; otherwise it shows on even frames only.
				if (carStates[carBase + 13] > 8 || (frameCount & 1) == 0) drawSprite(scrnCentreX, scrnCentreY + dYR, 1507392 + scale,
						bufferGraphics, screenGraphics);
			}
			if ((carStates[carBase + 20] & 0x4000) != 0) {
				int flashFrame = 20 - carStates[carBase + 14];
				// Shows only while field 14 is 17 to 20, one sprite per value.
				if (flashFrame < 4 && flashFrame >= 0) drawSprite(scrnCentreX, scrnCentreY + dYR, 1507328 + flashFrame * 16 + scale,
						bufferGraphics, screenGraphics);
			}
		}
	}

	public boolean projectPoint(int x, int y, int z) {
		x = (x * 192) >> 8;
		y = (y * 192) >> 8;
		int segment = (z >> 16) % compressedData.length;
		int depth = (z >> 8) - (animFrame2 >> 8);
		// Points just behind the camera after the loop wraps are moved one track length forward.
		// Keeping depth above -16 keeps depth + 16 positive for the divisions below.
		if (depth <= -16) depth += compressedData.length << 8;
		// Past depth 96 nothing is projected, and dX, dY, pixelBuffer and projectionScale keep the
		// values of the previous call, so callers must check the result.
		if (depth >= 96) return false;
		// The ground row falls from 131 at depth 0 toward 57 at the horizon. Depth 80 gives 131 -
		// 5920 / 96 = 70.
		pixelBuffer = 131 - depth * 74 / (depth + 16);
		dY = 130 - depth * (74 - (y >> 8)) / (depth + 16) - (y >> 8);

		int curveOffset;
		// The offset grows with the square of depth, using the current segment's curvature. Past
		// curveStart it continues from curveBase with added slope blendAlpha.
		if (depth < curveStart) curveOffset = ((depth + 1) * (depth * compressedData[segment])) >> 1;
		else curveOffset = (curveBase + ((((depth + 1 - curveStart) * ((depth - curveStart) * compressedData[segment])) >> 1)) + blendAlpha * (depth - curveStart));

		curveOffset = (curveOffset >> 10) - (cameraBase >> 8);

		dX = 65 + ((curveOffset + (((x * 16) >> 8) / (depth + 16))));
		// Scale in 16.16 fixed point: 65536 at depth 0, 16384 at depth 48.
		projectionScale = 1048576 / (depth + 16);
		return true;
	}

	public void beginSection(int low, int currentCol, int sectionId, int counter) {

		// Resets the counter that loadTrack and applyTheme step after each stage.
		elapsedMillis = 0;
		nitroCount = 0;

		loader.submit(low, currentCol, sectionId, counter);
	}

	public int loadTrack(int base, int turns, int p, int index) {
		curveTable = new int[35];
		gripTable = new int[9];
		enemyX = new int[9];

		InputStream is = getResourceStream("D2");
		skipBytes(is, 7621);
		readInts(is, curveTable, 0, 35);
		readInts(is, gripTable, 0, 9);
		readInts(is, enemyX, 0, 9);
		closeStream(is);
		// Turns a percentage bonus into 8.8 fixed point: 20 gives 120 * 256 / 100 = 307. base must
		// be 0 to 8 for these arrays.
		handlingScale = ((100 + enemyX[base]) << 8) / 100;
		leadScale = ((100 + gripTable[base]) << 8) / 100;

		distanceTravelled = 0;
		currentTick = -16;
		lastEventTick = -16;

		frameTable = new int[131];
		frameDurations = new int[131];

		frameIndices = new int[131];

		int i;
		int line;

		randomTable = new byte[128];
		// 38 + 32 + 19 = 89 of the 128 entries get 1, 2 or 3, so each retry loop always finds a
		// free entry. The rest stay 0.
		for (i = 0; i < 38; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (randomTable[line] != 0);
			randomTable[line] = 1;
		}
		for (i = 0; i < 32; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (randomTable[line] != 0);
			randomTable[line] = 2;
		}
		for (i = 0; i < 19; i++) {
			do {
				line = aiRandom.nextInt() & 0x7f;
			} while (randomTable[line] != 0);
			randomTable[line] = 3;
		}

		behaviorTable = new byte[4][];
		is = getResourceStream("D2");
		// 7833 is 7621 plus 53 four-byte ints, so this table sits right after the three arrays
		// read above.
		skipBytes(is, 7833);
		for (i = 0; i < 4; i++) {
			behaviorTable[i] = new byte[4];
			readBytes(is, behaviorTable[i], 0, 4);
		}
		closeStream(is);

		decodedData = new byte[256];
		// A two-entry window holding one curvature per side, filled by loadSide.
		compressedData = new byte[2];
		lastCell = -1;
		bulletX = new int[24];
		bulletY = new int[24];
		opponentSpeed = new int[24];
		cooldowns = new int[4];
		obstacleX = new int[4];
		obstacleData = new int[8];
		collisionCars = new int[12];
		doorState = new int[4];
		introTick = -1000;
		seed = base;

		int j;

		hudValues = new int[(64 + 16)];
		is = getResourceStream("D3");
		// skip the records of the preceding tracks
		for (i = 0; i < base; i++) {
			readUnsignedByte(is);
			line = 0;
			while (line != 255) {
				line = readUnsignedByte(is);
				// Each entry is its first byte plus five more: the same six bytes the main loop
				// reads.
				if (line != 255) skipBytes(is, 4 + 1);
			}
		}
		// A fixed seed per track makes curves and items the same on every load.
		random.setSeed((base << 7) + 151293);
		for (line = 0; line < hudValues.length; line++)
			hudValues[line] = (random.nextInt() % 5) << 24;
		hudAlpha = 0;

		trackWidth = readUnsignedByte(is) << 1;
		bgSpeed = (trackWidth * 192) >> 8;
		do {
			line = readUnsignedByte(is);
			if (line == 255) break;
			line = line << 1;
			int count5 = readUnsignedByte(is);
			int dX = readUnsignedByte(is);

			for (i = 0; i < count5; i++) {
				// dX must be at least 3 and line nonzero, or these modulos divide by zero. The
				// magnitude is at least 2 * dX / 3 with a random sign. It must fit in -128 to 127,
				// since loadSide reads the top byte back as a signed byte.
				j = random.nextInt() % (dX / 3);

				if (j < 0) j -= dX * 2 / 3;
				else j += dX * 2 / 3;
				int offset = random.nextInt() % line;
				if (offset < 0) offset = -offset;
				// hudAlpha + line must stay within the 80 entries.
				hudValues[hudAlpha + offset] = j << 24;
			}
			// Segment 0 always ends with no curve and one item of kind 1 in its first slot.
			hudValues[0] = 16;

			int coinCount;
			for (int kind = 0; kind < 3; kind++) {
				coinCount = readUnsignedByte(is);
				for (i = 0; i < coinCount; i++) {
					// random % 2 is -1, 0 or 1. Masking gives lane flag 0xF, 0 or 1, which
					// loadSide turns into a left, centre or right offset.
					int item = random.nextInt() % 2;
					item = item & 0x000F;
					item |= (kind + 2) << 4;
					int k;
					// up to 10 tries to find a segment with a free slot
					for (j = 0; j < 10; j++) {
						k = random.nextInt() % line;
						if (k < 0) k = -k;
						k += hudAlpha;
						if ((hudValues[k] & 0x0000FFFF) == 0) {
							// If both slots are free, one is picked at random. After 10 failed
							// tries the item is dropped.
							if ((random.nextInt() & 255) >= 128) hudValues[k] |= (item << 8);
							else hudValues[k] |= item;
							break;
						} else if ((hudValues[k] & 0x000000FF) == 0) {
							hudValues[k] |= item;
							break;
						} else if ((hudValues[k] & 0x0000FF00) == 0) {
							hudValues[k] |= item << 8;
							break;
						}
					}
				}
			}
			hudAlpha += line;
		} while (line != 255);
		closeStream(is);

		elapsedMillis++;

		// Track length becomes 16.16. At least one entry with nonzero length is needed, or the
		// modulo below divides by zero.
		hudAlpha = hudAlpha << 16;
		cameraBase = ((-trackWidth / 4) << 7);
		lastInput = 0;
		// Starts 6144 units, under a tenth of a segment, before position 0, wrapped to the end of
		// the loop.
		animTimer = (-6144 + hudAlpha) % hudAlpha;
		animFrame2 = animTimer % (compressedData.length << 16);
		applyTheme(index);
		elapsedMillis++;

		initRace(turns, p);
		elapsedMillis++;

		acquireSlot(22);
		elapsedMillis++;

		acquireSlot(23);
		elapsedMillis++;

		System.gc();
		elapsedMillis++;
		return 100;
	}

	public void releaseResources() {
		gripTable = null;
		enemyX = null;
		curveTable = null;
		checkpointY = null;
		accelTable = null;
		frameTable = null;
		frameDurations = null;
		frameIndices = null;
		decodedData = null;
		compressedData = null;
		carStates = null;
		bulletX = null;
		bulletY = null;
		opponentSpeed = null;
		cooldowns = null;
		obstacleX = null;
		obstacleData = null;
		collisionCars = null;
		doorState = null;
		hudValues = null;
		carOrder = null;

		releaseSlot(1);
		releaseSlot(3);
		releaseSlot(5);
		releaseSlot(7);
		releaseSlot(9);
		releaseSlot(11);
		releaseSlot(13);
		releaseSlot(15);
		// cloudOffset >> 16 is index * 2, so this releases the pair applyTheme took for index 0, 1
		// or 2.
		releaseSlot(16 + (cloudOffset >> 16));
		releaseSlot(17 + (cloudOffset >> 16));
		releaseSlot(22);
		releaseSlot(23);

		randomTable = null;
		for (int i = 0; i < 4; i++)
			behaviorTable[i] = null;
		System.gc();
		behaviorTable = null;
		System.gc();
	}

	public void applyTheme(int index) {
		switch (index) {

		case 0:
			acquireSlot(16);
			elapsedMillis++;
			acquireSlot(17);
			elapsedMillis++;
			skyColor = 0x289DC2;
			groundColor = 0xB3945A;
			darkColor = 0x335905;
			alertTimer = 87;
			break;

		case 1:
			acquireSlot(18);
			elapsedMillis++;
			acquireSlot(19);
			elapsedMillis++;
			skyColor = 0x6AE3F4;
			groundColor = 0xC38525;
			darkColor = 0x515600;
			alertTimer = 66;
			break;

		default:
			acquireSlot(20);
			elapsedMillis++;
			acquireSlot(21);
			elapsedMillis++;
			skyColor = 0x59DBFF;
			groundColor = 0x6D4F38;
			darkColor = 0x716D31;
			alertTimer = 66;
			break;

		}

		cloudOffset = (index << 1 << 16);

		distance = 0;
		dObject = -1;
		// dObject is -1 here, so the current segment is always loaded. The next line fills the
		// other side with the following segment.
		loadSide((animFrame2 >> 16) % 2, animTimer % hudAlpha);
		loadSide(((animFrame2 >> 16) + 1) % 2, (animTimer + (1 << 16)) % hudAlpha);
	}

	public void loadSide(int sideOffset, int position) {
		// dObject remembers the last side filled, so repeated calls for the same side do nothing.
		if (sideOffset != dObject) {
			int segmentStart = position & ~0xffff;
			int segment = segmentStart >> 16;
			compressedData[sideOffset] = (byte) (hudValues[segment] >> 24);
			int mask = 0x0000F0;
			int mask2 = 0x00000F;
			int k;
			int laneFlag;
			for (k = 0; k < 2; k++) {
				if ((hudValues[segment] & mask) != 0) {
					obstacleX[k + sideOffset * 2] = 0;
					cooldowns[k + sideOffset * 2] = -50;
					// The second item sits half a segment (32768) after the first.
					obstacleData[0 + (k << 1) + (sideOffset * 2) * 2] = segmentStart + (((128 * k) << 8));
					laneFlag = ((hudValues[segment] & mask2) >> (k << 3));
					int lane = 0;
					if (laneFlag == 0x000F) lane = -((trackWidth - 96) >> 1);
					else if (laneFlag != 0) lane = ((trackWidth - 96) >> 1);

					// Packs kind + 99 in bits 16 to 23, flag 0x800 and the lane offset in the top
					// byte. For example, kind 2 gives 101.
					obstacleData[1 + (k << 1) + (sideOffset * 2) * 2] = (((((hudValues[segment] & mask) >> ((k << 3) + 4)) + 100) - 1) << 16) | 0x0800 | (lane << 24);
				} else {
					// MAX_VALUE marks an empty slot.
					obstacleData[0 + (k << 1) + (sideOffset * 2) * 2] = obstacleX[k + sideOffset
							* 2] = cooldowns[k + sideOffset * 2] = Integer.MAX_VALUE;
				}
				mask = mask << 8;
				mask2 = mask2 << 8;
			}
			dObject = sideOffset;
		}
	}

	public int findTargetObject() {
		int slot;
		// Returns an offset into carStates (slot * 25), not a slot number. The first slot from 4
		// to 11 whose field 6 is -1 wins.
		int k = 4 * 25;
		for (slot = 4; slot < 12; slot = slot + 1) {
			if (carStates[k + 6] == -1) return k;
			k += (1 * 25);
		}
		k = 4 * 25;
		int minDistance = 0;
		int minIndex = -1;
		// Otherwise, picks the car without flag 0x8000 that is farthest ahead of car 0, measured
		// forward around the loop. If none is found, falls back to slot 4.
		for (slot = 4; slot < 12; slot = slot + 1) {
			if ((carStates[k + 20] & 0x8000) == 0) if (carStates[k + 6] % hudAlpha < carStates[6] % hudAlpha) {
				if ((carStates[k + 6] % hudAlpha) + hudAlpha - carStates[6] % hudAlpha > minDistance) {
					minIndex = k;
					minDistance = (carStates[k + 6] % hudAlpha) + hudAlpha - carStates[6] % hudAlpha;
				}
			} else {
				if (carStates[k + 6] % hudAlpha - carStates[6] % hudAlpha > minDistance) {
					minIndex = k;
					minDistance = carStates[k + 6] % hudAlpha - carStates[6] % hudAlpha;
				}
			}
			k += (1 * 25);
		}
		if (minIndex != -1) return minIndex;
		return (4) * (1 * 25);
	}

	public void resetObject(int obj, int pos) {
		// Stores the car index, which drawCar compares with the car. Fields 0, 3, 5, 6, 15, 19, 23
		// and 24 are kept.
		carStates[obj + 2] = pos / 25;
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

}
