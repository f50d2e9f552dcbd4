/*
 * Authentication details that take a snapshot of the incoming request when constructed: request
 * parameters, headers, copies of the cookies, and a remote address from the servlet utility.
 * Parameters sit in a multimap that later code can read, replace or extend, for example with the
 * user's stored params during remember-me login. The authentication type and username are read
 * from it under fixed keys. userDetails is filled in later, and only from this package.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.web.ServletUtils;

public class WorkspaceWebAuthenticationDetails extends WebAuthenticationDetails {

	private static final long serialVersionUID = 1L;

    public static final String PARAM_TYPE = "type";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";

    /**
     * Taken from ServletUtils rather than from the request directly; getRemoteAddress below
     * returns this value and overrides the superclass getter.
     */
    private final String remoteAddress;
    private ListMultimap<String, String> params = ArrayListMultimap.create();
    private ListMultimap<String, String> headers = ArrayListMultimap.create();
    private List<Cookie> cookies = Collections.emptyList();
	private WorkspaceUserDetails userDetails;

    /**
     * Records IP address and session ID of the authenticating user along with the Http Servlet Request parameters.
     * @param request Incoming Http Servlet Request.
     */
    public WorkspaceWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
        
        remoteAddress = ServletUtils.getRemoteAddr(request);
        // Each parameter keeps all its values; for example, ?a=1&a=2 gives a -> [1, 2].
        for(Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
            params.putAll(e.getKey(), Arrays.asList(e.getValue()));

        // The type request attribute is used only when no type parameter was sent, and only if it
        // is a String.
        if(!params.containsKey(PARAM_TYPE)) { //тип может быть передан атрибутом запроса
            Object type = request.getAttribute(PARAM_TYPE);
            if(type instanceof String)
                params.put(PARAM_TYPE, (String)type);
        }
        
        Enumeration<String> headerNames = request.getHeaderNames();
        // getHeaderNames may return null when the container does not allow header access, in which
        // case headers stays empty.
        if(headerNames != null)
            while(headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                Enumeration<String> values = request.getHeaders(headerName);
                headers.putAll(headerName, values != null ? Collections.list(values) : Collections.emptyList());
            }
        
        // Cookies are cloned so that later changes to the request's Cookie objects do not alter
        // this snapshot; with no cookies the list stays the empty immutable list.
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
          this.cookies = Stream.of(cookies).map(c -> (Cookie)c.clone()).collect(Collectors.toList());
        }
    
    /**
     * Returns the live multimap, so changes made by callers are seen by every getter and by
     * equals.
     */
    public ListMultimap<String, String> getParams() {
      return params;
    }
    
    /**
     * Gives the first value for the name, with null passed in as the fallback for a missing name.
     */
    public String getParameter(String name) {
        return Lists.firstValue(params.get(name), null);
    }

    /**
     * Replaces all values with this one; for example, type [form, x] becomes [x].
     */
    public void setParameter(String name, String value) {
        params.replaceValues(name, Collections.singletonList(value));
    }
    
    /**
     * Guava returns a live view, empty rather than null for an unknown name.
     */
    public List<String> getParameterValues(String name) {
        return params.get(name);
    }

    public ListMultimap<String, String> getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        return Lists.firstValue(headers.get(name), null);
    }

    public List<String> getHeaderValues(String name) {
        return headers.get(name);
    }
    
    public List<Cookie> getCookies() {
        return cookies;
    }
    
    public WorkspaceUserDetails getUserDetails() {
		return userDetails;
	}
    
    /**
     * Package-private, so only code in this package attaches the resolved user details.
     */
    void setUserDetails(WorkspaceUserDetails userDetails) {
		this.userDetails = userDetails;
	}
    
    /**
     * Appends rather than replaces: a request type of "form" followed by a user param type of "x"
     * gives [form, x], and getType still returns "form".
     */
    public void addParams(ListMultimap<String, String> params) {
        this.params.putAll(params);
    }

    public String getType() {
        return getParameter(PARAM_TYPE);
    }

    public void setType(String autheticationType) {
        setParameter(PARAM_TYPE, autheticationType);
    }
    
    public String getUserName() {
      return getParameter(PARAM_USERNAME);
    }
    
    public String getRemoteAddress() {
        return remoteAddress;
    }
    
    /**
     * Combines the superclass hash with each field using the usual multiply-by-31 scheme, matching
     * the fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((cookies == null) ? 0 : cookies.hashCode());
        result = prime * result + ((headers == null) ? 0 : headers.hashCode());
        result = prime * result + ((params == null) ? 0 : params.hashCode());
        result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
        result = prime * result + ((userDetails == null) ? 0 : userDetails.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact class comparison means an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        WorkspaceWebAuthenticationDetails other = (WorkspaceWebAuthenticationDetails) obj;
        if (cookies == null) {
            if (other.cookies != null)
                return false;
        } else if (!cookies.equals(other.cookies))
            return false;
        if (headers == null) {
            if (other.headers != null)
                return false;
        } else if (!headers.equals(other.headers))
            return false;
        if (params == null) {
            if (other.params != null)
                return false;
        } else if (!params.equals(other.params))
            return false;
        if (remoteAddress == null) {
            if (other.remoteAddress != null)
                return false;
        } else if (!remoteAddress.equals(other.remoteAddress))
            return false;
        if (userDetails == null) {
            if (other.userDetails != null)
                return false;
        } else if (!userDetails.equals(other.userDetails))
            return false;
        return true;
    }
}
