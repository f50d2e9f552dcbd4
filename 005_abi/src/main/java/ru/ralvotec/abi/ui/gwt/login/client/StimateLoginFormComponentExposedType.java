/*
 * Wires the login form component into Vue: getOptions registers the template refs, the event and
 * hook methods, the reactive data fields and the template expression methods, then installs the
 * render functions that build the markup. Functions are read as properties of the instance
 * prototype through Proto, so each name read there must match a @JsMethod on this class. The
 * render function calls the exp$N methods to read component fields, which toggle CSS classes or
 * leave out whole blocks, and it routes form, combobox, iframe and button events to handlers
 * registered under the same names. When Vue fires the created hook, vg$created runs once per
 * instance, proxying fields onto the Vue instance before giving them starting values.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.tools.FieldsExposer;
import com.axellience.vuegwt.core.client.tools.JsUtils;
import com.axellience.vuegwt.core.client.tools.VueGWTTools;

import elemental2.core.Function;
import elemental2.dom.Event;
import elemental2.dom.HTMLButtonElement;
import elemental2.dom.HTMLIFrameElement;
import elemental2.dom.HTMLInputElement;

import java.util.List;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;
import jsinterop.base.Any;
import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

import ru.ralvotec.abi.ui.gwt.login.client.combobox.ComboBoxComponent;

/**
 * Extends StimateLoginFormComponent, so the expression methods and field lambdas below read and
 * write that class's fields directly.
 */
public class StimateLoginFormComponentExposedType extends StimateLoginFormComponent
{
	/**
	 * Body of the created hook, registered in getOptions under "created".
	 */
	@JsMethod
	public void vg$created()
	{
		// vg$hrc_0 is false on a new instance, so the first call goes on; any later call on the
		// same instance returns here and leaves live field values alone instead of resetting them.
		if (vg$hrc_0)
			return;

		// The guard is set before the work below, and fields are proxied onto the Vue instance
		// before initComponentInstanceFields copies in the values of a newly constructed
		// StimateLoginFormComponent, so the copy always comes after the proxying.
		vg$hrc_0 = true;

		/* Fields Exposure */
		vue().$options().proxyFields(this);

		/* Init data fields */
		VueGWTTools.initComponentInstanceFields(this, new StimateLoginFormComponent());

		Proto p = this.__proto__;
	}

	/**
	 * Prototype of this instance, typed as Proto so getOptions can read each method's function
	 * object by name.
	 */
	@JsProperty
	public Proto __proto__;

	/**
	 * Returns null, so the component supplies no scoped CSS.
	 */
	public static String getScopedCss()
	{
		return null;
	}

