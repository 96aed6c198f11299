// Stand-in for the analytics SDK, written from the devtools library's callers: the screen a
// simulator scan link opens. It logs the link's parameters and launches the app.
package com.bytedance.applog.simulate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bytedance.applog.log.LoggerImpl;

public class SimulateLaunchActivity extends Activity {

    private static final int VERIFICATION = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                LoggerImpl.global().info(VERIFICATION, "simulator link " + name + "=" + data.getQueryParameter(name));
            }
        } else {
            LoggerImpl.global().warn(VERIFICATION, "simulator link missing or unreadable: " + data);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
