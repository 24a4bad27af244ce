<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
	<#if section = "header">
		${msg("priviriaCodeTitle")}
	<#elseif section = "form">
		<form id="kc-priviria-code-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
			<#if priviria.maskedNumber??>
				<p>${msg("priviriaCodeSentTo", priviria.maskedNumber)}</p>
			</#if>
			<#if priviria.testCode??>
				<p>${msg("priviriaTestCode", priviria.testCode)}</p>
			</#if>
			<#-- The code's submit button comes first, so Enter in the field checks the code. -->
			<#if priviria.open>
				<div class="${properties.kcFormGroupClass!}">
					<label for="code" class="${properties.kcLabelClass!}">${msg("priviriaCode")}</label>
					<input id="code" name="code" type="text" inputmode="numeric" autocomplete="one-time-code" class="${properties.kcInputClass!}" autofocus>
				</div>
				<input type="submit" class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!}" value="${msg("doSubmit")}">
			</#if>
			<input type="submit" name="resend" class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonSecondaryClass!} ${properties.kcButtonBlockClass!}" value="${msg("priviriaResend")}">
			<#if priviria.setup>
				<input type="submit" name="change" class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonSecondaryClass!} ${properties.kcButtonBlockClass!}" value="${msg("priviriaChangeNumber")}">
			</#if>
		</form>
	</#if>
</@layout.registrationLayout>