	/**
	 * The template source runs inside with(this), so bare names such as exp$3, onConfigChanged and
	 * the v-model placeholders resolve on the Vue instance.
	 */
	private Function getRenderFunction()
	{
		// Worked case: with samlExtEnabled false and certExtEnabled true, exp$2 and exp$4 are true
		// and exp$3 is false, so the certButton block and the splitter2 block render while the
		// samlButton block becomes an empty node from _e(). The login form posts to "login" into
		// the hidden targetIframe, whose load event calls onTargetIframeLoad; _m(0), _m(1) and
		// _m(2) pick entries of getStaticRenderFunctions by index.
		String renderFunctionString = "with(this){return _c('div',{staticClass:\"main_area\"},[_c('div',{staticClass:\"logo\"},[_v(\"\u00a0\")]),_v(\" \"),_c('div',{staticClass:\"title\"},[_v(_s(exp$0()))]),_v(\" \"),_c('div',{staticClass:\"splitter1\"},[_v(\"\u00a0\")]),_v(\" \"),_c('div',{staticClass:\"forms\",class:exp$1(),attrs:{\"id\":\"loginDialog\"}},[(exp$2())?_c('div',{staticClass:\"input-frame\"},[_c('button',{ref:\"certButton\",staticClass:\"button\",attrs:{\"type\":\"button\",\"tabindex\":\"7\"}},[_v(\"Войти по сертификату\")])]):_e(),_v(\" \"),(exp$3())?_c('div',{staticClass:\"input-frame\"},[_c('button',{ref:\"samlButton\",staticClass:\"button\",attrs:{\"type\":\"button\",\"tabindex\":\"8\"}},[_v(\"Единая точка входа\")])]):_e(),_v(\" \"),(exp$4())?_c('div',{staticClass:\"splitter2\"},[_v(\"\u00a0\")]):_e(),_v(\" \"),_c('form',{attrs:{\"method\":\"POST\",\"action\":\"login\",\"id\":\"login\",\"enctype\":\"application/x-www-form-urlencoded\",\"name\":\"loginForm\",\"target\":\"targetIframe\"},on:{\"submit\":function($event){exp$5($event)}}},[_c('input',{attrs:{\"id\":\"stimateConfigName\",\"type\":\"hidden\",\"name\":\"stimate.configName\",\"value\":\"\"}}),_v(\" \"),_c('input',{attrs:{\"id\":\"csrfToken\",\"type\":\"hidden\",\"name\":\"_csrf\",\"value\":\"\"}}),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('login-combobox',{ref:\"configCombo\",attrs:{\"name\":\"stimate.mainConfigName\",\"placeholder\":\"Конфигурация:\",\"inputTabindex\":\"1\",\"list\":exp$6(),\"inputAutocomplete\":\"off\",\"inputId\":\"configComboBox-input\"},on:{\"change\":function($event){onConfigChanged()}}})],1),_v(\" \"),(exp$7())?_c('div',{staticClass:\"input-frame\"},[_c('login-combobox',{ref:\"organizationCombo\",attrs:{\"name\":\"stimate.organizationName\",\"placeholder\":\"Организация:\",\"inputTabindex\":\"3\",\"list\":exp$8(),\"inputAutocomplete\":\"off\",\"inputId\":\"organizationComboBox-input\"},on:{\"change\":function($event){onOrganizationChanged()}}})],1):_e(),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('login-combobox',{ref:\"workplaceCombo\",attrs:{\"name\":\"stimate.workplace\",\"inputTabindex\":\"4\",\"placeholder\":\"Рабочее место:\",\"list\":exp$9(),\"inputAutocomplete\":\"off\",\"inputId\":\"workplaceComboBox-input\"}})],1),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('login-combobox',{ref:\"userCombo\",attrs:{\"name\":\"username\",\"placeholder\":\"Пользователь:\",\"inputTabindex\":\"2\",\"list\":exp$10(),\"inputAutocomplete\":\"username\",\"inputId\":\"userComboBox-input\"},on:{\"change\":function($event){onUserChanged()}}})],1),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('input',{directives:[{name:\"model\",rawName:\"v-model\",value:(password__vuegwt__vmodel),expression:\"password__vuegwt__vmodel\"}],ref:\"passwordInput\",staticClass:\"input\",attrs:{\"name\":\"password\",\"type\":\"password\",\"tabindex\":\"5\",\"placeholder\":\"Пароль:\",\"id\":\"password-input\",\"autocomplete\":\"current-password\"},domProps:{\"value\":(password__vuegwt__vmodel)},on:{\"input\":function($event){if($event.target.composing)return;password__vuegwt__vmodel=$event.target.value}}})]),_v(\" \"),_c('input',{attrs:{\"type\":\"hidden\",\"name\":\"type\",\"value\":\"stimate\"}}),_v(\" \"),_c('input',{attrs:{\"type\":\"hidden\",\"name\":\"redirectEnabled\",\"value\":\"false\"}}),_v(\" \"),_c('input',{ref:\"loginBtn\",staticClass:\"button\",attrs:{\"type\":\"submit\",\"value\":\"Войти\",\"id\":\"std-form-submit\",\"tabindex\":\"7\"}}),_v(\" \"),(exp$11())?_c('div',{staticClass:\"input-frame\"},[_m(0)]):_e(),_v(\" \"),_c('div',{staticClass:\"error-message\"},[_v(_s(exp$12()))]),_v(\" \"),_c('iframe',{ref:\"targetIframe\",staticStyle:{\"display\":\"none\"},attrs:{\"name\":\"targetIframe\",\"id\":\"targetIframe\",\"src\":\"\"},on:{\"load\":onTargetIframeLoad}}),_v(\" \"),_c('div',{staticClass:\"buildInfo\"},[_v(_s(exp$13()))])])]),_v(\" \"),(exp$14())?_c('div',{staticClass:\"forms\"},[_m(1),_v(\" \"),_c('div',{staticClass:\"sub-title\"},[_v(\"Срок действия пароля истек. Необходимо задать новый пароль.\")]),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('input',{directives:[{name:\"model\",rawName:\"v-model\",value:(newPass__vuegwt__vmodel),expression:\"newPass__vuegwt__vmodel\"}],ref:\"newPassword\",staticClass:\"input\",class:exp$15(),attrs:{\"name\":\"password\",\"type\":\"password\",\"autocomplete\":\"off\",\"placeholder\":\"Новый пароль:\"},domProps:{\"value\":(newPass__vuegwt__vmodel)},on:{\"keyup\":function($event){if(!('button' in $event)&&_k($event.keyCode,\"enter\",13,$event.key,\"Enter\"))return null;return doChangePass($event)},\"input\":function($event){if($event.target.composing)return;newPass__vuegwt__vmodel=$event.target.value}}})]),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('input',{directives:[{name:\"model\",rawName:\"v-model\",value:(newPassConfirm__vuegwt__vmodel),expression:\"newPassConfirm__vuegwt__vmodel\"}],staticClass:\"input\",class:exp$16(),attrs:{\"name\":\"passwordConfirm\",\"type\":\"password\",\"autocomplete\":\"off\",\"placeholder\":\"Подтверждение пароля:\"},domProps:{\"value\":(newPassConfirm__vuegwt__vmodel)},on:{\"keyup\":function($event){if(!('button' in $event)&&_k($event.keyCode,\"enter\",13,$event.key,\"Enter\"))return null;return doChangePass($event)},\"input\":function($event){if($event.target.composing)return;newPassConfirm__vuegwt__vmodel=$event.target.value}}})]),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('button',{staticClass:\"button\",attrs:{\"type\":\"button\"},on:{\"click\":doChangePass}},[_v(\"Сменить пароль\")])]),_v(\" \"),_c('div',{staticClass:\"error-message\"},[_v(_s(exp$17()))])]):_e(),_v(\" \"),(exp$18())?_c('div',{staticClass:\"form\"},[_m(2),_v(\" \"),_c('div',{staticClass:\"sub-title\"},[_v(\"Необходимо выбрать конфигурацию.\")]),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('login-combobox',{ref:\"certConfigCombo\",attrs:{\"name\":\"certConfig\",\"placeholder\":\"Конфигурация:\",\"inputTabindex\":\"1\",\"list\":exp$19(),\"inputAutocomplete\":\"off\",\"inputId\":\"certConfigComboBox-input\"}})],1),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('button',{staticClass:\"button\",attrs:{\"type\":\"button\"},on:{\"click\":doSelectConfig}},[_v(\"Выбрать\")])]),_v(\" \"),_c('div',{staticClass:\"input-frame\"},[_c('button',{staticClass:\"button\",attrs:{\"type\":\"button\"},on:{\"click\":doComeBack}},[_v(\"Назад\")])])]):_e(),_v(\" \"),_c('div',{ref:\"mask\",class:exp$20(),attrs:{\"id\":\"mask\"}}),_v(\" \"),_c('div',{staticClass:\"login-form-mask-box\",class:exp$21(),attrs:{\"id\":\"mask-box\"}},[_c('div',{staticClass:\"login-form-mask-icon\"},[_v(\"\u00a0\")]),_v(\" \"),_c('div',{staticClass:\"login-form-mask-text\",attrs:{\"id\":\"mask-box-text\"}},[_v(_s(exp$22()))])])])}";

		/* Replace field usages in templates with Vue instance access */
		renderFunctionString = VueGWTTools.replaceVariableInRenderFunction(renderFunctionString, "newPass__vuegwt__vmodel", this, () -> newPass = null);
		
		// Each call swaps a __vuegwt__vmodel placeholder for Vue instance access to the field
		// named by its lambda (newPass, newPassConfirm, password); the lambda only assigns null so
		// VueGWTTools can identify the field.
		renderFunctionString = VueGWTTools.replaceVariableInRenderFunction(renderFunctionString, "newPassConfirm__vuegwt__vmodel", this, () -> newPassConfirm = null);
		
		renderFunctionString = VueGWTTools.replaceVariableInRenderFunction(renderFunctionString, "password__vuegwt__vmodel", this, () -> password = null);

		return new Function(renderFunctionString);
	}

