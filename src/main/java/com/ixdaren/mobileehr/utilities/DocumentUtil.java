package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.FileDataEntity;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.tasks.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The client's documents: copies of the practice's standard document templates (answer groups of
 * "Document Templates" named "Standard Documents") that the client reads, fills in and signs.
 * <p>
 * Each client document is an answer group of the client-level question group "Client Documents"
 * under the client's "Users" group, with the answers fileName, pdfData (the URL of the client's
 * own copy of the PDF, named "&lt;practiceID&gt;-&lt;pdfData answer ID&gt;.pdf"), pdfThumbNail,
 * document category, documentGroup, template (the template group's ID), signed and date signed.
 */
public final class DocumentUtil {

    private static final String TAG = LogUtil.makeTag(DocumentUtil.class);

    static final String CLIENT_DOCUMENTS_GROUP_NAME = "Client Documents";
    private static final String TEMPLATES_GROUP_NAME = "Document Templates";

    /**
     * The "pdfData" answer of a client document found by the last check: while it stays attached,
     * the documents have been created for this client. Cleared at login, since it belongs to the
     * previous client.
     */
    private static Answer _addedStandardDocumentsAnswer;

    private DocumentUtil() {
    }

    public static void clearAddedStandardDocumentsAnswer() {
        _addedStandardDocumentsAnswer = null;
    }

    /**
     * True while the current client has no documents created from the templates yet.
     */
    public static boolean haveNotCreatedClientDocuments() {
        Answer cached = _addedStandardDocumentsAnswer;
        if (cached != null && cached.answerGroupObj != null && !cached.deleted) {
            return false;
        }
        _addedStandardDocumentsAnswer = null;
        for (AnswerGroup document : getClientDocuments()) {
            Answer pdfAnswer = PDFUtil.getPDFAnswer(document);
            if (pdfAnswer != null) {
                _addedStandardDocumentsAnswer = pdfAnswer;
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a client document for each standard template not copied yet (body of the
     * CREATE_CLIENT_DOCUMENTS task). The template's downloaded PDF is copied to the client's own
     * file, whose URL holds the new answer's ID so the next sync uploads it. A template whose PDF
     * has not been downloaded is skipped.
     *
     * @param progress reports one step per template
     * @throws IOException   when a PDF cannot be copied
     * @throws MEHRException without a current client, or when the "Client Documents" group lacks
     *                       its "pdfData" question
     */
    public static void createClientDocuments(ProgressHandler progress) throws IOException {
        if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
            throw new MEHRException("No current client - client documents not created");
        }
        Question pdfQuestion = QuestionUtility.getQuestionByName("pdfData", CLIENT_DOCUMENTS_GROUP_NAME);
        if (pdfQuestion == null) {
            throw new MEHRException("Question 'pdfData' does not exist in group '" + CLIENT_DOCUMENTS_GROUP_NAME + "'");
        }

        List<FileDataEntity> templates = DataLayerHelper.getStandardTemplates();
        Set<String> copiedTemplates = new HashSet<>();
        for (AnswerGroup document : getClientDocuments()) {
            String templateID = getComment(document, "template");
            if (templateID != null) {
                copiedTemplates.add(templateID);
            }
        }

        progress.ProgressMax = Math.max(templates.size(), 1);
        int step = 0;
        int created = 0;
        for (FileDataEntity template : templates) {
            step++;
            String title = getTitleFromFileName(template.fileName);
            progress.updateProgress(step, null, title);
            if (copiedTemplates.contains(Long.toString(template.uniqueID))) {
                continue;
            }
            AnswerGroup templateGroup = QuestionUtility.getAnswerGroupByID(template.uniqueID);
            Answer templatePDF = templateGroup != null ?
                    QuestionUtility.getAnswerForQuestionName("pdfData", templateGroup, TEMPLATES_GROUP_NAME) : null;
            File source = PDFUtil.getPDFFile(templatePDF);
            if (source == null || !source.exists()) {
                LogUtil.logWarning(TAG, "createClientDocuments(): Warning - the PDF of template '" + template.fileName + "' (" +
                        template.uniqueID + ") has not been downloaded - document not created");
                continue;
            }

            AnswerGroup document = QuestionUtility.createAnswerGroup(CLIENT_DOCUMENTS_GROUP_NAME, App.CurrentClient.userObj);
            document.setName(title);
            setAnswer(document, "fileName", template.fileName, null);
            setAnswer(document, "template", Long.toString(template.uniqueID), null);
            setAnswer(document, "documentGroup", template.documentGroup, null);
            setAnswer(document, "document category", null, template.documentCategory);
            Question thumbnailQuestion = QuestionUtility.getQuestionByName("pdfThumbNail", CLIENT_DOCUMENTS_GROUP_NAME);
            if (thumbnailQuestion != null && !TextUtils.isEmpty(template.pdfThumbNail)) {
                QuestionUtility.createNewAnswer(thumbnailQuestion, document).setThumbNailImage(template.pdfThumbNail);
            }

            Answer pdfAnswer = QuestionUtility.createNewAnswer(pdfQuestion, document);
            String filename = App.getPracticeID() + "-" + pdfAnswer.uniqueID + ".pdf";
            File target = FileUtil.getFileByFilename(filename);
            if (target.exists()) {
                FileUtil.deleteFile(target);
            }
            FileUtil.copyFile(source, target);
            pdfAnswer.setDataBlob(URLHelper.getImageURL(filename));
            created++;
        }
        LogUtil.logInformation(TAG, "createClientDocuments(): " + created + " of " + templates.size() + " standard documents created");
    }

    /**
     * The number of the client's documents not signed yet; -1 when the practice has standard
     * templates but the client's documents have not been created (none of them can be signed).
     */
    public static int numberOfUnsignedDocuments() {
        if (haveNotCreatedClientDocuments()) {
            try {
                return DataLayerHelper.getStandardTemplates().isEmpty() ? 0 : -1;
            } catch (Exception e) {
                LogUtil.logException(TAG, "numberOfUnsignedDocuments(): Error reading the standard templates - " + e.getMessage(), e);
                return 0;
            }
        }
        int unsigned = 0;
        for (AnswerGroup document : getClientDocuments()) {
            if (!isSigned(document)) {
                unsigned++;
            }
        }
        return unsigned;
    }

    /**
     * The current client's documents, ordered by document group, then title.
     */
    public static List<AnswerGroup> getClientDocuments() {
        if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
            return new ArrayList<>();
        }
        List<AnswerGroup> documents = QuestionUtility.getAnswerGroups(CLIENT_DOCUMENTS_GROUP_NAME, App.CurrentClient.userObj);
        Collections.sort(documents, new Comparator<AnswerGroup>() {
            @Override
            public int compare(AnswerGroup lhs, AnswerGroup rhs) {
                String leftGroup = getComment(lhs, "documentGroup");
                String rightGroup = getComment(rhs, "documentGroup");
                int result = (leftGroup == null ? "" : leftGroup).compareToIgnoreCase(rightGroup == null ? "" : rightGroup);
                return result != 0 ? result : getDocumentTitle(lhs).compareToIgnoreCase(getDocumentTitle(rhs));
            }
        });
        return documents;
    }

    /** The name shown for a document: its name, else its file name without ".pdf". */
    public static String getDocumentTitle(AnswerGroup document) {
        if (!TextUtils.isEmpty(document.getName())) {
            return document.getName();
        }
        return getTitleFromFileName(getComment(document, "fileName"));
    }

    public static boolean isSigned(AnswerGroup document) {
        Answer signed = QuestionUtility.getAnswerForQuestionName("signed", document, CLIENT_DOCUMENTS_GROUP_NAME);
        return signed != null && Bool.isTrue(signed.getYesNo());
    }

    /** The local thumbnail image of a document, or null when it has none or it is not downloaded. */
    public static File getThumbnailFile(AnswerGroup document) {
        Answer thumbnail = QuestionUtility.getAnswerForQuestionName("pdfThumbNail", document, CLIENT_DOCUMENTS_GROUP_NAME);
        if (thumbnail == null || TextUtils.isEmpty(thumbnail.getThumbNailImage())) {
            return null;
        }
        String filename = URLHelper.getFilenameFromURL(URLHelper.fixImageURL(thumbnail.getThumbNailImage()));
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        File file = FileUtil.getFileByFilename(filename);
        return file.exists() ? file : null;
    }

    /**
     * Records that the client signed a document (yes to "signed", now as "date signed").
     */
    static void setSigned(AnswerGroup document) {
        Question signedQuestion = QuestionUtility.getQuestionByName("signed", CLIENT_DOCUMENTS_GROUP_NAME);
        if (signedQuestion != null) {
            QuestionUtility.getOrCreateAnswerForQuestion(signedQuestion, document).setYesNo(true);
        } else {
            LogUtil.logWarning(TAG, "setSigned(): Warning - question 'signed' does not exist in '" + CLIENT_DOCUMENTS_GROUP_NAME + "'");
        }
        Question dateQuestion = QuestionUtility.getQuestionByName("date signed", CLIENT_DOCUMENTS_GROUP_NAME);
        if (dateQuestion != null) {
            QuestionUtility.getOrCreateAnswerForQuestion(dateQuestion, document).setDateTime(new Date());
        }
    }

    private static void setAnswer(AnswerGroup document, String questionName, String comment, String comboSelection) {
        if (TextUtils.isEmpty(comment) && TextUtils.isEmpty(comboSelection)) {
            return;
        }
        Question question = QuestionUtility.getQuestionByName(questionName, CLIENT_DOCUMENTS_GROUP_NAME);
        if (question == null) {
            return;
        }
        Answer answer = QuestionUtility.createNewAnswer(question, document);
        if (comment != null) {
            answer.setComment(comment);
        }
        if (comboSelection != null) {
            answer.setComboSelection(comboSelection);
        }
    }

    private static String getComment(AnswerGroup document, String questionName) {
        Answer answer = QuestionUtility.getAnswerForQuestionName(questionName, document, CLIENT_DOCUMENTS_GROUP_NAME);
        return answer != null ? answer.getComment() : null;
    }

    private static String getTitleFromFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        return fileName.toLowerCase().endsWith(".pdf") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }
}
