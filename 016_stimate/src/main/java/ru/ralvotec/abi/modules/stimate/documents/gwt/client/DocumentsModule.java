/*
 * Builds this workspace module's navigation tree from the Stimate section list and opens document
 * and report entries as closable tabs. doLoad fetches the sections over REST, or uses an empty
 * list when there is no Stimate session, and stores them in the shared sections field.
 * contributeNavigation then walks that list recursively, adding section, reference-book,
 * document-group, document and report items. initialize registers a view factory and two content
 * providers; those providers rebuild tab ids and site items from the token parameters and data
 * keys that the navigation code attached to each item.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Strings;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;
import org.jboss.errai.ioc.client.container.SyncBeanDef;
import org.jboss.errai.ioc.client.container.SyncBeanManager;

import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.gateway.common.model.ReportType;
import ru.ralvotec.abi.gateway.core.model.DocumentType;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.messaging.gwt.client.MessagingClientService;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging.DocumentsMessagingConfigurer;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.navigation.handler.DocumentsBeforeNavigationHandler;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.SectionImages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.StimateDocumentsImages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.ProjectRest;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.RefBooksModule;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.ReportSiteItem;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;

@EntryPoint
public class DocumentsModule extends BaseModule {
	public static final String MODULE_ID = "stimate.documents";
	public static final String VIEW_DOCUMENT = "document";
	/**
	 * The module class name in the key keeps it apart from data keys set on the same
	 * NavigationItem by other modules; the document content provider reads the DocumentType back
	 * with it.
	 */
	private static final String DOCUMENT_TYPE_DATA_KEY = DocumentsModule.class.getName() + ".document";
	private static final String REPORT_TYPE_DATA_KEY = DocumentsModule.class.getName() + ".report";
	private static final String VIEW_REPORT = "report";
	/**
	 * Titles of the grouping nodes shown in the tree; the "root" view ids of their tokens are
	 * built separately.
	 */
	private static final String DOCUMENTS_GROUP_NAME = "Документы";
	private static final String REPORTS_GROUP_NAME = "Отчеты";

	/**
	 * Filled only by doLoad or Loader, so doLoad must finish before contributeNavigation walks
	 * this list.
	 */
	private List<Section> sections;
	/**
	 * Counters that make group item ids unique; each id generator increments first, so the first
	 * id ends in 1.
	 */
	private int reportsGroupId = 0;
	private int documentsGroupId = 0;
	
	@Inject
	private SyncBeanManager beanManager;
	
	@Inject
	private MessagingClientService messagingService;

	@Override
	public void contributeNavigation(final MappedContribution<String, NavigationItem> contribution) {
		// Only the reports counter restarts, so report group ids repeat identically on every
		// contribution while document group ids keep growing across calls.
		reportsGroupId = 0;
		visitSections("root", sections, contribution);
	}

	@Override
	public String getId() {
		return MODULE_ID;
	}

	@Override
	public void initialize() {
		// Any view configured with this class id becomes a DocumentsView that loads its own data
		// for the configured object type and section.
		StimateViewRegister.register("{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}", (viewConfig) -> {
			return new DocumentsView(
					new DocumentViewSettingsBuilder()
						.objType(viewConfig.getObjType())
						.sectionId(viewConfig.getSection().getId())
						.selfLoad()
						.build()
			);
		});

		ContentService contentService = ServicesRegistry.get(ContentService.class);
		contentService.registerContentProvider(getId(), VIEW_DOCUMENT, new ContentService.ContentProvider() {
			@Override
			public SiteItem createSiteItem(NavigationItem navigationItem) {
				// The same id is computed by getContentViewId, so item creation and id lookup
				// always agree.
				final String viewId = getContentViewId(navigationItem);
				Section section = (Section)navigationItem.getData("stimate.section");
				DocumentType documentType = (DocumentType)navigationItem.getData(DOCUMENT_TYPE_DATA_KEY);

				DocumentSiteItem documentSiteItem = new DocumentSiteItem(viewId, navigationItem.getTitle(), documentType, section);
				ImageResource icon = null;
				if (navigationItem.getIcon() != null) {
					icon = navigationItem.getIcon();
				} else {
					// Sections with their own image keep it; otherwise the generic table icon is
					// used.
					icon = StimateDocumentsImages.INSTANCE.table();
				}
				documentSiteItem.setIcon(icon);
				documentSiteItem.setClosable(true);
				documentSiteItem.setNavigationItem(navigationItem);
				return documentSiteItem;
			}

			@Override
			public String getContentViewId(NavigationItem navigationItem) {
				Token token = navigationItem.getToken();
				Map<String, String> params = token.getParams();
				String id = params.get("id");
				String sectionId = params.get("sectionId");
				// For sectionId 5 and id 12 this yields "section[5]document[12]", so equal
				// document ids in different sections get different view ids.
				String viewId = "section[" + sectionId + "]" + VIEW_DOCUMENT + "[" + id + "]";
				return viewId;
			}
		});

		contentService.registerContentProvider(getId(), VIEW_REPORT, new ContentService.ContentProvider() {
			@Override
			public SiteItem createSiteItem(NavigationItem navigationItem) {
				final String viewId = getContentViewId(navigationItem);
				Section section = (Section)navigationItem.getData("stimate.section");
				ReportType repType = (ReportType)navigationItem.getData(REPORT_TYPE_DATA_KEY);

				ReportSiteItem reportSiteItem = new ReportSiteItem(viewId, navigationItem.getTitle(), repType, section);
				// Unlike documents, reports always get the text icon, ignoring any icon on the
				// navigation item.
				reportSiteItem.setIcon(StimateDocumentsImages.INSTANCE.text());
				reportSiteItem.setClosable(true);
				reportSiteItem.setNavigationItem(navigationItem);
				return reportSiteItem;
			}

			@Override
			public String getContentViewId(NavigationItem navigationItem) {
				Token token = navigationItem.getToken();
				Map<String, String> params = token.getParams();
				String id = params.get("id");
				String sectionId = params.get("sectionId");
				// Same scheme as documents with "report" in place of "document", for example
				// "section[5]report[12]".
				String viewId = "section[" + sectionId + "]" + VIEW_REPORT + "[" + id + "]";
				return viewId;
			}
		});
		
		Navigation.addBeforeNavigationHandler(new DocumentsBeforeNavigationHandler());
		
		new DocumentsMessagingConfigurer(messagingService).configure();
	}

	@Override
	protected void doLoad(final AsyncCallback<Void> callback) {
		// Without a Stimate session nothing is fetched; the empty list makes later navigation
		// contribution add no items, and loading reports success at once.
		if (!StimateClientInfo.hasStimateSession()) {
			sections = new ArrayList<>();
			callback.onSuccess(null);
			return;
		}
		new Loader(callback).load();
	}

	private void contributeDocumentsInfo(Section section, NavigationItem sectionNavItem, MappedContribution<String, NavigationItem> contribution) {
		DocumentType[] docsInfo = section.getDocuments();
		if (docsInfo == null) {
			return;
		}
		// A section with exactly one document, no subsections and no view provider that accepts it
		// opens that document directly instead of getting a child entry. This branch also
		// requires read permission for the document.
		if (docsInfo.length == 1 && (section.getSections() == null || section.getSections().length == 0) && !hasSectionProvider(section)
				&& ClientSecurity.get().hasPermissions(StimatePermissions.read(docsInfo[0].getDocCfgId()))) {
			// The section item itself gets the document token and data, so selecting the section
			// opens its only document with no child entry.
			sectionNavItem.setToken(new Token(getId(), VIEW_DOCUMENT, "id", docsInfo[0].getDocCfgId().toString(), "sectionId", section.getId().toString()));
			// Inside this branch a section's own image is kept; only imageless sections get the
			// table icon.
			if (com.google.common.base.Strings.isNullOrEmpty(section.getImage())) {
				sectionNavItem.setIcon(StimateDocumentsImages.INSTANCE.table());
			}
			sectionNavItem.setData(DOCUMENT_TYPE_DATA_KEY, docsInfo[0]);
		} else {
			// Documents are nested by their depth; the stack holds the current chain of parents
			Stack<DocumentType> deep = new Stack<DocumentType>();
			for (DocumentType doc : docsInfo) {
				if (!ClientSecurity.get().hasPermissions(StimatePermissions.read(doc.getDocCfgId()))) {
					// A document the user cannot read is skipped without touching the stack, so
					// its deeper children attach to the nearest visible ancestor.
					continue;
				}
				NavigationItem item = new NavigationItem("stimate.section." + section.getId().toString() + ".documentType." + doc.getDocCfgId(), doc.getName());
				item.setToken(new Token(getId(), VIEW_DOCUMENT, "id", doc.getDocCfgId().toString(), "sectionId", section.getId().toString()));
				item.setIcon(StimateDocumentsImages.INSTANCE.table());
				item.setData("stimate.section", section);
				item.setData(DOCUMENT_TYPE_DATA_KEY, doc);
				item.setViewPermissionRequired(false);
				// Depth 0 starts a new chain directly under the section or group item; depth > 0
				// while the stack is empty (no visible top-level document yet) is dropped.
				if (doc.getDeep() == 0) {			
					contribution.add(sectionNavItem.getId(), item);
					deep.clear();
					deep.push(doc);
				} else if (!(deep.isEmpty())) {				
					// Pops until the top is shallower than doc. Trace for depths 0,1,2,1: A goes
					// under the section, B under A, C under B; for D the loop pops C and B, so D
					// lands under A and the stack becomes [A, D].
					while(doc.getDeep() <= deep.lastElement().getDeep()) {
						deep.pop();
					}
					
					contribution.add("stimate.section." + section.getId().toString() + ".documentType." + deep.lastElement().getDocCfgId(), item);;
					if (doc.getDeep() > deep.lastElement().getDeep())  {
						deep.push(doc);
					} else if  (doc.getDeep() == deep.lastElement().getDeep()) {
						deep.pop();
						deep.push(doc);
					}
				}
			}
		}
	}

	/**
	 * Walks the report tree depth first, so every item is added under perentNavItem before its own
	 * children.
	 */
	private void contributeReports(Section section, NavigationItem perentNavItem, ReportType[] items, MappedContribution<String, NavigationItem> contribution) {
		if (items == null) {
			return;
		}
		for (ReportType repType : items) {
			NavigationItem item = new NavigationItem("stimate.section." + section.getId().toString() + ".reportType." + repType.getId(), repType.getName());
			item.setData("stimate.section", section);
			// Only enabled reports get the report token and data the report content provider
			// needs; disabled ones point at the shared subgroup id and carry only their id.
			if (repType.isEnabled()) {
				item.setIcon(StimateDocumentsImages.INSTANCE.text());
				item.setToken(new Token(getId(), VIEW_REPORT, "id", repType.getId().toString(), "sectionId", section.getId().toString()));
				item.setData(REPORT_TYPE_DATA_KEY, repType);
			} else {
				item.setToken(new Token(getReportsSubGroupId(), "id", repType.getId().toString()));
			}
			item.setViewPermissionRequired(false);
			contribution.add(perentNavItem.getId(), item);
			contributeReports(section, item, repType.getItems(), contribution);
		}
	}

	private String getDocumentsGroupId() {
		documentsGroupId ++;
		return "stimate.section.documentsgroup." + Integer.toString(documentsGroupId);
	}

	private String getReportsGroupId() {
		reportsGroupId ++;
		return "stimate.section.reportsgroup." + Integer.toString(reportsGroupId);
	}

	private String getReportsSubGroupId() {
		return "stimate.section.reportssubgroup";
	}

	private boolean hasSectionProvider(Section section) {
		// Returns true at the first registered provider that accepts the section; with no
		// providers the result is false.
		for (SyncBeanDef<SectionViewProvider> p : beanManager.lookupBeans(SectionViewProvider.class)) {			
			if (p.getInstance().accepts(section)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one item per section under parentId; ordinary sections also get their subsections, a
	 * documents node and a reports node as children.
	 */
	private void visitSections(String parentId, List<Section> sections, MappedContribution<String, NavigationItem> contribution) {

		NavigationItem item;
		for (Section section : sections) {
			// Sections of this class are shown as a reference book
			if ("{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}".equals(section.getClsid())) {
				RefBook refBook = new RefBook();
				refBook.setModule("storobj");
				refBook.setName(section.getName());
				refBook.setObjtype("0");
				refBook.setClsId(section.getClsid());
				refBook.setIcon(section.getImage());
				refBook.setSectionId(section.getId().toString());
				String id = "stimate.refbooks";
				String objtype = refBook.getModule() + "." + refBook.getObjtype();
				item = new NavigationItem(id + ".refbook." + objtype, refBook.getName());
				item.setToken(new Token(id, "refbook", "objtype", objtype));
				item.setData("stimate.section", section);
				if (!Strings.isNullOrEmpty(section.getImage())) {
					// External section images are loaded as 32 by 32 icons.
					item.setIcon(ImageUtils.getExternalImageResource(section.getImage(), 32, 32));
				}
				item.setData(RefBooksModule.REFBOOK_DATA_KEY, refBook);
				item.setViewPermissionRequired(false);
				contribution.add(parentId, item);
			} else {
				String navItemId = "stimate.section." + section.getId();
				item = new NavigationItem(navItemId, section.getName());			
				item.setToken(new Token(getId(), "section", "id", section.getId().toString()));
				if (!Strings.isNullOrEmpty(section.getImage())) {
					item.setIcon(ImageUtils.getExternalImageResource(section.getImage(), 32, 32));
				}
				item.setData("stimate.section", section);
				item.setViewPermissionRequired(false);
				contribution.add(parentId, item);
				if (section.getSections() != null) {
					// Subsections are contributed before this section's documents and reports.
					visitSections(navItemId, Arrays.asList(section.getSections()), contribution);
				}
				if (section.getDocuments() != null && section.getDocuments().length > 0) {

					NavigationItem documentsGroupItem, parentItem;
					// With grouping enabled and more than one document, a "Документы" node sits
					// between the section and its documents. With exactly one document the section
					// item is passed directly, which the single-document case needs to retoken the
					// section itself.
					if (!isDocumentsGroupingDisabled() && section.getDocuments().length != 1) {
						String id = getDocumentsGroupId();
						documentsGroupItem = new NavigationItem(id, DOCUMENTS_GROUP_NAME);
						documentsGroupItem.setToken(new Token(id, "root"));
						documentsGroupItem.setIcon(SectionImages.INSTANCE.documentsGroup());
						contribution.add(item.getId(), documentsGroupItem);
						parentItem = documentsGroupItem;
					} else {
						parentItem = item;
					}
					contributeDocumentsInfo(section, parentItem, contribution);
				}
				if (section.getReports() != null && section.getReports().length > 0) {
					// Each section with reports gets its own group node with a fresh id, and its
					// report tree hangs under that node.
					String id = getReportsGroupId();
					NavigationItem reportsGroupItem = new NavigationItem(id, REPORTS_GROUP_NAME);
					reportsGroupItem.setToken(new Token(id, "root"));
					reportsGroupItem.setIcon(SectionImages.INSTANCE.reportsGroup());
					contribution.add(item.getId(), reportsGroupItem);
					contributeReports(section, reportsGroupItem, section.getReports(), contribution);
				}
			}
		}
	}


	private boolean isDocumentsGroupingDisabled() {
		// Application property, false when unset, so grouping is on by default.
		return AppProperties.getBoolean("stimate.documents.navigation.disable-documents-grouping", false);
	}

	/**
	 * Holds the workspace callback so the asynchronous REST result can complete the module load.
	 */
	private final class Loader {

		private final AsyncCallback<Void> workspaceCallback;

		Loader(final AsyncCallback<Void> callback) {
			this.workspaceCallback = callback;
		}

		private void load() {
			Log.debug("Loading Simate sections list...");
			// The workspace callback's onFailure is handed over with the success handler; sections
			// changes only in the success handler, which then reports completion.
			ProjectRest.$.getSections().handle(workspaceCallback::onFailure, res -> {
				Log.debug("Sections loaded");
				sections = res;
				workspaceCallback.onSuccess(null);
			});
		}
	}

}
