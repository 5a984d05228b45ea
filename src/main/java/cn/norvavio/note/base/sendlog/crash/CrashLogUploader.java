/*
 * Packs one crash report and posts it to the feedback server on its own thread. On the new-report
 * path it writes crashlog.xml into a fresh private directory, zips it to a sibling .zip, deletes
 * the directory and uploads the zip. The other path sweeps earlier crash zips left in the same
 * parent directory. A zip is removed only after a reply that counts as success, so failed uploads
 * stay on disk, and the listener is notified once the chosen path returns.
 */
package cn.norvavio.note.base.sendlog.crash;

import android.content.Context;
import android.os.SystemClock;

import cn.norvavio.note.base.Logger;
import cn.norvavio.note.base.sendlog.CrashLogXmlBuilder;
import cn.norvavio.note.base.sendlog.DeviceInfo;
import cn.norvavio.note.base.sendlog.HttpUploader;
import cn.norvavio.note.base.sendlog.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashLogUploader extends Thread {
	private static final String REPORT_URL = "http://note-feedback.example:8080/UserCrash/Upload";
    private static String filePrefix = "crash";
    private static long minFreeStorage = 5 * 1024 * 1024;
    private static long maxCacheSize = 20 *1024 *1024;
    private boolean uploading = false;
    private boolean enabled = true;
    private boolean scanExisting = false;
    public interface OnFinishListener {
        void onFinish();
    }

    private Context context;
    private String crashStack;
    private String crashFrom;
    private String saveInfo;
    private OnFinishListener listener;
    private String dirName;

    public CrashLogUploader(Context paramContext,String crashStack, String crashFrom, String saveInfo) {
        this.context = paramContext;
        this.crashStack = crashStack;
        this.crashFrom = crashFrom;
        this.saveInfo = saveInfo;
    }

    public void setListener(OnFinishListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        if(!scanExisting) {
            uploadNewLog();
        } else {
            uploadExistingLogs();
        }
        if(listener != null) listener.onFinish();
    }

    /**
     * Runs only on Wi-Fi. getDir("temp") serves just to locate the parent app data directory,
     * where getDir folders and their zips sit. Each crash zip there is uploaded and deleted on
     * success; if more than 15 remain afterwards, all of them are deleted, so at most 15 are left
     * after a sweep.
     */
    public void uploadExistingLogs() {
        if(!isWifiConnected()) return;
        File cacheDir = new File(getCacheDir("temp").toString());
        cacheDir = new File(cacheDir.getPath()).getParentFile();
        File[] fileList = cacheDir.listFiles(zipFilter(".zip"));
        if(fileList==null) return;
        for(int i=0;i<fileList.length;i++) {
            if(uploadFile(fileList[i].toString())) {
                deleteRecursively(fileList[i]);
            }
        }
        fileList = cacheDir.listFiles(zipFilter(".zip"));
        if(fileList!=null&&fileList.length>15) {
            for(int i=0;i<fileList.length;i++) {
                deleteRecursively(fileList[i]);
            }
        }
    }

    private boolean isWifiConnected() {
        DeviceInfo deviceInfo = new DeviceInfo();
        return deviceInfo.getNetworkType(context) == 1;
    }

    private void uploadNewLog() {
        String fileName = packLog();
        // The ternary binds looser than ||, so a null file name stops here. Otherwise 0L <=
        // minFreeStorage is true for its 5 MB value, which skips the Wi-Fi check and uploads on
        // any network.
        if(enabled&&(fileName==null?false:(0L <= minFreeStorage) || isWifiConnected())
                && uploadFile(fileName)
                ) {
            deleteRecursively(new File(fileName));
        }
    }

    public FilenameFilter zipFilter(final String filefix) {
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                // Matches names that end in the suffix and contain crash anywhere, such as
                // app_crash_123.zip.
                return (filename != null)
                        && filename.endsWith(filefix)
                        && filename.contains(filePrefix);
            }
        };
    }

    private boolean uploadFile(String filePath) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userfile", filePath);
        Logger.info("Upload", filePath);
        String result = HttpUploader.upload(REPORT_URL, map);
        Logger.info("Upload", result);
        // Success is any reply that contains the character 0 somewhere, so replies of both 0 and
        // 10 count.
        return result.contains("0");
    }

    private File getCacheDir(String folderName) {

        return context.getDir(folderName, Context.MODE_PRIVATE);
    }

    private String buildDirName() {
        // Uses uptime in milliseconds, giving a name like crash_123456, which getDir turns into a
        // directory named app_crash_123456.
        return filePrefix + "_" + SystemClock.uptimeMillis();
    }

    /**
     * Writes the XML report into a new directory and returns that directory's path, or null when
     * the directory is unavailable or the write fails.
     */
    private String writeCrashLog() {
        File dir;
        dirName = buildDirName();
        dir = getCacheDir(dirName);
        if (dir != null)
        {
            File logFile = new File(dir, "crashlog.xml");
            try
            {
                FileOutputStream fos = new FileOutputStream(logFile);
                CrashLogXmlBuilder ctl = new CrashLogXmlBuilder(context);
                fos.write(ctl.build(crashStack, crashFrom, saveInfo).getBytes());
                fos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return dir.toString();
        }
        return null;
    }

    /**
     * Deletes files directly and empties directories depth first before removing them; a path that
     * is neither a file nor a directory, such as a missing one, is left alone.
     */
    private void deleteRecursively(File file) {
        if(file.isFile()) {
            file.delete();
        }else if(file.isDirectory()){
            File[] fileList = file.listFiles();
            if(fileList==null || fileList.length==0){
                file.delete();
            }else{
                for(int i=0;i<fileList.length;i++){
                    deleteRecursively(fileList[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * The zip is written next to the report directory with .zip appended, so both share the parent
     * that the sweep lists. The directory is removed only after zipping succeeds; on an
     * IOException null is returned and the directory stays.
     */
    private String packLog() {
        String path = writeCrashLog();

        String destPath = path + ".zip";
        try {
            ZipUtils.zipPath(path, destPath);
            deleteRecursively(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            destPath = null;
        }
        return destPath;
    }

}
