/*
 * Shows pre-made messages in four swipeable pages, one per message type (pic_text, cash, coupon,
 * recom), kept in step with four action-bar tabs: selecting a tab moves the pager, and swiping a
 * page selects its tab. The pager adapter creates a PreMessageListFragment for each page and,
 * through setPrimaryItem, tracks the visible one and records its index in selectedPage, which the
 * compose action and the delete flow act on. The editMode flag is shared with the adapter, which
 * pushes it into each fragment it creates or shows, while logoutAndRestart toggles it together
 * with the bottom delete panel. On resume, the visible list is refreshed only when a shared
 * session flag asks for it and this is not the first resume.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.fragments.PreMessageListFragment;

import customer.account.AppSession;
import com.wn.customer.R;

public class PreMessageListActivity extends BaseActivity implements ActionBar.TabListener {

    /**
     * Persisted state holding only whether the next onResume is the first one after a fresh start;
     * it is set in onCreate and cleared at the end of every onResume.
     */
    protected static class PreMessageListState extends ActivityPersistence {
        private boolean mFirstResume;
    }

    /**
     * Inner, non-static class so it can read the activity's editMode and write its selectedPage.
     */
    public class PreMessagePagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment last passed to setPrimaryItem; null until the pager first sets a primary
         * item.
         */
        private PreMessageListFragment mCurrentFragment;

        public PreMessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built on each call; the FragmentPagerAdapter superclass calls this
            // only when the fragment manager holds no fragment for the position yet.
            PreMessageListFragment f = new PreMessageListFragment();
            Bundle args = new Bundle();
            // The order must match pageTitles and getMessageType: 0 pic_text, 1 cash, 2 coupon, 3
            // recom. A position outside 0..3 leaves message_type unset.
            switch (position) {
                case 0:
                    args.putString("message_type", "pic_text");
                    break;
                case 1:
                    args.putString("message_type", "cash");
                    break;
                case 2:
                    args.putString("message_type", "coupon");
                    break;
                case 3:
                    args.putString("message_type", "recom");
                    break;
            }
            f.setArguments(args);
            // Fragments built while edit mode is on start in select mode too.
            f.setSelectMode(editMode);
            return f;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate, because tab positions and page
            // positions are used interchangeably.
            return 4;
        }

        public PreMessageListFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // setPrimaryItem is called repeatedly for the same page, so the identity check limits
            // the update to real page changes. The cast relies on getItem producing only
            // PreMessageListFragment pages.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((PreMessageListFragment) object);
                mCurrentFragment.setSelectMode(editMode);
                selectedPage = position;
            }

            super.setPrimaryItem(container, position, object);
        }

        /**
         * Reloads only the visible page; the other pages keep their current contents.
         */
        public void refresh() {
            if (mCurrentFragment != null) {
                mCurrentFragment.refreshMessages();
            }
        }
    }

    private ViewPager pager;
    private PreMessagePagerAdapter pagerAdapter;
    private String pageTitles[];
    /**
     * Index of the page last made primary; it starts at 0, which is the first page.
     */
    private int selectedPage;
    /**
     * Whether messages are being selected for deletion; the adapter reads it whenever it creates
     * or shows a fragment.
     */
    private boolean editMode;
    private LinearLayout deletePanel;

    public PreMessageListState getState() {
        return (PreMessageListState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new PreMessageListState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titles are in page order, so the tab added for title i drives page i.
        pageTitles = new String[] {
                getString(R.string.image_text_message),
                getString(R.string.money_message),
                getString(R.string.discount_message),
                getString(R.string.recommend_message)
        };

        this.setContentView(R.layout.activity_pre_message_list);

        this.setTitle(this.getString(R.string.pre_message));

        pager = (ViewPager)this.findViewById(R.id.pager);
        pagerAdapter = new PreMessagePagerAdapter(this.getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        this.setTitle(this.getString(R.string.pre_message));

        this.initActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Adding the first tab selects it and calls onTabSelected, which uses pager, so the pager
        // must be set up before this loop.
        for (final String title : pageTitles) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(title);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        // Swipes update the selected tab; together with onTabSelected, this keeps tab and page in
        // step in both directions.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        deletePanel = (LinearLayout)this.findViewById(R.id.delete_buttons_panel);
        TextView cancelButton = (TextView)this.findViewById(R.id.cancel_button);
        // Cancel leaves edit mode without deleting anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAndRestart(false);
            }
        });
        TextView deleteButton = (TextView)this.findViewById(R.id.delete_button);
        // Deletion happens only after the user confirms in a dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        // When the activity is recreated from saved state, the flag keeps its persisted value, so
        // the resume that follows may refresh.
        if (savedInstanceState == null) {
            getState().mFirstResume = true;
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Tab positions equal page positions because the tabs were added in pageTitles order.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each prepare. When the launching intent carries a
        // function extra, menu_pre_message is not inflated, so only what the base class adds
        // remains.
        menu.clear();
        boolean rv = false;
        boolean isShowListMode = getIntent().hasExtra("function");
        if (isShowListMode) {
            rv = super.onPrepareOptionsMenu(menu);
        }else {
            getMenuInflater().inflate(R.menu.menu_pre_message, menu);
            rv = super.onPrepareOptionsMenu(menu);
        }
        return rv;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        int id = item.getItemId();

        // The delete item toggles edit mode, turning it on when off and off when on, and is
        // consumed here without calling the base class.
        if (id == R.id.delete_button) {
            logoutAndRestart(!editMode);
        } else {
            if (id == R.id.compose_button) {
                openComposeScreen();
            }
            // Every other item, compose included, is also passed to the base class, whose result
            // is returned.
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    /**
     * The parameter shadows the field and is copied into it first. Only the current fragment is
     * updated at once; the other pages get the flag when the adapter next creates them or makes
     * them primary.
     */
    private void logoutAndRestart(boolean editMode){
        this.editMode = editMode;
        if (editMode) {
            deletePanel.setVisibility(View.VISIBLE);
        } else {
            deletePanel.setVisibility(View.GONE);
        }
        PreMessageListFragment f = pagerAdapter.getCurrentFragment();
        if (f != null) {
            f.setSelectMode(editMode);
        }
    }

    // Maps the selected page index to its message type key.
    private String getMessageType() {
        // Default that is kept when selectedPage matches no case, so an index outside 0..3
        // composes a pic_text message.
        String messageType = "pic_text";

        switch (selectedPage) {
            case 0:
                messageType = "pic_text";
                break;
            case 1:
                messageType = "cash";
                break;
            case 2:
                messageType = "coupon";
                break;
            case 3:
                messageType = "recom";
                break;
        }

        return messageType;
    }

    private void openComposeScreen() {
        Intent intent = new Intent(this, PreMessageEditActivity.class);
        // The new message takes the type of the page that was visible when compose was chosen; for
        // example, selectedPage 2 sends coupon.
        intent.putExtra("message_type", this.getMessageType());
        this.startActivity(intent);
    }

    private void deleteSelected(){
        // With no primary fragment yet, a confirmed delete does nothing.
        PreMessageListFragment f = pagerAdapter.getCurrentFragment();
        if (f != null) {
            f.deleteSelectedMessages();
        }
    }

    /**
     * Public so that code holding the activity can leave edit mode; it has the same effect as the
     * cancel button.
     */
    public void exitEditMode() {
        this.logoutAndRestart(false);
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder;
        // Wrapping the context in the Holo light dialog theme styles the dialog independently of
        // the activity theme.
        builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(this.getString(R.string.confirm));
        builder.setMessage(this.getString(R.string.delete_confirm));
        builder.setPositiveButton(this.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                    }
                });
        builder.setNegativeButton(this.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    // The no button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a fresh onCreate skips refreshing; later resumes refresh the
        // visible page only if the session flag is set.
        if (!getState().mFirstResume) {
            if (AppSession.getInstance().needRefreshPreMessageList) {
                this.pagerAdapter.refresh();
            }
        }
        // Both flags are cleared on every resume, so a refresh request raised before the first
        // resume is dropped rather than deferred.
        getState().mFirstResume = false;
        AppSession.getInstance().needRefreshPreMessageList = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forward the result to the fragment of the current page.
        if (pagerAdapter.getCurrentFragment() != null) {
            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, intent);
        }
    }
}
