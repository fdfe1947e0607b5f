package com.weldero.mobile.android.plugins.awfilechooser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple file chooser plugin that launches the native file picker and
 * hands the chosen file to the FileTransfer plugin for upload.
 * 
 * The first argument is the URL to which the uploaded file should be sent.
 *
 */

public class AWFileChooser extends CordovaPlugin {
	private final static String TAG = AWFileChooser.class.getSimpleName(); 
	private static int mReqCounter;
	
	// Request code used for the file chooser activity.
    private final static int PICK_FILE_REQUEST = 1;

    private Activity mActivity;
    private CallbackContext mCallbackContext;
    private PluginManager mPluginManager;
    
    JSONArray mArgs;

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		Intent chooserIntent = Intent.createChooser(intent, mActivity.getResources().getString(R.string.file_chooser_label));
		
		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity webViewActivity = (ModalAppWebviewActivity) mActivity;
			webViewActivity.startActivityForResult(this, chooserIntent, PICK_FILE_REQUEST);
		} else {
			AppViewActivity appViewActivity = (AppViewActivity) mActivity;
			appViewActivity.startActivityForResult(this, chooserIntent, PICK_FILE_REQUEST);
		}

		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		mCallbackContext.sendPluginResult(r);
    }

	/**
	 * Creates an arguments string suitable for the native part of the File
	 * Transfer plugin.
	 * @param args JSONArray
	 * @param filePath String
	 * @param uri Uri
	 * @return String
	 */
    private String createUploadArgStr(JSONArray args, String filePath, Uri uri) {
    	JSONArray trans = new JSONArray();
    	
    	String mime = getMimeType(mActivity, uri);

    	// Build up a JSONArray of 11 entries for the file transfer plugin;
    	// entries not set here are null.
    	for (int i = 0; i <= 10; i++) {
    		String str = i == 0 ? filePath :   // filePath
    	                 i == 1 ? args.optString(0, "null") :   // upload url
    	                 i == 2 ? null :
    	                 i == 3 ? filePath.substring(filePath.lastIndexOf("/") + 1) :   // file name
    	                 i == 4 ? mime :
    	                 i == 5 ? null :
    	                 i == 6 ? "false" :
    	                 i == 7 ? null :
    	                 i == 8 ? null :
    	                 i == 9 ? String.valueOf(mReqCounter++) :   // request id
    	                 i == 10? null :
    	                 null;
    		trans.put(str);
    	}
    	
    	return trans.toString();
    }

    
    /*
     * Returns the MIME type for the URI, from the file extension: derived from the content
     * type for content URIs, otherwise from the file path.
     */
	private String getMimeType(Context context, Uri uri) {
		final String extension;

		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			final MimeTypeMap mime = MimeTypeMap.getSingleton();
			extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
		} else {
			File file = new File(uri.getPath());
			Uri fileUri = Uri.fromFile(file);
			extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
		}

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	
	/**
	 * Gets the actual file path from a content Uri.
	 * 
	 * @param uri  Uri
	 * @return String
	 */
    private String getPathFromUri(Uri uri) {
    	// cordova-plugin-filepath's action resolveNativePath answers "file://<path>", or an error
    	final String[] path = {null};
    	try {
    		mPluginManager.getPlugin("FilePath").execute("resolveNativePath", new JSONArray().put(uri.toString()),
    				new CallbackContext(mCallbackContext.getCallbackId(), webView) {
    			@Override
    			public void sendPluginResult(PluginResult result) {
    				if (result.getStatus() == PluginResult.Status.OK.ordinal()) path[0] = Uri.parse(result.getStrMessage()).getPath();
    			}
    		});
    	} catch (JSONException e) {
    		DebugLog.d(TAG, e.getLocalizedMessage());
    	}
    	return path[0];
	}
    
	/**
	 * Resolves the file path of the chosen file and passes it to the
	 * FileTransfer plugin's upload action.
	 * 
	 * @param uri  Uri
	 */
	private void uploadTheFile(Uri uri) {
		if ((null == uri) || (null == mArgs)) {
			return;
		}
		
		String filePath = getPathFromUri(uri);
		
		if (null != filePath) {
			String args = createUploadArgStr(mArgs, filePath, uri);
			mPluginManager.exec("FileTransfer", "upload", mCallbackContext.getCallbackId(), args);
		} else {
			mCallbackContext.error("Invalid file path.");
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		mActivity = cordova.getActivity();
		
		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity webViewActivity = (ModalAppWebviewActivity) mActivity;
			mPluginManager = webViewActivity.getPluginManager();
		} else {
			AppViewActivity appViewActivity = (AppViewActivity) mActivity;
			mPluginManager = appViewActivity.getPluginManager();
		}
		
		if ("open".equals(action)) {
			mCallbackContext = callbackContext;
			mArgs = args;
			
			chooseFile();
			return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == PICK_FILE_REQUEST) {
			// Without a callback context there is nobody to report to.
			CallbackContext callbackContext = mCallbackContext;
			if (null == callbackContext) {
				return;
			}
			
			if (resultCode == Activity.RESULT_OK) {
		        // Get the Uri of the selected file
				Uri uri = intent.getData();
		        if (null != uri) {
		        	DebugLog.d(TAG, "Uploading file: " + uri.toString());
		        	uploadTheFile(uri);
		        } else {
		        	mCallbackContext.error("No valid file chosen.");
		        }
		    } else if (resultCode == Activity.RESULT_CANCELED) {
		    	PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
				mCallbackContext.sendPluginResult(result);
		    } else {
		    	mCallbackContext.error("Unspecified error: " + String.valueOf(resultCode));	
		    }	
		}
	}
	
	
}
