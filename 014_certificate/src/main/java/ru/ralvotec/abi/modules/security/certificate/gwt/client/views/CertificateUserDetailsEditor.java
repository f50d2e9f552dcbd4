/*
 * Shows and edits the certificate part of a WorkspaceUserDetails, kept as string attributes under
 * certificate.* keys. edit copies those attributes into read-only fields and a checkbox. Uploading
 * a certificate file replaces the fields with attributes the server parsed from it. flushValue
 * writes the fields back into the object given to edit. validate checks a copy of the user, either
 * through every registered certificate-authentication extension in one batch or, when none is
 * registered, through the form and a REST call. edit must run before isDirty, flushValue or
 * validate, since all of them read the stored user.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.views;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.validation.ConstraintViolation;
import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtension;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtensions;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateAttributes;
import ru.ralvotec.abi.modules.security.certificate.rest.CertificateRest;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.common.gwt.client.execution.CompleteEvent;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Редактор данных сертификата пользователя.
 */
public class CertificateUserDetailsEditor extends Composite implements UserDetailsEditor {

    /**
     * User passed to the last edit call; flushValue writes into this same object, and isDirty
     * compares against its attributes.
     */
    private WorkspaceUserDetails value;

    /**
     * Root widget built in the constructor; its clearValidation also removes the stamp error that
     * onValidateRemote marks.
     */
    private FormWidget form;

    /** Серийный номер */
    private TextField certificateSerialNumber;
    /** Владелец (общее имя) */
    private TextField certificateSubjectShort;
    /** Владелец */
    private TextField certificateSubject;
    /** Поставщик (общее имя) */
    private TextField certificateIssuerShort;
    /** Поставщик */
    private TextField certificateIssuer;
    /** Не действителен до	 */
    private TextField certificateNotBefore;
    /** Не действителен после */
    private TextField certificateNotAfter;
    /** Оттиск */
    private TextField certificateStamp;
    /** Доступ разрешен */
    private CheckBox enabled;

    /**
     * Resolved once, when the editor is created; a non-empty list of its extensions switches
     * validate to the batch path.
     */
    private CertificateAuthnExtensions certificateAuthnExtensions = ServicesRegistry.get(Extensions.class).group(CertificateAuthnExtensions.class);
    
    /**
     * Builds a two-column form with labels 200 wide and inputs 250 wide, headed by a link that
     * opens the certificate upload dialog.
     */
    public CertificateUserDetailsEditor () {
        form = UI.form()
            .labelWidth(200)
            .fieldWidth(250)
            .widget(new ActionLink("Выбрать сертификат...", this::uploadCertificateClick))
            .field("Серийный номер", certificateSerialNumber = new TextField())
            .field("Владелец (общее имя)", certificateSubjectShort = new TextField())
            .field("Владелец", certificateSubject = new TextField())
            .field("Поставщик (общее имя)", certificateIssuerShort = new TextField())
            .field("Поставщик", certificateIssuer = new TextField())
            .field("Не действителен до", certificateNotBefore = new TextField())
            .field("Не действителен после", certificateNotAfter = new TextField())
            .field("Оттиск", certificateStamp = new TextField())
            .field("Доступ разрешен", enabled = new CheckBox())
            .build();

        // Поля сертификата заполняются только из загруженного файла
        certificateSerialNumber.setReadOnly(true);
        certificateSubjectShort.setReadOnly(true);
        certificateSubject.setReadOnly(true);
        certificateIssuerShort.setReadOnly(true);
        certificateIssuer.setReadOnly(true);
        certificateNotBefore.setReadOnly(true);
        certificateNotAfter.setReadOnly(true);
        certificateStamp.setReadOnly(true);

        // The form becomes this composite's root widget; the access checkbox is the one field the
        // user can change directly.
        initWidget(form);
    }

