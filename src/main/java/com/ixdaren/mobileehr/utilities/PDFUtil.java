package com.ixdaren.mobileehr.utilities;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PDF documents of the client (PdfBox-Android): rendering pages, reading and filling the form
 * fields, stamping a signature image, and flattening a finished form.
 * <p>
 * Every change is written to a temporary file first, which then replaces the document's file, so
 * a failure never leaves a half-written PDF behind.
 */
public final class PDFUtil {

    private static final String TAG = LogUtil.makeTag(PDFUtil.class);

    private static final String PDF_DATA_QUESTION_NAME = "pdfData";

    private PDFUtil() {
    }

    /**
     * A form field and where its (first) widget sits: page index and rectangle in PDF points,
     * measured from the page's top-left corner.
     */
    public static class FormField {
        public String name;
        public String value;
        public boolean isCheckBox;
        public boolean isSignature;
        public int pageIndex;
        public RectF rect;
    }

    //region Documents of the data model

    /**
     * Flattens the form fields of a client document into its page content and rewrites the file,
     * then marks the document signed and its "pdfData" answer changed and saves the context, so
     * the next sync uploads the finished PDF with its "signed" mark. Runs as the FLATTEN_PDF task.
     *
     * @param id the document AnswerGroup's uniqueID, or the uniqueID of its "pdfData" answer
     * @throws IOException   when the PDF cannot be read or written
     * @throws MEHRException when no document or local PDF file exists for the id
     */
    public static void flattenPDFViaRewrite(long id) throws IOException {
        AnswerGroup document = QuestionUtility.getAnswerGroupByID(id);
        Answer pdfAnswer = document != null ? getPDFAnswer(document) : QuestionUtility.getAnswerByID(id);
        if (pdfAnswer == null) {
            throw new MEHRException("No document with id " + id + " - nothing to flatten");
        }
        if (document == null) {
            document = pdfAnswer.answerGroupObj;
        }
        File file = getPDFFile(pdfAnswer);
        if (file == null || !file.exists()) {
            throw new MEHRException("The PDF file of document " + id + " does not exist - nothing to flatten");
        }

        LogUtil.logInformation(TAG, "flattenPDFViaRewrite(): flattening " + file.getName());
        ensureResourceLoader();
        File rewritten = getRewriteFile(file);
        try (PDDocument pdf = PDDocument.load(file)) {
            PDAcroForm acroForm = pdf.getDocumentCatalog().getAcroForm();
            if (acroForm != null) {
                acroForm.flatten();
            }
            pdf.save(rewritten);
        }
        FileUtil.replaceFile(file, rewritten);

        pdfAnswer.changed = true;
        if (document != null) {
            DocumentUtil.setSigned(document);
        }
        DataLayerHelper.saveContext();
    }

    /** The local PDF file of a document answer group (its "pdfData" answer), or null. */
    public static File getPDFFile(AnswerGroup documentAnswerGroup) {
        return documentAnswerGroup == null ? null : getPDFFile(getPDFAnswer(documentAnswerGroup));
    }

    static Answer getPDFAnswer(AnswerGroup documentAnswerGroup) {
        for (Answer answer : documentAnswerGroup.answers) {
            if (answer.questionObj != null && PDF_DATA_QUESTION_NAME.equals(answer.questionObj.questionName)) {
                return answer;
            }
        }
        return null;
    }

    static File getPDFFile(Answer pdfAnswer) {
        if (pdfAnswer == null || TextUtils.isEmpty(pdfAnswer.getDataBlob())) {
            return null;
        }
        String filename = URLHelper.getFilenameFromURL(URLHelper.fixPDFURLString(pdfAnswer.getDataBlob()));
        return TextUtils.isEmpty(filename) ? null : FileUtil.getFileByFilename(filename);
    }

    //endregion

    //region Pages

