package com.ixdaren.mobileehr.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.components.PregnancyInstance;
import com.ixdaren.mobileehr.dto.FloatRef;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Pregnancy calculations and the past-pregnancy views. Past pregnancies are the current client's
 * answer groups of the "Pregnancy" question group; each holds one child group per fetus (birth
 * groups have "Birth" in their group name) and optionally a "PregnancyDetails" group.
 */
public final class PregnancyUtil {

    private static final String TAG = LogUtil.makeTag(PregnancyUtil.class);

    private static final String PAST_PREGNANCY_GROUP_NAME = "Pregnancy";
    private static final String DATE_OF_DELIVERY_QUESTION_NAME = "date of delivery";
    private static final String PREGNANCY_INSTANCE_TAG = "PregnancyInstance";
    private static final int DAYS_IN_FULL_TERM_PREGNANCY = 280;

    /**
     * Set when a pregnancy is opened for editing: the gravida/para totals shown on the Past
     * Pregnancies tab are then counted again the next time it is built.
     */
    public static boolean UpdateGTPAL = true;

    private static int _gravida;
    private static int _para;

    private PregnancyUtil() {
    }

    /**
     * Weeks of gestation at the given date, from the current client's estimated due date (which
     * is 40 weeks): e.g. 10 days before the EDD gives 38.57. Counted in calendar days, so a
     * daylight-saving change does not shift it. 0 without a client or EDD.
     */
    public static double calculateWeeksGestation(Date date) {
        if (App.CurrentClient == null || App.CurrentClient.getEstimatedDueDate() == null || date == null) {
            return 0;
        }
        long daysUntilDue = calendarDaysBetween(date, App.CurrentClient.getEstimatedDueDate());
        return (DAYS_IN_FULL_TERM_PREGNANCY - daysUntilDue) / 7.0;
    }

    private static long calendarDaysBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        // Noon UTC of each local calendar date, so the difference is a whole number of days.
        long startDay = Date.UTC(start.get(Calendar.YEAR) - 1900, start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        long endDay = Date.UTC(end.get(Calendar.YEAR) - 1900, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        return Math.round((endDay - startDay) / 86400000.0);
    }

    /**
     * The current client's past pregnancies, oldest first (by their earliest date of delivery,
     * else by creation date).
     */
    static List<AnswerGroup> getPastPregnancies() {
        if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
            return new ArrayList<>();
        }
        List<AnswerGroup> pregnancies = QuestionUtility.getAnswerGroups(PAST_PREGNANCY_GROUP_NAME, App.CurrentClient.userObj);
        Collections.sort(pregnancies, new Comparator<AnswerGroup>() {
            @Override
            public int compare(AnswerGroup lhs, AnswerGroup rhs) {
                Date left = getPregnancyDate(lhs);
                Date right = getPregnancyDate(rhs);
                if (left == null && right == null) {
                    return 0;
                }
                if (left == null) {
                    return 1;
                }
                if (right == null) {
                    return -1;
                }
                return left.compareTo(right);
            }
        });
        return pregnancies;
    }

    private static Date getPregnancyDate(AnswerGroup pregnancy) {
        Date earliest = null;
        for (AnswerGroup child : pregnancy.answerGroups) {
            for (Answer answer : child.answers) {
                if (answer.questionObj != null && DATE_OF_DELIVERY_QUESTION_NAME.equals(answer.questionObj.questionName)
                        && answer.getDateTime() != null && (earliest == null || answer.getDateTime().before(earliest))) {
                    earliest = answer.getDateTime();
                }
            }
        }
        return earliest != null ? earliest : pregnancy.createdDate;
    }

    private static boolean hasBirth(AnswerGroup pregnancy) {
        for (AnswerGroup child : pregnancy.answerGroups) {
            if (child.questionGroupObj != null && child.questionGroupObj.groupName.contains("Birth")) {
                return true;
            }
        }
        return false;
    }

    private static void updateGTPALIfNeeded(List<AnswerGroup> pregnancies) {
        if (!UpdateGTPAL) {
            return;
        }
        _gravida = pregnancies.size() + (App.CurrentClient != null && App.CurrentClient.getIsPregnant() ? 1 : 0);
        _para = 0;
        for (AnswerGroup pregnancy : pregnancies) {
            if (hasBirth(pregnancy)) {
                _para++;
            }
        }
        UpdateGTPAL = false;
    }

