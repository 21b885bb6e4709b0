/*
 * Shows one-time codes for a single stored token in one of two modes, chosen by the intent action.
 * In add-site mode a first code is generated at once and the submit button walks the user through
 * setup: one step for TOTP, two codes for HOTP. In next-code mode the issuer and login are shown;
 * TOTP codes refresh on a 100 ms loop driven by the progress view, while HOTP codes appear only on
 * request. Each new code reloads the token by the ID extra, generates codes and saves the token
 * back. The completion and back paths set MainActivity's static flag so its next onResume does not
 * reopen this screen.
 */
package com.lanrara.otp.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrara.otp.Common;
import com.lanrara.otp.ProgressCircle;
import com.lanrara.otp.R;
import com.lanrara.otp.Token;
import com.lanrara.otp.TokenCode;
import com.lanrara.otp.TokenPersistence;

import org.apache.commons.lang.StringUtils;

public class CodeGenerationActivity extends BaseActivity {
    /**
     * Holds the most recently created screen so startForAddingSites can finish it before opening
     * another.
     */
    private static CodeGenerationActivity instance;

    private static final String INTENT_ACTION_ADD_SITE = "add-site";
    private static final String INTENT_ACTION_NEXT_CODE = "next-code";

    private Token token;
    private TokenCode currentCodes;

    private Button backButton;
    private Button addSiteButton;
    private TextView infoView;
    private ImageView computerImageView;
    private TextView siteAddressView;
    private TextView loginView;
    private TextView otpCodeView;
    private View progressFrame;
    private ProgressCircle progressCircle;
    private TextView timeView;
    private TextView copyClipboardLinkView;
    private Button submitButton;

    /**
     * Any tracked screen is finished first, so a fresh add-site screen does not stack on top of an
     * older code screen.
     */
    public static void startForAddingSites(Context context, String tokenID) {
        if (CodeGenerationActivity.instance != null) {
            CodeGenerationActivity.instance.finish();
        }
        context.startActivity(intentWithAction(context, tokenID, INTENT_ACTION_ADD_SITE));
    }

    /**
     * Returns the intent rather than starting it, so MainActivity decides when to launch the
     * next-code screen.
     */
    public static Intent forSubsequentCodes(Context context, String tokenID) {
        return intentWithAction(context, tokenID, INTENT_ACTION_NEXT_CODE);
    }

