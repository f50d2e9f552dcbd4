/*
 * Builds a report table at prepare time from two BIRT datasets: one gives fixing amounts per form
 * and control object, the other gives violation rows per form, control object, group and subgroup.
 * getGridData merges both into a nested Data model. onPrepare then sizes a grid from the number of
 * distinct subgroups, draws a three-row header, and draws the rows for form "4" and then form "5",
 * each followed by a total row. A final row adds both totals together. Totals are collected by
 * drawData in SumResult maps keyed by 1-based column index, and the total rows read them back by
 * the same index.
 */
package ru.ralvotec.birt.ksp.eventhandler;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.querydefn.ParameterDefinition;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.datatools.connectivity.oda.OdaException;

import ru.ralvotec.birt.utils.GridHelper;
import ru.ralvotec.birt.utils.ResulSetHelper;

/*
логика функции на размещение данных внутри таблицы
 */

public class SvodNarushenijVSfereByudzhetnyhPravootnoshenij extends BaseKspReportEventHandler {
    /**
     * Per-column totals for one block of rows. In drawData each column index goes into only one
     * map: the violation count column (4) and each subgroup count column go into countSum, and all
     * money columns go into amountSum. Readers check countSum first, then amountSum, and print "-"
     * when neither holds the column.
     */
    private static class SumResult {
        Map<Integer, Integer> countSum;
        Map<Integer, BigDecimal> amountSum;

        public Map<Integer, Integer> getCountSum() {
            return countSum;
        }

        public void setCountSum(Map<Integer, Integer> countSum) {
            this.countSum = countSum;
        }

        public Map<Integer, BigDecimal> getAmountSum() {
            return amountSum;
        }

        public void setAmountSum(Map<Integer, BigDecimal> amountSum) {
            this.amountSum = amountSum;
        }
    }

    /**
     * forms is a TreeMap, so forms come out in string order of their ids. subGroupNames is also a
     * TreeMap, and its order fixes the subgroup column order in both the header and the data rows.
     * Sorting by code puts subgroups that share their first two characters next to each other, so
     * drawHeader can span each group label over one unbroken run of columns.
     */
    private static class Data {
        private final Map<String, Form> forms = new TreeMap<>();
        private final Map<String, String> groupNames = new HashMap<>();
        private final Map<String, String> subGroupNames = new TreeMap<>();

        public Map<String, Form> getForms() {
            return forms;
        }

        public Map<String, String> getGroupNames() {
            return groupNames;
        }

        public Map<String, String> getSubGroupNames() {
            return subGroupNames;
        }
    }

    /**
     * objects is a LinkedHashMap, so data rows follow the order in which each obj_id first appears
     * in the dataset.
     */
    private static class Form {
        private String id;
        private final Map<String, ControlObject> objects = new LinkedHashMap<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Map<String, ControlObject> getObjects() {
            return objects;
        }
    }

    /**
     * Fixing amounts for one control object. The "not fixed" amount is not stored here: drawData
     * derives it as fixAmount minus voluntarilyFixAmount minus unvoluntarilyFixAmount.
     */
    private static class FixViolationsInfo {
        private BigDecimal fixAmount;
        private BigDecimal voluntarilyFixAmount;
        private BigDecimal unvoluntarilyFixAmount;

        public BigDecimal getFixAmount() {
            return fixAmount;
        }

        public void setFixAmount(BigDecimal fixAmount) {
            this.fixAmount = fixAmount;
        }

        public BigDecimal getVoluntarilyFixAmount() {
            return voluntarilyFixAmount;
        }

        public void setVoluntarilyFixAmount(BigDecimal voluntarilyFixAmount) {
            this.voluntarilyFixAmount = voluntarilyFixAmount;
        }

        public BigDecimal getUnvoluntarilyFixAmount() {
            return unvoluntarilyFixAmount;
        }

        public void setUnvoluntarilyFixAmount(BigDecimal unvoluntarilyFixAmount) {
            this.unvoluntarilyFixAmount = unvoluntarilyFixAmount;
        }
    }

