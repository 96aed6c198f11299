/*
 * Experiment states with integer codes; declaration order differs from code order.
 */
package com.bytedance.applog.devtools

enum class ExperimentStatus(val code: Int) {
    /**
     * 运行中
     */
    RUNNING(1),
    /**
     * 试运行
     */
    DEBUG(3),
    /**
     * 待调度
     */
    TO_SCHEDULE(2),
    /**
     * 已结束
     */
    END(0);
}
