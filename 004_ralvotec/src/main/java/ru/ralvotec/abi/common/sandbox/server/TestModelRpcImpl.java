/*
 * Generates TestModel arrays from ids and builds comma-separated key strings, without storing
 * anything. loadModels(String[]) makes one model per id, with text fields derived from the id and
 * a fixed age and birthday. loadModels(TestModel[]) takes the ids out of the given models and
 * delegates to it.
 */
package ru.ralvotec.abi.common.sandbox.server;

import com.google.common.base.Strings;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.sandbox.client.common.TestModel;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestModelRpc;

@Service
public class TestModelRpcImpl implements TestModelRpc {

  @Override
  public TestModel[] loadModels(String[] ids) {
    // A null array gives an empty array, not null.
    if (ids == null) {
      return new TestModel[0];
    }
    // The result has the same length and order as ids; a null id yields text such as "null email".
    TestModel[] result = new TestModel[ids.length];
    for (int i = 0; i < ids.length; i++) {
      String id = ids[i];
      TestModel model = new TestModel();
      model.setId(id);
      model.setAge(33);
      model.setBirthDay("1982-01-01");
      model.setEmail(id + " email");
      model.setFirstName(id + " First Name");
      model.setLastName(id + " Last Name");
      model.setMiddleName(id + " Middle Name");
      model.setName(id + " Name");
      model.setUrl(id + " http://www.server.loc");
      result[i] = model;
    }
    return result;
  }

  @Override
  public TestModel[] loadModels(TestModel[] models) {
    if (models == null) {
      return new TestModel[0];
    }
    String[] ids = new String[models.length];
    for (int i = 0; i < models.length; i++) {
      // A null element in models throws NullPointerException here.
      ids[i] = models[i].getId();
    }
    return loadModels(ids);
  }

  @Override
  public String loadKeys(String parentId, int count) {
    StringBuilder sb = new StringBuilder();
    // parentId "a" with count 3 gives "a.1,a.2,a.3"; a null or empty parentId gives "1,2,3"; a
    // count of 0 or less gives "".
    for (int i = 1; i <= count; i++) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      if (!Strings.isNullOrEmpty(parentId)) {
        sb.append(parentId + ".");
      }
      sb.append(i);
    }

    return sb.toString();
  }

}
