/*
 * Builds one form that either creates a help request or answers an existing one, depending on
 * whether the launching intent carries a help id. With no id it loads categories and shows the
 * coin prize and expiry fields; with an id it hides those panels. The user types text of up to 400
 * characters, holds a button to record one voice clip, and picks up to three images. The clip list
 * and the uploaded image names live in FormState and are created only when there is no saved
 * state. Publishing validates the form, then uploads each clip and each image one at a time, with
 * every success callback starting the next step. The last step submits through HelperManager,
 * whose result arrives in onComplete.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wn.wnbase.adapters.ImagePickingGridAdapter;
import com.wn.wnbase.adapters.TileCategoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ImageUploadManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.DensityUtil;
import com.wn.wnbase.util.FileCleaner;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.SoundManager;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.widgets.LinearLayoutForListView;
import com.wn.wnbase.widgets.SoundFilePlayerView;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;

import customer.audio.AudioPlayer;
import customer.audio.AudioRecorder;
import customer.callback.RecordingCallback;
import customer.catalog.Entity2;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelperStatusResponse;
import customer.help.SoundFileInfo;
import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.account.ImageInfo;
import customer.account.LoginCredential;
import com.wn.customer.R;
import customer.state.StateView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements two upload listener interfaces and the HTTP callback. The overloads that take a
 * FileUploader receive results for the audio uploads started by AudioUploadTask. The tag-based
 * onSuccess and onError overloads drive the image upload chain, and onComplete and onError(String,
 * int) handle the HelperManager requests.
 */
