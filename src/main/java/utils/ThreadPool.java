/*
 * Runs submitted tasks one at a time, in submission order, on a private ThreadPoolExecutor.
 * enqueue wraps each task so that when it ends, even by throwing, the next pending task goes to
 * the executor. A null currentTask means no chain is running. Both methods are synchronized on the
 * instance, so the check and the start of a chain cannot interleave.
 */
package utils;

import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static ThreadPool instance = null;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * E.g. 4 processors give a core size of 5, a maximum of 9 and a queue capacity of 5; since
     * runNext submits one task at a time, these limits are not reached.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<>(CORE_POOL_SIZE);
    private ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
    private Runnable currentTask;

    private ThreadFactory threadFactory = new NamedThreadFactory("ThreadPool");
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, taskQueue,
            threadFactory);

    private ThreadPool() {

    }

    public static ThreadPool getInstance() {
        if (null == instance) {
            instance = new ThreadPool();
        }
        return instance;
    }

    private synchronized void runNext() {
        currentTask = pendingTasks.poll();
        if (currentTask != null) {
            executor.execute(currentTask);
        }
    }

    public synchronized void enqueue(final Runnable task) {
        if (task == null) {
            throw new NullPointerException("addTask(Runnable runnable)传入参数为空");
        }
        pendingTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    runNext();
                }
            }
        });
        // 说明目前没有任务被调度
        if (currentTask == null) {
            runNext();
        }
    }
}
