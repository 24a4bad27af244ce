<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
	<#if section = "header">
		${msg("priviriaPhoneTitle")}
	<#elseif section = "form">
		<form id="kc-priviria-phone-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
			<#if priviria.currentNumber??>
				<p>${msg("priviriaCurrentNumber", priviria.currentNumber)}</p>
			</#if>
			<div class="${properties.kcFormGroupClass!}">
				<label for="phone" class="${properties.kcLabelClass!}">${msg("priviriaPhone")}</label>
				<input id="phone" name="phone" type="tel" autocomplete="tel" value="${priviria.typed}" class="${properties.kcInputClass!}" autofocus>
			</div>
			<input type="submit" class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!}" value="${msg("priviriaSendCode")}">
		</form>
	</#if>
</@layout.registrationLayout>
