/*
 * Takes a photo with the camera app or picks an image through a chooser, then rewrites the
 * captured file and passes its path to the listener. takePhoto calls requestCapture, which either
 * launches the camera at once or first waits for a GPS fix: the fix arrives in processFinish, the
 * DelayHandler timeout fires, or the user cancels the wait dialog. launchCamera reserves a file
 * through createImageFile, which sets photoPath and photoFileName, so completeCapture and
 * onPhotoNotTaken only work after a launch. completeCapture recompresses the file, rotates it by
 * EXIF orientation, stamps a timestamp and coordinate box, downsizes large files, writes GPS EXIF
 * tags and then reports the path. The static cameraBusy flag is shared by every instance and drops
 * repeated launches for 200 ms.
 */
package com.obrolio.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.files.AppDirectory;
import com.obrolio.files.AppFiles;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.AppToast;
import com.obrolio.services.callbacks.ProcessFinishListener;
import com.obrolio.storage.StorageHandler;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DatabaseFiles;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

public class PhotoService implements ProcessFinishListener
{
   private static final String LOG_TAG = "com.obrolio.services.k";
   private Context context;
   private ProcessFinishListener callback;
   /**
    * Start of every generated file name; the constructor sets it to "photo".
    */
   private String filePrefix;
   /**
    * Absolute path of the file reserved by the latest launchCamera; null until then.
    */
   private String photoPath;
   private String photoFileName;

   /**
    * Created anew by each requestCapture that has to wait for a location, and stopped once a fix,
    * the timeout or a cancel ends the wait.
    */
   private GpsTrackingService locationWaiter;
   private boolean locationEnabled;
   /**
    * With delayMillis, decides how the wait ends: when set, only a fix or a cancel ends it and no
    * timeout is scheduled.
    */
   boolean gpsRequired;
   long delayMillis;
   DelayHandler delayHandler;
   /**
    * Both coordinates are 0.0 while no fix has been taken; processFinish accepts a fix only while
    * latitude is still 0.0, and drawOverlay leaves the coordinate line blank for 0,0.
    */
   Double longitude;
   Double latitude;
   /**
    * Used as the compression quality and, in downscaleLargePhoto, as a size limit in kilobytes.
    */
   private int jpegQuality;
   private float textSize;
   ProgressDialog waitDialog;
   /**
    * Static, so it is shared across all instances; launchCamera sets it and a background thread
    * clears it 200 ms later.
    */
   static boolean cameraBusy;

   /**
    * Timeout for the GPS wait: it launches the camera without a fix when delayMillis passes first.
    */
   class DelayHandler extends Handler
   {
      int requestCode;

      DelayHandler(int inRequestCode)
      {
         this.requestCode = inRequestCode;
      }

      @Override
      public void handleMessage(Message msg)
      {
         // Acts only while the wait dialog is still showing; a fix in processFinish dismisses the
         // dialog, so a late timeout does not launch the camera a second time.
         if ((waitDialog != null) && waitDialog.isShowing())
         {
            locationWaiter.stopGpsTracking();
            try
            {
               if (waitDialog != null)
               {
                  // Dismisses only while the activity from StorageHandler is alive; any exception
                  // here, including a failed cast, is swallowed so the launch still happens.
                  if (!((Activity)StorageHandler.getInstance().getContext()).isDestroyed())
                  {
                     waitDialog.dismiss();
                  }
               }
            }
            catch (Exception e)
            {
            }
            // Latitude and longitude are still 0.0 at this point, so the overlay shows only the
            // timestamp.
            launchCamera(this.requestCode);
         }
      }

      public void scheduleDelay(long inDelayMillis)
      {
         // Drops an earlier pending timeout so at most one message 0 is queued.
         removeMessages(0);
         sendMessageDelayed(obtainMessage(0), inDelayMillis);
      }
   }

