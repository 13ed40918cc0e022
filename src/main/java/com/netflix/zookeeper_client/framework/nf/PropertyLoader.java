/*
 * Marker type that ties the "nfzookeeper" property set to an injectable singleton.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.inject.Singleton;
import com.netflix.lifecycle.NFProperties;

@Singleton
@NFProperties(PropertyLoader.LIBRARY_NAME)
public class PropertyLoader
{
    /**
     * Must stay equal to the manager's library name so both paths load the same configuration.
     */
    public static final String LIBRARY_NAME = "nfzookeeper";
}
