/*
 * Checks form fields against rule rows and collects failures as {key, message} pairs. Each rule is
 * {View, field name, comma-separated validators}; the func validator also takes a target object in
 * slot 3 and a method name in slot 4. validateRules checks each row's shape and passes good rows
 * to validateRule, which reads the view's value and runs the validators in order.
 * buildErrorMessage then joins the messages for display. Messages come from string resources of
 * the context given to the constructor.
 */
package customer.state;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.customer.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InputValidator {

    private Context context;

    public InputValidator(Context context) {
        this.context = context;
    }

    /**
     * The key is the field name for input failures and Rule_<n> for broken rules.
     */
    public void addError(ArrayList<String[]> errors, String field, String errorMessage) {
        String[] error = {field, errorMessage};
        errors.add(error);
    }

    /** The name the pre-message forms use for validateRules. */
    public boolean validate(Object[][] rules, ArrayList<String[]> errors) {
        return validateRules(rules, errors);
    }

    /**
     * Null or empty rules pass. Rows are numbered from 1 in messages, so the third row reports as
     * Rule_3. The result is false whenever errors is non-empty afterwards, including errors the
     * caller added before the call.
     */
    public boolean validateRules(Object[][] rules, ArrayList<String[]> errors) {

        if (rules == null || rules.length <= 0) {
            return true;
        }

        int ruleIndex = 0;
        for (Object[] rule : rules) {
            ruleIndex += 1;
            if (rule == null || rule.length < 3) {
                String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                addError(errors, "Rule_" + ruleIndex, errMsg);
                continue;
            }

            if (!(rule[0] instanceof View)) {
                String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                addError(errors, "Rule_" + ruleIndex, errMsg);
                continue;
            }

            Object field = rule[1];
            Object validationRule = rule[2];

            if (field instanceof String && validationRule instanceof String) {
                validateRule(rule, ruleIndex, errors);
            } else {
                String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                addError(errors, "Rule_" + ruleIndex, errMsg);
            }
        }

        if (errors.size() > 0) {
            return false;
        }

        return true;
    }

    /**
     * EditText and CheckBox are both TextView subclasses, so they must be tested before TextView.
     * Text is trimmed, a checkbox yields a Boolean, and any other view gives null, which
     * validateRule reports as an unreadable value.
     */
    public Object readViewValue(View view) {

        Object value = null;

        if (view instanceof EditText) {
            EditText editText = (EditText)view;
            value = editText.getText().toString().trim();
        } else if (view instanceof CheckBox) {
            CheckBox checkbox = (CheckBox) view;
            value = new Boolean(checkbox.isChecked());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            value = textView.getText().toString().trim();
        }

        return value;
    }

    /**
     * Only null and the empty string count as empty. A Boolean never does, so required passes even
     * for an unchecked box.
     */
    public boolean isEmpty(Object value) {

        if (value == null) {
            return true;
        } else if (value instanceof String) {
            String strValue = (String)value;
            if (strValue == null || strValue.equals("")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Validators run in the order written, for example "required,numerical,maxLength=5". The first
     * failure adds one error and returns, so each rule reports at most one error. Unknown
     * validator names match no branch and are ignored.
     */
    public void validateRule(Object[] rule, int ruleIndex, ArrayList<String[]> errors) {

        String field = (String)rule[1];
        View view = (View)rule[0];

        Object value = readViewValue(view);

        if (value == null) {
            String errMsg = String.format(context.getString(R.string.get_value_from_view_failure), field);
            addError(errors, "Rule_" + ruleIndex, errMsg);
            return;
        }

        String ruleString = (String)rule[2];
        String[] rules = ruleString.split(",");

        for (String validator : rules) {

            if (validator.equals("required") && isEmpty(value)) {
                String errString = context.getString(R.string.field_is_required);
                Log.e("InputCheck","Error " + validator + "=" + errString + "\n");
                addError(errors, field, String.format(errString, field));
                return;
            } else if (value instanceof String && !TextUtils.isEmpty((String)value) && validator.equals("numerical") && !((String)value).matches("-?\\d+(\\.\\d+)?")) {
                addError(errors, field, String.format(context.getString(R.string.field_must_be_numerical), field));
                return;
            } else if (value instanceof String && validator.startsWith("maxLength")) {
                String length = (String)value;
                String[] ruleParts = validator.split("=");
                if (ruleParts.length < 2) {
                    String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                    addError(errors, "Rule_" + ruleIndex, errMsg);
                    return;
                } else if (length != null && length.length() > Integer.parseInt(ruleParts[1])) {
                    addError(errors, field, String.format(context.getString(R.string.field_exceed_max_length), field, ruleParts[1]));
                    return;
                }
            } else if (value instanceof String && validator.startsWith("minLength")) {
                String length = (String)value;
                String[] ruleParts = validator.split("=");
                if (ruleParts.length < 2) {
                    String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                    addError(errors, "Rule_" + ruleIndex, errMsg);
                    return;
                } else if (value != null && length.length() < Integer.parseInt(ruleParts[1])) {
                    addError(errors, field, String.format(context.getString(R.string.field_too_short), field, ruleParts[1]));
                    return;
                }
            } else if (validator.equals("func")) {
                // For the instanceof test, rule[3] only has to be non-null. getDeclaredMethod
                // finds only methods declared in rule[3]'s own class, not inherited ones. The
                // method must take (String, Object, String[]), return boolean and put its message
                // into errorMessage[0]. Any lookup or invoke failure, including an exception
                // thrown by the method, becomes an invalid_user_function error with the exception
                // message appended.
                if (rule.length < 5 || !(rule[3] instanceof Object) || !(rule[4] instanceof String)) {
                    String errMsg = String.format(context.getString(R.string.invalid_input_rule_found), ruleIndex);
                    addError(errors, "Rule_" + ruleIndex, errMsg);
                    return;
                }

                try {
                    Method method = rule[3].getClass().getDeclaredMethod((String)rule[4], new Class[]{String.class, Object.class, String[].class});
                    String[] errorMessage = new String[1];
                    boolean ok = (boolean)method.invoke(rule[3], new Object[]{field, value, errorMessage});
                    if (!ok) {
                       addError(errors, field, errorMessage[0]);
                        return;
                    }
                } catch (Exception e) {
                    String errMsg = String.format(context.getString(R.string.invalid_user_function), ruleIndex);
                    addError(errors, "Rule_" + ruleIndex, errMsg + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Joins only the messages, each followed by a newline, so the text ends with one. Keys are not
     * shown.
     */
    public String buildErrorMessage(ArrayList<String[]> errors) {

        StringBuffer buffer = new StringBuffer("");

        for (String[] error : errors) {
            buffer.append(error[1]);
            buffer.append("\n");
        }

        return buffer.toString();
    }
}
