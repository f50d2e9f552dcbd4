/*
 * The Stimate server stand-in's own data (see StimateServer): configurations with their users and
 * passwords, workplaces, sections, tools and tables (keyed by module and object type), read from
 * stimate-data.json and the data files of the area classes, which hold their parts in the same form (a section
 * of an id already there adding to that section). Users,
 * passwords and workplaces are then kept in the configuration file (StimateDrx), which the program may change.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;

public class StimateData {

    public static class Configuration {
        String name;
        /** The HTML of the workplace's start page; none when empty. */
        String startPage;
        List<User> users = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        List<Tool> tools = new ArrayList<>();
        List<Table> tables = new ArrayList<>();
        /** The notifications of each user, until the user deletes them. */
        List<Notification> notifications = new ArrayList<>();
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

        /** The workplaces a user may enter: his own, or, for a user the file links to none, all the file's. */
        List<String> workplaces(ConnectionUser user) {
            return !user.getWorkplaces().isEmpty() ? user.getWorkplaces() : StimateDrx.users(drx()).stream()
                    .flatMap(u -> u.getWorkplaces().stream()).distinct().collect(Collectors.toList());
        }

        /** The session rights of a user; a user the data doesn't describe has none. */
        User rights(String userName) {
            return users.stream().filter(u -> u.name.equals(userName)).findFirst().orElseGet(() -> {
                User user = new User();
                user.name = userName;
                return user;
            });
        }

        /**
         * The table of a module (matched without case) and object type; the documents module opens as well the table a
         * section lists as its document type, whatever its module (the navigation's item under the section).
         */
        Table table(String module, String objType) {
            return tables.stream().filter(t -> t.module.equalsIgnoreCase(module) && t.objType.equals(objType)).findFirst()
                    .or(() -> "documents".equalsIgnoreCase(module) && Section.lists(sections, objType) ? Optional.of(table(objType)) : Optional.empty())
                    .orElseThrow(() -> new StimateServer.StimateError("Таблица " + module + "/" + objType + " не найдена"));
        }

        List<Table> tables(String module) {
            return tables.stream().filter(t -> t.module.equalsIgnoreCase(module)).collect(Collectors.toList());
        }

        /** A table named by a section's list of tables, whatever its module. */
        Table table(String objType) {
            return tables.stream().filter(t -> t.objType.equals(objType)).findFirst()
                    .orElseThrow(() -> new StimateServer.StimateError("Таблица " + objType + " не найдена"));
        }

        /** A section, or a child section of one. */
        Section section(String id) {
            Section section = Section.find(sections, id);
            if (section == null) {
                throw new StimateServer.StimateError("Раздел " + id + " не найден");
            }
            return section;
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
        /** The password has expired: the login asks for a new one (project~ChangePassword). */
        boolean passwordExpired;
    }

    public static class Section {
        String id;
        String clsid;
        String name;
        String image;
        /** The icon the configurator set (config~SetSectionBitmap), shown in place of the drawn one. */
        transient byte[] bitmap;
        List<Tool> tools = new ArrayList<>();
        /** The object types of the section's tables (a document section's document types), its first one the table it opens. */
        List<String> documents = new ArrayList<>();
        List<Report> reports = new ArrayList<>();
        /** The child sections, shown under this one. */
        List<Section> sections = new ArrayList<>();
        /** The pages of a multi-page section (pages~GetMembers). */
        List<Page> pages = new ArrayList<>();

        /** Whether a section, or a child section of one, lists the table of this object type. */
        static boolean lists(List<Section> sections, String objType) {
            return sections.stream().anyMatch(s -> s.documents.contains(objType) || lists(s.sections, objType));
        }

        static Section find(List<Section> sections, String id) {
            for (Section section : sections) {
                Section found = section.id.equals(id) ? section : find(section.sections, id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /** A report of a section's report list, or a folder of reports (items). */
    public static class Report {
        String id;
        String name;
        boolean enabled = true;
        List<Report> items = new ArrayList<>();
    }

    /** A page of a multi-page section: the view its clsid registers, over the table of its object type. */
    public static class Page {
        String clsId;
        String name;
        String objType;
    }

    /** A notification the server holds for a user. */
    public static class Notification {
        String id;
        String user;
        String title;
        String text;
        /** dd.MM.yyyy */
        String time;
        /** 1: a command run at once, 8: deleted once received, 0x10: modal. */
        int options;
        String command;
    }

    /**
     * A table of a module and object type: its columns, its records and its tree of record groups, changed by the
     * table protocol while the server runs.
     */
    public static class Table {
        String module;
        String objType;
        String name;
        List<String> columns = new ArrayList<>();
        List<Record> records = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        /** The columns whose values are icons: their index in the 16x16 icon strip. */
        List<String> imageFields = new ArrayList<>();
        /** The columns whose values are a check box's state (0, 1): sent as the value's id too. */
        List<String> stateFields = new ArrayList<>();
        /** The columns whose values are numbers: a posted value that is none is refused (StimateTables.number). */
        List<String> numberFields = new ArrayList<>();
        /** The columns whose values are sent with the record's key as their id (a calculation period's CalcRange). */
        List<String> keyFields = new ArrayList<>();
        /** The largest key given out or deleted: none is given out again, also while its record is in the recycle bin. */
        transient int lastKey;

        /** The group id and the ids of all groups under it. */
        List<String> groupAndSubgroups(String id) {
            List<String> ids = new ArrayList<>();
            Group group = group(id);
            if (group != null) {
                group.collect(ids);
            }
            return ids;
        }

        Group group(String id) {
            return Group.find(groups, id);
        }

        Record record(String key) {
            return records.stream().filter(r -> r.key.equals(key)).findFirst().orElse(null);
        }

        int indexOf(String key) {
            return records.indexOf(record(key));
        }

        Record add() {
            Record record = new Record();
            lastKey = Math.max(lastKey, records.stream().mapToInt(r -> Integer.parseInt(r.key)).max().orElse(0)) + 1;
            record.key = String.valueOf(lastKey);
            records.add(record);
            return record;
        }
    }

    public static class Record {
        String key;
        /** The id of the record's group, in a table with groups. */
        String group;
        List<String> values = new ArrayList<>();
        /** The attributes of the record's item in a record set beside its level (a calculation period's Year, Month…). */
        transient Map<String, String> attributes = new LinkedHashMap<>();
    }

    /** A record group of a table's group tree. */
    public static class Group {
        String id;
        String text;
        List<Group> groups = new ArrayList<>();

        void collect(List<String> ids) {
            ids.add(id);
            groups.forEach(g -> g.collect(ids));
        }

        static Group find(List<Group> groups, String id) {
            for (Group group : groups) {
                Group found = id.equals(group.id) ? group : find(group.groups, id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** The list that holds the group of that id. */
        static List<Group> parentList(List<Group> groups, String id) {
            for (Group group : groups) {
                if (id.equals(group.id)) {
                    return groups;
                }
                List<Group> found = parentList(group.groups, id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    public static class Tool {
        String id;
        String caption;
        String module;
        String params;
        /** The command the tool sends, module~token (its params "name=value,…"); or the path of its program. */
        String token;
        String path;
        String type;
        /** The main menu's item the tool stands under; none: the menu bar itself. */
        String menu;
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

    /**
     * Adds an area's part of the data, read from its own resource file of the same form: its sections, tools,
     * tables and users join the configuration of the same name.
     */
    void addPart(String resource) {
        StimateData part;
        try (InputStream in = StimateData.class.getResourceAsStream(resource)) {
            part = StimateServer.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Configuration partConfig : part.configurations) {
            Configuration config = configurations.stream().filter(c -> c.name.equalsIgnoreCase(partConfig.name)).findFirst().orElse(null);
            if (config == null) {
                configurations.add(partConfig);
            } else {
                config.users.addAll(partConfig.users);
                for (Section section : partConfig.sections) {
                    // a section of the same id gets the part's tables, reports, child sections and pages
                    Section existing = Section.find(config.sections, section.id);
                    if (existing == null) {
                        config.sections.add(section);
                    } else {
                        existing.documents.addAll(section.documents);
                        existing.reports.addAll(section.reports);
                        existing.sections.addAll(section.sections);
                        existing.pages.addAll(section.pages);
                        existing.tools.addAll(section.tools);
                    }
                }
                config.tools.addAll(partConfig.tools);
                config.tables.addAll(partConfig.tables);
                config.notifications.addAll(partConfig.notifications);
            }
        }
    }
}
