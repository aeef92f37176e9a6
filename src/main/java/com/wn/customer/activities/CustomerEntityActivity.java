/*
 * Shows a merchant's information and offers a chat with it. The required entity_id extra is stored
 * in the persistence object, and EntityManager.queryEntity fetches the details. A successful reply
 * stores them, shows EntityInformationFragment and rebuilds the menu, which offers a chat action
 * only once details exist. Starting a chat asks for login first if needed, then either shows a
 * notice for an unaccredited shop or opens ChattingActivity and finishes. Requests are cancelled
 * in onStop, and onRestart repeats the query while details are missing.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.fragments.EntityInformationFragment;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.AppSession;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import customer.listener.OnCompleteListener;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerEntityActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Holds the entity id and the fetched details, which onCreate, onRestart and the chat code
     * read.
     */
    private static class EntityDetailState extends ActivityPersistence {
        private int mEntityID;
        private EntityDetail mEntityDetailInfo;
    }

    private EntityManager requestManager;
    protected StateView stateView;

    public EntityDetailState getDetailState() {
        return (EntityDetailState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new EntityDetailState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_entity);
        setTitle(getString(R.string.entity));
        initActionBar();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Without an entity_id extra there is nothing to load, so the activity closes.
            if (intent == null || !intent.hasExtra("entity_id")) {
                finish();
                return;
            }
            getDetailState().mEntityID = intent.getIntExtra("entity_id", 0);
        }

        requestManager = new EntityManager(getLifecycleTracker());

        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        // Queries on first creation, or after a recreation in which the details never arrived.
        if (savedInstanceState == null || getDetailState().mEntityDetailInfo == null) {
            requestManager.queryEntity(getDetailState().mEntityID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    // 显示商户信息
    private void showEntityInfo() {
        EntityInformationFragment fragment = EntityInformationFragment.newInstance(getDetailState().mEntityDetailInfo, false);
        // Replace means a repeated successful query swaps the fragment rather than stacking a
        // second one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onStart2(String requestId) {
        Log.d("CustomerEntityActivity", "didStartRequest " + requestId);
        this.stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String requestId, Boolean success, String error, Object object) {
        stateView.setState(StateView.State.STATE_NULL);

        Log.d("CustomerEntityActivity", "didFinish " + requestId + object);

        // Only the entity query is handled; the loading state above is cleared for any id.
        if (requestId.equalsIgnoreCase(EntityManager.entityQueryWithIdKey)) {
            if (!success) {
                if (error != null) {
                    showToast(error);
                } else {
                    showToast(getString(R.string.load_entity_failure));
                }
            } else {
                // Stored before the menu is invalidated, so onPrepareOptionsMenu sees the details
                // and shows the chat action.
                getDetailState().mEntityDetailInfo = (EntityDetail) object;
                showEntityInfo();
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onError(String requestId, int error) {
        Log.d("CustomerEntityActivity", "didFailRequest " + requestId + " code = " + error);
        this.stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + error);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each prepare, so the chat action is absent until the
        // details are loaded.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        if (getDetailState().mEntityDetailInfo != null) {
            inflater.inflate(R.menu.menu_chat, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() ==  R.id.action_chat) {
            // A guest is asked to log in first. startChat runs from the completion callback once
            // login finishes.
            if (!AppSession.getInstance().hasLogined()) {
                requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        startChat();
                    }
                });
            }
            else {
                startChat();
           }
       }
       else {
           result = super.onOptionsItemSelected(item);
       }

        return result;
    }

    /**
     * Does nothing when no account info is present.
     */
    private void startChat() {
        AccountInfo useraccountinfo = AppSession.getInstance().getAccountInfo();


        if (useraccountinfo != null) {
            // An accreditation of 0 shows a notice instead of opening a chat.
            if (getDetailState().mEntityDetailInfo.mAccreditation==0){


                showAlert("温馨提示", "本店尚在建设中，不到之处敬请谅解!");
            }else {
                // The local account id is stored as a string and parsed with Integer.parseInt,
                // which throws NumberFormatException if it is not numeric.
                XMPPChatManager.getInstance().enableAutoConnect(Integer.parseInt(useraccountinfo.getAccountId()), getDetailState().mEntityDetailInfo.mAccountId, getDetailState().mEntityDetailInfo.mEntityId);

                Intent chattingintent = new Intent(this, ChattingActivity.class);
                chattingintent.putExtra("local_account_id", Integer.parseInt(useraccountinfo.getAccountId()));
                chattingintent.putExtra("remote_account_id", getDetailState().mEntityDetailInfo.mAccountId);
                chattingintent.putExtra("entity_id", getDetailState().mEntityDetailInfo.mEntityId);
                chattingintent.putExtra("remote_name", getDetailState().mEntityDetailInfo.mEntityName);
                startActivity(chattingintent);
                // Finishes so that going back from the chat does not return to this screen.
                finish();
            }
        }
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        // The query is cancelled in onStop, so it is issued again if the details never arrived.
        if (getDetailState().mEntityDetailInfo == null) {
            requestManager.queryEntity(getDetailState().mEntityID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onRestart, which repeats the query if the details were never received.
        requestManager.cancelRequests();
    }
}
