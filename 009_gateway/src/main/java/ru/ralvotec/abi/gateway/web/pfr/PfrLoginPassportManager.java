/*
 * Stores a passport string per session key and reads back its user name.
 */
package ru.ralvotec.abi.gateway.web.pfr;

public interface PfrLoginPassportManager {
    void setPassport(String sessionKey, String passport);

    String getPassport(String sessionKey);

    String getPassportUserName(String sessionKey);
}
