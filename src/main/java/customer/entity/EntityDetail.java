/*
 * Holds the detail of one entity parsed from a JSON reply and converts it back out for storage and
 * display. parse fills the scalar fields plus two sets of parallel arrays: entity images
 * (thumbnail, description, path) and commodity images (the same three plus id, seq and price). In
 * every set, index i describes the same image. getCommodityImages and getShopImages turn those
 * arrays into cached CommodityImage lists on first use, and the setters rebuild the arrays from a
 * list or an Entity2. toContentValues writes the scalar fields and, through genExtString, only the
 * entity images as a JSON string.
 */
package customer.entity;

import android.content.ContentValues;

import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;

import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import customer.order2.TradeComment;
import customer.catalog.ProductInfo;

import java.io.Serializable;
import java.util.ArrayList;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser.StringResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 微店Entity
 * 
 */
public class EntityDetail implements StringResult, Serializable {

	/**
	 * Also copied into lastTradeComment.entityID, so parse must read entity_id before
	 * last_comment.
	 */
	public int mEntityId;
	public String code;
	public String error_message;
	public int mEntityType;
	public int mEntityStatus;
	public String mCityCode;
	public double mLongitude;
	public double mlatitude;
	public int mAccountId;
	public int mCommentCount;
	public int mTradeCount;
	public int mFollowCount;
	public int mPopularity; // 人气
	public int mFixedEntity;
	public int mEntityCategory;
	public int mAccreditation;// 权威认证
	public String mEntityVersion;
	public boolean mFollowed; // 是否关注
	/**
	 * Cache built by getCommodityImages from the commodity arrays, where null means not yet built.
	 * Both setCommodityImages overloads reset it to null, so the next get rebuilds it from the new
	 * arrays.
	 */
	private ArrayList<CommodityImage> commodityImages; // 商品列表，图集
	/**
	 * Cache built by getShopImages from the entity image arrays. Unlike commodityImages,
	 * setShopImages does not reset it; it clears and refills it when it exists.
	 */
	private ArrayList<CommodityImage> shopImages;
	/**
	 * mThumbnails, mImagePaths and mImageDescriptions are parallel. parse and setShopImages give
	 * them the same length, and getShopImages and genExtString index all three with one i.
	 */
	public String[] mThumbnails; // Thumbnail paths
	public String[] mImagePaths; // Images paths
	public String[] mImageDescriptions; // Image descriptions
	/**
	 * The six commodity arrays down to mCommodityPrice are parallel in the same way. They are
	 * sized together by parse and by both setCommodityImages overloads, and getCommodityImages
	 * reads them with one index.
	 */
	public String[] mCommodityThumbnails; //商品缩略图
	public String[] mCommodityImagePaths; //商品原图
	public String[] mCommodityImageDescriptions; //商品图片描述
	public int[] mCommodityIds;
	public int[] mCommoditySeqs;
	public String[] mCommodityPrice; //商品价格
	public int mTotalCommentStars;
	public String mEntityCountry; // 参考国家代码
	
	/**
	 * These text fields start as "" rather than null, so a detail that was never parsed yields
	 * empty strings for them.
	 */
	public String mEntityName = "";
	public String mEntityAddress = "";
	public String mEntityWebsite = "";
	public String mEntityPhoneNumber = "";
	public String mEntityDescription = "";
	public String mEntityBusinessHour = "";
	public String mEntityTags = "";
	public int mIsSpecialSeckill;
	public int mTwicePriceFlag;
	public TradeComment lastTradeComment;
	/**
	 * Starts empty; parse appends to this list rather than replacing it.
	 */
	private ArrayList<ProductInfo> spot_products = new ArrayList<ProductInfo>();
	
	public ArrayList<ProductInfo> getSpot_products() {
		return spot_products;
	}

	public void setSpot_products(ArrayList<ProductInfo> spot_products) {
		this.spot_products = spot_products;
	}

	public String getEntityCountry() {
		// Falls back to "CN" when no country is held, matching the default parse assigns when
		// entity_country is absent.
		return mEntityCountry == null ? "CN" : mEntityCountry;
	}

	public EntityDetail() {
	}

