/*
 * Stand-in for Netflix's internal platform (not served anywhere): only its daemon thread factory.
 */
package com.netflix.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NFExecutorPool
{
    public static class DaemonThreadFactory implements ThreadFactory
    {
        private final ThreadFactory factory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread      thread = factory.newThread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    }
}
