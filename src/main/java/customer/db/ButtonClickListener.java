/*
 * Forwards a click on any view to the static OptionPanel.onButtonClick, passing the panel given at
 * construction.
 */
package customer.db;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener
{

    ButtonClickListener(OptionPanel optionPanel)
    {
        owner = optionPanel;
    }

    @Override
    public final void onClick(View view)
    {
        OptionPanel.onButtonClick(owner);
    }

    private final OptionPanel owner;
}
