/*
 * Part of the Stimate server stand-in (see StimateServer): the salary sections (personal data, payroll, kinds of
 * payment) over the tables of stimate-salary.json: the persons (module persons, their record groups the
 * departments), the kinds of payment (paytypes, 2380, found by a part of their code or names, paytypes~SearchPayTypes, given back
 * the values of this data file by paytypes~RestorePayType) and each person's accruals (tables, 2640, a group a person).
 * A person's blocks are pages of the person's columns (persons~PersonTabChange, changed by programs~SetParamProperty
 * with a Path persons/<block>, as a kind of payment's parameters are with paytypes/<code>, the code sent as the
 * value's id of its column Code); the payroll's list and its calculation are built at each request from the accruals of
 * the person and the asked month, each the kind of payment's amount times its quantity, and then answer the generic
 * table protocol (StimateTables), a calculation row's fixing kept in its accrual; the payroll's Очистить месяц
 * (salary~ClearRange) drops the month's accruals of the persons marked (salary~ResetSelection, which also narrows its list
 * to them), else of its current person (choosePerson), its График расчётов (salary~GetDialogParams, 2798)
 * lists the person's calculation periods (salary~…Range change them), and a regular accrual's kind of payment and quantity change
 * through amounts~SetRendBaseSums; so is the timesheet (tables, 2010), each person's hours of the month's days after the
 * person's work schedule (schedule, 2004: the hours of each weekday, or of a day typed into its norms,
 * schedule~ChangeWorkModeNorm; its group tree and its norms of a year, schedule~GetNormValues, the same way), but the
 * days off that the timesheet calendar (schedule~GetMonthCalendar, SetDayParams) marks; hours typed into it
 * (tables~ChangeRendTime: a day's, or the monthly timesheet's month's; a number) replace them.
 * The dialogs of a post, an appointment (staff~…StaffObject…), a group of work schedules (its values in schedule 2005) and
 * of a time norm's day (schedule~GetDayRange, SetDayRange) show and keep their values.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Group;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;
import ru.ralvotec.stubs.stimate.StimateServer.StimateError;

class StimateSalary implements StimateArea {

    /** A block of a person's card: a page of the person's columns, or the view its clsid names (the addresses). */
    static class Block {
        String caption;
        String clsid;
        List<String> columns = new ArrayList<>();
    }

    /** A mode of a person's regular accruals: the unit of their quantity. */
    static class AccrualMode {
        int tag;
        String name;
        String shortCut;
    }

    /** A set of kinds of payment the payroll is shown by. */
    static class PayTypeSet {
        String code;
        String name;
        String image;
    }

    /** An institution whose calculation periods close each on its own date (salary~GetRangeState, SetCloseDate). */
    static class Institution {
        String code;
        String name;
    }

    /** This area's own part of stimate-salary.json, beside its configuration. */
    static class Part {
        List<Block> blocks = new ArrayList<>();
        List<PayTypeSet> payTypeSets = new ArrayList<>();
        List<Institution> institutions = new ArrayList<>();
        List<String> jobModes = new ArrayList<>();
        List<AccrualMode> accrualModes = new ArrayList<>();
    }

    static final String PERSONS = "2001";
    static final String PAY_TYPES = "2380";
    static final String ACCRUALS = "2640";
    static final String TIMESHEET = "2010";
    static final String SCHEDULES = "2004";
    /** The posts of the staff list, their groups the departments, and the appointments of the persons to them. */
    static final String POSTS = "2710";
    static final String APPOINTMENTS = "2035";
    private static final LocalDate DELPHI_EPOCH = LocalDate.of(1899, 12, 30);
    /** The columns of an appointment that its requests send and answer under their own names. */
    private static final List<String> APPOINTMENT_FIELDS = Arrays.asList("TabNum", "RateCount", "JobMode", "FirstDate", "FirstMode", "LastDate",
            "FinalDate", "FinalMode");
    private static final Map<String, String> BASE_SUM_TITLES = Map.of("CodeText", "Должность", "Rates", "Ставки", "Amount", "Сумма", "EndDate",
            "Окончание");
    /** The salary sections whose department trees are the persons' groups: personal data, payroll, timesheet, staff. */
    private static final List<String> SECTIONS = Arrays.asList("{D9958041-524D-11D4-91A4-000021670179}",
            "{2700EC50-32E1-11D4-A4A3-0000E8D9CBDB}", "{59E41F61-ABF6-11D4-A558-0000E8D9CBDB}", "{8A973980-247F-11D4-B977-9F6E89353703}");
    private static final String BLOCK_PATH = "persons/";
    private static final String PAY_TYPE_PATH = "paytypes/";
    /** The person's columns of the payroll and the timesheet, the first of them the grids' own base columns read. */
    private static final List<String> PERSON_COLUMNS = Arrays.asList("RenderingID", "PersonName", "TabNumber", "Appointment");
    private static final String ACCRUED = "Accrued";
    /** The parts of a person's name (FIO): surname, first name, patronymic. */
    private static final List<String> NAME_PARTS = Arrays.asList("SurName", "FirstName", "Patronymic");
    /** The parameters of the work schedules' groups, a record keyed by the group. */
    static final String WORK_MODES = "2005";
    /** The values the dialogs of a post, an appointment and a work schedules' group show, with their titles. */
    private static final Map<String, List<String>> OBJECT_PARAMS = Map.of(POSTS, Arrays.asList("Post", "Salary"),
            APPOINTMENTS, Arrays.asList("TabNum", "RateCount"), WORK_MODES, Arrays.asList("DayHours", "Shift"));
    private static final Map<String, String> PARAM_TITLES = Map.of("Post", "Должность", "Salary", "Оклад", "TabNum", "Табельный номер",
            "RateCount", "Ставки", "DayHours", "Часов в день", "Shift", "Смена");
    private static final List<String> NUMBER_PARAMS = Arrays.asList("Salary", "RateCount", "DayHours");
    /** A day's working time as schedule~GetDayRange answers it and SetDayRange sends it. */
    private static final List<String> DAY_RANGE = Arrays.asList("Fixed", "wholeFrom", "wholeTill", "breakFrom", "breakTill");
    private static final List<String> CALCULATION_COLUMNS = Arrays.asList("Code", "Name", "Quantity", "Amount", "Sum");
    /** An accrual's mark "1" that the calculation's Установка фиксации sets, "" unfixed. */
    private static final String FIXED = "IsFixed";
    /** The calculation periods of the payroll's dialog График расчётов (salary, 2798), and the dialog's view. */
    private static final String RANGES = "2798";
    private static final String RANGES_DIALOG = "{DE3EDCEB-F7A0-4B02-92B6-03A070B7BEA8}";
    /** A calculation period's columns, as far as it has them: a year, a month of it, a day of that, a period (Number) of that day. */
    private static final List<String> RANGE_LEVELS = Arrays.asList("Year", "Month", "Day", "Number");
    /** The closing date's edit style of a period but a year: a date picker and the button of its institutions' dialog. */
    private static final String CLOSING_EDIT_STYLE = "18";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Locale RUSSIAN = new Locale("ru");

    private final StimateServer server;
    private final StimateTables tables;
    private final List<Block> blocks;
    private final List<PayTypeSet> payTypeSets;
    private final List<String> jobModes;
    private final List<AccrualMode> accrualModes;
    private final List<Institution> institutions;
    /** The timesheet's month of each session, MM.yyyy, and the departments ticked in its tree (GroupID, "" none). */
    private final Map<String, String> periods = new ConcurrentHashMap<>();
    private final Map<String, String> timesheetGroups = new ConcurrentHashMap<>();
    /** The days the timesheet calendar sets (schedule~SetDayParams): mask and name by yyyy-MM-dd, or by MM-dd every year. */
    private final Map<String, String[]> calendar = new ConcurrentHashMap<>();
    /** The hours typed into the timesheet (tables~ChangeRendTime): by person, month yyyy-MM and day, or no day for the month's. */
    private final Map<String, String> typedHours = new ConcurrentHashMap<>();
    /** The working time of a schedule's day (schedule~SetDayRange) by schedule/yyyy-MM-dd, as DAY_RANGE. */
    private final Map<String, String[]> dayRanges = new ConcurrentHashMap<>();
    /** The hours of a schedule's day typed into its time norms (schedule~ChangeWorkModeNorm) by schedule/yyyy-MM-dd. */
    private final Map<String, String> dayNorms = new ConcurrentHashMap<>();
    /** The payroll's month of each session, MM.yyyy, and the person whose calculations its dialog График расчётов shows. */
    private final Map<String, String> payrollPeriods = new ConcurrentHashMap<>();
    private final Map<String, String> schedulePersons = new ConcurrentHashMap<>();
    /** The payroll's current person of each session, by session~SectionID and (latest) by session; the persons marked. */
    private final Map<String, String> currentPersons = new ConcurrentHashMap<>();
    private final Map<String, String> payrollMarks = new ConcurrentHashMap<>();
    /** The calculation period each person's payroll calculates (salary~ActivateRange), by person; the activations awaiting their resume. */
    private final Map<String, String> activeRanges = new ConcurrentHashMap<>();
    private final Map<String, String> activations = new ConcurrentHashMap<>();
    /** A calculation period's closing date and its user for an institution (salary~SetCloseDate), by period~institution. */
    private final Map<String, String[]> closings = new ConcurrentHashMap<>();

    /** The key of typedHours: a person's hours of a month's day, or of the month with no day. */
    private static String hoursKey(String person, YearMonth month, String day) {
        return person + "/" + month + "/" + day;
    }

    /** The key of dayRanges and dayNorms: a schedule's day, none of no schedule. */
    private static String dayKey(Record schedule, LocalDate day) {
        return (schedule == null ? "" : schedule.key) + "/" + day;
    }

    /** The key of closings: a calculation period's closing for an institution. */
    private static String closingKey(String range, String institution) {
        return range + "~" + institution;
    }

    StimateSalary(StimateServer server) {
        this.server = server;
        this.tables = new StimateTables(server);
        server.data.addPart("/stimate-salary.json");
        // the posts' departments are the persons' groups, which the salary sections' trees change
        server.data.configurations.stream().filter(c -> !c.tables("staff").isEmpty())
                .forEach(c -> c.table("staff", POSTS).groups = c.table("persons", PERSONS).groups);
        try (InputStream in = StimateSalary.class.getResourceAsStream("/stimate-salary.json")) {
            Part part = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Part.class);
            blocks = part.blocks;
            payTypeSets = part.payTypeSets;
            jobModes = part.jobModes;
            accrualModes = part.accrualModes;
            institutions = part.institutions;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "persons~getpersonblocks": {
                server.session(request);
                NodeBuilder items = NodeBuilders.node("items").flags(Node.FLAG_ARRAY);
                for (int i = 0; i < blocks.size(); i++) {
                    NodeBuilder item = NodeBuilders.node("item").attr("caption", blocks.get(i).caption);
                    items.nodes(blocks.get(i).clsid != null ? item.attr("clsid", blocks.get(i).clsid) : item.attr("path", BLOCK_PATH + i));
                }
                return NodeBuilders.node("Result").nodes(items).build();
            }
            case "persons~getpersonphoto": {
                Configuration config = server.session(request).config;
                if (request.params.getOrDefault("id", "").isEmpty()) {
                    // the card of a new person, not saved yet: no photo
                    return new Node("Result");
                }
                Record person = person(config, request.params.get("id"));
                return NodeBuilders.node("Result").data(StimateImages.image(server.data, config.id() + "/images/0/" + person.key + ".png")).build();
            }
            case "persons~getpersongroup":
                return NodeBuilders.node("Result").attr("GroupID", person(server.session(request).config, request.params.get("ID")).group).build();
            case "persons~searchperson":
            case "salary~searchperson":
            case "staff~searchperson": {
                // the persons whose name holds Text, with an appointment of the personnel number Number and, if Check, one in force
                // from FirstDate to LastDate (none sent: one not ended): each a raw attribute, its name the person's name and its value
                // the person's id, or (the payroll, the timesheet, the staff list: GetRendHistoryParams is asked of it) the key of
                // that appointment begun last
                Configuration config = server.session(request).config;
                Table persons = config.table("persons", PERSONS);
                Table appointments = config.table("staff", APPOINTMENTS);
                String text = request.params.getOrDefault("Text", "").toLowerCase();
                String number = request.params.getOrDefault("Number", "");
                boolean working = StimateServer.intParam(request, "Check") == 1;
                String first = request.params.get("FirstDate");
                boolean ofPersons = request.route.startsWith("persons~");
                NodeBuilder result = NodeBuilders.node("Result");
                persons.records.stream().filter(p -> value(persons, p, "FIO").toLowerCase().contains(text)).forEach(p -> {
                    Record found = appointments.records.stream().filter(a -> p.key.equals(value(appointments, a, "Person"))
                            && (number.isEmpty() || number.equals(value(appointments, a, "TabNum"))) && (!working || (first == null
                            ? value(appointments, a, "LastDate").isEmpty() : inForce(appointments, a, LocalDate.parse(first), LocalDate.parse(request.params.get("LastDate"))))))
                            .max(Comparator.comparing(a -> value(appointments, a, "FirstDate"))).orElse(null);
                    String id = ofPersons ? (found != null || number.isEmpty() && !working ? p.key : null) : found == null ? null : found.key;
                    if (id != null) {
                        result.rowAttr(value(persons, p, "FIO"), Long.parseLong(id));
                    }
                });
                return result.build();
            }
            case "persons~persontabchange":
                return personTab(request);
            case "programs~setparamproperty": {
                String path = request.params.get("Path");
                if (path != null && path.startsWith(BLOCK_PATH)) {
                    return setPersonValue(request);
                }
                return path != null && path.startsWith(PAY_TYPE_PATH) ? setPayTypeValue(request) : null;
            }
            case "persons~setoptions": {
                // Value: an option's bit (1 the name locked, 2 in the archive), which each request turns over
                Configuration config = server.session(request).config;
                Table persons = config.table("persons", PERSONS);
                Record person = person(config, request.params.get("ID"));
                String options = value(persons, person, "Options");
                set(persons, person, "Options", String.valueOf((options.isEmpty() ? 0 : Integer.parseInt(options)) ^ StimateServer.intParam(request, "Value")));
                return new Node("Result");
            }
            case "salary~setcurrentrendering":
                server.session(request);
                choosePerson(request, request.params.getOrDefault("ID", ""));
                return new Node("Result");
            case "salary~resetselection":
                server.session(request);
                payrollMarks.put(request.sessionId, request.params.getOrDefault("value", ""));
                return new Node("Result");
            case "persons~setcurrentrendering":
            case "salary~resetrenderings":
            case "salary~resetvalues":
                server.session(request);
                return new Node("Result");
            case "departments~getgrouptree":
                return salarySection(request) ? groupTree(request, "persons", PERSONS) : null;
            case "schedule~getgrouptree":
                return groupTree(request, "schedule", SCHEDULES);
            case "paytypes~getpaytypesets": {
                server.session(request);
                NodeBuilder result = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
                payTypeSets.forEach(s -> result.nodes(NodeBuilders.node("item").attr("code", s.code).attr("name", s.name).attr("image", s.image)));
                return result.build();
            }
            case "paytypes~getpaytypeparams":
                return payTypeParams(request);
            case "paytypes~searchpaytypes": {
                // the kinds of payment whose code, short name or name hold the value: their names and record ids
                Table payTypes = server.session(request).config.table("paytypes", PAY_TYPES);
                String value = request.params.getOrDefault("Value", "").toLowerCase();
                NodeBuilder result = NodeBuilders.node("Result").flags(Node.FLAG_ARRAY);
                payTypes.records.stream().filter(r -> r.values.subList(0, 3).stream().anyMatch(v -> v.toLowerCase().contains(value)))
                        .forEach(r -> result.nodes(NodeBuilders.node("item").attr("ID", r.key).attr("Name", r.values.get(payTypes.columns.indexOf("Name")))));
                return result.build();
            }
            case "paytypes~restorepaytype":
                return restorePayType(request);
            case "paytypes~getgrouptree":
            case "paytypes~getpaytypelinks":
                // the kinds of payment of this data are linked to no other
                server.session(request);
                return new Node("Result");
            case "salary~gettablelayout": {
                if (RANGES.equals(request.params.get("ObjType"))) {
                    return rangesLayout(request);
                }
                // the grid's base columns show the person; the layout adds the accrued sum
                server.session(request);
                Table accrued = new Table();
                accrued.columns.add(ACCRUED);
                return NodeBuilders.node("Result").attr("Caption", "Расчёт зарплаты").attr("Title", "Сотрудник")
                        .attr("PayTypeSet", request.params.get("PayTypeSet")).attr("RangeObjType", ACCRUALS)
                        .nodes(StimateTables.columns(accrued)).build();
            }
            case "salary~handletable":
                if (RANGES.equals(request.params.get("ObjType"))) {
                    return rangesTable(request);
                }
                // the calculation of one person (Values=1), then the current one, else the list of persons with their accrued sums
                if ("1".equals(request.params.get("Values")) && !request.params.getOrDefault("RenderingID", "").isEmpty()) {
                    choosePerson(request, person(server.session(request).config, request.params.get("RenderingID")).key);
                }
                return "1".equals(request.params.get("Values")) ? calculationTable(request) : tables.handleTable(payroll(request), request);
            case "salary~clearrange":
                return request.params.containsKey("Range") ? clearRange(request) : clearMonth(request);
            case "salary~getdialogparams":
                return scheduleDialog(request);
            case "salary~activaterange":
            case "salary~refreshrange":
            case "salary~createrange":
            case "salary~deleterange":
            case "salary~setclosedate":
            case "salary~getrangestate":
                return rangeAction(request);
            case "project~resumerequest": {
                // the payroll moved to the activated period's month: the period answered is the one its dialog marks
                String range = activations.remove(String.valueOf(request.params.get("requestId")));
                return range == null ? null : NodeBuilders.node("Result").attr("Range", range).build();
            }
            case "tables~resetrenderings":
                // the timesheet's month and departments, which its record requests don't name
                server.session(request);
                periods.put(request.sessionId, period(request));
                timesheetGroups.put(request.sessionId, request.params.getOrDefault("GroupID", ""));
                return new Node("Result");
            case "tables~setcurrentrendering":
            case "tables~resetselection":
                server.session(request);
                return new Node("Result");
            case "tables~changerendtime": {
                Table timesheet = server.session(request).config.table("tables", TIMESHEET);
                YearMonth month = YearMonth.of(Integer.parseInt(request.params.get("Year")), Integer.parseInt(request.params.get("Month")));
                String day = request.params.get("Day");
                // hours with a letter are refused, the cell keeping its hours
                typedHours.put(hoursKey(request.params.get("RenderingID"), month, day == null ? "" : day),
                        StimateTables.number(timesheet, "Hours", request.params.get("Value")));
                return new Node("Result");
            }
            case "tables~handletable":
                if (ACCRUALS.equals(request.params.get("ObjType"))) {
                    // the accruals of the person chosen in the payroll's list (GroupID), who is then the current one
                    String personId = request.params.getOrDefault("GroupID", "");
                    if (server.session(request).config.table("persons", PERSONS).record(personId) != null) {
                        choosePerson(request, personId);
                    }
                    return accrualsTable(request);
                }
                return TIMESHEET.equals(request.params.get("ObjType")) ? tables.handleTable(timesheet(request), request) : null;
            case "schedule~getnormvalues":
                return normValues(request);
            case "schedule~changeworkmodenorm":
                return changeNorm(request);
            case "schedule~getmonthcalendar":
                server.session(request);
                return monthCalendar(YearMonth.of(Integer.parseInt(request.params.get("Year")), Integer.parseInt(request.params.get("Month"))));
            case "schedule~setdayparams": {
                server.session(request);
                LocalDate day = LocalDate.of(Integer.parseInt(request.params.get("Year")), Integer.parseInt(request.params.get("Month")),
                        Integer.parseInt(request.params.get("Day")));
                boolean annual = "1".equals(request.params.get("Annual"));
                calendar.remove(day.toString());
                calendar.remove(day.toString().substring(5));
                calendar.put(annual ? day.toString().substring(5) : day.toString(), new String[] { request.params.get("Mask"), request.params.get("Name") });
                return new Node("Result");
            }
            default:
                return staff(request);
        }
    }

    /**
     * A person's name as saved: its parts posted (the card's fields) make its FIO; a FIO posted for a person with no
     * parts (a new one typed in the grid) gives them, its words in turn.
     */
    @Override
    public void recordsChanged(Request request, Table table, List<Record> records, String event) {
        Node recordSet = request.content == null ? null : request.content.getFirstNode("recordSet");
        Node attributes = recordSet == null ? null : recordSet.getFirstNode("attributes");
        if (!"persons".equalsIgnoreCase(table.module) || !PERSONS.equals(table.objType) || attributes == null) {
            return;
        }
        List<String> posted = new ArrayList<>();
        attributes.getRawAttributes().forEach(a -> posted.add(a.getKey()));
        for (Record person : records) {
            if (!posted.contains("FIO") && NAME_PARTS.stream().anyMatch(posted::contains)) {
                set(table, person, "FIO", NAME_PARTS.stream().map(c -> value(table, person, c)).filter(v -> !v.isEmpty()).collect(Collectors.joining(" ")));
            } else if (posted.contains("FIO") && NAME_PARTS.stream().allMatch(c -> value(table, person, c).isEmpty())) {
                String[] words = value(table, person, "FIO").trim().split("\\s+", NAME_PARTS.size());
                for (int i = 0; i < words.length; i++) {
                    set(table, person, NAME_PARTS.get(i), words[i]);
                }
            }
        }
    }

    /**
     * The staff routes: the appointments of the persons to the posts of the staff list (staff 2035, a group a post of
     * 2710) listed by post and month, changed one by one (RendHistoryBeforeOperation) or made by a new appointment
     * (ChangeRendering, which ends the person's appointment of the same job mode the day before), the post, department
     * and dates of an appointment, or of a person's one in force on a date or in a month; and the regular accruals of a
     * person (amounts~GetRendBaseSums) and the dates and base sums of the person's or post's appointments.
     */
    private Node staff(Request request) {
        switch (request.route) {
            case "staff~getjobmodes":
                server.session(request);
                return NodeBuilders.node("Result").attr("Value", String.join("\r\n", jobModes)).build();
            case "staff~getappointmentsstringlist": {
                Table posts = server.session(request).config.table("staff", POSTS);
                List<String> groups = posts.groupAndSubgroups(request.params.getOrDefault("GroupId", ""));
                NodeBuilder result = NodeBuilders.node("Result");
                posts.records.stream().filter(r -> groups.contains(r.group))
                        .forEach(r -> result.nodes(NodeBuilders.node("item").attr("ID", r.key).attr("Name", value(posts, r, "Post"))));
                return result.build();
            }
            case "staff~getrendhistorylist":
                return appointmentList(request);
            case "staff~rendhistorybeforeoperation":
                return changeAppointment(request);
            case "staff~changerendering":
                return newAppointment(request);
            case "staff~getrendhistoryparams": {
                Configuration config = server.session(request).config;
                return appointmentParams(config, appointment(config, request.params.get("ObjRef")));
            }
            case "staff~getrenderingondateparams": {
                // the day, a Delphi date, in force on which the person's (ObjRef) appointment is asked
                Configuration config = server.session(request).config;
                LocalDate day = DELPHI_EPOCH.plusDays((long) Double.parseDouble(request.params.get("Date")));
                Record appointment = appointedInForce(config, request.params.get("ObjRef"), day, day);
                Table appointments = config.table("staff", APPOINTMENTS);
                NodeBuilder result = NodeBuilders.node("Result").attr("AppointmentID", appointment.group)
                        .attr("DepartmentID", post(config, appointment.group).group).attr("StartDate", value(appointments, appointment, "FirstDate"));
                String last = value(appointments, appointment, "LastDate");
                return (last.isEmpty() ? result : result.attr("EndDate", last)).build();
            }
            case "staff~getrenderingstaff": {
                // the department and dates of the person's appointment in the month
                Configuration config = server.session(request).config;
                Record person = person(config, request.params.get("ID"));
                YearMonth month = YearMonth.of(Integer.parseInt(request.params.get("year")), Integer.parseInt(request.params.get("month")));
                Record appointment = appointedInForce(config, person.key, month.atDay(1), month.atEndOfMonth());
                Table appointments = config.table("staff", APPOINTMENTS);
                NodeBuilder result = NodeBuilders.node("Result").attr("ID", post(config, appointment.group).group)
                        .attr("First", delphiDate(value(appointments, appointment, "FirstDate")));
                String last = value(appointments, appointment, "LastDate");
                return (last.isEmpty() ? result : result.attr("Last", delphiDate(last))).build();
            }
            case "amounts~getrendbasesums":
                return accrualSums(request);
            case "amounts~setrendbasesums":
                setAccrualSum(request);
                return accrualSums(request);
            case "amounts~getrendbaselist":
                return baseList(request);
            case "amounts~getrendbasevalueslist":
                return baseValues(request);
            case "amounts~getobjectparamlist":
                return baseParams(request);
            case "staff~getstaffobjectparams":
            case "schedule~getworkmodeparams":
                return objectParams(request);
            case "staff~setstaffobjectvalues":
            case "schedule~setworkmodevalues":
                return setObjectValues(request);
            case "programs~setparamobjecttext":
            case "programs~getparamobjecttext":
                // a plain value of those dialogs (ObjType 7): the text as typed
                server.session(request);
                return "7".equals(request.params.get("ObjType")) ? NodeBuilders.node("Result").attr("ObjRef", request.params.getOrDefault("ObjRef", ""))
                        .attr("Text", request.params.getOrDefault("Text", "")).attr("EditVal", request.params.getOrDefault("Text", "")).build() : null;
            case "schedule~getdayrange":
            case "schedule~setdayrange":
                return dayRange(request);
            default:
                return null;
        }
    }

    /**
     * The record whose values the dialog of a post (staff, ObjType 2710, ObjRef), an appointment (2035) or a work
     * schedules' group (schedule~…WorkModeParams, Mode: its values in WORK_MODES, a record keyed by the group) shows.
     */
    private static Record paramsRecord(Configuration config, Request request) {
        if (!"staff".equals(request.module)) {
            Group group = config.table("schedule", SCHEDULES).group(request.params.getOrDefault("Mode", ""));
            if (group == null) {
                throw new StimateError("Группа графиков " + request.params.get("Mode") + " не найдена");
            }
            Table modes = config.table("schedule", WORK_MODES);
            return modes.record(group.id) != null ? modes.record(group.id) : newRecord(modes, null, group.id);
        }
        return POSTS.equals(request.params.get("ObjType")) ? post(config, request.params.get("ObjRef")) : appointment(config, request.params.get("ObjRef"));
    }

    /** The values a dialog Настройки... (staff) or Параметры (a work schedules' group) shows: its columns (OBJECT_PARAMS), texts. */
    private Node objectParams(Request request) {
        Configuration config = server.session(request).config;
        Record record = paramsRecord(config, request);
        Table table = "staff".equals(request.module) ? config.table("staff", request.params.get("ObjType")) : config.table("schedule", WORK_MODES);
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        OBJECT_PARAMS.get(table.objType).forEach(column -> items.nodes(NodeBuilders.node("item").attr("ID", column).attr("Name", column)
                .attr("ShortName", column).attr("Title", PARAM_TITLES.get(column)).attr("Text", value(table, record, column)).attr("DataType", "7")));
        return NodeBuilders.node("Result").attr("Caption", table.name).nodes(items).build();
    }

    /** The values a dialog's OK sends, each a node of the content named by its column with its Value; a number column takes a number. */
    private Node setObjectValues(Request request) {
        Configuration config = server.session(request).config;
        Record record = paramsRecord(config, request);
        Table table = "staff".equals(request.module) ? config.table("staff", request.params.get("ObjType")) : config.table("schedule", WORK_MODES);
        for (Node item : request.content == null ? Collections.<Node>emptyList() : request.content.getNodes()) {
            String value = item.getAttributeFirstValue("Value");
            if (!OBJECT_PARAMS.get(table.objType).contains(item.getName()) || value == null) {
                throw new StimateError("Параметр " + item.getName() + " не найден");
            }
            if (NUMBER_PARAMS.contains(item.getName()) && !value.matches("\\d+([.,]\\d+)?")) {
                throw new StimateError("Значение " + value + " не число");
            }
            set(table, record, item.getName(), NUMBER_PARAMS.contains(item.getName()) ? value.replace(',', '.') : value);
        }
        return new Node("Result");
    }

    /**
     * The working time of a day of a work schedule (Mode, Year, Month, Day): kept by schedule~SetDayRange (Fixed, the
     * times from and till, of the break too), else from 9:00 the day's hours of the schedule, after a break from 13:00 to
     * 14:00 on a day of more than four.
     */
    private Node dayRange(Request request) {
        Table schedules = server.session(request).config.table("schedule", SCHEDULES);
        Record schedule = "setdayrange".equals(request.action) ? scheduleToSet(schedules, request.params.get("Mode"))
                : workSchedule(schedules, request.params.get("Mode"));
        LocalDate day = LocalDate.of(Integer.parseInt(request.params.get("Year")), Integer.parseInt(request.params.get("Month")),
                Integer.parseInt(request.params.get("Day")));
        String key = dayKey(schedule, day);
        if ("setdayrange".equals(request.action)) {
            String[] range = new String[DAY_RANGE.size()];
            for (int i = 0; i < range.length; i++) {
                range[i] = request.params.getOrDefault(DAY_RANGE.get(i), "");
                if (i > 0 && !range[i].isEmpty() && !range[i].matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
                    throw new StimateError("Время " + range[i] + " не в виде ЧЧ:ММ");
                }
            }
            range[0] = "1".equals(range[0]) || "true".equalsIgnoreCase(range[0]) ? "1" : "0";
            dayRanges.put(key, range);
            return new Node("Result");
        }
        String[] range = dayRanges.get(key);
        if (range == null) {
            int hours = new BigDecimal(dayHours(schedule, day)).intValue();
            range = hours == 0 ? new String[] { "0", "", "", "", "" }
                    : new String[] { "0", "09:00", String.format("%02d:00", 9 + hours + (hours > 4 ? 1 : 0)), hours > 4 ? "13:00" : "", hours > 4 ? "14:00" : "" };
        }
        NodeBuilder result = NodeBuilders.node("Result");
        for (int i = 0; i < range.length; i++) {
            result.attr(DAY_RANGE.get(i), range[i]);
        }
        return result.build();
    }

    /**
     * The first work schedule of a group of them, none in an empty one: the time norm's requests name as Mode the group
     * chosen in the schedules' tree (016 TimeNormView), which lists the groups only, as GetWorkModeParams does.
     */
    private static Record workSchedule(Table schedules, String mode) {
        if (mode == null || schedules.group(mode) == null) {
            throw new StimateError("Группа графиков " + mode + " не найдена");
        }
        return schedules.records.stream().filter(r -> mode.equals(r.group)).findFirst().orElse(null);
    }

    /** The first work schedule of a group whose days' time is set: an empty group's days have none, which can't be set. */
    private static Record scheduleToSet(Table schedules, String mode) {
        Record schedule = workSchedule(schedules, mode);
        if (schedule == null) {
            throw new StimateError("В группе графиков " + mode + " нет графиков работы");
        }
        return schedule;
    }

    private static String delphiDate(String isoDate) {
        return String.valueOf(ChronoUnit.DAYS.between(DELPHI_EPOCH, LocalDate.parse(isoDate)));
    }

    private static String value(Table table, Record record, String column) {
        return record.values.get(table.columns.indexOf(column));
    }

    private static void set(Table table, Record record, String column, String value) {
        record.values.set(table.columns.indexOf(column), value == null ? "" : value);
    }

    private static Record post(Configuration config, String id) {
        Record post = config.table("staff", POSTS).record(id == null ? "" : id);
        if (post == null) {
            throw new StimateError("Должность " + id + " не найдена");
        }
        return post;
    }

    private static Record appointment(Configuration config, String id) {
        Record appointment = config.table("staff", APPOINTMENTS).record(id == null ? "" : id);
        if (appointment == null) {
            throw new StimateError("Назначение " + id + " не найдено");
        }
        return appointment;
    }

    /** Whether the appointment runs on some day from one date to another (its last date empty: with no end). */
    private static boolean inForce(Table appointments, Record appointment, LocalDate from, LocalDate to) {
        String last = value(appointments, appointment, "LastDate");
        return !LocalDate.parse(value(appointments, appointment, "FirstDate")).isAfter(to) && (last.isEmpty() || !LocalDate.parse(last).isBefore(from));
    }

    /**
     * The person's appointment in force in the period, the one begun last, else the person's one begun last (whose
     * dates the program moves its month to); none: null.
     */
    private static Record appointmentInForce(Configuration config, String personId, LocalDate from, LocalDate to) {
        Table appointments = config.table("staff", APPOINTMENTS);
        Comparator<Record> byFirstDate = Comparator.comparing(r -> value(appointments, r, "FirstDate"));
        List<Record> own = appointments.records.stream().filter(r -> value(appointments, r, "Person").equals(personId)).collect(Collectors.toList());
        return own.stream().filter(r -> inForce(appointments, r, from, to)).max(byFirstDate).orElse(own.stream().max(byFirstDate).orElse(null));
    }

    /** The person's appointment as appointmentInForce finds it; a person never appointed: an error. */
    private static Record appointedInForce(Configuration config, String personId, LocalDate from, LocalDate to) {
        Record appointment = appointmentInForce(config, personId, from, to);
        if (appointment == null) {
            throw new StimateError("Сотрудник " + personId + " не назначен на должность");
        }
        return appointment;
    }

    /** The appointments to a post (ObjRef) in force in the period ObjFD to ObjLD, by their first date, as item0, item1… */
    private Node appointmentList(Request request) {
        Configuration config = server.session(request).config;
        Table appointments = config.table("staff", APPOINTMENTS);
        Record post = post(config, request.params.get("ObjRef"));
        LocalDate from = LocalDate.parse(request.params.get("ObjFD"));
        LocalDate to = LocalDate.parse(request.params.get("ObjLD"));
        List<Record> list = appointments.records.stream().filter(r -> post.key.equals(r.group) && inForce(appointments, r, from, to))
                .sorted(Comparator.comparing(r -> value(appointments, r, "FirstDate"))).collect(Collectors.toList());
        NodeBuilder result = NodeBuilders.node("Result");
        for (int i = 0; i < list.size(); i++) {
            result.nodes(appointmentItem(config, "item" + i, list.get(i)));
        }
        return result.build();
    }

    /** An appointment's values: its person (id, name) and rendering (the person), its fields and the appointment after it. */
    private static NodeBuilder appointmentItem(Configuration config, String name, Record appointment) {
        Table appointments = config.table("staff", APPOINTMENTS);
        Table persons = config.table("persons", PERSONS);
        Record person = persons.record(value(appointments, appointment, "Person"));
        NodeBuilder item = NodeBuilders.node(name).attr("ID", appointment.key).attr("RenderingID", person.key).attr("PersonID", person.key)
                .attr("PersonText", value(persons, person, "FIO"));
        APPOINTMENT_FIELDS.forEach(f -> item.attr(f, value(appointments, appointment, f)));
        String next = value(appointments, appointment, "NextID");
        if (!next.isEmpty()) {
            Record nextPost = post(config, appointment(config, next).group);
            item.attr("NextID", next).attr("NextAppointment", nextPost.key).attr("NextAppointmentText", value(config.table("staff", POSTS), nextPost, "Post"));
        }
        return item;
    }

    /** An appointment's post (ObjRef, AppointmentID), department, person and dates, as the staff section moves to it. */
    private static Node appointmentParams(Configuration config, Record appointment) {
        Table appointments = config.table("staff", APPOINTMENTS);
        String first = value(appointments, appointment, "FirstDate");
        String last = value(appointments, appointment, "LastDate");
        NodeBuilder result = NodeBuilders.node("Result").attr("ID", appointment.key).attr("ObjType", POSTS).attr("ObjRef", appointment.group)
                .attr("AppointmentID", appointment.group).attr("DepartmentID", post(config, appointment.group).group)
                .attr("PersonID", value(appointments, appointment, "Person")).attr("RenderingID", value(appointments, appointment, "Person"))
                .attr("RateCount", value(appointments, appointment, "RateCount")).attr("FirstDate", first).attr("ObjFD", first);
        return (last.isEmpty() ? result : result.attr("LastDate", last).attr("ObjLD", last)).build();
    }

    /**
     * An appointment of the post ObjRef kept (Operation Post; ID 0: a new one) from the fields sent, its person
     * PersonID, or deleted (Delete); the answer to Post: its values anew.
     */
    private Node changeAppointment(Request request) {
        Configuration config = server.session(request).config;
        Table appointments = config.table("staff", APPOINTMENTS);
        String id = request.params.getOrDefault("ID", "0");
        if ("Delete".equals(request.params.get("Operation"))) {
            appointments.records.remove(appointment(config, id));
            return new Node("Result");
        }
        Record post = post(config, request.params.get("ObjRef"));
        Record person = person(config, request.params.get("PersonID"));
        if (request.params.getOrDefault("FirstDate", "").isEmpty()) {
            throw new StimateError("Не задана дата назначения");
        }
        // rates with a letter are refused before anything is kept
        String rates = StimateTables.number(appointments, "RateCount", request.params.get("RateCount"));
        Record appointment = "0".equals(id) || id.isEmpty() ? newRecord(appointments, post.key) : appointment(config, id);
        set(appointments, appointment, "Person", person.key);
        APPOINTMENT_FIELDS.stream().filter(request.params::containsKey)
                .forEach(f -> set(appointments, appointment, f, "RateCount".equals(f) ? rates : request.params.get(f)));
        return appointmentItem(config, "Result", appointment).build();
    }

    private static Record newRecord(Table table, String group) {
        return newRecord(table, group, null);
    }

    /** A new record of blank values in a group, under a key of its own (none: the table's next). */
    private static Record newRecord(Table table, String group, String key) {
        Record record = table.add();
        record.key = key == null ? record.key : key;
        record.group = group;
        table.columns.forEach(c -> record.values.add(""));
        return record;
    }

    /**
     * The person's (PersonId) new appointment to the post ObjRef from FirstDate, in the job mode of the list's index
     * JobMode and with RateCount rates (a decimal comma); the person's appointment of that job mode in force then ends
     * the day before and names the new one as its next. The answer: the new appointment's id (ObjRef).
     */
    private Node newAppointment(Request request) {
        Configuration config = server.session(request).config;
        Table appointments = config.table("staff", APPOINTMENTS);
        Record post = post(config, request.params.get("ObjRef"));
        Record person = person(config, request.params.get("PersonId"));
        String first = request.params.getOrDefault("FirstDate", "");
        int mode = StimateServer.intParam(request, "JobMode");
        if (first.isEmpty() || mode < 0 || mode >= jobModes.size()) {
            throw new StimateError("Не заданы дата назначения или форма назначения");
        }
        LocalDate day = LocalDate.parse(first);
        Record before = appointmentInForce(config, person.key, day, day);
        String rates = StimateTables.number(appointments, "RateCount", request.params.getOrDefault("RateCount", "1"));
        Record appointment = newRecord(appointments, post.key);
        set(appointments, appointment, "Person", person.key);
        set(appointments, appointment, "TabNum", before == null ? person.key : value(appointments, before, "TabNum"));
        set(appointments, appointment, "RateCount", rates);
        set(appointments, appointment, "JobMode", jobModes.get(mode));
        set(appointments, appointment, "FirstDate", first);
        set(appointments, appointment, "FirstMode", "Назначение");
        set(appointments, appointment, "LastDate", request.params.get("LastDate"));
        if (before != null && inForce(appointments, before, day, day) && value(appointments, before, "JobMode").equals(jobModes.get(mode))) {
            set(appointments, before, "LastDate", day.minusDays(1).toString());
            set(appointments, before, "NextID", appointment.key);
        }
        return NodeBuilders.node("Result").attr("ObjRef", appointment.key).build();
    }

    /**
     * The regular accruals of a person (RenderingID) in a month (Year, Month; All 1: of every month): each with its
     * kind of payment, its quantity in the unit of the kind of payment's mode (Modes), the kind of payment's amount
     * and their product; a month's accrual runs from its first to its last day. No person chosen: none.
     */
    private Node accrualSums(Request request) {
        Configuration config = server.session(request).config;
        Table payTypes = config.table("paytypes", PAY_TYPES);
        Table accruals = config.table("tables", ACCRUALS);
        String personId = request.params.get("RenderingID");
        if (personId != null && !personId.isEmpty()) {
            person(config, personId);
        }
        String period = period(request);
        boolean all = "1".equals(request.params.get("All"));
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (Record accrual : accruals.records) {
            String accrualPeriod = value(accruals, accrual, "Period");
            if (!accrual.group.equals(personId) || !(all || accrualPeriod.isEmpty() || accrualPeriod.equals(period)) || !filled(accruals, accrual)) {
                continue;
            }
            Record payType = knownPayType(payTypes, value(accruals, accrual, "Code"));
            AccrualMode mode = accrualModes.stream().filter(m -> String.valueOf(m.tag).equals(value(payTypes, payType, "Mode"))).findFirst()
                    .orElseThrow(() -> new StimateError("Режим начисления " + value(payTypes, payType, "Mode") + " не найден"));
            BigDecimal quantity = new BigDecimal(value(accruals, accrual, "Quantity"));
            BigDecimal amount = new BigDecimal(value(payTypes, payType, "Amount"));
            NodeBuilder item = NodeBuilders.node("item").attr("ID", accrual.key).attr("PayType", payType.key).attr("Name", value(payTypes, payType, "Name"))
                    .attr("Value", quantity.toPlainString() + (mode.shortCut == null ? "" : " " + mode.shortCut)).attr("Tag", String.valueOf(mode.tag))
                    .attr("Amount", quantity.multiply(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).attr("Base", amount.toPlainString())
                    .attr("Month", "0").attr("Source", "0");
            if (!accrualPeriod.isEmpty()) {
                YearMonth month = YearMonth.parse(accrualPeriod, DateTimeFormatter.ofPattern("MM.yyyy"));
                item.attr("FirstDate", month.atDay(1).toString()).attr("LastDate", month.atEndOfMonth().toString());
            }
            items.nodes(item);
        }
        NodeBuilder modes = NodeBuilders.node("Modes").flags(Node.FLAG_ARRAY);
        for (AccrualMode mode : accrualModes) {
            NodeBuilder item = NodeBuilders.node("item").attr("Name", mode.name).attr("Tag", String.valueOf(mode.tag));
            modes.nodes(mode.shortCut == null ? item : item.attr("ShortCut", mode.shortCut));
        }
        return NodeBuilders.node("Result").nodes(modes, items).build();
    }

    /**
     * The dates from which the base sums of a person (ObjType 2010) or a post (2710, ObjRef) hold: the first dates of
     * its appointments, each as item0, item1… with the appointment's id; the person as renderingID.
     */
    private Node baseList(Request request) {
        Configuration config = server.session(request).config;
        Table appointments = config.table("staff", APPOINTMENTS);
        String objRef = request.params.get("ObjRef");
        boolean ofPerson = "2010".equals(request.params.get("ObjType"));
        List<Record> list = appointments.records.stream().filter(r -> objRef.equals(ofPerson ? value(appointments, r, "Person") : r.group))
                .sorted(Comparator.comparing(r -> value(appointments, r, "FirstDate"))).collect(Collectors.toList());
        NodeBuilder result = NodeBuilders.node("Result");
        if (ofPerson) {
            result.attr("renderingID", person(config, objRef).key);
        }
        for (int i = 0; i < list.size(); i++) {
            result.nodes(NodeBuilders.node("item" + i).attr("ID", list.get(i).key).attr("Date", value(appointments, list.get(i), "FirstDate")));
        }
        return result.build();
    }

    /** The base sum of an appointment (ObjRef): its post's salary times its rates, to its last date. */
    private Node baseValues(Request request) {
        NodeBuilder item = NodeBuilders.node("item0").attr("ID", request.params.get("ObjRef"));
        Map<String, String> values = baseSum(request, request.params.get("ObjRef"));
        values.forEach(item::attr);
        return NodeBuilders.node("Result").nodes(item.attr("AmountText", values.get("Amount"))).build();
    }

    /** The parameters of an appointment's base sum (ID), as the salary fund's properties grid lists them. */
    private Node baseParams(Request request) {
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        baseSum(request, request.params.get("ID")).forEach((name, value) -> items.nodes(NodeBuilders.node("item").attr("ID", name)
                .attr("Name", name).attr("Title", BASE_SUM_TITLES.get(name)).attr("Text", value).attr("DataType", "7")));
        return NodeBuilders.node("Result").nodes(items).build();
    }

    /** An appointment's post (CodeText), rates, their sum at the post's salary (a decimal comma) and last date. */
    private Map<String, String> baseSum(Request request, String id) {
        Configuration config = server.session(request).config;
        Table appointments = config.table("staff", APPOINTMENTS);
        Table posts = config.table("staff", POSTS);
        Record appointment = appointment(config, id);
        Record post = post(config, appointment.group);
        String rates = value(appointments, appointment, "RateCount");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("CodeText", value(posts, post, "Post"));
        values.put("Rates", rates);
        values.put("Amount", new BigDecimal(value(posts, post, "Salary")).multiply(new BigDecimal(rates)).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString().replace('.', ','));
        values.put("EndDate", value(appointments, appointment, "LastDate"));
        return values;
    }

    private boolean salarySection(Request request) {
        String sectionId = request.params.get("SectionID");
        return sectionId != null && !sectionId.isEmpty()
                && SECTIONS.contains(server.session(request).config.section(sectionId).clsid);
    }

    /**
     * The record groups of a table of a salary section, which holds no tables of its own: the departments of the
     * persons, the groups of the work schedules.
     */
    private Node groupTree(Request request, String module, String objType) {
        Request groups = new Request();
        groups.route = module + "~getgrouptree";
        groups.module = module;
        groups.action = "getgrouptree";
        groups.sessionId = request.sessionId;
        groups.params.putAll(request.params);
        groups.params.remove("SectionID");
        groups.params.put("ObjType", objType);
        Node tree = tables.answer(groups);
        // the section's module (departments, schedule) names no table: its ChangeTreeNodes changes this one's groups
        server.tables.openTree(request, server.session(request).config.table(module, objType));
        return tree;
    }

    private static Record person(Configuration config, String id) {
        Record person = config.table("persons", PERSONS).record(id == null ? "" : id);
        if (person == null) {
            throw new StimateError("Сотрудник " + id + " не найден");
        }
        return person;
    }

    private Block block(String path) {
        int index = Integer.parseInt(path.substring(BLOCK_PATH.length()));
        if (index < 0 || index >= blocks.size()) {
            throw new StimateError("Блок " + path + " не найден");
        }
        return blocks.get(index);
    }

    /** The parameters of a person's block: its columns, each with the person's value. */
    private Node personTab(Request request) {
        Configuration config = server.session(request).config;
        String path = request.params.get("Path");
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        // the card of a new person, not saved yet: none
        Record person = request.params.getOrDefault("ID", "").isEmpty() ? null : person(config, request.params.get("ID"));
        if (person != null && path != null && path.startsWith(BLOCK_PATH)) {
            List<String> columns = config.table("persons", PERSONS).columns;
            for (String column : block(path).columns) {
                items.nodes(NodeBuilders.node("item").attr("ID", column).attr("Name", column).attr("Title", column)
                        .attr("Text", person.values.get(columns.indexOf(column))).attr("DataType", "7"));
            }
        }
        return NodeBuilders.node("Result").attr("Path", path).nodes(items).build();
    }

    /** A value of a person's block (ID: the column, GroupID: the person), kept in the persons table. */
    private Node setPersonValue(Request request) {
        Configuration config = server.session(request).config;
        Record person = person(config, request.params.get("GroupID"));
        String column = request.params.get("ID");
        if (!block(request.params.get("Path")).columns.contains(column)) {
            throw new StimateError("Параметр " + column + " не найден");
        }
        String value = request.params.get("Value");
        person.values.set(config.table("persons", PERSONS).columns.indexOf(column), value);
        return paramChanged(column, value);
    }

    /** The answer to a changed parameter: its column and new value. */
    private static Node paramChanged(String column, String value) {
        NodeBuilder values = NodeBuilders.node("Values").flags(Node.FLAG_ARRAY)
                .nodes(NodeBuilders.node("item").attr("ID", column).attr("Value", value).attr("ObjRef", value));
        return NodeBuilders.node("Result").attr("ID", column).nodes(values).build();
    }

    /** A kind of payment's parameters, by its code: its columns, changed as the grid's values are. */
    private Node payTypeParams(Request request) {
        Table payTypes = server.session(request).config.table("paytypes", PAY_TYPES);
        Record payType = payType(payTypes, request.params.get("code"));
        NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
        for (int i = 0; i < payTypes.columns.size(); i++) {
            items.nodes(NodeBuilders.node("item").attr("ID", payTypes.columns.get(i)).attr("Name", payTypes.columns.get(i))
                    .attr("Title", payTypes.columns.get(i)).attr("Text", payType == null ? "" : payType.values.get(i)).attr("DataType", "7"));
        }
        return NodeBuilders.node("Result").attr("Path", PAY_TYPE_PATH + request.params.get("code")).nodes(items).build();
    }

    /** A parameter of a kind of payment (ID: the column, Path: paytypes/<code>), kept in the kinds of payment table. */
    private Node setPayTypeValue(Request request) {
        Table payTypes = server.session(request).config.table("paytypes", PAY_TYPES);
        Record payType = payType(payTypes, request.params.get("Path").substring(PAY_TYPE_PATH.length()));
        String column = request.params.get("ID");
        if (payType == null || !payTypes.columns.contains(column)) {
            throw new StimateError("Параметр " + column + " не найден");
        }
        String value = StimateTables.number(payTypes, column, request.params.get("Value"));
        payType.values.set(payTypes.columns.indexOf(column), value);
        return paramChanged(column, value);
    }

    /** A kind of payment (ID) given back the values its configuration holds for it (this area's data file). */
    private Node restorePayType(Request request) {
        Configuration config = server.session(request).config;
        Table payTypes = config.table("paytypes", PAY_TYPES);
        String id = String.valueOf(request.params.get("ID"));
        Record payType = payTypes.record(id);
        Record configured;
        try (InputStream in = StimateSalary.class.getResourceAsStream("/stimate-salary.json")) {
            configured = StimateServer.read(in).configurations.stream().filter(c -> c.name.equalsIgnoreCase(config.name))
                    .flatMap(c -> c.tables(payTypes.module).stream()).filter(t -> t.objType.equals(PAY_TYPES))
                    .map(t -> t.record(id)).filter(r -> r != null).findFirst().orElse(null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (payType == null || configured == null) {
            throw new StimateError("Вида оплаты " + id + " нет в конфигурации");
        }
        payType.values.clear();
        payType.values.addAll(configured.values);
        server.recordsChanged(request, payTypes, List.of(payType), "Изменение записи");
        return new Node("Result");
    }

    private static Record payType(Table payTypes, String code) {
        int column = payTypes.columns.indexOf("Code");
        return payTypes.records.stream().filter(r -> r.values.get(column).equals(code)).findFirst().orElse(null);
    }

    /** The kind of payment of a code given to an accrual, none for no code; a code of none is refused. */
    private static Record knownPayType(Table payTypes, String code) {
        Record payType = payType(payTypes, code);
        if (payType == null && !code.isEmpty()) {
            throw new StimateError("Вид оплаты " + code + " не найден");
        }
        return payType;
    }

    /**
     * The accruals of a person in a month (Year, Month): those of that period (MM.yyyy) and the standing ones (no
     * period), each with its kind of payment's amount and their product, a line not yet given both with no sum; each
     * line can be changed (CanModify, sent as the value's id), but the total.
     */
    private Table calculation(Request request) {
        Configuration config = server.session(request).config;
        Table result = new Table();
        result.module = "salary";
        result.objType = "2010";
        result.name = "Расчёт";
        result.columns.addAll(CALCULATION_COLUMNS);
        // a row's mark of fixing and its right to be changed are sent as the value's id, which the calculation's grid reads
        result.columns.addAll(Arrays.asList(FIXED, "CanModify"));
        result.stateFields.addAll(Arrays.asList(FIXED, "CanModify"));
        String personId = request.params.get("RenderingID");
        if (personId == null || personId.isEmpty()) {
            return result;
        }
        Table payTypes = config.table("paytypes", PAY_TYPES);
        Table accruals = config.table("tables", ACCRUALS);
        String period = period(request);
        BigDecimal total = BigDecimal.ZERO;
        for (Record accrual : accruals.records) {
            String accrualPeriod = accrual.values.get(accruals.columns.indexOf("Period"));
            if (!personId.equals(accrual.group) || !(accrualPeriod.isEmpty() || accrualPeriod.equals(period))) {
                continue;
            }
            String code = accrual.values.get(accruals.columns.indexOf("Code"));
            Record payType = knownPayType(payTypes, code);
            String quantity = accrual.values.get(accruals.columns.indexOf("Quantity"));
            String amount = payType == null ? "" : payType.values.get(payTypes.columns.indexOf("Amount"));
            String sum = "";
            if (filled(accruals, accrual)) {
                BigDecimal count = new BigDecimal(quantity);
                quantity = count.toPlainString();
                BigDecimal product = count.multiply(new BigDecimal(amount)).setScale(2, BigDecimal.ROUND_HALF_UP);
                total = total.add(product);
                sum = product.toPlainString();
            }
            Record row = result.add();
            // the row stands for its accrual, under the accrual's key
            row.key = accrual.key;
            row.values.addAll(Arrays.asList(code, payType == null ? "" : payType.values.get(payTypes.columns.indexOf("Name")), quantity,
                    amount, sum, value(accruals, accrual, FIXED), "1"));
        }
        Record row = result.add();
        row.values.addAll(Arrays.asList("", "Итого", "", "", total.toPlainString(), "", ""));
        return result;
    }

    /** An accrual with its kind of payment and quantity: one not yet given them counts nothing in the calculations. */
    private static boolean filled(Table accruals, Record accrual) {
        return !value(accruals, accrual, "Code").isEmpty() && !value(accruals, accrual, "Quantity").isEmpty();
    }

    /**
     * The calculation of one person through the table protocol; a line posted by its RecordIndex keeps in its accrual
     * the kind of payment (Code, one of the kinds of payment) and quantity typed and its mark of fixing (Установка
     * фиксации, IsFixed); a new line (Новая запись: PostRecord with NewRecord 1) is a new accrual of the person and
     * month; a line deleted (DeleteRecord by RecordIndex) drops its accrual; the total's refused.
     */
    private Node calculationTable(Request request) {
        Table calculation = calculation(request);
        Node content = request.content;
        String command = content == null ? null : content.getAttributeFirstValue("command");
        boolean post = "PostRecord".equalsIgnoreCase(command);
        if (!post && !"DeleteRecord".equalsIgnoreCase(command)) {
            return tables.handleTable(calculation, request);
        }
        Configuration config = server.session(request).config;
        Table accruals = config.table("tables", ACCRUALS);
        boolean created = post && "1".equals(content.getAttributeFirstValue("NewRecord"));
        Record line = null;
        if (!created) {
            String index = content.getAttributeFirstValue("RecordIndex");
            int row = index == null || !index.matches("\\d+") ? -1 : Integer.parseInt(index);
            if (row < 0 || row >= calculation.records.size() - 1) {
                throw new StimateError("Строка расчёта " + index + " не изменяется");
            }
            line = accruals.record(calculation.records.get(row).key);
        }
        if (!post) {
            server.recordsChanged(request, accruals, List.of(line), "Удаление записи");
            accruals.records.remove(line);
            return NodeBuilders.node("Result").attr("RecordCount", String.valueOf(calculation(request).records.size()))
                    .nodes(StimateTables.recordSet(calculation, Collections.emptyList())).build();
        }
        // a kind of payment that is none and a quantity with a letter are refused before anything is kept
        Table payTypes = config.table("paytypes", PAY_TYPES);
        List<String> codes = postedValues(request, "Code");
        Record payType = codes.isEmpty() ? null : knownPayType(payTypes, codes.get(0));
        List<String> quantities = postedValues(request, "Quantity");
        String quantity = quantities.isEmpty() ? null : StimateTables.number(accruals, "Quantity", quantities.get(0));
        Record accrual = created ? newRecord(accruals, person(config, request.params.get("RenderingID")).key) : line;
        if (created) {
            set(accruals, accrual, "Period", period(request));
            set(accruals, accrual, "IsExcluded", "0");
        }
        if (!codes.isEmpty()) {
            set(accruals, accrual, "Code", codes.get(0));
            set(accruals, accrual, "Name", payType == null ? "" : value(payTypes, payType, "Name"));
        }
        if (quantity != null) {
            set(accruals, accrual, "Quantity", quantity.trim());
        }
        List<String> fixed = postedValues(request, FIXED);
        if (!fixed.isEmpty()) {
            set(accruals, accrual, FIXED, fixed.get(0));
        }
        server.recordsChanged(request, accruals, List.of(accrual), "Изменение записи");
        Table after = calculation(request);
        Record row = after.records.stream().filter(r -> accrual.key.equals(r.key)).findFirst().orElseThrow();
        return NodeBuilders.node("Result").attr("RecordIndex", String.valueOf(after.records.indexOf(row)))
                .attr("RecordCount", String.valueOf(after.records.size())).nodes(StimateTables.recordSet(after, List.of(row))).build();
    }

    /**
     * Очистить месяц (ClearRange, List 1: the list): the accruals of the month (Year, Month) of the table ObjType dropped
     * for the persons the list is narrowed to (ResetSelection), else for the section's current person (choosePerson);
     * their standing accruals and those of other months stay.
     */
    private Node clearMonth(Request request) {
        Configuration config = server.session(request).config;
        Table accruals = config.table("tables", request.params.get("ObjType"));
        String marks = payrollMarks.getOrDefault(request.sessionId, "");
        String selection = marks.isEmpty() ? currentPersons.getOrDefault(request.sessionId + "~" + request.params.get("SectionID"), "") : marks;
        if (selection.isEmpty()) {
            throw new StimateError("Не выбран сотрудник");
        }
        List<String> persons = Arrays.stream(selection.split(",")).map(id -> person(config, id).key).collect(Collectors.toList());
        String period = period(request);
        List<Record> dropped = accruals.records.stream().filter(r -> persons.contains(r.group) && period.equals(value(accruals, r, "Period")))
                .collect(Collectors.toList());
        server.recordsChanged(request, accruals, dropped, "Удаление записи");
        accruals.records.removeAll(dropped);
        return new Node("Result");
    }

    /** GetDialogParams of the payroll's График расчётов: the calculation periods' view, for the payroll's current person, at the active one. */
    private Node scheduleDialog(Request request) {
        Configuration config = server.session(request).config;
        String current = currentPersons.getOrDefault(request.sessionId, "");
        if (current.isEmpty()) {
            throw new StimateError("Не выбран сотрудник");
        }
        Record person = person(config, current);
        schedulePersons.put(request.sessionId, person.key);
        return NodeBuilders.node("Result").attr("CLSID", RANGES_DIALOG)
                .attr("Title", "График расчётов: " + value(config.table("persons", PERSONS), person, "FIO")).attr("ID", activeRange(request, person.key)).build();
    }

    /** The payroll's month of the session (its list's last request), else the current one. */
    private YearMonth payrollMonth(Request request) {
        String period = payrollPeriods.get(request.sessionId);
        return period == null ? YearMonth.now() : YearMonth.parse(period, DateTimeFormatter.ofPattern("MM.yyyy"));
    }

    /** The period a person's payroll calculates: the one last activated, else the month the payroll shows, if the person has it. */
    private String activeRange(Request request, String person) {
        Table ranges = server.session(request).config.table("salary", RANGES);
        YearMonth month = payrollMonth(request);
        List<String> shown = Arrays.asList(String.valueOf(month.getYear()), String.valueOf(month.getMonthValue()));
        return activeRanges.containsKey(person) ? activeRanges.get(person) : personRanges(ranges, person).stream()
                .filter(r -> rangeLevels(ranges, r).equals(shown)).map(r -> r.key).findFirst().orElse("");
    }

    /** The layout of the calculation periods: the person's active one (Range), the columns beside the view's own. */
    private Node rangesLayout(Request request) {
        server.session(request);
        String person = schedulePersons.get(request.sessionId);
        return NodeBuilders.node("Result").attr("Caption", "График расчётов").attr("Range", person == null ? "" : activeRange(request, person))
                .nodes(NodeBuilders.node("Columns").flags(Node.FLAG_ARRAY).nodes(NodeBuilders.node("item").attr("FieldName", ACCRUED)
                        .attr("Title", "Начислено"))).build();
    }

    /** A period's values of RANGE_LEVELS, as far as it has them. */
    private static List<String> rangeLevels(Table ranges, Record range) {
        return RANGE_LEVELS.stream().map(c -> value(ranges, range, c)).filter(v -> !v.isEmpty()).collect(Collectors.toList());
    }

    /** The periods of a person, each followed by those within it, in the order of their years, months, days and numbers. */
    private static List<Record> personRanges(Table ranges, String person) {
        Comparator<Record> order = Comparator.comparing(
                r -> RANGE_LEVELS.stream().mapToInt(c -> value(ranges, r, c).isEmpty() ? -1 : Integer.parseInt(value(ranges, r, c))).toArray(),
                Arrays::compare);
        return ranges.records.stream().filter(r -> person.equals(r.group)).sorted(order).collect(Collectors.toList());
    }

    /** The periods of a person within the period of these levels, itself among them. */
    private static List<Record> within(Table ranges, String person, List<String> levels) {
        return personRanges(ranges, person).stream().filter(r -> {
            List<String> own = rangeLevels(ranges, r);
            return own.size() >= levels.size() && own.subList(0, levels.size()).equals(levels);
        }).collect(Collectors.toList());
    }

    private static Record range(Table ranges, String id) {
        Record range = id == null ? null : ranges.record(id);
        if (range == null) {
            throw new StimateError("Расчётный период " + id + " не найден");
        }
        return range;
    }

    private static String monthName(String month) {
        return Month.of(Integer.parseInt(month)).getDisplayName(TextStyle.FULL_STANDALONE, RUSSIAN);
    }

    /** A period's text in the dialog's tree: its year, its month's name, its day, or a period's name. */
    private static String rangeText(Table ranges, Record range) {
        List<String> levels = rangeLevels(ranges, range);
        return levels.size() == 2 ? monthName(levels.get(1)) : levels.size() == 4 ? value(ranges, range, "Name") : levels.get(levels.size() - 1);
    }

    /** A period's closing date: the latest of its institutions' dates once each has one, else none. */
    private String closingDate(String range) {
        List<LocalDate> dates = institutions.stream().map(i -> closings.get(closingKey(range, i.code))).filter(c -> c != null)
                .map(c -> LocalDate.parse(c[0], DATE)).collect(Collectors.toList());
        return dates.isEmpty() || dates.size() < institutions.size() ? "" : Collections.max(dates).format(DATE);
    }

    /**
     * The calculation periods of the person whose График расчётов the session opened (salary, 2798, a group a person): each
     * under the period it is within, with its Year, Month, Day and Number, its user, its closing date and what is accrued to
     * the person in its months (a year's, else its month's).
     */
    private Table ranges(Request request) {
        Configuration config = server.session(request).config;
        Table result = new Table();
        result.module = "salary";
        result.objType = RANGES;
        result.name = "График расчётов";
        result.columns.addAll(Arrays.asList("CalcRange", "Owner", "AcceptDate", ACCRUED));
        // the view names a row's actions by the id of its period's text
        result.keyFields.add("CalcRange");
        String personId = schedulePersons.get(request.sessionId);
        if (personId == null) {
            return result;
        }
        Record person = person(config, personId);
        Table ranges = config.table("salary", RANGES);
        for (Record range : personRanges(ranges, person.key)) {
            List<String> levels = rangeLevels(ranges, range);
            BigDecimal accrued = BigDecimal.ZERO;
            for (int m = 1; m <= 12; m++) {
                if (levels.size() > 1 && m != Integer.parseInt(levels.get(1))) {
                    continue;
                }
                Request one = new Request();
                one.sessionId = request.sessionId;
                one.params.put("Year", levels.get(0));
                one.params.put("Month", String.valueOf(m));
                one.params.put("RenderingID", person.key);
                List<Record> rows = calculation(one).records;
                accrued = accrued.add(new BigDecimal(rows.get(rows.size() - 1).values.get(CALCULATION_COLUMNS.indexOf("Sum"))));
            }
            Record row = new Record();
            row.key = range.key;
            for (int i = 0; i < levels.size(); i++) {
                row.attributes.put(RANGE_LEVELS.get(i), levels.get(i));
            }
            row.attributes.put("RecordLevel", String.valueOf(levels.size() - 1));
            if (levels.size() > 1) {
                row.attributes.put("EditStyle", CLOSING_EDIT_STYLE);
            }
            row.values.addAll(Arrays.asList(rangeText(ranges, range), value(ranges, range, "Owner"), closingDate(range.key), accrued.toPlainString()));
            result.records.add(row);
        }
        return result;
    }

    /**
     * The calculation periods through the table protocol; a period's text posted (Период расчета, the row Recordkey) renames
     * it: a year, a month of its year or a day of its month another that the person has not (the periods within it
     * following), a period (Number) by any name.
     */
    private Node rangesTable(Request request) {
        List<String> texts = postedValues(request, "CalcRange");
        if (texts.isEmpty()) {
            return tables.handleTable(ranges(request), request);
        }
        Table ranges = server.session(request).config.table("salary", RANGES);
        Record range = range(ranges, request.content.getAttributeFirstValue("Recordkey"));
        List<String> levels = rangeLevels(ranges, range);
        int level = levels.size() - 1;
        String text = texts.get(0).trim();
        if (level == 3) {
            if (text.isEmpty()) {
                throw new StimateError("Не задано название периода");
            }
            set(ranges, range, "Name", text);
            return tables.handleTable(ranges(request), request);
        }
        String value = level == 1 ? IntStream.rangeClosed(1, 12).mapToObj(String::valueOf).filter(m -> monthName(m).equalsIgnoreCase(text)).findFirst().orElse("") : text;
        List<String> renamed = new ArrayList<>(levels);
        renamed.set(level, value);
        if (!value.matches(level == 0 ? "\\d{4}" : "\\d+") || level == 2
                && !YearMonth.of(Integer.parseInt(levels.get(0)), Integer.parseInt(levels.get(1))).isValidDay(Integer.parseInt(value))) {
            throw new StimateError("Период расчета " + text + " не распознан");
        }
        if (!renamed.equals(levels) && !within(ranges, range.group, renamed).isEmpty()) {
            throw new StimateError("Период расчета " + text + " уже есть");
        }
        within(ranges, range.group, levels).forEach(r -> set(ranges, r, RANGE_LEVELS.get(level), value));
        return tables.handleTable(ranges(request), request);
    }

    /**
     * The actions of a calculation period (Range) of the dialog: ActivateRange (the person's payroll calculates it, and
     * moves to its Year and Month by the intermediate salary~ActivateRange, whose resume answers it), RefreshRange (answers
     * it, its row then read again), CreateRange (a period beside it, Child 0, or within it, Child 1: a year after the
     * person's last, else the first month, day or number its parent has not; none chosen: a year), DeleteRange (with the
     * periods within it), GetRangeState (its institutions' closing dates) and SetCloseDate (a date or none, of one
     * institution, OrgTypeCls, else of all).
     */
    private Node rangeAction(Request request) {
        Configuration config = server.session(request).config;
        Table ranges = config.table("salary", RANGES);
        String id = request.params.getOrDefault("Range", "");
        if ("createrange".equals(request.action)) {
            String person = id.isEmpty() ? schedulePersons.get(request.sessionId) : range(ranges, id).group;
            List<String> levels = id.isEmpty() ? new ArrayList<>() : rangeLevels(ranges, range(ranges, id));
            List<String> parent = "1".equals(request.params.get("Child")) ? levels : levels.subList(0, Math.max(0, levels.size() - 1));
            if (person == null || parent.size() == RANGE_LEVELS.size()) {
                throw new StimateError("Расчётный период здесь не создаётся");
            }
            List<Integer> taken = within(ranges, person, parent).stream().map(r -> rangeLevels(ranges, r)).filter(l -> l.size() == parent.size() + 1)
                    .map(l -> Integer.parseInt(l.get(parent.size()))).collect(Collectors.toList());
            int limit = parent.size() == 1 ? 12 : parent.size() == 2
                    ? YearMonth.of(Integer.parseInt(parent.get(0)), Integer.parseInt(parent.get(1))).lengthOfMonth() : Integer.MAX_VALUE;
            int next = parent.isEmpty() ? taken.stream().max(Integer::compare).orElse(payrollMonth(request).getYear() - 1) + 1 : 1;
            while (taken.contains(next)) {
                next++;
            }
            if (next > limit) {
                throw new StimateError("Все периоды расчета здесь уже есть");
            }
            Record created = ranges.add();
            created.group = person(config, person).key;
            created.values.addAll(Collections.nCopies(ranges.columns.size(), ""));
            for (int i = 0; i < parent.size(); i++) {
                set(ranges, created, RANGE_LEVELS.get(i), parent.get(i));
            }
            set(ranges, created, RANGE_LEVELS.get(parent.size()), String.valueOf(next));
            set(ranges, created, "Name", parent.size() == 3 ? "Период " + next : "");
            set(ranges, created, "Owner", server.session(request).user.name);
            return NodeBuilders.node("Result").attr("ID", created.key).build();
        }
        Record range = range(ranges, id);
        List<String> levels = rangeLevels(ranges, range);
        switch (request.action) {
            case "activaterange": {
                activeRanges.put(range.group, range.key);
                String requestId = "range" + range.key + "-" + request.sessionId;
                activations.put(requestId, range.key);
                NodeBuilder params = NodeBuilders.node("Params").attr("RequestID", requestId).attr("Year", levels.get(0));
                return NodeBuilders.node("Result").attr("Break", "1").attr("Module", "salary").attr("Token", "ActivateRange")
                        .nodes(levels.size() > 1 ? params.attr("Month", levels.get(1)) : params).build();
            }
            case "deleterange":
                for (Record dropped : within(ranges, range.group, levels)) {
                    ranges.records.remove(dropped);
                    activeRanges.remove(dropped.group, dropped.key);
                    institutions.forEach(i -> closings.remove(closingKey(dropped.key, i.code)));
                }
                return NodeBuilders.node("Result").attr("ID", range.key).build();
            case "getrangestate": {
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                for (Institution institution : institutions) {
                    String[] closing = closings.getOrDefault(closingKey(range.key, institution.code), new String[] { "", "" });
                    items.nodes(NodeBuilders.node("item").attr("OrgTypeCls", institution.code).attr("OrgName", institution.name)
                            .attr("Date", closing[0]).attr("Doc", "").attr("Info", closing[1]));
                }
                String day = levels.size() > 2 ? LocalDate.of(Integer.parseInt(levels.get(0)), Integer.parseInt(levels.get(1)),
                        Integer.parseInt(levels.get(2))).format(DATE) : "";
                String title = levels.size() == 1 ? levels.get(0) : levels.size() == 2 ? monthName(levels.get(1)) + " " + levels.get(0)
                        : levels.size() == 3 ? day : rangeText(ranges, range) + " " + day;
                return NodeBuilders.node("Result").attr("Title", "Период расчета: " + title).nodes(items).build();
            }
            case "setclosedate": {
                String date = request.params.getOrDefault("Date", "").trim();
                String institution = request.params.get("OrgTypeCls");
                if (levels.size() == 1) {
                    throw new StimateError("У года нет даты закрытия");
                }
                if (institution != null && institutions.stream().noneMatch(i -> i.code.equals(institution))) {
                    throw new StimateError("Учреждение " + institution + " не найдено");
                }
                try {
                    // typed in the row as yyyy-MM-dd, in the institutions' dialog as its date field gives it
                    date = date.isEmpty() ? date : LocalDate.parse(date, DateTimeFormatter.ofPattern("[dd.MM.yyyy][yyyy-MM-dd]")).format(DATE);
                } catch (DateTimeParseException e) {
                    throw new StimateError("Дата " + date + " не распознана");
                }
                for (Institution i : institutions) {
                    if (institution == null || i.code.equals(institution)) {
                        if (date.isEmpty()) {
                            closings.remove(closingKey(range.key, i.code));
                        } else {
                            closings.put(closingKey(range.key, i.code), new String[] { date, server.session(request).user.name });
                        }
                    }
                }
                return new Node("Result");
            }
            default:
                // refreshrange: its accrued sum is computed as its row is read
                return NodeBuilders.node("Result").attr("ID", range.key).build();
        }
    }

    /**
     * Удалить расчёт (ClearRange of a Range): the accruals of the period's person in its months (a year's, else its
     * month's) dropped; the standing ones and those of other months stay.
     */
    private Node clearRange(Request request) {
        Configuration config = server.session(request).config;
        Table ranges = config.table("salary", RANGES);
        Record range = range(ranges, request.params.get("Range"));
        List<String> levels = rangeLevels(ranges, range);
        Table accruals = config.table("tables", ACCRUALS);
        String months = levels.size() == 1 ? "\\d\\d" : String.format("%02d", Integer.parseInt(levels.get(1)));
        List<Record> dropped = accruals.records.stream()
                .filter(r -> range.group.equals(r.group) && value(accruals, r, "Period").matches(months + "\\." + levels.get(0))).collect(Collectors.toList());
        server.recordsChanged(request, accruals, dropped, "Удаление записи");
        accruals.records.removeAll(dropped);
        return new Node("Result");
    }

    /** The values of a column that a PostRecord's record set carries. */
    private static List<String> postedValues(Request request, String column) {
        List<String> values = new ArrayList<>();
        Node content = request.content;
        Node recordSet = content == null || !"PostRecord".equalsIgnoreCase(content.getAttributeFirstValue("command")) ? null
                : content.getFirstNode("recordSet");
        Node attributes = recordSet == null ? null : recordSet.getFirstNode("attributes");
        Node records = recordSet == null ? null : recordSet.getFirstNode("records");
        if (attributes == null || records == null) {
            return values;
        }
        List<String> names = attributes.getRawAttributes().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        for (Node item : records.getNodes()) {
            Node data = item.getFirstNode("data");
            List<Map.Entry<String, Long>> raw = data == null ? new ArrayList<>() : data.getRawAttributes();
            if (names.indexOf(column) >= 0 && names.indexOf(column) < raw.size()) {
                values.add(raw.get(names.indexOf(column)).getKey());
            }
        }
        return values;
    }

    /**
     * The accruals (tables, 2640) through the table protocol: a kind of payment posted (Code) must be one of the kinds
     * of payment, whose name its accrual then takes.
     */
    private Node accrualsTable(Request request) {
        Configuration config = server.session(request).config;
        Table accruals = config.table("tables", ACCRUALS);
        Table payTypes = config.table("paytypes", PAY_TYPES);
        postedValues(request, "Code").forEach(code -> knownPayType(payTypes, code));
        Node answer = tables.handleTable(accruals, request);
        for (Record accrual : accruals.records) {
            Record payType = payType(payTypes, value(accruals, accrual, "Code"));
            if (payType != null) {
                set(accruals, accrual, "Name", value(payTypes, payType, "Name"));
            }
        }
        return answer;
    }

    /**
     * A regular accrual of the person (RenderingID) changed in the tab График постоянных начислений (периоды)
     * (amounts~SetRendBaseSums, Item: Status 4 changed, 8 deleted): its kind of payment (PayType, a record of the kinds
     * of payment) and its quantity (Value, before its mode's unit). A new one (Status 2) comes without a kind of
     * payment, which the accruals' tab Начисления gives a new accrual.
     */
    private void setAccrualSum(Request request) {
        Configuration config = server.session(request).config;
        Table accruals = config.table("tables", ACCRUALS);
        Table payTypes = config.table("paytypes", PAY_TYPES);
        Record person = person(config, request.params.get("RenderingID"));
        Node item = request.content == null ? null : request.content.getFirstNode("Item");
        String status = item == null ? "" : String.valueOf(item.getAttributeFirstValue("Status"));
        if ("2".equals(status)) {
            throw new StimateError("Не задан вид оплаты");
        }
        Record accrual = item == null ? null : accruals.record(String.valueOf(item.getAttributeFirstValue("ID")));
        if (accrual == null || !person.key.equals(accrual.group)) {
            throw new StimateError("Начисление не найдено");
        }
        if ("8".equals(status)) {
            server.recordsChanged(request, accruals, List.of(accrual), "Удаление записи");
            accruals.records.remove(accrual);
            return;
        }
        String payTypeId = item.getAttributeFirstValue("PayType");
        Record payType = payTypeId == null ? payType(payTypes, value(accruals, accrual, "Code")) : payTypes.record(payTypeId);
        if (payType == null) {
            throw new StimateError("Вид оплаты " + payTypeId + " не найден");
        }
        String value = item.getAttributeFirstValue("Value");
        String quantity = value == null ? value(accruals, accrual, "Quantity") : value.trim().split("\\s+")[0].replace(',', '.');
        if (!quantity.matches("\\d+(\\.\\d+)?")) {
            throw new StimateError("Значение " + value + " не является числом");
        }
        set(accruals, accrual, "Code", value(payTypes, payType, "Code"));
        set(accruals, accrual, "Name", value(payTypes, payType, "Name"));
        set(accruals, accrual, "Quantity", quantity);
        server.recordsChanged(request, accruals, List.of(accrual), "Изменение записи");
    }

    /** The person a section (SectionID) chose, the one of its latest calculation or SetCurrentRendering's: its current one. */
    private void choosePerson(Request request, String id) {
        currentPersons.put(request.sessionId + "~" + request.params.get("SectionID"), id);
        currentPersons.put(request.sessionId, id);
    }

    /** The departments ticked (ids, comma-separated) and those under them; none ticked: null, every person's. */
    private static List<String> departments(Table persons, String ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        List<String> groups = new ArrayList<>();
        Arrays.stream(ids.split(",")).forEach(id -> groups.addAll(persons.groupAndSubgroups(id)));
        return groups;
    }

    /**
     * The persons of the payroll (those of the departments ticked, GroupID, and the marked ones while it is narrowed to
     * them) with what is accrued to each in the asked month.
     */
    private Table payroll(Request request) {
        Configuration config = server.session(request).config;
        payrollPeriods.put(request.sessionId, period(request));
        Table result = new Table();
        result.module = "salary";
        result.objType = "2010";
        result.name = "Расчёт зарплаты";
        result.columns.addAll(PERSON_COLUMNS);
        // the person is sent as the id of RenderingID, which the payroll's details ask their records by (GroupID)
        result.stateFields.add(PERSON_COLUMNS.get(0));
        result.columns.add(ACCRUED);
        Table persons = config.table("persons", PERSONS);
        List<String> marked = Arrays.asList(payrollMarks.getOrDefault(request.sessionId, "").split(","));
        List<String> groups = departments(persons, request.params.get("GroupID"));
        for (Record person : persons.records) {
            if (!marked.equals(List.of("")) && !marked.contains(person.key) || groups != null && !groups.contains(person.group)) {
                continue;
            }
            Request one = new Request();
            one.sessionId = request.sessionId;
            one.params.putAll(request.params);
            one.params.put("RenderingID", person.key);
            List<Record> rows = calculation(one).records;
            Record row = result.add();
            row.key = person.key;
            row.values.addAll(personValues(persons, person));
            row.values.add(rows.get(rows.size() - 1).values.get(CALCULATION_COLUMNS.indexOf("Sum")));
        }
        return result;
    }

    /**
     * The timesheet of the month and the departments of the session (tables~ResetRenderings; else the current month and
     * every person): each person's hours of each day as the person's work schedule (WorkMode) gives them for its weekday,
     * their days and their sum; asked in days (Type 1), a worked day as 1.
     */
    private Table timesheet(Request request) {
        Configuration config = server.session(request).config;
        Table result = new Table();
        result.module = "tables";
        result.objType = TIMESHEET;
        result.name = "Табель";
        result.columns.addAll(PERSON_COLUMNS);
        // the person is sent as the id of RenderingID, which the salary sections take as the person chosen
        result.stateFields.add(PERSON_COLUMNS.get(0));
        result.columns.addAll(config.table("tables", TIMESHEET).columns);
        String period = periods.get(request.sessionId);
        YearMonth month = period == null ? YearMonth.now() : YearMonth.parse(period, DateTimeFormatter.ofPattern("MM.yyyy"));
        for (int day = 1; day <= 31; day++) {
            result.columns.add("Day" + day);
        }
        Table persons = config.table("persons", PERSONS);
        Table schedules = config.table("schedule", SCHEDULES);
        // Type 1 (Дни) shows a worked day as one day, else (2, Часы) as its hours
        boolean inDays = request.content != null && "1".equals(request.content.getAttributeFirstValue("Type"));
        List<String> groups = departments(persons, timesheetGroups.get(request.sessionId));
        for (Record person : persons.records) {
            if (groups != null && !groups.contains(person.group)) {
                continue;
            }
            String workMode = person.values.get(persons.columns.indexOf("WorkMode"));
            // a new person with no work schedule yet has no hours
            Record schedule = workMode.isEmpty() ? null : schedules.record(workMode);
            if (schedule == null && !workMode.isEmpty()) {
                throw new StimateError("График работы сотрудника " + person.key + " не найден");
            }
            List<String> days = new ArrayList<>();
            int workDays = 0;
            BigDecimal hours = BigDecimal.ZERO;
            for (int day = 1; day <= 31; day++) {
                if (day > month.lengthOfMonth()) {
                    days.add("");
                    continue;
                }
                // the schedule's columns after its name run from Monday to Sunday; a day the calendar marks is a day off
                String value = dayHours(schedule, month.atDay(day));
                value = typedHours.getOrDefault(hoursKey(person.key, month, String.valueOf(day)), value);
                BigDecimal dayHours = new BigDecimal(value.isEmpty() ? "0" : value);
                workDays += dayHours.signum() > 0 ? 1 : 0;
                hours = hours.add(dayHours);
                days.add(dayHours.signum() > 0 ? dayValue(value, inDays) : "");
            }
            Record row = result.add();
            row.key = person.key;
            row.values.addAll(personValues(persons, person));
            // the month's hours typed into the monthly timesheet stand for the days' sum
            row.values.addAll(Arrays.asList(String.valueOf(workDays), typedHours.getOrDefault(hoursKey(person.key, month, ""), hours.toPlainString())));
            row.values.addAll(days);
        }
        return result;
    }

    /**
     * The time norms of a group of work schedules (Mode, see workSchedule) in a year: for each month the hours of each day
     * after its first schedule's weekday and the calendar's days off ("x" past the month's end), and their sum; an empty
     * group's hours are none. Asked in days (Type 1, as the timesheet), a working day as 1, a day off as 0 and the sum the
     * month's working days.
     */
    private Node normValues(Request request) {
        Record schedule = workSchedule(server.session(request).config.table("schedule", SCHEDULES), request.params.get("Mode"));
        boolean inDays = "1".equals(request.params.get("Type"));
        NodeBuilder months = NodeBuilders.node("Month").flags(Node.FLAG_ARRAY);
        for (int m = 1; m <= 12; m++) {
            YearMonth month = YearMonth.of(Integer.parseInt(request.params.get("Year")), m);
            NodeBuilder days = NodeBuilders.node("Day").flags(Node.FLAG_ARRAY);
            BigDecimal sum = BigDecimal.ZERO;
            for (int day = 1; day <= 31; day++) {
                String hours = day > month.lengthOfMonth() ? "x" : dayValue(dayHours(schedule, month.atDay(day)), inDays);
                sum = sum.add(new BigDecimal("x".equals(hours) ? "0" : hours));
                days.nodes(NodeBuilders.node("item").attr("Text", hours).attr("Color", "0".equals(hours) ? "255" : "0"));
            }
            days.nodes(NodeBuilders.node("item").attr("Text", sum.toPlainString()).attr("Style", "1"));
            months.nodes(NodeBuilders.node("item").attr("Number", String.valueOf(m)).nodes(days));
        }
        return NodeBuilders.node("Result").nodes(months).build();
    }

    /**
     * A day's hours of a group's time norm typed in Часы (016 TimeNormView: Mode, Year, Month, Days the day and Day<d>
     * its hours, none of an emptied cell): kept for the group's schedule (see workSchedule), whose day's hours they are
     * then, in the norms and the timesheet alike (dayHours); a letter, the x past the month's end and an empty group are refused.
     */
    private Node changeNorm(Request request) {
        Table schedules = server.session(request).config.table("schedule", SCHEDULES);
        Record schedule = scheduleToSet(schedules, request.params.get("Mode"));
        YearMonth month = YearMonth.of(Integer.parseInt(request.params.get("Year")), Integer.parseInt(request.params.get("Month")));
        int day = Integer.parseInt(request.params.get("Days"));
        if (!month.isValidDay(day)) {
            throw new StimateError("В месяце " + month + " нет дня " + day);
        }
        // a number, as a weekday's hours of the schedule are
        String hours = StimateTables.number(schedules, schedules.columns.get(month.atDay(day).getDayOfWeek().getValue()),
                request.params.getOrDefault("Day" + day, ""));
        dayNorms.put(dayKey(schedule, month.atDay(day)), hours.isEmpty() ? "0" : hours);
        return new Node("Result");
    }

    /**
     * A day's hours after a work schedule's weekday (none: no schedule, a weekday that a new schedule gives no hours yet)
     * and the calendar's days off, unless typed into the schedule's time norms.
     */
    private String dayHours(Record schedule, LocalDate day) {
        String weekday = schedule == null ? "" : schedule.values.get(day.getDayOfWeek().getValue());
        return dayNorms.getOrDefault(dayKey(schedule, day), "0".equals(calendarDay(day)[0]) && !weekday.isEmpty() ? weekday : "0");
    }

    /** A day's hours as the timesheet and the time norms show them in days (Type 1, Дни): a working day 1, a day off 0. */
    private static String dayValue(String hours, boolean inDays) {
        return !inDays ? hours : new BigDecimal(hours).signum() > 0 ? "1" : "0";
    }

    /** A day's mask and name the calendar holds: of that date, or of that day of every year; none: "0" and none. */
    private String[] calendarDay(LocalDate day) {
        String[] set = calendar.get(day.toString());
        return set != null ? set : calendar.getOrDefault(day.toString().substring(5), new String[] { "0", "" });
    }

    /** The days of a month, week by week, each with its weekday (number, Monday 1) and what the calendar sets for it. */
    private Node monthCalendar(YearMonth month) {
        NodeBuilder weeks = NodeBuilders.node("Weeks");
        NodeBuilder week = null;
        for (int i = 1; i <= month.lengthOfMonth(); i++) {
            LocalDate day = month.atDay(i);
            if (week == null || day.getDayOfWeek() == DayOfWeek.MONDAY) {
                week = NodeBuilders.node("week");
                weeks.nodes(week);
            }
            String[] set = calendarDay(day);
            NodeBuilder node = NodeBuilders.node("day").attr("day", String.valueOf(i))
                    .attr("number", String.valueOf(day.getDayOfWeek().getValue())).attr("mask", set[0]).attr("name", set[1])
                    .attr("annual", calendar.containsKey(day.toString().substring(5)) ? "1" : "0");
            if (!"0".equals(set[0])) {
                // a day off in red (Delphi's colour order: blue, green, red)
                node.attr("color", "255");
            }
            week.nodes(node);
        }
        return NodeBuilders.node("Result").nodes(weeks).build();
    }

    /** A person's values of PERSON_COLUMNS: the key, the name, the personnel number (the key) and the post. */
    private static List<String> personValues(Table persons, Record person) {
        return Arrays.asList(person.key, person.values.get(persons.columns.indexOf("FIO")), person.key,
                person.values.get(persons.columns.indexOf("Post")));
    }

    /** The asked month as MM.yyyy. */
    private static String period(Request request) {
        String month = request.params.get("Month");
        return (month == null ? "" : month.length() == 1 ? "0" + month : month) + "." + request.params.get("Year");
    }
}
