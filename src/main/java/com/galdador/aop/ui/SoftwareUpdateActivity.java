/*
 * Shows the app updates available for one calling app, or for a list of apps passed in an intent,
 * and lets the user pick one to install. onStart shows a waiting dialog and initializes the client
 * SDK. The SDK callback starts UpdateInitiateThread, which reports the core version; its
 * INIT_COMPLETED message makes the handler start either InstallationThread (install-list mode) or
 * UpdateCheckThread. Worker threads fill the shared mUpdateItemList and then post a result
 * message; the handler dismisses the dialog and switches between the list and the no-updates text.
 * The install button opens a market page, or, after a free-space check, SoftwareLicenseActivity
 * for a result, and an OK result finishes this activity; onStop de-initializes the SDK and drops
 * pending messages.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.ClearfiAppInfo;
import com.galdador.aop.util.UpdateItem;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity checks for software updates through the CCDI client and starts their installation.
 * UpdateInitiateThread, UpdateCheckThread and InstallationThread each contain the client's CCDI API calls.
 *
 */

public class SoftwareUpdateActivity extends Activity 
{
	private static final String LOG_TAG = "SoftwareUpdateActivity";

	// constants for indicating the view of content
	private static final int CONTENT_VIEW_LIST = 21;
	private static final int CONTENT_VIEW_EULA = 22;
	/**
	 * CONTENT_VIEW_UPDATE is assigned only by the left button in the EULA state; neither click
	 * listener has a case for it, so both log the undefined-state error while it is set.
	 */
	private static final int CONTENT_VIEW_UPDATE = 23;

	private static final int REQUEST_CODE_UPDATE=1; // 1 would be used when starting SoftwareLicenseActivity at SW Update activity

	/**
	 * Comes from the intent extra, or from getTitleIdByPackage when that extra is absent; it is
	 * passed to CcdiClient and forwarded to SoftwareLicenseActivity.
	 */
	private String mTitleId;
	
	// forces installation from the server instead of Google Play
	private boolean mCheckUpdateIsQA = false;

	/**
	 * Set from the "IsInfraDownload" output field in InstallationThread; together with
	 * mCheckUpdateIsQA and debug mode it makes the install button use the license-activity flow
	 * instead of the market link.
	 */
	private boolean mIsInfraDownload = false;
	/**
	 * Overwritten by UpdateInitiateThread; when true, the core version is read from the installed
	 * package and UpdateCheckThread also checks the core package.
	 */
	private boolean mUsePortal = true;
	
	// message from each individual worker threads to the handler
	private static final int MESSAGE_UPDATE_INIT_COMPLETED = 11;
	private static final int MESSAGE_UPDATE_CHECK_COMPLETED = 12;
	private static final int MESSAGE_UPDATE_CHECK_FAILED = 13;
	private static final int MESSAGE_UPDATE_SSL_ERROR = 14;
	
	/**
	 * Default result of checkPackage when a failure carries no error code of its own; 0 is the
	 * success code that every client return value is compared against.
	 */
	private static final int CCDI_FAILURE = -1;
	private static final int CCDI_SUCCESS = 0;
	
