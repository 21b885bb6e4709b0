/*
 * Shows two help paragraphs built from string resources, with the field and key-type names
 * inserted in bold and the result rendered as HTML.
 */
package com.lanrara.otp.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lanrara.otp.R;

public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        this.findViewById(R.id.backButton).setOnClickListener(view -> this.finish());

        String part1 = formatHelp(this.getString(R.string.help_part1), this.bold(R.string.site_address_hint), this.bold(R.string.login_hint), this.bold(R.string.secret_key_hint));
        this.<TextView>findViewById(R.id.helpPart1).setText(Html.fromHtml(part1));

        String part2 = formatHelp(this.getString(R.string.help_part2), this.bold(R.string.key_time_based), this.bold(R.string.key_counter_based));
        this.<TextView>findViewById(R.id.helpPart2).setText(Html.fromHtml(part2));
    }

    /**
     * Converts the resource placeholders into format syntax before filling them in order; for
     * example, "Enter ~s~nthen ~s" becomes "Enter %s<br/>then %s".
     */
    private String formatHelp(String format, Object... args) {
        format = format.replace("~s", "%s").replace("~n", "<br/>");
        return String.format(format, args);
    }

    /**
     * Wraps the resource text in <b> tags, which Html.fromHtml then renders as bold.
     */
    private String bold(int id) {
        return String.format("<b>%s</b>", getString(id));
    }
}
