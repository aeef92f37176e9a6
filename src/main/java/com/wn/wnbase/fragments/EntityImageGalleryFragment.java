/*
 * Lets the user view an entity's gallery and, when it is editable, add, remove, describe and
 * reorder its images, then save them. Type 0 works on the entity's shop image list; any other type
 * works on its commodity image list. Mutable data sits in GalleryState, which is taken from the
 * base class's current state: the entity copy, the change flags, and the parallel lists of local
 * paths and generated file names waiting for upload. On done, the host ImageQinNiuActivity uploads
 * the pending files and calls onImagesUploaded. uploadImages then rewrites image addresses and
 * sends the entity update, and a successful result is passed to the host listener.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.activities.ImageQinNiuActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.ImageUtil;

import customer.account.ImageInfo;
import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link EntityImageGalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EntityImageGalleryFragment extends BaseImageGridPickingFragment implements
        ImageQinNiuActivity.UploadCallback, HttpDataManager.HttpCallback {

    /**
     * title, type and editable come from newInstance arguments; entityInfo aliases the state's
     * entity, so updateCountLabel sees every change made through getState().
     */
    private String title;
    private int type;
    private boolean editable;
    private Entity2 entityInfo;
    private TextView sectionTitle;
    private OnGalleryChangeListener listener;

    @Override
    public void onImagesUploaded(List<String> uploadPaths, List<String> uploadFilename) {
        uploadImages(uploadPaths, uploadFilename);
    }

    @Override
    public BasePhotoPickingFragment.PhotoPickingState getPhotoState() {
        return getState();
    }

    /**
     * mImagePaths and mImageDestFileName are parallel: index i pairs a local file with the name it
     * gets on upload. Entries exist only for images added after needToAddToEntityInfo became true.
     * mDidChangeImages is set by additions and removals, and mChangePosition by moveImageToFront.
     */
    protected static class GalleryState extends BasePhotoPickingFragment.PhotoPickingState {
        private ArrayList<String> mImagePaths;
        private ArrayList<String> mImageDestFileName;
        private ArrayList<ImageInfo> mShopImages;

        private boolean mDidChangeImages;
        private boolean mChangePosition;
        private boolean needToAddToEntityInfo = false;

        private Entity2 entityInfo;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Section title.
     * @param type  the type of this gallery
     * @return A new instance of fragment EntityImageGalleryFragment.
     */
    public static EntityImageGalleryFragment newInstance(String title, int type, boolean editable, Entity2 entityInfo) {
        // The entity is stored as a Serializable argument and read back in onCreate.
        EntityImageGalleryFragment fragment = new EntityImageGalleryFragment();
        Bundle args = new Bundle();
        args.putString("title_argument", title);
        args.putInt("type_argument", type);
        args.putBoolean("edit_argument", editable);
        args.putSerializable("entity_argument", entityInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryState getState() {
        return (GalleryState) getCurrentState();
    }

    @Override
    protected FragmentState createState() {
        return new GalleryState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title_argument");
            type = getArguments().getInt("type_argument");
            editable = getArguments().getBoolean("edit_argument");
            // Picking and editing in the base grid are allowed only for an editable gallery.
            selectable = editable;
            // The entity is taken from the arguments only on first creation. needToAddToEntityInfo
            // starts false so that loading existing images does not append duplicates to the
            // entity.
            if (savedInstanceState == null && getArguments() != null) {
                getState().entityInfo = (Entity2) getArguments().getSerializable("entity_argument");
                getState().needToAddToEntityInfo = false;
            }

            entityInfo = getState().entityInfo;
        }
        // The done menu exists only when editable, so uploads cannot start from a read-only
        // gallery.
        setHasOptionsMenu(editable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_entity_image_gallery, container, false);
        stateView = new StateView(getActivity(), (ViewGroup) view.findViewById(R.id.root_container_view));
        initViews(view, savedInstanceState);
        return view;
    }

    protected void initViews(View view, Bundle savedInstanceState) {
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(title);
        imageGrid = (GridView) view.findViewById(R.id.image_grid);
        imageCountLabel = (TextView) view.findViewById(R.id.main_image_count_label);
        // The image list is created once and handed to setupGrid as the grid adapter's backing
        // list.
        if (getState().mShopImages == null) {
            getState().mShopImages = new ArrayList<ImageInfo>();
        }
        super.setupGrid(view, getState().mShopImages);
        imageAdapter.descriptionVisible = true;
        // Existing images are loaded only when there is no saved instance state; the pending
        // upload lists start empty at that point.
        if (savedInstanceState == null) {
            getState().mImagePaths = new ArrayList<String>();
            getState().mImageDestFileName = new ArrayList<String>();
            ArrayList<CommodityImage> commodityImageArrayList;
            if (type == 0) {         // 环境图
                commodityImageArrayList = getState().entityInfo.getShopImages();
            } else {                // 介绍图
                commodityImageArrayList = getState().entityInfo.getCommodityImages();
            }
            for (int i = 0; i < commodityImageArrayList.size(); i++) {
                CommodityImage commodityImage = commodityImageArrayList.get(i);
                String imageLocation = commodityImage.getImageLocalFilePath();
                // Images with a local file go through ThumbnailTask. Remote ones are added at once
                // with their normal and thumbnail addresses expanded to full URLs.
                if (!StringUtils.isEmpty(imageLocation)) {
                    ImageInfo info = new ImageInfo(imageLocation);
                    info.imageDescription = commodityImage.getImg_desc();
                    ThumbnailTask task = new ThumbnailTask();
                    task.execute(info);
                } else {
                    ImageInfo info = new ImageInfo();
                    info.imageDescription = commodityImage.getImg_desc();
                    info.originalImageURL = ImageUrlHelper.toFullUrl(commodityImage.getImg_normal());
                    info.thumbnailURL = ImageUrlHelper.toFullUrl(commodityImage.getImg_thumb());
                    addImage(info);
                }
            }
        }
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // From here on, each addImage call counts as a new image and is appended to the entity and
        // to the pending upload lists.
        getState().needToAddToEntityInfo = true;
    }

    @Override
    public void updateCountLabel() {
        // The count comes from the entity's image list, not from the grid, and test mode selects a
        // different format string.
        if (type == 0) {
            if (WNBaseApplication.getInstance().isTestMode()) {
                imageCountLabel.setText(getString(R.string.image_count_text_format_customer, entityInfo.getShopImages().size()));
            } else {
                imageCountLabel.setText(getString(R.string.image_count_text_no_limit_format, entityInfo.getShopImages().size()));
            }
        } else {
            if (WNBaseApplication.getInstance().isTestMode()) {
                imageCountLabel.setText(getString(R.string.image_count_text_format_customer, entityInfo.getCommodityImages().size()));
            } else {
                imageCountLabel.setText(getString(R.string.image_count_text_no_limit_format, entityInfo.getCommodityImages().size()));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnGalleryChangeListener, or attaching fails with
        // ClassCastException.
        try {
            listener = (OnGalleryChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void addImage(ImageInfo info) {
        super.addImage(info);
        getState().mDidChangeImages = true;
        // Only new images get a CommodityImage; its local path is kept so uploadImages can later
        // match it to the uploaded name.
        if (getState().needToAddToEntityInfo) {
            CommodityImage commodityImage = new CommodityImage();
            commodityImage.setImg_desc(info.imageDescription);
            // 保存照片原地址，用于上传完成后绑定后台地址
            commodityImage.setImageLocalFilePath(info.imagePath);
            // The file name is generated from the image width, height and "jpg". The thumbnail
            // name is the same name scaled to the thumbnail size.
            String fileName = ImageUtil.generateImageName(getImageWidth() + "", getImageHeight() + "", "jpg");
            String thumbName = ImageUrlHelper.scaleImageUrl(fileName, getThumbWidth(), getThumbHeight());
            commodityImage.setImg_thumb(thumbName);
            commodityImage.setImg_normal(fileName);

            if (type == 0) {         // 环境图
                getState().entityInfo.addShopImage(commodityImage);
            } else {                // 介绍图
                getState().entityInfo.addCommodityImage(commodityImage);
            }
            // Both lists grow together so their indexes stay aligned.
            getState().mImagePaths.add(info.imagePath);
            getState().mImageDestFileName.add(fileName);
        }
    }

    @Override
    protected void removeImage(int position) {
        // Removes the grid entry and the entity entry at the same position, which relies on both
        // lists having the same order.
        super.removeImage(position);
        getState().mDidChangeImages = true;
        CommodityImage commodityImage;
        if (type == 0) {         // 环境图
            commodityImage = getState().entityInfo.getShopImages().get(position);
            getState().entityInfo.removeShopImage(position);
        } else {
            commodityImage = getState().entityInfo.getCommodityImages().get(position);
            getState().entityInfo.removeCommodityImage(position);
        }
        if (commodityImage != null) {
            int index = -1;
            // Looks up the removed image's img_normal case-insensitively among pending names. Only
            // images not yet uploaded can match; otherwise index stays -1 and the lists are left
            // alone.
            for (int i = 0; i < getState().mImageDestFileName.size(); i++) {
                if (getState().mImageDestFileName.get(i).equalsIgnoreCase(commodityImage.getImg_normal())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                // The same index is removed from both lists to keep them paired.
                getState().mImageDestFileName.remove(index);
                getState().mImagePaths.remove(index);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Test mode uses menu_done; otherwise menu_shop_image is inflated.
        if (WNBaseApplication.getInstance().isTestMode()) {
            inflater.inflate(R.menu.menu_done, menu);
        } else {
            inflater.inflate(R.menu.menu_shop_image, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // Choices go in priority order: pending files are uploaded first, then a reorder alone
            // is saved, then other changes are reported without a server call, and otherwise the
            // screen is cancelled.
            if (getState().mImagePaths.size() > 0) {
                // The host must be an ImageQinNiuActivity, or this cast throws ClassCastException;
                // its upload calls back onImagesUploaded.
                ImageQinNiuActivity imageQinNiuActivity = (ImageQinNiuActivity) hostActivity;
                imageQinNiuActivity.callback = this;
                imageQinNiuActivity.startUpload(getState().mImagePaths);
            } else if (getState().mChangePosition) {
                // Empty lists mean no address is rewritten, and only the new order is sent.
                uploadImages(new ArrayList<String>(), new ArrayList<String>());
            } else if (getState().mDidChangeImages) {
                listener.onEntityUpdated(getState().entityInfo);
            } else {
                hostActivity.setResult(Activity.RESULT_CANCELED);
                hostActivity.finish();
            }
            handled = true;
        } else if (id == R.id.action_top) {
            if (imageAdapter != null) {
                scrollToTop();
            }
        }
        // Only the done action reports the item as handled; action_top returns false even after
        // scrolling.
        return handled;
    }

    /**
     * 上传图片到后台
     *
     * @param filePath  本地地址
     * @param filenames 上传后服务器返回地址
     */
    private void uploadImages(final List<String> filePath, final List<String> filenames) {
        EntityManager entityManager = new EntityManager(getAppContext());
        // 将远程地址绑定后台返回地址
        for (CommodityImage commodityImage : type == 0 ? getState().entityInfo.getShopImages() : getState().entityInfo.getCommodityImages()) {
            int i = 0;
            for (String path : filePath) {
                if (path.equals(commodityImage.getImageLocalFilePath())) {
                    // filenames must be index-aligned with filePath, since the counter i picks the
                    // name for each path.
                    commodityImage.setImg_normal(com.wn.wnbase.managers.HttpDataManager.host("https://cdn.example") + "/" + filenames.get(i));
                }
                i++;
            }
        }
        // The result arrives in onComplete, which hides progress and, when the entity update
        // succeeded, notifies the listener.
        entityManager.updateEntity(getState().entityInfo, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String taskName) {
        // Progress is shown when a request starts and hidden in onComplete for every task.
        showProgress();
    }

    @Override
    public void onComplete(String taskName, Boolean success, String msg, Object result) {
        hideProgress();
        // Only the entity update task informs the listener, and only on success.
        if (taskName.equalsIgnoreCase(EntityManager.entitySelectUpdateKey)) {
            if (Boolean.TRUE.equals(success)) {
                listener.onEntityUpdated(getState().entityInfo);
            } else {
                showError(StringUtils.isEmpty(msg) ? getString(R.string.server_error) : msg);
            }
        }
    }

    @Override
    public void onError(String taskName, int responseCode) {
        // The response code is appended to the generic server error text.
        showError(getString(R.string.server_error) + ", code:" + responseCode);
    }

    @Override
    protected void onImageEdited(String imageDescription, String price, int position) {
        // The grid entry always gets the new description; the entity entry is updated only when
        // position is within its list.
        imageAdapter.getImage(position).imageDescription = imageDescription;
        if (type == 0) {
            if (getState().entityInfo.getShopImages().size() > position) {
                CommodityImage commodityImage = getState().entityInfo.getShopImages().get(position);
                commodityImage.setImg_desc(imageDescription);
                commodityImage.setPrice(price);
            }
        } else {
            if (getState().entityInfo.getCommodityImages().size() > position) {
                CommodityImage commodityImage = getState().entityInfo.getCommodityImages().get(position);
                commodityImage.setImg_desc(imageDescription);
                commodityImage.setPrice(price);
            }
        }
        // Invalidating makes the grid rebuild its rows with the new description.
        imageAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void moveImageToFront(int position) {
        // Only shop images (type 0) are reordered, and only in the entity's list. mChangePosition
        // makes done save the order even without new files.
        if (type == 0) {
            if (getState().entityInfo.getShopImages().size() > position) {
                CommodityImage commodityImage = getState().entityInfo.getShopImages().get(position);
                getState().entityInfo.getShopImages().remove(position);
                getState().entityInfo.getShopImages().add(0, commodityImage);
                getState().mChangePosition = true;
            }
        }
    }

    /**
     * The host activity receives the edited entity after a successful save, or directly when there
     * was nothing to upload.
     */
    public interface OnGalleryChangeListener {
        void onEntityUpdated(Entity2 updatedEntityInfo);
    }
}
