/*
 * Parses the authParam request parameter as JSON into AuthData and returns null when the JSON is
 * malformed. A missing parameter also gives null, since Gson returns null for null input.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import javax.servlet.http.HttpServletRequest;

import ru.ralvotec.abi.modules.stimate.security.services.dto.AuthData;

public final class AuthDataUtils {
    private static final String AUTH_TOKEN_PARAMETER_NAME = "authParam";

    public static AuthData getAuthData(HttpServletRequest request) {
        final String authParameterValue = request.getParameter(AUTH_TOKEN_PARAMETER_NAME);
        try {
            Gson gson = new Gson();
            return gson.fromJson(authParameterValue, AuthData.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
