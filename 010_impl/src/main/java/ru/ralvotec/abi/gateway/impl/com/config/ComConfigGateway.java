/*
 * Spring service that implements ConfigGateway on top of DefaultComGateway and reads or writes
 * workplace sections, section images, tool bars, grid metadata, start page, SSO and
 * personal-account data. Record operations build an RpcRequest for module "config" and token
 * "HandleRecords" with a command and its content. Other methods call invokeHandleRequestRaw
 * directly with a "module~method" target and name/value pairs, then map the binary reply onto a
 * model class. Every method that returns sections passes the RecordSet through
 * loadWorkplaceSectionsImages, which makes one extra bitmap request per record.
 */
package ru.ralvotec.abi.gateway.impl.com.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.ConfigGateway;
import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.config.model.SsoConfig;
import ru.ralvotec.abi.gateway.config.model.StartPage;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.ObjTypes;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;
import ru.ralvotec.abi.gateway.document.stiml.MenuMetadataMapper;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.common.DefaultComGateway;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.impl.com.util.TableMetadataUtils;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingConfig;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.value.providers.NodeNameValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseArray;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseReader;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.common.util.Base64;
import ru.ralvotec.common.util.IoUtils;

@Service
public class ComConfigGateway extends DefaultComGateway implements ConfigGateway {

	/**
	 * Shadows the inherited protected gson field. Methods here use this constructor-injected
	 * instance, while parameter conversion in the parent class uses the inherited field.
	 */
	private final GsonBean gson;
	private final SecurityGateway securityGateway;

	@Autowired
	public ComConfigGateway(GsonBean gson, SecurityGateway securityGateway) {
		this.gson = gson;
		this.securityGateway = securityGateway;
	}

	@DispatchGatewayRequiring
	public RecordSet createWorkplaceSection(String workplaceId, String siblingId, RecordSet recordSet) {
		// Two round trips are made. CreateRecord, with siblingId as Key, returns a record set,
		// which replaces the incoming recordSet argument. That returned set is then sent with
		// PostRecord and newRecord=1.
		RpcRequest createRequest = new RpcRequest("config", "HandleRecords")
				.addParameter("ObjType", ObjTypes.ProjectSection)
        		.setCommand(new RpcCommand("CreateRecord"))
        		.addCommandContent("Key", siblingId)
        		.addCommandContent("Group", workplaceId);
		recordSet = sendCommandsWithResultInternal(RecordSet.class, Arrays.asList(createRequest),
				"RecordSet");

		RpcRequest rpcRequest = new RpcRequest("config", "HandleRecords")
				.addParameter("ObjType", String.valueOf(ObjTypes.ProjectSection))
        		.setCommand(new RpcCommand("PostRecord"))
        		.addCommandContent("recordSet", recordSet)
        		.addCommandContent("newRecord", 1)
        		.addCommandContent("Group", workplaceId);
		
		return loadWorkplaceSectionsImages(
				sendCommandsWithResultInternal(RecordSet.class, Arrays.asList(rpcRequest),
						"RecordSet"));
	}

	@DispatchGatewayRequiring
    public RecordValue[] getComboBoxValues(RpcRequest request, String prefix) {
        List<RecordValue> recordValues = new ArrayList<>();

        // Each raw attribute of "Result" supplies one entry, with the attribute name as the
        // display text and its numeric value as the id.
        StimateBinaryResponseObject resp = StimateBinaryResponseReader.read(sendCommandInternal(request).asNode()).result();
        	
        // Matching is a case-insensitive prefix test. For example, prefix "Ab" becomes "ab" and
        // keeps "ABC". A null or empty prefix keeps every entry, and entries whose text is null
        // are skipped.
        if (prefix != null) {
        	prefix = prefix.toLowerCase();
        }
        for (Map.Entry<String, Long> rawAttr : resp.object("Result").getNode().getRawAttributes()) {
                String id = rawAttr.getValue().toString();
                String text = rawAttr.getKey();
            	if (text != null && (prefix == null || text.toLowerCase().startsWith(prefix))) {
                    recordValues.add(new RecordValue(id, text));
            	}
        }
        
        return recordValues.toArray(new RecordValue[0]);
    }
	
