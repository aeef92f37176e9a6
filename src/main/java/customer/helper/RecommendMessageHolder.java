/*
 * Shows a recommendation card in a chat row and opens RecommendMessageActivity when it is tapped.
 * The constructor inflates the card into the inherited messageContainer and finds its views.
 * bindMessage fills the title, content, an optional validity range and the image. It then installs
 * the click listener and applies the label colour for the template type. The flow matches the
 * money card except that there is no amount view and no summary extra is sent.
 */
package customer.helper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.RecommendMessageActivity;
import com.wn.wnbase.util.DateUtil;

import com.wn.customer.R;
import customer.chat.ChatMessage;
import customer.message.MessageBase;
import customer.state.ImageUrlHelper;

import org.ocpsoft.prettytime.PrettyTime;

public class RecommendMessageHolder extends ChatMessageHolder {

    private ImageView imageView;

    private TextView titleView;

    private TextView contentView;

    private TextView validityView;

    private View itemView;

    private PrettyTime prettyTime = new PrettyTime();

    public RecommendMessageHolder(ChattingActivity activity, LayoutInflater inflater, View convertView) {
        super(activity, inflater, convertView);

        // inflate returns messageContainer because attachToRoot is true, so the click listener set
        // in bindMessage covers the whole container.
        itemView = inflater.inflate(
                R.layout.chat_recommend_message_item, messageContainer, true);
        itemView.setClickable(true);

        titleView = (TextView) convertView.findViewById(R.id.message_title);
        contentView = (TextView) convertView.findViewById(R.id.message_content);
        imageView = (ImageView) convertView.findViewById(R.id.message_image);
        validityView = (TextView) convertView.findViewById(R.id.message_validity_range);
        // Assigns the inherited panel and mask fields from this card layout.
        messagePanel = (LinearLayout) convertView.findViewById(R.id.message_panel);

        ladderLabel = (ImageView) convertView.findViewById(R.id.message_image_mask);
    }

    @Override
    public void bindMessage(ChatMessage message) {
        super.bindMessage(message);

        contentView.setText(message.getMessageContent());
        titleView.setText(message.getMessageTitle());
        // Start and end are in seconds and are scaled to milliseconds before formatting. A side
        // that is 0 or less stays blank, so start 0 and end 0 give "-". With the flag off the text
        // is cleared for recycled rows.
        if(!message.getExpireDateFlag()){
            validityView.setText("");
        }else{
            long startDateValue = message.getMessageStartDateTimeStamp();
            long endDateValue = message.getMessageEndDateTimeStamp();
            String dateRange = "";
            if(startDateValue > 0){
                dateRange += DateUtil.formatMillis(startDateValue * 1000L, "yy-MM-dd");
            }

            dateRange += "-";
            if(endDateValue > 0){
                dateRange += DateUtil.formatMillis(endDateValue * 1000L, "yy-MM-dd");
            }
            validityView.setText(dateRange);
        }

        // Only null shows the placeholder, which also replaces any image left from a previous
        // message in a reused row.
        String image = message.getDefaultImagePath();
        if(image != null){
            String imageUrl = ImageUrlHelper.toFullUrl(image);
            imageLoader.displayImage(imageUrl, imageView,displayOptions,null);
        }else{
            Drawable placeHolderDrawable = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeHolderDrawable);
        }

        // The listener is replaced on every bind and reads the holder's message field at click
        // time.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RecommendMessageActivity.class);
                intent.putExtra("title", RecommendMessageHolder.this.message.getMessageTitle());
                intent.putExtra("content", RecommendMessageHolder.this.message.getMessageContent());
                // A fresh MessageBase carries seven fields copied from the card. It must be
                // Serializable or Parcelable to be an extra, and a null card throws
                // NullPointerException on tap.
                MessageBase messageBase = new MessageBase();
                MessageBase card = RecommendMessageHolder.this.message.getCard();
                messageBase.message_id = card.getMessage_id();
                messageBase.message_content= card.getMessage_content();
                messageBase.message_create_date= card.getMessage_create_date();
                messageBase.message_status= card.getMessage_status();
                messageBase.message_type= card.getMessage_type();
                messageBase.message_update_time= card.getMessage_update_time();
                messageBase.entity_id = card.getEntity_id();
                intent.putExtra("message",messageBase);
                // With no image, no image_name extra is added at all.
                if(RecommendMessageHolder.this.message.getDefaultImagePath() != null){
                    intent.putExtra("image_name" , RecommendMessageHolder.this.message.getDefaultImagePath());
                }

                intent.putExtra("expire_date" , RecommendMessageHolder.this.message.getExpireDateFlag());
                intent.putExtra("template_type" , RecommendMessageHolder.this.message.getTemplateType());
                // start_date and end_date exist only when the expiry flag is set and are in
                // milliseconds, so 1500 seconds becomes 1500000.
                if(RecommendMessageHolder.this.message.getExpireDateFlag()){
                    intent.putExtra("start_date" ,  RecommendMessageHolder.this.message.getMessageStartDateTimeStamp() *  1000L);
                    intent.putExtra("end_date" ,  RecommendMessageHolder.this.message.getMessageEndDateTimeStamp() *  1000L);
                }
                activity.startActivity(intent);
            }
        });

        applyLabelColor(this.message.getTemplateType());
    }
}
