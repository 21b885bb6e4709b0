/*
 * Prompts the user to add a first token: the button opens SelectMethodActivity for a result, and
 * that result code is passed on to whoever started this screen. Back press returns to the caller
 * only once the token store holds at least one entry.
 */
package com.lanrara.otp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.lanrara.otp.R;
import com.lanrara.otp.TokenPersistence;

public class AddFirstActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_first);

        Button firstAddButton = findViewById(R.id.firstAddButton);
        firstAddButton.setOnClickListener(view -> startActivityForResult(new Intent(this, SelectMethodActivity.class), 0));
    }

    @Override
    public void onBackPressed() {
        if (TokenPersistence.getInstance(this).length() > 0) {
            super.onBackPressed();
        } else {
            // With no tokens stored, the task goes to the background instead of this screen
            // finishing, so the user cannot back out past it.
            this.moveTaskToBack(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing every result code through lets the caller see cancels too; only RESULT_OK closes
        // this screen.
        setResult(resultCode);
        if (resultCode == Activity.RESULT_OK) {
            this.finish();
        }
    }
}
