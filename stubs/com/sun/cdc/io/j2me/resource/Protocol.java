/*
 * The resource: connection that the phone offered and MicroEmulator lacks; MicroEmulator's
 * Connector finds it by this class name. "resource:a\res\r.bin" reads the class-path resource
 * a/res/r.bin, whole, into memory, so that every read fills all the bytes asked for.
 */
package com.sun.cdc.io.j2me.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, InputConnection {
    private String name;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        this.name = name.replace('\\', '/');
        return this;
    }

    public InputStream openInputStream() throws IOException {
        InputStream in = Protocol.class.getResourceAsStream("/" + name);
        if (in == null)
            throw new ConnectionNotFoundException(name);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            all.write(buf, 0, n);
        in.close();
        return new ByteArrayInputStream(all.toByteArray());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
