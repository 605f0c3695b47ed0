/*
 * Exercises the document editor: a document is opened from the chart's Documents tab or from a
 * document question, a text field is filled, the WriteBox is signed and the document is saved. The
 * test then reads the PDF with PdfBox once the app has flattened it and the sync has uploaded it.
 * Static helpers walk the view tree for views of a type, find a document's tile by the AnswerGroup
 * tag on it, draw one stroke, and read a PDF's text. Opening the chart, tapping photo buttons,
 * pressing dialog buttons and waiting for uploads come from PhotoScreenTestBase.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.WriteBox;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Documents (M9, M16): opened from the Documents tab or a document question into EditPDFActivity,
 * filled in, signed in its WriteBox and saved; FLATTEN_PDF makes it final and the next sync uploads
 * it to the web-service stand-in.
 */
public class EditPDFActivityTest extends PhotoScreenTestBase
{
    /**
     * ID of the document question in the second client's chart, passed to tapPhotoButton.
     */
    static final long DOCUMENT_QUESTION = 1203L;

    /**
     * Depth first, each view before its children; one list is filled through the recursion and
     * returned.
     */
    static <T extends View> List<T> viewsOf(View root, Class<T> type, List<T> found)
    {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) viewsOf(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    /** Opens the Documents tab and waits for a document of the given title to be listed. */
    static View documentTile(MainActivity chart, String title) throws Exception
    {
        TabLayout tabs = chart.findViewById(R.id.main_tabs);
        // Selects the tab by its shown text; if no tab matches, nothing changes and the wait below
        // times out.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("Documents".equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        View[] tile = new View[1];
        waitFor("the document " + title, () -> {
            // Every RecyclerView in the window is measured up to 4000 pixels tall so that its
            // tiles exist as children; a tile whose tag is the wanted title is kept, and a later
            // match replaces an earlier one.
            for (RecyclerView grid : viewsOf(chart.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>())) {
                grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
                grid.layout(0, 0, 1080, grid.getMeasuredHeight());
                for (int i = 0; i < grid.getChildCount(); i++) {
                    Object tag = grid.getChildAt(i).getTag();
                    if (tag instanceof AnswerGroup && title.equals(DocumentUtil.getDocumentTitle((AnswerGroup) tag))) tile[0] = grid.getChildAt(i);
                }
            }
            // The tile counts only once loading and syncing have ended.
            return !App.isLoadingOrSyncing() && tile[0] != null;
        }, 60);
        return tile[0];
    }

    /** Writes in a box as a finger would. */
    static void sign(WriteBox box)
    {
        // Down, move and up events share the down time t and have rising event times, so the box
        // sees a single stroke.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 12, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 80, 6, 0));
    }

    static String textOf(File pdf) throws Exception
    {
        // try-with-resources closes the loaded PDDocument.
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void fillsSignsAndSavesADocumentFromTheDocumentsTab() throws Exception
    {
        MainActivity chart = openChart();
        assertEquals("not created yet", -1, DocumentUtil.numberOfUnsignedDocuments());
        documentTile(chart, "Consent to Care").performClick();
        // Tapping the tile created the client's documents, two of them unsigned.
        assertEquals(2, DocumentUtil.numberOfUnsignedDocuments());
        EditPDFActivity edit = openFromChart(EditPDFActivity.class);
        idleMain();
        assertEquals("Consent to Care", ((TextView) edit.findViewById(R.id.editPdf_title)).getText().toString());
        ViewGroup page = edit.findViewById(R.id.editPdf_pageLayout);
        List<EditText> textFields = viewsOf(page, EditText.class, new ArrayList<>());
        assertEquals(3, textFields.size());
        textFields.get(0).setText("Anna Baker");
        sign(viewsOf(page, WriteBox.class, new ArrayList<>()).get(0));
        edit.findViewById(R.id.editPdf_saveButton).performClick();
        // Saving finishes the editor at once.
        assertTrue(edit.isFinishing());
        // the chart comes back, and saves, before the task has flattened the document
        backToChart();

        // FLATTEN_PDF: the answer's file holds the values, has no fields left, and is signed.
        AnswerGroup consent = null;
        for (AnswerGroup document : DocumentUtil.getClientDocuments())
            if (DocumentUtil.getDocumentTitle(document).equals("Consent to Care")) consent = document;
        AnswerGroup signed = consent;
        // The loop reassigns consent, so the lambda uses the effectively final copy in signed.
        waitFor("the document to be flattened", () -> DocumentUtil.isSigned(signed), 30);
        File pdf = PDFUtil.getPDFFile(consent);
        // No form fields left and the typed name present as page text show that the values were
        // flattened into the page.
        assertTrue(PDFUtil.getFormFields(pdf).isEmpty());
        assertTrue(textOf(pdf).contains("Anna Baker"));
        // Signing one document takes the unsigned count from 2 to 1.
        assertEquals(1, DocumentUtil.numberOfUnsignedDocuments());
        waitForUpload(pdf.getName());
        // its "signed" mark and date reach the practice with the same sync
        assertEquals("true", ChartTestBase.practiceAnswer(server, "signed", "yesNo"));
        assertNotNull(ChartTestBase.practiceAnswer(server, "date signed", "dateTime"));

        // A signed document opens read-only.
        documentTile(main.get(), "Consent to Care").performClick();
        EditPDFActivity again = openFromChart(EditPDFActivity.class);
        idleMain();
        assertEquals(View.GONE, again.findViewById(R.id.editPdf_saveButton).getVisibility());
        for (EditText field : viewsOf(again.findViewById(R.id.editPdf_pageLayout), EditText.class, new ArrayList<>()))
            assertFalse(field.isEnabled());
    }

    @Test
    public void aDocumentQuestionOpensItsDocumentAndRemovingItAsksFirst() throws Exception
    {
        // A different client, whose chart has the document question.
        main = logIn("Riverside Midwifery", "beth.cole@example.com", "Autumn2025!");
        waitFor("the chart to load", () -> !App.isLoadingOrSyncing(), 60);
        MainActivity chart = main.get();
        tapPhotoButton(chart, DOCUMENT_QUESTION, chart.getString(R.string.View_Document));
        EditPDFActivity edit = openFromChart(EditPDFActivity.class);
        idleMain();
        assertEquals(300150L, edit.getIntent().getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", 0));
        assertEquals("Consent to Care", ((TextView) edit.findViewById(R.id.editPdf_title)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPdf_saveButton).getVisibility());

        // Leaving with changes asks first.
        viewsOf(edit.findViewById(R.id.editPdf_pageLayout), EditText.class, new ArrayList<>()).get(0).setText("Beth");
        edit.findViewById(R.id.editPdf_cancelButton).performClick();
        idleMain();
        // Cancel with unsaved edits opens a confirmation instead of closing; the positive button
        // then leaves.
        assertFalse(edit.isFinishing());
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        backToChart();

        chart = main.get();
        tapPhotoButton(chart, DOCUMENT_QUESTION, chart.getString(R.string.Remove_Document));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Consent form\" document?", shadowOf(confirm).getMessage().toString());
        // The negative button keeps the document, and the answer is checked to still exist.
        pressButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull("kept when cancelled", answer("document", "Other Information"));
        tapPhotoButton(chart, DOCUMENT_QUESTION, chart.getString(R.string.Remove_Document));
        pressButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(answer("document", "Other Information"));
    }

    @Test
    public void aDocumentWithoutItsFileSaysSo() throws Exception
    {
        openChart();
        // A brand-new Client Documents answer group has no PDF file, so the editor shows the
        // not-found error and disables Save.
        App.gotoEditPDFActivity(main.get(), QuestionUtility.createAnswerGroup("Client Documents", App.CurrentClient.userObj));
        EditPDFActivity edit = openFromChart(EditPDFActivity.class);
        TextView error = edit.findViewById(R.id.editPdf_errorText);
        assertEquals(edit.getString(R.string.editPdf_DocumentNotFound), error.getText().toString());
        assertFalse(edit.findViewById(R.id.editPdf_saveButton).isEnabled());
    }
}
