/*
 * Collects named string constants, each holding a GUID wrapped in braces in the 8-4-4-4-12
 * uppercase hexadecimal layout, under short names. The class has only public static final fields,
 * so callers read the values directly, for example ModuleClasses.Reports, and nothing here changes
 * at run time.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * The strings are compile-time constants, so the compiler copies their text into each class that
 * uses them, and changing a value takes effect only after those classes are recompiled.
 */
public class ModuleClasses {
    /**
     * Each value keeps its braces and uppercase hex digits, and String.equals is case-sensitive,
     * so a lowercase or brace-less form of the same GUID is not equal to these constants.
     */
    public static final String DBServ = "{B03F1D31-B556-11D4-A571-0000E8D9CBDB}";
    public static final String Config = "{9AD86283-480E-11D4-A4C7-0000E8D9CBDB}";
    public static final String ABLExec = "{402D8060-D46B-11D4-B979-AEFA9C465309}";
    public static final String DocCfg = "{28310E51-82FA-11D4-A51F-0000E8D9CBDB}";
    public static final String Reports = "{C2A10662-23D9-4719-9CE4-677AFEA64C7E}";
    public static final String Strings = "{9AD86286-480E-11D4-A4C7-0000E8D9CBDB}";
    public static final String CfgStrs = "{BC02D803-7224-41B7-8B59-8327CF5A09D1}";
    public static final String Params = "{963BA008-3F40-4223-BCC6-B01A3A9A4A38}";
    public static final String Registry = "{6DFD212A-8876-40C7-A550-696D04553B5D}";
    public static final String CfgRegs = "{DC6FC921-5CB0-11D4-B978-F8414360A54D}";
    public static final String LocRegs = "{94D0B18B-849B-4BF9-B8EB-7DFA99AEAAB0}";
    public static final String StorObj = "{685C5C2E-6BFA-42E8-9558-B85016B73ACD}";
    public static final String Departs = "{55682830-87CC-41E5-95AA-B4EC38177C48}";
    public static final String ABLUtils = "{42B8EC11-7E3A-11D4-B5EF-0001029B5254}";
    public static final String Books = "{55FFC859-62EB-11D4-A4F7-0000E8D9CBDB}";
    public static final String UserCfg = "{E1628ED2-BFA2-11D4-A58B-0000E8D9CBDB}";
    public static final String AdmCfg = "{BD34415C-610B-4AEF-A9E0-5CA302E83233}";
    /**
     * Orgs, PayTypes, Config and Strings differ only in the last digit of their first group, so a
     * one-character slip still yields another valid entry; compare the whole string when editing
     * them.
     */
    public static final String Orgs = "{9AD86284-480E-11D4-A4C7-0000E8D9CBDB}";
    public static final String Persons = "{8B3130A0-5E48-11D4-91A4-000021670179}";
    public static final String Accounts = "{280F0860-87F8-11D4-91A4-000021670179}";
    public static final String ClsBook = "{CE060203-147F-11D5-98B1-000021E6A31F}";
    public static final String Cadres = "{5D737E2B-4E1D-4EEE-ABC5-C6268857051F}";
    public static final String Pages = "{7BDEAE2B-B7BB-4D12-8D63-602CCBD4A54F}";
    public static final String Sequence = "{F0A8B820-37F2-11D5-922E-000021E6A31F}";
    /**
     * Address, Salary, F1Book, Persons and PayTypes are also names of int constants in ObjTypes,
     * so with static imports of both classes the simple name becomes ambiguous and does not
     * compile; qualify it with the class name.
     */
    public static final String Address = "{507C5DA0-EBEA-11D5-900D-000021E6A31F}";
    public static final String PayTypes = "{9AD86282-480E-11D4-A4C7-0000E8D9CBDB}";
    public static final String Amounts = "{AB2C9D98-165E-486E-97E7-F9BFF52184B2}";
    public static final String Schedule = "{9F7D54A0-6161-11D4-91A4-000021670179}";
    public static final String Salary = "{26B2AC40-504B-11D4-B978-93B25721A04D}";
    public static final String Tables = "{5CD54ED4-9154-48BB-8A91-41283BAFDD9C}";
    public static final String Staff = "{74212880-56FC-11D4-A4DE-0000E8D9CBDB}";
    public static final String Grades = "{E5FD13CE-3F4B-4F6B-B73A-65FEC1791DB1}";
    public static final String Tariff = "{7E46A8BB-A699-400B-8C15-D4FCCD494563}";
    public static final String CellObj = "{92D717A1-78DC-11D4-A516-0000E8D9CBDB}";
    public static final String Groups = "{081A1BDA-88A0-4407-BAF1-03F8F436490D}";
    public static final String StimRes = "{93CD11A2-F295-11D4-A5F3-0000E8D9CBDB}";
    public static final String StmPort = "{28831AC3-EC23-43DC-96F9-15C84D90944E}";
    public static final String Preview = "{C35052B1-E354-4DB9-AC12-1D8E0ACEB54F}";
    public static final String RepTabs = "{78A91BBE-6563-4858-AD63-B1EDB51286F0}";
    public static final String XMLObj = "{0E27745C-0D55-4DAB-AF43-40F2B5F2DD8E}";
    public static final String OWCReps = "{C0100BAD-03F3-481E-880C-5E4BA59F1098}";
    public static final String Audit = "{65B86C15-C101-40CB-870F-0094F4835305}";
    public static final String F1Book = "{85FFD335-0D25-46F8-B649-C446DB6D4509}";
    public static final String MailObj = "{9AA1F6D5-1AFC-4209-90A8-3DAC2C65E625}";
    public static final String Messages = "{8355ABD7-7EFB-4B51-97C1-4E1866BB2430}";
    public static final String Tools = "{A27BA167-55D3-4A54-9DE6-42D22B464249}";
    public static final String WebSite = "{7B944A48-C249-4BFD-A878-54AAA9B8493F}";
    public static final String KLADR = "{4F8ED962-D20C-11D5-900D-000021E6A31F}";
    public static final String ObjLinks = "{F5CE88EB-35D9-4059-AEC1-11B53CBCF047}";
    public static final String TextRep = "{661091EF-3C2A-47BD-968B-8455BABEA327}";
}
