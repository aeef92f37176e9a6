package customer.tagged;

/**
 * Bus event of a tapped push notification: its text and the business item it is about.
 */
public class PushMessage {

    private final String description;
    private final String bizType;
    private final String bizId;

    public PushMessage(String description, String bizType, String bizId) {
        this.description = description;
        this.bizType = bizType;
        this.bizId = bizId;
    }

    public String getDescription() {
        return description;
    }

    public String getBizType() {
        return bizType;
    }

    public String getBizId() {
        return bizId;
    }
}
