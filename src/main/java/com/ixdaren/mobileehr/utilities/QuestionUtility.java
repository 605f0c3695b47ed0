package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWMultiButtonType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lookups and creation of the question data held in memory: App.QuestionGroups (every question
 * group with its questions) and App.AnswerGroups (every answer group, practice and client, each
 * with its answers).
 * <p>
 * A null AnswerGroup argument means "any answer group of the question's group": the answer (or
 * group) is searched for among all loaded answer groups, and a group that has to be created for a
 * client-level question group is hung under the current client's "Users" group.
 */
public final class QuestionUtility {

    private static final String TAG = LogUtil.makeTag(QuestionUtility.class);

    private static final String CLIENTS_LOCATION_PREFIX = "Clients.";
    private static final String USERS_GROUP_NAME = "Users";

    private QuestionUtility() {
    }

    //region Questions and question groups

    public static QuestionGroup getQuestionGroup(String groupName) {
        if (groupName == null || App.QuestionGroups == null) {
            return null;
        }
        for (QuestionGroup group : App.QuestionGroups.values()) {
            if (groupName.equals(group.groupName)) {
                return group;
            }
        }
        return null;
    }

    public static QuestionGroup getQuestionGroupByID(long uniqueID) {
        return App.QuestionGroups == null ? null : App.QuestionGroups.get(uniqueID);
    }

    /**
     * Returns the question of that name in that group, or null. A null group name searches every
     * group.
     */
    public static Question getQuestionByName(String questionName, String groupName) {
        if (questionName == null || App.QuestionGroups == null) {
            return null;
        }
        if (groupName != null) {
            QuestionGroup group = getQuestionGroup(groupName);
            return group == null ? null : findQuestion(group.questions, questionName);
        }
        for (QuestionGroup group : App.QuestionGroups.values()) {
            Question question = findQuestion(group.questions, questionName);
            if (question != null) {
                return question;
            }
        }
        return null;
    }

    private static Question findQuestion(List<Question> questions, String questionName) {
        for (Question question : questions) {
            if (questionName.equals(question.questionName)) {
                return question;
            }
        }
        return null;
    }

    public static Question getQuestionByID(long uniqueID) {
        if (App.QuestionGroups == null) {
            return null;
        }
        for (QuestionGroup group : App.QuestionGroups.values()) {
            for (Question question : group.questions) {
                if (question.uniqueID == uniqueID) {
                    return question;
                }
            }
        }
        return null;
    }

    /**
     * The label text of a question. "Weight~lbs" keeps its unit part after "~"; metric practices
     * get the metric unit there (lbs → kg, in → cm), because they enter metric values.
     */
    public static String getQuestionText(Question question) {
        if (question == null || question.text == null) {
            return "";
        }
        String text = question.text;
        int tilde = text.indexOf('~');
        if (tilde >= 0 && App.isPracticeMetric()) {
            String unit = text.substring(tilde + 1).trim();
            if (unit.equalsIgnoreCase("lbs") || unit.equalsIgnoreCase("lb")) {
                text = text.substring(0, tilde + 1) + "kg";
            } else if (unit.equalsIgnoreCase("in") || unit.equalsIgnoreCase("inches")) {
                text = text.substring(0, tilde + 1) + "cm";
            }
        }
        return text;
    }

