/*
 * Stand-in for Netflix's internal platform (not served anywhere): the process's one configuration.
 */
package com.netflix.config;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.apache.commons.configuration.BaseConfiguration;

public class NetflixConfiguration extends BaseConfiguration
{
    private static final NetflixConfiguration instance = new NetflixConfiguration();

    public static NetflixConfiguration getConfigInstance()
    {
        return instance;
    }

    private NetflixConfiguration()
    {
        // connection strings such as "host1:2181,host2:2181" stay whole
        setDelimiterParsingDisabled(true);
    }

    /**
     * The keys that begin with the prefix exactly as given (commons' own looks for prefix + ".")
     */
    @Override
    public Iterator<String> getKeys(final String prefix)
    {
        return Iterators.filter
        (
            getKeys(),
            new Predicate<String>()
            {
                @Override
                public boolean apply(String key)
                {
                    return key.startsWith(prefix);
                }
            }
        );
    }
}
