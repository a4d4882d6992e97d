package me.calvadex.boxgame.type;

/** A gate: runlock() waits while it is locked, unlock() opens it and wakes the waiting threads. */
public class Locker {

    private volatile boolean locked;

    public Locker(boolean locked) {
        this.locked = locked;
    }

    public Locker() {
        this(false);
    }

    public void lock() {
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    /** Blocks while locked; an interrupt ends the wait with InterruptedException. */
    public synchronized void runlock() throws InterruptedException {
        while (locked) wait();
    }

    public boolean isLocked() {
        return locked;
    }
}
