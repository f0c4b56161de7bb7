package com.symerex.minecraft.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.minecraft.R;
import com.symerex.minecraft.activities.CTImgZoomActivity;
import com.symerex.minecraft.models.CtgContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the view of one content row for each content type.
 */
public class CtgViewFactory {

    public enum ContentType {
        TEXT, IMAGE, GIF, MUSIC, VIDEO
    }

    public View getTextView(Context context, CtgContent content) {
        TextView textView = new TextView(context);
        textView.setText(content.getValue());
        return textView;
    }

    /**
     * The drawable the value names; a tap opens it in CTImgZoomActivity.
     */
    public View getImageView(final Context context, final CtgContent content) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(context.getResources().getIdentifier(content.getValue(), "drawable", context.getPackageName()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CTImgZoomActivity.class);
                intent.putExtra("PATH_IMAGE", content.getValue());
                context.startActivity(intent);
            }
        });
        return imageView;
    }

    /**
     * The GIF asset the value names, animated from API 28 on; older platforms show its first
     * frame. An unreadable asset gives an empty view.
     */
    public View getGifView(Context context, CtgContent content) {
        ImageView imageView = new ImageView(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.getAssets(), content.getValue()));
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
                imageView.setImageDrawable(drawable);
            } else {
                InputStream inputStream = context.getAssets().open(content.getValue());
                imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageView;
    }

    /**
     * The caller fills in the button_music and textMusic views.
     */
    public View getMusicView(Context context, CtgContent content) {
        return LayoutInflater.from(context).inflate(R.layout.layout_music_container, null);
    }

    public View getVideoButton(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.layout_youtube_container, null);
    }
}
