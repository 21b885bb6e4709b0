/*
 * Drives the app's activities under Robolectric through whole tasks: the first start on an empty
 * store, adding a site by QR scan or by hand, setting it up, getting time- and counter-based
 * codes, searching, editing, deleting and reading the help. Tests put tokens in through
 * TokenPersistence, start each activity with the intent an earlier one queued, click views, and
 * then check the screen, the toasts and the stored tokens. Shown codes are compared with the RFC
 * 4226 values for the shared secret, or with what the stored token generates at that moment.
 */
package com.lanrara.otp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lanrara.otp.OTPApplication;
import com.lanrara.otp.R;
import com.lanrara.otp.Token;
import com.lanrara.otp.TokenPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    // RFC 4226's secret, "12345678901234567890"
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The two MainActivity flags are static, so setting them here gives each test the same
        // starting state along with a freshly read store.
        TokenPersistence.initInstance(app);
        MainActivity.isFirstOnResume = true;
        MainActivity.isBackFromCodeGenerationActivity = false;
    }

    /**
     * Returns the new site's ID; a refused URI would make addWithToast return null, and this line
     * would then throw.
     */
    private String add(String type, String site, String parameters) {
        return TokenPersistence.addWithToast(app, "otpauth://" + type + "/" + site + ":me?secret=" + SECRET + parameters).getID();
    }

    // MainActivity starts the store anew
    private TokenPersistence store() {
        return TokenPersistence.getInstance(app);
    }

    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next intent the activity started and asserts its target class, so the test can
        // start that activity with the exact intent the app built.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(MainActivity main, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only laid-out children, and idling first lets the list lay out its
        // rows.
        return ((ListView) main.findViewById(R.id.siteListView)).getChildAt(position);
    }

    private static int rows(MainActivity main) {
        // The adapter's count reflects any active search filter.
        return ((ListView) main.findViewById(R.id.siteListView)).getAdapter().getCount();
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, then idles so that its action takes
        // effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startOpensAddFirstOnAnEmptyStore() {
        // The test application must be the app's own OTPApplication class.
        assertTrue(app instanceof OTPApplication);
        // On an empty store, the launcher intent makes MainActivity open AddFirstActivity.
        MainActivity main = start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AddFirstActivity addFirst = start(AddFirstActivity.class, next(main, AddFirstActivity.class));
        click(addFirst, R.id.firstAddButton);
        next(addFirst, SelectMethodActivity.class);
        addFirst.onBackPressed();
        // Pressing back on AddFirstActivity moves the whole task to the back.
        assertTrue(shadowOf(addFirst).isTaskMovedToBack());
    }

    // What the QR scanner hands back
    private static void scan(SelectMethodActivity select, String contents) {
        // Calls onActivityResult directly with IntentIntegrator's request code and the scanned
        // text under SCAN_RESULT.
        select.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void scanningAQrCodeAddsASite() {
        SelectMethodActivity select = start(SelectMethodActivity.class, null);
        click(select, R.id.scanQrCodeButton);
        // The first press asks for the camera permission; denying it gives the camera-error toast.
        ShadowActivity.PermissionsRequest request = shadowOf(select).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        select.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_access_camera), toast());

        // With the permission granted, the press starts the scanner's SCAN intent for a result.
        shadowOf(select.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(select, R.id.scanQrCodeButton);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(select).getNextStartedActivityForResult().intent.getAction());

        // Text that is not an otpauth URI gives the invalid-token toast and stores nothing.
        scan(select, "https://example.com");
        assertEquals(app.getString(R.string.invalid_token_message), toast());
        assertEquals(0, store().length());

        // A valid URI is stored, opens CodeGenerationActivity with the "add-site" action, and
        // finishes the selection screen.
        scan(select, "otpauth://totp/Example:alice?issuer=Example&secret=" + SECRET);
        assertEquals("add-site", next(select, CodeGenerationActivity.class).getAction());
        assertEquals("Example:alice", store().getToken(0).getID());
        assertTrue(select.isFinishing());
    }

    @Test
    public void addingASiteByHand() {
        ManualDataActivity manual = start(ManualDataActivity.class, ManualDataActivity.forAddingSites(app));
        type(manual, R.id.siteAddressInput, "Example");
        type(manual, R.id.LoginInput, "alice");
        click(manual, R.id.submitDataButton);
        // The first submit, without a key, gets the empty-key toast.
        assertEquals(app.getString(R.string.empty_secret_key_field_message), toast());

        // "secret 1" is refused as an invalid token, and nothing is stored.
        type(manual, R.id.secretKeyInput, "secret 1");
        click(manual, R.id.submitDataButton);
        assertEquals(app.getString(R.string.invalid_token_message), toast());
        assertEquals(0, store().length());

        // Lowercase groups with spaces between them are accepted; spinner entry 1 selects a
        // counter-based key.
        type(manual, R.id.secretKeyInput, "gezd gnbv gy3t qojq gezd gnbv gy3t qojq");
        ((Spinner) manual.findViewById(R.id.keyTypeInput)).setSelection(1);
        click(manual, R.id.submitDataButton);
        Intent codes = next(manual, CodeGenerationActivity.class);
        assertEquals("Example:alice", codes.getStringExtra("tokenId"));
        assertEquals(Token.TokenType.HOTP, store().getToken("Example:alice").getType());
        // 287082 is the RFC 4226 value for counter 1, so by this point the stored counter has
        // moved on once from 0.
        assertEquals("287082", store().getToken(0).generateCodes().getCurrentCode());
    }

    // CodeGenerationActivity as SelectMethodActivity opens it for a scanned site
    private static CodeGenerationActivity scanned(String uri) {
        SelectMethodActivity select = start(SelectMethodActivity.class, null);
        scan(select, uri);
        return start(CodeGenerationActivity.class, next(select, CodeGenerationActivity.class));
    }

    @Test
    public void settingUpANewSite() {
        // With one site already stored, MainActivity later lists two rows and starts nothing
        // further.
        add("totp", "First", "");
        // A one-hour period keeps the shown code in the same time step as the one the test
        // generates.
        CodeGenerationActivity codes = scanned("otpauth://totp/Time:me?period=3600&secret=" + SECRET);
        assertEquals(store().getToken("Time:me").generateCodes().getCurrentCode(), text(codes, R.id.otpCodeView));
        // For a new site the submit button reads as done and leads to MainActivity.
        assertEquals(app.getString(R.string.done_button_title), text(codes, R.id.submitCodeButton));
        click(codes, R.id.submitCodeButton);
        MainActivity main = start(MainActivity.class, next(codes, MainActivity.class));
        assertEquals(2, rows(main));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Counter 5 first shows the RFC value for 5. A press shows the value for 6, and the button
        // then reads as done.
        codes = scanned("otpauth://hotp/Counter:me?counter=5&secret=" + SECRET);
        assertEquals("254676", text(codes, R.id.otpCodeView));
        click(codes, R.id.submitCodeButton);
        assertEquals("287922", text(codes, R.id.otpCodeView));
        assertEquals(app.getString(R.string.done_button_title), text(codes, R.id.submitCodeButton));
        // After a re-read, the next code is the one for counter 7, so both codes shown were
        // stored.
        TokenPersistence.initInstance(app);
        assertEquals("162583", store().getToken("Counter:me").generateCodes().getCurrentCode());
    }

    @Test
    public void gettingATimeBasedCode() throws Exception {
        add("hotp", "Counter", "");
        // A one-second period means a new time step begins while the test runs.
        String totp = add("totp", "Time", "&period=1");
        MainActivity main = start(MainActivity.class, null);
        // Row 1 is the time-based site, since rows follow the order in which sites were added.
        row(main, 1).performClick();
        CodeGenerationActivity codes = start(CodeGenerationActivity.class, next(main, CodeGenerationActivity.class));
        assertEquals("Time", text(codes, R.id.siteAddressView));
        // A time-based site shows its remaining seconds with the suffix, and a visible progress
        // frame and circle.
        assertTrue(text(codes, R.id.timeView).matches("\\d+ " + app.getString(R.string.seconds_suffix)));
        View frame = codes.findViewById(R.id.progressFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.progressCircle).getVisibility());

        // Sleeps until about 100 ms past the next whole second, then advances the looper. The code
        // shown matches the stored token's current code only if the screen has refreshed to the
        // new step.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String code = text(codes, R.id.otpCodeView);
        assertEquals(store().getToken(totp).generateCodes().getCurrentCode(), code);

        // Tapping copy puts the shown code on the clipboard and shows a toast.
        click(codes, R.id.copyClipboardLinkView);
        assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_clipboard_message), toast());

        // With isFirstOnResume set again, MainActivity goes straight to the site opened last,
        // passing its ID as tokenId.
        MainActivity.isFirstOnResume = true;
        assertEquals(totp, next(start(MainActivity.class, null), CodeGenerationActivity.class).getStringExtra("tokenId"));
    }

    @Test
    public void gettingCounterBasedCodes() {
        String hotp = add("hotp", "Counter", "&counter=1");
        MainActivity main = start(MainActivity.class, null);
        row(main, 0).performClick();
        CodeGenerationActivity codes = start(CodeGenerationActivity.class, next(main, CodeGenerationActivity.class));
        // A counter-based site shows dashes, and no progress frame, until a code is asked for.
        assertEquals("------", text(codes, R.id.otpCodeView));
        assertEquals(View.GONE, codes.findViewById(R.id.progressFrame).getVisibility());
        // Each press shows the next code, first for counter 1 and then for counter 2.
        click(codes, R.id.submitCodeButton);
        assertEquals("287082", text(codes, R.id.otpCodeView));
        click(codes, R.id.submitCodeButton);
        assertEquals("359152", text(codes, R.id.otpCodeView));
        // After a re-read, the next code is the one for counter 3, so each press was stored.
        TokenPersistence.initInstance(app);
        assertEquals("969429", store().getToken(hotp).generateCodes().getCurrentCode());
        // An ID with no stored site makes CodeGenerationActivity finish at once.
        assertTrue(start(CodeGenerationActivity.class, CodeGenerationActivity.forSubsequentCodes(app, "Gone:me")).isFinishing());
    }

    @Test
    public void findingASite() {
        add("totp", "Alpha", "");
        add("totp", "Beta Alpha", "");
        add("totp", "Alps", "");
        MainActivity main = start(MainActivity.class, null);
        // "Al" keeps Alpha and Alps but not "Beta Alpha", and Alps ends up in row 1.
        type(main, R.id.search_field, "Al");
        assertEquals(2, rows(main));
        assertEquals("Alps", ((TextView) row(main, 1).findViewById(R.id.siteView)).getText().toString());
        // Clearing empties the field and brings back all three rows.
        click(main, R.id.clear_search_button);
        assertEquals("", text(main, R.id.search_field));
        assertEquals(3, rows(main));
    }

    @Test
    public void editingASite() {
        add("totp", "Before", "");
        String id = add("hotp", "Old", "&counter=2");
        MainActivity main = start(MainActivity.class, null);
        // A row's buttons stay hidden until edit mode is switched on.
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.buttonContainer).getVisibility());
        click(main, R.id.editSiteButton);
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.buttonContainer).getVisibility());
        // The row's edit button opens ManualDataActivity for a result.
        row(main, 1).findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ManualDataActivity.class.getName(), edit.getComponent().getClassName());

        ManualDataActivity manual = start(ManualDataActivity.class, edit);
        // The form is filled with the site and login, and the key fields are hidden when editing.
        assertEquals("Old", text(manual, R.id.siteAddressInput));
        assertEquals("me", text(manual, R.id.LoginInput));
        assertEquals(View.GONE, manual.findViewById(R.id.secretKeyInput).getVisibility());
        assertEquals(View.GONE, manual.findViewById(R.id.keyTypeContainer).getVisibility());
        // A blank site name is refused with a toast and leaves the stored ID unchanged.
        type(manual, R.id.siteAddressInput, " ");
        click(manual, R.id.submitDataButton);
        assertEquals(app.getString(R.string.empty_site_field_message), toast());
        assertEquals(id, store().getToken(1).getID());

        // A new name keeps the site at position 1 with its counter: 359152 is the value for
        // counter 2, the counter it had.
        type(manual, R.id.siteAddressInput, "New");
        click(manual, R.id.submitDataButton);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        assertEquals(2, store().length());
        assertEquals("New:me", store().getToken(1).getID());
        assertEquals("359152", store().getToken(1).generateCodes().getCurrentCode());
        // Handing the result back to MainActivity makes the row show the new name.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("New", ((TextView) row(main, 1).findViewById(R.id.siteView)).getText().toString());
        // A long press starts an activity for a result, with row 0's ID as tokenId.
        row(main, 0).performLongClick();
        assertEquals("Before:me", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("tokenId"));
    }

    @Test
    public void deletingSites() {
        add("totp", "A", "");
        add("totp", "B", "");
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.editSiteButton);
        // In edit mode the delete button asks for confirmation; confirming removes row 0, and B
        // moves up.
        row(main, 0).findViewById(R.id.deleteButton).performClick();
        confirm();
        assertEquals(1, rows(main));
        assertEquals("B:me", store().getToken(0).getID());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        row(main, 0).findViewById(R.id.deleteButton).performClick();
        confirm();
        assertEquals(0, store().length());
        // Deleting the last site opens AddFirstActivity.
        next(main, AddFirstActivity.class);
    }

    @Test
    public void readingTheHelp() {
        ManualDataActivity manual = start(ManualDataActivity.class, ManualDataActivity.forAddingSites(app));
        // The help link opens HelpActivity.
        click(manual, R.id.helpLinkView);
        HelpActivity help = start(HelpActivity.class, next(manual, HelpActivity.class));
        // The first help part starts with the site hint and has three style spans; the second
        // mentions counter-based keys and has two.
        Spanned part1 = (Spanned) ((TextView) help.findViewById(R.id.helpPart1)).getText();
        assertTrue(part1.toString().startsWith(app.getString(R.string.site_address_hint)));
        assertEquals(3, part1.getSpans(0, part1.length(), StyleSpan.class).length);
        Spanned part2 = (Spanned) ((TextView) help.findViewById(R.id.helpPart2)).getText();
        assertTrue(part2.toString().contains(app.getString(R.string.key_counter_based)));
        assertEquals(2, part2.getSpans(0, part2.length(), StyleSpan.class).length);
        // The back button finishes the help screen.
        click(help, R.id.backButton);
        assertTrue(help.isFinishing());
    }
}
