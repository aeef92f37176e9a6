/*
 * Keeps app-wide session state: the current account, entity, common addresses, pay keys, device
 * metrics and assorted refresh flags. getAccountInfo lazily loads the account from
 * UserAccountManager and caches it, and getAuthToken, setAccountInfo, setHasLogined and
 * clearCurrentAccount read or reset that cache. newMessageAdvieSetting reads the account's
 * notification flags to decide whether a new message in one of three tables plays a sound or
 * vibrates.
 */
package customer.account;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CouponListProvider;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.SoundManager;
import com.wn.wnbase.util.VibrateManager;

import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import customer.database.AccountAdapter;
import customer.entity.AccountInfo;
import customer.help.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 这个类负责记录整个本地应用需要暂时保存的一些状态。
 */
public class MomentsManager implements Serializable {

	public String currentLanguage;
	/**
	 * Returns a new Date set to the moment of the call.
	 */
	public Date getCurrentDate(){
		 Date curDate =new Date(); 
		 return curDate;		
	}
	// 是否已登录
	private boolean mHasLogined;
	// 记录本地的一系列初始化动作是否做过。
	private boolean mInitialized = false;
	private UserPropertyStore mAccountProperties; 
	
	// 当前账户的AccountInfo
	private AccountInfo mAccountInfo;
	private Entity2 mEntity;
	public boolean mNeedLogout = false;
	public boolean mCheckUpgradeFlag = false;	
	private DeviceMetrics mDeviceInfo;
	private ArrayList<CommonAddress> mCommonUseAddress; 
	private PayKeys payKey;
	public String lastPayTradeID;
	public String distanceFilter;
	public ArrayList<Category> helperCategories;
	public boolean mNeedRefreshHelpers; // 记录是否需要刷新服务提供人列表
	public boolean mNeedRefreshTradeCommentFlag = false;	// 记录是否需要刷新交易评论
	
	public boolean refreshAnswerMap = false;
	public boolean refreshHelpMap = false;
	
	public boolean isAssignWorkNow = false;	
	public boolean needRefreshPreMessageList = false;
	


	public UserPropertyStore getmAccountProperties() {
		return mAccountProperties;
	}

	public void setmAccountProperties(UserPropertyStore mAccountProperties) {
		this.mAccountProperties = mAccountProperties;
	}

	/**
	 * 取得唯一的本地对象共享存取区。
	 * 
	 * @return
	 */
	public static AppSession getInstance() {
		// Delegates to WNBaseApplication.getShareDataStore(); this class creates no instance
		// itself.
		return WNBaseApplication.getShareDataStore();
	}

	public ArrayList<Category> getHelperCategories() {
		return helperCategories;
	}
	/**
	 * 为第一次进入applcation做各种初始化设置。
	 */
	public void initialize() {
		// 本地数据的初始化，只做一次。
		if (mInitialized == false) {
			// The flag is set first so that a second call does nothing, and isAssignWorkNow is
			// forced true only on this first call.
			mInitialized = true;

			isAssignWorkNow = true;
		}
	}

