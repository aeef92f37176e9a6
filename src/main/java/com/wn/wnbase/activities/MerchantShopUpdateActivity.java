/*
 * Hosts MerchantShopInfoEditFragment for editing the session's current entity, and saves the edits
 * it reports. onEntityEdit keeps the edited copy and sends it through EntityManager. When the
 * update succeeds, that copy replaces the session entity, the change is announced by a broadcast
 * and a bus event, and the activity finishes with RESULT_OK. Pressing back always finishes with
 * RESULT_CANCELED.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.MerchantShopInfoEditFragment;
import com.wn.wnbase.fragments.MerchantShopInfoEditFragment.EntityEditListener;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;

import customer.account.AppSession;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;

public class MerchantShopUpdateActivity extends BaseActivity implements
EntityEditListener, HttpCallback
{

	MerchantShopInfoEditFragment editFragment;
	Entity2 updatedEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_shop_update);
		
		// Entities with a category code below 200 get the shop-info title; all others get the
		// service-info title.
		if(AppSession.getInstance().getEntity().getEntity_category() < 200){
			setTitle("我的店铺信息");
		}else{
			setTitle("我的服务信息");
		}
		
		initActionBar();

		// The fragment is added only on first creation. After recreation, the fragment manager
		// restores it and it is found again by the "SHOP_UPDATE" tag.
		if (savedInstanceState == null)
		{
			Entity2 entity2 = AppSession.getInstance().getEntity();
			editFragment = MerchantShopInfoEditFragment.newInstance(entity2);
			getSupportFragmentManager().beginTransaction().add(R.id.container, editFragment, "SHOP_UPDATE").commit();							
		}
		else
		{
			editFragment = (MerchantShopInfoEditFragment) getSupportFragmentManager().findFragmentByTag("SHOP_UPDATE");
		}
	}

	@Override
	public void onEntityEdit(Entity2 entity2)
	{
		// Kept until the reply arrives, so onComplete installs exactly the entity that was sent.
		updatedEntity = entity2;
		EntityManager manager = new EntityManager(getLifecycleTracker());
		manager.updateEntity(entity2, new WeakReference<HttpCallback>(this));
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onStart2(String api)
	{
		// The progress dialog is shown only for the entity update, but onComplete dismisses it for
		// any reply.
		if(api.equalsIgnoreCase(EntityManager.entitySelectUpdateKey))
		{
			showProgress(getString(R.string.loading), getString(R.string.please_wait));
		}
	}

	@Override
	public void onComplete(String api, Boolean success, String result,
			Object data)
	{
		dismissProgress();
		// Boolean.TRUE.equals treats a null success as failure instead of throwing. A failed
		// update leaves the activity open with the session unchanged.
		if(api.equalsIgnoreCase(EntityManager.entitySelectUpdateKey) && Boolean.TRUE.equals(success))
		{
			AppSession.getInstance().setEntity(updatedEntity);
			Intent intent = new Intent();
			intent.setAction(getString(R.string.broadcast_action_entity_update));
			sendBroadcast(intent);	
			WNBaseApplication.getBus().post(new DataChange(3, 2));
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onError(String api, int error)
	{
		dismissProgress();
		if(api.equalsIgnoreCase(EntityManager.entitySelectUpdateKey))
		{
			// Errors from other api keys only dismiss the progress dialog.
			showToast(getString(R.string.server_error) + ", code:" + error);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
