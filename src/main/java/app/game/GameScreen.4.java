package app.game;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public int animSpeed;
    public int animTimer;
    public int currentTick;
    public long elapsedTime = 0L;
    public long lastTick2;
    public long frameDelay;

    // Each car occupies NUM_CAR_STATES consecutive ints in carStates
    public static final int NUM_CAR_STATES = 25;
    public static final int NUM_CARS = 12;

    public byte phase = 0;
    public int stage = 1;

    public int introTick;

    public StringBuffer message = null;

    public int countdownTimer;
    public byte gearIndex = 0;
    public int checkpointIndex;

    public short[] colorTable;
    public int[] accelTable;
    public int[] checkpointY;
    public int[] carStates;
    public int[] carOrder;
    public byte[] compressedData;
    public byte[] decodedData;

    public int hudAlpha;

    public int trackWidth;

    public int cosine(int angle) {
        int result = 0;
        // decodedData must already hold the table loaded by initRace; an entry of 100 yields
        // 65500.
        result = (decodedData[angle + 0x80 & 0xFF]);
        if (angle > 128 && angle < 384) {
            result = -result;
        }
        return result * 655;
    }

    public int sine(int angle) {
        int result = 0;
        result = (decodedData[angle & 0xFF]);
        if (angle > 256) {
            result = -result;
        }
        return result * 655;
    }

    public void initRace(int startX, int startY) {
        accelTable = new int[8];
        checkpointY = new int[80];

        InputStream is = getResourceStream("D2");
        skipBytes(is, 7013);
        readInts(is, accelTable, 0, 8);
        readInts(is, checkpointY, 0, 80);
        closeStream(is);
        carStates = new int[NUM_CAR_STATES * NUM_CARS];
        carOrder = new int[4];

        is = getResourceStream("D2");
        // 7365 is 7013 plus 88 ints of four bytes, so this 256-byte table follows the accel and
        // checkpoint block in D2.
        skipBytes(is, 7365);
        readBytes(is, decodedData, 0, 256);
        closeStream(is);
        animSpeed++;
        int rndX = -trackWidth / 4;
        // hudAlpha must be nonzero or the remainder throws ArithmeticException.
        int rndY = (animTimer + 768) % hudAlpha;
        countdownTimer = 0;
        checkpointIndex = 0;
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
            // Slot 2 holding the car's own id marks it as unpaired; pairCars cross-links the two
            // ids.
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
            carStates[base + 0] = startX;
            carStates[base + 1] = startY;
            carStates[base + 3] = rndX << 8;
            carStates[base + 6] = rndY;
            // Adding compressedData.length << 16 before the remainder keeps slot 5 non-negative
            // unless slot 6 is below minus that amount.
            carStates[base + 5] = (carStates[base + 6] + (compressedData.length << 16)) % (compressedData.length << 16);
            rndX += trackWidth / 2;
            // With trackWidth 400 the offsets run -100, 100, then wrap, giving two rows of two
            // cars 0x1000 apart.
            if (rndX > trackWidth / 2) {
                rndX = -trackWidth / 4;
                rndY += 0x1000;
            }
            startX = (startX + 1) % 4;
            startY = (startY + 1) % 4;
        }
        animSpeed++;
        acquireSlot(1);
        animSpeed++;
        acquireSlot(3);
        animSpeed++;
        acquireSlot(5);
        animSpeed++;
        acquireSlot(7);
        animSpeed++;
        acquireSlot(9);
        animSpeed++;
        acquireSlot(11);
        animSpeed++;
        acquireSlot(13);
        animSpeed++;
        acquireSlot(15);
    }

    public void checkCarPair(int carIdA, int carIdB) {
        int baseA = carIdA * NUM_CAR_STATES;
        int baseB = carIdB * NUM_CAR_STATES;
        // Both cars must be unpaired, have slot 12 at zero and have none of the flags 0x200e0 set.
        if (carStates[baseA + 2] != carIdA
                || carStates[baseA + 12] != 0
                || (carStates[baseA + 20] & 0x200e0) != 0
                || carStates[baseB + 2] != carIdB
                || carStates[baseB + 12] != 0
                || (carStates[baseB + 20] & 0x200e0) != 0) {
            return;
        }
        // Both differences are shifted down 8 bits, matching the << 8 applied to slot 3; dx
        // compares slot 6 and dy slot 3.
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
                if (checkpointIndex == 0 || (checkpointIndex & 0xFFFFFF) > dist2) {
                    checkpointIndex = carIdA << 24 | dist2;
                }
            } else if (dx > 12 || dy > 220) {
                if (checkpointIndex >> 24 == carIdA) {
                    checkpointIndex = 0;
                }
            }
        } else if (dx < 8 && dy < 200) {
            if (currentTick > 800
                    && carStates[baseA + 24] != 0
                    && carStates[baseB + 24] != 0) {
                pairCars(carIdA, carIdB);
                if (checkpointIndex >> 24 == carIdA || checkpointIndex >> 24 == carIdB) {
                    checkpointIndex = 0;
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

    public int cloneCarState(int carId) {
        int base = carId * NUM_CAR_STATES;
        // partnerId must be read before slot 2 is reset below; the method returns the partner's
        // base index, not its id.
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
        // Moves the partner across zero by 0x5700, e.g. 0x1000 becomes -0x4700; zero takes the
        // else branch and becomes -0x5700.
        if (newX < 0) {
            newX += 0x5700;
        } else {
            newX -= 0x5700;
        }
        carStates[partnerBase + 3] = newX;
        if (carId == 0) {
            checkpointIndex = 0;
            // carStates[20] is car 0's slot 20, since car 0 starts at base 0.
            carStates[20] |= 256;
        }
        return partnerBase;
    }

    public void markCarDone(int carId) {
        int base = carId * NUM_CAR_STATES;
        if (carStates[base + 13] == 0) {
            if (carId == 0) {
                carStates[base + 20] |= 0x180;
                checkpointIndex = 0;
            } else if (checkpointIndex >> 24 == carId) {
                checkpointIndex = 0;
            }
            if (carStates[base + 2] != carId) {
                int partner = cloneCarState(carId);
                carStates[partner + 8] = 0x1800;
                carStates[partner + 20] &= 0xFFFFE1DF;
                carStates[partner + 20] |= 0x40;
            }
            carStates[base + 8] = 0x1800;
            carStates[base + 20] &= 0xFFFFE1DF;
            // Bit 0x40 lies inside the 0x200e0 mask tested in checkCarPair, so a finished car and
            // its partner can never be paired again.
            carStates[base + 20] |= 0x40;
        }
    }

}