	// Handler which is able to receive message from each threads
	private Handler mHandler = new Handler()
	{
		@Override
	    public void handleMessage( Message msg )
	    {
	        super.handleMessage( msg );
	        // Worker threads only post message codes here; the handler is created with the
	        // no-argument constructor while the activity is constructed, so these cases run on
	        // that thread's looper, which is why all view changes happen here.
	        switch( msg.what )
	        {
	        case MESSAGE_UPDATE_INIT_COMPLETED:
	        	if( true == mIsInit )
	        	{
	        		// The list marker in mFromWhichApp selects InstallationThread, and any other
	        		// caller selects UpdateCheckThread. The null checks stop a repeated message
	        		// from starting a second worker; each worker clears its own field when done,
	        		// so a later start can create a new one.
	        		if( ( mFromWhichApp != null )
	        			&& ( SoftwareUpdateActivity.this != null )
	        			&& ( SoftwareUpdateActivity.this.isFinishing() == false ) )
					{
						if( mFromWhichApp.equals( FROM_APP_LIST ) )
						{
							if (mInstallThread == null)
							{
								mInstallThread = new InstallationThread();
								mInstallThread.start();
							}
						}
						else
						{
							if( mCheckThread == null )
							{
								mCheckThread = new UpdateCheckThread();
								mCheckThread.start();
							}
						}
					}

	        		// Clearing the reference lets a later initSDK callback start a fresh initiate
	        		// thread.
	        		mInitiateThread = null;
	        	}
	        	else
	        	{
	        		if( ( SoftwareUpdateActivity.this != null )
	                	&& ( SoftwareUpdateActivity.this.isFinishing() == false ) )
					{
		        		if( mCheckDialog != null )
		        		{
		        			mCheckDialog.dismiss();
		        		}
					}
	        	}
	        	
	        	updateInstallButton();
	        	break;

	        case MESSAGE_UPDATE_CHECK_COMPLETED:// this message is issued by UpdateCheckThread and InstallationThread when checking completes.
	        	// Results are applied only while the waiting dialog is showing; if the initSDK
	        	// callback already dismissed it, this message leaves the views unchanged.
	        	if( ( mCheckDialog != null )
	        		&& ( true == mCheckDialog.isShowing() ) )
	        	{
	        		if( ( SoftwareUpdateActivity.this != null )
	                	&& ( SoftwareUpdateActivity.this.isFinishing() == false ) )
	                {
	        			mCheckDialog.dismiss();
	                    if( mUpdateItemList.size() > 0 )
	                    {
	                    	findViewById( R.id.update_no_updates ).setVisibility( View.INVISIBLE );
	                    	findViewById( R.id.update_item_list ).setVisibility( View.VISIBLE );
	                    	// The worker filled mUpdateItemList before posting, so redrawing the
	                    	// rows here shows the new items.
	                    	mListView.invalidateViews();
	                    }
	                    else
	                    {
	                    	findViewById(R.id.update_item_list).setVisibility(View.INVISIBLE);
						
	                    	findViewById(R.id.update_no_updates).setVisibility(View.VISIBLE);
							
	                    }

	              	  updateInstallButton();
	                }
	        	}
	        	break;

	        // The list is hidden and the no-updates text is replaced with a warning, so the user
	        // sees the failure instead of an empty list.
	        case MESSAGE_UPDATE_CHECK_FAILED:
	        	if( ( SoftwareUpdateActivity.this != null )
	            	&& ( SoftwareUpdateActivity.this.isFinishing() == false ) )
				{
	        		mCheckDialog.dismiss();
                	findViewById(R.id.update_item_list).setVisibility(View.INVISIBLE);
					
                	findViewById(R.id.update_no_updates).setVisibility(View.VISIBLE);
					
					TextView tv = (TextView) findViewById(R.id.update_no_updates);
                    tv.setText(R.string.update_warning_msg_4);
				}
	        	break;

	        // Same layout change as a failed check, but the text shows the SSL error string.
	        case MESSAGE_UPDATE_SSL_ERROR:
	        	if( ( SoftwareUpdateActivity.this != null )
	            	&& ( SoftwareUpdateActivity.this.isFinishing() == false ) )
				{
	        		mCheckDialog.dismiss();
	            	findViewById(R.id.update_item_list).setVisibility(View.INVISIBLE);
					
	            	findViewById(R.id.update_no_updates).setVisibility(View.VISIBLE);
					
					TextView tv = (TextView) findViewById(R.id.update_no_updates);
                    tv.setText(R.string.CCD_ERROR_SSL);
				}
	        	break;

	        default:
	        	Log.e( LOG_TAG, "Received unknown handle message." );
	        	break;
	        }
	    }
	};
	
	/**
	 * Called from onStop so that results posted after the activity stopped are not handled; the
	 * worker threads themselves keep running and may still post later.
	 */
	private void removeAllHandleMessages()
    {
    	if( mHandler != null )
		{
    		mHandler.removeMessages( MESSAGE_UPDATE_INIT_COMPLETED );
        	mHandler.removeMessages( MESSAGE_UPDATE_CHECK_COMPLETED );
        	mHandler.removeMessages( MESSAGE_UPDATE_CHECK_FAILED );
        	mHandler.removeMessages( MESSAGE_UPDATE_SSL_ERROR );
		}
    }
	
