/*
 * Keeps the app's tokens in an ordered list inside one process-wide instance, and writes every
 * change to SharedPreferences as the tokens' URIs joined by newlines. Stored data is read only
 * when an instance is built, so initInstance re-reads it; each add, delete and save rewrites the
 * whole list. Lookups by ID return the first match, and a counter advanced in memory is kept only
 * once some later call stores the list.
 */
package com.lanrara.otp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// The app's sites, kept in their order in the SharedPreferences as otpauth URIs
public class TokenPersistence {

    private static final String TOKENS = "tokens";
    private static final String LAST_TOKEN_ID_USED = "lastTokenIdUsed";

    private static TokenPersistence instance;

    private final SharedPreferences preferences;
    private final List<Token> tokens = new ArrayList<>();

    private TokenPersistence(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(TOKENS, Context.MODE_PRIVATE);
        // TextUtils.split gives an empty array for the empty default, so a fresh install starts
        // with no tokens.
        for (String uri : TextUtils.split(preferences.getString(TOKENS, ""), "\n")) {
            try {
                tokens.add(new Token(uri));
            } catch (Token.TokenUriInvalidException e) {
                // A stored line that no longer parses is skipped, and the next store leaves it
                // out.
                e.printStackTrace();
            }
        }
    }

    public static void initInstance(Context context) {
        instance = new TokenPersistence(context);
    }

    public static TokenPersistence getInstance(Context context) {
        if (instance == null) initInstance(context);
        return instance;
    }

    /**
     * Returns null, after showing a toast, when the URI is refused, so callers must check for
     * null.
     */
    public static Token addWithToast(Context context, String uri) {
        try {
            Token token = new Token(uri);
            getInstance(context).add(token);
            return token;
        } catch (Token.TokenUriInvalidException e) {
            Toast.makeText(context, R.string.invalid_token_message, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public int length() {
        return tokens.size();
    }

    public Token getToken(int position) {
        return tokens.get(position);
    }

    /**
     * The ID must be stored; otherwise getTokenPosition gives -1 and get throws.
     */
    public Token getToken(String id) {
        return tokens.get(getTokenPosition(id));
    }

    public int getTokenPosition(String id) {
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).getID().equals(id)) return i;
        }
        return -1;
    }

    public void add(Token token) {
        tokens.add(token);
        store();
    }

    // Stores the token as it will be read back
    public void add(Token token, int position) throws Token.TokenUriInvalidException {
        // The token is rebuilt from its URI, so the list holds exactly what a later read would
        // give back.
        tokens.add(position, new Token(token.toString()));
        store();
    }

    public void delete(String id) {
        // Removes by position, so an ID that is not stored makes remove(-1) throw.
        tokens.remove(getTokenPosition(id));
        if (id.equals(getLastTokenIdUsed())) {
            preferences.edit().remove(LAST_TOKEN_ID_USED).apply();
        }
        store();
    }

    public void save(Token token) {
        // The token is looked up by its current ID and replaces the first stored token with that
        // ID.
        tokens.set(getTokenPosition(token.getID()), token);
        store();
    }

    public void setLastTokenIdUsed(String id) {
        preferences.edit().putString(LAST_TOKEN_ID_USED, id).apply();
    }

    public String getLastTokenIdUsed() {
        return preferences.getString(LAST_TOKEN_ID_USED, null);
    }

    private void store() {
        // join calls each Token's toString, so the stored text is one otpauth URI per line.
        preferences.edit().putString(TOKENS, TextUtils.join("\n", tokens)).apply();
    }
}