    private static Intent intentWithAction(Context context, String tokenID, String action) {
        Intent intent = new Intent(context, CodeGenerationActivity.class);
        intent.setAction(action);
        intent.putExtra(Common.INTENT_EXTRA_TOKEN_ID, tokenID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, so the field always points at the newest instance.
        CodeGenerationActivity.instance = this;

        setContentView(R.layout.activity_generate_code);
        // FLAG_SECURE blocks screenshots and display on non-secure screens while codes are
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        backButton = findViewById(R.id.backButton);
        addSiteButton = findViewById(R.id.addSiteButton);
        infoView = findViewById(R.id.infoView);
        siteAddressView = findViewById(R.id.siteAddressView);
        loginView = findViewById(R.id.loginView);
        otpCodeView = findViewById(R.id.otpCodeView);
        computerImageView = findViewById(R.id.computerImageView);
        progressFrame = findViewById(R.id.progressFrame);
        progressCircle = progressFrame.findViewById(R.id.progressCircle);
        timeView = progressFrame.findViewById(R.id.timeView);
        submitButton = findViewById(R.id.submitCodeButton);
        copyClipboardLinkView = findViewById(R.id.copyClipboardLinkView);

        // updateToken finishes the activity when the lookup throws, so the early return stops
        // setup before the null token would be read below.
        updateToken();
        if (isFinishing()) return;

        backButton.setOnClickListener(view -> onBackPressed());
        addSiteButton.setOnClickListener(view -> startActivity(new Intent(this, SelectMethodActivity.class)));

        // The copy link stays hidden until newCode has produced a code; in HOTP next-code mode
        // that means until the first button press.
        copyClipboardLinkView.setVisibility(View.INVISIBLE);
        Common.enableUnderlining(copyClipboardLinkView);
        copyClipboardLinkView.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("OTP code", otpCodeView.getText()));
            Toast.makeText(this, getString(R.string.copy_clipboard_message), Toast.LENGTH_SHORT).show();
        });

        // Marks MainActivity so its onResume skips reopening the last token, then goes back to the
        // list and closes this screen.
        final View.OnClickListener completionListener = view -> {
            MainActivity.isBackFromCodeGenerationActivity = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        };

        String action = this.getAction();
        switch (action) {
            // The back and add buttons are hidden so that the submit button is the only way
            // forward.
            case INTENT_ACTION_ADD_SITE: {
                this.newCode();
                this.backButton.setVisibility(View.GONE);
                this.addSiteButton.setVisibility(View.GONE);
                this.submitButton.setVisibility(View.VISIBLE);

                if (this.token.getType() == Token.TokenType.TOTP) {
                    this.infoView.setText(R.string.totp_code_description);
                    this.computerImageView.setImageResource(R.drawable.totp_configure_code);

                    this.submitButton.setText(R.string.done_button_title);
                    this.submitButton.setOnClickListener(completionListener);
                } else {
                    this.infoView.setText(R.string.hotp_first_code_description);
                    this.computerImageView.setImageResource(R.drawable.hotp_configure_first_code);

                    this.submitButton.setText(R.string.second_code_button_title);
                    this.submitButton.setOnClickListener(v -> {
                        this.infoView.setText(R.string.hotp_second_code_description);
                        this.computerImageView.setImageResource(R.drawable.hotp_configure_second_code);

                        this.submitButton.setText(R.string.done_button_title);
                        this.submitButton.setOnClickListener(completionListener);

                        this.newCode();
                    });
                }

                this.siteAddressView.setVisibility(View.GONE);
                this.loginView.setVisibility(View.GONE);
                this.computerImageView.setVisibility(View.VISIBLE);
                this.progressFrame.setVisibility(View.GONE);

                break;
            }

            case INTENT_ACTION_NEXT_CODE: {
                this.backButton.setVisibility(View.VISIBLE);
                this.addSiteButton.setVisibility(View.VISIBLE);

                // A TOTP code is generated immediately; the submit button is hidden because the
                // refresh loop supplies codes from then on.
                if (this.token.getType() == Token.TokenType.TOTP) {
                    this.newCode();

                    this.submitButton.setVisibility(View.GONE);
                    this.submitButton.setText(R.string.done_button_title);
                    this.submitButton.setOnClickListener(completionListener);

                    progressFrame.setVisibility(View.VISIBLE);
                    // Refreshes the code and the countdown every 100 ms, generating a new code once the period runs out
                    progressCircle.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the current period has run out, a new set of codes is generated
                            // and the token is saved again before the text is updated.
                            if (currentCodes.getCurrentProgress() <= 0) {
                                newCode();
                            }
                            otpCodeView.setText(currentCodes.getCurrentCode());
                            // Progress scaled by the period gives the seconds left; for example,
                            // progress 500 with a 30-second period gives 500 * 30 / 1000, which is
                            // 15.
                            timeView.setText(String.format("%s %s",
                                    currentCodes.getCurrentProgress() * token.getPeriod() / 1000, getString(R.string.seconds_suffix)));
                            // Dividing by 10 maps progress onto the circle, so 500 becomes 50.
                            progressCircle.setProgress(currentCodes.getCurrentProgress() / 10);
                            progressCircle.postDelayed(this, 100);
                        }
                    });
                } else {
                    // No code is generated on entry; the placeholder has one dash per digit, so a
                    // 6-digit token shows "------" until the button is pressed.
                    otpCodeView.setText(StringUtils.repeat("-", this.token.getDigits()));

                    this.submitButton.setVisibility(View.VISIBLE);
                    this.submitButton.setText(R.string.new_code_button_title);
                    this.submitButton.setOnClickListener(view -> this.newCode());

                    progressFrame.setVisibility(View.GONE);
                }

                this.siteAddressView.setVisibility(View.VISIBLE);
                this.siteAddressView.setText(this.token.getIssuer());
                this.loginView.setVisibility(View.VISIBLE);
                this.loginView.setText(this.token.getLabel());
                this.infoView.setText(R.string.your_secret_code_caption);
                this.computerImageView.setVisibility(View.GONE);

                break;
            }
        }
    }

    /**
     * Reads the token fresh from persistence by the ID extra; any exception during the lookup
     * finishes the screen and leaves the token field unchanged.
     */
    private void updateToken() {
        try {
            String tokenID = getIntent().getStringExtra(Common.INTENT_EXTRA_TOKEN_ID);
            token = TokenPersistence.getInstance(this).getToken(tokenID);
        } catch (Exception e) {
            CodeGenerationActivity.this.finish();
        }
    }

    private String getAction() {
        return getIntent().getAction();
    }

    /**
     * Reloading before generating means codes always come from the persisted token, and saving
     * right after keeps the store in step with the token those codes came from.
     */
    private void newCode() {
        updateToken();
        currentCodes = token.generateCodes();
        TokenPersistence.getInstance(this).save(token);
        otpCodeView.setText(currentCodes.getCurrentCode());
        copyClipboardLinkView.setVisibility(View.VISIBLE);
    }

    /**
     * In next-code mode back behaves normally; in add-site mode the task goes to the background
     * instead, so this screen stays in place.
     */
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            MainActivity.isBackFromCodeGenerationActivity = true;
            if (this.getAction().equals(INTENT_ACTION_NEXT_CODE))
                super.onBackPressed();
            else
                this.moveTaskToBack(true);
        }
    }
}
