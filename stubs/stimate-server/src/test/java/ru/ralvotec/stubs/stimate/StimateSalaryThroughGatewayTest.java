package ru.ralvotec.stubs.stimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BlockMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.common.ComObjectGroupsGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComStimateCommonGateway;
import ru.ralvotec.abi.gateway.impl.com.common.ComTableGateway;
import ru.ralvotec.abi.gateway.impl.com.refbook.ComRefBooksGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.ComSalaryGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.schedule.ComScheduleGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.staff.ComStaffGateway;
import ru.ralvotec.abi.gateway.impl.com.salary.timesheet.ComTimesheetGateway;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.Accrual;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;
import ru.ralvotec.abi.gateway.salary.model.PayrollCommonMetadata;
import ru.ralvotec.abi.gateway.salary.model.RenderingParams;
import ru.ralvotec.abi.gateway.salary.model.SalaryRangeTableMetadata;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.CalculationRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.PayrollContext;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.server.StaffRpcImpl;

/**
 * The salary sections (personal data, payroll, kinds of payment, schedules, timesheet) through the program's own gateways against the
 * stand-in started on a free loopback port.
 */
class StimateSalaryThroughGatewayTest {

    private StandInGateways standIn;
    private DispatchGatewayClient client;
    private ComSalaryGateway salary;
    private ComTableGateway table;
    private ComStimateCommonGateway common;

    @BeforeEach
    void start() throws Exception {
        standIn = StandInGateways.start();
        client = standIn.client;
        standIn.login("Иванов", "ivanov", "Кадры");
        salary = standIn.wire(new ComSalaryGateway());
        table = standIn.wire(new ComTableGateway());
        common = new ComStimateCommonGateway();
        common.setClient(client);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void personalDataListsTheDepartmentsPersonsAndKeepsAChangedBlockValue() {
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        TreeItem[] departments = groups.getGroupTree(new RpcRequest("departments", "GetGroupTree").addParameter("SectionID", "25")
                .addParameter("ObjType", "2790")).getItems();
        assertEquals(List.of("Бухгалтерия", "Отдел кадров"), Arrays.stream(departments).map(TreeItem::getText).collect(Collectors.toList()));

        ComRefBooksGateway refBooks = new ComRefBooksGateway();
        refBooks.setClient(client);
        RefBookMetadata metadata = refBooks.getRefBookMetadata("25", "persons", null, "2");
        RpcRequestBuilder grid = new RpcRequestBuilder("persons", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("ObjType", metadata.getObjType()).addParameter("GroupID", "2");
            }
        };
        Record petrova = records(grid, metadata.getFields()).getRecords()[0];
        assertEquals("Петрова Анна Сергеевна", petrova.getText("FIO"));
        assertEquals("2", salary.getPersonDepartmentId(petrova.getRecordId()));

        BlockMetadata[] blocks = salary.getBlocksMetadata("persons");
        assertEquals("Основные сведения", blocks[0].getCaption());
        String path = blocks[0].getPages()[0].getPath();
        RpcRequest tab = new RpcRequest("persons", "PersonTabChange").addParameter("ID", petrova.getRecordId()).addParameter("Path", path);
        assertEquals("Петрова", value(salary.getParamMetadata(tab, "Items"), "SurName"));

        // the block's properties grid saves a value through programs~SetParamProperty, its person as GroupID
        common.sendCommand(new RpcRequest("programs", "SetParamProperty").addParameter("Path", path).addParameter("ID", "SurName")
                .addParameter("Value", "Смирнова").addParameter("ObjRef", "Смирнова").addParameter("GroupID", petrova.getRecordId()));
        assertEquals("Смирнова", value(salary.getParamMetadata(tab, "Items"), "SurName"));
        assertEquals("Смирнова", records(grid, metadata.getFields()).getRecords()[0].getText("SurName"));
    }

    @Test
    void personSearchFindsThePersonByNameAndPersonnelNumber() {
        // 016 SearchPersonPanel's search (Применить) of Личные данные; a filter row left empty is not sent
        assertEquals("2", salary.searchPerson(new RpcRequest("persons", "SearchPerson").addParameter("Number", "2").addParameter("Check", 1)
                .addParameter("Text", "петрова").addParameter("ObjType", "2001").addParameter("SectionID", "25")));
        assertEquals(null, salary.searchPerson(new RpcRequest("persons", "SearchPerson").addParameter("Check", 0).addParameter("Text", "Сидоров")));
        assertEquals(null, salary.searchPerson(new RpcRequest("persons", "SearchPerson").addParameter("Number", "1").addParameter("Check", 0)
                .addParameter("Text", "Петрова")));
        assertEquals("2", salary.searchPerson(new RpcRequest("salary", "SearchPerson").addParameter("Check", 1).addParameter("Text", "Петрова")
                .addParameter("ObjType", "2010").addParameter("FirstDate", "2021-03-01").addParameter("LastDate", "2021-03-31")));
    }

