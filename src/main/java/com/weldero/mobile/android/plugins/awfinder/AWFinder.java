package com.weldero.mobile.android.plugins.awfinder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.helpers.CommonAccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin class which allows the ability to call a filepath of
 * a mobile device to open inside a viewer. Functions are also supplied to
 * share a file, list a directory, read a file as Base64 data and open a
 * file in the app's own viewer.
 * 
 * Actions: "open", "openDirect", "share", "list", "filePathToData" and
 * "quickLook". The first argument is always the path.
 * 
 */
public class AWFinder extends CordovaPlugin {
	private final static String TAG = AWFinder.class.getSimpleName();
	
	private Activity mActivity;
	
	private HttpDownloadTask mDownloadTask;
	
	private String mAppName;
	
    /**
     * DownloadCallback interface. Used to notify the caller when a file has been downloaded.
     */
	private interface DownloadCallback {
		public void onDownloadFinished(boolean success);
	}
	
	/**
	 * Calls back into Cordova with either a success or error call.
	 * 
	 * @param context CallbackContext
	 * @param success boolean
	 * @param message String
	 */
	private void callbackResult(CallbackContext context, boolean success, String message) {
		if (success) {
			context.success(message);
		}
		else {
			context.error(message);
		}
	}
	
	/**
     * Method for urldecoding strings.
     * @param str the url encoded string to decode.
     * @return returns an url decoded string.
     */
    private String decode(String str) {
        if (str == null) {
        	return "";
        }
        try {
			return URLDecoder.decode(str,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.d("AWSecureStorage", e.getMessage());
			return "";
		}
        
    }
	
    /**
	 * Downloads a file from a given URL and places it at the given local path on the device.
	 * 
	 * @param url The URL to download
	 * @param localFilePath The local file path that the downloaded file will be placed
	 * @param headers The request headers, to which the session's standard headers are added
	 * @param callback The callback to run when the download has finished
	 */
	private void downloadFile(String url, String localFilePath, JSONObject headers, final DownloadCallback callback) {
		final File file = new File(localFilePath);
		
		AWContainerApp.mSessionController.addStandardHeaders(headers);
		mDownloadTask = new HttpDownloadTask(url, file, headers);
		mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
			@Override
			public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
				callback.onDownloadFinished(result.success);
			}
		});
		
		mDownloadTask.executeTask(url, localFilePath, AWContainerApp.mSessionController.getOtagToken(), null);
	}
	
	private String filenameWithoutExtenion(String filepath) {
		
		String filename = filepath;
		
        int pos = filepath.lastIndexOf(".");
        if (pos != -1)
        	filename = filepath.substring(0,pos);
        
        return filename;
	}
	
	
	/**
	 * Returns the directory listing of files, folders as can be found under the
	 * specified path.
	 * 
	 * The returned JSON object has the following structure:
	 * 
	 * [
	 *    {
	 *    	"filename"
	 *    	"filesize"
	 *      "lastmodified"
	 *      "type"  // "folder", "file"
	 *    }
	 *    ...
	 * ]
	 * 
	 * @param  path  String
	 * @return JSONArray of JSONObjects
	 */
	private JSONArray getDirectoryListing(String path) {
		JSONArray obj = null;
		
		if (null != path) {

			String destDir = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);

			String destName;
			if (path.startsWith("/")) {
				destName = destDir + path;
			} else {
				destName = destDir + "/" + path;
			}

			File file = new File(destName);
			
		    try {
		    	obj = new JSONArray();
		    	
				if (file.isDirectory()) {
					File[] fileList = file.listFiles();
					if (fileList == null) {
						return null;
					}
					
					for (File f : fileList) {
						JSONObject entry = new JSONObject();
						
						entry.put("filename", f.getName());
						entry.put("filesize", f.length());
						entry.put("lastmodified", f.lastModified());
						entry.put("type", f.isDirectory() ? "folder" : "file");
						
						obj.put(entry);
		            }				
				} else {
					JSONObject entry = new JSONObject();
					
					entry.put("filename", file.getName());
					entry.put("filesize", file.length());
					entry.put("lastmodified", file.lastModified());
					entry.put("type", "file");
					
					obj.put(entry);
				}
			} catch (JSONException e) {
				DebugLog.d(TAG, "listing directory", e);
			}			
		}
		
		return obj;
	}

	
	/**
	 * Returns the filename from a path
	 * 
	 * @param filepath
	 * @return filename excluding path
	 */
	private String getFilenameFromPath(String filepath) {
		File file = new File(filepath);
		return file.getName();
	}
	
	
	/**
	 * Opens a file by sending a VIEW intent. We open the corresponding file
	 * viewer set up for the user or, if none, put up a dialog.
	 * @param   filepath  String
	 */ 
	private boolean openFileInViewer(String filepath) {
		return openFileWithAction(Intent.ACTION_VIEW, filepath);
	}
	
	/**
	 * Opens a file by sending a VIEW or SEND intent. We open either the 
	 * corresponding file viewer for VIEW set up for the user or in the
	 * case of SEND we present a sharing options intent.
	 * In the case of an error we put up a dialog.
	 * @param   action String Desired action  VIEW or SEND
	 * @param   filepath  String Path to file.  
	 */ 
	private boolean openFileWithAction(String action, String filepath) {
		String docsLoc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
		String appsLoc = AWContainerApp.mFileManager.getAppDataFolderPath(mAppName);
		String theFilepath; 
		
		if (filepath.contains(appsLoc) || filepath.contains(docsLoc)) {
			theFilepath = filepath;
		} else {
			theFilepath = appsLoc + "/" + filepath;
		}
		
		if (theFilepath.startsWith("file:///")) {
			theFilepath = theFilepath.replace("file://", "");
		}
		
		File file = new File(decode(theFilepath));
		
		if (!file.exists() || !file.canRead()) {
			return false;
		}
		
		Uri uri = FileProvider.getUriForFile(mActivity, AWContainerApp.appConfig.getApplicationId() + ".fileprovider", file);
		
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimetype = extensionToMimeType(fileExtension);
		final Intent i;
		
		if (Intent.ACTION_SEND.equals(action)) {
			i = new Intent(Intent.ACTION_SEND);
			i.setType(mimetype);
			i.putExtra(Intent.EXTRA_STREAM, uri);	
		} else {
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.setDataAndType(uri, mimetype);
		}
		
		mActivity.getPackageManager();
		
		try {
			if (Intent.ACTION_SEND.equals(action)) {
				Resources resources = mActivity.getResources();			
				mActivity.startActivity(Intent.createChooser(i, resources.getString(R.string.finder_share_file)));
			} else {
				mActivity.startActivity(i);
			}
			return true;
		} catch (Exception e) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Resources r = mActivity.getResources();
			
					if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
						ModalAppWebviewActivity webViewActivity = (ModalAppWebviewActivity) mActivity;
						webViewActivity.postErrorDialog(r.getString(R.string.no_app_to_view_document_body),
							   						    r.getString(R.string.no_app_to_view_document_ok_button),
							   						    r.getString(R.string.no_app_to_view_document_title));
					} else {
						AppViewActivity appViewActivity = (AppViewActivity) mActivity;
						appViewActivity.postErrorDialog(r.getString(R.string.no_app_to_view_document_body),
							   						    r.getString(R.string.no_app_to_view_document_ok_button),
							   						    r.getString(R.string.no_app_to_view_document_title));
					}
				}
			});
		}
		
		return false;
	}

	/**
	 * Opens a file by sending PDF files to the PDF viewer activity or all other files to
	 * the operating systems standard viewer.
	 *      
	 */ 
	private void openQuickLookView(Activity activity, String filepath) {
		
		if (filepath.toLowerCase().endsWith(".pdf")) {
	        Intent i = new Intent(activity, PdfViewerActivity.class);
	        i.putExtra("document_filename", filepath);
	        activity.startActivityForResult(i, 0);		
		} else {
			openFileInViewer(filepath);
		}
	}
	
	
	/**
	 * 
	 * @param activity (: Activity) - the activity used to open the file
	 * 
	 * @param callbackContext (: CallbackContext) - receives the result
	 * 
	 * @param args (: JSONArray) - an array containing filename (required), headers (optional), is_shared_file (optional)
	 * 
	 * @param appName (: String) - the app whose storage location is used
	 * 
	 * @return (: boolean) returns false if the arguments could not be read, otherwise true
	 */
	private boolean quickLook (final Activity activity, final CallbackContext callbackContext, JSONArray args, final String appName) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			callbackResult(callbackContext, false, "Feature requires Android 5 or above");
			return true;
		}

		try {
			final String filepath		= args.getString(0);
			JSONObject   headers		= null;
			boolean      isSharedFile	= false;
			
			if (args.length() > 1) {
				JSONObject postHeaders = args.optJSONObject(1);
				if (postHeaders != null) {
					headers = postHeaders.optJSONObject("headers");
				}
			}
			
			if (headers == null) {
				headers = new JSONObject();
			}
			
			if (args.length() > 2) {
				isSharedFile = args.getBoolean(2);
			}
			
			final String dest;
			if (isSharedFile) {
				dest = CommonAccess.getSharedAccessLocation();
			} else {
				dest = CommonAccess.getFileStorageLocationForApp(appName);
			}
			
			if (filepath.toLowerCase().startsWith("http")) {
				final String localFilePath = dest + "/" + getFilenameFromPath(filepath);
				downloadFile(filepath, localFilePath, headers, new DownloadCallback() {
					@Override
					public void onDownloadFinished(boolean success) {
						if (success) {
							openQuickLookView(activity, localFilePath);
							callbackResult(callbackContext, true, "File opened");
						} else {
							callbackResult(callbackContext, false, "Could not download file");
						}
					}
				});	
			} else {
				openQuickLookView(activity, dest + "/" + filepath);
				callbackResult(callbackContext, true, "File opened");
			}			
			
			return true;
			
		} catch (JSONException e) {
			DebugLog.d(TAG, e.getLocalizedMessage());
			callbackResult(callbackContext, false, e.getLocalizedMessage());
			return false;
		}
		
	}
	
	/**
     * Share the file with known sharing intents.
     * @param   path  String.
     */
    private boolean shareFile(String path) {
        return openFileWithAction(Intent.ACTION_SEND,path);
    }
    
	/**
	 * Takes the callbacks and an argument string of the form:
	 * 
	 *     [ "<path>"]
	 *     
	 * and routes the call to the appropriate handler.
	 *      
	 */ 
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callback)
			throws JSONException {
		
		mActivity = cordova.getActivity();
		
		if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
			ModalAppWebviewActivity webViewActivity = (ModalAppWebviewActivity) mActivity;
			mAppName = webViewActivity.getAppName();
		} else {
			AppViewActivity appViewActivity = (AppViewActivity) mActivity;
			mAppName = appViewActivity.getAppName();
		}
		
		final String path = args.getString(0);
		String otherPath = null;
		if (args.length() > 1) {
			otherPath = args.getString(1);
		}
		final String otherPathO = otherPath;

		if ("open".equals(action)) {

			//
			// "open", path
			//
			if (null != path) {
				
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						String thePath = path;
						if (null != otherPathO) {
							if (!path.endsWith("/")) {
								thePath += "/";
							}
							thePath += otherPathO;
						}
						
						if (openFileInViewer(thePath)) {
							callback.success();
						}
						else {
							callback.error("File viewer error: no viewer found.");
						}
					}
				});

			} else {
				callback.error("File viewer error: incomplete path.");
			}
			
			return true;
		} else if ("openDirect".equals(action)) {	
			//
			// "openDirect", path
			//
			if (null != path) {
				
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						if (openFileInViewer(path)) {
							callback.success();
						} else {
							callback.error("File viewer error: no viewer found.");
						}
					}
				});

			} else {
				callback.error("File viewer error: no path specified.");
			}
			
			return true;
		} else if ("share".equals(action)) {	
			//
			// "share", path
			//
			if (null != path) {
				
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						if (shareFile(path)) {
							callback.success();
						} else {
							callback.error("File share error");
						}
					}
				});

			} else {
				callback.error("File share error: no path specified.");
			}
			
			return true;
		} else if ("list".equals(action)) {	
			
			//
			// "list", path
			//
			if (null != path) {
				
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						JSONArray obj = getDirectoryListing(path);
						
						if (null != obj) {
							callback.success(obj);
						} else {
							callback.error("Directory listing error.");
						}
					}
				});

			} else {
				callback.error("Directory listing error: no path specified.");
			}
			
			return true;
		}else if ("filePathToData".equals(action)) {	
			//
			// "filePathToData", path
			//
			if (null != path) {
				
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						// Decode path.
						String decodedPath="";
				    	try {
	                        decodedPath = URLDecoder.decode(path,"UTF-8");
	                        
	                    } catch (UnsupportedEncodingException e) {
	                        DebugLog.d(TAG, e.getLocalizedMessage());
	                    }
				    	// Do an internal check to see if the filename has the content:// in it.
				    	// If so extract the fileName from that.
				    	// The file must lie in the folder that the path points into: the document
				    	// provider's root, or the app's data folder.
				    	String fileName;
				    	File folder;
						if (decodedPath.contains("content://")) {
							// Get id at the end of the path.
							String cleanPath = decodedPath.replace("content://", "");
							
							String[] parts = cleanPath.split(":");
							if (parts.length < 2) {
								callback.error("File to Base64 failed. Unable to read file.");
								return;
							}
							String id = parts[1];
							
							fileName = AWContainerApp.Application.getFilesDir().toString() + "/" + FileManager.getDocProviderRoot() + "/" + id;
							folder = new File(AWContainerApp.Application.getFilesDir(), FileManager.getDocProviderRoot());
						} else {
							fileName = decodedPath;
							folder = AWContainerApp.mFileManager.getAppDataFolder(mAppName);
						}
				    	
						File file = new File(fileName);
						if (file.exists() && file.canRead() && FileController.isWithin(folder, file)) {
							int size = (int) file.length();
					        byte[] bytes = new byte[size];
					        BufferedInputStream buf = null;
					        try {
					            buf = new BufferedInputStream(new FileInputStream(file));
					            buf.read(bytes, 0, bytes.length);
					            buf.close();
					            byte[] base64 = Base64.encode(bytes, Base64.NO_WRAP);
					            String b64String = new String(base64);

					            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
					            String filename = filenameWithoutExtenion(file.getName());
					            
					            String mimetype = null;
					            
					            if (null != extension) {
					            	mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					            }
					            
					            try {
						    		JSONObject obj = new JSONObject();
						    		obj.put("filename", filename);
						    		obj.put("extension", extension);
						    		obj.put("mimetype", mimetype);
						    		obj.put("filesize", size);
						    		obj.put("data", b64String);

						            callback.success(obj);
					    		} catch (JSONException je) {
									callback.error("Could not create file object : " +  je.getLocalizedMessage());
					    		};
					        } catch (FileNotFoundException fe) {
					        	DebugLog.e(TAG, fe.getLocalizedMessage());
					    		callback.error("File to Base64 failed : " + fe.getLocalizedMessage());
					        } catch (IOException ioe) {
					        	DebugLog.e(TAG, ioe.getLocalizedMessage());
					    		callback.error("File to Base64  failed : " + ioe.getLocalizedMessage());
					        } finally {
					            try {
					                if (buf != null) buf.close();
					            } catch (IOException ioe) {
					            	DebugLog.e(TAG, ioe.getLocalizedMessage());
					            }
					        }					
						} else {
				    		callback.error("File to Base64 failed. Unable to read file.");
						}
					}
				});

			} else {
				callback.error("File to Base64 Failed: no path specified.");
			}
			
			return true;
		}else if ("quickLook".equals(action)) {			
			
			if (null != path) {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
			    		quickLook(mActivity, callback, args, mAppName);
					}
				});
				
			} else {
				callback.error("File viewer error: no path specified.");
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Converts a file extension to a mime type.
	 * "msg" maps to "application/vnd.ms-outlook" if the system does not know it;
	 * other unrecognised extensions return null.
	 * @param ext
	 * 		  file extension e.g. "txt"
	 * @return
	 * 		  mime type e.g. "text/plain"
	 */
	public String extensionToMimeType(String ext) {
		
		// getMimeTypeFromExtension requires its parameter to be all lower
		// case; for an extension such as "Jpeg" it would return null.
		String lowerStr = ext.toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerStr);
		
		if (mimeType == null && "msg".equals(ext.toLowerCase())) {
			mimeType = "application/vnd.ms-outlook";
		}
		
		return mimeType;
	}
}
