/*
 * Builds the list of SAML identity providers a client can choose from. It pairs every IdP entity
 * name known to the Spring SAML metadata manager with every registered metadata provider. For each
 * provider that holds a descriptor for that name, it records the entity ID, a display description
 * and, for workspace providers, a logout URL. A metadata lookup error aborts the whole request.
 */
package ru.ralvotec.abi.modules.security.saml.rest.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.security.saml.model.IdpConfig;
import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;
import ru.ralvotec.abi.modules.security.saml.rest.SamlRest;
import ru.ralvotec.abi.modules.security.saml.services.impl.WorkspaceSamlMetadataProvider;
import ru.ralvotec.abi.workspace.gwt.client.WorkspaceException;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class SamlRestImpl implements SamlRest {

    /**
     * Supplies both the IdP entity names and the providers that are searched for their
     * descriptors.
     */
    @Autowired
    private MetadataManager metadata;

    @Override
    public Future<SamlConfigModel> getConfig() {
        SamlConfigModel result = new SamlConfigModel();
        List<IdpConfig> configs = new ArrayList<>();
        Set<String> idpEntityNames = metadata.getIDPEntityNames();

        try {
            // Every name is checked against every provider, so an entity present in two providers
            // yields two entries with the same entity ID.
            for (String entityName : idpEntityNames) {
                for (MetadataProvider provider : metadata.getProviders()) {
                    EntityDescriptor entityDescriptor = provider.getEntityDescriptor(entityName);
                    if (entityDescriptor != null) {
                        IdpConfig idpConfig = new IdpConfig();
                        idpConfig.setEntityId(entityName);
                        // Uses the localized string of the first organization display name; for
                        // display names [A, B] the description is A. With no organization or no
                        // display names, the entity ID itself is the description.
                        if (entityDescriptor.getOrganization() != null &&
                                !entityDescriptor.getOrganization().getDisplayNames().isEmpty()) {
                            idpConfig.setDescription(entityDescriptor.getOrganization().getDisplayNames().get(0).getName().getLocalString());
                        } else {
                            idpConfig.setDescription(entityName);
                        }

                        // Only workspace providers carry a logout URL; entries from other
                        // providers leave it unset.
                        if (provider instanceof WorkspaceSamlMetadataProvider) {
                            WorkspaceSamlMetadataProvider workspaceProvider = (WorkspaceSamlMetadataProvider) provider;
                            idpConfig.setLogoutServiceUrl(workspaceProvider.getLogoutServiceUrl());
                        }
                        configs.add(idpConfig);
                    }
                }
            }
        } catch (MetadataProviderException e) {
            throw new WorkspaceException("Ошибка при построении списка IdP", e);
        }

        result.setIdps(configs);
        return Future.of(result);
    }
}
