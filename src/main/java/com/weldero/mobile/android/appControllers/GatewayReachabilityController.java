/*
 * Probes the gateway server and flags the session as able to reach it. searchForGateway stops the
 * session's reachability timer and sends an asynchronous GET to the server's login URL endpoint.
 * Its completion callback sets setCanSeeGateway(true) when a response arrives.
 * testGatewayReachability starts the timer, but only for an online sign-in. Timer and reachability
 * state live in the shared SessionController held by AWContainerApp.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

public class GatewayReachabilityController
{
    private static final String TAG = "GatewayReachabilityController";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GatewayReachabilityController mInstance;

    private ServerController mServerController;


    public static GatewayReachabilityController getInstance()
    {
        if (mInstance == null)
        {
            synchronized (GatewayReachabilityController.class)
            {
                if (mInstance == null)
                {
                    mInstance = new GatewayReachabilityController();
                }
            }
        }

        return mInstance;
    }

    /**
     * Public, so callers can also build instances beside the shared one; each gets its own
     * ServerController.
     */
    public GatewayReachabilityController()
    {
        mServerController = new ServerController();
    }

    /**
     * Read on every call rather than stored, so the session controller current at that moment is
     * used.
     */
    private SessionController sessionController()
    {
        return AWContainerApp.mSessionController;
    }

    // Stops the gateway reachability timer.
    public void invalidate()
    {
        sessionController().stopGatewayReachabilityTimer();
    }

    // Requests the login URL; any response marks the gateway as reachable.
    public void searchForGateway()
    {
        // Stops the timer before the probe goes out.
        invalidate();

        try
        {
            String[] path;

            String server = this.mServerController.getServer();
            path = new String[] {server,  "/v3/admin/auth/loginurl"};

            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback()
            {
                @Override
                public void OnComplete(HttpRequestResult result)
                {
                    int responseCode = result.getResponseCode();
                    // -1 means no response arrived; any HTTP status, even an error code, counts as
                    // reachable, and nothing here sets the flag back to false.
                    if (responseCode != -1)
                    {
                        sessionController().setCanSeeGateway(true);
                    }
                }
            });

            // Joined with an empty separator, so a server value S gives S/v3/admin/auth/loginurl.
            task.execute(new String[]{TextUtils.join("", path), "GET", "", "", "", "", "true"});
        }
        catch (Exception ex)
        {
            // Failures while building or starting the request are only logged and leave the flag
            // unchanged.
            DebugLog.d(TAG, "GetLoginUrl", ex);
        }
    }

    // Starts the reachability timer when signed in online.
    public void testGatewayReachability()
    {
        if(!sessionController().isSignedInOnline())
            return;

        sessionController().startGatewayReachabilityTimer();
    }
}
