/*
 * Extends the Unity player activity with public methods that each take one string argument and
 * report results through UnitySendMessage rather than return values. The methods cover keyboard
 * height, status bar height, image picking and camera capture, listing gallery files, vibration
 * and GCM registration. The gallery and camera requests finish later in onActivityResult, which
 * tells them apart by request code. The camera result depends on mPhotoName having been set by
 * OpenCamera.
 */
package com.dortabex.liveball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
	Activity		mActivity;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	final int		SELECT_FILE = 1;
	final int		TAKE_CAMERA = 2;
	/**
	 * The file name under the external storage root. OpenCamera writes it, and onActivityResult
	 * searches for it.
	 */
	String			mPhotoName;

	/**
	 * Used only when no registration id is stored yet.
	 */
	final String 	mSenderId = "YOUR_GCM_SENDER_ID";
	final String 	mAppId = "YOUR_APP_ID";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("tuby", "onCreate");
		// For Keyboard Height
		final View activityRootView = getWindow().getDecorView().getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout()
			{
				Rect r = new Rect();
		    	activityRootView.getWindowVisibleDisplayFrame(r);
		    	// For example, a 1920 px root with a 1100 px visible frame gives 820. At density 3
		    	// the threshold is 300, so 820 is sent.
		    	int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		        			
		    	// IF height diff is more than 100dp then its a keyboard; the status bar alone is less
		       	if (heightDiff > 100 * getResources().getDisplayMetrics().density)
		       	{
		       		// Sent on every layout pass while the difference is that large, so Unity may
		       		// receive the same height repeatedly.
		       		UnityPlayer.UnitySendMessage("AndroidManager", "SetKeyboardHeight", String.valueOf(heightDiff));
		       	}
		    }
		});
	}

	public void GetHeightStatusBar(String strTmp)
	{
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimen, and then "0" is sent.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		UnityPlayer.UnitySendMessage("AndroidMgr", "GotHeightStatusBar", result+"");
	}

	public void CallActiveWindowSize(String strTmp)
	{
	}

	/**
	 * The picked image comes back under SELECT_FILE and is turned into a file path by getPath.
	 */
	public void OpenGallery(String strTmp)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(Intent.createChooser(intent, "사진을 선택해주세요."), SELECT_FILE);
	}

	/**
	 * The camera app is asked to write the photo straight to external storage under the given
	 * name.
	 */
	public void OpenCamera(String strName)
	{
		mPhotoName = strName;
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(Environment.getExternalStorageDirectory(), mPhotoName);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(cameraIntent, TAKE_CAMERA);
	}

	public void GetGalleryImages(String strTmp)
	{
		// The object maps the keys "0", "1", ... to image file paths taken from the DATA column.
		JSONObject jObject = new JSONObject();
		String[] proj = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE};
        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		// External and internal image stores are merged into one object; moveToFirst guards
		// against empty cursors, which are closed here.
		if(imageCursor != null && imageCursor.moveToFirst()){
			SetJsonForImages(imageCursor, jObject);
		}
		else if(imageCursor != null) { imageCursor.close(); }

		imageCursor = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, proj, null, null, null);
		if(imageCursor != null && imageCursor.moveToFirst()){
			SetJsonForImages(imageCursor, jObject);
		}
		else if(imageCursor != null) { imageCursor.close(); }

		UnityPlayer.UnitySendMessage("AndroidManager", "SetGalleryImages", jObject.toString());
	}

	/**
	 * The caller must have already moved the cursor to its first row, and this method closes the
	 * cursor. Numbering starts at jObject.length(), so if the external pass adds keys 0 to 2, the
	 * internal pass starts at 3. Rows with a null display name are skipped without using up an
	 * index. The id, name and size are read, but only the path is stored.
	 */
	void SetJsonForImages(Cursor imageCursor, JSONObject jObject)
	{
		int idx = jObject.length();
        int thumbsIDCol = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
        int thumbsDataCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int displayNameCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
        int sizeColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
        do
        {
            String thumbsID		= imageCursor.getString(thumbsIDCol);
            String thumbsData	= imageCursor.getString(thumbsDataCol);
            String displayName	= imageCursor.getString(displayNameCol);
            String fSize		= imageCursor.getString(sizeColumnIndex);
            if(displayName != null)
            {
            	try
            	{
            		// Keys are consecutive indexes going on after those already in the object, so the
            		// internal pass follows the external one.
            		jObject.put((idx++) + "", thumbsData	);
            	}
            	catch (JSONException e) { e.printStackTrace(); }
            }
        }while(imageCursor.moveToNext());
        imageCursor.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			if(requestCode == TAKE_CAMERA)
			{
				// If no entry matches mPhotoName, f stays the storage directory itself, and that
				// directory's path is sent.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : f.listFiles())
				{
					if (temp.getName().equals(mPhotoName))
					{
						f = temp;
						break;
					}
				}
		        UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", f.getAbsolutePath());
			}
			else if(requestCode == SELECT_FILE)
			{
				// The content Uri from the picker is resolved to a filesystem path before it is
				// handed to Unity.
				Uri			selectedImageUri	= data.getData();
				String		path				= getPath(selectedImageUri, this);
				UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", path);
			}
		}
	}

	/**
	 * Queries only the DATA column and returns its value from the first row of the result.
	 */
	String getPath(Uri uri, Activity activity)
	{
        String[]	projection	= {MediaStore.MediaColumns.DATA};
        Cursor		cursor		= activity.getContentResolver().query(uri, projection, null, null, null);
        
        int column_index	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

	public void ViberateDevice(String strTime)
	{
		// The string is read as milliseconds. A non-numeric value throws NumberFormatException.
		long lTime = Long.parseLong(strTime);
		Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(lTime);
	}
	
	public void RegisterGCM(String strTmp)
	{
		Log.i("tuby", "Start GCM");
		// checkDevice throws on a device without GCM support, and Unity is then told through
		// ErrorReceived.
		try{	GCMRegistrar.checkDevice(this);	}
		catch(Exception e)
		{
			Log.e("tuby", "This device can't use GCM");
			UnityPlayer.UnitySendMessage("AndroidMgr", "ErrorReceived", "GCM사용불가 단말기입니다.");
			return;
		}

		String regId = GCMRegistrar.getRegistrationId(this);
		Log.i("tuby", "Pre Registration Id: " + regId);
		
		// An empty or missing id starts asynchronous registration. The new id reaches Unity later
		// through GCMIntentService.onRegistered, and a stored id is sent at once.
		if(regId == null || regId.length() < 1)
		{
			GCMRegistrar.register(this,  new String[]{mSenderId});
		}
		else { UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", regId); }
	}
}
