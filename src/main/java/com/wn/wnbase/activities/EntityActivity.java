/*
 * Loads one entity's details by id and shows them in EntityInformationFragment, offering a chat
 * menu item once they are loaded. The entity id and the loaded EntityDetail live in an EntityState
 * supplied through createPersistence and read back through getPersistence. Queries go through
 * EntityManager with this activity as the HttpCallback. onStop cancels pending requests, and
 * onRestart queries again while no detail is held. Chat requires a login, and the detail's
 * accreditation value decides between an alert and opening ChattingActivity.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.wnbase.fragments.EntityInformationFragment;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.AppSession;
import customer.listener.OnCompleteListener;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class EntityActivity extends BaseActivity implements HttpDataManager.HttpCallback {

	protected StateView stateView;
	private EntityManager entityManager;

	/**
	 * The cast holds because createPersistence returns an EntityState.
	 */
	public EntityState getEntityState(){
		return (EntityState) this.getPersistence();
	}
	
	@Override
	protected ActivityPersistence createPersistence() {
		return new EntityState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entity);

		setTitle(getString(R.string.entity));

		initActionBar();
		// The intent is read only on a fresh start; a recreated activity takes the id from its
		// persistence object.
		if(savedInstanceState == null){
			Intent intent = getIntent();
			// A missing entity_id closes the screen and returns before the manager and StateView
			// are created.
			if (intent != null && intent.hasExtra("entity_id")) {
				getEntityState().mEntityID = intent.getIntExtra("entity_id", 0);

			} else {
				finish();
				return;
			}
		}

		this.entityManager = new EntityManager(getLifecycleTracker());

		stateView = new StateView(this,
				(FrameLayout) findViewById(R.id.root_view));
		// The entity is queried on a fresh start, or after recreation when no detail was kept.
		if (savedInstanceState == null || getEntityState().mEntityDetailInfo == null) {
			this.entityManager.queryEntity(getEntityState().mEntityID,new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}
	
	private void showEntityInfo(){
        EntityInformationFragment fragment = EntityInformationFragment.newInstance(getEntityState().mEntityDetailInfo,false);
        // The fragment receives the loaded detail and is placed in the window's content container
        // (android.R.id.content).
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,fragment).commit();
    }
	
	@Override
	public void onStart2(String requestKey) {

		Log.d("CustomerEntityActivity", "didStartRequest "
				+ requestKey);

		this.stateView.setState(StateView.State.STATE_LOADING);

	}

	@Override
	public void onComplete(String requestKey, Boolean success, String requestMsg,
			Object obj) {

		this.stateView.setState(StateView.State.STATE_NULL);

		Log.d("CustomerEntityActivity", "didFinish " + requestKey
				+obj);

		// Only the entity query response is handled; failure shows a toast. On success the detail
		// is stored and the menu is invalidated so onPrepareOptionsMenu can add the chat item.
		if (requestKey.equalsIgnoreCase(EntityManager.entityQueryWithIdKey)) {
			if (!success) {
				this.showToast(this
						.getString(R.string.load_entity_failure));

			} else {
				getEntityState().mEntityDetailInfo = (EntityDetail) obj;
				showEntityInfo();
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onError(String requestKey,int code) {
		Log.d("CustomerEntityActivity", "didFailRequest " + requestKey
				+ " code = " + code);
		
		this.stateView.setState(StateView.State.STATE_NULL);
		
		this.showToast(this.getString(R.string.server_error) + ", code:" + code);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each preparation, so the chat item appears only while
		// a detail is held.
		menu.clear();
		
		MenuInflater inflater = this.getMenuInflater();
		
		if(getEntityState().mEntityDetailInfo != null){
			inflater.inflate(R.menu.menu_chat, menu);
		}

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.action_chat) {

			// Without a login, startChat runs only after requireLogin reports completion.
			if (!AppSession.getInstance().hasLogined()) {
				this.requireLogin(new OnCompleteListener() {

					@Override
					public void onComplete() {
						startChat();
					}
				});

			} else {
				this.startChat();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void startChat(){
		
		AccountInfo info = AppSession.getInstance().getAccountInfo();
		if(info!=null){
			// An accreditation value of 0 shows a fixed notice instead of chatting. Otherwise
			// auto-connect is enabled for the local account, the entity's account and its entity
			// id, and the same ids and the entity name go to ChattingActivity.
			if (getEntityState().mEntityDetailInfo.mAccreditation == 0) {
				this.showAlert("温馨提示", "本店尚在建设中，不到之处敬请谅解!");
	
			} else {
	
				XMPPChatManager xmppChatManager = XMPPChatManager.getInstance();
				xmppChatManager.enableAutoConnect(Integer.parseInt(info.getAccountId()),
						getEntityState().mEntityDetailInfo.mAccountId, getEntityState().mEntityDetailInfo.mEntityId);
				Intent intent = new Intent(EntityActivity.this,
						ChattingActivity.class);
				intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
				intent.putExtra("remote_account_id", getEntityState().mEntityDetailInfo.mAccountId);
				intent.putExtra("entity_id", getEntityState().mEntityDetailInfo.mEntityId);
				intent.putExtra("remote_name", getEntityState().mEntityDetailInfo.mEntityName);
	
				this.startActivity(intent);
	
				EntityActivity.this.finish();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pending requests are cancelled whenever the screen stops, and the query is issued again
		// in onRestart if the details never arrived.
		entityManager.cancelAll();

	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The query is repeated only while no detail has arrived, matching the cancel in onStop.
		if (getEntityState().mEntityDetailInfo == null) {
			this.entityManager.queryEntity(getEntityState().mEntityID,new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}
	
	/**
	 * Holds the entity id from the intent and the loaded detail; the detail stays null until a
	 * query succeeds, and that null drives re-querying and the menu.
	 */
	private static class EntityState extends ActivityPersistence{
		
		private int mEntityID;

		private EntityDetail mEntityDetailInfo;
	}
}
