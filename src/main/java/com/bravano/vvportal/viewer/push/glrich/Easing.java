package com.bravano.vvportal.viewer.push.glrich;

/**
 * 抽象动画效果类
 */
public interface Easing {

    /**
     * Easing Out 渐出效果
     * @param time 当前时间
     * @param beginData 起始值
     * @param changeData 变化量
     * @param duration 动画持续的时间
     * @return 当前值
     */
    double easeOut(double time, double beginData, double changeData, double duration);

    /**
     * Easing In 渐入效果
     * @param time 当前时间
     * @param beginData 起始值
     * @param changeData 变化量
     * @param duration 动画持续的时间
     * @return 当前值
     */
    double easeIn(double time, double beginData, double changeData, double duration);

    /**
     * Easing InOut 渐出渐入效果
     * @param time 当前时间
     * @param beginData 起始值
     * @param changeData 变化量
     * @param duration 动画持续的时间
     * @return 当前值
     */
    double easeInOut(double time, double beginData, double changeData, double duration);

}
