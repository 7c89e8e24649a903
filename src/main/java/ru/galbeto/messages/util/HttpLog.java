package ru.galbeto.messages.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;

public class HttpLog {

    private Context context;
    private final String filename = "datinglog.file";

    public HttpLog(Context context){
        this.context = context;
    }

    /**
     * Errors are caught and only logged, so callers never see a failure.
     */
    public void appendLog(String s){
        // Append mode keeps earlier entries in the app-private file instead of overwriting them;
        // the stream is closed even when the write fails.
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND)) {
            fos.write(s.getBytes());
            Log.d("unseen","written");
        }catch (Exception e){
            Log.d("unseen","failed");
        }
    }
}
