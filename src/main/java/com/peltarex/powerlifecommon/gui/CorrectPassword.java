/*
 * Lets the user change a password through a remote web service. onCreate picks a layout from the
 * saved skin, reads the user number from the CONSNO entry of SET_INFO and wires the buttons. On
 * submit, checkPassword validates and caches the three trimmed inputs. After that, a worker thread
 * probes the service's WSDL URL and a second thread sends an "updatePWD" request carrying both
 * passwords Base64-encoded. Results are posted to the main looper to remove dialog 7 and show a
 * toast, and a nonzero error code is also passed to checkErrorcode.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltarex.android.util.HttpConnectResponse;
import com.peltarex.android.webservice.HandlerService;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 修改密码
 */
public class CorrectPassword extends BaseActivity implements View.OnClickListener {
    
    private ImageView back_id;
    private EditText et_old_password, et_new_password1, et_new_password2;
    private Button bt_rewrite, bt_refer;
    /**
     * old, new1 and new2 hold the trimmed inputs. checkPassword writes them on the UI thread
     * before the request thread reads them.
     */
    private String old;
    private String new1;
    private String new2;
    private SharedPreferences sp;
    private SharedPreferences setInfo;
    /**
     * Read from the same CONSNO key that ConsultationProposalActivity sends as consNo; it is an
     * empty string when the key is missing.
     */
    private String userNo;
    /**
     * Holds the request text, which is rebuilt on the worker thread for every submit.
     */
    private String JsonParams;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.correctpassword_view);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.correctpassword_view_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.correctpassword_view_red);
        }
        
        setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
        userNo = setInfo.getString("CONSNO", "");
        // Called after setContentView so that the findViewById lookups find the views of the
        // chosen skin's layout.
        initView();
    }
    
    private void initView() {
        back_id = (ImageView) findViewById(R.id.back_id);
        bt_refer = (Button) findViewById(R.id.bt_refer);
        bt_rewrite = (Button) findViewById(R.id.bt_rewrite);
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password1 = (EditText) findViewById(R.id.et_new_password1);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);
        back_id.setOnClickListener(this);
        bt_refer.setOnClickListener(this);
        bt_rewrite.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_id:
            finish();
            break;
        case R.id.bt_rewrite:
            // Clears the inputs only; the cached old, new1 and new2 strings keep their last values
            // until the next submit.
            et_old_password.setText("");
            et_new_password1.setText("");
            et_new_password2.setText("");
            break;
        case R.id.bt_refer:// 提交修改
            // checkPassword must run first because it caches old and new1, which the request
            // thread encodes.
            if (checkPassword()) {
                // Dialog 7 is removed by whichever runnable is posted below; each outcome branch
                // posts removeDialog(7).
                showDialog(7);
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                // Only a return value of 200 from the WSDL probe moves on to the request; anything
                // else goes to the network branch.
                if (HttpConnectResponse.HttpIsAlive("https://webservice.example/ADM/services/outsideWS?wsdl") == 200) {
                    // The payload uses single-quoted strings. Only userNo goes through escape,
                    // while the Base64 text of each password is inserted as is. getBytes uses the
                    // platform default charset, which is UTF-8 on Android. For example, userNo a'b
                    // becomes 'userNo':'a\'b'.
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // 新旧密码均以Base64编码后提交
                            JsonParams = "{'userNo':'" + escape(userNo) + "','passwd':'"
                                    + Base64.encode(old.getBytes())
                                    + "','newPasswd':'"
                                    + Base64.encode(new1.getBytes())
                                    + "','flag':'1'}";
                            handlerService = new HandlerService("https://webservice.example/ADM/services/outsideWS",
                                    JsonParams, "updatePWD", "http://webservice.service.system.example",
                                    "jsonString", true);
                            String json = handlerService.getJson();
                            // A null reply, "{}" or "anyType{}" counts as no valid response and
                            // leads to the 修改失败 toast.
                            if ((json != null) && !"{}".equals(json)
                                    && !"anyType{}".equals(json)) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(json);
                                    // A reply with no errorcode key makes getString throw, which
                                    // is handled as a failure. A numeric 0 is coerced to "0" and
                                    // counts as success.
                                    final String errorcode = jsonObject
                                            .getString("errorcode");
                                    // On success the fields are not cleared and the screen stays
                                    // open.
                                    if ("0".equals(errorcode)) {
                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        removeDialog(7);
                                                        Toast.makeText(
                                                                CorrectPassword.this,
                                                                "修改成功",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                });
                                    } else {// 服务端返回错误码
                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        removeDialog(7);
                                                    }
                                                });
                                        // checkErrorcode runs on this worker thread, while the
                                        // dialog removal above is posted to the main thread.
                                        checkErrorcode(errorcode);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper())
                                            .post(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    removeDialog(7);
                                                    Toast.makeText(
                                                            CorrectPassword.this,
                                                            "修改失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                            } else {// 无有效返回
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                removeDialog(7);
                                                Toast.makeText(
                                                        CorrectPassword.this,
                                                        "修改失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }).start();
                } else {
                    // On probe failure the message depends on checkNetworkInfo: true shows the
                    // 网络异常 toast, false shows the dialog from onCreateAlertDialog.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        
                        @Override
                        public void run() {
                    removeDialog(7);
                    if (checkNetworkInfo()) {
                        Toast.makeText(CorrectPassword.this, "网络异常......", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        onCreateAlertDialog().show();
                    }
                        }
                    });
                }
                    }
                }).start();
            }
            break;
        default:
            break;
        }
    }
    
    // 校验密码输入，两次新密码须一致
    private Boolean checkPassword() {
        // Trimming means " pw " and "pw" send the same encoded value.
        old = et_old_password.getText().toString().trim();
        new1 = et_new_password1.getText().toString().trim();
        new2 = et_new_password2.getText().toString().trim();
        
        Boolean flag = true;
        // The checks run in order and stop at the first failure. The mismatch check only runs once
        // all three fields are non-empty, and its error goes on the second new-password field. The
        // old and new passwords are never compared, so the new one may equal the old.
        if (old.length() == 0) {
            et_old_password.setError("不能为空");
            flag = false;
        } else if (new1.length() == 0) {
            et_new_password1.setError("不能为空");
            flag = false;
        } else if (new2.length() == 0) {
            et_new_password2.setError("不能为空");
            flag = false;
        } else if (!new1.equals(new2)) {
            et_new_password2.setError("密码不一致");
            flag = false;
        }
        return flag;
    }
    
    // 转义单引号字符串中的反斜杠和单引号
    private static String escape(String value) {
        // Backslashes must be doubled before quotes are escaped. a'b\c correctly becomes a\'b\\c,
        // but with the order reversed it would become a\\'b\\c, where the quote is no longer
        // escaped.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
}
