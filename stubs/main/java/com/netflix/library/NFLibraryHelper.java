/*
 * Stand-in for Netflix's internal platform (not served anywhere): loads a library's settings file.
 */
package com.netflix.library;

import com.google.common.collect.Maps;
import com.netflix.config.NetflixConfiguration;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class NFLibraryHelper
{
    private static final Map<String, Properties> loaded = Maps.newConcurrentMap();

    /**
     * Reads <code>libraryName.properties</code> from the classpath, puts the overrides on top and sets the
     * result into {@link NetflixConfiguration} (and into the system properties when asked)
     */
    public static Properties loadCascadedConfiguration(String libraryName, Properties overrides, boolean loadToSystemProps) throws ConfigurationException, FileNotFoundException
    {
        String      fileName = libraryName + ".properties";
        URL         url = NFLibraryHelper.class.getClassLoader().getResource(fileName);
        if ( url == null )
        {
            throw new FileNotFoundException(fileName + " is not on the classpath");
        }

        PropertiesConfiguration file = new PropertiesConfiguration();
        file.setDelimiterParsingDisabled(true);
        file.load(url);
        Properties  properties = ConfigurationConverter.getProperties(file);
        properties.putAll(overrides);

        for ( String key : properties.stringPropertyNames() )
        {
            NetflixConfiguration.getConfigInstance().setProperty(key, properties.getProperty(key));
            if ( loadToSystemProps )
            {
                System.setProperty(key, properties.getProperty(key));
            }
        }
        loaded.put(libraryName, properties);
        return properties;
    }

    static Properties getLoadedProperties(String libraryName) throws FileNotFoundException
    {
        Properties  properties = loaded.get(libraryName);
        if ( properties == null )
        {
            throw new FileNotFoundException("No properties loaded for library " + libraryName);
        }
        return properties;
    }

    private NFLibraryHelper()
    {
    }
}
