/*
 * Shows a voice-input indicator made of a text label and a VolumeBarView, inflated from
 * comp_voice_input_indicator_view. setVolumeLevel passes a level to the bar and then forces it to
 * redraw.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class VoiceInputIndicatorView extends RelativeLayout {
	Context context;
    public View rootView;
    private TextView indicatorText;
    public VolumeBarView volumeBar;
    
	public VoiceInputIndicatorView(Context context) {
		super(context);
		this.context = context;
	}
	
	public VoiceInputIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VoiceInputIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so rootView is this view itself, and the later lookups search its
        // children.
        rootView = inflater.inflate(R.layout.comp_voice_input_indicator_view, this, true);
        indicatorText = (TextView)rootView.findViewById(R.id.indicator_text);
        volumeBar = (VolumeBarView)rootView.findViewById(R.id.voice_bar);
	}

    public void setVolumeLevel(double volumeLevel) {
        volumeBar.setVolumeLevel(volumeLevel);
        // Schedules a redraw so the bar shows the level just set.
        volumeBar.invalidate();
    }
}
