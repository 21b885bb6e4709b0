/*
 * Main token list, with prefix search and an edit-mode toggle. Search text flows from the text
 * watcher into a PublishSubject, whose subscriber filters all stored tokens by issuer and hands
 * the matches to the adapter. Each adapter change re-checks whether the store is empty, in which
 * case it launches AddFirstActivity, and re-syncs edit buttons on visible cells. Two static flags
 * coordinate with CodeGenerationActivity: on the first resume the last used token is opened
 * automatically, and a return from the code screen suppresses that.
 */
package com.lanrara.otp.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.lanrara.otp.R;
import com.lanrara.otp.Token;
import com.lanrara.otp.TokenAdapter;
import com.lanrara.otp.TokenPersistence;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Carries each edited search string to the filter subscriber; it is completed in onDestroy.
     */
    private final PublishSubject<String> searchText = PublishSubject.create();

    private ListView siteListView;
    private TokenAdapter tokenAdapter;
    private ToggleButton editSiteButton;
    private EditText searchField;

    /**
     * Set by CodeGenerationActivity and consumed by the next onResume, so returning from the code
     * screen does not reopen it.
     */
    public static boolean isBackFromCodeGenerationActivity = false;

    /**
     * Keeps AddFirstActivity from being launched twice when onResume and the data observer both
     * find the store empty; it is cleared in onActivityResult.
     */
    private boolean isAddFirstActivityActive = false;
    /**
     * Static, so the automatic jump to the last token happens once per process, not once per
     * activity instance.
     */
    public static boolean isFirstOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The persistence singleton is set up here, before any getInstance call in this class.
        TokenPersistence.initInstance(this);
        this.onNewIntent(getIntent());
        setContentView(R.layout.activity_main);

        siteListView = findViewById(R.id.siteListView);
        searchField = findViewById(R.id.search_field);
        ImageView clearSearchButton = findViewById(R.id.clear_search_button);

        // Cells that get added or removed are brought in line with the edit toggle, so a new cell
        // never shows stale edit buttons.
        siteListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                updateEditButtonsVisibility(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                updateEditButtonsVisibility(child);
            }
        });

        clearSearchButton.setOnClickListener(view -> resetSearchField());
        tokenAdapter = new TokenAdapter(this);
        tokenAdapter.setItems(getPortals());
        tokenAdapter.setResultCallback(token -> resetSearchField());
        // Matching is a case-sensitive prefix test on the issuer: "Go" matches "Google" but not
        // "google", and empty text matches every token.
        searchText.subscribe(s -> {
            List<Token> foundTokens = new ArrayList<>();
            for (Token token : getPortals()) {
                if (token.getIssuer().startsWith(s)) {
                    foundTokens.add(token);
                }
            }
            tokenAdapter.setItems(foundTokens);
        });
        siteListView.setAdapter(tokenAdapter);
        tokenAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ifNoSitesMakeUserAddOne();
                // Only on-screen cells exist as children, so getChildAt returns null past them and
                // those indexes are skipped.
                for (int i = 0; i < siteListView.getCount(); i++) {
                    View cell = siteListView.getChildAt(i);
                    if (cell != null) {
                        updateEditButtonsVisibility(cell);
                    }
                }
            }
        });

        editSiteButton = findViewById(R.id.editSiteButton);
        editSiteButton.setOnClickListener(view -> {
            for (int i = 0; i < siteListView.getCount(); i++) {
                View cell = siteListView.getChildAt(i);
                if (cell != null) {
                    updateEditButtonsVisibility(cell);
                }
            }
        });

        View addSiteButton = findViewById(R.id.addSiteButton);
        addSiteButton.setOnClickListener(view -> startActivity(new Intent(this, SelectMethodActivity.class)));
        initSearchField();
    }

    /**
     * Builds a fresh list by index from persistence on each call, so it reflects edits made
     * elsewhere.
     */
    private List<Token> getPortals() {
        List<Token> portals = new ArrayList<>();
        for (int i = 0; i < TokenPersistence.getInstance(this).length(); i++) {
            portals.add(TokenPersistence.getInstance(this).getToken(i));
        }
        return portals;
    }

    private void resetSearchField() {
        searchField.setText("");
    }

    private void initSearchField() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    searchText.onNext(s.toString());
                }
            }
        });
    }

    private void updateEditButtonsVisibility(View cell) {
        // Edit buttons show only while the toggle is checked.
        cell.findViewById(R.id.buttonContainer).setVisibility(editSiteButton.isChecked() ? View.VISIBLE : View.GONE);
        Log.d("xxx", String.format("editSiteButton.isChecked(): %s", editSiteButton.isChecked()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isBackFromCodeGenerationActivity) {
            TokenPersistence tokenPersistence = TokenPersistence.getInstance(this);
            // On the first resume only, with at least one token and a recorded last ID, the code
            // screen for that token opens straight away; ifNoSitesMakeUserAddOne runs here only
            // when isFirstOnResume is true.
            if (isFirstOnResume && !ifNoSitesMakeUserAddOne() && tokenPersistence.getLastTokenIdUsed() != null) {
                Intent intent = CodeGenerationActivity.forSubsequentCodes(this, tokenPersistence.getLastTokenIdUsed());
                this.startActivity(intent);
            }
        } else {
            isBackFromCodeGenerationActivity = false;
        }
        tokenAdapter.notifyDataSetChanged();
        if (isFirstOnResume) isFirstOnResume = false;
    }

    /**
     * Returns true only when this call actually launched AddFirstActivity; an empty store with
     * that screen already open returns false. The edit toggle is unchecked whenever the store is
     * empty.
     */
    private boolean ifNoSitesMakeUserAddOne() {
        if (TokenPersistence.getInstance(this).length() == 0) {
            this.editSiteButton.setChecked(false);
            if (!isAddFirstActivityActive) {
                isAddFirstActivityActive = true;
                startActivityForResult(new Intent(this, AddFirstActivity.class), 0);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        tokenAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded only for edit requests, but every result clears the add-first
        // guard.
        if (requestCode == TokenAdapter.requestEditCode) {
            tokenAdapter.setItems(getPortals());
            tokenAdapter.notifyDataSetChanged();
        }
        isAddFirstActivityActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchText.onComplete();
    }
}
