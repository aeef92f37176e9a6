/*
 * Holds one help request: location, timing, category, content, status, owner, accepting entity and
 * account, and a coin prize string. It also keeps a helper message count that has no binding and
 * is reached only through its setter and getter. getHelpStatusDesc maps the numeric helpStatus to
 * a Chinese label. For status 1 it also looks at the answer count of the record passed in.
 */
package customer.help;

import android.content.Context;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class HelpInfo implements DataParser.JsonResult, Serializable, Cloneable {
    /**
     * These status constants are plain non-final ints, and getHelpStatusDesc switches on literals
     * rather than on them.
     */
    public static int HELP_STATUS_WAIT_HELP = 1;


    @FieldBinding(alias = "help_id")
    public String helpID;
    @FieldBinding(alias = "help_lon")
    public double helpLon;

    @FieldBinding(alias = "help_lat")
    public double helpLat;

    @FieldBinding(alias = "help_last_update_time")
    public long helpLastUpdateTime;

    @FieldBinding(alias = "help_has_grabbed")
    public String helpHasGrabbed;

    @FieldBinding(alias = "help_distance")
    public String helpDistance;

    /**
     * The same help_grabbed_number alias is also declared on workersCount; getHelpStatusDesc reads
     * this field, helpAnswerCount.
     */
    @FieldBinding(alias = "help_grabbed_number")
    public int helpAnswerCount;


    @FieldBinding(alias = "help_category_code")
    public int helpCategoryCode;

    @FieldBinding(alias = "help_category_name")
    public String helpCategoryName;

    @FieldBinding(alias = "help_content")
    public HelpContent helpContent;

    @FieldBinding(alias = "help_status")
    public int helpStatus;
    public static int HELP_STATUS_CLOSED = 2;
    public static int HELP_STATUS_DELETED = 3;

    @FieldBinding(alias = "help_entity_id")
    public int entityID;

    @FieldBinding(alias = "help_account_id")
    public int accountID;


    @FieldBinding(alias = "help_accept_entity_id")
    public int helpAcceptEntityID;

    @FieldBinding(alias = "help_accept_account_id")
    public int helpAcceptAccountID;

    @FieldBinding(alias = "help_donate_gold")
    public String helpCoinPrize;
    @FieldBinding(alias = "help_user_name")
    public String userName;
    @FieldBinding(alias = "help_user_avatar")
    public String Avatar;
    @FieldBinding(alias = "entity_name")
    public String entityName;

    @FieldBinding(alias = "help_grabbed_number")
    public int workersCount;

    /**
     * Being private, helperMsgCount changes only through setHelperMsgCount and starts at zero.
     */
    private int helperMsgCount;

    public void setHelperMsgCount(int count) {
        helperMsgCount = count;
    }

    public int getHelperMsgCount() {
        return helperMsgCount;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    /**
     * The switch reads this object's helpStatus but takes the answer count from the helpInfo
     * argument, so passing a different record mixes data from two records. Any status outside 1 to
     * 7 leaves the result as an empty string.
     */
    public String getHelpStatusDesc(Context context, HelpInfo helpInfo) {
        String ret = "";
        switch (helpStatus) {
            case 1:
                // Status 1 splits on the answer count: zero or negative gives the nobody-yet
                // label, 3 or more gives the slots-full label, and 1 or 2 gives the
                // someone-grabbed label; for example, a count of 3 selects the full label.
                if (helpInfo.helpAnswerCount<=0)
                    ret = "尚无人抢活";
                else if(helpInfo.helpAnswerCount>=3)
                    ret = "抢活名额已满";
                else ret = "已有人抢活";
                break;

            case 2:
                ret = "已指派抢活者";
                break;

            case 3:
                ret = "已完成并打赏";
                break;

            case 4:
                ret = "抢活者已领赏";
                break;

            case 5:
                ret = "已关闭";
                break;
            case 6:
                ret = "已删除";
                break;
            case 7:
                ret = "已过期";
                break;
        }
        return ret;
    }
}
