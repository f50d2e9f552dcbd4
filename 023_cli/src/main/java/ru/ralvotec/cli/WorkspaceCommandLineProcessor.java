/*
 * Finds command handlers and dispatches command-line arguments to them. The constructor reads a
 * "packages" list from every properties resource of the given name on the classpath. It scans
 * those packages for @Command classes and registers one option per handler, plus quite, help and
 * javaopts. process parses the arguments and prints help on a parse error or help. Otherwise it
 * creates each handler whose option is present, builds its Params and injects an Environment when
 * supported. It then calls run with the root log level set to INFO.
 */
package ru.ralvotec.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.reflections.Reflections;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.cli.annotation.Command;
import ru.ralvotec.common.logging.Slf4jUtils;
import ru.ralvotec.common.spring.boot.env.SpringBootPropertiesLoader;

public class WorkspaceCommandLineProcessor {

	/**
	 * Splits on commas, trims each entry and drops empty ones, so "a, b,," yields [a, b].
	 */
	private static final Splitter SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

	static {
		// Limits Reflections and Spring logging to ERROR, so scanning and environment loading keep
		// console output short.
		Slf4jUtils.setLoggerLevel(Reflections.class, Level.ERROR);
		Slf4jUtils.setLoggerLevel("org.springframework", Level.ERROR);
		Slf4jUtils.setLoggerLevel("ru.ralvotec.common.spring", Level.ERROR);
	}

	private final Options options = new Options();
	private final HelpFormatter helpFormatter = new HelpFormatter();
	/**
	 * Handler classes in discovery order without duplicates; process walks this list, so several
	 * matching handlers run in this order.
	 */
	private final List<Class<?>> handlerClasses = new ArrayList<>();

	public WorkspaceCommandLineProcessor() {
		this("workspace-cli.properties");
	}

