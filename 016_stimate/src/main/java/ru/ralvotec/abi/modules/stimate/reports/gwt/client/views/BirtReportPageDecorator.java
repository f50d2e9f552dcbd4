package ru.ralvotec.abi.modules.stimate.reports.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources.ReportsResources;

/**
 * Декоратор страницы birt-отчета.
 * <p/>
 * <b>Печать отчета.</b>
 * Делегирует на {@link IsReportPageView#print()}.
 * <p/>
 * <b>Сохранение отчета в различных форматах.</b> {@link #getSupportedSaveFormats()} возвращает список возможных форматов для сохранения.<br/>
 * На список влияет url текущей страницы, если он содержит параметр <code>__availableFormats</code>,
 * то он принимается во внимание, если нет, используется список по умоляанию: {@link #DEFAULT_AVAILABLE_FORMATS}.<br/>
 * При вызове метода {@link #saveAs(String, String, ReportSaveFormat)} идентификатор выбранного формата подставляется
 * в параметр <code>__format</code> url страницы. Сгенерированный url открывается в родительском окне (_parent).
 *
 */
public class BirtReportPageDecorator extends CompositeLayout implements IsReportPageView
{

	// ---------------------------------------------------------------------------
	// constants

	interface I18n extends Messages
	{

		@DefaultMessage("MS Word (*.doc)")
		String docFormatTitle();

		@DefaultMessage("MS Word (*.docx)")
		String docxFormatTitle();

		@DefaultMessage("MS Excel (*.xls)")
		String xlsFormatTitle();

		@DefaultMessage("MS Excel (*.xlsx)")
		String xlsxFormatTitle();

		@DefaultMessage("Сохранить как:")
		String saveAsLabel();
	}

	private static final String FORMAT_DOC = "doc";

	private static final String FORMAT_DOCX = "docx";

	private static final String FORMAT_XLS = "xls";

	private static final String FORMAT_XLSX = "xlsx";

	private static final String FORMAT_PDF = "pdf";

	private static final String FORMAT_PPT = "ppt";

	private static final String FORMAT_PPTX = "pptx";

	private static final String FORMAT_PS = "ps";

	private static final String FORMAT_WEB = "web";

	private static final String FORMAT_XHTML = "xhtml";

	/** The formats that are offered when the report page URL has no non-empty <code>__availableFormats</code> parameter. */
	private static final List<String> DEFAULT_AVAILABLE_FORMATS = Arrays.asList(FORMAT_DOCX, FORMAT_DOC, FORMAT_XLS);

	private static final I18n MESSAGES = GWT.create(I18n.class);

	// ---------------------------------------------------------------------------
	// fields

	private final IsReportPageView delegate;

	// ---------------------------------------------------------------------------
	// methods

	public BirtReportPageDecorator(IsReportPageView delegate)
	{
		this.delegate = delegate;
		// The delegate fills the whole vertical container, taking weight 1.0 in both directions.
		initWidget(UI.containers().vertical().add(delegate.asWidget(), 1.0, 1.0).build());

		setBorders(false);
	}

	@Override
	public Page getPage()
	{
		return delegate.getPage();
	}

	@Override
	public void print()
	{
		delegate.print();
	}

	// ---------------------------------------------------------------------------
	// saving

	@Override
	public List<ReportSaveFormat> getSupportedSaveFormats()
	{
		List<ReportSaveFormat> saveFormats = new ArrayList<ReportSaveFormat>();
		for (String formatKey : getAvailableFormats()) {
			ReportSaveFormat format = new ReportSaveFormat(formatKey, formatKey, getFormatTitle(formatKey), getFormatIcon(formatKey));
			saveFormats.add(format);
		}
		return saveFormats;
	}

	@Override
	public void saveAs(String defaultPageId, String filename, ReportSaveFormat format)
	{
		// Page id and file name are not used; only the format id goes into the report URL
		saveAs(format.getId());
	}

	// ---------------------------------------------------------------------------
	// private methods

