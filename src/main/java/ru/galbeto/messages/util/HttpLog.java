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
        try{
            // Append mode keeps earlier entries in the app-private file instead of overwriting
            // them.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND);
            fos.write(s.getBytes());
            fos.close();
            Log.d("unseen","written");
        }catch (Exception e){
            Log.d("unseen","failed");
        }
    }
}
