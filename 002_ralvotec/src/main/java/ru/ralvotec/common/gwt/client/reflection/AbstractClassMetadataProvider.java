package ru.ralvotec.common.gwt.client.reflection;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Обобщённая реализация {@link ClassMetadataProvider}
 *
 * @param <T> тип
 */
public abstract class AbstractClassMetadataProvider<T> implements ClassMetadataProvider<T>
{
    /** Свойства. */
    private final List<Property> properties = new ArrayList<>();
    /** Аннотации. */
    private final List<MetaAnnotation> annotations = new ArrayList<>();
    
    /** Конструктор. */
    public AbstractClassMetadataProvider()
    {
        // init() is called from the constructor, before subclass field initializers run.
        // Implementations must not rely on their own fields being set.
        init();
    }
    
    /**
     * Инициализация. 
     */
    protected abstract void init();

    /**
     * Добавить свойство.
     * 
     * @param prop свойство.
     */
    protected void addProperty(Property prop)
    {
        // Nulls are rejected here, so getProperties never yields a null element.
        Preconditions.checkNotNull(prop);
        
        properties.add(prop);
    }
    
    /**
     * Добавить аннотацию.
     * 
     * @param ann аннотация.
     */
    protected void addAnnotation(MetaAnnotation ann)
    {
        Preconditions.checkNotNull(ann);
        
        annotations.add(ann);
    }
    
    /**
     * List of {@link Property}
     * 
     * @return property
     */
    @Override
    public List<Property> getProperties()
    {
        // Read-only views over the live lists, so later additions show through them.
        return Collections.unmodifiableList(properties);
    }

    /**
     * List of {@link MetaAnnotation}
     * 
     * @return annotations
     */
    @Override
    public List<MetaAnnotation> getAnnotations()
    {
        return Collections.unmodifiableList(annotations);
    }
}
