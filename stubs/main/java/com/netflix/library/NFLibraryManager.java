/*
 * Stand-in for the NFLibrary host of Netflix's internal platform (not served anywhere): loads a library
 * and answers the properties it loaded.
 */
package com.netflix.library;

import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;

public class NFLibraryManager
{
    private static final Map<Class<?>, String> libraryNames = Maps.newConcurrentMap();

    /**
     * The host's part: the library's properties with the application's overrides on top, then its start
     */
    public static void loadLibrary(INFLibrary library, Properties appOverrideProps) throws NFLibraryException
    {
        libraryNames.put(library.getClass(), library.getLibraryName());
        library.loadProperties(appOverrideProps, false);
        library.initLibrary();
    }

    public static Properties getLibraryNamedProperties(Class<?> libraryClass) throws ConfigurationException, FileNotFoundException
    {
        String      libraryName = libraryNames.get(libraryClass);
        if ( libraryName == null )
        {
            throw new FileNotFoundException("Library not loaded: " + libraryClass.getName());
        }
        return NFLibraryHelper.getLoadedProperties(libraryName);
    }

    private NFLibraryManager()
    {
    }
}