	/**
	 * Static subtrees used by the main template by position: index 0 is the label with the
	 * remember-me checkbox, 1 the title of the expired-password panel, 2 the title of the
	 * configuration selection panel; reordering the array changes which block each _m(n) renders.
	 */
	private Function[] getStaticRenderFunctions()
	{
		return new Function[] {
				new Function("with(this){return _c('label',{staticClass:\"checkbox-container\",attrs:{\"tabindex\":\"6\"}},[_v(\"Запомнить меня \\n\\t\\t\\t\\t   \"),_c('input',{attrs:{\"type\":\"checkbox\",\"id\":\"remember-me\",\"name\":\"remember-me\"}}),_v(\" \"),_c('span',{staticClass:\"checkmark\"})])}"),
				new Function("with(this){return _c('div',{staticClass:\"title\"},[_c('div',[_v(\"Установка пароля\")])])}"),
				new Function("with(this){return _c('div',{staticClass:\"title\"},[_c('div',[_v(\"Вход по сертификату\")])])}") };
	}

	@JsMethod
	public String exp$0()
	{
		return VueGWTTools.templateExpressionToString(formTitle);
	}

	/**
	 * Class binding for the loginDialog block: the map {inactive: showAdditionalPanel} adds the
	 * inactive class only while showAdditionalPanel is true.
	 */
	@JsMethod
	public Any exp$1()
	{
		return Js.asAny(JsUtils.map("inactive", showAdditionalPanel));
	}