    /**
     * Loads the nine certificate attributes into the widgets, then stores the user, so fields and
     * value describe the same object; clearing validation first drops marks left from the previous
     * user.
     */
    @Override
    public void edit(WorkspaceUserDetails value) {
        form.clearValidation();
        this.certificateSerialNumber.setValue(value.getAttribute("certificate.serialNumber"));
        this.certificateSubjectShort.setValue(value.getAttribute("certificate.subjectShort"));
        this.certificateSubject.setValue(value.getAttribute("certificate.subject"));
        this.certificateIssuerShort.setValue(value.getAttribute("certificate.issuerShort"));
        this.certificateIssuer.setValue(value.getAttribute("certificate.issuer"));
        this.certificateNotBefore.setValue(value.getAttribute("certificate.notBefore"));
        this.certificateNotAfter.setValue(value.getAttribute("certificate.notAfter"));
        this.certificateStamp.setValue(value.getAttribute("certificate.stamp"));
        this.enabled.setValue(SafeUtils.toBoolean(value.getAttribute("certificate.enabled"), false));
        this.value = value;
    }

    /**
     * Returns false only when every text field equals its stored attribute and the checkbox,
     * written as "true" or "false", equals the stored enabled string; for example, a missing
     * enabled attribute compares "false" with null and counts as dirty.
     */
    public boolean isDirty() {
        if (Objects.equal(certificateSerialNumber.getValue(), value.getAttribute("certificate.serialNumber"))
                && Objects.equal(certificateSubjectShort.getValue(), value.getAttribute("certificate.subjectShort"))
                && Objects.equal(certificateSubject.getValue(), value.getAttribute("certificate.subject"))
                && Objects.equal(certificateIssuerShort.getValue(), value.getAttribute("certificate.issuerShort"))
                && Objects.equal(certificateIssuer.getValue(), value.getAttribute("certificate.issuer"))
                && Objects.equal(certificateNotBefore.getValue(), value.getAttribute("certificate.notBefore"))
                && Objects.equal(certificateNotAfter.getValue(), value.getAttribute("certificate.notAfter"))
                && Objects.equal(certificateStamp.getValue(), value.getAttribute("certificate.stamp"))
                && Objects.equal(Boolean.toString(enabled.getValue()), value.getAttribute("certificate.enabled")))
            return false;
        return true;
    }

    /**
     * Writes the current field values into the edited user itself, not a copy, and returns that
     * same object.
     */
    @Override
    public WorkspaceUserDetails flushValue() {
        return syncModel(value);
    }

    public String getHeader() {
        return "Ключ ЭП";
    }

    /**
     * Reports the outcome asynchronously through the callback, with true meaning no violations;
     * the path taken depends on whether any certificate-authentication extension is registered.
     */
    public void validate(Consumer<Boolean> callback) {
        List<CertificateAuthnExtension> certificateAuthns = certificateAuthnExtensions.getCertificateAuthnExtensions();
        if (!certificateAuthns.isEmpty()) {
            // All tasks validate one shared copy holding the current field values, so validation
            // leaves the edited user unchanged.
            WorkspaceUserDetails user = getWorkspaceUserDetailsAndSyncModel();
            BatchAsyncRequest batchValidator = new BatchAsyncRequest();
            for (CertificateAuthnExtension authn : certificateAuthns) {
                batchValidator.add(new BatchAsyncRequest.Task<ValidationResult>() {
                    @Override
                    public void execute(AsyncCallback<ValidationResult> asyncCallback) {
                        // Only the extension's result callback is wired; its result becomes this
                        // task's success value in the batch.
                        authn.validateCertificateAuthn(user, r -> {
                            asyncCallback.onSuccess(r);
                        });
                    }
                });
            }
            batchValidator.addCompleteHandler(new CompleteEvent.CompleteHandler() {
                @Override
                public void onComplete(BatchAsyncResult result) {
                    // Stops at the first result with violations, so only that result's stamp error
                    // is shown and the callback gets false; true follows only when every task
                    // passed.
                    for (Map.Entry<BatchAsyncRequest.Task<?>, BatchAsyncResult.TaskResult> entry : result.getResults().entrySet()) {
                        if (!onValidateRemote((ValidationResult) entry.getValue().getResult())) {
                            callback.accept(false);
                            return;
                        }
                    }
                    callback.accept(true);
                }
            });
            // Called last, after all tasks and the complete handler are registered.
            batchValidator.execute();
        } else {
            // Without extensions the local form check runs first, and a failure there ends
            // validation without any server call.
            if (!form.validate()) {
                callback.accept(false);
                return;
            }
            // The server checks a synced copy; its violations are mapped onto fields, and a
            // request failure counts as invalid.
            CertificateRest.$.validateCertificateUser(getWorkspaceUserDetailsAndSyncModel())
                    .success(r -> callback.accept(onValidateRemote(r)))
                    .failure(e -> {
                        callback.accept(false);
                    });
        }
    }

