package customer.lang;

/**
 * Texts of the card-reader payment pages. current holds the set in use; the format strings take the
 * payment label from the pay configuration as their %s.
 */
public class Strings {
    public static Strings current = new Strings();

    public String tipText = "请将刷卡器插入手机耳机孔";
    public String hintFormat = "请在刷卡器上刷%s";
    public String hintAltFormat = "请重新刷%s";
    public String statusFormat = "刷卡器已连接，请刷%s";
    public String pendingText = "正在检测刷卡器，请稍候...";
    public String payFormat = "请在刷卡器上确认%s付款";
    public String loadingText = "请稍候...";
    public String dialogTitle = "提示";
    public String dialogButton = "确定";
    public String cancelButton = "取消";
    public String userNameHint = "手机号/邮箱/用户名";
    public String passwordHint = "请输入密码";
    public String fieldInvalid = "请输入正确的%s";
    public String noDeviceText = "未找到刷卡器";
    public String downloadButton = "前往付款";
    public String confirmPayButton = "确认付款";
}
