/*
 * Checks Token against the RFC 4226 and RFC 6238 test values, checks how it reads issuer and
 * label, and checks which malformed otpauth URIs it refuses.
 */
package com.lanrara.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    // RFC 4226 and RFC 6238 secrets: "12345678901234567890" (SHA1), 32 bytes (SHA256), 64 bytes (SHA512)
    static final String SECRET_SHA1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String SECRET_SHA256 = SECRET_SHA1 + "GEZDGNBVGY3TQOJQGEZA";
    private static final String SECRET_SHA512 = SECRET_SHA1 + SECRET_SHA1 + SECRET_SHA1 + "GEZDGNA";

    /**
     * Passes a fixed time in milliseconds, so the time step, and with it the code, is known.
     */
    private static String totpCode(String query, long millis) throws Exception {
        return new Token("otpauth://totp/Site:me?" + query).generateCodes(millis).getCurrentCode();
    }

    @Test
    public void hotpFollowsRfc4226AndAdvancesItsCounter() throws Exception {
        // These are the RFC 4226 values for counters 0 to 9; each generateCodes call moves the
        // counter on by one, so the loop walks them in order.
        String[] expected = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        Token token = new Token("otpauth://hotp/Site:me?secret=" + SECRET_SHA1);
        for (String code : expected) {
            assertEquals(code, token.generateCodes().getCurrentCode());
        }
        // Starting at counter 8 yields the ninth value straight away.
        assertEquals("399871", new Token("otpauth://hotp/Site:me?counter=8&secret=" + SECRET_SHA1).generateCodes().getCurrentCode());
    }

    @Test
    public void totpFollowsRfc6238WithTheUrisAlgorithmDigitsAndPeriod() throws Exception {
        // 59000 ms in 30-second periods is step 1, so the 6-digit code equals the counter-based
        // code for counter 1.
        assertEquals("287082", totpCode("secret=" + SECRET_SHA1, 59000));
        // With 8 digits the modulus is 10^8, so the same truncated number keeps two more leading
        // digits.
        assertEquals("94287082", totpCode("digits=8&secret=" + SECRET_SHA1, 59000));
        assertEquals("46119246", totpCode("algorithm=SHA256&digits=8&secret=" + SECRET_SHA256, 59000));
        // The lowercase "sha512" is accepted because the algorithm name is upper-cased.
        assertEquals("90693936", totpCode("algorithm=sha512&digits=8&secret=" + SECRET_SHA512, 59000));
        // 119000 ms in 60-second periods is also step 1, so the code is the same.
        assertEquals("287082", totpCode("period=60&secret=" + SECRET_SHA1, 119000));

        TokenCode code = new Token("otpauth://totp/Site:me?secret=" + SECRET_SHA1).generateCodes();
        int progress = code.getCurrentProgress();
        // At the real current time, the remaining share of the period lies above 0 and at most
        // 1000 thousandths.
        assertEquals(true, progress > 0 && progress <= 1000);
    }

    @Test
    public void readsIssuerAndLabelFromPathOrParameter() throws Exception {
        // The "%40" in the label is decoded to "@", and the lowercase secret is accepted.
        Token token = new Token("otpauth://totp/Example:alice%40example.com?issuer=Example&secret=jbswy3dp");
        assertEquals("Example", token.getIssuer());
        assertEquals("alice@example.com", token.getLabel());
        assertEquals(Token.TokenType.TOTP, token.getType());
        assertEquals(30, token.getPeriod());
        assertEquals(6, token.getDigits());
        // With no colon in the path, the issuer comes only from the parameter.
        assertEquals("Other", new Token("otpauth://totp/bob?issuer=Other&secret=JBSWY3DP").getIssuer());
    }

    @Test
    public void refusesWhatIsNoValidOtpauthUri() {
        // Each URI fails a different check: the scheme, the type, a missing secret, a character
        // outside the alphabet, an empty name, an unknown algorithm, non-numeric or zero digits, a
        // zero period, and an unparsable counter.
        String[] invalid = {
                "https://totp/Site:me?secret=JBSWY3DP", "otpauth://motp/Site:me?secret=JBSWY3DP",
                "otpauth://totp/Site:me", "otpauth://totp/Site:me?secret=JBSW1Y3DP", "otpauth://totp/?secret=JBSWY3DP",
                "otpauth://totp/Site:me?secret=JBSWY3DP&algorithm=NONE", "otpauth://totp/Site:me?secret=JBSWY3DP&digits=six",
                "otpauth://totp/Site:me?secret=JBSWY3DP&digits=0", "otpauth://totp/Site:me?secret=JBSWY3DP&period=0",
                "otpauth://hotp/Site:me?secret=JBSWY3DP&counter=-x"
        };
        for (String uri : invalid) {
            try {
                new Token(uri);
                fail(uri);
            } catch (Token.TokenUriInvalidException expected) {
            }
        }
    }
}
