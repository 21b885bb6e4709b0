/*
 * Turns a list of tokens into list rows, inflating a new row each time and ignoring convertView.
 * Long-press or the edit button opens the edit screen for result; the delete button asks first,
 * then removes the token from TokenPersistence and the list; a tap tells the callback, stores the
 * token as last used and opens code generation.
 */
package com.lanrara.otp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrara.otp.activity.CodeGenerationActivity;
import com.lanrara.otp.activity.ManualDataActivity;

import java.util.ArrayList;
import java.util.List;

public class TokenAdapter extends BaseAdapter {

    public interface ResultCallback {

        void onItemSelected(Token token);
    }

    /**
     * Request code for the edit screen, so the host activity's onActivityResult can tell those
     * results apart.
     */
    public static int requestEditCode = 54355;

    private final Activity activity;

    /**
     * Holds the caller's list itself, so deleting a row also removes it from the list passed to
     * setItems.
     */
    private List<Token> items = new ArrayList<>();

    /**
     * Stays null until setResultCallback is called; a row tap calls it with no check, so it must
     * be set first.
     */
    private ResultCallback resultCallback = null;

    public TokenAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<Token> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, which shift after a delete, so they are not stable.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Token getItem(int i) {
        // Reads the token at index i from TokenPersistence, not from items, so both must keep the
        // same order.
        return TokenPersistence.getInstance(activity).getToken(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final Token token = items.get(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the row's layout params are set below.
        final View v = inflater.inflate(R.layout.token, null);

        v.setOnLongClickListener((editView) -> {
            activity.startActivityForResult(
                    ManualDataActivity.forEditingSites(activity, token.getID()),
                    requestEditCode
            );
            return true;
        });

        final TextView siteName = v.findViewById(R.id.siteView);
        siteName.setText(token.getIssuer());

        TextView loginName = v.findViewById(R.id.loginView);
        loginName.setText(token.getLabel());

        ImageButton editButton = v.findViewById(R.id.editButton);
        editButton.setOnClickListener((view) -> {
            activity.startActivityForResult(
                    ManualDataActivity.forEditingSites(activity, token.getID()),
                    requestEditCode
            );
        });

        ImageButton deleteButton = v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener((view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.on_token_delete_question);
            builder.setPositiveButton(
                R.string.token_delete_ok_button_title,
                (dialogInterface, i) -> {
                    // Uses the position from when the row was built; notifyDataSetChanged then
                    // rebuilds rows so later positions match the shortened list.
                    TokenPersistence.getInstance(activity).delete(items.get(position).getID());
                    items.remove(position);
                    notifyDataSetChanged();
                }
            );
            builder.setNegativeButton(
                R.string.token_delete_cancel_button_title,
                null
            );
            builder.setCancelable(true);
            builder.create().show();
        });

        v.setOnClickListener(view -> {
            resultCallback.onItemSelected(token);
            TokenPersistence.getInstance(activity).setLastTokenIdUsed(token.getID());
            activity.startActivity(
                    CodeGenerationActivity.forSubsequentCodes(activity, token.getID())
            );
        });

        // Every row is full width with a fixed height from the tokenRowHeight dimension.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) activity.getResources().getDimension(R.dimen.tokenRowHeight));
        v.setLayoutParams(layoutParams);

        return v;
    }
}
