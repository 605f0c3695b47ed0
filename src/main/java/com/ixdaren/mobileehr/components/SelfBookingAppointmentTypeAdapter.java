/*
 * Shows a self-booking screen for one calendar as a scrolling list with three kinds of rows: a
 * title header, a section header, and one tappable row per appointment type. The constructor fills
 * a flat model list once, in the order header, section header, then the appointment rows. The
 * RecyclerView calls getItemViewType, onCreateViewHolder and onBindViewHolder. Each row's type is
 * taken from the class of its model object, and each holder's type from the holder's class.
 * Tapping a row opens the booking activity for that calendar and appointment type.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SelfBookingAppointmentTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and read back by onCreateViewHolder; they only
     * need to be distinct from each other.
     */
    private static final int HEADER_TYPE=1;
    private static final int SECTION_HEADER_TYPE=2;
    private static final int ROW_ITEM_TYPE=3;

    private final String TAG = LogUtil.makeTag(getClass());
    private final Context _context;

    private final RecyclerView _recyclerView;

    private final SelfBookingCalendarAdapter.SelfBookingCalendarItem _selfBookingCalendarItem;

    /**
     * Flat list of rows in display order; a position passed in by the RecyclerView indexes
     * straight into it, and its size is the item count.
     */
    private final List<ModelItem> _model;

    public SelfBookingAppointmentTypeAdapter(AppCompatActivity context, RecyclerView recyclerView, SelfBookingCalendarAdapter.SelfBookingCalendarItem selfBookingCalendarItem)
    {
        _context = context;

        _recyclerView = recyclerView;

        _selfBookingCalendarItem = selfBookingCalendarItem;

        _model = new ArrayList<>();

        // The header is loaded before the rows so it lands at position 0 and the section header at
        // position 1. An exception in either loader is logged, and the model keeps whatever items
        // were added before the failure.
        try
        {
            loadHeaderItemIntoModel();

            loadSelfBookingAppointmentTypeItemsIntoModel();
        }
        catch(Exception ex)
        {
            LogUtil.logException(TAG, "Error in SelfBookingAppointmentTypeAdapter()", ex);
        }
    }

    /**
     * Reads CalendarName directly, before any of the null checks made in the row loader.
     */
    private void loadHeaderItemIntoModel() {
        HeaderItem headerItem = new HeaderItem();
        headerItem.headerTitle = "Online Appointment Booking";
        headerItem.headerCalendarName = _selfBookingCalendarItem.CalendarName;

        _model.add(headerItem);
    }

    /**
     * Builds the appointment rows first, because the section title depends on whether any rows
     * exist. For example, types ["A","B"] give the model [header, section header, A, B], so the
     * count is 4. A null or empty type list gives [header, section header] with the None_Available
     * title.
     */
    private void loadSelfBookingAppointmentTypeItemsIntoModel() {
        List<RowItem> selfBookingAppointmentTypeItems = new ArrayList<>();

        if(_selfBookingCalendarItem != null && _selfBookingCalendarItem.AppointmentTypes != null &&
                !_selfBookingCalendarItem.AppointmentTypes.isEmpty())
        {
            for(String type : _selfBookingCalendarItem.AppointmentTypes)
            {
                RowItem item = new RowItem();
                item.AppointmentType = type;

                selfBookingAppointmentTypeItems.add(item);
            }
        }

        SectionHeaderItem sectionHeaderItem = new SectionHeaderItem();
        sectionHeaderItem.sectionTitle = _context.getString(selfBookingAppointmentTypeItems.isEmpty() ?
                                                                    R.string.None_Available :
                                                                    R.string.Select_Appointment_Type);

        _model.add(sectionHeaderItem);

        // Rows are appended in the order the calendar item lists them; no sorting is done here.
        _model.addAll(selfBookingAppointmentTypeItems);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * Maps a model item to its view-type code by its runtime class. An unknown class, or an
     * exception such as an out-of-range position, falls back to ROW_ITEM_TYPE so the list still
     * gets a usable type.
     */
    private int getItemType(int position) {
        try
        {
            Object item = _model.get(position);
            if(item instanceof RowItem)
            {
                return ROW_ITEM_TYPE;
            }
            else if(item instanceof SectionHeaderItem)
            {
                return SECTION_HEADER_TYPE;
            }
            else if(item instanceof HeaderItem)
            {
                return HEADER_TYPE;
            }
            else
            {
                LogUtil.logWarning(TAG, "getItemType(): Warning - Unable to determine item type for item at position " +
                        position + " - returning ROW_ITEM_TYPE");
                return ROW_ITEM_TYPE;
            }
        }
        catch(Exception ex)
        {
            LogUtil.logException(TAG, "Error in getItemType()", ex);
            return ROW_ITEM_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try
        {
            if(App.LogToConsole)
                Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);

            // Any unrecognised code is treated as a plain row rather than failing, matching the
            // fallback in getItemType.
            if(viewType != HEADER_TYPE &&
                    viewType != SECTION_HEADER_TYPE &&
                    viewType != ROW_ITEM_TYPE)
            {
                LogUtil.logWarning(TAG, "onCreateViewHolder(): Warning - Unsupported viewType \'" + viewType +
                        "\' - using viewType ROW_ITEM_TYPE");
                viewType = ROW_ITEM_TYPE;
            }

            if(viewType == ROW_ITEM_TYPE)
            {
                LayoutInflater inflater = LayoutInflater.from(_context);
                View rowView = inflater.inflate(R.layout.selfbooking_appointmenttype_row, parent, false);
                return new RowViewHolder(rowView);
            } else if(viewType == SECTION_HEADER_TYPE)
            {
                LayoutInflater inflater = LayoutInflater.from(_context);
                View sectionHeaderView = inflater.inflate(R.layout.selfbooking_appointmenttype_section_header, parent, false);
                // The section header background is set once here when the view is created, not on
                // each bind, because it is the same for every section header.
                sectionHeaderView.setBackgroundColor(ColorHelper.getSelfBookingSectionHeaderBackground());
                return new SectionHeaderViewHolder(sectionHeaderView);
            } else
            {
                LayoutInflater inflater = LayoutInflater.from(_context);
                View headerView = inflater.inflate(R.layout.selfbooking_appointmenttype_header, parent, false);
                return new HeaderViewHolder(headerView);
            }
        }
        catch(Exception ex)
        {
            LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
            // On failure the RecyclerView receives null in place of a holder.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try
        {
            if(App.LogToConsole)
                Log.d(TAG,"onBindViewHolder(): holder class = " + holder.getClass().getSimpleName() + ", position=" + position);

            // Checks the holder's kind, taken from its class, against the item's kind, taken from
            // the model, before casting. A mismatch throws, the catch below logs it, and the
            // holder is left with whatever it showed before.
            int viewType = getViewType(holder);
            int dataType = getItemType(position);
            if(viewType != dataType )
            {
                throw new MEHRException("viewType " + viewType + " does not match dataType " + dataType);
            }
            else if(viewType == ROW_ITEM_TYPE)
            {
                RowViewHolder rowViewHolder = (RowViewHolder)holder;
                final RowItem rowItem = (RowItem) _model.get(position);

                // Background and click listener are reset on every bind because holders are
                // recycled; the new listener replaces the one left from a previous row.
                rowViewHolder.rowConstraintLayout.setBackgroundColor(ColorHelper.getColor(R.color.SelfBooking_Row_background));

                rowViewHolder.rowConstraintLayout.setOnClickListener(makeOnClickListenerForRow(rowItem));

                rowViewHolder.titleView.setText(rowItem.AppointmentType);
            }
            else if(viewType == SECTION_HEADER_TYPE)
            {
                SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder)holder;
                SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) _model.get(position);
                sectionHeaderViewHolder.sectionTitleView.setText(sectionHeaderItem.sectionTitle);
            }
            else if(viewType == HEADER_TYPE)
            {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                HeaderItem headerItem = (HeaderItem) _model.get(position);
                headerViewHolder.headerTitleView.setText(headerItem.headerTitle);
                headerViewHolder.headerCalendarNameView.setText(headerItem.headerCalendarName);
            }
        }
        catch(Exception ex)
        {
            LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
        }
    }

    /**
     * Reverse of onCreateViewHolder: recovers the view-type code from the holder's class so
     * onBindViewHolder can compare it with getItemType.
     */
    private int getViewType(RecyclerView.ViewHolder holder) {
        if(holder instanceof RowViewHolder)
        {
            return ROW_ITEM_TYPE;
        }
        else if(holder instanceof SectionHeaderViewHolder)
        {
            return SECTION_HEADER_TYPE;
        }
        else if(holder instanceof HeaderViewHolder)
        {
            return HEADER_TYPE;
        }
        else
        {
            LogUtil.logWarning(TAG, "getViewType(): Warning - Unable to determine view type - returning ROW_ITEM_TYPE");
            return ROW_ITEM_TYPE;
        }
    }

    /**
     * The listener captures this row's item, so a tap passes the appointment type that was bound
     * at that moment, together with the adapter's calendar name.
     */
    private View.OnClickListener makeOnClickListenerForRow(final RowItem rowItem) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.gotoSelfBookingAppointmentActivity(v.getContext(), _selfBookingCalendarItem.CalendarName, rowItem.AppointmentType);
            }
        };
    }

    @Override
    public int getItemCount() {
        return _model.size();
    }

    /**
     * Common base for the model entries; getItemType tells the entries apart only by their
     * subclass.
     */
    private abstract static class ModelItem
    {
    }

    private static class SectionHeaderItem extends ModelItem
    {
        String sectionTitle;
    }

    /**
     * One selectable appointment type in the list.
     */
    public static class RowItem extends ModelItem implements Comparable<RowItem>
    {
        public RowItem()
        {
        }

        public String AppointmentType;

        /**
         * Orders rows by appointment type text, with a null type sorting before any non-null one
         * and two nulls comparing equal. For example, null < "Checkup" < "Consult".
         */
        @Override
        public int compareTo(RowItem other) {
            if(this.AppointmentType == null && other.AppointmentType == null)
                return 0;
            else if(this.AppointmentType == null)
                return -1;
            else if(other.AppointmentType == null)
                return 1;
            else
                return this.AppointmentType.compareTo(other.AppointmentType);
        }
    }

    private static class HeaderItem extends ModelItem
    {
        String headerTitle;
        String headerCalendarName;
    }

    /**
     * Looks up the two header text views once per holder so binding only sets their text.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerTitleView;
        final TextView headerCalendarNameView;

        HeaderViewHolder(View headerView) {
            super(headerView);

            headerTitleView = (TextView)headerView.findViewById(R.id.SelfBookingAppointmentType_Header_Title);
            headerCalendarNameView = (TextView)headerView.findViewById(R.id.SelfBookingAppointmentType_Header_CalendarName);
        }
    }

    /**
     * Keeps the single title view of a section header so binding only sets its text.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView sectionTitleView;

        SectionHeaderViewHolder(View sectionHeaderView) {
            super(sectionHeaderView);

            sectionTitleView = (TextView)sectionHeaderView.findViewById(R.id.selfBookingAppointmentType_SectionHeader_title);
        }
    }

    /**
     * Keeps the row's layout, which receives the background and click listener, and its title text
     * view.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout rowConstraintLayout;
        final TextView titleView;

        RowViewHolder(View rowView) {
            super(rowView);

            rowConstraintLayout = (ConstraintLayout)rowView.findViewById(R.id.selfBookingAppointmentType);
            titleView = (TextView)rowView.findViewById(R.id.selfBookingAppointmentType_title);
        }
    }
}
