/*
 * Implements the XSystem file-system interface by sending JSON command objects, one per line and
 * each with a numeric commandId, over a TCP socket. connect opens the socket and sends a login
 * command. disconnect sends logout and closes the socket. chdir and getcwd send their commands
 * only while the socket exists and reports connected. The socket, reader and writer are state
 * shared by all of these methods, and connect must run before any of the others can send. execute
 * maps XFSProtocol codes onto these methods and keeps the directory that getcwd returns.
 */
package com.velberia.calendar.filemanager;

import com.velberia.calendar.filemanager.engine.ConnectionType;
import com.velberia.calendar.filemanager.engine.DIR;
import com.velberia.calendar.filemanager.engine.DirEnt;
import com.velberia.calendar.filemanager.engine.SymLinkInfo;
import com.velberia.calendar.filemanager.engine.UTimeInfo;
import com.velberia.calendar.filemanager.engine.XFSProtocol;
import com.velberia.calendar.filemanager.engine.XSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSystem implements XSystem {
    /**
     * Set to REMOTE when connect accepts a path, and to UNKNOWN by disconnect.
     */
    private ConnectionType mConnectionType;
    private Socket mSocket;
    /**
     * Changed only by execute's GETCWD branch, and only when the reply line is not null.
     */
    private File mCurrentFile;
    /**
     * The reader and writer wrap the socket streams with the platform default charset, and connect
     * creates a new pair each time it succeeds.
     */
    private BufferedReader mReader;
    private BufferedWriter mWriter;

	@Override
	public int connect(String path) {
        if (path != null && path.length()> 9 && path.substring(0,9).equalsIgnoreCase("remote://")) {
            mConnectionType = ConnectionType.REMOTE;
            String ip = "192.168.0.46";
            int port = 5809;
            try {
                // If the socket cannot be opened, the catch blocks only print the error, the
                // earlier reader and writer stay in place, and the method still returns 0.
                mSocket = new Socket(ip, port);
                mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                JSONObject o = new JSONObject();
                try {
                    // login command
                    o.put("commandId", 0);
                    o.put("user", "demo_user");
                    o.put("password", "PASSWORD_PLACEHOLDER");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each command is one JSON object followed by a newline and flushed at once, so
                // the server gets it without waiting for the buffer to fill. getcwd reads its
                // reply as one line in the same way.
                mWriter.write(o.toString());
                mWriter.newLine();
                mWriter.flush();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return 0;
	}

	@Override
	public int disconnect() {
        JSONObject o = new JSONObject();
        try {
            // logout command
            o.put("commandId", 1);
            o.put("user", "demo_user");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Logout is written only when a socket exists and reports connected, so calling disconnect
        // before connect sends nothing.
        if (mSocket != null && mSocket.isConnected()) {
            try {
                mWriter.write(o.toString());
                mWriter.newLine();
                mWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reset whether or not a socket existed.
        mConnectionType = ConnectionType.UNKNOWN;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With mSocket null, later chdir, getcwd and disconnect calls skip their writes until
            // connect runs again. The reader and writer fields are not cleared.
            mSocket = null;
        }
		return 0;
	}

	@Override
	public int access(String path, int mode) {
		return 0;
	}

	@Override
	public int umask(int mode) {
		return 0;
	}

	@Override
	public int chmode(String path, int mode) {
		return 0;
	}

	@Override
	public int fchmode(int fd, int mode) {
		return 0;
	}

	@Override
	public int chown(String path, long ownerId, long groupId) {
		return 0;
	}

	@Override
	public int fchown(int fd, long ownerId, long groupId) {
		return 0;
	}

	@Override
	public int lchown(String path, long ownerId, long groupId) {
		return 0;
	}

	@Override
	public int truncate(String path, long length) {
		return 0;
	}

	@Override
	public int ftruncate(int fd, long length) {
		return 0;
	}

	@Override
	public int link(String existingPath, String newPath) {
		return 0;
	}

	@Override
	public int unlink(String path) {
		return 0;
	}

	@Override
	public int remove(String path) {
		return 0;
	}

	@Override
	public int rename(String oldName, String newName) {
		return 0;
	}

	@Override
	public int symlink(String actualPath, String symPath) {
		return 0;
	}

	@Override
	public int readlink(String path, SymLinkInfo info) {
		return 0;
	}

	@Override
	public int utime(String path, UTimeInfo info) {
		return 0;
	}

	@Override
	public int mkdir(String path, int mode) {
		return 0;
	}

	@Override
	public int rmdir(String path) {
		return 0;
	}

	@Override
	public DIR opendir(String path) {
		return null;
	}

	@Override
	public DirEnt readdir(DIR dp) {
		return null;
	}

	@Override
	public int closedir(DIR dp) {
		return 0;
	}

	@Override
	public int chdir(String path) {
        // Writes command 24 with the path and reads no reply. It returns 0 whether or not the
        // command was sent.
        if (mSocket != null && mSocket.isConnected()) {
            JSONObject o = new JSONObject();
            try {
                // change directory command
                o.put("commandId", 24);
                o.put("path", path);
                try {
                    mWriter.write(o.toString());
                    mWriter.newLine();
                    mWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return 0;
	}

	@Override
	public int fchdir(int fd) throws Exception {
		return 0;
	}

	@Override
	public String getcwd() {
        if (mSocket != null && mSocket.isConnected()) {
            JSONObject o = new JSONObject();
            try {
                // get current directory command
                o.put("commandId", 25);
                try {
                    mWriter.write(o.toString());
                    mWriter.newLine();
                    mWriter.flush();
                    // Blocks until the server sends one line and returns it, or returns null if
                    // the stream has ended. An IOException drops through to the null return below.
                    return mReader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return null;
	}

	@Override
	public void sync() {
	}

	@Override
	public int fsync(int fd) {
		return 0;
	}

	@Override
	public int execute(int cmd, String... args) {
        // CONNECT and CHDIR act only when exactly one argument is given, and other argument counts
        // are ignored. Every case returns 0.
        switch (cmd) {
        case XFSProtocol.CONNECT:
            if (args != null && args.length == 1) {
                connect(args[0]);
            }
            break;
        case XFSProtocol.DISCONNECT:
            disconnect();
            break;
        case XFSProtocol.CHDIR:
            if (args != null && args.length == 1) {
                String pathname = args[0];
                chdir(pathname);
            }
            break;
        case XFSProtocol.GETCWD:
            String cwd = getcwd();
            if (cwd != null) {
                // For example, after CHDIR with "/docs", GETCWD stores the server's reply line as
                // a File. A null reply leaves the earlier value in place.
                mCurrentFile = new File(cwd);
            }
            break;
        default:
            break;
        }
		return 0;
	}

}
