/*
 * Uploads an image file to wallbase.cc as four POSTs in a fixed order: a multipart file upload, an
 * upload-complete notice with the file name, a tag post, and a final form that applies the upload
 * with the image size. Each step sends the wallbase cookies from SitesManager. The work runs in a
 * Parcelable runnable that carries only the file's absolute path across a Parcel and reports
 * progress through the inherited messenger.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.MultiPartFormData;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class UploaderWallbase extends Uploader {

	/**
	 * Holds just the file to upload, so it can be rebuilt from a Parcel and run later.
	 */
	private static class MyParcelableRunnable extends ParcelableRunnable {

		/**
		 * Android rebuilds Parcelables through a public static CREATOR field; this one delegates
		 * to the Parcel constructor.
		 */
		public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator<MyParcelableRunnable>() {
			@Override
			public MyParcelableRunnable createFromParcel(final Parcel in) {
				return new MyParcelableRunnable(in);
			}

			@Override
			public MyParcelableRunnable[] newArray(final int size) {
				return new MyParcelableRunnable[size];
			}
		};

		private final File file;

		/**
		 * Reads the single string that writeToParcel writes; the two must stay in step if fields
		 * are added.
		 */
		private MyParcelableRunnable(final Parcel in) {
			file = new File(in.readString());
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(file.getAbsolutePath());
		}

		@Override
		public void run() {
			// Starts false so that any exception leaves the upload marked as failed.
			boolean isUploaded = false;
			HttpURLConnection conn = null;
			try {
				messenger.sendConnecting();
				URL url = new URL("http://wallbase.cc/upload2.php");
				conn = (HttpURLConnection) url.openConnection();
				SitesManager.setCookies(SitesManager.Site.wallbase, conn);
				final MultiPartFormData formData = new MultiPartFormData(
						MultiPartFormData.Method.POST, conn, "utf-8");
				formData.setProperty("User-Agent", "Shockwave Flash");
				formData.setProperty("Accept", "text/*");

				// The encoded name is used as the Filename field and later as the key in the apply
				// form, for example "my pic.jpg" becomes "my+pic.jpg".
				final String fileName = URLEncoder.encode(file.getName(),
						"utf-8");
				formData.setFile(file, fileName, "Filedata",
						"application/octet-stream");
				formData.addData("Filename", fileName);
				formData.addData("folder", "/uploads");
				formData.addData("fileext", "*.jpg;*.png;*.gif");
				formData.addData("Upload", "Submit Query");
				isUploaded = formData.doUpload(messenger);
				url = new URL("http://wallbase.cc/index.php/upload/upload_oncomplete/");
				conn = (HttpURLConnection) url.openConnection();
				final MultiPartFormData sendFilename = new MultiPartFormData(
						MultiPartFormData.Method.POST, conn, "utf-8");
				final String postString = ("name=" + fileName + "&type=.jpg");
				conn.setRequestProperty("Host", "wallbase.cc");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Content-Length", Integer
						.toString(postString.getBytes("utf-8").length));
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Origin", "http://walbase.cc");
				conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Referer", "http://wallbase.cc/upload");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				SitesManager.setCookies(SitesManager.Site.wallbase, conn);
				sendFilename.addRawData(postString);
				// Because && short-circuits, once a step fails the later doRawPost calls are
				// skipped, although their connections are still opened and configured.
				isUploaded = isUploaded && sendFilename.doRawPost();
				url = new URL("http://wallbase.cc/tags/id2info/");
				conn = (HttpURLConnection) url.openConnection();
				final MultiPartFormData sendTag = new MultiPartFormData(
						MultiPartFormData.Method.POST, conn, "utf-8");
				final String tags = "tags=rabbits&tagid=0";
				conn.setRequestProperty("Host", "wallbase.cc");
				conn.setRequestProperty("Connection", "keep-alive");
				// The length is the UTF-8 byte count of the body, for example
				// "tags=rabbits&tagid=0" gives "20".
				conn.setRequestProperty("Content-Length",
						Integer.toString(tags.getBytes("utf-8").length));
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Origin", "http://walbase.cc");
				conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Referer", "http://wallbase.cc/upload");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				SitesManager.setCookies(SitesManager.Site.wallbase, conn);
				sendTag.addRawData(tags);
				isUploaded = isUploaded && sendTag.doRawPost();
				url = new URL("http://wallbase.cc/index.php/upload/do_upload");
				conn = (HttpURLConnection) url.openConnection();
				final MultiPartFormData apply = new MultiPartFormData(
						MultiPartFormData.Method.POST, conn, "utf-8");

				final BitmapFactory.Options bitmapSizes = BitmapUtils
						.getBitmapSizes(file);
				// Width and height come from BitmapUtils, for example a 1920 by 1080 image gives
				// "1920x1080".
				final String sizes = bitmapSizes.outWidth + "x" + bitmapSizes.outHeight;
				// %5B and %5D are the encoded brackets. With fileName "a.jpg", each field below is
				// sent as inp[a.jpg][field], for example inp[a.jpg][size]=1920x1080.
				final String inp = "&inp%5B" + fileName + "%5D%5B";
				final String postDataString = "inp_global_tags=" + inp + "filename%5D=" + fileName + inp + "md5%5D="
						+ inp + "board%5D=2" + inp + "tags%5D=" + inp + "purity%5D=0" + inp + "source%5D="
						+ inp + "size%5D=" + sizes + inp + "imgtype%5D=1" + inp + "suggests%5D=";
				conn.setRequestProperty("Host", "wallbase.cc");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Content-Length", Integer
						.toString(postDataString.getBytes("utf-8").length));
				conn.setRequestProperty("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,* / *;q=0.8");
				conn.setRequestProperty("Origin", "http://walbase.cc");
				conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Referer", "http://wallbase.cc/upload");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				SitesManager.setCookies(SitesManager.Site.wallbase, conn);
				apply.addRawData(postDataString);
				isUploaded = isUploaded && apply.doRawPost();
			} catch (final MalformedURLException e) {
				isUploaded = false;
			} catch (final IOException e) {
				Utils.log("cant create connection " + e.getMessage());
				isUploaded = false;
			} finally {
				// Only the connection last assigned to conn is disconnected here.
				if (conn != null) {
					conn.disconnect();
				}
				// Finish is always sent first, and an error follows it only when a step failed or
				// threw.
				messenger.sendFinish();
			}
			if (!(isUploaded)) {
				messenger.sendError();
			}
		}
	}
}
