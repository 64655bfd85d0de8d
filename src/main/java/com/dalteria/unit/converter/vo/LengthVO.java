/*
 * Maps length unit keys to the number of meters in one unit and exposes that map read-only,
 * alongside one BigDecimal field per unit. Most keys equal a field name; nautMile and nautFathom
 * have no matching field. A value in unit A converts to unit B as value × table[A] / table[B].
 */
package com.dalteria.unit.converter.vo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 长度单位转换：支持的计量单位：<br>
 * 1、公制 (SI：International System of Units) <br>
 * 2、中国2<br>
 * 3、英制<br>
 * 4、海里<br>
 */
public class LengthVO {

    // 各单位对应的米数
    private static Map<String, Double> LENGTH_MEASURES = new HashMap<String, Double>(){
        // mKilometer
        {put("mKilometer", 1000D);}
        // mMeter
        {put("mMeter", 1D);}
        // mDecimeter
        {put("mDecimeter", 1D/10);}
        // mCentimeter 厘米
        {put("mCentimeter", 0.01D);}
        // mMillimeter 毫米
        {put("mMillimeter", 1D/1000);}
        // mMicronmeter 微米
        {put("mMicronmeter", 0.000001D);}

        // mLimeter 里
        {put("mLimeter", 1000/2D);}
        // 丈(3.3333333333333335米)
        {put("mZhangmeter", 3.3333333333333335D);}
        // 尺(0.3333333333333333米)
        {put("mChimeter", 0.3333333333333333D);}
        // 寸(0.03333333333333333米)
        {put("mCunmeter", 0.03333333333333333D);}
        // 分(0.0033333333333333335米)
        {put("mFenmeter", 0.0033333333333333335D);}
        // 毫(3.333333333333333E-4米)
        {put("mmLimeter", 0.0003333333333333333D);}

        // ENGLAND
        // 英里
        {put("engMile", 1609.344D);}
        // 弗隆
        {put("engFurlong", 201.168D);}
        // 码=3×0.3048(0.9144)米
        {put("engYard", 0.9144000000000001D);}
         // 尺=英尺(0.3048米)
        {put("engFoot", 0.3048D);}
        // 英寸(0.0254米)
        {put("engInch", 0.025400000000000002D);}
        //海里
        {put("nautMile", 1852D);}
        //英寻
        {put("nautFathom", 1.8288000000000002D);}
    };

    /**
     * Returns a fresh unmodifiable view on each call, so callers cannot change the shared table.
     * Example: 2 engMile is 2 × 1609.344 = 3218.688 m. Dividing by engFoot 0.3048 gives 10560
     * feet, within double rounding.
     */
    public static Map<String, Double> getLengthMeasures() {
        return Collections.unmodifiableMap(LENGTH_MEASURES);
    }

    /**
     * Field names repeat the table keys, so a reflective lookup by field name finds each factor.
     */
    private BigDecimal mKilometer;
    private BigDecimal mMeter;
    private BigDecimal mDecimeter;
    private BigDecimal mCentimeter;
    private BigDecimal mMillimeter;
    private BigDecimal mMicronmeter;

    private BigDecimal mLimeter;
    //丈
    private BigDecimal mZhangmeter;
    private BigDecimal mChimeter;
    //寸
    private BigDecimal mCunmeter;
    private BigDecimal mFenmeter;
    //毫
    private BigDecimal mmLimeter;
    //英尺
    private BigDecimal engFoot;
    //英里
    private BigDecimal engMile;
    private BigDecimal engFurlong;
    private BigDecimal engYard;
    private BigDecimal engInch;
}