    /**
     * Names a question for a message about a missing answer, e.g. "Basic Information: First Name".
     */
    public static String getQuestionDescription(Question question) {
        if (question == null) {
            return "";
        }
        String text = !TextUtils.isEmpty(question.text) ? question.text : question.questionName;
        text = JavaUtil.trimEnd(text == null ? "" : text.trim(), "*").trim();
        if (text.endsWith(":")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (question.questionGroupObj != null) {
            String groupTitle = !TextUtils.isEmpty(question.questionGroupObj.titleText) ?
                    question.questionGroupObj.titleText : question.questionGroupObj.groupName;
            if (!TextUtils.isEmpty(groupTitle)) {
                return groupTitle + ": " + text;
            }
        }
        return text;
    }

    /**
     * True when a combo's default value is a prompt ("Select", "Please Select", "-- choose --",
     * "<Select one>") rather than a real choice.
     */
    public static boolean isDefaultComboSelectionValue(String defaultValue) {
        if (defaultValue == null) {
            return false;
        }
        String value = defaultValue.trim().toLowerCase(Locale.US);
        return value.isEmpty() || value.startsWith("select") || value.startsWith("please select")
                || value.startsWith("choose") || value.startsWith("please choose")
                || value.startsWith("-") || value.startsWith("<") || value.startsWith("[");
    }

    //endregion

    //region Answer groups

    public static AnswerGroup getAnswerGroupByID(long uniqueID) {
        if (App.AnswerGroups == null) {
            return null;
        }
        for (AnswerGroup group : App.AnswerGroups) {
            if (group.uniqueID == uniqueID) {
                return group;
            }
        }
        return null;
    }

    public static boolean existsAnswerGroupWithID(long uniqueID) {
        return getAnswerGroupByID(uniqueID) != null;
    }

    /**
     * The answer groups of a question group: the children of parent with that group, or, for a
     * null parent, every loaded answer group of it. Always a new, mutable list (empty if none).
     */
    public static List<AnswerGroup> getAnswerGroups(String groupName, AnswerGroup parent) {
        List<AnswerGroup> result = new ArrayList<>();
        if (groupName == null) {
            return result;
        }
        List<AnswerGroup> candidates = parent != null ? parent.answerGroups : App.AnswerGroups;
        if (candidates == null) {
            return result;
        }
        for (AnswerGroup group : candidates) {
            if (group.questionGroupObj != null && groupName.equals(group.questionGroupObj.groupName)) {
                result.add(group);
            }
        }
        return parent != null ? result : currentClientGroupsFirst(result);
    }

    public static List<AnswerGroup> getAnswerGroups(QuestionGroup questionGroup, AnswerGroup parent) {
        List<AnswerGroup> result = new ArrayList<>();
        if (questionGroup == null) {
            return result;
        }
        List<AnswerGroup> candidates = parent != null ? parent.answerGroups : App.AnswerGroups;
        if (candidates == null) {
            return result;
        }
        for (AnswerGroup group : candidates) {
            if (group.questionGroupObj == questionGroup ||
                    (group.questionGroup != null && group.questionGroup == questionGroup.uniqueID)) {
                result.add(group);
            }
        }
        return parent != null ? result : currentClientGroupsFirst(result);
    }

    /**
     * Puts the current client's groups ahead of the others (practice data also holds, for
     * example, the providers' "Users" groups), keeping the order within each part.
     */
    private static List<AnswerGroup> currentClientGroupsFirst(List<AnswerGroup> groups) {
        AnswerGroup user = App.CurrentClient != null ? App.CurrentClient.userObj : null;
        if (user == null || groups.size() < 2) {
            return groups;
        }
        List<AnswerGroup> clientGroups = new ArrayList<>();
        List<AnswerGroup> others = new ArrayList<>();
        for (AnswerGroup group : groups) {
            AnswerGroup root = group;
            while (root.parentAnswerGroupObj != null && root != user) {
                root = root.parentAnswerGroupObj;
            }
            (root == user ? clientGroups : others).add(group);
        }
        clientGroups.addAll(others);
        return clientGroups;
    }

    public static AnswerGroup getAnswerGroup(String groupName, AnswerGroup parent) {
        List<AnswerGroup> groups = getAnswerGroups(groupName, parent);
        return groups.isEmpty() ? null : groups.get(0);
    }

    public static AnswerGroup getOrCreateAnswerGroup(String groupName, AnswerGroup parent) {
        AnswerGroup group = getAnswerGroup(groupName, parent);
        return group != null ? group : createAnswerGroup(groupName, parent);
    }

    /**
     * Creates a new answer group of the named question group under parent and registers it in
     * App.AnswerGroups, flagged as added (and new) so the next save inserts it. With a null
     * parent, a client-level group goes under the current client's "Users" group.
     *
     * @throws MEHRException when the question group does not exist
     */
    public static AnswerGroup createAnswerGroup(String groupName, AnswerGroup parent) {
        QuestionGroup questionGroup = getQuestionGroup(groupName);
        if (questionGroup == null) {
            throw new MEHRException("QuestionGroup '" + groupName + "' does not exist - answer group not created");
        }
        if (parent == null && !USERS_GROUP_NAME.equals(groupName) && Bool.isTrue(questionGroup.isClientLevel)
                && App.CurrentClient != null) {
            parent = App.CurrentClient.userObj;
        }

        AnswerGroup group = new AnswerGroup();
        group.uniqueID = DataLayerHelper.generateUniqueID();
        group.createdDate = new Date();
        group.questionGroup = questionGroup.uniqueID;
        group.questionGroupObj = questionGroup;
        if (parent != null) {
            group.parentAnswerGroup = parent.uniqueID;
            group.parentAnswerGroupObj = parent;
            group.clientID = parent.clientID;
            parent.answerGroups.add(group);
        }
        if (group.clientID == null && App.CurrentClient != null) {
            group.clientID = App.CurrentClient.uniqueID;
        }
        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            group.createdBy = App.CurrentClient.userObj.uniqueID;
            group.createdByObj = App.CurrentClient.userObj;
        }
        group.added = true;
        group.isNew = true;
        if (App.AnswerGroups == null) {
            App.AnswerGroups = new ArrayList<>();
        }
        App.AnswerGroups.add(group);
        return group;
    }

