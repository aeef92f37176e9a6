/*
 * Fills the string fields inherited from LocalizedStringsBase with Simplified Chinese text for a
 * card payment flow: payment-method and login labels, confirmation and verification actions,
 * identity-document types, input field names, dialog buttons, and error and timeout messages. All
 * of it is set in the constructor, so an instance is complete once built.
 */
package customer.payment;

/**
 * Simplified Chinese UI strings.
 */
public final class PaymentStrings extends LocalizedStringsBase {
	
	public PaymentStrings() {
		// super() runs before the assignments below, so any value the base constructor gives these
		// fields is replaced here.
		super();
		copyright = "© 2015 中国银联版权所有";
		paymentMethod = "付款方式";
		payWithCommonCard = "用常用银行卡付款";
		payWithOtherMethod = "用其它的方式付款";
		payWithOtherCard = "使用其他银行卡支付";
		quickPay = "银联快捷支付";
		audioCardPay = "银联音频刷卡支付";
		supportedBanks = "支持银行";
		supportedBanksTitle = "支持银行";
		
		directPay = "直接付款";
		loginPay = "登录付款";
		login = "登录";
		loginPayButton = "登录付款";
		
		confirmPay = "确认付款";
		useOtherPayMethod = "使用其他付款方式";
		
		openSuccess = "开通成功";
		openSuccessMessage = "你已成功开通银联手机支付,请继续进行支付";
		openFailed = "开通失败";
		
		retry = "重试";
		skip = "跳过";
		
		confirmPaymentTitle = "付款确认";
		freeGet = "免费获取";
		// Keeps one %s slot, so whatever formats this text must supply exactly one value, and a
		// new translation must keep the slot.
		getAgain = "再次获取(%s)";
		agree = "同意";
		confirmPayAction = "确认付款";
		
		verify = "验证";
		changeOne = "换一张";
		
		reduceCoupon = "立减券";
		
		noIndustryPoints = "无行业积分可以使用";
		backToMerchant = "返回商户";
		
		formalOpen = "正式开通";
		
		openResult = "开通结果";
		openSuccessTitle = "开通成功";
		gotIt = "知道了";
		
		userAgreement = "用户协议";
		done = "完成";
		delete = "删除";
		
		idCard = "身份证";
		officerCard = "军官证";
		passport = "护照";
		homeReturnPermit = "回乡证";
		taiwanPermit = "台胞证";
		policeCard = "警官证";
		soldierCard = "士兵证";
		otherCard = "其他证件";
		
		cardNumber = "银联卡号";
		verifyCode = "验证码";
		password = "密码";
		phoneNumber = "手机号";
		username = "用户名";
		// pwd repeats the text of password, as doneAction repeats done; each field is set on its
		// own, so changing one leaves the other as it is.
		pwd = "密码";
		cvn2 = "CVN2";
		name = "姓名";
		points = "银联积分";
		emptyText = "";
		expiryDate = "有效期";
		idNumber = "证件号";
		idType = "证件类型";
		countryCode = "国际区号";
		
		selectCountryCode = "请选择国际区号";
		selectIdType = "请选择证件类型";
		
		select = "请选择";
		changeCard = "更换银行卡";
		edit = "编辑";
		editCard = "编辑银行卡";
		
		doneAction = "完成";
		phoneEmailUsername = "手机号/邮箱/用户名";
		enterPassword = "请输入密码";
		directPayNoLogin = "直接付款(免登录)";
		pleaseWait = "请稍候...";
		
		confirmDeleteCard = "您确定要删除已绑定的银行卡吗？";
		ok = "确定";
		cancel = "取消";
		tip = "提示";
		newVersion = "新版本";
		upgradeNow = "立即升级";
		cancelAction = "取消";
		exitPay = "退出支付";
		
		bankCardNumber = "银行卡卡号";
		abandonTransaction = "交易尚未完成，确定放弃？";
		networkConnectFailed = "网络连接失败，可能由于手机时间异常导致，请检查。";
		networkError = "网络错误，请重试。";
		systemError = "系统错误，请重试。";
		// Each of these carries one %s slot; formatted with cardNumber, fieldEmpty would read
		// "银联卡号不能为空".
		fieldEmpty = "%s不能为空";
		fieldInvalid = "请输入正确的%s";
		bankCardNumberLabel = "银行卡卡号";
		agreeUserAgreement = "请阅读并同意《用户协议》";
		signatureError = "软件签名异常，请核实来源。";
		orderError = "订单错误，请联系商户。";
		phoneCompromised = "手机已经被破解，请注意个人信息安全。";
		timeoutRetry = "由于您长时间未操作,请退出重试。";
		storageCardNotFound = "存储卡未找到，请插入存储卡重试。";
		digitalSignatureFailed = "数字签名验证不通过，请核实网络的安全性。";
		
		paymentTimeout = "支付超时,请联系商户确认支付结果。";
		
		openTimeout = "开通超时,请重试。";
		systemTimeout = "系统超时,请重试。";
	}
}
