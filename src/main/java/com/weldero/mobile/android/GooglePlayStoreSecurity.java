package com.weldero.mobile.android;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Updates the security provider through Google Play services, to protect against SSL exploits.
 * A failure is only counted in the SyncResult: the app starts either way.
 */
public class GooglePlayStoreSecurity extends AbstractThreadedSyncAdapter
{
	private static final String TAG = "GooglePlayStoreSecurity";

	public GooglePlayStoreSecurity(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult)
	{
		try
		{
			ProviderInstaller.installIfNeeded(getContext());
		}
		catch (GooglePlayServicesRepairableException e)
		{
			// Play services is out of date or disabled: a later attempt may succeed.
			DebugLog.e(TAG, "installIfNeeded", e);
			syncResult.stats.numIoExceptions++;
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			// Play services is missing: the provider cannot be updated.
			DebugLog.e(TAG, "installIfNeeded", e);
			syncResult.stats.numAuthExceptions++;
		}
	}
}
