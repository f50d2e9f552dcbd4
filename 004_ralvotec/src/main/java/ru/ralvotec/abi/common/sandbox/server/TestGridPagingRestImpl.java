/*
 * Serves paged grid data on the dev profile from a fixed in-memory list of 5000 named models.
 * pageRequest copies the window that starts at the offset and holds at most limit models, and
 * reports that offset and the full size so the client grid can place the page. save echoes the
 * entity back unchanged.
 */
package ru.ralvotec.abi.common.sandbox.server;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModel;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModelGridPagingResponse;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestGridPagingRest;
import ru.ralvotec.abi.common.shared.GridPagingRequest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
@Profile("dev")
public class TestGridPagingRestImpl implements TestGridPagingRest {

  /**
   * Anonymous ArrayList subclass whose instance initializer fills ids 0 to 4999, each labelled
   * "Запись " plus its id; serialVersionUID is declared because ArrayList is Serializable.
   */
  private final List<TestNamedModel> models = new ArrayList<TestNamedModel>() {
    private static final long serialVersionUID = 1L;

    {
      for (int i = 0; i < 5000; i++) {
        add(new TestNamedModel(i, "Запись " + i));
      }
    }
  };

  @Override
  public Future<TestNamedModelGridPagingResponse> pageRequest(GridPagingRequest pagingRequest) {
    TestNamedModelGridPagingResponse resp = new TestNamedModelGridPagingResponse();
    // The end index is clipped to the list size: offset 4990 with limit 50 gives min(5040, 5000) =
    // 5000, so 10 models. subList is a view backed by models, hence the copy. An offset below 0 or
    // above 5000 makes subList throw IndexOutOfBoundsException.
    resp.setModels(new ArrayList<>(models.subList(pagingRequest.getOffset(),
        Math.min(pagingRequest.getOffset() + pagingRequest.getLimit(), models.size()))));
    resp.setOffset(pagingRequest.getOffset());
    // The total is always 5000, whatever page was asked for.
    resp.setTotalLength(models.size());
    return Future.of(resp);
  }

  @Override
  public Future<TestNamedModel> save(TestNamedModel entity) {
    return Future.of(entity);
  }

  @Override
  public Future<List<TestNamedModel>> findAll() {
    return null;
  }

  @Override
  public Future<List<TestNamedModel>> findAllEager() {
    return null;
  }

  @Override
  public Future<TestNamedModel> findOne(Integer id) {
    return null;
  }

  @Override
  public Future<TestNamedModel> findOneWithDependencies(Integer id) {
    return null;
  }

  @Override
  public Future<Void> delete(Integer id) {
    return null;
  }
}
