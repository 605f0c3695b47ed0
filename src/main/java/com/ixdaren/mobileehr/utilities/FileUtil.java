/*
 * Manages the app's on-disk data: it resolves paths under App.FilesDir and App.CacheDir, reads and
 * writes whole files, and downloads files over HTTPS. When App.isNewClient() is true, most path
 * helpers resolve into a NewClient subfolder, so the same filename maps to a different file
 * depending on that global state. Downloads stream into a "TEMP" sibling file through
 * saveResponseToFile, and only a complete download is renamed over the target.
 * savePendingDataToFile builds a JSON snapshot from ManagedObjectContext, LogUtil and App state
 * and writes it with saveStringToFile. Delete helpers differ on failure: deleteFile only logs,
 * while the deleteXxxFile variants throw MEHRException.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class FileUtil {
  private static final String TAG = LogUtil.makeTag(FileUtil.class);

  /**
   * Base filenames. Most are resolved through getFileByFilename, so their directory depends on
   * App.isNewClient(); the new-client data and transaction-and-log files are built directly under
   * App.FilesDir instead.
   */
  private static final String NEW_CLIENT_PENDING_DATA_FILENAME = "NewClientPendingData";
  public static final String DOWNLOADED_CLIENT_DATA_FILENAME = "ClientData";
  public static final String NEW_CLIENT_DATA_FILENAME = "NewClientData";
  public static final String SAVED_CLIENT_DATA_FILENAME = "SavedClientData";
  public static final String SAVED_PRACTICE_DATA_FILENAME = "SavedPracticeData";
  private static final String NEW_CLIENT_TRANSACTION_AND_LOG_FILENAME = "NewClientTransactionsAndLogs";
  private static final String STANDARD_PENDING_DATA_FILENAME_BASE = "PendingData";
  private static final String NEW_CLIENT_FOLDER = "NewClient";

  @SuppressWarnings("unused")
  public static File getTempPhotoFile() {
    return new File(App.CacheDir, "TempPhoto.tmp");
  }

  /**
   * Deletes any existing copy first, so the caller gets a path with no file at it. A failed delete
   * is only logged, so the old file can still be there afterwards.
   */
  public static File getTempFile() {
    File file = new File(App.CacheDir, "TempFile.tmp");
    if (file.exists())
      deleteFile(file);
    return file;
  }

  /**
   * Always resolves into the root of App.CacheDir, even for a new client. The name is the task's
   * base filename plus "TEMP".
   */
  public static File getTempFileForTask(Task task) {
    String filename = task.getBaseFilename() + "TEMP";
    return new File(App.CacheDir + File.separator + filename);
  }

  public static File getFileForTask(Task task) {
    String filename = task.getBaseFilename();
    return getFileByFilename(filename);
  }

  /**
   * Same layout as getFileByFilename, but rooted at App.CacheDir; for example "X" becomes
   * CacheDir/NewClient/X for a new client and CacheDir/X otherwise.
   */
  public static File getTempFileByFilename(String filename) {
    return App.isNewClient() ?
        new File(App.CacheDir + File.separator + NEW_CLIENT_FOLDER + File.separator + filename) :
        new File(App.CacheDir + File.separator + filename);
  }

  /**
   * For example "ClientData" resolves to FilesDir/NewClient/ClientData while App.isNewClient() is
   * true, and to FilesDir/ClientData otherwise. Callers must set the new-client state before
   * resolving, or they will read or write the other file.
   */
  public static File getFileByFilename(String filename) {
    return App.isNewClient() ?
        new File(App.FilesDir + File.separator + NEW_CLIENT_FOLDER + File.separator + filename) :
        new File(App.FilesDir + File.separator + filename);
  }

  /**
   * Uses mkdir, not mkdirs, so App.FilesDir must already exist. A failure is logged, not thrown,
   * so later writes into the folder may then fail.
   */
  public static void createNewClientFolderIfNeeded() {
    File newClientFolder = new File(App.FilesDir + File.separator + NEW_CLIENT_FOLDER);
    if (!newClientFolder.exists()) {
      if (!newClientFolder.mkdir())
        LogUtil.logError(TAG, "createNewClientFolderIfNeeded(): Error creating " + NEW_CLIENT_FOLDER + " folder");
    }
  }

  /**
   * Streams the HTTPS response body into file, replacing any previous contents. Progress is first
   * reported about 100 ms after the start and then about every 700 ms. The session-token check
   * runs only at those checkpoints, so it happens only when progress is non-null. Returns false
   * when it stopped early because the session changed, leaving a partial file.
   */
  public static boolean saveResponseToFile(HttpsURLConnection connection, File file, ProgressHandler progress, String currentSessionToken,
                                        boolean forDownload) throws IOException {
    if (connection == null)
      throw new IllegalArgumentException("connection argument is null");
    if (file == null)
      throw new IllegalArgumentException("file argument is null");

    int connectionTimeout = connection.getConnectTimeout();
    int readTimeout = connection.getReadTimeout();
    if (App.LogToConsole) Log.d(TAG, "saveResponseToFile(): connectionTimeout=" + connectionTimeout + ", readTimeout=" + readTimeout);

    // HttpURLConnection treats a timeout of 0 as waiting forever, so any unset connect or read
    // timeout is replaced with 15000 ms before the request starts.
    if (connectionTimeout == 0) {
      connection.setConnectTimeout(15000);
      if (App.LogToConsole) Log.d(TAG, "saveResponseToFile(): Changed connectionTimeout from 0 to 15000");
    }
    if (readTimeout == 0) {
      connection.setReadTimeout(15000);
      if (App.LogToConsole) Log.d(TAG, "saveResponseToFile(): Changed readTimeout from 0 to 15000");
    }

    if (App.LogToConsole) Log.d(TAG, "saveResponseToFile(): 'Connection' property value=" + connection.getRequestProperty("Connection") +
        ", System property http.keepAlive=" + System.getProperty("http.keepAlive"));

    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      // getInputStream sends the request and blocks for the response, so connect and read timeouts
      // surface from here or from read() as SocketTimeoutException.
      inputStream = new BufferedInputStream(connection.getInputStream());
      // FileOutputStream truncates an existing file, so the previous contents are replaced.
      outputStream = new BufferedOutputStream(new FileOutputStream(file));
      byte[] data = new byte[16384];
      int totalCount = 0;
      int count;

      // Start fixes the origin for the rate calculation. Checkpoint is set 100 ms ahead, so the
      // first report comes quickly, and later reports come every 700 ms.
      if (progress != null) {
        progress.Start = SystemClock.uptimeMillis();
        progress.Checkpoint = SystemClock.uptimeMillis() + 100;
      }
      while ((count = inputStream.read(data)) != -1) {
        outputStream.write(data, 0, count);

        if (progress != null) {
          // totalCount is only accumulated when progress is non-null, because it is used only for
          // the progress reports.
          totalCount += count;
          if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
            progress.Checkpoint = SystemClock.uptimeMillis() + 700;
            progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);

            // Stop writing if the session token no longer matches the one at the start of the download.
            String sessionToken = App.getSessionToken();
            // An empty current token also cancels, so logging out during a download stops it at
            // the next checkpoint.
            if (TextUtils.isEmpty(sessionToken) || !sessionToken.equals(currentSessionToken)) {
              LogUtil.logWarning(TAG, "saveResponseToFile(): Warning - cancelling due to session change");
              return false;
            }
          }
        }
      }
      // Flushes the buffered tail before the final report. The last updateProgressMBPerSecond call
      // reports the full byte count even if no checkpoint fell near the end.
      outputStream.flush();
      if (progress != null)
        progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);
      return true;
    } finally {
      // Close failures are logged and then rethrown, so a stream that fails to close turns an
      // otherwise successful transfer into an IOException.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "saveResponseToFile(): Error closing inputStream - " + e.getMessage(), e);
          throw e;
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "saveResponseToFile(): Error closing outputStream - " + e.getMessage(), e);
          throw e;
        }
      }
    }
  }

  /**
   * Writes with no progress reporting; forDownload is true here but has no effect without a
   * ProgressHandler.
   */
  public static void saveStringToFile(String string, File file) throws IOException {
    saveStringToFile(string, file, null, true);
  }

  /**
   * Overwrites outputFile. It uses the same 16 KB chunking and 100 ms / 700 ms progress schedule
   * as saveResponseToFile, but has no session check. Progress Start is reset here, so a caller
   * that passes a handler already in use has its rate restarted.
   */
  public static void saveStringToFile(String stringToWrite, File outputFile, ProgressHandler progress, boolean forDownload) throws IOException {
    OutputStream outputStream = null;
    InputStream inputStream = null;
    try {
      LogUtil.logInformation(MWLogSubType.Save, TAG, "saveStringToFile(): writing String of length " + stringToWrite.length() +
          " to file " + outputFile.getName());

      // String.getBytes() with no argument encodes using the platform default charset;
      // getStringFromFile decodes the same way, so the two round-trip on one device.
      inputStream = new BufferedInputStream(new ByteArrayInputStream(stringToWrite.getBytes()));
      outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
      int count;
      byte[] data = new byte[16384];
      int totalCount = 0;

      if (progress != null) {
        progress.Start = SystemClock.uptimeMillis();
        progress.Checkpoint = SystemClock.uptimeMillis() + 100;
      }
      while ((count = inputStream.read(data)) != -1) {
        outputStream.write(data, 0, count);

        if (progress != null) {
          totalCount += count;
          if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
            progress.Checkpoint = SystemClock.uptimeMillis() + 700;
            progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);
          }
        }
      }
      outputStream.flush();
      if (progress != null)
        progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);

      LogUtil.logInformation(MWLogSubType.Save, TAG, "saveStringToFile(): end");
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "saveStringToFile(): Error closing outputStream - " + e.getMessage(), e);
          throw e;
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "saveStringToFile(): Error closing inputStream - " + e.getMessage(), e);
          throw e;
        }
      }
    }
  }

  /**
   * A failed delete is logged but not thrown, so callers carry on regardless.
   */
  public static void deleteFile(File file) {
    if (!file.delete())
      LogUtil.logError(TAG, "deleteFile(): Error - failed to delete file " + file.getName() + " from " + file.getPath());
  }

  /**
   * Empty or null names are ignored. The name is resolved through getFileByFilename, so the
   * new-client state picks the folder.
   */
  public static void deleteFileIfExists(String filename) {
    if (!TextUtils.isEmpty(filename)) {
      File shareFile = getFileByFilename(filename);
      if (shareFile.exists())
        deleteFile(shareFile);
    }
  }

  /**
   * Unlike deleteFile, a failed delete throws. getFileFromURL relies on this so it never appends
   * to or renames a stale temp file.
   */
  public static void deleteTempFile(File file) {
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete old temp file " + file.getName());
    }
  }

  @SuppressWarnings("WeakerAccess")
  public static void deleteOldFile(File file) {
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete old file " + file.getName());
    }
  }

  private static File getClientDataFile() {
    return getFileByFilename(DOWNLOADED_CLIENT_DATA_FILENAME);
  }

  @SuppressWarnings("unused")
  public static void deleteDownloadedClientDataFile() {
    File file = getClientDataFile();
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete downloaded client data file " + file.getName());
    }
  }

  /**
   * The path comes from the SAVE_CLIENT_DATA task's base filename, not from
   * SAVED_CLIENT_DATA_FILENAME.
   */
  public static void deleteSavedClientDataFile() {
    File file = getFileForTask(Task.getTask(Task.Name.SAVE_CLIENT_DATA));
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete saved client data file " + file.getName());
    }
  }

  public static void deleteSavedPracticeDataFile() {
    LogUtil.logInformation(TAG, "deleteSavedPracticeDataFile()");
    File file = getFileForTask(Task.getTask(Task.Name.SAVE_PRACTICE_DATA));
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete practice data file " + file.getName());
    }
  }

  /**
   * Removes the temp photo and all PDF and image files in the cache, then the same file types in
   * the root of App.FilesDir. Subfolders such as NewClient are not searched.
   */
  public static void deletePracticePDFAndImageFiles() {
    LogUtil.logInformation(TAG, "deletePracticePDFAndImageFiles()");
    deleteTempFiles();

    File[] fileList = App.FilesDir.listFiles();
    deletePDFAndImageFiles(fileList);
  }

  private static void deleteTempFiles() {
    File tempPhotoFile = getTempPhotoFile();
    if (tempPhotoFile.exists())
      deleteFile(tempPhotoFile);

    File[] fileList = App.CacheDir.listFiles();
    deletePDFAndImageFiles(fileList);
  }

  /**
   * Matching ignores case, so "Scan.PDF" and "photo.JPG" are both deleted. Files with other
   * extensions, or none, are left alone.
   */
  private static void deletePDFAndImageFiles(File[] fileList) {
    for (File file : fileList) {
      // getExtensionFromFilename includes the leading dot, which is why the comparisons are
      // against ".pdf", ".png" and ".jpg".
      String extension = getExtensionFromFilename(file.getName()).toLowerCase();
      if (extension.equals(".pdf")) {
        deleteFile(file);
      } else if (extension.equals(".png") || extension.equals(".jpg")) {
        deleteFile(file);
      }
    }
  }

  /**
   * Returns the text from the last '.' onward. For example "a.b.pdf" gives ".pdf" and "README"
   * gives "".
   */
  public static String getExtensionFromFilename(String filename) {
    String extension;
    int i = filename.lastIndexOf('.');
    if (i == -1)
      extension = "";
    else
      extension = filename.substring(i);
    return extension;
  }

  /**
   * Clears all new-client state in this order: cache PDFs and images, every entry in
   * FilesDir/NewClient, FilesDir/NewClientPendingData, then the new-client data and
   * transaction-and-log files in the FilesDir root.
   */
  public static void deleteNewClientFiles() {
    LogUtil.logInformation(TAG, "deleteNewClientFiles()");
    // allowThreadDiskReads returns the policy in effect before relaxing it. allowThreadDiskWrites
    // then relaxes writes as well, and setThreadPolicy at the end restores the saved policy.
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
    StrictMode.allowThreadDiskWrites();
    deleteTempFiles();

    File newClientFolder = new File(App.FilesDir + File.separator + NEW_CLIENT_FOLDER);
    File[] files = newClientFolder.listFiles();
    // listFiles returns null when the folder does not exist, so a never-created NewClient folder
    // is skipped. Deletion is not recursive, so a non-empty subfolder stays and its failure is
    // only logged.
    if (files != null) {
      for (File file : files)
        deleteFile(file);
    }

    // Built directly under App.FilesDir rather than through getFileByFilename, so this is the
    // root-level copy, not FilesDir/NewClient/NewClientPendingData.
    File pendingDataFile = new File(App.FilesDir + File.separator + "NewClientPendingData");
    if (pendingDataFile.exists())
      deleteFile(pendingDataFile);

    deleteNewClientDataFile();
    deleteNewClientTransactionAndLogFile();
    StrictMode.setThreadPolicy(policy);
  }

  /**
   * Decodes the bytes with the platform default charset, which matches saveStringToFile.
   */
  public static String getStringFromFile(File file) throws IOException {
    if (App.LogToConsole) Log.d(TAG, "getStringFromFile()");

    return getDataFromFile(file).toString();
  }

  public static byte[] getBytesFromFile(File file) throws IOException {
    if (App.LogToConsole) Log.d(TAG, "getBytesFromFile()");

    return getDataFromFile(file).toByteArray();
  }

  /**
   * Reads the whole file into memory in 16 KB chunks. The buffer is returned after close, which is
   * fine because closing a ByteArrayOutputStream has no effect on its contents.
   */
  private static ByteArrayOutputStream getDataFromFile(File file) throws IOException {
    if (file == null)
      return null;
    // isFile() is false both for directories and for missing paths, so either case throws
    // FileNotFoundException here.
    if (!file.isFile())
      throw new FileNotFoundException("Invalid file parameter");
    if (!file.exists())
      throw new FileNotFoundException("File " + file.getName() + " does not exist - " + file.getAbsolutePath());
    if (App.LogToConsole) Log.d(TAG, "getDataFromFile(): start");

    ByteArrayOutputStream outputBuffer = null;
    BufferedInputStream bufferedInputStream = null;
    try {
      bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
      outputBuffer = new ByteArrayOutputStream();

      byte[] data = new byte[16384];
      int count;
      while ((count = bufferedInputStream.read(data)) != -1)
        outputBuffer.write(data, 0, count);

      return outputBuffer;

    } finally {
      // Close failures here are logged only, so reading succeeds even if closing the file fails.
      if (bufferedInputStream != null) {
        try {
          bufferedInputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "getDataFromFile(): Error closing bufferedInputStream - " + e.getMessage(), e);
        }
      }

      if (outputBuffer != null) {
        try {
          outputBuffer.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "getDataFromFile(): Error closing outputBuffer - " + e.getMessage(), e);
        }
      }

      if (App.LogToConsole) Log.d(TAG, "getDataFromFile(): end");
    }
  }

  /**
   * Always in the FilesDir root, whatever App.isNewClient() says.
   */
  private static File getNewClientTransactionAndLogFile() {
    return new File(App.FilesDir + File.separator + NEW_CLIENT_TRANSACTION_AND_LOG_FILENAME);
  }

  public static File getNewClientPendingDataFile() {
    return getFileByFilename(NEW_CLIENT_PENDING_DATA_FILENAME);
  }

  /**
   * Each client gets its own pending file. For example a client unique ID of 42 gives
   * "PendingData42". Locale.US keeps the digits ASCII on every device locale.
   */
  public static File getStandardPendingDataFile() {
    String filename = String.format(Locale.US, "%s%d", STANDARD_PENDING_DATA_FILENAME_BASE, App.getClientUniqueID());
    return getFileByFilename(filename);
  }

  /**
   * Rebuilds the pending-data file from scratch: it deletes the old file, then writes a new one
   * only if there is something to save. A new client's file holds transactions, the client, its
   * client-level and "Users" answer groups and answers, and the current tab name. Other clients'
   * files hold transactions and FilesToBeUploaded.
   */
  public static void savePendingDataToFile() throws JSONException, IOException {
    File pendingDataFile;
    if (App.isNewClient())
      pendingDataFile = getNewClientPendingDataFile();
    else
      pendingDataFile = getStandardPendingDataFile();

    // Temporarily allow disk access on this thread.
    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
    StrictMode.allowThreadDiskWrites();
    // The old file is removed before deciding whether to save, so when nothing is pending no stale
    // file is left behind.
    if (pendingDataFile.exists())
      deleteFile(pendingDataFile);
    StrictMode.setThreadPolicy(policy);

    List filesToBeUpload = ManagedObjectContext.getFilesToBeUploadedCopy();

    // Skips only when there are no transactions, no logs and no files to upload, and there is no
    // new client to keep. A new client with a non-null CurrentClient is therefore always written,
    // even with no transactions.
    if (ManagedObjectContext.getTransactionObjectsCount() <= 0 &&
        LogUtil.getMLogsCount() <= 0 &&
        filesToBeUpload.size() <= 0 &&
        (!App.isNewClient() || App.CurrentClient == null)) {
      // Quit if nothing to save.
      LogUtil.logInformation(TAG, "savePendingDataToFile(): Nothing to save.");
    } else {
      // The upload count is logged only for standard clients, because only they store
      // FilesToBeUploaded.
      String extraLogging = App.isNewClient() ? "" : filesToBeUpload.size() + " FilesToBeUploaded, ";
      LogUtil.logInformation(TAG, "savePendingDataToFile(): Saving " + extraLogging + ManagedObjectContext.getTransactionObjectsCount() + " transactions to a new " + pendingDataFile.getName() + " file." );

      JSONObject json = new JSONObject();
      json.put("transactions", JSONUtil.convertCollectionToJSONArray(ManagedObjectContext.getTransactionObjectsCopy()));
      if (App.isNewClient()) {

        json.put("Client", App.CurrentClient.toJSONObject());
        // Starts at 1 for the client object itself. For example 2 matching groups with 3 answers
        // each give 1 + 2 + 6 = 9 managed objects in the log line.
        int managedObjectCount = 1;

        // Include any client-level & user answer groups
        if (App.AnswerGroups != null && App.AnswerGroups.size() > 0) {
          List<AnswerGroup> clientAndTeamAnswerGroups = new ArrayList<>(App.AnswerGroups.size());
          List clientAndTeamAnswers = new ArrayList<>(App.AnswerGroups.size() * 3);
          for (final AnswerGroup answerGroup : App.AnswerGroups) {
            // Keeps groups whose question group is client-level or is named exactly "Users". All
            // of their answers are collected alongside them.
            if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users")) {
              clientAndTeamAnswerGroups.add(answerGroup);
              clientAndTeamAnswers.addAll(answerGroup.answers);
            }
          }
          // The ClientAnswerGroups and ClientAnswers keys are written only when at least one group
          // matched, so readers must treat them as optional.
          if (clientAndTeamAnswerGroups.size() > 0) {
            json.put("ClientAnswerGroups", JSONUtil.convertCollectionToJSONArray(clientAndTeamAnswerGroups));
            json.put("ClientAnswers", JSONUtil.convertCollectionToJSONArray(clientAndTeamAnswers));
            managedObjectCount += clientAndTeamAnswerGroups.size() + clientAndTeamAnswers.size();
          }
        }

        LogUtil.logInformation(TAG, "savePendingDataToFile(): Saving " + managedObjectCount + " New Client managed objects in " + pendingDataFile.getName() + " file.");
        // Saved so the new-client screen can be reopened on the same tab.
        json.put("CurrentTabName", App.CurrentTabName);
      } else {
        json.put("FilesToBeUploaded", JSONUtil.convertCollectionToJSONArray(filesToBeUpload));
      }

      // Temporarily allow disk access on this thread.
      policy = StrictMode.allowThreadDiskReads();
      StrictMode.allowThreadDiskWrites();
      saveStringToFile(json.toString(), pendingDataFile);
      LogUtil.logInformation(MWLogSubType.Save, TAG, "savePendingDataToFile(): " + pendingDataFile.getName() + "  length=" + pendingDataFile.length() + ", lastModified=" + new Date(pendingDataFile.lastModified()) + ", path=" + pendingDataFile.getPath());
      StrictMode.setThreadPolicy(policy);
    }
  }

  @SuppressWarnings("unused")
  public static File getSavedPracticeDataFile() {
    return getFileByFilename(SAVED_PRACTICE_DATA_FILENAME);
  }

  @SuppressWarnings("unused")
  public static File getSavedClientDataFile() {
    return getFileByFilename(SAVED_CLIENT_DATA_FILENAME);
  }

  /**
   * Always in the FilesDir root, whatever App.isNewClient() says.
   */
  private static File getNewClientDataFile() {
    return new File(App.FilesDir + File.separator + NEW_CLIENT_DATA_FILENAME);
  }

  public static void deleteNewClientPendingDataFile() {
    File file = getNewClientPendingDataFile();
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete new client data file " + file.getName());
    }
  }

  private static void deleteNewClientDataFile() {
    File file = getNewClientDataFile();
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete new client data file " + file.getName());
    }
  }

  private static void deleteNewClientTransactionAndLogFile() {
    File file = getNewClientTransactionAndLogFile();
    if (file.exists()) {
      if (!file.delete())
        throw new MEHRException("Failed to delete new client transaction & log file " + file.getName());
    }
  }

  /**
   * Output is always JPEG at quality 30 of 100, whatever the file's extension. If the old file
   * cannot be deleted, nothing is written and the method returns without throwing.
   */
  public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
    if (file.exists()) {
      if (!file.delete()) {
        LogUtil.logError(TAG, "saveBitmapToFile(): Error - Could not delete old image file " + file.getPath() + " - new bitmap not saved to file.");
        return;
      }
    }

    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(file);
      // compress returning false is logged but not thrown, so callers cannot tell from this method
      // whether the image was written.
      if (bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream)) {
        LogUtil.logInformation(TAG, "saveBitmapToFile(): Saved bitmap to file " + file.getName() + ", path=" + file.getPath());
      } else {
        LogUtil.logError(TAG, "saveBitmapToFile(): Error - Failed to save bitmap to file " + file.getName() + ", path=" + file.getPath());
      }
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "saveBitmapToFile(): Error closing outputStream - " + e.getMessage(), e);
          throw e;
        }
      }
    }
  }

  /**
   * Never overwrites: the target must not exist yet. Errors while closing the source are logged,
   * not rethrown; errors while closing the target are logged and rethrown.
   */
  public static void copyFile(File sourceFile, File targetFile) throws IOException {
    if (sourceFile == null)
      throw new IllegalArgumentException("sourceFile param is null");
    if (targetFile == null)
      throw new IllegalArgumentException("targetFile param is null");
    if (!sourceFile.exists())
      throw new IllegalArgumentException("sourceFile does not exist");
    if (targetFile.exists())
      throw new IllegalArgumentException("targetFile already exists");

    if (App.LogToConsole) Log.d(TAG, "copyFile(): start");
    BufferedInputStream bufferedInputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
      bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
      byte[] data = new byte[16384];
      int count;
      // Closing the BufferedOutputStream in the finally block flushes the last partial chunk, so
      // no explicit flush is needed here.
      while ((count = bufferedInputStream.read(data)) != -1)
        bufferedOutputStream.write(data, 0, count);

    } finally {
      if (bufferedInputStream != null) {
        try {
          bufferedInputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "copyFile(): Error closing bufferedInputStream - " + e.getMessage(), e);
        }
      }
      if (bufferedOutputStream != null) {
        try {
          bufferedOutputStream.close();
        } catch (IOException e) {
          LogUtil.logException(TAG, "copyFile(): Error closing bufferedOutputStream - " + e.getMessage(), e);
          throw e;
        }
      }
      if (App.LogToConsole) Log.d(TAG, "copyFile(): end" );
    }
  }

  ///
  /// Returns a filename from the given input file with the input string appended to the filename,
  ///   immediately before the extention, if present. Will properly handle any other periods in the filename.
  /// If input filename includes no path, returned filename will have no path.
  ///
  @SuppressWarnings("SameParameterValue")
  public static String appendToFilenameBeforeExtension(String filename, String stringToAppend) {
    if (filename == null)
      throw new IllegalArgumentException("filename param is null");

    // Uses the last '.', so "report.v2.pdf" with "-old" gives "report.v2-old.pdf", and
    // "ClientData" gives "ClientData-old".
    int index = filename.lastIndexOf('.');

    if (index == -1) { // no extension found
      return (filename + stringToAppend);
    } else {
      return filename.substring(0, index) + stringToAppend + filename.substring(index);
    }
  }

  ///
  /// Get filename minus extension.
  ///
  public static String getFilenameMinusExtension(String filename) {
    if (filename == null)
      throw new IllegalArgumentException("filename param is null");

    // For example "report.final.pdf" gives "report.final", and a name with no dot is returned
    // unchanged.
    int index = filename.lastIndexOf('.');

    if (index == -1) { // no extension found
      return filename;
    } else {
      return filename.substring(0, index);
    }
  }

  /**
   * Swaps in replacementFile under currentFile's name by renaming currentFile aside to a "-old"
   * name first, then renaming the replacement, then deleting the old copy.
   */
  public static void replaceFile(File currentFile, File replacementFile) {
    if (currentFile == null)
      throw new IllegalArgumentException("currentFile param is null");
    if (replacementFile == null)
      throw new IllegalArgumentException("replacementFile param is null");
    if (!currentFile.exists())
      throw new IllegalArgumentException("currentFile file does not exist - " + currentFile.getPath());
    if (!replacementFile.exists())
      throw new IllegalArgumentException("replacementFile file does not exist - " + replacementFile.getPath());

    // The "-old" path is resolved through getFileByFilename, so its folder follows
    // App.isNewClient(), not currentFile's own folder. An "-old" file left by an earlier run is
    // removed first so the rename can succeed.
    File oldFile = getFileByFilename(FileUtil.appendToFilenameBeforeExtension(currentFile.getName(), "-old"));
    if (oldFile.exists())
      deleteFile(oldFile);

    if (!currentFile.renameTo(oldFile))
      throw new MEHRException("Failed to rename " + currentFile.getPath() + " to " + oldFile.getPath());

    // If this rename fails, the original contents are still present under the "-old" name and
    // currentFile's name is empty when the exception is thrown.
    if (!replacementFile.renameTo(currentFile))
      throw new MEHRException("Failed to rename " + replacementFile.getPath() + " to " + currentFile.getPath());

    deleteFile(oldFile);
  }

  ///
  /// Get the path of a file from a content:// Uri.
  ///
  public static String getRealPathFromContentUri(Context context, Uri contentUri) {
    Cursor cursor = null;
    try {
      // Queries all columns. A null cursor means the resolver could not serve this Uri.
      cursor = context.getContentResolver().query(contentUri, null, null, null, null);
      if (cursor == null) {
        return null;
      }

      int columnIndex;
      // Media-store paths are matched by prefix; for example the path "/external/images/media/12"
      // starts with "/external/image". Image, video and audio Uris all read the "_data" column
      // from the first row.
      if (contentUri.getPath().startsWith("/external/image") || contentUri.getPath().startsWith("/internal/image")) {
        columnIndex = cursor.getColumnIndex("_data");
      } else if (contentUri.getPath().startsWith("/external/video") || contentUri.getPath().startsWith("/internal/video")) {
        columnIndex = cursor.getColumnIndex("_data");
      } else if (contentUri.getPath().startsWith("/external/audio") || contentUri.getPath().startsWith("/internal/audio")) {
        columnIndex = cursor.getColumnIndex("_data");
      } else {
        // Any other Uri returns its path component as-is, without reading the cursor.
        return contentUri.getPath();
      }

      // An empty result gives null rather than a path.
      if (!cursor.moveToFirst())
        return null;

      return cursor.getString(columnIndex);
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Reads sourceFile as JSON, where dataResultKey holds Base64 LZ4-block data and originalLen
   * holds its uncompressed size. It decompresses that data into a JSON object and replaces the
   * Base64 value with that object's "trans" array. The whole object is then written to targetFile,
   * which must not already exist.
   */
  public static void decodeAndDecompressResultData(File sourceFile, File targetFile, String dataResultKey, ProgressHandler progress,
                                                   boolean forDownload) throws IOException, JSONException {
    if (sourceFile == null)
      throw new IllegalArgumentException("sourceFile param is null");
    if (targetFile == null)
      throw new IllegalArgumentException("targetFile param is null");
    if (!sourceFile.exists())
      throw new IllegalArgumentException("sourceFile does not exist");
    if (targetFile.exists())
      throw new IllegalArgumentException("targetFile already exists");
    if (TextUtils.isEmpty(dataResultKey))
      throw new IllegalArgumentException("resultKey param is null");
    if (App.LogToConsole) Log.d(TAG, "decodeAndDecompressResultData(): start");

    final MWLogger logger = WebServiceUtil.getLogger();
    JSONObject jsonObject;
    BlockLZ4CompressorInputStream blockLZ4CompressorInputStream = null;
    try {
      // The whole source file is loaded into memory as a string before parsing.
      jsonObject = new JSONObject(getStringFromFile(sourceFile));
      if (!jsonObject.has(dataResultKey))
        throw new MEHRException(dataResultKey + " property not included in file " + sourceFile.getName());
      if (!jsonObject.has("originalLen"))
        throw new MEHRException("originalLen property not included in file " + sourceFile.getName());
      // originalLen only presizes the output buffer. For example 1048576 allocates 1 MiB up front,
      // and the stream still grows if the real size is larger.
      int decompressedSize = jsonObject.getInt("originalLen");
      String compressedContent = jsonObject.getString(dataResultKey);

      byte[] compressedBytes = Base64.decode(compressedContent, Base64.DEFAULT);
      InputStream inputStream = new ByteArrayInputStream(compressedBytes);
      blockLZ4CompressorInputStream = new BlockLZ4CompressorInputStream(inputStream);

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(decompressedSize);
      int count;
      byte[] data = new byte[16384];
      int totalCount = 0;

      if (progress != null) {
        progress.Start = SystemClock.uptimeMillis();
        progress.Checkpoint = SystemClock.uptimeMillis() + 100;
      }
      // Uses the same 100 ms / 700 ms progress schedule as the file-writing methods, here counting
      // decompressed bytes.
      while ((count = blockLZ4CompressorInputStream.read(data)) != -1) {
        byteArrayOutputStream.write(data, 0, count);
        if (progress != null) {
          totalCount += count;
          if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
            progress.Checkpoint = SystemClock.uptimeMillis() + 700;
            progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);
          }
        }
      }

      JSONObject resultJSOObject = new JSONObject(byteArrayOutputStream.toString());
      // Without a "trans" property, only a warning is logged and the Base64 value is kept, so
      // targetFile then still holds compressed data under dataResultKey.
      if (resultJSOObject.has("trans")) {
        jsonObject.put(dataResultKey, resultJSOObject.getJSONArray("trans"));
      } else {
        logger.logWarning(TAG, "decodeAndDecompressResultData(): Warning - No 'trans' property in decompressed value of " + dataResultKey + " in file " + sourceFile.getName());
      }
      if (progress != null)
        progress.updateProgressMBPerSecond(totalCount, progress.Start, forDownload);

      String fileContent = jsonObject.toString();
      // saveStringToFile resets progress.Start and reports again, so the rate shown for the write
      // phase restarts from zero.
      saveStringToFile(fileContent, targetFile, progress, forDownload);
    } finally {
      if (blockLZ4CompressorInputStream != null) {
        try {
          blockLZ4CompressorInputStream.close();
        } catch (Exception e) {
          logger.logException(TAG, "decodeAndDecompressResultData(): Error closing blockLZ4CompressorInputStream - " + e.getMessage(), e);
        }
      }
    }
  }

  @SuppressWarnings("unused")
  public static boolean getFileFromURLWithRetries(String urlString, String targetFilename, MWFileType mwFileType, String currentSessionToken) {
    return getFileFromURLWithRetries(urlString, targetFilename, mwFileType, currentSessionToken, null);
  }

  /**
   * Tries the download up to 3 times, but retries only after a socket timeout. Each retry adds
   * 15000 ms to both timeouts: attempt 1 uses 15000 ms, attempt 2 uses 30000 ms and attempt 3 uses
   * 45000 ms. Any other failure, including a session-change cancel, returns false at once.
   */
  public static boolean getFileFromURLWithRetries(String urlString, String targetFilename, MWFileType mwFileType, String currentSessionToken,
                                                  ProgressHandler progress) {
    if (App.LogToConsole) Log.d(TAG, "getFileFromURLWithRetries()");

    boolean successFlag;
    boolean retry;
    BoolRef socketTimeoutThrown = new BoolRef(false);
    int attemptsCount = 0;
    int timeoutMS = 15000;
    do {
      attemptsCount++;
      retry = false;
      if (attemptsCount != 1) {
        timeoutMS += 15000;
        LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "getFileFromURLWithRetries(): Attempt " + attemptsCount + " downloading file " + targetFilename + " from session " + currentSessionToken +
            " - timeouts increased to " + timeoutMS + "ms");
      }
      successFlag = getFileFromURL(urlString, targetFilename, mwFileType, currentSessionToken, progress, timeoutMS, socketTimeoutThrown);
      // The flag is cleared before the next attempt, so a later non-timeout failure is not
      // mistaken for a timeout and does not trigger another retry.
      if (!successFlag && socketTimeoutThrown.getBool()) {
        socketTimeoutThrown.setBool(false);
        if (attemptsCount >= 3) {
          LogUtil.logError(TAG, "getFileFromURLWithRetries(): Connection timed out " + attemptsCount + " times for file " + targetFilename + " from session " + currentSessionToken + " - download failed.");
        } else {
          LogUtil.logError(TAG, "getFileFromURLWithRetries(): Timeout error on attempt " + attemptsCount + " to download file " + targetFilename + " from session " + currentSessionToken);
          retry = true;
        }
      }
    } while (retry && attemptsCount < 3);

    return successFlag;
  }

  /**
   * Downloads into targetFilename + "TEMP" in the same folder, then deletes the old target and
   * renames the temp file over it. The target is only replaced after a full download.
   * socketTimeoutThrown is the only way a timeout is reported to the retry loop.
   */
  private static boolean getFileFromURL(String urlString, String targetFilename, MWFileType mwFileType, String currentSessionToken,
                                        ProgressHandler progress, int timeoutMS, BoolRef socketTimeoutThrown) {
    HttpsURLConnection connection = null;
    File tempFile;
    try {
      URL url = new URL(urlString);
      connection = (HttpsURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(timeoutMS);
      connection.setReadTimeout(timeoutMS);
      if (mwFileType == MWFileType.IMAGE)
        connection.setRequestProperty("Accept", "image/*");
      else if (mwFileType == MWFileType.PDF)
        connection.setRequestProperty("Accept", "application/pdf");
      else
        connection.setRequestProperty("Accept", "*/*");

      // Both paths go through getFileByFilename, so they share one folder and the later rename
      // stays within it.
      tempFile = getFileByFilename(targetFilename + "TEMP");
      deleteTempFile(tempFile);
      File targetFile = getFileByFilename(targetFilename);

      if (App.LogToConsole) Log.d(TAG, "getFileFromURL(): Sending request - " + urlString);

      if (App.LogToConsole) Log.d(TAG, "getFileFromURL(): Saving response to temp file " + tempFile.getName() + ", path=" + tempFile.getPath());

      // A download stopped early by a session change is not kept.
      if (!saveResponseToFile(connection, tempFile, progress, currentSessionToken, false))
        return false;

      if (App.LogToConsole) {
        Log.d(TAG, "getFileFromURL(): tempFile.getName()=" + tempFile.getName() + ", exists()=" + tempFile.exists() +
            ", isFile()=" + tempFile.isFile() + ", length()=" + tempFile.length() +
            ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(tempFile.lastModified())) + ", getPath()=" + tempFile.getPath());
      }

      if (App.LogToConsole) Log.d(TAG, "getFileFromURL(): Deleting old " + targetFile.getName() + " file");
      // The old target must be removed before renameTo. A failed delete throws and is caught
      // below, which leaves the completed temp file in place.
      deleteOldFile(targetFile);

      if (App.LogToConsole) Log.d(TAG, "getFileFromURL(): Renaming temp file " + tempFile.getName() + " to " + targetFile.getName());
      if (!tempFile.renameTo(targetFile))
        throw new MEHRException("Failed to rename temp file to file " + targetFile.getName());

      if (App.LogToConsole) {
        Log.d(TAG, "getFileFromURL(): file.getName()=" + targetFile.getName() + ", exists()=" + targetFile.exists() +
            ", isFile()=" + targetFile.isFile() + ", length()=" + targetFile.length() +
            ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(targetFile.lastModified())) + ", getPath()=" + targetFile.getPath());
      }
      return true;
    } catch (SocketTimeoutException e) {
      socketTimeoutThrown.setBool(true);
      return false;
    } catch (Exception e) {
      LogUtil.logException(TAG, "Error retrieving " + mwFileType + " file from URL '" + urlString + "'", e);
      return false;
    } finally {
      // Disconnect runs on every path, including the early return after a session change.
      if (connection != null)
        connection.disconnect();
    }
  }
}
