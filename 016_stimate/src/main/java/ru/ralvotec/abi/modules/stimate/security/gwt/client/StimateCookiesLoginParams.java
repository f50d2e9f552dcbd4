/*
 * Stores the configuration, user, workplace and organization names from login in a single browser
 * cookie as a JSON object, and reads them back. getFromCookies builds an instance from that cookie
 * and falls back to an all-null instance when the cookie is absent or cannot be parsed. Callers
 * then use the setters and saveToCookies to write the current values back. Null fields are left
 * out of the JSON, so they read back as null.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client;

import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Cookies;

import java.util.Date;

public class StimateCookiesLoginParams
{
    /**
     * Cookie lifetime in milliseconds: 1000 * 365 * 24 * 60 * 60 * 10 = 315,360,000,000, which is
     * ten 365-day years with no leap days. The 1000L literal makes the product a long so it does
     * not overflow int.
     */
    private static final long TEN_YEARS = 1000L * 365 * 24 * 60 * 60 * 10;

    private static final String COOKIES_LOGIN_PARAMS = "_AbiLoginParams";
    private static final String CONFIG_NAME = "configName";
    private static final String USER_NAME = "userName";
    private static final String WORKPLACE_NAME = "workplaceName";
    private static final String ORGANIZATION_NAME = "organizationName";

    private String configName;
    private String userName;
    private String workplaceName;
    private String organizationName;

    public static StimateCookiesLoginParams getFromCookies()
    {
        String cookies = Cookies.getCookie(COOKIES_LOGIN_PARAMS);
        if (cookies == null)
        {
            return new StimateCookiesLoginParams();
        }
        try
        {
            // JsonUtils.safeEval throws IllegalArgumentException on text that isn't valid JSON,
            // and the catch below turns that into an empty instance.
            JSONObject json = new JSONObject(JsonUtils.safeEval(cookies));
            String configName = getValue(json, CONFIG_NAME);
            String userName = getValue(json, USER_NAME);
            String workplaceName = getValue(json, WORKPLACE_NAME);
            String organizationName = getValue(json, ORGANIZATION_NAME);
            return new StimateCookiesLoginParams(configName, userName, workplaceName, organizationName);
        }
        catch (IllegalArgumentException ex)
        {
            return new StimateCookiesLoginParams();
        }
    }

    private static String getValue(JSONObject json, String attribute)
    {
        // Missing keys and non-string values both give null, so a cookie such as {"userName":5}
        // leaves userName null instead of failing.
        if (json.containsKey(attribute) && json.get(attribute).isString() != null)
        {
            return json.get(attribute).isString().stringValue();
        }
        return null;
    }


    public StimateCookiesLoginParams()
    {
    }

    public StimateCookiesLoginParams(String configName, String userName, String workplaceName, String organizationName)
    {
        this.configName = configName;
        this.userName = userName;
        this.workplaceName = workplaceName;
        this.organizationName = organizationName;
    }

    public void saveToCookies()
    {
        JSONObject json = new JSONObject();
        if (configName != null){
            json.put(CONFIG_NAME, new JSONString(configName));
        }
        if (userName != null){
            json.put(USER_NAME, new JSONString(userName));
        }
        if (workplaceName != null){
            json.put(WORKPLACE_NAME, new JSONString(workplaceName));
        }
        if (organizationName != null){
            json.put(ORGANIZATION_NAME, new JSONString(organizationName));
        }
        // The expiry is computed from the current time on each save, so every write pushes the
        // cookie's end date ten years past that moment.
        Cookies.setCookie(COOKIES_LOGIN_PARAMS, json.toString(), new Date(new Date().getTime() + TEN_YEARS));
    }

    public String getConfigName()
    {
        return configName;
    }

    public void setConfigName(String configName)
    {
        this.configName = configName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getWorkplaceName()
    {
        return workplaceName;
    }

    public void setWorkplaceName(String workplaceName)
    {
        this.workplaceName = workplaceName;
    }

    public String getOrganizationName()
    {
        return organizationName;
    }

    public void setOrganizationName(String organizationName)
    {
        this.organizationName = organizationName;
    }
}