	@DispatchGatewayRequiring
	public StimateConfiguration getConfiguration() {
		StimateConfiguration result = new StimateConfiguration();
		// The config id is the part of the "image" attribute before the first "/", so "cfg1/pic"
		// gives "cfg1". When the attribute is missing or has no slash, the id stays unset.
		StimateBinaryResponseObject responseObject = invokeHandleRequestRaw(
				"resources~GetImage", "Handle", "161601", "Index",
				0).readBinary().result();
		String image = responseObject.hasAttr("image") ? responseObject.attr("image").string() : null;
		if (image != null) {
			int idx = image.indexOf("/");
			if (idx != -1) {
				result.setConfigId(image.substring(0, idx));
			}
		}

		// The start page counts as present only when its content is non-empty and is not
		// "<body></body>" in any letter case. A StimateResponseErrorException leaves the flag
		// false.
		try {
			StartPage startPage = getStartPage();
			if (!Strings.isNullOrEmpty(startPage.getContent()) && !"<body></body>".equalsIgnoreCase(startPage.getContent())) {
				result.setStartPagePresents(true);
			}
		} catch (StimateResponseErrorException e) {
			// start page is optional
		}
		
		// The config name comes from the security gateway's session info for the current session
		// id.
		StimateSessionInfo sessionInfo = securityGateway.getStimateSessionInfo(StimateSessionManager.getStimateSession().getId());
		result.setConfigName(sessionInfo.getConfigName());
		
		// Lazy memos mode is on only when the InitContext reply with LazyMemos=1 has a "Result"
		// attribute equal to "1".
		responseObject = invokeHandleRequestRaw("documents~InitContext",
				StimateRequestParamsBuilder.newBuilder().param("LazyMemos", "1").buildArray()).readBinary().result();
		result.setLazyMemosMode(responseObject.hasAttr("Result") && "1".equals(responseObject.attr("Result").string()));
				
		return result;
	}

	@DispatchGatewayRequiring
	public SimpleTableMetadata getMetadata(String objType) {

		RpcRequest rpcRequest = new RpcRequest("config", "HandleRecords")
				.setCommand(new RpcCommand("GetFields"))
				.addParameter("ObjType", objType);

		// Field names come from the server's "Fields" array in order, while all other metadata is
		// read from a JSON resource.
		StimateBinaryResponseArray array = StimateBinaryResponseReader.read(sendCommandInternal(rpcRequest).asNode()).result().array("Fields");
		List<String> result = StreamSupport.stream(Spliterators.spliteratorUnknownSize(array.iterator(), Spliterator.ORDERED), false)
				.map(i -> i.attr("Name").string()).collect(Collectors.toList());
		// The resource name is built from objType, so "12" gives "-gridMetadata-12.json", resolved
		// relative to the runtime class. The server field list then overwrites whatever fields the
		// file held before validation runs.
		SimpleTableMetadata metadata = gson.read(
				new StimateResponse(
						IoUtils.getClassRelatedResourceAsString(getClass(), "-gridMetadata-" + objType + ".json")))
				.result().to(SimpleTableMetadata.class);
		metadata.setFields(result.toArray(new String[0]));
		TableMetadataUtils.validate(metadata);
		return metadata;
	}


	@DispatchGatewayRequiring
	public ToolsContainer getSectionTools(String sectionId) {
		// A null sectionId fails here with NullPointerException before any server call.
		Preconditions.checkNotNull(sectionId);
		StimateResponse response = invokeHandleRequestRaw(
				"tools~GetSectionTools", "SectionID", sectionId);
		StimateBinaryResponseReader reader = StimateBinaryResponseReader.read(response.asNode()); 
		// Menu items are mapped through MenuMetadataMapper. For buttons, the hint field is filled
		// from the node name, unlike getWorkPlaceTools, which maps buttons with the default
		// mapping.
		BaseToolMetadata[] menuItems = reader.result().object("MenuBar").to(
				BaseToolMetadata[].class,
				MappingConfig.create().whenType(BaseToolMetadata.class).use(new MenuMetadataMapper()));
		BaseToolMetadata[] buttons = reader.result().object("Buttons").to(
				BaseToolMetadata[].class,
				MappingConfig.create().whenField(BaseToolMetadata.class, "hint").use(NodeNameValueProvider.get()));
		return new ToolsContainer(buttons, menuItems);
	}
	
	@DispatchGatewayRequiring
	public StartPage getStartPage() {
		return invokeHandleRequestRaw("config~StartPage").readBinary().result()
		.to(StartPage.class);
	}
	
