/*
 * Forwards an adapter item click to the owning FormView as a position only; the clicked view and
 * its id are dropped.
 */
package customer.db;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectListener implements AdapterView.OnItemClickListener
{
	final FormView owner;
	
	ItemSelectListener(final FormView view)
	{
		owner = view;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		owner.selectItem(position);
	}
}
