// Stand-in for Bukkit's scheduler: tick() runs what is due, async tasks on a pool.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile long tick;

    /**
     * The plugin argument is ignored: Bukkit refuses tasks from a disabled plugin, this stub
     * queues them.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable work) { return add(work, false, 0, 0); }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable work) { return add(work, true, 0, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable work, long delay, long period) {
        return add(work, false, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable work, long delay, long period) {
        return add(work, true, delay, period);
    }

    private BukkitTask add(Runnable work, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(work, async, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and starts every task that is due. */
    public void tick() {
        long now = ++tick;
        for (BukkitTask task : tasks) {
            if (task.cancelled || task.next > now) continue;
            if (task.period > 0) task.next += task.period;
            else task.cancel();
            if (task.async) pool.execute(task.work);
            else task.work.run();
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
