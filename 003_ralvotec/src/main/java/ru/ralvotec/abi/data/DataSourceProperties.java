package ru.ralvotec.abi.data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection settings of the primary data source ("db.*"). By default an in-process HSQLDB
 * database in the "db" folder of the working directory.
 */
@ConfigurationProperties(prefix = "db")
public class DataSourceProperties {

    private String driver = "org.hsqldb.jdbc.JDBCDriver";
    private String url = "jdbc:hsqldb:file:db/workspace";
    private String user = "SA";
    private String password = "";

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