    @Test
    void payrollsDepartmentTreeTakesANewDepartmentThatAPersonAndPostsMoveTo() {
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        groups.getGroupTree(new RpcRequest("departments", "GetGroupTree").addParameter("SectionID", "26").addParameter("ObjType", "2790"));
        // the tree's ChangeTreeNodes names no table: it changes the persons' groups, the tree the payroll opened
        String planning = common.sendCommandReturnStringFromAttribute(new RpcRequest("departments", "ChangeTreeNodes").addParameter("ID", "0")
                .addParameter("Text", "Плановый отдел").addParameter("Command", "Insert"), null, "ID");
        // as Личные данные and Штатное расписание send their moves
        common.sendCommand(new RpcRequest("persons", "MoveObjects").addParameter("SectionID", "25").addParameter("GroupID", planning)
                .addParameter("ObjType", "2001").addParameter("ID", "1").addParameter("NewRecord", 0));
        common.sendCommand(new RpcRequest("staff", "MoveObjects").addParameter("ID", "1,3").addParameter("ObjType", "2710").addParameter("GroupId", planning));

        TreeItem[] staffTree = groups.getGroupTree(new RpcRequest("departments", "GetGroupTree").addParameter("SectionID", "29")
                .addParameter("ObjType", "2790")).getItems();
        assertEquals(List.of("Бухгалтерия", "Отдел кадров", "Плановый отдел"), Arrays.stream(staffTree).map(TreeItem::getText).collect(Collectors.toList()));
        assertEquals(planning, salary.getPersonDepartmentId("1"));
        ComStaffGateway staff = standIn.wire(new ComStaffGateway());
        assertEquals(List.of("1", "3"), Arrays.stream(staff.getAppointments(planning, "1")).map(RecordValue::getId).collect(Collectors.toList()));
        assertEquals(0, staff.getAppointments("1", "1").length);
    }

