/*
 * Handles the certificate-signature login request: it verifies a Base64 signature parameter, maps
 * the signing certificate's stamp to a stored user record, and hands a
 * CertificateAuthenticationToken to the authentication manager. attemptAuthentication runs only
 * after requiresAuthentication accepts the request. Failures before delegation end in
 * BadCredentialsException or VerbosedAuthenticationException. The stamp goes into the token, and
 * the chosen user's name travels in its details as the "username" parameter.
 */
package ru.ralvotec.abi.modules.security.certificate.services.impl;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

import ru.ralvotec.abi.modules.security.authn.VerbosedAuthenticationException;
import ru.ralvotec.abi.modules.security.certificate.CertificateAuthenticationToken;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.certificate.util.CryptoUtils;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetailsSource;

/**
 * вход по подписи
 *
 */
public class CertificateAuthenticationProcessingFilter extends AbstractAuthenticationProcessingFilter {
    private static final Logger log = LoggerFactory.getLogger(CertificateAuthenticationProcessingFilter.class);

    /**
     * Matched as a substring of the request URI, not as a full path, so any URI containing it
     * qualifies.
     */
    public static final String FILTER_URL = "/login";
    /**
     * Used on every attempt to map a certificate stamp to candidate user records.
     */
    private CertificateUserAuthnDetailsRepository certificateAuthDetailsRepository;

    public CertificateAuthenticationProcessingFilter(String defaultFilterProcessesUrl,
                                                     CertificateUserAuthnDetailsRepository certificateAuthDetailsRepository) {
        super(defaultFilterProcessesUrl);
        this.certificateAuthDetailsRepository = certificateAuthDetailsRepository;
        setFilterProcessesUrl(defaultFilterProcessesUrl);
    }

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {
        log.debug("Attempting certificate-based authentication");

        // skey carries the Base64 signature. suser is an optional user id that is needed only when
        // one certificate is linked to several users, and it must then parse as a decimal integer.
        String sign = request.getParameter("skey");
        String userId = request.getParameter("suser");

        // A null stamp covers malformed data, a missing signer or certificate, and a signature
        // that does not verify over the fixed template.
        String certificateStamp = CryptoUtils.getCertificateStamp(sign);
        if (certificateStamp == null) throw new BadCredentialsException("Ошибка проверки подписи.");

        List<CertificateUserAuthnDetailsEntity> users = certificateAuthDetailsRepository.findByCertificateStamp(certificateStamp);
        if (users == null || users.isEmpty()) {
            throw new BadCredentialsException("Пользователь с указанным ключом ЭП не найден.");
        }
        // With several matches and no suser there is no way to choose, so the login is refused
        // rather than picking one.
        if (users.size() > 1 && Strings.isNullOrEmpty(userId)) {
            throw new BadCredentialsException("Найдено больше одного пользователя с указанным ключом ЭП.");
        }

        CertificateUserAuthnDetailsEntity certificateUserAuthnDetailsEntity;
        // Without suser, exactly one match remains here, so get(0) is that match. With suser, the
        // id must belong to one of the matches: suser=42 succeeds only if a record's user id
        // equals 42.
        if (Strings.isNullOrEmpty(userId)) {
            certificateUserAuthnDetailsEntity = users.get(0);
        } else {
            certificateUserAuthnDetailsEntity = users.stream()
                    .filter(u -> u.getUser().getId().equals(Integer.valueOf(userId)))
                    .findFirst()
                    .orElse(null);
            if (certificateUserAuthnDetailsEntity == null) {
                throw new BadCredentialsException("Пользователь с указанным ключом ЭП и идентификатором не найден.");
            }
        }
        // Checked only after a record is chosen, so a disabled record gets a message distinct from
        // the not-found cases.
        if (!certificateUserAuthnDetailsEntity.isEnabled()) {
            throw new VerbosedAuthenticationException("Администратор отключил вход по ключу ЭП. " +
                    "Воспользуйтесь другим способом входа.");
        }
        String userName = certificateUserAuthnDetailsEntity.getUser().getName();

        request.setAttribute("type", "certificate");
        CertificateAuthenticationToken token = new CertificateAuthenticationToken(certificateStamp);
        // The details are built from the request and carry the resolved user name; the provider
        // reads them back through token.getDetails().
        WorkspaceWebAuthenticationDetails details = new WorkspaceWebAuthenticationDetailsSource().buildDetails(request);
        details.setParameter("username", userName);
        token.setDetails(details);

        // The outcome, success or exception, comes from the authentication manager; the filter
        // itself grants nothing.
        return getAuthenticationManager().authenticate(token);
    }

    /**
     * Replaces URL-pattern matching: /app/login?skey=abc qualifies, while /app/login without skey
     * or with an empty skey does not.
     */
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        return request.getRequestURI().contains(FILTER_URL) && !Strings.isNullOrEmpty(request.getParameter("skey"));
    }

}
