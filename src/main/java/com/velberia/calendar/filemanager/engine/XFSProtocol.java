/*
 * Holds int constants naming file-system operations, from CONNECT at 0 to FSYNC at 27, most of
 * them matching a method of the same name in XSystem.
 */
package com.velberia.calendar.filemanager.engine;

public interface XFSProtocol {

	/**
	 * Marks an operation that matches none of the codes below.
	 */
	int UNKNOWN = -1;

	int CONNECT = 0;
	int DISCONNECT = 1;
	int ACCESS = 2;
	int UMASK = 4;
	int CHMOD = 5;
	int FCHMOD = 6;
	int CHOWN = 7;
	int FCHOWN = 8;
	int LCHOWN = 9;
	int TRACATE = 10;
	int FTRACATE = 11;
	int LINK = 12;
	int UNLINK = 13;
	int REMOVE = 14;
	int RENAME = 15;
	int SYMLINK = 16;
	int READLINK = 17;
	int UTIME = 18;
	int MKDIR = 19;
	int RMDIR = 20;
	int OPENDIR = 21;
	int READDIR = 22;
	int CLOSEDIR = 23;
	int CHDIR = 24;
	int GETCWD = 25;
	int SYNC = 26;
	int FSYNC = 27;
}
