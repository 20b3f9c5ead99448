/*
 * Binds appointment slots to list rows showing the slot time, a department and a provider, and
 * highlights one selected row. createHolder returns the row's cached view references, and
 * bindHolder fills them from the Slot at that position. The selection stored by
 * setSelectedPosition is applied the next time each row is bound.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SlotAdapter extends BaseListAdapter<Slot>
{
    /**
     * -1 matches no row, since positions start at 0, so nothing is highlighted until a position is
     * set.
     */
    private int selectedPosition = -1;

    public SlotAdapter(Context context, List<Slot> models)
    {
        super(context, R.layout.wp_sch_slot, models);
    }

    @Override
    protected Object createHolder(View view)
    {
        // A holder already stored as the view's tag is reused, so the four findViewById lookups
        // happen only for a view without one.
        SlotViewHolder holder = (SlotViewHolder) view.getTag();

        if (holder == null)
        {
            holder = new SlotViewHolder();
            holder.cell = view.findViewById(R.id.Slot_Cell);
            holder.department = view.findViewById(R.id.Slot_Department);
            holder.provider = view.findViewById(R.id.Slot_Provider);
            holder.time = view.findViewById(R.id.Slot_Time);

        }
        return holder;
    }

    @Override
    protected void bindHolder(int position, Slot model, Object viewHolder, Context context)
    {
        SlotViewHolder holder = (SlotViewHolder)viewHolder;

        holder.time.setText(DateUtil.formatDateOfType(null, model.getTime(), DateUtil.DateFormatType.TIME));

        // Starting empty means a row with no appointment, pool or option clears text left in a
        // reused view.
        String departmentTxt = "";
        String providerTxt = "";

        ArrayList<SlotAppointment> slotAppointments = model.getAppointments();
        // Each level is checked for null and emptiness before get(0), and only the first element
        // of each list is used; a slot with two appointments shows the first one's department and
        // provider.
        if (slotAppointments != null && !slotAppointments.isEmpty())
        {
            SlotAppointment appointment = model.getAppointments().get(0);
            if (appointment != null)
            {
                ArrayList<SlotAppointmentPool> slotPools = appointment.getPools();
                if (slotPools != null && !slotPools.isEmpty())
                {
                    SlotAppointmentPool pool = appointment.getPools().get(0);
                    if (pool != null)
                    {
                        ArrayList<SlotAppointmentPoolOption> poolOptions = pool.getOptions();
                        if (poolOptions != null && !poolOptions.isEmpty())
                        {
                            SlotAppointmentPoolOption option = pool.getOptions().get(0);
                            if (option != null)
                            {
                                Resource resource = option.getResource();
                                departmentTxt = resource.getDepartment().getName();
                                providerTxt = resource.getProvider().getName();
                            }
                        }
                    }
                }
            }
        }

        holder.department.setText(departmentTxt);
        holder.provider.setText(providerTxt);

        // Both branches set a color, so a reused row never keeps the highlight from another
        // position.
        if (selectedPosition == position)
        {
            holder.cell.setBackgroundColor(AndroidCompat.getColorCompat(getContext(), R.color.wp_schedule_selected_time));
        }
        else
        {
            holder.cell.setBackgroundColor(AndroidCompat.getColorCompat(getContext(), R.color.wp_Clear));
        }
    }

    public void setSelectedPosition(int position)
    {
        // Only stores the position; rows already on screen change color when they are next bound.
        selectedPosition = position;
    }

    private class SlotViewHolder
    {
        public View cell;
        public TextView time;
        public TextView department;
        public TextView provider;
    }
}