    /**
     * count and amount are running totals over every dataset row of this object within one form.
     * groups is keyed by group_violation_code. fixViolationsInfo stays null when the fixing
     * dataset has no row for this form and object.
     */
    private static class ControlObject {
        private String id;
        private String name;
        private Integer count;
        private BigDecimal amount;
        private final Map<String, Group> groups = new HashMap<>();
        private FixViolationsInfo fixViolationsInfo;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public Map<String, Group> getGroups() {
            return groups;
        }

        public FixViolationsInfo getFixViolationsInfo() {
            return fixViolationsInfo;
        }

        public void setFixViolationsInfo(FixViolationsInfo fixViolationsInfo) {
            this.fixViolationsInfo = fixViolationsInfo;
        }
    }

    /**
     * One violation group under a control object; its subGroups are keyed by
     * sub_group_violation_code.
     */
    private static class Group {
        private String code;
        private String name;
        private final Map<String, SubGroup> subGroups = new HashMap<>();

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, SubGroup> getSubGroups() {
            return subGroups;
        }
    }

    /**
     * Amount and count from the dataset row for one subgroup of one control object.
     */
    private static class SubGroup {
        private String code;
        private String name;
        private Integer count;
        private BigDecimal amount;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }

    /**
     * Gives each cell a one-pixel solid border on all four sides; onPrepare merges it with middle
     * and center alignment for all cells.
     */
    private static final GridHelper.StyleInfo borderStyle = GridHelper.StyleInfo.of("borderTopWidth", "1px").add("borderTopStyle", "solid")
            .add("borderBottomWidth", "1px").add("borderBottomStyle", "solid")
            .add("borderLeftWidth", "1px").add("borderLeftStyle", "solid")
            .add("borderRightWidth", "1px").add("borderRightStyle", "solid");

    private static final GridHelper.StyleInfo textAlignCenter = GridHelper.StyleInfo.of("textAlign", "center");
    private static final GridHelper.StyleInfo textVerticalAlignCenter = GridHelper.StyleInfo.of("verticalAlign", "middle");

    /**
     * Values compared with the dataset's "form" column: rows of form "4" are drawn in the first
     * block with the plan total, and rows of form "5" in the second block under the "ВНЕПЛАН"
     * label.
     */
    private static final String PLAN_FORM = "4";
    private static final String OUTER_PLAN_FORM = "5";

