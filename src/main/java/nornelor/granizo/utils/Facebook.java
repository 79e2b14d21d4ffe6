package nornelor.granizo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class Facebook {

    private Facebook() {
    }

    public static void launchFacebookPage(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("fb://page/100000000000001"));
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            // With no such app, the same page opens through the https URL.
            intent.setData(Uri.parse("https://www.facebook.com/100000000000001"));
        }
        ctx.startActivity(intent);
    }

}
