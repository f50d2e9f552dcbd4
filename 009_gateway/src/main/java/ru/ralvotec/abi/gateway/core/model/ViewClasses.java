package ru.ralvotec.abi.gateway.core.model;

/**
 * Each constant is a class identifier in braced GUID form, written in upper case; a lookup that
 * compares these strings exactly will not match a lower-case form, and changing the case of a
 * value breaks such a lookup.
 */
public class ViewClasses {
	/**
	 * Values must stay unique within this class, because two names sharing one identifier could
	 * not be told apart when a view is chosen by its class.
	 */
	public static final String HTMLView = "{55D200F8-A5EE-4BB8-B9AD-762B6FB815D1}";
	public static final String DocSite = "{03338F11-FC1E-11D4-A605-0000E8D9CBDB}";
	public static final String DocBook = "{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}";
	public static final String DocReps = "{A358FF4E-4CE5-4CDF-B32D-38CC28448C61}";
	public static final String RepSite = "{B357E5B2-137F-4253-BBEF-E5CFD697E362}";
	public static final String StgBook = "{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}";
	public static final String OrgBook = "{2AC0E428-23CD-49F6-AF96-3DB9D6B7AD0A}";
	public static final String MultiTab = "{353FD9D7-651E-4840-9319-A8578806C496}";
	public static final String TableRep = "{295EA015-4573-4AD9-922A-A14CE0FD9C78}";
	public static final String ParamDlg = "{D8402CE6-6582-4F0D-A82D-C2D9CA73F79E}";
	public static final String Address = "{AE5A67E0-EBEB-11D5-900D-000021E6A31F}";
	public static final String TreeView = "{5D1A1010-A394-43EC-A84B-AB401C1C2640}";
	public static final String RepTabs = "{18CCCA1A-CD3D-41B3-8C20-9F80AA3ED8CE}";
	public static final String CellObj = "{408E20A3-4BE3-4DCD-98BD-2613A8968783}";
	public static final String Preview = "{E8377696-9AE6-4A44-932B-FF229BDACFC6}";
	public static final String Account = "{A958A9C0-92D0-11D4-91A4-000021670179}";

	//Справочник "Физические лица"
	public static final String Persons = "{D9958041-524D-11D4-91A4-000021670179}";
	public static final String Salary = "{2700EC50-32E1-11D4-A4A3-0000E8D9CBDB}";
	public static final String Staff = "{8A973980-247F-11D4-B977-9F6E89353703}";
	//Проводки
	public static final String Transact = "{ECEA4BF8-D2F2-4642-BB8F-FED0351B2339}";
	public static final String Excells = "{9096D2C6-8BD0-40E0-964C-7000D309474B}";
	public static final String WorkTimes = "{D500DB82-9585-487D-98DB-11B77EB51D42}";
	public static final String Calendar = "{B52AB815-36CC-4921-A1C0-6C3649D9D0E9}";
	public static final String DepTree = "{1C947E18-2CFA-4394-9BCF-F393EBE3CE98}";
	//Произведения
	public static final String Amounts = "{7313DD64-4C2A-4499-BB41-31E1E594AA52}";
	//Больничные листы
	public static final String Leaves = "{EC0477CD-4CB3-40A0-9771-A444F94E0984}";
	public static final String Ranges = "{DE3EDCEB-F7A0-4B02-92B6-03A070B7BEA8}";
	public static final String BookObj = "{7C0F4F9E-42BF-409A-A8DB-C92A9AA93C1B}";
	public static final String PayTypes = "{B9D28843-34BE-11D4-B977-C74803C52043}";
	//Тарифы расчета
	public static final String Tariff = "{B71DDB5C-0391-4EF0-8E90-44D37CF7EE54}";

	public static final String WModes = "{B6F6D3C0-6159-11D4-91A4-000021670179}";
	//Справочник адресов физических лиц
	public static final String PersonAddr = "{C83806B3-80D6-4983-A53D-1FA792B60130}";
	
