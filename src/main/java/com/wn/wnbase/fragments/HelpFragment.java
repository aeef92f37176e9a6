/*
 * Shows a help button that opens HelpAndAnswerActivity. The fragment builds on
 * CustomLocationMapFragment and reads an optional HelpFragmentType from its arguments.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wn.wnbase.activities.HelpAndAnswerActivity;

import com.wn.customer.R;

public class HelpFragment extends CustomLocationMapFragment {

    private Button helpButton;

    private HelpListener listener;

    private HelpFragmentType fragmentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // fragmentType stays null without arguments; a stored value that is not a
            // HelpFragmentType makes this cast throw ClassCastException.
            fragmentType = (HelpFragmentType) getArguments().getSerializable("ARG_FRAGMENT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        helpButton = (Button) view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new HelpAndAnswerActivity from the host activity.
                Intent intent = new Intent(hostActivity, HelpAndAnswerActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped once the fragment leaves its activity.
        listener = null;
    }

    public interface HelpListener {
    }

    /**
     * The two modes a caller can pass under "ARG_FRAGMENT_TYPE".
     */
    public static enum HelpFragmentType {
        CREATE, ANSWER
    }
}
