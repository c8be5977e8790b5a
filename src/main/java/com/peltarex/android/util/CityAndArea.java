/*
 * Drives a two-level city and area choice on two Spinners. The constructor fills the city Spinner
 * from a string-array resource. Calling initArea with a city's id then loads the string array
 * named by that id into the area Spinner. Each resource entry has the form name@id@code: it
 * becomes a City in cityList or areaList, and its name becomes a Spinner item, so list positions
 * match Spinner positions.
 */
package com.peltarex.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.peltarex.android.bean.City;
import com.peltarex.powerlifecommon.gui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市、区域两级联动
 */
public class CityAndArea {
    /**第1级、第2级Spinner*/
    private Spinner citySp, areaSp;

    /**专门为Spinner准备的数据源集合*/
    private ArrayList<String> cityListAdapter, areaListAdapter;

    /**专门为Spinner准备的适配器类*/
    private ArrayAdapter<String> city_adapter, area_adapter;

    /**城市和区域地址数组*/
    private String[] cities, areas;

    /**城市和区域实体类集合*/
    private List<City> cityList, areaList;

    City city;
    
    private Context context;
    /**
     * 地区联动初始化
     */
    public CityAndArea(Context context, Spinner citySp, Spinner areaSp) {

        city_adapter = null;
        area_adapter = null;
        city = null;
        cityListAdapter = new ArrayList<String>();
        areaListAdapter = new ArrayList<String>();
        cityList = new ArrayList<City>();
        areaList = new ArrayList<City>();
        this.citySp = citySp;
        this.areaSp = areaSp;
        this.context = context ;
        // Must run last, because initCity uses the lists, the Spinners and the context set above.
        initCity(context);
    }

    private void initCity(Context context) {

        cities = context.getResources().getStringArray(R.array.cities);

        parseXML(cities, cityListAdapter, cityList);

        fillDataToAdapter(city_adapter, cityListAdapter, citySp);

        citySp.setPrompt("城市列表");

    }

    /** 获取城市列表 */
    public List<City> getCityList() {
        return cityList;
    }

    /** 获取地区列表 */
    public List<City> getAreaList() {
        return areaList;
    }

    /** 地区初始化 */
    public void initArea(String id, Context context) {

        try {
            // Looks the array up by name within a fixed package; an unknown id gives resource id
            // 0, and getStringArray then throws, which the catch below handles.
            areas = context.getResources().getStringArray(context.getResources().getIdentifier(id, "array", "com.peltarex.powerlifecommon.gui"));
        } catch (Exception e) {
            Toast.makeText(context, "获取区域失败！", Toast.LENGTH_LONG).show();
            // The area Spinner gets an empty adapter so no areas from the previous city stay
            // visible; areaList is not cleared here.
            area_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] {});
            areaSp.setAdapter(area_adapter);
            e.printStackTrace();

            return;
        }

        // An empty array leaves both the area Spinner and areaList as they were.
        if (areas != null && areas.length > 0) {

            parseXML(areas, areaListAdapter, areaList);
            fillDataToAdapter(area_adapter, areaListAdapter, areaSp);
            areaSp.setPrompt("区域列表");
        }

    }

    /** 解析城市、地区，放到集合 */
    private void parseXML(String[] str, ArrayList<String> adapterList, List<City> list) {
        // Empties both lists first, so a reload replaces entries rather than appending to them.
        adapterList.removeAll(adapterList);
        list.removeAll(list);

        String[] city;
        for (String s : str) {

            // For example, "南京市@320100@32401" yields name 南京市, id 320100 and code 32401; an entry
            // with fewer than three parts makes the City constructor throw.
            city = s.split("@");
            list.add(new City(city));
            adapterList.add(city[0]);
        }
    }

    /** 给第一级、第二级填充数据 */
    private void fillDataToAdapter(ArrayAdapter<String> adapter, ArrayList<String> list, Spinner sp) {
        // The adapter wraps the live list, so later parseXML calls change the items this Spinner
        // shows.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
    }

}
