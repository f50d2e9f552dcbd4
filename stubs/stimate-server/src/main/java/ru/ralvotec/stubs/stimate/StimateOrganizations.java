/*
 * Part of the Stimate server stand-in (see StimateServer): the organizations a user logs in under, which
 * stimate-organizations.json names by their records in a configuration's organizations reference book
 * (organizations, object type 2310), each with its own configuration or none (then the configuration itself).
 * project~GetConfigInfo says HasOrgs for a configuration that has such organizations, project~GetOrgClsList lists them
 * by their records' current names. An organization's own configuration is the configuration's sections, tools, tables
 * and users under its own name: the program changes the organization by logging in again with it.
 */
package ru.ralvotec.stubs.stimate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeBuilders.NodeBuilder;
import ru.ralvotec.stubs.stimate.StimateData.Configuration;
import ru.ralvotec.stubs.stimate.StimateData.Record;
import ru.ralvotec.stubs.stimate.StimateData.Table;
import ru.ralvotec.stubs.stimate.StimateServer.Request;

class StimateOrganizations implements StimateArea {

    /** The organizations reference book, whose records are the organizations. */
    private static final String ORGANIZATIONS = "2310";

    /** An organization of a configuration: the key of its record and its own configuration, if any. */
    static class Organization {
        String configuration;
        String organization;
        String orgConfiguration;
    }

    /** What stimate-organizations.json holds. */
    static class Settings {
        List<Organization> organizations = new ArrayList<>();
    }

    private final StimateServer server;
    private final List<Organization> organizations;

    StimateOrganizations(StimateServer server) {
        this.server = server;
        try (InputStream in = StimateOrganizations.class.getResourceAsStream("/stimate-organizations.json")) {
            organizations = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Settings.class).organizations;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Organization organization : organizations) {
            if (organization.orgConfiguration != null && server.data.configurations.stream()
                    .noneMatch(c -> c.name.equalsIgnoreCase(organization.orgConfiguration))) {
                server.data.configurations.add(orgConfiguration(server.data.configuration(organization.configuration),
                        organization.orgConfiguration));
            }
        }
    }

    /** An organization's configuration: the lists of the configuration it belongs to (shared), under its own name. */
    private static Configuration orgConfiguration(Configuration main, String name) {
        Configuration config = new Configuration();
        config.name = name;
        config.startPage = main.startPage;
        config.users = main.users;
        config.sections = main.sections;
        config.tools = main.tools;
        config.tables = main.tables;
        config.notifications = main.notifications;
        config.dbParams = main.dbParams;
        return config;
    }

    @Override
    public Node answer(Request request) {
        switch (request.route) {
            case "project~getconfiginfo": {
                // without a configuration name the server's own settings are asked (SSO): the data sets none
                if (request.params.get("ConfigName") == null) {
                    return new Node("Result");
                }
                // HasOrgs: the gateway takes its presence as yes
                NodeBuilder result = NodeBuilders.node("Result");
                if (!items(request).isEmpty()) {
                    result.attr("HasOrgs", "1");
                }
                return result.build();
            }
            case "project~getorgclslist": {
                NodeBuilder items = NodeBuilders.node("Items").flags(Node.FLAG_ARRAY);
                items(request).forEach(items::nodes);
                return NodeBuilders.node("Result").nodes(items).build();
            }
            default:
                return null;
        }
    }

    /** The organizations of the configuration asked for whose records are there, for a user of it: Name and Config. */
    private List<NodeBuilder> items(Request request) {
        Configuration config = server.data.configuration(request.params.get("ConfigName"));
        config.drxUser(request.params.get("UserName"));
        List<NodeBuilder> items = new ArrayList<>();
        for (Organization organization : organizations) {
            if (!organization.configuration.equalsIgnoreCase(config.name)) {
                continue;
            }
            Table table = config.table("organizations", ORGANIZATIONS);
            Record record = table.record(organization.organization);
            if (record == null) {
                continue;
            }
            NodeBuilder item = NodeBuilders.node("item").attr("Name", record.values.get(table.columns.indexOf("OrgName")));
            if (organization.orgConfiguration != null) {
                item.attr("Config", organization.orgConfiguration);
            }
            items.add(item);
        }
        return items;
    }
}
