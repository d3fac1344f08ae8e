// Stand-in for the okhttputils HTTP helper (com.zhy:okhttputils, not served by any registry): only the members this app calls.
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** Saves the response body as destFileDir/destFileName and answers with that file. */
public abstract class FileCallBack extends Callback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty response body");
        }
        File dir = new File(destFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destFileName);
        // The body is written to a .part file, which is renamed to the target on success. The
        // library writes straight to the target and reports download progress; this stub reports
        // no progress.
        File part = new File(dir, destFileName + ".part");
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
        return file;
    }
}
