/*
 * Edits a connection settings tree parsed by StimlParser, where each named child node holds one
 * TRS-encoded table. Each read parses a section's bytes into a TrsRecordSet, and each change is
 * serialized back through writeSection, which also raises the modified flag when the stored bytes
 * actually change. Users are linked to workplaces by (user id, workplace name) rows in the
 * workspace section. The user and workplace methods keep those links and the workplace list
 * consistent with each other. getResource serializes the whole tree back into bytes.
 */
package ru.ralvotec.abi.gateway.connection.drx;

import static java.util.stream.Collectors.toList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.connection.BinaryConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.ConnectionConfig;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigParseException;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigResource;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigValidationException;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigWriteException;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionModelIdentified;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParams;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlParser;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlWriter;
import ru.ralvotec.abi.gateway.trs.TrsParser;
import ru.ralvotec.abi.gateway.trs.TrsRecord;
import ru.ralvotec.abi.gateway.trs.TrsRecordSet;
import ru.ralvotec.abi.gateway.trs.TrsRecordValue;
import ru.ralvotec.abi.gateway.trs.TrsWriter;
import ru.ralvotec.common.shared.util.Lists;

public class DrxConnectionConfig implements ConnectionConfig {

    /**
     * Names of child nodes of root; readSection and writeSection use only the first node with the
     * given name.
     */
    private static final String SECTION_DB_PARAMS   = "ssDBParams";
    private static final String SECTION_SYS_PARAMS  = "ssSysParams";
    private static final String SECTION_WORK_SPACE  = "ssWorkSpace";
    private static final String SECTION_WORK_PLACE  = "ssWorkPlace";
    private static final String SECTION_USERS       = "ssUsers";
    private static final String SECTION_ORGANIZATIONS = "ssOrgs";

    /**
     * Set once by the constructor; writeSection replaces section bytes inside it and getResource
     * serializes it.
     */
    private Node root;
    /**
     * Becomes true when writeSection stores bytes that differ from the node's previous content,
     * and stays true until resetModified.
     */
    private boolean modified;

    /**
     * The resource is parsed at once, and an IOException from reading it propagates to the caller.
     */
    public DrxConnectionConfig(ConnectionConfigResource resource) throws IOException {
        read(resource);
    }

    @Override
    public List<ConnectionUser> getUsers() {
        List<ConnectionUser> records = getRecords(SECTION_USERS, TrsConnectionMappers::asUser);
        // Each user's workplaces are the column 1 names of workspace rows whose column 0 equals
        // the user id, in row order; a user with no rows gets an empty list.
        TrsRecordSet workspace = readSection(SECTION_WORK_SPACE);

        for (ConnectionUser user : records) {
            List<String> workplaces = workspace
                    .getRecords()
                    .stream()
                    .filter(r -> r.intValue(0) == user.getId())
                    .map(r -> r.stringValue(1))
                    .collect(toList());

            user.setWorkplaces(workplaces);
        }
        return records;
    }

    @Override
    public ConnectionUser addUser(ConnectionUser user) {
        // The name clash check runs before anything is written, so a rejected user leaves every
        // section unchanged.
        validateUser(user);
        // addRecord assigns a new id to a user that carries -1, and the same object is returned,
        // so the rows below use that assigned id.
        ConnectionUser result = addRecord(SECTION_USERS, user, TrsConnectionMappers::asRecord);
        TrsRecordSet workspace = readSection(SECTION_WORK_SPACE);
        // One (user id, workplace name) row is appended for each listed workplace.
        Lists.map(user.getWorkplaces(), w -> TrsRecord.from(TrsRecordValue.fromInt(user.getId()), TrsRecordValue.fromString(w))).forEach(workspace::addRecord);
        writeSection(SECTION_WORK_SPACE, workspace);
        return result;
    }

    @Override
    public void removeUser(int id) {
        // Drops the user's rows, then every workspace link of that user; cleanWorkplace then
        // deletes workplaces that no remaining row links to.
        removeRecords(SECTION_USERS, id);
        TrsRecordSet workspace = readSection(SECTION_WORK_SPACE);
        List<TrsRecord> toRemove = workspace
                .getRecords()
                .stream()
                .filter(r -> r.intValue(0) == id)
                .collect(toList());

        workspace.removeRecords(toRemove);
        writeSection(SECTION_WORK_SPACE, workspace);
        cleanWorkplace();
    }

