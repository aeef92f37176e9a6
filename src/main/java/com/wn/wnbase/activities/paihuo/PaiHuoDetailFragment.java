/*
 * Shows one help request passed in the fragment arguments: a small static map with the help
 * location and the applicant locations, the reward, up to three applicants, optional audio, the
 * text, the address, images, and a status line with a countdown. onCreate reads the arguments and
 * builds the image options. onCreateView binds every view and then calls loadData, which fills
 * them and starts countdownRunnable on the handler. The runnable re-posts itself each second while
 * the deadline lies ahead, and it uses getApplicantState. That method also records
 * selectedApplicantId and finalPrice for the completion dialog. Both dialogs hand their results to
 * the hosting CommonHuoDetailActivity.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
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
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.ApplicantLocation;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.SoundFilePlayerView;

import customer.audio.AudioPlayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.applicant.view.ApplicantView;
import customer.applicant.view.ExpertView;
import customer.applicant.view.ParticipantView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class PaiHuoDetailFragment extends BaseFragment {
	/**
	 * Read from the "help" argument in onCreate; loadData, setupMap, getApplicantState and the
	 * countdown all read from it.
	 */
	private HelpEntry	help;

	private ImageLoader lImageLoader;
	private DisplayImageOptions	displayOptions;
	/**
	 * From the "ta_list" argument; it may be null, and it is shown as the expert list only while
	 * the help status is "1".
	 */
	private ArrayList<Applicant>	applicantList;
	private WNMarker	myMarker;
	/**
	 * Set together with finalPrice only inside getApplicantState, when an applicant with status
	 * "4" is found; showCompleteDialog reads both.
	 */
	private String selectedApplicantId;
	private String finalPrice;

	public PaiHuoDetailFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both arguments are read here, before any view exists, so loadData and the countdown can
		// use them from the start.
		help = (HelpEntry) getArguments()
				.getSerializable("help");
		applicantList = (ArrayList<Applicant>)getArguments().getSerializable("ta_list");

		lImageLoader = ImageLoader.getInstance();
		// Every image in the fragment shares these options: rounded corners, the emptydate
		// drawable while loading and on failure, and memory and disk caching.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_paihuo_detail, container, false);
		this.mapView		= (MapView)rootView.findViewById(R.id.mapView);
		// The saved state must reach the MapView here, before getMap and before the lifecycle
		// calls forwarded at the end of the class.
		this.mapView.onCreate(savedInstanceState);
		this.aMap			= this.mapView.getMap();

		this.statusText		= (TextView)rootView.findViewById(R.id.status);
		this.rewardText	= (TextView)rootView.findViewById(R.id.reward);
		this.countdownText	= (TextView)rootView.findViewById(R.id.countdown);

		this.participantsLayout	= (LinearLayout)rootView.findViewById(R.id.layout_participant);

		this.participantsNumText	= (TextView)rootView.findViewById(R.id.participants_num);
		this.participantsContainer		= (LinearLayout)rootView.findViewById(R.id.participants);
		this.viewAllButton		= (LinearLayout)rootView.findViewById(R.id.viewAll);

		this.audioPlayer	= (SoundFilePlayerView)rootView.findViewById(R.id.recording);
		this.contentText	= (TextView)rootView.findViewById(R.id.activity_content);
		this.addressText	= (TextView)rootView.findViewById(R.id.activity_address);

		this.imagesLayout	= (LinearLayout)rootView.findViewById(R.id.layout_images);
		this.imageContainer		= (LinearLayout)rootView.findViewById(R.id.activity_image);

		this.expertLayout	= (LinearLayout)rootView.findViewById(R.id.layout_expert);
		this.expertsContainer		= (LinearLayout)rootView.findViewById(R.id.experts);

		this.operateButton	= (Button)rootView.findViewById(R.id.operate);

		// Runs only after all view fields are assigned, because loadData and setupMap use them
		// straight away.
		loadData();
		return rootView;
	}

	/**
	 * Fills the views in order and ends by posting countdownRunnable, so the status line appears
	 * on the next pass of the handler's message loop.
	 */
	private void loadData() {
		setupMap();

		// Reward mode "1" shows a fixed price with two decimals, so "12.5" becomes "12.50" and
		// "0.5" becomes "0.50"; any other mode shows a fixed text in place of a price.
		if(help.getHelp_reward_mode().equals("1")) {
			DecimalFormat df = new DecimalFormat("#0.00");
			String help_price = df.format(new BigDecimal(help.getHelp_price()).doubleValue());
			rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">￥"+ help_price +"</font>"));
		} else {
			rewardText.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">询价</font>"));
		}

		if(help.getApplicants() != null && help.getApplicants().length > 0) {
			participantsLayout.setVisibility(View.VISIBLE);

			participantsNumText.setText("参与报名人数("+ help.getApplicants().length +")");
			int renderNum = 0;
			// At most three applicants are drawn inline; with five applicants, three are drawn and
			// the view-all button below is shown.
			renderNum = help.getApplicants().length > 3 ? 3 : help.getApplicants().length;

			// The container is emptied first, so a second run does not stack duplicate rows.
			participantsContainer.removeAllViews();
			for(int i=0; i<renderNum; i++) {
				final Applicant applicant = help.getApplicants()[i];
				ParticipantView participantView = new ParticipantView(getActivity());
				participantView.setEventListener(new ParticipantView.ParticipantListener() {

					@Override
					public void onItemClick() {
						Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
						intent.putExtra("invoke_source", 1);
						intent.putExtra("applicant_id", applicant.getApplicant_id());
						// Evaluated at click time: assigning is allowed only while the help status
						// is "1" and no applicant has status 2 to 5, which is when
						// getApplicantState returns 0.
						intent.putExtra("can_assign", help.getHelp_status().equals("1") && getApplicantState() == 0);
						startActivity(intent);
					}

					@Override
					public void onEvaluate() {
						showEvaluateDialog(applicant.getApplicant_user_name(), applicant.getApplicant_id());
					}
				});
				participantView.bind(applicant);
				participantsContainer.addView(participantView);
			}

			// The button appears only when some applicants were left out; it passes the whole
			// array, not just the hidden ones.
			if(help.getApplicants().length > 3) {
				viewAllButton.setVisibility(View.VISIBLE);
				viewAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ViewAllApplicantActivity.class);
						Bundle extra = new Bundle();
						extra.putSerializable("applicants", help.getApplicants());
						extra.putBoolean("can_assign", help.getHelp_status().equals("1") && getApplicantState() == 0);
						intent.putExtras(extra);
						startActivity(intent);
					}
				});
			}
		}

		if(!TextUtils.isEmpty(help.getHelp_audio())) {
			audioPlayer.setVisibility(View.VISIBLE);
			audioPlayer.hideDeleteButton();
			audioPlayer.setAudioDuration(help.getHelp_audio_duration());
			// A tap starts this help's audio when no shared player exists or nothing is playing;
			// otherwise it stops whatever the shared player is playing.
			audioPlayer.soundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioPlayer player = AudioPlayer.getInstance();
					if (player == null || !player.isPlaying())
						audioPlayer.play(help.getHelp_audio());
					else
						AudioPlayer.getInstance().stop();
				}
			});
		} else {
			audioPlayer.setVisibility(View.GONE);
		}

		contentText.setText(help.getHelp_content());
		addressText.setText(help.getHelp_address());

		// Each URL becomes a square thumbnail sized by styleImageView; tapping it opens
		// PicturePreviewActivity with that URL under "image_path".
		if(help.getHelp_images() != null && help.getHelp_images().length > 0) {
			imagesLayout.setVisibility(View.VISIBLE);
			for(String imageUrl: help.getHelp_images()) {
				final ImageView imageView = new ImageView(getActivity());
				styleImageView(imageView);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), PicturePreviewActivity.class);
						intent.putExtra("image_path", imageUrl);
						startActivity(intent);
					}
				});
				lImageLoader.displayImage(imageUrl, imageView, displayOptions);
				imageContainer.addView(imageView);
			}
		} else {
			imagesLayout.setVisibility(View.GONE);
		}
		// Starts the countdown and status loop; see countdownRunnable for when it stops
		// re-posting.
		handler.post(countdownRunnable);
	}

	/**
	 * Scans the applicants in order and returns the status code of the first one whose status is
	 * 2, 3, 4 or 5, or 0 when none match. For statuses "1","3","4" it returns 3 at the second
	 * entry and stops, so selectedApplicantId is not set. getApplicants() must be non-null here.
	 */
	private int getApplicantState() {
		int applicantState = 0;
		for(Applicant applicant: help.getApplicants()) {
			if(applicant.getApplicant_status().equals("2")) {
				applicantState = 2;
				break;
			} else if(applicant.getApplicant_status().equals("3")) {
				applicantState = 3;
				break;
			} else if(applicant.getApplicant_status().equals("4")) {
				selectedApplicantId = applicant.getApplicant_id();
				finalPrice = applicant.getFinal_price();
				applicantState = 4;
				break;
			} else if(applicant.getApplicant_status().equals("5")) {
				applicantState = 5;
				break;
			}
		}
		return applicantState;
	}

	/**
	 * Sizes a thumbnail so that four fit across the screen after fixed padding, with a right
	 * margin of 10dp.
	 */
	private void styleImageView(ImageView imageView) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;

		float scale = dm.density;
		float padding = 20*scale;

		float imageMargin = 0;
		imageMargin = 10*scale;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);

		// Screen width minus 20dp and 105dp; for 1080px at density 3 this is 1080 − 60 − 315 =
		// 705, so each image is 176px square with a 30px right margin.
		float containerWidth = mScreenWidth - padding - 21*5*scale;
		layoutParams.width = (int)(containerWidth/4);
		layoutParams.height = layoutParams.width;
		layoutParams.rightMargin = (int)imageMargin;

		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * One entry per applicant location, sent with myMarker to HelpMapActivity when the map is
	 * tapped.
	 */
	private ArrayList<WNMarker>	applicantMarkers	= new ArrayList<WNMarker>();
	/**
	 * The map fills the screen width at a 3:4 height, and gestures and zoom buttons are off, so it
	 * acts as a static preview; a tap opens the full map.
	 */
	private void setupMap() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams layoutParams = this.mapView.getLayoutParams();
		layoutParams.width = dm.widthPixels;
		// For a 1080px-wide screen the map is 810px tall.
		layoutParams.height = dm.widthPixels*3/4;
		this.mapView.setLayoutParams(layoutParams);

		UiSettings settings = aMap.getUiSettings();
		settings.setAllGesturesEnabled(false);
		settings.setZoomControlsEnabled(false);
		// Removes markers already on the map, and the list kept of them, before the help and
		// applicant markers are added.
		aMap.clear();
		applicantMarkers.clear();

		LatLng latlng = new LatLng(NumberUtils.toDouble(help.getHelp_lat()), NumberUtils.toDouble(help.getHelp_lon()));
		MarkerOptions markOptions1 = new MarkerOptions();
		markOptions1.position(latlng);
		markOptions1.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
		// The help location is labelled "me" and passed under "key_me".
		myMarker = new WNMarker(latlng, "me");

		aMap.addMarker(markOptions1);

		if(help.getApplicants_map() != null) {
			for(ApplicantLocation applicantLocation: help.getApplicants_map()) {
				LatLng applicantLatLng = new LatLng(NumberUtils.toDouble(applicantLocation.getApplicant_lat()), NumberUtils.toDouble(applicantLocation.getApplicant_lon()));
				MarkerOptions markOptions2 = new MarkerOptions();
				markOptions2.position(applicantLatLng);
				// Each marker icon is an ApplicantView carrying the applicant's name, rendered
				// into a bitmap.
				markOptions2.icon(BitmapDescriptorFactory.fromBitmap(new ApplicantView(getActivity(), applicantLocation.getApplicant_user_name()).getApplicantBitmap()));

				aMap.addMarker(markOptions2);
				applicantMarkers.add(new WNMarker(applicantLatLng, applicantLocation.getApplicant_user_name()));
			}
		}

		// The camera centres on the help location at zoom 15 and is not fitted to the applicant
		// markers, so distant ones can fall outside the preview.
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, 15.0F);
		aMap.moveCamera(update);

		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				Intent intent = new Intent(getActivity(), HelpMapActivity.class);
				intent.putExtra("key_me", myMarker);
				intent.putParcelableArrayListExtra("key_other", applicantMarkers);
				startActivity(intent);
			}
		});
	}

	/**
	 * Reached only from the operate button set up in state 4, so getApplicantState has already
	 * stored finalPrice and selectedApplicantId; a null finalPrice would make BigDecimal throw.
	 */
	private void showCompleteDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_paihuo_complete, null);
		TextView message = (TextView)dialogView.findViewById(R.id.message);

		DecimalFormat df = new DecimalFormat("#0.00");
		String price = df.format(new BigDecimal(finalPrice).doubleValue());
		String messageStr = getString(R.string.ph_complete, price);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(messageStr);
		// The price span runs from "￥" up to, but not including, "才"; the ph_complete string must
		// contain both, in that order, or setSpan fails on the -1 index.
		int startIndex = messageStr.indexOf("￥");
		int endIndex = messageStr.indexOf("才");
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff5300"));
		stringBuilder.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 用ImageSpan显示一个图片表情
		stringBuilder.insert(0, "icon");
		// The four-character placeholder inserted at index 0 moves the existing price span along
		// with its text, and the image span then covers exactly those four characters.
		stringBuilder.setSpan(new ImageSpan(getActivity(), BitmapFactory.decodeResource(getResources(), R.drawable.help_baozhang)), 0, "icon".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		message.setText(stringBuilder);

		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		Button confirm = (Button) dialogView.findViewById(R.id.confirm);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Confirming passes the stored applicant id to the host, which must be a
		// CommonHuoDetailActivity for the cast to succeed.
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CommonHuoDetailActivity)getActivity()).submitComment(selectedApplicantId);
				dialog.dismiss();
			}
		});

		dialog.setContentView(dialogView);
		// The dialog is 80% of the screen width, so 864px on a 1080px screen.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = (int) (size.x * 0.8);   //宽度为屏幕宽度的0.8
		dialog.getWindow().setAttributes(p);  //设置生效
		dialog.show();
	}

	/**
	 * Asks for a star rating and a comment on the named applicant, then passes both, with the id,
	 * to the host's submitAssign.
	 */
	private void showEvaluateDialog(String lApplicantName, final String applicantId) {
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_qianghuo_comment, null);
		TextView title = (TextView)dialogView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.qh_evaluate, lApplicantName));
		final RatingBar starBar = (RatingBar) dialogView.findViewById(R.id.stars);
		final EditText comment = (EditText) dialogView.findViewById(R.id.evaluate);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		Button confirm = (Button) dialogView.findViewById(R.id.confirm);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float star = starBar.getRating();
				String commentContent = comment.getText().toString();
				// A rating of 0 means no star was chosen, so nothing is submitted. Otherwise, with a
				// comment, the rating is sent as text, for example 3.5 becomes "3.5".
				if(star == 0f) {
					showToast("请为派活人打分");
				} else {
					// An empty comment leaves the dialog open after the hint, just as a zero
					// rating does.
					if(TextUtils.isEmpty(commentContent)) {
						showToast("请为派活人做出评价");
						return;
					}

					((CommonHuoDetailActivity)getActivity()).submitAssign(applicantId, commentContent, ""+star);

					// The keyboard opened by the comment field is hidden before the dialog closes.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
					dialog.dismiss();
				}
			}
		});

		dialog.setContentView(dialogView);
		// Same 80%-of-width sizing as the completion dialog.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = (int) (size.x * 0.8);   //宽度为屏幕宽度的0.8
		dialog.getWindow().setAttributes(p);  //设置生效
		dialog.show();
	}



	/**
	 * Created when the fragment is constructed and bound to that thread's looper, so posted runs
	 * happen on it.
	 */
	private Handler	handler	= new Handler();
	/**
	 * Each run redraws the countdown and status. Status "1" and "2" re-post after one second while
	 * countdownActive holds; status "4" shows the expired state once; any other status changes
	 * nothing and does not re-post. It returns early once the fragment is no longer alive, which
	 * ends the loop.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			if(!isFragmentAlive())
				return;

			// Formatting first lets formatCountdown clear countdownActive before the branches
			// below decide whether to re-post.
			String countdown = formatCountdown(help.getHelp_deadline());
			switch (help.getHelp_status()) {
				// 报名中
				case "1":
					countdownText.setVisibility(View.VISIBLE);
					if(countdownActive) {
						countdownText.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">"+ countdown +"</font>"));
						handler.postDelayed(this, 1000);
					} else
						countdownText.setText(countdown);
					statusText.setVisibility(View.VISIBLE);
					statusText.setBackgroundResource(R.color.status_orange);
					statusText.setText("状态:"+ help.getHelp_signup_count() +"人报名");

					if(applicantList != null && applicantList.size() > 0) {
						// This block repeats every second while the countdown runs, so the
						// container is emptied each time before the experts are added again.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								expertLayout.setVisibility(View.VISIBLE);

								expertsContainer.removeAllViews();
								for(final Applicant applicant: applicantList) {
									ExpertView applicantView = new ExpertView(getActivity());
									applicantView.bind(applicant, lImageLoader);
									applicantView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getActivity(), ApplicantDetailActivity.class);
											intent.putExtra("invoke_source", 1);
											intent.putExtra("isTaDetail", true);
											intent.putExtra("applicant_entity_id", applicant.getApplicant_entity_id());
											intent.putExtra("applicant_account_id", applicant.getApplicant_account_id());
											startActivity(intent);
										}
									});
									expertsContainer.addView(applicantView);
								}

							}
						});
					}
					break;
				// 进行中
				case "2":
					countdownText.setVisibility(View.VISIBLE);
					if(countdownActive) {
						countdownText.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">"+ countdown +"</font>"));
						handler.postDelayed(this, 1000);
					} else
						countdownText.setText(countdown);

					// A state of 0 or 5 leaves the status line as it is; state 4 hides the
					// countdown and offers the completion button.
					int applicantState = getApplicantState();
					if(applicantState == 2) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setBackgroundResource(R.color.status_orange);
						statusText.setText("状态:等待支付悬赏到平台!");
					} else if(applicantState == 3) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setBackgroundResource(R.color.status_orange);
						statusText.setText("状态:等待对方接受");
					} else if(applicantState == 4) {
						countdownText.setVisibility(View.GONE);
						operateButton.setVisibility(View.VISIBLE);
						operateButton.setBackgroundResource(R.color.confirm_done);
						operateButton.setText("确定任务完成");

						operateButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showCompleteDialog();
							}
						});
					}
					break;
				// 已过期
				case "4":
					statusText.setVisibility(View.VISIBLE);
					statusText.setBackgroundResource(R.color.status_orange);
					statusText.setText("状态:已过期");
					break;
			}

		}
	};

	TextView	statusText;
	TextView	rewardText;
	TextView	countdownText;
	MapView	mapView;
	AMap aMap;
	LinearLayout	participantsLayout;
	TextView	participantsNumText;
	LinearLayout	participantsContainer;
	LinearLayout	viewAllButton;
	SoundFilePlayerView	audioPlayer;
	TextView	contentText;
	TextView	addressText;
	LinearLayout imagesLayout;
	LinearLayout	imageContainer;
	LinearLayout	expertLayout;
	LinearLayout	expertsContainer;
	Button	operateButton;

	/**
	 * Starts true and is cleared only by formatCountdown once the deadline passes; nothing sets it
	 * back.
	 */
	private boolean	countdownActive = true;

	/**
	 * Takes the deadline in epoch seconds and subtracts the current time in milliseconds. Hours do
	 * not wrap at 24: 90,061,000 ms left gives 25 h, 1 min, 1 s, shown as "25:01:01". Exactly 0 ms
	 * left still shows "00:00:00", because only a negative remainder ends the countdown.
	 */
	private String formatCountdown(long sec) {
		long remainSec = sec * 1000 - (new Date()).getTime();
		if(remainSec < 0) {
			countdownActive = false;
			return "报名时间已截止";
		}

		long hour = remainSec / (60*60*1000);
		long minute = remainSec / (60*1000) % 60;
		long second = remainSec / 1000 % 60;

		String hourStr		= hour < 10 ? "0" + hour : "" + hour;
		String minuteStr	= minute < 10 ? "0" + minute : "" + minute;
		String secondStr	= second < 10 ? "0" + second : "" + second;
		return (hourStr +":"+ minuteStr +":"+ secondStr);
	}

	/**
	 * This and the next three overrides forward the fragment lifecycle to the MapView, which needs
	 * them to resume, pause, keep its state and release its resources.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		mapView.onSaveInstanceState(bundle);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
