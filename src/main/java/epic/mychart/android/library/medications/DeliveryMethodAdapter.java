/*
 * Renders delivery methods as checkable rows, each showing the method's localized name and, except
 * for pickup, the shared address. BaseListAdapter calls createHolder to cache a row's views and
 * bindHolder to fill them from the method at that position. selectedIndex decides which single row
 * is checked. setSelectedIndex only changes that field, so the list must be redrawn before the new
 * choice shows.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;

import java.util.List;

public class DeliveryMethodAdapter extends BaseListAdapter<DeliveryMethod> {
	/**
	 * One address is shown under every non-pickup row; when it is blank, no row shows an address
	 * line.
	 */
	private String address;
	private int selectedIndex;

	public DeliveryMethodAdapter(Context context, List<DeliveryMethod> methods, String address, int selectedIndex) {
		super(context, R.layout.wp_med_delivery_method_item, methods);
		this.address = address;
		this.selectedIndex = selectedIndex;
	}

	@Override
	protected Object createHolder(View row) {
		DeliveryMethodViewHolder holder = new DeliveryMethodViewHolder();
		holder.container = row.findViewById(R.id.wp_deliverymethod_container);
		holder.nameView = row.findViewById(R.id.wp_deliverymethod_name);
		holder.addressView = row.findViewById(R.id.wp_deliverymethod_address);
		return holder;

	}

	public void setSelectedIndex(int newSelectedIndex) {
		selectedIndex = newSelectedIndex;
	}

	@Override
	protected void bindHolder(int index, DeliveryMethod method, Object view, Context context) {
		DeliveryMethodViewHolder holder = (DeliveryMethodViewHolder) view;

		// A blank name hides the whole row, but the row's check state is still set at the end of
		// this method.
		String methodName = MedicationText.getDeliveryMethodName(getContext(), method.getType());
		if (!StringUtils.isBlank(methodName)) {
			// Make sure the layout is visible
			holder.container.setVisibility(View.VISIBLE);

			// Name
			holder.nameView.setText(methodName);

			// Address
			if (method.getType() == DeliveryMethod.DeliveryMethodType.Pickup ||
					StringUtils.isBlank(address)) {
				holder.addressView.setVisibility(View.GONE);
			} else {
				holder.addressView.setVisibility(View.VISIBLE);
				holder.addressView.setText(address);
			}
		} else {
			holder.container.setVisibility(View.GONE);
		}

		((CheckedTextView) holder.nameView).setChecked(selectedIndex == index ? true : false);
	}

	private static class DeliveryMethodViewHolder {
		View container;
		TextView nameView;
		TextView addressView;
	}
}
