/*
 * GWT deferred-binding generator that writes a subclass of the requested type whose init method
 * builds one SiteItemDefinition per type in the type oracle annotated with SiteItem, then adds
 * each one to the inherited definitions collection. For each annotated type it may register a
 * single ClientBundle, and it generates createInstance through the type's no-argument constructor.
 * It adds an icon getter only when both a resource and an icon name are set, and it sets the
 * permission array. findModuleClassName chooses the owning module after collecting every Module
 * implementation once into the modules field, then searching the type's package and its ancestors.
 * Configuration errors are logged and end with UnableToCompleteException.
 */
package ru.ralvotec.abi.workspace.gwt.rebind.ioc;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.NotFoundException;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.dev.util.Name;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ralvotec.abi.workspace.gwt.client.Module;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemDefinition;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.StringUtils;

public class SiteItemDefinitionsGenerator extends Generator {

    /**
     * Qualified names of all types assignable to Module; filled on the first findModuleClassName
     * call and reused by later calls on this generator instance.
     */
    private List<String> modules;

    @Override
    public String generate(TreeLogger logger, GeneratorContext context,
                           String typeName) throws UnableToCompleteException {

        TypeOracle oracle = context.getTypeOracle();
        JClassType toGenerate = oracle.findType(typeName).isClass();
        String packageName = toGenerate.getPackage().getName();

        // A nested type such as Outer.Inner yields Outer_InnerImpl, placed in the same package as
        // the requested type.
        String simpleSourceName = toGenerate.getName().replace('.', '_') + "Impl";

        // Generate class source code
        PrintWriter pw = context.tryCreate(logger, packageName, simpleSourceName);
        // tryCreate gives null when this class was already created in this context, so the
        // existing name is returned without writing the source again.
        if (pw == null) {
            return packageName + "." + simpleSourceName;
        }

        ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(
                packageName, simpleSourceName);
        factory.setSuperclass(typeName);
        factory.addImport(Name.getSourceNameForClass(SiteItemDefinition.class));
        factory.addImport(Name.getSourceNameForClass(ImageResource.class));
        factory.addImport(Name.getSourceNameForClass(GWT.class));

        SourceWriter sw = factory.createSourceWriter(context, pw);

        sw.println("protected void init(){");
        sw.indent();

        // перебираем все найденные типы
        JClassType[] types = oracle.getTypes();
        // One local variable is reused for every definition, because each definition is added to
        // definitions before the next assignment.
        sw.println("SiteItemDefinition sid = null;");
        for (JClassType type : types) {
            SiteItem annotation = type.getAnnotation(SiteItem.class);
            if (annotation == null) {
                continue;
            }

            String resourceClassName = null;
            java.lang.Class<? extends ClientBundle> resourcesClass = null;
            Class<? extends ClientBundle>[] resources = annotation.resources();
            // Zero resources means no bundle and no icon, exactly one is used, and more than one
            // aborts generation.
            if (resources.length == 1) {
                resourcesClass = resources[0];
            } else if (resources.length > 1) {
                logger
                        .log(
                                TreeLogger.ERROR,
                                "В качестве ресурса может быть задан только один класс]");
                throw new UnableToCompleteException();
            }
            if (resourcesClass != null) {
                resourceClassName = resourcesClass.getName();
                // The generated guard makes several items that share a bundle class create it with
                // GWT.create only once.
                sw.println("if(!SiteItemDefinition.isResourcesRegistered(\""
                        + resourceClassName + "\")){");
                sw.println("    SiteItemDefinition.registerResources(\""
                        + resourceClassName + "\", " + "GWT.create("
                        + resourceClassName + ".class));");
                sw.println("}");
            }
            // определяем модуль, к которому относится SiteItem
            String moduleClassName = findModuleClassName(logger, context, type);
            // Annotation strings are escaped before being pasted between quotes.
            sw.println("sid = new SiteItemDefinition(\"" + escapeJavaString(annotation.value())
                    + "\", \"" + escapeJavaString(annotation.title()) + "\" , \""
                    + escapeJavaString(annotation.parentId()) + "\",\""
                    + type.getQualifiedSourceName() + "\", " + "\"" + moduleClassName + "\", "
                    + annotation.closable() + ", "
                    + annotation.disableNavigationItemCheckTokenParams() +") {");
            // new X() in generated code requires an accessible no-argument constructor on the
            // annotated type, or the generated source fails to compile.
            sw.println("    public Object createInstance() {");
            sw.println("        return new " + type.getQualifiedSourceName()
                    + "();");
            sw.println("    }");
            // The icon value is pasted as a method name on the cast bundle, so it must name a
            // method of that resource class.
            if ((resourceClassName != null)
                    && !Strings.isNullOrEmpty(annotation.icon())) {
                sw.println("    public ImageResource getIcon() {");
                sw.println("        if (!SiteItemDefinition.isResourcesRegistered(\""
                        + resourceClassName + "\")) return null;");
                sw.println("        return ((" + resourceClassName
                        + ") SiteItemDefinition.getClientBundle(\""
                        + resourceClassName + "\"))." + annotation.icon()
                        + "();");
                sw.println("    }");
            }
            sw.println("};");
            // Permissions become an array literal built by asCode.
            sw.println("sid.setPermissions(" + asCode(annotation.permissions()) + ");");
            sw.println("definitions.add(sid);");
        }

        sw.outdent();
        sw.println("}");
        // Writes the generated source to the context; until then, nothing written to sw is part of
        // the compilation.
        sw.commit(logger);

        // Return the fully-qualified name of the class generated
        return factory.getCreatedClassName();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again: a\b"c becomes a\\b\"c. No other characters are changed.
     */
    private static String escapeJavaString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Each element goes through StringUtils.doubleQuote and the results are joined with commas;
     * when Lists.isNullOrEmpty reports true, the result is new String[]{}.
     */
    private String asCode(String[] value) {
        String body = "";
        if (!Lists.isNullOrEmpty(value)){
          body = Stream.of(value)
                  .map(StringUtils::doubleQuote)
                  .collect(Collectors.joining(","));
        }
        return "new String[]{"+body+"}";
    }

    /**
     * synchronized keeps the lazy fill of modules from running twice at once; the search below
     * only reads the list.
     */
    private synchronized String findModuleClassName(TreeLogger logger, GeneratorContext context, JClassType siteItemType)
            throws UnableToCompleteException {
        if (this.modules == null) {
            modules = new LinkedList<>();

            JClassType[] types = context.getTypeOracle().getTypes();
            JClassType moduleType;
            try {
                // The Module interface must be present in the type oracle; otherwise generation
                // aborts.
                moduleType = context.getTypeOracle().getType(Module.class.getName());
            } catch (NotFoundException e) {
                logger.log(TreeLogger.ERROR, "Не найден тип интерфейса модулей [" + Module.class.getName() + "]", e);
                throw new UnableToCompleteException();
            }
            for (JClassType type : types) {
                if (type.isAssignableTo(moduleType)) {
                    modules.add(type.getQualifiedSourceName());
                }
            }
        }
        // walk up the package hierarchy until a module class is found
        String pckg = siteItemType.getPackage().getName();
        List<String> found = new ArrayList<>();
        // Walks package prefixes upward, e.g. a.b.c then a.b then a, stopping at the first level
        // with any match; matching is on a dot boundary, so sibling packages such as a.bc are not hit.
        while (!pckg.isEmpty() && found.isEmpty()) {
            for (String module : modules) {
                // A module in a subpackage also matches, so an item in a.b can be matched to
                // module a.b.c.M.
                if (module.startsWith(pckg + ".")) {
                    found.add(module);
                }
            }
            int idx = pckg.lastIndexOf(".");
            if (idx == -1) {
                pckg = "";
            } else {
                pckg = pckg.substring(0, idx);
            }
        }
        // Zero matches, or two or more at the nearest matching level, abort; for example, an item
        // in a.b.c with modules a.b.M1 and a.b.M2 reaches level a.b, finds two, and fails.
        if (found.size() != 1) {
            logger.log(TreeLogger.ERROR, "Не найден модуль для SiteItem'а [" + siteItemType.getQualifiedSourceName() + "]");
            throw new UnableToCompleteException();
        }

        return found.get(0);
    }
}
