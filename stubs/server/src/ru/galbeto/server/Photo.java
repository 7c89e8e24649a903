package ru.galbeto.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A photo of an account, with what the app's Photo JSON carries.
 */
public class Photo {

    private static final AtomicLong NEXT_OID = new AtomicLong(500001);

    public final long oid;
    public final long time = System.currentTimeMillis() / 1000;
    public String descr = "";
    /** "R" shown to all, "H" hidden behind the owner's hidden-photo password. */
    public String type = "R";
    /** 0 pending, 1 approved, -1 declined. */
    public long approved = 1;
    /** 0 on, -1 off. */
    public long state = 0;
    public boolean avatar;
    public final String bigUrl;
    public final String thumbnailUrl;

    public Photo(StubServer server) {
        this.oid = NEXT_OID.getAndIncrement();
        this.bigUrl = server.baseUrl() + "/pics/photo_big.gif?oid=" + oid;
        this.thumbnailUrl = server.baseUrl() + "/pics/photo_small.gif?oid=" + oid;
    }

    public boolean hidden() {
        return type.equals("H");
    }

    /** Shown on the owner's profile (approved and switched on). */
    public boolean shown() {
        return approved == 1 && state == 0;
    }
}
