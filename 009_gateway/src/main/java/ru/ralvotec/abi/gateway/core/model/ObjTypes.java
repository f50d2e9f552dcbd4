/*
 * Defines integer codes in three separate families: field kinds numbered 0 to 14 with the
 * DocFieldType_ prefix, parameter kinds numbered 0 to 18 with the Param_ prefix, and object type
 * codes from 1390 upward. The first two families reuse the same small numbers, so a bare value
 * such as 4 only makes sense together with the family it came from. Most object codes are single
 * values, but several First/Last pairs bound blocks of numbers that a value can be tested against,
 * and a few single codes sit inside or right next to such blocks.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * Final with a private constructor, so the class only holds static int constants; being
 * compile-time constants, they are inlined into callers and can serve as switch case labels.
 */
public final class ObjTypes {

    private ObjTypes() {
    }

    /**
     * Field kinds run without gaps from 0 to 14, so within this family a value v is a known kind
     * exactly when 0 <= v <= 14; the next free kind number is 15.
     */
    public static final int DocFieldType_UnitMoney = 0;
    public static final int DocFieldType_String = 1;
    public static final int DocFieldType_Integer = 2;
    public static final int DocFieldType_Float = 3;
    public static final int DocFieldType_Boolean = 4;
    public static final int DocFieldType_HandBook = 5;
    public static final int DocFieldType_IntDate = 6;
    public static final int DocFieldType_PickList = 7;
    public static final int DocFieldType_MultiList = 8;
    public static final int DocFieldType_Note = 9;
    public static final int DocFieldType_RefString = 10;
    public static final int DocFieldType_UnitQuantity = 11;
    public static final int DocFieldType_RefGUID = 12;
    public static final int DocFieldType_DateTime = 13;
    public static final int DocFieldType_Picture = 14;
    /**
     * Parameter kinds run without gaps from 0 to 18 and overlap the field kinds above: 5 is
     * DocFieldType_HandBook but Param_Integer, while Param_HandBook is 14, which as a field kind
     * is DocFieldType_Picture.
     */
    public static final int Param_Money = 0;
    public static final int Param_Percent = 1;
    public static final int Param_Days = 2;
    public static final int Param_Hours = 3;
    public static final int Param_Date = 4;
    public static final int Param_Integer = 5;
    public static final int Param_Float = 6;
    /**
     * Param_Str008 to Param_Str256 take the consecutive values 7 to 12, so the range test 7 <= v
     * <= 12 picks out exactly these six from the other parameter kinds.
     */
    public static final int Param_Str008 = 7;
    public static final int Param_Str016 = 8;
    public static final int Param_Str032 = 9;
    public static final int Param_Str064 = 10;
    public static final int Param_Str128 = 11;
    public static final int Param_Str256 = 12;
    public static final int Param_Check = 13;
    public static final int Param_HandBook = 14;
    public static final int Param_PickList = 15;
    public static final int Param_CheckList = 16;
    public static final int Param_Quantity = 17;
    public static final int Param_Color = 18;