	@DispatchGatewayRequiring
	public byte[] getWorkplaceSectionImage(String sectionId) {
		StimateResponse response = invokeHandleRequestRaw("config~GetSectionBitmap",
				"PageID", sectionId);
		// The raw node data is returned and may be null, which getSectionBitmapBase64 passes on as
		// null.
		return response.readBinary().result().getNode().getData();
	}


	@DispatchGatewayRequiring
	public RecordSet getWorkplaceSections(String[] ids, String workplaceId) {

		// The ids array reaches the server as one comma-joined string, because castTypeJE turns
		// String[] into a single string, so {"1","2"} is sent as "1,2".
		RpcRequest request = new RpcRequest("config", "HandleRecords")
				.addParameter("ObjType", ObjTypes.ProjectSection)
        		.setCommand(new RpcCommand("GetRecords"))
        		.addCommandContent("Keys", ids)
        		.addCommandContent("Group", workplaceId);

		RecordSet rs = sendCommandsWithResultInternal(RecordSet.class, Arrays.asList(request),
				"RecordSet");
		return loadWorkplaceSectionsImages(rs);
	}

	@DispatchGatewayRequiring
	public ToolsContainer getWorkPlaceTools() {

		StimateResponse response = invokeHandleRequestRaw(
				"config~GetWorkplaceTools");
		StimateBinaryResponseReader reader = StimateBinaryResponseReader.read(response.asNode());
		BaseToolMetadata[] menuItems = reader.result().object("MenuBar").to(BaseToolMetadata[].class,
						MappingConfig.create().whenType(BaseToolMetadata.class).use(new MenuMetadataMapper()));

		BaseToolMetadata[] buttons = reader.result().object("Buttons").to(BaseToolMetadata[].class);

		return new ToolsContainer(buttons, menuItems);
	}
	
	@DispatchGatewayRequiring
	public void saveWorkplaceSectionImage(String sectionId, byte[] imageData) {
		JsonObject content = new JsonObject();
		// A null image sends an empty RCDATA string, and any other image is sent Base64-encoded.
		content.addProperty("RCDATA", imageData == null ? "" : Base64.encode(imageData));

		invokeHandleRequestRaw("config~SetSectionBitmap", "PageID",
				sectionId, "content", content);
	}

	@DispatchGatewayRequiring
	public RecordSet updateWorkplaceSection(String id, String groupId, RecordSet recordSet) {
        // Unlike creation, this posts the caller's recordSet directly under "Recordkey" id,
        // without first fetching a server template.
        RpcRequest rpcRequest = new RpcRequest("config", "HandleRecords")
                .addParameter("ObjType", ObjTypes.ProjectSection)
                .setCommand(new RpcCommand("PostRecord"))
                .addCommandContent("recordSet", recordSet)
                .addCommandContent("Recordkey", id)
        		.addCommandContent("Group", groupId);
        return loadWorkplaceSectionsImages(
				sendCommandsWithResultInternal(RecordSet.class, Arrays.asList(rpcRequest),
						"RecordSet"));
	}

	@DispatchGatewayRequiring
	public SsoConfig getSsoConfig() {
		return invokeHandleRequestRaw("project~GetConfigInfo").readBinary().result().to(SsoConfig.class);
	}

	@DispatchGatewayRequiring
	@Override
	public PersonalAccount getPersonalAccountContent(String path) {
		return invokeHandleRequestRaw("config~GetPersonalAccount", "Path", path).readBinary().result()
				.to(PersonalAccount.class);
	}

	private String getSectionBitmapBase64(String sectionId) {
		byte data[] = getWorkplaceSectionImage(sectionId);
		return data != null ? Base64.encode(data) : null;
	}

	/**
	 * rs must be non-null and must have both "ID" and "Image" attributes, since indexOf returns -1
	 * for a missing one and the array access then throws. Each record costs one GetSectionBitmap
	 * call. When a bitmap exists, the Image cell becomes a RecordValue with a null id and Base64
	 * text, which castTypeJE later sends as a plain string. Records without a bitmap keep their
	 * current Image value.
	 */
	private RecordSet loadWorkplaceSectionsImages(RecordSet rs) {
		List<String> attrs = Arrays.asList(rs.getAttributes());
		int idIndex = attrs.indexOf("ID"); 
		int imageIndex = attrs.indexOf("Image"); 
		
		for (Record r : rs.getRecords()) {
			String id = r.getData()[idIndex].getText();
			String imgData = getSectionBitmapBase64(id);
			if (imgData != null) {
				r.getData()[imageIndex] = new RecordValue(null, imgData);
			}
		}
		return rs;
	}
}