    /**
     * Sorts answer groups by the date answer of the named question: oldest first when ascending,
     * otherwise newest first. Groups without that date go last. Returns a new list (null for null).
     */
    public static List<AnswerGroup> sortAnswerGroupsConvertToDate(List<AnswerGroup> groups, final String questionName, final boolean ascending) {
        if (groups == null) {
            return null;
        }
        List<AnswerGroup> sorted = new ArrayList<>(groups);
        Collections.sort(sorted, new Comparator<AnswerGroup>() {
            @Override
            public int compare(AnswerGroup lhs, AnswerGroup rhs) {
                Date left = getDateOfAnswer(lhs, questionName);
                Date right = getDateOfAnswer(rhs, questionName);
                if (left == null && right == null) {
                    return 0;
                } else if (left == null) {
                    return 1;
                } else if (right == null) {
                    return -1;
                }
                return ascending ? left.compareTo(right) : right.compareTo(left);
            }
        });
        return sorted;
    }

    private static Date getDateOfAnswer(AnswerGroup group, String questionName) {
        Answer answer = findAnswerByName(group, questionName);
        if (answer == null) {
            return null;
        }
        if (answer.getDateTime() != null) {
            return answer.getDateTime();
        }
        // A date typed into a text box is kept as its text.
        if (!TextUtils.isEmpty(answer.getComment())) {
            try {
                return android.text.format.DateFormat.getDateFormat(App.AppContext).parse(answer.getComment());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * True when the group (or, without one, the client's group of that question group) has been
     * signed off by the practice: a yes answer, or a date, for a question named "signed off"
     * ("signedOff", "sign off" …).
     */
    public static boolean isSignedOff(AnswerGroup looseAnswerGroup, String groupName) {
        AnswerGroup group = looseAnswerGroup;
        if (group == null && groupName != null) {
            AnswerGroup parent = App.CurrentClient != null ? App.CurrentClient.userObj : null;
            group = getAnswerGroup(groupName, parent);
        }
        return isSignedOff(group);
    }

    public static boolean isSignedOff(AnswerGroup answerGroup) {
        if (answerGroup == null || answerGroup.answers == null) {
            return false;
        }
        for (Answer answer : answerGroup.answers) {
            if (answer.questionObj == null || answer.questionObj.questionName == null) {
                continue;
            }
            String name = answer.questionObj.questionName.toLowerCase(Locale.US).replace(" ", "").replace("-", "");
            if (name.equals("signedoff") || name.equals("signoff")) {
                if (Bool.isTrue(answer.getYesNo()) || answer.getDateTime() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    //endregion

    //region Answers

    public static Answer getAnswerByID(long uniqueID) {
        if (App.AnswerGroups == null) {
            return null;
        }
        for (AnswerGroup group : App.AnswerGroups) {
            Answer answer = getAnswerFromListByID(group.answers, uniqueID);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    public static Answer getAnswerFromListByID(List<Answer> answers, long uniqueID) {
        if (answers == null) {
            return null;
        }
        for (Answer answer : answers) {
            if (answer.uniqueID == uniqueID) {
                return answer;
            }
        }
        return null;
    }

    /**
     * The answer to a question in the given group, or, for a null group, in any loaded answer
     * group (groups of the question's own group are searched first). Null if none.
     */
    public static Answer getAnswerForQuestion(Question question, AnswerGroup answerGroup) {
        if (question == null) {
            return null;
        }
        if (answerGroup != null) {
            return findAnswer(answerGroup, question);
        }
        if (App.AnswerGroups == null) {
            return null;
        }
        for (AnswerGroup group : getAnswerGroups(question.questionGroupObj, null)) {
            Answer answer = findAnswer(group, question);
            if (answer != null) {
                return answer;
            }
        }
        for (AnswerGroup group : App.AnswerGroups) {
            if (group.questionGroupObj != question.questionGroupObj) {
                Answer answer = findAnswer(group, question);
                if (answer != null) {
                    return answer;
                }
            }
        }
        return null;
    }

    private static Answer findAnswer(AnswerGroup group, Question question) {
        if (group.answers == null) {
            return null;
        }
        for (Answer answer : group.answers) {
            if (answer.questionObj == question ||
                    (answer.questionObj == null && answer.question != null && answer.question == question.uniqueID)) {
                return answer;
            }
        }
        return null;
    }

    private static Answer findAnswerByName(AnswerGroup group, String questionName) {
        if (group == null || group.answers == null || questionName == null) {
            return null;
        }
        for (Answer answer : group.answers) {
            if (answer.questionObj != null && questionName.equals(answer.questionObj.questionName)) {
                return answer;
            }
        }
        return null;
    }

    /**
     * The answer to the named question. With a group, the group's own answers are searched by
     * question name (a null group name is allowed then); without one, the question is looked up in
     * groupName and answered anywhere.
     */
    public static Answer getAnswerForQuestionName(String questionName, AnswerGroup answerGroup, String groupName) {
        if (questionName == null) {
            return null;
        }
        if (answerGroup != null) {
            if (groupName != null) {
                Question question = getQuestionByName(questionName, groupName);
                if (question != null) {
                    Answer answer = findAnswer(answerGroup, question);
                    if (answer != null) {
                        return answer;
                    }
                }
            }
            return findAnswerByName(answerGroup, questionName);
        }
        Question question = getQuestionByName(questionName, groupName);
        return question == null ? null : getAnswerForQuestion(question, null);
    }

    /**
     * The answer to the question whose comment equals the text, e.g. the "Appointment Type" group
     * whose "name" is the chosen type.
     */
    public static Answer getAnswerForQuestionAndComment(Question question, String comment) {
        if (question == null || App.AnswerGroups == null) {
            return null;
        }
        for (AnswerGroup group : App.AnswerGroups) {
            if (group.questionGroupObj != question.questionGroupObj || group.answers == null) {
                continue;
            }
            for (Answer answer : group.answers) {
                if (answer.questionObj == question && TextUtils.equals(answer.getComment(), comment)) {
                    return answer;
                }
            }
        }
        return null;
    }

    public static Answer getOrCreateAnswerForQuestion(Question question, AnswerGroup answerGroup) {
        Answer answer = getAnswerForQuestion(question, answerGroup);
        return answer != null ? answer : createNewAnswer(question, answerGroup);
    }

    /**
     * Creates an empty answer to the question in the group, flagged as added. A null group means
     * the client's (or practice's) group of that question group, created if needed.
     *
     * @throws MEHRException when the question is null
     */
    public static Answer createNewAnswer(Question question, AnswerGroup answerGroup) {
        if (question == null) {
            throw new MEHRException("question is null - answer not created");
        }
        if (answerGroup == null) {
            if (question.questionGroupObj == null) {
                throw new MEHRException("question '" + question.questionName + "' has no question group - answer not created");
            }
            answerGroup = getOrCreateAnswerGroup(question.questionGroupObj.groupName, null);
        }
        Answer answer = new Answer();
        answer.uniqueID = DataLayerHelper.generateUniqueID();
        answer.createdDate = new Date();
        answer.question = question.uniqueID;
        answer.questionObj = question;
        answer.answerGroup = answerGroup.uniqueID;
        answer.answerGroupObj = answerGroup;
        answer.clientID = answerGroup.clientID;
        if (answer.clientID == null && App.CurrentClient != null) {
            answer.clientID = App.CurrentClient.uniqueID;
        }
        answer.added = true;
        answerGroup.answers.add(answer);
        return answer;
    }

    public static Answer createAnswerForQuestionName(String questionName, AnswerGroup answerGroup) {
        String groupName = answerGroup != null && answerGroup.questionGroupObj != null ? answerGroup.questionGroupObj.groupName : null;
        Question question = getQuestionByName(questionName, groupName);
        if (question == null) {
            throw new MEHRException("Question '" + questionName + "' does not exist in group '" + groupName + "' - answer not created");
        }
        return createNewAnswer(question, answerGroup);
    }

    /** The answers (in any group) to the questions and secondary questions of a question group. */
    public static List<Answer> getAnswersForQuestionGroup(QuestionGroup questionGroup) {
        List<Answer> answers = new ArrayList<>();
        if (questionGroup == null) {
            return answers;
        }
        answers.addAll(getAnswersForQuestions(questionGroup.questions, null));
        if (questionGroup.secondaryQuestions != null) {
            answers.addAll(getAnswersForQuestions(questionGroup.secondaryQuestions, null));
        }
        return answers;
    }

    public static List<Answer> getAnswersForQuestions(List<Question> questions, AnswerGroup answerGroup) {
        List<Answer> answers = new ArrayList<>();
        if (questions == null) {
            return answers;
        }
        for (Question question : questions) {
            Answer answer = getAnswerForQuestion(question, answerGroup);
            if (answer != null) {
                answers.add(answer);
            }
        }
        return answers;
    }

    /** Every answer of the current client flagged for attention (never null). */
    public static List<Answer> getFlaggedAnswers() {
        List<Answer> flagged = new ArrayList<>();
        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            addFlaggedAnswers(App.CurrentClient.userObj, flagged);
        }
        return flagged;
    }

    private static void addFlaggedAnswers(AnswerGroup group, List<Answer> flagged) {
        if (group.answers != null) {
            for (Answer answer : group.answers) {
                if (Bool.isTrue(answer.getFlag())) {
                    flagged.add(answer);
                }
            }
        }
        if (group.answerGroups != null) {
            for (AnswerGroup child : group.answerGroups) {
                addFlaggedAnswers(child, flagged);
            }
        }
    }

    /**
     * The image URL of a photo answer: the value at the question's save location (e.g.
     * "Clients.clientPhoto"), otherwise the answer's thumbnail image. Null or empty when none.
     */
    public static String getImageURLForAnswer(Answer answer) {
        if (answer == null) {
            return null;
        }
        if (answer.questionObj != null && !TextUtils.isEmpty(answer.questionObj.saveToLocation)) {
            Object value = getObjectAtLocation(answer.questionObj.saveToLocation);
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                return (String) value;
            }
        }
        return answer.getThumbNailImage();
    }

    /** The text a label question shows: its answer's comment (or combo selection), "" if none. */
    public static String getTextForQuestion(Answer answer) {
        if (answer == null) {
            return "";
        }
        if (!TextUtils.isEmpty(answer.getComment())) {
            return answer.getComment();
        }
        if (!TextUtils.isEmpty(answer.getComboSelection())) {
            return answer.getComboSelection();
        }
        if (answer.getDoubleNumber() != null) {
            return JavaUtil.formatDoubleAsString(answer.getDoubleNumber());
        }
        if (answer.getNumber() != null) {
            return answer.getNumber().toString();
        }
        return "";
    }

    /**
     * True when the answer holds no value at all (an unanswered question is not printed).
     */
    public static boolean isAnswerEmpty(Answer answer, QuestionGroup questionGroup) {
        if (answer == null) {
            return true;
        }
        return TextUtils.isEmpty(answer.getComment()) && TextUtils.isEmpty(answer.getComboSelection())
                && answer.getYesNo() == null && answer.getNumber() == null && answer.getDoubleNumber() == null
                && answer.getDateTime() == null && TextUtils.isEmpty(answer.getThumbNailImage())
                && TextUtils.isEmpty(answer.getDataBlob());
    }

    /**
     * The text shown for an answer in view (summary) mode: the combo selection, "Yes"/"No" (with
     * the comment after it), the date, the number, or the comment, depending on the question type.
     * Secure text is masked. Null when there is nothing to show.
     */
    public static String getViewOnlyAnswer(Answer answer, AnswerGroup answerGroup, Question question, boolean forceComment) {
        if (answer == null) {
            return null;
        }
        if (question == null) {
            question = answer.questionObj;
        }
        if (question == null || forceComment) {
            return answer.getComment();
        }
        String style = question.style != null ? question.style : "";
        String text = null;
        if (Bool.isTrue(question.isLabel)) {
            text = getTextForQuestion(answer);
        } else if (Bool.isTrue(question.hasCombo) || Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeBasic.getId()) {
            text = answer.getComboSelection();
            if (text != null && isDefaultComboSelectionValue(text)) {
                text = null;
            }
            if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(question.saveToLocation)) {
                Object value = getObjectAtLocation(question.saveToLocation);
                text = value != null ? value.toString() : null;
            }
        } else if (Bool.isTrue(question.hasYesNo)) {
            Boolean yesNo = answer.getYesNo();
            if (yesNo == null && !TextUtils.isEmpty(question.saveToLocation)) {
                Object value = getObjectAtLocation(question.saveToLocation);
                yesNo = value instanceof Boolean ? (Boolean) value : null;
            }
            if (yesNo != null) {
                text = yesNo ? "Yes" : "No";
                if (!TextUtils.isEmpty(answer.getComment())) {
                    text += ", " + answer.getComment();
                }
            }
        } else if (Bool.isTrue(question.hasDateTime) && Bool.isNullOrFalse(question.hasTextBox)) {
            Date date = answer.getDateTime();
            if (date == null && !TextUtils.isEmpty(question.saveToLocation)) {
                Object value = getObjectAtLocation(question.saveToLocation);
                date = value instanceof Date ? (Date) value : null;
            }
            if (date != null) {
                text = style.contains("timeOnly") ? DateTimeUtil.toShortTimeString(date) : DateTimeUtil.toShortDateString(date);
            }
        } else if (Bool.isTrue(question.numberStepper) || Bool.isTrue(question.numberResponse)) {
            if (answer.getDoubleNumber() != null) {
                text = JavaUtil.formatDoubleAsString(answer.getDoubleNumber());
            } else if (answer.getNumber() != null) {
                text = answer.getNumber().toString();
            } else {
                text = answer.getComment();
            }
        } else {
            text = answer.getComment();
            if (TextUtils.isEmpty(text) && answer.getDateTime() != null) {
                text = DateTimeUtil.toShortDateString(answer.getDateTime());
            }
            if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(question.saveToLocation)) {
                Object value = getObjectAtLocation(question.saveToLocation);
                text = value instanceof Date ? DateTimeUtil.toShortDateString((Date) value) : value != null ? value.toString() : null;
            }
        }
        if (!TextUtils.isEmpty(text) && (style.equals("secure") || style.equals("secureFour"))) {
            int keep = style.equals("secureFour") && text.length() > 4 ? 4 : 0;
            StringBuilder masked = new StringBuilder();
            for (int i = 0; i < text.length() - keep; i++) {
                masked.append('*');
            }
            text = masked.append(text.substring(text.length() - keep)).toString();
        }
        return text;
    }

    //endregion

    //region Save locations ("Clients.<property>")

    /**
     * Reads a property of the current client named by a save location such as
     * "Clients.clientPhoto" (getter get&lt;Property&gt;/is&lt;Property&gt;, else the public field).
     * Null when there is no client or no such property.
     */
    public static Object getObjectAtLocation(String location) {
        String property = getClientPropertyName(location);
        if (property == null || App.CurrentClient == null) {
            return null;
        }
        Object client = App.CurrentClient;
        String capitalized = capitalize(property);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method getter = client.getClass().getMethod(prefix + capitalized);
                return getter.invoke(client);
            } catch (NoSuchMethodException ignored) {
                // try the next form
            } catch (Exception e) {
                LogUtil.logException(TAG, "getObjectAtLocation(): Error reading '" + location + "'", e);
                return null;
            }
        }
        try {
            Field field = client.getClass().getField(property);
            return field.get(client);
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "getObjectAtLocation(): Warning - no property for location '" + location + "'");
            return null;
        }
    }

    /**
     * Writes a property of the current client named by a save location (setter
     * set&lt;Property&gt; taking the value's type, else the public field; a field write flags the
     * client changed when the value differs).
     */
    public static void setObjectAtLocation(String location, Object value) {
        String property = getClientPropertyName(location);
        if (property == null || App.CurrentClient == null) {
            LogUtil.logWarning(TAG, "setObjectAtLocation(): Warning - cannot save to location '" + location + "'");
            return;
        }
        Object client = App.CurrentClient;
        String setterName = "set" + capitalize(property);
        for (Method method : client.getClass().getMethods()) {
            if (!method.getName().equals(setterName) || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            if (value == null ? type.isPrimitive() : !wrap(type).isInstance(value)) {
                continue;
            }
            try {
                method.invoke(client, value);
                return;
            } catch (Exception e) {
                LogUtil.logException(TAG, "setObjectAtLocation(): Error writing '" + location + "'", e);
                return;
            }
        }
        try {
            Field field = client.getClass().getField(property);
            Object old = field.get(client);
            if (old == null ? value != null : !old.equals(value)) {
                field.set(client, value);
                App.CurrentClient.changed = true;
            }
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "setObjectAtLocation(): Warning - no property for location '" + location + "'");
        }
    }

    private static String getClientPropertyName(String location) {
        if (location == null || !location.startsWith(CLIENTS_LOCATION_PREFIX) || location.length() <= CLIENTS_LOCATION_PREFIX.length()) {
            return null;
        }
        return location.substring(CLIENTS_LOCATION_PREFIX.length()).trim();
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    //endregion

    /**
     * The practice's number, from the "practiceID" answer of the "Practice" group (a number, or a
     * number in the comment). Null when the practice data holds none.
     */
    public static Integer getPracticeID() {
        Answer answer = getAnswerForQuestionName("practiceID", null, "Practice");
        if (answer == null) {
            return null;
        }
        if (answer.getNumber() != null) {
            return answer.getNumber();
        }
        return JavaUtil.tryParseInt(answer.getComment());
    }
}
