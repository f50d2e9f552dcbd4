package ru.ralvotec.birt.spring.core;

import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import ru.ralvotec.birt.spring.SpringBirtException;

/**
 * Starts the BIRT platform and report engine once and shuts them down with the Spring context.
 * The Spring context is put into the engine's app context under "spring", where the Stimate ODA
 * driver looks for it.
 */
public class BirtEngineFactory implements FactoryBean<IReportEngine>, ApplicationContextAware, DisposableBean {
    public static final String SPRING_CONTEXT_KEY = "spring";

    private ApplicationContext applicationContext;
    private Map<String, String> defaultEmitters;
    private IReportEngine birtEngine;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Output format to emitter id, e.g. "doc" to the id of a custom Word emitter. May be null.
     */
    public void setDefaultEmitters(Map<String, String> defaultEmitters) {
        this.defaultEmitters = defaultEmitters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized IReportEngine getObject() {
        if (birtEngine == null) {
            EngineConfig config = new EngineConfig();
            config.getAppContext().put(SPRING_CONTEXT_KEY, applicationContext);
            if (defaultEmitters != null) {
                defaultEmitters.forEach(config::setDefaultEmitter);
            }
            try {
                Platform.startup(config);
            } catch (BirtException e) {
                throw new SpringBirtException("Could not start the BIRT platform", e);
            }
            IReportEngineFactory factory = (IReportEngineFactory) Platform
                    .createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
            birtEngine = factory.createReportEngine(config);
        }
        return birtEngine;
    }

    @Override
    public Class<?> getObjectType() {
        return IReportEngine.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public synchronized void destroy() {
        if (birtEngine != null) {
            birtEngine.destroy();
            birtEngine = null;
            Platform.shutdown();
        }
    }
}
