/*
 * Part of the Stimate server stand-in (see StimateServer): the electronic signatures of documents, stored per
 * object (object type and id) while the server runs. documents~GetDocSignImage gives the text a document is signed
 * as (one "column=value" line a column, cp1251); audit~saveSign keeps the signature (a detached CMS signature the
 * client made over that text in UTF-8) with that image, audit~GetObjectSigns lists them, audit~GetSignStream gives one back (or its image),
 * audit~GetObjectsDifferences compares its image with the document as it is, audit~DeleteSign drops it. A document
 * table with the column Doc$DSign holds there how many signatures the document has.
 */
package ru.ralvotec.stubs.stimate;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.Session;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateSigns implements StimateArea {

    static final String SIGN_COLUMN = "Doc$DSign";
    private static final Charset CP1251 = Charset.forName("cp1251");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /** A signature of an object: who signed it when, its description, the signed image and the signature. */
    static class Sign {
        String id;
        String objType;
        String objId;
        String time;
        String user;
        String notes;
        byte[] image;
        byte[] sign;
    }

    private final StimateServer server;
    private final AtomicInteger ids = new AtomicInteger();
    /** The signatures by id, in the order they were made. */
    private final Map<String, Sign> signs = new LinkedHashMap<>();

    StimateSigns(StimateServer server) {
        this.server = server;
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "documents~getdocsignimage": {
                Table table = server.session(request).config.table(request.params.get("DocCfgID"));
                return NodeBuilders.node("Result").data(image(table, record(table, request.params.get("DocID")))).build();
            }
            case "audit~getobjectsigns": {
                server.session(request);
                NodeBuilder result = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
                for (Sign sign : signs(request.params.get("ObjType"), request.params.get("ObjRef"))) {
                    result.nodes(NodeBuilders.node("item").attr("id", sign.id).attr("time", sign.time).attr("user", sign.user)
                            .attr("text", sign.notes == null ? "" : sign.notes));
                }
                return result.build();
            }
            case "audit~savesign":
                return saveSign(request);
            case "audit~deletesign": {
                server.session(request);
                Sign sign = sign(request.params.get("ID"));
                synchronized (signs) {
                    signs.remove(sign.id);
                }
                signed(request, sign, "Удаление подписи");
                return new Node("Result");
            }
            case "audit~getsignstream": {
                server.session(request);
                Sign sign = sign(request.params.get("ID"));
                boolean isSign = "true".equalsIgnoreCase(request.params.get("isSign")) || "1".equals(request.params.get("isSign"));
                return NodeBuilders.node("Result").data(isSign ? sign.sign : sign.image).build();
            }
            case "audit~getobjectsdifferences":
                return differences(request);
            default:
                return null;
        }
    }

    private static Record record(Table table, String key) {
        Record record = key == null ? null : table.record(key);
        if (record == null) {
            throw new StimateError("Документ " + key + " не найден");
        }
        return record;
    }

    /** The text a document is signed as: its columns and values, one "column=value" line each, the signature column left out. */
    private static byte[] image(Table table, Record record) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < table.columns.size() && i < record.values.size(); i++) {
            if (!table.columns.get(i).equals(SIGN_COLUMN)) {
                text.append(table.columns.get(i)).append('=').append(record.values.get(i)).append("\r\n");
            }
        }
        return text.toString().getBytes(CP1251);
    }

    private List<Sign> signs(String objType, String objId) {
        List<Sign> list = new ArrayList<>();
        synchronized (signs) {
            signs.values().stream().filter(s -> s.objType.equals(objType) && s.objId.equals(objId)).forEach(list::add);
        }
        return list;
    }

    private Sign sign(String id) {
        Sign sign;
        synchronized (signs) {
            sign = id == null ? null : signs.get(id);
        }
        if (sign == null) {
            throw new StimateError("Подпись " + id + " не найдена");
        }
        return sign;
    }

    private static String content(Request request, String name) {
        String value = request.content == null ? null : request.content.getAttributeFirstValue(name);
        return value == null || value.isEmpty() ? null : value;
    }

    /** ObjRef, ObjType, Notes; content objData (the signed image, Base64; the document as it is when none) and signData. */
    private Node saveSign(Request request) {
        Session session = server.session(request);
        String signData = content(request, "signData");
        if (signData == null) {
            throw new StimateError("Нет подписи");
        }
        Table table = session.config.table(request.params.get("ObjType"));
        Record record = record(table, request.params.get("ObjRef"));
        String objData = content(request, "objData");
        Sign sign = new Sign();
        sign.id = String.valueOf(ids.incrementAndGet());
        sign.objType = table.objType;
        sign.objId = record.key;
        sign.time = LocalDateTime.now().format(TIME);
        sign.user = session.user.name;
        sign.notes = request.params.get("Notes");
        sign.image = objData == null ? image(table, record) : clientImage(objData);
        sign.sign = Base64.getMimeDecoder().decode(signData);
        synchronized (signs) {
            signs.put(sign.id, sign);
        }
        signed(request, sign, "Подпись документа");
        return NodeBuilders.node("Result").attr("ID", sign.id).build();
    }

    /** A document's signatures changed: its signature column counts them, and the change is told as a record change. */
    private void signed(Request request, Sign sign, String event) {
        Table table = server.session(request).config.table(sign.objType);
        Record record = table.record(sign.objId);
        int column = table.columns.indexOf(SIGN_COLUMN);
        if (record == null) {
            return;
        }
        if (column >= 0) {
            int count = signs(sign.objType, sign.objId).size();
            record.values.set(column, count == 0 ? "" : String.valueOf(count));
        }
        server.recordsChanged(request, table, List.of(record), event);
    }

    /** ID: the signature; content objData: the image to compare (Base64), the document as it is when none. */
    private Node differences(Request request) {
        server.session(request);
        Sign sign = sign(request.params.get("ID"));
        String objData = content(request, "objData");
        Table table = server.session(request).config.table(sign.objType);
        Record record = table.record(sign.objId);
        byte[] now = objData != null ? clientImage(objData) : record == null ? new byte[0] : image(table, record);
        Map<String, String> signed = lines(sign.image);
        Map<String, String> current = lines(now);
        NodeBuilder info = NodeBuilders.node("info").flags(Node.FLAG_ARRAY);
        signed.forEach((name, value) -> {
            String value2 = current.getOrDefault(name, "");
            if (!value.equals(value2)) {
                info.nodes(NodeBuilders.node("item").attr("text", name).attr("value1", value).attr("value2", value2));
            }
        });
        current.forEach((name, value) -> {
            if (!signed.containsKey(name)) {
                info.nodes(NodeBuilders.node("item").attr("text", name).attr("value1", "").attr("value2", value));
            }
        });
        return NodeBuilders.node("Result").nodes(info).build();
    }

    /** The image the client signs: the text of documents~GetDocSignImage in UTF-8, in Base64; kept in cp1251 as that route gives it. */
    private static byte[] clientImage(String objData) {
        return new String(Base64.getMimeDecoder().decode(objData), StandardCharsets.UTF_8).getBytes(CP1251);
    }

    private static Map<String, String> lines(byte[] image) {
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : new String(image, CP1251).split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                lines.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return lines;
    }
}
