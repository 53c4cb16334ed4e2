/*
 * Drives the customer attribute form and checks what it sends to the local test server and what
 * the app does next. Each test fills the name field, the sex radio group and the two attribute
 * inputs, then presses save. It reads the stored record back through the customer_info API and
 * compares the URL-decoded values. The cases are a first save that leads home and opens
 * reservations and stamps, a later edit that returns RESULT_OK to its caller, and a blank name or
 * an unreachable server, either of which keeps the form open and leaves the check_flag preference
 * unset.
 */
package com.cyteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Customer attributes (CustomerAttributeActivity). */
public class CustomerAttributeTest extends AppTestBase {

    private static EditText name(Activity form) {
        return form.findViewById(R.id.customer_name);
    }

    /** Rows of the attribute list: label, input, label, input (birthday text, visit_purpose select). */
    private static LinearLayout attributes(Activity form) {
        return form.findViewById(R.id.attribute_list);
    }

    /**
     * Asks the server for this device's customer record. An empty data array means nothing was
     * saved yet, and that case returns null so tests can use assertNull.
     */
    private JSONObject customerInfo() throws Exception {
        JSONArray data = api("/api/app", "module=customer_info&device_token=" + deviceToken()).getJSONObject("response").getJSONArray("data");
        return data.length() == 0 ? null : data.getJSONObject(0);
    }

    /**
     * Reads isSet from the check_flag preferences, defaulting to false when the key was never
     * written, so an untouched install reads as not set.
     */
    private boolean isSet() {
        return app.getSharedPreferences("check_flag", Context.MODE_PRIVATE).getBoolean("isSet", false);
    }

    @Test
    public void savedFormReachesTheServerAndOpensTheGates() throws Exception {
        grantPermissions();
        CustomerAttributeActivity form = open(launch());
        name(form).setText("佐藤 花子");
        ((RadioGroup) form.findViewById(R.id.sex)).check(R.id.sex_female);
        ((EditText) attributes(form).getChildAt(1)).setText("1990-04-01");
        ((Spinner) attributes(form).getChildAt(3)).setSelection(1); // ご紹介
        // On the first launch, saving must start home and finish the form, so back cannot return
        // to it.
        click(form, R.id.customer_attribute_save);
        assertEquals(HomeTopActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        assertTrue(form.isFinishing());

        JSONObject info = customerInfo();
        assertEquals("佐藤 花子", URLDecoder.decode(info.getString("customer_name"), "UTF-8"));
        // Female is sent as sex code 2; the edit test below shows male as 1.
        assertEquals("2", info.getString("sex"));
        JSONArray values = info.getJSONArray("attribute_list");
        assertEquals("1990-04-01", URLDecoder.decode(values.getJSONObject(0).getString("attribute_value"), "UTF-8"));
        // The select stores the option value, not the spinner index: position 1 is sent as "2".
        assertEquals("2", values.getJSONObject(1).getString("attribute_value"));

        // the next launch goes straight home, where the gates are open and the form shows the values
        HomeTopActivity home = open(launch());
        // Before the form was saved these buttons were gated; now each starts its target screen
        // directly.
        click(home, R.id.top_middle_btn_reservation);
        assertEquals(ReserveTopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        StampTableActivity stamps = start(StampTableActivity.class);
        click(stamps, R.id.stamp_bn_tameru);
        assertEquals(StampPutActivity.class.getName(), shadowOf(stamps).getNextStartedActivity().getComponent().getClassName());

        click(home, R.id.customer_attribute);
        // Reopening the form from home must prefill every field from the saved record, spinner
        // position included.
        form = open(shadowOf(home).getNextStartedActivity());
        assertEquals("佐藤 花子", name(form).getText().toString());
        assertEquals(R.id.sex_female, ((RadioGroup) form.findViewById(R.id.sex)).getCheckedRadioButtonId());
        assertEquals("1990-04-01", ((EditText) attributes(form).getChildAt(1)).getText().toString());
        assertEquals(1, ((Spinner) attributes(form).getChildAt(3)).getSelectedItemPosition());
    }

    @Test
    public void laterEditsReturnToTheCallerWithOk() throws Exception {
        HomeTopActivity home = launchAndRegister();
        click(home, R.id.customer_attribute);
        CustomerAttributeActivity form = open(shadowOf(home).getNextStartedActivity());
        assertEquals("山田 太郎", name(form).getText().toString());
        name(form).setText("山田 次郎");
        ((RadioGroup) form.findViewById(R.id.sex)).check(R.id.sex_male);
        click(form, R.id.customer_attribute_save);
        // The save finishes the form only after the request, so the test polls until it is
        // finishing before reading the result code.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // A later edit only returns to its caller; unlike the first save, it starts no new screen.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("山田 次郎", URLDecoder.decode(customerInfo().getString("customer_name"), "UTF-8"));
        assertEquals("1", customerInfo().getString("sex"));
    }

    @Test
    public void anEmptyNameOrAFailedSaveKeepsTheFormOpen() throws Exception {
        grantPermissions();
        CustomerAttributeActivity form = open(launch());
        // Whitespace only counts as empty: the form rejects it with a toast and nothing reaches
        // the server.
        name(form).setText("   ");
        click(form, R.id.customer_attribute_save);
        assertToast(form, R.string.dialog_message_custom);
        assertNull(customerInfo());

        // the server can't be reached: an error, and the gates stay closed
        server.stop();
        name(form).setText("山田 太郎");
        click(form, R.id.customer_attribute_save);
        // The error toast comes after the failed request, so the test waits for its text before
        // checking that the form stayed open.
        waitFor(() -> form.getString(R.string.error_message).equals(latestToast()));
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(isSet());
    }
}
