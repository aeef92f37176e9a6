/*
 * Lets the user edit an image's description and, optionally, its price, then hands both texts back
 * to the hosting activity. newInstance stores the flag and the initial texts as arguments, and
 * onCreate reads them back. initViews fills the inputs, caps the description at LIMIT_CHAR
 * characters and keeps a remaining-characters counter in sync. The Done action checks the required
 * fields and passes the texts to the DescriptionEditListener, which onAttach requires the activity
 * to implement and onDetach drops.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class ImageDescriptionEditFragment extends BaseFragment {

    private EditText descriptionInput;
    private TextView charCountView;
    private LinearLayout priceSection;
    private EditText priceInput;
    /**
     * False unless the arguments say otherwise; it controls both the visibility of the price
     * section and whether a price is required.
     */
    private boolean showPrice = false;
    private String imageDescription;
    private String price;

    public interface DescriptionEditListener {
        public void saveDescription(String description, String price);
    }
    private DescriptionEditListener listener;

    /**
     * showPrice is unboxed when stored, so passing null throws a NullPointerException.
     */
    public static ImageDescriptionEditFragment newInstance(Boolean showPrice, String imageDescription, String price) {
        ImageDescriptionEditFragment fragment = new ImageDescriptionEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("showPrice", showPrice);
        args.putString("imageDescription", imageDescription);
        args.putString("price", price);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            showPrice = getArguments().getBoolean("showPrice", false);
            imageDescription = getArguments().getString("imageDescription");
            price = getArguments().getString("price");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_image_description_edit, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {

        descriptionInput = (EditText) view.findViewById(R.id.image_description_input);
        InputFilter[] FilterArray = new InputFilter[1];
        // The filter is installed before setText, so an initial description longer than LIMIT_CHAR
        // is cut too, and the counter never goes below zero.
        FilterArray[0] = new InputFilter.LengthFilter(LIMIT_CHAR);
        descriptionInput.setFilters(FilterArray);
        descriptionInput.setText(imageDescription);

        charCountView = (TextView) view.findViewById(R.id.image_description_fill_char_count);
        descriptionInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCount();
            }

            public void afterTextChanged(Editable s) { }
        });
        // Called once directly because setText ran before the watcher was attached, so the watcher
        // missed the initial text.
        updateCharCount();

        priceInput = (EditText) view.findViewById(R.id.price_input);
        priceSection = (LinearLayout) view.findViewById(R.id.price_section);

        // The price is filled in only when the section is shown, but the input is read on save
        // either way.
        if (showPrice) {
            priceSection.setVisibility(View.VISIBLE);
            priceInput.setText(price);
        }
        else
            priceSection.setVisibility(View.GONE);

    }

    private final static int LIMIT_CHAR = 300;

    private void updateCharCount() {
        int count = descriptionInput.getText().length();
        // Shows the remaining characters: with 120 typed, the string is formatted with 180.
        charCountView.setText(getString(R.string.word_count_text, (LIMIT_CHAR - count)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Price is checked first when shown, then the description; each failure shows a
            // message and returns true, so nothing is saved.
            if (showPrice && TextUtils.isEmpty(priceInput.getText().toString())) {
                showMessage(getString(R.string.price_is_required));
                return true;
            }
            if (TextUtils.isEmpty(descriptionInput.getText().toString())) {
                showMessage(getString(R.string.commodity_desc_is_required));
                return true;
            }
            // Hides the keyboard before control passes to the host.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
            // The price text is passed even when the price section is hidden; returning false
            // leaves the event unconsumed for other handlers.
            listener.saveDescription(descriptionInput.getText().toString(), priceInput.getText().toString());
            return false;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the required interface, so a host without
            // it is caught before the user can save.
            listener = (DescriptionEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ImageDescriptionEditFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
