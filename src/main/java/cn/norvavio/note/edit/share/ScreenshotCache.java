package cn.norvavio.note.edit.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;

import cn.norvavio.note.base.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * ScreenshotCache to cache the screenshot slices.
 * <br></br>
 * The note is split into a few slices, each slice is saved,
 * then they are merged into one screenshot.
 *
 */
public class ScreenshotCache {
    /**
     * Running sum of slice heights. It is only added to and never reset here.
     */
    private int totalHeight;
    private Context context;

    public ScreenshotCache(Context context){
        this.context = context;
    }
    /**
     * Writes a slice as JPEG under the data directory and recycles it. Names come from the file
     * count, so the first slice is img0, then img1 and so on. A stale file left in the directory
     * would shift the numbering.
     */
    public void appendSlice(Bitmap slice) throws IOException, DirCreateException {
        totalHeight += slice.getHeight();
        File dir = getDataDir();
        File[] childs = dir.listFiles();
        String sliceName;
        // listFiles returns null on an I/O error; the slice is then named img0.
        if(childs == null){
            sliceName = "img" + 0 + ".JPEG";
        } else {
            sliceName = "img" + childs.length + ".JPEG";
        }
        File sliceFile = new File(dir, sliceName);
        saveJpeg(slice, sliceFile);
        slice.recycle();
    }

    /**
     * The bmp is the full screenshot bitmap which is used to merge all the slice into it.
     * @param notePadding not used
     * @param bmp the full screenshot bitmap
     * @return the merged png file, or null if there are no slices
     */
    public File mergeSlices(int notePadding, Bitmap bmp) throws IOException, DirCreateException {
        // Slices are drawn top to bottom in append order, sorted by name length and then by name
        // so that img10 follows img9.
        File result = null;
        File dir = getDataDir();
        File[] childs = dir.listFiles();
        if(childs == null) {
            result = null;
        } else {
            Arrays.sort(childs, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int diff = a.getName().length() - b.getName().length();
                    return diff != 0 ? diff : a.getName().compareTo(b.getName());
                }
            });
            int offset = 0;
            Canvas canvas = new Canvas(bmp);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Each slice is decoded at half width and half height, so a 1080x2000 slice draws as
            // 540x1000. The target bitmap must be sized for that.
            opt.inSampleSize = 2;
            for(int i = 0; i < childs.length; i++) {
                Bitmap tmp = BitmapFactory.decodeFile(childs[i].getAbsolutePath(), opt);
                canvas.drawBitmap(tmp, 0, offset, null);
                offset += tmp.getHeight();
            }
            // Always writes to the same screenshot.png, replacing the last one. The slice
            // directory is deleted afterwards, so the next share starts at img0.
            result = getScreenshotFile(true);
            savePng(bmp, result);
            FileHelper.deleteDirectory(dir);
        }
        return result;
    }

    /**
     * Deletes any file already at that path and creates a new empty one. Only an IOException from
     * creating the file is caught and logged.
     */
    public File getScreenshotFile(boolean png) {
        File result = new File(getCacheRoot(), "screenshot." + (png ? "png" : "jpeg"));
        if(result.exists() && result.isFile()) {
            FileHelper.deleteFile(result);
        }
        if(!result.exists()) {
            try {
                if(result.getParentFile().exists() && result.getParentFile().isFile()) {
                    FileHelper.deleteDirectory(result.getParentFile());
                }
                if(!result.getParentFile().exists()) {
                    result.getParentFile().mkdirs();
                }
                result.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void clearCache() {
        FileHelper.deleteDirectory(getCacheRoot());
    }

    public boolean saveJpeg(Bitmap slice, File sliceFile) throws IOException {
        OutputStream os = new FileOutputStream(sliceFile);
        boolean result = slice.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        // The bitmap is recycled here, so appendSlice recycles it a second time.
        slice.recycle();
        return result;
    }

    public void savePng(Bitmap result, File dest) throws IOException {
        OutputStream os = new FileOutputStream(dest);
        result.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        // Recycles the source bitmap, so the caller must not use it after saving.
        result.recycle();
    }

    /**
     *
     * @return the directory that holds the slices.
     * @throws DirCreateException if the directory cannot be created.
     */
    private File getDataDir() throws IOException, DirCreateException {

        File dir = new File(getShareDir(), "data");
        if(dir.exists() && dir.isFile()) {
            FileHelper.deleteFile(dir);
        }
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                throw new DirCreateException();
            }
        }
        return dir;
    }

    /**
     *
     * @return the shared dir file.
     * @throws IOException if the directory cannot be created.
     */
    private File getShareDir() throws IOException {
        File dir = getCacheRoot();
        if(dir.exists() && dir.isFile()) {
            FileHelper.deleteFile(dir);
        }
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                throw new IOException();
            }
        }
        return dir;
    }

    private File getCacheRoot(){
        // Uses external cache when storage is mounted, otherwise internal cache. The root can
        // change between calls if the mount state changes.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(root, ".share");
    }

    public class DirCreateException extends Exception {
        public DirCreateException() {
            super("DirCreateFailException");
        }
    }
}
