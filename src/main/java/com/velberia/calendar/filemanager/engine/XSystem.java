/*
 * Declares a POSIX-style file-system API: connecting and disconnecting, permission, ownership and
 * size changes, links and renames, and directory creation and listing through opendir, readdir and
 * closedir. It also has a generic execute that takes a command id and string parameters. Most
 * calls report an int result, sync returns nothing, and fchdir alone declares a checked exception.
 */
package com.velberia.calendar.filemanager.engine;

/**
 * The main interface to any file system.
 */
public interface XSystem {

	// Basic
	int connect(String xfsSystem);

	void sync();

	int disconnect();

	int access(String path, int amode);

	int umask(int mask);

	int chmode(String path, int mode);

	int fchmode(int fildes, int mode);

	int chown(String path, long owner, long group);

	int fchown(int fildes, long owner, long group);

	int lchown(String path, long owner, long group);

	int truncate(String path, long length);

	int ftruncate(int fildes, long length);

	int link(String path1, String path2);

	int unlink(String path);

	int remove(String path);

	int rename(String old, String new2);

	int symlink(String path1, String path2);

	int readlink(String path, SymLinkInfo info);

	int utime(String path, UTimeInfo times);

	// Org
	int mkdir(String path, int mode);

	int rmdir(String path);

	DIR opendir(String path);

	DirEnt readdir(DIR dir);

	int closedir(DIR dir);

	int chdir(String path);

	int fchdir(int filedes) throws Exception;

	String getcwd();

	int fsync(int filedes);

	// Extended
	int execute(int cmdID, String... params);
}
