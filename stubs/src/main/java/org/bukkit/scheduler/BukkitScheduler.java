// Stand-in for the Bukkit server API: runs tasks on their tick; time passes only through tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new TreeMap<Integer, Task>();
    private int lastId;
    private long now;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, -1);
    }

    /** A period below zero runs the task once. */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastId, new Task(task, now + delay, period));
        return lastId;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            now++;
            for (Integer id : new ArrayList<Integer>(tasks.keySet())) {
                // a task cancelled by one that ran before it in this tick is gone
                Task task = tasks.get(id);
                if (task != null && task.due <= now) {
                    if (task.period < 0) {
                        tasks.remove(id);
                    } else {
                        task.due = now + task.period;
                    }
                    task.runnable.run();
                }
            }
        }
    }
}
