/*
 * Loads the answer group named by the intent extras, finds its PDF, and reads the page count and
 * form fields. It then renders one page at a time, scaled to the layout width, and lays a view
 * over it for each field on that page. Field views are rebuilt on every page change, so edits are
 * kept outside them: text and check-box values in _values, signature ink in the WriteBoxes of
 * _writeBoxes. save and close both look at _isChanged and at the ink in those boxes. save writes
 * the values and signature images into the file before it marks the answer and saves the data
 * layer.
 */
package com.ixdaren.mobileehr.app;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.WriteBox;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a client document (the PDF of the answer group's "pdfData" answer) page by page, with its
 * form fields over the page: text fields as text boxes, check boxes as check boxes and signature
 * fields as WriteBoxes to sign in. Save writes the values and signatures into the PDF file, marks
 * the pdfData answer changed so the next sync uploads the file, and, once every signature field is
 * signed, submits the FLATTEN_PDF task, which makes the document final and signed. A signed
 * document is shown read-only.
 */
public class EditPDFActivity extends AppCompatActivity {
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);

    private String _groupName;
    private AnswerGroup _document;
    private File _pdfFile;
    private boolean _isReadOnly;
    /**
     * Set by any text edit, any check-box toggle or any click on a WriteBox; save and close read
     * it to decide whether there is work to keep.
     */
    private boolean _isChanged = false;
    /**
     * Stays 0 when loading fails, so showPage then rejects every page index.
     */
    private int _pageCount = 0;
    private int _pageIndex = 0;
    /**
     * Each field carries its name, page index, rectangle in PDF points and the isSignature and
     * isCheckBox flags that pick its view in addFieldView.
     */
    private List<PDFUtil.FormField> _fields = new ArrayList<>();
    /** The current value of each text field and check box, by field name. */
    private final Map<String, String> _values = new HashMap<>();
    /** The signature boxes by field name; kept while pages change. */
    private final Map<String, WriteBox> _writeBoxes = new HashMap<>();

    private FrameLayout _pageLayout;
    private ImageView _pageImage;
    private TextView _pageLabel;
    private Button _previousPageButton;
    private Button _nextPageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        setTheme(App.ThemeResID);
        setContentView(R.layout.activity_edit_pdf);

        _pageLayout = findViewById(R.id.editPdf_pageLayout);
        _pageImage = findViewById(R.id.editPdf_pageImage);
        _pageLabel = findViewById(R.id.editPdf_pageLabel);
        _previousPageButton = findViewById(R.id.editPdf_previousPageButton);
        _nextPageButton = findViewById(R.id.editPdf_nextPageButton);
        Button saveButton = findViewById(R.id.editPdf_saveButton);
        Button cancelButton = findViewById(R.id.editPdf_cancelButton);
        UIHelper.applySelectedButtonBackgroundStyle(saveButton);
        UIHelper.changeToUnselectedAppearance(cancelButton);
        UIHelper.changeToUnselectedAppearance(_previousPageButton);
        UIHelper.changeToUnselectedAppearance(_nextPageButton);

        _previousPageButton.setOnClickListener(v -> showPage(_pageIndex - 1));
        _nextPageButton.setOnClickListener(v -> showPage(_pageIndex + 1));
        saveButton.setOnClickListener(v -> save());
        cancelButton.setOnClickListener(v -> close());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });

        // Any exception while loading shows the not-found error and disables Save, so save() never
        // runs on a half-loaded document.
        try {
            _groupName = getIntent().getStringExtra("com.ixdaren.mobileehr.IntentExtra.GroupName");
            long answerGroupID = getIntent().getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1L);
            _document = QuestionUtility.getAnswerGroupByID(answerGroupID);
            _pdfFile = _document != null ? PDFUtil.getPDFFile(_document) : null;
            if (_pdfFile == null || !_pdfFile.exists()) {
                LogUtil.logError(TAG, _hashCode + "onCreate(): Error - no PDF file for AnswerGroupID=" + answerGroupID + ", group '" + _groupName + "'");
                showError(getString(R.string.editPdf_DocumentNotFound));
                saveButton.setEnabled(false);
                _previousPageButton.setEnabled(false);
                _nextPageButton.setEnabled(false);
                return;
            }
            ((TextView) findViewById(R.id.editPdf_title)).setText(DocumentUtil.getDocumentTitle(_document));
            // A signed document is read-only: Save is hidden, every field view is disabled, and
            // close leaves without asking.
            _isReadOnly = DocumentUtil.isSigned(_document);
            saveButton.setVisibility(_isReadOnly ? View.GONE : View.VISIBLE);
            _pageCount = PDFUtil.getPageCount(_pdfFile);
            _fields = PDFUtil.getFormFields(_pdfFile);
            // Signature fields get no entry in _values, since their state is the ink of their
            // WriteBox; a null value is stored as "" so the text box and isChecked always get a
            // string.
            for (PDFUtil.FormField field : _fields) {
                if (!field.isSignature)
                    _values.put(field.name, field.value != null ? field.value : "");
            }
            // The page is drawn once the screen has its width.
            _pageLayout.post(() -> showPage(0));
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error opening document - " + ex.getMessage(), ex);
            showError(getString(R.string.editPdf_DocumentNotFound));
            saveButton.setEnabled(false);
        }
    }

    private void showError(String message) {
        TextView errorText = findViewById(R.id.editPdf_errorText);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the page at the width of the screen and puts the page's fields over it.
     */
    private void showPage(int pageIndex) {
        // Rejects Previous on the first page, Next on the last, and every index when the page
        // count is 0.
        if (pageIndex < 0 || pageIndex >= _pageCount)
            return;
        try {
            _pageIndex = pageIndex;
            _pageLabel.setText(String.format(getString(R.string.editPdf_PageOfPages), pageIndex + 1, _pageCount));
            _previousPageButton.setEnabled(pageIndex > 0);
            _nextPageButton.setEnabled(pageIndex < _pageCount - 1);

            // Falls back to the display width when the layout has not been measured yet.
            int widthPx = _pageLayout.getWidth() > 0 ? _pageLayout.getWidth() : getResources().getDisplayMetrics().widthPixels;
            SizeF pageSize = PDFUtil.getPageSizeInPoints(_pdfFile, pageIndex);
            // Pixels per PDF point; e.g. a 1224 px layout and a 612 pt wide page give scale 2.0,
            // so a 792 pt tall page becomes an image 1584 px high.
            float scale = widthPx / pageSize.width;
            Bitmap page = PDFUtil.renderPage(_pdfFile, pageIndex, scale);
            _pageImage.setImageBitmap(page);
            _pageImage.setLayoutParams(new FrameLayout.LayoutParams(widthPx, Math.round(pageSize.height * scale)));

            // Drop the previous page's fields (the page image stays first).
            while (_pageLayout.getChildCount() > 1)
                _pageLayout.removeViewAt(1);
            // Only fields whose page index matches get a view; the others keep their state in
            // _values or _writeBoxes.
            for (PDFUtil.FormField field : _fields) {
                if (field.pageIndex == pageIndex)
                    addFieldView(field, scale);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "showPage(): Error showing page " + pageIndex + " - " + ex.getMessage(), ex);
            showError(ex.getMessage());
        }
    }

    private void addFieldView(final PDFUtil.FormField field, float scale) {
        // The field rectangle is scaled by the page's scale and used as measured from the page's
        // top-left corner; e.g. left 100, top 50, width 200, height 20 at scale 2 places a 400 by
        // 40 px view at 200, 100.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(field.rect.width() * scale), Math.round(field.rect.height() * scale));
        params.leftMargin = Math.round(field.rect.left * scale);
        params.topMargin = Math.round(field.rect.top * scale);
        View view;
        if (field.isSignature) {
            // One WriteBox per field name, made on first display and reused afterwards, so the ink
            // survives paging back and forth.
            WriteBox writeBox = _writeBoxes.get(field.name);
            if (writeBox == null) {
                writeBox = new WriteBox(this);
                writeBox.setHint(getString(R.string.editPdf_SignHere));
                writeBox.setOnClickListener(v -> _isChanged = true);
                _writeBoxes.put(field.name, writeBox);
            }
            // A view that still has a parent cannot be added to another layout, so it is detached
            // first.
            if (writeBox.getParent() != null)
                ((ViewGroup) writeBox.getParent()).removeView(writeBox);
            view = writeBox;
        } else if (field.isCheckBox) {
            CheckBox checkBox = new CheckBox(this);
            // The stored value is applied before the listener is attached, so restoring it does
            // not mark the document changed.
            checkBox.setChecked(isChecked(_values.get(field.name)));
            checkBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                _values.put(field.name, isChecked ? "true" : "false");
                _isChanged = true;
            });
            checkBox.setPadding(0, 0, 0, 0);
            view = checkBox;
        } else {
            EditText editText = new EditText(this);
            // As with the check box, the text is set before the watcher is added, so showing a
            // page does not count as an edit.
            editText.setText(_values.get(field.name));
            editText.setBackgroundColor(ColorHelper.getPDFTextBoxBackgroundColor());
            editText.setPadding(2, 0, 2, 0);
            editText.setSingleLine(true);
            // The text is 60% of the box height in pixels, but at least 8 px; e.g. a 40 px high
            // box gets 24 px text.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, params.height * 0.6f));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    _values.put(field.name, s.toString());
                    _isChanged = true;
                }
            });
            view = editText;
        }
        // In read-only mode every field view is disabled, so neither values nor ink can change.
        view.setEnabled(!_isReadOnly);
        _pageLayout.addView(view, params);
    }

    /**
     * Only "true", "yes" or "on" in any letter case count as checked; null, "" and anything else
     * are unchecked.
     */
    private static boolean isChecked(String value) {
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"));
    }

    /**
     * Writes the fields and signatures into the document's file, marks its pdfData answer
     * changed, and flattens it when every signature field is signed.
     */
    private void save() {
        LogUtil.logInformation(TAG, _hashCode + "save(): AnswerGroupID=" + (_document != null ? _document.uniqueID : null));
        // A signed document, or one whose file was not found, is never written.
        if (_isReadOnly || _pdfFile == null)
            return;
        try {
            // allSigned stays true only if every signature field has a WriteBox with ink. A field
            // whose page was never shown has no box, so it counts as unsigned. With no signature
            // fields, allSigned stays true and flattening is submitted.
            boolean allSigned = true;
            boolean anySigned = false;
            boolean hasSignatureFields = false;
            for (PDFUtil.FormField field : _fields) {
                if (!field.isSignature) continue;
                hasSignatureFields = true;
                WriteBox writeBox = _writeBoxes.get(field.name);
                if (writeBox != null && writeBox.hasInk())
                    anySigned = true;
                else
                    allSigned = false;
            }
            // A document without signature fields is accepted by saving it, even unchanged.
            if (!_isChanged && !anySigned && hasSignatureFields) {
                // Nothing is written and no result is set, so the caller gets the default
                // cancelled result.
                finish();
                return;
            }
            // Every entry in _values is written, edited or not, before any signature image is
            // drawn.
            PDFUtil.fillFormFields(_pdfFile, _values);
            // Only boxes with ink are drawn, each into its field's rectangle on its own page, in
            // PDF points.
            for (PDFUtil.FormField field : _fields) {
                WriteBox writeBox = _writeBoxes.get(field.name);
                if (field.isSignature && writeBox != null && writeBox.hasInk())
                    PDFUtil.drawImage(_pdfFile, field.pageIndex, field.rect, writeBox.getBitmap());
            }

            // The pdfData answer is looked up in the document's own group. If it is missing, the
            // file is still written but not marked for upload.
            Answer pdfAnswer = QuestionUtility.getAnswerForQuestionName("pdfData", _document, _document.questionGroupObj.groupName);
            if (pdfAnswer != null)
                pdfAnswer.changed = true;
            // The data layer is saved before the pending-data file is written, so the file holds
            // the changed flag.
            DataLayerHelper.saveContext();
            if (App.isUnsubmittedNewClient())
                FileUtil.savePendingDataToFile();

            // Flattening runs as a background task keyed by the document's uniqueID and may still
            // be running after this activity finishes.
            if (allSigned) {
                LogUtil.logInformation(TAG, _hashCode + "save(): all signature fields signed - flattening document " + _document.uniqueID);
                BackgroundTaskRunner.submitTask(Task.getTask(Task.Name.FLATTEN_PDF), _document.uniqueID);
            }
            // RESULT_OK is only set after a save that wrote the file.
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
            // On failure the activity stays open with the error shown, so the user can retry or
            // cancel.
            LogUtil.logException(TAG, _hashCode + "save(): Error saving document - " + ex.getMessage(), ex);
            showError(getString(R.string.editPdf_SaveFailed));
        }
    }

    /**
     * Leaves the document; unsaved changes are given up only after the user agrees.
     */
    private void close() {
        // Ink in any signature box counts as unsaved work, as well as _isChanged.
        boolean hasInk = false;
        for (WriteBox writeBox : _writeBoxes.values())
            hasInk |= writeBox.hasInk();
        if (_isReadOnly || (!_isChanged && !hasInk)) {
            finish();
            return;
        }
        // The dialog finishes the activity only when it is dismissed with the positive response;
        // otherwise the user stays on the document.
        PopupManager.initialize(getString(R.string.editPdf_DiscardChanges_Title), getString(R.string.editPdf_DiscardChanges_Message),
                getString(R.string.Cancel), getString(R.string.editPdf_Discard));
        PopupManager.addOnDismissListener((DialogInterface dialog) -> {
            if (PopupManager.isResponsePositive())
                finish();
        });
        PopupManager.show(this);
    }
}
