/*
 * Builds the update screen in code: a vertical layout with the version name and code from
 * BuildConfig and a button that sends an ACTION_VIEW intent for BuildConfig.UPDATE_BASE_URL.
 */
package com.cyratro.inpatient.demo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The update screen: shows the installed version and opens the update site in the browser, which
 * downloads the new package.
 */
public final class AppUpdateActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, e.g. 72 px at density 3.0.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView version = new TextView(this);
        version.setTextSize(18);
        version.setText("当前版本 " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        layout.addView(version);
        Button download = new Button(this);
        download.setText("下载新版本");
        download.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.UPDATE_BASE_URL)));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(this, "没有可用的浏览器，无法下载更新", Toast.LENGTH_LONG).show();
            }
        });
        layout.addView(download);
        setContentView(layout);
    }
}
