/*
 * Runs the customer home page: it inflates the layout, routes taps on its areas to onClick, and
 * passes AdvListParser a listener whose HomeResponse feeds loadSeekHelpImage. The range and
 * location selectors share one popup built by showOptionsPopup. Choosing an entry updates
 * rangIndex or locationIndex and calls refreshHomeData, which reads those indices together with
 * the commonUseAddresses list that onClick fills. Location positions line up with that list only
 * because onClick rebuilds both lists before it opens the popup.
 */
package com.wn.customer.fragments.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.widgets.listview.MeasureListView;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationTracker;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.homedata.CategoryItem;
import customer.homedata.HomeResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 首页
 */
public class CustomerHomePageFragment extends BaseFragment implements View.OnClickListener {
    //范围布局
    private LinearLayout rangLayout;
    //地点布局
    private LinearLayout locationLayout;
    //范围按钮
    private TextView rangText;
    //地点选择
    private TextView locationText;
    //范围选项
    private List<String> rangOptions = new ArrayList<>();
    //地点选项
    private List<String> locationOptions = new ArrayList<>();
    //常用地址列表
    private ArrayList<CommonAddress> commonUseAddresses;
    //进入消息列表
    private static final int ACTION_MESSAGE = R.id.action_message;
    //范围类型
    private int rangIndex = 1;
    //地址类型
    private int locationIndex = 1;

    //首页数据加载
    //图片加载器
    private ImageLoader imageLoader;
    //选项
    private DisplayImageOptions displayOptions;
    //小屏幕
    private boolean narrowScreen;

