/*
 * Packages a user's feedback text and attachments into a zip and uploads it on its own thread, or
 * retries zips left over from earlier runs. run picks one of these paths and then calls the
 * FinishListener. A new report is built in order: writeFeedbackXml picks a fresh directory name
 * and stores it in tempDirName, then copyAttachments copies files into that same directory, then
 * buildZip zips the directory beside itself and deletes it. A zip is deleted only after upload
 * reports success, so failed or disabled uploads leave zips in the shared parent directory for
 * uploadPendingZips.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.sendlog.HttpUploader;
import cn.norvavio.note.base.sendlog.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackSender extends Thread {
    // Above this many pending zips, all of them are dropped
    private static final int MAX_ZIP = 15;
    private static String FILE_PREFIX = "feedback";
    private Context context;
    private boolean isSent = false;
    private boolean resendOnly = false;
    /**
     * When false, upload returns false without contacting the server, so a new zip stays on disk
     * as a pending one.
     */
    private boolean uploadEnabled = true;
    private String feedbackBody;
    private String contactNumber;
    private String feedbackType;
    private int feedbackTypeCode;
    private ArrayList<String> attachmentPaths;
    private FinishListener listener;
    /**
     * Set by writeFeedbackXml and read by copyAttachment; it is null until writeFeedbackXml has
     * run.
     */
    private String tempDirName;
    private static long MAX_FILE_SIZE = 20 * 1024 * 1024; // 20M

    public FeedbackSender(Context context, String feedbackBody, String contactNumber,
            String feedbackType, ArrayList<String> attachmentPaths, int feedbackTypeCode) {
        this.context = context;
        this.feedbackBody = feedbackBody;
        // Extra info goes on its own line in parentheses: body "text" with extra info "x" becomes
        // "text\n(x)".
        if (!TextUtils.isEmpty(AppContext.getInstance().getExtraInfo())) {
            this.feedbackBody += "\n(" + AppContext.getInstance().getExtraInfo() + ")";
        }

        this.contactNumber = contactNumber;
        this.feedbackType = feedbackType;
        this.feedbackTypeCode = feedbackTypeCode;
        this.attachmentPaths = attachmentPaths;
    }

    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void run() {
        // The listener runs after either path, on this sender thread.
        if (!resendOnly) {
            sendNewLog();
        } else {
            uploadPendingZips();
        }

        if (listener != null) {
            listener.onFinish();
        }
    }

    public void uploadPendingZips() {
        // getDir returns a named directory inside the app's private data directory; its parent is
        // where buildZip leaves each zip, beside the directory it zipped.
        File dir = getFeedbackDir("temp");
        File pendingPath = new File(dir.getPath()).getParentFile();
        File[] filelist = pendingPath.listFiles(createSuffixFilter(".zip"));
        if (filelist == null) {
            return;
        }

        for (int i = 0; i < filelist.length; i++) {
            String zip = filelist[i].toString();
            if (upload(zip)) {
                deleteRecursively(filelist[i]);
            }
        }

        // Listed again so only zips whose upload failed count against MAX_ZIP.
        filelist = pendingPath.listFiles(createSuffixFilter(".zip"));
        if (filelist != null && filelist.length > MAX_ZIP) {
            for (int i = 0; i < filelist.length; i++) {
                deleteRecursively(filelist[i]);
            }
        }
    }

    private void sendNewLog() {
        String path = buildZip();
        if (path == null) {
            return;
        }
        if (upload(path)) {
            deleteRecursively(new File(path));
        }
    }

    public FilenameFilter createSuffixFilter(final String suffix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // For suffix ".zip", app_feedback_12345.zip passes, while the directory
                // app_feedback_12345 and other.zip do not.
                return name != null && name.endsWith(suffix) && name.contains(FILE_PREFIX);
            }
        };
    }

    private boolean upload(String zipPath) {
        if (!uploadEnabled)
            return false;

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("userfile", zipPath);
        String res = HttpUploader.upload(
                "http://feedback-upload.example:8080/UserFeedback/Upload",
                parameters);
        // Success means the response text contains the character 0 anywhere; any other response
        // leaves the zip on disk.
        return res.contains("0");
    }

    private File getFeedbackDir(String dirName) {
        return context.getDir(dirName, Context.MODE_PRIVATE);
    }

    private String generateDirName() {
        StringBuilder name = new StringBuilder();
        // An uptime of 987654 ms gives feedback_987654; uptime restarts at boot, and two reports
        // built in the same millisecond get the same name.
        name.append(FILE_PREFIX).append("_").append(SystemClock.uptimeMillis());
        return name.toString();
    }

    private void deleteRecursively(File file) {
        // A directory has its children removed depth-first before itself, since File.delete does
        // not remove a non-empty directory; delete results are ignored.
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (int i = 0; i < childFiles.length; i++) {
                deleteRecursively(childFiles[i]);
            }
            file.delete();
        }
    }

    private void copyFile(File src, File des, boolean override) {
        if (!src.exists()) {
            return;
        }
        if (!src.isFile() || !src.canRead()) {
            return;
        }
        if (!des.getParentFile().exists()) {
            des.getParentFile().mkdirs();
        }

        if (des.exists() && override) {
            des.delete();
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(src);
            FileOutputStream fileOutputStream = new FileOutputStream(des);

            byte[] buffer = new byte[1024];
            while (true) {
                int size = fileInputStream.read(buffer);
                if (size > 0) {
                    fileOutputStream.write(buffer, 0, size);
                } else {
                    break;
                }
            }
            fileInputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static long getFileSize(File file) {
        FileInputStream fis = null;
        long size = 0;
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    private String copyAttachment(String attachment) {
        File srcFile = new File(attachment);
        // An attachment over 20,971,520 bytes is left out silently; a missing one measures 0 and
        // is then skipped inside copyFile.
        if (getFileSize(srcFile) > MAX_FILE_SIZE) {
            return null;
        }
        File toDir = getFeedbackDir(tempDirName);
        // The name keeps its leading slash, so /sdcard/a.png gives <dir>/a.png.
        String name = attachment.substring(attachment.lastIndexOf("/"), attachment.length());
        String targetPath = toDir.toString() + name;
        File target = new File(targetPath);
        copyFile(srcFile, target, true);
        return toDir.toString();
    }

    private void copyAttachments() {
        if (attachmentPaths == null || attachmentPaths.size() <= 0) {
            return;
        }
        for (int i = 0; i < attachmentPaths.size(); ++i) {
            String path = attachmentPaths.get(i);
            if (path != null) {
                copyAttachment(path);
            }
        }
    }

    private String writeFeedbackXml(String extensionName) {
        // Chooses this report's directory; copyAttachments relies on tempDirName, so this must run
        // first.
        tempDirName = generateDirName();
        File dir = getFeedbackDir(tempDirName);
        if (dir == null) {
            return null;
        }

        File file = new File(dir, "feedback.xml");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            FeedbackXmlBuilder builder = new FeedbackXmlBuilder(context, feedbackType,
                    feedbackTypeCode);
            String content = builder.build(feedbackBody, contactNumber, "");
            fos.write(content.getBytes());
            fos.close();
            return dir.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String buildZip() {
        String path = writeFeedbackXml("xml");
        copyAttachments();
        String zipName = path + ".zip";
        try {
            ZipUtils.zipPath(path, zipName);
            // The directory is removed only after zipping succeeds; on IOException it stays and
            // null is returned, so nothing is uploaded.
            deleteRecursively(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return zipName;
    }

    public void setUploadEnabled(boolean enable) {
        uploadEnabled = enable;
    }

    public interface FinishListener {
        void onFinish();
    }

}