    /**
     * Data must be loaded before the grid is created, because the column count depends on the
     * number of distinct subgroups. The header must be drawn before the data rows, because
     * drawHeader leaves the cursor on the last header row so that later addRow calls append below
     * it.
     */
    @Override
    public void onPrepare(IReportContext reportContext) throws ScriptException {
        super.onPrepare(reportContext);

        // Parameter values are cast to String, so a parameter bound to another type fails here
        // with ClassCastException.
        Data data = getGridData(reportContext,
                (String) reportContext.getParameterValue("StartDate"),
                (String) reportContext.getParameterValue("EndDate"),
                (String) reportContext.getParameterValue("Podrasdel"),
                (String) reportContext.getParameterValue("NaprDeyat"),
                (String) reportContext.getParameterValue("Flag1"));

        // For example, 3 distinct subgroups give 5 + 3 * 2 + 4 = 15 columns.
        int columnsCount = calculateColumnsCount(data);
        // The grid starts with one row; drawHeader adds two more to make three header rows.
        GridHandle gridHandle = reportContext.getDesignHandle().getElementFactory().newGridItem("DataGrid", columnsCount, 1);


        try {
            ((ReportDesignHandle) reportContext.getReportRunnable().getDesignHandle().getModuleHandle()).getBody().add(gridHandle);

            // Page width grows by 2 cm per column: 15 columns give a 40 cm master page and a 34 cm
            // grid.
            int width = columnsCount * 2 + 10;
            ((ReportDesignHandle) reportContext.getReportRunnable().getDesignHandle().getModuleHandle()).getMasterPages().get(0).setProperty("width", width + "cm");
            gridHandle.setProperty("width", (width - 6) + "cm");
        } catch (SemanticException e) {
            throw new RuntimeException(e);
        }
        GridHelper gridHelper = GridHelper.of(gridHandle);


        // If setting canShrink fails, the error is only printed and the report is still built.
        try
        {
            gridHelper.setCanShrink(true);
        }
        catch (SemanticException e)
        {
            e.printStackTrace();
        }

        // Applied before any labels are drawn, so every cell gets the border and centered
        // alignment.
        gridHelper.allCellsStyle(GridHelper.StyleInfo.merge(borderStyle, textVerticalAlignCenter, textAlignCenter));

        drawHeader(data, gridHelper);

        SumResult planSum = drawData(gridHelper, data, PLAN_FORM);
        drawSumRow(columnsCount, gridHelper, planSum, "Итого по ПЛАНУ");

        gridHelper.addRow();
        // A separator row between the two blocks, with its label placed at column 2 and spanning
        // two columns.
        gridHelper.addCellLabel(2, "ВНЕПЛАН").colSpan(2);
        SumResult outerPlanSum = drawData(gridHelper, data, OUTER_PLAN_FORM);
        drawSumRow(columnsCount, gridHelper, outerPlanSum, "Итого по ВНЕПЛАНУ");

        gridHelper.addRow();
        // The label spans columns 1 and 2; column 3 of this row gets no label because the loop
        // below starts at column 4.
        gridHelper.addCellLabel(1, "ВСЕГО").colSpan(2);

        // For each column, the two block totals are added when both exist, and one is used alone
        // when the other is null. For example, in count column 4 with a plan total of 3 and no
        // outer-plan rows, the cell shows "3". Counts are tried before amounts, matching how
        // drawData splits the columns.
        for (int i = 4; i <= columnsCount; i++) {
            Integer planCountSum, outerPlanCountSum, countSum;
            planCountSum = planSum.getCountSum().get(i);
            outerPlanCountSum = outerPlanSum.getCountSum().get(i);
            countSum = planCountSum;
            if (outerPlanCountSum != null) {
                if (countSum == null) {
                    countSum = outerPlanCountSum;
                } else {
                    countSum += outerPlanCountSum;
                }
            }
            if (countSum != null) {
                gridHelper.addCellLabel(i, String.valueOf(countSum));
            } else {
                BigDecimal amountSum, planAmountSum, outerPlanAmountSum;
                amountSum = null;
                planAmountSum = planSum.getAmountSum().get(i);
                outerPlanAmountSum = outerPlanSum.getAmountSum().get(i);
                amountSum = planAmountSum;
                if (outerPlanAmountSum != null) {
                    if (amountSum != null) {
                        amountSum = amountSum.add(outerPlanAmountSum);
                    } else {
                        amountSum = outerPlanAmountSum;
                    }
                }
                if (amountSum != null) {
                    gridHelper.addCellLabel(i, formatMoney(amountSum));
                } else {
                    gridHelper.addCellLabel(i, "-");
                }
            }
        }

        // Called once, after all rows and spans have been recorded.
        gridHelper.processSpans();
    }

    /**
     * Writes one total row for a single block. The planSum parameter receives the outer-plan
     * totals too. Columns with no entry in either map show "-", which includes every column when
     * the block's form was absent.
     */
    private void drawSumRow(int columnsCount, GridHelper gridHelper, SumResult planSum, String sumName) {
        gridHelper.addRow();
        gridHelper.addCellLabel(1, sumName).colSpan(2);
        for (int i = 4; i <= columnsCount; i++) {
            Integer countSum = planSum.getCountSum().get(i);
            if (countSum != null) {
                gridHelper.addCellLabel(i, countSum != null ? String.valueOf(countSum) : "-");
            } else {
                BigDecimal amountSum = planSum.getAmountSum().get(i);
                if (amountSum != null) {
                    gridHelper.addCellLabel(i, amountSum != null ? formatMoney(amountSum) : "-");
                } else {
                    gridHelper.addCellLabel(i, "-");
                }
            }
        }
    }


