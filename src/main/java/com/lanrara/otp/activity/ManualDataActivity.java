/*
 * Form for entering a token by hand or renaming an existing one, with the mode chosen by the
 * intent action. Adding builds an otpauth URI from the fields and stores it, then opens the code
 * screen in add-site mode. Editing shows only the site and login fields, then puts a renamed copy
 * of the stored token at the original position and deletes the old ID. Empty required fields are
 * reported by validators that run in order before either path runs.
 */
package com.lanrara.otp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrara.otp.Common;
import com.lanrara.otp.R;
import com.lanrara.otp.Token;
import com.lanrara.otp.TokenPersistence;

import java.util.LinkedList;
import java.util.List;

public class ManualDataActivity extends BaseActivity {

    private static final String INTENT_ACTION_EDIT_EXISTING = "edit-existing";
    private static final String INTENT_ACTION_ADD_SITE = "add-site";

    private String tokenId;
    private Token token;

    /**
     * Add mode carries no token ID extra, so tokenId stays null in this mode.
     */
    public static Intent forAddingSites(Context context) {
        return intentWithAction(context, INTENT_ACTION_ADD_SITE);
    }

    /**
     * Edit mode needs the ID both to prefill the fields and to find the position to replace.
     */
    public static Intent forEditingSites(Context context, String tokenID) {
        Intent intent = intentWithAction(context, INTENT_ACTION_EDIT_EXISTING);
        intent.putExtra(Common.INTENT_EXTRA_TOKEN_ID, tokenID);
        return intent;
    }

    private static Intent intentWithAction(Context context, String action) {
        Intent intent = new Intent(context, ManualDataActivity.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_data);
        tokenId = getIntent().getStringExtra(Common.INTENT_EXTRA_TOKEN_ID);
        findViewById(R.id.backButton).setOnClickListener(view -> ManualDataActivity.this.finish());

        EditText siteAddressInput = findViewById(R.id.siteAddressInput);
        EditText loginInput = findViewById(R.id.LoginInput);
        EditText secretKeyInput = findViewById(R.id.secretKeyInput);
        View keyTypeContainer = findViewById(R.id.keyTypeContainer);
        Spinner keyTypeInput = findViewById(R.id.keyTypeInput);
        Button submitDataButton = findViewById(R.id.submitDataButton);
        TextView helpLinkView = findViewById(R.id.helpLinkView);

        Common.enableUnderlining(helpLinkView);

        helpLinkView.setOnClickListener(v -> {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        });

        // With no action set, every field keeps its layout visibility and neither submit path
        // below runs.
        if (this.getIntentAction() != null) {
            switch (this.getIntentAction()) {
                case INTENT_ACTION_ADD_SITE: {
                    secretKeyInput.setVisibility(View.VISIBLE);
                    keyTypeContainer.setVisibility(View.VISIBLE);
                    helpLinkView.setVisibility(View.VISIBLE);

                    break;
                }

                case INTENT_ACTION_EDIT_EXISTING: {
                    secretKeyInput.setVisibility(View.GONE);
                    keyTypeContainer.setVisibility(View.GONE);

                    // Only site and login can change in edit mode, so the secret and key type
                    // fields are hidden.
                    token = TokenPersistence.getInstance(this).getToken(tokenId);
                    siteAddressInput.setText(token.getIssuer());
                    loginInput.setText(token.getLabel());

                    helpLinkView.setVisibility(View.GONE);

                    break;
                }
            }
        }

        // Validators run in list order and the first empty field shows its toast and stops the
        // submit; the secret check is added only in add mode, where that field is visible.
        List<InputFieldValidator> validators = new LinkedList<InputFieldValidator>() {{
            add(new InputFieldValidator(siteAddressInput, R.string.empty_site_field_message));
            add(new InputFieldValidator(loginInput, R.string.empty_login_field_message));
        }};

        if (INTENT_ACTION_ADD_SITE.equals(getIntentAction())) {
            validators.add(new InputFieldValidator(secretKeyInput, R.string.empty_secret_key_field_message));
        }

        submitDataButton.setOnClickListener(v -> {
            for (InputFieldValidator validator : validators) {
                if (!validator.validate()) return;
            }

            String site = siteAddressInput.getText().toString().trim();
            String login = loginInput.getText().toString().trim();
            // All whitespace is removed and the letters uppercased, so "ab cd ef" becomes
            // "ABCDEF".
            String secret = secretKeyInput.getText().toString().replaceAll("\\s", "").toUpperCase();

            if (INTENT_ACTION_ADD_SITE.equals(this.getIntentAction())) {
                // Spinner position 0 selects TOTP; any other position selects HOTP.
                String type = keyTypeInput.getSelectedItemPosition() == 0 ? "totp" : "hotp";
                // Algorithm, digits, period and counter are fixed; only site, login, secret and
                // type come from the form. For example, site "example.com" and login "user" give
                // the path "example.com:user".
                Uri otpAuthUri = new Uri.Builder()
                        .scheme("otpauth")
                        .authority(type)
                        .path(String.format("%s:%s", site, login))
                        .appendQueryParameter("issuer", site)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("algorithm", "SHA1")
                        .appendQueryParameter("digits", "6")
                        .appendQueryParameter("period", "30")
                        .appendQueryParameter("counter", "1")
                        .build();

                // A null result means the URI was rejected, and another invalid-token toast is
                // shown.
                Token token = TokenPersistence.addWithToast(this, otpAuthUri.toString());
                if (token != null) {
                    // This form is finished so the code screen's setup flow replaces it.
                    CodeGenerationActivity.startForAddingSites(this, token.getID());
                    finish();
                } else {
                    Toast.makeText(this, R.string.invalid_token_message, Toast.LENGTH_SHORT).show();
                }
            } else if (INTENT_ACTION_EDIT_EXISTING.equals(this.getIntentAction())) {
                TokenPersistence tokenPersistence = TokenPersistence.getInstance(this);

                // The position is read before anything changes so that the renamed copy can take
                // the old entry's place in the list.
                int position = tokenPersistence.getTokenPosition(tokenId);

                try {
                    // The copy is built from the stored token's string form, and only the copy
                    // gets the new issuer and label.
                    Token token = new Token(this.token.toString());
                    token.setIssuer(site);
                    token.setLabel(login);
                    tokenPersistence.add(token, position);
                    tokenPersistence.delete(tokenId);
                    // MainActivity reloads its list on this request code after the screen closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Token.TokenUriInvalidException exc) {
                    exc.printStackTrace();
                    Toast.makeText(this, R.string.invalid_token_message, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                }
            }
        });
    }

    private String getIntentAction() {
        if (this.getIntent() != null) {
            return this.getIntent().getAction();
        }
        return null;
    }

    /**
     * Checks one field for text that is empty after trimming and shows the field's own message
     * when it is.
     */
    private class InputFieldValidator {
        private final EditText editText;
        private final int onEmptyMessageResourceId;

        public InputFieldValidator(EditText editText, int onEmptyMessageResourceId) {
            this.editText = editText;
            this.onEmptyMessageResourceId = onEmptyMessageResourceId;
        }

        /**
         * Returns false and shows the toast only when the trimmed text is empty, so input made
         * only of spaces also fails.
         */
        public boolean validate() {
            boolean validated = !this.isEmpty(this.editText);
            if (!validated)
                Toast.makeText(ManualDataActivity.this, this.onEmptyMessageResourceId, Toast.LENGTH_SHORT).show();

            return validated;
        }

        private boolean isEmpty(EditText editText) {
            return editText.getText().toString().trim().isEmpty();
        }
    }
}
