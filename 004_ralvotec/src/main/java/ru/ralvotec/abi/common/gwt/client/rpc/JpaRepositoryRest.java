/*
 * Generic REST client contract for one entity type T. Each call returns a Future. The paths cover
 * save, list, eager list, lookup by id, lookup by id with dependencies, and delete by id. Some
 * methods use the project's Post, Get and Delete annotations, and others use GET with
 * RequestMapping.
 */
package ru.ralvotec.abi.common.gwt.client.rpc;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import javax.ws.rs.GET;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import ru.ralvotec.abi.data.shared.ModelViews;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

public interface JpaRepositoryRest<T> extends FutureRestService {
    @Post("save")
    Future<T> save(@RequestBody T input);

    /**
     * JsonView limits the listed entities to the fields in the Summary view; findAllEager has no
     * view.
     */
    @GET
    @RequestMapping("list")
    @JsonView(ModelViews.Summary.class)
    Future<List<T>> findAll();

    @GET
    @RequestMapping("listEager")
    Future<List<T>> findAllEager();

    @Get("{id}")
    Future<T> findOne(@PathVariable Integer id);

    @Get("{id}/complete")
    Future<T> findOneWithDependencies(@PathVariable Integer id);

    @Delete("{id}")
    Future<Void> delete(@PathVariable Integer id);
}