    /**
     * Object type codes start here and are not contiguous: 1392 to 1999, 2069, 2072 to 2079 and
     * 2081 to 2084 carry no name, so a lookup from number to name has to cope with unnamed values.
     */
    public static final int InterfaceModules = 1390;
    public static final int InterfaceSections = 1391;
    public static final int RendList = 2000;
    public static final int Program = 2001;
    public static final int TimeRange = 2002;
    public static final int ShortTime = 2003;
    public static final int WorkMode = 2004;
    public static final int ProgramModule = 2005;
    public static final int ProgramType = 2006;
    public static final int ProgramFunction = 2007;
    public static final int ProgramParam = 2008;
    public static final int SQLParams = 2009;
    /**
     * Rendering (2010) and Rendering_Last (2029) bound a block of twenty values counting both
     * ends, with no other named code between them; Calendar at 2030 is the first code after it.
     */
    public static final int Rendering = 2010;
    public static final int Rendering_Last = 2029;
    public static final int Calendar = 2030;
    public static final int TabNumber = 2031;
    public static final int DocClause = 2032;
    public static final int BudgetLink = 2033;
    public static final int SocketClient = 2034;
    public static final int RendHistory = 2035;
    public static final int TariffNo = 2036;
    public static final int ClsDialog = 2037;
    public static final int StaffEditor = 2038;
    public static final int ToolObject = 2039;
    /**
     * Person (2040) and Person_Last (2059) likewise bound twenty values with no other named code
     * in between, and Address follows at 2060.
     */
    public static final int Person = 2040;
    public static final int Person_Last = 2059;
    public static final int Address = 2060;
    public static final int DataBaseObject = 2061;
    public static final int ParamSetView = 2062;
    public static final int ABLClass = 2063;
    public static final int BinaryRes = 2064;
    public static final int DataBase1Cv8 = 2065;
    public static final int DigitalSign = 2066;
    public static final int AuditModule = 2067;
    public static final int ClsClass = 2068;
    public static final int Kin = 2070;
    public static final int PrjUpdater = 2071;
    public static final int LongTime = 2080;
    public static final int CellViewDlg = 2085;
    public static final int CellDoc = 2090;
    public static final int GroupReport = 2091;
    public static final int Cell = 2100;
    public static final int Picture = 2101;
    public static final int PageParameters = 2105;
    public static final int Salary = 2110;
    public static final int Accounting = 2115;
    public static final int AccountPlan = 2116;
    public static final int AccountCorr = 2117;
    public static final int AccCorrSample = 2118;
    public static final int CellFont = 2120;
    public static final int TextSize = 2121;
    public static final int ExtendedTime = 2125;
    public static final int PersonList = 2130;
    public static final int Storage = 2140;
    public static final int WareBook = 2141;
    public static final int StgObjGroup = 2145;
    public static final int CalcRange = 2150;
    public static final int Materials = 2160;
    public static final int Account = 2170;
    public static final int CompoundAccount = 2172;
    public static final int AccountRemains = 2175;
    public static final int TransactionList = 2180;
    public static final int Transaction = 2190;
    public static final int TransViewDlg = 2195;
    public static final int Document = 2200;
    public static final int HandBook = 2210;
    public static final int Memo = 2220;
    public static final int DataMemo = 2221;
    public static final int CfgMemo = 2222;
    public static final int AccountAnalytic = 2223;
    public static final int Jewellery = 2260;
    public static final int DocCache = 2265;
    public static final int JewelleryKinds = 2270;
    public static final int Classifier = 2280;
    public static final int KeyClassifier = 2281;
    public static final int PayTypeSet = 2290;
    public static final int Progress = 2300;
    public static final int Organization = 2310;
    public static final int OrgClassType = 2315;
    public static final int BankAccount = 2320;
    public static final int OrganizationGroup = 2325;
    public static final int Bank = 2330;
    public static final int TableRendList = 2340;
    public static final int ExeList = 2350;
    public static final int DocField = 2370;
    public static final int PayType = 2380;
    public static final int PayTypeList = 2390;
    public static final int Date = 2400;
    public static final int DayRange = 2410;
    public static final int UserAccount = 2420;
    public static final int UserSettings = 2422;
    public static final int UserLoginRec = 2425;
    public static final int AdminLoginRec = 2429;
    public static final int Programmer = 2430;
    public static final int LocalClient = 2431;
    public static final int XMLNode = 2432;
    public static final int XMLElement = 2433;
    public static final int XMLDocument = 2434;
    public static final int XMLParseError = 2435;
    public static final int WebRequest = 2436;
    public static final int AccValues = 2440;
    public static final int KESR = 2450;
    public static final int KFSR = 2460;
    public static final int KVSR = 2461;
    public static final int KCSR = 2462;
    public static final int SourceOfFinancing = 2463;
    public static final int AppointmentCategories = 2464;
    public static final int PersonCategories = 2465;
    public static final int MovementOfFunds = 2466;
    public static final int MediaType = 2467;
    /**
     * OrgFirstType (2468) and OrgLastType (2489) bound 22 values counting both ends; only the two
     * bounds are named, and DocSite at 2490 comes right after.
     */
    public static final int OrgFirstType = 2468;
    public static final int OrgLastType = 2489;
    public static final int DocSite = 2490;
    public static final int DocHolder = 2492;
    public static final int DocBook = 2495;
    public static final int KVR = 2500;
    public static final int DocInsp = 2510;
    public static final int DocGrid = 2511;
    public static final int DocTab = 2520;
    public static final int DocColumn = 2521;
    public static final int Fund = 2530;
    public static final int RenderingList = 2540;
    public static final int FundList = 2550;
    public static final int PayTypeQuery = 2570;
    public static final int CalcMapRange = 2580;
    public static final int CalcMapSet = 2581;
    public static final int CalcMapLayout = 2582;
    public static final int CalcMapTime = 2583;
    public static final int CalcMapAmount = 2584;
    public static final int CompPercentMode = 2585;
    public static final int RendValue = 2586;
    public static final int CapitalAssets = 2590;
    public static final int DateOfYear = 2591;
    public static final int RangeOfYear = 2592;
    public static final int Mail = 2600;
    public static final int CDO = 2601;
    public static final int CalcMap = 2610;
    public static final int BasicAmounts = 2611;
    public static final int Attribute = 2620;
    public static final int MonthRange = 2630;
    public static final int RendLeave = 2640;
    public static final int HourTime = 2644;
    public static final int RendMode = 2646;
    public static final int Month = 2650;
    public static final int WeekOfYear = 2651;
    public static final int Quarter = 2652;
    public static final int TemporaryObject = 2655;
    public static final int Organizations = 2660;
    public static final int Wear = 2670;
    public static final int WearNorm = 2680;
    public static final int ENAOF = 2690;
    public static final int Days = 2700;
    public static final int DateRange = 2705;
    public static final int Appointment = 2710;
    public static final int Absence = 2720;
    public static final int HourType = 2721;
    public static final int DayType = 2722;
    public static final int UnitType = 2723;
    public static final int WareObj = 2730;
    public static final int StgUnit = 2731;
    public static final int ViewStg = 2732;
    public static final int StgWare = 2733;
    public static final int DocList = 2734;
    public static final int TextReport = 2735;
    public static final int TableReport = 2736;
    public static final int PriceWare = 2737;
    public static final int Office = 2738;
    public static final int PhoneDialog = 2739;
    public static final int RendParam = 2740;
    public static final int DSignDialog = 2741;
    public static final int CompoundAmount = 2750;
    public static final int Timer = 2760;
    public static final int RenderingCache = 2770;
    public static final int CompoundPercent = 2771;
    public static final int OrdinalParameter = 2772;
    public static final int OrgTypeCls = 2773;
    public static final int BaseMap = 2775;
    public static final int Grade = 2776;
    public static final int GradeValue = 2777;
    public static final int ChildOrg = 2778;
    public static final int ReportManager = 2779;
    public static final int RendBase = 2780;
    public static final int DocumentManager = 2781;
    public static final int BaseValue = 2782;
    public static final int ParamSetItem = 2783;
    public static final int IntervalNumber = 2784;
    public static final int PayTypeParam = 2785;
    public static final int HexValue = 2787;
    public static final int DocCfgType = 2788;
    public static final int ParamSet = 2789;
    public static final int Department = 2790;
    public static final int PayTypeGroup = 2796;
    public static final int OpenDirDialog = 2797;
    public static final int SalaryRange = 2798;
    public static final int Position = 2799;
    public static final int ParamManager = 2800;
    public static final int ResourceParam = 2801;
    public static final int FieldType = 2802;
    public static final int WebBrowser = 2803;
    public static final int Report = 2804;
    public static final int OLEContainer = 2805;
    public static final int OpenOfficeWriter = 2806;
    public static final int DocForm = 2807;
    public static final int DocButton = 2808;
    public static final int ReportButton = 2809;
    /**
     * FirstTariffNo to LastTariffNo spans 2810 to 2820, eleven values counting both ends; the
     * single code TariffNo is 2036 and lies outside that span.
     */
    public static final int FirstTariffNo = 2810;
    public static final int LastTariffNo = 2820;
    public static final int Chart = 2901;
    public static final int ChartValues = 2902;
    public static final int ChartSeries = 2910;
    public static final int LineSeries = 2920;
    public static final int BarSeries = 2930;
    public static final int PieSeries = 2940;
    public static final int SpreadSheet = 2950;
    /**
     * F1Book here is an int, while ModuleClasses.F1Book is a String, so passing the wrong one
     * fails to compile only where the expected parameter type differs.
     */
    public static final int F1Book = 2951;
    public static final int F1Range = 2952;
    public static final int F1Font = 2953;
    public static final int xlRange = 2954;
    public static final int xlFont = 2955;
    public static final int xlBorder = 2956;
    /**
     * FirstDoc to LastDoc spans 3000 to 4999, 2000 values counting both ends, with no other named
     * code inside; a code such as 3125 passes FirstDoc <= v && v <= LastDoc.
     */
    public static final int FirstDoc = 3000;
    public static final int LastDoc = 4999;
    /**
     * FirstFixBook and Street share the value 5000, so both cannot be case labels in one switch,
     * because the compiler rejects the duplicate, and a lookup from number to name has two
     * candidates. City, Country, Region, District and Community (5001 to 5010) also fall inside
     * FirstFixBook..LastFixBook.
     */
    public static final int FirstFixBook = 5000;
    public static final int Street = 5000;
    public static final int City = 5001;
    public static final int Country = 5005;
    public static final int Region = 5006;
    public static final int District = 5007;
    public static final int Community = 5010;
    public static final int LastFixBook = 5499;
    /**
     * FirstRegBook (5500) starts one above LastFixBook, so the two blocks together cover 5000 to
     * 5999 with no gap or overlap.
     */
    public static final int FirstRegBook = 5500;
    public static final int LastRegBook = 5999;
    /**
     * MBP at 6040 lies between LastRegBook and FirstSalaryRange, outside every First/Last block.
     */
    public static final int MBP = 6040;
    /**
     * FirstSalaryRange to LastSalaryRange spans 6100 to 6110, eleven values; SalaryRange at 2798
     * is a separate single code outside it.
     */
    public static final int FirstSalaryRange = 6100;
    public static final int LastSalaryRange = 6110;
    /**
     * HierBook (6500) is one below FirstHierBook, so it is not inside the
     * FirstHierBook..LastHierBook block of 6501 to 6699, which holds 199 values.
     */
    public static final int HierBook = 6500;
    public static final int FirstHierBook = 6501;
    public static final int LastHierBook = 6699;
    /**
     * FirstObjectGroup to LastObjectGroup covers 7000 to 7999, 1000 values, with nothing else
     * named inside.
     */
    public static final int FirstObjectGroup = 7000;
    public static final int LastObjectGroup = 7999;
    /**
     * FirstPayType to LastPayType covers 10000 to 10999; BaseStgResource at 11000 is the next
     * value, and FirstStgObject..LastStgObject then covers 12000 to 12999.
     */
    public static final int FirstPayType = 10000;
    public static final int LastPayType = 10999;
    public static final int BaseStgResource = 11000;
    public static final int FirstStgObject = 12000;
    public static final int LastStgObject = 12999;
    /**
     * FirstClassifier to LastClassifier covers 23000 to 23999, and FirstPersonParam starts at
     * 24000 directly after it.
     */
    public static final int FirstClassifier = 23000;
    public static final int LastClassifier = 23999;
    /**
     * FirstPersonParam to LastPersonParam covers 24000 to 24040, 41 values counting both ends.
     */
    public static final int FirstPersonParam = 24000;
    public static final int LastPersonParam = 24040;
    /**
     * From StaffMap onward the codes run one apart from 24041 to 24054, starting right after
     * LastPersonParam, so the next free value is 24055.
     */
    public static final int StaffMap = 24041;
    public static final int Persons = 24042;
    public static final int TimeTable = 24043;
    public static final int PageControl = 24044;
    public static final int ProjectSection = 24045;
    public static final int PersonParams = 24046;
    public static final int WorkPlace = 24047;
    public static final int WorkModes = 24048;
    public static final int PayTypes = 24049;
    public static final int Memory = 24050;
    public static final int DocStatus = 24051;
    public static final int DocSection = 24052;
    public static final int ProjectModules = 24053;
    public static final int ObjectNumber = 24054;
}
