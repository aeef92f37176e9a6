/*
 * Holds one answer to a help request: ids, update time, category, the answering user, a distance
 * string and the nested AnswerContent with text, audio, images and address. Each field is public
 * and carries a FieldBinding alias in snake_case. isSuccess always returns true and getErrorMsg
 * returns an empty string, because the record has no status of its own.
 */
package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class AnswerInfo implements DataParser.JsonResult, Serializable, Cloneable{

    @FieldBinding(alias = "answer_id")
    public int answerID;
    @FieldBinding(alias = "answer_last_update_time")
    public long answerLastUpdateTime;

    @FieldBinding(alias = "help_id")
    public int helpID;

    @FieldBinding(alias = "entity_id")
    public int entityID;

    @FieldBinding(alias = "entity_name")
    public String entityName;

    /**
     * The category code is a String here, while HelpInfo binds the same help_category_code alias
     * to an int.
     */
    @FieldBinding(alias = "help_category_code")
    public String hepCategoryCode;

    @FieldBinding(alias = "help_category_name")
    public String helpCategoryName;

    @FieldBinding(alias = "help_account_id")
    public String helpAccountID;

    @FieldBinding(alias = "answer_account_id")
    public int answerAccountID;

    @FieldBinding(alias = "answer_user_name")
    public String answerUserName;

    @FieldBinding(alias = "answer_user_avatar")
    public String answerUserAvatar;

    @FieldBinding(alias = "answer_content")
    public AnswerContent answerContent;

    @FieldBinding(alias = "answer_is_accept")
    public int answerIsAccept;
    @FieldBinding(alias = "answer_thank_flag")
    public int answerThankFlag;

    @FieldBinding(alias = "answer_distance")
    public String answerDistance;

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
