/*
 * Drives the login, news, saved-login, transfer and history screens under Robolectric against a
 * ResellerServer HTTP server, which is started before each test and stopped after it. Helpers fill
 * fields and click. waitFor then polls a condition while background requests finish and the main
 * looper's clock moves on, so results and delayed posts get delivered. logIn logs in as demo and
 * returns the TransferActivity built from the started intent, which the transfer and history tests
 * then act on. Assertions read both the views and the static Util fields.
 */
package ralnorex.microreseller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ResellerServer;

@RunWith(RobolectricTestRunner.class)
public class MicroResellerTest {
    HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // Integer.getInteger gives null when the http.proxyPort property is unset, and unboxing
        // that null throws, so the tests need the property.
        server = ResellerServer.start(Integer.getInteger("http.proxyPort"));
        Util.loginDone = false;
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * Up to 100 rounds. Each round checks the condition, sleeps 50 ms of real time so worker
     * threads can finish their HTTP calls, then moves the main looper 500 ms ahead so due and
     * delayed posts run. The transfer's one-second delayed result therefore needs two rounds after
     * it is posted, and about 5 s without success fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        fail("timed out");
    }

    static MainActivity typeLogin(String username, String password) {
        // setup() runs create, start and resume, so the views and any startup work exist before
        // typing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main._usernameText.setText(username);
        main._passwordText.setText(password);
        return main;
    }

    static TransferActivity logIn() throws InterruptedException {
        MainActivity main = typeLogin("demo", "secret");
        main._loginButton.performClick();
        // peek leaves the recorded intent in place; the next line takes it and builds the
        // TransferActivity from it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TransferActivity.class, next).setup().get();
    }

    static void transfer(TransferActivity transfer, String account, String amount) throws InterruptedException {
        CharSequence before = transfer._message.getText();
        transfer._accountText.setText(account);
        transfer._amountText.setText(amount);
        transfer._commentsText.setText("gift");
        transfer._transferButton.performClick();
        // The message is compared by reference, to spot a new text object. Requiring the button
        // too rules out the moment before onTransferDone. If validation fails, the button never
        // disables and the message never changes, so this wait fails.
        waitFor(() -> transfer._transferButton.isEnabled() && transfer._message.getText() != before);
    }

    @Test
    public void logInPutsBalanceAndServicesInUtilAndOpensTransfer() throws Exception {
        logIn();
        assertEquals("1000.00", Util.balance);
        assertArrayEquals(new String[]{"Airtime", "Data"}, Util.services);
        assertEquals(1.25, Util.exchangeRate.get("Data"), 0);
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoAnswerShowTheirErrors() throws Exception {
        MainActivity main = typeLogin("demo", "wrong");
        main._loginButton.performClick();
        // The reply comes from a background call, hence the wait.
        waitFor(() -> main._error.getText().length() > 0);
        assertEquals("Wrong Username/Password", main._error.getText().toString());

        main._usernameText.setText("");
        main._loginButton.performClick();
        // No wait is needed: the empty field is rejected at once, and no activity starts.
        assertEquals("Kindly fill in all the details", main._error.getText().toString());
        assertTrue(main._loginButton.isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the server stopped, the request fails and the generic error shows.
        server.stop(0);
        main._usernameText.setText("demo");
        main._loginButton.performClick();
        waitFor(() -> main._error.getText().toString().startsWith("An error"));
    }

    @Test
    public void newsShowsTheApisNewsLine() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main._news.getText().length() > 0);
        assertEquals("Airtime bonus of 5% on all transfers this week", main._news.getText().toString());
    }

    @Test
    public void savedLoginComesBackOnlyWhenChecked() throws Exception {
        MainActivity main = typeLogin("demo", "secret");
        main._save.setChecked(true);
        main._loginButton.performClick();
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        // A fresh MainActivity is prefilled only because save was checked. The second login
        // unchecks it, so the third activity starts empty.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("demo", next._usernameText.getText().toString());
        assertEquals("secret", next._passwordText.getText().toString());
        assertTrue(next._save.isChecked());

        next._save.setChecked(false);
        next._loginButton.performClick();
        waitFor(() -> shadowOf(next).getNextStartedActivity() != null);
        MainActivity last = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", last._usernameText.getText().toString());
        assertEquals("", last._passwordText.getText().toString());
    }

    @Test
    public void transferLowersTheBalanceAndOverBalanceIsRefused() throws Exception {
        TransferActivity transfer = logIn();
        assertEquals("Balance: 1000.00", transfer._balance.getText().toString());

        // 1000.00 minus 100 leaves 900.00, both on screen and in Util.balance.
        transfer(transfer, "0772000000", "100");
        assertEquals("Transferred 100.00 Airtime to 0772000000", transfer._message.getText().toString());
        assertEquals("Balance: 900.00", transfer._balance.getText().toString());
        assertEquals("900.00", Util.balance);

        // 5000 exceeds the 900.00 left, so the transfer is refused and the label keeps 900.00.
        transfer(transfer, "0772000000", "5000");
        assertEquals("Insufficient balance", transfer._message.getText().toString());
        assertEquals("Balance: 900.00", transfer._balance.getText().toString());

        // An empty account fails validate() at once: the field gets an error, no job starts and
        // the button stays enabled.
        transfer._accountText.setText("");
        transfer._transferButton.performClick();
        assertTrue(transfer._accountText.getError() != null);
        assertTrue(transfer._transferButton.isEnabled());
    }

    static String[] shown(HistoryFragment history, int id) {
        RecyclerView view = history.historyView;
        // Fixed 480 px width and unbounded height let the layout pass place a child for every
        // adapter row.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        String[] texts = new String[view.getChildCount()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = ((TextView) view.getChildAt(i).findViewById(id)).getText().toString();
        return texts;
    }

    /**
     * Relies on the click disabling the button first; otherwise it returns at once.
     */
    static void click(View button) throws InterruptedException {
        button.performClick();
        waitFor(() -> button.isEnabled());
    }

    @Test
    public void historyShowsTodaysAndSearchedRowsOrNotFound() throws Exception {
        TransferActivity transfer = logIn();
        transfer(transfer, "0773000000", "10");
        HistoryFragment history = (HistoryFragment) transfer.getFragmentManager().findFragmentById(R.id.history);
        View root = history.getView();

        click(root.findViewById(R.id.btn_today));
        // Today's seeded row comes first, then the transfer just made.
        assertArrayEquals(new String[]{"0771000001 morning top-up", "0773000000 gift"}, shown(history, R.id.hs_description));

        // idle() runs only tasks already due and doesn't move the clock, so the count below is
        // read before anything posted with a delay.
        root.findViewById(R.id.btn_thisweek).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, history.historyView.getAdapter().getItemCount()); // the shown list changes only with its notify
        waitFor(() -> root.findViewById(R.id.btn_thisweek).isEnabled());
        // This week covers today's two rows and the three-day-old one; the 20-day-old row is left
        // out.
        assertEquals(3, shown(history, R.id.hs_date).length);

        ((TextView) root.findViewById(R.id.search_text)).setText("weekly");
        // Only the weekly bundle row matches, so one Data row shows and the not-found view stays
        // hidden.
        click(root.findViewById(R.id.btn_search));
        assertArrayEquals(new String[]{"Data"}, shown(history, R.id.hs_service));
        assertEquals(View.GONE, root.findViewById(R.id.notfound).getVisibility());

        ((TextView) root.findViewById(R.id.search_text)).setText("nobody");
        // No row matches "nobody", so the list empties and the not-found view shows.
        click(root.findViewById(R.id.btn_search));
        assertEquals(0, shown(history, R.id.hs_service).length);
        assertEquals(View.VISIBLE, root.findViewById(R.id.notfound).getVisibility());
    }
}
