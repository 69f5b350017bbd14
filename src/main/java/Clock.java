/*
 * A pausable game clock in milliseconds. A clock built on a parent clock follows the parent's time,
 * so pausing the parent also holds every clock built on it; a clock with no parent follows
 * System.currentTimeMillis. A new clock stands still at 0 until start is called. One background
 * thread brings every clock up to date about every 10 ms, parents before children, and ends by
 * itself when no parentless clock is running; start and resume bring it back. Callers read time
 * and ticks directly. nextValue is the game's shared pseudo-random generator.
 */
import java.util.Vector;

public final class Clock {

    /**
     * Running time in milliseconds. It grows only while this clock and all its parents run, and it
     * is never set back, so a value taken before a start, reset or pause can still be compared
     * with a later one.
     */
    public int time;
    /**
     * Running time in milliseconds since the last start or reset.
     */
    public int ticks;
    private final Clock parent;
    private boolean running;
    /**
     * The parent's time, or the system time for a clock with no parent, as seen at the last update.
     * Time that passes while this clock is stopped moves this mark on without being counted.
     */
    private long mark;

    /**
     * Every clock in the order they were made. A parent always exists before its child, so one pass
     * in this order updates each parent before the clocks that read it. Also the lock for all
     * changes.
     */
    private static final Vector clocks = new Vector();
    private static Thread updater;
    private static long seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);

    public Clock(Clock parent) {
        this.parent = parent;
        synchronized (clocks) {
            mark = source();
            clocks.addElement(this);
        }
    }

    /**
     * Starts the clock, or starts it again: ticks goes back to 0 and the clock runs.
     */
    public final void start() {
        synchronized (clocks) {
            updateAll();
            ticks = 0;
            running = true;
            wake();
        }
    }

    /**
     * Holds the clock; time already counted is kept.
     */
    public final void pause() {
        synchronized (clocks) {
            updateAll();
            running = false;
        }
    }

    /**
     * Lets a held clock run on from where it was held; the time it was held is not counted.
     */
    public final void resume() {
        synchronized (clocks) {
            updateAll();
            running = true;
            wake();
        }
    }

    /**
     * Sets ticks back to 0 and leaves the clock running or held as it was.
     */
    public final void reset() {
        synchronized (clocks) {
            updateAll();
            ticks = 0;
        }
    }

    /**
     * Holds the clock and sets ticks back to 0; only start runs it again from a clean lap.
     */
    public final void stop() {
        synchronized (clocks) {
            updateAll();
            running = false;
            ticks = 0;
        }
    }

    /**
     * Returns the next value of a 48-bit linear congruential generator, as 31 bits, so it is never
     * negative (and never Integer.MIN_VALUE, which absInt could not turn positive).
     */
    public static final int nextValue() {
        synchronized (clocks) {
            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
            return (int) (seed >>> 17);
        }
    }

    private final long source() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        return parent.time;
    }

    // Must be called holding the clocks lock, with every parent already brought up to date.
    private final void advance() {
        long now = source();
        long delta = now - mark;
        mark = now;
        if (running && delta > 0L) {
            time += (int) delta;
            ticks += (int) delta;
        }
    }

    private static void updateAll() {
        for (int i = 0; i < clocks.size(); i++) {
            ((Clock) clocks.elementAt(i)).advance();
        }
    }

    // A clock with a parent can only move while its chain reaches a running parentless clock.
    private static boolean anyRootRunning() {
        for (int i = 0; i < clocks.size(); i++) {
            Clock clock = (Clock) clocks.elementAt(i);
            if (clock.parent == null && clock.running) {
                return true;
            }
        }
        return false;
    }

    private static void wake() {
        if (updater == null) {
            updater = new Thread(new Updater());
            updater.start();
        }
    }

    private static final class Updater implements Runnable {
        public final void run() {
            while (true) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                }
                synchronized (clocks) {
                    updateAll();
                    if (!anyRootRunning()) {
                        updater = null;
                        return;
                    }
                }
            }
        }
    }
}
