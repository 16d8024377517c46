package app.game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main canvas: loading screen, menus and the race view. Java ME, LCDUI.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long frameDelay;
	public long lastFrameTime;
	public boolean paused = false; // when true, painting is skipped
	public long frameTime = 0L;
	public static boolean painted = false;
	public int softKeysDirty = 0;
	public StringBuffer rightSoftKey = null;
	public StringBuffer leftSoftKey = null;
	public int frameCount = 0;
	public Graphics graphics; // graphics of the current paint call
	public Graphics screenGraphics;
	/**
	 * Bits 1, 2 and 4 mark the three load stages as done; 7 means loading is finished.
	 */
	public int loadFlags = 0;
	public int loadProgress = 0;
	public int soundLevel = 1;
	public byte gameState;
	public byte subState = 0;
	public byte stateIndex;
	public Player player;
	public int soundIndex = 0;
	public static Font font;
	public int optionFlags;
	public int[] activeTable;
	public PollingWorker loader;
	public Thread gameThread;
	public Random trackRandom;
	public Random random;
	public int cameraX;
	public int trackPos;
	public int cameraPos;
	public int backgroundScroll;
	public int skyColor;
	public int roadColor;
	public int grassColor;
	public int flashTimer;
	public Random aiRandom;
	public int mode = 1;
	public int lastMode = 0;
	public int nextMode = 1;
	public byte optionIndex = 0;
	public byte optionState = 0;
	public int[] menuData;
	public int[] menuExtra;
	public int[] results;
	public int[] cars; // 25 ints per car
	/**
	 * Car indices sorted by distance every race frame, leader first; place is written back at
	 * offset 24.
	 */
	public int[] carOrder;
	public int turboActive;
	public int roadDetail;
	public int roadWidth;
	public int horizonLine;
	public int horizonBase;
	public byte[] trackCurves;
	public int[] lineX;
	public int[] lineWidth;
	public int[] lineDepth;
	public int segmentRemaining;
	public int curveSlope;
	public int curveOffset;
	public int trackLength;
	public int resultCount;
	public int loadingStep;
	public int[] raceTable;
	public int raceTick;
	public int finishTime;
	public int themeOffset;
	public int skyOffset;
	public int racePhase = 0;
	public int[] menuTable;
	public boolean fullRedraw = false;
	public int redrawCounter = 0;

	public void paint(Graphics graphics) {
		if (graphics != null && !paused) {
			frameCount++;
			this.graphics = graphics;
			screenGraphics = graphics;
			this.graphics.setClip(0, 0, 130, 130);
			if (loadFlags != 7) {
				if (frameCount == 0) {
					this.graphics.setColor(-1);
					this.graphics.fillRect(0, 0, 130, 130);
				}
				// Zero delay while loading, so load steps run back to back.
				long savedDelay = this.frameDelay;
				this.frameDelay = 0L;
				int total = secondLoadCount() + thirdLoadCount() + firstLoadCount();
				if ((loadFlags & 1) == 0) {
					if (loadFirstStep()) {
						// One below the stage total because of the increment after the stage
						// block, so the bar ends exactly at the stage boundary.
						loadProgress = firstLoadCount() - 1;
						loadFlags |= 1;
					}
				} else if ((loadFlags & 2) == 0) {
					// Keeps the bar from dropping below the stages already done.
					if (loadProgress < firstLoadCount()) {
						loadProgress = firstLoadCount();
					}
					if (loadSecondStep()) {
						loadProgress = secondLoadCount() - 1;
						loadProgress += firstLoadCount();
						loadFlags |= 2;
					}
				} else if ((loadFlags & 4) == 0) {
					if (loadProgress < firstLoadCount() + secondLoadCount()) {
						loadProgress = firstLoadCount() + secondLoadCount();
					}
					if (loadThirdStep()) {
						loadFlags |= 4;
					}
				}
				if (loadFlags == 7) {
					// The increment below turns this into total, a full bar. frameCount -1 becomes
					// 0 on the next paint, which triggers first-frame drawing.
					loadProgress = total - 1;
					frameCount = -1;
					this.frameDelay = savedDelay;
				}
				loadProgress++;
				drawProgressBar(0, 110, 130, 20, loadProgress, total, 0, 0, this.graphics);
			} else {
				// fullRedraw is cleared only if no new redraw request arrived during this paint.
				int redraws = this.redrawCounter;
				if (fullRedraw) {
					this.graphics.setColor(-1);
					this.graphics.fillRect(0, 0, 130, 130);
					resetView();
					frameCount = 0;
				}
				if (lastMode != mode) {
					resetView();
					lastMode = mode;
					frameCount = 0;
				}
				if (mode != 0) {
					updateMenu();
					drawMenu();
				} else {
					this.frameDelay = 33L;
					if (racePhase == 0) {
						if (frameCount == 0) {
							int splashIndex = random.nextInt() & 0;
							splashIndex += 30;
							Image image = loadImage(new StringBuffer().append("BS").append(splashIndex).append(".png").toString());
							this.graphics.drawImage(image, 130 - image.getWidth() >> 1, 0, 0);
						}
						if (!loader.isLoading()) {
							racePhase = 1;
							activeTable = raceTable;
						}
						// pulsing color of the loading bar
						int pulse = frameCount & 0xf;
						int pulseColor;
						if ((frameCount & 0x10) == 0) {
							pulseColor = (pulse << 4) + 15 << 16 | (pulse << 4) + 15;
						} else {
							pulseColor = (15 - pulse << 4) + 15 << 16 | (15 - pulse << 4) + 15;
						}
						drawProgressBar(0, 115, 130, 15, loadingStep, 17, 0, pulseColor, this.graphics);
					} else {
						updateRace();
						if (flashTimer >= 0) {
							this.frameDelay = 33L;
							if (flashTimer < 5) {
								// Grey goes 127 to 255 in steps of 32 over 5 frames. -1000 then
								// keeps the branch off.
								this.graphics.setColor(127 + (flashTimer << 5), 127 + (flashTimer << 5), 127 + (flashTimer << 5));
								this.graphics.fillRect(0, 0, 130, 130);
								prepareCar(0);
								prepareCar(cars[2]);
							} else {
								flashTimer = -1000;
							}
							flashTimer++;
						} else if ((cars[20] & 0x100) == 0) {
							if (frameCount == 0) {
								activeTable = raceTable;
								this.graphics.setClip(0, 0, 130, 130);
								redrawRegion(0, 0, 130, 130);
							}
							if (fullRedraw || (optionFlags & 0x80) != 0 && (cars[20] & 0x20000) == 0) {
								activeTable = menuTable;
								mode = 16;
								nextMode = 16;
							}
							this.frameDelay = 100L;
							raceTick++;
							backgroundScroll -= cars[7];
							// Depth is sampled every 1 unit up to 24, then every 2 up to 36, every
							// 3 up to 48 and every 4 up to 96. Far rows are close together on
							// screen, so coarser steps there lose little.
							int step1 = 1;
							int step2 = 2;
							int step3 = 3;
							int step4 = 4;
							int line = 0;
							// Width 0 marks a scanline as not yet projected; the interpolation
							// pass below relies on this.
							while (line < 130) {
								lineWidth[line++] = 0;
							}
							// 131 lies below the screen, so the first projected row is always
							// taken. Later depths are taken only when they land above every
							// earlier row, which drops depths that round to an already used
							// scanline.
							this.horizonLine = 131;
							horizonBase = 106;
							int segment = trackPos >> 8;
							segmentRemaining = 256 - (segment & 0xff);
							curveSlope = segmentRemaining * trackCurves[(segment >> 8) % trackCurves.length];
							// Each curve entry spans 256 depth units, and its bend grows as an
							// arithmetic series: curveX = c*(0+1+...+d) = (d+1)*d*c/2. For c=2 and
							// d=3 that is 4*6>>1 = 12. curveSlope and curveOffset hold the slope
							// and bend reached at the end of the current entry, so the next
							// entry's series continues from them without a jump.
							curveOffset = (segmentRemaining + 1) * (segmentRemaining * trackCurves[(segment >> 8) % trackCurves.length]) >> 1;
							// project the track onto scanlines, in coarser steps further away
							int depth = 0;
							int rowCount = 0;
							for (; depth < 24; depth += step1) {
								int curveIndex = (depth + segment >> 8) % trackCurves.length;
								// Perspective divide with the horizon approaching y=56. Depth 16
								// gives 130-37=93, and depth 95 gives 130-63=67.
								int screenY = 130 - depth * 74 / (depth + 16);
								if (screenY >= 0 && this.horizonLine > screenY) {
									int curveX;
									if (depth < segmentRemaining) {
										curveX = (depth + 1) * (depth * trackCurves[curveIndex]) >> 1;
									} else {
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveOffset + curveSlope * (depth - segmentRemaining);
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
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveOffset + curveSlope * (depth - segmentRemaining);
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
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveOffset + curveSlope * (depth - segmentRemaining);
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
										curveX = ((depth + 1 - segmentRemaining) * ((depth - segmentRemaining) * trackCurves[curveIndex]) >> 1) + curveOffset + curveSlope * (depth - segmentRemaining);
									}
									this.horizonLine = screenY;
									lineWidth[screenY] = roadWidth * 16 / (depth + 16);
									lineX[screenY] = 65 + ((curveX >> 10) - (cameraX >> 8) - (lineWidth[screenY] >> 1));
									lineDepth[screenY] = depth + segment;
								}
							}
							// The step-4 loop stops at 92, so depth 95 is projected here as the
							// farthest row. horizonY uses lastY even when that row was not taken.
							int lastDepth = 95;
							int lastCurveIndex = (lastDepth + segment >> 8) % trackCurves.length;
							int lastY = 130 - lastDepth * 74 / (lastDepth + 16);
							if (lastY >= 0 && this.horizonLine > lastY) {
								int lastCurveX;
								if (lastDepth < segmentRemaining) {
									lastCurveX = (lastDepth + 1) * (lastDepth * trackCurves[lastCurveIndex]) >> 1;
								} else {
									lastCurveX = ((lastDepth + 1 - segmentRemaining) * ((lastDepth - segmentRemaining) * trackCurves[lastCurveIndex]) >> 1) + curveOffset + curveSlope * (lastDepth - segmentRemaining);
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
							int baseOffset = 0;
							int groundOffset = 1;
							this.graphics.setColor(skyColor);
							this.graphics.fillRect(0, 0, 130, horizonY - skyOffset + groundOffset);
							// parallax background layers
							drawSprite(-132 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.graphics, screenGraphics);
							drawSprite((backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.graphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.graphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 10) % 132, horizonY + groundOffset, 1048576 + themeOffset, this.graphics, screenGraphics);
							drawSprite(-132 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.graphics, screenGraphics);
							drawSprite((backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.graphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.graphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 9) % 132, horizonY, 1048577 + themeOffset, this.graphics, screenGraphics);
							drawSprite(-132 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.graphics, screenGraphics);
							drawSprite((backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.graphics, screenGraphics);
							drawSprite(132 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.graphics, screenGraphics);
							drawSprite(264 + (backgroundScroll >> 8) % 132, horizonY, 1048578 + themeOffset, this.graphics, screenGraphics);
							// road scanlines, drawn block by block of the same track depth
							int blockDepth = lineDepth[this.horizonLine] & ~0xff;
							int blockStart = this.horizonLine;
							int done = 0;
							int row = this.horizonLine;
							while (done == 0) {
								// Past the last row, row is stepped back to 129 and done becomes
								// 1. The inner loop bound row+done then includes row 129, so the
								// final block is flushed.
								if (row >= 130) {
									row--;
									done = 1;
								}
								if (done != 0 || blockDepth != (lineDepth[row] & ~0xff)) {
									for (int scanY = blockStart; scanY < row + done; scanY++) {
										// Seeding from depth makes jitter and lane marks a
										// function of the road position. They stay fixed to the
										// track as it scrolls instead of changing every frame.
										trackRandom.setSeed(lineDepth[scanY] / 2);
										int jitter = trackRandom.nextInt() % 10 * lineWidth[scanY] / roadDetail;
										// Rows farther from the camera get shade/2 added to every
										// channel, so they look lighter. A shade of 40 adds 20 to
										// red, green and blue.
										int shade = lineDepth[scanY] - (trackPos >> 8);
										int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
										int roadX = lineX[scanY] + jitter;
										int width = lineWidth[scanY];
										this.graphics.setColor(roadColor + shadeColor);
										this.graphics.drawLine(roadX, scanY, roadX + width, scanY);
										this.graphics.setColor(grassColor + shadeColor);
										this.graphics.drawLine(0, scanY, roadX, scanY);
										this.graphics.drawLine(roadX + width, scanY, 130, scanY);
										// Marks appear only where bit 2 of the depth is clear,
										// which gives alternating 4-unit stripes. Their colour is
										// 0x202020 darker than the road.
										if ((lineDepth[scanY] & 4) == 0) {
											this.graphics.setColor(roadColor + shadeColor - 2105376);
											int markX = Math.abs(trackRandom.nextInt()) % roadDetail * width / roadDetail;
											this.graphics.drawLine(roadX + markX, scanY, roadX + markX + (width >> 6), scanY);
										}
									}
									blockDepth = lineDepth[row] & ~0xff;
									blockStart = row;
								}
								row++;
							}
							drawRaceObjects();
							// start lights
							if (raceTick < 10) {
								drawSprite(65, 35, 1441808, this.graphics, screenGraphics);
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
									if ((optionFlags & 4) != 0) {
										cars[20] |= 0xc00;
										cars[11] = 50;
									}
								} else {
									light1 = 1;
									light2 = 1;
									light3 = 1;
								}
								drawSprite(65, 35, 1441809 + light1, this.graphics, screenGraphics);
								drawSprite(75, 35, 1441809 + light2, this.graphics, screenGraphics);
								drawSprite(85, 35, 1441809 + light3, this.graphics, screenGraphics);
							}
							// sort cars by distance covered
							for (int first = 0; first < 4; first++) {
								int other = first;
								while (other < 4) {
									if (cars[carOrder[other] * 25 + 6] <= cars[carOrder[first] * 25 + 6]) {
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
								if (cars[car * 25 + 2] >= car && (cars[car * 25 + 20] & 0x20000) == 0) {
									racing++;
								}
							}
							int iconX = 62 + (4 - racing) * 19;
							for (int place = 0; place < 4; place++) {
								cars[carOrder[place] * 25 + 24] = place;
								int shakeX = 0;
								int shakeY = 0;
								// (frameCount+place)&3 maps to a y offset of -1,0,1,0 and an x
								// offset of 0,-1,0,1. Adding place puts each car out of step with
								// the others.
								if ((cars[carOrder[place] * 25 + 20] & 0x60) != 0) {
									shakeY = (frameCount + place & 3) - 1;
									if (shakeY == 2) {
										shakeY = 0;
									}
									shakeX = (frameCount + place & 3) - 2;
									if (shakeX == -2) {
										shakeX = 0;
									}
								}
								if (cars[carOrder[place] * 25 + 2] == carOrder[place] && (cars[carOrder[place] * 25 + 20] & 0x20000) == 0) {
									drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + cars[carOrder[place] * 25 + 0], this.graphics, screenGraphics);
									iconX += 19;
								} else if (cars[carOrder[place] * 25 + 2] > carOrder[place] && (cars[carOrder[place] * 25 + 20] & 0x20000) == 0) {
									// Blinks every 4 frames between this car's icon and the icon
									// of the car stored at its offset 2.
									if ((frameCount & 4) == 4) {
										drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + cars[cars[carOrder[place] * 25 + 2] * 25 + 0], this.graphics, screenGraphics);
									} else {
										drawSprite(iconX + shakeX, 0 + shakeY, 1441792 + cars[carOrder[place] * 25 + 0], this.graphics, screenGraphics);
									}
									iconX += 19;
								}
							}
							// Laps done plus the digit-0 sprite, clamped between digits 1 and 3.
							int lapSprite = cars[6] / trackLength + 1441796;
							if (lapSprite < 1441797) {
								lapSprite = 1441797;
							} else if (lapSprite > 1441799) {
								lapSprite = 1441799;
							}
							int lapWidth = spriteWidth(lapSprite);
							drawSprite(12, 30, lapSprite, this.graphics, screenGraphics);
							drawSprite(13 + lapWidth, 30, 1441807, this.graphics, screenGraphics);
							drawSprite(13 + lapWidth + 1 + 6, 30, 1441799, this.graphics, screenGraphics);
							int item = cars[21];
							if (item != 0) {
								drawSprite(65, 30, 1441812 + item - 1, this.graphics, screenGraphics);
							}
							drawSprite(2, 2, 1441816, this.graphics, screenGraphics);
							// The bar is 31 px full at 3072; 1536 gives 15 px.
							int barWidth = 31 * cars[10] / 3072;
							drawSpritePart(2, 2, 1441817, this.graphics, screenGraphics, 0, 0, barWidth, 6);
							if (turboActive != 0 && (cars[12] > 10 || (frameCount & 1) != 0)) {
								drawSprite(2, 2, 1441819, this.graphics, screenGraphics);
							} else {
								drawSprite(2, 2, 1441818, this.graphics, screenGraphics);
							}
							// results table: car icon and finish time
							if ((cars[20] & 0x20000) != 0) {
								// results holds pairs of car icon and time in tenths of a second.
								// Digits are drawn right to left from x=97, and minutes of 100 or
								// more show all nines.
								int rowY = 40;
								for (int entry = 0; entry < resultCount; entry += 2) {
									int textX = 33;
									drawSprite(textX, rowY, 1441792 + results[entry], this.graphics, screenGraphics);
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
									int digitX = textX - spriteWidth(1441796 + tenths);
									drawSprite(digitX, rowY, 1441796 + tenths, this.graphics, screenGraphics);
									digitX -= 5;
									drawSprite(digitX, rowY, 1441806, this.graphics, screenGraphics);
									digitX -= 5;
									drawSprite(digitX, rowY, 1441806, this.graphics, screenGraphics);
									int secOnesX = digitX - spriteWidth(1441796 + secOnes);
									drawSprite(secOnesX, rowY, 1441796 + secOnes, this.graphics, screenGraphics);
									int secTensX = secOnesX - spriteWidth(1441796 + secTens);
									drawSprite(secTensX, rowY, 1441796 + secTens, this.graphics, screenGraphics);
									secTensX -= 5;
									drawSprite(secTensX, rowY, 1441806, this.graphics, screenGraphics);
									int minOnesX = secTensX - spriteWidth(1441796 + minOnes);
									drawSprite(minOnesX, rowY, 1441796 + minOnes, this.graphics, screenGraphics);
									drawSprite(minOnesX - spriteWidth(1441796 + minTens), rowY, 1441796 + minTens, this.graphics, screenGraphics);
									rowY += 17;
								}
							}
							if (raceTick >= 0) {
								moveCar(0);
								moveCar(1);
								moveCar(2);
								moveCar(3);
							}
							stepRace();
							// camera follows the player with a lag
							cameraX = cars[3] >> 1;
							int cameraDelta = (cars[6] - 768 + trackLength) % trackLength - cameraPos;
							if (cameraDelta < -29184) {
								cameraDelta += trackLength;
							}
							if (cameraDelta > 2304) {
								cameraPos += 2304 + (cameraDelta - 2304 >> 2);
							} else {
								cameraPos += cameraDelta;
							}
							cameraPos = (cameraPos + trackLength) % trackLength;
							// One curve entry is 65536 trackPos units (trackPos>>8 gives depth,
							// depth>>8 gives the entry), so this wraps at the end of trackCurves.
							trackPos = cameraPos % (trackCurves.length << 16);
							// Loads the entry one step ahead into slot 0 or 1, chosen by the
							// parity of that entry's index.
							loadTrackSegment(((trackPos >> 16) + 1) % 2, (cameraPos + 65536) % trackLength);
							// Plays once, since racePhase moves past 1. Sound 1 plays when the
							// first finisher's icon matches the player's.
							if ((cars[20] & 0x20000) != 0 && racePhase == 1) {
								if (results[0] == cars[0]) {
									playSound(1, 0, soundLevel, 1);
								} else {
									playSound(2, 0, soundLevel, 1);
								}
								racePhase++;
							} else if ((cars[20] & 0x20000) != 0 && raceTick - 20 > finishTime
									&& ((optionFlags & 0x10) != 0 || resultCount >= 8 && raceTick - results[7] > 30)) {
								// cars still racing get an estimated finish time
								for (int place = 0; place < 4; place++) {
									if ((cars[carOrder[place] * 25 + 20] & 0x20000) == 0) {
										results[resultCount++] = cars[carOrder[place] * 25 + 0];
										// Estimated finish from the distance left to 4*trackLength
										// at 1792 units per tick. For example, 17920 units left
										// adds 10 ticks.
										int remaining = (trackLength * 4 - cars[carOrder[place] * 25 + 6]) / 1792;
										results[resultCount++] = raceTick + remaining;
									}
								}
								saveResults();
								activeTable = menuTable;
								mode = 26;
								nextMode = 26;
							}
						} else {
							// A set 0x100 bit yields one white frame, then the bit is cleared.
							this.graphics.setColor(16777215);
							this.graphics.fillRect(0, 0, 130, 130);
							cars[20] &= ~0x100;
						}
					}
				}
				if (redraws == this.redrawCounter) {
					fullRedraw = false;
				}
			}
			// Soft keys sit in the bottom 15-px strip. The anchors are TOP|RIGHT (24) and TOP|LEFT
			// (20), and the font is system, plain, small.
			if (softKeysDirty == 1) {
				softKeysDirty = 0;
				this.graphics.setColor(-1);
				this.graphics.setClip(0, 115, 130, 15);
				this.graphics.fillRect(0, 115, 130, 15);
				this.graphics.setColor(0);
				font = Font.getFont(0, 0, 8);
				this.graphics.setFont(font);
				if (rightSoftKey != null) {
					this.graphics.drawString(rightSoftKey.toString(), 128, 117, 24);
				}
				if (leftSoftKey != null) {
					this.graphics.drawString(leftSoftKey.toString(), 2, 117, 20);
				}
			}
			// The Graphics object is used only within this paint call; painted tells the game
			// thread a frame was shown.
			this.graphics = null;
			screenGraphics = null;
			painted = true;
			return;
		}
	}

}
