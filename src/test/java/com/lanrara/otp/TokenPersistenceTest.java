/*
 * Checks under Robolectric that TokenPersistence keeps order, counters and the last-used ID across
 * a re-read of its preferences; restarted simulates a re-read by rebuilding the instance.
 */
package com.lanrara.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenPersistenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Rebuilding the instance here means no list held in memory by an earlier test is used.
        TokenPersistence.initInstance(context);
    }

    private static TokenPersistence restarted(Context context) {
        TokenPersistence.initInstance(context);
        return TokenPersistence.getInstance(context);
    }

    private static Token token(String site) throws Token.TokenUriInvalidException {
        // Every site gets the same key at counter 3, so their codes differ only by how far each
        // counter has moved.
        return new Token("otpauth://hotp/" + site + ":me?counter=3&secret=" + TokenTest.SECRET_SHA1);
    }

    @Test
    public void keepsSitesInOrderWithTheirCountersAcrossRestarts() throws Exception {
        TokenPersistence store = TokenPersistence.getInstance(context);
        store.add(token("A"));
        store.add(token("B"));
        // Inserting C at position 1 gives the order A, C, B.
        store.add(token("C"), 1);
        Token b = store.getToken("B:me");
        // Generating a code moves B from counter 3 to 4 in memory, and save writes that.
        b.generateCodes();
        store.save(b);

        store = restarted(context);
        assertEquals(3, store.length());
        assertEquals("A:me", store.getToken(0).getID());
        assertEquals("C:me", store.getToken(1).getID());
        assertEquals(2, store.getTokenPosition("B:me"));
        assertEquals(-1, store.getTokenPosition("D:me"));
        // After the re-read, B yields the RFC 4226 value for counter 4, and A, never advanced,
        // yields the value for counter 3.
        assertEquals("338314", store.getToken("B:me").generateCodes().getCurrentCode());
        assertEquals("969429", store.getToken("A:me").generateCodes().getCurrentCode());
    }

    @Test
    public void deletingForgetsTheSiteAndOnlyItsLastUse() throws Exception {
        TokenPersistence store = TokenPersistence.getInstance(context);
        store.add(token("A"));
        store.add(token("B"));
        store.setLastTokenIdUsed("A:me");
        // Deleting B leaves the last-used ID alone because it names A.
        store.delete("B:me");
        assertEquals("A:me", restarted(context).getLastTokenIdUsed());

        // Deleting A, the last-used site, also removes the stored last-used ID.
        restarted(context).delete("A:me");
        store = restarted(context);
        assertEquals(0, store.length());
        assertNull(store.getLastTokenIdUsed());
    }
}
