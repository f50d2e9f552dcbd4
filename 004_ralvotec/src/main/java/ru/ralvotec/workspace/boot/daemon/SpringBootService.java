package ru.ralvotec.workspace.boot.daemon;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Manifest;

/**
 * Запуск и остановка Spring Boot приложения из обёртки службы ОС (procrun, режим jvm): {@link #start(String[])}
 * вызывает main класса приложения и ждёт остановки, {@link #stop(String[])} завершает JVM, контекст Spring
 * закрывается штатным shutdown hook.
 * <p>
 * Класс приложения берётся из системного свойства {@value #MAIN_CLASS_PROPERTY}, иначе из атрибута
 * {@code Start-Class} манифеста исполняемого архива.
 */
public class SpringBootService {

	public static final String MAIN_CLASS_PROPERTY = "workspace.service.main-class";

	private static final CountDownLatch stopped = new CountDownLatch(1);

	public void start(String[] args) throws Exception {
		Class<?> mainClass = Class.forName(findMainClass());
		Method main = mainClass.getMethod("main", String[].class);
		main.invoke(null, (Object) args);

		// обёртка считает службу работающей, пока метод не вернул управление
		stopped.await();
	}

	public void stop(String[] args) throws Exception {
		stopped.countDown();
		System.exit(0);
	}

	private String findMainClass() throws Exception {
		String mainClass = System.getProperty(MAIN_CLASS_PROPERTY);
		if (mainClass != null) {
			return mainClass;
		}
		ClassLoader classLoader = SpringBootService.class.getClassLoader();
		for (URL url : Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream is = url.openStream()) {
				String startClass = new Manifest(is).getMainAttributes().getValue("Start-Class");
				if (startClass != null) {
					return startClass;
				}
			}
		}
		throw new IllegalStateException("Application class not found: set the system property " + MAIN_CLASS_PROPERTY);
	}
}
