/*
 * Binds one moment post (a ThreadListResponse.Thread) into the item_post_message layout and routes
 * taps back through MomentPostListener. getView looks up the child widgets, stores them in fields,
 * clears old reply rows and calls bindData. bindData fills the time, avatar, likes, images, name,
 * medals, content, reply rows, like state and the "more threads" row. The fields point at
 * whichever view was bound last, so onLike and the click handlers act on that view; onLike updates
 * post locally and redraws the likes strip through bindLikes.
 */
package customer.moment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.activities.MomentThreadsListActivity;
import com.wn.wnbase.adapters.MessageAdapter.MessageType;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.FlowLayout;
import com.wn.wnbase.widgets.FlowLayout.FlowLayoutParams;
import com.wn.wnbase.widgets.UserItemView;
import com.wn.wnbase.widgets.WNPostMessageLayout;
import com.wn.wnbase.widgets.WNPostMessageLayout.PostActionListener;

import customer.account.MomentsManager;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.moments2.ThreadListResponse.ThreadLikeUser;
import customer.moments2.ThreadListResponse;
import customer.moments2.ThreadListResponse.ThreadReply;
import customer.state.EmojiManager;

public class MomentPostItem implements OnClickListener, PostActionListener, SimpleListItem {

    ImageView replyIcon;
    ImageView[] medalIcons;

    /**
     * The host supplies these callbacks through listener. Comment and reply taps check listener
     * for null first, while like, author and image taps call it directly, so listener must be set
     * before those views can be tapped.
     */
    public interface MomentPostListener {
        void onLikeRequested(MomentPostItem item);

        void onCommentClicked(MomentPostItem item);

        void onAuthorClicked(int accountID);

        void onImageClicked(MomentPostItem item, int imageIndex);

        void onReplyToUser(MomentPostItem item, String replyThreadID, String accountID, String userName);
    }

    public MomentPostItem(Context context) {
        this.context = context;

        // Post thumbnails show ic_img_placeholder while loading or when the URL is empty, and are
        // cached both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_img_placeholder)
                .showImageForEmptyUri(R.drawable.ic_img_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Same builder chain as imageOptions plus the RoundedBitmapDisplayer(10) step; used only for the
        // author avatar.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public int getViewType() {
        // Uses the ordinal of MessageType.MOMENT_MESSAGE, so this item's view type changes if that
        // enum's constants are reordered.
        return MessageType.MOMENT_MESSAGE.ordinal();
    }

    WNPostMessageLayout postMessageLayout;
    Context context;

    /**
     * The post being shown; getView, bindData and onLike all read or change it, so it must be set
     * before getView is called.
     */
    public ThreadListResponse.Thread post;
    public MomentPostListener listener;

    FlowLayout likeLayout;
    View likeDivider;
    FlowLayout imageLayout;
    LinearLayout replyLayout;
    LinearLayout replyContainer;
    RelativeLayout moreThreadsLayout;
    TextView moreThreadsText;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions avatarOptions;


    @Override
    public View getView(LayoutInflater inflater, View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_post_message, null);
        }
        // Lookups run on every call, not only after inflation, because this item may be handed a
        // view last bound by another item; afterwards the fields point at the view being returned.
        postMessageLayout = (WNPostMessageLayout) view.findViewById(R.id.post_message_layout);
        // Routes the layout's like and detail actions to this item's onLike and onDetail,
        // replacing whichever item held the view before.
        postMessageLayout.listener = this;
        this.likeLayout = (FlowLayout) postMessageLayout.findViewById(R.id.post_like_layout);
        this.imageLayout = (FlowLayout) postMessageLayout.findViewById(R.id.post_image_layout);
        this.likeDivider = postMessageLayout.findViewById(R.id.like_divider);
        this.replyLayout = (LinearLayout) postMessageLayout.findViewById(R.id.reply_layout);
        this.replyContainer = (LinearLayout) postMessageLayout.findViewById(R.id.reply_container_layout);

        this.replyIcon = (ImageView) postMessageLayout.findViewById(R.id.reply_icon);

        RelativeLayout medalPanel = (RelativeLayout) postMessageLayout.findViewById(R.id.medal_panel);
        medalIcons = new ImageView[5];
        medalIcons[0] = (ImageView) medalPanel.findViewById(R.id.medal_1);
        medalIcons[1] = (ImageView) medalPanel.findViewById(R.id.medal_2);
        medalIcons[2] = (ImageView) medalPanel.findViewById(R.id.medal_3);
        medalIcons[3] = (ImageView) medalPanel.findViewById(R.id.medal_4);
        medalIcons[4] = (ImageView) medalPanel.findViewById(R.id.medal_5);

