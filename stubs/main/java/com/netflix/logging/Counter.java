/*
 * Stand-in for Netflix's internal platform (not served anywhere): named counts, handed on to Servo.
 */
package com.netflix.logging;

import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.MonitorConfig;

public class Counter
{
    public static void increment(String name, int increment)
    {
        DynamicCounter.increment(MonitorConfig.builder(name).build(), increment);
    }

    private Counter()
    {
    }
}
