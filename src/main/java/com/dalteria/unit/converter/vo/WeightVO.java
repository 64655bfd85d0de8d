package com.dalteria.unit.converter.vo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WeightVO {

    // 各单位对应的千克数
    private static Map<String, Double> WEIGHT_MEASURES = new HashMap<String, Double>(){
        // 吨
        {put("mTon", 1000D);}
        // 千克(kg 公斤)
        {put("mKilogram", 1D);}
        // 克
        {put("mGram", 0.001D);}
        // 毫克
        {put("mMilligram", 0.000001D);}

        // 斤
        {put("cJin", 1D / 2);}
        // 担
        {put("cDan", 1000*1D / 20);}
        // 两
        {put("cLiang", 1D / 20);}
        // 钱
        {put("cQian", 1D / 200);}

        // US and Imperial systems pound
        // 1 lb=16 oz
        // 1 st=14 lb
        // 1 quarter (qr)=2 st=28 lb
        // 1 cwt = 1 gross or long hundredweight=4 qr=8 st=112 lb
        // 1 Imperial or long ton=20 cwt=2240 lb
        // 1 short hundredweight=100 lb
        // 1 short ton=20 cwt=2000lb

        {put("avdpPound", 0.45359237D);}
        {put("briTon", 1016.0469088000001D);}
        {put("usTon", 907.18474D);}
        {put("briCWT", 50.80234544D);}
        {put("usCWT", 45.359237D);}
        {put("briStone", 6.35029318D);}
        {put("avdpOunce", 0.028349523125D);}
        {put("avdpDram", 0.0017718451953125D);}
        // 1 grain = 1/7000 lb.
        {put("avdpGrain", 6.479891000000001e-05D);}
        //Troy
        // 1 lb t = 12 oz t = 0.822857 lb
        // 1 oz t = 480 gr
        // 1 dwt = 24 gr
        // 1 gr = 0.06479891 g
        {put("troyPound", 6.479891000000001e-05D * 5760);}
        {put("troyOunce", 6.479891000000001e-05D * 480);}
        {put("troyDWT", 6.479891000000001e-05D * 24);}
        {put("troyGrain", 6.479891000000001e-05D);}

    };

    public static Map<String, Double> getWeightMeasures() {
        return Collections.unmodifiableMap(WEIGHT_MEASURES);
    }

    private BigDecimal mTon;
    private BigDecimal mKilogram;
    private BigDecimal mGram;
    private BigDecimal mMilligram;
    private BigDecimal cJin;
    private BigDecimal cDan;
    private BigDecimal cLiang;
    private BigDecimal cQian;
    private BigDecimal avdpPound;
    private BigDecimal briTon;
    private BigDecimal usTon;
    private BigDecimal briCWT;
    private BigDecimal usCWT;
    private BigDecimal briStone;
    private BigDecimal avdpOunce;
    private BigDecimal avdpDram;
    private BigDecimal avdpGrain;
    private BigDecimal troyPound;
    private BigDecimal troyOunce;
    private BigDecimal troyDWT;
    private BigDecimal troyGrain;
}
