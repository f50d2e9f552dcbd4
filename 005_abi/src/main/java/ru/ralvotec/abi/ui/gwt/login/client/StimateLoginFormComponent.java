/*
 * Backs a Vue login form. init reads app properties and remembered cookie or URL values, fills the
 * configuration combo and sets up the optional SAML and certificate extensions. Picking a
 * configuration loads its users, and picking a user loads that user's organizations and
 * workplaces; each combo prefers the last remembered value. onLoginSubmit validates the form,
 * saves the choices to cookies and lets the form submit, while onTargetIframeLoad reads the reply
 * from targetIframe and reloads the page, shows an error, or opens the expired-password panel. The
 * last* fields, organizationConfigs, certUsersConfigs and certExtensionSign carry state between
 * these steps.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.axellience.vuegwt.core.annotations.component.Component;
import com.axellience.vuegwt.core.annotations.component.Data;
import com.axellience.vuegwt.core.annotations.component.Ref;
import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.component.IsVueComponent;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.shared.FastMap;

import elemental2.dom.Element;
import elemental2.dom.Event;
import elemental2.dom.HTMLButtonElement;
import elemental2.dom.HTMLIFrameElement;
import elemental2.dom.HTMLInputElement;
import elemental2.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsProperty;
import jsinterop.base.Js;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;
import ru.ralvotec.abi.gateway.security.model.OrganizationConfig;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateLoginFormExtension;
import ru.ralvotec.abi.modules.security.login.gwt.client.LoginFormExtensions;
import ru.ralvotec.abi.modules.security.saml.gwt.client.extensions.SamlLoginFormExtension;
import ru.ralvotec.abi.modules.security.saml.model.IdpConfig;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateCookiesLoginParams;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.dto.UserConfigDTO;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRpc;
import ru.ralvotec.abi.ui.gwt.login.client.combobox.ComboBoxComponent;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;

@Component
public class StimateLoginFormComponent implements IsVueComponent
{
  /**
   * Built by GWT deferred binding; initExtensions picks the SAML and certificate extensions out of
   * this list by type.
   */
  private LoginFormExtensions extensions = GWT.create(LoginFormExtensions.class);
    
    @Ref ComboBoxComponent configCombo;
    @Ref ComboBoxComponent organizationCombo;
    @Ref ComboBoxComponent userCombo;
    @Ref ComboBoxComponent workplaceCombo;
    @Ref HTMLInputElement passwordInput;
    
    @Ref HTMLButtonElement samlButton;
    @Ref HTMLButtonElement certButton;
    
    @Ref HTMLIFrameElement targetIframe;
    @Ref HTMLInputElement newPassword;
    
    @Ref HTMLInputElement loginBtn;
    
    @Ref ComboBoxComponent certConfigCombo;
    
    @Data boolean rememberMeEnabled;
    @Data boolean samlExtEnabled;
    @Data boolean certExtEnabled;
    @Data boolean organizationEnabled;
    @Data String maskMessage;
    
    /**
     * showAdditionalPanel is always set together with one of the two panel flags below; doComeBack
     * clears it and showSelectConfigPanel, but not showExpiredPassPanel.
     */
    @Data boolean showAdditionalPanel;
    @Data boolean showExpiredPassPanel;
    @Data boolean showSelectConfigPanel;
    
    @Data String formTitle;
    @Data String password;
    @Data String errorMessage;
    
    @Data String changePassErrorMessage;

    /**
     * Set by doChangePass, and cleared when the expired-password panel opens.
     */
    @Data boolean newPassInvalide;
    @Data boolean newPassConfirmInvalide;
    @Data boolean maskShown;
    
    @Data String newPass;
    @Data String newPassConfirm;
    @Data String buildInfo;
    
    /**
     * These lists back the combos and are refilled in place with clear and add, never replaced.
     */
    @Data @JsProperty List<String> configs = new ArrayList<>();
    @Data @JsProperty List<String> organizations = new ArrayList<>();
    @Data @JsProperty List<String> users = new ArrayList<>();
    @Data @JsProperty List<String> workplaces = new ArrayList<>();

    @Data @JsProperty List<String> certConfigs = new ArrayList<>();
    
    /**
     * Remembered choices taken from cookies or the URL; an empty string means none, so callers
     * test isEmpty rather than null.
     */
    private String lastConfig = "";
    private String lastSelectedUser = "";
    private String lastSelectedWplace = "";
    private String lastOrganization = "";
    
    /**
     * Read from properties in init and counted by reorderInputFields when placing the user field.
     */
    private boolean workplaceEnabled;
    
    /**
     * Maps an organization name to its config; filled in onUserChanged and read by
     * setRealConfigName.
     */
    private Map<String, OrganizationConfig> organizationConfigs = new HashMap<>();

    /**
     * Maps a certificate config name to its user config; filled in entryByCertificate and read by
     * loginByCertificate when the user picks from certConfigCombo.
     */
    private Map<String, UserConfigDTO> certUsersConfigs = new HashMap<>();

    private CertificateLoginFormExtension certExtension;
    /**
     * Signature kept when several user configs match, so doSelectConfig can finish the certificate
     * login after the user chooses one.
     */
    private String certExtensionSign;

    /**
     * initParams runs first so lastConfig is already set when the configurations request returns
     * and picks the combo value. callback.onSuccess is called at the end without waiting for that
     * request.
     */
    public void init(AsyncCallback<Void> callback)
    {
        initParams();
        initExtensions();
        
        formTitle = AppProperties.get("stimate.loginform-title", "WEB-СМЕТА");
        
        configCombo.setSetOnBlur(true);
        
        // When this property is set, no configuration list is fetched and the combo is hidden with
        // its value fixed.
        String defaultConfigName = AppProperties.get("stimate.loginform-config-name");
        if(Strings.isNullOrEmpty(defaultConfigName))
        {
            StimateSecurityRest.$.getConfigurations().success(result ->
            {
                configs.clear();
                configs.addAll(result);
                
                // lastConfig is applied even if the fetched list does not contain it, unlike the
                // user and workplace choices; an empty list sets null.
                if(!lastConfig.isEmpty())
                    configCombo.setValue(lastConfig);
                else
                    configCombo.setValue(configs.isEmpty() ? null : configs.get(0));
            });
        }
        else
        {
            configCombo.setVisible(false);
            configCombo.setValue(defaultConfigName);
        }
        
        // The users list is on by default; turning it off makes the user combo input-only.
        userCombo.setInputOnly(!AppProperties.getBoolean("stimate.loginform-list-users", true));
        
        workplaceEnabled = AppProperties.getBoolean("stimate.loginform-list-workplaces", true);
        
        if(!workplaceEnabled)
            workplaceCombo.setVisible(false);
        else
        {
            // height is the user field's parent height plus 15 px, so a 40 px row gives 55: the
            // user field moves up to top:-55px and the workplace field down to top:55px.
            int height = ((Element) userCombo.vue().$el().parentNode).clientHeight + 15;
            ((Element) userCombo.vue().$el().parentNode).setAttribute("style", "top: " + (-1*height)+"px");
            ((Element) workplaceCombo.vue().$el().parentNode).setAttribute("style", "top: " + (height)+"px");
        }
        
        rememberMeEnabled = AppProperties.getBoolean("workspace.security.rememberme.enabled", true);
        
        passwordInput.focus();
        
        callback.onSuccess(null);
    }

    public void showErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
    
    public void clearErrorMessage()
    {
        this.errorMessage = "";
    }
    
    public void mask(String message)
    {
        this.maskMessage = message;
        this.maskShown = true;
    }
    
    public void unmask()
    {
        this.maskShown = false;
    }
    
    public void setBuildInf(String buildInfo)
    {
        this.buildInfo = buildInfo;
    }
    
    @JsMethod
    void onConfigChanged()
    {
        setRealConfigName(configCombo.getValue(), null);
        
        StimateSecurityRest.$.getConfigurationUsers(configCombo.getValue()).success(result ->
        {
            users.clear();
            users.addAll(result.stream().map(BaseStimateNamedModel::getName).collect(Collectors.toList()));
            
            if(!lastSelectedUser.isEmpty() && !users.isEmpty() && users.contains(lastSelectedUser))
                userCombo.setValue(lastSelectedUser);
            else
                userCombo.setValue(users.isEmpty() ? null : users.get(0));
        });
    }

    @JsMethod
    void onOrganizationChanged()
    {
      // The organization's own config, when it has one, replaces the configuration name in the
      // hidden field.
      setRealConfigName(configCombo.getValue(), organizationCombo.getValue());
    }

    @JsMethod
    void onUserChanged()
    {
      String configName = configCombo.getValue();
      String userName = userCombo.getValue();

      StimateSecurityRest.$.getUserOrganizationsConfig(configName, userName).success(result ->
      {
          organizationEnabled = result.isUserHasOrgs();
          
          reorderInputFields();

          organizations.clear();

          if (organizationEnabled)
          {
            // Deferred to Vue's next tick, after the re-render that follows setting
            // organizationEnabled.
            Vue.nextTick(() -> organizationCombo.setAllowBlank(true));
            organizationConfigs.clear();
            // A repeated name appears twice in the list, while the map keeps only the last config
            // for it.
            for (OrganizationConfig organization : result.getOrganizationConfigs())
            {
              organizations.add(organization.getName());
              organizationConfigs.put(organization.getName(), organization);
            }

            Vue.nextTick(() -> {
              // lastOrganization is reused only if it is in the new list; an empty list sets ""
              // here, where the user combo gets null.
              if (organizations.contains(lastOrganization))
                organizationCombo.setValue(lastOrganization);
              else
                organizationCombo.setValue(organizations.isEmpty() ? "" : organizations.get(0));
            });
          }
      });
      
      StimateSecurityRest.$.getUserWorkplaces(configName, userName).success(result ->
      {
          workplaces.clear();
          workplaces.addAll(result);
          
          // Same rule as for users, except that an empty list gives "" instead of null.
          if(!lastSelectedWplace.isEmpty() && !workplaces.isEmpty() && workplaces.contains(lastSelectedWplace))
              workplaceCombo.setValue(lastSelectedWplace);
          else
              workplaceCombo.setValue(workplaces.isEmpty() ? "" : workplaces.get(0));
      });
    }
    
    @JsMethod
    void onLoginSubmit(Event event)
    {
        if(!validate())
        {
            event.preventDefault();
            return;
        }
        
        mask("Вход в систему");
        clearErrorMessage();
        
        StimateCookiesLoginParams cookiesLoginParams = new StimateCookiesLoginParams(configCombo.getValue(), userCombo.getValue(), workplaceCombo == null ? null : workplaceCombo.getValue(), organizationCombo == null ? null : organizationCombo.getValue());
        cookiesLoginParams.saveToCookies();
        // The server's CSRF check compares the posted _csrf field with the XSRF-TOKEN cookie.
        DOM.getElementById("csrfToken").setAttribute("value", Cookies.getCookie("XSRF-TOKEN"));
        
        if(event == null)
            loginBtn.click();
    }

    @JsMethod
    void onTargetIframeLoad(Event event)
    {
        unmask();
        
        // The reply is read as the text of the second child of the iframe's root element; no
        // children means the server gave no reply.
        List<Node> frameNodes = targetIframe.contentDocument.documentElement.childNodes.asList();
        String result = null;
        if(frameNodes == null || frameNodes.isEmpty())
        {
            result = null;
        }
        else
        {
            Node body = Js.uncheckedCast(frameNodes.get(1));
            result = body.textContent;
        }
        
        if(result == null)
        {
            showErrorMessage("Сервер в данный момент не доступен. Повторите попытку входа позже.");
            return;
        }
        // An empty body clears the error and takes no further step.
        if(result.isEmpty())
        {
            clearErrorMessage();
            return;
        }
        // The response holds the status code on the first line and the message on the rest
        String[] lines = result.split("\n");
        // A reply with a single line is treated as an internal server error. Examples: "401\nBad
        // credentials" clears the password and shows "Bad credentials\n";
        // "403\nCredentialsExpired" opens the renewal panel; "200\nOK" reloads the page.
        if(lines.length > 1)
        {
            // A first line that is not an integer is reported as an internal server error.
            int code;
            try
            {
                code = Integer.parseInt(lines[0]);
            }
            catch(NumberFormatException e)
            {
                showMessageOfInternalServerError();
                return;
            }
            // Every line after the status is joined back, each followed by a newline, including
            // the last one.
            StringBuilder sb = new StringBuilder();
            
            for(int i = 1 ; i < lines.length ; i++)
                sb.append(lines[i]+"\n");
            
            String msg = sb.toString();
            

            // Only a second line exactly equal to CredentialsExpired starts renewal; any other 403
            // falls through to the error branch.
            if(code == 403 && "CredentialsExpired".equals(lines[1]))
                renewExpiredPassword();
            else if (code >= 400)
            {
                this.password = "";
                showErrorMessage(msg);
            }
            else
                onLoginSuccess();

            return;
        }
        else
            showMessageOfInternalServerError();
    }
    
    @JsMethod
    void doChangePass()
    {
        newPassInvalide = Strings.isNullOrEmpty(newPass);
        newPassConfirmInvalide = Strings.isNullOrEmpty(newPassConfirm);
        
        if(!newPassInvalide && !newPassConfirmInvalide)
        {
            if(!Objects.equal(newPass, newPassConfirm))
            {
                newPassConfirmInvalide = true;
                changePassErrorMessage = "Подтверждение пароля должно совпадать с паролем.";
                return;
            }
            
            StimateSecurityRpc.Async.renewPassword(password, newPass, new AsyncCallback<Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    password = newPass;
                    // Waits one tick so the input bound to password shows the new value before the
                    // form is submitted.
                    Vue.nextTick(() -> onLoginSubmit(null));
                }
                
                @Override
                public void onFailure(Throwable caught)
                {
                    String msg = "При смене пароля возникла неустановленная ошибка";
                    if(caught instanceof StimateResponseErrorException)
                    {
                        StimateResponseErrorException stimateResponseErrorException = (StimateResponseErrorException) caught;
                        msg = stimateResponseErrorException.getOriginalMessage();
                    }
                    
                    newPassInvalide = true;
                    changePassErrorMessage = msg;
                }
            });
        }
    }
    
    @JsMethod
    void doSelectConfig()
    {
        loginByCertificate(null);
    }
    
    @JsMethod
    void doComeBack()
    {
        this.showAdditionalPanel = false;
        this.showSelectConfigPanel = false;
    }
    
    /**
     * With no userId, the config chosen in certConfigCombo is looked up in certUsersConfigs and
     * its numeric userId is passed as text, together with the stored signature.
     */
    private void loginByCertificate(String userId)
    {
        if(certExtension == null)
            return;
        
        mask("Вход в систему");
        if(Strings.isNullOrEmpty(userId))
            certExtension.loginByCertificate(certExtensionSign, Integer.toString(certUsersConfigs.get(this.certConfigCombo.getValue()).getUserId()));
        else
            certExtension.loginByCertificate(certExtensionSign, userId);
    }
    
    /**
     * A cookie value fills a field only while that field is still empty, but the user name is
     * taken whenever it is non-null. The URL parameters configName and workplace are applied
     * afterwards, so they override the cookie values.
     */
    private void initParams()
    {
        StimateCookiesLoginParams cookiesLoginParams = StimateCookiesLoginParams.getFromCookies();
        if(cookiesLoginParams.getConfigName() != null && Strings.isNullOrEmpty(lastConfig))
            lastConfig = cookiesLoginParams.getConfigName();
        if(cookiesLoginParams.getUserName() != null)
            lastSelectedUser = cookiesLoginParams.getUserName();
        if(cookiesLoginParams.getWorkplaceName() != null && Strings.isNullOrEmpty(lastSelectedWplace))
            lastSelectedWplace = cookiesLoginParams.getWorkplaceName();
        if(cookiesLoginParams.getOrganizationName() != null && Strings.isNullOrEmpty(lastOrganization))
          lastOrganization = cookiesLoginParams.getOrganizationName();
        
        Map<String, String> urlParams = getUrlParams();
        if (urlParams.containsKey("configName"))
          lastConfig = urlParams.get("configName");
        if(urlParams.containsKey("workplace"))
          lastSelectedWplace = urlParams.get("workplace");
    }
    
    /**
     * The first extension of each type is used. The SAML button is enabled only when the IdP list
     * is not empty, and it sends the browser to "saml/login?idp=" under the host page base URL,
     * with the first IdP's entity id. Click listeners are attached on the next tick, after the
     * re-render that follows setting the enable flags.
     */
    private void initExtensions()
    {
        if(extensions.get().isEmpty())
            return;
        
        SamlLoginFormExtension samlExtension = (SamlLoginFormExtension) extensions.get().stream().filter(e -> e instanceof SamlLoginFormExtension).findFirst().orElse(null);
        if(samlExtension != null)
        {
            samlExtension.getIdps().success(r ->
            {
                List<IdpConfig> idps = r.getIdps();
                if(!idps.isEmpty())
                {
                    this.samlExtEnabled = true;
                    
                    Vue.nextTick(() ->
                    {
                        samlButton.addEventListener("click", evt ->
                        {
                            Window.Location.assign(GWT.getHostPageBaseURL() + "/saml/login".substring(1) + "?idp="+idps.get(0).getEntityId());
                        });
                    });
                }
            });
        }
        
        certExtension = (CertificateLoginFormExtension) extensions.get().stream().filter(e -> e instanceof CertificateLoginFormExtension).findFirst().orElse(null);
        if(certExtension != null)
        {
            certExtension.init(new AbiLoginExtensionUI());
            this.certExtEnabled = true;
            
            Vue.nextTick(() ->
            {
                certButton.addEventListener("click", e -> entryByCertificateClick());
            });
        }
    }
    
    /**
     * Gets a signature from the certificate extension and asks the server for the user configs
     * matching it; if that request fails, the internal-server-error message is shown.
     */
    private void entryByCertificateClick()
    {
        if(certExtension == null)
            return;
        
        certExtension.getSign(sign ->
        {
            StimateSecurityRest.$.getUsersConfigsBySign(sign).success(usersConfigs -> {
                entryByCertificate(sign, usersConfigs);
            }).failure(f -> {
                showMessageOfInternalServerError();
            });
        });
    }
    
    private void entryByCertificate(String sign, List<UserConfigDTO> usersConfigs)
    {
        if(usersConfigs.size() > 1)
        {
            // Stored before any branch, because loginByCertificate reads it.
            this.certExtensionSign = sign;
            List<UserConfigDTO> usersConfigsWithoutEmptyConfigName = usersConfigs.stream().filter(uc -> uc.getConfigName() != null).collect(Collectors.toList());
            if(usersConfigsWithoutEmptyConfigName.size() == 1)
            {
                loginByCertificate(Integer.toString(usersConfigsWithoutEmptyConfigName.get(0).getUserId()));
                return;
            }
            
            this.certConfigs.clear();
            this.certUsersConfigs.clear();
            
            for(UserConfigDTO userConfig : usersConfigs)
            {
                this.certConfigs.add(userConfig.getConfigName());
                this.certUsersConfigs.put(userConfig.getConfigName(), userConfig);
            }

            this.showAdditionalPanel = true;
            this.showSelectConfigPanel = true;
            
            Vue.nextTick(() ->
            {
                // Applied on the next tick, once the select-config panel has rendered; the combo
                // is read-only, may not be blank, and starts on the first config.
                certConfigCombo.setReadOnly(true);
                certConfigCombo.setAllowBlank(false);
                if(!certConfigs.isEmpty())
                    certConfigCombo.setValue(certConfigs.get(0));
            });
            
            return;
        }
        else
        {
            certExtension.loginByCertificate(sign);
        }
    }
    
    private boolean validate()
    {
        // Uses non-short-circuit & so isValid runs on every combo even after one has failed.
        return configCombo.isValid() & userCombo.isValid() & workplaceCombo.isValid();
    }

    private Map<String, String> getUrlParams()
    {
        String fragment = History.getToken();
        if(!Strings.isNullOrEmpty(fragment))
        {
            FastMap<String> map = new FastMap<>();
            String[] fragmentParts = fragment.split(";");
            for(String p : fragmentParts)
            {
                String[] paramsParts = p.split("&");
                
                for(String paramString : paramsParts)
                {
                    String[] paramParts = paramString.split("=");
                    if(paramParts.length > 0)
                    {
                        String key = paramParts[0];
                        String value = null;
                        if(paramParts.length > 1)
                            value = paramParts[1];
                        
                        map.put(key, value);
                    }
                }
            }
            return map;
        }

        return Collections.emptyMap();
    }
    
    private void onLoginSuccess()
    {
        clearErrorMessage();
        Window.Location.reload();
    }
    
    private void renewExpiredPassword()
    {
        this.showAdditionalPanel = true;
        this.showExpiredPassPanel = true;
        this.newPassInvalide = false;
        this.newPassConfirmInvalide = false;
        this.changePassErrorMessage = "";
        
        Vue.nextTick(() -> newPassword.focus());
    }
    
    private void setRealConfigName(String configComboValue, String organizationComboValue) {
      // Writes the login configuration name into the hidden stimateConfigName element. For
      // example, config A with organization O mapped to config B writes B; if O has no config of
      // its own, A is written.
      String value = configComboValue;
      if (!Strings.isNullOrEmpty(organizationComboValue))
      {
        String organizationConfigName = organizationConfigs.get(organizationComboValue).getConfig();
        if (!Strings.isNullOrEmpty(organizationConfigName))
          value = organizationConfigName;
      }
      DOM.getElementById("stimateConfigName").setAttribute("value", value);
    }
    
    private void reorderInputFields() {
        // userComboPlaceIndex counts the enabled fields among workplace and organization, and the
        // user field moves up by that many rows. With both enabled and a 55 px row, the user field
        // gets top:-110px and the organization field gets top:55px on the next tick.
        int userComboPlaceIndex = 0;
        

        if(this.workplaceEnabled)
          userComboPlaceIndex++;
        
        if (organizationEnabled)
            userComboPlaceIndex++;  

        if(userComboPlaceIndex > 0)
        {
            int height = ((Element) userCombo.vue().$el().parentNode).clientHeight + 15;
            ((Element) userCombo.vue().$el().parentNode).setAttribute("style", "top: " + (-1*userComboPlaceIndex*height)+"px");
            if (organizationEnabled)
              Vue.nextTick(() -> {
                  ((Element) organizationCombo.vue().$el().parentNode).setAttribute("style", "top: " + height + "px");
              });
        }
    }
    
    private void showMessageOfInternalServerError()
    {
        showErrorMessage("Внутренняя ошибка сервера при входе в систему. Повторите попытку входа позже.");
    }
}
