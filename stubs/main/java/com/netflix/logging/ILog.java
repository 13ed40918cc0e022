/*
 * Stand-in for Netflix's internal platform (not served anywhere): a logger.
 */
package com.netflix.logging;

public interface ILog
{
    void info(Object message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
