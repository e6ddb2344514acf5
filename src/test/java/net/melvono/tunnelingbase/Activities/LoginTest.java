/*
 * Tests the login screen against StubServer: a paid account reaches main and saves credentials and
 * the JSON result, wrong passwords and expired accounts get dialogs with links, empty fields send
 * nothing, requests fail over across four API hosts, links open pages that depend on whether
 * settings were fetched, saved credentials skip to main, and missing connectivity is announced.
 * Static helpers open the launcher activity, fill and submit the form, wait for a dialog by its
 * text, click a view by its label and read the URL of the next browser intent; AccountTest reuses
 * nextBrowsed.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.melvono.tunnelingbase.Helpers.HttpClient;
import net.melvono.tunnelingbase.Helpers.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Host;
import net.melvono.tunnelingbase.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    static TurboVPNLogin open() {
        // The package's launcher intent must open TurboVPNLogin, or the cast fails.
        return (TurboVPNLogin) Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
    }

    static TurboVPNLogin login(String username, String password) {
        TurboVPNLogin login = open();
        ((TextView) login.findViewById(R.id.txtUsername)).setText(username);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Waits for a dialog showing the text, then returns it. */
    static Dialog dialog(String text) {
        // Polls until the newest dialog is showing and one of its views has exactly this text, as
        // Host.texts returns a list and contains compares whole entries.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, String button) {
        clickText(dialog.getWindow().getDecorView(), button);
    }

    /**
     * Depth-first search with case-insensitive matching, so "Recover" also finds "RECOVER"; a
     * match whose performClick returns false lets the search go on to later views.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String nextBrowsed() {
        // Consumes the next started activity, so calls must follow the order in which pages were
        // opened.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void launcherOpensLoginAndPaidAccountReachesMain() {
        // The login screen's texts must appear exactly and in this order.
        assertEquals(Arrays.asList("Username", "Password", "Login", "Forget password?", "Sign up", "Tunneling Base"),
                Host.texts(open().getWindow().getDecorView()));
        StubServer.registerPaid("alice", "secret", "2099-01-31");
        TurboVPNLogin login = login("alice", "secret");
        Host.until(login::isFinishing);
        assertEquals(TurboVPNMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice", SharedPreferenceHelper.getSharedPreferenceString(login, SharedPreferenceHelper.__USERNAME__, ""));
        assertEquals("secret", SharedPreferenceHelper.getSharedPreferenceString(login, SharedPreferenceHelper.__PASSWORD__, ""));
        // The saved JSON result is what TurboVPNMain reads back when it starts without a fresh
        // login.
        assertTrue(SharedPreferenceHelper.getSharedPreferenceString(login, SharedPreferenceHelper.__LAST__JSON__RESULT__, "").contains("\"FirstUse\""));
    }

    @Test
    public void wrongPasswordOffersRecover() {
        StubServer.registerPaid("alice", "secret", "2099-01-31");
        login("alice", "guess");
        click(dialog("Invalid Credentials."), "Recover");
        assertEquals("https://shop.example/recover", nextBrowsed());
    }

    @Test
    public void unpaidAccountIsExpiredAndExtendOpensRecharge() {
        login("bob", "secret");
        click(dialog("Your account has expired."), "Extend");
        assertEquals("https://shop.example/recharge", nextBrowsed());
        StubServer.registerPaid("carol", "secret", "2001-01-01");
        login("carol", "secret");
        dialog("Your account has expired.");
        // An expired login must leave no saved username, so the next launch does not skip to main.
        assertTrue(SharedPreferenceHelper.getSharedPreferenceString(Host.app(), SharedPreferenceHelper.__USERNAME__, "").isEmpty());
    }

    @Test
    public void emptyFieldSendsNothing() {
        TurboVPNLogin login = login("alice", "");
        ((TextView) login.findViewById(R.id.txtUsername)).setText("");
        ((TextView) login.findViewById(R.id.txtPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits a full second so a request, had one been sent, would reach the stub before the
        // check.
        long end = System.currentTimeMillis() + 1000;
        Host.until(() -> System.currentTimeMillis() > end);
        assertFalse(StubServer.logins().contains("alice"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void failsOverToTheNextServer() {
        StubServer.registerPaid("alice", "secret", "2099-01-31");
        // With the first host down the login must still succeed through a later one.
        StubServer.setDown("api-one.example", true);
        Host.until(login("alice", "secret")::isFinishing);
        assertTrue(StubServer.logins().contains("alice"));
    }

    static void allServersDown() {
        // The four API hosts; marking all of them down makes every request refused.
        for (String host : new String[]{"api-one", "api-two", "api-three", "api-four"}) {
            StubServer.setDown(host + ".example", true);
        }
    }

    @Test
    public void givesUpAfterTheLastServer() {
        allServersDown();
        login("alice", "secret");
        dialog("Unable to verify your identity at this moment.");
    }

    @Test
    public void settingsFetchStopsAfterTheLastServer() {
        allServersDown();
        open();
        // Four refusals, one per host, then a further second with no fifth shows the settings
        // fetch stops instead of retrying.
        Host.until(() -> StubServer.refused() >= 4);
        long end = System.currentTimeMillis() + 1000;
        Host.until(() -> System.currentTimeMillis() > end);
        assertEquals(4, StubServer.refused());
    }

    @Test
    public void linksOpenRecoverAndPurchasePages() {
        TurboVPNLogin login = open();
        // With Settings cleared the forget link opens the http restore page; after the fetch fills
        // Settings it opens the recover URL instead.
        HttpClient.Settings = null;
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertEquals("http://shop.example/shop/restore.php", nextBrowsed());

        login = open();
        Host.until(() -> HttpClient.Settings != null);
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertEquals("https://shop.example/recover", nextBrowsed());

        List<String> pages = Arrays.asList("https://shop.example/purchase", "https://shop.example/paypal");
        // Index 0 of the sign-up choice list must open the purchase page and index 1 the second
        // payment page.
        for (int i = 0; i < 2; i++) {
            login.findViewById(R.id.txtSignUp).performClick();
            androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) dialog("Paypal");
            assertTrue(Host.texts(choice.getWindow().getDecorView()).contains("Shetab Network (Iran)"));
            choice.getListView().performItemClick(null, i, i);
            assertEquals(pages.get(i), nextBrowsed());
        }
    }

    @Test
    public void savedCredentialsSkipToMain() {
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__USERNAME__, "alice");
        SharedPreferenceHelper.setSharedPreferenceString(Host.app(), SharedPreferenceHelper.__PASSWORD__, "secret");
        // With saved credentials the login screen is already finishing right after launch, with no
        // wait.
        assertTrue(open().isFinishing());
        assertEquals(TurboVPNMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noConnectivityIsTold() {
        // A null active network makes Connectivity.isConnected return false, which the login
        // screen reports in a dialog.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        dialog("You have no internet connectivity.\nsome system functions may not work");
    }
}
