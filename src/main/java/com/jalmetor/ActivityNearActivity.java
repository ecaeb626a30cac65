/*
 * Shows nearby activity or training records on a Baidu map around the device's current position.
 * Each location fix updates the position dot and fetches records from dataUrl with that fix's
 * coordinates filled in. A good reply replaces LocationList, rebuilds the type legend and redraws
 * one marker per record. Tapping a marker fills the info panel and sets ActiveLocation, which the
 * detail and navigation handlers then read. The filter button opens filterUrl in a WebActivity,
 * and an OK result swaps in a new dataUrl and reloads around the last fix.
 */
package com.jalmetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNearActivity extends FinalActivity {

    /**
     * One record from the server's data array. color is 1-based and picks both the marker icon and
     * the legend icon, so only values 1 to 9 have an icon.
     */
    private class DLLocation{
        public String id;
        public String name;
        public String address;
        public String phone;
        public Double lat;
        public Double lng;
        public String typename;
        public int color;
    }

    MapView mMapView;
    BaiduMap mBaiduMap;
    TextView tvTitle;
    LocationClient mLocClient;
    /**
     * Registered with mLocClient in initControls, so it must exist before that call; the field
     * initializer guarantees this.
     */
    public MyLocationListener myListener = new MyLocationListener();
    /**
     * The first fix clears this, so only that fix recenters the camera; later fixes move just the
     * location dot.
     */
    boolean isFirstLoc = true;

    /**
     * Drawable ids for the legend ImageViews, in the same order as BitmapDescriptorLoc, so one
     * color value selects matching icons in both arrays.
     */
    int[] BitmapLocRes;
    BitmapDescriptor[] BitmapDescriptorLoc;

    /**
     * Latest fix from the listener. It is null until the first fix arrives, and the navigation
     * handler and onActivityResult read it as the search center.
     */
    BDLocation MyLocation;

    /**
     * URL template whose {Lng} and {Lat} placeholders bindLocations fills in; onActivityResult
     * replaces it with the filter page's returned value.
     */
    String dataUrl = "";
    String filterUrl= "";
    String showButton = "";
    /**
     * "1" or "2" selects the titles in onCreate and btnText_1_Click. Any other value leaves the
     * screen title as laid out and sends no title to the filter page.
     */
    String dataType = "";
    SharedPreferences sharePref=null;

    /**
     * Positions in this list are the LocationIndex values stored on each marker, so the list and
     * the markers must be rebuilt together, as bindLocations does.
     */
    private List<DLLocation>  LocationList=new ArrayList<DLLocation>();

    LinearLayout layoutMapinfo;
    TextView tvLocationTitle;
    TextView tvLocationAddress;
    TextView tvLocationPhone;
    LinearLayout layoutLocationInfo;
    LinearLayout layoutNavi;

    LinearLayout layoutTips;
    TextView btnText_1;

    /**
     * Index in LocationList of the record behind the last tapped marker.
     */
    private int ActiveLocationIndex;
    // The record shown in the info panel; the list may be reloaded since
    private DLLocation ActiveLocation;
    /**
     * Opens the detail page for the tapped record in WebActivity. The host comes from the ServerIP
     * preference, the record id is URI-encoded, and the session string is appended.
     */
    View.OnClickListener layoutLocationInfo_Click = new View.OnClickListener(){
        public void onClick(View v) {
            DLLocation loc = ActiveLocation;
            String ServerIP = sharePref.getString("ServerIP", "");
            String sessionStr = sharePref.getString("sessionStr", "");
            Intent intent = new Intent(ActivityNearActivity.this,WebActivity.class);
            String url="http://"+ServerIP+"/Mobile/Web/activityInfo.do?id="+Uri.encode(loc.id)+"&sessionStr="+sessionStr;
            intent.putExtra("url", url);
            intent.putExtra("title","活动详情");
            startActivity(intent);
        }
    };
    /**
     * Starts a driving route in the external Baidu Map app from the last fix to the tapped record.
     * Any exception from that launch calls showDialog, which offers to install the app.
     */
    View.OnClickListener layoutNavi_Click = new View.OnClickListener(){
        public void onClick(View v) {
            LatLng pt_start = new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude());

            DLLocation loc = ActiveLocation;
            LatLng pt_end = new LatLng(loc.lat, loc.lng);

            RouteParaOption para = new RouteParaOption()
                    .startPoint(pt_start)
                    .startName("我的位置")
                    .endPoint(pt_end)
                    .endName(loc.name);
            try {
                BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, ActivityNearActivity.this);
            } catch (Exception e) {
                showDialog();
            }
        }
    };

    View.OnClickListener btnBack_Click = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityNearActivity.this.finish();
        }
    };

    /**
     * Opens filterUrl in WebActivity with request code 1. The OK result it sends back carries the
     * new data URL that onActivityResult reads.
     */
    View.OnClickListener btnText_1_Click = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ActivityNearActivity.this,WebActivity.class);
            intent.putExtra("url", filterUrl);
            if(dataType.equals("1")) {
                intent.putExtra("title", "活动搜索");
            }else if(dataType.equals("2")) {
                intent.putExtra("title", "培训搜索");
            }
            startActivityForResult(intent, 1);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(getApplicationContext());
        // activity 的layout代码
        setContentView(R.layout.activity_map);
        // The userInfo preferences hold the server host and session string that the detail page
        // URL needs.
        sharePref = super.getSharedPreferences("userInfo", MODE_PRIVATE);
        Intent it = super.getIntent();
        // All three extras come from the launching intent. dataType is compared with equals right
        // after, so callers must supply it.
        dataUrl = it.getStringExtra("dataUrl");
        filterUrl = it.getStringExtra("filterUrl");
        dataType = it.getStringExtra("dataType");
        // Must run before the title is set, because tvTitle is looked up inside initControls.
        initControls();
        if(dataType.equals("1")) {
            tvTitle.setText("找活动");
        }else if(dataType.equals("2")) {
            tvTitle.setText("找培训");
        }
    }
    private void initControls(){
        BitmapLocRes = new int[]{ R.drawable.loc_1, R.drawable.loc_2,
                R.drawable.loc_3, R.drawable.loc_4, R.drawable.loc_5,
                R.drawable.loc_6, R.drawable.loc_7, R.drawable.loc_8, R.drawable.loc_9
        };
        // Marker icons are built once here and reused by showMarkers on every redraw.
        BitmapDescriptorLoc=new BitmapDescriptor[]{
                BitmapDescriptorFactory.fromResource(R.drawable.loc_1),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_2),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_3),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_4),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_5),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_6),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_7),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_8),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_9)};

        // 地图初始化
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 设置地图中心点以及缩放级别
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(22.583705, 113.088185), 15);
        // Starts the camera on a fixed point at zoom 15; the first fix later recenters it.
        mBaiduMap.animateMapStatus(u);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A 1000 ms scan span asks for a fix about every second, and each fix triggers a fresh
        // bindLocations request.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        // From here on, fixes arrive at myListener. Nothing is fetched or drawn before the first
        // one.
        mLocClient.start();

        // The handler reads the list index from the marker's extra Bundle. It runs only on taps,
        // which come after the panel views below have been looked up.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker) {
                LatLng ll = new LatLng(marker.getPosition().latitude,
                        marker.getPosition().longitude);
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLng(ll);
                mBaiduMap.animateMapStatus(u);

                Bundle b=marker.getExtraInfo();
                ActiveLocationIndex=b.getInt("LocationIndex");
                DLLocation loc= LocationList.get(ActiveLocationIndex);
                ActiveLocation = loc;

                tvLocationTitle.setText(loc.name);
                tvLocationAddress.setText("地址："+loc.address);
                tvLocationPhone.setText("电话："+loc.phone);
                layoutMapinfo.setVisibility(View.VISIBLE);
                return true;
            }
        });

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBack_Click);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        layoutMapinfo=(LinearLayout) findViewById(R.id.layoutMapinfo);
        // Setting a listener, even an empty one, makes the panel clickable. Taps on it are then
        // consumed by the panel instead of reaching the map beneath.
        layoutMapinfo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

            }
        });
        tvLocationTitle=(TextView) findViewById(R.id.tvLocationTitle);
        tvLocationAddress =(TextView) findViewById(R.id.tvLocationAddress);
        tvLocationPhone =(TextView) findViewById(R.id.tvLocationPhone);
        layoutLocationInfo=(LinearLayout) findViewById(R.id.layoutLocationInfo);
        layoutLocationInfo.setOnClickListener(layoutLocationInfo_Click);
        layoutNavi=(LinearLayout) findViewById(R.id.layoutNavi);
        layoutNavi.setOnClickListener(layoutNavi_Click);

        layoutTips=(LinearLayout) findViewById(R.id.layoutTips);

        btnText_1=(TextView) findViewById(R.id.btnText_1);
        btnText_1.setOnClickListener(btnText_1_Click);
        // The search button stays hidden unless a non-empty filterUrl was passed in; a null extra
        // also keeps it hidden.
        if(filterUrl!=null && !filterUrl.equals("")){
            btnText_1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches records around the given coordinates, which are passed as strings because they are
     * substituted into URL text. Example: with dataUrl "...?lng={Lng}&lat={Lat}", Lng "113.1" and
     * Lat "22.5", the request goes to "...?lng=113.1&lat=22.5".
     */
    private void bindLocations(String Lng,String Lat){
        String url=dataUrl.replace("{Lng}", Lng).replace("{Lat}",Lat);
        FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        int retCode = jsonObject.getInt("result");
                        // Only a result code of 0 replaces the list. Any other code, a null body
                        // or unparsable JSON leaves the current list and markers as they are.
                        if (retCode == 0) {
                            JSONArray ja = jsonObject.getJSONArray("data");

                            // Entries are rebuilt from scratch, so marker indexes restart at 0 for
                            // each reply.
                            LocationList.clear();
                            for (int i = 0; i < ja.length(); i++) {
                                // Each record is parsed on its own. A missing key or a non-numeric
                                // LAT/LNG string logs and drops only that record, and the records
                                // after it shift down one index.
                                try {
                                    JSONObject tempObj = ja.getJSONObject(i);
                                    DLLocation d=new DLLocation();
                                    d.id=tempObj.getString("ID");
                                    d.name=tempObj.getString("NAME");
                                    d.address=tempObj.getString("ACTADDRESS");
                                    d.phone=tempObj.getString("PHONE");
                                    d.lat=Double.valueOf(tempObj.getString("LAT"));
                                    d.lng=Double.valueOf(tempObj.getString("LNG"));
                                    d.typename=tempObj.getString("TYPENAME");
                                    d.color=tempObj.getInt("COLOR");
                                    LocationList.add(d);
                                } catch (Exception e) {
                                    Log.i("MyLog", e.getMessage());
                                }
                            }
                            // The legend and the markers are both rebuilt from the new list.
                            showTips();
                            showMarkers();
                        }
                    } catch (JSONException ex) {
                        Log.i("MyLog", ex.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {
                // A failed request only shows a toast; the previous markers stay on the map.
                Toast.makeText(ActivityNearActivity.this, "读取地理信息失败",

                        Toast.LENGTH_LONG).show();

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * Builds a legend with one icon-and-label entry per distinct typename, in first-seen order.
     * The icon comes from the first record of that type, so if one type has several colors, only
     * the first is shown. Example: types A, B, A give two entries, A then B.
     */
    private void showTips(){
        layoutTips.removeAllViews();
        List<String> tmpList=new ArrayList<String>();
        for(int i=0;i<LocationList.size();i++){
            String typename=LocationList.get(i).typename;
            if(!tmpList.contains(typename)){
                tmpList.add(typename);
                LinearLayout layout=new LinearLayout(this);
                int px=dip2px(2);
                layout.setPadding(px,px,px,px);
                LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(param);
                ImageView iv=new ImageView(this);
                iv.setImageResource(BitmapLocRes[LocationList.get(i).color-1]);
                LinearLayout.LayoutParams ivparams=new LinearLayout.LayoutParams(dip2px(17),dip2px(17));
                iv.setLayoutParams(ivparams);
                layout.addView(iv);

                TextView tv=new TextView(this);
                tv.setText(typename);
                tv.setLayoutParams(param);
                tv.setTextSize(13);
                tv.setTextColor(Color.parseColor("#666666"));
                layout.addView(tv);
                layoutTips.addView(layout);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels using the system display density, rounding to
     * the nearest pixel. Example: 17 dip at density 2.0 gives 17*2+0.5 = 34.5, which truncates to
     * 34.
     */
    public static int dip2px(float dipValue){
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5f);
    }

    /**
     * Removes every overlay, then adds one marker per record and stores its list position under
     * LocationIndex for the marker click handler.
     */
    private void showMarkers(){
        mBaiduMap.clear();
        for (int i=0;i<LocationList.size();i++) {
            LatLng point = new LatLng(LocationList.get(i).lat, LocationList.get(i).lng);
            OverlayOptions option1 = new MarkerOptions().position(point)
                    .icon(BitmapDescriptorLoc[LocationList.get(i).color-1]);
            Marker mMarker = (Marker) mBaiduMap.addOverlay(option1);

            Bundle b=new Bundle();
            b.putInt("LocationIndex",i);
            mMarker.setExtraInfo(b);
        }
    }

    /**
     * Asks the user to install the Baidu Map app. Confirming hands off to OpenClientUtil;
     * cancelling only closes the dialog.
     */
    public void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenClientUtil.getLatestBaiduMapApp(ActivityNearActivity.this);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Receives each fix requested in initControls.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // onDestroy sets mMapView to null, so fixes that arrive after teardown are ignored
            // here.
            if (location == null || mMapView == null)
                return;
            MyLocation=location;
            // The dot's direction is a fixed 100 rather than a value taken from the fix.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
            // Every fix, not just the first, reloads the records around the new position.
            bindLocations(String.valueOf(location.getLongitude()),String.valueOf(location.getLatitude()));
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    protected void onDestroy() {
        // Stops fixes before tearing down the map. Nulling mMapView afterwards makes any late
        // listener call return early.
        super.onDestroy();
        //退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is told about resume and pause so its rendering follows the activity
        // lifecycle.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code only. The filter page is the only screen this class starts
        // for a result.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Any placeholders in the returned value are filled in as for dataUrl; a value
                // without them is requested unchanged.
                String returnValue = data.getStringExtra("returnValue");
                dataUrl=returnValue;
                // Hides the panel, since the tapped record may not be in the new results.
                layoutMapinfo.setVisibility(View.GONE);
                if (MyLocation == null) {
                    // 尚未定位，定位回调时会按新的URL加载
                    break;
                }
                // Recenters on the last fix and reloads with the new URL right away instead of
                // waiting for the next fix.
                LatLng ll = new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
                bindLocations(String.valueOf(MyLocation.getLongitude()),String.valueOf(MyLocation.getLatitude()));
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }
    }
}
