/*
 * Shows one point, passed in through Intent extras, as a marker on a Baidu map, with its name and
 * two detail lines in an info panel, and offers driving directions to it from the device's own
 * position. onCreate reads the extras, then initControls builds the map, starts the location
 * client and binds the views, and only then does showMarkers draw the marker and fill the panel,
 * because it needs the icons and views that initControls sets up. The location listener stores
 * each new fix in MyLocation, which the navigation click reads as its start point. Until the first
 * fix arrives, that click shows a toast instead. The map view's lifecycle is forwarded from
 * onResume, onPause and onDestroy.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import net.tsz.afinal.FinalActivity;

public class ShowPointMapActivity extends FinalActivity {

    BaiduMap mBaiduMap;
    MapView mMapView;

    //定义定位
    LocationClient mLocClient;
    /**
     * Registered with mLocClient in initControls; each fix it receives updates MyLocation and the
     * map's own-location layer.
     */
    public MyLocationListener myListener = new MyLocationListener();
    //第一次定位
    boolean isFirstLoc = true;

    /**
     * Target coordinates from the extras, defaulting to 0, so an Intent without them puts the
     * marker at latitude 0, longitude 0.
     */
    double lat = 0;
    double lng = 0;
    /**
     * Overwritten in onCreate by getStringExtra, which yields null for a key the Intent does not
     * carry.
     */
    String pointName = "";
    String subInfo_1 = "";
    String subInfo_2 = "";
    String showButton = "";

    /**
     * Latest fix from the location client; it stays null until the first fix, and layoutNavi_Click
     * tests that before building a route.
     */
    BDLocation MyLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the layout being inflated holds the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);
        Intent it = super.getIntent();
        lat = it.getDoubleExtra("lat", 0);
        lng = it.getDoubleExtra("lng", 0);
        pointName = it.getStringExtra("pointName");
        subInfo_1 = it.getStringExtra("subInfo_1");
        subInfo_2 = it.getStringExtra("subInfo_2");
        // Must come before the next two lines: tvTitle is assigned here, and showMarkers uses the
        // icons and panel views created here.
        initControls();
        tvTitle.setText("活动导航");
        showMarkers();
    }



    /**
     * Both arrays list the same nine drawables in order; in this class showMarkers reads only
     * BitmapDescriptorLoc[0].
     */
    int[] BitmapLocRes;
    BitmapDescriptor[] BitmapDescriptorLoc;
    private void initControls() {
        //地图上面的图标
        BitmapLocRes = new int[]{R.drawable.loc_1, R.drawable.loc_2, R.drawable.loc_3, R.drawable.loc_4, R.drawable.loc_5,
                R.drawable.loc_6, R.drawable.loc_7, R.drawable.loc_8, R.drawable.loc_9};
        //构建图标
        BitmapDescriptorLoc = new BitmapDescriptor[]{
                BitmapDescriptorFactory.fromResource(R.drawable.loc_1),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_2),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_3),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_4),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_5),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_6),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_7),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_8),
                BitmapDescriptorFactory.fromResource(R.drawable.loc_9)};

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        // 设置地图更新操作状态；底层SDK图层将移动到给定的地图新状态
        MapStatusUpdate u = MapStatusUpdateFactory
                .newLatLngZoom(new LatLng(22.583705, 113.088185), 15);
        // This opening view is replaced almost at once by the animation in showMarkers, which
        // centres on the passed point.
        mBaiduMap.animateMapStatus(u);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);


        // 定位初始化
        mLocClient = new LocationClient(this);
        // myListener is registered before start so that no fix is delivered without a listener.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        // bd09ll fixes share the map's coordinate system, so the own-location dot lines up with
        // markers.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a new fix every 1000 ms while the client runs; mLocClient.stop in onDestroy
        // ends this.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){


            @Override
            public boolean onMarkerClick(Marker marker) {
                // 定义地图状态
                LatLng ll = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                // newLatLng moves only the centre, so the zoom level the user set is kept.
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLng(ll);
                mBaiduMap.animateMapStatus(u);

                // Returning true marks the tap as consumed by this listener.
                return true; //把给定方法中的内容全部执行完之后不让其执行其他的isOnMarkerClick监听器
            }
        });

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBack_Click);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        layoutMapinfo = (LinearLayout)findViewById(R.id.layoutMapinfo);
        layoutMapinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvLocationTitle = (TextView)findViewById(R.id.tvLocationTitle);
        tvLocationAddress = (TextView)findViewById(R.id.tvLocationAddress);
        tvLocationPhone = (TextView)findViewById(R.id.tvLocationPhone);
        layoutLocationInfo = (LinearLayout)findViewById(R.id.layoutLocationInfo);
        layoutNavi = (LinearLayout)findViewById(R.id.layoutNavi);
        layoutNavi.setOnClickListener(layoutNavi_Click);
        layoutTips = (LinearLayout)findViewById(R.id.layoutTips);
        // The tips area is hidden for this screen; only layoutMapinfo is shown, by showMarkers.
        layoutTips.setVisibility(View.GONE);
    }

    TextView tvTitle;
    LinearLayout layoutMapinfo;
    TextView tvLocationTitle;
    TextView tvLocationAddress;
    TextView tvLocationPhone;
    LinearLayout layoutLocationInfo;
    LinearLayout layoutNavi;
    LinearLayout layoutTips;

    /**
     * Builds a driving route from the last fix to the passed point and opens it in the Baidu Maps
     * app.
     */
    View.OnClickListener layoutNavi_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (MyLocation == null)
                Toast.makeText(ShowPointMapActivity.this, "当前位置尚未定位，无法导航。", Toast.LENGTH_LONG).show();
            else {
                LatLng pt_start = new LatLng(MyLocation.getLatitude(), MyLocation.getLongitude());
                LatLng pt_end = new LatLng(lat, lng);
                //构建 导航参数
                RouteParaOption para = new RouteParaOption()
                        .startPoint(pt_start)
                        .startName("我的位置")
                        .endPoint(pt_end)
                        .endName(pointName);
                try {
                    // The call hands off to the external Baidu Maps app, and any exception it
                    // throws is treated as that app being missing or too old.
                    BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, ShowPointMapActivity.this);
                } catch (Exception e) {
                    showDialog();
                }
            }
        }
    };

    /**
     * 提示未安装百度地图app或app版本过低
     */
    public void showDialog() {
        // Confirming closes the dialog and calls OpenClientUtil.getLatestBaiduMapApp; cancelling
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenClientUtil.getLatestBaiduMapApp(ShowPointMapActivity.this);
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


    private void showMarkers() {
        // Clearing first leaves the passed point as the map's only overlay, even if this method
        // runs again.
        mBaiduMap.clear();
        LatLng point = new LatLng(lat, lng);
        // 把信息展示在地图上
        OverlayOptions option1 = new MarkerOptions().position(point).icon(BitmapDescriptorLoc[0]);
        mBaiduMap.addOverlay(option1);

        layoutMapinfo.setVisibility(View.VISIBLE);
        tvLocationTitle.setText(pointName);
        tvLocationAddress.setText(subInfo_1);
        tvLocationPhone.setText(subInfo_2);

        // 定义地图状态
        LatLng ll = new LatLng(lat, lng);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        // Animates to the point at the current zoom, which is the 15 set in initControls unless
        // the user has changed it.
        mBaiduMap.animateMapStatus(u);
    }


    View.OnClickListener btnBack_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    @Override
    protected void onDestroy() {
        // The location client is stopped before the map view is destroyed, so no new fixes are
        // requested for a map that is gone.
        super.onDestroy();
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        // The null is what onReceiveLocation checks, so a fix that arrives after destruction is
        // dropped.
        mMapView = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // MapView must receive the host's resume and pause calls to suspend and restart its
        // rendering.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;

            // Kept even though the map draws its own dot, because the navigation click needs the
            // raw latitude and longitude.
            MyLocation = location;

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // The accuracy radius from the fix is drawn around the own-location dot.
            mBaiduMap.setMyLocationData(locData);
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