    @Override
    public void updateUser(ConnectionUser user) {
        validateUser(user);
        updateRecord(SECTION_USERS, user, TrsConnectionMappers::asRecord);
        TrsRecordSet workspace = readSection(SECTION_WORK_SPACE);

        // Links to drop are this user's rows whose workplace is no longer in the user's list.
        List<TrsRecord> toRemove = workspace
                .getRecords()
                .stream()
                .filter(r -> r.intValue(0) == user.getId())
                .filter(r -> !user.getWorkplaces().contains(r.stringValue(1)))
                .collect(toList());

        // Links to add are listed workplaces that have no row for this user yet. Example: user 5
        // has rows A and B and the new list is B, C; toRemove holds A, toAdd holds C, and B is
        // left alone.
        List<TrsRecord> toAdd = user
                .getWorkplaces()
                .stream()
                .filter(w -> workspace
                                .getRecords()
                                .stream()
                                .noneMatch(r -> r.intValue(0) == user.getId() && r.stringValue(1).equals(w))
                ).map(w -> TrsRecord.from(TrsRecordValue.fromInt(user.getId()), TrsRecordValue.fromString(w)))
                .collect(toList());

        if (!toRemove.isEmpty())
            workspace.removeRecords(toRemove);

        if (!toAdd.isEmpty())
            toAdd.forEach(workspace::addRecord);

        // The workspace section is rewritten only when the link set changed, so an unchanged list
        // leaves that node and the modified flag as they were.
        if (!toRemove.isEmpty() || !toAdd.isEmpty())
            writeSection(SECTION_WORK_SPACE, workspace);
        // Dropped workplaces that no row of any user still references are deleted from the
        // workplace section. In the example above, A is removed unless another user links to it.
        toRemove.stream()
                .map(r -> r.stringValue(1))
                .distinct()
                .filter(w -> workspace.getRecords().stream().noneMatch(r -> Objects.equals(r.stringValue(1), w)))
                .collect(toList())
                .forEach(this::removeWorkplace);
    }

    @Override
    public ConnectionDbParams getDbParams() {
        TrsRecordSet readSection = readSection(SECTION_DB_PARAMS);
        // Each row of the section becomes one ConnectionDbParam, in row order.
        List<ConnectionDbParam> result = readSection
                .getRecords()
                .stream()
                .map(TrsConnectionMappers::asDbParam)
                .collect(toList());

        return new ConnectionDbParams(result);
    }

    @Override
    public void updateConnectionDbParam(ConnectionDbParam param) {
        updateRecord(SECTION_DB_PARAMS, param, TrsConnectionMappers::asRecord);
    }

    @Override
    public ConnectionConfigResource getResource() {
        // Serializes the whole tree, not only edited sections; toByteArray copies the buffer, so
        // later edits do not change the returned resource.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StimlWriter writer = new StimlWriter(out);
        try {
            writer.write(root);
        } catch (IOException e) {
            throw new ConnectionConfigWriteException("Ошибка при записи файла конфигурации в массив байт", e);
        }
        return new BinaryConnectionConfigResource(out.toByteArray());
    }

    @Override
    public ConnectionSysParams getParams() {
        TrsRecordSet readSection = readSection(SECTION_SYS_PARAMS);
        // Each row of the system parameters section becomes one ConnectionSysParam, in row order.
        List<ConnectionSysParam> result = readSection
                .getRecords()
                .stream()
                .map(TrsConnectionMappers::asParam)
                .collect(toList());

        return new ConnectionSysParams(result);
    }

    @Override
    public void updateConnectionSysParam(ConnectionSysParam param) {
        updateRecord(SECTION_SYS_PARAMS, param, TrsConnectionMappers::asRecord);
    }

    @Override
    public List<ConnectionOrganization> getOrganizations() {
    	// Organizations use the same id-in-column-0 helpers as users, but without name validation
    	// or workplace links.
    	return getRecords(SECTION_ORGANIZATIONS, TrsConnectionMappers::asOrganization);
    }

    @Override
    public ConnectionOrganization addOrganization(ConnectionOrganization organization) {
    	return addRecord(SECTION_ORGANIZATIONS, organization, TrsConnectionMappers::asRecord);
    }

