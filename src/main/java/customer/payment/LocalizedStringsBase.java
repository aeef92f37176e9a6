/*
 * Declares the payment UI texts as public String fields that start null until they are set, for
 * example by a subclass, next to a nested holder of fixed texts that stay the same whatever
 * subclass is used.
 */
package customer.payment;

/**
 * UI texts of the payment panels, one field per text; a subclass such as PaymentStrings fills them
 * in for its language.
 */
public abstract class LocalizedStringsBase {

    /**
     * Fixed texts of the option list built by OptionLayout.
     */
    public static final class StringKeys {
        /**
         * These are compile-time constants, so code that uses them gets the literal text built in
         * and is not affected by which subclass is active.
         */
        public static final String formLabel = "用常用银行卡付款";
        public static final String formDescription = "请选择银行卡";
        public static final String linkLabel = "登录付款";
        public static final String linkDescription = "登录后用已绑定的银行卡付款";
        public static final String optionsTitle = "用其它的方式付款";

        /**
         * The private constructor keeps StringKeys from being instantiated; it only groups
         * constants.
         */
        private StringKeys() {
        }
    }

    /**
     * One declaration lists every field; a field left unset stays null, so a caller that shows it
     * gets null.
     */
    public String
        copyright, paymentMethod, payWithCommonCard, payWithOtherMethod, payWithOtherCard,
        quickPay, audioCardPay, supportedBanks, supportedBanksTitle, directPay, loginPay, login,
        loginPayButton, confirmPay, useOtherPayMethod, openSuccess, openSuccessMessage,
        openFailed, retry, skip, confirmPaymentTitle, freeGet, getAgain, agree, confirmPayAction,
        verify, changeOne, reduceCoupon, noIndustryPoints, backToMerchant, formalOpen,
        openResult, openSuccessTitle, gotIt, userAgreement, done, delete, idCard, officerCard,
        passport, homeReturnPermit, taiwanPermit, policeCard, soldierCard, otherCard, cardNumber,
        verifyCode, password, phoneNumber, username, pwd, cvn2, name, points, emptyText,
        expiryDate, idNumber, idType, countryCode, selectCountryCode, selectIdType, select,
        changeCard, edit, editCard, doneAction, phoneEmailUsername, enterPassword,
        directPayNoLogin, pleaseWait, confirmDeleteCard, ok, cancel, tip, newVersion, upgradeNow,
        cancelAction, exitPay, bankCardNumber, abandonTransaction, networkConnectFailed,
        networkError, systemError, fieldEmpty, fieldInvalid, bankCardNumberLabel,
        agreeUserAgreement, signatureError, orderError, phoneCompromised, timeoutRetry,
        storageCardNotFound, digitalSignatureFailed, paymentTimeout, openTimeout, systemTimeout;
}
