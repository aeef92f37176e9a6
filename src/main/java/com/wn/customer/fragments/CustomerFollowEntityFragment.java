/*
 * Shows the signed-in account's followed entities in a list and lets the user open an entity's
 * page, start a chat with it, or unfollow several at once. The list is read from the local follow
 * and entity tables on a background task. On first load it is then brought up to date with the
 * server in rounds: each round asks for changes newer than the latest stored version, saves them
 * and asks again, until an empty reply triggers a final reload from the database. Server replies
 * come back through the HttpCallback methods, and a string key routes each one to the unfollow or
 * sync handler. List data, delete flags and the first-load flag live in a FollowState object, so
 * they can be restored without a reload.
 */
package com.wn.customer.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;

import customer.account.AppSession;
import customer.account.AvatarResponse;
import customer.database.ChatSessionDao;
import customer.database.EntityDao;
import customer.database.FollowAdapter;
import customer.entity.AccountFollow;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import customer.entity.FollowListResponse;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class CustomerFollowEntityFragment extends BaseFragment
        implements AdapterView.OnItemClickListener,HttpDataManager.HttpCallback {
  /**
   * Shared image loader and options used by every row holder to show avatars; the placeholder
   * drawable is shown while loading and for an empty URI.
   */
  protected ImageLoader imageLoader;
  protected DisplayImageOptions displayOptions;
  /**
   * Mode taken from the launching intent's "function" extra; "create_new_chat_session" makes a row
   * tap open a chat instead of the entity page.
   */
  private String function="default";
  private static int REQUEST_ENTITY = 1000;
  /**
   * Set once a sync round has saved rows, so that a DataChange event is posted only when the
   * server actually delivered data.
   */
  private boolean needsSync;
  private EntityAdapter entityAdapter;
  private EntityManager requestManager;
  /**
   * The running load or save task, kept so onPause can cancel it; each task clears it when it
   * finishes.
   */
  AsyncTask currentTask;
  private ListView entityListView;
  private StateView stateView;
  /**
   * When true, rows show select boxes, taps are ignored and the delete panel is visible.
   */
  private boolean editMode;
  private LinearLayout deletePanel;
  private AvatarManager downloadManager;

  /**
   * Cast is valid because createState is what supplies the state object for this fragment.
   */
  public FollowState getState() {
    return (FollowState) getFragmentState();
  }

  @Override
  protected FollowState createState() {
    return new FollowState();
  }


  /**
   * Sets up the managers, the image options and the call mode. firstLoad is set only on a fresh
   * start, which is what later triggers the server sync after the first database load.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActivity().setTitle("我的关注");
    requestManager = new EntityManager(getManagerContext());
    setHasOptionsMenu(true);
    downloadManager = new AvatarManager(getManagerContext());
    imageLoader = ImageLoader.getInstance();
    displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.emptydate)
            .showImageForEmptyUri(R.drawable.emptydate)
            .cacheInMemory(true).cacheOnDisk(true)
            .build();
    Intent args=mActivity.getIntent();
    if(savedInstanceState==null){
      getState().firstLoad = true;
    }
    // Without the extra the mode stays "default", so taps open the entity detail page.
    if(args.getStringExtra("function")!=null){
      function = args.getStringExtra("function");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.page_follow_entities_form, container, false);
    initViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // After a restore with a list already in state, the adapter is rebuilt from it and no database
    // read or sync happens; otherwise the database load starts, and on a fresh start it is
    // followed by a sync.
    if (savedInstanceState != null && getState().entityList != null) {
      // need to restored the list
      entityAdapter = new EntityAdapter(getState().entityList);
      entityListView.setAdapter(entityAdapter);
      entityListView.setOnItemClickListener(this);
    } else {
      // get the list from db and start to sync
      loadEntities();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs when returning from the entity page opened in onItemClick, which stored the tapped
    // entity in mCurrentEntityInfo.
    if (requestCode == REQUEST_ENTITY && getState().mCurrentEntityInfo != null) {
      int localId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
      AccountFollow follow =
              FollowAdapter.getInstance().getFollow(localId,
                      getState().mCurrentEntityInfo.mEntityId);
      // The entity may have been unfollowed on its page, so the local follow record is checked
      // again; a missing record or any status other than 1 counts as no longer followed.
      if (follow == null || follow.followStatus != 1) {
        // The row is removed at the same index from both lists, which relies on entityList and
        // followedEntityList being index-aligned as built by LoadFollowedTask.
        for (int i = getState().entityList.size() - 1; i >= 0; i--) {
          if (getState().entityList.get(i).mEntityId == getState().mCurrentEntityInfo.mEntityId) {
            // need to remove from the list
            getState().entityList.remove(i);
            getState().followedEntityList.remove(i);
            break;
          }
        }
        getState().mCurrentEntityInfo = null;
        entityAdapter.notifyDataSetChanged();
      } else {
        getState().mCurrentEntityInfo = null;
      }
    }
  }

  /**
   * The cancel button leaves edit mode; the delete button asks for confirmation before removing
   * the selected rows.
   */
  private void initViews(View view) {
    // setup ui
    RelativeLayout container = (RelativeLayout) view.findViewById(R.id.container_view);
    entityListView = (ListView) view.findViewById(R.id.follow_entities_list);
    deletePanel = (LinearLayout) view.findViewById(R.id.delete_buttons_panel);
    stateView = new StateView(mActivity, container);
    TextView inputButton = (TextView) view.findViewById(R.id.cancel_button);
    inputButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setEditMode(false);
      }
    });
    TextView saveButton = (TextView) view.findViewById(R.id.delete_button);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showDeleteConfirm();
      }
    });
  }

  /**
   * Entering edit mode always allocates a fresh all-false flag array sized to the list, so earlier
   * selections are dropped and bind can read a flag for every row.
   */
  private void setEditMode(boolean editMode) {
    this.editMode = editMode;
    if (this.editMode) {
      deletePanel.setVisibility(View.VISIBLE);
    } else {
      deletePanel.setVisibility(View.GONE);
    }
    if (editMode && getState().entityList != null) {
      getState().dataSelectedForDeleteFlagList = new boolean[getState().entityList.size()];
    }
    if (entityAdapter != null) {
      entityAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Only the positive button acts; the negative button just dismisses the dialog.
   */
  private void showDeleteConfirm() {
    AlertDialog.Builder builder = new AlertDialog.Builder(
            new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog));
    builder.setTitle(getString(R.string.confirm));
    builder.setMessage(getString(R.string.delete_confirm));
    builder.setPositiveButton(getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
              }
            }).setNegativeButton(getString(R.string.no),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            });
    builder.create().show();
  }

  /**
   * Index of the row whose unfollow request is in flight, read back by onUnfollowResult to clear
   * its flag.
   */
  private int deletePosition;

  /**
   * Deletes one selected row per server call and chains through the rest. With flags [false, true,
   * true]: index 1 is unfollowed, its flag is cleared on success, this method runs again and picks
   * index 2, and the next pass finds none and starts a sync.
   */
  private void deleteSelected() {
    deletePosition = -1;
    for (int i = 0; i < getState().dataSelectedForDeleteFlagList.length; i++) {
      if (getState().dataSelectedForDeleteFlagList[i]) {
        deletePosition = i;
        break;
      }
    }
    // No selection left means every unfollow has succeeded, so a server sync refreshes the local
    // tables and then the list.
    if (deletePosition < 0) {
      syncFollowedEntities();
    } else {
      EntityDetail detail = getState().entityList.get(deletePosition);
      requestManager.unfollowEntity(detail.mEntityId,
              new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * Use these load method to get data from db.
   */
  public void loadEntities() {
    // Shows the loading state and reads the account's follows on the thread pool executor; the
    // task's result replaces the list in onLoadFinished.
    stateView.setState(StateView.State.STATE_LOADING);
    AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
    LoadFollowedTask task = new LoadFollowedTask();
    currentTask = task;
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{accountInfo.getAccountId()});
  }

  /**
   * Click on the item to start entity detail page.
   */
  @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Taps are ignored in edit mode, where only the select boxes react.
    if (!editMode) {
      // In chat mode an existing session opens straight away and a missing one needs confirmation
      // first.
      EntityDetail detail = getState().entityList.get(position);
      //点击聊天关注的entity
      if(function.equalsIgnoreCase("create_new_chat_session")){
        if(hasChatSession(position)){
          startChat(position);
        }else{
          confirmCreateChat(position);
        }
      }else {
        // The tapped entity is remembered so onActivityResult can drop it if it was unfollowed on
        // the detail page.
        Intent intent = new Intent(mActivity, CustomerEntityActivity.class);
        intent.putExtra("entity_id", detail.mEntityId);
        getState().mCurrentEntityInfo = detail;
        getActivity().startActivityForResult(intent, REQUEST_ENTITY);
      }
    }
  }

  /**
   * A session is looked up by local account id, the entity's account id and the entity id; with no
   * signed-in account the answer is false.
   */
  private boolean hasChatSession(int position) {
    EntityDetail followedEntity = getState().entityList.get(position);
    AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
    if (accountInfo != null) {
      return XMPPChatManager.getInstance()
              .getSession(NumberUtils.toInt(accountInfo.getAccountId()),
                      followedEntity.mAccountId, followedEntity.mEntityId) != null;
    } else {
      return false;
    }
  }

  /**
   * Turns on auto-connect for the conversation, opens the chat screen with both account ids, the
   * entity id and its name, then finishes the host activity so back does not return to this list.
   */
  private void startChat(int position) {
    EntityDetail followedEntity = getState().entityList.get(position);

    AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
    if (accountInfo != null) {
      XMPPChatManager.getInstance()
              .enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),
                      followedEntity.mAccountId, followedEntity.mEntityId);
      Intent intent2 = new Intent(mActivity, ChattingActivity.class);
      intent2.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
      intent2.putExtra("remote_account_id", followedEntity.mAccountId);
      intent2.putExtra("entity_id", followedEntity.mEntityId);
      intent2.putExtra("remote_name", followedEntity.mEntityName);
      startActivity(intent2);
      mActivity.finish();
    }
  }

  /**
   * On confirmation this does the same as startChat for the tapped row; with no signed-in account
   * nothing happens.
   */
  private void confirmCreateChat(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(
            new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog));
    builder.setTitle(getString(R.string.confirm));
    builder.setMessage(getString(R.string.create_chat_session_confirm));
    builder.setPositiveButton(getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                EntityDetail followedEntity = getState().entityList.get(position);

                AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
                if (accountInfo != null) {
                  XMPPChatManager.getInstance()
                      .enableAutoConnect(Integer.parseInt(accountInfo.getAccountId()),
                          followedEntity.mAccountId, followedEntity.mEntityId);
                  Intent intent2 = new Intent(mActivity, ChattingActivity.class);
                  intent2.putExtra("local_account_id", Integer.parseInt(accountInfo.getAccountId()));
                  intent2.putExtra("remote_account_id", followedEntity.mAccountId);
                  intent2.putExtra("entity_id", followedEntity.mEntityId);
                  intent2.putExtra("remote_name", followedEntity.mEntityName);
                  startActivity(intent2);
                  mActivity.finish();
                }
              }
            }).setNegativeButton(getString(R.string.no),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

              }
            });
    builder.create().show();
  }

  //----------------------------------------------------------------------------
  @Override public void onPause() {
    super.onPause();
    // Cancelling stops the database or save loop at its next isCancelled check; the loading state
    // is cleared because no callback will clear it.
    if (currentTask != null) {
      currentTask.cancel(true);
    }
    currentTask = null;
    stateView.setState(StateView.State.STATE_NULL);
  }

  @Override
  public void onStart2(String function) {
    // Callbacks can arrive after the fragment is gone, so nothing touches views unless isAlive is
    // true.
    if (!isAlive()) {
      return;
    }
    Log.d("FollowEntitiesActivity", "didStartRequest " + function);
    stateView.setState(StateView.State.STATE_LOADING);
  }

  @Override
  public void onComplete(String function, Boolean success, String message, Object addition) {
    if (!isAlive()) {
      return;
    }
    stateView.setState(StateView.State.STATE_NULL);
    Log.d("FollowEntitiesActivity", "didFinish " + function + addition);
    // The function key tells which request finished; other keys are logged and otherwise ignored.
    if(function.equalsIgnoreCase(EntityManager.unfollowEntityKey)){
      onUnfollowResult(success, addition);
    }else if(function.equalsIgnoreCase(EntityManager.queryFollowEntityKey)){
      onSyncResult(success, addition);
    }
  }

  /**
   * A failure shows the status code and is passed on as an unsuccessful result, so the same
   * recovery paths run as for a failed completion.
   */
  @Override public void onError(String function,int status) {
    if (!isAlive()) {
      return;
    }
    Log.d("FollowEntitiesActivity", "didFailRequest " + function+" code = "+status);
    stateView.setState(StateView.State.STATE_NULL);
    showAlert(getString(R.string.server_error) + ", code:" + status);
    if(function.equalsIgnoreCase(EntityManager.unfollowEntityKey)){
      onUnfollowResult(false, null);
    }else if(function.equalsIgnoreCase(EntityManager.queryFollowEntityKey)){
      onSyncResult(false, null);
    }
  }

  private void onUnfollowResult(boolean success, Object result) {
    if (success) {
      // Clearing the finished row's flag before calling deleteSelected again moves the scan on to
      // the next selected row.
      getState().dataSelectedForDeleteFlagList[deletePosition] = false;
      deleteSelected();
      Log.d("FollowEntitiesActivity", "Unfollow entity success, start to sync");
    } else {
      showAlert(getResources().getString(R.string.error_unfollow_entity));
    }
  }

  /**
   * Sends the highest follow version stored for the account, as a string, so the server returns
   * only newer follow records.
   */
  private void syncFollowedEntities() {
    stateView.setState(StateView.State.STATE_LOADING);
    int latestVersion = FollowAdapter.getInstance()
        .getLatestVersionNo(AppSession.getInstance().getAccountInfo().getAccountId());
    requestManager.queryFollowEntities(latestVersion + "",
        new WeakReference<HttpDataManager.HttpCallback>(this));
  }

  /**
   * Failure reloads from the database except on the first load, where the list was just loaded,
   * then clears firstLoad. A non-empty reply is saved and followed by another round. An empty
   * reply ends syncing and reloads the list.
   */
  private void onSyncResult(boolean success, Object result) {

    if (!success) {
      showAlert(getResources().getString(R.string.sync_with_server_failure));
      // didn't get any result from server
      if (!getState().firstLoad) {
        loadEntities();
      }
      getState().firstLoad = false;
    } else {
      FollowListResponse responseData = (FollowListResponse) result;
      // A null or empty list means the local tables are current.
      if (responseData.followEntities != null && responseData.followEntities.size() > 0) {
        Log.d("FollowEntitiesActivity", "Sync with server and get data, start to save data");
        // start to save data
        stateView.setState(StateView.State.STATE_LOADING);
        SaveEntitiesTask task = new SaveEntitiesTask();
        currentTask = task;
        task.execute(new FollowListResponse[]{responseData});
      } else {
        Log.d("FollowEntitiesActivity", "Sync with server finish");
        // A DataChange(2, 2) event is posted once per sync that saved data, then the flag is
        // reset.
        if (needsSync) {
          WNBaseApplication app = WNBaseApplication.getInstance();
          app.postEvent(new DataChange(2, 2));
          needsSync = false;
        }
        // Clearing firstLoad before reloading stops applyLoaded from starting another sync, which
        // would otherwise loop.
        getState().firstLoad = false;
        // reload
        loadEntities();
      }
    }
  }

  /**
   * Load local db data in background
   */
  private class LoadFollowedTask extends AsyncTask<String, Void, ArrayList[]> {
    // get entity detail from db, and sort out follow info
    @Override
    protected ArrayList[] doInBackground(String... params) {
      // Load follwed entities
      int localAccountId = Integer.parseInt(params[0]);
      // Result slot 0 holds the entity details and slot 1 the follow records, index-aligned; both
      // lists are returned even when empty.
      ArrayList<EntityDetail> entities = new ArrayList<EntityDetail>();

      ArrayList<AccountFollow> follows =
        FollowAdapter.getInstance().getFollowingList(localAccountId);
      if (follows != null && follows.size() > 0) {
        //创建新的聊天
        if(function.equalsIgnoreCase("create_new_chat_session")){
          ChatSessionDao.getInstance().getSessionsByAccount(localAccountId);
          HashSet<String> sessionIdsSet = new HashSet<String>();
          for(int i = follows.size()-1;i>=0;i--){
            if(sessionIdsSet.contains(""+follows.get(i).entityId)){
              follows.remove(i);
            }
          }
        }

        // Each follow record is paired with its stored entity detail, marked as followed.
        for (int i = 0; i < follows.size(); i++) {
          // Returning null signals cancellation to onLoadFinished, which then leaves the current
          // list untouched.
          if (isCancelled()) {
            return null;
          }
          int entityId = follows.get(i).entityId;
          EntityDetail entity = EntityDao.getInstance().getEntity(entityId);
          entity.mFollowed = true;
          entities.add(entity);
        }
        ArrayList[] result = new ArrayList[2];
        result[0] = entities;
        result[1] = follows;
        Log.d("FollowEntitiesActivity", "Load followed entity " + entities.size());
        return result;
      } else {
        Log.d("FollowEntitiesActivity", "Load followd entity was empty");
        ArrayList[] result = new ArrayList[2];
        result[0] = entities;
        result[1] = follows;
        return result;
      }
    }

    /**
     * Runs on the UI thread, so the state and the adapter can be replaced here.
     */
    protected void onPostExecute(ArrayList[] result) {
      super.onPostExecute(result);
      onLoadFinished(result);
    }

    protected void onLoadFinished(ArrayList[] result) {
      stateView.setState(StateView.State.STATE_NULL);
      if (result == null) {
        currentTask = null;
      } else {
        Log.d("FollowEntitiesActivity", "Load entities finish");
        currentTask = null;
        applyLoaded(result);
      }
    }

    /**
     * Replaces the list and adapter with the loaded data, then starts a server sync only when this
     * is the first load.
     */
    private void applyLoaded(ArrayList[] result) {
      getState().entityList = result[0];
      getState().followedEntityList = result[1];
      entityAdapter = new EntityAdapter(getState().entityList);
      entityListView.setAdapter(entityAdapter);
      entityListView.setOnItemClickListener(CustomerFollowEntityFragment.this);
      if (getState().firstLoad) {
        syncFollowedEntities();
      }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
      onProgress(values);
    }

    protected void onProgress(Void... values) {
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  /**
   * Writes one page of server follow data into the local tables in the background, then starts the
   * next sync round.
   */
  private class SaveEntitiesTask extends AsyncTask<FollowListResponse, Void, FollowListResponse> {

    @Override protected FollowListResponse doInBackground(FollowListResponse... responseData) {
      return saveInBackground(responseData);
    }

    @Override protected void onPostExecute(FollowListResponse result) {
      onSaveFinished(result);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
      onProgress(values);
    }

    /**
     * Follow record i and entity info i are saved as a pair, so entityInfos must have at least as
     * many items as followEntities.
     */
    protected FollowListResponse saveInBackground(FollowListResponse... responseData) {
      FollowAdapter adapter = FollowAdapter.getInstance();
      EntityDao entityAdapter = EntityDao.getInstance();
      if (responseData[0] != null) {
        int size = responseData[0].followEntities.size();
        for (int i = 0; i < size; i++) {
          if (isCancelled()) {
            Log.d("FollowEntitiesActivity", "Save data was cancelled");
            return null;
          }
          adapter.saveFollow(responseData[0].followEntities.get(i));
          entityAdapter.save(responseData[0].entityInfos.get(i));
        }
        // Marks that data changed so the end of syncing posts a DataChange event.
        if (size > 0) {
          needsSync = true;
        }
        return responseData[0];
      } else {
        return null;
      }
    }

    /**
     * A null result means cancellation or no response data: the list is reloaded unless this is
     * the first load, and firstLoad ends. Otherwise another sync runs with the newer stored
     * version, and this repeats until the server returns nothing.
     */
    protected void onSaveFinished(FollowListResponse result) {
      super.onPostExecute(result);
      stateView.setState(StateView.State.STATE_NULL);
      if (result == null) {
        // error, return
        currentTask = null;
        if (!getState().firstLoad) {
          loadEntities();
        }
        getState().firstLoad = false;
      } else {
        // sync again to check more data
        Log.d("FollowEntitiesActivity", "Save data was finish, to get more sync data");
        currentTask = null;
        syncFollowedEntities();
      }
    }

    protected void onProgress(Void... values) {
    }
  }

  /**
   * Adapter over the loaded entity list; item ids are simply the positions.
   */
  public class EntityAdapter extends BaseAdapter {
    private ArrayList<EntityDetail> entities;
    private LayoutInflater inflater;

    public EntityAdapter(ArrayList<EntityDetail> entities) {
      this.entities = entities;
      inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public int getCount() {
      return entities.size();
    }

    @Override public Object getItem(int position) {
      return entities.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    /**
     * Rows are recycled, so a reused view keeps its holder in the tag and is rebound to the new
     * position.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      EntityViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.followed_entity_item, null);
        holder = new EntityViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (EntityViewHolder) convertView.getTag();
      }
      // Binding reads from the state's list, the same list this adapter was built with in
      // applyLoaded and onActivityCreated.
      holder.bind(getState().entityList.get(position), position);
      return convertView;
    }
  }

  /**
   * Holds one row's views and also receives the avatar download callback for the entity last bound
   * to that row.
   */
  class EntityViewHolder implements HttpDataManager.HttpCallback {
    public ImageView avatarView;
    public TextView titleView;
    public TextView addressView;
    private ImageView selectBox;
    private int position;
    private String avatarUrl;

    EntityViewHolder(View v) {
      avatarView = (ImageView) v.findViewById(R.id.item_img);
      titleView = (TextView) v.findViewById(R.id.item_title);
      addressView = (TextView) v.findViewById(R.id.address);
      selectBox = (ImageView) v.findViewById(R.id.select_input_box);
    }

    /**
     * The select box shows only in edit mode, where the flag array exists; the avatar download is
     * requested again on every bind.
     */
    public void bind(EntityDetail detail, final int position) {
      if (editMode) {
        selectBox.setVisibility(View.VISIBLE);
        updateSelectBox();
      } else {
        selectBox.setVisibility(View.GONE);
      }
      titleView.setText(detail.mEntityName);
      // Stored so updateSelectBox reads the flag of the row currently bound to this recycled
      // holder.
      this.position = position;
      downloadManager.downloadAvatar("download_remote_avatar", detail.mEntityId,
              new WeakReference<HttpDataManager.HttpCallback>(this));
      addressView.setText(detail.mEntityAddress);
      // Toggles this row's delete flag and redraws the box right away, without refreshing the
      // whole list.
      selectBox.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          boolean flag = !getState().dataSelectedForDeleteFlagList[position];
          getState().dataSelectedForDeleteFlagList[position] = flag;
          updateSelectBox();
        }
      });
    }

    /**
     * Chooses the checked or unchecked box drawable from this row's delete flag.
     */
    private void updateSelectBox() {
      boolean flag = getState().dataSelectedForDeleteFlagList[position];
      if (flag) {
        selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
      } else {
        selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
      }
    }

    @Override public void onStart2(String function) {
    }

    /**
     * Only the avatar download key is handled; on failure the last stored URL, or null if none was
     * set, is passed to the image loader.
     */
    @Override
    public void onComplete(String function, Boolean success, String message, Object addition) {
      if (function.equalsIgnoreCase("download_remote_avatar")) {
        if (success) {
          if (addition instanceof AvatarResponse) {
            AvatarResponse remoteAvatar = (AvatarResponse) addition;
            // A parsed response carries the URL in its entity_avatar field.
            avatarUrl = remoteAvatar.entity_avatar;
          } else {
            // A raw string reply has its first character and last two characters cut off and its
            // backslashes removed before use as the URL.
            avatarUrl = (String) addition;
            avatarUrl =
                avatarUrl.substring(1, avatarUrl.length() - 2).replace("\\", "");
          }
        }
        imageLoader.displayImage(avatarUrl, avatarView, displayOptions);
      }
    }

    @Override public void onError(String function,int status) {

    }
  }

  /**
   * Screen data kept in the fragment state object, so it can be restored in onActivityCreated
   * instead of being reloaded.
   */
  private static class FollowState extends BaseFragment.FragmentState {
    private ArrayList<EntityDetail> entityList;
    /**
     * Follow records index-aligned with entityList; both are replaced together in applyLoaded and
     * trimmed together in onActivityResult.
     */
    private ArrayList<AccountFollow> followedEntityList = new ArrayList<>();
    //记录选中删除的数据
    public boolean[] dataSelectedForDeleteFlagList;
    /**
     * Entity whose detail page is open; it is cleared once the result is handled.
     */
    private EntityDetail mCurrentEntityInfo;
    /**
     * True from a fresh onCreate until the first sync ends; it decides whether a database load
     * should start a sync and whether a failed sync reloads.
     */
    private boolean firstLoad;
  }

  /**
   * The menu is cleared before the delete menu is inflated, so items are not added twice when the
   * menu is prepared again.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    // Inflate the menu; this adds items to the action bar if it is present.
    getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * The delete action toggles edit mode, and any other item is left for other handlers.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.action_delete:
      setEditMode(!editMode);
      return true;
      default:return false;
    }
  }
  //----------------------------------------------------------------------------
}
