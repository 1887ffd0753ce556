package com.cm.base.infoc.model;

/**
 * 一条kfmt规则或一条缓存的上报数据
 */
public class CacheEntry {
    /**
     * kfmt里的key
     */
    public String key;
    /**
     * 整行内容
     */
    public String line;
}
