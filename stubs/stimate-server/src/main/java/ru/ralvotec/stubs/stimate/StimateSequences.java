/*
 * Part of the Stimate server stand-in (see StimateServer): the number sequences of documents (module sequence), of
 * each configuration in stimate-sequences.json: a sequence's next number (Current), when it starts again at 1 (Range:
 * 0 never, 1 each month, 2 each quarter, 3 each year, 4 after its MaxNumber) and the period of the number it last
 * gave. A document type names its sequence in the configurator's data (doccfg's table of types, Sequence), which
 * documents~GetDocumentLayout (StimateTables) sends as Sequence; a new document of the type posted without a number
 * gets the next one in its field Number (the table's column of the field's Caption), and one posted with the next
 * number takes it. sequence~SequenceGetParams, SequenceSetParams and DeleteSequence read, set and drop a sequence.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateSequences implements StimateArea {

    private static final String DOC_CFG_FIELDS = "2370";
    /** The document type's field that a sequence numbers. */
    private static final String NUMBER_FIELD = "Number";
    private static final int UP_TO_MAX_NUMBER = 4;

    /** What stimate-sequences.json holds: the sequences of each configuration. */
    static class Settings {
        List<ConfigurationSequences> configurations = new ArrayList<>();
    }

    static class ConfigurationSequences {
        String name;
        List<Sequence> sequences = new ArrayList<>();
    }

    static class Sequence {
        String name;
        int current = 1;
        int range;
        int maxNumber;
        /** The period (month, quarter or year, as the range has it) of the number it last gave; none yet. */
        String period;
    }

    private final StimateServer server;
    /** The sequences of each configuration (by its name), by name, in their order. */
    private final Map<String, Map<String, Sequence>> sequences = new ConcurrentHashMap<>();

    StimateSequences(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateSequences.class.getResourceAsStream("/stimate-sequences.json")) {
            Settings settings = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class);
            for (ConfigurationSequences config : settings.configurations) {
                Map<String, Sequence> byName = new LinkedHashMap<>();
                config.sequences.forEach(s -> byName.put(s.name, s));
                sequences.put(config.name.toLowerCase(), byName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "sequence~sequencegetparams":
                return getParams(request);
            case "sequence~sequencesetparams":
                return setParams(request);
            case "sequence~deletesequence": {
                Map<String, Sequence> list = sequences(request);
                synchronized (list) {
                    if (list.remove(name(request)) == null) {
                        throw new StimateError("Последовательность «" + name(request) + "» не найдена");
                    }
                }
                return new Node("Result");
            }
            default:
                return null;
        }
    }

    /**
     * SequenceGetParams: the sequence Name names (one it doesn't hold yet as a new one would start), or with no Name
     * the configuration's sequences (Sequences) and the first one's settings.
     */
    private Node getParams(Request request) {
        Map<String, Sequence> list = sequences(request);
        String name = request.params.get("Name");
        NodeBuilder result = NodeBuilders.node("Result");
        Sequence sequence;
        synchronized (list) {
            if (name == null || name.isEmpty()) {
                result.attr("Sequences", String.join(",", list.keySet()));
                sequence = list.isEmpty() ? null : list.values().iterator().next();
            } else {
                sequence = list.getOrDefault(name, new Sequence());
            }
            if (sequence != null) {
                result.attr("Current", String.valueOf(sequence.current)).attr("Range", String.valueOf(sequence.range))
                        .attr("MaxNumber", String.valueOf(sequence.maxNumber));
            }
        }
        return result.build();
    }

    /** SequenceSetParams: the sequence Name names (added if new) gets its next number Current, Range and MaxNumber. */
    private Node setParams(Request request) {
        Map<String, Sequence> list = sequences(request);
        String name = name(request);
        int current = number(request, "Current", "Следующий номер");
        int range = number(request, "Range", "Частота обновления");
        if (range < 0 || range > UP_TO_MAX_NUMBER) {
            throw new StimateError("Неизвестная частота обновления: " + range);
        }
        int maxNumber = range == UP_TO_MAX_NUMBER ? number(request, "MaxNumber", "Максимальный номер") : 0;
        if (range == UP_TO_MAX_NUMBER && current > maxNumber) {
            throw new StimateError("Следующий номер " + current + " больше максимального " + maxNumber);
        }
        synchronized (list) {
            Sequence sequence = list.computeIfAbsent(name, n -> new Sequence());
            sequence.name = name;
            sequence.current = current;
            sequence.range = range;
            sequence.maxNumber = maxNumber;
            sequence.period = null;
        }
        return new Node("Result");
    }

    /** A new document posted without a number gets the next of its type's sequence; one posted with that number takes it. */
    @Override
    public void recordsChanged(Request request, Table table, List<Record> records, String event) {
        if (!"Изменение записи".equals(event) || !table.module.equalsIgnoreCase("documents")) {
            return;
        }
        Configuration config = server.session(request).config;
        Record type = type(config, table);
        String sequenceName = type == null ? "" : sequenceName(config, type);
        int column = type == null ? -1 : table.columns.indexOf(numberColumn(config, type));
        if (sequenceName.isEmpty() || column < 0) {
            return;
        }
        Map<String, Sequence> list = sequences(request);
        synchronized (list) {
            Sequence sequence = list.computeIfAbsent(sequenceName, n -> new Sequence());
            sequence.name = sequenceName;
            for (Record record : records) {
                String number = record.values.get(column);
                if (number.isEmpty()) {
                    record.values.set(column, String.valueOf(next(sequence)));
                } else if (number.equals(String.valueOf(startAgain(sequence) ? 1 : sequence.current))) {
                    next(sequence);
                }
            }
        }
    }

    /** The sequence's next number, given out: it starts at 1 again in a new period of its range, or past its maximum. */
    private static int next(Sequence sequence) {
        if (startAgain(sequence)) {
            sequence.current = 1;
        }
        sequence.period = period(sequence.range);
        return sequence.current++;
    }

    private static boolean startAgain(Sequence sequence) {
        return sequence.range == UP_TO_MAX_NUMBER ? sequence.current > sequence.maxNumber
                : sequence.period != null && !sequence.period.equals(period(sequence.range));
    }

    /** Today's period of a range: its month, quarter or year; none for the ranges that follow no calendar. */
    private static String period(int range) {
        LocalDate today = LocalDate.now();
        switch (range) {
            case 1: return today.getYear() + "-" + today.getMonthValue();
            case 2: return today.getYear() + "-Q" + ((today.getMonthValue() + 2) / 3);
            case 3: return String.valueOf(today.getYear());
            default: return null;
        }
    }

    /** A document table's layout: Sequence, the sequence its type numbers its documents by. */
    static void layout(Configuration config, Table table, NodeBuilder layout) {
        Record type = type(config, table);
        if (type != null && !sequenceName(config, type).isEmpty()) {
            layout.attr("Sequence", sequenceName(config, type));
        }
    }

    /** The column a document table's type numbers by its sequence, or null. */
    static String numberColumn(Configuration config, Table table) {
        Record type = type(config, table);
        return type == null || sequenceName(config, type).isEmpty() ? null : numberColumn(config, type);
    }

    /** The document type of a document table: the record of doccfg's table of types whose Name is its object type. */
    private static Record type(Configuration config, Table table) {
        return config.tables("doccfg").stream().filter(t -> t.objType.equals("doccfg")).flatMap(t -> t.records.stream())
                .filter(r -> r.values.get(0).equals(table.objType)).findFirst().orElse(null);
    }

    private static String sequenceName(Configuration config, Record type) {
        Table types = config.table("doccfg", "doccfg");
        int column = types.columns.indexOf("Sequence");
        return column < 0 ? "" : type.values.get(column);
    }

    /** The table's column the type's Number field is shown in: the field's Caption. */
    private static String numberColumn(Configuration config, Record type) {
        Table fields = config.table("doccfg", DOC_CFG_FIELDS);
        return fields.records.stream().filter(r -> type.key.equals(r.group) && NUMBER_FIELD.equals(r.values.get(0)))
                .map(r -> r.values.get(fields.columns.indexOf("Caption"))).findFirst().orElse(null);
    }

    private Map<String, Sequence> sequences(Request request) {
        return sequences.computeIfAbsent(server.session(request).config.name.toLowerCase(), n -> new LinkedHashMap<>());
    }

    private static String name(Request request) {
        String name = request.params.get("Name");
        if (name == null || name.isEmpty()) {
            throw new StimateError("Не задано название последовательности");
        }
        return name;
    }

    private static int number(Request request, String param, String caption) {
        String value = request.params.get(param);
        if (value == null || !value.matches("-?\\d+")) {
            throw new StimateError(caption + ": не число: " + value);
        }
        return Integer.parseInt(value);
    }
}
