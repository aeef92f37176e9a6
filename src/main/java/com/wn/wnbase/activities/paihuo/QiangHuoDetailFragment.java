/*
 * Shows one help task read from the fragment arguments. The view holds the reward, the assigning
 * user's avatar and name, optional audio, text, address, images, a small map with that user's
 * position and the current position, this user's own sign-up (offer and final price), and a status
 * bar with action buttons. onCreate reads the entry and builds the image options; onCreateView
 * binds the views and calls populateViews, which sets up the map and posts countdownTask. That
 * task picks the status text and buttons from the help status and the applicant status, and
 * repeats each second while sign-up is open. Sign-up, rating, accept and reject are passed to the
 * host CommonHuoDetailActivity, and the MapView lifecycle is forwarded from the fragment
 * callbacks.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.SoundFilePlayerView;

import customer.account.AppSession;
import customer.applicant.view.ApplicantView;
import customer.applicant.view.CircleBitmapDisplayer;
import customer.audio.AudioPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.entity.AccountInfo;
import com.wn.customer.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QiangHuoDetailFragment extends BaseFragment{
	AMap map;
	MapView mapView;
	TextView statusText;
	TextView rewardText;
	TextView countdownText;

	LinearLayout assignLayout;
	ImageView assignAvatar;
	TextView assignName;

	SoundFilePlayerView recordingPlayer;
	TextView contentText;
	TextView addressText;
	TextView distanceText;
	LinearLayout imagesLayout;
	LinearLayout activityImageLayout;

	LinearLayout contactLayout;
	ImageView phoneIcon;
	ImageView talkIcon;

	Button primaryButton;
	Button secondaryButton;

	LinearLayout mySignupLayout;
	LinearLayout offerPriceLayout;
	TextView offerPriceText;
	TextView applicantCommentText;
	LinearLayout finalPriceLayout;
	TextView finalPriceText;

	LinearLayout commentLayout;
	ImageView commentAvatar;
	TextView commentName;
	TextView commentContent;
	TextView commentDate;
	RatingBar commentStars;

	private ImageLoader imageLoader;
	private DisplayImageOptions thumbnailOptions;
	private DisplayImageOptions avatarOptions;
	private HelpEntry help;
	/**
	 * Starts true and is set false only in formatCountdown once the deadline has passed. Once
	 * false, the status "1" branch stops rescheduling the task and switches to the closed-sign-up
	 * layout.
	 */
	private boolean countingDown = true;
	/**
	 * Handler on the thread that creates the fragment, so every tick of countdownTask touches the
	 * views on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs once when populateViews posts it. It reschedules itself every 1000 ms only under help
	 * status "1" while countingDown is true; every other status renders once. Each tick sets the
	 * button visibility, text and listeners again, so the layout always follows the current
	 * countingDown value.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Help status and applicant status are compared as strings. An unknown help status
			// falls through to default and changes nothing.
			switch (help.getHelp_status()) {
				case "1":
					// Called before the visibility check because formatCountdown is what flips
					// countingDown to false when the deadline is past.
					String countdown = formatCountdown(help.getHelp_deadline());
					countdownText.setVisibility(countingDown ? View.VISIBLE : View.GONE);
					if (countingDown) {
						countdownText.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countdown + "</font>"));
						handler.postDelayed(this, 1000);
					}
					// No applicant means this user has not signed up. The sign-up button is
					// offered only while the countdown is still running.
					if (help.getApplicant() == null) {
						if (countingDown) {
							secondaryButton.setVisibility(View.VISIBLE);
							secondaryButton.setText("我要报名");
							secondaryButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showSignupDialog();
								}
							});
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态:" + help.getHelp_signup_count() + "人报名");
						} else {
							secondaryButton.setVisibility(View.GONE);
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_gray);
							statusText.setText("状态:" + countdown);
						}
					} else {
						// Only applicant statuses "1", "3" and "6" change the status bar here. Any
						// other value leaves it as the layout set it.
						if (help.getApplicant().getApplicant_status().equals("1")) {
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态:你已报名成功,请等待对方的指派");
						} else if (help.getApplicant().getApplicant_status().equals("3")) {//指派给自己
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态: " + help.getAssign_user_name() + " 将活指派给了你");
							// Both buttons hand the decision to the host activity, which must be a
							// CommonHuoDetailActivity or the cast throws when the button is
							// clicked.
							primaryButton.setVisibility(View.VISIBLE);
							primaryButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((CommonHuoDetailActivity) getActivity()).rejectApplicant();
								}
							});
							secondaryButton.setVisibility(View.VISIBLE);
							secondaryButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((CommonHuoDetailActivity) getActivity()).acceptApplicant();
								}
							});
						} else if (help.getApplicant().getApplicant_status().equals("6")) {//拒绝了指派
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_gray);
							statusText.setText("状态: 您已拒绝了" + help.getAssign_user_name() + "的指派!");
						}
					}
					break;
				case "2":
					// Applicant status is parsed as an integer here, so it must be numeric. Values
					// 1 to 3, or no applicant at all, show the task as assigned to someone else;
					// "4" shows the paid-to-platform message; values above 4 leave the status bar
					// unchanged.
					if (help.getApplicant() == null || Integer.valueOf(help.getApplicant().getApplicant_status()) < 4) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setBackgroundResource(R.color.status_gray);
						statusText.setText("状态:已被指派给他人");
					} else {
						if (help.getApplicant().getApplicant_status().equals("4")) {
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态: " + help.getAssign_user_name() + " 已将悬赏支付到平台,任务确认完成后,您将收到悬赏!");
						}
					}
					break;
				case "3":
					// An applicant still at status "1" (signed up but never assigned) sees the
					// task only as completed. Anyone else is either asked to rate or shown the
					// existing rating.
					if (help.getApplicant() == null || help.getApplicant().getApplicant_status().equals("1")) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setBackgroundResource(R.color.status_gray);
						statusText.setText("状态:已完成");
					} else {
						// An empty or null grab_comments array means no rating has been given yet,
						// so the rate button is offered. Otherwise only the first comment is
						// displayed.
						if (help.getGrab_comments() == null || help.getGrab_comments().length == 0) {
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态: " + help.getAssign_user_name() + " 已确认任务完成,请评价");
							secondaryButton.setVisibility(View.VISIBLE);
							secondaryButton.setText("评价");
							secondaryButton.setBackgroundColor(Color.parseColor("#fbb81d"));
							secondaryButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showCommentDialog();
								}
							});
						} else {
							contactLayout.setVisibility(View.GONE);
							mySignupLayout.setVisibility(View.GONE);
							statusText.setVisibility(View.VISIBLE);
							statusText.setBackgroundResource(R.color.status_orange);
							statusText.setText("状态:已完成");
							commentLayout.setVisibility(View.VISIBLE);
							ApplicantComment comment = help.getGrab_comments()[0];
							if (TextUtils.isEmpty(comment.getComment_user_avatar())) {
								imageLoader.displayImage("drawable://" + R.drawable.user_avatar, commentAvatar, avatarOptions);
							} else {
								imageLoader.displayImage(comment.getComment_user_avatar(), commentAvatar, avatarOptions);
							}
							commentName.setText(comment.getComment_user_name());
							commentContent.setText(comment.getComment_content());
							DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
							// The comment date is stored in seconds; multiplying by 1000L as a
							// long gives milliseconds for Date. For example, 1,500,000,000 becomes
							// 1,500,000,000,000 ms.
							commentDate.setText(dateFormat.format(new Date(comment.getComment_create_date() * 1000L)));
							// The star value arrives as a string and must parse as a float, for
							// example "4.0" gives 4.0.
							commentStars.setRating(Float.valueOf(comment.getComment_star()));
						}
					}
					break;
				case "4":
					statusText.setVisibility(View.VISIBLE);
					statusText.setBackgroundResource(R.color.status_gray);
					statusText.setText("状态:已过期");
					break;
				default:break;
			}
		}
	};

	/**
	 * Map markers other than the current user, passed to HelpMapActivity on a map tap. setupMap
	 * clears the list before refilling it, so it holds only the assigning user's marker.
	 */
	private ArrayList<WNMarker> otherMarkers = new ArrayList<>();
	/**
	 * The current user's marker, sent to HelpMapActivity together with otherMarkers.
	 */
	private WNMarker myMarker;

	/**
	 * The arguments must carry a HelpEntry under "help", since every later method reads that field
	 * without a null check. Thumbnails get rounded corners and avatars get a circle; both fall
	 * back to placeholders while loading or when the URI is empty, and both cache in memory and on
	 * disk.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		help = (HelpEntry) getArguments().getSerializable("help");
		imageLoader = ImageLoader.getInstance();
		thumbnailOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources()
				.getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
		avatarOptions = new DisplayImageOptions.Builder()
				.displayer(new CircleBitmapDisplayer())
				.showImageOnLoading(R.drawable.user_avatar)
				.showImageForEmptyUri(R.drawable.user_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	/**
	 * Binds every view field before populateViews runs, because populateViews and countdownTask
	 * write to them directly. mapView.onCreate must run before getMap so the map object is ready
	 * for setupMap.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qianghuo_detail, container, false);
		mapView = (MapView) view.findViewById(R.id.mapView);
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		statusText = (TextView) view.findViewById(R.id.status);
		rewardText = (TextView) view.findViewById(R.id.reward);
		countdownText = (TextView) view.findViewById(R.id.countdown);
		assignLayout = (LinearLayout) view.findViewById(R.id.layout_assign);
		assignAvatar = (ImageView) view.findViewById(R.id.assign_avatar);
		assignName = (TextView) view.findViewById(R.id.assign_name);
		recordingPlayer = (SoundFilePlayerView) view.findViewById(R.id.recording);
		contentText = (TextView) view.findViewById(R.id.activity_content);
		addressText = (TextView) view.findViewById(R.id.activity_address);
		distanceText = (TextView) view.findViewById(R.id.distance);
		imagesLayout = (LinearLayout) view.findViewById(R.id.layout_images);
		activityImageLayout = (LinearLayout) view.findViewById(R.id.activity_image);
		contactLayout = (LinearLayout) view.findViewById(R.id.layout_contact);
		phoneIcon = (ImageView) view.findViewById(R.id.phone);
		talkIcon = (ImageView) view.findViewById(R.id.talk);
		primaryButton = (Button) view.findViewById(R.id.operate_1);
		secondaryButton = (Button) view.findViewById(R.id.operate_2);
		mySignupLayout = (LinearLayout) view.findViewById(R.id.layout_my_signup);
		offerPriceLayout = (LinearLayout) view.findViewById(R.id.layout_offer_price);
		offerPriceText = (TextView) view.findViewById(R.id.offer_price);
		applicantCommentText = (TextView) view.findViewById(R.id.applicant_comment);
		finalPriceLayout = (LinearLayout) view.findViewById(R.id.layout_final_price);
		finalPriceText = (TextView) view.findViewById(R.id.final_price);
		commentLayout = (LinearLayout) view.findViewById(R.id.layout_comment);
		commentAvatar = (ImageView) view.findViewById(R.id.comment_avatar);
		commentName = (TextView) view.findViewById(R.id.comment_name);
		commentContent = (TextView) view.findViewById(R.id.comment_content);
		commentDate = (TextView) view.findViewById(R.id.comment_date);
		commentStars = (RatingBar) view.findViewById(R.id.comment_starts);

		populateViews();

		return view;
	}

	private void populateViews() {
		setupMap();
		// Reward mode "1" means a fixed price, formatted to two decimals through BigDecimal, so
		// "12.5" shows as 12.50. Any other mode shows the negotiate label instead of an amount. A
		// non-numeric price string makes the BigDecimal constructor throw.
		if(help.getHelp_reward_mode().equals("1")) {//定价
			DecimalFormat df = new DecimalFormat("#0.00");
			String reward = df.format(new BigDecimal(help.getHelp_price()).doubleValue());
			rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">￥" + reward+"</font>"));
		} else {
			rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">询价</font>"));
		}
		if (TextUtils.isEmpty(help.getAssign_user_avatar())) {
			imageLoader.displayImage("drawable://" + R.drawable.user_avatar, assignAvatar, avatarOptions);
		} else {
			imageLoader.displayImage(help.getAssign_user_avatar(), assignAvatar, avatarOptions);
		}
		assignName.setText(help.getAssign_user_name());
		// Tapping the assigner's row opens ApplicantDetailActivity with invoke_source 2 and the
		// assigner's account id, entity id and phone.
		assignLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
				intent.putExtra("invoke_source", 2);
				intent.putExtra("assign_account_id", help.getAssign_account_id());
				intent.putExtra("assign_entity_id", help.getAssign_entity_id());
				intent.putExtra("assign_cellphone", help.getAssign_cellphone());
				startActivity(intent);
			}
		});
		if (!TextUtils.isEmpty(help.getHelp_audio())) {
			recordingPlayer.setVisibility(View.VISIBLE);
			recordingPlayer.reset();
			recordingPlayer.setAudioDuration(help.getHelp_audio_duration());
			// Pressing the button plays the help audio when nothing is playing, and stops playback
			// otherwise, so one press starts and the next press stops.
			recordingPlayer.soundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AudioPlayer.getInstance() == null || !AudioPlayer.getInstance().isPlaying()){
						recordingPlayer.play(help.getHelp_audio());
					}else{
						AudioPlayer.getInstance().stop();
					}
				}
			});
		} else {
			recordingPlayer.setVisibility(View.GONE);
		}
		contentText.setText(help.getHelp_content());
		addressText.setText("派活地址:"+help.getHelp_address());
		distanceText.setText(help.getHelp_distance());
		if (help.getHelp_images() != null && help.getHelp_images().length > 0) {
			imagesLayout.setVisibility(View.VISIBLE);
			// Each image gets its own square thumbnail view, added in array order. Its click opens
			// PicturePreviewActivity with that image's URL.
			for(final String imageUrl : help.getHelp_images()) {
				ImageView iv = new ImageView(getActivity());
				styleThumbnail(iv);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
						intent.putExtra("image_path", imageUrl);
						startActivity(intent);
					}
				});
				imageLoader.displayImage(imageUrl, iv, thumbnailOptions);
				activityImageLayout.addView(iv);
			}
		} else {
			imagesLayout.setVisibility(View.GONE);
		}
		// An empty assigner phone shows an invalid-number message instead of placing a call.
		phoneIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = help.getAssign_cellphone();
				if (TextUtils.isEmpty(phoneNum)) {
					QiangHuoDetailFragment.this.showMessage(getString(R.string.invalid_phone_num));
				} else {
					PhoneUtil.call(QiangHuoDetailFragment.this.getActivity(), phoneNum);
				}
			}
		});
		talkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both ids are parsed with Integer.valueOf, so they must be decimal integer
				// strings or the tap throws NumberFormatException. Auto-connect for chat is
				// enabled with the local and remote ids before ChattingActivity opens.
				int remoteAid = Integer.valueOf(help.getAssign_account_id());
				int remoteEid = Integer.valueOf(help.getAssign_entity_id());
				AccountInfo account = AppSession.getInstance().getAccountInfo();
				XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(account.getAccountId()), remoteAid, remoteEid);
				Intent intent = new Intent(getActivity(), ChattingActivity.class);
				intent.putExtra("local_account_id", Integer.parseInt(account.getAccountId()));
				intent.putExtra("remote_account_id", remoteAid);
				intent.putExtra("entity_id", remoteEid);
				intent.putExtra("remote_name", help.getAssign_user_name());
				startActivity(intent);
			}
		});
		// The sign-up block appears only when this user has an applicant record. The final price
		// row is shown only when the final price string is not exactly "0".
		if (help.getApplicant() != null) {
			mySignupLayout.setVisibility(View.VISIBLE);
			offerPriceText.setText("￥"+help.getApplicant().getOffer_price());
			applicantCommentText.setText(help.getApplicant().getApplicant_comment());
			finalPriceText.setText(Html.fromHtml("最终协商价格:<font color=\"#ff5300\">￥" + help.getApplicant().getFinal_price() + "</font>"));
			if (!help.getApplicant().getFinal_price().equals("0")){
				finalPriceLayout.setVisibility(View.VISIBLE);
			}
		}
		// Posting, rather than calling run directly, renders the status after the current layout
		// pass. Later ticks come from the task rescheduling itself.
		handler.post(countdownTask);
	}

	/**
	 * Sizes a thumbnail so four fit in a row after 125 dp of fixed spacing, with a 10 dp right
	 * margin. For example, a screen 1080 px wide at density 3 gives (1080 - 60 - 315) / 4 = 176 px
	 * square, with a 30 px margin.
	 */
	private void styleThumbnail(ImageView iv) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int mWidth = outMetrics.widthPixels;
		float density = outMetrics.density;
		int imageMargin = (int) (10 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
		params.width = (int) ((mWidth - 20 * density - 105 * density) / 4f);
		params.height = params.width;
		params.rightMargin = imageMargin;
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * 设置位置地图
	 */
	private void setupMap() {
		// Sets the map to full screen width with a 4:3 height, for example 1080 px wide gives 810
		// px high. Gestures and zoom controls are turned off, so the map only reacts to the tap
		// that opens HelpMapActivity.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		ViewGroup.LayoutParams params = mapView.getLayoutParams();
		params.width = outMetrics.widthPixels;
		params.height = params.width * 3 / 4;
		mapView.setLayoutParams(params);
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		// Markers already on the map are cleared first, and otherMarkers with them.
		map.clear();
		otherMarkers.clear();

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng assginPosition = new LatLng(NumberUtils.toDouble(help.getAssign_lat()), NumberUtils.toDouble(help.getAssign_lon()));
		MarkerOptions assignMarker = new MarkerOptions();
		assignMarker.position(assginPosition);
		assignMarker.icon(BitmapDescriptorFactory.fromBitmap(new ApplicantView(getActivity(), help.getAssign_user_name()).getApplicantBitmap()));
		builder.include(assginPosition);
		map.addMarker(assignMarker);
		otherMarkers.add(new WNMarker(assginPosition, help.getAssign_user_name()));
		LatLng myPosition = new LatLng(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude());
		MarkerOptions myMarker = new MarkerOptions();
		myMarker.position(myPosition);
		myMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
		builder.include(myPosition);
		map.addMarker(myMarker);
		this.myMarker = new WNMarker(myPosition, "me");
		// The camera is centred on the assigner's position at zoom level 15, whatever the distance
		// to the user's own position.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(assginPosition, 15));

		map.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				Intent intent = new Intent(getActivity(), HelpMapActivity.class);
				intent.putExtra("key_me", QiangHuoDetailFragment.this.myMarker);
				intent.putParcelableArrayListExtra("key_other", otherMarkers);
				startActivity(intent);
			}
		});
	}

	/**
	 * 提交报名信息
	 */
	private void showSignupDialog() {
		// Builds a titleless dialog 80% of the screen width. In fixed-price mode the price field
		// is pre-filled with the task's price; otherwise it starts empty.
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qianghuo_signup, null);
		final EditText priceInput = (EditText) view.findViewById(R.id.price);
		if("1".equals(help.getHelp_reward_mode())) {//如果定价,默认为定价
			priceInput.setText(help.getHelp_price());
		}
		priceInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps at most one digit after the decimal point. For example, "12.34" has two
				// digits after the dot at index 2, so it is cut to subSequence(0, 4) = "12.3" and
				// the cursor moves to the end.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 2);
						priceInput.setText(s);
						priceInput.setSelection(s.length());
					}
				}
				// A lone "." becomes "0." with the cursor after the dot.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					priceInput.setText(s);
					priceInput.setSelection(2);
				}

				// A leading zero may only be followed by a dot. For example, "05" is cut back to
				// "0", so whole numbers cannot start with 0.
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						priceInput.setText(s.subSequence(0, 1));
						priceInput.setSelection(1);
						return;
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text that starts with a dot is replaced by "0." and the cursor is placed
				// after the dot.
				if (!TextUtils.isEmpty(s)) {
					if (s.toString().startsWith(".")) {
						priceInput.setText("0.");
						priceInput.setSelection(2);
					}
				}
			}
		});
		final EditText messageInput = (EditText) view.findViewById(R.id.message);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String price = priceInput.getText().toString();
				// An empty or non-positive price is rejected with a message and the dialog stays
				// open. For example, "0." parses to 0.0 and is rejected, while "0.5" passes to the
				// host's submitTask along with the message text.
				if (TextUtils.isEmpty(price) || !(Double.valueOf(price) > 0)) {
					showMessage("报价须大于0!");
					return;
				}
				String message = messageInput.getText().toString();
				((CommonHuoDetailActivity) getActivity()).submitTask(price, message);
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (size.x * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}

	/**
	 * 评价抢活人dialog
	 */
	private void showCommentDialog() {
		// Titleless rating dialog, 80% of the screen width, with the assigner's name in the title.
		// A rating of zero or an empty comment keeps it open with a message.
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qianghuo_comment, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.qh_evaluate, help.getAssign_user_name()));
		final RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
		final EditText commentInput = (EditText) view.findViewById(R.id.evaluate);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float rating = stars.getRating();
				String comment = commentInput.getText().toString();
				// The rating is checked before the comment text, so with neither filled in only
				// the score message is shown.
				if (rating == 0) {
					showMessage("请为抢活人打分");
				} else {
					if (TextUtils.isEmpty(comment)) {
						showMessage("请为抢活人做出评价");
						return;
					}

					((CommonHuoDetailActivity) getActivity()).applyHelp(comment, rating+"");

					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard left open by the comment field before the dialog
					// closes. The rating goes to applyHelp as a string, for example 4.0f becomes
					// "4.0".
					if (imm.isActive()){
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}

					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(view);
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (size.x * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}


	/**
	 * The deadline is in epoch seconds and is compared with the current time in milliseconds.
	 * Hours are not wrapped at 24. For example, a difference of 3,725,000 ms gives hour 1, minute
	 * 62 % 60 = 2 and second 3725 % 60 = 5, which prints as "01:02:05".
	 */
	private String formatCountdown(long countdown) {
		String cdText;
		long currentTime = new Date().getTime();
		long diff = countdown * 1000 - currentTime;
		// Once the deadline is past, this is the only place countingDown turns false, and the
		// fixed deadline-passed text is returned instead of a time.
		if (diff < 0) {
			countingDown = false;
			return "报名时间已截止";
		}
		long hour = diff / (60 * 60 * 1000);
		long min = ((diff / (60 * 1000)) % 60);
		long second = (diff / 1000) % 60;
		StringBuilder builder = new StringBuilder();
		builder.append(hour < 10 ? "0" + hour : hour)
				.append(":")
				.append(min < 10 ? "0" + min : min)
				.append(":")
				.append(second < 10 ? "0" + second : second);
		cdText = builder.toString();
		return cdText;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapView needs the fragment's resume, pause, save and destroy callbacks forwarded to
		// render and release its resources correctly.
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick so the task cannot run against the views after the
		// fragment is destroyed.
		handler.removeCallbacks(countdownTask);
		mapView.onDestroy();
	}
}