	public static final String Grades = "{C3A20435-640D-4653-A821-C6C6E76A1B63}";
	
	
	//Таблица достижимых состояний
	public static final String CalcRange = "{3748C5C5-C0E9-4D45-8E05-17A046FD5C56}";
	//Дети
	public static final String Children = "{8790A231-377B-4927-B744-9443F386989C}";
	//Периоды времени (недели, месяцы, годы)
	public static final String LongTime = "{C525B0F8-232B-4136-A5F2-AB22C77F55F0}";
	//Дети для выбора из справочника
	public static final String ChildSel = "{D828B658-CBC4-46E4-A512-1E27F7C9BCBA}";
	//Настройки учета и планирования рабочего времени
	public static final String TimeCfg = "{231F49EB-85F0-4226-9AC6-E3BD853CD7DA}";
	//Диалог выбора приложения
	public static final String SelApp = "{7D4264B1-7DA7-4009-A7BF-830D17590A4F}";
	//История работы
	public static final String JobHist = "{D370E2F6-166E-4519-8A55-7A582F73F533}";
	//Диалог поиска времени действия записи справочника
	public static final String WorkRanges = "{2A10A1C9-DAA5-42ED-A452-AB062FA33064}";
	//Диалог поиска персоны
	public static final String PersonSearch = "{64DE7386-1BAC-416A-9B93-2C94368F179C}";
	//Диалог выбора класса при добавлении записи справочника
	public static final String CreateObject = "{5F859354-243D-449C-A4BC-B89EA9A5D1B2}";
	//База расчета сумм
	public static final String BaseSum = "{90C47D6E-A8F0-4AE4-8EAB-BE17E434855E}";
	//Таблица ссылок (настройка колонок)
	public static final String ObjLinksDlg = "{AC4B1ADC-D6F2-4F1A-B385-CA7A22D6FC9C}";
	//Интервалы таблицы расчета зарплаты
	public static final String SalaryRanges = "{579A7731-6949-4A22-B09A-E3C601717ECB}";
	//Таблица часов
	public static final String TimeTable = "{59E41F61-ABF6-11D4-A558-0000E8D9CBDB}";
	//Диалог диапазона календарных месяцев
	public static final String MonthRange = "{5FEE058E-8083-453F-B31E-FB8DD7ED5174}";
	//Диалог для установки диапазона дат
	public static final String DateRange = "{3D16C8B0-9C78-474C-9D3D-10112A3F96A6}";
	//Редактор объектов документов
	public static final String DocObjEdit = "{C5E1165E-9829-4789-BD08-18E875D33FB3}";
	//Диалог выбора отчета
	public static final String UserReps = "{A94BF9FA-2115-4803-B33F-FE36D1525AE4}";
	//Диалог поиска записи справочника персон в разрезе классов
	public static final String PersonBook = "{7FAC2B20-109D-4406-A757-61674277B71F}";
	//Диалог для вставки графика или документа (словаря) на закладку
	public static final String Chart = "{476E908B-D276-488D-82CD-E5C80D676CCF}";
	//Настройка кубов данных
	public static final String Cubes = "{19C8F31A-7D2C-4804-B5BE-75A242B670D3}";
	//Диалог для настройки закачки данных
	public static final String DataUpdates = "{2CF2C8EE-2890-4AF1-A9B0-34E1521818B4}";
	//Интерфейс текcтового виджета для Browser'а (скобки)
	public static final String CallCenter = "{9378D70A-605A-4CE6-A86D-BA4E0268373D}";
	//Телефонная книга
	public static final String PhoneBook = "{37FC90E4-43AE-4C9B-808C-20F9DCB69EDE}";
	//Книга E-MAIL-ов
	public static final String EMailBook = "{800FDE74-F636-4757-8F18-818105047B54}";
	//Диалог выбора набора ссылок для типа объектов
	public static final String SelectLinks = "{3BDD2452-3860-4997-ACC7-495FB1BFC7FD}";
	//Таблица (список) отклонений от графика работы
	public static final String WorkScheduleDeviation = "{14D42154-88F2-45F0-A8FF-DC191EEEC659}";
	//Справочник "Подразделения" (таблица Departs)
	public static final String Departs = "{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}";
	//Проводки аудита
	public static final String Audit = "{B467C12A-3650-4161-AE58-CC54161596CA}";
	//Редактор реестра
	public static final String RegEdit = "{BF011912-27D9-11D4-A493-0000E8D9CBDB}";
	//Просмотр внешних баз данных
	public static final String DBView = "{A759DBA0-9FA2-11D5-B97A-C2A4095B2C3B}";
	//Настройка соответствий счетов
	public static final String AccCors = "{010C6A4E-4954-4380-9E9F-40712B45D0DE}";
	//Справочник классов хранилища
	public static final String ClsBook = "{37912C20-59B2-415F-8F59-DE7F85AABB00}";
	//Диалог для задания параметров подписи версии документа
	public static final String Support = "{8638FB9A-52C0-46C4-8F49-5BD30C27C575}";
	//Интерфейс администратора вебпортала
	public static final String WPAdmin = "{D8C2A6A0-8FA8-11D4-A4C6-008048DEC2B9}";
	//Диалог параметров программы
	public static final String Params = "{003ADE80-8149-4CA2-B028-35ADF600D183}";
	//Интерфейс менеджера документов
	public static final String DocMan = "{28310E52-82FA-11D4-A51F-0000E8D9CBDB}";
	//Интерфейс менеджера отчетов (Excell/Word)
	public static final String RepMan = "{DD36FCC6-7F05-4792-84CE-D53738D35A9B}";
	
	/**
	 * These constants have no describing comment, so their role is given only by their names.
	 */
	public static final String Analytics = "{90BC38C5-FED4-4100-BB3C-66B518FB7AA6}";
	
	public static final String ABLEdit = "{8841C134-FBAA-4C91-A960-C04247AB5F5F}";
	
	public static final String LinkCfgDlg = "{F86045F1-F4E6-49F7-B199-DAB7EF3B6880}";
	
	public static final String UserRepCfg = "{E8C5E63F-6DCB-4EAA-AB27-F6DAE42CF338}";
	
	public static final String GroupObj = "{9C9E79F7-A955-4330-B615-66497724D424}";
	//Корзина
	public static final String Recycle = "{4124FBDE-F767-406B-B976-E703E0DE410C}";

}