    @Override
    public void updateOrganization(ConnectionOrganization organization) {
    	updateRecord(SECTION_ORGANIZATIONS, organization, TrsConnectionMappers::asRecord);
    }

    @Override
    public void removeOrganization(int id) {
    	removeRecords(SECTION_ORGANIZATIONS, id);
    }

    @Override
    public List<String> getWorkplaces() {
        // Workplace names are column 0 of the workplace section; rows with a null name are
        // skipped.
        return readSection(SECTION_WORK_PLACE)
                .getRecords()
                .stream()
                .filter(r -> r.stringValue(0) != null)
                .map(r -> r.stringValue(0))
                .collect(toList());
    }

    @Override
    public void addWorkplace(String workplace) {
        TrsRecordSet records = readSection(SECTION_WORK_PLACE);
        // The name is appended as given, so adding the same name twice yields two rows.
        records.addRecord(TrsRecord.from(TrsRecordValue.fromString(workplace)));
        writeSection(SECTION_WORK_PLACE, records);
    }

    @Override
    public void renameWorkplace(String oldName, String newName) {
        TrsRecordSet records = readSection(SECTION_WORK_PLACE);
        // Renames every non-null row equal to oldName in place before the section is written back.
        records
            .getRecords()
            .stream()
            .filter(r -> r.stringValue(0) != null)
            .filter(r -> r.stringValue(0).equals(oldName))
            .forEach(r -> r.getValues().get(0).setString(newName));
        writeSection(SECTION_WORK_PLACE, records);
        // getUsers rebuilds each list from the workspace rows, and updateUser then swaps the link
        // rows. Example: user 2 linked to A; after renaming A to B, updateUser drops (2, A) and
        // adds (2, B).
        getUsers().forEach(user -> {
            List<String> workplaces = user.getWorkplaces();
            if (workplaces.contains(oldName)) {
                workplaces.remove(oldName);
                workplaces.add(newName);
                user.setWorkplaces(workplaces);
                updateUser(user);
            }
        });
    }

