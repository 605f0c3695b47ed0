/*
 * Lays out question groups as screens of editable controls, loads stored answers into them,
 * decides which child questions appear, validates e-mail fields, writes control values back into
 * Answer objects, and draws read-only answer views. A full build (createGroups with arrangeOnly
 * false) creates a vertical LinearLayout per group made of absolutely positioned row layouts, and
 * registers every control against its Question in _controlQuestions. Later arrange passes
 * (triggerRearrange, rearrangeQuestionGroupView) replay the same layout loop over the rows and
 * controls stored in _groupRows and _questionGroupViews, repositioning rather than recreating
 * them, so a group must be fully built before it is arranged. Load, save, validation and the
 * missing-answer check all find controls through _controlQuestions. The answer-view methods share
 * the layout metric fields but build fresh views each time and lean on advanceToNextLineInSummary.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.PracticeIDs;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWEditText;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.MultiSelectDetail;
import com.ixdaren.mobileehr.components.MultiSelectHelper;
import com.ixdaren.mobileehr.components.NumberStepper;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.FloatRef;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.LineValues;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.MWMultiButtonType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance owns the controls, rows and answer lists of one screen; printMultiButtonView
 * creates a separate instance through the private constructor, sharing this UIHelper, for each
 * nested child answer view so the child's layout fields do not disturb this one.
 */
@SuppressWarnings({"SimplifiableIfStatement", "deprecation"})
public class QuestionHelper {

    ///
    /// OBJECT VARIABLES & CONSTANTS
    ///
    private final String TAG = LogUtil.makeTag(getClass());

    // UIHelper instance that builds photo buttons, steppers, combos, date and time fields,
    // auto-complete fields and segmented controls; the static UIHelper calls build plain labels,
    // text boxes and dividers.
    private UIHelper _helper;

    // Held weakly, so every use calls get() and either null-checks the result or hands it on to a
    // creator that receives whatever get() returned.
    private WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private HandlesError _errorHandler;

    // Widest extent in dip for the group or answer view being laid out; set by
    // createQuestionGroupView from its maxWidth argument and by createAnswerView, and read by
    // every width and line-end calculation that follows.
    private float _maxWidth;
    // Width of one column in dip: 176 while laying out editable groups and 140 inside
    // createAnswerView, which changes every result of getControlWidth.
    private float _controlWidth;
    // Vertical gap added under each finished line; both layout paths set it to 8 before laying out
    // lines.
    private float _spaceBetweenLines;
    // Horizontal gap between neighbouring controls, 15 unless the QuestionGroup supplies a
    // positive spaceBetweenControls; it is also subtracted once in getControlWidth so spans line
    // up with single columns.
    private float _spaceBetweenControls;

    // Created in init with the same handlers; photo button click listeners and
    // addOnDismissListenerIfPopupShowing both go through it.
    private PhotoHandler _photoHandler;

    // The row layout new views are drawn into; startNewRow replaces it and records the previous
    // row's final height.
    private ViewGroup _currentRowView;
    // One-based count of rows used in the current group: startNewRow increments it before picking
    // a row, so after the first call it is 1 and the row sits at list index 0.
    private int _currentRowViewNum;
    // Titles, captions, dividers and side texts drawn next to controls; an arrange pass detaches
    // them first because the layout loop draws them again rather than reusing them.
    private final List<View> _nonControls = new ArrayList<>();
    // Comment boxes keyed by their Yes/No control; entries survive arrange passes (the map is only
    // cleared on a full build) so typed comments persist while the boxes are detached and re-added
    // by configureYesNo.
    private final HashMap<SegmentedControl, TextView> _yesNoComments = new HashMap<>();
    // Caption shown to the right of a four-column Yes/No control that has a comment box; cleared
    // every pass and refilled by the layout loop so configureYesNo can shrink or restore it.
    private final HashMap<SegmentedControl, TextView> _yesNoLabels = new HashMap<>();
    // Group name to group view in insertion order, which fixes the order in which groups are
    // rearranged, loaded, normalized, validated and saved.
    private final Map<String, LinearLayout> _questionGroupViews = new LinkedHashMap<>();
    // Group name to its row layouts in creation order; startNewRow hands them out by index on
    // arrange passes and createQuestionGroupView trims rows that a shorter layout no longer needs.
    private final HashMap<String, List<ViewGroup>> _groupRows = new HashMap<>();
    // Maps each control to its Question; keys are Views or MultiSelectHelper and MultiSelectDetail
    // objects, and getControlsForQuestion finds controls by scanning all entries for the identical
    // Question object.
    private final HashMap<Object, Question> _controlQuestions = new HashMap<>();
    // True while a group is being built or loaded; the photo and Yes/No click listeners return
    // immediately while it is set so programmatic changes are not treated as user taps.
    private boolean _isLoading = false;

    // Answers gathered by loadQuestionGroupsData or saveQuestionGroupsData;
    // getMissingRequiredAnswers reads only this list, so one of those must run before the check.
    private final List<Answer> _answers = new ArrayList<>();

    // The three birth weight fields are registered by addTextChangedListenersIfNeeded during
    // arrange passes and reset to null at the start of each createGroups, so conversion only works
    // between fields registered in the same pass.
    private TextView _birthWeightLbsControl;
    private TextView _birthWeightOzControl;
    private TextView _infantBirthWeightGramsControl;
    // Container and parent answer group stored by createGroups so triggerRearrange can replay the
    // same layout without its caller.
    private ViewGroup _inView;
    private AnswerGroup _parentAnswerGroup;
    // Passed to the text box and auto-complete creators; computed from the screen at the start of
    // createGroups.
    private boolean _isShortScreen;

    ///
    /// CONSTRUCTOR(S)
    ///
    public QuestionHelper(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        // Builds its own UIHelper around the dirty-state handler; the private constructor below is
        // the one that reuses an existing UIHelper.
        init(dirtyStateHandler, errorHandler, new UIHelper(dirtyStateHandler));
    }

    private QuestionHelper(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler, UIHelper uiHelper) {
        // Used only for nested child answer views so they share the parent's UIHelper.
        init(dirtyStateHandler, errorHandler, uiHelper);
    }

    ///
    /// PROPERTIES
    ///
    public boolean isLoading() {
        return _isLoading;
    }

    ///
    /// VIEW MANAGEMENT METHODS
    ///
    private void init(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler, UIHelper uiHelper) {
        // The dirty-state handler is stored weakly while the error handler is held strongly.
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        _errorHandler = errorHandler;
        _helper = uiHelper;
        _photoHandler = new PhotoHandler(dirtyStateHandler, errorHandler);
    }

