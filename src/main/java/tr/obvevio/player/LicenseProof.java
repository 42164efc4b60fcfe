/*
 * Checks that a Base64 license body was signed with SHA256withRSA under a given RSA public key,
 * and returns the decoded bytes only when the signature matches. Separately hashes an installation
 * UUID into a lowercase hex SHA-256 string.
 */
package tr.obvevio.player;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class LicenseProof {
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3VWxLyKMpbTSGUcJbN4xIsMprmhtBI0cEAtIuDzoWZi0y3uUyvRQyMbS5xN3b4Rs6LcHg7TrpS9I1SAo8/PDmhdXaLrGtU+FlLeHLm1C1EpUhavLVr22mEQ8C/dSMQbuqCMOuMgBO6pAkTlivN+83wPMjUAGr0C2Ar0DeKScqSy55ETZGfxbK3c3LC33+usZKOGjss0j4dFS6JGE/jjy3kZ4WC8t3mfksaAQoDmDVne5EUTk/RQZ/I8jxUFy1qBoHEPnHPEF1OVyOEK24PQP49qmt3gWUuvgxzXu5hEJKLCu20y1CgKg1RqElrUC2SX3fnsP0vRxoEwJpZqGIffopQIDAQAB";

    /**
     * Bodies longer than 8192 decoded bytes are rejected before any crypto work. Malformed Base64
     * in any argument makes the decoder throw, and a mismatched signature throws
     * SecurityException, so the method never returns unverified bytes.
     */
    static byte[] verify(String body, String signature, String publicKey) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(body);
        if (bytes.length > 8_192) {
            throw new SecurityException("License too large");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(bytes);
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Invalid license signature");
        }
        return bytes;
    }

    static String installationHash(String installationUuid) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(installationUuid.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two hex digits, so the result is always 64
        // characters; Locale.ROOT keeps the output the same in every locale.
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
