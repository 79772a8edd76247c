/*
 * Stand-in for the Siemens phone API's com.siemens.mp.io.File, which no registry serves: real
 * files in the folder that the system property siemens.files names (by default .siemens-files in
 * the user's home), reached through numbered handles.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
    private static final Vector open = new Vector();

    public int open(String name) throws IOException {
        java.io.File dir = new java.io.File(System.getProperty("siemens.files",
                System.getProperty("user.home") + "/.siemens-files"));
        dir.mkdirs();
        open.addElement(new RandomAccessFile(new java.io.File(dir, name), "rw"));
        return open.size() - 1;
    }

    public int read(int handle, byte[] buf, int offset, int length) throws IOException {
        return file(handle).read(buf, offset, length);
    }

    public int write(int handle, byte[] buf, int offset, int length) throws IOException {
        file(handle).write(buf, offset, length);
        return length;
    }

    public int close(int handle) throws IOException {
        file(handle).close();
        open.setElementAt(null, handle);
        return 0;
    }

    private static RandomAccessFile file(int handle) throws IOException {
        RandomAccessFile file = handle >= 0 && handle < open.size() ? (RandomAccessFile) open.elementAt(handle) : null;
        if (file == null)
            throw new IOException("no open file " + handle);
        return file;
    }
}
