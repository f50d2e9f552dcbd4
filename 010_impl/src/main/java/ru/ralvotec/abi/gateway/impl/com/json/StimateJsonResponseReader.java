/*
 * Entry point. It wraps a response in a root node whose empty name marks it as root and passes
 * path lookups to that node. result() is shorthand for the top-level "result" property.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;

public class StimateJsonResponseReader {

	private StimateJsonResponseObject root;

	public StimateJsonResponseReader(final GsonBean gson, final StimateJsonResponse response) {
		root = new StimateJsonResponseObject(new StimateJsonResponseObjectContext(gson, response), null, "");
	}

	public StimateJsonResponseObject object(final String name) {
		return root.object(name);
	}

	public StimateJsonResponseObject result() {
		return this.object("result");
	}

	public StimateResponseArray array(final String name) {
		return root.array(name);
	}
}