   // c'tor
   public PhotoService(Context inContext, ProcessFinishListener inCallback, int inCameraId)
   {
      // Defaults: quality 100, text size 15 and no fix; locationEnabled, gpsRequired and
      // delayMillis start false and 0, so requestCapture launches the camera at once unless the
      // setters change them.
      this.filePrefix = "photo";
      this.delayHandler = null;
      this.jpegQuality = 100;
      this.textSize = 15.0F;
      this.longitude = Double.valueOf(0.0D);
      this.latitude = Double.valueOf(0.0D);
      this.waitDialog = null;

      this.context = inContext;
      this.callback = inCallback;
   }

   public void takePhoto()
   {
         // Asks the camera only when some activity answers IMAGE_CAPTURE; request code 2 is also
         // the code processFinish launches with.
         if (isIntentAvailable(this.context, "android.media.action.IMAGE_CAPTURE"))
         {
            requestCapture(2);
         }
         else
         {
            DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxPhotoErrorNoCamera"));
         }
   }

   public void setJpegQuality(int inJpegQuality)
   {
      this.jpegQuality = inJpegQuality;
   }

   public boolean getLocationEnabled()
   {
      return this.locationEnabled;
   }

   public void setLocationEnabled(boolean inLocationEnabled)
   {
      this.locationEnabled = inLocationEnabled;
   }

   public void setTextSize(float inTextSize)
   {
      this.textSize = inTextSize;
   }

   public void setGpsRequired(boolean inGpsRequired)
   {
      this.gpsRequired = inGpsRequired;
   }

   public void setDelayMillis(long inDelayMillis)
   {
      this.delayMillis = inDelayMillis;
   }

   public void pickPhoto()
   {
      // Request code 7 marks a gallery pick, as opposed to code 2 for a capture; registering this
      // service on the LayoutActivity lets that activity reach it with the result.
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction("android.intent.action.GET_CONTENT");
      ((LayoutActivity)this.context).setPhotoService(this);
      ((Activity)this.context).startActivityForResult(Intent.createChooser(intent, "Select Picture"), 7);
   }

   private static boolean isIntentAvailable(Context context, String action)
   {
      Intent intent = new Intent(action);
      // True when at least one activity matches the action.
      List list = context.getPackageManager().queryIntentActivities(intent, 65536);

      return list.size() > 0;
   }

