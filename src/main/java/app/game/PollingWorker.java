package app.game;

public class PollingWorker implements Runnable {
    public GameScreen game;
    public volatile boolean pending = false;
    public volatile boolean running = true;
    public volatile int submitted;
    public int row;
    public int column;
    public int level;
    public int speed;

    public PollingWorker(GameScreen game) {
        this.game = game;
    }

    public void run() {
        // The loop spins, yielding each pass, until running is cleared. It repeats step with the
        // same arguments until step returns 100; a request submitted during the step stays pending.
        while (running) {
            // Повторять шаг, пока он не вернёт 100
            if (pending) {
                int request = submitted;
                int result = game.loadTrack(row, column, level, speed);
                if (result==100 && request == submitted)
                {
                	pending=false;
                }
            }
			Thread.currentThread().yield();
        }
    }

    /**
     * The parameters are stored before pending is set, so the worker's next pass calls step with
     * all four.
     */
    public void submit(int row, int column, int level, int speed) {
        this.row = row;
        this.column = column;
        this.level = level;
        this.speed = speed;
        this.submitted++;
        this.pending = true;
    }

    public boolean isPending() {
        return pending;
    }
}
