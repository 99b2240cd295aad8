/*
 * Creates uniquely named image and video files in the shared public pictures directory and turns
 * files into content URIs through the support FileProvider under one fixed authority.
 * getImageFileForUri maps a URI back to a file by its last path segment in that same directory.
 */
package com.zenmebex.android.data.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileProvider extends android.support.v4.content.FileProvider {

	/* *** Image Files *** */
	@NonNull
	public static File getTempFileForImage() throws IOException {
		// The timestamp is to the second, and File.createTempFile adds random characters between
		// prefix and suffix, so two calls in the same second still get distinct names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "GD_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// createTempFile creates the empty file on disk and throws IOException if the directory is
		// missing or not writable.
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		return image;
	}

	/*
	 * * * Video File Start * * *
	 * Where we create the new file we should put the extension as
	 * .mp4 to show it is a video
	 ****
	 */
	public static File getTempFileForVideo() throws IOException{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String name = "GD_" + timeStamp +"_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// Video files also go to the pictures directory, with an .mp4 suffix.
		File video = File.createTempFile(name,".mp4",storageDir);

		return video;
	}

	@NonNull
	public static Uri getUriForImageFile(Context context) throws IOException {
		// Each call creates a new temp file, so repeated calls leave one file per call.
		return FileProvider.getUriForFile(context,
				"com.ibm.gd.cloudfaststart2018.fileprovider",
				getTempFileForImage());
	}

	public static Uri getUriForImageFile(Context context, Uri possibleContentUri) throws IOException {
		// The URI path is treated as a filesystem path, so this works only when the URI already
		// points at a real file.
		File possibleFile = new File(possibleContentUri.getPath());
		return FileProvider.getUriForFile(context,
				"com.ibm.gd.cloudfaststart2018.fileprovider",
				possibleFile);
	}

	@NonNull
	public static File getImageFileForUri(Uri contentUri) throws FileNotFoundException {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Only the last segment is used, so a file saved by getTempFileForImage resolves back
		// because it lives in this directory.
		File possibleFile = new File(path, contentUri.getLastPathSegment());
		if (possibleFile.exists()) {
			return possibleFile;
		} else {
			throw new FileNotFoundException(possibleFile.getAbsolutePath());
		}
	}

}
