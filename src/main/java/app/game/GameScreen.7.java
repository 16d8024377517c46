package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long lastTick;
	public boolean paused = false;
	public long elapsedTime = 0L;
	public StringBuffer stringBuffer = null;
	public int frameCount = 0;
	public Graphics bufferGraphics;
	public Graphics screenGraphics;
	public int gameState = 1;
	public byte gameMode = 0;
	public byte[] buffer;
	public byte[][] dataBlocks;
	public int counter = 0;
	public static Font mainFont;
	public Random random;
	public int animTimer;
	public Random auxRandom;
	public byte downLeft = 0;
	public byte lastDirection = 0;
	public long gameTimerOffset = 0L;
	// Each object occupies 25 ints in this array
	public int[] carstates;
	public int scale;
	public byte[] fileBuf;
	public int screenX;
	public int screenY;
	public int pixelBuffer;
	public int projectionScale;
	public int genseed;
	public int currentTick;
	public int time;
	public int cloudOffset;
	public int[] bulledx;
	public int[] bulledy;
	public int[] bulletrack;
	public int lastCell;
	public int[] intStore;
	public int[] showTimes;
	public int[] colCars;
	public int collisionCount;
	public int[] opd;
	public int nsp;
	public byte[] images;
	public short[][] bgData;
	public short[][] velVA;
	public short[][] indVAS;
	public short[][] indVA;
	public short[][] speedometerY;
	public short[][] maxSpeed;
	public Image[] bgImage;
	public int clpX;
	public int clpY;
	public int clpWth;
	public int clpHgt;
	public int loadCursor = 0;

	/**
	 * Walker: type 51, lasts 100 updates, moves 2832 per update, starts 768 ahead of car ref at
	 * its lateral place.
	 */
	public void initWalker(int car, int ref) {
		carstates[ref + 21] = 0;
		resetObject(car, ref);
		carstates[car + 0] = 51;
		carstates[car + 11] = 100;
		carstates[car + 10] = 2832;
		carstates[car + 3] = carstates[ref + 3];
		carstates[car + 4] = 4096;
		carstates[car + 6] = (carstates[ref + 6] + 768 + currentTick) % currentTick;
		// Slot 5 is the position folded into fileBuf.length << 16. Adding the modulus first keeps
		// the result nonnegative.
		carstates[car + 5] = (carstates[car + 6] + (fileBuf.length << 16)) % (fileBuf.length << 16);
	}

	/**
	 * Runner: type 50, lasts 50 updates, moves 3584 per update, starts 3072 ahead and 6144 to one
	 * side.
	 */
	public void initRunner(int car, int ref) {
		resetObject(car, ref);
		carstates[car + 0] = 50;
		carstates[car + 11] = 50;
		carstates[car + 10] = 3584;
		carstates[car + 3] = carstates[ref + 3] - 6144;
		carstates[car + 4] = 8192;
		carstates[car + 6] = (carstates[ref + 6] + 3072) % currentTick;
		carstates[car + 5] = (carstates[car + 6] + (fileBuf.length << 16)) % (fileBuf.length << 16);
	}

	/**
	 * Flyer: type 52, starts 512 behind car ref. updateEntities gives it no countdown.
	 */
	public void initFlyer(int car, int ref) {
		carstates[ref + 21] = 0;
		resetObject(car, ref);
		carstates[car + 0] = 52;
		carstates[car + 3] = carstates[ref + 3];
		carstates[car + 6] = (carstates[ref + 6] - 512 + currentTick) % currentTick;
		carstates[car + 5] = (carstates[car + 6] + (fileBuf.length << 16)) % (fileBuf.length << 16);
	}

	public void drawEntity(int i) {
		int car = i * 25;
		int frame = 1507600;
		if (projectPoint(carstates[car + 3], carstates[car + 4], carstates[car + 5])) {
			// Depth bucket, clamped to 0..7. For example, projectionScale 20820 gives 34368 / 5728
			// = 6.
			int size = (55188 - projectionScale) / 5728;
			if (size < 0) {
				size = 0;
			} else if (size >= 8) {
				size = 7;
			}
			if (carstates[car + 0] == 51) {
				drawSprite(screenX, screenY, 1507584 + size, bufferGraphics, screenGraphics);
				if ((frameCount & 1) == 0) {
					frame = 1507504;
				} else {
					frame = 1507520;
				}
				screenY += 4 * projectionScale >> 16;
			} else if (carstates[car + 0] == 52) {
				if (--size < 0) {
					size = 0;
				}
				frame = 1507616;
			}
			drawSprite(screenX, screenY, frame + size, bufferGraphics, screenGraphics);
		}
	}

	public void updateEntities() {
		// Entities are objects 4 to 11; objects 0 to 3 are cars.
		int car = 100;
		int index = 4;
		while (index < 12) {
			if (carstates[car + 6] != -1) {
				// compute new position and control it
				if (carstates[car + 0] == 51) {
					carstates[car + 11]--;
					if (carstates[car + 11] <= 0) {
						carstates[car + 6] = -1;
						return;
					}
					int j;
					for (j = 0; j < collisionCount && colCars[j] != index; j++) {}
					if (j < collisionCount) {
						// Starting from the walker's place in the sorted visible list, find the
						// next car after it and sidestep 2560 away from that car's lateral
						// position.
						for (; j < collisionCount && colCars[j] >= 4; j++) {}
						if (j < collisionCount) {
							if (carstates[car + 3] > carstates[colCars[j] * 25 + 3]) {
								carstates[car + 3] -= 2560;
							} else {
								carstates[car + 3] += 2560;
							}
						}
					}
					// Slot 2 starts as the spawning car. Once the entity is more than 2048 ahead
					// it points to itself, so that car becomes hittable below.
					if (carstates[car + 2] != index && carstates[car + 6] - carstates[carstates[car + 2] * 25 + 6] % currentTick > 2048) {
						carstates[car + 2] = index;
					}
				} else if (carstates[car + 0] == 50) {
					carstates[car + 11]--;
					if (carstates[car + 11] <= 0) {
						carstates[car + 6] = -1;
						return;
					}
					if (carstates[car + 2] != index && carstates[car + 6] - carstates[carstates[car + 2] * 25 + 6] % currentTick > 2048) {
						carstates[car + 2] = index;
					}
				} else if (carstates[car + 0] == 52 && carstates[car + 2] != index
						&& carstates[carstates[car + 2] * 25 + 6] % currentTick - carstates[car + 6] > 2048) {
					carstates[car + 2] = index;
				}
				carstates[car + 6] += carstates[car + 10];
				carstates[car + 5] = (carstates[car + 6] + (fileBuf.length << 16)) % (fileBuf.length << 16);
				// Check collisions
				int trgetb = (carstates[car + 6] - 1024 + currentTick) % currentTick;
				int trgeta = (carstates[car + 6] + 1024) % currentTick;
				for (int j = 0; j < collisionCount; j++) {
					// Only in-view cars (indices 0 to 3) are tested. The car held in slot 2 and
					// any car with a 0x60 flag bit set are never tested.
					if (colCars[j] < 4 && carstates[car + 2] != colCars[j] && (carstates[colCars[j] * 25 + 20] & 0x60) == 0) {
						int trgetc = (carstates[colCars[j] * 25 + 6] + 768) % currentTick;
						int trgetd = (carstates[colCars[j] * 25 + 6] - 768 + currentTick) % currentTick;
						// Positions wrap at currentTick, so the entity span trgetb..trgeta and the
						// car span trgetd..trgetc can each straddle zero. The four cases cover
						// those wrap combinations, and the last two tests require lateral overlap
						// within 4096 plus 7424.
						if ((trgetd < trgetc && trgetb < trgeta && trgeta > trgetd && trgetb < trgetc
								|| trgetd > trgetc && trgetb < trgeta && trgeta > trgetd && trgetb > trgetc
								|| trgetd > trgetc && trgetb > trgeta && trgeta < trgetd && trgetb > trgetc
								|| trgetd < trgetc && trgetb > trgeta && trgeta > trgetd && trgetb > trgetc)
								&& carstates[car + 3] - 4096 < carstates[colCars[j] * 25 + 3] + 7424
								&& carstates[car + 3] + 4096 > carstates[colCars[j] * 25 + 3] - 7424) {
							carstates[car + 6] = -1;
							markCarDone(colCars[j]);
							break;
						}
					}
				}
			}
			index++;
			car += 25;
		}
	}

	public void drawObject(int x, int y, int pos, int type) {
		// Only scenery types below 4 and special types 100 and up are drawn.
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
					if (projectPoint(x, y, (pos + 2560) % (fileBuf.length << 16))) {
						int topX = screenX;
						int topY = pixelBuffer;
						if (projectPoint(x - 7680, 0, (pos - 2560 + (fileBuf.length << 16)) % (fileBuf.length << 16))) {
							int leftX = screenX;
							int leftY = pixelBuffer;
							if (projectPoint(x + 7680, 0, (pos - 2560 + (fileBuf.length << 16)) % (fileBuf.length << 16))) {
								int rightX = screenX;
								int rightY = pixelBuffer;
								// Edge slopes are in 16.16 fixed point. The base row leftY must
								// differ from the apex row topY.
								int leftStep = (topX - leftX << 16) / (leftY - topY);
								int rightStep = (rightX - topX << 16) / (leftY - topY);
								int lineLeft = (topX << 16) + 32768;
								int lineRight = topX << 16;
								// Shade cycles 0..31, and bit 4 flips the ramp so the yellow rises
								// and then falls. Shade 3 gives 63; shade 19 gives 207.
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
					if (projectPoint(-((scale << 7) + 5888), 30720, pos % (fileBuf.length << 16))) {
						int left = screenX;
						int top = screenY;
						if (projectPoint((scale << 7) + 5888, 24576, pos % (fileBuf.length << 16))) {
							int boxWidth = screenX - left;
							int boxHeight = screenY - top;
							bufferGraphics.setColor(16777215);
							bufferGraphics.fillRect(left, top, boxWidth, boxHeight);
							bufferGraphics.setColor(0);
							bufferGraphics.drawLine(left, pixelBuffer, left, top);
							bufferGraphics.drawLine(screenX, pixelBuffer, screenX, top);
							bufferGraphics.setClip(left, top, boxWidth, boxHeight);
							// checkered pattern, two rows
							int cell = (boxWidth + 6 << 16) / 12;
							for (int cx = left << 16; cx < screenX << 16; cx += cell << 1) {
								bufferGraphics.fillRect(cx >> 16, top, cell >> 16, boxHeight / 2);
								bufferGraphics.fillRect(cx + cell >> 16, top + boxHeight / 2, cell >> 16, boxHeight / 2 + 1);
							}
							// Restores the full 130 by 130 clip.
							bufferGraphics.setClip(0, 0, 130, 130);
							return;
						}
					}
					return;
				}
				frame = 1114112 + type * 16 + cloudOffset;
			}
			drawSprite(screenX, screenY, frame + size, bufferGraphics, screenGraphics);
		}
	}

	public void renderScene() {
		int cloudScale = 8;
		int currentCell = (animTimer >> 8) / cloudScale % ((currentTick >> 8) / cloudScale);
		// regenerate scenery when the view enters a new cell
		if (currentCell != lastCell) {
			lastCell = currentCell;
			for (int i = 0; i < 24; i += 2) {
				// Reseeding with genseed and the cell number makes a cell's scenery identical each
				// time it is regenerated.
				random.setSeed((genseed << 11) + currentCell);
				// x falls in the back half of the cell. With cloudScale 8, cell 5 gives 44 to 47,
				// which is then shifted by 8.
				int xx = currentCell * cloudScale + (cloudScale >> 1) + Math.abs(random.nextInt() >> 11) % (cloudScale >> 1);
				bulledx[i + 0] = (xx << 8) % currentTick;
				int offset = Math.abs(random.nextInt() >> 17) % 192;
				// The whole sum is shifted by 8. With scale 40 the lateral offset runs from 80 to
				// 271 before shifting, and the odd entry mirrors it to the other side.
				bulledy[i + 0] = offset + ((scale >> 1) + 60) << 8;
				// Kind is 0 to 3, the scenery range drawObject accepts.
				int kind = random.nextInt() >> 23 & 0x7f & 3;
				bulletrack[i + 0] = kind;
				xx = currentCell * cloudScale + (cloudScale >> 1) + Math.abs(random.nextInt() >> 11) % (cloudScale >> 1);
				bulledx[i + 1] = (xx << 8) % currentTick;
				offset = Math.abs(random.nextInt() >> 17) % 192;
				bulledy[i + 1] = -offset - ((scale >> 1) + 60) << 8;
				kind = random.nextInt() >> 23 & 0x7f & 3;
				bulletrack[i + 1] = kind;
				currentCell = (currentCell + 1) % ((currentTick >> 8) / cloudScale);
			}
		}

		int viewStart = (animTimer - 4096 + currentTick) % currentTick;
		int viewEnd = (animTimer + 24576) % currentTick;
		collisionCount = 0;
		int car = 0;
		int index = 0;
		while (index < 12) {
			int flag;
			// Bit 0x8000 marks an object in view. If it was already set, 0x10000 is added too, so
			// 0x10000 means in view both this frame and the last.
			if ((carstates[car + 20] & 0x8000) != 0) {
				flag = 98304;
			} else {
				flag = 32768;
			}
			carstates[car + 20] &= ~0x18000;
			if (carstates[car + 6] != -1) {
				int x = carstates[car + 6] % currentTick;
				// When the window wraps past currentTick (viewStart > viewEnd), the visible range
				// is the union of its two pieces.
				if (viewStart < viewEnd) {
					if (x > viewStart && x < viewEnd) {
						colCars[collisionCount++] = index;
						carstates[car + 20] |= flag;
					}
				} else if (x > viewStart && x < currentTick || x >= 0 && x < viewEnd) {
					colCars[collisionCount++] = index;
					carstates[car + 20] |= flag;
				}
			}
			index++;
			car += 25;
		}

		for (int i = 0; i < collisionCount; i++) {
			// Positions behind viewStart are unwrapped by adding currentTick, so the order follows
			// the view across the wrap. After a swap, i is decremented to recheck the same slot,
			// which leaves the list ascending.
			int xndx = carstates[colCars[i] * 25 + 6] % currentTick;
			if (xndx < (animTimer - 4096 + currentTick) % currentTick) {
				xndx += currentTick;
			}
			for (int j = i + 1; j < collisionCount; j++) {
				int xndy = carstates[colCars[j] * 25 + 6] % currentTick;
				if (xndy < (animTimer - 4096 + currentTick) % currentTick) {
					xndy += currentTick;
				}
				if (xndy < xndx) {
					int tmp = colCars[j];
					colCars[j] = colCars[i];
					colCars[i] = tmp;
					i--;
					break;
				}
			}
		}

		// foreground objects
		nsp = 0;
		for (int i = 0; i < 4; i++) {
			// An entry is shown only if it has a position, a zero low byte in its packed word, and
			// a show time already reached. Comparing the difference keeps the test correct across
			// int wraparound.
			if (intStore[i << 1] != Integer.MAX_VALUE && (intStore[(i << 1) + 1] & 0xff) == 0 && showTimes[i] - time <= 0) {
				int x = intStore[i << 1] % currentTick;
				if (viewStart < viewEnd) {
					if (x > viewStart && x < viewEnd) {
						opd[nsp++] = i << 1;
					}
				} else if (x > viewStart && x < currentTick || x >= 0 && x < viewEnd) {
					opd[nsp++] = i << 1;
				}
			}
		}
		for (int i = 0; i < nsp; i++) {
			int xndx = intStore[opd[i]] % currentTick;
			if (xndx < (animTimer - 4096 + currentTick) % currentTick) {
				xndx += currentTick;
			}
			// Type 102 sorts as MAX_VALUE, so the merge below draws it first, behind everything
			// else.
			if ((intStore[opd[i] + 1] >> 16 & 0xff) == 102) {
				xndx = Integer.MAX_VALUE;
			}
			for (int j = i + 1; j < nsp; j++) {
				int xndy = intStore[opd[j]] % currentTick;
				if (xndy < (animTimer - 4096 + currentTick) % currentTick) {
					xndy += currentTick;
				}
				if ((intStore[opd[j] + 1] >> 16 & 0xff) == 102) {
					xndy = Integer.MAX_VALUE;
				}
				if (xndy >= xndx) {
					continue;
				}
				int tmp = opd[j];
				opd[j] = opd[i];
				opd[i] = tmp;
				i--;
				break;
			}
		}

		// merge the three sorted lists, drawing from the highest position down
		int j = nsp - 1;
		int k = collisionCount - 1;
		int i = 23;
		while (i >= 0 || j >= 0 || k >= 0) {
			int s = 0;
			int px;
			if (i >= 0) {
				px = bulledx[i];
				if (px < (animTimer - 4096 + currentTick) % currentTick) {
					px += currentTick;
				}
			} else {
				px = Integer.MIN_VALUE;
			}
			if (j >= 0) {
				int py = intStore[opd[j]] % currentTick;
				if (py < (animTimer - 4096 + currentTick) % currentTick) {
					py += currentTick;
				}
				if ((intStore[opd[j] + 1] >> 16 & 0xff) == 102) {
					py = Integer.MAX_VALUE;
				}
				if (py > px) {
					s = 1;
				}
			}
			if (k >= 0) {
				int xndk = carstates[colCars[k] * 25 + 6] % currentTick;
				if (xndk < (animTimer - 4096 + currentTick) % currentTick) {
					xndk += currentTick;
				}
				if (xndk > px) {
					s = 2;
				}
			}
			if (s == 0) {
				drawObject(bulledy[i], 0, bulledx[i] % (fileBuf.length << 16), bulletrack[i]);
				i--;
				continue;
			}
			if (s == 1) {
				// Packed word: the top byte is a signed lateral x, bits 16..23 the type, and bits
				// 8..15 the height. x and height are scaled by 256.
				drawObject(intStore[opd[j] + 1] >> 24 << 8, (intStore[opd[j] + 1] >> 8 & 0xff) << 8,
						intStore[opd[j]] % (fileBuf.length << 16), intStore[opd[j] + 1] >> 16 & 0xff);
				j--;
				continue;
			}
			if (colCars[k] < 4) {
				drawCar(colCars[k]);
			} else {
				drawEntity(colCars[k]);
			}
			k--;
		}
	}

	// Load management
	public int getImageSlotCount() {
		return 31;
	}

	/**
	 * Loads one image per call and returns true after slot 30. loadCursor is not reset here.
	 */
	public boolean loadStep() {
		if (images[loadCursor] >= 0) {
			loadImage(loadCursor, images[loadCursor]);
		}
		loadCursor++;
		return loadCursor == 31;
	}

	public void unloadImage(int img) {
		byte slot = images[img];
		// A negative slot means nothing is loaded. All seven per-slot arrays are dropped together.
		if (slot >= 0) {
			bgImage[slot] = null;
			maxSpeed[slot] = null;
			speedometerY[slot] = null;
			indVA[slot] = null;
			indVAS[slot] = null;
			velVA[slot] = null;
			bgData[slot] = null;
			images[img] = -1;
			System.gc();
		}
	}

	public int acquireImage(int img) {
		// Slot 0 is the shared fallback, also used by getTile, so only slots 1 to 30 count as
		// held. When those are all full, slot 0 is overwritten.
		if (images[img] > 0) {
			return images[img];
		}
		for (int slot = 1; slot < 31; slot++) {
			if (bgImage[slot] == null) {
				return loadImage(img, slot);
			}
		}
		return loadImage(img, 0);
	}

	public int loadImage(int img, int block) {
		if (images[img] == (byte) block && bgImage[block] != null) {
			return block;
		}
		int cont = 0;
		while (cont == 0) {
			// Any image still mapped to this block is unassigned first, so a block never serves
			// two images.
			for (int i = 0; i < 31; i++) {
				if (images[i] == block) {
					// deallocate container
					images[i] = -1;
				}
			}
			bgImage[block] = null;
			maxSpeed[block] = null;
			speedometerY[block] = null;
			indVA[block] = null;
			indVAS[block] = null;
			velVA[block] = null;
			bgData[block] = null;
			System.gc();
			// Any failure retries the whole load. The method returns only once both the data and
			// the image are in place.
			try {
				InputStream istream = getClass().getResourceAsStream("D1");
				istream.skip(0L);
				// sum the sizes of the preceding entries
				int auxPos = 0;
				// D1 begins with 31 little-endian 16-bit entry counts, followed by 12-byte records
				// of six shorts. For image 2 after counts 10 and 5, this skips 15 * 12 = 180
				// bytes.
				for (int i = 0; i < img; i++) {
					auxPos += istream.read() | istream.read() << 8;
				}
				int size = istream.read() | istream.read() << 8;
				// Skips the remaining counts so the stream sits at the first record.
				for (int i = 0; i < (31 - img - 1) * 2; i++) {
					istream.read();
				}
				// skip to data, 12 bytes per entry
				istream.skip(auxPos * 12);

				bgData[block] = new short[size];
				velVA[block] = new short[size];
				indVAS[block] = new short[size];
				indVA[block] = new short[size];
				speedometerY[block] = new short[size];
				maxSpeed[block] = new short[size];

				for (int i = 0; i < size; i++) {
					// The low byte comes first; the high byte shifted in completes a signed 16-bit
					// value.
					bgData[block][i] = (short) istream.read();
					bgData[block][i] |= istream.read() << 8;

					velVA[block][i] = (short) istream.read();
					velVA[block][i] |= istream.read() << 8;

					indVAS[block][i] = (short) istream.read();
					indVAS[block][i] |= istream.read() << 8;

					indVA[block][i] = (short) istream.read();
					indVA[block][i] |= istream.read() << 8;

					speedometerY[block][i] = (short) istream.read();
					speedometerY[block][i] |= istream.read() << 8;

					maxSpeed[block][i] = (short) istream.read();
					maxSpeed[block][i] |= istream.read() << 8;
				}
				istream.close();

				bgImage[block] = Image.createImage("/CTTR/BS" + img + ".png");
				// The mapping is recorded only after everything has loaded, so a failed attempt
				// leaves the image unassigned.
				images[img] = (byte) block;
				cont = 1;
			} catch (Exception e) {
				cont = 0;
			}
		}
		return block;
	}

	public int getTile(int tileIndex) {
		// The high 16 bits pick the image and the low 16 the entry: 0x00030007 is entry 7 of image
		// 3. A non-resident image is loaded into slot 0.
		int img = tileIndex >> 16;
		int indx = tileIndex & 0xffff;
		int slot = images[img];
		if (slot < 0) {
			slot = loadImage(img, 0);
		}
		return indVAS[slot][indx] & 0x7fff;
	}

	public void setViewport(int x, int y, int wth, int hgt) {
		this.clpX = x;
		this.clpY = y;
		clpWth = wth;
		clpHgt = hgt;
	}
}
