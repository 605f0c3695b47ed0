package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.model.Answer;

/**
 * The current client's name, composed from the client record and the basic group's answers.
 */
public final class UsersHelper {

    private UsersHelper() {
    }

    /**
     * Builds the current client's name from the parts asked for, e.g. (false, true, false, true,
     * true, true, false) gives "Jane Doe Jr." and (false, true, false, true, false, false, false)
     * gives "Doe, Jane".
     *
     * @param includeTitle      the "title" answer ("Mrs.") first
     * @param includeFirstName  the first name
     * @param includeMiddleName the "middle name" answer
     * @param includeLastName   the last name
     * @param includeSuffix     the "suffix" answer ("Jr.") last
     * @param firstNameFirst    "First Last"; otherwise "Last, First"
     * @param includeNickname   the "nickname" answer in quotes after the first name
     * @return the name ("" when there is no client)
     */
    public static String getUserName(boolean includeTitle, boolean includeFirstName, boolean includeMiddleName,
                                     boolean includeLastName, boolean includeSuffix, boolean firstNameFirst,
                                     boolean includeNickname) {
        if (App.CurrentClient == null) {
            return "";
        }
        String first = includeFirstName ? App.CurrentClient.getFirstName() : null;
        String middle = includeMiddleName ? getBasicAnswer("middle name") : null;
        String nickname = includeNickname ? getBasicAnswer("nickname") : null;
        if (!TextUtils.isEmpty(nickname)) {
            nickname = "\"" + nickname + "\"";
        }
        String last = includeLastName ? App.CurrentClient.getLastName() : null;

        StringBuilder given = new StringBuilder();
        append(given, first, " ");
        append(given, nickname, " ");
        append(given, middle, " ");

        StringBuilder name = new StringBuilder();
        if (includeTitle) {
            append(name, getBasicAnswer("title"), " ");
        }
        if (firstNameFirst) {
            append(name, given.toString(), " ");
            append(name, last, " ");
        } else {
            append(name, last, " ");
            append(name, given.toString(), TextUtils.isEmpty(last) ? " " : ", ");
        }
        if (includeSuffix) {
            append(name, getBasicAnswer("suffix"), " ");
        }
        return name.toString();
    }

    private static void append(StringBuilder builder, String part, String separator) {
        if (TextUtils.isEmpty(part) || part.trim().isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(separator);
        }
        builder.append(part.trim());
    }

    private static String getBasicAnswer(String questionName) {
        Answer answer = QuestionUtility.getAnswerForQuestionName(questionName, null, GroupUtil.getBasicGroupName());
        if (answer == null) {
            return null;
        }
        return !TextUtils.isEmpty(answer.getComment()) ? answer.getComment() : answer.getComboSelection();
    }
}
