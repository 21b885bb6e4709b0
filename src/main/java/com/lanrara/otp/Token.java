/*
 * Parses an otpauth URI into a key and its settings, and throws TokenUriInvalidException for any
 * URI whose scheme, type, path, secret, algorithm or numbers don't fit. It turns a moving factor
 * into a zero-padded code by HMAC and dynamic truncation. For a counter-based token the factor is
 * the counter, which each generated code advances in memory; for a time-based token it is the
 * index of the current period. toString writes the type, names, secret and numbers, the counter
 * included, back into a URI that the constructor can read again, and TokenPersistence keeps tokens
 * in that form.
 */
package com.lanrara.otp;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// A site's key, read from an otpauth:// URI (Key Uri Format), and its codes (RFC 4226 and RFC 6238)
public class Token {

    public static class TokenUriInvalidException extends Exception {
    }

    public enum TokenType {
        HOTP, TOTP
    }

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final TokenType type;
    private String issuer = "";
    private String label;
    private final String secret;
    private final byte[] key;
    private final String algorithm;
    private final int digits;
    private final int period;
    private long counter;

    public Token(String uri) throws TokenUriInvalidException {
        Uri u = Uri.parse(uri);
        String path = u.getPath();
        if (!"otpauth".equals(u.getScheme()) || u.getAuthority() == null || path == null || path.length() < 2) {
            throw new TokenUriInvalidException();
        }
        try {
            // Only "totp" and "hotp" match once upper-cased; any other value, such as "motp",
            // makes valueOf throw IllegalArgumentException, which the catch below handles.
            type = TokenType.valueOf(u.getAuthority().toUpperCase(Locale.US));
            // The path "/Example:alice" gives issuer "Example" and label "alice", and a "%40" in
            // it already arrives decoded as "@".
            label = path.substring(1);
            int colon = label.indexOf(':');
            if (colon >= 0) {
                issuer = label.substring(0, colon);
                // Only the label is trimmed, and a path with no colon leaves the issuer empty.
                label = label.substring(colon + 1).trim();
            }
            // An issuer query parameter, when present, overrides the issuer taken from the path.
            issuer = parameter(u, "issuer", issuer);
            secret = parameter(u, "secret", "");
            // decodeBase32 throws TokenUriInvalidException itself, so a missing or empty secret
            // fails here without passing through the catch.
            key = decodeBase32(secret);
            algorithm = parameter(u, "algorithm", "SHA1").toUpperCase(Locale.US);
            // The returned Mac is not used; the call only fails early on an unknown name such as
            // "NONE", with NoSuchAlgorithmException, at parse time rather than in code().
            Mac.getInstance("Hmac" + algorithm);
            digits = Integer.parseInt(parameter(u, "digits", "6"));
            period = Integer.parseInt(parameter(u, "period", "30"));
            counter = Long.parseLong(parameter(u, "counter", "0"));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new TokenUriInvalidException();
        }
        // Digits stop at 9 because 10^9 still fits in the int that code() uses as its modulus.
        if (digits < 1 || digits > 9 || period < 1) {
            throw new TokenUriInvalidException();
        }
    }

    /**
     * getQueryParameter gives null when the name is absent, and the default is used then.
     */
    private static String parameter(Uri uri, String name, String defaultValue) {
        String value = uri.getQueryParameter(name);
        return value != null ? value : defaultValue;
    }

    /**
     * Padding "=" is dropped and letters are upper-cased. Each character adds 5 bits, and every 8
     * bits gathered give one byte. For example, "77" gives 31, then 31<<5|31 = 1023 with 10 bits;
     * taking 8 leaves 2 bits, and 1023>>2 = 255 is written.
     */
    private static byte[] decodeBase32(String text) throws TokenUriInvalidException {
        String data = text.replace("=", "").toUpperCase(Locale.US);
        if (data.isEmpty()) throw new TokenUriInvalidException();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : data.toCharArray()) {
            int value = BASE32.indexOf(c);
            // A character outside the alphabet, such as "1", makes the whole secret invalid.
            if (value < 0) throw new TokenUriInvalidException();
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // write keeps only the low 8 bits of its argument, so bits already emitted drop
                // out. Fewer than 8 bits left at the end yield no byte.
                out.write(buffer >> bits);
            }
        }
        return out.toByteArray();
    }

    public TokenType getType() {
        return type;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getDigits() {
        return digits;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * This ID is the key TokenPersistence looks tokens up by; two tokens with the same issuer and
     * label share it.
     */
    public String getID() {
        return issuer + ":" + label;
    }

    // The code for now; a counter-based token then moves on to its next counter
    public TokenCode generateCodes() {
        return generateCodes(System.currentTimeMillis());
    }

    TokenCode generateCodes(long now) {
        if (type == TokenType.HOTP) {
            // The post-increment uses the current counter for the code and leaves the next counter
            // in the token; the new value persists only once the token is stored again.
            return new TokenCode(code(counter++), 0, Long.MAX_VALUE);
        }
        long periodMillis = period * 1000L;
        // With a 30 s period at now = 59000 ms, periodMillis is 30000 and step is 1, so the code
        // for factor 1 is valid from 30000 up to 60000 ms.
        long step = now / periodMillis;
        return new TokenCode(code(step), step * periodMillis, (step + 1) * periodMillis);
    }

    private String code(long movingFactor) {
        try {
            // A new Mac is built and keyed on each call, so no HMAC state is kept between codes.
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            mac.init(new SecretKeySpec(key, "Hmac" + algorithm));
            // The factor is hashed as 8 big-endian bytes.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array());
            // Dynamic truncation takes the low nibble of the last hash byte, 0 to 15, as the
            // offset of 4 big-endian bytes. Masking the sign bit leaves a non-negative int, and
            // with 6 digits the value is reduced mod 1000000 and formatted as "%06d".
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format(Locale.US, "%0" + digits + "d", binary % (int) Math.pow(10, digits));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // The otpauth URI the token is stored as
    @Override
    public String toString() {
        return new Uri.Builder()
                .scheme("otpauth")
                .authority(type.name().toLowerCase(Locale.US))
                .path(String.format("%s:%s", issuer, label))
                .appendQueryParameter("issuer", issuer)
                .appendQueryParameter("secret", secret)
                .appendQueryParameter("algorithm", algorithm)
                .appendQueryParameter("digits", String.valueOf(digits))
                .appendQueryParameter("period", String.valueOf(period))
                .appendQueryParameter("counter", String.valueOf(counter))
                .build()
                .toString();
    }
}
