package ru.ralvotec.spring.db;

/**
 * Connection data of the database an embedded DB server publishes: its JDBC url and user name.
 */
public class EmbeddedDbServerSettings {

    private String url;
    private String userName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
