package com.flurry.android;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class gs extends SSLSocketFactory {
    /**
     * Created in the field initializer, which runs after super(store) returns and before the
     * constructor body, so init below always sees a fresh context.
     */
    private SSLContext jd = SSLContext.getInstance("TLS");

    public gs(KeyStore store) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(store);

        // null trust managers: the platform's default certificate checks apply
        this.jd.init(null, null, null);
    }

    @Override
    public final Socket createSocket() {
        try {
            // Both overrides take sockets from jd rather than the parent, so jd's init settings
            // govern every socket this factory hands out.
            return this.jd.getSocketFactory().createSocket();
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw only satisfies the compiler's return
            // check.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.jd.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no cast check happens and the original Throwable
        // propagates unchanged.
        throw (T)thrown;
    }
}