	@JsMethod
	public boolean exp$2()
	{
		return certExtEnabled;
	}

	@JsMethod
	public boolean exp$3()
	{
		return samlExtEnabled;
	}

	/**
	 * Shows the splitter2 line when at least one of the two extra sign-in buttons is shown; for
	 * example false || true gives true.
	 */
	@JsMethod
	public boolean exp$4()
	{
		return samlExtEnabled || certExtEnabled;
	}

	/**
	 * Submit handler of the login form; passes the DOM event on to onLoginSubmit.
	 */
	@JsMethod
	public void exp$5(Event $event)
	{
		onLoginSubmit($event);
	}

	/**
	 * Supplies configs as the list prop of the configCombo login-combobox; exp$8, exp$9 and exp$10
	 * do the same for organizations, workplaces and users.
	 */
	@JsMethod
	public Any exp$6()
	{
		return Js.asAny(configs);
	}

	/**
	 * Decides whether the organization combobox block is rendered at all.
	 */
	@JsMethod
	public boolean exp$7()
	{
		return organizationEnabled;
	}

	@JsMethod
	public Any exp$8()
	{
		return Js.asAny(organizations);
	}

	@JsMethod
	public Any exp$9()
	{
		return Js.asAny(workplaces);
	}

	@JsMethod
	public Any exp$10()
	{
		return Js.asAny(users);
	}

	/**
	 * Gates the remember-me block built by _m(0).
	 */
	@JsMethod
	public boolean exp$11()
	{
		return rememberMeEnabled;
	}

	/**
	 * Login error text; exp$17 gives the same for changePassErrorMessage in the expired-password
	 * panel.
	 */
	@JsMethod
	public String exp$12()
	{
		return VueGWTTools.templateExpressionToString(errorMessage);
	}

	@JsMethod
	public String exp$13()
	{
		return VueGWTTools.templateExpressionToString(buildInfo);
	}

	/**
	 * Renders the expired-password panel, whose two inputs run doChangePass on an Enter keyup and
	 * whose button runs it on click.
	 */
	@JsMethod
	public boolean exp$14()
	{
		return showExpiredPassPanel;
	}

	/**
	 * Adds the error class to the new password input while newPassInvalide is true; exp$16 does
	 * the same for the confirmation input with newPassConfirmInvalide.
	 */
	@JsMethod
	public Any exp$15()
	{
		return Js.asAny(JsUtils.map("error", newPassInvalide));
	}

	@JsMethod
	public Any exp$16()
	{
		return Js.asAny(JsUtils.map("error", newPassConfirmInvalide));
	}

	@JsMethod
	public String exp$17()
	{
		return VueGWTTools.templateExpressionToString(changePassErrorMessage);
	}

	/**
	 * Renders the configuration selection panel holding certConfigCombo and the doSelectConfig and
	 * doComeBack buttons.
	 */
	@JsMethod
	public boolean exp$18()
	{
		return showSelectConfigPanel;
	}

	@JsMethod
	public Any exp$19()
	{
		return Js.asAny(certConfigs);
	}

	/**
	 * exp$20 and exp$21 read maskShown in opposite senses: with maskShown true the mask div gets
	 * login-form-mask and the mask box gets no unmask class; with false the mask box gets unmask
	 * and the mask div gets no class from its map.
	 */
	@JsMethod
	public Any exp$20()
	{
		return Js.asAny(JsUtils.map("login-form-mask", maskShown));
	}

