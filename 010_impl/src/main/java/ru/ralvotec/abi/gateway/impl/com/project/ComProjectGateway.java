/*
 * Exposes project-level queries as a Spring service. Each public method sends a "project~..." or
 * "audit~..." command through the inherited invokeHandleRequestRaw, reads the binary result object
 * and maps its attributes or arrays into return values. getProjectInfo, getResourceBasePath and
 * getVersion all send "project~info" but read different parts of the answer. ping may issue a
 * second request, depending on the first answer.
 */
package ru.ralvotec.abi.gateway.impl.com.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.project.ProjectGateway;
import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.abi.gateway.project.model.StimatePingResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;

@Service
public class ComProjectGateway extends BaseComGatewayImpl implements ProjectGateway {

    @DispatchGatewayRequiring
    public List<Section> getSections() {
        StimateResponse response = invokeHandleRequestRaw("project~getsectionlist","full",1);
        StimateBinaryResponseArray sectionsArray = response.readBinary().result().array("sections");
        // Arrays.asList gives a fixed-size list backed by the mapped array, and
        // Collections.emptyList is immutable, so callers cannot add to either result.
        return sectionsArray.exists() ? Arrays.asList(sectionsArray.to(Section[].class)) : Collections.emptyList();
    }

    @DispatchGatewayRequiring
    public String getProjectInfo() {
        List<Object> requestParams = new ArrayList<>();
        requestParams.add("xml");
        requestParams.add("1");
        StimateResponse response = invokeHandleRequestRaw("project~info", requestParams.toArray());

        // Returns the whole result node rendered as formatted text instead of mapping it to a
        // model.
        return response.readBinary().result().getNode().toFormattedString();
    }

    @Override
    @DispatchGatewayRequiring
    public String getResourceBasePath() {
        StimateResponse response = invokeHandleRequestRaw("project~info");

        StimateBinaryResponseObject result = response.readBinary().result();

        // A missing rootDir yields null, and the null also skips the Linux rewrite below.
        String path = result.hasAttr("rootDir") ? result.attr("rootDir").string() : null;
        // Only when os.name equals "Linux", ignoring case. For example, "C:\Data\Proj" becomes
        // "C:/Data/Proj", then "c:/Data/Proj" (only the text before the first colon is
        // lowercased), then "~/.wine/dosdevices/c:/Data/Proj".
        if (path != null && "Linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            path = path.replace("\\","/");
            int index = path.indexOf(":");
            if (index != -1) {
                path = path.substring(0,index).toLowerCase() + path.substring(index);
            }
            path = "~/.wine/dosdevices/" + path;
        }
        return path;
    }

    @DispatchGatewayRequiring
    public StimatePingResponse ping() {
        StimatePingResponse response = new StimatePingResponse();

        StimateBinaryResponseObject result = invokeHandleRequestRaw("project~ping","smart", "1").readBinary().result();

        // "Create" maps this same result as the single notification. "Refresh" fetches the list
        // through a second command. Any other value, including a missing one, leaves the
        // notifications unset.
        String notification = result.attr("Notification").string();
        if ("Create".equalsIgnoreCase(notification)) {
            response.setNotifications(new StimateNotification[] {result.to(StimateNotification.class)});
        } else if ("Refresh".equalsIgnoreCase(notification)) {
            result = invokeHandleRequestRaw("audit~HandleNotifications","Command","list", "smart", "1").readBinary().result();
            // Without an "Items" array the notifications stay unset, not empty.
            if (result.array("Items").exists()) {
                response.setNotifications(result.array("Items").to(StimateNotification[].class));
            }
        }
        return response;
    }

    @Override
    @DispatchGatewayRequiring
    public String getVersion() {
        StimateResponse response = invokeHandleRequestRaw("project~info");
        StimateBinaryResponseObject result = response.readBinary().result();

        return result.attr("version").string();
    }
}