    @Test
    void payrollCalculationSumsThePersonsAccrualsOfTheMonthAtTheKindsOfPaymentAmounts() {
        PayrollCommonMetadata payroll = salary.getTableLayoutPayroll("26", null);
        assertEquals(String.valueOf(LocalDate.now().getMonthValue()), payroll.getMonth());
        RpcRequestBuilder list = new RpcRequestBuilder("salary", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "26").addParameter("Year", "2020").addParameter("Month", "1");
            }
        };
        // Иванов: 21 days at 2000.00 and 10 hours at 150.00; Петрова: 20 days and, in January 2020 only, a bonus
        assertEquals(List.of("43500.00", "45000.00"), column(records(list, payroll.getFields()), "Accrued"));
        // the detail tab Начисления of the person whom the list's RenderingID names, asked as the payroll's detail grid does
        Record petrova = records(list, payroll.getFields()).getRecords()[1];
        SimpleTableMetadata accruals = salary.getPayrollDetailsMetadata("26", "2020", "1")[0];
        RpcRequestBuilder details = new RpcRequestBuilder("tables", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("ObjType", accruals.getObjType())
                        .addParameter("GroupID", petrova.getId("RenderingID"));
            }
        };
        assertEquals(List.of("100", "200"), column(records(details, accruals.getFields()), "Code"));
        // the tab Индивидуально: her regular accruals of the month, each in the unit of its kind of payment's mode
        Accrual regular = salary.getAccrualData(List.of(new RpcRequest("amounts", "GetRendBaseSums").addParameter("RenderingID", "2")
                .addParameter("Year", "2020").addParameter("Month", "1").addParameter("All", "0")));
        assertEquals(List.of("20 дн:40000.00", "1:5000.00"), Arrays.stream(regular.getItems()).map(i -> i.getValue() + ":" + i.getAmount())
                .collect(Collectors.toList()));

        Map<String, String> params = new HashMap<>();
        params.put("SectionID", "26");
        params.put("Year", payroll.getYear());
        params.put("Month", payroll.getMonth());
        params.put("AutoCalc", "1");
        params.put("Values", "1");
        params.put("RenderingID", "2");
        SimpleTableMetadata calculation = salary.getCalculationTableMetadata(params);
        RpcRequestBuilder rows = new RpcRequestBuilder("salary", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                params.forEach(request::addParameter);
                return super.addCommonParameters(request);
            }
        };
        assertEquals(List.of("40000.00", "40000.00"), column(records(rows, calculation.getFields()), "Sum"));

        // the kinds of payment page's grid: the day's pay raised to 2100.00
        RefBookMetadata payTypes = salary.getTableMetadata("2380", "4");
        RpcRequestBuilder grid = payTypesGrid();
        Record day = records(grid, payTypes.getFields()).getRecords()[0];
        assertEquals("Оклад за день", day.getText("Name"));
        table.sendCommands(List.of(grid.createSaveRecordRequest(recordSet(List.of("Amount"), List.of("2100.00")), day)));
        assertEquals("2100.00", value(salary.getKindPaymentParams("0", "100", true).getItems(), "Amount"));

        assertEquals(List.of("42000.00", "42000.00"), column(records(rows, calculation.getFields()), "Sum"));
    }

    @Test
    void aLetterInAKindOfPaymentsAmountIsRefusedAndRestoringGivesItsConfiguredValuesBack() {
        RefBookMetadata payTypes = salary.getTableMetadata("2380", "4");
        RpcRequestBuilder grid = payTypesGrid();
        Record bonus = records(grid, payTypes.getFields()).getRecords()[1];
        RecordSet changed = recordSet(List.of("Name", "Amount"), List.of("Премия годовая", "15o"));
        StimateResponseErrorException refused = assertThrows(StimateResponseErrorException.class,
                () -> table.sendCommands(List.of(grid.createSaveRecordRequest(changed, bonus))));
        assertTrue(refused.getOriginalMessage().contains("15o"), refused.getOriginalMessage());
        assertEquals("5000.00", value(salary.getKindPaymentParams("0", "200", true).getItems(), "Amount"));

        // a number (a decimal comma) is kept, and Восстановить из конфигурации gives the configured name and amount back
        table.sendCommands(List.of(grid.createSaveRecordRequest(recordSet(List.of("Name", "Amount"), List.of("Премия годовая", "7777,50")), bonus)));
        assertEquals("7777.50", value(salary.getKindPaymentParams("0", "200", true).getItems(), "Amount"));
        table.sendCommands(List.of(new RpcRequest("paytypes", "RestorePayType").addParameter("ID", bonus.getRecordId())));
        assertEquals(List.of("Премия", "5000.00"), List.of(value(salary.getKindPaymentParams("0", "200", true).getItems(), "Name"),
                value(salary.getKindPaymentParams("0", "200", true).getItems(), "Amount")));
    }

    @Test
    void timesheetShowsTheHoursOfTheChangedScheduleDayAndTheCalendarsDaysOff() {
        ComScheduleGateway schedule = standIn.wire(new ComScheduleGateway());
        SimpleTableMetadata schedules = schedule.getMetadata();
        RpcRequestBuilder scheduleGrid = new RpcRequestBuilder("schedule", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("ObjType", "2004");
            }
        };
        Record fiveDays = records(scheduleGrid, schedules.getFields()).getRecords()[0];
        assertEquals("Пятидневка", fiveDays.getText("Name"));

        ComTimesheetGateway timesheet = new ComTimesheetGateway();
        timesheet.setClient(client);
        String[] fields = timesheet.getMetadata("28", 2).getFields();
        RpcRequestBuilder sheet = new RpcRequestBuilder("tables", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionId", "28").addParameter("ObjType", 2010);
            }
        };
        // March 2021 began on a Monday: 23 working days of 8 hours for Иванов
        common.sendCommand(new RpcRequest("tables", "ResetRenderings").addParameter("Year", "2021").addParameter("Month", "3"));
        Record ivanov = records(sheet, fields).getRecords()[0];
        assertEquals(List.of("23", "184", "8", ""), List.of(ivanov.getText("Rabochie"), ivanov.getText("Hours"), ivanov.getText("Day1"),
                ivanov.getText("Day6")));

        table.sendCommands(List.of(scheduleGrid.createSaveRecordRequest(recordSet(List.of("Mon"), List.of("6")), fiveDays)));
        // five Mondays of 6 hours; then the 8th, a Monday, a day off in the calendar
        assertEquals("174", records(sheet, fields).getRecords()[0].getText("Hours"));
        common.sendCommand(new RpcRequest("schedule", "SetDayParams").addParameter("Year", "2021").addParameter("Month", "3")
                .addParameter("Day", 8).addParameter("Mask", 1).addParameter("Name", "Выходной").addParameter("Annual", 1));
        ivanov = records(sheet, fields).getRecords()[0];
        assertEquals(List.of("22", "168", ""), List.of(ivanov.getText("Rabochie"), ivanov.getText("Hours"), ivanov.getText("Day8")));
        // the schedule's norms of March: the changed Monday, the calendar's day off and the month's sum
        List<StimateIntermediateResponseParameter> norms = common.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] {
                new RpcRequest("schedule", "GetNormValues").addParameter("Mode", "1").addParameter("Year", "2021") }, null)
                .asParam("Month").asList().get(2).asParam("Day").asList();
        assertEquals(List.of("6", "0", "168"), List.of(norms.get(0).asString("Text"), norms.get(7).asString("Text"), norms.get(31).asString("Text")));

        TimesheetCalendarMetadata calendar = common.sendCommandsWithResult(TimesheetCalendarMetadata.class,
                List.of(new RpcRequest("schedule", "GetMonthCalendar").addParameter("Year", "2022").addParameter("Month", "3")), null);
        // March 2022 began on a Tuesday; the 8th stays a day off every year
        assertEquals(2, calendar.getDays()[0].getNumber());
        assertEquals(5, calendar.getWeekCount());
        assertEquals(List.of(1, "Выходной"), List.of(calendar.getDays()[7].getMask(), calendar.getDays()[7].getName()));
    }

    @Test
    void timeNormsInDaysShowAWorkingDayAsOneADayOffAsZeroAndTheMonthsWorkingDays() {
        // Дни of 016 TimeNormView (Type 1) for Графики учреждения, whose Пятидневка works 8 hours from Monday to Friday
        List<StimateIntermediateResponseParameter> february = common.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] {
                new RpcRequest("schedule", "GetNormValues").addParameter("Mode", "1").addParameter("Year", "2021").addParameter("Type", "1")
                        .addParameter("Mask", "7") }, null).asParam("Month").asList().get(1).asParam("Day").asList();
        // February 2021 began on a Monday: 20 working days, and no 29th
        assertEquals(List.of("1", "0", "x", "20"), List.of(0, 5, 28, 31).stream().map(i -> february.get(i).asString("Text")).collect(Collectors.toList()));
    }

    @Test
    void aDayTypedIntoTheTimeNormsHoursIsKeptAndALetterRefused() {
        // Часы of 016 TimeNormView: 6 hours on Monday 1 March 2021 and 0 on the 2nd of Графики учреждения, then a letter on the 3rd
        for (int day = 1; day <= 2; day++) {
            common.sendCommand(new RpcRequest("schedule", "ChangeWorkModeNorm").addParameter("Mode", "1").addParameter("Year", "2021")
                    .addParameter("Month", 3).addParameter("Days", day).addParameter("Day" + day, day == 1 ? "6" : "0"));
        }
        StimateResponseErrorException refused = assertThrows(StimateResponseErrorException.class, () -> common.sendCommand(new RpcRequest("schedule",
                "ChangeWorkModeNorm").addParameter("Mode", "1").addParameter("Year", "2021").addParameter("Month", 3).addParameter("Days", 3)
                .addParameter("Day3", "6ч")));
        assertTrue(refused.getOriginalMessage().contains("6ч"), refused.getOriginalMessage());
        // 23 working days of 8 hours but the two typed: the hours, and in days the 2nd a day off
        for (String type : List.of("2", "1")) {
            List<StimateIntermediateResponseParameter> march = common.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] {
                    new RpcRequest("schedule", "GetNormValues").addParameter("Mode", "1").addParameter("Year", "2021").addParameter("Type", type)
                            .addParameter("Mask", "7") }, null).asParam("Month").asList().get(2).asParam("Day").asList();
            assertEquals("2".equals(type) ? List.of("6", "0", "8", "174") : List.of("1", "0", "1", "22"),
                    List.of(0, 1, 2, 31).stream().map(i -> march.get(i).asString("Text")).collect(Collectors.toList()));
        }
    }

    @Test
    void newAppointmentEndsThePersonsPostBeforeAndIsListedUnderItsPostFromItsMonth() {
        StaffRpcImpl staff = new StaffRpcImpl();
        ReflectionTestUtils.setField(staff, "gateway", standIn.wire(new ComStaffGateway()));
        ReflectionTestUtils.setField(staff, "commonGateway", common);
        // the new appointment dialog: a post of Бухгалтерия, the first job mode, 1.5 rates from February 2026
        RecordValue accountant = Arrays.stream(staff.getAppointments("1", "1")).filter(p -> "Бухгалтер".equals(p.getText())).findFirst().get();
        assertEquals("Основная должность", staff.getJobModes("1")[0]);
        AppointmentContext context = new AppointmentContext();
        context.setObjType("2710");
        context.setObjRef(accountant.getId());
        context.setPersonId("1");
        context.setFirstDate(java.sql.Date.valueOf("2026-02-01"));
        context.setNewRendering(true);
        context.setRateCount(1.5);
        context.setJobMode(0);
        AppointmentContext made = staff.getRendHistoryParams(staff.changeRendering(context));
        assertEquals(List.of(accountant.getId(), "1"), List.of(made.getObjRef(), made.getDepartmentId()));

        // the tab Назначения на должность of each post in a month; Иванов's former post ends the day before, naming the new one
        StimateIntermediateResponseParameter february = appointments(accountant.getId(), "2026-02-01", "2026-02-28").asMap().get("item0");
        assertEquals(List.of("Иванов Иван Иванович", "1.5", "Основная должность"),
                List.of(february.asString("PersonText"), february.asString("RateCount"), february.asString("JobMode")));
        assertEquals(0, appointments("1", "2026-02-01", "2026-02-28").asMap().size());
        StimateIntermediateResponseParameter january = appointments("1", "2026-01-01", "2026-01-31").asMap().get("item0");
        assertEquals(List.of("2026-01-31", "Бухгалтер"), List.of(january.asString("LastDate"), january.asString("NextAppointmentText")));

        // the staff section opened with the person chosen elsewhere, and the timesheet's department of the person
        RenderingParams march = salary.getRenderingParams("1", "3", "2026");
        assertEquals(List.of(accountant.getId(), "1", "2026-02-01"), List.of(march.getAppointmentId(), march.getDepartmentId(), march.getStartDate()));
        assertEquals("2026-01-31", salary.getRenderingStuff("1", "1", "2026").getEndDate());
        // Петрова's department is the current one of the staff section's tree
        ComObjectGroupsGateway groups = new ComObjectGroupsGateway();
        groups.setClient(client);
        String department = salary.getRenderingParams("2", "3", "2026").getDepartmentId();
        assertEquals("2", groups.getGroupTree(new RpcRequest("departments", "GetGroupTree").addParameter("SectionID", "29")
                .addParameter("ObjType", "2790").addParameter("ObjRef", department)).getCurrent());
    }

    @Test
    void regularAccrualChangedInThePeriodsTabIsKeptAndComputedIntoThePayroll() {
        // the tab График постоянных начислений (периоды) applies Иванов's day pay as 22 days, as its grid sends it
        HashMap<String, String> item = new HashMap<>();
        item.put("ID", "1");
        item.put("PayType", "1");
        item.put("Value", "22 дн");
        item.put("Status", "4");
        RpcRequest change = new RpcRequest("amounts", "SetRendBaseSums").addParameter("RenderingID", "1").addParameter("Year", "2026")
                .addParameter("Month", "3").addParameter("All", "0");
        change.setEmptyCommand().addContent("Item", item);
        Accrual regular = salary.getAccrualData(List.of(change));
        assertEquals(List.of("22 дн:44000.00", "10 ч:1500.00"), Arrays.stream(regular.getItems()).map(i -> i.getValue() + ":" + i.getAmount())
                .collect(Collectors.toList()));
        PayrollCommonMetadata payroll = salary.getTableLayoutPayroll("26", null);
        RpcRequestBuilder list = new RpcRequestBuilder("salary", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "26").addParameter("Year", "2026").addParameter("Month", "3");
            }
        };
        assertEquals(List.of("45500.00", "40000.00"), column(records(list, payroll.getFields()), "Accrued"));
    }

    @Test
    void calculationsNewLineIsAnAccrualOfThePersonAndMonthAndADeletedLineDropsItsAccrual() {
        // Петрова's calculation of January 2020 (Индивидуально), asked as its grid asks it: 20 days' pay and a bonus
        CalculationRequestBuilder rows = calculationGrid("2");
        String[] fields = salary.getCalculationTableMetadata(Map.of("SectionID", "26", "Year", "2020", "Month", "1", "RenderingID", "2",
                "Values", "1")).getFields();
        Record bonus = new Record();
        bonus.setIndex(1);
        table.sendCommands(List.of(rows.createSaveRecordRequest(recordSet(List.of("IsFixed"), List.of("1")), bonus)));

        // Новая запись beside the fixed bonus: a blank line, saved at once with the bonus's index, leaves its fixing
        table.sendCommands(List.of(rows.createCreateRecordRequest(false, bonus)));
        RpcRequest blank = rows.createSaveRecordRequest(recordSet(Arrays.asList(fields), Collections.nCopies(fields.length, "")), bonus);
        blank.getCommand().addContent("NewRecord", 1);
        Record line = new Record();
        line.setIndex(table.sendCommandsWithResult(RecordSetWrapper.class, List.of(blank), null).getRecordIndex());
        assertEquals(List.of("", "1", "", ""), column(records(rows, fields), "IsFixed"));
        // the kind of payment and the quantity typed into it: 8 hours at 150.00
        table.sendCommands(List.of(rows.createSaveRecordRequest(recordSet(List.of("Code"), List.of("300")), line)));
        table.sendCommands(List.of(rows.createSaveRecordRequest(recordSet(List.of("Quantity"), List.of("8")), line)));
        assertEquals(List.of("40000.00", "5000.00", "1200.00", "46200.00"), column(records(rows, fields), "Sum"));
        assertEquals("Надбавка за час", records(rows, fields).getRecords()[2].getText("Name"));

        // Удалить the day's pay: its accrual is dropped, in the payroll's list too
        Record day = new Record();
        day.setIndex(0);
        table.sendCommands(List.of(rows.createDeleteRequest(List.of(day))));
        assertEquals(List.of("5000.00", "1200.00", "6200.00"), column(records(rows, fields), "Sum"));
        RpcRequestBuilder list = new RpcRequestBuilder("salary", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "26").addParameter("Year", "2020").addParameter("Month", "1");
            }
        };
        assertEquals(List.of("43500.00", "6200.00"), column(records(list, salary.getTableLayoutPayroll("26", null).getFields()), "Accrued"));
    }

    /** The calculation's grid (Индивидуально) of a person in January 2020, as 016 PayrollView asks it. */
    private static CalculationRequestBuilder calculationGrid(String person) {
        PayrollContext context = new PayrollContext(null, new StimateRuntimeContext("26", (String) null));
        context.setYear("2020");
        context.setMonth("1");
        context.setActiveId(person);
        context.setCategory("1");
        return new CalculationRequestBuilder(context);
    }

    /** The kinds of payment page's grid. */
    private static RpcRequestBuilder payTypesGrid() {
        return new RpcRequestBuilder("paytypes", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "4").addParameter("ObjType", "2380");
            }
        };
    }

    private static RecordSet recordSet(List<String> attributes, List<String> values) {
        RecordSet recordSet = new RecordSet();
        recordSet.setAttributes(attributes.toArray(new String[0]));
        Record record = new Record();
        record.setData(values.stream().map(v -> new RecordValue("0", v)).toArray(RecordValue[]::new));
        recordSet.setRecords(new Record[] { record });
        return recordSet;
    }

    @Test
    void calculationPeriodsOfEachPersonAreKeptAsCreatedRenamedAndCleared() {
        RpcRequestBuilder ranges = new RpcRequestBuilder("salary", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "26").addParameter("ObjType", 2798);
            }
        };
        // График расчётов of the payroll's current person, its layout and fields as RangesView asks them
        common.sendCommand(new RpcRequest("salary", "SetCurrentRendering").addParameter("SectionID", "26").addParameter("ID", "1"));
        common.sendCommand(new RpcRequest("salary", "GetDialogParams").addParameter("SectionID", "26"));
        SalaryRangeTableMetadata layout = salary.getSalaryRangeTableMetadata(
                new RpcRequest("salary", "GetTableLayout").addParameter("SectionID", "26").addParameter("ObjType", 2798),
                new RpcRequest("salary", "HandleTable").addParameter("SectionID", "26").addParameter("ObjType", 2798).setCommand(new RpcCommand("GetFields")));
        assertEquals(List.of("2020", "январь", "февраль", "март"), column(records(ranges, layout.getFields()), "CalcRange"));
        common.sendCommand(new RpcRequest("salary", "SetCurrentRendering").addParameter("SectionID", "26").addParameter("ID", "2"));
        common.sendCommand(new RpcRequest("salary", "GetDialogParams").addParameter("SectionID", "26"));
        RecordSet rows = records(ranges, layout.getFields());
        assertEquals(List.of("2020", "январь", "15", "Аванс", "февраль"), column(rows, "CalcRange"));
        assertEquals(List.of("485000.00", "45000.00", "45000.00", "45000.00", "40000.00"), column(rows, "Accrued"));
        Record february = rows.getRecords()[4];
        assertEquals("2", february.getDistinctAttributes().get("Month"));

        // a day within February (Child 1), then February made March, the day with it
        String day = common.sendCommandReturnStringFromAttribute(new RpcRequest("salary", "CreateRange").addParameter("SectionID", "26")
                .addParameter("ObjType", 2798).addParameter("Range", february.getId("CalcRange")).addParameter("Child", 1), null, "ID");
        RecordSet changed = new RecordSet();
        changed.setAttributes(new String[] { "CalcRange" });
        Record values = new Record();
        values.setData(new RecordValue[] { new RecordValue(february.getId("CalcRange"), "март") });
        changed.setRecords(new Record[] { values });
        table.sendCommands(List.of(ranges.createSaveRecordRequest(changed, february)));
        rows = records(ranges, layout.getFields());
        assertEquals(List.of("2020", "январь", "15", "Аванс", "март", "1"), column(rows, "CalcRange"));
        assertEquals(day, rows.getRecords()[5].getId("CalcRange"));

        // Удалить расчёт of January drops her January bonus only
        common.sendCommand(new RpcRequest("salary", "ClearRange").addParameter("SectionID", "26").addParameter("ObjType", 2798)
                .addParameter("Range", rows.getRecords()[1].getId("CalcRange")));
        assertEquals(List.of("480000.00", "40000.00", "40000.00", "40000.00", "40000.00", "40000.00"), column(records(ranges, layout.getFields()), "Accrued"));
    }

    @Test
    void payrollsDialogsActOnThePersonChosenLast() {
        // Петрова chosen in Общий список: its panel Начисления asks her accruals, as 016 PayrollDetailGrid does
        RpcRequestBuilder accruals = new RpcRequestBuilder("tables", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                return super.addCommonParameters(request).addParameter("SectionID", "26").addParameter("ObjType", "2640")
                        .addParameter("Year", "2020").addParameter("Month", "1").addParameter("GroupID", "2");
            }
        };
        records(accruals, new String[] { "Code" });
        RpcRequest dialog = new RpcRequest("salary", "GetDialogParams").addParameter("SectionID", "26");
        assertEquals("График расчётов: Петрова Анна Сергеевна", common.sendCommandReturnStringFromAttribute(dialog, null, "Title"));
        // then Иванов shown in Индивидуально (his calculation, Values 1)
        records(calculationGrid("1"), new String[] { "Code" });
        assertEquals("График расчётов: Иванов Иван Иванович", common.sendCommandReturnStringFromAttribute(dialog, null, "Title"));
    }

    private StimateIntermediateResponseParameter appointments(String post, String first, String last) {
        return common.sendCommandsReturnStimateIntermediateResponseParameter(new RpcRequest[] { new RpcRequest("staff", "GetRendHistoryList")
                .addParameter("ObjType", 2710).addParameter("ObjRef", post).addParameter("ObjFD", first).addParameter("ObjLD", last) }, null);
    }

    private RecordSet records(RpcRequestBuilder grid, String[] fields) {
        return RecordUtils.expandRecordSet(table.sendCommandsWithResult(RecordSetWrapper.class,
                List.of(grid.createGetRecordsRequest().addCommandContent("First", 0).addCommandContent("Count", 50)), null).getRecordSet(), fields);
    }

    private static List<String> column(RecordSet recordSet, String field) {
        return Arrays.stream(recordSet.getRecords()).map(r -> r.getText(field)).collect(Collectors.toList());
    }

    private static String value(ParamMetadata[] params, String id) {
        return Arrays.stream(params).filter(p -> id.equals(p.getId())).findFirst().map(ParamMetadata::getValue).orElse(null);
    }
}
