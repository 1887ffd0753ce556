package com.cm.base.infoc.callback;

/**
 * 异步任务完成回调
 */
public interface CompletionCallback {
    /**
     * 任务完成
     */
    void onComplete();
}
