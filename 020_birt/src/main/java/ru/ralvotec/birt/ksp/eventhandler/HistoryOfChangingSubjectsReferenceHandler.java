/*
 * Builds, before the report runs, a grid listing each board member's areas of work and controlled
 * objects, one column pair per year in the BeginYear–EndYear range. The handler fetches the
 * "Данные" data set for that range as column-name maps. A nested model groups the rows by member
 * id and then by year, merging texts for repeated years. It then adds the grid to the design body,
 * writes a two-row header and one row per member sorted by name.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.GridHelper;
import ru.ralvotec.utils.StringUtils;

@SuppressWarnings("unused")
public class HistoryOfChangingSubjectsReferenceHandler extends BaseKspReportEventHandler {
  /**
   * Mutable holder for one member's two texts in one year, replaced in place as further rows for
   * that year are merged in.
   */
  private static class YearData {
    private String directions;
    private String objects;

    private YearData(String directions, String objects) {
      this.directions = directions;
      this.objects = objects;
    }

    public String getDirections() {
      return directions;
    }

    public void setDirections(String directions) {
      this.directions = directions;
    }

    public String getObjects() {
      return objects;
    }

    public void setObjects(String objects) {
      this.objects = objects;
    }
  }

  private static class Member {
    private final String id;
    private final String name;
    private final Map<Integer, YearData> yearsData = new HashMap<>();

    private Member(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * The first row for a year is stored as is. Each later row for the same year is merged into
     * the stored texts with a newline separator.
     */
    public void addYearsData(Integer year, String directions, String objects) {
      if (!yearsData.containsKey(year)) {
        yearsData.put(year, new YearData(directions, objects));
      } else {
        YearData yearData = yearsData.get(year);
        yearData.setDirections(StringUtils.mergeStrings(yearData.getDirections(), directions, "\n"));
        yearData.setObjects(StringUtils.mergeStrings(yearData.getObjects(), objects, "\n"));
      }
    }

    public Map<Integer, YearData> getYearsData() {
      return yearsData;
    }

    public String getName() {
      return name;
    }

    public String getId() {
      return id;
    }
  }

  private static class Datasource {
    private final Collection<Member> members;

    /**
     * Rows are grouped by member id, and a member's name is taken from the first row seen for that
     * id. A year value that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public Datasource(List<Map<String, String>> data) {
      Map<String, Member> members = new HashMap<>();
      for (Map<String, String> row : data) {
        String memberId = row.get("ЧленКоллегииИд");
        if (!members.containsKey(memberId)) {
          members.put(memberId, new Member(memberId, row.get("ЧленКоллегииИмя")));
        }

        Member member = members.get(memberId);
        member.addYearsData(
          Integer.valueOf(row.get("Год")),
          row.get("НаправлениеДеятельности"),
          row.get("ОбъектыКонтроля")
        );
      }

      // Members are ordered by String.compareTo on their names, so the order is case-sensitive and
      // by character code.
      this.members = members.values().stream().sorted((m1, m2) -> m1.getName().compareTo(m2.getName())).collect(Collectors.toList());
    }

    public Collection<Member> getMembers() {
      return members;
    }
  }

  private static final GridHelper.StyleInfo textAlignCenter = GridHelper.StyleInfo.of("textAlign", "center");
  private static final GridHelper.StyleInfo textVerticalAlignCenter = GridHelper.StyleInfo.of("verticalAlign", "middle");
  /**
   * Gives each cell a 1px solid border on all four sides.
   */
  private static final GridHelper.StyleInfo borderStyle = GridHelper.StyleInfo.of("borderTopWidth", "1px")
    .add("borderTopStyle", "solid")
    .add("borderBottomWidth", "1px")
    .add("borderBottomStyle", "solid")
    .add("borderLeftWidth", "1px")
    .add("borderLeftStyle", "solid")
    .add("borderRightWidth", "1px")
    .add("borderRightStyle", "solid")
    ;

  @Override
  public void onPrepare(IReportContext reportContext) throws ScriptException {
    super.onPrepare(reportContext);

    Integer beginYear = (Integer) reportContext.getParameterValue("BeginYear");
    Integer endYear = (Integer) reportContext.getParameterValue("EndYear");

    List<Map<String, String>> data = getGridData(reportContext, beginYear.toString(), endYear.toString());

    // An inclusive range, so 2019 to 2021 gives 3 years and 1 + 3 × 2 = 7 columns: one name column
    // plus two per year.
    int countYears = Integer.valueOf(endYear) - Integer.valueOf(beginYear) + 1;
    int columnNum = 1 + countYears * 2;

    // The grid starts with a single row and is added to the body of the running report's design
    // module, so it exists before generation begins.
    GridHandle gridHandle = reportContext.getDesignHandle().getElementFactory().newGridItem("DataGrid", columnNum, 1);
    try {
      ((ReportDesignHandle) reportContext.getReportRunnable().getDesignHandle().getModuleHandle()).getBody().add(gridHandle);
    } catch (ContentException | NameException e) {
      throw new RuntimeException(e);
    }

    GridHelper gridHelper = GridHelper.of(gridHandle);

    gridHelper.allCellsStyle(borderStyle);

    Map<Integer, Integer> yearsColsIdxs = new HashMap<>();

    // Float division spreads 23 cm over the years, so 3 years give about 7.67 cm each.
    Float sizeColYear = new Float(23f/countYears);
    // Each sub-column gets half a year column's width, for example about 3.83cm when the year
    // column is about 7.67cm.
    Float sizeColOther = new Float(sizeColYear * 0.5);
    String temp = sizeColYear.toString();
    String otherSizeStr = sizeColOther.toString() + "cm";
    String yearSizeStr = sizeColYear.toString() + "cm";
    // The member-name header spans both header rows.
    gridHelper
      .addCellLabel(1, "Член коллегии")
      .rowSpan(2)
      .style(textVerticalAlignCenter)
      .style(textAlignCenter)
      .style("width","6cm")
      ;

    // Adds the second header row that holds the per-year sub-headings.
    gridHelper.addRow();

    for (int i = 0; i < countYears; i++) {
      // Goes back to the first header row for each year, so the sub-headings at current row plus
      // one land in the second header row.
      gridHelper.moveToRow(1);

      int currYear = beginYear + i;
      // Year i takes columns 2 + 2i and 3 + 2i, so with three years the pairs are 2–3, 4–5 and
      // 6–7.
      int idx = 2 + i * 2;
      gridHelper.addCellLabel(idx, "Год " + currYear + "").colSpan(2).style(textAlignCenter).style("width", yearSizeStr);
      gridHelper.addCellLabel(gridHelper.getCurrentRow() + 1, idx, "Направления деятельности").rowSpan(1).style(textAlignCenter).style("width", otherSizeStr);
      gridHelper.addCellLabel(gridHelper.getCurrentRow() + 1, idx + 1, "Объекты контроля").rowSpan(1).style(textAlignCenter).style("width", otherSizeStr);

      yearsColsIdxs.put(currYear, idx);
    }

    // Member rows are appended after the header rows.
    gridHelper.moveToLastRow();
    Datasource ds = new Datasource(data);
    for (Member member : ds.getMembers()) {
      gridHelper.addRow();
      gridHelper.addCellLabel(1, member.getName()).colSpan(1).style(textVerticalAlignCenter);

      // Cells go to columns looked up by year, so the HashMap's iteration order does not matter.
      // Every year in the data must have a header column here, since the looked-up index is
      // unboxed to int.
      for (Map.Entry<Integer, YearData> yearDataEntry : member.getYearsData().entrySet()) {
        Integer year = yearDataEntry.getKey();
        YearData yearData = yearDataEntry.getValue();
        int idx = yearsColsIdxs.get(year);
        gridHelper.addCellLabel(idx, yearData.getDirections());
        gridHelper.addCellLabel(idx + 1, yearData.getObjects());
      }
    }

    // разрешаем гриду сжиматься по содержимому
    try {
      gridHelper.setCanShrink(true);
    } catch (SemanticException e) {
      e.printStackTrace();
    }
    // Runs once, after every cell and span has been placed.
    gridHelper.processSpans();
  }

  /**
   * onPrepare may only throw ScriptException, so data set and ODA failures are wrapped in one
   * here.
   */
  private List<Map<String, String>> getGridData(IReportContext reportContext, String beginYear, String endYear) throws ScriptException {
    // The years travel as string default input values. The names must match parameters that the
    // "Данные" data set declares, or the strict check in getData throws.
    ParameterDefinition paramBeginYear = new ParameterDefinition("BeginYear", 2);
    paramBeginYear.setNativeName("BeginYear");
    paramBeginYear.setInputMode(true);
    paramBeginYear.setDefaultInputValue(beginYear);

    ParameterDefinition paramEndYear = new ParameterDefinition("EndYear", 2);
    paramEndYear.setNativeName("EndYear");
    paramEndYear.setInputMode(true);
    paramEndYear.setDefaultInputValue(endYear);

    try {
      return getData("Данные", reportContext, Arrays.asList(paramBeginYear, paramEndYear));
    } catch (BirtException | OdaException e) {
      throw new ScriptException("Ошибка получения данных датасета", e);
    }
  }

}
