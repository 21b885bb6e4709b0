/*
 * Lets the user add a token either by scanning a QR code or by entering it manually, then hands
 * off to the code-generation screen. The scan button first checks camera permission, asks for it
 * if missing, and opens the ZXing scanner once it is granted. Both the scan and the manual-entry
 * screen report back through onActivityResult. A successful scan is parsed into a Token and stored
 * in TokenPersistence there, while a manual entry arrives with its token id already stored.
 */
package com.lanrara.otp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrara.otp.Common;
import com.lanrara.otp.R;
import com.lanrara.otp.Token;
import com.lanrara.otp.TokenPersistence;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SelectMethodActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_method);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        View scanQrCodeButton = findViewById(R.id.scanQrCodeButton);
        scanQrCodeButton.setOnClickListener(v -> {
            // Without the permission, the scan is deferred to onRequestPermissionsResult, which
            // starts the camera only on a grant.
            if (!checkPermission()) {
                ActivityCompat.requestPermissions(SelectMethodActivity.this, new String[]{ Manifest.permission.CAMERA }, CODE_CAMERA);
            } else {
                startCamera();
            }
        });

        TextView textView = this.findViewById(R.id.enterDataManuallyLinkView);
        Common.enableUnderlining(textView);
        // Request code 0 is not the scanner's own code, so ZXing's parse returns null for this
        // result and it is handled by the else branch.
        textView.setOnClickListener(v -> startActivityForResult(ManualDataActivity.forAddingSites(this), 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // A cancelled scan yields a result with null contents and also falls through to the else
        // branch.
        if (result != null && result.getContents() != null) {
            try {
                // Any exception while parsing or storing keeps this screen open, shows a toast and
                // reports RESULT_CANCELED.
                Token token = new Token(result.getContents());

                TokenPersistence tokenStore = TokenPersistence.getInstance(this);
                tokenStore.add(token);

                setResult(Activity.RESULT_OK);
                CodeGenerationActivity.startForAddingSites(this, token.getID());
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.invalid_token_message, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
            }
        } else {
            // Forwards the manual-entry result code to this activity's caller. On OK, the returned
            // data carries the stored token's id.
            setResult(resultCode);

            if (resultCode == Activity.RESULT_OK) {
                CodeGenerationActivity.startForAddingSites(this, data.getStringExtra(Common.INTENT_EXTRA_TOKEN_ID));
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CODE_CAMERA:
                // Only the first entry is checked because the request asked for the camera alone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
                else Toast.makeText(this, R.string.error_access_camera, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /* Private functions */

    private static final int CODE_CAMERA = 753;

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }
}
