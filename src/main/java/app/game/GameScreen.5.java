package app.game;

import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public int handlingScale = 100;
	public int leadScale = 100;
	public int[] carStates;
	public int trackWidth;
	public byte[] compressedData;
	public int bulletCount;
	public byte[] randomTable;
	public Random aiRandom;
	public byte[][] behaviorTable;
	public int countdownTimer;
	public int controlFlags;
	public int currentTick;
	public int fadeLevel;
	public int lastEventTick;
	public byte phase = 0;
	public byte gearIndex = 0;
	public int[] accelTable;
	public int[] checkpointY;
	public int distanceTravelled;
	public int[] eventLog;
	public int hudAlpha;
	public int[] hudValues;
	public int checkpointIndex;
	public int[] enemyIds;
	public int[] obstacleData;
	public int keyCount;
	public int[] doorState;
	public int collisionCount;
	public int[] collisionCars;
	public int[] carOrder;
	public StringBuffer message = null;
	public byte[] buffer;
	public long frameDelay;
	public long lastTick2;
	public long elapsedTime = 0;

		// each car owns 25 consecutive ints in carStates
		public void updateCar(int carIndex) {
			int index1 = carIndex * 25;

			if (carStates[index1+2] < carIndex)
				return;

			// Clears bits 0x1, 0x4, 0x8 and 0x200 every tick; they are set again below only if
			// their condition still holds this tick.
			carStates[index1+20] &= ~0x20d;

			carStates[index1+15]++;

			// check the track objects around this car
			if ((carStates[index1+20] & 0x8000) != 0) {
				int nextpos1 = (carStates[index1+6]+768)%hudAlpha;
				
				if (carStates[index1+9] > 3584) // check for highish speed
					nextpos1 -= 512;

				int nextpos2 = (carStates[index1+6]-768+hudAlpha)%hudAlpha;
				int l = 0;
				while (l < keyCount) {
					int nextpos3 = (obstacleData[doorState[l]]+1024)%hudAlpha;
					int nextpos4 = (obstacleData[doorState[l]]-1024+hudAlpha)%hudAlpha;
					// The four cases cover the car span and object span each wrapping past zero
					// modulo hudAlpha; a plain interval test would miss overlaps straddling the
					// wrap.
					if (((nextpos4 < nextpos3 && nextpos2 < nextpos1 &&
								nextpos1 > nextpos4 && nextpos2 < nextpos3) ||
							(nextpos4 > nextpos3 && nextpos2 < nextpos1 &&
							 nextpos1 > nextpos4 && nextpos2 > nextpos3) ||
							(nextpos4 > nextpos3 && nextpos2 > nextpos1 &&
							 nextpos1 < nextpos4 && nextpos2 > nextpos3) ||
							(nextpos4 < nextpos3 && nextpos2 > nextpos1 &&
							 nextpos1 > nextpos4 && nextpos2 > nextpos3)) &&
							carStates[index1+3]-7424 < (obstacleData[doorState[l]+1]>>24<<8) + 4096 &&
							carStates[index1+3]+7424 > (obstacleData[doorState[l]+1]>>24<<8) - 4096) {

						carStates[index1+20] |= 8;
						
						// only react once to each object
						if (carStates[index1+22] != doorState[l]) {
							carStates[index1+22] = doorState[l];
							
							int op = (obstacleData[carStates[index1+22]+1]&0xff0000)>>16;
							
							if (op == 101) {
								if (carStates[index1+21] == 0 &&
										carStates[index1+2] == carIndex) {

									if (carIndex == 0)
										countdownTimer = 10;
									else {
										carStates[index1+21] =
											behaviorTable[carStates[index1+24]][randomTable[aiRandom.nextInt()&0x7f]];
										carStates[index1+15] = 0;
									}
								} else
									carStates[index1+20] &= ~8;

							} else if (op == 102) {
								carStates[index1+20] |= 0x1000;
								if (carIndex != 0)
									carStates[index1+11] = 30;
								else
									carStates[index1+11] = 40;
							}
						}
						// Only the first overlapping object is handled per tick.
						break;
					}
					l++;
				}
				
				// Slot 22 is reset only once the car is clear of every object, so staying on one
				// object triggers it once.
				if ((carStates[index1+20] & 8) == 0)
					carStates[index1+22] = -1;
			}

			// player control
			if (carIndex == 0 &&
					carStates[6]/hudAlpha < 4) {
				
				if (countdownTimer != 0) {
					countdownTimer--;
					
					// pick a new value that differs from the current one
					int l = (aiRandom.nextInt()&3)+1;
					while (l == carStates[21])
						l = (aiRandom.nextInt()&3)+1;
					carStates[21] = l;

					// Bit 0x10 of controlFlags is consumed here and stops the countdown early;
					// slot 21 keeps the last drawn value.
					if ((controlFlags & 0x10) != 0) {
						controlFlags &= ~0x10;
						countdownTimer = 0;
						carStates[15] = 0;

					} else if (countdownTimer == 0) {
						carStates[21] =
							behaviorTable[carStates[24]][randomTable[aiRandom.nextInt()&0x7f]];
						carStates[15] = 0;
					}
				}
				
				if ((carStates[20] & 0x80) == 0) {
					
					if ((fadeLevel&4) != 0) {
						carStates[20] |= 0x400;
					} else if ((fadeLevel&8) != 0) {
						carStates[20] |= 0x200;
					}
					
					if ((fadeLevel&1) != 0) {
						carStates[20] |= 0x400;

						// accelTable holds two entries per slot 1 value: [2n] is the normal step,
						// [2n+1] an extra step added while still steering the other way.
						carStates[17] -=
							accelTable[carStates[1]<<1];

						if (carStates[17] > 0)
							carStates[17] -=
								accelTable[(carStates[1]<<1)+1];

						if (carStates[17] < -28672)
							carStates[17] = -28672;

					} else if ((fadeLevel&2) != 0) {
						carStates[20] |= 0x400;

						carStates[17] +=
							accelTable[carStates[1]<<1];

						if (carStates[17] < 0)
							carStates[17] +=
								accelTable[(carStates[1]<<1)+1];

						if (carStates[17] > 28672)
							carStates[17] = 28672;

					} else {
						// return the steering towards zero
						if (carStates[17] > 0) {
							carStates[17] -=
								accelTable[carStates[1]<<1];

							if (carStates[17] < 0)
								carStates[17] = 0;

						} else if (carStates[17] < 0) {
							carStates[17] +=
								accelTable[carStates[1]<<1];

							if (carStates[17] > 0)
								carStates[17] = 0;
						}
					}
				
					if (carStates[12] > 0)
						carStates[12]--;
					else if (carStates[12] < 0)
						carStates[12]++;
					
					// Bit 0x20 of controlFlags is not cleared here, so it triggers again every
					// tick while set.
					if ((controlFlags&0x20) != 0 ||
							carStates[12] == 1) {
						if (carStates[2] != 0) {
							cloneCarState(0);	
						} else {
						
							// The top byte of checkpointIndex holds a car index; the shift is
							// signed.
							int k1 = checkpointIndex>>24;
							if (k1 != 0) {
								pairCars(0, k1);
							}
						}
					}
				}
			
			} else {
			
				// Bit 0x20000 makes this happen once per car; each entry appends two ints, so
				// eventLog needs room for two per car and distanceTravelled is its write index.
				if ((carStates[index1+20] & 0x20000) == 0 &&
						carStates[index1+6]/hudAlpha >= 4) {
					
					if (carStates[index1+2] != carIndex) {
						// The car in slot 2 is logged first if it has not been already.
						int k1 = carStates[carStates[index1+2]*25+20];
						if ((k1 & 0x20000) == 0) {
							carStates[carStates[index1+2]*25+20] |= 0x20000;
							eventLog[distanceTravelled++] = carStates[carStates[index1+2]*25+0];
							eventLog[distanceTravelled++] = currentTick;
						}
					}
					
					carStates[index1+20] |= 0x20000;
					eventLog[distanceTravelled++] = carStates[index1+0];
					eventLog[distanceTravelled++] = currentTick;
					
					if (carIndex == 0) {
						lastEventTick = currentTick;
						checkpointIndex = 0;
						
					} else {
						int k1 = checkpointIndex>>24;
						if (k1 == carIndex)
							checkpointIndex = 0;
					}
				}
				
				if (carStates[index1+12] > 0) {
					carStates[index1+12]--;
					if (carStates[index1+12] == 1)
						cloneCarState(carIndex);
				} else if (carStates[index1+12] < 0) {
					carStates[index1+12]++;
				}
	
				// == AI control =============================================================
				if ((carStates[index1+20]&0xe0) == 0) {
					
					carStates[index1+20] |= 0x400;
					
					for (int l = carIndex+1; l < 4; l++)
						checkCarPair(carIndex, l);
					
					if ((carStates[index1+20] & 0x8000) != 0) {
						
						// move across the track to get past the player
						if ((carStates[index1+20]&0x10000) == 0) {
							if (carStates[index1+13] <= 0) {
								
								// Positive when the player is ahead; gaps beyond 29184 are taken
								// as crossing the wrap.
								int k1 = (carStates[6]%hudAlpha)-(carStates[index1+6]%hudAlpha);
	
								// make sure we deal with the case where we're at the end of one lap
								// and just starting the next
								if (k1 < -29184)
									k1 += hudAlpha;
								else if (k1 > 29184)
									k1 -= hudAlpha;
	
								// player in front?
								if (k1 > 0 && Math.abs(carStates[index1+3] - carStates[3]) < 22272) {
									// Moves aside to 22272 from the player, matching the closeness
									// test, and takes the left side only if that stays inside the
									// edge limit.
									if (carStates[index1+3] < carStates[3] &&
											carStates[3] - 14848 - 7424 > -((trackWidth<<7) - 5120))
										carStates[index1+3] = carStates[3] - 14848 - 7424;
									else
										carStates[index1+3] = carStates[3] + 14848 + 7424;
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
						
						// Scans 12 cars at 25 ints each, so carStates needs at least 300 ints.
						for (int lookBase = 0, l = 0;
								l < 12; // numcars
								l++, lookBase += 25) {
							
							if (l != carIndex) {
								if ((carStates[lookBase+20] & 0x8000) != 0) {
	
									int k1 = 0;
	
									// calculate forward distance between us and car
									int k4 = (carStates[lookBase+6]%hudAlpha)-(carStates[index1+6]%hudAlpha);
									
									// this may be a one-lap diff - there's no allowance made for a full wrap-around
									if (k4 < -29184)
										k4 += hudAlpha;
									else if (k4 > 29184)
										k4 -= hudAlpha;
	
									if (k4 > 0) {
										if (carStates[index1+9] + 256 > carStates[lookBase+9]) { // catching up with this car?
											// Ticks until this car closes the gap, with 256 added
											// to its speed; the condition keeps the divisor
											// positive.
											k1 = k4 / ((carStates[index1+9] + 256) - carStates[lookBase+9]);
											if (carStates[index1+13] > k1)
												k1 = 0;
										}
									} else {
										if (carStates[lookBase+0] == 51 ||
												carStates[lookBase+0] == 50) {
	
											if (carStates[index1+9] < carStates[lookBase+9]) { // coming up fast from behind?
												k1 = -k4 / (carStates[lookBase+9] - carStates[index1+9]);
											}
										}
									}
	
									// Only cars met within 20 ticks count, and sooner means a
									// larger penalty of 20-k1.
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
						for (int l = 0; l < keyCount; l++) {
							int k1 = 0;
	
							// calculate forward distance between us and the object
							int k4 = (obstacleData[doorState[l]]%hudAlpha)-
								(carStates[index1+6]%hudAlpha);
	
							// this may be a one-lap diff - there's no allowance made for a full wrap-around
							if (k4 < -29184)
								k4 += hudAlpha;
							else if (k4 > 29184)
								k4 -= hudAlpha;
	
							if (k4 > 0) {
	
								int type = (obstacleData[doorState[l]+1]>>16)&0xff;
	
								if ((type == 101) &&
									carStates[index1+21] == 0) {
									// Adding 1 keeps the divisor non-zero when slot 9 is 0.
									k1 = k4 / (carStates[index1+9]+1);
								}
	
								if (type == 102)
									k1 = k4 / (carStates[index1+9]+1);
	
								if (k1 != 0 && k1 < 20) {
										
									k4 = obstacleData[doorState[l]+1]>>24;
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
						// The starting lane rounds by half a lane: lateral 7680 gives
						// (7680+2560)>>8 = 40, lane 2.
						for (int i1 = (carStates[index1+3]+2560)>>8, i2 = i1/20;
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
						for (int i1 = (carStates[index1+3]+2560)>>8, i2 = i1/20;
								i2 >= -6;
								i2--) {
							if (i2+6 < positionWeight.length) {
								if (positionWeight[i2+6] < k4) {
									k4 = positionWeight[i2+6];
									k2 = i2;
								}
							}
						}
						
						// On a tie the leftward search wins.
						if (k3 >= k4) // best route
							k1 = k2;
						
						int i1 = (carStates[index1+3]+2560)>>8;
						if (i1/20 > k1) {
							k2 = i1/20-k1;
							
							// Each lane of difference sets a steering target of 16384.
							k2 <<= 14;
							
							if (carStates[index1+17] > -k2)
								carStates[index1+17] -= accelTable[carStates[index1+1]<<1];
							else
								carStates[index1+17] += accelTable[(carStates[index1+1]<<1)+1];
							
						} else if (i1/20 < k1) {
							k2 = k1-i1/20;
							
							k2 <<= 14;
							
							if (carStates[index1+17] < k2)
								carStates[index1+17] += accelTable[carStates[index1+1]<<1];
							else
								carStates[index1+17] -= accelTable[(carStates[index1+1]<<1)+1];
							
						} else {
							// deal with centering
							if (carStates[index1+17] > 0) {
								carStates[index1+17] -= accelTable[carStates[index1+1]<<1];
								if (carStates[index1+17] < 0)
									carStates[index1+17] = 0;
	
							} else if (carStates[index1+17] < 0) {
								carStates[index1+17] += accelTable[carStates[index1+1]<<1];
								if (carStates[index1+17] > 0)
									carStates[index1+17] = 0;
							}
						}
						
					} else {
						carStates[index1+17] = 0;
						carStates[index1+18] = 0;
						
						// make sure car is within bounds at least
						if (carStates[index1+3] > (trackWidth<<7) - 14848)
							carStates[index1+3] = (trackWidth<<7) - 14848;
						else if (carStates[index1+3] < -(trackWidth<<7) + 14848)
							carStates[index1+3] = -(trackWidth<<7) + 14848;
						
						
						// Starts at car 4 (offset 100), so cars 0..3 are never eliminated here.
						for (int lookBase = 100, l = 4;
								l < 12; // numcars
								l++, lookBase += 25) {
							
							// Slot 6 = -1 marks an eliminated car.
							if (carStates[lookBase+6] != -1) { // only count those that haven't been eliminated

								int k1 = (carStates[lookBase+6]%hudAlpha)-(carStates[index1+6]%hudAlpha);

								// this may be a one-lap diff - there's no allowance made for a full wrap-around
								if (k1 < -29184)
									k1 += hudAlpha;
								else if (k1 > 29184)
									k1 -= hudAlpha;

								if (k1 > 0 && k1 < (3<<10)) { // close in front?

									if (carStates[lookBase+0] == 52 &&
										(((carStates[lookBase+6] > carStates[index1+6] &&
												randomTable[aiRandom.nextInt()&0x7f] == 0) ||
											(carStates[lookBase+6] < carStates[index1+6] &&
												randomTable[aiRandom.nextInt()&0x7f] == 3)))) {

										carStates[lookBase+6] = -1;
										markCarDone(carIndex);

									}

								} else if (k1 < 0 && k1 > -(3<<10) && // close behind?
										(carStates[lookBase+0] == 50 ||
										 carStates[lookBase+0] == 51) &&
										(((carStates[lookBase+6] > carStates[index1+6] &&
												randomTable[aiRandom.nextInt()&0x7f] == 0) ||
										  (carStates[lookBase+6] < carStates[index1+6] &&
												randomTable[aiRandom.nextInt()&0x7f] == 3)))) {

									carStates[lookBase+6] = -1;
									markCarDone(carIndex);
								}
							}
						}
		
						// hudValues has one entry per 65536 units of position.
						int lindex = (carStates[index1+6]%hudAlpha)>>16;
						
						// True just after entering a new 65536 block, when the offset (low 8 bits
						// dropped) is below this tick's forward speed; the next test covers the
						// following 128<<8 units.
						if ((carStates[index1+6] & 0xff00) <
								carStates[index1+9]) {
						
							if ((hudValues[lindex]&0xf0) == 0x20 &&
									(randomTable[aiRandom.nextInt()&0x7f] == 3)) {

								carStates[index1+21] =
									behaviorTable[carStates[index1+24]][randomTable[aiRandom.nextInt()&0x7f]];
								carStates[index1+15] = 0;

							} else if ((hudValues[lindex]&0xf0) == 0x30 &&
									(carStates[index1+6] < carStates[6])) { // only if behind the player

								carStates[index1+11] = 30;
								carStates[index1+20] |= 0x1000;
							}
							
						} else if ((carStates[index1+6] & 0xff00) <
								carStates[index1+9] + (128<<8)) {
	
							if ((hudValues[lindex]&0xf000) == 0x2000 &&
									(randomTable[aiRandom.nextInt()&0x7f] == 3)) {

								carStates[index1+21] =
									behaviorTable[carStates[index1+24]][randomTable[aiRandom.nextInt()&0x7f]];
								carStates[index1+15] = 0;

							} else if ((hudValues[lindex]&0xf000) == 0x3000 &&
									(carStates[index1+6] < carStates[6])) { // only if behind the player
		
								carStates[index1+11] = 30;
								carStates[index1+20] |= 0x1000;
							}
						}
					}
					
					if (carStates[index1+2] != carIndex) {
						if (carStates[index1+14] == 0) {
							if (carStates[index1+24] != 0) {
								// Targets the car listed in carOrder just before this one; slot 24
								// of 0 has none.
								int k1 = carStates[carOrder[carStates[index1+24]-1]*25+6] - carStates[index1+6];
								int k2 = Math.abs(carStates[carOrder[carStates[index1+24]-1]*25+3] - 6144 - carStates[index1+3]);
								if (k1 < 24576 && k2 < 14848) {
									
									carStates[index1+20] |= 0x4000;
									// Slot 14 is a 21-tick cooldown before this can fire again.
									carStates[index1+14] = 21*1;
									
									initRunner(findTargetObject(), index1);
								}
							}
						}
						
					} else {
					
						if (carStates[index1+21] == 1) {
							// With slot 24 non-zero this fires after 20 ticks, otherwise after 50.
							if ((carStates[index1+15] > 20) && (carStates[index1+24] != 0)) {
								initWalker(findTargetObject(), index1);
							} else if (carStates[index1+15] > 50) {
								initWalker(findTargetObject(), index1);
							}
			
						} else if (carStates[index1+21] == 2) {
							if (carStates[index1+15] > 20 &&
									randomTable[aiRandom.nextInt()&0x7f] == 3) {
								initFlyer(findTargetObject(), index1);
							} else if (carStates[index1+15] > 50) {
								initFlyer(findTargetObject(), index1);
							}
			
						} else if (carStates[index1+21] == 3) {
							// 9<<8 = 2304; slot 21 is kept until the car is that slow.
							if (carStates[index1+10] < 9<<8)  { // only when slow
								carStates[index1+21] = 0;
								carStates[index1+11] = 40;
								carStates[index1+20] |= 0x800;
							}
						} else if (carStates[index1+21] == 4) {
							if ((carStates[index1+15] > 10 &&
									randomTable[aiRandom.nextInt()&0x7f] == 0) ||
									carStates[index1+15] > 50) {
								carStates[index1+21] = 0;
								carStates[index1+13] = 30;
							}
						}
					}
					
					// check again because we may have modified them
					checkCarPair(carIndex, 0);
				}
			}
			
			// Bit 0x40 halves speed each tick until height and vertical speed are both zero, then
			// both 0x40 and 0x80 are cleared.
			if ((carStates[index1+20] & 0x40) != 0) {
				carStates[index1+10] >>= 1; // halve speed
				if (carStates[index1+8] == 0 && carStates[index1+4] == 0) {
					carStates[index1+10] = 0;
					carStates[index1+20] &= ~(0x80+0x40);
				}
			}
			
			if (carStates[index1+13] != 0)
				carStates[index1+13]--;

			if (carStates[index1+14] != 0)
				carStates[index1+14]--;

			// == physics ===================================================================

			final int grav = 1536;
			
			int l = carStates[index1+4];
			
			carStates[index1+8] -= grav;
				
			carStates[index1+4] += carStates[index1+8];
				
			if (carStates[index1+4] < 0) {
				carStates[index1+4] = 0;
				// Unary minus binds before the shift, so a landing speed of -8192 comes back as
				// (8192*200)>>8 = 6400, about 78%; anything under grav stops the bounce.
				carStates[index1+8] = -(carStates[index1+8]*200)>>8; // bounce back with reduced velocity
				if (carStates[index1+8] < grav)
					carStates[index1+8] = 0;
				
				// Bit 4 is set only when landing from a non-zero height.
				if (l != 0)
					carStates[index1+20] |= 4;
			}
				  
			if (carStates[index1+4] <= 0) { // on the ground
	
				// index into the acceleration/top speed table
				int i1 = carStates[index1+1]*10;
				
				// Without bit 0x8000 the row is chosen by slot 24, starting at entry 40.
				if ((carStates[index1+20] & 0x8000) == 0)
					i1 = 40 + carStates[index1+24]*10;
				
				l = 0;
				if ((carStates[index1+20] & 0x200) != 0) { // deceleration
					// Braking shrinks as speed rises: at speed 0 it is -1024, at 1024 it is
					// -1024/5 = -204.
					l = -1024 / ((carStates[index1+10]>>8) + 1);
				} else if ((carStates[index1+20] & 0x400) != 0) {
					
					if (carStates[index1+2] == carIndex) {
						
						if ((carStates[index1+20] & 0x800) != 0) {
							// checkpointY holds pairs: [i1] is the acceleration numerator, [i1+1]
							// the top speed; flags move i1 to another pair.
							i1 += 2+2;
						} else if ((carStates[index1+20] & 0x1000) != 0) {
							i1 += 2;
						}
						
					} else {
						
						if ((carStates[index1+20] & 0x1000) != 0) {
							i1 += 4+4;
						} else {
							i1 += 6;
						}
					}
					
					l = checkpointY[i1] / ((carStates[index1+10]>>8) + 1);
				}
				
				// scale the top speed of cars far ahead of or behind the player
				int k1 = 256;
				if (carIndex != 0) { // don't bother if I am the player
					if (carStates[index1+6] - carStates[6] > (48<<9))
						k1 = leadScale;
					else if (carStates[index1+6] - carStates[6] < -(19<<8))
						k1 = handlingScale;
				}
				
				// When the next step would pass the scaled top speed, a fixed slowdown of -128 (or
				// -96 for the player) replaces the acceleration.
				k1 = (carStates[index1+10] + l > (checkpointY[i1+1]*k1)>>8 ? 1 : 0);

				if (k1 != 0) { // don't exceed the top speed
					if (carIndex != 0)
						l = -128;
					else
						l = -96;
				}

				carStates[index1+16] = l;
				carStates[index1+10] += carStates[index1+16]; // acceleration/deceleration
				
				if (carStates[index1+10] < 0) {
					carStates[index1+16] = carStates[index1+10] = 0;
	
					carStates[index1+20] &= ~0x400;
					
				} else if (carStates[index1+10] > 12*256)
					carStates[index1+10] = 12*256;

			}
			
			if (carStates[index1+11] != 0)
					carStates[index1+11]--;
			else
				carStates[index1+20] &= ~(0x1000+0x800);
			
			// apply left/right steering
			carStates[index1+18] -=
				carStates[index1+18]-carStates[index1+17];
			
			// The angle index is masked into 0..511; slot 7 is the sideways speed and slot 9 the
			// forward speed.
			carStates[index1+7] =
				carStates[index1+10]*sine((carStates[index1+18]>>8)&0x1ff)>>16;
			carStates[index1+9] =
				carStates[index1+10]*cosine((carStates[index1+18]>>8)&0x1ff)>>16;
			
			// curve drag
			l = ((compressedData[
				(carStates[index1+5]>>16)%(compressedData.length)] * carStates[index1+9])/16);
			
			carStates[index1+3] -= l;
			carStates[index1+3] += carStates[index1+7]<<2;
			
			// calculate distance
			carStates[index1+6] += carStates[index1+9];
			// Slot 5 is slot 6 wrapped into 0..(compressedData.length<<16).
			carStates[index1+5] =
				(carStates[index1+6] + (compressedData.length<<16)) % (compressedData.length<<16);
			
			// check against edges
			if (carStates[index1+3] > (trackWidth<<7) + 9472) {
				carStates[index1+3] = (trackWidth<<7) + 9472;
				if (carStates[index1+7] > 0)
					carStates[index1+7] = 0;
				
			} else if (carStates[index1+3] < -((trackWidth<<7) + 9472)) {
				carStates[index1+3] = -((trackWidth<<7) + 9472);
				if (carStates[index1+7] < 0)
					carStates[index1+7] = 0;
			}
			
			// slow down cars running off the side of the track
			if (Math.abs(carStates[index1+3]) > (trackWidth<<7) - 5120) {
				carStates[index1+20] |= 1;
				// Above ((768/2)/3)*7 = 896 an off-track car loses 512/3072, one sixth, of its
				// speed each tick.
				if (carStates[index1+10] > ((768/2)/3)*7)
					carStates[index1+10] -= ((512*carStates[index1+10])/3072);
				
			}
			
			// check for collisions
			if ((carStates[index1+20]&0x8060) == 0x8000) {

				int i2 = (carStates[index1+6]-768+hudAlpha) % hudAlpha; // rear
				int i3 = (carStates[index1+6]+768) % hudAlpha; // front
				
					for (int i = 0; i < collisionCount; i++) {
						// Each pair is tested only from the update of the higher-index car, so a
						// pair is resolved once per tick.
						if (carIndex > collisionCars[i]) {
							if ((carStates[collisionCars[i]*25+20]&0x8060) == 0x8000) {
			
								// check for hit
								int i4 = (carStates[collisionCars[i]*25+6]+768) % hudAlpha;
								int i5 = (carStates[collisionCars[i]*25+6]-768+hudAlpha) % hudAlpha;

								if (((i5 < i4 && i2 < i3 &&
										i3 > i5 && i2 < i4) ||
									 (i5 > i4 && i2 < i3 &&
										i3 > i5 && i2 > i4) ||
									 (i5 > i4 && i2 > i3 &&
										i3 < i5 && i2 > i4) ||
									 (i5 < i4 && i2 > i3 &&
										i3 > i5 && i2 > i4)) &&
										carStates[index1+3]-7424 < carStates[collisionCars[i]*25+3]+7424 &&
										carStates[index1+3]+7424 > carStates[collisionCars[i]*25+3]-7424) {

									if (carStates[index1+13] == 0 &&
											carStates[collisionCars[i]*25+13] == 0) {
										
										// sideways closing speed
										if (carStates[index1+3] < carStates[collisionCars[i]*25+3]) {
										
											l = carStates[index1+7] - carStates[collisionCars[i]*25+7];
											
										} else {
										
											l = -carStates[index1+7] + carStates[collisionCars[i]*25+7];
										}
										
										// forward speed difference
										int speedDiff;
										if (carStates[index1+9] < carStates[collisionCars[i]*25+9])
											speedDiff = carStates[collisionCars[i]*25+9] - carStates[index1+9];
										else
											speedDiff = carStates[index1+9] - carStates[collisionCars[i]*25+9];
								
										// Side hit when the sideways closing speed exceeds the
										// forward speed difference; otherwise the cars are
										// separated along the track and swap speeds.
										if (l > speedDiff) { // side hit
			
											// push both cars apart sideways by half the overlap
											int i1 = carStates[index1+3] - carStates[collisionCars[i]*25+3];
											if (i1 < 0)
												i1 = -i1;
											// Pushes each car out by half the overlap of the 14848
											// width; with a gap of 10000 each moves
											// (14848-10000)>>1 = 2424.
											i1 = (14848 - i1) >> 1;
											
											if (carStates[index1+3] < carStates[collisionCars[i]*25+3]) {
											
												carStates[index1+3] -= i1;
												carStates[collisionCars[i]*25+3] += i1;
												
												// The car with the smaller sideways speed gets the
												// stronger kick (<<4 against <<3); the player gets a
												// fixed 4096 or a smaller shift.
												if (Math.abs(carStates[index1+7]) < Math.abs(carStates[collisionCars[i]*25+7])) {
													
													if (carIndex != 0)
														carStates[index1+17] = -l<<4;
													else
														carStates[index1+17] = -4096;
													if (collisionCars[i] != 0)
														carStates[collisionCars[i]*25+17] = l<<3;
													else
														carStates[collisionCars[i]*25+17] = 4096;

												} else {
													
													if (carIndex != 0)
														carStates[index1+17] = -l<<3;
													else
														carStates[index1+17] = -4096;
													if (collisionCars[i] != 0)
														carStates[collisionCars[i]*25+17] = l<<4;
													else
														carStates[collisionCars[i]*25+17] = 4096;
												}
												
											} else {

												carStates[index1+3] += i1;
												carStates[collisionCars[i]*25+3] -= i1;
												
												if (Math.abs(carStates[index1+7]) < Math.abs(carStates[collisionCars[i]*25+7])) {
													if (carIndex != 0)
														carStates[index1+17] = l<<4;
													else
														carStates[index1+17] = l<<2;
													if (collisionCars[i] != 0)
														carStates[collisionCars[i]*25+17] = -l<<3;
													else
														carStates[collisionCars[i]*25+17] = -l<<1;

												} else {
													if (carIndex != 0)
														carStates[index1+17] = l<<3;
													else
														carStates[index1+17] = l<<1;
													if (collisionCars[i] != 0)
														carStates[collisionCars[i]*25+17] = -l<<4;
													else
														carStates[collisionCars[i]*25+17] = -l<<2;
												}
											}
											
										} else { // hit from behind or in front
			
											// push both cars apart along the track by half the overlap
											int i1 = carStates[index1+6]%hudAlpha - carStates[collisionCars[i]*25+6]%hudAlpha;
				
											if (i1 < 0)
												i1 = -i1;
											// A gap above 1536 is taken as measured across the
											// wrap, so it is replaced by hudAlpha minus the gap.
											if (i1 > 1536)
												i1 = hudAlpha-i1;
											
											// Overlap of the 1536 car length, halved and applied
											// to each car in opposite directions; the faster car
											// is pushed back.
											i1 = 256*6 - i1;
												
											i1 >>= 1;
												
											if (carStates[index1+9] > carStates[collisionCars[i]*25+9]) {
												carStates[index1+6] -= i1;
												carStates[collisionCars[i]*25+6] += i1;
												
											} else {
												carStates[index1+6] += i1;
												carStates[collisionCars[i]*25+6] -= i1;
											}
											
											// Slot 5 must follow any change to slot 6, otherwise
											// curve drag reads the wrong entry of compressedData.
											carStates[collisionCars[i]*25+5] =
												(carStates[collisionCars[i]*25+6] + (compressedData.length<<16)) % (compressedData.length<<16);
											carStates[index1+5] =
												(carStates[index1+6] + (compressedData.length<<16)) % (compressedData.length<<16);
											
											// exchange speeds
											int i6 = carStates[index1+10];
											
											carStates[index1+10] = carStates[collisionCars[i]*25+10];
											carStates[collisionCars[i]*25+10] = i6;
										}
										
									} else {
										// If either car still has slot 13 running, both are passed
										// to markCarDone instead of bouncing.
										markCarDone(carIndex);
										markCarDone(collisionCars[i]);
									}
								}
							}
						}
					}
				}

			// player actions
			if (carIndex == 0 &&
					carStates[6]/hudAlpha < 4 &&
					(carStates[20]&0x80) == 0) {
				
				if ((controlFlags&0x10) != 0) {
					if (carStates[2] == 0) {
						// Fires only with a stored slot 21 and the countdown finished; slot 21 is
						// cleared afterwards.
						if (carStates[21] != 0 && countdownTimer == 0) {
		
							if (carStates[21] == 1) {
								initWalker(findTargetObject(), 0);
			
							} else if (carStates[21] == 2) {
								initFlyer(findTargetObject(), 0);
			
							} else if (carStates[21] == 3) {

								carStates[index1+11] = 50;
								carStates[index1+20] |= 0x800+0x400;
							
							} else {
								carStates[13] = 40;
							}

							carStates[21] = 0; // reset
						}
					} else {
						
						if (carStates[14] == 0) {
							carStates[20] |= 0x4000;
							// Same 21-tick cooldown as for other cars.
							carStates[14] = 21*1;
							
							initRunner(findTargetObject(), 0);
						}
					}
				}
			}
		}
}
