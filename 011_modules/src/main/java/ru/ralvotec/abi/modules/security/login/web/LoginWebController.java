/*
 * Serves GET /login. A caller with a non-anonymous authentication is redirected to the application
 * with the query string kept. Otherwise the login page model is built: user agent, client
 * environment values, build info and a script line defining LoginPageContext. That script object
 * carries a one-time error message taken from the session. Server extensions may then amend the
 * model, and process renders it with the template name set in init. init must run before any
 * request, since login uses the injector it creates.
 */
package ru.ralvotec.abi.modules.security.login.web;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.abi.common.web.SpringEnvironmentClientInjector;
import ru.ralvotec.abi.modules.security.authn.VerbosedAuthenticationException;
import ru.ralvotec.abi.modules.security.extensions.points.SecurityServerExtensions;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.workspace.web.AbstractWorkspaceWebController;

@Controller
public class LoginWebController extends AbstractWorkspaceWebController {
	
	private static final Logger log = LoggerFactory.getLogger(LoginWebController.class);
	@Autowired
	private Extensions extensions;
	@Autowired
	private ConfigurableEnvironment env;
	/**
	 * Gson instances are thread-safe, so one is shared by all requests.
	 */
	private final Gson gson = new GsonBuilder().create();
	
	private SpringEnvironmentClientInjector environmentClientInjector;

	@RequestMapping(path = "/login", method = RequestMethod.GET)
	public ModelAndView login(HttpServletRequest request, HttpServletResponse response) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		log.debug("Checking security context...");
		// An anonymous token counts as not logged in.
		if (auth != null && !(auth instanceof AnonymousAuthenticationToken)) {
			String url = "app";
			if (!Strings.isNullOrEmpty(request.getQueryString())) {
				// Example: GET /login?lang=ru by a logged-in user gives redirect:app?lang=ru,
				// resolved relative to the login URL.
				url += "?" + request.getQueryString();
			}
			log.debug("Security context presents. Redirecting user to application url [" + url + "]");
			return new ModelAndView("redirect:" + url);
		}
		log.debug("Security context no found. Loading login module...");
		ModelAndView modelAndView = new ModelAndView();
		String userAgent = request.getHeader("user-agent");
		// A missing header becomes an empty string, so the template always receives a string.
		modelAndView.addObject("userAgent", userAgent != null ? userAgent.toLowerCase() : "");
		environmentClientInjector.inject(modelAndView);
		modelAndView.addObject("buildInfo", BuildInfo.get().asString());
		Map<String, String> context = new HashMap<>();
		// false avoids creating a session for first-time visitors.
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION) != null) {
			Throwable e = (Throwable) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
			// Removed so the error shows only once; reloading the page shows no message.
			session.removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
			String msg = e.getMessage();
			// Subclasses are tested before the generic AuthenticationException branch, so their
			// own texts win. Any other Throwable keeps its raw message from above.
			if (e instanceof AuthenticationServiceException) {
				// Replaces the exception text with a generic retry-later message.
				msg = "Внутренняя ошибка сервера при входе в систему. Повторите попытку входа позже.";
			} else if (e instanceof RememberMeAuthenticationException) {
				msg = "Ошибка восстановления сеанса: " + e.getMessage();
			} else if (e instanceof VerbosedAuthenticationException) {
				msg = e.getMessage();
			} else if (e instanceof AuthenticationException) {
				msg = "Данные для входа указаны неверно. Проверьте содержимое формы входа и повторите попытку.";
			}
			context.put("errorMsg", msg);
		}
		String contextJson = gson.toJson(context);
		// Example: no error gives "var LoginPageContext = {};". Gson escapes HTML characters such
		// as < and > in strings by default.
		modelAndView.addObject("context", "var LoginPageContext = " + contextJson + ";");
		
		// Runs after all entries above are set, so extensions can add to or replace any of them.
		extensions.group(SecurityServerExtensions.class).extendLoginPageModel(modelAndView);
		
		return process(modelAndView);
	}
	
	@PostConstruct
	private void init() {
		// properties and templateName are inherited fields; process uses templateName to pick the
		// page.
		templateName = properties.getServer().getLoginPageTemplateName();
		environmentClientInjector = new SpringEnvironmentClientInjector(env);
	}

}
