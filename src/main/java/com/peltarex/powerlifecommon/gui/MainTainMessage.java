/*
 * Lets a logged-in user edit the stored profile on one tab of a TabHost and change the password on
 * the other. Profile inputs are prefilled from the SET_INFO preferences. Each submit button first
 * validates and trims the inputs into fields, then shows dialog 7 and starts a worker thread. That
 * thread checks that the service address answers with HTTP 200, and only then starts a second
 * thread, which builds a JSON string, calls the web service through HandlerService and reads the
 * reply's errorcode. Every UI change from those threads is posted to the main looper, and every
 * path removes dialog 7.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 维护信息
 *
 */
public class MainTainMessage extends BaseActivity implements View.OnClickListener {

    /**
     * sp holds the skin choice; setInfo supplies the login id and the profile values shown on the
     * first tab.
     */
    private SharedPreferences sp, setInfo;

    private TabHost tabHost;

    private ImageView back_id;

    private Button bt_rewrite1, bt_rewrite2, bt_refer1, bt_refer2;

    private EditText et_real_name, et_telephone, et_email, et_address,
            et_password;
    private EditText et_old_password, et_new_password1, et_new_password2;

    /**
     * Filled on the main thread by checkMessage and checkPassword, then read by the worker
     * threads, so they hold the trimmed text as it was at validation time.
     */
    private String userNo, real_name, telephone, email, address, password, old,
            new1, new2;

