/*
 * Process-wide SSLSocketFactory that delegates to the factory of the default SSLContext and
 * enables, on each SSL socket it creates, all supported protocols except SSLv3. getInstance builds
 * the single instance lazily under the class lock. Each createSocket overload gets a socket from
 * the wrapped factory and passes it through applyProtocolFilter before returning it. Cipher suite
 * queries go straight through to the wrapped factory.
 */
package epic.mychart.android.library.customobjects;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private final SSLContext sslContext;
    /**
     * Stays null if construction failed, so each later getInstance call tries again.
     */
    private static TlsSocketFactory instance = null;
    /**
     * Protocol names removed from each socket's supported list before the rest are enabled.
     */
    private static final List<String> disabledProtocols = Arrays.asList("SSLv3");

    /**
     * Obtains the shared TlsSocketFactory. Thread-safe; returns null if
     * {@link SSLContext#getDefault()} throws a {@link NoSuchAlgorithmException}.
     * @return the current TlsSocketFactory instance.
     */
    public static synchronized TlsSocketFactory getInstance() {
        if (instance == null) {
            try {
                instance = new TlsSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                //No op
            }
        }
        return instance;
    }

    private TlsSocketFactory() throws NoSuchAlgorithmException {
        // All sockets come from this default context; only their enabled protocols change
        // afterwards.
        sslContext = SSLContext.getDefault();
    }

    /**
     * Plain sockets pass through unchanged; only SSLSocket instances are restricted.
     */
    private void applyProtocolFilter(Socket s) {
        if (s instanceof SSLSocket) {
            restrictProtocols((SSLSocket) s);
        }
    }

    private void removeDisabledProtocols(HashSet<String> protocols) {
        protocols.removeAll(disabledProtocols);
    }

    // Enables every supported protocol except the disabled ones
    private void restrictProtocols(SSLSocket sslSocket) {
        // Works from the supported protocols, not the ones enabled by default, so a protocol that
        // is supported but switched off gets switched on. For example, supported {SSLv3, TLSv1,
        // TLSv1.2} become enabled {TLSv1, TLSv1.2}, and the HashSet drops the platform's ordering.
        HashSet<String> protocolsAll = new HashSet<String>(Arrays.asList(sslSocket.getSupportedProtocols()));
        removeDisabledProtocols(protocolsAll);
        // The array is sized to the filtered set, so toArray fills it in place.
        String[] protocolsArr = new String[protocolsAll.size()];
        sslSocket.setEnabledProtocols(protocolsAll.toArray(protocolsArr));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Each call fetches the socket factory from the shared context.
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        Socket socket = wrapped.createSocket(host, port);
        applyProtocolFilter(socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are reported unchanged; only protocols are filtered.
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        return wrapped.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        return wrapped.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        Socket socket = wrapped.createSocket(host, port, localHost, localPort);
        applyProtocolFilter(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        Socket sock = wrapped.createSocket(socket, host, port, autoClose);
        applyProtocolFilter(sock);
        return sock;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        Socket socket = wrapped.createSocket(host, port);
        applyProtocolFilter(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocketFactory wrapped = sslContext.getSocketFactory();
        Socket socket = wrapped.createSocket(address, port, localAddress, localPort);
        applyProtocolFilter(socket);
        return socket;
    }
}
