/*
 * Wraps a notifications result: a result code, an error text and the array of Notification
 * records.
 */
package customer.notify;

import customer.parse.DataParser;

import java.io.Serializable;

public class NotificationResult implements DataParser.JsonResult, Serializable {
    private String code;
    private String errMsg;

    public Notification[] notifications;

    @Override
    public boolean isSuccess() {
        // Null-safe and case-blind: "SUCCESS" or "success" count, while null or any other code
        // does not.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }

    public Notification[] getNotifications() {
        return notifications;
    }

    public void setNotifications(Notification[] notifications) {
        this.notifications = notifications;
    }
}
