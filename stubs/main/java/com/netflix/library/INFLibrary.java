/*
 * Stand-in for Netflix's internal platform (not served anywhere): a library the NFLibrary host loads.
 */
package com.netflix.library;

import com.netflix.logging.ILog;

import java.util.Properties;

public interface INFLibrary
{
    ILog getLogger();

    String getLibraryName();

    void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException;

    void initLibrary() throws NFLibraryException;

    void shutdownLibrary() throws NFLibraryException;

    Properties getLibraryProperties() throws NFLibraryException;
}
