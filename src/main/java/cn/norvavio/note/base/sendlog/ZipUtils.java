/*
 * Packs a file, or everything under a directory, into a new zip archive at the given path. zipPath
 * opens the archive and passes each top-level item to addFileToZip, which recurses into
 * directories with a longer name prefix and copies each file's bytes into its own entry.
 */
package cn.norvavio.note.base.sendlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	public static void zipPath(String srcRootDir, String file) throws IOException {
        ZipOutputStream zipOutputStream = null;
        try {
            //压缩包名字
            File zipFile = new File(file);
            File rootDir = new File(srcRootDir);
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            // A lone file becomes one entry under its own name; for a directory only its children
            // are added, so root/a/b.txt is stored as a/b.txt.
            if (rootDir.isFile()) {
            	addFileToZip(zipOutputStream,rootDir, "");
            } else {
            	File[] files = rootDir.listFiles();
            	 // listFiles returns null for a missing or unreadable path, which leaves the
            	 // archive empty.
            	 for (int i = 0; files != null && i < files.length; i++) {
                 	addFileToZip(zipOutputStream,files[i], "");
                 }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	private static void addFileToZip(ZipOutputStream zipStream, File file, String baseDir) throws IOException {  
        FileInputStream fis = null;  
        try {  
            byte[] buf = new byte[4096];  
            if (file.isDirectory()) {  
                File[] files = file.listFiles();  
                for (int i = 0; i < files.length; i++) {  

                    // Each level appends the directory name and a slash, so empty directories
                    // produce no entry.
                    addFileToZip(zipStream, files[i], baseDir + file.getName() + "/");  
                }  
            } else {  
                fis = new FileInputStream(file);  
                zipStream.putNextEntry(new ZipEntry(baseDir + file.getName()));  
                int len;  
                // Copies in chunks of up to 4096 bytes until read signals end of stream with -1.
                while ((len = fis.read(buf)) != -1) {  
                    zipStream.write(buf, 0, len);  
                }  
                zipStream.closeEntry();  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                if (fis != null) {  
                    fis.close();                      
                }   
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
    }


}
