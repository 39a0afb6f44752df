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

final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Created in the field initializer, which runs after super(store) returns and before the
     * constructor body, so init below always sees a fresh context.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore store) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(store);

        // null trust managers: the platform's default certificate checks apply
        this.sslContext.init(null, null, null);
    }

    @Override
    public final Socket createSocket() {
        try {
            // Both overrides take sockets from sslContext rather than the parent, so sslContext's
            // init settings govern every socket this factory hands out.
            return this.sslContext.getSocketFactory().createSocket();
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw only satisfies the compiler's return
            // check.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no cast check happens and the original Throwable
        // propagates unchanged.
        throw (T)thrown;
    }
}
