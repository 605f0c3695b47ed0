package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Practice calendar data used by self-booking.
 */
public class CalendarUtil {

    private static final String TAG = LogUtil.makeTag(CalendarUtil.class);

    /**
     * How far ahead of now the earliest self-booked appointment may start.
     */
    public static final int SELF_BOOKING_MINIMUM_NOTICE_HOURS = 24;

    /**
     * The question groups that self-booking and the upcoming-events list read.
     */
    private static final String[] CALENDAR_GROUP_NAMES = {"Appointment", "Appointment Type", "AvailabilityBlock", "Sub-Calendar Group"};

    /**
     * The earliest time a client may book: now plus SELF_BOOKING_MINIMUM_NOTICE_HOURS.
     */
    public static Date determineMinimumFutureTimeForSelfBooking() {
        return DateTimeUtil.addHours(new Date(), SELF_BOOKING_MINIMUM_NOTICE_HOURS);
    }

    /**
     * The names ("name" answers) of the practice's "Sub-Calendar Group" answer groups; empty when
     * there are none.
     */
    public static List<String> getNamesOfAllInternalCalendars() {
        List<String> names = new ArrayList<>();
        List<AnswerGroup> answerGroups = QuestionUtility.getAnswerGroups("Sub-Calendar Group", null);
        Question nameQuestion = QuestionUtility.getQuestionByName("name", "Sub-Calendar Group");
        if (answerGroups == null || nameQuestion == null) {
            return names;
        }
        for (AnswerGroup answerGroup : answerGroups) {
            Answer nameAnswer = QuestionUtility.getAnswerForQuestion(nameQuestion, answerGroup);
            if (nameAnswer != null && !TextUtils.isEmpty(nameAnswer.getComment())) {
                names.add(nameAnswer.getComment());
            }
        }
        return names;
    }

    /**
     * True when the loaded practice data lacks a question group the calendar features need (e.g.
     * data saved by an older version), so that a full refresh from the server is needed.
     */
    public static boolean isMissingCalendarData() {
        for (String groupName : CALENDAR_GROUP_NAMES) {
            if (QuestionUtility.getQuestionGroup(groupName) == null) {
                LogUtil.logWarning(TAG, "isMissingCalendarData(): QuestionGroup '" + groupName + "' is missing.");
                return true;
            }
        }
        return false;
    }
}
