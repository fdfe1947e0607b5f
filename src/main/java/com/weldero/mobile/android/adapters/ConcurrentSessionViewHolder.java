/*
 * Shows one concurrent session in a RecyclerView card and lets the user terminate it. bind fills
 * in the device name and last-seen time, resets the result panels and stores the row position in
 * the terminate button's tag. A click reads that tag back to find the session in the activity's
 * list, builds the terminate URL and sends a DELETE through HttpRequestTask. handleTerminateResult
 * then switches the card to its success or failure panel. Success also enables the activity's
 * continue button and records an audit event naming the session's user.
 */
package com.weldero.mobile.android.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.models.Sessions;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

class ConcurrentSessionViewHolder extends RecyclerView.ViewHolder {

    private ConcurrentSessionActivity activity;
    private TextView deviceNameLabel;
    private TextView lastSeenLabel;
    private RelativeLayout successContainer;
    private RelativeLayout failureContainer;
    private Button terminateButton;
    private TextView failureLabel;
    private Sessions session;

    ConcurrentSessionViewHolder(View itemView, ConcurrentSessionActivity activity) {
        super(itemView);
        this.activity = activity;
        deviceNameLabel = itemView.findViewById(R.id.device_name_label);
        lastSeenLabel = itemView.findViewById(R.id.last_seen_label);
        successContainer = itemView.findViewById(R.id.sucess_message_container);
        failureContainer = itemView.findViewById(R.id.failure_message_container);
        terminateButton = itemView.findViewById(R.id.terminate_session_button);
        failureLabel = itemView.findViewById(R.id.failure_message_label);
    }

    /**
     * Only HTTP 200 counts as success. Any other code shows the failure panel and leaves the
     * terminate button visible so the user can retry.
     */
    private void handleTerminateResult(HttpRequestResult result) {
        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
            failureContainer.setVisibility(View.INVISIBLE);
            successContainer.setVisibility(View.VISIBLE);
            terminateButton.setVisibility(View.INVISIBLE);
            activity.continueButton.setEnabled(true);
            String userTerminatedSessionAuditMessage = String.format(
                    AWContainerApp.Application.getString(R.string.audit_user_session_terminated), this.session.getUserId());
            AWContainerApp.mAuditRequestController.auditEvent(
                    AuditRequestController.AuditEvent.UserConcurrentSessionTerminated,
                    userTerminatedSessionAuditMessage, null, null);
        } else {
            failureContainer.setVisibility(View.VISIBLE);
            String errorMessage = String.format("%s %s",
                    AWContainerApp.Application.getString(R.string.concurrent_session_cannot_terminate_session),
                    result.getErrorString());
            // A 404 or a response code of -1 replaces the message with the server-not-found text.
            // Other codes show the generic text followed by the request's error string, for
            // example a 500.
            if ((result.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) || (result.getResponseCode() == -1)) {
                errorMessage =
                        AWContainerApp.Application.getString(R.string.concurrent_session_server_not_found);
            }
            failureLabel.setText(errorMessage);
            successContainer.setVisibility(View.INVISIBLE);
            terminateButton.setVisibility(View.VISIBLE);
        }
    }

    private void terminateSession(View v) {
        try {
            // The URL joins the server, the fixed terminate path and the client UUID of the
            // session at the button's tagged position, giving
            // "<server>/v3/admin/concurrentSessions/terminate/<uuid>".
            String [] pieces1 = {
                    this.activity.mServerController.getServer(),
                    "/v3/admin/concurrentSessions/terminate/",
                    this.activity.getSessionsList().get((Integer) v.getTag()).getClientUUID().toString()
            };
            String concurrentSessionURL = TextUtils.join("", pieces1);
            HttpRequestTask asyncTask = new HttpRequestTask();
            asyncTask.setCallback(result -> handleTerminateResult(result));
            String[] params2 = {
                    concurrentSessionURL, "DELETE", "", "application/json",
                    AWContainerApp.mSessionController.getOtagToken(), ""
            };
            asyncTask.execute(params2);
        } catch (Exception e) {
            DebugLog.d(ConcurrentSessionViewHolder.class.getSimpleName(), "Unable to terminate Session", e);
        }
    }

    /**
     * Holders are reused across rows, so every bind resets the panels and button and replaces the
     * click listener and tag.
     */
    public void bind(Sessions session, int position) {
        this.session = session;
        successContainer.setVisibility(View.INVISIBLE);
        failureContainer.setVisibility(View.INVISIBLE);
        terminateButton.setVisibility(View.VISIBLE);
        deviceNameLabel.setText(session.getDevice());
        // Formatted with the default locale. A new formatter is built on each bind.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm aa");
        lastSeenLabel.setText(dateFormatter.format(session.getLastSeen()));
        terminateButton.setTag(position);
        terminateButton.setOnClickListener(view -> terminateSession(view));
    }

}
