package ru.ralvotec.abi.modules.stimate.security.services.pfr;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

import ru.ralvotec.abi.gateway.web.pfr.PfrLoginPassportManager;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationSuccessHandler;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetailsSource;

/**
 * Фильтр авторизует пользователя по паспорту ПФР, переданному в параметре запроса
 */
public class StimatePfrPassportAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

	/** тип данного аутентификатора */
	public static final String AUTHENTICATOR_TYPE = "pfr";

	private static final Logger LOG = LoggerFactory.getLogger(StimatePfrPassportAuthenticationFilter.class);

	/** Ключ атрибута запроса с типом аутентификатора */
	private static final String PARAM_TYPE = "type";

	/** Ключ для параметра запроса с паспортом */
	private static final String AUTH_TOKEN_PARAMETER_NAME = "authParam";

	/** Хранилище и связка паспортов пользователей */
	private final PfrLoginPassportManager passportManager;

	@Autowired
	public StimatePfrPassportAuthenticationFilter(AuthenticationManager authenticationManager, PfrLoginPassportManager passportManager) {
		super("/**");

		this.passportManager = passportManager;

		setAuthenticationManager(authenticationManager);
		setAuthenticationDetailsSource(new WorkspaceWebAuthenticationDetailsSource());
		setAuthenticationSuccessHandler(new WorkspaceAuthenticationSuccessHandler());
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException, IOException, ServletException {

		String sessionId = request.getSession().getId();
		String userName = passportManager.getPassportUserName(sessionId);
		UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(userName, "");
		authRequest.setDetails(new WorkspaceWebAuthenticationDetails(request));

		return this.getAuthenticationManager().authenticate(authRequest);
	}

	@Override
	protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
		// Определяем, есть ли в параметрах запроса пфр паспорт
		boolean isRequestHasPassport = request.getParameter(AUTH_TOKEN_PARAMETER_NAME) != null;
		if (isRequestHasPassport) {
			setPfrPassportToManager(request);
			request.setAttribute(PARAM_TYPE, AUTHENTICATOR_TYPE);
			// Если да, то проверяем, есть ли паспорт в кэше по ид сессии
			String sessionId = request.getSession().getId();
			String passport = passportManager.getPassport(sessionId);
			return !Strings.isNullOrEmpty(passport);
		} else {
			return false;
		}
	}

	/**
	 * Получает паспорт из параметра запроса и выставляет его в кэш по ид сессии
	 * 
	 * @param request http запрос
	 */
	private void setPfrPassportToManager(HttpServletRequest request) {
		LOG.debug("PFR Authenticate method use...");
		try {
			String pfrPassport = getPfrPassportFromUrlParameter(request);
			HttpSession httpSession = request.getSession();
			passportManager.setPassport(httpSession.getId(), pfrPassport);
			LOG.debug("PFR Authenticate session: {}", httpSession.getId());
		} catch (Exception e) {
			LOG.error("PFR Get authentication passport fail! cause: {}", e.getMessage());
		}
	}

	/**
	 * Получает паспорт из параметра запроса: AUTH_TOKEN_PARAMETER_NAME.
	 * <p>
	 * Производится декодировка данного значения из Base64
	 * 
	 * @param request http запрос
	 * @return паспорт пользователя или пустая строка, если параметра нет
	 */
	private String getPfrPassportFromUrlParameter(HttpServletRequest request) {

		String authParameterValue = request.getParameter(AUTH_TOKEN_PARAMETER_NAME);

		if (authParameterValue == null) {
			return "";
		} else {
			byte[] passportBytes = Base64.decodeBase64(authParameterValue);
			return new String(passportBytes, StandardCharsets.UTF_8);
		}
	}

}
