/*
 * Declares private BigDecimal fields, one per area unit name. The class has no methods and no
 * conversion table of its own.
 */
package com.dalteria.unit.converter.vo;

import java.math.BigDecimal;

/**
 * area转换：
 * 1、米制（公制）<br>
 * 2、老祖宗 中国2<br>
 * 3、英制<br>
 */
public class AreaVO {

    private BigDecimal Lii ;
    private BigDecimal Mi ;
    private BigDecimal Ma ;
    private BigDecimal GongLi ;
    private BigDecimal Li ;

    private BigDecimal YingChi ;
    private BigDecimal yingcun;
    private BigDecimal Chi;
    private BigDecimal Cun;
    private BigDecimal Fun;
    private BigDecimal FenMi ;
    private BigDecimal LiMi ;
    private BigDecimal HaoMi ;
    private BigDecimal WeiMi ;
    private BigDecimal FuLong ;
    private BigDecimal YingLi;
}
