/*
 * Builds the scrollable list a client uses to book an appointment on one calendar, and sends the
 * chosen slot to the server. On construction it reads the appointment type's default length, then
 * scans availability blocks for that calendar over a widening date range. It cuts each block
 * around existing appointments that block it and divides what remains into slots of exactly that
 * length. The model list feeds the RecyclerView view types and holders, and the footer's Show More
 * button extends the range by a week. Tapping a row opens a confirmation popup; confirming calls
 * the booking action on a worker thread, then posts the result back to the main thread and syncs.
 */
package com.ixdaren.mobileehr.components;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.SelfBookingAppointmentActivity;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.CalendarUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.UsersHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter over a single ordered model list: position 0 is the header, position 1 the section
 * header, then time slots in chronological batches, and the footer last once the first search has
 * finished.
 */
public class SelfBookingAppointmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Log tag derived from the runtime class, shared by every log call in this adapter.
   */
  private final String TAG = LogUtil.makeTag(getClass());
  /**
   * The four type constants are distinct values used both as RecyclerView view types and as the
   * result of classifying model items and holders, so getItemType and getViewType must agree on
   * them.
   */
  private static final int ROW_ITEM_TYPE = 3;
  private static final int SECTION_HEADER_TYPE = 2;
  private static final int HEADER_TYPE = 1;
  private static final int FOOTER_TYPE = 4;

  /**
   * Supplies strings and the layout inflater, hosts popups, receives the booked TimeSlot and is
   * passed to normalSync.
   */
  private final SelfBookingAppointmentActivity _activity;
  private final RecyclerView _recyclerView;
  /**
   * Shown while the booking request runs and hidden from the main thread when its result arrives.
   */
  private final ProgressAnimator _progressAnimator;
  /**
   * Length of the selected appointment type in minutes; -1 means no valid length was found, which
   * stops slot loading.
   */
  private int _defaultDuration;

  /**
   * Current search window; both null before the first search, and each later search moves the
   * start to the old end.
   */
  private Date _startOfSearchRange;
  private Date _endOfSearchRange;

  /**
   * Compared with the "assigned calendar" combo selection of availability blocks and appointments
   * to keep only this calendar's records.
   */
  private final String _calendarName;
  /**
   * Must appear in a block's self-booking types for that block to produce slots; also sent in the
   * booking request.
   */
  private final String _appointmentType;

  // Used by the RecyclerView to add the items to display
  private final List<ModelItem> _model;

  /**
   * Common base for every entry in _model, so one list can hold headers, slots and the footer and
   * getItemType can classify them with instanceof.
   */
  private abstract static class ModelItem { }

  /**
   * Data bound to position 0; filled once per load by loadHeaderItemIntoModel.
   */
  private static class HeaderItem extends ModelItem
  {
    String headerTitle, headerCalendarName, headerAppointmentType;
  }

  /**
   * A bookable interval, or while loading a piece of an availability block still being cut down;
   * public because the activity keeps the confirmed slot.
   */
  public static class AvailableTimeSlot extends ModelItem implements Comparable<AvailableTimeSlot>
  {
    public Date StartTime, EndTime;
    /**
     * Unique ID of the availability block the slot came from; copied to every piece split off that
     * block and sent with the booking request.
     */
    private long AvailabilityBlockID;
    /**
     * Self-booking types plus the block's other blocking types; appointments of any of these types
     * on this calendar remove time from the block.
     */
    private List<String> BlockingAppointmentTypes;

    /**
     * Orders slots by start time so Collections.sort lists them chronologically; a slot without a
     * start sorts before any slot that has one.
     */
    @Override
    public int compareTo(AvailableTimeSlot other)
    {
      // For ascending order
      if(StartTime == null && other.StartTime == null)
      {
        return 0;
      }
      else if(StartTime == null)
      {
        return -1;
      }
      else if(other.StartTime == null)
      {
        return 1;
      }
      else
      {
        return this.StartTime.compareTo(other.StartTime);
      }
    }
  }

  /**
   * Data bound to position 1; its title switches between the "none available" and "select a time"
   * strings as slots appear.
   */
  private static class SectionHeaderItem extends ModelItem
  {
    String sectionTitle;
  }

  /**
   * Data for the last row: the Show More label and how far the search has reached.
   */
  private static class FooterItem extends ModelItem
  {
    String showMoreButtonText, searchedThroughLabelText;
  }

  /**
   * Loading runs in the constructor, so the list is complete before the adapter is attached; any
   * exception is logged, leaving whatever model was built up to that point.
   */
  public SelfBookingAppointmentAdapter(SelfBookingAppointmentActivity activity, ProgressAnimator progressAnimator, RecyclerView recyclerView, String calendarName, String appointmentType)
  {
    _activity = activity;
    _progressAnimator = progressAnimator;
    _recyclerView = recyclerView;
    _calendarName = calendarName;
    _appointmentType = appointmentType;

    // Both null so the first search takes the initial-load branch and computes a fresh window.
    _startOfSearchRange = null;
    _endOfSearchRange = null;

    _model = new ArrayList<>();
    try
    {
      loadData();
    }
    catch(Exception ex)
    {
      LogUtil.logException(TAG, "Error in SelfBookingAppointmentAdapter()", ex);
    }
  }

  /**
   * Order matters: the duration must be known before the header text is built and before any
   * search, and the header must be at index 0 before the section header is added at index 1.
   */
  private void loadData()
  {
    loadDefaultDurationOfSelectedAppointmentType();
    loadHeaderItemIntoModel();
    loadAvailableTimeSlotsIntoModel();
    // If the first two-week search finds nothing, up to five more one-week searches follow, so at
    // most seven weeks are scanned before the list shows none available. Without a valid duration
    // every pass returns at once.
    int searchLimit = 5;
    int count = 0;
    while(count < searchLimit && getCountOfAvailabilityTimeSlots() == 0)
    {
      loadAvailableTimeSlotsIntoModel();
      count++;
    }
  }

  /**
   * Rebuilds the list from scratch; called from outside the adapter after data changes.
   */
  public void reload()
  {
    // Clear out previously loaded data before loading again
    _model.clear();
    // Clearing the footer makes the next footer load create a fresh item instead of looking for
    // the old one in the emptied model.
    _footerItem = null;
    // Only the start is cleared, so the next search takes the initial-load branch, recomputes the
    // start and keeps the existing end of range.
    _startOfSearchRange = null;

    loadData();

    // Refresh UI
    notifyDataSetChanged();
  }

  /**
   * Finds the Appointment Type record whose name answer matches _appointmentType, then reads the
   * default duration from the same answer group; only a positive number is accepted.
   */
  private void loadDefaultDurationOfSelectedAppointmentType()
  {
    // Reset first so a failed lookup leaves -1 and blocks slot loading rather than keeping an
    // earlier value.
    _defaultDuration = -1;

    Answer selectedTypeNameAnswer = QuestionUtility.getAnswerForQuestionAndComment(QuestionUtility.getQuestionByName("name", "Appointment Type"), _appointmentType);
    if(selectedTypeNameAnswer != null)
    {
      // The duration answer is looked up in the answer group of the matched name answer, tying the
      // two values to one appointment type record.
      Answer defaultDurationAnswer = QuestionUtility.getAnswerForQuestion(QuestionUtility.getQuestionByName("default duration", "Appointment Type"), selectedTypeNameAnswer.answerGroupObj);
      if(defaultDurationAnswer != null && defaultDurationAnswer.getNumber() != null && defaultDurationAnswer.getNumber() > 0)
      {
        _defaultDuration = defaultDurationAnswer.getNumber();
      }
      else
      {
        LogUtil.logInformation(TAG, "loadDefaultDurationOfSelectedAppointmentType(): Warning - Appointment Type's default duration was not valid - no data will be loaded.  _appointmentType='" + _appointmentType + "'");
      }
    }
    else
    {
      LogUtil.logInformation(TAG, "loadDefaultDurationOfSelectedAppointmentType(): Warning - name Answer not found for Appointment Type '" + _appointmentType + "' - no data will be loaded.");
    }
  }

  /**
   * Adds the header as the first model item; loadData calls this before any slot or section header
   * is added.
   */
  private void loadHeaderItemIntoModel()
  {
    HeaderItem item = new HeaderItem();
    item.headerTitle = "Online Appointment Booking";
    item.headerCalendarName = _calendarName;
    // Example: type "Checkup" with a 30-minute duration gives "Checkup - (30 minutes)"; with no
    // valid duration the text shows -1 minutes.
    item.headerAppointmentType = _appointmentType + " - (" + _defaultDuration + " minutes)";
    _model.add(item);
  }

  /**
   * Runs one search over the current window and appends the resulting slots, updating the section
   * header and footer. Public because the Show More listener calls it for each press and loadData
   * calls it repeatedly.
   */
  public void loadAvailableTimeSlotsIntoModel()
  {
    // Without a valid duration only the section header is set, to none available unless slots are
    // already listed, and no footer is added.
    if(_defaultDuration <= 0)
    {
      loadOrUpdateSectionHeaderItemInModel(0);
      return;
    }

    // Update the date range to search
    boolean initialLoad;
    // Both bounds set means an earlier search ran; the window moves forward one week. Example: a
    // first window of T to T+2w becomes T+2w to T+3w.
    if(_startOfSearchRange != null && _endOfSearchRange != null)
    {
      _startOfSearchRange = _endOfSearchRange;
      _endOfSearchRange = DateTimeUtil.addWeeks(_endOfSearchRange, 1);
      initialLoad = false;
    }
    else
    {
      // First search, or the first after reload: the start is the earliest time allowed for
      // self-booking and the default window is two weeks.
      initialLoad = true;
      if(_startOfSearchRange == null)
      {
        _startOfSearchRange = CalendarUtil.determineMinimumFutureTimeForSelfBooking();
      }
      if(_endOfSearchRange == null)
      {
        _endOfSearchRange = DateTimeUtil.addWeeks(_startOfSearchRange, 2);
      }
    }
    LogUtil.logInformation(MWLogSubType.Calendar, TAG, "loadAvailableTimeSlotsIntoModel(): _startOfSearchRange=" + DateTimeUtil.toFormattedDateString(_startOfSearchRange) + ", _endOfSearchRange=" + DateTimeUtil.toFormattedDateString(_endOfSearchRange));

    // Retrieve all the AvailabilityBlocks within the search range that have the correct selected Calendar
    Question availabilityBlockAssignedCalendarQuestion = QuestionUtility.getQuestionByName("assigned calendar", "AvailabilityBlock");
    Question availabilityBlockStartQuestion = QuestionUtility.getQuestionByName("start", "AvailabilityBlock");
    List<AnswerGroup> availabilityBlockAnswerGroups = QuestionUtility.getAnswerGroups("AvailabilityBlock", null);
    // Removes in place with the iterator, so the rest of the method sees only matching blocks.
    // This relies on the returned list supporting removal.
    if(availabilityBlockAnswerGroups != null && !availabilityBlockAnswerGroups.isEmpty())
    {
      // Filter the availability blocks down to just the ones for the current calendar & search range
      Iterator iterator = availabilityBlockAnswerGroups.iterator();
      while(iterator.hasNext())
      {
        AnswerGroup availabilityBlockAnswerGroup = (AnswerGroup) iterator.next();
        Answer assignedCalendarAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockAssignedCalendarQuestion, availabilityBlockAnswerGroup);
        if(assignedCalendarAnswer != null && assignedCalendarAnswer.getComboSelection() != null && assignedCalendarAnswer.getComboSelection().equals(_calendarName))
        {
          Answer availabilityBlockStartAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockStartQuestion, availabilityBlockAnswerGroup);
          // Both bounds are strict: a block starting exactly at the window start or the window end
          // is dropped, as is a block with no start time.
          if(availabilityBlockStartAnswer == null || availabilityBlockStartAnswer.getDateTime() == null || !availabilityBlockStartAnswer.getDateTime().after(_startOfSearchRange) || !availabilityBlockStartAnswer.getDateTime().before(_endOfSearchRange))
          {
            iterator.remove();  // No start time, or does not start between the start and end of the search range
          }
        }
        else
        {
          iterator.remove();  // No calendar assigned, or the calendar is different that the one the client selected
        }
      }
    }

    // Checked again because filtering may have removed every block, which leads to the
    // none-available branch below.
    if(availabilityBlockAnswerGroups != null && !availabilityBlockAnswerGroups.isEmpty())
    {
      Question availabilityBlockEndQuestion = QuestionUtility.getQuestionByName("end", "AvailabilityBlock");
      Question availabilityBlockSelfBookingTypesQuestion = QuestionUtility.getQuestionByName("selfBookingAppointmentTypes", "AvailabilityBlock");
      Question availabilityBlockOtherBlockingTypesQuestion = QuestionUtility.getQuestionByName("otherBlockingAppointmentTypes", "AvailabilityBlock");

      Question appointmentAssignedCalendarQuestion = QuestionUtility.getQuestionByName("assigned calendar", "Appointment");
      Question appointmentTypeQuestion = QuestionUtility.getQuestionByName("appointment type", "Appointment");
      Question appointmentDateQuestion = QuestionUtility.getQuestionByName("appointment date", "Appointment");
      Question appointmentDurationQuestion = QuestionUtility.getQuestionByName("duration", "Appointment");

      // Slots from all blocks in this window, collected before sorting and adding them to the
      // model in one batch.
      List<AvailableTimeSlot> availabilityTimeSlots = new ArrayList<>();

      for(AnswerGroup availabilityBlockAnswerGroup : availabilityBlockAnswerGroups)
      {
        Answer availabilityBlockStartAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockStartQuestion, availabilityBlockAnswerGroup);
        Answer availabilityBlockEndAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockEndQuestion, availabilityBlockAnswerGroup);

        // A block needs both times and an end strictly after its start; other blocks give no
        // slots.
        if(availabilityBlockEndAnswer != null && availabilityBlockEndAnswer.getDateTime() != null && availabilityBlockStartAnswer != null && availabilityBlockStartAnswer.getDateTime() != null && availabilityBlockEndAnswer.getDateTime().after(availabilityBlockStartAnswer.getDateTime()))
        {
          Date availabilityBlockStart = availabilityBlockStartAnswer.getDateTime();
          Date availabilityBlockEnd = availabilityBlockEndAnswer.getDateTime();
          // Compares the days by their start-of-day values, so a block running past midnight is
          // skipped.
          if(!DateTimeUtil.startOfDay(availabilityBlockStart).equals(DateTimeUtil.startOfDay(availabilityBlockEnd)))
          {
            // Skip AvailabilityBlocks that span more than one calendar day
            continue;
          }
          // Start plus one appointment length; if that is later than the block end, not even one
          // appointment fits. Example: 9:00-9:20 with a 30-minute type gives 9:30, so the block is
          // skipped.
          Date availabilityBlockLastStart = DateTimeUtil.addMinutes(availabilityBlockStart, _defaultDuration);
          if(availabilityBlockLastStart.after(availabilityBlockEnd))
          {
            // Not large enough for an appointment of the selected type
            continue;
          }

          // Determine if this Calendar's Appointment Type is blocked (Practice Appointment Types must include this appointment type)
          Answer availabilityBlockSelfBookingTypesAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockSelfBookingTypesQuestion, availabilityBlockAnswerGroup);
          List<String> blockingTypesList = null;
          // The stored list is one string joined by a separator character; a blank answer leaves
          // the list null, and the block is then skipped.
          if(availabilityBlockSelfBookingTypesAnswer != null && !TextUtils.isEmpty(availabilityBlockSelfBookingTypesAnswer.getComment()))
          {
            blockingTypesList = Arrays.asList(availabilityBlockSelfBookingTypesAnswer.getComment().split("\u2551"));
          }
          // A block offers slots only when the selected type is among its self-booking types.
          if(blockingTypesList == null || !blockingTypesList.contains(_appointmentType))
          {
            continue;
          }

          // This Calendar's Appointment Type is not blocked, and appears to be large enough to accomodate the Appointment Type at the Start Time
          // Get the The Practice's Other Blocking Types Answer and add them in
          Answer availabilityBlockOtherBlockingTypesAnswer = QuestionUtility.getAnswerForQuestion(availabilityBlockOtherBlockingTypesQuestion, availabilityBlockAnswerGroup);
          List<String> otherBlockingTypesList = null;
          if(availabilityBlockOtherBlockingTypesAnswer != null && !TextUtils.isEmpty(availabilityBlockOtherBlockingTypesAnswer.getComment()))
          {
            otherBlockingTypesList = Arrays.asList(availabilityBlockOtherBlockingTypesAnswer.getComment().split("\u2551"));
          }

          // Copied into a new ArrayList because Arrays.asList gives a fixed-size list, and addAll
          // on it would fail.
          List<String> combinedTimeSlotBlockingTypes = new ArrayList<>(blockingTypesList);
          if(otherBlockingTypesList != null)
          {
            combinedTimeSlotBlockingTypes.addAll(otherBlockingTypesList);
          }

          // Add in timeslots to list without splitting up for Appointment Type duration above - they'll get split in a later step
          AvailableTimeSlot timeSlot = new AvailableTimeSlot();
          timeSlot.StartTime = availabilityBlockStart;
          timeSlot.EndTime = availabilityBlockEnd;
          timeSlot.BlockingAppointmentTypes = combinedTimeSlotBlockingTypes;
          timeSlot.AvailabilityBlockID = availabilityBlockAnswerGroup.uniqueID;
          // Holds the pieces of this one block; each collision pass replaces it with the repaired
          // list.
          List<AvailableTimeSlot> calendarTimeSlots = new ArrayList<>();
          calendarTimeSlots.add(timeSlot);


          // Find the existing Appointments of a blocking type on this calendar between the start of the AvailabilityBlock's day and its end
          Date startOfDay = DateTimeUtil.startOfDay(availabilityBlockStart);
          // Fetched once per block, and each fetch is filtered with its own iterator.
          List<AnswerGroup> appointmentAnswerGroups = QuestionUtility.getAnswerGroups("Appointment", null);
          if(appointmentAnswerGroups != null && !appointmentAnswerGroups.isEmpty())
          {
            // Filter the appointments down to just the ones for the current calendar & time range
            Iterator apptIterator = appointmentAnswerGroups.iterator();
            while(apptIterator.hasNext())
            {
              AnswerGroup appointmentAnswerGroup = (AnswerGroup) apptIterator.next();
              Answer assignedCalendarAnswer = QuestionUtility.getAnswerForQuestion(appointmentAssignedCalendarQuestion, appointmentAnswerGroup);
              if(assignedCalendarAnswer != null && assignedCalendarAnswer.getComboSelection() != null && assignedCalendarAnswer.getComboSelection().equals(_calendarName))
              {
                Answer appointmentTypeAnswer = QuestionUtility.getAnswerForQuestion(appointmentTypeQuestion, appointmentAnswerGroup);
                // Only appointments whose type is in the combined blocking list take time away;
                // other types on the same calendar do not.
                if(appointmentTypeAnswer != null && appointmentTypeAnswer.getComboSelection() != null && combinedTimeSlotBlockingTypes.contains(appointmentTypeAnswer.getComboSelection()))
                {
                  Answer appointmentDateAnswer = QuestionUtility.getAnswerForQuestion(appointmentDateQuestion, appointmentAnswerGroup);
                  // Strict bounds again: an appointment starting exactly at midnight or exactly at
                  // the block end is ignored.
                  if(appointmentDateAnswer == null || appointmentDateAnswer.getDateTime() == null || !appointmentDateAnswer.getDateTime().after(startOfDay) || !appointmentDateAnswer.getDateTime().before(availabilityBlockEnd))
                  {
                    apptIterator.remove();  // No start time, or does not start between the start of the day and the end of the AvailabilityBlock
                  }
                }
                else
                {
                  apptIterator.remove();  // No blocking appointment type, so it does not matter
                }
              }
              else
              {
                apptIterator.remove();  // No calendar assigned, or the calendar is different that the one the client selected
              }
            }
          }

          if(appointmentAnswerGroups != null && !appointmentAnswerGroups.isEmpty())
          {
            // Split up the timeslots for any time where an Appointment exists during the AvailabilityBlock's start & end
            for(AnswerGroup appointmentAnswerGroup : appointmentAnswerGroups)
            {
              Answer appointmentDateAnswer = QuestionUtility.getAnswerForQuestion(appointmentDateQuestion, appointmentAnswerGroup);
              // Appointments without a date or with a duration below one minute cannot be placed
              // and leave the slots unchanged.
              if(appointmentDateAnswer != null && appointmentDateAnswer.getDateTime() != null)
              {
                Date appointmentStart = appointmentDateAnswer.getDateTime();
                Answer appointmentDurationAnswer = QuestionUtility.getAnswerForQuestion(appointmentDurationQuestion, appointmentAnswerGroup);
                if(appointmentDurationAnswer != null && appointmentDurationAnswer.getNumber() != null && appointmentDurationAnswer.getNumber() >= 1)
                {
                  Date appointmentEnd = DateTimeUtil.addMinutes(appointmentStart, appointmentDurationAnswer.getNumber());

                  // Strict overlap test against the whole block; an appointment that only touches
                  // the block's start or end changes nothing.
                  if(appointmentStart.before(availabilityBlockEnd) && appointmentEnd.after(availabilityBlockStart))
                  {
                    // Each slot is kept, trimmed, split in two or dropped, and pieces shorter than
                    // one appointment length are discarded.
                    List<AvailableTimeSlot> repairedCalendarTimeSlots = new ArrayList<>(calendarTimeSlots.size());
                    for(AvailableTimeSlot timeSlot2 : calendarTimeSlots)
                    {
                      // No overlap when the appointment starts at or after the slot end, or ends
                      // strictly before the slot start. An appointment ending exactly at the slot
                      // start falls through and trims the start to the same time, leaving the slot
                      // unchanged.
                      if(!appointmentStart.before(timeSlot2.EndTime) || appointmentEnd.before(timeSlot2.StartTime))
                      {
                        // No collision between the Appointment and the TimeSlot - time slot is valid, save it
                        repairedCalendarTimeSlots.add(timeSlot2);
                      }
                      else
                      {
                        // Collision detected between the Appointment and the TimeSlot
                        if(appointmentStart.after(timeSlot2.StartTime))
                        {
                          // Appointment starts inside the slot. If it also ends inside, the slot
                          // splits into a piece before it and a piece after it.
                          if(appointmentEnd.before(timeSlot2.EndTime))
                          {
                            // The earlier piece gets a new object that keeps the block ID and
                            // blocking types. Example: slot 9:00-12:00 and an appointment
                            // 10:00-10:45 give 9:00-10:00 here and 10:45-12:00 below.
                            AvailableTimeSlot newTimeSlot = new AvailableTimeSlot();
                            newTimeSlot.StartTime = timeSlot2.StartTime;
                            newTimeSlot.EndTime = appointmentStart;
                            newTimeSlot.BlockingAppointmentTypes = timeSlot2.BlockingAppointmentTypes;
                            newTimeSlot.AvailabilityBlockID = timeSlot2.AvailabilityBlockID;
                            // Milliseconds to whole minutes by truncating division, compared with
                            // the appointment length in minutes.
                            int availabilityTimeSlotDuration = (int) (DateTimeUtil.timeDifference(newTimeSlot.StartTime, newTimeSlot.EndTime) / 1000/* milli */ / 60/* seconds */);
                            if(availabilityTimeSlotDuration >= _defaultDuration)
                            {
                              repairedCalendarTimeSlots.add(newTimeSlot);
                            }

                            // The original slot object is reused as the later piece by moving its
                            // start to the appointment end.
                            timeSlot2.StartTime = appointmentEnd;
                            availabilityTimeSlotDuration = (int) (DateTimeUtil.timeDifference(timeSlot2.StartTime, timeSlot2.EndTime) / 1000/* milli */ / 60/* seconds */);
                            if(availabilityTimeSlotDuration >= _defaultDuration)
                            {
                              repairedCalendarTimeSlots.add(timeSlot2);
                            }
                          }
                          else
                          {
                            // The appointment runs to or past the slot end, so only the part
                            // before it remains.
                            timeSlot2.EndTime = appointmentStart;
                            int availabilityTimeSlotDuration = (int) (DateTimeUtil.timeDifference(timeSlot2.StartTime, timeSlot2.EndTime) / 1000/* milli */ / 60/* seconds */);
                            if(availabilityTimeSlotDuration >= _defaultDuration)
                            {
                              repairedCalendarTimeSlots.add(timeSlot2);
                            }
                          }
                        }
                        else if(appointmentEnd.before(timeSlot2.EndTime))
                        {
                          // The appointment starts at or before the slot start and ends inside it,
                          // so the slot now starts at the appointment end. If the appointment
                          // covers the whole slot, none of the branches adds it and the slot is
                          // dropped.
                          timeSlot2.StartTime = appointmentEnd;
                          int availabilityTimeSlotDuration = (int) (DateTimeUtil.timeDifference(timeSlot2.StartTime, timeSlot2.EndTime) / 1000/* milli */ / 60/* seconds */);
                          if(availabilityTimeSlotDuration >= _defaultDuration)
                          {
                            repairedCalendarTimeSlots.add(timeSlot2);
                          }
                        }
                      }
                    }

                    // Update time slots based on the collision repairs
                    calendarTimeSlots = repairedCalendarTimeSlots;
                  }
                }
              }
            }
          }

          // Split out any remaining timeslots > than the type duration into smaller slots that are the size of the Appointment Type duration
          List<AvailableTimeSlot> sizeAdjustedTimeSlots = new ArrayList<>(calendarTimeSlots.size());
          for(AvailableTimeSlot timeSlot2 : calendarTimeSlots)
          {
            int timeSlot2Duration = (int) (DateTimeUtil.timeDifference(timeSlot2.StartTime, timeSlot2.EndTime) / 1000/* milli */ / 60/* seconds */);
            // A piece of exactly one appointment length is kept as it is.
            if(timeSlot2Duration == _defaultDuration)
            {
              sizeAdjustedTimeSlots.add(timeSlot2);
            }
            else
            {
              // The first slot reuses the piece's object, cut to one length; new objects follow
              // back to back while whole lengths remain. Example: 10:45-12:00 at 30 minutes gives
              // 10:45-11:15 and 11:15-11:45, and the 15 minutes left over are dropped.
              int remainingSlotDuration = timeSlot2Duration;
              timeSlot2.EndTime = DateTimeUtil.addMinutes(timeSlot2.StartTime, _defaultDuration);
              sizeAdjustedTimeSlots.add(timeSlot2);
              remainingSlotDuration -= _defaultDuration;  // Subtract off the _defaultDuration recently added above

              // Now see if any more slots can be added based on size of the remaining time
              Date previousTimeSlotEndTime = timeSlot2.EndTime;
              // Leftover time shorter than one appointment length is discarded.
              while(remainingSlotDuration >= _defaultDuration)
              {
                // Remaining time slot is large enough for another timeslot
                AvailableTimeSlot newTimeSlot = new AvailableTimeSlot();
                newTimeSlot.StartTime = previousTimeSlotEndTime;
                newTimeSlot.EndTime = DateTimeUtil.addMinutes(newTimeSlot.StartTime, _defaultDuration);
                newTimeSlot.BlockingAppointmentTypes = timeSlot2.BlockingAppointmentTypes;
                newTimeSlot.AvailabilityBlockID = timeSlot2.AvailabilityBlockID;
                sizeAdjustedTimeSlots.add(newTimeSlot);
                previousTimeSlotEndTime = newTimeSlot.EndTime;
                remainingSlotDuration -= _defaultDuration;  // Continue subtracting off the _defaultDuration as long as there's enough room for another slot
              }
            }
          }

          // Done finding available timeslots - add them into the list
          calendarTimeSlots = sizeAdjustedTimeSlots;
          // Added after this block's pieces are final; sorting across blocks happens after all
          // blocks are processed.
          availabilityTimeSlots.addAll(calendarTimeSlots);

        }
      }

      // Update Section Header to indicate if any timeslots are available
      loadOrUpdateSectionHeaderItemInModel(availabilityTimeSlots.size());

      // The section header was just updated with the current count plus this batch's size, before
      // the batch is added to the model.
      if(availabilityTimeSlots.isEmpty())
      {
        LogUtil.logInformation(MWLogSubType.Calendar, TAG, "loadAvailableTimeSlotsIntoModel(): No valid available timeslots found between " + DateTimeUtil.toFormattedDateString(_startOfSearchRange) + " and " + DateTimeUtil.toFormattedDateString(_endOfSearchRange) + ".");
      }
      else
      {
        // Sort the timeslots so they appear in chronological order
        Collections.sort(availabilityTimeSlots);

        // Add to model / inform RecyclerView of insert
        if(initialLoad)
        {
          // Initial loads send no per-item notifications: the constructor runs before the adapter
          // can be attached, and reload calls notifyDataSetChanged afterwards.
          _model.addAll(availabilityTimeSlots);
        }
        else
        {
          // Later loads insert one by one and notify each insert. At this point the footer from
          // the previous load is still in the model, so the new slots go after it until
          // loadFooterItemIntoModel moves it.
          for(AvailableTimeSlot timeSlot : availabilityTimeSlots)
          {
            Log.d(TAG, "loadAvailableTimeSlotsIntoModel(): timeSlot.StartTime in ISO8601 format = " + DateTimeUtil.toISO8601DateTimeString(timeSlot.StartTime));
            _model.add(timeSlot);
            notifyItemInserted(_model.size() - 1); // Notify recycler of the item inserted
          }
        }
      }
    }
    else
    {
      // Reached when no block matched the calendar and window; the footer is still updated below
      // so the searched-through date advances.
      LogUtil.logInformation(MWLogSubType.Calendar, TAG, "loadAvailableTimeSlotsIntoModel(): No valid AvailabilityBlocks found between " + DateTimeUtil.toFormattedDateString(_startOfSearchRange) + " and " + DateTimeUtil.toFormattedDateString(_endOfSearchRange) + ".");

      // Update Section Header to indicate that no timeslots are available
      loadOrUpdateSectionHeaderItemInModel(0);
    }

    // Load/Update the searched through label in the footer, and add the footer if needed
    loadFooterItemIntoModel();
  }

  /**
   * Sets the title at index 1 from the slots already in the model plus those about to be added,
   * because the caller updates the header before inserting the new batch.
   */
  private void loadOrUpdateSectionHeaderItemInModel(int numberOfAvailableTimeSlotsJustAdded)
  {
    long countOfAvailabilityTimeSlots = getCountOfAvailabilityTimeSlots();
    // Example: no slots listed and 0 new gives None_Available; 0 listed and 4 new gives
    // Select_Appointment_Time.
    int sectionTitleResourceID = (countOfAvailabilityTimeSlots + numberOfAvailableTimeSlotsJustAdded) == 0 ? R.string.None_Available : R.string.Select_Appointment_Time;
    String sectionTitle = _activity.getString(sectionTitleResourceID);

    // A model with fewer than two items holds only the header, so the section header is added at
    // index 1.
    if(_model.size() < 2)
    {
      // SectionHeaderItem has not been added yet, so do so
      SectionHeaderItem item = new SectionHeaderItem();
      item.sectionTitle = sectionTitle;
      _model.add(item);
    }

    int sectionHeaderIndex = 1;
    // The cast relies on loadData adding the header first and this method adding the section
    // header second.
    SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) _model.get(sectionHeaderIndex);
    // Notifies only on a real change, so repeated searches that keep the same title do not rebind
    // the row.
    if(!sectionHeaderItem.sectionTitle.equals(sectionTitle))
    {
      sectionHeaderItem.sectionTitle = sectionTitle;
      notifyItemChanged(sectionHeaderIndex);
    }
  }

  /**
   * Counts slots by their exact class; the null check covers the case where _model is not yet
   * assigned.
   */
  private long getCountOfAvailabilityTimeSlots()
  {
    long count = 0;
    if(_model != null && !_model.isEmpty())
    {
      for(ModelItem modelItem : _model)
      {
        if(modelItem.getClass().equals(SelfBookingAppointmentAdapter.AvailableTimeSlot.class))
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Null until the first footer load and again after reload; otherwise the same object that sits
   * last in the model.
   */
  private FooterItem _footerItem;

  /**
   * Keeps the footer last: the first call creates it, and later calls take it out, update its
   * label and append it after the newly added slots.
   */
  private void loadFooterItemIntoModel()
  {
    Log.d(TAG, "loadFooterItemIntoModel(): _footerItem=" + _footerItem);
    boolean initialLoad;
    if(_footerItem == null)
    {
      initialLoad = true;
      _footerItem = new FooterItem();
      _footerItem.showMoreButtonText = _activity.getString(R.string.Show_More);
    }
    else
    {
      initialLoad = false;

      // Remove from model/tell RecyclerView
      int index = _model.indexOf(_footerItem);
      if(index >= 0)
      {
        _model.remove(index);
        notifyItemRemoved(index);
      }
      else
      {
        LogUtil.logInformation(MWLogSubType.Calendar, TAG, "loadFooterItemIntoModel(): Warning - FooterItem not found in model.  _footerItem.searchedThroughLabelText=" + _footerItem.searchedThroughLabelText);
      }
    }

    // Update the label showing the current searched-through date
    _footerItem.searchedThroughLabelText = String.format(_activity.getString(R.string.Searched_through), DateTimeUtil.toShortDateString(_endOfSearchRange));

    // Add to model/tell RecyclerView
    _model.add(_footerItem);

    // The first footer is added with the initial slots and needs no separate notification; later
    // ones are inserted after the rest of the model has changed.
    if(!initialLoad)
    {
      notifyItemInserted(_model.size() - 1); // Notify recycler of the item inserted
    }
  }

  /**
   * Inflates the layout for the view type returned by getItemViewType; unknown types are treated
   * as rows, and a failure returns null after logging.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    try
    {
      if(App.LogToConsole)
        Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);

      if(viewType != SelfBookingAppointmentAdapter.HEADER_TYPE && viewType != SelfBookingAppointmentAdapter.SECTION_HEADER_TYPE && viewType != SelfBookingAppointmentAdapter.ROW_ITEM_TYPE && viewType != SelfBookingAppointmentAdapter.FOOTER_TYPE)
      {
        LogUtil.logWarning(TAG, "onCreateViewHolder(): Warning - Unsupported viewType '" + viewType + "' - using viewType ROW_ITEM_TYPE");
        viewType = ROW_ITEM_TYPE;
      }

      if(viewType == SelfBookingAppointmentAdapter.ROW_ITEM_TYPE)
      {
        View view = LayoutInflater.from(_activity).inflate(R.layout.selfbooking_appointment_row, parent, false);
        return new SelfBookingAppointmentAdapter.RowViewHolder(view);
      }
      else if(viewType == SelfBookingAppointmentAdapter.SECTION_HEADER_TYPE)
      {
        View view = LayoutInflater.from(_activity).inflate(R.layout.selfbooking_appointment_section_header, parent, false);
        // Only the section header gets its background color here; rows set theirs when bound.
        view.setBackgroundColor(ColorHelper.getSelfBookingSectionHeaderBackground());
        return new SelfBookingAppointmentAdapter.SectionHeaderViewHolder(view);
      }
      else if(viewType == SelfBookingAppointmentAdapter.HEADER_TYPE)
      {
        View view = LayoutInflater.from(_activity).inflate(R.layout.selfbooking_appointment_header, parent, false);
        return new SelfBookingAppointmentAdapter.HeaderViewHolder(view);
      }
      else
      {
        View view = LayoutInflater.from(_activity).inflate(R.layout.selfbooking_appointment_footer, parent, false);
        return new SelfBookingAppointmentAdapter.FooterViewHolder(view);
      }
    }
    catch(Exception ex)
    {
      LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
      return null;
    }
  }

  /**
   * Binds a holder to the model item at its position. A mismatch between the holder class and the
   * item type throws, and it is caught and logged, which leaves the row unbound.
   */
  public @Override void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    try
    {
      if(App.LogToConsole)
        Log.d(TAG, "onBindViewHolder(): holder class = " + holder.getClass().getSimpleName() + ", position=" + position);

      int viewType = getViewType(holder);
      int dataType = getItemType(position);
      if(viewType != dataType)
      {
        throw new MEHRException("viewType " + viewType + " does not match dataType " + dataType);
      }

      if(viewType == SelfBookingAppointmentAdapter.ROW_ITEM_TYPE)
      {
        SelfBookingAppointmentAdapter.RowViewHolder rowViewHolder = (SelfBookingAppointmentAdapter.RowViewHolder) holder;
        SelfBookingAppointmentAdapter.AvailableTimeSlot item = (SelfBookingAppointmentAdapter.AvailableTimeSlot) _model.get(position);
        rowViewHolder.rowConstraintLayout.setBackgroundColor(ColorHelper.getColor(R.color.SelfBooking_Row_background));
        // A new listener is created on every bind so a recycled row always books the slot it now
        // shows.
        rowViewHolder.rowConstraintLayout.setOnClickListener(makeOnClickListenerForRow(item));
        // Example text: the long date, then "at 9:30 AM - 10:00 AM", in whatever format
        // DateTimeUtil produces.
        rowViewHolder.titleView.setText(DateTimeUtil.toLongDateString(item.StartTime) + " at " + DateTimeUtil.toShortTimeString(item.StartTime) + " - " + DateTimeUtil.toShortTimeString(item.EndTime));
      }
      else if(viewType == SelfBookingAppointmentAdapter.SECTION_HEADER_TYPE)
      {
        SelfBookingAppointmentAdapter.SectionHeaderViewHolder sectionHeaderViewHolder = (SelfBookingAppointmentAdapter.SectionHeaderViewHolder) holder;
        SelfBookingAppointmentAdapter.SectionHeaderItem item = (SelfBookingAppointmentAdapter.SectionHeaderItem) _model.get(position);
        sectionHeaderViewHolder.sectionTitleView.setText(item.sectionTitle);
      }
      else if(viewType == SelfBookingAppointmentAdapter.HEADER_TYPE)
      {
        SelfBookingAppointmentAdapter.HeaderViewHolder headerViewHolder = (SelfBookingAppointmentAdapter.HeaderViewHolder) holder;
        SelfBookingAppointmentAdapter.HeaderItem item = (SelfBookingAppointmentAdapter.HeaderItem) _model.get(position);
        headerViewHolder.headerTitleView.setText(item.headerTitle);
        headerViewHolder.headerCalendarNameView.setText(item.headerCalendarName);
        headerViewHolder.headerAppointmentTypeView.setText(item.headerAppointmentType);
      }
      else if(viewType == SelfBookingAppointmentAdapter.FOOTER_TYPE)
      {
        SelfBookingAppointmentAdapter.FooterViewHolder footerViewHolder = (SelfBookingAppointmentAdapter.FooterViewHolder) holder;
        SelfBookingAppointmentAdapter.FooterItem item = (SelfBookingAppointmentAdapter.FooterItem) _model.get(position);
        footerViewHolder.showMoreButton.setText(item.showMoreButtonText);
        // The Show More listener reads the adapter's current window when pressed, not the values
        // present at bind time.
        footerViewHolder.showMoreButton.setOnClickListener(makeOnClickListenerForShowMoreButton());
        UIHelper.applySelectedButtonBackgroundStyle(footerViewHolder.showMoreButton);
        footerViewHolder.searchedThroughLabel.setText(item.searchedThroughLabelText);
      }
    }
    catch(Exception ex)
    {
      LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
    }
  }

  /**
   * RecyclerView uses this value to choose and recycle holders; it is the same classification
   * onBindViewHolder checks against.
   */
  @Override
  public int getItemViewType(int position)
  {
    return getItemType(position);
  }

  /**
   * Maps a model item to its view type by instanceof. Unknown items, or an index outside the
   * model, are reported as rows.
   */
  private int getItemType(int position)
  {
    try
    {
      SelfBookingAppointmentAdapter.ModelItem item = _model.get(position);
      if(item instanceof SelfBookingAppointmentAdapter.AvailableTimeSlot)
      {
        return ROW_ITEM_TYPE;
      }
      else if(item instanceof SelfBookingAppointmentAdapter.SectionHeaderItem)
      {
        return SECTION_HEADER_TYPE;
      }
      else if(item instanceof SelfBookingAppointmentAdapter.HeaderItem)
      {
        return HEADER_TYPE;
      }
      else if(item instanceof SelfBookingAppointmentAdapter.FooterItem)
      {
        return FOOTER_TYPE;
      }
      else
      {
        LogUtil.logWarning(TAG, "getItemType(): Warning - Unable to determine item type for item at position " + position + " - returning ROW_ITEM_TYPE");
        return ROW_ITEM_TYPE;
      }
    }
    catch(Exception ex)
    {
      // Don't overly complicate things - just return ROW_ITEM_TYPE
      LogUtil.logException(TAG, "Error in getItemType()", ex);
      return ROW_ITEM_TYPE;
    }
  }

  /**
   * Maps a holder back to its view type so onBindViewHolder can confirm the holder matches the
   * item before casting.
   */
  private int getViewType(RecyclerView.ViewHolder viewHolder)
  {
    if(viewHolder instanceof SelfBookingAppointmentAdapter.RowViewHolder)
    {
      return ROW_ITEM_TYPE;
    }
    else if(viewHolder instanceof SelfBookingAppointmentAdapter.SectionHeaderViewHolder)
    {
      return SECTION_HEADER_TYPE;
    }
    else if(viewHolder instanceof SelfBookingAppointmentAdapter.HeaderViewHolder)
    {
      return HEADER_TYPE;
    }
    else if(viewHolder instanceof SelfBookingAppointmentAdapter.FooterViewHolder)
    {
      return FOOTER_TYPE;
    }
    else
    {
      LogUtil.logWarning(TAG, "getViewType(): Warning - Unable to determine view type - returning ROW_ITEM_TYPE");
      return ROW_ITEM_TYPE;
    }
  }

  /**
   * Looks up the three header text views once per holder so binding only sets text.
   */
  private static class HeaderViewHolder extends RecyclerView.ViewHolder
  {
    final TextView headerTitleView, headerCalendarNameView, headerAppointmentTypeView;

    HeaderViewHolder(View view)
    {
      super(view);
      headerTitleView = view.findViewById(R.id.SelfBookingAppointment_Header_Title);
      headerCalendarNameView = view.findViewById(R.id.SelfBookingAppointment_Header_CalendarName);
      headerAppointmentTypeView = view.findViewById(R.id.SelfBookingAppointment_Header_AppointmentType);
    }
  }

  private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder
  {
    final TextView sectionTitleView;

    SectionHeaderViewHolder(View view)
    {
      super(view);
      sectionTitleView = view.findViewById(R.id.SelfBookingAppointment_SectionHeader_Title);
    }
  }

  /**
   * Public like AvailableTimeSlot; holds the clickable row container and its single text line.
   */
  public static class RowViewHolder extends RecyclerView.ViewHolder
  {
    final ConstraintLayout rowConstraintLayout;
    final TextView titleView;

    RowViewHolder(View view)
    {
      super(view);
      rowConstraintLayout = view.findViewById(R.id.selfBookingAppointment);
      titleView = view.findViewById(R.id.selfBookingAppointment_title);
    }
  }

  /**
   * Holds the Show More button and the label that shows how far the search has reached.
   */
  private static class FooterViewHolder extends RecyclerView.ViewHolder
  {
    final Button showMoreButton;
    final TextView searchedThroughLabel;

    FooterViewHolder(View view)
    {
      super(view);
      showMoreButton = view.findViewById(R.id.selfBookingAppointment_Footer_ShowMoreButton);
      searchedThroughLabel = view.findViewById(R.id.selfBookingAppointment_Footer_label);
    }
  }

  /**
   * Each press runs another one-week search and appends its slots to the list.
   */
  private View.OnClickListener makeOnClickListenerForShowMoreButton()
  {
    return new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        LogUtil.logInformation(MWLogSubType.Calendar, TAG, "Client pressed Show More button.  Current searched through date = " + DateTimeUtil.toShortDateString(_endOfSearchRange));
        loadAvailableTimeSlotsIntoModel();
      }
    };
  }

  /**
   * The returned listener captures the slot, shows a confirmation popup and books that slot only
   * if the user confirms.
   */
  private View.OnClickListener makeOnClickListenerForRow(final AvailableTimeSlot item)
  {
    return new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        LogUtil.logInformation(MWLogSubType.Calendar, TAG, "Client selected timeslot " + DateTimeUtil.toShortDateTimeString(item.StartTime) + " - " + DateTimeUtil.toShortTimeString(item.EndTime));

        String popupTitle = _activity.getString(R.string.Confirm_Appointment);
        String popupMessageText = "Calendar: " + _calendarName + "\nType: " + _appointmentType + "\nDate: " + DateTimeUtil.toLongDateString(item.StartTime) + "\nTime: " + DateTimeUtil.toShortTimeString(item.StartTime) + " - " + DateTimeUtil.toShortTimeString(item.EndTime);

        // PopupManager keeps one popup at a time: it is initialized, given the dismiss listener,
        // then shown, in that order.
        PopupManager.initialize(popupTitle, popupMessageText, _activity.getString(R.string.Cancel), _activity.getString(R.string.Confirm));
        PopupManager.addOnDismissListener(confirmAppointmentPopup_OnDismissListener());
        PopupManager.show(_activity);
      }

      // Called when the Confirm Appointment popup is dismissed
      private DialogInterface.OnDismissListener confirmAppointmentPopup_OnDismissListener()
      {
        return new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
            // Errors while handling the response are logged so a failure here does not escape the
            // dismiss callback.
            try
            {
              // Did the user press the positive button.
              if(PopupManager.isResponsePositive())
              {
                LogUtil.logInformation(TAG, "onDismiss(): User pressed Confirm.");

                // Handle the appointment request
                handleAppointmentRequest(item);
              }
              else
              {
                LogUtil.logInformation(TAG, "onDismiss(): User pressed Cancel or closed the popup without answering.");
              }
            }
            catch(Exception ex)
            {
              LogUtil.logException(TAG, "onDismiss(): Error handling response from Confirm Appointment popup - " + ex.getMessage(), ex);
            }
          }
        };
      }
    };
  }

  /**
   * Shows progress, then sends the booking action from a worker thread; the result is handled on
   * the main thread because it drives popups and progress.
   */
  private void handleAppointmentRequest(final AvailableTimeSlot timeSlot)
  {
    // Runs on the calling thread before the worker starts; progress is hidden only when the result
    // is posted back.
    _progressAnimator.showProgress(true, _activity.getString(R.string.Requesting_Appointment));

    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          Integer practiceID = QuestionUtility.getPracticeID();
          final String timeSlotStartISO8601 = DateTimeUtil.toISO8601DateTimeString(timeSlot.StartTime);
          final String timeSlotEndISO8601 = DateTimeUtil.toISO8601DateTimeString(timeSlot.EndTime);
          // The boolean flags choose which name parts are included; they are passed to UsersHelper
          // as they stand.
          String clientName = UsersHelper.getUserName(false, true, false, true, true, true, false);

          final String actionName = "CreateSelfBookedAppointment";
          LogUtil.logInformation(TAG, "handleAppointmentRequest(): Calling performAction w/actionName=" + actionName + " for PracticeID=" + practiceID + ", ClientID=" + App.getClientUniqueID() + ", ClientName=" + clientName + ", CalendarName=" + _calendarName + ", AppointmentType=" + _appointmentType + ", AvailabilityBlockID=" + timeSlot.AvailabilityBlockID + ", StartTime=" + timeSlotStartISO8601 + ", EndTime=" + timeSlotEndISO8601);
          // Each name and value are joined by one separator character and the pairs by another,
          // the same one used to join stored type lists.
          String actionParameterValuePairs = "PracticeID" + "\u254f" + practiceID + "\u2551" +
                  "ClientID" + "\u254f" + App.getClientUniqueID() + "\u2551" +
                  "ClientName" + "\u254f" + clientName + "\u2551" +
                  "CalendarName" + "\u254f" + _calendarName + "\u2551" +
                  "AppointmentType" + "\u254f" + _appointmentType + "\u2551" +
                  "AvailabilityBlockID" + "\u254f" + timeSlot.AvailabilityBlockID + "\u2551" +
                  "StartTime" + "\u254f" + timeSlotStartISO8601 + "\u2551" +
                  "EndTime" + "\u254f" + timeSlotEndISO8601;

          LogUtil.logInformation(MWLogSubType.Calendar, TAG, "handleAppointmentRequest(): Calling performAction:CreateSelfBookedAppointment  actionParameters:" + actionParameterValuePairs);
          // Blocking network call, made on the worker thread.
          final String result = WebServiceUtil.callPerformAction(App.getSessionToken(), actionName, actionParameterValuePairs);

          // Do the handling of the result from the main thread since it affects the UI
          new Handler(Looper.getMainLooper()).post(() ->
          {
            // Runs on the main looper so UI changes happen on the UI thread.
            try
            {
              _progressAnimator.showProgress(false);
              // An empty result or one starting with "Error :" is a transport or server error;
              // after that popup closes, a sync runs and the page is reloaded.
              if(TextUtils.isEmpty(result) || result.startsWith("Error :"))
              {
                String errorPopupText = "Appointment creation failed.  Please try again later or ask your care provider to schedule the appointment.";
                PopupManager.initializeErrorPopup(errorPopupText);
                PopupManager.addOnDismissListener(makeOnDismissListenerForAppointmentFailure("handleAppointmentRequest()"));
                PopupManager.show(_activity);
              }
              else
              {
                // The server reply uses "_-_" between its parts, and the first part must begin
                // with "Success".
                String[] parms = result.split("_-_");
                if(parms == null || parms.length < 1 || parms[0] == null || !parms[0].startsWith("Success"))
                {
                  LogUtil.logInformation(TAG, "handleAppointmentRequest(): " + actionName + " failed - result=" + result);

                  DataLayerHelper.saveContext();    // Save ManagedObjectContext

                  // A reply whose first part mentions "timed out" gets a retry message; any other
                  // failure gets the server's details.
                  if(parms == null || parms.length <= 0 || parms[0] == null || !parms[0].contains("timed out"))
                  {
                    // Success should have been returned
                    String details = "Unknown failure";
                    // Example: "Failed:Slot taken_-_Booked by another client" gives details
                    // "Failed:Slot taken - Booked by another client", and the popup shows it
                    // without the "Failed:" prefix.
                    if(parms != null && parms.length >= 1 && parms[0] != null)
                    {
                      details = parms[0];
                      if(parms.length >= 2)
                      {
                        details = parms[0] + " - " + parms[1];
                      }
                    }

                    String popupTitle = "Appointment Creation Failed";
                    String message = details.startsWith("Failed:") ? details.substring("Failed:".length()) : details;
                    PopupManager.initialize(popupTitle, message, null, _activity.getString(R.string.OK));
                    PopupManager.addOnDismissListener(makeOnDismissListenerForAppointmentFailure("handleAppointmentRequest()"));
                    PopupManager.show(_activity);
                  }
                  else
                  {
                    String title = _activity.getString(R.string.Request_failed);
                    String message = "The appointment system took too long to respond.  Please try again.";
                    // No dismiss listener is added here, so after a timeout the page does not sync
                    // or reload.
                    PopupManager.initialize(title, message, null, _activity.getString(R.string.OK));
                    PopupManager.show(_activity);
                  }
                  DataLayerHelper.saveContext();    // Save ManagedObjectContext
                }
                else
                {
                  LogUtil.logInformation(MWLogSubType.Save, TAG, "handleAppointmentRequest(): Calling normalSync() to retrieve Appointment.  FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount() + ", Transactions = " + ManagedObjectContext.getTransactionObjectsCount());

                  // Remember the time slot just scheduled
                  _activity.TimeSlot = timeSlot;

                  DataLayerHelper.saveContext();    // Save ManagedObjectContext
                  // Tells the sync completion to show the success view instead of reloading the
                  // list.
                  App.ActionAfterSave = App.AfterSaveAction.DISPLAY_SUCCESS;

                  // call normal sync to retrieve the appointment details
                  WebServiceUtil.normalSync(_activity, _activity);
                }
              }
            }
            catch(Exception ex)
            {
              LogUtil.logException(TAG, "handleAppointmentRequest(): Error handling result of Appointment request - " + ex.getMessage(), ex);
            }
          });
        }
        catch(Exception ex)
        {
          LogUtil.logException(TAG, "handleAppointmentRequest(): Error handling Appointment request - " + ex.getMessage(), ex);
        }
      }
    }).start();
  }

  /**
   * Builds the listener shared by both failure popups; the label only names the caller in the log
   * line.
   */
  private DialogInterface.OnDismissListener makeOnDismissListenerForAppointmentFailure(String calledFromMethod)
  {
    final String setCalledFromMethod = calledFromMethod;
    return new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        LogUtil.logInformation(MWLogSubType.Save, TAG, setCalledFromMethod + ": Calling normalSync() to get latest calendar data.  FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount() + ", Transactions = " + ManagedObjectContext.getTransactionObjectsCount());
        DataLayerHelper.saveContext();
        // After syncing, the page reloads, so slots taken in the meantime disappear from the list.
        App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;

        // call normal sync & update the page
        WebServiceUtil.normalSync(_activity, _activity);
      }
    };
  }

  /**
   * The count covers all model items, headers and footer included, not only time slots.
   */
  @Override
  public int getItemCount()
  {
    return _model.size();
  }
}
