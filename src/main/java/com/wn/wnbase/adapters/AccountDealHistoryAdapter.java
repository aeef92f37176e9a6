/*
 * Shows a list of account transaction records, one row per CashBillingItem. getView inflates or
 * reuses a row and hands its record to a DealHistoryHolder, which caches the row's views and fills
 * them. It sets an icon chosen by trade type, the trade time, a signed amount with two decimals, a
 * unit label and the description. It then shows only the detail rows that suit the trade type. The
 * record list is kept by reference, not copied.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.wn.customer.R;
import customer.ee.CashBillingItem;

public class AccountDealHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<CashBillingItem> records;

    public AccountDealHistoryAdapter(Context context, List<CashBillingItem> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty. getRecord has no such check, so it is only reached for
        // positions below this count.
        return records == null ? 0 : records.size();
    }

    public CashBillingItem getRecord(int position) {
        return records.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids do not stay with a record when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DealHistoryHolder holder;
        if (view == null) {
            // Inflated without a parent. The holder is stored in the view's tag so that a recycled
            // row skips the findViewById lookups.
            view = LayoutInflater.from(context).inflate(R.layout.item_list_account_deal_history, null);
            holder = new DealHistoryHolder(view);
            view.setTag(holder);
        } else {
            holder = (DealHistoryHolder) view.getTag();
        }
        holder.bind(getRecord(position));
        return view;
    }

    /**
     * Caches one row's child views. It is created once per inflated row and reused each time the
     * ListView recycles that row.
     */
    private class DealHistoryHolder {
        private final ImageView typeIcon;
        private final TextView dateText;
        private final TextView moneyText;
        private final TextView unitText;
        private final TextView descText;

        private final LinearLayout payTypeLayout;
        private final TextView payTypeText;
        private final LinearLayout merchantLayout;
        private final TextView merchantText;
        private final LinearLayout tradeNoLayout;
        private final TextView tradeNoText;
        private final LinearLayout rechargeLayout;
        private final TextView rechargeText;

        public DealHistoryHolder(View v) {
            typeIcon = (ImageView) v.findViewById(R.id.trade_type);
            dateText = (TextView) v.findViewById(R.id.trade_date);
            moneyText = (TextView) v.findViewById(R.id.trade_money);
            unitText = (TextView) v.findViewById(R.id.monetary_unit);
            descText = (TextView) v.findViewById(R.id.trade_desc);

            payTypeLayout = (LinearLayout) v.findViewById(R.id.layout_payType);
            payTypeText = (TextView) v.findViewById(R.id.trade_payType);
            merchantLayout = (LinearLayout) v.findViewById(R.id.layout_merchant);
            merchantText = (TextView) v.findViewById(R.id.trade_merchant);
            tradeNoLayout = (LinearLayout) v.findViewById(R.id.layout_tradeNo);
            tradeNoText = (TextView) v.findViewById(R.id.trade_no);
            rechargeLayout = (LinearLayout) v.findViewById(R.id.layout_recharge);
            rechargeText = (TextView) v.findViewById(R.id.recharge_type);

        }

        private void bind(CashBillingItem data) {
            typeIcon.setImageResource(getTradeIcon(data.getTrade_type()));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // Trade time is read as seconds since the epoch. Multiplying by 1000L makes the
            // product a long, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
            dateText.setText(simpleDateFormat.format(new Date(data.getTrade_time() * 1000L)));
            moneyText.setText(formatAmount(data.getTrade_amount()));
            // The unit label repeats the payment method literal when the two are equal; otherwise
            // it is the other fixed literal.
            unitText.setText("微币".equals(data.getPayment_method()) ? "微币" : "元");
            descText.setText(data.getTrade_desc());

            // All four detail rows are hidden first because a recycled row may still show the rows
            // of the record it held before. Each case below re-shows only its own rows.
            payTypeLayout.setVisibility(View.GONE);
            merchantLayout.setVisibility(View.GONE);
            tradeNoLayout.setVisibility(View.GONE);
            rechargeLayout.setVisibility(View.GONE);
            // Switching on a String needs a non-null trade type. The default label is written
            // first but matches only types named by no case, and it shows the payment method, user
            // name and trade number.
            switch (data.getTrade_type()) {
                default:
                    payTypeLayout.setVisibility(View.VISIBLE);
                    merchantLayout.setVisibility(View.VISIBLE);
                    tradeNoLayout.setVisibility(View.VISIBLE);
                    payTypeText.setText(data.getPayment_method());
                    merchantText.setText(data.getUser_name());
                    tradeNoText.setText(data.getTrade_no());
                    break;
                case "public-welfare":
                case "help":
                case "help-collect":
                    // These three types show the payment row only when a payment method is
                    // present. The merchant and trade-number rows stay hidden.
                    if (!TextUtils.isEmpty(data.getPayment_method())) {
                        payTypeLayout.setVisibility(View.VISIBLE);
                        payTypeText.setText(data.getPayment_method());
                    }
                    break;
                // A charge shows only the recharge row, filled from the payment method field.
                case "charge":
                    rechargeLayout.setVisibility(View.VISIBLE);
                    rechargeText.setText(data.getPayment_method());
                    break;
                // Cash records show none of the detail rows.
                case "cash":
                    break;
            }
        }

        /**
         * Maps a trade type to a drawable. "charge" and any unknown type share the default product
         * icon, and the case strings must match those in bind.
         */
        private int getTradeIcon(String tradeType) {
            int iconId;
            switch (tradeType) {
                case "public-welfare":
                    iconId = R.drawable.wo_gongyi;
                    break;
                case "help":
                    iconId = R.drawable.wo_paihuo;
                    break;
                case "help-collect":
                    iconId = R.drawable.wo_qianghuo;
                    break;
                case "cash":
                    iconId = R.drawable.wo_tixian;
                    break;
                default:
                    iconId = R.drawable.wo_shangpin;
                    break;
            }
            return iconId;
        }

        private String formatAmount(String tempAmount) {
            // 首位是符号，如 +1.00、-2.00
            String sign = tempAmount.substring(0, 1);
            // The rest of the string after the sign is parsed by BigDecimal, so it must be a plain
            // decimal such as 12 or 0.5.
            String amountSre = tempAmount.substring(1, tempAmount.length());
            // The pattern keeps at least one integer digit, exactly two decimals and no grouping.
            // For example, -12 becomes sign "-" plus "12.00", giving -12.00, and +1234.5 gives
            // +1234.50.
            DecimalFormat df = new DecimalFormat("#0.00");
            double amount = new BigDecimal(amountSre).doubleValue();
            double factAmount = amount;
            String result = df.format(factAmount);
            return sign + result;
        }
    }
}
