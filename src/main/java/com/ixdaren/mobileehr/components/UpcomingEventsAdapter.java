package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// This RecyclerView adapter is used for a list of items that are grouped by day.
//
//     -- Section headers are used to label each of the day groups.
//     -- There is also a header at the very top for labeling the entire list.
//     -- Several different types of layouts can be used if needed - appointments for now.
public class UpcomingEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * View type IDs must stay distinct. onCreateViewHolder turns any other value into
     * EVENT_ITEM_TYPE.
     */
    private static final int HEADER_TYPE = 1;
    private static final int SECTION_HEADER_TYPE = 2;
    private static final int EVENT_ITEM_TYPE = 3;
    private final Context _context;
    private final RecyclerView _recyclerView;
    private final HashMap<String, Integer> _appointmentTypeColorMap = new HashMap<>();
    private final List<ModelItem> _model;

    public UpcomingEventsAdapter(@NonNull AppCompatActivity activity, @NonNull RecyclerView recyclerView)
    {
        _context = activity;
        _recyclerView = recyclerView;
        _model = new ArrayList<>();

        try {
            loadAppointmentTypeColorMap();

            Date dateToday = new Date();
            // The window runs from the start of the previous day to 12 months after now, and both
            // ends are kept by getAppointmentItems.
            List<AppointmentItem> appointmentItems = getAppointmentItems(DateTimeUtil.startOfPreviousDay(), DateTimeUtil.addMonths(dateToday, 12));

            // The header is added only after appointments are fetched. If a required Appointment
            // question is missing, the exception skips the header too and the list stays empty.
            // The header must be _model's first entry, because needSectionHeader and the count
            // check in onBindViewHolder both assume it.
            loadHeaderItemIntoModel();
            loadModelFromAppointmentItems(appointmentItems);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in UpcomingEventsAdapter()", ex);
        }
    }


    private void loadAppointmentTypeColorMap()
    {
        try {
            final List<AnswerGroup> appointmentTypeAnswerGroups = QuestionUtility.getAnswerGroups("Appointment Type", null);
            if (appointmentTypeAnswerGroups == null || appointmentTypeAnswerGroups.isEmpty()) {
                LogUtil.logWarning(TAG, "loadAppointmentTypeColorMap(): Warning - No Appointment Type AnswerGroups were found.");
                return;
            }

            final Question appointmentTypeQuestion = QuestionUtility.getQuestionByName("name", "Appointment Type");
            if (appointmentTypeQuestion == null) {
                LogUtil.logWarning(TAG, "loadAppointmentTypeColorMap(): Warning - name Question not found for 'Appointment Type' QuestionGroup - _appointmentTypeColorMap not loaded.");
                return;
            }

            final Question appointmentColorQuestion = QuestionUtility.getQuestionByName("color", "Appointment Type");
            if (appointmentColorQuestion == null) {
                LogUtil.logWarning(TAG, "loadAppointmentTypeColorMap(): Warning - color Question not found for 'Appointment Type' QuestionGroup - _appointmentTypeColorMap not loaded.");
                return;
            }

            for (AnswerGroup appointmentTypeAnswerGroup : appointmentTypeAnswerGroups) {
                // The type name is read from the answer's comment and the color from its combo
                // selection. An appointment gets this color only when its 'appointment type' combo
                // selection equals this name exactly.
                Answer appointmentTypeAnswer = QuestionUtility.getAnswerForQuestion(appointmentTypeQuestion, appointmentTypeAnswerGroup);
                if ((appointmentTypeAnswer == null) || TextUtils.isEmpty(appointmentTypeAnswer.getComment())) {
                    LogUtil.logWarning(TAG, "loadAppointmentTypeColorMap(): Warning - No name found for Appointment Type AnswerGroupID=" + appointmentTypeAnswerGroup.uniqueID + " - skipped.");
                    continue;
                }

                Answer appointmentColorAnswer = QuestionUtility.getAnswerForQuestion(appointmentColorQuestion, appointmentTypeAnswerGroup);
                if ((appointmentColorAnswer == null) || TextUtils.isEmpty(appointmentColorAnswer.getComboSelection())) {
                    LogUtil.logWarning(TAG, "loadAppointmentTypeColorMap(): Warning - No color found for Appointment Type AnswerGroupID=" + appointmentTypeAnswerGroup.uniqueID + " - skipped.");
                    continue;
                }

                String appointmentTypeName = appointmentTypeAnswer.getComment();
                int appointmentTypeColor = ColorHelper.getAppointmentTypeColorForColorName(appointmentColorAnswer.getComboSelection());

                // A later AnswerGroup with the same name replaces the earlier color. Types skipped
                // here fall back to grey when bound, and so do all types if this method returns
                // early.
                _appointmentTypeColorMap.put(appointmentTypeName, appointmentTypeColor);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in loadAppointmentTypeColorMap()", ex);
        }
    }
    private List<AppointmentItem> getAppointmentItems(@NonNull Date startDate, @NonNull Date endDate)
    {
        final List<AppointmentItem> appointmentList = new ArrayList<>();
        final Clients currentClient = App.CurrentClient;

        // Get these Questions from the "Appointment" QuestionGroup - used to track appointment items and determine if they should be included in the displayed list.
        final Question appointmentDateQuestion = QuestionUtility.getQuestionByName("appointment date", "Appointment");
        final Question appointmentTypeQuestion2 = QuestionUtility.getQuestionByName("appointment type", "Appointment");
        final Question durationQuestion = QuestionUtility.getQuestionByName("duration", "Appointment");
        final Question clientQuestion = QuestionUtility.getQuestionByName("select client", "Appointment");

        //
        // Sanity-check the Questions...
        //
        if (appointmentDateQuestion == null) {
            throw new MEHRException("appointment date Question does not exist for QuestionGroup 'Appointment'");
        } else if (appointmentTypeQuestion2 == null) {
            throw new MEHRException("appointment type Question does not exist for QuestionGroup 'Appointment'");
        } else if (durationQuestion == null) {
            throw new MEHRException("durationQuestion does not exist for QuestionGroup 'Appointment'");
        } else if (clientQuestion == null) {
            throw new MEHRException("select client Question does not exist for QuestionGroup 'Appointment'");
        }

        //
        // Get all AnswerGroups for "Appointment" QuestionGroup.
        // Note that these are AnswerGroups - the AnswerGroup for the current appointment is used to find all other info about the appointment in the Answers associated with this AnswerGroup.
        final List<AnswerGroup> appointmentAnswerGroups = QuestionUtility.getAnswerGroups("Appointment", null);
        if ((appointmentAnswerGroups == null) || appointmentAnswerGroups.isEmpty())
            return appointmentList;

        // Loop through all Answers in all AnswerGroups and create a list of AppointItems.
        for (AnswerGroup appointmentAnswerGroup : appointmentAnswerGroups) {
            // Track whether to include current appointment or not.  If we determine that we should not include it along the way then skipThisAppointment will be set to true.
            boolean skipThisAppointment = false;

            // Set once a 'select client' Answer matching the current client is found.
            boolean clientMatched = false;

            // Create a new AppointmentItem for current appointment Answers(s) - we will add it to the AppointmentItem list if we find that it needs to be included.
            AppointmentItem appointmentItem = new AppointmentItem();
            appointmentItem.AppointmentAGID = appointmentAnswerGroup.uniqueID;

            // Loop through all Answers in the current AnswerGroup - load appointmentItem and determine if we are to include the AnswerItem in the list.
            for (Answer appointmentAnswer : appointmentAnswerGroup.answers) {
                if (appointmentAnswer.question == appointmentDateQuestion.uniqueID) {
                    if (appointmentAnswer.getDateTime() == null) {
                        LogUtil.logWarning(TAG, "getAppointmentItems(): Warning - DateTime value is null for 'appointment date' Answer - AnswerID=" + appointmentAnswer.uniqueID + ", Appointment AnswerGroupID=" + appointmentAnswerGroup.uniqueID + " - skipped.");
                        skipThisAppointment = true;
                        // The break stops reading this AnswerGroup's remaining answers. Once an
                        // appointment is marked skipped, no later answer can bring it back.
                        break;
                    } else if (appointmentAnswer.getDateTime().compareTo(startDate) < 0 || appointmentAnswer.getDateTime().compareTo(endDate) > 0) {
                        skipThisAppointment = true;
                        break;
                    } else {
                        // Load the appointment date value - note that time should be included here (even though it might be 00:00AM)
                        appointmentItem.AppointmentDate = appointmentAnswer.getDateTime();
                    }
                } else if (appointmentAnswer.question == appointmentTypeQuestion2.uniqueID) {
                    // This is the appointment type name - we will match this name with a color when the list is being displayed
                    // This is being used to do this color matching: "Appointment Type" AnswerGroup --> name & color.
                    appointmentItem.AppointmentType = appointmentAnswer.getComboSelection();
                } else if (appointmentAnswer.question == durationQuestion.uniqueID) {
                    // Set the duration in case this is included in the display - 0 means no duration is included.
                    appointmentItem.Duration = appointmentAnswer.getNumber() != null ? appointmentAnswer.getNumber().intValue() : 0;
                } else if (appointmentAnswer.question == clientQuestion.uniqueID) {
                    // This value is the ClientID stored as a string.
                    // We are making sure this is the current client - if not then we will not include it in the display.
                    String clientIDStr = appointmentAnswer.getComment();
                    if (TextUtils.isEmpty(clientIDStr)) {
                        LogUtil.logWarning(TAG, "getAppointmentItems(): Warning - ClientID missing in 'select client' Answer - AnswerID=" + appointmentAnswer.uniqueID + ", Appointment AnswerGroupID=" + appointmentAnswerGroup.uniqueID + " - skipped.");
                        skipThisAppointment = true;
                        break;
                    } else {
                        Long clientID = JavaUtil.tryParseLong(clientIDStr);
                        if (clientID == null) {
                            LogUtil.logWarning(TAG, "getAppointmentItems(): Warning - ClientID could not be parsed to a long in 'select client' Answer - AnswerID=" + appointmentAnswer.uniqueID + ", Appointment AnswerGroupID=" + appointmentAnswerGroup.uniqueID + ", ClientIDStr=\'" + clientIDStr + " - skipped.");
                            skipThisAppointment = true;
                            break;
                        } else if (clientID != currentClient.uniqueID) {
                            LogUtil.logWarning(TAG, "getAppointmentItems(): Warning - ClientID in 'select client' Answer does not match current client - AnswerID=" + appointmentAnswer.uniqueID + ", Appointment AnswerGroupID=" + appointmentAnswerGroup.uniqueID + ", current ClientID=" + currentClient.uniqueID + ", clientID from Answer=\'" + clientID + " - skipped.");
                            skipThisAppointment = true;
                            break;
                        }
                        // This is reached only when the parsed ID equals the current client's ID,
                        // because every other path above breaks out first. Without it, the check
                        // after the loop drops the appointment, and that includes AnswerGroups
                        // with no 'select client' answer at all.
                        clientMatched = true;
                    }
                }
            }

            // Appointments without a 'select client' Answer for the current client are not included.
            if (!clientMatched)
                skipThisAppointment = true;

            // If we made it here and we determined that we still need to include the current appointment, we are adding it to the appointmentList to be handled back in the caller.
            if (!skipThisAppointment)
                appointmentList.add(appointmentItem);
        }

        // Sort the appointmentList based on AppointmentDate field - soonest should be first in the list.
        Collections.sort(appointmentList);

        return appointmentList;
    }

    private void loadHeaderItemIntoModel()
    {
        HeaderItem headerItem = new HeaderItem();
        headerItem.headerTitle = "Upcoming Events";
        _model.add(headerItem);
    }
    private void loadModelFromAppointmentItems(List<AppointmentItem> appointmentItems) {
        // One FULL-style formatter in the default locale is used both for section titles and for
        // the comparison in needSectionHeader. Sharing it keeps equal days producing identical
        // strings.
        DateFormat appointmentDateOnlyFormatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL);
        for (AppointmentItem appointmentItem : appointmentItems) {
            // An item arrives here with no date when its AnswerGroup had no 'appointment date'
            // answer. compareTo sorts such items first, and this check drops them so they never
            // form a section.
            if (appointmentItem.AppointmentDate == null) {
                LogUtil.logWarning(TAG, "loadModelFromAppointmentItems(): Warning - AppointmentDate is null - skipped - AppointmentAGID=" + appointmentItem.AppointmentAGID + ", AppointmentType=" + appointmentItem.AppointmentType);
                continue;
            }

            // See if we need to add a section header to the _model before we add the new appointmentItem.
            // If we are changing to a new date then we will add the section header.
            String sectionTitle = buildSectionTitle(appointmentDateOnlyFormatter, appointmentItem.AppointmentDate);
            if (needSectionHeader(sectionTitle, appointmentDateOnlyFormatter)) {
                // The last item in _model was a different date so we are going to add a new section header.
                SectionHeaderItem sectionHeaderItem = new SectionHeaderItem();
                sectionHeaderItem.sectionTitle = sectionTitle;
                sectionHeaderItem.sectionSubtitle = buildSubtitleForDate(appointmentItem.AppointmentDate);
                _model.add(sectionHeaderItem);
            }

            // Add the new appointmentItem to the _model - it will be displayed a section of this _model and will be underneath the new section header created above.
            _model.add(appointmentItem);
        }
    }
    private String buildSectionTitle(DateFormat appointmentDateOnlyFormatter, Date appointmentDate)
    {
        return appointmentDateOnlyFormatter.format(appointmentDate);
    }
    private boolean needSectionHeader(String sectionTitle, DateFormat appointmentDateOnlyFormatter)
    {
        // If the _model is empty then this will be the first section header so we need to add one.
        if (_model.isEmpty()) {
            return true;
        } else if (_model.size() < 2) {
            // We should have at least 2 entries in _model if we are to avoid the need for a new section header (original header item and a least one section header)
            // So if we have less then that then we will need a section header before we continue.
            return true;
        }

        // Check if last entry in _model is an AppointmentItem or a SectionHeaderItem.
        // In either case we check the date for the item.
        // If the date for that item matches sectionTitle then we know we don't need a new section header.
        String lastItemTitle;
        // Past the size check, _model ends with a SectionHeaderItem or an AppointmentItem, never
        // the HeaderItem. The else branch below casts to SectionHeaderItem and would reject a
        // HeaderItem, so the early returns above guarantee that the first appointment always opens
        // a section.
        ModelItem lastItem = _model.get(_model.size() - 1);
        if (lastItem.getClass().equals(AppointmentItem.class)) {
            AppointmentItem lastAppointmentItem = (AppointmentItem) lastItem;
            lastItemTitle = buildSectionTitle(appointmentDateOnlyFormatter, lastAppointmentItem.AppointmentDate);
        } else {
            SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) lastItem;
            lastItemTitle = sectionHeaderItem.sectionTitle;
        }

        // Only the last entry is compared, so grouping depends on the list being sorted by date.
        // Two appointments on the same calendar day share one header, because they format to the
        // same FULL date string. A null title always starts a new section.
        return (lastItemTitle == null || !lastItemTitle.equals(sectionTitle));
    }
    private String buildSubtitleForDate(Date appointmentDate)
    {
        // 86400000 milliseconds per day.
        int daysAwayFromToday = (int)Math.round((float)DateTimeUtil.timeDifference(DateTimeUtil.startOfDay(new Date()), DateTimeUtil.startOfDay(appointmentDate)) / 86400000F);
        // Days are measured from the start of today to the start of the appointment's day, then
        // rounded so that an hour gained or lost to a clock change does not alter the count. For
        // example, any appointment tomorrow gives 1. The subtitle is never recomputed after the
        // model is built, and it keeps its leading space, as in " in 2 days".
        return " in " + daysAwayFromToday + " days";
    }


    @Override
    public int getItemViewType(int position)
    {
        return getItemType(position);
    }
    /**
     * This result is used both to pick the layout and to check binding. An item of unknown class
     * is treated as an event row.
     */
    private int getItemType(int position)
    {
        try {
            ModelItem modelItem = _model.get(position);
            if (modelItem instanceof AppointmentItem) {
                return EVENT_ITEM_TYPE;
            } else if (modelItem instanceof SectionHeaderItem) {
                return SECTION_HEADER_TYPE;
            } else if (modelItem instanceof HeaderItem) {
                return HEADER_TYPE;
            } else {
                LogUtil.logWarning(TAG, "getItemType(): Warning - Unable to determine item type for item at position " + position + " - returning EVENT_ITEM_TYPE");
                return EVENT_ITEM_TYPE;
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in getItemType()", ex);
            return EVENT_ITEM_TYPE;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        try {
            if (App.LogToConsole) {
                Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);
            }

            // Any unknown type is built as an event row. getItemType and getViewType use the same
            // fallback, so binding still sees matching types.
            if ((viewType != HEADER_TYPE) && (viewType != SECTION_HEADER_TYPE) && (viewType != EVENT_ITEM_TYPE)) {
                LogUtil.logWarning(TAG, "onCreateViewHolder(): Warning - Unsupported viewType '" + viewType + "' - using viewType EVENT_ITEM_TYPE");
                viewType = EVENT_ITEM_TYPE;
            }

            if (viewType == EVENT_ITEM_TYPE) {
                View rootLayout = LayoutInflater.from(_context).inflate(R.layout.upcoming_events_appointment, parent, false);
                return new AppointmentViewHolder(rootLayout);
            } else if (viewType == SECTION_HEADER_TYPE) {
                View rootLayout = LayoutInflater.from(_context).inflate(R.layout.upcoming_events_section_header, parent, false);
                return new SectionHeaderViewHolder(rootLayout);
            } else {
                View rootLayout = LayoutInflater.from(_context).inflate(R.layout.upcoming_events_header, parent, false);
                return new HeaderViewHolder(rootLayout);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
            return null;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        try {
            if (App.LogToConsole) {
                Log.d(TAG, "onBindViewHolder(): holder class = " + holder.getClass().getSimpleName() + ", position=" + position);
            }

            int viewType = getViewType(holder);
            int dataType = getItemType(position);

            // A holder built for one type and bound at a position of another would fail the casts
            // below. Throwing here sends it to the catch, which only logs, so that row is left
            // with whatever it showed before.
            if (viewType != dataType) {
                throw new MEHRException("viewType " + viewType + " does not match dataType " + dataType);
            } else if (viewType == EVENT_ITEM_TYPE) {
                AppointmentViewHolder appointmentViewHolder = (AppointmentViewHolder)holder;
                AppointmentItem appointmentItem = (AppointmentItem) _model.get(position);

                // First thing we do is the color stuff - it's based on the name (type) of the appointment.
                Integer colorInt = _appointmentTypeColorMap.get(appointmentItem.AppointmentType);
                // AppointmentType is null when the appointment had no type answer. HashMap accepts
                // a null key and returns null here, which leads to the grey default. The blend
                // below keeps 70% white and 30% type color. For example, pure red 0xFFFF0000
                // becomes 0xFFFFB2B2, since 255 * 0.7 = 178.5 is truncated to 178.
                if (colorInt == null) {
                    // The default color will be grey.
                    colorInt = ColorHelper.getColor(R.color.appointmentTypeColor_Grey);
                }

                // We are combining baseline background color with color from the appointment type to get the background color for the appointment item.
                int combinedColorInt = ColorUtils.blendARGB(ColorHelper.getColor(R.color.white), colorInt, 0.3f);

                // Set background color for appointment item.
                appointmentViewHolder.appointmentConstraintLayout.setBackgroundColor(combinedColorInt);
                // The listener is replaced on every bind, so a recycled row always opens the
                // appointment it currently shows.
                appointmentViewHolder.appointmentConstraintLayout.setOnClickListener(makeOnClickListenerForAppointment(appointmentItem.AppointmentAGID));

                // Now on to the other info (time, title, etc.)

                // Get AppointmentDate and calculate end date/time if we have a duration.
                if (appointmentItem.AppointmentDate != null) {
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(_context);
                    // Duration is in whole minutes. A missing duration was stored as 0, which
                    // makes the end equal the start, so both times shown are the same.
                    Date endDate = (appointmentItem.Duration > 0) ? DateTimeUtil.addMinutes(appointmentItem.AppointmentDate, appointmentItem.Duration) : appointmentItem.AppointmentDate;
                    // The end time is shown only when start and end fall on the same day. For
                    // example, 23:30 with a 60 minute duration crosses midnight, so the row shows
                    // the start time followed by " - " and nothing after it.
                    String endDateStr = (DateTimeUtil.startOfDay(endDate).compareTo(DateTimeUtil.startOfDay(appointmentItem.AppointmentDate)) == 0) ? timeFormat.format(endDate) : "";
                    String timeStr = String.format("%s - %s", timeFormat.format(appointmentItem.AppointmentDate), endDateStr);
                    appointmentViewHolder.timeView.setText(timeStr);
                }

                // OK, we also have some colors to set in here.
                appointmentViewHolder.colorBarView.setBackgroundColor(colorInt);

                // Set text title.
                appointmentViewHolder.titleView.setText(appointmentItem.AppointmentType);
            } else if (viewType == SECTION_HEADER_TYPE) {
                SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder)holder;
                SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) _model.get(position);

                // Just set the text for the view - nothing fancy.
                sectionHeaderViewHolder.sectionTitleView.setText(sectionHeaderItem.sectionTitle);
                sectionHeaderViewHolder.sectionSubtitleView.setText(sectionHeaderItem.sectionSubtitle);
            } else if (viewType == HEADER_TYPE) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                HeaderItem headerItem = (HeaderItem) _model.get(position);

                headerViewHolder.headerTitleView.setText(headerItem.headerTitle);

                // A count of 1 means only the top header exists, i.e. no appointment passed the
                // filters. The label is only ever made visible here, so any other state comes from
                // the layout.
                if (getItemCount() == 1) {
                    headerViewHolder.headerNoAppointmentsLabelView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
        }
    }
    // Make an OnClickListener for an appointment item.  This will be used to go to the appointment when it is clicked.
    private View.OnClickListener makeOnClickListenerForAppointment(long appointmentID)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ID is the appointment's AnswerGroup ID, captured when the row was bound.
                App.gotoAppointmentActivity(view.getContext(), appointmentID);
            }
        };
    }
    private void logColorHSLValues(String intro, int colorInt)
    {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(colorInt, hsl);

        LogUtil.logDebug(TAG, intro + " Hue=" + hsl[0] + ", Saturation=" + hsl[1] + ", Lightness=" + hsl[2]);
    }
    private void updateBackgroundColorOfView(View view, int colorInt)
    {
        Drawable background = view.getBackground();
        if (background != null) {
            // SRC_ATOP paints the color only where the drawable already has pixels, so its shape
            // is kept. The alpha of 77 out of 255 below is about 30% opacity, the same weight as
            // the 0.3 blend ratio in onBindViewHolder.
            background.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP);

            // Use alpha to tune down the opacity of the color a little for the background.
            background.setAlpha(77);
        } else {
            view.setBackgroundColor(colorInt);
        }
    }

    /**
     * This must stay the inverse of onCreateViewHolder's type-to-holder mapping, or
     * onBindViewHolder rejects every row.
     */
    private int getViewType(RecyclerView.ViewHolder holder)
    {
        if (holder instanceof AppointmentViewHolder) {
            return EVENT_ITEM_TYPE;
        } else if (holder instanceof SectionHeaderViewHolder) {
            return SECTION_HEADER_TYPE;
        } else if (holder instanceof HeaderViewHolder) {
            return HEADER_TYPE;
        } else {
            LogUtil.logWarning(TAG, "getViewType(): Warning - Unable to determine view type - returning EVENT_ITEM_TYPE");
            return EVENT_ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount()
    {
        return _model.size();
    }




    private static abstract class ModelItem
    {
    }
    private static class HeaderItem extends ModelItem
    {
        String headerTitle;
    }
    private static class SectionHeaderItem extends ModelItem
    {
        String sectionTitle;
        String sectionSubtitle;
    }
    private static class AppointmentItem extends ModelItem implements Comparable<AppointmentItem>
    {
        long AppointmentAGID;       // AnswerGroup ID for the appointment.
        Date AppointmentDate;       // Date of appointment - will include time if available.
        String AppointmentType;     // Name for the type of appointment.  The color for the appointment will change based on this value.
        int Duration;               // Duration of the appointment in minutes.  0 if it was not specified.

        /**
         * Nulls sort first. loadModelFromAppointmentItems drops them afterwards, so they never
         * appear on screen.
         */
        @Override
        public int compareTo(AppointmentItem other)
        {
            // Compare dates for the current item and the passed in item.
            // Perform null checks here - nulls will sort to beginning of the sorted list.
            if (AppointmentDate == null && other.AppointmentDate == null)
                return 0;
            else if (AppointmentDate == null)
                return -1;
            else if (other.AppointmentDate == null)
                return 1;
            else
                return AppointmentDate.compareTo(other.AppointmentDate);
        }
    }


    // ViewHolder for display of a single upcoming event item.
    // For now all items display the same data - later we can differentiate by adding another viewType and supporting a different layout.
    public static class AppointmentViewHolder extends RecyclerView.ViewHolder
    {
        final ConstraintLayout appointmentConstraintLayout;
        final TextView timeView;
        final View colorBarView;
        final TextView titleView;

        AppointmentViewHolder(View rootLayout)
        {
            super(rootLayout);

            appointmentConstraintLayout = rootLayout.findViewById(R.id.upcomingEventsAppointment);
            timeView = rootLayout.findViewById(R.id.upcomingEventsAppointment_time);
            colorBarView = rootLayout.findViewById(R.id.upcomingEventsAppointment_colorBar);
            titleView = rootLayout.findViewById(R.id.upcomingEventsAppointment_title);

            // Need to shorten timeView size if 24-hour format is in play - this will let us give the appointment title a little more room.
            if (android.text.format.DateFormat.is24HourFormat(rootLayout.getContext())) {
                // Determine how many pixels we want to trim from the width.
                final int TIME_WIDTH_DIFFERENCE_DIPS = 50;
                int timeWidthDifferenceInPx = UIHelper.dipToPixels((float) TIME_WIDTH_DIFFERENCE_DIPS);

                // Subtract the difference from the current width.
                ViewGroup.LayoutParams timeLayoutParams = timeView.getLayoutParams();
                // MATCH_PARENT and WRAP_CONTENT are negative values, so only a fixed width larger
                // than 50dp is trimmed. A width of 50dp or less is left alone rather than shrunk
                // to zero or below.
                if (timeLayoutParams != null && timeLayoutParams.width > timeWidthDifferenceInPx) {
                    timeLayoutParams.width -= timeWidthDifferenceInPx;
                }
            }
        }
    }
    // ViewHolder for display of a section header.  This is used to show the date that applies to one or many appointment items.
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder
    {
        final TextView sectionTitleView;
        final TextView sectionSubtitleView;

        SectionHeaderViewHolder(View rootLayout)
        {
            super(rootLayout);

            sectionTitleView = rootLayout.findViewById(R.id.upcomingEventsSectionHeader_title);
            sectionSubtitleView = rootLayout.findViewById(R.id.upcomingEventsSectionHeader_subtitle);
        }
    }
    // ViewHolder for display of a heading that displays at the top of the list.
    private static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        final TextView headerTitleView;
        final TextView headerNoAppointmentsLabelView;

        HeaderViewHolder(View rootLayout)
        {
            super(rootLayout);

            headerTitleView = rootLayout.findViewById(R.id.upcomingEventsHeader_title);
            headerNoAppointmentsLabelView = rootLayout.findViewById(R.id.upcomingEventsHeader_NoAppointmentsLabel);
        }
    }
}
