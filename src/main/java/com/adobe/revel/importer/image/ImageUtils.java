package com.adobe.revel.importer.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class ImageUtils {
	
	private static final String TAG = "ImageUtils";
	
	// Thumbnail kinds used for Adobe thumbnails
	public final static int ADOBE_MICRO_KIND = 642;
	public final static int ADOBE_SCREEN_KIND = 643;
	
	// Constants for thumb creation
	private final static int CREATE_MICRO_FLAG = 0x01;
	private final static int CREATE_MINI_FLAG = 0x02;
	
	// Default thumbnail sizes, caller should call setThumbSizes as necessary
	public static int SCREEN_THUMB_SIZE = 800;
	public static int SCREEN_THUMB_WIDTH  = 800;
	public static int SCREEN_THUMB_HEIGHT = 480;
	public static int GRID_THUMB_SIZE = 95;
	
	public enum ScaleType { ScaleToFit, MaintainAspectRatio, FitSmaller, CenterCrop, TopCrop, BottomCrop };
	
	public static void setThumbSizes( int modelImageWidth, int modelImageHeight, int gridSize ) {
		SCREEN_THUMB_WIDTH = modelImageWidth;
		SCREEN_THUMB_HEIGHT = modelImageHeight;
		// The longer side becomes the decode target for screen thumbs. Example: 1280x720 gives
		// 1280. These statics apply to every later thumbnail.
		SCREEN_THUMB_SIZE = Math.max( modelImageWidth, modelImageHeight );
		GRID_THUMB_SIZE = gridSize;
	}
	
	// Helper method to create a DB thumbnail of the specified kind
	public static boolean createDBThumbnail( ContentResolver cr, Uri fullSizeUri, int kind ) {
		boolean thumbCreated = false;		
		
		int createThumb = 0x00;
		if( kind == ADOBE_MICRO_KIND )
			createThumb |= CREATE_MICRO_FLAG;
		else if( kind == ADOBE_SCREEN_KIND )
			createThumb |= CREATE_MINI_FLAG;
		
		if( createThumb != 0x00 ) {
			thumbCreated = makeOrUpdateThumbs( cr, fullSizeUri, createThumb, true );
		}
		
		return thumbCreated;
	}
	
	// Static method used to create thumbnails from assets
	public static boolean createDBThumbnails( ContentResolver cr, Uri fullSizeUri ) {		
		// Check to ensure valid args
		if( cr == null )
			throw new IllegalArgumentException("content resolver cannot be null");
		if( fullSizeUri == null )
			throw new IllegalArgumentException("fullSizeUri cannot be null");
				
		// Get the id of the full size image
		long originalId = ContentUris.parseId(fullSizeUri);		
		
		// Flags of the thumbnail kinds that still need to be created
		int createThumbs = 0x00;		
		String[] projection = new String[] { MediaStore.Images.Thumbnails._ID };	
		
		// Check each thumbnail kind to see whether it has been created
		Cursor miniThumbCurs = null;
		Cursor microThumbCurs = null;
		try {
			miniThumbCurs = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, originalId, ADOBE_SCREEN_KIND, projection);
			// Assume the kind is missing, then clear the bit if a row exists. XOR clears it only
			// because the bit was set just above.
			createThumbs |= CREATE_MINI_FLAG;
			if( miniThumbCurs != null && miniThumbCurs.getCount() > 0 ) {
				if( miniThumbCurs.moveToFirst() ) {
					// Set bit to false, Thumb exists
					createThumbs ^= CREATE_MINI_FLAG;
				}
			}
			
			microThumbCurs = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, originalId, ADOBE_MICRO_KIND, projection);
			createThumbs |= CREATE_MICRO_FLAG;
			if( microThumbCurs != null && microThumbCurs.getCount() > 0 ) {
				if( microThumbCurs.moveToFirst() ) {
					// Set bit to false, Thumb exists
					createThumbs ^= CREATE_MICRO_FLAG;
				}
			}
		}
		finally {
			// Both cursors are closed even if the second query throws.
			if( miniThumbCurs != null )
				miniThumbCurs.close();
			if( microThumbCurs != null )
				microThumbCurs.close();
		}
		
		// True when both kinds already exist and nothing needs creating.
		boolean thumbsCreated = true;
		if( createThumbs != 0x00 ){
			thumbsCreated = makeOrUpdateThumbs( cr, fullSizeUri, createThumbs, true );
		}
		
		return thumbsCreated;
	}

	/**
	 * Rewrites the data of existing thumbnail rows of both kinds. The result is discarded.
	 */
	public static void forceCreateThumbs( ContentResolver cr, Uri fullSizeUri ) {		
		// Create the thumbs
		makeOrUpdateThumbs( cr, fullSizeUri, CREATE_MINI_FLAG | CREATE_MICRO_FLAG, false );
	}
	
	public static Bitmap getThumbnailBitmap( ContentResolver cr, long fullSizeMediaId, int size ) {
		Bitmap photo = null;
		
		Cursor cursor = null;
		try {
			// The size argument is passed as the thumbnail kind, e.g. ADOBE_MICRO_KIND.
			cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, fullSizeMediaId, size, sProjection);
			if ((cursor !=null) && (cursor.getCount() > 0)) {
				if (cursor.moveToFirst()) {
					int id = cursor.getInt(0);
					Uri thumbUri = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id);
					try {
						photo = loadBitmap(cr, thumbUri);
						// The entry is rewritten for later calls, but this call still returns
						// null.
						if( photo == null ) {
							Log.w(TAG, "load thumb, photo is null, fixing thumb entry");
							fixThumbnail( cr, thumbUri, fullSizeMediaId, size );
						}
					} catch (FileNotFoundException e) {
						// Looks like the thumbnail file has been deleted, let's recreate it
						Log.e(TAG, "FileNotFoundException: " + e.getMessage());
						
						// Fix the broken thumbnail
						fixThumbnail( cr, thumbUri, fullSizeMediaId, size );
					} catch (IOException e) {
						// Other read errors are only logged and the thumbnail is not repaired.
						Log.e(TAG, "IOException: " + e.getMessage());
					}
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return photo;
	}
	
	public static Bitmap loadBitmap(ContentResolver cr, Uri uri, int requestedSize) throws IOException {
		return loadBitmap( cr, uri, requestedSize, true );
	}
	
	public static Bitmap loadBitmap(ContentResolver cr, Uri uri, int requestedSize, boolean minimizeMemory) throws IOException {
		// Declare the options to be used to load bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Set the inJustDecodeBounds to true so we get the targetImage size
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// Set the input stream to item	
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			// Bounds-only decode fills outWidth and outHeight without allocating pixels. The
			// stream is consumed, so it is reopened for the real decode.
			BitmapFactory.decodeStream( in, null, options);
			in.close();
			in = null;
			
			// Find the scale value from the larger image dimension
			float fSampleSize = Math.round( (float)Math.max( options.outWidth, options.outHeight ) / requestedSize );
			if( minimizeMemory ) {
				// Set the inSampleSize to use the nearest power of 2 
				options.inSampleSize = closestPowerOf2( (int)fSampleSize );
			}
			else {
				options.inSampleSize = (int)fSampleSize;
			}
			// Set the inJustDecodeBounds back to false so we really load the  targetImage
			options.inJustDecodeBounds = false;
			// Set the inPreferQualityOverSpeed to true to get a better bitmap image.
			setQualityOption( options );
			// Open the input stream again and load the targetImage
			in = cr.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream( in, null, options);
			if( bitmap != null ) {
				// Rotate photo based on stored rotation
				int orientation = getOrientation(cr, uri);
				Bitmap orientedBitmap = null;
				// Orientation is the MediaStore rotation in degrees. The original is recycled only
				// once a rotated copy exists.
				if( orientation != 0 ) {
					Matrix m = new Matrix();
					m.postRotate(orientation);
					orientedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m, true );
					if( orientedBitmap != null ) {
						bitmap.recycle();
						bitmap = orientedBitmap;
					}
				}
			}
			
			return bitmap;
		}
		finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) { /* Do nothing */ }
			}
		}
	}
	
	/**
	 * Returns the smallest power of two not below targetPower, rounding up rather than to the
	 * nearest: 3 gives 4, 5 gives 8, and 0 or negative gives 1. Rounding up means the decode never
	 * comes out larger than the unrounded factor would give.
	 */
	private static int closestPowerOf2( int targetPower ) {
   	 	int power = 1;
        while (power < targetPower)
        	power <<= 1;
        return power;
	}
	
	private static final void setQualityOption( BitmapFactory.Options options ){
		// Set inPreferQualityOverSpeed if the field is available
		try {
			// The field is looked up by name, so a platform without it is tolerated. Any failure
			// leaves the default decode quality.
			Field field = BitmapFactory.Options.class.getField("inPreferQualityOverSpeed");
			field.setBoolean(options, true);
		}
		catch (SecurityException e) { /** Do nothing **/ }
		catch (NoSuchFieldException e) { /** Do nothing **/  }
		catch (IllegalArgumentException e) { /** Do nothing **/  }
		catch (IllegalAccessException e) { /** Do nothing **/  }
	}
	
	public static Bitmap loadBitmap( ContentResolver cr, Uri uri) throws IOException {
		// Set the input stream to item	
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Set the inPurgable so OS can release memory if necessary
			options.inInputShareable = true;
			options.inPurgeable = true;
			// Load the targetImage
			Bitmap bitmap = BitmapFactory.decodeStream( in, null, options );
			return bitmap;
		}
		finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) { /* Do nothing */ }
			}
		}		
	}
	
	/**
	 * The result reflects only the last insert performed, so micro overrides mini when both flags
	 * are set. With makeNew false it is always false, because updates do not assign it.
	 */
	private static boolean makeOrUpdateThumbs( ContentResolver cr, Uri fullSizeUri, int thumbCreateFlags, boolean makeNew ) {
		boolean thumbsCreated = false;
		try {
			long originalId = ContentUris.parseId(fullSizeUri);		
			// Decoded at SCREEN_THUMB_SIZE so the larger screen thumb has enough pixels. The micro
			// thumb is cut from the same bitmap.
			Bitmap bitmap = loadBitmap( cr, fullSizeUri, SCREEN_THUMB_SIZE );
			if( bitmap != null ) {
				// Create the thumb bitmap
				boolean landscape = bitmap.getWidth() > bitmap.getHeight();
				
				// Create screen thumbnails
				if( ( thumbCreateFlags & CREATE_MINI_FLAG ) == CREATE_MINI_FLAG ) {
					// Portrait images swap the bounds so the long side goes to the larger
					// dimension. With 800x480, a portrait image targets 480x800.
					int targetWidth = landscape ? SCREEN_THUMB_WIDTH : SCREEN_THUMB_HEIGHT;
					int targetHeight = landscape ? SCREEN_THUMB_HEIGHT : SCREEN_THUMB_WIDTH;
					Bitmap thumb = resizeBitmap( bitmap, targetWidth, targetHeight, ScaleType.MaintainAspectRatio );
					if( thumb != null ) {
						if( makeNew )
							thumbsCreated = insertThumbnail( cr, thumb, ADOBE_SCREEN_KIND, originalId );
						else
							updateThumbDataFromFullSizeUri( cr, thumb, fullSizeUri, ADOBE_SCREEN_KIND );
						thumb.recycle();
					}
					else {
						Log.e( TAG, "Mini thumb not created" );
					}
				}
				
				// Create micro thumbnails
				if( ( thumbCreateFlags & CREATE_MICRO_FLAG ) == CREATE_MICRO_FLAG ) {
					// Grid thumbs are square, so orientation does not change the target.
					int targetWidth = GRID_THUMB_SIZE;
					int targetHeight = GRID_THUMB_SIZE;
					Bitmap thumb = resizeBitmap( bitmap, targetWidth, targetHeight, ScaleType.CenterCrop );
					if( thumb != null ) {
						if( makeNew )
							thumbsCreated = insertThumbnail( cr, thumb, ADOBE_MICRO_KIND, originalId );
						else
							updateThumbDataFromFullSizeUri( cr, thumb, fullSizeUri, ADOBE_MICRO_KIND );
						thumb.recycle();
					}
					else {
						Log.e( TAG, "Micro thumb not created" );
					}
				}
				
				// Recycle the full size bitmap now we are done with it
				bitmap.recycle();
			}
		}
		catch (IOException e) {
			Log.e(TAG, "Error creating thumb bitmap. " + e.getMessage() );
			e.printStackTrace();
		}
		return thumbsCreated;
	}
	
	/**
	 * Returns 0, meaning no rotation, when there is no row or the query fails.
	 */
	private static int getOrientation( ContentResolver cr, Uri fullSizeUri ) {
		Cursor cursor = null;
		try {
			String[] projection = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
			cursor = MediaStore.Images.Media.query( cr, fullSizeUri, projection, null, null );
			if( cursor != null && cursor.moveToFirst() ) {							
				int colIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				return cursor.getInt(colIndex);
			}
		}
		catch (SQLiteException e){
			Log.e( TAG, e.getMessage() );
			e.printStackTrace();
		}
		finally {			
			if( cursor != null )
				cursor.close();
		}		
		return 0;
	}
	
	private static boolean insertThumbnail( ContentResolver cr, Bitmap thumb, int kind, long originalId ) {
		ContentValues values = new ContentValues(4);
		values.put(MediaStore.Images.Thumbnails.KIND, kind);
		values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)originalId );
		
		values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
		values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());
		
		// The row is inserted first, then the JPEG is written to the uri it returns.
		Uri uri = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
		return updateThumbData( cr, thumb, uri );			
	}
	
	private static boolean updateThumbDataFromFullSizeUri( ContentResolver cr, Bitmap thumb, Uri fullsizeUri, int size ) {
		Uri thumbUri = thumbUriFromFullsize( cr, fullsizeUri, size );		
		return updateThumbData( cr, thumb, thumbUri );		
	}
	
	private static boolean updateThumbData( ContentResolver cr, Bitmap thumb, Uri thumbUri ) {
		// No row of that kind, or an insert that gave none, has nothing to write to.
		if( thumbUri == null )
			return false;

		// Compress the bitmap into the stream
		boolean inserted = true;
		try {
			OutputStream thumbOut = cr.openOutputStream(thumbUri);
			thumb.compress(Bitmap.CompressFormat.JPEG,  90, thumbOut);        	
			thumbOut.close();
		} 
		catch (FileNotFoundException e) {
			inserted = false;
			Log.e(TAG, "Couldn't create thumb file. " + e.getMessage());
		}
		catch (IOException e) {
			inserted = false;
			Log.e(TAG, "IOError creating thumb " + e.getMessage());
		}
		
		return inserted;
	}
	
	/**
	 * Returns null when no thumbnail row of that kind exists.
	 */
	private static Uri thumbUriFromFullsize( ContentResolver cr, Uri fullSizeUri, int size ) {
		Uri retVal = null;
		
		long originalId = ContentUris.parseId( fullSizeUri );
		Cursor thumbCurs = null;
		try {
			thumbCurs = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, originalId, size, sProjection );
			if( thumbCurs != null && thumbCurs.getCount() > 0 
				&& thumbCurs.moveToFirst() ) {
				int thumbId = thumbCurs.getInt(0);
				retVal = ContentUris.withAppendedId( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbId );
			}
		}		
		finally {
			if( thumbCurs != null )
				thumbCurs.close();
		}
		return retVal;
	}

	private static final String[] sProjection = new String[] { MediaStore.Images.Thumbnails._ID };
	
	/**
	 * Regenerates one kind from the full-size image and overwrites the file at thumbUri. Other
	 * kinds produce no thumb and return false.
	 */
	private static boolean fixThumbnail( ContentResolver cr, Uri thumbUri, long fullSizeId, int thumbKind ) {
		// Recreate the thumbnail
		boolean updated = false;
		Bitmap thumb = null;
		try {
			Uri fullSizeUri = ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fullSizeId );
			Bitmap bitmap = loadBitmap( cr, fullSizeUri, SCREEN_THUMB_WIDTH );
			if( bitmap != null ) {
				// Create the thumb bitmap
				boolean landscape = bitmap.getWidth() > bitmap.getHeight();
				// Screen thumbs keep the aspect ratio within the screen thumb size
				if( thumbKind == ADOBE_SCREEN_KIND ) {
					int targetWidth = landscape ? SCREEN_THUMB_WIDTH : SCREEN_THUMB_HEIGHT;
					int targetHeight = landscape ? SCREEN_THUMB_HEIGHT : SCREEN_THUMB_WIDTH;
					thumb = resizeBitmap( bitmap, targetWidth, targetHeight,  ScaleType.MaintainAspectRatio);
				}
				// Micro thumbs are center cropped to the grid thumb size
				if( thumbKind == ADOBE_MICRO_KIND ){
					int targetWidth = GRID_THUMB_SIZE;
					int targetHeight = GRID_THUMB_SIZE;
					thumb = resizeBitmap( bitmap, targetWidth, targetHeight,  ScaleType.CenterCrop );
				}		      
				bitmap.recycle();
			}
		}
		catch (IOException e) {
			Log.e(TAG, "Error creating thumb bitmap. " + e.getMessage() );
			e.printStackTrace();
		}		

		// Writes only when a thumb was produced; otherwise the existing entry is left unchanged.
		if( thumb != null ) {
			// Compress the bitmap into the stream
			try {
				OutputStream thumbOut = cr.openOutputStream(thumbUri);
				thumb.compress(Bitmap.CompressFormat.JPEG,  90, thumbOut);        	
				thumbOut.close();
				updated = true;
			} 
			catch (FileNotFoundException e) {
				Log.e(TAG, "Couldn't create thumb file. " + e.getMessage());
			}
			catch (IOException e) {
				Log.e(TAG, "IOError creating thumb " + e.getMessage());
			}
		}
		return updated;
	}
	
	public static Bitmap resizeBitmap(Bitmap source, int destWidth, int destHeight, ScaleType scaleType) {        
        // Zero sizes are rejected because the scale ratios would be zero.
        if( source == null ) throw new IllegalArgumentException("Source bitmap cannot be null" );
        if( destWidth == 0 ) throw new IllegalArgumentException("DestWidth cannot be zero");
        if( destHeight == 0 ) throw new IllegalArgumentException("DestHeight cannot be zero");

    	// Get the source bitmap dimensions
    	float srcWidth = source.getWidth();
    	float srcHeight = source.getHeight();

    	// Initialize the dest width and height
    	int width = destWidth;
    	int height = destHeight;
    	
    	boolean crop = false;
	    	
    	float r = 0.0f;
    	Rect destRect = new Rect();

    	// Find the scale value and the resulting size for the scale type
    	switch (scaleType) {
     
    		// Crop types scale so the source covers the whole destination, then cut it. Example:
    		// 400x300 into 95x95 gives r = max(0.3167, 0.2375), scaled to 127x95; CenterCrop takes
    		// left 16 to right 111.
    		case CenterCrop:
    		case TopCrop:
    		case BottomCrop:
    		{
    			float rh = destHeight / srcHeight;
    			float rw = destWidth / srcWidth;
				r = Math.max( rh, rw );
				
				width = Math.round(srcWidth * r );
				height = Math.round(srcHeight * r );
				
				// Takes the top-left region of the scaled image.
				if( scaleType == ScaleType.TopCrop ) {
					destRect.top = 0;
					destRect.left = 0;
					destRect.bottom = destHeight;
					destRect.right = destWidth;
				}
				else if( scaleType == ScaleType.CenterCrop ) {
					destRect.top = (height - destHeight)/2;
					destRect.bottom = destRect.top + destHeight;
					destRect.left = (width - destWidth)/2;
					destRect.right = destRect.left + destWidth;
				}
				else {
					// Takes the bottom-right region of the scaled image.
					destRect.top = height - destHeight;
					destRect.left = width - destWidth;
					destRect.bottom = height;
					destRect.right = width;
				}
				crop = true;
    		}
    		break;
    			
    		case FitSmaller:
			{
				float rh = destHeight / srcHeight;
				float rw = destWidth / srcWidth;
				// Same cover scale as the crop types but without cropping, so the result is at
				// least destWidth by destHeight and can exceed one of them.
				r = Math.max( rh, rw );
				
				width = Math.round(srcWidth * r);
				height = Math.round(srcHeight * r);
			}
    		break;
    		
    		// Stretches the source to exactly destWidth by destHeight; the height's ratio is set
    		// with the matrix below.
    		case ScaleToFit:
    			r = destWidth / srcWidth;
    		break;

    		case MaintainAspectRatio:
    		{
	    		float rh = destHeight / srcHeight;
				float rw = destWidth / srcWidth;
				// Fit inside both bounds. Example: 4000x3000 into 800x480 gives r = min(0.12, 0.2)
				// = 0.12, result 480x360.
				r = Math.min( rh, rw );
				
				width = Math.round(srcWidth * r);
				height = Math.round(srcHeight * r);
    		}
    		break;
    	}

    	// Create an empty Bitmap which will contain the new thumbImage
    	Bitmap destBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

    	// Create a Canvas and a new Paint
    	Canvas c = new Canvas();
    	Paint paint = new Paint();
    	// Create a Matrix and scale through setScale
    	Matrix m = new Matrix();
    	m.setScale(r, scaleType == ScaleType.ScaleToFit ? destHeight / srcHeight : r);
    	// Enable dithering and bitmap filtering
    	paint.setDither(true);
    	paint.setFilterBitmap(true);
    	// Set the bitmap to canvas
    	c.setBitmap(destBitmap);
    	// Finally we draw the bitmap to new bitmap by using Matrix
    	c.drawBitmap(source, m, paint);
    	
    	// If crop, then do a second pass to crop the picture
    	if( crop ) {
    		Bitmap newDestBitmap = Bitmap.createBitmap(destBitmap, destRect.left, destRect.top, destRect.width(), destRect.height());
    		// The check avoids recycling the result if the same bitmap object comes back.
    		if( newDestBitmap != destBitmap ) {
    			destBitmap.recycle();
    			destBitmap = newDestBitmap;
    		}
    	}
    	
    	return destBitmap;
	}
}
