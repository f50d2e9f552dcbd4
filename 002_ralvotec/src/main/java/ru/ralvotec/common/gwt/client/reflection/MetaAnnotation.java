/*
 * Value object pairing an annotation type with its attribute list, read only through getters.
 */
package ru.ralvotec.common.gwt.client.reflection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <em>Annotation Object</em> contains <em>Annotation Type</em> and all <em>Annotation Attributes</em>.
 *
 */
public class MetaAnnotation
{
    /** Type. */
    private final Class<?> type;
    /** Attributes. */
    private final List<AnnotationAttribute> attributes = new ArrayList<AnnotationAttribute>();

    public MetaAnnotation(Class<?> type, List<AnnotationAttribute> attributes)
    {
        this.type = type;
        // A null list gives no attributes; otherwise the elements are copied, so later changes to
        // the caller's list don't show here.
        if (attributes != null)
            this.attributes.addAll(attributes);
        
    }

    /**
     * Тип аннотации.
     * 
     * @return type.
     */
    public Class<?> getType()
    {
        return type;
    }
    
    /**
     * Список аттрибутов аннотации.
     * 
     * @return attributes.
     */
    public List<AnnotationAttribute> getAttributes()
    {
        // The view is read-only, so add or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(attributes);
    }

    @Override
    public String toString()
    {
        return "MetaAnnotation [type=" + type + ", attributes=" + attributes + "]";
    }
    
    
}
