/*
 * Lists the user's delivery addresses and lets the user set a default, delete, edit or add one.
 * When the screen is opened in picking mode, the user can also return a chosen address to the
 * caller. Every server call goes through CommonAccountManager with this activity as a weakly held
 * callback. onStart2 puts the StateView into the loading state and onComplete or onError returns
 * it to null, and click handlers and refreshes check that state, so new actions are ignored while
 * a request runs. The address list lives in DeliveryAddressState, and the row positions waiting
 * for a delete or default reply are kept in two static fields.
 */
package com.wn.wnbase.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import com.wn.customer.R;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class AccountDeliveryAddressActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    /** 收货地址列表 **/
    private PullToRefreshListView listView;
    private Button addButton;
    private AddressAdapter addressAdapter;
    private CommonAccountManager addressManager;

    private StateView stateView;

    /**
     * Position of the row whose delete request is in flight, or -1 when none; the delete branch of
     * onComplete reads it and resets it.
     */
    private static int pendingRemovePosition = -1;
    /**
     * Position of the row whose set-default request is in flight, or -1 when none; the update
     * branch of onComplete uses it and resets it.
     */
    private static int pendingDefaultPosition = -1;

    public DeliveryAddressState getDeliveryState() { return (DeliveryAddressState)getPersistence(); }

    /**
     * addressList stays null until the first successful query or added address. chooseAddress is 1
     * when a caller opened this screen to pick an address.
     */
    public static class DeliveryAddressState extends BaseActivity.ActivityPersistence {
        protected ArrayList<DeliveryAddress> addressList;
        protected int chooseAddress;
    }
    @Override
    protected ActivityPersistence createPersistence() {
        return new DeliveryAddressState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_show_receive_address_list);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getIntent() != null) {
            // Only an explicit choose_address extra changes the mode; without it chooseAddress
            // keeps its default of 0 and rows hide their choose button.
            if (getIntent().hasExtra("choose_address"))
                getDeliveryState().chooseAddress = getIntent().getIntExtra("choose_address", 0);
        }
        setTitle(R.string.common_delivery_address);
        addButton = (Button)findViewById(R.id.button_receive_address_create_new);
        // Stays hidden until the first successful query, so nothing can be added before the
        // current list is known.
        addButton.setVisibility(View.INVISIBLE);
        listView = (PullToRefreshListView) findViewById(R.id.list_receive_address);
        addressAdapter = new AddressAdapter(this);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // ALWAYS_SCROLL makes the list jump to its last row whenever the data changes, which
        // brings an appended address into view.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(addressAdapter);
        listView.setOnRefreshListener(this);
        addressManager = new CommonAccountManager(getLifecycleTracker());

        stateView = new StateView(this, (RelativeLayout)findViewById(R.id.content_view));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a request is loading. The current address count goes to the edit
                // screen as a string, and is "0" when nothing has been loaded.
                if (stateView.getState() != StateView.State.STATE_LOADING) {
                    Intent intent = new Intent(AccountDeliveryAddressActivity.this, AccountDeliveryAddressEditActivity.class);
                    intent.putExtra("edit_type", "new_address");
                    if (getDeliveryState().addressList == null) {
                        intent.putExtra("address_count", "0");
                    } else
                        intent.putExtra("address_count", String.valueOf(getDeliveryState().addressList.size()));
                    startActivityForResult(intent, 110);
                }
            }
        });

        // Loads on a fresh start, or on a restore that kept no list; a restored list is shown as
        // it is, without a new query.
        if (savedInstanceStates == null || getDeliveryState().addressList == null) {
            loadAddresses();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode, not requestCode: 100 carries a newly created address and 101
        // an edited one, both under new_address_data. Without data the method returns before
        // calling super.
        switch(resultCode) {
            case 100: {
                // add new address
                if (data != null) {
                    DeliveryAddress address = (DeliveryAddress) data.getSerializableExtra("new_address_data");
                    if (getDeliveryState().addressList == null) {
                        getDeliveryState().addressList = new ArrayList<>();
                    }
                    // The new address is appended, so it shows as the last row.
                    getDeliveryState().addressList.add(address);
                    addressAdapter.notifyDataSetChanged();
                } else return;
                break;
            }
            case 101: {
                // change address
                if (data != null) {
                    DeliveryAddress address = (DeliveryAddress) data.getSerializableExtra("new_address_data");
                    // Matches entries by ID and copies only consignee, phone and address onto the
                    // existing entry; its default flag is left as it was.
                    for (DeliveryAddress addr : getDeliveryState().addressList) {
                        if (addr.getId().equals(address.getId())) {
                            addr.setConsignee(address.getConsignee());
                            addr.setPhone(address.getPhone());
                            addr.setAddress(address.getAddress());
                        }
                    }
                    addressAdapter.notifyDataSetChanged();
                } else {
                    return;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Caches a row's views and the list position the row currently shows. Listeners read the
     * position at click time because a recycled row is rebound to a different index.
     */
    class AddressViewHolder {
        private int position;

        public TextView nameText;
        public TextView phoneText;
        public TextView addressText;
        public LinearLayout defaultPane;
        public LinearLayout deletePane;
        public LinearLayout editPane;
        public TextView editText;
        public TextView deleteText;
        public ImageView defaultIcon;
        public Button chooseButton;

        public AddressViewHolder(View rootView) {
            nameText = (TextView) rootView.findViewById(R.id.tv_receive_address_person_name);
            phoneText = (TextView) rootView.findViewById(R.id.tv_receive_address_person_phone);
            addressText = (TextView) rootView.findViewById(R.id.tv_receive_address_person_address);
            defaultPane = (LinearLayout) rootView.findViewById(R.id.pane_receive_address_set_default);
            deletePane = (LinearLayout) rootView.findViewById(R.id.pane_receive_address_delete);
            editPane = (LinearLayout) rootView.findViewById(R.id.pane_receive_address_edit);
            editText = (TextView) rootView.findViewById(R.id.tv_edit);
            deleteText = (TextView) rootView.findViewById(R.id.tv_del);
            defaultIcon = (ImageView) rootView.findViewById(R.id.icon_default);
            chooseButton = (Button)rootView.findViewById(R.id.btn_choose_as_delivery);
            // Choose buttons appear only in picking mode; this is decided once, when the row is
            // first inflated.
            if (getDeliveryState().chooseAddress == 1)
                chooseButton.setVisibility(View.VISIBLE);
            else chooseButton.setVisibility(View.GONE);
        }
        public void bind(DeliveryAddress address, int i) {
            nameText.setText(address.getConsignee());
            phoneText.setText(address.getPhone());
            addressText.setText(address.getAddress());
            // The default address is marked by the string "1"; any other value shows the unchecked
            // icon.
            if (address.getIsDefault().equals("1"))
                defaultIcon.setImageResource(R.drawable.btnselected);
            else defaultIcon.setImageResource(R.drawable.btnuncheck);
            position = i;
            // Listeners are reattached on every bind, and each new listener replaces the previous
            // one on the same view.
            bindListeners();
        }
        private void bindListeners() {
            defaultPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts only while no request is running; a request is sent only when the row
                    // is not already the default.
                    if (stateView.getState() == StateView.State.STATE_NULL) {
                        int position = AddressViewHolder.this.position;
                        pendingDefaultPosition = position;
                        if (!getDeliveryState().addressList.get(position).getIsDefault().equals("1")) {
                            // Only the default flag is sent, as "1"; null is passed for the three
                            // other fields.
                            addressManager.updateDeliveryAddress(getDeliveryState().addressList.get(position).getId()
                                    , null, null, null, "1"
                                    , new WeakReference<HttpDataManager.HttpCallback>(AccountDeliveryAddressActivity.this));
                        }
                    }
                }
            });
            deletePane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (stateView.getState() == StateView.State.STATE_NULL) {
                        int position = AddressViewHolder.this.position;
                        DeliveryAddress address = getDeliveryState().addressList.get(position);
                        // The default address cannot be deleted; the user sees a message and no
                        // request is made.
                        if (address.getIsDefault().equals("1")) {
                            showToast(getString(R.string.delivery_address_cannot_delete));
                        } else {
                            Log.d("AccountDeliveryAddress", "Address at position : " + position + " is removed!");
                            // The row is removed locally only after the server confirms, in
                            // onComplete, using this saved position.
                            pendingRemovePosition = position;
                            addressManager.deleteDeliveryAddress(address.getId(), new WeakReference(AccountDeliveryAddressActivity.this));
                        }
                    }
                }
            });
            editPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (stateView.getState() == StateView.State.STATE_NULL) {
                        int position = AddressViewHolder.this.position;
                        Intent intent = new Intent(AccountDeliveryAddressActivity.this, AccountDeliveryAddressEditActivity.class);
                        intent.putExtra("edit_type", "edit_address");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("original_address", getDeliveryState().addressList.get(position));
                        intent.putExtras(bundle);
                        // The original address travels in a bundle as a Serializable;
                        // onActivityResult applies result code 101 as an edit.
                        startActivityForResult(intent, 111);
                    }
                }
            });
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the chosen address to the caller with result code 102 as four extras
                    // (phone, consignee name, address text and ID), then closes.
                    if (getDeliveryState().chooseAddress == 1) {
                        int position = AddressViewHolder.this.position;
                        DeliveryAddress address = getDeliveryState().addressList.get(position);
                        Intent intent = new Intent();
                        intent.putExtra("choosed_address_phone", address.getPhone());
                        intent.putExtra("choosed_address_name", address.getConsignee());
                        intent.putExtra("choosed_address", address.getAddress());
                        intent.putExtra("choosed_address_id", address.getId());
                        setResult(102, intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Reads straight from DeliveryAddressState on every call, so changing addressList and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    class AddressAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AddressAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list, before the first load, shows as zero rows.
            return getDeliveryState().addressList == null ? 0 : getDeliveryState().addressList.size();
        }

        @Override
        public Object getItem(int i) {
            return getDeliveryState().addressList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row ID.
            return i;
        }

        @Override
        public View getView(int i, View reusableView, ViewGroup viewGroup) {
            AddressViewHolder holder;
            DeliveryAddress address = AccountDeliveryAddressActivity.this.getDeliveryState().addressList.get(i);
            if (reusableView == null) {
                // Inflated without a parent. The holder is stored in the view's tag so that
                // recycled views skip the findViewById lookups.
                reusableView = inflater.inflate(R.layout.receive_address_item, null);
                holder = new AddressViewHolder(reusableView);
                reusableView.setTag(holder);
            }
            else {
                holder = (AddressViewHolder) reusableView.getTag();
            }

            // Binding runs for new and recycled rows alike, so text, icon, position and listeners
            // always match index i.
            holder.bind(address, i);
            return  reusableView;
        }
    }

    private void loadAddresses() {
        addressManager.queryDeliveryAddress(new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    protected void onStop() {
        // Asks the manager to cancel its requests once the screen is no longer visible.
        if (addressManager != null)
            addressManager.cancelRequests();
        super.onStop();
    }

    /** 收货地址网络回调 **/
    @Override
    public void onStart2(String tag) {
        Log.d("AccountDeliveryAddress", "didStartRequest" + tag);
        // The loading state blocks row actions, the add button and refreshes until onComplete or
        // onError resets it.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String message, Object object) {
        Log.d("AccountDeliveryAddress", "didStartRequest " + tag);
        // Every reply, successful or not, first returns the screen to the idle state so user
        // actions work again.
        stateView.setState(StateView.State.STATE_NULL);
        // Tags are compared ignoring case to decide which request this reply belongs to.
        if (tag.equalsIgnoreCase("query_delivery_address")) {
            listView.onRefreshComplete();
            if (!success) {
                if (message != null)
                    showToast(message);
                else showToast(getString(R.string.delivery_address_failure));
            } else {
                // Results are appended, so a full reload must clear the list before querying, as
                // the refresh handlers do.
                if (getDeliveryState().addressList == null)
                    getDeliveryState().addressList = new ArrayList<>();
                if (((DeliveryAddressList)object).getDelivery_addrs() != null) {
                    Collections.addAll(getDeliveryState().addressList, ((DeliveryAddressList)object).getDelivery_addrs());
                }

                addressAdapter.notifyDataSetChanged();
                // The add button becomes usable only after a successful load.
                addButton.setVisibility(View.VISIBLE);
            }
        } else if (tag.equalsIgnoreCase("delete_delivery_address")) {
            if (!success) {
                if (message != null)
                    showToast(message);
                else showToast(getString(R.string.delivery_address_del_failure));
            } else {
                // For example, deleting the row at position 2 removes index 2 here. The marker is
                // then reset to -1 so a later reply cannot remove another row.
                if (pendingRemovePosition != -1) {
                    getDeliveryState().addressList.remove(pendingRemovePosition);
                    pendingRemovePosition = -1;
                }
                addressAdapter.notifyDataSetChanged();
            }
        } else if (tag.equalsIgnoreCase("update_delivery_address")) {
            if (!success) {
                if (message != null)
                    showToast(message);
                else showToast(getString(R.string.delivery_address_setdefault_failure));
            } else {
                if (pendingDefaultPosition != -1) {
                    // Clearing every flag before setting the chosen one keeps at most one address
                    // marked as default in the local list.
                    for (DeliveryAddress addr : getDeliveryState().addressList) {
                        addr.setIsDefault("0");
                    }
                    getDeliveryState().addressList.get(pendingDefaultPosition).setIsDefault("1");
                    pendingDefaultPosition = -1;
                    addressAdapter.notifyDataSetChanged();
                }
                addressAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        Log.d("AccountDeliveryAddress", "didFailRequest " + tag + " code = " + errorCode);
        // A failed request also returns the screen to idle and ends any refresh, showing the
        // server error text followed by the numeric code.
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
        listView.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull made while a request is running is ended at once, so a second query never
        // overlaps the current one.
        if (stateView != null && stateView.getState() == StateView.State.STATE_LOADING) {
            listView.onRefreshComplete();
            return;
        }
        // Clears existing rows before reloading because the query reply only appends.
        if (getDeliveryState().addressList != null) {
            getDeliveryState().addressList.clear();
            addressAdapter.notifyDataSetChanged();
            loadAddresses();
        } else loadAddresses();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateView != null && stateView.getState() == StateView.State.STATE_LOADING) {
            listView.onRefreshComplete();
            return;
        }
        // Pull-up does the same full reload as pull-down; this screen does no paging.
        if (getDeliveryState().addressList != null) {
            getDeliveryState().addressList.clear();
            addressAdapter.notifyDataSetChanged();
            loadAddresses();
        } else loadAddresses();
    }
}