public class HelpAndAnswerActivity extends BaseImageGridPickingActivity implements
        FileUploader.UploadListener, HttpDataManager.HttpCallback, com.wn.wnbase.util.FileUploader.UploadListener {

    private static String TAG2 = "HelpAndAnswerActivity";
    /**
     * Replaced by a new Handler on every onCreate, registered with the application in onResume and
     * cleared in onStop. The recorder callback posts duration messages to it from the recording
     * thread.
     */
    private static Handler sharedHandler = null;
    private Handler handler = new Handler();
    /**
     * Counts the images whose upload has been started, and so is also the index of the next image
     * to upload. uploadNextImage raises it before uploading, and the tag-based onError lowers it
     * again when that upload fails.
     */
    private int uploadedImageCount = 0;
    /**
     * Display density read in onCreate and used to turn dp sizes into pixels. It stays 0 until
     * onCreate has run, so any size computed before that would come out as 0.
     */
    private float density = 0;
    private LinearLayout categoryDivider;
    private LinearLayout addressDivider;
    private EditText coinsPrizeInput;
    private ToggleButton addressToggle;
    private LinearLayout addressSection;
    private EditText effectiveHoursInput;
    private EditText effectiveMinutesInput;
    private TextView addressLabel;
    private Button recordButton;
    private VoiceInputIndicatorView voiceIndicator;
    private LinearLayoutForListView audioFileList;
    private LinearLayout recordingLayout;
    private GridView categoryGrid;
    private TileCategoryAdapter categoryAdapter;
    private HelperManager helpRequestManager;
    private AudioFileAdapter audioFileAdapter;
    private String helpId;
    private StateView stateManager;
    private EditText titleText;
    private TextView titleCountLabel;
    private TextWatcher titleWatcher;
    private LinearLayout categorySection;
    private ScrollView scrollView;
    /**
     * Recorder for the current clip, created anew by each startRecording and run on
     * recordingThread.
     */
    private AudioRecorder recorder = null;
    private Thread recordingThread = null;
    /**
     * Set to false when recording starts and to true in stopRecording once the clip is at least
     * 0.5 seconds long. The recorder callback posts duration messages only while this is true.
     */
    private boolean recordingValid = false;

    /**
     * The cast holds because createPersistence below always supplies a FormState.
     */
    public HelpAndAnswerActivity.FormState getFormState() {
        return (FormState) getPersistence();
    }

    /**
     * Makes the base activity keep a FormState, so the audio and image lists can be reached
     * through getFormState.
     */
    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new HelpAndAnswerActivity.FormState();
    }

    /**
     * The order of steps matters here. The lists are created before setupRecordingControls
     * attaches an adapter that reads audioFiles. helpId is read before setupTitleInput picks its
     * hint. density is set before anything converts dp sizes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_help_and_answer);
        // Lists are created only on a fresh start. On recreation they are expected to come back
        // through the persistence object, not be emptied.
        if (savedInstanceState == null) {
            getFormState().imageFileNames = new ArrayList<String>();
            getFormState().audioFiles = new ArrayList<SoundFileInfo>();
        }
        helpId = getIntent().getStringExtra("HELP_ID_KEY");
        density = DensityUtil.getDensity(this);
        setupTitleInput();
        setupRecordingControls();
        setupImageGrid();
        // Shows the address label, using the session's common addresses to decide whether the
        // address section is set up at all.
        showAddresses(AppSession.getInstance().getCommonUseAddress());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        helpRequestManager = new HelperManager(getLifecycleTracker());
        categorySection = (LinearLayout) findViewById(R.id.help_category_section);
        coinsPrizeInput = (EditText) findViewById(R.id.coins_prize);
        effectiveHoursInput = (EditText) findViewById(R.id.effective_time_hours);
        effectiveMinutesInput = (EditText) findViewById(R.id.effective_time_minutes);
        // The 30-minute default is written only on a fresh start, so it does not overwrite a value
        // the user entered before the activity was recreated.
        if (savedInstanceState == null) {
            effectiveMinutesInput.setText("30");
        }
        // With no help id this is a new request, which needs categories from the server. The reply
        // arrives in onComplete as get_helper_category and is passed to showCategories.
        if (helpId == null) {
            helpRequestManager.fetchHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            // Answer mode: the prize, expiry and category panels, along with their dividers, are
            // hidden because submitHelpAnswer sends none of them.
            findViewById(R.id.coins_prize_panel).setVisibility(View.GONE);
            findViewById(R.id.coins_prize_panel_divider).setVisibility(View.GONE);
            findViewById(R.id.effective_time_panel).setVisibility(View.GONE);
            findViewById(R.id.effective_time_divider).setVisibility(View.GONE);
            categoryDivider = (LinearLayout) findViewById(R.id.category_divider);
            addressSection = (LinearLayout) findViewById(R.id.help_address_section);
            addressDivider = (LinearLayout) findViewById(R.id.address_divider);
            categorySection.setVisibility(View.GONE);
            categoryDivider.setVisibility(View.GONE);
        }
        scrollView = (ScrollView) findViewById(R.id.help_scrollview);
        // The state view doubles as a busy flag. STATE_NULL means idle, and publish acts only in
        // that state. publish switches to STATE_LOADING, and every completion or error path
        // switches back.
        stateManager = new StateView(this, (RelativeLayout) findViewById(R.id.container_view));
        stateManager.setState(StateView.State.STATE_NULL);

        if (helpId == null) {
            setTitle(getString(R.string.create_helper));
        } else {
            setTitle(getString(R.string.answer_help));
        }
        initMessageHandler();
    }
    private void initMessageHandler() {

        // Message codes: 24 carries the recorder duration as a Float, 30 carries a volume level as
        // an Integer for the indicator, and 10 only prints to stdout. Any other code is ignored.
        sharedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                switch (msg.what) {
                    case 10:
                        System.out.println("go here");
                        break;
                    case 24:

                        onRecordingLevel(((Float) msg.obj));

                        break;
                    case 30:
                        updateVolumeLevel((Integer) msg.obj);
                        break;

                    default:
                        break;
                }
            }
        };
    }
    private void onRecordingLevel(float duration) {
    }
    /**
     * Stops playback and any recording in progress when the activity leaves the screen, then
     * clears the handler that onResume gave to the application.
     */
    @Override
    public void onStop() {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }
        stopRecording();
        WNBaseApplication.getInstance().setMessageHandler(null);
        super.onStop();
    }

    /**
     * Maps a raw volume value to one of five indicator levels. The cut-offs are 200, 1200, 2400
     * and 10000. For example, 1500 falls in [1200, 2400) and gives level 3, and any value below
     * 200, negative ones included, gives level 1.
     */
    private void updateVolumeLevel(int volume) {
        if (volume < 200) {
            voiceIndicator.setVolumeLevel(1);
        } else if (volume >= 200 && volume < 1200) {
            voiceIndicator.setVolumeLevel(2);
        } else if (volume >= 1200 && volume < 2400) {
            voiceIndicator.setVolumeLevel(3);
        } else if (volume >= 2400 && volume < 10000) {
            voiceIndicator.setVolumeLevel(4);
        } else if (volume >= 10000) {
            voiceIndicator.setVolumeLevel(5);
        }
    }
    /**
     * Registers sharedHandler with the application each time the activity comes to the front. This
     * pairs with the null registration in onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        WNBaseApplication.getInstance().setMessageHandler(sharedHandler);
    }
    @Override
    public void onStart2(String action) {
        if (action.equalsIgnoreCase("create_helper")) {
        }
    }
    /**
     * Dispatches on the action string of the finished request. The two submit actions first return
     * the state view to idle, so publish can run again if the activity stays open.
     */
    @Override
    public void onComplete(String action, Boolean success, String msg, Object data) {

        if (action.equalsIgnoreCase("get_helper_category")) {
            showCategories((CategoriesResponse) data);
        } else if (action.equalsIgnoreCase("create_helper")) {
            stateManager.setState(StateView.State.STATE_NULL);
            if (success) {
                // On success the local clip files are deleted from storage. The list entries stay
                // until the activity finishes.
                deleteAudioFiles();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                // finish() does not end this method, so the refresh flags, toast and sound below
                // still run after it.
                AppSession.getInstance().refreshHelpMap = true;
                showToast("您派的活已成功提交");
                SoundManager.getInstance().playOnEvent(3, 0);

            } else {
                // On a failed create, data is expected to be a HelperStatusResponse. The
                // insufficient_balance code opens the deposit prompt with the shortage amount; any
                // other code shows the server message.
                HelperStatusResponse response = (HelperStatusResponse) data;
                if (response.code.equalsIgnoreCase("insufficient_balance")) {
                    showInsufficientBalanceDialog(response.shortage_amount);
                } else {
                    showToast(msg);
                }
            }
        } else if (action.equalsIgnoreCase(HelperManager.CREATE_HELPER_ANSWER)) {
            stateManager.setState(StateView.State.STATE_NULL);
            if (success) {
                deleteAudioFiles();
                Intent intent = new Intent();
                if (helpId != null) {
                    intent.putExtra("helper_id", helpId);
                }
                setResult(RESULT_OK, intent);
                finish();
                AppSession.getInstance().refreshHelpMap = true;
                AppSession.getInstance().refreshAnswerMap = true;
                AppSession.getInstance().mNeedRefreshHelpers = true;
                SoundManager.getInstance().playOnEvent(3, 0);
            } else {
                showToast(msg);
            }
        }
    }

    /**
     * Custom dialog with two buttons. button1 only dismisses the dialog. button2 opens the deposit
     * screen, passing the shortage amount received from the server.
     */
    private void showInsufficientBalanceDialog(final int amount) {

        final Dialog dialog = new Dialog(HelpAndAnswerActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView titleTV = (TextView) dialog.findViewById(R.id.text_title);
        titleTV.setText("账户余额不足");

        TextView contentTV = (TextView) dialog.findViewById(R.id.text);
        contentTV.setText("账户余额不足,请点击充值进行充值.");
        TextView closeBtn = (TextView) dialog.findViewById(R.id.button1);
        closeBtn.setText(getString(R.string.cancel));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialog.findViewById(R.id.button2);
        okBtn.setText("充值");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The deposit screen's static visibility flag is set before openDeposit is called.
                DepositActivity.isVisible = true;
                openDeposit(amount);
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Deletes every recorded clip file from storage but leaves the entries in audioFiles. It is
     * used only after a successful submit, just before the activity finishes.
     */
    public void deleteAudioFiles() {
        for (int i = 0; i < getFormState().audioFiles.size(); i++) {
            FileCleaner.clean(getFormState().audioFiles.get(i).currentSoundFilePath);
        }
    }

    /**
     * Server error callback. A failed category fetch never switched the state view to loading, so
     * the reset is skipped for that action.
     */
    @Override
    public void onError(String action, int code) {
        showToast(getString(R.string.server_error) + ", code:" + code);
        if (!action.equalsIgnoreCase("get_helper_category")) {
            stateManager.setState(StateView.State.STATE_NULL);
        }

    }

    /**
     * Wraps each server category in a LoginCredential built from its code and name for the tile
     * grid. submitHelpRequest later parses the selected tile's userName with Integer.parseInt, so
     * category codes are expected to be numeric.
     */
    private void showCategories(CategoriesResponse response) {
        this.categoryGrid = (GridView) findViewById(R.id.category_grid);
        ArrayList<LoginCredential> categories = new ArrayList<LoginCredential>();
        for (Category category : response.categories) {
            categories.add(new LoginCredential(category.code, category.name));
        }
        int itemCount = categories.size();
        // An empty category list leaves the grid at the height set by its layout.
        if (itemCount > 0) {
            // three categories per row, 40dp per row
            int rows = (itemCount % 3 == 0) ? itemCount / 3 : (itemCount / 3) + 1;
            int layoutHeight = (int) (rows * 40 * density);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.categoryGrid.getLayoutParams();
            layoutParams.height = layoutHeight;
            this.categoryGrid.setLayoutParams(layoutParams);
        }
        this.categoryAdapter = new TileCategoryAdapter(this, categories);
        this.categoryGrid.setAdapter(this.categoryAdapter);
    }

    /**
     * Sets up the image grid, with deletion turned off and descriptions hidden. A tap on an item
     * whose view type is 1 starts picking a new image; a tap on any other item opens the editor
     * for that position.
     */
    private void setupImageGrid() {
        this.gridView = (GridView) findViewById(R.id.image_grid);
        this.imageAdapter = new ImagePickingGridAdapter(this, null, 3, canEdit);
        this.imageAdapter.descriptionVisible = false;
        this.canDelete = false;
        this.gridView.setAdapter(this.imageAdapter);
        this.countLabel = (TextView) findViewById(R.id.main_image_count_label);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
                if (imageAdapter.getItemViewType(position) == 1) {
                    pickImage();
                } else {
                    openImageEditor(position);
                }
            }
        });
        this.refreshCountLabel();
    }

    /**
     * Caps the picker at three images. uploadNextImage uploads whatever the adapter holds.
     */
    @Override
    protected int getMaxImageCount() {
        return 3;
    }

    /**
     * Hold-to-record button: pressing starts a clip, and releasing, cancelling or moving outside
     * ends it. The touch listener returns true for these events so the button keeps receiving the
     * rest of the gesture, and returns false for any other action.
     */
    private void setupRecordingControls() {
        recordingLayout = (LinearLayout) findViewById(R.id.recording_layout);
        audioFileList = (LinearLayoutForListView) findViewById(R.id.audio_file_list);
        audioFileAdapter = new AudioFileAdapter();
        audioFileList.setAdapter(this.audioFileAdapter);
        voiceIndicator = (VoiceInputIndicatorView) findViewById(R.id.voice_input_indicator_view);
        voiceIndicator.setVisibility(View.GONE);
        recordButton = (Button) findViewById(R.id.help_sound_recording_button);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the parent, ultimately the ScrollView, from taking over the
                        // gesture during the hold. If it did, the button would receive
                        // ACTION_CANCEL and the recording would end early.
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        startRecording();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                        stopRecording();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        stopRecording();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

    }

    /**
     * Picks the hint by mode, which is why helpId must be read before this runs. It then attaches
     * a watcher that caps the text and a touch listener for scrolling inside the ScrollView.
     */
    private void setupTitleInput() {
        titleText = (EditText) findViewById(R.id.help_title_text);
        if (helpId == null) {
            titleText.setHint(getString(R.string.help_summary_placeholder));
        } else {
            titleText.setHint(getString(R.string.help_answer_placeholder));
        }
        titleText = (EditText) findViewById(R.id.help_title_text);
        titleCountLabel = (TextView) findViewById(R.id.help_title_text_count);
        // Caps the text at 400 characters and keeps the cursor in range. For example, a paste that
        // makes 410 characters with the cursor at 410 is cut to 400, and the cursor moves to 400.
        // The setText call fires this watcher again, but at 400 characters only the count is
        // refreshed.
        titleWatcher = new TextWatcher() {
            private final int maxLength = 400;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Editable editable = titleText.getText();
                if (editable.length() > maxLength) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    String newStr = str.substring(0, maxLength);
                    titleText.setText(newStr);
                    editable = titleText.getText();
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
                updateTitleCount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        this.titleText.addTextChangedListener(this.titleWatcher);
        this.updateTitleCount();
        // While the finger is down, the ScrollView is kept from intercepting, so the multi-line
        // field can scroll its own text. The block is released on ACTION_UP. The listener returns
        // false so the EditText still handles the touch normally.
        this.titleText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows the characters remaining under the 400 cap. For example, 120 typed characters show
     * 280.
     */
    private void updateTitleCount() {
        int textLen = titleText.getText().length();
        int remianWord = 400 - textLen;
        this.titleCountLabel.setText(getString(R.string.word_count_text, remianWord));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_and_answer, menu);
        return true;
    }
    /**
     * The publish menu item starts validation and upload; the home id goes back. Other items fall
     * through to the base class, and their result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_publish) {
            this.publish();
        } else if (id == R.id.home) {
            super.onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Only one clip is allowed: while the list holds one, pressing the button shows a toast and
     * records nothing. Otherwise playback is stopped, and a temporary .spx file is created in the
     * app storage directory. A separately generated name is stored as the clip's upload name.
     */
    private void startRecording() {
        if (this.audioFileAdapter != null && this.audioFileAdapter.getCount() > 0) {
            this.showToast("只允许录制一段语音，如需重新录制，请删除原有录音");

        } else {
            if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().stop();

            }
            recordButton.setSelected(true);
            voiceIndicator.setVisibility(View.VISIBLE);
            try {
                File outputFile = File.createTempFile("tmpSound", ".spx", StorageUtils.getStorageDir(this));
                getFormState().mTempSoundFilePath = outputFile.getAbsolutePath();
                getFormState().mTempSoundFileName = ImageUtil.generateImageName("", "", "spx");
                Log.d(TAG2, "sound file path: " + getFormState().mTempSoundFilePath);

                // The callback runs on the recorder's side and only posts to sharedHandler, which
                // carries the duration to the UI thread as message 24.
                recorder = new AudioRecorder(getFormState().mTempSoundFilePath, new RecordingCallback() {
                    @Override
                    public void onUpdate(Object data) {

                        if (recordingValid) {
                            Message msg = sharedHandler.obtainMessage();
                            msg.what = 24;
                            msg.obj = recorder.getDuration();
                            sharedHandler.sendMessage(msg);
                        }
                    }
                });

                // setRecording(true) is called before the thread starts, so the recorder sees the
                // flag set from its first step. stopRecording clears the flag to end it.
                recordingThread = new Thread(recorder);
                recordingValid = false;
                recorder.setRecording(true);
                recordingThread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the button and indicator whenever it is called, including from onStop and from a
     * cancelled touch when nothing is recording. The recorder is stopped and the clip handled only
     * if a recording is actually running.
     */
    private void stopRecording() {
        recordButton.setSelected(false);
        voiceIndicator.setVisibility(View.GONE);
        if (recorder != null && recorder.isRecording()) {
            recorder.setRecording(false);

            // Durations of at least 0.5 seconds enable the duration messages. onRecordingFinished
            // applies its own 1-second minimum before keeping a clip.
            if (recorder.getDuration() >= 0.5) {
                recordingValid = true;
            }
            onRecordingFinished(recorder.getDuration());
        }
    }

    /**
     * Removes the clip file and its entry, then sets the adapter again so the list is rebuilt.
     * With the list empty, startRecording allows a new clip.
     */
    private void deleteAudioFile(int position) {
        // Delete the audio file from storage
        FileCleaner.clean(getFormState().audioFiles.get(position).currentSoundFilePath);
        this.getFormState().audioFiles.remove(position);
        this.audioFileList.setAdapter(audioFileAdapter);
    }

    /**
     * Clips shorter than one second are deleted and their path cleared, so nothing is kept. For
     * example, 0.8 seconds is discarded with a toast, while 3.7 seconds is kept with duration
     * (int) 3.7 = 3 and uploaded = false.
     */
    private void onRecordingFinished(float duration) {
        if (duration < 1f) {
            // discard the recording file, the recording is too short
            if (getFormState().mTempSoundFilePath != null) {
                FileCleaner.clean(getFormState().mTempSoundFilePath);
            }
            getFormState().mTempSoundFilePath = null;
            this.showToast(this.getString(R.string.audio_too_short));
        } else {
            SoundFileInfo info = new SoundFileInfo();
            info.currentSoundFileName = getFormState().mTempSoundFileName;
            info.currentSoundFilePath = getFormState().mTempSoundFilePath;
            info.uploaded = false;
            info.duration = (int) duration;
            getFormState().audioFiles.add(info);
            this.audioFileList.setAdapter(this.audioFileAdapter);
        }
    }

    /**
     * Runs only when the session has common addresses; otherwise addressToggle stays null, and
     * both submit methods send isAddressInvisible "0". When it runs, the toggle starts checked,
     * and the label shows city plus address, taken from getCurrentAddressInfo for a new request or
     * getEntityAddress for an answer.
     */
    private void showAddresses(ArrayList<CommonAddress> addresses) {
        if (addresses.size() > 0) {
            this.addressLabel = (TextView) findViewById(R.id.address_label);
            this.addressSection = (LinearLayout) findViewById(R.id.help_address_section);
            this.addressToggle = (ToggleButton) findViewById(R.id.help_address_toggle);
            this.addressToggle.setChecked(true);
            int rows = addresses.size();
            rows = (rows % 2 == 0) ? rows / 2 : (rows / 2) + 1;
            int layoutHeight = (int) (rows * 40 * density);
            ArrayList<LoginCredential> creditals = new ArrayList<LoginCredential>();
            creditals.add(new LoginCredential("0", getString(R.string.pop_menu_current)));
            for (CommonAddress address : addresses) {
                creditals.add(new LoginCredential("" + address.getAddressID(), address.getAddressName()));
            }
            CommonAddress address;
            if (helpId == null) {
                address = getCurrentAddressInfo();
            } else {
                address = getEntityAddress();
            }
            if (address != null) {
                addressLabel.setText(address.getCityName() + address.getAddress());
            } else {
                addressLabel.setText("");
            }
        }
    }

    /**
     * Nothing happens unless the state view is idle, which blocks a second publish while uploads
     * run. The checks run in this order: text or a clip is present, a category is chosen (new
     * requests only), minutes are at most 60, and the address has a location. Only then does the
     * upload chain start.
     */
    private void publish() {
        if (this.stateManager.getState() == StateView.State.STATE_NULL) {
            // Either typed text or at least one recorded clip is enough; only when both are
            // missing is the form rejected.
            if (TextUtils.isEmpty(titleText.getText()) && getFormState().audioFiles.size() <= 0) {
                this.showAlert(this.getString(R.string.help_not_enough_info),
                        this.getString(R.string.help_summary_empty));
            } else {
                if (this.helpId == null
                        && (this.categoryAdapter == null || this.categoryAdapter.getSelectedTile() == null)) {
                    this.showAlertWithCallback(this.getString(R.string.help_not_enough_info),
                            this.getString(R.string.help_category_empty), new ActionCallback() {
                                @Override
                                public void onAction() {

                                    // Scrolls to the category section after the alert, but only
                                    // while the activity is still visible.
                                    if (isVisible()) {
                                        scrollView.smoothScrollTo(0, categorySection.getTop());
                                    }
                                }
                            });
                } else {
                    CommonAddress address;
                    // Only the minutes field is range-checked; a value of 61 or more stops
                    // publishing with a toast.
                    if (NumberUtils.parseInt(effectiveMinutesInput.getText().toString()) > 60) {
                        Toast.makeText(getApplicationContext(), "有效时限最大不能超过60", Toast.LENGTH_SHORT).show();
                    } else {
                        if (helpId == null) {
                            address = getCurrentAddressInfo();
                        } else {
                            address = getEntityAddress();
                        }
                        // A latitude or longitude of exactly 0 is treated as no location, so both
                        // must be non-zero before anything is uploaded.
                        if (address.getLat() != 0 && address.getLng() != 0) {
                            this.stateManager.setState(StateView.State.STATE_LOADING);
                            new ImageUploadManager(this, this);
                            // Audio always goes first. uploadNextAudio moves on to the images or
                            // to the submit once every clip is marked uploaded.
                            if (getFormState().audioFiles.size() > 0) {
                                uploadNextAudio();
                            } else {
                                // No clips: upload the remaining images, starting at
                                // uploadedImageCount, or submit straight away if none are left.
                                if (imageAdapter.getImageCount() > 0 && uploadedImageCount < imageAdapter.getImageCount()) {
                                    getFormState().mTempSoundFilePath = null;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            uploadNextImage();
                                        }
                                    });
                                } else {
                                    if (helpId == null) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                submitHelpRequest();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                submitHelpAnswer();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            showAlert(getString(R.string.help_not_enough_info),
                                    address.getAddressName()
                                            + getString(R.string.help_address_not_completed));
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the location for a new request. In personal mode it uses the session's chosen
     * address if set (returning that same object); otherwise it uses the tracker's position. In
     * entity mode it uses the tracker when the entity flag is 0 or when there is no entity, and
     * the entity's stored coordinates otherwise.
     */
    public CommonAddress getCurrentAddressInfo() {
        CommonAddress address = new CommonAddress();
        if (WNBaseApplication.getInstance().isPersonalMode()) {
            if (AppSession.getInstance().currentAddressInfo == null) {
                address.setLat(LocationTracker.getInstance().getLatitude() + "");
                address.setLng(LocationTracker.getInstance().getLongitude() + "");
                address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
                address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
                address.setCityName(LocationTracker.getInstance().getCity());

            } else {
                address = AppSession.getInstance().currentAddressInfo;
            }
        } else {
            Entity2 entity = AppSession.getInstance().getEntity();
            if (entity != null) {
                if (entity.isEntity_is_fixed() == 0) {
                    address.setLat(LocationTracker.getInstance().getLatitude() + "");
                    address.setLng(LocationTracker.getInstance().getLongitude() + "");
                    address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
                    address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
                    address.setCityName(LocationTracker.getInstance().getCity());
                } else {
                    address.setLat(entity.getLat() + "");
                    address.setLng(entity.getLng() + "");
                    address.setAddress(entity.getEntity_address());
                    address.setCountry(entity.getEntity_country());
                    address.setCityName(entity.getEntity_city());
                }
            } else {
                address.setLat(LocationTracker.getInstance().getLatitude() + "");
                address.setLng(LocationTracker.getInstance().getLongitude() + "");
                address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
                address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
                address.setCityName(AppSession.getInstance().getAccountInfo().getCityCode());
            }
        }
        return address;
    }

    /**
     * Chooses the location for an answer. Personal mode always uses the tracker. An entity whose
     * latitude and longitude are both 0 also falls back to the tracker, with the account's city
     * code as city name.
     */
    public CommonAddress getEntityAddress() {
        CommonAddress address = new CommonAddress();
        if (WNBaseApplication.getInstance().isPersonalMode()) {
            address.setLat(LocationTracker.getInstance().getLatitude() + "");
            address.setLng(LocationTracker.getInstance().getLongitude() + "");
            address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
            address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
            address.setCityName("" + LocationTracker.getInstance().getCity());
        } else {
            Entity2 entity = AppSession.getInstance().getEntity();
            if (entity != null) {
                if (entity.getLat() == 0 && entity.getLng() == 0) {
                    address.setLat(LocationTracker.getInstance().getLatitude() + "");
                    address.setLng(LocationTracker.getInstance().getLongitude() + "");
                    address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
                    address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
                    address.setCityName(AppSession.getInstance().getAccountInfo().getCityCode());
                } else {
                    address.setLat(entity.getLat() + "");
                    address.setLng(entity.getLng() + "");
                    address.setAddress(entity.getEntity_address());
                    address.setCountry(entity.getEntity_country());
                    address.setCityName(entity.getEntity_city());
                }
            } else {
                address.setLat(LocationTracker.getInstance().getLatitude() + "");
                address.setLng(LocationTracker.getInstance().getLongitude() + "");
                address.setAddress(LocationTracker.getInstance().getPlaceName() + "");
                address.setCountry(AppSession.getInstance().getAccountInfo().getCountry());
                address.setCityName(AppSession.getInstance().getAccountInfo().getCityCode());
            }
        }
        return address;
    }

    /**
     * Answer submit: a checked address toggle sends "1", otherwise "0". entityId is 0 when there
     * is no entity. The body carries the text, the clips with the names set by the audio upload
     * callbacks, and the image names collected during upload.
     */
    private void submitHelpAnswer() {
        String isAddressInvisible = "0";
        if (this.addressToggle != null && this.addressToggle.isChecked()) {
            isAddressInvisible = "1";
        }
        int entityId = 0;
        if (AppSession.getInstance().getEntity() != null) {
            entityId = AppSession.getInstance().getEntity().getEntity_id();
        }
        CommonAddress address = getEntityAddress();
        String body = HelperManager.buildAnswerRequestBody(this.titleText.getText().toString(), getFormState().audioFiles,
                getFormState().imageFileNames, address, isAddressInvisible);
        helpRequestManager.createHelperAnswer(entityId, helpId, body, new WeakReference<HttpDataManager.HttpCallback>(
                HelpAndAnswerActivity.this));
    }

    /**
     * New-request submit: the expiry is sent as zero-padded hours and minutes, so 1 hour and 5
     * minutes becomes "01:05". The category id comes from the selected tile, which publish has
     * already required.
     */
    private void submitHelpRequest() {
        String isAddressInvisible = "0";
        if (this.addressToggle != null && this.addressToggle.isChecked()) {
            isAddressInvisible = "1";
        }
        int hours = NumberUtils.parseInt(effectiveHoursInput.getText().toString());
        int minutes = NumberUtils.parseInt(effectiveMinutesInput.getText().toString());
        String expirationTime = String.format("%02d:%02d", hours, minutes);
        CommonAddress address = getCurrentAddressInfo();
        String body = HelperManager.buildHelpRequestBody(this.titleText.getText().toString(), getFormState().audioFiles,
                getFormState().imageFileNames, address, isAddressInvisible);
        int entityId = 0;
        if (AppSession.getInstance().getEntity() != null) {
            entityId = AppSession.getInstance().getEntity().getEntity_id();
        }
        helpRequestManager.createHelper(entityId, Integer.parseInt(this.categoryAdapter.getSelectedTile().userName), body,
                this.titleText.getText().toString(), coinsPrizeInput.getText().toString(), expirationTime,
                new WeakReference<HttpDataManager.HttpCallback>(HelpAndAnswerActivity.this));
    }

    /**
     * Starts the upload of the first clip not yet marked uploaded and returns. onSuccess marks
     * that clip and calls this method again, so clips upload one after another. When none are
     * left, the chain continues with the images, or submits if uploadedImageCount already equals
     * the image count (including zero images).
     */
    private void uploadNextAudio() {
        for (int i = 0; i < getFormState().audioFiles.size(); i++) {
            if (getFormState().audioFiles.get(i).uploaded == false) {
                getFormState().mCurrentUploadAudioFileIndex = i;
                // The index is stored before the task starts, because both AudioUploadTask and
                // onSuccess read it from FormState to find the clip.
                new AudioUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }

        // all audio uploaded: submit, or continue with the photos
        if (uploadedImageCount == imageAdapter.getImageCount()) {
            Log.d(TAG2, "upload help");
            // Posted to the UI thread, so the submit or the first image upload starts there,
            // whichever thread delivered the callback.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (helpId == null) {
                        submitHelpRequest();
                    } else {
                        submitHelpAnswer();
                    }
                }
            });
        } else {

            this.runOnUiThread(new Runnable() {
                public void run() {
                    uploadNextImage();
                }
            });
        }
    }

    /**
     * Uploads the image at index uploadedImageCount, then raises the counter and records the
     * generated name before the result arrives. For example, with 2 images: the first call uploads
     * index 0 and sets the count to 1; onSuccess sees 1 < 2 and uploads index 1; the next
     * onSuccess sees 2 < 2 is false and submits.
     */
    private void uploadNextImage() {
        if (imageAdapter.getImageCount() > 0 && uploadedImageCount < imageAdapter.getImageCount()) {
            ImageInfo imageInfo = imageAdapter.getImage(uploadedImageCount);
            ImageUploadManager uploader = new ImageUploadManager(this, this);
            String photoFileName = ImageUtil.generateImageName(this.getOutputX() + "", this.getOutputY() + "", "jpg");
            uploadedImageCount++;
            getFormState().imageFileNames.add(photoFileName);
            uploader.uploadImage(imageInfo.imagePath, photoFileName);
        }
    }

    /**
     * Image upload error callback: takes back the counter and name of the failed image, then
     * returns to STATE_NULL and shows the message.
     */
    @Override
    public void onError(String tag, final String errorMessage, Object data) {
        Log.d(TAG2, "upload failed");
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The guard keeps the counter from going negative. Because the counter points back
                // at the failed image, a later publish resumes from it, and clips already marked
                // uploaded are skipped.
                if (uploadedImageCount > 0) {
                    uploadedImageCount--;
                    getFormState().imageFileNames.remove(getFormState().imageFileNames.size() - 1);
                }

                stateManager.setState(StateView.State.STATE_NULL);
                showAlert("", errorMessage);
            }
        });
    }

    /**
     * Audio upload finished: the clip is marked uploaded, and its name is replaced by the server
     * response string. That name is what the submit body will send. The chain then continues.
     */
    @Override
    public void onSuccess(FileUploader uploader, String resp, Object data) {
        Log.d(TAG2, "upload photos");
        SoundFileInfo info = getFormState().audioFiles.get(getFormState().mCurrentUploadAudioFileIndex);
        info.uploaded = true;
        info.currentSoundFileName = resp;
        uploadNextAudio();
    }

    /**
     * Image upload finished: if more images remain, the next one starts on the UI thread;
     * otherwise the request or answer is submitted.
     */
    @Override
    public void onSuccess(String tag, Object data) {
        Log.d(TAG2, "upload photos");
        if (uploadedImageCount < imageAdapter.getImageCount()) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    uploadNextImage();
                }
            });
        } else {
            Log.d(TAG2, "upload help");
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (helpId == null) {
                        submitHelpRequest();
                    } else {
                        submitHelpAnswer();
                    }
                }
            });
        }
    }

    @Override
    public void onStart(Object data) {

    }

    @Override
    public void onProgress(int soFarBytes, int totalBytes, Object data) {

    }

    /**
     * Audio upload failed: the state view returns to idle, so publish can be retried. The clip
     * stays marked not uploaded, so uploadNextAudio picks it up again.
     */
    @Override
    public void onError(FileUploader uploader, String tag, final String errorMessage, Object data) {
        this.runOnUiThread(new Runnable() {
            public void run() {

                stateManager.setState(StateView.State.STATE_NULL);
                showAlert("", errorMessage);
            }
        });
    }

    @Override
    public void onStart(FileUploader uploader, Object data) {

    }

    @Override
    public void onProgress(FileUploader uploader, int soFarBytes, int totalBytes, Object data) {

    }

    /**
     * Binds one clip row. The label shows the whole seconds followed by a quote mark. The row
     * width grows with the duration, up to the recording layout's width minus 80dp, and never
     * drops below 130dp.
     */
    public class AudioItemViewHolder {
        SoundFilePlayerView playerView;

        public AudioItemViewHolder(View view) {
            this.playerView = (SoundFilePlayerView) view.findViewById(R.id.sound_player_view);
        }

        public void bind(final SoundFileInfo info, final int position) {

            int duration = info.duration;
            String durationText = "" + duration;
            Log.i(TAG2, "duration: " + durationText);
            playerView.soundButton.setText(durationText + "\"");
            float scale = DensityUtil.getDensity(HelpAndAnswerActivity.this);
            int width = HelpAndAnswerActivity.this.recordingLayout.getWidth() - (int) (80 * scale);
            Log.i(TAG2, "maxWidth: " + width);
            int minWidth = (int) (130 * scale);
            // the player grows with the duration up to 40
            if (duration <= 40) {
                int c = width * duration;
                width = c / 40;
            }
            Log.i(TAG2, "width: " + width);
            if (width < 130 * scale) {
                width = (int) (130 * scale);
            }

            ViewGroup.LayoutParams params = playerView.getLayoutParams();
            params.width = width;
            playerView.setLayoutParams(params);

            // Shows a yes/no list: item 0 deletes the clip at this row's position, and any other
            // choice just closes the dialog.
            playerView.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final String[] items = new String[] { getString(R.string.yes),
                            getString(R.string.no) };
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(HelpAndAnswerActivity.this,
                            R.layout.pick_image_dialog_item, items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                            HelpAndAnswerActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                    builder.setTitle(getString(R.string.delete));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                deleteAudioFile(position);
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Tapping while any clip is playing stops it; otherwise this row's file starts
            // playing.
            playerView.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().stop();
                    } else {
                        playerView.play(info.currentSoundFilePath);
                    }
                }
            });
        }
    }

    /**
     * Runs the clip upload on a pool thread. It reads the clip at mCurrentUploadAudioFileIndex,
     * and results come back through the FileUploader listener overloads of the activity.
     */
    private class AudioUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            getFormState().mTempSoundFilePath = ImageUtil.generateImageName("", "", "spx");

            SoundFileInfo info = getFormState().audioFiles.get(getFormState().mCurrentUploadAudioFileIndex);
            FileUploader uploader = new FileUploader(info.currentSoundFilePath, info.currentSoundFileName,
                    com.wn.wnbase.managers.HttpDataManager.host("http://files.example") + "/app/apiv1/audio/upload", HelpAndAnswerActivity.this);
            uploader.upload(this, "audio", "audio/spx");
            return null;
        }
    }

    /**
     * Form state held by the base activity's persistence mechanism, alongside the base picker
     * state.
     */
    protected static class FormState extends BaseImagePickingActivity.PickerState {
        /**
         * Index into audioFiles of the clip currently uploading, set by uploadNextAudio and read
         * by AudioUploadTask and onSuccess.
         */
        private int mCurrentUploadAudioFileIndex;
        /**
         * Temporary file path of the clip being recorded; cleared when a clip is discarded as too
         * short.
         */
        private String mTempSoundFilePath;
        /**
         * Generated name that becomes the clip's upload name when the clip is kept.
         */
        private String mTempSoundFileName;
        /**
         * Names given to images in upload order. It grows in uploadNextImage and loses its last
         * entry when an image upload fails.
         */
        private ArrayList<String> imageFileNames;
        /**
         * Recorded clips. startRecording refuses a new recording while this list is non-empty.
         */
        private ArrayList<SoundFileInfo> audioFiles;
    }

    /**
     * Reads FormState.audioFiles directly. The code sets the adapter on the list view again after
     * each change to the list instead of notifying it.
     */
    public class AudioFileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getFormState().audioFiles.size();
        }
        @Override
        public Object getItem(int position) {
            return getFormState().audioFiles.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            AudioItemViewHolder holder = null;
            // Inflates a row only when there is no view to reuse, and keeps its holder in the tag
            // so a reused view skips the findViewById lookup.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.audio_file_list_item, null);
                holder = new AudioItemViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (AudioItemViewHolder) view.getTag();
            }

            holder.bind(getFormState().audioFiles.get(position), position);
            return view;
        }
    }
}
