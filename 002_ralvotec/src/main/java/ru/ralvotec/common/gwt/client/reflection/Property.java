package ru.ralvotec.common.gwt.client.reflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Property.<br>
 * It is 'build-time' information about property of the target domain.
 * 
 *
 * @see  MetaAnnotation
 */
public class Property
{
    /** Property name. */
    private final String name;
    /** Property type. */
    private final Class<?> type;
    /** Property annotations. */
    private final List<MetaAnnotation> annotations = new ArrayList<MetaAnnotation>();

    /**
     * A null annotation list is treated as empty. The list is copied on construction.
     */
    public Property(String name, Class<?> type, List<MetaAnnotation> annotations)
    {
        this.name = name;
        this.type = type;
        if (annotations != null)
            this.annotations.addAll(annotations);
    }

    /**
     * Property name.
     * 
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Property type.
     * 
     * @return type
     */
    public Class<?> getType()
    {
        return type;
    }
    
    /**
     * {@link MetaAnnotation} 
     * 
     * @return list of meta annotation
     */
    public List<MetaAnnotation> getAnnotations()
    {
        return Collections.unmodifiableList(annotations);
    }

    @Override
    public String toString()
    {
        return "Property [name=" + name + ", type=" + type + ", annotations=" + annotations + "]";
    }
    
    
}
