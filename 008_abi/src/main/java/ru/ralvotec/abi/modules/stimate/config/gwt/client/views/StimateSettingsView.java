/*
 * Builds a settings page with two forms that manage where the configuration comes from. One form
 * holds a repository URL and saves it; the other offers a revision from that repository and
 * applies it. Each time the view is activated it requests the current repository state and fills
 * both forms through setRepositoryState. Saving the URL sends it to the server and refills the
 * forms from the state that comes back. Applying a revision first asks the user to confirm, then
 * checks that a URL and a revision are set, sends the chosen revision and reports whether the
 * server restarted afterwards.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.google.common.base.Strings;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.stimate.config.dto.RepositoryState;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rest.StimateSettingsRest;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.shared.util.Lists;

@SiteItem(value = "settings", title = "Настройки", permissions = "stimate.settings:r")
public class StimateSettingsView extends CompositeLayout implements IsComponent.IsActivationAware {

    /**
     * Both fields are assigned inside the constructor's builder chains and are read later by the
     * button handlers and setRepositoryState, so they are set before any of those can run.
     */
    private TextField repo;
    private ComboBox<RevisionDto> revision;

    public StimateSettingsView() {
        FormWidget repoForm = UI.<RepositoryState>form()
                .labelWidth(200)
                .fieldWidth(250)
                .field("URL репозитория", repo = new TextField())
                .button("Сохранить", () -> this.saveRepositoryUrl())
                .build();

        FormWidget revisionForm = UI.<RepositoryState>form()
                .labelWidth(200)
                .fieldWidth(250)
                .field("Ревизия", revision = UI.comboBox(RevisionDto.class)
                        .key(RevisionDto::getId)
                        .label(item -> "[" + item.getId() + ":" + item.getNode() + "] " + item.getBranch() + " " + item.getAuthor() + " " + item.getDate() + " " + item.getComment().replace('\n', ' '))
                        .build())
                .button("Обновить конфигурацию из репозитория", () -> this.updateConfig())
                .build();

        // The repository form and the revision form are stacked vertically inside one titled
        // content panel, which is the only child of the outer vertical container.
        initWidget(UI.containers()
                .vertical()
                .add(UI.containers()
                        .contentPanel("Версионность конфигурации", UI.containers()
                                .vertical()
                                .add(repoForm)
                                .add(revisionForm)
                                .build()
                        ), 1.0, 1.0
                ).build());
    }

    /**
     * Replaces the whole form state with the server's answer. The revision list is cleared first
     * so that entries from an earlier repository do not remain. It is refilled only when the head
     * revision list is neither null nor empty. The selected revision is then set even when that
     * list was empty.
     */
    private void setRepositoryState(RepositoryState repositoryState) {
        repo.setValue(repositoryState.getUrl());
        revision.getStore().clear();
        if (!Lists.isNullOrEmpty(repositoryState.getHeadRevisions()))
            revision.getStore().addAll(repositoryState.getHeadRevisions());
        revision.setValue(repositoryState.getRevision());
    }

    /**
     * A null or empty URL is rejected with an error before any request is sent. Otherwise the URL
     * is sent, and on success both forms are reloaded from the returned RepositoryState while the
     * view stays masked with a progress message.
     */
    private void saveRepositoryUrl() {
        String url = repo.getValue();
        if (Strings.isNullOrEmpty(url)) {
            Application.getWorkspace().error("Не задан URL репозитария");
            return;
        }
        StimateSettingsRest.$.initRepository(url)
                .success(this::setRepositoryState)
                .mask(this, "Инициализация репозитория");
    }

    private void updateConfig() {
        Application.getWorkspace()
                .confirm("Обновление конфигурации",
                        "Конфигурация будет обновлена из репозитория. Сервер сметы будет перезапущен. Продолжить?",
                        () -> {
                            // These checks run inside the confirm callback, so they read the field
                            // values as they stand when the user confirms.
                            String url = repo.getValue();
                            if (Strings.isNullOrEmpty(url)) {
                                Application.getWorkspace().error("Не задан URL репозитария");
                                return;
                            }
                            // This is null when nothing is chosen in the combo box, for example
                            // when the repository returned no head revisions.
                            RevisionDto rev = revision.getValue();
                            if (rev == null) {
                                Application.getWorkspace().error("Не выбрана ревизия");
                                return;
                            }
                            StimateSettingsRest.$.updateConfigFromRevision(rev)
                                    .mask("Обновление конфигурации...")
                                    .success(r -> {
                                        // The update result text is shown in both cases: as
                                        // information when the server restarted, and as an error
                                        // when it did not.
                                        if (r.isServerRestarted())
                                            Application.getWorkspace().info("Обновление выполнено", r.getUpdateResult(), null);
                                        else Application.getWorkspace().error("Обновление выполнено, но сервер не удалось перезапустить", r.getUpdateResult(), null);
                                    });
                        });
    }

    @Override
    public void onActivated(SiteHost siteHost) {
        // The state is requested on every activation so the forms show the server's state each
        // time the view is opened, and the view stays masked until the answer arrives.
        StimateSettingsRest.$.getRepositoryState()
                .success(this::setRepositoryState)
                .mask(this);
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {

    }
}
