// Stands in for VolleyPlus's com.android.volley.request.SimpleMultiPartRequest (library not served
// here): a served Volley 1.2.1 StringRequest whose body is multipart/form-data made of the added
// string params and files; the reply is delivered as a String.
package com.android.volley.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a multipart/form-data body when getBody runs: each text param, then each file, in the
 * order added, each as a part opened by the random boundary, ending with the closing boundary.
 * Files are read from disk only then, so a missing file fails there as UncheckedIOException.
 * Headers given to setHeaders replace the default ones entirely.
 */
public class SimpleMultiPartRequest extends com.android.volley.toolbox.StringRequest {

    private final String boundary = "----VolleyMultipart" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> stringParams = new LinkedHashMap<>();
    private final Map<String, String> files = new LinkedHashMap<>();
    private Map<String, String> headers;

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    /** Adds a text part. */
    public void addStringParam(String name, String value) {
        stringParams.put(name, value);
    }

    /** Adds a file part read from filePath when the body is built. */
    public void addFile(String name, String filePath) {
        files.put(name, filePath);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : stringParams.entrySet()) {
                write(body, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=" + getParamsEncoding() + "\r\n\r\n");
                body.write(param.getValue().getBytes(getParamsEncoding()));
                write(body, "\r\n");
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                File f = new File(file.getValue());
                write(body, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n");
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
                write(body, "\r\n");
            }
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
