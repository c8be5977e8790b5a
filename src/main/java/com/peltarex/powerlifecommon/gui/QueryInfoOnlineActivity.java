/*
 * Shows one customer's electricity bill for a chosen year and month, fetched from a web service
 * and laid out as a table of tariff rows. onCreate picks a skin layout, and init reads year,
 * month, account and password from the launching Intent and binds the views. A worker thread then
 * runs loadData and posts to myHandler, which on the UI thread either calls setData or shows a
 * no-bill message, and then removes the loading dialog. The previous and next buttons shift the
 * month, and the year across a boundary, through getNextMonth and getMonth, then repeat the same
 * load cycle. The shared field powerJsonStr carries the response from the worker thread to the
 * handler.
 */
package com.peltarex.powerlifecommon.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltarex.android.webservice.HandlerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线缴费查询结果显示页面
 */
public class QueryInfoOnlineActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Filled in setData from the top-level response keys userNo, userName and address.
     */
    private TextView userno, username, useraddr; // 客户编号；户名;用电地址

    /**
     * Filled from the top-level keys feeYearMonth and thisStageWatchTime.
     */
    private TextView powerdate, thisreadtime; // 年月；本期抄表

    /**
     * Filled from the top-level keys yearlyLevelOneBase and yearlyLevelOneUsed.
     */
    private TextView firstlevelbasepower, firstlevelusedpower; // 一阶梯水平值；一阶梯超过值

    /**
     * Filled in setData from the top-level key yearlyLevelTwoBase.
     */
    private TextView secondlevelbasepower;

    /**
     * Filled in setData from the top-level key yearlyLevelTwoUsed.
     */
    private TextView thirdlevelusedpower;

    /**
     * Each group of five views shows one list entry's lastNum, thisNum, costNum, unitPrice and
     * fee. This group takes the entry whose type is "1".
     */
    private TextView lasttotal, thistotal, powertotal, powerpricetotal,
            powercosttotal; // 上次,本次，电量，电价，电费(理想总量)

    /**
     * Summary line: the payable total from the type "9" entry, or the no-bill message when the
     * response is null or cannot be parsed.
     */
    private TextView powerCost;

    // 1:理想总量 2:峰 3：谷 4：平 5：第一阶梯 6：第二阶梯 7：第三阶梯 8：基金 9:合计电费

    private TextView lasthigh, thishigh, powerhigh, powerpricehigh,
            powercosthigh; // 上次,本次，电量，电价，电费(尖峰)

    /**
     * Filled from the list entry of type "3".
     */
    private TextView lastlow, thislow, powerlow, powerpricelow, powercostlow; // 上次,本次，电量，电价，电费（谷）

    /**
     * Filled from the list entry of type "4".
     */
    private TextView lastsecond, thissecond, powersecond, powerpricesecond,
            powercostsecond; // 上次,本次，电量，电价，电费（平）

    /**
     * Filled from the list entry of type "5".
     */
    private TextView lastthird, thisthird, powerthird, powerpricethird,
            powercostthird; // 上次,本次，电量，电价，电费（阶梯一）

    /**
     * Filled from the list entry of type "6".
     */
    private TextView lasttransferbefore, thistransferbefore, powertransferbefore, // 上次,本次，电量，电价，电费（阶梯二）
            powerpricetransferbefore, powercosttransferbefore;

    /**
     * Filled from the list entry of type "7".
     */
    private TextView lasttransfernext, thistransfernext, powertransfernext,
            powerpricetransfernext, powercosttransfernext; // 上次,本次，电量，电价，电费（阶梯三）

    /**
     * Filled from the list entry of type "8".
     */
    private TextView lastweiyujin, thisweiyujin, powerweiyujin,
            powerpriceweiyujin, powercostweiyujin; // 上次,本次，电量，电价，电费（基金）

    /**
     * Filled from the list entry of type "9", the same entry that supplies the summary fee.
     */
    private TextView lastsummation, thissummation, powersummation,
            powerpricesummation, powercostsummation; // 上次,本次，电量，电价，电费（合计）

    /**
     * Both buttons are handled by onClick, which shifts month and year and then reloads.
     */
    private Button prevMonthBtn, nextMonthBtn;
    /**
     * Hidden in init and again on any parse failure. It is shown only after setData has read the
     * summary fee.
     */
    private ScrollView queryInclude;
    private TextView powerDetailTxt1, powerDetailTxt2;

    /**
     * Written by the worker thread and read by the handler after its message arrives. Null means
     * the service returned nothing, which selects the no-bill message.
     */
    private String powerJsonStr;

    private TextView outsideusername;

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to that
     * looper and handleMessage runs where views may be touched.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // sendEmptyMessage leaves arg1 at its default of 0, so the messages this class sends
            // take this branch.
            if (msg.arg1 == 0) {
                if (powerJsonStr != null) {
                    setData(powerJsonStr);
                } else {
                    powerCost.setText("电费账单分单双月，每月10日之后出账单，您"
                            + year + "年" + month + "月无电费账单");
                }
            }

            // Closes the progress dialog opened by showDialog(3) before each load, on both the
            // data and no-data paths.
            removeDialog(3);
        }
    };

    /**
     * Parsed as an integer and rewritten by getNextMonth when navigation crosses a year boundary.
     */
    private String year = null; // 查询年份
    /**
     * Must parse as an integer from 1 to 12 for navigation to work. Values written by getMonth are
     * zero-padded to two digits.
     */
    private String month = null; // 查询月份
    /**
     * Sent to the service as userName. It is the only account detail written to the log.
     */
    private String account_id = null; // 电力用户号码
    /**
     * Sent in the request body but left out of the log lines in loadData.
     */
    private String pwd = null; // 电力用户密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored skin selects one of three layouts, and green is used when no preference has
        // been saved.
        SharedPreferences sp = getSharedPreferences("skin", MODE_PRIVATE);
        String skin = sp.getString("skin_use", "green");
        if ("green".equals(skin)) {
            setContentView(R.layout.queryinfoonline);
        } else if ("blue".equals(skin)) {
            setContentView(R.layout.queryinfoonline_blue);
        } else if ("red".equals(skin)) {
            setContentView(R.layout.queryinfoonline_red);
        }
        // init must run after setContentView, because it looks up views in the chosen layout.
        init();
        activityList.add(this);
        // The dialog stays up until the handler calls removeDialog(3).
        showDialog(3);
        // The network call runs off the UI thread, and its result reaches the views only through
        // myHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                powerJsonStr = loadData();
                myHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * 初始化
     */
    private void init() {

        // These four values feed loadData. year and month are also used in the no-bill message.
        Intent intent = getIntent();
        year = intent.getStringExtra("year");
        month = intent.getStringExtra("month");
        account_id = intent.getStringExtra("account_id");
        pwd = intent.getStringExtra("pwd");

        outsideusername = (TextView) findViewById(R.id.outsideusername);
        powerCost = (TextView) findViewById(R.id.powercost);
        userno = (TextView) findViewById(R.id.userno); // 客户编号

        username = (TextView) findViewById(R.id.username); // 户名

        useraddr = (TextView) findViewById(R.id.useraddr); // 用电地址

        powerdate = (TextView) findViewById(R.id.powerdate); // 年月

        thisreadtime = (TextView) findViewById(R.id.thisreadtime); // 本期抄表

        firstlevelbasepower = (TextView) findViewById(R.id.firstlevelbasepower); // 一阶梯水平值

        firstlevelusedpower = (TextView) findViewById(R.id.firstlevelusedpower); // 一阶梯超过值

        secondlevelbasepower = (TextView) findViewById(R.id.secondlevelbasepower); // 二阶梯累计用电水平值

        thirdlevelusedpower = (TextView) findViewById(R.id.thirdlevelusedpower); // 三阶梯累计用电超过值

        lasttotal = (TextView) findViewById(R.id.lasttotal); // 上次理想总量、用电量、电价、金额
        thistotal = (TextView) findViewById(R.id.thistotal);
        powertotal = (TextView) findViewById(R.id.powertotal);
        powerpricetotal = (TextView) findViewById(R.id.powerpricetotal);
        powercosttotal = (TextView) findViewById(R.id.powercosttotal);

        lasthigh = (TextView) findViewById(R.id.lasthigh); // 上次尖峰电量、电价、金额
        thishigh = (TextView) findViewById(R.id.thishigh);
        powerhigh = (TextView) findViewById(R.id.powerhigh);
        powerpricehigh = (TextView) findViewById(R.id.powerpricehigh);
        powercosthigh = (TextView) findViewById(R.id.powercosthigh);

        lastlow = (TextView) findViewById(R.id.lastlow); // 上次低谷电量、电价、金额
        thislow = (TextView) findViewById(R.id.thislow);
        powerlow = (TextView) findViewById(R.id.powerlow);
        powerpricelow = (TextView) findViewById(R.id.powerpricelow);
        powercostlow = (TextView) findViewById(R.id.powercostlow);

        lastsecond = (TextView) findViewById(R.id.lastsecond); // 上次平电量、电价、金额
        thissecond = (TextView) findViewById(R.id.thissecond);
        powersecond = (TextView) findViewById(R.id.powersecond);
        powerpricesecond = (TextView) findViewById(R.id.powerpricesecond);
        powercostsecond = (TextView) findViewById(R.id.powercostsecond);

        lastthird = (TextView) findViewById(R.id.lastthird); // 上次一阶梯用电量、电价、电费
        thisthird = (TextView) findViewById(R.id.thisthird);
        powerthird = (TextView) findViewById(R.id.powerthird);
        powerpricethird = (TextView) findViewById(R.id.powerpricethird);
        powercostthird = (TextView) findViewById(R.id.powercostthird);

        lasttransferbefore = (TextView) findViewById(R.id.lasttransferbefore); // 上次二阶梯用电量、电价、电费
        thistransferbefore = (TextView) findViewById(R.id.thistransferbefore);
        powertransferbefore = (TextView) findViewById(R.id.powertransferbefore);
        powerpricetransferbefore = (TextView) findViewById(R.id.powerpricetransferbefore);
        powercosttransferbefore = (TextView) findViewById(R.id.powercosttransferbefore);

        lasttransfernext = (TextView) findViewById(R.id.lasttransfernext); // 上次三阶梯用电量、电价、电费
        thistransfernext = (TextView) findViewById(R.id.thistransfernext);
        powertransfernext = (TextView) findViewById(R.id.powertransfernext);
        powerpricetransfernext = (TextView) findViewById(R.id.powerpricetransfernext);
        powercosttransfernext = (TextView) findViewById(R.id.powercosttransfernext);

        lastweiyujin = (TextView) findViewById(R.id.lastweiyujin); // 上次基金电量、电价、电费
        thisweiyujin = (TextView) findViewById(R.id.thisweiyujin);
        powerweiyujin = (TextView) findViewById(R.id.powerweiyujin);
        powerpriceweiyujin = (TextView) findViewById(R.id.powerpriceweiyujin);
        powercostweiyujin = (TextView) findViewById(R.id.powercostweiyujin);

        lastsummation = (TextView) findViewById(R.id.lastsummation); // 上次合计用电量、电价、电费
        thissummation = (TextView) findViewById(R.id.thissummation);
        powersummation = (TextView) findViewById(R.id.powersummation);
        powerpricesummation = (TextView) findViewById(R.id.powerpricesummation);
        powercostsummation = (TextView) findViewById(R.id.powercostsummation);

        // 向前向后查询按钮
        prevMonthBtn = (Button) findViewById(R.id.prev_month);
        nextMonthBtn = (Button) findViewById(R.id.next_month);
        prevMonthBtn.setOnClickListener(this);
        nextMonthBtn.setOnClickListener(this);

        queryInclude = (ScrollView) findViewById(R.id.query_include);
        powerDetailTxt1 = (TextView) findViewById(R.id.power_detail_txt);
        powerDetailTxt2 = (TextView) findViewById(R.id.power_detail_txt2);
        // The detail area stays hidden until a bill has been parsed successfully.
        queryInclude.setVisibility(View.INVISIBLE);
        powerDetailTxt1.setVisibility(View.INVISIBLE);
        powerDetailTxt2.setVisibility(View.INVISIBLE);

    }

    /**
     * 获取查询后webservice返回json字符串
     *
     * @return webservice返回的json字符串
     */
    private String loadData() {
        // Request body keys: pwd, userName (the account number) and date.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("pwd", pwd);
            jobj.put("userName", account_id);
            // Year and month are concatenated with no separator, so a month of "05" is appended
            // directly after the year digits.
            jobj.put("date", year + month);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonParams = jobj.toString();

        // 日志中不输出密码
        Log.i("devlog", "jsonParams userName = " + account_id + ", date = " + year + month);
        Log.d("shl", "***jsonParams=" + year + month);

        // A new HandlerService is built per call with the endpoint, the JSON parameters, the
        // operation name powerRankCost, its namespace and the parameter name jsonString.
        handlerService = new HandlerService(
                "https://power-billing.example/DLSH_ADM/services/outsideWS", jsonParams,
                "powerRankCost",
                "http://webservice.service.system.dlsh.syit.com", "jsonString", true);

        // This runs on a worker thread started by onCreate or onClick, so waiting for the response
        // here does not hold up the UI thread.
        String json = handlerService.getJson();//返回json
        Log.d("shl", "***json=" + json);
        return json;
    }

    /**
     * 更新数据
     *
     * @param json webservice返回的json字符串
     */
    private void setData(String json) {
        try {
            // Parses the response and also stores it in the inherited json field. A malformed
            // string jumps straight to the catch.
            JSONObject jsonObj = this.json = new JSONObject(json);
            outsideusername.setText("尊敬的" + jsonObj.getString("userName") + "客户：");
            // Interim text. It is replaced below once the type "9" fee has been read.
            powerCost.setText("您" + year + "年" + month + "月应缴电费为"
                    + "元，");

            JSONArray listJsonArr = jsonObj.getJSONArray("list");
            JSONObject totalJsonObj = null;
            JSONObject peakDemandObj = null;
            JSONObject valleyDemandObj = null;
            JSONObject flatDemandObj = null;
            JSONObject firstStepObj = null;
            JSONObject secondStepObj = null;
            JSONObject thirdStepObj = null;
            JSONObject fundObj = null;
            JSONObject overallObj = null;
            // Only the first nine list entries are scanned. A list shorter than nine makes
            // getJSONObject throw, which the catch handles, and any entries beyond nine are
            // ignored. If a type code appears twice, the later index wins.
            for (int i = 0; i < 9; i++) {
                JSONObject tempObj = listJsonArr.getJSONObject(i);
                // Type codes 1 to 9 follow the legend above the field declarations: 1 total, 2
                // peak, 3 valley, 4 flat, 5 to 7 the three tiers, 8 fund and 9 the overall sum.
                if ("1".equals(tempObj.getString("type"))) {
                    totalJsonObj = tempObj;
                } else if ("2".equals(tempObj.getString("type"))) {
                    peakDemandObj = tempObj;
                } else if ("3".equals(tempObj.getString("type"))) {
                    valleyDemandObj = tempObj;
                } else if ("4".equals(tempObj.getString("type"))) {
                    flatDemandObj = tempObj;
                } else if ("5".equals(tempObj.getString("type"))) {
                    firstStepObj = tempObj;
                } else if ("6".equals(tempObj.getString("type"))) {
                    secondStepObj = tempObj;
                } else if ("7".equals(tempObj.getString("type"))) {
                    thirdStepObj = tempObj;
                } else if ("8".equals(tempObj.getString("type"))) {
                    fundObj = tempObj;
                } else if ("9".equals(tempObj.getString("type"))) {
                    overallObj = tempObj;
                }
            }
            Log.d("shl", "**===" + overallObj.getString("fee"));//合计fee
            // For example, a type "9" fee of "86.50" produces "您…年…月应缴电费为86.50元。".
            powerCost.setText("您" + year + "年" + month + "月应缴电费为"
                    + overallObj.getString("fee") + "元。");//合计fee

            // Made visible before the remaining keys are read. If any later key is missing, the
            // catch hides these views again.
            queryInclude.setVisibility(View.VISIBLE);
            powerDetailTxt1.setVisibility(View.VISIBLE);
            powerDetailTxt2.setVisibility(View.VISIBLE);

            // Customer and tier-summary values come from the top level of the response, not from
            // the list.
            userno.setText(jsonObj.getString("userNo"));//客户编号
            username.setText(jsonObj.getString("userName"));//用户姓名
            useraddr.setText(jsonObj.getString("address"));//用电地址
            powerdate.setText(jsonObj.getString("feeYearMonth"));//年月

            thisreadtime.setText(jsonObj.getString("thisStageWatchTime"));//本期抄表

            firstlevelbasepower.setText(jsonObj.getString("yearlyLevelOneBase"));//一阶梯水平值中的yearlyLevelOneBase
            firstlevelusedpower.setText(jsonObj.getString("yearlyLevelOneUsed"));//一阶梯水平值中的yearlyLevelOneUsed

            secondlevelbasepower.setText(jsonObj.getString("yearlyLevelTwoBase"));//二阶梯累计用电水平值
            thirdlevelusedpower.setText(jsonObj.getString("yearlyLevelTwoUsed"));//三阶梯累计用电超过值

            // Each tariff row reads the same five keys from its list entry: lastNum, thisNum,
            // costNum, unitPrice and fee.
            lasttotal.setText(totalJsonObj.getString("lastNum"));//上次理想总量

            thistotal.setText(totalJsonObj.getString("thisNum"));//本次
            powertotal.setText(totalJsonObj.getString("costNum"));//电量
            powerpricetotal.setText(totalJsonObj.getString("unitPrice"));//电价
            powercosttotal.setText(totalJsonObj.getString("fee"));//电费

            lasthigh.setText(peakDemandObj.getString("lastNum"));//上次峰
            thishigh.setText(peakDemandObj.getString("thisNum"));//本次峰
            powerhigh.setText(peakDemandObj.getString("costNum"));//电量
            powerpricehigh.setText(peakDemandObj.getString("unitPrice"));//电价
            powercosthigh.setText(peakDemandObj.getString("fee"));//电费

            lastlow.setText(valleyDemandObj.getString("lastNum"));//上次谷
            thislow.setText(valleyDemandObj.getString("thisNum"));//本次谷
            powerlow.setText(valleyDemandObj.getString("costNum"));//电量
            powerpricelow.setText(valleyDemandObj.getString("unitPrice"));//电价
            powercostlow.setText(valleyDemandObj.getString("fee"));//电费

            lastsecond.setText(flatDemandObj.getString("lastNum"));//上次平
            thissecond.setText(flatDemandObj.getString("thisNum"));//本次平
            powersecond.setText(flatDemandObj.getString("costNum"));//电量
            powerpricesecond.setText(flatDemandObj.getString("unitPrice"));//电价
            powercostsecond.setText(flatDemandObj.getString("fee"));//电费

            lastthird.setText(firstStepObj.getString("lastNum"));//上次一阶梯
            thisthird.setText(firstStepObj.getString("thisNum"));//本次一阶梯
            powerthird.setText(firstStepObj.getString("costNum"));//电量
            powerpricethird.setText(firstStepObj.getString("unitPrice"));//电价
            powercostthird.setText(firstStepObj.getString("fee"));//电费

            lasttransferbefore.setText(secondStepObj.getString("lastNum"));//上次二阶梯
            thistransferbefore.setText(secondStepObj.getString("thisNum"));//本次二阶梯
            powertransferbefore.setText(secondStepObj.getString("costNum"));//电量
            powerpricetransferbefore.setText(secondStepObj.getString("unitPrice"));//电价
            powercosttransferbefore.setText(secondStepObj.getString("fee"));//电费

            lasttransfernext.setText(thirdStepObj.getString("lastNum"));//上次三阶梯
            thistransfernext.setText(thirdStepObj.getString("thisNum"));//本次三阶梯
            powertransfernext.setText(thirdStepObj.getString("costNum"));//电量
            powerpricetransfernext.setText(thirdStepObj.getString("unitPrice"));//电价
            powercosttransfernext.setText(thirdStepObj.getString("fee"));//电费

            lastweiyujin.setText(fundObj.getString("lastNum"));//上次基金
            thisweiyujin.setText(fundObj.getString("thisNum"));//本次基金
            powerweiyujin.setText(fundObj.getString("costNum"));//电量
            powerpriceweiyujin.setText(fundObj.getString("unitPrice"));//电价
            powercostweiyujin.setText(fundObj.getString("fee"));//电费

            lastsummation.setText(overallObj.getString("lastNum"));//上次合计
            thissummation.setText(overallObj.getString("thisNum"));//本次合计
            powersummation.setText(overallObj.getString("costNum"));//电量
            powerpricesummation.setText(overallObj.getString("unitPrice"));//电价
            powercostsummation.setText(overallObj.getString("fee"));//电费
        } catch (JSONException e) {
            queryInclude.setVisibility(View.INVISIBLE);
            powerDetailTxt1.setVisibility(View.INVISIBLE);
            powerDetailTxt2.setVisibility(View.INVISIBLE);
            powerCost.setText("电费账单分单双月，每月10日之后出账单，您"
                    + year + "年" + month + "月无电费账单");
            e.printStackTrace();
        }

    }

    /**
     * 点击事件响应
     */
    @Override
    public void onClick(View v) {
        // Any other view id falls through and still reloads the current month.
        switch (v.getId()) {
            case R.id.prev_month:
                // getNextMonth may change year as a side effect before month is reassigned, so
                // both are updated before the reload reads them.
                month = getNextMonth(Integer.parseInt(month), false);
                break;
            case R.id.next_month:
                month = getNextMonth(Integer.parseInt(month), true);
                break;
            default:
                break;
        }
        // Repeats the load cycle from onCreate, using the updated year and month.
        showDialog(3);
        new Thread(new Runnable() {

            @Override
            public void run() {
                powerJsonStr = loadData();
                myHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * 获取上个月或者下个月，跨年时同时调整年份
     *
     * @param month 当前月份
     * @param next  true为下个月，false为上个月
     * @return 两位数的月份字符串
     */
    public String getNextMonth(int month, boolean next) {
        // The month argument is 1-based, but getMonth takes a 0-based month. So the next month
        // after m is getMonth(m), and the previous one is getMonth(m - 2).
        String nextMonth = null;
        if (next) {
            // Example: moving forward from 12 sets month to 1, adds one to year, and getMonth(0)
            // gives "01".
            if (month == 12) {
                month = 1;
                year = (Integer.parseInt(year) + 1) + "";
                nextMonth = getMonth(month - 1);
            } else {
                // Example: moving forward from 5 gives getMonth(5), which is "06".
                nextMonth = getMonth(month);
            }
        } else {
            // Example: moving back from 1 sets month to 12, subtracts one from year, and
            // getMonth(11) gives "12".
            if (month == 1) {
                month = 12;
                year = (Integer.parseInt(year) - 1) + "";
                nextMonth = getMonth(month - 1);
            } else {
                // Example: moving back from 5 gives getMonth(3), which is "04".
                nextMonth = getMonth(month - 2);
            }
        }
        return nextMonth;
    }

    /**
     * 取得月份
     *
     * @param month 从0开始的月份
     * @return 两位数的月份字符串
     */
    public String getMonth(int month) {
        // Converts a 0-based month to a 1-based two-digit string: 8 gives "09", 9 gives "10" and
        // 11 gives "12".
        return month >= 9 ? String.valueOf(month + 1) : "0"
                + String.valueOf(month + 1);

    }
}
