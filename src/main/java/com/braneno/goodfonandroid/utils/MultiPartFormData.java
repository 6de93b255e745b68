/*
 * Builds the request body from recorded text parts and sends it with a declared fixed length. The
 * setters only record headers and text, so they must all run before doUpload or doRawPost, which
 * encode the body, set its exact size, write it and then read the status code. Uploads use data
 * and the file; raw posts use only rawData.
 */
package com.braneno.goodfonandroid.utils;

import com.braneno.goodfonandroid.handler.StrongMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts a form over an HttpURLConnection that is not yet connected: either multipart/form-data
 * with one file (doUpload) or a raw body whose headers the caller sets (doRawPost). Redirects are
 * not followed, so a 302 answer stays visible to the caller.
 */
public final class MultiPartFormData {

    public enum Method { POST }

    private static final String CRLF = "\r\n";

    private final HttpURLConnection connection;
    private final String charset;
    private final String boundary = "----FormBoundary" + Long.toHexString(System.currentTimeMillis());
    private final StringBuilder data = new StringBuilder();
    private final StringBuilder rawData = new StringBuilder();
    private String maxFileSize = "";
    private File file;
    private String fileHeader;

    public MultiPartFormData(Method method, HttpURLConnection connection, String charset) throws IOException {
        this.connection = connection;
        this.charset = charset;
        connection.setRequestMethod(method.name());
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
    }

    public void setProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    private String part(String field) {
        // Each part opens with the boundary line and its disposition; callers append two CRLFs,
        // since a blank line must separate a part's headers from its content.
        return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + field + "\"";
    }

    public void setFile(File file, String name, String field, String mime) {
        this.file = file;
        fileHeader = part(field) + "; filename=\"" + name + "\"" + CRLF
                + "Content-Type: " + mime + CRLF + CRLF;
    }

    /**
     * PHP reads MAX_FILE_SIZE only when it comes before the file, so it is sent first.
     */
    public void setMaxFileSize(String field, String value) {
        maxFileSize = part(field) + CRLF + CRLF + value + CRLF;
    }

    public void addData(String field, String value) {
        data.append(part(field)).append(CRLF).append(CRLF).append(value).append(CRLF);
    }

    public void addRawData(String raw) {
        rawData.append(raw);
    }

    /**
     * Sends the fields and then the file, reporting the file's progress in percent. True when all
     * was sent and the server answered without an error status.
     */
    public boolean doUpload(StrongMessenger messenger) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // fileHeader and file are set only by setFile, so setFile must come first. The head is
            // encoded now because its byte length, not its character count, goes into the declared
            // size.
            final byte[] head = (maxFileSize + data + fileHeader).getBytes(charset);
            final byte[] tail = (CRLF + "--" + boundary + "--" + CRLF).getBytes(charset);
            final long size = file.length();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body must then be exactly head plus file plus tail bytes, so a file whose size
            // changes while it is read makes the send fail.
            connection.setFixedLengthStreamingMode((int) (head.length + size + tail.length));
            messenger.sendStartDownloading(100);
            in = new FileInputStream(file);
            out = connection.getOutputStream();
            out.write(head);
            final byte[] buffer = new byte[8192];
            long sent = 0;
            int percent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                // Progress is sent only when the whole percent rises: with size 20000 and
                // 8192-byte reads, 8192 gives 40, 16384 gives 81 and 20000 gives 100. An empty
                // file never enters the loop, so size is never a zero divisor.
                if (sent * 100 / size > percent) {
                    percent = (int) (sent * 100 / size);
                    messenger.sendProgress(percent);
                }
            }
            // The tail's leading CRLF ends the file part, and the boundary with two trailing
            // dashes closes the form.
            out.write(tail);
            out.flush();
            // Reading the status waits for the server; with redirects off, a 302 is under 400 and
            // counts as success.
            return isAnswerOk();
        } catch (IOException e) {
            Utils.log("upload failed " + e.getMessage());
            return false;
        } finally {
            StreamUtils.silentlyClose(in, out);
        }
    }

    public boolean doRawPost() {
        OutputStream out = null;
        try {
            final byte[] body = rawData.toString().getBytes(charset);
            // Only the length is set here, so any Content-Type for the raw body has to come
            // through setProperty first.
            connection.setFixedLengthStreamingMode(body.length);
            out = connection.getOutputStream();
            out.write(body);
            out.flush();
            return isAnswerOk();
        } catch (IOException e) {
            Utils.log("post failed " + e.getMessage());
            return false;
        } finally {
            StreamUtils.silentlyClose(out);
        }
    }

    private boolean isAnswerOk() throws IOException {
        final int code = connection.getResponseCode();
        Utils.log("server answered " + code);
        return code < HttpURLConnection.HTTP_BAD_REQUEST;
    }
}