    public static int getPageCount(File pdfFile) throws IOException {
        ensureResourceLoader();
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            return pdf.getNumberOfPages();
        }
    }

    /** The visible (crop box) size of a page, in points. */
    public static SizeF getPageSizeInPoints(File pdfFile, int pageIndex) throws IOException {
        ensureResourceLoader();
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            PDRectangle box = pdf.getPage(pageIndex).getCropBox();
            return new SizeF(box.getWidth(), box.getHeight());
        }
    }

    /**
     * Draws a page into a bitmap, scale pixels per point (1 = 72 dpi), with the form fields'
     * current values.
     */
    public static Bitmap renderPage(File pdfFile, int pageIndex, float scale) throws IOException {
        ensureResourceLoader();
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            return new PDFRenderer(pdf).renderImage(pageIndex, scale);
        }
    }

    //endregion

    //region Form fields

    /** Every terminal form field of the document with its value and position. */
    public static List<FormField> getFormFields(File pdfFile) throws IOException {
        ensureResourceLoader();
        List<FormField> fields = new ArrayList<>();
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            PDAcroForm acroForm = pdf.getDocumentCatalog().getAcroForm();
            if (acroForm == null) {
                return fields;
            }
            for (PDField field : acroForm.getFieldTree()) {
                if (!(field instanceof PDTerminalField) || field.getWidgets().isEmpty()) {
                    continue;
                }
                PDAnnotationWidget widget = field.getWidgets().get(0);
                int pageIndex = getPageIndex(pdf, widget);
                if (pageIndex < 0 || widget.getRectangle() == null) {
                    continue;
                }
                FormField formField = new FormField();
                formField.name = field.getFullyQualifiedName();
                formField.isCheckBox = field instanceof PDCheckBox;
                formField.isSignature = field instanceof PDSignatureField;
                formField.value = formField.isCheckBox ?
                        Boolean.toString(((PDCheckBox) field).isChecked()) : field.getValueAsString();
                formField.pageIndex = pageIndex;
                formField.rect = toTopLeftRect(pdf.getPage(pageIndex).getCropBox(), widget.getRectangle());
                fields.add(formField);
            }
        }
        return fields;
    }

    /**
     * Sets form field values by fully qualified name and rewrites the file. Check boxes take
     * "true"/"yes"/"on" (checked) or anything else (unchecked); unknown and signature fields are
     * skipped.
     */
    public static void fillFormFields(File pdfFile, Map<String, String> values) throws IOException {
        ensureResourceLoader();
        File rewritten = getRewriteFile(pdfFile);
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            PDAcroForm acroForm = pdf.getDocumentCatalog().getAcroForm();
            if (acroForm == null) {
                throw new MEHRException(pdfFile.getName() + " has no form fields");
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                PDField field = acroForm.getField(entry.getKey());
                if (field == null || field instanceof PDSignatureField) {
                    LogUtil.logWarning(TAG, "fillFormFields(): Warning - no fillable field '" + entry.getKey() + "' - skipped");
                    continue;
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (field instanceof PDCheckBox) {
                    String v = value.trim().toLowerCase();
                    if (v.equals("true") || v.equals("yes") || v.equals("on")) {
                        ((PDCheckBox) field).check();
                    } else {
                        ((PDCheckBox) field).unCheck();
                    }
                } else {
                    field.setValue(value);
                }
            }
            pdf.save(rewritten);
        }
        FileUtil.replaceFile(pdfFile, rewritten);
    }

    /**
     * Draws an image (a signature, for example) into a page at a rectangle given in points from
     * the page's top-left corner, and rewrites the file.
     */
    public static void drawImage(File pdfFile, int pageIndex, RectF rectInPoints, Bitmap image) throws IOException {
        ensureResourceLoader();
        File rewritten = getRewriteFile(pdfFile);
        try (PDDocument pdf = PDDocument.load(pdfFile)) {
            PDPage page = pdf.getPage(pageIndex);
            PDRectangle box = page.getCropBox();
            PDImageXObject xObject = LosslessFactory.createFromImage(pdf, image);
            try (PDPageContentStream stream = new PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                float x = box.getLowerLeftX() + rectInPoints.left;
                float y = box.getUpperRightY() - rectInPoints.bottom;
                stream.drawImage(xObject, x, y, rectInPoints.width(), rectInPoints.height());
            }
            pdf.save(rewritten);
        }
        FileUtil.replaceFile(pdfFile, rewritten);
    }

    private static int getPageIndex(PDDocument pdf, PDAnnotationWidget widget) throws IOException {
        PDPage page = widget.getPage();
        if (page != null) {
            return pdf.getPages().indexOf(page);
        }
        // Widgets without a /P entry: find the page that lists the widget among its annotations.
        for (int i = 0; i < pdf.getNumberOfPages(); i++) {
            for (PDAnnotation annotation : pdf.getPage(i).getAnnotations()) {
                if (annotation.getCOSObject() == widget.getCOSObject()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static RectF toTopLeftRect(PDRectangle pageBox, PDRectangle rect) {
        float left = rect.getLowerLeftX() - pageBox.getLowerLeftX();
        float top = pageBox.getUpperRightY() - rect.getUpperRightY();
        return new RectF(left, top, left + rect.getWidth(), top + rect.getHeight());
    }

    //endregion

    private static File getRewriteFile(File pdfFile) {
        // Next to the document, so the final rename stays within one folder.
        File rewritten = new File(pdfFile.getParentFile(), pdfFile.getName() + ".rewrite");
        FileUtil.deleteTempFile(rewritten);
        return rewritten;
    }

    private static void ensureResourceLoader() {
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(App.AppContext);
        }
    }
}