    /**
     * Fills rows 1 to 3. Columns 1 to 5 span all three rows. From column 6, each group label in
     * row 1 spans its subgroups' columns, each subgroup name in row 2 spans two columns, and row 3
     * holds "amount, count" pairs. Four fixing columns follow the subgroup columns.
     */
    private void drawHeader(Data data, GridHelper gridHelper) {

        gridHelper.addRow();
        gridHelper.addRow();
        // The grid now has three rows; moving back to row 1 lets the header be written from the
        // top.
        gridHelper.moveToRow(1);

        //заготовка для формирования сетки
        for (int i = 1; i <= 3; i++) {
            // Every header cell gets an empty label first, so cells not covered by a real label or
            // a span still exist; the labels below then overwrite these.
            for (int j = 1; j <= calculateColumnsCount(data); j++) {
                gridHelper.addCellLabel(i, j, "");
            }
        }

        gridHelper.addCellLabel(1, "№").rowSpan(3);
        gridHelper.addCellLabel(2, "Наименование объекта контроля").rowSpan(3);
        gridHelper.addCellLabel(3, "Нарушения").rowSpan(3);
        gridHelper.addCellLabel(4, "Кол-во нарушений, шт.").rowSpan(3);
        gridHelper.addCellLabel(5, "Общая сумма нарушений, руб.").rowSpan(3);

        // A group label is written only when the group code changes, because its span (cellIdx -
        // prevGroupCellIdx) is known only then. For example, with subgroups 01.01…, 01.02… and
        // 02.01…, group 01 is placed at column 6 with span 4, group 02 at column 10 with span 2
        // after the loop, and the fixing columns start at 12.
        int prevGroupCellIdx = 6;
        int cellIdx = 6;
        String prevGroupCode = null;
        for (Map.Entry<String, String> subGroupsEntry : data.getSubGroupNames().entrySet()) {
            String subGroupCode = subGroupsEntry.getKey();
            String curGroupCode = getGroupCode(subGroupCode);
            if (!curGroupCode.equals(prevGroupCode)) {
                if (prevGroupCode != null) {
                    gridHelper.addCellLabel(1, prevGroupCellIdx, data.getGroupNames().get(prevGroupCode))
                            .colSpan(cellIdx - prevGroupCellIdx);
                }
                prevGroupCellIdx = cellIdx;
                prevGroupCode = curGroupCode;
            }
            // Row 3 puts the amount before the count in each pair, matching the order drawData
            // uses: amount at cellIdx and count at cellIdx + 1.
            gridHelper.addCellLabel(2, cellIdx, data.getSubGroupNames().get(subGroupCode)).colSpan(2);

            gridHelper.addCellLabel(3, cellIdx, "Всего, руб");
            gridHelper.addCellLabel(3, cellIdx + 1, "Кол-во нарушений");

            cellIdx += 2;
        }
        // Writes the last group's label, which the loop never reaches; with no subgroups, nothing
        // is written here and the fixing columns start at 6.
        if (prevGroupCode != null) {
            gridHelper.addCellLabel(1, prevGroupCellIdx, data.getGroupNames().get(prevGroupCode))
                    .colSpan(cellIdx - prevGroupCellIdx);
        }

        /**Части с нарушениями
         *
         */

        gridHelper.addCellLabel(1, cellIdx, "Устранение нарушений").rowSpan(2).colSpan(4);
        // The fixing section label sits in row 1 across rows 1 and 2 and four columns; these four
        // row-3 captions follow the order of the fixing cells in drawData.
        gridHelper.addCellLabel(3, cellIdx, "Подлежит устранению, руб");
        gridHelper.addCellLabel(3, cellIdx + 1, "Устранено по представлению, руб");
        gridHelper.addCellLabel(3, cellIdx + 2, "Устранено по предписанию, руб");
        gridHelper.addCellLabel(3, cellIdx + 3, "Не устранено, руб");
        // Puts the cursor on the last header row so that data rows are added after the header.
        gridHelper.moveToLastRow();
    }