	@JsMethod
	public Any exp$21()
	{
		return Js.asAny(JsUtils.map("unmask", !maskShown));
	}

	/**
	 * Text shown inside the mask box.
	 */
	@JsMethod
	public String exp$22()
	{
		return VueGWTTools.templateExpressionToString(maskMessage);
	}

	/**
	 * Builds the full options object; the prototype is stored first, and every method, hook and
	 * template function registered below is read from it.
	 */
	public VueComponentOptions<StimateLoginFormComponent> getOptions()
	{
		VueComponentOptions<StimateLoginFormComponent> options = new VueComponentOptions<>();

		Proto p = this.__proto__;
		options.setComponentExportedTypePrototype(p);

		/* Map of refs (elements and components) in the template */
		options.addRef("configCombo", VueGWTTools.getFieldName(this, () -> this.configCombo = null));
		// Each ref name in the template is paired with the field it fills, named through the
		// assigning lambda; refs inside conditional blocks such as organizationCombo, samlButton,
		// certButton and certConfigCombo exist only while their block renders.
		options.addRef("organizationCombo", VueGWTTools.getFieldName(this, () -> this.organizationCombo = null));
		options.addRef("userCombo", VueGWTTools.getFieldName(this, () -> this.userCombo = null));
		options.addRef("workplaceCombo", VueGWTTools.getFieldName(this, () -> this.workplaceCombo = null));
		options.addRef("passwordInput", VueGWTTools.getFieldName(this, () -> this.passwordInput = null));
		options.addRef("samlButton", VueGWTTools.getFieldName(this, () -> this.samlButton = null));
		options.addRef("certButton", VueGWTTools.getFieldName(this, () -> this.certButton = null));
		options.addRef("targetIframe", VueGWTTools.getFieldName(this, () -> this.targetIframe = null));
		options.addRef("newPassword", VueGWTTools.getFieldName(this, () -> this.newPassword = null));
		options.addRef("loginBtn", VueGWTTools.getFieldName(this, () -> this.loginBtn = null));
		options.addRef("certConfigCombo", VueGWTTools.getFieldName(this, () -> this.certConfigCombo = null));

		/* Methods */
		options.addMethod("onConfigChanged", p.onConfigChanged);
		// Each name must match the identifier the template calls, for example
		// onOrganizationChanged on organizationCombo change and onUserChanged on userCombo change.
		options.addMethod("onOrganizationChanged", p.onOrganizationChanged);
		options.addMethod("onUserChanged", p.onUserChanged);
		options.addMethod("onLoginSubmit", p.onLoginSubmit);
		options.addMethod("onTargetIframeLoad", p.onTargetIframeLoad);
		options.addMethod("doChangePass", p.doChangePass);
		options.addMethod("doSelectConfig", p.doSelectConfig);
		options.addMethod("doComeBack", p.doComeBack);

		/* Hook Methods */
		options.addHookMethod("created", p.vg$created);

		/* Data Properties */
		options.initData(true, VueGWTTools.getFieldsName(this, () -> {
			// getFieldsName turns these assignments into the names of the 23 reactive data fields;
			// the true or null values only mark each field, since starting values are copied in
			// vg$created, and ref fields are left out because addRef covers them.
			this.organizationEnabled = true;
 this.formTitle = null;
				this.workplaces = null;
				this.users = null;
				this.maskMessage = null;
				this.changePassErrorMessage = null;
				this.organizations = null;
				this.maskShown = true;
				this.newPass = null;
				this.buildInfo = null;
				this.certExtEnabled = true;
				this.newPassConfirm = null;
				this.certConfigs = null;
				this.showExpiredPassPanel = true;
				this.showSelectConfigPanel = true;
				this.showAdditionalPanel = true;
				this.errorMessage = null;
				this.configs = null;
				this.rememberMeEnabled = true;
				this.newPassInvalide = true;
				this.samlExtEnabled = true;
				this.password = null;
				this.newPassConfirmInvalide = true;
		}));

		/* Render functions */
		options.registerTemplateMethods(
				p.exp$0, p.exp$1, p.exp$2, p.exp$3, p.exp$4, p.exp$5, p.exp$6, p.exp$7, p.exp$8, p.exp$9, p.exp$10, p.exp$11, p.exp$12, p.exp$13, p.exp$14, p.exp$15, p.exp$16, p.exp$17, p.exp$18, p.exp$19, p.exp$20, p.exp$21, p.exp$22);
		// registerTemplateMethods receives exp$0 through exp$22, the 23 methods the render string
		// calls, before the main and static render functions are installed.
		options.initRenderFunctions(getRenderFunction(), getStaticRenderFunctions());
		return options;
	}