    @Override
    public void removeWorkplace(String workplace) {
        TrsRecordSet records = readSection(SECTION_WORK_PLACE);
        // Matches are collected into a separate list before removal, so the record list is not
        // changed while it is being streamed.
        records
            .getRecords()
            .stream()
            .filter(r -> r.stringValue(0) != null)
            .filter(r -> r.stringValue(0).equals(workplace))
            .collect(Collectors.toList())
            .forEach(records::removeRecord);
        writeSection(SECTION_WORK_PLACE, records);
        // Users still linked to the removed workplace are updated, so their workspace rows for it
        // are dropped as well.
        getUsers().forEach(user -> {
            List<String> workplaces = user.getWorkplaces();
            if (workplaces.contains(workplace)) {
                workplaces.remove(workplace);
                user.setWorkplaces(workplaces);
                updateUser(user);
            }
        });
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void resetModified() {
        this.modified = false;
    }

    private void cleanWorkplace() {
        // Starts from every workplace name and crosses off each one found in column 1 of a
        // workspace row, returning early once every name is found. Example: workplaces A, B and C
        // with rows for A and C leave B, which is then removed.
        Set<String> workplaces = new HashSet<>(getWorkplaces());

        for (TrsRecord wr : readSection(SECTION_WORK_SPACE).getRecords()) {
            workplaces.remove(wr.stringValue(1));
            if (workplaces.isEmpty())
                return;
        }
        for (String workplace : workplaces)
            removeWorkplace(workplace);
    }

    private void read(ConnectionConfigResource resource) throws IOException {
        StimlParser stimlParser = new StimlParser();
        root = stimlParser.parse(resource.getInputStream());
    }

    /**
     * Parses the section bytes anew on every call, so the returned set is a separate copy and
     * changes reach the tree only through writeSection.
     */
    private TrsRecordSet readSection(String sectionName) {
        // Only the first node with this name is read.
        Node sectionNode = root.getNodes(sectionName).get(0);
        TrsParser trsParser = new TrsParser();
        byte[] data = sectionNode.getData();
        try {
            return trsParser.parse(new ByteArrayInputStream(data));

        } catch (IOException e) {
            throw new ConnectionConfigParseException(String.format("Ошибка при чтении секции [%s] параметров подключения", sectionName), e);
        }
    }

    private void writeSection(String sectionName, TrsRecordSet section) {
        Node sectionNode = root.getNodes(sectionName).get(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TrsWriter writer = new TrsWriter(out, section.getColumns());
        try {
            writer.write(section.getRecords());
        } catch (IOException e) {
            throw new ConnectionConfigWriteException(String.format("Ошибка при записи секции [%s] в узел параметров подключения", sectionName), e);
        }

        // The current node content is parsed and re-serialized with TrsWriter, so old and new are
        // compared in the same encoding rather than against the raw stored bytes. Rewriting an
        // unchanged section therefore leaves modified as it was.
        TrsRecordSet originalSection = readSection(sectionName);
        ByteArrayOutputStream outOriginal = new ByteArrayOutputStream();
        TrsWriter writerOriginal = new TrsWriter(outOriginal, originalSection.getColumns());
        try {
            writerOriginal.write(originalSection.getRecords());
        } catch (IOException e) {
            throw new ConnectionConfigWriteException(String.format("Ошибка при записи секции [%s] в узел параметров подключения", sectionName), e);
        }

        byte[] data = out.toByteArray();

        // The OR keeps the flag set once any earlier write changed something.
        modified = modified || !Arrays.equals(outOriginal.toByteArray(), data);
        sectionNode.setData(data);
    }

    private <T> List<T> getRecords(String section, Function<TrsRecord, T> mapper) {
        TrsRecordSet readSection = readSection(section);
        return readSection
                .getRecords()
                .stream()
                .map(mapper)
                .collect(toList());
    }

    private void removeRecords(String sectionName, int id) {
        TrsRecordSet section = readSection(sectionName);
        // Every row with this id in column 0 is removed, including duplicates; for an unknown id
        // the rows stay the same but the section is still rewritten.
        List<TrsRecord> forRemove = section
                .getRecords()
                .stream()
                .filter(e -> e.intValue(0) == id)
                .collect(toList());

        section.removeRecords(forRemove);
        writeSection(sectionName, section);
    }

    private <T extends ConnectionModelIdentified> void updateRecord(String sectionName, T model, Function<T, TrsRecord> mapper) {
        TrsRecordSet section = readSection(sectionName);
        // Only the first row with the model id is replaced, using values built by the mapper; if
        // no row matches, the section is rewritten unchanged.
        TrsRecord found = section
                .getRecords()
                .stream()
                .filter(e -> e.intValue(0) == model.getId())
                .findFirst()
                .orElse(null);

        if (found != null)
            found.setValues(mapper.apply(model).getValues());

        writeSection(sectionName, section);
    }

    private <T extends ConnectionModelIdentified> T addRecord(String sectionName, T model, Function<T, TrsRecord> mapper) {
        // -1 marks a model that has no id yet; any other id is kept as given.
        if (model.getId() == -1)
            model.setId(getNextRecordId(sectionName));
        TrsRecord record = mapper.apply(model);
        TrsRecordSet section = readSection(sectionName);
        section.addRecord(record);
        writeSection(sectionName, section);
        return model;
    }

    /**
     * Returns the largest column 0 value plus one, or 1 for an empty section. Example: ids 3 and 7
     * give 8.
     */
    private int getNextRecordId(String sectionName) {
        return readSection(sectionName)
                    .getRecords()
                    .stream()
                    .map(r -> r.intValue(0))
                    .max(Integer::compare)
                    .orElse(0)
                    + 1;
    }

    /**
     * A clash is another non-group user with the same name and a different id. Comparing ids lets
     * updateUser keep a user's own name. Example: existing user 4 is named X; adding X with id -1
     * throws, while updating user 4 as X passes.
     */
    private void validateUser(ConnectionUser user) {
        Optional<ConnectionUser> found = getRecords(SECTION_USERS, TrsConnectionMappers::asUser)
                .stream()
                .filter(r -> !r.isGroup() && Objects.equals(r.getRussName(), user.getRussName()) && r.getId() != user.getId())
                .findFirst();

        if (found.isPresent())
            throw new ConnectionConfigValidationException("Пользователь с именем [" + user.getRussName() + "] уже существует");
    }
}
