package ru.ralvotec.abi.modules.stimate.security.shared;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Класс-хелпер для представления строк разрешений Стимата w/ Spring Security
 * <br>
 * Синтаксис формирования массива - аналогичен java.security.Permissions с небольшим дополнением <b>objRef</b> - ссылка на конкретный объект БД
 * Например: <b>stimate.objtype.Debt:c:arm-agent-9d3d4508-0557-11e8-a0cd-fa163e90f5f6</b>
 * <br>
 * <pre>{
 * {@code
 * //строки разрешений - формируются путём простой конкатенации и разделения символом ':'
 *
 * @formatter:off
 * //для типа объекта
 * String permission1 = StimatePermissions.create(StimateObjType.Debt);//для типа объекта
 * //для типа объекта, но также можно указать ссылку на объект
 * String permission2 = StimatePermissions.read(StimateObjType.Debt, "arm-agent-9d3d4508-0557-11e8-a0cd-fa163e90f5f6");
 * String permission3 = StimatePermissions.read(StimateObjType.Debt, "9d3d4508-0557-11e8-a0cd-fa163e90f5f6");
 * //или сразу массив разрешений (читать/удалять)
 * String[] permissions = StimatePermissions.forObjType(StimateObjType.Debt, StimatePermissions.OP_READ, StimatePermissions.OP_DELETE);
 * }
 * @formatter:on
 * </pre>
 *
 */
public class StimatePermissions {

  /**
   * Every permission string built here starts with this prefix, so a change renames every stored
   * or checked permission at once.
   */
  private final static String PREFIX = "stimate.";

  /**
   * Стимат суперпользователь
   */
  public final static String SUPER_USER = PREFIX + "SUPER_USER";
  public final static String CONFIGURATION = PREFIX + "CONFIGURATION";
  /**
   * Стимат администратор
   */
  public final static String ADMIN = PREFIX + "ADMIN";

  /**
   * Изменение /установка пароля, для текущего пользователя
   */
  public final static String CHANGE_PASSWORD = PREFIX + "CHANGE_PASSWORD";

  //@formatter:off
  public final static String OP_CREATE = "c"; // create
  /**
   * Operation codes are appended as the second colon-separated part, e.g.
   * "stimate.objtype.Debt:r".
   */
  public final static String OP_READ   = "r"; // retrieve (retrieve with details)
  public final static String OP_UPDATE = "u"; // update
  public final static String OP_DELETE = "d"; // delete
  //@formatter:on

  /**
   * Формирует массив разрешений для требуюемого типа объекта Стимата - с указаными операциями
   *
   * @param objType
   * @param operations
   */
  public final static String[] forObjType(String objType, String... operations) {
    // Rejects a null varargs array; an empty array passes and yields an empty result.
    Preconditions.checkNotNull(operations);
    return forObjRef(objType, null, operations);
  }

  /**
   * Формирует массив разрешений для требуюемого типа объекта Стимата и ссылки на конкретную запись
   *
   * @param objType
   * @param objRef
   * @param operations
   */
  public final static String[] forObjRef(String objType, String objRef, String... operations) {
    // A null objType would otherwise be concatenated as the text "null".
    Preconditions.checkNotNull(objType);
    Preconditions.checkNotNull(operations);

    // For objType "Debt" this gives "stimate.objtype.Debt".
    final String objTypeStr = objType(objType);

    // One permission per operation, in the order given; duplicate operations produce duplicate
    // entries.
    String[] result = new String[operations.length];
    for (int i = 0; i < operations.length; i++) {
      result[i] = objTypeStr + ":" + operations[i];
      // A null or empty objRef adds nothing, so forObjRef(t, null, ops) and forObjRef(t, "", ops)
      // both give the same type-level strings as forObjType.
      if (!Strings.isNullOrEmpty(objRef)) {
        // With objRef "abc" and operation "d" the result is "stimate.objtype.Debt:d:abc".
        result[i] += (":" + objRef);
      }
    }
    return result;
  }

  /**
   * Формирует единственную операцию создания для требуюемого типа объекта Стимата<br>
   * Прямой аналог формирования одиночной операции через {@linkplain #forObjType(String, String...) StimatePermissions.forObjType(objType, {@link #OP_CREATE})[0]}
   *
   * @param objType
   */
  public final static String create(String objType) {
    // Taking index 0 is safe because exactly one operation is passed.
    return forObjType(objType, OP_CREATE)[0];
  }

  /**
   * Формирует единственную операцию создания для требуюемого типа объекта Стимата и ссылки на конкретную запись
   *
   * @param objType
   * @param objRef
   */
  public final static String create(String objType, String objRef) {
    return forObjRef(objType, objRef, OP_CREATE)[0];
  }

  /**
   * Формирует единственную операцию чтения для требуюемого типа объекта Стимата
   *
   * @param objType
   */
  public final static String read(String objType) {
    return forObjType(objType, OP_READ)[0];
  }

  /**
   * Формирует единственную операцию чтения для требуюемого типа объекта Стимата и ссылки на конкретную запись
   *
   * @param objType
   * @param objRef
   */
  public final static String read(String objType, String objRef) {
    return forObjRef(objType, objRef, OP_READ)[0];
  }

  /**
   * Формирует единственную операцию редактирования для требуюемого типа объекта Стимата
   *
   * @param objType
   */
  public final static String update(String objType) {
    return forObjType(objType, OP_UPDATE)[0];
  }

  /**
   * Формирует единственную операцию редактирования для требуюемого типа объекта Стимата и ссылки на конкретную запись
   *
   * @param objType
   * @param objRef
   */
  public final static String update(String objType, String objRef) {
    return forObjRef(objType, objRef, OP_UPDATE)[0];
  }

  /**
   * Формирует единственную операцию удаления для требуюемого типа объекта Стимата
   *
   * @param objType
   */
  public final static String delete(String objType) {
    return forObjType(objType, OP_DELETE)[0];
  }

  /**
   * Формирует единственную операцию удаления для требуюемого типа объекта Стимата и ссылки на конкретную запись
   *
   * @param objType
   * @param objRef
   */
  public final static String delete(String objType, String objRef) {
    return forObjRef(objType, objRef, OP_DELETE)[0];
  }

  /**
   * Operation codes and objRef are not escaped, so a ':' inside objType or objRef makes the parts
   * ambiguous.
   */
  private static String objType(String objType) {
    return (PREFIX + "objtype" + "." + objType);
  }

}
