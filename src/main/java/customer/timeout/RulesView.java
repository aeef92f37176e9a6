package customer.timeout;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import customer.lang.Strings;
import customer.style.Style;
import customer.util.JsonUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input form built from a JSON array of rules, one row per rule. A rule has name, label, value,
 * placeholder, type ("password" hides the input), regexp (the whole input must match; without it
 * the input must not be empty) and tip (the message shown when the input breaks the rule).
 */
public final class RulesView extends LinearLayout {

    /**
     * Receives the form's changes. onInputStateChanged gets true while some input breaks its rule.
     */
    public interface RulesListener {
        void onRuleItemChanged(RuleItem item);

        void onInputStateChanged(boolean modified);

        void onRuleChanged(String rule);

        void onValueChanged(String key, String value);
    }

    /**
     * Result of the form. When valid, message holds the inputs as JSON members ("name":"value",
     * comma separated); otherwise it holds the message of the first broken rule.
     */
    public static final class RuleItem {
        public final String message;
        private final boolean valid;

        RuleItem(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }
    }

    private final class Field implements TextWatcher, View.OnFocusChangeListener {
        final String name;
        final String label;
        final String initialValue;
        final String tip;
        final Pattern pattern;
        final EditText input;

        Field(JSONObject rule) {
            name = JsonUtils.getString(rule, "name");
            label = JsonUtils.getString(rule, "label");
            String value = JsonUtils.getString(rule, "value");
            if (TextUtils.isEmpty(value) && "pan".equals(JsonUtils.getString(rule, "type")) && cardNumber != null) {
                value = cardNumber;
            }
            initialValue = value;
            tip = JsonUtils.getString(rule, "tip");
            String regexp = JsonUtils.getString(rule, "regexp");
            pattern = TextUtils.isEmpty(regexp) ? null : Pattern.compile(regexp);
            input = new EditText(getContext());
            input.setTextSize(Style.textSize);
            input.setSingleLine(true);
            input.setHint(JsonUtils.getString(rule, "placeholder"));
            if ("password".equals(JsonUtils.getString(rule, "type"))) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            input.setText(initialValue);
            input.addTextChangedListener(this);
            input.setOnFocusChangeListener(this);
        }

        String getValue() {
            return input.getText().toString();
        }

        boolean isValid() {
            String value = getValue();
            return pattern == null ? value.length() > 0 : pattern.matcher(value).matches();
        }

        String getErrorMessage() {
            if (!TextUtils.isEmpty(tip)) {
                return tip;
            }
            return String.format(Strings.current.fieldInvalid, TextUtils.isEmpty(label) ? name : label);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.onValueChanged(name, s.toString());
                listener.onInputStateChanged(!RulesView.this.isValid());
                listener.onRuleItemChanged(getRuleItem());
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus && listener != null) {
                listener.onRuleChanged(name);
            }
        }
    }

    private final ArrayList<Field> fields = new ArrayList<Field>();
    private RulesListener listener;
    private final String cardNumber;

    public RulesView(Context context, JSONArray rules, RulesListener listener) {
        this(context, rules, null, listener, null, true);
    }

    /**
     * cardNumber fills an empty rule of type "pan"; with cardEditable false that input is read-only.
     * The texts come from the rules themselves, so language is not needed to build them.
     */
    public RulesView(Context context, JSONArray rules, String language, RulesListener listener, String cardNumber, boolean cardEditable) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.cardNumber = cardNumber;
        int count = rules == null ? 0 : rules.length();
        for (int index = 0; index < count; index++) {
            JSONObject rule = rules.optJSONObject(index);
            if (rule == null) {
                continue;
            }
            Field field = new Field(rule);
            if (!cardEditable && field.initialValue.equals(cardNumber)) {
                field.input.setEnabled(false);
            }
            fields.add(field);
            if (!TextUtils.isEmpty(field.label)) {
                TextView labelView = new TextView(context);
                labelView.setText(field.label);
                labelView.setTextSize(Style.textSize);
                addView(labelView);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = Style.padding;
            addView(field.input, params);
        }
    }

    /**
     * True when every rule is met.
     */
    public boolean isValid() {
        for (Field field : fields) {
            if (!field.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every input holds something, checked or not.
     */
    public boolean isAccepted() {
        for (Field field : fields) {
            if (field.getValue().length() == 0) {
                return false;
            }
        }
        return true;
    }

    public RuleItem getRuleItem() {
        StringBuilder data = new StringBuilder();
        for (Field field : fields) {
            if (!field.isValid()) {
                return new RuleItem(false, field.getErrorMessage());
            }
            if (data.length() > 0) {
                data.append(',');
            }
            data.append(JSONObject.quote(field.name)).append(':').append(JSONObject.quote(field.getValue()));
        }
        return new RuleItem(true, data.toString());
    }

    public RuleItem getSelectedRule() {
        return getRuleItem();
    }

    /**
     * The input of the named rule, or "" when there is no such rule.
     */
    public String getValue(String name) {
        for (Field field : fields) {
            if (field.name.equals(name)) {
                return field.getValue();
            }
        }
        return "";
    }

    /**
     * Ends editing, so that the input being typed is taken as it stands.
     */
    public void finishInput() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    /**
     * Puts every input back to the value its rule gave.
     */
    public void reset() {
        for (Field field : fields) {
            field.input.setText(field.initialValue);
        }
    }

    /**
     * Stops reporting to the listener.
     */
    public void release() {
        for (Field field : fields) {
            field.input.removeTextChangedListener(field);
            field.input.setOnFocusChangeListener(null);
        }
        listener = null;
    }
}
