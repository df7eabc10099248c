// Stand-in for Bukkit's BukkitTask: one scheduled run or timer.
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable work;
    final boolean async;
    final long period;
    long next;
    volatile boolean cancelled;

    BukkitTask(Runnable work, boolean async, long next, long period) {
        this.work = work;
        this.async = async;
        this.next = next;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
