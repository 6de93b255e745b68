/*
 * Uploads one JPEG wallpaper to goodfon as a multipart form post, from a runnable that can be
 * passed between Android components as a Parcelable. The runnable carries the catalog, an optional
 * car subcategory, tags and the file, reports progress through the inherited messenger, and treats
 * a temporary redirect as a successful upload.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.os.Parcel;
import android.os.Parcelable;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.MultiPartFormData;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class UploaderGoodfon extends Uploader {
	
	private static class MyParcelableRunnable extends ParcelableRunnable {
		private final String catalog;
		private final boolean car;
		private final String selectedCar;
		private final String tags;
		private final File file;
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them; the car flag travels as
		 * a byte, 1 or 0, and the file as its absolute path.
		 */
		private MyParcelableRunnable(final Parcel source){
			super();
			
			catalog = source.readString();
			car = source.readByte() > 0;
			selectedCar = source.readString();
			tags = source.readString();
			file = new File(source.readString());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(catalog);
			dest.writeByte((byte) (car ? 1 : 0));
			dest.writeString(selectedCar);
			dest.writeString(tags);
			dest.writeString(file.getAbsolutePath());
		}
		
		public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator<MyParcelableRunnable>() {

			@Override
			public MyParcelableRunnable[] newArray(int size) {
				return new MyParcelableRunnable[size];
			}

			@Override
			public MyParcelableRunnable createFromParcel(Parcel source) {
				return new MyParcelableRunnable(source);
			}
		};

		@Override
		public void run() {
			boolean isUploaded = false;
			HttpURLConnection connection = null;
			try {
				messenger.sendConnecting();
				
				connection = (HttpURLConnection) new URL("http://www.goodfon.ru/add.php").openConnection();
				// Site cookies are attached through SitesManager before the form is written, so
				// the post carries the stored goodfon session.
				SitesManager.setCookies(SitesManager.Site.goodfon, connection);
				
				final MultiPartFormData formData = new MultiPartFormData(MultiPartFormData.Method.POST, connection, "utf-8");
				formData.setProperty("Accept-Encoding", "utf-8");
				
				formData.setFile(file, URLEncoder.encode(file.getName(), "utf-8"), "u_file", "image/jpeg");
				

				// Declares a limit of 24 MiB, 1024 * 1024 * 24 = 25165824 bytes.
				formData.setMaxFileSize("MAX_FILE_SIZE", String.valueOf(1024 * 1024 * 24));
				formData.addData("catal", catalog);
				    
				// catal_avto is sent only when the car flag is set.
				if (car) {
					formData.addData("catal_avto", selectedCar);				
				}
				    
				formData.addData("teg", tags);
				
				isUploaded = formData.doUpload(messenger);
				
				if (isUploaded) {
					final int serverResponse = connection.getResponseCode();
					Utils.log("server response code: " + serverResponse);
					// Only a 302, or the -1 that HttpURLConnection returns when no valid status
					// code can be read, counts as uploaded.
					isUploaded = HttpURLConnection.HTTP_MOVED_TEMP == serverResponse || -1 == serverResponse;
				}
			} catch (MalformedURLException ex) {
			} catch (IOException ex) {
				Utils.log("cant create connection " + ex.getMessage());
			} finally {
				if (null != connection) {
					connection.disconnect();
				}
				// sendFinish goes out on every path, and sendError follows it only when the upload
				// was not confirmed.
				messenger.sendFinish();
			}
			if (!isUploaded) {
				messenger.sendError();
			}
		}
	}
	
	private static final Pattern spaces = Pattern.compile(" ");
}
