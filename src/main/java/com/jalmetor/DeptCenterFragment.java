/*
 * Admin menu fragment. afinal injects each view by id and wires its tap to the public method named
 * in the annotation's click attribute. Five entries open a management web page in WebActivity,
 * built from the AdminServerIP and sessionStr preferences. The others open the scanner or the
 * settings screen, or log out; logging out clears the session keys, resets the push account and
 * returns to the login screen.
 */
package com.jalmetor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class DeptCenterFragment extends Fragment {

    /**
     * The click strings are method names that afinal resolves, so renaming a handler means
     * updating its annotation too.
     */
    @ViewInject(id= R.id.layoutMember,click = "layoutMember_Click")
    View layoutMember;
    @ViewInject(id= R.id.layoutActivity,click = "layoutActivity_Click")
    View layoutActivity;
    @ViewInject(id= R.id.layoutTrain,click = "layoutTrain_Click")
    View layoutTrain;
    @ViewInject(id= R.id.layoutScoreRedeem,click = "layoutScoreRedeem_Click")
    View layoutScoreRedeem;
    @ViewInject(id= R.id.layoutService,click = "layoutService_Click")
    View layoutService;
    @ViewInject(id=R.id.layoutScan,click = "layoutScan_Click")
    View layoutScan;
    @ViewInject(id=R.id.layoutSetting,click = "layoutSetting_Click")
    View layoutSetting;
    @ViewInject(id=R.id.btnLogout,click = "btnLogout_Click")
    TextView btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection needs the inflated view and the handlers need sharePref, so both are set up
        // before the view is returned.
        view= inflater.inflate(R.layout.fragment_dept_center, container, false);
        FinalActivity.initInjectedView(this,view);
        sharePref = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return view;
    }

    public void layoutMember_Click(View v) {
        String AdminServerIP=sharePref.getString("AdminServerIP", "");
        String sessionStr=sharePref.getString("sessionStr","");
        Intent intent = new Intent(getActivity(),WebActivity.class);
        String url="http://"+AdminServerIP+"/mobile/member/indexmember.do?sessionStr="+sessionStr;
        intent.putExtra("url", url);
        intent.putExtra("title","志愿者管理");
        startActivity(intent);
    }
    /**
     * Same pattern as layoutMember_Click, differing only in path and title.
     */
    public void layoutActivity_Click(View v) {
        String AdminServerIP=sharePref.getString("AdminServerIP", "");
        String sessionStr=sharePref.getString("sessionStr","");
        Intent intent = new Intent(getActivity(),WebActivity.class);
        String url="http://"+AdminServerIP+"/mobile/activity/indexactivity.do?sessionStr="+sessionStr;
        intent.putExtra("url", url);
        intent.putExtra("title","活动管理");
        startActivity(intent);
    }
    /**
     * Same pattern, with the train path.
     */
    public void layoutTrain_Click(View v) {
        String AdminServerIP=sharePref.getString("AdminServerIP", "");
        String sessionStr=sharePref.getString("sessionStr","");
        Intent intent = new Intent(getActivity(),WebActivity.class);
        String url="http://"+AdminServerIP+"/mobile/train/indextrain.do?sessionStr="+sessionStr;
        intent.putExtra("url", url);
        intent.putExtra("title","培训管理");
        startActivity(intent);
    }
    /**
     * Same pattern, with the exchange path.
     */
    public void layoutScoreRedeem_Click(View v) {
        String AdminServerIP=sharePref.getString("AdminServerIP", "");
        String sessionStr=sharePref.getString("sessionStr","");
        Intent intent = new Intent(getActivity(),WebActivity.class);
        String url="http://"+AdminServerIP+"/mobile/exchange/indexexchange.do?sessionStr="+sessionStr;
        intent.putExtra("url", url);
        intent.putExtra("title","积分兑换");
        startActivity(intent);
    }
    /**
     * Same pattern, with the assist path.
     */
    public void layoutService_Click(View v) {
        String AdminServerIP=sharePref.getString("AdminServerIP", "");
        String sessionStr=sharePref.getString("sessionStr","");
        Intent intent = new Intent(getActivity(),WebActivity.class);
        String url="http://"+AdminServerIP+"/mobile/assist/indexassist.do?sessionStr="+sessionStr;
        intent.putExtra("url", url);
        intent.putExtra("title","服务对接管理");
        startActivity(intent);
    }
    /**
     * Request code sent with the scan request; the scanner's result comes back tagged with it.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    /**
     * Starts the scanner with type "1". FLAG_ACTIVITY_CLEAR_TOP reuses a CaptureActivity already
     * in the task by closing the activities above it.
     */
    public void layoutScan_Click(View v) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type","1");
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }
    public void layoutSetting_Click(View v) {
        Intent intent=new Intent(getActivity(),SettingActivity.class);
        startActivity(intent);
    }
    /**
     * Asks for confirmation first; only the positive button changes anything.
     */
    public void btnLogout_Click(View v){
        new AlertDialog.Builder(getActivity()).setTitle("注销提示").setMessage("您确定注销吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Removes only the session keys, so server addresses and other settings stay.
                // commit writes synchronously, so the keys are gone before the login screen
                // starts.
                SharedPreferences.Editor edit = sharePref.edit();
                edit.remove("userid");
                edit.remove("loginTm");
                edit.remove("sessionStr");
                edit.remove("logoutJustNow");
                edit.commit();

                // 将推送账号重置为"*"
                XGPushManager.registerPush(getActivity().getApplicationContext(), "*");

                Toast.makeText(getActivity(), "注销成功。", Toast.LENGTH_SHORT).show();
                // Finishing the host activity removes it from the back stack, so Back from the
                // login screen does not return to this menu.
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(loginIntent);
                getActivity().finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // Empty, because the button's default dismissal is all that cancelling does.
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }
    /**
     * Root of the layout inflated in onCreateView.
     */
    View view;
    /**
     * Null until onCreateView runs, and every handler relies on that having happened.
     */
    SharedPreferences sharePref=null;
}
