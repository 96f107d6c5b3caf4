/*
 * An Android screen that shows the companion runtime's status, any pending approval and the list
 * of sessions, and lets the user pair by QR scan or typed code, approve or reject an attempt, and
 * revoke sessions. render() reads everything fresh from CompanionSessions.runtime() at creation,
 * once a second while resumed, on listener callbacks and after each action. Every action first
 * checks unlocked(). approvalKey ties the comparison checkbox to one specific approval: render
 * clears the box when the key changes, and approvalAction refuses to act if the pending approval
 * no longer matches the key. The window is FLAG_SECURE, and touches that arrive while another
 * window covers it are cancelled.
 */
package com.taltaren.companion;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.ui.ScanQrActivity;
import com.taltaren.utils.CT;

import java.util.Collections;
import java.util.List;

public final class CompanionSessionsActivity extends AppCompatActivity implements CompanionSessions.Listener {
    /**
     * Request code matched in onActivityResult to recognise the scanner's result.
     */
    private static final int SCAN_QR = 481;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1000 ms only while resumed; onPause removes it and onResume starts
     * a new chain.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                render();
                handler.postDelayed(this, 1_000);
            }
        }
    };
    /**
     * approvalKey is the key of the approval last rendered, or null when none is shown; scannedQr
     * holds a scan result until onPostResume consumes it.
     */
    private String approvalKey, scannedQr;
    private AlertDialog actionDialog;
    /**
     * obscuredGesture stays true from an obscured event until the next ACTION_DOWN, so the rest of
     * that gesture is dropped.
     */
    private boolean resumed, obscuredGesture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply existing theme
        if (CT.getCurrentTheme(this) > 0) {
            setTheme(R.style.AppThemeDark);
        }

        // The theme has to be set before super.onCreate and setContentView for the layout to use
        // it.
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's contents out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_companion_sessions);
        findViewById(R.id.backIV).setOnClickListener(view -> finish());
        findViewById(R.id.companionScan).setOnClickListener(view -> {
            if (unlocked()) startActivityForResult(
                    new Intent(this, ScanQrActivity.class), SCAN_QR);
        });
        findViewById(R.id.companionEnter).setOnClickListener(view -> enterPairing());
        findViewById(R.id.companionRevokeAll).setOnClickListener(view -> confirmRevoke(null));
        ((CheckBox) findViewById(R.id.companionCompare)).setOnCheckedChangeListener(
                (button, checked) -> updateApprovalButton());
        findViewById(R.id.companionApprove).setOnClickListener(view -> approvalAction(true));
        findViewById(R.id.companionReject).setOnClickListener(view -> approvalAction(false));
        render();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On an obscured event, a synthetic ACTION_CANCEL makes views drop any pressed state, the
        // comparison box is cleared so approval needs a fresh check, and the event itself is
        // swallowed.
        if ((event.getFlags() & (MotionEvent.FLAG_WINDOW_IS_OBSCURED
                | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0) {
            obscuredGesture = true;
            MotionEvent cancel = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                    MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), event.getMetaState());
            try {
                super.dispatchTouchEvent(cancel);
            } finally {
                cancel.recycle();
            }
            CheckBox box = findViewById(R.id.companionCompare);
            if (box != null) box.setChecked(false);
            return true;
        }
        // For example, a clean down, an obscured move and a clean up: the up is still swallowed
        // because the flag holds until a new down.
        if (action == MotionEvent.ACTION_DOWN) obscuredGesture = false;
        if (obscuredGesture) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        CompanionSessions.addListener(this);
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // resumed is cleared first, so the refresh runnable, onSessionsChanged and unlocked() all
        // stop; updateApprovalButton then disables approve and reject.
        resumed = false;
        CompanionSessions.removeListener(this);
        handler.removeCallbacks(refresh);
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        updateApprovalButton();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Pairing waits until here because onActivityResult runs before onResume, while resumed is
        // still false and unlocked() would fail.
        if (scannedQr != null) {
            String code = scannedQr;
            scannedQr = null;
            startPairing(code);
        }
    }

    @Override
    protected void onDestroy() {
        scannedQr = null;
        super.onDestroy();
    }

    @Override
    public void onSessionsChanged() {
        if (resumed) render();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan text arrives in the "data" extra and is removed from the intent once read.
        if (requestCode == SCAN_QR && resultCode == RESULT_OK && data != null) {
            scannedQr = data.getStringExtra("data");
            data.removeExtra("data");
        }
    }

    /**
     * Requires the activity to be resumed and not finishing, the keyguard to be unlocked and the
     * screen to be interactive; a missing system service counts as locked.
     */
    private boolean unlocked() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        return resumed && !isFinishing() && keyguard != null && !keyguard.isKeyguardLocked()
                && power != null && power.isInteractive();
    }

    private void startPairing(String value) {
        CompanionSessions.Runtime runtime = CompanionSessions.runtime();
        // Input over 2048 characters is rejected, matching the entry filter, and the value is
        // trimmed before reaching the runtime; any failure shows only the generic error.
        if (!unlocked() || runtime == null || value == null || value.length() > 2048) {
            error();
            return;
        }
        try {
            runtime.beginPairing(value.trim());
            render();
        } catch (Exception ignored) {
            error();
        }
    }

    private void enterPairing() {
        if (!unlocked()) return;
        EditText input = new EditText(this);
        // The password variation masks the code, setSaveEnabled(false) keeps it out of saved view
        // state, and on API 26+ autofill is told to ignore the field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
        input.setSaveEnabled(false);
        input.setHint(R.string.companion_pairing_code);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.companion_enter_code)
                .setMessage(R.string.companion_enter_description)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, (d, w) -> input.setText(""))
                .setPositiveButton(R.string.companion_connect, (d, w) -> {
                    String value = input.getText().toString();
                    input.setText("");
                    startPairing(value);
                }).create();
        // Tracked so that onPause can dismiss it; the dismiss listener clears the field only if it
        // still points to this dialog, because a later dialog may have replaced it.
        actionDialog = dialog;
        dialog.setOnDismissListener(d -> {
            input.setText("");
            if (actionDialog == dialog) actionDialog = null;
        });
        dialog.show();
        // The dialog has its own window, so it needs its own FLAG_SECURE.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void approvalAction(boolean accept) {
        CompanionSessions.Runtime runtime = CompanionSessions.runtime();
        if (!unlocked() || runtime == null) {
            error();
            return;
        }
        CompanionSessions.Approval approval = runtime.pendingApproval();
        // At click time, checks that the pending approval still matches the displayed key, has not
        // expired and, for accept, has a ticked box; otherwise it only re-renders. A runtime that
        // swapped in a different comparison code since the last render produces a new key, so
        // nothing is approved.
        if (approval == null || !key(approval).equals(approvalKey)
                || approval.expiresAt <= System.currentTimeMillis()
                || (accept && !((CheckBox) findViewById(R.id.companionCompare)).isChecked())) {
            render();
            return;
        }
        try {
            if (accept) runtime.approve(approval.id);
            else runtime.reject(approval.id);
            ((CheckBox) findViewById(R.id.companionCompare)).setChecked(false);
            render();
        } catch (Exception ignored) {
            error();
            render();
        }
    }

    /**
     * A null grantId means revoke every session.
     */
    private void confirmRevoke(String grantId) {
        if (!unlocked()) return;
        CompanionSessions.Runtime runtime = CompanionSessions.runtime();
        if (runtime == null) return;
        actionDialog = new AlertDialog.Builder(this)
                .setTitle(grantId == null ? R.string.companion_revoke_all : R.string.companion_revoke)
                .setMessage(R.string.companion_revoke_description)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.companion_disconnect, (d, w) -> {
                    // Checked again when the button is pressed: if the device locked or the
                    // runtime was replaced after the dialog opened, the click does nothing.
                    if (!unlocked() || CompanionSessions.runtime() != runtime) return;
                    try {
                        if (grantId == null) runtime.revokeAll();
                        else runtime.revoke(grantId);
                        render();
                    } catch (Exception ignored) {
                        error();
                    }
                }).create();
        actionDialog.show();
    }

    private void render() {
        CompanionSessions.Runtime runtime = CompanionSessions.runtime();
        // No runtime is treated as UNAVAILABLE, which also disables scan and code entry.
        CompanionSessions.RuntimeState state = runtime == null
                ? CompanionSessions.RuntimeState.UNAVAILABLE
                : runtime.state();
        int status;
        switch (state) {
            case CONNECTING:
                status = R.string.companion_status_connecting;
                break;
            case WAITING_APPROVAL:
                status = R.string.companion_status_approval;
                break;
            case CONNECTED:
                status = R.string.companion_status_connected;
                break;
            case UNAVAILABLE:
                status = R.string.companion_status_unavailable;
                break;
            case FAILED:
                status = R.string.companion_status_failed;
                break;
            default:
                status = R.string.companion_status_idle;
        }
        ((TextView) findViewById(R.id.companionStatus)).setText(status);
        boolean startEnabled = runtime != null && state != CompanionSessions.RuntimeState.UNAVAILABLE;
        findViewById(R.id.companionScan).setEnabled(startEnabled);
        findViewById(R.id.companionEnter).setEnabled(startEnabled);

        CompanionSessions.Approval approval = runtime == null ? null : runtime.pendingApproval();
        // An expired approval is treated as absent, which hides the panel and clears approvalKey.
        if (approval != null && approval.expiresAt <= System.currentTimeMillis()) approval = null;
        String nextKey = approval == null ? null : key(approval);
        // Unticks the box whenever there is no approval or a different one, so a confirmation
        // never carries from one approval to another.
        if (nextKey == null || !nextKey.equals(approvalKey))
            ((CheckBox) findViewById(R.id.companionCompare)).setChecked(false);
        approvalKey = nextKey;
        findViewById(R.id.companionApprovalPanel).setVisibility(approval == null ? View.GONE : View.VISIBLE);
        if (approval != null) {
            ((TextView) findViewById(R.id.companionApprovalOrigin)).setText(
                    approval.browserLabel + "\n" + approval.origin);
            ((TextView) findViewById(R.id.companionApprovalCode)).setText(approval.comparisonCode);
            ((TextView) findViewById(R.id.companionApprovalScopes)).setText(scopes(approval.scopes));
            ((TextView) findViewById(R.id.companionApprovalExpiry)).setText(
                    getString(R.string.companion_confirm_before, date(approval.expiresAt)));
        }
        updateApprovalButton();

        // Rows are rebuilt from scratch on every render, which is about once a second while
        // resumed.
        List<CompanionSessions.Session> sessions = runtime == null
                ? Collections.emptyList()
                : runtime.sessions();
        LinearLayout list = findViewById(R.id.companionSessionList);
        list.removeAllViews();
        boolean hasRevocable = false;
        for (CompanionSessions.Session session : sessions) {
            View row = getLayoutInflater().inflate(R.layout.row_companion_session, list, false);
            ((TextView) row.findViewById(R.id.companionSessionName)).setText(session.browserLabel);
            ((TextView) row.findViewById(R.id.companionSessionOrigin)).setText(session.origin);
            // Once expiry passes, any non-REVOKED session shows as EXPIRED; e.g. CONNECTED with
            // expiresAt equal to now shows EXPIRED, while REVOKED stays REVOKED.
            CompanionSessions.State displayState = session.expiresAt <= System.currentTimeMillis()
                    && session.state != CompanionSessions.State.REVOKED
                    ? CompanionSessions.State.EXPIRED : session.state;
            // EXPIRED is the fallback for any state not matched before it.
            int stateText = displayState == CompanionSessions.State.CONNECTED
                    ? R.string.companion_session_connected
                    : displayState == CompanionSessions.State.DISCONNECTED
                    ? R.string.companion_session_disconnected
                    : displayState == CompanionSessions.State.REVOKED
                    ? R.string.companion_session_revoked
                    : R.string.companion_session_expired;
            ((TextView) row.findViewById(R.id.companionSessionState)).setText(stateText);
            ((TextView) row.findViewById(R.id.companionSessionDates)).setText(getString(
                    R.string.companion_session_dates,
                    date(session.createdAt), date(session.lastActiveAt), date(session.expiresAt)));
            // Only connected or disconnected rows get a revoke button; "revoke all" is enabled
            // when at least one row is revocable.
            boolean revocable = displayState == CompanionSessions.State.CONNECTED
                    || displayState == CompanionSessions.State.DISCONNECTED;
            hasRevocable |= revocable;
            row.findViewById(R.id.companionSessionRevoke).setVisibility(revocable ? View.VISIBLE : View.GONE);
            row.findViewById(R.id.companionSessionRevoke).setOnClickListener(
                    view -> confirmRevoke(session.grantId));
            list.addView(row);
        }
        // The empty label follows the runtime's list size.
        findViewById(R.id.companionEmpty).setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.companionRevokeAll).setEnabled(hasRevocable);
    }

    private void updateApprovalButton() {
        if (findViewById(R.id.companionApprove) == null) return;
        // Approve needs a shown approval, an unlocked device and a ticked box; reject needs only
        // the first two.
        findViewById(R.id.companionApprove).setEnabled(approvalKey != null && unlocked()
                && ((CheckBox) findViewById(R.id.companionCompare)).isChecked());
        findViewById(R.id.companionReject).setEnabled(approvalKey != null && unlocked());
    }

    /**
     * Joins id, origin, comparison code, the scopes list's toString and the expiry with newlines,
     * so a change in any of these fields yields a different key; text() forbids newlines, so
     * fields cannot blur together. Browser label is not part of the key.
     */
    private static String key(CompanionSessions.Approval approval) {
        return approval.id + "\n" + approval.origin + "\n" + approval.comparisonCode
                + "\n" + approval.scopes + "\n" + approval.expiresAt;
    }

    /**
     * Uses the device's locale date and time formats, joined by a space.
     */
    private String date(long time) {
        return DateFormat.getDateFormat(this).format(new java.util.Date(time)) + " "
                + DateFormat.getTimeFormat(this).format(new java.util.Date(time));
    }

    /**
     * One bullet line per scope, separated by newlines; a name with no matching case gets the
     * generic unknown label.
     */
    private String scopes(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            int label;
            switch (value) {
                case "profile.read":
                    label = R.string.companion_scope_profile_read;
                    break;
                case "profile.write":
                    label = R.string.companion_scope_profile_write;
                    break;
                case "contacts.read":
                    label = R.string.companion_scope_contacts_read;
                    break;
                case "contacts.write":
                    label = R.string.companion_scope_contacts_write;
                    break;
                case "history.read":
                    label = R.string.companion_scope_history;
                    break;
                case "files.read":
                    label = R.string.companion_scope_files_read;
                    break;
                case "files.write":
                    label = R.string.companion_scope_files_write;
                    break;
                case "messages.send":
                    label = R.string.companion_scope_messages;
                    break;
                case "read.mark":
                    label = R.string.companion_scope_read;
                    break;
                case "calls.control":
                    label = R.string.companion_scope_calls;
                    break;
                case "calls.media":
                    label = R.string.companion_scope_media;
                    break;
                default:
                    label = R.string.companion_scope_unknown;
            }
            if (builder.length() > 0) builder.append('\n');
            builder.append("• ").append(getString(label));
        }
        return builder.toString();
    }

    /**
     * Same message for every failure; callers discard the exception.
     */
    private void error() {
        Toast.makeText(this, R.string.companion_action_failed, Toast.LENGTH_LONG).show();
    }
}