	/**
	 * Reports the core version to the client. INIT_COMPLETED is posted only when that call
	 * succeeds and after mIsInit is set; any failure posts CHECK_FAILED instead, so no check
	 * thread is started and the waiting dialog is dismissed.
	 */
	private class UpdateInitiateThread extends Thread
	{
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis(); // profiling time
			super.run();
			try
			{
				// In portal mode the installed core package must exist; if it is missing,
				// NameNotFoundException skips straight to the catch, which posts CHECK_FAILED.
				mUsePortal = Utils.isUsePortal(getApplicationContext());
                if (mUsePortal){
                    PackageInfo pi;
                    pi = mPackageManager.getPackageInfo( "com.galdador.ccd" , PackageManager.GET_ACTIVITIES );
                    mAcerCloudVersion = pi.versionName;
                }else{
                    // Outside portal mode a fixed version string is reported instead of one read
                    // from an installed package.
                    mAcerCloudVersion = "3.3.0.2001";
               }
			
				
				int rv;
				
				try {
					// The version is reported under the same GUID that UpdateCheckThread uses for
					// the core package.
					rv = mCcdiClient.swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", mAcerCloudVersion);
				} catch (AcerCloudException e) {
					e.printStackTrace();
					
					// -2 separates an exception from a code returned by the call; both lead to
					// the log line and the failed-check message below.
					rv = -2;
				}

				if (rv == CCDI_SUCCESS) {
					// The flag is set before the message is sent, so the handler sees it as true
					// when INIT_COMPLETED arrives.
					mIsInit = true;
					mHandler.sendEmptyMessage( MESSAGE_UPDATE_INIT_COMPLETED );
				} else {
					Log.e(LOG_TAG, "CCDI FAIL: SWUpdateSetCcdVersion rv = "+rv);
					mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_FAILED );
				}
				
				
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_FAILED );
			}
			long endTime = System.currentTimeMillis(); // profiling time
			// The elapsed time covers the package lookup and the client call together.
			Log.i(LOG_TAG, " [PROFILING] UpdateInitiateThread run time = " + (endTime-startTime) + " ms"); // profiling time
		}

		
	};
	
	/**
	 * Checks each app from the caller's install list and stops at the first client exception. A
	 * null or empty list is logged and reported as a completed check with no items.
	 */
	private class InstallationThread extends Thread
	{
		@Override
		public void run() 
		{
			// An empty or null list still gets an item list, so the handler's size() call works,
			// and a completed check then shows the no-updates text.
			if(( mAppList==null ) || ( mAppList.size()==0 ))
			{
				Log.w( LOG_TAG, "Install list is empty!" );
				if(mUpdateItemList == null)
		        {
					mUpdateItemList = new ArrayList<UpdateItem>();
		        }
				mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_COMPLETED );
				mInstallThread = null;
			}else{
				if(mUpdateItemList == null)
		        {
					mUpdateItemList = new ArrayList<UpdateItem>();
		        }

				// Stays 0 unless an update exception supplies an error code; any other client
				// exception stops the loop but keeps 0, so the items found so far are still shown
				// as a completed check.
				int rv = CCDI_SUCCESS;

				if( mAppList != null )
				{
					for (ClearfiAppInfo appInfo : mAppList) {
						// Null entries in the intent list are skipped without a client call.
						if( appInfo != null )
						{
							String version = appInfo.versionName;
							JSONObject output = new JSONObject();

							try {
								// The call fills output with fields such as LatestAppVersion and
								// AppSize and returns the update bitmask; mClearCache comes from
								// the intent extra.
								long updateMask = mCcdiClient.swUpdateCheckApp(appInfo.appGuid, version, mClearCache, output);

								// Overwritten for each app, so after the loop the flags reflect
								// the last app checked.
								mCheckUpdateIsQA = output.optBoolean("IsQA",false);

								mIsInfraDownload = output.optBoolean("IsInfraDownload", false);

								try {
									boolean isCritical = false;
									boolean isOptional = false;
									// A missing field throws JSONException, which the inner catch
									// handles, so that app adds no item and the loop goes on with
									// the next app.
									String latestAppVersion = output.getString("LatestAppVersion");
									// bit 1: critical app update, bit 0: optional app update
									if(2L == (2L & updateMask)) {
										
										Log.i(LOG_TAG, "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
										isCritical = true;
										isOptional = true;
										
									}else if(1L == (1L & updateMask)) {
										
										Log.e(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
										isOptional = true;
										
									}
									
									if(true == isOptional)
					                {
										UpdateItem item = new UpdateItem();
										item.setCritical(isCritical);	
										item.setGuid(appInfo.appGuid);
										item.setPackageName(appInfo.appPackage);
										item.setProductName(appInfo.appName);
										item.setVersion(latestAppVersion);
										// A missing AppSize throws before add, so no half-filled
										// item is added to the list.
										item.setTotalTransferSize(output.getInt("AppSize"));
					                    // Only the first item added is preselected, so at most one
					                    // item starts checked.
					                    boolean isCheck = (mUpdateItemList.size() == 0);
					                    item.setChecked(isCheck);
				                   		mUpdateItemList.add(item);
					                }
									
								}catch(JSONException e) {
									e.printStackTrace();
								}
								
							}catch(AcerCloudUpdateException e) {
								// Only an update exception carries a code; it ends the loop, and
								// the code then picks the SSL or failed message.
								rv = e.getErrorCode();
								break;
							}catch (AcerCloudException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}

				if (rv == CCDI_SUCCESS) {
					mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_COMPLETED );
				} else {
					// -9610 and -9611 are reported as SSL errors
					if (-9610 == rv ||
							-9611 == rv) {
						mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);
					} else {
						mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
					}
				}

				// Cleared after the message is posted, so the handler cannot start a second
				// install thread while this one is still running.
				mInstallThread = null;
			}
		}
	}
	
	/**
	 * Checks the calling app when it is one of six known packages, then checks the core package in
	 * portal mode or when the core package itself is the caller; the combined result code picks
	 * the message.
	 */
	private class UpdateCheckThread extends Thread
	{
		/**
		 * Returns 0 when the query succeeds, even if no update is found, the code of an update
		 * exception, or -1 for any other failure, such as a package that is not installed, a
		 * missing JSON field or another client exception.
		 */
		private int checkPackage(String packageName, String guid)
		{
			int rv = CCDI_FAILURE;
			try
			{
				// A caller package that is not installed throws NameNotFoundException, and the
				// method returns -1.
				PackageInfo pi = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				String version = pi.versionName;
				JSONObject output=new JSONObject();
				long updateMask = mCcdiClient.swUpdateCheckApp(guid, version, mClearCache, output);

				boolean isCritical = false;
				boolean isOptional = false;
				String latestAppVersion = output.getString("LatestAppVersion");
				// bit 1: critical app update, bit 0: optional app update
				if(2L == (2L & updateMask)) {
					
					Log.i(LOG_TAG, "UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
					isCritical = true;
					isOptional = true;
					
				}else if(1L == (1L & updateMask)) {
					
					Log.i(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
					isOptional = true;
					
				}

				if(true == isOptional)
				{
					UpdateItem item = new UpdateItem();
					item.setCritical(isCritical);
					item.setGuid(guid);	
					item.setPackageName(packageName);	
					// Unlike InstallationThread, the product name and uid come from the installed
					// package rather than from the intent list.
					item.setProductName(pi.applicationInfo.loadLabel(mPackageManager).toString());
					item.setUid(pi.applicationInfo.uid);
					item.setTotalTransferSize(output.getInt("AppSize"));
					item.setVersion(latestAppVersion);
					// An item is checked only if it is the first in the list, so when both the
					// caller and the core package have updates, only the caller's item starts
					// selected.
					boolean isCheck = (mUpdateItemList.size() == 0);
					item.setChecked(isCheck);
					mUpdateItemList.add(item);
				}
				rv = CCDI_SUCCESS;
				
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} catch (AcerCloudUpdateException e) {
				rv = e.getErrorCode();
			} catch (AcerCloudException e) {
				e.printStackTrace();
			}
			return rv;
		}
		@Override
		public void run()
		{
			int rv = CCDI_SUCCESS;
                
			long startTime = System.currentTimeMillis(); // profiling time
			super.run();

			if( mUpdateItemList == null )
            {
                mUpdateItemList = new ArrayList<UpdateItem>();
            }
			
			// An unknown caller matches no branch, so rv stays 0 and only the core package can be
			// checked.
			if(true == mFromWhichApp.equals("com.galdador.c5music"))
			{
				rv = checkPackage( "com.galdador.c5music", "0CA4401A-BAC6-4280-932D-EBDCC89C5BB0" );
			}
			else if(true == mFromWhichApp.equals("com.galdador.c5photo"))
			{
				rv = checkPackage("com.galdador.c5photo", "765C60BE-95A4-46C7-AB56-38104B4D438A"); 
			}
			else if(true == mFromWhichApp.equals("com.galdador.c5video"))
			{
				rv = checkPackage("com.galdador.c5video", "D81B5307-CCFE-404F-BEA5-2D9C7B3894AA");
			}
			else if(true == mFromWhichApp.equals("com.galdador.remotefiles"))
			{
				rv = checkPackage("com.galdador.remotefiles", "88F0D387-5C21-4172-94EC-17A8B8034AE0");
			}
			else if(true == mFromWhichApp.equals("com.ixdeVan"))		
			{
				rv = checkPackage("com.ixdeVan", "74E844FA-2038-48B7-A9A4-61936AF0149D");
			}
			else if(true == mFromWhichApp.equals("com.galdador.orbemanager"))		
			{
				rv = checkPackage("com.galdador.orbemanager", "2F9D0BA0-81CC-49BE-8644-A193C2C53891");
				
			}

            // The core package is checked only when the caller's own check succeeded, so a failure
            // keeps its error code.
            if( rv == CCDI_SUCCESS )
            {
                if( mUsePortal == true || mFromWhichApp.equals("com.galdador.ccd"))
                {
                    rv = checkPackage( "com.galdador.ccd", "951D885F-BD9F-4F74-A013-E296B194F46B" );
                }
            }

			// -14325 is treated as a completed check; -9610 and -9611 are reported as SSL errors
			if (rv == CCDI_SUCCESS || -14325 == rv) {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
            } else if (-9610 == rv || -9611 == rv) {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);
            } else {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
			}

			long endTime = System.currentTimeMillis(); // profiling time
			Log.i(LOG_TAG, " [PROFILING] UpdateCheckThread run time = " + (endTime-startTime) + " ms"); // profiling time
			// Cleared after posting; the handler's duplicate guard depends on this field.
			mCheckThread = null;
		}
	}
	
	private boolean mIsInit = false;
	private boolean mInstallMode = false;
	private boolean mShowCancel = true;
	
	/**
	 * Reads the shared mUpdateItemList directly; getItem returns null and getItemId returns 0, so
	 * the click listener works from the row position alone.
	 */
	private class ListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		@Override
		public int getCount()
		{
			int count = 0;
            if( mUpdateItemList != null )
            {
                count = mUpdateItemList.size();
            }
            return count;
		}

		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View v = convertView;
            if( mUpdateItemList != null )
            {
                // A new row is inflated on each call, and convertView is used only when the list
                // is null.
                v = mInflater.inflate( R.layout.aop_update_list_item, null );
                UpdateItem item = mUpdateItemList.get( position );

                TextView productNameText = (TextView)v.findViewById( R.id.update_product_name );
                productNameText.setText( item.getProductName() );
                TextView productVersionText = (TextView)v.findViewById( R.id.update_product_version );
                productVersionText.setText( item.getVersion() );
                TextView productSizeText = (TextView)v.findViewById( R.id.update_product_size );
                // Example: 5242880 bytes / 1048576 gives 5.00, shown as " / 5.00 MB".
                float megaSize = (float)item.getTotalTransferSize() / 1048576.0f;
                productSizeText.setText( " / " + String.format( "%.2f", megaSize ) + " MB" );
                ImageView checkBoxImage = (ImageView)v.findViewById( R.id.update_check_box );
                if( true == item.isChecked() )
                {
                    checkBoxImage.setImageResource( R.drawable.aop_btn_radio_selected_f );
                }
                else
                {
                    checkBoxImage.setImageResource( R.drawable.aop_btn_radio_unselected_f );
                }
                checkBoxImage.setVisibility( View.VISIBLE );
            }
            return v;
		}
	}

	@Override	
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// Only an OK result from the license activity started with this request code closes the
		// update screen; other results leave the list open.
		if(( REQUEST_CODE_UPDATE == requestCode ) && (RESULT_OK == resultCode))
		{
			finish();
		} 
	}

	private UpdateCheckThread mCheckThread = null;
	private UpdateInitiateThread mInitiateThread = null;
	private InstallationThread mInstallThread = null;
	private boolean mClearCache = false;

	public SoftwareUpdateActivity()
	{
		super();
	}
	
	private int mTotalChecked = 0;
	
	/**
	 * mTotalChecked becomes 1 when any item is checked and never rises above 1; this method never
	 * lowers it, and only onStart resets it to 0 after clearing the list. Example: one checked
	 * item gives the enabled install label followed by " (1)".
	 */
	private void updateInstallButton()
	{
		boolean isEnabled = false;
		int textColor = Color.DKGRAY;
		String textLabel = getResources().getString( R.string.update_button_install );
		if( mUpdateItemList != null )
        {
	        for( UpdateItem item : mUpdateItemList )
	        {
	            if( item.isChecked() )
	            {
	                mTotalChecked = 1;
	                break;
	            }
	        }
	
	        // set install button
	        if( mTotalChecked > 0 )
	        {
	            isEnabled = true;
	            textColor = Color.WHITE;
	            textLabel = textLabel + " (" + mTotalChecked + ")";
	        }
	        else
	        {
	            isEnabled = false;
	            textColor = Color.DKGRAY;
	
	            textLabel = getResources().getString( R.string.update_button_install );
	        }
        }

		// mLeftButton must already be set, so this may run only after onCreate has assigned it.
		mLeftButton.setEnabled( isEnabled );
		mLeftButton.setText( textLabel );
		mLeftButton.setTextColor( textColor );
	}

	private View.OnClickListener mLeftOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			switch( mContentViewState )
			{
			case CONTENT_VIEW_LIST:

			    MessageDialog dialog = new MessageDialog(SoftwareUpdateActivity.this); 
			    dialog.setDialogTitle( android.R.string.dialog_alert_title );		    
				// Both install paths need mounted external storage; without it, only the first
				// warning dialog is shown.
				if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
				{
					// Installing through the market is possible only when its package is present
					// on the device.
					boolean fromGooglePlay = InnerUtil.checkPackageExisted( getApplicationContext(), "com.android.vending" );
					boolean forceServer = false;
					
					if (mCheckUpdateIsQA || mIsInfraDownload || InnerUtil.isDebugMode(0)) {
						forceServer = true;
					}
					
					// Only the first checked item is opened; with single selection that is the
					// item the user chose.
					if (fromGooglePlay && !forceServer)
					{	
						try{							
								for(int pos = 0; pos<mUpdateItemList.size(); pos++)
								{
									UpdateItem item=mUpdateItemList.get(pos);
									if(item.isChecked())
									{
										String packagename = item.getPackageName();
										startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + packagename)));
										Log.d(LOG_TAG, " select package:" + packagename );	
										break;

									}
								}
						}catch(Exception e){
							Log.w(LOG_TAG, "Install from google play fail " + e.getMessage() );
						}														    		
					}else
					{

						// abort if the selected updates don't fit into the free external storage
						long extstorageFreeSpace = 0;
						long extstorageUpdateSize = 0;
						File sdcardDir = Environment.getExternalStorageDirectory();
						StatFs sf = new StatFs(sdcardDir.getPath());
						long freeBlocks = sf.getFreeBlocks();
						long blockSize = sf.getBlockSize();
						// Example: 1000 free blocks of 4096 bytes give 4096000 bytes; the check is
						// strict, so updates totalling exactly that size are refused.
						extstorageFreeSpace = freeBlocks * blockSize;

						
						for( UpdateItem item : mUpdateItemList )
				        {
				            if( true == item.isChecked() )
				            {
				            	extstorageUpdateSize += item.getTotalTransferSize();
				            }
				        }

						Log.i(LOG_TAG, "SD free space = " + extstorageFreeSpace + ", App total size = " + extstorageUpdateSize);

						if(extstorageFreeSpace > extstorageUpdateSize)
						{
						Intent intent = new Intent();
						intent.putExtra( "com.galdador.ccd.extra.UPDATE_PACKAGENAME", mFromWhichApp );
						// The whole item list is sent, checked and unchecked, as an array together
						// with the caller's package name and title id.
						intent.putExtra( "com.galdador.ccd.extra.UPDATE_LIST", (Serializable)mUpdateItemList.toArray( new UpdateItem[ mUpdateItemList.size() ] ) );

							intent.setClass( SoftwareUpdateActivity.this, SoftwareLicenseActivity.class );
							intent.putExtra( "com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId );
							// Started for a result so that onActivityResult can close this screen
							// after an OK.
							startActivityForResult( intent, REQUEST_CODE_UPDATE );
						}else{
							dialog.setDialogMessage( R.string.update_warning_msg_2 );
							dialog.show();
						}
						
					
					}
				}
				else
				{
					dialog.setDialogMessage( R.string.update_warning_msg_1 );
					dialog.show();
				}
				break;

			case CONTENT_VIEW_EULA:
				// Only the EULA state changes state here; the list state does its work without
				// changing the view state.
				mContentViewState = CONTENT_VIEW_UPDATE;
				break;

			default:
				Log.e( LOG_TAG, "Recognize undefined state of content view." );
				break;
			}
		}
	};

	private View.OnClickListener mRightOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			switch( mContentViewState )
			{
			case CONTENT_VIEW_LIST:
				// In the list state, back closes the activity; in the EULA state it returns to the
				// list.
				SoftwareUpdateActivity.this.finish();
				break;

			case CONTENT_VIEW_EULA:
				mContentViewState = CONTENT_VIEW_LIST;
				break;

			default:
				Log.e( LOG_TAG, "Recognize undefined state of content view." );
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener mListOnItemClickListener =  new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( AdapterView< ? > parent, View view, int pos, long id )
        {
            // Single selection: every item is unchecked before the tapped one is checked, so the
            // install count stays at 1.
            if( mUpdateItemList != null )
            {
                for( UpdateItem item : mUpdateItemList )
                {
                    item.setChecked(false);
                }
                
                UpdateItem item = mUpdateItemList.get( pos );
                item.setChecked(true);
                mTotalChecked = 1;
                updateInstallButton();
                Log.d(LOG_TAG, "select pos " + pos);
                
                // Rows are redrawn so that the radio images match the new checked flags.
                mListView.invalidateViews();
            }
        }
    };

	/**
	 * This value of the package-name extra selects install-list mode instead of a single-app
	 * check.
	 */
	private static final String FROM_APP_LIST = "PACKAGENAME_FROM_LIST";
	private int mContentViewState = CONTENT_VIEW_LIST;
	private String mAcerCloudVersion = null;
	private CcdiClient mCcdiClient = null;
	private Dialog mCheckDialog = null;
	private String mFromWhichApp = null;
	private Button mLeftButton = null;
	private RelativeLayout mBackButton = null;
	private PackageManager mPackageManager = null;
	private ListView mListView = null;
	private ListAdapter mUpdateListAdapter = null;
	/**
	 * Written by worker threads and read on the main thread; it stays null until the first worker
	 * creates it, so the adapter counts 0 and the install button stays disabled until then.
	 */
	private ArrayList<UpdateItem> mUpdateItemList = null;
	/**
	 * Filled only in install-list mode, from the serialized install-list extra; it stays null
	 * otherwise.
	 */
	private ArrayList<ClearfiAppInfo> mAppList;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.aop_software_update_activity );

		findViewById( R.id.update_information_bar ).setVisibility( View.VISIBLE );
		findViewById( R.id.update_description ).setVisibility( View.VISIBLE );
		
		// read title id from external intent; if titleid is null, use package name to query
		mTitleId = getIntent().getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
		mFromWhichApp = getIntent().getStringExtra( "com.galdador.ccd.extra.UPDATE_PACKAGENAME" ); // indicate from which APPs

		if(mTitleId == null) {
			L.i(LOG_TAG, "mTitleId won't be carried from application, get title id by package name.");
			// A null package name also yields the default title id, because the comparisons call
			// equals on the literals.
			mTitleId = getTitleIdByPackage(mFromWhichApp);
		}

		// init CCDI client
		mCcdiClient = new CcdiClient(this, mTitleId);
		
		mBackButton = (RelativeLayout)findViewById( R.id.back_action );
		mBackButton.setOnClickListener( mRightOnClickListener );
		mBackButton.setVisibility( View.VISIBLE );
		Log.d(LOG_TAG, " update call from " + mFromWhichApp );
    	// In install-list mode the captions and the no-updates text use install strings, and the
    	// app list is read from the intent.
    	if( ( mFromWhichApp != null ) && mFromWhichApp.equals( FROM_APP_LIST ) )
        {
            mInstallMode = true;
            TextView tv = (TextView)findViewById( R.id.item_caption );
            tv.setText( R.string.install_title_1 );
            tv = (TextView)findViewById( R.id.update_description );
            tv.setText( R.string.install_subtitle_1 );
            tv = (TextView)findViewById( R.id.update_no_updates );
            tv.setText( R.string.update_subtitle_3 );
            
            mShowCancel  = getIntent().getBooleanExtra( "com.galdador.ccd.extra.UPDATE_SHOW_CANCEL", true );
            
            // An unchecked cast; the extra must hold a serialized ArrayList of ClearfiAppInfo.
            mAppList = (ArrayList<ClearfiAppInfo>)getIntent().getSerializableExtra("com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST");
            if( mAppList != null )
            {
            	Log.d(LOG_TAG, "enter installation flow, appList.size " + mAppList.size());
            }
            else
            {
            	Log.w(LOG_TAG, "mAppList is null, there is no app list sent from apps.");
            }
        }
		// set flag for control to force clear cache in Library
		mClearCache = getIntent().getBooleanExtra( "com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", false );

		mPackageManager = getPackageManager();

		mLeftButton = (Button)findViewById( R.id.update_left_button );
		mLeftButton.setOnClickListener( mLeftOnClickListener );
		mLeftButton.setVisibility( View.VISIBLE );
		mBackButton = (RelativeLayout)findViewById( R.id.back_action );
		mBackButton.setOnClickListener( mRightOnClickListener );
		mBackButton.setVisibility( View.VISIBLE );

        // init list adapter
		mUpdateListAdapter = new ListAdapter();
        mListView = (ListView)findViewById( R.id.update_item_list );
        mListView.setOnItemClickListener( mListOnItemClickListener );
        mListView.setAdapter( mUpdateListAdapter );

        // The item list is still null here, so the button starts disabled with the plain label.
        updateInstallButton();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Clears the shown items and resets the button; the worker threads are not stopped, only
		// their references are dropped.
		if( mUpdateItemList != null )
        {
            mUpdateItemList.clear();
            mListView.invalidateViews();
            updateInstallButton();
        }

		mCheckThread = null;
		mInstallThread = null;
		mInitiateThread = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			// Each start clears earlier results, so every return to the activity runs a fresh
			// check.
			if( mUpdateItemList != null )
            {
                mUpdateItemList.clear();
                mTotalChecked = mUpdateItemList.size();

                updateInstallButton();
                mUpdateListAdapter.notifyDataSetChanged();
            }

			// The waiting dialog is built once and reused on later starts; it cannot be cancelled,
			// so only the handler or the SDK callback dismisses it.
			if( mCheckDialog == null )
			{
				mCheckDialog = new Dialog( this );
				mCheckDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

				mCheckDialog.setContentView( R.layout.aop_waiting_dialog );

				mCheckDialog.setCancelable( false );
				// The animation start is posted so that it runs after the dialog's view has been
				// attached and shown.
				mCheckDialog.findViewById( R.id.progressBarLoading ).post( new Runnable()
				{
					@Override
					public void run()
					{
						( (AnimationDrawable)( (ImageView)mCheckDialog.findViewById( R.id.progressBarLoading ) )
								.getDrawable() ).start();
					}
				} );

				if( mInstallMode == true )
                {
                    TextView tv = (TextView)mCheckDialog.findViewById( R.id.textViewCheckForUpdates );
                    tv.setText( R.string.install_subtitle_2 );
                }
			}
			mCheckDialog.show();
			
			// The SDK reports asynchronously; because && binds tighter than ||, the test reads
			// "the initiate thread is alive, or a check or install thread exists", in which case
			// the dialog is just dismissed instead of a new chain being started.
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
				@Override
				public void onResult(int rv) {
					L.i(LOG_TAG, "CcdiClient initSDK result is "+rv);
					
					if (mInitiateThread != null && mInitiateThread.isAlive()
							|| mCheckThread != null || mInstallThread!= null) {
						if( ( mCheckDialog != null )
			    				&& ( true == mCheckDialog.isShowing() ) )
			    		{
				    			mCheckDialog.dismiss();
			    		}
					} else {
						mInitiateThread = new UpdateInitiateThread();
						mInitiateThread.start();
					}
				}
			}, false);
		}
		catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_FAILED );
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage( MESSAGE_UPDATE_CHECK_FAILED );
		}
	}
	

	@Override
	protected void onStop()
    {
        super.onStop();

        // de-init CCDI client
        try {
			// Paired with initSDK in onStart; a state exception here is only logged.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
        
        removeAllHandleMessages();
    }

	/**
	 * Get title id by package name
	 * @param pkgName package name of the calling application
	 * @return the matching title id, or "0000000602000001" for unknown packages
	 */
	public static String getTitleIdByPackage(String pkgName) {
		// The default title id is returned for any package not listed below.
		String titleId = "0000000602000001";
		if ("com.galdador.c5photo".equals(pkgName)) {
			titleId = "0000000602000002";
		} else if ("com.galdador.c5music".equals(pkgName)) {
			titleId = "0000000602000004";
		} else if ("com.galdador.c5video".equals(pkgName)) {
			titleId = "0000000602000003";
		} else if ("com.ixdeVan".equals(pkgName)) {
			titleId = "0000000602000005";
		} else if ("com.galdador.remotefiles".equals(pkgName)) {
			titleId = "0000000602000008";
		} else if ("com.galdador.orbemanager".equals(pkgName)) {
			titleId = "0000000602000009";
		}

		return titleId;
	}
}
