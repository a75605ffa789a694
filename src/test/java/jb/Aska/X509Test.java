/*
 * Checks certificate chain evaluation: InitX509 sets how many DER certificates the activity will
 * take, AddDERX509 adds each, and EvaluateX509 checks the chain against the trust store the class
 * setup points the JVM at. Expired, unparsable and untrusted chains fail.
 */
package jb.Aska;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.prilevia.mistgears.EMActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificates made with keytool: a CA in trust.p12 and a leaf it signed, both valid for a century. */
public class X509Test extends AppTest {
    private static final String DIR = "src/test/x509/";
    private EMActivity activity;

    @BeforeClass
    public static void trustTheTestCa() {
        // Set once for the class, before any test evaluates a chain.
        System.setProperty("javax.net.ssl.trustStore", DIR + "trust.p12");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Before
    public void setUp() {
        activity = start(launchIntent());
    }

    private boolean evaluate(String... names) throws IOException {
        assertTrue(activity.InitX509(names.length));
        for (String name : names) {
            // The name "malformed" gets four fixed bytes instead of a file.
            byte[] der = name.equals("malformed") ? new byte[] { 0x30, 0x03, 1, 2 } : Files.readAllBytes(Paths.get(DIR + name + ".der"));
            // Adding succeeds even for the malformed bytes, so their failure only shows in
            // EvaluateX509.
            assertTrue(activity.AddDERX509(der, der.length));
        }
        return activity.EvaluateX509();
    }

    @Test
    public void trustedChainPasses() throws IOException {
        assertTrue(evaluate("leaf", "ca"));
    }

    @Test
    public void expiredMalformedAndUntrustedFail() throws IOException {
        assertFalse(evaluate("expired"));
        assertFalse(evaluate("malformed"));
        assertFalse(evaluate("untrusted"));
    }

    @Test
    public void addingPastCapacityFailsUntilInitTakesMore() throws IOException {
        byte[] der = Files.readAllBytes(Paths.get(DIR + "ca.der"));
        activity.InitX509(1);
        assertTrue(activity.AddDERX509(der, der.length));
        // Capacity is 1, so the second add is refused.
        assertFalse(activity.AddDERX509(der, der.length));
        // evaluate calls InitX509 again with 2, after which adding works.
        assertTrue(evaluate("leaf", "ca"));
    }
}
