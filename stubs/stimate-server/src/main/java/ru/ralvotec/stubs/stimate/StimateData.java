/*
 * The Stimate server stand-in's own data (see StimateServer): configurations with their users and
 * passwords, workplaces, sections, tools and document tables, read from stimate-data.json. Users,
 * passwords and workplaces are then kept in the configuration file (StimateDrx), which the program may change.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;

public class StimateData {

    public static class Configuration {
        String name;
        /** The HTML of the workplace's start page; none when empty. */
        String startPage;
        List<User> users = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        List<Tool> tools = new ArrayList<>();
        List<Document> documents = new ArrayList<>();
        Map<String, String> dbParams = new LinkedHashMap<>();
        /** The configuration file as project~saveDBX last stored it; first written from this data. */
        transient byte[] drx;

        /** The configuration's id: its file name without the extension; image paths start with it. */
        String id() {
            return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        }

        synchronized byte[] drx() {
            if (drx == null) {
                drx = StimateDrx.write(this);
            }
            return drx;
        }

        synchronized void saveDrx(byte[] drx) {
            this.drx = drx;
        }

        /** A user as the configuration file lists it, with its password and workplaces. */
        ConnectionUser drxUser(String userName) {
            return StimateDrx.users(drx()).stream().filter(u -> u.getRussName().equals(userName)).findFirst()
                    .orElseThrow(() -> new StimateServer.StimateError("Пользователь " + userName + " не найден в конфигурации " + name));
        }

        /** The session rights of a user; a user the data doesn't describe has none. */
        User rights(String userName) {
            return users.stream().filter(u -> u.name.equals(userName)).findFirst().orElseGet(() -> {
                User user = new User();
                user.name = userName;
                return user;
            });
        }

        Document document(String id) {
            return documents.stream().filter(d -> d.id.equals(id)).findFirst()
                    .orElseThrow(() -> new StimateServer.StimateError("Документ " + id + " не найден"));
        }

        Section section(String id) {
            return sections.stream().filter(s -> s.id.equals(id)).findFirst()
                    .orElseThrow(() -> new StimateServer.StimateError("Раздел " + id + " не найден"));
        }
    }

    public static class User {
        String name;
        String password = "";
        boolean admin;
        boolean superUser;
        boolean configEnabled;
        int rights;
        List<String> workplaces = new ArrayList<>();
        /** The access token of the user's SSO (PFR) passport, if any. */
        String passport;
    }

    public static class Section {
        String id;
        String clsid;
        String name;
        String image;
        List<Tool> tools = new ArrayList<>();
        /** The ids of the section's document tables. */
        List<String> documents = new ArrayList<>();
    }

    /** A document table: its columns and its records, changed by the table protocol while the server runs. */
    public static class Document {
        String id;
        String name;
        List<String> columns = new ArrayList<>();
        List<Record> records = new ArrayList<>();

        Record record(String key) {
            return records.stream().filter(r -> r.key.equals(key)).findFirst().orElse(null);
        }

        int indexOf(String key) {
            return records.indexOf(record(key));
        }

        Record add() {
            Record record = new Record();
            int next = records.stream().mapToInt(r -> Integer.parseInt(r.key)).max().orElse(0) + 1;
            record.key = String.valueOf(next);
            records.add(record);
            return record;
        }
    }

    public static class Record {
        String key;
        List<String> values = new ArrayList<>();
    }

    public static class Tool {
        String id;
        String caption;
        String module;
        String params;
    }

    String version;
    String rootDir;
    List<Configuration> configurations = new ArrayList<>();

    Configuration configuration(String name) {
        return configurations.stream().filter(c -> c.name.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new StimateServer.StimateError("Конфигурация " + name + " не найдена"));
    }

    static StimateData load() throws IOException {
        try (InputStream in = StimateData.class.getResourceAsStream("/stimate-data.json")) {
            return StimateServer.read(in);
        }
    }
}
