// Stand-in for the Baidu map SDK's BaiduMapRoutePlan: asks the installed map app to show a driving route.
package com.baidu.mapapi.utils.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapRoutePlan {

    /** Throws IllegalStateException when no installed app can show the route. */
    public static void openBaiduMapDrivingRoute(RouteParaOption para, Context context) {
        String uri = "baidumap://map/direction?origin=" + place(para.startPoint, para.startName)
                + "&destination=" + place(para.endPoint, para.endName)
                + "&mode=driving";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new IllegalStateException("No map app installed to open " + uri);
        }
        context.startActivity(intent);
    }

    private static String place(LatLng point, String name) {
        return "latlng:" + point.latitude + "," + point.longitude + "|name:" + Uri.encode(name);
    }
}
