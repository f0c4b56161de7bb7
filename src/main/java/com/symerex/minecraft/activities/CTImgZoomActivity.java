/*
 * Shows one drawable full-screen in a pan-and-zoom view, then a long toast with a hint. The
 * drawable is named by the launching intent's PATH_IMAGE extra, and the view is added into the
 * container of the empty layout.
 */
package com.symerex.minecraft.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.symerex.minecraft.R;
import com.polites.android.GestureImageView;

public class CTImgZoomActivity extends Activity {
    protected GestureImageView view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.empty);
        // The launching intent must carry extras, because getExtras returns null when there are
        // none and the bundle is used below without a check.
        Bundle bundle = getIntent().getExtras();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view = new GestureImageView(this);

        String image = bundle.getString("PATH_IMAGE");
        view.setLayoutParams(params);
        // getIdentifier looks the name up among drawables at run time, so the extra must hold a
        // resource name without extension, not a file path. An unknown name yields id 0.
        view.setImageResource(getResources().getIdentifier(image, "drawable", getPackageName()));

        // setContentView must run first, or findViewById finds no container with id layout to hold
        // the zoom view.
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
        layout.addView(view);

        Toast.makeText(getApplicationContext(),R.string.image_zoom_message,Toast.LENGTH_LONG).show();
    }
}
