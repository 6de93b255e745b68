/*
 * Uploads one JPEG to goodfon's add form as a multipart POST, sending the goodfon cookies, the
 * chosen catalog, an optional car catalog and tags. The parcelable runnable carries these
 * parameters through a Parcel. run() reports connecting first, sends finish on every path, and
 * sends error afterwards if the upload failed. An upload counts as a success only when doUpload
 * returns true and the server answers 302 or -1.
 */
package com.braneno.goodfonandroid.sites.badfon;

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

public final class UploaderBadfon extends Uploader {
	private static class MyParcelableRunnable extends ParcelableRunnable {
		private final String catalog;
		private final boolean car;
		private final String selectedCar;
		private final String tags;
		private final File file;
		/**
		 * Fields are read in the exact order writeToParcel writes them; changing one side alone
		 * would shift every later field.
		 */
		private MyParcelableRunnable(Parcel parcel) {
			super();
			this.catalog = parcel.readString();
			// The boolean travels as one byte, 1 for true and 0 for false.
			this.car = parcel.readByte() > 0;
			this.selectedCar = parcel.readString();
			this.tags = parcel.readString();
			// The file is rebuilt from the absolute path written by writeToParcel.
			this.file = new File(parcel.readString());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(catalog);
			dest.writeByte((byte) (car ? 1 : 0));
			dest.writeString(selectedCar);
			dest.writeString(tags);
			dest.writeString(file.getAbsolutePath());
		}

		@Override
		public void run() {
			boolean res = false;
			HttpURLConnection connection = null;
			try {
				messenger.sendConnecting();
				connection = ((HttpURLConnection) (new URL("http://www.goodfon.ru/add.php")).openConnection());
				SitesManager.setCookies(SitesManager.Site.goodfon, connection);

				MultiPartFormData formData = new MultiPartFormData(MultiPartFormData.Method.POST, connection, "utf-8");

				formData.setProperty("Accept-Encoding", "utf-8");
				formData.setFile(file, URLEncoder.encode(file.getName(), "utf-8"), "u_file", "image/jpeg");
				formData.setMaxFileSize("MAX_FILE_SIZE", "25165824");
				formData.addData("catal", catalog);
				if (car) {
					// The car catalog field is sent only when the car flag is set.
					formData.addData("catal_avto", selectedCar);
				}
				formData.addData("teg", tags);

				res = formData.doUpload(messenger);
				if (res) {
					int responseCode = connection.getResponseCode();
					Utils.log("server response code: " + responseCode);
					// HttpURLConnection returns -1 when no valid HTTP status can be read, and this
					// code accepts that as a success along with a redirect.
					if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode || -1 == responseCode) {
						res = true;
					} else {
						res = false;
					}
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				Utils.log("cant create connection " + e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				// Sent in finally, so finish goes out even after an exception, and always before
				// any error message.
				messenger.sendFinish();
			}
			if (!res) {
				messenger.sendError();
			}
		}
		
		/**
		 * Rebuilds the runnable through the private Parcel constructor, which is the only way to
		 * create one.
		 */
		public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator() {
			
			@Override
			public Object createFromParcel(Parcel source) {
				return new MyParcelableRunnable(source);
			}
			
			@Override
			public Object[] newArray(int size) {
				return new MyParcelableRunnable[size];
			}
		};
	}

}
