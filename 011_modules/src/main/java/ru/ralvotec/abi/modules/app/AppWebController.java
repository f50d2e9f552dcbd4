/*
 * Serves the /app page: each request builds a model holding the lower-cased user agent, the values
 * the environment injector adds, the build info string and a debug-panel flag, then passes it to
 * the inherited process method. The template name and the injector are set once in init after
 * construction, so app relies on init having run first.
 */
package ru.ralvotec.abi.modules.app;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.abi.common.web.SpringEnvironmentClientInjector;
import ru.ralvotec.workspace.web.AbstractWorkspaceWebController;

/**
 * Web controller
 *
 */
@Controller
public class AppWebController extends AbstractWorkspaceWebController {
    private static final Logger log = LoggerFactory.getLogger(AppWebController.class);

	@Autowired
	public AppWebController(ConfigurableEnvironment env) {
		super();
		this.env = env;
	}
	
	private final ConfigurableEnvironment env;
	private SpringEnvironmentClientInjector environmentClientInjector;
	
	@RequestMapping("/app")
    public ModelAndView app(HttpServletRequest request, HttpServletResponse response) {
	    log.debug("Build info = {}", BuildInfo.get().asString());

        log.debug("Checking security context...");
        
        // Only the exact string "true" turns the panel on; a missing property gives null and so
        // false, and so does "TRUE".
        boolean showDebugPanel = "true".equals(env.getProperty("debug.metrics.enabled"));
        
        ModelAndView modelAndView = new ModelAndView();
        String userAgent = request.getHeader("user-agent");
        // A request without the header gets an empty string, so the model never holds null here.
        modelAndView.addObject("userAgent", userAgent != null ? userAgent.toLowerCase() : "");
        environmentClientInjector.inject(modelAndView);
        modelAndView.addObject("buildInfo", BuildInfo.get().asString());
        modelAndView.addObject("showDebugPanel", showDebugPanel);
        return process(modelAndView);
    }
    
    /**
     * Runs after construction and injection; environmentClientInjector stays null until then, and
     * templateName comes from the inherited properties.
     */
    @PostConstruct
    private void init() {
        templateName = properties.getServer().getAppPageTemplateName();
        environmentClientInjector = new SpringEnvironmentClientInjector(env);
    }
}
