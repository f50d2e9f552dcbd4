/*
 * GWT deferred-binding generator that writes a subclass of the requested type whose fill() method
 * adds one TestViewDefinition per selected view. It reads the ssk.sandbox.include configuration
 * property as a list of name fragments. It keeps a type only if it carries one of the two TestView
 * annotations, that annotation's value is not true, and, when the list is non-empty, some fragment
 * occurs in its simple name.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.rebind;

import com.google.gwt.core.ext.BadPropertyValueException;
import com.google.gwt.core.ext.ConfigurationProperty;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.dev.util.Name;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.modules.sandbox.gwt.client.TestViewDefinition;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

public class TestsDefinitionGenerator extends Generator {

	@Override
	public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
		TypeOracle oracle = context.getTypeOracle();
		JClassType toGenerate = oracle.findType(typeName).isClass();

		String packageName = toGenerate.getPackage().getName();
		// A nested type such as Outer.Inner gives Outer_InnerImpl, a legal top-level class name in
		// the same package.
		String simpleSourceName = toGenerate.getName().replace('.', '_') + "Impl";

		// tryCreate returns null when this class has already been generated in the current
		// compile, so the existing name is returned for reuse.
		PrintWriter pw = context.tryCreate(logger, packageName, simpleSourceName);
		if (pw == null) {
			return packageName + "." + simpleSourceName;
		}

		List<String> includes = Collections.emptyList();
		try {
			ConfigurationProperty property = context.getPropertyOracle().getConfigurationProperty("ssk.sandbox.include");
			includes = property.getValues();
		} catch (BadPropertyValueException e) {
			// A missing property aborts the whole compile rather than falling back to including
			// every view.
			logger.log(TreeLogger.ERROR, "Unable to find value for 'ssk.sandbox.include'", e);
			throw new UnableToCompleteException();
		}
		
		ClassSourceFileComposerFactory factory = new ClassSourceFileComposerFactory(packageName, simpleSourceName);
		factory.setSuperclass(typeName);
		factory.addImport(Name.getSourceNameForClass(TestViewDefinition.class));
		SourceWriter sw = factory.createSourceWriter(context, pw);
		sw.println("protected void fill(){");
		sw.indent();
		JClassType[] types = oracle.getTypes();
		for (JClassType type : types) {
			TestView testView = type.getAnnotation(TestView.class);
			ru.ralvotec.abi.modules.sandbox.gwt.client.annotations.TestView clientTestView = type
					.getAnnotation(ru.ralvotec.abi.modules.sandbox.gwt.client.annotations.TestView.class);
			if (testView == null && clientTestView == null)
				continue;
			if (testView != null && testView.value())
				continue;
			if (clientTestView != null && clientTestView.value())
				continue;
			// Example: with includes ["Upload"], TestUploads is kept and TestPromptMessageBox is
			// skipped. Matching is case-sensitive substring matching.
			if (!includes.isEmpty()) {
				boolean found = false;
				for (String include : includes) {
					if (type.getSimpleSourceName().contains(include)) {
						found = true;
						break;
					}
				}
				if (!found)
					continue;
			}
			
			// The generated code expects the superclass to provide a tests collection. The simple
			// source name becomes the definition's constructor argument.
			sw.println("tests.add( new TestViewDefinition(\"" + type.getSimpleSourceName() + "\") {");
			sw.println("    public Object createInstance() {");
			// Each selected view must have an accessible no-arg constructor, or the generated
			// class fails to compile.
			sw.println("        return new " + type.getQualifiedSourceName() + "();");
			sw.println("    }");
			sw.println("});");
		}
		sw.outdent();
		sw.println("}");
		sw.commit(logger);
		return factory.getCreatedClassName();
	}
}
