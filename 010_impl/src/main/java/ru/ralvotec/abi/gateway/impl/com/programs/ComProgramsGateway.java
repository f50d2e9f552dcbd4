/*
 * Carries out program operations against the programs module of the server, from listing and
 * loading scripts to compiling, saving, running and offering completions. Most methods send a
 * "module~token" request with alternating parameter names and values, then read the binary
 * response node and take values from its attributes or its data block. Script text crosses the
 * wire in STIML ABL form, written on save and parsed on load. Compile and execute results come
 * back as attribute keys of the form Name=value, which are parsed here.
 */
package ru.ralvotec.abi.gateway.impl.com.programs;

import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramCompileErrorInfo;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.programs.utils.ProgramUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlAblParser;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlAblWriter;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlWriter;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.common.util.Base64;

@Service
public class ComProgramsGateway extends DefaultComGateway implements ProgramsGateway {

    /**
     * Возможный ответ на запрос выполнения компиляции ABL-скрипта
     */
    private static final String SUCCESS_COMPILE_RESULT = "Result=1";

    /**
     * Maps the parsed execution JSON onto DataSet in executeGetDatasetProgramWithParam.
     */
    @Autowired
    private GsonBean gson;

    @DispatchGatewayRequiring
    public List<ProgramHeader> getProgramHeaders() { // returns list of programs without scripts
        final StimateResponse response = invokeHandleRequestRaw("programs~GetObjectValues", "ObjType", ObjTypes.Program);
        // In the items object each raw attribute key is a program name and its value is the
        // numeric id, narrowed to int.
        final List<ProgramHeader> result =
                response.readBinary()
                        .result().object("items")
                        .getNode()
                        .getRawAttributes()
                        .stream()
                        .map(e -> {
                            return new ProgramHeader(e.getValue().intValue(), e.getKey());
                        }).collect(Collectors.toList());
        return result;
    }

    @DispatchGatewayRequiring
    public Program getProgram(int programId) {
        final StimateResponse response = invokeHandleRequestRaw("programs~LoadABLScript", "ProgID", programId);
        // A response with no attributes is treated as an unknown program, and the caller gets null
        // instead of an exception.
        if (response.readBinary().result().getNode().getRawAttributes().isEmpty()) return null;

        final ProgramHeader header = new ProgramHeader();
        header.setId(programId);
        header.setName(response.readBinary().result().getNode().getAttributeFirstValue("Title"));

        final Program program = new Program();
        program.setHeader(header);

        // The script body lives in the node's data bytes. When they are absent the program comes
        // back with a title but no text, and a parse failure surfaces as an unchecked exception.
        final byte[] dataBin = response.readBinary().result().getNode().getData();
        if (dataBin != null) {
            final StimlAblParser ablParser = new StimlAblParser();
            try {
                program.setText(ablParser.parse(new ByteArrayInputStream(dataBin)));
            } catch (IOException e) {
                throw new RuntimeException("Ошибка парсинга текста программы", e);
            }
        }
        return program;
    }

    @DispatchGatewayRequiring
    public ProgramCompileErrorInfo compileProgram(int programId) {
        final StimateResponse response = invokeHandleRequestRaw("programs~CompileABLScript", "ProgID", programId);
        final List<Map.Entry<String, Long>> result = response.readBinary().result().getNode().getRawAttributes();

        // Three reply shapes are accepted: one attribute for success or a bare error, two for an
        // error with only an end position, and three for an error with start and end positions.
        // Any other count raises GatewayException, and so does a single attribute that is neither
        // "Result=1" nor starts with "Error=".
        if (result.size() != 3 && result.size() != 2) {
            if (result.size() == 1) {
                if (result.get(0).getKey().equals(SUCCESS_COMPILE_RESULT)) {
                    // Null means the script compiled without errors.
                    return null;
                } else if (result.get(0).getKey().startsWith("Error=")) {
                    final ProgramCompileErrorInfo error = new ProgramCompileErrorInfo();
                    error.setMessage(result.get(0).getKey());
                    return error;
                }
            }
            throw new GatewayException("Ошибка при выполнении запроса компиляции программы");
        }

        final ProgramCompileErrorInfo info = new ProgramCompileErrorInfo();
        info.setMessage(result.get(0).getKey());
        // With only an end position, the start is filled with an anchor built from zeros rather
        // than left null.
        if (result.size() == 2) {
            info.setStartPos(new ProgramCompileErrorInfo.Anchor(0, 0));
            info.setEndPos(parsePosition("EndPos", result.get(1)));
        } else {
            info.setStartPos(parsePosition("StartPos", result.get(1)));
            info.setEndPos(parsePosition("EndPos", result.get(2)));
        }
        return info;
    }

