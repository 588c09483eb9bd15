/*
 * The JDK crypto the token server stand-in and the tests share, computed as the plugin's client
 * code does: HOTP/OCRA over HmacSHA256, PBKDF2 over raw bytes, codes
 * and check digits, the seed, auth tokens, confirmation codes, launch-link enc/mac.
 */
package standin;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenCrypto {
    private static final int[] DOUBLED = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

    private TokenCrypto() {}

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 4226 dynamic truncation, zero-padded to `digits`. */
    private static String truncate(byte[] h, int digits) {
        int o = h[h.length - 1] & 0x0F;
        int bin = new BigInteger(1, Arrays.copyOfRange(h, o, o + 4)).intValue() & 0x7FFFFFFF;
        return String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits));
    }

    public static String hotp(byte[] seed, long counter, int digits) {
        return truncate(hmacSha256(seed, bytes(counter, 8)), digits);
    }

    /** RFC 6287, suites "OCRA-1:HOTP-SHA256-<digits>:Q..": suite, 0x00, question zero-padded to 128. */
    public static String ocra(byte[] seed, String suite, byte[] question) {
        byte[] s = utf8(suite), msg = Arrays.copyOf(s, s.length + 129);
        System.arraycopy(question, 0, msg, s.length + 1, Math.min(128, question.length));
        return truncate(hmacSha256(seed, msg), Integer.parseInt(suite.split("[-:]")[4]));
    }

    /** Unlock response: OCRA-1:HOTP-SHA256-8:QN08 over the decimal challenge as a numeric question. */
    public static String unlockResponse(byte[] seed, String challenge) {
        String hex = new BigInteger(challenge).toString(16);
        byte[] q = HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : hex + "0");
        return ocra(seed, "OCRA-1:HOTP-SHA256-8:QN08", q);
    }

    /** PBKDF2-HMAC-SHA256 with a raw-byte password. */
    public static byte[] pbkdf2Sha256(byte[] password, byte[] salt, int iterations, int length) {
        byte[] out = new byte[length];
        for (int block = 1, off = 0; off < length; block++, off += 32) {
            byte[] u = hmacSha256(password, concat(salt, bytes(block, 4))), t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = hmacSha256(password, u);
                for (int j = 0; j < 32; j++) {
                    t[j] ^= u[j];
                }
            }
            System.arraycopy(t, 0, out, off, Math.min(32, length - off));
        }
        return out;
    }

    /** ActivationCodeUtils.computeCheckDigit: Luhn over the lowest `digits` digits. */
    public static int checkDigit(long value, int digits) {
        int sum = 0;
        for (int i = 0; i < digits; i++, value /= 10) {
            sum += i % 2 == 0 ? DOUBLED[(int) (value % 10)] : (int) (value % 10);
        }
        return (10 - sum % 10) % 10;
    }

    /** `value` zero-padded to `digits` digits, then its check digit. */
    public static String withCheckDigit(long value, int digits) {
        return String.format("%0" + digits + "d", value) + checkDigit(value, digits);
    }

    /** The number in a code of `length` digits (dashes ignored), its check digit checked. */
    public static long parseCode(String code, int length) {
        String c = code.replace("-", "");
        long v = c.matches("[0-9]{" + length + "}") ? Long.parseLong(c.substring(0, length - 1)) : -1;
        if (v < 0 || !withCheckDigit(v, length - 1).equals(c)) {
            throw new IllegalArgumentException("not a valid " + length + "-digit code: " + code);
        }
        return v;
    }

    /** Activation code: the 15-digit activation number N and its check digit. */
    public static String activationCode(long n) {
        return withCheckDigit(n, 15);
    }

    /** OTP length from N's flag bit 1. */
    public static int otpLength(long n) {
        return (n & 2) != 0 ? 8 : 6;
    }

    /** seed = PBKDF2(raw7(N) || nonce, Base64-decode(serial digits), 8 iterations, 16 bytes); no policy. */
    public static byte[] seed(long n, int nonce, String serial) {
        return pbkdf2Sha256(concat(bytes(n, 7), bytes(nonce, 2)), salt(serial), 8, 16);
    }

    private static byte[] salt(String serial) {
        return Base64.getDecoder().decode(serial.replace("-", ""));
    }

    /** The registration code "ddddd-ddddd" the client shows for this nonce. */
    public static String registrationCode(long n, int nonce, String serial) {
        byte[] h = hmacSha256(seed(n, nonce, serial), salt(serial));
        String s = withCheckDigit((long) (((h[30] & 0x1F) << 8) | (h[31] & 0xFF)) << 16 | (nonce & 0xFFFF), 9);
        return s.substring(0, 5) + "-" + s.substring(5);
    }

    /** The nonce in a registration code, its check digit and 13-bit checksum checked. */
    public static int nonceOf(long n, String serial, String regcode) {
        int nonce = (int) (parseCode(regcode, 10) & 0xFFFF);
        if (!registrationCode(n, nonce, serial).replace("-", "").equals(regcode.replace("-", ""))) {
            throw new IllegalArgumentException("registration code checksum does not match: " + regcode);
        }
        return nonce;
    }

    /** Auth token: Base64(HMAC-SHA256(seed, Base64-decode(txnid))). */
    public static String authToken(byte[] seed, String txnid) {
        return Base64.getEncoder().encodeToString(hmacSha256(seed, Base64.getDecoder().decode(txnid)));
    }

    /**
     * Confirmation code (Transaction.computeDigest, then OCRA QA08): txnid; the status if mode is
     * ONLINE; the {name, value} details if mode is OFFLINE or CLASSIC or the status is CONFIRM.
     */
    public static String confirmationCode(byte[] seed, int otpLength, String txnid, String status,
                                          String mode, List<String[]> details) throws Exception {
        StringBuilder sb = new StringBuilder(esc(txnid));
        if (mode.equalsIgnoreCase("ONLINE")) {
            sb.append(esc(status));
        }
        if (details != null && (!mode.equalsIgnoreCase("ONLINE") || "CONFIRM".equalsIgnoreCase(status))) {
            details.forEach(d -> sb.append(esc(d[0])).append(esc(d[1])));
        }
        byte[] q = utf8(sb.toString());
        q = q.length > 128 ? MessageDigest.getInstance("SHA-256").digest(q) : q;
        return ocra(seed, "OCRA-1:HOTP-SHA256-" + otpLength + ":QA08", q);
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace(":", "\\:") + ":";
    }

    /**
     * Query of a sealed launch link, "action=A[&sn=S]&enc=..&mac=..&v=1". secret: UTF-8 of the
     * security code (secactivate, sn null) or the seed (trans; plain gzipped). The MAC covers
     * "action=A[&sn=<serial grouped by 5>]&enc=<URL-encoded enc>&v=1".
     */
    public static String sealedLinkQuery(byte[] secret, byte[] plain, String action, String sn) throws Exception {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        byte[] k = pbkdf2Sha256(secret, salt, 1000, 64);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 48, 16));
        String enc = URLEncoder.encode(Base64.getEncoder().encodeToString(concat(salt, c.doFinal(plain))), "UTF-8");
        String s = sn == null ? "" : "&sn=" + sn.replace("-", "").replaceAll("(.{5})(?!$)", "$1-");
        byte[] mac = hmacSha256(Arrays.copyOfRange(k, 16, 48), utf8("action=" + action + s + "&enc=" + enc + "&v=1"));
        return "action=" + action + (sn == null ? "" : "&sn=" + sn) + "&enc=" + enc + "&mac="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(Arrays.copyOf(mac, 12)), "UTF-8") + "&v=1";
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** v as `len` big-endian bytes. */
    private static byte[] bytes(long v, int len) {
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--, v >>>= 8) {
            b[i] = (byte) v;
        }
        return b;
    }
}
