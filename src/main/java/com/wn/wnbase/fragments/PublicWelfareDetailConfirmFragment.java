/*
 * Confirms a donation to the public-welfare product passed in the arguments under
 * "WNPublicWelfare". It shows the product's first image, name and shortened description, and lets
 * the user set an amount in a text field, either by typing or with the add and subtract buttons. A
 * text watcher appends 元 when it is missing, parses the number into quantity and formats the
 * total. The submit button checks quantity against the product's per-person amount and then either
 * asks PublicWelfareDetailActivity to submit the order or shows a message.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.util.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.ProductDetail;
import com.wn.customer.R;

public class PublicWelfareDetailConfirmFragment extends BaseFragment {

	/**
	 * Recomputed on each submit click: 0 submits the order, while 1, 2 and 3 each show a message.
	 */
	int purchaseState;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private ProductDetail product;
	private ImageView pictureView;
	private TextView nameView;
	private TextView descView;
	private Button subButton;
	private Button addButton;
	private EditText amountInput;
	private TextView totalPriceView;
	private Button submitButton;
	/**
	 * Amount parsed from the input; -1 marks empty or unparseable text.
	 */
	private int quantity = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a ProductDetail under this key, since bindViews and bindData
		// read product directly.
		product = (ProductDetail) getArguments().getSerializable(
				"WNPublicWelfare");
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_public_welfare_confirm, container, false);
		bindViews(root);
		// bindViews runs before bindData attaches the text watcher, so the texts set in bindViews
		// are not parsed and quantity keeps its initial 1.
		bindData();
		return root;
	}

	private void bindViews(View view) {
		pictureView = (ImageView) view
				.findViewById(R.id.picture);
		nameView = (TextView) view
				.findViewById(R.id.product_name);
		descView = (TextView) view
				.findViewById(R.id.product_desc);
		addButton = (Button) view
				.findViewById(R.id.product_order_account_add);
		subButton  = (Button) view
				.findViewById(R.id.product_order_account_sub);
		amountInput = (EditText) view
				.findViewById(R.id.product_order_amount);
		totalPriceView = (TextView) view
				.findViewById(R.id.total_price);
		submitButton = (Button) view
				.findViewById(R.id.product_order_submit);
		
		// The per-person amount picks the mode: empty, 0, or any value above 1 starts an editable
		// input at 1元, while exactly 1 hides both buttons, disables the input and shows the
		// product price as a fixed amount. Integer.valueOf throws on a non-numeric value.
		if(StringUtils.isEmpty(product.getProduct_personal_amount()) 
				|| Integer.valueOf(product.getProduct_personal_amount()) == 0){
			amountInput.setText("1元");
			totalPriceView.setText("1元");
		}else if(Integer.valueOf(product.getProduct_personal_amount()) == 1){
			addButton.setVisibility(View.INVISIBLE);
			subButton.setVisibility(View.INVISIBLE);
			amountInput.setBackgroundResource(0);
			amountInput.setText(product.getProduct_price() + "元");
			totalPriceView.setText("￥" + product.getProduct_price() + "元");
			amountInput.setEnabled(false);
		}else if(Integer.valueOf(product.getProduct_personal_amount()) > 1){
			amountInput.setText("1元");
			totalPriceView.setText("1元");
		}
	}

	private void bindData() {
		if (product.getProduct_images() != null
				&& product.getProduct_images().length > 0) {
			imageLoader.displayImage(product.getProduct_images()[0], pictureView,
					displayOptions);
		} else {
			pictureView.setImageResource(R.drawable.emptydate);
		}
		nameView.setText(product.getProduct_name());
		String desc = product.getProduct_desc();
		// Example: a 50-character description shows its first 40 characters followed by ...
		if (desc.length() > 40) {
			desc = desc.substring(0, 40) + "...";
		}
		descView.setText(desc);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Empty input resets to 1; otherwise quantity is stepped, and the new text passes
				// through the watcher, which parses it back into quantity.
				if(TextUtils.isEmpty(amountInput.getText().toString())){
					quantity = 1;
					amountInput.setText("1元");
				}else{
					quantity++;
					amountInput.setText(quantity + "元");
				}
			}
		});
		subButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(TextUtils.isEmpty(amountInput.getText().toString())){
					quantity = 1;
					amountInput.setText("1元");
				}else{
					// Keeps quantity from going below 1.
					if(quantity > 1){
						quantity--;
					}
					amountInput.setText(quantity + "元");
				}
			}
		});
		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text clears the total and sets quantity to -1, which submit reports as no
				// amount entered.
				if (s == null || StringUtils.isEmpty(s.toString())) {
					totalPriceView.setText("");
					quantity = -1;
				} else {
					if (s.toString().indexOf("元") == -1) {
						// Setting the text here re-enters this watcher with the suffix present,
						// and the outer call then continues with the new text.
						amountInput.setText(s + "元");
						s = amountInput.getText();
					}
					quantity = -1;
					totalPriceView.setText("￥" + s.toString());
					try {
						// Drops the trailing 元 and parses the rest; a parse failure leaves
						// quantity at -1.
						quantity = Integer.valueOf(s.toString().substring(0,
								s.toString().length() - 1));
					} catch (Exception e) {
					}
					if (quantity != -1) {
						// Below 100000 the total echoes the input; from 100000 up it is shown in
						// units of 10000 with 万元, so 150000 gives ￥15.0万元.
						if (quantity < 100000) {
							totalPriceView.setText("￥" + s.toString());
						} else {
							double wanQuantity = quantity / (double) 10000;
							totalPriceView.setText("￥" + wanQuantity + "万元");
						}
					} else {
						// Resetting to 1元 re-enters the watcher, which sets quantity to 1 and
						// writes a total; this call then clears that total.
						amountInput.setText("1元");
						totalPriceView.setText("");
					}
				}
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断公益产品购买的合法性
				if(StringUtils.isEmpty(product.getProduct_personal_amount()) 
						|| Integer.valueOf(product.getProduct_personal_amount()) == 0){
					// An empty or 0 per-person amount means no limit is checked and the order is
					// submitted.
					purchaseState = 0;
				}else if(Integer.valueOf(product.getProduct_personal_amount()) >= 1){
					int remainedAmount = Integer.valueOf(product.getProduct_personal_amount()) - 0;
					if(remainedAmount <= 0){
						purchaseState = 1;
					}else if(quantity == -1){
						purchaseState = 3;
					}else if(quantity > remainedAmount){
						purchaseState = 2;
					}else{
						purchaseState = 0;
					}
				}
				
				// Case 0 casts the host activity to PublicWelfareDetailActivity, so this fragment
				// must be hosted by that activity.
				switch(purchaseState){
				case 0 :
					((PublicWelfareDetailActivity)getActivity()).submitOrder(quantity);
					break;
				case 1 :
					showMessage("您已经捐赠过了，不能再次捐赠，感谢您的热心参与！");
					break;
				case 2 :
					showMessage("您的捐赠金额超出了每人捐赠限制金额。");
					break;
				case 3 :
					showMessage("请输入捐赠金额");
					break;
				}
				
			}
		});
	}
}