    /**
     * Builds a detached user from the edited one: the id and attached flag are copied, ids and
     * attributes go into new maps, then the field values overwrite the copied attributes, so the
     * original maps stay untouched.
     */
    private WorkspaceUserDetails getWorkspaceUserDetailsAndSyncModel() {
        WorkspaceUserDetails user = new WorkspaceUserDetails();
        user.setId(value.getId());
        user.setIds(new HashMap<>(value.getIds()));
        user.setAttributes(new HashMap<>(value.getAttributes()));
        user.setAttached(value.isAttached());
        return syncModel(user);
    }

    /** @return true - успех */
    private boolean onValidateRemote(ValidationResult r) {
        if (Lists.isNullOrEmpty(r.getConstraintViolations()))
            return true;
        for (ConstraintViolation violation : r.getConstraintViolations()) {
            if ("certificate.stamp".equals(violation.getProperty()))
                certificateStamp.markInvalid(violation.getMessage());
            else throw new IllegalStateException("Не найдено свойство [" + violation.getProperty()
                + "] для которого не валидация завершилась с ошибкой [" + violation.getMessage() + "]");
        }
        return false;
    }

    /**
     * Opens an upload dialog; after it closes, the uploaded file's deferred id is sent to the
     * server, which returns the parsed certificate attributes.
     */
    private void uploadCertificateClick(ClickEvent event) {
        UploadFileDialog dlg = new UploadFileDialog();
        dlg.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
            @Override
            public void onDialogHide(DialogHideEvent event) {
                UploadFileDialog source = (UploadFileDialog) event.getSource();
                // A cancelled dialog, or one closed without a file name or deferred id, leaves the
                // fields as they are.
                if (source.isCancelled())
                    return;

                if (Strings.isNullOrEmpty(source.getFileName())
                        || Strings.isNullOrEmpty(source.getDeferredId()))
                    return;

                CertificateRest.$.getCertificateAttributes(source.getDeferredId())
                    .success(r -> fillAttributes(r));
            }
        });
        dlg.show();
    }

    /**
     * Overwrites every certificate field from the parsed file; a missing date becomes an empty
     * string, others are formatted as day.month.year with a 24-hour time, and access is switched
     * on exactly when the stamp is non-empty.
     */
    private void fillAttributes(CertificateAttributes attributes) {
        form.clearValidation();
        this.certificateSerialNumber.setValue(attributes.getSerialNumber());
        this.certificateSubjectShort.setValue(attributes.getSubjectShort());
        this.certificateSubject.setValue(attributes.getSubject());
        this.certificateIssuerShort.setValue(attributes.getIssuerShort());
        this.certificateIssuer.setValue(attributes.getIssuer());
        this.certificateNotBefore.setValue(attributes.getNotBefore() == null ? ""
                : DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss").format(attributes.getNotBefore()));
        this.certificateNotAfter.setValue(attributes.getNotAfter() == null ? ""
                : DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss").format(attributes.getNotAfter()));
        this.certificateStamp.setValue(attributes.getStamp());
        this.enabled.setValue(!Strings.isNullOrEmpty(attributes.getStamp()));
    }

    /**
     * Copies all nine widget values into the given user's attributes and returns it; the checkbox
     * is stored as the string "true" or "false", which is the form isDirty compares against.
     */
    private WorkspaceUserDetails syncModel (WorkspaceUserDetails value) {
        value.setAttribute("certificate.serialNumber", certificateSerialNumber.getValue());
        value.setAttribute("certificate.subjectShort", certificateSubjectShort.getValue());
        value.setAttribute("certificate.subject", certificateSubject.getValue());
        value.setAttribute("certificate.issuerShort", certificateIssuerShort.getValue());
        value.setAttribute("certificate.issuer", certificateIssuer.getValue());
        value.setAttribute("certificate.notBefore", certificateNotBefore.getValue());
        value.setAttribute("certificate.notAfter", certificateNotAfter.getValue());
        value.setAttribute("certificate.stamp", certificateStamp.getValue());
        value.setAttribute("certificate.enabled", enabled.getValue().toString());
        return value;
    }
}
