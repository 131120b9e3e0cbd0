/*
 * Cubic easing curves: each returns beginData plus changeData scaled by a cubic of time/duration,
 * ending at beginData+changeData when time equals duration.
 */
package com.bravano.vvportal.viewer.push.glrich;

/**
 * Cubic Class
 */
public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double beginData, double changeData, double duration) {
        return changeData * ((time = time / duration - 1) * time * time + 1) + beginData;
    }

    @Override
    public double easeIn(double time, double beginData, double changeData, double duration) {
        return changeData * (time /= duration) * time * time + beginData;
    }

    @Override
    public double easeInOut(double time, double beginData, double changeData, double duration) {
        // Splits at half the duration: time 5, duration 10 and change 100 give scaled time 1, take
        // the second branch and return begin plus 50.
        if ((time /= duration / 2) < 1) return changeData / 2 * time * time * time + beginData;
        return changeData / 2 * ((time -= 2) * time * time + 2) + beginData;
    }
}
