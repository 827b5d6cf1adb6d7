package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the payment server (https://ssl08.payments.example/pay/ggdirectpay, mapped to
 * 127.0.0.1 by stubs/hosts), started in-process by the tests and the example. It serves HTTPS with
 * the certificate in stubs/payment.p12, which the test JVM trusts (javax.net.ssl.trustStore),
 * keeps the fields of each payment log, and answers unpaid (code 1) unless a test calls
 * accept(true).
 */
public class PaymentServer {

    private static PaymentServer sServer;

    private final HttpsServer mServer;
    private boolean mAccept;
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Starts the stand-in on 127.0.0.1:443 once per class loader, empty and answering unpaid. */
    public static synchronized PaymentServer start() throws Exception {
        if (sServer == null) {
            sServer = new PaymentServer();
        }
        sServer.logs.clear();
        sServer.mAccept = false;
        return sServer;
    }

    private PaymentServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/pay/ggdirectpay", this::handle);
        mServer.start();
    }

    /** Only a test's own call makes the stand-in accept payments. */
    public synchronized void accept(boolean accept) {
        mAccept = accept;
    }

    private void handle(HttpExchange exchange) throws IOException {
        logs.add(ChannelServer.parse(ChannelServer.read(exchange.getRequestBody())));
        String reply;
        synchronized (this) {
            reply = mAccept ? "{\"code\":0,\"msg\":\"paid\"}" : "{\"code\":1,\"msg\":\"unpaid\"}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

}
