/*
 * Robolectric tests drive SiteAddActivity through its form and check what reaches the site list,
 * dialogs, toasts and the push checkbox. start builds the activity from an intent whose "index"
 * extra is -1 for a new site or a list position for an edit. fill types five values, and add
 * clicks the add button. reload drops the cached singletons so the list is read again from the
 * database, which makes assertions after it check what was persisted rather than what is held in
 * memory.
 */
package com.ObviMex.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.push.DvrPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteAddActivityTest {
    /**
     * Values passed to fill and assertForm follow this order: name, IP, port, ID, password.
     */
    private static final int[] FIELDS = { R.id.DVR_Add_EditView_Name, R.id.DVR_Add_EditView_IP,
            R.id.DVR_Add_EditView_Port, R.id.DVR_Add_EditView_ID, R.id.DVR_Add_EditView_Password };

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // Robolectric keeps statics between tests but gives each test a fresh app and database.
        for (Class<?> c : new Class<?>[] { DvrSiteList.class, DvrPush.class }) {
            // Clearing the private cached instance makes the next getInstance read the database or
            // preferences again.
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // refusesIncompleteOrBlockedSites changes this brand value, so each test starts from 0.
        RappManager.mPackage = 0;
    }

    private SiteAddActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so a form filled in while it
        // starts is already visible.
        return Robolectric.buildActivity(SiteAddActivity.class, intent).setup().get();
    }

    private SiteAddActivity startIndex(int index) {
        return start(new Intent().putExtra("index", index));
    }

    private static Intent qr(String ip, String pw) {
        return new Intent().putExtra("index", -1).putExtra("QRCODE", 1).putExtra("IP", ip)
                .putExtra("PORT", "8000").putExtra("ID", "user").putExtra("PW", pw);
    }

    private static void fill(SiteAddActivity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) a.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    private static void assertForm(SiteAddActivity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(values[i], ((EditText) a.findViewById(FIELDS[i])).getText().toString());
        }
    }

    private static void add(SiteAddActivity a) {
        a.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
    }

    /** Reads the list again from the database. */
    private DvrSiteList reload() throws Exception {
        reset();
        return DvrSiteList.getInstance(app);
    }

    private void save(String name, String pw, boolean pushEn, int pushSt) {
        DvrSite s = new DvrSite();
        s.m_strName = name;
        s.m_strIP = "10.0.0.1";
        s.m_iPort = 80;
        s.m_strID = "admin";
        s.m_strPW = pw;
        s.m_pushEn = pushEn;
        s.m_pushSt = pushSt;
        // AddDVR writes through to the database, so these sites exist before the activity starts.
        DvrSiteList.getInstance(app).AddDVR(s, app);
    }

    private static String message() {
        // Only the most recently shown dialog is read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Dialog button listeners run from a posted message, so the main looper is idled before
        // the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsNewSite() throws Exception {
        SiteAddActivity a = startIndex(-1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.push_group).getVisibility());
        fill(a, "Tom's DVR", "192.168.0.10", "9000", "admin", "1234");
        add(a);

        // A saved site ends with result code 1 and the activity finishing.
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        DvrSite s = reload().GetDVR(0);
        // The apostrophe in the typed name is stored as a hyphen.
        assertEquals("Tom-s DVR", s.m_strName);
        assertEquals("192.168.0.10", s.m_strIP);
        assertEquals(9000, s.m_iPort);
        assertEquals("admin", s.m_strID);
        assertEquals("1234", s.m_strPW);
    }

    @Test
    public void editsSavedSite() throws Exception {
        save("first", "p0", false, 0);
        save("second", "p1", false, 0);

        SiteAddActivity a = startIndex(1);
        // The password field shows a placeholder instead of the saved password.
        assertForm(a, "second", "10.0.0.1", "80", "admin", "*s'*");
        fill(a, "renamed", "10.0.0.1", "80", "admin", "*s'*");
        add(a);
        assertEquals("renamed", DvrSiteList.getInstance(app).GetDVR(1).m_strName);
        // Leaving the placeholder unchanged keeps the stored password "p1", while the new name is
        // already in the in-memory list.
        assertEquals("p1", reload().GetDVR(1).m_strPW);

        a = startIndex(1);
        fill(a, "renamed", "10.0.0.1", "80", "admin", "typed");
        add(a);
        DvrSiteList list = reload();
        assertEquals("typed", list.GetDVR(1).m_strPW);
        assertEquals("first", list.GetDVR(0).m_strName);
        // Both edits replaced entry 1; no third entry was appended.
        assertThrows(IndexOutOfBoundsException.class, () -> list.GetDVR(2));
    }

    @Test
    public void prefillsFromQrCode() throws Exception {
        // The name defaults to the scanned IP, and no toast appears when the scan carries a
        // password.
        assertForm(start(qr("192.168.0.5", "secret")), "192.168.0.5", "192.168.0.5", "8000", "user", "secret");
        assertNull(ShadowToast.getLatestToast());

        // A device ID (type 2) gets no port, and a scan with no password gets the default.
        SiteAddActivity a = start(qr("DEVICE42", null));
        assertForm(a, "DEVICE42", "DEVICE42", "", "user", "00000");
        assertEquals(a.getString(R.string.default_password) + " [ 00000 ]", ShadowToast.getTextOfLatestToast());
        add(a);
        assertTrue(a.isFinishing());
        DvrSite s = reload().GetDVR(0);
        assertEquals("DEVICE42", s.m_strIP);
        // A site with no port is stored with port 0.
        assertEquals(0, s.m_iPort);
        assertEquals("00000", s.m_strPW);

        // A scanned port that is no number is refused with a warning.
        a = start(qr("192.168.0.5", "pw").putExtra("PORT", "99999999999"));
        // This port value is beyond the int range, and the test expects the no_port warning.
        add(a);
        assertEquals(a.getString(R.string.no_port), message());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusesIncompleteOrBlockedSites() throws Exception {
        // Each row leaves one field empty or uses a blocked domain; messages holds the expected
        // warning for each row in the same order.
        String[][] cases = {
                { "", "10.0.0.1", "80", "admin", "pw" },
                { "n", "", "80", "admin", "pw" },
                { "n", "cam.example.com", "", "admin", "pw" },
                { "n", "cam.ddns-one.example", "80", "admin", "pw" },
                { "n", "cam.ddns-two.example", "80", "admin", "pw" },
                { "n", "cam.ddns-three.example", "80", "admin", "pw" },
                { "n", "10.0.0.1", "80", "", "pw" },
                { "n", "10.0.0.1", "80", "admin", "" } };
        int[] messages = { R.string.no_site_name, R.string.no_ip_host, R.string.no_port, R.string.domain_warning,
                R.string.domain_warning, R.string.domain_warning, R.string.no_user_name, R.string.no_password };
        for (int i = 0; i < cases.length; i++) {
            // Case 4 runs under brand 1 and the others under brand 0, so the blocked domains are
            // refused for both.
            RappManager.mPackage = i == 4 ? 1 : 0;
            SiteAddActivity a = startIndex(-1);
            fill(a, cases[i]);
            add(a);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(a.getString(messages[i]), message());
            assertFalse(a.isFinishing());
        }
        // None of the refused forms saved a site.
        assertThrows(IndexOutOfBoundsException.class, () -> reload().GetDVR(0));

        // Another brand build may use those domains.
        RappManager.mPackage = 2;
        SiteAddActivity a = startIndex(-1);
        fill(a, "n", "cam.ddns-one.example", "80", "admin", "pw");
        add(a);
        // Under brand 2 the domain is saved as typed.
        assertEquals("cam.ddns-one.example", reload().GetDVR(0).m_strIP);
    }

    @Test
    public void asksBeforeTickingPush() throws Exception {
        SiteAddActivity a = startIndex(-1);
        CheckBox push = a.findViewById(R.id.push_enable);
        // Ticking the box asks first, and the box stays clear until the user confirms.
        push.performClick();
        assertFalse(push.isChecked());
        // Without the notification permission, the message also carries the settings hint.
        assertEquals(a.getString(R.string.push_service_msg) + "\n" + a.getString(R.string.rinfra_push_check_setting),
                message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(push.isChecked());

        // Once the permission is granted, only the service message is shown.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        push.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.push_service_msg), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(push.isChecked());

        // Clearing asks nothing, and push is saved with the site.
        push.performClick();
        assertFalse(push.isChecked());
        // The same dialog is still the latest, so clearing showed nothing new.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        push.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        fill(a, "n", "10.0.0.1", "80", "admin", "pw");
        add(a);
        // The confirmed tick is saved with the site.
        assertTrue(reload().GetDVR(0).m_pushEn);
    }

    @Test
    public void showsPushState() {
        save("n", "pw", true, 1);
        CheckBox push = startIndex(0).findViewById(R.id.push_enable);
        assertTrue(push.isChecked());
        // A saved push status of 1 adds the registered label.
        assertEquals("Push notifications(registered)", push.getText().toString());

        // This writes the same preference key that DvrPush reads; false hides the push group.
        app.getSharedPreferences("push", 0).edit().putBoolean("enable", false).commit();
        assertEquals(View.GONE, startIndex(-1).findViewById(R.id.push_group).getVisibility());
    }

    @Test
    public void filtersDropWholeChunks() {
        SiteAddActivity a = startIndex(-1);
        // An InputFilter returning null keeps the input as typed, and "" drops it; a dot passes
        // this filter, but one hyphen drops the whole chunk.
        assertNull(a.filterAlphaNum.filter("cam.Site9", 0, 9, null, 0, 0));
        assertEquals("", a.filterAlphaNum.filter("cam-9", 0, 5, null, 0, 0));
        assertNull(a.filterAlphaNum2.filter("10.0.0.1", 0, 8, null, 0, 0));
        // "10.0.a" is dropped in full even though its first part would pass.
        assertEquals("", a.filterAlphaNum2.filter("10.0.a", 0, 6, null, 0, 0));
    }
}