	public WorkspaceCommandLineProcessor(String propertiesFileName) {

		List<String> packages = new ArrayList<>();

		try {
			// Every resource with this name is read and their packages are joined; one resource
			// lacking "packages" fails the whole constructor, while no resource at all leaves only
			// the standard options.
			Enumeration<URL> resources = ClassUtils.getDefaultClassLoader().getResources(propertiesFileName);
			for (URL resource : Collections.list(resources)) {
				try (InputStream in = resource.openStream()) {
					Properties properties = new Properties();
					properties.load(in);
					String value = properties.getProperty("packages");
					if (value != null) {
						packages.addAll(SPLITTER.splitToList(value));
					} else {
						throw new WorkspaceCommandLineException("Could not find property 'packages'.");
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the missing-property case above, is rewrapped with its
			// message only.
			throw new WorkspaceCommandLineException( //
					"Error reading configuration file: " + e.getMessage());
		}

		init(packages);
	}

	public boolean process(String[] args) {

		// The only path that returns false; every parsed command line, even one that fails,
		// returns true.
		if (args.length == 0) {
			return false;
		}

		CommandLine commandLine;
		CommandLineParser parser = new DefaultParser();
		try {
			// With stopAtNonOption true, an unknown token and everything after it become leftover
			// arguments instead of raising ParseException.
			commandLine = parser.parse(options, args, true);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			help();
			return true;
		}

		if (commandLine.hasOption("help")) {
			help();
			return true;
		}

		boolean handlerFound = false;
		for (Class<?> clazz : handlerClasses) {
			Command annotation = clazz.getAnnotation(Command.class);
			// Every handler whose long option is present runs, so "--a --b" runs both handlers in
			// discovery order.
			if (commandLine.hasOption(annotation.name())) {
				handlerFound = true;
				Logger rootLogger = null;
				Level lvl = null;
				try {
					Option[] opts = commandLine.getOptions();
					Map<String, String> params = new HashMap<>();
					List<String> optionNames = new ArrayList<>();
					for (int i = 0; i < opts.length; i++) {
						// The handler's own option is keyed by its arg name, wherever it stands.
						if (annotation.name().equals(opts[i].getLongOpt())) {
							// E.g. a handler named "install" with argName "dir": "--install /opt"
							// gives {dir=/opt}, and "install" is not added to optionNames.
							params.put(opts[i].getArgName(), opts[i].getValue());
							continue;
						}
						// Other options are keyed by short name, e.g. "-javaopts X" gives
						// javaopts=X and "-q" gives q=null.
						params.put(opts[i].getOpt(), opts[i].getValue());
						String name = !Strings.isNullOrEmpty(opts[i].getLongOpt()) //
								? opts[i].getLongOpt() //
								: opts[i].getOpt();
						// Long name when present, else short name, lowercased to match hasOption;
						// "-q" is stored as "quite", which BaseCliHandler.run checks.
						optionNames.add(name.toLowerCase());
					}
					Params handlerParams = new Params(params);
					handlerParams.setOptionNamess(optionNames);

					// A handler needs a public no-argument constructor and a public run(Params);
					// each matching option creates a new instance.
					Object handler = clazz.getConstructor().newInstance();
					ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
					// The level is changed only under Logback; the old level is saved so the
					// finally block restores it even when run fails.
					if (loggerFactory instanceof LoggerContext) {
						LoggerContext ctx = (LoggerContext) loggerFactory;
						rootLogger = ctx.getLogger("ROOT");
						lvl = rootLogger.getLevel();
						rootLogger.setLevel(Level.INFO);
					}
					tryInjectEnvironment(handler);
					clazz.getMethod("run", Params.class).invoke(handler, handlerParams);
				} catch ( //
						NoSuchMethodException | SecurityException //
						| InstantiationException //
						| IllegalAccessException //
						| IllegalArgumentException //
						| IllegalCommandLineException //
						| InvocationTargetException e) {

					// Spring rethrows these as unchecked exceptions, unwrapping
					// InvocationTargetException to the handler's own exception, so process ends
					// with it after the log level is restored.
					ReflectionUtils.handleReflectionException(e);
				} finally {
					if (rootLogger != null) {
						rootLogger.setLevel(lvl);
					}
				}
			}
		}

		if (!handlerFound) {
			System.out.println("Command not found");
			help();
		}

		return true;
	}

	private void init(List<String> packages) {

		// Packages are scanned in order; a class found in two overlapping packages is added once.
		for (String packageToScan : packages) {

			Reflections reflections = new Reflections(packageToScan);

			Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Command.class);
			for (Class<?> found : classes) {
				if (!handlerClasses.contains(found)) {
					handlerClasses.add(found);
				}
			}

			for (Class<?> clazz : classes) {
				Command annotation = clazz.getAnnotation(Command.class);

				Option.Builder builder = Option //
						.builder(Strings.isNullOrEmpty(annotation.shortName()) //
								? null //
								: annotation.shortName()) //
						.longOpt(annotation.name()) //
						.desc(annotation.description());

				// An argName makes the option take a value, optional when argIsOptional is set;
				// the value reaches the handler under that argName.
				if (!Strings.isNullOrEmpty(annotation.argName())) {
					builder.hasArg().argName(annotation.argName()) //
							.optionalArg(annotation.argIsOptional());
				}

				options.addOption(builder.build());
			}
		}

		// Fails only when packages were listed but held no handler; an empty list just leaves the
		// standard options.
		if (handlerClasses.isEmpty() && !packages.isEmpty()) {
			String packagesString = packages.toString();
			throw new WorkspaceCommandLineException( //
					"Could not find handler classes in packages: " + packagesString + ".");
		}

		addStandartOptions();
	}

	private void addStandartOptions() {

		options.addOption(Option.builder("q") //
				.longOpt("quite") //
				.desc("Execute command without output and with default answers") //
				.build());

		options.addOption(Option.builder("h") //
				.longOpt("help") //
				.desc("Print help") //
				.build());

		// Single-dash option taking one value, passed to handlers as the Params entry "javaopts".
		options.addOption(Option.builder("javaopts") //
				.desc("JVM options to be used in install option\n" // line 1
						+ "e.g. -Xms512m -Xmx1024m -Dmy.property=value") // line 2
				.hasArg() //
				.argName("javaopts") //
				.build());
	}

	private void help() {
		// The null footer means nothing is printed after the options table.
		helpFormatter.printHelp( //
				"java -jar app.war <options>", //
				"If no option specified, application will be launched.\n" //
						+ "Options:", //
				options, //
				null);
	}

	private void tryInjectEnvironment(Object obj) {
		// Only EnvironmentAware handlers get an Environment, built by a new
		// SpringBootPropertiesLoader for every handler run.
		if (obj instanceof EnvironmentAware) {
			EnvironmentAware envAware = (EnvironmentAware) obj;

			SpringBootPropertiesLoader loader = new SpringBootPropertiesLoader();
			Environment env = loader.load();

			envAware.setEnvironment(env);
		}
	}
}