    /**
     * Builds the Past Pregnancies tab: the gravida/para totals, one button per past pregnancy
     * ("1st Pregnancy – 3/4/2019") that opens it in a PregnancyInstance dialog, and an "Add
     * Pregnancy" button that creates a new one and opens it.
     */
    public static void loadPastPregnancies(ViewGroup tabView, final FragmentActivity activity, final Fragment owner, final HandlesError errorHandler) {
        final List<AnswerGroup> pregnancies = getPastPregnancies();
        updateGTPALIfNeeded(pregnancies);

        float width = UIHelper.getLayoutWidthInDip(tabView);
        String totals = "Gravida " + _gravida + ", Para " + _para;
        SizeF size = UIHelper.getTextSize(totals, 14, width);
        UIHelper.createLabel(totals, new Frame(0, 0, width, size.height + 8), tabView, 14f, ColorHelper.getTextValueColor());

        for (int i = 0; i < pregnancies.size(); i++) {
            final AnswerGroup pregnancy = pregnancies.get(i);
            final int pregnancyNumber = i + 1;
            Date date = getPregnancyDate(pregnancy);
            String text = Util.getNumberString(pregnancyNumber) + " Pregnancy" +
                    (date != null ? " - " + DateTimeUtil.toShortDateString(date) : "");
            addButton(tabView, text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPregnancy(activity, owner, pregnancy, pregnancyNumber, false, errorHandler);
                }
            });
        }

        addButton(tabView, "Add Pregnancy", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AnswerGroup pregnancy = QuestionUtility.createAnswerGroup(PAST_PREGNANCY_GROUP_NAME, App.CurrentClient.userObj);
                    UpdateGTPAL = true;
                    showPregnancy(activity, owner, pregnancy, getPastPregnancies().size(), true, errorHandler);
                } catch (Exception e) {
                    errorHandler.handleError("Error adding a pregnancy", e, TAG, "loadPastPregnancies()");
                }
            }
        });
    }

    private static void addButton(ViewGroup parent, String text, View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setAllCaps(false);
        UIHelper.changeToUnselectedAppearance(button);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = UIHelper.dipToPixels(8);
        params.setMargins(0, margin, 0, 0);
        parent.addView(button, params);
    }

    private static void showPregnancy(FragmentActivity activity, Fragment owner, AnswerGroup pregnancy, int pregnancyNumber,
                                      boolean isNew, HandlesError errorHandler) {
        try {
            if (owner != null && !owner.isAdded()) {
                LogUtil.logWarning(TAG, "showPregnancy(): Warning - tab is no longer shown - pregnancy not opened");
                return;
            }
            LogUtil.logInformation(TAG, "showPregnancy(): pregnancy " + pregnancy.uniqueID + ", number " + pregnancyNumber + ", isNew " + isNew);
            PregnancyInstance.newInstance(pregnancy.uniqueID, pregnancyNumber, isNew)
                    .show(activity.getSupportFragmentManager(), PREGNANCY_INSTANCE_TAG);
        } catch (Exception e) {
            errorHandler.handleError("Error opening the pregnancy", e, TAG, "showPregnancy()");
        }
    }

    /**
     * Adds the read-only views of every past pregnancy below y (the summary's "Past Pregnancies"
     * section): a "1st Pregnancy" heading, then the answers of each fetus and details group.
     * y is advanced past what was added. Without headings only the answer views are added.
     */
    public static void loadPregnancyViews(ViewGroup inView, FloatRef y, boolean showHeadings, HandlesError errorHandler) {
        List<AnswerGroup> pregnancies = getPastPregnancies();
        QuestionHelper helper = new QuestionHelper(null, errorHandler);
        float width = UIHelper.getLayoutWidthInDip(inView);
        for (int i = 0; i < pregnancies.size(); i++) {
            AnswerGroup pregnancy = pregnancies.get(i);
            try {
                if (showHeadings) {
                        String heading = Util.getNumberString(i + 1) + " Pregnancy";
                    SizeF size = UIHelper.getTextSize(heading, 14, width);
                    UIHelper.createLabel(heading, new Frame(0, y.getFloat(), width, size.height + 4), inView, 14f, ColorHelper.getHeading1Color());
                    y.setFloat(y.getFloat() + size.height + 4);
                }

                List<AnswerGroup> groups = new ArrayList<>();
                if (!pregnancy.answers.isEmpty()) {
                    groups.add(pregnancy);
                }
                groups.addAll(pregnancy.answerGroups);
                for (AnswerGroup group : groups) {
                    if (group.questionGroupObj == null) {
                        continue;
                    }
                    AbsoluteLayout view = new AbsoluteLayout(inView.getContext());
                    view.setTag("answerView for " + group.questionGroupObj.groupName);
                    inView.addView(view);
                    helper.createAnswerView(group, width, 0, view);
                    y.setFloat(y.getFloat() + UIHelper.getLayoutHeightInDip(view));
                }
            } catch (Exception e) {
                errorHandler.handleError("Error showing pregnancy " + pregnancy.uniqueID, e, TAG, "loadPregnancyViews()");
            }
        }
    }
}
