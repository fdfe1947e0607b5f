/*
 * Lists the user's active sessions from the server's concurrent-sessions endpoint and lets the
 * user either log off or continue. On creation it starts an asynchronous GET with the session's
 * token. The response callback parses a JSON array into Sessions objects, appends them to
 * sessionsList, and then builds the grid and the description. The adapter is given this activity,
 * and getSessionsList exposes the list. Continuing closes the screen and then runs the static
 * callback, if one has been set.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.ConcurrentSessionsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.models.Sessions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcurrentSessionActivity extends Activity {
    /**
     * Static, so it outlives any one screen; onContinue runs after finish only when this is
     * non-null.
     */
    public static ConcurrentSessionTaskCallback mConcurrentTaskCallback;
    private RecyclerView activeSessionsRecyclerView;
    public Button closeButton;
    public Button continueButton;
    private TextView descriptionLabel;
    /**
     * Only the response parser adds to this list; the shown code never clears it.
     */
    private List<Sessions> sessionsList = new ArrayList<>();
    public ServerController mServerController = new ServerController();

    public interface ConcurrentSessionTaskCallback {
        void onContinue();
    }

    private void fetchActiveSessionsDetails() {
        try {
            String[] gatewayServer = new String[2];
            gatewayServer[0] = this.mServerController.getServer();
            gatewayServer[1] = "/v3/admin/concurrentSessions";
            // Joined with an empty separator, so the URL is the stored server string directly
            // followed by the path.
            String url = TextUtils.join("", gatewayServer);
            HttpRequestTask httpRequestTask = new HttpRequestTask();
            httpRequestTask.setCallback(httpRequestResult -> processConcurrentSessionsResponse(httpRequestResult));
            // GET with an empty body and JSON content type, authorised by the token from
            // getOtagToken; the result arrives in processConcurrentSessionsResponse.
            httpRequestTask.execute(url, "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");
        } catch (Exception e) {
            DebugLog.d(getClass().getSimpleName(), "Unable to fetch active session details", e);
        }
    }

    /**
     * Each element needs uuid, lastSeen (epoch milliseconds), device and userId. A JSON error
     * stops the loop and skips updateUI, keeping any sessions already added.
     */
    private void processConcurrentSessionsResponse(HttpRequestResult httpRequestResult) {
        try {
            JSONArray sessions = new JSONArray(httpRequestResult.getResponseBody());
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                UUID clientUuid = UUID.fromString(session.getString("uuid"));
                Date date = new Date(session.getLong("lastSeen"));
                String device = session.getString("device");
                this.sessionsList.add(new Sessions(clientUuid, date, device, session.getString("userId")));
            }
            updateUI();
        } catch (JSONException e) {
            DebugLog.d(getClass().getSimpleName(), "Error while parsing response", e);
        }
    }

    private void updateUI() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts pixel width to dp. For example, 1600 px at 320 dpi is 1600*160/320 = 800 dp,
        // which stays one column because only widths above 820 get two.
        int widthDp = (displayMetrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT) / displayMetrics.densityDpi;
        int spanCount = widthDp > 820 ? 2 : 1;
        ConcurrentSessionsAdapter concurrentSessionsAdapter = new ConcurrentSessionsAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.activeSessionsRecyclerView.getContext(), spanCount);
        this.activeSessionsRecyclerView.setLayoutManager(gridLayoutManager);
        this.activeSessionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.activeSessionsRecyclerView.setAdapter(concurrentSessionsAdapter);
        // The description shows the number of sessions parsed.
        this.descriptionLabel.setText(String.format(getResources().getString(R.string.concurrent_session_discription_message), getSessionsList().size()));
    }

    public List<Sessions> getSessionsList() {
        return this.sessionsList;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        fetchActiveSessionsDetails();
        super.onCreate(bundle);
        setContentView(R.layout.activity_concurrent_session);
        this.activeSessionsRecyclerView = findViewById(R.id.active_session_list);
        this.closeButton = findViewById(R.id.concurrent_sessions_close_button);
        this.closeButton.setOnClickListener(view -> onCloseClicked(view));
        this.continueButton = findViewById(R.id.concurrent_sessions_continue_button);
        this.continueButton.setOnClickListener(view -> onContinueClicked(view));
        this.descriptionLabel = findViewById(R.id.concurrent_sessions_description);
    }

    /**
     * Logs off and opens the startup screen in a cleared task, which also removes this screen.
     */
    private void onCloseClicked(View view) {
        AWContainerApp.mSessionController.doLogoff();
        Intent intent = new Intent(this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The screen finishes before the callback runs.
     */
    private void onContinueClicked(View view) {
        finish();
        if (mConcurrentTaskCallback != null) {
            mConcurrentTaskCallback.onContinue();
        }
    }
}
