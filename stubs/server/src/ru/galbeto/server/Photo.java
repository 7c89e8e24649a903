package ru.galbeto.server;

/**
 * A photo a user uploaded (see Photos). It is approved at once; url serves the file back.
 */
public class Photo {

    public final long oid;
    public final String url;
    public final byte[] data;
    public String title;
    public boolean hidden;
    public boolean on = true;
    public boolean avatar;
    /** Seconds of the last change (the app reloads the picture when it changes). */
    public long time = System.currentTimeMillis() / 1000;

    Photo(long oid, String url, byte[] data) {
        this.oid = oid;
        this.url = url;
        this.data = data;
    }
}