    /**
     * Rebuilt by the inner worker thread on each submit; both tabs' requests use it.
     */
    private String JsonParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout follows the saved skin, which defaults to green when none has been stored.
        sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.maintainmessage_view);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.maintainmessage_view_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.maintainmessage_view_red);
        }
        // Must be assigned before initView, which reads the saved profile values from it.
        setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
        initView();
        // Falls back to an empty string when no login id is saved; the value is still sent as
        // loginId or userNo.
        userNo = setInfo.getString("LOGINID", "");
        tabHost = (TabHost) findViewById(R.id.TabHost01);
        // setup must be called before addTab when the TabHost comes from a layout rather than from
        // a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab_1")
                .setContent(R.id.LinearLayout1).setIndicator("信息维护", null));
        tabHost.addTab(tabHost.newTabSpec("tab_2")
                .setContent(R.id.LinearLayout2).setIndicator("密码修改", null));

        // Tab 0 is the profile tab; tab 1 is the password tab.
        tabHost.setCurrentTab(0);
        TabWidget tabWidget = tabHost.getTabWidget();
        // Only a display exactly 1280 pixels high gets 80-pixel tabs, 20-unit title text and a 0
        // top and 60 left margin; any other height gets 60-pixel tabs, margins of 5 top and 78
        // left and the default text size.
        if (getWindowManager().getDefaultDisplay().getHeight() == 1280) {
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.setBackgroundColor(Color.WHITE);
                tabWidget.getChildAt(i).getLayoutParams().height = 80;
                // Each tab's title view is looked up by android.R.id.title and given new
                // RelativeLayout params carrying the margins set below.
                TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
                        android.R.id.title);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 0;
                params.leftMargin = 60;
                tv.setLayoutParams(params);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(20);
            }
        } else {
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.setBackgroundColor(Color.WHITE);
                tabWidget.getChildAt(i).getLayoutParams().height = 60;
                TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
                        android.R.id.title);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 5;
                params.leftMargin = 78;
                tv.setLayoutParams(params);
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    private void initView() {
        back_id = (ImageView) findViewById(R.id.back_id);
        bt_rewrite1 = (Button) findViewById(R.id.bt_rewrite1);
        bt_rewrite2 = (Button) findViewById(R.id.bt_rewrite2);
        et_real_name = (EditText) findViewById(R.id.et_real_name);
        et_telephone = (EditText) findViewById(R.id.et_telephone);
        et_email = (EditText) findViewById(R.id.et_email);
        et_address = (EditText) findViewById(R.id.et_address);
        et_password = (EditText) findViewById(R.id.et_password);
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password1 = (EditText) findViewById(R.id.et_new_password1);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);
        bt_refer1 = (Button) findViewById(R.id.bt_refer1);
        bt_refer2 = (Button) findViewById(R.id.bt_refer2);

        back_id.setOnClickListener(this);
        bt_rewrite1.setOnClickListener(this);
        bt_rewrite2.setOnClickListener(this);
        bt_refer1.setOnClickListener(this);
        bt_refer2.setOnClickListener(this);

        // The password input is not prefilled, so the user must type it on every profile submit.
        et_email.setText(setInfo.getString("BINDEMAIL", ""));
        et_address.setText(setInfo.getString("ADDRESS", ""));
        et_telephone.setText(setInfo.getString("BINDPHONE", ""));
        et_real_name.setText(setInfo.getString("CONSNAME", ""));
    }

    // 转义单引号字符串中的反斜杠和单引号
    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled as well. Example: O'Neil becomes O\'Neil and
        // a\b becomes a\\b, so neither ends the single-quoted value early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_id:
                finish();
                break;
            // Clears all five profile inputs, including the values prefilled by initView.
            case R.id.bt_rewrite1:
                et_real_name.setText("");
                et_telephone.setText("");
                et_email.setText("");
                et_address.setText("");
                et_password.setText("");
                break;
            // Clears only the three password-change inputs.
            case R.id.bt_rewrite2:
                et_old_password.setText("");
                et_new_password1.setText("");
                et_new_password2.setText("");
                break;
            case R.id.bt_refer1:
                // Besides validating, checkMessage copies the trimmed values into the fields the
                // worker thread reads below.
                if (checkMessage()) {
                    // Dialog id 7 is removed on every exit path below, each time from the main
                    // thread.
                    showDialog(7);
                    new Thread(new Runnable() {
                        public void run() {
                    // The reachability check does network I/O, so it runs on this worker thread;
                    // any status other than 200 ends the attempt here.
                    if (HttpConnectResponse
                            .HttpIsAlive("https://powerlife.example/DLSH_ADM/services/outsideWS?wsdl")!=200) {
                        // Runs on the main thread: removes the dialog, then shows the alert from
                        // onCreateAlertDialog when checkNetworkInfo returns false and a
                        // network-error toast otherwise.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                        removeDialog(7);
                        if(!checkNetworkInfo()){
                            onCreateAlertDialog().show();
                        }else{
                            Toast.makeText(MainTainMessage.this, "网络异常......", Toast.LENGTH_SHORT).show();
                        }
                            }
                        });
                        return;
                    }
                    // A second thread makes the actual request, started only after the check above
                    // has passed.
                    new Thread(new Runnable() {
                        public void run() {
                            // The password is Base64-encoded from the bytes of the trimmed text in
                            // the platform's default charset; the other values go through escape.
                            // For example, userNo 1001 and name Li start the text as
                            // {'loginId':'1001','loginName':'Li',...
                            JsonParams = "{'loginId':'" + escape(userNo)
                                    + "','loginName':'" + escape(real_name)
                                    + "','bindPhone':'" + escape(telephone)
                                    + "','bindEmail':'" + escape(email) + "','address':'"
                                    + escape(address) + "','pwd':'"
                                    + Base64.encode(password.getBytes()) + "'}";
                            // 提交修改后的用户信息
                            handlerService = new HandlerService("https://powerlife.example/DLSH_ADM/services/outsideWS",
                                    JsonParams, "updateUserInfo",
                                    "http://webservice.service.system.dlsh.example", "jsonString", true);

                            String json = handlerService.getJson();
                            // Null, "{}" and "anyType{}" are all treated as no answer and end in
                            // the failure toast.
                            if (json != null && !"{}".equals(json)
                                    && !"anyType{}".equals(json)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // A reply without an errorcode key throws JSONException and
                                    // takes the failure path below.
                                    final String errorcode = jsonObject.getString("errorcode");
                                    // Only the string "0" counts as success; any other code, such
                                    // as "1", removes the dialog and is passed to checkErrorcode.
                                    if ("0".equals(errorcode)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(7);
                                                Toast.makeText(
                                                        MainTainMessage.this, "修改成功",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(7);
                                            }
                                        });
                                        // Runs on this worker thread, not on the main thread,
                                        // right after the dialog removal has been posted.
                                        checkErrorcode(errorcode);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(7);
                                            Toast.makeText(MainTainMessage.this, "修改失败",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(7);
                                        Toast.makeText(MainTainMessage.this, "修改失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                        }
                    }).start();
                }
                break;
            case R.id.bt_refer2:
                // checkPassword copies the trimmed entries into old, new1 and new2 before the
                // threads read them.
                if (checkPassword()) {
                    showDialog(7);
                    new Thread(new Runnable() {
                        public void run() {
                    if (HttpConnectResponse
                            .HttpIsAlive("https://powerlife.example/DLSH_ADM/services/outsideWS?wsdl")!=200) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                        removeDialog(7);
                        if(!checkNetworkInfo()){
                            onCreateAlertDialog().show();
                        }else{
                            Toast.makeText(MainTainMessage.this, "网络异常......", Toast.LENGTH_SHORT).show();
                        }
                            }
                        });
                        return;
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            // Both the old and the new password are Base64-encoded; new2 is not
                            // sent, because checkPassword already required it to equal new1, and
                            // flag is always the string 2.
                            JsonParams = "{'userNo':'" + escape(userNo) + "','passwd':'"
                                    + Base64.encode(old.getBytes()) + "','newPasswd':'"
                                    + Base64.encode(new1.getBytes()) + "','flag':'2'}";
                            // Logs a marker under the app.debug tag before the request.
                            Log.v("app.debug", "=======updatePWD======");
                            // 提交密码修改
                            handlerService = new HandlerService("https://powerlife.example/DLSH_ADM/services/outsideWS",
                                    JsonParams, "updatePWD",
                                    "http://webservice.service.system.dlsh.example", "jsonString", true);

                            String json = handlerService.getJson();
                            // Reply handling matches the profile submit: errorcode "0" shows
                            // success, any other code goes to checkErrorcode, and a missing reply
                            // or key shows the failure toast.
                            if (json != null && !"{}".equals(json)
                                    && !"anyType{}".equals(json)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    final String errorcode = jsonObject.getString("errorcode");
                                    if ("0".equals(errorcode)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(7);
                                                Toast.makeText(
                                                        MainTainMessage.this, "修改成功",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(7);
                                            }
                                        });
                                        checkErrorcode(errorcode);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(7);
                                            Toast.makeText(MainTainMessage.this, "修改失败",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(7);
                                        Toast.makeText(MainTainMessage.this, "修改失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Fields are checked in the order name, phone, email, password, address, and only the first
     * empty one is flagged; with name and email both empty, only the name input shows the error.
     * Because of the trim, input made only of spaces counts as empty.
     */
    private Boolean checkMessage() {
        Boolean flag = true;
        real_name = et_real_name.getText().toString().trim();
        telephone = et_telephone.getText().toString().trim();
        email = et_email.getText().toString().trim();
        address = et_address.getText().toString().trim();
        password = et_password.getText().toString().trim();
        if (real_name.length() == 0) {
            flag = false;
            et_real_name.setError("不能为空");
        } else if (telephone.length() == 0) {
            flag = false;
            et_telephone.setError("不能为空");
        } else if (email.length() == 0) {
            flag = false;
            et_email.setError("不能为空");
        } else if (password.length() == 0) {
            flag = false;
            et_password.setError("不能为空");
        } else if (address.length() == 0) {
            flag = false;
            et_address.setError("不能为空");
        }
        return flag;
    }

    /**
     * Empty checks come first, then equality: old "a", new "b1" and confirm "b2" pass the empty
     * checks and fail the last one, which marks the confirm input. The result is true only when
     * all three are non-empty and the two new entries match exactly.
     */
    private Boolean checkPassword() {
        Boolean flag = true;
        old = et_old_password.getText().toString().trim();
        new1 = et_new_password1.getText().toString().trim();
        new2 = et_new_password2.getText().toString().trim();
        if (old.length() == 0) {
            flag = false;
            et_old_password.setError("不能为空");
        } else if (new1.length() == 0) {
            flag = false;
            et_new_password1.setError("不能为空");
        } else if (new2.length() == 0) {
            flag = false;
            et_new_password2.setError("不能为空");
        } else if (!new1.equals(new2)) {
            flag = false;
            et_new_password2.setError("密码不一致");
        }
        return flag;
    }
}
