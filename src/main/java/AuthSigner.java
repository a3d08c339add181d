/**
 * Signs a licence request: eight hex digits of a 32-bit FNV-1a hash of appId, ':' and secret.
 */
public final class AuthSigner {

    public static String sign(String appId, String secret) {
        String text = appId + ":" + secret;
        int hash = 0x811C9DC5;
        for (int i = 0; i < text.length(); i++) {
            // Only the low eight bits of each char are hashed.
            hash ^= text.charAt(i) & 0xFF;
            // The int multiply wraps modulo 2^32, as the 32-bit hash requires.
            hash *= 0x01000193;
        }
        String hex = Integer.toHexString(hash);
        // toHexString drops leading zeros; for example "abc" becomes "00000abc".
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex;
    }
}