	/**
	 * Once-only guard for vg$created, false until the first created call on an instance.
	 */
	@JsProperty
	public boolean vg$hrc_0;

	/**
	 * Lists all 34 component fields, the 23 data fields plus the 11 refs, for FieldsExposer: each
	 * field is set to FieldsExposer.v() and then all of them are handed to FieldsExposer.e.
	 */
	@SuppressWarnings("unchecked")
	@JsMethod
	void vg$ef()
	{
		/* Expose the component fields */
		this.showAdditionalPanel = FieldsExposer.v();
		 this.certConfigCombo = FieldsExposer.v();
				 this.samlButton = FieldsExposer.v();
				 this.organizationCombo = FieldsExposer.v();
				 this.formTitle = FieldsExposer.v();
				 this.userCombo = FieldsExposer.v();
				 this.newPassInvalide = FieldsExposer.v();
				 this.organizations = FieldsExposer.v();
				 this.workplaceCombo = FieldsExposer.v();
				 this.newPassConfirmInvalide = FieldsExposer.v();
				 this.certExtEnabled = FieldsExposer.v();
				 this.password = FieldsExposer.v();
				 this.maskMessage = FieldsExposer.v();
				 this.samlExtEnabled = FieldsExposer.v();
				 this.showSelectConfigPanel = FieldsExposer.v();
				 this.certConfigs = FieldsExposer.v();
				 this.configCombo = FieldsExposer.v();
				 this.targetIframe = FieldsExposer.v();
				 this.changePassErrorMessage = FieldsExposer.v();
				 this.maskShown = FieldsExposer.v();
				 this.rememberMeEnabled = FieldsExposer.v();
				 this.newPassword = FieldsExposer.v();
				 this.certButton = FieldsExposer.v();
				 this.workplaces = FieldsExposer.v();
				 this.users = FieldsExposer.v();
				 this.buildInfo = FieldsExposer.v();
				 this.organizationEnabled = FieldsExposer.v();
				 this.errorMessage = FieldsExposer.v();
				 this.showExpiredPassPanel = FieldsExposer.v();
				 this.passwordInput = FieldsExposer.v();
				 this.configs = FieldsExposer.v();
				 this.loginBtn = FieldsExposer.v();
				 this.newPass = FieldsExposer.v();
				 this.newPassConfirm = FieldsExposer.v();
		// The array repeats the 34 assignments above in the same order, so a field added to one
		// list belongs in the other too.
		FieldsExposer.e(
				new Object[] { this.showAdditionalPanel, this.certConfigCombo, this.samlButton, this.organizationCombo, this.formTitle, this.userCombo, this.newPassInvalide, this.organizations, this.workplaceCombo, this.newPassConfirmInvalide, this.certExtEnabled, this.password, this.maskMessage, this.samlExtEnabled, this.showSelectConfigPanel, this.certConfigs, this.configCombo, this.targetIframe, this.changePassErrorMessage, this.maskShown, this.rememberMeEnabled, this.newPassword, this.certButton, this.workplaces, this.users, this.buildInfo, this.organizationEnabled, this.errorMessage, this.showExpiredPassPanel, this.passwordInput, this.configs, this.loginBtn, this.newPass, this.newPassConfirm });
	}

	@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
	private static class Proto implements JsPropertyMap<Object>
	{
		public Function onConfigChanged;
		public Function onOrganizationChanged;
		public Function onUserChanged;
		public Function onLoginSubmit;
		public Function onTargetIframeLoad;
		public Function doChangePass;
		public Function doSelectConfig;
		public Function doComeBack;
		public Function vg$created;

		/**
		 * Template expression functions, handed to registerTemplateMethods in index order.
		 */
		public Function exp$0;

		public Function exp$1;

		public Function exp$2;

		public Function exp$3;

		public Function exp$4;

		public Function exp$5;

		public Function exp$6;

		public Function exp$7;

		public Function exp$8;

		public Function exp$9;

		public Function exp$10;

		public Function exp$11;

		public Function exp$12;

		public Function exp$13;

		public Function exp$14;

		public Function exp$15;

		public Function exp$16;

		public Function exp$17;

		public Function exp$18;

		public Function exp$19;

		public Function exp$20;

		public Function exp$21;

		public Function exp$22;

	}

}
