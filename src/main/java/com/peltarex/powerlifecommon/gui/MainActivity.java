/*
 * Builds the home screen: a nine-item menu grid whose item order is shared by the image array, the
 * labels loaded in initView and the position switch in the click listener. onCreate picks a layout
 * by the saved skin, resets the stored login flag, starts background threads for file cleanup and
 * the version check, then fills the grid and wires its clicks. Items 5 and 7 only show a
 * suspension notice; half a second after start, a message through myHandler sets greyed so the
 * adapter repaints their labels gray. Back or Home opens an exit confirmation that ends the
 * process.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity {
    /**
     * Assigned in initView; the adapter and the click listener are attached to it only after that
     * call.
     */
    private GridView gv;

    /**
     * Set to this activity in initView; fillLayout and showNoticeDialog read it, so it is null
     * until initView has run.
     */
    private Context context;// 上下文

    /**
     * sp holds the "skin" preferences; setInfo holds "SET_INFO", whose IS_LOGIN flag gates three
     * menu items and whose STORENAME names the file deleteFile removes.
     */
    private SharedPreferences sp, setInfo;

    // 定义一个线性表，存放HashMap
    private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

    /**
     * Created in fillLayout; myHandler calls notifyDataSetChanged on it, and that message is only
     * sent at the end of onCreate, after fillLayout.
     */
    private SimpleAdapter adapter = null;

    /**
     * Entry i pairs with text[i] and with case i in the click switch; fillLayout indexes this
     * array up to text.length, so both arrays must keep the same length and order. Entries 5 and 7
     * use disabled images for the two suspended items.
     */
    private int[] image = {R.drawable.querypowercost, R.drawable.cutpowermessage,
            R.drawable.querybusinesshall, R.drawable.charge,
            R.drawable.accountmanager, R.drawable.subscriptinfo_disabled,
            R.drawable.queryinfo, R.drawable.bussinessaccept_disabled,
            R.drawable.customservice};
    private String[] text = null;
    // 暂停服务的菜单项文字是否置灰
    private boolean greyed = false;

    /**
     * Shown by showNoticeDialog in a WebView; the meta tag declares UTF-8 so the Chinese text
     * renders correctly.
     */
    String html_notice = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
            "<center><h1>改版说明</h1></center>" +
            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;因业务系统升级，示例应用信息订阅、业务受理两个功能暂停服务，给您带来不便，敬请谅解！" +
            "<br><p><div align=\"right\">客服电话：00000</div></p>";

    // 将暂停服务的菜单项文字置灰
    Handler myHandler = new Handler() {

        // Runs on the thread that created the handler, the main thread on which the activity's
        // fields are initialised, so touching the adapter here is allowed.
        @Override
        public void handleMessage(Message msg) {
            RelativeLayout childAt = (RelativeLayout) gv.getChildAt(1);

            // 网格可能尚未布局，由适配器按位置置灰
            greyed = true;
            // Rebuilds the visible cells through getView, which now returns Color.GRAY for
            // positions 5 and 7 instead of 0xff212121.
            adapter.notifyDataSetChanged();
            super.handleMessage(msg);
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show_bottom_notice = false;
        sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.main);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.main_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.main_red);
        }

        activityList.add(this);
        Intent it = getIntent();
        setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
        // A normal launch clears IS_LOGIN, so the charge, account and info-query items lead to
        // AdministerAccountActivity; a launch with FROMSKIN true keeps the current login state.
        if (!it.getBooleanExtra("FROMSKIN", false)) {
            setInfo.edit().putBoolean("IS_LOGIN", false).commit();
        }

        // 删除之前下载的更新文件
        deleteFile();

        // 检测新版本
        new Thread() {
            public void run() {
                // Static flag cleared on the worker thread just before checkNewVersion runs.
                MainActivity.isShow = false;
                checkNewVersion();
            }
        }.start();

        // initView must run before fillLayout, which reads the text and context it sets, and
        // before the listener below is attached to gv.
        initView();
        fillLayout();

        // 设置GridView的点击事件
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                switch (position) {
                    case 0: // 用电信息查询
                        querypowercostFunction();
                        break;
                    case 1: // 停限电信息
                        cutpowermessageFunction();
                        break;
                    case 2: // 营业网点查询
                        querybusinesshallFunction();
                        break;
                    case 3: // 电卡充值
                        chargeFunction();
                        break;
                    case 4: // 帐户管理
                        accountmanagerFunction();
                        break;

                    case 5: // 生活信息订阅
                        subscriptinfoFunction();
                        break;
                    case 6: // 信息查询
                        queryinfoFunction();
                        break;
                    case 7: // 掌上生活业务受理
                        bussinessacceptFunction();
                        break;
                    case 8: // 客服信息
                        customserviceFunction();
                        break;
                }
            }

            // 用电信息查询
            private void querypowercostFunction() {
                Intent intent = new Intent(MainActivity.this,
                        PowerInquiryActivity.class);
                startActivity(intent);
            }

            // 停限电信息
            private void cutpowermessageFunction() {
                Intent intent = new Intent(MainActivity.this,
                        PowerCutPost.class);
                startActivity(intent);
            }

            // 营业网点查询
            private void querybusinesshallFunction() {
                Intent intent = new Intent(MainActivity.this,
                        BranchQueryActivity.class);
                startActivity(intent);
            }

            // 电卡充值
            private void chargeFunction() {
                // IS_LOGIN is read at click time, so a login recorded after onCreate takes effect
                // without restarting this screen.
                if (setInfo.getBoolean("IS_LOGIN", false)) {
                    Intent intent = new Intent(MainActivity.this,
                            PayCardActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(MainActivity.this,
                            AdministerAccountActivity.class));
                }
            }

            // 帐户管理
            private void accountmanagerFunction() {
                if (setInfo.getBoolean("IS_LOGIN", false)) {
                    startActivity(new Intent(MainActivity.this,
                            LoginSuccess.class));
                } else {
                    Intent it = new Intent(MainActivity.this,
                            AdministerAccountActivity.class);
                    // Only the account item sends this extra; the charge and query paths open the
                    // same activity without it.
                    it.putExtra("IS_FROM_MAIN", true);
                    startActivity(it);
                }
            }

            // 生活信息服务（暂停服务，显示说明）
            private void subscriptinfoFunction() {
                showNoticeDialog();
            }

            // 信息查询
            private void queryinfoFunction() {
                if (setInfo.getBoolean("IS_LOGIN", false)) {
                    Intent intent = new Intent(MainActivity.this,
                            QueryInfoActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(MainActivity.this,
                            AdministerAccountActivity.class));
                }
            }

            // 业务受理（暂停服务，显示说明）
            private void bussinessacceptFunction() {
                showNoticeDialog();
            }

            // 客服信息
            private void customserviceFunction() {
                Intent intent = new Intent(MainActivity.this,
                        CustomerServiceActivity.class);
                startActivity(intent);
            }
        });

        // Waits 500 ms off the main thread, then sends message 0 so the greying happens after the
        // grid has had time to show; handleMessage ignores the message contents.
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                myHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 显示改版说明对话框
    private void showNoticeDialog() {
        // Relies on the context field, so it works only after initView; the OK button's listener
        // is empty and the dialog simply closes.
        WebView wv = new WebView(context);
        wv.loadDataWithBaseURL("", html_notice, "text/html", "utf-8", "");
        new AlertDialog.Builder(context).
                setTitle(R.string.notice_action).
                setView(wv).setPositiveButton(R.string.confirm_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /********************
     * 删除 要更新的文件
     * 入参：无
     * 返回：无
     ******************/
    private void deleteFile(){
        // The empty default means no file name was stored, in which case no thread is started.
        final String storeName = setInfo.getString("STORENAME", "");
        if(!"".equals(storeName)){//如果不为空，说明之前保存过文件
            new Thread(new Runnable(){
                @Override
                public void run(){
                    // The saved name is resolved against the fixed /sdcard/ directory; the delete
                    // runs on a worker thread and its result is ignored.
                    File file = new File("/sdcard/"+storeName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }).start();
        }
    }

    // 初始化程序组件
    private void initView() {
        gv = (GridView) findViewById(R.id.gv);
        context = this;// 获取上下文对象
        text = new String[]{
                getResources().getString(R.string.querypowercost_str),
                getResources().getString(R.string.cutpowermessage_str),
                getResources().getString(R.string.querybusinesshall_str),
                getResources().getString(R.string.charge_str),
                getResources().getString(R.string.accountmanager_str),
                getResources().getString(R.string.subscriptinfo_str),
                getResources().getString(R.string.queryinfo_str),
                getResources().getString(R.string.bussinessaccept_str),
                getResources().getString(R.string.customservice_str)};
    }

    // 填充菜单网格
    private void fillLayout() {
        // 填充数据
        int size = text.length;

        // Each map stores the drawable id under "image" and the label under "text", the keys bound
        // below to menuImage_id and menuText_id.
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("image", image[i]);
            map.put("text", text[i]);
            data.add(map);
        }
        // 创建适配器对象
        adapter = new SimpleAdapter(context, data, R.layout.main_item,
                new String[]{"image", "text"}, new int[]{R.id.menuImage_id,
                R.id.menuText_id}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Because the color is set on every call, greyed false gives every label
                // 0xff212121, while greyed true gives positions 5 and 7 Color.GRAY and leaves the
                // rest at 0xff212121.
                View view = super.getView(position, convertView, parent);
                // 复用的视图也要恢复 main_item 的文字颜色
                ((TextView) view.findViewById(R.id.menuText_id)).setTextColor(
                        greyed && (position == 5 || position == 7) ? Color.GRAY : 0xff212121);
                return view;
            }
        };
        gv.setAdapter(adapter);
    }

    // 系统回调方法，返回键和HOME键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Returning true marks Back or Home as consumed, so the activity stays until the user
        // confirms.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_HOME)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示信息")
                    .setMessage("确认退出电力生活?")
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            })
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // finish followed by System.exit(0) ends the whole process,
                                    // not only this screen.
                                    MainActivity.this.finish();
                                    System.exit(0);
                                }
                            }).show();
            return true;
        }

        // Any other key returns false and is reported as unhandled here.
        return flag;
    }
}
