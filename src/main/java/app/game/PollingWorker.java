package app.game;

public class PollingWorker implements Runnable {
    public GameScreen game;
    public boolean pending = false;
    public boolean running = true;
    public int row;
    public int column;
    public int level;
    public int speed;

    public PollingWorker(GameScreen game) {
        this.game = game;
    }

    public void run() {
        // The loop spins, yielding each pass, until running is cleared. It repeats step with the
        // same arguments until step returns 100.
        while (running) {
            // Повторять шаг, пока он не вернёт 100
            if (pending) {
                int result = game.loadTrack(row, column, level, speed);
                if (result==100)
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
        this.pending = true;
    }

    public boolean isPending() {
        return pending;
    }
}
