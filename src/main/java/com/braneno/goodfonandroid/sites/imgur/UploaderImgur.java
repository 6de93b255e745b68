package com.braneno.goodfonandroid.sites.imgur;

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

public final class UploaderImgur extends Uploader{

	/**
	 * Объект, отправляющий файл на goodfon://
	 * Класс создан, чтобы все параметры препересылать в parcel 
	 *
	 */
	private static class MyParcelableRunnable extends ParcelableRunnable {

		
		
		/////////////////////////////////////////
		///////Parcelable implementation/////////
		/////////////////////////////////////////
		// In order for the Creator to work, the creation of the object must be split between the Creator and the private constructor
		public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator<MyParcelableRunnable>() 
		{
			// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
			@Override
			public final MyParcelableRunnable createFromParcel(Parcel in)
			{
				return new MyParcelableRunnable(in);
			}

			// We just need to copy this and change the type to match our class
			@Override
			public final MyParcelableRunnable[] newArray(int size)
			{
				return new MyParcelableRunnable[Math.max(0, size)];
			}
		};

		//constant with what file upload
		private final String catalog;
		//sets car previous or not
		private final boolean car;
		//selected car with what file upload
		private final String selectedCar;
		//tags splitted by comma
		private final String tags;
		//file to upload
		private final File file;

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			// We just need to write each field into the
			// parcel. When we read from parcel, they
			// will come back in the same order
			dest.writeString(catalog);
			dest.writeByte((byte) (car?1:0));
			dest.writeString(selectedCar);
			dest.writeString(tags);
			dest.writeString(file.getAbsolutePath());
		}

		// Deserialization constructor used by the Creator
		private MyParcelableRunnable(Parcel in) 
		{
			//read in the same order as write
			catalog = in.readString();
			car = (in.readByte()>0);
			selectedCar = in.readString();
			tags = in.readString();
			file = new File(in.readString());
		}
		/////////////////////////////////////////
		///////End Parcelable implementation/////
		/////////////////////////////////////////
		
		@Override
		public void run() {
			HttpURLConnection connection = null;
			boolean uploaded = false;
			try {
				messenger.sendConnecting();
				connection = (HttpURLConnection) new URL("http://www.goodfon.ru/add.php").openConnection();
				SitesManager.setCookies(SitesManager.Site.goodfon, connection);
				final MultiPartFormData multiPart = new MultiPartFormData(MultiPartFormData.Method.POST, connection, "utf-8");
				multiPart.setProperty("Accept-Encoding", "utf-8");
				multiPart.setFile(file, URLEncoder.encode(file.getName(),"utf-8"),"u_file", "image/jpeg");
				multiPart.setMaxFileSize("MAX_FILE_SIZE","25165824");
				multiPart.addData("catal", catalog);
				if(car)
					multiPart.addData("catal_avto", selectedCar);
				multiPart.addData("teg", tags);
				uploaded = multiPart.doUpload(messenger);
				if(uploaded)
				{
					int code = connection.getResponseCode();
					Utils.log("server response code: "+code);
					uploaded = HttpURLConnection.HTTP_MOVED_TEMP==code||-1==code;
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				Utils.log("cant create connection "+e.getMessage());
			}
			finally
			{
				if(connection!=null) connection.disconnect();
				messenger.sendFinish();
			}
			if(!uploaded)
			{
				messenger.sendError();
			}
		}
		
	}
}
