/*
 * Passes com.netflix.curator trace events to Netflix metrics. Counts are incremented in Counter
 * under the event name, and timings are recorded in a servo DynamicTimer named with the prefix
 * plus the event name.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.netflix.curator.drivers.TracerDriver;
import com.netflix.logging.Counter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.MonitorConfig;

import java.util.concurrent.TimeUnit;

@Deprecated
class NFTracerDriver implements TracerDriver
{
    private final String prefix;

    NFTracerDriver(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public void addCount(String name, int increment)
    {
        Counter.increment(name, increment);
    }

    @Override
    public void addTrace(String name, long time, TimeUnit unit)
    {
        MonitorConfig config = MonitorConfig.builder(prefix + name).build();

        DynamicTimer.record(config, time, unit);
    }
}
