package cn.evrorio.analysis.bug;

import cn.evrorio.analysis.data.common.net.HttpPostRequest;
import cn.evrorio.analysis.data.common.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * Posts one file as a single multipart/form-data part named "file". Each request gets a random
 * UUID boundary, used both in the header and in the body.
 */
public class FileUploadRequest extends HttpPostRequest
{

    public FileUploadRequest(String url)
    {
        super(url);
        closed = false;
        boundary = UUID.randomUUID().toString();
        boundaryPrefix = "--";
        newLine = "\r\n";
        contentType = "multipart/form-data";
    }

    @Override
    public void performRequest()
    {
        // The file must be set and exist; otherwise error 3001 is reported and no connection is
        // made.
        if (file == null || !file.exists())
        {
            onErr(3001, "\u6587\u4EF6\u4E0D\u5B58\u5728");
        } else
        {
            super.performRequest();
        }
    }

    /**
     * Body layout: "--boundary", part headers, a blank line, the raw file bytes, CRLF, then the
     * closing "--boundary--". Streams are closed in finally, and IO exceptions still propagate to
     * the caller.
     */
    @SneakyThrows
    public void writeData(HttpURLConnection httpurlconnection)
    {
        OutputStream outputstream = null;
        DataOutputStream dataoutputstream = null;
        FileInputStream fileinputstream = null;
        try
        {
            outputstream = httpurlconnection.getOutputStream();
            dataoutputstream = new DataOutputStream(httpurlconnection.getOutputStream());
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(boundaryPrefix);
            stringbuffer.append(boundary);
            stringbuffer.append(newLine);
            stringbuffer.append((new StringBuilder()).append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(newLine).toString());
            stringbuffer.append((new StringBuilder()).append("Content-Type: application/octet-stream; charset=utf-8").append(newLine).toString());
            stringbuffer.append(newLine);
            dataoutputstream.write(stringbuffer.toString().getBytes());
            fileinputstream = new FileInputStream(file);
            copyStream(fileinputstream, dataoutputstream);
            dataoutputstream.write(newLine.getBytes());
            dataoutputstream.write((new StringBuilder()).append(boundaryPrefix).append(boundary).append(boundaryPrefix).append(newLine).toString().getBytes());
            dataoutputstream.flush();
        }
        finally
        {
            FileUtils.close(fileinputstream);
            FileUtils.close(dataoutputstream);
            FileUtils.close(outputstream);
        }
    }

    @Override
    public HttpURLConnection getConnection(String s)
    {
        HttpURLConnection httpurlconnection = super.getConnection(s);
        // The boundary here must match the one written in writeData, or the server cannot split
        // the parts.
        httpurlconnection.setRequestProperty("Content-type", (new StringBuilder()).append(contentType).append(";boundary=").append(boundary).toString());
        return httpurlconnection;
    }

    /**
     * Copies in bufferSize chunks until end of stream; the caller closes both streams.
     */
    @SneakyThrows
    protected void copyStream(InputStream inputstream, OutputStream outputstream)
    {
        byte abyte0[] = new byte[bufferSize];
        int i;
        while ((i = inputstream.read(abyte0)) != -1)
        {
            outputstream.write(abyte0, 0, i);
        }
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    private File file;
    private final String tag = "httpPost";
    private boolean closed;
    private String boundary;
    private String boundaryPrefix;
    private String newLine;
    private String contentType;
    protected static int bufferSize = 1024;
}