	public String getDistanceFilter() {
		// Falls back to "5km" while no filter has been set.
		return distanceFilter == null ? "5km" : distanceFilter;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public ArrayList<CommonAddress> getCommonUseAddress() {
		return mCommonUseAddress;
	}

	/************************************************************************/
	/* 当前账户的Token字符串。 */
	/************************************************************************/
	public String getAuthToken() {
		if (mAccountInfo == null) {
			mAccountInfo = getAccountInfo();
		}

		// Returns null when no account is cached and UserAccountManager has none either.
		return mAccountInfo == null ? null : mAccountInfo.getToken();
	}

	/**
     * 通过类内部的一个专有变量保存最近一次refer的onlineAccount。
     * 
     * @return
     */
    public AccountInfo getAccountInfo() {
        if (mAccountInfo == null) {

            // A null result is not remembered as absent, so the next call asks UserAccountManager
            // again.
            mAccountInfo = UserAccountManager.getCurrentAccountInfo();

        }

        return mAccountInfo == null ? null : mAccountInfo;
    }



	/**
	 * 通过类内部的一个专有变量保存最近一次refer的accountInfo。
	 * 
	 * @param accountInfo
	 */
	public void setAccountInfo(AccountInfo accountInfo) {
		this.mAccountInfo = accountInfo;
		// Clearing the account also drops the address list, while a non-null account reloads the
		// list from CouponListProvider.
		if(mAccountInfo == null){
			mCommonUseAddress  = null;
		}else{

			mCommonUseAddress = CouponListProvider.getCouponList();
			
		}
	}

	/**
	 * 加载用户常用地址
	 */
	public void loadCommonAddress(){
		mCommonUseAddress = CouponListProvider.getCouponList();
	}
	
	

	/**
	 * 清空当前用户
	 */
	public void clearCurrentAccount() {
			AccountAdapter.getInstance().clearCurrentFlag();
			// The stored current flag is cleared first and then the cache, so the next
			// getAccountInfo call fetches from UserAccountManager again.
			mAccountInfo = null;
	}

	public void setEntityCommodityImages(ArrayList<CommodityImage> imageList) {
		// The entity's own list is emptied and refilled in place, so mEntity must be set through
		// setEntity first or this throws NullPointerException.
		mEntity.getCommodityImages().clear();
		mEntity.getCommodityImages().addAll(imageList);
	}

	public Entity2 getEntity() {
		return mEntity;
	}

	public void setEntity(Entity2 entry) {
		this.mEntity = entry;
	}

	public boolean hasLogined() {
		return mHasLogined;
	}

	public void setHasLogined(boolean haslogined) {
		this.mHasLogined = haslogined;
		// Logging out also clears the cached account and entity, while logging in leaves them
		// untouched.
		if(!mHasLogined){
			mAccountInfo=null;
			mEntity=null;
		}
		
	}
	public PayKeys getPayKey() {
		return payKey;
	}

	public void setPayKey(PayKeys payKey) {
		this.payKey = payKey;

	}
	//for New Message Public, New Message Help, New Message Moments
	public void newMessageAdvieSetting(String messageTableName){
		// No account means no alert; each later getAccountInfo call returns the cached object.
		if(getAccountInfo()!=null){
			
		 // A do-not-disturb value of 0 alerts at any time, 2 alerts only outside night mode, and
		 // any other value suppresses alerts.
		 if(getAccountInfo().getNewMsgDoNotDisturbFlag()==0){
		
			// Each table name ("public", "moments", "helper") is gated by its own update flag
			// equal to 1, and an unrecognised name does nothing.
			if("public".equalsIgnoreCase(messageTableName)){
				if(getAccountInfo().getNewMsgPublicUpdateFlag()==1){

				// Sound and vibration are independent: with both flags at 1, the sound plays and
				// the device also vibrates.
				if(getAccountInfo().getNewMsgSoundFlag() == 1){
					SoundManager.getInstance().playOnEvent(3, 0);
				}
				if(getAccountInfo().getNewMsgVibrationFlag() == 1){
					VibrateManager.getInstance().vibrate();
				}
			
				}
				
			}else if("moments".equalsIgnoreCase(messageTableName)){
	
				if(getAccountInfo().getNewMsgMomentsUpdateFlag()==1){
					if(getAccountInfo().getNewMsgSoundFlag() == 1){
						SoundManager.getInstance().playOnEvent(3, 0);
					}
					if(getAccountInfo().getNewMsgVibrationFlag() == 1){
						VibrateManager.getInstance().vibrate();
					}
				
				}

			}else if("helper".equalsIgnoreCase(messageTableName)){
				if(getAccountInfo().getNewMsgHelperUpdateFlag()==1){

				if(getAccountInfo().getNewMsgSoundFlag() == 1){
					SoundManager.getInstance().playOnEvent(3, 0);
				}
				
				if(getAccountInfo().getNewMsgVibrationFlag() == 1){
					VibrateManager.getInstance().vibrate();
				}
			
				}
			}
		}else if(getAccountInfo().getNewMsgDoNotDisturbFlag()==2){
			
			// Applies the same per-table checks as the flag-0 branch, but skips them whenever
			// DateUtil.getDayNightMode() reports "night" in any case; for example, flag 2 at night
			// produces no sound or vibration.
			if(!"night".equalsIgnoreCase(DateUtil.getDayNightMode())){
			
			    if("public".equalsIgnoreCase(messageTableName)){
				   if(getAccountInfo().getNewMsgPublicUpdateFlag()==1){

				    if(getAccountInfo().getNewMsgSoundFlag() == 1){
					SoundManager.getInstance().playOnEvent(3, 0);
				    }
				    if(getAccountInfo().getNewMsgVibrationFlag() == 1){
					VibrateManager.getInstance().vibrate();
				    }
			
				  }
				
			       }else if("moments".equalsIgnoreCase(messageTableName)){
	
				  if(getAccountInfo().getNewMsgMomentsUpdateFlag()==1){
					if(getAccountInfo().getNewMsgSoundFlag() == 1){
						SoundManager.getInstance().playOnEvent(3, 0);
					}
					if(getAccountInfo().getNewMsgVibrationFlag() == 1){
						VibrateManager.getInstance().vibrate();
					}
				 
				 }

			        }else if("helper".equalsIgnoreCase(messageTableName)){
				 if(getAccountInfo().getNewMsgHelperUpdateFlag()==1){

				    if(getAccountInfo().getNewMsgSoundFlag() == 1){
					SoundManager.getInstance().playOnEvent(3, 0);
				    }
				
				    if(getAccountInfo().getNewMsgVibrationFlag() == 1){
					VibrateManager.getInstance().vibrate();
				    }
			
				 }
			    }// 当前时段不是夜间
			 
			}
			
				
		}
	 }
	  
	
    }
	

}
