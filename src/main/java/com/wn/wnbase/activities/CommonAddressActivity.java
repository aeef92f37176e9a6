/*
 * Lists the user's common addresses from the session, with an extra "add" row at the end, and
 * opens CommonAddressEditActivity for a tapped address or for a new one. The edit screen is
 * started with request code 1000. When it returns RESULT_OK, the list is refilled from AppSession
 * and the adapter is refreshed. A delete mode, toggled from the options menu, shows a select box
 * on each row and a cancel/delete panel. Selections live in a boolean array in AddressListState
 * whose indexes match the address list, and confirmed deletions go to CommonAddressDao and then
 * reload the session's addresses.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import customer.account.CommonAddress;
import com.wn.customer.R;
import customer.database.CommonAddressDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonAddressActivity extends BaseActivity {

    private ListView addressListView;
    private AddressListAdapter adapter;
    /**
     * Read by AddressViewHolder.bind on every row bind, so a change only shows after an adapter
     * refresh, which setDeleteMode triggers through logoutAndRestart.
     */
    private boolean deleteMode;
    /**
     * Visible only while delete mode is on.
     */
    private LinearLayout deleteButtonsPanel;

    /**
     * Casts the base class's persistence object. The cast holds because createPersistence below
     * always builds an AddressListState.
     */
    public AddressListState getState() {
        return (AddressListState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new AddressListState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_address);

        initActionBar();

        // 没有设置过通常地址，直接返回
        if(AppSession.getInstance().getCommonUseAddress() == null || AppSession.getInstance().getCommonUseAddress().size() <= 0) {
            // A null list and an empty list both end here, before the list view, adapter or
            // buttons are set up.
            finish();
            return ;
        }

        // Set title.
        setTitle(getString(R.string.common_address));

        this.addressListView = (ListView)this.findViewById(R.id.common_address_list_view);
        // The adapter reads the list from the state on each call, so it can exist before the list
        // is loaded. Only a fresh start copies the list from the session; on recreation the list
        // already held in AddressListState is used.
        this.adapter = new AddressListAdapter();

        // init data.
        if(savedInstanceState == null) {
            // Load list.
            getState().mAddressList = AppSession.getInstance().getCommonUseAddress();
        }

        // set adapter to list view.
        this.addressListView.setAdapter(adapter);
        this.addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is the add row, for which getItem returns null; every other
                // position yields its stored address.
                CommonAddress data = (CommonAddress) adapter.getItem(position);

                // A null item means the add row was tapped, so a blank address is built. Its city
                // name is filled with the account's city code, and its ID with the current time in
                // milliseconds from DateUtil.toMillis.
                boolean isNew  = data == null;

                if(isNew) {
                    data = new CommonAddress();
                    data.setCityName(AppSession.getInstance().getAccountInfo().getCityCode());
                    data.setAddressID(DateUtil.toMillis(new Date()));
                }

                // Both extras are read by CommonAddressEditActivity. Request code 1000 is the code
                // onActivityResult checks before reloading.
                Intent intent = new Intent(CommonAddressActivity.this, CommonAddressEditActivity.class);
                intent.putExtra("address", data);
                intent.putExtra("isadd", isNew);
                CommonAddressActivity.this.startActivityForResult(intent, 1000);
            }
        });

        this.deleteButtonsPanel = (LinearLayout)this.findViewById(R.id.delete_buttons_panel);
        TextView cancelButton = (TextView)this.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
        TextView deleteButton = (TextView)this.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed until the user confirms in the dialog.
                showDeleteConfirmDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 修改成功要求刷新界面
        if(resultCode == RESULT_OK && requestCode == 1000) {
            // The list is refilled in place from the session, which the edit screen reloads after
            // saving. The selection array is then rebuilt at the new length, so every index
            // matches a row and nothing is selected.
            getState().mAddressList.clear();
            getState().mAddressList.addAll(AppSession.getInstance().getCommonUseAddress());
            getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];

            adapter.notifyDataSetChanged();

            Log.d("CommonAddressActivity", "reload address list");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and then re-inflated each time it is prepared, so repeated
        // preparation does not add the delete action twice.
        menu.clear();

        // Set delete menu.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_delete, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete action is handled, and it flips delete mode. Any other item returns
        // false and is left unhandled here.
        boolean handled = true;
        if (item.getItemId() == R.id.action_delete) {
            setDeleteMode(!deleteMode);
        } else {
            handled = false;
        }

        return handled;
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.delete_confirm));
        // Deletion runs only from the positive button; the negative button just closes the dialog.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedAddresses();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows or hides the delete panel, then calls logoutAndRestart. That call stores the same flag
     * again, refreshes the rows so select boxes appear or vanish, and clears all selections when
     * entering delete mode.
     */
    private void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;

        if(this.deleteMode) {
            deleteButtonsPanel.setVisibility(View.VISIBLE);
        } else {
            deleteButtonsPanel.setVisibility(View.GONE);
        }

        logoutAndRestart(this.deleteMode);
    }

    /**
     * Deletes every address whose flag is set. Indexes are collected first and removed from the
     * highest down, so earlier indexes stay valid. For example, flags [true,false,true] give
     * positions [0,2]; removing 2 and then 0 hits both intended rows, whereas removing 0 first
     * would shift the old row 3 into index 2. Each removal deletes the row from CommonAddressDao
     * by its address ID and reloads the session addresses before dropping the row from the list.
     * Afterwards the flags are rebuilt, all false, at the new length.
     */
    public void deleteSelectedAddresses() {
        List<Integer> positions = new ArrayList<Integer>();
        for(int i = 0; i < getState().dataSelectedForDeleteFlagList.length; i ++) {
            if(getState().dataSelectedForDeleteFlagList[i]) {
                positions.add(i);
            }
        }

        // Delete from tail.
        for(int i = positions.size() - 1; i >= 0; i --) {
            int index = positions.get(i);

            // 从数据库移除数据
            Long addressId = getState().mAddressList.get(index).getAddressID();
            CommonAddressDao.getInstance().deleteAddress(addressId);
            AppSession.getInstance().loadCommonAddress();

            // Remove item.
            getState().mAddressList.remove(index);
        }

        getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the delete-mode flag and refreshes the rows. The adapter is null when onCreate closed
     * the screen early. Entering delete mode allocates a fresh all-false selection array sized to
     * the list, so the select boxes start unchecked; leaving delete mode keeps the old array.
     */
    public void logoutAndRestart(boolean mDeleteMode) {
        this.deleteMode = mDeleteMode;

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // 进入删除模式，数据准备。全部不选中
        if(deleteMode) {
            if(getState().mAddressList != null) {
                getState().dataSelectedForDeleteFlagList = new boolean[getState().mAddressList.size()];
            }
        }
    }

    /**
     * Exposes one row per address plus a trailing add row. With 3 addresses, getCount is 4;
     * position 3 has view type 1 and a null item, and positions 0 to 2 have type 0 and return
     * their address.
     */
    public class AddressListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getState().mAddressList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == getCount() - 1 ? 1 : 0;
        }

        /**
         * With two view types, the list only hands back a recycled view for a row of the same
         * type.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == 1 ? null : getState().mAddressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder holder;

            // A new view gets a holder stored in its tag. A recycled view keeps its holder but has
            // the position updated, because the select box listener reads that position when
            // tapped.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.common_address_list_view_item, null);
                holder = new AddressViewHolder(convertView, position);
                convertView.setTag(holder);
            } else {
                holder = (AddressViewHolder)convertView.getTag();
                holder.position = position;
            }

            int viewType = getItemViewType(position);
            holder.bind(viewType, (CommonAddress)getItem(position));

            return convertView;
        }
    }

    /**
     * Holds one row's views and the position it currently shows. Tapping the select box toggles
     * the flag at that position in the state's selection array and redraws the box.
     */
    class AddressViewHolder {
        int position;
        private int viewType;
        private ImageView operateIcon;
        private TextView nameLabel;
        private ImageView selectBox;

        AddressViewHolder(View convertView, int position) {
            this.position = position;
            this.operateIcon = (ImageView)convertView.findViewById(R.id.operate_icon);
            this.nameLabel = (TextView)convertView.findViewById(R.id.address_name_label);
            this.selectBox = (ImageView)convertView.findViewById(R.id.select_input_box);

            this.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean value = !getState().dataSelectedForDeleteFlagList[AddressViewHolder.this.position];
                    getState().dataSelectedForDeleteFlagList[AddressViewHolder.this.position] = value;

                    updateCheckbox();
                }
            });
        }

        /**
         * Type 0 rows show the select box only in delete mode and redraw it from the flag array.
         * The type 1 add row gets the add caption and icon; address rows get the next-item icon.
         */
        public void bind(int viewType, CommonAddress data) {

            if(data != null) {
                Log.d("CommonAddressActivity", "Set lang " + data.getAddressName() + " " + data.getLat());
            }

            this.viewType = viewType;

            if(this.viewType == 0) {
                if(deleteMode) {
                    this.selectBox.setVisibility(View.VISIBLE);

                    updateCheckbox();
                } else {
                    this.selectBox.setVisibility(View.GONE);
                }
            }

            if(this.viewType == 1) {
                nameLabel.setText(getString(R.string.add_caption));
                operateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_new_dark));
            } else {
                // The label is the name alone when the city is empty, and name(city) when the
                // address is empty. Otherwise the city and address run together inside the
                // parentheses: name Home, city Beijing and address Main St give Home(BeijingMain
                // St).
                if (TextUtils.isEmpty(data.getCityName())) {
                    nameLabel.setText(data.getAddressName());
                }   else if (TextUtils.isEmpty(data.getAddress())) {
                    nameLabel.setText(data.getAddressName() + "(" +data.getCityName() + ")") ;
                } else {
                    nameLabel.setText(data.getAddressName() + "(" +data.getCityName() + data.getAddress() + ")") ;
                }
                operateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            }

        }

        /**
         * Picks the checked or unchecked image from the flag at this holder's position. The array
         * must already be sized, which logoutAndRestart does when delete mode is entered.
         */
        private void updateCheckbox() {
            if(getState().dataSelectedForDeleteFlagList[position]) {
                this.selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
            } else {
                this.selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
            }
        }
    }

    /**
     * Screen data kept by the base persistence object: the address list and one selection flag per
     * list index. The flags are rebuilt whenever the list changes or delete mode is entered.
     */
    protected static class AddressListState extends ActivityPersistence {
        private ArrayList<CommonAddress> mAddressList;
        public boolean[] dataSelectedForDeleteFlagList;
    }

}