    /**
     * Adds one row per control object of the given form and returns that block's column totals.
     * When the form is absent, empty maps are returned, so the total rows print "-" in every
     * column.
     */
    private SumResult drawData(GridHelper gridHelper, Data data, String form) {

        int numCounter = 1;
        SumResult sumResult = new SumResult();
        Form formData = data.getForms().get(form);

        if (formData == null) {
            sumResult.setAmountSum(Collections.emptyMap());
            sumResult.setCountSum(Collections.emptyMap());
            return sumResult;
        }

        // Keyed by column index so that drawSumRow and onPrepare can read totals back by the same
        // index.
        Map<Integer, Integer> countSum = new LinkedHashMap<>();
        Map<Integer, BigDecimal> amountSum = new LinkedHashMap<>();

        // Each row is numbered from 1 within its block, so the outer-plan block restarts at 1.
        for (Map.Entry<String, ControlObject> coEntry : formData.getObjects().entrySet()) {
            gridHelper.addRow();
            int cellIdx = 1;
            ControlObject co = coEntry.getValue();
//		Таблица с данными:
//			№ п/п
            gridHelper.addCellLabel(cellIdx++, String.valueOf(numCounter++));
//			Наименование объекта контроля
            gridHelper.addCellLabel(cellIdx++, co.getName());
//			Вид нарушения (выявлены)
            gridHelper.addCellLabel(cellIdx++, "Выявлены");
//			Кол-во нарушений, шт.
            countSum.compute(cellIdx, (key, existValue) ->
                    existValue != null ? existValue + co.getCount() : co.getCount()
            );
            // The object's total count sits in column 4 and its total amount in column 5, which is
            // where the header puts these two captions.
            gridHelper.addCellLabel(cellIdx++, String.valueOf(co.getCount()));
//			Общая сумма нарушений, руб.
            amountSum.compute(cellIdx, (key, existValue) ->
                    existValue != null ? existValue.add(co.getAmount()) : co.getAmount()
            );
            gridHelper.addCellLabel(cellIdx++, formatMoney(co.getAmount()));

            //all sub groups
            for (Map.Entry<String, String> subGroupsEntry : data.getSubGroupNames().entrySet()) {
                String subGroupCode = subGroupsEntry.getKey();
                String groupCode = getGroupCode(subGroupCode);
                String amountLbl = "-";
                String countLbl = "-";

                // The group is looked up by a code built from the subgroup code, so values appear
                // only when the dataset's group_violation_code has exactly that form; otherwise
                // both cells stay "-".
                Group group = co.getGroups().get(groupCode);
                if (group != null) {
                    SubGroup subGroup = group.getSubGroups().get(subGroupCode);
                    if (subGroup != null) {
                        // The subgroup count goes into the count map under the second column of
                        // the pair, and the amount into the amount map under the first column.
                        countSum.compute(cellIdx + 1,
                                (key, existValue) -> existValue != null ? existValue + subGroup.getCount() : subGroup.getCount());

                        amountSum.compute(cellIdx, (key, existValue) ->
                                existValue != null ? existValue.add(subGroup.getAmount()) : subGroup.getAmount()
                        );

                        amountLbl = formatMoney(subGroup.getAmount());
                        countLbl = String.valueOf(subGroup.getCount());
                    }
                }
                gridHelper.addCellLabel(cellIdx, amountLbl);
                gridHelper.addCellLabel(cellIdx + 1, countLbl);
                cellIdx = cellIdx + 2;
            }

            // The four fixing cells use the columns after the last subgroup pair.
            FixViolationsInfo fixViolationsInfo = co.getFixViolationsInfo();
            if (fixViolationsInfo != null) {
                BigDecimal fixAmount = fixViolationsInfo.getFixAmount();
                BigDecimal voluntarilyFixAmount = fixViolationsInfo.getVoluntarilyFixAmount();
                BigDecimal unvoluntarilyFixAmount = fixViolationsInfo.getUnvoluntarilyFixAmount();

                amountSum.compute(cellIdx, (key, existValue) ->
                        existValue != null ? existValue.add(fixAmount) : fixAmount
                );
                gridHelper.addCellLabel(cellIdx++, formatMoney(fixAmount));

                amountSum.compute(cellIdx, (key, existValue) ->
                        existValue != null ? existValue.add(voluntarilyFixAmount) : voluntarilyFixAmount
                );
                gridHelper.addCellLabel(cellIdx++, formatMoney(voluntarilyFixAmount));

                amountSum.compute(cellIdx, (key, existValue) ->
                        existValue != null ? existValue.add(unvoluntarilyFixAmount) : unvoluntarilyFixAmount
                );
                gridHelper.addCellLabel(cellIdx++, formatMoney(unvoluntarilyFixAmount));

                // Example: a fix amount of 1000 with 300 fixed voluntarily and 200 fixed
                // unvoluntarily leaves 500 not fixed.
                BigDecimal notFixedAmount = fixAmount.subtract(voluntarilyFixAmount).subtract(unvoluntarilyFixAmount);
                amountSum.compute(cellIdx, (key, existValue) ->
                        existValue != null ? existValue.add(notFixedAmount) : notFixedAmount
                );
                gridHelper.addCellLabel(cellIdx++, formatMoney(notFixedAmount));
            } else {
                // Dashes keep the row at full width; no totals are added, so these columns total
                // only over objects that do have fixing data.
                gridHelper.addCellLabel(cellIdx++, "-");
                gridHelper.addCellLabel(cellIdx++, "-");
                gridHelper.addCellLabel(cellIdx++, "-");
                gridHelper.addCellLabel(cellIdx++, "-");
            }
        }

        sumResult.setAmountSum(amountSum);
        sumResult.setCountSum(countSum);

        return sumResult;
    }

