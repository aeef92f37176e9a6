/*
 * Lists the VIP cards for the csn read from CardManager and lets rows be removed. The constructor
 * sets state 1 and sends getviposcards. The response fills vipCards, the empty message and the
 * header title, and renderCards draws one VipCardItem per card, replacing initLayout's progress
 * bar. A row's delete icon goes through CardUnbindClickListener and CardSelectListenerImpl to
 * unbindCard, which sets state 2 and sends unbindcard. That response drops the row at
 * selectedIndex and redraws.
 */
package customer.vipos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.mobile.android.widgets.y;

import customer.callback.BasePayView;
import customer.lang.Strings;
import customer.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VipCardListView extends BasePayView {
	/**
	 * Read from CardManager in the constructor and sent with both requests.
	 */
	String csn;
	/**
	 * 1 while the card list is requested, 2 after an unbind request; parseParams and handleError
	 * branch on it.
	 */
	int state;
	private y titleWidget;
	private final CardSelectListener cardSelectCallback;
	/**
	 * Row index of the pending unbind; the response removes that position from vipCards.
	 */
	int selectedIndex;
	/**
	 * Text shown instead of rows when vipCards is null or empty.
	 */
	private String emptyMessage;
	/**
	 * Each entry is itself an array read by position: card number, title, description.
	 */
	private JSONArray vipCards;
	
	/**
	 * One card row: title and description stacked on the left, plus a delete icon on the right
	 * when the icon drawable loaded. The icon reports this row's index and cardNumber to
	 * selectListener.
	 */
	final class VipCardItem extends RelativeLayout {
		String cardNumber;
		private String cardTitle;
		private String cardDesc;
		int index;
		private float titleSize;
		private float descSize;
		CardSelectListener selectListener;
		private View deleteButton;
		
		public VipCardItem(Context context, int index, JSONArray card) {
			// Loads the row's icon at twice iconSize in each dimension.
			this(context, index, card, VipCardListView.this.imageLoader.loadDrawable(1016, customer.style.Dimens.iconSize * 2, customer.style.Dimens.iconSize * 2));
		}
		
		private VipCardItem(Context context, int index, JSONArray card, Drawable drawable) {
			super(context);
			cardNumber = null;
			cardTitle = null;
			cardDesc = null;
			this.index = -1;
			titleSize = 0.0F;
			descSize = 0.0F;
			this.index = index;
			// Fields are read in order, so a JSONException leaves the failing field and every
			// later one null. For example, a two-entry card gets no description.
			try {
				cardNumber = card.getString(0);
				cardTitle = card.getString(1);
				cardDesc = card.getString(2);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			titleSize = customer.style.Dimens.textSizeSmall;
			descSize = customer.style.Dimens.textSizeSmall;
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			layoutParams.leftMargin = customer.style.LayoutSizes.itemPadding;
			layoutParams.topMargin = (layoutParams.bottomMargin = layoutParams.leftMargin);
			addView(layout, layoutParams);
			TextView titleView = new TextView(layout.getContext());
			titleView.setText(cardTitle);
			titleView.setTextSize(titleSize);
			layout.addView(titleView);
			TextView descView = new TextView(layout.getContext());
			descView.setText(cardDesc);
			descView.setTextSize(descSize);
			layout.addView(descView);
			// When the drawable is null the row has no icon, and so no way to unbind it.
			if(drawable != null) {
				deleteButton = new ImageView(context);
				deleteButton.setOnClickListener(new CardUnbindClickListener(this, VipCardListView.this));
				int size = customer.util.DensityUtils.dpToPx(VipCardListView.this.context, 30.0F);
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(size, size);
				buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				buttonParams.rightMargin = customer.style.LayoutSizes.itemPadding;
				deleteButton.setBackgroundDrawable(drawable);
				addView(deleteButton, buttonParams);
			}
			setBackgroundDrawable(VipCardListView.this.imageLoader.getDrawable(1013));
		}
		
		public final void setSelectListener(CardSelectListener listener) {
			selectListener = listener;
		}
	}
	
	interface CardSelectListener {
		void onCardSelected(int index, String cardNumber);
	}

	public VipCardListView(Context context) {
		super(context);
		csn = "";
		state = 0;
		cardSelectCallback = new CardSelectListenerImpl(this);
		viewType = 16;
		setBackgroundColor(-1052684);
		initViews();
		csn = customer.card.CardManager.getInstance().getCsn();
		state = 1;
		requester.send("getviposcards", "\"csn\":\"" + csn + "\"");
	}
	
	/**
	 * Records the row index and switches to state 2 before sending, so the response is read as an
	 * unbind. The card number and csn go into the request's parameter string as quoted JSON
	 * fields.
	 */
	static void unbindCard(VipCardListView view, int index, String cardNumber) {
		view.selectedIndex = index;
		view.state = 2;
		view.dialog.showLoading(Strings.current.loadingText);
		view.requester.send("unbindcard", String.format("\"card\":\"%s\",\"csn\":\"%s\"", cardNumber, view.csn));
	}
	
	private void renderCards() {
		// Clearing contentView also removes the progress bar added in initLayout.
		contentView.removeAllViews();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = customer.style.LayoutSizes.smallMargin;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		contentView.addView(layout, layoutParams);
		if(vipCards != null && vipCards.length() > 0) {
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParams.topMargin = customer.style.LayoutSizes.smallMargin;
			// Rows are rebuilt from index 0 each time, so after removeAt the indices match
			// vipCards again. For example, removing index 1 of three cards makes the old index 2
			// row index 1.
			for(int i = 0; i < vipCards.length(); i++) {
				try {
					JSONArray card = vipCards.getJSONArray(i);
					VipCardItem item = new VipCardItem(context, i, card);
					item.setSelectListener(cardSelectCallback);
					layout.addView(item, itemParams);
				} catch (JSONException ex) {
					// A bad entry is skipped, but later rows still take their own positions as
					// index.
					ex.printStackTrace();
				}
			}
		} else if(emptyMessage != null && emptyMessage.length() > 0) {
			// With no cards and no empty message, the list stays blank.
			LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			emptyParams.topMargin = customer.style.LayoutSizes.smallMargin;
			TextView emptyView = new TextView(context);
			emptyView.setText(emptyMessage);
			emptyView.setTextSize(customer.style.Dimens.textSizeSmall);
			layout.addView(emptyView, emptyParams);
		}
	}

	@Override
	protected final void initHeader() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Built with an empty title; parseParams passes the server title to its a method when one
		// arrives.
		titleWidget = new y(getContext(), "", this);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		headerView.addView(titleWidget, layoutParams);
	}

	@Override
	public final void handleError(int result) {
		// Only a list load in state 1 gets the reload dialog; unbind errors go to the base class.
		if(1 == state && !isHandled(result)) {
			dialog.setListeners(new ReloadClickListener(this), null);
			dialog.show(Strings.current.dialogTitle, getErrorMessage(result), Strings.current.dialogButton);
		} else
			super.handleError(result);
	}

	@Override
	public final void parseParams(JSONObject response) {
		switch(state) {
		case 1:
			vipCards = JsonUtils.getJsonArray(response, "vipos_cards");
			emptyMessage = JsonUtils.getString(response, "vipos_cards_empty");
			String title = JsonUtils.getString(response, "title");
			// A missing or empty title leaves the header as it is.
			if(title != null && title.length() > 0)
				titleWidget.a(title);
			renderCards();
			break;
		case 2:
			dialog.dismiss();
			// The row is removed locally by selectedIndex instead of requesting the list again.
			if(vipCards != null)
				vipCards = JsonUtils.removeAt(vipCards, selectedIndex);
			renderCards();
			break;
		default:
			break;
		}
	}

	@Override
	protected final void initLayout() {
		RelativeLayout layout = new RelativeLayout(context);
		// The height is contentHeight minus padding on both sides.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, customer.style.LayoutSizes.contentHeight - customer.style.LayoutSizes.padding * 2);
		layoutParams.addRule(RelativeLayout.BELOW, headerView.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutParams.bottomMargin = (layoutParams.topMargin = 0);
		contentView.addView(layout, layoutParams);
		// Placeholder spinner shown until the first renderCards clears contentView.
		ProgressBar progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.addView(progressBar, progressParams);
	}

	@Override
	protected final void onResume() {
		
	}
}