    /**
     * 广告位
     */
    //寻求帮助图片
    private ImageView seekHelpImage;
    //专属布局
    private LinearLayout exclusiveLayout;
    //限时领取布局
    private LinearLayout seckillLayout;
    //预约布局
    private ImageView bookingImage;
    //预约广告位1
    private ImageView bookingAd1Image;
    //预约广告位2
    private ImageView bookingAd2Image;
    //预约广告位3
    private ImageView bookingAd3Image;
    //附近生活
    private ImageView nearbyLifeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        //加载数组文件
        Collections.addAll(rangOptions,getResources().getStringArray(R.array.action_findout_list));
        imageLoader = ImageLoader.getInstance();
        // Caching in memory and on disk lets a banner shown again be reused rather than fetched
        // again.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        DisplayMetrics metrics = new DisplayMetrics();
        //找出显示器的宽度
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a width of 720 pixels gives true and the first banner image, while a width
        // of 1080 or more gives false and the second.
        narrowScreen = metrics.widthPixels < 1080;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_homepage,container,false);
        //范围选择
        rangLayout = (LinearLayout)rootView.findViewById(R.id.layout_rang);
        // Both selector layouts and the banner views all share this fragment's onClick, which
        // switches on the view id.
        rangLayout.setOnClickListener(this);
        //地点选择
        locationLayout = (LinearLayout)rootView.findViewById(R.id.layout_location);
        locationLayout.setOnClickListener(this);

        //下拉按钮
        rangText = (TextView)rootView.findViewById(R.id.tv_rang);
        // Index 1 matches the initial rangIndex of 1, so the label and the highlighted popup row
        // agree; the range array must therefore hold at least two entries.
        rangText.setText(rangOptions.get(1));
        //下拉按钮
        locationText = (TextView)rootView.findViewById(R.id.tv_location);
        locationText.setText("当前位置");

        //广告位
        seekHelpImage = (ImageView)rootView.findViewById(R.id.event_toSeekhelp); //寻求帮助
        seekHelpImage.setOnClickListener(this);
        exclusiveLayout = (LinearLayout)rootView.findViewById(R.id.event_toExclusive); //专属
        exclusiveLayout.setOnClickListener(this);
        seckillLayout = (LinearLayout)rootView.findViewById(R.id.event_toSeckillList); //限时领取
        seckillLayout.setOnClickListener(this);
        bookingImage = (ImageView)rootView.findViewById(R.id.event_toBooking); //预约广告位
        bookingImage.setOnClickListener(this);
        bookingAd1Image = (ImageView)rootView.findViewById(R.id.event_booking_ad1);//预约广告1
        bookingAd1Image.setOnClickListener(this);
        bookingAd2Image = (ImageView)rootView.findViewById(R.id.event_booking_ad2); //预约广告2
        bookingAd2Image.setOnClickListener(this);
        bookingAd3Image = (ImageView)rootView.findViewById(R.id.event_booking_ad3); //预约广告3
        bookingAd3Image.setOnClickListener(this);
        nearbyLifeImage = (ImageView)rootView.findViewById(R.id.event_toNearbyLife); //附近生活
        nearbyLifeImage.setOnClickListener(this);

        // No reference to the parser is kept; its callback passes the HomeResponse it delivers on
        // to loadSeekHelpImage.
        new AdvListParser(getActivity(), new AdvListParser.ParseCompleteListener() {

            @Override
            public void onParsed(HomeResponse homeResponse) {
                loadSeekHelpImage(homeResponse);
            }
        });
        return rootView;
    }

    /**
     * 加載寻求帮助的广告
     */
    private void loadSeekHelpImage(HomeResponse response){
        CategoryItem item;
        String url = "";
        // A null response or a null item leaves seekHelpImage unchanged, and no fallback image is
        // set in that case.
        if ( response != null ) {
            item = response.getQiuzhu_list();
            if ( item != null ){
                // The array needs at least two entries, since either index 0 or index 1 may be
                // read depending on screen width.
                String[] imgs = item.getCategory_imageUrls();
                // 小屏幕用第一张图片，否则用第二张
                url = narrowScreen ? imgs[0] : imgs[1];
                // Load failure and cancellation both fall back to a bundled drawable; start and
                // completion need no extra work because the loader puts the bitmap into the view
                // itself.
                imageLoader.displayImage(url, seekHelpImage, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        seekHelpImage.setImageResource(R.drawable.find_shishiqiuzhu);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        seekHelpImage.setImageResource(R.drawable.find_shishiqiuzhu);
                    }
                });

            }

        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first because it is prepared each time it is shown, and inflating
        // into a menu that already has items would duplicate them.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_customer_homepage, menu);
        super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The message action is consumed by returning true and does nothing more; every other item
        // goes to the superclass.
        if (id == ACTION_MESSAGE) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * 显示范围或地点选择弹窗
     * @param layout
     * @param options
     */
    private void showOptionsPopup(LinearLayout layout,List<String> options) {
        // The anchor's id tells which selector is open, and that choice sets the row layout, which
        // stored index is highlighted, and what a click on a row does.
        final boolean isRang = (layout.getId() == R.id.layout_rang);
        LayoutInflater li = LayoutInflater.from(getActivity());
        View popupView = li.inflate(R.layout.popup_homepage, null);
        final MeasureListView measureListView = (MeasureListView)popupView.findViewById(R.id.measureListView);

        measureListView.setAdapter(new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return getOption(position);
            }

            @Override
            public int getCount() {
                return options.size();
            }

            public String getOption(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated only when the list offers no recycled view; each popup uses a
                // single row layout, so any recycled view has the expected TextView.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(isRang ? R.layout.item_popup_rang : R.layout.item_popup_location, null);
                }

                TextView textView = (TextView)convertView.findViewById(R.id.text);
                textView.setText(getOption(position));
                // Both branches set a colour because a recycled row may still carry the highlight
                // from the position it showed before.
                if ((isRang && rangIndex == position) || (!isRang && locationIndex == position)) {
                    textView.setTextColor(Color.parseColor("#55ACEE"));
                } else {
                    textView.setTextColor(Color.parseColor("#333333"));
                }
                return convertView;
            }
        });

        // The last argument makes the window focusable, so it takes touch and key focus while it
        // is open.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Setting a background lets the popup close on a touch outside it; on older platform
        // versions a PopupWindow does this only when it has a background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup appears just below the anchor, shifted down by one pixel.
        popupWindow.showAsDropDown(layout, 0, 1);

        measureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before any branch runs, so it closes even when position 0
                // starts another activity.
                popupWindow.dismiss();
                if (isRang) {
                    rangIndex = position;
                    rangText.setText(options.get(position));
                    refreshHomeData();
                } else {
                    //更换地点
                    if (position == 0) {
                        // Position 0 opens the address screen and leaves locationIndex and the
                        // label unchanged, so the previous choice stays in effect.
                        startActivity(new Intent(getActivity(), CommonAddressActivity.class));
                    } else {
                        locationIndex = position;
                        locationText.setText(options.get(position));
                        refreshHomeData();
                    }
                }
            }
        });
    }

    /**
     * 更新界面数据
     */
    private void refreshHomeData() {
        // The coordinates and city default to zero and empty, and one of the two branches below
        // replaces them.
        double lat = 0;
        double lng = 0;
        String cityName = "";
        String rangeText = getRangeText();
        // Index 1 means the tracked device position. Index 2 and above maps to commonUseAddresses
        // at index minus 2, so position 3 reads the second address kept by onClick, because
        // onClick appended those names after the resource entries.
        if (locationIndex == 1) {
            lat = LocationTracker.getInstance().getLatitude();
            lng = LocationTracker.getInstance().getLongitude();
            cityName = LocationTracker.getInstance().getCity();
        } else {
            lat = commonUseAddresses.get(locationIndex - 2).getLat();
            lng = commonUseAddresses.get(locationIndex - 2).getLng();
            cityName = commonUseAddresses.get(locationIndex - 2).getCityName();
        }
    }

    /**
     * 根据type返回范围距离
     * @return
     */
    private String getRangeText() {
        String rangeText="";
        // Indexes 0 to 6 each map to a fixed distance. Any other value, such as -1 or 7, falls
        // back to 1km, the same as the default index 1.
        rangeText = (rangIndex == 0) ? "500m":(rangIndex == 1) ? "1km":(rangIndex == 2) ? "2km":
                (rangIndex == 3) ? "5km":(rangIndex == 4) ? "10km":(rangIndex == 5) ? "20km":
                        (rangIndex == 6) ? "50km":"1km";
        return rangeText;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_rang:
                showOptionsPopup(rangLayout,rangOptions);
                break;
            case R.id.layout_location:
                // The options are rebuilt on every open, so addresses saved since the last open
                // appear and removed ones drop out.
                locationOptions.clear();
                Collections.addAll(locationOptions,getResources().getStringArray(R.array.action_location_list));
                ArrayList<CommonAddress> savedAddresses = AppSession.getInstance().getCommonUseAddress();
                // A fresh list is assigned in step with the options, so positions stay paired
                // until the popup is opened again.
                commonUseAddresses = new ArrayList<>();

                if (savedAddresses != null) {
                    for (CommonAddress commonUseAddress:savedAddresses) {
                        // An address with a zero latitude or longitude is left out of both lists,
                        // which keeps each option position matched to its address index.
                        if (commonUseAddress.getLat() != 0 && commonUseAddress.getLng() != 0) {
                            commonUseAddresses.add(commonUseAddress);
                            locationOptions.add(commonUseAddress.getAddressName());
                        }
                    }
                }
                showOptionsPopup(locationLayout, locationOptions);
                break;
            case R.id.event_toSeekhelp: //寻求帮助
                // The retry timer starts only when the host activity is a CustomerMainTabActivity;
                // in any other host the tap has no effect.
                if ( getActivity() instanceof CustomerMainTabActivity )
                    ((CustomerMainTabActivity)getActivity()).startRetryTimer();
                break;
            // Taps on the other registered banner views reach this branch and do nothing.
            default:
                break;
        }
    }

}
