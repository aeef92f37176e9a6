/*
 * Base row view for public messages: it remembers the last bound PublicMessage and offers a colour
 * template that subclasses apply to their panel and mask views. Subclasses inflate their own
 * layout, set messagePanel and messageImageMask in the constructor, and call super.bind first so
 * that getPublicMessage returns the message currently shown.
 */
package customer.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wn.wnbase.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message2.PublicMessage;
import com.wn.customer.R;

public class MessageView extends RelativeLayout {
	private PublicMessage publicMessage;
	protected String messageType;
	protected LinearLayout messagePanel;
	protected ImageView messageImageMask;
	public RelativeLayout contentLayout;
	public ImageView iconView;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stores the message without touching any child view, unlike the bind methods of the
	 * subclasses.
	 */
	public void setPublicMessage(PublicMessage publicMessage) {
		this.publicMessage = publicMessage;
	}

	public void bind(PublicMessage publicMessage, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		this.publicMessage = publicMessage;
	}

	public PublicMessage getPublicMessage() {
		return this.publicMessage;
	}
	/**
	 * Matching ignores case, so "RED" and "Red" both pick red, and any other value falls to
	 * orange. A null template throws, and messagePanel and messageImageMask must already be set.
	 */
	protected void setupTemplate(String template){
		if(template.equalsIgnoreCase("red")) {
			ViewUtils.setBackground(messagePanel, getResources().getDrawable(R.drawable.red_roundcorner_rect));
			messageImageMask.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));
		}else if(template.equalsIgnoreCase("yellow")) {
			ViewUtils.setBackground(messagePanel, getResources().getDrawable(R.drawable.yellow_roundcorner_rect));
			messageImageMask.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));
		}else {
			ViewUtils.setBackground(messagePanel, getResources().getDrawable(R.drawable.orange_roundcorner_rect));
			messageImageMask.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));
		}
	}
}