	/**
	 * On a non-success code only error_message is read. On success, required keys use get*, so a
	 * missing or mistyped one throws JSONException, and parse then throws AppDataException.
	 */
	@Override
	public void parse(String response) throws AppException, AppDataException {
		JSONTokener tokener = new JSONTokener(response);
		try {
			JSONObject jsonObject = (JSONObject) tokener.nextValue();
			code = jsonObject.getString("code");
			if (code != null) {
				if (!code.equalsIgnoreCase("success")) {
					error_message = jsonObject.getString("error_message");
				} else {
					mEntityId = jsonObject.getInt("entity_id");
					// Optional: when the key is absent, mAccountId keeps its previous value, which
					// is 0 on a fresh object.
					if (jsonObject.has("entity_account_id")) {
						mAccountId = jsonObject.getInt("entity_account_id");
					}
					/*
					 * 国家字段若为空，要相当于china/CN
					 * */
					if (jsonObject.has("entity_country")) {
						// A present entity_country is used exactly as given, even if it is empty.
						mEntityCountry = jsonObject.getString("entity_country");
					} else {
						mEntityCountry = "CN";
					}
					mEntityName = jsonObject.getString("entity_name");
					mEntityPhoneNumber = jsonObject.getString("entity_phone_no");
					mEntityWebsite = jsonObject.getString("entity_web");
					mEntityDescription = jsonObject.getString("entity_desc");
					mCityCode = jsonObject.getString("entity_city");
					mEntityStatus = jsonObject.getInt("entity_status");
					mEntityVersion = jsonObject.getString("entity_baseinfo_version_no");
					mEntityAddress = jsonObject.getString("entity_address");
					// These are read with opt* calls, so a missing key does not raise a
					// JSONException here. optInt yields 0 for a missing or non-numeric
					// entity_twice_price_flag.
					mAccreditation = NumberUtils.parseInt(jsonObject.optString("wl_ent_accreditation"));
					mIsSpecialSeckill = NumberUtils.parseInt(jsonObject.optString("entity_is_special_seckill"));
					mTwicePriceFlag = jsonObject.optInt("entity_twice_price_flag");
					mEntityCategory = NumberUtils.parseInt(jsonObject
							.optString("entity_category"));
					// Each count falls back to 0 when absent, so parsing into a reused object
					// resets the count instead of keeping a stale value.
					if (jsonObject.has("entity_comment_count")) {
						mCommentCount = jsonObject.getInt("entity_comment_count");
					} else {
						mCommentCount = 0;
					}
					if (jsonObject.has("entity_comment_total_stars")) {
						mTotalCommentStars = jsonObject.getInt("entity_comment_total_stars");
					} else {
						mTotalCommentStars = 0;
					}
					if (jsonObject.has("entity_trade_count")) {
						mTradeCount = jsonObject.getInt("entity_trade_count");
					} else {
						mTradeCount = 0;
					}
					if (jsonObject.has("entity_follow_count")) {
						mFollowCount = jsonObject.getInt("entity_follow_count");
					} else {
						mFollowCount = 0;
					}
					if (jsonObject.has("entity_popularity")) {
						mPopularity = jsonObject.getInt("entity_popularity");
					} else {
						mPopularity = 0;
					}
					if (jsonObject.has("entity_is_fixed")) {
						mFixedEntity = jsonObject.getInt("entity_is_fixed");
					}else{
						// Unlike the counts, a missing entity_is_fixed falls back to 1.
						mFixedEntity = 1;
					}
					if (jsonObject.has("followed")) {
						mFollowed = jsonObject.getBoolean("followed");
					} else {
						mFollowed = false;
					}
					// There is no else branch, so a missing entity_hours keeps the previous value,
					// which is "" on a fresh object.
					if (jsonObject.has("entity_hours")) {
						mEntityBusinessHour = jsonObject.getString("entity_hours");
					}
					// lat and lng are read as strings and converted by NumberUtils.parseDouble.
					// Without entity_location, both coordinates keep their previous values.
					if (jsonObject.has("entity_location")) {
						JSONObject location = jsonObject.getJSONObject("entity_location");
						mlatitude = NumberUtils.parseDouble(location.optString("lat"));
						mLongitude = NumberUtils.parseDouble(location.optString("lng"));
					}
					if (jsonObject.has("entity_images")) {
						JSONArray jsonArray = jsonObject.getJSONArray("entity_images");
						// All three arrays take the JSON length. A missing img_normal becomes "";
						// another key missing from an entry leaves that slot null, and
						// genExtString skips null slots.
						mThumbnails = new String[jsonArray.length()];
						mImageDescriptions = new String[jsonArray.length()];
						mImagePaths = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							if (object.has("img_thumb")) {
								mThumbnails[i] = object.getString("img_thumb");
							}
							if (object.has("img_desc")) {
								mImageDescriptions[i] = object
										.getString("img_desc");
							}
							if (object.has("img_normal")) {
								mImagePaths[i] = object.getString("img_normal");
							} else {
								mImagePaths[i] = "";
							}
						}
					}
					// Missing ids and seqs stay 0, and a missing price or img_normal becomes "".
					// The other missing keys leave their slots null.
					if (jsonObject.has("commodity_info")) {
						JSONArray jsonArray = jsonObject.getJSONArray("commodity_info");
						mCommodityThumbnails = new String[jsonArray.length()];
						mCommodityImageDescriptions = new String[jsonArray.length()];
						mCommodityImagePaths = new String[jsonArray.length()];
						mCommodityPrice = new String[jsonArray.length()];
						mCommodityIds = new int[jsonArray.length()];
						mCommoditySeqs = new int[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							if (object.has("commodity_id")) {
								mCommodityIds[i] = object.getInt("commodity_id");
							}
							if (object.has("commodity_seq")) {
								mCommoditySeqs[i] = object.getInt("commodity_seq");
							}
							if (object.has("img_thumb")) {
								mCommodityThumbnails[i] = object.getString("img_thumb");
							}
							if (object.has("img_desc")) {
								mCommodityImageDescriptions[i] = object
										.getString("img_desc");
							}
							if (object.has("img_normal")) {
								mCommodityImagePaths[i] = object.getString("img_normal");
							} else {
								mCommodityImagePaths[i] = "";
							}
							if (object.has("commodity_price")) {
								mCommodityPrice[i] = object.getString("commodity_price");
							} else {
								mCommodityPrice[i] = "";
							}
						}
					}
					// A last_comment object without account_comment_id leaves lastTradeComment
					// untouched. Once that key exists, every other comment key is required and a
					// missing one aborts the parse.
					if (jsonObject.has("last_comment")) {
						JSONObject jsonObj = jsonObject.getJSONObject("last_comment");
						if (jsonObj.has("account_comment_id")) {
							lastTradeComment = new TradeComment();
							lastTradeComment.accountID = jsonObj.getInt("account_id");
							lastTradeComment.commentContent = jsonObj.getString("comment_content");
							lastTradeComment.commentStar = jsonObj.getInt("comment_star");
							lastTradeComment.commentID = jsonObj.getInt("account_comment_id");
							// comment_create_date is in seconds and is multiplied by 1000 for
							// millisToDate. getLong makes the product a long, so it cannot
							// overflow int.
							lastTradeComment.createDate = DateUtil.millisToDate(jsonObj.getLong("comment_create_date") * 1000);
							lastTradeComment.entityID = mEntityId;
							lastTradeComment.tradeID = jsonObj.getInt("account_trade_id");
							lastTradeComment.usefulCount = jsonObj.getInt("useful_count");
							lastTradeComment.commentUserName = jsonObj.getString("comment_user_name");
						}
					}
					
					// Every product key is required, including the product_images array and both
					// coordinates. One missing key aborts the whole parse with AppDataException,
					// and products already appended stay in the list.
					if(jsonObject.has("spot_products")){
						JSONArray spot_products_array = jsonObject.getJSONArray("spot_products");
						int len = spot_products_array.length();
						for (int i = 0; i < len; i++) {
							JSONObject temp_product = spot_products_array.getJSONObject(i);
							ProductInfo sp = new ProductInfo();
							sp.setProduct_id(temp_product.getString("product_id"));
							sp.setProduct_name(temp_product.getString("product_name"));
							sp.setProduct_desc(temp_product.getString("product_desc"));
							sp.setProduct_price(temp_product
									.getString("product_price"));
							sp.setProduct_special_price(temp_product
									.getString("product_special_price"));
							sp.setProduct_gold(temp_product
									.getString("product_gold"));
							sp.setProduct_amount(temp_product
									.getString("product_amount"));
							sp.setProduct_purchased_amount(temp_product
									.getString("product_purchased_amount"));
							sp.setProduct_start_time(temp_product
									.getString("product_start_time"));
							sp.setProduct_end_time(temp_product
									.getString("product_end_time"));
							sp.setProduct_status(temp_product
									.getString("product_status"));
							sp.setProduct_category_code(temp_product
									.getString("product_category_code"));
							sp.setProduct_keywords(temp_product
									.getString("product_keywords"));
							sp.setProduct_is_shipping(temp_product
									.getString("product_is_shipping"));
							
							JSONArray product_images = temp_product.getJSONArray("product_images");
							String[] product_images_array =  new String[product_images.length()];
							for(int j = 0, product_images_len = product_images_array.length; j < product_images_len; j++){
								product_images_array[j] = product_images.getString(j);
							}
							sp.setProduct_images(product_images_array);
							sp.setProduct_note(temp_product.getString("product_note"));
							sp.setProduct_delivery_charge_threshold(temp_product.getString("product_delivery_charge_threshold"));
							sp.setProduct_delivery_charge(temp_product.getString("product_delivery_charge"));
							sp.setProduct_delivery_range(temp_product.getString("product_delivery_range"));
							sp.setProduct_lon(temp_product.getDouble("product_lon"));
							sp.setProduct_lat(temp_product.getDouble("product_lat"));
							spot_products.add(sp);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppDataException(e);
		}
	}

	/**
	 * Only the columns below are stored, with the entity images packed into wn_ent_ext by
	 * genExtString. Counts, follow state, commodity arrays and spot products are not written.
	 */
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("wn_ent_id", mEntityId);
		v.put("wn_ent_type", mEntityType);
		v.put("wn_ent_name", mEntityName);
		v.put("wn_ent_city", mCityCode);
		v.put("wn_ent_address", mEntityAddress);
		v.put("wn_ent_longitude", mLongitude);
		v.put("wn_ent_latitude", mlatitude);
		v.put("wn_ent_phone_no", mEntityPhoneNumber);
		v.put("wn_ent_web", mEntityWebsite);
		v.put("wn_ent_acct_id", mAccountId);
		v.put("wn_ent_status", mEntityStatus);
		v.put("wn_ent_version_no", mEntityVersion);
		v.put("wn_ent_category", mEntityCategory);
		v.put("wn_ent_ext", genExtString());
		return v;
	}

	/**
	 * Builds {"entity_images":[...]} with one object per index, putting only the non-null slots.
	 * For example, one image parsed with img_thumb "a.jpg", no img_desc and no img_normal gives
	 * [{"img_thumb":"a.jpg","img_normal":""}]. With no entity images, or on a JSONException, the
	 * result is "{}".
	 */
	public String genExtString() {
		String ext = "{}";
		try {
			JSONObject extObject = new JSONObject();
			if (mThumbnails != null) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < mThumbnails.length; i++) {
					JSONObject object = new JSONObject();
					if (mThumbnails[i] != null)
						object.put("img_thumb", mThumbnails[i]);
					if (mImageDescriptions[i] != null)
						object.put("img_desc", mImageDescriptions[i]);
					if (mImagePaths[i] != null)
						object.put("img_normal", mImagePaths[i]);
					jsonArray.put(object);
				}
				extObject.put("entity_images", jsonArray);
			}

			ext = extObject.toString();
		} catch (JSONException e) {
		}
		return ext;
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

	/**
	 * Expects getCommodityImages to have built the cache first. It removes the item only from that
	 * cached list, and the commodity arrays keep the entry.
	 */
	public void removeCommodityImage(int position) {
		commodityImages.remove(position);
	}

	/**
	 * Returns the cache when present. Otherwise it builds the list once from the commodity arrays,
	 * index by index, or leaves it empty when mCommodityImagePaths is null. The returned list is
	 * the cache itself, so a caller that changes it changes what later calls return.
	 */
	public ArrayList<CommodityImage> getCommodityImages() {
		if (commodityImages != null) {
			return commodityImages;
		} else {
			commodityImages = new ArrayList<CommodityImage>();
			if (mCommodityImagePaths == null) {
				return commodityImages;
			}
		}
		for (int i = 0; i < mCommodityImagePaths.length; i++) {
			CommodityImage commodityImage = new CommodityImage();
			commodityImage.setImg_Id(mCommodityIds[i]);
			commodityImage.setImg_Seq(mCommoditySeqs[i]);
			commodityImage.setImg_desc(mCommodityImageDescriptions[i]);
			commodityImage.setImg_desc(mCommodityImageDescriptions[i]);
			commodityImage.setImg_thumb(mCommodityThumbnails[i]);
			commodityImage.setImg_normal(mCommodityImagePaths[i]);
			commodityImage.setPrice(mCommodityPrice[i]);
			commodityImages.add(commodityImage);
		}
		return commodityImages;
	}

	/**
	 * Copies the Entity2's images into the six commodity arrays and resets the cache to null, so
	 * the next getCommodityImages builds a fresh list from these arrays. The local list shadows
	 * the field of the same name.
	 */
	public void setCommodityImages(Entity2 entity2) {
		commodityImages = null;
		ArrayList<CommodityImage> commodityImages = entity2.getCommodityImages();
		mCommodityImageDescriptions = new String[commodityImages.size()];
		mCommodityThumbnails = new String[commodityImages.size()];
		mCommodityImagePaths = new String[commodityImages.size()];
		mCommodityPrice = new String[commodityImages.size()];
		mCommodityIds = new int[commodityImages.size()];
		mCommoditySeqs = new int[commodityImages.size()];
		for (int i = 0; i < commodityImages.size(); i++) {
			CommodityImage commodityImage = commodityImages.get(i);
			mCommodityImageDescriptions[i] = commodityImage.getImg_desc();
			mCommodityThumbnails[i] = commodityImage.getImg_thumb();
			mCommodityImagePaths[i] = commodityImage.getImg_normal();
			mCommodityPrice[i] = commodityImage.getPrice();
			mCommodityIds[i] = commodityImage.getImg_Id();
			mCommoditySeqs[i] = commodityImage.getImg_Seq();
		}
		if (this.commodityImages != null) {
			this.commodityImages.clear();
			this.commodityImages.addAll(entity2.getCommodityImages());
		}
	}
	
	/**
	 * Same array rebuild as the Entity2 overload, but from the given list. The list is only read,
	 * not kept as the cache.
	 */
	public void setCommodityImages(ArrayList<CommodityImage> commodityImages) {
		this.commodityImages = null;
		mCommodityImageDescriptions = new String[commodityImages.size()];
		mCommodityThumbnails = new String[commodityImages.size()];
		mCommodityImagePaths = new String[commodityImages.size()];
		mCommodityPrice = new String[commodityImages.size()];
		mCommodityIds = new int[commodityImages.size()];
		mCommoditySeqs = new int[commodityImages.size()];
		for (int i = 0; i < commodityImages.size(); i++) {
			CommodityImage commodityImage = commodityImages.get(i);
			mCommodityImageDescriptions[i] = commodityImage.getImg_desc();
			mCommodityThumbnails[i] = commodityImage.getImg_thumb();
			mCommodityImagePaths[i] = commodityImage.getImg_normal();
			mCommodityPrice[i] = commodityImage.getPrice();
			mCommodityIds[i] = commodityImage.getImg_Id();
			mCommoditySeqs[i] = commodityImage.getImg_Seq();
		}
		if (this.commodityImages != null) {
			this.commodityImages.clear();
			this.commodityImages.addAll(commodityImages);
		}
	}
	
	/**
	 * Does nothing when the cache is missing or position is not below its size.
	 */
	public void removeShopImage(int position) {
		if (shopImages != null && shopImages.size() > position)
			shopImages.remove(position);
	}
	
	/**
	 * Uses the same build-once scheme as getCommodityImages, over the three entity image arrays.
	 * Ids, seqs and prices are not set on these images.
	 */
	public ArrayList<CommodityImage> getShopImages() {
		if (shopImages != null) {
			return shopImages;
		} else {
			shopImages = new ArrayList<CommodityImage>();
			if (mImagePaths == null) {
				return shopImages;
			}
		}
		for (int i = 0; i < mImagePaths.length; i++) {
			CommodityImage commodityImage = new CommodityImage();
			commodityImage.setImg_desc(mImageDescriptions[i]);
			commodityImage.setImg_thumb(mThumbnails[i]);
			commodityImage.setImg_normal(mImagePaths[i]);
			shopImages.add(commodityImage);
		}
		return shopImages;
	}

	/**
	 * Rebuilds the three image arrays from entity2.getShopImages(). If the cache exists, it is
	 * cleared and refilled with that same list's contents, so the cache and the arrays stay in
	 * step.
	 */
	public void setShopImages(Entity2 entity2) {
		ArrayList<CommodityImage> shopImages = entity2.getShopImages();
		mImageDescriptions = new String[shopImages.size()];
		mThumbnails = new String[shopImages.size()];
		mImagePaths = new String[shopImages.size()];
		for (int i = 0; i < shopImages.size(); i++) {
			CommodityImage shopImage = shopImages.get(i);
			mImageDescriptions[i] = shopImage.getImg_desc();
			mThumbnails[i] = shopImage.getImg_thumb();
			mImagePaths[i] = shopImage.getImg_normal();
		}
		if (this.shopImages != null) {
			this.shopImages.clear();
			this.shopImages.addAll(entity2.getShopImages());
		}
	}

	public double getLat() {
		return mlatitude;
	}
	public double getLng() {
		return mLongitude;
	}
	public String getEntity_city() {
		return mCityCode;
	}
	public String getEntity_address() {
		return mEntityAddress;
	}
	
}
