/*
 * Stand-in for Netflix's internal platform (not served anywhere).
 */
package com.netflix.library;

public class NFLibraryException extends Exception
{
    public NFLibraryException(Throwable cause)
    {
        super(cause);
    }
}
