/*
 * Drives the activity's toolbar by looking up its title, subtitle, typing-indicator image and
 * thumbnail views by id on every call and changing their text, visibility and gravity. Each setter
 * except setContactIsTyping first hides the typing indicator, then lays out either a centered
 * single title or a bottom-aligned title with subtitle, optionally with an avatar loaded through
 * Glide. setContactIsTyping assumes a subtitle layout is already shown and schedules its own
 * restore.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.ui.TypingDrawable;

public class ActionBar {
    /**
     * The only state; every view lookup goes through it, so calls work only while the activity's
     * content view holds these toolbar ids.
     */
    private Activity activity;


    public ActionBar(Activity activity) {
        this.activity = activity;
    }


    /**
     * BOTTOM gravity pushes the title down toward the subtitle; click listeners left by setContact
     * are not cleared here.
     */
    public void setTwoLinesTitle(String line1, String line2 ) {
        turnOffTypingDots();
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.VISIBLE);

        TextView title = activity.findViewById(R.id.toolbar_title);
        title.setText(line1);
        title.setVisibility(View.VISIBLE);

        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(line2);
        subtitle.setVisibility(View.VISIBLE);

        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.BOTTOM);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
    }


    /**
     * CENTER_VERTICAL with the subtitle layout gone centers one line; title visibility stays as
     * earlier calls left it.
     */
    public void setSimpleTitle(String text ) {
        turnOffTypingDots();
        TextView tv = activity.findViewById(R.id.toolbar_title);
        tv.setText(text);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_image).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.CENTER_VERTICAL);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
    }


    public void setContact(String title, String status, String thumbnailUrl, View.OnClickListener listener ) {
        turnOffTypingDots();
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.VISIBLE);

        TextView title_tv = activity.findViewById(R.id.toolbar_title);
        title_tv.setText(title);
        title_tv.setVisibility(View.VISIBLE);

        TextView status_tv = activity.findViewById(R.id.toolbar_subtitle);
        status_tv.setText(status);
        status_tv.setVisibility(View.VISIBLE);

        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.BOTTOM);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);

        // Avatar and listeners change only for a non-empty URL; with null or "" the thumbnail and
        // listeners keep what a previous call set.
        if (thumbnailUrl!=null && thumbnailUrl.length()>0) {
            ImageView imageView = activity.findViewById(R.id.toolbar_thumbnail);
            imageView.setVisibility(View.VISIBLE);
            // One listener covers avatar, title and subtitle, so tapping anywhere on the header
            // acts the same; null clears all three.
            if (listener!=null) {
                imageView.setOnClickListener(listener);
                title_tv.setOnClickListener(listener);
                status_tv.setOnClickListener(listener);
            }
            else {
                imageView.setOnClickListener(null);
                title_tv.setOnClickListener(null);
                status_tv.setOnClickListener(null);
            }
            Glide.with(activity).load(thumbnailUrl).transform(new GlideCircleTransform(activity)).into(imageView);
        }
    }


    /**
     * The thumbnail is hidden first and reshown only for a non-empty URL, so an empty URL removes
     * an earlier avatar; listeners are untouched.
     */
    public void setContact(String title, String thumbnailUrl ) {
        turnOffTypingDots();
        TextView tv = activity.findViewById(R.id.toolbar_title);
        tv.setText(title);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_image).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.CENTER_VERTICAL);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);

        if (thumbnailUrl!=null && thumbnailUrl.length()>0) {
            ImageView imageView = activity.findViewById(R.id.toolbar_thumbnail);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(activity).load(thumbnailUrl).transform(new GlideCircleTransform(activity)).into(imageView);
        }
    }


    /**
     * After 6050 ms the runnable stops the dots, writes originalText back and hides the image. A
     * setter called within that window hides the dots at once, but the runnable still rewrites the
     * subtitle when it fires.
     */
    public void setContactIsTyping(String originalText ) {
        ImageView status_image = activity.findViewById(R.id.toolbar_subtitle_image);
        // Captured by the runnable, so this exact instance is the one stopped later.
        final TypingDrawable typingDotsDrawable = new TypingDrawable("#FFFFFF");
        final TextView status = activity.findViewById(R.id.toolbar_subtitle);
        status_image.setImageDrawable(typingDotsDrawable);
        status_image.setVisibility(View.VISIBLE);
        typingDotsDrawable.start();
        status.setText("печатает");
        // Restore the original status once the typing indicator has run its course
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                typingDotsDrawable.stop();
                status.setText(originalText);
                turnOffTypingDots();
            }
        }, 6050);
    }


    private void turnOffTypingDots() {
        // Hides only the image; the drawable's animation is stopped solely by the delayed
        // runnable.
        if (activity!=null)
            ((ImageView)activity.findViewById(R.id.toolbar_subtitle_image)).setVisibility(View.GONE);
    }
}
