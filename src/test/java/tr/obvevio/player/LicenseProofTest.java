/*
 * Checks LicenseProof.verify and LicenseProof.installationHash. verify takes a Base64 body, a
 * Base64 SHA256withRSA signature and a Base64 public key, and returns the decoded body only when
 * the signature matches and the body is within the size cap. installationHash must give lowercase
 * hex SHA-256. sign makes the signatures with a key pair generated for the test, so no fixed key
 * is involved.
 */
package tr.obvevio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class LicenseProofTest {
    /**
     * Signs the raw body bytes, not their Base64 form, and Base64-encodes the signature, which is
     * the shape verify receives.
     */
    static String sign(byte[] body, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(body);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void verifyAcceptsOnlyAGoodSignatureOnABodyWithinTheCap() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, which are
        // passed in Base64.
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        byte[] body = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(body);

        assertArrayEquals(body, LicenseProof.verify(encoded, sign(body, keys.getPrivate()), publicKey));
        // A genuine signature over a different body must be rejected, so verify binds the
        // signature to these exact bytes.
        String other = sign("{\"v\":2}".getBytes(StandardCharsets.UTF_8), keys.getPrivate());
        assertEquals("Invalid license signature",
                assertThrows(SecurityException.class, () -> LicenseProof.verify(encoded, other, publicKey)).getMessage());
        // The cap applies to the decoded body: 8_193 bytes are refused even with a valid
        // signature, while 8_192 bytes pass, so the limit is inclusive at 8192.
        byte[] large = new byte[8_193];
        assertEquals("License too large", assertThrows(SecurityException.class, () -> LicenseProof.verify(
                Base64.getEncoder().encodeToString(large), sign(large, keys.getPrivate()), publicKey)).getMessage());
        byte[] atCap = new byte[8_192];
        LicenseProof.verify(Base64.getEncoder().encodeToString(atCap), sign(atCap, keys.getPrivate()), publicKey);
        // Malformed Base64 in the body or the signature surfaces as IllegalArgumentException
        // rather than SecurityException.
        assertThrows(IllegalArgumentException.class, () -> LicenseProof.verify("%%%", other, publicKey));
        assertThrows(IllegalArgumentException.class, () -> LicenseProof.verify(encoded, "%%%", publicKey));
    }

    @Test
    public void installationHashIsLowercaseHexSha256() throws Exception {
        // "abc" is the standard SHA-256 test vector, and the result must be lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                LicenseProof.installationHash("abc"));
        // Empty input still yields a full 64-character digest. Null is refused with
        // NullPointerException.
        assertEquals(64, LicenseProof.installationHash("").length());
        assertThrows(NullPointerException.class, () -> LicenseProof.installationHash(null));
    }
}
