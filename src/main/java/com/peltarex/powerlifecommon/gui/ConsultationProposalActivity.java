/*
 * Sends a consultation question or a suggestion from two tabs of one screen to a remote web
 * service. onCreate picks a layout from the saved skin, wires the buttons through initView, reads
 * the CONSNO value from SET_INFO, then builds and styles the two tabs. Each submit button first
 * validates its tab with checkMessage1 or checkMessage2, which also copy the trimmed text into
 * fields that background threads read later. It then shows dialog 7 and probes the service's WSDL
 * URL on a worker thread; on status 200 a second thread sends the "consult" or "advice" request.
 * Every outcome is posted back to the main looper, where dialog 7 is removed and a toast or dialog
 * is shown, except that a nonzero error code is also passed to checkErrorcode.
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

/**
 * One onClick switch serves the back icon and all four tab buttons, because initView registers
 * this activity as their click listener.
 */
public class ConsultationProposalActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back_id;
    private EditText et_name_consultation, et_phone_consultation,
            et_consultation, et_name_proposal, et_phone_proposal, et_proposal;
    private Button bt_rewrite1, bt_rewrite2;
    private Button bt_refer1, bt_refer2;
    /**
     * Trimmed form values. checkMessage1 and checkMessage2 write them on the UI thread before any
     * worker thread starts, so a request carries the text as it was at click time, even if the
     * user edits the form while the request is running.
     */
    private String name_consultation, phone_consultation, consultation,
            name_proposal, phone_proposal, proposal;
    /**
     * Sent as consNo in both requests. It is read once in onCreate and is an empty string when
     * SET_INFO has no CONSNO entry.
     */
    private String consNo;
    private TabHost tabHost;
    private SharedPreferences sp;
    private SharedPreferences setInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The skin defaults to "green" when unset. Only "green", "blue" and "red" select a layout,
        // and each of those layouts must contain every view id looked up in initView and below.
        sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.consultationproposal_view);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.consultationproposal_view_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.consultationproposal_view_red);
        }
        // Must come after setContentView, because findViewById only searches the layout that has
        // already been inflated.
        initView();
        
        setInfo = getSharedPreferences("SET_INFO", MODE_PRIVATE);
        // Read only once, so a CONSNO change made while this screen is open is not picked up until
        // the activity is created again.
        consNo = setInfo.getString("CONSNO", "");
        
        tabHost = (TabHost) findViewById(R.id.TabHost01);
        // setup() must be called before addTab on a TabHost that is looked up by id rather than
        // hosted by a TabActivity.
        tabHost.setup();
        // Tab 0, labelled 咨询, shows LinearLayout1, and tab 1, labelled 建议, shows LinearLayout2.
        // The field and button ids of each form must sit inside the matching container.
        tabHost.addTab(tabHost.newTabSpec("tab_1")
                .setContent(R.id.LinearLayout1).setIndicator("  咨询", null));
        
        tabHost.addTab(tabHost.newTabSpec("tab_2")
                .setContent(R.id.LinearLayout2).setIndicator("  建议", null));
        
        tabHost.setCurrentTab(0);
        // 按屏幕高度设置选项卡样式
        TabWidget tabWidget = tabHost.getTabWidget();
        // Display.getHeight is in pixels and only exactly 1280 takes the second branch. For
        // example, both 1920 and 800 fall into this branch and get 60-pixel tabs.
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (height != 1280) {
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.setBackgroundColor(Color.WHITE);
                // Sets the raw layout height in pixels, not dp, so the tab size does not scale
                // with screen density.
                tabWidget.getChildAt(i).getLayoutParams().height = 60;
                TextView tv = (TextView) tabWidget.getChildAt(i)
                        .findViewById(android.R.id.title);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Moves the tab title 5 px down and 78 px right of its default position and turns
                // it white; the text size is left unchanged in this branch.
                params.topMargin = 5;
                params.leftMargin = 78;
                tv.setLayoutParams(params);
                tv.setTextColor(Color.WHITE);
            }
        } else {
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.setBackgroundColor(Color.WHITE);
                // In the 1280-pixel branch the tabs are 80 px high, the title has a 0 px top and
                // 60 px left margin, and the text is 20 sp, since setTextSize(float) takes scaled
                // pixels.
                tabWidget.getChildAt(i).getLayoutParams().height = 80;
                TextView tv = (TextView) tabWidget.getChildAt(i)
                        .findViewById(android.R.id.title);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 0;
                params.leftMargin = 60;
                tv.setLayoutParams(params);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(20f);
            }
        }
        show_bottom_notice = true;
    }
    
    private void initView() {
        et_name_consultation = (EditText) findViewById(R.id.et_name_consultation);
        et_phone_consultation = (EditText) findViewById(R.id.et_phone_consultation);
        et_consultation = (EditText) findViewById(R.id.et_consultation);
        et_name_proposal = (EditText) findViewById(R.id.et_name_proposal);
        et_phone_proposal = (EditText) findViewById(R.id.et_phone_proposal);
        et_proposal = (EditText) findViewById(R.id.et_proposal);
        
        bt_rewrite1 = (Button) findViewById(R.id.bt_rewrite1);
        bt_rewrite2 = (Button) findViewById(R.id.bt_rewrite2);
        
        bt_refer1 = (Button) findViewById(R.id.bt_refer1);
        bt_refer2 = (Button) findViewById(R.id.bt_refer2);
        
        back_id = (ImageView) findViewById(R.id.back_id);
        back_id.setOnClickListener(this);
        
        bt_rewrite1.setOnClickListener(this);
        bt_rewrite2.setOnClickListener(this);
        
        bt_refer1.setOnClickListener(this);
        bt_refer2.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The back icon only closes this screen; a request already running keeps going on its own
        // thread.
        case R.id.back_id:
            finish();
            break;
        case R.id.bt_rewrite1:
            // Clears only the consultation tab; the suggestion tab's fields and the cached trimmed
            // strings stay as they are.
            et_name_consultation.setText("");
            et_phone_consultation.setText("");
            et_consultation.setText("");
            break;
        case R.id.bt_rewrite2:
            et_name_proposal.setText("");
            et_phone_proposal.setText("");
            et_proposal.setText("");
            break;
        case R.id.bt_refer1:// 提交咨询
            // Validation must run first: besides checking the fields, it fills name_consultation,
            // phone_consultation and consultation, which the request thread reads.
            if (checkMessage1()) {
                // Dialog 7 stays up until one of the runnables posted below removes it. Each
                // result branch, including the failed probe, posts removeDialog(7).
                showDialog(7);
                // The outer thread keeps the HttpIsAlive probe off the UI thread; the request
                // itself is started as a separate thread from inside it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                // Only a return value of exactly 200 for the WSDL URL moves on to the request; any
                // other value goes to the network branch at the bottom.
                if (HttpConnectResponse.HttpIsAlive("https://webservice.example/ADM/services/outsideWS?wsdl") == 200) {
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Builds a payload such as
                            // {"consNo":"…","linkMan":"<name>","linkPhone":"<phone>","cstQuestion":"<question>"}
                            // from the fields cached by checkMessage1.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("consNo", consNo);
                                jsonObject.put("linkMan", name_consultation);
                                jsonObject
                                        .put("linkPhone", phone_consultation);
                                jsonObject.put("cstQuestion", consultation);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            Log.v("free.lang", "========jsonObject:========"
                                    + jsonObject);
                            // handlerService is an inherited field and is reassigned on every
                            // submit. The "advice" request in the suggestion branch differs only
                            // in this name and in its payload keys.
                            handlerService = new HandlerService("https://webservice.example/ADM/services/outsideWS",
                                    jsonObject.toString(), "consult",
                                    "http://webservice.service.system.example", "jsonString", true);
                            String json = handlerService.getJson();
                            // A null reply, "{}" or "anyType{}" is treated as no valid response
                            // and leads to the 提交失败 toast.
                            if ((json != null) && !"{}".equals(json)
                                    && !"anyType{}".equals(json)) {
                                JSONObject resultJson;
                                try {
                                    resultJson = new JSONObject(json);
                                    final String errorcode = resultJson
                                            .getString("errorcode");
                                    if ("0".equals(errorcode)) {
                                        // Dialogs and toasts must be handled on the main thread,
                                        // so each outcome is posted through a Handler bound to the
                                        // main looper.
                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        removeDialog(7);
                                                        Toast.makeText(
                                                                ConsultationProposalActivity.this,
                                                                "提交成功",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                });
                                    } else {// 服务端返回错误码
                                        // For a nonzero code only the dialog removal is posted;
                                        // checkErrorcode is called directly on this worker thread
                                        // and may run before that removal happens.
                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        removeDialog(7);
                                                    }
                                                });
                                        checkErrorcode(errorcode);
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not JSON at all, such as plain text, also
                                    // ends here and is reported the same way as an empty reply.
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper())
                                            .post(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    removeDialog(7);
                                                    Toast.makeText(
                                                            ConsultationProposalActivity.this,
                                                            "提交失败", Toast.LENGTH_SHORT).show();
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
                                                        ConsultationProposalActivity.this,
                                                        "提交失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }).start();
                } else {
                    // When the probe fails, the message depends on checkNetworkInfo: true shows
                    // the 网络异常 toast, false shows the dialog returned by onCreateAlertDialog.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                    removeDialog(7);
                    if (checkNetworkInfo()) {
                        Toast.makeText(ConsultationProposalActivity.this, "网络异常......", Toast.LENGTH_SHORT)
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
        // Mirrors the consultation branch, but uses the suggestion fields filled by checkMessage2,
        // the "advice" operation and the key adcContent instead of cstQuestion, and does not log
        // the payload.
        case R.id.bt_refer2:// 提交建议
            if (checkMessage2()) {
                // Uses the same dialog id 7 as the consultation branch, so both tabs share one
                // progress dialog.
                showDialog(7);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                // Same reachability probe as the consultation branch; only a return of 200
                // continues to the request thread.
                if (HttpConnectResponse.HttpIsAlive("https://webservice.example/ADM/services/outsideWS?wsdl") == 200) {
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // consNo comes from SET_INFO, while linkMan, linkPhone and
                                // adcContent are the trimmed values captured when the button was
                                // clicked.
                                jsonObject.put("consNo", consNo);
                                jsonObject.put("linkMan", name_proposal);
                                jsonObject.put("linkPhone", phone_proposal);
                                jsonObject.put("adcContent", proposal);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            handlerService = new HandlerService("https://webservice.example/ADM/services/outsideWS",
                                    jsonObject.toString(), "advice",
                                    "http://webservice.service.system.example", "jsonString", true);
                            String json = handlerService.getJson();
                            // Same rule for an empty reply as the consultation branch: null, "{}"
                            // and "anyType{}" all count as failure.
                            if ((json != null) && !"{}".equals(json)
                                    && !"anyType{}".equals(json)) {
                                JSONObject resultJson;
                                try {
                                    resultJson = new JSONObject(json);
                                    final String errorcode = resultJson
                                            .getString("errorcode");
                                    // Only the string "0" means success; the suggestion fields are
                                    // not cleared after a successful submit.
                                    if ("0".equals(errorcode)) {
                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        removeDialog(7);
                                                        Toast.makeText(
                                                                ConsultationProposalActivity.this,
                                                                "提交成功",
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
                                        // Called on the worker thread, just like in the
                                        // consultation branch.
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
                                                            ConsultationProposalActivity.this,
                                                            "提交失败", Toast.LENGTH_SHORT).show();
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
                                                        ConsultationProposalActivity.this,
                                                        "提交失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    }).start();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                    // The probe-failure handling is identical to the consultation branch.
                    removeDialog(7);
                    if (checkNetworkInfo()) {
                        Toast.makeText(ConsultationProposalActivity.this, "网络异常......", Toast.LENGTH_SHORT)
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
    
    /**
     * Returns a boxed Boolean. The checks run in order (name, phone, question) and stop at the
     * first empty one, so at most one error is shown at a time. For example, a name of "  " trims
     * to empty and is flagged, while an empty phone is only flagged once the name is filled. The
     * phone is checked for emptiness only, not for its format.
     */
    private Boolean checkMessage1() {
        name_consultation = et_name_consultation.getText().toString().trim();
        phone_consultation = et_phone_consultation.getText().toString().trim();
        consultation = et_consultation.getText().toString().trim();
        
        Boolean flag = true;
        if (name_consultation.length() == 0) {
            et_name_consultation.setError("不能为空");
            flag = false;
        } else if (phone_consultation.length() == 0) {
            et_phone_consultation.setError("不能为空");
            flag = false;
        } else if (consultation.length() == 0) {
            et_consultation.setError("不能为空");
            flag = false;
        }
        return flag;
    }
    
    /**
     * Same rules as checkMessage1 for the suggestion tab: trimmed values are cached for the
     * request thread, and the first empty field in the order name, phone, text gets the error.
     */
    private Boolean checkMessage2() {
        name_proposal = et_name_proposal.getText().toString().trim();
        phone_proposal = et_phone_proposal.getText().toString().trim();
        proposal = et_proposal.getText().toString().trim();
        
        Boolean flag = true;
        if (name_proposal.length() == 0) {
            et_name_proposal.setError("不能为空");
            flag = false;
        } else if (phone_proposal.length() == 0) {
            et_phone_proposal.setError("不能为空");
            flag = false;
        } else if (proposal.length() == 0) {
            et_proposal.setError("不能为空");
            flag = false;
        }
        return flag;
    }
    
}
