package ru.ralvotec.common.gwt.client.reflection;

/**
 * Name and value of one annotation attribute, as written by the metadata generator (the value is
 * a String or a Class).
 */
public class AnnotationAttribute
{
    private final String name;
    private final Object value;

    public AnnotationAttribute(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
