/*
 * Logs the user off after a period without interaction, warning first with a countdown dialog.
 * Each interaction and each pause records the current time as the last-active mark. Interactions
 * also restart a shared java.util.Timer, which fires TIMER_DURATION before LOGOUT_TIME and then
 * shows the dialog on the UI thread. The dialog runs a CountDownTimer that logs off when it ends
 * unless the user chooses to stay connected. On start, time spent away is checked against these
 * limits. The timing fields are static, so every instance shares them.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AutoLogoutActivity extends AppCompatActivity {
    /**
     * Countdown tick length in milliseconds; it is also the divisor that turns remaining
     * milliseconds into whole seconds.
     */
    private static final long TIMER_INTERVAL = 1000;
    private CountDownTimer mCountDownTimer;
    private AlertDialog mDialog;
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static AutoLogoutActivity sharedInstance;
    /**
     * Total idle allowance in milliseconds, the configured seconds times 1000;
     * performOnStartActions may shrink it and setPreviousTime restores it.
     */
    private static int LOGOUT_TIME = AWContainerApp.mAutoLogoutModel.getAutoLogoutTime().intValue() * 1000;
    /**
     * Warning countdown length in milliseconds; performOnStartActions may shorten it to the time
     * that is left.
     */
    private static long TIMER_DURATION = 60000;
    /**
     * Shared by all instances; null whenever no logout timer is scheduled.
     */
    private static Timer logoutTimer = null;
    /**
     * Epoch milliseconds of the last interaction or pause; 0 means nothing has been recorded yet.
     */
    private static long previousTime = 0;
    /**
     * Set once the countdown ticks; while it is true, startLogoutTimer schedules nothing.
     */
    private boolean isCounterRunning = false;
    /**
     * Keeps a second dialog from being built while one is showing.
     */
    private boolean isAlertDisplayed = false;

    private CountDownTimer getCountDownTimer(final TextView textView) {
        return new CountDownTimer(TIMER_DURATION, TIMER_INTERVAL) {
            @Override
            public void onFinish() {
                AutoLogoutActivity.this.mDialog.dismiss();
                AutoLogoutActivity.this.doAutoLogoff();
            }

            @Override
            public void onTick(long j) {
                // Skips the last sub-second tick, so the text never reads 0; for example, 59400 ms
                // left shows 59.
                if (j < AutoLogoutActivity.TIMER_INTERVAL) {
                    return;
                }
                textView.setText(String.format(AutoLogoutActivity.this.getResources().getString(R.string.session_timeout_content), Long.valueOf(j / AutoLogoutActivity.TIMER_INTERVAL)));
                AutoLogoutActivity.this.isCounterRunning = true;
            }
        }.start();
    }

    /**
     * Current time in epoch milliseconds, read through android.text.format.Time.
     */
    private long getCurrentTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        return time.toMillis(false);
    }

    private long getIdleTime() {
        return getCurrentTime() - previousTime;
    }

    /**
     * Marks now as the last activity and resets both durations to their configured values, undoing
     * any shortening made on start.
     */
    private void setPreviousTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        previousTime = time.toMillis(false);
        TIMER_DURATION = 60000L;
        LOGOUT_TIME = AWContainerApp.mAutoLogoutModel.getAutoLogoutTime().intValue() * 1000;
    }

    private void stopCountDownTimer() {
        CountDownTimer countDownTimer = this.mCountDownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            this.isCounterRunning = false;
            this.mCountDownTimer = null;
        }
    }

    /**
     * Resets the mark and durations first, then cancels the countdown, ends the session and clears
     * the task back to the startup screen.
     */
    private void doAutoLogoff() {
        setPreviousTime();
        stopCountDownTimer();
        AWContainerApp.mSessionController.doLogoff();
        redirectLogin();
    }

    /**
     * True for any session state other than logged in; this stops both the timer and the dialog.
     */
    protected boolean isLoginPage() {
        return AWContainerApp.mSessionController.getSessionState() != SessionController.SessionState.LOGGEDIN;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sharedInstance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the user left so that onStart can measure the time away; the scheduled
        // timer is cancelled because that time is handled on return.
        setPreviousTime();
        stopLogoutTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        performOnStartActions();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        setPreviousTime();
        startLogoutTimer();
    }

    // Accounts for time spent away from the activity: logs off, shows the warning or shortens the timer
    private void performOnStartActions() {
        // With no mark, a clock that went backwards, or an allowance no longer than the countdown,
        // this just starts a normal timer.
        if (previousTime <= 0 || getIdleTime() <= 0 || LOGOUT_TIME <= TIMER_DURATION) {
            startLogoutTimer();
            return;
        }
        // Away longer than the whole allowance, so the user is logged off at once.
        if (getIdleTime() > LOGOUT_TIME) {
            doAutoLogoff();
            return;
        }
        long elapsedTime = getIdleTime();
        long idleTime = getIdleTime();
        // Inside the warning window. For example, with LOGOUT_TIME 300000 and 270000 idle, 270000
        // is more than 240000, so the countdown becomes 30000 and the dialog shows now.
        if (elapsedTime > LOGOUT_TIME - TIMER_DURATION) {
            TIMER_DURATION = LOGOUT_TIME - idleTime;
            stopLogoutTimer();
            showConfirmationDialog();
            this.isCounterRunning = this.mCountDownTimer != null;
            return;
        }
        // Before the window, the allowance loses the time away. For example, 300000 minus 100000
        // leaves 200000, so the timer fires after 140000.
        if (idleTime < LOGOUT_TIME - TIMER_DURATION) {
            LOGOUT_TIME = (int) (LOGOUT_TIME - getIdleTime());
        }
        startLogoutTimer();
    }

    private void redirectLogin() {
        Intent intent = new Intent(this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The dialog is built on the current foreground activity and cannot be cancelled by back or
     * outside taps.
     */
    private void showConfirmationDialog() {
        if (isLoginPage() || this.isAlertDisplayed) {
            return;
        }
        this.isAlertDisplayed = true;
        AlertDialog.Builder create = AlertDialogHelper.create(AWContainerApp.Application.currentActivity);
        create.setCancelable(false);
        View inflate = getLayoutInflater().inflate(R.layout.auto_logout_dialog, null);
        create.setView(inflate);
        // The countdown starts when it is created, before the dialog is shown.
        this.mCountDownTimer = getCountDownTimer((TextView) inflate.findViewById(R.id.session_logout_popup_text));
        ((Button) inflate.findViewById(R.id.auto_logout_stay_connected_button)).setOnClickListener(view -> onStayConnectedClicked(view));
        ((Button) inflate.findViewById(R.id.auto_logout_button)).setOnClickListener(view -> onLogoutClicked(view));
        this.mDialog = create.create();
        this.mDialog.show();
    }

    /**
     * Resets the mark and durations before restarting, so the next warning comes a full allowance
     * later.
     */
    private void onStayConnectedClicked(View view) {
        this.mDialog.dismiss();
        stopCountDownTimer();
        setPreviousTime();
        startLogoutTimer();
        this.isAlertDisplayed = false;
    }

    private void onLogoutClicked(View view) {
        this.mDialog.dismiss();
        doAutoLogoff();
        this.isAlertDisplayed = false;
    }

    /**
     * Always cancels the old timer. It schedules a new one only when the user is logged in, no
     * countdown runs and auto logout is enabled. The delay is LOGOUT_TIME minus TIMER_DURATION,
     * floored at 0; for example, 300000 - 60000 = 240000 ms.
     */
    public synchronized void startLogoutTimer() {
        stopLogoutTimer();
        if (!isLoginPage() && !this.isCounterRunning) {
            if (AWContainerApp.mAutoLogoutModel.isAutoLogOutTimeEnabled()) {
                stopCountDownTimer();
                if (logoutTimer == null) {
                    logoutTimer = new Timer();
                    logoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread, so the dialog is posted to the current
                            // activity's UI thread.
                            AutoLogoutActivity.this.stopLogoutTimer();
                            AWContainerApp.Application.currentActivity.runOnUiThread(() -> AutoLogoutActivity.this.showConfirmationDialog());
                        }
                    }, Math.max(0L, LOGOUT_TIME - TIMER_DURATION));
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Synchronized with startLogoutTimer because the Timer thread also calls it.
     */
    public synchronized void stopLogoutTimer() {
        if (logoutTimer != null) {
            logoutTimer.cancel();
            logoutTimer = null;
        }
    }
}
