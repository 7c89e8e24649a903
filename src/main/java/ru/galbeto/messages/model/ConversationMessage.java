/*
 * Holds one chat message: its text, server id, send and seen flags, sender flag and unique id,
 * plus a display date string derived from the timestamp. Messages come from explicit values, a
 * server JSON object, a placeholder constructor that takes only a msgId, or a Parcel. setTime
 * keeps timestamp and date together, so paths that set the time, including the Parcel reader,
 * recompute date through LocaleController instead of storing it. The left flag follows from_me: a
 * message from me goes on the right (left false), and any other message goes on the left.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.LocaleController;

public class ConversationMessage implements Parcelable {
    private boolean left;
    private String date;
    private Long timestamp;
    private String body;

    /**
     * Both send-state values are 1, so every JSON-built message gets send 1, and the JSON fallback
     * also uses 1 for seen and from_me.
     */
    private Integer SEND_STATE_DONE = 1;
    private Integer SEND_STATE_WORKING = SEND_STATE_DONE;

    private Integer seen;
    private Long msgId;
    private Integer send;

    /**
     * Sentinel msgId value -1, for a message that has no server id.
     */
    public static Long MSGID_IS_NOT_SET = (long) -1;

    /**
     * When no id is supplied, the value and JSON constructors fill in a random UUID.
     */
    private String uniqueId;
    private Integer from_me;

    public ConversationMessage(Long msgIdArg, String msgArg, Integer fromMeArg, Long timeStampArg, Integer seenArg, Integer sendArg, String uniqueIdArg){
        this.msgId = msgIdArg;
        this.body = msgArg;
        this.from_me = fromMeArg;

        // from_me 1 puts the message on the right (left false); any other value, such as 0, puts
        // it on the left.
        if (fromMeArg==1){
            setLeft(false);
        } else {
            setLeft(true);
        }
        setTime(timeStampArg);
        setDate(timeStampArg);
        setSeen(seenArg);
        setSend(sendArg);

        if (uniqueIdArg==null){
            this.uniqueId = UUID.randomUUID().toString();
        } else {
            this.uniqueId = uniqueIdArg;
        }
    }

    public ConversationMessage(JSONObject jsonObject) throws JSONException {
        try {
            setBody(jsonObject.getString("msg"));
            setTime(jsonObject.getLong("timestamp"));
            setMsgId(jsonObject.getLong("msgid"));
            setSeen(jsonObject.getInt("seen"));
            from_me = jsonObject.getInt("from_me");
            send = SEND_STATE_WORKING;
            // Compares the text form of from_me, so a numeric 1 and a string "1" both give
            // right-side placement.
            if (jsonObject.getString("from_me").equals("1")){
                setLeft(false);
            } else {
                setLeft(true);
            }
            if (jsonObject.has("unique_id")) {
                uniqueId = jsonObject.getString("unique_id");
            } else {
                uniqueId = UUID.randomUUID().toString();
            }
        }catch (JSONException e){
            // If any field fails, only msgid is read again. The message becomes a placeholder with
            // time 1, seen, send and from_me all 1, on the right side. If msgid itself cannot be
            // read, the error is thrown, so the caller skips this message.
            Log.d("unseen", "JSON format failed:" + e.toString()
                    + " filling with dummy message (hoping msgid is set)");
            try {
                setMsgId(jsonObject.getLong("msgid"));
                setBody("Dummy message text");
                setTime((long) 1);
                setSeen(SEND_STATE_WORKING);
                send = SEND_STATE_WORKING;
                from_me = SEND_STATE_WORKING;
                setLeft(false);
                uniqueId = UUID.randomUUID().toString();
            } catch (JSONException e1) {
                Log.d("unseen", "Critical error. Skipped"+e1.toString());
                throw e1;
            }

        }
    }

    public void setMsgId(Long msgIdArg){
        msgId = msgIdArg;
    }

    public Long getMsgId(){
        return msgId;
    }

    public void setUniqueId(String uniqueIdArg){
        uniqueId = uniqueIdArg;
    }

    public String getUniqueId(){
        return uniqueId;
    }

    public void setSeen(Integer seenArg){
        seen = seenArg;
    }

    public Integer getSeen(){
        return seen;
    }

    public void setSend(Integer sendArg){
        send = sendArg;
    }

    public Integer getSend(){
        if (send!=0){
            return send;
        } else {
            return 0;
        }
    }

    public boolean isSeen(){
        // Any positive seen value counts as seen; 0 or a negative value does not.
        if (seen>0){
            return true;
        } else {
            return false;
        }
    }

    public void setBody(String message) {
        this.body = message;
    }

    public String getBody() {
        return body;
    }

    /**
     * Recomputes date as well, so the date string follows each timestamp set through here.
     */
    public void setTime(Long timestamp){
        this.timestamp = timestamp;
        setDate(timestamp);
    }

    public Long getTime(){
        return timestamp;
    }

    public String getShortTime(){
        return LocaleController.stringShortTime(timestamp);
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public boolean getLeft(){
        return left;
    }

    public Integer getFromMe(){
        return from_me;
    }

    /**
     * true stores 1 and false stores 0; left is not touched, so it has to be set separately to
     * match.
     */
    public void setFromMe(Boolean bool){
        if (bool){
            this.from_me = 1;
        } else {
            this.from_me = 0;
        }
    }

    public void setDate(Long timestamp){
        date = LocaleController.stringMessagesDateDivider(timestamp);
    }

    public String getDate(){
        return date;
    }

    // placeholder message with the given msgId
    public ConversationMessage(Long msgId){
        // from_me becomes 1, time 1, seen and send 0; left keeps its default false, which matches
        // from_me 1, and uniqueId stays null.
        Log.d("unseen", "setting empty message:");
        setBody("текст моего сообщения");
        setTime((long) 1);
        setMsgId(msgId);
        setSeen(0);
        setSend(0);
        setFromMe(true);
    }

    // Parcelable implementation
    public ConversationMessage(Parcel in) {
        // Reads in writeToParcel's order. The time goes through setTime, so date is rebuilt from
        // the timestamp rather than read from the Parcel.
        left = in.readByte() != 0;
        setTime(in.readLong());
        body = in.readString();
        seen = in.readInt();
        msgId = in.readLong();
        send = in.readInt();
        uniqueId = in.readString();
        from_me = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // left travels as one byte: 1 for true, 0 for false.
        parcel.writeByte((byte) (left ? 1 : 0));
        parcel.writeLong(timestamp);
        parcel.writeString(body);
        parcel.writeInt(seen);
        parcel.writeLong(msgId);
        parcel.writeInt(send);
        parcel.writeString(uniqueId);
        parcel.writeInt(from_me);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ConversationMessage createFromParcel(Parcel in) {
            return new ConversationMessage(in);
        }

        @Override
        public ConversationMessage[] newArray(int size) {
            return new ConversationMessage[size];
        }
    };
}
