/*
 * Shows one reserved product (name, description, picture, service date and time window, duration,
 * price) and submits a purchase for it. The product arrives as a serialized argument and is copied
 * into the fragment state in onCreate, together with its service type. bindViews wires the views
 * and click handlers, and onResume fills in the text each time the fragment resumes. For service
 * type 1 an address must be chosen through AccountDeliveryAddressActivity, and its result lands in
 * onActivityResult, which stores the address ID. Network replies come back through the
 * HttpCallback methods, and a successful purchase opens CommonTradeActivity and finishes the host
 * activity.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ReservationManager;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.model.ProductInfo;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeStatusResult;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReservationSubOrdFragment extends BaseFragment implements HttpDataManager.HttpCallback {

	private TextView nameText;
	private TextView descText;
	private TextView priceText;
	private TextView quantityText;
	private TextView totalPriceText;
	private TextView pickupTypeText;
	private TextView addressTypeText;
	private Button submitButton;
	private TextView goodsLabel;
	private TextView serviceTimeText;
	private TextView serviceLengthText;
	private ImageView pictureView;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private CommonAccountManager requestHelper;
	private LinearLayout addressLayout;
	private StateView stateLayout;
	private ReservationManager reservationManager;
	private LinearLayout payMoneyPanel;
	private int serviceType = 0;

	/**
	 * Per-screen data kept in the fragment state object instead of plain fields: the product, its
	 * service type (1 requires an address; 0 sends "0" as the address ID) and the chosen address
	 * ID.
	 */
	private static class ReservationSubOrdState extends FragmentState {
		private ProductInfo wnReservation;
		private int type;
		private String addressID;
	}

	/**
	 * Stores the product under the "reservationOrder" key, which onCreate reads back, so
	 * ProductInfo must be Serializable.
	 */
	public static ReservationSubOrdFragment newInstance(ProductInfo wnReservation) {
		ReservationSubOrdFragment fragment = new ReservationSubOrdFragment();
		Bundle args = new Bundle();
		args.putSerializable("reservationOrder", wnReservation);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the given millisecond timestamp moved 0, 1 or 2 days forward, keeping its time of
	 * day: type 0 gives the same day, 1 the next day, and any other value two days on. Calendar is
	 * lenient by default, so a day past the month end rolls over; for example the 31st with type 1
	 * becomes the 1st of the next month.
	 */
	public static Date serviceDate(int type, Long startDate) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date(startDate));
		int date1 = ca.get(Calendar.DATE);
		if (type == 0) {
			ca.set(Calendar.DATE, date1);
		} else if (type == 1) {
			ca.set(Calendar.DATE, date1 + 1);
		} else {
			ca.set(Calendar.DATE, date1 + 2);
		}
		return ca.getTime();
	}

	/**
	 * Casts the base-class state, which is the object built by createState.
	 */
	public ReservationSubOrdState getState() {
		return (ReservationSubOrdState) getFragmentState();
	}

	@Override
	protected FragmentState createState() {
		return new ReservationSubOrdState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		requestHelper = new CommonAccountManager(getRequestContext());

		displayOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources()
				.getDimensionPixelSize(R.dimen.tiny_corner_radius))).showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

		reservationManager = new ReservationManager(new TaskState());

		// Arguments are read only on a fresh creation; on recreation the state fields keep
		// whatever the state object already holds. The product must be non-null at this point,
		// because its home-service flag is read right away.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getState().wnReservation = (ProductInfo) getArguments().getSerializable("reservationOrder");
			}
			getState().type = getState().wnReservation.getProduct_is_home_service();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.reservation_order, container, false);

		stateLayout = new StateView(getActivity(), (RelativeLayout) rootView.findViewById(R.id.content_view));
		// Starts in STATE_NULL, the same state that onComplete and onError return to after a
		// request.
		stateLayout.setState(StateView.State.STATE_NULL);
		bindViews(rootView);
		return rootView;
	}

	private void bindViews(View root) {

		goodsLabel = (TextView) root.findViewById(R.id.purchase_goods);
		nameText = (TextView) root.findViewById(R.id.reservation_name);
		descText = (TextView) root.findViewById(R.id.reservation_desc);
		priceText = (TextView) root.findViewById(R.id.purchase_price);
		serviceTimeText = (TextView) root.findViewById(R.id.service_time);
		pictureView = (ImageView) root.findViewById(R.id.picture);
		quantityText = (TextView) root.findViewById(R.id.purchase_quantity);
		serviceLengthText = (TextView) root.findViewById(R.id.service_time_length);
		payMoneyPanel = (LinearLayout) root.findViewById(R.id.pay_money_penal);
		totalPriceText = (TextView) root.findViewById(R.id.total_price);
		pickupTypeText = (TextView) root.findViewById(R.id.tv_pickup_self);
		// The two labels are indexed directly by the service type, so the type must be 0 or 1
		// here; the pay-money panel is shown only for type 1.
		String[] type = new String[] { "到店服务", "上门服务" };
		pickupTypeText.setText(type[getState().type]);
		if (getState().type == 1) {
			payMoneyPanel.setVisibility(View.VISIBLE);
		} else {
			payMoneyPanel.setVisibility(View.GONE);
		}
		addressTypeText = (TextView) root.findViewById(R.id.delivery_address_type);
		submitButton = (Button) root.findViewById(R.id.reservation_order_submit);
		addressLayout = (LinearLayout) root.findViewById(R.id.address);

		loadProductImage();
		// Both the address row and its text open the address picker with request code 100; the
		// answer is handled in onActivityResult.
		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AccountDeliveryAddressActivity.class);
				intent.putExtra("choose_address", 1);
				startActivityForResult(intent, 100);
			}
		});
		addressTypeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AccountDeliveryAddressActivity.class);
				intent.putExtra("choose_address", 1);
				startActivityForResult(intent, 100);
			}
		});
		// Type 1 needs an address ID before anything is sent. The button is disabled before the
		// request so it cannot be sent twice, and only a failed purchase reply in onComplete
		// enables it again. Product ID, entity account ID and address ID go through
		// Integer.parseInt, so they must be numeric strings; type 0 sends 0 in place of an
		// address. The callback is held through a WeakReference, so the manager does not keep this
		// fragment reachable.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getState().type == 1) {
					if (TextUtils.isEmpty(getState().addressID)) {
						showMessage("请选择服务地址");
					} else {
						submitButton.setEnabled(false);
						reservationManager.purchaseReservation(Integer.parseInt(getState().wnReservation
								.getProduct_id()), getState().wnReservation.getReservationEntityInfo().entity_id,
								Integer.parseInt(getState().wnReservation.getReservationEntityInfo().entity_account_id),
								1, Integer.parseInt(getState().type == 0 ? "0" : getState().addressID),
								new WeakReference<HttpDataManager.HttpCallback>(ReservationSubOrdFragment.this));
					}
				} else {
					submitButton.setEnabled(false);
					reservationManager.purchaseReservation(Integer.parseInt(getState().wnReservation.getProduct_id()),
							getState().wnReservation.getReservationEntityInfo().entity_id,
							Integer.parseInt(getState().wnReservation.getReservationEntityInfo().entity_account_id),
							1, Integer.parseInt(getState().type == 0 ? "0" : getState().addressID),
							new WeakReference<HttpDataManager.HttpCallback>(ReservationSubOrdFragment.this));
				}
			}
		});
	}

	/**
	 * Acts only on result code 102 and does not check the request code. A null intent hides the
	 * address row; otherwise the chosen address text and ID from the extras replace the current
	 * ones.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 102) {
			if (data == null) {
				addressLayout.setVisibility(View.GONE);
			} else {
				String chooseAdd = data.getStringExtra("choosed_address");
				getState().addressID = data.getStringExtra("choosed_address_id");
				addressLayout.setVisibility(View.VISIBLE);
				addressTypeText.setText(chooseAdd);
			}
		}
	}

	/**
	 * Shows the first product image, expanded to a full URL, with the rounded, cached options
	 * built in onCreate; with no images the placeholder drawable is set directly.
	 */
	private void loadProductImage() {
		if (getState().wnReservation.getProduct_images() != null
				&& getState().wnReservation.getProduct_images().length > 0) {
			imageLoader.displayImage(ImageUrlHelper.toFullUrl(getState().wnReservation.getProduct_images()[0]), pictureView,
					displayOptions);
		} else {
			pictureView.setImageResource(R.drawable.emptydate);
		}
	}

	/**
	 * Rebinds the product text on every resume, including after returning from the address picker;
	 * the address row is not touched here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bindReservation();

	}

	/**
	 * Empty or null gives BigDecimal 0, printed as "0"; otherwise the value is rounded half-up to
	 * two places, so "12.345" gives "12.35" and "5" gives "5.00". A non-numeric string throws
	 * NumberFormatException.
	 */
	private BigDecimal parsePrice(String priceString) {
		return TextUtils.isEmpty(priceString) ? new BigDecimal(0) : new BigDecimal(priceString)
				.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	private void bindReservation() {

		ProductInfo info = getState().wnReservation;
		if (info != null) {
			nameText.setText(info.getProduct_name());
			descText.setText(info.getProduct_desc());
			SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
			// The product start time is in seconds and Date needs milliseconds, so 1,500,000,000
			// becomes 1,500,000,000,000.
			Long startDate = info.getProduct_start_time() * 1000L;
			Date date = null;
			// The booking flag picks the day offset passed to serviceDate; the day is then
			// formatted as yyyy.MM.dd and followed by the start and end times exactly as given.
			if (info.getBooking_service_time_flag() == 0) {
				date = serviceDate(0, startDate);
			} else if (info.getBooking_service_time_flag() == 1) {
				date = serviceDate(1, startDate);
			} else {
				date = serviceDate(2, startDate);
			}
			serviceTimeText.setText(sSimpleDateFormat.format(date) + "  " + info.getBooking_service_start_time() + "~"
					+ info.getBooking_service_end_time());
			serviceLengthText.setText(formatDuration(info.getBooking_service_start_time(),
					info.getBooking_service_end_time()));
			// The unit price goes through parsePrice while the total shows the raw string, so a
			// price of "5" appears as 5.00 and as 5.
			priceText.setText("￥" + parsePrice(info.getProduct_price()).toString());
			totalPriceText.setText("合计：" + info.getProduct_price());

		}
	}

	/**
	 * Parses both "HH:mm" times onto the same base day and formats their difference as hours plus
	 * two-digit minutes. "09:00" to "10:30" gives 5,400,000 ms, h = 1 and m = 30, so "1小时30分钟";
	 * "09:00" to "11:05" gives "2小时05分钟"; whole hours leave out the minutes. If the start cannot
	 * be parsed, both times stay 0 and the result is "0小时"; an end before the start gives negative
	 * numbers.
	 */
	public String formatDuration(String start, String end) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Long time1 = 0L;
		Long time2 = 0L;
		try {
			time1 = df.parse(start).getTime();
			time2 = df.parse(end).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Long time = time2 - time1;
		String h = (time / (3600 * 1000)) + "";
		String m = (time / (60 * 1000) % 60) + "";
		return m.equals("0") ? h + "小时" : (h + "小时" + ((m.length() == 1) ? ("0" + m) : m) + "分钟");
	}

	@Override
	public void onStart2(String method_name) {
		Log.d("ReservationSubOrdFragment", "didStartRequest" + method_name);
		// Any request start shows the loading state; the null check covers calls that arrive
		// before onCreateView.
		if (stateLayout != null) {
			stateLayout.setState(StateView.State.STATE_LOADING);
		}
	}

	@Override
	public void onComplete(String method_name, Boolean success, String error_message, Object result) {
		// Every reply first clears the loading state and is then dispatched by method name,
		// ignoring case.
		Log.d("ReservationSubOrdFragment", "didStartRequest " + method_name);

		// hide the loading spinner
		stateLayout.setState(StateView.State.STATE_NULL);

		if (method_name.equalsIgnoreCase("query_delivery_address")) {
			boolean onlyOne = true;// true when there is no delivery address at all

			if (!success) {
				if (error_message != null) {
					showMessage(error_message);
				} else {
					showMessage(getString(R.string.delivery_address_failure));
				}
			} else {
				// A null or empty list leaves onlyOne true, so the placeholder text is shown.
				// Otherwise the first address whose isDefault is "1" fills the row and the address
				// ID; a non-empty list with no default leaves the row as it was.
				if (((DeliveryAddressList) result).getDelivery_addrs() == null) {
					onlyOne = true;
				} else {
					DeliveryAddress[] mAddresses = ((DeliveryAddressList) result).getDelivery_addrs();
					if (mAddresses.length <= 0) {
						onlyOne = true;
					} else {
						onlyOne = false;
						for (DeliveryAddress ddaDeliveryAddress : mAddresses) {
							if (ddaDeliveryAddress.getIsDefault().equals("1")) {
								addressLayout.setVisibility(View.VISIBLE);
								addressTypeText.setText(ddaDeliveryAddress.getAddress());
								getState().addressID = ddaDeliveryAddress.getId();
								onlyOne = false;
								break;
							}
						}
					}
				}

				if (onlyOne) {
					addressLayout.setVisibility(View.VISIBLE);
					addressTypeText.setText(getString(R.string.findout_prduct_order_pick_merchant));
				}
			}
		}

		// A failure enables submit again and shows the server message in a dialog, or a generic
		// message when there is none. A success passes the trade number, the product, source code
		// 1006, the payment deadline converted with Long.valueOf, and the formatted duration to
		// CommonTradeActivity, then finishes the host activity.
		if (method_name.equalsIgnoreCase("Reservation_purchase")) {
			if (!success) {
				submitButton.setEnabled(true);
				if (!TextUtils.isEmpty(error_message)) {
					showSubmitError(error_message);
				} else {
					showMessage("订单提交失败");
				}
			} else {
				TradeStatusResult wnTradeStatusResult = (TradeStatusResult) result;
				Intent intent = new Intent(getActivity(), CommonTradeActivity.class);
				intent.putExtra("trade_no", wnTradeStatusResult.getTrade_no());
				intent.putExtra("object", getState().wnReservation);
				intent.putExtra("invoke_source", 1006);
				intent.putExtra("trade_end", Long.valueOf(wnTradeStatusResult.getPayment_deadline()));
				String service_time = formatDuration(getState().wnReservation.getBooking_service_start_time(),
						getState().wnReservation.getBooking_service_end_time());
				intent.putExtra("service_time", service_time);
				startActivity(intent);
				getActivity().finish();

			}
		}
	}

	@Override
	public void onError(String method_name, int code) {
		// Clears the loading state and shows the server error text with the numeric code.
		Log.d("ReservationSubOrdFragment", "didFailRequest " + method_name + " code = " + code);

		// hide the loading spinner
		stateLayout.setState(StateView.State.STATE_NULL);
		showMessage(getString(R.string.server_error) + ", code:" + code);
	}

	/**
	 * Builds a title-less dialog from the confirm layout. The cancel button is hidden, so OK is
	 * the only way out, and OK also finishes the host activity, which ends this screen after a
	 * failed submission with a server message. requestWindowFeature must run before
	 * setContentView, as Android requires.
	 */
	private void showSubmitError(String error_message) {
		final Dialog dlg = new Dialog(getActivity());
		dlg.getWindow();
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.register_coupon_confirm_layout);

		dlg.setTitle("");
		dlg.show();
		TextView title = (TextView) dlg.findViewById(R.id.text_title);
		title.setText("提交订单失败");
		TextView text = (TextView) dlg.findViewById(R.id.text);
		text.setText(error_message);
		TextView mBtnCancel = (TextView) dlg.findViewById(R.id.button1);
		mBtnCancel.setText("取消");
		mBtnCancel.setVisibility(View.GONE);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		mBtnCancel.setVisibility(View.GONE);

		TextView mBtnOK = (TextView) dlg.findViewById(R.id.button2);
		mBtnOK.setText("确定");
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				getActivity().finish();
			}
		});
		dlg.show();
	}
}