        ((TextView) postMessageLayout.findViewById(R.id.reply_text)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onCommentClicked(MomentPostItem.this);
                }
            }
        });
        // The reply icon and the reply text above it both forward to onCommentClicked.
        replyIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onCommentClicked(MomentPostItem.this);
                }
            }
        });
        this.moreThreadsLayout = (RelativeLayout) postMessageLayout.findViewById(R.id.more_threads);
        this.moreThreadsText = (TextView) postMessageLayout.findViewById(R.id.more_threads_content);

        // bindData appends one ReplyView per reply, so rows from a recycled view are removed
        // first; without this, replies from earlier binds would pile up.
        replyContainer.removeAllViews();
        bindData();

        return view;
    }

    private void bindImages() {

        // Drops the images from any earlier bind before one ImageView is added for each entry of
        // threadImages.
        imageLayout.clearItems();

        // Each index i reads threadImageThumbnails[i], so the thumbnail array must be at least as
        // long as threadImages.
        for (int i=0; i<post.threadImages.length; i++){

            ImageView imageView = new ImageView(context){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // With two or more images, every tile is forced to the fixed
                    // moment_post_image_width by moment_post_image_height size; a lone image keeps
                    // the size its normal measure gives.
                    if (post.threadImages.length > 1) {
                        int width = (int) getResources().getDimension(R.dimen.moment_post_image_width);
                        int height = (int) getResources().getDimension(R.dimen.moment_post_image_height);
                        setMeasuredDimension(width, height);
                    }

                }
            };

            FlowLayoutParams imageLayoutParams = new FlowLayoutParams((int) context.getResources().getDimension(R.dimen.moment_post_image_horizontal_space),
                    (int) context.getResources().getDimension(R.dimen.moment_post_image_vertical_space));

            imageView.setLayoutParams(imageLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setClickable(true);
            // Copied to a final local so each click listener passes its own position; the third
            // tile, for example, reports 2.
            final int index = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onImageClicked(MomentPostItem.this, index);
                }
            });

            ImageLoader.getInstance().displayImage(post.threadImageThumbnails[i], imageView, imageOptions);

            // The params object is already attached to the view, so changing its width and height
            // here still applies when the tile is laid out.
            if (post.threadImages.length > 1){
                imageLayoutParams.height = (int) context.getResources().getDimension(R.dimen.moment_post_image_height_size);
                imageLayoutParams.width = (int) context.getResources().getDimension(R.dimen.moment_post_image_width_size);
            }

            imageLayout.addItem(imageView);
        }
    }

    private void bindLikes(){
        likeLayout.clearItems();

        // Caps the number of names shown at five: likeCount 8 gives number 5, while likeCount 3
        // gives 3.
        int number = post.likeCount < 5 ? post.likeCount : 5;

        // total like count comes first
        if (number > 0){
            // For likeCount 8 this first item reads "(8)"; no count item is added when there are
            // no likes.
            UserItemView first = new UserItemView(context);
            first.text.setText("(" + post.likeCount + ")");
            likeLayout.addItem(first);
        }

        // Entries 0 to number-1 of post.likes supply the names, so likes must hold at least number
        // users. Names are shown as text only, with the image removed.
        for (int i=0; i<=number; i++){
            UserItemView userItemView = new UserItemView(context);
            if (i == number){
                userItemView.removeImage();
                userItemView.text.setText("...");
            }else{
                ThreadLikeUser user = post.likes.get(i);
                userItemView.removeImage();
                userItemView.text.setText(user.userName);
                userItemView.user = user;
                likeLayout.addItem(userItemView);
            }
        }

        likeLayout.requestLayout();

        // The divider under the likes strip is shown only when there is at least one like.
        if (post.likeCount <= 0){
            likeDivider.setVisibility(View.GONE);
        }else{
            likeDivider.setVisibility(View.VISIBLE);
        }

        // Hides the whole reply area with GONE when the post has neither likes nor replies.
        // bindData calls this method right after setting the area INVISIBLE, so this GONE is the
        // value that stays.
        if (post.replyCount <= 0 && post.likeCount <= 0){
            replyLayout.setVisibility(View.GONE);
        }else{
            replyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLike(WNPostMessageLayout view) {
        // The host is told first; then the local copy is updated without waiting for a response.
        // liked becomes true, likeCount goes up by one (for example 2 to 3), and the current
        // account is appended to likes so that bindLikes shows it.
        listener.onLikeRequested(this);
        post.liked = true;
        post.likeCount += 1;
        ThreadLikeUser user = new ThreadLikeUser();
        AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
        user.userID = accountInfo.getAccountId();
        user.userName = accountInfo.getUserName();
        post.likes.add(user);
        bindLikes();
    }

    @Override
    public void onDetail(WNPostMessageLayout view) {
        // Opens MomentThreadsListActivity with the whole post as the "post" extra, just as the
        // "more threads" row below does.
        Intent intent = new Intent(context, MomentThreadsListActivity.class);
        intent.putExtra("post", post);

        context.startActivity(intent);
    }

    public void onClick(View view) {

    }

    private void bindData(){

        String dateTime = DateUtil.formatRelativeTime(post.baseInfoVersion, context);
        postMessageLayout.timeStamp.setText(dateTime);

        // A null or empty authorImage shows default_hd_avatar directly instead of asking the
        // loader for a URL.
        if (!TextUtils.isEmpty(post.authorImage)) {
            ImageLoader.getInstance().displayImage(post.authorImage, postMessageLayout.avatar, avatarOptions);
        } else {
            postMessageLayout.avatar.setImageResource(R.drawable.default_hd_avatar);
        }
        postMessageLayout.avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAuthorClicked(post.authorAccountID);
            }
        });

        if (post.replyCount <= 0 && post.likeCount <= 0){
            this.replyLayout.setVisibility(View.INVISIBLE);
        }else{
            this.replyLayout.setVisibility(View.VISIBLE);
        }

        bindLikes();

        bindImages();
        // entityName is preferred over authorName. If both are null the name is cleared, so a
        // recycled view does not keep the previous post's name.
        TextView userNameView = ((TextView) postMessageLayout.findViewById(R.id.user_name));
        if (post.entityName != null){
            userNameView.setText(post.entityName);
        }else if (post.authorName != null){
            userNameView.setText(post.authorName);
        }else{
            userNameView.setText("");
        }

        userNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAuthorClicked(post.authorAccountID);
            }
        });

        //update medal panel data
        for (int i=0; i<5; i++){
            ImageView medal = medalIcons[i];
            // Medals 0 to 3 are always shown and medal 4 is always hidden, whatever the post
            // holds.
            if (i < 4){
                medal.setVisibility(View.VISIBLE);
            }else{
                medal.setVisibility(View.GONE);
            }

        }
        TextView contentView =  (TextView) postMessageLayout.findViewById(R.id.post_content);
        // Null content clears the text; otherwise EmojiManager turns the content into a
        // CharSequence with its expressions parsed, and that is set as is.
        if (post.threadContent != null) {
            // emoji replace
            EmojiManager emojiManager = EmojiManager.getInstance();
            CharSequence charSequence = emojiManager.parseExpressions(context, post.threadContent);
            contentView.setText(charSequence);
        } else {
            contentView.setText("");
        }

        Log.d("MomentListItem", "replies count: " + post.replyCount);

        // post.replies must not be null, while null entries in it are skipped. Each reply becomes
        // one ReplyView appended to replyContainer, which getView emptied beforehand.
        for (ThreadReply reply : post.replies){
            if (reply == null){
                continue;
            }
            ReplyView replyView = new ReplyView(context);
            TextView replyContentView = (TextView) replyView.findViewById(R.id.reply_content);
            if (reply.replyContent != null) {
                final String accountID = reply.accountID;
                final String replyThreadID = reply.replyThreadID;
                final String userName = reply.authorName;

                replyContentView.setText(reply.replyContent);
                AccountInfo accountInfo = MomentsManager.getInstance().getAccountInfo();
                // Tapping a reply starts a reply to its author only when both account ids are
                // known and differ, so the current user's own replies get no tap handler.
                if (accountID != null && accountInfo.getAccountId() != null &&
                        !accountID.equals(accountInfo.getAccountId())){
                    replyContentView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null){
                                listener.onReplyToUser(MomentPostItem.this, replyThreadID, accountID, userName);
                            }
                        }
                    });
                }
            } else {
                replyContentView.setText("");
            }
            String replyTimeString = DateUtil.formatRelativeTime(reply.baseInfoVersion, context);
            replyView.timeText.setText(replyTimeString);

            // a reply to another comment shows the author, the reply text and the parent author
            if (StringUtils.isEmpty(reply.accountParentID) || "0".equals(reply.accountParentID)) {
                // only comment, no reply
                replyView.userNameText.setText(reply.authorName);
            } else {
                // comment, and then reply
                String userNameStr = reply.authorName + context.getResources().getString(R.string.reply) + reply.parentAuthorName;
                // Only a non-empty accountParentID other than "0" reaches this branch; "0" is
                // treated the same as having no parent.
                replyView.userNameText.setText(userNameStr);
            }

            this.replyContainer.addView(replyView);
        }

        // set like
        this.postMessageLayout.likeIcon.setSelected(post.liked);

        // Shows the "more threads" row when fewer replies are loaded than replyCount: with
        // replyCount 7 and 3 replies loaded, "{{1}}" in more_threads becomes "4".
        if (post.replyCount > post.replies.size()){

            moreThreadsLayout.setVisibility(View.VISIBLE);
            String text = context.getResources().getString(R.string.more_threads).replace("{{1}}", (post.replyCount - post.replies.size()) + "");
            moreThreadsText.setText(text);
            moreThreadsLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MomentThreadsListActivity.class);
                    intent.putExtra("post", post);

                    context.startActivity(intent);
                }
            });
        }else{
            // Hidden otherwise, so a recycled view does not keep the row from an earlier post.
            moreThreadsLayout.setVisibility(View.GONE);
        }
    }
}