    /**
     * Reads a key such as "StartPos=17" together with its value: the text after "=" gives position
     * 17 and the attribute value gives the line. The key must contain the expected name and split
     * into exactly two parts, otherwise GatewayException is thrown. A non-numeric position throws
     * NumberFormatException instead.
     */
    private ProgramCompileErrorInfo.Anchor parsePosition(String posName, Map.Entry<String, Long> posData) {
        final String key = posData.getKey();
        if (key.contains(posName)) {
            final String[] pos = key.split("=");
            if (pos.length == 2) {
                final ProgramCompileErrorInfo.Anchor codePositon = new ProgramCompileErrorInfo.Anchor();
                codePositon.setPos(Long.valueOf(pos[1]).intValue());
                codePositon.setLine(posData.getValue().intValue());
                return codePositon;
            }
        }
        throw new GatewayException("Ошибка при выполнении запроса компиляции программы. Неизвестный формат ошибки");
    }

    @DispatchGatewayRequiring
    public Program saveProgram(Program program) {
        // The text is serialized in ABL form first, and those bytes are later sent Base64-encoded
        // under RCDATA inside the content object.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StimlAblWriter writer = new StimlAblWriter(out);
        try {
            writer.write(program.getText());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final byte[] ablBytes = out.toByteArray();
        final int programId = program.getHeader().getId();
        // A missing name is sent as an empty title, both as the Title parameter and inside the
        // content.
        final String programName = program.getHeader().getName() != null ?
                program.getHeader().getName() :
                "";

        final JsonObject content = new JsonObject();
        content.add("title", new JsonPrimitive(programName));
        content.add("result", new JsonPrimitive(1));
        content.add("x", new JsonPrimitive("0"));
        content.add("y", new JsonPrimitive("0"));
        content.add("modified", new JsonPrimitive(1));
        content.addProperty("RCDATA", Base64.encode(ablBytes));

        final StimateResponse response = invokeHandleRequestRaw("programs~SaveABLScript", "ProgId", programId, "Title", programName, "TextHash", ProgramUtils.ablTextHash(program.getText()), "content", content);
        response.readBinary().result().getNode();

        // The program is reloaded rather than returned as passed in, so the caller sees the stored
        // title and text. The result can be null when the load response is empty.
        return getProgram(programId);
    }

    @DispatchGatewayRequiring
    public DataSet executeGetDatasetProgram(int programId) {
        return executeGetDatasetProgramWithParam(programId, null);
    }

    @DispatchGatewayRequiring
    public void executeProgram(int id) {
        invokeHandleRequestRaw("programs~ExecABLProgram", "ProgId", id);
    }

    @DispatchGatewayRequiring
    public DataSet executeGetDatasetProgramWithParam(int programId, String param) {
        StimateResponse response;
        // A parameter string travels as Params inside a CONTENT object, and without one the call
        // carries only the program id.
        if (param != null) {
            final JsonObject content = new JsonObject();
            content.add("Params", new JsonPrimitive(param));
            response = invokeHandleRequestRaw("programs~ExecABLProgram", "ProgId", programId, "CONTENT", content);
        } else {
            response = invokeHandleRequestRaw("programs~ExecABLProgram", "ProgId", programId);
        }

        final List<Map.Entry<String, Long>> rawAttributes = response.readBinary().result().getNode().getRawAttributes();
        // Only the first attribute is examined. Its key must start with "Result=" and the rest
        // must be a JSON object, so a key of Result={"name":"A"} becomes {"header":"A"} before
        // Gson maps it. Any other shape ends in GatewayException.
        if (!rawAttributes.isEmpty()) {
            String json = rawAttributes.get(0).getKey();
            if (json.startsWith("Result=")) {
                json = json.substring("Result=".length(), json.length());
                final JsonParser parser = new JsonParser();
                final JsonObject jo = parser.parse(json).getAsJsonObject();
                prepair(jo);
                return gson.fromJson(jo, DataSet.class);
            }
        }
        throw new GatewayException("Ошибка получения данных по программе [" + programId + "]. " + "Неизвестный формат результата");
    }

    // Recursively renames every "name" property to "header"
    private void prepair(JsonElement je) {
        if (je.isJsonObject()) {
            final JsonObject jo = (JsonObject) je;
            // The entries are copied first because removing and adding members while iterating the
            // live entry set would break the loop. A renamed member moves to the end of the
            // object, and it replaces any existing "header". Values are recursed into whether or
            // not their key was renamed.
            for (Map.Entry<String, JsonElement> entry : new LinkedHashSet<>(jo.entrySet())) {
                final String name = entry.getKey();
                final JsonElement value = entry.getValue();
                if ("name".equals(name)) {
                    jo.remove(name);
                    jo.add("header", value);
                }
                prepair(value);
            }
        } else if (je.isJsonArray()) {
            for (JsonElement item : (JsonArray) je) {
                prepair(item);
            }
        }
    }

    @DispatchGatewayRequiring
    public int generateProgramKey() {
        final StimateResponse response = invokeHandleRequestRaw("programs~GenerateProgramKey");
        // The new id comes back as the ProgID attribute, and a missing or non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(response.readBinary().result().getNode().getAttributeFirstValue("ProgID"));
    }

    @DispatchGatewayRequiring
    public Program createProgram(final int newId, final String fieldName, final ProgramFieldContext context) {
        // The context's module and token choose the server handler that builds the program, so
        // both must be present, and a null raises NullPointerException.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getModule());
        Preconditions.checkNotNull(context.getToken());
        final RpcRequest rpcRequest = new RpcRequest(context.getModule(), context.getToken());
        rpcRequest.addParameter("FieldName", fieldName);
        // FieldName is sent first, then every context parameter as a string pair. A null parameter
        // map adds none.
        if (context.getParameters() != null)
            for (Map.Entry<String, String> entry : context.getParameters().entrySet())
                rpcRequest.addParameter(entry.getKey(), entry.getValue());
        final StimateResponse response = sendCommandInternal(rpcRequest);
        final String text = response.readBinary().result().getNode().getAttributeFirstValue("Text");
        final String title = response.readBinary().result().getNode().getAttributeFirstValue("Title");
        // The id is not issued by the server here: the caller's newId is paired with the returned
        // Title and Text.
        return new Program(new ProgramHeader(newId, title), text);
    }

    @DispatchGatewayRequiring
    public String[] getScriptAutoCompletion(String textBefore, String currentWord) {
        // Line feeds in the preceding text are widened to CR LF before sending, and a null
        // textBefore throws NullPointerException.
        textBefore = textBefore.replaceAll("\n", "\r\n");
        Node result = new Node("Result");
        Node textBeforeNode = new Node("TextBefore");
        textBeforeNode.setContent(textBefore);
        Node currendWordNode = new Node("CurrentWord");
        currendWordNode.setContent(currentWord);
        // Both values become child nodes of a Result node written as STIML, and that is sent
        // Base64-encoded under RCDATA with List set to "1".
        result.addNodes(Arrays.asList(textBeforeNode, currendWordNode));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StimlWriter writer = new StimlWriter(out);
        try {
            writer.write(result);
        } catch (IOException e) {
            throw new GatewayException(e);
        }
        final StimateResponse response = invokeHandleRequestRaw("programs~GetABLScriptPrompt", "List", "1",
                "RCDATA", Base64.encode(out.toByteArray()));
        // Each attribute key of the reply is one suggestion. The values are discarded, and the
        // order is the iteration order of the attribute map.
        final List<String> resultList =
                response.readBinary().result().getNode().getAttributes().entrySet().
                        stream().
                        map(e1 -> e1.getKey()).
                        collect(Collectors.toList());
        return resultList.toArray(new String[0]);
    }
}
