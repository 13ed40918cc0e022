/*
 * Stand-in for Netflix's internal platform (not served anywhere): the lifecycle the host runs in, read
 * from the system property "netflix.lifecycle.mode" (NFLIBRARY when unset).
 */
package com.netflix.lifecycle;

public enum LifecycleMode
{
    NFLIBRARY,
    DEPENDENCY_INJECTION;

    public static final String PROPERTY = "netflix.lifecycle.mode";

    public static LifecycleMode get()
    {
        return valueOf(System.getProperty(PROPERTY, NFLIBRARY.name()));
    }
}
