/*
 * Turns a self-registration request into a new database login record holding the username and the
 * encoded password. The entity is returned unsaved, with no linked user and no enabled flag set,
 * so the caller must complete it and persist it.
 */
package ru.ralvotec.abi.modules.security.extensions;

import org.springframework.security.crypto.password.PasswordEncoder;

import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;

public class DbUserSelfAccountCreator implements FunctionExtension<AccountCreateRequest, UserAuthnDetailsEntity> {

    private PasswordEncoder passwordEncoder;

    public DbUserSelfAccountCreator(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public UserAuthnDetailsEntity apply(AccountCreateRequest account) {
        DbUserAuthnDetailsEntity details = new DbUserAuthnDetailsEntity();
        details.setUsername(account.getUsername());
        // Only the encoded form is stored; the raw password from the request is not kept on the
        // entity.
        details.setPassword(passwordEncoder.encode(account.getPassword()));
        return details;
    }

}