   private void requestCapture(int requestCode)
   {
      // A wait happens only when location is enabled and either a fix is required or a timeout is
      // set; otherwise the camera starts at once with the current coordinates.
      if ((this.locationEnabled) && ((this.gpsRequired) || (this.delayMillis>0L)))
      {
         // Resets the coordinates to 0.0 so processFinish treats the next fix as new.
         this.latitude = Double.valueOf(0.0D);
         this.longitude = Double.valueOf(0.0D);
         this.locationWaiter = new GpsTrackingService(this.context, false, this, false, false, new String[] { "gps" }, null, null, null, true);

         // If GPS is already ready the camera starts without waiting, and the coordinates stay at
         // 0.0.
         if (this.locationWaiter.isGpsReady())
         {
            launchCamera(requestCode);
         }
         else
         {
            this.locationWaiter.setReverseGeocode(false);
            this.locationWaiter.refreshLocation();
            this.waitDialog = DialogHelper.createProgressDialogWithCancel(this.context, StringResources.getInstance().getString("@string/$photoServiceGPSDialog"), 0, false, 0, 0, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
               {
                  // A cancel removes the pending timeout and stops tracking; the camera is not
                  // launched.
                  if (PhotoService.this.delayHandler != null) {
                     PhotoService.this.delayHandler.removeMessages(0);
                  }
                  PhotoService.this.locationWaiter.stopGpsTracking();
               }
            });
            // Example: with gpsRequired false and delayMillis 5000, the camera starts after 5 s
            // unless a fix arrives first; with gpsRequired true no timeout is scheduled.
            if ((this.gpsRequired) || (this.delayMillis <= 0L)) {
               return;
            }
            this.delayHandler = new DelayHandler(requestCode);
            this.delayHandler.scheduleDelay(this.delayMillis);
         }
      }
      else
      {
         launchCamera(requestCode);
      }
   }


   private AppDirectory createImageFile()
   {
      // Name pattern "photo_yyyyMMdd_HHmmss.png"; two launches within the same second produce the
      // same name.
      String timestamp = DateUtils.formatDate(Long.valueOf(new Date().getTime()), "yyyyMMdd_HHmmss", null, null);
      String fileName = this.filePrefix + "_" + timestamp + ".png";
      AppDirectory photoLocation = AppFiles.INSTANCE.getMediaDirectory().resolveChild(fileName);

      this.photoFileName = fileName;
      this.photoPath = photoLocation.getAbsolutePath();

      return photoLocation;
   }

   private void writeLocationExif()
   {
      Location location = null;
      try {
         // Reads the provider's last known fix rather than the latitude and longitude fields; a
         // missing permission raises SecurityException, leaves location null and skips the
         // tagging.
         location = ((LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation("gps");
      } catch (SecurityException e) {
         e.printStackTrace();
      }

      if (location != null) {
         try {
            ExifInterface exif = new ExifInterface(this.photoPath);

            double latitude = location.getLatitude();

            // FORMAT_SECONDS gives "deg:min:sec.fraction"; for example 48.8584 converts to
            // "48:51:30.24", which is written as "48/1,51/1,30/1" after the seconds are cut at '.'
            // or ',', whichever the locale uses.
            String[] parts = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
            String[] secondsString = parts[2].split("[.,]");
            String secondsInt = secondsString.length == 0 ? parts[2] : secondsString[0];
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, parts[0] + "/1," + parts[1] + "/1," + secondsInt + "/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");

            double longitude = location.getLongitude();

            parts = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
            secondsString = parts[2].split("[.,]");
            secondsInt = secondsString.length == 0 ? parts[2] : secondsString[0];
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, parts[0] + "/1," + parts[1] + "/1," + secondsInt + "/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");

            exif.saveAttributes();
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Returns the raw EXIF orientation tag, or 0 when the file has no JPEG metadata, lacks the tag
    * or fails to parse; a failed cast of non-JPEG metadata is caught and also yields 0.
    */
   public int readExifOrientation(String inPhotoPath)
   {
      int orientation = 0;
      JpegImageMetadata jpegMetadata = null;
      TiffImageMetadata exif = null;
      try
      {
         IImageMetadata metadata = Sanselan.getMetadata(new AppDirectory(inPhotoPath));
         jpegMetadata = metadata != null ? (JpegImageMetadata)metadata : null;
         if ((exif = jpegMetadata != null ? jpegMetadata.getExif() : exif) != null)
         {
            TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
            if (orientationField != null) {
               orientation = orientationField.getIntValue();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return orientation;
   }

   @SuppressWarnings("deprecation")
   public void deliverResult(String mode)
   {
      Bundle output = new Bundle();
      // Uses the same STRING_DATA key that completeCapture uses for the photo path.
      output.putString("STRING_DATA", mode);
      this.callback.processFinish(output);
   }

   public void completeCapture()
   {
      // Must come first: it replaces the file on disk, and EXIF written before that step would be
      // lost.
      processPhoto();

      // GPS EXIF is written only while the GPS provider is on, and after processPhoto has
      // rewritten the file, so the tags stay in the saved photo.
      if (((LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         writeLocationExif();
      }

      Bundle output = new Bundle();
      // The listener receives the rewritten file's path under STRING_DATA.
      output.putString("STRING_DATA", this.photoPath);
      this.callback.processFinish(output);
   }

   public void onPhotoNotPicked()
   {
      try
      {
         // Shows the toast only when the context is a live Activity; an exception is printed and
         // otherwise ignored.
         if ((this.context != null) && ((this.context instanceof Activity)) && (!((Activity)this.context).isDestroyed())) {
            AppToast.makeText(this.context, "@string/$photoServicePhotoNotPickedToast", StringResources.getInstance().getString("@string/$photoServicePhotoNotPickedToast"), 1).show();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Rewrites the file at photoPath in place: recompress, rotate, optionally add the overlay,
    * save, then downscale when it is still large.
    */
   private void processPhoto()
   {
      Bitmap bmpFinal,
         bmp;

      InputStream imgStream;

      bmp = null;

      try
      {
         //compress image using compression quality set by user
         imgStream = BitmapUtils.compressImageStream(this.context, new FileInputStream(this.photoPath), this.jpegQuality, 2);
         // Rewinds the compressed stream before decoding; any failure in this block leaves bmp
         // null.
         imgStream.reset();
         bmp = BitmapFactory.decodeStream(imgStream);
         imgStream.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The orientation is read from the file before saveBitmap overwrites it. A null bmp with a
      // nonzero angle fails inside rotateBitmap, and that failure is caught there, so bmpFinal is
      // then null.
      bmpFinal = rotateBitmap(bmp, getRotationDegrees(this.photoPath, readExifOrientation(this.photoPath)));

      // The overlay is drawn only when location is enabled, even if no fix came, in which case
      // only the timestamp is printed.
      if (this.locationEnabled && bmpFinal != null) {
         bmpFinal = drawOverlay(bmpFinal, this.latitude.doubleValue(), this.longitude.doubleValue());
      }

      DatabaseFiles.saveBitmap(this.photoPath, bmpFinal);

      if (bmp != null) {
         bmp.recycle();
      }
      if (bmpFinal != null) {
         bmpFinal.recycle();
      }

      //if photo is too large downscale by a certain factor
      downscaleLargePhoto(this.photoPath, 2);
   }

   private void downscaleLargePhoto(String photoPathUri, int scaleFactor)
   {
      Bitmap rescaledBmp;
      InputStream rescaledImgStream;
      DocumentFile docLocation;

      // photoPath is a plain file path, so it is opened as a file, not parsed as a URI.
      docLocation = DocumentFile.fromFile(new File(this.photoPath));
      if (docLocation.exists())
      {
         // Compares kilobytes with jpegQuality; for example, with quality 80 a 250,000-byte file
         // gives 250 > 80 and is re-encoded with scaleFactor. The method runs once and does not
         // repeat until the file is under the limit.
         if (docLocation.length() / 1000L > this.jpegQuality)
         {
            rescaledBmp = null;
            try
            {
               //compress image using compression factor
               rescaledImgStream = BitmapUtils.compressImageStream(this.context, new FileInputStream(photoPathUri), this.jpegQuality, scaleFactor);
               rescaledBmp = BitmapFactory.decodeStream(rescaledImgStream);
               rescaledImgStream.reset();
               rescaledImgStream.close();
            }
            catch (IOException e) {
               e.printStackTrace();
            }

            DatabaseFiles.saveBitmap(this.photoPath, rescaledBmp);
            if (rescaledBmp != null) {
               rescaledBmp.recycle();
            }
         }
      }
   }

   /**
    * Returns a mutable ARGB_8888 copy with a white box at the top left, inset by 5 px, holding the
    * timestamp in black and the coordinates below it.
    */
   private Bitmap drawOverlay(Bitmap src, double latitude, double longitude)
   {
      String timestampFormat, timestamp, coordString;
      Bitmap result;
      Canvas canvas;
      Paint paint;
      Rect coordTextBoundary, timestampBoundary;
      SimpleDateFormat formatSimpleDate;
      DecimalFormat formatDecimal;
      float coordBoxHeight, timestampBoxHeight, boxHeight, boxWidth, textSize;
      Paint paintRect;

      timestampFormat = StringResources.getInstance().getString("@string/$photoServiceTimestampFormat");

      // The pattern comes from a string resource; an invalid pattern throws here, and nothing in
      // this method catches it.
      formatSimpleDate = new SimpleDateFormat (timestampFormat);
      timestamp = formatSimpleDate.format(Calendar.getInstance().getTime());

      formatDecimal = new DecimalFormat("#.######");
      if ((latitude != 0.0D) || (longitude != 0.0D)) {
         // Up to six decimals; a comma decimal separator is turned into a dot so the line reads
         // "lat, lon".
         coordString = formatDecimal.format(latitude).replace(",", ".") + ", " + formatDecimal.format(longitude).replace(",", ".");
      } else {
         coordString = "";
      }

      result = src.copy(Bitmap.Config.ARGB_8888, true);
      canvas = new Canvas(result);
      paint = new Paint();

      paint.setTextSize(this.textSize);
      paint.setAntiAlias(true);
      paint.setColor(-16777216);
      paint.setStyle(Paint.Style.FILL);

      coordTextBoundary = new Rect();
      timestampBoundary = new Rect();

      paint.getTextBounds(coordString, 0, coordString.length(), coordTextBoundary);
      paint.getTextBounds(timestamp, 0, timestamp.length(), timestampBoundary);

      boxHeight = 0.0F;
      boxWidth = 0.0F;
      // Shrinks the text size by 1 per pass until the wider of the two lines fits within the
      // bitmap width minus 10 px, or the size reaches 0; boxWidth keeps the last width measured.
      for (textSize = this.textSize; textSize > 0.0F; textSize -= 1.0F)
      {
         if (paint.measureText(coordString) > paint.measureText(timestamp)) {
            boxWidth = paint.measureText(coordString);
         } else {
            boxWidth = paint.measureText(timestamp);
         }
         if (boxWidth > result.getWidth() - 10) {
            paint.setTextSize(textSize);
            paint.getTextBounds(coordString, 0, coordString.length(), coordTextBoundary);
            paint.getTextBounds(timestamp, 0, timestamp.length(), timestampBoundary);
         }
         else
         {
            break;
         }
      }
      coordBoxHeight = coordTextBoundary.height();
      timestampBoxHeight = timestampBoundary.height();

      boxHeight = coordBoxHeight + timestampBoxHeight;
      // Adds 5 px plus 30 % of the summed text heights; for example, heights of 12 and 12 give 24
      // + 5 + 7.2 = 36.2.
      boxHeight = boxHeight + 5.0F + (float)(0.3D * boxHeight);

      paintRect = new Paint();
      paintRect.setColor(-1);

      canvas.drawRect(5.0F, 5.0F, 5.0F + boxWidth, boxHeight, paintRect);
      // The timestamp baseline is 1.1 × its height + 5 (18.2 for height 12), and the coordinates
      // sit at 0.9 × boxHeight (about 32.6 for 36.2), both inside the box.
      canvas.drawText(timestamp, 5.0F, timestampBoxHeight + (float)(0.1D * timestampBoxHeight) + 5.0F, paint);

      canvas.drawText(coordString, 5.0F, boxHeight - (float)(0.1D * boxHeight), paint);

      return result;
   }

   public void onPhotoNotTaken()
   {
      // Deletes the file reserved at launch; photoPath must already be set by launchCamera.
      new File(this.photoPath).delete();
      try
      {
         if ((this.context != null) && ((this.context instanceof Activity)) && (!((Activity)this.context).isDestroyed())) {
            AppToast.makeText(this.context, "@string/$photoServicePhotoNotTakenToast", StringResources.getInstance().getString("@string/$photoServicePhotoNotTakenToast"), 1).show();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * On a successful nonzero rotation src is recycled, so callers must use only the returned
    * bitmap; for 0 degrees, or when rotation fails, src itself comes back.
    */
   public static Bitmap rotateBitmap(Bitmap src, float degree)
   {
      Bitmap bitmap = src;
      if (degree != 0.0F) {
         try {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);

            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      return bitmap;
   }

   private int getRotationDegrees(String photoPath, Integer exifOrientation)
   {
      int rotationDegrees;
      rotationDegrees = 0;
      try
      {
         // Only a null or -1 orientation makes the method read the metadata again through the
         // content resolver, parsing photoPath as a Uri.
         if ((exifOrientation == null) || (exifOrientation == -1)) {
            ContentResolver resolver = ObrolioLauncherApplication.getInstance().getContentResolver();
            IImageMetadata metadata = Sanselan.getMetadata(resolver.openInputStream(Uri.parse(photoPath)), this.photoFileName);
            if ((metadata instanceof JpegImageMetadata)) {
               JpegImageMetadata jpegMetadata = null;

               jpegMetadata = ((metadata != null) && ((metadata instanceof JpegImageMetadata)))? (JpegImageMetadata)metadata: null;

               if ((jpegMetadata != null) && (jpegMetadata.getExif() != null))
               {
                  TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
                  // Maps 3 to 180, 6 to 90 and 8 to 270; any other value gives 0, and a missing
                  // tag makes orientationField null and is caught, which also gives 0.
                  if (orientationField.getIntValue() == 3) {
                     rotationDegrees = 180;
                  } else if (orientationField.getIntValue() == 6) {
                     rotationDegrees = 90;
                  } else if (orientationField.getIntValue() == 8) {
                     rotationDegrees = 270;
                  }
               }
            }
         }
         else if (exifOrientation == 3) {
            rotationDegrees = 180;
         } else if (exifOrientation == 6) {
            rotationDegrees = 90;
         } else if (exifOrientation == 8) {
            rotationDegrees = 270;
         }
      } catch (Exception e)
      {
         e.printStackTrace();
      }
      return rotationDegrees;
   }

   @Override
   public void processFinish(Bundle output)
   {
      // Accepts only the first fix after requestCapture reset latitude to 0.0; the coordinates
      // arrive as strings and are parsed here.
      if ((output.get("ASYNC_LATITUDE") != null) &&
            (this.latitude.doubleValue() == 0.0D))
      {
         this.latitude = Double.valueOf(output.getString("ASYNC_LATITUDE"));
         this.longitude = Double.valueOf(output.getString("ASYNC_LONGITUDE"));
         this.locationWaiter.stopGpsTracking();
         try
         {
            if (this.waitDialog != null)
            {
               if (!((Activity)StorageHandler.getInstance().getContext()).isDestroyed())
               {
                  // Dismissing the dialog also disarms a pending DelayHandler timeout, because
                  // handleMessage acts only while the dialog shows.
                  this.waitDialog.dismiss();
               }
            }
         }
         catch (Exception e) {}

         // Always uses request code 2, which matches takePhoto.
         launchCamera(2);
      }
   }

   private void launchCamera(final int requestCode)
   {
         // A launch within 200 ms of the previous one is dropped, because cameraBusy is still set.
         if (!cameraBusy)
         {
            cameraBusy = true;

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

            AppDirectory photoLocation = null;

            photoLocation = createImageFile();

            if (photoLocation != null)
            {
               // The camera writes into the reserved file through a FileProvider URI under this
               // fixed authority, which must match the provider the app declares.
               intent.putExtra("output", FileProvider.getUriForFile(this.context, "com.obrolio.roadSafetyChecklist.provider", photoLocation));

               ((LayoutActivity)this.context).setPhotoService(this);
               ((Activity)this.context).startActivityForResult(intent, requestCode);
            }

            // release the busy flag shortly after the launch
            new Thread(new Runnable()
            {
               @Override
               public void run()
               {
                  try {
                     Thread.sleep(200L);
                  }
                  catch (InterruptedException e) {
                     e.printStackTrace();
                  }

                  PhotoService.cameraBusy = false;
               }
            }).start();
         }
   }
}
