/*
 * Stand-in for Netflix's internal platform (not served anywhere): hands loggers on to SLF4J.
 */
package com.netflix.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogManager
{
    public static ILog getLogger(Class<?> clazz)
    {
        final Logger    logger = LoggerFactory.getLogger(clazz);
        return new ILog()
        {
            @Override
            public void info(Object message)
            {
                logger.info(String.valueOf(message));
            }

            @Override
            public void error(Throwable e)
            {
                logger.error(String.valueOf(e), e);
            }

            @Override
            public void error(String message, Throwable e)
            {
                logger.error(message, e);
            }
        };
    }

    private LogManager()
    {
    }
}
