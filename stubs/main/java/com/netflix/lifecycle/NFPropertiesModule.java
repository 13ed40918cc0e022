/*
 * Stand-in for Netflix's internal platform (not served anywhere): the dependency-injection platform's part
 * that loads the library named by @NFProperties when Guice creates the annotated class.
 */
package com.netflix.lifecycle;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.library.NFLibraryHelper;

import java.util.Properties;

public class NFPropertiesModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bindListener
        (
            Matchers.any(),
            new TypeListener()
            {
                @Override
                public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter)
                {
                    final NFProperties  properties = type.getRawType().getAnnotation(NFProperties.class);
                    if ( properties != null )
                    {
                        encounter.register
                        (
                            new InjectionListener<I>()
                            {
                                @Override
                                public void afterInjection(I injectee)
                                {
                                    try
                                    {
                                        NFLibraryHelper.loadCascadedConfiguration(properties.value(), new Properties(), false);
                                    }
                                    catch ( Exception e )
                                    {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        );
                    }
                }
            }
        );
    }
}
