/*
 * Lets the user fill four photo slots from the camera or the gallery, shows a preview for each,
 * and uploads the three mandatory photos plus any optional one in a single SOAP call. A tap on a
 * photo view stores the slot being filled in photoType and opens the source dialog.
 * onActivityResult decodes and scales the picture, then hands it to setPhotoPreview, which fills
 * that view and marks the slot's flag. The submit tap reads the location, checks the flags and
 * starts UploadTask. UploadTask encodes the bitmaps the views show, builds an XML row with the
 * channel ID, coordinates and IMEI, and reports the reply in a dialog.
 */
package in.mpo.mpokiosk;

import android.util.Base64;
import app.core.AlertHelper;
import app.core.InputValidators;
import app.core.SoapClient;

import common.AppPreferences;
import common.ServiceItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import in.mpo.database.GPSTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Screen that collects owner, inside, outside and optional photos and uploads them with the device
 * location and the channel ID that login keeps in AppPreferences.
 */
public class UploadPicActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Makes this activity the click listener for the submit button and all four photo views;
	 * onCreate later gives the submit button listeners of its own, which replace this one.
	 */
	private void bindViews() {
        submitButton = (Button) findViewById(R.id.buttonSubmitDocs);        submitButton.setOnClickListener(this);
        ownerPhotoView = (ImageView) findViewById(R.id.ownerPhoto);         ownerPhotoView.setOnClickListener(this);
        insidePhotoView = (ImageView) findViewById(R.id.insidePhoto);       insidePhotoView.setOnClickListener(this);
        outsidePhotoView = (ImageView) findViewById(R.id.outsidePhoto);     outsidePhotoView.setOnClickListener(this);
        optionalPhotoView = (ImageView) findViewById(R.id.optionalPhoto);   optionalPhotoView.setOnClickListener(this);
    }
	
	/**
	 * The height comes from the aspect ratio: a 3000x4000 photo scaled to width 240 has ratio
	 * 0.75, so its height is (int)(240 / 0.75) = 320. The cast drops any fraction, and a square
	 * input gives 240x240.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth) {

        //get the original width and height
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        // keep the aspect ratio
        float scaleValue = ((float) width / (float) height);

        // create the scaled Bitmap
        return(Bitmap.createScaledBitmap(bitmapToScale, newWidth, (int) (newWidth/scaleValue), true));
        
    }
	
	/**
	 * Builds a new bitmap with the same size and config, shifting red, green and blue by value and
	 * clamping each to 0..255 while alpha is kept. With value 22, a channel of 240 becomes 255 and
	 * a channel of 10 becomes 32; a negative value darkens. Pixels are read and written one at a
	 * time, so the cost grows with width times height.
	 */
	public static Bitmap adjustBrightness(Bitmap src, int value) {
	    // image size
	    int width = src.getWidth();
	    int height = src.getHeight();
	    // create output bitmap
	    Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
	    // color information
	    int A, R, G, B;
	    int pixel;

	    // scan through all columns
	    for(int x = 0; x < width; x++)
	    {
	        // and pixels
	        for(int y = 0; y < height; y++)
	        {
	           // get pixel color
	            pixel = src.getPixel(x, y);
	            // get color on each channel
	            A = Color.alpha(pixel);
	            R = Color.red(pixel);
	            G = Color.green(pixel);
	            B = Color.blue(pixel);

	            R += value;
	            G += value;
	            B += value;

	            if(R > 255)
	                R = 255;
	            else if(R < 0)
	                R = 0;

	            if(G > 255) 
	                G = 255;
	            else if(G < 0)
	                G = 0;

	            if(B > 255) 
	                B = 255;
	            else if(B < 0)
	                B = 0;

	            // set new pixel color to output bitmap
	            bmOut.setPixel(x, y, Color.argb(A, R, G, B));
	        }
	    }

	    // return final image
	    return bmOut;
	}
	
	/**
	 * Request code 1 is the camera, told to write to temp.jpg at the external storage root, and
	 * request code 2 is the gallery picker. onActivityResult branches on the same codes and looks
	 * for the same file name, so these must change together.
	 */
	private void showImageSourceDialog() {
		final CharSequence[] items = { "Take Photo", "Choose from Gallery",
				"Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(UploadPicActivity.this);
		builder.setTitle("Add Photo!");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choices are matched by their label text, so a label edited in items must also be
				// edited in the matching equals.
				if (items[item].equals("Take Photo")) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(android.os.Environment
							.getExternalStorageDirectory(), "temp.jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					startActivityForResult(intent, 1);
				} else if (items[item].equals("Choose from Gallery")) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 2);

				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Routes the bitmap to the view chosen by photoType, which onClick sets before opening the
	 * source dialog. The optional photo sets its own flag, which the mandatory check does not
	 * read, so it never counts toward that check.
	 */
	private void setPhotoPreview(Bitmap bm) {
		if(photoType != null && photoType.equals("owner")) {
			ownerPhotoView.setImageBitmap(bm);
			ownerPhotoSet = true;
		}
		if(photoType != null && photoType.equals("inner")) {
			insidePhotoView.setImageBitmap(bm);
			insidePhotoSet = true;
		}
		if(photoType != null && photoType.equals("outer")) {
			outsidePhotoView.setImageBitmap(bm);
			outsidePhotoSet = true;
		}
		if(photoType != null && photoType.equals("opt")) {
			optionalPhotoView.setImageBitmap(bm);
			optionalPhotoSet = true;
		}		
	}
	
	/**
	 * Each upload sends a brightened copy (+22 per channel) of the preview bitmap shown in the
	 * view, compressed as JPEG at quality 80 and then encoded with Base64.
	 */
	public String encodeImage(ImageView imgView) {
		   
		// The cast needs the view's drawable to be a BitmapDrawable, which setImageBitmap in
		// setPhotoPreview provides.
		Bitmap bm = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Must compress the Image to reduce image size to make upload easy
        Matrix mat = new Matrix();
        mat.postRotate(90);
        // adjustBrightness returns a new bitmap, so only the uploaded copy is brightened and the
        // preview in the view stays as it was.
        bm = adjustBrightness(bm, 22);

        bm.compress(Bitmap.CompressFormat.JPEG, 80, stream); 
        byte[] byte_arr = stream.toByteArray();

		// DEFAULT output contains line breaks, and these end up inside the XML attribute that
		// UploadTask builds.
		return Base64.encodeToString(byte_arr, Base64.DEFAULT);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick leaves the slot's view and its flag as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				File f = new File(android.os.Environment
						.getExternalStorageDirectory().toString());
				// The camera output is found by name in a listing of the storage root; if no entry
				// matches, f stays the directory itself.
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					Bitmap bm;
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

					bm = BitmapFactory.decodeFile(f.getAbsolutePath(),
							btmapOptions);
					
					ExifInterface exif = new ExifInterface(f.getAbsolutePath());
					// A missing tag counts as normal and leaves the matrix as identity. Only the
					// three plain rotations are handled, so mirrored orientations are shown as
					// stored.
					int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
					Matrix matrix = new Matrix();
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					    matrix.postRotate(180); 
					}
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					    matrix.postRotate(90);
					}
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					    matrix.postRotate(270);
					}
					
					// The rotation is applied to the full decoded bitmap: with a 90 degree tag, a
					// 4000x3000 image becomes 3000x4000 before scaleBitmap sets its width to 240.
					Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					
					// This 240 px wide preview is also what encodeImage later uploads, so this
					// width sets the resolution of the uploaded photo.
					setPhotoPreview(scaleBitmap(rotated, 240));
					String path = android.os.Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ "Phoenix"
							+ File.separator + "default";
					// temp.jpg is deleted once it has been decoded, so the next capture writes a
					// fresh file.
					f.delete();
					FileOutputStream outFile = null;
					// The unrotated decoded bitmap, not the preview, is written as JPEG at quality
					// 85 under Phoenix/default, named by the current time in milliseconds. A
					// failed write only prints a stack trace and leaves the preview in place.
					File file = new File(path,
							String.valueOf(System.currentTimeMillis()) + ".jpg");
					try {
						outFile = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {

				// The gallery pick is resolved to a file path through the MediaStore DATA column,
				// then decoded from that path, or read through its URI when that gives no picture.
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePath,
						null, null, null);
				// Only the first row of the query is read.
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
				try {
					if (thumbnail == null) {
						InputStream picture = getContentResolver().openInputStream(selectedImage);
						thumbnail = BitmapFactory.decodeStream(picture);
						picture.close();
					}
					// Unlike the camera path, no EXIF rotation is applied here before scaling to
					// width 240.
					setPhotoPreview(scaleBitmap(thumbnail, 240));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the upload in three stages: a progress dialog that can't be cancelled in onPreExecute,
	 * then encoding and the SOAP call in doInBackground, then result handling on the main thread
	 * in onPostExecute. The string passed on is the service reply, or "Error" when the call
	 * throws.
	 */
	private class UploadTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog = new ProgressDialog(UploadPicActivity.this);
		String result;
		
		@Override
		protected void onPreExecute() {
			progressDialog.setTitle("Uploading images please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			// The three mandatory slots are always encoded, but the optional one only when its
			// flag is set; otherwise optionalPhotoData keeps its initial value.
			ownerPhotoData = encodeImage(ownerPhotoView);
			outsidePhotoData = encodeImage(outsidePhotoView);
			insidePhotoData = encodeImage(insidePhotoView);
			if(optionalPhotoSet) {
				optionalPhotoData = encodeImage(optionalPhotoView);
			}
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String imei = telephonyManager.getDeviceId();
			
			// Every value becomes a single-quoted attribute of one ROW element inside ROOT.
			// Latitude and longitude are the doubles the submit listener stored.
			String requestParms = "<ROOT><ROW  ChannelID=" + "'" + channelId + "'" + "  OwnerPhoto=" + "'" + ownerPhotoData + "' InsidePhoto=" + "'" + insidePhotoData +"' " +
					  "OutsidePhoto=" + "'" + outsidePhotoData + "' OptionalPhoto=" + "'" + optionalPhotoData + "'  Lat=" + "'" + latitude + "' " +
					  "Long=" + "'" + longitude + "'" + " IMEI=" + "'" + imei +"'" + " /></ROOT>";
			
	        String[] paraList = {"param"};
	        String[] paraVlaues = {requestParms};
			try {
				// The whole XML goes as the single SOAP parameter named param to KioskUpload, at
				// the URL looked up for MPOKiosk. Any exception turns into the literal result
				// Error, which onPostExecute maps to its generic failure message.
				result = SoapClient.callSoap("KioskUpload", InputValidators.getServiceUrl("MPOKiosk"), paraList, paraVlaues);
				logLongMessage(result);
			} catch (Exception e) {
				e.printStackTrace();
				result = "Error";
			}
	
			return result;
		}
		
		/**
		 * Logs in chunks of at most 4000 characters by recursing on the rest: a 9000-character
		 * reply is logged as 4000, 4000 and 1000.
		 */
		public void logLongMessage(String msg) {
		    if (msg.length() > 4000) {
		        Log.i("key", msg.substring(0, 4000));
		        logLongMessage(msg.substring(4000));
		    } else {
		        Log.i("key", msg);
		    }
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The order of the branches matters: a reply containing ##Y counts as success even if
			// it also contains Error. On OK, the success branch and the last branch both open
			// MainActivity, while the Null and Error branches keep the user on this screen.
			if (result != null && result.contains("##Y")) {
				statusMessage = "Images uploaded Succesfully";
				AlertDialog alertDialog = new AlertDialog.Builder(UploadPicActivity.this).create();
				
				alertDialog.setMessage(statusMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(UploadPicActivity.this, MainActivity.class);
						startActivity(i);
					}});
				alertDialog.show();
			}
			else if (result.equals("Null")) {
				statusMessage = "Uploading images Failed, please try again later";

				alertHelper.showAlert(UploadPicActivity.this, statusMessage, true);
			}
			else if (result.contains("Error")) {
				statusMessage = "We caught some problem, Please try again later";

				alertHelper.showAlert(UploadPicActivity.this, statusMessage, true);
			}
			
			else {
				// Any other reply is shown word for word.
				AlertDialog alertDialog = new AlertDialog.Builder(UploadPicActivity.this).create();
				
				alertDialog.setMessage(result);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(UploadPicActivity.this, MainActivity.class);
						startActivity(i);
					}});
				alertDialog.show();
			}
	
		}

	}


	Button backButton, submitButton;
    ImageButton homeButton;
    ImageView ownerPhotoView, insidePhotoView, outsidePhotoView, optionalPhotoView;

    /**
     * Only optionalPhotoData has an initializer; the other three stay null until doInBackground
     * encodes them.
     */
    String ownerPhotoData, outsidePhotoData ,insidePhotoData, optionalPhotoData = ""; 
	String statusMessage;
	/**
	 * onClick writes photoType and setPhotoPreview reads it when the picked image comes back;
	 * channelId is read once in onCreate.
	 */
	String photoType, channelId;
	Context appContext;
	/**
	 * setPhotoPreview sets these flags to true and nothing resets them, so a slot counts as filled
	 * for the life of the activity.
	 */
	boolean ownerPhotoSet, insidePhotoSet, outsidePhotoSet, optionalPhotoSet;
	ArrayList<ServiceItem> photoItems = new ArrayList<ServiceItem>();
	/**
	 * Both stay 0.0 until the submit listener reads a location, and that listener needs both to be
	 * above zero.
	 */
	double latitude = 0.0, longitude = 0.0;
	AlertHelper alertHelper = new AlertHelper();
	GPSTracker gpsTracker;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_pic);
        appContext = getApplicationContext();
		channelId = AppPreferences.getInstance(appContext).getString("ChannelID");
        bindViews();
        
        SharedPreferences sharedPref = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        // Writes every entry of the UserDetails preferences to the debug log.
        for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
        	Log.d("key", entry.toString());
        }
        BitmapFactory.decodeResource(getResources(), R.drawable.kioskinside);
        submitButton = (Button) findViewById(R.id.buttonSubmitDocs);
        backButton = (Button) findViewById(R.id.buttonBack);
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UploadPicActivity.this, MainActivity.class);
                startActivity(i);
            }
        });
		
		 // This last listener replaces both earlier ones, including the one from bindViews, so it
		 // is the one a submit tap runs.
		 submitButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            		                		
	        		gpsTracker = new GPSTracker(UploadPicActivity.this);
	
	        		// When no location can be read, the else branch at the end shows the settings
	        		// alert instead of uploading.
	        		if(gpsTracker.canGetLocation()){
	        		   latitude = gpsTracker.getLatitude();
	        		   longitude = gpsTracker.getLongitude();
	        		   
	        			// Both coordinates must be strictly above zero, so a reading of 0.0 or any
	        			// negative latitude or longitude gets the message asking to enable GPS.
	        			if(latitude>0 && longitude>0) {
	        				// The check uses the set flags rather than the views, so each of the
	        				// three mandatory slots must have received a picture.
	        				if(ownerPhotoSet && insidePhotoSet && outsidePhotoSet) {
								new UploadTask().execute();
	        				
	        				}
	            
	        		else{ statusMessage = "Owner Photo, Kiosk Inside Photo & Kiosk Outside Photos are mandatory";
	        	    		 alertHelper.showAlert(UploadPicActivity.this, statusMessage, true);
	        		}
	        		}
			        else
			        {
			        	statusMessage = "Please Enable Location Access Service (GPS)";
	        	    	alertHelper.showAlert(UploadPicActivity.this, statusMessage, true);
			        }
		        }				
			    else
			    {
			    	gpsTracker.showSettingsAlert();
			    	// Along with the settings alert, a GPS_ENABLED_CHANGE broadcast is sent with
			    	// enabled set to true; nothing retries, so the user must tap submit again.
			    	Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");           
			    	intent.putExtra("enabled", true);            
			    	UploadPicActivity.this.sendBroadcast(intent);
			    }
	
	            }
	        });

    }

	/**
	 * A tap on a photo view records which slot is being filled and then opens the source dialog.
	 * Each slot name here must match one of the strings setPhotoPreview compares.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.buttonSubmitDocs:

			if (!(ownerPhotoView == null || outsidePhotoView == null || insidePhotoView == null)) {
				new UploadTask().execute();			
			}
			else{
				Toast.makeText(UploadPicActivity.this,"Owner pic, Inside pic & Outside pic are mandatory",200).show();
			}
			break;
		case R.id.ownerPhoto:
			photoType = "owner";
			showImageSourceDialog();
			break;
		case R.id.insidePhoto:
			photoType = "inner";
			showImageSourceDialog();
			break;
		case R.id.outsidePhoto:
			photoType = "outer";
			showImageSourceDialog();
			break;
		case R.id.optionalPhoto:
			photoType = "opt";
			showImageSourceDialog();
			break;
			
		}
	}

}