	/**
	 * Parses url for <code>__availableFormats</code> parameter value.<br/>
	 * For example, url <nobr><code>...?__isdesign=false&__format=pdf&__availableFormats=doc,xls</code></nobr>
	 * will produce formats <code>doc</code> and <code>xls</code> as a result.
	 */
	private List<String> getAvailableFormats()
	{
		// Shared fixed-size list; callers must not modify the returned list.
		List<String> availableFormats = DEFAULT_AVAILABLE_FORMATS;

		// The page URL must be non-null here, or contains throws.
		String url = delegate.getPage().getUrl();

		// the first capturing group holds the comma separated list of formats
		if (url.contains("__availableFormats=")) {

			// Non-greedy match stops at the first '&' or end of string, e.g.
			// "...&__availableFormats=doc,xls&x=1" captures "doc,xls".
			String re_groupName = "__availableFormats=(.*?)(&|$)"; // non-greedy match to capture the first group
			RegExp re = RegExp.compile(re_groupName);

			MatchResult m = re.exec(url);

			// exec cannot return null here because the contains check guarantees a match.
			String formats = m.getGroup(1);

			// An empty value such as "__availableFormats=&..." falls back to the defaults.
			if (!Strings.isNullOrEmpty(formats)) {
				// Items are not trimmed, so "doc, xls" yields " xls", which gets the "*. xls"
				// title and no icon.
				availableFormats = Arrays.asList(formats.split(","));
			}

		}

		return availableFormats;
	}

	/**
	 * Returns the localized title of the format, or <code>*.format</code> for formats without one.
	 */
	private String getFormatTitle(String format)
	{
		// Only doc, docx, xls and xlsx have localized titles; e.g. "pdf" becomes "*.pdf".
		switch (format) {
		case FORMAT_DOC:
			return MESSAGES.docFormatTitle();

		case FORMAT_XLS:
			return MESSAGES.xlsFormatTitle();

		case FORMAT_XLSX:
			return MESSAGES.xlsxFormatTitle();

		case FORMAT_DOCX:
			return MESSAGES.docxFormatTitle();

		default:
			break;
		}

		return "*." + format;
	}

	private ImageResource getFormatIcon(String format)
	{
		switch (format) {

		case FORMAT_DOC:
			return ReportsResources.INSTANCE.formatDoc();

		case FORMAT_XLS:
		// xlsx has no icon of its own and reuses the xls one.
		case FORMAT_XLSX:
			return ReportsResources.INSTANCE.formatXls();

		case FORMAT_DOCX:
			return ReportsResources.INSTANCE.formatDocx();


		case FORMAT_PDF:
			return ReportsResources.INSTANCE.formatPdf();

		case FORMAT_PPT:
			return ReportsResources.INSTANCE.formatPpt();

		case FORMAT_PPTX:
			return ReportsResources.INSTANCE.formatPptx();

		case FORMAT_PS:
			return ReportsResources.INSTANCE.formatPs();
			
		case FORMAT_WEB:
			return ReportsResources.INSTANCE.formatWeb();

		case FORMAT_XHTML:
			return ReportsResources.INSTANCE.formatXhtml();

		default:
			break;
		}

		// Unknown formats have no icon, so ReportSaveFormat may receive null.
		return null;
	}

	/**
	 * Builds the url of this same page with the format parameter set and opens it in the parent frame. <br/>
	 * Собирает URL страницы для сохранения отчета с определнным форматом. 
	 */
	private void saveAs(String format)
	{

		String url = delegate.getPage().getUrl();

		// A relative URL is made absolute using the host page base.
		if (!url.startsWith("http")) {
			url = GWT.getHostPageBaseURL() + url;
		}

		if (url.contains("__format=")) {
			// Only the first __format value is replaced, up to the next '&'.
			url = url.replaceFirst("__format=[^&]*", "__format=" + format);
		}
		else {
			// Appending with '&' assumes the URL already has a query string; e.g. "report?id=1"
			// becomes "report?id=1&__format=doc".
			url += "&__format=" + format;
		}

		// Opening in "_parent" replaces the parent frame's page rather than creating a new window.
		Window.open(url, "_parent", "");
	}
}