    // Builds an empty vertical container whose width is the given dip value converted to pixels
    // and whose height wraps its content; it does not touch any stored state.
    public ViewGroup createTabViewGroup(Context context, float viewWidthMinusMargin) {
        LinearLayout questionGroupView = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UIHelper.dipToPixels(viewWidthMinusMargin), LinearLayout.LayoutParams.WRAP_CONTENT);
        questionGroupView.setOrientation(LinearLayout.VERTICAL);
        questionGroupView.setLayoutParams(layoutParams);
        questionGroupView.setTag("tabViewGroup");
        return questionGroupView;
    }

    // With arrangeOnly false, builds every named group, stores its views and rows, and appends
    // each to inView; with arrangeOnly true, replays the layout over the stored views and rows,
    // repositioning controls and showing or hiding dependents without adding anything to inView.
    public void createGroups(List<String> groupNames, ViewGroup inView, boolean arrangeOnly, boolean disableControls, AnswerGroup answerGroup, float maxWidth, AnswerGroup looseAnswerGroup) {
        LogUtil.logInformation(MWLogSubType.Layout, TAG, "createGroups(): arrange=" + arrangeOnly + ", groupNames=" + groupNames);
        //Error check
        if (groupNames == null || groupNames.isEmpty()) {
            // An empty or null list returns before _inView and _parentAnswerGroup are stored, so a
            // later triggerRearrange still uses the values from the previous call.
            _errorHandler.handleError("Error - groupNames list is empty - no groups created", null, TAG, "createGroups()");
            return;
        }

        //Set variables
        _isShortScreen = UIHelper.isScreenShort(inView.getContext());
        // Without an explicit parent, only the first group's isClientLevel flag decides whether
        // the current client's answer group becomes the parent for every group in the list.
        AnswerGroup workingParent = answerGroup;
        if (answerGroup == null) {
            QuestionGroup group = QuestionUtility.getQuestionGroup(groupNames.get(0));
            if (group != null && Bool.isTrue(group.isClientLevel) && App.CurrentClient != null) {
                workingParent = App.CurrentClient.userObj;
            }
        }
        // Remembered so triggerRearrange can call this method again with the same container and
        // parent.
        _inView = inView;
        _parentAnswerGroup = workingParent;

        //Clear the inView
        if (arrangeOnly) {
            // Only an arrange pass detaches the old captions and dividers; a full build simply
            // forgets them when the list is cleared below.
            UIHelper.removeViewsFromParents(_nonControls);
        }

        // Comment boxes are always detached; on an arrange pass configureYesNo puts back the ones
        // that still apply, while a full build also clears the map so new controls start without
        // comments.
        UIHelper.removeViewsFromParents(_yesNoComments.values());

        _nonControls.clear();

        if (!arrangeOnly) {
            _yesNoComments.clear();
        }
        // Yes/No captions are rebuilt by the layout loop in this pass, so stale entries would
        // point at labels no longer shown.
        _yesNoLabels.clear();

        // The birth weight fields are only registered on arrange passes, so after a full build
        // alone these stay null and no weight conversion happens until a rearrange runs.
        _birthWeightLbsControl = null;
        _birthWeightOzControl = null;
        _infantBirthWeightGramsControl = null;

        //Create the layouts
        for (String groupName : groupNames) {
            // createQuestionGroupView returns null for an unknown group name, which is skipped; in
            // arrange mode it returns the stored view that is already in the hierarchy, so only
            // its height is logged.
            LogUtil.logInformation(MWLogSubType.Layout, TAG, "createGroups(): Creating layout for QuestionGroup '" + groupName + "', arrange=" + arrangeOnly + ", isReadOnly=" + disableControls);
            ViewGroup questionGroupView = createQuestionGroupView(groupName, maxWidth, workingParent, arrangeOnly, disableControls, looseAnswerGroup, inView.getContext());
            if (questionGroupView == null) {
                continue;
            }

            if (!arrangeOnly) {
                //Add group to the view
                inView.addView(questionGroupView);
            } else {
                if (App.LogToConsole) {
                    Log.d(TAG, "createGroups(): " + questionGroupView.getTag() + " height=" + UIHelper.getLayoutHeightInDip(questionGroupView));
                }
            }
        }
    }

    public ViewGroup createQuestionGroupView(String groupName, float maxWidth, AnswerGroup answerGroup, boolean arrangeOnly, boolean disableControls, AnswerGroup looseAnswerGroup, Context context) {
        // An unknown group returns null before _isLoading is set or any row is created.
        QuestionGroup group = QuestionUtility.getQuestionGroup(groupName);
        if (group == null) {
            LogUtil.logError(TAG, "createQuestionGroupView(): Error - QuestionGroup '" + groupName + "' not found - no QuestionGroupView created for it");
            return null;
        }

        //Initialize variables
        _isLoading = true;
        // A group can widen or narrow the horizontal gap with its own positive
        // spaceBetweenControls; zero or null keeps 15.
        _spaceBetweenControls = 15f;
        if (group.spaceBetweenControls != null && group.spaceBetweenControls > 0) {
            _spaceBetweenControls = group.spaceBetweenControls;
        }
        _controlWidth = 176f;
        // Every width calculation in this build uses this value, including clamping controls to
        // the remaining width of a line.
        _maxWidth = maxWidth;

        //Get LinearLayout
        LinearLayout questionGroupView;
        if (arrangeOnly) {
            // Arrange mode reuses the stored group view; startNewRow throws MEHRException when no
            // rows were stored for the group, so a full build must come first.
            questionGroupView = _questionGroupViews.get(groupName);
        } else {
            questionGroupView = new LinearLayout(context);
            questionGroupView.setTag(groupName + " questionGroupView");
            questionGroupView.setOrientation(LinearLayout.VERTICAL);
            UIHelper.setLayoutWidthInDip(questionGroupView, _maxWidth);
            // A placeholder height of 200 dip; the real height is set once all rows are laid out.
            UIHelper.setLayoutHeightInDip(questionGroupView, 200);
            _questionGroupViews.put(group.groupName, questionGroupView);
        }

        //Get Placement Point
        int dividerColor = ColorHelper.getDividerColor();

        //Create the inner inView
        float x = 0f;
        // The left origin of each line stays at 0 unless a section header sets it to 6, after
        // which every following line advance adds 6 to values.x.
        float y = 0f;
        // Row numbering restarts per group so arrange passes hand out the stored rows from the
        // first one again.
        _currentRowViewNum = 0;
        _currentRowView = null;
        startNewRow(y, groupName, arrangeOnly, questionGroupView, context);

        //Print the title
        if (!TextUtils.isEmpty(group.titleText)) {
            // The title is skipped when editModeStyle contains "notitle"; titleTextInEditMode
            // replaces titleText when present.
            if (group.editModeStyle == null || !group.editModeStyle.contains("notitle")) {
                String title = group.titleText;
                if (!TextUtils.isEmpty(group.titleTextInEditMode)) {
                    title = group.titleTextInEditMode;
                }

                // The title is drawn at 18 pt, the divider goes 5 dip below it and the next
                // content 9 dip below that: a 22 dip high title puts the 2 dip divider at y 27 and
                // the next content at y 36.
                float fontSize = 18f;
                SizeF size = UIHelper.getTextSize(title, fontSize);
                Frame frame = new Frame(x + 6, y, _maxWidth - 20, size.height);
                TextView titleTextView = UIHelper.createLabel(title, frame, _currentRowView, fontSize, ColorHelper.getTitleTextColor());

                y += size.height + 5;
                View divider = UIHelper.createDivider(new Frame(0, y, _maxWidth - 0, 2), _currentRowView, dividerColor);
                y += 9;

                _nonControls.add(titleTextView);
                _nonControls.add(divider);
            }
        }

        //Get relevant questions
        List<Question> questions = new ArrayList<>();
        // Signed-off groups create every control disabled; the flag comes either from the caller
        // or from the sign-off state of the loose answer group.
        final boolean isSignedOff = disableControls || QuestionUtility.isSignedOff(looseAnswerGroup, groupName);
        // Questions with hideInEditMode are never laid out, and onlyNewMode questions only appear
        // while the loose answer group is new.
        final boolean isNew = looseAnswerGroup != null && looseAnswerGroup.isNew;
        for (Question question : group.questions) {
            if (Bool.isNullOrFalse(question.hideInEditMode) && (isNew || Bool.isNullOrFalse(question.onlyNewMode))) {
                questions.add(question);
            }
        }
        // Sorts with the Question type's natural ordering, which sets the order controls are
        // placed in.
        Collections.sort(questions);

        //Move foreign questions into the expanded question list
        List<Question> foreignQuestions = new ArrayList<>();
        List<Question> expandedQuestions = new ArrayList<>();
        // Foreign questions are placed right after the question that names them, so they take that
        // question's position in the flow and reuse its visibility decision.
        createExpandedQuestionListAndForeignQuestionList(questions, expandedQuestions, foreignQuestions);

        //Variables for layout loop
        Question previousQuestion;
        // Extra dip added between a line's captions and its controls, and used as the left inset
        // of captions.
        final int MAGIC_BUFFER = 3;
        // LineValues carries the running state of the line being filled: x position, column count,
        // tallest caption, tallest control, current row height and any photo that spans two lines.
        LineValues values = new LineValues();
        values.x = 0f;
        values.column = 1;
        values.hadDoubleRow = 0;
        values.labelSize = 0f;
        values.controlHeight = 30f;
        // Starts at the title height so the next startNewRow call can size the title row.
        values.currentRowHeight = y; //Accounts for the title height
        // printedViews holds controls to push below the line's captions, printedLabels holds
        // captions to bottom-align, and printedViews2 holds every view on the line for the right
        // shift used when a first-column control is stretched.
        List<View> printedViews = new ArrayList<>();
        List<View> printedViews2 = new ArrayList<>();
        List<TextView> printedLabels = new ArrayList<>();
        _spaceBetweenLines = 8f;

        //Start cleaned up rows on creation
        startNewRow(values.currentRowHeight, groupName, arrangeOnly, questionGroupView, context);

        // The preceding startNewRow closed the title row at the title's height (0 when there is no
        // title); lines are now measured from the top of the new row.
        values.currentRowHeight = 0;
        // Declared outside the loop because a foreign question keeps the visibility decided for
        // the question before it.
        boolean shouldShow = false;

        //Create the questions
        int i = 0;
        // The width -1 control that is stretched to fill its line on each advance; it remains set
        // once a question of that kind has been placed.
        View lastControl = null;
        for (Question question : expandedQuestions) {
            // i is one-based after this increment, so i == expandedQuestions.size() marks the last
            // question and get(i - 2) is the previous entry.
            i++;

            //Skip the symptom name question on narrow screens
            if (question.questionName.equals("symptom name") && UIHelper.isScreenNarrow(_inView.getContext())) {
                continue;
            }

            // Questions hidden from the client are skipped before any view is made for them.
            if (!question.visibleToClient) {
                continue;
            }

            //Hide questions meant only for other apps, and the State question if needed
            if ((App.IsMLC && (!question.style.contains("MLCOnly") && (question.style.contains("MMOnly") || question.style.contains("MDOnly") || question.style.contains("MHOnly")))) ||
                    App.IsMDoula && (!question.style.contains("MDOnly") && (question.style.contains("MMOnly") || question.style.contains("MLCOnly") || question.style.contains("MHOnly"))) ||
                    (App.IsMaia && (!question.style.contains("MMOnly") && (question.style.contains("MLCOnly") || question.style.contains("MDOnly") || question.style.contains("MHOnly")))) ||
                    (App.IsMHealthCare && (!question.style.contains("MHOnly") && (question.style.contains("MLCOnly") || question.style.contains("MDOnly") || question.style.contains("MMOnly")))) ||
                    (App.HideState && question.questionName.equals("state"))) {
                // Skips a question tagged for other app variants unless it is also tagged for the
                // running one: with App.IsMLC, style "MDOnly" is skipped but "MLCOnly MDOnly" is
                // kept; the "state" question is also skipped when App.HideState is set.
                continue;
            }

            boolean isClientPhoto = question.questionName.equals("clientPhoto");

            //Variables for loop
            values.controlWidth = Util.getValueOrDefault(question.columns) < 4 ?
                    getControlWidth(Util.getValueOrDefault(question.columns)) : _maxWidth - x;
            // Width starts as the column span (1 gives 176, 2 gives 367, 3 gives 558 dip) or, for
            // four or more columns, the rest of the line; an explicit width wins, -1 means a 90
            // dip first-column control, and photos use 117 for the client photo or 113 otherwise.
            if (Util.getValueOrDefault(question.width) > 0) {
                values.controlWidth = question.width;
            } else if (Util.getValueOrDefault(question.width) == -1) { // -1 = 1st column
                values.controlWidth = 90;
            } else if (Bool.isTrue(question.hasPhoto)) {
                values.controlWidth = isClientPhoto ? 117 : 113;
            }
            // Clamps to the space left after the left origin, not after the current x, so the
            // line-wrap check below still decides whether the control fits.
            if (values.controlWidth > _maxWidth - x) {
                values.controlWidth = _maxWidth - x;
            }
            // "half" halves the width and removes half a gap: 176 becomes 88 - 7.5 = 80.5 dip, so
            // two halves plus one gap fill one column.
            if (question.style.contains("half")) {
                values.controlWidth = (values.controlWidth / 2f) - (_spaceBetweenControls / 2f);
            }
            // A read-only stepper shrinks to a third of its width but never below 50: 176 gives
            // about 58.7 dip, 120 gives 50.
            if (Bool.isTrue(question.numberStepper) && (isSignedOff || Bool.isTrue(question.isReadOnly))) {
                values.controlWidth = Math.max(50, values.controlWidth / 3);
            }
            // The configured parent question drives visibility unless this question is foreign.
            previousQuestion = question.parentQuestionObj;
            boolean isForeign = false;
            // A foreign question takes the entry before it in the expanded list as its parent,
            // which is its host or the previous foreign question of the same host.
            for (Question workingQuestion : foreignQuestions) {
                if (workingQuestion == question) {
                    //A foreign question uses the question before it as its parent
                    previousQuestion = expandedQuestions.get(i - 2);
                    isForeign = true;
                    break;
                }
            }
            // Only non-foreign questions recompute shouldShow; a question without a parent is
            // always shown, otherwise isParentControlOrAnswerAnswered decides.
            if (!isForeign) {
                shouldShow = true;
                if (previousQuestion != null) {
                    shouldShow = isParentControlOrAnswerAnswered(previousQuestion, question.parentQuestionAnswer, question, looseAnswerGroup, arrangeOnly);
                }
            }

            //Handle "putOnNewLine == Bool.True" for Questions after the first on that group
            if (shouldShow && ((values.column != 1 && Bool.isTrue(question.putOnNewLine)) || (values.x + values.controlWidth > _maxWidth))) {
                // A new line starts before this control when putOnNewLine is set and the line
                // already has something, or when the control would pass _maxWidth; a photo on the
                // line (hadDoubleRow) triggers a second advance so the control lands below the
                // photo rather than beside it.
                boolean useIndent = values.hadDoubleRow > 0;
                advanceToNextLine(values, printedViews, printedLabels, lastControl, printedViews2, (float) MAGIC_BUFFER, arrangeOnly);
                // Each advance resets x to 0 or to the photo's width, so the group's left origin
                // is added back afterwards.
                values.x += x;
                if (useIndent) {
                    if (values.column != 1 && Bool.isTrue(question.putOnNewLine) || values.x + values.controlWidth > _maxWidth) {
                        advanceToNextLine(values, printedViews, printedLabels, lastControl, printedViews2, (float) MAGIC_BUFFER, arrangeOnly);
                        values.x += x;
                        // After passing a photo, the row height is raised to the photo's bottom
                        // plus the line gap if that is lower than the two advances reached.
                        if (values.doubleRowHeight > 0) {
                            if (values.doubleRowHeight > values.currentRowHeight) {
                                values.currentRowHeight = values.doubleRowHeight;
                            }
                            values.doubleRowHeight = 0;
                        }
                    }
                }
            }

            //Get the control if there is one
            Object control = null;
            // On arrange passes the first registered control is reused; the creators below receive
            // it and reposition it instead of making a new view.
            if (arrangeOnly) {
                List<Object> controls = getControlsForQuestion(question);
                if (controls.size() > 0) {
                    control = controls.get(0);
                }
            }

            // Each question starts at 30 dip high unless it sets its own height; several branches
            // below replace this with measured heights.
            values.controlHeight = 30f;
            if (Util.getValueOrDefault(question.height) > 0) {
                values.controlHeight = Util.getValueOrDefault(question.height);
            }

            //Print Labels
            String labelTextOption2 = null;
            // A caption is drawn above photos other than the client photo, text boxes, steppers,
            // combos, date fields, Yes/No controls under four columns, data labels with more than
            // one character of text that are not section headers, and spacers; four-column Yes/No
            // controls put their text to the right instead.
            boolean hadLabel = false;
            //clientPhoto question does not need a label
            if (!isClientPhoto && Bool.isTrue(question.hasPhoto) ||
                    Bool.isTrue(question.hasTextBox) ||
                    Bool.isTrue(question.numberStepper) ||
                    Bool.isTrue(question.hasCombo) ||
                    Bool.isTrue(question.hasDateTime) ||
                    Bool.isTrue(question.hasYesNo) && Util.getValueOrDefault(question.columns) < 4 ||
                    (Bool.isTrue(question.isLabel) && question.text != null && question.text.length() > 1 && !question.text.contains("section:")) ||
                    Bool.isTrue(question.isSpacer)) {

                //Print Label
                TextView control2;
                // Captions need text and a visible question; otherwise only a spacer adds height.
                String tempLabel;
                if (!TextUtils.isEmpty(question.text) && shouldShow) {
                    hadLabel = true;
                    tempLabel = QuestionUtility.getQuestionText(question);
                    // Text after "~" is shown inside the right end of the text box, so
                    // "Weight~lbs" puts "Weight" above and "lbs" inside.
                    if (tempLabel.contains("~")) {
                        String[] sections = tempLabel.split("~");
                        tempLabel = sections[0];
                        labelTextOption2 = sections[1];
                    }

                    // The caption may wrap within the control width plus 10, or about twice that
                    // for the group's last question; labelWidthInEditMode replaces the limit, and
                    // the line's remaining width minus 3 caps it: a 176 dip last question allows
                    // 362 but only 297 if 300 dip remain.
                    float listBuffer = values.controlWidth + 10f;
                    boolean shouldExpandThisLine = false;
                    // The last question of the group may spread its caption wider because nothing
                    // follows it on the line.
                    if ((i == expandedQuestions.size()) && values.column < 5 && values.controlWidth != _maxWidth) {
                        //this is the last question of this group, and it takes less than 5 columns across
                        //so just use the whole line for its label
                        shouldExpandThisLine = true;
                    }
                    if (shouldExpandThisLine) {
                        listBuffer += values.controlWidth;
                    }

                    if (Util.getValueOrDefault(question.labelWidthInEditMode) > 0) {
                        listBuffer = Util.getValueOrDefault(question.labelWidthInEditMode) + 10f;
                    }
                    SizeF textSize = UIHelper.getTextSize(tempLabel, 14f, Math.min(listBuffer, (_maxWidth - values.x) - (float) MAGIC_BUFFER));
                    float width = textSize.width;

                    // Data-label captions use the name color; every other caption uses the label
                    // title color.
                    Integer fontColor = ColorHelper.getLabelTitleColor();
                    if (Bool.isTrue(question.isLabel)) {
                        fontColor = ColorHelper.getTextNameColor();
                    }
                    // Captions are drawn at the line top; advanceToNextLine later moves each one
                    // down so its bottom meets the tallest caption of the line.
                    control2 = UIHelper.createLabel(tempLabel, new Frame(values.x + MAGIC_BUFFER, values.currentRowHeight, width, textSize.height), _currentRowView, 14f, fontColor);
                    control2.setHorizontallyScrolling(false);

                    printedLabels.add(control2);
                    _nonControls.add(control2);
                    printedViews2.add(control2);

                    // The tallest caption height on the line; advanceToNextLine pushes the line's
                    // controls down by this plus MAGIC_BUFFER.
                    float result = UIHelper.getLayoutHeightInDip(control2);
                    values.labelSize = Math.max(values.labelSize, result);
                } else if (Bool.isTrue(question.isSpacer)) {
                    //If this is a spacer question, add enough height for one row in order to "put some space between the last row and the next"
                    tempLabel = "Text";
                    // A spacer reserves the height of one 13 pt line of text without drawing
                    // anything.
                    SizeF textSize = UIHelper.getTextSize(tempLabel, 13f);
                    values.labelSize = Math.max(values.labelSize, textSize.height);
                }
            }

            //Create views
            if (Bool.isTrue(question.isButton) && shouldShow) {
                // Buttons are only handled for visible questions, so a button whose parent is
                // unanswered gets no view in that pass.
                Frame location = new Frame(values.x, values.currentRowHeight + 0, values.controlWidth, values.controlHeight);
                // On arrange passes the existing button is only moved to the new frame; its
                // listener is already attached.
                if (control != null) {
                    UIHelper.setFrameInDip(location, (View) control);
                } else {
                    View button;
                    // Without imageName a text button is made; names starting with "icon_delete"
                    // (any case) get the remove-circle drawable tinted with the delete color, and
                    // any other name gets the missing-icon drawable.
                    if (TextUtils.isEmpty(question.imageName)) {
                        button = UIHelper.createButton(question.text, values.x, values.currentRowHeight + 0, values.controlWidth, values.controlHeight, null, null, _currentRowView.getContext());
                    } else {
                        ImageButton imageButton = new ImageButton(context);
                        button = imageButton;
                        int drawableId;
                        if (question.imageName.toLowerCase().startsWith("icon_delete")) {
                            imageButton.setColorFilter(ColorHelper.getDeleteButtonColor());
                            drawableId = R.drawable.ic_remove_circle_black_24dp;
                        } else {
                            if (App.LogToConsole) {
                                Log.w(TAG, "createQuestionGroupView(): Unrecognized imageName '" + question.imageName + "' for question '" + question.questionName + "' so using the (?) icon");
                            }
                            drawableId = R.drawable.ic_missing_icon_black_24dp;
                        }

                        imageButton.setImageResource(drawableId);
                        // Clearing the background leaves only the drawable visible.
                        imageButton.setBackgroundResource(0);
                    }
                    control = button;

                    _currentRowView.addView(button);
                    UIHelper.setFrameInDip(location, button);
                    // The "delete" button is hidden and gets no listener when the group is signed
                    // off.
                    if (question.questionName.equals("delete") && isSignedOff) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The question is looked up through _controlQuestions, which
                                    // registers the button after this block; errors are passed to
                                    // the error handler rather than thrown out of the click.
                                    Question question = getQuestionForControl(v);
                                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                                    if (dirtyStateHandler != null) {
                                        dirtyStateHandler.questionButtonWasPressed(v, question);
                                    }
                                } catch (Exception e) {
                                    _errorHandler.handleError("an error occurred while processing question button pressed", e, TAG, "createQuestionGroupView()");
                                }
                            }
                        });
                    }
                }
            }
            //Label has to be after button so that it is drawn on top of the button.
            if (Bool.isTrue(question.isLabel)) {
                //For Label-type questions (e.g. section headers in main client page)
                if (shouldShow || question.style.contains("foreignQuestions:")) {
                    // Label questions are drawn when visible or when they host foreign questions,
                    // so the host's text stays on screen.
                    Integer fontColor = ColorHelper.getLabelTitleColor();
                    String labelText = question.text;
                    float fontSize = 13f;
                    boolean shouldAddDivider = false;
                    float topAdjust = 0;

                    // hadLabel means a caption was already drawn above, so this view shows the
                    // stored answer text (or "-" without an answer group) in the value color at 14
                    // pt, raised by 4 dip.
                    if (hadLabel) {
                        //Data Labels
                        fontColor = ColorHelper.getTextValueColor();
                        if (looseAnswerGroup != null) {
                            Answer answer = QuestionUtility.getAnswerForQuestion(question, looseAnswerGroup);
                            labelText = QuestionUtility.getTextForQuestion(answer);
                        } else {
                            labelText = "-";
                        }
                        fontSize = 14f;
                        topAdjust = -4;
                    } else if (!TextUtils.isEmpty(labelText)) {
                        // "section:" headers lose the prefix, span the group width minus 26, use
                        // 15 pt with no explicit color, and set the left origin x to 6 for every
                        // line that follows in this group.
                        if (labelText.contains("section:")) {
                            //Section Header Questions
                            labelText = labelText.substring("section:".length());
                            shouldAddDivider = true;
                            topAdjust = 5f;
                            values.controlWidth = _maxWidth - 20 - 6;
                            fontSize = 15f;
                            x = 6f;
                            fontColor = null;
                        }
                    }

                    //Image Width not needed because it was specified earlier.
                    SizeF textSize = UIHelper.getTextSize(labelText, fontSize, values.controlWidth);
                    // Height and width come from wrapping the text to the control width; the width
                    // keeps 3 dip of slack.
                    float labelHeight = textSize.height;
                    float labelWidth = textSize.width + MAGIC_BUFFER;

                    // The label box is at least as tall as the control height, so short text still
                    // fills the line height.
                    if (labelHeight < values.controlHeight) {
                        labelHeight = values.controlHeight;
                    }

                    //Don't allow text to extend the clicking area
                    if (hadLabel || TextUtils.isEmpty(labelText)) {
                        // Data labels and empty labels take exactly the control width so the view
                        // does not extend a tap area past its column.
                        labelWidth = values.controlWidth;
                    }

                    //fixing position
                    if (hadLabel) {
                        // Data labels get a 40 dip box, so their text is centred in that space by
                        // the step below.
                        labelHeight = 40;
                    }

                    // When the box is taller than the text, the text is centred and the view
                    // shrinks to the text: 18 dip of text in a 30 dip box gives topAdjust 6, and a
                    // data label in 40 gives 11; this replaces any earlier topAdjust.
                    if (labelHeight > textSize.height) {
                        topAdjust = (labelHeight - textSize.height) / 2;
                        labelHeight = textSize.height;
                    }

                    // Passing the existing control lets createLabel reuse it on arrange passes.
                    control = UIHelper.createLabel(labelText, new Frame(values.x + x, values.currentRowHeight + topAdjust, labelWidth, labelHeight), _currentRowView, fontSize, fontColor, (TextView) control);

                    printedViews2.add((View) control);
                    if (shouldAddDivider) {
                        values.controlHeight = labelHeight + 5;
                        View divider = UIHelper.createDivider(new Frame(0, values.currentRowHeight + values.controlHeight + topAdjust, _maxWidth - 0, 2), _currentRowView, dividerColor);
                        values.controlHeight += 10;
                        _nonControls.add(divider);
                    }

                }
            }
            // The client photo sits 3 dip below the line top at 94 dip high; other photos sit
            // under the caption at 85 dip high.
            if (Bool.isTrue(question.hasPhoto)) {
                Frame frame;
                if (isClientPhoto) {
                    frame = new Frame(values.x, values.currentRowHeight + 3, values.controlWidth, 94);
                } else {
                    frame = new Frame(values.x, values.currentRowHeight + values.labelSize + 2, values.controlWidth, 85);
                }
                // Photos span two lines: hadDoubleRow counts them, doubleRowHeight records the
                // bottom plus the line gap, and doubleRowWidth grows by width plus gap so the next
                // line can start to the right (113 gives 128).
                values.controlWidth = frame.width;
                // The click listener is built with isSummary false and the loose answer group, so
                // taps edit the answer being shown.
                control = _helper.createPhotoButton(_currentRowView, frame, photoButton_OnClickListener(_photoHandler, question, looseAnswerGroup, false), (View) control, question);
                values.hadDoubleRow++;
                values.doubleRowHeight = frame.y + frame.height + _spaceBetweenLines;
                values.doubleRowWidth += values.controlWidth + _spaceBetweenControls;
                values.controlHeight = frame.height;
            }
            if (Bool.isTrue(question.hasTextBox)) {
                // The input type is chosen from the question by UIHelper before any text box is
                // created.
                Integer inputType = UIHelper.getInputTypeForQuestion(question);

                // Multi-line boxes are 15 plus 20 per row: 3 rows give 75 dip, and the line grows
                // to 80 only when the question is visible.
                if (Util.getValueOrDefault(question.textRowCount) > 1) {
                    float rowHeight = 15 + ((Util.getValueOrDefault(question.textRowCount) * 20));
                    control = UIHelper.createTextBox(_dirtyStateHandler.get(), _currentRowView, values.x, values.currentRowHeight, values.controlWidth, rowHeight, 14f,
                            question.waterMark, false, inputType, question.maxCharacters, null, isSignedOff || Bool.isTrue(question.isReadOnly), _isShortScreen, (TextView) control, false);
                    if (shouldShow) {
                        values.controlHeight = rowHeight + 5;
                    }
                } else {
                    //Do some things differently for left/right text views
                    float extraWidth = 0f;
                    // Single-line boxes are 26 dip high unless they measure taller, and narrow to
                    // leave room for any right-hand text.
                    float fontSize;
                    // The right-hand text is 12 pt only when style is exactly "half", while the
                    // width halving above matches any style containing "half".
                    if (!TextUtils.isEmpty(labelTextOption2)) {
                        //This option prints extra text at the right side of the text box
                        if (question.style.equals("half")) {
                            fontSize = 12f;
                        } else {
                            fontSize = 14f;
                        }
                        SizeF textSize = UIHelper.getTextSize(labelTextOption2, fontSize);
                        // The box loses 8 dip plus the text width, so the side text does not
                        // overlap the typed value.
                        extraWidth = 8f + textSize.width;

                        //Align the extra text to the bottom
                        float labelHeight = values.currentRowHeight + values.labelSize + _spaceBetweenLines;

                        // The side text is placed at the row top plus the caption height and line
                        // gap, right-aligned 2 dip inside the control's full width; being in
                        // _nonControls, it is not moved when the line's controls are pushed down.
                        TextView control2 = UIHelper.createLabel(labelTextOption2, new Frame(values.x + (values.controlWidth - textSize.width) - 2 + 0, labelHeight, textSize.width, textSize.height), _currentRowView, fontSize, null);
                        _nonControls.add(control2);
                    }
                    // "record number" uses 12 pt; every other single-line box uses 14.
                    if (question.questionName.equals("record number")) {
                        fontSize = 12f;
                    } else {
                        fontSize = 14f;
                    }
                    TextView textBox = UIHelper.createTextBox(_dirtyStateHandler.get(), _currentRowView, values.x, values.currentRowHeight, values.controlWidth - extraWidth, 26, fontSize,
                            question.waterMark, Util.getValueOrDefault(question.numberResponse), inputType, Util.getValueOrDefault(question.maxCharacters), question.allowedCharacters, isSignedOff || Bool.isTrue(question.isReadOnly), _isShortScreen, (TextView) control, true);
                    // A box that measures taller than 26 dip keeps its measured height so its text
                    // is not clipped.
                    float measuredHeight = UIHelper.getMeasuredHeightInDip(textBox);
                    if (measuredHeight > 26) {
                        UIHelper.setLayoutHeightInDip(textBox, measuredHeight);
                    }
                    control = textBox;
                }
                // The default value only fills an empty box, so text loaded or typed earlier
                // survives an arrange pass.
                if (!TextUtils.isEmpty(question.defaultValue)) {
                    TextView textbox = (TextView) control;
                    if (TextUtils.isEmpty(textbox.getText())) {
                        textbox.setText(question.defaultValue);
                    }
                }

                // Birth weight conversion listeners are registered only on arrange passes.
                if (arrangeOnly) {
                    addTextChangedListenersIfNeeded((TextView) control, question);
                }

                // Runs on every pass; only MWEditText controls named "email" or "FOB email" get a
                // listener.
                setFocusChangedListenerIfNeeded((TextView) control, question.questionName);
            }
            if (Bool.isTrue(question.numberStepper)) {
                // Steppers take their min, max, step and start from the question and are disabled
                // when signed off or read-only.
                NumberStepper stepper = _helper.createStepper(_currentRowView, values.x, values.currentRowHeight, values.controlWidth, 26, 14f,
                        Util.getValueOrDefault(question.stepperMin), Util.getValueOrDefault(question.stepperMax), Util.getValueOrDefault(question.stepperStep),
                        question.stepperCurrent, isSignedOff || Bool.isTrue(question.isReadOnly), (NumberStepper) control, question.questionName);
                control = stepper;
                float measuredHeight = UIHelper.getMeasuredHeightInDip(stepper);
                if (measuredHeight > 26) {
                    UIHelper.setLayoutHeightInDip(stepper, measuredHeight);
                }
            }
            if (Bool.isTrue(question.hasCombo)) {
                // The two insurance type questions use an auto-complete field; every other combo
                // is a spinner.
                if (shouldQuestionUseAutoCompleteTextView(question)) {
                    AutoCompleteTextView combo;
                    if (control != null) {
                        combo = (AutoCompleteTextView) control;
                        UIHelper.setFrameInDip(values.x, values.currentRowHeight, values.controlWidth, 26, combo);
                    } else {
                        // Options and drop-down width are only computed when the field is first
                        // created.
                        List<String> comboOptions = getComboOptionsForQuestion(question);

                        int dropDownWidth = getDropDownWidthOfAutoCompleteTextViewForQuestion(question);
                        combo = _helper.createAutoCompleteTextView(_currentRowView, _dirtyStateHandler.get(), values.x,
                                values.currentRowHeight, values.controlWidth, 26, 14f, comboOptions, question, isSignedOff, _isShortScreen, dropDownWidth, null);
                        control = combo;
                    }
                    float measuredHeight = UIHelper.getMeasuredHeightInDip(combo);
                    if (measuredHeight > 26) {
                        UIHelper.setLayoutHeightInDip(combo, measuredHeight);
                    }
                } else {
                    MWSpinner combo;
                    if (control != null) {
                        combo = (MWSpinner) control;
                        UIHelper.setFrameInDip(values.x, values.currentRowHeight, values.controlWidth, 26, combo);
                    } else {
                        String comboOptions = question.comboOptions;
                        // ".States" stands for the literal comma-separated list below, including
                        // its bracketed entries; "assigned calendar" and "appointment type" build
                        // their options from stored answer groups.
                        if (question.comboOptions.equals(".States")) {
                            comboOptions = "Select,Alabama,Arizona,Alaska,American Samoa,Arkansas,California,Colorado,Connecticut,Delaware,District Of Columbia,Federated States Of Micronesia,Florida,Georgia,Guam,Hawaii,Idaho,Illinois,Indiana,Iowa,Kansas,Kentucky,Louisiana,Maine,Marshall Islands ,Maryland,Massachusetts,Michigan,Minnesota,Mississippi,Missouri,Navassa Island,Nebraska,Nevada,New Hampshire,New Jersey,New Mexico,New York,North Carolina,North Dakota,Northern Mariana Islands,Ohio,Oklahoma,Oregon,Palau,Pennsylvania,Puerto Rico ,Rhode Island,South Carolina,South Dakota,Tennessee,Texas,Utah,Virginia,Vermont,Virgin Islands,Washington,West Virginia,Wisconsin,Wyoming,Montana,[Alberta],[British Columbia],[Manitoba],[New Brunswick],[Newfoundland and Labrador],[Northwest Territories],[Nova Scotia],[Nunavut],[Ontario],[Prince Edward Island],[Quebec],[Saskatchewan],[Yukon],[Northern Territory],[Victoria],[New South Wales],[Western Australia],[Queensland],[Tasmania],[South Australia],[Aguascalientes],[Baja California],[Baja California Sur],[Campeche],[Chiapas],[Chihuahua],[Coahuila de Zaragoza],[Colima],[Durango],[Guanajuato],[Guerrero],[Hidalgo],[Jalisco],[México],[Michoacán de Ocampo],[Morelos],[Nayarit],[Nuevo León],[Oaxaca],[Puebla],[Querétaro de Arteaga],[Quintana Roo],[San Luis Potosí],[Sinaloa],[Sonora],[Tabasco],[Tamaulipas],[Tlaxcala],[Veracruz de],[Ignacio de la Llave],[Yucatán],[Zacatecas],[[Other]]";
                        } else if (question.questionName.equals("assigned calendar")) {
                            comboOptions = getInternalCalendarNames();
                        } else if (question.questionName.equals("appointment type")) {
                            comboOptions = getAppointmentTypeNames();
                        }

                        combo = _helper.createCombo(_currentRowView, values.x, values.currentRowHeight, values.controlWidth, 26, comboOptions, question, isSignedOff, (MWSpinner) control);
                        control = combo;
                    }
                    float measuredHeight = UIHelper.getMeasuredHeightInDip(combo);
                    if (measuredHeight > 26) {
                        UIHelper.setLayoutHeightInDip(combo, measuredHeight);
                    }
                }
            }
            // Questions with both a date and a text box were handled as text boxes above; this
            // branch covers date pickers only.
            if (Bool.isTrue(question.hasDateTime) && Bool.isNullOrFalse(question.hasTextBox)) {
                DateTimeTextPicker textBox;
                if (control != null) {
                    UIHelper.setFrameInDip(values.x, values.currentRowHeight, values.controlWidth, 26, (View) control);
                } else {
                    // "timeOnly" styles get a time field, others a date field whose hint comes
                    // from defaultValue.
                    if (question.style.contains("timeOnly")) {
                        control = _helper.createTimeField(_currentRowView, values.x, values.currentRowHeight, values.controlWidth, 26, 14f, isSignedOff || Bool.isTrue(question.isReadOnly), question, (DateTimeTextPicker) control, context, question.questionName);
                    } else {
                        textBox = _helper.createDateField(_currentRowView, values.x, values.currentRowHeight, values.controlWidth, 26, 14f, isSignedOff || Bool.isTrue(question.isReadOnly), question, (DateTimeTextPicker) control, context);
                        control = textBox;
                        if (!TextUtils.isEmpty(question.defaultValue)) {
                            String hint = question.defaultValue;
                            // The onset date of the medication instance group uses 12 pt text and
                            // a fixed hint.
                            if (question.questionName.equals("Onset Date") && question.questionGroupObj.groupName.equals("Your Medication Instance")) {
                                textBox.setTextSize(12);
                                hint = "started taking*";
                            }
                            textBox.setHint(hint);
                            // A hint containing "*" turns the text red.
                            if (hint.contains("*")) {
                                textBox.setTextColor(Color.RED);
                            }
                        }
                    }
                }
                // Both the reused and the new picker are measured and grown past 26 dip when
                // needed.
                textBox = (DateTimeTextPicker) control;
                float measuredHeight = UIHelper.getMeasuredHeightInDip(textBox);
                if (measuredHeight > 26) {
                    UIHelper.setLayoutHeightInDip(textBox, measuredHeight);
                }
            }
            if (Bool.isTrue(question.hasYesNo)) {
                SegmentedControl segmentedControl;
                // Yes/No controls default to 130x26 dip; four-column ones are 120x37 with their
                // text to the right.
                float rowHeight = values.currentRowHeight;
                float segmentedControlHeight = 26f;
                float segmentedControlWidth = 130;
                if (Util.getValueOrDefault(question.columns) == 4) {
                    segmentedControlHeight = 37;
                    segmentedControlWidth = 120;
                }
                values.controlHeight = segmentedControlHeight;

                //Custom segment values use the full control width
                if (!TextUtils.isEmpty(question.segmentedControlValues)) {
                    // Custom segment values use the full control width instead of the fixed Yes/No
                    // width.
                    segmentedControlWidth = values.controlWidth;
                }

                if (control != null) {
                    segmentedControl = (SegmentedControl) control;
                    UIHelper.setFrameInDip(values.x, rowHeight, segmentedControlWidth, segmentedControlHeight, segmentedControl);
                } else {
                    control = _helper.createSegmentedControl(_currentRowView, values.x, rowHeight, segmentedControlWidth, segmentedControlHeight, 14f,
                            isSignedOff || Bool.isTrue(question.isReadOnly), question, (SegmentedControl) control, context);
                    segmentedControl = (SegmentedControl) control;

                    // The click listener is attached once, when the control is created.
                    segmentedControl.addOnClickListener(yesNoPressed_OnClickListener());
                }

                // The control may report a taller minimum than the planned height, and later
                // placement uses the larger value.
                float measuredHeight = segmentedControl.getMinimumHeightNeeded();
                if (measuredHeight > segmentedControlHeight) {
                    UIHelper.setLayoutHeightInDip(segmentedControl, measuredHeight);
                    segmentedControlHeight = measuredHeight;
                }

                //If there is text to the right of the control, print it there
                if (Util.getValueOrDefault(question.columns) == 4 && !TextUtils.isEmpty(question.text) && shouldShow) {
                    // Text to the right starts one gap past the control and runs to the group's
                    // right edge: a 120 dip control at x 0 puts it at 135.
                    float textBoxX = values.x + segmentedControlWidth + _spaceBetweenControls;
                    float textBoxY = values.currentRowHeight;
                    float textBoxWidth = _maxWidth - textBoxX;

                    float fontSize = 14f;
                    // 14 pt text taller than the control drops to 12 pt; the line then grows to
                    // whichever is taller.
                    SizeF size = UIHelper.getTextSize(question.text, fontSize, textBoxWidth);
                    if (size.height > segmentedControlHeight) {
                        fontSize = 12f;
                        size = UIHelper.getTextSize(question.text, fontSize, textBoxWidth);
                    }
                    float height = Math.max(size.height, segmentedControlHeight);

                    TextView control2 = UIHelper.createLabel(question.text, new Frame(textBoxX, textBoxY, textBoxWidth, height), _currentRowView, fontSize, ColorHelper.getLabelTitleColor());
                    control2.setGravity(Gravity.CENTER_VERTICAL);
                    _nonControls.add(control2);
                    if (height > values.controlHeight) {
                        values.controlHeight = height;
                    }

                    // Saving the caption lets configureYesNo shrink it when a comment box appears
                    // and restore it when the box goes away.
                    if (Bool.isTrue(question.hasCommentBox)) {
                        //Save the label so we can adjust/re-display it as necessary
                        _yesNoLabels.put(segmentedControl, control2);
                        // The comment box is only configured on arrange passes, and the returned
                        // shift is added to the line height.
                        if (arrangeOnly) {
                            values.controlHeight += configureYesNo(segmentedControl, question, isSignedOff || Bool.isTrue(question.isReadOnly));
                        }
                    }
                }
            }
            // if MultiButton type was set, assume this is a multi button control with a MultiSelect Dialog
            // only include these if the multibutton if MWMultiButtonTypeBasic, others use additional dialogs
            if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeBasic.getId()) {
                // Basic multi-button questions get a new MultiSelectHelper on full builds, reuse
                // it on arrange passes, and are skipped entirely when none was registered; the
                // continue also skips the visibility and x updates below.
                MultiSelectHelper multi;
                if (!arrangeOnly) {
                    multi = new MultiSelectHelper(_dirtyStateHandler.get(), _errorHandler);
                    control = multi;

                } else if (control != null) {
                    multi = (MultiSelectHelper) control;
                } else {
                    continue;
                }

                // Options are sorted when the style is empty or exactly "sort".
                boolean autoSort = TextUtils.isEmpty(question.style) || question.style.equals("sort"); // check style only

                ViewGroup multiControl = multi.createMultiSelection(_currentRowView, values.x, values.currentRowHeight, values.controlWidth, question, arrangeOnly, autoSort, isSignedOff, context);
                // A null view from createMultiSelection skips the rest of the question, including
                // registration of a new helper.
                if (multiControl == null) {
                    continue;
                }

                // The default value selects its options every pass, after the view exists.
                if (!TextUtils.isEmpty(question.defaultValue)) {
                    multi.setSelections(question.defaultValue);
                }

                // The line grows to the height the selection view actually takes.
                values.controlHeight = UIHelper.getLayoutHeightInDip(multiControl);
            }

            //Multi button type details - Displays in the next line.
            if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetails.getId() ||
                    Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsFamily.getId() ||
                    Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsSimple.getId()) {
                // Symptom detail questions get rows to themselves: an unfinished line is closed
                // first, then the current row is ended so the detail view starts in a fresh row.
                boolean moveToNextLine = values.x > x;
                if (moveToNextLine) {
                    advanceToNextLine(values, printedViews, printedLabels, lastControl, printedViews2, (float) MAGIC_BUFFER, arrangeOnly);
                    values.x += x;
                }

                // Ending a row adds its height to y, which sums the heights of all rows closed
                // this way.
                if (values.currentRowHeight > 0) {
                    y += values.currentRowHeight;
                    startNewRow(values.currentRowHeight, groupName, arrangeOnly, questionGroupView, context);
                    values.currentRowHeight = 0;
                }

                MultiSelectDetail multi;
                if (!arrangeOnly) {
                    // The loose answer group is used when the question belongs to this group;
                    // otherwise an answer group is fetched or created, with this group's parent
                    // only when the question is from this group.
                    AnswerGroup asgn = null;
                    if (question.questionGroupObj.groupName.equals(groupName)) {
                        asgn = looseAnswerGroup;
                    }

                    // if we are of child question group, it is possible we don't have a child answer group
                    // ... we need to make one in order to hold the detail of this symptom
                    if (asgn == null) {
                        AnswerGroup parentAnswerGroup = null;
                        if (question.questionGroupObj.groupName.equals(groupName)) {
                            parentAnswerGroup = answerGroup;
                        }

                        asgn = QuestionUtility.getOrCreateAnswerGroup(question.questionGroupObj.groupName, parentAnswerGroup);
                    }
                    // The detail object holds the question and answer group and draws its own
                    // selection view.
                    multi = new MultiSelectDetail(_dirtyStateHandler.get(), _errorHandler, question, asgn, isSignedOff);
                } else {
                    // On arrange passes the detail registered in the full build is reused.
                    multi = (MultiSelectDetail) control;
                }
                ViewGroup view = multi.createMultiSelection(_currentRowView, values.x, values.controlWidth, question.comboOptions, question.text, arrangeOnly, context);
                // The row takes the detail view's height, or 0 when the question is hidden.
                values.currentRowHeight = UIHelper.getLayoutHeightInDip(view);

                if (!shouldShow) {
                    view.setVisibility(View.GONE);
                    values.currentRowHeight = 0f;
                } else {
                    view.setVisibility(View.VISIBLE);
                }

                // multi buttons now go on a line by themselves
                if (i < expandedQuestions.size()) {
                    // Another row is started after the detail unless it is the last question, so
                    // later questions never share its row.
                    y += values.currentRowHeight;
                    startNewRow(values.currentRowHeight, groupName, arrangeOnly, questionGroupView, context);
                    values.currentRowHeight = 0;
                    values.controlHeight = 0f;
                }

                // Registered here on full builds; the general registration below skips it because
                // the key already exists.
                if (!arrangeOnly) {
                    _controlQuestions.put(multi, question);
                }
            }

            //Try to set the control's initial display value
            if (control != null) {
                // Visible views join the line's list for the right shift, except width -1
                // controls, which clear that list and become the stretched first column.
                if (shouldShow && control instanceof View) {
                    if (Util.getValueOrDefault(question.width) == -1) {
                        //This question uses the first column of the second row
                        printedViews2.clear();
                        lastControl = (View) control;
                    } else {
                        //Normal question
                        printedViews2.add((View) control);
                    }
                }

                // Right alignment is applied only when a control is first built, so arrange passes
                // keep it.
                if (!arrangeOnly) {
                    if (Bool.isTrue(question.rightJustified) && (Bool.isTrue(question.hasTextBox) || Bool.isTrue(question.hasDateTime) || Bool.isTrue(question.hasCombo) || Bool.isTrue(question.isLabel))) {
                        if (control instanceof TextView) {
                            TextView textView = (TextView) control;
                            textView.setGravity(Gravity.END);
                        } else if (control instanceof Spinner) {
                            Spinner spinner = (Spinner) control;
                            spinner.setGravity(Gravity.END);
                        } else if (control instanceof DateTimeTextPicker) {
                            DateTimeTextPicker textView = (DateTimeTextPicker) control;
                            textView.setTextGravity(Gravity.END);
                        }
                    }
                }

                // Photos stay out of printedViews because they already sit below their caption and
                // must not be pushed down again.
                if (shouldShow && control instanceof View && Bool.isNullOrFalse(question.hasPhoto)) {
                    //Except Photos as they don't subtly shift left
                    printedViews.add((View) control);
                }

                //Save the control to the dictionary
                if (!_controlQuestions.containsKey(control)) {
                    // Each control is registered once; arrange passes find the key already
                    // present.
                    _controlQuestions.put(control, question);
                }
            }

            // A hidden question's controls are set to GONE, or hidden through MultiSelectHelper,
            // and x and column are not advanced, so it takes no space.
            if (!shouldShow) {
                List<Object> controls = getControlsForQuestion(question);
                for (Object control1 : controls) {
                    if (control1 instanceof View) {
                        View control2 = (View) control1;
                        control2.setVisibility(View.GONE);
                    } else if (control1 instanceof MultiSelectHelper) {
                        MultiSelectHelper multi = (MultiSelectHelper) control1;
                        multi.hideControl();
                    }
                }
            } else {
                // Controls are only made visible again when a parent exists, since only those can
                // have been hidden by an earlier pass.
                if (previousQuestion != null) {
                    List<Object> controls = getControlsForQuestion(question);
                    for (Object control1 : controls) {
                        if (control1 instanceof View) {
                            View control2 = (View) control1;
                            control2.setVisibility(View.VISIBLE);
                        } else if (control1 instanceof MultiSelectHelper) {
                            MultiSelectHelper multi = (MultiSelectHelper) control1;
                            multi.showControl();
                        }
                    }
                }

                //Increase X value for next control
                values.x += values.controlWidth;
                // Column counts the question's configured columns, which decides whether
                // putOnNewLine may start a new line.
                values.column += Util.getValueOrDefault(question.columns);
            }

            //Make sure that we stop at the width of the parent
            boolean hasXOffset = values.x > x;
            // Line end is forced when x is within 50 dip of _maxWidth or when the last question
            // leaves something on the line.
            boolean isLastQuestion = (i == expandedQuestions.size());

            if (values.x >= _maxWidth - 50 || (hasXOffset && isLastQuestion)) {
                // With a photo on the line, a second advance moves below the photo: for _maxWidth
                // 600 and two 1-column controls, x goes 176, then 191 with the gap, then 382 and
                // 558, and 558 >= 550 ends the line.
                boolean useIndent = values.hadDoubleRow > 0;

                //Advance to the next line
                advanceToNextLine(values, printedViews, printedLabels, lastControl, printedViews2, (float) MAGIC_BUFFER, arrangeOnly);
                values.x += x;
                if (useIndent) {
                    //Advance past the double row as well
                    advanceToNextLine(values, printedViews, printedLabels, lastControl, printedViews2, (float) MAGIC_BUFFER, arrangeOnly);
                    values.x += x;
                    if (values.doubleRowHeight > 0) {
                        if (values.doubleRowHeight > values.currentRowHeight) {
                            values.currentRowHeight = values.doubleRowHeight;
                        }
                        values.doubleRowHeight = 0;
                    }
                }
            } else {
                // The gap is only added after a visible control that moved x past the origin.
                if (shouldShow && hasXOffset) {
                    values.x += _spaceBetweenControls;
                }
            }
        }

        //Finish off the group
        UIHelper.setLayoutHeightInDip(_currentRowView, values.currentRowHeight);
        // Only arrange passes trim rows; lines live inside rows, so fewer rows are needed when
        // symptom details disappear.
        if (arrangeOnly) {
            //Remove any extra rows
            List<ViewGroup> questionGroupViewRows = _groupRows.get(groupName);
            // Rows are removed from the last one down to index _currentRowViewNum: 7 stored rows
            // with 5 used removes indexes 6 and 5 from both the view and the list.
            if (questionGroupViewRows.size() > _currentRowViewNum) {
                for (int j = questionGroupViewRows.size(); j >= _currentRowViewNum + 1; j--) {
                    ViewGroup row = questionGroupViewRows.get(j - 1);
                    LinearLayout view = _questionGroupViews.get(groupName);
                    view.removeView(row);
                    questionGroupViewRows.remove(j - 1);
                }
            }
        }

        // Ordinary lines all sit in one row whose height grows in values.currentRowHeight, while
        // the title and symptom-detail rows were added to y, so their sum is the group's height.
        UIHelper.setLayoutHeightInDip(questionGroupView, y + values.currentRowHeight);
        // Cleared only on the path that reaches the end; the early return above never set it.
        _isLoading = false;

        return questionGroupView;
    }

    private boolean shouldQuestionUseAutoCompleteTextView(Question question) {
        // Decides between an AutoCompleteTextView and an MWSpinner in layout, load and save, so
        // all three must agree.
        return question.questionName.equals("insurance type") ||
                question.questionName.equals("2nd insurance type");

    }

    private List<String> getComboOptionsForQuestion(Question question) {
        // The insurance questions take the shared App.Payers list except for one practice ID;
        // others split comboOptions on commas and drop repeats keeping the first, so "A,B,A" gives
        // [A, B].
        String delimiter = ",";
        List<String> comboList;
        if (!App.getPracticeID().equals(PracticeIDs.MAMATOTO) &&
                (question.questionName.equals("insurance type") ||
                        question.questionName.equals("2nd insurance type"))) {
            comboList = App.Payers;
        } else {
            String[] comboStringArray = question.comboOptions.split(delimiter);
            comboList = new ArrayList<String>(comboStringArray.length);
            for (String comboOption : comboStringArray) {
                // manually remove any dupes from the list
                if (!comboList.contains(comboOption)) {
                    comboList.add(comboOption);
                }
            }
        }

        return comboList;
    }

    private String getInternalCalendarNames() {
        // Joins the "name" answers of every "Sub-Calendar Group" answer group with commas; groups
        // without a name are skipped with a warning.
        StringBuilder sb = new StringBuilder();

        // get all names of sub-calendars from the answers
        try {
            List<AnswerGroup> answerGroups = QuestionUtility.getAnswerGroups("Sub-Calendar Group", null);
            if (answerGroups != null && !answerGroups.isEmpty()) {
                Question nameQuestion = QuestionUtility.getQuestionByName("name", "Sub-Calendar Group");
                if (nameQuestion == null) {
                    LogUtil.logWarning(TAG, "getInternalCalendarNames(): Warning - name Question not found for 'Sub-Calendar Group' QuestionGroup.");
                    // An empty string means no calendar options; the caller passes it to
                    // createCombo as the option list.
                    return "";
                }

                // add all the Sub-Calendars into a dropdown
                for (AnswerGroup answerGroup : answerGroups) {
                    Answer nameAnswer = QuestionUtility.getAnswerForQuestion(nameQuestion, answerGroup);
                    if (nameAnswer != null && !TextUtils.isEmpty(nameAnswer.getComment())) {

                        String calendarToken = nameAnswer.getComment();
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(calendarToken);
                    } else {
                        LogUtil.logWarning(TAG, "getInternalCalendarNames(): Warning - No name found for 'Sub-Calendar Group' AnswerGroupID=" + answerGroup.uniqueID + " - skipped.");
                    }
                }
                return sb.toString();
            } else {
                LogUtil.logWarning(TAG, "getInternalCalendarNames(): Warning - No 'Sub-Calendar Group' AnswerGroups were found.");
                return "";
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in getInternalCalendarNames()", ex);
            // On an exception the names gathered so far are returned.
            return sb.toString();
        }
    }

    private String getAppointmentTypeNames() {
        // Same pattern as getInternalCalendarNames, reading the "name" answers of the "Appointment
        // Type" answer groups.
        StringBuilder sb = new StringBuilder();

        // get all names of appointment types from the answers
        try {
            List<AnswerGroup> answerGroups = QuestionUtility.getAnswerGroups("Appointment Type", null);
            if (answerGroups != null && !answerGroups.isEmpty()) {

                // add all the entries into the dropdown
                Question nameQuestion = QuestionUtility.getQuestionByName("name", "Appointment Type");
                if (nameQuestion == null) {
                    LogUtil.logWarning(TAG, "getAppointmentTypeNames(): Warning - name Question not found for 'Appointment Type' QuestionGroup.");
                    return "";
                }

                for (AnswerGroup answerGroup : answerGroups) {
                    Answer nameAnswer = QuestionUtility.getAnswerForQuestion(nameQuestion, answerGroup);
                    if (nameAnswer != null && !TextUtils.isEmpty(nameAnswer.getComment())) {

                        String calendarToken = nameAnswer.getComment();
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(calendarToken);
                    } else {
                        LogUtil.logWarning(TAG, "getAppointmentTypeNames(): Warning - No name found for Appointment Type AnswerGroupID=" + answerGroup.uniqueID + " - skipped.");
                    }
                }
                return sb.toString();
            } else {
                LogUtil.logWarning(TAG, "getAppointmentTypeNames(): Warning - No Appointment Type AnswerGroups were found.");
                return "";
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in getAppointmentTypeNames()", ex);
            return sb.toString();
        }
    }

    private int getDropDownWidthOfAutoCompleteTextViewForQuestion(Question question) {
        // The insurance drop-downs are limited to the smaller of the screen width in pixels and
        // App.PayerDropdownPreferredWidth; others wrap their content.
        if (question.questionName.equals("insurance type") ||
                question.questionName.equals("2nd insurance type")) {
            // text width of entries list is too wide, so limit it to the screen width
            return Math.min(DeviceUtil.getAppScreenWidthInPixels(App.AppContext), App.PayerDropdownPreferredWidth);
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    //Keeps the birth weight lbs/oz controls and the grams control in sync
    private void addTextChangedListenersIfNeeded(TextView tempControl, Question question) {
        // Keeps the birth weight pounds and ounces fields and the grams field in step; registering
        // a field again logs a warning and replaces the stored reference.
        if (tempControl == null) {
            LogUtil.logError(TAG, "addTextChangedListenersIfNeeded(): Error - control is null for question '" + question.questionName + "' - no listener set.");
            return;
        }

        //Automatic conversion between lbs & oz pair and grams
        if (question.questionName.equals("birth weight lbs")) {
            if (_birthWeightLbsControl != null) {
                LogUtil.logWarning(TAG, "addTextChangedListenersIfNeeded(): Warning - _birthWeightLbsControl is already populated and will be overwritten.  Old control=" + _birthWeightLbsControl);
            }

            _birthWeightLbsControl = tempControl;
            // The pounds and ounces fields share one watcher kind that recomputes grams; the grams
            // field gets the reverse watcher.
            tempControl.addTextChangedListener(makeBirthWeightLbsOzTextWatcher(tempControl));
        } else if (question.questionName.equals("birth weight oz")) {
            if (_birthWeightOzControl != null) {
                LogUtil.logWarning(TAG, "addTextChangedListenersIfNeeded(): Warning - _birthWeightOzControl is already populated and will be overwritten.  Old control=" + _birthWeightOzControl);
            }

            _birthWeightOzControl = tempControl;
            tempControl.addTextChangedListener(makeBirthWeightLbsOzTextWatcher(tempControl));
        } else if (question.questionName.equals("infant birth weight")) {
            if (_infantBirthWeightGramsControl != null) {
                LogUtil.logWarning(TAG, "addTextChangedListenersIfNeeded(): Warning - _infantBirthWeightGramsControl is already populated and will be overwritten.  Old control=" + _infantBirthWeightGramsControl);
            }

            _infantBirthWeightGramsControl = tempControl;
            tempControl.addTextChangedListener(makeInfantBirthWeightGramsTextWatcher());
        }
    }

    // Adds e-mail validation on focus loss to MWEditText controls named "email" or "FOB email";
    // null controls or names are logged and ignored.
    private void setFocusChangedListenerIfNeeded(TextView control, String questionName) {
        if (control == null) {
            LogUtil.logError(TAG, "setFocusChangedListenerIfNeeded(): Error - control is null for question '" + questionName + "' - no listener set.");
            return;
        }

        if (questionName == null) {
            LogUtil.logError(TAG, "setFocusChangedListenerIfNeeded(): Error - questionName is null - no listener set.");
            return;
        }

        if (control instanceof MWEditText) {
            MWEditText editText = (MWEditText) control;
            if (questionName.equals("email") || questionName.equals("FOB email")) {
                //Validate the e-mail address when the control loses focus
                editText.setFocusChangedListener((View view, boolean hasFocus) -> {
                    if (!hasFocus) {
                        TextView tView = (TextView) view;
                        String email = tView.getText().toString();
                        if (!TextUtils.isEmpty(email)) {
                            // The validation error, or null when the address passes, is shown on
                            // the field; an empty field keeps whatever error it had.
                            String error = EmailUtil.validateEmailAddress(email, false);
                            tView.setError(error);
                        }
                    }
                });
            }
        }
    }

    private TextWatcher makeBirthWeightLbsOzTextWatcher(final TextView control) {
        // Only afterTextChanged acts, once per change to either field.
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                //Update Grams control with value updated from either Lbs or Oz value
                setGramsFromPoundsAndOunces(control);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    private TextWatcher makeInfantBirthWeightGramsTextWatcher() {
        // Only afterTextChanged acts, recomputing pounds and ounces from grams.
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                //Update Lbs & Oz controls with value updated from Grams value
                setPoundsAndOuncesFromGrams();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    private void setGramsFromPoundsAndOunces(TextView control) {
        try {
            // Only the field the user is editing drives conversion: setting the grams text fires
            // the grams watcher, which returns because that field lacks focus, so the two fields
            // never update each other in a loop.
            if (!control.hasFocus()) {
                return;
            }

            // Screens without a grams field ignore pound and ounce edits.
            if (_infantBirthWeightGramsControl == null) {
                //Current QuestionGroup doesn't have necessary control
                return;
            }

            if (App.LogToConsole) {
                Log.d(TAG, "setGramsFromPoundsAndOunces() called for control " + control);
            }

            //Check controls
            String strLbs = null;
            if (_birthWeightLbsControl != null && _birthWeightLbsControl.getText() != null) {
                strLbs = _birthWeightLbsControl.getText().toString();
            }
            String strOz = null;
            if (_birthWeightOzControl != null && _birthWeightOzControl.getText() != null) {
                strOz = _birthWeightOzControl.getText().toString();
            }

            // Clearing both pounds and ounces clears grams.
            if (TextUtils.isEmpty(strLbs) && TextUtils.isEmpty(strOz)) {
                //Clear the Grams control
                _infantBirthWeightGramsControl.setText(null);
            } else {
                //Parse String to Ints & Doubles
                Integer intLbs = JavaUtil.tryParseInt(strLbs);
                // Either value alone is enough; when neither parses, grams is left unchanged.
                Double dblOz = JavaUtil.tryParseDouble(strOz, true);
                if (intLbs == null && dblOz == null) {
                    return;
                }

                //Calculate Grams from (Lbs) & (Oz / 16.0)
                double grams = 0;
                if (intLbs != null) {
                    grams += (double) intLbs;
                }
                if (dblOz != null) {
                    grams += (dblOz / 16.0);
                }
                // Total pounds are divided by the factor to give grams: 7 lbs 8 oz is 7.5 lbs,
                // which gives about 3402.0.
                grams = grams / 0.0022046000231057405;

                //Update Grams control
                String formattedGrams = String.format(Locale.US, "%.1f", grams);
                _infantBirthWeightGramsControl.setText(formattedGrams);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "setGramsFromPoundsAndOunces(): ERROR - " + e.getMessage(), e);
        }
    }

    private void setPoundsAndOuncesFromGrams() {
        try {
            // Only a grams field with focus updates pounds and ounces.
            if (!_infantBirthWeightGramsControl.hasFocus()) {
                return;
            }

            if (_birthWeightLbsControl == null || _birthWeightOzControl == null) {
                //Current QuestionGroup doesn't have necessary controls
                return;
            }

            //Check controls
            String strGrams = null;
            if (_infantBirthWeightGramsControl != null && _infantBirthWeightGramsControl.getText() != null) {
                strGrams = _infantBirthWeightGramsControl.getText().toString();
            }

            // Clearing grams clears both pound and ounce fields; unparsable grams leave them
            // unchanged.
            if (TextUtils.isEmpty(strGrams)) {
                //Clear the Lbs & Oz controls
                _birthWeightLbsControl.setText(null);
                _birthWeightOzControl.setText(null);
            } else {
                //Parse String to Double
                Double dblGrams = JavaUtil.tryParseDouble(strGrams, true);
                if (dblGrams == null) {
                    return;
                }

                //Calculate Lbs & Oz from Grams
                double pounds = dblGrams * 0.0022046;
                int lbs = (int) pounds;
                double ounces = ((pounds - ((double) lbs)) * 16.0);

                //Update Lbs & Oz controls
                String formattedLbs = String.format(Locale.US, "%d", lbs);
                _birthWeightLbsControl.setText(formattedLbs);
                String formattedOz = JavaUtil.formatDoubleAsString(ounces);
                _birthWeightOzControl.setText(formattedOz);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "setPoundsAndOuncesFromGrams(): ERROR - " + e.getMessage(), e);
        }
    }

    private View.OnClickListener photoButton_OnClickListener(final PhotoHandler photoHandler, final Question question, final AnswerGroup answerGroup, final boolean isSummary) {
        // Each listener captures its question, answer group and isSummary flag; clicks while
        // loading or on views that are not ImageButtons are ignored.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (App.LogToConsole) {
                        Log.d(TAG, "onClick() of photoButton_OnClickListener()");
                    }

                    //Ignore clicks while loading
                    if (_isLoading) {
                        return;
                    }

                    if (v instanceof ImageButton) {
                        photoHandler.photoTouched((ImageButton) v, question, answerGroup, isSummary);
                    } else {
                        LogUtil.logError(TAG, "onClick() of photoButton_OnClickListener(): Warning - clicked view is not an ImageButton - click ignored");
                    }
                } catch (Exception e) {
                    LogUtil.logException(TAG, "onClick() of photoButton_OnClickListener(): ERROR - " + e.getMessage(), e);
                }
            }
        };
    }

    //Arranges controls as needed to accommodate new views when the Yes/No response is changed
    private View.OnClickListener yesNoPressed_OnClickListener() {
        // The order matters: the dirty state is set and the handler may veto before any rearrange,
        // the rearrange runs before the handler's completion check, and only then is the control
        // redrawn and scrolled into view.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isLoading) {
                    return;
                }

                try {
                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                    if (dirtyStateHandler != null) {
                        dirtyStateHandler.setDirtyState(true);
                        // A false return from the handler stops before any rearrange.
                        if (!dirtyStateHandler.yesNoPressed(v)) {
                            return;
                        }
                    }

                    // Listeners are attached through SegmentedControl.addOnClickListener and
                    // receive a segment, so the registered control is the view's parent.
                    SegmentedControl control = (SegmentedControl) v.getParent();
                    Question question = getQuestionForControl(control);
                    // Only questions with children or a comment box need the layout replayed.
                    boolean needToRearrange = question.childQuestions.size() > 0 || question.childQuestions2.size() > 0 || Bool.isTrue(question.hasCommentBox);

                    if (needToRearrange) {
                        //Rearrange control(s) after group
                        triggerRearrange();
                    }

                    if (dirtyStateHandler != null) {
                        if (!dirtyStateHandler.yesNoPressedCompleted(control)) {
                            return;
                        }
                    }

                    if (needToRearrange) {
                        control.invalidate();
                        control.forceLayout();
                        UIHelper.scrollToView(v);
                    }
                } catch (Exception ex) {
                    _errorHandler.handleError("an error occurred while loading controls", ex, TAG, "OnClick() of yesNoPressed_OnClickListener()");
                }
            }
        };
    }

    //Adds comment box & re-draws hidden label
    private float configureYesNo(SegmentedControl segmentedControl, Question question, boolean isReadOnly) {
        // Shows or hides the comment box of a Yes/No control and returns how much the line's
        // height should change; positive values grow it, negative ones shrink it.
        float verticalShift = 0; //Use as a running tab on how much the rest of the controls should be shifted if this size expands (labels, adding control) or shrinks (removing labels)

        Boolean segmentedValue = segmentedControl.getValue();
        Frame segmentedControlFrame = UIHelper.getFrameInDip(segmentedControl);

        float controlBottom = segmentedControlFrame.y + segmentedControlFrame.height;
        float controlHeight = segmentedControlFrame.height;

        // Only a Yes answer shows a comment box; No or no answer removes it.
        if (Bool.isTrue(segmentedValue)) {
            if (!_yesNoComments.containsKey(segmentedControl)) {
                // A new box starts at the control's top, right of the control; with a caption, the
                // caption is shrunk first and the box goes below it.
                float topY = segmentedControlFrame.y;
                float x = segmentedControlFrame.x + segmentedControlFrame.width + _spaceBetweenControls;
                if (_yesNoLabels.containsKey(segmentedControl)) {
                    //Also move, if necessary, the associated label
                    TextView label = _yesNoLabels.get(segmentedControl);
                    verticalShift += adjustYesNoLabel(label, controlBottom);
                    Frame labelFrame = UIHelper.getFrameInDip(label);

                    topY = labelFrame.y + labelFrame.height;
                }

                //Add some padding space from top
                topY += 2;

                float maxWidth = _maxWidth - x;
                // The box is 23 dip high, or its measured height if taller, and spans the rest of
                // the line.
                float height = 23f;

                TextView textView = UIHelper.createTextBox(_dirtyStateHandler.get(), (ViewGroup) segmentedControl.getParent(), x, topY, maxWidth, height, 13f,
                        question.waterMark, false, null, 1000, null, isReadOnly, _isShortScreen, null, true);
                _yesNoComments.put(segmentedControl, textView);

                float newHeight = UIHelper.getMeasuredHeightInDip(textView);
                if (newHeight > height) {
                    UIHelper.setLayoutHeightInDip(textView, newHeight);
                    height = newHeight;
                }

                // Only the part below the control's bottom counts: bottom 37 with top 30 and
                // height 23 ends at 53, adds 16; a top of 41 clears the control and adds the full
                // 25.
                float endPoint = topY + height;
                if (endPoint > controlBottom) {
                    if (topY - 2f > controlBottom) {
                        //No overlap - add to the whole value
                        verticalShift += height + 2;
                    } else {
                        //Some overlap, only add the difference
                        verticalShift += endPoint - controlBottom;
                    }
                }
            } else {
                TextView textView = _yesNoComments.get(segmentedControl);
                // A key mapped to null cannot happen through this class and is reported as an
                // exception.
                if (textView == null) {
                    throw new MEHRException("_yesNoComments does not contain commentField TextView for segmentedControl=" + segmentedControl);
                }

                // The existing box follows the current read-only state.
                textView.setEnabled(!isReadOnly);

                //Re-display if it was deleted
                if (textView.getParent() == null && _yesNoLabels.containsKey(segmentedControl)) {
                    TextView label = _yesNoLabels.get(segmentedControl);
                    verticalShift += adjustYesNoLabel(label, controlBottom);

                    ViewGroup parentView = (ViewGroup) segmentedControl.getParent();

                    parentView.addView(textView);

                    Frame labelFrame = UIHelper.getFrameInDip(label);
                    float topY = labelFrame.y + labelFrame.height + 2;
                    float maxWidth = labelFrame.width;
                    float height = 23f;

                    UIHelper.setFrameInDip(labelFrame.x, topY, maxWidth, height, textView);

                    float newHeight = UIHelper.getMeasuredHeightInDip(textView);
                    if (newHeight > height) {
                        UIHelper.setLayoutHeightInDip(textView, newHeight);
                        height = newHeight;
                    }

                    float endPoint = topY + height;
                    if (endPoint > controlBottom) {
                        if (topY - 2f > controlBottom) {
                            //No overlap - add to the whole value
                            verticalShift += height + 2;
                        } else {
                            //Some overlap, only add the difference
                            verticalShift += endPoint - controlBottom;
                        }
                    }
                }
            }
        } else {
            //Remove comment box & re-display label
            if (!_yesNoComments.containsKey(segmentedControl) || !_yesNoLabels.containsKey(segmentedControl)) {
                // Nothing to undo when either the box or the caption is missing.
                return verticalShift;
            }

            // Removing the box and its map entry discards typed text, so save finds no comment for
            // this control.
            TextView textView = _yesNoComments.get(segmentedControl);
            if (textView == null) {
                throw new MEHRException("_yesNoComments does not contain commentField of segmentedControl=" + segmentedControl);
            }

            //Remove the control, no value will be generated in the Save method
            ViewGroup parentView = (ViewGroup) textView.getParent();
            if (parentView != null) {
                parentView.removeView(textView);
            }
            _yesNoComments.remove(segmentedControl);

            TextView label = _yesNoLabels.get(segmentedControl);
            if (label == null) {
                throw new MEHRException("_yesNoLabels does not contain label of segmentedControl=" + segmentedControl);
            }
            Frame labelFrame = UIHelper.getFrameInDip(label);

            // The caption is restored to 14 pt beside the control only if its text fits the
            // control's height at that size.
            float size = UIHelper.getTextSize(label.getText().toString(), 14f, labelFrame.width).height;
            if (size <= controlHeight) {
                float labelBottom = labelFrame.y + labelFrame.height;
                // The shift is negative by how far the caption reached below the control: bottom
                // 50 against 37 returns -13.
                float shiftValue = labelBottom - controlBottom;

                label.setTextSize(14f);

                labelFrame.y = segmentedControlFrame.y;
                labelFrame.height = controlHeight;

                UIHelper.setFrameInDip(labelFrame, label);

                verticalShift += 0 - shiftValue;
            }
        }
        return verticalShift;
    }

    //Shrinks the label next to a Yes/No control so the comment box fits, and returns the resulting vertical shift
    private float adjustYesNoLabel(TextView labelView, float segmentedControlBottom) {
        // Shrinks a caption above 12 pt to 12 pt, raises it 3 dip and sizes it to its wrapped
        // text; a caption already at 12 pt or less keeps its frame.
        float net = 0f;

        Frame f = UIHelper.getFrameInDip(labelView);
        float labelBottom = f.y + f.height;

        float labelSize = labelView.getTextSize();
        float labelHeight = f.height;
        float yDiff = 0;
        if (labelSize > 12f) {
            labelView.setTextSize(12f);
            SizeF size = UIHelper.getTextSize(labelView.getText().toString(), 12f, f.width);
            labelHeight = size.height;
            yDiff = -3;
        }

        //These are minimum sizes and highly adjusted to the Yes|No segmented control
        f.y += yDiff;
        f.height = labelHeight;
        UIHelper.setFrameInDip(f, labelView);

        // Returns the negative of the height no longer needed below the control: old bottom 50,
        // control bottom 37 and new bottom 44 give -6; a new bottom of 35 gives -13.
        if (labelBottom > segmentedControlBottom) {
            net += 0 - (labelBottom - Math.max(f.y + f.height, segmentedControlBottom));
        }

        return net;
    }

    // Closes the current row at its final height and makes the next one current: arrange passes
    // take the stored row with the same number, while full builds or extra rows create a 30 dip
    // AbsoluteLayout and record it under the group.
    private void startNewRow(float previousRowHeight, String groupName, boolean arrangeOnly, LinearLayout questionGroupView, Context context) {
        if (_currentRowView != null) {
            //Set the actual row height of the previous row
            UIHelper.setLayoutHeightInDip(_currentRowView, previousRowHeight);
        }

        _currentRowViewNum++;
        _currentRowView = null;

        //Get or add the ready-to-go row
        if (arrangeOnly) {
            List<ViewGroup> questionGroupViewRows = _groupRows.get(groupName);
            if (questionGroupViewRows == null) {
                // Arrange passes need rows from a full build; a missing list is reported as an
                // exception.
                throw new MEHRException("_groupRows does not contain questionGroupViewRows for groupName='" + groupName + "'");
            }

            if (questionGroupViewRows.size() >= _currentRowViewNum) {
                //Get the current row
                _currentRowView = questionGroupViewRows.get(_currentRowViewNum - 1);

                //Ensure row is added to the view (may have been removed by a different arrange)
                LinearLayout view = _questionGroupViews.get(groupName);
                if (view == null) {
                    throw new MEHRException("_questionGroupViews does not contain groupView for groupName='" + groupName + "'");
                }
                // A stored row held by a different group view is moved into the target view.
                if (view != questionGroupView) {
                    view.removeView(_currentRowView);
                    questionGroupView.addView(_currentRowView);
                }
                return;
            }
        }

        //Create the new row if it doesn't already exist
        if (_currentRowView == null) {
            _currentRowView = new AbsoluteLayout(context);
            _currentRowView.setTag("currentRowView: " + groupName);
            UIHelper.setLayoutWidthInDip(_currentRowView, _maxWidth);
            UIHelper.setLayoutHeightInDip(_currentRowView, 30);

            List<ViewGroup> questionGroupViewRows;
            if (!_groupRows.containsKey(groupName)) {
                questionGroupViewRows = new ArrayList<>();
                _groupRows.put(groupName, questionGroupViewRows);
            } else {
                questionGroupViewRows = _groupRows.get(groupName);
                if (questionGroupViewRows == null) {
                    throw new MEHRException("_groupRows doesn't contain questionGroupViewRows for groupName='" + groupName + "'");
                }

            }
            questionGroupViewRows.add(_currentRowView);
        }

        // Full builds and extra rows are appended to the group view in order.
        questionGroupView.addView(_currentRowView);
    }

    private float getControlWidth(int columnSpan) {
        // Columns include the gaps between them: with 176 and 15, 1 gives 176, 2 gives 367, 3
        // gives 558; with the answer view's 140, 5 gives 760.
        return columnSpan * (_controlWidth + _spaceBetweenControls) - _spaceBetweenControls;
    }

    // Layout-time visibility check; unlike the save-time check, it can read stored answers and
    // uses the answer group to choose between on-screen values and saved data.
    private boolean isParentControlOrAnswerAnswered(Question previousQuestion, String parentAnswer, Question question, AnswerGroup answerGroup, boolean arrangeOnly) {
        //Hide question if it should be hidden in Edit Mode and we are not currently in Edit Mode.
        if (Bool.isTrue(previousQuestion.hideInEditMode) && answerGroup == null) {
            // A parent hidden in edit mode hides its children when there is no answer group.
            return false;
        }

        // A parent not visible to the client hides its children.
        if (Bool.isNullOrFalse(previousQuestion.visibleToClient)) {
            return false;
        }

        boolean parentIsAnswered = false;

        // Same group and a parent that is on screen: new answer groups on arrange passes read the
        // control, which is how triggerRearrange reacts to typing before anything is saved.
        if (question.questionGroupObj.groupName.equals(previousQuestion.questionGroupObj.groupName) && (!Bool.isTrue(previousQuestion.hideInEditMode) || answerGroup == null)) {
            //Parent and Child Question are on the same page
            if ((answerGroup == null || answerGroup.isNew) && arrangeOnly) {
                //New AnswerGroup - use Control on-screen value
                parentIsAnswered = isParentControlAnswered(previousQuestion, parentAnswer, question);
            } else if (answerGroup == null) {
                // A full build without an answer group hides the child.
                return parentIsAnswered;
            } else {
                Answer aa = QuestionUtility.getAnswerForQuestion(previousQuestion, answerGroup);
                // Without a stored parent answer, "showIfNoParent" or a parent default matching
                // the required answer makes the child follow the parent control's visibility;
                // otherwise the control's current value decides.
                if (aa == null) {
                    //Parent Question answer has not been populated
                    if ((question.style != null && question.style.equals("showIfNoParent")) || (previousQuestion.defaultValue != null && previousQuestion.defaultValue.equals(question.parentQuestionAnswer))) {
                        List<Object> controls = getControlsForQuestion(previousQuestion);
                        if (controls.size() == 0) {
                            String message = String.format("ERROR : couldn't find control for parent question '%s'", previousQuestion.questionName);
                            _errorHandler.handleError(message, null, TAG, "isParentControlOrAnswerAnswered()");
                            return parentIsAnswered;
                        }
                        Object control = controls.get(0);
                        parentIsAnswered = isControlVisible(control);
                    } else {
                        //Look at Control for value
                        parentIsAnswered = isParentControlAnswered(previousQuestion, parentAnswer, question);
                    }
                } else {
                    //Parent Question has been answered
                    List<Object> controls = getControlsForQuestion(previousQuestion);
                    // With a stored answer the child still needs the parent's control to exist and
                    // be visible.
                    if (controls.size() == 0) {
                        String message = String.format("ERROR : could not find control for parent question '%s', by question '%s'", previousQuestion.questionName, question.questionName);
                        _errorHandler.handleError(message, null, TAG, "isParentControlOrAnswerAnswered()");
                        return parentIsAnswered;
                    }
                    Object control = controls.get(0);

                    if (!isControlVisible(control)) {
                        return parentIsAnswered;
                    }

                    //Check for acceptable answer
                    if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestionAnswerLogic]")) {
                        //Custom answer logic
                        parentIsAnswered = isParentAnsweredCustomLogic(aa);
                    } else if (parentAnswer != null && parentAnswer.startsWith("Years<")) {
                        // "Years<N" compares the age of the stored date with N.
                        parentIsAnswered = isParentAnswerYearsLessThan(parentAnswer, aa);
                    } else if (previousQuestion.hasCombo) {
                        String aa3 = aa.getComboSelection();
                        parentIsAnswered = isComboParentAnswered(previousQuestion, parentAnswer, aa3);
                    } else if (previousQuestion.hasTextBox && parentAnswer != null && parentAnswer.startsWith("contains:")) {
                        parentIsAnswered = !TextUtils.isEmpty(aa.getComment()) && aa.getComment().contains(parentAnswer.substring("contains:".length()));

                    } else if (aa.getDateTime() != null ||
                            (aa.getNumber() != null && aa.getNumber().toString().equals(parentAnswer)) ||
                            (aa.getComboSelection() != null && parentAnswer != null && parentAnswer.contains(aa.getComboSelection())) ||
                            (aa.getYesNo() != null && aa.getYesNo() == Bool.booleanFromString(parentAnswer)) ||
                            (Bool.isTrue(previousQuestion.hasTextBox) && !TextUtils.isEmpty(aa.getComment()))) {
                        // Any stored date counts, as do a number equal to the text, a combo
                        // selection found inside the expected text, a matching Yes/No, or
                        // non-empty text: "Twins" passes for expected "Twins,Twin Boys".
                        parentIsAnswered = true;
                    } else {
                        //Check controls for multi-value
                        if (control instanceof MultiSelectHelper) {
                            MultiSelectHelper ms = (MultiSelectHelper) control;
                            // A multi-select parent counts when the expected option is selected on
                            // screen.
                            parentIsAnswered = ms.isSelected(parentAnswer);
                        }
                    }
                }
            }
        } else {
            //Parent and Child Question are on separate pages
            if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestion_MultipleBabies?]") && previousQuestion.questionName.equals("expecting") && previousQuestion.questionGroupObj.groupName.equals("currentPregnancy")) {
                //Custom question logic in base class
                if (App.getClientType() == MWClientType.MWClientTypeLactation) {
                    // The multiple-babies rule reads "multiples?" with one selection for lactation
                    // clients, and otherwise accepts any listed twin value of "expecting".
                    previousQuestion = QuestionUtility.getQuestionByName("multiples?", "Lactation Health Details");
                    parentAnswer = "1"; //Require only one selection in the multi panel
                } else {
                    parentAnswer = "Twins,Twins Boy & Girl,Twin Boys,Twin Girls";
                }
            }

            //Try to read Answers for values
            Answer aa = QuestionUtility.getAnswerForQuestion(previousQuestion, previousQuestion == null || !Bool.isTrue(previousQuestion.hideInEditMode) ? null : answerGroup);
            // The answer group is only used when the parent is hidden in edit mode; otherwise the
            // lookup receives null.
            if (aa != null) {
                if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestionAnswerLogic]")) {
                    parentIsAnswered = isParentAnsweredCustomLogic(aa);
                } else if (aa.getDateTime() != null ||
                        (aa.getNumber() != null && String.valueOf(Util.getValueOrDefault(aa.getNumber())).equals(parentAnswer)) ||
                        (aa.getComboSelection() != null && parentAnswer != null && parentAnswer.contains(aa.getComboSelection())) ||
                        (aa.getYesNo() != null && aa.getYesNo() == Bool.booleanFromString(parentAnswer)) ||
                        (Bool.isTrue(previousQuestion.hasTextBox) && !TextUtils.isEmpty(aa.getComment()))) {
                    parentIsAnswered = true;
                }
            } else if (parentAnswer != null) {
                // With no stored answer, the child shows when the expected answer equals the
                // parent's default.
                parentIsAnswered = parentAnswer.equals(previousQuestion.defaultValue);
            }
        }

        return parentIsAnswered;
    }

    private boolean isParentAnswerYearsLessThan(String parentAnswerExpression, Answer parentAnswer) {
        // A missing answer fails the check; an answer to a question without a date passes it.
        if (parentAnswer != null) {
            if (!parentAnswer.questionObj.hasDateTime) {
                LogUtil.logError(TAG, "isParentAnswerYearsLessThan(): Error - Invalid parentAnswer=" + parentAnswer + " - returning true");
                return true;
            }
        } else {
            return false;
        }

        Date now = new Date();
        Date parentAnswerDate = parentAnswer.getDateTime();

        return isParentAnswerYearsLessThan(parentAnswerExpression, parentAnswerDate, now);
    }

    private boolean isParentAnswerYearsLessThan(String parentAnswerExpression, Date parentAnswerDate, Date compareDate) {
        //Use Years comparison
        if (parentAnswerDate == null) {
            return false;
        } else if (compareDate == null) {
            compareDate = new Date();
        }

        // "Years<" is 6 characters, so at least one digit must follow; shorter or unparsable
        // expressions pass the check.
        if (parentAnswerExpression == null || parentAnswerExpression.length() < 7) {
            LogUtil.logError(TAG, "isParentAnswerYearsLessThan(): Error - Invalid parentQuestionAnswer='" + parentAnswerExpression + "' - returning true");
            return true;
        }

        //Parse out Years value
        Integer yearsLessThan = JavaUtil.tryParseInt(parentAnswerExpression.substring("Years<".length()));
        if (yearsLessThan == null) {
            LogUtil.logError(TAG, "isParentAnswerYearsLessThan(): Error - Invalid parentQuestionAnswer value - could not parse 2nd part of '" + parentAnswerExpression + "' to an int - returning true");
            return true;
        }

        if (parentAnswerDate.compareTo(compareDate) > 0) {
            LogUtil.logWarning(TAG, "isParentAnswerYearsLessThan(): Warning - parentAnswerDate is greater than secondDate - parentAnswerDate=" + DateFormat.getDateTimeInstance().format(parentAnswerDate) + ", secondDate=" + DateFormat.getDateTimeInstance().format(compareDate));
        }

        //365 days in milliseconds
        int approximateYears = (int) (DateTimeUtil.timeDifference(compareDate, parentAnswerDate) / 31536000000L);
        return approximateYears < yearsLessThan;
    }

    private boolean shouldHideUnlessPracticeHasActiveQuestLabOrderInterface(String questionName, String groupName) {
        //Returns true if this question/group combination should be hidden unless the Practice has an active Quest Lab Order Interface set up
        return groupName.equals(GroupUtil.getFinancialGroupName())
                && (questionName.equals("primary insured") || questionName.equals("2nd primary insured"));
    }

    private boolean isComboParentAnswered(Question question, String parentAnswer, String comboSelection) {
        boolean parentIsAnswered;
        //Is any selection other than an empty one expected?
        if (parentAnswer != null && parentAnswer.equals("[ANY]")) {
            parentIsAnswered = !(TextUtils.isEmpty(comboSelection) || comboSelection.equals("Select") || comboSelection.equals("Please Select") || comboSelection.equals("None") ||
                    comboSelection.equals("Select") || comboSelection.equals("Please Select") || comboSelection.equals("None"));
        } else if (parentAnswer != null && parentAnswer.startsWith("contains:")) {
            // "contains:X" accepts selections containing X.
            parentIsAnswered = !TextUtils.isEmpty(comboSelection) && comboSelection.contains(parentAnswer.substring("contains:".length()));
        } else {
            parentIsAnswered = false;
            // Otherwise the expected text is a comma list matched exactly; symbolic options are
            // first turned into their key, so "~Yes:Y,No:N" with "No" selected matches "N".
            boolean usesSymbolicOptions = question.comboOptions.startsWith("~");
            //Normal combo value logic
            if (parentAnswer != null) {
                String[] answerOptions = parentAnswer.split(",");
                if (usesSymbolicOptions) {
                    comboSelection = getKeyFromComboOptionsForSelection(comboSelection, question);
                }

                for (String answerOption : answerOptions) {
                    if (answerOption.equals(comboSelection)) {
                        parentIsAnswered = true;
                        break;
                    }
                }
            }
        }

        return parentIsAnswered;
    }

    private String getKeyFromComboOptionsForSelection(String selection, Question question) {
        //If question uses Symbolic options, return the key for the selected value
        String key = null;

        // Empty selections and questions without "~" options are returned unchanged.
        if (TextUtils.isEmpty(selection)) {
            LogUtil.logError(TAG, "getKeyFromComboOptionsForSelection(): Error - selectedValue is empty - selectedValue='" + selection + "'");
            return selection;
        }

        if (question == null || TextUtils.isEmpty(question.comboOptions) || !question.comboOptions.startsWith("~")) {
            LogUtil.logError(TAG, "getKeyFromComboOptionsForSelection(): Error - Invalid question for this method - question=" + question + " - returning selectedValue");
            return selection;
        }

        //Walk the available options to find the key/text value
        String[] options = question.comboOptions.substring(1).split(","); //Remove the leading "~"
        for (String option : options) {
            // Each option is "text:key" or just "text"; an option made only of colons splits into
            // no parts and is skipped.
            String[] parts = option.split(":");
            if (parts.length == 0) {
                LogUtil.logWarning(TAG, "getKeyFromComboOptionsForSelection(): Warning - Invalid option='" + option + "' - skipped");
                continue;
            }

            if (parts[0].equals(selection)) {
                if (parts.length > 1) {
                    key = parts[1];
                } else {
                    key = parts[0];
                }
                break;
            }
        }

        if (key == null) {
            LogUtil.logWarning(TAG, "getKeyFromComboOptionsForSelection(): Warning - selectedValue not found in comboOptions so key could not be determined - selectedValue='" + selection + "'" + ", questionName='" + question.questionName + "', group='" + question.questionGroupObj.groupName + "' - returning selectedValue");
            // A selection not found among the options is returned unchanged, so matching falls
            // back to the displayed text.
            return selection;
        }

        return key;
    }

    // Decides from the parent's on-screen control alone, used by arrange passes, by saving and by
    // the missing-answer check.
    private boolean isParentControlAnswered(Question parentQuestion, String parentAnswer, Question question) {
        boolean parentIsAnswered = false;

        List<Object> controls = getControlsForQuestion(parentQuestion);
        if (controls.size() == 0) {
            if (parentQuestion.questionName.startsWith("section:")) {
                // Section parents without controls are treated as unanswered without reporting an
                // error.
                return false;
            }
            String message = String.format("ERROR : could not find the control for parent question '%s' of question '%s'", parentQuestion.questionName, question.questionName);
            _errorHandler.handleError(message, null, TAG, "isParentControlAnswered()");
            return false;
        }

        Object control = controls.get(0);

        // A hidden parent only shows children whose style is exactly "showIfNoParent".
        if (!isControlVisible(control)) {
            //Parent is hidden - only show this question if it asks for that
            return question.style.equals("showIfNoParent");
        }

        // A NumberPicker above 0 counts, and none of the type branches below override it.
        if (control instanceof NumberPicker && ((NumberPicker) control).getValue() > 0) {
            parentIsAnswered = true;
        }

        if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestionAnswerLogic]")) {
            parentIsAnswered = isParentAnsweredCustomLogic(control, parentQuestion);
        } else {
            // Date pickers count when they show any text.
            if (control instanceof DateTimeTextPicker) {
                DateTimeTextPicker picker = (DateTimeTextPicker) control;
                String text = picker.getText().toString();

                if (!TextUtils.isEmpty(text)) {
                    parentIsAnswered = true;
                }
            } else if (control instanceof Spinner) {
                Spinner combo = (Spinner) control;

                // A spinner counts when its selection appears inside the expected text, so "Yes"
                // matches "Yes,Maybe".
                String selection = UIHelper.getSpinnerValue(combo);
                if (!TextUtils.isEmpty(selection) && parentAnswer != null && parentAnswer.contains(selection)) {
                    parentIsAnswered = true;
                }
            } else if (control instanceof SegmentedControl) {
                SegmentedControl segmented = (SegmentedControl) control;
                Boolean value = segmented.getValue();
                // A segmented control counts when its value equals the expected text read as a
                // boolean.
                if (value != null && value == Bool.booleanFromString(parentAnswer)) {
                    parentIsAnswered = true;
                }
            } else if (control instanceof EditText) {
                EditText edit = (EditText) control;
                String text = edit.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    parentIsAnswered = true;
                }
            } else if (control instanceof MultiSelectHelper) {
                MultiSelectHelper ms = (MultiSelectHelper) control;
                parentIsAnswered = ms.isSelected(parentAnswer);
            }
        }

        // When nothing else matched, a parent whose default equals the expected answer counts,
        // except for date pickers.
        if (!parentIsAnswered && !(control instanceof DateTimeTextPicker) && parentQuestion.defaultValue != null && parentQuestion.defaultValue.equals(question.parentQuestionAnswer)) {
            parentIsAnswered = true;
        }

        return parentIsAnswered;
    }

    public Object getControlForQuestionName(String questionName, String groupName) {
        // Returns the first match or null; with several controls for one question, which comes
        // first depends on the HashMap order.
        return Util.getFirstOrNull(getControlsForQuestionName(questionName, groupName));
    }

    private List<Object> getControlsForQuestionName(String questionName, String groupName) {
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);

        return getControlsForQuestion(question);
    }

    private List<Object> getControlsForQuestion(Question question) {
        // A linear scan comparing Question objects by identity; a null question matches no entry
        // as long as none was registered with null.
        List<Object> controls = new ArrayList<>();
        for (Object control : _controlQuestions.keySet()) {
            if (question == _controlQuestions.get(control)) {
                controls.add(control);
            }
        }
        return controls;
    }

    private boolean isControlVisible(Object control) {
        // MultiSelectHelper tracks its own visibility; any other object counts as hidden.
        if (control instanceof View) {
            View tempControl = (View) control;
            return tempControl.getVisibility() == View.VISIBLE;
        } else if (control instanceof MultiSelectHelper) {
            MultiSelectHelper multi = (MultiSelectHelper) control;
            return multi.isVisible();
        }

        return false;
    }

    // Finishes the current line: stretches the first-column control, pushes the line's controls
    // below the captions, bottom-aligns captions, and raises currentRowHeight by caption height,
    // buffer, control height and line gap.
    private void advanceToNextLine(LineValues values, List<View> printedControls,
                                   List<TextView> printedLabels, View lastControl, List<View> printedControls2,
                                   Float controlYBuffer, boolean arrangeOnly) {

        if (controlYBuffer == null) {
            controlYBuffer = 0f;
        }

        // The stretched control gains the leftover width and the views after it move right by the
        // same amount: at _maxWidth 600 with x at 450 both shift by 150.
        if (lastControl != null) {
            Frame controlLocation = UIHelper.getFrameInDip(lastControl);
            float extraSpace = _maxWidth - values.x;
            UIHelper.setFrameInDip(controlLocation.x, controlLocation.y, controlLocation.width + extraSpace, controlLocation.height, lastControl);

            //Shift the other views of the row to the right by the same amount
            for (View view : printedControls2) {
                Frame f = UIHelper.getFrameInDip(view);
                UIHelper.setFrameInDip(f.x + extraSpace, f.y, f.width, f.height, view);
            }
        }

        // With a 17 dip caption and buffer 3, controls move down 20, a 14 dip caption moves down
        // 3, and the row grows by 20 before the control height is added.
        if (values.labelSize > 0) {
            //Push down the control on the previous line down to match the baseline
            for (View control : printedControls) {
                UIHelper.setLayoutYinDip(control, UIHelper.getLayoutYInDip(control) + values.labelSize + controlYBuffer);
            }

            //Properly center the text for the labels
            for (TextView textView : printedLabels) {
                float newY = UIHelper.getLayoutYInDip(textView);
                float height = UIHelper.getLayoutHeightInDip(textView);
                UIHelper.setLayoutYinDip(textView, newY + (values.labelSize - height));
            }

            //Increase the y value for the next row
            values.currentRowHeight += values.labelSize + controlYBuffer;
        }

        //Increase the y value for the next row
        values.currentRowHeight += values.controlHeight + _spaceBetweenLines;
        values.x = 0;
        values.column = 1;
        // After a photo, the next line starts at the photo's right edge and column 1 plus the
        // photo count, unless that edge is within 50 dip of the right side.
        if (values.hadDoubleRow > 0) {
            if (values.doubleRowWidth < _maxWidth - 50) {
                values.column = (1 + values.hadDoubleRow);
                values.x = values.doubleRowWidth;
            }
            values.hadDoubleRow = 0;
            values.doubleRowWidth = 0;
        }

        values.labelSize = 0;
        // The next line starts with a 21 dip minimum height.
        values.controlHeight = 21f;

        // printedControls2 is left for the caller, since the first-column logic needs it across
        // lines.
        printedControls.clear();
        printedLabels.clear();
    }

    // Summary version of advanceToNextLine: after a photo the next line always starts beside it,
    // whatever the width left.
    private void advanceToNextLineInSummary(LineValues values, List<View> printedControls,
                                            List<TextView> printedLabels, View lastControl, List<View> printedControls2,
                                            Float controlYBuffer) {

        if (controlYBuffer == null) {
            controlYBuffer = 0f;
        }

        if (lastControl != null) {
            Frame controlLocation = UIHelper.getFrameInDip(lastControl);
            float extraSpace = _maxWidth - values.x;
            UIHelper.setFrameInDip(controlLocation.x, controlLocation.y, controlLocation.width + extraSpace, controlLocation.height, lastControl);

            //Shift the other views of the row to the right by the same amount
            for (View view : printedControls2) {
                Frame f = UIHelper.getFrameInDip(view);
                UIHelper.setFrameInDip(f.x + extraSpace, f.y, f.width, f.height, view);
            }
        }

        if (values.labelSize > 0) {
            //Push down the control on the previous line down to match the baseline
            for (View control : printedControls) {
                UIHelper.setLayoutYinDip(control, UIHelper.getLayoutYInDip(control) + values.labelSize + controlYBuffer);
            }

            //Properly center the text for the labels
            for (TextView textView : printedLabels) {
                float newY = UIHelper.getLayoutYInDip(textView);
                float height = UIHelper.getLayoutHeightInDip(textView);
                UIHelper.setLayoutYinDip(textView, newY + (values.labelSize - height));
            }

            //Increase the y value for the next row
            values.currentRowHeight += values.labelSize + controlYBuffer;
        }

        //Increase the y value for the next row
        values.currentRowHeight += values.controlHeight + _spaceBetweenLines;
        values.x = 0;
        values.column = 1;
        if (values.hadDoubleRow > 0) {
            values.column = (1 + values.hadDoubleRow);
            values.x = values.doubleRowWidth;
            values.doubleRowWidth = 0;
        }
        values.hadDoubleRow = 0;

        values.labelSize = 0;
        values.controlHeight = 21f;

        printedControls.clear();
        printedLabels.clear();
    }

    ///
    /// DATA MANAGEMENT METHODS
    ///
    public Question getQuestionForControl(View control) {
        // Returns the question registered for a control, or null for controls this helper did not
        // create.
        return _controlQuestions.get(control);
    }

    public void loadQuestionGroupsData(AnswerGroup answerGroup) {
        //Clear the previous list
        _answers.clear();

        //Load each question group
        for (String groupName : _questionGroupViews.keySet()) {
            List<Answer> answers = loadQuestionGroupData(groupName, answerGroup, null);
            _answers.addAll(answers);
        }
    }

    public List<Answer> loadQuestionGroupData(String groupName, AnswerGroup answerGroup, AnswerGroup answers) {
        // With answers supplied and no name, the group name comes from the answers' question
        // group.
        if (answers != null && TextUtils.isEmpty(groupName)) {
            groupName = answers.questionGroupObj.groupName;
        }

        QuestionGroup qGroup = QuestionUtility.getQuestionGroup(groupName);
        if (qGroup == null) {
            LogUtil.logError(TAG, "loadQuestionGroupData(): Error - questionGroup " + groupName + " does not exist - no data will be loaded for this group.");
            return null;
        }

        // Client-level groups default to the current client's answer group as parent.
        if (answerGroup == null && Bool.isTrue(qGroup.isClientLevel) && App.CurrentClient != null) {
            answerGroup = App.CurrentClient.userObj;
        }

        if (answers == null) {
            answers = QuestionUtility.getAnswerGroup(groupName, answerGroup);
        }

        // No stored answer group means nothing to load, returned as an empty list.
        if (answers == null) {
            return new ArrayList<>();
        }

        LogUtil.logInformation(TAG, "loadQuestionGroupData(): Loading " + groupName + " " + answers.uniqueID + " with " + answers.answers.size() + " answers");
        // Listeners ignore changes while answers are pushed into controls; finally clears the flag
        // even when loading throws.
        _isLoading = true;

        try {
            if (!answers.answers.isEmpty()) {
                //Load existing Answers
                boolean isLabelOnly = true;
                // Each answer is loaded separately, so one bad answer is reported and the rest
                // still load.
                for (Answer answer : answers.answers) {
                    try {
                        Question question = answer.questionObj;
                        if (question == null) {
                            LogUtil.logError(TAG, "loadQuestionGroupData(): ERROR : could not find question for AnswerID=" + answer.uniqueID + ", comment='" + answer.getComment() + "', combo=" + answer.getComboSelection() + ", number=" + answer.getNumber() + ", yesNo=" + answer.getYesNo() + ", createdDate=" + answer.createdDate + ", dateTime=" + answer.getDateTime() + ", AnswerGroupID=" + answer.answerGroup + ", GroupName='" + groupName + "'");
                            continue;
                        }

                        // A group whose answers are all label questions without foreign questions
                        // loads its foreign questions from each label's style below.
                        if (!Bool.isTrue(question.isLabel) || !TextUtils.isEmpty(question.style) && question.style.contains("foreignQuestions:")) {
                            isLabelOnly = false;
                        }

                        loadQuestionData(question, answer);
                    } catch (Exception ex) {
                        _errorHandler.handleError(String.format(Locale.US,
                                "ERROR : could not process answer %d - %s - %s", answer.uniqueID, answer.questionObj != null ? answer.questionObj.text : "none", answer.getComment() != null ? answer.getComment() : "no comment"), ex, TAG, "loadQuestionGroupData()");
                    }
                }

                if (isLabelOnly) {
                    for (Question question : qGroup.questions) {
                        if (question.style.contains("foreignQuestions:")) {
                            loadForeignQuestions(question);
                        }
                    }
                }
            } else {
                //No Answers to load - set Prefilled values for any Date-Time controls
                Collections.sort(qGroup.questions);
                // With no answers, date pickers backed by saveToLocation are filled from that
                // location.
                for (Question q : qGroup.questions) {
                    if (!Bool.isTrue(q.hideInEditMode) && !TextUtils.isEmpty(q.saveToLocation)) {
                        List<Object> controlList = getControlsForQuestion(q);
                        Object control = !controlList.isEmpty() ? controlList.get(0) : null;
                        if (control != null && Bool.isTrue(q.hasDateTime) && Bool.isNullOrFalse(q.hasTextBox)) {
                            Date dateTime = (Date) QuestionUtility.getObjectAtLocation(q.saveToLocation);
                            if (dateTime != null) {
                                DateTimeTextPicker textBox = (DateTimeTextPicker) control;
                                textBox.setDateTime(dateTime);
                            }

                        }
                    }
                }
            }
        } finally {
            _isLoading = false;
        }

        return answers.answers;
    }

    private void loadForeignQuestions(Question question) {
        // The style reads "foreignQuestions:Group->Name:Group2->Name2"; each part other than the
        // marker names a group and question, and the limit -1 keeps empty trailing parts.
        String[] elements = question.style.split(":");
        for (String element : elements) {
            if (element.equals("foreignQuestions")) {
                continue;
            }

            //Split the Question ID
            String[] parts = element.split("->", -1);
            String questionGroup = parts[0];
            String questionName = parts[1];

            //Load question data
            Question foreignQuestion = QuestionUtility.getQuestionByName(questionName, questionGroup);
            // Foreign answers are looked up with a null answer group and only loaded when found.
            Answer aa = QuestionUtility.getAnswerForQuestion(foreignQuestion, null);

            if (aa != null) {
                loadQuestionData(foreignQuestion, aa);
            }
        }
    }

    private void loadQuestionData(Question question, Answer answer) {
        // Loads one answer into the question's first control; the order of checks sets precedence,
        // so a date question with a text box is loaded as text.
        List<Object> controls = getControlsForQuestion(question);
        if (controls.isEmpty()) {
            //This may not be considered an error.  It is valid for GridView pages.
            LogUtil.logDebug(TAG, "loadQuestionData(): Control not found for Answer - skipped - AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answer.answerGroup + ", questionName=" + question.questionName);
            return;
        }
        Object control = controls.get(0);

        if (Bool.isTrue(question.hasPhoto)) {
            final String url = QuestionUtility.getImageURLForAnswer(answer);
            ImageButton button = (ImageButton) control;

            // An answer with a comment but no image URL shows the no-thumbnail image.
            if (!TextUtils.isEmpty(answer.getComment()) && TextUtils.isEmpty(url)) {
                //Comment set but no image URL - show no thumbnail image
                button.setImageResource(R.drawable.nothumbnail);
            } else {
                String filename = URLHelper.getFilenameFromURL(url);
                int width;
                int height;

                //Determine image width and height
                ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                // Images are requested at the button's layout size, or 100 by 100 when it has no
                // layout parameters.
                width = layoutParams == null ? 100 : layoutParams.width;
                height = layoutParams == null ? 100 : layoutParams.height;

                //Set image
                File photoFile = FileUtil.getFileByFilename(filename);
                RequestBuilder<Bitmap> requestBuilder = Glide.with(
                        button.getContext())
                        .asBitmap()
                        .load(photoFile)
                        .override(width, height);
                // Using the file's modification time as the Glide signature makes a replaced photo
                // load again instead of coming from cache.
                requestBuilder.signature(new ObjectKey(photoFile.lastModified())).into(button);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else if (Bool.isTrue(question.isLabel)) {
            TextView label = (TextView) control;
            label.setText(QuestionUtility.getTextForQuestion(answer));

        } else if (Bool.isTrue(question.hasTextBox)) {
            if (Util.getValueOrDefault(question.textRowCount) > 1) {
                TextView textView = (TextView) control;
                textView.setText(answer.getComment());

                // For multi-line boxes, a saveToLocation value replaces the comment just set.
                if (!TextUtils.isEmpty(question.saveToLocation)) {
                    String location = question.saveToLocation;
                    Object value = QuestionUtility.getObjectAtLocation(location);
                    textView.setText((String) value);
                }

            } else {
                TextView textBox = (TextView) control;
                // A saveToLocation value takes priority over the answer for single-line boxes,
                // formatted as a short date when the question has a date.
                if (!TextUtils.isEmpty(question.saveToLocation)) {
                    String location = question.saveToLocation;
                    Object value = QuestionUtility.getObjectAtLocation(location);
                    if (value != null) {
                        if (Bool.isTrue(question.numberResponse)) {
                            textBox.setText(value.toString());
                        } else if (Bool.isTrue(question.hasDateTime)) {
                            textBox.setText(DateTimeUtil.toShortDateString((Date) value));
                        } else {
                            textBox.setText(value.toString());
                        }
                    }
                } else {
                    if (Bool.isTrue(question.numberResponse)) {
                        // Number answers prefer the double value, then the integer; a question
                        // name containing "$" gets a "$" prefix, which saving strips again.
                        String newValue = answer.getDoubleNumber() != null ? JavaUtil.formatDoubleAsString(answer.getDoubleNumber()) : answer.getNumber() != null ? answer.getNumber().toString() : null;
                        textBox.setText(newValue);
                        //Add $
                        if (textBox.getText() != null && textBox.getText().length() >= 1 &&
                                question.questionName.contains("$")) {
                            String newString = String.format("$%s", textBox.getText());
                            textBox.setText(newString);
                        }
                    } else if (Bool.isTrue(question.hasDateTime) && answer.getDateTime() != null) {
                        textBox.setText(DateTimeUtil.toShortDateString(answer.getDateTime()));
                    } else {
                        textBox.setText(answer.getComment());
                    }
                }

                if (!TextUtils.isEmpty(question.defaultValue)) {
                    // The default value becomes a hint for loaded boxes rather than text.
                    textBox.setHint(question.defaultValue);
                }

                //Mask secure text (or partial secure text if > 4 characters)
                int len = textBox.getText().length();
                // "secure" masks every character; "secureFour" keeps the last four for lengths 5
                // to 29: "123456789" shows "*****6789"; saving skips text containing "*".
                if (question.style.equals("secure") && len > 0) {
                    String mask = "********************************************************************************************";
                    mask = mask.substring(0, len);
                    textBox.setText(mask);
                } else if (question.style.equals("secureFour") && len > 4 && len < 30) {
                    String mask = "********************************************************************************************";
                    mask = mask.substring(0, len - 4) + textBox.getText().subSequence(len - 4, len);
                    textBox.setText(mask);
                }
            }
        } else if (Bool.isTrue(question.numberStepper)) {
            NumberStepper stepper = (NumberStepper) control;
            Integer value = answer.getNumber();
            if (!TextUtils.isEmpty(question.saveToLocation)) {
                String location = question.saveToLocation;
                value = (Integer) QuestionUtility.getObjectAtLocation(location);
            }
            // Steppers fall back to stepperCurrent when neither location nor answer has a number.
            stepper.setCurrentValue(value != null ? value : Util.getValueOrDefault(question.stepperCurrent));
        } else if (Bool.isTrue(question.hasDateTime)) {
            DateTimeTextPicker textBox = (DateTimeTextPicker) control;
            Date value = answer.getDateTime();
            if (!TextUtils.isEmpty(question.saveToLocation)) {
                String location = question.saveToLocation;
                value = (Date) QuestionUtility.getObjectAtLocation(location);
            }
            // Date pickers are only set when a date exists.
            if (value != null) {
                textBox.setDateTime(value);
            }

        } else if (Bool.isTrue(question.hasCombo)) {
            String optionKey = answer.getComboSelection();
            if (!TextUtils.isEmpty(question.saveToLocation)) {
                String location = question.saveToLocation;
                optionKey = (String) QuestionUtility.getObjectAtLocation(location);
            }

            if (shouldQuestionUseAutoCompleteTextView(question)) {
                AutoCompleteTextView optionValue = (AutoCompleteTextView) control;
                optionValue.setText(optionKey);
            } else {
                MWSpinner optionValue = (MWSpinner) control;
                // Spinners fall back to the question's default when there is no selection; the
                // auto-complete field gets the text as is, even when null.
                String value = optionKey == null ? question.defaultValue : optionKey;
                UIHelper.setComboValue(optionValue, value);
            }
        } else if (Bool.isTrue(question.hasYesNo)) {
            Boolean value = answer.getYesNo();
            if (!TextUtils.isEmpty(question.saveToLocation)) {
                String location = question.saveToLocation;
                value = (Boolean) QuestionUtility.getObjectAtLocation(location);
            }

            SegmentedControl segmented = (SegmentedControl) control;
            // The stored value, or the default when none, is written as text to the segmented
            // control.
            UIHelper.setSegmentedValue(segmented, value != null ? value.toString() : question.defaultValue);

            // A comment box is configured only for answered questions and filled with the answer's
            // comment when Yes.
            if (value != null && Bool.isTrue(question.hasCommentBox)) {
                //Add Comment Field if necessary
                configureYesNo(segmented, question, false);

                if (Bool.isTrue(value) && _yesNoComments.containsKey(control)) {
                    TextView textView = _yesNoComments.get(control);
                    if (textView == null) {
                        throw new MEHRException("_yesNoComments does not contain commentField for control=" + control);
                    }

                    textView.setText(answer.getComment());
                }
            }

        } else if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeBasic.getId()) {
            MultiSelectHelper multi = (MultiSelectHelper) control;
            multi.setSelections(answer.getComboSelection());

        } else if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetails.getId() ||
                Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsFamily.getId() ||
                Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsSimple.getId()) {
            MultiSelectDetail multi = (MultiSelectDetail) control;
            AnswerGroup asgn = answer.answerGroupObj;
            // Symptom detail controls load from the answer's own answer group.
            multi.loadData(asgn);
        }

        //Load Foreign Questions
        if (!TextUtils.isEmpty(question.style)) {
            if (question.style.contains("foreignQuestions:")) {
                loadForeignQuestions(question);
            }
        }
    }

    ///
    /// Styling Methods
    ///
    public void triggerRearrange() {
        // Same as triggerRearrange(false), so controls are arranged as editable unless the group
        // itself is signed off.
        triggerRearrange(false);
    }

    public void triggerRearrange(boolean isDisplayOnly) {
        //Before the rearrange to prevent issues, clear the focus from anything
        Context context = _inView.getContext();

        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;

            Log.d(TAG, "triggerRearrange(): Clearing focus.");
            activity.getWindow().getDecorView().findViewById(android.R.id.content).clearFocus();
        }

        //Do the rearrange
        createGroups(new ArrayList<>(_questionGroupViews.keySet()), _inView, true, isDisplayOnly, _parentAnswerGroup, _maxWidth, null);

        // The scroll is posted so it runs after layout; App.LastQuestion is cleared only once a
        // view with that tag is found.
        if (Util.isMainThread()) {
            //Scroll to the last question the user was on (from previously viewed layout)
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (App.LastQuestion != null) {
                            View view = _inView.findViewWithTag(App.LastQuestion);
                            if (view != null) {
                                UIHelper.scrollToView(view);
                                App.LastQuestion = null;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.logException(TAG, "triggerRearrange(): ERROR - " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    public void normalizeQuestionGroupsData() {
        // Trims the e-mail text of the basic group and, with a current client, of the FOB group.
        for (String groupName : _questionGroupViews.keySet()) {
            normalizeQuestionGroupData(groupName);
        }
    }

    private void normalizeQuestionGroupData(String groupName) {
        String basicGroup = GroupUtil.getBasicGroupName();
        String fobGroup = App.CurrentClient != null ? GroupUtil.getFOBGroupName() : null;

        if (groupName.equals(basicGroup)) {
            normalizeEmailAddressInControlForQuestionName("email", groupName);
        } else if (groupName.equals(fobGroup)) {
            normalizeEmailAddressInControlForQuestionName("FOB email", groupName);
        }
    }

    private void normalizeEmailAddressInControlForQuestionName(String questionName, String groupName) {
        // A missing control is logged and the text is left unchanged.
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);
        List<Object> controls = getControlsForQuestion(question);

        if (controls.size() == 0) {
            LogUtil.logError(TAG, "normalizeEmailAddressInControlForQuestionName(): ERROR - could not find control for question '" + questionName + "'");
            return;
        }

        TextView control = (TextView) controls.get(0);
        String email = control.getText().toString();
        email = JavaUtil.trim(email);
        control.setText(email);
    }

    public boolean isQuestionGroupsDataValid() {
        // Stops at the first invalid group, which has already reported its error through the error
        // handler.
        for (String groupName : _questionGroupViews.keySet()) {
            if (!isQuestionGroupDataValid(groupName)) {
                return false;
            }
        }
        return true;
    }

    private boolean isQuestionGroupDataValid(String groupName) {
        // Only the basic group's "email" and the FOB group's "FOB email" are checked; other groups
        // always pass.
        String basicGroupName = GroupUtil.getBasicGroupName();
        String fobGroupName = App.CurrentClient != null ? GroupUtil.getFOBGroupName() : null;

        if (groupName.equals(basicGroupName)) {
            //Validate Basic Demographics
            //---------------------------

            //Validate e-mail address
            String validationError = validateEmailAddressInControlForQuestionName("email", groupName);
            if (validationError != null) {
                _errorHandler.handleError("Your email address is not valid.\n" + validationError, null, TAG, "isQuestionGroupDataValid()");
                return false;
            }

        } else if (groupName.equals(fobGroupName)) {
            //Validate FOB Contact Demographics
            //---------------------------------

            //Validate e-mail address
            String validationError = validateEmailAddressInControlForQuestionName("FOB email", groupName);
            if (validationError != null) {
                _errorHandler.handleError("FOB's email address is not valid.\n" + validationError, null, TAG, "isQuestionGroupDataValid()");
                return false;
            }
        }

        return true;
    }

    private String validateEmailAddressInControlForQuestionName(String questionName, String groupName) {
        // Returns the validation error or null; a missing control counts as valid, and the field's
        // error is cleared when the address passes or is empty.
        String validationError = null;
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);
        List<Object> controls = getControlsForQuestion(question);

        if (controls.size() == 0) {
            LogUtil.logError(TAG, "validateEmailAddressInControlForQuestionName(): ERROR - could not find control for question '" + questionName + "'");
            return null;
        } else if (controls.size() > 1) {
            LogUtil.logWarning(TAG, "validateEmailAddressInControlForQuestionName(): Warning - found " + controls.size() + " controls for question '" + questionName + "' - only one expected - using 1st");
        }

        TextView control = (TextView) controls.get(0);
        String email = control.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            validationError = EmailUtil.validateEmailAddress(email, false);
        }
        control.setError(validationError);

        return validationError;
    }

    ///
    /// Save Methods
    ///
    public void saveQuestionGroupsData(AnswerGroup answerGroup) {
        // Rebuilds _answers from every built group, so getMissingRequiredAnswers sees the values
        // just saved.
        _answers.clear();
        for (String groupName : _questionGroupViews.keySet()) {
            //Save QuestionGroup into the database
            List<Answer> answers = saveQuestionGroupData(groupName, answerGroup, null, false);

            //Add answers to the list
            _answers.addAll(answers);
        }
    }

    public List<Answer> saveQuestionGroupData(String groupName, AnswerGroup client, AnswerGroup answerGroup) {
        // Saves with isSilent false, which skips questions shown only in new mode.
        return saveQuestionGroupData(groupName, client, answerGroup, false);
    }

    private List<Answer> saveQuestionGroupData(String groupName, AnswerGroup client, AnswerGroup answerGroup, boolean isSilent) {
        if (TextUtils.isEmpty(groupName) && answerGroup != null) {
            groupName = answerGroup.questionGroupObj.groupName;
        }

        QuestionGroup qGroup = QuestionUtility.getQuestionGroup(groupName);

        // Client-level groups default to the current client's answer group as parent, as on load.
        if (client == null) {
            if (qGroup != null) {
                if (Bool.isTrue(qGroup.isClientLevel) && App.CurrentClient != null) {
                    client = App.CurrentClient.userObj;
                }
            }
        }

        if (answerGroup == null) {
            // A missing answer group is fetched or created, so saving always has a group to fill.
            answerGroup = QuestionUtility.getOrCreateAnswerGroup(groupName, client);
        }

        if (DataLayerHelper.isNew(answerGroup)) {
            LogUtil.logInformation(TAG, "saveQuestionGroupData(): Saving New " + groupName + " - existing answer count " + answerGroup.answers.size());
        } else {
            LogUtil.logInformation(TAG, "saveQuestionGroupData(): Saving " + groupName + " - existing answer count " + answerGroup.answers.size());
        }

        List<Question> questions = answerGroup.questionGroupObj.questions;
        // Sorts the group's own question list in place, then expands it with foreign questions as
        // layout does.
        Collections.sort(questions);

        //Move foreign questions into the expanded question list
        List<Question> foreignQuestions = new ArrayList<>();
        List<Question> expandedQuestions = new ArrayList<>();
        createExpandedQuestionListAndForeignQuestionList(questions, expandedQuestions, foreignQuestions);

        Question question;
        Question parentQuestionObj;
        //Foreign questions keep the result of the previous question
        boolean parentIsAnswered = false;
        for (int i = 0; i < expandedQuestions.size(); i++) {
            question = expandedQuestions.get(i);

            boolean usingForeignQuestions = question.style != null && question.style.contains("foreignQuestions:");

            //Skip questions that have nothing to save
            if (Bool.isTrue(question.isSpacer) || Bool.isTrue(question.hideInEditMode) || Bool.isTrue(question.isButton) || (Bool.isTrue(question.isLabel) && !usingForeignQuestions) || Bool.isTrue(question.hasPhoto) || !isSilent && Bool.isTrue(question.onlyNewMode)) {
                continue;
            } else if (!question.visibleToClient) {
                continue;
            } else if ((App.IsMLC && (question.style != null && !question.style.contains("MLCOnly") && (question.style.contains("MMOnly") || question.style.contains("MDOnly") || question.style.contains("MHOnly")))) ||
                    (App.IsMDoula && (question.style != null && !question.style.contains("MDOnly") && (question.style.contains("MMOnly") || question.style.contains("MLCOnly") || question.style.contains("MHOnly")))) ||
                    (App.IsMaia && (question.style != null && !question.style.contains("MMOnly") && (question.style.contains("MLCOnly") || question.style.contains("MDOnly") || question.style.contains("MHOnly")))) ||
                    (App.IsMHealthCare && (question.style != null && !question.style.contains("MHOnly") && (question.style.contains("MLCOnly") || question.style.contains("MDOnly") || question.style.contains("MMOnly")))) ||
                    (App.HideState && question.questionName.equals("state"))) {
                // Same app-variant and state filter as layout, with null styles allowed.
                continue;
            }
            List<Object> controls = getControlsForQuestion(question);
            if (controls.size() > 0) {
                //Check parent value
                Object control = controls.get(0);

                parentQuestionObj = question.parentQuestionObj;

                //Check if this question is a foreign question
                boolean isForeign = false;
                for (Question q : foreignQuestions) {
                    if (q == question) {
                        //A foreign question uses the question before it as its parent
                        parentQuestionObj = expandedQuestions.get(i - 1);
                        isForeign = true;
                        break;
                    }
                }

                if (!isForeign) {
                    parentIsAnswered = true;
                    if (parentQuestionObj != null) {
                        // Both parents must be answered, checked from the on-screen controls for
                        // parents in the same group.
                        parentIsAnswered = isParentOrExternalParentAnswered(parentQuestionObj, question.parentQuestionAnswer, question, answerGroup);
                        //Evaluate secondary question groups
                        if (parentIsAnswered && question.parentQuestion2Obj != null) {
                            parentIsAnswered = isParentOrExternalParentAnswered(question.parentQuestion2Obj, question.parentQuestion2Answer, question, answerGroup);
                        }
                    }
                }

                Answer oldAnswer = QuestionUtility.getAnswerForQuestion(question, answerGroup);
                if (!parentIsAnswered) {
                    //Delete Answer if there is one and the parent is no longer answered
                    if (oldAnswer != null && !usingForeignQuestions) {
                        // A question whose parent is no longer answered loses its stored answer,
                        // unless it hosts foreign questions.
                        ManagedObjectUtil.deleteAnswer(oldAnswer);
                    }
                    continue;
                }

                //Set the variables for a new answer
                String comment = oldAnswer != null ? oldAnswer.getComment() : null;
                String combo = null;
                Integer number = oldAnswer != null ? oldAnswer.getNumber() : null;
                Double doubleNumber = oldAnswer != null ? oldAnswer.getDoubleNumber() : null;
                Boolean yesNo = oldAnswer != null ? oldAnswer.getYesNo() : null;
                Date dateTime = oldAnswer != null ? oldAnswer.getDateTime() : null;
                Object value2 = dateTime;
                combo = oldAnswer != null ? oldAnswer.getComboSelection() : null;

                if (Bool.isTrue(question.hasTextBox)) {
                    String textBoxText = "";
                    TextView value = (TextView) control;
                    if (value != null && value.getText() != null) {
                        textBoxText = value.getText().toString();
                    }

                    //Check text box value
                    if (Util.getValueOrDefault(question.textRowCount) > 1) {
                        // Empty text becomes null so fields are cleared rather than stored as
                        // empty strings.
                        if (TextUtils.isEmpty(textBoxText)) {
                            textBoxText = null;
                        }
                    } else if (TextUtils.isEmpty(textBoxText)) {
                        textBoxText = null;
                    } else if ((question.style.equals("secure") || question.style.equals("secureFour")) && textBoxText.contains("*")) {
                        //Don't save asterisks
                        continue;
                    }

                    //Value to store at the question's save location
                    Object locationValue;

                    //Check for Number response
                    if (Bool.isTrue(question.numberResponse)) {
                        try {
                            //Trim "$" from numbers
                            if (textBoxText != null && textBoxText.contains("$")) {
                                // "$" is removed before parsing, matching the prefix added on
                                // load.
                                textBoxText = textBoxText.replace("$", "");
                            }

                            if (TextUtils.isEmpty(textBoxText)) {
                                locationValue = null;
                            } else if (question.style != null && question.style.contains("double")) {
                                doubleNumber = Double.parseDouble(textBoxText);
                                locationValue = doubleNumber;
                                number = null;
                            } else {
                                int answerValue;
                                if (question.questionName.equals("weeks gestation")) {
                                    double tmp = Double.parseDouble(textBoxText);
                                    answerValue = (int) Math.round(tmp);
                                } else {
                                    answerValue = Integer.parseInt(textBoxText);
                                }
                                number = answerValue;
                                locationValue = number;
                            }
                        } catch (NumberFormatException ex) {
                            LogUtil.logWarning(TAG, "saveQuestionGroupData(): Warning - Input value rejected for question '" + question.questionName + "' - " + ex.getMessage());
                            // Unparsable numbers keep the previous number.
                            locationValue = number;
                        }
                    } else if (Bool.isTrue(question.hasDateTime)) {
                        if (textBoxText == null) {
                            locationValue = null;
                        } else {
                            try {
                                // Dates in text boxes are parsed with the device's short date
                                // format; failures keep the old date.
                                DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(_inView.getContext());
                                Date date = shortDateFormat.parse(textBoxText);
                                locationValue = date;
                                value2 = date;
                            } catch (ParseException ex) {
                                LogUtil.logWarning(TAG, "saveQuestionGroupData(): Warning - Failed to parse date for question '" + question.questionName + "' - " + ex.getMessage());
                                locationValue = value2;
                            }
                        }
                    } else {
                        //Plain text field
                        String text = TextUtils.isEmpty(textBoxText) ? null : textBoxText;
                        comment = text;

                        //Format phone field values
                        if (question.style.equals("phone") && !TextUtils.isEmpty(comment)) {
                            String phone = JavaUtil.extractDigits(comment);
                            if (!TextUtils.isEmpty(phone)) {
                                if (phone.length() == 7) {
                                    String prefix = phone.substring(0, 3);
                                    String suffix = phone.substring(3);
                                    comment = String.format("%s-%s", prefix, suffix);
                                } else if (phone.length() == 10) {
                                    String part1 = phone.substring(0, 3);
                                    String part2 = phone.substring(3, 6);
                                    String part3 = phone.substring(6);
                                    comment = String.format("(%s) %s-%s", part1, part2, part3);
                                }
                            }
                        }

                        // The location receives the unformatted text, while the answer's comment
                        // gets the phone format.
                        locationValue = text;
                        number = null;
                    }

                    if (!TextUtils.isEmpty(question.saveToLocation)) {
                        String location = question.saveToLocation;
                        QuestionUtility.setObjectAtLocation(location, locationValue);
                    }

                    // A mismatch with the confirmation question's stored comment only logs a
                    // warning; the value is still saved.
                    if (!TextUtils.isEmpty(textBoxText) && !TextUtils.isEmpty(question.confirmQuestionName)) {
                        boolean passed = false;

                        //Verify answer against its confirmation question
                        for (Answer answer : answerGroup.answers) {
                            if (answer.questionObj.questionName.equals(question.confirmQuestionName) && textBoxText.equals(answer.getComment())) {
                                passed = true;
                                break;
                            }
                        }

                        if (!passed) {
                            LogUtil.logWarning(TAG, String.format("Warning - %s does not match it's confirmation",
                                    question.confirmQuestionName));
                        }
                    }
                } else if (Util.getValueOrDefault(question.numberStepper)) {
                    number = ((NumberStepper) control).getCurrentValue();
                    if (!TextUtils.isEmpty(question.saveToLocation)) {
                        String location = question.saveToLocation;
                        QuestionUtility.setObjectAtLocation(location, number);
                    }
                } else if (Bool.isTrue(question.hasDateTime)) {
                    DateTimeTextPicker textBox = (DateTimeTextPicker) control;

                    String text = textBox.getText().toString();
                    // "now" saves the current time; otherwise the picker's own date.
                    Date dateTime1 = !text.equals("now") ?
                            textBox.getDateTime() : new Date();

                    // adjust by 7 hours unless this is a Chat Settings date
                    String groupName2 = question.questionGroupObj.groupName;
                    boolean isChatSettings = groupName2.equals("Chat Settings");
                    // Texts of 6 to 9 characters add 7 hours unless the group is "Chat Settings":
                    // "3/4/21" is adjusted, "03/04/2021" is not.
                    if (!isChatSettings && dateTime1 != null && text.length() > 5
                            && text.length() < 10) {
                        dateTime1 = DateTimeUtil.addHours(dateTime1, 7);
                    }

                    value2 = dateTime1;

                    if (!TextUtils.isEmpty(question.saveToLocation)) {
                        String location = question.saveToLocation;
                        QuestionUtility.setObjectAtLocation(location, value2);
                    }
                } else if (Bool.isTrue(question.hasCombo)) {

                    if (shouldQuestionUseAutoCompleteTextView(question)) {
                        AutoCompleteTextView optionValue = (AutoCompleteTextView) control;
                        combo = optionValue.getText().toString();
                        if (TextUtils.isEmpty(combo)) {
                            combo = null;
                        }
                    } else {
                        MWSpinner combo3 = (MWSpinner) control;
                        // Combo values come from the auto-complete text, empty becoming null, or
                        // from UIHelper for spinners.
                        combo = UIHelper.getComboValue(combo3);
                    }

                    //Save raw combo value if necessary.
                    if (!TextUtils.isEmpty(question.saveToLocation)) {
                        String location = question.saveToLocation;
                        QuestionUtility.setObjectAtLocation(location, combo);
                    }
                } else if (Bool.isTrue(question.hasYesNo)) {
                    SegmentedControl segmented = (SegmentedControl) control;
                    yesNo = segmented.getValue();

                    //Add comment from Comment Field (if there is one)
                    String commentValue = null;
                    // The comment is only read when a Yes/No value exists and a box is registered;
                    // otherwise the comment is cleared.
                    if (yesNo != null && Bool.isTrue(question.hasCommentBox) && _yesNoComments.containsKey(control)) {
                        TextView commentField = _yesNoComments.get(control);
                        if (commentField != null) {
                            commentValue = commentField.getText().toString();
                        }
                        if (TextUtils.isEmpty(commentValue)) {
                            commentValue = null;
                        }
                    }
                    comment = commentValue;

                    if (!TextUtils.isEmpty(question.saveToLocation)) {
                        String location = question.saveToLocation;
                        QuestionUtility.setObjectAtLocation(location, yesNo);
                    }

                } else if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeBasic.getId()) {
                    MultiSelectHelper multi = (MultiSelectHelper) control;
                    combo = multi.getSelections();
                } else if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetails.getId() ||
                        Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsFamily.getId() ||
                        Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetailsSimple.getId()) {
                    //The details are saved by the MultiSelectDetail into the child answer group
                    combo = question.childAnswerGroup;
                    MultiSelectDetail multi = (MultiSelectDetail) control;
                    multi.saveData();
                }

                //Save the answer options
                if (oldAnswer != null) {
                    //Update object
                    if (comment == null && combo == null && number == null && doubleNumber == null && value2 == null && yesNo == null &&
                            oldAnswer.getThumbNailImage() == null && question.saveToLocation == null && !usingForeignQuestions) {
                        ManagedObjectUtil.deleteAnswer(oldAnswer);
                    } else {
                        // Only changed fields are written back.
                        if ((oldAnswer.getComboSelection() == null && combo != null) ||
                                (oldAnswer.getComboSelection() != null && !oldAnswer.getComboSelection().equals(combo))) {
                            oldAnswer.setComboSelection(combo);
                        }
                        if ((oldAnswer.getComment() == null && comment != null) ||
                                (oldAnswer.getComment() != null && !oldAnswer.getComment().equals(comment))) {
                            oldAnswer.setComment(comment);
                        }
                        if ((oldAnswer.getNumber() == null && number != null) ||
                                (oldAnswer.getNumber() != null && !oldAnswer.getNumber().equals(number))) {
                            oldAnswer.setNumber(number);
                        }
                        if ((oldAnswer.getDoubleNumber() == null && doubleNumber != null) ||
                                (oldAnswer.getDoubleNumber() != null && !oldAnswer.getDoubleNumber().equals(doubleNumber))) {
                            oldAnswer.setDoubleNumber(doubleNumber);
                        }
                        if ((oldAnswer.getDateTime() == null && value2 != null) ||
                                (oldAnswer.getDateTime() != null && !oldAnswer.getDateTime().equals(value2))) {
                            oldAnswer.setDateTime((Date) value2);
                        }
                        if ((oldAnswer.getYesNo() == null && yesNo != null) ||
                                (oldAnswer.getYesNo() != null && !oldAnswer.getYesNo().equals(yesNo))) {
                            oldAnswer.setYesNo(yesNo);
                        }
                    }

                } else {
                    //Create new object if there is anything to save
                    if (!isForeign && oldAnswer == null && (combo != null || comment != null || number != null || doubleNumber != null || value2 != null || yesNo != null)) {
                        Answer answer = QuestionUtility.createNewAnswer(question, answerGroup);
                        answer.setComboSelection(combo);
                        answer.setComment(comment);
                        answer.setNumber(number);
                        answer.setDoubleNumber(doubleNumber);
                        answer.setDateTime((Date) value2);
                        answer.setYesNo(yesNo);
                    }
                }
            } else {
                // A question without a control is logged and not saved.
                LogUtil.logError(TAG, "saveQuestionGroupData(): ERROR : could not find control for question '" + question.questionName + "' - _controlQuestions count=" + _controlQuestions.size());
            }
        }

        LogUtil.logInformation(TAG, "saveQuestionGroupData(): " + groupName + " Saved - count " + answerGroup.answers.size());

        return answerGroup.answers;
    }

    private List<Question> createExpandedQuestionListAndForeignQuestionList(List<Question> originalQuestions,
                                                                            List<Question> expandedQuestionList, List<Question> foreignQuestionList) {
        //Adds each question to the expanded list, followed by the foreign questions named in its style
        //("foreignQuestions:group->question:..."), which are also collected in the foreign question list
        for (Question question : originalQuestions) {
            expandedQuestionList.add(question);

            if (question.style != null && question.style.contains("foreignQuestions:")) {
                String[] elements = question.style.split(":");
                for (String element : elements) {
                    if (element.equals("foreignQuestions")) {
                        continue;
                    }

                    //Split the Question ID
                    String[] parts = element.split("->", -1);
                    String questionGroup = parts[0];
                    String questionName = parts[1];

                    Question foreignQuestion = QuestionUtility.getQuestionByName(questionName, questionGroup);
                    expandedQuestionList.add(foreignQuestion);
                    foreignQuestionList.add(foreignQuestion);
                }
            }
        }

        return expandedQuestionList;
    }

    private boolean isParentOrExternalParentAnswered(Question previousQuestion, String parentAnswer, Question question, AnswerGroup answerGroup) {
        // Save-time parent check; null parent or question arguments throw
        // IllegalArgumentException.
        if (previousQuestion == null) {
            throw new IllegalArgumentException("parentQuestion param cannot be null");
        } else if (question == null) {
            throw new IllegalArgumentException("question param cannot be null - parentQuestion = '" + previousQuestion.questionName + "' of group '" + previousQuestion.questionGroupObj.groupName + "'");
        }

        boolean parentIsAnswered;
        // Parents on the same page are read from their controls.
        if (question.questionGroupObj.groupName.equals(previousQuestion.questionGroupObj.groupName) && (!Bool.isTrue(previousQuestion.hideInEditMode) || answerGroup == null)) {
            //Parent and Child Question are on the same page
            parentIsAnswered = isParentControlAnswered(previousQuestion, parentAnswer, question);
        } else {
            //Parent and Child Question are on separate pages
            if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestion_MultipleBabies?]") && previousQuestion.questionName.equals("expecting") && previousQuestion.questionGroupObj.groupName.equals("currentPregnancy")) {
                //Custom question logic in base class
                if (App.getClientType() == MWClientType.MWClientTypeLactation) {
                    previousQuestion = QuestionUtility.getQuestionByName("multiples?", "Lactation Health Details");
                    parentAnswer = "1"; //Require only one selection in the multi panel
                } else {
                    parentAnswer = "Twins,Twins Boy & Girl,Twin Boys,Twin Girls";
                }
            }

            //Try to read Answers for values
            Answer aa = QuestionUtility.getAnswerForQuestion(previousQuestion, previousQuestion == null || !Bool.isTrue(previousQuestion.hideInEditMode) ? null : answerGroup);
            if (aa != null) {
                //Check for acceptable answer
                if (parentAnswer != null && parentAnswer.equals("[CustomParentQuestionAnswerLogic]")) {
                    return isParentAnsweredCustomLogic(aa);
                } else if (parentAnswer != null && parentAnswer.startsWith("Years<")) {
                    return isParentAnswerYearsLessThan(parentAnswer, aa);
                } else if (previousQuestion.hasTextBox && parentAnswer != null && parentAnswer.startsWith("contains:")) {
                    return !TextUtils.isEmpty(aa.getComment()) && aa.getComment().contains(parentAnswer.substring("contains:".length()));
                } else if (aa.getDateTime() != null ||
                        (aa.getNumber() != null && Integer.toString(Util.getValueOrDefault(aa.getNumber())).equals(parentAnswer)) ||
                        (aa.getComboSelection() != null && parentAnswer != null && parentAnswer.contains(aa.getComboSelection())) ||
                        (aa.getYesNo() != null && aa.getYesNo() == Bool.booleanFromString(parentAnswer)) ||
                        (Bool.isTrue(previousQuestion.hasTextBox) && !TextUtils.isEmpty(aa.getComment()))) {
                    return true;
                } else if (previousQuestion.hasCombo) {
                    String aa3 = aa.getComboSelection();
                    return isComboParentAnswered(previousQuestion, parentAnswer, aa3);
                }
            } else {
                if (parentAnswer != null) {
                    // Without a stored answer, only an expected answer of "0" passes.
                    return parentAnswer.equals("0");
                }

            }

            parentIsAnswered = false;
        }

        return parentIsAnswered;
    }

    ///
    /// Answers View
    ///
    public float createAnswerViews(List<String> groupNames, ViewGroup inView, AnswerGroup answerGroup, float minHeight) {
        // Stacks the answer views of each group and returns their total height, or minHeight when
        // nothing was drawn.
        FloatRef y = new FloatRef(0);

        AnswerGroup subGroup = answerGroup;
        for (String groupName : groupNames) {
            QuestionGroup questionGroup = QuestionUtility.getQuestionGroup(groupName);
            if (questionGroup == null) {
                LogUtil.logError(TAG, "createAnswerViews(): Error - QuestionGroup '" + groupName + "' not found.");
                continue;
            }

            //Print the Pregnancy Participants
            if (groupName.equals("Pregnancy")) {
                List<Question> questions = questionGroup.questions;
                SizeF headerSize = printHeader(questionGroup, false, true, inView, questions, null, false, y.getFloat(), "Past Pregnancies");
                y.setFloat(headerSize.height);

                PregnancyUtil.loadPregnancyViews(inView, y, true, _errorHandler);
            } else {

                //Find the right Answer Group to display
                List<AnswerGroup> subGroups;
                // Child groups of another group without a given parent use the current client;
                // subGroup stays set for later groups in the list.
                if (questionGroup.parentQuestionGroup != null && subGroup == null) {
                    subGroup = App.CurrentClient.userObj;
                    subGroups = QuestionUtility.getAnswerGroups(groupName, subGroup);

                    //Order labs & ultrasound answer groups by the test date
                    if (questionGroup.groupName.equals("Lab Work") ||
                            questionGroup.groupName.equals("Lab Work2") ||
                            questionGroup.groupName.equals("Lab Work3") ||
                            questionGroup.groupName.equals("Ultrasound")) {
                        // Lab and ultrasound groups are ordered by their "ad-hoc date" answer.
                        subGroups = QuestionUtility.sortAnswerGroupsConvertToDate(subGroups, "ad-hoc date", false);
                    }
                } else {
                    subGroups = QuestionUtility.getAnswerGroups(groupName, subGroup);
                }

                if (subGroups != null) {
                    //Add Views for each sub-AnswerGroup
                    for (AnswerGroup grp : subGroups) {
                        // Each answer group gets its own AbsoluteLayout whose height is added to
                        // the total.
                        AbsoluteLayout w = new AbsoluteLayout(inView.getContext());
                        w.setTag("answerView for " + groupName);
                        inView.addView(w);
                        createAnswerView(grp, UIHelper.getLayoutWidthInDip(inView), 0, w);
                        y.setFloat(y.getFloat() + UIHelper.getLayoutHeightInDip(w));
                    }
                }
            }
        }

        if (y.getFloat() == 0) {
            y.setFloat(minHeight);
        }

        return y.getFloat();
    }

    public ViewGroup createAnswerView(AnswerGroup answerGroup, float maxWidth, float y, ViewGroup answerGroupView) {
        // Uses the answer group's own question group, with its header and no manual question list.
        return createAnswerView(answerGroup, maxWidth, y, false, true, answerGroup.questionGroupObj, null, false, answerGroupView);
    }

    public ViewGroup createAnswerView(AnswerGroup grp, float maxWidth, float y, boolean isSummary, boolean showHeader, QuestionGroup asgngQuestionGroup, List<Question> manualQuestions, boolean isFlagSummary, ViewGroup answerGroupView) {
        // A non-empty manual list replaces the group's questions.
        boolean useManualQuestions = manualQuestions != null && manualQuestions.size() > 0;

        QuestionGroup questionGroup = asgngQuestionGroup;
        List<Question> questions = !useManualQuestions ? questionGroup.questions : manualQuestions;
        LogUtil.logInformation(MWLogSubType.Layout, TAG, "createAnswerView(): Loading Answer View '" + questionGroup.groupName +
                "', useQuestions=" + useManualQuestions + ", gridMode=" + isSummary);

        FloatRef maxControlWidth = new FloatRef(500);

        String headerText = asgngQuestionGroup.titleText;
        // Metrics are reset here because the layout path may have changed them; a width of 0 or
        // less gives 5 columns of 191, or 955 dip.
        _spaceBetweenControls = 15f;
        _controlWidth = 176f;
        if (maxWidth > 0) {
            _maxWidth = maxWidth;
        } else {
            _maxWidth = 5 * (_controlWidth + _spaceBetweenControls);
        }
        // Column width drops to 140 after _maxWidth is computed.
        _controlWidth = 140;

        SizeF headerSize = printHeader(questionGroup, isSummary, showHeader, answerGroupView, questions, grp, isFlagSummary, 0f, headerText);
        FloatRef y2 = new FloatRef(headerSize.height);
        // A header widens the view's reported width.
        if (y2.getFloat() > 0) {
            maxControlWidth.setFloat(Math.max(headerSize.width, maxControlWidth.getFloat()));
        }

        if (isSummary) {
            maxControlWidth.setFloat(printGridAnswers(grp, answerGroupView, y2, isFlagSummary, false, false, new SizeF(), new PointF()));
        } else {
            List<Answer> answers;

            // Stored answers are sorted in place; groups with secondary questions and manual lists
            // fetch their answers through QuestionUtility.
            if (!useManualQuestions && grp != null) {
                answers = grp.answers;
                Collections.sort(answers);
            } else if (questionGroup.secondaryQuestions != null && questionGroup.secondaryQuestions.size() > 0) {
                //This option is to get the 2nd Questions created from split-off questions
                answers = QuestionUtility.getAnswersForQuestionGroup(questionGroup);
            } else {
                answers = QuestionUtility.getAnswersForQuestions(questions, grp);
            }

            //Add flagged Answers
            if (questionGroup.groupName.equals(GroupUtil.getClientCoreGroupName())) {
                List<Answer> flaggedAnswers = QuestionUtility.getFlaggedAnswers();
                if (flaggedAnswers.size() > 0) {
                    answers.addAll(flaggedAnswers);
                }
            }

            if (answers.size() > 0) {
                Answer aa = null;
                int i = 0;

                _spaceBetweenLines = 8f;

                List<TextView> printedControls = new ArrayList<>();
                List<View> printedControls2 = new ArrayList<>();

                // Full-width questions count as 5 columns when sizing answers.
                int MAXLENGTH_FOR_CONTROL_WITH_WHOLECOLUMNS = 5;

                LineValues values = new LineValues();
                values.column = 1;
                values.doubleRowHeight = 0;
                values.doubleRowWidth = 0;
                values.hadDoubleRow = 0;
                values.controlHeight = 18f;
                values.labelSize = 0f;
                values.x = y;
                values.hasAdvancedToNextLine = true;

                // printAnswer returns false when it moved to a new line without placing the
                // answer, so the same answer is tried again there.
                while (i < answers.size()) {
                    aa = answers.get(i);
                    try {
                        if (aa.questionObj == null) {
                            i++;
                            continue;
                        }

                        //Only print the section label if there is something following it.
                        if (Bool.isTrue(aa.questionObj.isLabel) && aa.questionObj.text.contains("section:")) {
                            Answer lookAhead = i + 1 < answers.size() ? answers.get(i + 1) : null;

                            if (lookAhead == null) {
                                //The last answer is a new section - skip it
                                i++;
                                continue;
                            }

                            //If the next item is also a new section, don't print anything, just skip to it
                            if (Bool.isTrue(lookAhead.questionObj.isLabel) && lookAhead.questionObj.text.contains("section:")) {
                                i++;
                                continue;
                            } else if (Util.getValueOrDefault(lookAhead.questionObj.sortOrder) > Util.getValueOrDefault(aa.questionObj.sortOrder) + 20) {
                                //Too far past in the sort order to print this section header
                                i++;
                                continue;
                            }

                            //Don't print a section header if we might do so erroneously
                            if (aa.questionObj.parentQuestion != null && !isParentOrExternalParentAnswered(aa.questionObj.parentQuestionObj, aa.questionObj.parentQuestionAnswer, aa.questionObj, aa.answerGroupObj)) {
                                i++;
                                continue;
                            } else if (aa.questionObj.parentQuestion2 != null && !isParentOrExternalParentAnswered(aa.questionObj.parentQuestion2Obj, aa.questionObj.parentQuestion2Answer, aa.questionObj, aa.answerGroupObj)) {
                                i++;
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        _errorHandler.handleError(String.format(Locale.US,
                                "an error occurred accessing answer question : %d", aa.uniqueID), ex, TAG, "createAnswerView()");
                        i++;
                        continue;
                    }

                    //Print the Answer
                    boolean isLastAnswer = i + 1 == answers.size();

                    boolean shouldContinue = printAnswer(aa, isLastAnswer, MAXLENGTH_FOR_CONTROL_WITH_WHOLECOLUMNS, values, y2, answerGroupView, printedControls, printedControls2, maxControlWidth, y, asgngQuestionGroup);
                    if (shouldContinue) {
                        i++;
                    }
                }

                // A line left open by the last answer is finished and its height added.
                if (!values.hasAdvancedToNextLine) {
                    advanceToNextLineInSummary(values, printedControls2, printedControls, null, null, 1f);
                    y2.setFloat(y2.getFloat() + values.currentRowHeight);
                    values.currentRowHeight = 0;
                }

                // A photo reaching below the text sets the final height.
                if (values.doubleRowHeight > y2.getFloat()) {
                    y2.setFloat(values.doubleRowHeight);
                }

                maxControlWidth.setFloat(maxControlWidth.getFloat() + 10);
            }
        }

        // Heights are never negative.
        if (y2.getFloat() < 0) {
            y2.setFloat(0f);
        }

        //Trim back row height
        UIHelper.setLayoutHeightInDip(answerGroupView, y2.getFloat());

        return answerGroupView;
    }

    private SizeF printHeader(QuestionGroup questionGroup, boolean isSummary, boolean showHeader, ViewGroup inview, List<Question> questions, AnswerGroup grp, boolean isFlagSummary, float y, String headerText) {
        // Returns the header's width and the height down to the first answer, including the y
        // offset; summary headers leave both at 0.
        SizeF size = new SizeF();

        TextView textView;
        float fontSize = 16f;
        if (isSummary) {
            //grid view header
            if (showHeader) {
                SizeF compactSize = UIHelper.getTextSize(headerText, fontSize);
                float labelHeight = 21f;
                textView = UIHelper.createLabel(headerText, new Frame(20, y + 9, compactSize.width, labelHeight), inview, fontSize, ColorHelper.getLabelTitleColor2());

                // Inactive answer groups get "Inactive " before their header.
                if (Bool.isNullOrFalse(grp.getActive())) {
                    textView.setText(String.format("Inactive %s", textView.getText()));
                }
            }
        } else {

            if (showHeader && Bool.isNullOrFalse(questionGroup.hideInViewMode) && !TextUtils.isEmpty(headerText)) {
                //answer view header
                float answerViewHeaderFontSize = DeviceUtil.getAppScreenWidthInDip(inview.getContext()) < 400 ? 15 : 16;

                SizeF compactSize = UIHelper.getTextSize(headerText, answerViewHeaderFontSize, _maxWidth - 0);
                textView = UIHelper.createLabel(headerText, new Frame(0, y, compactSize.width, compactSize.height), inview, answerViewHeaderFontSize, null);

                size.width = compactSize.width + 0;
                // The height is y plus text plus 6, plus 8 more when a divider follows.
                size.height += y + compactSize.height + 6;

                boolean isLinearLayout = inview instanceof LinearLayout;
                if (isLinearLayout) {
                    UIHelper.setLayoutMarginBottomInDip(textView, 6f);
                }

                // The divider only appears when the group has questions or secondary questions.
                if (questions.size() > 0 || questionGroup.secondaryQuestions.size() > 0) {
                    View divider = UIHelper.createDivider(new Frame(0, size.height, _maxWidth, 2), inview, null);
                    size.height += 8;

                    if (isLinearLayout) {
                        UIHelper.setLayoutMarginBottomInDip(divider, 6f);
                    }
                }
            }
        }

        return size;
    }

    private int printGridAnswers(AnswerGroup answerGroup, ViewGroup answerView, FloatRef y2, boolean isSummary, boolean showHeader, boolean isFlagSummary, SizeF headerSize, PointF point) {
        throw new MEHRException("method not implemented yet");
    }

    // Returns true once the answer has been handled or skipped, false when the line was full and
    // the answer must be retried on the next line.
    private boolean printAnswer(Answer answer, boolean isLastAnswer, int maxLengthForControlWithWholeColumns, LineValues values, FloatRef y2, ViewGroup answerView, List<TextView> printedControls, List<View> printedControls2, FloatRef maxControlWidth, float x, QuestionGroup asgngQuestionGroup) {
        Question question = answer.questionObj;

        //If the answer is empty, don't print it
        if (QuestionUtility.isAnswerEmpty(answer, asgngQuestionGroup) && TextUtils.isEmpty(answer.getFlagLabel())) {
            if (question.parentPrintQuestionObj != null && Util.getValueOrDefault(question.parentPrintQuestionObj.sortOrder) == Util.getValueOrDefault(question.sortOrder) - 10) {
                if (question.parentPrintQuestionObj.printQuestions.size() == 1) {
                    return true;
                }
                question = question.parentPrintQuestionObj;
            } else {
                return true;
            }
        }

        //Don't print answers to combo questions unless the view mode parent question is answered
        if (Bool.isTrue(question.hasCombo) && !TextUtils.isEmpty(question.viewModeParentAnswer)) {
            Answer parentAnswer = QuestionUtility.getAnswerForQuestionName(question.viewModeParentAnswer, answer.answerGroupObj, null);
            if (parentAnswer == null) {
                return true;
            }
        }

        if (question.questionName.equals("visit type")) {
            // in-person visits are not shown
            if (!TextUtils.isEmpty(answer.getComboSelection()) && answer.getComboSelection().equals("In Person")) {
                return true;
            }
        }

        //Don't print symptom details answers without a matching child answer group
        if (Util.getValueOrDefault(question.multiButtonType) == MWMultiButtonType.MWMultiButtonTypeSymptomDetails.getId()) {
            AnswerGroup childAnswerGroup = null;
            for (AnswerGroup group : answer.answerGroupObj.answerGroups) {
                if (group.questionGroupObj.groupName.equals(question.childAnswerGroup)) {
                    childAnswerGroup = group;
                    break;
                }
            }

            if (childAnswerGroup == null) {
                return true;
            }
        }

        //Set sizes
        int columns = Util.getValueOrDefault(question.columns) < 4 ? Util.getValueOrDefault(question.columns) : maxLengthForControlWithWholeColumns;
        values.controlWidth = getControlWidth(columns);
        if (question.isGridDetailQuestion == null && Util.getValueOrDefault(question.viewModeWidth) > 0) {
            values.controlWidth = Util.getValueOrDefault(question.viewModeWidth);
        } else if (Util.getValueOrDefault(question.width) > 0) {
            values.controlWidth = Util.getValueOrDefault(question.width);
        }
        values.controlWidth = Math.min(values.controlWidth, _maxWidth);
        // The line state is saved so it can be restored if the answer has to move to the next
        // line.
        float controlHeight = values.controlHeight;
        int hadDoubleRow = values.hadDoubleRow;
        float labelHeight = values.labelSize;

        FloatRef answerWidth = new FloatRef(0);
        TextView label = null;

        if (Bool.isTrue(question.hasTextBox) ||
                Bool.isTrue(question.numberStepper) ||
                Bool.isTrue(question.hasCombo) ||
                Bool.isTrue(question.hasDateTime) ||
                Bool.isTrue(question.hasYesNo) ||
                (Util.getValueOrDefault(question.multiButtonType) > 0) ||
                (Bool.isTrue(question.isLabel) && !TextUtils.isEmpty(question.text) && question.text.contains("section:"))) {
            String tempLabel = question.text;
            if (!TextUtils.isEmpty(question.textInViewMode)) {
                tempLabel = question.textInViewMode;
            }

            // A flagged answer with a flag label shows that label instead of the question text.
            if (!TextUtils.isEmpty(answer.getFlagLabel()) && Bool.isTrue(answer.getFlag())) {
                tempLabel = answer.getFlagLabel();
            }

            //Print text for question
            if (!TextUtils.isEmpty(tempLabel)) {
                if (Bool.isTrue(question.isRequired)) {
                    tempLabel = JavaUtil.trimEnd(tempLabel, "*");
                }

                float tempLabelFontSize;
                // With 5 passed for full-width columns, as createAnswerView does, labels are
                // always 14 pt.
                if (Util.getValueOrDefault(question.textRowCount) > 1 && Util.getValueOrDefault(question.columns) == 4 ||
                        maxLengthForControlWithWholeColumns == 5) {
                    tempLabelFontSize = 14f;
                } else {
                    tempLabelFontSize = 13f;
                }


                if (tempLabel.contains("~")) {
                    String[] sections = tempLabel.split("~");
                    tempLabel = sections[0];
                }

                SizeF textSize = UIHelper.getTextSize(tempLabel, tempLabelFontSize, _maxWidth - values.x);

                //Force long labels of full-width questions to the control width
                if (Util.getValueOrDefault(question.columns) == 4 && textSize.width > (_maxWidth / 2f)) {
                    textSize.width = values.controlWidth;
                }

                // Labels taller than 51.4 dip not at the line start get twice the maximum width,
                // which forces the overflow check below to start a new line.
                if (textSize.height > (51.4f) && values.x > x) {
                    //This answer should start on a new line
                    textSize.width = _maxWidth * 2;
                }

                Integer fontColor = ColorHelper.getTextNameColor();
                if (Bool.isTrue(question.isLabel)) {
                    fontColor = ColorHelper.getTextNameColor();
                }
                label = UIHelper.createLabel(tempLabel, new Frame(values.x, y2.getFloat(), textSize.width, textSize.height), answerView, tempLabelFontSize, fontColor);
                label.setHorizontallyScrolling(false);
                printedControls.add(label);
                values.labelSize = Math.max(values.labelSize, textSize.height);
                answerWidth.setFloat(textSize.width);
            }
        }

        //push-right the printed control adjacent to the label
        values.buffer = 0;

        List<View> extraViews = new ArrayList<>();

        // Draws the answer next to the label and reports its width through answerWidth; a width of
        // twice _maxWidth signals the answer wants a new line.
        Object answerControl = printActualAnswer(answerView, values, answer, extraViews, y2, answerWidth, isLastAnswer, labelHeight, question, x, x, maxLengthForControlWithWholeColumns);
        // When the answer does not fit, its views are removed, the line state restored, and a new
        // line begun.
        if (values.x > x && values.x + answerWidth.getFloat() > _maxWidth - x) {
            //Remove the control, adjust height info from before, and move to next line
            if (answerControl != null) {
                View view = (View) answerControl;
                ViewGroup q = (ViewGroup) view.getParent();
                q.removeView(view);
            }

            for (View view : extraViews) {
                ViewGroup q = (ViewGroup) view.getParent();
                q.removeView(view);
            }

            if (label != null) {
                ViewGroup q = (ViewGroup) label.getParent();
                q.removeView(label);
                if (values.buffer == 0) {
                    printedControls.remove(printedControls.size() - 1);
                }
            }
            values.controlHeight = controlHeight;
            values.hadDoubleRow = hadDoubleRow;
            values.labelSize = labelHeight;

            handleAdvanceToNextLine(values, y2, printedControls2, printedControls, null, null, 2f, x);

            return false;
        } else {
            // The answer stays: column, width and x advance, and the control joins the views
            // pushed below the line's labels unless it is a photo.
            int columnDiff = Util.getValueOrDefault(question.columns);
            values.column += columnDiff;
            maxControlWidth.setFloat(Math.max(maxControlWidth.getFloat(), values.x + answerWidth.getFloat()));

            values.x += answerWidth.getFloat() + _spaceBetweenControls;
            if (answerControl != null && Bool.isNullOrFalse(question.hasPhoto) && values.buffer == 0) {
                printedControls2.add((View) answerControl);
            }

            //Move to the next line when this one is full or this was the last answer
            values.hasAdvancedToNextLine = false;
            // Lines end within 50 dip of the right or after the last answer.
            if (values.x >= _maxWidth - 50 || isLastAnswer) {
                handleAdvanceToNextLine(values, y2, printedControls2, printedControls, null, null, 2f, x);
                values.hasAdvancedToNextLine = true;
            }
        }

        return true;
    }

    private Object printActualAnswer(ViewGroup answerView, LineValues values, Answer answer,
                                     List<View> extraViews, FloatRef y2, FloatRef answerWidth, boolean isLastAnswer,
                                     float labelHeight, Question question, float parentLabelsOriginX, float parentControlsOriginX, int maxLengthForControlWithWholeColumns) {
        Object control = null;

        if (Bool.isTrue(question.hasPhoto)) {
            // Photos need an image URL; with putOnNewLine they force a new line when not at its
            // start.
            float controlMargin = 2;

            final String url = QuestionUtility.getImageURLForAnswer(answer);

            float x = values.x;
            if (!TextUtils.isEmpty(url)) {
                if (Bool.isTrue(question.putOnNewLine) && values.x > parentLabelsOriginX) {
                    //Force the photo onto a new line
                    answerWidth.setFloat(_maxWidth * 2);
                    return null;
                } else {

                    boolean clientPhoto = question.questionName.equals("clientPhoto");
                    // Photos are 113x85 dip, or 117x94 for the client photo, and span two lines
                    // like in edit layout.
                    Frame frame = new Frame(values.x, y2.getFloat() + controlMargin, 113, 85);
                    frame = clientPhoto ? new Frame(values.x, y2.getFloat() + controlMargin + 1, 117, 94) : frame;

                    ImageButton button = _helper.createPhotoButton(answerView, frame, photoButton_OnClickListener(_photoHandler, question, answer.answerGroupObj, true), null, question);
                    values.hadDoubleRow++;
                    values.doubleRowHeight = Math.max(values.doubleRowHeight, frame.y + frame.height + _spaceBetweenLines);

                    String filename = URLHelper.getFilenameFromURL(url);
                    int width = UIHelper.dipToPixels(frame.width);
                    int height = UIHelper.dipToPixels(frame.height);
                    // The image is decoded at the frame's pixel size.
                    button.setImageBitmap(ImageUtil.getBitmapFromFile(filename, width, height));
                    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    answerWidth.setFloat(Math.max(answerWidth.getFloat(), frame.width));
                    values.doubleRowWidth = x + answerWidth.getFloat() + _spaceBetweenControls;
                    control = button;
                }
            }
        } else if (Bool.isTrue(question.isLabel) || Bool.isTrue(question.hasTextBox) || Bool.isTrue(question.numberStepper) || Bool.isTrue(question.hasDateTime) || Bool.isTrue(question.hasCombo) || Bool.isTrue(question.hasYesNo) || Util.getValueOrDefault(question.multiButtonType) > MWMultiButtonType.MWMultiButtonTypeNone.getId()) {
            String answerText;
            // Multi-button types above basic draw their own child views and return text only when
            // needed.
            if (Util.getValueOrDefault(question.multiButtonType) > MWMultiButtonType.MWMultiButtonTypeBasic.getId()) {
                // create a multi button view
                BoolRef childAnswer = new BoolRef(false);
                answerText = printMultiButtonView(answerView, values, answer, extraViews, y2, answerWidth, maxLengthForControlWithWholeColumns, parentLabelsOriginX, childAnswer);
                // A found child group makes the answer span almost the whole line.
                if (childAnswer.getBool() && answerWidth.getFloat() < _maxWidth - 30) {
                    answerWidth.setFloat(_maxWidth - 30);
                }
            } else {
                answerText = QuestionUtility.getViewOnlyAnswer(answer, answer.answerGroupObj, question, false);
            }

            if (!TextUtils.isEmpty(answerText)) {
                //Print answer
                float answerWidth2 = isLastAnswer ? _maxWidth - values.x - parentControlsOriginX : values.controlWidth;
                float tempAnswerFontSize = 14f;

                SizeF textSize = UIHelper.getTextSize(answerText, tempAnswerFontSize, answerWidth2);
                values.controlHeight = Math.max(textSize.height, values.controlHeight);

                //Long answers should flow onto a new line so as to occupy the max width they want.
                if (question.text != null && !question.text.contains("section:") && values.x > _maxWidth * 0.25f && textSize.height > 60) {
                    answerWidth.setFloat(_maxWidth * 2);
                    return null;
                }

                int fontColor = ColorHelper.getTextValueColor();
                // Flagged answers and "blood type" use the light burgundy color.
                if (Bool.isTrue(answer.getFlag())) {
                    fontColor = ColorHelper.getLightBurgundyColor();
                } else if (question.questionName.equals("blood type")) {
                    fontColor = ColorHelper.getLightBurgundyColor();
                }

                if (Bool.isTrue(question.isLabel)) {
                    boolean shouldAddDivider = false;
                    float labelOffset = 4f;
                    Integer fontColor2 = ColorHelper.getTextNameColor();
                    // Data labels use the value color; section headers start a line, span the
                    // width, use 15 pt and draw a divider 20 dip below; others have no offset.
                    if (Bool.isTrue(question.isLabel) && question.text != null && question.text.length() > 1 && !question.text.contains("section:")) {
                        fontColor2 = ColorHelper.getTextValueColor();
                    } else if (question.text != null && question.text.contains("section:")) {
                        shouldAddDivider = true;
                        answerWidth.setFloat(_maxWidth - 5);

                        //Section labels have to start a new line
                        if (values.x > parentLabelsOriginX) {
                            answerWidth.setFloat(_maxWidth * 2);
                            return null;
                        }
                        tempAnswerFontSize = 15f;
                        fontColor2 = null;
                    } else {
                        labelOffset = 0f;
                    }

                    //Recalculate text size
                    textSize = UIHelper.getTextSize(answerText, tempAnswerFontSize);
                    values.controlHeight = Math.max(textSize.height, values.controlHeight);

                    if (values.x > _maxWidth * 0.25f && textSize.height > 60) {
                        answerWidth.setFloat(_maxWidth * 2);
                        return null;
                    }

                    TextView answerControl = UIHelper.createLabel(answerText,
                            new Frame(values.x + values.buffer + labelOffset, y2.getFloat(), textSize.width, textSize.height), answerView, tempAnswerFontSize, fontColor2);
                    answerControl.setHorizontallyScrolling(false);
                    if (shouldAddDivider) {
                        View divider = new View(answerView.getContext());
                        UIHelper.setFrameInDip(0, y2.getFloat() + 20, _maxWidth, 2, divider);
                        answerView.addView(divider);
                        divider.setBackgroundColor(ColorHelper.getDividerColor());
                    }
                    control = answerControl;
                } else {
                    TextView answerControl = UIHelper.createLabel(answerText, new Frame(values.x + values.buffer, y2.getFloat(), textSize.width, textSize.height), answerView, 14f, fontColor);
                    answerControl.setHorizontallyScrolling(false);
                    control = answerControl;
                }

                // A pushed-right answer reports its width from the control's left edge.
                if (values.buffer > 0) {
                    Frame frame = UIHelper.getFrameInDip((View) control);
                    answerWidth.setFloat((frame.x - values.x) + frame.width);
                    if (labelHeight == 0) {
                        values.labelSize = 0;
                    }
                } else {
                    answerWidth.setFloat(Math.max(answerWidth.getFloat(), textSize.width));
                }
            }
        }

        return control;
    }

    private String printMultiButtonView(ViewGroup answerView, LineValues values,
                                        Answer answer, List<View> extraViews, FloatRef y2, FloatRef ans2Width,
                                        int maxLengthForControlWithWholeColumns, float parentLabelsOriginX, BoolRef childAnswerFound) {
        // Draws child answer groups of the answer as nested views and returns "none" when no child
        // group matched and the question has text, or null otherwise.
        Question question = answer.questionObj;
        float labelSize = values.labelSize;

        childAnswerFound.setBool(false);
        float tempAnswerFontSize;
        if (maxLengthForControlWithWholeColumns == 5) {
            tempAnswerFontSize = 14f;
        } else {
            tempAnswerFontSize = 13f;
        }

        // A single option means no name prefix before each child view.
        boolean singleOption = !answer.questionObj.comboOptions.contains(",");
        String name = "none";
        String multiButtonText = null;
        ViewGroup multiButtonAnswerView = null;
        float offY = 0;
        boolean asNameValuePair = false;
        float nameValuePairMaxWidth = 0;
        float maxNameValuePairHeight = 0;
        float nameValuePairX = 0;
        for (AnswerGroup childAnswerGroup : answer.answerGroupObj.answerGroups) {
            // check for group
            if (childAnswerGroup.questionGroupObj.groupName.equals(question.childAnswerGroup)) {
                childAnswerFound.setBool(true);

                // "name value pair" style is chosen by the first matching child group.
                if (multiButtonAnswerView == null && "name value pair".equals(childAnswerGroup.questionGroupObj.viewModeStyle)) {
                    asNameValuePair = true;
                }

                SizeF nameSize = new SizeF();
                if (!asNameValuePair) {
                    if (!singleOption) {
                        // Multi-option children get "Name - " before their nested view.
                        String accordionHeaderName = String.format("%s - ", childAnswerGroup.getName());
                        nameSize = UIHelper.getTextSize(accordionHeaderName, 14f);
                        TextView nameControl = UIHelper.createLabel(accordionHeaderName, new Frame(values.x, y2.getFloat() + offY + labelSize, nameSize.width, nameSize.height), answerView, 14f, ColorHelper.getEditTextColor());
                        if (extraViews != null) {
                            extraViews.add(nameControl);
                        }
                        nameSize.width += 4;
                    }

                    // Place the values of this child answer group here
                    QuestionHelper childHelper = new QuestionHelper(_dirtyStateHandler.get(), _errorHandler, _helper);
                    multiButtonAnswerView = new AbsoluteLayout(answerView.getContext());
                    multiButtonAnswerView.setTag("childView: " + childAnswerGroup.getName());
                    answerView.addView(multiButtonAnswerView);
                    nameValuePairX = values.x + nameSize.width;
                    float childWidth = _maxWidth - nameValuePairX;
                    UIHelper.setFrameInDip(nameValuePairX, y2.getFloat() + offY + labelSize, childWidth, 0, multiButtonAnswerView);

                    childHelper.createAnswerView(childAnswerGroup, childWidth, 0f, multiButtonAnswerView);
                    if (extraViews != null) {
                        extraViews.add(multiButtonAnswerView);
                    }
                    // Child views stack downward by their heights.
                    offY += UIHelper.getLayoutHeightInDip(multiButtonAnswerView);

                    ans2Width.setFloat(Math.max(childWidth + nameValuePairX, ans2Width.getFloat()));
                    tempAnswerFontSize = 14f;
                } else {
                    String testName = null;
                    Answer nameValuePairAnswer = null;

                    // Name-value pairs read the "test name" and "test result" answers of each
                    // child group.
                    for (Answer childAnswer : childAnswerGroup.answers) {
                        if (childAnswer.questionObj.questionName.equals("test name")) {
                            testName = childAnswer.getComment();
                        } else if (childAnswer.questionObj.questionName.equals("test result")) {
                            nameValuePairAnswer = childAnswer;
                        }
                    }

                    if (nameValuePairAnswer == null) {
                        LogUtil.logWarning(TAG, "printMultiButtonView(): WARNING - No test result found for AnswerGroup " + childAnswerGroup.uniqueID + " of group '" + childAnswerGroup.questionGroupObj.groupName + "'");
                    } else {
                        if (multiButtonAnswerView == null) {
                            multiButtonAnswerView = new AbsoluteLayout(answerView.getContext());
                            UIHelper.setFrameInDip(values.x, y2.getFloat(), _maxWidth - values.x, 50, multiButtonAnswerView);
                            answerView.addView(multiButtonAnswerView);
                            if (extraViews != null) {
                                extraViews.add(multiButtonAnswerView);
                            }
                        }

                        SizeF nameValueSize = UIHelper.getTextSize(testName, tempAnswerFontSize);
                        SizeF answerValueSize = UIHelper.getTextSize(nameValuePairAnswer.getComment(), tempAnswerFontSize);
                        float pairWidth = Math.max(nameValueSize.width, answerValueSize.width) + 15;

                        //Wrap to a new row of name/value pairs if this one doesn't fit
                        if ((values.x == 0 || values.x == parentLabelsOriginX) && nameValuePairX + pairWidth + values.x > _maxWidth - 20) {
                            offY += maxNameValuePairHeight + 10;
                            maxNameValuePairHeight = 0;
                            nameValuePairX = 0;
                        }

                        UIHelper.createLabel(testName, new Frame(nameValuePairX, offY, values.labelSize, values.labelSize), multiButtonAnswerView, tempAnswerFontSize, ColorHelper.getTextNameColor());

                        int fontColor = ColorHelper.getTextValueColor();
                        // Flagged results with a label are shown in light burgundy.
                        if (Bool.isTrue(nameValuePairAnswer.getFlag()) && !TextUtils.isEmpty(nameValuePairAnswer.getFlagLabel())) {
                            fontColor = ColorHelper.getLightBurgundyColor();
                        }

                        UIHelper.createLabel(nameValuePairAnswer.getComment(), new Frame(nameValuePairX, values.labelSize + offY, answerValueSize.width, answerValueSize.height), multiButtonAnswerView, tempAnswerFontSize, fontColor);

                        nameValuePairX += pairWidth;
                        nameValuePairMaxWidth = Math.max(nameValuePairMaxWidth, nameValuePairX);
                        maxNameValuePairHeight = Math.max(maxNameValuePairHeight, values.labelSize + answerValueSize.height);
                    }
                }
                name = null;
            }
        }

        // The pair container is sized to its rows, and the line height grows to fit them.
        if (asNameValuePair) {
            UIHelper.setFrameInDip(values.x, y2.getFloat(), nameValuePairMaxWidth, offY + maxNameValuePairHeight, multiButtonAnswerView);
            if (values.labelSize == 0) {
                values.labelSize = 18f;
            }
            values.controlHeight = Math.max(values.controlHeight, 18f);
            values.controlHeight = Math.max(values.controlHeight, offY + 5);
            ans2Width.setFloat(nameValuePairMaxWidth);
        } else {
            values.controlHeight = Math.max(values.controlHeight, offY);

            if (TextUtils.isEmpty(answer.questionObj.text) && TextUtils.isEmpty(answer.questionObj.textInViewMode)) {
                return multiButtonText;
            }
        }

        // name is "none" only when no child group matched.
        multiButtonText = name;
        return multiButtonText;
    }

    private void handleAdvanceToNextLine(LineValues values, FloatRef y2, List<View> printedControls2, List<TextView> printedControls, View otherView, List<View> extraViews, float controlYBuffer, float x) {

        // After the summary advance, a line left beside a finished photo continues at the photo's
        // right edge 4 dip lower.
        advanceToNextLineInSummary(values, printedControls2, printedControls, otherView, extraViews, controlYBuffer);

        if (values.hadDoubleRow == 0) {
            if (values.x > 0 && values.doubleRowWidth > 0) {
                values.x = values.doubleRowWidth;
                values.doubleRowWidth = 0;
                values.currentRowHeight += 4;
            }
        }

        // The origin is added, then y2 moves down by the row height, or below the photo when the
        // line starts at 0.
        values.x += x;
        if (values.hadDoubleRow == 0) {
            if (values.doubleRowHeight > 0 && values.x == 0) {
                y2.setFloat(Math.max(values.doubleRowHeight, y2.getFloat() + values.currentRowHeight));
                values.doubleRowHeight = 0;
            } else {
                y2.setFloat(y2.getFloat() + values.currentRowHeight);
            }
        } else {
            y2.setFloat(y2.getFloat() + values.currentRowHeight);
        }

        values.currentRowHeight = 0;
    }

    ///
    /// Reloading Controls
    ///
    public ViewGroup rearrangeQuestionGroupView(String groupName, float maxWidth, AnswerGroup answerGroup, Context context) {
        //Used to redraw question controls when a Yes/No question is changed that has sub-questions
        //Get rid of reusable controls
        for (View control : _nonControls) {
            // Detaches the reusable labels and comment boxes, then rearranges one group with an
            // on-screen parent check and editable controls.
            UIHelper.removeFromParent(control);
        }
        for (View control : _yesNoComments.values()) {
            UIHelper.removeFromParent(control);
        }

        //Clear the array so the list doesn't get too long as questions are viewed
        _nonControls.clear();
        _yesNoLabels.clear();

        return createQuestionGroupView(groupName, maxWidth, answerGroup, true, false, null, context);
    }

    ///
    /// Process save state before dismiss
    ///
    public List<String> getMissingRequiredAnswers() {
        // Lists descriptions of required, non-multi-button questions with controls whose parents
        // are answered but have no value in _answers.
        List<String> answerDescriptions = new ArrayList<>();

        //Check for required answers
        for (String groupName : _questionGroupViews.keySet()) {
            QuestionGroup group = QuestionUtility.getQuestionGroup(groupName);
            if (group == null) {
                throw new MEHRException("QuestionGroup '" + groupName + "' not found");
            }

            // Groups' question lists are sorted in place before checking.
            Collections.sort(group.questions);
            for (Question question : group.questions) {
                if (Bool.isTrue(question.isRequired) && Util.getValueOrDefault(question.multiButtonType) == 0) {
                    //Check if question should be shown
                    List<Object> controls = getControlsForQuestion(question);
                    if (controls.size() == 0) {
                        continue;
                    }

                    boolean shouldShow = true;
                    if (question.parentQuestionObj != null) {
                        // The group's own answer group is passed for parent checks.
                        AnswerGroup answerGroup = QuestionUtility.getAnswerGroup(groupName, null);

                        shouldShow = isParentOrExternalParentAnswered(question.parentQuestionObj, question.parentQuestionAnswer, question, answerGroup);
                        //Evaluate secondary question groups
                        if (shouldShow && question.parentQuestion2Obj != null) {
                            shouldShow = isParentOrExternalParentAnswered(question.parentQuestion2Obj, question.parentQuestion2Answer, question, answerGroup);
                        }
                    }

                    if (!shouldShow) {
                        continue;
                    }

                    //Check answers
                    List<Answer> answers = getAnswersForQuestion(question);
                    // A question with no answer or only empty answers is reported; several empty
                    // answers report it several times.
                    if (answers.size() == 0) {
                        String description = QuestionUtility.getQuestionDescription(question);
                        answerDescriptions.add(description);
                    } else {
                        for (Answer answer : answers) {
                            if (answer == null || TextUtils.isEmpty(answer.getComment()) && TextUtils.isEmpty(answer.getComboSelection()) && answer.getDateTime() == null && answer.getYesNo() == null && answer.getNumber() == null && TextUtils.isEmpty(answer.getThumbNailImage())) {
                                String description = QuestionUtility.getQuestionDescription(question);
                                answerDescriptions.add(description);
                            }
                        }
                    }
                }
            }
        }

        return answerDescriptions;
    }

    private List<Answer> getAnswersForQuestion(Question question) {
        // Filters _answers by question identity.
        List<Answer> questionAnswers = new ArrayList<>();

        for (Answer answer : _answers) {
            if (answer.questionObj == question) {
                questionAnswers.add(answer);
            }
        }

        return questionAnswers;
    }

    ///
    /// Photo Handling Methods
    ///
    public void addOnDismissListenerIfPopupShowing(FragmentActivity activityId) {
        // Delegates to the photo handler for the given activity.
        _photoHandler.addOnDismissListenerIfPopupIsShowing(activityId);
    }

    ///
    /// Custom parent-answer logic (default implementations)
    ///
    private boolean isParentAnsweredCustomLogic(Answer parentAnswer) {
        // Default logic always passes, so "[CustomParentQuestionAnswerLogic]" parents are treated
        // as answered.
        return true;
    }

    private boolean isParentAnsweredCustomLogic(Object control, Question question) {
        // Default logic always passes for controls as well.
        return true;
    }
}
