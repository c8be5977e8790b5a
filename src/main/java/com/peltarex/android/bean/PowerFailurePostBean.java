/*
 * Carries one power outage notice as plain strings, with a getter and setter for each field.
 * Nothing is parsed, checked or converted, so the start, end, planned cut and planned restore
 * times stay in whatever text form the caller supplied. The fields have package access, so classes
 * in the same package can read and write them without the accessors. The whole object is
 * Serializable and can be passed along as one value.
 */
package com.peltarex.android.bean;

import java.io.Serializable;

/**
 * 停电公告实体类
 */
public class PowerFailurePostBean implements Serializable {

    // 城市
    String cityName;

    // 开始时间
    String beginData;

    // 结束时间
    String endData;

    // 停电区域
    String powerFailure_Area;

    // 停电公告内容
    String PowerFailure_DataArea;

    // 停电类型
    String PowerFailure_Type;

    // 停电馈线号
    String PowerFailure_Line;

    // 设备名称
    String device_Name;

    // 工作状态
    String work_Status;

    // 计划停电时间
    String plan_PowerCutData;

    // 计划送电时间
    String plan_PowerTrainData;

    // 主管区域
    String administrative_Area;

    // 停电信息
    String powerCut_Info;

    // 停电区域 名称
    String poweroffArea;

    // 变电站名称
    String subsName;

    // 停电原因
    String poweroffReason;

    // 停电范围
    String scope;

    /**
     * The outage area name is a separate field from powerFailure_Area; setting one leaves the
     * other unchanged.
     */
    public String getPoweroffArea() {
        return poweroffArea;
    }

    public void setPoweroffArea(String poweroffArea) {
        this.poweroffArea = poweroffArea;
    }

    public String getSubsName() {
        return subsName;
    }
    
    public void setSubsName(String subsName) {
        this.subsName = subsName;
    }

    /**
     * Returns the reason text exactly as stored, or null if it was never set.
     */
    public String getPoweroffReason() {
        return poweroffReason;
    }

    public void setPoweroffReason(String poweroffReason) {
        this.poweroffReason = poweroffReason;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * The start time is returned as the stored string; no date format is enforced on it.
     */
    public String getBeginData() {
        return beginData;
    }

    public void setBeginData(String beginData) {
        this.beginData = beginData;
    }

    public String getEndData() {
        return endData;
    }

    public void setEndData(String endData) {
        this.endData = endData;
    }

    public String getPowerFailure_Area() {
        return powerFailure_Area;
    }

    public void setPowerFailure_Area(String powerFailure_Area) {
        this.powerFailure_Area = powerFailure_Area;
    }

    /**
     * The field name starts with an upper-case letter, so it is a different name from the setter's
     * lower-case parameter.
     */
    public String getPowerFailure_DataArea() {
        return PowerFailure_DataArea;
    }

    /**
     * Assigns without this because the upper-case field name does not clash with the lower-case
     * parameter name.
     */
    public void setPowerFailure_DataArea(String powerFailure_DataArea) {
        PowerFailure_DataArea = powerFailure_DataArea;
    }

    public String getPowerFailure_Type() {
        return PowerFailure_Type;
    }

    /**
     * Uses the same upper-case field naming as setPowerFailure_DataArea, so no this is needed.
     */
    public void setPowerFailure_Type(String powerFailure_Type) {
        PowerFailure_Type = powerFailure_Type;
    }

    public String getPowerFailure_Line() {
        return PowerFailure_Line;
    }

    /**
     * Same case distinction between field and parameter as the two setters above.
     */
    public void setPowerFailure_Line(String powerFailure_Line) {
        PowerFailure_Line = powerFailure_Line;
    }

    public String getDevice_Name() {
        return device_Name;
    }

    public void setDevice_Name(String device_Name) {
        this.device_Name = device_Name;
    }

    public String getWork_Status() {
        return work_Status;
    }

    public void setWork_Status(String work_Status) {
        this.work_Status = work_Status;
    }

    /**
     * The planned cut and planned restore times are stored apart from beginData and endData, and
     * each of the four is set independently.
     */
    public String getPlan_PowerCutData() {
        return plan_PowerCutData;
    }

    public void setPlan_PowerCutData(String plan_PowerCutData) {
        this.plan_PowerCutData = plan_PowerCutData;
    }

    public String getPlan_PowerTrainData() {
        return plan_PowerTrainData;
    }

    public void setPlan_PowerTrainData(String plan_PowerTrainData) {
        this.plan_PowerTrainData = plan_PowerTrainData;
    }

    public String getAdministrative_Area() {
        return administrative_Area;
    }

    public void setAdministrative_Area(String administrative_Area) {
        this.administrative_Area = administrative_Area;
    }

    /**
     * powerCut_Info is separate from the notice content in PowerFailure_DataArea; the code does
     * nothing to keep the two in step.
     */
    public String getPowerCut_Info() {
        return powerCut_Info;
    }

    public void setPowerCut_Info(String powerCut_Info) {
        this.powerCut_Info = powerCut_Info;
    }

}
