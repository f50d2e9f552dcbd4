package ru.ralvotec.common.gwt.client.reflection;

import java.util.List;

/**
 * Database for meta-information.<br>
 * It is 'build-time' information about classes of the target domain.
 * 
 *
 * @param <T> тип
 */
public interface ClassMetadataProvider<T>
{
    /**
     * List of {@link Property}
     * 
     * @return property
     */
    List<Property> getProperties();
    
    /**
     * List of {@link MetaAnnotation}
     * 
     * @return annotations
     */
    List<MetaAnnotation> getAnnotations();
}
