/*
 * Builds the fixed list of calendars shown on the self-booking screen and renders it in a
 * RecyclerView. The constructor fills the _model list once, in display order: a title header, then
 * a section header whose text says whether any calendar qualified, then one row per qualifying
 * calendar, sorted by name. A calendar qualifies when at least one of its availability blocks lies
 * in the booking window, starts and ends on the same day, and offers an appointment type that has
 * a positive default duration. At display time each model item's subclass is mapped to a view
 * type, which picks the layout and holder to inflate. Binding fills that holder and, for calendar
 * rows, sets a click listener that opens the appointment-type screen for that calendar.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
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
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.CalendarUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SelfBookingCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final String TAG = LogUtil.makeTag(getClass());

	private final Context _context;
	private final RecyclerView _recyclerView;
	/**
	 * Flat display list in which the index equals the adapter position; it is filled only by the
	 * constructor and then read by getItemCount, getItemType and onBindViewHolder.
	 */
	private final List<ModelItem> _model;
	/**
	 * These three constants are produced by both getItemType and getViewType and compared in
	 * onBindViewHolder, so they must stay distinct.
	 */
	private static final int HEADER_TYPE = 1;
	private static final int SECTION_HEADER_TYPE = 2;
	private static final int ROW_ITEM_TYPE = 3;

	public SelfBookingCalendarAdapter(AppCompatActivity context, RecyclerView recyclerView) {
		super();

		_context = context;
		_recyclerView = recyclerView;
		_model = new ArrayList<>();

		// The header is added first so it sits at position 0; if calendar loading throws, the
		// section header is never added and the list shows only the title header.
		try {
			loadHeaderItemIntoModel();
			loadSelfBookingCalendarItemsIntoModel();
		}
		catch (Exception e) {
			LogUtil.logException(TAG, "Error in SelfBookingCalendarAdapter()", e);
		}
	}

	private void loadHeaderItemIntoModel() {
		HeaderItem headerItem = new HeaderItem();
		headerItem.headerTitle = "Online Appointment Booking";
		_model.add(headerItem);
	}

	private void loadSelfBookingCalendarItemsIntoModel() {
		List<SelfBookingCalendarItem> selfBookingCalendarItems = getSelfBookingCalendarItems();

		SectionHeaderItem sectionHeaderItem = new SectionHeaderItem();
		// An empty calendar list gives the None_Available title, otherwise Select_Calendar; the
		// rows are appended after it so they follow the section header.
		sectionHeaderItem.sectionTitle = _context.getString(selfBookingCalendarItems.isEmpty() ? R.string.None_Available : R.string.Select_Calendar);
		_model.add(sectionHeaderItem);

		_model.addAll(selfBookingCalendarItems);
	}

	/**
	 * Walks every AvailabilityBlock answer group, filters it through the checks below, and merges
	 * the surviving blocks into one item per calendar name, each holding the union of its allowed
	 * appointment types.
	 */
	private List<SelfBookingCalendarItem> getSelfBookingCalendarItems() {
		List<SelfBookingCalendarItem> selfBookingCalendarItems = new ArrayList<>();

		// When no appointment type is valid, no block could add anything, so the method returns an
		// empty list before any block is read.
		List<String> validAppointmentTypes = getValidAppointmentTypes();
		if (validAppointmentTypes.isEmpty()) {
			LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - Practice has no valid Appointment Types, so self-booking is disabled.");
			return selfBookingCalendarItems;
		}

		Date minimumFutureTime = CalendarUtil.determineMinimumFutureTimeForSelfBooking();
		LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): minimumFutureTime=" + DateTimeUtil.toFormattedDateString(minimumFutureTime));

		// The search window runs from minimumFutureTime to exactly one year after it.
		Date endOfSearchRange = DateTimeUtil.addYears(minimumFutureTime, 1);

		List<String> internalCalendarNames = CalendarUtil.getNamesOfAllInternalCalendars();

		List<AnswerGroup> availabilityBlockAnswerGroups = QuestionUtility.getAnswerGroups("AvailabilityBlock", null);
		if (availabilityBlockAnswerGroups == null || availabilityBlockAnswerGroups.isEmpty()) {
			LogUtil.logInformation(TAG, "getSelfBookingCalendarItems(): No AvailabilityBlocks exist for this practice.  Returning an empty list.");
			return selfBookingCalendarItems;
		}

		LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Found " + availabilityBlockAnswerGroups.size() + " AvailabilityBlocks for practice - checking which ones are valid in specified range.  endOfSearchRange=" + DateTimeUtil.toFormattedDateString(endOfSearchRange));

		// These question lookups are done once, outside the loop, and reused for every answer
		// group.
		Question assignedCalendarQuestion = QuestionUtility.getQuestionByName("assigned calendar", "AvailabilityBlock");
		Question startQuestion = QuestionUtility.getQuestionByName("start", "AvailabilityBlock");
		Question endQuestion = QuestionUtility.getQuestionByName("end", "AvailabilityBlock");
		Question selfBookingAppointmentTypesQuestion = QuestionUtility.getQuestionByName("selfBookingAppointmentTypes", "AvailabilityBlock");

		for (AnswerGroup answerGroup : availabilityBlockAnswerGroups) {

			Answer answer = QuestionUtility.getAnswerForQuestion(assignedCalendarQuestion, answerGroup);
			if (answer == null) {
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - assigned calendar Answer not found for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped");
				continue;
			}

			String calendarName = answer.getComboSelection();
			// The block's combo selection must be non-empty and must name one of the internal
			// calendars; otherwise the block is skipped.
			if (TextUtils.isEmpty(calendarName) || !internalCalendarNames.contains(calendarName)) { // Skip Unassigned blocks
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - Invalid assigned calendar for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped - calendarName=" + calendarName);
				continue;
			}

			Answer startAnswer = QuestionUtility.getAnswerForQuestion(startQuestion, answerGroup);
			Answer endAnswer = QuestionUtility.getAnswerForQuestion(endQuestion, answerGroup);
			if (startAnswer == null || endAnswer == null || startAnswer.getDateTime() == null || endAnswer.getDateTime() == null) {
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - Missing start or end times for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped");
				continue;
			}

			Date start = startAnswer.getDateTime();
			Date end = endAnswer.getDateTime();

			// Both bounds are strict, so a block starting exactly at minimumFutureTime or exactly
			// at endOfSearchRange is excluded; this skip is the only one here that is not logged.
			if (!(start.after(minimumFutureTime) && start.before(endOfSearchRange))) {
				continue; // Skip if out of valid range
			}

			// Equal start and end times are rejected as well, because after() is false for equal
			// dates.
			if (!end.after(start)) { // end must be after start
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - End time is not after start time for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped - start=" + DateTimeUtil.toFormattedDateString(start) + " " + start.getTime() + ", end=" + DateTimeUtil.toFormattedDateString(end) + " " + end.getTime());
				continue;
			}

			// Both times are truncated to the start of their day so that equals() compares
			// calendar days only; a block from 23:00 to 01:00 the next day passes the previous
			// check but fails this one.
			start = DateTimeUtil.startOfDay(start);
			end = DateTimeUtil.startOfDay(end);
			if (!start.equals(end)) { // start and end must be on the same day
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - Start and end times are not on the same day for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped - startDayOnly=" + DateTimeUtil.toFormattedDateString(start) + " " + start.getTime() + ", endDayOnly=" + DateTimeUtil.toFormattedDateString(end) + " " + end.getTime());
				continue;
			}

			Answer selfBookingAppointmentTypesAnswer = QuestionUtility.getAnswerForQuestion(selfBookingAppointmentTypesQuestion, answerGroup);
			// The block's allowed appointment types are stored in the answer's comment text; a
			// missing answer or an empty comment drops the block.
			if (selfBookingAppointmentTypesAnswer == null || TextUtils.isEmpty(selfBookingAppointmentTypesAnswer.getComment())) {
				LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Warning - No selfBookingAppointmentTypes specified for AvailabilityBlock AnswerGroupID=" + answerGroup.uniqueID + " - skipped");
				continue; // no appointment types specified
			}

			// The comment is split on the "║" character, and each piece must exactly match a valid
			// type name. The calendar item is created only when a piece matches, so a calendar
			// whose blocks list no valid type never appears. For example, two blocks on calendar X
			// with "Consult║Follow" and "Follow", both valid, give one item X with [Consult,
			// Follow].
			for (String appointmentType : selfBookingAppointmentTypesAnswer.getComment().split("║")) {
				if (!validAppointmentTypes.contains(appointmentType)) {
					continue; // skip invalid appointmentType
				}

				// A linear lookup by name merges blocks that share a calendar into the same item.
				SelfBookingCalendarItem item = getSelfBookingCalendarWithName(calendarName, selfBookingCalendarItems);
				if (item == null) { // is this a new calendar item?
					item = new SelfBookingCalendarItem();
					item.CalendarName = calendarName;
					selfBookingCalendarItems.add(item);
				}

				// Duplicate types are skipped, so AppointmentTypes keeps the order in which each
				// type was first seen.
				if (!item.AppointmentTypes.contains(appointmentType)) { // is this a new appointmentType?
					item.AppointmentTypes.add(appointmentType);
				}
			}
		}

		// Sorting uses SelfBookingCalendarItem.compareTo, so only the calendars are ordered by
		// name; each item's AppointmentTypes list keeps its first-seen order.
		Collections.sort(selfBookingCalendarItems);

		LogUtil.logInformation(MWLogSubType.Calendar, TAG, "getSelfBookingCalendarItems(): Returning " + selfBookingCalendarItems.size() + " items.");
		return selfBookingCalendarItems;
	}

	// Returns null if not found
	private SelfBookingCalendarItem getSelfBookingCalendarWithName(String calendarName, List<SelfBookingCalendarItem> selfBookingCalendarItems) {
		if (TextUtils.isEmpty(calendarName) || selfBookingCalendarItems == null || selfBookingCalendarItems.isEmpty()) {
			return null;
		}

		for (SelfBookingCalendarItem item : selfBookingCalendarItems) {
			if (calendarName.equals(item.CalendarName)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Collects the names of Appointment Type groups whose default duration is positive; names are
	 * not de-duplicated. If either question is missing, the result is empty, and that disables
	 * self-booking in getSelfBookingCalendarItems.
	 */
	private List<String> getValidAppointmentTypes() {
		List<String> result = new ArrayList<>();

		Question durationQuestion = QuestionUtility.getQuestionByName("default duration", "Appointment Type");
		Question typeQuestion = QuestionUtility.getQuestionByName("name", "Appointment Type");

		List<AnswerGroup> answerGroups = QuestionUtility.getAnswerGroups("Appointment Type", null);
		if (answerGroups == null || answerGroups.isEmpty() || durationQuestion == null || typeQuestion == null)
			return result;

		for (AnswerGroup answerGroup : answerGroups) {
			Answer durationAnswer = QuestionUtility.getAnswerForQuestion(durationQuestion, answerGroup);
			// intValue() drops any fraction, so a default duration of 0.5 counts as 0 and the type
			// is excluded.
			if (durationAnswer != null && durationAnswer.getNumber() != null && durationAnswer.getNumber().intValue() > 0) {
				Answer typeAnswer = QuestionUtility.getAnswerForQuestion(typeQuestion, answerGroup);
				if (typeAnswer != null && !TextUtils.isEmpty(typeAnswer.getComment())) {
					result.add(typeAnswer.getComment());
				}
			}
		}

		return result;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(position);
	}

	/**
	 * Maps the model item's subclass to a view type; an unknown subclass, or an exception such as
	 * an out-of-range position, falls back to ROW_ITEM_TYPE.
	 */
	private int getItemType(int position) {
		int result;

		try {
			ModelItem modelItem = _model.get(position);

			if (modelItem instanceof SelfBookingCalendarItem) {
				result = ROW_ITEM_TYPE;
			}
			else if (modelItem instanceof SectionHeaderItem) {
				result = SECTION_HEADER_TYPE;
			}
			else if (modelItem instanceof HeaderItem) {
				result = HEADER_TYPE;
			}
			else {
				LogUtil.logWarning(TAG, "getItemType(): Warning - Unable to determine item type for item at position " + position + " - returning ROW_ITEM_TYPE");
				result = ROW_ITEM_TYPE;
			}
		}
		catch (Exception e) {
			LogUtil.logException(TAG, "Error in getItemType()", e);
			result = ROW_ITEM_TYPE;
		}

		return result;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		try {
			if (App.LogToConsole) {
				Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);
			}

			// Can view type be mapped to known view?
			if (!(viewType == HEADER_TYPE || viewType == SECTION_HEADER_TYPE || viewType == ROW_ITEM_TYPE)) {
				LogUtil.logWarning(TAG, "onCreateViewHolder(): Warning - Unsupported viewType '" + viewType + "' - using viewType ROW_ITEM_TYPE");
				// An unknown view type is coerced to ROW_ITEM_TYPE, so a calendar-row layout is
				// inflated for it.
				viewType = ROW_ITEM_TYPE;
			}

			final int viewType_final = viewType;
			RecyclerView.ViewHolder viewHolder;

			if (viewType_final == ROW_ITEM_TYPE) {
				View view = LayoutInflater.from(_context).inflate(R.layout.selfbookingcalendar_row, parent, false);

				viewHolder = new CalendarViewHolder(view);
			}
			else if (viewType_final == SECTION_HEADER_TYPE) {
				View view = LayoutInflater.from(_context).inflate(R.layout.selfbookingcalendar_section_header, parent, false);

				// The section-header background is set once at creation because it does not depend
				// on the bound item.
				view.setBackgroundColor(ColorHelper.getSelfBookingSectionHeaderBackground());

				viewHolder = new SectionHeaderViewHolder(view);
			}
			else { // HEADER_TYPE
				View view = LayoutInflater.from(_context).inflate(R.layout.selfbookingcalendar_header, parent, false);

				viewHolder = new HeaderViewHolder(view);
			}

			return viewHolder;
		}
		catch (Exception e) {
			LogUtil.logException(TAG, "Error in onCreateViewHolder()", e);
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// Fills the holder with the content of the model item at this position
		try {
			if (App.LogToConsole) {
				Log.d(TAG, "onBindViewHolder(): holder class = " + holder.getClass().getSimpleName() + ", position=" + position);
			}

			// Holder class and model item type are checked against each other before the casts
			// below; a mismatch throws an MEHRException, which the catch block logs, and that
			// holder is not filled for this position.
			int viewType = getViewType(holder);
			int dataType = getItemType(position);
			if (viewType != dataType) {
				throw new MEHRException("viewType " + viewType + " does not match dataType " + dataType);
			}

			if (viewType == ROW_ITEM_TYPE) {
				CalendarViewHolder calendarViewHolder = ((CalendarViewHolder) holder);
				SelfBookingCalendarItem selfBookingCalendarItem = (SelfBookingCalendarItem) _model.get(position);

				// Background and listener are set on every bind because holders are recycled; the
				// new listener captures this position's item, so a click opens the calendar that
				// is currently shown.
				calendarViewHolder.calendarConstraintLayout.setBackgroundColor(ColorHelper.getColor(R.color.SelfBooking_Row_background));
				calendarViewHolder.calendarConstraintLayout.setOnClickListener(makeOnClickListenerForCalendar(selfBookingCalendarItem));

				calendarViewHolder.titleView.setText(selfBookingCalendarItem.CalendarName);
			}
			else if (viewType == SECTION_HEADER_TYPE) {
				SectionHeaderViewHolder sectionHeaderViewHolder = ((SectionHeaderViewHolder) holder);
				SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) _model.get(position);

				sectionHeaderViewHolder.sectionTitleView.setText(sectionHeaderItem.sectionTitle);
			}
			else if (viewType == HEADER_TYPE) {
				HeaderViewHolder headerViewHolder = ((HeaderViewHolder) holder);
				HeaderItem headerItem = (HeaderItem) _model.get(position);

				headerViewHolder.headerTitleView.setText(headerItem.headerTitle);
			}
		}
		catch (Exception e) {
			LogUtil.logException(TAG, "Error in onBindViewHolder()", e);
		}
	}

	/**
	 * Mirrors getItemType from the holder side, using the holder classes created in
	 * onCreateViewHolder, and defaults to ROW_ITEM_TYPE in the same way.
	 */
	private int getViewType(RecyclerView.ViewHolder holder) {
		int result;

		if (holder instanceof CalendarViewHolder) {
			result = ROW_ITEM_TYPE;
		}
		else if (holder instanceof SectionHeaderViewHolder) {
			result = SECTION_HEADER_TYPE;
		}
		else if (holder instanceof HeaderViewHolder) {
			result = HEADER_TYPE;
		}
		else {
			LogUtil.logWarning(TAG, "getViewType(): Warning - Unable to determine view type - returning ROW_ITEM_TYPE");
			result = ROW_ITEM_TYPE;
		}

		return result;
	}

	private View.OnClickListener makeOnClickListenerForCalendar(final SelfBookingCalendarItem selfBookingCalendarItem) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The context comes from the clicked view, and the whole item, with its merged
				// appointment types, is passed on.
				App.gotoSelfBookingAppointmentTypeActivity(view.getContext(), selfBookingCalendarItem);
			}
		};
	}

	@Override
	public int getItemCount() {
		return _model.size();
	}

	/******************************************
	 * Classes/Enums for model
	 *******************************************/

	private static abstract class ModelItem {
	}

	private static class HeaderItem extends ModelItem {
		String headerTitle;
	}

	private static class SectionHeaderItem extends ModelItem {
		String sectionTitle;
	}

	/**
	 * Public because instances are passed out to App.gotoSelfBookingAppointmentTypeActivity.
	 */
	public static class SelfBookingCalendarItem extends ModelItem implements Comparable<SelfBookingCalendarItem> {
		public String CalendarName;
		/**
		 * Distinct appointment type names for this calendar, filled in
		 * getSelfBookingCalendarItems.
		 */
		public List<String> AppointmentTypes = new ArrayList<>();

		@Override
		public int compareTo(SelfBookingCalendarItem other) {
			// A null name sorts before any other name, and two null names compare equal.
			if (CalendarName == null && other.CalendarName == null) {
				return 0;
			}
			if (CalendarName == null) {
				return -1;
			}
			if (other.CalendarName == null) {
				return 1;
			}

			// String.compareTo is case-sensitive and compares character codes, so "Zeta" sorts
			// before "alpha".
			return CalendarName.compareTo(other.CalendarName);
		}
	}

	/******************************************
	 * ViewHolders
	 *******************************************/

	public static class CalendarViewHolder extends RecyclerView.ViewHolder {
		final ConstraintLayout calendarConstraintLayout;
		final TextView titleView;

		CalendarViewHolder(View view) {
			super(view);
			// Both views are looked up by id in the selfbookingcalendar_row layout; the layout
			// receives the background and click listener, and the text view shows the calendar
			// name.
			calendarConstraintLayout = view.findViewById(R.id.selfBookingCalendar);
			titleView = view.findViewById(R.id.selfBookingCalendar_title);
		}
	}

	private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
		final TextView sectionTitleView;

		SectionHeaderViewHolder(View view) {
			super(view);
			// Looked up in the selfbookingcalendar_section_header layout; it shows either the
			// None_Available or the Select_Calendar text.
			sectionTitleView = view.findViewById(R.id.selfBookingCalendar_SectionHeader_title);
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		final TextView headerTitleView;

		HeaderViewHolder(View view) {
			super(view);
			// Looked up in the selfbookingcalendar_header layout; it shows the fixed title from
			// loadHeaderItemIntoModel.
			headerTitleView = view.findViewById(R.id.selfBookingCalendar_Header_title);
		}
	}
}
