/*
 * Screen for composing and publishing a post with text, a reward or enquiry price type, up to five
 * photos, one voice clip, a chosen address, distance and time ranges, and a city found by reverse
 * geocoding. Form data that must survive recreation lives in PublishState, reached through
 * getState(). Publishing is a callback-driven chain: submit() resets counters, then uploadNext()
 * uploads each image in turn and then the first unsent audio file. Each upload first asks
 * publishHelper for a token; onComplete routes the token to uploadImage or uploadAudio, whose
 * completion handlers call uploadNext again. When nothing is left, submitPublish sends the request
 * built by buildRequest, and onComplete either finishes the screen or clears the submitting guard.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.BaseImagePickingActivity;
import com.wn.wnbase.activities.ImagePreviewAndEditActivity;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.paihuo.entry.PaihuoFenxiang;
import com.wn.wnbase.util.DensityUtil;
import com.wn.wnbase.util.FileCleaner;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.SoundManager;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.LinearLayoutForListView;
import com.wn.wnbase.widgets.SoundFilePlayerView;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;

import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.audio.AudioPlayer;
import customer.audio.AudioRecorder;
import customer.callback.ResultCallback;
import customer.config.AppConfig;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.help.SoundFileInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.paihuo.PaihuoFenxiangManager;
import com.wn.customer.R;
import customer.response.CreateHelpResponse;
import customer.state.StateView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaihuoFenxiangCreateActivity extends BaseImagePickingActivity
		implements FileUploader.UploadListener, HttpDataManager.HttpCallback,
		com.wn.wnbase.util.FileUploader.UploadListener {

	/**
	 * Issues the upload-token requests and the final create call, both reporting back to this
	 * activity through onComplete or onError.
	 */
	private PaihuoFenxiangManager publishHelper;

	private TextView addressText;
	private TextView endTimeText;
	private RelativeLayout addressLabel;
	private TextView rangeText;
	private EditText detailEdit;
	private LinearLayout imageLayout;
	private LinearLayout imageRow;
	private EditText rewardPriceEdit;
	/**
	 * Shows the reward price times ten, recomputed on every edit of rewardPriceEdit.
	 */
	private TextView goldPriceText;

	private VoiceInputIndicatorView voiceIndicator;

	private AudioFileAdapter audioAdapter;
	private LinearLayoutForListView audioFileList;
	/**
	 * Background thread running soundRecorder; a new one is created for each recording.
	 */
	private Thread recordThread;

	private StateView loadingView;

	private Button rewardButton;
	private Button enquiryButton;
	private Button voiceButton;
	private AudioRecorder soundRecorder;
	/**
	 * Set on submit() and cleared only on a failed upload, a refused publish or onError(String,
	 * int).
	 */
	private boolean submitting;

	/**
	 * Upload keys or existing URLs of the images, in the same order as mImageBeans, filled by
	 * uploadNext and uploadImage.
	 */
	private ArrayList<String> uploadedKeys;
	private double latitude;
	private double longitude;
	/**
	 * Key of the uploaded voice clip, set by uploadAudio; stays null when no clip is attached.
	 */
	private String audioKey;
	private int audioDuration;
	private DisplayImageOptions imageOptions;
	/**
	 * Filled asynchronously by GeocodeLocator; validatePublish refuses to publish while it is
	 * empty.
	 */
	String city;

	@Override
	protected int getOutputX() {
		// Fixed output dimensions handed to the base image-picking class: 720 by 540, a 4:3 ratio.
		return 720;
	}

	@Override
	protected int getOutputY() {
		return 540;
	}

	/**
	 * Form state kept in the activity's persistence object so it outlives recreation of the
	 * activity.
	 */
	protected static class PublishState extends
			BaseImagePickingActivity.PickerState {

      private String address;
      private ArrayList<SoundFileInfo> audioFiles;

      private String label_name;
      private int label_code;
      private String mTempSoundFileName;
      private String mTempSoundFilePath;
      private int mCurrentUploadAudioFileIndex;
      private List<ImageBean> mImageBeans;
      /**
       * Index into the distance labels array; the third label is shown until the user picks
       * another.
       */
      private int distanceRangeFlag = 2;
      /**
       * Index into the time-range labels array, defaulting to the first label.
       */
      private int timeRangeFlag;

      /**
       * Index of the next image for uploadNext; reset to 0 by submit(), so every image is sent
       * again on a retry.
       */
      private int mCurrentImagesUploadCount;
      private int tag;
      private String lat;
      private String lng;
      private PaihuoFenxiang mPaihuoFenxiang;
      /**
       * Returns the first error message found, or null when the form may be sent; text is checked
       * first, then the price only when reward is selected.
       */
      private boolean update;
    }

    private String validatePublish() {
        String errorMessage = null;
        // 验证内容是否为空
        if (detailEdit.getText() == null || detailEdit.getText().toString().trim().equals("")) {
            errorMessage = "\u8bf7\u8f93\u5165\u6d3e\u6d3b\u5185\u5bb9\u3002";
        }
        else {
            // 验证悬赏价格
            if (rewardButton.isSelected()) {
                if (rewardPriceEdit.getText() == null
                        || rewardPriceEdit.getText().toString().trim().equals("")) {
                    errorMessage = "\u8bf7\u8f93\u5165\u60ac\u8d4f\u4ef7\u683c";
                }
                else if (new BigDecimal(rewardPriceEdit.getText().toString()).compareTo(new BigDecimal(
                        0)) == 0) {
                    errorMessage = "\u60ac\u8d4f\u4ef7\u683c\u4e0d\u80fd\u4e3a0";
                }
            }
        }
        // A missing city starts a fresh reverse-geocode search and still refuses this attempt; a
        // later tap can succeed once onRegeocodeSearched has set city.
        if (errorMessage == null && TextUtils.isEmpty(city)) {
            new GeocodeLocator().searchAddress();
            errorMessage = "\u83b7\u53d6\u5730\u5740\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01";
        }
        return errorMessage;
    }

    /**
     * Prefers the address stored in the session and falls back to the tracker's last fix; the
     * result feeds the reverse-geocode query.
     */
    public void updateLocation() {
        if (AppSession.getInstance().currentAddressInfo == null) {
            latitude = LocationTracker.getInstance().getLatitude();
            longitude = LocationTracker.getInstance().getLongitude();
        }
        else {
            latitude = AppSession.getInstance().currentAddressInfo.getLat();
            longitude = AppSession.getInstance().currentAddressInfo.getLng();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so a repeated prepare call does not stack duplicate items; when the launch
        // intent carries "function" no publish menu is inflated.
        menu.clear();
        if (getIntent().hasExtra("function")) {
            return super.onPrepareOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_publish, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_complete) {
            // The complete action validates first; submit() runs only when validatePublish returns
            // null, otherwise the message is shown as a toast.
            String errorContent = validatePublish();
            if (errorContent == null) {
                submit();
            }
            else {
                showToast(errorContent);
            }
        }
        else if (id == R.id.home) {
            super.onBackPressed();
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void onAddImageClicked() {
        showImageSourceDialog();
    }

      /**
       * Rebuilds the thumbnail strip from mImageBeans on every change; all thumbnails go into the
       * single row created at index 0.
       */
      private void refreshImageViews() {

          imageLayout.removeAllViews();
          // Runs one step past the last image so the final step can place the add button.
          for (int i = 0; i < getState().mImageBeans.size() + 1; i++) {
              if (i == 0) {
                  imageRow = new LinearLayout(this);
                  imageRow.setPadding(10, 10, 10, 10);
                  imageRow.setOrientation(LinearLayout.HORIZONTAL);
                  imageLayout.addView(imageRow);
              }
              // 添加按钮
              if (i == getState().mImageBeans.size()) {
                  // 第六个不显示加号
                  if (i < 5) {
                      ImageView imageView = new ImageView(this);
                      styleImageView(imageView);
                      imageView.setImageDrawable(getResources().getDrawable(
                              R.drawable.ibt_add_image));
                      imageRow.addView(imageView);
                      imageView.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              onAddImageClicked();
                          }
                      });
                  }
              }
              else {
                  // 显示图片
                  ImageView imageView = new ImageView(this);
                  styleImageView(imageView);
                  imageRow.addView(imageView);
                  final String path;
                  // 先查找imageUrl
                  if (getState().mImageBeans.get(i).getImageUrl() != null)
                      path = getState().mImageBeans.get(i).getImageUrl();
                  else
                      path = getState().mImageBeans.get(i).getImagePath();
                  if (path.contains("http://") || path.contains("https://")) {
                      ImageLoader.getInstance().displayImage(path, imageView, imageOptions);
                  } else {
                      ImageLoader.getInstance().displayImage("file://" + path, imageView, imageOptions);
                  }
                  // Captured index is sent to the preview screen and comes back in
                  // onActivityResult with request code 1001 to remove this image.
                  final int index = i;
                  imageView.setOnClickListener(new View.OnClickListener() {

                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(PaihuoFenxiangCreateActivity.this,
                                  ImagePreviewAndEditActivity.class);
                          intent.putExtra("image_path", path);
                          intent.putExtra("index", index);
                          startActivityForResult(intent, 1001);
                      }
                  });
              }
          }
      }

      public PublishState getState() {
		// Casts the base class persistence object, which createPersistence makes as a
		// PublishState.
		return (PublishState) getPersistence();
	}

	@Override
	protected BaseActivity.ActivityPersistence createPersistence() {
		return new PublishState();
	}


	@Override
	public void onStop() {
		// Leaving the screen stops playback and ends any recording without the too-short toast,
		// then unregisters messageHandler from the application.
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().stop();
		}
		stopRecording(false);
		WNBaseApplication.getInstance().setHandler(null);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so handleMessage is not reached through the application
		// between onStop and the next onResume.
		WNBaseApplication.getInstance().setHandler(messageHandler);
	}

      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          initActionBar();

          setContentView(R.layout.activity_paihuofenxiang_publish);
          // Launch extras are read only on a fresh start; on recreation the PublishState fields
          // are kept.
          if (savedInstanceState == null) {
              getState().audioFiles = new ArrayList<SoundFileInfo>();

              if (getIntent().hasExtra("label_code")) {
                  // label_code arrives as a string extra and is parsed with Integer.valueOf, so a
                  // non-numeric value throws here.
                  getState().label_code = Integer.valueOf(getIntent().getStringExtra("label_code"));
              }
              if (getIntent().hasExtra("label_name")) {
                  getState().label_name = getIntent().getStringExtra("label_name");
              }
              if (getIntent().hasExtra("address")) {
                  getState().address = getIntent().getStringExtra("address");
              }
              if (getIntent().hasExtra("lat")) {
                  getState().lat = getIntent().getStringExtra("lat");
              }
              if (getIntent().hasExtra("lng")) {
                  getState().lng = getIntent().getStringExtra("lng");
              }
              if (getIntent().hasExtra("tag")) {
                  getState().tag = getIntent().getIntExtra("tag", 0);
              }
              getState().mImageBeans = new ArrayList<PaihuoFenxiangCreateActivity.ImageBean>();
          }
          setTitle(getState().label_name);
          initViews();
          // Thumbnails are drawn with rounded corners and cached in memory and on disk; the same
          // placeholder shows while loading and on failure.
          imageOptions = new DisplayImageOptions.Builder()
                  .displayer(new RoundedBitmapDisplayer(
                          getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                  .showImageOnLoading(R.drawable.emptydate)
                  .showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
          initVoiceButton();
          initHandler();
          // Both lists are emptied on every create, so picked images and recorded audio start
          // empty each time the screen is built.
          if (getState().audioFiles != null) {
              getState().audioFiles.clear();
          }
          else {
              getState().audioFiles = new ArrayList<SoundFileInfo>();
          }
          if (getState().mImageBeans != null) {
              getState().mImageBeans.clear();
          }
          else {
              getState().mImageBeans = new ArrayList<PaihuoFenxiangCreateActivity.ImageBean>();
          }
          refreshImageViews();
          // Upload results start empty and are cleared again by each submit().
          uploadedKeys = new ArrayList<String>();
          audioKey = null;
          publishHelper = new PaihuoFenxiangManager(getLifecycleTracker());
          // Starts the first reverse-geocode lookup so city is usually known before the user
          // publishes.
          new GeocodeLocator().searchAddress();
      }

      private void initViews() {
        loadingView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        loadingView.setState(StateView.State.STATE_NULL);
        addressText = (TextView) findViewById(R.id.publish_address_content);
        endTimeText = (TextView) findViewById(R.id.publish_endtime_content);
        detailEdit = (EditText) findViewById(R.id.publish_detail_content);
        voiceButton = (Button) findViewById(R.id.publish_voice);
        rewardButton = (Button) findViewById(R.id.publish_btn_checkReward);
        enquiryButton = (Button) findViewById(R.id.publish_btn_checkEnquiry);
        rewardPriceEdit = (EditText) findViewById(R.id.publish_reward_price);
        goldPriceText = (TextView) findViewById(R.id.publish_reward_gold_price);
        rangeText = (TextView) findViewById(R.id.publish_range_content);
        addressLabel = (RelativeLayout) findViewById(R.id.publish_address_label);

        final String[] rangeLabels = getResources()
                .getStringArray(R.array.action_findout_list);
        // Labels are restored from the saved indexes, so a recreated screen shows the previously
        // chosen range and time.
        rangeText.setText(rangeLabels[getState().distanceRangeFlag]);
        rangeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChoiceDialog("选择范围", rangeLabels, rangeText);
            }
        });
        final String timeRange[] = getResources().getStringArray(R.array.action_hour_time_range);
        endTimeText.setText(timeRange[getState().timeRangeFlag]);
        endTimeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChoiceDialog("选择范围", timeRange, endTimeText);
            }
        });

        addressText.setText(getState().address);
        imageLayout = (LinearLayout) findViewById(R.id.publish_imgs);

        // Enquiry starts selected; the two click listeners below always flip both buttons together
        // so exactly one of the pair is selected afterward.
        rewardButton.setSelected(false);
        enquiryButton.setSelected(true);
        rewardPriceEdit.setEnabled(true);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardButton.isSelected()) {
                    rewardButton.setSelected(false);
                    enquiryButton.setSelected(true);
                    rewardPriceEdit.setEnabled(false);
                }
                else {
                    rewardButton.setSelected(true);
                    enquiryButton.setSelected(false);
                    rewardPriceEdit.setEnabled(true);
                }
            }
        });
        enquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enquiryButton.isSelected()) {
                    rewardButton.setSelected(true);
                    enquiryButton.setSelected(false);
                    rewardPriceEdit.setEnabled(true);
                }
                else {
                    rewardButton.setSelected(false);
                    enquiryButton.setSelected(true);
                    rewardPriceEdit.setEnabled(false);
                }
            }
        });
        rewardPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // 最多保留一位小数
                if (cs.toString().contains(".")) {
                    // Keeps at most one digit after the point: typing "12.34" gives 5 - 1 - 2 = 2
                    // > 1, so the text is cut to "12.3" and the cursor moved to its end.
                    if (cs.length() - 1 - cs.toString().indexOf(".") > 1) {
                        cs = cs.toString().subSequence(0,
                                cs.toString().indexOf(".") + 2);
                        rewardPriceEdit.setText(cs);
                        rewardPriceEdit.setSelection(cs.length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the point.
                if (cs.toString().trim().substring(0).equals(".")) {
                    String price = "0" + cs;
                    rewardPriceEdit.setText(price);
                    rewardPriceEdit.setSelection(2);
                }
                else if (cs.toString().startsWith("0")
                        && cs.toString().trim().length() > 1) {
                    // A leading zero may only be followed by a point: "05" is reset to "0", while
                    // "0.5" is kept.
                    if (!cs.toString().substring(1, 2).equals(".")) {
                        rewardPriceEdit.setText(cs.subSequence(0, 1));
                        rewardPriceEdit.setSelection(1);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable etb) {
                if (TextUtils.isEmpty(etb))
                    return;
                // Text starting with "." is replaced by "0.", which re-enters the watcher with the
                // corrected text.
                if (etb.toString().startsWith(".")) {
                    rewardPriceEdit.setText("0.");
                    rewardPriceEdit.setSelection(2);
                }
                String price = rewardPriceEdit.getText().toString();
                // Gold value is the price times ten, for example "12.5" shows 125.0; text that
                // does not parse leaves only the label.
                try {
                    goldPriceText.setText("折合微币: " + Double.valueOf(price) * 10);
                }
                catch (Exception e) {
                    goldPriceText.setText("折合微币: ");
                }

            }

        });
        addressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1000 marks the address picker; its result replaces address, lat and
                // lng in onActivityResult.
                startActivityForResult(new Intent(PaihuoFenxiangCreateActivity.this,
                        ChooseAddressActivity.class), 1000);

            }
        });
    }

	/**
	 * Collects the form into a PaihuoFenxiang; lat and lng come from the state strings set by the
	 * launch intent or the address picker, not from the geocoder.
	 */
	public PaihuoFenxiang buildRequest(List<String> uploadedKeys ,String audioKey, int audioDuration){
		PaihuoFenxiang request = new PaihuoFenxiang();
		request.setCity(city);
		request.setAddress(getState().address);
		request.setLatitude(Double.valueOf(getState().lat));
		request.setLongitude(Double.valueOf(getState().lng));
		request.setLabelCode(getState().label_code);
		// Distance and time are sent as converted values of the displayed labels, not as the saved
		// indexes.
		request.setDistanceRange(AppConfig.distanceToMeters(rangeText.getText().toString().trim()));
		request.setTimeRange(AppConfig.durationToHours(endTimeText.getText().toString().trim()));

		// Reward sends pay type 1 with the typed price; enquiry sends pay type 2 with price 0.
		if (rewardButton.isSelected())
		{
			request.setPayType(1);
			request.setPrice(Double.valueOf(rewardPriceEdit.getText().toString()));
		}
		else if(enquiryButton.isSelected())
		{
			request.setPayType(2);
			request.setPrice(0.0);
		}
		request.setContent(detailEdit.getText().toString());
		request.setAudioKey(audioKey);
		request.setImages(uploadedKeys);
		request.setAudioDuration(audioDuration);
		return request;
	}

	private void submit() {

		// This guard keeps a second chain from starting while one is running. It is cleared by an
		// upload failure, a refused publish or onError(String, int).
		if (!submitting) {
			submitting = true;
			loadingView.setState(StateView.State.STATE_LOADING);
			getState().mCurrentImagesUploadCount = 0;
			uploadedKeys.clear();
			uploadNext();
		}
	}


	/**
	 * Returns null only when the list is null or empty; any other index goes straight to List.get.
	 */
	public ImageBean getImageBean(int index) {
		if (getState().mImageBeans == null || getState().mImageBeans.size() <= 0) {
			return null;
		}
		return getState().mImageBeans.get(index);
	}

	/**
	 * One step of the publish chain; each asynchronous completion calls it again, so images go
	 * strictly one at a time before the audio clip.
	 */
	private void uploadNext() {
		if (imageRow.getChildCount() > 0
				&& getState().mCurrentImagesUploadCount < getState().mImageBeans.size()) {
			// 先上传图片
			ImageBean bean = getImageBean(getState().mCurrentImagesUploadCount);
			// Paths are normalized before the token request, and a bean that already has an
			// imageUrl skips uploading, with its URL added as the key directly.
			bean.imagePath = StringUtils.normalizePath(bean.imagePath);
			if (bean.getImageUrl() == null) {
				publishHelper.requestUploadToken(null, bean.imagePath,
						new WeakReference<HttpDataManager.HttpCallback>(this));
			}else{
				getState().mCurrentImagesUploadCount ++;
				uploadedKeys.add(bean.getImageUrl());
				uploadNext();
			}
			return;
		}
		// Only the first audio file is considered, matching the one-recording limit; once it is
		// marked uploaded a retry skips it and reuses audioKey.
		if (getState().audioFiles != null && getState().audioFiles.size() > 0) {
			SoundFileInfo sound = getState().audioFiles.get(0);
			if (!sound.uploaded) {

				publishHelper.requestUploadToken(sound.currentSoundFilePath, null,
						new WeakReference<HttpDataManager.HttpCallback>(this));
				return;
			}
		}
		// Reached when all images are done and no audio needs sending.
		submitPublish();
	}

	private void submitPublish() {
		// Sends the keys and audio data gathered by the upload steps; the answer arrives in
		// onComplete under "create_paihuofenxiang".
		PaihuoFenxiang request = buildRequest(uploadedKeys, audioKey,
				audioDuration);
		publishHelper.createPaihuoFenxiang(request, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private void uploadImage(String token, String path) {
		// Uploads with the token from the "qinniu_token" reply; success requires a "ret" of
		// "success" in the JSON body, and only then do the counter and keys advance.
		new UploadManager().put(path, null, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info,
			                     JSONObject response) {
				try {
					if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
						getState().mCurrentImagesUploadCount++;
						uploadedKeys.add(response.getString("key"));
						Log.d("key:", response.getString("key"));
						uploadNext();
					} else {
						showToast("资源上传失败,请重试");
						loadingView.setState(StateView.State.STATE_NULL);
						submitting = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	private void uploadAudio(String token, String path) {
		// Same success check as uploadImage; on success the first audio file is marked uploaded
		// and its key and whole-second duration are kept for buildRequest.
		new UploadManager().put(path, null, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info,
			                     JSONObject response) {
				try {
					if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
						audioKey = response.getString("key");
						getState().audioFiles.get(0).uploaded = true;
						audioDuration = getState().audioFiles.get(0).duration;
						Log.d("key:", response.getString("key"));
						uploadNext();
					} else {
						showToast("资源上传失败,请重试");
						loadingView.setState(StateView.State.STATE_NULL);
						submitting = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Address picker result; the state and label update only when the result carries an
		// "address" extra.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK
				&& resultData != null) {
			if (resultData.hasExtra("address")) {
				// 地址
				getState().address = resultData.getStringExtra("address");
				getState().lat = resultData.getStringExtra("lat");
				getState().lng = resultData.getStringExtra("lng");
				addressText.setText(getState().address);
			}
		}
		// Preview screen result; a returned index other than -1 removes that image and rebuilds
		// the strip.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK
				&& resultData != null) {
			if (resultData.hasExtra("index")) {
				int index = resultData.getIntExtra("index", -1);
				if (index != -1) {
					getState().mImageBeans.remove(index);
					refreshImageViews();
				}
			}
		}

	}

	/**
	 * Only one clip is allowed, so recording is refused while the adapter already lists one, and
	 * any playback is stopped first.
	 */
	private void startRecording() {
		if (audioAdapter != null && audioAdapter.getCount() > 0) {
			showToast("只允许录制一段语音，如需重新录制，请删除原有录音");
			return;
		}
		if (AudioPlayer.getInstance() != null
				&& AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().stop();
		}
		voiceButton.setSelected(true);
		voiceIndicator.setVisibility(View.VISIBLE);
		try {
			// Audio is written to a temp .spx file in the cache directory; a separate generated
			// name is kept for the upload record.
			File tempSound = File.createTempFile("tmpSound", ".spx",
					StorageUtils.getCacheDir(this));
			getState().mTempSoundFilePath = tempSound.getAbsolutePath();
			getState().mTempSoundFileName = ImageUtil.generateImageName("", "", "spx");
			Log.d("tag", "sound file path: " + getState().mTempSoundFilePath);
			soundRecorder = new AudioRecorder(
					getState().mTempSoundFilePath, new ResultCallback() {
						@Override
						public void onResult(Object result) {
							// The recorder's callback posts a progress message only when
							// stopRecording has flagged the clip as long enough.
							if (recordLongEnough) {
								Message msg = messageHandler.obtainMessage();
								msg.what = 24;
								float duration = soundRecorder.getDuration();
								msg.obj = duration;
								messageHandler.sendMessage(msg);
							}
						}
					});
			recordThread = new Thread(soundRecorder);
			// Flag and duration are reset before the thread starts, so a previous recording's
			// values cannot leak into this one.
			recordLongEnough = false;
			soundRecorder.setDuration(0.0F);
			soundRecorder.setRecording(true);
			recordThread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Safe to call when idle: only an active recorder is stopped and handed to onRecordFinished.
	 */
	private void stopRecording(boolean alertMessage) {
		voiceButton.setSelected(false);
		voiceIndicator.setVisibility(View.GONE);
		if (soundRecorder != null && soundRecorder.isRecording()) {
			soundRecorder.setRecording(false);
			// Clips of at least 0.5 s enable the progress message, but onRecordFinished still
			// discards anything under 1 s.
			if (soundRecorder.getDuration() >= 0.5) {
				recordLongEnough = true;
			}
			onRecordFinished(soundRecorder.getDuration(), alertMessage);
		}
	}

	private void initHandler() {
		// Message 24 carries a Float duration and 30 an Integer amplitude; other codes are
		// ignored.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 24: 录音进度, 30: 音量
				switch (msg.what) {
				case 24:
					onRecordProgress(((Float) msg.obj).floatValue());
					break;
				case 30:
					updateVolumeLevel(((Integer) msg.obj).intValue());
					break;
				default:
					break;
				}
			}
		};
	}

	private void onRecordProgress(float f) {
	}

	private Handler messageHandler;
	private boolean recordLongEnough;

	/**
	 * Removes every recorded file from disk; called after a successful publish.
	 */
	public void deleteTempSoundFiles() {
		for (int i = 0; i < getState().audioFiles.size(); i++) {
			FileCleaner.deleteFile(getState().audioFiles.get(i).currentSoundFilePath);
		}
	}

	/**
	 * Sizes each thumbnail as a square fifth of the screen after padding and margins: a 1080 px
	 * wide screen at density 3 gives (1080 - 60 - 315) / 5 = 141 px, with a 30 px right margin.
	 */
	private void styleImageView(ImageView pickedImageView) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		float density = dm.density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
		params.width = (int) ((screenWidth - 20 * density - 21 * 5 * density) / 5);
		params.height = params.width;
		params.rightMargin = (int) (10 * density);
		pickedImageView.setLayoutParams(params);
		pickedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Under one second the temp file is deleted and forgotten; otherwise the clip is listed and
	 * the record button hidden, since only one clip is allowed.
	 */
	private void onRecordFinished(float f, boolean showAlert) {
		if (f < 1) {
			if (getState().mTempSoundFilePath != null) {
				FileCleaner.deleteFile(getState().mTempSoundFilePath);
			}
			getState().mTempSoundFilePath = null;
			if(showAlert) {
				showToast(getString(R.string.audio_too_short));
			}
		} else {
			voiceButton.setVisibility(View.GONE);
			audioFileList.setVisibility(View.VISIBLE);
			SoundFileInfo newSound = new SoundFileInfo();
			newSound.currentSoundFileName = getState().mTempSoundFileName;
			newSound.currentSoundFilePath = getState().mTempSoundFilePath;
			newSound.uploaded = false;
			// Duration is truncated to whole seconds, so 3.7 s is stored as 3.
			newSound.duration = (int) f;
			getState().audioFiles.add(newSound);
			audioFileList.setAdapter(audioAdapter);
			audioAdapter.notifyDataSetChanged();
		}
	}

     /**
      * Binds one audio row: label, width scaled to duration, a delete confirmation and a play or
      * stop toggle.
      */
     public class SoundPlayerHolder {

         SoundFilePlayerView soundPlayerView;

         public SoundPlayerHolder(View view) {
             this.soundPlayerView = (SoundFilePlayerView) view.findViewById(R.id.sound_player_view);
         }

         public void bind(final SoundFileInfo soundFile, final int position) {
             int duration = soundFile.duration;
             String soundLength = "" + duration;
             Log.i("tag", "duration: " + soundLength);
             this.soundPlayerView.soundButton.setText(soundLength + "\"");

             float factor = DensityUtil.getDensity(PaihuoFenxiangCreateActivity.this);
             // Width grows with duration up to 40 seconds, then stays at full width, with a floor
             // of 130 dp: at density 3 and a 900 px voice button, 660 px is full width, a 20 s
             // clip gets 330 and is raised to 390.
             int maxWidth = voiceButton.getWidth() - (int) (80 * factor);
             Log.i("tag", "maxWidth: " + maxWidth);
             int minWidth = (int) (130 * factor);
             int quarter = 40;

             if (duration <= quarter) {
                 maxWidth = maxWidth * duration / quarter;
             }
             Log.i("tag", "width: " + maxWidth);

             if (maxWidth < 130 * factor) {
                 maxWidth = (int) (130 * factor);
             }

             ViewGroup.LayoutParams params = this.soundPlayerView.getLayoutParams();
             params.width = maxWidth;
             this.soundPlayerView.setLayoutParams(params);
             this.soundPlayerView.deleteButton.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
                     final String optionArrays[] = {
                             getString(R.string.yes),
                             getString(R.string.no) };
                     ArrayAdapter<String> actionListAdapter = new ArrayAdapter<String>(
                             PaihuoFenxiangCreateActivity.this,
                             R.layout.pick_image_dialog_item, optionArrays);
                     AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                             PaihuoFenxiangCreateActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                     builder.setTitle(getString(R.string.delete));
                     builder.setAdapter(actionListAdapter,
                             new DialogInterface.OnClickListener() {

                                 public void onClick(DialogInterface dialog0,
                                                     int which) {
                                     // Choice 0 is yes: the clip is deleted and the record button
                                     // comes back.
                                     if (which == 0) {
                                         // yes
                                         deleteAudio(position);
                                         voiceButton.setVisibility(View.VISIBLE);
                                         audioFileList.setVisibility(View.GONE);
                                     }
                                     else {
                                         dialog0.cancel();
                                     }
                                 }
                             });
                     builder.create().show();
                 }
             });
             this.soundPlayerView.soundButton
                     .setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // One tap stops any current playback; a tap while nothing plays
                             // starts this file.
                             if (AudioPlayer.getInstance() != null
                                     && AudioPlayer.getInstance()
                                     .isPlaying()) {
                                 AudioPlayer.getInstance().stop();
                             }
                             else {
                                 soundPlayerView.play(soundFile.currentSoundFilePath);
                             }
                         }
                     });

         }
     }

	/**
	 * Deletes the chosen file but clears the whole list, matching the single-clip limit, and drops
	 * the recorder so stopRecording ignores it.
	 */
	private void deleteAudio(int position) {
		FileCleaner.deleteFile(getState().audioFiles.get(position).currentSoundFilePath);
		getState().audioFiles.clear();
		audioFileList.setAdapter(audioAdapter);
		audioAdapter.notifyDataSetChanged();
		soundRecorder = null;
	}

	/**
	 * Adapter reading straight from getState().audioFiles, so it must be notified after every
	 * change to that list.
	 */
	public class AudioFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getState().audioFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return getState().audioFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SoundPlayerHolder holder;
			// Rows are reused through the view tag, and bind runs on every call so reused rows
			// show the current clip.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.audio_file_list_item, null);
				holder = new SoundPlayerHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (SoundPlayerHolder) convertView.getTag();
			}
			final SoundFileInfo soundFile = getState().audioFiles.get(position);
			holder.bind(soundFile, position);
			return convertView;
		}
	}

	private void updateVolumeLevel(int amplitude) {
		// Maps amplitude to five indicator levels, with the thresholds at 200, 1200, 2400 and
		// 10000.
		if (amplitude < 200.0) {
			voiceIndicator.setVolumeLevel(1.0);
		} else if (amplitude > 200 && amplitude < 1200) {
			voiceIndicator.setVolumeLevel(2.0);
		} else if (amplitude > 1200 && amplitude < 2400) {
			voiceIndicator.setVolumeLevel(3.0);
		} else if (amplitude > 2400 && amplitude < 10000) {
			voiceIndicator.setVolumeLevel(4.0);
		} else if (amplitude > 10000) {
			voiceIndicator.setVolumeLevel(5.0);
		}
	}

	/**
	 * One picked image; a bean with an imageUrl is sent as that URL, one without is uploaded from
	 * imagePath.
	 */
	static class ImageBean implements Serializable {

		private String imagePath = "";
		private String thumbImagePath = "";
		private String imageUrl = "";

		public ImageBean() {
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			// Setting a local path clears the URL, which makes uploadNext upload the file instead
			// of reusing a URL.
			imageUrl = null;
			this.imagePath = imagePath;
		}



		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String url) {
			imageUrl = url;
		}

		public void setThumbImagePath(String thumImagePath) {
			this.thumbImagePath = thumImagePath;
		}
	}

	private void initVoiceButton() {

		audioFileList = (LinearLayoutForListView) findViewById(R.id.audio_file_list);
		audioAdapter = new AudioFileAdapter();
		audioFileList.setAdapter(audioAdapter);
		audioFileList.setVisibility(View.GONE);

		voiceIndicator = (VoiceInputIndicatorView) findViewById(R.id.voice_input_indicator_view);
		voiceIndicator.setVisibility(View.GONE);

		voiceButton = (Button) findViewById(R.id.publish_voice);

		// Press-and-hold recording: down starts, up stops with the too-short toast, outside stops;
		// any other action is reported unhandled.
		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean isHandled = true;
				switch (e.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Keeps the parent from taking over the gesture, so a scrolling container does
					// not cut a recording short.
					voiceButton.getParent()
							.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_DOWN:
					voiceButton.getParent()
							.requestDisallowInterceptTouchEvent(true);
					startRecording();
					break;
				case MotionEvent.ACTION_UP:
					voiceButton.getParent()
							.requestDisallowInterceptTouchEvent(true);
					stopRecording(true);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					stopRecording(true);
					break;
				default:
					isHandled = false;
					break;
				}
				return isHandled;
			}
		});
	}
	
	/**
	 * Shows the options as a list; a pick writes the label into the view and saves its index for
	 * restoring later.
	 */
	private void showChoiceDialog(String title, final String[] options,
			final View editText) {
		final ArrayAdapter<String> actionListAdapter = new ArrayAdapter<String>(
				this, R.layout.rangedialog, options);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(title);
		builder.setAdapter(actionListAdapter,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog0, int which) {
						// EditText is a TextView, so the first branch catches editable views and
						// the second plain labels.
						if (editText instanceof EditText) {
							((EditText) editText).setText(options[which]);
						}
						else if(editText instanceof TextView) {
							((TextView) editText).setText(options[which]);
						}
						saveRangeChoice(editText.getId(), which);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * The view id decides which index is saved; other ids are ignored.
	 */
	private void saveRangeChoice(int id, int which){
		//保存选项，重新打开时显示
		if(id == R.id.publish_endtime_content){
			getState().timeRangeFlag = which;
		}else if(id == R.id.publish_range_content){
			getState().distanceRangeFlag = which;
		}
	}
	@Override
	public void onStart2(String method) {

	}

     @Override
     public void onComplete(String method, Boolean success, String resMessage, Object responseData) {
         // Replies are told apart by method name: the final create call, or a token for the next
         // upload.
         if (method.equalsIgnoreCase("create_paihuofenxiang")) {
             loadingView.setState(StateView.State.STATE_NULL);
             if (success) {
                 // Success removes temp audio, returns the new help_id to the caller and finishes;
                 // refreshHelpMap is set for later screens.
                 deleteTempSoundFiles();
                 Intent intent = new Intent();
                 intent.putExtra("help_id", ((CreateHelpResponse) responseData).help_id);
                 PaihuoFenxiangCreateActivity.this.setResult(Activity.RESULT_OK,
                         intent);
                 finish();
                 AppSession.getInstance().refreshHelpMap = true;
                 showToast("您派的活已成功提交");
                 SoundManager.getInstance().playOnEvent(3, 0);
             }
             else {
                 // A failure code of insufficient_balance gets its own message; others show the
                 // server text.
                 if (((CreateHelpResponse) responseData).code.equalsIgnoreCase("insufficient_balance")) {
                     showToast("余额不足，请充值！");
                 }
                 else {
                     showToast(resMessage);
                 }
                 submitting = false;
             }
         }
         else if (method.equalsIgnoreCase("qinniu_token")) {
             // A token failure ends the chain and clears the guard, so the user can tap publish
             // again.
             if (!success) {
                 showToast(TextUtils.isEmpty(resMessage) ? "\u83b7\u53d6\u4e0a\u4f20token\u5931\u8d25" : resMessage);
                 loadingView.setState(StateView.State.STATE_NULL);
                 submitting = false;
             } else {
                 UploadResponse uploadResponse = (UploadResponse) responseData;
                 // Which path the UploadResponse carries decides the upload: an image path goes to
                 // uploadImage, an audio path to uploadAudio.
                 if (uploadResponse.imagePath != null) {
                     uploadResponse.imagePath = StringUtils
                             .normalizePath(uploadResponse.imagePath);
                     uploadImage(uploadResponse.token,
                             uploadResponse.imagePath);
                 } else if (uploadResponse.audioPath != null) {
                     uploadResponse.audioPath = StringUtils
                             .normalizePath(uploadResponse.audioPath);
                     uploadAudio(uploadResponse.token,
                             uploadResponse.audioPath);
                 }
             }
         }
     }

     @Override
     public void onError(String tag, int errorCode) {
         loadingView.setState(StateView.State.STATE_NULL);
         // Any request error ends the chain and re-enables publishing.
         submitting = false;
     }

     @Override
     public void onError(FileUploader uploader, String method, String errorMsg, Object errorData) {
     }

     @Override
     public void onProgress(FileUploader uploader, int total, int progress, Object extraInfo) {
     }

     @Override
     public void onStart(FileUploader uploader, Object extraInfo) {
     }

     /**
      * Marks the audio at mCurrentUploadAudioFileIndex as uploaded, stores method as its file
      * name, and starts the next pending file.
      */
     @Override
     public void onSuccess(FileUploader uploader, String method, Object responseData) {
         Log.d("tag", "submit photos");
         SoundFileInfo sound = getState().audioFiles.get(getState().mCurrentUploadAudioFileIndex);
         sound.uploaded = true;
         sound.currentSoundFileName = method;
         uploadPendingAudio();
     }

     @Override
     protected void onImageReady(Bitmap bitmap, String filePath) {
         // 加入已选择的列表
         super.onImageReady(bitmap, filePath);

         // setImagePath also clears the URL, so a newly picked image is always uploaded on
         // publish.
         ImageBean bean = new ImageBean();
         bean.setImagePath(filePath);

         getState().mImageBeans.add(bean);
         refreshImageViews();
     }

	/**
	 * Reverse-geocodes the current location to fill city; each searchAddress call creates a new
	 * GeocodeSearch.
	 */
	private class GeocodeLocator implements GeocodeSearch.OnGeocodeSearchListener {
		private GeocodeSearch geocodeSearch = null;

		public void searchAddress() {
			geocodeSearch = new GeocodeSearch(PaihuoFenxiangCreateActivity.this);
			geocodeSearch.setOnGeocodeSearchListener(this);
			// Refreshes latitude and longitude first so the query uses the session address when
			// one is set.
			updateLocation();
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
					latitude, longitude), 2000, "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
			geocodeSearch.getFromLocationAsyn(query);
		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// Only a result code of 0 with a formatted address updates city; otherwise the
			// previous value stays.
			if (result != null && rCode == 0) {
				if (result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					city = result.getRegeocodeAddress().getCity();// 获得城市信息
					if (TextUtils.isEmpty(city)) {
						// When no city is returned, the province is used instead, and the value is
						// trimmed.
						city = result.getRegeocodeAddress().getProvince();
					}
					city = city.trim();
				}
			}
		}

	}

    /**
     * Starts an upload task for the first file not yet uploaded and records its index; nothing
     * runs when all are uploaded.
     */
    private void uploadPendingAudio() {
        for (int i = 0; i < getState().audioFiles.size(); i++) {
            SoundFileInfo sound = getState().audioFiles.get(i);
            if (!sound.uploaded) {
                getState().mCurrentUploadAudioFileIndex = i;
                // Runs on the thread pool so this upload does not wait behind other AsyncTasks.
                new UploadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
        }
    }

    private class UploadAudioTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Overwrites the temp path with a fresh generated name before reading the file to
            // upload from the audio list.
            getState().mTempSoundFilePath = ImageUtil.generateImageName("", "", "spx");
            SoundFileInfo sound = getState().audioFiles.get(getState().mCurrentUploadAudioFileIndex);
            FileUploader fileUploader = new FileUploader(sound.currentSoundFilePath, sound.currentSoundFileName,
                    com.wn.wnbase.managers.HttpDataManager.host("http://media.example") + "/app/apiv1/audio/upload", PaihuoFenxiangCreateActivity.this);
            // Sends the file as field "audio" with type "audio/spx"; completion comes back through
            // onSuccess on this activity.
            fileUploader.upload(this, "audio", "audio/spx");
            return null;
        }
    }

    @Override
    public void onError(String error, String errorMsg, Object oe) {

    }

    @Override
    public void onSuccess(String method, Object responseData) {

    }

    @Override
    public void onStart(Object extraInfo) {

    }

    @Override
    public void onProgress(int total, int current, Object oe) {

    }
}
