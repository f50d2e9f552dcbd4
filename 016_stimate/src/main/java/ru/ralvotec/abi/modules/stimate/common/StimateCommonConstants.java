package ru.ralvotec.abi.modules.stimate.common;

/**
 * Holds the names of token parameters and security object classes shared between modules.
 */
public class StimateCommonConstants {

    /**
     * Название настроечного профиля (код)
     */
    public final static String TOKEN_PARAM_CONFIGNAME = "configName";
    /**
     * Id рабочего места (его код)
     */
    public final static String TOKEN_PARAM_WORKPLACE = "workplace";
    /**
     * Способ отображения объекта
     */
    public final static String TOKEN_PARAM_SHOWAS = "showAs";
    /**
     * Способ отображения объекта - модальная форма
     */
    public final static String TOKEN_PARAM_SHOWAS_MODALCARD = "modalCard";

    /**
     * Идентификатор объекта (обычно, id)
     */
    public final static String TOKEN_PARAM_ID = "id";

    /**
     * Идентификатор документа
     */
    public final static String TOKEN_PARAM_DOCID = "docId";

    /**
     * Идентификатор вкладки
     */
    public final static String TOKEN_PARAM_SECTION_ID = "sectionId";

    /**
     * Прямая ссылка
     */
    public final static String TOKEN_PARAM_DIRECT_LINK = "directLink";

    /**
     * Идентификатор секьюрных объектов, отвечающих за доступ к пользовательским файлам
     */
    public final static String SEC_USERFILES_OBJECT_CLASS = "stimate.userfiles";


    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private StimateCommonConstants(){
    }

}
