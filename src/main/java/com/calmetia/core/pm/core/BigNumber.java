/*
 * Holds an integer in a long when it fits and in a BigInteger otherwise, with isLong recording
 * which form is live. The factories and parse pick the form. The accessors, compareTo, equals and
 * hashCode read either form, so callers need not check it. toJson writes long-range values as bare
 * numbers and larger ones as quoted text.
 */
package com.calmetia.core.pm.core;

import java.math.BigInteger;

/**
 * 数值容器：封装 int64 或 BigInteger，支持 JSON 字符串/数字双向解析
 * 适用于任意精度数字的 JSON 解析场景
 */
public final class BigNumber {

    private final long       longValue;
    private final BigInteger bigValue;
    private final boolean    isLong;

    public static final BigNumber ZERO = new BigNumber(0L);
    public static final BigNumber ONE  = new BigNumber(1L);

    private BigNumber(long value) {
        this.longValue = value;
        this.bigValue  = null;
        this.isLong    = true;
    }

    private BigNumber(BigInteger value) {
        this.longValue = 0L;
        this.bigValue  = value;
        this.isLong    = false;
    }

    public static BigNumber of(long value) {
        return new BigNumber(value);
    }

    public static BigNumber of(int value) {
        return new BigNumber(value);
    }

    public static BigNumber of(BigInteger value) {
        if (value == null) return ZERO;
        // bitLength excludes the sign, so a value below 64 fits a long: 2^63 - 1 has bitLength 63
        // and is stored as a long, while 2^63 has bitLength 64 and stays a BigInteger.
        return value.bitLength() < 64 ? new BigNumber(value.longValue()) : new BigNumber(value);
    }

    /** 从字符串解析，支持任意精度 */
    public static BigNumber parse(String s) {
        if (s == null || s.isEmpty()) return ZERO;
        // Text that overflows long, such as "9223372036854775808", falls through to BigInteger,
        // and text that is not an integer at all makes the BigInteger constructor throw
        // NumberFormatException.
        try {
            return new BigNumber(Long.parseLong(s.trim()));
        } catch (NumberFormatException ignored) {
            return new BigNumber(new BigInteger(s.trim()));
        }
    }

    /** 获取 long 值（可能溢出，请先调用 isLong 判断） */
    public long longValue() {
        return isLong ? longValue : bigValue.longValue();
    }

    /** 获取 long 值（精确），超出范围抛出 ArithmeticException */
    public long longValueExact() {
        return isLong ? longValue : bigValue.longValueExact();
    }

    /** 获取 BigInteger 值 */
    public BigInteger bigIntegerValue() {
        return isLong ? BigInteger.valueOf(longValue) : bigValue;
    }

    /** 获取 int 值（可能截断） */
    public int intValue() {
        return (int) longValue();
    }

    /** 获取 double 值（可能丢失精度） */
    public double doubleValue() {
        return isLong ? longValue : bigValue.doubleValue();
    }

    /** 比较：-1 表示 <，0 表示 ==，1 表示 > */
    public int compareTo(BigNumber other) {
        if (isLong && other.isLong) {
            return Long.compare(longValue, other.longValue);
        }
        // Mixed or all-big pairs compare as BigIntegers, so a long and a BigInteger of equal value
        // compare as 0.
        return this.bigIntegerValue().compareTo(other.bigIntegerValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BigNumber)) return false;
        return compareTo((BigNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        // Both forms hash their BigInteger value, so equal numbers get the same hash whichever
        // form holds them, which matches equals.
        return bigIntegerValue().hashCode();
    }

    /**
     * 序列化为 JSON：long 范围内直接输出数字，超出 long 范围的值使用双引号包裹
     */
    public String toJson() {
        if (isLong) {
            return Long.toString(longValue);
        }
        return "\"" + bigValue.toString() + "\"";
    }

    @Override
    public String toString() {
        return isLong ? Long.toString(longValue) : bigValue.toString();
    }

    /** 是否为 long 类型（未溢出） */
    public boolean isLong() { return isLong; }
}
