/*
 * Shows the members of the session's current entity as a list sorted by the first letter of each
 * name's pinyin, with a letter side bar to jump to a letter and a text box to filter. Each load
 * asks the server for a page of up to 10 members after lastMemberId. A non-empty page is saved to
 * the local store in the background, the cursor moves to the page's last id, and the next page is
 * requested. The chain ends on an empty page, and then every stored member is read back and shown.
 * allMembers holds the member objects, and sortModels holds one sort key per member that points
 * into allMembers by index. Tapping a row opens a chat (mode "create_new_chat_session", confirmed
 * first when no session exists) or the member's profile.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.wn.wnbase.widgets.sortlistview.CharacterParser;
import com.wn.wnbase.widgets.sortlistview.CityItem;
import com.wn.wnbase.widgets.sortlistview.ClearEditText;
import com.wn.wnbase.widgets.sortlistview.PinyinComparator;
import com.wn.wnbase.widgets.sortlistview.SideBar;

import customer.account.AppSession;
import customer.database.EntityMemberAdapter;
import customer.entity.AccountInfo;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.member.EntityMember;
import customer.member.EntityMembersResponse;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class EntityMemberActivity extends BaseActivity implements AdapterView.OnItemClickListener,
                                                                 HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener{
    private PullToRefreshListView listView;
    private MemberAdapter adapter;
    private StateView stateLayout;

    private EntityManager memberManager;
    private ImageLoader imageLoader;
    /**
     * Paging cursor sent with each query. onCreate sets it to the highest id already stored
     * locally, so only newer members are fetched. SaveMembersTask then moves it forward from its
     * background thread.
     */
    private int lastMemberId = 0;
    /**
     * The save or local-load task that is running; each task sets this back to null when it
     * finishes.
     */
    private AsyncTask currentTask;
    private DisplayImageOptions avatarOptions;

    private SideBar mSideBar;
    private TextView dialogText;

    /**
     * Null until the first local load. After that the same list object is cleared and refilled,
     * because the adapter keeps a reference to it.
     */
    private ArrayList<EntityMember> allMembers;
    /**
     * One CityItem per stored member, sorted with pinyinComparator; each item's index is the
     * position of its member in allMembers.
     */
    private ArrayList<CityItem> sortModels;
    private ClearEditText mClearEditText;
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;

    /**
     * Click mode, read from the "function" extra; any value other than "create_new_chat_session"
     * (case ignored) opens the profile.
     */
    private String function = "default";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_entity_members_list_form);

        initActionBar();
        setTitle(getString(R.string.entity_members));

        Intent intent = this.getIntent();

        if (intent.hasExtra("function")){
            function = intent.getStringExtra("function");
        }

        pinyinComparator = new PinyinComparator();
        characterParser = CharacterParser.getInstance();

        mSideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        mSideBar.setTextView(dialogText);

        imageLoader = ImageLoader.getInstance();
        // Avatar display: the default avatar while loading and for an empty URI, cached in memory
        // and on disk, drawn with rounded corners of radius 10.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        memberManager = new EntityManager(this.getLifecycleTracker());


        // Does nothing before the first local load creates the adapter; after that it scrolls to
        // the first row whose sort letter is the one touched.
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // For example, touching "B" passes the char 'B'; the result is the first row
                // sorted under B, or -1 when no row has that letter, and then the list stays where
                // it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.scrollToPosition(position);
                }

            }
        });
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        // Each change in the text filters the full sortModels again. Passing null as the member
        // list keeps the adapter's members and swaps only the visible rows.
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (adapter == null) {
                    return;
                }
                ArrayList<CityItem> filterDateList = filterMembers(s.toString());
                adapter.updateData(null, filterDateList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }



            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initListView();

        // Runs before onResume, whose loadMembers call needs this cursor.
        lastMemberId = EntityMemberAdapter.getInstance().getMaxEntityMemberId();
    }

    /**
     * An empty filter returns sortModels itself, sorted in place. Any other filter returns a new
     * list of the items whose name contains the text or whose pinyin starts with it, sorted the
     * same way. The caller must have built sortModels already.
     */
    private ArrayList<CityItem> filterMembers(String filterStr){
        ArrayList<CityItem> filterDateList = new ArrayList();
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = sortModels;
        } else {
            filterDateList.clear();
            for (CityItem memberItem : sortModels) {
                String name = memberItem.getName();
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.toPinyin(name)
                        .startsWith(filterStr.toString())) {
                    filterDateList.add(memberItem);
                }
            }
        }
        Collections.sort(filterDateList, pinyinComparator);
        return filterDateList;
    }

    private void initListView(){
        listView = (PullToRefreshListView)findViewById(R.id.entity_members_list);
        // Pulling up at the bottom of the list calls onRefresh, which asks the server for the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        // With this transcript mode the list scrolls to its bottom whenever the data changes.
        listView.getRefreshableView().setTranscriptMode(
                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.container_view);
        // The StateView draws the loading state over the container; loadMembers and the callbacks
        // switch it on and off.
        stateLayout = new StateView(this, layout);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView){
        // Only a pull on the members list starts a load.
        int id = refreshView.getId();
        if (id == R.id.entity_members_list){
            loadMembers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again on every resume, so members added while away are fetched and the list is
        // rebuilt.
        loadMembers();
    }

    @Override
    public void onStop() {
        super.onStop();
        stateLayout.setState(StateView.State.STATE_NULL);
    }

    private void loadMembers(){
        stateLayout.setState(StateView.State.STATE_LOADING);

        // No request is sent when the session has no entity. The 10 is the page size. The callback
        // is held weakly, so a pending request does not keep this activity alive.
        if (AppSession.getInstance().getEntity() != null){
            int entityId = AppSession.getInstance().getEntity().getEntity_id();
            memberManager.queryEntityMembers(entityId, lastMemberId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    // ItemListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The listener's position is one ahead of the adapter's row, so one is subtracted: tapping
        // the first member gives position 1, which is item 0.
        EntityMember member = (EntityMember)adapter.getItem(position - 1);

        if (function.equalsIgnoreCase("create_new_chat_session")){
            // Check if already have a chat session
            boolean chatSessionExists = this.hasChatSession(member);

            if (!chatSessionExists){
                showCreateChatDialog(member);
            }else{
                AccountInfo info = AppSession.getInstance().getAccountInfo();
                if (info != null){
                    // Opens chat session (local account, member account, entity 0), the same key
                    // hasChatSession looks up. RESULT_OK tells the caller a chat was opened, and
                    // finish removes this list from the back stack.
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(info.getAccountId()), member.entityMemberAccountID, 0);

                    this.setResult(RESULT_OK);
                    Intent intent = new Intent(EntityMemberActivity.this, ChattingActivity.class);

                    intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
                    intent.putExtra("remote_account_id", member.entityMemberAccountID);
                    intent.putExtra("entity_id", 0);
                    intent.putExtra("remote_name", member.entityMemberUserName);
                    startActivity(intent);
                    finish();
                }
            }
        }else{
            // Any other mode shows the member's profile, flagged as a member query.
            Intent intent = new Intent(EntityMemberActivity.this, CustomerProfileActivity.class);
            intent.putExtra("account_id", member.entityMemberAccountID);
            intent.putExtra("member_query", true);
            startActivity(intent);
        }
    }

    /**
     * True only when account info exists and the chat manager already holds a session for this
     * pair of accounts with entity 0.
     */
    private boolean hasChatSession(EntityMember member){
        AccountInfo info = AppSession.getInstance().getAccountInfo();
        if (info == null){
            return false;
        }


        int localAccountId = NumberUtils.parseInt(info.getAccountId());
        if (XMPPChatManager.getInstance().getSession(localAccountId, member.entityMemberAccountID, 0) != null){
            return true;
        }
        return false;
    }

    // HttpCallback
    @Override
    public void onStart2(String identifier){
        Log.d("EntityMemberActivity", "didStartRequest "+identifier);
    }

    @Override
    public void onComplete(String identifier, Boolean success, String rawResponse, Object data) {
        // The loading state and the pull indicator are cleared before the outcome is handled, so
        // every outcome ends them.
        stateLayout.setState(StateView.State.STATE_NULL);
        listView.onRefreshComplete();

        if (!success){
            this.showToastWithDuration(getString(R.string.load_members_failure), 1);
        }else {
            EntityMembersResponse response = (EntityMembersResponse) data;
            // A reply whose code is not "success" (case ignored) is treated as a failed load and
            // nothing is stored.
            if (!response.code.equalsIgnoreCase("success")){
                this.showToastWithDuration(getString(R.string.load_members_failure), 1);
            } else if (response.membersList.size() == 0){
                this.loadLocalMembers();
            }else{
                // A non-empty page is saved off the main thread; when the save finishes, the task
                // calls loadMembers again for the next page.
                SaveMembersTask task = new SaveMembersTask();
                currentTask = task;
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
                // serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            }
        }
    }

    public void loadLocalMembers(){
        LoadLocalMembersTask task = new LoadLocalMembersTask();
        currentTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Transport errors clear the same indicators as onComplete, but show the failure toast without
     * reading the local store.
     */
    @Override
    public void onError(String identifier, int errorCode){
        stateLayout.setState(StateView.State.STATE_NULL);
        listView.onRefreshComplete();
        this.showToastWithDuration(getString(R.string.load_members_failure), 1);
    }

    /**
     * Caches a row's avatar and name views. It is an inner class so that it can use avatarOptions
     * and the activity's resources.
     */
    class MemberViewHolder{
        ImageView avatarImage;
        TextView nameText;

        MemberViewHolder(View view){
            avatarImage = (ImageView)view.findViewById(R.id.avatar_image);
            nameText = (TextView)view.findViewById(R.id.user_name);
        }

        public void bind(EntityMember member, ImageLoader imageLoader){
            String avatar = member.entityMemberAvatar;
            // Without an avatar path the default image is set directly, which also replaces the
            // avatar left in a recycled row.
            if (avatar != null && !TextUtils.isEmpty(avatar)){
                imageLoader.displayImage(ImageUrlHelper.toFullUrl(avatar), avatarImage, avatarOptions);
            }else{
                Drawable drawable = getResources().getDrawable(R.drawable.default_hd_avatar);
                avatarImage.setImageDrawable(drawable);
            }

            // A null name sets empty text so that a recycled row does not keep the previous name.
            if (member.entityMemberUserName != null){
                nameText.setText(member.entityMemberUserName);
            }else{
                nameText.setText("");
            }
        }
    }

    /**
     * Rows follow the order of sortModels, which may be a filtered subset. Each row reaches its
     * member through the item's index, so every index must be valid for members.
     */
    public class MemberAdapter extends BaseAdapter{
        private ArrayList<EntityMember> members;
        private ArrayList<CityItem> sortModels;

        // Constructor
        public MemberAdapter(ArrayList<EntityMember> memberList, ArrayList<CityItem> sortModelsList){
            members = memberList;
            sortModels = sortModelsList;
        }

        @Override
        public int getCount(){
            // The count is the number of visible (filtered) rows, not the number of members.
            return sortModels.size();
        }

        @Override
        public Object getItem(int position){
            // For example, if row 0 holds an item with index 3, row 0 shows members.get(3).
            CityItem softItem = sortModels.get(position);
            return members.get(softItem.getIndex());
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            EntityMember member = (EntityMember)getItem(position);
            MemberViewHolder holder = null;

            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.entity_member_list_item, null);
                holder = new MemberViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (MemberViewHolder)convertView.getTag();
            }

            holder.bind(member, imageLoader);
            return convertView;
        }

        /**
         * Linear scan that compares the uppercased first char of each row's sort letter with the
         * section char code. toSortModel always gives a one-character letter ("A" to "Z" or "#"),
         * so charAt(0) has a character to read.
         */
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = sortModels.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * A null member list keeps the current members (the filter passes null). The visible rows
         * are always replaced and the list is redrawn.
         */
        public void updateData(ArrayList<EntityMember> memberList, ArrayList<CityItem> sortModelsList){
            if (memberList != null){
                this.members = memberList;
            }

            sortModels = sortModelsList;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a member's sort key. The sort letter is the uppercased first char of the name's
     * pinyin, or "#" for an empty name or a non-letter start. For example, a name whose pinyin
     * begins "li" gets "L", and one beginning with a digit gets "#". index records the member's
     * position in the source list.
     */
    private CityItem toSortModel(EntityMember entity, int index) {
        CityItem result = new CityItem();
        String userName = entity.entityMemberUserName == null ? "" : entity.entityMemberUserName;
        result.setName(userName);

        //汉字转换成拼音
        String pinyin = TextUtils.isEmpty(userName) ? "" : characterParser.toPinyin(userName);
        String firstLetter = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
        if(firstLetter.matches("[A-Z]")){
            result.setSortLetters(firstLetter.toUpperCase());
        }else{
            result.setSortLetters("#");
        }
        result.setIndex(index);

        return result;
    }

    /**
     * Saves one page in the background. Each member is stored and its id becomes lastMemberId, so
     * the page's last member sets the cursor for the next request.
     */
    private class SaveMembersTask extends AsyncTask<EntityMembersResponse, Void, Boolean>{
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onProgressUpdate(Void... progress){
            onProgress(progress);
        }

        @Override
        protected Boolean doInBackground(EntityMembersResponse... params){
            return saveMembers(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveFinished(result);
        }

        protected  void onProgress(Void... value){
        }

        protected Boolean saveMembers(EntityMembersResponse... params){
            int count = params[0].membersList.size();
            for (int i = 0; i < count; i++){
                EntityMember member = params[0].membersList.get(i);
                EntityMemberAdapter.getInstance().save(member);
                lastMemberId = member.entityMemberID;
            }

            // Cancellation is checked only after the loop, so a cancelled task still stores the
            // whole page.
            if (isCancelled()){
                Log.d("EntityMemberActivity", "Save data was cancelled");
                return false;
            }
            return true;
        }

        /**
         * On success it asks for the next page with the advanced cursor; the chain stops when the
         * server returns an empty page.
         */
        protected void onSaveFinished(Boolean result){
            super.onPostExecute(result);

            if (!result){
                currentTask = null;
            }else{
                Log.d("EntityMemberActivity", "Save data was finish, to get more sync data");
                currentTask = null;
                loadMembers();
            }
        }
    }

    /**
     * Reads every stored member off the main thread, then rebuilds the sort keys and the adapter
     * on the main thread.
     */
    private class LoadLocalMembersTask extends AsyncTask<Void, Void, ArrayList> {
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onProgressUpdate(Void... progress){
            onProgress(progress);
        }

        @Override
        protected ArrayList doInBackground(Void... params){
            return queryMembers(params);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            showMembers(result);
        }

        protected void onProgress(Void... value){
        }

        protected ArrayList queryMembers(Void... params){
            ArrayList<EntityMember> messages = EntityMemberAdapter.getInstance().getAllEntityMembers();
            return messages;
        }

        protected void showMembers(ArrayList<EntityMember> items) {
            super.onPostExecute(items);

            if (items == null){
                currentTask = null;
            }else{
                Log.d("EntityMemberActivity", "Load message finish. count = "+items.size());
                currentTask = null;
                refreshAdapter(items);
            }
        }

        /**
         * The first call creates allMembers, sortModels and the adapter. Later calls refill the
         * same list objects and hand them to the existing adapter. Both paths apply the current
         * filter text, so a reload keeps the user's filter.
         */
        private void refreshAdapter(ArrayList<EntityMember> members){
            stateLayout.setState(StateView.State.STATE_NULL);
            if (members != null) {

                String filterStr = mClearEditText.getText().toString().trim();

                if(allMembers == null){
                    allMembers = members;
                    sortModels = new ArrayList();
                    for(int i = 0; i < members.size(); i++){
                        CityItem sortModel = toSortModel(members.get(i), i);
                        sortModels.add(sortModel);
                    }

                    Collections.sort(sortModels, pinyinComparator);
                    ArrayList<CityItem> filterDateList = sortModels;
                    if (!TextUtils.isEmpty(filterStr)) {
                        filterDateList = filterMembers(filterStr);
                    }

                    adapter = new MemberAdapter(allMembers, filterDateList);
                    listView.setAdapter(adapter);
                }else{
                    // Both lists are cleared before being rebuilt so that the indexes in the new
                    // keys (0 to n-1) match the positions in allMembers after addAll.
                    allMembers.clear();
                    sortModels.clear();

                    for(int i = 0; i < members.size(); i++){
                        CityItem sortModel = toSortModel(members.get(i), i);
                        sortModels.add(sortModel);
                    }

                    Collections.sort(sortModels, pinyinComparator);
                    ArrayList<CityItem> filterDateList = sortModels;
                    if (!TextUtils.isEmpty(filterStr)) {
                        filterDateList = filterMembers(filterStr);
                    }

                    // Because allMembers was cleared, allMembers.get(i) is members.get(i), which
                    // is the member each key's index i points to.
                    allMembers.addAll(members);
                   adapter.updateData(allMembers, filterDateList);
                }
            }
        }
    }

    /**
     * Asks before starting a new chat. Yes opens the chat exactly as the existing-session path in
     * onItemClick does, and No only closes the dialog.
     */
    private void showCreateChatDialog(EntityMember member){
        ContextThemeWrapper cw = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog );
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);

        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.create_member_chat_session_confirm));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountInfo info = AppSession.getInstance().getAccountInfo();
                if (info != null){
                    XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(info.getAccountId()), member.entityMemberAccountID, 0);

                    setResult(RESULT_OK);
                    Intent intent = new Intent(EntityMemberActivity.this, ChattingActivity.class);

                    intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
                    intent.putExtra("remote_account_id", member.entityMemberAccountID);
                    intent.putExtra("entity_id", 0);
                    intent.putExtra("remote_name", member.entityMemberUserName);
                    startActivity(intent);
                    finish();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }
}