    /**
     * Keeps the first two characters and appends a fixed suffix: "03.02.01.00.00.00" becomes
     * "03.00.00.00.00.00". A code shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getGroupCode(String subGroupCode) {
        return subGroupCode.substring(0, 2) + ".00.00.00.00.00";
    }

    /**
     * 5 fixed columns, 2 per distinct subgroup, and 4 fixing columns; drawHeader, drawData and the
     * total rows all rely on this layout.
     */
    private int calculateColumnsCount(Data data) {
        return 5 + data.getSubGroupNames().size() * 2 + 4;
    }

    /**
     * Runs two queries with the same five parameters. The fixing query comes first because, while
     * the main dataset is read, each new control object looks up its fixing data in the first
     * query's result.
     */
    private Data getGridData(IReportContext reportContext, String startDate, String endDate, String divisionId, String naprDeyat, String flag1) throws ScriptException {
        // Each report parameter value is passed as the default input value of an input parameter
        // with the same name.
        ParameterDefinition paramStartDate = new ParameterDefinition("StartDate", 5);
        paramStartDate.setNativeName("StartDate");
        paramStartDate.setInputMode(true);
        paramStartDate.setDefaultInputValue(startDate);

        ParameterDefinition paramEndDate = new ParameterDefinition("EndDate", 5);
        paramEndDate.setNativeName("EndDate");
        paramEndDate.setInputMode(true);
        paramEndDate.setDefaultInputValue(endDate);

        ParameterDefinition paramDivision = new ParameterDefinition("Podrasdel", 5);
        paramDivision.setNativeName("Podrasdel");
        paramDivision.setInputMode(true);
        paramDivision.setDefaultInputValue(divisionId);

        ParameterDefinition paramNaprDeyat = new ParameterDefinition("NaprDeyat", 5);
        paramNaprDeyat.setNativeName("NaprDeyat");
        paramNaprDeyat.setInputMode(true);
        paramNaprDeyat.setDefaultInputValue(naprDeyat);

        ParameterDefinition paramFlag = new ParameterDefinition("Flag1", 5);
        paramFlag.setNativeName("Flag1");
        paramFlag.setInputMode(true);
        paramFlag.setDefaultInputValue(flag1);

        try {
            // The result maps form id to obj_id to fixing amounts; a later row with the same form
            // and obj_id replaces the earlier one.
            Map<String, Map<String, FixViolationsInfo>> fixVMap = getData("ДанныеПоУстранениюНарушений", reportContext,
                    Arrays.asList(paramStartDate, paramEndDate, paramDivision, paramNaprDeyat, paramFlag),
                    true, rs -> {
                        ResulSetHelper h = new ResulSetHelper(rs);
                        Map<String, Map<String, FixViolationsInfo>> res = new HashMap<>();
                        while (rs.next()) {
                            String formId = h.getString("form");
                            Map<String, FixViolationsInfo> infoMap = res.computeIfAbsent(formId, key -> new HashMap<>());

                            FixViolationsInfo info = new FixViolationsInfo();
                            // new BigDecimal(double) keeps the exact binary value of the double,
                            // so amounts may carry long fractional parts until formatMoney rounds
                            // them.
                            info.setFixAmount(new BigDecimal(h.getDouble("fix_amount")));
                            info.setVoluntarilyFixAmount(new BigDecimal(h.getDouble("voluntarily_fix_amount")));
                            info.setUnvoluntarilyFixAmount(new BigDecimal(h.getDouble("unvoluntarily_fix_amount")));

                            infoMap.put(h.getString("obj_id"), info);
                        }
                        return res;
                    });

            return getData("Данные", reportContext,
                    Arrays.asList(paramStartDate, paramEndDate, paramDivision, paramNaprDeyat, paramFlag),
                    true, rs -> {
                        ResulSetHelper h = new ResulSetHelper(rs);
                        Data data = new Data();
                        while (rs.next()) {
                            String formId = h.getString("form");
                            // A Form is created at the first row of each form id.
                            Form form = data.getForms().computeIfAbsent(formId, id -> {
                                Form newForm = new Form();
                                newForm.setId(id);
                                return newForm;
                            });
                            String objId = h.getString("obj_id");
                            BigDecimal amount = new BigDecimal(h.getDouble("violation_amount"));
                            int count = h.getInt("violation_count");
                            // Name and fixing data come only from the first row of an object
                            // within a form; later rows add only to its amount and count.
                            ControlObject controlObject = form.getObjects().computeIfAbsent(objId, id -> {
                                ControlObject newObj = new ControlObject();
                                newObj.setId(id);
                                newObj.setName(h.getString("obj_name"));
                                newObj.setAmount(new BigDecimal(0));
                                newObj.setCount(0);

                                // Objects with no row in the fixing dataset get null here, which
                                // drawData shows as four "-" cells.
                                FixViolationsInfo fixInfo = fixVMap.getOrDefault(formId, Collections.emptyMap()).get(objId);
                                newObj.setFixViolationsInfo(fixInfo);
                                return newObj;
                            });

                            // The object totals include every dataset row, including rows whose
                            // subgroup is replaced below.
                            controlObject.setAmount(controlObject.getAmount().add(amount));
                            controlObject.setCount(controlObject.getCount() + count);

                            String groupCode = h.getString("group_violation_code");
                            String groupName = h.getString("group_violation_name");
                            // The group name comes from the first row that has this group code for
                            // this object.
                            Group group = controlObject.getGroups().computeIfAbsent(groupCode, code -> {
                                Group newGroup = new Group();
                                newGroup.setCode(code);
                                newGroup.setName(groupName);
                                return newGroup;
                            });

                            String subGroupCode = h.getString("sub_group_violation_code");
                            String subGroupName = h.getString("sub_group_violation_name");
                            SubGroup newGroup = new SubGroup();
                            newGroup.setCode(subGroupCode);
                            newGroup.setName(subGroupName);
                            newGroup.setAmount(amount);
                            newGroup.setCount(count);
                            // put replaces any earlier subgroup with the same code under this
                            // group, so only the last such row's amount and count show in that
                            // subgroup's cells.
                            group.getSubGroups().put(newGroup.getCode(), newGroup);
                            // Keeps the first name seen for each code across all forms and
                            // objects; these maps drive the header and the subgroup columns for
                            // both blocks.
                            data.getGroupNames().computeIfAbsent(groupCode, code -> groupName);
                            data.getSubGroupNames().computeIfAbsent(subGroupCode, code -> subGroupName);
                        }

                        return data;
                    });
        } catch (BirtException | OdaException e) {
            // Query failures from BirtException or OdaException are rethrown as a ScriptException,
            // keeping the original as the cause.
            throw new ScriptException("Ошибка получения данных датасета", e);
        }
    }

    /**
     * Zero prints as "0". Other values use the pattern "#,###.00", which groups thousands and
     * always shows two decimals: 1234.5 gives "1,234.50" with the default locale's symbols, and
     * 0.5 gives ".50" because the pattern has no required integer digit.
     */
    private String formatMoney(BigDecimal value) {
        if (value.doubleValue() == 0d) {
            return "0";
        }
        DecimalFormat df = new DecimalFormat("#,###.00");
        return df.format(value);
    }

}
