/*
 * Generates, at compile time, an implementation of a metadata provider interface whose model class
 * is the first type argument of the first interface it extends. The emitted class extends
 * AbstractClassMetadataProvider for that model and overrides init. For each field of the model,
 * init builds a Property from the field name, its erased class and a list of MetaAnnotation
 * objects, then registers it through addProperty. Annotation attributes become AnnotationAttribute
 * entries, but only String and Class values are written; other values are logged and dropped.
 */
package ru.ralvotec.common.gwt.rebind.reflection;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JField;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.dev.util.Name;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.annotation.AnnotationUtils;

import ru.ralvotec.common.gwt.client.reflection.AbstractClassMetadataProvider;
import ru.ralvotec.common.gwt.client.reflection.AnnotationAttribute;
import ru.ralvotec.common.gwt.client.reflection.MetaAnnotation;
import ru.ralvotec.common.gwt.client.reflection.Property;

public class ClassMetadataProviderGenerator extends Generator {

    @Override
    public String generate(TreeLogger logger,
                           GeneratorContext context,
                           String typeName) throws UnableToCompleteException {
        final TypeOracle oracle = context.getTypeOracle();
        // получаем тип интерфейса поставщика метаданных
        final JClassType toGenerate = oracle.findType(typeName).isInterface();
        // получаем тип для которого поставщик предоставляет метаданные
        final JParameterizedType providerIntf = toGenerate.getImplementedInterfaces()[0].isParameterized();
        final JClassType modelType = providerIntf.getTypeArgs()[0];

        String packageName = toGenerate.getPackage().getName();
        // Dots in nested names are replaced, so Outer.Inner yields Outer_InnerImpl in the
        // interface's package.
        String simpleSourceName = toGenerate.getName().replace('.', '_') + "Impl";
        PrintWriter pw = context.tryCreate(logger, packageName, simpleSourceName);
        // A null writer means this class already exists in the current compilation, so only its
        // name is returned.
        if (pw == null) {
            return packageName + "." + simpleSourceName;
        }
        ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, simpleSourceName);
        factory.addImport(Name.getSourceNameForClass(AbstractClassMetadataProvider.class));
        factory.addImport(typeName);
        factory.addImport(modelType.getQualifiedSourceName());
        factory.addImport(Name.getSourceNameForClass(Property.class));
        factory.addImport(Name.getSourceNameForClass(MetaAnnotation.class));
        factory.addImport(Name.getSourceNameForClass(List.class));
        factory.addImport(Name.getSourceNameForClass(ArrayList.class));
        factory.addImport(Name.getSourceNameForClass(AnnotationAttribute.class));

        // The superclass and interface are written with simple names and rely on the imports added
        // above.
        factory.setSuperclass(AbstractClassMetadataProvider.class.getSimpleName() + "<" + modelType.getName() + ">");
        factory.addImplementedInterface(Name.SourceName.getShortClassName(typeName));
        SourceWriter sw = factory.createSourceWriter(context, pw);

        sw.println("protected void init(){");
        sw.indent();
        final String metaAnnotationTypeName = MetaAnnotation.class.getSimpleName();
        final String annotationAttrTypeName = AnnotationAttribute.class.getSimpleName();
        final String propertyTypeName = Property.class.getSimpleName();
        // The generated init declares these locals once and reassigns them for each field.
        sw.println("List<" + metaAnnotationTypeName + "> annotations = null;");
        sw.println("List<" + annotationAttrTypeName + "> annotationAttributes = null;");
        sw.println(metaAnnotationTypeName + " annotation = null;");
        sw.println(annotationAttrTypeName + " annotationAttr = null;");
        sw.println(propertyTypeName + " property = null;");
        sw.println();
        for (JField field : modelType.getFields()) {
            Annotation[] annotations = field.getAnnotations();
            // Each field gets a fresh list, so a field without annotations still gets an empty
            // list.
            sw.println("annotations = new ArrayList<>();");
            if (annotations.length != 0) {
                for (Annotation annotation : annotations) {
                    sw.println("annotationAttributes = new ArrayList<>();");
                    // Spring's AnnotationUtils returns every attribute keyed by its name,
                    // including attributes left at their default.
                    Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(annotation);
                    for (Map.Entry<String, Object> entry : annotationAttributes.entrySet()) {
                        String attrValueStr = "null";
                        final Object attrValue = entry.getValue();
                        final Class<? extends Object> attrValueClass = attrValue.getClass();
                        if (attrValueClass.equals(String.class)) {
                            // Generator.escape escapes special characters so that the value is a
                            // valid string literal in the emitted source.
                            attrValueStr = "\"" + escape((String) attrValue) + "\"";
                        }
                        else if (attrValueClass.equals(Class.class)) {
                            // Binary names of nested classes become source names, so Outer$Inner
                            // is written as Outer.Inner.class.
                            attrValueStr = Name.getSourceNameForClass((Class) attrValue) + ".class";
                        }
                        else {
                            // Enums, numbers, booleans and arrays end up here; the attribute is
                            // left out, but its annotation is still emitted.
                            logger.log(TreeLogger.Type.WARN,
                                       String.format("Генератор метаданных может обрабатывать только атрибуты аннотации, типы которых String или Class. Тип %s не поддерживается",
                                                     attrValueClass));
                            continue;
                        }

                        sw.println("annotationAttr = new " + annotationAttrTypeName + "(\"" + entry.getKey() + "\", " + attrValueStr + ");");
                        sw.println("annotationAttributes.add(annotationAttr);");
                    }
                    sw.println("annotation = new " + metaAnnotationTypeName + "(" + Name.getSourceNameForClass(annotation.annotationType()) + ".class, annotationAttributes);");
                    sw.println("annotations.add(annotation);");
                }
            }
            // The erased type drops generics, so a List<String> field is registered as
            // java.util.List.class, and a primitive field gives, for example, int.class.
            sw.println("property = new " + propertyTypeName + "(\"" + field.getName() + "\", " + field.getType().getErasedType().getQualifiedSourceName() + ".class, annotations);");
            sw.println("addProperty(property);");
            sw.println();
        }

        sw.outdent();
        sw.println("}");
        // Commit writes the buffered source to the context, and the created class name is returned
        // for the rebind.
        sw.commit(logger);

        return factory.getCreatedClassName();
    }
}
