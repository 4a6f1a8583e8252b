/*
 * Uploads a single file as a multipart/form-data POST under the form field "file". The constructor
 * picks a random UUID boundary. getConnection puts that boundary into the Content-type header and
 * writeData writes it around the body, so both must run on the same instance. setFile has to be
 * called before performRequest; if no file is set or the file does not exist, nothing is sent and
 * onErr receives code 3001.
 */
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
        if (file == null || !file.exists())
        {
            onErr(3001, "\u6587\u4EF6\u4E0D\u5B58\u5728");
        } else
        {
            super.performRequest();
        }
    }

    /**
     * Writes one part in this order: "--boundary" and CRLF, the Content-Disposition and
     * Content-Type headers, a blank line, the raw file bytes, CRLF, then the closing line.
     * SneakyThrows lets I/O exceptions escape without being declared, and the finally block closes
     * the file and output streams either way.
     */
    @SneakyThrows
    public void writeData(HttpURLConnection connection)
    {
        OutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        FileInputStream fileInputStream = null;
        try
        {
            outputStream = connection.getOutputStream();
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            StringBuffer header = new StringBuffer();
            header.append(boundaryPrefix);
            header.append(boundary);
            header.append(newLine);
            header.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + newLine);
            header.append("Content-Type: application/octet-stream; charset=utf-8" + newLine);
            header.append(newLine);
            dataOutputStream.write(header.toString().getBytes());
            fileInputStream = new FileInputStream(file);
            copyStream(fileInputStream, dataOutputStream);
            dataOutputStream.write(newLine.getBytes());
            // The extra "--" after the boundary marks the end of the multipart body.
            dataOutputStream.write((boundaryPrefix + boundary + boundaryPrefix + newLine).getBytes());
            dataOutputStream.flush();
        }
        finally
        {
            FileUtils.close(fileInputStream);
            FileUtils.close(dataOutputStream);
            FileUtils.close(outputStream);
        }
    }

    @Override
    public HttpURLConnection getConnection(String url)
    {
        HttpURLConnection connection = super.getConnection(url);
        // Produces a header such as multipart/form-data;boundary=<uuid>, which matches the
        // delimiter lines that writeData emits.
        connection.setRequestProperty("Content-type", contentType + ";boundary=" + boundary);
        return connection;
    }

    /**
     * Copies in bufferSize chunks until read returns -1; neither stream is closed here.
     */
    @SneakyThrows
    protected void copyStream(InputStream in, OutputStream out)
    {
        byte buffer[] = new byte[bufferSize];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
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
