/*
 * A modules-manager mock returns modules that carry only an id. ModulesChangeLog builds the
 * combined change log from them, and SpringBootAwareLiquibase runs it on an in-memory HSQLDB. The
 * test then joins the login, authentication and user tables to check the admin row.
 */
package ru.ralvotec.workspace.db.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import ru.ralvotec.abi.data.config.SpringBootAwareLiquibase;
import ru.ralvotec.workspace.module.WorkspaceServerModule;
import ru.ralvotec.workspace.module.impl.WorkspaceModulesManager;

/**
 * Журналы изменений всех модулей, собранные {@link ModulesChangeLog}, выполняются на пустой базе HSQLDB так же,
 * как при старте (DataSpringConfig), и создают встроенного пользователя admin / admin.
 */
class ModulesChangeLogTest {

  @Test
  void allModulesChangeLogsRunAndCreateFirstUser() throws Exception {
    List<WorkspaceServerModule> modules = new ArrayList<>();
    for (String id : new String[] {"config", "security", "search", "log", "workspace.notifications", "stimate.common",
        "stimate.security", "stimate.config", "stimate.programs", "stimate.scheduler", "stimate.dashboard",
        "security.certificate", "security.saml", "wiki"}) {
      // The lambda is a WorkspaceServerModule, which compiles only while getId is its single
      // abstract method.
      modules.add(() -> id);
    }
    WorkspaceModulesManager modulesManager = mock(WorkspaceModulesManager.class);
    when(modulesManager.getModules()).thenReturn(modules);
    ModulesChangeLog changeLog = new ModulesChangeLog();
    changeLog.setModulesManager(modulesManager);

    JDBCDataSource dataSource = new JDBCDataSource();
    // A named in-memory database, so the later connection in this JVM sees the schema Liquibase
    // created.
    dataSource.setUrl("jdbc:hsqldb:mem:moduleschangelogtest");
    dataSource.setUser("SA");
    dataSource.setPassword("");
    SpringBootAwareLiquibase liquibase = new SpringBootAwareLiquibase();
    liquibase.setDataSource(dataSource);
    liquibase.setChangeLog(changeLog.getChangeLog());
    liquibase.setResourceLoader(new DefaultResourceLoader());
    // Runs the change log right away, as Spring would when it initialises the bean.
    liquibase.afterPropertiesSet();

    try (Connection connection = dataSource.getConnection()) {
      // Joins the DB login to its authentication details by id, then to the security user through
      // user_id.
      ResultSet rs = connection.createStatement().executeQuery("select d.password, u.id, u.enabled from db_user_authn_details d "
          + "join user_authn_details a on a.id = d.id join security_users u on u.id = a.user_id where d.username = 'admin'");
      assertTrue(rs.next());
      // The stored password is a BCrypt hash whose plain text is "admin".
      assertTrue(new BCryptPasswordEncoder().matches("admin", rs.getString(1)));
      assertEquals(1, rs.getInt(2));
      assertTrue(rs.getBoolean(3));
    }
  }
}
