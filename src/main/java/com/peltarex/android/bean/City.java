/*
 * Holds one city or area entry as three serializable strings (name, id, code); equality looks at
 * the id alone, so entries with the same id but different names compare equal.
 */
package com.peltarex.android.bean;

import java.io.Serializable;

/**
 * 城市实体
 */
public class City implements Serializable {
    private static final long serialVersionUID = -5044854098898034905L;

    private String name;

    private String id;

    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public City() {
    }

    /**
     * Takes the parts of an entry split on "@" in the order name, id, code; the array needs at
     * least three elements, and a null array leaves every field null.
     */
    public City(String[] info) {
        if (info != null) {
            name = info[0];// 名称
            id = info[1];// ID
            code = info[2];
        } else {
            new City();
        }
    }

    public City(String id, String name, String code) {
        super();
        this.name = name;
        this.id = id;
        this.code = code;
        new City();
    }

    /**
     * Only objects of exactly this class can match, and two cities whose ids are both null are
     * equal.
     */
    public boolean equals(Object o) {
        boolean isEquals = false;
        // 对等判断
        if (o != null && o.getClass().equals(getClass())) {
            City uc = (City) o;
            if (uc.id == null ? this.id == null : uc.id.equals(this.id)) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    /**
     * Depends only on the class, so every City gets the same hash code, which keeps it consistent
     * with the id-based equals.
     */
    public int hashCode() {
        int hs = getClass().hashCode();
        hs *= 19;
        return hs;
    }

    @Override
    public String toString() {
        return "名称->" + name + "  id->" + id + "  code->" + code;
    }

}
