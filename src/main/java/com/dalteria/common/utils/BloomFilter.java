/*
 * Probabilistic set of strings. add sets one bit per seeded hash in a 2^25-bit BitSet, and
 * contains reports true only when every such bit is set. False positives are therefore possible,
 * but a string that was added is always found.
 */
package com.dalteria.common.utils;

import java.io.Serializable;
import java.util.BitSet;

/**
 * 布隆过滤器: 用多个种子哈希把字符串映射到位集合中
 */
public class BloomFilter implements Serializable{

    private final  int DEFAULT_SIZE = 2 << 24; // 2 ^ 25 = 33554432
    private final int[] seeds = new int[]{5,7,11,13,31,37,61};
    private BitSet bits = new BitSet(DEFAULT_SIZE);
    private SimpleHash[] func = new SimpleHash[seeds.length];

    public BloomFilter(){
        for (int i = 0; i < seeds.length; i++) {
            func[i] = new SimpleHash(DEFAULT_SIZE, seeds[i]);
        }
    }
    
    public void add(String message){
        for(SimpleHash s : func){
            bits.set(s.hash(message), true);
        }
    }

    public boolean contains(String message){
        if(message == null){
            return false;
        }
        boolean ret = true;
        for(SimpleHash s : func){
            ret = ret && bits.get(s.hash(message));
        }
        return ret;
    }
    
	public static class SimpleHash implements Serializable {
        private int cap;
        private int seed;

        public SimpleHash(int cap, int seed) {
            this.cap = cap;
            this.seed = seed;
        }

        public int hash(String value){
            int result = 0;
            int len = value.length();
            for(int i = 0; i < len; i++){
                result = seed * result + value.charAt(i);
            }
            // Polynomial hash with the seed as base. The mask keeps the index in [0, cap-1] even
            // when the int overflows to a negative value, because cap is a power of two. For
            // example, seed 5 and "ab" give 97, then 97*5+98 = 583.
            return (cap - 1) & result;
        }
    }
}
