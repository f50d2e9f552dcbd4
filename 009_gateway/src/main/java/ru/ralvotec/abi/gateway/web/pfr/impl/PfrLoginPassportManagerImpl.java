/*
 * Keeps each session's passport text in a thread-safe in-memory map and pulls a display name out
 * of it by plain string scanning rather than a parser. A session needs a call to setPassport
 * before the getters return its data. Until then getPassport returns null and getPassportUserName
 * returns the default name.
 */
package ru.ralvotec.abi.gateway.web.pfr.impl;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.web.pfr.PfrLoginPassportManager;

@Component
public class PfrLoginPassportManagerImpl implements PfrLoginPassportManager {
    private static final String USER_NAME_TAG = "fullName";
    private static final String DEFAULT_PFR_USER_NAME = "Неопознанный пользователь";

    /**
     * Keyed by session id, so a later setPassport for the same id replaces the earlier passport.
     */
    private final Map<String, String> passportStorage;

    public PfrLoginPassportManagerImpl(){
        this.passportStorage = new ConcurrentHashMap<>();
    }

    @Override
    public void setPassport(String sessionId, String passport) {
        passportStorage.put(sessionId, passport);
    }

    @Override
    public String getPassport(String sessionId){
        return passportStorage.get(sessionId);
    }

    @Override
    public String getPassportUserName(String sessionId) {
        String passport = passportStorage.get(sessionId);
        String userName = findUserNameInPassport(passport);
        // Also covers an empty quoted value, so callers never get null or an empty name.
        if (Strings.isNullOrEmpty(userName)) {
            return DEFAULT_PFR_USER_NAME;
        } else {
            return userName;
        }
    }

    // Takes the quoted value that follows the fullName key in the passport text
    private String findUserNameInPassport(String passport) {
        if (Strings.isNullOrEmpty(passport)) {
            return DEFAULT_PFR_USER_NAME;
        }
        // Only the first occurrence of the key text is used.
        int fullNameIndex = passport.indexOf(USER_NAME_TAG);
        if (fullNameIndex == -1) {
            return DEFAULT_PFR_USER_NAME;
        }
        String fromUserNameTag = passport.substring(fullNameIndex);
        int endOfRowWithUserName = fromUserNameTag.indexOf(",");
        if (endOfRowWithUserName == -1) {
            endOfRowWithUserName = fromUserNameTag.length();
        }
        String rowWithUserName = fromUserNameTag.substring(0, endOfRowWithUserName);
        // For example, fullName":"A B" splits into fullName, :, A B, so index 2 holds the name.
        String[] arrayWithUserName = rowWithUserName.split("\"");
        return arrayWithUserName.length > 2 ? arrayWithUserName[2] : DEFAULT_PFR_USER_NAME;
    }
}
