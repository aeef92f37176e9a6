/*
 * Shows a money-offer card in a chat row. The constructor inflates the card layout into the
 * inherited messageContainer and finds its views. bindMessage fills the title, content, an
 * optional validity range, the image and the amount. It then installs a click listener that opens
 * MoneyMessageActivity with the message's details as extras. super.bindMessage runs first, and the
 * label colour for the template type is applied last.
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
import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.wnbase.util.DateUtil;

import com.wn.customer.R;
import customer.account.AppSession;
import customer.chat.ChatMessage;
import customer.message.MessageBase;
import customer.state.ImageUrlHelper;

import org.ocpsoft.prettytime.PrettyTime;

public class MoneyMessageHolder extends ChatMessageHolder
{

    private ImageView imageView;

    private TextView titleView;

    private TextView amountView;

    private TextView contentView;

    private TextView validityView;

    private View itemView;

    private PrettyTime prettyTime = new PrettyTime();
    
    public MoneyMessageHolder(ChattingActivity activity, LayoutInflater inflater,
			View convertView) {
		super(activity, inflater, convertView);
	       // With attachToRoot set to true, inflate returns messageContainer itself rather than
	       // the inflated card, so itemView and the click listener set later belong to the
	       // container.
	       itemView = inflater.inflate(
	                R.layout.chat_money_message_item, messageContainer, true);
	        itemView.setClickable(true);

	        titleView = (TextView) convertView.findViewById(R.id.message_title);
	        contentView = (TextView) convertView.findViewById(R.id.message_content);
	        imageView = (ImageView) convertView.findViewById(R.id.message_image);
	        validityView = (TextView) convertView.findViewById(R.id.message_validity_range);
	        amountView = (TextView) convertView.findViewById(R.id.amount_label);
            // Assigns the inherited panel and mask fields from this card layout.
            messagePanel = (LinearLayout) convertView.findViewById(R.id.message_panel);

            ladderLabel = (ImageView) convertView.findViewById(R.id.message_image_mask);
	}
	
	@Override
	public void bindMessage(ChatMessage message) {
		super.bindMessage(message);
		
        contentView.setText(message.getMessageContent());
        titleView.setText(message.getMessageTitle());
        // Timestamps are in seconds and are scaled by 1000 to milliseconds before formatting. A
        // side that is 0 or less stays blank, so start 0 with a valid end gives "-" followed by
        // the end date, and both 0 give just "-". With the flag off the field is cleared, so a
        // recycled row shows no stale range.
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
          
        // Only null selects the placeholder, which is set explicitly so a reused row does not keep
        // the previous message's image. An empty path still goes through toFullUrl.
        String image = message.getDefaultImagePath();
        if(image != null){
        	String imageUrl = ImageUrlHelper.toFullUrl(image);
        	imageLoader.displayImage(imageUrl, imageView,displayOptions,null);
        }else{
        	Drawable placeHolderDrawable = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
        	imageView.setImageDrawable(placeHolderDrawable);
        }
        
        AppSession.getInstance().getAccountInfo();
        amountView.setText(message.getFirstPriceValue());
        
        // A new listener replaces the previous one on every bind, and it reads the holder's
        // message field when clicked, not the bind argument.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MoneyMessageActivity.class);
                intent.putExtra("title", MoneyMessageHolder.this.message.getMessageTitle());
                intent.putExtra("content", MoneyMessageHolder.this.message.getMessageContent());
                // Seven card fields are copied into a fresh MessageBase, which must be
                // Serializable or Parcelable for this putExtra to compile. A null card throws
                // NullPointerException at click time.
                MessageBase messageBase = new MessageBase();
                MessageBase card = MoneyMessageHolder.this.message.getCard();
                messageBase.message_id = card.getMessage_id();
                messageBase.message_content= card.getMessage_content();
                messageBase.message_create_date= card.getMessage_create_date();
                messageBase.message_status= card.getMessage_status();
                messageBase.message_type= card.getMessage_type();
                messageBase.message_update_time= card.getMessage_update_time();
                messageBase.entity_id = card.getEntity_id();
                intent.putExtra("message",messageBase);
                // image_name is omitted when there is no image, so the receiver finds no such
                // extra rather than a null one.
                if(MoneyMessageHolder.this.message.getDefaultImagePath() != null){
                    intent.putExtra("image_name" , MoneyMessageHolder.this.message.getDefaultImagePath());
                }

                intent.putExtra("summary" , MoneyMessageHolder.this.message.getMessageSummary());
                intent.putExtra("expire_date" , MoneyMessageHolder.this.message.getExpireDateFlag());
                intent.putExtra("template_type" , MoneyMessageHolder.this.message.getTemplateType());
                // Dates are sent only when the expiry flag is set and are already in milliseconds,
                // so a start of 1500 seconds is sent as 1500000.
                if(MoneyMessageHolder.this.message.getExpireDateFlag()){
                    intent.putExtra("start_date" ,  MoneyMessageHolder.this.message.getMessageStartDateTimeStamp() *  1000L);
                    intent.putExtra("end_date" ,  MoneyMessageHolder.this.message.getMessageEndDateTimeStamp() *  1000L);
                }
                activity.startActivity(intent);
            }
        });


        applyLabelColor(this.message.getTemplateType());

	}
}
