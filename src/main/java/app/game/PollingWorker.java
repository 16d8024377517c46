package app.game;

public class PollingWorker implements Runnable {
    public GameScreen game;
    public volatile boolean pending = false;
    public volatile boolean running = true;
    public volatile int submitted;
    public int track;
    public int driver;
    public int kart;
    public int theme;

    public PollingWorker(GameScreen game) {
        this.game = game;
    }

    public void run() {
        // The loop spins, yielding each pass, until running is cleared. It repeats loadTrack with
        // the same arguments until it returns 100; a request submitted during the call stays
        // pending.
        while (running) {
            // Повторять шаг, пока он не вернёт 100
            if (pending) {
                int request = submitted;
                int result = game.loadTrack(track, driver, kart, theme);
                if (result==100 && request == submitted)
                {
                	pending=false;
                }
            }
			Thread.yield();
        }
    }

    /**
     * The parameters are stored before pending is set, so the worker's next pass calls loadTrack
     * with all four.
     */
    public void submit(int track, int driver, int kart, int theme) {
        this.track = track;
        this.driver = driver;
        this.kart = kart;
        this.theme = theme;
        this.submitted++;
        this.pending = true;
    }

    public boolean isPending() {
        return pending;
    }
}
