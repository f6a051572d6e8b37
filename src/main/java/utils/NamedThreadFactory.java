/*
 * Thread factory that numbers the threads it names, e.g. prefix ThreadPool gives
 * ThreadFactoryBuilder_ThreadPool_1, then _2.
 */
package utils;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private String namePrefix;
    private int counter;

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        counter = 1;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The name given here is replaced at once by setName.
        Thread thread = new Thread(runnable, namePrefix);
        thread.setName("ThreadFactoryBuilder_" + namePrefix + "_" + counter++);
        return thread;
    }
}
