/*
 * Converts between positional TrsRecord value lists and the connection model objects: users,
 * organizations, system parameters and database parameters. Each asRecord writes a model's fields
 * into a fresh list in a fixed slot order. The matching asX reader reads the same slots back by
 * index through the private string, number and asInt helpers, so both sides of a pair must keep
 * the same order. The class holds no state and offers only static methods.
 */
package ru.ralvotec.abi.gateway.connection.drx;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.gateway.connection.model.ConnectionSysParam;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.trs.TrsRecord;
import ru.ralvotec.abi.gateway.trs.TrsRecordValue;

final class TrsConnectionMappers {
  private TrsConnectionMappers() {
  }

  /**
   * Reads slots 0 to 7 in the order asRecord(ConnectionUser) writes them: id, russName, engName,
   * password, rights, serial, orgTypeCls and groupName. A record with fewer than eight values
   * fails in List.get.
   */
  static ConnectionUser asUser(TrsRecord record) {
    ConnectionUser result = new ConnectionUser();
    result.setId(asInt(record, 0));
    result.setRussName(string(record, 1));
    result.setEngName(string(record, 2));
    result.setPassword(string(record, 3));
    result.setRights(asInt(record, 4));
    result.setSerial(string(record, 5));
    // The generic number helper takes its type from the setter's parameter, so unless that
    // parameter is Number itself, the stored value must be of that class or a ClassCastException
    // is thrown here.
    result.setOrgTypeCls(number(record, 6));
    result.setGroupName(string(record, 7));
    return result;
  }

  /**
   * The order of the adds is the record layout; reordering them breaks asUser and any other reader
   * of these slots.
   */
  static TrsRecord asRecord(ConnectionUser user) {
    final TrsRecord result = new TrsRecord();
    final List<TrsRecordValue> values = new ArrayList<>(8);
    values.add(TrsRecordValue.fromInt(user.getId()));
    values.add(TrsRecordValue.fromString(user.getRussName()));
    values.add(TrsRecordValue.fromString(user.getEngName()));
    values.add(TrsRecordValue.fromString(user.getPassword()));
    values.add(TrsRecordValue.fromInt(user.getRights()));
    values.add(TrsRecordValue.fromString(user.getSerial()));
    values.add(TrsRecordValue.fromNumber(user.getOrgTypeCls()));
    values.add(TrsRecordValue.fromString(user.getGroupName()));
    result.setValues(values);
    return result;
  }

  /**
   * Three slots, read back by asOrganization: id, name, server.
   */
  static TrsRecord asRecord(ConnectionOrganization organization) {
    final TrsRecord result = new TrsRecord();
    final List<TrsRecordValue> values = new ArrayList<>(3);
    values.add(TrsRecordValue.fromInt(organization.getId()));
    values.add(TrsRecordValue.fromString(organization.getName()));
    values.add(TrsRecordValue.fromString(organization.getServer()));
    result.setValues(values);
    return result;
  }

  /**
   * Same three-slot shape as organizations, read back by asParam: id, name, value.
   */
  static TrsRecord asRecord(ConnectionSysParam param) {
    final TrsRecord result = new TrsRecord();
    final List<TrsRecordValue> values = new ArrayList<>(3);
    values.add(TrsRecordValue.fromInt(param.getId()));
    values.add(TrsRecordValue.fromString(param.getName()));
    values.add(TrsRecordValue.fromString(param.getValue()));
    result.setValues(values);
    return result;
  }

  /**
   * The fourth slot is connectionIndex, which ConnectionDbParams uses to split data parameters (0)
   * from configuration parameters (1).
   */
  static TrsRecord asRecord(ConnectionDbParam param) {
    final TrsRecord result = new TrsRecord();
    final List<TrsRecordValue> values = new ArrayList<>(4);
    values.add(TrsRecordValue.fromInt(param.getId()));
    values.add(TrsRecordValue.fromString(param.getName()));
    values.add(TrsRecordValue.fromString(param.getValue()));
    values.add(TrsRecordValue.fromInt(param.getConnectionIndex()));
    result.setValues(values);
    return result;
  }

  /**
   * Reverse of asRecord(ConnectionDbParam). A null number in slot 3 becomes 0, which places the
   * param under the data connection index.
   */
  static ConnectionDbParam asDbParam(TrsRecord record) {
    final ConnectionDbParam result = new ConnectionDbParam();
    result.setId(asInt(record, 0));
    result.setName(string(record, 1));
    result.setValue(string(record, 2));
    result.setConnectionIndex(asInt(record, 3));
    return result;
  }

  static ConnectionSysParam asParam(TrsRecord record) {
    final ConnectionSysParam result = new ConnectionSysParam();
    result.setId(asInt(record, 0));
    result.setName(string(record, 1));
    result.setValue(string(record, 2));
    return result;
  }

  static ConnectionOrganization asOrganization(TrsRecord record) {
    final ConnectionOrganization result = new ConnectionOrganization();
    result.setId(asInt(record, 0));
    result.setName(string(record, 1));
    result.setServer(string(record, 2));
    return result;
  }

  /**
   * No null check: a null string in the slot passes straight into the model.
   */
  private static String string(TrsRecord record, int valueIndex) {
    return record.getValues().get(valueIndex).getString();
  }

  /**
   * The cast is unchecked here; the real cast happens at the call site, so a Number of the wrong
   * class fails in the caller, not in this method.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Number> T number(TrsRecord record, int valueIndex) {
    return (T) record.getValues().get(valueIndex).getNumber();
  }

  /**
   * A null number gives 0, so a record whose slot 0 number is null maps to id 0. A non-null value
   * must be an Integer, because the assignment casts to Integer.
   */
  private static int asInt(TrsRecord record, int valueIndex) {
    final Integer result = number(record, valueIndex);
    return result != null ? result : 0;
  }
}
