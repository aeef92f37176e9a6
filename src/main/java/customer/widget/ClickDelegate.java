/*
 * Turns each click on its view into a toggle call on the owning CheckboxView.
 */
package customer.widget;

import android.view.View;

/**
 * 整个视图单击监听器
 */
final class ClickDelegate implements View.OnClickListener {

    final CheckboxView owner;

    ClickDelegate(CheckboxView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.toggle();
    }
}
