package ru.ralvotec.abi.modules.security.services.impl;

import java.util.Date;

import org.springframework.security.web.authentication.rememberme.JdbcTokenRepositoryImpl;

import ru.ralvotec.abi.modules.security.services.WorkspacePersistentTokenRepository;

/**
 * Токены remember-me в таблице {@code persistent_logins} (схема {@link JdbcTokenRepositoryImpl}) с удалением
 * давно не использованных токенов.
 */
public class WorkspaceJdbcTokenRepositoryImpl extends JdbcTokenRepositoryImpl implements WorkspacePersistentTokenRepository {

  private static final String REMOVE_NOT_USED_SINCE_SQL = "delete from persistent_logins where last_used < ?";

  @Override
  public void removeTokensNotUsedSince(Date date) {
    getJdbcTemplate().update(REMOVE_NOT_USED_SINCE_SQL, date);
  }
}
